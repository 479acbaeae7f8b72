/*
 * Moves through the game's levels by setting canvas fields instead of playing them out, then
 * checks where loading lands and what was saved. Results come from canvas fields and from two
 * record stores. CHAPTER1228 holds a single record of four ints: stage, level, score and life cap.
 * From PinballDB only the first int of record 1 is read. checkStageAdvance and loadMapTiles are
 * also invoked directly by reflection while paused holds the frame loop still. Tests that run play
 * wait on conditions with timeouts, since frames keep running meanwhile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Progress through the game (JOBS.md items 7, 10 and 11): level order, boss fights, stage 99, saving,
 * the ending and Continue. Shortcuts: a level is entered by setting stage and level while the story
 * pages are shown (as checkStageAdvance would have left them), a level's end is reached by putting the
 * hero there, and boss fights are given shots (shotsLeft) as picked-up items would.
 */
public class ProgressTest {

   private Game g;

   @After
   public void stop() {
      if (g != null)
         g.stop();
   }

   @Test
   public void levelEndLoadsNextLevelAndSavesProgressAndHighScore() throws Exception {
      // The score is set before the level ends, so the save and the high score both carry 300.
      startAt(2, 2);
      g.canvas.score = 300;
      // toLevelEnd(0) puts x at columns*23 - playerWidth, the right edge where checkStageAdvance
      // advances.
      toLevelEnd(0);
      waitLevel(2, 3);
      assertEquals("level 3's own 15-row map", 15, g.field("rowCount"));
      assertSame("stage 2 sheet", g.field("stage2Tiles"), g.field("stageTiles"));
      assertEquals(32, g.pos()[0]);
      // The level end saves stage 2, level 3, score 300 and life cap 4.
      assertArrayEquals(new int[] { 2, 3, 300, 4 }, savedProgress());
      assertEquals("score beat the fifth entry", 300, topScore());

      // level 3 ends at the bottom right
      int[] pos = g.pos();
      // Level 3 ends at the bottom. With 15 rows, y = (15 - 3) * 23 = 276, which passes the
      // 12*23-9 line the advance cases check.
      pos[1] = ((Integer) g.field("rowCount") - 3) * 23;
      toLevelEnd(0);
      waitLevel(2, 4);
      // Level 4 has 24 rows, and the save moves on to level 4 with the same score.
      assertEquals(24, g.field("rowCount"));
      assertArrayEquals(new int[] { 2, 4, 300, 4 }, savedProgress());
   }

   @Test
   public void bossMovesShootsAndOnlyItsDeathEndsTheLevel() throws Exception {
      startAt(1, 5);
      // Only the no-argument nextInt is replaced. nextInt(bound) and the other Random methods
      // still draw from the generator as usual.
      g.canvas.random = new Random() {
         public int nextInt() {
            return 1; // the boss takes every chance to shoot
         }
      };
      // Here sprites[0] is the boss: kind 10 in [0], x in [1], and in [8] a count that starts at 6
      // and must be 0 once the boss is dead.
      final int[][] sprites = (int[][]) g.field("sprites");
      assertEquals("first boss", 10, sprites[0][0]);
      assertEquals(6, sprites[0][8]);
      assertNotNull(g.field("bossImages"));
      assertTrue("boss walks and shoots", g.waitFor(new Game.Condition() {
         public boolean holds() throws Exception {
            // A nonzero bossBullets[0][0] is a live shot, and x under 115 shows the boss has left
            // its starting place.
            return sprites[0][1] < 115 && ((int[][]) g.field("bossBullets"))[0][0] != 0;
         }
      }, 5000));

      shootBoss(sprites, 25000);
      // Play leaves screen 8 only once [8] reaches 0, which is what ends the shootBoss loop.
      assertEquals("the level ended with the boss dead", 0, sprites[0][8]);
      waitLevel(2, 1);
      // Killing the boss brings the score to 500, and the next level, 2-1, is saved with it.
      assertEquals(500, g.canvas.score);
      assertArrayEquals(new int[] { 2, 1, 500, 4 }, savedProgress());
   }

   @Test
   public void stage99RunsRisesFallsAndEndsAtTheMapEnd() throws Exception {
      startAt(99, 1);
      final int[] pos = g.pos();
      Thread.sleep(300);
      // x stays 0 until the first FIRE.
      assertEquals("waits for the first FIRE", 0, pos[0]);
      final int floorY = pos[1];

      g.press(Game.FIRE);
      assertTrue("runs by himself", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return pos[0] > 30;
         }
      }, 2000));
      // On stage 99 holding FIRE raises the hero above the floor, and releasing it lets him fall
      // back to the same y.
      g.canvas.keyPressed(Game.FIRE);
      assertTrue("rises while FIRE is held", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return pos[1] < floorY - 20;
         }
      }, 1500));
      g.canvas.keyReleased(Game.FIRE);
      assertTrue("falls back when released", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return pos[1] == floorY;
         }
      }, 3000));

      // Putting x 60 px short of columns*23 reaches the map's end. Stage 99 then leads to stage 3,
      // level 1, saved with score 0.
      pos[0] = (Integer) g.field("columns") * 23 - 60;
      waitLevel(3, 1);
      assertArrayEquals(new int[] { 3, 1, 0, 4 }, savedProgress());
   }

   @Test
   public void endingAfterLastBossShowsPagesThenReturnsToMenu() throws Exception {
      startAt(3, 6);
      int[][] sprites = (int[][]) g.field("sprites");
      assertEquals("last boss", 12, sprites[0][0]);
      // Setting [8] to 1 makes a single hit kill the last boss, kind 12.
      sprites[0][8] = 1; // one hit from death
      shootBoss(sprites, 15000);
      g.waitScreen(23, 3000);
      // Pages over0 to over5 show their text with no picture. After the sixth RIGHT_SOFT the
      // picture appears, still on screen 23, and the next press returns to the menu.
      for (int page = 0; page <= 5; page++) {
         assertEquals("page over" + page, Game.text("over" + page), g.field("dialogText"));
         assertNull(g.field("endingImage"));
         g.press(Game.RIGHT_SOFT);
      }
      assertEquals("end picture", 23, g.canvas.screenState);
      assertNotNull(g.field("endingImage"));
      g.press(Game.RIGHT_SOFT);
      g.waitScreen(3, 5000);
   }

   @Test
   public void continueResumesSavedStageLevelScoreAndLifeCap() throws Exception {
      startAt(0, 1);
      g.canvas.score = 300;
      // Raised before the level end so the save records a cap of 5.
      g.canvas.maxLives = 5; // a raised life cap, as the life-up item gives
      toLevelEnd(0);
      waitLevel(1, 1);

      g.press(Game.RIGHT_SOFT); // pause menu, row 3: back to the main menu
      // Three DOWNs from row 0 reach row 3.
      for (int i = 0; i < 3; i++)
         g.press(Game.DOWN);
      g.press(Game.FIRE);
      g.waitScreen(3, 5000);
      g.press(Game.LEFT); // next item: 继续游戏
      assertTrue(g.waitFor(new Game.Condition() {
         public boolean holds() throws Exception {
            return g.canvas.mainMenuItem == 1 && !g.canvas.animating;
         }
      }, 4000));
      // Continue must load stage 1, level 1 from the save, with score 300, cap 5 and lives filled
      // to 5.
      g.press(Game.FIRE);
      g.waitScreen(8, 10000);
      assertEquals(1, g.canvas.stage);
      assertEquals(1, g.canvas.level);
      assertEquals(300, g.canvas.score);
      assertEquals(5, g.canvas.maxLives);
      assertEquals("lives refilled to the cap", 5, g.canvas.lives);
   }

   @Test
   public void checkStageAdvanceFollowsTheLevelOrder() throws Exception {
      g = Game.start();
      g.canvas.paused = true; // no frames: only the calls below change state
      Thread.sleep(200);
      setField("columns", 20);
      setField("rowCount", 15);
      // end = 20*23 - 29 = 431, the right-edge x for a hero 29 wide. low = 200 is the y used where
      // a case does not test height.
      int end = 20 * 23 - 29, low = 200;
      // { stage, level, x, y } -> { stage, level, screen }
      int[][][] cases = {
            { { 0, 1, end, low }, { 1, 1, 11 } },
            { { 0, 1, end - 1, low }, { 0, 1, 8 } },
            { { 1, 4, end, low }, { 1, 5, 11 } },
            { { 1, 5, end, low }, { 1, 5, 8 } }, // boss level
            { { 2, 1, end, 114 }, { 2, 2, 11 } },
            { { 2, 1, end, 115 }, { 2, 1, 8 } }, // too low
            { { 2, 2, end, 183 }, { 2, 3, 11 } },
            { { 2, 3, end - 10, 12 * 23 - 9 }, { 2, 4, 11 } }, // ends at the bottom
            { { 2, 3, end, 12 * 23 - 10 }, { 2, 3, 8 } },
            { { 2, 4, end, 160 }, { 2, 5, 11 } },
            { { 2, 5, end, 100 }, { 2, 5, 8 } }, // boss level
            { { 99, 1, end, low }, { 3, 1, 11 } },
            { { 3, 3, end, low }, { 3, 4, 11 } },
            { { 3, 4, end, 100 }, { 3, 4, 8 } }, // boss level
            { { 3, 5, end, 114 }, { 3, 6, 11 } },
            { { 3, 5, end, 115 }, { 3, 5, 8 } },
            { { 3, 6, end, 100 }, { 3, 6, 8 } }, // last boss
      };
      Method advance = GameCanvas.class.getDeclaredMethod("checkStageAdvance");
      advance.setAccessible(true);
      // Each case sets stage, level, x and y on screen 8, calls checkStageAdvance once, and
      // compares stage, level and screen. 11 means it advanced and 8 means it stayed. For example,
      // 2-1 advances at y 114 but not at 115, while the boss levels 1-5, 2-5, 3-4 and 3-6 stay at
      // the edge.
      for (int[][] c : cases) {
         g.canvas.stage = c[0][0];
         g.canvas.level = c[0][1];
         g.pos()[0] = c[0][2];
         g.pos()[1] = c[0][3];
         // Reset to 8 for every case, since an advance leaves 11.
         g.canvas.screenState = 8;
         advance.invoke(g.canvas);
         int[] got = { g.canvas.stage, g.canvas.level, g.canvas.screenState };
         assertArrayEquals("stage " + c[0][0] + " level " + c[0][1] + " at " + c[0][2] + "," + c[0][3], c[1], got);
         // Each advance must save with score 0 and life cap 4, the values of a fresh start.
         if (got[2] == 11)
            assertArrayEquals("saved", new int[] { got[0], got[1], 0, 4 }, savedProgress());
      }
   }

   @Test
   public void loadMapTilesReadsOneLayerOfOneSection() throws Exception {
      g = Game.start();
      g.canvas.paused = true;
      // loadMapTiles(file, section, layer type) returns that layer as rows of ints, or null when
      // the section has no such layer.
      Method load = GameCanvas.class.getDeclaredMethod("loadMapTiles", String.class, int.class, byte.class);
      load.setAccessible(true);
      // section 3 of stage2.bin follows sections 0-2; its map is the first block, its type-4 table the last
      int[][] map = (int[][]) load.invoke(g.canvas, "/stage2.bin", 3, (byte) 5);
      // The type-5 layer of this section is 15 rows by 20 columns.
      assertEquals(15, map.length);
      assertEquals(20, map[0].length);
      // Cells pack codes into bytes: object code 2 in the second byte reads as 0x200, and spawn
      // code 6 in the top byte as 0x06000000.
      assertEquals("floor (object code 2) top left", 0x200, map[5][0]);
      assertEquals("floor at the bottom right", 0x200, map[13][19]);
      assertEquals("spawn code in the top byte", 0x06000000, map[12][17]);
      assertEquals(9, ((int[][]) load.invoke(g.canvas, "/stage2.bin", 3, (byte) 2)).length);
      int[][] overlay = (int[][]) load.invoke(g.canvas, "/stage2.bin", 3, (byte) 4);
      assertEquals(1, overlay.length);
      assertEquals(1, overlay[0].length);
      assertNull("stage1.bin sections have no type-4 layer", load.invoke(g.canvas, "/stage1.bin", 3, (byte) 4));
      int[][] tiles = (int[][]) load.invoke(g.canvas, "/stage1.bin", 0, (byte) 1);
      assertArrayEquals("tile table row", new int[] { 2, 0, 0, 23 }, tiles[2]);
   }

   /** Gives the hero shots and fires at the boss, facing it, while play lasts. */
   private void shootBoss(int[][] sprites, long timeoutMs) throws Exception {
      // 30 shots, well over the 6 the first boss starts with in [8].
      g.canvas.shotsLeft = 30;
      long end = System.currentTimeMillis() + timeoutMs;
      // Runs while play lasts. Leaving screen 8, at a level end or the ending, stops it, and
      // otherwise the timeout does.
      while (g.canvas.screenState == 8 && System.currentTimeMillis() < end) {
         // Turns only when the hero faces away from the boss. facing 0 goes with the boss being on
         // the right.
         if (sprites[0][1] > g.pos()[0] != (g.canvas.facing == 0))
            g.press(sprites[0][1] > g.pos()[0] ? Game.RIGHT : Game.LEFT, 40);
         // Without a turn, each round takes about 0.75 s: 150 ms of hold, 150 ms after release and
         // 450 ms of sleep.
         g.press(Game.FIRE, 150);
         Thread.sleep(450);
      }
   }

   /** New game; the level under test is set while the story pages are shown, then loaded. */
   private void startAt(int stage, int level) throws Exception {
      g = Game.toMenu();
      g.press(Game.FIRE);
      g.waitScreen(24, 3000);
      // Three pages pass as usual. Stage and level are set while the fourth is shown, so its
      // RIGHT_SOFT loads the chosen level.
      for (int i = 0; i < 3; i++)
         g.press(Game.RIGHT_SOFT);
      g.canvas.stage = stage;
      g.canvas.level = level;
      g.press(Game.RIGHT_SOFT);
      g.waitScreen(8, 10000);
   }

   /** Puts the hero dx short of the map's right edge. */
   private void toLevelEnd(int dx) throws Exception {
      // For example, 20 columns and width 29 give x = 460 - 29 - 0 = 431 with dx 0, the end x used
      // in the advance cases.
      g.pos()[0] = (Integer) g.field("columns") * 23 - (Integer) g.field("playerWidth") - dx;
   }

   private void waitLevel(final int stage, final int level) throws Exception {
      assertTrue("level " + stage + "-" + level + " loaded; at " + g.canvas.stage + "-" + g.canvas.level,
            g.waitFor(new Game.Condition() {
               public boolean holds() {
                  // All three must hold at once, since screen 8 alone may still be the old level
                  // before loading starts.
                  return g.canvas.stage == stage && g.canvas.level == level && g.canvas.screenState == 8;
               }
            }, 10000));
   }

   private void setField(String name, int value) throws Exception {
      java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      f.setInt(g.canvas, value);
   }

   /** The one record of "CHAPTER1228": stage, level, score, life cap. */
   private static int[] savedProgress() throws Exception {
      RecordStore rs = RecordStore.openRecordStore("CHAPTER1228", true);
      try {
         // The tests expect exactly one record, even after several saves.
         assertEquals(1, rs.getNumRecords());
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
         // Four big-endian ints, read in the order they were written.
         return new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
      } finally {
         rs.closeRecordStore();
      }
   }

   private static int topScore() throws Exception {
      RecordStore rs = RecordStore.openRecordStore("PinballDB", true);
      try {
         return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
      } finally {
         rs.closeRecordStore();
      }
   }
}
