import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  // --- stage/run state ----------------------------------------------------
  public int stage = 1;
  public int level = 1;
  public int horizonY = 70;
  public int frameGate; // tile animations only advance while this is 0
  public int columns;
  public int rowCount;

  // --- images -------------------------------------------------------------
  public Image[] tileImages = null;
  public Image[] altTileImages = null;
  public Image[] extraSprites = new Image[3];
  public Image[] selectImages = null;
  public Image currentImage = null;

  // --- spawned objects ----------------------------------------------------
  public int[][] effects = null;
  public int effectCount = 0;
  public int[][] actors = null;
  public int actorCount = 0;
  public int[][] pickups = null;
  public int pickupCount = 0;

  // --- tile definitions & map layers --------------------------------------
  public int[][] tileDefs;
  public int[][] altTileDefs;
  public int[][] levelMap;
  public int[][] groundCells;
  public int[][] objectCells;
  public int[][] overlayCells;

  // --- character selection ------------------------------------------------
  public int animTick; // global animation counter
  public int charIndex;
  public boolean movingRight;
  public boolean animating; // a slide animation is in progress
  public int slideOffset;
  public int slidePhase;
  public String[] menuItems;
  public int scrollTick;

  // Character selection screen; slides the current character out and the next one in.
  private void drawCharacterSelect(Graphics graphics)
  {
    // selectImages holds two frames per character, at charIndex * 2 and charIndex * 2 + 1. That
    // needs two entries per menu item below index 14, since indices 14 to 18 are drawn separately
    // here.
    graphics.drawImage(selectImages[18], 0, 0, 0);
    graphics.drawImage(selectImages[14], 64, 5, 17);
    if (animating) {
      if (movingRight) {
        switch (slidePhase) {
          case 0:
            // Every third tick the character is drawn 3px higher (63 instead of 66).
            if (animTick % 3 == 2) {
              drawRegion(graphics, selectImages[charIndex * 2 + animTick % 2], -19 + slideOffset, 63, 0, 0, 43, 84, 2);
            } else {
              drawRegion(graphics, selectImages[charIndex * 2 + animTick % 2], -19 + slideOffset, 66, 0, 0, 43, 84, 2);
            }
            drawRegion(graphics, selectImages[15 + animTick % 3], 24 + slideOffset, 90, 0, 0, 46, 60, 2);
            // The slide moves 8px per frame. Offsets 0 to 128 are drawn (17 frames) before 136
            // passes 134 and phase 1 starts with the other character.
            slideOffset += 8;
            if (slideOffset > 134) {
              slideOffset = 0;
              slidePhase++;
              // Moving right steps back through the list, wrapping from 0 to the last item.
              charIndex--;
              if (charIndex < 0) {
                charIndex = menuItems.length - 1;
                return;
              }
            }
            break;
          case 1:
            if (animTick % 3 == 2) {
              drawRegion(graphics, selectImages[charIndex * 2 + animTick % 2], -80 + slideOffset, 63, 0, 0, 43, 84, 2);
            } else {
              drawRegion(graphics, selectImages[charIndex * 2 + animTick % 2], -80 + slideOffset, 66, 0, 0, 43, 84, 2);
            }
            drawRegion(graphics, selectImages[15 + animTick % 3], -40 + slideOffset, 90, 0, 0, 46, 60, 2);
            slideOffset += 8;
            // Phase 1 draws offsets 0 to 64 (9 frames), then the slide ends and the idle screen
            // returns.
            if (slideOffset > 64) {
              slideOffset = 0;
              slidePhase = 0;
              animating = false;
              return;
            }
            break;
          default:
            return;
        }
      } else {
        switch (slidePhase) {
          case 0:
            if (animTick % 3 == 2) {
              graphics.drawImage(selectImages[charIndex * 2 + 1], 70 + slideOffset, 63, 0);
            } else {
              graphics.drawImage(selectImages[charIndex * 2 + 1], 70 + slideOffset, 66, 0);
            }
            graphics.drawImage(selectImages[15 + animTick % 3], 24 + slideOffset, 90, 0);
            // Moving left draws offsets 0 to -144 (19 frames), then steps forward through the
            // list, wrapping to 0.
            slideOffset -= 8;
            if (slideOffset < -150) {
              slideOffset = 0;
              slidePhase++;
              charIndex++;
              if (charIndex > menuItems.length - 1) {
                charIndex = 0;
                return;
              }
            }
            break;
          case 1:
            if (animTick % 3 == 2) {
              graphics.drawImage(selectImages[charIndex * 2 + 1], 134 + slideOffset, 63, 0);
            } else {
              graphics.drawImage(selectImages[charIndex * 2 + 1], 134 + slideOffset, 66, 0);
            }
            graphics.drawImage(selectImages[15 + animTick % 3], 88 + slideOffset, 90, 0);
            slideOffset -= 8;
            // Phase 1 draws offsets 0 to -56 (8 frames).
            if (slideOffset < -60) {
              slideOffset = 0;
              slidePhase = 0;
              animating = false;
              return;
            }
            break;
          default:
            return;
        }
      }
    } else {
      // Frame 0 shows for two ticks of every six, frame 1 for the other four.
      if (animTick % 6 < 2) {
        graphics.drawImage(selectImages[charIndex * 2], 70, 66, 0);
      } else {
        graphics.drawImage(selectImages[charIndex * 2 + 1], 70, 66, 0);
      }
      graphics.drawImage(selectImages[15], 24, 90, 0);
      // 16777215 is 0xFFFFFF, white.
      graphics.setColor(16777215);
      // blinking selection arrows
      if (animTick % 6 <= 2) {
        graphics.fillTriangle(30, 115, 37, 111, 37, 119);
        graphics.fillTriangle(71, 115, 64, 111, 64, 119);
        return;
      }
      graphics.drawLine(30, 115, 37, 115);
      graphics.drawLine(71, 115, 64, 115);
    }
  }

  // Draws the visible part of a scrolling 23px tile layer (low byte: ground, second byte: objects).
  private void drawBackground(Graphics graphics, int[][] map, int mapCols, int mapRows, int[][] groundTable, int[][] objectTable, int scrollX, int scrollY, int pass)
  {
    int[] startCell = new int[2];
    // Negative scroll clamps the first cell to 0, so nothing left of or above the map is drawn.
    startCell[0] = scrollY > 0 ? scrollY / 23 : 0;
    startCell[1] = scrollX > 0 ? scrollX / 23 : 0;
    // Example at scrollX 0: 128 / 23 = 5, so columns 0-5 are drawn, 138px covering the 128px
    // width. When scrollX + 128 is a multiple of 23, the last column would start exactly at the
    // right edge, so it is dropped below. Rows work the same way over 160px.
    int[] endCell = new int[]{(scrollY + 160) / 23, (scrollX + 128) / 23};
    int visibleCols = endCell[1] - startCell[1] + 1;
    // Stages 0 and 1 draw two extra columns and shift every x two tiles (46px) left, so tiles
    // already cover the left edge.
    if (stage == 1 || stage == 0) {
      visibleCols = endCell[1] - startCell[1] + 1 + 2;
    }
    int visibleRows = endCell[0] - startCell[0] + 1;
    if ((scrollX + 128) % 23 == 0) {
      visibleCols--;
    }
    if ((scrollY + 160) % 23 == 0) {
      visibleRows--;
    }
    // yOffset is declared outside the loop. A value set for one cell (-23 below, or -22 in stage
    // 3) carries into that cell's object layer and into later cells of the same call.
    int yOffset = 0;
    int cellCount = visibleCols * visibleRows;
    for (int cell = 0; cell < cellCount; cell++) {
      int row = startCell[0] + cell / visibleCols;
      int col = startCell[1] + cell % visibleCols;
      int x = col * 23 - scrollX;
      if (stage == 1 || stage == 0) {
        x = (col - 2) * 23 - scrollX;
      }
      int y = row * 23 - scrollY;
      int xOffset = -23;
      switch (stage) {
        case 0:
        case 1:
          // Wrapping happens after x and y are computed. A cell past the map end therefore shows
          // the wrapped tile at its unwrapped screen position, and the map repeats. Stage 3 skips
          // such cells instead, and other stages keep xOffset at -23.
          if (row >= mapRows) {
            row %= mapRows;
          }
          if (col >= mapCols) {
            col %= mapCols;
          }
          xOffset = 0;
          break;
        case 2:
          if (row >= mapRows) {
            row %= mapRows;
          }
          if (col >= mapCols) {
            col %= mapCols;
          }
          xOffset = 0;
          break;
        case 3:
          if (row >= mapRows || col >= mapCols) {
            continue;
          }
          xOffset = 0;
          break;
        default:
          break;
      }
      // Each cell packs one layer per byte: low byte ground, next byte object. A byte of 0 means
      // empty, so indices are stored one above their table row. Ground entries sit on every second
      // row of groundTable (index * 2); object entries are read directly.
      int groundIndex = (map[row][col] & 0xff) - 1;
      if (groundIndex >= 0) {
        int defIndex = groundTable[groundIndex * 2][0];
        currentImage = tileImages[tileDefs[defIndex][0]];
        int tileWidth = tileDefs[defIndex][3];
        switch (stage) {
          case 0:
          case 1:
            // Levels other than 1, 2 and 4 draw the ground 23px higher in every pass and skip the
            // frame swaps.
            if (level != 1 && level != 2 && level != 4) {
              yOffset = -23;
              currentImage = tileImages[tileDefs[defIndex][0]];
              graphics.drawImage(currentImage, x + xOffset, y - 23, 0);
              break;
            }
            if (pass == 0) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              if (frameGate == 0) {
                // swap animated tile frames
                if (tileDefs[defIndex][0] == 31) {
                  tileDefs[defIndex][0] = 33;
                } else if (tileDefs[defIndex][0] == 33) {
                  tileDefs[defIndex][0] = 31;
                }
                if (tileDefs[defIndex][0] == 43) {
                  tileDefs[defIndex][0] = 21;
                } else if (tileDefs[defIndex][0] == 21) {
                  tileDefs[defIndex][0] = 43;
                }
                if (tileDefs[defIndex][0] == 35) {
                  tileDefs[defIndex][0] = 37;
                } else if (tileDefs[defIndex][0] == 37) {
                  tileDefs[defIndex][0] = 35;
                }
              }
              currentImage = tileImages[tileDefs[defIndex][0]];
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            break;
          case 2:
            if (pass == 0) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              xOffset = scrollTick;
              // The tile moves right one pixel per tick and wraps to re-enter from the left. With
              // tileWidth 23 and x + scrollTick = 160: 160 % 151 = 9, minus 23 gives x = -14.
              // Results stay between -tileWidth and 128 while the sum is not negative.
              graphics.drawImage(currentImage, (x + xOffset) % (128 + tileWidth) - tileWidth, y + yOffset, 0);
            }
            break;
          case 3:
            if (pass == 0) {
              // Tile image 10 is drawn 22px higher in the first pass only.
              if (tileDefs[defIndex][0] == 10) {
                yOffset = -22;
              } else {
                yOffset = 0;
              }
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              yOffset = 0;
              graphics.drawImage(currentImage, x + xOffset, y + 0, 0);
            }
            break;
          default:
            break;
        }
      }
      int objectIndex = (map[row][col] >> 8 & 0xff) - 1;
      if (objectIndex >= 0) {
        int defIndex = objectTable[objectIndex][0];
        int tileWidth = tileDefs[defIndex][3];
        currentImage = tileImages[tileDefs[defIndex][0]];
        switch (stage) {
          case 0:
          case 1:
            if (frameGate == 0) {
              // Image indices 16, 17 and 18 cycle as a three-frame animation.
              if (tileDefs[defIndex][0] == 16) {
                tileDefs[defIndex][0] = 17;
              } else if (tileDefs[defIndex][0] == 17) {
                tileDefs[defIndex][0] = 18;
              } else if (tileDefs[defIndex][0] == 18) {
                tileDefs[defIndex][0] = 16;
              }
            }
            currentImage = tileImages[tileDefs[defIndex][0]];
            if (pass == 0) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            break;
          case 2:
            if (pass == 0) {
              // Object definition 20 stays put while other objects drift.
              if (defIndex == 20) {
                xOffset = 0;
              } else {
                xOffset = scrollTick;
              }
              graphics.drawImage(currentImage, (x + xOffset) % (128 + tileWidth) - tileWidth, y + yOffset, 0);
            }
            if (pass == 1) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            break;
          case 3:
            yOffset = 0;
            graphics.drawImage(currentImage, x + xOffset, y + 0, 0);
            break;
          default:
            break;
        }
      }
    }
    // This advances once per call, so each pass drawn counts as its own tick.
    scrollTick++;
    // Leaves the clip covering the whole 128x160 screen for whatever draws next.
    graphics.setClip(0, 0, 128, 160);
  }

  // Same as drawBackground, but uses the alternative tile definitions and never wraps.
  private void drawBackgroundAlt(Graphics graphics, int[][] map, int mapCols, int mapRows, int[][] groundTable, int[][] objectTable, int scrollX, int scrollY, int pass)
  {
    int[] startCell = new int[2];
    startCell[0] = scrollY > 0 ? scrollY / 23 : 0;
    startCell[1] = scrollX > 0 ? scrollX / 23 : 0;
    int[] endCell = new int[]{(scrollY + 160) / 23, (scrollX + 128) / 23};
    int visibleCols = endCell[1] - startCell[1] + 1;
    if (stage == 1 || stage == 0) {
      visibleCols = endCell[1] - startCell[1] + 1 + 2;
    }
    int visibleRows = endCell[0] - startCell[0] + 1;
    if ((scrollX + 128) % 23 == 0) {
      visibleCols--;
    }
    if ((scrollY + 160) % 23 == 0) {
      visibleRows--;
    }
    int yOffset = 0;
    int cellCount = visibleCols * visibleRows;
    for (int cell = 0; cell < cellCount; cell++) {
      int row = startCell[0] + cell / visibleCols;
      int col = startCell[1] + cell % visibleCols;
      int x = col * 23 - scrollX;
      if (stage == 1 || stage == 0) {
        x = (col - 2) * 23 - scrollX;
      }
      int y = row * 23 - scrollY;
      // Cells outside the map are skipped rather than wrapped. The image index comes from
      // altTileDefs, while the bitmap still comes from tileImages.
      if (row < mapRows && col < mapCols) {
        int groundIndex = (map[row][col] & 0xff) - 1;
        if (groundIndex >= 0) {
          int defIndex = groundTable[groundIndex * 2][0];
          currentImage = tileImages[altTileDefs[defIndex][0]];
          if (pass == 0) {
            int tileYOffset;
            if (altTileDefs[defIndex][0] == 10) {
              tileYOffset = -22;
            } else {
              tileYOffset = 0;
            }
            graphics.drawImage(currentImage, x + 0, y + tileYOffset, 0);
          }
          if (pass == 1) {
            graphics.drawImage(currentImage, x + 0, y + 0, 0);
          }
        }
        int objectIndex = (map[row][col] >> 8 & 0xff) - 1;
        if (objectIndex >= 0) {
          int defIndex = objectTable[objectIndex][0];
          currentImage = tileImages[altTileDefs[defIndex][0]];
          graphics.drawImage(currentImage, x + 0, y + 0, 0);
        }
      }
    }
    scrollTick++;
    graphics.setClip(0, 0, 128, 160);
  }

  // Draws a region {row, col, width, height} of the level map and turns spawn markers into live objects.
  private void drawMapRegion(Graphics graphics, int[] region)
  {
    int cellCount = region[2] * region[3];
    int lastX = 0;
    int lastY = 0;
    for (int cell = 0; cell < cellCount; cell++) {
      int row = region[0] + cell / region[2];
      int col = region[1] + cell % region[2];
      // Cells past rowCount or columns are skipped; region must start at a non-negative row and
      // column.
      if (row < rowCount && col < columns) {
        int xOffset = 0;
        int yOffset = 0;
        int groundIndex = (levelMap[row][col] & 0xff) - 1;
        int extraY = 0;
        if (groundIndex >= 0) {
          int defIndex = groundCells[groundIndex * 2][0];
          currentImage = tileImages[tileDefs[defIndex][0]];
          switch (stage) {
            case 3:
              // In stage 3, ground images 8, 9, 20 and 21 are drawn 9px higher.
              if (tileDefs[defIndex][0] != 8 && tileDefs[defIndex][0] != 9 && tileDefs[defIndex][0] != 20 && tileDefs[defIndex][0] != 21) {
                yOffset = 0;
                break;
              }
              yOffset = -9;
              break;
            default:
              break;
          }
          int[] position = {col * 23, row * 23};
          graphics.drawImage(currentImage, toRelative(position)[0] + 0, toRelative(position)[1] + yOffset, 0);
        }
        int objectIndex = (levelMap[row][col] >> 8 & 0xff) - 1;
        if (objectIndex >= 0) {
          int defIndex = objectCells[objectIndex][0];
          switch (stage) {
            case 0:
            case 1:
              // Image 19 is drawn 80px up and one tile right. Object slot 2 is drawn 10px down and
              // one tile right.
              if (tileDefs[defIndex][0] == 19) {
                yOffset = -80;
                xOffset = 23;
              } else if (objectIndex == 2) {
                yOffset = 10;
                xOffset = 23;
              } else {
                yOffset = 0;
                xOffset = 0;
              }
              if (frameGate == 0) {
                if (tileDefs[defIndex][0] == 45) {
                  tileDefs[defIndex][0] = 46;
                  // The break stops the next check from turning 46 straight back into 45.
                  break;
                }
                if (tileDefs[defIndex][0] == 46) {
                  tileDefs[defIndex][0] = 45;
                }
              }
              break;
            case 2:
              if (objectIndex == 0) {
                xOffset = -2;
              } else {
                xOffset = 0;
              }
              if (objectIndex == 7) {
                // Object markers 7 and 8 become effects. Clearing the object byte (~0xff00) makes
                // each spawn once, though its image is still drawn in this call. effects must
                // already hold a row at effectCount, or the write throws
                // ArrayIndexOutOfBoundsException.
                effects[effectCount][0] = col * 23;
                effects[effectCount][1] = row * 23 + 11;
                effects[effectCount][2] = 2;
                effects[effectCount][3] = 7;
                effectCount++;
                levelMap[row][col] = levelMap[row][col] & ~0xff00;
                break;
              }
              if (objectIndex == 8) {
                effects[effectCount][0] = col * 23;
                effects[effectCount][1] = row * 23;
                effects[effectCount][2] = 4;
                effects[effectCount][3] = 8;
                effectCount++;
                levelMap[row][col] = levelMap[row][col] & ~0xff00;
              }
              break;
            case 3:
              if (tileDefs[defIndex][0] != 0 && tileDefs[defIndex][0] != 1) {
                if (tileDefs[defIndex][0] == 7) {
                  yOffset = -10;
                } else {
                  yOffset = 0;
                }
              } else {
                yOffset = -32;
              }
              if (frameGate == 0) {
                // animTick & 8 is either 0 or 8, so both tests only read bit 3. Ticks 0-7 of every
                // 16 select image 0 and ticks 8-15 select image 1.
                if (tileDefs[defIndex][0] == 1 && (animTick & 8) < 4) {
                  tileDefs[defIndex][0] = 0;
                  break;
                }
                if (tileDefs[defIndex][0] == 0 && (animTick & 8) > 4) {
                  tileDefs[defIndex][0] = 1;
                }
              }
              break;
            default:
              break;
          }
          currentImage = tileImages[tileDefs[defIndex][0]];
          int[] position = {col * 23, row * 23};
          // In stages 0 and 1 only the object layer is shifted 64px left before toRelative; ground
          // and overlay are not.
          if (stage == 1 || stage == 0) {
            position = new int[]{col * 23 - 64, row * 23};
          }
          graphics.drawImage(currentImage, toRelative(position)[0] + xOffset, toRelative(position)[1] + yOffset, 0);
        }
        int overlayIndex = (levelMap[row][col] >> 16 & 0xff) - 1;
        if (overlayIndex >= 0) {
          int defIndex = overlayCells[overlayIndex][0];
          currentImage = tileImages[tileDefs[defIndex][0]];
          switch (stage) {
            case 2:
              if (frameGate == 0) {
                if (tileDefs[defIndex][0] == 10) {
                  tileDefs[defIndex][0] = 14;
                } else if (tileDefs[defIndex][0] == 14) {
                  tileDefs[defIndex][0] = 10;
                }
                if (tileDefs[defIndex][0] == 25) {
                  // The break stops the next check from turning 26 straight back into 25.
                  tileDefs[defIndex][0] = 26;
                  break;
                }
                if (tileDefs[defIndex][0] == 26) {
                  tileDefs[defIndex][0] = 25;
                }
              }
              break;
            default:
              break;
          }
          int[] position = {col * 23, row * 23};
          graphics.drawImage(currentImage, toRelative(position)[0], toRelative(position)[1], 0);
        }
        // top byte: spawn marker (1-3 actors, 4-8 pickups), cleared once spawned
        int spawnType = levelMap[row][col] >> 24 & 0xff;
        if (spawnType != 0) {
          int actorYAdjust = 0;
          int pickupYAdjust = 0;
          if (stage == 2) {
            actorYAdjust = 11;
            pickupYAdjust = 16;
          }
          if (stage == 3) {
            actorYAdjust = 3;
            pickupYAdjust = 11;
          }
          switch (spawnType) {
            case 1:
              actors[actorCount][0] = 1;
              actors[actorCount][1] = col * 23;
              // Each actor type sits its own distance above the cell top (19, 8 or 28px). Example
              // in stage 3 at row 4: 4 * 23 - 19 + 3 = 76.
              actors[actorCount][2] = row * 23 - 19 + actorYAdjust;
              actors[actorCount][3] = 0;
              actors[actorCount][4] = 1;
              actors[actorCount][5] = 1;
              actors[actorCount][6] = 0;
              actors[actorCount][7] = 0;
              actors[actorCount][8] = 2;
              actors[actorCount][9] = 0;
              actors[actorCount][10] = 0;
              actors[actorCount][11] = 20;
              actors[actorCount][12] = 0;
              actorCount++;
              // The mask 0xffffff clears only the spawn byte, so the cell spawns once while its
              // ground, object and overlay bytes stay. actors and pickups need a free row at their
              // count, just like effects.
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 2:
              actors[actorCount][0] = 2;
              actors[actorCount][1] = col * 23;
              actors[actorCount][2] = row * 23 - 8 + actorYAdjust;
              actors[actorCount][3] = 0;
              actors[actorCount][4] = 1;
              actors[actorCount][5] = 1;
              actors[actorCount][6] = 0;
              actors[actorCount][7] = 0;
              actors[actorCount][8] = 2;
              actors[actorCount][9] = 0;
              actors[actorCount][10] = 0;
              actors[actorCount][11] = 20;
              actors[actorCount][12] = 0;
              actorCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 3:
              actors[actorCount][0] = 3;
              actors[actorCount][1] = col * 23;
              actors[actorCount][2] = row * 23 - 28 + actorYAdjust;
              actors[actorCount][3] = 0;
              actors[actorCount][4] = 1;
              actors[actorCount][5] = 1;
              actors[actorCount][6] = 0;
              actors[actorCount][7] = 0;
              actors[actorCount][8] = 3;
              actors[actorCount][9] = 0;
              actors[actorCount][10] = 0;
              actors[actorCount][11] = 20;
              actors[actorCount][12] = 0;
              actorCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 4:
              pickups[pickupCount][0] = 4;
              pickups[pickupCount][1] = col * 23;
              // Example in stage 2 at row 4: 92 - 10 + 16 = 98.
              pickups[pickupCount][2] = row * 23 - 0 - 10 + pickupYAdjust;
              pickups[pickupCount][3] = 1;
              pickupCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 5:
              pickups[pickupCount][0] = 5;
              pickups[pickupCount][1] = col * 23;
              pickups[pickupCount][2] = row * 23 - 0 - 10 + pickupYAdjust;
              pickups[pickupCount][3] = 1;
              pickupCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 6:
              pickups[pickupCount][0] = 6;
              pickups[pickupCount][1] = col * 23;
              pickups[pickupCount][2] = row * 23 - 0 - 10 + pickupYAdjust;
              pickups[pickupCount][3] = 1;
              pickupCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 7:
              pickups[pickupCount][0] = 7;
              pickups[pickupCount][1] = col * 23;
              pickups[pickupCount][2] = row * 23 - 0 - 10 + pickupYAdjust;
              pickups[pickupCount][3] = 1;
              pickupCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            case 8:
              pickups[pickupCount][0] = 8;
              pickups[pickupCount][1] = col * 23;
              pickups[pickupCount][2] = row * 23 - 0 - 10 + pickupYAdjust;
              pickups[pickupCount][3] = 1;
              pickupCount++;
              levelMap[row][col] = levelMap[row][col] & 0xffffff;
              break;
            default:
              break;
          }
        }
      }
    }
    graphics.setClip(0, 0, 128, 160);
  }

  // Draws a region {row, col, width, height} of the level map with the alternative tile images.
  private void drawMapRegionAlt(Graphics graphics, int[] region)
  {
    int cellCount = region[2] * region[3];
    for (int cell = 0; cell < cellCount; cell++) {
      int row = region[0] + cell / region[2];
      int col = region[1] + cell % region[2];
      if (row < rowCount && col < columns) {
        int groundIndex = (levelMap[row][col] & 0xff) - 1;
        int extraY = 0;
        if (groundIndex >= 0) {
          int defIndex = groundCells[groundIndex * 2][0];
          currentImage = altTileImages[tileDefs[defIndex][0]];
          int[] position = {col * 23, row * 23};
          graphics.drawImage(currentImage, toRelative(position)[0] + 0, toRelative(position)[1] + 0, 0);
        }
        int objectIndex = (levelMap[row][col] >> 8 & 0xff) - 1;
        if (objectIndex >= 0) {
          int defIndex = objectCells[objectIndex][0];
          currentImage = altTileImages[tileDefs[defIndex][0]];
          int[] position = {col * 23, row * 23};
          // Same 64px shift as in drawMapRegion, applied to objects only.
          if (stage == 1 || stage == 0) {
            position = new int[]{col * 23 - 64, row * 23};
          }
          graphics.drawImage(currentImage, toRelative(position)[0] + 0, toRelative(position)[1] + 0, 0);
        }
        int overlayIndex = (levelMap[row][col] >> 16 & 0xff) - 1;
        if (overlayIndex >= 0) {
          int defIndex = overlayCells[overlayIndex][0];
          currentImage = altTileImages[tileDefs[defIndex][0]];
          int[] position = {col * 23, row * 23};
          graphics.drawImage(currentImage, toRelative(position)[0], toRelative(position)[1], 0);
        }
      }
    }
    graphics.setClip(0, 0, 128, 160);
  }
}
