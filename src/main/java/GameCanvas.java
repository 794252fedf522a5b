/*
 * Runs the whole game on one full-screen canvas: startGame starts a thread that waits for paint to
 * hand over a Graphics, then runStateLoop drives numbered states through dispatchState (enter,
 * update and leave phases), with changeState queuing the next one. Assets come from packed .bfc
 * files indexed by head.bfc under CRC-16 name hashes; seek and the read methods share one
 * stream-or-cache cursor, and images are rebuilt into PNG bytes before decoding. Sound slots hold
 * requests that updatePlayers applies once per frame inside endFrame, which also samples keys,
 * draws soft-key labels, shows the frame and paces it. Levels and the ship are loaded as circles
 * and joints stepped by a Verlet solver, and setMode swaps the two worlds' arrays. All state is
 * static and shared with the key callbacks, which lock on the single instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is ever made; every member but the Canvas overrides is static, and the
 * instance serves as the repaint target and as the lock shared by the key callbacks and
 * updateKeys.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor. updateKeys and the key callbacks lock on it and flushScreen repaints
	 * through it, so the constructor must run before the game thread uses either.
	 */
	public static GameCanvas instance;
	/**
	 * Set by startGame; run calls its exit when runStateLoop returns, and vibrate uses it to reach
	 * the Display.
	 */
	public static PMMIDlet midlet = null;
	/**
	 * Key bits for the current frame, copied from liveKeys by updateKeys. Bit i is set while a
	 * code in keyMap row i is held; isKeyDown tests it alone, while isKeyJustPressed and
	 * isKeyJustReleased compare it with previousKeyState.
	 */
	public static int keyState = 0;
	/**
	 * Key bits from the updateKeys call before that. Comparing this with keyState gives press
	 * and release edges.
	 */
	public static int bgFrame = 0;
	/**
	 * Live key bits set and cleared by the key callbacks on the event thread. updateKeys copies
	 * them into keyState.
	 */
	public static int liveKeys = 0;
	/**
	 * Bits set by a soft-key press since the last snapshot. updateKeys clears them from liveKeys
	 * right after copying, so a soft key reads as held for exactly one frame however long it stays
	 * down, and a tap shorter than a frame still shows.
	 */
	public static int latchedKeys = 0;
	/**
	 * Row i lists the key codes that set bit 1 << i, so rows 0 to 10 give bits 1 to 1024. Codes 48
	 * to 57 are the Canvas KEY_NUM0 to KEY_NUM9 codes; a code in no row maps to 1048576. Example:
	 * 54 sits in row 4 and gives bit 16, which handleInput reads as a move to the right (facing
	 * 1).
	 */
	public static final short[][] keyMap = {{53, -5, -6}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51}, {55}, {57}};
	/**
	 * Skeleton bytes for buildPng, loaded from the pack on the first build and kept for later
	 * ones; buildPng copies fixed byte ranges of it into every image it rebuilds.
	 */
	private static byte[] pngTemplate;
	/**
	 * Filled by initPng from a palette entry: a flag byte whose bit 0 adds 13 template bytes after
	 * the palette, the colour count (stored minus one), an int written right after the palette,
	 * and the RGB triples. buildPng clears paletteBytes when done, so each build needs its own
	 * initPng.
	 */
	private static int imageFlags;
	private static int paletteCount;
	private static int imageChecksum;
	private static byte[] paletteBytes;
	/**
	 * Set by hideNotify. While true, runStateLoop only draws the pause overlay and samples keys,
	 * and a fresh press of bit 1 resumes the states and the scene music.
	 */
	public static boolean paused;
	/**
	 * Time when waitForFrame last returned; the next frame is padded to at least 45 ms after it.
	 */
	public static long lastFrameTime;
	public static long frameTime;
	/**
	 * Name of the record store; saveRecord and loadRecord use only its record 1.
	 */
	public static String recordStoreName = "PMDATA";
	private static int resourceCount;
	private static int resourceOffset;
	private static int resourceSize;
	private static int resourceIndex;
	private static int[] soundIds;
	private static boolean[] soundLoaded;
	private static boolean[] soundLooping;
	private static boolean[] soundPlaying;
	private static int[] soundVolumes;
	private static int[] soundLengths;
	private static String[] soundTypes;
	private static int currentSound;
	private static Player[] soundPlayers;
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
	public static String[] texts;
	public static byte[] textData;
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
	private static long lastPaintTime;
	public static boolean repaintNeeded = true;
	public static int stateTimer;
	public static boolean stateChanged = false;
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
	public static String[] menuItems;
	public static int menuScroll;
	public static Image[] menuImages;
	public static int menuCount;
	public static Image titleImage = null;
	public static String titleText;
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
	public static int characterX;
	public static int characterY;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int targetIndex = -1;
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
	/**
	 * Indexed [expression][who] by drawPlayer: standOffsets and walkOffsets shift the expression
	 * eye image in x and y, jumpOffsets and attackOffsets shift the expression mouth image.
	 * Example: expression 3 for who 0 draws the eyes 6 px right and 10 px down of their base spot.
	 * Row 0 is never read, since expression 0 uses the moving eyes and plain mouth.
	 */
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
	public static boolean confirmCancelled = false;
	public static int volume = 70;
	public static int volumeStep = 0;
	public static int pendingSound = -1;
	public static int soundDelay = 0;
	public static int menuY = 72;
	public static int[] stepSizes = {8, 16, 8, 16, 2};
	public static int[] stepLimits = {64, 16, 64, 8, 64, 2};
	public static int bonusTimer = 0;
	public static boolean bonusActive = false;
	public static boolean hintEnabled = true;
	public static boolean hintShown = false;
	public static boolean tutorialEnabled = true;
	public static int[] saveData = new int[12];
	public static int slotCount = 9;
	public static boolean saveLoaded = false;
	public static short[] mapIds;
	public static short[] mapNames;
	public static Image[] mapImages;
	public static Image mapBackground;
	public static Image mapMarker;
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
	public static int creditsTimer = 0;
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

   public static long lastFrameTick = 0;
   public static long elapsedTime = 0;
   
   // Sound state
   public static boolean soundEnabled = true;
   private static int midiCount = 0;       // MIDI player counter
   private static int sampledCount = 0;      // Sampled-audio player counter
   private static int soundSlotCount = 0;      // Number of sound slots
   
   private static int activeSlot = 0;      // Slot that was started last, -1 if none
   private static long startTime = 0;      // Time of the last accepted play request
   
   private static int[] loopCounts;        // Loop count per slot
   private static boolean[] playRequested;       // Play requested per slot
   private static boolean[] stopRequested;      // Stop requested per slot
   private static boolean[] justLoaded;     // Slot was just loaded
   private static int[] spriteTypes;
   private static int[] slotTypes;       // Sound type per slot
   private static String[] soundNames;     // Sound file name per slot
   
   private static int activeCount = 0;  // Number of loaded players
   
   /**
    * A slot holds at most one player, in sampledPlayers for types 6, 7 and 8 or in midiPlayers for
    * types 1 and 2; isLoaded checks both arrays and releaseSound clears both.
    */
   private static Player[] sampledPlayers;
   private static Player[] midiPlayers;
   
   public static DataInputStream dataStream = null;  // Current resource stream
   public static int chunkSize = 0;                 // Size of current chunk
   public static boolean showLoading = false;  // Draw the loading spinner while reading
   public static int streamPosition = -1;          // Read position in the current .bfc file
   public static int currentFileId = -1;          // Current file ID being read
   public static int currentIndex = -1;           // Current resource index
   public static boolean cached;             // true = reading from cache[]
   public static byte[][] cache;                   // Cached file data
   public static int cachePosition = 0;               // Read position in cached data
   
   public static short[] ids;             // File name hashes
   public static byte[] flags;               // Flags (bit 7 = no cache)
   public static int[] fileOffsets;          // File offsets
   public static byte[] fileIds;            // Source file IDs
   public static int[] chunkSizes;             // Chunk sizes
   public static int count = 0;               // Number of resources
   private static int crcPoly = 4129;           // 0x1021 CRC-16-CCITT
   private static int[] crcTable = new int[256]; // CRC lookup table
   public static String[] pendingNames;
   public static byte[] imageBytes;
   public static short currentBlock;           // Pending ID
   public static int[] imageHeights;
   public static int currentLevel2 = -1;
   
   public static boolean storyFlipped = false;  // Saved with saveState()
   public static int pickupTotal = 0;          // Saved with saveState()
    /**
     * Holds keyState from before the latest updateKeys. clearKeys zeroes it together with the live
     * bits, so nothing reads as just released right after a clear.
     */
    public static int previousKeyState = 0;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    private static byte[] dataBuffer;
    private static byte[] tempBuffer;
    public static boolean frameActive;
    public static boolean optionEnabled = true;
    private static int[] intBuffer;
    private static boolean[] stateFlags;
    private static boolean[] pendingFlags;
    private static boolean[] usedFlags;
    private static String[] textLines;
    public static DataInputStream resourceStream = null;
    public static boolean keepResourceOpen = false;
    public static int loadedResourceId = -1;
    public static int pendingResourceId = -1;
    public static int[] resourceOffsets;
    public static byte[] resourceData;
    public static int[] resourceSizes;
    public static String[] strings;
    public static byte[] stringTags;
    public static int loadedStringGroup = -1;
    public static short textResourceId;
    /**
     * Icon slots (0 to 4 of softIcons) to draw this frame at the left and right soft key; -1 draws
     * nothing. softKeyPressed sets them and drawSoftKeys resets them after drawing, so a screen
     * must call softKeyPressed every frame to keep its labels visible.
     */
    private static int leftSoftIcon;
    private static int rightSoftIcon;
    public static int[] softIconWidths;
    public static int[] softIconHeights;
    public static Image[] softIcons;
    /**
     * Per-font tables sized by initFonts. fontGlyphIndices and fontGlyphWidths are indexed by
     * character code minus 30 (230 entries, codes 30 to 259); fontGlyphOffsets gives each glyph's
     * x inside the strip image; fontCharWidths is the fallback fixed width.
     */
    public static Image[] fontImages;
    public static int[] fontCharWidths;
    public static int[] fontSpacing;
    public static int[] fontHeights;
    public static int[] fontLineSpacing;
    public static short[][] fontGlyphOffsets;
    public static byte[][] fontGlyphWidths;
    public static short[][] fontGlyphIndices;
    /**
     * The Graphics handed to the latest paint. The drawing helpers write to it from the game
     * thread, and run does not start the states until the first paint has set it.
     */
    public static Graphics graphics;
    /**
     * State of the 48-bit linear congruential generator behind nextRandom8 and nextRandom16;
     * loadResources seeds it with 0, so every run draws the same sequence of numbers.
     */
    private static long randomSeed;
    /**
     * True at start so the first loop pass performs a change; changeState sets it, and
     * runStateLoop clears it before leaving currentState and entering nextState.
     */
    public static boolean stateChangePending = true;
    public static int previousState;
    /**
     * -1 ends runStateLoop once reached, and dispatchState ignores any negative state.
     */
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
    public static int level = 1;
    public static int menuTop;
    public static int cursor;
    public static int selection;
    public static int pageIndex;
    public static int pageCount = 0;
    public static int timer;
    public static int delay;
    public static int mode;
    public static Image[][] imageSets = null;
    public static boolean[] imageLoaded;
    public static int stepCount = 0;

	public static int[] imageWidths;

	public static short[][] glyphMap;

	public static int currentPhase;

	public static int mark;

	public static int[] animFrames;

	public static int[] animDelays;

	public static int[] animStarts;

	public static int[] animEnds;

	public static int[] animLoops;

	public static int[] animSpeeds;

	/**
	 * Colours drawConfetti assigns at random to each piece, eight entries.
	 */
	public static int[] confettiPalette = new int[] { 16777215, 16711680, 65280,
			255, 16776960, 14276889, 15132922, 9205843 };

	/**
	 * Rain drops for drawRain: healthBars holds each drop's x and manaBars its y, eight drops.
	 * Both are null until the first drawRain and again after releaseRain, so a new scene starts
	 * with fresh drops.
	 */
	public static int[] healthBars;

	public static int[] manaBars;

	/**
	 * Snow flakes for drawSnow, ten of them: statusBars holds x, rowOffsets y and positions the
	 * sway angle in degrees used to index cosTable.
	 */
	public static int[] statusBars;

	public static int[] rowOffsets;

	public static int[] positions;

	/**
	 * Star-field particles drawn by drawFlameRow, indexed [column][row]: flameCols and eventData
	 * are x and y in 1/16 px, flameSpeed the x change per frame in 1/16 px (always negative, so
	 * stars drift left), flameHeat a countdown that makes one star flash.
	 */
	public static int[][] flameCols;

	public static int[][] eventData;

	public static int[][] flameSpeed;

	public static int[][] flameHeat;

	/**
	 * Width and height in px the particle grid spans; initFlameGrid keeps the current grid when
	 * these and the array sizes match, so screens sharing a layout keep their animation running.
	 */
	public static int flameGridW;

	public static int flameGridH;

	/**
	 * Lines of the scrolling text screen (state 8), built by splitText from string 196608, which
	 * getString reads as group 3, entry 0.
	 */
	public static String[] labels;

	/**
	 * Scroll position of that text in 1/256 px; the first line's y is menuPage >> 8, and it starts
	 * at 40960, which is y 160, just below the screen.
	 */
	public static int menuPage;

	/**
	 * Scroll speed added to menuPage each frame. While menuOpen it is forced to -255, which moves
	 * the text up about one px per frame until a scroll key is used.
	 */
	public static int menuPageCount;

	/**
	 * True from entering the scroll screen until the first up or down key; keeps the automatic
	 * scroll going.
	 */
	public static boolean menuOpen;

	public static Image[] menuIcons;

	/**
	 * Frame counter of the scroll screen, used to bob the top and bottom arrow icons.
	 */
	public static int menuSelection;

	/**
	 * Planet picture of the planet scene, drawn resting on the bottom edge of the screen.
	 */
	public static Image backBuffer = null;

	public static Image logoImage = null;

	public static Image shipImage = null;

	public static String messageText;

	public static String logoText;

	/**
	 * Position of the small ship crossing the planet scene; bannerX drops 2 px per frame once
	 * bannerTimer passes 65.
	 */
	public static int bannerX;

	public static int bannerY;

	/**
	 * Position of the rocket flying in from the left in the planet scene: bannerW grows by 5 per
	 * frame from -61 until it reaches 128, at fixed height bannerH.
	 */
	public static int bannerW;

	public static int bannerH;

	/**
	 * Frame counter of the planet scene; the ship, the message and the prompt appear at set counts
	 * of it.
	 */
	public static int bannerTimer;

	/**
	 * Step of the level's closing sequence: 0 plays the level, 1 prepares the celebration, 2 runs
	 * it and 3 leaves for the ship menu (see updateOutro).
	 */
	public static int outroPhase = 0;

	/**
	 * Logo images for drawLogo, loaded per phase by setLogoPhase and dropped by releaseLogo when
	 * the phase ends.
	 */
	public static Image buttonImage = null;

	public static Image buttonPressedImage = null;

	public static Image buttonFocusImage = null;

	/**
	 * x and y of the moving logo image in drawLogo phases 2 to 4.
	 */
	public static int cellSize;

	public static int bonusCount;

	/**
	 * Frame counter within drawLogo phases 3 and 4; phase 3 shakes for 20 frames and phase 4 ends
	 * after 45.
	 */
	public static int cellCols;

	/**
	 * Time in ms after which drawLogo moves on to the next phase; setting it to 0 ends the phase
	 * on the same frame.
	 */
	public static long lastInputTime;

	public static int logoPhase = 0;

	/**
	 * Last item value updateShip accepted; the same value touched again is ignored until the
	 * player has been on the ground.
	 */
	public static int lastTouchedItem = 0;

	/**
	 * Item touched in the ship, held until the player stands on the ground below y 150 units, then
	 * handed to handleMenuItem.
	 */
	public static int pendingItem = 0;

	/**
	 * Result of handleMenuItem; updateShip acts on it at its next update, which comes after the
	 * script it started has run.
	 */
	public static int menuAction = 0;

	public static boolean introPending = false;

	/**
	 * Percent passed to drawZoomFrame, rising by 4 per frame from 1 until 130 ends the zoom.
	 */
	public static int zoom = 1;

	public static int cameraOffsetX;

	/**
	 * Set by a choice script: true when the left soft key (icon 2) was chosen, false for the right
	 * one or on a fresh script.
	 */
	public static boolean confirmAccepted;

	public static int bulletLimit;

	public static int hitCount;

	public static int ammo;

	public static int levelIndex;

	public static int cursorY;

	public static int blue = 0;

	public static int altActiveTarget;

	public static int altTurnRate;

	public static boolean[] dirtyRows;

	public static int bossIndex = -1;

	public static int alpha;

	public static int[] questIds;

	/**
	 * Story progress, saved by saveState; chapters 0 to 24 name the levels, and 25 marks the story
	 * as finished in initStory.
	 */
	public static int chapter = 0;

	public static int[] bonusTimer2;

	/**
	 * Set when a level's goal is reached; updateOutro then starts the closing sequence and
	 * finishGame counts the chapter.
	 */
	public static boolean levelComplete;

	public static int fontSize = 16;

	/**
	 * Set by the holodeck's leave key; updateOutro then returns to the ship menu whatever the
	 * outro phase.
	 */
	public static boolean bossCleared = false;

	public static boolean zoomingIn = false;

	public static Image[] flameImages2 = null;

	public static int touchedItem;

	/**
	 * True while a level was left for the ship menu. The ship then shows storyTexts instead of
	 * storyTitles, plays no ship music, hides the guide, and item 1 resumes the level instead of
	 * starting a new one.
	 */
	public static boolean levelInProgress = false;

	public static short[] bossMoves;

	public static short[] bossDamage;
   public static int frameTick = 0;
   public static int keyRepeat = 0;
   private static byte[] dataBytes;
   public static boolean soundOn = true;
   private static long lastTick;
   private static boolean[] keysDown;
   private static boolean[] keysPressed;
   private static boolean[] keysReleased;
   private static int[] keyTimers;
   private static Player[] players;
   private static int[] lookupTable = new int[256];
   public static Image[] textImages;
   public static int[] menuX;
   public static int[][] layerData;
   /**
    * Blinking prompt text, read from string 65551 (group 1, entry 15) the first time it is needed
    * and kept afterwards.
    */
   public static String pressKeyText;
   public static int lineWidth;
   public static int lineCount;
   /**
    * Set after the chapter 0 intro so the controls script plays the next time initStory runs.
    */
   public static boolean showControls;
   /**
    * Set when the zoom-in or a continue script still has to be followed by the chapter intro;
    * updateShip then plays it on its next pass.
    */
   public static boolean introSkipped = false;
   public static int introStep = 1;
   /**
    * Set at start when saved progress exists, so the first ship visit plays the continue script
    * instead of the chapter intro.
    */
   public static boolean continueStory;
   /**
    * Commands of the running script as ints; runScript reads each opcode and its arguments from
    * scriptPos onward.
    */
   public static int[] script;
   public static int scriptPos;
   public static boolean scriptHasChoice;
   public static boolean choiceAccepted;
   /**
    * activeLevel when the script started; exitScript switches back to that world.
    */
   public static int scriptBackground;
   /**
    * State the script returns to, taken from previousState when a fresh script starts.
    */
   public static int returnState;
   /**
    * Set by opcode 8, which leaves for a transition in mid-script. enterScript then resumes at
    * scriptPos instead of restarting, and exitScript keeps the script and its images.
    */
   public static boolean scriptSuspended;
   /**
    * ceilingY times 1000, eased towards 72000 in script mode 1 so the scale returns to 72
    * smoothly.
    */
   public static int scaleFixed;
   public static long waitUntil;
   /**
    * While waiting is set runScript is not called; it clears only once waitingForText,
    * waitingForKey and waitUntil are all clear and any camera move has arrived.
    */
   public static boolean waitingForText;
   public static boolean waitingForKey;
   public static boolean waiting;
   public static boolean letterbox;
   /**
    * Scene a script draws: 0 the ship, 1 the level world, 3 the planet map, 4 the outside scene, 5
    * the face screen.
    */
   public static int scriptMode;
   /**
    * Camera target for script opcodes 3 and 4, in 16.16 world units.
    */
   public static int targetX;
   public static int targetY;
   /**
    * Position passed to playScript; script targets of code 5 go there.
    */
   public static int originX;
   public static int originY;
   /**
    * True when the script started in the ship world (activeLevel 0); target code 1 then means the
    * guide.
    */
   public static boolean onMainMap;
   public static boolean moving;
   /**
    * Sound slot played by opcode 6 for each expression. Every entry is -1, so expressions play no
    * sound.
    */
   public static int[] expressionSounds = {-1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * 0 for the language carousel, 1 for the audio carousel.
    */
   public static int menuType = 0;
   public static Image subLogoImage;
   /**
    * Set when the title is confirmed. The fade (state 6) brings back state 7 halfway, and
    * enterTitle then goes straight on to state 2 with parameter 10.
    */
   public static boolean skipTitle = false;
   /**
    * A transition covers the screen over transitionDuration ms, switches to transitionTarget at
    * progress 1000 and uncovers over the same time until 2000; transitionDone stops
    * updateTransition from drawing.
    */
   public static int transitionTarget;
   public static long transitionStart;
   public static int transitionDuration;
   public static int transitionType;
   public static boolean transitionDone = true;
   public static int transitionProgress;
   public static int viewDepth;
   /**
    * Rotation in degrees of the face features when drawPlayer is not told to keep them upright;
    * script mode 1 eases it back towards 0 by 10 percent per frame.
    */
   public static int angle;
   public static int ingameScripts;
   /**
    * Expression index of the two faces, [0] using the Wiz images and [1] the Waz ones; 0 draws the
    * plain mouth and moving eyes.
    */
   public static int[] expressions = new int[2];
   /**
    * Eye images per face ([0] Wiz, [1] Waz): looking left, right, ahead, and the centre ones shown
    * during a blink.
    */
   public static Image[] leftEyeImages = null;
   public static Image[] middleEyeImages = null;
   public static Image[] rightEyeImages = null;
   public static Image[] centerEyeImages = null;
   /**
    * mouthImages and eyesImages are indexed [expression][face]; altEyesImages holds the blink
    * version of each expression's eyes.
    */
   public static Image[][] mouthImages = null;
   public static Image[][] eyesImages = null;
   public static Image[][] altEyesImages = null;
   public static Image mouthImage = null;
   public static int[] spotX;
   public static int[] spotY;
   public static int[] spotScripts;
   public static byte[] spotTypes;
   public static int[] spotWidth;
   public static int[] spotHeight;
   public static int[] spotFrame;
   public static int[] spotState;
   public static int mapHeight;
   public static int background = -1;
   public static int scrollSpeedX;
   public static int scrollSpeedY;
   public static int scrollTargetX;
   public static int scrollTargetY;
   public static int cursorX;
   public static int cursorFrame;
   public static boolean textDone;
   public static boolean resumeGame = false;
   /**
    * Index of the chosen language, used for the carousel start and for the text resource id.
    */
   public static int language = 0;
   public static int scale = 72;
   public static boolean redrawAll = true;
   public static int fadeLevel = 100;
   public static short[] mapAnimation;
   public static Image closeupImage = null;
   public static Image[] closeupFrames = null;
   public static int mapHighlight = 0;
   /**
    * Labels of the ship items, indexed by item type minus 1; storyTexts replaces storyTitles while
    * a level is in progress.
    */
   public static String[] storyTitles;
   public static String[] storyTexts;
   public static boolean hideGuide = false;
   public static int closeupHighlight;
   public static boolean heroVisible;
   public static boolean guideVisible;
   public static boolean leftFaceVisible = true;
   public static boolean rightFaceVisible = true;
   public static boolean bubbleVisible = false;
   public static int bubbleX = 59;
   public static int bubbleY = 140;
   /**
    * Background colour of the face screen, set by opcode 17; speakerMode picks the name shown
    * under the frame, and a negative value shows none.
    */
   public static int faceMode = 0;
   public static int speakerMode = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte[] byteBuffer;
    private static byte[] extraBytes;
    public static int menuPosition = 0;
    public static int[] values;
    private static long seed;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int moves = 0;
    public static int pendingState = -1;
    public static int pointerX;
    public static int pointerY;
    public static int pressTimer = 0;
    public static int linkTimer = 0;
    public static int dragStartX = -1;
    public static int dragStartY = -1;
    public static int dragX;
    public static int dragY;
    public static int goalObject;
    public static int goalX;
    public static int goalY;
    public static int timeLimit;
    public static int[] specialObjects;
    public static int levelFlags;
    public static int pulseTick;
    /**
     * Pulse table from the level file, one entry per pulsing body: triggerable ones grow when
     * touched, and those with a period above 0 also grow every period steps; updatePulses shrinks
     * them back towards their base radius.
     */
    public static int[] pulseObjects;
    public static boolean[] pulseTriggerable;
    public static boolean[] pulseTriggered;
    public static int[] pulsePeriods;
    public static int[] pulseAmounts;
    public static int[] pulseBaseSizes;
    /**
     * Bodies of type 3, drawn by drawGrabbers as grab handles and grabbed through joint 16.
     */
    public static int[] grabberObjects;
    public static Image grabberImage;
    /**
     * Bonus-level state: pingObject is the body of type 13, pingTargets up to three bodies of type
     * 15, pingGroups three lists of up to six hidden bodies released one per life lost, and
     * pingLives and pingTimer the hit countdown.
     */
    public static int pingObject;
    public static int[] pingTargets;
    public static int[][] pingGroups;
    public static int pingLives;
    public static int pingTimer;
    public static Image[] pointyRollImages;
    public static Image[] pointyEyeImages;
    public static Image[] pointyMouthImages;
    public static Image[] birdLeftImages;
    public static Image[] birdRightImages;
    public static Image[] spiderImages;
    /**
     * Mover table from the level file, parallel arrays indexed by mover number; moverObjects gives
     * the body each entry drives.
     */
    public static int[] moverFrames;
    public static int linkedObject = -1;
    public static int moverTick;
    public static int[] moverObjects;
    public static boolean[] moverVertical;
    public static int[] moverVerticalIntervals;
    public static int[] moverVerticalSteps;
    public static boolean[] moverHorizontal;
    public static int[] moverHorizontalIntervals;
    public static int[] moverHorizontalSteps;
    public static int[] moverRanges;
    public static int[] moverDirections;
    public static int[] moverOriginX;
    public static int[] moverPhases;
    public static boolean[] moverRandomTurn;
    public static boolean[] moverActive;
    public static boolean[] moverIsBird;
    /**
     * Axis-aligned boxes with centre and half sizes in 16.16 units; movable bodies are pushed out
     * of them.
     */
    public static int blockCount;
    public static int[] blockX;
    public static int[] blockY;
    public static int[] blockHalfWidths;
    public static int[] blockHalfHeights;
    public static boolean[] blockAnimated;
    /**
     * Block animation table: which block, its minimum and maximum half sizes, the step per frame,
     * the pause and the state counter.
     */
    public static int[] animBlocks;
    public static int[] animMinHalfWidths;
    public static int[] animMaxHalfWidths;
    public static int[] animMinHalfHeights;
    public static int[] animMaxHalfHeights;
    public static int[] animSteps;
    public static int[] animPauses;
    public static int[] animStates;
    /**
     * The other world's block set, exchanged with the current one by swapBlockSets.
     */
    public static int altBlockCount;
    public static int[] altBlockX;
    public static int[] altBlockY;
    public static int[] altBlockHalfWidths;
    public static int[] altBlockHalfHeights;
    public static Image rocketImage;
    public static Image[] flameImages;
    public static int objCount;
    public static int[] objX;
    public static int[] objY;
    public static int[] objSize;
    public static int[] objPrevX;
    public static int[] objFlags;
    public static byte[] objTypes;
    public static boolean[] objSolid;
    public static boolean blockTouched;
    public static boolean pingFinished;
    /**
     * Colour of the second block pass in drawBlocks.
     */
    public static int blockColor = 16777215;
    public static int lookX;
    public static int lookY;
    public static short[] sineTable;
	public static int frameDelay = 0;
	public static int frameStep = 0;
	public static boolean soundMuted;
	public static int status;
	public static int step;
	private static long lastTime;
	public static int missCount;
	public static int ammo2;
	public static int cursorSpeed;
	/**
	 * Red level of the hero's face (100 to 200) while energy lasts. After energy runs out the
	 * death sequence lowers it by 3 per frame towards 0, fading the face.
	 */
	public static int fuel=200;
	public static int bombCount;
	/**
	 * 1 or -1, the last horizontal direction pressed; type 9 launch pads fire that way.
	 */
	public static int facing=1;
	public static int minY = -1000;
	/**
	 * Steps left of the player body's burst, started 130 frames after a launch: for 4 steps it
	 * grows by 15 units and shrinks flag-0x100 bodies it touches, then it is hidden at x -200
	 * units.
	 */
	public static int bonus=0;
	public static int activeIndex;
	/**
	 * Steps of upward push left after a jump; updatePlayer lifts body 0 on each.
	 */
	public static int jumpBoost=0;
	/**
	 * Original flags of the held body, -1 when nothing is held; touchBody stores them and
	 * releaseJoint puts them back.
	 */
	public static int grabbedFlags=-1;
	public static int keyIndex=-1;
	public static int[] jointTo;
	public static int[] jointType;
	public static int[] jointParam;
	public static int[] jointStrength;
	public static boolean[] jointEnabled;
	public static int particleCount;
	public static int[] questRewards;
	public static int[] posX;
	public static int[] bodySize;
	public static int[] prevX;
	public static int[] prevY;
	public static int[] bodyMass;
	public static int[] hudFrame;
	public static int[] musicDurations;
	public static int[] musicVolumes;
	public static int[] musicPans;
	public static int[] bonusTable;
	public static int[] bonusAmount;
   
	public static int gameState = 0;
	/**
	 * Background set 0 to 4 of the current level, chosen by setSelection; it also picks the planet
	 * picture and the level music.
	 */
	public static int selectedIndex = 0;
	/**
	 * World size in 16.16 units, read from the level file; mirrorX and the camera clamps depend on
	 * it.
	 */
	public static int worldWidth;
	public static int worldHeight;
	public static int gravityStrength;
	/**
	 * Set during a step when body 2 touches a solid body or a block; updateCollisions clears it at
	 * the start of each step.
	 */
	public static boolean onGround=false;
	/**
	 * Level being played: -2 while the ship file loads, -1 the holodeck, 0 to 24 the story levels;
	 * loadLevel gives the level number back after loading the ship.
	 */
	public static int currentLevel=0;
	public static int fontLineHeight = 33;
	/**
	 * Which world is swapped in: 0 the ship, 1 the level, -10 the carousel, -1 before any.
	 */
	public static int activeLevel=-1;
	/**
	 * The other world's size, gravity, friction and flags, exchanged by setMode.
	 */
	public static int savedWorldWidth=0;
	public static int savedWorldHeight=0;
	public static int savedGravity=0;
	public static int savedFriction=0;
	public static boolean savedOnGround=false;
	public static boolean savedLevelComplete=false;
	/**
	 * Slot of the scene music, -1 for none; playMusic compares it to avoid restarting music
	 * already set.
	 */
	public static int currentMusic=-1;
	/**
	 * Five background tiles of set hudAlpha; hudPositions and hudSizes are the back and front
	 * layer layouts (rows of tile indices) taken from modeLayouts and modeRewards.
	 */
	public static Image[] bgImages;
	public static int[][] hudPositions;
	public static int[][] hudSizes;
	/**
	 * Set whose tiles are loaded; unloadBackground sets -100 so the next drawBackground reloads.
	 */
	public static int hudAlpha;
	/**
	 * Vertical scroll ranges: the back layer's y runs from camMinA to camMaxA as the camera goes
	 * from the top of the world to the bottom, the front layer's from camMinB to bannerCount.
	 */
	public static int camMinA;
	public static int camMaxA;
	public static int camMinB;
	public static int bannerCount;
	/**
	 * Per background set, whether a front layer is drawn; set 4 has none.
	 */
	public static boolean hasFrontLayer=true;
	public static boolean[] frontLayerTable={true,true,true,true,false};
	/**
	 * Overlay per background set, taken by setSelection when the level names a set that does not
	 * exist and asks for a positive overlay; 1 is rain and 2 snow.
	 */
	public static int[] menuOrder={2,1,1,2,0};
	/**
	 * The valid background set numbers; setSelection checks the level's choice against them.
	 */
	public static int[] menuIndex={0,1,2,3,4};
	/**
	*	Camera position: camX/camY in pixels, cameraX/cameraY in fixed point
	*	(Highest bit = sign,next 15 = integer,lowest 16 = fractional)
	*/
	public static int camX;
	public static int camY;
	public static int cameraX;
	public static int cameraY;
	/**
	 * Camera tilt in degrees, kept in 0..359; drawPlayer uses it to pick which arm is drawn at the
	 * top.
	 */
	public static int cameraAngle;
	/**
	 * The other world's camera, exchanged by swapCamera.
	 */
	public static int savedCamX;
	public static int savedCamY;
	public static int savedCameraX;
	public static int savedCameraY;
	public static int savedCameraAngle;
	/** Text panel: 1 while shown */
	public static int dashCount;
	/**
	 * Index into dashImages of the speaker; 0 draws the portrait on the left, others on the right.
	 */
	public static int dashSpeaker;
	/**
	 * Number of text lines in the panel; the panel is 12 px plus 13 per line tall.
	 */
	public static int dashSpeed;
	/**
	 * Portrait animation counter, advanced once per word revealed.
	 */
	public static int dashCooldown;
	/**
	 * Time the panel opened, then the time the next word is due.
	 */
	public static long dashStartTime; 
	/**
	 * Characters of dashLabel revealed so far, passed to drawTextBox as its limit.
	 */
	public static int dashTime;
	public static String dashLabel;
	/**
	 * Set once the whole text is revealed; a script waiting for text then continues.
	 */
	public static boolean dashReady;
	public static Image[][] dashImages;    /* first index person, second index frames */
	/**
	 * -2 means nothing pending; -1 or above makes the next updateGame load that level.
	 */
	public static int pendingLevel = -2;
	/**
	 * Frames of the rocket drop-in: physics runs from 50, input from 100, and 120 skips the drop
	 * entirely.
	 */
	public static int dropInTimer = 0;
	/**
	 * Set after the first level load of the run; until then a load plays the respawn script.
	 */
	public static boolean firstLoadDone = false;
	/**
	 * Frames left of the death sequence, starting at 70; the level reloads when it reaches 0.
	 */
	public static int restartCountdown = 70;
	/**
	 * Steps run in the current level, used to time launches, blinking and the burst.
	 */
	public static int levelFrame = 0;
	/**
	 * Body with flag 0x20 touched last; its in-level script starts at the beginning of the next
	 * updateGame, and -1 means none.
	 */
	public static int hitIndex = -1;
	/* key sequences checked on key release */
	public static int[] comboKeys={8,16,8,16,2};
	public static int[] fireKeys={64,16,64,8,64,2};
	/**
	 * Positions reached in comboKeys and fireKeys; a wrong key release resets each to 0.
	 */
	public static int comboIndex=0;
	public static int fireIndex=0;
	public static boolean godMode = false;
	/**
	 * Cleared during the death sequence so the hero cannot be steered; a level load sets it again.
	 */
	public static boolean allowInput = true;
    public static int subMode = 0;
    public static int modeTimer = 0;
    public static final short[][] keyCodes = {{53, -5, -6}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    private static byte[] keyBuffer;
    private static byte[] previousKeyBuffer;
    private static int[] soundPriorities;
    public static int elapsed;
    public static int pressedKey;
    public static int[] valueTable;
    public static boolean lightsOn = true;
    /**
     * Switched by ship item 6; vibrate does nothing while it is off.
     */
    public static boolean vibrationEnabled = false;
    public static int[] randomSeeds;
    public static int screenHeight;
    public static Image overlayImage = null;
    public static boolean replayAvailable;
    public static int levelScore;
    public static int levelCount;
    public static int scoreCount;
    public static int unlockedLevels;
    /**
     * Exit point from the level file, x in shockwaveCenter and y in shockwaveRadius despite the
     * names; drawWorld draws the exit only while the second is above 0.
     */
    public static int shockwaveCenter;
    public static int shockwaveRadius;
    /**
     * Player health, 500 on each load. Hazards take 4000 at once, type-7 hits 170; at 0 or below
     * the death sequence runs and contacts stop being handled.
     */
    public static int energy;
    /**
     * levelFrame of the last launch; resetLevel sets -10000 so no launch counts as recent.
     */
    public static int lastShotFrame = -1000;
    public static int nextBlinkFrame = -1;
    public static boolean blinkOn = false;
    public static int powerTimer = 0;
    /**
     * Body of the launched player ball, index 5 in every level file.
     */
    public static int playerBody;
    public static int cameraTarget;
    /**
     * Frames after a type-7 hit during which no other hit counts and the face flashes black on odd
     * frames.
     */
    public static int hitCooldown = 0;
    /**
     * Last body let go; it cannot be grabbed again until another body is released or the level is
     * reset.
     */
    public static int releasedBody = -1;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static Image playerImage;
    public static int jointCount;
    public static int[] jointStart;
    public static int[] jointEnd;
    public static boolean[] jointVisible;
    public static boolean[] jointActive;
    public static int hitBody = -1;
    public static int levelWidth;
    public static int levelHeight;
    public static int[] bodyColors;
    /**
     * Bodies in the active world; body 0 is the hero's centre, 1 to 4 its arms and 5 the player
     * body.
     */
    public static int bodyCount;
    /**
     * Body positions in 16.16 units; prevX and prevY hold the previous step, and their difference
     * is the speed in the Verlet step.
     */
    public static int[] bodyX;
    public static int[] bodyY;
    public static int[] bodyRadius;
    public static int[] bodyPrevX;
    public static int[] bodyPrevY;
    /**
     * Body flag bits: 1 gravity, 2 solid, 4 drawn, 8 hazard, 0x10 ripple, 0x20 script trigger,
     * 0x80 marker, 0x100 white, 0x2000 wall, 0x4000 pulsing.
     */
    public static int[] bodyFlags;
    public static byte[] bodyType;
    public static boolean[] bodyMovable;
    /**
     * Weather of the level: 1 rain, 2 snow, drawn only in the level world.
     */
    public static int overlayMode = 0;
    public static int viewSpan;
    /**
     * Added to y each step for bodies with flag 1, in 16.16 units; 40000 is about 0.61 units per
     * step.
     */
    public static int gravity;
    public static boolean playerLanded;
    public static boolean controlsReversed = false;
    /**
     * True in level 24, which runs the ping logic in updateWorld, drawWorld and collide.
     */
    public static boolean bonusStage;
    public static int scriptState = 0;
    public static int levelNumber = 0;
    public static int solidColor = 16777215;
    public static int outlineColor = 16777215;
    public static int rippleColor = 16777215;
    public static int wallColor = 16777215;
    public static int hazardColor = 16729344;
    /**
     * Colour components the pulsing bodies sweep between over 1.6 s in drawWorld.
     */
    public static int pulseRedMin = 152;
    public static int pulseRedMax = 255;
    public static int pulseGreenMin = 36;
    public static int pulseGreenMax = 182;
    public static int pulseBlueMin = 16;
    public static int pulseBlueMax = 33;
    /**
     * Radius of the inner circle in a ripple (flag 0x10) body. Each absorbed contact adds half a
     * unit, and reaching the ripple body's radius completes the level.
     */
    public static int fillLevel = 0;
    /**
     * Draw lists built by loadLevel from body flags; drawWorld draws each group with a black pass
     * and a colour pass.
     */
    public static short[] hazardBodies;
    public static short[] whiteBodies;
    public static short[] wallBodies;
    public static short[] rippleBodies;
    public static short[] pulsingBodies;
    public static short[] markerBodies;
    public static short[] solidBodies;
    public static int playState = -1;
    public static int menuOffset;
    public static int loadTotal;
    /**
     * Toggled by the fireKeys sequence; while set, hazards and hits cost no energy.
     */
    public static boolean invincible = false;
    /**
     * Set by hideNotify so the next paused frame draws the overlay once.
     */
    public static boolean pauseRequested = false;
    /**
     * True until the first spinner draw after a load begins; drawLoadingSpinner then stops all
     * sound once.
     */
    public static boolean stopSoundsPending = true;
    /**
     * Red level of each of the 12 spinner segments; the lit segment gets 200 and all fade by 20
     * percent per draw.
     */
    public static int[] spinnerShades = new int[12];
    public static int spinnerIndex = 9;
    /**
     * Set by setColorAdjusted when the requested colour is black; the world circle and rect
     * helpers then draw 2 px larger per side, so a black pass before a colour pass leaves an
     * outline.
     */
    public static boolean drawingBlack = false;
    /**
     * Triplets of image index, x and y in ship px for drawSprites, read from the decor files with
     * the decor images.
     */
    public static short[] decorForeground;
    public static short[] decorBackground;
    public static Image[] shipDecor;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image[] shipIcons;
    public static Image[] shipIconsSelected;
    public static Image[] pistonImages;
    public static Image[] insideImages;
    public static Image insideLamp;
    public static Image windowImage = null;
    public static int pendingTouchType;
    /**
     * True only while redrawShip draws the scene, so item labels appear in the ship menu frame and
     * not in script frames.
     */
    public static boolean redrawing = false;

	public static int     state = 0;
	private static byte[] buffer;
	public static boolean defaultPortraits = true;
	public static int     keyStates;
	public static int     selectedLevel;
	public static int[]   slotValues;
	public static short[][] levelData;
	public static int[]   timers;
	public static int[][] tileGrid;
	public static int[][] collisionGrid;
	public static int[][] objectGrid;
	public static String[] messages;
	public static int     viewScale;
	public static boolean blinkEnabled;
	public static int     depth;
	public static int     layerCount;
	public static int[]   entityIds;
	public static int     entityCount;
	public static int[]   posY;
	public static byte[]  entityType;
	public static int     airControl;
	/**
	 * Share of the speed kept per step, in 16.16; 62000 is about 0.95.
	 */
	public static int     friction;
	public static int     fontOffsetY = 33;
	public static int     angle2 = -1;
	public static int     worldMinX;
	public static int     worldMaxX;
	public static int     worldMinY;
	public static int     worldMaxY;
	public static int     camTargetX;
	public static int     camTargetY;
	public static int     camTargetZ;
	public static int     camVelX;
	public static int     camVelY;
	/**
	 * View scale in percent from units to px, 72 normally; drawPlayer, drawSprites and drawScene
	 * scale by it, and several screens reset it to 72.
	 */
	public static int     ceilingY = 72;
	/**
	 * Fade level read by setColorAdjusted; the face features also hide at 50 or below and the
	 * carousel images at 20 or below.
	 */
	public static int     brightness = 100;
	public static short[] backgroundSprites;
	public static short[] backgroundTiles;
	public static Image[] decorImages;
	public static Image   arrowLeftImage;
	public static Image   arrowRightImage;
	public static Image[] cutsceneFrames;
	public static Image[] cutsceneBgs;
	public static Image[] cutsceneFx;
	public static Image[] backgroundImages;
	public static Image   cutsceneLogo;
	public static Image   panelImage = null;
	public static Image   backgroundImage = null;
	/**
	 * Radius of the flash ring at the ship lamp, 0 for none; set by script opcode 12.
	 */
	public static int     lampPulse = 0;
	public static String[] creditsNames;
	public static String[] creditsRoles;
	public static boolean creditsSkipped = false;

	// planet map (8 bit fixed point camera)
	public static int     mapX;
	/**
	 * mapX and mapY are the planet-map camera in 1/256 px, eased towards mapTargetX and mapTargetY
	 * by stepCamera; shipX, shipY, planetX and planetY are px in map space.
	 */
	public static int     mapY;
	public static int     mapTargetX;
	public static int     mapTargetY;
	public static int     shipX;
	public static int     shipY;
	public static int     planetX;
	public static int     planetY;
	/**
	 * Radius of the planet's ring, cycling 1 to 20; 0 hides the ring.
	 */
	public static int     planetPulse;
	public static boolean shipVisible;
	public static boolean planetVisible;
	public static Image   pointerImage;
	public static Image   planetImage;

	// intro
	public static int     introTimer;
	public static int     introCamX;
	public static int     introCamY;
	/**
	 * Scale used for the world during the celebration, raised one step every four frames in its
	 * last part.
	 */
	public static int     introCeiling;
	/**
	 * Title and second line of the celebration, strings 0 and 1 of group 5.
	 */
	public static String  gameTitle;
	public static String  gameVersion;

	/**
	 * Sine and cosine per whole degree times 1000, read from two resource files; sin and cos wrap
	 * the angle into 0..359 before reading.
	 */
	public static short[] sinTable;
	public static short[] cosTable;

	/**
	 * Four static-noise tiles and the tile last drawn at each of up to 49 spots, so drawFaceScreen
	 * never repeats a tile in place.
	 */
	public static Image[] staticImages;
	public static int[]   staticIds;

	// main menu face
	public static boolean staticEnabled = true;
	public static boolean wobbleEnabled = true;
	public static boolean showFrame = false;
	public static boolean blinkState = false;
	public static int     faceX = 59;
	public static int     faceY = 140;
	public static int     faceSize = 100;
	public static int     backgroundColor = 0;
	public static int     characterIndex = 0;
	/**
	 * Names shown under the face frame, indexed by speakerMode.
	 */
	public static String[] characterNames = { "Kachoo", "NikSak", "Rara", "Corakllquar", "Brad", "NotPing" };

	// carousel menu
	public static Image[] carouselImages;
	/**
	 * Carousel images, one per choice, and the two arrows.
	 */
	public static Image[] arrowImages;
	public static int     carouselState;
	/**
	 * Reference time of the carousel fades: the start of the fade-in, then the end of the
	 * fade-out.
	 */
	public static long    gameStartTime;
	/**
	 * Carousel rotation in degrees, 0..359; carouselStep is 360 divided by the number of choices,
	 * and carouselHalfStep half of that.
	 */
	public static int     carouselAngle;
	public static int     carouselStep;
	public static int     carouselHalfStep;
	public static int     carouselCount;
	/**
	 * Body of the central selector disc, placed after the anchors and balls.
	 */
	public static int     carouselSelectorId;
	/**
	 * Choice shown by image 0, so the returned index counts from the carousel's start choice.
	 */
	public static int     carouselOffset;
	/**
	 * Phase in degrees of the arrow pulse, 0..179.
	 */
	public static int     arrowPhase;

	/**
	 * Asks for a repaint and blocks until paint has run; paint only stores the Graphics, so this
	 * is what puts the game thread's drawing on screen.
	 */
	public final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	/**
	 * Nothing is drawn here; the game thread draws on the stored object between repaints.
	 */
	public final void paint(Graphics g)
	{
		graphics = g;
	}

	/**
	 * Switches to full-screen mode and records the instance; startGame must follow to begin the
	 * loop.
	 */
	public GameCanvas() throws IOException
	{
		setFullScreenMode(true);
		instance = this;
	}

	/**
	 * Zeroing the live key bits keeps keys held while hidden from staying down afterwards.
	 * updatePlayers runs after markAllStop so the stop takes effect before requestPause.
	 */
	public final void hideNotify()
	{
		liveKeys = 0;
		paused = true;
		markAllStop();
		updatePlayers();
		requestPause();
	}

	/**
	 * Does nothing; the pause set by hideNotify lasts until the player presses bit 1.
	 */
	public final void showNotify(){}

	/**
	 * Keeps the MIDlet and starts the game thread on run at normal priority; meant to be called
	 * once.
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
		// All drawing assumes a 128 by 160 screen, whatever the real canvas size.
		setClip(0, 0, 128, 160);
		runStateLoop();
		// The app exits as soon as runStateLoop returns.
		midlet.exit();
	}

	public static final void render()
	{
		drawWorld(true);
	}

	/**
	 * Call once per frame. It moves the previous frame's bits into previousKeyState and takes a
	 * snapshot of the live bits. Soft-key bits are then dropped from the live set even if the key
	 * is still held.
	 */
	public static final void updateKeys() {
		// The short sleep gives the event thread a chance to deliver keys before the snapshot.
		sleep(5);
		previousKeyState = keyState;
		// Copying and clearing under the same lock as the key callbacks means a press arriving
		// between the two steps cannot be lost.
		synchronized (instance) {
			keyState = liveKeys;
			liveKeys &= ~latchedKeys;
			latchedKeys = 0;
		}
	}

	// maps a key code to its bit in the key state; unknown keys map to bit 20
	private static int keyMask(int keyCode) {
		// The first matching row wins; each listed code appears in one row only.
		for (int i = 0; i < keyMap.length; i++)
			for (int j = 0; j < keyMap[i].length; j++)
				if (keyCode == keyMap[i][j])
					return 1 << i;
		return 1048576;
	}

	/**
	 * Runs on the event thread, synchronized on the instance like the snapshot in updateKeys.
	 */
	public final synchronized void keyPressed(int keyCode) {
		liveKeys |= keyMask(keyCode);
		super.keyPressed(keyCode);
		// Soft keys also set their own bit (0 or 2) and bit 11 or 12, both live and latched. A press
		// and release that fall between two updateKeys calls still show up for one frame.
		if (keyCode == -6) {
			latchedKeys |= 1;
			latchedKeys |= 2048;
			liveKeys |= 2048;
		}
		if (keyCode == -7) {
			latchedKeys |= 4;
			latchedKeys |= 4096;
			liveKeys |= 4096;
		}
	}

	/**
	 * Clears only this code's bit; a latched soft-key bit stays until the next updateKeys clears
	 * it.
	 */
	public final synchronized void keyReleased(int keyCode) {
		liveKeys &= ~keyMask(keyCode);
		super.keyReleased(keyCode);
	}

	/**
	 * Any one bit of key being set counts, so a mask such as 0x110 is down when either of its keys
	 * is.
	 */
	public static final boolean isKeyDown(int key) {
		if ((keyState & key) > 0) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * For a mask, a press counts only if none of its bits was set the frame before.
	 */
	public static final boolean isKeyJustPressed(int key) {
		if (((keyState & key) > 0) && ((previousKeyState & key) == 0)) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * For a mask, a release counts only once all its bits are up; -1 matches any key released this
	 * frame.
	 */
	public static final boolean isKeyJustReleased(int key) {
		if (((previousKeyState & key) > 0) && ((keyState & key) == 0)) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Held keys read as neither down nor just pressed until released and pressed again, since no
	 * new keyPressed arrives for them.
	 */
	public static final void clearKeys() {
		keyState = previousKeyState = liveKeys = latchedKeys = 0;
	}

	// rebuilds a complete PNG file from a packed image and the stored header template
	public static final byte[] buildPng(byte[] packed, short paletteId) {
		if (pngTemplate == null) {
			pngTemplate = loadBytes((short)-8473);
		}
		// Must run first. It fills imageFlags, paletteCount, imageChecksum and paletteBytes for the
		// palette entry.
		initPng(paletteId);
		// Bits 0 and 1 of the first byte must both be set; any other packed format gives null.
		if ((packed[0] & 0x3) != 3) {
			return null;
		}
		// i is the length of the compressed data, which starts at byte 18 of the packed entry.
		int i = packed.length - 18;
		// Output length: 33 bytes of signature and header, 12 bytes framing the palette plus 3 per
		// colour, 13 optional template bytes, 12 framing the data plus the data and 4 more bytes,
		// and 12 closing bytes. Example: 16 colours, flag bit 0 clear and a 1000-byte entry give i
		// = 982 and 33 + 12 + 48 + 12 + 982 + 4 + 12 = 1103 bytes.
		byte[] arrayOfByte1 = new byte[33 + 12 + paletteCount * 3 + 13 * (imageFlags & 0x1) + 12 + i + 4 + 12];
		System.arraycopy(pngTemplate, 0, arrayOfByte1, 0, 29);
		// Packed bytes 2-3 and 4-5 fill the low halves of the header's width and height fields,
		// and bytes 6-9 the four bytes closing the header.
		System.arraycopy(packed, 2, arrayOfByte1, 18, 2);
		System.arraycopy(packed, 4, arrayOfByte1, 22, 2);
		System.arraycopy(packed, 6, arrayOfByte1, 29, 4);
		// Palette block: a length of 3 per colour, type bytes from the template, the RGB triples
		// and the int read by initPng.
		System.arraycopy(intToBytes(paletteCount * 3), 0, arrayOfByte1, 33, 4);
		System.arraycopy(pngTemplate, 42, arrayOfByte1, 37, 4);
		System.arraycopy(paletteBytes, 0, arrayOfByte1, 41, paletteBytes.length);
		int j = 41 + paletteBytes.length;
		System.arraycopy(intToBytes(imageChecksum), 0, arrayOfByte1, j, 4); j += 4;
		// Flag bit 0 copies a 13-byte block from the template right after the palette.
		if ((imageFlags & 0x1) == 1) {
			System.arraycopy(pngTemplate, 29, arrayOfByte1, j, 13); j += 13;
		}
		// Data block: length i + 4 covers the data plus packed bytes 14-17 placed after it; packed
		// bytes 10-13 follow as its closing bytes.
		System.arraycopy(intToBytes(i + 4), 0, arrayOfByte1, j, 4);
		System.arraycopy(pngTemplate, 46, arrayOfByte1, j + 4, 4);
		System.arraycopy(packed, 18, arrayOfByte1, j + 8, i);
		int k = j + (i + 8);
		System.arraycopy(packed, 14, arrayOfByte1, k, 4);
		System.arraycopy(packed, 10, arrayOfByte1, k + 4, 4);
		// The last 12 template bytes end the file.
		System.arraycopy(pngTemplate, 52, arrayOfByte1, k + 8, 12);
		// The palette is consumed; initPng must run again before the next build.
		paletteBytes = null;
		System.gc();
		return arrayOfByte1;
	}

	/**
	 * Big-endian: 258 gives 00 00 01 02.
	 */
	public static final byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = ((byte)(value >> 24 & 0xFF));
		bytes[1] = ((byte)(value >> 16 & 0xFF));
		bytes[2] = ((byte)(value >> 8 & 0xFF));
		bytes[3] = ((byte)(value & 0xFF));
		return bytes;
	}

	/**
	 * Positions the shared reader at the palette entry and reads it whole, so it must run directly
	 * before buildPng uses the fields. A stored count byte of 15 means 16 colours and 48 palette
	 * bytes.
	 */
	public static final void initPng(short paletteId) {
		seek(paletteId);
		imageFlags = readByte();
		paletteCount = readUnsignedByte() + 1;
		imageChecksum = readInt();
		paletteBytes = new byte[paletteCount * 3];
		readBytes(paletteBytes, 0, paletteBytes.length);
	}

	/**
	 * Both entries are looked up by the CRC-16 hash of their names, the keys head.bfc indexes them
	 * by.
	 */
	public static final Image loadImageByName(String imageName, String paletteName) {
		return loadImage(crc16(imageName), crc16(paletteName));
	}

	public static final Image loadImage(short imageId, short paletteId) {
		return loadImageWithPalette(imageId, paletteId);
	}

	/**
	 * Entries that start with the PNG signature bytes 0x89 and 'P' go to createImage as they are.
	 * Others are rebuilt with paletteId, narrowed to short, as the palette entry. The rebuild
	 * happens when either byte differs.
	 */
	public static final Image loadImageWithPalette(short imageId, int paletteId) {
		Image image = null;
		byte[] data;
		// getBytes returns the cached array when there is one, so cacheable images are read from
		// the pack only once.
		if ((data = getBytes(imageId)) == null) {
			return null;
		}
		if ((data[0] != -119) || (data[1] != 80)) {
			data = buildPng(data, (short)paletteId);
		}
		image = Image.createImage(data, 0, data.length);
		// Frees the packed and rebuilt buffers before the next load, with a short pause after the
		// collection request.
		System.gc();
		sleep(10L);
		return image;
	}

	/**
	 * Ends every frame in this order: sound requests are applied, the transition is drawn over the
	 * frame, keys are sampled for the next frame, soft-key labels are drawn on top, the frame is
	 * shown, and the loop is held to at least 45 ms. A screen's drawing must be done before it is
	 * called.
	 */
	public static final void endFrame(){
		updatePlayers();
		updateTransition();
		updateKeys();
		drawSoftKeys();
		flushScreen();
		waitForFrame();
	}

	/**
	 * Interruption is swallowed, so callers simply continue early.
	 */
	public static final void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Asks for a collection, then yields up to ten times and stops as soon as free memory reads
	 * lower than before the request.
	 */
	public static final void collectGarbage()
	{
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
		frameTime = currentTime();
		// Example: a frame that took 30 ms sleeps 15 more; one that took 60 ms does not sleep at
		// all.
		if (frameTime - lastFrameTime < 45L) {
			sleep(45L - (frameTime - lastFrameTime));
		}
		lastFrameTime = currentTime();
	}

	/**
	 * Writes data as record 1, adding it when the store is empty and replacing it otherwise. Any
	 * failure is ignored, so a failed save leaves the old record in place.
	 */
	public static final void saveRecord(byte[] data)
	{
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(recordStoreName, true)) != null) {
				try {
					if (store.getNumRecords() == 0) {
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(1, data, 0, data.length);
					}
				} finally {
					store.closeRecordStore();
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns null when the store or record 1 cannot be read; the store is created if missing, and
	 * reading record 1 from an empty store ends in the catch and gives null.
	 */
	public static final byte[] loadRecord()
	{
		byte[] data = null;
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(recordStoreName, true)) != null) {
				try {
					data = store.getRecord(1);
				} finally {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {}
		return data;
	}

   public static final void saveState() {
      // Layout is pickupTotal (4 bytes), chapter (4), storyFlipped (1), with ints little-endian;
      // loadState reads the same order. For example, 258 is stored as 02 01 00 00.
      byte[] saveData = new byte[9];
      int saveIdx = 0;

      // pickupTotal: 4 bytes (int, little-endian)
      saveData[saveIdx++] = (byte)(pickupTotal & 0xFF);
      saveData[saveIdx++] = (byte)((pickupTotal >> 8) & 0xFF);
      saveData[saveIdx++] = (byte)((pickupTotal >> 16) & 0xFF);
      saveData[saveIdx++] = (byte)((pickupTotal >> 24) & 0xFF);

      // chapter: 4 bytes (int, little-endian)
      saveData[saveIdx++] = (byte)(chapter & 0xFF);
      saveData[saveIdx++] = (byte)((chapter >> 8) & 0xFF);
      saveData[saveIdx++] = (byte)((chapter >> 16) & 0xFF);
      saveData[saveIdx++] = (byte)((chapter >> 24) & 0xFF);

      // storyFlipped: 1 byte (0 or 1)
      saveData[saveIdx++] = (byte)(storyFlipped ? 1 : 0);

      saveRecord(saveData);
   }
   /**
    * Returns false with nothing changed when there is no record. A record too short ends in the
    * catch and returns false after the fields read so far have been set.
    */
   public static final boolean loadState() {
      byte[] saveData = loadRecord();
      if (saveData == null) return false;

      int saveIdx = 0;
      try {
         // pickupTotal: 4 bytes (int, little-endian)
         pickupTotal = (saveData[saveIdx++] & 0xFF)
                     | ((saveData[saveIdx++] << 8) & 0xFF00)
                     | ((saveData[saveIdx++] << 16) & 0xFF0000)
                     | ((saveData[saveIdx++] << 24) & 0xFF000000);

         // chapter: 4 bytes (int, little-endian)
         chapter = (saveData[saveIdx++] & 0xFF)
                  | ((saveData[saveIdx++] << 8) & 0xFF00)
                  | ((saveData[saveIdx++] << 16) & 0xFF0000)
                  | ((saveData[saveIdx++] << 24) & 0xFF000000);

         // storyFlipped: 1 byte
         storyFlipped = (saveData[saveIdx++] == 1);

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Resets every sound table for slotCount slots and must run before any other sound call, since
    * they all index these arrays; updatePlayers checks playRequested for null. slotTypes 999 marks
    * a slot with no type yet.
    */
   public static final void initSlots(int slotCount) {
      soundSlotCount = slotCount;
      playRequested = new boolean[slotCount];
      stopRequested = new boolean[slotCount];
      justLoaded = new boolean[slotCount];
      spriteTypes = new int[slotCount];
      loopCounts = new int[slotCount];
      slotTypes = new int[slotCount];
      activeSlot = -1;	
      sampledPlayers = new Player[slotCount];
      midiPlayers = new Player[slotCount];
      midiCount = 0;
      sampledCount = 0;
      soundNames = new String[slotCount];
      
      for(int slot = 0; slot < soundSlotCount; ++slot) {
         playRequested[slot] = false; 
         stopRequested[slot] = false;
         justLoaded[slot] = false; 
         spriteTypes[slot] = 5;
         loopCounts[slot] = 1; 
         slotTypes[slot] = 999; 
         sampledPlayers[slot] = null;
         midiPlayers[slot] = null;
      }
   }  
   
   /**
    * Records the file name and type of a sound slot without loading it.
    * Returns status code: -1=no name, -2=already loaded, -3=out of range, otherwise -4.
    */
   public static final int prepare(int slot, String name, int type, int priority) {
      if(slot >= soundSlotCount) return -3;
      if(isLoaded(slot)) return -2;
      if(name == null) return -1;
      if(showLoading) drawLoadingSpinner();
      
      // Only the type and name are recorded; updatePlayers loads the file when the slot is first
      // played.
      slotTypes[slot] = type;
   
      if(!name.equals(soundNames[slot])) {
         soundNames[slot] = name; 
      }

      return -4;
   }  
   
   /**
    * Loads a sound file into a slot. Handles multiple audio formats.
    * Supports: MIDI (.mid), WAV (.wav), AMR (.amr), MP3 (.mp3)
    * Returns status code: 0=success, -1=error, -2=already loaded, -3=out of range, -4=busy
    */
   public static final int loadSound(int slot, String name, int type, int priority) {
      if(slot >= soundSlotCount) return -3;
      if(isLoaded(slot)) return -2;
      if(name == null) return -1;
      if(showLoading) drawLoadingSpinner();
      
      slotTypes[slot] = type;
   
      if(!name.equals(soundNames[slot])) {
         soundNames[slot] = name; 
      }

      String path = "";
      InputStream audioStream = null;

      // activeCount counts realized players, and with one already loaded the call refuses with -4.
      // loadSounds therefore realizes only its first slot; the others keep name and type and are
      // loaded by updatePlayers once the loaded player has been released.
      if(activeCount >= 1) return -4;
      
      Player newPlayer = null;
      try {
         // The type picks file extension and MIME type: 6 wav, 7 amr, 8 mp3, 1 and 2 mid. Any
         // other type leaves newPlayer null, and the realize call then throws into the -1 path.
         if(type == 6) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".wav").toString());
            sampledPlayers[slot] = Manager.createPlayer(audioStream, "audio/x-wav");
            newPlayer = sampledPlayers[slot];
         }
         if(type == 7) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".amr").toString());
            sampledPlayers[slot] = Manager.createPlayer(audioStream, "audio/amr");
            newPlayer = sampledPlayers[slot];
         }
         if(type == 8) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mp3").toString());
            sampledPlayers[slot] = Manager.createPlayer(audioStream, "audio/mp3");
            newPlayer = sampledPlayers[slot];
         }
         // Load MIDI (.mid) as sp-midi or plain midi
         if(type == 2) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
            midiPlayers[slot] = Manager.createPlayer(audioStream, "audio/sp-midi");
            newPlayer = midiPlayers[slot];
         } 
         if(type == 1) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
            midiPlayers[slot] = Manager.createPlayer(audioStream, "audio/midi");
            newPlayer = midiPlayers[slot];
         } 

         // Realize player and wait for it to be ready
         newPlayer.realize();

         while(newPlayer.getState() != Player.REALIZED) sleep(30L);

         // justLoaded makes the next updatePlayers pass skip starting this slot, so playback
         // begins one frame later.
         ++activeCount;
         justLoaded[slot] = true;
         return 0;
      } catch(Exception exc) {
         if(newPlayer != null) {
            newPlayer.close();
            sampledPlayers[slot] = null;
            midiPlayers[slot] = null;
            slotTypes[slot] = 999;
            soundNames[slot] = "";
         } 
         return -1;
      }
   }  
   
   
   /**
    * Unloads a sound/music player and frees its resources.
    * Updates the appropriate music or MIDI slot counter.
    */
   public static final void releaseSound(int slot) {
      Player tmpPlayer = null; 

      // Take the player from whichever array holds one
      if(sampledPlayers[slot] != null) { 
         tmpPlayer = sampledPlayers[slot]; 
         --sampledCount;
      }
      if(midiPlayers[slot] != null) { 
         tmpPlayer = midiPlayers[slot];
         --midiCount;
      }

      // Close and deallocate the player
      if(tmpPlayer != null) {
         tmpPlayer.close();
         // Waits in 30 ms steps until the player reports CLOSED before clearing the slot and the
         // count.
         while(tmpPlayer.getState() != Player.CLOSED) {
            sleep(30L);
         }
         midiPlayers[slot] = null;
         sampledPlayers[slot] = null;
         --activeCount;
      }  
   }
   
   /**
    * Checks whether a player exists in the slot.
    */
   public static final boolean isLoaded(int slot) {
      if(sampledPlayers[slot] != null) return true;
      if(midiPlayers[slot] != null) return true;

      return false;
   }
   
   /**
    * Checks whether a slot is playing or has a pending play request.
    * A type of -1 matches any type.
    */
   public static final boolean isPlaying(int slot, int type) {
      if(!soundEnabled) return false;

      boolean isPlaying = false;
      if(type == slotTypes[slot] || type == -1) {
         // A queued play request counts as playing only when the type matches the slot's type or
         // is -1.
         if(playRequested[slot]) return true;
      }

      // Types 6, 7 and 8 check only the sampled-audio array and types 1 and 2 only the MIDI
      // array. With -1 both are checked, and a slot holds at most one player.
      if(type == 6 || type == 7 || type == 8 || type == -1) {
         if(sampledPlayers[slot] != null)
            isPlaying = sampledPlayers[slot].getState() == Player.STARTED;
      }
      if(type == 1 || type == 2 || type == -1) {
         if(midiPlayers[slot] != null)
            isPlaying = midiPlayers[slot].getState() == Player.STARTED;
      }  

      return isPlaying;
   }  
   
   /**
    * Requests playback of a slot with the given loop count.
    * Returns false if the request is rejected.
    */
   public static final boolean requestPlay(int slot, int loopCount) {
      // With sound off the request is accepted but nothing is queued.
      if(!soundEnabled) return true;

      // A request within 100 ms of the last one that passed this check is refused, whatever the
      // slot; passing restarts the 100 ms even when a later check refuses.
      if(GameCanvas.currentTime() - startTime < 100L) return false;
      startTime = GameCanvas.currentTime();

      if(isPlaying(slot, -1)) return false;

      int count = 0;
      // A sampled sound (wav/amr/mp3) only plays when no other sound is playing
      if(slotTypes[slot] == 6 || slotTypes[slot] == 7 || slotTypes[slot] == 8) {
         // Example: with a MIDI slot playing, a wav request is refused here; a MIDI request skips
         // this check, and updatePlayers stops the other slot when it starts.
         for(int pos = 0; pos < soundSlotCount; ++pos) {
            if(isPlaying(pos, slotTypes[pos])) ++count;
         }
         if(count >= 1) return false;
      }

      playRequested[slot] = true;
      loopCounts[slot] = loopCount;

      return true;
   }
   
   /**
    * Marks all sounds for stopping.
    */
   public static final void markAllStop() {
      if(!soundEnabled) return;

      for(int pos = 0; pos < soundSlotCount; ++pos)
         stopRequested[pos] = true;
   }  

   /**
    * Stops a slot's player and rewinds it; with checkPlaying only if it is playing.
    */
   private static void stopSlot(int slot, boolean checkPlaying) {
      Player tmpPlayer = null;

      if(midiPlayers[slot] != null)
         tmpPlayer = midiPlayers[slot];
      else
         tmpPlayer = sampledPlayers[slot];

      try {
         try {
            if(tmpPlayer != null) {
               if(checkPlaying) {
                  if(tmpPlayer.getState() == Player.STARTED) { 
                     tmpPlayer.stop(); 
                     tmpPlayer.setMediaTime(0L); 
                  } 
               } else {
                  tmpPlayer.stop();
                  tmpPlayer.setMediaTime(0L);
               }
            }
         }
         catch(IllegalStateException ex1) {}
      } catch(MediaException ex2) {};
   }
   
   /**
    * Updates all sound players.
    * Processes stop and play requests.
    */
   public static final void updatePlayers() {
      if(!soundEnabled || playRequested == null) return;

      // Each slot in turn: stop requests first, then play requests, then loading and starting.
      for(int tmpSlot = 0; tmpSlot < soundSlotCount; ++tmpSlot) {
         if(stopRequested[tmpSlot]) {
            // STOP request found
            stopRequested[tmpSlot] = false; 
            stopSlot(tmpSlot, false);

            // Stopping also releases the player unless the type is 0, so a stopped sound is loaded
            // again the next time it plays.
            if(slotTypes[tmpSlot] != 0) releaseSound(tmpSlot);

            if(activeSlot == tmpSlot) activeSlot = -1;		
         } 

         if(playRequested[tmpSlot]) { 
            // PLAY request found
            if(activeSlot != -1) {
               // Another slot was started: stop it
               if(tmpSlot != activeSlot) {
                  // Stop the other player first
                  stopSlot(activeSlot, false);

                  playRequested[activeSlot] = false;
                  if(slotTypes[activeSlot] != 0) {
                     releaseSound(activeSlot);
                  }
                  activeSlot = -1;
               } 
            } else {
               // No active slot: stop all others and wait until they are silent
               int busyFlag = 0;
               for(int p = 0; p < soundSlotCount; ++p) {
                  if(p != tmpSlot) {
                     stopSlot(p, false);

                     // Release the player
                     if(slotTypes[p] != 0) releaseSound(p);

                     playRequested[p] = false;
                  }
               }
               busyFlag = 1;
               // busyFlag starts at 1 so the check runs at least once; the wait ends when a full
               // pass finds no other slot playing.
               while(busyFlag != 0) {
                  // Wait for all players to stop
                  for(int p = 0; p < soundSlotCount; ++p) {
                     if(p != tmpSlot && isPlaying(p, -1)) {
                        busyFlag = 1;
                        break;
                     }
                     busyFlag = 0;
                  }
                  sleep(5L);
               }
            } 
         } 

         // Now handle actual player operations
         if(!isLoaded(tmpSlot)) {
            if(slotTypes[tmpSlot] != 0 && playRequested[tmpSlot]) {
               // Deferred loading when needed for playback
               boolean savedShowLoading = showLoading;
               showLoading = false;

               loadSound(tmpSlot, soundNames[tmpSlot], slotTypes[tmpSlot], 0);

               showLoading = savedShowLoading;
            } else {
               continue;
            } 
         } 

         Player tmpPlayer = null;

         if(midiPlayers[tmpSlot] != null)
            tmpPlayer = midiPlayers[tmpSlot];
         else
            tmpPlayer = sampledPlayers[tmpSlot];

         // A slot loaded in this pass is left for the next one, so its play request is served a
         // frame later.
         if(justLoaded[tmpSlot]) {
            justLoaded[tmpSlot] = false;
         } else if(playRequested[tmpSlot]) {
            playRequested[tmpSlot] = false;

            try {
               // PLAY: Start playback 
               if(tmpPlayer != null && tmpPlayer.getState() != Player.STARTED) {
                  // loopCounts holds what requestPlay was given: -1 repeats without end (scene
                  // music), 1 plays once (jingles).
                  tmpPlayer.setLoopCount(loopCounts[tmpSlot]);

                  tmpPlayer.start();

                  // The started slot becomes activeSlot; a later play request for another slot
                  // stops and releases it first.
                  activeSlot = tmpSlot;
               }

            } catch(MediaException exc) {}
         }  
      }
   }  
   
   /**
    * Finds the index of a resource by its ID.
    */
   public static final int indexOf(short id) {
      // Linear search over the index read from head.bfc; ids are CRC-16 hashes of names, so of two
      // names with the same hash only the first entry is found.
      for(int index = 0; index < count; index++) {
         if(ids[index] == id) return index;
      }
      return -1;  // -1 if not found
   }   /** Initializes the resource cache array. */
   public static final void initCache(int size) { 
      cache = new byte[size][]; 
      cached = false; 
   }  /** Reads current resource into cache. */
   public static final void readIntoCache(int resourceIdx) { 
      try { 
         currentIndex = resourceIdx; 
         cached = true; 
         cachePosition = 0; 
         cache[resourceIdx] = new byte[chunkSize]; 
         int offset = 0; 
         int remaining = chunkSize;
         // read may deliver fewer bytes than asked, so it loops until chunkSize bytes are in.
         while(remaining > 0) {
            int read = dataStream.read(cache[resourceIdx], offset, remaining); 
            remaining -= read; 
            offset += read; 
         } 
         // Entries that share file and offset share one array, so a later seek to any of them is
         // served from the cache.
         for(int j = 0; j < count; j++) 
            if(j != resourceIdx && fileOffsets[j] == fileOffsets[resourceIdx] && fileIds[j] == fileIds[resourceIdx]) 
                  cache[j] = cache[resourceIdx]; 
         // readIntoCache took chunkSize bytes from the stream, so the tracked position moves with
         // it. seek compares this position against fileOffsets.
         streamPosition += chunkSize; 
      } catch(Exception e) {} 
   }  /** Loads resource index from head.bfc. */
   public static final void loadHeader() { 
      currentFileId = -1; 
      streamPosition = 0; 
      // The table must exist before the first crc16, since every name lookup hashes through it.
      buildCrcTable(); 
      try { 
         String filePath = "/head.bfc"; 
         dataStream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath)); 
         int resourceCount;
         // Layout: a 2-byte count, then 12 bytes per entry: 2-byte id, flag byte, 3-byte offset,
         // file number byte and 3-byte size, all big-endian. Example: offset bytes 01 00 20 give
         // 65568.
         count = resourceCount = dataStream.readUnsignedShort(); 
         ids = new short[resourceCount]; 
         flags = new byte[resourceCount]; 
         fileOffsets = new int[resourceCount]; 
         fileIds = new byte[resourceCount]; 
         chunkSizes = new int[resourceCount]; 
         for(int entryIdx = 0; entryIdx < resourceCount; entryIdx++) { 
            ids[entryIdx] = (short)dataStream.readUnsignedShort(); 
            flags[entryIdx] = dataStream.readByte(); 
            fileOffsets[entryIdx] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte(); 
            fileIds[entryIdx] = (byte)dataStream.readUnsignedByte(); 
            chunkSize = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte(); 
            chunkSizes[entryIdx] = chunkSize; 
         } 
      } catch(Exception e) {} 
      // The head.bfc stream stays open as dataStream with currentFileId -1, so the first seek
      // opens the right data file.
      initCache(count);
   }   public static final void buildCrcTable() { for(int i = 0; i < 256; i++) { int crc = 0, val = i << 8; for(int j = 0; j < 8; j++) { int feedback; if(((crc ^ val) & 0x8000) != 0) feedback = (crc << 1) ^ crcPoly; else feedback = crc << 1; val <<= 1; crc = feedback & 0xFFFF; } crcTable[i] = crc; } }  public static final short crc16(String str) { int crc = 0xFFFF; for(int i = 0; i < str.length(); i++) { char c; byte hi = (byte)((c = str.charAt(i)) >> 8); crc = ((crc << 8) ^ crcTable[(hi ^ (crc >> 8)) & 0xFF]) & 0xFFFF; byte lo = (byte)(c & 0xFF); crc = ((crc << 8) ^ crcTable[(lo ^ (crc >> 8)) & 0xFF]) & 0xFFFF; } return (short)(crc & 0xFFFF); }  /** Loads resource data. */
   /**
    * Always returns a fresh array, copying from the cache when the entry is cached; an unknown id
    * gives null.
    */
   public static final byte[] loadBytes(short id) { 
      if(!seek(id)) return null; 
      byte[] result = new byte[chunkSize]; 
      readBytes(result, 0, chunkSize); 
      return result; 
   }
   /**
    * Returns the cached array itself when there is one, so callers must not change it; otherwise a
    * fresh copy is read.
    */
   public static final byte[] getBytes(short id) { 
      int idx; 
      if((idx = indexOf(id)) < 0) return null; 
      if(cache[idx] != null) return cache[idx]; 
      return loadBytes(id); 
   }
   /** Reads a resource as an array of 16-bit values by filename (computes CRC). */
   public static final short[] readShortArray(String filename) { 
      // crc16 feeds each char as two bytes, high first, through the 0x1021 table starting from
      // 0xFFFF, so the hash depends on exact case and extension.
      return readShortArray(crc16(filename)); 
   }
   /**
    * Big-endian and signed; from the stream a read failure gives -1, but the position still
    * advances by 2.
    */
   public static final short readShort() { 
      if(cached) { 
         short value = (short)(cache[currentIndex][cachePosition] << 8 | cache[currentIndex][cachePosition + 1] & 0xFF); 
         cachePosition += 2; 
         return value; 
      } 
      streamPosition += 2; 
      try { return dataStream.readShort(); } catch(Exception e) { return -1; } 
   }   /** Reads a resource as an array of 16-bit values. */
   public static final short[] readShortArray(short id) { 
      if(!seek(id)) return null; 
      // An odd entry size drops its last byte; a 720-byte entry gives 360 values.
      short[] array = new short[chunkSize / 2]; 
      for(int i = 0; i < array.length; i++) array[i] = readShort(); 
      return array; 
   }
   /** Reads 32-bit integer array by filename (computes CRC). */
   public static final int[] readIntArray(String filename) { 
      return readIntArrayById(crc16(filename)); 
   }
   /** Reads a resource as an array of 32-bit integers. */
   public static final int[] readIntArrayById(short id) { 
      if(!seek(id)) return null; 
      // chunkSize / 4 values; bytes beyond a multiple of 4 are left unread.
      int[] array = new int[chunkSize / 4]; 
      for(int i = 0; i < array.length; i++) array[i] = readInt(); 
      return array; 
   }
   /**
    * Opens a resource file for reading.
    * First tries to look up by CRC-16 hash in resource index.
    * Falls back to opening directly as a resource file if not found.
    */
   public static final boolean openResource(String filename) {
      // First try to find file in resource index by hash
      short hash = crc16(filename);
      if(seek(hash)) return true;
      
      // If not in resources, try opening directly from JAR
      try {
         InputStream stream = null;
         if((stream = filename.getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString())) == null)
         {
            return false;
         }
         // closeStream clears currentFileId, so the next seek reopens its .bfc file instead of
         // skipping inside this stream.
         if(dataStream != null) closeStream();
         dataStream = new DataInputStream(stream);
         return true;
      } catch(Exception e) { return false; }
   }
   /** Positions the reader at a resource; returns false if it cannot be found. */
   public static final boolean seek(short id) { 
      if(showLoading) drawLoadingSpinner(); 
      int idx;
      currentIndex = idx = indexOf(id); 
      cachePosition = 0; 
      cached = false; 
      // A cached entry needs no stream work; reads then come from the cache starting at 0.
      if(idx >= 0 && cache[idx] != null) { 
         chunkSize = chunkSizes[idx]; 
         cached = true; 
         return true; 
      } 
      if(idx != -1) { 
         chunkSize = chunkSizes[idx]; 
         // Still in the right file and not yet past the entry, so skip forward. Streams cannot go
         // back, so an earlier offset reopens the file from the start.
         if(currentFileId == fileIds[idx] && streamPosition <= fileOffsets[idx]) { 
            skipBytes(fileOffsets[idx] - streamPosition); 
            // A flag byte with bit 7 clear (non-negative as a byte) caches the entry on its first
            // read.
            if(flags[idx] >= 0 && cache[idx] == null) readIntoCache(idx); 
            return true; 
         } 
         try { 
            if(dataStream != null) closeStream(); 
            // Files are named by their number: file 3 is /3.bfc.
            dataStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileIds[idx]).append(".bfc").toString())); 
            // skip may skip less than asked, so it loops until the offset is reached.
            for(int left = fileOffsets[idx]; left > 0; ) left -= (int) dataStream.skip(left); 
            currentFileId = fileIds[idx]; 
            streamPosition = fileOffsets[idx]; 
            if(flags[idx] >= 0 && cache[idx] == null) readIntoCache(idx); 
            return true; 
         } catch(Exception e) { 
            return false; 
         } 
      } 
      return false; 
   }
   /** Skips bytes. */
   public static final void skipBytes(int count) { 
      if(cached) { cachePosition += count; return; } 
      streamPosition += count; 
      try { while(count > 0) count = (int)(count - dataStream.skip(count)); } catch(Exception e) {} 
   }  
   /**
    * From the cache it copies; from the stream it loops like readIntoCache. A stream error gives
    * null, though streamPosition has already moved by length.
    */
   public static final byte[] readBytes(byte[] buffer, int offset, int length) { 
      if(cached) { 
         System.arraycopy(cache[currentIndex], cachePosition, buffer, offset, length); 
         cachePosition += length; 
         return buffer; 
      } 
      streamPosition += length; 
      try { 
         while(length > 0) { 
            int read = dataStream.read(buffer, offset, length); 
            length -= read; 
            offset += read; 
         } 
         return buffer; 
      } catch(Exception e) { 
         return null; 
      } 
   }  
   /**
    * Big-endian, 0 to 65535; a stream error gives -1.
    */
   public static final int readUnsignedShort() { 
      if(cached) { 
         int value = (cache[currentIndex][cachePosition] & 255) << 8 | cache[currentIndex][cachePosition + 1] & 255; 
         cachePosition += 2; 
         return value; 
      } 
      streamPosition += 2; 
      try { return dataStream.readUnsignedShort(); } catch(Exception e) { return -1; } 
   }   public static final int readUnsignedByte() { 
      if(cached) { 
         int value = cache[currentIndex][cachePosition] & 255; 
         cachePosition++; 
         return value; 
      } 
      streamPosition++; 
      try { return dataStream.readUnsignedByte(); } catch(Exception e) { return -1; } 
   }
   public static final byte readByte() { 
      if(cached) { byte value = cache[currentIndex][cachePosition]; cachePosition++; return value; } 
      streamPosition++; 
      try { return dataStream.readByte(); } catch(Exception e) { return -1; } 
   }   /** Reads a 32-bit integer. */
   public static final int readInt() { 
      if(cached) { 
         int value = (cache[currentIndex][cachePosition] & 255) << 24 | (cache[currentIndex][cachePosition + 1] & 255) << 16 | (cache[currentIndex][cachePosition + 2] & 255) << 8 | cache[currentIndex][cachePosition + 3] & 255; 
         cachePosition += 4; 
         return value; 
      } 
      streamPosition += 4; 
      try { return dataStream.readInt(); } catch(Exception e) { return -1; } 
   }

   /**
    * currentIndex and currentFileId are reset only when close succeeds; the stream reference is
    * dropped either way.
    */
   public static final void closeStream() { 
      try { 
         dataStream.close(); 
         currentIndex = -1; 
         currentFileId = -1; 
      } catch(Exception e) {} 
      dataStream = null; 
   }   public static final void setPendingId(short id) { 
      clearNames();
      textResourceId = id; 
   }  
   public static final void clearNames() { 
      strings = null; 
      loadedStringGroup = -1; 
   }

    // Loads a group of strings from the text resource; with index >= 0 only that entry is read.
    public static final String[] loadStrings(int group, int index) {
        // A whole group already loaded is returned without reading.
        if (index < 0 && group == loadedStringGroup) {
            return strings;
        }
        // The spinner flag is cleared only around opening the text resource and is restored
        // straight after, so the caller's setting holds for later opens.
        boolean savedShowLoading = showLoading;
        showLoading = false;
        if (!seek(textResourceId)) {
            strings = null;
            stringTags = null;
            showLoading = savedShowLoading;
            return null;
        }
        showLoading = savedShowLoading;
        // Layout: a char format byte (1 for one byte per char, else two), a group count byte, a
        // 2-byte offset per group counted from the end of that table, then per group a string
        // count, 4 bytes per string (length and offset) and the string data, each string led by a
        // tag. Example: group 2 of 5 skips 4 bytes, reads its offset o and skips o + 4 more to
        // reach the group.
        int charFormat = readUnsignedByte();
        int groupCount = readUnsignedByte();
        // An unknown group leaves strings as they were.
        if (group >= groupCount) {
            return strings;
        }
        skipBytes(group * 2);
        skipBytes(readUnsignedShort() + (groupCount - group - 1) * 2);
        int stringCount;
        int[] lengths = new int[stringCount = readUnsignedShort()];
        if (index < 0) {
            strings = new String[stringCount];
            stringTags = new byte[stringCount];
            loadedStringGroup = group;
            for (int entry = 0; entry < stringCount; entry++) {
                lengths[entry] = readUnsignedShort();
                readUnsignedShort();
            }
        } else {
            if (index >= stringCount) {
                return strings;
            }
            skipBytes(index * 4);
            lengths[0] = readUnsignedShort();
            skipBytes(readUnsignedShort() + (stringCount - index - 1) * 4);
        }
        for (int entry = 0; entry < stringCount; entry++) {
            // Stored lengths count the tag, so one is taken off: a length of 6 in one-byte format
            // gives a tag byte and 5 chars.
            lengths[entry]--;
            char[] chars = new char[lengths[entry]];
            int tag;
            if (charFormat == 1) {
                tag = readUnsignedByte();
                for (int c = 0; c < lengths[entry]; c++) {
                    chars[c] = (char) readUnsignedByte();
                }
            } else {
                tag = readUnsignedShort();
                for (int c = 0; c < lengths[entry]; c++) {
                    chars[c] = (char) readUnsignedShort();
                }
            }
            String text = String.valueOf(chars);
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
        // Example: 65551 is group 1, entry 15, and 196608 is group 3, entry 0. Reading a new group
        // replaces the previous one.
        int group = id >> 16;
        if (loadedStringGroup != group) {
            loadStrings(group, -1);
        }
        return strings[id & 0xffff];
    }

    // 16.16 fixed-point multiply.
    public static final int fixedMul(int x, int y) {
        // Example: 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
        return (int) ((long) x * y >> 16);
    }

    // 16.16 fixed-point divide.
    public static final int fixedDiv(int x, int y) {
        // Example: 196608 (3.0) divided by 131072 (2.0) gives 98304 (1.5); y must not be 0.
        return (int) (((long) x << 16) / y);
    }

    /**
     * Length of (x, y) in 16.16. Each square is shifted back by 16 before adding; guess seeds the
     * Newton steps and 0 takes the digit-by-digit root. Example: (3, 4) units sum to 25 units,
     * 1638400 raw, whose integer root 1280 shifted by 8 is 327680, exactly 5 units.
     */
    public static final int fixedLength(int x, int y, int guess) {
        long lx = x;
        long ly = y;
        return (int) fixedSqrt((lx * lx >> 16) + (ly * ly >> 16), guess);
    }

    // Fixed-point square root refined by Newton steps from the given guess.
    public static final long fixedSqrt(long value, long guess) {
        // value is 16.16; each step applies g - (g*g - v) / 2g in 16.16. Exactly five steps are
        // taken, so a guess far from the answer is not fully refined.
        if (guess == 0L) {
            return fixedSqrtEstimate(value);
        }
        for (int step = 0; step < 5; step++) {
            guess -= ((guess * guess >> 16) - value << 16) / (guess << 1);
        }
        return guess;
    }

    // Digit-by-digit integer square root, returned shifted into fixed-point.
    public static final long fixedSqrtEstimate(long value) {
        long remaining = value;
        long divisor = 0L;
        long power = 1L;
        // Finds the largest power of 100 not above value; each base-100 digit pair then adds one
        // decimal digit to root.
        for (long rest = remaining; rest > 0L; rest = remaining / power) {
            divisor = power;
            power *= 100L;
        }
        long root = 0L;
        for (; divisor > 0L; divisor /= 100L) {
            long prefix = remaining / divisor;
            long base;
            // Tries digits 0 to 9 for the next place and keeps the largest whose square still fits
            // under the prefix.
            for (long candidate = base = 10L * root; candidate < base + 10L && candidate * candidate <= prefix; candidate += 1L) {
                root = candidate;
            }
        }
        // root is the integer square root of the raw 16.16 value, and shifting by 8 scales it back
        // to 16.16; fractions finer than 1/256 are lost.
        return root << 8;
    }

    /**
     * Returns leftIcon when the left soft key was newly pressed this frame, rightIcon for the
     * right one, else -1; it also sets the icons drawSoftKeys shows this frame. An icon of -1
     * hides that label, and its key then also returns -1.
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

    /**
     * Like softKeyPressed, but with acceptFire a fresh press of bit 1 also returns leftIcon,
     * provided leftIcon is not negative.
     */
    public static final int softKeyOrFirePressed(int leftIcon, int rightIcon, boolean acceptFire) {
        leftSoftIcon = leftIcon;
        rightSoftIcon = rightIcon;
        if ((keyState & 0x800) > 0 && (previousKeyState & 0x800) == 0) {
            return leftIcon;
        }
        if ((keyState & 0x1000) > 0 && (previousKeyState & 0x1000) == 0) {
            return rightIcon;
        }
        if (acceptFire && leftIcon >= 0 && (keyState & 1) > 0 && (previousKeyState & 1) == 0) {
            return leftIcon;
        }
        return -1;
    }

    /**
     * Draws each requested icon in a bottom corner, 1 px in from the edges, then clears the
     * request.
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
        // Five icon slots, filled by loadResources through setSoftKeyIcon.
        softIcons = new Image[5];
        softIconWidths = new int[5];
        softIconHeights = new int[5];
        leftSoftIcon = -1;
        rightSoftIcon = -1;
    }

    /**
     * An in-range slot needs a real image, since its size is read at once; out-of-range slots are
     * ignored.
     */
    public static final void setSoftKeyIcon(int slot, Image image) {
        if (softIcons == null) {
            return;
        }
        if (slot >= 0 && slot < softIcons.length) {
            softIcons[slot] = image;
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
     * Builds the tables of one font from four pack entries: the strip image, its palette, a width
     * byte per glyph and the character codes in strip order. Characters not in the font keep index
     * -1 and defaultWidth.
     */
    public static final void loadFont(int font, short imageId, short paletteId, short widthsId, byte defaultWidth, short charsId, int spacing, int lineSpacing) {
        fontGlyphIndices[font] = new short[230];
        fontGlyphWidths[font] = new byte[230];
        byte[] widths = loadBytes(widthsId);
        short[] chars;
        int length = (chars = readShortArray(charsId)).length;
        fontImages[font] = loadImage(imageId, paletteId);
        fontGlyphOffsets[font] = new short[length];
        for (short c = 0; c < 230; c++) {
            fontGlyphIndices[font][c] = -1;
            fontGlyphWidths[font][c] = defaultWidth;
        }
        short offset = 0;
        for (short glyph = 0; glyph < length; glyph++) {
            // Codes are stored minus 30, so every character code must lie within 30..259 to fit
            // the 230-entry tables.
            int c = chars[glyph] - 30;
            fontGlyphIndices[font][c] = glyph;
            fontGlyphWidths[font][c] = widths[glyph];
            fontGlyphOffsets[font][glyph] = offset;
            // Glyph x offsets are running sums of the widths: widths 3, 4 and 5 give offsets 0, 3
            // and 7.
            offset += widths[glyph];
        }
        fontHeights[font] = fontImages[font].getHeight();
        // The average glyph width, used when no width table exists.
        fontCharWidths[font] = fontImages[font].getWidth() / length;
        fontSpacing[font] = spacing;
        fontLineSpacing[font] = lineSpacing;
    }

    /**
     * Callers test fontImages[font] for null to know whether to load the font again; the metrics
     * stay set.
     */
    public static final void releaseFont(int font) {
        fontGlyphIndices[font] = null;
        fontImages[font] = null;
        fontGlyphOffsets[font] = null;
        fontGlyphWidths[font] = null;
    }

    /**
     * Sums glyph widths plus the spacing between glyphs, none after the last. Example: widths 3
     * and 4 with spacing 1 give 8; an empty string gives minus the spacing.
     */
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
        return total + (length - 1) * fontSpacing[font];
    }

    /**
     * Example: width 20, glyph width 5 and spacing 1 give (20 + 1) / 6 = 3 glyphs.
     */
    public static final int fixedCharsFitting(int width, int font) {
        return (width + fontSpacing[font]) / (fontCharWidths[font] + fontSpacing[font]);
    }

    /**
     * Counts chars from start that fit with spacing; a char below code 30, such as a newline, ends
     * the count and is included. Example: widths 5, spacing 1, width 12 fits two chars (12 - 5 - 1
     * = 6, 6 - 5 - 1 = 0, then 0 - 5 fails).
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
        int limit = 99999;
        int length = text.length();
        int pos = 0;
        int capacity;
        if ((capacity = length) < 10) {
            capacity = 10;
        }
        // Room for one start per char, at least 10; the result is trimmed to the count found.
        int[] starts = new int[capacity];
        int lineReady = 0;
        int atStart = 1;
        int newlines = 0;
        // Newlines and spaces are passed over; a second newline in a row after text adds an empty
        // line, and any other char starts a line.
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
                // Within the chars that fit, the line ends at a newline or else at the last space;
                // a line with no space is cut where it stops fitting.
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
                if (end >= limit) {
                    end = limit;
                    length = 0;
                }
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

    /**
     * Thin wrappers over the stored Graphics; they can be used only after the first paint.
     */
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

    /**
     * Shows the frame drawn so far and blocks until paint has run.
     */
    public static final void flushScreen() {
        instance.repaintNow();
    }

    // Draws wrapped text inside the box; returns the offset where drawing stopped, or -2 without a font.
    public static final int drawTextBox(int x, int y, int width, int height, String text, int font, int start, int limit, boolean centered) {
        if (fontImages[font] == null) {
            return -2;
        }
        int length = text.length();
        int pos = start;
        // bottom is the last y at which a whole line still fits in the box.
        int bottom = y + height - (fontHeights[font] + fontLineSpacing[font] - 1);
        int lineReady = 0;
        int atStart = 1;
        int newlines = 0;
        while (pos < length && y < bottom) {
            switch (text.charAt(pos)) {
                case '\n':
                    // A blank line moves y down; if that passes bottom, drawing stops and the
                    // newline's offset is returned so the next page starts there.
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
                // limit caps the text shown: updateText passes the count of revealed chars, so the
                // line ends there and length 0 stops the loop after it.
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
        // Returns where the next page should start: past a space on which drawing stopped, or at
        // the first char not drawn.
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
        // Skips the whole string when it lies fully above or below the clip.
        if (y + fontHeights[font] >= clipY && clipY + clipHeight >= y) {
            int length = text.length();
            if (x == -1000) {
                x = (128 - stringWidth(text, font)) / 2;
            }
            int drawY = y;
            int drawHeight = fontHeights[font];
            // drawY and drawHeight trim the glyph rows to the clip vertically.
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
                if (penX <= 128 && c >= 0) {
                    short glyph;
                    // A char with no glyph advances by the width stored for code 30 (or the fixed
                    // width) without drawing.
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
                        if (penX + drawWidth < clipX) {
                            if (fontGlyphWidths[font] != null) {
                                penX += fontGlyphWidths[font][c] + fontSpacing[font];
                            } else {
                                penX += fontCharWidths[font] + fontSpacing[font];
                            }
                        } else {
                            // Glyphs cut by a clip edge get a narrower clip of their own; one
                            // starting past the right edge ends the string.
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
                                // The whole strip is drawn placed so the glyph lands at penX; the
                                // per-glyph clip hides the rest.
                                drawImage(fontImages[font], penX - fontGlyphOffsets[font][glyph], y, 0);
                                penX += fontGlyphWidths[font][c] + fontSpacing[font];
                            } else {
                                drawImage(fontImages[font], penX - fontCharWidths[font] * glyph, y, 0);
                                penX += fontCharWidths[font] + fontSpacing[font];
                            }
                        }
                    }
                }
            }
            setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    public static final void setRandomSeed(int seed) {
        randomSeed = seed;
    }

    // 48-bit linear congruential generator; returns the top 8 bits.
    public static final int nextRandom8() {
        // Same multiplier and increment as java.util.Random; bits 40 to 47 give 0..255, so results
        // are never negative and can be used with % directly.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 40);
    }

    // Same generator; returns the top 16 bits.
    public static final int nextRandom16() {
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        // Bits 32 to 47 give 0..65535.
        return (int) (randomSeed >>> 32);
    }

    // Main loop: runs frames while active, otherwise performs pending state changes or updates the current state.
    public static final void runStateLoop() {
        // startLevel loads the resources and queues state 0 before the first pass.
        startLevel();
        do {
            if (paused) {
                drawPauseOverlay();
                drawSoftKeys();
                flushScreen();
                updateKeys();
                // Only bit 1 resumes; the next pass runs the current state's update again.
                if (isKeyJustPressed(1)) {
                    paused = false;
                    // The pause stopped every sound; the scene's music starts again.
                    resumeMusic();
                }
            } else if (stateChangePending) {
                stateChangePending = false;
                // The leave phase runs while currentState still names the old state, so leave
                // handlers can read nextState to see where the game is going.
                dispatchState(currentState, 2);
                previousState = currentState;
                currentState = nextState;
                dispatchState(currentState, 0);
            } else {
                dispatchState(currentState, 1);
            }
        } while (currentState != -1);
        // Reaching state -1 stops every sound before run exits the MIDlet.
        markAllStop();
        updatePlayers();
    }

    /**
     * Only queues the change; the running handler finishes its frame first, and a second call in
     * the same frame replaces the first.
     */
    public static final void changeState(int next, int param) {
        nextState = next;
        stateParam = param;
        stateChangePending = true;
    }

    // phase 0 enters the state, 1 updates it, 2 leaves it.
    public static final void dispatchState(int state, int phase) {
        if (state < 0) {
            return;
        }
        // States: 0 option carousels, 1 logos, 2 ship menu, 3 planet scene, 4 level, 5 script, 6
        // transition, 7 title, 8 scrolling text.
        switch (state) {
            case 0:
                switch (phase) {
                    case 0:
                        enterOptionMenu(stateParam);
                        break;
                    case 1:
                        updateOptionMenu();
                        break;
                    case 2:
                        closeOptionMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (phase) {
                    case 0:
                        setLogoPhase(stateParam);
                        break;
                    case 1:
                        drawLogo();
                        break;
                    case 2:
                        releaseLogo();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (phase) {
                    case 0:
                        initStory(stateParam);
                        break;
                    case 1:
                        updateShip();
                        break;
                    case 2:
                        exitStory();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (phase) {
                    case 0:
                        enterPlanetScene(stateParam);
                        break;
                    case 1:
                        updatePlanetScene();
                        break;
                    case 2:
                        exitPlanetScene();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (phase) {
                    case 0:
                        enterLevel(stateParam);
                        break;
                    case 1:
                        updateOutro();
                        break;
                    case 2:
                        finishGame();
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (phase) {
                    case 0:
                        enterScript(stateParam);
                        break;
                    case 1:
                        updateScript();
                        break;
                    case 2:
                        exitScript();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (phase) {
                    case 0:
                        startTransition(stateParam);
                        break;
                    case 1:
                        updateBlank();
                        break;
                    case 2:
                        completeTransition();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (phase) {
                    case 0:
                        enterTitle(stateParam);
                        break;
                    case 1:
                        updateTitle();
                        break;
                    case 2:
                        exitTitle();
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (phase) {
                    case 0:
                        enterScroll(stateParam);
                        return;
                    case 1:
                        updateScroll();
                        return;
                    case 2:
                        exitScroll();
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

    /**
     * Forty confetti pieces, each array indexed by piece: animFrames holds the colour, animDelays
     * a flutter phase 0..39, animEnds x, animLoops y, animSpeeds the width before scaling and
     * animStarts the sway angle.
     */
    public static final void allocConfetti() {
        animFrames = new int[40];
        animDelays = new int[40];
        animStarts = new int[40];
        animEnds = new int[40];
        animLoops = new int[40];
        animSpeeds = new int[40];
    }

    public static final void releaseConfetti() {
        animFrames = null;
        animDelays = null;
        animStarts = null;
        animEnds = null;
        animLoops = null;
        animSpeeds = null;
    }

	public static final void drawConfetti() {
		for (int drop = 0; drop < 40; drop++) {
			// A piece with no colour yet or below y 160 is reset to a random colour, x 0..127 and
			// y -159..0, above the screen.
			if (animFrames[drop] == 0 || animLoops[drop] > 160) {
				animFrames[drop] = confettiPalette[nextRandom8()
						% confettiPalette.length];
				animDelays[drop] = nextRandom8() % 40;
				animEnds[drop] = nextRandom16() % 128;
				animLoops[drop] = -nextRandom16() % 160;
				animSpeeds[drop] = 8 + nextRandom8() % 7;
				// animStarts is an angle in degrees used to index cosTable. It steps by 3 or 4
				// per frame and wraps at 360.
				animStarts[drop] = nextRandom8();
			}
			// Each frame it falls 128 * (1..5) / 176, which is 0 to 3 px.
			animLoops[drop] += 128 * (1 + nextRandom8() % 5) / 176;
			// cosTable entries are read in thousandths, so an entry of 1000 shifts the drop 3
			// pixels sideways.
			animEnds[drop] += 3 * cosTable[animStarts[drop]] / 1000;
			// The flutter phase advances 4 to 8 per frame; wrapping past 40 picks a new colour.
			animDelays[drop] += 4 + nextRandom8() % 5;
			if (animDelays[drop] >= 40) {
				animDelays[drop] = 0;
				animFrames[drop] = confettiPalette[nextRandom8()
						% confettiPalette.length];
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
			// Sizes are scaled by 128/176: widths 8 to 14 give 5 to 10 px, and the height peaks at
			// 2 px when the phase is near 20.
			fillRect(animEnds[drop], animLoops[drop], 128 * animSpeeds[drop]
					/ 176, 128 * level / 176);
		}
	}

	/**
	 * Draws two jagged polylines from (x1, y1) towards (x2, y2), first grey then bluish, each
	 * point on the straight line plus a random offset of -jitter/2 to jitter - 1 - jitter/2. The
	 * step is a seventh of the distance and the seventh point is pinned to the end, so with
	 * segments 8 the last point is exactly (x2, y2); jitter must be above 0.
	 */
	public static final void drawBolt(int x1, int y1, int x2, int y2,
			int segments, int jitter) {
		int stepX = (x2 - x1) / 7;
		int stepY = (y2 - y1) / 7;
		for (int pass = 0; pass < 2; pass++) {
			int cx = x1;
			int cy = y1;
			int shade = 111 + nextRandom8() % 140;
			if (pass == 0) {
				setColorRgb(shade, shade, shade);
			} else {
				setColorRgb(shade, shade, 255);
			}
			for (int seg = 1; seg < segments; seg++) {
				int px = cx;
				int py = cy;
				cx = x1 + seg * stepX + nextRandom8() % jitter - jitter / 2;
				cy = y1 + seg * stepY + nextRandom8() % jitter - jitter / 2;
				if (seg == 7) {
					cx = x2;
					cy = y2;
				}
				drawLine(px, py, cx, cy);
			}
		}
	}

	public static final void drawRain() {
		// Arrays are created on first use and dropped by releaseRain, which makes the next
		// call start fresh.
		if (healthBars == null) {
			healthBars = new int[8];
			manaBars = new int[8];
		}
		setColor(13158600);
		// A drop past y 160, or at (0, 0) as after allocation, is respawned at x 0..148 and y
		// 0..25; each frame it moves 9 px left and 30 down, drawn as a 10 px streak.
		for (int idx = 0; idx < 8; idx++) {
			if (manaBars[idx] > 160
					|| (healthBars[idx] == 0 && manaBars[idx] == 0)) {
				healthBars[idx] = nextRandom16() % 149;
				manaBars[idx] = nextRandom16() % 26;
			}
			drawLine(healthBars[idx], manaBars[idx], healthBars[idx] - 3,
					manaBars[idx] + 10);
			healthBars[idx] -= 9;
			manaBars[idx] += 30;
		}
	}

	public static final void releaseRain() {
		healthBars = null;
		manaBars = null;
	}

	/**
	 * Flakes are drawn as small white crosses, or black ones when background set 0 is selected.
	 */
	public static final void drawSnow() {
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
				// At creation flakes are spread over the whole height; later ones respawn just
				// above the top at y -9..0.
				if (statusBars[idx] == 0 && rowOffsets[idx] == 0) {
					rowOffsets[idx] = nextRandom16() % 160;
				} else {
					rowOffsets[idx] = -(nextRandom16() % 10);
				}
				statusBars[idx] = nextRandom16() % 128;
				positions[idx] = nextRandom16() % 360;
			}
			drawLine(statusBars[idx] - 1, rowOffsets[idx],
					statusBars[idx] + 1, rowOffsets[idx]);
			drawLine(statusBars[idx], rowOffsets[idx] - 1, statusBars[idx],
					rowOffsets[idx] + 1);
			// x sways by up to 3 px per frame with the cosine of the flake's angle, which turns 5
			// degrees per frame, while the flake falls 2 px.
			statusBars[idx] += 3 * cosTable[positions[idx]] / 1000;
			rowOffsets[idx] += 2;
			positions[idx] += 5;
			if (positions[idx] >= 360) {
				positions[idx] -= 360;
			}
		}
	}

	public static final void releaseSnow() {
		statusBars = null;
		rowOffsets = null;
		positions = null;
	}

	/**
	 * Builds cols by rows particles spread over gridW by gridH px at speeds -1 to -32 sixteenths;
	 * keeps the existing grid when nothing changed, so screens sharing a layout keep the animation
	 * running.
	 */
	public static final void initFlameGrid(int cols, int rows, int gridW,
			int gridH) {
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
				flameCols[col][row] = nextRandom16() % gridW << 4;
				eventData[col][row] = nextRandom16() % gridH << 4;
				flameSpeed[col][row] = -1 - nextRandom8() % 32;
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

	/**
	 * Draws one column of the particle grid offset by (x, y) and, with advance, moves each
	 * particle left by its speed. One random particle per call is set to flash: black for 4
	 * frames, then white for 5.
	 */
	public static final void drawFlameRow(int col, int x, int y, boolean advance) {
		if (col < 0 || col >= flameCols.length) {
			return;
		}
		flameHeat[col][nextRandom16() % flameHeat[col].length] = 9;
		for (int row = 0; row < flameCols[col].length; row++) {
			// Brightness follows speed: -1 gives 37, -32 gives 254. Rows with index % 3 == 1 are
			// blue, == 2 red, the rest grey.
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
				// A particle that leaves the left edge re-enters at the right edge at a new random
				// height and a speed of -4 to -31.
				if (flameCols[col][row] < 0) {
					flameCols[col][row] = flameGridW - 1 << 4;
					eventData[col][row] = nextRandom16() % flameGridH << 4;
					flameSpeed[col][row] = -4 - nextRandom8() % 28;
				}
			}
		}
	}

	// Draws a point with a half-bright cross around it.
	public static final void drawFlameParticle(int x, int y) {
		drawLine(x, y, x, y);
		int flameColor;
		// The cross uses the current colour halved per component: 0xFFFFFF gives 127, 127, 127.
		setColorRgb(((flameColor = getColor()) & 0xff0000) >> 17,
				(flameColor & 0xff00) >> 9, (flameColor & 0xff) >> 1);
		drawLine(x, y - 1, x, y - 1);
		drawLine(x, y + 1, x, y + 1);
		drawLine(x - 1, y, x - 1, y);
		drawLine(x + 1, y, x + 1, y);
	}

	/**
	 * State 8 update. The left soft key (icon 2) returns to state 2. Bit 64 pushes the speed a
	 * sixth of the way towards -400 (text moves up) and bit 32 towards +400, and the speed then
	 * keeps 95 percent per frame.
	 */
	public static final void updateScroll() {
		drawScroll();
		if (softKeyPressed(2, -1) == 2) {
			changeState(2, 0);
		}
		if (isKeyDown(64)) {
			menuPageCount -= (400 + menuPageCount) / 6;
			menuOpen = false;
		}
		if (isKeyDown(32)) {
			menuPageCount += (400 - menuPageCount) / 6;
			menuOpen = false;
		}
		menuPageCount = 95 * menuPageCount / 100;
		if (menuOpen) {
			menuPageCount = -255;
		}
		menuPage += menuPageCount;
		// The page stays between its start (first line at y 160) and the point where all lines
		// have left the top.
		if (menuPage > 40960) {
			menuPage = 40960;
		}
		if (menuPage < -(labels.length * 14 << 8)) {
			menuPage = -(labels.length * 14 << 8);
		}
		menuSelection++;
		endFrame();
	}

	public static final void drawScroll() {
		setColor(0);
		fillRect(0, 0, 128, 160);
		drawFlameRow(0, 0, 0, true);
		int y = menuPage >> 8;
		// Lines are 14 px apart; only those at least partly on screen are drawn.
		for (int idx = 0; idx < labels.length; idx++) {
			if (y > -14 && y < 160) {
				// lines near the top and bottom edges are pushed to the right
				int angle = 0;
				if (y < 53) {
					angle = 90 - 90 * y * 3 / 160;
				} else if (y > 106) {
					angle = 90 - (160 - y) * 3 * 90 / 160;
				}
				// Example: at y 0 the angle is 90 and the shift 128 * 1000 / 2600 = 49 px; it
				// fades to nothing by y 53.
				drawString(5 + 128 * sin(angle) / 2600, y,
						labels[idx], 2);
			}
			y += 14;
		}
		// The top and bottom arrows bob 0..3 px every four frames; the middle icon moves down as
		// the text scrolls up.
		drawImage(menuIcons[0], 120, 54 - (menuSelection >> 2 & 3), 0);
		drawImage(menuIcons[1], 118, 57 - 49 * ((menuPage >> 8) - 160)
				/ (labels.length * 14), 0);
		drawImage(menuIcons[2], 120, 113 + (menuSelection >> 2 & 3), 0);
	}

	/**
	 * State 8 entry: loads font 2, the three scroll-bar icons and the text on first use, and
	 * starts the text below the screen with automatic scrolling on; playMusic(-1) stops all sound.
	 */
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
		playMusic(-1);
	}

	public static final void exitScroll() {
		playMusic(-1);
		releaseFont(2);
		menuIcons = null;
		labels = null;
		collectGarbage();
	}

	/**
	 * State 3 update, drawn from bannerTimer: the stars stand still, the small ship crosses from
	 * frame 66, the rocket flies in from the left, the chapter message shows from frame 51 and the
	 * blinking prompt from 121. Before frame 120 the right soft key (icon 3) skips; after it the
	 * left one (icon 2) or fire continues; both lead to state 4.
	 */
	public static final void updatePlanetScene() {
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
			// The flame behind the rocket alternates between two images every 100 ms.
			drawImage(flameImages2[(int) (currentTime() / 100L % 2L)], bannerW + 7
					- 10, bannerH + 16 - 3, 0);
			bannerW += 5;
		}
		if (bannerTimer > 50) {
			drawString(-1000, 106, messageText, 0);
		}
		if (bannerTimer > 120 && (currentTime() & 0x200L) > 0L) {
			drawString(-1000, 146, pressKeyText, 0);
		}
		if ((bannerTimer < 120 && softKeyPressed(-1, 3) == 3)
				|| (bannerTimer > 120 && softKeyOrFirePressed(2, -1, true) == 2)) {
			changeState(4, 0);
		}
		bannerTimer++;
		endFrame();
	}

	public static final void enterPlanetScene(int arg) {
		playMusic(-1);
		if (fontImages[0] == null) {
			loadFont(0, (short) -30996, (short) 19263, (short) -2474,
					(byte) 3, (short) -18294, -1, -1);
		}
		// Loading the level first also sets selectedIndex from the level file, so the planet
		// picture matches it.
		loadLevel(chapter);
		// Group 86 holds one message per chapter.
		messageText = loadStrings(86, -1)[chapter];
		// Example: chapter 3 and selectedIndex 7 load "planet1_2".
		String planetName = "planet" + (chapter % 2) + "_" + selectedIndex
				% 5;
		backBuffer = loadImageByName(planetName + ".pim", planetName + ".ppl");
		logoImage = loadImageByName("outside.pim", "outside.ppl");
		shipImage = loadImageByName("shipSmall.pim", "shipSmall.ppl");
		bannerX = 128;
		// The small ship flies four fifths of the planet's height above the bottom, but no higher
		// than y 40.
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
		if (pressKeyText == null) {
			pressKeyText = getString(65551);
		}
		initFlameGrid(1, 50, 128, 160);
		// Stops the music and plays the fly-in jingle once.
		startFlyInJingle();
		bannerTimer = 0;
	}

	public static final void exitPlanetScene() {
		backgroundImage = null;
		flameImages2 = null;
		releaseFont(0);
		playMusic(-1);
		clearKeys();
		backBuffer = null;
		logoImage = null;
		shipImage = null;
		collectGarbage();
	}

	/**
	 * State 4 update. Phase 0 plays the level until levelComplete; the chapter's outro script then
	 * runs in state 5 and comes back here, phases 1 and 2 show the celebration, and phase 3
	 * returns to the ship menu with parameter 10.
	 */
	public static final void updateOutro() {
		switch (outroPhase) {
		case 0:
			updateGame();
			if (levelComplete) {
				playScript("outro" + chapter + ".bms", bodyX[0], bodyY[0]);
				outroPhase = 1;
			}
			break;
		case 1:
			prepareIntro();
			outroPhase = 2;
			// falls through
		case 2:
			if (updateIntro2()) {
				outroPhase = 3;
			}
			break;
		case 3:
			changeState(2, 10);
			break;
		default:
			break;
		}
		// A cleared boss leaves for state 2 whatever the outro state is.
		if (bossCleared) {
			changeState(2, 0);
		}
	}

	public static final void enterLevel(int mode) {
		levelInProgress = false;
		// State 5 and mode 1 keep the already loaded images and flags, so nothing is reloaded.
		if (previousState != 5 && mode != 1) {
			showLoading = true;
			outroPhase = 0;
			loadEyeImages();
			loadBombImages();
			loadMoverImages();
			loadSignImages();
			loadGrabberImage();
			if (fontImages[0] == null) {
				loadFont(0, (short) -30996, (short) 19263, (short) -2474,
						(byte) 3, (short) -18294, -1, -1);
			}
			bossCleared = false;
			levelComplete = false;
		}
		brightness = 100;
		// Music restarts except when coming back from a script or a transition, where it kept
		// playing.
		if (previousState != 5 && previousState != 6) {
			startLevelMusic();
		}
	}

	/**
	 * State 4 leave: counts a completed level once, advancing and saving chapter and clearing
	 * levelComplete so a second leave does not count it again.
	 */
	public static final void finishGame() {
		// Progress is counted and saved before the next-state check, so it is stored even when
		// states 5 and 6 keep the resources loaded.
		if (levelComplete) {
			chapter++;
			saveState();
			levelComplete = false;
		}
		// States 5 and 6 return to state 4, so the level's images stay loaded.
		if (nextState == 5 || nextState == 6) {
			return;
		}
		playMusic(-1);
		resetSignImages();
		unloadBackground();
		releaseGrabberImage();
		unloadBombImages();
		releaseMoverImages();
		releaseRocketImages();
		releaseSnow();
		releaseRain();
		releaseFont(0);
		collectGarbage();
	}

	/**
	 * State 1 update: draws the logo sequence on white, one phase per entry of state 1; a phase
	 * ends when lastInputTime passes or bit 1 is released, re-entering state 1 with the next
	 * phase.
	 */
	public static final void drawLogo() {
		setColor(16777215);
		fillRect(0, 0, 128, 160);
		switch (logoPhase) {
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
			if (cellCols < 20) {
				sx = cellSize + nextRandom8() % 5 - 2;
				sy = bonusCount + nextRandom8() % 5 - 2;
				drawImage(buttonImage, sx - 27, sy - 1, 0);
			} else {
				cellSize += (cellCols - 20) / 8;
				bonusCount -= (cellCols - 20) / 8;
				drawImage(buttonImage, 15, 35, 0);
			}
			drawImage(buttonFocusImage, sx, sy, 0);
			// Once the logo image passes x 158 the phase ends at once; until then the deadline
			// keeps moving 2 s ahead.
			if (sx > 158) {
				lastInputTime = 0;
			} else {
				lastInputTime = currentTime() + 2000;
			}
			cellCols++;
		}
			break;
		case 4: {
			int[] colors = new int[] { 0, 16777215, 0, 16777215, 3845831 };
			int[] radii = new int[] { 54, 54, 37, 37, 18 };
			int[] offsetsX = new int[] { 0, -10, -5, 2, 0 };
			// Five discs (black and white rings and a coloured centre) grow with the sine from 0
			// while the image climbs 4 px right and 5 up per frame; the phase ends after frame 45.
			for (int idx = 0; idx < 5; idx++) {
				setColor(colors[idx]);
				// sinTable is read in thousandths at index cellCols*2. That index reaches 92 on
				// the frame that ends the phase, so at least 93 entries are needed.
				int ox = sinTable[cellCols * 2] * offsetsX[idx] / 1000;
				int size = sinTable[cellCols * 2] * radii[idx] / 1000;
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
		if (currentTime() > lastInputTime || isKeyJustReleased(1)) {
			changeState(1, logoPhase + 1);
		}
		endFrame();
	}

	/**
	 * State 1 entry: loads the images and sets the deadline of each phase; any phase past 5 leaves
	 * for the title (state 7) with the loading spinner on.
	 */
	public static final void setLogoPhase(int phase) {
		logoPhase = phase;
		switch (phase) {
		case 0:
			buttonImage = loadImageByName("eidos.pim", "eidos.ppl");
			lastInputTime = currentTime() + 2500;
			break;
		case 1:
			buttonPressedImage = loadImageByName("eidos_legal_line.pim",
					"eidos_legal_line.ppl");
			lastInputTime = currentTime() + 2500;
			break;
		case 2:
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
			lastInputTime = currentTime() + 2000;
			break;
		case 4:
			cellSize = -49;
			bonusCount = 160;
			cellCols = 0;
			lastInputTime = currentTime() + 10000;
			break;
		case 5:
			buttonImage = loadImageByName("mon.pim", "mon.ppl");
			lastInputTime = currentTime() + 2000;
			break;
		default:
			changeState(7, 0);
			showLoading = true;
			break;
		}
	}

	/**
	 * State 1 leave: frees what the next phase does not reuse; phase 2 shares both images with
	 * phase 3, so it frees nothing.
	 */
	public static final void releaseLogo() {
		switch (logoPhase) {
		case 0:
			buttonImage = null;
			// falls through
		case 1:
			buttonPressedImage = null;
			break;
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
		collectGarbage();
	}

	/**
	 * State 2 update, the ship menu. The zoom-in draws first; after it a queued intro plays; a
	 * pending menu action is carried out; otherwise the world steps, input is read and item
	 * touches are handled before drawing.
	 */
	public static final void updateShip() {
		if (zoomingIn) {
			drawZoomFrame(zoom);
			zoom += 4;
			if (zoom >= 130) {
				zoomingIn = false;
			}
			return;
		}
		if (introSkipped) {
			introSkipped = false;
			playScript("intro" + chapter + ".bms", bodyX[0], bodyY[0]);
			return;
		}
		if (menuAction > 0) {
			// Actions from the previous item: 1 planet scene, 2 exit if confirmed, 3 restart the
			// level if confirmed, 4 holodeck, 5 reset progress if confirmed, 6 resume the level.
			switch (menuAction) {
			case 1:
				changeState(3, 0);
				break;
			case 2:
				if (confirmAccepted) {
					changeState(-1, 0);
				}
				break;
			case 3:
				if (confirmAccepted) {
					pendingLevel = currentLevel;
					changeState(4, 0);
					setMode(1);
				}
				break;
			case 4:
				// Loads the holodeck; dropInTimer 120 skips the rocket drop.
				loadLevel(-1);
				energy = 500;
				dropInTimer = 120;
				changeState(4, 0);
				break;
			case 5:
				if (confirmAccepted) {
					chapter = 0;
					storyFlipped = false;
					saveState();
					levelInProgress = false;
					activeLevel = -1;
					changeState(7, 0);
					return;
				}
				break;
			case 6:
				changeState(4, 0);
				setMode(1);
				break;
			default:
				break;
			}
			menuAction = 0;
			return;
		}
		// An item is acted on only once the player stands on the ground below y 150 units.
		if (onGround && bodyY[0] > 9830400 && pendingItem > 0) {
			menuAction = handleMenuItem(pendingItem, levelInProgress);
			pendingItem = 0;
		}
		if (!zoomingIn) {
			updateWorld();
			handleInput();
		}
		if (touchedItem > 0) {
			// The same non-zero value on consecutive frames is taken only once. onGround clears
			// the memory so a repeat is accepted again.
			if (touchedItem == lastTouchedItem) {
				touchedItem = 0;
			} else {
				lastTouchedItem = touchedItem;
			}
		}
		if (onGround) {
			lastTouchedItem = 0;
		}
		if (touchedItem > 0) {
			pendingItem = touchedItem;
		}
		touchedItem = 0;
		// The camera follows the hero across; in the ship setCamera pins y and clamps x.
		setCamera(bodyX[0], worldHeight / 2, 0);
		// Resets the guide's arms to 20 units around its centre every frame and zeroes their
		// speed.
		placeCross(bodyX[6], bodyY[6], 6, 1310720);
		redrawShip(levelInProgress);
		endFrame();
	}

   /**
    * State 2 entry. Past chapter 24 the story is finished: the flip flag toggles, progress resets
    * to 0 and the title follows. Otherwise the ship world is entered, and with param 10 the next
    * intro script is chosen.
    */
   public static final void initStory(int param) {
      clearKeys();
      if (chapter >= 25) {
         storyFlipped = !storyFlipped;
         chapter = 0;
         saveState();
         changeState(7, 0);
         return;
      }
      // Enters the ship world unless it is already swapped in.
      if (activeLevel != 0) {
         enterShip();
      }
      if (showControls) {
         showControls = false;
         playScript("intro0controls.bms", bodyX[0], bodyY[0]);
      }
      introSkipped = false;
      if (param == 10) {
         if (zoomingIn) {
            introSkipped = true;
            zoom = 1;
            setCamera(bodyX[6], worldHeight / 2, 0);
         } else if (continueStory) {
            continueStory = false;
            playScript("continueStory.bms", bodyX[0], bodyY[0]);
            introSkipped = true;
         } else {
            playScript(new StringBuffer().append("intro").append(chapter).append(".bms").toString(), bodyX[0], bodyY[0]);
            if (chapter == 0) {
               showControls = true;
            }
         }
      }
      touchedItem = 0;
      redrawAll = true;
      // Two columns of 12 particles, one per window panel drawn by drawPanel.
      initFlameGrid(2, 12, 92, 46);
      if (fontImages[3] == null) {
         loadFont(3, (short) -18738, (short) 31517, (short) -14732, (byte) 4, (short) -30552, 1, -2);
      }
      loadShipImages();
      loadFaceImages();
      if (storyTitles == null) {
         storyTitles = loadStrings(6, -1);
         storyTexts = loadStrings(7, -1);
      }
      if (!levelInProgress) {
         playMusic(2);
      }
   }

   /**
    * State 2 leave; going into a script keeps everything, since the script draws the ship.
    */
   public static final void exitStory() {
      if (nextState != 5) {
         playMusic(-1);
         releaseStory();
         releaseFont(3);
         collectGarbage();
      }
   }

   /**
    * State 5 update. Runs commands until one waits, then each frame checks the wait conditions,
    * draws the scene of the current mode, the letterbox and the text panel, and handles choice or
    * skip keys.
    */
   public static final void updateScript() {
      long now = currentTime();
      if (!waiting) {
         scriptPos = runScript(script, scriptPos, false);
      } else {
         if (!waitingForText && !waitingForKey && waitUntil == 0L) {
            if (scriptMode == 3) {
               if (stepCamera()) {
                  waiting = false;
               }
            } else if (!moving || moveCameraClamped(targetX, targetY, 0, 3276800)) {
               waiting = false;
               moving = false;
            }
         }
         // A passed deadline clears itself; the wait then ends on the next frame's check.
         if (waitUntil != 0L && waitUntil < now) {
            waitUntil = 0L;
         }
         if (waitingForKey && isKeyJustPressed(1)) {
            waitingForKey = false;
         }
         if (waitingForText && dashReady) {
            waitingForText = false;
         }
      }
      switch (scriptMode) {
         case 0:
            drawScene();
            if (onMainMap && !levelInProgress) {
               drawPlayer(6, 13107200, true);
            }
            drawPlayer(0, 255, true);
            drawSprites(decorForeground);
            break;
         case 1:
            // ease the scale back towards 72
            if (ceilingY != 72) {
               scaleFixed += (72000 - scaleFixed) / 10;
               ceilingY = scaleFixed / 1000;
            }
            if (angle < 180) {
               angle = 90 * angle / 100;
            } else {
               angle -= 360;
               angle = 90 * angle / 100;
               angle += 360;
            }
            drawWorld(true);
            break;
         case 3:
            drawPlanetMap();
            break;
         case 4:
            drawOutsideScene();
            break;
         case 5:
            drawFaceScreen();
            break;
         default:
            break;
      }
      if (letterbox) {
         setColor(0);
         fillRect(0, 0, 128, 16);
         fillRect(0, 144, 128, 21);
      }
      updateText();
      // In a choice script the left key (icon 2) accepts and the right one (icon 4) declines; the
      // rest of the script then runs in skip mode.
      if (scriptHasChoice) {
         int choice;
         if ((choice = softKeyPressed(2, 4)) >= 0) {
            confirmAccepted = choice == 2;
            while (scriptPos < script.length) {
               scriptPos = runScript(script, scriptPos, true);
            }
            waiting = false;
         }
      } else if (waitingForKey && softKeyPressed(2, 3) == 3 || !waitingForKey && softKeyPressed(-1, 3) == 3) {
         // skip the rest of the script
         while (scriptPos < script.length) {
            scriptPos = runScript(script, scriptPos, true);
         }
         waiting = false;
         // Skipping leaves through a fade (type 100 + state) that lands on returnState.
         changeState(6, 100 + returnState);
         return;
      }
      endFrame();
      // A finished script returns directly, without a transition.
      if (scriptPos >= script.length && !waiting) {
         changeState(returnState, 0);
      }
   }

   /**
    * State 5 entry. A fresh script starts at 0 and remembers where it came from; a suspended one
    * simply resumes at scriptPos.
    */
   public static final void enterScript(int param) {
      // The current scale with three extra decimals, for the ease back to 72 in mode 1.
      scaleFixed = ceilingY * 1000;
      if (fontImages[1] == null) {
         loadFont(1, (short) -6024, (short) 9643, (short) -26430, (byte) 3, (short) -10722, 1, -1);
      }
      if (script == null) {
         changeState(returnState, 0);
         return;
      }
      if (!scriptSuspended) {
         scriptPos = 0;
         confirmAccepted = false;
         returnState = previousState;
         speakerMode = 0;
         scriptBackground = activeLevel;
         onMainMap = scriptBackground == 0;
         if (onMainMap) {
            scriptMode = 0;
         } else {
            scriptMode = 1;
         }
         resetScriptView();
         loadEyeImages();
         loadWizImages();
         waiting = false;
         waitUntil = 0L;
         moving = false;
         waitingForText = false;
         waitingForKey = false;
         return;
      }
      scriptSuspended = false;
   }

   /**
    * State 5 leave: cleans up only when the script is finished or was not suspended; a suspended
    * script keeps its images for its return.
    */
   public static final void exitScript() {
      if (!scriptSuspended || scriptPos >= script.length) {
         scriptSuspended = false;
         script = null;
         releasePlanetImages();
         releaseStaticImages();
         unloadWizImages();
         releaseEyeImages();
         releaseFont(1);
         backgroundImage = null;
         flameImages2 = null;
         collectGarbage();
         setMode(scriptBackground);
         resetScriptView();
      }
   }

   public static final void resetScriptView() {
      letterbox = false;
      lampPulse = 0;
      planetPulse = 0;
      expressions[0] = 0;
      expressions[1] = 0;
   }

   public static final void playScript(String name, int x, int y) {
      playScript(name, x, y, false);
   }

   /**
    * Reads the commands as ints without the spinner, then turns the spinner on for later loads; a
    * missing file starts nothing.
    */
   public static final void playScript(String name, int x, int y, boolean withChoice) {
      showLoading = false;
      int[] commands = readIntArray(name);
      showLoading = true;
      if (commands != null) {
         startScript(commands, x, y, withChoice);
      }
   }

   /**
    * Plays the script of a flag-0x20 body picked by its type minus 10: type 12 in chapter 3 loads
    * ingame3-2.bms. The body's flags are cleared so it runs once; nothing plays once energy is
    * spent.
    */
   public static final void playIngameScript(int spot) {
      if (energy <= 0) {
         return;
      }
      int scriptId = bodyType[spot] - 10;
      playScript(new StringBuffer().append("ingame").append(chapter).append("-").append(scriptId).append(".bms").toString(), bodyX[spot],
            bodyY[spot], false);
      bodyFlags[spot] = 0;
   }

   /**
    * Queues state 5 with these commands; they start on the next loop pass.
    */
   public static final void startScript(int[] commands, int x, int y, boolean withChoice) {
      originX = x;
      originY = y;
      scriptHasChoice = withChoice;
      script = commands;
      clearText();
      changeState(5, 0);
   }

   // Runs script commands from pos until one has to be waited for; returns the next position.
   public static final int runScript(int[] code, int pos, boolean skipping) {
      while (pos < code.length) {
         switch (code[pos]) {
            // 0 ends this batch; the next call continues after it.
            case 0:
               return pos + 1;
            case 1:
               // wait for a time in hundredths of a second
               waiting = true;
               // Example: 1 250 waits 2.5 s.
               waitUntil = currentTime() + code[pos + 1] * 10;
               pos += 2;
               continue;
            // 2 waits for a fresh press of bit 1.
            case 2:
               waiting = true;
               waitingForKey = true;
               pos++;
               continue;
            case 3:
               // jump to a position
               if (scriptMode == 3) {
                  if (code[pos + 1] == 6) {
                     centerOnTarget();
                  }
                  if (code[pos + 1] == 5) {
                     setCameraPosition(0, 0);
                  }
                  pos += 2;
                  continue;
               }
               // Target 0 is the hero, 1 the guide in the ship or else the hero, 5 the origin from
               // playScript; any other value is an x in whole units followed by a y, mirrored when
               // the story is flipped.
               switch (code[pos + 1]) {
                  case 0:
                     targetX = bodyX[0];
                     targetY = bodyY[0];
                     pos += 2;
                     break;
                  case 1:
                     if (onMainMap) {
                        targetX = bodyX[6];
                        targetY = bodyY[6];
                     } else {
                        targetX = bodyX[0];
                        targetY = bodyY[0];
                     }
                     pos += 2;
                     break;
                  case 5:
                     targetX = originX;
                     targetY = originY;
                     pos += 2;
                     break;
                  default:
                     targetX = mirrorX(code[pos + 1] << 16);
                     targetY = code[pos + 2] << 16;
                     pos += 3;
                     break;
               }
               setCamera(targetX, targetY, 0);
               continue;
            // Same targets, but the camera eases there and the script waits until it arrives.
            case 4:
               // move to a position
               moving = true;
               if (scriptMode == 3) {
                  if (code[pos + 1] == 6) {
                     panToTarget();
                  }
                  if (code[pos + 1] == 5) {
                     setTargetPosition(0, 0);
                  }
                  pos += 2;
                  waiting = true;
                  continue;
               }
               switch (code[pos + 1]) {
                  case 0:
                     targetX = bodyX[0];
                     targetY = bodyY[0];
                     pos += 2;
                     break;
                  case 1:
                     if (onMainMap) {
                        targetX = bodyX[6];
                        targetY = bodyY[6];
                     } else {
                        targetX = bodyX[0];
                        targetY = bodyY[0];
                     }
                     pos += 2;
                     break;
                  case 5:
                     targetX = originX;
                     targetY = originY;
                     pos += 2;
                     break;
                  default:
                     targetX = mirrorX(code[pos + 1] << 16);
                     targetY = code[pos + 2] << 16;
                     pos += 3;
                     break;
               }
               waiting = true;
               continue;
            // 5 shows a string with a speaker and waits until all of it is revealed.
            case 5:
               {
                  showText(getString(code[pos + 1]), code[pos + 2]);
                  waitingForText = true;
                  waiting = true;
                  pos += 3;
                  continue;
               }
            // 6 sets a face's expression (face, expression).
            case 6:
               expressions[code[pos + 1]] = code[pos + 2];
               if (expressionSounds[code[pos + 2]] != -1 && !skipping) {
                  requestPlay(expressionSounds[code[pos + 2]], 1);
               }
               pos += 3;
               continue;
            // 7 moves the face on the face screen (x, y in thousandths of the screen) or, in the
            // ship, places a cross (0 the hero, else the guide) at x, y in units.
            case 7:
               if (scriptMode == 5) {
                  faceX = 128 * code[pos + 2] / 1000;
                  faceY = 160 * code[pos + 3] / 1000;
               } else if (activeLevel == 0) {
                  if (code[pos + 1] == 0) {
                     placeCross(mirrorX(code[pos + 2] << 16), code[pos + 3] << 16, 0, 786432);
                  } else {
                     placeCross(mirrorX(code[pos + 2] << 16), code[pos + 3] << 16, 6, 1310720);
                  }
               }
               pos += 4;
               continue;
            // 8 suspends the script for a transition of the given type; in skip mode it is passed
            // over.
            case 8:
               if (!skipping) {
                  scriptSuspended = true;
                  changeState(6, code[pos + 1]);
                  pos += 2;
                  return pos;
               }
               pos += 2;
               continue;
            // 9 switches the scene mode and sets it up; mode 3 takes three more values: planet x
            // and y in percent of 72 and the planet id.
            case 9:
               scriptMode = code[pos + 1];
               clearText();
               switch (scriptMode) {
                  case 0:
                     initFlameGrid(2, 12, 92, 46);
                     setMode(0);
                     placeCross(bodyX[6], bodyY[6], 6, 1310720);
                     brightness = 100;
                     ceilingY = 72;
                     break;
                  case 1:
                     if (!onMainMap) {
                        setMode(1);
                     }
                     break;
                  case 3:
                     initPlanetView(72 * code[pos + 2] / 100, 72 * code[pos + 3] / 100, code[pos + 4]);
                     initFlameGrid(1, 150, 256, 320);
                     pos += 3;
                     break;
                  case 4:
                     initFlameGrid(1, 50, 128, 160);
                     break;
                  default:
                     break;
               }
               pos += 2;
               continue;
            // 10 hides the text panel.
            case 10:
               clearText();
               waitingForText = false;
               pos++;
               continue;
            case 11:
               letterbox = code[pos + 1] == 1;
               pos += 2;
               continue;
            // 12 turns the ring pulse on the planet map (mode 3) or the lamp flash (mode 0) on or
            // off.
            case 12:
               if (scriptMode == 3) {
                  planetPulse = code[pos + 1] == 1 ? 1 : 0;
               }
               if (scriptMode == 0) {
                  lampPulse = code[pos + 1] == 1 ? 1 : 0;
               }
               pos += 2;
               continue;
            // 13: a first value of 5 shows or hides the ship, anything else the planet.
            case 13:
               if (code[pos + 1] == 5) {
                  shipVisible = code[pos + 2] == 1;
               } else {
                  planetVisible = code[pos + 2] == 1;
               }
               pos += 3;
               continue;
            // 14 to 17 and 19 set the noise, wobble, frame, face background colour and speaker
            // name.
            case 14:
               staticEnabled = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 15:
               wobbleEnabled = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 16:
               showFrame = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 17:
               faceMode = code[pos + 1];
               pos += 2;
               continue;
            case 19:
               speakerMode = code[pos + 1];
               pos += 2;
               continue;
            // Unknown codes are passed over one int at a time.
            default:
               pos++;
               continue;
         }
      }
      return pos;
   }

   /**
    * State 0 update. Menu 0 picks the language, saves it and re-enters state 0 as menu 1; menu 1
    * turns sound on for choices 1 and 3, registers the sounds and goes to the logos.
    */
   public static final void updateOptionMenu() {
      int selection;
      if ((selection = updateCarousel()) >= 0) {
         if (menuType == 0) {
            language = selection;
            saveState();
            // One text resource id per carousel flag, in the same order.
            short[] languageIds = {133, -24943, -9097, 3400, 20266};
            setPendingId(languageIds[language]);
            changeState(0, 1);
            return;
         }
         soundEnabled = selection == 1 || selection == 3;
         loadSounds();
         changeState(1, 0);
      }
   }

   public static final void enterOptionMenu(int type) {
      brightness = 100;
      menuType = type;
      if (menuType == 0) {
         // The language carousel opens on the current language.
         setupCarousel(new String[]{"flag_uk", "flag_france", "flag_germany", "flag_spain", "flag_italy"}, language);
      }
      if (menuType == 1) {
         setupCarousel(new String[]{"audio_off", "audio_on", "audio_off", "audio_on"}, 0);
      }
   }

   public static final void closeOptionMenu() {
      brightness = 100;
      releaseMenuImages();
   }

   /**
    * State 7 update; confirming fades with type 2 and, through skipTitle, ends in state 2.
    */
   public static final void updateTitle() {
      drawOutsideScene();
      drawImage(logoImage, 17, 7, 0);
      drawImage(subLogoImage, 24, 94, 0);
      // blink the prompt
      if ((currentTime() & 0x200L) > 0L) {
         drawString(-1000, 146, pressKeyText, 0);
      }
      if (softKeyOrFirePressed(2, -1, true) == 2) {
         skipTitle = true;
         changeState(6, 2);
      }
      endFrame();
   }

   public static final void enterTitle(int param) {
      if (skipTitle) {
         skipTitle = false;
         changeState(2, 10);
         return;
      }
      if (pressKeyText == null) {
         pressKeyText = getString(65551);
      }
      logoImage = loadImageByName("gamelogo.pim", "gamelogo.ppl");
      subLogoImage = loadImageByName("gamelogo2.pim", "gamelogo2.ppl");
      initFlameGrid(1, 50, 128, 160);
      if (fontImages[0] == null) {
         loadFont(0, (short) -30996, (short) 19263, (short) -2474, (byte) 3, (short) -18294, -1, -1);
      }
      playMusic(-1);
      zoomingIn = false;
   }

   public static final void exitTitle() {
      logoImage = null;
      subLogoImage = null;
      releaseFont(0);
      collectGarbage();
      playMusic(-1);
   }

   /**
    * State 6 update. The transition draws itself inside endFrame, so this only ends frames until
    * the switch.
    */
   public static final void updateBlank() {
      endFrame();
   }

   public static final void updateTransition() {
      if (transitionDone) {
         return;
      }
      // completeTransition marks the start -1, so the second half's timing begins on the first
      // frame after the switch.
      if (transitionStart == -1L) {
         transitionStart = currentTime();
      }
      int elapsed = (int) (currentTime() - transitionStart);
      // Example: with 250 ms, 100 ms in gives progress 400; after the switch the count continues
      // from 1000.
      int progress = transitionProgress + 1000 * elapsed / transitionDuration;
      // halfway through: switch to the target state, then play the second half
      if (transitionProgress == 0 && progress > 1000) {
         progress = 1000;
         // The target is entered with parameter 1.
         changeState(transitionTarget, 1);
      }
      if (progress > 2000) {
         transitionDone = true;
         return;
      }
      // Type 0 wipes; type 2 covers the screen black throughout; other types draw nothing.
      switch (transitionType) {
         case 0:
            drawWipeTransition(progress);
            break;
         case 2:
            drawFadeTransition(progress);
            return;
         default:
            break;
      }
   }

   /**
    * State 6 entry, type being the state parameter. The target is the state before 6 unless 100 +
    * state was given, which also forces type 2; type 2 lasts 150 ms per half, others 250.
    */
   public static final void startTransition(int type) {
      transitionProgress = 0;
      transitionDone = false;
      transitionStart = currentTime();
      int previousTarget = transitionTarget;
      transitionTarget = previousState;
      // values from 100 on carry the target state
      if (type >= 100) {
         transitionTarget = type - 100;
         type = 2;
      }
      transitionType = type;
      transitionDuration = 250;
      if (type == 2) {
         transitionDuration = 150;
      }
      // Coming from state 6 itself, the earlier target is kept.
      if (transitionTarget == 6) {
         transitionTarget = previousTarget;
      }
   }

   /**
    * State 6 leave: the second half continues from 1000 during the next state's frames.
    */
   public static final void completeTransition() {
      transitionProgress = 1000;
      transitionStart = -1L;
   }

   /**
    * Fills black regardless of progress; the colour is restored but the clip stays at the full
    * screen.
    */
   public static final void drawFadeTransition(int progress) {
      int savedColor = getColor();
      setColor(0);
      setClip(0, 0, 128, 160);
      fillRect(0, 0, 128, 160);
      setColor(savedColor);
   }

   /**
    * A black panel slides in from the left with its right edge at progress * 128 / 1000, followed
    * by six bars of widths 6 to 1 spaced 8 px apart; past 1000 it moves off to the right with the
    * bars on its left.
    */
   public static final void drawWipeTransition(int progress) {
      int edge = progress * 128 / 1000;
      int savedColor = getColor();
      setColor(0);
      setClip(0, 0, 128, 160);
      fillRect(edge - 128, 0, 128, 160);
      int x = edge + 1;
      if (progress > 1000) {
         int offset = 129;
         for (int width = 6; width > 0; width--) {
            fillRect(edge - offset - width, 0, width, 160);
            offset += width + (8 - width);
         }
      } else {
         for (int width = 6; width > 0; width--) {
            fillRect(x, 0, width, 160);
            x += width + (8 - width);
         }
      }
      setColor(savedColor);
   }

   /**
    * Loads each face image group once; index 0 holds the Wiz images and 1 the Waz ones, and
    * mouthImages covers expressions 0 to 7.
    */
   public static final void loadFaceImages() {
      if (leftEyeImages == null) {
         leftEyeImages = new Image[2];
         leftEyeImages[0] = loadImageByName("eyeLWiz.pim", "eyeLWiz.ppl");
         leftEyeImages[1] = loadImageByName("eyeLWaz.pim", "eyeLWaz.ppl");
      }
      if (rightEyeImages == null) {
         rightEyeImages = new Image[2];
         rightEyeImages[0] = loadImageByName("eyeRWiz.pim", "eyeRWiz.ppl");
         rightEyeImages[1] = loadImageByName("eyeRWaz.pim", "eyeRWaz.ppl");
      }
      if (middleEyeImages == null) {
         middleEyeImages = new Image[2];
         middleEyeImages[0] = loadImageByName("eyeMWiz.pim", "eyeMWiz.ppl");
         middleEyeImages[1] = loadImageByName("eyeMWaz.pim", "eyeMWaz.ppl");
      }
      if (centerEyeImages == null) {
         centerEyeImages = new Image[2];
         centerEyeImages[0] = loadImageByName("eyeCWiz.pim", "eyeCWiz.ppl");
         centerEyeImages[1] = loadImageByName("eyeCWaz.pim", "eyeCWaz.ppl");
      }
      if (mouthImage == null) {
         mouthImage = loadImageByName("mouth.pim", "mouth.ppl");
      }
      if (mouthImages == null) {
         mouthImages = new Image[8][];
         for (int i = 0; i < mouthImages.length; i++) {
            mouthImages[i] = new Image[2];
            mouthImages[i][0] = loadImageByName(new StringBuffer().append("mouthWiz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("mouthWiz_").append(i).append(".ppl").toString());
            mouthImages[i][1] = loadImageByName(new StringBuffer().append("mouthWaz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("mouthWaz_").append(i).append(".ppl").toString());
         }
      }
   }

   /**
    * Expression eyes for 1 to 7; index 0 stays null because expression 0 uses the moving eyes.
    */
   public static final void loadEyeImages() {
      if (eyesImages == null) {
         eyesImages = new Image[8][];
         for (int i = 1; i < eyesImages.length; i++) {
            eyesImages[i] = new Image[2];
            eyesImages[i][0] = loadImageByName(new StringBuffer().append("eyesWiz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWiz_").append(i).append(".ppl").toString());
            eyesImages[i][1] = loadImageByName(new StringBuffer().append("eyesWaz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWaz_").append(i).append(".ppl").toString());
         }
         altEyesImages = new Image[8][];
         for (int i = 1; i < altEyesImages.length; i++) {
            altEyesImages[i] = new Image[2];
            altEyesImages[i][0] = loadImageByName(new StringBuffer().append("eyesWiz_C").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWiz_C").append(i).append(".ppl").toString());
            altEyesImages[i][1] = loadImageByName(new StringBuffer().append("eyesWaz_C").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWaz_C").append(i).append(".ppl").toString());
         }
      }
   }

   public static final void releaseEyeImages() {
      eyesImages = null;
      altEyesImages = null;
   }

    /**
     * Marks every triggerable pulse entry of the body; updatePulses grows it on the next step.
     */
    public static final void triggerPulse(int object) {
        for (int i = 0; i < pulseObjects.length; i++) {
            if (pulseObjects[i] == object && pulseTriggerable[i]) {
                pulseTriggered[i] = true;
            }
        }
    }

    // Pulsing objects shrink back to their base size and grow again when triggered or on their period.
    public static final void updatePulses() {
        pulseTick++;
        for (int i = 0; i < pulseObjects.length; i++) {
            if (bodyRadius[pulseObjects[i]] > pulseBaseSizes[i]) {
                // Example: a body 20 units over its base shrinks by 1 unit on the next step.
                bodyRadius[pulseObjects[i]] -= (bodyRadius[pulseObjects[i]] - pulseBaseSizes[i]) / 20;
            }
            if (pulseTriggered[i] || pulsePeriods[i] > 0 && pulseTick % pulsePeriods[i] == 0) {
                // Growth jumps straight to base plus amount.
                bodyRadius[pulseObjects[i]] = pulseBaseSizes[i] + pulseAmounts[i];
                pulseTriggered[i] = false;
            }
        }
    }

    public static final void loadGrabberImage() {
        if (grabberImage == null && grabberObjects != null && grabberObjects.length > 0) {
            grabberImage = loadImageByName("grabber.pim", "grabber.ppl");
        }
    }

    public static final void releaseGrabberImage() {
        grabberImage = null;
    }

    public static final void initGrabbers(int count) {
        grabberObjects = new int[count];
    }

    public static final void setGrabber(int index, int object) {
        grabberObjects[index] = object;
    }

    /**
     * The held body (joint 16's end) is skipped, and a body with flags 0 counts as gone.
     */
    public static final void drawGrabbers() {
        for (int i = 0; i < grabberObjects.length; i++) {
            int object = grabberObjects[i];
            if (object != jointEnd[16] && bodyFlags[object] != 0) {
                drawWorldImage(grabberImage, bodyX[object], bodyY[object]);
            }
        }
    }

    /**
     * Finds the bonus level's parts: the type 13 body, up to three type 15 targets, and flag-0x80
     * type-7 bodies grouped by height, y 100-199 units in group 0, 200-299 in 1, 300-399 in 2, at
     * most six each. Grouped bodies lose gravity and their movers stop.
     */
    public static final void initPing() {
        int targetCount = 0;
        pingTargets = new int[3];
        pingLives = 3;
        int[] groupSizes = new int[3];
        pingGroups = new int[3][];
        pingGroups[0] = new int[]{-1, -1, -1, -1, -1, -1};
        pingGroups[1] = new int[]{-1, -1, -1, -1, -1, -1};
        pingGroups[2] = new int[]{-1, -1, -1, -1, -1, -1};
        for (int object = 0; object < bodyCount; object++) {
            if (bodyType[object] == 13) {
                pingObject = object;
            }
            if (bodyType[object] == 15) {
                pingTargets[targetCount++] = object;
            }
            // Flagged objects of type 7 are grouped by height and stay hidden until their group is released.
            if ((bodyFlags[object] & 0x80) > 0 && bodyType[object] == 7) {
                int group = (bodyY[object] >> 16) / 100 - 1;
                pingGroups[group][groupSizes[group]++] = object;
                bodyFlags[object] &= ~1;
                for (int mover = 0; mover < moverObjects.length; mover++) {
                    if (moverObjects[mover] == object) {
                        moverActive[mover] = false;
                    }
                }
            }
        }
        // With fewer than three targets found, the array is cut to their count so later loops see
        // only those targets.
        if (targetCount < 3) {
            int[] single = new int[targetCount];
            System.arraycopy(pingTargets, 0, single, 0, targetCount);
            pingTargets = single;
        }
    }

    /**
     * Targets under the pinger shrink by a quarter unit per step and are destroyed at 0. While
     * pingTimer runs after a hit, at 85 the next group is released and the hit script plays; once
     * lives are below 0 and the timer is out the level is complete.
     */
    public static final void updatePing() {
        for (int i = 0; i < pingTargets.length; i++) {
            if (bodyRadius[pingTargets[i]] > 0 && bodyX[pingTargets[i]] > bodyX[pingObject] - bodyRadius[pingObject]
                    && bodyX[pingTargets[i]] < bodyX[pingObject] + bodyRadius[pingObject]) {
                bodyRadius[pingTargets[i]] -= 16384;
                if (bodyRadius[pingTargets[i]] <= 0) {
                    bodyFlags[pingTargets[i]] = 0;
                    destroyObject(pingTargets[i]);
                }
            }
        }
        if (pingTimer > 0) {
            pingTimer--;
            if (pingTimer == 85) {
                advancePing();
                playScript("ping_hit.bms", bodyX[pingObject], bodyY[pingObject] - 2 * bodyRadius[pingObject] / 3);
                return;
            }
        } else if (pingLives < 0) {
            levelComplete = true;
        }
    }

    /**
     * Costs one life and releases group pingLives (2, then 1, then 0), giving its bodies gravity
     * and starting their movers. Called with the timer at 0 it also plays the in-place script.
     */
    public static final void advancePing() {
        if (pingTimer == 0) {
            playScript("ping_inplace.bms", bodyX[pingObject], bodyY[pingObject] - 2 * bodyRadius[pingObject] / 3);
        }
        pingLives--;
        if (pingLives >= 0) {
            for (int i = 0; i < pingGroups[pingLives].length; i++) {
                if (pingGroups[pingLives][i] != -1) {
                    int object = pingGroups[pingLives][i];
                    bodyFlags[object] |= 1;
                    for (int mover = 0; mover < moverObjects.length; mover++) {
                        if (moverObjects[mover] == object) {
                            moverActive[mover] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the targets and the pinger as purple discs with three eyes across the upper part; one
     * eye closes per life lost, from the right, and open pupils lean towards the camera.
     */
    public static final void drawPing() {
        setColorRgb(160, 32, 240);
        for (int i = 0; i < pingTargets.length; i++) {
            fillWorldCircle(bodyX[pingTargets[i]], bodyY[pingTargets[i]], bodyRadius[pingTargets[i]]);
        }
        fillWorldCircle(bodyX[pingObject], bodyY[pingObject], bodyRadius[pingObject]);
        int eyeSpacing = 2 * bodyRadius[pingObject] / 5;
        int eyeX = bodyX[pingObject];
        int eyeY = bodyY[pingObject] - 7 * bodyRadius[pingObject] / 10;
        int eyeRadius = bodyRadius[pingObject] / 5;
        for (int eye = -1; eye < 2; eye++) {
            setColor(0);
            fillWorldCircle(eyeX + eye * eyeSpacing, eyeY, eyeRadius);
            if (eye < pingLives) {
                setColor(16777215);
                fillWorldCircle(eyeX + eye * eyeSpacing, eyeY, eyeRadius);
                setColor(0);
                fillWorldCircle(eyeX + eye * eyeSpacing + eyeOffset(eyeX + eye * eyeSpacing, cameraX, 9830400, 3 * eyeRadius / 4),
                        eyeY + eyeOffset(eyeY, cameraY, 6553600, 3 * eyeRadius / 4), eyeRadius / 3);
            } else {
                setColorRgb(160, 32, 240);
                fillWorldCircle(eyeX + eye * eyeSpacing, eyeY, eyeRadius);
            }
        }
    }

    // Maps the distance to the look target onto the sine table to place a pupil.
    public static final int eyeOffset(int position, int target, int range, int radius) {
        // angle is 0 at target - range and 180 at target + range. radius / 1500 * cos gives at
        // most two thirds of radius; position equal to target gives angle 90 and offset 0.
        int angle = 90 * (position - (target - range)) / range;
        if (angle < 0) {
            angle = 0;
        }
        if (angle >= 180) {
            angle = 179;
        }
        return radius / 1500 * cosTable[angle];
    }

    /**
     * Starts a 100-step hit countdown unless one is running; with no lives left it sets lives to
     * -1 and a shorter 80 instead, so updatePing ends the level when it runs out.
     */
    public static final void firePing() {
        if (pingTimer > 0) {
            return;
        }
        pingTimer = 100;
        if (pingLives < 1) {
            pingLives = -1;
            pingTimer = 80;
        }
    }

    public static final void initMovers(int count) {
        moverObjects = new int[count];
        moverVertical = new boolean[count];
        moverVerticalIntervals = new int[count];
        moverVerticalSteps = new int[count];
        moverHorizontal = new boolean[count];
        moverHorizontalIntervals = new int[count];
        moverHorizontalSteps = new int[count];
        moverRanges = new int[count];
        moverRandomTurn = new boolean[count];
        moverActive = new boolean[count];
        moverIsBird = new boolean[count];
        moverPhases = new int[count];
        moverFrames = new int[count];
        moverDirections = new int[count];
        moverOriginX = new int[count];
        moverTick = 0;
    }

    public static final void setMover(int index, int object, boolean vertical, int verticalInterval, int verticalStep,
            boolean horizontal, int horizontalInterval, int horizontalStep, int range,
            boolean randomTurn, int phase) {
        moverObjects[index] = object;
        moverVertical[index] = vertical;
        moverVerticalIntervals[index] = verticalInterval;
        moverVerticalSteps[index] = verticalStep;
        moverHorizontal[index] = horizontal;
        moverHorizontalIntervals[index] = horizontalInterval;
        moverHorizontalSteps[index] = horizontalStep;
        moverRanges[index] = range;
        moverRandomTurn[index] = randomTurn;
        moverActive[index] = true;
        moverDirections[index] = 1;
        moverFrames[index] = 0;
        // For a mover with neither axis enabled, the phase also serves as the event passed to
        // releaseRope on deactivation.
        moverPhases[index] = phase;
        // Horizontal movers swing within range of this start x.
        moverOriginX[index] = bodyX[object];
        // A body without the gravity flag is drawn as a bird.
        moverIsBird[index] = (bodyFlags[object] & 1) == 0;
    }

    /**
     * Each active mover acts on ticks where tick + phase is a multiple of its interval: vertical
     * ones rise by their step, horizontal ones move by step in their direction and turn at random
     * one time in 50. Passing range from the start x turns them back. Intervals must not be 0 for
     * an axis that is on.
     */
    public static final void updateMovers() {
        moverTick++;
        for (int i = 0; i < moverObjects.length; i++) {
            if (moverActive[i]) {
                int tick = moverTick + moverPhases[i];
                if (moverVertical[i] && tick % moverVerticalIntervals[i] == 0) {
                    bodyY[moverObjects[i]] -= moverVerticalSteps[i];
                }
                if (moverHorizontal[i]) {
                    if (tick % moverHorizontalIntervals[i] == 0) {
                        bodyX[moverObjects[i]] += moverDirections[i] * moverHorizontalSteps[i];
                        if (moverRandomTurn[i] && nextRandom8() % 50 == 49) {
                            moverDirections[i] = -moverDirections[i];
                        }
                    }
                    if (bodyX[moverObjects[i]] > moverOriginX[i] + moverRanges[i]) {
                        moverDirections[i] = -1;
                    }
                    if (bodyX[moverObjects[i]] < moverOriginX[i] - moverRanges[i]) {
                        moverDirections[i] = 1;
                    }
                }
            }
        }
    }

    /**
     * A mover with neither axis on is a hanging one; only the first entry for the body is checked.
     */
    public static final boolean isStaticMover(int object) {
        for (int i = 0; i < moverObjects.length; i++) {
            if (moverObjects[i] == object) {
                if (!moverVertical[i] && !moverHorizontal[i]) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static final boolean isMoverActive(int object) {
        for (int i = 0; i < moverObjects.length; i++) {
            if (moverObjects[i] == object) {
                return moverActive[i];
            }
        }
        return false;
    }

    /**
     * Stops the mover and gives the body gravity; a hanging mover also releases its rope, whose
     * body is numbered by the mover's phase.
     */
    public static final void deactivateMover(int object) {
        for (int i = 0; i < moverObjects.length; i++) {
            if (moverObjects[i] == object && moverActive[i]) {
                moverActive[i] = false;
                bodyFlags[object] |= 1;
                if (!moverVertical[i] && !moverHorizontal[i]) {
                    releaseRope(moverPhases[i]);
                }
                return;
            }
        }
    }

    /**
     * Loads the mover images only when the level has movers.
     */
    public static final void loadMoverImages() {
        if (moverObjects != null && moverObjects.length != 0) {
            if (spiderImages == null) {
                spiderImages = new Image[2];
                spiderImages[0] = loadImageByName("spiderC.pim", "spiderC.ppl");
                spiderImages[1] = loadImageByName("spiderD.pim", "spiderD.ppl");
            }
            if (birdLeftImages == null) {
                birdLeftImages = new Image[6];
                birdRightImages = new Image[6];
                for (int i = 0; i <= 5; i++) {
                    birdLeftImages[i] = loadImageByName("bird_left" + i + ".pim", "bird_left" + i + ".ppl");
                    birdRightImages[i] = loadImageByName("bird_right" + i + ".pim", "bird_right" + i + ".ppl");
                }
            }
            if (pointyRollImages == null) {
                pointyRollImages = new Image[3];
                for (int i = 0; i < 3; i++) {
                    pointyRollImages[i] = loadImageByName("pointy_roll_" + i + ".pim", "pointy_roll_" + i + ".ppl");
                }
            }
            if (pointyEyeImages == null) {
                pointyEyeImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    pointyEyeImages[i] = loadImageByName("pointy_eyes_" + i + ".pim", "pointy_eyes_" + i + ".ppl");
                }
            }
            if (pointyMouthImages == null) {
                pointyMouthImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    pointyMouthImages[i] = loadImageByName("pointy_mouth_" + i + ".pim", "pointy_mouth_" + i + ".ppl");
                }
            }
        }
    }

    public static final void releaseMoverImages() {
        pointyRollImages = null;
        pointyEyeImages = null;
        pointyMouthImages = null;
        birdLeftImages = null;
        birdRightImages = null;
        spiderImages = null;
    }

    public static final void drawMovers() {
        for (int i = 0; i < moverObjects.length; i++) {
            drawMover(moverObjects[i], i);
        }
    }

    /**
     * Bodies under about half a unit (30000) are not drawn. Birds advance their six frames with
     * horizontal speed and show frame 5 when inactive; hanging movers show picture 1 once dropped;
     * rollers turn three frames by x travel, their eyes picked by height against the hero, and the
     * one that just hit opens its mouth.
     */
    public static final void drawMover(int object, int mover) {
        if (bodyRadius[object] < 30000) {
            return;
        }
        int sx = toScreenX(bodyX[object], bodyY[object]);
        int sy = toScreenY(bodyX[object], bodyY[object]);
        if (moverIsBird[mover]) {
            moverFrames[mover] += (bodyX[object] - prevX[object]) / 7000;
            while (moverFrames[mover] >= 500) {
                moverFrames[mover] -= 500;
            }
            while (moverFrames[mover] < 0) {
                moverFrames[mover] += 500;
            }
            if (!moverActive[mover]) {
                moverFrames[mover] = 510;
            }
            Image image;
            if (prevX[object] > bodyX[object]) {
                image = birdLeftImages[moverFrames[mover] / 100];
            } else {
                image = birdRightImages[moverFrames[mover] / 100];
            }
            drawImage(image, sx - image.getWidth() / 2, sy - image.getHeight() / 2, 0);
            return;
        }
        if (!moverVertical[mover] && !moverHorizontal[mover]) {
            Image image = spiderImages[0];
            if (!moverActive[mover]) {
                image = spiderImages[1];
            }
            drawImage(image, sx - image.getWidth() / 2, sy - image.getHeight() / 2, 0);
            return;
        }
        moverFrames[mover] += (bodyX[object] - prevX[object]) / 3000;
        while (moverFrames[mover] >= 300) {
            moverFrames[mover] -= 300;
        }
        while (moverFrames[mover] < 0) {
            moverFrames[mover] += 300;
        }
        Image body = pointyRollImages[moverFrames[mover] / 100];
        if (body == null) {
            body = pointyRollImages[0];
        }
        Image eyes;
        if (bodyY[object] < bodyY[0]) {
            eyes = pointyEyeImages[0];
        } else {
            eyes = pointyEyeImages[1];
        }
        Image mouth = pointyMouthImages[0];
        if (object == linkedObject && hitCooldown > 0) {
            mouth = pointyMouthImages[1];
            drawLine(bodyX[1 + hitCooldown % 4], bodyY[1 + hitCooldown % 4], bodyX[object], bodyY[object]);
        }
        drawImage(body, sx - body.getWidth() / 2, sy - body.getHeight() / 2, 0);
        if (moverActive[mover]) {
            drawImage(eyes, sx + 0 - eyes.getWidth() / 2, sy - 6 - eyes.getHeight() / 2, 0);
            drawImage(mouth, sx + 0 - mouth.getWidth() / 2, sy + 3 - mouth.getHeight() / 2, 0);
        }
    }

    public static final void initBlocks(int count) {
        blockCount = count;
        blockX = new int[count];
        blockY = new int[count];
        blockHalfWidths = new int[count];
        blockHalfHeights = new int[count];
        blockAnimated = new boolean[count];
    }

    public static final void setBlock(int index, int x, int y, int halfWidth, int halfHeight) {
        blockX[index] = x;
        blockY[index] = y;
        blockHalfWidths[index] = halfWidth;
        blockHalfHeights[index] = halfHeight;
        blockAnimated[index] = false;
    }

    public static final void initBlockAnims(int count) {
        animBlocks = new int[count];
        animMinHalfWidths = new int[count];
        animMaxHalfWidths = new int[count];
        animMinHalfHeights = new int[count];
        animMaxHalfHeights = new int[count];
        animSteps = new int[count];
        animPauses = new int[count];
        animStates = new int[count];
    }

    /**
     * The block's current half sizes become the minimum; delay is the frames before the first
     * growth.
     */
    public static final void setBlockAnim(int anim, int block, int maxHalfWidth, int maxHalfHeight, int step, int pause,
            int delay) {
        blockAnimated[block] = true;
        animBlocks[anim] = block;
        animMinHalfWidths[anim] = blockHalfWidths[block];
        animMaxHalfWidths[anim] = maxHalfWidth;
        animMinHalfHeights[anim] = blockHalfHeights[block];
        animMaxHalfHeights[anim] = maxHalfHeight;
        animSteps[anim] = step;
        animPauses[anim] = pause;
        animStates[anim] = delay;
    }

    // State: positive counts down to growing, 0 grows, -1 shrinks, below -1 counts up to shrinking.
    public static final void updateBlockAnims() {
        // Example: step 1 unit, min 5, max 8, pause 10: grows for 3 frames, waits 10, shrinks for
        // 3, waits 10, and repeats.
        for (int i = 0; i < animBlocks.length; i++) {
            int block = animBlocks[i];
            if (animStates[i] > 0) {
                animStates[i]--;
            } else if (animStates[i] < -1) {
                animStates[i]++;
            } else if (animStates[i] == 0) {
                blockHalfWidths[block] += animSteps[i];
                blockHalfHeights[block] += animSteps[i];
                if (blockHalfWidths[block] > animMaxHalfWidths[i]) {
                    blockHalfWidths[block] = animMaxHalfWidths[i];
                }
                if (blockHalfHeights[block] > animMaxHalfHeights[i]) {
                    blockHalfHeights[block] = animMaxHalfHeights[i];
                }
                if (blockHalfWidths[block] == animMaxHalfWidths[i] && blockHalfHeights[block] == animMaxHalfHeights[i]) {
                    animStates[i] = -animPauses[i] - 1;
                }
            } else if (animStates[i] == -1) {
                blockHalfWidths[block] -= animSteps[i];
                blockHalfHeights[block] -= animSteps[i];
                if (blockHalfWidths[block] < animMinHalfWidths[i]) {
                    blockHalfWidths[block] = animMinHalfWidths[i];
                }
                if (blockHalfHeights[block] < animMinHalfHeights[i]) {
                    blockHalfHeights[block] = animMinHalfHeights[i];
                }
                if (blockHalfWidths[block] == animMinHalfWidths[i] && blockHalfHeights[block] == animMinHalfHeights[i]) {
                    animStates[i] = animPauses[i];
                }
            }
        }
    }

    /**
     * Every movable body whose box overlaps a block is pushed out of it.
     */
    public static final void collideBlocks() {
        for (int object = 0; object < bodyCount; object++) {
            if (bodyMovable[object]) {
                for (int block = 0; block < blockCount; block++) {
                    if (bodyY[object] + bodyRadius[object] > blockY[block] - blockHalfHeights[block]
                            && bodyY[object] - bodyRadius[object] < blockY[block] + blockHalfHeights[block]
                            && bodyX[object] + bodyRadius[object] > blockX[block] - blockHalfWidths[block]
                            && bodyX[object] - bodyRadius[object] < blockX[block] + blockHalfWidths[block]) {
                        pushOutOfBlock(object, block);
                    }
                }
            }
        }
    }

    // Moves the object halfway towards the nearest block edge along the shorter axis.
    public static final void pushOutOfBlock(int object, int block) {
        // Contact by object 2 is recorded in onGround.
        if (object == 2) {
            onGround = true;
        }
        int edgeX = blockX[block] + blockHalfWidths[block] + bodyRadius[object];
        if (bodyX[object] < blockX[block]) {
            edgeX = blockX[block] - blockHalfWidths[block] - bodyRadius[object];
        }
        int edgeY = blockY[block] + blockHalfHeights[block] + bodyRadius[object];
        if (bodyY[object] < blockY[block]) {
            edgeY = blockY[block] - blockHalfHeights[block] - bodyRadius[object];
        }
        int dx = bodyX[object] - edgeX;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = bodyY[object] - edgeY;
        if (dy < 0) {
            dy = -dy;
        }
        // Example: a body 1 unit from the side edge and 3 from the top edge moves half of the 1
        // unit sideways.
        if (dx < dy) {
            bodyX[object] += (edgeX - bodyX[object]) / 2;
            return;
        }
        bodyY[object] += (edgeY - bodyY[object]) / 2;
    }

    /**
     * Draws each block twice, first black, then in blockColor.
     */
    public static final void drawBlocks() {
        setColorRgb(0, 0, 0);
        for (int i = 0; i < blockCount; i++) {
            fillWorldRect(blockX[i], blockY[i], blockHalfWidths[i], blockHalfHeights[i]);
        }
        setColor(blockColor);
        for (int i = 0; i < blockCount; i++) {
            fillWorldRect(blockX[i], blockY[i], blockHalfWidths[i], blockHalfHeights[i]);
        }
    }

    /**
     * Reads a count, then per block x, y, half width and half height as ints in whole units.
     */
    public static final void readBlocks() {
        initBlocks(readInt());
        for (int i = 0; i < blockCount; i++) {
            setBlock(i, convertX(readInt() << 16), readInt() << 16, readInt() << 16, readInt() << 16);
        }
    }

    public static final void swapBlockSets() {
        int count = blockCount;
        blockCount = altBlockCount;
        altBlockCount = count;
        int[] xs = blockX;
        blockX = altBlockX;
        altBlockX = xs;
        int[] ys = blockY;
        blockY = altBlockY;
        altBlockY = ys;
        int[] halfWidths = blockHalfWidths;
        blockHalfWidths = altBlockHalfWidths;
        altBlockHalfWidths = halfWidths;
        int[] halfHeights = blockHalfHeights;
        blockHalfHeights = altBlockHalfHeights;
        altBlockHalfHeights = halfHeights;
    }

    public static final void loadRocketImages() {
        if (rocketImage == null) {
            rocketImage = loadImageByName("rocket.pim", "rocket.ppl");
        }
        if (flameImages == null) {
            flameImages = new Image[2];
            flameImages[0] = loadImageByName("vertFlame0.pim", "vertFlame0.ppl");
            flameImages[1] = loadImageByName("vertFlame1.pim", "vertFlame1.ppl");
        }
    }

    public static final void releaseRocketImages() {
        rocketImage = null;
        flameImages = null;
    }

    /**
     * Loads the images on first use; flameFrame below 0 draws no flame, otherwise its lowest bit
     * picks one of two.
     */
    public static final void drawRocket(int x, int y, int flameFrame) {
        loadRocketImages();
        drawImage(rocketImage, x, y, 0);
        if (flameFrame >= 0) {
            drawImage(flameImages[flameFrame & 1], x + 36, y + 33, 0);
        }
    }

   /* swaps the current world state with the saved one */
   public static final void setMode(int mode)
   {
      // Asking for the world already in does nothing, so repeated calls leave it in place.
      if(mode==activeLevel) return;
      activeLevel=mode;
      int oldWidth=worldWidth; worldWidth=savedWorldWidth; savedWorldWidth=oldWidth;
      int oldHeight=worldHeight; worldHeight=savedWorldHeight; savedWorldHeight=oldHeight;
      int oldGravity=gravity; gravity=savedGravity; savedGravity=oldGravity;
      int oldFriction=friction; friction=savedFriction; savedFriction=oldFriction;
      boolean oldOnGround=onGround; onGround=savedOnGround; savedOnGround=oldOnGround;
      boolean oldLevelComplete=levelComplete; levelComplete=savedLevelComplete; savedLevelComplete=oldLevelComplete;
      // Bodies, blocks, joints, camera and player state move as whole sets, so the other world
      // resumes exactly where it was left.
      swapEntityBuffers();
      swapBlockSets();
      swapJointBuffers();
      swapCamera();
      swapState();
   }
   /**
    * Registers the eight sound slots. With no player loaded, only the first call realizes one (the
    * ship music in slot 2); the others keep their names for loading on first play.
    */
   public static final void loadSounds()
   {
      initSlots(8);
      loadSound(2,"ship",1,13962);
      loadSound(7,"ingame0",1,10987);
      loadSound(3,"ingame1",1,21882);
      loadSound(4,"ingame2",1,13885);
      loadSound(5,"ingame3",1,21561);
      loadSound(6,"ingame4",1,14583);
      loadSound(0,"jingle_flyIn",1,980);
      loadSound(1,"jingle_complete",1,815);
   }
	   /**
	    * Asking for the music already set only restarts it if it stopped; anything else stops
	    * every slot first, then queues the new one to loop. -1 stops all.
	    */
	   public static final void playMusic(int scene)
	   {
	      if(scene==currentMusic&&scene!=-1) {if(scene<0) return; if(!isPlaying(currentMusic,-1)) requestPlay(currentMusic,-1);return;}
	      // All players are stopped before currentMusic changes.
	      markAllStop();
	      updatePlayers();
	      currentMusic=scene;
	      if(currentMusic>=0) requestPlay(currentMusic,-1);
	   }
   /**
    * Requeues the scene music after a pause if it is not playing.
    */
   public static final void resumeMusic()
   {
      if(currentMusic>=0&&!paused&&!isPlaying(currentMusic,-1)) requestPlay(currentMusic,-1);
   }
   public static final void startLevelMusic()
   {
      switch(selectedIndex)
      {
        /* slots 0 and 1 hold the jingles */
         case 0: playMusic(7); break;
         case 1: playMusic(3); break;
         case 2: playMusic(4); break;
         case 3: playMusic(5); break;
         case 4: playMusic(6); break;
      }
   }
   /**
    * Stops the music and plays slot 0 once.
    */
   public static final void startFlyInJingle()
   {
      playMusic(-1);
      requestPlay(0,1);
   }
   public static final void startCompleteJingle()
   {
      playMusic(-1);
      requestPlay(1,1);
   }
   /**
    * Sets overlayMode (weather) and selectedIndex (background set). Example: chapter 7 with an
    * unknown set uses set 2 and, for a positive state, overlay menuOrder[2] = 1.
    */
   public static final void setSelection(int state,int index)
   {
      int found=0;
	  for(int k=0;k<menuIndex.length;k++) if(menuIndex[k]==index) found=1;
      if(found==0)
      {
		// An unknown index falls back to menuIndex[chapter % 5]. The state is replaced from
		// menuOrder only when a positive state was asked for.
		index=menuIndex[chapter%menuIndex.length];
		if(state>0) state=menuOrder[index];
      }
      overlayMode=state;
      selectedIndex=index;
   }
   /**
    * Loads the five tiles of set index and its layouts, then derives the scroll ranges. Example: a
    * back layer 200 px tall and a front layer whose rows below the first total 40 px give camMaxA
    * -80, and front y from 200 to 120.
    */
   public static final void loadBackground(int index)
	   {
	      bgImages=new Image[5];
	      for(int k=0;k<5;k++) bgImages[k]=loadImageByName("bg_"+index+"_"+k+".pim","bg_"+index+"_"+k+".ppl");
	      hasFrontLayer=frontLayerTable[index];
	      hudPositions=modeLayouts[index];
	      hudSizes=modeRewards[index];
	      int backHeight=layerHeight(hudPositions);
	      int frontHeight=layerHeight(hudSizes)-bgImages[hudSizes[0][0]].getHeight();
	      camMinA=0; camMaxA=-(backHeight-(160-frontHeight)); camMinB=backHeight; bannerCount=(160-frontHeight);
	      hudAlpha=index;
	   }
	   public static final void unloadBackground()
	   {
	      hudAlpha=-100;
	      bgImages=null;
	   }
	   public static final void drawBackground()
	   {
	      if(currentLevel>=0)
	      {
	         // The tiles are reloaded whenever the selected set differs from the loaded one.
	         if(bgImages==null||selectedIndex!=hudAlpha) loadBackground(selectedIndex);
	         if(!hasFrontLayer)
	         {
	           int y = camMinA+(camMaxA-camMinA)*(cameraY>>16)/(worldHeight>>16);
			   // Each layer's x follows the camera across the world so its right edge meets the
			   // screen's at the far end: a 328 px layer with the camera halfway starts at x -100.
			   int x = -(layerWidth(hudPositions)-128)*(cameraX>>16)/(worldWidth>>16);
			   drawLayer(hudPositions,x,y,false);
	         }
	         else
			 {
	           /* back layer and front layer scroll at their own rates */
			   int B_y = camMinA+(camMaxA-camMinA)*(cameraY>>16)/(worldHeight>>16);
			   int B_x = -(layerWidth(hudPositions)-128)*(cameraX>>16)/(worldWidth>>16);
			   drawLayer(hudPositions,B_x,B_y,false);
	
			   int C_y = camMinB+(bannerCount-camMinB)*(cameraY>>16)/(worldHeight>>16);
	           int C_x = -(layerWidth(hudSizes)-128)*(cameraX>>16)/(worldWidth>>16);
	           drawLayer(hudSizes,C_x,C_y,true);
	         }
	      }
	      else
	      {
	         setColorRgb(0xdcd86d);
	         fillRect(0,0,128,160);
	         setColorRgb(0x000000);
	         // With currentLevel negative, a 40 px grid replaces the background images.
	         for(int i=0;i<160;i+=40) drawLine(0,i,128,i);
	         for(int i=0;i<128;i+=40) drawLine(i,0,i,160);
	      }
	   }
   /* flat: the first row is drawn upward from startY */
   public static final void drawLayer(int[][] layer, int startX,int startY,boolean flat)
   {
	   // Rows are drawn top to bottom, each tile right of the last; tiles off screen are skipped
	   // but still advance x, and a row's height is that of its last tile.
	   int row=0;
	   if(flat)
	   {
			int px=startX;
			for(int col=0;col<layer[0].length;col++)
			{
				Image image=bgImages[layer[0][col]];
				if(px<128&&px>-image.getWidth()&&startY>0&&startY<160+image.getHeight()) drawImage(image,px,startY-image.getHeight(),0);
				px += image.getWidth();
			}
			row++;
	   }
	   for(;row<layer.length;row++)
	   {
	        int px=startX;
			Image image=null;
			for(int col=0;col<layer[row].length;col++)
			{
				image=bgImages[layer[row][col]];
				if(px<128&&px>-image.getWidth()&&startY<160&&startY>-image.getHeight()) drawImage(image,px,startY,0);
				px+=image.getWidth();
			}
			startY += image.getHeight();
	   }
   }
   /**
    * Width of the first row.
    */
   public static final int layerWidth(int[][] layer)
   {
      int total=0;
	  for(int k=0;k<layer[0].length;k++) total += bgImages[layer[0][k]].getWidth();
	  return total;
   }
   /**
    * Sum of the heights of the first tile of each row.
    */
   public static final int layerHeight(int[][] layer)
   {
      int total=0;
      for(int k=0;k<layer.length;k++) total += bgImages[layer[k][0]].getHeight();
      return total;
   }
   /**
    * Places the camera at once in 16.16 world units and resets the scale to 72. In the ship y is
    * pinned and x kept 87.5 units from each side, which at scale 72 is 63 px, about half the
    * screen.
    */
   public static final void setCamera(int x,int y,int angle)
   {
      if(activeLevel==0) 
      {
    	  // In level 0 the camera height is pinned to worldHeight/2 and only x follows the target.
    	  y=worldHeight/2;
    	  if(x<5734400) x=5734400;
    	  if(x>worldWidth-5734400) x=worldWidth-5734400;
      }
      cameraX=x;
      cameraY=y;
      camX=x>>16;
      camY=y>>16;
      cameraAngle=angle;
      while(cameraAngle>359) cameraAngle-=360;
      while(cameraAngle<0) cameraAngle+=360;
      ceilingY=72;
   }
   public static final boolean moveCamera(int x1,int y1,int z1)
   {
      // Eases by at most 30 units per axis per call.
      return moveCameraClamped(x1,y1,z1,1966080);
   }
   /** Eases the camera toward (x1,y1), at most maxStep per axis; returns true once within 10 pixels. */
   public static final boolean moveCameraClamped(int x1,int y1,int z1,int maxStep)
   {
      if(activeLevel==0) y1=worldHeight/2;
      else if(y1>worldHeight-7176192) y1=worldHeight-7176192;
      if(x1<5734400) x1=5734400;
      if(x1>worldWidth-5734400) x1=worldWidth-5734400;
      x1-=cameraX; y1-=cameraY;
      if(x1>maxStep) x1=maxStep;
      if(x1<-maxStep) x1=-maxStep;
      if(y1>maxStep) y1=maxStep;
      if(y1<-maxStep) y1=-maxStep;
      // The tilt aims at the x gap in half units read as degrees and eases a fifth of the way the
      // short way round: 10 units right aims at 5 degrees, 10 left at 355.
      z1=x1>>17;
      while(z1>359) z1-=360;
      while(z1<0) z1+=360;
      if((z1<180&&cameraAngle<180)||(z1>180&&cameraAngle>180)) cameraAngle+=(z1-cameraAngle)/5;
      else
      {
         if(z1>180) z1-=360;
         if(cameraAngle>180) cameraAngle-=360;
         cameraAngle+=(z1-cameraAngle)/5;
      }
      while(cameraAngle>359) cameraAngle-=360;
      while(cameraAngle<0) cameraAngle+=360;
      if(activeLevel!=0)
      {
         int speedX=bodyX[0]-prevX[0];
         if(speedX<0) speedX=-speedX;
         int targetZoom=82-((speedX>>8)*45*72)/204800;
         if(targetZoom<36) targetZoom=36;
         int zoomStep=(targetZoom-ceilingY)/10;
         if(zoomStep>10||zoomStep<10)
         {
            ceilingY+=(targetZoom-ceilingY)/10;
         }
         else if(zoomStep>0) ceilingY+=1;
         else if(zoomStep<0) ceilingY-=1;
			ceilingY=72;
      }
      else {ceilingY=72; cameraAngle=0;}
      // Within 10 units on both axes counts as arrived and the camera does not move; otherwise it
      // moves a fifth of the clamped gap.
      if(x1<655360&&x1>-655360&&y1<655360&&y1>-655360) return true;
      cameraX+=x1/5;
      cameraY+=y1/5;
      camX=cameraX>>16;
      camY=cameraY>>16;
      return false;
   }
   /**
    * The offset from the camera in units times 72/100, with the camera at px 64: 50 units right of
    * it lands at 64 + 36 = 100.
    */
   public static final int toScreenX(int x,int y)
   {
      return(x-cameraX)/100*72+4194304>>16;
   }
   /**
    * Same for y, with the camera at px 80.
    */
   public static final int toScreenY(int x,int y)
   {
      return(y-cameraY)/100*72+5242880>>16;
   }
   public static final void swapCamera()
   {
      int oldCamX=camX; camX=savedCamX; savedCamX=oldCamX;
      int oldCamY=camY; camY=savedCamY; savedCamY=oldCamY;
      int oldCameraX=cameraX; cameraX=savedCameraX; savedCameraX=oldCameraX;
      int oldCameraY=cameraY; cameraY=savedCameraY; savedCameraY=oldCameraY;
      int oldAngle=cameraAngle; cameraAngle=savedCameraAngle; savedCameraAngle=oldAngle;
   }
   /**
    * Portrait pairs for speakers 0 to 3; slot 4 stays null, and updateText then draws the text
    * without a portrait.
    */
   public static final void loadWizImages()
   {
      if(dashImages==null)
      {
         dashImages=new Image[5][];
         dashImages[0]=new Image[2];
         for(int k=0;k<2;k++) dashImages[0][k]=loadImageByName("wiz"+k+".pim","wiz"+k+".ppl");
         dashImages[1]=new Image[2];
         for(int k=0;k<2;k++) dashImages[1][k]=loadImageByName("waz"+k+".pim","waz"+k+".ppl");
         dashImages[2]=new Image[2];
         for(int k=0;k<2;k++) dashImages[2][k]=loadImageByName("purple"+k+".pim","purple"+k+".ppl");
         dashImages[3]=new Image[2];
         for(int k=0;k<2;k++) dashImages[3][k]=loadImageByName("hal"+k+".pim","hal"+k+".ppl");
         clearText();
      }
   }
   public static final void unloadWizImages()
   {
      dashImages=null;
   }
	   /**
	    * Hides the text panel; updateText draws nothing until showText runs again.
	    */
	   public static final void clearText()
	   {
	      dashCount=0;
	   }
	   /**
	    * Opens the panel for text and speaker, revealing from the start. If a panel is already
	    * open, its start time is moved back by the old height over the new one, so the opening
	    * resumes from the old height: from 2 lines (38 px) to 3 (51 px) it starts 298 ms in.
	    */
	   public static final void showText(String text,int speaker)
	   {
	      int y=12+dashSpeed*13;                            /* old panel height */
	      dashSpeaker=speaker;
	      dashSpeed=countTextLines(text);
	      dashLabel=text;
	      dashStartTime=currentTime();
	      if(dashCount==1) {int np=12+dashSpeed*13; dashStartTime-=(long) (400*y/np);}
	      dashCount=1;
	      dashCooldown=0;
	      dashTime=0;
	      dashReady=false;
	   }
	   /**
	    * Draws the panel while dashCount is 1. It grows from the top over 400 ms, then the
	    * portrait and text appear; every 150 ms the reveal moves to the next space or full stop,
	    * and dashReady is set when the whole text shows.
	    */
	   public static final void updateText()
		{
			if(dashCount!=1) return;
			long time=currentTime();
			int elapsed=(int)(time-dashStartTime);
			int height = 12+dashSpeed*13;
			/* panel opens over the first 400 ms */
			if(dashTime==0&&elapsed<400) height = height*elapsed/400;
			setColor(0xffffff);
			fillRect(0,0,128,height);
			setColor(0xece9d8);
			drawLine(0,height,128,height);
			setColor(0xaca899);
			drawLine(0,height+1,128,height+1);
			setColor(0x000000);
			drawLine(0,height+2,128,height+2);
			if(dashTime==0&&elapsed<400) return;
			if(dashImages[dashSpeaker]!=null)
			{
				// The portrait frame advances with each word revealed.
				Image image=dashImages[dashSpeaker][dashCooldown%dashImages[dashSpeaker].length];
				int x=(21-image.getWidth())/2;
				int space;
				if(dashSpeaker==0)
				{
					drawImage(image,0+x,6+(dashSpeed*13-image.getHeight())/2,0);
					space=21;
				}
				else
				{
					drawImage(image,107+x,6+(dashSpeed*13-image.getHeight())/2,0);
					space=8;
				}
				// Text sits right of a left portrait or left of a right one; dashTime caps how
				// much drawTextBox shows.
				drawTextBox(space,6,99,dashSpeed*13,dashLabel,1,0,dashTime,false);
			}
			else drawTextBox(14,6,99,dashSpeed*13,dashLabel,1,0,dashTime,false);
			/* reveal one more word every 150 ms */
			if(time>dashStartTime)
			{
				dashStartTime=time+150;
				dashTime++;
				char c=' ';
				while(dashTime<dashLabel.length()&&(c=dashLabel.charAt(dashTime))!=' '&&c!='.') dashTime++;
				if(dashTime>=dashLabel.length()) dashReady=true;
				else dashCooldown++;
			}
		}
   public static final int countTextLines(String text)
	{
		// Lines text takes in font 1 at width 99, the panel's text width.
		return wrapText(99,text,1).length;
	}
   public static final String[] splitText(String text, int lineWidth)
   {
      // Splits text into the lines wrapText finds at width 99; lineWidth is passed to wrapText as
      // the font.
      int[] breaks=wrapText(99,text,lineWidth);
      String[] parts=new String[breaks.length];
      for(int i=0;i<breaks.length;i++)
      {
        if(i==breaks.length-1) parts[i]=text.substring(breaks[i]);
        else parts[i]=text.substring(breaks[i],breaks[i+1]);
      }
      return parts;
   }
   /**
    * One frame of a level, run by updateOutro phase 0. In order: a queued in-level script starts
    * and ends the frame; a pending level loads; physics runs once the rocket is down; the death
    * sequence runs while energy is spent; soft keys; input and camera; the launch burst; drawing
    * with the rocket overlay; endFrame.
    */
   public static final void updateGame()
   {
	   if(hitIndex>-1)
	   {
		   playIngameScript(hitIndex);
		   hitIndex=-1;
		   return;
	   }
	   if(pendingLevel>=-1)
	   {
		   loadLevel(pendingLevel);
		   pendingLevel=-2;
		   // The holodeck and the ship skip the drop-in.
		   if(currentLevel<0) dropInTimer=120;
		   // The first load of a run plays the respawn script and ends the frame.
		   if(!firstLoadDone)
		   {
			   if(currentLevel>=0) playScript("respawn.bms",bodyX[0],bodyY[0]);
			   firstLoadDone=true;
			   allowInput=true;
			   return;
		   }
		   allowInput=true;
	   }
	   if(dropInTimer>=50)
	   {
		   updateWorld();
		   levelFrame++;
	   }
	   if(energy<1)
	   {
		   // With energy gone: on the first frame the hero's cross shrinks, body 2 drops 10 units
		   // below the centre with only gravity, and joints 8 to 11 become pushes out to 40 units;
		   // a held body is let go.
		   if(restartCountdown==70)
			   {
						   allowInput=false;
						   bodyRadius[0]=2<<16;
						   bodyRadius[2]=1<<16;
						   bodyRadius[3]=1<<16;
						   bodyRadius[4]=1<<16;
					
						   bodyFlags[2]=1;
						   bodyX[2]=bodyX[0]; bodyY[2]=bodyY[0]+10*65536;
						   for(int i=0;i<2;i++)
							   for(int j=0;j<2;j++)
					{
								   jointType[8+2*i+j]=3; jointStrength[8+2*i+j]=500; jointParam[8+2*i+j]=40*65536;
					}
							   if(grabbedFlags>=0)
					{
								   jointActive[16]=false;
								   bodyFlags[jointEnd[16]]=grabbedFlags; grabbedFlags=-1; releasedBody=jointEnd[16];
					}
		   }
				   moveCameraClamped(bodyX[0]+10*(bodyX[0]-prevX[0]),bodyY[0]+10*(bodyY[0]-prevY[0]),0,20*65536);   /* lead by ~10 steps */
				   fuel-=3;
				   if(fuel<0) fuel=0;
				   // The level reloads after 70 frames.
				   restartCountdown--;
				   if(restartCountdown<=0) {pendingLevel=currentLevel;}
		   }
	   int choice=-1;
	   // During the drop-in the right soft key (icon 3) skips it; in the holodeck the right key
	   // (icon 4) leaves; in a level the right key (icon 0) goes to the ship menu.
	   if(dropInTimer<100) choice=softKeyPressed(-1,3);
	   else if(currentLevel==-1) choice=softKeyPressed(-1,4);
	   else if(energy>0) choice=softKeyPressed(-1,0);
	   if(choice==4) bossCleared=true;
	   if(choice==3) dropInTimer=120;
	   if(choice==0)
	   {
			   softKeyPressed(-1,-1);
			   levelInProgress=true;
		   brightness=100;
		   setMode(0);
		   changeState(2,0);
					   return;
		   }
					   // Input and the leading camera work only once the drop-in has ended and
					   // input is allowed.
					   if(allowInput&&dropInTimer>=100) {handleInput(); moveCameraClamped(bodyX[0]+10*(bodyX[0]-prevX[0]),bodyY[0]+10*(bodyY[0]-prevY[0]),0,50*65536);}
					   if(bodyMovable[playerBody])
		   {
				   // After a launch the camera follows the player body once 100 frames have
				   // passed; at 130 the burst starts.
				   if(levelFrame>(lastShotFrame+100)) setCamera(bodyX[playerBody],bodyY[playerBody],0);
				   if(bonus==0&&levelFrame>(lastShotFrame+130)) bonus=5;
		   }
			   if(bonus>0)
		   {
			   setCamera(bodyX[playerBody],bodyY[playerBody],0);
				 bonus--;
			   bodyMass[playerBody]=0;
					   if(bonus>0) bodyRadius[playerBody]+=15*65536;
					   else {bodyMovable[playerBody]=false; bodyX[playerBody]=-200*65536;}
		   }
		   drawWorld(true);
		   if(dropInTimer<100)
				   {
					   int offsetY;
					   if(dropInTimer<80)
					   {
						   // The rocket drops from -51 to 0 over dropInTimer 0..50 and stays at 0
						   // until 80. From 80 to 100 it rises back to -51, x jittering by ±2.
						   offsetY=-51+(dropInTimer)*51/50;
					   }
					   else
					   {
						   offsetY=-51+(100-dropInTimer)*51/20;
					   }
					   if(offsetY>0) offsetY=0;
					   if(dropInTimer<80) drawRocket(14,offsetY,-1);
					   else drawRocket(nextRandom8()%5-2+64-50,offsetY,dropInTimer);
					   drawString(4,146,messageText,0);
					   dropInTimer++;
					   if(dropInTimer>=100) releaseRocketImages();
				   }
		   endFrame();
	   }
   /**
    * Reads the hero's keys. A fresh press of 0x1a0, or of bit 1 without the left soft key, jumps
    * from the ground or lets go of a held body. 0x110 moves right and 0x88 left by 1.25 units;
    * while hanging, a push adds only in the direction already moving, doubled when slower than 1
    * unit per step. On the ground each step adds 3 to the spin.
    */
   public static final void handleInput()
   {
	   if((isKeyJustPressed(0x1a0)||(isKeyJustPressed(1)&&!isKeyDown(0x800)))&&(onGround||grabbedFlags>=0))
			{if(grabbedFlags>=0) releaseJoint(); if(onGround) jumpBoost=3;}
		   if(isKeyDown(0x110))
		   {
			   facing=1;
			   if(grabbedFlags>=0&&!onGround)
			   {
				   if(bodyX[0]>=prevX[0])
				   {
					   if(bodyX[0]-prevX[0]<65536) bodyX[0]+=2*81920;
					   else bodyX[0]+=81920;
				   }
			   }
			   else {bodyX[0]+=81920;
						   if(onGround) cursorSpeed+=3;}
		   }
		   if(isKeyDown(0x88))
		   {
			   facing=-1;
			   if(grabbedFlags>=0&&!onGround)
			   {
				   if(bodyX[0]<=prevX[0])
				   {
					   if(prevX[0]-bodyX[0]<65536) bodyX[0]-=2*81920;
					   else bodyX[0]-=81920;
				   }
			   }
			   else {bodyX[0]-=81920;
						   if(onGround) cursorSpeed-=3;}
		   }
		   // Each key release advances or resets two sequences: comboKeys completing finishes the
		   // level, fireKeys toggles invincible and nudges the cross.
		   if(isKeyJustReleased(-1))
		   {
			   if(isKeyJustReleased(comboKeys[comboIndex]))
			   {
				   comboIndex=comboIndex+1;
				   if(comboIndex>=comboKeys.length) {levelComplete=true; comboIndex=0;}
			   }
			   else comboIndex=0;
		   if(isKeyJustReleased(fireKeys[fireIndex]))
			   {
				   fireIndex=fireIndex+1;
				   if(fireIndex>=fireKeys.length)
		   {
					   invincible=!invincible;
					   {bodyY[0]-=8*65536; bodyX[3]-=8*65536; bodyX[4]+=8*65536;}
					   fireIndex=0;
		   }
			   }
			   else fireIndex=0;
		   }
   }

    /**
     * Draws a level or carousel frame back to front: ripple bodies, background, exit, hero face,
     * movers, loose drawn bodies, the player body, then the solid, white, wall, pulsing and hazard
     * groups (black pass, then colour), visible joints from 16 on, the pinger, grab handles,
     * launch markers and weather.
     */
    public static final void drawWorld(boolean withDecor) {
        long time = currentTime();
        ceilingY = 72;
        if (overlayMode == 1 && activeLevel == 1) {
            brightness = 100;
            if (nextRandom8() % 100 == 50) {
                brightness = 0;
            }
        }
        clearScreen();
        for (int i = 0; i < rippleBodies.length; i++) {
            short body = rippleBodies[i];
            setColorRgb(rippleColor);
            fillWorldCircle(bodyX[body], bodyY[body], bodyRadius[body]);
            setColorAdjusted(255, 255, 255);
            if (bodyRadius[body] > fillLevel) {
                drawWorldCircle(bodyX[body], bodyY[body], fillLevel);
            } else {
                // rings shrinking towards the centre, cycling every 700 ms
                int step;
                int offset = (int) ((step = bodyRadius[body] / 4) * (time % 700L)) / 700;
                for (int ring = 0; ring < 4; ring++) {
                    drawWorldCircle(bodyX[body], bodyY[body], bodyRadius[body] - offset - ring * step);
                }
            }
        }
        drawBackground();
        if (shockwaveRadius > 0) {
            drawExit(shockwaveCenter, shockwaveRadius);
        }
        if (withDecor) {
            drawPlayerTinted();
        }
        drawMovers();
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & 4) > 0 && bodyMovable[i] && (bodyFlags[i] & 0x2000) == 0 && (bodyFlags[i] & 8) == 0 && i != playerBody) {
                setColorAdjusted(0, 0, 0);
                fillWorldCircle(bodyX[i], bodyY[i], bodyRadius[i]);
                setColorRgb(outlineColor);
                fillWorldCircle(bodyX[i], bodyY[i], bodyRadius[i]);
            }
        }
        if (bodyMovable[playerBody]) {
            setColorAdjusted(0, 0, 0);
            fillWorldCircle(bodyX[playerBody], bodyY[playerBody], bodyRadius[playerBody]);
            if (lastShotFrame != -1 && levelFrame > nextBlinkFrame) {
                if (blinkOn) {
                    setColorAdjusted(255, 255, 255);
                    blinkOn = false;
                    nextBlinkFrame = levelFrame + (lastShotFrame + 100 - levelFrame) / 4;
                } else {
                    setColorAdjusted(200, 0, 0);
                    blinkOn = true;
                }
            } else {
                setColorAdjusted(200, 0, 0);
            }
            fillWorldCircle(bodyX[playerBody], bodyY[playerBody], bodyRadius[playerBody]);
            drawWorldImage(playerImage, bodyX[playerBody], bodyY[playerBody] - bodyRadius[playerBody]);
        }
        drawGroup(solidBodies, 0);
        drawBlocks();
        drawGroup(solidBodies, solidColor);
        drawGroup(whiteBodies, 0);
        drawGroup(whiteBodies, 16777215);
        drawGroup(wallBodies, 0);
        drawGroup(wallBodies, wallColor);
        int phase;
        if ((phase = (int) (time % 1600L)) > 800) {
            phase = 1600 - phase;
        }
        drawGroup(pulsingBodies, 0);
        // colour swings between the min and max components over 1.6 s
        drawGroup(pulsingBodies, (pulseRedMin + phase * (pulseRedMax - pulseRedMin) / 800 << 16) + (pulseGreenMin + phase * (pulseGreenMax - pulseGreenMin) / 800 << 8)
                + (pulseBlueMin + phase * (pulseBlueMax - pulseBlueMin) / 800));
        drawGroup(hazardBodies, 0);
        drawGroup(hazardBodies, hazardColor);
        setColorAdjusted(0, 0, 0);
        for (int i = 16; i < jointCount; i++) {
            if (jointActive[i] && jointVisible[i]) {
                drawWorldLine(bodyX[jointStart[i]], bodyY[jointStart[i]], bodyX[jointEnd[i]], bodyY[jointEnd[i]]);
            }
        }
        if (bonusStage) {
            drawPing();
        }
        drawGrabbers();
        for (int i = 0; i < markerBodies.length; i++) {
            drawMarker(bodyX[markerBodies[i]], bodyY[markerBodies[i]]);
        }
        if (overlayMode != 0 && activeLevel == 1) {
            if (overlayMode == 1) {
                drawRain();
            }
            if (overlayMode == 2) {
                drawSnow();
            }
        }
    }

    public static final void drawGroup(short[] bodies, int color) {
        setColorRgb(color);
        for (int i = 0; i < bodies.length; i++) {
            fillWorldCircle(bodyX[bodies[i]], bodyY[bodies[i]], bodyRadius[bodies[i]]);
        }
    }

    public static final void applyScriptState(int state) {
        loadLevel(state);
    }

    public static final void updateWorld() {
        if (jointActive[16]) {
            jointVisible[16] = true;
        }
        updatePhysics();
        updateJoints();
        updateCollisions();
        updatePlayer();
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        updateEffects();
        if (bonusStage) {
            updatePing();
        }
    }

    public static final void touchBody(int other, int body) {
        if (other == 2) {
            onGround = true;
        }
        if ((bodyFlags[body] & 0x2000) > 0) {
            bodyRadius[body] -= 65536;
            if (bodyRadius[body] < 262144) {
                bodyRadius[body] = 0;
                bodyFlags[body] = 0;
            }
        }
        if ((bodyFlags[body] & 8) > 0 && !invincible) {
            energy -= 4000;
        }
        byte type;
        if ((type = bodyType[body]) == 0) {
            return;
        }
        if (currentLevel != -2 && activeLevel != 0) {
            if (type == 3 && grabbedFlags == -1 && body != releasedBody) {
                jointActive[16] = true;
                jointEnd[16] = body;
                grabbedFlags = bodyFlags[body];
                bodyFlags[body] = 0;
            }
            if (type == 6) {
                triggerPulse(body);
            }
            if (type == 7 && hitCooldown == 0 && isMoverActive(body)) {
                if (isStaticMover(body) && other == 2) {
                    if (bodyY[2] - prevY[2] > 120000) {
                        deactivateMover(body);
                    }
                } else {
                    if (!invincible) {
                        energy -= 170;
                    }
                    linkedObject = body;
                    if (energy > 0) {
                        hitCooldown = 50;
                    }
                }
            }
            if (type == 8) {
                levelComplete = true;
                return;
            }
            if (type >= 9 && type <= 11 && other == 2 && lastShotFrame + 200 < levelFrame) {
                lastShotFrame = levelFrame;
                nextBlinkFrame = levelFrame + 33;
                blinkOn = false;
                int direction = facing;
                if (type == 10) {
                    direction = -1;
                }
                if (type == 11) {
                    direction = 1;
                }
                if (storyFlipped && type > 9) {
                    direction *= -1;
                }
                addEntity(playerBody, bodyX[body] + direction * 1310720, bodyY[body], 655360, 15, 71, 0, true);
                bodyX[playerBody] += direction * 196608;
            }
            return;
        }
        touchedItem = type;
    }

    public static final void collide(int first, int second) {
        if (energy <= 0) {
            return;
        }
        if (first >= 5 && second >= 5) {
            if ((bodyFlags[first] & 0x10) > 0 || (bodyFlags[second] & 0x10) > 0) {
                int source = first;
                int target = second;
                if ((bodyFlags[second] & 0x10) > 0) {
                    target = first;
                    source = second;
                }
                if (bodyFlags[target] != 0) {
                    bodyX[target] = bodyX[source];
                    bodyY[target] = bodyY[source];
                    prevX[target] = prevX[source];
                    prevY[target] = prevY[source];
                    destroyObject(target);
                    bodyRadius[target] -= 32768;
                    fillLevel += 32768;
                    if (fillLevel >= bodyRadius[source]) {
                        fillLevel = bodyRadius[source];
                        levelComplete = true;
                    }
                    if (bodyRadius[target] <= 0) {
                        bodyFlags[target] = 0;
                        bodyMovable[target] = false;
                    }
                }
            }
            if (bonus > 0 && (first == playerBody && (bodyFlags[second] & 0x100) > 0 || second == playerBody && (bodyFlags[first] & 0x100) > 0)) {
                int target = first;
                if (first == playerBody) {
                    target = second;
                }
                bodyRadius[target] = bodyRadius[target] * 7 / 10;
                if (bodyRadius[target] < 655360) {
                    bodyRadius[target] = 0;
                    bodyFlags[target] = 0;
                }
            }
            byte firstType = bodyType[first];
            byte secondType = bodyType[second];
            if (firstType == 0 && secondType == 0) {
                return;
            }
            if (firstType == 6 || secondType == 6) {
                if (firstType == 6) {
                    triggerPulse(first);
                } else {
                    triggerPulse(second);
                }
            }
            if ((firstType == 7 || secondType == 7) && ((bodyFlags[first] & 8) > 0 || (bodyFlags[second] & 8) > 0 || bonus > 0 && (first == playerBody || second == playerBody))) {
                if (firstType == 7) {
                    deactivateMover(first);
                } else {
                    deactivateMover(second);
                }
            }
            if ((firstType == 1 || secondType == 1) && (firstType == 2 || secondType == 2)) {
                levelComplete = true;
            }
            if ((firstType == 1 || secondType == 1) && (firstType == 12 || secondType == 12)) {
                energy -= 4000;
            }
            if (bonusStage) {
                if ((firstType == 13 || secondType == 13) && (firstType == 14 || secondType == 14)) {
                    if (firstType == 14) {
                        bodyFlags[first] = 0;
                    } else {
                        bodyFlags[second] = 0;
                    }
                    advancePing();
                }
                if (bonus > 0 && (first == playerBody && secondType == 13 || second == playerBody && firstType == 13)) {
                    firePing();
                }
            }
            return;
        }
        if (first >= 5) {
            touchBody(second, first);
        }
        if (second >= 5) {
            touchBody(first, second);
        }
    }

    public static final void startLevel() {
        setColorRgb(255, 255, 255);
        fillRect(0, 0, 128, 160);
        instance.repaintNow();
        loadResources();
        loadTrigTables();
        loadState();
        if (chapter > 0) {
            continueStory = true;
        }
        changeState(0, 0);
    }

    public static final void beginLoading() {
        resetLevel();
        stopSoundsPending = true;
        clearLevel();
        vibrate(0);
        drawLine(127, 0, 127, 160);
    }

    public static final void loadResources() {
        setRandomSeed(0);
        loadHeader();
        loadState();
        initFonts(4);
        initSoftKeys();
        setSoftKeyIcon(2, loadImage((short) -6926, (short) 10529));
        setSoftKeyIcon(1, loadImage((short) 12759, (short) -1020));
        setSoftKeyIcon(0, loadImage((short) -28153, (short) 24532));
        setSoftKeyIcon(3, loadImage((short) 1349, (short) -14186));
        setSoftKeyIcon(4, loadImage((short) 23585, (short) -28174));
    }

    public static final void requestPause() {
        pauseRequested = true;
    }

    public static final void drawPauseOverlay() {
        if (pauseRequested) {
            pauseRequested = false;
            clearKeys();
            setColorRgb(0, 0, 0);
            // checkerboard dither over the whole screen
            for (int y = 0; y < 160; y++) {
                for (int x = y & 1; x < 128; x += 2) {
                    drawLine(x, y, x, y);
                }
            }
            fillRect(0, 141, 128, 160);
            softKeyPressed(2, -1);
        }
    }

    public static final void drawLoadingSpinner() {
        if (stopSoundsPending) {
            markAllStop();
            updatePlayers();
            stopSoundsPending = false;
        }
        setColorRgb(0, 0, 0);
        fillRect(0, 0, 128, 160);
        spinnerIndex--;
        if (spinnerIndex < 0) {
            spinnerIndex = spinnerShades.length - 1;
        }
        spinnerShades[spinnerIndex] = 200;
        int index = 0;
        for (int segment = 0; segment < 12; segment++) {
            setColorRgb(spinnerShades[segment], 0, 0);
            spinnerShades[segment] = spinnerShades[segment] * 80 / 100;
            fillArc(32, 48, 64, 64, segment * 30, 20);
        }
        setColorRgb(0, 0, 0);
        fillArc(43, 59, 42, 42, 0, 360);
        instance.repaintNow();
        clearKeys();
    }

    public static final void drawWorldLine(int x1, int y1, int x2, int y2) {
        drawLine(toScreenX(x1, y1), toScreenY(x1, y1), toScreenX(x2, y2), toScreenY(x2, y2));
    }

    public static final void setColorRgb(int rgb) {
        setColorAdjusted(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
    }

    public static final void setColorAdjusted(int red, int green, int blue) {
        drawingBlack = false;
        if (red + green + blue == 0) {
            drawingBlack = true;
        }
        if (brightness == 100) {
            setColorRgb(red, green, blue);
            return;
        }
        int level;
        // above 100 darkens towards black, below 100 fades towards white
        if ((level = brightness) > 100) {
            setColorRgb(red - red * (level - 100) / 100, green - green * (level - 100) / 100, blue - blue * (level - 100) / 100);
            return;
        }
        setColorRgb(red + (255 - red) * (100 - level) / 100, green + (255 - green) * (100 - level) / 100,
                blue + (255 - blue) * (100 - level) / 100);
    }

    public static final void fillWorldRect(int x, int y, int sizeX, int sizeY) {
        int screenX = toScreenX(x, y);
        int screenY = toScreenY(x, y);
        int halfX = sizeX >> 15;
        int halfY = sizeY >> 15;
        int width = 72 * halfX / 100;
        int height = 72 * halfY / 100;
        if (drawingBlack) {
            width += 4;
            height += 4;
        }
        if (screenX > -width && screenX < 128 + width && screenY > -height && screenY < 160 + height) {
            fillRect(screenX - (width >> 1), screenY - (height >> 1), width, height);
        }
    }

    public static final void drawWorldImage(Image image, int x, int y) {
        int screenX = toScreenX(x, y);
        int screenY = toScreenY(x, y);
        drawImage(image, screenX - image.getWidth() / 2, screenY - image.getHeight() / 2, 0);
    }

    public static final void drawOutlinedCircle(int x, int y, int radius, int color) {
        setColorRgb(0);
        fillWorldCircle(x, y, radius);
        setColorRgb(color);
        fillWorldCircle(x, y, radius);
    }

    public static final void fillWorldCircle(int x, int y, int radius) {
        if (radius < 35000) {
            return;
        }
        int screenX = toScreenX(x, y);
        int screenY = toScreenY(x, y);
        int screenRadius = 72 * (radius >> 16) / 100;
        if (drawingBlack) {
            screenRadius += 2;
        }
        if (screenX > -screenRadius && screenX < 128 + screenRadius && screenY > -screenRadius && screenY < 160 + screenRadius) {
            fillArc(screenX - screenRadius, screenY - screenRadius, screenRadius + screenRadius, screenRadius + screenRadius, 0, 360);
        }
    }

    public static final void drawWorldDashedLine(int x1, int y1, int x2, int y2) {
        drawDashedLine(toScreenX(x1, y1), toScreenY(x1, y1), toScreenX(x2, y2), toScreenY(x2, y2), 8, 6);
    }

    public static final void drawWorldCircle(int x, int y, int radius) {
        int screenX = toScreenX(x, y);
        int screenY = toScreenY(x, y);
        int screenRadius = 72 * (radius >> 16) / 100;
        if (drawingBlack) {
            screenRadius += 2;
        }
        if (screenX > -screenRadius && screenX < 128 + screenRadius && screenY > -screenRadius && screenY < 160 + screenRadius) {
            drawArc(screenX - screenRadius, screenY - screenRadius, screenRadius + screenRadius, screenRadius + screenRadius, 0, 360);
        }
    }

    public static final boolean isOffScreen(int left, int right, int top, int bottom) {
        if (left <= 128 && right >= 0 && top <= 160 && bottom >= 0) {
            return false;
        }
        return true;
    }

    public static final void loadShipImages() {
        if (panelImage == null) {
            panelImage = loadImageByName("window.pim", "window.ppl");
        }
        if (arrowLeft == null) {
            arrowLeft = loadImageByName("arrow_left.pim", "arrow_left.ppl");
        }
        if (arrowRight == null) {
            arrowRight = loadImageByName("arrow_right.pim", "arrow_right.ppl");
        }
        if (insideImages == null) {
            insideImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                insideImages[i] = loadImageByName(new StringBuffer().append("inside").append(i).append(".pim").toString(),
                        new StringBuffer().append("inside").append(i).append(".ppl").toString());
            }
        }
        if (insideLamp == null) {
            insideLamp = loadImageByName("inside_lamp.pim", "inside_lamp.ppl");
        }
        if (pistonImages == null) {
            pistonImages = new Image[2];
            pistonImages[0] = loadImageByName("piston_top.pim", "piston_top.ppl");
            pistonImages[1] = loadImageByName("piston_bottom.pim", "piston_bottom.ppl");
        }
        if (shipDecor == null) {
            shipDecor = new Image[10];
            for (int i = 0; i < shipDecor.length; i++) {
                shipDecor[i] = loadImageByName(new StringBuffer().append("shipDecor").append(i).append(".pim").toString(),
                        new StringBuffer().append("shipDecor").append(i).append(".ppl").toString());
            }
            decorBackground = readShortArray("decor_background.bin");
            decorForeground = readShortArray("decor_foreground.bin");
        }
        if (shipIcons == null) {
            shipIcons = new Image[9];
            for (int i = 0; i < 9; i++) {
                shipIcons[i] = loadImageByName(new StringBuffer().append("shipicon").append(i).append(".pim").toString(),
                        new StringBuffer().append("shipicon").append(i).append(".ppl").toString());
            }
        }
        if (shipIconsSelected == null) {
            shipIconsSelected = new Image[9];
            for (int i = 0; i < 9; i++) {
                shipIconsSelected[i] = loadImageByName(new StringBuffer().append("shipicon").append(i).append("b.pim").toString(),
                        new StringBuffer().append("shipicon").append(i).append("b.ppl").toString());
            }
        }
    }

    public static final void enterShip() {
        initFlameGrid(2, 12, 92, 46);
        brightness = 100;
        loadLevel(-2);
        loadShipImages();
        gravity = 40000;
        moveCamera(bodyX[0], worldHeight / 2, 0);
    }

    public static final int handleMenuItem(int item, boolean alternate) {
        int result = 0;
        switch (item) {
            case 1:
                if (!alternate) {
                    playScript(new StringBuffer().append("start").append(chapter).append(".bms").toString(), bodyX[0], bodyY[0]);
                    result = 1;
                    break;
                }
                result = 6;
                break;
            case 2:
                if (alternate) {
                    playScript("menu_sure_restart.bms", bodyX[0], bodyY[0], true);
                    result = 3;
                    break;
                }
                playScript("menu_no_restart.bms", bodyX[0], bodyY[0]);
                break;
            case 3:
                if (alternate) {
                    playScript("menu_no_holodeck.bms", bodyX[0], bodyY[0]);
                    break;
                }
                playScript("menu_enter_holodeck.bms", bodyX[0], bodyY[0]);
                result = 4;
                break;
            case 4:
                changeState(8, 0);
                break;
            case 5:
                if (soundEnabled) {
                    playScript("menu_audio_off.bms", bodyX[0], bodyY[0]);
                    markAllStop();
                    updatePlayers();
                } else {
                    playScript("menu_audio_on.bms", bodyX[0], bodyY[0]);
                }
                soundEnabled = !soundEnabled;
                break;
            case 6:
                if (vibrationEnabled) {
                    playScript("menu_vibra_off.bms", bodyX[0], bodyY[0]);
                } else {
                    playScript("menu_vibra_on.bms", bodyX[0], bodyY[0]);
                }
                vibrationEnabled = !vibrationEnabled;
                saveState();
                break;
            case 8:
                playScript("menu_sure_exit.bms", bodyX[0], bodyY[0], true);
                result = 2;
                break;
            case 9:
                playScript("menu_sure_reset.bms", bodyX[0], bodyY[0], true);
                result = 5;
                break;
            default:
                break;
        }
        return result;
    }

    public static final void redrawShip(boolean quiet) {
        redrawing = true;
        drawScene();
        redrawing = false;
        if (!quiet) {
            drawPlayer(6, 13107200, true);
        }
        drawPlayerTinted();
        drawSprites(decorForeground);
        drawEdgeMarkers();
    }

	/**
	* Draws the left and right edge arrows.
	*/
	public static final void drawEdgeMarkers()
	{

		// Left
		if ( bodyX[ 0 ] > 7208960 )
			drawImage( arrowLeft, 4, 104, 0 );

		// Right
		if ( bodyX[ 0 ] < 68812800 )
			drawImage( arrowRight, 107, 104, 0 );
	}

	// triplets of image index, x, y
	public static final void drawSprites( short[] spriteType )
	{
		if ( spriteType == null ) return;

		Image img;
		int   w;

		int offs = 64 - ceilingY * camX / 100;

		for ( int i = 0; i < spriteType.length; i += 3 )
		{
			if ( ( img = shipDecor[ spriteType[ i ] ] ) == null ) continue;

			int x = offs + mirrorX( spriteType[ i + 1 ] ) - img.getWidth() / 2;
			int y = 0 + spriteType[ i + 2 ] - img.getHeight() / 2;

			w = img.getWidth();
			if ( x <= -w || x >= 128 + w ) continue;

			drawImage( img, x, y, 0 );
		}
	}

	public static final void drawScene()
	{
		int x;

		// bg
		x = 64 - ceilingY * camX / 100;
		int offs = x;

		if ( x > 0 ) x = 0;

		drawImage( insideImages[ 0 ],    x, 0, 0 );       x += 28;
		for ( int i = 0; i < 17; i++ )
		{
			if ( x + 46 > 0 && x <= 128 ) drawImage( insideImages[ 1 ],    x, 0, 0 );       x += 46;
		}
		if ( x <= 128 ) drawImage( insideImages[ 2 ],    x, 0, 0 );

		// logo
		x = offs + 72 * mirrorX( 193 ) / 100;
		drawImage( insideLamp,    x - insideLamp.getWidth() / 2, 2, 0 );

		drawPanel( offs + 299,    46, 0 );
		drawPanel( offs + 553,    46, 1 );

		drawSprites( decorBackground );

		// logo flash
		if ( lampPulse > 0 )
		{
			int y = 2 + insideLamp.getHeight() / 2;

			// circle
			setColor( 0x00ff0000 );

			int r = lampPulse;

			if ( x > -r && x < 128 + r && y > -r && y < 160 + r )
				for ( int j = 0; j < 2; j++ )
				{
					for ( int i = 20; i < 360; i += 90 )
						drawArc( x - r, y - r, r + r, r + r, i, 50 );

					r--;
				}

			lampPulse += 2;

			if ( lampPulse > 30 ) lampPulse = 5;
		}

		for ( int i = 0; i < bodyCount; i++ )
		{
			if ( ( bodyFlags[ i ] & 4 ) <= 0 || ! bodyMovable[ i ] || bodyType[ i ] <= 0 ) continue;

			x = 72 * (   bodyX[ i ] / 100 ) >> 16;
			int y = 72 * (   bodyY[ i ] / 100 ) >> 16;

			drawImage( pistonImages[ 1 ],    offs + x - pistonImages[ 1 ].getWidth() / 2, 0 + y - pistonImages[ 1 ].getHeight(), 0 );
			drawImage( pistonImages[ 0 ],    offs + x - pistonImages[ 0 ].getWidth() / 2, 0, 0 );

			int type = bodyType[ i ] - 1;

			Image img;
			img = shipIcons[ type ];
			switch ( type )
			{
				case 4:
					if ( ! soundEnabled ) img = shipIconsSelected[ type ];
					break;
				default:
					break;
			}

			drawImage( img,    offs + x - img.getWidth() / 2, 0 + y - img.getHeight() / 2, 0 );

			if ( redrawing && offs + x > -100 && offs + x < 128 + 100 )
			{
				String txt = storyTitles[ type ];
				if ( levelInProgress ) txt = storyTexts[ type ];

				drawString( offs + x - stringWidth( txt, 3 ) / 2,    105, txt, 3 );
			}
		}
	}

	public static final void drawPanel( int x, int y, int flagImg )
	{
		int w = panelImage.getWidth();
		int h = panelImage.getHeight();

		x = x - w / 2;                // centered

		setColor( 0x00000000 );
		setClip( x, y, w, h );
		fillRect( x, y, w, h );
		setColor( 0x00ffffff );

		drawFlame( flagImg, x - w + w * x / 128, y );

		if ( x >= -w && x <= 128 ) drawImage( panelImage,    x, y, 0 );

		setClip( 0, 0, 128, 160 );
	}

	public static final void drawOutsideScene()
	{
		if ( backgroundImage == null ) backgroundImage = loadImageByName( "outside.pim", "outside.ppl" );

		if ( flameImages2 == null )
		{
			flameImages2 = new Image[ 2 ];

			flameImages2[ 0 ] = loadImageByName( "flame0.pim", "flame0.ppl" );
			flameImages2[ 1 ] = loadImageByName( "flame1.pim", "flame1.ppl" );
		}

		setColor( 0 );
		fillRect( 0, 0, 128, 160 );

		drawFlameRow( 0, 0, 0, true );

		drawImage( backgroundImage,    33, 65, 0 );

		drawImage( flameImages2[ (int) ( currentTime() / 100 % 2 ) ],    30, 78, 0 );
	}

	public static final void initPlanetView( int px, int py, int planetId )
	{
		mapX = mapY = mapTargetX = mapTargetY = shipX = shipY = 0;
		shipVisible = true;
		planetX = px;
		planetY = py;
		planetPulse = 1;

		if ( planetId >= 0 )
		{
			if ( planetImage == null ) planetImage = loadImageByName( "planet.pim", "planet.ppl" );
			planetVisible = true;
		}
		else planetVisible = false;

		if ( shipImage == null ) shipImage = loadImageByName( "ship.pim", "ship.ppl" );
		if ( pointerImage == null ) pointerImage = loadImageByName( "pointer.pim", "pointer.ppl" );
	}

	public static final void releasePlanetImages()
	{
		planetImage = shipImage = pointerImage = null;
	}

	public static final void centerOnTarget()
	{
		setCameraPosition( planetX, planetY );
	}

	public static final void setCameraPosition( int x, int y )
	{
		mapX = x << 8;                // 8 fixed
		mapY = y << 8;
		mapTargetX = mapX;
		mapTargetY = mapY;
	}

	public static final void panToTarget()
	{
		setTargetPosition( planetX, planetY );
	}

	public static final void setTargetPosition( int x, int y )
	{
		mapTargetX = ( x << 8 ) + 128;
		mapTargetY = ( y << 8 ) + 128;
	}

	// returns true once the camera has arrived
	public static final boolean stepCamera()
	{
		// smooth out
		mapX += ( mapTargetX - mapX ) / 10;
		mapY += ( mapTargetY - mapY ) / 10;

		if ( ( mapX & 0x00ffff00 ) == ( mapTargetX & 0x00ffff00 ) && ( mapY & 0x00ffff00 ) == ( mapTargetY & 0x00ffff00 ) ) return true;

		return false;
	}

	public static final void drawPlanetMap()
	{
		setColor( 0x00000000 );
		fillRect( 0, 0, 128, 160 );

		int offsX = -( mapX >> 8 );
		int offsY = -( mapY >> 8 );

		drawFlameRow( 0, offsX - 64, offsY - 80, false );

		int x = shipX + offsX + 64;
		int y = shipY + offsY + 80;

		setColor( 0x00ffffff );

		drawFlameParticle( x, y );

		if ( shipVisible )
		{
			drawImage( pointerImage,    x - 16, y - 58 - 2, 0 );
			drawImage( shipImage,    x - shipImage.getWidth() / 2, y - 58 + ( 33 - shipImage.getHeight() ) / 2 - 2, 0 );
		}

		x = planetX + offsX + 64;
		y = planetY + offsY + 80;

		drawFlameParticle( x, y );

		if ( planetPulse > 0 )
		{
			setColor( 0x00ff0000 );

			int r = planetPulse;

			drawArc( x - r, y - r, r * 2, r * 2, 20,  50 );
			drawArc( x - r, y - r, r * 2, r * 2, 110, 50 );
			drawArc( x - r, y - r, r * 2, r * 2, 200, 50 );
			drawArc( x - r, y - r, r * 2, r * 2, 290, 50 );

			planetPulse++;
			if ( planetPulse > 20 ) planetPulse = 1;
		}

		if ( planetVisible )
		{
			drawImage( pointerImage,    x - 16, y - 58 - 2, 0 );
			drawImage( planetImage,    x - planetImage.getWidth() / 2, y - 58 + ( 33 - planetImage.getHeight() ) / 2 - 2, 0 );
		}
	}

	public static final void drawZoomFrame( int camLerp )
	{
		setCamera( bodyX[ 6 ], worldHeight / 2, 0 );
		drawScene();

		if ( camLerp < 100 )
		{
			brightness = camLerp;
			ceilingY = camLerp * 72 / 100;
			if ( ceilingY == 0 ) ceilingY = 1;

			drawPlayer( 6, 200 * 65536,    true );

			brightness = 100;
			ceilingY = 72;
		}
		else drawPlayer( 6, 200 * 65536,    true );

		drawPlayerTinted();
		drawSprites( decorForeground );

		endFrame();
	}

	public static final void prepareIntro()
	{
		introCamX = bodyX[ 0 ];
		introCamY = bodyY[ 0 ];

		for ( int i = 0; i < 5; i++ ) prevY[ i ] = bodyY[ i ];

		if ( grabbedFlags >= 0 ) releaseJoint();

		startCompleteJingle();

		introCeiling = ceilingY;
		introTimer = 150;

		allocConfetti();

		// credits
		if ( gameTitle == null )
		{
			gameTitle   = getString( 0x00050000 );
			gameVersion = getString( 0x00050001 );
		}
	}

	// returns true once the intro has ended
	public static final boolean updateIntro2()
	{
		moveCamera( introCamX, introCamY, 0 );
		brightness = 100;
		ceilingY = introCeiling;

		drawWorld( false );

		// fade-in
		if ( introTimer < 100 )
		{
			if ( introTimer % 4 == 0 ) introCeiling++;
			brightness = introTimer;
		}

		if ( introTimer > 0 )
		{
			if ( introTimer < 50 )
			{
				ceilingY = introTimer * 2 * 72 / 100;

				for ( int i = 0; i < 5; i++ )
				{
					int d = ( 100 - introTimer * 2 ) * ( 100 - introTimer * 2 ) * ( 100 - introTimer * 2 ) * ( 100 - introTimer * 2 );
					bodyY[ i ] -= d >> 2;
					bodyX[ i ] += d / 2000 * cos( ( 50 - introTimer ) * 45 );
				}

				introTimer++;
			}

			drawPlayerTinted();
		}

		drawConfetti();

		// title slides in from the sides
		int angle = 90;
		if ( introTimer > 105 ) angle = ( 150 - introTimer ) * 2;

		drawString( ( 128 - stringWidth( gameTitle, 0 ) ) / 2 - 128 * cosTable[ angle ] / 1000,    40, gameTitle, 0 );
		drawString( ( 128 - stringWidth( gameVersion, 0 ) ) / 2 + 128 * cosTable[ angle ] / 1000,    51, gameVersion, 0 );

		endFrame();

		introTimer -= 2;

		// skip
		if ( softKeyPressed( 2, -1 ) == 2 ) introTimer = -38;

		if ( introTimer < -40 )
		{
			changeState( 6, 0 );
			releaseConfetti();
			zoomingIn = true;
			return true;
		}

		return false;
	}

	public static final int sin( int value )
	{
		while ( value < 0 ) value += 360;
		while ( value >= 360 ) value -= 360;

		return sinTable[ value ];
	}

	public static final int cos( int value )
	{
		while ( value < 0 ) value += 360;
		while ( value >= 360 ) value -= 360;

		return cosTable[ value ];
	}

	public static final void loadTrigTables()
	{
		if ( sinTable == null ) sinTable = readShortArray( "sin1000.bin" );    // sine
		if ( cosTable == null ) cosTable = readShortArray( "cos1000.bin" );    // cosine
	}

	public static final void loadStaticImages()
	{
		if ( staticImages == null )
		{
			staticImages = new Image[ 4 ];

			for ( int i = 0; i < 4; i++ )
				staticImages[ i ] = loadImageByName( "static" + i + ".pim", "static" + i + ".ppl" );
		}

		if ( staticIds == null ) staticIds = new int[ 49 ];
	}

	public static final void releaseStaticImages()
	{
		staticImages = null;
		staticIds = null;
	}

	public static final void drawFaceScreen()
	{
		loadStaticImages();

		setColor( faceMode );
		fillRect( 0, 0, 128, 160 );

		if ( wobbleEnabled )
			drawFace( faceX + 12 * sinTable[ (int) ( currentTime() / 5 % 360 ) ] / 1000,    faceY + 16 * sinTable[ (int) ( currentTime() / 3 % 360 ) ] / 1000,    faceSize + 40 + 20 * sinTable[ (int) ( currentTime() / 14 % 360 ) ] / 1000 );
		else            drawFace( faceX,                                            faceY,                                                                            faceSize );

		// tv static
		if ( staticEnabled )
		{
			int v = 0;
			for ( int i = 0; i <= 160; i += 23 )
			{
				for ( int j = -nextRandom8() % 30; j <= 128; j += 23 )
				{
					// pick a tile different from the last one drawn here
					int t2;
					do
						t2 = nextRandom8() % 4;
					while ( t2 == staticIds[ v ] );

					staticIds[ v ] = t2;

					drawImage( staticImages[ t2 ],    j, i, 0 );

					v++;
				}
			}
		}

		if ( showFrame )
		{
			setColor( 0x00ffffff );
			fillRect( 0, 0, 128, 10 );
			fillRect( 0, 0, 10, 160 );
			fillRect( 118, 0, 10, 160 );

			fillRect( 0, 130, 128, 30 );
			setColor( 0x00000000 );
			drawRect( 10, 10, 107, 119 );

			if ( speakerMode >= 0 )
				drawString( -1000, 138, characterNames[ speakerMode ], 1 );
		}
	}

	public static final void drawFace( int x, int y, int size )
	{
		// size is a percent scale. At 100 the face is 51x116 with a 2 px black outline.
		int w = 51 * size / 100;
		int h = 116 * size / 100;
		setColor( 0x00000000 );
		fillArc( x - w / 2 - 2,    y - h / 2 - 2,    w + 2 + 2,    h + 2 + 2,    0,    360 );

		if ( staticEnabled )    setColor( 6908265 );
		else                    setColor( 10494192 );

		fillArc( x - w / 2,        y - h / 2,    w,    h,    0,    360 );

		// mouth
		setColor( 0x00000000 );

		int mouthW = 28 * size / 100;
		int mouthH = 6 * size / 100;

		// Doubles the mouth height every other 150 units of currentTime().
		if ( blinkEnabled && ! showFrame && ( currentTime() / 150 & 1 ) > 0 )
			fillArc( x - mouthW / 2,    y - mouthH * 2,    mouthW,    mouthH * 2,    0,    360 );
		else
			fillArc( x - mouthW / 2,    y - mouthH,    mouthW,    mouthH,    0,    360 );

		// eye
		setColor( 0x00ffffff );

		int eye   = 17 * size / 100;
		int pupil = 8  * size / 100;

		int i;
		for ( i = 0; i < 3; i++ )
			fillArc( x - 3 * eye / 2 + i * eye,    y - 45 * h / 100,    eye,    eye,    0,    360 );

		setColor( 0x00000000 );
		for ( i = 0; i < 3; i++ )
			fillArc( x - 3 * eye / 2 + i * eye + eye / 3,    y - 45 * h / 100 + eye / 3,    pupil,    pupil,    0,    360 );

		// random blink, covering the eyes with skin colour
		if ( blinkState || ! showFrame && nextRandom8() > 240 )
		{
			if ( staticEnabled )    setColor( 6908265 );
			else                    setColor( 10494192 );
			for ( i = 0; i < 3; i++ )
				fillArc( x - 3 * eye / 2 + i * eye,    y - 45 * h / 100,    eye,    eye,    0,    360 );

			blinkState = ! blinkState;
		}
	}

	public static final void releaseMenuImages()
	{
		carouselImages = null;
		arrowImages = null;
	}

	public static final void setupCarousel( String[] images, int start )
	{
		carouselCount = images.length;
		carouselStep = 360 / carouselCount;
		carouselHalfStep = carouselStep / 2;

		carouselImages = new Image[ carouselCount ];
		for ( int i = 0; i < carouselCount; i++ )
			carouselImages[ i ] = loadImageByName( images[ ( i + start ) % carouselCount ] + ".pim", images[ ( i + start ) % carouselCount ] + ".ppl" );

		arrowImages = new Image[ 2 ];
		arrowImages[ 0 ] = loadImageByName( "arrow_left.pim", "arrow_left.ppl" );
		arrowImages[ 1 ] = loadImageByName( "arrow_right.pim", "arrow_right.ppl" );

		allocEntities( 10 + carouselCount * 2 + 1 );
		allocateJoints( carouselCount );

		activeLevel = -10;
		gravity = 30000;
		friction = 64000;
		carouselAngle = 0;

		carouselSelectorId = 10 + carouselCount * 2;
		carouselOffset = start;

		// inner ring anchors and the outer balls hanging from them
		for ( int i = 0; i < carouselCount; i++ )
		{
			addEntity( i + 10,        5242 * cos( 90 + i * carouselStep ),        5242 * sin( 90 + i * carouselStep ),        5 * 65536,                     200,    0, 0, false );

			int bx = 6881 * cos( 90 + i * carouselStep );
			int by = 6881 * sin( 90 + i * carouselStep );

			addEntity( i + 10 + carouselCount,        bx,        by,        25 * 65536,                100,    3, 0, true );
		}

		addEntity( carouselSelectorId, 0, 0, 80 * 65536, 200, 2, 0, false );

		for ( int i = 0; i < carouselCount; i++ )
			addJoint( i,
					  i + 10,
					  i + 10 + carouselCount,
					  4,
					  60 * 65536,
					  65000,
					  true,
					  true );

		setCamera( bodyX[ carouselSelectorId ], bodyY[ carouselSelectorId ] + 100 * 65536, 0 );

		carouselState = 0;
		gameStartTime = currentTime();
	}

	// once faded out, returns the selected index, else -1
	public static final int updateCarousel()
	{
		// start fade out on confirm
		if ( carouselState == 1 && softKeyOrFirePressed( 2,    -1,    true ) == 2 )
		{
			carouselState++;
			gameStartTime = currentTime() + 500;
		}

		if ( isKeyDown( 8 ) ) carouselAngle += 4;
		else if ( isKeyDown( 16 ) ) carouselAngle -= 4;
		else                                                // go back to center
		{
			int t;
			if ( ( t = carouselAngle % carouselStep ) > carouselHalfStep ) carouselAngle += 2;
			else if ( t > 0 ) carouselAngle -= 2;
		}

		if ( carouselAngle >= 360 ) carouselAngle -= 360;
		if ( carouselAngle < 0 ) carouselAngle += 360;

		for ( int i = 0; i < carouselCount; i++ )
		{
			int x = 5242 * cos( carouselAngle + 90 + i * carouselStep );
			int y = 5242 * sin( carouselAngle + 90 + i * carouselStep );

			bodyX[ i + 10 ] = x;
			bodyY[ i + 10 ] = y;
		}

		updateWorld();

		// fading in
		if ( carouselState == 0 ) brightness = (int) ( ( currentTime() - gameStartTime ) / 5 );
		// fading out
		if ( carouselState == 2 ) brightness = (int) ( ( gameStartTime - currentTime() ) / 20 );

		// fade out completed
		if ( brightness < 0 ) { brightness = 0; carouselState++; }
		// fade in completed
		if ( brightness > 100 ) { brightness = 100; carouselState++; }

		setColorRgb( 0x00dddddd );
		fillRect( 0, 0, 128, 160 ); // backdrop

		drawOutlinedCircle( bodyX[ carouselSelectorId ],      bodyY[ carouselSelectorId ],      bodyRadius[ carouselSelectorId ],      0x00aaaaaa );
		drawOutlinedCircle( bodyX[ carouselSelectorId ],      bodyY[ carouselSelectorId ],      bodyRadius[ carouselSelectorId ] / 2,      0x00dddddd );

		setColorRgb( 0x00000000 );
		for ( int i = 10; i < 10 + carouselCount; i++ )     drawWorldLine( bodyX[ i ],      bodyY[ i ],      bodyX[ i + carouselCount ],      bodyY[ i + carouselCount ] );

		for ( int i = 0; i < carouselCount; i++ )
		{
			fillWorldCircle( bodyX[ i + 10 + carouselCount ],      bodyY[ i + 10 + carouselCount ],      bodyRadius[ i + 10 + carouselCount ] );
			if ( brightness > 20 ) drawWorldImage( carouselImages[ i ],      bodyX[ i + 10 + carouselCount ],      bodyY[ i + 10 + carouselCount ] );
		}

		setColorRgb( 0x00888888 );
		for ( int i = 0; i < 5; i++ )
			fillWorldCircle( 3932 * cos( carouselAngle + 90 - 36 + i * 72 ),      3932 * sin( carouselAngle + 90 - 36 + i * 72 ),      5 * 65536 );

		if ( brightness > 50 )
		{
			arrowPhase = arrowPhase + 12; if ( arrowPhase > 179 ) arrowPhase -= 180;
			int pulsate = 1 + 6 * sinTable[ arrowPhase ] / 1000;
			drawImage( arrowImages[ 0 ],                                    pulsate,       106 - arrowImages[ 0 ].getHeight() / 2,       0 );
			drawImage( arrowImages[ 1 ],           128 - pulsate - arrowImages[ 1 ].getWidth(),     106 - arrowImages[ 1 ].getHeight() / 2,               0 );
		}

		endFrame();

		if ( carouselState == 3 )
		{
			int offset = ( 360 - carouselAngle ) / carouselStep + carouselOffset;

			if ( ( 360 - carouselAngle ) % carouselStep >= carouselHalfStep ) offset++;
			if ( offset >= carouselCount ) offset -= carouselCount;
			if ( offset < 0 ) offset += carouselCount;
			return offset;
		}

		return -1;
	}

    public static Image[] signImages;
    public static Image fuseImage;
    // 0 is the bomb base, 1 the button on top of it.
    public static Image[] bombImages;

    /**
     * Reads the level file for level (-2 the ship, -1 the holodeck) and builds its world: size,
     * background, exit, the player's cross, the bodies, the joints, the movers and the pulses.
     * Every read must follow the file layout, because each one moves the stream on.
     */
    public static final void loadLevel(int level) {
        // Levels 25 and up load level 24, the only boss level.
        if (level >= 25) {
            level = 24;
        }
        boolean ship = level == -2;
        // The ship and the level each keep their own world; setMode swaps the other one out.
        String name;
        if (ship) {
            setMode(0);
            name = "ship.bin";
        } else if (level < 10) {
            setMode(1);
            // -1 gives "level.00-1.bin".
            name = "level.00" + level + ".bin";
        } else {
            setMode(1);
            name = "level.0" + level + ".bin";
        }
        seek(crc16(name));
        bonusStage = level == 24;
        // addEntity tells the ship by currentLevel -2 (type 3 bodies keep flag 4 only there). The
        // ship load gives the level number back at the end, so restart and respawn still name
        // the level being played.
        int lastLevel = currentLevel;
        currentLevel = level;
        // Sizes are whole units. worldWidth must be set before mirrorX is used.
        worldWidth = readUnsignedShort() << 16;
        worldHeight = readUnsignedShort() << 16;
        // The weather overlay and the background set, in that order.
        setSelection(readByte(), readByte());
        // One byte and six ints this build does not use.
        skipBytes(25);
        int startX = mirrorX(readUnsignedShort() << 16);
        int startY = readUnsignedShort() << 16;
        // The exit point, drawn by drawExit while its y is above 0.
        shockwaveCenter = mirrorX(readUnsignedShort() << 16);
        shockwaveRadius = readUnsignedShort() << 16;
        int objects = readUnsignedShort();
        // The cross 0..4 and the player body 5; the ship has the guide's cross 6..10 as well.
        int crossBodies = 6;
        if (ship) {
            crossBodies += 5;
        }
        allocEntities(crossBodies + objects);
        // The cross arms are 20 units from the centre in levels and 13 in the ship.
        int next;
        if (ship) {
            next = addCross(0, startX, startY, 851968);
        } else {
            next = addCross(0, startX, startY, 1310720);
        }
        // The player body stays still and unseen until a launch pad fires it (addEntity).
        playerBody = next;
        addEntity(next++, 0, 0, 655360, 30, 0, 0, false);
        if (ship) {
            // The guide stands 55 units right of the start.
            next = addCross(next, startX + 3604480, startY, 1310720);
        }
        // Body numbers in the rest of the file count from here: 6 in levels, 11 in the ship.
        int first = next;
        for (int i = 0; i < objects; i++) {
            int x = mirrorX(readUnsignedShort() << 16);
            int y = readUnsignedShort() << 16;
            int radius = readUnsignedShort() << 16;
            int mass = readUnsignedShort();
            int flags = readUnsignedShort();
            byte type = readByte();
            addEntity(next++, x, y, radius, mass, flags, type, readByte() == 1);
        }
        // The grabbable bodies (type 3). Like the draw lists below, the ship keeps the level's
        // list, so a level resumed from the ship draws as before.
        if (!ship || grabberObjects == null) {
            int grabbers = 0;
            for (int i = 0; i < bodyCount; i++) {
                if (bodyType[i] == 3) {
                    grabbers++;
                }
            }
            initGrabbers(grabbers);
            grabbers = 0;
            for (int i = 0; i < bodyCount; i++) {
                if (bodyType[i] == 3) {
                    setGrabber(grabbers++, i);
                }
            }
        }
        int joints = readUnsignedShort();
        // Joints 0..15 hold the cross together, 16 is the grab joint and the file's joints follow.
        allocateJoints(17 + joints);
        int arm = 1310720;
        if (ship) {
            arm = 786432;
        }
        addJoint(0, 0, 1, 0, 0, 0, false, true);
        addJoint(1, 0, 2, 0, 0, 0, false, true);
        addJoint(2, 0, 3, 1, 0, 0, false, true);
        addJoint(3, 0, 4, 1, 0, 0, false, true);
        addJoint(4, 1, 0, 6, 196608, 0, false, true);
        addJoint(5, 0, 2, 6, 196608, 0, false, true);
        addJoint(6, 3, 0, 5, 196608, 0, false, true);
        addJoint(7, 0, 4, 5, 196608, 0, false, true);
        addJoint(8, 0, 1, 4, arm, 28000, false, true);
        addJoint(9, 0, 2, 4, arm, 28000, false, true);
        addJoint(10, 0, 3, 4, arm, 28000, false, true);
        addJoint(11, 0, 4, 4, arm, 28000, false, true);
        addJoint(12, 0, 1, 3, arm, 15000, false, true);
        addJoint(13, 0, 2, 3, arm, 12000, false, true);
        addJoint(14, 0, 3, 3, arm, 15000, false, true);
        addJoint(15, 0, 4, 3, arm, 15000, false, true);
        addJoint(16, 0, 0, 4, 65536, 65500, false, false);
        for (int i = 0; i < joints; i++) {
            int from = first + readUnsignedShort();
            int to = first + readUnsignedShort();
            byte type = readByte();
            int length = readUnsignedShort() << 16;
            int stiffness = readUnsignedShort();
            addJoint(17 + i, from, to, type, length, stiffness, readByte() == 1, true);
        }
        // Emitters, 16 bytes each: this build has none.
        skipBytes(16 * readByte());
        // Movers, 17 bytes each: body, vertical, interval, step, horizontal, interval, step,
        // range, random turn, phase. Steps are in quarter units.
        int count = readByte();
        initMovers(count);
        for (int i = 0; i < count; i++) {
            int body = first + readShort();
            boolean vertical = readByte() == 1;
            int verticalInterval = readUnsignedShort();
            int verticalStep = readUnsignedShort() << 14;
            boolean horizontal = readByte() == 1;
            int horizontalInterval = readUnsignedShort();
            int horizontalStep = readUnsignedShort() << 14;
            int range = readUnsignedShort() << 16;
            boolean randomTurn = readByte() == 1;
            setMover(i, body, vertical, verticalInterval, verticalStep, horizontal, horizontalInterval,
                    horizontalStep, range, randomTurn, readUnsignedShort());
        }
        // Drifters, 7 bytes each: this build has none.
        skipBytes(7 * readByte());
        // Pulses, 7 bytes each: body, triggerable, period, amount.
        count = readByte();
        pulseObjects = new int[count];
        pulseTriggerable = new boolean[count];
        pulseTriggered = new boolean[count];
        pulsePeriods = new int[count];
        pulseAmounts = new int[count];
        pulseBaseSizes = new int[count];
        pulseTick = 0;
        for (int i = 0; i < count; i++) {
            int body = first + readShort();
            pulseObjects[i] = body;
            pulseTriggerable[i] = readByte() == 1;
            pulsePeriods[i] = readUnsignedShort();
            pulseAmounts[i] = readUnsignedShort() << 16;
            pulseBaseSizes[i] = bodyRadius[body];
            // Pulsing bodies are drawn in their own colour.
            bodyFlags[body] |= 0x4000;
        }
        // Block animations, 10 bytes each, would grow block i; no level file has blocks, so they
        // are skipped.
        skipBytes(10 * readByte());
        initBlocks(0);
        initBlockAnims(0);
        // Signs, 5 bytes each: this build draws none.
        skipBytes(5 * readByte());
        if (ship) {
            currentLevel = lastLevel;
        }
        resetLevel();
        // The camera starts on the start point, before the cross is lifted.
        setCamera(bodyX[0], bodyY[0], 0);
        // In story levels the cross starts 134 units up and drops in with the rocket. prevY moves
        // with it, so it starts at rest.
        if (level >= 0) {
            for (int i = 0; i < 5; i++) {
                bodyY[i] -= 8781824;
                prevY[i] -= 8781824;
            }
        }
        // The draw lists. The ship keeps the level's (drawScene draws the ship), so a level
        // resumed from the ship draws as before; only a first load builds them for the ship.
        if (ship && solidBodies != null) {
            return;
        }
        hazardBodies = bodiesWithFlag(8);
        whiteBodies = bodiesWithFlag(0x100);
        wallBodies = bodiesWithFlag(0x2000);
        rippleBodies = bodiesWithFlag(0x10);
        pulsingBodies = bodiesWithFlag(0x4000);
        // Flag 0x80 bodies carry a launch-pad marker, except type 7 ones, which are ping groups.
        count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & 0x80) > 0 && bodyType[i] != 7) {
                count++;
            }
        }
        markerBodies = new short[count];
        count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & 0x80) > 0 && bodyType[i] != 7) {
                markerBodies[count++] = (short) i;
            }
        }
        // Drawn bodies other than hazards, walls and white ones; drawWorld draws this list with
        // the blocks, and the moving ones again one by one.
        count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & 4) > 0 && (bodyFlags[i] & (8 | 0x2000 | 0x100)) == 0) {
                count++;
            }
        }
        solidBodies = new short[count];
        count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & 4) > 0 && (bodyFlags[i] & (8 | 0x2000 | 0x100)) == 0) {
                solidBodies[count++] = (short) i;
            }
        }
        if (bonusStage) {
            initPing();
        }
    }

    // Adds a cross: a centre body and four arms at the given distance. Returns the next free body.
    public static final int addCross(int body, int x, int y, int gap) {
        // Only the player's cross (from body 0) has gravity and is solid.
        int flags = 3;
        if (body > 0) {
            flags = 0;
        }
        addEntity(body++, x, y, 655360, 60, flags, 0, true);
        addEntity(body++, x, y - gap, 196608, 60, flags, 0, true);
        addEntity(body++, x, y + gap, 196608, 60, flags, 0, true);
        addEntity(body++, x - gap, y, 196608, 60, flags, 0, true);
        addEntity(body++, x + gap, y, 196608, 60, flags, 0, true);
        return body;
    }

    // Lists the bodies that have all bits of flag, in order.
    public static final short[] bodiesWithFlag(int flag) {
        int count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & flag) == flag) {
                count++;
            }
        }
        short[] bodies = new short[count];
        count = 0;
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & flag) == flag) {
                bodies[count++] = (short) i;
            }
        }
        return bodies;
    }

    // Mirrors x across the world when the story is flipped. Values between 0 and 10000 are
    // pixels (the ship's decor and lamp) and are mirrored against the width in whole units.
    public static final int mirrorX(int x) {
        if (storyFlipped) {
            if (x > 0 && x < 10000) {
                return (worldWidth >> 16) - x;
            }
            return worldWidth - x;
        }
        return x;
    }

    public static final int mirrorX(short x) {
        return mirrorX((int) x);
    }

    public static final int convertX(int x) {
        return mirrorX(x);
    }

    // Per-level play state, set again on every load.
    public static final void resetLevel() {
        energy = 500;
        fuel = 200;
        // The rocket drops in from 0; respawns and the holodeck skip it by setting 120 after.
        dropInTimer = 0;
        levelFrame = 0;
        // The death countdown runs from 70.
        restartCountdown = 70;
        gravity = 40000;
        friction = 62000;
        grabbedFlags = -1;
        releasedBody = -1;
        lastShotFrame = -10000;
        cursorSpeed = 0;
        fillLevel = 0;
    }

    // Drops the level's bodies, joints and object tables, leaving empty ones.
    public static final void clearLevel() {
        allocEntities(0);
        allocateJoints(0);
        initMovers(0);
        initGrabbers(0);
        initBlocks(0);
        initBlockAnims(0);
        pulseObjects = new int[0];
        pulseTriggerable = new boolean[0];
        pulseTriggered = new boolean[0];
        pulsePeriods = new int[0];
        pulseAmounts = new int[0];
        pulseBaseSizes = new int[0];
        hazardBodies = new short[0];
        whiteBodies = new short[0];
        wallBodies = new short[0];
        rippleBodies = new short[0];
        pulsingBodies = new short[0];
        markerBodies = new short[0];
        solidBodies = new short[0];
        bonusStage = false;
    }

    public static final void loadSignImages() {
        if (signImages == null) {
            signImages = new Image[7];
            for (int i = 0; i < 7; i++) {
                signImages[i] = loadImageByName("sign" + i + ".pim", "sign" + i + ".ppl");
            }
        }
    }

    public static final void resetSignImages() {
        signImages = null;
    }

    public static final void loadBombImages() {
        if (fuseImage == null) {
            fuseImage = loadImageByName("fuse.pim", "fuse.ppl");
        }
        if (bombImages == null) {
            bombImages = new Image[2];
            bombImages[0] = loadImageByName("bombbase.pim", "bombbase.ppl");
            bombImages[1] = loadImageByName("bombbutton.pim", "bombbutton.ppl");
        }
    }

    public static final void unloadBombImages() {
        fuseImage = null;
        bombImages = null;
    }

    // The other world's bodies, joints and player state, exchanged by setMode (ship world and
    // level world).
    public static int savedBodyCount;
    public static int[] savedBodyX;
    public static int[] savedBodyY;
    public static int[] savedBodyRadius;
    public static int[] savedPrevX;
    public static int[] savedPrevY;
    public static int[] savedBodyFlags;
    public static int[] savedBodyMass;
    public static byte[] savedBodyType;
    public static boolean[] savedBodyMovable;
    public static int savedJointCount;
    public static int[] savedJointStart;
    public static int[] savedJointEnd;
    public static int[] savedJointType;
    public static int[] savedJointParam;
    public static int[] savedJointStrength;
    public static boolean[] savedJointVisible;
    public static boolean[] savedJointActive;
    public static int savedCursorSpeed;
    public static int savedCursorFrame;
    public static int savedJumpBoost;
    public static int savedGrabbedFlags = -1;

    // Replaces every body array, so all earlier bodies are lost. Each index then needs addEntity.
    public static final void allocEntities(int count) {
        bodyCount = count;
        bodyX = new int[count];
        bodyY = new int[count];
        bodyRadius = new int[count];
        prevX = new int[count];
        prevY = new int[count];
        bodyFlags = new int[count];
        bodyMass = new int[count];
        bodyType = new byte[count];
        bodyMovable = new boolean[count];
    }

    // Flags: 1 gravity, 2 solid, 4 drawn. bodyMovable holds movable.
    public static final void addEntity(int index, int x, int y, int size, int mass, int flags, int type, boolean movable) {
        // Outside the ship a type 3 body is drawn by drawGrabbers, not as a circle.
        if (type == 3 && currentLevel != -2) {
            flags &= ~4;
        }
        bodyX[index] = x;
        bodyY[index] = y;
        // prev equal to the position starts the body at rest.
        prevX[index] = x;
        prevY[index] = y;
        bodyRadius[index] = size;
        bodyFlags[index] = flags;
        bodyMovable[index] = movable;
        bodyType[index] = (byte) type;
        // bodyMass holds the inverse mass, 4 / mass in 16.16: mass 60 gives 4369. mass must not be 0.
        bodyMass[index] = fixedDiv(65536, mass << 14);
    }

    // updateWorld reads the grab joint 16 on every step, so the arrays always hold at least 17
    // slots. jointCount stays count.
    public static final void allocateJoints(int count) {
        int size = count;
        if (size < 17) {
            size = 17;
        }
        jointCount = count;
        jointStart = new int[size];
        jointEnd = new int[size];
        jointType = new int[size];
        jointParam = new int[size];
        jointStrength = new int[size];
        jointVisible = new boolean[size];
        jointActive = new boolean[size];
    }

    // Types: 0 copies x, 1 copies y, 5 keeps from at least length left of to, 6 at least length
    // above it, 4 a rope, 3 a push, others a spring. The seventh argument is the drawn flag and
    // the eighth switches the joint on, in the order the level files and GameScreen keep them.
    public static final void addJoint(int slot, int from, int to, int type, int length, int stiffness, boolean visible, boolean active) {
        jointStart[slot] = from;
        jointEnd[slot] = to;
        jointType[slot] = type;
        jointParam[slot] = length;
        jointStrength[slot] = stiffness;
        jointVisible[slot] = visible;
        jointActive[slot] = active;
    }

    // Ends the grab joint 16: the held body gets its flags back and cannot be grabbed again at
    // once.
    public static final void releaseJoint() {
        jointActive[16] = false;
        jointVisible[16] = false;
        bodyFlags[jointEnd[16]] = grabbedFlags;
        grabbedFlags = -1;
        releasedBody = jointEnd[16];
        jointEnd[16] = -1;
    }

    // Switches off every joint on the body. A held body that loses a joint is let go.
    public static final void destroyObject(int body) {
        for (int i = 0; i < jointCount; i++) {
            if (jointActive[i] && (jointStart[i] == body || jointEnd[i] == body)) {
                jointActive[i] = false;
                if (grabbedFlags >= 0 && (jointEnd[16] == jointStart[i] || jointEnd[16] == jointEnd[i])) {
                    releaseJoint();
                }
            }
        }
    }

    // Releases a rope: called by deactivateMover with a still mover's phase. The rope's
    // undrawn joints switch off and its body gets a light mass (52000), so it falls slack on the
    // drawn joints.
    public static final void releaseRope(int body) {
        bodyMass[body] = 52000;
        for (int i = 0; i < jointCount; i++) {
            if ((jointStart[i] == body || jointEnd[i] == body) && !jointVisible[i]) {
                jointActive[i] = false;
            }
        }
    }

    // Moves the pair to restLength apart, split by inverse mass. Mode 4 only pulls (rope), mode 3
    // only pushes (contact); a contact that moves calls collide.
    public static final void solveConstraint(int first, int second, int restLength, int stiffness, int mode, boolean notify) {
        int dx = bodyX[second] - bodyX[first];
        int dy = bodyY[second] - bodyY[first];
        // A rest length of 0 gives no Newton guess, and fixedSqrt then takes the exact root.
        int length = fixedLength(dx, dy, restLength);
        if (mode == 4 && length < restLength) {
            return;
        }
        if (mode == 3 && length > restLength) {
            return;
        }
        // Below about 1.07 units the direction is too short to use.
        if (length < 70000) {
            return;
        }
        int firstMass = bodyMass[first];
        int secondMass = bodyMass[second];
        int ratio = fixedDiv(length - restLength, fixedMul(length, firstMass + secondMass));
        int pushX = fixedMul(stiffness, fixedMul(dx, ratio));
        int pushY = fixedMul(stiffness, fixedMul(dy, ratio));
        // The share of a body that cannot move is dropped, not handed to the other.
        if (bodyMovable[first]) {
            bodyX[first] += fixedMul(pushX, firstMass);
            bodyY[first] += fixedMul(pushY, firstMass);
        }
        if (bodyMovable[second]) {
            bodyX[second] -= fixedMul(pushX, secondMass);
            bodyY[second] -= fixedMul(pushY, secondMass);
        }
        if (notify) {
            collide(first, second);
        }
    }

    // Verlet step: the speed is position minus previous position, kept at friction and pulled
    // down by gravity on bodies flagged 1.
    public static final void updatePhysics() {
        for (int i = 0; i < bodyCount; i++) {
            if (bodyMovable[i]) {
                int oldX = bodyX[i];
                int oldY = bodyY[i];
                int damping = friction;
                // While holding a body the player's five bodies keep 63000 (about 0.96).
                if (i < 5 && grabbedFlags >= 0) {
                    damping = 63000;
                }
                bodyX[i] += fixedMul(damping, bodyX[i] - prevX[i]);
                bodyY[i] += fixedMul(damping, bodyY[i] - prevY[i]);
                if ((bodyFlags[i] & 1) > 0) {
                    bodyY[i] += gravity;
                }
                prevX[i] = oldX;
                prevY[i] = oldY;
            }
        }
    }

    // Each active joint once, in slot order.
    public static final void updateJoints() {
        for (int i = 0; i < jointCount; i++) {
            if (jointActive[i]) {
                if (jointType[i] == 0) {
                    bodyX[jointEnd[i]] = bodyX[jointStart[i]];
                } else if (jointType[i] == 1) {
                    bodyY[jointEnd[i]] = bodyY[jointStart[i]];
                } else if (jointType[i] == 6) {
                    if (bodyY[jointStart[i]] > bodyY[jointEnd[i]] - jointParam[i]) {
                        bodyY[jointStart[i]] = bodyY[jointEnd[i]] - jointParam[i];
                    }
                } else if (jointType[i] == 5) {
                    if (bodyX[jointStart[i]] > bodyX[jointEnd[i]] - jointParam[i]) {
                        bodyX[jointStart[i]] = bodyX[jointEnd[i]] - jointParam[i];
                    }
                } else {
                    solveConstraint(jointStart[i], jointEnd[i], jointParam[i], jointStrength[i], jointType[i], false);
                }
            }
        }
    }

    // Bodies push out of solid (flag 2) bodies listed after them, then out of blocks. onGround
    // is set again when body 2, the player's foot, touches something.
    public static final void updateCollisions() {
        onGround = false;
        // The player's five bodies against every solid body after them.
        for (int i = 0; i < 5 && i < bodyCount; i++) {
            for (int j = i + 1; j < bodyCount; j++) {
                // Box overlap first; mode 3 then skips pairs already far enough apart. Flag 0x20
                // bodies are passed through: the last one touched queues its in-level script.
                if ((bodyFlags[j] & 2) > 0
                        && bodyX[i] - bodyRadius[i] < bodyX[j] + bodyRadius[j] && bodyX[i] + bodyRadius[i] > bodyX[j] - bodyRadius[j]
                        && bodyY[i] - bodyRadius[i] < bodyY[j] + bodyRadius[j] && bodyY[i] + bodyRadius[i] > bodyY[j] - bodyRadius[j]) {
                    if ((bodyFlags[j] & 0x20) > 0) {
                        hitIndex = j;
                    } else {
                        // 55000 is about 0.84 of the overlap per step.
                        solveConstraint(i, j, bodyRadius[i] + bodyRadius[j], 55000, 3, true);
                    }
                }
            }
        }
        // The other movable bodies against the solid bodies after them.
        for (int i = 5; i < bodyCount; i++) {
            if (bodyMovable[i]) {
                for (int j = i + 1; j < bodyCount; j++) {
                    if ((bodyFlags[j] & 2) > 0 && (bodyFlags[j] & 0x20) == 0
                            && bodyX[i] - bodyRadius[i] < bodyX[j] + bodyRadius[j] && bodyX[i] + bodyRadius[i] > bodyX[j] - bodyRadius[j]
                            && bodyY[i] - bodyRadius[i] < bodyY[j] + bodyRadius[j] && bodyY[i] + bodyRadius[i] > bodyY[j] - bodyRadius[j]) {
                        // Flag 0x10 reports the touch without pushing.
                        if ((bodyFlags[j] & 0x10) > 0) {
                            collide(i, j);
                        } else {
                            solveConstraint(i, j, bodyRadius[i] + bodyRadius[j], 55000, 3, true);
                        }
                    }
                }
            }
        }
        collideBlocks();
    }

    // The player's own motion: jump boost, spin, and the speed limits of bodies 0 to 4.
    public static final void updatePlayer() {
        // A hit body is forgotten once it is 25 units (1638400) clear of the player.
        if (linkedObject != -1 && (bodyX[linkedObject] - bodyRadius[linkedObject] > bodyX[0] + 1638400
                || bodyX[linkedObject] + bodyRadius[linkedObject] < bodyX[0] - 1638400
                || bodyY[linkedObject] - bodyRadius[linkedObject] > bodyY[0] + 1638400
                || bodyY[linkedObject] + bodyRadius[linkedObject] < bodyY[0] - 1638400)) {
            linkedObject = -1;
        }
        // handleInput sets jumpBoost to 3 on a jump: body 0 rises about 8.4 units (550000) on
        // each of those steps, which the next steps keep as speed.
        if (jumpBoost > 0) {
            bodyY[0] -= 550000;
            jumpBoost--;
        }
        // cursorSpeed (the spin, +-3 per step while rolling) loses 1 per step and is capped at
        // +-25. cursorFrame is the spin angle in degrees.
        if (cursorSpeed > 0 && --cursorSpeed > 25) {
            cursorSpeed = 25;
        }
        if (cursorSpeed < 0 && ++cursorSpeed < -25) {
            cursorSpeed = -25;
        }
        cursorFrame += cursorSpeed;
        if (cursorFrame >= 360) {
            cursorFrame -= 360;
        }
        if (cursorFrame < 0) {
            cursorFrame += 360;
        }
        // Without spin the angle eases back to upright, keeping 95% per step on the ground and
        // 90% in the air. Angles of 180 and more ease as negatives, the short way.
        if (cursorSpeed == 0) {
            int decay = 90;
            if (onGround) {
                decay = 95;
            }
            if (cursorFrame < 180) {
                cursorFrame = decay * cursorFrame / 100;
            } else {
                cursorFrame = decay * (cursorFrame - 360) / 100 + 360;
            }
            if (cursorFrame >= 360) {
                cursorFrame -= 360;
            }
        }
        for (int i = 0; i < 5; i++) {
            // Sideways drift under 0.125 units (8192) per step is cancelled, so the player comes
            // to rest.
            if (bodyX[i] - prevX[i] < 8192 && bodyX[i] - prevX[i] > -8192) {
                bodyX[i] = prevX[i];
            }
            // At most 15 units (983040) per step on each axis.
            if (bodyX[i] - prevX[i] > 983040) {
                bodyX[i] = prevX[i] + 983040;
            }
            if (bodyX[i] - prevX[i] < -983040) {
                bodyX[i] = prevX[i] - 983040;
            }
            if (bodyY[i] - prevY[i] > 983040) {
                bodyY[i] = prevY[i] + 983040;
            }
            if (bodyY[i] - prevY[i] < -983040) {
                bodyY[i] = prevY[i] - 983040;
            }
        }
    }

    // The per-step level objects (GameScreen's updateObjects): movers, pulses and block
    // animations. Their tables belong to the level world: the carousel loads none, and setMode
    // does not swap them, so they run only while the level world (activeLevel 1) is in.
    public static final void updateEffects() {
        if (activeLevel != 1) {
            return;
        }
        updateMovers();
        updatePulses();
        updateBlockAnims();
    }

    // The bodies are exchanged as a set with the other world's, like swapBlockSets does for
    // blocks.
    public static final void swapEntityBuffers() {
        int count = bodyCount;
        bodyCount = savedBodyCount;
        savedBodyCount = count;
        int[] values = bodyX;
        bodyX = savedBodyX;
        savedBodyX = values;
        values = bodyY;
        bodyY = savedBodyY;
        savedBodyY = values;
        values = bodyRadius;
        bodyRadius = savedBodyRadius;
        savedBodyRadius = values;
        values = prevX;
        prevX = savedPrevX;
        savedPrevX = values;
        values = prevY;
        prevY = savedPrevY;
        savedPrevY = values;
        values = bodyFlags;
        bodyFlags = savedBodyFlags;
        savedBodyFlags = values;
        values = bodyMass;
        bodyMass = savedBodyMass;
        savedBodyMass = values;
        byte[] types = bodyType;
        bodyType = savedBodyType;
        savedBodyType = types;
        boolean[] movable = bodyMovable;
        bodyMovable = savedBodyMovable;
        savedBodyMovable = movable;
    }

    public static final void swapJointBuffers() {
        int count = jointCount;
        jointCount = savedJointCount;
        savedJointCount = count;
        int[] values = jointStart;
        jointStart = savedJointStart;
        savedJointStart = values;
        values = jointEnd;
        jointEnd = savedJointEnd;
        savedJointEnd = values;
        values = jointType;
        jointType = savedJointType;
        savedJointType = values;
        values = jointParam;
        jointParam = savedJointParam;
        savedJointParam = values;
        values = jointStrength;
        jointStrength = savedJointStrength;
        savedJointStrength = values;
        boolean[] states = jointVisible;
        jointVisible = savedJointVisible;
        savedJointVisible = states;
        states = jointActive;
        jointActive = savedJointActive;
        savedJointActive = states;
    }

    // The player state that belongs to its world: spin speed and angle, jump boost and the
    // flags of the held body (-1 when nothing is held).
    public static final void swapState() {
        int value = cursorSpeed;
        cursorSpeed = savedCursorSpeed;
        savedCursorSpeed = value;
        value = cursorFrame;
        cursorFrame = savedCursorFrame;
        savedCursorFrame = value;
        value = jumpBoost;
        jumpBoost = savedJumpBoost;
        savedJumpBoost = value;
        value = grabbedFlags;
        grabbedFlags = savedGrabbedFlags;
        savedGrabbedFlags = value;
    }

	// Blink counters of the two faces, [0] Wiz and [1] Waz: while above 0 the closed eyes are shown.
	public static int[] faceBlinks = new int[2];

	/**
	 * Writes five points from first on: centre, up, down, left and right, each length from the
	 * centre. drawPlayer reads them in this order. The previous positions are set equal, so the
	 * first frame shows no movement and the eyes do not glance sideways.
	 */
	public static final void placeCross(int x, int y, int first, int length) {
		bodyX[first] = x;
		bodyY[first] = y;
		bodyX[first + 1] = x;
		bodyY[first + 1] = y - length;
		bodyX[first + 2] = x;
		bodyY[first + 2] = y + length;
		bodyX[first + 3] = x - length;
		bodyY[first + 3] = y;
		bodyX[first + 4] = x + length;
		bodyY[first + 4] = y;
		for (int i = first; i < first + 5; i++) {
			prevX[i] = bodyX[i];
			prevY[i] = bodyY[i];
		}
	}

	/**
	 * The hero's face on body 0. Its red level follows energy: 100 with none left, 200 at the full
	 * 500. Once energy is spent the level is left alone, so the blow-up countdown can fade it. While
	 * hitCooldown runs after a hit, the face flashes black every other frame.
	 */
	public static final void drawPlayerTinted() {
		if (energy > 0) {
			fuel = 100 + 100 * energy / 500;
		}
		if ((hitCooldown & 1) > 0) {
			drawPlayer(0, 0, false);
		} else {
			drawPlayer(0, fuel << 16, false);
		}
	}

	/**
	 * Draws a face on the five bodies from body on (see placeCross): body 0 is the hero, body
	 * 6 the guide. The Wiz images are used only for the hero outside the levels (activeLevel 0);
	 * there the colour is blue, on the holodeck (currentLevel -1) a blue that dims with energy. Every
	 * other face uses the Waz images and the given colour. front keeps the features upright
	 * instead of turning them by angle.
	 */
	public static final void drawPlayer(int body, int color, boolean front) {
		int who = 0;
		if (body > 0 || activeLevel == 1) {
			who = 1;
		}
		// distance of the eyes from the centre at scale 100
		int eyeDistance = 13;
		if (who == 0) {
			eyeDistance = 18;
			color = 255;
			if (currentLevel == -1) {
				// 250 energy gives 100 + 77 = 177, the full 500 gives 255.
				color = (100 + 155 * energy / 500) & 0xff;
			}
		}
		int x = toScreenX(bodyX[body], bodyY[body]);
		int y = toScreenY(bodyX[body], bodyY[body]);
		// Half sizes up, right, down and left in whole units. The arm drawn as "up" turns with the
		// camera angle.
		int[] r = new int[4];
		if (cameraAngle > 45 && cameraAngle < 315) {
			if (cameraAngle <= 135) {
				r[0] = bodyX[body] - bodyX[body + 3] >> 16;
				r[1] = bodyY[body] - bodyY[body + 1] >> 16;
				r[2] = bodyX[body + 4] - bodyX[body] >> 16;
				r[3] = bodyY[body + 2] - bodyY[body] >> 16;
			} else if (cameraAngle <= 225) {
				r[0] = bodyY[body + 2] - bodyY[body] >> 16;
				r[1] = bodyX[body] - bodyX[body + 3] >> 16;
				r[2] = bodyY[body] - bodyY[body + 1] >> 16;
				r[3] = bodyX[body + 4] - bodyX[body] >> 16;
			} else {
				r[0] = bodyX[body + 4] - bodyX[body] >> 16;
				r[1] = bodyY[body + 2] - bodyY[body] >> 16;
				r[2] = bodyX[body] - bodyX[body + 3] >> 16;
				r[3] = bodyY[body] - bodyY[body + 1] >> 16;
			}
		} else {
			r[0] = bodyY[body] - bodyY[body + 1] >> 16;
			r[1] = bodyX[body + 4] - bodyX[body] >> 16;
			r[2] = bodyY[body + 2] - bodyY[body] >> 16;
			r[3] = bodyX[body] - bodyX[body + 3] >> 16;
		}
		// ceilingY is the view scale in percent: 20 units at 72 give 14 px.
		for (int i = 0; i < 4; i++) {
			r[i] = ceilingY * r[i] / 100;
		}
		// Each quarter ellipse is clipped to its own quadrant around (x, y), so every quadrant has
		// its own radii. The black pass is 2 px larger on every side and leaves the outline.
		setColorRgb(0);
		setClip(x, 0, 128, y);
		fillArc(x - r[1] - 2, y - r[0] - 2, 2 * r[1] + 4, 2 * r[0] + 4, 0, 360);
		setClip(0, 0, x, y);
		fillArc(x - r[3] - 2, y - r[0] - 2, 2 * r[3] + 4, 2 * r[0] + 4, 0, 360);
		setClip(0, y, x, 160);
		fillArc(x - r[3] - 2, y - r[2] - 2, 2 * r[3] + 4, 2 * r[2] + 4, 0, 360);
		setClip(x, y, 128, 160);
		fillArc(x - r[1] - 2, y - r[2] - 2, 2 * r[1] + 4, 2 * r[2] + 4, 0, 360);
		setColorRgb(color);
		setClip(x, 0, 128, y);
		fillArc(x - r[1], y - r[0], 2 * r[1], 2 * r[0], 0, 360);
		setClip(0, 0, x, y);
		fillArc(x - r[3], y - r[0], 2 * r[3], 2 * r[0], 0, 360);
		setClip(0, y, x, 160);
		fillArc(x - r[3], y - r[2], 2 * r[3], 2 * r[2], 0, 360);
		setClip(x, y, 128, 160);
		fillArc(x - r[1], y - r[2], 2 * r[1], 2 * r[2], 0, 360);
		setClip(0, 0, 128, 160);
		// The eyes and mouth show only while the fade is above 50 and energy is left.
		if (brightness <= 50 || energy <= 0) {
			return;
		}
		int turn = angle;
		if (front) {
			turn = 0;
		}
		int expression = expressions[who];
		Image image;
		if (grabbedFlags >= 0) {
			// holding a body: open mouth
			image = mouthImage;
			drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 0);
		} else if (expression > 0) {
			image = mouthImages[expression][who];
			drawImage(image, x - image.getWidth() / 2 + jumpOffsets[expression][who], y - image.getHeight() / 2 + attackOffsets[expression][who], 0);
		} else {
			// The plain mouth sits 6 units from the centre towards turn + 90, below it when upright.
			image = mouthImages[0][who];
			int distance = 6 * ceilingY / 100;
			int mouthX = x + distance * cos(turn + 90) / 1000;
			int mouthY = y + distance * sin(turn + 90) / 1000;
			drawImage(image, mouthX - image.getWidth() / 2, mouthY - image.getHeight() / 2, 0);
		}
		int distance = eyeDistance * ceilingY / 100;
		if (expression == 0) {
			// The guide looks towards the hero once they are 22 units apart; the hero looks the way
			// it moved since the last frame, past 1 unit.
			image = middleEyeImages[who];
			if (body > 0) {
				if (bodyX[0] + (22 << 16) < bodyX[body]) {
					image = leftEyeImages[who];
				}
				if (bodyX[0] - (22 << 16) > bodyX[body]) {
					image = rightEyeImages[who];
				}
			} else {
				if (bodyX[body] + (1 << 16) < prevX[body]) {
					image = leftEyeImages[who];
				}
				if (bodyX[body] - (1 << 16) > prevX[body]) {
					image = rightEyeImages[who];
				}
			}
			if (faceBlinks[who] > 0) {
				image = centerEyeImages[who];
			}
			// one eye each side of turn - 90, 25 degrees apart
			int eyeX = x + distance * cos(turn - 115) / 1000;
			int eyeY = y + distance * sin(turn - 115) / 1000;
			drawImage(image, eyeX - image.getWidth() / 2, eyeY - image.getHeight() / 2, 0);
			eyeX = x + distance * cos(turn - 65) / 1000;
			eyeY = y + distance * sin(turn - 65) / 1000;
			drawImage(image, eyeX - image.getWidth() / 2, eyeY - image.getHeight() / 2, 0);
		} else {
			image = eyesImages[expression][who];
			if (faceBlinks[who] > 0) {
				image = altEyesImages[expression][who];
			}
			drawImage(image, x - image.getWidth() / 2 + standOffsets[expression][who], y - distance - image.getHeight() / 2 + walkOffsets[expression][who], 0);
		}
		// A blink lasts three drawn frames; a new one starts when nextRandom8() % 50 hits the
		// face's index.
		if (faceBlinks[who] > 0) {
			faceBlinks[who]--;
		} else if (nextRandom8() % 50 == who) {
			faceBlinks[who] = 3;
		}
	}

	/**
	 * Draws a launch pad's bomb icon at a body: the button behind the base, 2 px showing for 200
	 * frames after the last launch and 5 px after that.
	 */
	public static final void drawMarker(int x, int y) {
		int screenX = toScreenX(x, y);
		int screenY = toScreenY(x, y);
		Image base = bombImages[0];
		Image button = bombImages[1];
		int top = screenY - base.getHeight();
		if (lastShotFrame + 200 > levelFrame) {
			drawImage(button, screenX - button.getWidth() / 2, top - 2, 0);
		} else {
			drawImage(button, screenX - button.getWidth() / 2, top - 5, 0);
		}
		drawImage(base, screenX - base.getWidth() / 2, top, 0);
	}

	/**
	 * Draws the level exit at world (x, y): a purple ring with a black ring 2 px outside it, the
	 * open mouth in the middle and three eyes across its upper third. Its size follows the view
	 * scale, 7 by 18 px half sizes at 72.
	 */
	public static final void drawExit(int x, int y) {
		int screenX = toScreenX(x, y);
		int screenY = toScreenY(x, y);
		int halfWidth = ceilingY * 10 / 100;
		int halfHeight = ceilingY * 25 / 100;
		if (screenX - halfWidth > 128 || screenX + halfWidth < 0 || screenY - halfHeight > 160 || screenY + halfHeight < 0) {
			return;
		}
		setColor(0);
		drawArc(screenX - halfWidth - 2, screenY - halfHeight - 2, 2 * halfWidth + 4, 2 * halfHeight + 4, 0, 360);
		setColor(0xa020f0);
		drawArc(screenX - halfWidth, screenY - halfHeight, 2 * halfWidth, 2 * halfHeight, 0, 360);
		drawImage(mouthImage, screenX - mouthImage.getWidth() / 2, screenY - mouthImage.getHeight() / 2, 0);
		Image eye = middleEyeImages[1];
		int eyeX = screenX - eye.getWidth() / 2;
		int eyeY = screenY - 2 * halfHeight / 3;
		drawImage(eye, eyeX - halfWidth, eyeY, 0);
		drawImage(eye, eyeX, eyeY, 0);
		drawImage(eye, eyeX + halfWidth, eyeY, 0);
	}

	// Fills the whole 128x160 frame in black (faded like the bodies) before a world frame.
	public static final void clearScreen() {
		setColorRgb(0);
		fillRect(0, 0, 128, 160);
	}

	/**
	 * Screen-space dashed line: dash px drawn, gap px left out, measured along the longer axis.
	 */
	public static final void drawDashedLine(int x1, int y1, int x2, int y2, int dash, int gap) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int steps = dx < 0 ? -dx : dx;
		if (dy > steps || -dy > steps) {
			steps = dy < 0 ? -dy : dy;
		}
		if (steps == 0) {
			drawLine(x1, y1, x2, y2);
			return;
		}
		for (int start = 0; start < steps; start += dash + gap) {
			int end = start + dash;
			if (end > steps) {
				end = steps;
			}
			drawLine(x1 + dx * start / steps, y1 + dy * start / steps, x1 + dx * end / steps, y1 + dy * end / steps);
		}
	}

	/**
	 * Frees what only the ship menu's own frame draws: the item labels (redrawShip) and the edge
	 * arrows. The ship interior, its decor and the face images stay loaded, because scripts and
	 * levels draw them too and do not load them again. initStory loads everything again.
	 */
	public static final void releaseStory() {
		storyTitles = null;
		storyTexts = null;
		arrowLeft = null;
		arrowRight = null;
	}

	// Vibrates for the given milliseconds (0 stops), only while vibration is switched on.
	public static final void vibrate(int duration) {
		if (vibrationEnabled) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}
}
