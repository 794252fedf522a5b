/*
 * Drives a full-screen 176×208 game canvas. The first two calls to run() each play a timed,
 * fixed-rate repaint phase and hand control back to the MIDlet. A later call builds a CRC table,
 * reads a resource index and loads glyph sets, five slot images and sine/cosine tables. It then
 * loops over scenes until the scene number becomes -1. Key events feed a shared bitmask under the
 * canvas lock, and advanceInput() copies it into a per-frame snapshot. Most methods first compare
 * a stored field with a string hash minus an elapsed counter, and return early, 0 or false when
 * they differ.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

	private static GameScreen instance;

	public static PMMIDlet midlet;

	/**
	 * Per-frame key snapshot copied from keyState by advanceInput(); isFlagSet() reads it.
	 */
	private static int keysDown;

	/**
	 * Snapshot from the frame before, kept so a newly pressed bit can be told apart from a held
	 * one.
	 */
	private static int keysPrevious;

	/**
	 * Live key bitmask written by the key callbacks on the event thread; read and trimmed only
	 * while holding the canvas lock.
	 */
	public static int keyState;

	/**
	 * Bits removed from keyState at the next advanceInput(), so these keys count as held for
	 * exactly one snapshot.
	 */
	private static int keysToClear;

	/**
	 * Key code groups: a code found in group i maps to bit 1 << i.
	 */
	private static short[][] keyGroups;

	private static byte[] pngTemplate;

	private static int paletteFlags;

	private static int paletteSize;

	private static int paletteCrc;

	private static byte[] paletteBytes;

	public static boolean paused;

	private static String statusText;

	private static boolean audioEnabled;

	private static int levelIndex;

	private static Sound[] sounds;

	private static DataInputStream resourceStream;

	private static int lastEntrySize;

	private static boolean deferUnload;

	private static int streamPosition;

	private static int openEntry;

	/**
	 * Parallel per-entry tables of the resource index, each sized to entryCount and filled in file
	 * order.
	 */
	private static short[] fileIds;

	private static byte[] entryFlags;

	private static int[] fileOffsets;

	private static byte[] entryModes;

	private static int[] entrySizes;

	private static int entryCount;

	private static int crcPoly;

	/**
	 * 256-entry lookup table for a 16-bit CRC over crcPoly, built once at the start of the main
	 * phase.
	 */
	private static int[] crcTable;

	private static int activeSlot;

	private static int lastSlot;

	private static int[] imageWidths;

	private static int[] imageHeights;

	private static Image[] slotImages;

	private static Image[] glyphImages;

	private static int[] fontWidths;

	private static int[] glyphSpacing;

	private static int[] fontHeights;

	private static int[] glyphYOffsets;

	private static short[][] glyphIndexMap;

	private static byte[][] glyphData;

	private static short[][] fontCharCodes;

	private static Graphics graphics;

	private static long seed;

	private static boolean sceneChangeRequested;

	private static int previousScene;

	private static int currentScene;

	private static int nextScene;

	private static boolean continueAvailable;

	private static int savedProgress;

	private static Graphics backBuffer;

	private static boolean clearPending;

	private static boolean stopAudioPending;

	/**
	 * Brightness levels of the spinner segments; drawSpinner() indexes the first twelve and wraps
	 * spinnerIndex by the array length.
	 */
	private static int[] spinnerLevels;

	private static int spinnerIndex;

	private static short[] sinTable;

	private static short[] cosTable;

	private static String[] checkpointNames;

	private int startupCounter;

	private int splashFrameDelay;

	private long splashDuration;

	private static long splashElapsed;

	private static MIDlet splashMidlet;

	private byte header;

	private byte[] keyBuffer;

	/**
	 * Phase counter: below 1 the splash phase still has to run, 1 means it has finished, and
	 * hideNotify() raises it to 2.
	 */
	private static int splashState;

	private static long keyPressedCheck;

	private static int hideNotifyCheck;

	private static int keyLookupCheck;

	private static long keyDownCheck;

	private static long runCheck;

	private static int spinnerCheck;

	private static long keyReleasedCheck;

	private static long inputUpdateCheck;

	private static String[] guardNames;

	private int introFrameDelay;

	private long introDuration;

	private static long introElapsed;

	private static MIDlet introMidlet;

	/**
	 * Same scheme as splashState, for the first startup phase.
	 */
	private static int introState;

	private static int inputGuard = 19526;

	private static int keyGuard = 337966546;

	private static long spinnerGuard = 1610905478;

	private static long notifyGuard = 183730398;

	public GameScreen() {
		// Passing false keeps key events flowing to keyPressed/keyReleased; instance is the
		// singleton that all static drawing and input code uses.
		super(false);
		this.startupCounter = 0;
		this.header = 2;
		this.keyBuffer = new byte[256];
		this.setFullScreenMode(true);
		instance = this;
	}

	/**
	 * Called when the canvas is hidden. The first call after each startup phase only advances that
	 * phase's state. Later calls clear held keys, pause the game and stop all sounds.
	 */
	public final void hideNotify() {
		if (notifyGuard != hashStringKey(guardNames[17]) - introElapsed) {
			return;
		}
		// After the intro loop, introState is 1, so the next hide event is consumed here instead
		// of pausing.
		if (introState == 1) {
			introState++;
			return;
		}
		if (hideNotifyCheck != hashString(checkpointNames[4]) - splashElapsed) {
			return;
		}
		if (splashState == 1) {
			splashState++;
			return;
		}
		// Dropping keyState stops keys from staying stuck down if their release events are lost
		// while hidden.
		keyState = 0;
		paused = true;
		requestStopAll();
		updateSounds();
		markDirty();
	}

	public final void showNotify() {
	}

	/**
	 * Runs as a multi-phase entry point: each call does only the first phase not yet done. Phase
	 * one ends in startWorker() and phase two in startCanvas(), so the main phase needs a third
	 * call.
	 */
	public final void run() {
		int n12;
		int i15;
		byte[] array10;
		// First startup phase: repaint at a fixed rate until the intro time has passed
		if (introState < 1) {
			while (introElapsed < introDuration) {
				if (isShown()) {
					final long currentTimeMillis4 = System.currentTimeMillis();
					this.repaint();
					this.serviceRepaints();
					// Elapsed time moves by a whole frame delay per shown frame, whatever the real
					// render time. With a delay of 50 and a render of 12 ms, the thread sleeps 38
					// ms and adds 50. While hidden the loop spins without advancing.
					if ((n12 = (int) (System.currentTimeMillis() - currentTimeMillis4)) < introFrameDelay) {
						try {
							Thread.sleep(introFrameDelay - n12);
						} catch (Exception ex) {
						}
						introElapsed += introFrameDelay;
					} else {
						introElapsed += introFrameDelay;
					}
				}
			}
			// Marks the phase done before starting the next thread, so a re-entered run() skips
			// this loop.
			++introState;
			try {
				((PMMIDlet) introMidlet).startWorker();
				return;
			} catch (Exception ex2) {
				return;
			}
		}
		// Second startup phase, same scheme with its own timing
		if (splashState < 1) {
			while (splashElapsed < splashDuration) {
				if (isShown()) {
					final long currentTimeMillis5 = System.currentTimeMillis();
					this.repaint();
					this.serviceRepaints();
					if ((n12 = (int) (System.currentTimeMillis() - currentTimeMillis5)) < splashFrameDelay) {
						try {
							Thread.sleep(splashFrameDelay - n12);
						} catch (Exception ex3) {
						}
						splashElapsed += splashFrameDelay;
					} else {
						splashElapsed += splashFrameDelay;
					}
				}
			}
			++splashState;
			try {
				((PMMIDlet) splashMidlet).startCanvas();
				return;
			} catch (Exception ex4) {
				return;
			}
		}
		// Main phase: grab the canvas graphics and paint the whole screen white before any
		// loading.
		graphics = this.getGraphics();
		setClipRect(0, 0, 176, 208);
		setScreenColor(255, 255, 255);
		fillScreenRect(0, 0, 176, 208);
		instance.flushGraphics();
		seed = 0L;
		// The resource index and CRC table are built only when this check matches; otherwise the
		// index stays empty.
		if (runCheck == hashString(checkpointNames[11]) - splashElapsed) {
			openEntry = -1;
			streamPosition = 0;
			// CRC-16 lookup table
			for (int n16 = 0; n16 < 256; ++n16) {
				int n17 = 0;
				int n18 = n16 << 8;
				for (int i = 0; i < 8; ++i) {
					int n19;
					if (((n17 ^ n18) & 0x8000) != 0) {
						n19 = n17 << 1 ^ crcPoly;
					} else {
						n19 = n17 << 1;
					}
					n18 <<= 1;
					n17 = n19 & 0xffff;
				}
				crcTable[n16] = n17;
			}
			try {
				resourceStream = new DataInputStream(openResource("/head.bfc".getClass(), "/head.bfc"));
				// Index layout: an unsigned 16-bit count, then 10 bytes per entry: a 2-byte id, a
				// flag byte, a 3-byte offset, a mode byte and a 3-byte size.
				entryCount = resourceStream.readUnsignedShort();
				fileIds = new short[entryCount];
				entryFlags = new byte[entryCount];
				fileOffsets = new int[entryCount];
				entryModes = new byte[entryCount];
				entrySizes = new int[entryCount];
				for (int n19 = 0; n19 < entryCount; ++n19) {
					fileIds[n19] = (short) resourceStream.readUnsignedShort();
					entryFlags[n19] = resourceStream.readByte();
					// 24-bit big-endian value: bytes 0x01 0x02 0x03 give 66051.
					fileOffsets[n19] = (resourceStream.readUnsignedByte() << 16 | resourceStream.readUnsignedByte() << 8 | resourceStream.readUnsignedByte());
					entryModes[n19] = (byte) resourceStream.readUnsignedByte();
					// lastEntrySize keeps the size of the final entry read; a read error is
					// swallowed, leaving the tables partly filled.
					entrySizes[n19] = (lastEntrySize = (resourceStream.readUnsignedByte() << 16 | resourceStream.readUnsignedByte() << 8 | resourceStream.readUnsignedByte()));
				}
			} catch (Exception ex5) {
			}
		}
		loadSettings();
		fontCharCodes = new short[4][];
		fontWidths = new int[4];
		fontHeights = new int[4];
		glyphSpacing = new int[4];
		glyphImages = new Image[4];
		glyphYOffsets = new int[4];
		glyphIndexMap = new short[4][];
		glyphData = new byte[4][];
		// Four glyph sets fill indices 3, 1, 2, 0 of the four-entry font arrays allocated just
		// above.
		loadGlyphSet(3, (short) -18738, (short) 31517, (short) -14732, (byte) 4, (short) -30552, 1, -2);
		loadGlyphSet(1, (short) -6024, (short) 9643, (short) -26430, (byte) 4, (short) -10722, -1, -2);
		loadGlyphSet(2, (short) -24128, (short) 27667, (short) -11910, (byte) 4, (short) -24666, -1, -2);
		loadGlyphSet(0, (short) -30996, (short) 19263, (short) -2474, (byte) 5, (short) -18294, -1, -1);
		slotImages = null;
		imageWidths = null;
		imageHeights = null;
		slotImages = new Image[5];
		imageWidths = new int[5];
		imageHeights = new int[5];
		activeSlot = -1;
		lastSlot = -1;
		// Each slot image is stored either as a PNG or stripped; stripped ones are rebuilt into a PNG
		byte[] array;
		Image decodedImage;
		// Each of the five slot images has the same steps: read a data block and, if it does not
		// begin with the PNG signature bytes 0x89 'P', rebuild a PNG from it, its palette file and
		// a shared template block.
		if ((array = readDataBlock((short) -6926)) == null) {
			decodedImage = null;
		} else {
			// The template block is read once and reused by all five images.
			if (array[0] != -119 || array[1] != 80) {
				if (pngTemplate == null) {
					pngTemplate = readDataBlock((short) -8473);
				}
				// Palette file layout: a flags byte, a count byte (one less than the colour
				// count), a 4-byte CRC, then three bytes per colour.
				selectFile((short) 10529);
				paletteFlags = readByteValue();
				paletteSize = readUint8() + 1;
				paletteCrc = readInt();
				paletteBytes = new byte[paletteSize * 3];
				readBytes(paletteBytes, 0, paletteBytes.length);
				if ((array[0] & 0x3) == 0x3) {
					// Output size: 33 header bytes, a 12 + 3n palette chunk, 13 optional bytes
					// when flag bit 0 is set, the data chunk and a 12-byte end piece. With 16
					// colours, flag 0 and a 100-byte block: 33 + 60 + 0 + 98 + 12 = 203.
					array10 = new byte[33 + (12 + paletteSize * 3) + 13 * (paletteFlags & 0x1) + (12 + (array.length - 18) + 4) + 12];
					byte[] array2 = array;
					// The first 29 template bytes supply the signature and header chunk. Block
					// bytes 2–3 and 4–5 overwrite the low halves of width and height, and block
					// bytes 6–9 become the header CRC at offset 29.
					System.arraycopy(pngTemplate, 0, array10, 0, 29);
					System.arraycopy(array2, 2, array10, 18, 2);
					System.arraycopy(array2, 4, array10, 22, 2);
					System.arraycopy(array2, 6, array10, 29, 4);
					// Palette chunk: length 3n, the type bytes from template offset 42, the
					// colours, then the stored CRC. For 16 colours the next write offset is 41 +
					// 48 + 4 = 93.
					System.arraycopy(intToBytes(paletteSize * 3), 0, array10, 33, 4);
					System.arraycopy(pngTemplate, 42, array10, 37, 4);
					System.arraycopy(paletteBytes, 0, array10, 41, paletteBytes.length);
					i15 = 41 + paletteBytes.length;
					System.arraycopy(intToBytes(paletteCrc), 0, array10, i15, 4);
					i15 += 4;
					// When flag bit 0 is set, the 13 template bytes at offset 29 are inserted
					// between the palette and the data chunk.
					if ((paletteFlags & 0x1) == 0x1) {
						System.arraycopy(pngTemplate, 29, array10, i15, 13);
						i15 += 13;
					}
					// The chunk length is block length minus 14. It covers the payload from block
					// offset 18 plus the four bytes from offsets 14–17, and block bytes 10–13
					// follow as the chunk CRC.
					System.arraycopy(intToBytes(array2.length - 14), 0, array10, i15, 4);
					System.arraycopy(pngTemplate, 46, array10, i15 + 4, 4);
					System.arraycopy(array2, 18, array10, i15 + 8, array2.length - 18);
					int n13 = i15 + (array2.length - 18 + 8);
					System.arraycopy(array2, 14, array10, n13, 4);
					System.arraycopy(array2, 10, array10, n13 + 4, 4);
					// The last 12 template bytes, from offset 52, close the stream.
					System.arraycopy(pngTemplate, 52, array10, n13 + 8, 12);
					paletteBytes = null;
					System.gc();
				} else {
					array10 = null;
				}
			} else {
				array10 = array;
			}
			// The collector runs and a short sleep follows each decode, so the temporary buffers
			// can be reclaimed before the next image.
			decodedImage = Image.createImage(array10, 0, array10.length);
			System.gc();
			sleepFor(10L);
		}
		// Slot order is fixed per block: 2, 1, 0, 3, 4 for the five blocks in turn.
		setSlotImage(2, decodedImage);
		Image decodedImage2 = null;
		byte[] array11;
		// Same rebuild as above, with a different data block and palette file.
		if ((array11 = readDataBlock((short) 12759)) == null) {
			decodedImage2 = null;
		} else {
			if (array11[0] != -119 || array11[1] != 80) {
				if (pngTemplate == null) {
					pngTemplate = readDataBlock((short) -8473);
				}
				selectFile((short) -1020);
				paletteFlags = readByteValue();
				paletteSize = readUint8() + 1;
				paletteCrc = readInt();
				paletteBytes = new byte[paletteSize * 3];
				readBytes(paletteBytes, 0, paletteBytes.length);
				if ((array11[0] & 0x3) == 0x3) {
					array10 = new byte[33 + (12 + paletteSize * 3) + 13 * (paletteFlags & 0x1) + (12 + (array11.length - 18) + 4) + 12];
					byte[] array12 = array11;
					System.arraycopy(pngTemplate, 0, array10, 0, 29);
					System.arraycopy(array12, 2, array10, 18, 2);
					System.arraycopy(array12, 4, array10, 22, 2);
					System.arraycopy(array12, 6, array10, 29, 4);
					System.arraycopy(intToBytes(paletteSize * 3), 0, array10, 33, 4);
					System.arraycopy(pngTemplate, 42, array10, 37, 4);
					System.arraycopy(paletteBytes, 0, array10, 41, paletteBytes.length);
					i15 = 41 + paletteBytes.length;
					System.arraycopy(intToBytes(paletteCrc), 0, array10, i15, 4);
					i15 += 4;
					if ((paletteFlags & 0x1) == 0x1) {
						System.arraycopy(pngTemplate, 29, array10, i15, 13);
						i15 += 13;
					}
					System.arraycopy(intToBytes(array12.length - 14), 0, array10, i15, 4);
					System.arraycopy(pngTemplate, 46, array10, i15 + 4, 4);
					System.arraycopy(array12, 18, array10, i15 + 8, array12.length - 18);
					int n14 = i15 + (array12.length - 18 + 8);
					System.arraycopy(array12, 14, array10, n14, 4);
					System.arraycopy(array12, 10, array10, n14 + 4, 4);
					System.arraycopy(pngTemplate, 52, array10, n14 + 8, 12);
					paletteBytes = null;
					System.gc();
				} else {
					array10 = null;
				}
			} else {
				array10 = array11;
			}
			decodedImage2 = Image.createImage(array10, 0, array10.length);
			System.gc();
			sleepFor(10L);
		}
		setSlotImage(1, decodedImage2);
		Image decodedImage3 = null;
		byte[] array13;
		if ((array13 = readDataBlock((short) -28153)) == null) {
			decodedImage3 = null;
		} else {
			if (array13[0] != -119 || array13[1] != 80) {
				if (pngTemplate == null) {
					pngTemplate = readDataBlock((short) -8473);
				}
				selectFile((short) 24532);
				paletteFlags = readByteValue();
				paletteSize = readUint8() + 1;
				paletteCrc = readInt();
				paletteBytes = new byte[paletteSize * 3];
				readBytes(paletteBytes, 0, paletteBytes.length);
				if ((array13[0] & 0x3) == 0x3) {
					array10 = new byte[33 + (12 + paletteSize * 3) + 13 * (paletteFlags & 0x1) + (12 + (array13.length - 18) + 4) + 12];
					byte[] array14 = array13;
					System.arraycopy(pngTemplate, 0, array10, 0, 29);
					System.arraycopy(array14, 2, array10, 18, 2);
					System.arraycopy(array14, 4, array10, 22, 2);
					System.arraycopy(array14, 6, array10, 29, 4);
					System.arraycopy(intToBytes(paletteSize * 3), 0, array10, 33, 4);
					System.arraycopy(pngTemplate, 42, array10, 37, 4);
					System.arraycopy(paletteBytes, 0, array10, 41, paletteBytes.length);
					i15 = 41 + paletteBytes.length;
					System.arraycopy(intToBytes(paletteCrc), 0, array10, i15, 4);
					i15 += 4;
					if ((paletteFlags & 0x1) == 0x1) {
						System.arraycopy(pngTemplate, 29, array10, i15, 13);
						i15 += 13;
					}
					System.arraycopy(intToBytes(array14.length - 14), 0, array10, i15, 4);
					System.arraycopy(pngTemplate, 46, array10, i15 + 4, 4);
					System.arraycopy(array14, 18, array10, i15 + 8, array14.length - 18);
					int n15 = i15 + (array14.length - 18 + 8);
					System.arraycopy(array14, 14, array10, n15, 4);
					System.arraycopy(array14, 10, array10, n15 + 4, 4);
					System.arraycopy(pngTemplate, 52, array10, n15 + 8, 12);
					paletteBytes = null;
					System.gc();
				} else {
					array10 = null;
				}
			} else {
				array10 = array13;
			}
			decodedImage3 = Image.createImage(array10, 0, array10.length);
			System.gc();
			sleepFor(10L);
		}
		setSlotImage(0, decodedImage3);
		Image decodedImage4 = null;
		byte[] array15;
		if ((array15 = readDataBlock((short) 1349)) == null) {
			decodedImage4 = null;
		} else {
			if (array15[0] != -119 || array15[1] != 80) {
				if (pngTemplate == null) {
					pngTemplate = readDataBlock((short) -8473);
				}
				selectFile((short) -14186);
				paletteFlags = readByteValue();
				paletteSize = readUint8() + 1;
				paletteCrc = readInt();
				paletteBytes = new byte[paletteSize * 3];
				readBytes(paletteBytes, 0, paletteBytes.length);
				if ((array15[0] & 0x3) == 0x3) {
					array10 = new byte[33 + (12 + paletteSize * 3) + 13 * (paletteFlags & 0x1) + (12 + (array15.length - 18) + 4) + 12];
					byte[] array16 = array15;
					System.arraycopy(pngTemplate, 0, array10, 0, 29);
					System.arraycopy(array16, 2, array10, 18, 2);
					System.arraycopy(array16, 4, array10, 22, 2);
					System.arraycopy(array16, 6, array10, 29, 4);
					System.arraycopy(intToBytes(paletteSize * 3), 0, array10, 33, 4);
					System.arraycopy(pngTemplate, 42, array10, 37, 4);
					System.arraycopy(paletteBytes, 0, array10, 41, paletteBytes.length);
					i15 = 41 + paletteBytes.length;
					System.arraycopy(intToBytes(paletteCrc), 0, array10, i15, 4);
					i15 += 4;
					if ((paletteFlags & 0x1) == 0x1) {
						System.arraycopy(pngTemplate, 29, array10, i15, 13);
						i15 += 13;
					}
					System.arraycopy(intToBytes(array16.length - 14), 0, array10, i15, 4);
					System.arraycopy(pngTemplate, 46, array10, i15 + 4, 4);
					System.arraycopy(array16, 18, array10, i15 + 8, array16.length - 18);
					int n16 = i15 + (array16.length - 18 + 8);
					System.arraycopy(array16, 14, array10, n16, 4);
					System.arraycopy(array16, 10, array10, n16 + 4, 4);
					System.arraycopy(pngTemplate, 52, array10, n16 + 8, 12);
					paletteBytes = null;
					System.gc();
				} else {
					array10 = null;
				}
			} else {
				array10 = array15;
			}
			decodedImage4 = Image.createImage(array10, 0, array10.length);
			System.gc();
			sleepFor(10L);
		}
		setSlotImage(3, decodedImage4);
		Image decodedImage5 = null;
		byte[] array17;
		if ((array17 = readDataBlock((short) 23585)) == null) {
			decodedImage5 = null;
		} else {
			if (array17[0] != -119 || array17[1] != 80) {
				if (pngTemplate == null) {
					pngTemplate = readDataBlock((short) -8473);
				}
				selectFile((short) -28174);
				paletteFlags = readByteValue();
				paletteSize = readUint8() + 1;
				paletteCrc = readInt();
				paletteBytes = new byte[paletteSize * 3];
				readBytes(paletteBytes, 0, paletteBytes.length);
				if ((array17[0] & 0x3) == 0x3) {
					array10 = new byte[33 + (12 + paletteSize * 3) + 13 * (paletteFlags & 0x1) + (12 + (array17.length - 18) + 4) + 12];
					byte[] array18 = array17;
					System.arraycopy(pngTemplate, 0, array10, 0, 29);
					System.arraycopy(array18, 2, array10, 18, 2);
					System.arraycopy(array18, 4, array10, 22, 2);
					System.arraycopy(array18, 6, array10, 29, 4);
					System.arraycopy(intToBytes(paletteSize * 3), 0, array10, 33, 4);
					System.arraycopy(pngTemplate, 42, array10, 37, 4);
					System.arraycopy(paletteBytes, 0, array10, 41, paletteBytes.length);
					i15 = 41 + paletteBytes.length;
					System.arraycopy(intToBytes(paletteCrc), 0, array10, i15, 4);
					i15 += 4;
					if ((paletteFlags & 0x1) == 0x1) {
						System.arraycopy(pngTemplate, 29, array10, i15, 13);
						i15 += 13;
					}
					System.arraycopy(intToBytes(array18.length - 14), 0, array10, i15, 4);
					System.arraycopy(pngTemplate, 46, array10, i15 + 4, 4);
					System.arraycopy(array18, 18, array10, i15 + 8, array18.length - 18);
					int n17 = i15 + (array18.length - 18 + 8);
					System.arraycopy(array18, 14, array10, n17, 4);
					System.arraycopy(array18, 10, array10, n17 + 4, 4);
					System.arraycopy(pngTemplate, 52, array10, n17 + 8, 12);
					paletteBytes = null;
					System.gc();
				} else {
					array10 = null;
				}
			} else {
				array10 = array17;
			}
			decodedImage5 = Image.createImage(array10, 0, array10.length);
			System.gc();
			sleepFor(10L);
		}
		setSlotImage(4, decodedImage5);
		// The trig tables are looked up by the CRC-16 of their file names and loaded only if not
		// already present.
		if (sinTable == null) {
			sinTable = loadShortTable(computeCrc16("sin1000.bin"));
		}
		if (cosTable == null) {
			cosTable = loadShortTable(computeCrc16("cos1000.bin"));
		}
		loadSettings();
		// loadSettings() runs again here, and a positive savedProgress enables the continue
		// option.
		if (savedProgress > 0) {
			continueAvailable = true;
		}
		// Scene 0 is entered before the loop; runScene phase 0 starts a scene, 1 steps it and 2
		// ends it.
		changeState(0, 0);
		// Main loop: pause screen, scene switch or scene step, until the scene is -1
		do {
			if (paused) {
				// clearPending makes the overlay draw once rather than every paused frame.
				if (clearPending) {
					clearPending = false;
					setScreenColor(0, 0, 0);
					// Blackens every other pixel in a checkerboard (row parity shifts the start
					// column), dimming the frozen frame.
					for (int i16 = 0; i16 < 208; ++i16) {
						for (int i17 = i16 & 0x1; i17 < 176; i17 += 2) {
							drawLineSegment(i17, i16, i17, i16);
						}
					}
					fillScreenRect(0, 180, 176, 208);
					pickSlot(2, -1);
				}
				drawSlots();
				instance.flushGraphics();
				advanceInput();
				// Only key bit 1 leaves the pause screen; other keys are polled but ignored.
				if (wasKeyPressed(1)) {
					paused = false;
				}
			} else if (sceneChangeRequested) {
				// The old scene gets its end call before previousScene is recorded and the new
				// scene gets its start call. If nextScene is -1, runScene(-1, 0) still runs before
				// the loop test exits.
				sceneChangeRequested = false;
				runScene(currentScene, 2);
				previousScene = currentScene;
				runScene(currentScene = nextScene, 0);
			} else {
				runScene(currentScene, 1);
			}
		} while (currentScene != -1);
		// Sounds are stopped before the MIDlet reports itself destroyed.
		requestStopAll();
		updateSounds();
		midlet.notifyDestroyed();
	}

	/**
	 * Draws one frame of a rotating red ring: the brightest segment steps one place back per call
	 * and the others fade.
	 */
	private static void drawSpinner() {
		if (spinnerGuard != hashStringKey(guardNames[9]) - introElapsed) {
			return;
		}
		if (spinnerCheck != hashString(checkpointNames[14]) - splashElapsed) {
			return;
		}
		// A queued sound stop is handled here, on the drawing thread.
		if (stopAudioPending) {
			requestStopAll();
			updateSounds();
			stopAudioPending = false;
		}
		Graphics graphics2 = null;
		// When a back buffer exists, drawing is redirected to it and the shared graphics reference
		// is restored afterwards.
		if (backBuffer != null) {
			graphics2 = graphics;
			graphics = backBuffer;
		}
		setScreenColor(0, 0, 0);
		fillScreenRect(0, 0, 176, 208);
		// Decrementing with wrap moves the highlight one segment per call.
		if (--spinnerIndex < 0) {
			spinnerIndex = spinnerLevels.length - 1;
		}
		spinnerLevels[spinnerIndex] = 200;
		// Twelve fading red segments around a black centre
		for (int n = 0; n < 12; ++n) {
			setScreenColor(spinnerLevels[n], 0, 0);
			// Each drawn level then fades to 80 percent with integer division, so a fresh 200
			// becomes 160, 128, then 102 on following frames.
			spinnerLevels[n] = spinnerLevels[n] * 80 / 100;
			// Segments are 20 degrees wide every 30 degrees inside an 88×88 box, centred at (88,
			// 104), the middle of the 176×208 screen.
			fillArcShape(44, 60, 88, 88, n * 30, 20);
		}
		setScreenColor(0, 0, 0);
		// A black 58-pixel disc with the same centre cuts the pie into a ring.
		fillArcShape(59, 75, 58, 58, 0, 360);
		instance.flushGraphics();
		if (graphics2 != null) {
			graphics = graphics2;
		}
		resetFlags();
	}

	/**
	 * Once per frame: sleep 5 ms, shift the snapshot to keysPrevious and copy the live mask into
	 * keysDown.
	 */
	private static void advanceInput() {
		if (inputGuard != hashStringKey(guardNames[2]) - introElapsed) {
			return;
		}
		if (inputUpdateCheck != hashString(checkpointNames[19]) - splashElapsed) {
			return;
		}
		try {
			Thread.sleep(5L);
		} catch (Exception ex) {
		}
		keysPrevious = keysDown;
		// Locks the same monitor as the synchronized key callbacks, so a key event cannot land
		// between the copy and the clear.
		synchronized (instance) {
			keysDown = keyState;
			// Queued bits are removed only after being copied, so each one is seen in exactly one
			// snapshot.
			keyState &= ~keysToClear;
			keysToClear = 0;
		}
	}

	/**
	 * Maps a key code to a one-bit mask. The first group that contains the code wins, and an
	 * unknown code gives bit 20.
	 */
	private static int keyBit(final int keyCode) {
		if (inputGuard != hashStringKey(guardNames[2]) - introElapsed) {
			return 0;
		}
		if (keyLookupCheck != hashString(checkpointNames[6]) - splashElapsed) {
			return 0;
		}
		for (int i = 0; i < keyGroups.length; ++i) {
			for (int j = 0; j < keyGroups[i].length; ++j) {
				if (keyCode == keyGroups[i][j]) {
					return 1 << i;
				}
			}
		}
		return 1048576;
	}

	/**
	 * Runs on the event thread: sets the key's bit in the live mask.
	 */
	public final synchronized void keyPressed(final int n) {
		if (keyGuard != hashStringKey(guardNames[4]) - introElapsed) {
			return;
		}
		if (keyPressedCheck != hashString(checkpointNames[3]) - splashElapsed) {
			return;
		}
		keyState |= keyBit(n);
		super.keyPressed(n);
		// Soft keys are released automatically after one input update
		if (n == -6) {
			// Codes -6 and -7 also set bits 2048 and 4096. Those bits, plus bit 1 or 4
			// respectively, are queued to be cleared at the next advanceInput().
			keysToClear |= 1;
			keysToClear |= 2048;
			keyState |= 2048;
		}
		if (n == -7) {
			keysToClear |= 4;
			keysToClear |= 4096;
			keyState |= 4096;
		}
	}

	public final synchronized void keyReleased(final int n) {
		if (keyGuard != hashStringKey(guardNames[4]) - introElapsed) {
			return;
		}
		if (keyReleasedCheck != hashString(checkpointNames[15]) - splashElapsed) {
			return;
		}
		// Clears the whole group bit, so releasing one key of a group clears it even if another
		// key of that group is still held.
		keyState &= ~keyBit(n);
		super.keyReleased(n);
	}

	/**
	 * Tests the per-frame snapshot, not the live mask: true when any bit of n was down at the last
	 * advanceInput().
	 */
	private static boolean isFlagSet(final int n) {
		if (notifyGuard != hashStringKey(guardNames[17]) - introElapsed) {
			return false;
		}
		if (keyDownCheck != hashString(checkpointNames[7]) - splashElapsed) {
			return false;
		}
		if ((keysDown & n) > 0) {
			return true;
		}
		return false;
	}
}
