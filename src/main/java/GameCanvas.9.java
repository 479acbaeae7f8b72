import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int               stage          = 1;
    public int               level          = 1;
    public int               UI_HEIGHT      = 70;
    public Random            random         = new Random();
    public boolean           paused2        = false;
    public int               screenState;
    public int               columns;
    public Image[]           frontImages    = null;
    public Image[]           actorImages    = null;
    public Image[]           bossImages2    = null;
    public Image[]           numberImages   = new Image[2];
    public String            dialogText;
    /**
     * Player position in world pixels as [x, y]. Bosses compare their x with playerPos[0]
     * directly.
     */
    private int[]            playerPos      = new int[2];
    /**
     * Subtracted from sprite world positions before the overlap tests.
     */
    private int[]            cameraPos      = new int[2];
    // Sprite rows: 0 type, 1 x, 2 y, 3 facing (0 left, 2 right), 4 state, 5 active flag,
    // 6 walk offset, 7 animation frame, 8 hp, 9 attack flag, 10 patrol shift,
    // 11 attack timer, 12 death timer
    public int[][]           sprites        = null;
    public int               spriteCount    = 0;
    public int               playerWidth    = 29;
    public int               playerHeight   = 29;
    public int               facing;
    /**
     * Cleared whenever a boss leaves its hit state or dies.
     */
    public int               effectCount2;
    /**
     * Used below as a tick counter for idle waits and boss decision timers. It is one field shared
     * by every sprite, and each transition that relies on it sets it back to 0.
     */
    public byte              dirX;
    /**
     * Ticks spent in the hit state (3). It is one field for all sprites, and it is 0 on the first
     * tick of a hit.
     */
    public byte              attackCounter;
    /**
     * Set for each sprite on every pass to -20 or 20 from its facing. Ghosts add it to their
     * position to test the ground ahead before stepping.
     */
    public int               moveCount;
    /**
     * Kill rewards: 100, 150 and 300 for the three enemy types, then 500, 800 and 1000 for the
     * three bosses.
     */
    public int               score;
    public char[]            dialogChars;

    // 实体更新逻辑
    private void updateEntities() {
        // Advances every active sprite by one tick. Most types share these states: 0 idle, 1 walk,
        // 2, 5 and 6 attack, 3 hit, 4 dying. Each state change also resets the animation frame
        // (row 7) to 0.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][5] != 0) {
                // Facing 0 looks left (-20); any other facing looks right (+20).
                if (sprites[i][3] == 0) { moveCount = -20;
                } else { moveCount = 20; }
                switch (sprites[i][0]) {
                    // Ghost: its position is the anchor x (row 1) plus the walk offset (row 6).
                    // This method never changes the anchor for ghosts.
                    case 1: // Ghost 幽灵
                        switch (sprites[i][4]) {
                            case 0:
                                // A sighting starts a walk at once and clears the idle countdown.
                                if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                        playerWidth, playerHeight,
                                        sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                        40, 40, sprites[i][3])) {
                                    System.out.println("Hei!I See You!");
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                } else {
                                    // Without a sighting, the ghost waits 20 ticks, then turns
                                    // around and walks.
                                    this.dirX++;
                                    if (this.dirX == 20) {
                                        sprites[i][4] = 1;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][3] == 2) { sprites[i][3] = 0; } else { sprites[i][3] = 2; }
                                    }
                                }
                                break;
                            case 1:
                                // The step is tested 20 px ahead (moveCount) against tiles and the
                                // map edges. The right edge is columns * 23 - 20, e.g. 900 for 40
                                // columns. A blocked step only turns the ghost around; it does not
                                // move on that tick.
                                if (hitsTile(new int[]{sprites[i][1] + sprites[i][6] + moveCount, sprites[i][2]}, 20, 42, 0, 20, 2, 0) ||
                                    sprites[i][1] + sprites[i][6] + moveCount < 0 ||
                                    sprites[i][1] + sprites[i][6] + moveCount > columns * 23 - 20) {
                                    if (sprites[i][3] == 2) sprites[i][3] = 0; else sprites[i][3] = 2;
                                    System.out.println("A Lei?");
                                } else {//地图内
                                    // While the player is in sight the ghost steps 1 px in its
                                    // facing direction.
                                    if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                            playerWidth, playerHeight,
                                            sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                            40, 40, sprites[i][3])) {
                                        System.out.println("Hei!I See You!");
                                        if (sprites[i][3] == 0) { sprites[i][6]--;
                                            // Every pixel past either end of the -69..0 range is
                                            // added to the patrol shift (row 10). For example,
                                            // stepping left from -69 to -72 takes the shift to -3.
                                            if (sprites[i][6] < -69) { sprites[i][10]--;
                                            }
                                        } else {
                                            sprites[i][6]++;
                                            if (sprites[i][6] > 0) { sprites[i][10]++;
                                            }
                                        }
                                        // The tighter test (first argument 2 instead of 46)
                                        // switches the ghost to its attack state.
                                        if (checkOverlap(2, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                                playerWidth, playerHeight,
                                                sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                                40, 40, sprites[i][3])) {
                                            sprites[i][4] = 2;
                                            sprites[i][7] = 0;
                                        }
                                    } else {
                                        // Out of sight, a nonzero shift forces the ghost back
                                        // toward its patrol range: a negative shift faces it
                                        // right, a positive one faces it left.
                                        if(sprites[i][10] < 0){
                                            sprites[i][3] = 2;
                                        }else if(sprites[i][10] > 0 ){
                                            sprites[i][3] = 0;
                                        }
                                        if (sprites[i][3] == 0) { sprites[i][6]--; } else { sprites[i][6]++;}
                                        // The patrol ends at either end of the range, moved by the
                                        // shift, and then the shift is cleared. With a shift of -3
                                        // the ends become -66 and 3, so a ghost walking right from
                                        // -72 stops at -66.
                                        if (sprites[i][6] == -69 - sprites[i][10] || sprites[i][6] == 0 - sprites[i][10] ) {
                                            sprites[i][4] = 0;
                                            sprites[i][7] = 0;
                                            sprites[i][10] = 0;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if (checkOverlap(2, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                        playerWidth, playerHeight,
                                        sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                        40, 40, sprites[i][3])) {
                                    if(sprites[i][9] == 0){
                                        // Attack timer: it counts only while the attack flag is 0,
                                        // and sets the flag when it reaches 20. Starting from 0,
                                        // the first attack comes on the 21st tick in this state.
                                        // The timer is reset to 0 and raised to 1 on that same
                                        // tick, so each later attack takes 20 more counting ticks
                                        // once the flag is 0 again.
                                        if (sprites[i][11] == 1 * 20) {
                                            sprites[i][9] = 1;
                                            sprites[i][11] = 0;
                                            sprites[i][7] = 0;
                                            System.out.println("ATTACK!DIE!");
                                        }
                                        sprites[i][11]+=1;
                                    }
                                } else {
                                    // Once the player leaves the tight test the ghost returns to
                                    // idle and keeps its current offset.
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                }
                                break;
                            case 3: // 被攻击
                                // Knockback and damage happen only on the first tick of a hit
                                // (attackCounter 0): 4 px, +4 when facing is 0 and -4 otherwise,
                                // and 1 hp off.
                                if (attackCounter == 0) {
                                    if (facing == 0) { sprites[i][6] += 4; }
                                    else { sprites[i][6] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    // At 0 hp or below the sprite enters the dying state. The
                                    // score is raised once, because this branch runs only on a
                                    // hit's first tick.
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        attackCounter = 0;
                                        score += 100;
                                    }
                                }
                                // The hit state lasts 11 ticks (counter 0 through 10), then the
                                // sprite returns to idle with the counter cleared.
                                attackCounter++;
                                if (attackCounter > 10) {
                                    sprites[i][13] = 0;
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    attackCounter = 0;
                                }
                                break;
                            case 4:
                                // After 41 ticks in this state the active flag becomes 2 and the
                                // death timer is cleared.
                                sprites[i][12]++;
                                if (sprites[i][12] > 20 * 2) {
                                    sprites[i][5] = 2;
                                    sprites[i][12] = 0;
                                    sprites[i][13]=0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Ghost2 uses the same states as Ghost with a 5 x 40 tile box. It moves to
                    // attack on the wide sighting alone.
                    case 2: // Ghost2 幽灵
                        switch (sprites[i][4]) {
                            case 0:
                                if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                        playerWidth, playerHeight,
                                        sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                        40, 40, sprites[i][3])) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                } else {
                                    this.dirX++;
                                    if (this.dirX == 20) {
                                        sprites[i][4] = 1;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][3] == 2) { sprites[i][3] = 0; } else { sprites[i][3] = 2;}
                                    }
                                }
                                break;
                            case 1:
                                if (hitsTile(new int[]{sprites[i][1] + sprites[i][6] + moveCount, sprites[i][2]}, 5, 40, 0, 20, 2, 0) ||
                                    sprites[i][1] + sprites[i][6] + moveCount < 0 ||
                                    sprites[i][1] + sprites[i][6] + moveCount > columns * 23 - 20) {
                                    if (sprites[i][3] == 2) sprites[i][3] = 0; else sprites[i][3] = 2;
                                    System.out.println("A Lei?");
                                    // After turning at a wall or edge, Ghost2 also steps 1 px in
                                    // the new direction, and that step feeds the patrol shift like
                                    // a normal one.
                                    if (sprites[i][3] == 0) { sprites[i][6] -= 1;
                                        if (sprites[i][6] < -69) { sprites[i][10] -= 1;
                                        }
                                    } else {
                                        sprites[i][6] += 1;
                                        if (sprites[i][6] > 0) { sprites[i][10] += 1;
                                        }
                                    }
                                } else {//地图内
                                    if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                            playerWidth, playerHeight,
                                            sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                            40, 40, sprites[i][3])) {
                                        System.out.println("Hei!I See You!");
                                        if (sprites[i][3] == 0) { sprites[i][6] -= 1;
                                            if (sprites[i][6] < -69) { sprites[i][10] -=1;
                                            }
                                        } else {
                                            sprites[i][6] += 1;
                                            if (sprites[i][6] > 0) { sprites[i][10] += 1;
                                            }
                                        }
                                        // Any sighting goes straight to state 2, after the 1 px
                                        // step.
                                        sprites[i][4] = 2;
                                        sprites[i][7] = 0;

                                    } else {
                                        if(sprites[i][10] < 0){
                                            sprites[i][3] = 2;
                                        }else if( sprites[i][10] > 0 ){
                                            sprites[i][3] = 0;
                                        }
                                        if (sprites[i][3] == 0) { sprites[i][6] -- ; } else { sprites[i][6] ++ ;}
                                        if (sprites[i][6] == -69 - sprites[i][10] || sprites[i][6] == 0 - sprites[i][10] ) {
                                            sprites[i][4] = 0;
                                            sprites[i][7] = 0;
                                            sprites[i][10] = 0;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // Ghost2 stays in its attack state while the player is within the
                                // wide test.
                                if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                        playerWidth, playerHeight,
                                        sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                        40, 40, sprites[i][3])) {
                                    if(sprites[i][9] == 0){
                                        if (sprites[i][11] == 1 * 20) {
                                            sprites[i][9] = 1;
                                            sprites[i][11] = 0;
                                            sprites[i][7] = 0;
                                            System.out.println("ATTACK!DIE!");
                                        }
                                        sprites[i][11]+=1;
                                    }
                                } else {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                }
                                break;
                            case 3: // 被攻击
                                if (attackCounter == 0) {
                                    if (facing == 0) { sprites[i][6] += 4; }
                                    else { sprites[i][6] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        attackCounter = 0;
                                        score += 150;
                                    }
                                }
                                attackCounter++;
                                if (attackCounter > 10) {
                                    sprites[i][13] = 0;
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    attackCounter = 0;
                                }
                                break;
                            case 4:
                                sprites[i][12]++;
                                if (sprites[i][12] > 20 * 2) {
                                    sprites[i][5] = 2;
                                    sprites[i][12] = 0;
                                    sprites[i][13]=0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Type 3 follows the ghost pattern with a 35 x 51 sight box. In every state it
                    // also runs a stage-dependent vertical collision update.
                    case 3:
                        System.out.println("E_STATE: "+ sprites[i][4]);
                        int[] enemyPos = null;
                        switch (sprites[i][4]) {
                            case 0:
                                if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                        playerWidth, playerHeight,
                                        sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                        35, 51, sprites[i][3])) {
                                    System.out.println("Hei!I See You!");
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                } else {
                                    this.dirX++;
                                    if (this.dirX == 20) {
                                        sprites[i][4] = 1;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][3] == 2) { sprites[i][3] = 0; }
                                        else { sprites[i][3] = 2; }
                                    }
                                }
                                // Collision box per stage: 51 x 51 for stage 1, 25 x 36 for stage
                                // 2, 51 x 47 for stage 3. Any other stage value gets no vertical
                                // update.
                                if(stage == 1) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    // Only the y result of moveWithCollision is kept. Horizontal
                                    // movement stays in the walk offset, and the anchor x is never
                                    // rewritten here.
                                    enemyPos = moveWithCollision(enemyPos, 51, 51, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 2) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 25, 36, 0, 10, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 3) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 47, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                break;
                            case 1:
                                // Type 3 tests its current position, not a step ahead, against
                                // tiles and the right edge at columns * 23 - 51. A block turns it
                                // around and sends it straight to state 2.
                                if (hitsTile(new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]}, 51, 51, 0, 20, 2, 0) ||
                                    sprites[i][1] + sprites[i][6] < 0 ||
                                    sprites[i][1] + sprites[i][6] > columns * 23 - 51) {
                                    if (sprites[i][3] == 2) sprites[i][3] = 0;
                                    else sprites[i][3] = 2;
                                    sprites[i][4] = 2;
                                    sprites[i][7] = 0;
                                } else {//地图内
                                    if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                            playerWidth, playerHeight,
                                            sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                            35, 51, sprites[i][3])) {
                                        System.out.println("Hei!I See You!");
                                        if (sprites[i][3] == 0) { sprites[i][6] -= 1;
                                            if (sprites[i][6] < -69) { sprites[i][10] -= 1;
                                            }
                                        } else {
                                            sprites[i][6] += 1;
                                            if (sprites[i][6] > 0) { sprites[i][10] += 1;
                                            }
                                        }
                                        sprites[i][4] = 2;
                                        sprites[i][7] = 0;
                                    } else {
                                        if(sprites[i][10] < 0){
                                            sprites[i][3] = 2;
                                        }else if( sprites[i][10] > 0 ){
                                            sprites[i][3] = 0;
                                        }
                                        if (sprites[i][3] == 0) { sprites[i][6] -- ; } else { sprites[i][6] ++ ;}
                                        if (sprites[i][6] == -69 - sprites[i][10] || sprites[i][6] == 0 - sprites[i][10] ) {
                                            sprites[i][4] = 0;
                                            sprites[i][7] = 0;
                                            sprites[i][10] = 0;
                                        }
                                    }
                                }
                                if(stage == 1) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 51, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 2) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 25, 36, 0, 10, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 3) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 47, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                break;
                            case 2:
                                if (checkOverlap(46, toRelative(playerPos)[0], toRelative(playerPos)[1],
                                        playerWidth, playerHeight,
                                        sprites[i][1] + sprites[i][6] - cameraPos[0], sprites[i][2] - cameraPos[1],
                                        40, 40, sprites[i][3])) {
                                    if(sprites[i][9] == 0){
                                        if(stage == 1) {
                                            enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                            enemyPos = moveWithCollision(enemyPos, 51, 51, 0, 20, 2, 0,i);
                                            sprites[i][2] = enemyPos[1];
                                        }
                                        if(stage == 2) {
                                            System.out.println("aaa3333");
                                            // In stage 2 the collision box starts 12 px right of
                                            // the walk position.
                                            enemyPos = new int[]{sprites[i][1] + sprites[i][6] + 12, sprites[i][2]};
                                            enemyPos = moveWithCollision(enemyPos, 25, 36, 0, 20, 2, 0,i);
                                            sprites[i][2] = enemyPos[1];
                                        }
                                        if(stage == 3) {
                                            enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                            enemyPos = moveWithCollision(enemyPos, 51, 47, 0, 20, 2, 0,i);
                                            sprites[i][2] = enemyPos[1];
                                        }
                                        if (sprites[i][11] == 1 * 20) {
                                            sprites[i][9] = 1;
                                            sprites[i][11] = 0;
                                            sprites[i][7] = 0;
                                            System.out.println("ATTACK!DIE!");
                                        }
                                        sprites[i][11]+=1;
                                    }
                                    System.out.println("aaa1111");
                                } else {
                                    System.out.println("aaa2222");
                                    System.out.println("E_CANATK: "+ sprites[i][9]);
                                    // Out of range, only the vertical update runs, and only while
                                    // the attack flag is 0.
                                    if(sprites[i][9] == 0){
                                        if(stage == 1) {
                                            enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                            enemyPos = moveWithCollision(enemyPos, 51, 51, 0, 20, 2, 0,i);
                                            sprites[i][2] = enemyPos[1];
                                        }
                                        if(stage == 2) {
                                            System.out.println("aaa3333");
                                            enemyPos = new int[]{sprites[i][1] + sprites[i][6] + 12, sprites[i][2]};
                                            enemyPos = moveWithCollision(enemyPos, 25, 36, 0, 20, 2, 0,i);
                                            sprites[i][2] = enemyPos[1];
                                        }
                                        if(stage == 3) {
                                            enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                            enemyPos = moveWithCollision(enemyPos, 51, 47, 0, 20, 2, 0,i);
                                            sprites[i][2] = enemyPos[1];
                                        }
                                    }

                                }
                                break;
                            case 3: // 被攻击
                                // Type 3 loses hp without any knockback.
                                if (attackCounter == 0) {
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        attackCounter = 0;
                                        score += 300;
                                    }
                                }
                                attackCounter++;
                                if (attackCounter > 10) {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    attackCounter = 0;
                                    sprites[i][13] = 0;
                                }
                                if(stage == 1) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 51, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 2) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 36, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 3) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 47, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                break;
                            case 4:
                                sprites[i][12]++;
                                if (sprites[i][12] > 20 * 2) {
                                    sprites[i][5] = 2;
                                    sprites[i][12] = 0;
                                    sprites[i][13] = 0;
                                }
                                if(stage == 1) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 51, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 2) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 36, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                if(stage == 3) {
                                    enemyPos = new int[]{sprites[i][1] + sprites[i][6], sprites[i][2]};
                                    enemyPos = moveWithCollision(enemyPos, 51, 47, 0, 20, 2, 0,i);
                                    sprites[i][2] = enemyPos[1];
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // First boss: it moves its anchor x directly, with no walk offset, and
                    // compares it with the player's world x.
                    case 10: // first boss
                        switch (sprites[i][4]) {
                            case 0:
                                // Waits 2 ticks before walking.
                                this.dirX++;
                                if (this.dirX == 2) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                }
                                break;
                            case 1:
                                // Faces the player every tick, then walks 2 px. At x 0 or columns
                                // * 23 - 52 it turns instead of moving.
                                if(sprites[i][1] > playerPos[0]){
                                    sprites[i][3] = 0;
                                }else sprites[i][3] = 2;
                                if (sprites[i][3] == 0) {
                                    if(sprites[i][1] > 0){
                                        sprites[i][1]-=2;
                                    }else sprites[i][3] = 2;
                                } else {
                                    if(sprites[i][1] < columns * 23 - 52){
                                        sprites[i][1]+=2;
                                    }else sprites[i][3] = 0;
                                }
                                if (sprites[i][3] == 0) {
                                    // Within 8 px of the player's near edge the boss enters state
                                    // 2 and steps back the 2 px it walked this tick. For example,
                                    // facing left with the player at x 160 and width 29: after
                                    // walking to 198 the gap is 198 - 160 - 29 = 9, so it keeps
                                    // walking. Next tick it reaches 196, the gap is 7, the attack
                                    // starts, and x returns to 198.
                                    if (sprites[i][1] - playerPos[0] - playerWidth <= 8) {
                                        sprites[i][4] = 2;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }
                                } else {
                                    // Facing right, the gap is measured from the boss's right
                                    // edge, with the boss taken as 52 px wide.
                                    if (playerPos[0] - sprites[i][1] - 52 <= 8) {
                                        sprites[i][4] = 2;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }

                                }
                                this.dirX++;
                                if (this.dirX == 10) {
                                    this.dirX = 0;
                                    if (sprites[i][3] == 0) {
                                        // Math.abs(nextInt() % 4) lies in 0..3. It equals 1 for
                                        // remainders 1 and -1, which is about one time in four.
                                        // The switch to state 5 also needs the two x values to be
                                        // at least 48 px apart.
                                        if (Math.abs(random.nextInt() % 4) == 1 && Math.abs(sprites[i][1] - playerPos[0]) >= 48) {
                                            sprites[i][4] = 5;
                                            sprites[i][7] = 0;
                                        }
                                    } else {
                                        if (Math.abs(random.nextInt() % 4) == 1 && Math.abs(sprites[i][1] - playerPos[0]) >= 48){
                                            sprites[i][4] = 5;
                                            sprites[i][7] = 0;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        System.out.println("ATTACK!DIE!");
                                    }
                                    sprites[i][11]+=1;
                                }
                                break;
                            case 3: // 被攻击
                                if (attackCounter == 0) {
                                    // Boss knockback moves the anchor x itself.
                                    if (facing == 0) { sprites[i][1] += 4; }
                                    else { sprites[i][1] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        attackCounter = 0;
                                        score += 500;
                                    }
                                }
                                attackCounter++;
                                // Recovery returns the boss to idle and clears dirX, so the 2-tick
                                // wait starts over.
                                if (attackCounter > 10) {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                    attackCounter = 0;
                                    effectCount2 = 0;
                                }
                                break;
                            case 4:
                                sprites[i][12]++;
                                if (sprites[i][12] > 20 * 2) {
                                    sprites[i][5] = 2;
                                    sprites[i][12] = 0;
                                    // On defeat, stage 1 moves to stage 2 at level 1, and stage 3
                                    // raises the level. Stage and level are changed before
                                    // saveProgress runs.
                                    if (this.stage == 1) {
                                        this.stage = 2;
                                        this.level = 1;
                                    } else if (this.stage == 3) this.level++;
                                    this.screenState = 11;
                                    this.effectCount2 = 0;
                                    saveProgress();
                                }
                                break;
                            case 5:
                                // State 5 uses the same attack timer as state 2, and also clears
                                // dirX when it fires.
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        System.out.println("ATTACK!DIE!");
                                    }
                                    sprites[i][11]+=1;
                                }
                                break;
                            default:break;
                        }
                        break;
                    // Second boss: its walk limit is columns * 23 - 48, while its right-facing gap
                    // check still uses 52. It engages within 12 px.
                    case 11: // second boss
                        switch (sprites[i][4]) {
                            case 0:
                                this.dirX++;
                                if (this.dirX == 2) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                }
                                break;
                            case 1:
                                if(sprites[i][1] > playerPos[0]){
                                    sprites[i][3] = 0;
                                }else sprites[i][3] = 2;

                                if (sprites[i][3] == 0) {
                                    if(sprites[i][1] > 0){
                                        sprites[i][1]-=2;
                                    }else sprites[i][3] = 2;
                                } else {
                                    if(sprites[i][1] < columns * 23 - 48){
                                        sprites[i][1]+=2;
                                    }else sprites[i][3] = 0;
                                }

                                if (sprites[i][3] == 0) {
                                    // Up close it always picks state 5. At hp 4 or less, one time
                                    // in four it picks state 6 instead.
                                    if (sprites[i][1] - playerPos[0] - playerWidth <= 12) {
                                        sprites[i][4] = 5;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][8] <= 4 && Math.abs(random.nextInt() % 4) == 1) {
                                            sprites[i][4] = 6;
                                            sprites[i][7] = 0;
                                        }
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }
                                } else {
                                    if (playerPos[0] - sprites[i][1] - 52 <= 12) {
                                        sprites[i][4] = 5;
                                        sprites[i][7] = 0;
                                        this.dirX = 0;
                                        if (sprites[i][8] <= 4 && Math.abs(random.nextInt() % 4) == 1) {
                                            sprites[i][4] = 6;
                                            sprites[i][7] = 0;
                                        }
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }

                                }
                                this.dirX++;
                                if (this.dirX == 10) {
                                    this.dirX = 0;
                                    // Every 10 ticks: state 5 one time in two (abs of an odd
                                    // remainder is 1). Then, at hp 4 or less, state 6 one time in
                                    // four. The second check runs after the first, so 6 wins when
                                    // both succeed.
                                    if (Math.abs(random.nextInt() % 2) == 1){
                                        sprites[i][4] = 5;
                                        sprites[i][7] = 0;
                                    }
                                    if(sprites[i][8] <= 4 &&  Math.abs(random.nextInt() % 4) == 1 ){
                                        sprites[i][4] = 6;
                                        sprites[i][7] = 0;
                                    }
                                }
                                break;
                            case 3: // 被攻击
                                if (attackCounter == 0) {
                                    if (facing == 0) { sprites[i][1] += 4; }
                                    else { sprites[i][1] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        attackCounter = 0;
                                        score += 800;
                                    }
                                }
                                attackCounter++;
                                if (attackCounter > 10) {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    attackCounter = 0;
                                    this.dirX = 0;
                                    effectCount2 = 0;
                                }
                                break;
                            case 4:
                                sprites[i][12]++;
                                if (sprites[i][12] > 20 * 2) {
                                    sprites[i][5] = 2;
                                    sprites[i][12] = 0;
                                    // Defeat sets stage 99 and level 1 before saving.
                                    this.stage = 99;
                                    this.level = 1;
                                    this.screenState = 11;
                                    this.effectCount2 = 0;
                                    saveProgress();
                                }
                                break;
                            case 5:
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        System.out.println("ATTACK!DIE!");
                                    }
                                    sprites[i][11]+=1;
                                }
                                break;
                            case 6:
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        System.out.println("ATTACK!DIE!");
                                    }
                                    sprites[i][11]+=1;
                                }
                                System.out.println("fire bull!");
                                break;
                            default:break;
                        }
                        break;
                    // Final boss: it stands in state 0 facing the player and decides every 5
                    // ticks. While walking in state 1 it decides every 20 ticks.
                    case 12: // final boss
                        switch (sprites[i][4]) {
                            case 0:
                                if(sprites[i][1] > playerPos[0]){
                                    sprites[i][3] = 0;
                                }else sprites[i][3] = 2;
                                this.dirX++;
                                if (this.dirX == 5) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.dirX = 0;
                                    // The pick defaults to state 1: state 5 one time in two, then
                                    // state 6 at hp 6 or less one time in four. Each later check
                                    // overrides the earlier one.
                                    if (Math.abs(random.nextInt() % 2) == 1){
                                        sprites[i][4] = 5;
                                        sprites[i][7] = 0;
                                    }
                                    if(sprites[i][8] <= 6 &&  Math.abs(random.nextInt() % 4) == 1 ){
                                        sprites[i][4] = 6;
                                        sprites[i][7] = 0;
                                    }
                                }
                                break;
                            case 1:
                                if(sprites[i][1] > playerPos[0]){
                                    sprites[i][3] = 0;
                                }else sprites[i][3] = 2;

                                if (sprites[i][3] == 0) {
                                    if(sprites[i][1] > 0){
                                        sprites[i][1]-=2;
                                    }else sprites[i][3] = 2;
                                } else {
                                    if(sprites[i][1] < columns * 23 - 48){
                                        sprites[i][1]+=2;
                                    }else sprites[i][3] = 0;
                                }

                                // Within 12 px the boss stops and returns to state 0 instead of
                                // attacking.
                                if (sprites[i][3] == 0) {
                                    if (sprites[i][1] - playerPos[0] - playerWidth <= 12) {
                                        this.dirX = 0;
                                        sprites[i][4] = 0;
                                        sprites[i][7] = 0;
                                    }
                                } else {
                                    if (playerPos[0] - sprites[i][1] - 52 <= 12) {
                                        this.dirX = 0;
                                        sprites[i][4] = 0;
                                        sprites[i][7] = 0;
                                    }
                                }
                                this.dirX++;
                                if (this.dirX == 20) {
                                    this.dirX = 0;
                                    if (Math.abs(random.nextInt() % 2) == 1){
                                        sprites[i][4] = 5;
                                        sprites[i][7] = 0;
                                    }
                                    if(sprites[i][8] <= 6 &&  Math.abs(random.nextInt() % 4) == 1 ){
                                        sprites[i][4] = 6;
                                        sprites[i][7] = 0;
                                    }
                                }
                                break;
                            case 3: // 被攻击
                                if (attackCounter == 0) {
                                    if (facing == 0) { sprites[i][1] += 4; }
                                    else { sprites[i][1] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        attackCounter = 0;
                                        score += 1000;
                                    }
                                }
                                attackCounter++;
                                if (attackCounter > 10) {
                                    // After a hit the final boss goes to state 7. No case in this
                                    // switch handles 7, so this method leaves it there.
                                    sprites[i][4] = 7;
                                    sprites[i][7] = 0;
                                    attackCounter = 0;
                                    this.dirX = 0;
                                    effectCount2 = 0;
                                }
                                break;
                            case 4:
                                sprites[i][12]++;
                                if (sprites[i][12] > 20 * 2) {
                                    sprites[i][5] = 2;
                                    sprites[i][12] = 0;
                                    // On defeat the image slots are replaced and the "over0"
                                    // dialogue is read. dialogChars is built from that text before
                                    // resetTextState runs, and before the screen state changes to
                                    // 23, music stops and progress is saved.
                                    numberImages = new Image[2];
                                    numberImages[0] = null;
                                    numberImages[1] = loadImage("/mama.png");
                                    dialogText = readDialogue("dialoge.txt", "over0", "UTF-8");
                                    dialogChars = dialogText.toCharArray();
                                    resetTextState();
                                    this.screenState = 23;
                                    stopMusic();
                                    this.effectCount2 = 0;
                                    saveProgress();
                                }
                                break;
                            case 5:
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        System.out.println("ATTACK!DIE!");
                                    }
                                    sprites[i][11]+=1;
                                }
                                break;
                            case 6:
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        System.out.println("ATTACK!DIE!");
                                    }
                                    sprites[i][11]+=1;
                                }
                                System.out.println("sky sword!");
                                break;
                            default:break;
                        }
                        break;
                    default:break;
                }
            }
        }
    }

}
