/*
 * Draws parts of a small-screen game inside a 176 by 208 pixel area: a scrolling level map with
 * tiles, banners and pinned buttons, an outside scene with a two-frame flame, and a level intro.
 * The intro animates bodies, edges, weather and falling confetti, slides two title lines in, and
 * then changes state. Nearly all state is in static fields shared by the methods, above all
 * parallel arrays indexed by body number (posX, posY, radius, flags, active), plus zoom, camera
 * values and particle arrays created on first use. Every method first compares stored values with
 * hashes of entries in checkTags and checkKeys, and does nothing, or returns 0 or false, when one
 * does not match. initGame must run before runFrame, because it allocates the confetti arrays and
 * sets introTicks, which runFrame counts down each frame until it switches state.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas that is also a Runnable; every method shown here is static and works on the static
 * fields below rather than on the instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    private static int gameState;
    private static int nextState;
    private static int keyStates;
    private static int keyPresses;
    private static int frameCounter;
    private static int tickCounter;
    private static boolean audioEnabled;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int[] valueTable;
    private static int[] offsetTable;
    private static DataInputStream saveFile;
    private static int[] randomTable;
    private static int loadIndex;
    private static int[] randomValues;
    private static String[] textLines;
    private static int textCount;
    private static short fontHeight;
    private static byte[][] resourceData;
    private static Graphics graphics;
    private static long lastTick;
    private static boolean paused;

    // falling confetti shown during the level intro
    private static int[] confettiColor;
    /**
     * Age of each confetti piece; runFrame resets it to 0 with a new colour once it reaches 40,
     * and derives the piece's height from it.
     */
    private static int[] confettiLife;
    /**
     * Degrees used as an index into cosTable to sway the piece sideways; runFrame keeps it below
     * 360 by subtracting 360 after each step.
     */
    private static int[] confettiAngle;
    private static int[] confettiX;
    private static int[] confettiY;
    private static int[] confettiWidth;
    /**
     * Colours picked at random for new and recycled confetti pieces.
     */
    private static int[] confettiPalette;

    // rain streaks
    private static int[] rainX;
    private static int[] rainY;

    // snow flakes
    private static int[] sparkX;
    private static int[] sparkY;
    /**
     * Degrees kept in 0..359, advanced by 5 per frame, that make each flake drift from side to
     * side through cosTable.
     */
    private static int[] sparkAngle;

    private static boolean soundPlaying;
    private static Image splashImage;
    private static int levelNumber;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    /**
     * A value of -1 means no alarm; otherwise the player body blinks and the blinks come closer
     * together as elapsed nears it.
     */
    private static int alarmTime;
    /**
     * The elapsed value after which the player colour may flip next; moved forward each time the
     * white flash is shown.
     */
    private static int blinkTime;
    private static boolean blinkOn;
    private static int playerIndex;
    /**
     * While positive, the hero is drawn with markerImages[1] and a bolt that reaches it from body
     * 1 + zapCounter % 4.
     */
    private static int zapCounter;
    private static int soundIndex;
    private static Image[][] spriteSets;
    private static Image ballImage;
    private static Image[] hintImages;
    private static int linkCount;
    /**
     * Body indices at the two ends of each link; runFrame draws links only from index 16 upward,
     * and linkTo[16] also names an item that is never drawn.
     */
    private static int[] linkFrom;
    private static int[] linkTo;
    private static boolean[] entityVisible;
    private static boolean[] entityActive;
    private static int[] itemIds;
    private static Image itemImage;
    private static int focusIndex;
    private static int[] checkpoints;
    private static int focusLevel;
    private static Image[] walkFrames;
    private static Image[] eyeFrames;
    private static Image[] markerImages;
    private static Image[] leftFrames;
    private static Image[] rightFrames;
    private static Image[] idleFrames;
    /**
     * Animation phase for each slot of activeIds; the hundreds digit picks the frame, so 0..499
     * gives frames 0..4, and 510 selects frame 5 for a dead animated actor.
     */
    private static int[] animPhase;
    private static int heroIndex;
    private static int[] activeIds;
    private static boolean[] chaseFlags;
    private static boolean[] alertFlags;
    private static boolean[] alive;
    private static boolean[] animated;
    private static int bodyCount;
    /**
     * World x of each body; drawMap shifts it right by 16 bits to place buttons on the map.
     */
    private static int[] posX;
    private static int[] posY;
    private static int[] radius;
    private static int[] prevX;
    private static int[] prevY;
    /**
     * Bit flags per body: bit 4 marks a map button and an outlined body, while bits 8 and 0x2000
     * keep a body out of the outlined-circle pass.
     */
    private static int[] flags;
    /**
     * One-based icon type of each map button; 0 means no button is drawn for that body.
     */
    private static byte[] cellData;
    private static boolean[] active;
    private static int effectType;
    private static int effectVariant;
    private static boolean highlight;
    private static int outlineColor;
    private static int edgeColor;
    private static int bottomEdgeColor;
    /**
     * Bodies in pulseIds whose radius exceeds this get one circle of this radius instead of the
     * moving rings.
     */
    private static int maxRadius;
    /**
     * Each edge-id group is drawn twice by runFrame, first in colour 0 and then in its own colour.
     */
    private static short[] bottomEdgeIds;
    private static short[] whiteEdgeIds;
    private static short[] coloredEdgeIds;
    private static short[] pulseIds;
    private static short[] hintIds;
    private static short[] yellowEdgeIds;
    /**
     * Rain and snow are drawn only when this is 1 and effectType is nonzero.
     */
    private static int effectDetail;
    /**
     * Scaled by zoom and subtracted from 88 to give the map's left edge on screen.
     */
    private static int mapScroll;
    /**
     * Point that the pupils of the focus body's open eyes are pulled toward.
     */
    private static int lookX;
    private static int lookY;
    private static boolean finished;
    private static int elapsed;
    /**
     * A percentage: the map scroll is multiplied by zoom / 100, and the intro sets it to 100 for
     * its second background pass.
     */
    private static int zoom;
    /**
     * Reset to 100 on every intro frame, then set equal to introTicks once that drops below 100.
     */
    private static int brightness;
    private static short[] mapDecor;
    private static Image[] digitImages;
    private static Image[] altDigitImages;
    private static Image[] markerBaseImages;
    private static Image[] backgroundTiles;
    private static Image centerMarker;
    private static Image bannerImage;
    private static Image outsideImage;
    private static Image[] flameImages;
    /**
     * A value of 0 hides the pulse ring; otherwise drawMap grows it by 2 each frame and wraps it
     * from above 30 back to 5.
     */
    private static int pulseRadius;
    private static String[] buttonLabels;
    private static String[] altButtonLabels;
    private static boolean useAltLabels;
    private static boolean showLabels;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int mapTargetX;
    private static int mapTargetY;
    /**
     * Set to 150 by initGame; runFrame takes 2 off each frame (1 net while it is between 0 and 50)
     * and ends the intro once it falls below -40.
     */
    private static int introTicks;
    private static int introStartX;
    private static int introStartY;
    /**
     * Zoom restored at the start of each intro frame; it grows by 1 on frames where introTicks is
     * a multiple of 4.
     */
    private static int savedZoom;
    private static String locationName;
    private static String regionName;
    /**
     * Indexed by whole degrees 0..359; callers divide products with these values by 1000.
     */
    private static short[] sinTable;
    private static short[] cosTable;

    // integrity checks: each expected value is compared against a hash of one entry
    private static String[] checkKeys;
    /**
     * Subtracted from each hashKey result before it is compared with its expected keyHash value.
     */
    private static long keyHashBase;
    private static long keyHash3;
    private static long keyHash7;
    private static long keyHash9;
    private static long keyHash11;
    private static int keyHash12;
    private static long keyHash13;
    private static int keyHash18;
    private static String[] checkTags;
    /**
     * Subtracted from each hashTag result before it is compared with its expected tagHash value.
     */
    private static long tagHashBase;
    private static long tagHash1 = 466737406;
    private static int tagHash2 = 19526;
    private static long tagHash3 = 19526;
    private static int tagHash6 = 3172254;
    private static long tagHash7 = 466737406;
    private static long tagHash17 = 183730398;
    private static int tagHash18 = -118880052;

    // level map with its tiles, buttons and labels
    private static void drawMap() {
        // When either check fails, nothing of the map is painted. Otherwise the method draws the
        // tile strip, the centre marker, both banners, the decor, the pulse ring and, last, the
        // buttons with their labels.
        if (tagHash6 != hashTag(checkTags[6]) - tagHashBase) {
            return;
        }
        if (keyHash11 != hashKey(checkKeys[11]) - keyHashBase) {
            return;
        }
        // Example: zoom 100 and mapScroll 300 give 88 - 300 = -212, so the map is shifted 212
        // pixels left of its resting place.
        int mapX = 88 - zoom * mapScroll / 100;
        int mapLeft = mapX;
        int tileX = mapX;
        // The first tile is held at x 0 while the map edge lies right of the screen edge, so no
        // gap opens before it.
        if (mapX > 0) {
            tileX = 0;
        }
        drawImageAt(backgroundTiles[0], tileX, -8);
        // The strip advances 40 after the start tile and 64 after each of the 17 middle tiles;
        // middle tiles wholly left of 0 or starting past 176 are skipped.
        tileX += 40;
        for (int tile = 0; tile < 17; tile++) {
            if (tileX + 64 > 0 && tileX <= 176) {
                drawImageAt(backgroundTiles[1], tileX, -8);
            }
            tileX += 64;
        }
        // After the loop, tileX is the map start plus 40 + 17 * 64 = 1128, and the end tile is
        // drawn only when that point is on screen.
        if (tileX <= 176) {
            drawImageAt(backgroundTiles[2], tileX, -8);
        }
        int markerX = mapLeft + 100 * adjustX(193) / 100;
        drawImageAt(centerMarker, markerX - centerMarker.getWidth() / 2, 2);
        // Banners sit at fixed map offsets 410 and 758, and each passes its own index, 0 or 1, to
        // drawParticles.
        drawBanner(mapLeft + 410, 56, 0);
        drawBanner(mapLeft + 758, 56, 1);
        drawDecor(mapDecor);
        if (pulseRadius > 0) {
            int markerY = 2 + centerMarker.getHeight() / 2;
            graphics.setColor(16711680);
            int ringRadius = pulseRadius;
            // The ring is drawn only when its bounding box can touch the screen.
            if (markerX > -ringRadius && markerX < 176 + ringRadius && markerY > -ringRadius && markerY < 208 + ringRadius) {
                // Two passes with the radius 1 smaller the second time make the ring 2 pixels
                // thick; each pass draws four 50-degree arcs starting at 20, 110, 200 and 290
                // degrees, leaving 40-degree gaps.
                for (int ring = 0; ring < 2; ring++) {
                    for (int angle = 20; angle < 360; angle += 90) {
                        drawArc(markerX - ringRadius, markerY - ringRadius, ringRadius + ringRadius, ringRadius + ringRadius, angle, 50);
                    }
                    ringRadius--;
                }
            }
            // Radius runs 5, 7, ... 29; the next step gives 31, which exceeds 30 and restarts at
            // 5.
            if ((pulseRadius += 2) > 30) {
                pulseRadius = 5;
            }
        }
        for (int body = 0; body < bodyCount; body++) {
            if ((flags[body] & 4) > 0 && active[body] && cellData[body] > 0) {
                // Position is first truncated to a multiple of 100 and then shifted right 16 bits;
                // for example posX 13107250 becomes 13107200, and 13107200 >> 16 is 200.
                int bodyX = 100 * (posX[body] / 100) >> 16;
                int bodyY = 100 * (posY[body] / 100) >> 16;
                // The pin stands with its bottom at the button's y, the pin base hangs from the
                // top strip at y -8, and the icon is centred on the button.
                Image pin = markerBaseImages[1];
                drawImageAt(pin, mapLeft + bodyX - pin.getWidth() / 2, -8 + bodyY - pin.getHeight());
                Image pinBase = markerBaseImages[0];
                drawImageAt(pinBase, mapLeft + bodyX - pinBase.getWidth() / 2, -8);
                // cellData is one-based, so a value of 1 picks digitImages[0].
                int type = cellData[body] - 1;
                Image icon = digitImages[type];
                switch (type) {
                    // Icon type 4 (cellData 5) shows its alternate image while audio is off.
                    case 4:
                        if (!audioEnabled) {
                            icon = altDigitImages[type];
                        }
                        break;
                    default:
                        break;
                }
                drawImageAt(icon, mapLeft + bodyX - icon.getWidth() / 2, -8 + bodyY - icon.getHeight() / 2);
                // Labels are drawn at y 132, centred with measureText, and only for buttons no
                // more than 100 pixels beyond either screen edge.
                if (showLabels && mapLeft + bodyX > -100 && mapLeft + bodyX < 276) {
                    String label = buttonLabels[type];
                    if (useAltLabels) {
                        label = altButtonLabels[type];
                    }
                    drawText(mapLeft + bodyX - measureText(label) / 2, 132, label, 3);
                }
            }
        }
    }

    /**
     * Paints bannerImage centred on centerX at y 56 over a black box, with particle set index
     * drawn behind it and confined to the banner's rectangle. It does nothing if either check
     * fails.
     */
    private static void drawBanner(int centerX, int top, int index) {
        if (tagHash2 != hashTag(checkTags[2]) - tagHashBase) {
            return;
        }
        if (keyHash9 != hashKey(checkKeys[9]) - keyHashBase) {
            return;
        }
        int width = bannerImage.getWidth();
        int height = bannerImage.getHeight();
        int left = centerX - width / 2;
        graphics.setColor(0);
        setClip(left, 56, width, height);
        fillRect(left, 56, width, height);
        graphics.setColor(16777215);
        // The particle origin moves with the banner's place on screen; for example, width 60 and
        // left 88 give 88 - 60 + 60 * 88 / 176 = 58.
        drawParticles(index, left - width + width * left / 176, 56, true);
        // The image is skipped when its left edge is more than one width off the left side or past
        // the right side.
        if (left >= -width && left <= 176) {
            drawImageAt(bannerImage, left, 56);
        }
        // The clip is restored to the full screen so that later drawing is not confined to the
        // banner.
        setClip(0, 0, 176, 208);
    }

    /**
     * Loads the outside image and the two flame frames on the first call and keeps them for later
     * calls. It then clears the screen, draws particle set 0, the building and the flame frame
     * chosen by the parity of currentTime() / 100, so times 1250 and 1350 give frames 0 and 1.
     */
    private static void drawOutside() {
        if (tagHash1 != hashTag(checkTags[1]) - tagHashBase) {
            return;
        }
        if (keyHash13 != hashKey(checkKeys[13]) - keyHashBase) {
            return;
        }
        if (outsideImage == null) {
            outsideImage = loadImage("outside.pim", "outside.ppl");
        }
        if (flameImages == null) {
            flameImages = new Image[2];
            flameImages[0] = loadImage("flame0.pim", "flame0.ppl");
            flameImages[1] = loadImage("flame1.pim", "flame1.ppl");
        }
        graphics.setColor(0);
        fillRect(0, 0, 176, 208);
        drawParticles(0, 0, 0, true);
        drawImageAt(outsideImage, 45, 83);
        drawImageAt(flameImages[(int) (currentTime() / 100L % 2L)], 38, 101);
    }

    // map coordinates are kept with 8 fraction bits
    private static void setOrigin(int x, int y) {
        if (tagHash17 != hashTag(checkTags[17]) - tagHashBase) {
            return;
        }
        if (keyHash9 != hashKey(checkKeys[9]) - keyHashBase) {
            return;
        }
        // Current and target are set to the same point, so no move toward a target is left
        // pending; for example, x 3 becomes 768.
        mapOriginX = x << 8;
        mapOriginY = y << 8;
        mapTargetX = mapOriginX;
        mapTargetY = mapOriginY;
    }

    // aims at the middle of the given cell
    private static void centerOn(int x, int y) {
        if (tagHash18 != hashTag(checkTags[18]) - tagHashBase) {
            return;
        }
        if (keyHash7 != hashKey(checkKeys[7]) - keyHashBase) {
            return;
        }
        // Adding 128, half a cell with 8 fraction bits, aims at the cell middle; x 3 gives 896,
        // which is 3.5 cells.
        mapTargetX = (x << 8) + 128;
        mapTargetY = (y << 8) + 128;
    }

    /**
     * Prepares the level intro: it records body 0's start for the camera, stops any sound whose
     * index is 0 or above, requests new audio, saves the zoom and sets introTicks to 150. It needs
     * at least five bodies.
     */
    private static void initGame() {
        if (tagHash7 != hashTag(checkTags[7]) - tagHashBase) {
            return;
        }
        if (keyHash3 != hashKey(checkKeys[3]) - keyHashBase) {
            return;
        }
        introStartX = posX[0];
        introStartY = posY[0];
        // These are the five bodies that runFrame lifts and sways once introTicks drops below 50.
        for (int n = 0; n < 5; n++) {
            prevY[n] = posY[n];
        }
        if (soundIndex >= 0) {
            stopSound();
        }
        playMusic(-1);
        requestPlay(1, 1);
        savedZoom = zoom;
        introTicks = 150;
        // New arrays start with every colour at 0, which runFrame treats as an unplaced piece, so
        // each piece is seeded on the first frame.
        confettiColor = new int[40];
        confettiLife = new int[40];
        confettiAngle = new int[40];
        confettiX = new int[40];
        confettiY = new int[40];
        confettiWidth = new int[40];
        // Both title strings are fetched only once and kept for later intros.
        if (locationName == null) {
            locationName = getString(327680);
            regionName = getString(327681);
        }
    }

    // one frame of the level intro; true once it is over
    private static boolean runFrame() {
        // Returns false without drawing if either check fails. Otherwise it draws one intro frame,
        // advances the intro's counters and particles, and returns true on the frame that changes
        // state.
        if (tagHash3 != hashTag(checkTags[3]) - tagHashBase) {
            return false;
        }
        if (keyHash7 != hashKey(checkKeys[7]) - keyHashBase) {
            return false;
        }
        int startX = introStartX;
        int startY = introStartY;
        int offsetX = 0;
        int cameraTargetY = startY;
        int offsetY = 0;
        // The camera is pointed at the start position that initGame saved for body 0.
        scrollCamera(startX, cameraTargetY, 1966080);
        brightness = 100;
        zoom = savedZoom;
        // The whole scene is drawn only when this third check matches; the tick counting, confetti
        // and titles below run regardless.
        if (keyHash11 == hashKey(checkKeys[11]) - keyHashBase) {
            drawBackground();
            long now = currentTime();
            zoom = 100;
            drawBackground();
            // expanding rings around pulsing bodies
            for (int n = 0; n < pulseIds.length; n++) {
                short id = pulseIds[n];
                setColorRgb(255, 255, 255);
                // Rings are spaced radius / 4 apart and move inward with time; for example, radius
                // 40 and now % 700 = 350 give step 10 and shift 5, so the rings have radii 35, 25,
                // 15 and 5.
                if (radius[id] <= maxRadius) {
                    int step = radius[id] / 4;
                    int shift = (int) (step * (now % 700L)) / 700;
                    for (int ring = 0; ring < 4; ring++) {
                        drawCircle(posX[id], posY[id], radius[id] - shift - ring * step);
                    }
                } else {
                    drawCircle(posX[id], posY[id], maxRadius);
                }
            }
            for (int n = 0; n < activeIds.length; n++) {
                int slot = n;
                int actor = activeIds[n];
                // Only actors with a radius of at least 30000 are drawn in this pass.
                if (radius[actor] >= 30000) {
                    int screenX = worldToScreenX(posX[actor]);
                    int screenY = worldToScreenY(posY[actor]);
                    if (animated[slot]) {
                        // The phase advances with horizontal movement, so moving 14000 units adds
                        // 2. It is then wrapped into 0..499, and a dead actor is forced to 510,
                        // which is frame 5.
                        animPhase[slot] += (posX[actor] - prevX[actor]) / 7000;
                        while (animPhase[slot] >= 500) {
                            animPhase[slot] -= 500;
                        }
                        while (animPhase[slot] < 0) {
                            animPhase[slot] += 500;
                        }
                        if (!alive[slot]) {
                            animPhase[slot] = 510;
                        }
                        Image image;
                        // An actor that moved left since its previous position uses the
                        // left-facing frames.
                        if (prevX[actor] > posX[actor]) {
                            image = leftFrames[animPhase[slot] / 100];
                        } else {
                            image = rightFrames[animPhase[slot] / 100];
                        }
                        drawImageAt(image, screenX - image.getWidth() / 2, screenY - image.getHeight() / 2);
                        continue;
                    }
                    if (chaseFlags[slot] || alertFlags[slot]) {
                        // Same scheme with divisor 3000 and range 0..299, giving walk frames 0..2;
                        // a missing frame falls back to frame 0.
                        animPhase[slot] += (posX[actor] - prevX[actor]) / 3000;
                        while (animPhase[slot] >= 300) {
                            animPhase[slot] -= 300;
                        }
                        while (animPhase[slot] < 0) {
                            animPhase[slot] += 300;
                        }
                        Image body = walkFrames[animPhase[slot] / 100];
                        if (body == null) {
                            body = walkFrames[0];
                        }
                        Image eyes;
                        // Eyes use frame 0 when the actor is above body 0 and frame 1 otherwise.
                        if (posY[actor] < posY[0]) {
                            eyes = eyeFrames[0];
                        } else {
                            eyes = eyeFrames[1];
                        }
                        Image mouth = markerImages[0];
                        if (actor == heroIndex && zapCounter > 0) {
                            mouth = markerImages[1];
                            // jagged bolt between one of the first bodies and the hero
                            int targetWorldX = posX[1 + zapCounter % 4];
                            int targetWorldY = posY[1 + zapCounter % 4];
                            int sourceWorldX = posX[actor];
                            int sourceWorldY = posY[actor];
                            int fromX = worldToScreenX(targetWorldX);
                            int fromY = worldToScreenY(targetWorldY);
                            int toX = worldToScreenX(sourceWorldX);
                            int toY = worldToScreenY(sourceWorldY);
                            // The bolt is split into 7 segments. Inner points are jittered by
                            // nextRandomByte() % 6 - 3, and each of the two passes uses a random
                            // shade starting at 111, the first grey and the second bluish.
                            int stepX = (toX - fromX) / 7;
                            int stepY = (toY - fromY) / 7;
                            for (int pass = 0; pass < 2; pass++) {
                                int x = fromX;
                                int y = fromY;
                                int shade = 111 + nextRandomByte() % 140;
                                if (pass == 0) {
                                    setScreenColor(shade, shade, shade);
                                } else {
                                    setScreenColor(shade, shade, 255);
                                }
                                for (int segment = 1; segment < 8; segment++) {
                                    int lastX = x;
                                    int lastY = y;
                                    x = fromX + segment * stepX + nextRandomByte() % 6 - 3;
                                    y = fromY + segment * stepY + nextRandomByte() % 6 - 3;
                                    // The last point is snapped to the hero, so rounding in stepX
                                    // and stepY never leaves the bolt short.
                                    if (segment == 7) {
                                        x = toX;
                                        y = toY;
                                    }
                                    drawLine(lastX, lastY, x, y);
                                }
                            }
                        }
                        drawImageAt(body, screenX - body.getWidth() / 2, screenY - body.getHeight() / 2);
                        // Dead actors show only the body image, without eyes or mouth.
                        if (alive[slot]) {
                            drawImageAt(eyes, screenX - eyes.getWidth() / 2, screenY - 8 - eyes.getHeight() / 2);
                            drawImageAt(mouth, screenX - mouth.getWidth() / 2, screenY + 5 - mouth.getHeight() / 2);
                        }
                        continue;
                    }
                    // Actors that are neither animated nor chasing or alert use idle frame 0, or
                    // frame 1 when dead.
                    Image image = idleFrames[0];
                    if (!alive[slot]) {
                        image = idleFrames[1];
                    }
                    drawImageAt(image, screenX - image.getWidth() / 2, screenY - image.getHeight() / 2);
                }
            }
            for (int n = 0; n < bodyCount; n++) {
                // Outlined bodies are filled twice, first in black and then in outlineColor; the
                // player body is excluded here and drawn next.
                if ((flags[n] & 4) > 0 && active[n] && (flags[n] & 0x2000) == 0 && (flags[n] & 8) == 0 && n != playerIndex) {
                    setColorRgb(0, 0, 0);
                    fillCircle(posX[n], posY[n], radius[n]);
                    setColor(outlineColor);
                    fillCircle(posX[n], posY[n], radius[n]);
                }
            }
            if (active[playerIndex]) {
                setColorRgb(0, 0, 0);
                fillCircle(posX[playerIndex], posY[playerIndex], radius[playerIndex]);
                // blinks faster as the alarm time comes closer
                if (alarmTime != -1 && elapsed > blinkTime) {
                    if (blinkOn) {
                        setColorRgb(255, 255, 255);
                        blinkOn = false;
                        blinkTime = elapsed + (alarmTime + 100 - elapsed) / 4;
                    } else {
                        setColorRgb(200, 0, 0);
                        blinkOn = true;
                    }
                } else {
                    setColorRgb(200, 0, 0);
                }
                fillCircle(posX[playerIndex], posY[playerIndex], radius[playerIndex]);
                drawImageWorld(ballImage, posX[playerIndex], posY[playerIndex] - radius[playerIndex]);
            }
            // Each edge group is drawn first in colour 0 and then in its own colour.
            drawBlocks(false, true);
            drawEdges(whiteEdgeIds, 0);
            drawEdges(whiteEdgeIds, 16777215);
            drawEdges(coloredEdgeIds, 0);
            drawEdges(coloredEdgeIds, edgeColor);
            drawEdges(yellowEdgeIds, 0);
            drawEdges(yellowEdgeIds, 16776960);
            drawEdges(bottomEdgeIds, 0);
            drawEdges(bottomEdgeIds, bottomEdgeColor);
            setColorRgb(0, 0, 0);
            // Links below index 16 are never drawn here, and a link needs both its active and its
            // visible flag.
            for (int n = 16; n < linkCount; n++) {
                if (entityActive[n] && entityVisible[n]) {
                    drawLink(posX[linkFrom[n]], posY[linkFrom[n]], posX[linkTo[n]], posY[linkTo[n]]);
                }
            }
            // While highlight is on, the checkpoints and the focus body are filled in the same
            // colour, and three eyes are drawn on the focus body.
            if (highlight) {
                setColorRgb(160, 32, 240);
                for (int n = 0; n < checkpoints.length; n++) {
                    fillCircle(posX[checkpoints[n]], posY[checkpoints[n]], radius[checkpoints[n]]);
                }
                fillCircle(posX[focusIndex], posY[focusIndex], radius[focusIndex]);
                // three eyes, open up to the focus level, looking toward the look point
                int spacing = 2 * radius[focusIndex] / 5;
                int eyeX = posX[focusIndex];
                int eyeY = posY[focusIndex] - 7 * radius[focusIndex] / 10;
                int eyeRadius = radius[focusIndex] / 5;
                for (int eye = -1; eye < 2; eye++) {
                    setColor(0);
                    fillCircle(eyeX + eye * spacing, eyeY, eyeRadius);
                    if (eye < focusLevel) {
                        setColor(16777215);
                        fillCircle(eyeX + eye * spacing, eyeY, eyeRadius);
                        setColor(0);
                        // Pupils are a third of the eye radius and are offset by eyeOffset, capped
                        // at three quarters of the eye radius, toward lookX and lookY.
                        fillCircle(eyeX + eye * spacing + eyeOffset(eyeX + eye * spacing, lookX, 9830400, 3 * eyeRadius / 4),
                                eyeY + eyeOffset(eyeY, lookY, 6553600, 3 * eyeRadius / 4), eyeRadius / 3);
                    } else {
                        setColorRgb(160, 32, 240);
                        fillCircle(eyeX + eye * spacing, eyeY, eyeRadius);
                    }
                }
            }
            for (int n = 0; n < itemIds.length; n++) {
                int item;
                // Items are skipped when they are the body named by linkTo[16] or when their flags
                // are 0.
                if ((item = itemIds[n]) != linkTo[16] && flags[item] != 0) {
                    drawImageWorld(itemImage, posX[item], posY[item]);
                }
            }
            for (int n = 0; n < hintIds.length; n++) {
                int hintX = posX[hintIds[n]];
                int hintY = posY[hintIds[n]];
                int screenX = worldToScreenX(hintX);
                int screenY = worldToScreenY(hintY);
                // The upper hint image sits 3 pixels higher while elapsed is below alarmTime +
                // 200, and 7 pixels higher after that.
                if (alarmTime + 200 > elapsed) {
                    drawImageAt(hintImages[1], screenX - 12, screenY - 16 - 3);
                } else {
                    drawImageAt(hintImages[1], screenX - 12, screenY - 16 - 7);
                }
                drawImageAt(hintImages[0], screenX - 20, screenY - 16);
            }
            if (effectType != 0 && effectDetail == 1) {
                // rain
                if (effectType == 1) {
                    if (rainX == null) {
                        rainX = new int[8];
                        rainY = new int[8];
                    }
                    graphics.setColor(13158600);
                    for (int n = 0; n < 8; n++) {
                        if (rainY[n] > 208 || rainX[n] == 0 && rainY[n] == 0) {
                            rainX[n] = nextRandomInt() % 205;
                            rainY[n] = nextRandomInt() % 34;
                        }
                        drawLine(rainX[n], rainY[n], rainX[n] - 3, rainY[n] + 10);
                        rainX[n] -= 9;
                        rainY[n] += 30;
                    }
                }
                // snow
                if (effectType == 2) {
                    if (sparkX == null) {
                        sparkX = new int[10];
                        sparkY = new int[10];
                        sparkAngle = new int[10];
                    }
                    graphics.setColor(16777215);
                    // Variant 0 draws the flakes in colour 0 instead of the lighter colour set
                    // just before.
                    if (effectVariant == 0) {
                        graphics.setColor(0);
                    }
                    for (int n = 0; n < 10; n++) {
                        if (sparkY[n] > 208 || sparkX[n] == 0 && sparkY[n] == 0) {
                            // On first placement, a flake may start anywhere down the screen;
                            // later it reenters at or just above the top.
                            if (sparkX[n] == 0 && sparkY[n] == 0) {
                                sparkY[n] = nextRandomInt() % 208;
                            } else {
                                sparkY[n] = -(nextRandomInt() % 10);
                            }
                            sparkX[n] = nextRandomInt() % 176;
                            sparkAngle[n] = nextRandomInt() % 360;
                        }
                        drawLine(sparkX[n] - 1, sparkY[n], sparkX[n] + 1, sparkY[n]);
                        drawLine(sparkX[n], sparkY[n] - 1, sparkX[n], sparkY[n] + 1);
                        // Each frame a flake sways by 3 * cosTable[angle] / 1000 pixels and falls
                        // 2.
                        sparkX[n] += 3 * cosTable[sparkAngle[n]] / 1000;
                        sparkY[n] += 2;
                        sparkAngle[n] += 5;
                        if (sparkAngle[n] >= 360) {
                            sparkAngle[n] -= 360;
                        }
                    }
                }
            }
        }
        // introTicks drops by 2 per frame, so savedZoom grows on every other frame here.
        if (introTicks < 100) {
            if (introTicks % 4 == 0) {
                savedZoom++;
            }
            brightness = introTicks;
        }
        if (introTicks > 0) {
            if (introTicks < 50) {
                // Zoom becomes twice introTicks, so it shrinks as the ticks run down.
                zoom = (introTicks << 1) * 100 / 100;
                for (int n = 0; n < 5; n++) {
                    // The lift grows as the fourth power of 100 - 2 * introTicks; for example,
                    // introTicks 40 gives 20^4 = 160000, and each of the first five bodies moves
                    // up by 40000.
                    int lift = (100 - (introTicks << 1)) * (100 - (introTicks << 1)) * (100 - (introTicks << 1)) * (100 - (introTicks << 1));
                    posY[n] -= lift >> 2;
                    // Sideways sway is lift / 2000 times cosOf((50 - introTicks) * 45).
                    posX[n] += lift / 2000 * cosOf((50 - introTicks) * 45);
                }
                // Added back so that, with the 2 taken off below, this phase runs at 1 tick per
                // frame.
                introTicks++;
            }
            updateBounce();
        }
        for (int n = 0; n < 40; n++) {
            // A piece is seeded when its colour is 0 (never placed) or when it has fallen below
            // 208; it restarts at or above the top.
            if (confettiColor[n] == 0 || confettiY[n] > 208) {
                confettiColor[n] = confettiPalette[nextRandomByte() % confettiPalette.length];
                confettiLife[n] = nextRandomByte() % 40;
                confettiX[n] = nextRandomInt() % 176;
                confettiY[n] = -nextRandomInt() % 208;
                confettiWidth[n] = 8 + nextRandomByte() % 7;
                confettiAngle[n] = nextRandomByte();
            }
            // 176 * n / 176 equals n, so a piece falls 1 + nextRandomByte() % 5 pixels per frame.
            confettiY[n] += 176 * (1 + nextRandomByte() % 5) / 176;
            confettiX[n] += 3 * cosTable[confettiAngle[n]] / 1000;
            confettiLife[n] += 4 + nextRandomByte() % 5;
            if (confettiLife[n] >= 40) {
                confettiLife[n] = 0;
                confettiColor[n] = confettiPalette[nextRandomByte() % confettiPalette.length];
            }
            confettiAngle[n] += 3 + n % 2;
            if (confettiAngle[n] >= 360) {
                confettiAngle[n] -= 360;
            }
            // height grows and shrinks again over the piece's life
            int height = confettiLife[n] / 4;
            if (confettiLife[n] >= 20) {
                height = (40 - confettiLife[n]) / 4;
            }
            int color = confettiColor[n];
            graphics.setColor(color);
            fillRect(confettiX[n], confettiY[n], 176 * confettiWidth[n] / 176, 176 * height / 176);
        }
        // Above 105 ticks, swing is (150 - introTicks) << 1, going from 0 at 150 to 88 at 106; at
        // or below 105 it stays at 90.
        int swing = 90;
        if (introTicks > 105) {
            swing = 150 - introTicks << 1;
        }
        // The two title lines are moved in opposite directions by 176 * cosTable[swing] / 1000.
        drawText((176 - measureText(locationName)) / 2 - 176 * cosTable[swing] / 1000, 52, locationName, 0);
        drawText((176 - measureText(regionName)) / 2 + 176 * cosTable[swing] / 1000, 66, regionName, 0);
        renderFrame();
        introTicks -= 2;
        // When pickSlot returns 2, the intro jumps to -38; the next frame takes it to -40, and the
        // one after that to -42, which ends the intro.
        if (pickSlot(2, -1) == 2) {
            introTicks = -38;
        }
        if (introTicks < -40) {
            // Called once introTicks is below -40, on the same frame that finished is set and true
            // is returned.
            changeState(6, 0);
            finished = true;
            return true;
        }
        return false;
    }

    /**
     * Returns 0 if either check fails. Otherwise it wraps the angle into 0..359 by repeated steps
     * of 360, so -30 gives 330 and 725 gives 5, and then looks up sinTable.
     */
    private static int sinOf(int angle) {
        if (tagHash1 != hashTag(checkTags[1]) - tagHashBase) {
            return 0;
        }
        if (keyHash12 != hashKey(checkKeys[12]) - keyHashBase) {
            return 0;
        }
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return sinTable[angle];
    }

    /**
     * Same wrapping as sinOf, but over cosTable; runFrame calls it with multiples of 45 that can
     * exceed 360, for example (50 - 10) * 45 = 1800, which wraps to 0.
     */
    private static int cosOf(int angle) {
        if (tagHash7 != hashTag(checkTags[7]) - tagHashBase) {
            return 0;
        }
        if (keyHash18 != hashKey(checkKeys[18]) - keyHashBase) {
            return 0;
        }
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return cosTable[angle];
    }
}
