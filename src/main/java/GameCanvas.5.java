import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance;
   public static int frameTick = 0;
   public static int lastKey = 0;
   public static int keyRepeat = 0;
   public static final short[][] keyMap = {{53, -5, -6}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
         {55}, {57}};
   private static byte[] dataBytes;
   private static byte[] paletteBytes;
   public static boolean soundOn = true;
   private static long lastTick;
   private static boolean[] keysDown;
   private static boolean[] keysPressed;
   private static boolean[] keysReleased;
   private static int[] keyTimers;
   private static Player[] players;
   public static int currentSound;
   public static boolean showLoading = false;
   public static byte[][] resourceData;
   public static int frameCount = 0;
   private static int[] lookupTable = new int[256];
   public static Image[] textImages;
   public static Graphics graphics;
   public static int currentState;
   public static int previousState = -1;
   public static int nextState;
   public static int stateParam;
   public static int[] menuItems;
   public static int[] menuX;
   public static int[] menuY;
   public static int[][] animFrames;
   public static int[][] frameOffsets;
   public static int[][] layerData;
   public static String pressKeyText;
   public static int lineWidth;
   public static int lineCount;
   public static boolean showControls;
   public static boolean introSkipped = false;
   public static int introStep = 1;
   public static boolean continueStory;
   public static int[] script;
   public static int scriptPos;
   public static boolean scriptHasChoice;
   public static boolean choiceAccepted;
   public static int scriptBackground;
   public static int returnState;
   public static boolean scriptSuspended;
   public static int scaleFixed;
   public static long waitUntil;
   public static boolean waitingForText;
   public static boolean waitingForKey;
   public static boolean waiting;
   public static boolean letterbox;
   public static int scriptMode;
   public static int targetX;
   public static int targetY;
   public static int originX;
   public static int originY;
   public static boolean onMainMap;
   public static boolean moving;
   public static int[] expressionSounds = {-1, -1, -1, -1, -1, -1, -1, -1};
   public static int menuType = 0;
   public static Image logoImage;
   public static Image subLogoImage;
   public static boolean skipTitle = false;
   public static int transitionTarget;
   public static long transitionStart;
   public static int transitionDuration;
   public static int transitionType;
   public static boolean transitionDone = true;
   public static int transitionProgress;
   public static int viewX;
   public static int viewY;
   public static int viewDepth;
   public static int angle;
   public static int ingameScripts;
   public static int[] expressions = new int[2];
   public static Image[] leftEyeImages = null;
   public static Image[] middleEyeImages = null;
   public static Image[] rightEyeImages = null;
   public static Image[] centerEyeImages = null;
   public static Image[][] mouthImages = (Image[][]) null;
   public static Image[][] eyesImages = (Image[][]) null;
   public static Image[][] altEyesImages = (Image[][]) null;
   public static Image mouthImage = null;
   public static int[] spotX;
   public static int[] spotY;
   public static int[] spotScripts;
   public static byte[] spotTypes;
   public static int[] spotWidth;
   public static int[] spotHeight;
   public static int[] spotFrame;
   public static int[] spotState;
   public static int mapHeight;
   public static boolean storyFlipped = false;
   public static int chapter = 0;
   public static int background = -1;
   public static int scrollX;
   public static int scrollY;
   public static int scrollSpeedX;
   public static int scrollSpeedY;
   public static int scrollTargetX;
   public static int scrollTargetY;
   public static int cursorX;
   public static int cursorY;
   public static int cursorFrame;
   public static boolean textDone;
   public static boolean resumeGame = false;
   public static int language = 0;
   public static int scale = 72;
   public static boolean redrawAll = true;
   public static int fadeLevel = 100;
   public static short[] mapAnimation;
   public static Image closeupImage = null;
   public static Image[] closeupFrames = null;
   public static int menuSelection;
   public static int mapHighlight = 0;
   public static String[] storyTitles;
   public static String[] storyTexts;
   public static boolean hideGuide = false;
   public static int closeupHighlight;
   public static boolean heroVisible;
   public static boolean guideVisible;
   public static boolean leftFaceVisible = true;
   public static boolean rightFaceVisible = true;
   public static boolean bubbleVisible = false;
   public static int bubbleX = 59;
   public static int bubbleY = 140;
   public static int faceMode = 0;
   public static int speakerMode = 0;

   public static final void initStory(int param) {
      pollKeys();
      // After chapter 24 the story wraps: chapter resets to 0 and storyFlipped toggles.
      if (chapter >= 25) {
         storyFlipped = !storyFlipped;
         chapter = 0;
         stopSounds();
         setState(7, 0);
         return;
      }
      if (background != 0) {
         resetBackground();
      }
      if (showControls) {
         showControls = false;
         playScript("intro0controls.bms", spotX[0], spotY[0]);
      }
      introSkipped = false;
      if (param == 10) {
         if (resumeGame) {
            introSkipped = true;
            introStep = 1;
            centerView(spotX[6], mapHeight / 2, 0);
         } else if (continueStory) {
            continueStory = false;
            playScript("continueStory.bms", spotX[0], spotY[0]);
            introSkipped = true;
         } else {
            playScript(new StringBuffer().append("intro").append(chapter).append(".bms").toString(), spotX[0], spotY[0]);
            // The controls script is queued here and played at the start of the next initStory.
            if (chapter == 0) {
               showControls = true;
            }
         }
      }
      menuSelection = 0;
      redrawAll = true;
      configureView(2, 12, 92, 46);
      if (textImages[3] == null) {
         loadTextImages(3, (short) -18738, (short) 31517, (short) -14732, (byte) 4, (short) -30552, 1, -2);
      }
      loadMap();
      loadFaceImages();
      if (storyTitles == null) {
         storyTitles = loadStrings(6, -1);
         storyTexts = loadStrings(7, -1);
      }
      if (!hideGuide) {
         playMusic(2);
      }
   }

   public static final void exitStory() {
      // Entering state 5 (the script state, see startScript) keeps the story's music and images,
      // because the script returns here.
      if (nextState != 5) {
         playMusic(-1);
         releaseStory();
         freeImages(3);
         collectGarbage();
      }
   }

   public static final void updateScript() {
      long now = currentTime();
      if (!waiting) {
         scriptPos = runScript(script, scriptPos, false);
      } else {
         // Waiting ends only once no text, key or timer is pending and the camera or move has
         // arrived. The flags are cleared after this check, so it ends on the frame after the last
         // one drops.
         if (!waitingForText && !waitingForKey && waitUntil == 0L) {
            if (scriptMode == 3) {
               if (cameraArrived()) {
                  waiting = false;
               }
            } else if (!moving || moveTowards(targetX, targetY, 0, 3276800)) {
               waiting = false;
               moving = false;
            }
         }
         if (waitUntil != 0L && waitUntil < now) {
            waitUntil = 0L;
         }
         if (waitingForKey && isKeyPressed(1)) {
            waitingForKey = false;
         }
         if (waitingForText && textDone) {
            waitingForText = false;
         }
      }
      switch (scriptMode) {
         case 0:
            updateMap();
            if (onMainMap && !hideGuide) {
               drawSpot(6, 13107200, true);
            }
            drawSpot(0, 255, true);
            drawAnimation(mapAnimation);
            break;
         case 1:
            // ease the scale back towards 72
            if (scale != 72) {
               // scaleFixed keeps the scale times 1000 and closes a tenth of the gap each frame;
               // 50000 becomes 52200, so the scale reads 52.
               scaleFixed += (72000 - scaleFixed) / 10;
               scale = scaleFixed / 1000;
            }
            if (angle < 180) {
               angle = 90 * angle / 100;
            } else {
               angle -= 360;
               angle = 90 * angle / 100;
               angle += 360;
            }
            drawJourney(true);
            break;
         case 3:
            updateCloseup();
            break;
         case 4:
            drawBackdrop();
            break;
         case 5:
            updateFace();
            break;
         default:
            break;
      }
      if (letterbox) {
         int unusedIndex = 0;
         setColor(0);
         fillRect(0, 0, 128, 16);
         fillRect(0, 144, 128, 21);
      }
      drawDialogue();
      if (scriptHasChoice) {
         int choice;
         // Choice 2 accepts and the other key declines. The rest of the script then runs with
         // skipping set, so its state changes still apply, but no sounds play and no suspend
         // happens.
         if ((choice = pollChoice(2, 4)) >= 0) {
            choiceAccepted = choice == 2;
            while (scriptPos < script.length) {
               scriptPos = runScript(script, scriptPos, true);
            }
            waiting = false;
         }
      } else if (waitingForKey && pollChoice(2, 3) == 3 || !waitingForKey && pollChoice(-1, 3) == 3) {
         // skip the rest of the script
         while (scriptPos < script.length) {
            scriptPos = runScript(script, scriptPos, true);
         }
         waiting = false;
         setState(6, 100 + returnState);
         return;
      }
      flushScreen();
      // A trailing wait still plays, because the script ends only when past the end and not
      // waiting.
      if (scriptPos >= script.length && !waiting) {
         setState(returnState, 0);
      }
   }

   public static final void enterScript(int param) {
      // Seeds the fixed-point scale so easing starts from the current scale.
      scaleFixed = scale * 1000;
      if (textImages[1] == null) {
         loadTextImages(1, (short) -6024, (short) 9643, (short) -26430, (byte) 3, (short) -10722, 1, -1);
      }
      // Without a script it goes straight back. returnState is not overwritten here, so it is the
      // one from the previous script.
      if (script == null) {
         setState(returnState, 0);
         return;
      }
      // A resumed script (suspended by command 8) keeps its position, return state and view; only
      // a fresh start resets them.
      if (!scriptSuspended) {
         scriptPos = 0;
         choiceAccepted = false;
         returnState = currentState;
         speakerMode = 0;
         scriptBackground = background;
         onMainMap = scriptBackground == 0;
         if (onMainMap) {
            scriptMode = 0;
         } else {
            scriptMode = 1;
         }
         resetScriptView();
         loadEyeImages();
         loadSpeechBubble();
         waiting = false;
         waitUntil = 0L;
         moving = false;
         waitingForText = false;
         waitingForKey = false;
         return;
      }
      scriptSuspended = false;
   }

   public static final void exitScript() {
      // A suspended, unfinished script keeps its images and map so enterScript can resume it.
      // Otherwise everything is dropped and the background saved at entry is restored.
      if (!scriptSuspended || scriptPos >= script.length) {
         scriptSuspended = false;
         script = null;
         releaseCloseup();
         releaseMap();
         releaseSpeechBubble();
         releaseEyeImages();
         freeImages(1);
         closeupImage = null;
         closeupFrames = null;
         collectGarbage();
         setBackground(scriptBackground);
         resetScriptView();
      }
   }

   public static final void resetScriptView() {
      letterbox = false;
      mapHighlight = 0;
      closeupHighlight = 0;
      expressions[0] = 0;
      expressions[1] = 0;
   }

   public static final void playScript(String name, int x, int y) {
      playScript(name, x, y, false);
   }

   public static final void playScript(String name, int x, int y, boolean withChoice) {
      // showLoading is held false while the script loads and is true afterwards, even when loading
      // fails and nothing is started.
      showLoading = false;
      int[] commands = loadScript(name);
      showLoading = true;
      if (commands != null) {
         startScript(commands, x, y, withChoice);
      }
   }

   public static final void playIngameScript(int spot) {
      if (ingameScripts <= 0) {
         return;
      }
      // A spot type of 12 in chapter 3 loads "ingame3-2.bms". The spot's script entry is zeroed
      // afterwards.
      int scriptId = spotTypes[spot] - 10;
      playScript(new StringBuffer().append("ingame").append(chapter).append("-").append(scriptId).append(".bms").toString(), spotX[spot],
            spotY[spot], false);
      spotScripts[spot] = 0;
   }

   public static final void startScript(int[] commands, int x, int y, boolean withChoice) {
      originX = x;
      originY = y;
      scriptHasChoice = withChoice;
      script = commands;
      clearText();
      setState(5, 0);
   }

   // Runs script commands from pos until one has to be waited for; returns the next position.
   public static final int runScript(int[] code, int pos, boolean skipping) {
      while (pos < code.length) {
         switch (code[pos]) {
            // Command 0 ends this frame's run; the next call continues after it.
            case 0:
               return pos + 1;
            case 1:
               // wait for a time in hundredths of a second
               waiting = true;
               // The argument is in hundredths of a second: 150 waits 1500 ms. A waitUntil of 0
               // means no timed wait.
               waitUntil = currentTime() + code[pos + 1] * 10;
               pos += 2;
               continue;
            case 2:
               waiting = true;
               waitingForKey = true;
               pos++;
               continue;
            case 3:
               // jump to a position
               if (scriptMode == 3) {
                  if (code[pos + 1] == 6) {
                     placeGuide();
                  }
                  if (code[pos + 1] == 5) {
                     placeHero(0, 0);
                  }
                  pos += 2;
                  continue;
               }
               // Target codes 0, 1 and 5 take one argument (2 ints in all); any other value is an
               // x coordinate followed by y (3 ints), so an x of 0, 1 or 5 cannot be given
               // literally. Coordinates are shifted left 16 to match the spot positions.
               switch (code[pos + 1]) {
                  case 0:
                     targetX = spotX[0];
                     targetY = spotY[0];
                     pos += 2;
                     break;
                  case 1:
                     if (onMainMap) {
                        targetX = spotX[6];
                        targetY = spotY[6];
                     } else {
                        targetX = spotX[0];
                        targetY = spotY[0];
                     }
                     pos += 2;
                     break;
                  case 5:
                     targetX = originX;
                     targetY = originY;
                     pos += 2;
                     break;
                  default:
                     targetX = toScreenX(code[pos + 1] << 16);
                     targetY = code[pos + 2] << 16;
                     pos += 3;
                     break;
               }
               centerView(targetX, targetY, 0);
               continue;
            case 4:
               // move to a position
               moving = true;
               // In closeup mode the argument only picks the guide (6) or the hero (5), and the
               // command is always 2 ints.
               if (scriptMode == 3) {
                  if (code[pos + 1] == 6) {
                     moveGuide();
                  }
                  if (code[pos + 1] == 5) {
                     moveHero(0, 0);
                  }
                  pos += 2;
                  waiting = true;
                  continue;
               }
               switch (code[pos + 1]) {
                  case 0:
                     targetX = spotX[0];
                     targetY = spotY[0];
                     pos += 2;
                     break;
                  case 1:
                     if (onMainMap) {
                        targetX = spotX[6];
                        targetY = spotY[6];
                     } else {
                        targetX = spotX[0];
                        targetY = spotY[0];
                     }
                     pos += 2;
                     break;
                  case 5:
                     targetX = originX;
                     targetY = originY;
                     pos += 2;
                     break;
                  default:
                     targetX = toScreenX(code[pos + 1] << 16);
                     targetY = code[pos + 2] << 16;
                     pos += 3;
                     break;
               }
               // Unlike command 3, the view is not snapped. updateScript moves towards the target
               // and clears waiting on arrival.
               waiting = true;
               continue;
            case 5:
               {
                  String text;
                  showText(text = getString(code[pos + 1]), code[pos + 2]);
                  waitingForText = true;
                  waiting = true;
                  pos += 3;
                  continue;
               }
            case 6:
               // The slot is 0 or 1 (two expressions). The value indexes the 8 expression sounds,
               // which stay silent while skipping.
               expressions[code[pos + 1]] = code[pos + 2];
               if (expressionSounds[code[pos + 2]] != -1 && !skipping) {
                  playSound(expressionSounds[code[pos + 2]], 1);
               }
               pos += 3;
               continue;
            case 7:
               if (scriptMode == 5) {
                  // Bubble coordinates are thousandths of the 128x160 screen: 500 gives 64, 80.
                  bubbleX = 128 * code[pos + 2] / 1000;
                  bubbleY = 160 * code[pos + 3] / 1000;
               } else if (background == 0) {
                  // On the main map, 0 marks spot 0 and any other value marks spot 6.
                  if (code[pos + 1] == 0) {
                     placeMarker(toScreenX(code[pos + 2] << 16), code[pos + 3] << 16, 0, 786432);
                  } else {
                     placeMarker(toScreenX(code[pos + 2] << 16), code[pos + 3] << 16, 6, 1310720);
                  }
               }
               pos += 4;
               continue;
            case 8:
               if (!skipping) {
                  // Suspends for another state. The returned position is past this command, so a
                  // resumed script continues after it. When skipping, it is passed over.
                  scriptSuspended = true;
                  setState(6, code[pos + 1]);
                  pos += 2;
                  return pos;
               }
               pos += 2;
               continue;
            case 9:
               scriptMode = code[pos + 1];
               clearText();
               switch (scriptMode) {
                  case 0:
                     configureView(2, 12, 92, 46);
                     setBackground(0);
                     placeMarker(spotX[6], spotY[6], 6, 1310720);
                     fadeLevel = 100;
                     scale = 72;
                     break;
                  case 1:
                     if (!onMainMap) {
                        setBackground(1);
                     }
                     break;
                  case 3:
                     // Mode 3 reads three extra ints, so with the pos += 2 below the command is 5
                     // ints long. Its first two are percentages of 72, e.g. 50 gives 36.
                     initCloseup(72 * code[pos + 2] / 100, 72 * code[pos + 3] / 100, code[pos + 4]);
                     configureView(1, 150, 256, 320);
                     pos += 3;
                     break;
                  case 4:
                     configureView(1, 50, 128, 160);
                     break;
                  default:
                     break;
               }
               pos += 2;
               continue;
            case 10:
               clearText();
               waitingForText = false;
               pos++;
               continue;
            case 11:
               letterbox = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 12:
               if (scriptMode == 3) {
                  closeupHighlight = code[pos + 1] == 1 ? 1 : 0;
               }
               if (scriptMode == 0) {
                  mapHighlight = code[pos + 1] == 1 ? 1 : 0;
               }
               pos += 2;
               continue;
            case 13:
               if (code[pos + 1] == 5) {
                  heroVisible = code[pos + 2] == 1;
               } else {
                  guideVisible = code[pos + 2] == 1;
               }
               pos += 3;
               continue;
            case 14:
               leftFaceVisible = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 15:
               rightFaceVisible = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 16:
               bubbleVisible = code[pos + 1] == 1;
               pos += 2;
               continue;
            case 17:
               faceMode = code[pos + 1];
               pos += 2;
               continue;
            case 19:
               speakerMode = code[pos + 1];
               pos += 2;
               continue;
            default:
               continue;
         }
      }
      return pos;
   }

   public static final void updateOptionMenu() {
      int selection;
      if ((selection = getMenuSelection()) >= 0) {
         if (menuType == 0) {
            language = selection;
            stopSounds();
            short[] languageIds;
            loadLanguage((languageIds = new short[]{133, -24943, -9097, 3400, 20266})[language]);
            setState(0, 1);
            return;
         }
         // Entries 1 and 3 of the audio list are the "on" entries.
         soundOn = selection == 1 || selection == 3;
         applySoundSetting();
         setState(1, 0);
      }
   }

   public static final void enterOptionMenu(int type) {
      fadeLevel = 100;
      menuType = type;
      if (menuType == 0) {
         openMenu(new String[]{"flag_uk", "flag_france", "flag_germany", "flag_spain", "flag_italy"}, language);
      }
      if (menuType == 1) {
         openMenu(new String[]{"audio_off", "audio_on", "audio_off", "audio_on"}, 0);
      }
   }

   public static final void closeOptionMenu() {
      fadeLevel = 100;
      releaseMenu();
   }

   public static final void updateTitle() {
      drawBackdrop();
      drawImage(logoImage, 17, 7, 0);
      drawImage(subLogoImage, 24, 94, 0);
      // blink the prompt
      if ((currentTime() & 0x200L) > 0L) {
         drawText(-1000, 146, pressKeyText, 0);
      }
      if (checkKeys(2, -1, true) == 2) {
         // skipTitle makes the next enterTitle go straight to state 2 with 10, after the
         // transition started here.
         skipTitle = true;
         setState(6, 2);
      }
      flushScreen();
   }

   public static final void enterTitle(int param) {
      if (skipTitle) {
         skipTitle = false;
         setState(2, 10);
         return;
      }
      if (pressKeyText == null) {
         pressKeyText = getString(65551);
      }
      logoImage = loadImage("gamelogo.pim", "gamelogo.ppl");
      subLogoImage = loadImage("gamelogo2.pim", "gamelogo2.ppl");
      configureView(1, 50, 128, 160);
      if (textImages[0] == null) {
         loadTextImages(0, (short) -30996, (short) 19263, (short) -2474, (byte) 3, (short) -18294, -1, -1);
      }
      playMusic(-1);
      resumeGame = false;
   }

   public static final void exitTitle() {
      logoImage = null;
      subLogoImage = null;
      freeImages(0);
      collectGarbage();
      playMusic(-1);
   }

   public static final void updateBlank() {
      flushScreen();
   }

   public static final void updateTransition() {
      if (transitionDone) {
         return;
      }
      if (transitionStart == -1L) {
         transitionStart = currentTime();
      }
      int elapsed = (int) (currentTime() - transitionStart);
      int progress = transitionProgress + 1000 * elapsed / transitionDuration;
      // halfway through: switch to the target state, then play the second half
      if (transitionProgress == 0 && progress > 1000) {
         progress = 1000;
         setState(transitionTarget, 1);
      }
      if (progress > 2000) {
         transitionDone = true;
         return;
      }
      switch (transitionType) {
         case 0:
            drawWipeTransition(progress);
            break;
         case 2:
            drawFadeTransition(progress);
            return;
         default:
            break;
      }
   }

   public static final void startTransition(int type) {
      transitionProgress = 0;
      transitionDone = false;
      transitionStart = currentTime();
      int previousTarget = transitionTarget;
      transitionTarget = currentState;
      // values from 100 on carry the target state
      if (type >= 100) {
         transitionTarget = type - 100;
         type = 2;
      }
      transitionType = type;
      transitionDuration = 250;
      if (type == 2) {
         transitionDuration = 150;
      }
      // A target of 6 is never stored; the previous target is kept instead.
      if (transitionTarget == 6) {
         transitionTarget = previousTarget;
      }
   }

   public static final void completeTransition() {
      // The second half starts from 1000, and a start of -1 makes updateTransition restart the
      // clock on its next call.
      transitionProgress = 1000;
      transitionStart = -1L;
   }

   public static final void drawFadeTransition(int progress) {
      int savedColor = getColor();
      setColor(0);
      setClip(0, 0, 128, 160);
      fillRect(0, 0, 128, 160);
      setColor(savedColor);
   }

   public static final void drawWipeTransition(int progress) {
      // edge is progress scaled to the 128-pixel width: 500 gives 64. Black covers everything left
      // of edge.
      int edge = progress * 128 / 1000;
      int savedColor = getColor();
      setColor(0);
      setClip(0, 0, 128, 160);
      fillRect(edge - 128, 0, 128, 160);
      int x = edge + 1;
      // Six strips of widths 6 down to 1, spaced every 8 pixels. They trail the edge in the second
      // half and lead it in the first.
      if (progress > 1000) {
         int offset = 129;
         for (int width = 6; width > 0; width--) {
            fillRect(edge - offset - width, 0, width, 160);
            offset += width + (8 - width);
         }
      } else {
         for (int width = 6; width > 0; width--) {
            fillRect(x, 0, width, 160);
            x += width + (8 - width);
         }
      }
      setColor(savedColor);
   }

   public static final void loadFaceImages() {
      // Each group loads only while null, so repeated calls are cheap. Index 0 holds the Wiz
      // variant and 1 the Waz variant.
      if (leftEyeImages == null) {
         leftEyeImages = new Image[2];
         leftEyeImages[0] = loadImage("eyeLWiz.pim", "eyeLWiz.ppl");
         leftEyeImages[1] = loadImage("eyeLWaz.pim", "eyeLWaz.ppl");
      }
      if (rightEyeImages == null) {
         rightEyeImages = new Image[2];
         rightEyeImages[0] = loadImage("eyeRWiz.pim", "eyeRWiz.ppl");
         rightEyeImages[1] = loadImage("eyeRWaz.pim", "eyeRWaz.ppl");
      }
      if (middleEyeImages == null) {
         middleEyeImages = new Image[2];
         middleEyeImages[0] = loadImage("eyeMWiz.pim", "eyeMWiz.ppl");
         middleEyeImages[1] = loadImage("eyeMWaz.pim", "eyeMWaz.ppl");
      }
      if (centerEyeImages == null) {
         centerEyeImages = new Image[2];
         centerEyeImages[0] = loadImage("eyeCWiz.pim", "eyeCWiz.ppl");
         centerEyeImages[1] = loadImage("eyeCWaz.pim", "eyeCWaz.ppl");
      }
      if (mouthImage == null) {
         mouthImage = loadImage("mouth.pim", "mouth.ppl");
      }
      if (mouthImages == null) {
         mouthImages = new Image[8][];
         for (int i = 0; i < mouthImages.length; i++) {
            mouthImages[i] = new Image[2];
            mouthImages[i][0] = loadImage(new StringBuffer().append("mouthWiz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("mouthWiz_").append(i).append(".ppl").toString());
            mouthImages[i][1] = loadImage(new StringBuffer().append("mouthWaz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("mouthWaz_").append(i).append(".ppl").toString());
         }
      }
   }

   public static final void loadEyeImages() {
      if (eyesImages == null) {
         eyesImages = new Image[8][];
         // Index 0 is left null in both arrays. Both are loaded together, guarded by eyesImages
         // alone.
         for (int i = 1; i < eyesImages.length; i++) {
            eyesImages[i] = new Image[2];
            eyesImages[i][0] = loadImage(new StringBuffer().append("eyesWiz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWiz_").append(i).append(".ppl").toString());
            eyesImages[i][1] = loadImage(new StringBuffer().append("eyesWaz_").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWaz_").append(i).append(".ppl").toString());
         }
         altEyesImages = new Image[8][];
         for (int i = 1; i < altEyesImages.length; i++) {
            altEyesImages[i] = new Image[2];
            altEyesImages[i][0] = loadImage(new StringBuffer().append("eyesWiz_C").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWiz_C").append(i).append(".ppl").toString());
            altEyesImages[i][1] = loadImage(new StringBuffer().append("eyesWaz_C").append(i).append(".pim").toString(),
                  new StringBuffer().append("eyesWaz_C").append(i).append(".ppl").toString());
         }
      }
   }

   public static final void releaseEyeImages() {
      eyesImages = (Image[][]) null;
      altEyesImages = (Image[][]) null;
   }
}
