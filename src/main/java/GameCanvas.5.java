import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public int stage = 1;
	public int level = 1;

	// Sky horizon line
	public int horizonY = 70;

	public int frameGate;
	public int animTick2 = 0;
	public boolean paused = false;

	public int gameState;

	public Random rng = new Random();

	public boolean eventFlag = false;
	public boolean stateFlag = false;

	public int screenState;

	// Map size in 23-pixel tiles
	public int columns;
	public int rowCount;

	public Image[] altSprites = null;
	public Image[] actorImages = null;
	public Image[] tileImages = null;
	public Image[] buttonImages = new Image[3];

	public Image[] enemyFrames = null;
	public Image[] arrowImages = new Image[2];
	private int[] playerPos = new int[2];
	private int[] cameraPos = new int[2];
	public Hero hero = new Hero();
	public int[][] effects = null;
	public int effectCount = 0;
	public int[][] bullets = null;
	public int bossShotCount = 0;
	public int[][] sprites = null;
	public int spriteCount = 0;

	// Map data
	public int[][] cells;

	public boolean canJump = true;

	public boolean moveEnabled = true;
	public boolean fireFlag = false;
	public boolean bigMode = false;

	// Player size for collision
	public int playerWidth = 29;
	public int playerHeight = 29;
	public int lives = 4;
	public int facing;

	public static int baseSpeed2 = 10;
	public int comboCount = 0;
	public int lineCount = 0;
	public int animFrame;
	public boolean hitFlag;

	public int fallTimer;

	public int hintCount;

	public int bombTimer;

	public int hurtCount;

	public static final int[] HERO_FRAMES;
	public boolean gameOver;

	public int delayA;
	public int delayB;

	public int currentPath[][];
	public int pathStep;
	public int pathIndex;
	public int[] routeLengths;
	public int routeStep;
	public int routeDir;
	public int pathCounter;
	public boolean pathDone;

	public int retryCount;

	public int deathCount;
	public int introY;
	public int[] paletteA;
	public int paletteAIndex;

	// Animation tick
	public int animTick;

	public boolean alive;

	private void drawHero(Graphics g) {
		switch (delayA) {
			case 0:
				g.drawImage(altSprites[6], toRelative(playerPos)[0], toRelative(playerPos)[1], 0);
				if (frameGate == 0) {
					if (gameOver) {
						playerPos[0] += 3;
					} else {
						if (animTick % 4 < 2) {
							g.drawImage(tileImages[47], toRelative(playerPos)[0] + 20, toRelative(playerPos)[1] - 10, 0);
							g.drawImage(tileImages[33], toRelative(playerPos)[0] + 28, toRelative(playerPos)[1] + 8 - 10, 0);
						}
					}
					comboCount = 3;
					// The camera follows once the hero's screen x reaches 35 and stops at the
					// right map edge. With columns 30 the limit is 690 - 128 = 562, and the camera
					// is set to 561.
					if (toRelative(playerPos)[0] >= 35) {
						if (cameraPos[0] + 4 < columns * 23 - 128) {
							cameraPos[0] += comboCount;
						} else {
							cameraPos[0] = columns * 23 - 128 - 1;
						}
					}
					updateVerticalMotion();
					break;
				}
				break;
			case 1:
				g.drawImage(altSprites[HERO_FRAMES[delayB]], toRelative(playerPos)[0], toRelative(playerPos)[1], 0);
				if (frameGate == 0) {
					playerPos[0] += 2;

					// 斜め移動
					if (playerPos[1] > 0) {
						playerPos[1] -= 8;
					}
					if (frameGate == 0) {
						delayB++;
						delayB %= HERO_FRAMES.length;
					}
					comboCount = 2;

					if (toRelative(playerPos)[0] >= 35) {
						if (cameraPos[0] + 4 < columns * 23 - 128) {
							cameraPos[0] += comboCount;
						} else {
							cameraPos[0] = columns * 23 - 128 - 1;
						}
					}

					lineCount = -4;

					// The camera moves up 4 per tick only while the hero is in the top 60 pixels
					// and the camera y is above baseSpeed2.
					if (toRelative(playerPos)[1] <= 60 && cameraPos[1] - baseSpeed2 > 0) {
						cameraPos[1] = (cameraPos[1] + lineCount + 160 < rowCount * 23) ? cameraPos[1] + lineCount : cameraPos[1];
					}

					updateVerticalMotion();
				}
				break;
			case 2: // injured
				System.out.println("FA_INJURED");
				g.drawImage(altSprites[6], toRelative(playerPos)[0], toRelative(playerPos)[1], 0);
				if (hurtCount < 3) {
					g.drawImage(enemyFrames[13 + animTick % 2], toRelative(playerPos)[0] + 20, toRelative(playerPos)[1], 0);
					hurtCount++;
				}
				// Drawing happens every call, but movement and timers advance only when frameGate
				// is 0.
				if (frameGate == 0) {
					if (gameOver) {
						playerPos[0] += 3;
					}
					comboCount = 3;
					if (toRelative(playerPos)[0] >= 40) {
						if (cameraPos[0] + 4 < columns * 23 - 128) {
							cameraPos[0] += comboCount;
						} else {
							cameraPos[0] = columns * 23 - 128 - 1;
						}
					}
					hintCount++;
					// The injured state lasts four gated ticks, then returns to state 0.
					if (hintCount > 3) {
						delayA = 0;
						hintCount = 0;
						hurtCount = 0;
					}
					updateVerticalMotion();
				}
				break;
		}
	}

	private void drawEnemies(Graphics g) {
		for (int x = 0; x < spriteCount; x++) {

			int drawX = sprites[x][1] - cameraPos[0];
			int drawY = sprites[x][2] - cameraPos[1];
			// only sprites near the screen are active
			if (drawX < 298 && drawX > -42) {
				sprites[x][5] = 1;
			} else {
				sprites[x][5] = 0;
			}
			if (sprites[x][5] != 0) {

				switch (sprites[x][0]) {
					case 1:
						switch (sprites[x][4]) {
							case 0:
								g.drawImage(altSprites[7], drawX, drawY, 0);
								if (frameGate == 0) {
									sprites[x][11]--;
									if (sprites[x][11] == 0) {
										sprites[x][4] = 2;
										sprites[x][11] = 20;
									}
								}
								break;
							case 2:
								g.drawImage(altSprites[8], drawX, drawY, 0);
								if (frameGate == 0) {
									sprites[x][12]--;
									if (sprites[x][12] == 0) {
										sprites[x][12] = 20;
										// Shots use bullets as a ring. If the next slot is still
										// in flight, the enemy stays in phase 2 and tries again
										// after another 20 ticks.
										if (bullets[bossShotCount][0] == 0) {
											bullets[bossShotCount][0] = 1;
											bullets[bossShotCount][1] = sprites[x][1];
											bullets[bossShotCount][2] = sprites[x][2];
											bullets[bossShotCount][3] = playerPos[0];
											bullets[bossShotCount][4] = playerPos[1];

											bossShotCount++;
											if (bossShotCount >= bullets.length) {
												bossShotCount = 0;
											}
											sprites[x][4] = 0;
										}
									}
								}
								break;
						}
						break;
				}
			}
		}
	}

	private void drawBullets(Graphics g) {

		for (int c = 0; c < bullets.length; c++) {
			if (bullets[c][0] != 0) {
				g.drawImage(altSprites[9], bullets[c][1] - cameraPos[0], bullets[c][2] - cameraPos[1], 0);
				if (frameGate == 0) {
					bullets[c][1] -= 4;
					bullets[c][2] -= 4;
				}
				// Bullets more than 32 pixels off the left edge fall through and are cleared.
				// While delayA is 2, further bullets pass through the hero.
				if (bullets[c][1] - cameraPos[0] >= -32) {
					// a bullet still on screen is kept until it hits the hero
					if (delayA == 2 || !isInside(bullets[c][1] - cameraPos[0], bullets[c][2] - cameraPos[1], 13, 13, playerPos[0] - cameraPos[0] + 10, playerPos[1] - cameraPos[1], 20, 33)) {
						continue;
					}
					delayA = 2;
					hintCount = 0;
					lives--;
					if (lives <= 0) {
						screenState = 22;
						hintCount = 0;

						buttonImages[0] = loadImage("/m01.png");
						buttonImages[1] = loadImage("/m02.png");
						buttonImages[2] = loadImage("/shibai.png");
						alive = false;
					}
				}
				bullets[c][0] = 0;
				bullets[c][1] = 0;
				bullets[c][2] = 0;
				bullets[c][3] = 0;
				bullets[c][4] = 0;
			}
		}
	}

	private void drawWalker(Graphics g) {
		pathStep = currentPath[pathCounter][0] * 23 - cameraPos[0] + routeStep;
		// Path nodes are in tiles with y counted up from the map bottom. With rowCount 10 and node
		// y 2, the screen y is 184 minus the camera y.
		pathIndex = (rowCount - currentPath[pathCounter][1]) * 23 - cameraPos[1] + routeDir;

		// The walker only advances while its position is inside the 128x160 screen.
		if (pathStep > 0 && pathStep < 128 && pathIndex > 0 && pathIndex < 160) {
			routeStep += routeLengths[0];
			routeDir += routeLengths[1];
		}

		if (routeLengths[0] < 0) {
			retryCount = 0;
		} else {
			retryCount = 2;
		}
		drawSprite(g, arrowImages[animTick % 2], pathStep, pathIndex,
				0, 0, 18, 24, retryCount);

		// At the last node the method stops here, which keeps currentPath[pathCounter + 1] in
		// bounds below.
		if (pathCounter == currentPath.length - 1) {
			return;
		}

		if (rectsOverlap(toRelative(playerPos)[0], toRelative(playerPos)[1], playerWidth << 1, playerHeight << 1,
				pathStep, pathIndex, 64, 80)) {
			pathDone = true;
		}
		if (pathDone) {

			if (pathStep > 0 && pathStep < 128 && pathIndex > 0 && pathIndex < 160) {
				routeLengths = computeVelocity(
						currentPath[pathCounter][0] * 23 - cameraPos[0],
						(rowCount - currentPath[pathCounter][1]) * 23 - cameraPos[1],
						currentPath[pathCounter + 1][0] * 23 - cameraPos[0],
						(rowCount - currentPath[pathCounter + 1][1]) * 23 - cameraPos[1], 4);
			}

			// Reaching the next node's 23x23 box clears the velocity and offsets, and the next
			// node is measured from its own tile position.
			if (rectsOverlap(pathStep, pathIndex, 23, 23,
					currentPath[pathCounter + 1][0] * 23 - cameraPos[0],
					(rowCount - currentPath[pathCounter + 1][1]) * 23 - cameraPos[1], 23, 23)) {
				routeLengths[0] = 0;
				routeLengths[1] = 0;
				routeStep = 0;
				routeDir = 0;
				pathDone = false;
				pathCounter++;
				if (pathCounter > currentPath.length - 1) {
					pathCounter = currentPath.length - 1;
				}
			}
		}

	}

	/**
	 * Returns a step from the start point towards the target point, with the
	 * longer axis at 9 and the result scaled by speed / 10.
	 */
	private static int[] computeVelocity(int startX, int startY, int targetX, int targetY, int speed) {

		int xv = 0;
		int yv = 0;
		// Integer division truncates toward zero in both steps. Start (0,0) to (30,10) at speed 4
		// gives 9 and 9*10/30 = 3, so the result is {36/10, 12/10} = {3, 1}. Equal points take the
		// diagonal branch, so there is no division by zero.
		if (Math.abs(startX - targetX) > Math.abs(startY - targetY)) {
			// x distance is larger
			if (targetX < startX) {
				xv = -9; // left
			} else {
				xv = 9; // right
			}
			if (targetY < startY) {
				yv = -(9 * Math.abs(startY - targetY) / Math.abs(startX - targetX));
			} else {
				yv = 9 * Math.abs(startY - targetY) / Math.abs(startX - targetX);
			}
		} else if (Math.abs(startX - targetX) < Math.abs(startY - targetY)) {
			// y distance is larger
			if (targetY < startY) {
				yv = -9; // up
			} else {
				yv = 9; // down
			}
			if (targetX < startX) {
				xv = -(9 * Math.abs(startX - targetX) / Math.abs(startY - targetY));
			} else {
				xv = 9 * Math.abs(startX - targetX) / Math.abs(startY - targetY);
			}
		} else {
			if (targetY < startY) {
				yv = -9; // up
			} else {
				yv = 9; // down
			}
			if (targetX < startX) {
				xv = -9; // left
			} else {
				xv = 9; // right
			}
		}

		return (new int[] { xv * speed / 10, yv * speed / 10 });
	}

	private void drawIntro(Graphics g) {

		switch (deathCount) {
			case 0:
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 160);
				g.drawImage(actorImages[26], toRelative(playerPos)[0] - 10, introY, 0);
				g.drawImage(actorImages[0], toRelative(playerPos)[0], toRelative(playerPos)[1] + 5, 0);
				if (introY > toRelative(playerPos)[1] - 40) {
					if (animTick % 4 == 0) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, 128, 160);
					}

				} else {
					introY += 20;
				}
				break;
			case 1:
				g.setColor(0x0022a1);
				g.fillRect(0, 0, 128, 160);
				g.setColor(0x032187);
				g.fillRect(0 + 6, 0, 128 - 12, 160);
				g.setColor(0x091f69);
				g.fillRect(0 + 8, 0, 128 - 16, 160);
				g.setColor(0x0d1e59);
				g.fillRect(0 + 11, 0, 128 - 22, 160);
				g.setColor(0x101d4d);
				g.fillRect(0 + 15, 0, 128 - 30, 160);
				g.setColor(0x141d3b);
				g.fillRect(0 + 22, 0, 128 - 44, 160);
				g.setColor(0x181d29);
				g.fillRect(0 + 32, 0, 128 - 64, 160);
				g.setColor(0x191d24);
				g.fillRect(0 + 54, 0, 128 - 108, 160);
				// These are 32 vertical lines at x 42..104, each 20..35 pixels long, with s chosen
				// so s + h stays within 160. The palette index runs 0..3 and back, so paletteA
				// needs at least 4 entries.
				for (int c = 0; c < 32; c++) {
					int h = 20 + Math.abs(rng.nextInt()) % 16;
					int s = Math.abs(rng.nextInt()) % (160 - h);
					if (c < 16) {
						g.setColor(paletteA[c / 4]);
					} else {
						g.setColor(paletteA[(31 - c) / 4]);
					}
					g.drawLine(42 + c * 2, s, 42 + c * 2, s + h);
				}
				g.drawImage(actorImages[25], 34, 111 - introY, 0);

				if (introY > 50) {
					if (introY == 60) {
						if (animTick % 4 == 0) {
							g.setColor(0xffffff);
							g.fillRect(0, 0, 128, 160);
						}

					} else {
						introY -= 10;
					}

				} else {
					introY += 20;
				}
				break;
		}
		if (frameGate == 0) {
			paletteAIndex++;
		}

		// paletteAIndex counts gated ticks. At 20 the intro moves to phase 1, resetting introY
		// only once, and at 40 it resets the hero and starts over at phase 0.
		if (paletteAIndex >= 20) {
			if (deathCount == 0) {
				introY = 0;
			}

			deathCount = 1;
		}
		if (paletteAIndex >= 40) {
			hero.state = 0;
			bombTimer = 0;
			animFrame = 0;
			fallTimer = 0;
			deathCount = 0;

			fireFlag = false;
			bigMode = (true);
			paletteAIndex = 0;
			introY = 0;
			playerPos[1] -= 4;

		}
	}

	/**
	 * Moves a rectangle by (moveX, moveY) and clips it against the map edges,
	 * the stage tiles and the moving platforms. detectPoint gives the direction
	 * of the move: 1 up, 2 down, 3 left, 4 right.
	 */
	private int[] clipMove(int srcRect[], int rectW, int rectH, int moveX, int moveY, int bgType, int detectPoint) {
		// Returns {x, y, flag}. The flag is 0 when an edge clamp or a negative tile index ended
		// the check and -1 otherwise. The moving-platform returns below carry only x and y, so a
		// caller reading index 2 must allow for a two-element array.
		if (srcRect[0] + moveX > columns * 23 - rectW) {
			return new int[] { columns * 23 - rectW, srcRect[1], 0 };
		}
		if (!bigMode) {
			if (srcRect[0] + moveX < 0) {
				return new int[] { 0, srcRect[1], 0 };
			}
		} else {
			// In bigMode the left edge may be passed by up to 20 pixels.
			if (srcRect[0] + moveX < -20) {
				return new int[] { -20, srcRect[1], 0 };
			}
		}
		if (srcRect[1] + moveY < -96) {
			return new int[] { srcRect[0], -96, 0 };
		}
		// Falling below the map ends the run here, before any tile test, and the clamped position
		// is still returned.
		if (srcRect[1] + moveY > rowCount * 23 - rectH) {
			// fell off the bottom of the map
			screenState = 22;
			alive = false;
			gameState = 0;

			buttonImages[0] = loadImage("/m01.png");
			buttonImages[1] = loadImage("/m02.png");
			buttonImages[2] = loadImage("/shibai.png");
			return new int[] { srcRect[0], rowCount * 23 - rectH, 0 };
		}

		if (cells == null) {
			return new int[] { srcRect[0] + moveX, srcRect[1] + moveY, -1 };
		}

		// tile range covered by the move
		int FromY = -1;
		int FromX = -1;
		int ToY = -1;
		int ToX = -1;
		switch (detectPoint) {
			case 1:
				FromY = (srcRect[1] + moveY) / 23;
				FromX = srcRect[0] / 23;
				ToY = srcRect[1] / 23;
				ToX = (srcRect[0] + rectW) / 23;
				if ((srcRect[0] + rectW) % 23 == 0) {
					ToX--;
				}
				if ((srcRect[1]) % 23 == 0) {
					ToY--;
				}
				break;
			case 2:
				FromY = (srcRect[1] + rectH) / 23;
				FromX = srcRect[0] / 23;
				ToY = (srcRect[1] + moveY + rectH) / 23;
				ToX = (srcRect[0] + rectW) / 23;
				if ((srcRect[0] + rectW) % 23 == 0) {
					ToX--;
				}
				if ((srcRect[1] + moveY + rectH) % 23 == 0) {
					ToY--;
				}

				break;
			case 3:
				FromY = (srcRect[1]) / 23;
				FromX = (srcRect[0] + moveX) / 23;
				ToY = (srcRect[1] + rectH) / 23;
				ToX = (srcRect[0]) / 23;
				if ((srcRect[0]) % 23 == 0) {
					ToX--;
				}
				if ((srcRect[1] + rectH) % 23 == 0) {
					ToY--;
				}
				break;
			case 4:
				FromY = (srcRect[1]) / 23;
				FromX = (srcRect[0] + rectW) / 23;
				ToY = (srcRect[1] + rectH) / 23;
				ToX = (srcRect[0] + rectW + moveX) / 23;
				if ((srcRect[0] + rectW + moveX) % 23 == 0) {
					ToX--;
				}
				if ((srcRect[1] + rectH) % 23 == 0) {
					ToY--;
				}
				break;
		}

		// Java division truncates toward zero, so -5 / 23 is 0, not -1. Only a boundary step-back
		// below row or column 0 gets here, and then the move is applied without any tile test.
		if (FromY < 0 || FromX < 0 || ToY < 0 || ToX < 0) {
			return new int[] { srcRect[0] + moveX, srcRect[1] + moveY, 0 };
		}

		int CountY = Math.abs(ToY - FromY + 1);
		int CountX = Math.abs(ToX - FromX + 1);

		int countTimes = 0;
		int sx = 0;

		// The scan starts at the cell nearest the current position: the last cell for up and left,
		// the first for down and right. The first solid cell found is then the one the rectangle
		// reaches first.
		switch (detectPoint) {
			case 1: // up
				countTimes = CountX * CountY - 1;
				sx = -1;
				break;
			case 2: // down
				countTimes = 0;
				sx = 1;
				break;
			case 3: // left
				countTimes = CountX * CountY - 1;
				sx = -1;
				break;
			case 4: // right
				countTimes = 0;
				sx = 1;
				break;
		}

		boolean hit = false;

		for (int c = 0; c < CountX * CountY; c++) {
			int row;
			int col;
			if (detectPoint != 3 && detectPoint != 4) {
				row = FromY + countTimes / CountX;
				col = FromX + countTimes % CountX;
			} else {
				row = FromY + countTimes % CountY;
				col = FromX + countTimes / CountY;
			}
			// Each stage reads a different part of the cell value: the low byte for stages 0 and
			// 1, the second byte for stage 2, and the top byte for stage 99. Only downward moves
			// set hit, so moves up, left and right are never stopped by tiles here.
			switch (stage) {
				case 0:
				case 1:

					if ((bgType == 0) && (detectPoint == 2)) {

						byte cl = (byte) cells[row][col];
						if (cl == 16 || cl == 17) {
							canJump = false;
						} else {
							canJump = true;
						}

						// Every scanned cell rewrites canJump and toggles hero.state between 0 and
						// 13. The values left are from the hit cell, or from the last cell when
						// nothing is hit. An empty cell early in the scan can set 13 and a solid
						// one later can put it back to 0.
						if ((cl >= 4 && cl <= 10) || cl == 16 || cl == 17) {
							hit = true;
							if (hero.state == 13) {
								hero.state = 0;
							}
						} else if (hero.state == 0) {
							hero.state = 13;
							hitFlag = true;
						}
					}

					break;

				case 2:

					if ((bgType == 0) && (detectPoint == 2)) {

						byte cl = (byte) (cells[row][col] >> 8);

						if (cl == 1 || cl == 4) {
							canJump = false;
						} else {
							canJump = true;
						}

						if (cl == 1 || cl == 2 || cl == 3 || cl == 4) {
							hit = true;
							if (hero.state == 13) {
								hero.state = 0;
							}
						} else if (hero.state == 0) {
							hero.state = 13;
							hitFlag = true;
						}
					}

					break;
				case 3:
					if (detectPoint == 2) {
						byte cl = (byte) cells[row][col];

						if (cl == 4 || cl == 7) {
							canJump = false;
						} else {
							canJump = true;
						}

						if (cl >= 2 && cl <= 8) {
							hit = true;
							if (hero.state == 13) {
								hero.state = 0;
							}
						} else if (hero.state == 0) {
							hero.state = 13;

							hitFlag = true;
						}
					}

					break;
				case 99: {
					if (detectPoint == 2) {
						byte cl = (byte) ((cells[row][col] >> 24) & 0x0ff);
						if (cl == 16) {
							hit = true;
						}
					}
				}
					break;
			}

			// This snaps the rectangle against the hit tile's edge. For a downward hit on row 5
			// with rectH 29, y becomes 115 - 29 = 86.
			if (hit) {
				int tileX = col * 23;
				int tileY = row * 23;
				switch (detectPoint) {
					case 1:
						return new int[] { tileX, tileY + 23, -1 };
					case 2:
						return new int[] { tileX, tileY - rectH, -1 };
					case 3:
						return new int[] { tileX + 23, tileY, -1 };
					case 4:
						return new int[] { tileX - rectW, tileY, -1 };
					default:
						break;
				}
				break;
			}
			countTimes += sx;
		}
		// moving platforms on stage 2
		if (stage == 2 && detectPoint == 2) {
			int ex = 0;
			int ey = 0;
			int ew = 0;
			int eh = 0;
			for (int c = 0; c < effectCount; c++) {
				if (effects[c][3] == 7) {

					ex = effects[c][0];
					ey = effects[c][1] + effects[c][4] - 8;

					ew = ex + 23;
					eh = ey + 23;

					int padx = 0;

					if (bigMode) {
						if (facing == 0) {
							padx = 5;
						} else {
							padx = 10;
						}
					}

					if ((srcRect[0] + 10 + padx >= ex) && (srcRect[0] + 10 + padx <= ew)
							&& (srcRect[1] + rectH + moveY >= ey) && (srcRect[1] + rectH + moveY <= eh)) {
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { srcRect[0], ey - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							hitFlag = true;
						}
					}
					if ((srcRect[0] + rectW - 10 + padx >= ex) && (srcRect[0] + rectW - 10 + padx <= ew)
							&& (srcRect[1] + rectH + moveY >= ey) && (srcRect[1] + rectH + moveY <= eh)) {
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { srcRect[0], ey - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							hitFlag = true;
						}
					}

				}
				if (effects[c][3] == 8) {
					ex = effects[c][0] + effects[c][4];
					ey = effects[c][1] - 8;

					ew = ex + 23;
					eh = ey + 23;
					int padx = 0;
					int pady = 0;

					if (bigMode) {
						// This overwrites the parameter rectW for the rest of the loop, including
						// later platforms.
						rectW = 30;
						if (facing == 0) {
							padx = -8;
						} else {
							padx = -10;
						}
						pady = -10;
					}
					if ((srcRect[0] + padx + 10 >= ex) && (srcRect[0] + padx + 10 <= ew)
							&& (srcRect[1] + rectH + moveY + pady >= ey) && (srcRect[1] + rectH + moveY + pady <= eh)) {
						// The hero is nudged one pixel directly in playerPos, on top of the
						// position returned, so riding a platform also drags the hero sideways.
						if (effects[c][2] == 4) {
							playerPos[0]++;
						} else {
							playerPos[0]--;
						}
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { srcRect[0] + effects[c][4] + padx, ey - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							hitFlag = true;
						}
					}
					if ((srcRect[0] + padx + rectW >= ex) && (srcRect[0] + padx + rectW <= ew)
							&& (srcRect[1] + rectH + moveY + pady >= ey) && (srcRect[1] + rectH + moveY + pady <= eh)) {
						if (effects[c][2] == 4) {
							playerPos[0]++;
						} else {
							playerPos[0]--;
						}
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { srcRect[0] + effects[c][4] + padx, ey - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							hitFlag = true;
						}
					}

				}
			}
		}

		return new int[] { srcRect[0] + moveX, srcRect[1] + moveY, -1 };

	}
}
