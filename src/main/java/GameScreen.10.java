/*
 * Keeps two full sets of level state and swaps them on demand. It moves a camera, held in 16.16
 * fixed point, over the active set, and caches the scrolled background in an off-screen image that
 * is redrawn only when the camera leaves the area it covers. It also chooses the background theme
 * and the music track, and runs a message box that slides open and reveals its text a word at a
 * time beside a two-frame portrait. Each method first checks two stored values against
 * hashStringKey and stringChecksum results, less hashOffset or checksumOffset. On a mismatch it
 * returns at once, giving false, 0 or null where a value is due.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Background and camera handling, the text box and the state swaps of the game screen.
// Other members used here, among them loadImage, drawImageAt, fillScreenRect, drawLineSegment,
// drawArcShape, drawWrappedText, drawSprites, drawBlocks, fillCircle, setColor, drawSigns,
// wrapText, isSlotReady, requestPlay, requestStopAll, updateSounds, hashStringKey,
// stringChecksum and currentTime, are declared elsewhere in the class.
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Size in pixels of the off-screen background image; drawBackground keeps it placed so its
	 * edges stay at or beyond the visible area.
	 */
	private final static int BUFFER_WIDTH = 352;
	private final static int BUFFER_HEIGHT = 416;
	private static GameScreen instance;
	private static int state;
	private static int subState;
	private static int tick;
	private static byte[] resourceBuffer;
	private static int keyStates;
	private static int keysPressed;
	private static int keysReleased;
	private static int lastKeyCode;
	private static int[] lookupTable;
	private static Image[] images;
	private static Graphics graphics;
	private static long frameStartTime;
	private static int frameDelay;
	private static Image splashImage;
	private static int menuIndex;
	private static int menuCount;
	private static int menuScroll;
	private static int markerX;
	private static int markerY;
	private static int speedX;
	private static int speedY;
	private static int powerLevel;
	private static int angle;
	private static int lastKey;
	private static Image[] markerIcons;
	private static Image[][] animationFrames;
	private static Image markerImage;
	private static int minX;
	private static int minY;
	private static int maxX;
	private static int maxY;
	private static int clipFlags;
	private static int cloudCount;
	private static int[] linkFrom;
	private static int[] linkTo;
	private static int[] cloudSpeed;
	private static int[] cloudScale;
	private static int[] slotRadius;
	private static int[] linkStrength;
	private static boolean[] entityVisible;
	private static boolean[] entityActive;
	private static int bufferIndex;
	private static int[] rockX;
	private static int[] rockY;
	private static int[] rockSize;
	private static int[] rockType;
	private static int[] rockRotation;
	private static int[] rockHealth;
	private static boolean[] flagsA;
	private static boolean[] flagsB;
	private static int bodyCount;
	private static int[] bodyX;
	private static int[] bodyY;
	private static int[] bodyHalfW;
	private static int[] bodyHalfH;
	private static int alphaLevel;
	private static int[] brightness;
	private static int[] contrast;
	private static int[] pointsYC;
	private static int[] hueShift;
	private static int spriteTotal;
	private static int[] posX;
	private static int[] posY;
	private static int[] radius;
	private static int[] prevX;
	private static int[] prevY;
	private static int[] flags;
	private static int[] cellSeeds;
	private static byte[] cellData;
	private static boolean[] active2;
	private static int altStateIndex;
	private static int[] cellXsAlt;
	private static int[] cellYsAlt;
	private static int[] cellZsAlt;
	private static int[] cellTypesAlt;
	private static int[] cellFlagsAlt;
	private static int[] cellAgesAlt;
	private static int[] cellSeedsAlt;
	private static byte[] cellDataAlt;
	private static boolean[] cellActiveAlt;
	private static int effectType;
	private static int effectVariant;
	private static int limitX;
	private static int limitY;
	private static int gravity;
	private static int friction;
	private static boolean grounded;
	private static boolean gameOver;
	private static int bgLayerCount;
	private static int colorG;
	private static int baseScore;
	private static int baseSpeed;
	private static short[] activeIndices;
	private static short[] labelIndices;
	private static short[] overlayIndices;
	/**
	 * Records which state set swapSetState last brought in; zero makes resetCamera and
	 * scrollCamera pin the camera's y to the middle of the level and keep cameraAngle at 0.
	 */
	private static int effectTimer;
	private static int altWidth;
	private static int altHeight;
	private static int altViewWidth;
	private static int altViewHeight;
	private static boolean altScrollAllowed;
	private static boolean altWrapEnabled;
	/**
	 * Id of the track playMusic last selected; -1 or another negative value means nothing is
	 * playing.
	 */
	private static int anchor;
	private static int scrollDeltaX;
	private static int outlineColor2;
	private static Image backBuffer2;
	private static Graphics backBufferGraphics;
	private static Graphics backBuffer;
	/**
	 * Camera position, in 16.16, that the back buffer was drawn for, already shifted by
	 * scrollDeltaX and outlineColor2; drawBackground blits the buffer at its difference from the
	 * current camera.
	 */
	private static int bufferWidth;
	private static int bufferHeight;
	private static Image[] bgImages;
	private static int bufferIndex2;
	private static int[] bgSetTable;
	private static int[] bgVariantTable;
	private static int cacheHits;
	private static int cacheMisses;
	/**
	 * Camera x and, on the next line, camera y in 16.16 fixed point; cacheHits and cacheMisses
	 * hold the same values shifted down to whole pixels.
	 */
	private static int cacheSize;
	private static int cacheLimit;
	private static int cameraAngle;
	private static int loadTotal;
	private static int loadStep;
	private static int loadStatus;
	private static int errorCode;
	private static int prevAngle;
	/**
	 * drawTextBox draws only while this is 1; loadWizardImages sets it to 0.
	 */
	private static int introTime;
	private static int messageKind;
	private static int messageLines;
	private static int connectionType;
	/**
	 * Start time of the box's opening slide, and later the earliest time the next word may be
	 * revealed.
	 */
	private static long connectTime;
	/**
	 * Index in messageText up to which the text has been revealed; 0 means the box is still
	 * opening.
	 */
	private static int messageStart;
	private static String messageText;
	private static boolean messageDone;
	private static Image[][] serverImages;
	/**
	 * Percentage that scales the marker ellipse in drawBackground; at 100 the half axes are 10 and
	 * 25 pixels.
	 */
	private static int dimAlpha;
	// Keys and expected values of the integrity checks
	private static String[] checksumKeys;
	private static long checksumOffset;
	private static long expectedChecksum1;
	private static int expectedChecksum2;
	private static long expectedChecksum3;
	private static int expectedChecksum4;
	private static long expectedChecksum5;
	private static int expectedChecksum6;
	private static int expectedChecksum10;
	private static long expectedChecksum11;
	private static long expectedChecksum15;
	private static long expectedChecksum19;
	private static String[] hashKeys;
	private static long hashOffset;
	private static long expectedHash1 = 466737406;
	private static long expectedHash5 = 1788025160;
	private static int expectedHash8 = -106482985;
	private static int expectedHash10 = 1333439271;
	private static int expectedHash14 = -1484669029;
	private static long expectedHash15 = 987902690;
	private static long expectedHash17 = 183730398;
	private static long expectedHash19 = -500986963;

	// Exchanges the active level state with the stored alternative one.
	private static void swapStateSet(final int newTimer) {
		if (expectedHash8 != hashStringKey(hashKeys[8]) - hashOffset) return;
		if (expectedChecksum19 != stringChecksum(checksumKeys[19]) - checksumOffset) return;
		if (newTimer == effectTimer) return;
		effectTimer = newTimer;
		int tempxx2;
		tempxx2 = (int) limitX;
		limitX = (int) altWidth;
		altWidth = (int) tempxx2;
		tempxx2 = (int) limitY;
		limitY = (int) altHeight;
		altHeight = (int) tempxx2;
		tempxx2 = (int) gravity;
		gravity = (int) altViewWidth;
		altViewWidth = (int) tempxx2;
		tempxx2 = (int) friction;
		friction = (int) altViewHeight;
		altViewHeight = (int) tempxx2;
		boolean tempxx4;
		tempxx4 = (boolean) grounded;
		grounded = (boolean) altScrollAllowed;
		altScrollAllowed = (boolean) tempxx4;
		tempxx4 = (boolean) gameOver;
		gameOver = (boolean) altWrapEnabled;
		altWrapEnabled = (boolean) tempxx4;
		int[] tempxx3;
		tempxx2 = (int) spriteTotal;
		spriteTotal = (int) altStateIndex;
		altStateIndex = (int) tempxx2;
		tempxx3 = posX;
		posX = cellXsAlt;
		cellXsAlt = tempxx3;
		tempxx3 = posY;
		posY = cellYsAlt;
		cellYsAlt = tempxx3;
		tempxx3 = radius;
		radius = cellZsAlt;
		cellZsAlt = tempxx3;
		tempxx3 = prevX;
		prevX = cellTypesAlt;
		cellTypesAlt = tempxx3;
		tempxx3 = prevY;
		prevY = cellFlagsAlt;
		cellFlagsAlt = tempxx3;
		tempxx3 = flags;
		flags = cellAgesAlt;
		cellAgesAlt = tempxx3;
		tempxx3 = cellSeeds;
		cellSeeds = cellSeedsAlt;
		cellSeedsAlt = tempxx3;
		byte[] tempxx5;
		tempxx5 = cellData;
		cellData = (byte[]) cellDataAlt;
		cellDataAlt = (byte[]) tempxx5;
		boolean[] tempxx6;
		tempxx6 = active2;
		active2 = (boolean[]) cellActiveAlt;
		cellActiveAlt = (boolean[]) tempxx6;
		tempxx2 = (int) bodyCount;
		bodyCount = (int) alphaLevel;
		alphaLevel = (int) tempxx2;
		tempxx3 = bodyX;
		bodyX = (int[]) brightness;
		brightness = (int[]) tempxx3;
		tempxx3 = bodyY;
		bodyY = (int[]) contrast;
		contrast = (int[]) tempxx3;
		tempxx3 = bodyHalfW;
		bodyHalfW = (int[]) pointsYC;
		pointsYC = (int[]) tempxx3;
		tempxx3 = bodyHalfH;
		bodyHalfH = (int[]) hueShift;
		hueShift = (int[]) tempxx3;
		tempxx2 = (int) cloudCount;
		cloudCount = (int) bufferIndex;
		bufferIndex = (int) tempxx2;
		tempxx3 = linkFrom;
		linkFrom = (int[]) rockX;
		rockX = (int[]) tempxx3;
		tempxx3 = linkTo;
		linkTo = (int[]) rockY;
		rockY = (int[]) tempxx3;
		tempxx3 = cloudSpeed;
		cloudSpeed = (int[]) rockSize;
		rockSize = (int[]) tempxx3;
		tempxx3 = cloudScale;
		cloudScale = (int[]) rockType;
		rockType = (int[]) tempxx3;
		tempxx3 = slotRadius;
		slotRadius = (int[]) rockRotation;
		rockRotation = (int[]) tempxx3;
		tempxx3 = linkStrength;
		linkStrength = (int[]) rockHealth;
		rockHealth = (int[]) tempxx3;
		boolean[] tempxx8;
		tempxx8 = entityVisible;
		entityVisible = (boolean[]) flagsA;
		flagsA = (boolean[]) tempxx8;
		tempxx8 = entityActive;
		entityActive = (boolean[]) flagsB;
		flagsB = (boolean[]) tempxx8;
		tempxx2 = (int) cacheHits;
		cacheHits = (int) loadTotal;
		loadTotal = (int) tempxx2;
		tempxx2 = (int) cacheMisses;
		cacheMisses = (int) loadStep;
		loadStep = (int) tempxx2;
		tempxx2 = (int) cacheSize;
		cacheSize = (int) loadStatus;
		loadStatus = (int) tempxx2;
		tempxx2 = (int) cacheLimit;
		cacheLimit = (int) errorCode;
		errorCode = (int) tempxx2;
		tempxx2 = (int) cameraAngle;
		cameraAngle = (int) prevAngle;
		prevAngle = (int) tempxx2;
		tempxx2 = (int) speedX;
		speedX = (int) minX;
		minX = (int) tempxx2;
		tempxx2 = (int) lastKey;
		lastKey = (int) maxX;
		maxX = (int) tempxx2;
		tempxx2 = (int) speedY;
		speedY = (int) minY;
		minY = (int) tempxx2;
		tempxx2 = (int) powerLevel;
		powerLevel = (int) maxY;
		maxY = (int) tempxx2;
		tempxx2 = (int) angle;
		angle = (int) clipFlags;
		clipFlags = (int) tempxx2;
	}

	/**
	 * A repeated non-negative id leaves the track alone unless isSlotReady reports false, in which
	 * case it is requested again. Any other id first stops all sound and runs updateSounds before
	 * anchor is changed. Nothing new is requested for a negative id. -1 always takes the stop
	 * path, even when it is already current, while another negative id repeated is ignored.
	 */
	private static void playMusic(final int id) {
		if (expectedHash14 != hashStringKey(hashKeys[14]) - hashOffset) return;
		if (expectedChecksum11 != stringChecksum(checksumKeys[11]) - checksumOffset) return;
		if (id == anchor && id != -1) {
			if (id < 0) return;
			else if (!isSlotReady(anchor, -1)) requestPlay(anchor, -1);
			return;
		}
		requestStopAll();
		updateSounds();
		anchor = id;
		if (id >= 0) requestPlay(anchor, -1);
	}

	private static void drawBackground() {
		if (expectedHash5 != hashStringKey(hashKeys[5]) - hashOffset) return;
		if (expectedChecksum19 != stringChecksum(checksumKeys[19]) - checksumOffset) return;
		// First call only: the huge negative stored y puts deltaCameraY far below its lower bound,
		// which forces a redraw.
		if (backBuffer2 == null) {
			backBuffer2 = Image.createImage(BUFFER_WIDTH, BUFFER_HEIGHT);
			backBufferGraphics = backBuffer2.getGraphics();
			bufferHeight = -2000 * 65536;
		}
		// The buffer is valid while these deltas stay between -176 and 0 pixels in x and between
		// -208 and 0 in y, written as 16.16 values.
		final int deltaCameraX = bufferWidth - cacheSize, deltaCameraY = bufferHeight - cacheLimit;
		// The buffer is redrawn only when the camera leaves the area it covers
		if (deltaCameraX > 0 || deltaCameraY > 0 || deltaCameraX < -11534336 || deltaCameraY < -13631488) {
			// Where to place the camera inside the buffer for the redraw: 88 by 104 pixels when
			// centered. The far side is used when the camera left that edge. For example, leaving
			// to the right (deltaCameraX below -176 pixels) uses 22, so 154 pixels of further
			// rightward travel fit before the next redraw.
			scrollDeltaX = 5767168;
			outlineColor2 = 6815744;
			if (deltaCameraX > 0) scrollDeltaX = 10092544;
			if (deltaCameraX < -11534336) scrollDeltaX = 1441792;
			if (deltaCameraY > 0) outlineColor2 = 11927552;
			if (deltaCameraY < -13631488) outlineColor2 = 1703936;
			// Every helper draws through graphics, so pointing it at the buffer for this block
			// redirects them. The screen context waits in backBuffer until it is put back below.
			backBuffer = graphics;
			graphics = backBufferGraphics;
			// Shifting the camera makes worldToScreenX and worldToScreenY return buffer
			// coordinates. An object at the camera centre, normally at screen x 88, lands at 176
			// in the buffer and returns to 88 after the blit at -88.
			cacheSize -= scrollDeltaX;
			cacheLimit -= outlineColor2;
			if (bgLayerCount >= 0) {
				// Five parts are loaded per variant, and only parts 0 to 2 are drawn here. They
				// are loaded again only when effectVariant differs from the variant recorded in
				// bufferIndex2.
				if (bgImages == null || effectVariant != bufferIndex2) {
					final int variant = effectVariant;
					bgImages = new Image[5];
					for (int part = 0; part < 5; part++)
						bgImages[part] = loadImage(
								"bg_" + variant + "_" + part + ".pim",
								"bg_" + variant + "_" + part + ".ppl");
					bufferIndex2 = variant;
				}
				final int bgImgWidth = bgImages[0].getWidth(), bgImgHeight = bgImages[0].getHeight();
				// Dividing by 100 and multiplying back drops the low digits of the fixed-point
				// value before it is turned into pixels. Taking the remainder by tile width makes
				// the tiles repeat horizontally.
				final int offsetX = -((cacheSize / 100 * 100 >> 16) % bgImgWidth);
				// The horizon tile row is centered on half the level height, measured relative to
				// the camera's y.
				final int offsetY = (((limitY >> 1) - cacheLimit) / 100 * 100 >> 16) - bgImgHeight / 2;
				// sky tiles above the horizon row
				for (int y = offsetY - bgImgHeight; y > -bgImgHeight; y -= bgImgHeight) {
					if (y < BUFFER_HEIGHT) {
						for (int x = offsetX; x < BUFFER_WIDTH; x += bgImgWidth)
							drawImageAt(bgImages[0], x, y);
					}
				}
				if (offsetY > -bgImgHeight && offsetY < BUFFER_HEIGHT)
					for (int col = offsetX; col < BUFFER_WIDTH; col += bgImgWidth)
						drawImageAt(bgImages[1], col, offsetY);
				// ground tiles below the horizon row
				for (int y2 = offsetY + bgImgHeight; y2 < BUFFER_HEIGHT; y2 += bgImgHeight) {
					if (y2 > -bgImgHeight) {
						for (int x2 = offsetX; x2 < BUFFER_WIDTH; x2 += bgImgWidth)
							drawImageAt(bgImages[2], x2, y2);
					}
				}
			} else {
				// With no background layers the buffer is simply filled with one colour.
				setColor(14473325);
				fillScreenRect(0, 0, BUFFER_WIDTH, BUFFER_HEIGHT);
			}
			for (int idx = 0; idx < activeIndices.length; idx++) {
				final short entity = activeIndices[idx];
				setColor(baseSpeed);
				fillCircle(posX[entity], posY[entity], radius[entity]);
			}
			drawSigns();
			// The marker ellipse scales with dimAlpha. It is drawn only when its bounding box
			// touches the buffer, first as a black ellipse 3 pixels larger, then in colour, with
			// the marker image and three icons, spaced halfWidth apart, on top.
			if (markerY > 0) {
				final int worldX = markerX;
				final int worldY = markerY;
				final int screenX = worldToScreenX(worldX);
				final int screenY = worldToScreenY(worldY);
				final int halfWidth = dimAlpha * 10 / 100;
				final int halfHeight = dimAlpha * 25 / 100;
				if (screenX - halfWidth <= BUFFER_WIDTH && screenX + halfWidth >= 0
						&& screenY - halfHeight <= BUFFER_HEIGHT && screenY + halfHeight >= 0) {
					graphics.setColor(0);
					drawArcShape(screenX - halfWidth - 3, screenY - halfHeight - 3, 2 * (halfWidth + 3), 2 * (halfHeight + 3), 0, 360);
					graphics.setColor(10494192);
					drawArcShape(screenX - halfWidth, screenY - halfHeight, halfWidth << 1, halfHeight << 1, 0, 360);
					drawImageAt(markerImage, screenX - markerImage.getWidth() / 2, screenY - markerImage.getHeight() / 2);
					final int iconX = screenX - markerIcons[1].getWidth() / 2;
					drawImageAt(markerIcons[1], iconX - halfWidth, screenY - (halfHeight << 1) / 3);
					drawImageAt(markerIcons[1], iconX, screenY - (halfHeight << 1) / 3);
					drawImageAt(markerIcons[1], iconX + halfWidth, screenY - (halfHeight << 1) / 3);
				}
			}
			// The two passes over each index list and the drawBlocks call between them run in a
			// fixed order, so later passes draw over earlier ones.
			drawSprites(overlayIndices, 0);
			drawBlocks(true, false);
			drawSprites(overlayIndices, baseScore);
			drawSprites(labelIndices, 0);
			drawSprites(labelIndices, 0xffff00);
			// The buffer origin is recorded in shifted camera coordinates, so after the camera is
			// restored the blit offset is exactly minus scrollDeltaX and outlineColor2.
			bufferWidth = cacheSize;
			bufferHeight = cacheLimit;
			cacheSize += scrollDeltaX;
			cacheLimit += outlineColor2;
			graphics = backBuffer;
			backBuffer = null;
		}
		drawImageAt(backBuffer2, bufferWidth - cacheSize >> 16, bufferHeight - cacheLimit >> 16);
	}

	/**
	 * A variant is kept only if bgVariantTable contains it. Otherwise one is picked by colorG
	 * modulo the table length, which needs a non-empty table and a non-negative colorG. A positive
	 * set is then replaced by bgSetTable indexed by that variant value. For example, with table
	 * {3, 5}, variant 4 and colorG 7, index 1 gives variant 5, and a positive set becomes
	 * bgSetTable[5].
	 */
	private static void selectTheme(int set, int variant) {
		if (expectedHash10 != hashStringKey(hashKeys[10]) - hashOffset) return;
		if (expectedChecksum4 != stringChecksum(checksumKeys[4]) - checksumOffset) return;
		int foundIndex = 0;
		for (int i = 0; i < bgVariantTable.length; i++)
			if (bgVariantTable[i] == variant) foundIndex = 1;
		if (foundIndex == 0) {
			variant = bgVariantTable[colorG % bgVariantTable.length];
			if (set > 0) set = bgSetTable[variant];
		}
		effectType = set;
		effectVariant = variant;
	}

	/**
	 * Jumps the camera straight to the point instead of easing toward it. With effectTimer at 0, y
	 * becomes the level midline and x is clamped to between 88 pixels and 88 short of limitX, in
	 * 16.16; the upper clamp runs last, so it wins on a narrow level. The angle is reset to 0 and
	 * the marker scale to 100.
	 */
	private static void resetCamera(int x, int y) {
		if (expectedHash14 != hashStringKey(hashKeys[14]) - hashOffset) return;
		if (expectedChecksum1 != stringChecksum(checksumKeys[1]) - checksumOffset) return;
		if (effectTimer == 0) {
			y = limitY / 2;
			if (x < 5767168) x = 5767168;
			if (x > limitX - 5767168) x = limitX - 5767168;
		}
		cacheSize = x;
		cacheLimit = y;
		cacheHits = x >> 16;
		cacheMisses = y >> 16;
		cameraAngle = 0;
		while (cameraAngle > 359) cameraAngle -= 360;
		while (cameraAngle < 0) cameraAngle += 360;
		dimAlpha = 100;
	}

	/**
	 * Called once per step, it eases the camera toward the target and returns true once both
	 * offsets are under 10 pixels; that call does not move the camera. The target is clamped like
	 * resetCamera's, and in the alternative set its y is capped at 104 pixels above limitY. Each
	 * offset is first limited to speed and then a fifth of it is applied. For example, a target
	 * 100 pixels ahead with speed 40<<16 moves the camera 8 pixels. A speed of 10<<16 or less
	 * makes the call report arrival without moving.
	 */
	private static boolean scrollCamera(int x, int y, final int speed) {
		if (expectedHash14 != hashStringKey(hashKeys[14]) - hashOffset) return false;
		if (expectedChecksum6 != stringChecksum(checksumKeys[6]) - checksumOffset) return false;
		if (effectTimer == 0) y = limitY / 2;
		else if (y > limitY - 6815744) y = limitY - 6815744;
		if (x < 5767168) x = 5767168;
		if (x > limitX - 5767168) x = limitX - 5767168;
		int dx = x - cacheSize;
		int dy = y - cacheLimit;
		if (dx > speed) dx = speed;
		if (dx < -speed) dx = -speed;
		if (dy > speed) dy = speed;
		if (dy < -speed) dy = -speed;
		// The angle target is half the clamped x offset in pixels, wrapped into 0 to 359. For
		// example, dx of 40 pixels gives 20, and -40 pixels gives 340.
		int turn = dx >> 17;
		while (turn > 359) turn -= 360;
		while (turn < 0) turn += 360;
		if ((turn < 180 && cameraAngle < 180) ||
		    (turn > 180 && cameraAngle > 180))
			cameraAngle += (turn - cameraAngle) / 5;
		else {
			// When the two angles lie on different sides of 180, both are moved into -180 to 180,
			// so the easing crosses 0 the short way. For example, turn 340 and cameraAngle 10
			// become -20 and 10, and the angle moves by -30/5 to 4.
			if (turn > 180) turn -= 360;
			if (cameraAngle > 180) cameraAngle -= 360;
			cameraAngle += (turn - cameraAngle) / 5;
		}
		while (cameraAngle > 359) cameraAngle -= 360;
		while (cameraAngle < 0) cameraAngle += 360;
		if (effectTimer != 0) {
			int spd = posX[0] - prevX[0];
			if (spd < 0) spd = -spd;
			int targetDim = 110 - (spd >> 8) * 45 * 100 / 204800;
			if (targetDim < 50) targetDim = 50;
			int step = (targetDim - dimAlpha) / 10;
			if (step <= 10 && step >= 10) {
				if (step > 0)
					dimAlpha++;
				else if (step < 0)
					dimAlpha--;
			} else
				dimAlpha += (targetDim - dimAlpha) / 10;
			dimAlpha = 100;
		} else {
			// In the default set the camera never tilts and the marker keeps full size.
			dimAlpha = 100;
			cameraAngle = 0;
		}
		if (dx < (10 << 16) && dx > -(10 << 16) && dy < (10 << 16) && dy > -(10 << 16))
			return true;
		cacheSize += dx / 5;
		cacheLimit += dy / 5;
		cacheHits = cacheSize >> 16;
		cacheMisses = cacheLimit >> 16;
		return false;
	}

	/**
	 * Adds 88 pixels, as 5767168 in 16.16, before shifting down, because the shift applies to the
	 * whole sum. For example, a point 10 pixels right of the camera gives 655360 + 5767168 =
	 * 6422528, then 98.
	 */
	private static int worldToScreenX(int x) {
		if (expectedHash15 != hashStringKey(hashKeys[15]) - hashOffset) return 0;
		if (expectedChecksum10 != stringChecksum(checksumKeys[10]) - checksumOffset) return 0;
		return (x - cacheSize) / 100 * 100 + 5767168 >> 16;
	}

	/**
	 * Same mapping as worldToScreenX, with a centre offset of 104 pixels (6815744).
	 */
	private static int worldToScreenY(int y) {
		if (expectedHash15 != hashStringKey(hashKeys[15]) - hashOffset) return 0;
		if (expectedChecksum2 != stringChecksum(checksumKeys[2]) - checksumOffset) return 0;
		return (y - cacheLimit) / 100 * 100 + 6815744 >> 16;
	}

	/**
	 * Runs once, since a non-null serverImages returns early. It fills groups 0 to 3 with two
	 * frames each and leaves group 4 null, which drawTextBox treats as a message without portrait.
	 * drawTextBox indexes serverImages, so this must have run before the box is shown.
	 */
	private static void loadWizardImages() {
		if (expectedHash1 != hashStringKey(hashKeys[1]) - hashOffset) return;
		if (expectedChecksum5 != stringChecksum(checksumKeys[5]) - checksumOffset) return;
		if (serverImages != null) return;
		serverImages = new Image[5][];
		serverImages[0] = new Image[2];
		for (int i = 0; i < 2; i++) {
			serverImages[0][i] = loadImage(
					"wiz" + i + ".pim",
					"wiz" + i + ".ppl");
		}
		serverImages[1] = new Image[2];
		for (int i = 0; i < 2; i++) {
			serverImages[1][i] = loadImage(
					"waz" + i + ".pim",
					"waz" + i + ".ppl");
		}
		serverImages[2] = new Image[2];
		for (int i = 0; i < 2; i++) {
			serverImages[2][i] = loadImage(
					"purple" + i + ".pim",
					"purple" + i + ".ppl");
		}
		serverImages[3] = new Image[2];
		for (int i = 0; i < 2; i++) {
			serverImages[3][i] = loadImage(
					"hal" + i + ".pim",
					"hal" + i + ".ppl");
		}
		introTime = 0;
	}

	private static void drawTextBox() {
		if (expectedHash19 != hashStringKey(hashKeys[19]) - hashOffset) return;
		if (expectedChecksum15 != stringChecksum(checksumKeys[15]) - checksumOffset) return;
		if (introTime != 1) return;
		final long now = currentTime();
		final int elapsed = (int) (now - connectTime);
		// Each line is 16 pixels tall plus a 12-pixel margin. For example, 3 lines give 60 pixels,
		// and 200 ms into the slide the box is 30 pixels tall.
		int boxHeight = 12 + (messageLines << 4);
		// the box slides open during the first 400 ms
		if (messageStart == 0 && elapsed < 400)
			boxHeight = boxHeight * elapsed / 400;
		graphics.setColor(16777215);
		fillScreenRect(0, 0, 176, boxHeight);
		graphics.setColor(15526360);
		drawLineSegment(0, boxHeight, 176, boxHeight);
		graphics.setColor(11315353);
		drawLineSegment(0, boxHeight + 1, 176, boxHeight + 1);
		graphics.setColor(0);
		drawLineSegment(0, boxHeight + 2, 176, boxHeight + 2);
		// Nothing is written while the box is still opening, and no word is revealed then either.
		if (messageStart == 0 && elapsed < 400)
			return;
		if (serverImages[messageKind] != null) {
			final Image image = serverImages[messageKind]
					[connectionType % serverImages[messageKind].length];
			final int imageX = (27 - image.getWidth()) / 2;
			int textX;
			if (messageKind == 0) {
				drawImageAt(image, 0 + imageX, 6 + ((messageLines << 4) - image.getHeight()) / 2);
				textX = 27;
			} else {
				drawImageAt(image, 149 + imageX, 6 + ((messageLines << 4) - image.getHeight()) / 2);
				textX = 8;
			}
			drawWrappedText(textX, 6, 141, messageLines << 4, messageText, 1, 0, messageStart, false);
		} else {
			drawWrappedText(17, 6, 141, messageLines << 4, messageText, 1, 0, messageStart, false);
		}
		// Reveals a word at most every 150 ms. The first step comes right after the slide because
		// connectTime still holds the opening time. On an empty text the first advance already
		// passes the end, so messageDone is set at once.
		if (now > connectTime) {
			connectTime = now + 150L;
			char charAt;
			// reveal the text up to the next space or full stop
			while (++messageStart < messageText.length()
					&& (charAt = messageText.charAt(messageStart)) != ' ' && charAt != '.') {
			}
			if (messageStart >= messageText.length()) {
				messageDone = true;
				return;
			}
			connectionType++;
		}
	}

	/**
	 * wrapText returns the start offset of each line at a fixed width of 141. Each piece runs from
	 * one offset to the next, and the last runs to the end. For example, offsets {0, 12, 25} on a
	 * 30-character message give the ranges 0–12, 12–25 and 25–30. An empty offset array gives an
	 * empty result.
	 */
	private static String[] splitLines(final String message, final int maxWidth) {
		if (expectedHash17 != hashStringKey(hashKeys[17]) - hashOffset) return null;
		if (expectedChecksum3 != stringChecksum(checksumKeys[3]) - checksumOffset) return null;
		final int[] breaks = wrapText(141, message, 2);
		final String[] parts = new String[breaks.length];
		for (int i = 0; i < breaks.length; i++) {
			if (i == breaks.length - 1) {
				parts[i] = message.substring(breaks[i]);
			} else {
				parts[i] = message.substring(breaks[i], breaks[i + 1]);
			}
		}
		return parts;
	}
}
