/*
 * Declares a game canvas that also implements Runnable and keeps nearly all of its state in static
 * fields. Every instance and the class itself therefore share one copy of the counters, image
 * sets, sound objects, lookup tables and per-entity arrays. A small group of instance fields,
 * including a fixed 256-byte buffer and a byte preset to 2, belongs to each object separately. The
 * class declares fields only. Every field holds its Java default (zero, false or null) except the
 * few given initializers, so each array or object must be assigned before use. Three static fields
 * are public and can be read or replaced from other classes.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Marked final, so it cannot be subclassed. Extending GameCanvas supplies an off-screen buffer and
 * key-state polling from the MIDP game API, and implementing Runnable lets an instance be handed
 * to a Thread.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Single shared GameScreen reference. As a static it stays null until assigned, and while it
     * is set it keeps that canvas reachable for as long as the class is loaded.
     */
    private static GameScreen instance;
    /**
     * Public and non-final, so any class can read or overwrite this PMMIDlet reference at any
     * time; it is null until assigned.
     */
    public static PMMIDlet midlet;
    private static int gameId;
    private static int frameCounter;
    /**
     * Public, unlike the private counter on the line above, so code outside this class can read or
     * change it directly without going through any method here.
     */
    public static int frameCount;
    private static int score;
    /**
     * Jagged two-dimensional array: each row is a separate short array that may have its own
     * length. The outer array starts null, and after allocation each row stays null until filled.
     */
    private static short[][] sprites;
    private static byte[] pngTemplate;
    private static int level;
    private static int paletteSize;
    private static int cameraY4;
    private static byte[] paletteBytes;
    /**
     * Public boolean, so other classes can toggle it directly; it starts false.
     */
    public static boolean soundEnabled;
    private static long checkTokenA;
    private static long checkTokenB;
    private static String statusText;
    private static boolean audioEnabled;
    private static int cursor;
    private static int cursorY3;
    private static int levelIndex;
    private static int currentSlot;
    private static long rv;
    private static int[] frameOffsets;
    private static boolean[] collected;
    private static boolean[] destroyed;
    private static boolean[] alive;
    private static int[] headX;
    private static int[] columnOffsets;
    private static String[] labelText;
    private static int loadedCount;
    /**
     * The array starts null, and once allocated its slots stay null until filled, so indexing
     * before both steps throws NullPointerException.
     */
    private static Sound[] sounds;
    /**
     * Players from the Mobile Media API move through unrealized, realized, prefetched, started and
     * closed states. A closed Player cannot be restarted and must be created again, and several
     * Player methods can throw MediaException.
     */
    private static Player[] players;
    /**
     * Typed as an array of Player, so it can hold several players despite the singular name; it is
     * null until allocated.
     */
    private static Player[] bgmPlayer;
    /**
     * One static stream shared by every caller. DataInputStream reads multi-byte values in
     * big-endian order, and because only one read position exists, reads from different code paths
     * all advance the same cursor.
     */
    private static DataInputStream resourceStream;
    private static int cursorX2;
    private static boolean isLoadingResource;
    private static int animFrame;
    private static int openArchive;
    /**
     * Elements are shorts, so each entry is limited to -32768..32767; larger values would wrap
     * when narrowed from int.
     */
    private static short[] visibleEntityList;
    private static byte[] rc4KeyStream;
    private static int[] blobOffsets;
    private static byte[] blobData;
    private static int[] rleDecodeBuffer;
    private static int bmpSignatureLength;
    private static int crcPoly;
    /**
     * Java ints are signed, so a table entry or polynomial with its top bit set reads as negative.
     * Right shifts on such values sign-extend unless >>> is used.
     */
    private static int[] crcTable;
    /**
     * A separate array from labelText above; the two names differ by one letter but are
     * independent fields, so assigning one leaves the other untouched.
     */
    private static String[] labelTexts;
    private static byte[] generatedBitmap;
    private static int rowCount;
    private static short fontScale;
    private static int gameState2;
    private static int cameraX2;
    private static int[] imageWidths;
    private static int[] imageHeights;
    private static Image[] frameImages;
    private static Image[] glyphImages;
    private static int[] glyphWidths2;
    private static int[] glyphXOffsets;
    private static int[] glyphHeights;
    private static int[] glyphYOffsets;
    private static short[][] animFrames;
    private static byte[][] tileData;
    private static short[][] shapeTable;
    /**
     * Shared drawing context. A Graphics obtained from a GameCanvas draws to its off-screen
     * buffer, and that content only reaches the screen after flushGraphics is called.
     */
    private static Graphics graphics;
    private static long seed;
    private static boolean stateFlag;
    private static int prevScene;
    private static int cameraY5;
    private static int clockTimer;
    private static int score2;
    private static boolean isVip;
    private static int[] healthArray;
    private static int[] spawnTimerArray;
    private static int[] spawnCooldownArray;
    private static int[] riskFlagArray;
    private static int[] bonusArray;
    private static int[] spawnArray;
    private static int[] stateArray;
    private static int[] timerArray;
    /**
     * Paired by name with the arrays above, but with different shapes: the first four buffer
     * fields are one-dimensional int arrays and the last four are two-dimensional.
     */
    private static int[] healthBufferArray;
    private static int[] spawnTimerBufferArray;
    private static int[] spawnCooldownBufferArray;
    private static int[] riskFlagBufferArray;
    private static int[][] bonusBufferArray;
    private static int[][] spawnBufferArray;
    private static int[][] stateBufferArray;
    private static int[][] timerBufferArray;
    private static int elementBufferIndex;
    private static int rootWarning;
    private static String[] menuItems;
    private static int cameraY;
    private static Image[] hudImages;
    private static boolean dimmed2;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image buttonImage;
    private static String creditsText;
    private static String helpText;
    private static int bonusCount;
    private static int cameraY2;
    private static int bossY;
    private static int cursorY;
    private static int cursorFrame;
    private static int animTick;
    private static Image bgImage;
    private static Image fgImage;
    private static Image fontImage;
    private static int gridHeight;
    private static int bossState;
    private static int animIndex;
    /**
     * Declared long, so it can hold values too large for an int, such as millisecond timestamps;
     * it starts at zero.
     */
    private static long sceneDeadline;
    private static int comboCount;
    private static boolean comboActive;
    private static int hitCount;
    private static int cameraX;
    private static int cameraY3;
    private static boolean inputEnabled;
    private static int sceneIntroPhase;
    private static boolean sceneOutroActive;
    private static int[] elementSpriteIndexArray;
    private static int elementCount;
    private static boolean introShown;
    private static boolean introSkipped;
    private static int currentGameState;
    private static int warningFlags;
    private static boolean consistencyBroken;
    private static int currentRippleFrame;
    private static long rippleTime;
    private static boolean warningVisible;
    private static boolean warningBlink;
    private static boolean choiceMade;
    private static boolean choiceConfirmed;
    private static int localState;
    private static int choiceTimer;
    private static int choiceIndex;
    private static int localTimer;
    private static int warningScore;
    private static boolean warningActive;
    private static boolean rootWarningShown;
    private static int[] warningTimes;
    private static int warningInputIndex;
    private static Image warningImage;
    private static Image choiceImage;
    private static boolean elementsReady;
    private static int rootWarningCount;
    private static long rv2;
    private static int elementCursor;
    private static int selectedMenuOption;
    private static boolean menuOpen;
    private static int currentInputPhase;
    private static int currentAnisotropyLevel;
    private static int incomingConnection;
    private static int itemCount;
    private static int projectileCount;
    private static int encryptionKeyIndex;
    private static int projectileQueue;
    private static int sessionChecksum;
    private static int globalColorCorrection;
    private static int cloudHeight;
    private static int mainGameDelay;
    private static int inputAccumulator;
    private static int inputRepeat;
    private static boolean projectilesActive;
    private static int launcherX;
    private static int launcherY;
    private static int launcherAngle;
    private static int launcherPower;
    private static int launcherTimer;
    private static int shotCount;
    private static int shotDelay;
    private static int[] shotX;
    private static int[] shotY;
    /**
     * Each element of these two-dimensional image arrays is its own Image array, so different
     * entries can hold different frame counts.
     */
    private static Image[] enemyFrames;
    private static Image[] bulletFrames;
    private static Image[] explosionFrames;
    private static Image[] itemFrames;
    private static Image[][] enemyAnimations;
    private static Image[][] bossAnimations;
    private static Image[][] playerAnimations;
    private static Image shadowImage;
    /**
     * Rows in these int[][] tables are independent arrays and may differ in length; code indexing
     * them must check each row's own length.
     */
    private static int[][] enemyPaths;
    private static int[][] bossPaths;
    private static int[][] wavePatterns;
    private static int[][] spawnTables;
    private static int waveIndex;
    private static int waveTimer;
    private static int waveCount;
    private static int spawnIndex;
    private static int spawnTimer;
    private static Image playerImage;
    private static Image[] playerFrames;
    private static int enemyCount;
    /**
     * Enemy arrays are all null until allocated; an index at or past an allocated array's length
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemySpeedX;
    private static int[] enemySpeedY;
    private static int[] enemyType;
    private static int[] enemyFrame;
    private static boolean[] enemyActive;
    private static boolean[] enemyHit;
    private static int bulletCount;
    /**
     * Bullet fields split into int arrays for values and boolean arrays for flags; the boolean
     * arrays start all false once allocated.
     */
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletSpeedX;
    private static int[] bulletSpeedY;
    private static int[] bulletType;
    private static int[] bulletFrame;
    private static boolean[] bulletActive;
    private static boolean[] bulletHostile;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemSpeedX;
    private static int[] itemSpeedY;
    private static int[] itemType;
    private static int[] itemFrame;
    private static int explosionCount;
    private static int[] explosionFrame;
    /**
     * Interleaved with the explosion fields; these are separate arrays with no shared length
     * enforced by the declarations.
     */
    private static boolean[] itemActive;
    private static boolean[] explosionActive;
    private static int[] explosionX;
    private static int[] explosionY;
    private static int[] explosionType;
    private static int[] explosionTimer;
    private static Image bossImage;
    private static int bossHealth;
    private static int[] bossParts;
    private static int[][] bossPattern;
    private static int bossTimer;
    private static int bossPhase;
    private static Image[] bossFrames;
    private static Image[] effectFrames;
    private static Image[] sparkFrames;
    private static Image[] smokeFrames;
    private static Image[] debrisFrames;
    private static Image[] bonusFrames;
    private static int[] bonusValues;
    /**
     * Effect counts are plain ints and the per-effect arrays are null until allocated, so a count
     * and its arrays can disagree unless kept in step.
     */
    private static int effectCount;
    private static int sparkCount;
    private static int[] sparkLife;
    private static boolean[] sparkActive;
    private static int[] sparkX;
    private static int[] sparkY;
    private static boolean[] smokeActive;
    private static int[] smokeX;
    private static int[] smokeY;
    private static int[] smokeSize;
    private static int[] smokeLife;
    private static int[] debrisX;
    private static int[] debrisY;
    private static boolean[] debrisActive;
    private static boolean[] debrisFalling;
    private static boolean[] debrisBouncing;
    private static int pickupCount;
    private static int[] pickupX;
    private static int[] pickupY;
    private static int[] pickupType;
    private static int[] pickupTimer;
    private static boolean[] pickupActive;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailSpeedX;
    private static int[] trailSpeedY;
    private static int[] trailColor;
    private static int[] trailLife;
    private static int[] trailSize;
    private static int[] trailFrame;
    private static int popupCount;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupValue;
    private static int[] popupTimer;
    private static Image popupImage;
    private static Image[] popupDigits;
    private static int[] comboX;
    private static int[] comboY;
    private static int[] comboTimer;
    private static Image[] comboImages;
    private static boolean comboVisible;
    private static int[] cloudX;
    private static int[] cloudY;
    private static int[] cloudSpeed;
    private static int[] cloudType;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int[] starColor;
    private static int[] layerX;
    private static int[] layerY;
    private static int[] layerSpeed;
    private static int[] layerType;
    private static int obstacleCount;
    private static int[] obstacleX;
    private static int[] obstacleY;
    private static int[] obstacleWidth;
    private static int[] obstacleHeight;
    private static int[] obstacleType;
    private static int[] obstacleSpeed;
    private static int[] obstacleFrame;
    /**
     * Unlike the neighbouring int arrays, the flags are bytes, which are signed in Java: a stored
     * 0x80 or higher reads back negative unless masked with 0xFF.
     */
    private static byte[] obstacleFlags;
    private static boolean[] obstacleActive;
    private static int platformCount;
    private static int[] platformX;
    private static int[] platformY;
    private static int[] platformWidth;
    private static int[] platformHeight;
    private static int[] platformType;
    private static int[] platformSpeed;
    private static int[] platformFrame;
    /**
     * Also a signed byte array, with the same masking rule as the obstacle flags above.
     */
    private static byte[] platformFlags;
    private static boolean[] platformActive;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerFrame;
    private static int playerState;
    private static boolean playerJumping;
    private static boolean playerFalling;
    private static boolean playerHurt;
    private static boolean playerDead;
    private static int playerLives;
    private static int playerHealth;
    private static int playerPower;
    private static int playerTimer;
    private static int invincibleTimer;
    private static int jumpTimer;
    private static int hurtTimer;
    private static int deathTimer;
    /**
     * All sprite geometry is stored as shorts, limiting each coordinate, size and offset to
     * -32768..32767.
     */
    private static short[] spriteX;
    private static short[] spriteY;
    private static short[] spriteWidth;
    private static short[] spriteHeight;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static short[] spriteFrame;
    private static short[] spriteFlags;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewScroll;
    private static boolean viewLocked;
    private static boolean viewShaking;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int fadeLevel;
    /**
     * An Image used as a drawing target must be mutable, created with Image.createImage(width,
     * height). Calling getGraphics on an immutable Image throws IllegalStateException.
     */
    private static Image backBuffer2;
    private static Graphics backBufferGraphics;
    /**
     * Typed Graphics, not Image, so this holds a drawing context rather than pixels, alongside the
     * similarly named fields above.
     */
    private static Graphics backBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image[] bgImages;
    private static int bufferIndex2;
    private static int[] bgSetTable;
    private static int[] bgVariantTable;
    private static int alphaLevel2;
    private static int cameraAngle;
    private static int interactionMode;
    private static int smallFontOffset;
    private static int multiplayerMode;
    private static int messageKind;
    private static int messageLines;
    private static int connectionType;
    private static int connectionFrame;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageScroll;
    private static long messageTime;
    private static int messageStart;
    private static String messageText;
    private static boolean messageDone;
    /**
     * Two-dimensional image array; each row can hold a different number of images.
     */
    private static Image[][] serverImages;
    private static int elementOffsetX;
    private static int activeLayerIndex;
    private static boolean skipBlocked;
    private static boolean playerStartLocked;
    private static boolean playerStartSet;
    private static int spriteBatchCapacity;
    private static int playerStartX;
    private static int playerStartY;
    private static int spriteBatchCount;
    private static int spriteBatchIndex;
    private static int[] hudSizes;
    private static int[] hudOffsets;
    private static int hudX;
    private static int hudY;
    private static boolean debugMode;
    private static boolean bossReady2;
    private static boolean clearPending;
    private static boolean needsRefresh;
    private static int[] hitTimers;
    private static int delay;
    private static boolean dimmed;
    private static int elementOffsetY;
    private static short[] decorForeground;
    private static short[] decorBackground;
    private static Image[] menuImages;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;
    private static Image[] digitImages;
    private static Image[] altDigitImages;
    private static Image[] markerBaseImages;
    private static Image[] backgroundTiles;
    private static Image centerMarker;
    private static Image menuTitleImage;
    private static Image menuFooterImage;
    private static Image[] panelImages;
    private static int menuItemIndex;
    private static int animationPhase;
    private static String[] buttonLabels;
    private static String[] altButtonLabels;
    private static boolean isInputBlocked;
    private static boolean isOverlayLocked;
    private static int fontBaseY;
    private static int fontLineSpacing;
    private static int mapSeed;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapScaleX;
    private static int mapScaleY;
    private static boolean mapVisible;
    private static boolean mapDirty;
    private static Image arrowImage;
    private static Image compassImage;
    private static Image clockImage;
    private static int autoplay;
    private static int minimapX;
    private static int minimapY;
    private static int minimapScale;
    private static String locationName;
    private static String regionName;
    /**
     * Both tables store shorts, so any entries they hold must stay within -32768..32767.
     */
    private static short[] sinTable;
    private static short[] cosTable;
    private static Image[] regionImages;
    private static int[] regionCosts;
    private static boolean active;
    private static boolean sceneOutroActive2;
    private static boolean finished2;
    private static boolean blinkOn;
    private static int shakeX;
    private static int shakeY;
    private static int regionBest;
    private static int backColor2;
    private static int bgIndex;
    private static String[] dialogLines;
    private static Image[] bubbleImages;
    private static Image[] arrowImages2;
    private static int dialogIndex;
    private static long dialogStartTime;
    private static int dialogSpeed;
    private static int messageDelay;
    private static int alarmTimer;
    private static int dialogChoice;
    private static int arrowIndex;
    private static int dialogResult;
    private static int dialogDone;
    /**
     * Raw Hashtable: keys and values come back as Object and need casts, methods are synchronized,
     * and put with a null key or value throws NullPointerException.
     */
    private static Hashtable fontIndex;
    /**
     * A signed byte array, distinct from the int array glyphWidths2; entries read as -128..127 and
     * need & 0xFF to be treated as 0..255.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphData;
    private static int[] glyphOffsets;
    private static String[] checkpointNames;
    private static byte[] encodedBlob;
    /**
     * Fields without static from here on belong to each GameScreen object. The static ones mixed
     * in, such as keyBase and launcher, are still shared.
     */
    private int frameTime;
    private int blockSize;
    private long byteCount;
    private static long keyBase;
    private static MIDlet launcher;
    private Image rootImage;
    private byte header;
    private byte[] keyBuffer;
    private int rc4I;
    private int rc4J;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long rootStamp;
    private int bufferLength2;
    private byte[] blockBuffer;
    private int[] rootValues;
    private static int blobPos;
    private static int guardTicks;
    private static long checkSalt;
    /**
     * From here the declarations alternate an int and a long through pollTime, all starting at
     * zero.
     */
    private static int checkCount;
    private static long checkStamp;
    private static int probeCount;
    private static long probeTime;
    private static int pulseCount;
    private static long pulseTime;
    private static int sweepCount;
    private static long checkMovable;
    private static int checkTokenC;
    private static long tokenTime;
    private static int scanCount;
    private static long scanTime;
    private static int checkCacheable;
    private static long cacheTime;
    private static int checkGate2;
    private static long gateTime;
    private static int pollCount;
    private static long pollTime;
    private static String[] guardNames;
    private static byte[] encodedBlob2;
    /**
     * The explicit zero matches the default an int field already gets, so this initializer changes
     * nothing at construction.
     */
    private int encodedIndex = 0;
    private int delayTicks;
    private long deadline;
    private static long checkBase;
    /**
     * Another static MIDlet-typed reference, alongside midlet and launcher. Each is a separate
     * field, so assigning one does not set the others.
     */
    private static MIDlet gameMidlet;
    private Image gameImage;
    /**
     * Set to 2 for each new GameScreen after the superclass constructor returns and before the
     * rest of the constructor body runs. It is separate from the static gameState2 and
     * currentGameState.
     */
    private byte gameState = 2;
    /**
     * final fixes only the reference: the 256 bytes can still be overwritten, and valid indexes
     * run from 0 to 255.
     */
    private final byte[] gameBuffer = new byte[256];
    private int gameOffset;
    private int gameLength;
    private int gameFlags;
    private int gameCount;
    private int gameIndex;
    private int gameMark;
    private int gameLimit;
    private long gameTime;
    private int bufferLength;
    private byte[] buffer;
    private int[] gameValues;
    private static int keyMask;
    /**
     * Non-final statics with initializers are assigned once when the class is initialized and can
     * be changed afterwards. Because they are not final they are not compile-time constants and
     * are never inlined into other classes.
     */
    private static int seedCount = -108681091;
    /**
     * Each long in this block is given an int literal that is widened on assignment. Every value
     * fits the int range, so no L suffix is needed, but a literal above 2147483647 would not
     * compile without one.
     */
    private static long seedTime = 466737406;
    private static int markCount = 19526;
    private static long markTime = 19526;
    private static int tallyCount = 337966546;
    private static long tallyTime = 1788025160;
    private static int stepCount = 3172254;
    private static long stepTime = 466737406;
    private static int shiftCount = -106482985;
    private static long shiftTime = 1610905478;
    private static int driftCount = 1333439271;
    private static long driftTime = -1480140048;
    private static int biasCount = -1620181059;
    private static long biasTime = 440077889;
    private static int spanCount = -1484669029;
    private static long spanTime = 987902690;
    private static int phaseCount = -779149751;
    private static long phaseTime = 183730398;
    private static int epochCount = -118880052;
    /**
     * Widening an int literal to long keeps its sign, so the negative values in this block start
     * negative rather than as large positive numbers.
     */
    private static long epochTime = -500986963;
}
