/**
 * The hero's state, which the pieces of GameCanvas also call Hero and Player.
 */
public final class PlayerState {

   public int state;
   public int pose;
   public int heading;
   public int life;
   public int maxLife;
}
