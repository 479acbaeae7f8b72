/*
 * Entry point that builds the game canvas when it is constructed and shows it each time the
 * platform starts the app. The static instance lets quit end the app from any code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KingdomMiddlet extends MIDlet {

   public static KingdomMiddlet instance;
   public GameCanvas screen;

   public KingdomMiddlet() {
      instance = this;
      this.screen = new GameCanvas();
   }
   public void startApp() {
      if (this.screen != null) {
         Display.getDisplay(this).setCurrent(this.screen);
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * This needs a live instance, and it clears that instance afterwards.
    */
   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
}
