import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public int stage = 1;
    public int level = 1;
    // delay of one frame in milliseconds
    public int horizonY = 70;
    public int frameGate;
    public int animTick2 = 0;
    public boolean paused = false;
    public int gameState;
    public boolean paused2 = false;
    public boolean gameOver2 = false;
    public int screenState;
    public int rowCount;
    public Image[] spriteImages = null;
    public Image[] effectImages = null;
    public Image[] buttonImages = new Image[3];
    public Image[] uiImages = null;
    public Image[] frames = null;
    public Image[] bonusImages = null;
    public Image backgroundImage = null;
    public String dialogText;
    public int menuIndex;
    /**
     * Index 0 is x and index 1 is y, as with cameraPos.
     */
    private int[] playerPos = new int[2];
    private int[] cameraPos = new int[2];
    public PlayerState hero = new PlayerState();
    /**
     * Each row is used as type, x, y and an active flag.
     */
    public int[][] drops = null;
    public int dropCount = 0;
    public int storyId;
    public int jumpPhase;
    public int endingPhase = 0;
    public int endingTimer = 0;
    /**
     * Moved only in steps of 30 by the settings screens, which keep it within 0..90; 0 goes with
     * muted = 1.
     */
    public int healthBar = 30;
    public int muted;
    public int animFrame2 = 0;
    public boolean flagA = false;
    public boolean flagB = false;
    public boolean flagC = false;
    public int cursorX;
    public int cursorY;
    public int cursorIndex;
    public boolean flagD = false;
    public int jumpOffset = 0;
    public boolean gravityFlag = true;
    public boolean fireFlag = false;
    public boolean bigMode = false;
    public int playerWidth = 29;
    public int playerHeight = 29;
    public int ammo = 4;
    public int facing;
    public int animFrame;
    public boolean hitFlag;
    public boolean climbing;
    public int climbDir;
    public int climbProgress;
    public int attackFrameIndex;
    public boolean actionPressed;
    public int delayA;
    public int stepCount;
    public int bubbleType;
    public int activeEntityIndex;
    public boolean bubbleActive;
    public int menuMode;
    public byte inputLock;
    public byte pageIndex;
    public int tickCount;
    public boolean alive;
    public int charIndex;
    public boolean leftHeld;
    public boolean animating;
    public int menuScroll;
    public boolean buttonPressed;
    public char[] dialogChars;

    // returns the text between [tag] and [/tag] of a resource file
    private String readDialogue(String path, String tag, String encoding) {
        String result = null;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            stream.available();
            byte[] data = new byte[stream.available()];
            stream.read(data, 0, data.length);
            stream.close();
            String text = new String(data, encoding);
            String openTag = new StringBuffer("[").append(tag).append("]").toString();
            String closeTag = new StringBuffer("[/").append(tag).append("]").toString();
            result = text.substring(text.indexOf(openTag) + openTag.length(), text.indexOf(closeTag));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The loop lasts while the midlet instance exists. While paused it only yields, so no frame is
     * drawn and no counter advances.
     */
    public final void run() {
        try {
            while (KingdomMiddlet.instance != null) {
                if (paused) {
                    Thread.yield();
                    continue;
                }
                long startTime = System.currentTimeMillis();

                // frameGate 0 advances the game tick. Any other value, set by the pause key,
                // advances only animTick2.
                if (frameGate == 0) {
                    tickCount++;
                } else {
                    animTick2++;
                }

                repaint();
                // serviceRepaints blocks until paint has finished, so the measured time includes
                // drawing.
                serviceRepaints();

                long endTime = System.currentTimeMillis();
                // The frame is padded to horizonY milliseconds: at 70 with a 25 ms paint it sleeps
                // 45 ms. A paint of 70 ms or more gets no sleep.
                if ((endTime - startTime) < horizonY) {
                    try {
                        Thread.sleep(horizonY - endTime + startTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                new StringBuffer().append(endTime - startTime).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearRepeatFlag() {
        if (flagC) {
            flagC = false;
        }
    }

    /**
     * Setting cursorX to 0 means a press not yet handled is seen with key code 0, which matches no
     * case, so flagA is just cleared.
     */
    public final void keyReleased(int keyCode) {
        animFrame2 = 0;
        flagB = true;
        cursorY = keyCode;
        cursorX = 0;
    }

    public final void keyRepeated(int keyCode) {
        flagC = true;
        cursorIndex = keyCode;
    }

    /**
     * Order matters. The press is handled first, then the release, then the idle reset, so a key
     * pressed and released between two updates still triggers its action once before hitFlag is
     * cleared.
     */
    private void updateState() throws Exception {
        handleKeyCode(cursorX);
        clearKeyFlags();
        clearRepeatFlag();
        resetStates();
    }

    /**
     * With no key held (hitFlag false), every state but 5 returns to 0. State 12 is the exception:
     * it is kept and only the climbing motion stops.
     */
    private void resetStates() {
        if (!hitFlag && hero.state != 5) {
            if (hero.state == 10 && flagD) {
                flagD = false;
            }
            if (hero.state == 12) {
                climbing = false;
            } else {
                hero.state = 0;
            }
        }
        if (stage == 99 && !hitFlag && delayA != 2) {
            delayA = 0;
        }
    }

    private void clearKeyFlags() {
        // Releases only affect the in-game screen 8. States 1, 10 and 12 drop hitFlag so
        // resetStates can idle them, and state 15 only stops climbing.
        if (flagB) {
            switch (screenState) {
                case 8:
                    switch (hero.state) {
                        case 1:
                        case 10:
                        case 12:
                            hitFlag = false;
                            break;
                        case 15:
                            climbing = false;
                            break;
                        default:
                            break;
                    }
                    if (stage == 99) {
                        hitFlag = false;
                    }
                    break;
                default:
                    break;
            }
            flagB = false;
        }
    }

    public final void keyPressed(int keyCode) {
        animFrame2 = keyCode;
        flagA = true;
        cursorX = keyCode;
    }

    // menu and screen input; in game (screen 8) the key goes to handleAction
    private void handleKeyCode(int keyCode) {
        // Input is ignored entirely on screen 11. Otherwise flagA is cleared after one dispatch,
        // so each press acts once.
        if (flagA && screenState != 11) {
            switch (screenState) {
                case 3:
                    // Each negative code is paired with a keypad code (53 is KEY_NUM5, 54 KEY_NUM6
                    // and so on) so both keys act the same.
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            if (animating) {
                                break;
                            }
                            stopMusic();
                            switch (charIndex) {
                                case 0:
                                    menuMode = 0;
                                    initState();
                                    // Only slots 0..15 are released; later frames stay loaded.
                                    // frames must be non-null here.
                                    for (int i = 0; i < frames.length; i++) {
                                        if (i < 16) {
                                            frames[i] = null;
                                        }
                                    }
                                    bonusImages = loadImageSheet("/open.img", -1);
                                    dialogText = readDialogue("dialoge.txt", "story0", "UTF-8");
                                    resetTextState();
                                    screenState = 24;
                                    break;
                                case 1:
                                    storyId = 1;
                                    gameOver2 = true;
                                    menuMode = 0;
                                    screenState = 11;
                                    for (int i = 0; i < frames.length; i++) {
                                        if (i < 16) {
                                            frames[i] = null;
                                        }
                                    }
                                    break;
                                case 2:
                                    screenState = 6;
                                    break;
                                case 3:
                                    dialogText = readDialogue("dialoge.txt", "help", "UTF-8");
                                    resetTextState();
                                    screenState = 5;
                                    break;
                                case 4:
                                    dialogText = readDialogue("dialoge.txt", "about", "UTF-8");
                                    resetTextState();
                                    screenState = 20;
                                    break;
                                case 5:
                                    screenState = 4;
                                    break;
                                case 6:
                                    stopMusic();
                                    KingdomMiddlet.quit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case 54:
                            if (!animating) {
                                leftHeld = true;
                                animating = true;
                            }
                            break;
                        case -3:
                        case 52:
                            if (!animating) {
                                leftHeld = false;
                                animating = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (keyCode) {
                        case -7:
                            screenState = 3;
                            // Leaving resets alive only when not muted.
                            if (muted == 0) {
                                alive = false;
                            }
                            break;
                        case -4:
                        case 54:
                            // The level moves in steps of 30 within 0..90. Reaching 0 sets muted
                            // to 1 and any other step sets it to 0; for example, 30 minus 30 gives
                            // 0, which mutes.
                            if (healthBar < 90) {
                                healthBar += 30;
                            }
                            muted = 0;
                            break;
                        case -3:
                        case 52:
                            if (healthBar > 0) {
                                healthBar -= 30;
                            }
                            if (healthBar == 0) {
                                muted = 1;
                                break;
                            }
                            muted = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    switch (keyCode) {
                        case -7:
                            if (storyId == 0) {
                                screenState = 3;
                                alive = false;
                                break;
                            }
                            screenState = 9;
                            break;
                        case -2:
                        case 56:
                            if (!buttonPressed) {
                                menuScroll++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (menuScroll > 0) {
                                menuScroll--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    if (keyCode != -7 && keyCode != 53 && keyCode != -5) {
                        break;
                    }
                    screenState = 3;
                    alive = false;
                    break;
                case 8:
                    handleAction(keyCode);
                    break;
                case 9:
                    switch (keyCode) {
                        case -7:
                            alive = false;
                            frameGate = 0;
                            screenState = 8;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            switch (menuIndex) {
                                case 0:
                                    alive = false;
                                    frameGate = 0;
                                    screenState = 8;
                                    break;
                                case 2: {
                                    storyId = 2;
                                    dialogText = readDialogue("dialoge.txt", "help", "UTF-8");
                                    char[] lineBreak = {'\r', '\n'};
                                    String helpText = dialogText;
                                    // Help and about are joined with CR LF. storyId 2 makes the
                                    // back key on screen 5 return to this menu instead of the
                                    // title.
                                    dialogText = new StringBuffer(String.valueOf(helpText)).append(String.valueOf(lineBreak))
                                            .append(readDialogue("dialoge.txt", "about", "UTF-8")).toString();
                                    resetTextState();
                                    screenState = 5;
                                    break;
                                }
                                case 3:
                                    frameGate = 0;
                                    storyId = 0;
                                    screenState = 11;
                                    paused2 = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case 54:
                            if (menuIndex == 1) {
                                if (healthBar < 90) {
                                    healthBar += 30;
                                }
                                muted = 0;
                            }
                            break;
                        case -3:
                        case 52:
                            if (menuIndex == 1) {
                                if (healthBar > 0) {
                                    healthBar -= 30;
                                }
                                if (healthBar == 0) {
                                    stopMusic();
                                    muted = 1;
                                } else {
                                    muted = 0;
                                }
                            }
                            break;
                        case -2:
                        case 56:
                            // Adding 3 mod 4 steps back without going negative, so index 0 wraps
                            // to 3.
                            menuIndex = (menuIndex + 1) % 4;
                            break;
                        case -1:
                        case 50:
                            menuIndex = (menuIndex + 3) % 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (keyCode) {
                        case -7:
                            inputLock = 0;
                            jumpPhase = 8;
                            alive = false;
                            screenState = 8;
                            break;
                        case -2:
                        case 56:
                            if (buttonPressed) {
                                jumpPhase = 8;
                                alive = false;
                                screenState = 8;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (keyCode) {
                        case -7:
                            screenState = 3;
                            alive = false;
                            break;
                        case -2:
                        case 56:
                            if (!buttonPressed) {
                                menuScroll++;
                            }
                            break;
                        case -1:
                        case 50:
                            if (menuScroll > 0) {
                                menuScroll--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    switch (keyCode) {
                        case -5:
                        case 53:
                            // pageIndex stops at 6, and select only scores and quits on pages 5
                            // and 6.
                            if (pageIndex > 4) {
                                commitScore();
                                stopMusic();
                                KingdomMiddlet.quit();
                            }
                            break;
                        case -2:
                        case 56:
                            if (pageIndex <= 5) {
                                pageIndex++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 22:
                    // This screen takes input only once gameState is 1. Both choices release the
                    // three button images before going to screen 11.
                    if (gameState != 1) {
                        break;
                    }
                    if (keyCode == -6) {
                        gameOver2 = true;
                        frameGate = 0;
                        screenState = 11;
                        gameState = 0;
                        buttonImages[0] = null;
                        buttonImages[1] = null;
                        buttonImages[2] = null;
                        break;
                    }
                    if (keyCode == -7) {
                        frameGate = 0;
                        screenState = 11;
                        paused2 = true;
                        gameState = 0;
                        buttonImages[0] = null;
                        buttonImages[1] = null;
                        buttonImages[2] = null;
                    }
                    break;
                case 23:
                    switch (keyCode) {
                        case -7:
                            // endingTimer walks the pages over1..over5. Reaching 6 loads the
                            // closing image and jumps to 7, and the next press at 7 leaves to
                            // screen 11.
                            if (endingTimer == 7) {
                                endingTimer = 0;
                                storyId = 0;
                                screenState = 11;
                                paused2 = true;
                                break;
                            }
                            inputLock = 0;
                            jumpPhase = 8;
                            endingTimer++;
                            if (endingTimer == 6) {
                                backgroundImage = loadImage("/open.img", 4);
                                endingTimer = 7;
                                break;
                            }
                            dialogText = readDialogue("dialoge.txt", new StringBuffer("over").append(endingTimer).toString(), "UTF-8");
                            dialogChars = dialogText.toCharArray();
                            resetTextState();
                            break;
                        case -2:
                        case 56:
                            if (endingTimer == 7) {
                                endingTimer = 0;
                                storyId = 0;
                                screenState = 11;
                                paused2 = true;
                                break;
                            }
                            // Down only advances the ending while buttonPressed is set, and unlike
                            // the soft key it leaves inputLock unchanged.
                            if (buttonPressed) {
                                jumpPhase = 8;
                                endingTimer++;
                                if (endingTimer == 6) {
                                    backgroundImage = loadImage("/open.img", 4);
                                    endingTimer = 7;
                                } else {
                                    dialogText = readDialogue("dialoge.txt", new StringBuffer("over").append(endingTimer).toString(), "UTF-8");
                                    dialogChars = dialogText.toCharArray();
                                    resetTextState();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (keyCode) {
                        case -7:
                            // endingPhase walks the pages story1..story4. story4 is read on the
                            // same press that leaves, and bonusImages are released for the
                            // collector.
                            endingPhase++;
                            dialogText = readDialogue("dialoge.txt", new StringBuffer("story").append(endingPhase).toString(), "UTF-8");
                            resetTextState();
                            if (endingPhase >= 4) {
                                endingPhase = 0;
                                bonusImages = null;
                                System.gc();
                                screenState = 11;
                            }
                            break;
                        case -2:
                        case 56:
                            // Down scrolls the page until buttonPressed is set, and after that it
                            // advances to the next page.
                            if (!buttonPressed) {
                                menuScroll++;
                                break;
                            }
                            endingPhase++;
                            dialogText = readDialogue("dialoge.txt", new StringBuffer("story").append(endingPhase).toString(), "UTF-8");
                            resetTextState();
                            if (endingPhase >= 4) {
                                endingPhase = 0;
                                bonusImages = null;
                                System.gc();
                                screenState = 11;
                            }
                            break;
                        case -1:
                        case 50:
                            if (menuScroll > 0) {
                                menuScroll--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            flagA = false;
        }
    }

    private void scrollJump() {
        if (flagD) {
            // While flagD is set the camera rises in 2-pixel steps, up to 46 pixels in total.
            // rowCount * 23 - 160 caps the camera y; for example, 20 rows give 300.
            if (jumpOffset < 46 && cameraPos[1] + jumpOffset + 2 < rowCount * 23 - 160) {
                cameraPos[1] += 2;
                jumpOffset += 2;
                return;
            }
        } else if (jumpOffset > 0) {
            // After release the offset is given back in 2-pixel steps only while the player's
            // screen y stays below 160 - playerHeight - 34, which is 97 at the default height of
            // 29. Otherwise the offset drops to 0 at once.
            if (playerPos[1] - cameraPos[1] - jumpOffset < 160 - playerHeight - 23 - 11) {
                cameraPos[1] -= 2;
                jumpOffset -= 2;
                return;
            }
            jumpOffset = 0;
        }
    }

    // in-game input
    private void handleAction(int keyCode) {
        switch (keyCode) {
            case -7:
                stopMusic();
                // Opening the pause menu switches run to animTick2 so the game tick stops; a jump
                // in state 2 is kept rather than reset to 0.
                frameGate = 1;
                if (hero.state != 2) {
                    hero.state = 0;
                }
                screenState = 9;
                return;
            case -5:
            case 53:
                // State 13 ignores every action key.
                if (hero.state == 13) {
                    return;
                }
                // Stage 99 has its own action: it marks the press, and delayA moves to 1 unless it
                // is already 2.
                if (stage == 99) {
                    actionPressed = true;
                    if (delayA != 2) {
                        delayA = 1;
                    }
                    hitFlag = true;
                    return;
                }
                // Each drop row is used as type, x, y and an active flag at index 3. Only active
                // drops between 30 pixels left of the camera and 128 pixels right of it are
                // tested.
                for (int i = 0; i < dropCount; i++) {
                    if (drops[i][3] != 0 && drops[i][1] - cameraPos[0] <= 128 && drops[i][1] - cameraPos[0] >= -30) {
                        if (!bigMode) {
                            // In small mode the test uses half the player width against a 15 x 34
                            // box, and a collected drop is marked inactive.
                            if (rectsOverlap(playerPos[0], playerPos[1], playerWidth / 2, playerHeight, drops[i][1], drops[i][2], 15, 34)) {
                                drops[i][3] = 0;
                                bubbleType = drops[i][0];
                                activeEntityIndex = i;
                                bubbleActive = true;
                                applyUpgrade(bubbleType);
                                return;
                            }
                        } else if (facing == 0) {
                            // Big mode shifts the player box 32 pixels and the drop box 7 pixels,
                            // with a 30 x 34 drop box; both facings use the same test.
                            if (rectsOverlap(playerPos[0] + 32, playerPos[1], playerWidth / 2, playerHeight, drops[i][1] + 7, drops[i][2], 30, 34)) {
                                bubbleType = drops[i][0];
                                activeEntityIndex = i;
                                bubbleActive = true;
                                applyUpgrade(bubbleType);
                                System.out.println("eatIt");
                                return;
                            }
                        } else if (rectsOverlap(playerPos[0] + 32, playerPos[1], playerWidth / 2, playerHeight, drops[i][1] + 7, drops[i][2], 30, 34)) {
                            bubbleType = drops[i][0];
                            activeEntityIndex = i;
                            bubbleActive = true;
                            applyUpgrade(bubbleType);
                            System.out.println("eatIt");
                            return;
                        }
                    }
                }
                // With no drop in reach the key attacks: state 11 in small mode, or state 14 with
                // its own frame index in big mode.
                if (!bigMode) {
                    if (hero.state != 2 && hero.state != 11) {
                        hero.state = 11;
                        animFrame = 0;
                        hitFlag = true;
                        return;
                    }
                    break;
                }
                if (hero.state != 2 && hero.state != 11 && hero.state != 14) {
                    hero.state = 14;
                    attackFrameIndex = 0;
                    hitFlag = true;
                    return;
                }
                break;
            case -4:
            case 54:
                if (hero.state == 13) {
                    return;
                }
                climbProgress = 0;
                // Moving is refused while in state 5 or 2. Right sets facing 0 with heading 2, and
                // left sets facing 2 with heading 1.
                if (hero.state != 5 && hero.state != 2) {
                    if (hero.state == 2) {
                        hero.pose = 4;
                        return;
                    }
                    hero.state = 1;
                    hero.pose = 2;
                    animFrame = 0;
                    hitFlag = true;
                    facing = 0;
                    hero.heading = 2;
                    return;
                }
                break;
            case -3:
            case 52:
                if (hero.state == 13) {
                    return;
                }
                climbProgress = 0;
                if (hero.state != 5 && hero.state != 2) {
                    if (hero.state == 2) {
                        hero.pose = 5;
                        return;
                    }
                    hero.state = 1;
                    hero.pose = 1;
                    animFrame = 0;
                    hitFlag = true;
                    facing = 2;
                    hero.heading = 1;
                    return;
                }
                break;
            case -2:
            case 56:
                if (hero.state == 13) {
                    return;
                }
                if (hero.state == 15) {
                    return;
                }
                climbProgress = 0;
                // On stage 3 in small mode, a tile result of 2 starts climbing down (state 15),
                // which also skips the state-10 branch below.
                if (!bigMode && stage == 3 && findTileHit(playerPos, playerWidth / 2, playerHeight, 0, 0, 4) == 2) {
                    hero.state = 15;
                    climbDir = 1;
                    hitFlag = true;
                    animFrame = 0;
                }
                if (hero.state == 12) {
                    hitFlag = true;
                    climbing = true;
                    climbDir = 1;
                    return;
                }
                if (hero.state != 2 && hero.state != 5 && hero.state != 15) {
                    hero.state = 10;
                    // flagD, which drives scrollJump, is only set while the camera has room left
                    // to scroll.
                    if (cameraPos[1] + jumpOffset < rowCount * 23 - 160) {
                        flagD = true;
                    }
                    hitFlag = true;
                    return;
                }
                break;
            case -1:
            case 50:
                if (hero.state == 13) {
                    return;
                }
                if (hero.state == 15) {
                    return;
                }
                // On stage 3, outside level 2 and in small mode, a tile result of 0 starts
                // climbing up (state 12).
                if (!bigMode && stage == 3 && level != 2 && findTileHit(playerPos, playerWidth / 2, playerHeight, 0, 0, 4) == 0) {
                    System.out.println("aaaaaaa");
                    hero.state = 12;
                    climbDir = 0;
                    hitFlag = true;
                    animFrame = 0;
                }
                if (hero.state == 12) {
                    hitFlag = true;
                    climbing = true;
                    climbDir = 0;
                    return;
                }
                if (hero.state != 13 && hero.state != 2 && hero.state != 5) {
                    hero.state = 2;
                    gravityFlag = true;
                    // A jump keeps the direction: pose 1 becomes 5 and pose 2 becomes 4.
                    if (hero.pose == 1) {
                        hero.pose = 5;
                    } else if (hero.pose == 2) {
                        hero.pose = 4;
                    }
                    hitFlag = true;
                    animFrame = 0;
                    return;
                }
                break;
            case 42:
                if (stage != 99 && hero.state != 12) {
                    if (hero.state == 15) {
                        return;
                    }
                    // Firing needs small mode and ammo, and each shot uses one. It is refused on
                    // stage 99, while in state 12 and while in state 15.
                    if (!bigMode && ammo > 0) {
                        fireFlag = true;
                        ammo--;
                    }
                }
                break;
            case 49:
                // Key 1 jumps to the left and key 3 to the right, with the same facing and heading
                // values the left and right keys use.
                if (hero.state != 5 && hero.state != 13 && hero.state != 2) {
                    hero.state = 2;
                    gravityFlag = true;
                    hero.pose = 5;
                    hitFlag = true;
                    animFrame = 0;
                    facing = 2;
                    hero.heading = 1;
                    return;
                }
                break;
            case 51:
                if (hero.state != 13 && hero.state != 2 && hero.state != 5) {
                    hero.state = 2;
                    gravityFlag = true;
                    hero.pose = 4;
                    animFrame = 0;
                    hitFlag = true;
                    facing = 0;
                    hero.heading = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // reads the chunk of the wanted type from a map resource; format -1 reads every block of it
    private int[][] loadMapTiles(String path, int wantedType, byte format) {
        InputStream inputStream = null;
        byte[] lengthBytes = new byte[4];
        int unitSize = -1;
        int[][] resultMatrix = null;

        try {
            inputStream = getClass().getResourceAsStream(path);
            int chunkLength;
            int chunkType;

            // The resource is a run of chunks, each a type byte, a 32-bit big-endian length and a
            // payload. Chunks of other types are skipped by their length, and reaching end of
            // stream first returns null.
            while (true) {
                if ((chunkType = inputStream.read()) == -1) {
                    return resultMatrix;
                }
                inputStream.read(lengthBytes);
                chunkLength = readInt32(lengthBytes, 0);

                if (chunkType == wantedType) {
                    break;
                }

                inputStream.skip(chunkLength);
            }

            // Chunk type 0 holds a single grid: a 9-byte header and then rows * cols 2-byte values
            // in row order.
            if (chunkType == 0) {
                byte[] header = new byte[9];
                if (!readFully(header, inputStream)) {
                    return resultMatrix;
                }
                int rows = readInt32(header, 0);
                int cols = readInt32(header, 4);

                resultMatrix = new int[rows][cols];
                byte[] tempBuf = new byte[2];

                resultMatrix = new int[rows][cols];

                for (int i = 0; i < rows * cols && inputStream.read(tempBuf) == 2; i++) {
                    // Each element is built from two big-endian bytes and cast to short, so each
                    // stored value falls in -32768..32767.
                    resultMatrix[i / cols][i % cols] = (short) ((tempBuf[0] << 8) | tempBuf[1]);
                }
                return resultMatrix;
            }

            int bytesRead = 0;
            byte[] header;
            // Every block starts with a 9-byte header: rows and cols as big-endian 32-bit
            // integers, then one element-type byte. bytesRead counts header plus payload, so a 3 x
            // 4 block of type 5 adds 12 * 4 + 9 = 57 bytes.
            while (bytesRead < chunkLength && readFully(header = new byte[9], inputStream)) {
                int rows = readInt32(header, 0);
                int cols = readInt32(header, 4);
                byte currentType = header[8];

                // Types 2, 3 and 4 store 2 bytes per element and type 5 stores 4; unitSize must be
                // set here before it sizes the skip and the read buffer below.
                switch (currentType) {
                    case 2:
                    case 3:
                    case 4:
                        unitSize = 2;
                        break;
                    case 5:
                        unitSize = 4;
                        break;
                    default:
                        break;
                }

                if (format != -1 && currentType != format) {
                    inputStream.skip(rows * cols * unitSize);
                    bytesRead = bytesRead + rows * cols * unitSize + 9;
                    continue;
                }

                switch (currentType) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // With format -1 every matching block replaces resultMatrix, so the matrix
                        // returned is the last one read.
                        resultMatrix = new int[rows][cols];
                        break;
                    default:
                        break;
                }

                byte[] tempBuf = new byte[unitSize];

                bytesRead = bytesRead + rows * cols * unitSize + 9;

                for (int i = 0; i < rows * cols && inputStream.read(tempBuf) == unitSize; i++) {
                    switch (currentType) {
                        case 2:
                            // Type 2 writes element i into row i, column 0, so its blocks need
                            // cols of 1 or the index passes rows.
                            resultMatrix[i][0] = (short) ((tempBuf[0] << 8) | tempBuf[1]);
                            break;
                        case 3:
                        case 4:
                            resultMatrix[i / cols][i % cols] = (short) ((tempBuf[0] << 8) | tempBuf[1]);
                            break;
                        case 5:
                            resultMatrix[i / cols][i % cols] = readInt32(tempBuf, 0);
                            break;
                        default:
                            break;
                    }
                }

                if (format != -1) {
                    return resultMatrix;
                }
            }
            return resultMatrix;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultMatrix;
    }

    // big-endian 32-bit integer
    private static int readInt32(byte[] data, int offset) {
        if (data == null) {
            return -1;
        }
        // Each byte is masked after shifting so Java's signed bytes do not spread ones into the
        // higher bits; for example 00 00 01 2C gives 300. The caller must supply at least offset +
        // 4 bytes.
        return ((data[offset] << 24) & 0xff000000) + ((data[offset + 1] << 16) & 0xff0000)
                + ((data[offset + 2] << 8) & 0xff00) + (data[offset + 3] & 0xff);
    }

    // reads a 9-byte block header
    private static boolean readFully(byte[] buf, InputStream is) {
        try {
            // Exactly 9 bytes are read whatever the length of buf, so buf must hold at least 9.
            for (int i = 0; i < 9; i++) {
                buf[i] = (byte) is.read();
                if (buf[i] == -1) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
