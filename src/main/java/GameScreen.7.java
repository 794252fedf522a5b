/*
 * Runs a compact int-array scene script and draws a two-character face made of four quarter
 * ellipses with eye and mouth sprites. runScript reads opcodes and changes the shared static
 * state: scroll targets, message box, mode, display flags and expressions. It calls setShapePoints
 * to lay out the five-point shapes that drawFace2 later reads from posX/posY to size the outline
 * and place the features. loadFaceImages and loadEyeFrames must fill the sprite arrays before
 * drawFace2 uses them, and initSlots must size the link arrays before setSlot,
 * releaseMatchingSlots or releaseSlot16 touch them. Every method first compares stored check
 * values with hashes of its string tables and returns without doing anything if they differ.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every method reads and writes the same fields no matter which instance
 * exists.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static GameScreen instance;
    private static int gameState;
    private static int nextGameState;
    private static int frameCounter;
    private static int keyStates;
    private static int keyPressed;
    private static int keyReleased;
    private static int lastKeyCode;
    private static boolean[] loadedFlags;
    private static boolean[] soundFlags;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    private static DataInputStream resourceStream;
    private static int resourceIndex;
    private static short[] levelData;
    private static int[] scriptData;
    private static int scriptPosition;
    private static int scriptLength;
    private static int levelNumber;
    private static Image[] images;
    private static byte[][] imageBytes;
    private static long startTime;
    private static boolean paused;
    private static boolean running;
    private static boolean scriptPaused;
    private static long effectTimer;
    private static boolean messageVisible;
    private static boolean updateFlag;
    private static boolean visualEffectsPlaying;
    private static boolean letterbox;
    private static int menuSelection;
    private static int scrollX;
    private static int scrollY;
    private static int anchorX;
    private static int anchorY;
    private static boolean hasSaveSlot;
    private static boolean hasSave;
    private static int[] expressionSounds;
    private static int angle;
    private static int dragStartY;
    private static int dragDeltaX;
    private static int dragStartY2;
    private static int cross_type4;
    private static int nextKeyMask;
    /**
     * Index into the mouth logic: -1 means none is held, and while it is 0 or more drawFace2 shows
     * the single mouthImage instead of expression mouths.
     */
    private static int savedSlot;
    private static int savedSlotIndex;
    /**
     * Per-character countdown, indexed 0 or 1. While it is positive, drawFace2 swaps the normal
     * eye sprites for the coin or "C" frames.
     */
    private static int[] cross_type3;
    /**
     * Expression number per character index 0 or 1, written by script opcode 6. It selects mouth
     * and eye frames in drawFace2, and 0 is the neutral face.
     */
    private static int[] buttonStates;
    private static Image[] eye_left;
    private static Image[] eye_middle;
    private static Image[] eye_right;
    private static Image[] coin;
    /**
     * Indexed [expression][character]: 8 expressions, each with a Wiz (0) and a Waz (1) variant.
     */
    private static Image[][] mouthImages;
    /**
     * Same [expression][character] layout as mouthImages, but row 0 is never filled, because
     * drawFace2 only reads it for nonzero expressions.
     */
    private static Image[][] eyeImage;
    private static Image[][] eyeImage2;
    private static Image mouthImage;
    private static int[][] targetX;
    private static int[][] targetY;
    private static int[][] headX;
    /**
     * Per-expression, per-character offsets that drawFace2 adds to the mouth position for nonzero
     * expressions. headX supplies x and this supplies y.
     */
    private static int[][] columnOffsets;
    private static int cloudCount;
    /**
     * Per-slot link endpoints and parameters, all sized together by initSlots and filled by
     * setSlot.
     */
    private static int[] entityLinksFrom;
    private static int[] entityLinksTo;
    private static int[] cloudSpeeds;
    private static int[] cloudRadius;
    private static int[] cloudRadius2;
    private static int[] linkSpeeds;
    private static boolean[] entityVisibility;
    private static boolean[] entitysActive;
    /**
     * World coordinates in 16.16 fixed point. setShapePoints writes five consecutive entries per
     * shape: center, up, down, left, right.
     */
    private static int[] posX;
    private static int[] posY;
    /**
     * Positions from the last layout. drawFace2 compares posX[0] against prevX[0] to pick the eye
     * direction for shape 0.
     */
    private static int[] prevX;
    private static int[] prevY;
    private static int[] flags;
    private static int bonus2;
    private static int currentCharacter;
    private static int rotate;
    private static int messageState;
    private static int messageKind;
    private static int messageLines;
    private static int messageScroll;
    private static long messageStartTime;
    private static int messageProgress;
    private static String messageText;
    private static boolean repeatMode;
    private static int faceScale;
    private static int faceOpacity;
    private static int menuItemFocus;
    private static int mapCursorX;
    private static int mapCursorX2;
    private static int mapCursorY;
    private static int mapCursorY2;
    private static int mapTargetX;
    private static int mapTargetY;
    private static int mapLayerCount;
    private static boolean mapInvert;
    private static boolean mapCircle;
    private static Image mapImage3;
    private static Image mapImage;
    private static Image mapImage2;
    private static boolean invertBg;
    private static boolean renderStars;
    private static boolean showHUD;
    private static int shakeX;
    private static int shakeY;
    private static int bgColor;
    private static int bgImage;
    private static String[] appLabels;
    private static long labelHashOffset;
    /**
     * Each labelCheck value is compared with hashString(appLabels[n]) - labelHashOffset before a
     * method does its work.
     */
    private static int labelCheck2;
    private static int labelCheck4;
    private static int labelCheck6;
    private static long labelCheck7;
    private static int labelCheck8;
    private static long labelCheck11;
    private static int labelCheck12;
    private static long labelCheck13;
    private static long labelCheck19;
    private static String[] keyStrings;
    private static long keyHashOffset;
    /**
     * Each keyCheck value is compared with hashStringKey(keyStrings[n]) - keyHashOffset, and a
     * method returns early on mismatch.
     */
    private static long keyCheck3 = 19526;
    private static int keyCheck4 = 337966546;
    private static int keyCheck6 = 3172254;
    private static int keyCheck8 = -106482985;
    private static long keyCheck9 = 1610905478;
    private static int keyCheck10 = 1333439271;
    private static long keyCheck11 = -1480140048;
    private static int keyCheck18 = -118880052;

    /**
     * Executes opcodes from position until opcode 0 or the end of data. It returns the index just
     * after the stopping opcode, so the caller can resume there. With hideEffects set, opcode 6
     * plays no sound and opcode 8 does not pause, which lets a script be run through in one call.
     */
    private static int runScript(int[] data, int position, boolean hideEffects) {
        // Integrity checks: stop when the stored hashes no longer match
        if ( keyCheck3 != hashStringKey (keyStrings[3]) - keyHashOffset ) {
            // 0 is returned rather than the position, so a caller resuming from the result
            // restarts at the start of data.
            return 0;
        }
        if ( labelCheck7 != hashString (appLabels[7]) - labelHashOffset ) {
            return 0;
        }

        // Each opcode is followed by its own operands, and each case advances position past
        // exactly the words it reads.
        while ( position < data.length ) {
            switch ( data[position] ) {
                case 0:
                return position + 1;
                case 1:
                visualEffectsPlaying = true;
                // A wait. Operand 50, for example, sets effectTimer to 500 past getGameTime().
                effectTimer = getGameTime() + data[position + 1] * 10;
                position += 2;
                break;
                case 2:
                visualEffectsPlaying = true;
                updateFlag = true;
                ++position;
                break;

                case 3:
                // In map mode (menuSelection 3) only operands 6 (map target) and 5 (origin 0,0)
                // act. Every operand consumes 2 words here.
                if ( menuSelection == 3 ) {
                    if ( data[position + 1] == 6 ) {
                        setOrigin (mapTargetX, mapTargetY);
                    }
                    if ( data[position + 1] == 5 ) {
                        setOrigin (0, 0);
                    }
                    position += 2;
                    break;
                }

                // Picks a scroll target. 0 is entity 0; 1 is entity 6 if hasSaveSlot, else entity
                // 0; 5 is the anchor. Any other value is itself an x coordinate followed by a y
                // word. For example, 40, 30 gives scrollX = adjustX(40 << 16) and scrollY = 30 <<
                // 16, and the opcode takes 3 words.
                switch ( data[position + 1] ) {
                    case 0:
                    scrollX = posX[0];
                    scrollY = posY[0];

                    position += 2;
                    break;

                    case 1:
                    if ( hasSaveSlot ) {
                        scrollX = posX[6];
                        scrollY = posY[6];
                    } else {
                        scrollX = posX[0];
                        scrollY = posY[0];
                    }
                    position += 2;
                    break;

                    case 5:
                    scrollX = anchorX;
                    scrollY = anchorY;
                    position += 2;
                    break;

                    default:
                    scrollX = adjustX (data[position + 1] << 16);
                    scrollY = data[position + 2] << 16;

                    position += 3;
                    break;
                }
                // Reached for every non-map target, so the view moves immediately to the new
                // scroll values.
                scrollTo (scrollX, scrollY);
                break;

                case 4:
                // Same targets as opcode 3, but this only records scrollX/scrollY without calling
                // scrollTo; in map mode it calls centerOn instead of setOrigin.
                hasSave = true;

                if ( menuSelection == 3 ) {
                    if ( data[position + 1] == 6 ) {
                        centerOn (mapTargetX, mapTargetY);
                    }
                    if ( data[position + 1] == 5 ) {
                        centerOn (0, 0);
                    }
                    position += 2;
                    visualEffectsPlaying = true;
                    break;
                }

                switch ( data[position + 1] ) {
                    case 0:
                    scrollX = posX[0];
                    scrollY = posY[0];

                    position += 2;
                    break;

                    case 1:
                    if ( hasSaveSlot ) {
                        scrollX = posX[6];
                        scrollY = posY[6];
                    } else {
                        scrollX = posX[0];
                        scrollY = posY[0];
                    }
                    position += 2;
                    break;

                    case 5:
                    scrollX = anchorX;
                    scrollY = anchorY;
                    position += 2;
                    break;

                    default:
                    scrollX = adjustX (data[position + 1] << 16);
                    scrollY = data[position + 2] << 16;

                    position += 3;
                    break;
                }

                visualEffectsPlaying = true;
                break;

                case 5:
                String text = getString (data[position + 1]);
                int v = data[position + 2];
                // Box height of the message being replaced: 12 plus 16 per line. It is computed
                // before messageLines is overwritten.
                int oldLen = 12 + (messageLines << 4);
                messageKind = v;

                // Wrapping at width 141 gives the line count that sizes the new box.
                messageLines = wrapText (141, text, 1).length;
                messageText = text;

                messageStartTime = getGameTime ();
                // If a box is already open, its start time is moved back in proportion to the
                // heights, so the box does not restart its animation. Going from 2 lines (44) to 3
                // lines (60) moves it back 400 * 44 / 60 = 293.
                if ( messageState == 1 ) {
                    int newLen = 12 + (messageLines << 4);
                    messageStartTime -= (long) ((400 * oldLen) / newLen);
                }
                messageState = 1;
                messageScroll = 0;
                messageProgress = 0;
                repeatMode = false;
                messageVisible = true;
                visualEffectsPlaying = true;
                position += 3;
                break;

                case 6:
                // Operand 1 is the character index and operand 2 the expression. An
                // expressionSounds entry of -1 means that expression plays no sound.
                buttonStates[data[position + 1]] = data[position + 2];
                if ( expressionSounds[data[position + 2]] != -1 && !hideEffects ) {
                    requestPlay (expressionSounds[data[position + 2]], 1);
                }
                position += 3;
                break;

                case 7:
                // In mode 5 the operands are per-mille of the 176x208 screen: 500, 250 gives
                // shakeX 88 and shakeY 52. Otherwise the shape is laid out only for character 0.
                if ( menuSelection == 5 ) {
                    shakeX = 176 * data[position + 2] / 1000;
                    shakeY = 208 * data[position + 3] / 1000;
                } else {
                    if ( currentCharacter == 0 ) {
                        if ( data[position + 1] == 0 ) {
                            // Operand 1 equal to 0 lays out shape 0 with arms of 12 << 16; any
                            // other value lays out shape 6 with arms of 20 << 16.
                            setShapePoints (adjustX (data[position + 2] << 16), data[position + 3] << 16, 0, 786432);
                        } else {
                            setShapePoints (adjustX (data[position + 2] << 16), data[position + 3] << 16, 6, 1310720);
                        }
                    }
                }
                position += 4;
                break;

                case 8:
                // Returning here suspends the script until the caller resumes at the returned
                // position after state 6 ends. When hideEffects is set, the opcode is skipped and
                // execution continues.
                if ( !hideEffects ) {
                    scriptPaused = true;
                    changeState (6, data[position + 1]);
                    position += 2;
                    return position;
                }
                position += 2;
                break;

                case 9:
                // Switches the scene mode and closes any open message. Mode 3 reads three extra
                // words: x, y and a map flag, so it takes 5 words in all.
                menuSelection = data[position + 1];

                messageState = 0;

                switch ( menuSelection ) {
                    case 0:
                    initParticles (2, 12, 128, 64);
                    swapStateSet (0);

                    // Re-lays shape 6 around its current center, which also copies positions into
                    // prevX/prevY, and resets the face to full scale and opacity.
                    setShapePoints (posX[6], posY[6], 6, 1310720);
                    faceOpacity = 100;

                    faceScale = 100;
                    break;

                    case 1:
                    if ( !hasSaveSlot ) {
                        swapStateSet (1);
                    }
                    break;

                    case 3:
                    int x = 100 * data[position + 2] / 100;
                    int y = 100 * data[position + 3] / 100;
                    int isMap = data[position + 4];
                    mapCursorX = mapCursorX2 = mapCursorY = mapCursorY2 = 0;
                    mapInvert = true;
                    mapTargetX = x;
                    mapTargetY = y;
                    mapLayerCount = 1;
                    // A negative map flag skips the planet image and turns the circle off. Each
                    // image is loaded only once and kept for later visits.
                    if ( isMap >= 0 ) {
                        if ( mapImage2 == null ) {
                            mapImage2 = loadImage ("planet.pim", "planet.ppl");
                        }
                        mapCircle = true;
                    } else {
                        mapCircle = false;
                    }

                    if ( mapImage == null ) {
                        mapImage = loadImage ("ship.pim", "ship.ppl");
                    }
                    if ( mapImage3 == null ) {
                        mapImage3 = loadImage ("pointer.pim", "pointer.ppl");
                    }

                    initParticles (1, 150, 352, 416);
                    position += 3;
                    break;

                    case 4:
                    initParticles (1, 50, 176, 208);
                    break;
                }
                position += 2;
                break;

                case 10:
                messageState = 0;
                messageVisible = false;

                ++position;
                break;

                case 11:
                letterbox = data[position + 1] == 1;
                position += 2;
                break;

                case 12:
                if ( menuSelection == 3 ) {
                    // Operand 1 switches the value on and any other value switches it off. Only
                    // modes 3 and 0 use it, but both words are consumed in any mode.
                    mapLayerCount = data[position + 1] == 1 ? 1 : 0;
                }
                if ( menuSelection == 0 ) {
                    menuItemFocus = data[position + 1] == 1 ? 1 : 0;
                }
                position += 2;
                break;

                case 13:
                // Operand 5 selects mapInvert; any other selector sets mapCircle.
                if ( data[position + 1] == 5 ) {
                    mapInvert = data[position + 2] == 1;
                } else {
                    mapCircle = data[position + 2] == 1;
                }
                position += 3;
                break;

                case 14:
                invertBg = data[position + 1] == 1;
                position += 2;
                break;

                case 15:
                renderStars = data[position + 1] == 1;
                position += 2;
                break;

                case 16:
                showHUD = data[position + 1] == 1;
                position += 2;
                break;

                case 17:
                bgColor = data[position + 1];
                position += 2;
                break;

                case 19:
                bgImage = data[position + 1];
                position += 2;
                break;

                // Unknown opcodes, including 18, advance only one word, so any operands they have
                // would be read as opcodes.
                default:
                position++;
                break;
            }
        }
        return position;
    }

    /**
     * Loads the neutral eye variants, coin frames and mouths once each. An array is built only
     * while its field is null, so repeated calls only redo the checks. Index 0 of every pair is
     * the Wiz image and index 1 the Waz image, matching the character index drawFace2 computes.
     */
    private static void loadFaceImages() {
        if ( keyCheck18 != hashStringKey (keyStrings[18]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck11 != hashString (appLabels[11]) - labelHashOffset ) {
            return;
        }

        if ( eye_left == null ) {
            eye_left = new Image[2];
            eye_left[0] = loadImage ("eyeLWiz.pim", "eyeLWiz.ppl");
            eye_left[1] = loadImage ("eyeLWaz.pim", "eyeLWaz.ppl");
        }
        if ( eye_right == null ) {
            eye_right = new Image[2];
            eye_right[0] = loadImage ("eyeRWiz.pim", "eyeRWiz.ppl");
            eye_right[1] = loadImage ("eyeRWaz.pim", "eyeRWaz.ppl");
        }
        if ( eye_middle == null ) {
            eye_middle = new Image[2];
            eye_middle[0] = loadImage ("eyeMWiz.pim", "eyeMWiz.ppl");
            eye_middle[1] = loadImage ("eyeMWaz.pim", "eyeMWaz.ppl");
        }
        if ( coin == null ) {
            coin = new Image[2];
            coin[0] = loadImage ("eyeCWiz.pim", "eyeCWiz.ppl");
            coin[1] = loadImage ("eyeCWaz.pim", "eyeCWaz.ppl");
        }
        if ( mouthImage == null ) {
            mouthImage = loadImage ("mouth.pim", "mouth.ppl");
        }
        if ( mouthImages == null ) {
            mouthImages = new Image[8][];
            // Eight mouths, one per expression number stored in buttonStates.
            for ( int i = 0; i < mouthImages.length; ++i ) {
                mouthImages[i] = new Image[2];
                mouthImages[i][0] = loadImage (new StringBuffer ("mouthWiz_").append (i).append (".pim").toString (),
                new StringBuffer ("mouthWiz_").append (i).append (".ppl").toString ());
                mouthImages[i][1] = loadImage (new StringBuffer ("mouthWaz_").append (i).append (".pim").toString (),
                new StringBuffer ("mouthWaz_").append (i).append (".ppl").toString ());
            }
        }
    }

    /**
     * Fills expression eye frames 1 to 7 and their "C" variants for both characters. eyeImage2 is
     * built only in the same pass as eyeImage, so both are set together.
     */
    private static void loadEyeFrames() {
        if ( keyCheck6 != hashStringKey (keyStrings[6]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck8 != hashString (appLabels[8]) - labelHashOffset ) {
            return;
        }

        if ( eyeImage == null ) {
            eyeImage = new Image[8][];
            for ( int i = 1; i < eyeImage.length; ++i ) {
                eyeImage[i] = new Image[2];
                eyeImage[i][0] = loadImage (new StringBuffer ("eyesWiz_").append (i).append (".pim").toString (),
                new StringBuffer ("eyesWiz_").append (i).append (".ppl").toString ());
                eyeImage[i][1] = loadImage (new StringBuffer ("eyesWaz_").append (i).append (".pim").toString (),
                new StringBuffer ("eyesWaz_").append (i).append (".ppl").toString ());
            }

            eyeImage2 = new Image[8][];
            for ( int i = 1; i < eyeImage2.length; ++i ) {
                eyeImage2[i] = new Image[2];
                eyeImage2[i][0] = loadImage (new StringBuffer ("eyesWiz_C").append (i).append (".pim").toString (),
                new StringBuffer ("eyesWiz_C").append (i).append (".ppl").toString ());
                eyeImage2[i][1] = loadImage (new StringBuffer ("eyesWaz_C").append (i).append (".pim").toString (),
                new StringBuffer ("eyesWaz_C").append (i).append (".ppl").toString ());
            }
        }
    }

    /**
     * Lays out a cross of five points starting at start: center, then up, down, left and right,
     * each length away in 16.16 units. For example, start 6 fills indices 6 to 10, which drawFace2
     * later reads as shape..shape+4.
     */
    private static void setShapePoints(int ax, int ay, int start, int length) {
        if ( keyCheck11 != hashStringKey (keyStrings[11]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck13 != hashString (appLabels[13]) - labelHashOffset ) {
            return;
        }

        posX[start+0] = ax; posY[start+0] = ay;
        posX[start+1] = ax; posY[start+1] = ay-length;
        posX[start+2] = ax; posY[start+2] = ay+length;
        posX[start+3] = ax-length; posY[start+3] = ay;
        posX[start+4] = ax+length; posY[start+4] = ay;
        // Copying into prevX/prevY makes the next drawFace2 see no horizontal movement, so shape 0
        // faces forward.
        for ( int i = start; i < start+5; i++ ) {
            prevX[i] = posX[i];
            prevY[i] = posY[i];
        }
    }

    private static void releaseSlot16() {
        if ( keyCheck9 != hashStringKey (keyStrings[9]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck6 != hashString (appLabels[6]) - labelHashOffset ) {
            return;
        }

        // Slot 16 is handled on its own: the flags entry at its target gets back the value held in
        // savedSlot. Setting savedSlot to -1 makes drawFace2 return to expression mouths.
        entitysActive[16] = false;
        entityVisibility[16] = false;
        flags[entityLinksTo[16]] = savedSlot;
        savedSlot = -1;
        // Reads entityLinksTo[16] before the next line clears it. entityLinksTo[16] must be a
        // valid flags index when this runs, because -1 would throw.
        savedSlotIndex = entityLinksTo[16];
        entityLinksTo[16] = -1;
    }

    /**
     * Derives dragStartY from dragStartY2 only when it is positive; 250 gives 100 + 50 = 150,
     * otherwise the previous value stays. It then draws shape 0 with a packed value: dragStartY in
     * the high 16 bits plus dragDeltaX, or 0 when bit 0 of nextKeyMask is set.
     */
    private static void updateBounce() {
        if ( keyCheck8 != hashStringKey (keyStrings[8]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck19 != hashString (appLabels[19]) - labelHashOffset ) {
            return;
        }

        if ( dragStartY2 > 0 )
        dragStartY = (100 + 100 * dragStartY2 / 500);

        if ( (nextKeyMask & 1) > 0 ) {
            drawFace2 (0, 0, false);
        } else {
            drawFace2 (0, (dragStartY << 16) + dragDeltaX, false);
        }
    }

    /**
     * Draws one face centered on posX/posY[shape]. The four arm distances become the radii of four
     * quarter ellipses, first in black and enlarged, then in the fill color. Eyes and mouth are
     * added when visible. The color argument only survives for index 1.
     */
    private static void drawFace2(int shape, int color, boolean invert) {
        if ( keyCheck18 != hashStringKey (keyStrings[18]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck2 != hashString (appLabels[2]) - labelHashOffset ) {
            return;
        }

        int index = 0;
        // Character index: shapes above 0 always use 1, and shape 0 uses 1 only when
        // currentCharacter is 1. The index selects sprite variants, eye spacing and the
        // buttonStates and cross_type3 entries.
        if ( shape > 0 || (shape == 0 && currentCharacter == 1) ) {
            index = 1;
        }

        // For index 0 the color argument is replaced. When bonus2 is -1 it becomes 100 + 155 *
        // dragStartY2 / 500 masked to 8 bits, e.g. 250 gives 177 and 500 gives 255.
        if ( index == 0 ) {
            // cross_type4 is the eye distance from the center before scaling: 18 pixels for index
            // 0 and 13 for index 1.
            cross_type4 = 18;
            color = 255;

            if ( bonus2 == -1 ) {
                color = (100 + 155 * dragStartY2 / 500) & 0xFF;
            }
        } else {
            cross_type4 = 13;
        }


        int ax = worldToScreenX (posX[shape]);
        int ay = worldToScreenY (posY[shape]);

        int[] r = new int[4];

        // find right direction to draw
        if ( rotate > 45 && rotate < 315 ) {
            if ( rotate >= 45 && rotate <= 135 ) {
                r[0] = (posX[shape] - posX[shape + 3]) >> 16;
                r[1] = (posY[shape] - posY[shape + 1]) >> 16;
                r[2] = (posX[shape + 4] - posX[shape]) >> 16;
                r[3] = (posY[shape + 2] - posY[shape]) >> 16;
            } else if ( rotate >= 135 && rotate <= 225 ) {
                r[0] = (posY[shape + 2] - posY[shape]) >> 16;
                r[1] = (posX[shape] - posX[shape + 3]) >> 16;
                r[2] = (posY[shape] - posY[shape + 1]) >> 16;
                r[3] = (posX[shape + 4] - posX[shape]) >> 16;
            } else {
                r[0] = (posX[shape + 4] - posX[shape]) >> 16;
                r[1] = (posY[shape + 2] - posY[shape]) >> 16;
                r[2] = (posX[shape] - posX[shape + 3]) >> 16;
                r[3] = (posY[shape] - posY[shape + 1]) >> 16;
            }
        } else {
            r[0] = (posY[shape] - posY[shape + 1]) >> 16;
            r[1] = (posX[shape + 4] - posX[shape]) >> 16;
            r[2] = (posY[shape + 2] - posY[shape]) >> 16;
            r[3] = (posX[shape] - posX[shape + 3]) >> 16;
        }

        for ( int i = 0; i < 4; i++ ) {
            // Percentage scale: a radius of 20 at faceScale 50 becomes 10.
            r[i] = (faceScale * r[i]) / 100;
        }

        int[] d = new int[4];
        for ( int i = 0; i < 4; i++ ) d[i] = r[i] << 1;


        // Each fill is a full ellipse clipped to one quadrant around (ax, ay), so the outline
        // joins four halves of different radii. The black pass adds 3 pixels on each side to leave
        // a border, and the clip extent of 200 reaches past the screen edge.
        setColor (0x000);
        setClipRect (ax, 0, 200, ay);
        fillArcShape (ax - r[1] - 3, ay - r[0] - 3, d[1] + 6, d[0] + 6, 0, 360);
        setClipRect (0, 0, ax, ay);
        fillArcShape (ax - r[3] - 3, ay - r[0] - 3, d[3] + 6, d[0] + 6, 90, 360);
        setClipRect (0, ay, ax, 200);
        fillArcShape (ax - r[3] - 3, ay - r[2] - 3, d[3] + 6, d[2] + 6, 180, 360);
        setClipRect (ax, ay, 200, 200);
        fillArcShape (ax - r[1] - 3, ay - r[2] - 3, d[1] + 6, d[2] + 6, 270, 360);

        setColor (color);
        setClipRect (ax, 0, 200, ay);
        fillArcShape (ax - r[1], ay - r[0], r[1] << 1, r[0] << 1, 0, 360);
        setClipRect (0, 0, ax, ay);
        fillArcShape (ax - r[3], ay - r[0], r[3] << 1, r[0] << 1, 90, 360);
        setClipRect (0, ay, ax, 200);
        fillArcShape (ax - r[3], ay - r[2], r[3] << 1, r[2] << 1, 180, 360);
        setClipRect (ax, ay, 200, 200);
        fillArcShape (ax - r[1], ay - r[2], r[1] << 1, r[2] << 1, 270, 360);

        // Restores the full 176x208 clip so later drawing is not confined to the last quadrant.
        setClipRect (0, 0, 176, 208);


        // Features are drawn only when the face is more than half opaque and dragStartY2 is
        // positive. invert draws them at angle 0 instead of the current angle.
        if ( faceOpacity > 50 && dragStartY2 > 0 ) {
            int v = angle;
            if ( invert )
            {
                v = 0;
            }


            if ( savedSlot >= 0 ) {
                Image tmp1;
                drawImageAt (tmp1 = mouthImage, ax - tmp1.getWidth () / 2, ay - tmp1.getHeight () / 2);
            } else {
                Image tmp;
                tmp = mouthImages[buttonStates[index]][index];
                if ( buttonStates[index] > 0 ) {
                    drawImageAt (tmp, ax - tmp.getWidth () / 2 + headX[buttonStates[index]][index], ay - tmp.getHeight () / 2 + columnOffsets[buttonStates[index]][index]);
                } else {
                    // The neutral mouth sits 6 pixels at full scale from the center along angle v
                    // + 90. cosScaled and sinScaled results are divided by 1000, so they act as
                    // per-thousand factors.
                    int st = (6 * faceScale / 100);
                    int sx = ax + st * cosScaled (v + 90) / 1000;
                    int sy = ay + st * sinScaled (v + 90) / 1000;
                    drawImageAt (tmp, sx - tmp.getWidth () / 2, sy - tmp.getHeight () / 2);
                }
            }

            if ( buttonStates[index] == 0 ) {

                Image tmp = eye_middle[index];
                // Shapes other than 0 look toward entity 0 when more than 22 units away
                // horizontally. Shape 0 looks in the direction it moved by more than 1 unit since
                // its last layout.
                if ( shape > 0 ) {
                    if ( posX[0] + (22 << 16) < posX[shape] ) {
                        tmp = eye_left[index];
                    }
                    if ( posX[0] - (22 << 16) > posX[shape] ) {
                        tmp = eye_right[index];
                    }
                } else {
                    if ( posX[shape] + (1 << 16) < prevX[shape] ) {
                        tmp = eye_left[index];
                    }
                    if ( posX[shape] - (1 << 16) > prevX[shape] ) {
                        tmp = eye_right[index];
                    }
                }

                if ( cross_type3[index] > 0 ) {
                    tmp = coin[index];
                }

                int st = (cross_type4 * faceScale / 100);

                // The two eyes sit at v - 115 and v - 65, which is 25 degrees either side of v -
                // 90. At full scale they are cross_type4 pixels out: 18 for index 0.
                int sx = ax + st * cosScaled (v - 115) / 1000;
                int sy = ay + st * sinScaled (v - 115) / 1000;
                drawImageAt (tmp, sx - tmp.getWidth () / 2, sy - tmp.getHeight () / 2);

                sx = ax + st * cosScaled (v - 65) / 1000;
                sy = ay + st * sinScaled (v - 65) / 1000;

                drawImageAt (tmp, sx - tmp.getWidth () / 2, sy - tmp.getHeight () / 2);
            } else {
                int st = (cross_type4 * faceScale / 100);
                Image tmp = eyeImage[buttonStates[index]][index];
                if ( cross_type3[index] > 0 ) {
                    tmp = eyeImage2[buttonStates[index]][index];
                }
                // Nonzero expressions use one combined eye frame, placed st pixels above the
                // center and shifted by the per-expression targetX/targetY offsets.
                drawImageAt (tmp, ax - tmp.getWidth () / 2 + targetX[buttonStates[index]][index], ay - st - tmp.getHeight () / 2
                + targetY[buttonStates[index]][index]);
            }

            // Runs after the image choice. A count started at 3 shows the coin or "C" frame on the
            // next three draws (3, 2, 1), and the normal frames return at 0. A new count starts
            // when nextRandomByte() % 50 equals the index.
            if ( cross_type3[index] > 0 || (nextRandomByte () % 50 == index) ) {
                if ( cross_type3[index] > 0 ) {
                    --cross_type3[index];
                } else {
                    cross_type3[index] = 3;
                }
            }
        }
    }

    /**
     * Replaces every slot array with a fresh one of length count, so all earlier slot data is
     * dropped. Slots start inactive with endpoints 0. count must exceed 16 before releaseSlot16 or
     * releaseMatchingSlots can index slot 16.
     */
    private static void initSlots(int count) {
        if ( keyCheck10 != hashStringKey (keyStrings[10]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck13 != hashString (appLabels[13]) - labelHashOffset ) {
            return;
        }

        cloudCount = count;
        entityLinksFrom = new int[count];
        entityLinksTo = new int[count];
        cloudSpeeds = new int[count];
        cloudRadius = new int[count];
        cloudRadius2 = new int[count];
        linkSpeeds = new int[count];
        entitysActive = new boolean[count];
        entityVisibility = new boolean[count];
    }

    private static void setSlot (int slot, int from, int to, int strenght ,int radius, int cloudSpeed ,  boolean slotOn , boolean visible ) {
        if ( keyCheck4 != hashStringKey (keyStrings[4]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck4 != hashString (appLabels[4]) - labelHashOffset ) {
            return;
        }

        // Fills one slot created by initSlots; slot must be below cloudCount. Alongside the radius
        // it stores multiplyFixed(radius, radius).
        entityLinksFrom[slot] = from;
        entityLinksTo[slot] = to;
        cloudSpeeds[slot] = strenght;
        cloudRadius[slot] = radius;
        cloudRadius2[slot] = multiplyFixed (radius, radius);
        linkSpeeds[slot] = cloudSpeed;
        entitysActive[slot] = visible;
        entityVisibility[slot] = slotOn;
    }

    private static void releaseMatchingSlots(int saved) {
        if ( keyCheck6 != hashStringKey (keyStrings[6]) - keyHashOffset ) {
            return;
        }
        if ( labelCheck12 != hashString (appLabels[12]) - labelHashOffset ) {
            return;
        }

        // Deactivates every active slot with either endpoint equal to saved. If slot 16's target
        // shares an endpoint with such a slot, releaseSlot16 restores the saved flags value.
        for ( int i = 0; i < cloudCount; ++i ) {
            if ( entitysActive[i] && (entityLinksFrom[i] == saved || entityLinksTo[i] == saved) ) {
                entitysActive[i] = false;

                if ( entityLinksTo[16] == entityLinksFrom[i] || entityLinksTo[16] == entityLinksTo[i] ) {
                    releaseSlot16 ();
                }
            }
        }
    }
}
