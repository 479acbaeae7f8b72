/*
 * Plays a new game through the Game helper and checks the hero, the camera, dialogue text,
 * pickups, enemies and the big form by reading canvas fields. Most tests start on stage 0 with
 * Game.newGame. newGameAt instead jumps to level 1 of another stage by forcing the loading screen
 * with a chosen stage. Keys are sent as raw key codes: Game's negative ones, and the star and
 * digit codes below. Positions are pixels, and the tests rely on 23-pixel tiles and on hero widths
 * of 29, or 47 in big form.
 */
import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Test;

/** A new game: the story, stage 0 and its dialogue, and the hero's controls in play. */
public class PlayTest {

   /**
    * The character codes of '*', '1' and '3', which MIDP canvases receive as key codes.
    */
   private static final int STAR = 42, KEY_1 = 49, KEY_3 = 51;

   private Game g;

   @After
   public void tearDown() {
      if (g != null)
         g.stop();
   }

   /**
    * Read anew from playerPos on each call, so the value tracks the live array.
    */
   private int x() throws Exception {
      return g.pos()[0];
   }

   private int y() throws Exception {
      return g.pos()[1];
   }

   /**
    * cameraPos[0], read by reflection like playerPos.
    */
   private int camX() throws Exception {
      return ((int[]) g.field("cameraPos"))[0];
   }

   /** A new game moved on to level 1 of the stage as checkStageAdvance and loading do. */
   private void newGameAt(int stage) throws Exception {
      g = Game.newGame();
      // Forces the loading screen, 11, and the stage it should load. waitScreen returns once play,
      // screen 8, is back.
      g.canvas.screenState = 11;
      g.canvas.stage = stage;
      g.waitScreen(8, 10000);
      assertEquals(1, g.canvas.level);
   }

   /** Holds RIGHT on stage 0 until its dialogue (screen 12) opens. */
   private void walkToDialogue() throws Exception {
      // RIGHT stays held until the dialogue screen takes over and is released only after that.
      g.canvas.keyPressed(Game.RIGHT);
      g.waitScreen(12, 10000);
      g.canvas.keyReleased(Game.RIGHT);
   }

   /** Waits until the hero stands on the floor again in state 0. */
   private void waitLanded(final int floorY) throws Exception {
      // Both must hold together. A y equal to the floor in another state, or state 0 at another y,
      // does not count as landed.
      assertTrue("landed at y " + floorY + ", is at " + y() + " state " + g.canvas.hero.state,
            g.waitFor(() -> g.canvas.hero.state == 0 && y() == floorY, 3000));
   }

   @Test
   public void newGameShowsStoryPagesThenLoadsStage0Play() throws Exception {
      g = Game.toMenu();
      g.press(Game.FIRE);
      g.waitScreen(24, 2000);
      assertNull("title music stopped", g.canvas.musicPlayer);
      // open.img must give at least one picture for each of the four pages.
      assertTrue("open.img pictures", g.canvas.storyImages.length >= 4);
      for (int page = 0; page < 4; page++) {
         assertEquals(page, g.canvas.storyPage);
         // Page N shows the [storyN] block, for N from 0 to 3.
         assertEquals("page " + page, Game.text("story" + page), g.canvas.dialogText);
         assertEquals(24, g.canvas.screenState);
         g.press(Game.RIGHT_SOFT);
      }
      // After the fourth RIGHT_SOFT the pictures are set to null before play starts.
      assertNull("pictures released", g.canvas.storyImages);
      g.waitScreen(8, 10000);
      assertEquals(0, g.canvas.stage);
      // Stage 0 starts the hero at (32, 109) with 4 lives.
      assertEquals(32, x());
      assertEquals(109, y());
      assertEquals(4, g.canvas.lives);
      assertTrue("stage music", g.waitFor(() -> g.canvas.musicPlayer != null, 1000));
   }

   @Test
   public void stage0DialogueOpensPastX138ClosesAndPlayGoesOnToStage1() throws Exception {
      g = Game.newGame();
      walkToDialogue();
      // The dialogue opens only once x has passed 138.
      assertTrue(x() > 138);
      assertEquals(Game.text("democ0"), new String(g.canvas.dialogChars));
      // the text is revealed a character a frame; DOWN closes it once all is shown
      assertTrue("text shown", g.waitFor(() -> g.canvas.textDone, 5000));
      // charEnd counts the characters revealed, and it equals the full text length by the time
      // textDone is set.
      assertEquals(Game.text("democ0").length(), g.canvas.charEnd);
      g.press(Game.DOWN);
      g.waitScreen(8, 2000);
      // x is captured after the dialogue closes. Walking 40 px further with the screen still 8
      // shows the dialogue does not open again.
      int x = x();
      assertTrue("walks on", g.holdUntil(Game.RIGHT, () -> x() > x + 40, 3000));
      assertEquals("dialogue opens once", 8, g.canvas.screenState);
      // Holding RIGHT to the map's end sets stage to 1, and the next level loads with the hero at
      // x 32.
      assertTrue("level end", g.holdUntil(Game.RIGHT, () -> g.canvas.stage == 1, 10000));
      g.waitScreen(8, 10000);
      assertEquals(1, g.canvas.level);
      assertEquals(32, x());
   }

   @Test
   public void aDialogueLineBreakFillingThePageStartsTheNextPageAtTheNextLine() throws Exception {
      g = Game.newGame();
      walkToDialogue();
      // five one-character lines on a page of four rows: the fourth break turns the page
      g.canvas.textRevealing = false;
      Thread.sleep(200);
      // Each line is one character plus CR LF. 一 is at 0, 二 at 3, 三 at 6, 四 at 9 and its break at
      // 10-11, so 五 sits at 12, where the next page must begin.
      g.canvas.dialogChars = "一\r\n二\r\n三\r\n四\r\n五".toCharArray();
      g.canvas.charStart = g.canvas.charEnd = g.canvas.linesScrolled = 0;
      g.canvas.textRevealing = true;
      assertTrue("page turned", g.waitFor(() -> g.canvas.charStart > 0, 3000));
      assertEquals("next page starts at 五", 12, g.canvas.charStart);
      assertTrue("text shown", g.waitFor(() -> g.canvas.textDone, 3000));
   }

   @Test
   public void heroWalksJumpsLandsAndCrouches() throws Exception {
      g = Game.newGame();
      final int floor = y();
      // Each key must lift the hero 30 px above the floor. UP and 3 also carry him right, and 1
      // carries him left.
      for (int key : new int[] { Game.UP, KEY_3, KEY_1 }) {
         final int before = x();
         g.canvas.keyPressed(key);
         assertTrue("rises on key " + key, g.waitFor(() -> y() <= floor - 30, 2000));
         g.canvas.keyReleased(key);
         waitLanded(floor);
         if (key == KEY_1)
            assertTrue("1 jumps left", x() < before);
         else
            assertTrue("jumps right on key " + key, x() > before);
      }
      // A pause after the last landing shows the hero neither sinks nor bounces.
      Thread.sleep(300);
      assertEquals("stays on the floor", floor, y());

      // The camera's x must follow the hero in both directions.
      int x0 = x(), cam0 = camX();
      g.press(Game.RIGHT, 500);
      assertTrue("walked right", x() > x0 + 10);
      assertTrue("camera follows", camX() > cam0);
      int x1 = x(), cam1 = camX();
      g.press(Game.LEFT, 300);
      assertTrue("walked left", x() < x1);
      assertTrue("camera follows back", camX() < cam1);
      assertEquals(floor, y());

      g.canvas.keyPressed(Game.DOWN);
      // State 10 while DOWN is held, 0 again on release, with y unchanged.
      assertTrue("crouches", g.waitFor(() -> g.canvas.hero.state == 10, 1000));
      g.canvas.keyReleased(Game.DOWN);
      assertTrue("stands up", g.waitFor(() -> g.canvas.hero.state == 0, 1000));
      assertEquals(floor, y());
   }

   @Test
   public void fireInBigFormKillsAnEnemy() throws Exception {
      newGameAt(1);
      // As used here, a sprite row holds the kind in [0], 1 for the first enemy, and x in [1]. [4]
      // becomes 4 while dying and [5] becomes 2 once gone. [6] is a movement offset added to x.
      final int[][] sprites = g.canvas.sprites;
      assertEquals("first enemy of the map", 1, sprites[0][0]);
      g.press(STAR);
      assertTrue("big form", g.waitFor(() -> g.canvas.bigMode, 5000));
      // Walks until the enemy, at [1]+[6], is less than 60 px ahead of the hero.
      g.holdUntil(Game.RIGHT, () -> sprites[0][1] + sprites[0][6] - x() < 60, 5000);
      // Up to 20 FIRE presses, stopping at the first one that leaves the enemy dying. The kill
      // must add 100 to the score.
      for (int i = 0; i < 20 && sprites[0][4] != 4; i++)
         g.press(Game.FIRE);
      assertEquals("enemy dying", 4, sprites[0][4]);
      assertEquals(100, g.canvas.score);
      assertTrue("enemy gone", g.waitFor(() -> sprites[0][5] == 2, 5000));
   }

   @Test
   public void enemiesMoveAndHurtTheHeroUntilTheGameOverPrompt() throws Exception {
      newGameAt(1);
      final int[][] sprites = g.canvas.sprites;
      // the map's spawn code 1 at column 7
      assertEquals(1, sprites[0][0]);
      // Column 7 times 23 px gives x 161.
      assertEquals(7 * 23, sprites[0][1]);
      assertTrue("moves", g.waitFor(() -> sprites[0][6] != 0, 2000));
      g.canvas.keyPressed(Game.RIGHT);
      // RIGHT stays held through the hits until lives run out and screen 22 opens.
      assertTrue("hurt", g.waitFor(() -> g.canvas.lives < 4, 10000));
      assertTrue("game over", g.waitFor(() -> g.canvas.screenState == 22, 20000));
      g.canvas.keyReleased(Game.RIGHT);
      assertTrue(g.canvas.lives <= 0);
      assertTrue("prompt shown", g.waitFor(() -> g.canvas.screenStep == 1, 3000));
   }

   @Test
   public void fireOnPickupsAppliesThem() throws Exception {
      g = Game.newGame();
      // A drop row holds its type in [0], and [3] reads 0 once it is picked up. dropCount reaches
      // 2 when the second drop is listed.
      int[][] drops = g.canvas.drops;
      // stage 0: a type 4 (a life, up to the cap) at x 184 and a type 7 (a charge) at x 299
      walkToDialogue();
      g.press(Game.RIGHT_SOFT);
      g.waitScreen(8, 2000);
      // Stopping at x 176 brings the hero within FIRE's reach of the type-4 drop at 184.
      g.holdUntil(Game.RIGHT, () -> x() >= 176, 3000);
      assertEquals(4, drops[0][0]);
      g.press(Game.FIRE);
      assertEquals("picked up", 0, drops[0][3]);
      // Lives start at 4, already the cap, so the life drop leaves them unchanged.
      assertEquals("lives stay at the cap", 4, g.canvas.lives);

      g.holdUntil(Game.RIGHT, () -> g.canvas.dropCount == 2 && x() >= 290, 3000);
      assertEquals(7, drops[1][0]);
      // A new game starts with one charge, and the type-7 drop adds another.
      assertEquals(1, g.canvas.transformCharges);
      g.press(Game.FIRE);
      assertEquals("picked up", 0, drops[1][3]);
      assertEquals("a charge more", 2, g.canvas.transformCharges);
      // FIRE next to a drop picks it up instead of attacking, so the state stays 0.
      assertEquals("no attack", 0, g.canvas.hero.state);
   }

   @Test
   public void fireInBigFormPicksADropUpOnce() throws Exception {
      g = Game.newGame();
      int[][] drops = g.canvas.drops;
      g.press(STAR);
      // Using the only charge leaves 0, so the count after the pickup shows exactly one charge
      // gained.
      assertTrue("big form", g.waitFor(() -> g.canvas.bigMode && !g.canvas.transforming, 5000));
      assertEquals(0, g.canvas.transformCharges);
      walkToDialogue();
      g.press(Game.RIGHT_SOFT);
      g.waitScreen(8, 2000);
      // the charge at x 299: big form reaches it from 32 px further right
      g.holdUntil(Game.RIGHT, () -> g.canvas.dropCount == 2 && x() >= 262, 5000);
      assertEquals(7, drops[1][0]);
      g.press(Game.FIRE);
      assertEquals("picked up", 0, drops[1][3]);
      // A second FIRE must not pick up the same drop again.
      g.press(Game.FIRE);
      assertEquals("one charge, not two", 1, g.canvas.transformCharges);
   }

   @Test
   public void bigJumpWithAnEnemyOnTheLevelKeepsTheHerosWidth() throws Exception {
      newGameAt(1);
      g.press(STAR);
      assertTrue("big form", g.waitFor(() -> g.canvas.bigMode && !g.canvas.transforming, 5000));
      Thread.sleep(300);
      // A nonzero [5] marks the enemy as present, so the jump runs the hit test against it.
      assertTrue("an enemy on the level", g.canvas.sprites[0][5] != 0);
      g.canvas.keyPressed(Game.UP);
      // Starts at the big width, 47, and keeps the smallest width sampled every 2 ms through 1.5 s
      // of the jump. Any narrower frame would lower it.
      int least = 47;
      for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(2))
         least = Math.min(least, g.canvas.playerWidth);
      g.canvas.keyReleased(Game.UP);
      assertEquals("width through the jump's hit test", 47, least);
   }

   @Test
   public void starTurnsTheHeroBigForItsTimeUsingACharge() throws Exception {
      g = Game.newGame();
      assertEquals(1, g.canvas.transformCharges);
      g.press(STAR);
      // The charge is taken at once, before the transformation has finished.
      assertEquals("a charge used", 0, g.canvas.transformCharges);
      assertTrue("transformation shown", g.canvas.transforming);
      assertTrue("big form", g.waitFor(() -> g.canvas.bigMode && !g.canvas.transforming, 5000));
      Thread.sleep(300);
      // Big form widens the hero from 29 to 47.
      assertEquals(47, g.canvas.playerWidth);
      assertTrue("timer runs", g.canvas.bigModeTimer > 0);
      // With no charges left, STAR changes nothing.
      g.press(STAR);
      assertEquals("no second charge", 0, g.canvas.transformCharges);
      int x0 = x();
      g.press(Game.RIGHT, 300);
      assertTrue("walks big", x() > x0);
      // the form lasts 480 frames of play (~34 s); the test skips most of them
      g.canvas.bigModeTimer = 470;
      // From 470 only 10 frames remain. The timer must end at 0, and the width must be back to 29
      // after the hero lands at 109.
      assertTrue("form ends", g.waitFor(() -> !g.canvas.bigMode, 3000));
      assertEquals(0, g.canvas.bigModeTimer);
      waitLanded(109);
      assertEquals(29, g.canvas.playerWidth);
   }

   @Test
   public void upAtALadderOnStage3Climbs() throws Exception {
      newGameAt(3);
      // ledge is 2*23 - 29 = 17, the y at which the hero stands on row 2, whose top is at 46.
      final int floor = y(), ledge = 2 * 23 - 29;
      // level 1's ladder: column 2 (x 46..68), rows 3-4, up to a ledge on row 2
      g.holdUntil(Game.RIGHT, () -> x() > 36, 2000);
      g.canvas.keyPressed(Game.UP);
      assertTrue("climbing", g.waitFor(() -> g.canvas.hero.state == 12, 1000));
      // Climbing snaps x to 43, which is 3 px left of the ladder column's 46.
      assertEquals("on the ladder", 43, x());
      assertTrue("goes up", g.waitFor(() -> y() < floor - 12, 1000));
      // State 2 at the top as the hero leaves the ladder, before he lands on the ledge.
      assertTrue("off at the top", g.waitFor(() -> g.canvas.hero.state == 2, 3000));
      g.canvas.keyReleased(Game.UP);
      waitLanded(ledge);
      // back to the ladder's top, and DOWN climbs down to the floor
      g.holdUntil(Game.LEFT, () -> x() < 52, 2000);
      // Holding DOWN over the ladder's top starts the climb, state 12. Held on, it ends in state 0
      // on the floor.
      assertTrue("climbs down", g.holdUntil(Game.DOWN, () -> g.canvas.hero.state == 12, 2000));
      assertTrue("down to the floor", g.holdUntil(Game.DOWN, () -> g.canvas.hero.state == 0, 3000));
      waitLanded(floor);
   }
}
