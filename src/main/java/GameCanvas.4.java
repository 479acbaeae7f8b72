import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen is 128 by 160 pixels, and the map measures columns * 23 by rowCount * 23 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public int stage = 1;
	public int level = 1;

	public int horizonY = 70;
	public int frameGate;
	public boolean paused2 = false;

	public int screenState;

	public int columns, rowCount;
	public Image[] actorImages = null;
	public Image[] buttonImages = new Image[3];
	public Image[] enemyFrames = null;

	/**
	 * Index 0 is x and index 1 is y; y grows downward.
	 */
	private int[] playerPos = new int[2];
	private int[] cameraPos = new int[2];

	public PlayerState hero = new PlayerState();

	public int[][] enemies = null;
	/**
	 * This is the next slot in enemies to fill when firing, wrapping to 0 at enemies.length.
	 */
	public int mapLayerBCount = 0;
	public int[][] sprites = null;
	public int spriteCount = 0;
	public int[][] drops = null;
	public int dropCount = 0;
	public int jumpPhase;
	public boolean canStand = true;
	public boolean moveEnabled = true;
	public boolean bigMode = false;
	public int playerWidth = 29;
	public int playerHeight = 29;
	public int lives = 4;
	public int bulletTimer = 0;
	public int facing;
	public static int baseSpeed = 10;
	public int comboCount = 0;
	public int lineCount = 0;
	public int animFrame;

	public static final int[] speedTable;

	public static final int[] dropTable;

	public int[] rotationTable;
	public boolean hitFlag;
	public int fallTimer;
	public int[] currentSeq;
	public static final int[] clearTable;
	public static final int[] jumpSeqB;

	public static final int[] attackTable;

	public boolean climbing;

	public final int[] climbFrames;

	public int climbDir;
	public int climbProgress;

	public static final int[] bigIdleFrames;

	public static final int[] bigRunFrames;

	public static final int[] bigJumpSeqA;
	public static final int[] bigJumpSeqB;

	public static final int[][] attackFrames;
	public int hintCount;
	public int hintIndex;
	public boolean falling;
	public int bombCount;
	public int bombTimer;
	public int attackIndex;
	public int attackFrameIndex;
	public int hurtCount;
	public byte attackCounter;
	public boolean moveFlag;
	public byte inputLock;
	public int animTick;
	public boolean alive;

	/**
	 * Draws the hero and advances its state machine. Drawing happens on every call; animation and
	 * jump steps advance only when frameGate is 0. Small mode is 29x29 at speed 10, and big mode
	 * is 47x39 at speed 12.
	 */
	private void updatePlayer(Graphics g) {
		Object localObject = null;
		int[] pos;
		// On stage 0, passing x 138 while jumpPhase is below 8 resets the hero to idle and
		// switches to screen state 12.
		if ((stage == 0) && (jumpPhase < 8) && (playerPos[0] > 138)) {
			hero.state = 0;
			animFrame = 0;
			fallTimer = 0;
			screenState = 12;
		}
		if (stage == 0) {
			// moveFlag is rewritten for each drop: true on overlap, false when field 3 is 0 or
			// there is no overlap. Drops skipped as off-screen leave it unchanged, so after the
			// loop it holds the result for the last drop that was not skipped.
			for (int i = 0; i < dropCount; i++) {
				if (drops[i][3] != 0) {
					// skip drops outside the visible range
					if (drops[i][1] - cameraPos[0] > 128 || drops[i][1] - cameraPos[0] < -30) {
						continue;
					}
					if (rectsOverlap(playerPos[0], playerPos[1], playerWidth / 2, playerHeight, drops[i][1], drops[i][2], 15, 34)) {
						moveFlag = true;
						continue;
					}
				}
				moveFlag = false;
			}
		}
		// Size and speed are set on every call for the current mode, so a change of bigMode
		// applies from the next frame. baseSpeed is static and shared by all instances.
		if (!bigMode) {
			playerWidth = 29;
			playerHeight = 29;
			baseSpeed = 10;
			switch (hero.state) {
				case 0:
					// landing after a fall: long drops cost lives
					if (falling) {
						falling = false;
						// bombCount holds the y where the fall began, recorded on the first frame
						// of state 13. y grows downward, so a drop gives a positive distance.
						bombTimer = playerPos[1] - bombCount;
						System.out.println("fallDamage: " + bombTimer);
						bombCount = 0;
						// Any drop of 70 px or more costs at least one life, since (70 - 46) / 23
						// = 1. Shorter drops cost nothing.
						if (bombTimer > 69) {
							hero.state = 5;
							animFrame = 0;
							fallTimer = 0;
							// Lives lost grow with the drop in steps of 23 px. A drop of 92 costs
							// (92 - 46) / 23 = 2. State 5 then takes one more life on its first
							// frame when hintCount is 0, so that landing costs 3 in all.
							lives -= (bombTimer - 46) / 23;
						}
					}
					if (canStand) {
						drawSprite(g, actorImages[speedTable[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[dropTable[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					if (frameGate == 0) {
						// animFrame wraps by speedTable.length for both tables drawn above, so
						// dropTable needs at least as many entries as speedTable.
						animFrame = (animFrame + 1) % speedTable.length;
					}
					applyGravity();
					break;
				case 1:
					if (hero.subState == 1) {
						if (stage == 2) {
							// On stage 2, the box passed to clipMove is 11 px shorter.
							pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
						} else {
							pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
						}
						comboCount = (pos[0] - playerPos[0]);
						playerPos[0] = pos[0];
						if (toRelative(playerPos)[0] <= 40) {
							if (cameraPos[0] - 4 < 0) {
								cameraPos[0] = 0;
							} else cameraPos[0] += comboCount;
						}
					} else if (hero.subState == 2) {
						if (stage == 2) {
							pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
						} else {
							pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
						}
						comboCount = (pos[0] - playerPos[0]);
						playerPos[0] = pos[0];
						if (toRelative(playerPos)[0] >= 40) {
							// Right scroll stops one pixel short of columns * 23 - 128, the widest
							// camera x that keeps the 128 px screen inside the map. With 20
							// columns that is 460 - 128 - 1 = 331.
							if (cameraPos[0] + 4 >= columns * 23 - 128) {
								cameraPos[0] = (columns * 23 - 128 - 1);
							} else cameraPos[0] += comboCount;
						}
					}
					drawSprite(g, actorImages[rotationTable[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						animFrame = ((animFrame + 1) % rotationTable.length);
					}
					applyGravity();
					break;
				case 2:
					if (frameGate == 0) {
						if (hero.subState == 4) {
							if (inputLock == 0) {
								// Jump arc by step: steps 0 to 3 rise by baseSpeed each, 40 px in
								// small mode. Steps 4 to 6 hang, and later steps fall by
								// baseSpeed.
								if (fallTimer < 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -baseSpeed, 1, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, -baseSpeed, 1, 0);
									}
									playerPos[1] = pos[1];
									lineCount = (-baseSpeed);
									// Vertical camera follow is off on stages 0 and 1.
									if ((stage != 0) && (stage != 1)) {
										if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - baseSpeed > 0)) {
											// The camera moves only if its new bottom edge, y +
											// 160, stays below rowCount * 23; otherwise it stays
											// put. With 10 rows the map is 230 px tall, so camera
											// y stays under 70.
											cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
										}
									}
								} else if (fallTimer > 6) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, baseSpeed, 2, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, baseSpeed, 2, 0);
									}
									playerPos[1] = pos[1];
								}
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
								}
								comboCount = (pos[0] - playerPos[0]);
								// With moveEnabled false, x stays put, but comboCount still holds
								// the clipped step and the camera below still scrolls by it.
								if (moveEnabled) {
									playerPos[0] = pos[0];
								}
							}
							if (hero.subState == 2) {
								currentSeq = clearTable;
							} else currentSeq = jumpSeqB;
							if ((toRelative(playerPos)[0] >= 40) &&
									(cameraPos[0] + 4 < columns * 23 - 128)) {
								// During a jump the clamp is columns * 23 - 128 itself, 332 with
								// 20 columns. Scrolling only happens while the camera is more than
								// 4 px short of it.
								cameraPos[0] = (cameraPos[0] + comboCount + 128 < columns * 23 ? cameraPos[0] + comboCount : columns * 23 - 128);
							}
						} else if (hero.subState == 5) {
							if (fallTimer < 4) {
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -baseSpeed, 1, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, 0, -baseSpeed, 1, 0);
								}
								playerPos[1] = pos[1];
								lineCount = (-baseSpeed);
								if ((stage != 0) && (stage != 1)) {
									if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - baseSpeed > 0)) {
										cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
									}
								}
							} else if (fallTimer > 6) {
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, baseSpeed, 2, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, 0, baseSpeed, 2, 0);
								}
								playerPos[1] = pos[1];
							}
							if (stage == 2) {
								pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
							} else {
								pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
							}
							// Unlike the rightward branch, comboCount here is old x minus new x,
							// so it is positive when moving left. A 4 px step left gives 4, and
							// the camera below subtracts it.
							comboCount = (playerPos[0] - pos[0]);
							if (moveEnabled) {
								playerPos[0] = pos[0];
							}
							if (hero.subState == 1) {
								currentSeq = clearTable;
							} else currentSeq = jumpSeqB;
							if ((toRelative(playerPos)[0] <= 40) &&
									(cameraPos[0] - 4 >= 0)) {
								cameraPos[0] = (cameraPos[0] - comboCount > 0 ? cameraPos[0] - comboCount : 0);
							}
						}
					}
					drawSprite(g, actorImages[currentSeq[fallTimer]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						if (inputLock == 0) {
							// A sequence ends when fallTimer + 1 is a multiple of its length. With
							// 8 entries, fallTimer runs 0 to 7, then the hero goes to state 13
							// with subState taken from nextSub. While inputLock is nonzero the
							// jump holds its frame.
							if ((fallTimer == 0) ||
									((1 + fallTimer) % currentSeq.length) != 0) {
								fallTimer += 1;
							} else {
								hero.state = 13;
								hero.subState = hero.nextSub;
								fallTimer = 0;
							}
						}
						// From step 7 on, the jump also strikes. An overlapping sprite with field
						// 5 nonzero and field 4 not 3, 4, 6 or 7 gets field 4 set to 3 and field 7
						// cleared, and the hero moves 10 px up.
						if (fallTimer > 6) {
							hitFlag = true;
							for (int i = 0; i < spriteCount; i++) {
								if ((sprites[i][5] != 0) &&
										(sprites[i][4] != 3) &&
										(sprites[i][4] != 4) &&
										(sprites[i][4] != 6) &&
										(sprites[i][4] != 7)) {
									int j = 0;
									// This is a per-level horizontal offset for the strike box,
									// chosen by facing. Stage 1 level 5 uses -10 or +10. Stage 3
									// level 4, or level 6 on any stage, uses -25 or +5.
									if ((stage == 1) &&
											(level == 5)) {
										if (facing == 0) {
											j = -10;
										} else j = 10;
									} else if (((stage == 3) &&
											(level == 4)) ||
											(level == 6)) {
										if (facing == 0) {
											j = -25;
										} else {
											j = 5;
										}
									}
									// x is compared in map terms for both boxes, y in screen
									// terms: the hero through toRelative, the sprite by
									// subtracting cameraPos[1].
									if (rectsOverlap(playerPos[0] + j, toRelative(playerPos)[1] + 5, playerWidth / 2, playerHeight / 2, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 20, 40)) {
										sprites[i][4] = 3;
										attackCounter = 0;
										sprites[i][7] = 0;
										if (facing != 0) {
											hero.subState = 4;
											playerPos[1] -= 10;
										} else {
											playerPos[1] -= 10;
											hero.subState = 5;
										}
										System.out.println("E_INJURED---------jump");
									}
								}
							}
						}
					}
					applyGravity();
					break;
				case 5:
					drawSprite(g, actorImages[10], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					// The hit overlay shows only on the first three calls, alternating between two
					// frames with animTick, 20 px further right unless facing is 0.
					if (hurtCount < 3) {
						if (facing == 0) {
							g.drawImage(enemyFrames[13 + animTick % 2], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0);
						} else {
							g.drawImage(enemyFrames[13 + animTick % 2], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0);
						}
						hurtCount += 1;
					}
					// On the first frame of a hit only, the hero is pushed 6 px (left when
					// hintIndex is 0) if that keeps it on screen, and loses one life.
					if (hintCount == 0) {
						if (hintIndex == 0) {
							if (toRelative(playerPos)[0] - 6 >= 0) {
								playerPos[0] = (playerPos[0] - 6);
							}
						} else if (toRelative(playerPos)[0] + 6 <= 128 - playerWidth) {
							playerPos[0] = (playerPos[0] + 6);
						}
						System.out.println("Ao!Kao!");
						lives -= 1;
						bombTimer = 0;
					}
					// hintCount counts 0 to 10, so the hurt state lasts 11 calls before returning
					// to idle.
					hintCount += 1;
					if (hintCount > 10) {
						hero.state = 0;
						hintCount = 0;
						hurtCount = 0;
					}
					applyGravity();
					break;
				case 10:
					drawSprite(g, actorImages[7], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					applyGravity();
					break;
				case 11:
					drawSprite(g, actorImages[attackTable[animFrame]], toRelative(playerPos)[0], toRelative(playerPos)[1] + 5, 0, 0, playerHeight, playerHeight, facing);
					if (frameGate == 0) {
						animFrame += 1;
						if (animFrame >= attackTable.length) {
							// enemies is used as a ring, and a shot fills slot mapLayerBCount only
							// if that slot's field 0 is 0. With no free slot or no bulletTimer
							// left, the attack still ends but nothing is fired and bulletTimer is
							// kept.
							if ((bulletTimer > 0) &&
									(enemies[mapLayerBCount][0] == 0)) {
								enemies[mapLayerBCount][0] = 1;
								enemies[mapLayerBCount][1] = (playerPos[0] + 10);
								enemies[mapLayerBCount][2] = playerPos[1] + 15 + 5;
								enemies[mapLayerBCount][3] = facing;
								mapLayerBCount += 1;
								if (mapLayerBCount >= enemies.length) {
									mapLayerBCount = 0;
								}
								bulletTimer -= 1;
							}
							hero.state = 0;
							hitFlag = false;
						}
					}
					applyGravity();
					break;
				case 12:
					drawSprite(g, actorImages[12], toRelative(playerPos)[0], toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, climbFrames[animFrame]);
					if (climbing) {
						if (frameGate == 0) {
							animFrame = ((animFrame + 1) % climbFrames.length);
						}
						// Climbing moves 4 px per call in either direction and is not gated by
						// frameGate. Upward steps stop at the top of the screen.
						if ((climbDir == 0) && (toRelative(playerPos)[1] > 0)) {
							playerPos[1] -= 4;
							lineCount = (-4);
							if ((toRelative(playerPos)[1] <= 60) &&
									(cameraPos[1] - 4 > 0)) {
								cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
							}
						} else if (climbDir == 1) {
							playerPos[1] += 4;
							lineCount = 4;
							if (toRelative(playerPos)[1] >= 60) {
								cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
							}
						}
						if (climbDir == 0) {
							// Climbing up ends when findTileHit returns 1, handing over to state
							// 15. Climbing down ends on 3, back to idle.
							if (findTileHit(playerPos, playerWidth, playerHeight, 0, 0, 1) == 1) {
								hero.state = 15;
								climbDir = 0;
								hitFlag = true;
								animFrame = 0;
							}
						} else if ((climbDir == 1) &&
								(findTileHit(playerPos, playerWidth, playerHeight, 0, 0, 2) == 3)) {
							hero.state = 0;
							climbDir = 0;
							hitFlag = true;
							animFrame = 0;
						}
					}
					break;
				case 13:
					// Only the first frame of a fall records the start y, which the landing check
					// uses for damage.
					if (!falling) {
						falling = true;
						bombCount = playerPos[1];
					}
					drawSprite(g, actorImages[5], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					for (int i = 0; i < spriteCount; i++) {
						if ((sprites[i][5] != 0) &&
								(sprites[i][4] != 3) &&
								(sprites[i][4] != 4) &&
								(sprites[i][4] != 6) &&
								(sprites[i][4] != 7)) {
							if (rectsOverlap(playerPos[0], 10 + 5 + toRelative(playerPos)[1], playerWidth / 2, playerHeight / 2, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
								sprites[i][4] = 3;
								attackCounter = 0;
								sprites[i][7] = 0;
								playerPos[0] -= 10;
								playerPos[1] += 10;
								hero.subState = 5;
								System.out.println("E_INJURED---------jump");
							}
						}
					}
					applyGravity();
					break;
				case 15:
					System.out.println("ououausdf");
					if (climbDir == 0) {
						drawSprite(g, actorImages[12], toRelative(playerPos)[0], toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, climbFrames[animFrame]);
						if (frameGate == 0) {
							animFrame = ((animFrame + 1) % climbFrames.length);
						}
						climbProgress -= 4;
						playerPos[1] -= 4;
						// State 15 moves 4 px per call until 46 px are covered, so 12 calls, 48
						// px. Upward it ends in a jump, mapping subState 1 to 5 and 2 to 4.
						// Downward it returns to state 12.
						if (climbProgress <= -46) {
							climbProgress = 0;
							animFrame = 0;
							fallTimer = 0;
							hero.state = 2;
							moveEnabled = true;
							if (hero.subState == 1) {
								hero.subState = 5;
							} else if (hero.subState == 2) {
								hero.subState = 4;
							}
						}
						lineCount = (-4);
						if ((toRelative(playerPos)[1] <= 60) &&
								(cameraPos[1] - 4 > 0)) {
							cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
						}
					} else if (climbDir == 1) {
						System.out.println("CLIMB_DOWN");
						drawSprite(g, actorImages[12], toRelative(playerPos)[0], toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, climbFrames[animFrame]);
						if (frameGate == 0) {
							animFrame = ((animFrame + 1) % climbFrames.length);
						}
						climbProgress += 4;
						playerPos[1] += 4;
						if (climbProgress >= 46) {
							climbProgress = 0;
							hero.state = 12;
						}
						lineCount = 4;
						if (toRelative(playerPos)[1] >= 60) {
							cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
						}
					}
					break;
				default:
					break;
			}
		} else {
			playerWidth = 47;
			playerHeight = 39;
			baseSpeed = 12;
			// Leaving the melee state for anything but idle drops the combo back to its first
			// attack and frame.
			if ((hero.state != 14) && (hero.state != 0)) {
				attackIndex = attackFrameIndex = 0;
			}
			switch (hero.state) {
				case 0:
				case 10:
					if (facing == 0) {
						drawSprite(g, actorImages[bigIdleFrames[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else drawSprite(g, actorImages[bigIdleFrames[animFrame]], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						// animFrame wraps by speedTable.length, not by the length of
						// bigIdleFrames, so bigIdleFrames needs at least that many entries.
						animFrame = ((animFrame + 1) % speedTable.length);
					}
					applyGravity();
					break;
				case 1:
					switch (hero.subState) {
						case 1:
							if (stage == 2) {
								pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
							} else {
								pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
							}
							comboCount = (pos[0] - playerPos[0]);
							playerPos[0] = pos[0];
							if (toRelative(playerPos)[0] <= 40) {
								if (cameraPos[0] - 4 < 0) {
									cameraPos[0] = 0;
								} else cameraPos[0] += comboCount;
							}
							break;
						case 2:
							if (stage == 2) {
								pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
							} else {
								pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
							}
							comboCount = (pos[0] - playerPos[0]);
							playerPos[0] = pos[0];
							if (toRelative(playerPos)[0] >= 40) {
								if (cameraPos[0] + 4 >= columns * 23 - 128) {
									cameraPos[0] = (columns * 23 - 128 - 1);
								} else cameraPos[0] += comboCount;
							}
							break;
						default:
							break;
					}
					if (facing == 0) {
						drawSprite(g, actorImages[bigRunFrames[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else drawSprite(g, actorImages[bigRunFrames[animFrame]], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						// This wraps by rotationTable.length, so bigRunFrames needs at least that
						// many entries.
						animFrame = ((animFrame + 1) % rotationTable.length);
					}
					applyGravity();
					break;
				case 2:
					if (frameGate == 0) {
						switch (hero.subState) {
							case 3:
								// Big mode hangs only at step 4: steps 0 to 3 rise by 12 px each,
								// and steps after 4 fall.
								if (fallTimer < 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -baseSpeed, 1, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, -baseSpeed, 1, 0);
									}
									playerPos[1] = pos[1];
								} else if (fallTimer > 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, baseSpeed, 2, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, baseSpeed, 2, 0);
									}
									playerPos[1] = pos[1];
								}
								currentSeq = bigJumpSeqA;
								break;
							case 4:
								if (inputLock == 0) {
									if (fallTimer < 4) {
										if (stage == 2) {
											pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -baseSpeed, 1, 0);
										} else {
											pos = clipMove(playerPos, playerWidth, playerHeight, 0, -baseSpeed, 1, 0);
										}
										playerPos[1] = pos[1];
										lineCount = (-baseSpeed);
										if ((stage != 0) && (stage != 1)) {
											if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - baseSpeed > 0)) {
												cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
											}
										}
									} else if (fallTimer > 4) {
										if (stage == 2) {
											pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, baseSpeed, 2, 0);
										} else {
											pos = clipMove(playerPos, playerWidth, playerHeight, 0, baseSpeed, 2, 0);
										}
										playerPos[1] = pos[1];
									}
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
									}
									comboCount = (pos[0] - playerPos[0]);
									if (moveEnabled) {
										playerPos[0] = pos[0];
									}
								}
								if (hero.subState == 2) {
									currentSeq = bigJumpSeqA;
								} else currentSeq = bigJumpSeqB;
								if ((toRelative(playerPos)[0] >= 40) &&
										(cameraPos[0] + 4 < columns * 23 - 128)) {
									cameraPos[0] = (cameraPos[0] + comboCount + 128 < columns * 23 ? cameraPos[0] + comboCount : columns * 23 - 128);
								}
								break;
							case 5:
								if (fallTimer < 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -baseSpeed, 1, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, -baseSpeed, 1, 0);
									}
									playerPos[1] = pos[1];
									lineCount = (-baseSpeed);
									if ((stage != 0) && (stage != 1)) {
										if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - baseSpeed > 0)) {
											cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23 ? cameraPos[1] + lineCount : cameraPos[1]);
										}
									}
								} else if (fallTimer > 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, baseSpeed, 2, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, baseSpeed, 2, 0);
									}
									playerPos[1] = pos[1];
								}
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
								}
								comboCount = (playerPos[0] - pos[0]);
								if (moveEnabled) {
									playerPos[0] = pos[0];
								}
								if (hero.subState == 1) {
									currentSeq = bigJumpSeqA;
								} else currentSeq = bigJumpSeqB;
								if ((toRelative(playerPos)[0] <= 40) &&
										(cameraPos[0] - 4 >= 0)) {
									cameraPos[0] = (cameraPos[0] - comboCount > 0 ? cameraPos[0] - comboCount : 0);
								}
								break;
							default:
								break;
						}
					}
					// Big jump steps 3 and 4 draw an extra image, 35 px further right when facing
					// is 0.
					if (fallTimer == 3 || fallTimer == 4) {
						int i = 0;
						int j;
						if (facing == 0) {
							j = 35;
						} else {
							j = 0;
						}
						if (facing == 0) {
							drawSprite(g, actorImages[27], j + toRelative(playerPos)[0], 5 + 15 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						} else {
							drawSprite(g, actorImages[27], 20 + j + toRelative(playerPos)[0], 5 + 15 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						}
					}
					if (facing == 0) {
						drawSprite(g, actorImages[currentSeq[fallTimer]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[currentSeq[fallTimer]], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					if (frameGate == 0) {
						if (inputLock == 0) {
							if ((fallTimer == 0) ||
									((1 + fallTimer) % currentSeq.length) != 0) {
								fallTimer += 1;
							} else {
								hero.state = 0;
								hero.subState = hero.nextSub;
								fallTimer = 0;
							}
						}
						if (fallTimer > 4) {
							hitFlag = true;
							for (int i = 0; i < spriteCount; i++) {
								if ((sprites[i][5] != 0) &&
										(sprites[i][4] != 3) &&
										(sprites[i][4] != 4) &&
										(sprites[i][4] != 6) &&
										(sprites[i][4] != 7)) {
									if (facing == 0) {
										// This halves playerWidth once for every sprite that
										// passes the filter. With two such sprites, 47 becomes 23
										// and then 11. Big mode sets 47 again at the start of the
										// next call.
										playerWidth /= 2;
									}
									int j = 0;
									if (facing != 0) {
										j = 40;
									}
									if (rectsOverlap(playerPos[0] + j, toRelative(playerPos)[1] + 10, playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
										sprites[i][4] = 3;
										attackCounter = 0;
										sprites[i][7] = 0;
										if (facing != 0) {
											hero.subState = 4;
											playerPos[1] += 10;
										} else {
											playerPos[1] += 10;
											hero.subState = 5;
										}
										System.out.println("jumpAtttttttttttttttttttttack");
									}
								}
							}
						}
					}
					applyGravity();
					break;
				case 5:
					if (facing == 0) {
						drawSprite(g, actorImages[20], -5 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[20], -5 + 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					if (hurtCount < 3) {
						if (facing == 0) {}
						g.drawImage(enemyFrames[13 + animTick % 2], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0);
						hurtCount += 1;
					}
					if (hintCount == 0) {
						if (hintIndex == 0) {
							if (toRelative(playerPos)[0] - 6 >= 0) {
								playerPos[0] = (playerPos[0] - 6);
							}
						} else if (toRelative(playerPos)[0] + 6 <= 128 - playerWidth) {
							playerPos[0] = (playerPos[0] + 6);
						}
						System.out.println("Ao!Kao!");
						lives -= 1;
					}
					hintCount += 1;
					if (hintCount > 10) {
						hero.state = 0;
						hintCount = 0;
						hurtCount = 0;
					}
					applyGravity();
					break;
				case 13:
					if (facing == 0) {
						drawSprite(g, actorImages[19], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[19], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					for (int i = 0; i < spriteCount; i++) {
						if ((sprites[i][5] != 0) &&
								(sprites[i][4] != 3) &&
								(sprites[i][4] != 4) &&
								(sprites[i][4] != 6) &&
								(sprites[i][4] != 7)) {
							if (rectsOverlap(playerPos[0], 10 + toRelative(playerPos)[1], playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
								sprites[i][4] = 3;
								attackCounter = 0;
								sprites[i][7] = 0;
								playerPos[0] -= 10;
								playerPos[1] += 10;
								hero.subState = 5;
								System.out.println("E_INJURED---------jump");
							}
						}
					}
					applyGravity();
					break;
				case 14:
					if (facing == 0) {
						drawSprite(g, actorImages[attackFrames[attackIndex][attackFrameIndex]], 32 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						// The third attack draws an 86x30 effect from its fourth frame on. It sits
						// 75 px right when facing is 0 and 75 px left otherwise.
						if (attackIndex == 2 && attackFrameIndex > 2) {
							drawSprite(g, actorImages[28 + animTick % 2], 75 + toRelative(playerPos)[0], 5 + 16 + toRelative(playerPos)[1], 0, 0, 86, 30, facing);
						}
					} else {
						drawSprite(g, actorImages[attackFrames[attackIndex][attackFrameIndex]], -32 + 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						if (attackIndex == 2 && attackFrameIndex > 2) {
							drawSprite(g, actorImages[28 + animTick % 2], toRelative(playerPos)[0] - 75, 5 + 16 + toRelative(playerPos)[1], 0, 0, 86, 30, facing);
						}
					}
					if (frameGate == 0) {
						// attackIndex runs 0, 1, 2 and back to 0. The state returns to 0 after
						// each step. Big mode clears both indices in any state other than 0 or 14,
						// so the combo carries on only if the next attack starts from idle.
						attackFrameIndex = (attackFrameIndex + 1) % attackFrames[attackIndex].length;
						// combo step finished: advance to the next attack sequence
						if (attackFrameIndex + 1 >= attackFrames[attackIndex].length) {
							attackIndex += 1;
							hero.state = 0;
							attackFrameIndex = 0;
							if (attackIndex > 2) {
								attackIndex = 0;
							}
						}
					}
					for (int i = 0; i < spriteCount; i++) {
						if ((sprites[i][5] != 0) &&
								(sprites[i][4] != 3) &&
								(sprites[i][4] != 4) &&
								(sprites[i][4] != 6) &&
								(sprites[i][4] != 7)) {
							if (facing == 0) {
								if (rectsOverlap(playerPos[0] + playerWidth, 10 + toRelative(playerPos)[1], playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
									sprites[i][4] = 3;
									attackCounter = 0;
									sprites[i][7] = 0;
								}
							} else if (rectsOverlap(playerPos[0] - 40, 10 + toRelative(playerPos)[1], playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
								sprites[i][4] = 3;
								attackCounter = 0;
								sprites[i][7] = 0;
							}
						}
					}
					applyGravity();
					break;
				default:
					break;
			}
		}
		// This is checked after the state handling, so lives lost in this frame from a fall or a
		// hit count at once.
		if (lives <= 0) {
			hintCount = 0;
			screenState = 22;
			buttonImages[0] = loadImage("/m01.png");
			buttonImages[1] = loadImage("/m02.png");
			buttonImages[2] = loadImage("/shibai.png");
			alive = false;
		}
		// Leaves the clip on the full 128x160 screen for whatever draws next.
		g.setClip(0, 0, 128, 160);
	}

}
