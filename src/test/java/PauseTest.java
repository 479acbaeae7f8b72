import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Pause menu (screen 9) and the game-over prompt (screen 22), driven through the real MIDlet. */
public class PauseTest {

   private Game g;

   @After
   public void tearDown() {
      if (g != null)
         g.stop();
   }

   /** New game from the menu: the story pages, loading, then play on stage 0. */
   private void toPlay() throws Exception {
      g = Game.newGame();
      waitMusic(true);
   }

   private void waitMusic(final boolean on) throws Exception {
      assertTrue("music " + (on ? "on" : "off"), g.waitFor(new Game.Condition() {
         public boolean holds() {
            return (g.canvas.musicPlayer != null) == on;
         }
      }, 2000));
   }

   /** Holds a key down until the screen is reached. */
   private void holdUntil(int key, final int screen) throws Exception {
      assertTrue("screen " + screen + " reached", g.holdUntil(key, () -> g.canvas.screenState == screen, 10000));
   }

   /** The game-over prompt has faded in, taking input, and the die music, the one track played once, is on. */
   private void waitPrompt() throws Exception {
      g.waitScreen(22, 3000);
      assertTrue("prompt ready", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return g.canvas.screenStep == 1 && !g.canvas.musicStarted;
         }
      }, 3000));
      Field loops = g.canvas.musicPlayer.getClass().getDeclaredField("iLoopCount");
      loops.setAccessible(true);
      assertEquals("die music plays once", 1, loops.getInt(g.canvas.musicPlayer));
   }

   private void assertFrozen() throws Exception {
      int tick = g.canvas.animTick, x = g.pos()[0];
      g.press(Game.RIGHT, 300);
      assertEquals("game tick stops", tick, g.canvas.animTick);
      assertEquals("hero stays", x, g.pos()[0]);
   }

   @Test
   public void pauseRowsAndResume() throws Exception {
      toPlay();
      g.press(Game.RIGHT_SOFT);
      assertEquals(9, g.canvas.screenState);
      waitMusic(false);
      assertFrozen();

      g.press(Game.DOWN); // row 1: sound
      g.press(Game.RIGHT);
      assertEquals(60, g.field("musicVolume"));
      g.press(Game.LEFT);
      g.press(Game.LEFT);
      assertEquals(0, g.field("musicVolume"));

      g.press(Game.DOWN); // row 2: help and about, the soft key comes back
      g.press(Game.FIRE);
      assertEquals(5, g.canvas.screenState);
      g.press(Game.RIGHT_SOFT);
      assertEquals(9, g.canvas.screenState);

      g.press(Game.UP);
      g.press(Game.UP); // row 0: resume
      g.press(Game.FIRE);
      assertEquals(8, g.canvas.screenState);
      int x = g.pos()[0];
      g.press(Game.RIGHT, 300);
      assertTrue("hero walks again", g.pos()[0] > x);
      assertNull("sound 0 keeps the music off", g.canvas.musicPlayer);
   }

   @Test
   public void pauseBackToMenuWithoutSaving() throws Exception {
      toPlay();
      g.press(Game.RIGHT_SOFT);
      g.press(Game.UP); // wraps from row 0 to row 3
      g.press(Game.FIRE);
      assertEquals(11, g.canvas.screenState);
      g.waitScreen(3, 5000);
      waitMusic(true);
      RecordStore rs = RecordStore.openRecordStore("CHAPTER1228", true);
      assertEquals("nothing saved", 0, rs.getNumRecords());
      rs.closeRecordStore();
   }

   @Test
   public void hidingPausesUntilResumed() throws Exception {
      toPlay();
      g.canvas.hideNotify();
      assertEquals(9, g.canvas.screenState);
      assertNull(g.canvas.musicPlayer);
      g.canvas.showNotify();
      assertEquals(9, g.canvas.screenState);
      assertFrozen();
      g.press(Game.RIGHT_SOFT);
      assertEquals(8, g.canvas.screenState);
      waitMusic(true);
   }

   /** Stage 0 is cleared (saving stage 1), then the lives run out; yes retries the save with full lives. */
   @Test
   public void gameOverYesRetriesTheSave() throws Exception {
      toPlay();
      holdUntil(Game.RIGHT, 12); // stage 0 dialogue
      g.press(Game.RIGHT_SOFT);
      holdUntil(Game.RIGHT, 11); // stage 0 cleared and saved
      g.waitScreen(8, 10000);
      g.press(Game.RIGHT, 400);
      assertTrue(g.pos()[0] > 32);
      g.canvas.lives = 0; // as the last hit leaves them
      waitPrompt();
      g.press(Game.LEFT_SOFT);
      assertEquals(11, g.canvas.screenState);
      g.waitScreen(8, 10000);
      assertEquals(1, g.canvas.stage);
      assertEquals(1, g.canvas.level);
      assertEquals(4, g.canvas.lives);
      assertEquals(32, g.pos()[0]);
   }

   /** The hero falls out of the map; no returns to the main menu. */
   @Test
   public void gameOverNoBackToMenu() throws Exception {
      toPlay();
      g.pos()[1] = 135; // into the floor row, as a pit would leave the hero: the next fall step leaves the map
      waitPrompt();
      g.press(Game.RIGHT_SOFT);
      assertEquals(11, g.canvas.screenState);
      g.waitScreen(3, 5000);
      waitMusic(true);
   }
}
