/*
 * Drives the main menu of the running MIDlet through the Game helper and checks the canvas fields
 * each screen changes. Each test reaches the menu, screen 3, and turns the carousel with LEFT or
 * RIGHT until mainMenuItem matches. It then opens that entry with FIRE and asserts the screen, the
 * sound level, the text, the score table or the music player. The screens are settings 4, help 5,
 * about 20 and high scores 6. Private canvas methods are reached by reflection through call.
 * tearDown ends the game loop after any test that got as far as creating a Game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Start-up and the main menu's screens: settings, help, about, high scores, quit. */
public class MenuTest {

   /**
    * Assigned as each test's first step; stays null if starting threw, and tearDown skips stop
    * then.
    */
   private Game g;

   @After
   public void tearDown() {
      if (g != null)
         g.stop();
   }

   /** Turns the carousel one step with LEFT or RIGHT and waits until the slide has ended. */
   private void turn(int key) throws Exception {
      // The press alone returns after about 330 ms, a 180 ms hold plus 150 ms. The slide can
      // outlast that, so waiting on animating keeps the next turn or read of mainMenuItem from
      // meeting a carousel still in motion.
      g.press(key);
      assertTrue("carousel still sliding", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return !g.canvas.animating;
         }
      }, 5000));
   }

   /** Turns the carousel to the item and selects it with the given key. */
   private void open(int item, int turnKey, int screen) throws Exception {
      // The loop has no bound of its own. The key picks the way round: RIGHT from 0 passes 6 and
      // stops at 5.
      while (g.canvas.mainMenuItem != item)
         turn(turnKey);
      g.press(Game.FIRE);
      g.waitScreen(screen, 2000);
   }

   /**
    * Leaves a sub-screen with the given key and requires the menu, screen 3, within 2 s.
    */
   private void back(int key) throws Exception {
      g.press(key);
      g.waitScreen(3, 2000);
   }

   /**
    * Invokes a no-argument private GameCanvas method on the live canvas. An exception thrown
    * inside it arrives wrapped in InvocationTargetException.
    */
   private Object call(String name) throws Exception {
      Method m = GameCanvas.class.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(g.canvas);
   }

   @Test
   public void startShowsSplashesThenMenuWithMusicAndCarouselTurns() throws Exception {
      g = Game.start();
      List<Integer> seen = new ArrayList<Integer>();
      long end = System.currentTimeMillis() + 10000;
      // Samples screenState every 10 ms and records a value only when it differs from the last one
      // recorded, so the list holds the order of screens, not their durations.
      while (g.canvas.screenState != 3 && System.currentTimeMillis() < end) {
         if (seen.isEmpty() || seen.get(seen.size() - 1) != g.canvas.screenState)
            seen.add(g.canvas.screenState);
         Thread.sleep(10);
      }
      // The splash states 127, -1 and 1, in that order, before the menu. A state lasting under one
      // 10 ms sample could pass unrecorded.
      assertEquals(Arrays.asList(127, -1, 1), seen);
      g.waitScreen(3, 100);
      assertTrue("title music", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return g.canvas.musicPlayer != null;
         }
      }, 1000));

      assertEquals(0, g.canvas.mainMenuItem);
      turn(Game.RIGHT); // previous item, wrapping to the last (quit)
      assertEquals(6, g.canvas.mainMenuItem);
      turn(Game.LEFT); // next item, wrapping back to the first
      assertEquals(0, g.canvas.mainMenuItem);
      assertEquals(3, g.canvas.screenState);
   }

   @Test
   public void settingsStepSoundAndLevelZeroMutes() throws Exception {
      g = Game.toMenu();
      // RIGHT turns backwards: 0, then 6, then 5, which opens settings as screen 4.
      open(5, Game.RIGHT, 4);
      // The level starts at 30 and one LEFT takes it to 0. volumeNames is indexed by level / 30,
      // so 0 gives entry 0 and 90 gives entry 3.
      assertEquals(30, g.canvas.musicVolume);
      g.press(Game.LEFT);
      assertEquals(0, g.canvas.musicVolume);
      assertEquals("关", g.canvas.volumeNames[g.canvas.musicVolume / 30]);
      back(Game.RIGHT_SOFT);
      // Gives the menu time to start a track before the check that none is playing.
      Thread.sleep(300);
      assertNull("muted: no title music", g.canvas.musicPlayer);
      // another screen's return restarts the title track, which stays silent while muted
      open(4, Game.RIGHT, 20);
      back(Game.RIGHT_SOFT);
      Thread.sleep(300);
      assertNull("muted: no title music", g.canvas.musicPlayer);

      // LEFT steps to the next item. The loop turns until item 5, whatever item the return from
      // about left selected.
      open(5, Game.LEFT, 4);
      String[] names = new String[4];
      // Each name is read before its RIGHT, so the four names belong to levels 0, 30, 60 and 90.
      // The fourth press finds 90 and leaves it there, as the following assertion checks.
      for (int i = 0; i < 4; i++) {
         names[i] = g.canvas.volumeNames[g.canvas.musicVolume / 30];
         g.press(Game.RIGHT);
      }
      assertArrayEquals(new String[] { "关", "小", "中", "大" }, names);
      assertEquals(90, g.canvas.musicVolume);
      back(Game.RIGHT_SOFT);
      assertTrue("title music at level 90", g.waitFor(new Game.Condition() {
         public boolean holds() {
            return g.canvas.musicPlayer != null;
         }
      }, 1000));
      // With a level above 0, muted must read 0 again.
      assertEquals(0, g.canvas.muted);
   }

   @Test
   public void helpAndAboutShowTheirTextPagedWithUpDown() throws Exception {
      g = Game.toMenu();
      // From item 0, LEFT passes 1 and 2 and stops at 3, help.
      open(3, Game.LEFT, 5);
      // Game.text returns the [help] block of dialoge.txt, and the screen must hold exactly that
      // string.
      assertEquals(Game.text("help"), g.canvas.dialogText);
      assertFalse("help is longer than one page", g.canvas.textDone);
      // DOWN moves the scroll one row and UP moves it back. That works here only because textDone
      // is false, which means more text than fits one page.
      g.press(Game.DOWN);
      assertEquals(1, g.canvas.textScrollRow);
      g.press(Game.UP);
      assertEquals(0, g.canvas.textScrollRow);
      back(Game.RIGHT_SOFT);

      // From help, 3, one more LEFT reaches about, 4.
      open(4, Game.LEFT, 20);
      assertEquals(Game.text("about"), g.canvas.dialogText);
      g.press(Game.DOWN); // a single page does not scroll
      assertEquals(0, g.canvas.textScrollRow);
      back(Game.RIGHT_SOFT);
   }

   @Test
   public void highScoresShowFiveEntriesAndReturn() throws Exception {
      g = Game.toMenu();
      // Item 2 opens the table on screen 6. A first run on the in-memory store shows five zeros.
      open(2, Game.LEFT, 6);
      assertArrayEquals("first run", new int[5], g.canvas.scoreArray);
      back(Game.RIGHT_SOFT);
      // The item is still 2, so FIRE reopens the table, and FIRE also leaves it, as RIGHT_SOFT
      // did.
      g.press(Game.FIRE);
      g.waitScreen(6, 2000);
      back(Game.FIRE);
   }

   @Test
   public void newScoreTakesItsPlaceAndTableSurvivesRestart() throws Exception {
      g = Game.toMenu();
      // This is the canvas's own array, filled in place, so the reflected calls work on these
      // values.
      int[] table = g.canvas.scoreArray;
      System.arraycopy(new int[] { 90, 70, 50, 30, 10 }, 0, table, 0, 5);
      g.canvas.score = 60;
      // commitScore puts 60 between 70 and 50 and drops 10 off the end: 90,70,50,30,10 becomes
      // 90,70,60,50,30.
      call("commitScore");
      assertArrayEquals(new int[] { 90, 70, 60, 50, 30 }, table);
      g.canvas.score = 5; // below the last entry: no place
      // insertScore with 5, below the last entry 30, leaves the table as it was.
      call("insertScore");
      assertArrayEquals(new int[] { 90, 70, 60, 50, 30 }, table);

      // A separate HighScoreStore reads the same table back, so commitScore must have stored it
      // and not only changed the array.
      HighScoreStore stored = new HighScoreStore();
      stored.loadScores();
      assertArrayEquals(new int[] { 90, 70, 60, 50, 30 }, stored.scores);
      // Zeroing the array first shows that loadTopScores refills it from the store.
      Arrays.fill(table, 0);
      call("loadTopScores"); // what the canvas does on start-up
      assertArrayEquals(new int[] { 90, 70, 60, 50, 30 }, table);
   }

   @Test
   public void quitStopsMusicAndDestroysMidlet() throws Exception {
      g = Game.toMenu();
      // The title track must be playing first, or the later null check would prove nothing about
      // quitting.
      assertTrue(g.waitFor(new Game.Condition() {
         public boolean holds() {
            return g.canvas.musicPlayer != null;
         }
      }, 1000));
      // RIGHT from 0 wraps to item 6, quit.
      turn(Game.RIGHT);
      assertEquals(6, g.canvas.mainMenuItem);
      g.press(Game.FIRE);
      // Checked as soon as press returns: the MIDlet must be gone within the press's 330 ms.
      assertNull("MIDlet destroyed", KingdomMiddlet.instance);
      assertNull("music stopped", g.canvas.musicPlayer);
      assertEquals(3, g.canvas.screenState);
   }
}
