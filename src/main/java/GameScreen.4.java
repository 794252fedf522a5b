/*
 * Runs the game's screens as a state machine whose data all lives in static fields. handleState
 * takes a state number and a phase: phase 0 sets a state up, phase 1 updates and draws one frame,
 * and phase 2 tears it down. Setup reads stateParam, the second argument given to changeState, so
 * one state can serve several variants, such as the language or audio selector, or each splash
 * step. Setup and teardown check previousState and nextState so that images, music and level data
 * stay loaded while a dialogue script (state 5) or message (state 6) runs on top. All drawing
 * assumes a 176 by 208 pixel screen.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field is static, so the canvas instance and the static helpers share one set of game data
 * without passing references around.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static PMMIDlet midlet;
    private static int mainState;
    private static int subState;
    private static int frameCounter;
    private static short[][] shortTables;
    private static byte[] byteData;
    private static int currentKeys;
    private static int previousKeys;
    private static int releasedKeys;
    /**
     * Set by the audio selector, where items 1 and 3 mean on, and flipped by menu item 5.
     * Switching it off from the menu stops and releases all sounds first.
     */
    private static boolean soundEnabled;
    private static int soundPosition;
    private static int soundTimer;
    /**
     * Set to nine by the audio selector. Every sound array below is created with nine entries and
     * reset to priority 5, loop count 1 and duration 999.
     */
    private static int soundSlotCount;
    private static int currentSoundSlot;
    private static int[] soundLoopCounts;
    private static boolean[] soundLoaded;
    private static boolean[] soundPlaying;
    private static boolean[] soundPaused;
    private static int[] soundPriorities;
    private static int[] soundDurations;
    private static String[] soundNames;
    private static int lastSoundSlot;
    private static Sound[] nokiaSounds;
    private static Player[] players;
    private static Player[] backupPlayers;
    private static DataInputStream dataInput;
    private static int dataOffset;
    private static boolean needsRedraw;
    private static int readPosition;
    private static int readLength;
    private static int[] entryOffsets;
    private static int[] entryLengths;
    private static int entryCount;
    private static String[] texts;
    private static int textSection;
    /**
     * Taken from a five-entry table indexed by languageIndex when a language is picked. texts and
     * textSection are cleared at the same moment so that text is reloaded for the new language.
     */
    private static short languageCode;
    private static byte[][] byteTables;
    private static Graphics graphics;
    /**
     * Read during setup. The script state stores it as returnState, the message state as
     * messageReturnState, and the level state skips rebuilding the level when it is 5.
     */
    private static int previousState;
    /**
     * Read during teardown. The menu and level states keep their music and resources when the next
     * state is a script (5) or, for levels, a message (6).
     */
    private static int nextState;
    /**
     * Value passed with changeState and read only in phase 0. For example, 10 makes the menu play
     * a story script, and 1 makes the selector show audio icons.
     */
    private static int stateParam;
    /**
     * Flipped by menu item 6 and saved right away.
     */
    private static boolean vibrationEnabled;
    private static int textColor;
    private static String[] creditLines;
    /**
     * Scroll offset for the credits, in units shifted left by 8 bits. It moves in steps of 35328,
     * and its lower bound depends on how many credit lines there are.
     */
    private static int creditScroll;
    /**
     * Set whenever the scroll changes, so the credits are redrawn only on frames that need it.
     */
    private static boolean creditsDirty;
    private static Image planetImage;
    private static Image outsideImage;
    private static Image smallShipImage;
    private static String planetName;
    private static String pressKeyText;
    private static int smallShipX;
    private static int smallShipY;
    private static int outsideX;
    private static int outsideY;
    private static int planetFrame;
    /**
     * Stage within a level: 0 while playing, 1 once the outro script has been requested, 2 while
     * waiting for that script to finish, and 3 to return to the menu.
     */
    private static int missionPhase;
    private static Image logoImage;
    private static Image legalImage;
    private static Image rocketImage;
    private static int rocketX;
    private static int rocketY;
    private static int introFrame;
    /**
     * Absolute time at which the current splash step ends. Setting it to 0 ends the step at the
     * next check.
     */
    private static long introTimeout;
    private static int introStep;
    /**
     * Set when the first story intro plays, so that the next menu entry plays the controls script
     * once and then clears it.
     */
    private static boolean showControlsHint;
    /**
     * Last hovered menu item that was accepted. A repeat of it is dropped until menuReady clears
     * it.
     */
    private static int lastMenuSelection;
    private static int menuSelection;
    /**
     * Menu action waiting for its confirmation script to finish. It is read on a later frame,
     * together with answerYes.
     */
    private static int pendingAction;
    /**
     * Asks the menu to play the current intro script on its first update frame that is not
     * zooming.
     */
    private static boolean replayIntro;
    /**
     * Zoom-in progress, which grows by 4 per frame from 1. Below 100 it also sets the fade level
     * and the world scale.
     */
    private static int zoomProgress;
    private static boolean continueStory;
    private static int[] script;
    private static int scriptPosition;
    /**
     * Result of a yes/no script. The menu's restart, exit and reset actions run only when it is
     * true.
     */
    private static boolean answerYes;
    /**
     * startLevel as it was when the script began. It is passed to beginLevel when the script ends.
     */
    private static int savedLevel;
    private static int returnState;
    /**
     * When true, leaving the script state before the end keeps the script so it can resume, and
     * re-entering only clears this flag.
     */
    private static boolean scriptPaused;
    private static int scriptSpeed;
    private static long scriptTimer;
    private static boolean scriptWaiting;
    private static boolean scriptSkipping;
    private static boolean scriptFinished;
    private static int scriptMode;
    private static boolean firstLevel;
    private static boolean scriptKeyHeld;
    private static int selectorMode;
    private static Image titleLogo;
    private static Image titleSubLogo;
    /**
     * Set by fire on the title screen. The next time the title is entered, it goes straight to the
     * menu instead of loading the logos.
     */
    private static boolean titleConfirmed;
    /**
     * State the message overlay goes back to. A message never returns to another message, because
     * the previous value is kept in that case.
     */
    private static int messageReturnState;
    private static long messageStartTime;
    private static int messageDuration;
    private static int messageType;
    private static boolean messageDone;
    private static int messageProgress;
    private static int rewardTimer;
    private static Image[][] imageSets;
    private static Image fuseImage;
    private static Image[] bombImages;
    private static int[] grabberCells;
    private static Image grabberImage;
    /**
     * Object positions and radii, indexed by slot. Slot 0 drives the menu camera and script
     * positions, slot 6 is the menu's focus and zoom target, and the selector wheel uses slots 10
     * and up.
     */
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectRadius;
    private static int planetIndex;
    private static int worldHeight;
    private static int zoom;
    private static boolean menuReady;
    private static boolean levelComplete;
    private static boolean alternateStory;
    private static int checkpointLevel;
    private static int storyLevel;
    private static int startLevel;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int currentLevel;
    private static int timeLimit;
    private static boolean returnToMenu;
    private static boolean zoomingIn;
    private static int languageIndex;
    /**
     * World draw scale in percent. The menu zoom briefly lowers it, never below 1, and then puts
     * it back to 100.
     */
    private static int scale;
    private static boolean menuActive;
    /**
     * Fade amount from 0 to 100. The selector clamps it to that range, hides its icons at 20 or
     * below and hides its arrows at 50 or below.
     */
    private static int fadeLevel;
    private static short[] overlayShapes;
    private static Image leftArrowImage;
    private static Image rightArrowImage;
    private static Image[] flameImages;
    /**
     * Menu item under the selection for this frame, set during input processing. It is cleared at
     * the end of each menu frame.
     */
    private static int hoveredItem;
    private static String[] menuTexts;
    private static String[] menuDescriptions;
    private static boolean gameInProgress;
    private static boolean drawingMenu;
    /**
     * Read at indices 0 to 179 by the selector arrows and up to 92 by the intro rings. Each value
     * is divided by 1000 where it is used as a factor.
     */
    private static short[] sineTable;
    private static int scriptCounter;
    private static Image[] selectorIcons;
    private static Image[] selectorArrows;
    /**
     * Selector stage: 0 is fading in, 1 is waiting for fire, 2 is fading out, and 3 reads the
     * choice.
     */
    private static int selectorPhase;
    private static long selectorTimer;
    /**
     * Wheel rotation in degrees, kept from 0 to 359.
     */
    private static int selectorAngle;
    /**
     * Degrees between neighbouring items. selectorSnap is the remainder beyond which the wheel
     * settles forward instead of back. Both are only read here.
     */
    private static int selectorStep;
    private static int selectorSnap;
    private static int selectorCount;
    /**
     * Object slot drawn as the wheel's hub, as two nested circles.
     */
    private static int selectorHub;
    /**
     * Added to the item index worked out from the angle, then wrapped into 0 to selectorCount - 1.
     */
    private static int selectorOffset;
    /**
     * Arrow bobbing phase, an index into sineTable that wraps below 180.
     */
    private static int arrowPhase;
    private static String[] integrityKeys;
    private static long integrityOffset;
    private static int integrityValue;
    private static String[] securityKeys;
    private static long securityOffset;
    /**
     * handleState compares this against securityHash(securityKeys[1]) minus securityOffset. While
     * the two differ, every state call is ignored.
     */
    private static long securityValue = 466737406;

    /** Runs one phase of a game state: phase 0 enters it, 1 updates and draws a frame, 2 leaves it. */
    private static void handleState(int state, int phase) {
        // Tamper check: do nothing while the stored values disagree.
        if (securityValue != securityHash(securityKeys[1]) - securityOffset) {
            // Leaving here skips every phase, so no state can be entered, updated or left.
            return;
        }
        // A second check of the same kind, on integrityKeys[6]. Both checks must pass before any
        // state runs.
        if (integrityValue != integrityHash(integrityKeys[6]) - integrityOffset) {
            return;
        }
        // The menu's exit action calls changeState(-1, 0). Negative states stop here and do
        // nothing.
        if (state < 0) {
            return;
        }
        switch (state) {
            case 0:
                // Rotating selector for language or audio
                switch (phase) {
                    case 0:
                        {
                            // stateParam 0 builds the five-flag language wheel, starting at the
                            // current language. 1 builds the four-icon audio wheel.
                            int param = stateParam;
                            fadeLevel = 100;
                            selectorMode = param;
                            if (param == 0) {
                                loadSelectorIcons(new String[]{"flag_uk", "flag_france", "flag_germany", "flag_spain", "flag_italy"},
                                        languageIndex);
                            }
                            if (selectorMode == 1) {
                                loadSelectorIcons(new String[]{"audio_off", "audio_on", "audio_off", "audio_on"}, 0);
                            }
                            return;
                        }
                    case 1:
                        {
                            // Fire counts only in phase 1, after the fade-in has finished.
                            // Pressing it starts a 500 ms fade-out measured from now.
                            if (selectorPhase == 1 && fireKeyState() == 2) {
                                selectorPhase++;
                                selectorTimer = currentTime() + 500L;
                            }
                            // Keys 8 and 16 turn the wheel 4 degrees per frame while held. Once
                            // both are released, the branch below lets the wheel settle onto an
                            // item.
                            if (isKeyHeld(8)) {
                                selectorAngle += 4;
                            } else if (isKeyHeld(16)) {
                                selectorAngle -= 4;
                            } else {
                                // Snap the wheel to the nearest item
                                int remainder;
                                // Moves 2 degrees per frame toward the nearer item. For example,
                                // with a step of 72 and a snap of 36, angle 100 has remainder 28
                                // and is pulled back to 72, while angle 110 has remainder 38 and
                                // is pushed on to 144.
                                if ((remainder = selectorAngle % selectorStep) > selectorSnap) {
                                    selectorAngle += 2;
                                } else if (remainder > 0) {
                                    selectorAngle -= 2;
                                }
                            }
                            // Each frame changes the angle by at most 4 degrees, so a single
                            // correction is enough to bring it back into 0 to 359.
                            if (selectorAngle >= 360) {
                                selectorAngle -= 360;
                            }
                            if (selectorAngle < 0) {
                                selectorAngle += 360;
                            }
                            // Spoke ends go into slots 10 through 9 + selectorCount. They are
                            // spaced selectorStep degrees apart and shifted by 90 degrees, so item
                            // 0 sits at 90 degrees when the angle is 0.
                            for (int item = 0; item < selectorCount; item++) {
                                int itemX = 5242 * cos(selectorAngle + 90 + item * selectorStep);
                                int itemY = 5242 * sin(selectorAngle + 90 + item * selectorStep);
                                objectX[item + 10] = itemX;
                                objectY[item + 10] = itemY;
                            }
                            // updateObjects runs between placing the spokes and drawing. The item
                            // circles are drawn at the slots selectorCount further on, which this
                            // loop does not set.
                            updateObjects();
                            if (selectorPhase == 0) {
                                // Rises by 1 for every 5 ms since selectorTimer, so it passes 100
                                // after half a second. The clamp below then ends phase 0.
                                fadeLevel = (int) ((currentTime() - selectorTimer) / 5L);
                            }
                            if (selectorPhase == 2) {
                                // Starts at 500 / 20 = 25 and falls by 1 every 20 ms. It goes
                                // below 0 half a second after fire, which ends phase 2. Because it
                                // starts at 25, the arrows disappear at once and the icons about
                                // 100 ms later.
                                fadeLevel = (int) ((selectorTimer - currentTime()) / 20L);
                            }
                            // Both clamps also move selectorPhase forward, so hitting either end
                            // of the fade is what finishes phases 0 and 2. In phases 1 and 3 the
                            // level sits at 100 or 0 and triggers neither clamp.
                            if (fadeLevel < 0) {
                                fadeLevel = 0;
                                selectorPhase++;
                            }
                            if (fadeLevel > 100) {
                                fadeLevel = 100;
                                selectorPhase++;
                            }
                            // The screen is cleared each frame. The hub is then drawn as a ring: a
                            // filled circle covered by a half-radius circle in the clear colour.
                            setColor(14540253);
                            fillRect(0, 0, 176, 208);
                            fillCircle(objectX[selectorHub], objectY[selectorHub], objectRadius[selectorHub], 11184810);
                            fillCircle(objectX[selectorHub], objectY[selectorHub], objectRadius[selectorHub] / 2, 14540253);
                            setColor(0);
                            // Each spoke joins slot 10 + i to slot 10 + selectorCount + i, where
                            // item i is drawn.
                            for (int item = 10; item < 10 + selectorCount; item++) {
                                drawLine(objectX[item], objectY[item], objectX[item + selectorCount], objectY[item + selectorCount]);
                            }
                            for (int item = 0; item < selectorCount; item++) {
                                drawCircle(objectX[item + 10 + selectorCount], objectY[item + 10 + selectorCount],
                                        objectRadius[item + 10 + selectorCount]);
                                if (fadeLevel > 20) {
                                    drawImageCentered(selectorIcons[item], objectX[item + 10 + selectorCount],
                                            objectY[item + 10 + selectorCount]);
                                }
                            }
                            setColor(8947848);
                            // Five marker circles, 72 degrees apart and offset by 36. When
                            // selectorStep is 72 they fall halfway between item positions.
                            for (int dot = 0; dot < 5; dot++) {
                                drawCircle(3932 * cos(selectorAngle + 90 - 36 + dot * 72),
                                        3932 * sin(selectorAngle + 90 - 36 + dot * 72), 327680);
                            }
                            if (fadeLevel > 50) {
                                // Advances 12 per frame and wraps at 180, so one bob lasts 15
                                // frames. For example, 168 + 12 = 180 wraps to 0.
                                if ((arrowPhase += 12) > 179) {
                                    arrowPhase -= 180;
                                }
                                // One plus six thousandths of the sine value. A table value of 500
                                // gives an offset of 1 + 3 = 4. The right arrow mirrors this
                                // offset from the right edge at x 176.
                                int arrowOffset = 1 + 6 * sineTable[arrowPhase] / 1000;
                                drawImage(selectorArrows[0], arrowOffset, 138 - selectorArrows[0].getHeight() / 2);
                                drawImage(selectorArrows[1], 176 - arrowOffset - selectorArrows[1].getWidth(),
                                        138 - selectorArrows[1].getHeight() / 2);
                            }
                            flushScreen();
                            int chosen;
                            if (selectorPhase == 3) {
                                // Converts the wheel angle back to an item index. For example,
                                // with selectorStep 72 and selectorAngle 144, the index is (360 -
                                // 144) / 72 = 3, plus selectorOffset. The index rounds up when the
                                // remainder of that division reaches selectorSnap, so the item
                                // nearest the selector is chosen.
                                int item = (360 - selectorAngle) / selectorStep + selectorOffset;
                                if ((360 - selectorAngle) % selectorStep >= selectorSnap) {
                                    item++;
                                }
                                // The offset can push the index past either end, so it is wrapped
                                // once in each direction.
                                if (item >= selectorCount) {
                                    item -= selectorCount;
                                }
                                if (item < 0) {
                                    item += selectorCount;
                                }
                                chosen = item;
                            } else {
                                chosen = -1;
                            }
                            int choice = chosen;
                            // Until phase 3 the choice is -1, and the frame ends after drawing.
                            if (chosen >= 0) {
                                if (selectorMode == 0) {
                                    languageIndex = choice;
                                    saveSettings();
                                    // One code per flag, in the order the flags were loaded.
                                    // languageIndex must be 0 to 4, which holds after the wrap
                                    // above as long as selectorCount is 5.
                                    short code = (new short[]{133, -24943, -9097, 3400, 20266})[languageIndex];
                                    texts = null;
                                    textSection = -1;
                                    languageCode = code;
                                    // Re-enters this state with stateParam 1, so the audio wheel
                                    // always follows the language choice.
                                    changeState(0, 1);
                                    return;
                                }
                                // The audio icons alternate off and on, so items 1 and 3 are the
                                // on choices.
                                soundEnabled = choice == 1 || choice == 3;
                                // Every sound array is rebuilt at nine slots before loading, so
                                // any earlier state is dropped.
                                soundSlotCount = 9;
                                soundLoaded = new boolean[9];
                                soundPlaying = new boolean[9];
                                soundPaused = new boolean[9];
                                soundPriorities = new int[9];
                                soundLoopCounts = new int[9];
                                soundDurations = new int[9];
                                currentSoundSlot = -1;
                                nokiaSounds = new Sound[9];
                                players = new Player[9];
                                backupPlayers = new Player[9];
                                soundPosition = 0;
                                soundTimer = 0;
                                soundNames = new String[9];
                                for (int slot = 0; slot < soundSlotCount; slot++) {
                                    soundLoaded[slot] = false;
                                    soundPlaying[slot] = false;
                                    soundPaused[slot] = false;
                                    soundPriorities[slot] = 5;
                                    soundLoopCounts[slot] = 1;
                                    soundDurations[slot] = 999;
                                    nokiaSounds[slot] = null;
                                    players[slot] = null;
                                    backupPlayers[slot] = null;
                                }
                                // These slot numbers match the ones passed to playMusic later in
                                // this method: 8 on the title, 2 in the menu, and 7, 3, 4, 5, 6
                                // for planetIndex 0 to 4 in a level.
                                loadMusic(8, "title", 1, 15804);
                                loadSound(2, "ship");
                                loadSound(7, "ingame0");
                                loadSound(3, "ingame1");
                                loadSound(4, "ingame2");
                                loadSound(5, "ingame3");
                                loadSound(6, "ingame4");
                                loadSound(0, "jingle_flyIn");
                                loadSound(1, "jingle_complete");
                                // With audio settled, the splash sequence starts at step 0.
                                changeState(1, 0);
                                return;
                            }
                            return;
                        }
                    case 2:
                        // Teardown resets the fade and drops the wheel images, whether a language
                        // or an audio choice was made.
                        fadeLevel = 100;
                        selectorIcons = null;
                        selectorArrows = null;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Splash screens and intro animation
                switch (phase) {
                    case 0:
                        {
                            int param;
                            // Each splash step is a separate entry into this state, and the step
                            // number arrives as stateParam.
                            introStep = param = stateParam;
                            switch (param) {
                                case 0:
                                    // Steps 0 and 1 each hold for 2.5 seconds. A key press skips
                                    // any step sooner.
                                    logoImage = loadImage("eidos.pim", "eidos.ppl");
                                    introTimeout = currentTime() + 2500L;
                                    return;
                                case 1:
                                    legalImage = loadImage("eidos_legal_line.pim", "eidos_legal_line.ppl");
                                    introTimeout = currentTime() + 2500L;
                                    return;
                                case 2:
                                case 3:
                                    // Steps 2 and 3 load the background and rocket only when
                                    // missing. Step 3 therefore reuses what step 2 loaded, and
                                    // both reset the rocket to 55, 47.
                                    if (logoImage == null) {
                                        logoImage = loadImage("pmback.pim", "pmback.ppl");
                                    }
                                    if (rocketImage == null) {
                                        rocketImage = loadImage("pmrocket.pim", "pmrocket.ppl");
                                    }
                                    rocketX = 55;
                                    rocketY = 47;
                                    introFrame = 0;
                                    introTimeout = currentTime() + 2000L;
                                    return;
                                case 4:
                                    // Step 4 starts the rocket at -68, 208. Its 10 second limit is
                                    // only a fallback, because the step ends itself after frame
                                    // 45.
                                    rocketX = -68;
                                    rocketY = 208;
                                    introFrame = 0;
                                    introTimeout = currentTime() + 10000L;
                                    return;
                                case 5:
                                    logoImage = loadImage("mon.pim", "mon.ppl");
                                    introTimeout = currentTime() + 2000L;
                                    return;
                                default:
                                    // Any step after 5 hands over to the title screen and asks for
                                    // a full redraw.
                                    changeState(7, 0);
                                    needsRedraw = true;
                                    return;
                            }
                        }
                    case 1:
                        graphics.setColor(16777215);
                        fillRect(0, 0, 176, 208);
                        switch (introStep) {
                            case 0:
                                // Centred on the screen. An image 100 pixels wide is drawn at x =
                                // (176 - 100) / 2 = 38.
                                drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2);
                                break;
                            case 1:
                                // Centred horizontally, with its bottom 4 pixels above the
                                // screen's lower edge.
                                drawImage(legalImage, (176 - legalImage.getWidth()) / 2, 208 - legalImage.getHeight() - 4);
                                break;
                            case 2:
                                // The background is drawn 35 pixels left of and 5 above the
                                // rocket. With the rocket at 55, 47 that puts it at 20, 42, where
                                // step 3 fixes it after take-off.
                                drawImage(logoImage, rocketX - 35, rocketY - 5);
                                drawImage(rocketImage, rocketX, rocketY);
                                break;
                            case 3:
                                {
                                    int drawX = rocketX;
                                    int drawY = rocketY;
                                    // For the first 20 frames the rocket and background shake
                                    // together by a small random amount, while the rocket's stored
                                    // position stays put.
                                    if (introFrame < 20) {
                                        // Rocket shakes before take-off
                                        drawX = rocketX + nextRandom() % 5 - 2;
                                        drawY = rocketY + nextRandom() % 5 - 2;
                                        drawImage(logoImage, drawX - 35, drawY - 5);
                                    } else {
                                        // After frame 20 the rocket speeds up as it climbs.
                                        // Integer division gives a step of 0 up to frame 27, 1 at
                                        // frame 28 and 2 at frame 36.
                                        rocketX += (introFrame - 20) / 8;
                                        rocketY -= (introFrame - 20) / 8;
                                        drawImage(logoImage, 20, 42);
                                    }
                                    drawImage(rocketImage, drawX, drawY);
                                    // The step ends once the rocket passes x 206. Until then the
                                    // timeout is pushed 2 seconds ahead each frame, so it cannot
                                    // expire mid-flight.
                                    if (drawX > 206) {
                                        introTimeout = 0L;
                                    } else {
                                        introTimeout = currentTime() + 2000L;
                                    }
                                    introFrame++;
                                    break;
                                }
                            case 4:
                                {
                                    // The colours, sizes and offsets arrays are indexed together,
                                    // one entry per ring.
                                    int[] colors = {0, 16777215, 0, 16777215, 3845831};
                                    int[] sizes = {74, 74, 50, 50, 24};
                                    int[] offsets = {0, -14, -7, 3, 0};
                                    for (int ring = 0; ring < 5; ring++) {
                                        int color = colors[ring];
                                        graphics.setColor(color);
                                        // Size and sideways offset both scale with the sine of
                                        // twice the frame. A table value of 500 with size 74 gives
                                        // a 37 pixel ring.
                                        int offset = sineTable[introFrame << 1] * offsets[ring] / 1000;
                                        int size = sineTable[introFrame << 1] * sizes[ring] / 1000;
                                        // Rings 2 and 3 are drawn as partial arcs from 80 to 280
                                        // degrees. The others are full discs.
                                        if (ring != 2 && ring != 3) {
                                            fillArc(88 + offset - size / 2 - 1, 104 - size / 2, size, size, 0, 360);
                                        } else {
                                            fillArc(88 + offset - size / 2 - 1, 104 - size / 2, size, size, 80, 200);
                                        }
                                    }
                                    drawImage(rocketImage, rocketX, rocketY);
                                    rocketX += 5;
                                    rocketY -= 6;
                                    // Ends on frame 46, so the largest sine index read is 92.
                                    if (introFrame > 45) {
                                        introTimeout = 0L;
                                    }
                                    introFrame++;
                                    break;
                                }
                            case 5:
                                drawImage(logoImage, 26, 41);
                                break;
                            default:
                                break;
                        }
                        // A step ends on timeout or on key 1. The next step is entered with its
                        // number as the parameter.
                        if (currentTime() > introTimeout || wasKeyPressed(1)) {
                            changeState(1, introStep + 1);
                        }
                        flushScreen();
                        return;
                    case 2:
                        // Teardown drops only what the next step will not reuse. Step 0 falls
                        // through and clears the legal image too. Step 2 keeps both images for
                        // step 3, and step 3 keeps the rocket for step 4.
                        switch (introStep) {
                            case 0:
                                logoImage = null;
                            case 1:
                                legalImage = null;
                                break;
                            case 2:
                                break;
                            case 3:
                                logoImage = null;
                                break;
                            case 4:
                                rocketImage = null;
                                break;
                            case 5:
                                logoImage = null;
                                break;
                            default:
                                logoImage = null;
                                legalImage = null;
                                rocketImage = null;
                                break;
                        }
                        releaseResources();
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                // Ship menu
                switch (phase) {
                    case 0:
                        {
                            int param = stateParam;
                            // Runs on every menu entry, including the return from a script, before
                            // any of the checks below.
                            initMenuWorld();
                            // After 25 story levels, the story variant flips, progress restarts at
                            // 0 and is saved, and play goes back to the title.
                            if (storyLevel >= 25) {
                                alternateStory = !alternateStory;
                                storyLevel = 0;
                                saveSettings();
                                changeState(7, 0);
                                return;
                            }
                            // When startLevel is not 0, level -2 is loaded and the camera is
                            // placed at zoom 40000 over slot 0, at half the world height.
                            if (startLevel != 0) {
                                initParticles(2, 12, 128, 64);
                                fadeLevel = 100;
                                loadLevel(-2);
                                centerCamera();
                                zoom = 40000;
                                moveCamera(objectX[0], worldHeight / 2);
                            }
                            // Plays once, on the menu entry that follows the first story intro.
                            if (showControlsHint) {
                                showControlsHint = false;
                                playScript("intro0controls.bms", objectX[0], objectY[0], false);
                            }
                            replayIntro = false;
                            // Parameter 10 comes from the title and from a finished level. It
                            // starts the zoom, the continue script, or the intro for the current
                            // story level.
                            if (param == 10) {
                                if (zoomingIn) {
                                    replayIntro = true;
                                    zoomProgress = 1;
                                    moveCamera(objectX[6], worldHeight / 2);
                                } else if (continueStory) {
                                    continueStory = false;
                                    playScript("continueStory.bms", objectX[0], objectY[0], false);
                                    replayIntro = true;
                                } else {
                                    // storyLevel 3 gives "intro3.bms". Level 0 also sets up the
                                    // controls hint for the next entry.
                                    String scriptName = new StringBuffer("intro").append(storyLevel).append(".bms").toString();
                                    playScript(scriptName, objectX[0], objectY[0], false);
                                    if (storyLevel == 0) {
                                        showControlsHint = true;
                                    }
                                }
                            }
                            hoveredItem = 0;
                            menuActive = true;
                            initParticles(2, 12, 128, 64);
                            centerCamera();
                            resetObjects();
                            // Menu labels and descriptions are loaded once and kept for later
                            // entries.
                            if (menuTexts == null) {
                                menuTexts = getTextLines(6, -1);
                                menuDescriptions = getTextLines(7, -1);
                            }
                            // Menu music plays only when no game is in progress.
                            if (!gameInProgress) {
                                playMusic(2);
                            }
                            return;
                        }
                    case 1:
                        {
                            // The zoom takes over the whole frame and skips input and menu actions
                            // until it ends.
                            if (zoomingIn) {
                                int progress = zoomProgress;
                                updateCamera();
                                drawBackground();
                                if (progress < 100) {
                                    fadeLevel = progress;
                                    // scale equals progress here but is kept at least 1, and both
                                    // it and fadeLevel go back to 100 right after the world is
                                    // drawn.
                                    if ((scale = progress * 100 / 100) == 0) {
                                        scale = 1;
                                    }
                                    drawWorld(6, 13107200, true);
                                    fadeLevel = 100;
                                    scale = 100;
                                } else {
                                    drawWorld(6, 13107200, true);
                                }
                                drawEffects();
                                drawShapes(overlayShapes);
                                flushScreen();
                                // Starting from 1, progress reaches 133 after 33 frames, and the
                                // zoom ends. Frames with progress 101 to 129 draw the world at
                                // full size.
                                if ((zoomProgress += 4) >= 130) {
                                    zoomingIn = false;
                                }
                                return;
                            }
                            // Plays the intro script on the first normal frame after the zoom or
                            // the continue script.
                            if (replayIntro) {
                                replayIntro = false;
                                String scriptName = new StringBuffer("intro").append(storyLevel).append(".bms").toString();
                                playScript(scriptName, objectX[0], objectY[0], false);
                                return;
                            }
                            // Actions are acted on one frame after they are chosen, so a
                            // confirmation script can set answerYes first.
                            if (pendingAction > 0) {
                                switch (pendingAction) {
                                    case 1:
                                        changeState(3, 0);
                                        break;
                                    case 2:
                                        if (answerYes) {
                                            // State -1 makes handleState do nothing, as checked at
                                            // its top.
                                            changeState(-1, 0);
                                        }
                                        break;
                                    case 3:
                                        if (answerYes) {
                                            // Restart resumes from checkpointLevel at level begin
                                            // 1, and only after a yes.
                                            currentLevel = checkpointLevel;
                                            changeState(4, 0);
                                            beginLevel(1);
                                        }
                                        break;
                                    case 4:
                                        // Holodeck: loads level -1 with a reward timer of 500 and
                                        // a time limit of 120.
                                        loadLevel(-1);
                                        rewardTimer = 500;
                                        timeLimit = 120;
                                        changeState(4, 0);
                                        break;
                                    case 5:
                                        if (answerYes) {
                                            // Reset wipes story progress and the variant flag,
                                            // saves them, and goes to the title with startLevel
                                            // -1.
                                            storyLevel = 0;
                                            alternateStory = false;
                                            saveSettings();
                                            gameInProgress = false;
                                            startLevel = -1;
                                            changeState(7, 0);
                                            return;
                                        }
                                        break;
                                    case 6:
                                        // Resume goes back into the level without rebuilding it,
                                        // because beginLevel(1) is called right after entering.
                                        changeState(4, 0);
                                        beginLevel(1);
                                        break;
                                    default:
                                        break;
                                }
                                pendingAction = 0;
                                return;
                            }
                            // A choice is acted on only when menuReady is set and slot 0's y
                            // position is past a fixed value.
                            if (menuReady && objectY[0] > 9830400 && menuSelection > 0) {
                                boolean inGame = gameInProgress;
                                int action = 0;
                                switch (menuSelection) {
                                    case 1:
                                        // Item 1 starts the flight with the story's start script
                                        // when no game is running, or resumes the running game.
                                        if (!inGame) {
                                            String scriptName = new StringBuffer("start").append(storyLevel).append(".bms").toString();
                                            playScript(scriptName, objectX[0], objectY[0], false);
                                            action = 1;
                                            break;
                                        }
                                        action = 6;
                                        break;
                                    case 2:
                                        {
                                            // Restart asks for confirmation during a game and
                                            // otherwise only plays an explanation script.
                                            if (inGame) {
                                                playScript("menu_sure_restart.bms", objectX[0], objectY[0], true);
                                                action = 3;
                                                break;
                                            }
                                            playScript("menu_no_restart.bms", objectX[0], objectY[0], false);
                                            break;
                                        }
                                    case 3:
                                        {
                                            // The holodeck can be entered only when no game is in
                                            // progress.
                                            if (inGame) {
                                                playScript("menu_no_holodeck.bms", objectX[0], objectY[0], false);
                                                break;
                                            }
                                            playScript("menu_enter_holodeck.bms", objectX[0], objectY[0], false);
                                            action = 4;
                                            break;
                                        }
                                    case 4:
                                        changeState(8, 0);
                                        break;
                                    case 5:
                                        // Turning sound off stops and releases every sound before
                                        // the flag flips. This toggle does not save settings,
                                        // unlike vibration.
                                        if (soundEnabled) {
                                            playScript("menu_audio_off.bms", objectX[0], objectY[0], false);
                                            stopAllSounds();
                                            releaseSounds();
                                        } else {
                                            playScript("menu_audio_on.bms", objectX[0], objectY[0], false);
                                        }
                                        soundEnabled = !soundEnabled;
                                        break;
                                    case 6:
                                        if (vibrationEnabled) {
                                            playScript("menu_vibra_off.bms", objectX[0], objectY[0], false);
                                        } else {
                                            playScript("menu_vibra_on.bms", objectX[0], objectY[0], false);
                                        }
                                        vibrationEnabled = !vibrationEnabled;
                                        saveSettings();
                                        break;
                                    // Exit and reset both play a yes/no script. The matching
                                    // action then checks answerYes.
                                    case 8:
                                        playScript("menu_sure_exit.bms", objectX[0], objectY[0], true);
                                        action = 2;
                                        break;
                                    case 9:
                                        playScript("menu_sure_reset.bms", objectX[0], objectY[0], true);
                                        action = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // The selection is consumed here, so it fires once even if the
                                // action is 0.
                                pendingAction = action;
                                menuSelection = 0;
                            }
                            if (!zoomingIn) {
                                updateObjects();
                                processInput();
                            }
                            // An item counts as chosen only when it stays selected for two frames
                            if (hoveredItem > 0) {
                                // With menuReady false, a hover equal to the last accepted item is
                                // dropped. Hovering item 3 on two frames selects it once. Once
                                // menuReady is true, lastMenuSelection is zeroed every frame, so
                                // the same item can be picked again.
                                if (hoveredItem == lastMenuSelection) {
                                    hoveredItem = 0;
                                } else {
                                    lastMenuSelection = hoveredItem;
                                }
                            }
                            if (menuReady) {
                                lastMenuSelection = 0;
                            }
                            if (hoveredItem > 0) {
                                menuSelection = hoveredItem;
                            }
                            hoveredItem = 0;
                            // The camera follows slot 0 horizontally at half the world height,
                            // then focuses on slot 6.
                            moveCamera(objectX[0], worldHeight / 2);
                            focusCamera(objectX[6], objectY[6], 6, 1310720);
                            boolean inGame = gameInProgress;
                            // drawingMenu is true only while the background draws, so that drawing
                            // can tell the menu apart.
                            drawingMenu = true;
                            drawBackground();
                            drawingMenu = false;
                            // The zoom world is drawn behind the menu only when no game is in
                            // progress.
                            if (!inGame) {
                                drawWorld(6, 13107200, true);
                            }
                            drawEffects();
                            drawShapes(overlayShapes);
                            // The left and right arrows appear only while slot 0 is away from the
                            // matching end of the menu's range.
                            if (objectX[0] > 7208960) {
                                drawImage(leftArrowImage, 4, 131);
                            }
                            if (objectX[0] < 68812800) {
                                drawImage(rightArrowImage, 155, 131);
                            }
                            flushScreen();
                            return;
                        }
                    case 2:
                        // Music and resources stay when a script takes over, so the menu can
                        // resume without reloading.
                        if (nextState != 5) {
                            playMusic(-1);
                            releaseResources();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Flight to the planet
                switch (phase) {
                    case 0:
                        {
                            playMusic(-1);
                            // Loads the story level before building the planet image name, so
                            // planetIndex is current.
                            int level = storyLevel;
                            loadLevel(level);
                            planetName = getTextLines(86, -1)[storyLevel];
                            // storyLevel 3 with planetIndex 7 gives "planet1_2", loaded from
                            // planet1_2.pim and planet1_2.ppl.
                            String imageName = new StringBuffer("planet").append(storyLevel % 2).append("_")
                                    .append(planetIndex % 5).toString();
                            planetImage = loadImage(new StringBuffer(imageName).append(".pim").toString(),
                                    new StringBuffer(imageName).append(".ppl").toString());
                            outsideImage = loadImage("outside.pim", "outside.ppl");
                            smallShipImage = loadImage("shipSmall.pim", "shipSmall.ppl");
                            smallShipX = 176;
                            // The small ship flies four fifths of the planet's height above the
                            // bottom, and never above y 52. A planet 100 pixels high gives 208 -
                            // 80 = 128, and one 250 high would give 8, which is raised to 52.
                            if ((smallShipY = 208 - (planetImage.getHeight() << 2) / 5) < 52) {
                                smallShipY = 52;
                            }
                            // The outside view starts 85 pixels left of the screen at y 126.
                            outsideX = -85;
                            outsideY = 126;
                            // Flame frames are loaded once and kept between flights.
                            if (flameImages == null) {
                                (flameImages = new Image[2])[0] = loadImage("flame0.pim", "flame0.ppl");
                                flameImages[1] = loadImage("flame1.pim", "flame1.ppl");
                            }
                            if (pressKeyText == null) {
                                pressKeyText = getText(65551);
                            }
                            initParticles(1, 50, 176, 208);
                            playMusic(-1);
                            setTransition(0, 1);
                            planetFrame = 0;
                            return;
                        }
                    case 1:
                        graphics.setColor(0);
                        fillRect(0, 0, 176, 208);
                        drawParticles(0, 0, 0, false);
                        // From frame 66 the small ship enters from the right edge, moving 3 pixels
                        // left each frame.
                        if (planetFrame > 65) {
                            drawImage(smallShipImage, smallShipX, smallShipY);
                            smallShipX -= 3;
                        }
                        drawImage(planetImage, 0, 208 - planetImage.getHeight());
                        // The outside view moves 8 pixels right per frame, so it leaves the screen
                        // after about 33 frames.
                        if (outsideX < 176) {
                            drawImage(outsideImage, outsideX, outsideY);
                            // The flame image switches every 100 ms and trails the outside view by
                            // 7 pixels horizontally and 18 vertically.
                            drawImage(flameImages[(int) (currentTime() / 100L % 2L)], outsideX + 8 - 15, outsideY + 23 - 5);
                            outsideX += 8;
                        }
                        if (planetFrame > 50) {
                            drawText(-1000, 138, planetName, 0);
                        }
                        // The prompt blinks on bit 0x200 of the clock, so it shows for 512 ms and
                        // hides for 512 ms.
                        if (planetFrame > 120 && (currentTime() & 0x200L) > 0L) {
                            drawText(-1000, 189, pressKeyText, 0);
                        }
                        // Before frame 120 only the soft key skips, and after it only fire does.
                        // On frame 120 itself, neither works.
                        if (planetFrame < 120 && pollSoftKeys(-1, 3) == 3 || planetFrame > 120 && fireKeyState() == 2) {
                            changeState(4, 0);
                        }
                        planetFrame++;
                        flushScreen();
                        return;
                    case 2:
                        playMusic(-1);
                        // Teardown stops effects and music and drops the flight images. The flame
                        // images are kept.
                        stopEffects();
                        planetImage = null;
                        outsideImage = null;
                        smallShipImage = null;
                        releaseResources();
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Playing a level
                switch (phase) {
                    case 0:
                        {
                            int param = stateParam;
                            gameInProgress = false;
                            // The level is rebuilt only when not returning from a script and not
                            // resumed with parameter 1. A paused level keeps its objects.
                            if (previousState != 5 && param != 1) {
                                needsRedraw = true;
                                missionPhase = 0;
                                resetObjects();
                                if (fuseImage == null) {
                                    fuseImage = loadImage("fuse.pim", "fuse.ppl");
                                }
                                if (bombImages == null) {
                                    (bombImages = new Image[2])[0] = loadImage("bombbase.pim", "bombbase.ppl");
                                    bombImages[1] = loadImage("bombbutton.pim", "bombbutton.ppl");
                                }
                                buildLevel();
                                placeObjects();
                                // The grabber image is loaded only when the level has grabber
                                // cells.
                                if (grabberImage == null && grabberCells != null && grabberCells.length > 0) {
                                    grabberImage = loadImage("grabber.pim", "grabber.ppl");
                                }
                                returnToMenu = false;
                                levelComplete = false;
                            }
                            fadeLevel = 100;
                            // Music restarts unless play returns from a script or message.
                            // planetIndex 0 to 4 selects slots 7, 3, 4, 5 and 6.
                            if (previousState != 5 && previousState != 6) {
                                switch (planetIndex) {
                                    case 0:
                                        playMusic(7);
                                        return;
                                    case 1:
                                        playMusic(3);
                                        return;
                                    case 2:
                                        playMusic(4);
                                        return;
                                    case 3:
                                        playMusic(5);
                                        return;
                                    case 4:
                                        playMusic(6);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                    case 1:
                        switch (missionPhase) {
                            case 0:
                                updateGame();
                                if (levelComplete) {
                                    // storyLevel 2 gives "outro2.bms". The outro is requested in
                                    // the same frame the level is found complete.
                                    String scriptName = new StringBuffer("outro").append(storyLevel).append(".bms").toString();
                                    playScript(scriptName, objectX[0], objectY[0], false);
                                    missionPhase = 1;
                                }
                                break;
                            case 1:
                                // Phase 1 runs only once. It falls through to check whether the
                                // script has already finished in the same frame.
                                beginOutro();
                                missionPhase = 2;
                            case 2:
                                if (isScriptDone()) {
                                    missionPhase = 3;
                                }
                                break;
                            case 3:
                                // Parameter 10 makes the menu play the intro for the next story
                                // level.
                                changeState(2, 10);
                                break;
                            default:
                                break;
                        }
                        // Checked after the phase step, so a return request wins over any other
                        // change made this frame.
                        if (returnToMenu) {
                            changeState(2, 0);
                        }
                        return;
                    case 2:
                        if (levelComplete) {
                            // Story progress goes up exactly once per completed level. Clearing
                            // the flag stops a later teardown from counting it again.
                            storyLevel++;
                            saveSettings();
                            levelComplete = false;
                        }
                        // The level buffer and resources stay when leaving for a script or
                        // message, so re-entry can skip rebuilding.
                        if (nextState != 5 && nextState != 6) {
                            playMusic(-1);
                            bufferGraphics = null;
                            bufferImage = null;
                            releaseResources();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                // Running a dialogue script
                switch (phase) {
                    case 0:
                        // Script speed follows the current world scale, at 1000 per percent.
                        scriptSpeed = scale * 1000;
                        if (script == null) {
                            // With no script loaded, control goes straight back to the stored
                            // return state.
                            changeState(returnState, 0);
                            return;
                        }
                        if (!scriptPaused) {
                            // A fresh script starts at position 0 with no answer yet, remembers
                            // where to return to, and picks mode 0 when startLevel is 0 and mode 1
                            // otherwise.
                            scriptPosition = 0;
                            answerYes = false;
                            returnState = previousState;
                            scriptCounter = 0;
                            savedLevel = startLevel;
                            firstLevel = savedLevel == 0;
                            if (firstLevel) {
                                scriptMode = 0;
                            } else {
                                scriptMode = 1;
                            }
                            clearScript();
                            resetInput();
                            prepareScript();
                            scriptFinished = false;
                            scriptTimer = 0L;
                            scriptKeyHeld = false;
                            scriptWaiting = false;
                            scriptSkipping = false;
                            return;
                        }
                        // A paused script resumes where it stopped, keeping its position and
                        // return state.
                        scriptPaused = false;
                        return;
                    case 1:
                        updateScript();
                        return;
                    case 2:
                        // A paused script that has not reached its end stays loaded for a later
                        // resume.
                        if (scriptPaused && scriptPosition < script.length) {
                            break;
                        }
                        scriptPaused = false;
                        script = null;
                        releaseResources();
                        // The script ends by calling beginLevel with the startLevel saved at its
                        // start.
                        beginLevel(savedLevel);
                        clearScript();
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // Timed message overlay
                switch (phase) {
                    case 0:
                        {
                            int param = stateParam;
                            messageProgress = 0;
                            messageDone = false;
                            messageStartTime = currentTime();
                            int oldReturnState = messageReturnState;
                            messageReturnState = previousState;
                            // Parameters of 100 or more carry a return state. For example, 104
                            // returns to state 4 and shows a type 2 message.
                            if (param >= 100) {
                                messageReturnState = param - 100;
                                param = 2;
                            }
                            messageType = param;
                            // Messages last 250 units, and type 2 messages last 150.
                            messageDuration = 250;
                            if (param == 2) {
                                messageDuration = 150;
                            }
                            // A message started from a message keeps the earlier return state
                            // instead of returning to itself.
                            if (messageReturnState == 6) {
                                messageReturnState = oldReturnState;
                            }
                            return;
                        }
                    case 1:
                        flushScreen();
                        return;
                    case 2:
                        // Teardown marks the message as fully progressed and clears its start
                        // time.
                        messageProgress = 1000;
                        messageStartTime = -1L;
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                // Title screen
                switch (phase) {
                    case 0:
                        // After fire on the title, a type 2 message runs and returns here. This
                        // entry then goes straight to the menu with parameter 10.
                        if (titleConfirmed) {
                            titleConfirmed = false;
                            changeState(2, 10);
                            return;
                        }
                        if (pressKeyText == null) {
                            pressKeyText = getText(65551);
                        }
                        // Logos are loaded on each entry and dropped on teardown.
                        titleLogo = loadImage("gamelogo.pim", "gamelogo.ppl");
                        titleSubLogo = loadImage("gamelogo2.pim", "gamelogo2.ppl");
                        initParticles(1, 50, 176, 208);
                        playMusic(8);
                        zoomingIn = false;
                        return;
                    case 1:
                        drawTitleBackground();
                        drawImage(titleLogo, 37, 19);
                        drawImage(titleSubLogo, 44, 124);
                        // Blinks the prompt every 512 ms, the same way as on the flight screen.
                        if ((currentTime() & 0x200L) > 0L) {
                            drawText(-1000, 189, pressKeyText, 0);
                        }
                        if (fireKeyState() == 2) {
                            titleConfirmed = true;
                            changeState(6, 2);
                        }
                        flushScreen();
                        return;
                    case 2:
                        titleLogo = null;
                        titleSubLogo = null;
                        releaseResources();
                        playMusic(-1);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                // Scrolling credits
                switch (phase) {
                    case 0:
                        // Credits are set up on entry, and drawing happens only when creditsDirty
                        // is set.
                        initCredits();
                        return;
                    case 1:
                        if (creditsDirty) {
                            creditsDirty = false;
                            renderCredits();
                        }
                        // The soft key returns to the menu.
                        if (pollSoftKeys(2, -1) == 2) {
                            changeState(2, 0);
                        }
                        // The lower bound depends on the number of lines. With 20 lines, it is
                        // -((20 * 18 - 208) << 8) = -38912. The bound is checked before the step,
                        // so the final value can lie up to one step past it.
                        if (wasKeyPressed(64) && creditScroll > -(creditLines.length * 18 - 208 << 8)) {
                            creditScroll -= 35328;
                            creditsDirty = true;
                        }
                        // Scrolling the other way stops once the offset reaches 53248.
                        if (wasKeyPressed(32) && creditScroll < 53248) {
                            creditScroll += 35328;
                            creditsDirty = true;
                        }
                        flushScreen();
                        return;
                    case 2:
                        // Teardown stops music and releases resources before the menu reloads its
                        // own.
                        playMusic(-1);
                        releaseResources();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
