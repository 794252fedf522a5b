import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int mode = 0;
    public static int subMode = 0;
    public static int modeTimer = 0;
    /**
     * Each row groups key codes read as one key. Positive values are the character codes of
     * digits, such as 53 for '5'.
     */
    public static final short[][] keyCodes = {{53, -5, -6}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    private static byte[] keyBuffer;
    private static byte[] previousKeyBuffer;
    public static boolean soundEnabled = true;
    private static long lastFrameTime;
    private static int[] soundIds;
    private static boolean[] soundLoaded;
    private static boolean[] soundLooping;
    private static int[] soundPriorities;
    private static int[] soundVolumes;
    private static Player[] players;
    public static int elapsed;
    public static int currentSound = -1;
    public static int tick = 0;
    public static int pressedKey;
    private static int[] lookupTable = new int[256];
    public static int lastKey = -1;
    public static int[] valueTable;
    public static byte[][] resourceData;
    public static boolean lightsOn = true;
    public static boolean vibrationEnabled = false;
    public static int[] randomSeeds;
    public static int screenWidth;
    public static int screenHeight;
    public static Image backgroundImage = null;
    public static Image overlayImage = null;
    public static int levelIndex;
    public static int difficulty = 0;
    public static boolean replayAvailable;
    public static int levelScore;
    public static int levelCount;
    public static int scoreCount;
    public static int unlockedLevels;
    public static int shockwaveCenter;
    public static int shockwaveRadius;
    public static int bonusCount;
    public static int energy;
    public static int facing = 1;
    public static int lastShotFrame = -1000;
    public static int nextBlinkFrame = -1;
    public static boolean blinkOn = false;
    public static int powerTimer = 0;
    public static int playerBody;
    public static int cameraTarget;
    public static int hitCooldown = 0;
    public static int grabbedFlags = -1;
    public static int releasedBody = -1;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static Image playerImage;
    public static int jointCount;
    public static int[] jointStart;
    public static int[] jointEnd;
    public static boolean[] jointVisible;
    public static boolean[] jointActive;
    public static int itemCount;
    public static int hitBody = -1;
    public static int levelWidth;
    public static int levelHeight;
    public static int[] bodyColors;
    public static int bodyCount;
    public static int[] bodyX;
    public static int[] bodyY;
    public static int[] bodyRadius;
    public static int[] bodyPrevX;
    public static int[] bodyPrevY;
    public static int[] bodyFlags;
    public static byte[] bodyType;
    public static boolean[] bodyVisible;
    public static int[] bodyMass;
    public static int overlayMode = 0;
    public static int viewSpan;
    public static int zoomLevel;
    public static boolean playerLanded;
    public static boolean levelComplete;
    public static boolean controlsReversed = false;
    public static boolean bonusStage;
    public static int scriptState = 0;
    public static int levelNumber = 0;
    public static int solidColor = 16777215;
    public static int outlineColor = 16777215;
    public static int rippleColor = 16777215;
    public static int wallColor = 16777215;
    public static int hazardColor = 16729344;
    public static int pulseRedMin = 152;
    public static int pulseRedMax = 255;
    public static int pulseGreenMin = 36;
    public static int pulseGreenMax = 182;
    public static int pulseBlueMin = 16;
    public static int pulseBlueMax = 33;
    public static int fillLevel = 0;
    public static short[] hazardBodies;
    public static short[] whiteBodies;
    public static short[] wallBodies;
    public static short[] rippleBodies;
    public static short[] pulsingBodies;
    public static short[] markerBodies;
    public static short[] solidBodies;
    public static int playState = -1;
    public static int menuSelection;
    public static int menuOffset;
    public static int loadProgress;
    public static int loadTotal;
    public static int loadStep;
    public static int frame = 0;
    public static int scale = 72;
    public static boolean invincible = false;
    public static boolean pauseRequested = false;
    public static boolean stopSoundsPending = true;
    public static int[] spinnerShades = new int[12];
    public static int spinnerIndex = 9;
    public static boolean drawingBlack = false;
    public static int brightness = 100;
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
    public static boolean redrawing = false;

    public static final void drawWorld(boolean withDecor) {
        long time = currentTime();
        scale = 72;
        if (overlayMode == 1 && playState == 1) {
            brightness = 100;
            // While the hint overlay is up in play, brightness is reset every frame and drops to 0
            // when nextRandom() % 100 is 50.
            if (nextRandom() % 100 == 50) {
                brightness = 0;
            }
        }
        clearScreen();
        for (int i = 0; i < rippleBodies.length; i++) {
            short body = rippleBodies[i];
            setColorRgb(rippleColor);
            fillWorldCircle(bodyX[body], bodyY[body], bodyRadius[body]);
            setColorAdjusted(255, 255, 255);
            // While fillLevel is below the radius, one circle shows the fill. Once it reaches the
            // radius, the animated rings are drawn.
            if (bodyRadius[body] > fillLevel) {
                drawWorldCircle(bodyX[body], bodyY[body], fillLevel);
            } else {
                // rings shrinking towards the centre, cycling every 700 ms
                int step;
                // step is a quarter of the radius and offset sweeps 0..step every 700 ms. For
                // example, radius 655360 gives step 163840, and at 350 ms offset is 81920.
                int offset = (int) ((step = bodyRadius[body] / 4) * (time % 700L)) / 700;
                for (int ring = 0; ring < 4; ring++) {
                    drawWorldCircle(bodyX[body], bodyY[body], bodyRadius[body] - offset - ring * step);
                }
            }
        }
        drawBackground();
        if (shockwaveRadius > 0) {
            drawShockwave(shockwaveCenter, shockwaveRadius);
        }
        if (withDecor) {
            drawDecor();
        }
        drawObjects();
        for (int i = 0; i < bodyCount; i++) {
            if ((bodyFlags[i] & 4) > 0 && bodyVisible[i] && (bodyFlags[i] & 0x2000) == 0 && (bodyFlags[i] & 8) == 0 && i != playerBody) {
                // setColorAdjusted(0, 0, 0) sets drawingBlack, which widens the fill by 2 px. The
                // same-radius outline fill then leaves a black rim. The drawGroup pairs below rely
                // on this too.
                setColorAdjusted(0, 0, 0);
                fillWorldCircle(bodyX[i], bodyY[i], bodyRadius[i]);
                setColorRgb(outlineColor);
                fillWorldCircle(bodyX[i], bodyY[i], bodyRadius[i]);
            }
        }
        if (bodyVisible[playerBody]) {
            setColorAdjusted(0, 0, 0);
            fillWorldCircle(bodyX[playerBody], bodyY[playerBody], bodyRadius[playerBody]);
            // After a launch the player flashes; each white flash schedules the next one a quarter
            // of the frames left until lastShotFrame + 100, so the flashes speed up. For example,
            // a shot at frame 0 and a flash at frame 40 give the next flash at 40 + 60 / 4 = 55. A
            // red frame sets no new time, so once past that point the colour flips every frame.
            if (lastShotFrame != -1 && frame > nextBlinkFrame) {
                if (blinkOn) {
                    setColorAdjusted(255, 255, 255);
                    blinkOn = false;
                    nextBlinkFrame = frame + (lastShotFrame + 100 - frame) / 4;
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
        drawSolidDetails();
        drawGroup(solidBodies, solidColor);
        drawGroup(whiteBodies, 0);
        drawGroup(whiteBodies, 16777215);
        drawGroup(wallBodies, 0);
        drawGroup(wallBodies, wallColor);
        int phase;
        // phase is a triangle wave 0..800..0 over 1600 ms. At 1200 ms phase is 400, so red is 152
        // + 400 * 103 / 800 = 203.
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
        // Joints below 16 are never drawn here. Joint 16 is the grab joint set up in touchBody.
        for (int i = 16; i < jointCount; i++) {
            if (jointActive[i] && jointVisible[i]) {
                drawWorldLine(bodyX[jointStart[i]], bodyY[jointStart[i]], bodyX[jointEnd[i]], bodyY[jointEnd[i]]);
            }
        }
        if (bonusStage) {
            drawBonusOverlay();
        }
        drawEffects();
        for (int i = 0; i < markerBodies.length; i++) {
            drawMarker(bodyX[markerBodies[i]], bodyY[markerBodies[i]]);
        }
        if (overlayMode != 0 && playState == 1) {
            if (overlayMode == 1) {
                drawHintOverlay();
            }
            if (overlayMode == 2) {
                drawInfoOverlay();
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
        setScriptState(state);
    }

    public static final void updateWorld() {
        // Joint 16 becomes visible on the first update after a grab and stays so here.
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
        updateScript();
        if (bonusStage) {
            updateBonus();
        }
    }

    public static final void touchBody(int other, int body) {
        if (other == 2) {
            playerLanded = true;
        }
        // Bodies flagged 0x2000 lose one unit of radius per touch and are removed once under 4
        // units (262144).
        if ((bodyFlags[body] & 0x2000) > 0) {
            bodyRadius[body] -= 65536;
            if (bodyRadius[body] < 262144) {
                bodyRadius[body] = 0;
                bodyFlags[body] = 0;
            }
        }
        // Each touch of a flag 8 body costs 4000 energy unless invincible.
        if ((bodyFlags[body] & 8) > 0 && !invincible) {
            energy -= 4000;
        }
        byte type;
        if ((type = bodyType[body]) == 0) {
            return;
        }
        // Under script state -2 (set by enterShip) or while playState is 0, touches only record
        // the type in pendingTouchType and trigger no gameplay.
        if (scriptState != -2 && playState != 0) {
            // Only one body can be grabbed at a time, through joint 16, and the body just released
            // cannot be grabbed again at once. Its flags are held in grabbedFlags and zeroed on
            // the body while it is held.
            if (type == 3 && grabbedFlags == -1 && body != releasedBody) {
                jointActive[16] = true;
                jointEnd[16] = body;
                grabbedFlags = bodyFlags[body];
                bodyFlags[body] = 0;
            }
            if (type == 6) {
                activateSwitch(body);
            }
            if (type == 7 && hitCooldown == 0 && isBreakable(body)) {
                if (breaksOnImpact(body) && other == 2) {
                    // Landing breaks the body only if body 2's Y grew by more than 120000 since
                    // its previous position. Slower contact does nothing.
                    if (bodyY[2] - bodyPrevY[2] > 120000) {
                        breakBody(body);
                    }
                } else {
                    if (!invincible) {
                        energy -= 170;
                    }
                    hitBody = body;
                    // No cooldown is started once energy has run out.
                    if (energy > 0) {
                        hitCooldown = 50;
                    }
                }
            }
            if (type == 8) {
                levelComplete = true;
                return;
            }
            // Launch pads fire only for body 2 and at most once per 200 frames. Type 9 follows
            // facing, 10 always goes left and 11 always goes right, but reversed controls flip
            // only 10 and 11.
            if (type >= 9 && type <= 11 && other == 2 && lastShotFrame + 200 < frame) {
                lastShotFrame = frame;
                nextBlinkFrame = frame + 33;
                blinkOn = false;
                int direction = facing;
                if (type == 10) {
                    direction = -1;
                }
                if (type == 11) {
                    direction = 1;
                }
                if (controlsReversed && type > 9) {
                    direction *= -1;
                }
                // The launch target is 20 units (1310720) beside the pad, and the player is pushed
                // 3 units (196608) that way at once.
                launchBody(playerBody, bodyX[body] + direction * 1310720, bodyY[body], 655360, 15, 71, 0, true);
                bodyX[playerBody] += direction * 196608;
            }
            return;
        }
        pendingTouchType = type;
    }

    public static final void collide(int first, int second) {
        // Once energy is spent, no further collisions have any effect.
        if (energy <= 0) {
            return;
        }
        // Indices below 5 never act as objects here. A pair with one such body goes to touchBody
        // for the other, and a pair where both are below 5 does nothing.
        if (first >= 5 && second >= 5) {
            if ((bodyFlags[first] & 0x10) > 0 || (bodyFlags[second] & 0x10) > 0) {
                int source = first;
                int target = second;
                if ((bodyFlags[second] & 0x10) > 0) {
                    target = first;
                    source = second;
                }
                // A target whose flags are already 0 is not absorbed again. Each absorption moves
                // it onto the source, shrinks it by half a unit and raises fillLevel by half a
                // unit.
                if (bodyFlags[target] != 0) {
                    bodyX[target] = bodyX[source];
                    bodyY[target] = bodyY[source];
                    bodyPrevX[target] = bodyPrevX[source];
                    bodyPrevY[target] = bodyPrevY[source];
                    resetBody(target);
                    bodyRadius[target] -= 32768;
                    fillLevel += 32768;
                    // fillLevel is capped at the absorbing body's radius, and reaching it
                    // completes the level. drawWorld switches that ripple body to rings at the
                    // same point.
                    if (fillLevel >= bodyRadius[source]) {
                        fillLevel = bodyRadius[source];
                        levelComplete = true;
                    }
                    if (bodyRadius[target] <= 0) {
                        bodyFlags[target] = 0;
                        bodyVisible[target] = false;
                    }
                }
            }
            if (powerTimer > 0 && (first == playerBody && (bodyFlags[second] & 0x100) > 0 || second == playerBody && (bodyFlags[first] & 0x100) > 0)) {
                int target = first;
                if (first == playerBody) {
                    target = second;
                }
                // With power active, flag 0x100 bodies shrink to 70% per hit. For example, 20
                // units become 14, and anything under 10 units (655360) is removed.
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
                    activateSwitch(first);
                } else {
                    activateSwitch(second);
                }
            }
            if ((firstType == 7 || secondType == 7) && ((bodyFlags[first] & 8) > 0 || (bodyFlags[second] & 8) > 0 || powerTimer > 0 && (first == playerBody || second == playerBody))) {
                if (firstType == 7) {
                    breakBody(first);
                } else {
                    breakBody(second);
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
                    collectBonus();
                }
                if (powerTimer > 0 && (first == playerBody && secondType == 13 || second == playerBody && firstType == 13)) {
                    hitBonusTarget();
                }
            }
            // Pairs of two object bodies never reach touchBody.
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
        setColor(255, 255, 255);
        // The screen is shown white before the blocking loads below.
        fillRect(0, 0, 128, 160);
        repaintNow();
        loadResources();
        loadLevel();
        loadRecords();
        if (levelNumber > 0) {
            // This is never cleared here, so replay stays available once any level above 0 is
            // loaded.
            replayAvailable = true;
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
        setProgress(0);
        loadTables();
        loadRecords();
        initLevel(4);
        initBodies();
        setText(2, decodeString((short) -6926, (short) 10529));
        setText(1, decodeString((short) 12759, (short) -1020));
        setText(0, decodeString((short) -28153, (short) 24532));
        setText(3, decodeString((short) 1349, (short) -14186));
        setText(4, decodeString((short) 23585, (short) -28174));
    }

    public static final void requestPause() {
        pauseRequested = true;
    }

    public static final void drawPauseOverlay() {
        if (pauseRequested) {
            pauseRequested = false;
            waitForRepaint();
            setColor(0, 0, 0);
            // checkerboard dither over the whole screen
            for (int y = 0; y < 160; y++) {
                // Odd rows start one pixel in, giving a checkerboard that darkens the screen while
                // leaving it visible.
                for (int x = y & 1; x < 128; x += 2) {
                    drawLine(x, y, x, y);
                }
            }
            // The bottom rows are blanked solid for the soft-key labels set next.
            fillRect(0, 141, 128, 160);
            setSoftKeys(2, -1);
        }
    }

    public static final void drawLoadingSpinner() {
        // Audio is stopped once per load. beginLoading sets the flag again.
        if (stopSoundsPending) {
            stopMusic();
            stopSounds();
            stopSoundsPending = false;
        }
        setColor(0, 0, 0);
        fillRect(0, 0, 128, 160);
        // The bright head moves backwards one segment per frame.
        spinnerIndex--;
        if (spinnerIndex < 0) {
            spinnerIndex = spinnerShades.length - 1;
        }
        spinnerShades[spinnerIndex] = 200;
        int index = 0;
        for (int segment = 0; segment < 12; segment++) {
            setColor(spinnerShades[segment], 0, 0);
            // Each segment keeps 80% of its shade per frame, so a fading trail follows the head.
            spinnerShades[segment] = spinnerShades[segment] * 80 / 100;
            // Twelve 20-degree segments at 30-degree steps leave 10-degree gaps.
            fillArc(32, 48, 64, 64, segment * 30, 20);
        }
        setColor(0, 0, 0);
        // The black disc cuts the centre out, leaving a ring.
        fillArc(43, 59, 42, 42, 0, 360);
        repaintNow();
        waitForRepaint();
    }

    public static final void drawWorldLine(int x1, int y1, int x2, int y2) {
        drawLine(toScreenX(x1, y1), toScreenY(x1, y1), toScreenX(x2, y2), toScreenY(x2, y2));
    }

    public static final void setColorRgb(int rgb) {
        setColorAdjusted(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
    }

    public static final void setColorAdjusted(int red, int green, int blue) {
        drawingBlack = false;
        // Only exact black sets drawingBlack. Any other colour clears it, so the flag always
        // tracks the last colour set.
        if (red + green + blue == 0) {
            drawingBlack = true;
        }
        if (brightness == 100) {
            setColor(red, green, blue);
            return;
        }
        int level;
        // above 100 darkens towards black, below 100 fades towards white
        if ((level = brightness) > 100) {
            setColor(red - red * (200 - level) / 100, green - green * (200 - level) / 100, blue - blue * (200 - level) / 100);
            return;
        }
        setColor(red + (255 - red) * (100 - level) / 100, green + (255 - green) * (100 - level) / 100,
                blue + (255 - blue) * (100 - level) / 100);
    }

    public static final void fillWorldRect(int x, int y, int sizeX, int sizeY) {
        int screenX = toScreenX(x, y);
        int screenY = toScreenY(x, y);
        // >> 15 gives twice the whole-unit size, so the drawn rect spans the full size. For
        // example, sizeX 327680 (5 units) gives 10, then 7 px wide, centred on the point.
        int halfX = sizeX >> 15;
        int halfY = sizeY >> 15;
        int width = 72 * halfX / 100;
        int height = 72 * halfY / 100;
        if (drawingBlack) {
            // Black rects grow by 4 px, 2 on each side, matching the 2 px radius growth of black
            // circles.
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
        // Radii under 35000 are skipped entirely, even in black.
        if (radius < 35000) {
            return;
        }
        int screenX = toScreenX(x, y);
        int screenY = toScreenY(x, y);
        // World values are 16.16 fixed point drawn at 72/100 px per unit. A radius of 655360 (10
        // units) gives 7 px.
        int screenRadius = 72 * (radius >> 16) / 100;
        // This is where the black border comes from. Any radius of 35000 or more draws at least a
        // 2 px dot in black, even though radius >> 16 is 0 below 65536.
        if (drawingBlack) {
            screenRadius += 2;
        }
        // Circles wholly outside the 128x160 screen are not drawn.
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
        // Each image group is loaded only while null, so repeated calls reuse what is already
        // loaded.
        if (windowImage == null) {
            windowImage = loadImage("window.pim", "window.ppl");
        }
        if (arrowLeft == null) {
            arrowLeft = loadImage("arrow_left.pim", "arrow_left.ppl");
        }
        if (arrowRight == null) {
            arrowRight = loadImage("arrow_right.pim", "arrow_right.ppl");
        }
        if (insideImages == null) {
            insideImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                insideImages[i] = loadImage(new StringBuffer().append("inside").append(i).append(".pim").toString(),
                        new StringBuffer().append("inside").append(i).append(".ppl").toString());
            }
        }
        if (insideLamp == null) {
            insideLamp = loadImage("inside_lamp.pim", "inside_lamp.ppl");
        }
        if (pistonImages == null) {
            pistonImages = new Image[2];
            pistonImages[0] = loadImage("piston_top.pim", "piston_top.ppl");
            pistonImages[1] = loadImage("piston_bottom.pim", "piston_bottom.ppl");
        }
        if (shipDecor == null) {
            shipDecor = new Image[10];
            for (int i = 0; i < shipDecor.length; i++) {
                shipDecor[i] = loadImage(new StringBuffer().append("shipDecor").append(i).append(".pim").toString(),
                        new StringBuffer().append("shipDecor").append(i).append(".ppl").toString());
            }
            // The decor tables load only with the first shipDecor load.
            decorBackground = loadShorts("decor_background.bin");
            decorForeground = loadShorts("decor_foreground.bin");
        }
        if (shipIcons == null) {
            shipIcons = new Image[9];
            for (int i = 0; i < 9; i++) {
                shipIcons[i] = loadImage(new StringBuffer().append("shipicon").append(i).append(".pim").toString(),
                        new StringBuffer().append("shipicon").append(i).append(".ppl").toString());
            }
        }
        if (shipIconsSelected == null) {
            shipIconsSelected = new Image[9];
            for (int i = 0; i < 9; i++) {
                shipIconsSelected[i] = loadImage(new StringBuffer().append("shipicon").append(i).append("b.pim").toString(),
                        new StringBuffer().append("shipicon").append(i).append("b.ppl").toString());
            }
        }
    }

    public static final void enterShip() {
        setViewport(2, 12, 92, 46);
        brightness = 100;
        // State -2 makes touches inside the ship only record pendingTouchType.
        setScriptState(-2);
        loadShipImages();
        zoomLevel = 40000;
        moveCamera(bodyX[0], viewSpan / 2, 0);
    }

    /**
     * The result tells the caller which follow-up to run. 0 means none.
     */
    public static final int handleMenuItem(int item, boolean alternate) {
        int result = 0;
        switch (item) {
            case 1:
                if (!alternate) {
                    showMessage(new StringBuffer().append("start").append(levelNumber).append(".bms").toString(), bodyX[0], bodyY[0]);
                    result = 1;
                    break;
                }
                result = 6;
                break;
            case 2:
                if (alternate) {
                    showQuestion("menu_sure_restart.bms", bodyX[0], bodyY[0], true);
                    result = 3;
                    break;
                }
                showMessage("menu_no_restart.bms", bodyX[0], bodyY[0]);
                break;
            case 3:
                if (alternate) {
                    showMessage("menu_no_holodeck.bms", bodyX[0], bodyY[0]);
                    break;
                }
                showMessage("menu_enter_holodeck.bms", bodyX[0], bodyY[0]);
                result = 4;
                break;
            case 4:
                changeState(8, 0);
                break;
            case 5:
                if (soundEnabled) {
                    showMessage("menu_audio_off.bms", bodyX[0], bodyY[0]);
                    // Audio is stopped before the flag flips so nothing keeps playing once it is
                    // off.
                    stopMusic();
                    stopSounds();
                } else {
                    showMessage("menu_audio_on.bms", bodyX[0], bodyY[0]);
                }
                // The audio choice is not saved here, unlike vibration below.
                soundEnabled = !soundEnabled;
                break;
            case 6:
                if (vibrationEnabled) {
                    showMessage("menu_vibra_off.bms", bodyX[0], bodyY[0]);
                } else {
                    showMessage("menu_vibra_on.bms", bodyX[0], bodyY[0]);
                }
                vibrationEnabled = !vibrationEnabled;
                saveSettings();
                break;
            case 8:
                showQuestion("menu_sure_exit.bms", bodyX[0], bodyY[0], true);
                result = 2;
                break;
            case 9:
                showQuestion("menu_sure_reset.bms", bodyX[0], bodyY[0], true);
                result = 5;
                break;
            default:
                break;
        }
        return result;
    }

    public static final void redrawShip(boolean quiet) {
        // redrawing is true only while the interior is drawn.
        redrawing = true;
        drawShipInterior();
        redrawing = false;
        if (!quiet) {
            startEffect(6, 13107200, true);
        }
        drawDecor();
        drawDecorLayer(decorForeground);
        drawShipOverlay();
    }
}
