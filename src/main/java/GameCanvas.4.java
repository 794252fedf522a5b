import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;

	public static int bgFrame = 0;

	public static int animTimer = 0;

	public static int frameCount = 0;

	private static byte[] buffer1;

	private static byte[] buffer2;

	private static long startTime;

	public static int chunkSize;

	public static boolean cacheSuspended = false;

	public static int count;

	public static int currentLevel = -1;

	public static int[] imageWidths;

	public static Image[] fontImages;

	public static short[][] glyphMap;

	public static Graphics graphics;

	private static long randomSeed;

	public static int currentPhase;

	public static int currentLevel2 = -1;

	public static int mark;

	public static int[] animFrames;

	public static int[] animDelays;

	public static int[] animStarts;

	public static int[] animEnds;

	public static int[] animLoops;

	public static int[] animSpeeds;

	public static int[] rainPalette = new int[] { 16777215, 16711680, 65280,
			255, 16776960, 14276889, 15132922, 9205843 };

	public static int[] healthBars;

	public static int[] manaBars;

	public static int[] statusBars;

	public static int[] rowOffsets;

	public static int[] positions;

	public static int[][] flameCols;

	public static int[][] eventData;

	public static int[][] flameSpeed;

	public static int[][] flameHeat;

	public static int flameGridW;

	public static int flameGridH;

	public static String[] labels;

	public static int menuPage;

	public static int menuPageCount;

	public static boolean menuOpen;

	public static Image[] menuIcons;

	public static int menuSelection;

	public static Image backBuffer = null;

	public static Image logoImage = null;

	public static Image shipImage = null;

	public static String messageText;

	public static String logoText;

	public static int bannerX;

	public static int bannerY;

	public static int bannerW;

	public static int bannerH;

	public static int bannerTimer;

	public static int bannerAlpha = 0;

	public static Image buttonImage = null;

	public static Image buttonPressedImage = null;

	public static Image buttonFocusImage = null;

	public static int cellSize;

	public static int bonusCount;

	public static int cellCols;

	public static long lastInputTime;

	public static int fireCooldown = 0;

	public static int kills = 0;

	public static int fade = 0;

	public static int lastKey = 0;

	public static boolean introPending = false;

	public static int difficulty = 1;

	public static int cameraOffsetX;

	public static boolean actionReady;

	public static int bulletCount;

	public static int bulletLimit;

	public static int hitCount;

	public static int ammo;

	public static int levelIndex;

	public static int cursorY;

	public static int energy = 0;

	public static int blue = 0;

	public static int bombCount;

	public static int bonus = 0;

	public static int activeIndex;

	public static int altActiveTarget;

	public static int altTurnRate;

	public static boolean[] dirtyRows;

	public static int pageCount;

	public static int bossIndex = -1;

	public static int alpha;

	public static int[] questIds;

	public static int selectedIndex = 0;

	public static int screenWidth;

	public static int[] posX;

	public static int[] posY;

	public static int[] prevX;

	public static int alphaMode = 0;

	public static int[] prevY;

	public static int bgColorB = 0;

	public static int[] bodyMass;

	public static int[] bonusTimer2;

	public static boolean inputLocked;

	public static boolean gameOver2;

	public static boolean blinkState2 = false;

	public static int fontSize = 16;

	public static int activeLevel = -1;

	public static int cameraY;

	public static int lastItemIndex = -2;

	public static int cooldown = 0;

	public static boolean bossCleared = false;

	public static boolean introDone = false;

	public static int brightness = 100;

	public static Image backgroundImage = null;

	public static Image[] flameImages2 = null;

	public static int creditsScroll;

	public static boolean creditsDone = false;

	public static short[] bossMoves;

	public static short[] bossDamage;

	public static final void drawRain() {
		for (int drop = 0; drop < 40; drop++) {
			// A drop respawns when its colour is unset (0, as after allocation) or once its y has
			// passed 160, the bottom of the 160-pixel-high drawing area.
			if (animFrames[drop] == 0 || animLoops[drop] > 160) {
				animFrames[drop] = rainPalette[nextRandomHigh()
						% rainPalette.length];
				animDelays[drop] = nextRandomHigh() % 40;
				animEnds[drop] = nextRandomMid() % 128;
				// Unary minus binds before %, so the remainder keeps the negated sign. With a
				// non-negative random, a drop restarts between -159 and 0, at or above the top
				// edge.
				animLoops[drop] = -nextRandomMid() % 160;
				animSpeeds[drop] = 8 + nextRandomHigh() % 7;
				// animStarts is an angle in degrees used to index bossDamage. It steps by 3 or 4
				// per frame and wraps at 360.
				animStarts[drop] = nextRandomHigh();
			}
			// 128/176 scales a 176-based step to the 128-wide screen. Random steps 1..5 give 0, 1,
			// 2, 2 and 3 pixels of fall.
			animLoops[drop] += 128 * (1 + nextRandomHigh() % 5) / 176;
			// bossDamage entries are read in thousandths, so an entry of 1000 shifts the drop 3
			// pixels sideways.
			animEnds[drop] += 3 * bossDamage[animStarts[drop]] / 1000;
			animDelays[drop] += 4 + nextRandomHigh() % 5;
			if (animDelays[drop] >= 40) {
				animDelays[drop] = 0;
				animFrames[drop] = rainPalette[nextRandomHigh()
						% rainPalette.length];
			}
			animStarts[drop] += 3 + drop % 2;
			if (animStarts[drop] >= 360) {
				animStarts[drop] -= 360;
			}
			// height grows over the first half of the cycle and shrinks over the second
			int level = animDelays[drop] / 4;
			if (animDelays[drop] >= 20) {
				level = (40 - animDelays[drop]) / 4;
			}
			setColor(animFrames[drop]);
			// Widths 8..14 scale to 5..10 pixels. Level 5 scales to a height of 3.
			fillRect(animEnds[drop], animLoops[drop], 128 * animSpeeds[drop]
					/ 176, 128 * level / 176);
		}
	}

	public static final void drawBolt(int x1, int y1, int x2, int y2,
			int segments, int jitter) {
		// The span is always cut into 7 steps whatever segments is. Segment 7 snaps to (x2, y2),
		// so only segments >= 8 reaches the end point. jitter must be non-zero, or the % throws
		// ArithmeticException.
		int stepX = (x2 - x1) / 7;
		int stepY = (y2 - y1) / 7;
		int spareA = 0;
		int spareB = 0;
		int spareC = 0;
		int spareD = 0;
		// Two passes, each on its own random path: first grey, then blue-tinted with the same red
		// and green.
		for (int pass = 0; pass < 2; pass++) {
			int cx = x1;
			int cy = y1;
			int shade = 111 + nextRandomHigh() % 140;
			if (pass == 0) {
				setColorRgb(shade, shade, shade);
			} else {
				setColorRgb(shade, shade, 255);
			}
			for (int seg = 1; seg < segments; seg++) {
				int px = cx;
				int py = cy;
				cx = x1 + seg * stepX + nextRandomHigh() % jitter - jitter / 2;
				cy = y1 + seg * stepY + nextRandomHigh() % jitter - jitter / 2;
				if (seg == 7) {
					cx = x2;
					cy = y2;
				}
				drawLine(px, py, cx, cy);
			}
		}
	}

	public static final void drawSparkles() {
		// Arrays are created on first use and dropped by releaseSparkles, which makes the next
		// call start fresh.
		if (healthBars == null) {
			healthBars = new int[8];
			manaBars = new int[8];
		}
		setColor(13158600);
		for (int idx = 0; idx < 8; idx++) {
			if (manaBars[idx] > 160
					|| (healthBars[idx] == 0 && manaBars[idx] == 0)) {
				healthBars[idx] = nextRandomMid() % 149;
				manaBars[idx] = nextRandomMid() % 26;
			}
			drawLine(healthBars[idx], manaBars[idx], healthBars[idx] - 3,
					manaBars[idx] + 10);
			// Moving -9, +30 per frame keeps the same 3:10 slope as the drawn line, so each mark
			// moves along its own direction.
			healthBars[idx] -= 9;
			manaBars[idx] += 30;
		}
	}

	public static final void releaseSparkles() {
		healthBars = null;
		manaBars = null;
	}

	public static final void drawStreaks() {
		if (statusBars == null) {
			statusBars = new int[10];
			rowOffsets = new int[10];
			positions = new int[10];
		}
		setColor(16777215);
		if (selectedIndex == 0) {
			setColor(0);
		}
		for (int idx = 0; idx < 10; idx++) {
			if (rowOffsets[idx] > 160
					|| (statusBars[idx] == 0 && rowOffsets[idx] == 0)) {
				// On the first fill, streaks are spread over the whole height. Later respawns
				// start 0..9 pixels above the top.
				if (statusBars[idx] == 0 && rowOffsets[idx] == 0) {
					rowOffsets[idx] = nextRandomMid() % 160;
				} else {
					rowOffsets[idx] = -(nextRandomMid() % 10);
				}
				statusBars[idx] = nextRandomMid() % 128;
				positions[idx] = nextRandomMid() % 360;
			}
			drawLine(statusBars[idx] - 1, rowOffsets[idx],
					statusBars[idx] + 1, rowOffsets[idx]);
			drawLine(statusBars[idx], rowOffsets[idx] - 1, statusBars[idx],
					rowOffsets[idx] + 1);
			statusBars[idx] += 3 * bossDamage[positions[idx]] / 1000;
			rowOffsets[idx] += 2;
			positions[idx] += 5;
			if (positions[idx] >= 360) {
				positions[idx] -= 360;
			}
		}
	}

	public static final void releaseStreaks() {
		statusBars = null;
		rowOffsets = null;
		positions = null;
	}

	public static final void initFlameGrid(int cols, int rows, int gridW,
			int gridH) {
		// When the sizes match, the running particles are kept, so re-entering a scene keeps the
		// flame state.
		if (flameGridW == gridW && flameGridH == gridH && flameCols != null
				&& flameCols.length == cols && flameCols[0].length == rows) {
			return;
		}
		flameGridW = gridW;
		flameGridH = gridH;
		flameCols = new int[cols][];
		eventData = new int[cols][];
		flameSpeed = new int[cols][];
		flameHeat = new int[cols][];
		for (int col = 0; col < cols; col++) {
			flameCols[col] = new int[rows];
			eventData[col] = new int[rows];
			flameSpeed[col] = new int[rows];
			flameHeat[col] = new int[rows];
			for (int row = 0; row < rows; row++) {
				// positions are kept in 1/16 pixel units
				flameCols[col][row] = nextRandomMid() % gridW << 4;
				eventData[col][row] = nextRandomMid() % gridH << 4;
				// Speeds run from -1 to -32 sixteenths per frame, so up to 2 pixels leftward.
				flameSpeed[col][row] = -1 - nextRandomHigh() % 32;
				flameHeat[col][row] = 0;
			}
		}
	}

	public static final void releaseFlameGrid() {
		flameCols = null;
		eventData = null;
		flameSpeed = null;
		flameHeat = null;
	}

	public static final void drawFlame(int col, int x, int y) {
		drawFlameRow(col, x, y, true);
	}

	public static final void drawFlameRow(int col, int x, int y, boolean advance) {
		// flameCols must already have been built by initFlameGrid. Only the column index is
		// range-checked.
		if (col < 0 || col >= flameCols.length) {
			return;
		}
		// Each call marks one random particle with heat 9. It is drawn black while its decremented
		// heat is 8..5 (4 frames) and white for 4..0 (5 frames).
		flameHeat[col][nextRandomMid() % flameHeat[col].length] = 9;
		for (int row = 0; row < flameCols[col].length; row++) {
			// Faster particles are brighter: speed -1 gives shade 37, and speed -32 gives 254.
			// Rows cycle through white, blue and red.
			int shade = 30 - 7 * flameSpeed[col][row];
			int blueC = shade;
			int greenC = shade;
			int redC = shade;
			if (row % 3 == 1) {
				greenC = 0;
				redC = 0;
			}
			if (row % 3 == 2) {
				blueC = 0;
				greenC = 0;
			}
			setColorRgb(redC, greenC, blueC);
			if (flameHeat[col][row] > 0) {
				flameHeat[col][row]--;
				if (flameHeat[col][row] > 4) {
					setColor(0);
				} else {
					setColor(16777215);
				}
			}
			drawFlameParticle(x + (flameCols[col][row] >> 4),
					y + (eventData[col][row] >> 4));
			if (advance) {
				flameCols[col][row] += flameSpeed[col][row];
				if (flameCols[col][row] < 0) {
					// A particle that leaves the left edge re-enters at the right edge on a new
					// random row. Respawn speeds of -4..-31 are never as slow as the initial -1.
					flameCols[col][row] = flameGridW - 1 << 4;
					eventData[col][row] = nextRandomMid() % flameGridH << 4;
					flameSpeed[col][row] = -4 - nextRandomHigh() % 28;
				}
			}
		}
	}

	// Draws a point with a half-bright cross around it.
	public static final void drawFlameParticle(int x, int y) {
		drawLine(x, y, x, y);
		int flameColor;
		// Halves each channel of the current colour. For example, 0xFF8040 becomes red 127, green
		// 64, blue 32.
		setColorRgb(((flameColor = getColor()) & 0xff0000) >> 17,
				(flameColor & 0xff00) >> 9, (flameColor & 0xff) >> 1);
		drawLine(x, y - 1, x, y - 1);
		drawLine(x, y + 1, x, y + 1);
		drawLine(x - 1, y, x - 1, y);
		drawLine(x + 1, y, x + 1, y);
	}

	public static final void updateScroll() {
		drawScroll();
		int choice;
		if ((choice = pickSlot(2, -1)) == 2) {
			requestScene(2, 0);
		}
		if (isKeyDown(64)) {
			// Keys pull the velocity one sixth of the way toward -400 or +400 per frame. Any key
			// press ends the automatic scroll.
			menuPageCount -= (400 + menuPageCount) / 6;
			menuOpen = false;
		}
		if (isKeyDown(32)) {
			menuPageCount += (400 - menuPageCount) / 6;
			menuOpen = false;
		}
		// The velocity decays by 5% every frame. While menuOpen holds, the text auto-scrolls at
		// -255, just under 1 pixel per frame.
		menuPageCount = 95 * menuPageCount / 100;
		if (menuOpen) {
			menuPageCount = -255;
		}
		menuPage += menuPageCount;
		// menuPage is in 1/256 pixels. 40960 is y = 160, so the text starts just below the screen.
		// The lower bound stops once every 14-pixel line has scrolled past the top.
		if (menuPage > 40960) {
			menuPage = 40960;
		}
		if (menuPage < -(labels.length * 14 << 8)) {
			menuPage = -(labels.length * 14 << 8);
		}
		menuSelection++;
		resetState2();
	}

	public static final void drawScroll() {
		setColor(0);
		fillRect(0, 0, 128, 160);
		drawFlameRow(0, 0, 0, true);
		int y = menuPage >> 8;
		for (int idx = 0; idx < labels.length; idx++) {
			if (y > -14 && y < 160) {
				// lines near the top and bottom edges are pushed to the right
				int angle = 0;
				if (y < 53) {
					// At y = 0 the angle is 90, at y = 52 it is 3, and at y = 159 it is 89.
					// Between 53 and 106 it stays 0.
					angle = 90 - 90 * y * 3 / 160;
				} else if (y > 106) {
					angle = 90 - (160 - y) * 3 * 90 / 160;
				}
				int textX;
				drawText(textX = 5 + 128 * sin(angle) / 2600, y,
						labels[idx], 2);
			}
			y += 14;
		}
		// The arrows bob by 0..3 pixels, changing every 4 frames.
		drawImage(menuIcons[0], 120, 54 - (menuSelection >> 2 & 3), 0);
		drawImage(menuIcons[1], 118, 57 - 49 * ((menuPage >> 8) - 160)
				/ (labels.length * 14), 0);
		drawImage(menuIcons[2], 120, 113 + (menuSelection >> 2 & 3), 0);
	}

	public static final void enterScroll(int arg) {
		if (fontImages[2] == null) {
			loadFont(2, (short) -24128, (short) 27667, (short) -11910,
					(byte) 3, (short) -24666, 1, -1);
		}
		if (menuIcons == null) {
			menuIcons = new Image[3];
			for (int idx = 0; idx < 3; idx++) {
				menuIcons[idx] = loadImageByName("scrollBar" + idx + ".pim",
						"scrollBar" + idx + ".ppl");
			}
		}
		initFlameGrid(1, 50, 128, 160);
		if (labels == null) {
			labels = splitText(getString(196608), 2);
		}
		menuPage = 40960;
		menuPageCount = 0;
		menuOpen = true;
		menuSelection = 0;
		setScene(-1);
	}

	public static final void exitScroll() {
		setScene(-1);
		unloadFont(2);
		menuIcons = null;
		labels = null;
		waitForMemory();
	}

	public static final void drawPlanetScene() {
		setColor(0);
		fillRect(0, 0, 128, 160);
		drawFlameRow(0, 0, 0, false);
		if (bannerTimer > 65) {
			drawImage(shipImage, bannerX, bannerY, 0);
			bannerX -= 2;
		}
		drawImage(backBuffer, 0, 160 - backBuffer.getHeight(), 0);
		if (bannerW < 128) {
			drawImage(logoImage, bannerW, bannerH, 0);
			// The flame image alternates every 100 ms while the logo slides right 5 pixels per
			// frame from -61 until it reaches x 128.
			drawImage(flameImages2[(int) (now() / 100L % 2L)], bannerW + 7
					- 10, bannerH + 16 - 3, 0);
			bannerW += 5;
		}
		if (bannerTimer > 50) {
			drawText(-1000, 106, messageText, 0);
		}
		// The prompt blinks using bit 0x200 of the clock, which gives 512 ms on and 512 ms off.
		if (bannerTimer > 120 && (now() & 0x200L) > 0L) {
			drawText(-1000, 146, logoText, 0);
		}
		if ((bannerTimer < 120 && pickSlot(-1, 3) == 3)
				|| (bannerTimer > 120 && pickVisibleSlot(2, -1, true) == 2)) {
			requestScene(4, 0);
		}
		bannerTimer++;
		resetState2();
	}

	public static final void enterPlanetScene(int arg) {
		setScene(-1);
		if (fontImages[0] == null) {
			loadFont(0, (short) -30996, (short) 19263, (short) -2474,
					(byte) 3, (short) -18294, -1, -1);
		}
		setColorMode(bgColorB);
		String[] table;
		messageText = (table = loadStringTable(86, -1))[bgColorB];
		// Example: bgColorB 3 and selectedIndex 7 load "planet1_2".
		String planetName = "planet" + (bgColorB % 2) + "_" + selectedIndex
				% 5;
		backBuffer = loadImageByName(planetName + ".pim", planetName + ".ppl");
		logoImage = loadImageByName("outside.pim", "outside.ppl");
		shipImage = loadImageByName("shipSmall.pim", "shipSmall.ppl");
		bannerX = 128;
		// The ship flies at four fifths of the planet image height up from the bottom, but never
		// above y 40.
		bannerY = 160 - backBuffer.getHeight() * 4 / 5;
		if (bannerY < 40) {
			bannerY = 40;
		}
		bannerW = -61;
		bannerH = 102;
		if (flameImages2 == null) {
			flameImages2 = new Image[2];
			flameImages2[0] = loadImageByName("flame0.pim", "flame0.ppl");
			flameImages2[1] = loadImageByName("flame1.pim", "flame1.ppl");
		}
		if (logoText == null) {
			logoText = getString(65551);
		}
		initFlameGrid(1, 50, 128, 160);
		startJingleA();
		bannerTimer = 0;
	}

	public static final void exitPlanetScene() {
		backgroundImage = null;
		flameImages2 = null;
		unloadFont(0);
		setScene(-1);
		clearKeys();
		backBuffer = null;
		logoImage = null;
		shipImage = null;
		waitForMemory();
	}

	public static final void updateOutro() {
		switch (bannerAlpha) {
		case 0:
			updateGame();
			if (gameOver2) {
				playScript("outro" + bgColorB + ".bms", posX[0], posY[0]);
				bannerAlpha = 1;
			}
			break;
		case 1:
			// State 1 prepares the script and falls into state 2 in the same frame, so playback
			// starts immediately.
			prepareIntro();
			bannerAlpha = 2;
			// falls through
		case 2:
			if (updateIntro2()) {
				bannerAlpha = 3;
			}
			break;
		case 3:
			requestScene(2, 10);
			break;
		default:
			break;
		}
		// A cleared boss leaves for scene 2 whatever the outro state is.
		if (bossCleared) {
			requestScene(2, 0);
		}
	}

	public static final void startGame(int mode) {
		creditsDone = false;
		// Phase 5 and mode 1 keep the already loaded images and flags, so nothing is reloaded.
		if (currentPhase != 5 && mode != 1) {
			cacheSuspended = true;
			bannerAlpha = 0;
			loadEyeImages();
			loadBombImages();
			loadEnemyImages();
			loadSignImages();
			loadGrabber();
			if (fontImages[0] == null) {
				loadFont(0, (short) -30996, (short) 19263, (short) -2474,
						(byte) 3, (short) -18294, -1, -1);
			}
			bossCleared = false;
			gameOver2 = false;
		}
		brightness = 100;
		if (currentPhase != 5 && currentPhase != 6) {
			startStateScene();
		}
	}

	public static final void finishGame() {
		// Progress is counted and saved before the mark check, so it is stored even when marks 5
		// and 6 keep the resources loaded.
		if (gameOver2) {
			bgColorB++;
			saveState();
			gameOver2 = false;
		}
		if (mark == 5 || mark == 6) {
			return;
		}
		setScene(-1);
		resetSignImages();
		unloadBackground();
		releaseGrabber();
		unloadBombImages();
		unloadEnemyImages();
		unloadRocket();
		releaseStreaks();
		releaseSparkles();
		unloadFont(0);
		waitForMemory();
	}

	public static final void drawLogo() {
		setColor(16777215);
		fillRect(0, 0, 128, 160);
		switch (fireCooldown) {
		case 0:
			drawImage(buttonImage, (128 - buttonImage.getWidth()) / 2,
					(160 - buttonImage.getHeight()) / 2, 0);
			break;
		case 1:
			drawImage(buttonPressedImage, (128 - buttonPressedImage.getWidth())
					/ 2, 160 - buttonPressedImage.getHeight() - 4, 0);
			break;
		case 2:
			drawImage(buttonImage, cellSize - 27, bonusCount - 1, 0);
			drawImage(buttonFocusImage, cellSize, bonusCount, 0);
			break;
		case 3: {
			// shake for a while, then fly off to the top right
			int sx = cellSize;
			int sy = bonusCount;
			// For the first 20 frames the rocket shakes by up to ±2 pixels. After that its speed
			// grows: 1 pixel per frame at frame 28, 2 at frame 36.
			if (cellCols < 20) {
				sx = cellSize + nextRandomHigh() % 5 - 2;
				sy = bonusCount + nextRandomHigh() % 5 - 2;
				drawImage(buttonImage, sx - 27, sy - 1, 0);
			} else {
				cellSize += (cellCols - 20) / 8;
				bonusCount -= (cellCols - 20) / 8;
				drawImage(buttonImage, 15, 35, 0);
			}
			drawImage(buttonFocusImage, sx, sy, 0);
			// While the rocket is on screen the deadline moves 2 s ahead every frame. Once x
			// passes 158 the deadline is cleared and the phase ends at once.
			if (sx > 158) {
				lastInputTime = 0;
			} else {
				lastInputTime = now() + 2000;
			}
			cellCols++;
		}
			break;
		case 4: {
			int[] colors = new int[] { 0, 16777215, 0, 16777215, 3845831 };
			int[] radii = new int[] { 54, 54, 37, 37, 18 };
			int[] offsetsX = new int[] { 0, -10, -5, 2, 0 };
			for (int idx = 0; idx < 5; idx++) {
				setColor(colors[idx]);
				// bossMoves is read in thousandths at index cellCols*2. That index reaches 92 on
				// the frame that ends the phase, so at least 93 entries are needed.
				int ox = bossMoves[cellCols * 2] * offsetsX[idx] / 1000;
				int size = bossMoves[cellCols * 2] * radii[idx] / 1000;
				// Rings 2 and 3 are 200-degree arcs starting at 80 degrees, not full discs.
				if (idx == 2 || idx == 3) {
					fillArc(64 + ox - size / 2 - 1, 80 - size / 2, size,
							size, 80, 200);
				} else {
					fillArc(64 + ox - size / 2 - 1, 80 - size / 2, size,
							size, 0, 360);
				}
			}
			drawImage(buttonFocusImage, cellSize, bonusCount, 0);
			cellSize += 4;
			bonusCount -= 5;
			if (cellCols > 45) {
				lastInputTime = 0;
			}
			cellCols++;
		}
			break;
		case 5:
			drawImage(buttonImage, 19, 34, 0);
			break;
		default:
			break;
		}
		// Releasing key 1 skips the wait and moves on to the next logo phase.
		if (now() > lastInputTime || isKeyJustReleased(1)) {
			requestScene(1, fireCooldown + 1);
		}
		resetState2();
	}

	public static final void setLogoPhase(int phase) {
		fireCooldown = phase;
		switch (phase) {
		case 0:
			buttonImage = loadImageByName("eidos.pim", "eidos.ppl");
			lastInputTime = now() + 2500;
			break;
		case 1:
			buttonPressedImage = loadImageByName("eidos_legal_line.pim",
					"eidos_legal_line.ppl");
			lastInputTime = now() + 2500;
			break;
		case 2:
		// Phases 2 and 3 load their images only when missing, so images kept from the previous
		// phase are reused.
		case 3:
			if (buttonImage == null) {
				buttonImage = loadImageByName("pmback.pim", "pmback.ppl");
			}
			if (buttonFocusImage == null) {
				buttonFocusImage = loadImageByName("pmrocket.pim",
						"pmrocket.ppl");
			}
			cellSize = 42;
			bonusCount = 36;
			cellCols = 0;
			lastInputTime = now() + 2000;
			break;
		case 4:
			cellSize = -49;
			bonusCount = 160;
			cellCols = 0;
			lastInputTime = now() + 10000;
			break;
		case 5:
			buttonImage = loadImageByName("mon.pim", "mon.ppl");
			lastInputTime = now() + 2000;
			break;
		// Any phase past 5 ends the logo sequence and moves to scene 7.
		default:
			requestScene(7, 0);
			cacheSuspended = true;
			break;
		}
	}

	public static final void releaseLogo() {
		switch (fireCooldown) {
		case 0:
			buttonImage = null;
			// falls through
		case 1:
			buttonPressedImage = null;
			break;
		// Phase 2 keeps both images for phase 3. Phase 3 then keeps the rocket for phase 4.
		case 2:
			break;
		case 3:
			buttonImage = null;
			break;
		case 4:
			buttonFocusImage = null;
			break;
		case 5:
			buttonImage = null;
			break;
		default:
			buttonImage = null;
			buttonPressedImage = null;
			buttonFocusImage = null;
			break;
		}
		waitForMemory();
	}

	public static final void updateIntro() {
		if (introDone) {
			drawZoomFrame(difficulty);
			difficulty += 4;
			// The zoom grows 4 units per frame and stops at 130 or more.
			if (difficulty >= 130) {
				introDone = false;
			}
			return;
		}
		if (introPending) {
			introPending = false;
			playScript("intro" + bgColorB + ".bms", posX[0], posY[0]);
			return;
		}
		// A pending menu action runs on the next frame and is then cleared.
		if (lastKey > 0) {
			switch (lastKey) {
			case 1:
				requestScene(3, 0);
				break;
			case 2:
				if (actionReady) {
					requestScene(-1, 0);
				}
				break;
			case 3:
				if (actionReady) {
					lastItemIndex = alphaMode;
					requestScene(4, 0);
					setMode(1);
				}
				break;
			case 4:
				setColorMode(-1);
				bombCount = 500;
				cooldown = 120;
				requestScene(4, 0);
				break;
			case 5:
				if (actionReady) {
					bgColorB = 0;
					blinkState2 = false;
					saveState();
					creditsDone = false;
					activeLevel = -1;
					requestScene(7, 0);
					return;
				}
				break;
			case 6:
				requestScene(4, 0);
				setMode(1);
				break;
			default:
				break;
			}
			lastKey = 0;
			return;
		}
		// The posY threshold equals 150 << 16.
		if (inputLocked && posY[0] > 9830400 && fade > 0) {
			lastKey = runMenuAction(fade, creditsDone);
			fade = 0;
		}
		if (!introDone) {
			updateAll();
			handleInput();
		}
		if (creditsScroll > 0) {
			// The same non-zero value on consecutive frames is taken only once. inputLocked clears
			// the memory so a repeat is accepted again.
			if (creditsScroll == kills) {
				creditsScroll = 0;
			} else {
				kills = creditsScroll;
			}
		}
		if (inputLocked) {
			kills = 0;
		}
		if (creditsScroll > 0) {
			fade = creditsScroll;
		}
		creditsScroll = 0;
		setCamera(posX[0], screenWidth / 2, 0);
		setDiamondPoints(posX[6], posY[6], 6, 1310720);
		showGameOver(creditsDone);
		resetState2();
	}
}
