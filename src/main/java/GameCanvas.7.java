import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that holds the whole game state. Positions are map pixels; subtracting camera gives
 * screen pixels on a 128 by 160 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int world = 1;          //当前世界(0=演示, 99=特别关卡)
    public int stage = 1;          //当前关卡
    public int frameDelay = 70;
    public int pauseState;         //0时子弹才会移动
    public int mode = 0;
    public int step;
    public Random random = new Random();
    public boolean started = false;
    public boolean stopped = false;
    public int tileCount;
    public int mapColumns;
    public int mapRows;            //地图行数(每格23像素)
    public Image[] tiles = null;   //当前世界的图块
    public Image[] tilesWorld1 = null;
    public Image[] tilesWorld2 = null;
    public Image[] tilesWorld3 = null;
    public Image[] heroImages = null;
    public Image[] itemImages = null;
    public Image[] uiImages = null;
    public Image[] bossImages = null;
    public Image[] backgroundImages = null;
    public Image[] bulletImages = null;
    public String dialogText;
    private int[] heroPos = new int[2];   //角色地图坐标
    private int[] camera = new int[2];    //镜头地图坐标
    public Player hero = new Player();
    public int[][] platforms = null;      //移动平台
    public int platformCount = 0;
    public int[][] bullets = null;
    public int bulletCount = 0;
    public int[][] enemyBullets = null;   //敌人子弹 {类型, x, y, 方向}
    public int enemyBulletCount = 0;
    public int[][] bossBullets = null;    //BOSS子弹 {类型, x, y, 方向}
    public int bossBulletCount = 0;
    public int[][] markers = null;
    public int markerCount = 0;
    public int[][] enemies = null;
    public int enemyCount = 0;
    public int[][] effects = null;
    public int effectCount = 0;
    public int bonus;
    public boolean heroDead = false;
    public boolean stageClear = false;
    public int heroWidth = 29;
    public int heroHeight = 29;
    public int lives = 4;
    public int startLives = 4;
    public int power = 4;
    public int coins = 0;
    public int hitTimer;
    public int animFrame;
    public int animTick;
    public int knockback;
    public int hurtDirection;
    public int groundY;
    public int jumpHeight;
    public boolean attacking;
    public int attackFrame;
    public int timeCounter;
    public int bossHits;
    public int bossState;
    public int frame;              //帧数计数器
    public long startTime;
    public int demoStep;
    public int demoTimer;
    public int demoIndex;
    public boolean showDialog;
    public boolean dialogDone;
    public char[] dialogChars;

    private void drawEnemyBullets(Graphics graphics) {
        // Walks the whole array rather than enemyBulletCount. A slot is free when its type is 0.
        for (int index = 0; index < enemyBullets.length; index++) {
            if (enemyBullets[index][0] != 0) {
                if (enemyBullets[index][3] == 0) {
                    // Drawing happens before the move, so the image shows the position at the
                    // start of this frame while the checks below use the moved position. Both
                    // direction branches use the same three-frame animation.
                    graphics.drawImage(bulletImages[7 + frame % 3], enemyBullets[index][1] - camera[0], enemyBullets[index][2] - camera[1], 0);
                    if (pauseState == 0) {
                        // Type 1 travels along its direction at 3 pixels per frame. Type 3, set by
                        // a reflection, climbs up and to the right at 4 per axis whatever its
                        // direction. Nothing moves while pauseState is nonzero, but bullets are
                        // still drawn and can still hit.
                        if (enemyBullets[index][0] == 1) {
                            enemyBullets[index][1] -= 3;
                        } else if (enemyBullets[index][0] == 3) {
                            enemyBullets[index][1] += 4;
                            enemyBullets[index][2] -= 4;
                        }
                    }
                } else {
                    graphics.drawImage(bulletImages[7 + frame % 3], enemyBullets[index][1] - camera[0], enemyBullets[index][2] - camera[1], 0);
                    if (pauseState == 0) {
                        if (enemyBullets[index][0] == 1) {
                            enemyBullets[index][1] += 3;
                        } else if (enemyBullets[index][0] == 3) {
                            enemyBullets[index][1] += 4;
                            enemyBullets[index][2] -= 4;
                        }
                    }
                }
                //飞出屏幕则清除
                if (enemyBullets[index][1] - camera[0] > 128 || enemyBullets[index][1] - camera[0] < 0) {
                    enemyBullets[index][0] = 0;
                    enemyBullets[index][1] = 0;
                    enemyBullets[index][2] = 0;
                    enemyBullets[index][3] = 0;
                }
                // State 5 is the hurt state set below, and while it lasts no bullet can hit again.
                // A hit copies the bullet's direction into hurtDirection and empties the slot.
                if (hero.state != 5) {
                    if (hero.state == 10) {
                        // In state 10 the hero's target box is 10 pixels narrower, 20 shorter and
                        // moved down 10. The whole 20 by 20 bullet box must fit inside it.
                        if (containsRect(enemyBullets[index][1] - camera[0], enemyBullets[index][2] - camera[1], 20, 20, heroPos[0] - camera[0], heroPos[1] - camera[1] + 10, heroWidth - 10,
                                heroHeight - 20)) {
                            hero.state = 5;
                            animFrame = 0;
                            animTick = 0;
                            knockback = 0;
                            hurtDirection = enemyBullets[index][3];
                            enemyBullets[index][0] = 0;
                            enemyBullets[index][1] = 0;
                            enemyBullets[index][2] = 0;
                            enemyBullets[index][3] = 0;
                            System.out.println("A_INJURED---------right");
                        }
                    } else if (hero.state == 14) {
                        //反弹子弹
                        if (containsRect(enemyBullets[index][1] - camera[0], enemyBullets[index][2] - camera[1], 20, 20, heroPos[0] - camera[0], heroPos[1] - camera[1], heroWidth * 2, heroHeight)) {
                            enemyBullets[index][0] = 3;
                        }
                    } else if (containsRect(enemyBullets[index][1] - camera[0], enemyBullets[index][2] - camera[1], 20, 20, heroPos[0] - camera[0], heroPos[1] - camera[1], heroWidth, heroHeight)) {
                        hero.state = 5;
                        animFrame = 0;
                        animTick = 0;
                        knockback = 0;
                        hurtDirection = enemyBullets[index][3];
                        enemyBullets[index][0] = 0;
                        enemyBullets[index][1] = 0;
                        enemyBullets[index][2] = 0;
                        enemyBullets[index][3] = 0;
                        System.out.println("A_INJURED---------right");
                    }
                }
            }
        }
    }

    private void drawBossBullets(Graphics graphics) {
        // hitW, hitH and offsetY are only assigned inside the branches and persist across loop
        // iterations. A bullet whose branch does not set one uses the value left by the previous
        // bullet, and offsetY is never put back to 0.
        int hitW = 0;
        int hitH = 0;
        int offsetY = 0;
        for (int index = 0; index < bossBullets.length; index++) {
            if (bossBullets[index][0] != 0) {
                if (bossBullets[index][3] == 0) {
                    // Reads as world 1, or world 3 stage 4. Both stages load boss1.img in
                    // initStage, so they share sprites and speed.
                    if (world == 1 || world == 3 && stage == 4) {
                        graphics.drawImage(bossImages[8 + frame % 3], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0);
                        if (pauseState == 0) {
                            bossBullets[index][1] -= 4;
                        }
                        hitW = 12;
                        hitH = 30;
                    }
                    if (world == 2) {
                        if (bossBullets[index][0] != 3) {
                            int frameOffset = 0;
                            // Odd frames hit the default case and keep offset 0, so frames 0 to 5
                            // show images 7, 7, 8, 7, 15, 7.
                            switch (frame % 6) {
                                case 0:
                                    frameOffset = 0;
                                    break;
                                case 2:
                                    frameOffset = 1;
                                    break;
                                case 4:
                                    frameOffset = 8;
                                    break;
                                default:
                                    break;
                            }
                            offsetY = -20;
                            graphics.drawImage(bossImages[7 + frameOffset], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1] - 20, 0);
                            if (pauseState == 0) {
                                if (bossBullets[index][0] == 1) {
                                    bossBullets[index][1] -= 4;
                                } else if (bossBullets[index][0] == 4) {
                                    bossBullets[index][1] += 8;
                                    bossBullets[index][2] -= 8;
                                }
                            }
                            hitW = 24;
                            hitH = 20;
                        } else {
                            graphics.drawImage(bossImages[9 + frame % 2], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0);
                            graphics.drawImage(bossImages[11 + frame % 3], bossBullets[index][1] - camera[0] + 30, bossBullets[index][2] - camera[1] + 20, 0);
                            if (pauseState == 0) {
                                bossBullets[index][1] -= 8;
                            }
                            hitW = 29;
                            hitH = 23;
                        }
                    }
                    if (world == 3 && stage == 6) {
                        if (bossBullets[index][0] != 3) {
                            graphics.drawImage(bossImages[7 + frame % 2], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0);
                            if (pauseState == 0) {
                                if (bossBullets[index][0] == 1) {
                                    bossBullets[index][1] -= 4;
                                } else if (bossBullets[index][0] == 4) {
                                    bossBullets[index][1] += 8;
                                    bossBullets[index][2] -= 8;
                                }
                            }
                            hitW = 40;
                            hitH = 7;
                            offsetY = -5;
                        } else {
                            drawImageRegion(graphics, bossImages[9], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0, 0, 11, 54, 1);
                            if (pauseState == 0) {
                                // This type falls straight down 6 pixels per frame and is only
                                // removed by the 230 pixel limit below.
                                bossBullets[index][2] += 6;
                            }
                            hitW = 7;
                            hitH = 39;
                        }
                    }
                } else {
                    if (world == 1 || world == 3 && stage == 4) {
                        graphics.drawImage(bossImages[8 + frame % 3], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0);
                        if (pauseState == 0) {
                            bossBullets[index][1] += 4;
                        }
                        hitW = 12;
                        hitH = 30;
                    }
                    if (world == 2) {
                        if (bossBullets[index][0] != 3) {
                            int frameOffset = 0;
                            switch (frame % 6) {
                                case 0:
                                    frameOffset = 0;
                                    break;
                                case 2:
                                    frameOffset = 1;
                                    break;
                                case 4:
                                    frameOffset = 8;
                                    break;
                                default:
                                    break;
                            }
                            offsetY = -20;
                            graphics.drawImage(bossImages[7 + frameOffset], bossBullets[index][1] - camera[0] + 20, bossBullets[index][2] - camera[1] - 20, 0);
                            if (pauseState == 0) {
                                if (bossBullets[index][0] == 1) {
                                    bossBullets[index][1] += 4;
                                } else if (bossBullets[index][0] == 4) {
                                    bossBullets[index][1] -= 8;
                                    bossBullets[index][2] -= 8;
                                }
                            }
                            hitW = 24;
                            hitH = 20;
                        } else {
                            drawImageRegion(graphics, bossImages[9 + frame % 2], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0, 0, 40, 31, 2);
                            graphics.drawImage(bossImages[11 + frame % 3], bossBullets[index][1] - camera[0] - 10, bossBullets[index][2] - camera[1] + 20, 0);
                            if (pauseState == 0) {
                                bossBullets[index][1] += 8;
                            }
                            hitW = 29;
                            hitH = 23;
                        }
                    }
                    if (world == 3 && stage == 6) {
                        if (bossBullets[index][0] != 3) {
                            drawImageRegion(graphics, bossImages[7 + frame % 2], bossBullets[index][1] - camera[0] + 20, bossBullets[index][2] - camera[1], 0, 0, 60, 9, 2);
                            if (pauseState == 0) {
                                if (bossBullets[index][0] == 1) {
                                    bossBullets[index][1] += 4;
                                } else if (bossBullets[index][0] == 4) {
                                    bossBullets[index][1] -= 8;
                                    bossBullets[index][2] -= 8;
                                }
                            }
                            hitW = 40;
                            hitH = 7;
                            offsetY = -5;
                        } else {
                            drawImageRegion(graphics, bossImages[9], bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], 0, 0, 11, 54, 1);
                            if (pauseState == 0) {
                                bossBullets[index][2] += 6;
                            }
                            hitW = 7;
                            hitH = 39;
                        }
                    }
                }
                // Boss bullets are dropped once they pass 230 pixels below the camera top. They
                // are also dropped when they leave a band from 128 left of the screen to 256 right
                // of its left edge, so shots spawned off-screen survive until they enter it.
                if (bossBullets[index][2] - camera[1] > 230) {
                    bossBullets[index][0] = 0;
                    bossBullets[index][1] = 0;
                    bossBullets[index][2] = 0;
                    bossBullets[index][3] = 0;
                }
                if (bossBullets[index][1] - camera[0] > 256 || bossBullets[index][1] - camera[0] < -128) {
                    bossBullets[index][0] = 0;
                    bossBullets[index][1] = 0;
                    bossBullets[index][2] = 0;
                    bossBullets[index][3] = 0;
                }
                if (hero.state != 5) {
                    if (hero.state == 10) {
                        if (intersects(bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1] + offsetY, hitW, hitH, heroPos[0] - camera[0], heroPos[1] - camera[1] + 10,
                                heroWidth - 10, heroHeight - 20)) {
                            hero.state = 5;
                            animFrame = 0;
                            animTick = 0;
                            knockback = 0;
                            hurtDirection = bossBullets[index][3];
                            bossBullets[index][0] = 0;
                            bossBullets[index][1] = 0;
                            bossBullets[index][2] = 0;
                            bossBullets[index][3] = 0;
                            System.out.println("A_INJURED---------right");
                        }
                    } else if (hero.state == 14) {
                        //反弹子弹
                        if (intersects(bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1], hitW, hitH, heroPos[0] - camera[0], heroPos[1] - camera[1], heroWidth * 2, heroHeight)) {
                            bossBullets[index][0] = 4;
                        }
                    } else if (intersects(bossBullets[index][1] - camera[0], bossBullets[index][2] - camera[1] + offsetY, hitW, hitH, heroPos[0] - camera[0], heroPos[1] - camera[1], heroWidth / 2,
                            heroHeight)) {
                        hero.state = 5;
                        animFrame = 0;
                        animTick = 0;
                        knockback = 0;
                        hurtDirection = bossBullets[index][3];
                        bossBullets[index][0] = 0;
                        bossBullets[index][1] = 0;
                        bossBullets[index][2] = 0;
                        bossBullets[index][3] = 0;
                        System.out.println("A_INJURED---------right");
                    }
                }
            }
        }
    }

    //第一个矩形是否完全在第二个矩形内
    private static boolean containsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Bounds are inclusive, so a rectangle lying exactly on the second's edge still counts as
        // inside. All four corners of the first must lie within the second.
        if (x1 >= x2 && x1 <= x2 + w2 && y1 >= y2 && y1 <= y2 + h2 && x1 + w1 >= x2 && x1 + w1 <= x2 + w2 && y1 + h1 >= y2
                && y1 + h1 <= y2 + h2) {
            return true;
        }
        return false;
    }

    //两个矩形是否重叠
    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // True when a corner of the first rectangle lies in the second (first four lines). Also
        // true when the first spans the second's full height or width while one of its edges lies
        // inside it along the other axis (last four lines). Touching edges count as overlap.
        if (x1 >= x2 && x1 <= x2 + w2 && y1 >= y2 && y1 <= y2 + h2
                || x1 + w1 >= x2 && x1 + w1 <= x2 + w2 && y1 >= y2 && y1 <= y2 + h2
                || x1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 + h1 <= y2 + h2
                || x1 + w1 >= x2 && x1 + w1 <= x2 + w2 && y1 + h1 >= y2 && y1 + h1 <= y2 + h2
                || x1 >= x2 && x1 <= x2 + w2 && y1 <= y2 && y1 + h1 >= y2 + h2
                || x1 + w1 >= x2 && x1 + w1 <= x2 + w2 && y1 <= y2 && y1 + h1 >= y2 + h2
                || x1 <= x2 && x1 + w1 >= x2 + w2 && y1 + h1 >= y2 && y1 + h1 <= y2 + h2
                || x1 <= x2 && x1 + w1 >= x2 + w2 && y1 >= y2 && y1 <= y2 + h2) {
            return true;
        }
        return false;
    }

    //绘制并移动平台: 类型7上下移动, 类型8左右移动
    private void drawPlatforms(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        for (int index = 0; index < platformCount; index++) {
            // Row layout is x, y, direction, type, offset. The offset runs between 0 and 23, one
            // tile, and is added to y for type 7 and to x for type 8.
            if (platforms[index][3] == 7) {
                int drawX = platforms[index][0] - camera[0];
                int drawY = platforms[index][1] - camera[1] + platforms[index][4];
                // Draw only when the 23 pixel tile may touch the 128 by 160 screen. Movement below
                // happens either way.
                if (drawX > -23 && drawY > -23 && drawX < 128 && drawY < 160) {
                    graphics.drawImage(tiles[15], drawX, drawY, 0);
                }
                if (platforms[index][2] == 2) {
                    platforms[index][4]++;
                } else if (platforms[index][2] == 1) {
                    platforms[index][4]--;
                }
                // Reversal tests equality, so the offset must start within 0 to 23 with a matching
                // direction, or it keeps moving forever. Platforms move whether or not pauseState
                // is 0.
                if (platforms[index][4] == 23 || platforms[index][4] == 0) {
                    if (platforms[index][2] == 2) {
                        platforms[index][2] = 1;
                    } else {
                        platforms[index][2] = 2;
                    }
                }
            } else if (platforms[index][3] == 8) {
                int drawX = platforms[index][0] - camera[0] + platforms[index][4];
                int drawY = platforms[index][1] - camera[1];
                if (drawX > -23 && drawY > -23 && drawX < 128 && drawY < 160) {
                    graphics.drawImage(tiles[15], drawX, drawY, 0);
                }
                if (platforms[index][2] == 4) {
                    platforms[index][4]++;
                } else if (platforms[index][2] == 3) {
                    platforms[index][4]--;
                }
                if (platforms[index][4] == 23 || platforms[index][4] == 0) {
                    if (platforms[index][2] == 4) {
                        platforms[index][2] = 3;
                    } else {
                        platforms[index][2] = 4;
                    }
                }
            }
        }
    }

    /**
     * Boss bullets are drawn and moved only on boss stages, so elsewhere they stand still. The
     * order of calls sets the draw order.
     */
    private void drawGame(Graphics graphics) {
        switch (world) {
            case 0:
                drawDemoMap(graphics);
                // A break inside try leaves the switch whether or not drawing throws. Exceptions
                // from drawing the hero are swallowed.
                try {
                    drawHero(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 1:
                drawWorld1Map(graphics);
                drawEnemies(graphics);
                try {
                    drawItems(graphics);
                } catch (Exception ex) {}
                if (stage == 5) {
                    drawBossBullets(graphics);
                }
                try {
                    drawHero(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 2:
                drawWorld2Map(graphics);
                drawEnemies(graphics);
                try {
                    drawItems(graphics);
                } catch (Exception ex) {}
                if (stage == 5) {
                    drawBossBullets(graphics);
                }
                try {
                    drawHero(graphics);
                } catch (Exception ex) {}
                try {
                    // Moving parts are drawn only on stages 1 and 4, after the hero so they cover
                    // it.
                    if (stage != 1 && stage != 4) {
                        break;
                    }
                    drawMovingParts(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 3:
                drawWorld3Map(graphics);
                drawEnemies(graphics);
                try {
                    drawItems(graphics);
                } catch (Exception ex) {}
                if (stage == 4 || stage == 6) {
                    drawBossBullets(graphics);
                }
                try {
                    drawHero(graphics);
                } catch (Exception ex) {}
                //角色到达指定位置时闪烁提示
                if (stage == 1 && heroPos[0] + 50 >= 92 && heroPos[0] + 50 <= 115 && heroPos[1] > (mapRows - 5) * 23 && !stageClear && frame % 4 < 2) {
                    graphics.drawImage(uiImages[47], toScreen(heroPos)[0] + 10, toScreen(heroPos)[1] - 10, 0);
                    graphics.drawImage(uiImages[30], toScreen(heroPos)[0] + 18, toScreen(heroPos)[1] + 8 - 10, 0);
                }
                break;
            case 99:
                try {
                    drawBonusMap(graphics);
                } catch (Exception ex) {}
                try {
                    drawBonusEnemies(graphics);
                } catch (Exception ex) {}
                try {
                    drawBonusItems(graphics);
                } catch (Exception ex) {}
                try {
                    drawBonusHud(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            default:
                break;
        }
        // This runs for every world. One try covers all four calls, so an exception in
        // drawHeroShots also skips enemy bullets, effects and the HUD for that frame.
        try {
            drawHeroShots(graphics);
            drawEnemyBullets(graphics);
            drawEffects(graphics);
            drawHud(graphics);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns to world 0 with four lives and fresh five-slot bullet arrays. hero.state and
     * hero.life are set twice, and the later values, state 0 and life 4, stand.
     */
    private void resetGame() {
        hero.state = 0;
        hero.life = 0;
        animFrame = 0;
        animTick = 0;
        world = 0;
        stage = 1;
        bullets = new int[5][4];
        bulletCount = 0;
        coins = 0;
        enemyBullets = new int[5][4];
        enemyBulletCount = 0;
        bossBullets = new int[5][4];
        bossBulletCount = 0;
        stageClear = false;
        heroDead = false;
        timeCounter = 0;
        startTime = 0L;
        startLives = 4;
        lives = startLives;
        power = 1;
        jumpHeight = 0;
        hero.state = 0;
        hero.life = 4;
        hero.maxLife = 4;
        hitTimer = 0;
        bonus = 0;
        demoStep = 0;
        demoTimer = 0;
        demoIndex = 0;
        showDialog = true;
        dialogDone = false;
    }

    /**
     * Refills lives to startLives without touching any other state.
     */
    private void restoreLives() {
        lives = startLives;
    }

    /**
     * Per-stage setup. Bullet arrays are left as they are. Enemies, effects and bossImages are
     * rebuilt, so a stage without a boss holds no boss images.
     */
    private void initStage() {
        bossImages = null;
        heroPos[0] = 32;
        camera[0] = 0;
        stageClear = false;
        bossHits = 0;
        bossState = 0;
        hero.state = 0;
        jumpHeight = 0;
        animFrame = 0;
        animTick = 0;
        attackFrame = 0;
        attacking = false;
        hero.life = 4;
        hero.maxLife = 4;
        hitTimer = 0;
        enemies = null;
        enemyCount = 0;
        if (world == 99) {
            // The bonus world gets 35 enemy rows and 35 markers; other worlds get 20 enemy rows.
            enemies = new int[35][14];
            markers = new int[35][5];
            markerCount = 0;
            initBonusEnemies();
        } else {
            enemies = new int[20][14];
        }
        effects = null;
        effects = new int[10][4];
        effectCount = 0;
        // Default start height is one tile plus 11 pixels above the bottom row, measured to the
        // hero's top. With mapRows 10 this gives 230 - 29 - 23 - 11 = 167, and camera[1] becomes
        // 230 - 160 = 70, so the view shows the bottom 160 pixels. mapRows must already hold the
        // new map's row count.
        heroPos[1] = mapRows * 23 - heroHeight - 23 - 11;
        camera[1] = mapRows * 23 - 160;
        // groundY keeps this default value. The later branches for worlds 0, 1 and 99 move
        // heroPos[1] 11 pixels lower without updating groundY.
        groundY = heroPos[1];
        if (world == 0) {
            tiles = tilesWorld1;
            heroPos[1] = mapRows * 23 - heroHeight - 23;
            dialogText = readText("dialoge.txt", "democ0", "UTF-8");
            dialogChars = dialogText.toCharArray();
            initDialog();
        }
        if (world == 1) {
            tiles = tilesWorld1;
            heroPos[1] = mapRows * 23 - heroHeight - 23;
            if (stage == 5) {
                bossImages = loadImages("/boss1.img", -1);
                // The boss goes in slot 0 at x 115. With mapRows 10 its y is 230 - 64 - 23 = 143.
                // Only columns 0 to 12 of the 14 are set.
                enemies[enemyCount][0] = 10;
                enemies[enemyCount][1] = 115;
                enemies[enemyCount][2] = mapRows * 23 - 64 - 23;
                enemies[enemyCount][3] = 0;
                enemies[enemyCount][4] = 1;
                enemies[enemyCount][5] = 1;
                enemies[enemyCount][6] = 0;
                enemies[enemyCount][7] = 0;
                enemies[enemyCount][8] = 6;
                enemies[enemyCount][9] = 0;
                enemies[enemyCount][10] = 0;
                enemies[enemyCount][11] = 20;
                enemies[enemyCount][12] = 0;
                enemyCount++;
            }
        }
        if (world == 2) {
            tiles = tilesWorld2;
            switch (stage) {
                case 1:
                    platforms = null;
                    platforms = new int[8][5];
                    break;
                case 2:
                    platforms = null;
                    platforms = new int[11][5];
                    break;
                case 3:
                    platforms = null;
                    platforms = new int[1][5];
                    // Stages 3 and 4 start the hero higher in the map, with the camera framed to
                    // match. With mapRows 30, stage 3 puts the hero at 21 * 23 - 29 - 11 = 443 and
                    // the camera at 22 * 23 - 160 = 346, which is 97 pixels down the screen.
                    heroPos[1] = (mapRows - 9) * 23 - heroHeight - 11;
                    camera[1] = (mapRows - 8) * 23 - 160;
                    break;
                case 4:
                    platforms = null;
                    platforms = new int[11][5];
                    heroPos[1] = (mapRows - 19) * 23 - heroHeight - 11;
                    camera[1] = (mapRows - 17) * 23 - 160;
                    break;
                case 5:
                    platforms = null;
                    bossImages = loadImages("/boss2.img", -1);
                    enemies[enemyCount][0] = 11;
                    enemies[enemyCount][1] = 115;
                    enemies[enemyCount][2] = mapRows * 23 - 48 - 23 - 11;
                    enemies[enemyCount][3] = 0;
                    enemies[enemyCount][4] = 1;
                    enemies[enemyCount][5] = 1;
                    enemies[enemyCount][6] = 0;
                    enemies[enemyCount][7] = 0;
                    enemies[enemyCount][8] = 8;
                    enemies[enemyCount][9] = 0;
                    enemies[enemyCount][10] = 0;
                    enemies[enemyCount][11] = 20;
                    enemies[enemyCount][12] = 0;
                    enemyCount++;
                    break;
                default:
                    break;
            }
            // platformCount starts at 0 in every world-2 stage, and stage 5 has no platform array.
            // Other worlds keep the previous platforms.
            platformCount = 0;
        }
        if (world == 3) {
            tiles = tilesWorld3;
            if (stage == 4) {
                // Reuses world 1's boss sprites and type 10, and drawBossBullets treats this stage
                // like world 1.
                bossImages = loadImages("/boss1.img", -1);
                enemies[enemyCount][0] = 10;
                enemies[enemyCount][1] = 115;
                enemies[enemyCount][2] = (mapRows - 2) * 23 - 64 + 4;
                enemies[enemyCount][3] = 0;
                enemies[enemyCount][4] = 1;
                enemies[enemyCount][5] = 1;
                enemies[enemyCount][6] = 0;
                enemies[enemyCount][7] = 0;
                enemies[enemyCount][8] = 6;
                enemies[enemyCount][9] = 0;
                enemies[enemyCount][10] = 0;
                enemies[enemyCount][11] = 20;
                enemies[enemyCount][12] = 0;
                enemyCount++;
            }
            if (stage == 6) {
                bossImages = loadImages("/boss3.img", -1);
                enemies[enemyCount][0] = 12;
                enemies[enemyCount][1] = 115;
                enemies[enemyCount][2] = (mapRows - 2) * 23 - 59 + 4;
                enemies[enemyCount][3] = 0;
                enemies[enemyCount][4] = 1;
                enemies[enemyCount][5] = 1;
                enemies[enemyCount][6] = 0;
                enemies[enemyCount][7] = 0;
                enemies[enemyCount][8] = 10;
                enemies[enemyCount][9] = 0;
                enemies[enemyCount][10] = 0;
                enemies[enemyCount][11] = 20;
                enemies[enemyCount][12] = 0;
                enemyCount++;
            }
        }
        if (world == 99) {
            // The bonus world starts at the left map edge instead of x 32.
            heroPos[0] = 0;
            heroPos[1] = mapRows * 23 - heroHeight - 23;
        }
    }
}
