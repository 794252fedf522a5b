/*
 * Runs a fixed-step object update, collision reactions, colour and shape drawing, and lazy image
 * loading for a game canvas, all over static parallel arrays indexed by object number.
 * updateObjects advances oscillators, movers, flashes, pistons and particle emitters, then calls
 * updatePhysics. handleCollision sorts each touching pair and passes objects with index 5 or more
 * to handleHit. These set shared state such as energy, bonus, focusLevel and gameOver, which later
 * updateObjects calls read. Each method body runs only when two stored constants equal
 * hashStringKey/hashString results of guardNames/checkpointNames entries minus checkBase/keyBase;
 * otherwise the call returns with no effect.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static GameScreen instance;
    private static int tickCount;
    private static int frameCounter;
    private static int score;
    private static int level;
    private static int paletteSize;
    private static int cameraY4;
    public static boolean soundEnabled;
    private static int cursor;
    private static int levelIndex;
    private static boolean[] alive;
    private static int[] headX;
    /**
     * Sign carries the phase: a positive value counts down, and a negative value counts up toward
     * zero.
     */
    private static int[] columnOffsets;
    private static boolean deferUnload;
    private static byte[] decodedBytes;
    private static int[] decodedOffsets;
    private static int[] crcTable;
    private static int cameraX2;
    private static long seed;
    private static boolean flagE4;
    private static int areaWidth;
    private static boolean dimmed2;
    private static int animTick;
    private static int gridHeight;
    private static int energy;
    private static int direction;
    private static int alarmTime;
    private static int blinkTime;
    private static boolean blinkOn2;
    private static int bonusTimer;
    private static int playerIndex;
    private static int bonus;
    /**
     * Holds the flags of the object picked up into slot 16. A value of -1 lets handleHit accept a
     * new type-3 pickup.
     */
    private static int lastKey;
    private static int releasedIndex;
    private static int[] linkTo;
    private static boolean[] entityVisible;
    private static boolean[] entityActive;
    private static int[] flowerX;
    private static int[] flowerY;
    private static int[] flowerColor;
    private static int[] cooldown;
    private static int[] flowerGrowth;
    private static int[] flowerWilt;
    private static int enemyCount;
    private static int[] flashIndex;
    private static boolean[] flashPending;
    private static int[] flashPeriod;
    private static int[] flashValue;
    private static int[] flashBase;
    private static int focusIndex;
    private static int[] checkpoints;
    private static int debugMode2;
    /**
     * Countdown started by handleCollision and decremented once per updateObjects call while
     * highlight is set.
     */
    private static int focusLevel;
    private static int heroIndex;
    private static int globalTick;
    private static int[] activeIds;
    private static boolean[] chaseFlags;
    private static int[] platformMinX;
    private static int[] platformMaxX;
    private static boolean[] flipB;
    private static int[] lineHeights;
    private static int[] lineWidths;
    private static int[] charOffsets;
    private static int[] charWidths;
    private static int[] kerningTable;
    private static int[] glyphIndex;
    private static boolean[] boldFlags;
    private static boolean[] facingRight;
    private static int[] bodyHalfW;
    private static int[] bodyHalfH;
    private static int[] pistonIndex;
    private static int[] pistonMin1;
    private static int[] outlineColor;
    private static int[] highlightColor;
    private static int[] gradientStart;
    private static int[] gradientEnd;
    /**
     * Piston state, per piston: above 0 is a pause after shrinking, 0 is growing, -1 is shrinking,
     * and below -1 is a pause after growing.
     */
    private static int[] backColor;
    private static int[] borderColor;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectSize;
    private static int[] effectAngle;
    private static int[] effectSpeed;
    private static int[] effectLife;
    private static int[] effectColor;
    private static int[] effectAlpha;
    private static int[] emitterBaseX;
    private static int[] emitterRangeX;
    private static int[] emitterBaseY;
    private static int[] emitterRangeY;
    private static int[] posX;
    private static int[] posY;
    private static int[] radius;
    private static int[] prevX;
    private static int[] prevY;
    private static int[] flags;
    private static byte[] cellData;
    private static boolean[] active2;
    private static boolean grounded;
    private static boolean gameOver;
    private static boolean boss;
    private static boolean highlight;
    private static int bgLayerCount;
    private static int maxRadius;
    private static int effectTimer;
    private static int cacheHits;
    private static int elapsed;
    private static int dimAlpha;
    private static boolean debugMode;
    private static boolean clearPending;
    private static boolean dimmed;
    /**
     * Brightness percentage used by setColorRgb. 100 leaves colours unchanged, above 100 darkens
     * toward black, and below 100 fades toward white.
     */
    private static int alphaLevel2;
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
    private static int lastColorType;
    private static String[] checkpointNames;
    private static long keyBase;
    private static int guardCheckX;
    private static long checkA2;
    private static int checkC2;
    private static int checkF;
    private static int checkE2;
    private static long checkH;
    private static int checkSaltCe;
    private static long checkJ;
    private static int checkK;
    private static String[] guardNames;
    private static long checkBase;
    /**
     * Each of these constants is compared with a name hash at the top of a method to decide
     * whether the body runs.
     */
    private static int checkB = 19526;
    private static long checkHashB = 1788025160L;
    private static int checkD2 = 3172254;
    private static long checkE = 466737406L;
    private static int checkKeyW = -106482985;
    private static int checkKeyX = 1333439271;
    private static int checkT = -779149751;
    private static int checkG = -118880052;
    private static long checkKeyI = -500986963L;

    private static void updateObjects() {
        // Per tick, in order: flower oscillators, timed movers, flash decay, pistons, the bonus
        // countdown, particle emitters, updatePhysics, then the highlight-only checkpoint and
        // focus logic. Positions are moved here before updatePhysics runs.
        if (checkG == (hashStringKey(guardNames[18])) - checkBase && checkA2 == (hashString(checkpointNames[5])) - keyBase) {
            int i;
            // Slot 16 is filled by a type-3 pickup in handleHit. Making it visible here shows the
            // pickup from the next update on.
            if (entityActive[16]) {
                entityVisible[16] = true;
            }
            if (flowerX.length > 0) {
                for (i = 0; i < flowerX.length; ++i) {
                    // flowerX maps oscillator i to the object index n whose position it nudges.
                    int n = flowerX[i];
                    if (cooldown[i] > 0) {
                        --cooldown[i];
                        if (cooldown[i] == 0) {
                            // When the countdown hits zero, the object is jittered with a
                            // left-leaning offset. For example, k2=12 gives posX += (12-10)<<14 =
                            // 32768, and posY += 4<<14.
                            int k2 = randomByte() % 17;
                            posX[n] += k2 - 10 << 14;
                            posY[n] += k2 - 8 << 14;
                            // Crossing below the lower bound flowerY[i] flips to the negative
                            // phase. Every oscillator sharing the same flowerWilt group gets that
                            // same cooldown, so the group turns together.
                            if (posX[n] < flowerY[i]) {
                                cooldown[i] = -flowerGrowth[i];
                                for (int k = 0; k < flowerX.length; ++k) {
                                    if (flowerWilt[i] == flowerWilt[k]) {
                                        cooldown[k] = cooldown[i];
                                    }
                                }
                            } else {
                                cooldown[i] = flowerGrowth[i];
                            }
                        }
                    } else {
                        // A cooldown of 0 also lands here and becomes 1, so it is handled in the
                        // same tick.
                        ++cooldown[i];
                        if (cooldown[i] >= 0) {
                            int k2 = randomByte() % 17;
                            // This offset is k2-6 instead of k2-10, so this phase leans right
                            // until posX passes the upper bound flowerColor[i].
                            posX[n] += k2 - 6 << 14;
                            posY[n] += k2 - 8 << 14;
                            if (posX[n] > flowerColor[i]) {
                                cooldown[i] = flowerGrowth[i];
                                for (int k = 0; k < flowerX.length; ++k) {
                                    if (flowerWilt[i] == flowerWilt[k]) {
                                        cooldown[k] = cooldown[i];
                                    }
                                }
                            } else {
                                cooldown[i] = -flowerGrowth[i];
                            }
                        }
                    }
                }
            }
            ++globalTick;
            for (i = 0; i < activeIds.length; ++i) {
                if (facingRight[i]) {
                    // glyphIndex[i] offsets the tick so movers with the same period do not all
                    // step on the same tick. A zero period in platformMinX or lineHeights would
                    // make the % throw ArithmeticException.
                    int k = globalTick + glyphIndex[i];
                    if (chaseFlags[i]) {
                        if (k % platformMinX[i] == 0) {
                            // Rising movers lift by platformMaxX[i] once every platformMinX[i]
                            // ticks.
                            posY[activeIds[i]] -= platformMaxX[i];
                        }
                    }
                    if (flipB[i]) {
                        if (k % lineHeights[i] == 0) {
                            // charWidths[i] works as a direction of +1 or -1. Each step moves
                            // lineWidths[i] units that way.
                            posX[activeIds[i]] += charWidths[i] * lineWidths[i];
                            if (boldFlags[i]) {
                                // With boldFlags set, a random draw of 49 out of 50 reverses the
                                // direction early.
                                if (randomByte() % 50 == 49) {
                                    charWidths[i] = -charWidths[i];
                                }
                            }
                        }
                        // The mover bounces between kerningTable[i] - charOffsets[i] and
                        // kerningTable[i] + charOffsets[i] by forcing the direction at each edge.
                        if (posX[activeIds[i]] > kerningTable[i] + charOffsets[i]) {
                            charWidths[i] = -1;
                        }
                        if (posX[activeIds[i]] < kerningTable[i] - charOffsets[i]) {
                            charWidths[i] = 1;
                        }
                    }
                }
            }
            ++enemyCount;
            for (i = 0; i < flashIndex.length; ++i) {
                if (radius[flashIndex[i]] > flashBase[i]) {
                    // The radius decays toward flashBase by one twentieth of the excess per tick.
                    // For example, an excess of 2000 shrinks by 100. Integer division leaves an
                    // excess under 20 in place.
                    radius[flashIndex[i]] -= (radius[flashIndex[i]] - flashBase[i]) / 20;
                }
                // A flash fires on demand through flashPending, or every flashPeriod[i] ticks of
                // enemyCount when the period is positive.
                if (flashPending[i] || flashPeriod[i] > 0 && enemyCount % flashPeriod[i] == 0) {
                    radius[flashIndex[i]] = flashBase[i] + flashValue[i];
                    flashPending[i] = false;
                }
            }
            for (i = 0; i < pistonIndex.length; ++i) {
                // pistonIndex maps piston i to its object k. The state in borderColor is per
                // piston, while the sizes live on the object.
                int k = pistonIndex[i];
                if (borderColor[i] > 0) {
                    --borderColor[i];
                    continue;
                }
                if (borderColor[i] < -1) {
                    ++borderColor[i];
                    continue;
                }
                if (borderColor[i] == 0) {
                    // Growing adds gradientEnd[i] to both half-sizes, and each is clamped at its
                    // maximum, outlineColor[i] and gradientStart[i].
                    bodyHalfW[k] += gradientEnd[i];
                    bodyHalfH[k] += gradientEnd[i];
                    if (bodyHalfW[k] > outlineColor[i]) {
                        bodyHalfW[k] = outlineColor[i];
                    }
                    if (bodyHalfH[k] > gradientStart[i]) {
                        bodyHalfH[k] = gradientStart[i];
                    }
                    if (bodyHalfW[k] == outlineColor[i] && bodyHalfH[k] == gradientStart[i]) {
                        // Setting -backColor-1 gives a pause of backColor ticks before shrinking.
                        // For example, backColor 30 sets -31, which counts up to -1 in 30 ticks.
                        borderColor[i] = -backColor[i] - 1;
                    }
                    continue;
                }
                if (borderColor[i] != -1) continue;
                // Shrinking clamps at pistonMin1[i] and highlightColor[i]. Once both are reached,
                // borderColor = backColor starts the countdown back to the growing state 0.
                bodyHalfW[k] -= gradientEnd[i];
                bodyHalfH[k] -= gradientEnd[i];
                if (bodyHalfW[k] < pistonMin1[i]) {
                    bodyHalfW[k] = pistonMin1[i];
                }
                if (bodyHalfH[k] < highlightColor[i]) {
                    bodyHalfH[k] = highlightColor[i];
                }
                if (bodyHalfW[k] != pistonMin1[i] || bodyHalfH[k] != highlightColor[i]) continue;
                borderColor[i] = backColor[i];
            }
            if (bonus > 0) {
                // bonus is set to 50 by a type-7 hit in handleHit. Further type-7 damage is
                // refused until this countdown reaches zero.
                --bonus;
            }
            for (i = 0; i < effectSize.length; ++i) {
                // effectColor counts ticks since the emitter last spawned. effectAngle[i] holds
                // the object index it is currently working on.
                ++effectColor[i];
                if (effectColor[i] > effectLife[i]) {
                    int k = effectAngle[i];
                    // Once past effectLife, the current particle loses a quarter of its radius
                    // each tick. It is respawned when the radius drops below 65536, which
                    // fillCircle turns into less than one pixel (radius>>16).
                    radius[k] -= radius[k] / 4;
                    if (radius[k] < 65536) {
                        effectColor[i] = 0;
                        active2[k] = true;
                        flags[k] |= 4;
                        radius[k] = effectAlpha[i];
                        posX[k] = effectX[i];
                        posY[k] = effectY[i];
                        // k2 is a distance drawn from emitterBaseY plus a random part of
                        // emitterRangeY. n is an angle drawn from emitterBaseX plus a random part
                        // of emitterRangeX.
                        int k2 = emitterBaseY[i] + nextRandomInt() % emitterRangeY[i];
                        int n = emitterBaseX[i] + nextRandomInt() % emitterRangeX[i];
                        // The previous position is placed k2 units back along angle n from the
                        // emitter, so the gap between position and previous position starts along
                        // that angle.
                        prevX[k] = effectX[i] - k2 * cosOf(n);
                        prevY[k] = effectY[i] - k2 * sinOf(n);
                        effectAngle[i] = effectAngle[i] + 1;
                        // The emitter cycles through object indices from effectSize[i] to
                        // effectSpeed[i]-1. For example, with 40 and 44 it uses 40, 41, 42, 43,
                        // then 40.
                        if (effectAngle[i] >= effectSpeed[i]) {
                            effectAngle[i] = effectSize[i];
                        }
                    }
                }
            }
            updatePhysics();
            if (highlight) {
                for (i = 0; i < checkpoints.length; ++i) {
                    // Checkpoints inside the horizontal span of the focus object (posX ± radius)
                    // lose 16384 of radius per tick. They are cleared when the radius reaches
                    // zero.
                    if (radius[checkpoints[i]] > 0 && posX[checkpoints[i]] > posX[focusIndex] - radius[focusIndex] && posX[checkpoints[i]] < posX[focusIndex] + radius[focusIndex]) {
                        radius[checkpoints[i]] -= 16384;
                        if (radius[checkpoints[i]] <= 0) {
                            flags[checkpoints[i]] = 0;
                            releaseMatchingSlots(checkpoints[i]);
                        }
                    }
                }
                if (focusLevel > 0) {
                    --focusLevel;
                    // The method returns on every tick while focusLevel is positive, so the
                    // gameOver check below only happens after the countdown ends. Starting from
                    // 100, the 15th tick reaches 85 and fires releasePaths and the sound. Starting
                    // from 80, 85 is never reached.
                    if (focusLevel != 85) return;
                    releasePaths();
                    // The sound is placed two thirds of a radius above the focus object's centre.
                    playScript("ping_hit.bms", posX[focusIndex], posY[focusIndex] - 2 * radius[focusIndex] / 3, false);
                    return;
                }
                // handleCollision sets debugMode2 to -1 together with focusLevel 80. That path
                // therefore ends the game once those 80 ticks have run out.
                if (debugMode2 < 0) {
                    gameOver = true;
                    return;
                }
            }
            return;
        }
    }

    /**
     * n is the other object in the pair, and k is the object with index 5 or more whose cellData
     * type picks the reaction. n==2 is checked as the object that sets grounded and can trigger
     * special cases.
     */
    private static void handleHit(int n, int k) {
        if (checkHashB == (hashStringKey(guardNames[5])) - checkBase && checkE2 == (hashString(checkpointNames[12])) - keyBase) {
            if (n == 2) {
                grounded = true;
            }
            // Objects flagged 0x2000 lose 65536 of radius per hit. They are removed outright once
            // below 262144, four times that step.
            if ((flags[k] & 0x2000) > 0) {
                radius[k] -= 65536;
                if (radius[k] < 262144) {
                    radius[k] = 0;
                    flags[k] = 0;
                }
            }
            // Objects flagged 8 cost 4000 energy per hit unless debugMode is on.
            if ((flags[k] & 8) > 0 && !debugMode) {
                energy -= 4000;
            }
            byte b;
            if ((b = cellData[k]) == 0) {
                return;
            }
            // Type rules apply only while bgLayerCount is not -2 and effectTimer is non-zero.
            // Otherwise the type is only recorded in lastColorType.
            if (bgLayerCount != -2 && effectTimer != 0) {
                // A type-3 object is taken into slot 16 only when the slot is empty (lastKey -1)
                // and k is not releasedIndex. Clearing its flags removes it from play.
                if ((b == 3) && lastKey == -1 && k != releasedIndex) {
                    entityActive[16] = true;
                    linkTo[16] = k;
                    lastKey = flags[k];
                    flags[k] = 0;
                }
                if (b == 6) {
                    markTriggered(k);
                }
                if (b == 7 && bonus == 0) {
                    // the object must be listed as an active mover
                    boolean enabled = false;
                    for (int i = 0; i < activeIds.length; ++i) {
                        if (activeIds[i] == k) {
                            enabled = facingRight[i];
                            break;
                        }
                    }
                    if (enabled) {
                        // a mover that neither rises nor swings
                        boolean stationary = false;
                        for (int i = 0; i < activeIds.length; ++i) {
                            if (activeIds[i] == k) {
                                stationary = !chaseFlags[i] && !flipB[i];
                                break;
                            }
                        }
                        if (stationary && n == 2) {
                            // A stationary mover is triggered only by object 2 falling onto it
                            // fast enough: a downward step over 120000 between prevY and posY.
                            if (posY[2] - prevY[2] > 120000) {
                                triggerLink(k);
                            }
                        } else {
                            if (!debugMode) {
                                // Any other hit from an enabled mover costs 170 energy. If energy
                                // stays positive, it starts the 50-tick bonus window that blocks
                                // repeat type-7 hits.
                                energy -= 170;
                            }
                            heroIndex = k;
                            if (energy > 0) {
                                bonus = 50;
                            }
                        }
                    }
                }
                if (b == 8) {
                    gameOver = true;
                }
                // Types 9 to 11 respond only to object 2 and at most once per 200 elapsed units.
                // blinkTime is set 33 units ahead.
                if ((b >= 9 && b <= 11) && n == 2 && alarmTime + 200 < elapsed) {
                    alarmTime = elapsed;
                    blinkTime = elapsed + 33;
                    blinkOn2 = false;
                    // Side selection: type 9 keeps the current direction, 10 forces -1, and 11
                    // forces +1. With boss set, the forced sides of types 10 and 11 are swapped.
                    int n2 = direction;
                    if (b == 10) {
                        n2 = -1;
                    }
                    if (b == 11) {
                        n2 = 1;
                    }
                    if (boss && b > 9) {
                        n2 = -n2;
                    }
                    // playerIndex is re-created 1310720 to the chosen side of object k. It is then
                    // pushed a further 196608 the same way.
                    initEntity(playerIndex, posX[k] + n2 * 1310720, posY[k], 655360, 15, 71, 0, true);
                    int k2 = posX[playerIndex];
                    posX[playerIndex] = k2 + n2 * 196608;
                    return;
                }
                return;
            } else {
                lastColorType = b;
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Nothing collides once energy is 0 or less. Pairs where both indices are 5 or more
     * follow object rules. Otherwise the index of 5 or more goes to handleHit with the other as n.
     */
    private static void handleCollision(int n, int k) {
        if (checkKeyI == (hashStringKey(guardNames[19])) - checkBase && guardCheckX == (hashString(checkpointNames[0])) - keyBase) {
            if (energy <= 0) {
                return;
            }
            // Pairs of two objects with index 5 or more go through the object rules and return.
            // Mixed pairs fall through to handleHit below.
            if (n >= 5 && k >= 5) {
                if ((flags[n] & 0x10) > 0 || (flags[k] & 0x10) > 0) {
                    int n2;
                    // k3 is the 0x10-flagged absorber and k4 is the other object. If both carry
                    // 0x10, k becomes the absorber.
                    int k3 = n;
                    int k4 = k;
                    if ((flags[k] & 0x10) > 0) {
                        k3 = k;
                        k4 = n;
                    }
                    if (flags[k4] != 0) {
                        // The absorbed object is snapped onto the absorber, both position and
                        // previous position, so it moves along with it.
                        posX[k4] = posX[k3];
                        posY[k4] = posY[k3];
                        prevX[k4] = prevX[k3];
                        prevY[k4] = prevY[k3];
                        releaseMatchingSlots(k4);
                        n2 = radius[k4];
                        // Each contact moves 32768 of radius from the absorbed object into
                        // maxRadius. For example, a radius of 65536 is used up after two contacts.
                        // The game ends once maxRadius reaches the absorber's radius.
                        radius[k4] = n2 - 32768;
                        maxRadius += 32768;
                        if (maxRadius >= radius[k3]) {
                            maxRadius = radius[k3];
                            gameOver = true;
                        }
                        if (radius[k4] <= 0) {
                            flags[k4] = 0;
                            active2[k4] = false;
                        }
                    }
                }
                if (bonusTimer > 0) {
                    // While bonusTimer runs, the player cuts any 0x100-flagged partner to 70% of
                    // its radius. For example, 800000 becomes 560000, which is below 655360, so
                    // the partner is removed.
                    if (n == playerIndex && (flags[k] & 0x100) > 0 || k == playerIndex && (flags[n] & 0x100) > 0) {
                        int k2 = n;
                        if (n == playerIndex) {
                            k2 = k;
                        }
                        radius[k2] = radius[k2] * 7 / 10;
                        if (radius[k2] < 655360) {
                            radius[k2] = 0;
                            flags[k2] = 0;
                        }
                    }
                }
                // b and b2 are the cellData types of n and k. Each rule checks whether either side
                // has a given type.
                byte b = cellData[n];
                byte b2 = cellData[k];
                if (b == 0 && b2 == 0) {
                    return;
                }
                if ((b == 6) || (b2 == 6)) {
                    // If both objects are type 6, only n is marked.
                    if (b == 6) {
                        markTriggered(n);
                    } else {
                        markTriggered(k);
                    }
                }
                if ((b == 7) || (b2 == 7)) {
                    // A type-7 object is triggered by any flag-8 partner, or by the player while
                    // bonusTimer is positive.
                    if ((flags[n] & 8) > 0 || (flags[k] & 8) > 0) {
                        if ((b == 7)) {
                            triggerLink(n);
                        } else {
                            triggerLink(k);
                        }
                    } else if (bonusTimer > 0) {
                        if (n == playerIndex || k == playerIndex) {
                            if ((b == 7)) {
                                triggerLink(n);
                            } else {
                                triggerLink(k);
                            }
                        }
                    }
                }
                // A type-1 object meeting a type-2 object ends the game. Meeting a type-12 object
                // costs 4000 energy.
                if ((b == 1) || (b2 == 1)) {
                    if ((b == 2) || (b2 == 2)) {
                        gameOver = true;
                    }
                }
                if ((b == 1) || (b2 == 1)) {
                    if ((b == 12) || (b2 == 12)) {
                        energy -= 4000;
                    }
                }
                if (highlight) {
                    if ((b == 13) || (b2 == 13)) {
                        if ((b == 14) || (b2 == 14)) {
                            // A type-13 object meeting a type-14 object removes the type-14 one
                            // and calls releasePaths.
                            if ((b == 14)) {
                                flags[n] = 0;
                            } else {
                                flags[k] = 0;
                            }
                            releasePaths();
                        }
                    }
                    if (bonusTimer > 0 && (n == playerIndex && b2 == 13 || k == playerIndex && b == 13)) {
                        // A new focus countdown starts only when none is running. If debugMode2 is
                        // below 1, the shorter 80-tick countdown is used and debugMode2 becomes
                        // -1, which leads to gameOver in updateObjects.
                        if (focusLevel <= 0) {
                            focusLevel = 100;
                            if (debugMode2 < 1) {
                                debugMode2 = -1;
                                focusLevel = 80;
                            }
                        }
                    }
                }
                return;
            }
            // For mixed pairs, each index of 5 or more is handled with the other index as n. A
            // pair where both are under 5 does nothing here.
            if (n >= 5) {
                handleHit(k, n);
            }
            if (k < 5) return;
            handleHit(n, k);
            return;
        }
    }

    public static final void markDirty() {
        if (checkKeyI == (hashStringKey(guardNames[19])) - checkBase && checkF == (hashString(checkpointNames[10])) - keyBase) {
            clearPending = true;
            dimmed2 = true;
            return;
        }
    }

    private static void drawLineScaled(int x1, int y1, int x2, int y2) {
        if (checkD2 == (hashStringKey(guardNames[6])) - checkBase && checkA2 == (hashString(checkpointNames[5])) - keyBase) {
            // Both endpoints are converted with worldToScreenX and worldToScreenY before drawing,
            // so callers pass world coordinates.
            drawLineSegment(worldToScreenX(x1), worldToScreenY(y1), worldToScreenX(x2), worldToScreenY(y2));
            return;
        }
    }

    private static void setColor(int clrCode) {
        if (checkKeyI == (hashStringKey(guardNames[19])) - checkBase && checkK == (hashString(checkpointNames[18])) - keyBase) {
            // Splits a 0xRRGGBB value into its channels. For example, 0x336699 gives 51, 102, 153.
            setColorRgb(clrCode >> 16 & 255, clrCode >> 8 & 255, clrCode & 255);
            return;
        }
    }

    private static void setColorRgb(int r, int g, int b) {
        if (checkG == (hashStringKey(guardNames[18])) - checkBase && checkA2 == (hashString(checkpointNames[5])) - keyBase) {
            dimmed = false;
            // A pure black colour sets dimmed. fillCircle, drawCircle and drawScaledRect then
            // enlarge the next shapes.
            if (r + g + b == 0) {
                dimmed = true;
            }
            if (alphaLevel2 == 100) {
                setScreenColor(r, g, b);
                return;
            }
            if (alphaLevel2 > 100) {
                // Above 100 each channel is darkened by the excess percentage. For example,
                // alphaLevel2 150 turns 200 into 200 - 200*50/100 = 100.
                setScreenColor(r - r * (alphaLevel2 - 100) / 100, g - g * (alphaLevel2 - 100) / 100, b - b * (alphaLevel2 - 100) / 100);
                return;
            }
            // Below 100 each channel moves toward 255 by the shortfall. For example, alphaLevel2
            // 50 turns 100 into 100 + 155*50/100 = 177.
            setScreenColor(r + ((255 - r)) * (100 - alphaLevel2) / 100, g + ((255 - g)) * (100 - alphaLevel2) / 100, b + ((255 - b)) * (100 - alphaLevel2) / 100);
            return;
        }
    }

    private static void drawScaledRect(int n, int k, int n2, int k2) {
        if (checkG == (hashStringKey(guardNames[18])) - checkBase && checkK == (hashString(checkpointNames[18])) - keyBase) {
            int sx = worldToScreenX(n);
            int sy = worldToScreenY(k);
            // Shifting by 15 turns a half-size in world units into a full pixel size. For example,
            // 163840 gives 5 pixels.
            int w = n2 >> 15;
            int h = k2 >> 15;
            int k3 = 100 * w / 100;
            int k4 = 100 * h / 100;
            if (dimmed) {
                // After a black setColor the rectangle grows by 6 pixels, 3 per side, so a black
                // rectangle drawn first frames a coloured one drawn on top.
                k3 += 6;
                k4 += 6;
            }
            // The rectangle is drawn centred on the point, and only if it overlaps the 352 by 416
            // screen area with its size as margin.
            if (sx > -k3) {
                if (sx < 352 + k3) {
                    if (sy > -k4 && sy < 416 + k4) {
                        fillScreenRect(sx - (k3 >> 1), sy - (k4 >> 1), k3, k4);
                        return;
                    }
                }
            }
            return;
        }
    }

    private static void drawImageAt2(Image img, int x, int y) {
        if (checkT == (hashStringKey(guardNames[16])) - checkBase && checkC2 == (hashString(checkpointNames[6])) - keyBase) {
            x = worldToScreenX(x);
            y = worldToScreenY(y);
            // The image is centred on the converted point by subtracting half its width and
            // height.
            int hw = img.getWidth() / 2;
            int hh = img.getHeight() / 2;
            drawImageAt(img, x - hw, y - hh);
        } else {
            return;
        }
    }

    private static void drawOutlinedCircle(int x, int y, int radius, int color) {
        if (checkE == (hashStringKey(guardNames[7])) - checkBase && checkE2 == (hashString(checkpointNames[12])) - keyBase) {
            // setColor(0) sets dimmed, so the black disc is drawn 3 pixels larger. The second
            // setColor clears dimmed unless the colour is also black, leaving a 3-pixel dark ring
            // around the coloured disc.
            setColor(0);
            fillCircle(x, y, radius);
            setColor(color);
            fillCircle(x, y, radius);
        } else {
            return;
        }
    }

    private static void fillCircle(int x, int y, int radius) {
        if (checkKeyW == (hashStringKey(guardNames[8])) - checkBase && checkF == (hashString(checkpointNames[10])) - keyBase) {
            // Radii under 35000 are skipped entirely, since they would shrink to 0 pixels after
            // the >>16.
            if (radius < 35000) {
                return;
            }
            x = worldToScreenX(x);
            y = worldToScreenY(y);
            // radius>>16 gives pixels. For example, 196608 becomes 3 pixels, or 6 when dimmed. The
            // 100*x/100 step leaves the value as it was.
            radius = 100 * (radius >> 16) / 100;
            if (dimmed) {
                radius += 3;
            }
            if (x > -radius) {
                if (x < 352 + radius) {
                    if (y > -radius && y < 416 + radius) {
                        // The disc is filled as a full 360-degree arc inside its bounding square.
                        // It is drawn only when that square overlaps the 352 by 416 screen area.
                        fillArcShape(x - radius, y - radius, radius + radius, radius + radius, 0, 360);
                    }
                }
            }
            return;
        }
    }

    private static void drawCircle(int x, int y, int radius) {
        // This is the outline counterpart of fillCircle, with no minimum radius check.
        if (checkG == (hashStringKey(guardNames[18])) - checkBase && checkSaltCe == (hashString(checkpointNames[14])) - keyBase) {
            x = worldToScreenX(x);
            y = worldToScreenY(y);
            radius = 100 * (radius >> 16) / 100;
            if (dimmed) {
                radius += 3;
            }
            if (x > -radius) {
                if (x < 352 + radius) {
                    if (y > -radius && y < 416 + radius) {
                        drawArcShape(x - radius, y - radius, radius + radius, radius + radius, 0, 360);
                    }
                }
            }
            return;
        }
    }

    private static void loadImages() {
        // Each image or group loads only while its field is null, so repeated calls load nothing
        // new.
        if (checkKeyX == (hashStringKey(guardNames[10])) - checkBase && checkJ == (hashString(checkpointNames[17])) - keyBase) {
            if (menuTitleImage == null) {
                menuTitleImage = loadImage("window.pim", "window.ppl");
            }
            if (arrowLeftImage == null) {
                arrowLeftImage = loadImage("arrow_left.pim", "arrow_left.ppl");
            }
            if (arrowRightImage == null) {
                arrowRightImage = loadImage("arrow_right.pim", "arrow_right.ppl");
            }
            if (backgroundTiles == null) {
                backgroundTiles = new Image[3];
                for (int i = 0; i < 3; ++i) {
                    // Names are built as a prefix, an index and an extension, with a .pim file
                    // paired with a .ppl file for each image.
                    backgroundTiles[i] = loadImage(new StringBuffer("inside").append(i).append(".pim").toString(), new StringBuffer("inside").append(i).append(".ppl").toString());
                }
            }
            if (centerMarker == null) {
                centerMarker = loadImage("inside_lamp.pim", "inside_lamp.ppl");
            }
            if (markerBaseImages == null) {
                markerBaseImages = new Image[2];
                markerBaseImages[0] = loadImage("piston_top.pim", "piston_top.ppl");
                markerBaseImages[1] = loadImage("piston_bottom.pim", "piston_bottom.ppl");
            }
            if (menuImages == null) {
                menuImages = new Image[10];
                for (int i = 0; i < menuImages.length; ++i) {
                    menuImages[i] = loadImage(new StringBuffer("shipDecor").append(i).append(".pim").toString(), new StringBuffer("shipDecor").append(i).append(".ppl").toString());
                }
                // The two decor tables are loaded only together with the menuImages batch, keyed
                // by computeCrc16 of their file names.
                decorBackground = loadShortTable(computeCrc16("decor_background.bin"));
                decorForeground = loadShortTable(computeCrc16("decor_foreground.bin"));
            }
            if (digitImages == null) {
                digitImages = new Image[9];
                for (int i = 0; i < 9; ++i) {
                    digitImages[i] = loadImage(new StringBuffer("shipicon").append(i).append(".pim").toString(), new StringBuffer("shipicon").append(i).append(".ppl").toString());
                }
            }
            if (altDigitImages == null) {
                altDigitImages = new Image[9];
                for (int i = 0; i < 9; ++i) {
                    altDigitImages[i] = loadImage(new StringBuffer("shipicon").append(i).append("b.pim").toString(), new StringBuffer("shipicon").append(i).append("b.ppl").toString());
                }
            }
            return;
        }
    }

    /**
     * arr holds triples of image index into menuImages, x and y. Its length must be a multiple of
     * 3, and each index must be within 0 to 9.
     */
    private static void drawDecor(short[] arr) {
        if (checkB == (hashStringKey(guardNames[2])) - checkBase && checkH == (hashString(checkpointNames[13])) - keyBase) {
            if (arr == null) {
                return;
            }
            // The horizontal base shifts with dimAlpha and cacheHits. For example, 50 and 40 give
            // 88 - 20 = 68.
            int n = 88 - dimAlpha * cacheHits / 100;
            for (int k = 0; k < arr.length; k += 3) {
                Image image;
                if ((image = menuImages[arr[k]]) != null) {
                    // Each image is centred on its x by subtracting half its width. It is drawn
                    // only when it overlaps a 176-pixel span widened by its own width.
                    int n2 = n + adjustX(arr[k + 1]) - image.getWidth() / 2;
                    int width = image.getWidth();
                    if (n2 > -width) {
                        if (n2 < 176 + width) {
                            // Vertical placement is the table y minus 8, centred by half the image
                            // height.
                            drawImageAt(image, n2, -8 + arr[k + 2] - image.getHeight() / 2);
                        }
                    }
                }
            }
            return;
        }
    }
}
