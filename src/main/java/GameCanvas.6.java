import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte[] byteBuffer;
    private static byte[] extraBytes;
    private static long startTime;
    public static int frameCount;
    public static int selection = -1;
    public static int menuPosition = 0;
    public static String[] strings;
    public static int level = -1;
    public static int[] values;
    private static long seed;
    public static boolean soundOn = true;
    public static int canvasWidth;
    public static int canvasHeight;
    public static Image bufferImage = null;
    public static int originX;
    public static int originY;
    public static int zoom;
    public static int score = 0;
    public static int bonus = 0;
    public static int moves = 0;
    public static int gameState;
    public static int pendingState = -1;
    public static int stateTimer = 0;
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
    public static int elapsedTime;
    public static int[] specialObjects;
    public static int levelFlags;
    public static int pulseTick;
    public static int[] pulseObjects;
    public static boolean[] pulseTriggerable;
    public static boolean[] pulseTriggered;
    public static int[] pulsePeriods;
    public static int[] pulseAmounts;
    public static int[] pulseBaseSizes;
    public static int[] grabberObjects;
    public static Image grabberImage;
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
    public static int blockCount;
    public static int[] blockX;
    public static int[] blockY;
    public static int[] blockHalfWidths;
    public static int[] blockHalfHeights;
    public static boolean[] blockAnimated;
    public static int[] animBlocks;
    public static int[] animMinHalfWidths;
    public static int[] animMaxHalfWidths;
    public static int[] animMinHalfHeights;
    public static int[] animMaxHalfHeights;
    public static int[] animSteps;
    public static int[] animPauses;
    public static int[] animStates;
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
    public static int blockColor = 16777215;
    public static int lookX;
    public static int lookY;
    public static short[] sineTable;

    public static final void triggerPulse(int object) {
        for (int i = 0; i < pulseObjects.length; i++) {
            // Only entries marked triggerable react. The growth itself happens on the next
            // updatePulses.
            if (pulseObjects[i] == object && pulseTriggerable[i]) {
                pulseTriggered[i] = true;
            }
        }
    }

    // Pulsing objects shrink back to their base size and grow again when triggered or on their period.
    public static final void updatePulses() {
        pulseTick++;
        for (int i = 0; i < pulseObjects.length; i++) {
            if (objSize[pulseObjects[i]] > pulseBaseSizes[i]) {
                // Each tick removes one twentieth of the excess. With base 100000 and size 150000
                // the size drops by 2500. An excess below 20 divides to 0 and stays.
                objSize[pulseObjects[i]] -= (objSize[pulseObjects[i]] - pulseBaseSizes[i]) / 20;
            }
            // && binds tighter than ||, so a trigger always fires. A period of 0 or less turns off
            // periodic growth.
            if (pulseTriggered[i] || pulsePeriods[i] > 0 && pulseTick % pulsePeriods[i] == 0) {
                objSize[pulseObjects[i]] = pulseBaseSizes[i] + pulseAmounts[i];
                pulseTriggered[i] = false;
            }
        }
    }

    public static final void loadGrabberImage() {
        // The image is loaded only when grabbers exist, and only once until released.
        if (grabberImage == null && grabberObjects != null && grabberObjects.length > 0) {
            grabberImage = loadImage("grabber.pim", "grabber.ppl");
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

    public static final void drawGrabbers() {
        for (int i = 0; i < grabberObjects.length; i++) {
            int object = grabberObjects[i];
            // Grabbers skip specialObjects[16] and objects whose flags are all clear.
            if (object != specialObjects[16] && objFlags[object] != 0) {
                drawWorldImage(grabberImage, objX[object], objY[object]);
            }
        }
    }

    public static final void initPing() {
        int targetCount = 0;
        // Room for three type-15 targets; a fourth would overflow the array.
        pingTargets = new int[3];
        pingLives = 3;
        int[] groupSizes = new int[3];
        pingGroups = new int[3][];
        pingGroups[0] = new int[]{-1, -1, -1, -1, -1, -1};
        pingGroups[1] = new int[]{-1, -1, -1, -1, -1, -1};
        pingGroups[2] = new int[]{-1, -1, -1, -1, -1, -1};
        for (int object = 0; object < objCount; object++) {
            if (objTypes[object] == 13) {
                pingObject = object;
            }
            if (objTypes[object] == 15) {
                pingTargets[targetCount++] = object;
            }
            // Flagged objects of type 7 are grouped by height and stay hidden until their group is released.
            if ((objFlags[object] & 0x80) > 0 && objTypes[object] == 7) {
                // Y is 16.16 fixed point, so the group comes from whole units: 100..199 gives
                // group 0, 200..299 gives 1 and 300..399 gives 2. Any other height indexes outside
                // pingGroups, and a group holds at most six objects.
                int group = (objY[object] >> 16) / 100 - 1;
                pingGroups[group][groupSizes[group]++] = object;
                // Clearing bit 0 and stopping the mover keeps the object inert until advancePing
                // sets the bit again.
                objFlags[object] &= ~1;
                for (int mover = 0; mover < moverObjects.length; mover++) {
                    if (moverObjects[mover] == object) {
                        moverActive[mover] = false;
                    }
                }
            }
        }
        // With exactly one target found, the array is cut to length 1 so later loops see only that
        // target.
        if (targetCount == 1) {
            int[] single = new int[1];
            single[0] = pingTargets[0];
            pingTargets = single;
        }
    }

    public static final void updatePing() {
        for (int i = 0; i < pingTargets.length; i++) {
            // A target shrinks only while its X lies strictly inside the ping object's horizontal
            // span, X ± size.
            if (objSize[pingTargets[i]] > 0 && objX[pingTargets[i]] > objX[pingObject] - objSize[pingObject]
                    && objX[pingTargets[i]] < objX[pingObject] + objSize[pingObject]) {
                // Each overlapping tick removes 16384 from the size. At 0 or below, the target's
                // flags are cleared before it is destroyed.
                objSize[pingTargets[i]] -= 16384;
                if (objSize[pingTargets[i]] <= 0) {
                    objFlags[pingTargets[i]] = 0;
                    destroyObject(pingTargets[i]);
                }
            }
        }
        if (pingTimer > 0) {
            pingTimer--;
            // The group is released 15 ticks after firePing sets 100. The early return skips the
            // finish check on that tick.
            if (pingTimer == 85) {
                advancePing();
                playEffect("ping_hit.bms", objX[pingObject], objY[pingObject] - 2 * objSize[pingObject] / 3);
                return;
            }
        } else if (pingLives < 0) {
            pingFinished = true;
        }
    }

    public static final void advancePing() {
        if (pingTimer == 0) {
            // Only a direct call, made with the timer at 0, plays the in-place sound. The
            // updatePing path calls this with the timer at 85, and there the hit sound plays
            // instead.
            playEffect("ping_inplace.bms", objX[pingObject], objY[pingObject] - 2 * objSize[pingObject] / 3);
        }
        // Lives drop before indexing, so starting from 3 the groups are released in the order 2,
        // 1, 0. Once lives are below 0, nothing more is released.
        pingLives--;
        if (pingLives >= 0) {
            for (int i = 0; i < pingGroups[pingLives].length; i++) {
                if (pingGroups[pingLives][i] != -1) {
                    int object = pingGroups[pingLives][i];
                    objFlags[object] |= 1;
                    for (int mover = 0; mover < moverObjects.length; mover++) {
                        if (moverObjects[mover] == object) {
                            moverActive[mover] = true;
                        }
                    }
                }
            }
        }
    }

    public static final void drawPing() {
        setColorRgb(160, 32, 240);
        for (int i = 0; i < pingTargets.length; i++) {
            fillCircle(objX[pingTargets[i]], objY[pingTargets[i]], objSize[pingTargets[i]]);
        }
        fillCircle(objX[pingObject], objY[pingObject], objSize[pingObject]);
        int eyeSpacing = 2 * objSize[pingObject] / 5;
        int eyeX = objX[pingObject];
        int eyeY = objY[pingObject] - 7 * objSize[pingObject] / 10;
        int eyeRadius = objSize[pingObject] / 5;
        for (int eye = -1; eye < 2; eye++) {
            setColor(0);
            fillCircle(eyeX + eye * eyeSpacing, eyeY, eyeRadius);
            // The eyes are indexed -1, 0 and 1, so 2 or more lives leave all three open. 1 life
            // leaves two open, 0 leaves one open and -1 leaves none open.
            if (eye < pingLives) {
                setColor(16777215);
                fillCircle(eyeX + eye * eyeSpacing, eyeY, eyeRadius);
                setColor(0);
                fillCircle(eyeX + eye * eyeSpacing + eyeOffset(eyeX + eye * eyeSpacing, lookX, 9830400, 3 * eyeRadius / 4),
                        eyeY + eyeOffset(eyeY, lookY, 6553600, 3 * eyeRadius / 4), eyeRadius / 3);
            } else {
                setColorRgb(160, 32, 240);
                fillCircle(eyeX + eye * eyeSpacing, eyeY, eyeRadius);
            }
        }
    }

    // Maps the distance to the look target onto the sine table to place a pupil.
    public static final int eyeOffset(int position, int target, int range, int radius) {
        // Position equal to target gives 90. Position at target - range gives 0, and the result is
        // clamped to 0..179 before the table lookup.
        int angle = 90 * (position - (target - range)) / range;
        if (angle < 0) {
            angle = 0;
        }
        if (angle >= 180) {
            angle = 179;
        }
        // radius / 1500 is an integer division done before the multiply, so a radius below 1500
        // gives no offset.
        return radius / 1500 * sineTable[angle];
    }

    public static final void firePing() {
        // A new shot is ignored until the previous countdown has run out.
        if (pingTimer > 0) {
            return;
        }
        pingTimer = 100;
        // With no lives left the timer starts at 80, below 85, so the countdown never releases a
        // group. pingFinished is set once it reaches 0.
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
        // triggerEvent on deactivation.
        moverPhases[index] = phase;
        // The range is measured from the X at setup time, so objX must be set before this call.
        moverOriginX[index] = objX[object];
        // The bird choice is fixed here from bit 0. Later changes to the flags, such as the one in
        // deactivateMover, do not alter it.
        moverIsBird[index] = (objFlags[object] & 1) == 0;
    }

    public static final void updateMovers() {
        moverTick++;
        for (int i = 0; i < moverObjects.length; i++) {
            if (moverActive[i]) {
                int tick = moverTick + moverPhases[i];
                // An enabled axis needs a nonzero interval, or the modulo throws
                // ArithmeticException.
                if (moverVertical[i] && tick % moverVerticalIntervals[i] == 0) {
                    objY[moverObjects[i]] -= moverVerticalSteps[i];
                }
                if (moverHorizontal[i]) {
                    if (tick % moverHorizontalIntervals[i] == 0) {
                        objX[moverObjects[i]] += moverDirections[i] * moverHorizontalSteps[i];
                        // When randomInt() % 50 is 49, the direction flips. The range checks below
                        // still override the flip.
                        if (moverRandomTurn[i] && randomInt() % 50 == 49) {
                            moverDirections[i] = -moverDirections[i];
                        }
                    }
                    // The bounds are checked every tick, not only on move ticks, so an object can
                    // pass its range by at most one step.
                    if (objX[moverObjects[i]] > moverOriginX[i] + moverRanges[i]) {
                        moverDirections[i] = -1;
                    }
                    if (objX[moverObjects[i]] < moverOriginX[i] - moverRanges[i]) {
                        moverDirections[i] = 1;
                    }
                }
            }
        }
    }

    public static final boolean isStaticMover(int object) {
        for (int i = 0; i < moverObjects.length; i++) {
            if (moverObjects[i] == object) {
                // The first entry for the object decides. Later entries with the same object are
                // not checked.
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

    public static final void deactivateMover(int object) {
        for (int i = 0; i < moverObjects.length; i++) {
            // Only the first active entry is stopped. Setting bit 0 marks the object in objFlags.
            if (moverObjects[i] == object && moverActive[i]) {
                moverActive[i] = false;
                objFlags[object] |= 1;
                if (!moverVertical[i] && !moverHorizontal[i]) {
                    triggerEvent(moverPhases[i]);
                }
                return;
            }
        }
    }

    public static final void loadMoverImages() {
        // All movers share these images. Each set loads once until releaseMoverImages clears it.
        if (moverObjects != null && moverObjects.length != 0) {
            if (spiderImages == null) {
                spiderImages = new Image[2];
                spiderImages[0] = loadImage("spiderC.pim", "spiderC.ppl");
                spiderImages[1] = loadImage("spiderD.pim", "spiderD.ppl");
            }
            if (birdLeftImages == null) {
                birdLeftImages = new Image[6];
                birdRightImages = new Image[6];
                for (int i = 0; i <= 5; i++) {
                    birdLeftImages[i] = loadImage("bird_left" + i + ".pim", "bird_left" + i + ".ppl");
                    birdRightImages[i] = loadImage("bird_right" + i + ".pim", "bird_right" + i + ".ppl");
                }
            }
            if (pointyRollImages == null) {
                pointyRollImages = new Image[3];
                for (int i = 0; i < 3; i++) {
                    pointyRollImages[i] = loadImage("pointy_roll_" + i + ".pim", "pointy_roll_" + i + ".ppl");
                }
            }
            if (pointyEyeImages == null) {
                pointyEyeImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    pointyEyeImages[i] = loadImage("pointy_eyes_" + i + ".pim", "pointy_eyes_" + i + ".ppl");
                }
            }
            if (pointyMouthImages == null) {
                pointyMouthImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    pointyMouthImages[i] = loadImage("pointy_mouth_" + i + ".pim", "pointy_mouth_" + i + ".ppl");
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

    public static final void drawMover(int object, int mover) {
        // Objects smaller than 30000 are not drawn at all.
        if (objSize[object] < 30000) {
            return;
        }
        int sx = screenX(objX[object], objY[object]);
        int sy = screenY(objX[object], objY[object]);
        if (moverIsBird[mover]) {
            // The frame advances with horizontal travel, one unit per 7000. It wraps into 0..499,
            // so dividing by 100 picks images 0..4.
            moverFrames[mover] += (objX[object] - objPrevX[object]) / 7000;
            while (moverFrames[mover] >= 500) {
                moverFrames[mover] -= 500;
            }
            while (moverFrames[mover] < 0) {
                moverFrames[mover] += 500;
            }
            if (!moverActive[mover]) {
                // 510 selects image 5, which is shown only for an inactive bird.
                moverFrames[mover] = 510;
            }
            Image image;
            // Equal X counts as moving right.
            if (objPrevX[object] > objX[object]) {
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
        // Same scheme as the birds: one unit per 3000 of travel, wrapped into 0..299 for three
        // roll images.
        moverFrames[mover] += (objX[object] - objPrevX[object]) / 3000;
        while (moverFrames[mover] >= 300) {
            moverFrames[mover] -= 300;
        }
        while (moverFrames[mover] < 0) {
            moverFrames[mover] += 300;
        }
        Image body = pointyRollImages[moverFrames[mover] / 100];
        // A missing roll image falls back to the first frame.
        if (body == null) {
            body = pointyRollImages[0];
        }
        Image eyes;
        // The eyes are chosen by whether this object is above or below object 0.
        if (objY[object] < objY[0]) {
            eyes = pointyEyeImages[0];
        } else {
            eyes = pointyEyeImages[1];
        }
        Image mouth = pointyMouthImages[0];
        if (object == linkedObject && linkTimer > 0) {
            mouth = pointyMouthImages[1];
            // While linked, the line start cycles through objects 1 to 4 as linkTimer changes.
            drawLine(objX[1 + linkTimer % 4], objY[1 + linkTimer % 4], objX[object], objY[object]);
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

    public static final void setBlockAnim(int anim, int block, int maxHalfWidth, int maxHalfHeight, int step, int pause,
            int delay) {
        blockAnimated[block] = true;
        animBlocks[anim] = block;
        // The minimum size is taken from the block's current half sizes, so setBlock must run
        // before this.
        animMinHalfWidths[anim] = blockHalfWidths[block];
        animMaxHalfWidths[anim] = maxHalfWidth;
        animMinHalfHeights[anim] = blockHalfHeights[block];
        animMaxHalfHeights[anim] = maxHalfHeight;
        animSteps[anim] = step;
        animPauses[anim] = pause;
        // The delay is the initial state, so a positive value waits that many ticks before the
        // first growth.
        animStates[anim] = delay;
    }

    // State: positive counts down to growing, 0 grows, -1 shrinks, below -1 counts up to shrinking.
    public static final void updateBlockAnims() {
        for (int i = 0; i < animBlocks.length; i++) {
            int block = animBlocks[i];
            if (animStates[i] > 0) {
                animStates[i]--;
            } else if (animStates[i] < -1) {
                animStates[i]++;
            } else if (animStates[i] == 0) {
                blockHalfWidths[block] += animSteps[i];
                blockHalfHeights[block] += animSteps[i];
                // Each dimension is clamped on its own. Growing stops only when both have reached
                // their maximum.
                if (blockHalfWidths[block] > animMaxHalfWidths[i]) {
                    blockHalfWidths[block] = animMaxHalfWidths[i];
                }
                if (blockHalfHeights[block] > animMaxHalfHeights[i]) {
                    blockHalfHeights[block] = animMaxHalfHeights[i];
                }
                if (blockHalfWidths[block] == animMaxHalfWidths[i] && blockHalfHeights[block] == animMaxHalfHeights[i]) {
                    // With pause 3 the state becomes -4 and counts up through -3 and -2. Shrinking
                    // starts at -1, after 3 idle ticks.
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
                    // The state returns to the pause count, so the block waits before growing
                    // again.
                    animStates[i] = animPauses[i];
                }
            }
        }
    }

    public static final void collideBlocks() {
        for (int object = 0; object < objCount; object++) {
            if (objSolid[object]) {
                for (int block = 0; block < blockCount; block++) {
                    // The object is treated as a square of half size objSize. Strict comparisons
                    // mean edges that only touch do not collide.
                    if (objY[object] + objSize[object] > blockY[block] - blockHalfHeights[block]
                            && objY[object] - objSize[object] < blockY[block] + blockHalfHeights[block]
                            && objX[object] + objSize[object] > blockX[block] - blockHalfWidths[block]
                            && objX[object] - objSize[object] < blockX[block] + blockHalfWidths[block]) {
                        pushOutOfBlock(object, block);
                    }
                }
            }
        }
    }

    // Moves the object halfway towards the nearest block edge along the shorter axis.
    public static final void pushOutOfBlock(int object, int block) {
        // Contact by object 2 is recorded in blockTouched.
        if (object == 2) {
            blockTouched = true;
        }
        int edgeX = blockX[block] + blockHalfWidths[block] + objSize[object];
        if (objX[object] < blockX[block]) {
            edgeX = blockX[block] - blockHalfWidths[block] - objSize[object];
        }
        int edgeY = blockY[block] + blockHalfHeights[block] + objSize[object];
        if (objY[object] < blockY[block]) {
            edgeY = blockY[block] - blockHalfHeights[block] - objSize[object];
        }
        int dx = objX[object] - edgeX;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = objY[object] - edgeY;
        if (dy < 0) {
            dy = -dy;
        }
        // The push is along the axis with the shorter distance to its edge. Ties move along Y.
        if (dx < dy) {
            // Only half the gap is closed per call, so repeated collisions ease the object out
            // over several ticks.
            objX[object] += (edgeX - objX[object]) / 2;
            return;
        }
        objY[object] += (edgeY - objY[object]) / 2;
    }

    public static final void drawBlocks() {
        setColorRgb(0, 0, 0);
        for (int i = 0; i < blockCount; i++) {
            drawRect(blockX[i], blockY[i], blockHalfWidths[i], blockHalfHeights[i]);
        }
        // The blockColor pass comes second, so it is drawn over the black pass.
        setColor(blockColor);
        for (int i = 0; i < blockCount; i++) {
            drawRect(blockX[i], blockY[i], blockHalfWidths[i], blockHalfHeights[i]);
        }
    }

    public static final void readBlocks() {
        initBlocks(readInt());
        for (int i = 0; i < blockCount; i++) {
            // Java evaluates arguments left to right, so the values are read as X, Y, half width
            // and half height. All are whole units shifted into 16.16. Only X passes through
            // convertX.
            setBlock(i, convertX(readInt() << 16), readInt() << 16, readInt() << 16, readInt() << 16);
        }
    }

    public static final void swapBlockSets() {
        // The block arrays and counts are exchanged as a set. blockAnimated and the animation
        // tables are not swapped.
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
            rocketImage = loadImage("rocket.pim", "rocket.ppl");
        }
        if (flameImages == null) {
            flameImages = new Image[2];
            flameImages[0] = loadImage("vertFlame0.pim", "vertFlame0.ppl");
            flameImages[1] = loadImage("vertFlame1.pim", "vertFlame1.ppl");
        }
    }

    public static final void releaseRocketImages() {
        rocketImage = null;
        flameImages = null;
    }

    public static final void drawRocket(int x, int y, int flameFrame) {
        // Images load on first draw and again after releaseRocketImages.
        loadRocketImages();
        drawImage(rocketImage, x, y, 0);
        // A negative frame hides the flame. Only the lowest bit picks the flame image.
        if (flameFrame >= 0) {
            drawImage(flameImages[flameFrame & 1], x + 36, y + 33, 0);
        }
    }
}
