/*
 * Steps and draws a scripted scene each frame and handles the player's answer or skip at the end
 * of it. playScript loads the script as ints by the CRC16 of its path, then sets the anchor and
 * choice flag and calls changeState(5, 0). updateScript feeds that array to runScript, using
 * bossHealth as the read cursor. It eases the camera and draws the mode picked by menuSelection,
 * then reads input and changes state once the script is used up. All state lives in shared static
 * fields, so playScript must set bossPositions before updateScript reads its length.
 */
import javax.microedition.lcdui.Graphics;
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
	private static String statusText;

	/**
	 * Gate value for clearScript, compared with hashStringKey(guardNames[0]) minus checkBase.
	 */
	private static int checkL = -108681091;

	private static String[] guardNames;

	private static int levelIndex;
	private static long lastPlayTime;
	private static int[] columnOffsets;
	private static int cursorX2;
	private static boolean deferUnload;
	private static int animFrame;
	private static int[] decodedOffsets;
	private static int[] crcTable;

	/**
	 * Gate value for playScript, compared with hashStringKey(guardNames[7]) minus checkBase.
	 */
	private static long checkE = 466737406;
	private static int rowCount;
	private static byte[][] tileData;
	private static Graphics graphics;
	private static long seed;
	private static int[] enemyDamage;
	private static int[] enemyTimer;
	private static int[] sparkX;
	private static int[] sparkY;
	private static int[] sparkAngle;
	private static Image logoImage;
	private static int bonusCount;
	private static int bossY;
	private static int bossState;
	private static int animIndex;
	/**
	 * Int script loaded by playScript and read step by step by runScript.
	 */
	private static int[] bossPositions;
	/**
	 * Read cursor into bossPositions, returned by each runScript call; the script counts as
	 * finished once it reaches bossPositions.length.
	 */
	private static int bossHealth;
	private static boolean scriptHasChoice;
	private static boolean answerYes;
	private static int nextScene;
	private static int scoreTarget;
	private static long lastTick;
	private static boolean animating;
	private static boolean fadeOut;
	private static boolean effectsOn;
	private static boolean letterbox;
	private static int menuSelection;
	private static int cursorX;
	private static int cursorY2;
	private static int anchorX;
	private static int anchorY;
	private static boolean hasSaveSlot;
	private static boolean hasSave;
	private static int angle;
	private static int alarmTime;
	private static int blinkTime;

	/**
	 * Gate value for updateScript, compared with hashStringKey(guardNames[18]) minus checkBase.
	 */
	private static int checkG = -118880052;

	private static boolean blinkOn2;
	private static int playerIndex;
	private static int bonus;
	private static int[] buttonStates;
	private static Image[][] frameImages2;
	private static Image ballImage;
	private static Image[] hudImages2;
	private static int cloudCount;
	private static int[] linkFrom;
	private static int[] linkTo;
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
	private static int[] flags;
	private static boolean[] active2;
	private static int effectType;
	private static int effectVariant;
	private static boolean highlight;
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
	private static int introTime;
	private static boolean stepDone;
	private static int elapsed;
	private static int dimAlpha;
	private static short[] decorForeground;
	private static int menuItemFocus;
	private static boolean locked;
	private static int mapSeed;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int mapScaleX;
	private static int mapScaleY;
	private static int mapRegion;
	private static int mapLayerCount;
	private static boolean leftArrow;
	private static boolean mapLoaded;
	private static Image arrowImage;
	private static Image compassImage;
	private static Image clockImage;
	private static short[] sinTable;
	private static short[] cosTable;
	private static Image[] regionImages;
	private static int[] regionCosts;
	private static boolean active;
	private static boolean enabled;
	private static boolean finished2;
	private static int shakeX;
	private static int shakeY;
	private static int regionBest;
	private static int backColor2;

	private static int bgIndex;
	private static String[] dialogLines;
	private static String[] checkpointNames;
	private static long keyBase;
	private static long checkSaltM;
	private static long checkA;
	private static long checkBase;

	private static void updateScript() {
		// skip the frame unless both integrity values match
		if (checkG != hashStringKey(guardNames[18]) - checkBase) {
			return;
		}
		if (checkSaltM != hashString(checkpointNames[1]) - keyBase) {
			return;
		}
		long now = currentTime();
		if (!effectsOn) {

			// With no transition running, runScript runs one step and its return value becomes the
			// new cursor.
			bossHealth = runScript(bossPositions, bossHealth, false);
		} else {
			// The camera moves only when no animation, fade or timed wait is pending.
			if (!animating && !fadeOut && lastTick == 0L) {
				if (menuSelection == 3) {
					// Each frame covers a tenth of the remaining gap, e.g. 0 toward 1000 goes 0,
					// 100, 190. Integer division stops once the gap is under 10, so the snap test
					// below ignores the low 8 bits.
					mapSeed += (mapOffsetY - mapSeed) / 10;
					mapOffsetX += (mapScaleX - mapOffsetX) / 10;
					// The values are fixed point with 8 fraction bits (drawing shifts them right
					// by 8), so matching whole units counts as arrival; e.g. 0x1234 and 0x12F0
					// both mask to 0x1200.
					boolean snapped = (mapSeed & 0xFFFF00) == (mapOffsetY & 0xFFFF00) &&(mapOffsetX & 0xFFFF00) == (mapScaleX & 0xFFFF00);
					if (snapped) {
						effectsOn = false;
					}
				} else if (hasSave) {

					// scrollCamera returns true on arrival, which ends the transition and clears
					// the pending save flag.
					if (scrollCamera(cursorX, cursorY2, 3276800)) {
						effectsOn = false;
						hasSave = false;
					}
				} else {
					effectsOn = false;
				}
			}
			// lastTick is an absolute deadline; zeroing it once passed lets the camera test above
			// run again.
			if (lastTick != 0L && lastTick < now) {
				lastTick = 0L;
			}
			if (fadeOut && isFlagEnabled(1)) {
				fadeOut = false;
			}
			if (animating && stepDone) {
				animating = false;
			}
		}
		// Modes 5, 0, 3, 4 and 1 draw here; any other value draws nothing, but the letterbox, text
		// box and input below still run.
		switch (menuSelection) {
			case 5: {
				// The four images load once on first use. regionCosts keeps the last pick for each
				// cell: 7 rows (y 0 to 192) times at most 7 columns (start -29 gives -29 to 163)
				// is 49 cells.
				if (regionImages == null) {
					regionImages = new Image[4];
					for (int i = 0; i < 4; i++) {
						regionImages[i] = loadImage("static" + i + ".pim", "static" + i + ".ppl");
					}
				}
				if (regionCosts == null) {
					regionCosts = new int[49];
				}
				int backColor = backColor2;
				graphics.setColor(backColor);
				fillScreenRect(0, 0, 176, 208);
				if (enabled) {
					// Indexing sinTable by time in degrees makes the wobble repeat every 1800 ms
					// (5 ms per degree); dividing by 1000 scales the table entry.
					int offsetX = shakeX + 17 * sinTable[(int) (currentTime() / 5L % 360L)] / 1000;
					int offsetY = shakeY + 20 * sinTable[(int) (currentTime() / 3L % 360L)] / 1000;
					int radius1 = regionBest + 40 + 20 * sinTable[(int) (currentTime() / 14L % 360L)] / 1000;
					drawKnob(offsetX, offsetY, radius1);
				} else {
					drawKnob(shakeX, shakeY, regionBest);
				}
				if (active) {
					int index = 0;
					for (int y = 0; y <= 208; y += 32) {
						for (int x = -nextRandomByte() % 30; x <= 176; x += 32) {
							int pick = nextRandomByte() % 4;
							// Rerolling until the pick differs makes every cell change image every
							// frame.
							while (pick == regionCosts[index]) {
								pick = nextRandomByte() % 4;
							}
							regionCosts[index] = pick;
							drawImageAt(regionImages[pick], x, y);
							index++;
						}
					}
				}
				// Draws a border of 10 px on top and sides and 30 px at the bottom, outlines the
				// inner area and prints the current dialog line under it when bgIndex is set.
				if (finished2) {
					graphics.setColor(16777215);
					fillScreenRect(0, 0, 176, 10);
					fillScreenRect(0, 0, 10, 208);
					fillScreenRect(166, 0, 10, 208);
					fillScreenRect(0, 178, 176, 30);
					graphics.setColor(0);
					graphics.drawRect(10, 10, 155, 167);
					if (bgIndex >= 0) {
						drawGlyphText(-1000, 186, dialogLines[bgIndex], 1);
					}
				}
			}
			break;
			case 0: {
				drawMap();
				if (hasSaveSlot) {
					if (!locked) {
						drawFace(6, 13107200, true);
					}
				}
				drawFace(0, 255, true);
				drawDecor(decorForeground);
			}
			break;
			case 3: {
				graphics.setColor(0);
				fillScreenRect(0, 0, 176, 208);
				// Camera values carry 8 fraction bits; adding 88 and 104 puts world origin at the
				// middle of the 176 by 208 area.
				int offX = -(mapSeed >> 8);
				int offY = -(mapOffsetX >> 8);
				drawParticles(0, offX - 88, offY - 104, false);
				int centerX = 0 + offX + 88;
				int centerY = 0 + offY + 104;
				graphics.setColor(16777215);
				drawParticle(centerX, centerY);
				if (leftArrow) {
					drawImageAt(arrowImage, centerX - 23, centerY - 81 - 2);
					drawImageAt(compassImage, centerX - compassImage.getWidth() / 2, centerY - 81 + (47 - compassImage.getHeight()) / 2 - 2);
				}
				int mx = mapScaleY + offX + 88;
				int my = mapRegion + offY + 104;
				drawParticle(mx, my);
				// A nonzero mapLayerCount is a ring radius that grows by one each frame from 1 to
				// 20 and then wraps. The ring is four 50 degree arcs starting 90 degrees apart.
				if (mapLayerCount > 0) {
					graphics.setColor(16711680);
					int layerR = mapLayerCount;
					drawArcShape(mx - layerR, my - layerR, layerR << 1, layerR << 1, 20, 50);
					drawArcShape(mx - layerR, my - layerR, layerR << 1, layerR << 1, 110, 50);
					drawArcShape(mx - layerR, my - layerR, layerR << 1, layerR << 1, 200, 50);
					drawArcShape(mx - layerR, my - layerR, layerR << 1, layerR << 1, 290, 50);
					mapLayerCount++;
					if (mapLayerCount > 20) {
						mapLayerCount = 1;
					}
				}
				if (mapLoaded) {
					drawImageAt(arrowImage, mx - 23, my - 81 - 2);
					drawImageAt(clockImage, mx - clockImage.getWidth() / 2, my - 81 + (47 - clockImage.getHeight()) / 2 - 2);
				}
			}
			break;
			case 4:
			drawOutside();
			break;
			case 1: {
				// scoreTarget eases a tenth of the way toward 100000 and dimAlpha is that divided
				// by 1000, so it climbs toward 100.
				if (dimAlpha != 100) {
					dimAlpha = (scoreTarget += (100000 - scoreTarget) / 10) / 1000;
				}
				// The angle decays by 10% per frame toward 0 the short way round; values of 180 or
				// more are shifted negative first, e.g. 350 becomes -10, then -9, then back to
				// 351.
				if (angle < 180) {
					angle = 90 * angle / 100;
				} else {
					angle -= 360;
					angle = 90 * angle / 100;
					angle += 360;
				}
				drawBackground();
				long millis = currentTime();
				dimAlpha = 100;
				drawBackground();
				// Radii up to maxRadius show four rings step = radius/4 apart that shrink over a
				// 700 ms cycle; e.g. radius 4000 at 350 ms gives offset 500 and rings 3500, 2500,
				// 1500, 500.
				for (int i = 0; i < activeIndices.length; i++) {
					short id = activeIndices[i];
					setScreenColor(255, 255, 255);
					if (radius[id] <= maxRadius) {
						int step = radius[id] / 4;
						int progress = (int) (step * (millis % 700L));
						int offset = progress / 700;
						for (int j = 0; j < 4; j++) {
							drawCircle(posX[id], posY[id], radius[id] - offset - j * step);
						}
					} else {
						drawCircle(posX[id], posY[id], maxRadius);
					}
				}
				updateBounce();
				int spot = 0;
				while (spot < activeIds.length) {
					int entityIx = activeIds[spot];
					int slot2 = spot;
					int ix = entityIx;
					// Only entities with radius of at least 30000 are drawn in this loop.
					if (radius[ix] < 30000) {

					} else {
						int slot = slot2;
						int j = ix;
						int sx = worldToScreenX(posX[j]);
						int sy = worldToScreenY(posY[j]);
						if (animated[slot]) {
							// The phase follows horizontal motion and is wrapped into 0 to 499, so
							// /100 picks frame 0 to 4. When not facing right the phase is forced
							// to 510, which selects frame 5.
							animPhase[slot] += (posX[j] - prevX[j]) / 7000;
							while (animPhase[slot] >= 500) {
								animPhase[slot] -= 500;
							}
							while (animPhase[slot] < 0) {
								animPhase[slot] += 500;
							}
							if (!facingRight[slot]) {
								animPhase[slot] = 510;
							}
							Image sprite;
							if (prevX[j] > posX[j]) {
								sprite = leftFrames[animPhase[slot] / 100];
							} else {
								sprite = rightFrames[animPhase[slot] / 100];
							}
							drawImageAt(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2);
						} else if (chaseFlags[slot] || flipB[slot]) {
							// The walking phase wraps into 0 to 299 and selects frames 0 to 2; a
							// missing frame falls back to frame 0.
							animPhase[slot] += (posX[j] - prevX[j]) / 3000;
							while (animPhase[slot] >= 300) {
								animPhase[slot] -= 300;
							}
							while (animPhase[slot] < 0) {
								animPhase[slot] += 300;
							}
							Image sprite = walkFrames[animPhase[slot] / 100];
							if (sprite == null) {
								sprite = walkFrames[0];
							}
							Image eye;
							// The eye frame depends on whether this entity is above entity 0.
							if (posY[j] < posY[0]) {
								eye = eyeFrames2[0];
							} else {
								eye = eyeFrames2[1];
							}
							Image mk = markerImages[0];
							// When the hero has a bonus, a bolt runs from entity 1 + bonus % 4
							// (one of 1 to 4) to the hero. It has seven segments whose inner
							// points are jittered by up to 3 px, and the last point snaps to the
							// hero.
							if (j == heroIndex && bonus > 0) {
								mk = markerImages[1];
								int tx = posX[1 + bonus % 4];
								int ty = posY[1 + bonus % 4];
								int fx = posX[j];
								int fy = posY[j];
								int ex = fx;
								int ey = ty;
								int cx1 = worldToScreenX(tx);
								int cy1 = worldToScreenY(ey);
								int cx2 = worldToScreenX(ex);
								int cy2 = worldToScreenY(fy);
								int stepX = (cx2 - cx1) / 7;
								int stepY = (cy2 - cy1) / 7;
								// two jittered passes form the lightning bolt
								for (int pass = 0; pass < 2; pass++) {
									int px = cx1;
									int py = cy1;
									int shade = 111 + nextRandomByte() % 140;
									if (pass == 0) {
										setDrawColor(shade, shade, shade);
									} else {
										setDrawColor(shade, shade, 255);
									}
									for (int seg = 1; seg < 8; seg++) {
										int ox = px;
										int oy = py;
										px = cx1 + seg * stepX + nextRandomByte() % 6 - 3;
										py = cy1 + seg * stepY + nextRandomByte() % 6 - 3;
										if (seg == 7) {
											px = cx2;
											py = cy2;
										}
										drawLineSegment(ox, oy, px, py);
									}
								}
							}
							drawImageAt(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2);
							if (facingRight[slot]) {
								drawImageAt(eye, sx - eye.getWidth() / 2, sy - 8 - eye.getHeight() / 2);
								drawImageAt(mk, sx - mk.getWidth() / 2, sy + 5 - mk.getHeight() / 2);
							}
						} else {
							Image sprite = idleFrames[0];
							if (!facingRight[slot]) {
								sprite = idleFrames[1];
							}
							drawImageAt(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2);
						}
					}
					spot++;
				}
				int mine = 0;
				while (mine < spriteTotal) {
					// Mines need flag bit 4 set, must be active, must have bits 8 and 8192 clear
					// and must not be the player. Each is filled twice, first in black and then in
					// baseTime.
					if ((flags[mine] & 4) <= 0) {

					} else if (active2[mine] && (flags[mine] & 8192) == 0 && (flags[mine] & 8) == 0) {
						int mineIx = mine;
						if (mineIx != playerIndex) {
							setScreenColor(0, 0, 0);
							fillCircle(posX[mineIx], posY[mineIx], radius[mineIx]);
							setColor(baseTime);
							fillCircle(posX[mineIx], posY[mineIx], radius[mineIx]);
						}
					}
					mine++;
				}
				if (active2[playerIndex]) {
					setScreenColor(0, 0, 0);
					fillCircle(posX[playerIndex], posY[playerIndex], radius[playerIndex]);
					// Once an alarm is set and elapsed passes blinkTime, the player flashes white
					// for one frame and the next flash is set a quarter of the time left before
					// alarmTime + 100. E.g. alarm 1000 at elapsed 900 gives d = 200 and the next
					// flash at 950, so flashes speed up.
					if (alarmTime != -1 && elapsed > blinkTime) {
						if (blinkOn2) {
							setScreenColor(255, 255, 255);
							blinkOn2 = false;
							int d = alarmTime + 100 - elapsed;
							blinkTime = elapsed + d / 4;
						} else {
							setScreenColor(200, 0, 0);
							blinkOn2 = true;
						}
					} else {
						setScreenColor(200, 0, 0);
					}
					fillCircle(posX[playerIndex], posY[playerIndex], radius[playerIndex]);
					drawImageAt2(ballImage, posX[playerIndex], posY[playerIndex] - radius[playerIndex]);
				}
				// Each id list is drawn first with 0 and then with its own colour.
				drawBlocks(false, true);
				drawSprites(edgeIdsB, 0);
				drawSprites(edgeIdsB, 16777215);
				drawSprites(edgeIdsC, 0);
				drawSprites(edgeIdsC, baseFuel);
				drawSprites(energyBarIds, 0);
				drawSprites(energyBarIds, 16776960);
				drawSprites(bottomBarIds, 0);
				drawSprites(bottomBarIds, bottomBarY);
				setScreenColor(0, 0, 0);
				// Links start at index 16; each active, visible one is a line between its two
				// endpoint entities.
				int spot2 = 16;
				while (spot2 < cloudCount) {
					int slot3 = spot2;
					int ix = slot3;
					if (entityActive[ix] && entityVisible[ix]) {
						drawLineScaled(posX[linkFrom[ix]], posY[linkFrom[ix]], posX[linkTo[ix]], posY[linkTo[ix]]);
					}
					spot2++;
				}
				// Checkpoints and the focus entity are filled purple, and three small circles for
				// dir -1, 0 and 1 sit above the focus. Each dir below focusLevel gets a pupil
				// offset by computeTilt; e.g. focusLevel 1 fills dir -1 and 0.
				if (highlight) {
					setScreenColor(160, 32, 240);
					int spot3 = 0;
					while (spot3 < checkpoints.length) {
						fillCircle(posX[checkpoints[spot3]], posY[checkpoints[spot3]], radius[checkpoints[spot3]]);
						spot3++;
					}
					fillCircle(posX[focusIndex], posY[focusIndex], radius[focusIndex]);
					int gap = 2 * radius[focusIndex] / 5;
					int cx = posX[focusIndex];
					int cy = posY[focusIndex] - 7 * radius[focusIndex] / 10;
					int r2 = radius[focusIndex] / 5;
					for (int dir = -1; dir < 2; dir++) {
						setColor(0);
						fillCircle(cx + dir * gap, cy, r2);
						if (dir < focusLevel) {
							setColor(16777215);
							fillCircle(cx + dir * gap, cy, r2);
							setColor(0);
							fillCircle(cx + dir * gap + computeTilt(cx + dir * gap, cacheSize, 9830400, 3 * r2 / 4), cy + computeTilt(cy, cacheLimit, 6553600, 3 * r2 / 4), r2 / 3);
						} else {
							setScreenColor(160, 32, 240);
							fillCircle(cx + dir * gap, cy, r2);
						}
					}
				}
				int gi = 0;
				while (gi < grabberData.length) {
					int grabIx = grabberData[gi];
					int j = grabIx;
					// Skips the grabber held by link 16 and any grabber whose flags are zero.
					if (j == linkTo[16] || flags[j] == 0) {

					} else {
						drawImageAt2(itemImage, posX[j], posY[j]);
					}
					gi++;
				}
				int hs = 0;
				while (hs < hintIds.length) {
					int px = posX[hintIds[hs]];
					int py = posY[hintIds[hs]];
					int sx = worldToScreenX(px);
					int sy = worldToScreenY(py);
					// The upper hint image sits 3 px higher for 200 time units after alarmTime and
					// 7 px higher after that.
					if (alarmTime + 200 > elapsed) {
						drawImageAt(hudImages2[1], sx - 12, sy - 16 - 3);
					} else {
						drawImageAt(hudImages2[1], sx - 12, sy - 16 - 7);
					}
					drawImageAt(hudImages2[0], sx - 20, sy - 16);
					hs++;
				}
				// Overlay effects draw only while effectTimer is exactly 1.
				if (effectType != 0 && effectTimer == 1) {
					if (effectType == 1) {
						if (enemyDamage == null) {
							enemyDamage = new int[8];
							enemyTimer = new int[8];
						}
						graphics.setColor(13158600);
						for (int i = 0; i < 8; i++) {
							// A streak respawns once it passes y 208 or while it is still at (0,
							// 0); each frame it moves 9 left and 30 down.
							if (enemyTimer[i] > 208 || enemyDamage[i] == 0 && enemyTimer[i] == 0) {
								enemyDamage[i] = nextRandomInt() % 205;
								enemyTimer[i] = nextRandomInt() % 34;
							}
							int px = enemyDamage[i];
							int py = enemyTimer[i];
							drawLineSegment(px, py, px - 3, py + 10);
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
							// On the first spawn a flake is placed anywhere vertically; later
							// respawns start just above the top. Each flake falls 2 px and sways
							// by the cosine of an angle that steps 5 degrees per frame.
							if (sparkY[i] > 208 || sparkX[i] == 0 && sparkY[i] == 0) {
								if (sparkX[i] == 0 && sparkY[i] == 0) {
									sparkY[i] = nextRandomInt() % 208;
								} else {
									sparkY[i] = -(nextRandomInt() % 10);
								}
								sparkX[i] = nextRandomInt() % 176;
								sparkAngle[i] = nextRandomInt() % 360;
							}
							drawLineSegment(sparkX[i] - 1, sparkY[i], sparkX[i] + 1, sparkY[i]);
							drawLineSegment(sparkX[i], sparkY[i] - 1, sparkX[i], sparkY[i] + 1);
							sparkX[i] += 3 * cosTable[sparkAngle[i]] / 1000;
							sparkY[i] += 2;
							sparkAngle[i] += 5;
							if (sparkAngle[i] >= 360) {
								sparkAngle[i] -= 360;
							}
						}
					}
				}
			}
			break;
		}
		// Black bars 20 px tall cover the top and the bottom.
		if (letterbox) {
			graphics.setColor(0);
			fillScreenRect(0, 0, 176, 20);
			fillScreenRect(0, 208 - 20, 176, 25);
		}
		drawTextBox();
		if (scriptHasChoice) {
			// A result of 0 or more means an answer was picked. Index 2 sets answerYes, then the
			// rest of the script runs at once with the true flag.
			int selection = pickSlot(2, 4);
			if (selection >= 0) {
				answerYes = selection == 2;
				while (bossHealth < bossPositions.length) {
					bossHealth = runScript(bossPositions, bossHealth, true);
				}
				effectsOn = false;
			}
		} else if (fadeOut && pickSlot(2, 3) == 3 || !fadeOut && pickSlot(-1, 3) == 3) {
			while (bossHealth < bossPositions.length) {
				bossHealth = runScript(bossPositions, bossHealth, true);
			}
			effectsOn = false;
			changeState(6, 100 + nextScene);
			return;
		}
		renderFrame();
		// Moves on only after the whole script is read and no transition is left running.
		if (bossHealth >= bossPositions.length && !effectsOn) {
			changeState(nextScene, 0);
		}
	}

	private static void clearScript() {
		// This uses the same integrity gate as updateScript. On a mismatch the reset is skipped
		// without notice.
		if (checkL != hashStringKey(guardNames[0]) - checkBase) {
			return;
		}
		if (checkA != hashString(checkpointNames[5]) - keyBase) {
			return;
		}
		// Turns off the letterbox and arc ring and clears menu focus and both button states.
		letterbox = false;
		menuItemFocus = 0;
		mapLayerCount = 0;
		buttonStates[0] = 0;
		buttonStates[1] = 0;
	}

	private static void playScript(String path, int x, int y, boolean flag) {
		if (checkE != hashStringKey(guardNames[7]) - checkBase) {
			return;
		}
		if (checkA != hashString(checkpointNames[5]) - keyBase) {
			return;
		}
		// deferUnload is cleared only while the file is being read.
		deferUnload = false;
		short code = computeCrc16(path);
		int[] data = null;
		if (selectFile(code)) {
			// Reads cursorX2 / 4 ints, so cursorX2 is treated as a size in bytes; e.g. 40 gives 10
			// ints.
			data = new int[cursorX2 / 4];
			for (int i = 0; i < data.length; i++) {
				data[i] = readInt2();
			}
		}
		deferUnload = true;
		// If no file matches the code, nothing is stored and the state stays the same.
		if (data != null) {
			boolean repeat = flag;
			int yy = y;
			int xx = x;
			int[] dataCopy = data;
			anchorX = xx;
			anchorY = yy;
			scriptHasChoice = repeat;
			bossPositions = dataCopy;
			introTime = 0;

			changeState(5, 0);
		}
	}
}
