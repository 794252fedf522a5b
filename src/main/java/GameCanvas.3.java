import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int keyState = 0;
    public static int previousKeyState = 0;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    private static byte[] dataBuffer;
    private static byte[] tempBuffer;
    public static boolean frameActive;
    public static String recordStoreName = "PMDATA";
    public static boolean optionEnabled = true;
    private static long startTime;
    private static int[] intBuffer;
    private static boolean[] stateFlags;
    private static boolean[] pendingFlags;
    private static boolean[] usedFlags;
    private static String[] textLines;
    public static DataInputStream resourceStream = null;
    public static int streamPosition;
    public static boolean keepResourceOpen = false;
    public static int loadedResourceId = -1;
    public static int pendingResourceId = -1;
    public static int resourceIndex = 0;
    public static int[] resourceOffsets;
    public static byte[] resourceData;
    public static int[] resourceSizes;
    public static int resourceCount;
    public static String[] strings;
    public static byte[] stringTags;
    public static int loadedStringGroup = -1;
    public static short textResourceId;
    private static int leftSoftIcon;
    private static int rightSoftIcon;
    public static int[] softIconWidths;
    public static int[] softIconHeights;
    public static Image[] softIcons;
    public static Image[] fontImages;
    public static int[] fontCharWidths;
    public static int[] fontSpacing;
    public static int[] fontHeights;
    public static int[] fontLineSpacing;
    public static short[][] fontGlyphOffsets;
    public static byte[][] fontGlyphWidths;
    public static short[][] fontGlyphIndices;
    public static Graphics graphics;
    private static long randomSeed;
    public static boolean stateChangePending = true;
    public static int previousState;
    public static int currentState = -1;
    public static int nextState;
    public static int stateParam;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectWidth;
    public static int[] objectHeight;
    public static int[] objectType;
    public static int[] objectState;
    public static int[] pointsX;
    public static int[] pointsY;
    public static int[][] mapLayers;
    public static int[][] mapData;
    public static Image bufferImage = null;
    public static int tick;
    public static int scrollX;
    public static int scrollY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int score = 0;
    public static int level = 1;
    public static int lives;
    public static int bonus;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int cursor;
    public static int selection;
    public static int pageIndex;
    public static int pageCount = 0;
    public static int timer;
    public static int delay;
    public static int mode;
    public static Image[][] imageSets = (Image[][]) null;
    public static boolean[] imageLoaded;
    public static int stepCount = 0;

    // Loads a group of strings from the text resource; with index >= 0 only that entry is read.
    public static final String[] loadStrings(int group, int index) {
        // The cache is used only for a whole-group request for the loaded group. A single-entry
        // read always goes back to the resource.
        if (index < 0 && group == loadedStringGroup) {
            return strings;
        }
        // The keep-open flag is cleared only around opening the text resource and is restored
        // straight after, so the caller's setting holds for later opens.
        boolean savedKeepOpen = keepResourceOpen;
        keepResourceOpen = false;
        if (!openResource(textResourceId)) {
            strings = null;
            stringTags = null;
        }
        keepResourceOpen = savedKeepOpen;
        // Header: the first byte is the character format (1 means one byte per character,
        // otherwise 16-bit units), and the second is the group count.
        int charFormat = readResourceByte();
        int groupCount = readResourceByte();
        // An out-of-range group leaves the cached arrays unchanged and returns them.
        if (group >= groupCount) {
            return strings;
        }
        // The group table holds groupCount entries, two units each. This reads the group's offset,
        // then skips the rest of the table plus that offset. Example: 3 groups, group 1: skip 2,
        // read the offset, skip offset + 2.
        skipResource(group * 2);
        int groupOffset;
        skipResource((groupOffset = readResourceShort()) + (groupCount - group - 1) * 2);
        int stringCount;
        // A group starts with its string count, followed by one (length, offset) pair per string,
        // four units per pair.
        int[] lengths = new int[stringCount = readResourceShort()];
        if (index < 0) {
            strings = new String[stringCount];
            stringTags = new byte[stringCount];
            loadedStringGroup = group;
            for (int entry = 0; entry < stringCount; entry++) {
                lengths[entry] = readResourceShort();
                // The offsets are not needed when reading the whole group, because the strings
                // follow one another in order.
                readResourceShort();
            }
        } else {
            if (index >= stringCount) {
                return strings;
            }
            // Single entry: skip the pairs before it, read its length, then skip its offset plus
            // the remaining pairs.
            skipResource(index * 4);
            lengths[0] = readResourceShort();
            int stringOffset;
            skipResource((stringOffset = readResourceShort()) + (stringCount - index - 1) * 4);
        }
        for (int entry = 0; entry < stringCount; entry++) {
            // The stored length counts the tag that precedes the characters. Example: a stored 6
            // means a tag plus 5 characters.
            lengths[entry]--;
            int charIndex = 0;
            char[] chars = new char[lengths[entry]];
            int tag;
            if (charFormat == 1) {
                tag = readResourceByte();
                for (int c = 0; c < lengths[entry]; c++) {
                    chars[c] = (char) readResourceByte();
                }
            } else {
                tag = readResourceShort();
                for (int c = 0; c < lengths[entry]; c++) {
                    chars[c] = (char) readResourceShort();
                }
            }
            String text = String.valueOf(chars);
            // In single-entry mode the loop stops after the first string, and the cached group
            // arrays are left as they were.
            if (index >= 0) {
                break;
            }
            stringTags[entry] = (byte) tag;
            strings[entry] = text;
        }
        return strings;
    }

    // The high 16 bits of the id select the string group, the low 16 bits the entry.
    public static final String getString(int id) {
        // Example: id 0x00030005 is entry 5 of group 3. Asking for a different group replaces the
        // cached array.
        int group = id >> 16;
        if (loadedStringGroup != group) {
            loadStrings(group, -1);
        }
        return strings[id & 0xffff];
    }

    // 16.16 fixed-point multiply.
    public static final int fixedMul(int x, int y) {
        // Widening to long keeps the full 64-bit product before the shift. Example: 1.5 (0x18000)
        // times 2.0 (0x20000) gives 0x30000, which is 3.0.
        return (int) ((long) x * y >> 16);
    }

    // 16.16 fixed-point divide.
    public static final int fixedDiv(int x, int y) {
        // Example: 1.0 / 2.0 gives (0x10000 << 16) / 0x20000 = 0x8000, which is 0.5. A zero
        // divisor throws ArithmeticException.
        return (int) (((long) x << 16) / y);
    }

    public static final int fixedLength(int x, int y, int guess) {
        long lx = x;
        long ly = y;
        // Both squares are taken in long and shifted back to 16.16 before adding. Example: x = 3.0
        // and y = 4.0 give 9.0 + 16.0 = 25.0, and the result is 5.0.
        return (int) fixedSqrt((lx * lx >> 16) + (ly * ly >> 16), guess);
    }

    // Fixed-point square root refined by Newton steps from the given guess.
    public static final long fixedSqrt(long value, long guess) {
        // A zero guess would divide by zero in the correction step, so it falls back to the
        // digit-pair estimate.
        if (guess == 0L) {
            return fixedSqrtEstimate(value);
        }
        for (int step = 0; step < 5; step++) {
            guess -= ((guess * guess >> 16) - value << 16) / (guess << 2);
        }
        return guess;
    }

    // Digit-by-digit integer square root, returned shifted into fixed-point.
    public static final long fixedSqrtEstimate(long value) {
        long remaining = value;
        long divisor = 0L;
        long power = 1L;
        for (long rest = remaining; rest > 0L; rest = remaining / power) {
            divisor = power;
            power *= 100L;
        }
        long unused = 0L;
        long root = 0L;
        for (; divisor > 0L; divisor /= 100L) {
            long prefix = remaining / divisor;
            long base;
            for (long candidate = base = 10L * root; candidate < base + 10L && candidate * candidate <= prefix; candidate += 1L) {
                root = candidate;
            }
        }
        // The input is 16.16, so the integer root carries only 8 fraction bits, and the shift by 8
        // restores 16.16. Example: 25.0 is 1638400, whose root is 1280, and 1280 << 8 = 327680,
        // which is 5.0. The low 8 bits are always zero.
        return root << 8;
    }

    /**
     * Reports a rising edge only: the bit is set now and was clear on the previous frame. The left
     * key wins if both are pressed. The icons are recorded for drawSoftKeys.
     */
    public static final int softKeyPressed(int leftIcon, int rightIcon) {
        leftSoftIcon = leftIcon;
        rightSoftIcon = rightIcon;
        if ((keyState & 0x800) > 0 && (previousKeyState & 0x800) == 0) {
            return leftIcon;
        }
        if ((keyState & 0x1000) > 0 && (previousKeyState & 0x1000) == 0) {
            return rightIcon;
        }
        return -1;
    }

    public static final int softKeyOrFirePressed(int leftIcon, int rightIcon, boolean acceptFire) {
        leftSoftIcon = leftIcon;
        rightSoftIcon = rightIcon;
        if ((keyState & 0x800) > 0 && (previousKeyState & 0x800) == 0) {
            return leftIcon;
        }
        if ((keyState & 0x1000) > 0 && (previousKeyState & 0x1000) == 0) {
            return rightIcon;
        }
        // Key bit 1 acts as the left key only when allowed and a left icon is given.
        if (acceptFire && leftIcon >= 0 && (keyState & 1) > 0 && (previousKeyState & 1) == 0) {
            return leftIcon;
        }
        return -1;
    }

    /**
     * The icons are anchored to the bottom corners of a 128x160 screen. Each is reset after
     * drawing, so it must be requested again every frame. Example: a 20x10 right icon is drawn at
     * (107, 149).
     */
    public static final void drawSoftKeys() {
        if (softIcons == null) {
            return;
        }
        if (leftSoftIcon > -1) {
            drawImage(softIcons[leftSoftIcon], 1, 159 - softIconHeights[leftSoftIcon], 0);
            leftSoftIcon = -1;
        }
        if (rightSoftIcon > -1) {
            drawImage(softIcons[rightSoftIcon], 127 - softIconWidths[rightSoftIcon], 159 - softIconHeights[rightSoftIcon], 0);
            rightSoftIcon = -1;
        }
    }

    public static final void initSoftKeys() {
        releaseSoftKeys();
        softIcons = new Image[5];
        softIconWidths = new int[5];
        softIconHeights = new int[5];
        leftSoftIcon = -1;
        rightSoftIcon = -1;
    }

    public static final void setSoftKeyIcon(int slot, Image image) {
        if (softIcons == null) {
            return;
        }
        if (slot >= 0 && slot < softIcons.length) {
            softIcons[slot] = image;
            // The image must be non-null, because its size is read. Slots outside 0 to 4 are
            // ignored.
            softIconWidths[slot] = image.getWidth();
            softIconHeights[slot] = image.getHeight();
            return;
        }
    }

    public static final void releaseSoftKeys() {
        softIcons = null;
        softIconWidths = null;
        softIconHeights = null;
    }

    public static final void initFonts(int count) {
        fontGlyphIndices = new short[count][];
        fontCharWidths = new int[count];
        fontHeights = new int[count];
        fontSpacing = new int[count];
        fontImages = new Image[count];
        fontLineSpacing = new int[count];
        fontGlyphOffsets = new short[count][];
        fontGlyphWidths = new byte[count][];
    }

    /**
     * The glyph tables are indexed by character code minus 30, with 230 slots for codes 30 to 259.
     * Unmapped codes keep index -1 and the default width.
     */
    public static final void loadFont(int font, short imageGroup, short imageId, short widthsId, byte defaultWidth, short charsId, int spacing, int lineSpacing) {
        fontGlyphIndices[font] = new short[230];
        fontGlyphWidths[font] = new byte[230];
        byte[] widths = loadBytes(widthsId);
        short[] chars;
        int length = (chars = loadShorts(charsId)).length;
        fontImages[font] = loadImage(imageGroup, imageId);
        fontGlyphOffsets[font] = new short[length];
        int unused = 0;
        for (short c = 0; c < 230; c++) {
            fontGlyphIndices[font][c] = -1;
            fontGlyphWidths[font][c] = defaultWidth;
        }
        short offset = 0;
        for (short glyph = 0; glyph < length; glyph++) {
            int c = chars[glyph] - 30;
            fontGlyphIndices[font][c] = glyph;
            fontGlyphWidths[font][c] = widths[glyph];
            fontGlyphOffsets[font][glyph] = offset;
            // Offsets are running sums of widths. Example: widths 5, 3 and 4 give offsets 0, 5 and
            // 8 in the strip.
            offset += widths[glyph];
        }
        fontHeights[font] = fontImages[font].getHeight() / 1;
        // The average cell width is used when drawing without per-glyph widths.
        fontCharWidths[font] = fontImages[font].getWidth() / length;
        fontSpacing[font] = spacing;
        fontLineSpacing[font] = lineSpacing;
    }

    /**
     * The metrics are kept, and with the image gone the drawing methods return without drawing.
     */
    public static final void releaseFont(int font) {
        fontGlyphIndices[font] = null;
        fontImages[font] = null;
        fontGlyphOffsets[font] = null;
        fontGlyphWidths[font] = null;
    }

    public static final int stringWidth(String text, int font) {
        if (fontGlyphWidths[font] == null) {
            return text.length() * (fontCharWidths[font] + fontSpacing[font]) - fontSpacing[font];
        }
        int total = 0;
        int length = text.length();
        for (int pos = 0; pos < length; pos++) {
            int c = text.charAt(pos) - 30;
            total += fontGlyphWidths[font][c];
        }
        int width;
        // Spacing falls only between characters. Example: widths 5, 3 and 4 with spacing 1 give 12
        // + 2 = 14. Characters must have codes 30 to 259.
        return width = total + (length - 1) * fontSpacing[font];
    }

    public static final int fixedCharsFitting(int width, int font) {
        // Example: width 20, character width 5, spacing 1 gives 21 / 6 = 3, since three characters
        // take 17 pixels and four would take 23.
        return (width + fontSpacing[font]) / (fontCharWidths[font] + fontSpacing[font]);
    }

    /**
     * Each character costs its width, and spacing is charged only between characters. A character
     * below code 30, such as a newline, ends the count and is counted itself.
     */
    public static final int charsFitting(int width, int font, String text, int start) {
        if (fontGlyphWidths[font] == null) {
            return fixedCharsFitting(width, font);
        }
        int length = text.length();
        int pos;
        for (pos = start; pos < length; pos++) {
            int c;
            if ((c = text.charAt(pos) - 30) < 0) {
                return pos - start + 1;
            }
            int left;
            if ((left = width - fontGlyphWidths[font][c]) < 0) {
                break;
            }
            width = left - fontSpacing[font];
        }
        return pos - start;
    }

    // Returns the start offsets of the lines the text wraps into at the given width.
    public static final int[] wrapText(int width, String text, int font) {
        if (fontImages[font] == null) {
            return null;
        }
        int lineCount = 0;
        int unused = 0;
        int limit = 99999;
        int length = text.length();
        int pos = 0;
        int unusedPos = 0;
        int capacity;
        if ((capacity = length / 8) < 10) {
            capacity = 10;
        }
        int[] starts = new int[capacity];
        int lineReady = 0;
        int atStart = 1;
        int newlines = 0;
        while (pos < length) {
            switch (text.charAt(pos)) {
                case '\n':
                    if (atStart == 0 && newlines > 0) {
                        starts[lineCount++] = pos;
                    }
                    newlines++;
                    pos++;
                    break;
                case ' ':
                    pos++;
                    break;
                default:
                    newlines = 0;
                    lineReady = 1;
                    break;
            }
            if (lineReady != 0) {
                atStart = 0;
                lineReady = 0;
                int fitEnd;
                if ((fitEnd = pos + charsFitting(width, font, text, pos)) > length) {
                    fitEnd = length;
                }
                int breakAt = -1;
                int end;
                for (end = pos; end < fitEnd; end++) {
                    if (text.charAt(end) == '\n') {
                        breakAt = end;
                        break;
                    }
                    if (text.charAt(end) == ' ') {
                        breakAt = end;
                    }
                }
                // A break found at offset 0 is ignored.
                if (end < length && breakAt > 0 && text.charAt(end) != ' ') {
                    end = breakAt;
                }
                if (end >= limit) {
                    end = limit;
                    length = 0;
                }
                // Only a limit below pos can put end before pos, and the line is then empty.
                if (pos > end) {
                    pos = end;
                }
                starts[lineCount++] = pos;
                pos = end;
            }
        }
        int[] result = new int[lineCount];
        for (int line = 0; line < lineCount; line++) {
            result[line] = starts[line];
        }
        return result;
    }

    public static final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static final void setColorRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public static final int getColor() {
        return graphics.getColor();
    }

    public static final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public static final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final int getClipX() {
        return graphics.getClipX();
    }

    public static final int getClipY() {
        return graphics.getClipY();
    }

    public static final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public static final int getClipHeight() {
        return graphics.getClipHeight();
    }

    public static final void flushScreen() {
        instance.refresh();
    }

    // Draws wrapped text inside the box; returns the offset where drawing stopped, or -2 without a font.
    public static final int drawTextBox(int x, int y, int width, int height, String text, int font, int start, int limit, boolean centered) {
        if (fontImages[font] == null) {
            return -2;
        }
        int length = text.length();
        int pos = start;
        // Last y at which a full line still fits. Example: y 10, height 50, font height 8, spacing
        // 2 gives 51, so lines go at 10, 20, 30, 40 and 50.
        int bottom = y + height - (fontHeights[font] + fontLineSpacing[font] - 1);
        int lineReady = 0;
        int atStart = 1;
        int newlines = 0;
        while (pos < length && y < bottom) {
            switch (text.charAt(pos)) {
                case '\n':
                    // A blank line also advances y, and if it passes the bottom, drawing stops at
                    // that newline.
                    if (atStart == 0 && newlines > 0 && (y += fontHeights[font] + fontLineSpacing[font]) > bottom) {
                        return pos;
                    }
                    newlines++;
                    pos++;
                    break;
                case ' ':
                    pos++;
                    break;
                default:
                    newlines = 0;
                    lineReady = 1;
                    break;
            }
            if (lineReady != 0) {
                atStart = 0;
                lineReady = 0;
                int fitEnd;
                if ((fitEnd = pos + charsFitting(width, font, text, pos)) > length) {
                    fitEnd = length;
                }
                int breakAt = -1;
                int end;
                for (end = pos; end < fitEnd; end++) {
                    if (text.charAt(end) == '\n') {
                        breakAt = end;
                        break;
                    }
                    if (text.charAt(end) == ' ') {
                        breakAt = end;
                    }
                }
                if (end < length && breakAt > 0 && text.charAt(end) != ' ') {
                    end = breakAt;
                }
                // Reaching the limit draws up to it and ends the loop, because the length is
                // zeroed.
                if (end >= limit) {
                    end = limit;
                    length = 0;
                }
                if (pos > end) {
                    pos = end;
                }
                String line = text.substring(pos, end);
                if (centered) {
                    drawString(x + (width - stringWidth(line, font)) / 2, y, line, font);
                } else {
                    drawString(x, y, line, font);
                }
                y += fontHeights[font] + fontLineSpacing[font];
                pos = end;
            }
        }
        // A stop on a space skips past it, so the result can serve as the next start.
        if (pos < length && text.charAt(pos) != ' ') {
            return pos;
        }
        return pos + 1;
    }

    // Draws a string glyph by glyph from the font strip, clipped to the current clip rectangle; x == -1000 centres it.
    public static final void drawString(int x, int y, String text, int font) {
        if (fontImages[font] == null) {
            return;
        }
        int clipHeight = getClipHeight();
        int clipWidth = getClipWidth();
        int clipX = getClipX();
        int clipY = getClipY();
        // Nothing is drawn unless the text's rows overlap the clip vertically.
        if (y + fontHeights[font] >= clipY && clipY + clipHeight >= y) {
            int length = text.length();
            if (x == -1000) {
                // Centres on a 128-pixel-wide screen.
                x = (128 - stringWidth(text, font)) / 2;
            }
            int drawY = y;
            int drawHeight = fontHeights[font];
            if (clipY > drawY) {
                drawHeight -= clipY - drawY;
                drawY = clipY;
            }
            if (y + drawHeight > clipY + clipHeight) {
                drawHeight = clipY + clipHeight - drawY;
            }
            int penX = x;
            for (int pos = 0; pos < length; pos++) {
                int c = text.charAt(pos) - 30;
                // Glyphs starting beyond x 128 are skipped. Characters below code 30 are skipped
                // without advancing the pen.
                if (penX <= 128 && c >= 0) {
                    short glyph;
                    // An unmapped character advances the pen by the width stored for code 30 (slot
                    // 0), which is the default width unless code 30 has a glyph.
                    if ((glyph = fontGlyphIndices[font][c]) == -1) {
                        if (fontGlyphWidths[font] == null) {
                            penX += fontCharWidths[font] + fontSpacing[font];
                        } else {
                            penX += fontGlyphWidths[font][0] + fontSpacing[font];
                        }
                    } else {
                        int drawX = penX;
                        int drawWidth;
                        if (fontGlyphWidths[font] == null) {
                            drawWidth = fontCharWidths[font];
                        } else {
                            drawWidth = fontGlyphWidths[font][c];
                        }
                        if (penX + drawWidth < 0) {
                            if (fontGlyphWidths[font] != null) {
                                penX += fontGlyphWidths[font][c] + fontSpacing[font];
                            } else {
                                penX += fontCharWidths[font] + fontSpacing[font];
                            }
                        } else {
                            if (drawX < clipX || drawX + drawWidth > clipX + clipWidth) {
                                if (drawX + drawWidth < clipX) {
                                    continue;
                                }
                                if (drawX > clipX + clipWidth) {
                                    break;
                                }
                                if (drawX < clipX) {
                                    drawWidth -= clipX - drawX;
                                    drawX = clipX;
                                }
                                if (drawX + drawWidth > clipX + clipWidth) {
                                    drawWidth = clipX + clipWidth - drawX;
                                }
                            }
                            setClip(drawX, drawY, drawWidth, drawHeight);
                            if (fontGlyphWidths[font] != null) {
                                drawImage(fontImages[font], penX - fontGlyphOffsets[font][glyph], y, 0);
                                penX += fontGlyphWidths[font][c] + fontSpacing[font];
                            } else {
                                // Fixed-width strips place glyph n at n character widths from the
                                // left.
                                drawImage(fontImages[font], penX - fontCharWidths[font] * glyph, y, 0);
                                penX += fontCharWidths[font] + fontSpacing[font];
                            }
                        }
                    }
                }
            }
            // Restores the clip narrowed per glyph above.
            setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    public static final void setRandomSeed(int seed) {
        // The seed is used as given, so equal seeds repeat the same sequence.
        randomSeed = seed;
    }

    // 48-bit linear congruential generator; returns the top 8 bits.
    public static final int nextRandom8() {
        // Uses the multiplier and increment of java.util.Random with a 48-bit mask. The top 8 bits
        // give 0 to 255.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 40);
    }

    // Same generator; returns the top 16 bits.
    public static final int nextRandom16() {
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        // The top 16 bits give 0 to 65535.
        return (int) (randomSeed >>> 32);
    }

    // Main loop: runs frames while active, otherwise performs pending state changes or updates the current state.
    public static final void runStateLoop() {
        beginLoop();
        do {
            if (frameActive) {
                paintFrame();
                drawSoftKeys();
                flushScreen();
                endFrame();
                if (wasKeyPressed(1)) {
                    frameActive = false;
                }
            } else if (stateChangePending) {
                // The pending flag is cleared before the leave and enter calls, so a changeState
                // made inside them is kept for the next pass.
                stateChangePending = false;
                dispatchState(currentState, 2);
                // previousState is updated between leave and enter, so an enter call can read the
                // state being left.
                previousState = currentState;
                currentState = nextState;
                dispatchState(currentState, 0);
            } else {
                dispatchState(currentState, 1);
            }
        } while (currentState != -1);
        closeResources();
        exitApplication();
    }

    /**
     * Takes effect on the next loop pass. A later call before then overwrites the target and the
     * parameter.
     */
    public static final void changeState(int next, int param) {
        nextState = next;
        stateParam = param;
        stateChangePending = true;
    }

    // phase 0 enters the state, 1 updates it, 2 leaves it.
    public static final void dispatchState(int state, int phase) {
        // Phases other than 0 to 2, and states other than 0 to 8, do nothing.
        if (state < 0) {
            return;
        }
        switch (state) {
            case 0:
                switch (phase) {
                    case 0:
                        enterState0(stateParam);
                        break;
                    case 1:
                        updateState0();
                        break;
                    case 2:
                        leaveState0();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (phase) {
                    case 0:
                        enterState1(stateParam);
                        break;
                    case 1:
                        updateState1();
                        break;
                    case 2:
                        leaveState1();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (phase) {
                    case 0:
                        enterState2(stateParam);
                        break;
                    case 1:
                        updateState2();
                        break;
                    case 2:
                        leaveState2();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (phase) {
                    case 0:
                        enterState3(stateParam);
                        break;
                    case 1:
                        updateState3();
                        break;
                    case 2:
                        leaveState3();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (phase) {
                    case 0:
                        enterState4(stateParam);
                        break;
                    case 1:
                        updateState4();
                        break;
                    case 2:
                        leaveState4();
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (phase) {
                    case 0:
                        enterState5(stateParam);
                        break;
                    case 1:
                        updateState5();
                        break;
                    case 2:
                        leaveState5();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (phase) {
                    case 0:
                        enterState6(stateParam);
                        break;
                    case 1:
                        updateState6();
                        break;
                    case 2:
                        leaveState6();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (phase) {
                    case 0:
                        enterState7(stateParam);
                        break;
                    case 1:
                        updateState7();
                        break;
                    case 2:
                        leaveState7();
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (phase) {
                    case 0:
                        enterState8(stateParam);
                        return;
                    case 1:
                        updateState8();
                        return;
                    case 2:
                        leaveState8();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public static final long currentTime() {
        return System.currentTimeMillis();
    }

    public static final void allocObjects() {
        // Parallel arrays with 40 slots each, where the same index in each array describes one
        // object.
        objectX = new int[40];
        objectY = new int[40];
        objectWidth = new int[40];
        objectHeight = new int[40];
        objectType = new int[40];
        objectState = new int[40];
    }

    public static final void releaseObjects() {
        objectX = null;
        objectY = null;
        objectWidth = null;
        objectHeight = null;
        objectType = null;
        objectState = null;
    }
}
