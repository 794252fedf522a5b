/*
 * Loads a level or the ship stage from a binary stream into the static arrays of GameScreen, then
 * derives the index tables used to find entities by flag. loadLevel reads the header, adds the
 * fixed cross-shaped entity group, reads the placed objects, and then reads the slot, mover,
 * platform, slider, trigger, link and marker sections in that order, because each read consumes
 * the stream in sequence. X coordinates pass through adjustX so mirrored levels flip, and
 * positions and sizes are kept as 16.16 fixed point. Every guarded method first compares stored
 * check values with checksums and returns early (nothing, null or 0) on a mismatch.
 */
import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Static state shared by every method; nothing here is per-instance apart from this reference.
     */
    private static GameScreen instance;

    private static int screenWidth;

    private static int screenHeight;

    private static int halfWidth;

    private static int halfHeight;

    private static int gameState;

    private static int menuIndex;

    private static byte[] fileBuffer;

    private static long lastFrameTime;

    private static int filePosition;

    private static boolean[] keysDown;

    private static boolean[] keysPressed;

    private static int[] keyCodes;

    private static Sound[] sounds;

    private static Player[] players;

    private static byte[] saveData;

    private static int soundVolume;

    private static int frameCount;

    private static int[][] tables;

    private static int cameraX;

    private static int cameraY;

    private static int exitX;

    private static int exitY;

    private static int scoreDelta;

    private static int walkEnergy;

    private static int shipEnergy;

    private static int health;

    private static int lastHitTime;

    private static int velocity;

    private static int startCountdown;

    private static int energyRate;

    private static int airTime;

    private static int lockedEntity;

    private static int grabbedEntity;

    private static int[] sliderEntity;

    private static int[] sliderMinX;

    private static int[] sliderMaxX;

    private static int[] sliderPeriod;

    private static int[] sliderCountdown;

    private static int[] sliderMode;

    private static int triggerCount;

    private static int[] triggerEntity;

    private static boolean[] triggerRepeats;

    private static boolean[] triggerFired;

    private static int[] triggerDelay;

    private static int[] triggerDistance;

    private static int[] triggerBaseRadius;

    private static int[] typeThreeIndices;

    private static int[] platformOffset;

    private static int platformTimer;

    private static int[] platformEntity;

    private static boolean[] platformMovesX;

    private static int[] platformRangeX;

    private static int[] platformSpeedX;

    private static boolean[] platformMovesY;

    private static int[] platformRangeY;

    private static int[] platformSpeedY;

    private static int[] platformDistance;

    private static int[] platformDirection;

    private static int[] platformStartX;

    private static int[] platformDelay;

    private static boolean[] platformLoops;

    private static boolean[] platformEnabled;

    private static boolean[] platformSolid;

    private static int[] linkSourceA;

    private static int[] linkSourceB;

    private static boolean[] linkActive;

    private static int[] linkIndex;

    private static int[] linkStartA;

    private static int[] linkOffsetA;

    private static int[] linkStartB;

    private static int[] linkOffsetB;

    private static int[] linkScale;

    private static int[] linkRate;

    private static int[] linkMode;

    private static int[] markerX;

    private static int[] markerY;

    private static int[] markerDirection;

    private static boolean hasMarkers;

    private static int[] moverX;

    private static int[] moverY;

    private static int[] moverFirst;

    private static int[] moverCurrent;

    private static int[] moverLast;

    private static int[] moverSpeed;

    private static int[] moverPhase;

    private static int[] moverBaseRadius;

    private static int[] moverStartAngle;

    private static int[] moverAngleRange;

    private static int[] moverMinRadius;

    private static int[] moverRadiusRange;

    private static int entityCount;

    /**
     * Parallel per-entity arrays, indexed by entity number and sized through allocEntities;
     * loadLevel fills x and y from file values shifted left by 16, so they hold 16.16 fixed point
     * (raw 3 becomes 196608).
     */
    private static int[] entityX;

    private static int[] entityY;

    private static int[] entityRadius;

    private static int[] entityPrevY;

    /**
     * Bit flags per entity; buildTypeTables groups entities by bits 0x4000, 0x2000, 0x100, 0x80,
     * 0x10, 0x8 and 0x4, and loadLevel sets 0x4000 on every trigger entity.
     */
    private static int[] entityFlags;

    private static byte[] entityTypes;

    private static boolean[] entityMarked;

    /**
     * Level size in 16.16 fixed point; it must be read before any adjustX call, because mirroring
     * subtracts from it.
     */
    private static int levelWidth;

    private static int levelHeight;

    private static int gravity;

    private static int maxSpeed;

    private static boolean levelLoaded;

    /**
     * Read by adjustX and by the mover and marker parsing; loadLevel reads it but never sets it,
     * so it must already hold the right value before loading.
     */
    private static boolean mirrored;

    private static boolean bossLevel;

    private static int currentLevel;

    private static int levelHeaderSecond;

    private static int levelHeaderThird;

    private static int levelHeaderFifth;

    private static int levelHeaderSixth;

    private static int levelProgress;

    /**
     * Index tables built by buildTypeTables and indicesWithFlag; each holds entity numbers in
     * ascending order, stored as shorts.
     */
    private static short[] flag4000Indices;

    private static short[] flag2000Indices;

    private static short[] flag100Indices;

    private static short[] flag10Indices;

    private static short[] flag80Indices;

    private static short[] flag8Indices;

    private static short[] flag8ZoneIndices;

    private static short[] flag4Indices;

    private static int tick;

    private static int zoomLevel;

    private static int visibility;

    /**
     * Each guarded method compares one of the check constants below with checksum of an
     * integrityStrings entry minus integrityOffset, and one key field with keyChecksum of an
     * integrityKeys entry minus keyOffset; if either differs, the method returns before doing any
     * work.
     */
    private static String[] integrityKeys;

    private static long keyOffset;

    private static int indexKeyCheck;

    private static int levelKeyCheck;

    private static int clearKeyCheck;

    private static int adjustKeyCheck;

    private static String[] integrityStrings;

    private static long integrityOffset;

    private static long levelCheckValue = 466737406;

    private static long clearCheckValue = 1788025160;

    private static int adjustCheckValue = -106482985;

    private static long indexCheckValue = 1610905478;

    private static long crossCheckValue = 987902690;

    // Builds the index tables of entities grouped by their flag bits.
    private static void buildTypeTables() {
        // integrity check
        if (levelCheckValue != checksum(integrityStrings[1]) - integrityOffset) {
            return;
        }
        if (levelKeyCheck != keyChecksum(integrityKeys[12]) - keyOffset) {
            return;
        }

        // Single-bit masks, so the all-bits test in indicesWithFlag matches any entity carrying
        // that bit; 0x4000 picks up the trigger entities flagged during loadLevel.
        flag4000Indices = indicesWithFlag(0x4000);
        flag100Indices = indicesWithFlag(0x100);
        flag2000Indices = indicesWithFlag(0x2000);
        flag10Indices = indicesWithFlag(0x10);

        // Every table is built in two passes, first counting and then filling, so each array has
        // exactly the right length; the two conditions must stay identical or the fill overruns or
        // leaves zero entries.
        int count = 0;
        for (int i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 0x80) > 0 && entityTypes[i] != 7) {
                count++;
            }
        }
        flag80Indices = new short[count];
        int idx = 0;
        // The loop counter is a short so it can be stored directly; entityCount must stay at or
        // below 32767 or the counter wraps negative and the loop never ends.
        for (short i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 0x80) > 0 && entityTypes[i] != 7) {
                flag80Indices[idx++] = i;
            }
        }

        count = 0;
        for (int i = 0; i < entityCount; i++) {
            // Entities with bit 4 that are unmarked and carry none of bits 8, 0x2000 or 0x100; an
            // entity with both 4 and 8 therefore goes only into the flag-8 tables.
            if ((entityFlags[i] & 4) > 0 && !entityMarked[i] && (entityFlags[i] & 8) == 0 && (entityFlags[i] & 0x2000) == 0 && (entityFlags[i] & 0x100) == 0) {
                count++;
            }
        }
        flag4Indices = new short[count];
        idx = 0;
        for (short i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 4) > 0 && !entityMarked[i] && (entityFlags[i] & 8) == 0 && (entityFlags[i] & 0x2000) == 0 && (entityFlags[i] & 0x100) == 0) {
                flag4Indices[idx++] = i;
            }
        }

        count = 0;
        for (int i = 0; i < entityCount; i++) {
            // The flag-8 entities are split into two tables with opposite conditions, so each
            // lands in exactly one: unmarked and outside every zone here, marked or inside a zone
            // below.
            if ((entityFlags[i] & 8) > 0 && !entityMarked[i] && !inZone(i)) {
                // inZone is called in both passes of both flag-8 tables, so it must return the
                // same answer each time for the counts to match the fills.
                count++;
            }
        }
        flag8Indices = new short[count];
        idx = 0;
        for (short i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 8) > 0 && !entityMarked[i] && !inZone(i)) {
                flag8Indices[idx++] = i;
            }
        }

        count = 0;
        for (int i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 8) > 0 && (entityMarked[i] || inZone(i))) {
                count++;
            }
        }
        flag8ZoneIndices = new short[count];
        idx = 0;
        for (short i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 8) > 0 && (entityMarked[i] || inZone(i))) {
                flag8ZoneIndices[idx++] = i;
            }
        }
    }

    /**
     * Returns the numbers, in ascending order, of entities whose flags contain every bit of flag,
     * or null if a check fails; an entity with 0x4000|0x8 matches flag 0x4000, and an entity with
     * only 0x8 does not.
     */
    private static short[] indicesWithFlag(int flag) {
        if (indexCheckValue != checksum(integrityStrings[9]) - integrityOffset) {
            return null;
        }
        if (indexKeyCheck != keyChecksum(integrityKeys[2]) - keyOffset) {
            return null;
        }

        int count = 0;
        for (short i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & flag) == flag) {
                count++;
            }
        }

        short[] indexes = new short[count];
        int idx = 0;
        for (short i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & flag) == flag) {
                indexes[idx++] = i;
            }
        }

        return indexes;
    }

    private static void loadLevel(int level) {
        if (levelCheckValue != checksum(integrityStrings[1]) - integrityOffset) {
            return;
        }
        if (levelKeyCheck != keyChecksum(integrityKeys[12]) - keyOffset) {
            return;
        }

        boolean isLevel = true;

        levelLoaded = false;

        // Levels above 24 are clamped to 24, the last level and the only one marked as a boss
        // level.
        if (level >= 25) {
            level = 24;
        }

        // level -2 is the ship
        if (level == -2) {
            swapStateSet(0);

            openStream("ship.bin");

            isLevel = false;

        } else if (level < 10) {
            swapStateSet(1);

            // Single-digit levels get two zeros of padding and others one, so level 7 opens
            // "level.007.bin" and level 12 opens "level.012.bin".
            openStream("level.00" + level + ".bin");

        } else {
            swapStateSet(1);

            openStream("level.0" + level + ".bin");

        }

        bossLevel = false;
        if (level >= 0) {
            bossLevel = level == 24;
        }

        currentLevel = level;

        // Header layout in read order: width, height, two theme bytes, one skipped byte, six
        // values of which the second, third, fifth and sixth are kept, start x and y, exit x and
        // y, then the object count.
        levelWidth = readUint16() << 16;

        levelHeight = readUint16() << 16;

        selectTheme(readByteValue(), readByteValue());

        readByteValue();
        readInt2();
        levelHeaderSecond = readInt2();
        levelHeaderThird = readInt2();
        readInt2();
        levelHeaderFifth = readInt2();
        levelHeaderSixth = readInt2();

        int startX = adjustX(readUint16() << 16);
        int startY = readUint16() << 16;
        exitX = adjustX(readUint16() << 16);
        exitY = readUint16() << 16;
        int objs = readUint16();

        levelProgress = 0;
        // Six fixed entities come first: five from addCrossSprites plus the one at the next index;
        // the ship stage adds five more for a second cross, giving 11.
        int crossEntities = 6;
        if (!isLevel && level != -1) {
            crossEntities += 5;
        }

        allocEntities(crossEntities + objs + 1);

        int next;
        if (isLevel) {
            // Level crosses use a gap of 1310720 (20 << 16) and the ship cross 851968 (13 << 16);
            // with s equal to 0, both return 5, so the next entity goes at index 5.
            next = addCrossSprites(0, startX, startY, 1310720);
        } else {
            next = addCrossSprites(0, startX, startY, 851968);
        }
        initEntity(next++, 0, 0, 655360, 30, 0, 0, false);

        if (!isLevel && level != -1) {
            // The ship's second cross sits 3604480 (55 << 16) to the right of the start and fills
            // indices 6 to 10, so placed objects begin at 11 rather than 6.
            next = addCrossSprites(next, startX + 3604480, startY, 1310720);
        }

        // firstObject is the base that every later section adds to the entity numbers it reads
        // from the file, so those numbers are relative to the first placed object.
        int firstObject = next;
        for (int i = 0; i < objs; i++) {
            // Java evaluates arguments left to right, so the stream is consumed in the order x, y,
            // shifted size, two 16-bit values, one byte, and one byte tested against 1.
            initEntity(next++, adjustX(readUint16() << 16), readUint16() << 16, readUint16() << 16, readUint16(), readUint16(), readByteValue(), readByteValue() == 1);
        }

        // The ship stage gets an empty typeThreeIndices, while levels collect every entity of type
        // 3, including the fixed ones at the front.
        if (level != -2) {
            int cnt = 0;
            for (int i = 0; i < entityCount; i++) {
                if (entityTypes[i] == 3) {
                    cnt++;
                }
            }

            typeThreeIndices = new int[cnt];
            int idx = 0;
            for (int i = 0; i < entityCount; i++) {
                if (entityTypes[i] == 3) {
                    typeThreeIndices[idx++] = i;
                }
            }
        } else {
            typeThreeIndices = new int[0];
        }

        startCountdown = 5;

        initBodies();

        int ff = readUint16();
        // Slots 8 to 15 use this distance: 20 << 16 in levels and 12 << 16 on the ship stage.
        int xA = 1310720;
        if (!isLevel) {
            xA = 786432;
        }

        // Seventeen fixed slots (0 to 16) come before the ff slots read from the file, so file
        // slots start at index 16 + 1.
        allocateSlots(17 + ff);

        setSlot(0, 0, 1, 0, 0, 0, false, true);
        setSlot(1, 0, 2, 0, 0, 0, false, true);
        setSlot(2, 0, 3, 1, 0, 0, false, true);
        setSlot(3, 0, 4, 1, 0, 0, false, true);

        setSlot(4, 1, 0, 6, 196608, 0, false, true);
        setSlot(5, 0, 2, 6, 196608, 0, false, true);
        setSlot(6, 3, 0, 5, 196608, 0, false, true);
        setSlot(7, 0, 4, 5, 196608, 0, false, true);

        setSlot(8, 0, 1, 4, xA, 28000, false, true);
        setSlot(9, 0, 2, 4, xA, 28000, false, true);
        setSlot(10, 0, 3, 4, xA, 28000, false, true);
        setSlot(11, 0, 4, 4, xA, 28000, false, true);

        setSlot(12, 0, 1, 3, xA, 15000, false, true);
        setSlot(13, 0, 2, 3, xA, 12000, false, true);
        setSlot(14, 0, 3, 3, xA, 15000, false, true);
        setSlot(15, 0, 4, 3, xA, 15000, false, true);

        int slot = 16;
        setSlot(16, 0, 0, 4, 65536, 65500, false, false);

        for (int i = 0; i < ff; i++) {
            // The first two values are entity numbers relative to firstObject; the fourth is
            // shifted to fixed point, and the sixth becomes a boolean by comparing the byte with
            // 1.
            setSlot(slot++, firstObject + readUint16(), firstObject + readUint16(), readByteValue(), readUint16() << 16, readUint16(), readByteValue() == 1, true);
        }

        // Section counts are held in a byte, so each section lists at most 127 entries.
        byte moverCount = readByteValue();
        moverX = new int[moverCount];
        moverY = new int[moverCount];
        moverFirst = new int[moverCount];
        moverCurrent = new int[moverCount];
        moverLast = new int[moverCount];
        moverSpeed = new int[moverCount];
        moverPhase = new int[moverCount];
        moverBaseRadius = new int[moverCount];
        moverStartAngle = new int[moverCount];
        moverAngleRange = new int[moverCount];
        moverMinRadius = new int[moverCount];
        moverRadiusRange = new int[moverCount];
        for (int i = 0; i < moverCount; i++) {
            int x = adjustX(readUint16() << 16);
            int y = readUint16() << 16;
            // The first entity and the count are byte offsets; moverLast is first + count, and
            // moverBaseRadius reads entityRadius[first], so the objects must already be
            // initialised.
            int first = firstObject + readByteValue();
            byte count = readByteValue();
            int speed = readUint16();
            int startAngle = readUint16();
            int endAngle = readUint16();
            int minRadius = readUint16();
            int maxRadius = readUint16();
            // mirror the angle range in mirrored levels
            if (mirrored) {
                // Reflects the arc across the vertical axis while keeping its width: start 30 and
                // end 90 give range 60, then start 180 - 30 - 60 = 90 and end 150; start 200 and
                // end 260 use pivot 540, giving 280 to 340.
                int range = endAngle - startAngle;
                int pivot = 180;
                if (startAngle > 180) {
                    pivot = 540;
                }
                startAngle = pivot - startAngle - range;
                endAngle = startAngle + range;
            }
            moverX[i] = x;
            moverY[i] = y;
            moverFirst[i] = first;
            moverLast[i] = first + count;
            moverSpeed[i] = speed;
            moverPhase[i] = 0;
            moverCurrent[i] = first;
            moverBaseRadius[i] = entityRadius[first];
            moverStartAngle[i] = startAngle;
            moverAngleRange[i] = endAngle - startAngle;
            // Both the minimum radius and the span are stored doubled: minimum 10 and maximum 25
            // become 20 and 30.
            moverMinRadius[i] = minRadius << 1;
            moverRadiusRange[i] = 2 * (maxRadius - minRadius);
        }

        byte platformCount = readByteValue();
        platformEntity = new int[platformCount];
        platformMovesX = new boolean[platformCount];
        platformRangeX = new int[platformCount];
        platformSpeedX = new int[platformCount];
        platformMovesY = new boolean[platformCount];
        platformRangeY = new int[platformCount];
        platformSpeedY = new int[platformCount];
        platformDistance = new int[platformCount];
        platformLoops = new boolean[platformCount];
        platformEnabled = new boolean[platformCount];
        platformSolid = new boolean[platformCount];
        platformDelay = new int[platformCount];
        platformOffset = new int[platformCount];
        platformDirection = new int[platformCount];
        platformStartX = new int[platformCount];
        platformTimer = 0;
        for (int i = 0; i < platformCount; i++) {
            // A signed 16-bit offset from firstObject; the two speeds are shifted by 14 rather
            // than 16, so a raw speed of 4 is one whole unit (262144) in 16.16 fixed point.
            int entity = firstObject + readInt16();
            boolean movesX = readByteValue() == 1;
            int rangeX = readUint16();
            int speedX = readUint16() << 14;
            boolean movesY = readByteValue() == 1;
            int rangeY = readUint16();
            int speedY = readUint16() << 14;
            int distance = readUint16() << 16;
            boolean loops = readByteValue() == 1;
            int delay = readUint16();
            platformEntity[i] = entity;
            platformMovesX[i] = movesX;
            platformRangeX[i] = rangeX;
            platformSpeedX[i] = speedX;
            platformMovesY[i] = movesY;
            platformRangeY[i] = rangeY;
            platformSpeedY[i] = speedY;
            platformDistance[i] = distance;
            platformLoops[i] = loops;
            platformEnabled[i] = true;
            platformDirection[i] = 1;
            platformOffset[i] = 0;
            platformDelay[i] = delay;
            // The start x and the solid flag are taken from the entity as it was just loaded;
            // solid means bit 1 of its flags is clear.
            platformStartX[i] = entityX[entity];
            platformSolid[i] = (entityFlags[entity] & 1) == 0;
        }

        byte sliderCount = readByteValue();
        sliderEntity = new int[sliderCount];
        sliderMinX = new int[sliderCount];
        sliderMaxX = new int[sliderCount];
        sliderPeriod = new int[sliderCount];
        sliderCountdown = new int[sliderCount];
        sliderMode = new int[sliderCount];
        for (int i = 0; i < sliderCount; i++) {
            int entity = firstObject + readInt16();
            byte mode = readByteValue();
            // The slider swings within range of its loaded x: x 100 << 16 with range 5 gives
            // limits 95 << 16 and 105 << 16.
            int range = readUint16() << 16;
            int period = readUint16();
            sliderEntity[i] = entity;
            sliderMinX[i] = entityX[entity] - range;
            sliderMaxX[i] = entityX[entity] + range;
            // A period of 0 is raised to 1 so the countdown, which starts at the period, is never
            // zero.
            if (period == 0) {
                period = 1;
            }
            sliderPeriod[i] = period;
            sliderCountdown[i] = period;
            sliderMode[i] = mode;
        }

        byte triggers = readByteValue();
        triggerEntity = new int[triggers];
        triggerRepeats = new boolean[triggers];
        triggerFired = new boolean[triggers];
        triggerDelay = new int[triggers];
        triggerDistance = new int[triggers];
        triggerBaseRadius = new int[triggers];
        triggerCount = 0;
        for (int i = 0; i < triggers; i++) {
            int entity = firstObject + readInt16();
            boolean repeats = readByteValue() == 1;
            int delay = readUint16();
            int distance = readUint16() << 16;
            triggerEntity[i] = entity;
            triggerRepeats[i] = repeats;
            triggerFired[i] = false;
            triggerDelay[i] = delay;
            triggerDistance[i] = distance;
            // The trigger keeps the entity's radius as loaded, and bit 0x4000 is set so that
            // buildTypeTables, which runs later in loadLevel, includes the entity in
            // flag4000Indices.
            triggerBaseRadius[i] = entityRadius[entity];
            entityFlags[entity] |= 0x4000;
        }

        byte linkCount = readByteValue();
        linkIndex = new int[linkCount];
        linkStartA = new int[linkCount];
        linkOffsetA = new int[linkCount];
        linkStartB = new int[linkCount];
        linkOffsetB = new int[linkCount];
        linkScale = new int[linkCount];
        linkRate = new int[linkCount];
        linkMode = new int[linkCount];
        for (int i = 0; i < linkCount; i++) {
            int offsetA = readUint16() << 16;
            int offsetB = readUint16() << 16;
            int scale = readUint16() << 8;
            int rate = readUint16();
            int mode = readUint16();
            // linkActive, linkSourceA and linkSourceB are not allocated in this method, so they
            // must already hold at least linkCount entries; the scale is shifted by 8, not 16.
            linkActive[i] = true;
            linkIndex[i] = i;
            linkStartA[i] = linkSourceA[i];
            linkOffsetA[i] = offsetA;
            linkStartB[i] = linkSourceB[i];
            linkOffsetB[i] = offsetB;
            linkScale[i] = scale;
            linkRate[i] = rate;
            linkMode[i] = mode;
        }

        byte markerCount = readByteValue();
        markerX = new int[markerCount];
        markerY = new int[markerCount];
        markerDirection = new int[markerCount];
        if (markerCount > 0) {
            hasMarkers = true;
        }
        for (int i = 0; i < markerCount; i++) {
            int x = adjustX(readUint16() << 16);
            int y = readUint16() << 16;
            byte direction = readByteValue();
            // directions 2 and 3 swap in mirrored levels
            if (mirrored && direction == 2) {
                direction = 3;
            } else if (mirrored && direction == 3) {
                direction = 2;
            }
            markerX[i] = x;
            markerY[i] = y;
            markerDirection[i] = direction;
        }

        // Player state is reset for every load; levels start with walking energy and the ship
        // stage with ship energy, each at 200, with a different energyRate.
        health = 500;
        if (isLevel) {
            walkEnergy = 200;
            shipEnergy = 0;
            energyRate = 13;
        } else {
            walkEnergy = 0;
            shipEnergy = 200;
            energyRate = 18;
        }
        scoreDelta = 0;
        lockedEntity = -1;
        grabbedEntity = -1;
        zoomLevel = 70;
        gravity = 40000;
        velocity = 0;
        lastHitTime = -10000;
        airTime = 0;
        visibility = 100;
        maxSpeed = 62000;

        // The camera is focused on entity 0 at the start position before the shift below, so it
        // stays there while the first five entities are moved.
        focusCamera(entityX[0], entityY[0]);

        if (level >= 0) {
            // In numbered levels the five cross entities are moved 8781824 (134 << 16) upward;
            // current and previous y move by the same amount, so their difference does not change.
            for (int i = 0; i < 5; i++) {
                entityY[i] -= 8781824;
                entityPrevY[i] -= 8781824;
            }
        }

        tick = 0;

        // The ship stage only clears the listed sprites, and its flag tables are not rebuilt here;
        // levels build the tables once every entity and trigger flag is in place.
        if (level == -2) {
            clearTransientSprites();
        } else {
            buildTypeTables();
        }
        if (bossLevel) {
            initializeBossSystem();
        }
    }

    /**
     * Zeroes the flags of every marked entity with bit 4 whose type is 3, 6 or 7 and unmarks it,
     * so it no longer passes any flag test; other marked types are left as they are.
     */
    private static void clearTransientSprites() {
        if (clearCheckValue != checksum(integrityStrings[5]) - integrityOffset) {
            return;
        }
        if (clearKeyCheck != keyChecksum(integrityKeys[14]) - keyOffset) {
            return;
        }
        for (int i = 0; i < entityCount; i++) {
            if ((entityFlags[i] & 4) > 0 && entityMarked[i]) {
                switch (entityTypes[i]) {
                    case 3:
                    case 6:
                    case 7:
                        entityFlags[i] = 0;
                        entityMarked[i] = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Mirrors an x coordinate horizontally when the level is mirrored.
    private static int adjustX(int x) {
        if (adjustCheckValue != checksum(integrityStrings[8]) - integrityOffset) {
            return 0;
        }
        if (adjustKeyCheck != keyChecksum(integrityKeys[16]) - keyOffset) {
            return 0;
        }
        if (mirrored) {
            if (x > 0 && x < 10000) {
                return (levelWidth >> 16) - x;
            }

            return levelWidth - x;
        }
        return x;
    }

    // Adds a centre entity and four entities around it at the given gap; returns the next free index.
    private static int addCrossSprites(int s, int x, int y, int gap) {
        if (crossCheckValue != checksum(integrityStrings[15]) - integrityOffset) {
            return 0;
        }
        if (levelKeyCheck != keyChecksum(integrityKeys[12]) - keyOffset) {
            return 0;
        }
        int gru = 3;
        if (s > 0) {
            gru = 0;
        }

        initEntity(s++, x, y, 655360, 60, gru, 0, true);
        initEntity(s++, x, y - gap, 196608, 60, gru, 0, true);
        initEntity(s++, x, y + gap, 196608, 60, gru, 0, true);
        initEntity(s++, x - gap, y, 196608, 60, gru, 0, true);
        initEntity(s++, x + gap, y, 196608, 60, gru, 0, true);
        return s;
    }
}
