/*
 * Runs one frame of a game round and draws it. updateRound consumes a queued stage or level load,
 * runs the death countdown, reads menu picks, applies input through handleInput, steers the
 * camera, and then calls renderScene and renderFrame. All state sits in static fields shared by
 * these methods, mostly arrays indexed by body number (posX, posY, prevX, prevY, radius, flags),
 * with body 0 moved by the keys and playerIndex naming another tracked body. Each of the four
 * methods first compares two stored values with hashes of guardNames and checkpointNames entries
 * and returns at once on a mismatch. renderScene paints its layers in a fixed order, so later
 * layers cover earlier ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    public static PMMIDlet midlet;
    private static int tickCount;
    private static int frameCounter;
    private static int screenWidth;
    private static int screenHeight;
    private static int score;
    private static int skin;
    private static int level;
    private static int paletteSize;
    private static int[] columnOffsets;
    private static int[] decodedOffsets;
    private static int crcPoly;
    private static int[] crcTable;
    private static int rowCount;
    private static byte[][] tileData;
    private static Graphics graphics;
    private static long seed;
    /**
     * renderScene uses these two arrays as the x and y of eight rain streaks, and creates them the
     * first time rain is drawn.
     */
    private static int[] enemyDamage;
    private static int[] enemyTimer;
    /**
     * These hold ten snow flakes (x, y and a drift angle from 0 to 359 that indexes cosTable),
     * created the first time snow is drawn.
     */
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkAngle;
    private static Image logoImage;
    private static String creditsText;
    private static int bonusCount;
    private static int cursorY;
    private static int cursorFrame;
    private static int animTick;
    private static int powerLevel;
    private static int dragStartY;
    private static int energy;
    private static int direction;
    private static int alarmTime;
    private static int blinkTime;
    private static boolean blinkOn2;
    private static int bonusTimer;
    private static int playerIndex;
    private static int jumpState;
    private static int bonus;
    /**
     * While non-negative, this holds the flags value of the body held through link 16, and -1
     * means nothing is held; releasing it moves the value back into that body's flags.
     */
    private static int lastKey;
    private static int releasedIndex;
    private static Image[][] stripImages;
    private static Image ballImage;
    private static Image[] hudImages2;
    private static int cloudCount;
    private static int[] linkFrom;
    private static int[] linkTo;
    private static int[] cloudSpeed;
    private static int[] cloudScale;
    private static int[] linkStrength;
    private static boolean[] entityVisible;
    private static boolean[] entityActive;
    private static int[] grabberData;
    private static Image itemImage;
    private static int focusIndex;
    private static int[] checkpoints;
    private static int focusLevel;
    private static Image[] walkFrames;
    private static Image[] eyeFrames2;
    private static Image[] markerImages;
    private static Image[] leftFrames;
    private static Image[] rightFrames;
    private static Image[] idleFrames;
    private static int[] animPhase;
    private static int heroIndex;
    private static int[] activeIds;
    private static boolean[] chaseFlags;
    private static boolean[] flipB;
    private static boolean[] facingRight;
    private static boolean[] animated;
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
    private static int effectType;
    private static int effectVariant;
    private static boolean grounded;
    private static boolean gameOver;
    private static boolean highlight;
    private static int bgLayerCount;
    private static int colorG;
    private static int baseTime;
    private static int baseFuel;
    private static int bottomBarY;
    private static int maxRadius;
    private static short[] bottomBarIds;
    private static short[] edgeIdsB;
    private static short[] edgeIdsC;
    private static short[] activeIndices;
    private static short[] hintIds;
    private static short[] energyBarIds;
    private static int effectTimer;
    private static int cacheSize;
    private static int cacheLimit;
    /**
     * A value of -2 means no load is queued; -1 or more is passed to loadLevel on the next
     * updateRound and then reset to -2.
     */
    private static int pendingLevel;
    /**
     * This counts up by one per frame while below 100 during the opening banner. Objects only
     * update from 50, input only from 100, and setting it to 120 skips the banner.
     */
    private static int hitTimer;
    private static boolean exitRequested;
    private static boolean flipY;
    /**
     * updateRound sets up the death pose when this reads 70 and queues a level reload when it
     * reaches 0.
     */
    private static int deathTimer;
    private static int elapsed;
    /**
     * Holds the body index whose scene script should play on the next frame, or -1 for none.
     */
    private static int pendingStage;
    private static int dimAlpha;
    /**
     * Key codes that must be pressed in this order; hudX counts how many have matched so far, and
     * hudOffsets with hudY form a second sequence.
     */
    private static int[] hudSizes;
    private static int[] hudOffsets;
    private static int hudX;
    private static int hudY;
    private static boolean debugMode;
    private static boolean inputEnabled;
    private static int alphaLevel2;
    private static boolean locked;
    private static short[] cosTable;
    private static String[] checkpointNames;
    private static long keyBase;
    private static int checkA;
    private static long checkC3;
    private static int checkGate2;
    private static long checkJ;
    private static String[] guardNames;
    private static long checkBase;
    private static int checkN = 337966546;
    private static long checkHashB = 1788025160;
    private static int checkKeyW = -106482985;
    private static long checkKeyI = -500986963;

    private static void updateRound() {
        // integrity guards: skip the update when the stored hashes do not match
        if (checkKeyI != hashStringKey(guardNames[19]) - checkBase) {
            return;
        }
        if (checkC3 != hashString(checkpointNames[3]) - keyBase) {
            return;
        }
        // A queued stage is consumed exactly once. Its scene loads only while energy is
        // positive, but pendingStage is always reset to -1 and the frame ends here. For example,
        // colorG 2 and cellData 13 load "ingame2-3.bms".
        if (pendingStage > -1) {
            int stage = pendingStage;
            if (energy > 0) {
                int id = cellData[stage] - 10;
                playScript(new StringBuffer("ingame").append(colorG).append("-").append(
                        id).append(".bms").toString(), posX[stage], posY[stage], false);
                flags[stage] = 0;
            }
            pendingStage = -1;
            return;
        }
        // The level loads once, because pendingLevel goes back to -2 right away. A negative
        // bgLayerCount skips the banner. On the first load (flipY false) the respawn script plays
        // at body 0 and the frame ends there; later loads carry on with the rest of the frame.
        if (pendingLevel >= -1) {
            loadLevel(pendingLevel);
            pendingLevel = -2;
            if (bgLayerCount < 0) {
                hitTimer = 120;
            }
            if (!flipY) {
                if (bgLayerCount >= 0) {
                    int startX = posX[0];
                    int startY = posY[0];
                    int spawnX = startX;
                    Object placeholder = null;
                    playScript("respawn.bms", spawnX, startY, false);
                }
                flipY = true;
                inputEnabled = true;
                return;
            }
            inputEnabled = true;
        }
        // elapsed counts only frames in which objects were updated, so the alarm and bonus timings
        // below are in simulated frames.
        if (hitTimer >= 50) {
            updateObjects();
            elapsed++;
        }
        if (energy < 1) {
            // deathTimer drops by one per frame, so this setup runs once per countdown. Body 0 gets
            // twice the radius of bodies 2 to 4, and body 2 is placed 655360 (10 × 65536) below
            // body 0.
            if (deathTimer == 70) {
                inputEnabled = false;
                radius[0] = 131072;
                radius[2] = 65536;
                radius[3] = 65536;
                radius[4] = 65536;
                flags[2] = 1;
                posX[2] = posX[0];
                posY[2] = posY[0] + 655360;
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 2; col++) {
                        cloudSpeed[8 + (row << 1) + col] = 3;
                        linkStrength[8 + (row << 1) + col] = 500;
                        cloudScale[8 + (row << 1) + col] = 2621440;
                    }
                }
                // A held object is let go here. Link 16 is switched off, lastKey moves into the
                // linked body's flags, and releasedIndex remembers that body.
                if (lastKey >= 0) {
                    entityActive[16] = false;
                    flags[linkTo[16]] = lastKey;
                    lastKey = -1;
                    releasedIndex = linkTo[16];
                }
            }
            // The camera aims ahead of body 0 by ten times its last-frame movement. For example, a
            // step of 65536 to the right puts the target 655360 past the body. The third argument
            // is 1310720 here and 3276800 in normal play.
            scrollCamera(posX[0] + 10 * (posX[0] - prevX[0]),
                    posY[0] + 10 * (posY[0] - prevY[0]), 1310720);
            // dragStartY falls by 3 per frame and is held at 0.
            if ((dragStartY -= 3) < 0) {
                dragStartY = 0;
            }
            // When the countdown runs out, the current level (bgLayerCount) is queued for reload
            // on the next frame.
            if (--deathTimer <= 0) {
                pendingLevel = bgLayerCount;
            }
        }
        // The slot set given to pickSlot depends on the phase: 3 during the banner, 4 when
        // bgLayerCount is -1, and 0 in play with energy left. A pick of 4 asks to exit, 3 skips
        // the banner by setting hitTimer to 120, and 0 leaves for state 2 and ends the frame
        // without drawing.
        int target = -1;
        if (hitTimer < 100) {
            target = pickSlot(-1, 3);
        } else if (bgLayerCount == -1) {
            target = pickSlot(-1, 4);
        } else if (energy > 0) {
            target = pickSlot(-1, 0);
        }
        if (target == 4) {
            exitRequested = true;
        }
        if (target == 3) {
            hitTimer = 120;
        }
        if (target == 0) {
            pickSlot(-1, -1);
            locked = true;
            alphaLevel2 = 100;
            swapStateSet(0);
            changeState(2, 0);
            return;
        }
        if (inputEnabled && hitTimer >= 100) {
            handleInput();
            scrollCamera(posX[0] + 10 * (posX[0] - prevX[0]),
                    posY[0] + 10 * (posY[0] - prevY[0]), 3276800);
        }
        // Once the player body is active, the camera centres on it every frame after alarmTime +
        // 100. At alarmTime + 130 a five-frame bonusTimer starts.
        if (active2[playerIndex]) {
            if (elapsed > alarmTime + 100) {
                resetCamera(posX[playerIndex], posY[playerIndex]);
            }
            if (bonusTimer == 0 && elapsed > alarmTime + 130) {
                bonusTimer = 5;
            }
        }
        // Trace from 5: the timer drops to 4, 3, 2 and 1, and on each of those frames the radius
        // grows by 983040 (15 × 65536). When it reaches 0 the body is switched off and moved to
        // -13107200 (-200 × 65536).
        if (bonusTimer > 0) {
            resetCamera(posX[playerIndex], posY[playerIndex]);
            bonusTimer--;
            cellSeeds[playerIndex] = 0;
            if (bonusTimer > 0) {
                radius[playerIndex] += 983040;
            } else {
                active2[playerIndex] = false;
                posX[playerIndex] = -13107200;
            }
        }
        drawBackground();
        renderScene(true);
        // The banner slides in while hitTimer is below 80: offsetY = -72 + h*72/50, so h=25 gives
        // -36 and h=50 reaches 0, which the clamp then holds. From 80 to 99 it slides back out:
        // h=90 gives -72 + 10*72/20 = -36.
        if (hitTimer < 100) {
            int offsetY;
            if (hitTimer < 80) {
                offsetY = -72 + hitTimer * 72 / 50;
            } else {
                offsetY = -72 + (100 - hitTimer) * 72 / 20;
            }
            if (offsetY > 0) {
                offsetY = 0;
            }
            if (hitTimer < 80) {
                // Past 80 the x position shakes around 19 (88 - 69) by the random term, and the
                // current hitTimer is passed to drawRocket.
                drawRocket(19, offsetY, -1);
            } else {
                drawRocket(nextRandomByte() % 5 - 2 + 88 - 69, offsetY, hitTimer);
            }
            drawGlyphText(4, 189, creditsText, 0);
            hitTimer++;
        }
        renderFrame();
    }

    private static void handleInput() {
        if (checkN != hashStringKey(guardNames[4]) - checkBase) {
            return;
        }
        if (checkA != hashString(checkpointNames[2]) - keyBase) {
            return;
        }
        // isFlagEnabled is tested with mask 416, or with 1 while 2048 is off. When it fires and
        // body 0 is grounded or holding something, a held object is released first, and a grounded
        // body also gets jumpState 3.
        if ((isFlagEnabled(416) || isFlagEnabled(1) && !isFlagEnabled(2048))
                && (grounded || lastKey >= 0)) {
            if (lastKey >= 0) {
                releaseSlot16();
            }
            if (grounded) {
                jumpState = 3;
            }
        }
        // Mask 272 moves right. While hanging (holding and not grounded), the push applies only if
        // the body is not already moving left. It is 163840 (2.5 × 65536) when the last-frame
        // speed is under 65536 and 81920 otherwise. On other frames the push is 81920, and a
        // grounded body also gains 3 powerLevel.
        if (isFlagSet(272)) {
            direction = 1;
            if (lastKey >= 0 && !grounded) {
                if (posX[0] >= prevX[0]) {
                    if (posX[0] - prevX[0] < 65536) {
                        posX[0] += 163840;
                    } else {
                        posX[0] += 81920;
                    }
                }
            } else {
                posX[0] += 81920;
                if (grounded) {
                    powerLevel += 3;
                }
            }
        }
        // This mirrors the rightward case for mask 136: it pushes left and lowers powerLevel by 3
        // when grounded.
        if (isFlagSet(136)) {
            direction = -1;
            if (lastKey >= 0 && !grounded) {
                if (posX[0] <= prevX[0]) {
                    if (prevX[0] - posX[0] < 65536) {
                        posX[0] -= 163840;
                    } else {
                        posX[0] -= 81920;
                    }
                }
            } else {
                posX[0] -= 81920;
                if (grounded) {
                    powerLevel -= 3;
                }
            }
        }
        // key sequences that toggle hidden modes
        if (isFlagDisabled(-1)) {
            // A key that does not match resets progress to 0 without counting as a new start.
            // Completing the hudSizes sequence sets gameOver and begins again at 0.
            if (isFlagDisabled(hudSizes[hudX])) {
                if (++hudX >= hudSizes.length) {
                    gameOver = true;
                    hudX = 0;
                }
            } else {
                hudX = 0;
            }
            // Completing the hudOffsets sequence toggles debugMode and shifts bodies 0, 3 and 4 by
            // 524288 (8 × 65536); the return skips the rest of the method.
            if (isFlagDisabled(hudOffsets[hudY])) {
                if (++hudY >= hudOffsets.length) {
                    debugMode = !debugMode;
                    posY[0] -= 524288;
                    posX[3] -= 524288;
                    posX[4] += 524288;
                    hudY = 0;
                    return;
                }
            } else {
                hudY = 0;
            }
        }
    }

    /**
     * Fills one circle per body index in sprites, at that body's position and radius, in a single
     * color. renderScene calls it twice per group with the same bodies: black first, then the
     * group's color.
     */
    private static void drawSprites(short[] sprites, int color) {
        if (checkKeyW != hashStringKey(guardNames[8]) - checkBase) {
            return;
        }
        if (checkJ != hashString(checkpointNames[17]) - keyBase) {
            return;
        }
        setColor(color);
        for (int i = 0; i < sprites.length; i++) {
            fillCircle(posX[sprites[i]], posY[sprites[i]], radius[sprites[i]]);
        }
    }
    private static void renderScene(boolean flag) {
        if (checkHashB != hashStringKey(guardNames[5]) - checkBase) {
            return;
        }
        if (checkGate2 != hashString(checkpointNames[16]) - keyBase) {
            return;
        }
        // Each outlined body shows four rings that shrink inward over a cycle of 700 currentTime
        // units. For example, radius 400000 gives step 100000, and now%700 = 350 gives offset
        // 50000, so rings are drawn at 350000, 250000, 150000 and 50000. Bodies larger than
        // maxRadius get one still circle at maxRadius.
        long now = currentTime();
        dimAlpha = 100;
        drawBackground();
        for (int i = 0; i < activeIndices.length; i++) {
            short index = activeIndices[i];
            setColorRgb(255, 255, 255);
            if (radius[index] <= maxRadius) {
                int step;
                int offset = (int) ((step = radius[index] / 4) *
                        (now % 700L)) / 700;
                for (int j = 0; j < 4; j++) {
                    drawCircle(posX[index], posY[index], radius[index] - offset -
                            j * step);
                }
            } else {
                drawCircle(posX[index], posY[index], maxRadius);
            }
        }
        updateBounce();
        // Only bodies with a radius of at least 30000 are drawn as sprites. Slot i in the per-slot
        // arrays pairs with body activeIds[i].
        for (int i = 0; i < activeIds.length; i++) {
            int id = activeIds[i];
            int slot = i;
            int sprite = id;
            if (radius[sprite] >= 30000) {
                int screenX = worldToScreenX(posX[sprite]);
                int screenY = worldToScreenY(posY[sprite]);
                // Animated slots advance their phase by horizontal movement divided by 7000 (a
                // step of 70000 adds 10), wrapped to 0..499, and the frame index is phase/100. Not
                // facing right forces phase 510, which is frame 5, so both frame arrays are
                // indexed up to 5. Moving left picks leftFrames.
                if (animated[slot]) {
                    animPhase[slot] += (posX[sprite] - prevX[sprite]) / 7000;
                    while (animPhase[slot] >= 500) {
                        animPhase[slot] -= 500;
                    }
                    while (animPhase[slot] < 0) {
                        animPhase[slot] += 500;
                    }
                    if (!facingRight[slot]) {
                        animPhase[slot] = 510;
                    }
                    Image image;
                    if (prevX[sprite] > posX[sprite]) {
                        image = leftFrames[animPhase[slot] / 100];
                    } else {
                        image = rightFrames[animPhase[slot] / 100];
                    }
                    drawImageAt(image, screenX - image.getWidth() / 2, screenY - image.getHeight() / 2);
                    continue;
                }
                // Walkers wrap their phase to 0..299 and use frames 0 to 2, falling back to frame
                // 0 when that frame is null. The eye frame depends on whether the body sits above
                // body 0 (smaller posY) or not. Eyes and marker are drawn only when facingRight is
                // set.
                if (chaseFlags[slot] || flipB[slot]) {
                    animPhase[slot] += (posX[sprite] - prevX[sprite]) / 3000;
                    while (animPhase[slot] >= 300) {
                        animPhase[slot] -= 300;
                    }
                    while (animPhase[slot] < 0) {
                        animPhase[slot] += 300;
                    }
                    Image image;
                    if ((image = walkFrames[animPhase[slot] / 100]) == null) {
                        image = walkFrames[0];
                    }
                    Image image1;
                    if (posY[sprite] < posY[0]) {
                        image1 = eyeFrames2[0];
                    } else {
                        image1 = eyeFrames2[1];
                    }
                    Image image2 = markerImages[0];
                    // The hero with bonus above 0 gets marker 1 and a bolt from body 1 + bonus%4
                    // (a body from 1 to 4). The bolt is split into seven screen-space steps, each
                    // point jittered by the random term, and the last point snaps to the hero. The
                    // first pass is grey and the second bluish.
                    if (sprite == heroIndex && bonus > 0) {
                        image2 = markerImages[1];
                        int fromX = posX[1 + bonus % 4];
                        int fromY = posY[1 + bonus % 4];
                        int toX = posX[sprite];
                        int toY = posY[sprite];
                        int screenFromX = worldToScreenX(fromX);
                        int screenFromY = worldToScreenY(fromY);
                        int screenToX = worldToScreenX(toX);
                        int screenToY = worldToScreenY(toY);
                        int stepX = (screenToX - screenFromX) / 7;
                        int stepY = (screenToY - screenFromY) / 7;
                        // jagged lightning between the two points
                        for (int pass = 0; pass < 2; pass++) {
                            int curX = screenFromX;
                            int curY = screenFromY;
                            int shade = 111 + nextRandomByte() % 140;
                            if (pass == 0) {
                                setScreenColor(shade, shade, shade);
                            } else {
                                setScreenColor(shade, shade, 255);
                            }
                            for (int segment = 1; segment < 8; segment++) {
                                int prevScreenX = curX;
                                int prevScreenY = curY;
                                curX = screenFromX + segment * stepX + nextRandomByte() % 6 - 3;
                                curY = screenFromY + segment * stepY + nextRandomByte() % 6 - 3;
                                if (segment == 7) {
                                    curX = screenToX;
                                    curY = screenToY;
                                }
                                drawLineSegment(prevScreenX, prevScreenY, curX, curY);
                            }
                        }
                    }
                    drawImageAt(image, screenX - image.getWidth() / 2, screenY - image.getHeight() / 2);
                    if (facingRight[slot]) {
                        drawImageAt(image1, screenX - image1.getWidth() / 2,
                                screenY - 8 - image1.getHeight() / 2);
                        drawImageAt(image2, screenX - image2.getWidth() / 2,
                                screenY + 5 - image2.getHeight() / 2);
                    }
                    continue;
                }
                Image image = idleFrames[0];
                if (!facingRight[slot]) {
                    image = idleFrames[1];
                }
                drawImageAt(image, screenX - image.getWidth() / 2, screenY - image.getHeight() / 2);
            }
        }
        // Bodies are filled when flag 4 is set, flags 0x2000 and 8 are clear and the body is
        // active. The player body is drawn separately below.
        for (int i = 0; i < spriteTotal; i++) {
            if ((flags[i] & 4) > 0 && active2[i] && (flags[i] & 0x2000) == 0 &&
                    (flags[i] & 8) == 0 && i != playerIndex) {
                setColorRgb(0, 0, 0);
                fillCircle(posX[i], posY[i], radius[i]);
                setColor(baseTime);
                fillCircle(posX[i], posY[i], radius[i]);
            }
        }
        // The player body is filled black and then red. With an alarm set, it flashes white for
        // one frame each time elapsed passes blinkTime. The next gap is a quarter of the time left
        // to alarmTime + 100, so flashes speed up: with alarmTime 400 and elapsed 420, blinkTime
        // becomes 420 + 80/4 = 440.
        if (active2[playerIndex]) {
            setColorRgb(0, 0, 0);
            fillCircle(posX[playerIndex], posY[playerIndex], radius[playerIndex]);
            if (alarmTime != -1 && elapsed > blinkTime) {
                if (blinkOn2) {
                    setColorRgb(255, 255, 255);
                    blinkOn2 = false;
                    blinkTime = elapsed + (alarmTime + 100 - elapsed) / 4;
                } else {
                    setColorRgb(200, 0, 0);
                    blinkOn2 = true;
                }
            } else {
                setColorRgb(200, 0, 0);
            }
            fillCircle(posX[playerIndex], posY[playerIndex], radius[playerIndex]);
            drawImageAt2(ballImage, posX[playerIndex], posY[playerIndex] -
                    radius[playerIndex]);
        }
        drawBlocks(false, true);
        drawSprites(edgeIdsB, 0);
        drawSprites(edgeIdsB, 16777215);
        drawSprites(edgeIdsC, 0);
        drawSprites(edgeIdsC, baseFuel);
        drawSprites(energyBarIds, 0);
        drawSprites(energyBarIds, 16776960);
        drawSprites(bottomBarIds, 0);
        drawSprites(bottomBarIds, bottomBarY);
        setColorRgb(0, 0, 0);
        // Link lines start at index 16, the holding link that is switched off on release, and are
        // drawn only for links that are both active and visible.
        for (int i = 16; i < cloudCount; i++) {
            if (entityActive[i] && entityVisible[i]) {
                drawLineScaled(posX[linkFrom[i]], posY[linkFrom[i]],
                        posX[linkTo[i]], posY[linkTo[i]]);
            }
        }
        // Checkpoints and the focus body are drawn purple, with three pips at k = -1, 0 and 1
        // above the body's centre. Pips with k below focusLevel are white with a black pupil
        // offset by computeTilt, so focusLevel 1 lights the first two. The other pips stay purple.
        if (highlight) {
            setColorRgb(160, 32, 240);
            for (int i = 0; i < checkpoints.length; i++) {
                fillCircle(posX[checkpoints[i]], posY[checkpoints[i]],
                        radius[checkpoints[i]]);
            }
            fillCircle(posX[focusIndex], posY[focusIndex], radius[focusIndex]);
            int spacing = 2 * radius[focusIndex] / 5;
            int baseX = posX[focusIndex];
            int baseY = posY[focusIndex] - 7 * radius[focusIndex] / 10;
            int size = radius[focusIndex] / 5;
            for (int k = -1; k < 2; k++) {
                setColor(0);
                fillCircle(baseX + k * spacing, baseY, size);
                if (k < focusLevel) {
                    setColor(16777215);
                    fillCircle(baseX + k * spacing, baseY, size);
                    setColor(0);
                    fillCircle(baseX + k * spacing + computeTilt(baseX + k * spacing, cacheSize, 9830400, 3 * size / 4),
                            baseY + computeTilt(baseY, cacheLimit, 6553600, 3 * size / 4),
                            size / 3);
                } else {
                    setColorRgb(160, 32, 240);
                    fillCircle(baseX + k * spacing, baseY, size);
                }
            }
        }
        // Items are drawn on grabber bodies whose flags are non-zero, except the body currently
        // held through link 16.
        for (int i = 0; i < grabberData.length; i++) {
            int id;
            if ((id = grabberData[i]) != linkTo[16] && flags[id] != 0) {
                drawImageAt2(itemImage, posX[id], posY[id]);
            }
        }
        for (int i = 0; i < hintIds.length; i++) {
            int hintX = posX[hintIds[i]];
            int hintY = posY[hintIds[i]];
            int screenX = worldToScreenX(hintX);
            int screenY = worldToScreenY(hintY);
            // The hint icon's upper part sits 3 pixels above the base until alarmTime + 200 and 7
            // pixels above it afterwards.
            if (alarmTime + 200 > elapsed) {
                drawImageAt(hudImages2[1], screenX - 12, screenY - 16 - 3);
            } else {
                drawImageAt(hudImages2[1], screenX - 12, screenY - 16 - 7);
            }
            drawImageAt(hudImages2[0], screenX - 20, screenY - 16);
        }
        // weather overlay: 1 draws falling streaks, 2 draws drifting flakes
        if (effectType != 0 && effectTimer == 1) {
            if (effectType == 1) {
                if (enemyDamage == null) {
                    enemyDamage = new int[8];
                    enemyTimer = new int[8];
                }
                graphics.setColor(13158600);
                for (int i = 0; i < 8; i++) {
                    // A streak is reseeded from nextRandomInt once it passes y 208, or while it
                    // sits at the fresh (0,0). After drawing, it moves 9 left and 30 down per
                    // frame.
                    if (enemyTimer[i] > 208 ||
                            enemyDamage[i] == 0 && enemyTimer[i] == 0) {
                        enemyDamage[i] = nextRandomInt() % 205;
                        enemyTimer[i] = nextRandomInt() % 34;
                    }
                    drawLineSegment(enemyDamage[i], enemyTimer[i],
                            enemyDamage[i] - 3, enemyTimer[i] + 10);
                    enemyDamage[i] -= 9;
                    enemyTimer[i] += 30;
                }
            }
            if (effectType == 2) {
                if (sparkX == null) {
                    sparkX = new int[10];
                    sparkY = new int[10];
                    sparkAngle = new int[10];
                }
                graphics.setColor(16777215);
                if (effectVariant == 0) {
                    graphics.setColor(0);
                }
                for (int i = 0; i < 10; i++) {
                    // The first seeding spreads flakes over the whole height; later respawns start
                    // just above the top. Flakes fall 2 per frame and sway sideways by 3 ×
                    // cosTable[angle] / 1000, with the angle stepping 5 and wrapping at 360.
                    // Variant 0 draws them black instead of white.
                    if (sparkY[i] > 208 ||
                            sparkX[i] == 0 && sparkY[i] == 0) {
                        if (sparkX[i] == 0 && sparkY[i] == 0) {
                            sparkY[i] = nextRandomInt() % 208;
                        } else {
                            sparkY[i] = -(nextRandomInt() % 10);
                        }
                        sparkX[i] = nextRandomInt() % 176;
                        sparkAngle[i] = nextRandomInt() % 360;
                    }
                    drawLineSegment(sparkX[i] - 1, sparkY[i], sparkX[i] + 1,
                            sparkY[i]);
                    drawLineSegment(sparkX[i], sparkY[i] - 1, sparkX[i],
                            sparkY[i] + 1);
                    sparkX[i] += 3 * cosTable[sparkAngle[i]] / 1000;
                    sparkY[i] += 2;
                    sparkAngle[i] += 5;
                    if (sparkAngle[i] >= 360) {
                        sparkAngle[i] -= 360;
                    }
                }
                return;
            }
        }
    }
}
