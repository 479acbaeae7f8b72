import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real KingdomMiddlet in MicroEmulator's headless host (in-memory record
 * store) and drives its GameCanvas through keyPressed/keyReleased as a player would.
 */
final class Game {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   final KingdomMiddlet midlet;
   final GameCanvas canvas;

   private Game(KingdomMiddlet midlet, GameCanvas canvas) {
      this.midlet = midlet;
      this.canvas = canvas;
   }

   /** Starts the MIDlet; with a fresh record store unless keepStore. */
   static Game start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "160", "KingdomMiddlet" });
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      Display d = Display.getDisplay(m);
      for (int i = 0; i < 500 && d.getCurrent() == null; i++)
         Thread.sleep(10);
      return new Game((KingdomMiddlet) m, (GameCanvas) d.getCurrent());
   }

   /** Starts the MIDlet and waits for the main menu. */
   static Game toMenu() throws Exception {
      Game g = start();
      g.waitScreen(3, 10000);
      return g;
   }

   /** Menu, 开始游戏, the four story pages, then play on stage 0. */
   static Game newGame() throws Exception {
      Game g = toMenu();
      g.press(FIRE);
      g.waitScreen(24, 3000);
      for (int i = 0; i < 4; i++)
         g.press(RIGHT_SOFT);
      g.waitScreen(8, 10000);
      return g;
   }

   /** The text between [tag] and [/tag] in dialoge.txt. */
   static String text(String tag) throws Exception {
      InputStream in = Game.class.getResourceAsStream("/dialoge.txt");
      byte[] data = new byte[in.available()];
      in.read(data);
      in.close();
      String t = new String(data, "UTF-8");
      return t.substring(t.indexOf("[" + tag + "]") + tag.length() + 2, t.indexOf("[/" + tag + "]"));
   }

   /** Ends the game loop of this MIDlet, as quit() does. */
   void stop() {
      if (KingdomMiddlet.instance != null)
         KingdomMiddlet.quit();
   }

   /** Presses a key, holds it for holdMs, releases it and lets a frame pass. */
   void press(int key, long holdMs) throws InterruptedException {
      canvas.keyPressed(key);
      Thread.sleep(holdMs);
      canvas.keyReleased(key);
      Thread.sleep(150);
   }

   void press(int key) throws InterruptedException {
      press(key, 180);
   }

   /** Holds the key until the condition holds (or the time is up), then releases it. */
   boolean holdUntil(int key, Condition c, long timeoutMs) throws Exception {
      canvas.keyPressed(key);
      boolean ok = waitFor(c, timeoutMs);
      canvas.keyReleased(key);
      Thread.sleep(150);
      return ok;
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   boolean waitFor(Condition c, long timeoutMs) throws Exception {
      long end = System.currentTimeMillis() + timeoutMs;
      while (System.currentTimeMillis() < end) {
         if (c.holds())
            return true;
         Thread.sleep(20);
      }
      return c.holds();
   }

   void waitScreen(final int screen, long timeoutMs) throws Exception {
      if (!waitFor(new Condition() {
         public boolean holds() {
            return canvas.screenState == screen;
         }
      }, timeoutMs))
         throw new AssertionError("screen " + screen + " not reached; at " + canvas.screenState);
   }

   /** Reads a field of the canvas, private ones included. */
   Object field(String name) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(canvas);
   }

   int[] pos() throws Exception {
      return (int[]) field("playerPos");
   }
}
