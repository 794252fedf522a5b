/*
 * Loads game resources from numbered .bfc archives through a directory of entry keys, builds
 * fonts, string tables and images from them, and draws through thin Graphics wrappers. selectFile
 * positions the one shared resourceStream at an entry, keeping the archive number in openArchive
 * and the byte position in animFrame. Each reader adds the bytes it consumes to animFrame, so a
 * later selectFile can skip forward instead of reopening. Reads must follow a successful
 * selectFile or openStream, because they consume whatever stream is current. Every method first
 * compares a guardHash and a checkpointHash field with hashStringKey or hashString of a name minus
 * checkBase or keyBase, and returns 0, null or false, or does nothing, if either differs.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Used only for getClass() when selectFile opens an archive, so it must be set before the
     * first archive lookup.
     */
    private static GameScreen instance;
    /**
     * pickSlot and selectDefaultSlot choose a result when a bit (2048, 4096 or 1) is set here and
     * clear in frameCounter.
     */
    private static int tickCount;
    private static int frameCounter;
    public static int frameCount;
    private static int gameMode;
    /**
     * Read once from the data block with key -8473 and then reused; slices of it are copied into
     * each rebuilt PNG.
     */
    private static byte[] pngTemplate;
    /**
     * Its low bit decides whether a 13-byte piece of pngTemplate goes between the palette and the
     * pixel chunk.
     */
    private static int level;
    /**
     * Number of 3-byte palette entries, from 1 to 256, because it is read as one unsigned byte
     * plus 1.
     */
    private static int paletteSize;
    /**
     * The four bytes written right after the palette bytes in a rebuilt PNG.
     */
    private static int cameraY4;
    private static byte[] paletteBytes;
    public static boolean soundEnabled;
    private static long startTime;
    private static long lastTime;
    private static String levelLabel;
    private static int levelIndex;
    private static int[] soundIds;
    private static boolean[] soundLoaded;
    private static String[] soundPaths;
    private static Sound[] sounds;
    private static Player[] players;
    /**
     * The only open input stream; every reader consumes from it, and selectFile or openStream
     * replace it.
     */
    private static DataInputStream resourceStream;
    /**
     * Byte length of the entry last chosen by selectFile; loadShortTable turns it into a count of
     * shorts.
     */
    private static int cursorX2;
    /**
     * When true, selectFile calls drawSpinner before searching; loadStrings clears it for its own
     * lookup and then restores it.
     */
    private static boolean deferUnload;
    /**
     * Byte position inside the open archive, counted from its start. selectFile compares it with
     * an entry's offset to decide between skipping forward and reopening.
     */
    private static int animFrame;
    /**
     * Archive number of resourceStream, or -1 when the stream is closed or came from a loose
     * resource by openStream.
     */
    private static int openArchive;
    /**
     * Entry keys searched from the front by selectFile, so the first match wins if a key repeats.
     */
    private static short[] fileIds;
    /**
     * Byte offset of each entry inside its archive file.
     */
    private static int[] decodedOffsets;
    /**
     * Archive number of each entry, used to build the "/N.bfc" path; selectFile writes any value
     * below 5 back as 1.
     */
    private static byte[] decodedBytes;
    /**
     * Size of each entry in bytes; selectFile copies it into cursorX2.
     */
    private static int[] fileOffsets;
    private static int fileCount;
    private static int[] crcTable;
    /**
     * Strings of the row loaded last by loadStrings; getString indexes it with the low 16 bits of
     * a packed id.
     */
    private static String[] labelTexts;
    /**
     * Reallocated to the same length as labelTexts on each row load and filled with zeros.
     */
    private static byte[] pixelData;
    /**
     * loadStrings and getString compare a requested row with this value to avoid rereading.
     */
    private static int rowCount;
    /**
     * Entry key of the string table that loadStrings reads.
     */
    private static short fontScale;
    /**
     * Index into frameImages that drawSlots draws at the left; -1 means nothing to draw.
     */
    private static int gameState2;
    /**
     * Index into frameImages that drawSlots draws at the right; -1 means nothing to draw.
     */
    private static int cameraX2;
    private static int[] imageWidths;
    private static int[] imageHeights;
    private static Image[] frameImages;
    /**
     * One glyph strip image per font slot; text methods return early or draw nothing when a slot's
     * strip is null.
     */
    private static Image[] glyphImages;
    /**
     * Strip width divided by glyph count for each font slot.
     */
    private static int[] glyphWidths2;
    private static int[] glyphXOffsets;
    /**
     * glyphHeights plus glyphYOffsets gives the line advance used by drawWrappedText.
     */
    private static int[] glyphHeights;
    private static int[] glyphYOffsets;
    /**
     * For each font slot, the x position of each glyph inside its strip, a running sum of glyph
     * widths.
     */
    private static short[][] animFrames;
    /**
     * For each font slot, the width of each character code minus 30, or the slot's fill value for
     * codes that have no glyph.
     */
    private static byte[][] tileData;
    /**
     * For each font slot, maps character code minus 30 to a glyph index, or -1 when the font has
     * none.
     */
    private static short[][] glyphIndexMap;
    private static Graphics graphics;
    /**
     * State of the 48-bit generator; only its low 48 bits are kept after each step.
     */
    private static long seed;
    /**
     * Set by changeState together with frameTimer and cursorPos.
     */
    private static boolean viewportPending;
    private static int frameTimer;
    private static int cursorPos;
    private static String[] checkpointNames;
    private static long keyBase;
    // Expected values of the integrity checks, indexed like checkpointNames and guardNames.
    private static int checkpointHash0;
    private static long checkpointHash1;
    private static int checkpointHash2;
    private static long checkpointHash3;
    private static int checkpointHash4;
    private static long checkpointHash5;
    private static int checkpointHash6;
    private static long checkpointHash7;
    private static int checkpointHash8;
    private static long checkpointHash11;
    private static int checkpointHash12;
    private static int checkpointHash14;
    private static long checkpointHash15;
    private static int checkpointHash16;
    private static int checkpointHash18;
    private static long checkpointHash19;
    /**
     * Names hashed by hashStringKey for the guard checks; index N pairs with guardHashN.
     */
    private static String[] guardNames;
    private static long checkBase;
    /**
     * Expected results of hashStringKey(guardNames[N]) - checkBase; each method compares one of
     * these before doing any work.
     */
    private static int guardHash0 = -108681091;
    private static long guardHash1 = 466737406;
    private static int guardHash2 = 19526;
    private static long guardHash3 = 19526;
    private static int guardHash4 = 337966546;
    private static long guardHash5 = 1788025160;
    private static int guardHash6 = 3172254;
    private static long guardHash7 = 466737406;
    private static int guardHash8 = -106482985;
    private static int guardHash10 = 1333439271;
    private static long guardHash11 = -1480140048;
    private static int guardHash12 = -1620181059;
    private static long guardHash13 = 440077889;
    private static int guardHash14 = -1484669029;
    private static long guardHash15 = 987902690;
    private static int guardHash16 = -779149751;
    private static long guardHash17 = 183730398;
    private static int guardHash18 = -118880052;
    private static long guardHash19 = -500986963;

    /**
     * Reads the whole entry as big-endian shorts, cursorX2 / 2 of them, so an odd final byte is
     * ignored: a 7-byte entry gives 3 values. Returns null when the key is not in the directory.
     */
    private static short[] loadShortTable(short key) {
        if (guardHash15 == (hashStringKey(guardNames[15]) - checkBase) && checkpointHash0 == (hashString(checkpointNames[0]) - keyBase) && selectFile(key)) {
            short[] values = new short[cursorX2 / 2];
            for (int i = 0; i < values.length; i++) {
                values[i] = readShort();
            }
            return values;
        }
        return null;
    }

    /**
     * Tries the name as an archive entry first, by the key computeCrc16 derives from it. Otherwise
     * it opens "/name" as a loose resource found through the String class.
     */
    private static boolean openStream(String name) {
        if (guardHash3 == (hashStringKey(guardNames[3]) - checkBase) && checkpointHash1 == (hashString(checkpointNames[1]) - keyBase)) {
            if (selectFile(computeCrc16(name))) {
                return true;
            }
            String path = new StringBuffer().append("/").append(name).toString();
            Class cls = name.getClass();
            InputStream stream = openResource(cls, path);
            if (stream == null) {
                return false;
            }
            try {
                // The loose stream belongs to no archive, so the next selectFile must reopen an
                // archive instead of skipping within this one.
                openArchive = -1;
                if (resourceStream != null) {
                    resourceStream.close();
                }
                resourceStream = new DataInputStream(stream);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the key in the directory, sets cursorX2 to the entry size and leaves resourceStream at
     * the entry's first byte. It returns false when the key is missing or any exception occurs
     * while opening or skipping.
     */
    private static boolean selectFile(short key) {
        if (guardHash11 == (hashStringKey(guardNames[11]) - checkBase) && checkpointHash3 == (hashString(checkpointNames[3]) - keyBase)) {
            try {
                if (deferUnload) {
                    drawSpinner();
                }
                int index = -1;
                int i = 0;
                while (true) {
                    if (i >= fileCount) {
                        break;
                    }
                    if (fileIds[i] != key) {
                        i++;
                    } else {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    return false;
                }
                cursorX2 = fileOffsets[index];
                // Skips forward only when the same archive is already open and the entry lies at
                // or after the current position. For example, with archive 2 at byte 100 and an
                // entry at byte 340 of archive 2, it skips 240 bytes; an entry at byte 50 needs a
                // reopen.
                if (openArchive == decodedBytes[index] && animFrame <= decodedOffsets[index]) {
                    skipBytes(decodedOffsets[index] - animFrame);
                    return true;
                }
                if (resourceStream != null) {
                    try {
                        resourceStream.close();
                        openArchive = -1;
                    } catch (Exception e) {
                    }
                    resourceStream = null;
                }
                // Every archive number below 5 is stored back as 1, so for example archive 3 opens
                // "/1.bfc" now and in later lookups.
                if (decodedBytes[index] < 5) {
                    decodedBytes[index] = 1;
                }
                String path = new StringBuffer().append("/").append((int) decodedBytes[index]).append(".bfc").toString();
                Class cls = instance.getClass();
                InputStream stream = openResource(cls, path);
                resourceStream = new DataInputStream(stream);
                // InputStream.skip may move fewer bytes than asked, so it repeats until the whole
                // offset is consumed.
                for (int left = decodedOffsets[index]; left > 0; ) {
                    left -= (int) resourceStream.skip(left);
                }
                // Position and archive are recorded only after the skip loop ends, so the next
                // call can compare against them.
                openArchive = decodedBytes[index];
                animFrame = decodedOffsets[index];
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * animFrame grows by the full count up front, then skip is called until the count is used up,
     * because one call may skip less.
     */
    private static void skipBytes(int count) {
        if (guardHash12 == (hashStringKey(guardNames[12]) - checkBase) && checkpointHash7 == (hashString(checkpointNames[7]) - keyBase)) {
            animFrame += count;
            while (count > 0) {
                try {
                    long skipped = resourceStream.skip(count);
                    count = (int) (count - skipped);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Fills buffer from offset with length bytes and returns the same array, or null if a read
     * throws. It loops because one read may return fewer bytes than asked.
     */
    private static byte[] readBytes(byte[] buffer, int offset, int length) {
        if (guardHash11 == (hashStringKey(guardNames[11]) - checkBase) && checkpointHash18 == (hashString(checkpointNames[18]) - keyBase)) {
            animFrame += length;
            int pos = offset;
            while (length > 0) {
                try {
                    int read = resourceStream.read(buffer, pos, length);
                    length -= read;
                    pos += read;
                } catch (Exception e) {
                    return null;
                }
            }
            return buffer;
        }
        return null;
    }

    /**
     * Reads a big-endian unsigned 16-bit value, 0 to 65535; -1 means the read failed and 0 means
     * the guard check failed.
     */
    private static int readUint16() {
        if (guardHash7 == (hashStringKey(guardNames[7]) - checkBase) && checkpointHash18 == (hashString(checkpointNames[18]) - keyBase)) {
            animFrame += 2;
            try {
                int value = resourceStream.readUnsignedShort();
                return value;
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Signed big-endian 16-bit read, giving -1 on a read failure.
     */
    private static short readShort() {
        if (guardHash17 == (hashStringKey(guardNames[17]) - checkBase) && checkpointHash12 == (hashString(checkpointNames[12]) - keyBase)) {
            animFrame += 2;
            try {
                short value = resourceStream.readShort();
                return value;
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Unsigned byte read, 0 to 255, with -1 on a read failure.
     */
    private static int readUint8() {
        if (guardHash15 == (hashStringKey(guardNames[15]) - checkBase) && checkpointHash1 == (hashString(checkpointNames[1]) - keyBase)) {
            animFrame++;
            try {
                int value = resourceStream.readUnsignedByte();
                return value;
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    private static byte readByteValue() {
        if (guardHash18 == (hashStringKey(guardNames[18]) - checkBase) && checkpointHash4 == (hashString(checkpointNames[4]) - keyBase)) {
            animFrame++;
            try {
                byte value = resourceStream.readByte();
                return value;
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Big-endian 32-bit read that advances the position by 4.
     */
    private static int readInt2() {
        if (guardHash19 == (hashStringKey(guardNames[19]) - checkBase) && checkpointHash11 == (hashString(checkpointNames[11]) - keyBase)) {
            animFrame += 4;
            try {
                int value = resourceStream.readInt();
                return value;
            } catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Loads row index of the string table into labelTexts. The entry holds two header bytes, the
     * second being the row count, then one 2-byte offset per row, then the rows. Each row starts
     * with a 16-bit string count followed by readUTF strings. A row index at or past the count
     * leaves labelTexts as it was.
     */
    private static String[] loadStrings(int index, int unused) {
        if (guardHash7 == (hashStringKey(guardNames[7]) - checkBase) && checkpointHash1 == (hashString(checkpointNames[1]) - keyBase)) {
            if (index == rowCount) {
                return labelTexts;
            }
            boolean prevDeferUnload = deferUnload;
            // Cleared only for this lookup, so selectFile does not call drawSpinner, and restored
            // on both paths.
            deferUnload = false;
            if (!selectFile(fontScale)) {
                labelTexts = null;
                pixelData = null;
                deferUnload = prevDeferUnload;
                return null;
            }
            deferUnload = prevDeferUnload;
            int totalLength = readUint8();
            int count = readUint8();
            if (index >= count) {
                return labelTexts;
            }
            // Moves to this row's offset entry, reads it, then skips the remaining offset entries
            // plus that offset. With 4 rows, index 1 and stored offset 30, it skips 2 bytes, reads
            // 2 bytes, then skips 30 + 4 bytes, so offsets count from the end of the offset table.
            skipBytes(index << 1);
            skipBytes(readUint16() + (((count - index) - 1) << 1));
            totalLength = readUint16();
            pixelData = new byte[totalLength];
            labelTexts = new String[totalLength];
            // If a readUTF fails, the strings already read stay and the rest of the array stays
            // null.
            try {
                for (int i = 0; i < totalLength; i++) {
                    pixelData[i] = 0;
                    labelTexts[i] = resourceStream.readUTF();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return labelTexts;
        }
        return null;
    }

    /**
     * The high 16 bits of packed pick the row and the low 16 bits pick the string: 0x00030005 is
     * string 5 of row 3. Because the shift is arithmetic, a negative packed value gives a negative
     * row.
     */
    private static String getString(int packed) {
        if (guardHash8 == (hashStringKey(guardNames[8]) - checkBase) && checkpointHash15 == (hashString(checkpointNames[15]) - keyBase)) {
            int row = packed >> 16;
            if (rowCount != row) {
                loadStrings(row, -1);
            }
            return labelTexts[packed & 65535];
        }
        return null;
    }

    /**
     * Multiplies two 16.16 fixed-point values through a 64-bit product: 0x18000 (1.5) times
     * 0x20000 (2.0) gives 0x30000 (3.0).
     */
    private static int multiplyFixed(int a, int b) {
        if (guardHash2 == (hashStringKey(guardNames[2]) - checkBase) && checkpointHash1 == (hashString(checkpointNames[1]) - keyBase)) {
            return (int) (((long) a * b) >> 16);
        }
        return 0;
    }

    /**
     * Divides in 16.16 fixed point by widening a before the shift: 0x30000 / 0x20000 gives
     * 0x18000. A zero b throws ArithmeticException.
     */
    private static int divideFixed(int a, int b) {
        if (guardHash3 == (hashStringKey(guardNames[3]) - checkBase) && checkpointHash8 == (hashString(checkpointNames[8]) - keyBase)) {
            return (int) (((long) a << 16) / b);
        }
        return 0;
    }

    /**
     * Stores both indices for drawSlots, then returns stateA when bit 2048 is set in tickCount and
     * clear in frameCounter. Otherwise it returns stateB under the same test on bit 4096, or -1;
     * bit 2048 is checked first.
     */
    private static int pickSlot(int stateA, int stateB) {
        if (guardHash12 == (hashStringKey(guardNames[12]) - checkBase) && checkpointHash16 == (hashString(checkpointNames[16]) - keyBase)) {
            gameState2 = stateA;
            cameraX2 = stateB;
            if ((tickCount & 2048) > 0 && (frameCounter & 2048) == 0) {
                return stateA;
            }
            if ((tickCount & 4096) > 0 && (frameCounter & 4096) == 0) {
                return stateB;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Same as pickSlot with image 2 on the left and none on the right, except that bit 1 also
     * selects 2.
     */
    private static int selectDefaultSlot() {
        if (guardHash6 == (hashStringKey(guardNames[6]) - checkBase) && checkpointHash12 == (hashString(checkpointNames[12]) - keyBase)) {
            gameState2 = 2;
            cameraX2 = -1;
            if ((tickCount & 2048) > 0 && (frameCounter & 2048) == 0) {
                return 2;
            }
            if ((tickCount & 4096) > 0 && (frameCounter & 4096) == 0) {
                return -1;
            }
            if ((tickCount & 1) > 0 && (frameCounter & 1) == 0) {
                return 2;
            }
            return -1;
        }
        return 0;
    }

    /**
     * Draws each pending slot image with its bottom edge at y 206, the left one at x 2 and the
     * right one with its right edge at x 174. Each index is reset to -1 afterwards, so a pick is
     * drawn once.
     */
    private static void drawSlots() {
        if (guardHash1 != (hashStringKey(guardNames[1]) - checkBase) || checkpointHash18 != (hashString(checkpointNames[18]) - keyBase) || frameImages == null) {
            return;
        }
        if (gameState2 > -1) {
            drawImageAt(frameImages[gameState2], 2, 206 - imageHeights[gameState2]);
            gameState2 = -1;
        }
        if (cameraX2 > -1) {
            drawImageAt(frameImages[cameraX2], 174 - imageWidths[cameraX2], 206 - imageHeights[cameraX2]);
            cameraX2 = -1;
        }
    }

    /**
     * Ignores indices outside frameImages and keeps the width and height next to the image for
     * drawSlots.
     */
    private static void setSlotImage(int index, Image image) {
        if (guardHash13 != (hashStringKey(guardNames[13]) - checkBase) || checkpointHash16 != (hashString(checkpointNames[16]) - keyBase) || frameImages == null) {
            return;
        }
        if (index < 0 || index >= frameImages.length) {
            return;
        }
        frameImages[index] = image;
        imageWidths[index] = image.getWidth();
        imageHeights[index] = image.getHeight();
    }

    /**
     * Builds font slot index from a glyph strip image (imageKey), a width per glyph (widthKey) and
     * a character code per glyph (tableKey). shiftKey's entry supplies the palette when the image
     * data must be rebuilt into a PNG. Each per-slot table has 230 entries indexed by character
     * code minus 30, so codes 30 to 259.
     */
    private static void loadGlyphSet(int index, short imageKey, short shiftKey, short widthKey, byte fillValue, short tableKey, int xOffset, int yOffset) {
        if (guardHash14 != (hashStringKey(guardNames[14]) - checkBase) || checkpointHash11 != (hashString(checkpointNames[11]) - keyBase)) {
            return;
        }
        glyphIndexMap[index] = new short[230];
        tileData[index] = new byte[230];
        byte[] widths = readDataBlock(widthKey);
        short[] codes = loadShortTable(tableKey);
        int count = codes.length;
        Image[] imageArr = glyphImages;
        Image image = null;
        if (checkpointHash6 == (hashString(checkpointNames[6]) - keyBase)) {
            Image image2 = null;
            byte[] data = readDataBlock(imageKey);
            if (data != null) {
                // Packed image data without a PNG signature is rebuilt into a full PNG.
                if (data[0] != -119 || data[1] != 80) {
                    if (pngTemplate == null) {
                        pngTemplate = readDataBlock((short) -8473);
                    }
                    selectFile(shiftKey);
                    level = readByteValue();
                    // The shiftKey entry holds a signed byte, a palette count minus 1, four bytes
                    // for after the palette and then the RGB palette.
                    paletteSize = 1 + readUint8();
                    cameraY4 = readInt2();
                    paletteBytes = new byte[3 * paletteSize];
                    readBytes(paletteBytes, 0, paletteBytes.length);
                    byte[] converted = null;
                    // Rebuilt only when the low two bits of the first byte are both set. Size: 33
                    // header bytes, a 12-byte chunk frame plus palette, an optional 13 bytes, a
                    // 12-byte frame around pixelSize + 4 bytes, and 12 closing bytes. With 16
                    // colours, pixelSize 200 and the low bit clear, that is 33 + 60 + 0 + 216 + 12
                    // = 321 bytes.
                    if ((data[0] & 3) == 3) {
                        int pixelSize = data.length - 18;
                        byte[] output = new byte[33 + (12 + (3 * paletteSize)) + (13 * (level & 1)) + (12 + pixelSize + 4) + 12];
                        int pos = 0;
                        System.arraycopy(pngTemplate, 0, output, 0, 29);
                        // Two-byte fields of data go to offsets 18 and 22, the low halves of the
                        // big-endian width and height in the PNG header.
                        System.arraycopy(data, 2, output, 18, 2);
                        System.arraycopy(data, 4, output, 22, 2);
                        System.arraycopy(data, 6, output, 29, 4);
                        System.arraycopy(intToBytes(3 * paletteSize), 0, output, 33, 4);
                        System.arraycopy(pngTemplate, 42, output, 37, 4);
                        System.arraycopy(paletteBytes, 0, output, 41, paletteBytes.length);
                        int offset = 41 + paletteBytes.length;
                        System.arraycopy(intToBytes(cameraY4), 0, output, offset, 4);
                        int offset2 = offset + 4;
                        if ((level & 1) == 1) {
                            System.arraycopy(pngTemplate, 29, output, offset2, 13);
                            offset2 += 13;
                        }
                        // The pixel chunk holds the bytes from data[18] on plus data[14..17],
                        // followed by data[10..13]. In the 321-byte example they end at offset
                        // 309, where the last 12 template bytes start.
                        System.arraycopy(intToBytes(pixelSize + 4), 0, output, offset2, 4);
                        System.arraycopy(pngTemplate, 46, output, offset2 + 4, 4);
                        System.arraycopy(data, 18, output, offset2 + 8, pixelSize);
                        int offset3 = offset2 + pixelSize + 8;
                        System.arraycopy(data, 14, output, offset3, 4);
                        System.arraycopy(data, 10, output, offset3 + 4, 4);
                        System.arraycopy(pngTemplate, 52, output, offset3 + 8, 12);
                        paletteBytes = null;
                        System.gc();
                        converted = output;
                    }
                    data = converted;
                }
                Image created = Image.createImage(data, 0, data.length);
                image2 = created;
                System.gc();
                sleepFor(10L);
                image = image2;
            }
        }
        imageArr[index] = image;
        animFrames[index] = new short[count];
        for (int i = 0; i < 230; i++) {
            glyphIndexMap[index][i] = -1;
            tileData[index][i] = fillValue;
        }
        int offset4 = 0;
        // Glyph x positions are running sums of widths: widths 4, 5, 3 give offsets 0, 4, 9.
        for (int i2 = 0; i2 < count; i2++) {
            int code = codes[i2] - 30;
            glyphIndexMap[index][code] = (short) i2;
            tileData[index][code] = widths[i2];
            animFrames[index][i2] = (short) offset4;
            offset4 += widths[i2];
        }
        glyphHeights[index] = glyphImages[index].getHeight();
        glyphWidths2[index] = glyphImages[index].getWidth() / count;
        glyphXOffsets[index] = xOffset;
        glyphYOffsets[index] = yOffset;
    }

    /**
     * Adds each glyph width plus one pixel of spacing, including after the last character: widths
     * 4 and 5 give 11.
     */
    private static int measureText(String text) {
        if (guardHash4 == (hashStringKey(guardNames[4]) - checkBase) && checkpointHash6 == (hashString(checkpointNames[6]) - keyBase)) {
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                width += drawGlyph(null, text.charAt(i), 0, 0) + 1;
            }
            return width;
        }
        return 0;
    }

    /**
     * Counts the characters from start that fit in maxWidth with one pixel between them. For
     * widths 4, 4, 4 and maxWidth 10, two fit. A character whose code is below 30, such as '\n',
     * ends the run and is counted.
     */
    private static int fitChars(int maxWidth, String text, int start) {
        if (guardHash2 == (hashStringKey(guardNames[2]) - checkBase) && checkpointHash18 == (hashString(checkpointNames[18]) - keyBase)) {
            int length = text.length();
            int maxWidth2 = maxWidth;
            int i = start;
            while (true) {
                if (i >= length) {
                    break;
                } else if (text.charAt(i) - 30 < 0) {
                    return (i - start) + 1;
                } else {
                    int width = drawGlyph(null, text.charAt(i), 0, 0);
                    maxWidth2 -= width;
                    if (maxWidth2 < 0) {
                        break;
                    }
                    maxWidth2--;
                    i++;
                }
            }
            return i - start;
        }
        return 0;
    }

    /**
     * Returns the start offset of each wrapped line of text. The width passed to fitChars is fixed
     * at 141 pixels.
     */
    private static int[] wrapText(int maxWidth, String text, int fontSlot) {
        if (guardHash13 == (hashStringKey(guardNames[13]) - checkBase) && checkpointHash19 == (hashString(checkpointNames[19]) - keyBase)) {
            if (glyphImages[fontSlot] == null) {
                return null;
            }
            int lineCount = 0;
            // No line may end past this offset; at 99999 it only matters for very long text.
            int lastBreak = 99999;
            boolean breakFlag = false;
            int length = text.length();
            // One slot per character of text, with at least 10 slots.
            int capacity = length;
            if (capacity < 10) {
                capacity = 10;
            }
            int[] breaks = new int[capacity];
            int i = 0;
            boolean newline = true;
            int newlineCount = 0;
            while (i < length) {
                switch (text.charAt(i)) {
                    case '\n':
                        // A single '\n' after text only ends the current line; each further
                        // consecutive '\n' adds an entry for an empty line. Newlines before any
                        // text add nothing.
                        if (!newline && newlineCount > 0) {
                            breaks[lineCount] = i;
                            lineCount++;
                        }
                        i++;
                        newlineCount++;
                        break;
                    case ' ':
                        i++;
                        break;
                    default:
                        breakFlag = true;
                        newlineCount = 0;
                        break;
                }
                if (breakFlag) {
                    breakFlag = false;
                    newline = false;
                    // Breaks at the first '\n' inside the part that fits, or else backs up to the
                    // last space so words are not split. For "AB CD" where four characters fit,
                    // the break lands at 2 and the result is {0, 3}.
                    int width = fitChars(141, text, i);
                    int i2 = i + width;
                    if (i2 > length) {
                        i2 = length;
                    }
                    int lastSpace = -1;
                    int maxChars = i2;
                    int breakOffset2 = i;
                    while (true) {
                        if (breakOffset2 >= maxChars) {
                            break;
                        } else if (text.charAt(breakOffset2) == '\n') {
                            lastSpace = breakOffset2;
                            break;
                        } else {
                            if (text.charAt(breakOffset2) == ' ') {
                                lastSpace = breakOffset2;
                            }
                            breakOffset2++;
                        }
                    }
                    if (breakOffset2 < length && lastSpace > 0 && text.charAt(breakOffset2) != ' ') {
                        breakOffset2 = lastSpace;
                    }
                    if (breakOffset2 >= lastBreak) {
                        breakOffset2 = lastBreak;
                        // Zeroing length ends the outer loop after this line.
                        length = 0;
                    }
                    if (i > breakOffset2) {
                        i = breakOffset2;
                    }
                    breaks[lineCount] = i;
                    lineCount++;
                    i = breakOffset2;
                }
            }
            int[] result = new int[lineCount];
            for (int i3 = 0; i3 < lineCount; i3++) {
                result[i3] = breaks[i3];
            }
            return result;
        } else {
            return null;
        }
    }

    private static void setScreenColor(int red, int green, int blue) {
        if (guardHash12 != (hashStringKey(guardNames[12]) - checkBase) || checkpointHash15 != (hashString(checkpointNames[15]) - keyBase)) {
            return;
        }
        graphics.setColor(red, green, blue);
    }

    private static void fillScreenRect(int x, int y, int width, int height) {
        if (guardHash5 == (hashStringKey(guardNames[5]) - checkBase) && checkpointHash2 == (hashString(checkpointNames[2]) - keyBase)) {
            graphics.fillRect(x, y, width, height);
        }
    }

    private static void drawImageAt(Image image, int x, int y) {
        if (guardHash16 == (hashStringKey(guardNames[16]) - checkBase) && checkpointHash15 == (hashString(checkpointNames[15]) - keyBase)) {
            graphics.drawImage(image, x, y, 0);
        }
    }

    private static void drawLineSegment(int x1, int y1, int x2, int y2) {
        if (guardHash0 == (hashStringKey(guardNames[0]) - checkBase) && checkpointHash14 == (hashString(checkpointNames[14]) - keyBase)) {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    private static void fillArcShape(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (guardHash14 == (hashStringKey(guardNames[14]) - checkBase) && checkpointHash12 == (hashString(checkpointNames[12]) - keyBase)) {
            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    private static void drawArcShape(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (guardHash18 == (hashStringKey(guardNames[18]) - checkBase) && checkpointHash14 == (hashString(checkpointNames[14]) - keyBase)) {
            graphics.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        if (guardHash13 != (hashStringKey(guardNames[13]) - checkBase) || checkpointHash5 != (hashString(checkpointNames[5]) - keyBase)) {
            return;
        }
        graphics.setClip(x, y, width, height);
    }

    /**
     * Lays out text with the same rules as wrapText but draws each line in font slot 1 and moves
     * down one line height each time. It stops at the bottom limit or at endIndex and returns the
     * offset reached, so the caller can continue from there; -2 means font slot 1 is not loaded.
     */
    private static int drawWrappedText(int x, int y, int width, int height, String text, int alignMode, int padding, int endIndex, boolean centered) {
        if (guardHash12 == (hashStringKey(guardNames[12]) - checkBase) && checkpointHash6 == (hashString(checkpointNames[6]) - keyBase)) {
            if (glyphImages[1] == null) {
                return -2;
            }
            int length = text.length();
            int offset = 0;
            // Lowest y at which a line may start. With height 100, glyph height 12 and y offset 2,
            // it is 6 + 100 - 13 = 93.
            int maxY = 6 + height - (glyphHeights[1] + glyphYOffsets[1] - 1);
            boolean breakFlag = false;
            boolean newline = true;
            int newlineCount = 0;
            while (offset < length && y < maxY) {
                switch (text.charAt(offset)) {
                    case '\n':
                        if (!newline && newlineCount > 0) {
                            y += glyphHeights[1] + glyphYOffsets[1];
                            if (y > maxY) {
                                return offset;
                            }
                        }
                        offset++;
                        newlineCount++;
                        break;
                    case ' ':
                        offset++;
                        break;
                    default:
                        breakFlag = true;
                        newlineCount = 0;
                        break;
                }
                if (breakFlag) {
                    breakFlag = false;
                    newline = false;
                    int i = offset + fitChars(141, text, offset);
                    if (i > length) {
                        i = length;
                    }
                    int lastSpace = -1;
                    int maxChars = i;
                    int i2 = offset;
                    while (true) {
                        if (i2 >= maxChars) {
                            break;
                        } else if (text.charAt(i2) == '\n') {
                            lastSpace = i2;
                            break;
                        } else {
                            if (text.charAt(i2) == ' ') {
                                lastSpace = i2;
                            }
                            i2++;
                        }
                    }
                    if (i2 < length && lastSpace > 0 && text.charAt(i2) != ' ') {
                        i2 = lastSpace;
                    }
                    if (i2 >= endIndex) {
                        i2 = endIndex;
                        length = 0;
                    }
                    if (offset > i2) {
                        offset = i2;
                    }
                    drawGlyphText(x, y, text.substring(offset, i2), 1);
                    y += glyphHeights[1] + glyphYOffsets[1];
                    offset = i2;
                }
            }
            // Steps past a space at the stop point so the next call starts on the following word.
            if (offset >= length || text.charAt(offset) == ' ') {
                offset++;
            }
            return offset;
        }
        return 0;
    }

    /**
     * Draws text in one font slot. The whole line is skipped when it lies fully above or below the
     * current clip.
     */
    private static void drawGlyphText(int x, int y, String text, int fontSlot) {
        if (guardHash10 != (hashStringKey(guardNames[10]) - checkBase) || checkpointHash5 != (hashString(checkpointNames[5]) - keyBase) || glyphImages[fontSlot] == null) {
            return;
        }
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        if (y + glyphHeights[fontSlot] < clipY || clipY + clipHeight < y) {
            return;
        }
        int length = text.length();
        // x -1000 centres the text on a 176-pixel width: a text 60 pixels wide starts at x 58.
        int tempX = x == -1000 ? (176 - measureText(text)) / 2 : x;
        if (fontSlot == 0 || fontSlot == 2) {
            // Slots 0 and 2 draw white (setColor keeps the low 24 bits of -1); the other slots
            // draw black.
            graphics.setColor(-1);
        } else {
            graphics.setColor(0);
        }
        for (int i = 0; i < length; i++) {
            int code = text.charAt(i) - 30;
            // Characters with codes below 30 draw nothing, and drawing stops advancing once x
            // passes 176.
            if (tempX <= 176 && code >= 0) {
                tempX += drawGlyph(graphics, text.charAt(i), tempX, y) + 1;
            }
        }
        // Resets the clip to the rectangle read on entry.
        setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Steps the 48-bit linear congruential generator that java.util.Random also uses and returns
     * the top 8 of the 48 bits, 0 to 255.
     */
    private static int nextRandomByte() {
        if (guardHash1 == (hashStringKey(guardNames[1]) - checkBase) && checkpointHash18 == (hashString(checkpointNames[18]) - keyBase)) {
            seed = ((seed * 25214903917L) + 11) & 281474976710655L;
            return (int) (seed >>> 40);
        }
        return 0;
    }

    /**
     * Same step, but returns the top 16 bits, so the result is always 0 to 65535.
     */
    private static int nextRandomInt() {
        if (guardHash5 == (hashStringKey(guardNames[5]) - checkBase) && checkpointHash11 == (hashString(checkpointNames[11]) - keyBase)) {
            seed = ((seed * 25214903917L) + 11) & 281474976710655L;
            return (int) (seed >>> 32);
        }
        return 0;
    }

    /**
     * Stores the timer and position together and sets viewportPending in the same call.
     */
    private static void changeState(int timer, int pos) {
        if (guardHash7 == (hashStringKey(guardNames[7]) - checkBase) && checkpointHash14 == (hashString(checkpointNames[14]) - keyBase)) {
            frameTimer = timer;
            cursorPos = pos;
            viewportPending = true;
        }
    }
}
