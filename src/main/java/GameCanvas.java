import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game-loop thread in one class. All state is static, so only one instance is expected;
 * the constructor stores it in instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;
	public static PMMIDlet midlet = null;
	/**
	 * Key bits as they stood at the last updateKeys call. isKeyDown and the other queries read
	 * these.
	 */
	public static int enabledFlags = 0;
	/**
	 * Key bits from the updateKeys call before that. Comparing this with enabledFlags gives press
	 * and release edges.
	 */
	public static int bgFrame = 0;
	/**
	 * Live key bits set and cleared by the key callbacks on the event thread. updateKeys copies
	 * them into enabledFlags.
	 */
	public static int animTimer = 0;
	/**
	 * Bits latched by a soft-key press. The next updateKeys clears them from the live bits, so
	 * such a press lasts exactly one frame.
	 */
	public static int frameCount = 0;
	/**
	 * Each row lists key codes that share one bit: row i maps to bit 1 << i. For example, 52 and
	 * -3 both give 8. Rows 0 to 10 use bits 0 to 10, so appending rows shifts nothing already in
	 * use.
	 */
	public static final short[][] keyMap = {{53, -5, -6}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51}, {55}, {57}};
	private static byte[] buffer1;
	private static int imageFlags;
	private static int paletteCount;
	private static int imageChecksum;
	private static byte[] buffer2;
	public static boolean paused;
	public static long lastFrameTime;
	public static long frameTime;
	public static String recordStoreName = "PMDATA";
	public static boolean soundEnabled = true;
	private static int resourceCount;
	private static int resourceOffset;
	private static int resourceSize;
	private static int resourceIndex;
	private static long startTime;
	private static int[] soundIds;
	private static boolean[] soundLoaded;
	private static boolean[] soundLooping;
	private static boolean[] soundPlaying;
	private static int[] soundVolumes;
	private static int[] soundLengths;
	private static String[] soundTypes;
	private static int currentSound;
	private static Player[] musicPlayers;
	private static Player[] soundPlayers;
	public static DataInputStream dataStream = null;
	public static int dataOffset;
	public static boolean dataOpen = false;
	public static int currentPack = -1;
	public static int currentFile = -1;
	public static int currentEntry = -1;
	public static boolean packLoaded;
	public static byte[][] packData;
	public static int packCount = 0;
	public static short[] entryIds;
	public static byte[] entryPacks;
	public static int[] entryOffsets;
	public static byte[] entryFlags;
	public static int[] entrySizes;
	public static int entryCount;
	private static int crcPolynomial = 4129;
	private static int[] crcTable = new int[256];
	public static String[] texts;
	public static byte[] textData;
	public static int language = -1;
	public static short textId;
	private static int textOffset;
	private static int textLength;
	public static int[] spriteWidths;
	public static int[] spriteHeights;
	public static Image[] spriteImages;
	public static Image[] flippedSpriteImages;
	public static int[] frameX;
	public static int[] frameY;
	public static int[] frameWidth;
	public static int[] frameHeight;
	public static short[][] animFrames;
	public static byte[][] animDelays;
	public static short[][] frameOffsets;
	public static Graphics graphics;
	private static long lastPaintTime;
	public static boolean repaintNeeded = true;
	public static int screenWidth;
	public static int gameState = -1;
	public static int nextState;
	public static int stateTimer;
	public static boolean stateChanged = false;
	public static int[] objectX;
	public static int[] objectY;
	public static int[] objectType;
	public static int[] objectState;
	public static int[] objectFrame;
	public static int[] objectTimer;
	public static int[] colors = {16777215, 16711680, 65280, 255, 16776960, 14276889, 15132922, 9205843};
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleSpeedX;
	public static int[] particleSpeedY;
	public static int[] particleColor;
	public static int[][] tileMap;
	public static int[][] collisionMap;
	public static int[][] layerMap;
	public static int[][] triggerMap;
	public static int mapWidth;
	public static int mapHeight;
	public static String[] menuItems;
	public static int menuIndex;
	public static int menuScroll;
	public static boolean menuOpen;
	public static Image[] menuImages;
	public static int menuCount;
	public static Image backgroundImage = null;
	public static Image titleImage = null;
	public static Image logoImage = null;
	public static String messageText;
	public static String titleText;
	public static int cameraX;
	public static int cameraY;
	public static int playerX;
	public static int playerY;
	public static int playerDirection;
	public static int score = 0;
	public static Image fontImage = null;
	public static Image smallFontImage = null;
	public static Image iconImage = null;
	public static int playerHealth;
	public static int playerMaxHealth;
	public static int playerLevel;
	public static long playTime;
	public static int lives = 0;
	public static boolean gameOver;
	public static int coins = 0;
	public static int gems = 0;
	public static int keysCollected = 0;
	public static boolean levelComplete = false;
	public static int currentLevel = 1;
	public static boolean bossActive;
	public static int[] levelScores;
	public static int bossHealth;
	public static boolean playerJumping;
	public static boolean playerFalling;
	public static int jumpHeight;
	public static int jumpSpeed;
	public static boolean playerHurt;
	public static int hurtTimer;
	public static long hurtStartTime;
	public static boolean playerAttacking;
	public static boolean playerDucking;
	public static boolean playerClimbing;
	public static boolean playerSwimming;
	public static int attackTimer;
	public static int velocityX;
	public static int velocityY;
	public static int accelerationX;
	public static int accelerationY;
	public static boolean onGround;
	public static boolean onLadder;
	public static int[] itemSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
	public static int selectedItem = 0;
	public static Image hudImage;
	public static Image dialogImage;
	public static boolean dialogVisible = false;
	public static int dialogLine;
	public static long dialogTime;
	public static int dialogX;
	public static int dialogY;
	public static boolean firstRun = true;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static int loadProgressMax = 200;
	public static int loadProgress = 0;
	public static int loadStep = 0;
	public static int tick;
	public static int speedFactor = 1;
	public static int lastTouchX = -1000;
	public static int selectedCharacter = -1;
	public static boolean characterChosen = false;
	public static int characterIndex = 0;
	public static int characterX;
	public static int characterY;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int targetIndex = -1;
	public static int hitIndex = -1;
	public static int[] pointA = new int[2];
	public static int[] pointB = new int[2];
	public static Image[] playerFrames = null;
	public static Image[] enemyFrames = null;
	public static Image[] itemFrames = null;
	public static Image[] effectFrames = null;
	public static Image[][] characterFrames = null;
	public static Image[][] characterFlippedFrames = null;
	public static Image[][] characterIcons = null;
	public static Image shadowImage = null;
	public static int[][] standOffsets = {{0, 0}, {0, 0}, {0, 0}, {6, 8}, {0, -2}, {0, 0}, {0, 0}, {0, 0}};
	public static int[][] walkOffsets = {{0, -3}, {3, 0}, {3, 0}, {10, 4}, {0, -5}, {4, 4}, {4, 1}, {6, 4}};
	public static int[][] jumpOffsets = {{0, 0}, {2, 6}, {0, 0}, {-4, -8}, {4, 2}, {4, 4}, {0, 0}, {2, 6}};
	public static int[][] attackOffsets = {{0, 0}, {5, 2}, {3, 6}, {5, 9}, {4, 9}, {2, 4}, {3, 7}, {3, 6}};
	public static int animFrame;
	public static int animCounter;
	public static int animSpeed;
	public static int animLength;
	public static int animStart;
	public static int animEnd;
	public static Image bulletImage;
	public static Image[] bulletFrames;
	public static int bulletCount;
	public static int[] bulletX;
	public static int[] bulletY;
	public static int[] bulletSpeedX;
	public static int[] bulletSpeedY;
	public static int[] bulletType;
	public static int[] bulletTimer;
	public static boolean[] bulletActive;
	public static boolean[] bulletFromPlayer;
	public static int enemyCount;
	public static int[] enemyX;
	public static int[] enemyY;
	public static int[] enemySpeedX;
	public static int[] enemySpeedY;
	public static int[] enemyType;
	public static int[] enemyHealth;
	public static boolean[] enemyActive;
	public static boolean[] enemyFacingLeft;
	public static int[] enemyState;
	public static int[] enemyTimer;
	public static int[] enemyFrame;
	public static int[] enemyMinX;
	public static int[] enemyMaxX;
	public static int[] enemyAttackTimer;
	public static int itemCount;
	public static int[] itemX;
	public static boolean[] itemActive;
	public static boolean[] itemCollected;
	public static int[] itemY;
	public static int[] itemType;
	public static int[] itemFrame;
	public static int[] itemTimer;
	public static Image itemImage;
	public static int platformCount;
	public static int[] platformType;
	public static int[][] platformRects;
	public static int platformIndex;
	public static int platformTimer;
	public static Image[] tileImages;
	public static Image[] backgroundTiles;
	public static Image[] foregroundTiles;
	public static Image[] decorationImages;
	public static Image[] doorImages;
	public static Image[] switchImages;
	public static int[] doorState;
	public static int activeDoor = -1;
	public static int doorCount;
	public static int[] doorX;
	public static boolean[] doorOpen;
	public static int[] doorY;
	public static int[] doorTarget;
	public static boolean[] doorLocked;
	public static int[] switchX;
	public static int[] switchY;
	public static int[] switchTarget;
	public static int[] movingX;
	public static int[] movingY;
	public static int[] movingRange;
	public static boolean[] switchOn;
	public static boolean[] movingReverse;
	public static boolean[] movingActive;
	public static int trapCount;
	public static int[] trapX;
	public static int[] trapY;
	public static int[] trapType;
	public static int[] trapTimer;
	public static boolean[] trapActive;
	public static int[] spawnX;
	public static int[] spawnY;
	public static int[] spawnType;
	public static int[] spawnTimer;
	public static int[] waterX;
	public static int[] waterY;
	public static int[] waterWidth;
	public static int[] waterHeight;
	public static int ladderCount;
	public static int[] ladderX;
	public static int[] ladderY;
	public static int[] ladderTop;
	public static int[] ladderBottom;
	public static Image ladderImage;
	public static Image[] effectImages;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectFrame;
	public static Image[] bossFrames;
	public static boolean bossDefeated = false;
	public static int[] bossPartX;
	public static int[] bossPartY;
	public static int[] bossPartFrame;
	public static int[] bossPatternX;
	public static int[] bossPatternY;
	public static int[] bossPatternDelay;
	public static int[] bossPatternType;
	public static int[] projectileX;
	public static int[] projectileY;
	public static int[] projectileSpeedX;
	public static int[] projectileSpeedY;
	public static int[] projectileTimer;
	public static int npcCount;
	public static int[] npcX;
	public static int[] npcY;
	public static int[] npcType;
	public static int[] npcState;
	public static int[] npcTimer;
	public static int[] npcFrame;
	public static int[] npcTextId;
	public static byte[] npcDirection;
	public static boolean[] npcVisible;
	public static int pickupCount;
	public static int[] pickupX;
	public static int[] pickupY;
	public static int[] pickupType;
	public static int[] pickupState;
	public static int[] pickupTimer;
	public static int[] pickupFrame;
	public static int[] pickupValue;
	public static byte[] pickupDirection;
	public static boolean[] pickupVisible;
	public static int scrollOffsetX = 0;
	public static int scrollOffsetY = 0;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static boolean vibrationEnabled;
	public static boolean musicEnabled;
	public static boolean cheatMode = false;
	public static boolean demoMode;
	public static int textX = 0;
	public static int textY = 0;
	public static int textColor = 16777215;
	public static int titleColor = 16777215;
	public static int menuColor = 16777215;
	public static int selectedColor = 16777215;
	public static int highlightColor = 16729344;
	public static int meterValue = 152;
	public static int meterMax = 255;
	public static int meterY = 36;
	public static int meterX = 182;
	public static int lineHeight = 16;
	public static int textMargin = 33;
	public static int textScroll = 0;
	public static short[] stringOffsets;
	public static short[] stringLengths;
	public static short[] dialogIds;
	public static short[] dialogSpeakers;
	public static short[] dialogNext;
	public static short[] dialogFlags;
	public static short[] dialogSounds;
	public static int currentDialog = -1;
	public static int dialogPage;
	public static int dialogChar;
	public static int dialogLines;
	public static int dialogWait;
	public static boolean dialogDone;
	public static boolean dialogSkip;
	public static int portraitId = -1;
	public static Image[] portraitImages;
	public static int[][] portraitOffsets;
	public static int[][] portraitSizes;
	public static int portraitX;
	public static int portraitY;
	public static int portraitFrame;
	public static int portraitTimer;
	public static int portraitCount;
	public static boolean showPortrait = true;
	public static boolean[] modeUnlocked = {true, true, true, true, false};
	public static int[] modeLevels = {2, 1, 1, 2, 0};
	public static int[] modeOrder = {0, 1, 2, 3, 4};
	public static int[][][] modeLayouts = {{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, {{0, 0}, {0, 0}, {1, 1}},
			{{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}},
			{{3, 0, 1, 2}, {0, 1, 2, 0}, {1, 2, 0, 3}, {2, 0, 0, 0}}};
	public static int[][][] modeRewards = {{{1, 2, 1, 2}, {3, 3, 3, 3}, {4, 4, 4, 4}}, {{2, 2, 2}, {3, 3, 3}, {3, 3, 3}},
			{{1, 2, 1}, {3, 3, 3}, {3, 3, 3}}, {{1, 1, 1}, {2, 2, 2}, {2, 2, 2}}, {{0}}};
	public static int minigameState;
	public static int minigameTimer;
	public static int minigameX;
	public static int minigameY;
	public static int minigameZ;
	public static int minigameScore;
	public static int minigameTarget;
	public static int minigameLevel;
	public static int minigameSpeed;
	public static int minigameLives;
	public static int minigameCombo;
	public static int minigameBest;
	public static int minigameRound;
	public static int minigameCount;
	public static long minigameStartTime;
	public static int minigameResult;
	public static String resultText;
	public static boolean resultShown;
	public static Image[][] minigameImages;
	public static int selectionCursor = -2;
	public static int selectionOffset = 0;
	public static boolean confirmShown = false;
	public static boolean confirmAccepted = false;
	public static boolean confirmCancelled = false;
	public static int volume = 70;
	public static int volumeStep = 0;
	public static int pendingSound = -1;
	public static int soundDelay = 0;
	public static int menuY = 72;
	public static int[] stepSizes = {8, 16, 8, 16, 2};
	public static int[] stepLimits = {64, 16, 64, 8, 64, 2};
	public static int bonusCount = 0;
	public static int bonusTimer = 0;
	public static boolean bonusActive = false;
	public static boolean hintEnabled = true;
	public static boolean hintShown = false;
	public static boolean tutorialEnabled = true;
	public static int[] saveData = new int[12];
	public static int slotCount = 9;
	public static boolean saveLoaded = false;
	public static int energy = 100;
	public static short[] mapIds;
	public static short[] mapNames;
	public static Image[] mapImages;
	public static Image mapBackground;
	public static Image mapMarker;
	public static Image[] arrowImages;
	public static Image[] buttonImages;
	public static Image[] numberImages;
	public static Image[] starImages;
	public static Image cursorImage;
	public static Image splashImage = null;
	public static Image loadingImage = null;
	public static Image[] loadingFrames = null;
	public static int loadingFrame;
	public static int loadingTimer = 0;
	public static String[] optionNames;
	public static String[] optionValues;
	public static boolean optionsChanged = false;
	public static boolean optionsOpen = false;
	public static int shopIndex;
	public static int shopScroll;
	public static int shopCount;
	public static int shopPrice;
	public static int money;
	public static int shopItem;
	public static int shopX;
	public static int shopY;
	public static int shopTimer;
	public static boolean shopOpen;
	public static boolean purchaseDone;
	public static Image shopImage;
	public static Image coinImage;
	public static Image priceImage;
	public static int statsX;
	public static int statsY;
	public static int statsWidth;
	public static int statsHeight;
	public static String playerName;
	public static String rankText;
	public static short[] highScores;
	public static short[] highScoreLevels;
	public static Image[] rankImages;
	public static int[] rankThresholds;
	public static boolean autoSaveEnabled = true;
	public static boolean showHints = true;
	public static boolean showDebug = false;
	public static boolean skipIntro = false;
	public static int creditsX = 59;
	public static int creditsY = 140;
	public static int creditsHeight = 100;
	public static int creditsScroll = 0;
	public static int creditsTimer = 0;
	public static String[] characterNames = {"Kachoo", "NikSak", "Rara", "Corakllquar", "Brad", "NotPing"};
	public static Image[] characterPortraits;
	public static Image[] characterNameImages;
	public static int characterCount;
	public static long characterTime;
	public static int selectX;
	public static int selectY;
	public static int selectWidth;
	public static int selectHeight;
	public static int selectIndex;
	public static int selectScroll;
	public static int selectTimer;

	/**
	 * Blocks until paint has run, because serviceRepaints waits for pending repaints.
	 */
	public final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Only stores the Graphics. Drawing happens from the game thread through this reference, so
	 * nothing is drawn before the first paint call.
	 */
	public final void paint(Graphics paramGraphics)
	{
		graphics = paramGraphics;
	}

	public GameCanvas() throws IOException
	{
		setFullScreenMode(true);
		instance = this;
	}

	/**
	 * Zeroing the live key bits keeps keys held while hidden from staying down afterwards.
	 * updateSounds runs after stopAllSounds so the stop takes effect before pauseGame.
	 */
	public final void hideNotify()
	{
		animTimer = 0;
		paused = true;
		stopAllSounds();
		updateSounds();
		pauseGame();
	}

	/**
	 * paused is not cleared here, so resuming is left to other code.
	 */
	public final void showNotify(){}

	/**
	 * The loop runs on its own thread, so key callbacks on the event thread can still arrive while
	 * it sleeps.
	 */
	public final void startGame(PMMIDlet mlet)
	{
		midlet = mlet;
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	public final void run()
	{
		// wait until the first paint has handed over a Graphics
		while (graphics == null)
		{
			sleep(300L);
		}
		// Drawing is clipped to 128 by 160 pixels whatever the real screen size.
		setClip(0, 0, 128, 160);
		mainLoop();
		// The app exits as soon as mainLoop returns.
		midlet.exitApp();
	}

	public static final void render()
	{
		renderScene();
	}

	/**
	 * Call once per frame. It moves the previous frame's bits into bgFrame and takes a snapshot of
	 * the live bits. Soft-key bits are then dropped from the live set even if the key is still
	 * held.
	 */
	public static final void updateKeys() {
		sleep(5);
		bgFrame = enabledFlags;
		enabledFlags = animTimer;
		animTimer &= ~frameCount;
		frameCount = 0;
	}

	// maps a key code to its bit in the key state; unknown keys map to bit 20
	private static int keyMask(int paramInt) {
		for (int i = 0; i < keyMap.length; i++)
			for (int j = 0; j < keyMap[i].length; j++)
				if (paramInt == keyMap[i][j])
					return 1 << i;
		return 1048576;
	}

	public final void keyPressed(int paramInt) {
		animTimer |= keyMask(paramInt);
		super.keyPressed(paramInt);
		// Soft keys also set bit 0 and bit 11 or 12, both live and latched. A press and release
		// that fall between two updateKeys calls still show up for one frame.
		if (paramInt == -6) {
			frameCount |= 1;
			frameCount |= 2048;
			animTimer |= 2048;
		}
		if (paramInt == -7) {
			frameCount |= 4;
			frameCount |= 4096;
			animTimer |= 4096;
		}
	}

	public final void keyReleased(int paramInt) {
		// Clears only the bit from keyMask. The soft-key bits 2048 and 4096 have already been
		// cleared by updateKeys.
		animTimer &= ~keyMask(paramInt);
		super.keyReleased(paramInt);
	}

	public static final boolean isKeyDown(int key) {
		if ((enabledFlags & key) > 0) {
			return true;
		}else{
			return false;
		}
	}

	public static final boolean isKeyJustPressed(int key) {
		// True only on the first frame a key shows as down.
		if (((enabledFlags & key) > 0) && ((bgFrame & key) == 0)) {
			return true;
		}else{
			return false;
		}
	}

	public static final boolean isKeyJustReleased(int key) {
		if (((bgFrame & key) > 0) && ((enabledFlags & key) == 0)) {
			return true;
		}else{
			return false;
		}
	}

	public static final void clearKeys() {
		// Keys held at this moment stay up until they are released and pressed again, because only
		// keyPressed sets bits.
		enabledFlags = bgFrame = animTimer = frameCount = 0;
	}

	// rebuilds a complete PNG file from a packed image and the stored header template
	public static final byte[] buildPng(byte[] paramArrayOfByte, short paramShort) {
		// The template is loaded once and kept for all later images.
		if (buffer1 == null) {
			buffer1 = loadBytes((short)-8473);
		}
		// Must run first. It fills imageFlags, paletteCount, imageChecksum and buffer2 for the
		// palette entry.
		initPng(paramShort);
		// Packed data is only accepted when both low bits of byte 0 are set. The palette fields
		// read above stay set on this early return.
		if ((paramArrayOfByte[0] & 0x3) != 3) {
			return null;
		}
		// Bytes from 18 onward are compressed image data.
		int i = paramArrayOfByte.length - 18;
		// Signature plus IHDR (33), PLTE frame (12) plus palette, optional 13-byte chunk, IDAT
		// frame (12) plus data plus 4 trailing bytes, and IEND (12). Example: 16 colours, flag bit
		// clear, 1018 packed bytes gives 33+12+48+12+1000+4+12 = 1121.
		byte[] arrayOfByte1 = new byte[33 + 12 + paletteCount * 3 + 13 * (imageFlags & 0x1) + 12 + i + 4 + 12];
		// The template's first 29 bytes hold the signature and IHDR up to, but not including, its
		// CRC.
		System.arraycopy(buffer1, 0, arrayOfByte1, 0, 29);
		// Only the low two bytes of width (offset 18) and height (offset 22) come from the packed
		// data. The upper bytes come from the template.
		System.arraycopy(paramArrayOfByte, 2, arrayOfByte1, 18, 2);
		System.arraycopy(paramArrayOfByte, 4, arrayOfByte1, 22, 2);
		// Packed bytes 6 to 9 are the IHDR CRC, copied unchanged. Any change to the width or
		// height bytes needs a matching CRC.
		System.arraycopy(paramArrayOfByte, 6, arrayOfByte1, 29, 4);
		// PLTE length is three bytes per colour. Its type is taken from template offset 42.
		System.arraycopy(intToBytes(paletteCount * 3), 0, arrayOfByte1, 33, 4);
		System.arraycopy(buffer1, 42, arrayOfByte1, 37, 4);
		System.arraycopy(buffer2, 0, arrayOfByte1, 41, buffer2.length);
		int j = 41 + buffer2.length;
		// The stored checksum is written as the PLTE CRC, so it has to match this exact palette.
		System.arraycopy(intToBytes(imageChecksum), 0, arrayOfByte1, j, 4); j += 4;
		// Bit 0 of the palette flags adds a 13-byte chunk copied from template offset 29.
		if ((imageFlags & 0x1) == 1) {
			System.arraycopy(buffer1, 29, arrayOfByte1, j, 13); j += 13;
		}
		// The length counts the compressed data plus the four trailing bytes copied from packed
		// offset 14.
		System.arraycopy(intToBytes(i + 4), 0, arrayOfByte1, j, 4);
		System.arraycopy(buffer1, 46, arrayOfByte1, j + 4, 4);
		System.arraycopy(paramArrayOfByte, 18, arrayOfByte1, j + 8, i);
		int k = j + (i + 8);
		// Packed bytes 14 to 17 end the IDAT data, and bytes 10 to 13 are its CRC.
		System.arraycopy(paramArrayOfByte, 14, arrayOfByte1, k, 4);
		System.arraycopy(paramArrayOfByte, 10, arrayOfByte1, k + 4, 4);
		System.arraycopy(buffer1, 52, arrayOfByte1, k + 8, 12);
		// The palette buffer is released, so each buildPng call needs a fresh initPng.
		buffer2 = null;
		System.gc();
		return arrayOfByte1;
	}

	/**
	 * Big-endian, as PNG lengths require. For example, 48 gives {0, 0, 0, 48}.
	 */
	public static final byte[] intToBytes(int paramInt) {
		byte[] arrayOfByte = new byte[4];
		arrayOfByte[0] = ((byte)(paramInt >> 24 & 0xFF));
		arrayOfByte[1] = ((byte)(paramInt >> 16 & 0xFF));
		arrayOfByte[2] = ((byte)(paramInt >> 8 & 0xFF));
		arrayOfByte[3] = ((byte)(paramInt & 0xFF));
		return arrayOfByte;
	}

	public static final void initPng(short paramShort) {
		seek(paramShort);
		imageFlags = readByte();
		// The count is stored minus one, so stored values 0 to 255 give 1 to 256 colours.
		paletteCount = readUnsignedByte() + 1;
		imageChecksum = readInt();
		buffer2 = new byte[paletteCount * 3];
		readBytes(buffer2, 0, buffer2.length);
	}

	public static final Image loadImageByName(String paramString1, String paramString2) {
		// Both names become entry ids through crc16. The second one selects the palette entry.
		return loadImageScaled(crc16(paramString1), crc16(paramString2));
	}

	public static final Image loadImageScaled(short paramShort1, short paramShort2) {
		return loadImageWithPalette(paramShort1, (int)paramShort2);
	}

	/**
	 * Entries that start with the PNG signature bytes 0x89 and 'P' go to createImage as they are.
	 * Others are rebuilt with paramInt, narrowed to short, as the palette entry. The rebuild
	 * happens only when both bytes differ.
	 */
	public static final Image loadImageWithPalette(short paramShort1, int paramInt) {
		Image localImage = null;
		byte[] arrayOfByte;
		if ((arrayOfByte = getBytes(paramShort1)) == null) {
			return null;
		}
		if ((arrayOfByte[0] != -119) && (arrayOfByte[1] != 80)) {
			arrayOfByte = buildPng(arrayOfByte, (short)paramInt);
		}
		localImage = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
		System.gc();
		sleep(10L);
		return localImage;
	}

	/**
	 * One frame in this order: sound, logic, input, draw, flush, pacing. Because updateKeys comes
	 * after updateGame, the logic sees the keys sampled during the previous frame.
	 */
	public static final void resetState2(){
		updateSounds();
		updateGame();
		updateKeys();
		drawFrame();
		flushScreen();
		waitForFrame();
	}

	public static final void sleep(long paramLong)
	{
		try
		{
			// An interrupt only shortens the wait. The exception is swallowed.
			Thread.sleep(paramLong);
			return;
		}
		catch (Exception localException)
		{
			return;
		}
	}

	public static final void collectGarbage()
	{
		// Yields at most ten times and stops early once free memory reads lower than it did before
		// the gc call.
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.gc();
		for (int i = 0; i < 10; i++) {
			Thread.yield();
			if (Runtime.getRuntime().freeMemory() < freeMemory) {
				return;
			}
		}
	}

	// keeps each frame at least 45 ms long
	public static final void waitForFrame()
	{
		frameTime = getTime();
		// A frame that took 30 ms sleeps 15 ms more. Longer frames get no sleep and no catch-up.
		if (frameTime - lastFrameTime < 45L) {
			sleep(45L - (frameTime - lastFrameTime));
		}
		// Taken after the sleep, so the next frame is measured from here.
		lastFrameTime = getTime();
	}

	public static final void saveRecord(byte[] data)
	{
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(recordStoreName, true)) != null) {
				// The store holds a single record. A fresh store gets id 1 from addRecord, and
				// later saves overwrite record 1. Null data or any store failure saves nothing and
				// reports nothing.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
			}
			return;
		} catch (Exception localException) {
			return;
		}
	}

	public static final byte[] loadRecord()
	{
		byte[] data = null;
		try {
			RecordStore store;
			// Opening with create set to true makes an empty store on first use. getRecord(1) then
			// throws and null is returned, so null means either no save exists or the read failed.
			if ((store = RecordStore.openRecordStore(recordStoreName, true)) != null) {
				data = store.getRecord(1);
				store.closeRecordStore();
			}
		} catch (Exception localException) {}
		return data;
	}
}
