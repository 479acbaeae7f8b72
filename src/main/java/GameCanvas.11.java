import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas whose paint method is a state machine keyed on screenState, with
 * gameState as the sub-step inside the loading and prompt screens. Every fill assumes a 128 by 160
 * screen, and centred text uses (128 - width) / 2, so a 48-pixel string starts at x 40.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int stage = 1;
    public int level = 1;
    public int horizonY = 70;
    public int frameGate;
    public int animTick2 = 0;
    public boolean paused = false;
    public int gameState;
    public boolean paused2 = false;
    public boolean gameOver2 = false;
    public int screenState;
    public int columns;
    public int rowCount;
    public Image[] frontImages = null;
    public Image[] bgFrames = null;
    public Image[] boardImages = null;
    public Image[] coinImages = null;
    public Image[] altSprites = null;
    public Image[] actorImages = null;
    public Image[] tileImages = null;
    public Image[] buttonImages = new Image[3];
    public Image[] bossImages = null;
    public Image[] enemy1Images = null;
    public Image[] enemy2Images = null;
    public Image[] enemy3Images = null;
    public Image[] itemImages = null;
    public Image[] frames = null;
    public Image[] bonusImages = null;
    public Image[] numberImages = new Image[2];
    public Image backgroundImage = null;
    public Image[] arrowImages = new Image[2];
    public String dialogText;
    public int menuIndex;
    private int[] playerPos = new int[2];
    public int endingPhase = 0;
    public int endingTimer = 0;
    /**
     * Only healthBar / 30 is used for display, as an index into difficultyNames and as a step in
     * the tileImages offsets. It must stay between 0 and 119 so the index stays within 0 to 3. The
     * default of 30 selects entry 1.
     */
    public int healthBar = 30;
    public int shakeFlag;
    public String[] difficultyNames = {"\u5173", "\u5c0f", "\u4e2d", "\u5927"};
    public boolean fireFlag = false;
    public boolean bigMode = false;
    public int bombCount;
    public int bombTimer;
    /**
     * currentPath is pointed at one of these two tables during stage 2 loading. pathIndex,
     * pathStep, pathCounter and pathDone are reset at the same time.
     */
    public static final int[][] pathTable;
    public static final int[][] pathTableB;
    public int[][] currentPath;
    public int pathIndex;
    public int pathStep;
    public int pathCounter;
    public boolean pathDone;
    public int bonusTimer;
    public int[] scoreArray;
    public int animTick;
    public long currentTime;
    public long lastTime;
    public boolean alive;
    public boolean buttonPressed;
    public char[] dialogChars;

    // Draws the screen selected by screenState and advances the splash and loading steps.
    public final void paint(Graphics g) {
        try {
            // State is advanced before anything is drawn, so every branch below sees this frame's
            // values.
            updateState();
            switch (screenState) {
                case -1: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 160);
                    Image logo = loadImage("/sina40.png");
                    g.drawImage(logo, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    currentTime = System.currentTimeMillis();
                    // A lastTime of 0 means the timed screen has not started yet. The first frame
                    // stamps the start time, and leaving the screen puts it back to 0 so the next
                    // timed screen starts its own count.
                    if (lastTime == 0L) {
                        lastTime = currentTime;
                    }
                    // The title sheet is loaded while this logo is shown. frames[16], [17] and
                    // [18] are used by later screens, so this screen must come before them.
                    if (frames == null) {
                        frames = loadImageSheet("/title.img", -1);
                    }
                    // The splash order is 127, then -1 after 1000 ms, then 1 after 2000 ms, then 3
                    // after 1000 ms.
                    if (currentTime - lastTime >= 2000L) {
                        screenState = 1;
                        lastTime = 0L;
                    }
                    break;
                }
                case 127: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 160);
                    Image logo = loadImage("/mo.png");
                    g.drawImage(logo, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    currentTime = System.currentTimeMillis();
                    if (lastTime == 0L) {
                        lastTime = currentTime;
                    }
                    // The UI sheet is loaded on the first splash. Every later screen indexes
                    // tileImages, so this load must happen before those screens are reached.
                    if (tileImages == null) {
                        tileImages = loadImageSheet("/ui.img", -1);
                    }
                    if (currentTime - lastTime >= 1000L) {
                        // The second assignment wins, so this screen always moves on to -1.
                        screenState = 1;
                        screenState = -1;
                        lastTime = 0L;
                    }
                    break;
                }
                case 1: {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 160);
                    Image logo = loadImage("/walkgame.png");
                    g.drawImage(logo, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                    currentTime = System.currentTimeMillis();
                    if (lastTime == 0L) {
                        lastTime = currentTime;
                    }
                    if (currentTime - lastTime >= 1000L) {
                        screenState = 3;
                        lastTime = 0L;
                    }
                    break;
                }
                case 3: {
                    drawCharacterSelect(g);
                    // alive acts as a "music already started" flag here. The title track starts
                    // once, and clearing alive elsewhere makes the next screen start its own
                    // track.
                    if (!alive) {
                        playMusic("title", -1);
                        alive = true;
                    }
                    break;
                }
                case 4: {
                    g.drawImage(frames[18], 0, 0, 0);
                    drawPanel(g, 0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    String title = "\u6e38\u620f\u8bbe\u7f6e";
                    g.drawString(title, (128 - g.getFont().stringWidth(title)) / 2, 10, Graphics.LEFT | Graphics.TOP);

                    // Over a six-tick cycle, filled arrows show on ticks 0 to 2 and thin lines on
                    // ticks 3 to 5, which makes the arrows blink.
                    if (animTick % 6 <= 2) {
                        g.fillTriangle(73, 90, 80, 86, 80, 94);
                        g.fillTriangle(114, 90, 107, 86, 107, 94);
                    } else {
                        g.drawLine(73, 90, 80, 90);
                        g.drawLine(114, 90, 107, 90);
                    }
                    // Each label is drawn in black one pixel lower and to the right, then in white
                    // on top, giving a drop shadow.
                    g.setColor(0x000000);
                    g.drawString("\u58f0\u97f3", 33, 81, Graphics.LEFT | Graphics.TOP);
                    g.drawString(difficultyNames[healthBar / 30], 87, 81, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u58f0\u97f3", 32, 80, Graphics.LEFT | Graphics.TOP);
                    g.drawString(difficultyNames[healthBar / 30], 86, 80, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 5: {
                    g.drawImage(frames[18], 0, 0, 0);
                    drawPanel(g, 0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    String title = "\u6e38\u620f\u5e2e\u52a9";
                    g.drawString(title, (128 - g.getFont().stringWidth(title)) / 2, 10, Graphics.LEFT | Graphics.TOP);
                    // The result of drawTextPage decides which prompt icon is drawn below. When it
                    // is false, the icon bobs down by 0 to 3 pixels.
                    this.buttonPressed = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 30, 113, 120, -1, false);
                    if (this.buttonPressed) {
                        g.drawImage(tileImages[17], 57, 146, Graphics.LEFT | Graphics.TOP);
                        // frameGate selects which tick counter drives the icon animation.
                        if (frameGate == 0) {
                            drawSprite(g, tileImages[17], 57, animTick % 4, 0, 0, 14, 14, 1);
                        } else {
                            drawSprite(g, tileImages[17], 57, animTick2 % 4, 0, 0, 14, 14, 1);
                        }
                    } else if (frameGate == 0) {
                        g.drawImage(tileImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(tileImages[17], 57, 146 + animTick2 % 4, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 6: {
                    g.drawImage(frames[18], 0, 0, 0);
                    drawPanel(g, 0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    String title = "\u6392 \u884c \u699c";
                    g.drawString(title, (128 - g.getFont().stringWidth(title)) / 2, 10, Graphics.LEFT | Graphics.TOP);
                    for (int i = 0; i < scoreArray.length; i++) {
                        // Rows sit 20 pixels apart starting at y 40: entry 0 at 40, entry 1 at 60.
                        // The score is right-aligned at x 115.
                        g.drawString(Integer.toString(i + 1), 25, 60 + 20 * i - 20, Graphics.LEFT | Graphics.TOP);
                        g.drawString(Integer.toString(scoreArray[i]) + " \u5206", 115, 60 + 20 * i - 20, Graphics.RIGHT | Graphics.TOP);
                    }
                    break;
                }
                case 0x18: {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 160);
                    // Phases 0 to 3 draw the same layout and differ only in which bonusImages
                    // entry is shown, so bonusImages needs at least endingPhase + 1 images. Any
                    // other phase leaves only the black fill.
                    switch (endingPhase) {
                        case 0:
                            g.drawImage(bonusImages[endingPhase], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.buttonPressed = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(tileImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(tileImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 1:
                            g.drawImage(bonusImages[endingPhase], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.buttonPressed = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(tileImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(tileImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 2:
                            g.drawImage(bonusImages[endingPhase], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.buttonPressed = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(tileImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(tileImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            g.drawImage(bonusImages[endingPhase], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.buttonPressed = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(tileImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(tileImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                    }
                    break;
                }
                case 8: {
                    try {
                        // When fireFlag is set, only the intro is drawn. Entity updates, scrolling
                        // and the stage check wait until it clears.
                        if (!fireFlag) {
                            drawScene(g);
                            // Entity updates are skipped on stage 99. A failure in them is
                            // swallowed so scrolling and the stage check still run this frame.
                            try {
                                if (stage != 99) {
                                    updateEntities();
                                }
                            } catch (Exception e2) {
                                // ignore
                            }
                            scrollJump();
                            checkStageAdvance();
                        } else {
                            drawIntro(g);
                        }
                        // The bonus timer counts only frames where frameGate is 0. On the 481st
                        // such frame big mode ends, both timers reset, and bombCount is taken from
                        // playerPos[1].
                        if (bigMode && frameGate == 0) {
                            if (frameGate == 0) {
                                bonusTimer++;
                            }
                            if (bonusTimer > 480) {
                                bigMode = false;
                                bonusTimer = 0;
                                bombTimer = 0;
                                bombCount = playerPos[1];
                            }
                        }
                        if (!alive) {
                            // Stage 99 has its own track, and stage 0 reuses the stage 1 track.
                            // Every other stage needs a resource named "stage" followed by its
                            // number.
                            if (stage == 99) {
                                playMusic("stageSP", -1);
                            } else if (stage == 0) {
                                playMusic("stage1", -1);
                            } else {
                                playMusic("stage" + stage, -1);
                            }
                            alive = true;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    break;
                }
                case 9: {
                    if (!fireFlag) {
                        drawScene(g);
                    } else {
                        drawIntro(g);
                    }
                    drawPanel(g, 22, 35, 90, 105);
                    // The pause menu has four rows. Row 1 is the sound row at y 70 and has a label
                    // plus a value image. The other rows sit at y = 50 + 20 * i, so row 0 is at
                    // 50, row 2 at 90 and row 3 at 110.
                    for (int i = 0; i < 4; i++) {
                        if (menuIndex == i) {
                            if (menuIndex == 1) {
                                g.drawImage(tileImages[19], 37, 70, Graphics.LEFT | Graphics.TOP);
                                if (shakeFlag == 0) {
                                    // Highlighted value images start at 36 and the plain ones at
                                    // 37, with two per healthBar step. For example, healthBar 60
                                    // uses 40 when highlighted and 41 when not. A nonzero
                                    // shakeFlag replaces them with 26 and 27.
                                    g.drawImage(tileImages[36 + healthBar / 30 * 2], 82, 70, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    g.drawImage(tileImages[26], 82, 70, Graphics.LEFT | Graphics.TOP);
                                }
                                g.setColor(0xFFFFFF);
                                if (animTick2 % 6 <= 2) {
                                    g.fillTriangle(75, 78, 82, 74, 82, 82);
                                    g.fillTriangle(101, 78, 94, 74, 94, 82);
                                } else {
                                    g.drawLine(75, 78, 82, 78);
                                    g.drawLine(101, 78, 94, 78);
                                }
                            } else {
                                // Highlighted row images are tileImages[18 + i] and plain ones are
                                // tileImages[22 + i]. Row 1 uses 19 and 23 directly.
                                g.drawImage(tileImages[18 + menuIndex], 42, 70 + menuIndex * 20 - 20, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (i == 1) {
                            g.drawImage(tileImages[23], 37, 70, Graphics.LEFT | Graphics.TOP);
                            if (shakeFlag == 0) {
                                g.drawImage(tileImages[37 + healthBar / 30 * 2], 82, 70, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(tileImages[27], 82, 70, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            g.drawImage(tileImages[22 + i], 42, 70 + i * 20 - 20, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                }
                case 0xB: {
                    // Loading is split into one step per paint, so the loading screen is shown
                    // between heavy loads. The frames[16] and frames[17] artwork alternates from
                    // step to step.
                    switch (gameState) {
                        case 0: {
                            // Step 0 repeats until the fade reports that it is complete. Only then
                            // does it draw the first loading screen and start loading.
                            if (drawFadeStep(g, true)) {
                                g.drawImage(frames[16], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                                g.setColor(0xFFFFFF);
                                String loadingText = "\u52a0\u8f7d\u4e2d...";
                                g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                                gameState++;
                                beginLoading();
                            }
                            return;
                        }
                        case 1: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(frames[17], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0xFFFFFF);
                            String loadingText = "\u52a0\u8f7d\u4e2d...";
                            g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                            // When returning to the menu, the stage sheets are dropped and memory
                            // is reclaimed before the title sheet is reloaded, then the step jumps
                            // straight to 4. actorImages is kept on this path.
                            if (paused2) {
                                frontImages = null;
                                bgFrames = null;
                                boardImages = null;
                                coinImages = null;
                                bossImages = null;
                                itemImages = null;
                                enemy1Images = null;
                                enemy2Images = null;
                                enemy3Images = null;
                                System.gc();
                                Thread.sleep(50L);
                                frames = loadImageSheet("/title.img", -1);
                                alive = false;
                                gameState = 4;
                                return;
                            }
                            // After a game over, every sheet including actorImages is dropped.
                            // Progress, speed and the stage are then rebuilt from scratch before
                            // gameOver2 is cleared.
                            if (gameOver2) {
                                frontImages = null;
                                bgFrames = null;
                                boardImages = null;
                                coinImages = null;
                                bossImages = null;
                                itemImages = null;
                                enemy1Images = null;
                                enemy2Images = null;
                                enemy3Images = null;
                                actorImages = null;
                                System.gc();
                                Thread.sleep(100L);
                                initState();
                                loadProgress();
                                resetSpeed();
                                loadStage();
                                gameOver2 = false;
                            } else {
                                loadStage();
                            }
                            gameState++;
                            return;
                        }
                        case 2: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(frames[16], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0xFFFFFF);
                            String loadingText = "\u52a0\u8f7d\u4e2d...";
                            g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                            // The actor sheet is loaded only if it is missing, so the copy kept
                            // from an earlier load is reused.
                            if (actorImages == null) {
                                actorImages = loadImageSheet("/actor.img", -1);
                            }
                            gameState++;
                            return;
                        }
                        case 3: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(frames[17], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0xFFFFFF);
                            String loadingText = "\u52a0\u8f7d\u4e2d...";
                            g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                            // These slots are cleared on every load. Only stage 0 refills
                            // numberImages, and only stage 2 levels 1 and 4 refill arrowImages.
                            // Screens 0x17 and 0xC draw numberImages[1] and so depend on stage 0
                            // having loaded it.
                            numberImages[0] = null;
                            numberImages[1] = null;
                            arrowImages[0] = null;
                            arrowImages[1] = null;
                            switch (stage) {
                                case 0:
                                    numberImages[0] = loadImage("/ma.png");
                                    numberImages[1] = loadImage("/mama.png");
                                    break;
                                case 1:
                                    // Each level keeps only the enemy sheets it uses and nulls the
                                    // rest to free memory. Sheets already loaded are reused rather
                                    // than read again. Level 5 of stages 1 and 2 keeps no enemy
                                    // sheets.
                                    if (level != 5) {
                                        if (enemy1Images == null) {
                                            enemy1Images = loadImageSheet("/enemy1.img", -1);
                                        }
                                        if (level == 3) {
                                            if (enemy3Images == null) {
                                                enemy3Images = loadImageSheet("/enemy3.img", -1);
                                            }
                                        } else {
                                            enemy3Images = null;
                                        }
                                        if (enemy2Images == null) {
                                            enemy2Images = loadImageSheet("/enemy2.img", -1);
                                        }
                                    } else {
                                        enemy1Images = null;
                                        enemy2Images = null;
                                        enemy3Images = null;
                                    }
                                    break;
                                case 2:
                                    if (level != 5) {
                                        if (level != 1) {
                                            if (enemy1Images == null) {
                                                enemy1Images = loadImageSheet("/enemy1.img", -1);
                                            }
                                        } else {
                                            enemy1Images = null;
                                        }
                                        if (level == 1 || level == 2) {
                                            if (enemy3Images == null) {
                                                enemy3Images = loadImageSheet("/enemy3.img", -1);
                                            }
                                        } else {
                                            enemy3Images = null;
                                        }
                                        if (level != 2) {
                                            if (enemy2Images == null) {
                                                enemy2Images = loadImageSheet("/enemy2.img", -1);
                                            }
                                        } else {
                                            enemy2Images = null;
                                        }
                                        if (level == 1) {
                                            arrowImages[0] = loadImage("/yh1.png");
                                            arrowImages[1] = loadImage("/yh2.png");
                                            currentPath = pathTable;
                                            pathIndex = 0;
                                            pathStep = 0;
                                            pathCounter = 0;
                                            pathDone = false;
                                        } else if (level == 4) {
                                            arrowImages[0] = loadImage("/yh1.png");
                                            arrowImages[1] = loadImage("/yh2.png");
                                            currentPath = pathTableB;
                                            pathIndex = 0;
                                            pathStep = 0;
                                            pathCounter = 0;
                                            pathDone = false;
                                        }
                                    } else {
                                        enemy1Images = null;
                                        enemy2Images = null;
                                        enemy3Images = null;
                                    }
                                    break;
                                case 3:
                                    // Stage 3 levels not listed here leave the enemy sheets as
                                    // they were.
                                    switch (level) {
                                        case 1:
                                        case 3:
                                            enemy3Images = null;
                                            if (enemy1Images == null) {
                                                enemy1Images = loadImageSheet("/enemy1.img", -1);
                                            }
                                            if (enemy2Images == null) {
                                                enemy2Images = loadImageSheet("/enemy2.img", -1);
                                            }
                                            break;
                                        case 2:
                                            enemy1Images = null;
                                            if (enemy3Images == null) {
                                                enemy3Images = loadImageSheet("/enemy3.img", -1);
                                            }
                                            if (enemy2Images == null) {
                                                enemy2Images = loadImageSheet("/enemy2.img", -1);
                                            }
                                            break;
                                        case 4:
                                        case 6:
                                            enemy1Images = null;
                                            enemy2Images = null;
                                            enemy3Images = null;
                                            break;
                                        case 5:
                                            enemy2Images = null;
                                            if (enemy1Images == null) {
                                                enemy1Images = loadImageSheet("/enemy1.img", -1);
                                            }
                                            if (enemy3Images == null) {
                                                enemy3Images = loadImageSheet("/enemy3.img", -1);
                                            }
                                            break;
                                    }
                                    break;
                                case 99:
                                    enemy1Images = null;
                                    enemy2Images = null;
                                    enemy3Images = null;
                                    break;
                            }
                            if (itemImages == null) {
                                itemImages = loadImageSheet("/item.img", -1);
                            }
                            // Clearing alive makes the gameplay screen start the stage track on
                            // its first frame.
                            alive = false;
                            System.gc();
                            loadLevel();
                            gameState++;
                            break;
                        }
                        // The last step fades out over either the character select or the scene.
                        // When the fade completes, gameState is reset for the next load and the
                        // screen switches to gameplay, or to character select when returning to
                        // the menu.
                        case 4:
                            if (paused2) {
                                drawCharacterSelect(g);
                                alive = false;
                            } else {
                                drawScene(g);
                                alive = false;
                            }
                            if (drawFadeStep(g, false)) {
                                gameState = 0;
                                screenState = 8;
                                if (paused2) {
                                    screenState = 3;
                                    alive = false;
                                    paused2 = false;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                    return;
                }
                case 20: {
                    g.drawImage(frames[18], 0, 0, 0);
                    drawPanel(g, 0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    String title = "\u6e38\u620f\u5173\u4e8e";
                    g.drawString(title, (128 - g.getFont().stringWidth(title)) / 2, 10, Graphics.LEFT | Graphics.TOP);
                    // Same layout as the help page, but drawTextPage receives 6 where the help
                    // page passes 8.
                    this.buttonPressed = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)6, (byte)10, 10, 30, 113, 120, -1, false);
                    if (this.buttonPressed) {
                        g.drawImage(tileImages[17], 57, 146, Graphics.LEFT | Graphics.TOP);
                        drawSprite(g, tileImages[17], 57, animTick % 4, 0, 0, 14, 14, 1);
                    } else {
                        g.drawImage(tileImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 0x16: {
                    String text = "LI" + gameState;
                    switch (gameState) {
                        case 0:
                            // Step 0 fades in. Step 1 then stays on the two-choice prompt, and any
                            // other step value is forced back to 1.
                            if (drawFadeStep(g, true)) {
                                gameState = 1;
                            }
                            return;
                        case 1:
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.setColor(0xFFFFFF);
                            g.drawImage(buttonImages[2], 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                            // The animated button alternates between buttonImages[0] and [1] on
                            // every tick.
                            g.drawImage(buttonImages[animTick % 2], 64, 90, Graphics.VCENTER | Graphics.HCENTER);
                            g.drawString("\u662f", 0, 140, 0);
                            g.drawString("\u5426", 128 - g.getFont().stringWidth("\u5426"), 140, 0);
                            // The inverse of the other screens: the track plays once while alive
                            // is true, and the flag is then cleared. The next screen that tests
                            // !alive therefore starts its own track. Here playMusic receives 1
                            // where the other tracks pass -1.
                            if (alive) {
                                playMusic("die", 1);
                                alive = false;
                            }
                            return;
                        default:
                            gameState = 1;
                            return;
                    }
                }
                case 0x17: {
                    // Once endingTimer passes 5, only the final image and caption are shown.
                    // Before that, the portrait alternates with the timer's parity, showing
                    // numberImages[1] on even values and tileImages[44] on odd ones.
                    if (endingTimer > 5) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 160);
                        g.drawImage(backgroundImage, 8, 8, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0xFFFFFF);
                        String gameOverText = "\u5267    \u7ec8";
                        g.drawString(gameOverText, (128 - g.getFont().stringWidth(gameOverText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                        return;
                    }
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 160);
                    if (endingTimer % 2 == 0) {
                        g.drawImage(numberImages[1], 99, 30, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(tileImages[44], 12, 25, Graphics.LEFT | Graphics.TOP);
                    }
                    drawPanel(g, 10, 50, 110, 80);
                    g.setColor(0xFFFFFF);
                    this.buttonPressed = drawTextLines(g, dialogChars, (byte)6, (byte)4, 18, 58, 16, 16);
                    g.drawImage(tileImages[17], 57, 120 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(tileImages[11], 102 + animTick % 4, 120, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 0xC: {
                    // Scene drawing and the player update each have their own catch, so a failure
                    // in either one still lets the dialog box below be drawn.
                    try {
                        drawStageScene(g);
                    } catch (Exception e2) {
                        // ignore
                    }
                    try {
                        updatePlayer(g);
                    } catch (Exception e2) {
                        // ignore
                    }
                    g.drawImage(numberImages[1], 100, 30, Graphics.LEFT | Graphics.TOP);
                    drawPanel(g, 10, 50, 110, 80);
                    g.setColor(0xFFFFFF);
                    this.buttonPressed = drawTextLines(g, dialogChars, (byte)6, (byte)4, 18, 58, 16, 16);
                    g.drawImage(tileImages[17], 57, 120 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(tileImages[11], 102 + animTick % 4, 120, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created. A null image passed to
     * drawImage then fails inside paint and is handled by its outer catch.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            // ignore
        }
        return image;
    }

}
