/*
 * Loads a packed resource blob and shows this canvas. The constructor calls loadResources, which
 * uses loadEncryptedData to check the blob's first byte against gameState, hash bytes 1–7 plus a
 * 16-byte key with SHA-1, pass that digest to initRc4Alt and decipher the rest, then check a SHA-1
 * digest stored at its end. The SHA-1 state (gameFlags to gameMark, byteCount2, buffer,
 * bufferLength, gameValues) is shared by hashBlock, updateDigest and finishDigest. finishDigest
 * drops buffer and gameValues, so the code calls resetShaAlt before each new digest.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static GameScreen instance;

	private static int tickCount, frameCounter, score;
	private static short[][] buildCostTable;
	private static boolean unleashBusyDlg;
	private static int[][] axisLinkColors;
	private static Image hudIcons;
	private static int cameraY3, bossPhase;
	private static String[] ferriedSrv;
	private static byte[] blobDecrypted2;
	private int delayA;
	private long deadlineA;
	private static long checkBase;
	private static MIDlet gameMidlet;

	private Image gameImage;
	private byte gameState = 2;
	/**
	 * The five SHA-1 chaining words; finishDigest writes them out in this order as the digest.
	 */
	private int gameFlags, gameCount, gameIndex, gameLimit, gameMark;
	/**
	 * Message length in bits; it covers only fully hashed blocks, so finishDigest adds the
	 * buffered bytes.
	 */
	private long byteCount2;
	private int bufferLength;
	private byte[] buffer;
	private int[] gameValues;

	private static void putIntBigEndian(byte[] buf, int offset, int value)
	{
		buf[offset] = (byte)(value >> 24);
		buf[offset + 1] = (byte)(value >>> 16);
		buf[offset + 2] = (byte)(value >>> 8);
		buf[offset + 3] = (byte)value;
	}

	// Processes one 64-byte SHA-1 message block.
	private void hashBlock(byte[] block, int offset)
	{
		// gameValues must hold at least 80 ints for the message schedule.
		int[] words = gameValues;
		for (int j = 0; j < 16; j++)
		{
			// The first byte needs no 0xff mask, because shifting it by 24 pushes its sign bits
			// out of the int.
			words[j] =
				block[offset] << 24 | (block[offset + 1] & 0xff) << 16
				| (block[offset + 2] & 0xff) << 8 | (block[offset + 3] & 0xff);
			offset += 4;
		}
		for (int t = 16; t < 80; t++)
		{
			int mix = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
			words[t] = mix << 1 | mix >>> 31;
		}

		int roundA = gameFlags;
		int roundB = gameCount;
		int roundC = gameIndex;
		int roundD = gameLimit;
		int roundE = gameMark;

		int t;
		for (t = 0; t < 20; t++)
		{
			int temp =
				(roundA << 5 | roundA >>> 27) + ((roundB & roundC) | (~roundB & roundD)) + roundE
				+ words[t] + 0x5a827999;
			roundE = roundD;
			roundD = roundC;
			roundC = roundB << 30 | roundB >>> 2;
			roundB = roundA;
			roundA = temp;
		}
		for (; t < 40; t++)
		{
			int temp =
				(roundA << 5 | roundA >>> 27) + (roundB ^ roundC ^ roundD) + roundE + words[t]
				+ 0x6ed9eba1;
			roundE = roundD;
			roundD = roundC;
			roundC = roundB << 30 | roundB >>> 2;
			roundB = roundA;
			roundA = temp;
		}
		for (; t < 60; t++)
		{
			int temp =
				(roundA << 5 | roundA >>> 27)
				+ ((roundB & roundC) | (roundB & roundD) | (roundC & roundD)) + roundE + words[t]
				+ 0x8f1bbcdc;
			roundE = roundD;
			roundD = roundC;
			roundC = roundB << 30 | roundB >>> 2;
			roundB = roundA;
			roundA = temp;
		}
		for (; t < 80; t++)
		{
			int temp =
				(roundA << 5 | roundA >>> 27) + (roundB ^ roundC ^ roundD) + roundE + words[t]
				+ 0xca62c1d6;
			roundE = roundD;
			roundD = roundC;
			roundC = roundB << 30 | roundB >>> 2;
			roundB = roundA;
			roundA = temp;
		}

		gameFlags += roundA;
		gameCount += roundB;
		gameIndex += roundC;
		gameLimit += roundD;
		gameMark += roundE;
		// 512 is the bit count of one 64-byte block.
		byteCount2 += 512;
	}

	// Pads the buffered message, hashes it, and returns the final 20-byte digest.
	private final byte[] finishDigest()
	{
		byte[] digest = new byte[20];

		byte[] buf = buffer;
		if (buf != null)
		{
			int len = bufferLength;
			// Worked case: with 60 bytes buffered, the 0x80 marker makes len 61, which is over 56,
			// so that block is zero-filled and hashed. A second block then holds only zeros and
			// the 64-bit bit length.
			long bits = byteCount2 + (len << 3);
			buf[len++] = (byte)0x80;
			if (len > 56)
			{
				while (len < 64) 
					buf[len++] = 0;

				hashBlock(buf, 0);
				len = 0;
			}
			while (len < 56)
				buf[len++] = 0;

			putIntBigEndian(buf, 56, (int)(bits >> 32));
			putIntBigEndian(buf, 60, (int)bits);
			hashBlock(buf, 0);

			buffer = null;
			gameValues = null;
		}

		putIntBigEndian(digest, 0, gameFlags);
		putIntBigEndian(digest, 4, gameCount);
		putIntBigEndian(digest, 8, gameIndex);
		putIntBigEndian(digest, 12, gameLimit);
		putIntBigEndian(digest, 16, gameMark);

		return digest;
	}

	// Feeds 'length' bytes of input through the SHA-1 buffering/block-hashing loop.
	private final void updateDigest(byte[] data, int offset, int length)
	{
		if (bufferLength > 0)
		{
			int space = 64 - bufferLength;
			if (length >= space)
			{
				System.arraycopy(data, offset, buffer, bufferLength, space);
				hashBlock(buffer, 0);
				bufferLength = 0;
				offset += space;
				length -= space;
			}
		}

		// Whole blocks are hashed straight from the caller's array, without a copy.
		while (length >= 64)
		{
			hashBlock(data, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(data, offset, buffer, bufferLength, length);
		bufferLength += length;
	}

	// Reads a big-endian 32-bit int from bytes[offset..offset+3].
	private static int readIntBigEndian2(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
			| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	// Decrypts and verifies the payload held in blobDecrypted2: the key is the SHA-1 of the
	// header and a fixed string, and a trailing SHA-1 digest checks the decrypted data.
	private byte[] loadEncryptedData()
	{
		try
		{
			byte[] key = new byte[16];
			System.arraycopy(unscrambleText("414c76h1").getBytes(), 0, key, 0, 8);
			System.arraycopy(unscrambleText("4456c585").getBytes(), 0, key, 8, 8);

			byte[] blob = blobDecrypted2;
			int length = blob.length;
			// At least 36 bytes are needed: the 8 plain header bytes, the 8 size bytes after
			// decryption and the 20-byte digest.
			if (length < 36 || blob[0] != gameState)
				throw new IllegalArgumentException();

			resetShaAlt();
			updateDigest(blob, 1, 7);
			updateDigest(key, 0, key.length);
			initRc4Alt(finishDigest());

			byte[] payload = new byte[length - 8];
			rc4CryptAlt(blob, 8, payload, 0, length - 8);

			resetShaAlt();
			updateDigest(blob, 0, 8);
			// Worked case for a 100-byte blob: the payload is 92 bytes, the digest covers
			// blob[0..7] and payload[0..71], and payload[72..91] holds the expected digest.
			updateDigest(payload, 0, length - 28);

			byte[] digest = finishDigest();
			for (int k = 0; k < 20; k++)
				if (digest[k] != payload[length - 28 + k])
					throw new IllegalArgumentException();

			int sizeA = readIntBigEndian2(payload, 0);
			int sizeB = readIntBigEndian2(payload, 4);
			byte[] result = new byte[sizeA];
			if (sizeB == -1)
			{
				// For the same 100-byte blob, bytes 8..71 (64 bytes) are copied. If sizeA is
				// smaller than that, arraycopy throws and the method returns null.
				System.arraycopy(payload, 8, result, 0, length - 36);
				return result;
			}
			else
				throw new IllegalArgumentException();
		}
		catch (Exception e)
		{
			// Every failure (bad length, header, digest or size word) ends here as null.
			return null;
		}
	}

	private void loadResources()
	{
		try
		{
			blobDecrypted2 = loadEncryptedData();

			int offset = 0;
			// Each entry becomes the decimal text of one big-endian int, read from offset 0
			// onward.
			for (int i = 0; i < ferriedSrv.length; i++)
			{
				ferriedSrv[i] =
					""
					+ ((blobDecrypted2[offset] & 0xff) << 24
					| (blobDecrypted2[offset + 1] & 0xff) << 16
					| (blobDecrypted2[offset + 2] & 0xff) << 8 | (blobDecrypted2[offset + 3] & 0xff));
				offset += 4;
			}

			// Image data starts at a fixed offset of 80 in the decrypted bytes.
			gameImage =
				Image.createImage(blobDecrypted2, 80, blobDecrypted2.length
					- 80);
			blobDecrypted2 = null;
			if (gameImage == null)
				gameMidlet.notifyDestroyed();
		}
		catch (Exception e)
		{
			// A null result from loadEncryptedData raises an exception above, which lands here and
			// closes the MIDlet.
			blobDecrypted2 = null;
			gameMidlet.notifyDestroyed();
		}
	}

	public GameScreen(MIDlet midlet, int unused)
	{
		// With false, GameCanvas still delivers key events to the usual key callbacks.
		super(false);
		delayA = 64;
		deadlineA = 2048L;
		checkBase = 0L;
		gameMidlet = midlet;

		// Resources are loaded before the canvas goes full screen and becomes current.
		loadResources();

		setFullScreenMode(true);

		Display.getDisplay(gameMidlet).setCurrent(this);
	}
}
