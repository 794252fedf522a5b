/*
 * Runs the particle physics and level objects of a game canvas. Particles live in parallel static
 * arrays as 16.16 fixed-point values. updatePhysics moves them by Verlet integration, applies
 * links, pushes overlapping pairs apart through solveConstraint and pushes particles out of
 * axis-aligned blocks. Level setup runs allocateParticles before initParticle, reads blocks from
 * the level stream, then collectLevelObjects finds the beacon, exits and drop groups that
 * releaseNextGroup and releaseHolder later set falling by turning flag bit 1 back on. Every method
 * first compares a stored guard value and a stored check value with a hash of a string-table entry
 * minus a base, and returns at once if either differs (returning 0 or false where a result is
 * due).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // ── shared state ──────────────────────────────────────────────────────────
    private static GameScreen instance;
    private static int gameState;
    private static int subState;
    private static int menuIndex;
    private static int pressedKeys;
    private static int heldKeys;
    private static long lastFrameTime;
    private static int frameCount;
    private static boolean[] optionFlags;
    private static int[] scratchValues;
    private static short[] lookupTable;
    private static byte[] resourceData;
    private static byte[] paletteData;
    private static int cameraX;
    private static int cameraY;
    private static Graphics graphics;
    private static int levelIndex;
    private static int lives;
    private static int score;
    private static int timer;
    private static int bonus;

    // ── player spin & state ───────────────────────────────────────────────────
    private static int spinSpeed;
    /**
     * Spin angle in degrees, kept in 0..359 by updatePhysics; spinSpeed is added to it each frame
     * and eases toward zero.
     */
    private static int spinAngle;
    private static int playerState;
    /**
     * Frames left in which updatePhysics lifts particle 0 by 550000 per frame.
     */
    private static int boostFrames;
    /**
     * While this is zero or more, body particles 0 to 4 use damping 63000 instead of the shared
     * damping.
     */
    private static int holdState;
    /**
     * Index of a particle followed near the player, or -1; updatePhysics resets it to -1 once the
     * particle is far from particle 0.
     */
    private static int trackedParticle;

    // ── links between particles ───────────────────────────────────────────────
    private static int linkCount;
    /**
     * Link arrays are indexed by link number up to linkCount; linkFrom and linkTo hold particle
     * indices.
     */
    private static int[] linkFrom;
    private static int[] linkTo;
    /**
     * Type 0 copies x, 1 copies y, 5 and 6 are one-sided offsets, and any other type is passed to
     * solveConstraint as its mode (3 compress-only, 4 stretch-only).
     */
    private static int[] linkType;
    private static int[] linkLength;
    private static int[] linkStiffness;
    /**
     * Fixed links stay active when releaseHolder frees a rope.
     */
    private static boolean[] linkFixed;
    private static boolean[] linkActive;

    // ── ropes & triggers ──────────────────────────────────────────────────────
    private static int[] ropeParticles;
    /**
     * Set to 400000 for each rope particle of a group that releaseHolder frees.
     */
    private static int[] ropeValues;
    /**
     * Rope group per rope particle, matched against holderRopeGroups.
     */
    private static int[] ropeGroups;
    private static int[] triggerIds;
    /**
     * Only armed triggers can be marked fired by fireTriggers.
     */
    private static boolean[] triggerArmed;
    private static boolean[] triggerFired;

    // ── level objects ─────────────────────────────────────────────────────────
    private static int beaconParticle;
    /**
     * Exit particles (type 15), trimmed to the number found, at most three.
     */
    private static int[] exitParticles;
    /**
     * Three groups of six particle slots, -1 meaning empty, released last group first.
     */
    private static int[][] dropGroups;
    /**
     * Groups still waiting; releaseNextGroup pre-decrements it, so it goes negative once all three
     * are out.
     */
    private static int dropGroupsLeft;
    /**
     * When zero, releaseNextGroup plays the ping script at the beacon.
     */
    private static int effectMode;

    // ── creature images ───────────────────────────────────────────────────────
    private static Image[] pointyRollImages;
    private static Image[] pointyEyesImages;
    private static Image[] pointyMouthImages;
    private static Image[] birdLeftImages;
    private static Image[] birdRightImages;
    private static Image[] spiderImages;

    // ── holders ───────────────────────────────────────────────────────────────
    private static int[] holderParticles;
    /**
     * A holder that is detached or broken frees no rope when released.
     */
    private static boolean[] holderDetached;
    private static boolean[] holderBroken;
    private static int[] holderRopeGroups;
    /**
     * Only active holders are handled by releaseHolder; collectLevelObjects deactivates holders of
     * queued drop particles.
     */
    private static boolean[] holderActive;

    // ── blocks ────────────────────────────────────────────────────────────────
    private static int blockCount;
    /**
     * Block centers and half sizes in 16.16, indexed up to blockCount.
     */
    private static int[] blockX;
    private static int[] blockY;
    private static int[] blockHalfWidth;
    private static int[] blockHalfHeight;
    /**
     * drawBlocks selects blocks by this flag; readBlocks sets it false for every block.
     */
    private static boolean[] blockFlagged;

    // ── rocket & signs ────────────────────────────────────────────────────────
    private static Image rocketImage;
    private static Image[] flameImages;
    private static int[] signX;
    private static int[] signY;
    private static int[] signTypes;
    private static Image[] signImages;
    private static boolean signsEnabled;

    // ── ranges ────────────────────────────────────────────────────────────────
    private static int[] rangeStart;
    /**
     * Paired with rangeStart to form half-open ranges [start, end).
     */
    private static int[] rangeEnd;

    // ── particles ─────────────────────────────────────────────────────────────
    private static int particleCount;
    /**
     * Particle positions in 16.16 with y growing downward, since gravity is added to y; indices 0
     * to 4 are the player body, which updatePhysics treats apart.
     */
    private static int[] posX;
    private static int[] posY;
    private static int[] radius;
    /**
     * Position before the last step; its difference from posX is the velocity used by Verlet
     * integration.
     */
    private static int[] prevX;
    private static int[] prevY;
    /**
     * Bit 1 turns on gravity, 2 marks a solid particle, 0x10 reports contact without a push, 0x20
     * marks a pickup, and 0x80 queues a type-7 particle in a drop group.
     */
    private static int[] particleFlags;
    /**
     * Share of each correction a particle takes in solveConstraint.
     */
    private static int[] inverseMass;
    private static byte[] particleTypes;
    /**
     * Immovable particles are skipped by integration and by the block push, and are never shifted
     * by solveConstraint.
     */
    private static boolean[] particleMovable;
    private static int worldMaxX;
    private static int worldMaxY;
    private static int gravity;
    private static int damping;
    /**
     * Set only when particle 2 overlaps a block; spin easing reads it on the next frame.
     */
    private static boolean touchingBlock;
    private static int levelMode;
    private static int blockColor;
    /**
     * Last pickup particle the player body overlapped.
     */
    private static int touchedPickup;
    /**
     * Read by computeFalloff at indices 0..179.
     */
    private static short[] falloffTable;

    // ── integrity checks against the string tables ───────────────────────────
    private static String[] checkStrings;
    /**
     * Subtracted from each checkStrings hash before it is compared with a checkHash field.
     */
    private static long checkBase;
    private static long checkHash1;
    private static int checkHash2;
    private static long checkHash3;
    private static int checkHash4;
    private static long checkHash5;
    private static int checkHash8;
    private static long checkHash11;
    private static long checkHash13;
    private static int checkHash16;
    private static long checkHash17;
    private static int checkHash18;
    private static String[] guardStrings;
    /**
     * Subtracted from each guardStrings hash before it is compared with a guardHash field.
     */
    private static long guardBase;
    private static int guardHash0 = -108681091;
    private static long guardHash1 = 466737406;
    private static int guardHash4 = 337966546;
    private static int guardHash6 = 3172254;
    private static long guardHash7 = 466737406;
    private static int guardHash8 = -106482985;
    private static long guardHash9 = 1610905478;
    private static int guardHash10 = 1333439271;
    private static int guardHash16 = -779149751;
    private static int guardHash18 = -118880052;
    private static long guardHash19 = -500986963;

    // ══════════════════════════════════════════════════════════════════════════
    //  Physics solver
    // ══════════════════════════════════════════════════════════════════════════

    private static void solveConstraint(int first, int second, int restLength, int stiffness, int mode, boolean notify) {
        if (guardHash18 != hashStringKey(guardStrings[18]) - guardBase) return;
        if (checkHash3 != hashString(checkStrings[3]) - checkBase) return;
        int dx = posX[second] - posX[first];
        int dy = posY[second] - posY[first];
        int guess = restLength;
        int deltaY = dy;
        long lx = dx;
        long ly = deltaY;
        long estimate = guess;
        // Squared length in 16.16, each product shifted back by 16; dx 3.0 and dy 4.0 give 25.0
        // (1638400).
        long distSq = (lx * lx >> 16) + (ly * ly >> 16);
        long dist;
        // A zero rest length gives Newton no starting guess, so the root is taken digit by digit
        // instead.
        if (estimate == 0L) {
            // integer square root, two decimal digits at a time
            long value = distSq;
            long place = 0L;
            long power = 1L;
            // Leaves place as the largest power of 100 not above value; 1234 gives 100, and a
            // value of 0 gives place 0 and root 0.
            for (long rest = value; rest > 0L; rest = value / power) {
                place = power;
                power *= 100L;
            }
            long root = 0L;
            // Each pass appends one decimal digit, the largest whose square still fits head; 1234
            // gives 3, then 35.
            for (; place > 0L; place /= 100L) {
                long head = value / place;
                long base;
                for (long digit = base = 10L * root; digit < base + 10L && digit * digit <= head; digit += 1L) {
                    root = digit;
                }
            }
            // The root of a 16.16 value is 256 times the real root, so shifting by 8 restores
            // 16.16: 1638400 gives 1280, then 327680, which is 5.0.
            dist = root << 8;
        } else {
            // Newton steps starting from the rest length
            for (int step = 0; step < 5; step++) {
                // This is (e*e - S) / (2e), a full Newton correction.
                estimate -= ((estimate * estimate >> 16) - distSq << 16) / (estimate << 1);
            }
            // After five steps the estimate is used as the length whether or not it has settled;
            // starting at the rest length keeps it close when the link is near rest.
            dist = estimate;
        }
        int length = (int) dist;
        // Mode 4 acts only when stretched and mode 3 only when compressed; collision calls pass
        // mode 3 with the radius sum, so overlapping particles are pushed apart but never pulled
        // together.
        if (mode == 4 && length < restLength) return;
        if (mode == 3 && length > restLength) return;
        // Pairs closer than 70000 (about 1.07 units) are left untouched.
        if (length < 70000) return;
        int firstMass = inverseMass[first];
        int secondMass = inverseMass[second];
        // Length error over length times summed inverse masses; since dx runs from first to
        // second, a stretched pair gives a positive ratio that moves first toward second and
        // second toward first, and a compressed pair moves them apart.
        int ratio = divideFixed(length - restLength, multiplyFixed(length, firstMass + secondMass));
        int pushX = multiplyFixed(stiffness, multiplyFixed(dx, ratio));
        int pushY = multiplyFixed(stiffness, multiplyFixed(dy, ratio));
        // An immovable particle stays put, but its inverse mass still counts in the sum, so the
        // other particle gets only its own share of the correction.
        if (particleMovable[first]) {
            posX[first] += multiplyFixed(pushX, firstMass);
            posY[first] += multiplyFixed(pushY, firstMass);
        }
        if (particleMovable[second]) {
            posX[second] -= multiplyFixed(pushX, secondMass);
            posY[second] -= multiplyFixed(pushY, secondMass);
        }
        // Only collision calls pass true; link solving in updatePhysics passes false.
        if (notify) {
            handleContact(first, second);
        }
    }

    /**
     * Marks every armed trigger with a matching id as fired; an unarmed trigger with the same id
     * stays unfired, and nothing here clears the fired flag.
     */
    private static void fireTriggers(int id) {
        if (guardHash10 != hashStringKey(guardStrings[10]) - guardBase) return;
        if (checkHash2 != hashString(checkStrings[2]) - checkBase) return;
        for (int i = 0; i < triggerIds.length; i++) {
            if (triggerIds[i] == id && triggerArmed[i]) {
                triggerFired[i] = true;
            }
        }
    }

    /**
     * Scans all particles once after loading to find the beacon, the exits and the queued drop
     * particles, and resets the three drop groups.
     */
    private static void collectLevelObjects() {
        if (guardHash6 != hashStringKey(guardStrings[6]) - guardBase) return;
        if (checkHash17 != hashString(checkStrings[17]) - checkBase) return;
        int exitCount = 0;
        exitParticles = new int[3];
        dropGroupsLeft = 3;
        int[] groupSizes = new int[3];
        (dropGroups = new int[3][])[0] = new int[]{-1, -1, -1, -1, -1, -1};
        dropGroups[1] = new int[]{-1, -1, -1, -1, -1, -1};
        dropGroups[2] = new int[]{-1, -1, -1, -1, -1, -1};
        for (int i = 0; i < particleCount; i++) {
            // If several particles have type 13, the last one found becomes the beacon.
            if (particleTypes[i] == 13) {
                beaconParticle = i;
            }
            if (particleTypes[i] == 15) {
                exitParticles[exitCount++] = i;
            }
            if ((particleFlags[i] & 0x80) > 0 && particleTypes[i] == 7) {
                // group is picked by the particle's row
                int group = (posY[i] >> 16) / 100 - 1;
                dropGroups[group][groupSizes[group]++] = i;
                // Clearing bit 1 stops gravity on the particle until releaseNextGroup sets the bit
                // again.
                particleFlags[i] &= ~1;
                // Holders on a queued particle stay inactive until its group is released.
                for (int h = 0; h < holderParticles.length; h++) {
                    if (holderParticles[h] == i) {
                        holderActive[h] = false;
                    }
                }
            }
        }
        // Fewer than three exits get a trimmed array, so no unused slot stands for particle 0.
        if (exitCount < 3) {
            int[] single;
            System.arraycopy(exitParticles, 0, single = new int[exitCount], 0, exitCount);
            exitParticles = single;
        }
    }

    private static void releaseNextGroup() {
        if (guardHash8 != hashStringKey(guardStrings[8]) - guardBase) return;
        if (checkHash11 != hashString(checkStrings[11]) - checkBase) return;
        // The ping sits two thirds of a radius above the beacon center and plays on every call,
        // even after all groups are out.
        if (effectMode == 0) {
            int x = posX[beaconParticle];
            int y = posY[beaconParticle] - 2 * radius[beaconParticle] / 3;
            playScript("ping_inplace.bms", x, y, false);
        }
        // Pre-decrement releases group 2 first (count 3 to 2), then 1, then 0; later calls find a
        // negative count and release nothing.
        if (--dropGroupsLeft >= 0) {
            for (int i = 0; i < dropGroups[dropGroupsLeft].length; i++) {
                if (dropGroups[dropGroupsLeft][i] != -1) {
                    int particle = dropGroups[dropGroupsLeft][i];
                    // Turning bit 1 back on gives the particle gravity again, and holders on it
                    // become active once more.
                    particleFlags[particle] |= 1;
                    for (int h = 0; h < holderParticles.length; h++) {
                        if (holderParticles[h] == particle) {
                            holderActive[h] = true;
                        }
                    }
                }
            }
        }
    }

    private static int computeFalloff(int value, int center, int span, int scale) {
        if (guardHash7 != hashStringKey(guardStrings[7]) - guardBase) return 0;
        if (checkHash16 != hashString(checkStrings[16]) - checkBase) return 0;
        int index;
        // Maps center - span to 0, center to 90 and center + span to 180, clamped to 0..179; with
        // center 100 and span 50, value 75 gives 45.
        if ((index = 90 * (value - (center - span)) / span) < 0) {
            index = 0;
        }
        if (index >= 180) {
            index = 179;
        }
        // The division comes first, so a scale below 1500 yields 0 and scale 3000 yields twice the
        // table entry.
        return scale / 1500 * falloffTable[index];
    }

    private static void releaseHolder(int particle) {
        if (guardHash4 != hashStringKey(guardStrings[4]) - guardBase) return;
        if (checkHash5 != hashString(checkStrings[5]) - checkBase) return;
        for (int h = 0; h < holderParticles.length; h++) {
            // Only the first active holder on this particle is handled; the return after it ends
            // the search.
            if (holderParticles[h] == particle && holderActive[h]) {
                holderActive[h] = false;
                particleFlags[particle] |= 1;
                // Ropes are loosened only when the holder is neither detached nor broken;
                // otherwise the particle just gains gravity.
                if (!holderDetached[h] && !holderBroken[h]) {
                    int group = holderRopeGroups[h];
                    for (int r = 0; r < ropeParticles.length; r++) {
                        if (ropeGroups[r] == group) {
                            // Every rope particle in the holder's group gets ropeValues 400000 and
                            // inverse mass 52000, and every non-fixed link touching it is
                            // disabled, so the rope hangs free while fixed links stay.
                            ropeValues[r] = 400000;
                            inverseMass[ropeParticles[r]] = 52000;
                            for (int l = 0; l < linkCount; l++) {
                                if ((linkFrom[l] == ropeParticles[r] || linkTo[l] == ropeParticles[r]) && !linkFixed[l]) {
                                    linkActive[l] = false;
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    private static void loadCreatureImages() {
        if (guardHash19 != hashStringKey(guardStrings[19]) - guardBase) return;
        if (checkHash1 != hashString(checkStrings[1]) - checkBase) return;
        // Images are loaded only for levels with holders; each set is loaded once and kept for
        // later levels by the null checks.
        if (holderParticles != null && holderParticles.length != 0) {
            if (spiderImages == null) {
                (spiderImages = new Image[2])[0] = loadImage("spiderC.pim", "spiderC.ppl");
                spiderImages[1] = loadImage("spiderD.pim", "spiderD.ppl");
            }
            // Both bird sets are loaded together when the left set is missing, as frames 0 to 5.
            if (birdLeftImages == null) {
                birdLeftImages = new Image[6];
                birdRightImages = new Image[6];
                for (int i = 0; i <= 5; i++) {
                    birdLeftImages[i] = loadImage(new StringBuffer("bird_left").append(i).append(".pim").toString(),
                            new StringBuffer("bird_left").append(i).append(".ppl").toString());
                    birdRightImages[i] = loadImage(new StringBuffer("bird_right").append(i).append(".pim").toString(),
                            new StringBuffer("bird_right").append(i).append(".ppl").toString());
                }
            }
            if (pointyRollImages == null) {
                pointyRollImages = new Image[3];
                for (int i = 0; i < 3; i++) {
                    pointyRollImages[i] = loadImage(new StringBuffer("pointy_roll_").append(i).append(".pim").toString(),
                            new StringBuffer("pointy_roll_").append(i).append(".ppl").toString());
                }
            }
            if (pointyEyesImages == null) {
                pointyEyesImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    pointyEyesImages[i] = loadImage(new StringBuffer("pointy_eyes_").append(i).append(".pim").toString(),
                            new StringBuffer("pointy_eyes_").append(i).append(".ppl").toString());
                }
            }
            if (pointyMouthImages == null) {
                pointyMouthImages = new Image[2];
                for (int i = 0; i < 2; i++) {
                    pointyMouthImages[i] = loadImage(new StringBuffer("pointy_mouth_").append(i).append(".pim").toString(),
                            new StringBuffer("pointy_mouth_").append(i).append(".ppl").toString());
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Blocks, rocket & signs
    // ══════════════════════════════════════════════════════════════════════════

    private static void drawBlocks(boolean includeFlagged, boolean includeUnflagged) {
        if (guardHash16 != hashStringKey(guardStrings[16]) - guardBase) return;
        if (checkHash16 != hashString(checkStrings[16]) - checkBase) return;
        // A block is drawn when its flag matches the chosen kind: includeFlagged selects flagged
        // blocks, includeUnflagged unflagged ones, both give all and neither gives none. The same
        // set is filled twice, first in black and then in blockColor.
        setColorRgb(0, 0, 0);
        for (int i = 0; i < blockCount; i++) {
            if ((!blockFlagged[i] || includeFlagged) && (blockFlagged[i] || includeUnflagged)) {
                fillBlock(blockX[i], blockY[i], blockHalfWidth[i], blockHalfHeight[i]);
            }
        }
        setColor(blockColor);
        for (int i = 0; i < blockCount; i++) {
            if ((!blockFlagged[i] || includeFlagged) && (blockFlagged[i] || includeUnflagged)) {
                fillBlock(blockX[i], blockY[i], blockHalfWidth[i], blockHalfHeight[i]);
            }
        }
    }

    private static void readBlocks() {
        if (guardHash0 != hashStringKey(guardStrings[0]) - guardBase) return;
        if (checkHash13 != hashString(checkStrings[13]) - checkBase) return;
        int count;
        // The stream gives a count, then x, y, half width and half height per block in whole
        // units, read in that order; each is shifted to 16.16 and only x goes through toWorldX.
        // All block arrays are replaced.
        blockCount = count = readInt();
        blockX = new int[count];
        blockY = new int[count];
        blockHalfWidth = new int[count];
        blockHalfHeight = new int[count];
        blockFlagged = new boolean[count];
        for (int i = 0; i < blockCount; i++) {
            int x = toWorldX(readInt() << 16);
            int y = readInt() << 16;
            int halfWidth = readInt() << 16;
            int halfHeight = readInt() << 16;
            blockX[i] = x;
            blockY[i] = y;
            blockHalfWidth[i] = halfWidth;
            blockHalfHeight[i] = halfHeight;
            blockFlagged[i] = false;
        }
    }

    private static void drawRocket(int x, int y, int flameFrame) {
        if (guardHash7 != hashStringKey(guardStrings[7]) - guardBase) return;
        if (checkHash5 != hashString(checkStrings[5]) - checkBase) return;
        // Rocket and flame images load on first use and are kept afterwards.
        if (rocketImage == null) {
            rocketImage = loadImage("rocket.pim", "rocket.ppl");
        }
        if (flameImages == null) {
            (flameImages = new Image[2])[0] = loadImage("vertFlame0.pim", "vertFlame0.ppl");
            flameImages[1] = loadImage("vertFlame1.pim", "vertFlame1.ppl");
        }
        drawImage(rocketImage, x, y);
        // A negative flameFrame draws the rocket alone; otherwise its parity picks one of the two
        // flames, drawn 50 right and 48 down from the rocket.
        if (flameFrame >= 0) {
            drawImage(flameImages[flameFrame & 1], x + 50, y + 48);
        }
    }

    private static void loadSignImages() {
        if (guardHash18 != hashStringKey(guardStrings[18]) - guardBase) return;
        if (checkHash4 != hashString(checkStrings[4]) - checkBase) return;
        // Loads sign0 to sign6 once, only when signs are enabled.
        if (signsEnabled && signImages == null) {
            signImages = new Image[7];
            for (int i = 0; i < signImages.length; i++) {
                signImages[i] = loadImage(new StringBuffer("sign").append(i).append(".pim").toString(),
                        new StringBuffer("sign").append(i).append(".ppl").toString());
            }
        }
    }

    private static void drawSigns() {
        if (guardHash1 != hashStringKey(guardStrings[1]) - guardBase) return;
        if (checkHash4 != hashString(checkStrings[4]) - checkBase) return;
        if (signImages == null) {
            loadSignImages();
        }
        // Each sign's type indexes the seven sign images, and null images are skipped.
        for (int i = 0; i < signX.length; i++) {
            Image image;
            if ((image = signImages[signTypes[i]]) != null) {
                drawImageAnchored(image, signX[i], signY[i]);
            }
        }
    }

    private static boolean isInRange(int value) {
        if (guardHash9 != hashStringKey(guardStrings[9]) - guardBase) return false;
        if (checkHash18 != hashString(checkStrings[18]) - checkBase) return false;
        // True for the first range holding value; with start 10 and end 20, 10 is in and 20 is
        // out, and empty arrays give false.
        for (int i = 0; i < rangeStart.length; i++) {
            if (value >= rangeStart[i] && value < rangeEnd[i]) {
                return true;
            }
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Physics step
    // ══════════════════════════════════════════════════════════════════════════

    private static void updatePhysics() {
        if (guardHash8 != hashStringKey(guardStrings[8]) - guardBase) return;
        if (checkHash18 != hashString(checkStrings[18]) - checkBase) return;
        // forget the tracked particle once it is far from the player
        if (trackedParticle != -1 && (posX[trackedParticle] - radius[trackedParticle] > posX[0] + 1638400
                || posX[trackedParticle] + radius[trackedParticle] < posX[0] - 1638400
                || posY[trackedParticle] - radius[trackedParticle] > posY[0] + 1638400
                || posY[trackedParticle] + radius[trackedParticle] < posY[0] - 1638400)) {
            // 1638400 is 25.0 units; the particle's box must clear particle 0's center by that
            // much on some axis.
            trackedParticle = -1;
        }
        // Lifts particle 0 upward, since y grows downward.
        if (boostFrames > 0) {
            posY[0] -= 550000;
            boostFrames--;
        }
        // The speed moves one step toward zero each frame and is then held to ±25; 30 becomes 29,
        // then 25.
        if (spinSpeed > 0 && --spinSpeed > 25) {
            spinSpeed = 25;
        }
        if (spinSpeed < 0 && ++spinSpeed < -25) {
            spinSpeed = -25;
        }
        // A speed held to ±25 keeps one wrap enough to return the angle to 0..359.
        if ((spinAngle += spinSpeed) >= 360) {
            spinAngle -= 360;
        }
        if (spinAngle < 0) {
            spinAngle += 360;
        }
        if (spinSpeed == 0) {
            // ease the angle back to upright
            int decay = 95;
            // Easing is faster (90%) when particle 2 touched no block on the previous frame;
            // touchingBlock is cleared further down this method.
            if (!touchingBlock) {
                decay = 90;
            }
            // Angles of 180 or more are shifted negative so they ease back the short way: 350
            // becomes -10, then -9, then 351. Truncation toward zero lets small angles reach 0, as
            // 1 × 95 / 100 is 0.
            if (spinAngle < 180) {
                spinAngle = decay * spinAngle / 100;
            } else {
                spinAngle -= 360;
                spinAngle = (spinAngle = decay * spinAngle / 100) + 360;
            }
            if (spinAngle >= 360) {
                spinAngle -= 360;
            }
            if (spinAngle < 0) {
                spinAngle += 360;
            }
        }
        // Only particle 0 is tested, and there is no top bound.
        if (posX[0] < 0 || posX[0] > worldMaxX || posY[0] > worldMaxY) {
            playerState = 0;
        }
        // Horizontal moves of body particles under 8192 (0.125 units) in either direction are
        // cancelled, so the body does not creep.
        for (int i = 0; i < 5; i++) {
            if (posX[i] - prevX[i] < 8192 && posX[i] - prevX[i] > -8192) {
                posX[i] = prevX[i];
            }
        }
        // Limits each body particle's travel to 983040 (15.0 units) per axis per frame before
        // integration reads it as velocity.
        for (int i = 0; i < 5; i++) {
            if (posX[i] - prevX[i] > 983040) {
                posX[i] = prevX[i] + 983040;
            }
            if (posX[i] - prevX[i] < -983040) {
                posX[i] = prevX[i] - 983040;
            }
            if (posY[i] - prevY[i] > 983040) {
                posY[i] = prevY[i] + 983040;
            }
            if (posY[i] - prevY[i] < -983040) {
                posY[i] = prevY[i] - 983040;
            }
        }
        // Verlet integration
        for (int i = 0; i < particleCount; i++) {
            // New position is the position plus damping times the last move, plus gravity on y
            // when bit 1 is set; prev then holds the pre-step position.
            if (particleMovable[i]) {
                int oldX = posX[i];
                int oldY = posY[i];
                int particleDamping = damping;
                // Body particles use damping 63000 while holdState is zero or more.
                if (i < 5 && holdState >= 0) {
                    particleDamping = 63000;
                }
                posX[i] += multiplyFixed(particleDamping, posX[i] - prevX[i]);
                posY[i] += multiplyFixed(particleDamping, posY[i] - prevY[i]);
                if ((particleFlags[i] & 1) > 0) {
                    posY[i] += gravity;
                }
                prevX[i] = oldX;
                prevY[i] = oldY;
            }
        }
        // One pass in link order, so a later link can undo an earlier one on a shared particle;
        // type 6 keeps from at least linkLength above to, and type 5 keeps it at least linkLength
        // left.
        for (int l = 0; l < linkCount; l++) {
            if (linkActive[l]) {
                if (linkType[l] == 0) {
                    posX[linkTo[l]] = posX[linkFrom[l]];
                } else if (linkType[l] == 1) {
                    posY[linkTo[l]] = posY[linkFrom[l]];
                } else if (linkType[l] == 6) {
                    if (posY[linkFrom[l]] > posY[linkTo[l]] - linkLength[l]) {
                        posY[linkFrom[l]] = posY[linkTo[l]] - linkLength[l];
                    }
                } else if (linkType[l] == 5) {
                    if (posX[linkFrom[l]] > posX[linkTo[l]] - linkLength[l]) {
                        posX[linkFrom[l]] = posX[linkTo[l]] - linkLength[l];
                    }
                } else {
                    solveConstraint(linkFrom[l], linkTo[l], linkLength[l], linkStiffness[l], linkType[l], false);
                }
            }
        }
        // Only particle 2 sets this again, in the block pass below.
        touchingBlock = false;
        // player body against solid particles
        for (int i = 0; i < 5; i++) {
            // Overlap uses boxes of half size radius; j starts at i + 1, so body particles also
            // meet each other when flagged solid (bit 2). Pickups (0x20) are only recorded, the
            // last one winning, and other solids are pushed apart compress-only at stiffness
            // 55000.
            for (int j = i + 1; j < particleCount; j++) {
                if ((particleFlags[j] & 2) > 0 && posX[i] - radius[i] < posX[j] + radius[j] && posX[i] + radius[i] > posX[j] - radius[j]
                        && posY[i] - radius[i] < posY[j] + radius[j] && posY[i] + radius[i] > posY[j] - radius[j]) {
                    if ((particleFlags[j] & 0x20) > 0) {
                        touchedPickup = j;
                    } else {
                        solveConstraint(i, j, radius[i] + radius[j], 55000, 3, true);
                    }
                }
            }
        }
        // other movable particles against solid particles
        for (int i = 5; i < particleCount; i++) {
            // Only pairs where the solid particle has the higher index are tested; pickups are
            // ignored, and bit 0x10 reports the contact without a push.
            if (particleMovable[i]) {
                for (int j = i + 1; j < particleCount; j++) {
                    if ((particleFlags[j] & 2) > 0 && posX[i] - radius[i] < posX[j] + radius[j] && posX[i] + radius[i] > posX[j] - radius[j]
                            && posY[i] - radius[i] < posY[j] + radius[j] && posY[i] + radius[i] > posY[j] - radius[j]
                            && (particleFlags[j] & 0x20) == 0) {
                        if ((particleFlags[j] & 0x10) > 0) {
                            handleContact(i, j);
                        } else {
                            solveConstraint(i, j, radius[i] + radius[j], 55000, 3, true);
                        }
                    }
                }
            }
        }
        // push particles out of blocks along the shorter axis
        for (int i = 0; i < particleCount; i++) {
            // Each overlapping particle moves halfway toward the nearest block face, so deep
            // overlaps clear over several frames.
            if (particleMovable[i]) {
                for (int b = 0; b < blockCount; b++) {
                    if (posY[i] + radius[i] > blockY[b] - blockHalfHeight[b] && posY[i] - radius[i] < blockY[b] + blockHalfHeight[b]
                            && posX[i] + radius[i] > blockX[b] - blockHalfWidth[b] && posX[i] - radius[i] < blockX[b] + blockHalfWidth[b]) {
                        int block = b;
                        int particle = i;
                        if (i == 2) {
                            touchingBlock = true;
                        }
                        // Each target is the face on the same side of the block center as the
                        // particle, set off by its radius.
                        int targetX = blockX[block] + blockHalfWidth[block] + radius[particle];
                        if (posX[particle] < blockX[block]) {
                            targetX = blockX[block] - blockHalfWidth[block] - radius[particle];
                        }
                        int targetY = blockY[block] + blockHalfHeight[block] + radius[particle];
                        if (posY[particle] < blockY[block]) {
                            targetY = blockY[block] - blockHalfHeight[block] - radius[particle];
                        }
                        int distX;
                        if ((distX = posX[particle] - targetX) < 0) {
                            distX = -distX;
                        }
                        int distY;
                        if ((distY = posY[particle] - targetY) < 0) {
                            distY = -distY;
                        }
                        // The axis needing less movement wins, ties going to y; block center
                        // (100,100), half size 10, radius 2, particle at (109,95) gives targets
                        // 112 and 88, distances 3 and 7, so x moves to 110.5.
                        if (distX < distY) {
                            posX[particle] += (targetX - posX[particle]) / 2;
                        } else {
                            posY[particle] += (targetY - posY[particle]) / 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces every particle array with fresh zeroed ones; it must run before initParticle, which
     * writes into them by index.
     */
    private static void allocateParticles(int count) {
        if (guardHash19 != hashStringKey(guardStrings[19]) - guardBase) return;
        if (checkHash13 != hashString(checkStrings[13]) - checkBase) return;
        particleCount = count;
        posX = new int[count];
        posY = new int[count];
        radius = new int[count];
        prevX = new int[count];
        prevY = new int[count];
        particleFlags = new int[count];
        inverseMass = new int[count];
        particleTypes = new byte[count];
        particleMovable = new boolean[count];
    }

    private static void initParticle(int index, int x, int y, int size, int mass, int flags, int type, boolean movable) {
        if (guardHash10 != hashStringKey(guardStrings[10]) - guardBase) return;
        if (checkHash8 != hashString(checkStrings[8]) - checkBase) return;
        // Type 3 loses flag bit 4 unless levelMode is -2.
        if (type == 3 && levelMode != -2) {
            flags &= ~4;
        }
        posX[index] = x;
        posY[index] = y;
        // Setting prev equal to the position starts the particle with zero velocity.
        prevX[index] = x;
        prevY[index] = y;
        radius[index] = size;
        particleFlags[index] = flags;
        particleMovable[index] = movable;
        particleTypes[index] = (byte) type;
        // Inverse mass is divideFixed of 65536 (1.0) by mass shifted left 14.
        inverseMass[index] = divideFixed(65536, mass << 14);
    }
}
