/**
 * Holds per-level settings: mode starts at 0, ballCount at 2 and bonus at zero. The constructor
 * builds two six-row tables only as local variables, which are discarded when it returns.
 */
public final class LevelConfig {

  public int mode = 0;
  public int ballCount = 2;
  public int bonus;

  public LevelConfig() {
    // These tables are built here but never read.

    final int[][] thresholds = {
      {100, 60, 12},
      {150, 80, 40},
      {200, 100, 100},
      {250, 120, 200},
      {300, 150, 400},
      {400, 200, 1000}
    };

    final int[][] fire = {
      {3, 10, 6, 20, 40},
      {4, 12, 7, 24, 50},
      {5, 14, 8, 30, 60},
      {6, 16, 9, 36, 70},
      {6, 18, 10, 40, 80},
      {6, 24, 12, 50, 100}
    };

  }
}
