/**
 * The hero's state.
 */
public final class PlayerState {

   /**
    * Only pose and heading start nonzero, both at 2; the rest start at 0.
    */
   public int state;
   public int pose = 2;
   public int heading = 2;
   public int life;
   public int maxLife;
}
