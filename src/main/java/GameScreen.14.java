/*
 * Shows a full-screen GameCanvas whose constructor decrypts a packed byte array (RC4 keyed by a
 * SHA-1 of header bytes and built-in key material) and checks a SHA-1 trailer before reading
 * checkpoint values and a centred image from it. Nearly every helper first hashes a string from
 * guardNames, subtracts checkBase and compares the result with a stored constant, returning 0,
 * null or nothing on mismatch. Those strings, and the checkpoint strings, are unscrambled one per
 * paint call, so the helpers only become active after enough frames. Drawing helpers render a
 * blinking face, a stroke font and a spring-driven selection wheel, all sharing static state;
 * cipher and hash state is per instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    private static int primaryState;
    private static int secondaryState;
    private static int stateTimer;
    private static int pendingState;
    private static int selection;
    private static boolean[] activeFlags;
    private static byte[] byteTable;
    private static int[] intTable;
    private static Image[] images;
    private static short[][] shortTables;
    private static Graphics screenGraphics;
    private static boolean stateFlag;
    private static boolean redrawFlag;
    private static int cursorX;
    private static int cursorY;
    private static int cursorStep;
    private static boolean talking;
    private static Image[][] imageSets;
    private static int[] nodeX;
    private static int[] nodeY;
    private static int damping;
    private static int springScale;
    private static int gravity;
    private static boolean dimmed;
    private static boolean frozen;
    private static boolean blinking;
    private static Image[] wheelImages;
    private static Image[] arrowImages;
    private static int wheelStep;
    private static long wheelStartTime;
    private static int wheelAngle;
    private static int wheelSlice;
    private static int wheelHalfSlice;
    private static int wheelCount;
    private static int centerNode;
    private static int wheelStart;
    // maps a one-character string to its glyph number
    private static Hashtable fontIndex;
    private static byte[] glyphWidths;
    private static byte[] glyphData;
    /**
     * Index in glyphData of each glyph's stroke-count byte; that glyph's two-byte strokes follow
     * it.
     */
    private static int[] glyphOffsets;
    private static String[] checkpointNames;
    private static byte[] encodedBlob;
    /**
     * Counts paint calls that have unscrambled a checkpoint string; it stops at 20.
     */
    private int frameTimeA;
    private int blockSize;
    private long byteLimit;
    private static long keyBase;
    private static MIDlet launcher;
    private Image rootImage;
    private byte header;
    /**
     * RC4 permutation of the 256 byte values, rebuilt by initRc4 and stirred by rc4Crypt.
     */
    private byte[] keyBuffer;
    /**
     * RC4 stream indices, saved between rc4Crypt calls so a stream can continue across calls.
     */
    private int rc4I;
    private int rc4J;
    /**
     * Five SHA-1 chaining words; resetSha sets them, processSha adds each block's result and
     * digest writes them out big-endian.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Number of message bits already compressed; processSha adds 512 per block and digest adds the
     * bits still buffered.
     */
    private long rootStamp;
    /**
     * Bytes waiting in blockBuffer for a full 64-byte block, from 0 to 63.
     */
    private int bufferLength2;
    private byte[] blockBuffer;
    private int[] rootValues;
    private static int loadStage;
    private static int wheelCheck;
    private static long fontCheck;
    private static long faceCheck;
    private static String[] guardNames;
    /**
     * Counts paint calls that have unscrambled a guard string while keyMask is below 1; it stops
     * at 20.
     */
    private int encodedIndex = 0;
    private static long checkBase;
    private Image bootImage;
    /**
     * Separate RC4 permutation used by the Alt variants, so their stream never disturbs keyBuffer.
     */
    private final byte[] gameBuffer = new byte[256];
    private int gameOffset;
    private int gameLength;
    private int gameFlags;
    private int gameCount;
    private int gameIndex;
    private int gameLimit;
    private int gameMark;
    private long byteCount;
    private int bufferLength;
    private byte[] buffer;
    private int[] gameValues;
    private static int keyMask;
    // Expected checksums of the guard strings; a method returns early when its check fails.
    private static long hashGuard = 466737406;
    private static int resourceGuard = 19526;
    private static long faceGuard = 19526;
    private static int decryptGuard = 3172254;
    private static long timeGuard = 466737406;
    private static int cryptGuard = -106482985;
    private static long readGuard = 1610905478;
    private static int assetGuard = 1333439271;
    private static int updateGuard = -1620181059;
    private static long drawGuard = 440077889;
    private static long keyInitGuard = 987902690;
    private static int writeGuard = -779149751;
    private static int textGuard = -118880052;

    // Draws an oval face with a mouth and three blinking eyes.
    private static void drawFace(int x, int y, int size) {
        if (faceGuard != hashStringKey(guardNames[3]) - checkBase) return;
        if (faceCheck != hashString(checkpointNames[15]) - keyBase) return;
        // Width and height are percentages of size; for size 100 the oval is 66 by 151 pixels.
        int width = 66 * size / 100;
        int height = 151 * size / 100;
        screenGraphics.setColor(0);
        // A black oval 2 pixels larger on every side is filled first, so the coloured oval on top
        // leaves a black outline.
        fillArc(x - width / 2 - 2, y - height / 2 - 2, width + 2 + 2, height + 2 + 2, 0, 360);
        if (dimmed) {
            screenGraphics.setColor(6908265);
        } else {
            screenGraphics.setColor(10494192);
        }
        fillArc(x - width / 2, y - height / 2, width, height, 0, 360);
        screenGraphics.setColor(0);
        int mouthWidth = 37 * size / 100;
        int mouthHeight = (size << 3) / 100;
        // While talking and not frozen, the mouth alternates every 150 ms between a flat oval and
        // one twice as tall raised above it; currentTime returns 0 before loading, so the mouth
        // then stays flat.
        if (talking && !frozen && (currentTime() / 150L & 1L) > 0L) {
            fillArc(x - mouthWidth / 2, y - (mouthHeight << 1), mouthWidth, mouthHeight << 1, 0, 360);
        } else {
            fillArc(x - mouthWidth / 2, y - mouthHeight, mouthWidth, mouthHeight, 0, 360);
        }
        screenGraphics.setColor(16777215);
        int eyeSize = 22 * size / 100;
        int pupilSize = 10 * size / 100;
        // Three white eyes sit side by side, centred on x; for size 100, eyeSize is 22, so they
        // start at x-33, x-11 and x+11, each 67 pixels above y.
        for (int i = 0; i < 3; i++) {
            fillArc(x - 3 * eyeSize / 2 + i * eyeSize, y - 45 * height / 100, eyeSize, eyeSize, 0, 360);
        }
        screenGraphics.setColor(0);
        for (int i = 0; i < 3; i++) {
            // Each pupil is offset a third of an eye into its eye.
            fillArc(x - 3 * eyeSize / 2 + i * eyeSize + eyeSize / 3, y - 45 * height / 100 + eyeSize / 3, pupilSize, pupilSize, 0, 360);
        }
        // A blink paints over the eyes and flips blinking; a random trigger sets it true, so the
        // next draw also paints closed eyes and resets it, making each blink last two draws.
        if (blinking || !frozen && nextRandom() > 240) {
            // closed eyes are painted over in the face colour
            if (dimmed) {
                screenGraphics.setColor(6908265);
            } else {
                screenGraphics.setColor(10494192);
            }
            for (int i = 0; i < 3; i++) {
                fillArc(x - 3 * eyeSize / 2 + i * eyeSize, y - 45 * height / 100, eyeSize, eyeSize, 0, 360);
            }
            blinking = !blinking;
        }
    }

    // Builds the selection wheel: one image per entry, starting at the given entry.
    private static void initWheel(String[] names, int start) {
        if (drawGuard != hashStringKey(guardNames[13]) - checkBase) return;
        if (wheelCheck != hashString(checkpointNames[0]) - keyBase) return;
        // Each entry gets an equal share of the circle in whole degrees; 6 names give 60-degree
        // slices and 30-degree halves, while an empty array throws ArithmeticException here.
        wheelCount = names.length;
        wheelSlice = 360 / wheelCount;
        wheelHalfSlice = wheelSlice / 2;
        wheelImages = new Image[wheelCount];
        for (int i = 0; i < wheelCount; i++) {
            // Entries are rotated so slot 0 holds names[start]; with 4 names and start 1, the
            // slots hold names 1, 2, 3, 0.
            String name = String.valueOf(names[(i + start) % wheelCount]);
            wheelImages[i] = loadPalettedImage(name + ".pim", name + ".ppl");
        }
        arrowImages = new Image[2];
        arrowImages[0] = loadPalettedImage("arrow_left.pim", "arrow_left.ppl");
        arrowImages[1] = loadPalettedImage("arrow_right.pim", "arrow_right.ppl");
        // Node layout: 10 leading nodes, then wheelCount item nodes from 10, wheelCount anchor
        // nodes after them, and one centre node last; 6 entries need 23 nodes with the centre at
        // 22.
        allocNodes(10 + (wheelCount << 1) + 1);
        allocLinks(wheelCount);
        gravity = -10;
        damping = 30000;
        springScale = 64000;
        wheelAngle = 0;
        centerNode = 10 + (wheelCount << 1);
        wheelStart = start;
        // Item nodes sit on an inner circle and anchors on a larger one at the same angle,
        // starting at 90 degrees, and link i joins item i to its anchor.
        for (int i = 0; i < wheelCount; i++) {
            initNode(i + 10, 5242 * fixedCos(90 + i * wheelSlice), 5242 * fixedSin(90 + i * wheelSlice), 327680, 200, 0, 0, false);
            int anchorX = 6881 * fixedCos(90 + i * wheelSlice);
            int anchorY = 6881 * fixedSin(90 + i * wheelSlice);
            initNode(i + 10 + wheelCount, anchorX, anchorY, 1638400, 100, 3, 0, true);
        }
        initNode(centerNode, 0, 0, 5242880, 200, 2, 0, false);
        for (int i = 0; i < wheelCount; i++) {
            initLink(i, i + 10, i + 10 + wheelCount, 4, 3932160, 65000, true, true);
        }
        // The camera is placed relative to the centre node, so the centre node must be set up
        // before this call.
        focusCamera(nodeX[centerNode], nodeY[centerNode] + 6553600);
        wheelStep = 0;
        wheelStartTime = currentTime();
    }

    // Draws one character of the built-in stroke font (loaded on first use) and returns its width.
    private static final int drawChar(Graphics graphics, char ch, int x, int y) {
        if (drawGuard != hashStringKey(guardNames[13]) - checkBase) return 0;
        if (fontCheck != hashString(checkpointNames[5]) - keyBase) return 0;
        if (fontIndex == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource("".getClass(), "/fnt.pak"));
                // Font file: total stroke-data size, glyph count, then per glyph an info byte and
                // a stroke list, then one char per glyph in glyph order.
                int dataSize = stream.readInt();
                short glyphCount = stream.readShort();
                glyphWidths = new byte[glyphCount];
                glyphData = new byte[dataSize];
                glyphOffsets = new int[glyphCount];
                fontIndex = new Hashtable(glyphCount);
                int offset = 0;
                for (int i = 0; i < glyphCount; i++) {
                    glyphOffsets[i] = offset;
                    int info = stream.readByte() & 0xff;
                    // Only the low nibble of the info byte is used: the advance width is that
                    // nibble plus one, from 1 to 16.
                    glyphWidths[i] = (byte) ((info & 0xf) + 1);
                    int strokeCount = stream.readByte() & 0xff;
                    // Each glyph's data is its stroke count followed by two bytes per stroke, so
                    // glyphData must hold 1 + 2 × strokes for every glyph.
                    glyphData[offset++] = (byte) strokeCount;
                    for (int j = 0; j < strokeCount; j++) {
                        glyphData[offset++] = stream.readByte();
                        glyphData[offset++] = stream.readByte();
                    }
                }
                for (int i = 0; i < glyphCount; i++) {
                    // Keys are one-character strings, so lookups below convert ch the same way.
                    fontIndex.put(String.valueOf(stream.readChar()), new Short((short) i));
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // No partial font is kept: nothing is drawn, and the next call loads it again.
                fontIndex = null;
                return 0;
            }
        }
        Object entry = fontIndex.get(String.valueOf(ch));
        // glyph used for characters missing from the font
        short glyph = 99;
        if (entry != null) {
            glyph = ((Short) entry).shortValue();
        }
        // With null graphics nothing is drawn and only the width is returned, so text can be
        // measured with the same method.
        if (graphics != null) {
            // each stroke: high nibble x, low nibble y, then length and direction bit
            for (int i = 0; i < glyphData[glyphOffsets[glyph]]; i++) {
                // Example: stroke bytes 0x23 0x09 give dx 2, dy 3, length 4 and a set low bit, so
                // a 1 by 5 vertical bar is drawn at (x+2, y+3).
                int dx = (glyphData[glyphOffsets[glyph] + (i << 1) + 1] & 0xff) >> 4;
                int dy = glyphData[glyphOffsets[glyph] + (i << 1) + 1] & 0xf;
                int length = glyphData[glyphOffsets[glyph] + (i << 1) + 2] >> 1;
                if ((glyphData[glyphOffsets[glyph] + (i << 1) + 2] & 1) == 0) {
                    graphics.fillRect(x + dx, y + dy, length + 1, 1);
                } else {
                    graphics.fillRect(x + dx, y + dy, 1, length + 1);
                }
            }
        }
        return glyphWidths[glyph];
    }

    // RC4 key schedule
    private void initRc4(byte[] key) {
        if (keyInitGuard != hashStringKey(guardNames[15]) - checkBase) return;
        for (int i = 0; i < 256; ++i) this.keyBuffer[i] = (byte) i;
        int j = 0;


        for (int i = 0; i < 256; ++i) {
            // The bytes are signed, but masking with 255 keeps the sum correct modulo 256; an
            // empty key throws ArithmeticException from the modulo.
            j = (j + this.keyBuffer[i] + key[i % key.length]) & 255;
            byte tmp = this.keyBuffer[i];
            this.keyBuffer[i] = this.keyBuffer[j];
            this.keyBuffer[j] = tmp;
        }

        this.rc4I = 0;
        this.rc4J = 0;
    }

    private static final int hashString(String s) {
        if (hashGuard != hashStringKey(guardNames[1]) - checkBase) return 0;
        byte[] b = s.getBytes();
        int hash = 147;

        try {
            // The body decrements len before the update reads b[len], so every byte is mixed in
            // from last to first; an empty string returns 147.
            for (int len = b.length; len > 0; hash = (hash * 147) ^ b[len]) {
                --len;
            }
        } catch (Exception e) {
        }

        return hash;
    }

    private static long currentTime() {
        if (timeGuard != hashStringKey(guardNames[7]) - checkBase) return 0L;
        // Returns 0 until both loadStage and keyMask are at least 1, which freezes every
        // time-based animation until then.
        return loadStage >= 1 ? (keyMask >= 1 ? System.currentTimeMillis() : 0L) : 0L;
    }

    private static InputStream openResource(Class clazz, String path) {
        if (resourceGuard != hashStringKey(guardNames[2]) - checkBase) return null;
        // No resources can be opened before loadStage reaches 1; a class argument skips the
        // leading-slash fix.
        if (loadStage < 1) return null;
        if (clazz != null) return getResourceStream(clazz, path);
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }

        return getResourceStream("".getClass(), path);
    }

    private static String unscrambleString(String s) {
        if (textGuard != hashStringKey(guardNames[18]) - checkBase) return null;
        char[] cArray = new char[s.length()];
        s.getChars(0, s.length(), cArray, 0);
        int n2 = 0;

        for (int i = 0; i < cArray.length; ++i) {
            // Subtraction binds tighter than XOR, so each char becomes (c − 1) XOR its index; 'A'
            // (65) at index 3 gives 64 XOR 3 = 67, 'C'.
            cArray[i] = (char) (cArray[i] - 1 ^ n2++);
        }

        return new String(cArray);
    }

    // RC4 stream; always reads from data[8] and writes to result[0]
    private void rc4Crypt(byte[] data, int dataOffset, byte[] result, int resultOffset, int resultLength) {
        if (cryptGuard != hashStringKey(guardNames[8]) - checkBase) return;
        int i = this.rc4I;
        int j = this.rc4J;

        for (int i2 = 0; i2 < resultLength; ++i2) {
            // Each step advances i, moves j by keyBuffer[i], swaps both entries and XORs the input
            // byte with the entry at their summed index.
            i = (i + 1) & 255;
            j = (j + this.keyBuffer[i]) & 255;
            byte tmp = this.keyBuffer[i];
            this.keyBuffer[i] = this.keyBuffer[j];
            this.keyBuffer[j] = tmp;
            result[0 + i2] = (byte) (data[8 + i2] ^ this.keyBuffer[(this.keyBuffer[i] + this.keyBuffer[j]) & 255]);
        }

        // Saving the indices lets a later call continue the same keystream.
        this.rc4I = i;
        this.rc4J = j;
    }

    // SHA-1 initial state
    private final void resetSha() {
        if (keyInitGuard != hashStringKey(guardNames[15]) - checkBase) return;
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.rootStamp = 0L;
        this.bufferLength2 = 0;
        this.hashE = -1009589776;
        // Fresh buffers are allocated on every reset because digest releases them.
        this.blockBuffer = new byte[64];
        this.rootValues = new int[80];
    }

    private static void writeIntBigEndian(byte[] dest, int off, int val) {
        if (writeGuard != hashStringKey(guardNames[16]) - checkBase) return;
        dest[off] = (byte) (val >> 24);
        // Shifting with >> or >>> gives the same byte once the value is cast, so both forms write
        // the same four big-endian bytes.
        dest[off + 1] = (byte) (val >>> 16);
        dest[off + 2] = (byte) (val >>> 8);
        dest[off + 3] = (byte) val;
    }

    // SHA-1 compression of one 64-byte block
    private void processSha(byte[] block, int off) {
        if (resourceGuard != hashStringKey(guardNames[2]) - checkBase) return;

        // The 80-word message schedule: 16 big-endian words from the block, then each later word
        // is the XOR of four earlier ones rotated left by 1.
        int[] w = this.rootValues;

        // This local counter shadows the hashA field; the field is reached only through
        // this.hashA.
        int hashA;
        for (hashA = 0; hashA < 16; ++hashA) {
            w[hashA] = block[off] << 24 | (block[off + 1] & 255) << 16 | (block[off + 2] & 255) << 8 | block[off + 3] & 255;
            off += 4;
        }

        for (hashA = 16; hashA < 80; ++hashA) {
            int n = w[hashA - 3] ^ w[hashA - 8] ^ w[hashA - 14] ^ w[hashA - 16];
            w[hashA] = n << 1 | n >>> 31;
        }

        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        int e = this.hashE;
        hashA = 0;


        // Four 20-round stages, each with its own mixing function and constant, rotate the five
        // working words.
        while (hashA < 20) {
            int n = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[hashA] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
            ++hashA;
        }

        while (hashA < 40) {
            int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[hashA] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
            ++hashA;
        }

        while (hashA < 60) {
            int n = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[hashA] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
            ++hashA;
        }

        while (hashA < 80) {
            int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[hashA] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = n;
            ++hashA;
        }

        // Adding the block result to the chaining words is what lets later blocks depend on
        // earlier ones.
        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.hashE += e;
        this.rootStamp += 512L;
    }

    // Finishes the SHA-1 hash and returns the 20-byte digest.
    private final byte[] digest() {
        if (textGuard != hashStringKey(guardNames[18]) - checkBase) return null;

        byte[] digest = new byte[20];
        int digestPos = 0;

        byte[] block = this.blockBuffer;
        if (block != null) {
            // padding works on a local length; bufferLength2 keeps its value
            int length = this.bufferLength2;
            // Total message length in bits, taken before padding is added.
            long bits = this.rootStamp + ((long) (length << 3));
            block[length++] = (byte) -128;
            // If the 0x80 byte leaves no room for the 8-byte length (more than 56 bytes used), one
            // extra zero-filled block is compressed first; with 60 bytes buffered the length goes
            // into a second block.
            if (length > 56) {
                while (length < 64) {
                    block[length++] = 0;
                }

                this.processSha(block, 0);
                length = 0;
            }

            while (length < 56) {
                block[length++] = 0;
            }

            writeIntBigEndian(block, 56, (int) (bits >> 32));
            writeIntBigEndian(block, 60, (int) bits);
            this.processSha(block, 0);
            // Releasing the buffers finishes the hash: later calls skip padding and return the
            // same digest until resetSha runs.
            this.blockBuffer = null;
            this.rootValues = null;
        }

        writeIntBigEndian(digest, digestPos, this.hashA);
        digestPos += 4;
        writeIntBigEndian(digest, digestPos, this.hashB);
        digestPos += 4;
        writeIntBigEndian(digest, digestPos, this.hashC);
        digestPos += 4;
        writeIntBigEndian(digest, digestPos, this.hashD);
        digestPos += 4;
        writeIntBigEndian(digest, digestPos, this.hashE);
        return digest;
    }

    private final void updateSha(byte[] data, int offset, int length) {
        if (updateGuard != hashStringKey(guardNames[12]) - checkBase) return;

        // Example: with 50 bytes buffered and 30 arriving, 14 complete the block, it is
        // compressed, and the remaining 16 are kept with bufferLength2 set to 16.
        if (this.bufferLength2 > 0) {
            int fill = 64 - this.bufferLength2;
            // If the input cannot fill the block, the arraycopy below simply appends it.
            if (length >= fill) {
                System.arraycopy(data, offset, this.blockBuffer, this.bufferLength2, fill);
                this.processSha(this.blockBuffer, 0);
                this.bufferLength2 = 0;
                offset += fill;
                length -= fill;
            }
        }

        // Whole blocks are compressed straight from the caller's array without copying.
        while (length >= 64) {
            this.processSha(data, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(data, offset, this.blockBuffer, this.bufferLength2, length);
        this.bufferLength2 += length;
    }

    private static int readIntBigEndian(byte[] data, int off) {
        if (readGuard != hashStringKey(guardNames[9]) - checkBase) return 0;
        // Masking each byte before shifting stops sign extension from spreading into the higher
        // bytes.
        return (data[off] & 255) << 24 | (data[off + 1] & 255) << 16 | (data[off + 2] & 255) << 8 | data[off + 3] & 255;
    }

    // Decrypts and verifies encodedBlob: header byte, RC4 payload, SHA-1 trailer.
    private byte[] loadImageData() {
        if (decryptGuard != hashStringKey(guardNames[6]) - checkBase) return null;
        try {
            byte[] keyMaterial = new byte[16];
            System.arraycopy(unscrambleString("42;43583").getBytes(), 0, keyMaterial, 0, 8);
            System.arraycopy(unscrambleString("bdah4h5f").getBytes(), 0, keyMaterial, 8, 8);
            byte[] packed = encodedBlob;
            byte[] keyStuff = keyMaterial;
            Object _this = this;
            int rawLength;
            // Minimum size is 36: 8 header bytes, an 8-byte length and marker, and a 20-byte SHA-1
            // trailer; the first byte must equal header (2, set in the constructor).
            if ((rawLength = packed.length) < 20 + 16) {
                throw new IllegalArgumentException();
            } else if (packed[0] != ((GameScreen) _this).header) {
                throw new IllegalArgumentException();
            } else {
                ((GameScreen) _this).resetSha();
                ((GameScreen) _this).updateSha(packed, 1, 7);
                ((GameScreen) _this).updateSha(keyStuff, 0, keyStuff.length);
                ((GameScreen) _this).initRc4(((GameScreen) _this).digest());
                // The RC4 key is the SHA-1 of packed bytes 1 to 7 followed by the 16 key bytes;
                // everything from byte 8 on is then decrypted.
                byte[] plain = new byte[rawLength - 8];
                ((GameScreen) _this).rc4Crypt(packed, 8, plain, 0, rawLength - 8);
                ((GameScreen) _this).resetSha();
                ((GameScreen) _this).updateSha(packed, 0, 8);
                ((GameScreen) _this).updateSha(plain, 0, rawLength - 28);
                byte[] digest = ((GameScreen) _this).digest();

                for (int i = 0; i < 20; ++i) {
                    if (digest[i] != plain[rawLength - 28 + i]) {
                        throw new IllegalArgumentException();
                    }
                }

                // Decrypted data starts with a big-endian result length, then a marker word that
                // must be -1.
                int packedLength = readIntBigEndian(plain, 0);
                int magic = readIntBigEndian(plain, 4);
                byte[] result = new byte[packedLength];
                if (magic != -1) {
                    throw new IllegalArgumentException();
                } else {
                    // Example: a 100-byte input gives 92 decrypted bytes and 64 payload bytes (100
                    // − 36) taken from plain[8]; a stored length below the payload size makes
                    // arraycopy throw, and the method returns null.
                    System.arraycopy(plain, 8, result, 0, rawLength - 36);
                    return result;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the checkpoint values and the image from the decrypted blob; quits the MIDlet on failure.
    private void loadAssets() {
        if (assetGuard != hashStringKey(guardNames[10]) - checkBase) return;
        try {
            // A null result makes the first read below throw, which the catch turns into
            // notifyDestroyed.
            encodedBlob = this.loadImageData();
            int offset = 0;

            int n;
            for (n = 0; n < checkpointNames.length; ++n) {
                // Each checkpoint value is a big-endian int from the start of the blob, kept as
                // its decimal string.
                checkpointNames[n] = new StringBuffer().append("").append((encodedBlob[offset] & 255) << 24 | (encodedBlob[offset + 1] & 255) << 16 | (encodedBlob[offset + 2] & 255) << 8 | encodedBlob[offset + 3] & 255).toString();
                offset += 4;
            }

            // The image bytes are read from a fixed offset of 80 to the end of the blob.
            this.rootImage = Image.createImage(encodedBlob, 80, encodedBlob.length - 80);
            encodedBlob = null;
            if (this.rootImage == null) {
                launcher.notifyDestroyed();
            }

        } catch (Exception e) {
            encodedBlob = null;
            launcher.notifyDestroyed();
        }
    }

    /**
     * Assets are decrypted and loaded before the screen is shown; any failure there quits the
     * MIDlet.
     */
    public GameScreen(MIDlet launcher) {
        super(false);

        this.frameTimeA = 0;
        this.header = 2;
        // RC4 needs a permutation of all 256 byte values.
        this.keyBuffer = new byte['\u0100'];
        this.blockSize = 64;
        this.byteLimit = 2048L;
        keyBase = 0L;
        GameScreen.launcher = launcher;
        this.loadAssets();
        this.setFullScreenMode(true);
        Display.getDisplay(GameScreen.launcher).setCurrent(this);
    }

    public final void paint(Graphics g) {
        // Once loadStage reaches 1 with keyMask set, paint draws nothing; otherwise each call
        // unscrambles at most one string and draws the loaded image, or the boot image before
        // keyMask is set, centred (anchor 3) on black.
        if (keyMask >= 1) {
            if (loadStage >= 1) {
                return;
            }
            if (this.frameTimeA < 20) {
                checkpointNames[this.frameTimeA] = unscrambleString(checkpointNames[this.frameTimeA]);
                ++this.frameTimeA;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (this.rootImage != null) {
                g.drawImage(this.rootImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }

        } else {
            if (this.encodedIndex < 20) {
                guardNames[this.encodedIndex] = unscrambleText(guardNames[this.encodedIndex]);
                ++this.encodedIndex;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            if (this.bootImage != null) {
                g.drawImage(this.bootImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }

        }
    }

    /**
     * The Alt methods match the RC4 and SHA-1 setup above but work on the game fields and skip the
     * guard checks.
     */
    private void initRc4Alt(byte[] key) {

        for (int i = 0; i < 256; ++i) this.gameBuffer[i] = (byte) i;
        int j = 0;


        for (int i = 0; i < 256; ++i) {
            j = (j + this.gameBuffer[i] + key[i % key.length]) & 255;
            byte tmp = this.gameBuffer[i];
            this.gameBuffer[i] = this.gameBuffer[j];
            this.gameBuffer[j] = tmp;
        }

        this.gameOffset = 0;
        this.gameLength = 0;
    }

    /**
     * Uses the same hash as hashString but runs unconditionally, so the guard checks can call it;
     * "A" gives (147 × 147) XOR 65 = 21544.
     */
    private static int hashStringKey(String s) {
        byte[] b = s.getBytes();
        int hash = 147;

        try {
            for (int len = b.length; len > 0; hash = (hash * 147) ^ b[len]) {
                --len;
            }
        } catch (Exception e) {
        }

        return hash;
    }

    private static InputStream getResourceStream(Class clazz, String path) {
        // Returns null until keyMask is at least 1.
        if (keyMask < 1) return null;
        if (clazz != null) return clazz.getResourceAsStream(path);
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }

        return "".getClass().getResourceAsStream(path);
    }

    private static String unscrambleText(String s) {
        char[] cArray = new char[s.length()];
        s.getChars(0, s.length(), cArray, 0);
        int n2 = 0;

        for (int i = 0; i < cArray.length; ++i) {
            cArray[i] = (char) (cArray[i] - 1 ^ n2++);
        }

        return new String(cArray);
    }

    private void rc4CryptAlt(byte[] data, int dataOffset, byte[] result, int resultOffset, int resultLength) {
        int i = this.gameOffset;
        int j = this.gameLength;

        for (int i2 = 0; i2 < resultLength; ++i2) {
            i = (i + 1) & 255;
            j = (j + this.gameBuffer[i]) & 255;
            byte tmp = this.gameBuffer[i];
            this.gameBuffer[i] = this.gameBuffer[j];
            this.gameBuffer[j] = tmp;
            // Like rc4Crypt, it reads input from data[8] and writes from result[0], whatever
            // offsets are passed.
            result[0 + i2] = (byte) (data[8 + i2] ^ this.gameBuffer[(this.gameBuffer[i] + this.gameBuffer[j]) & 255]);
        }

        this.gameOffset = i;
        this.gameLength = j;
    }

    private final void resetShaAlt() {
        this.gameFlags = 1732584193;
        this.gameCount = -271733879;
        this.gameIndex = -1732584194;
        this.gameLimit = 271733878;
        this.gameMark = 0;
        this.byteCount = 0L;
        this.bufferLength = 0;
        // The last assignment sets gameMark to the same fifth word resetSha uses.
        this.gameMark = -1009589776;
        this.buffer = new byte[64];
        this.gameValues = new int[80];
    }
}
