import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas whose paint method is a state machine keyed on screenState, with
 * screenStep as the sub-step inside the loading and prompt screens. Every fill assumes a 128 by 160
 * screen, and centred text uses (128 - width) / 2, so a 48-pixel string starts at x 40.
 * The screen is 128 by 160 pixels, and the map measures columns * 23 by rowCount * 23 pixels.
 * Canvas that holds the whole game state. Positions are map pixels; subtracting camera gives
 * screen pixels on a 128 by 160 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Stage values loadStage handles are 0 to 3 and 99; any other value releases all grids and
	 * loads none.
	 */
	public int stage = 1;

	public int level = 1;

	public int frameDelay = 70;

	public int frameGate;

	public int pauseTick = 0;

	public boolean paused = false;
	public int screenStep;

	public Random random = new Random();

	public boolean returnToTitle = false;

	public boolean restartFromSave = false;

	public int screenState;

	/**
	 * 地图列数
	 */
	public int columns;
	/**
	 * 地图行数
	 */
	public int rowCount;

	public Image[] stageTiles = null;
	public Image[] stage1Tiles = null;
	public Image[] stage2Tiles = null;
	public Image[] stage3Tiles = null;
	public Image[] bonusStageImages = null;
	public Image[] actorImages = null;

	public Image[] uiImages = null;

	public Image[] gameOverImages = new Image[3];

	public Image[] bossImages = null;

	public Image[] enemy1Images = null;

	public Image[] enemy2Images = null;

	public Image[] enemy3Images = null;

	public Image[] itemImages = null;

	public Image[] titleImages = null;

	public Image[] storyImages = null;

	public Image[] npcImages = new Image[2];
	public Image currentImage = null;

	public Image endingImage = null;

	public Image[] guideImages = new Image[2];

	public String dialogText;

	public int menuIndex;
	/**
	 * Index 0 is x and index 1 is y, in world pixels. The camera uses the same layout.
	 * Player position in world pixels as [x, y]. Bosses compare their x with playerPos[0]
	 * directly.
	 */
	private int[] playerPos = new int[2];
	/**
	 * Subtracted from sprite world positions before the overlap tests.
	 */
	private int[] cameraPos = new int[2];

	public PlayerState hero = new PlayerState();

	public int[][] platforms = null;

	public int platformCount = 0;

	public int[][] heroShots = null;

	/**
	 * This is the next slot in heroShots to fill when firing, wrapping to 0 at heroShots.length.
	 */
	public int heroShotSlot = 0;

	public int[][] enemyShots = null;

	public int enemyShotSlot = 0;

	public int[][] bossBullets = null;

	public int bossBulletSlot = 0;

	public int[][] bonusShots = null;

	public int bonusShotSlot = 0;

	/**
	 * Sprite rows: 0 type, 1 x, 2 y, 3 facing (0 left, 2 right), 4 state, 5 active flag,
	 * 6 walk offset, 7 animation frame, 8 hp, 9 attack flag, 10 patrol shift,
	 * 11 attack timer, 12 death timer
	 */
	public int[][] sprites = null;

	public int spriteCount = 0;

	/**
	 * Each row is used as type, x, y and an active flag.
	 */
	public int[][] drops = null;

	public int dropCount = 0;

	public int helpReturnMode;
	public int dialogueStep;
	public int storyPage = 0;

	public int endingPage = 0;

	/**
	 * 音乐文件容器
	 */
	public Player musicPlayer;
	/**
	 * 音量数值
	 * Moved only in steps of 30 by the settings screens, which keep it within 0..90; 0 goes with
	 * muted = 1.
	 * Only musicVolume / 30 is used for display, as an index into volumeNames and as a step in
	 * the uiImages offsets. It must stay between 0 and 119 so the index stays within 0 to 3. The
	 * default of 30 selects entry 1.
	 */
	public int musicVolume = 30;

	/**
	 * 音频属性容器
	 */
	public VolumeControl volumeControl;

	public int muted;

	public String[] volumeNames = { "关", "小", "中", "大" };

	public int[][] tileDefs;

	public int[][] altTileDefs;

	public int[][] cells;

	public int[][] mapGroundDefs;

	public int[][] mapObjectDefs;

	public int[][] mapOverlayDefs;

	public int[][] backLayer;

	public int[][] backLayerGroundDefs;

	public int[][] backLayerObjectDefs;

	public int backLayerCols;

	public int backLayerRows;

	public int[][] midLayer;
	public int[][] midLayerGroundDefs;
	public int[][] midLayerObjectDefs;
	public int midLayerCols;
	public int midLayerRows;
	public int heldKeyCode = 0;

	public boolean keyPressPending = false;

	public boolean keyReleasePending = false;

	public boolean keyRepeatPending = false;

	public int pendingKeyCode;

	public int releasedKeyCode;

	public int repeatedKeyCode;

	public boolean lookingDown = false;

	public int lookDownOffset = 0;

	public boolean canStand = true;

	public boolean moveEnabled = true;

	public boolean transforming = false;

	public boolean bigMode = false;

	public int playerWidth = 29;

	public int playerHeight = 29;

	public int lives = 4;

	public int maxLives = 4;

	public int transformCharges = 4;

	public int shotsLeft = 0;

	public int facing;

	public static int jumpSpeed = 10;

	public int stepX = 0;

	public int stepY = 0;

	public int animFrame;

	public static final int[] idleFrames = { 0, 0, 0, 3, 3, 3 };

	public static final int[] idleFramesNoFooting = { 10, 10, 10, 11, 11, 11 };

	/**
	 * Holds 0, 1, 2 twice, so each value repeats every 3 entries.
	 */
	public int[] walkFrames = { 0, 1, 2, 0, 1, 2 };

	public boolean actionHeld = false;

	public int jumpStep;

	public int[] currentSeq;

	public static final int[] jumpSeqA = { 0, 0, 0, 0, 1, 0, 0, 0, 0 };

	public static final int[] jumpSeqB = { 0, 4, 4, 5, 5, 5, 5, 4, 4, 4, 0 };

	public static final int[] attackTable = { 0, 8, 8, 9, 9 };

	public boolean climbing = false;

	public final int[] climbFlips = { 0, 0, 2, 2 };

	public int climbDir = 0;

	public int climbProgress = 0;

	public static final int[] bigIdleFrames = { 14, 14, 14, 17, 17, 17 };

	public static final int[] bigRunFrames = { 14, 15, 16, 14, 15, 16 };

	public static final int[] bigJumpSeqA = { 14, 14, 14, 14, 15, 14, 14, 14, 14 };

	public static final int[] bigJumpSeqB = { 14, 18, 18, 19, 19, 19, 19, 19, 14 };

	public static final int[][] attackFrames = { { 21, 21, 21, 21 }, { 21, 22, 22, 22 },
			{ 22, 23, 23, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24 } };

	public static final int[] BONUS_RISE_FRAMES = { 4, 4, 4, 5, 5, 5 };

	public int hurtTicks = 0;

	public int hurtDirection = 0;

	public boolean falling = false;

	public int fallStartY = 0;

	public int fallDistance = 0;

	public int attackIndex = 0;

	public int attackFrameIndex = 0;

	public int hurtOverlayCount = 0;

	public boolean bonusRunStarted = false;

	public int bonusHeroState = 0;
	public int bonusHeroFrame = 0;

	/**
	 * guidePath is pointed at one of these two tables during stage 2 loading. guideY,
	 * guideX, guideNode and guideMoving are reset at the same time.
	 */
	public static final int[][] guidePathLevel1 = { { 8, 3 }, { 8, 17 }, { 13, 22 }, { 2, 27 }, { 15, 32 },
			{ 7, 35 }, { 15, 44 } };

	public static final int[][] guidePathLevel4 = { { 4, 21 }, { 10, 15 }, { 10, 4 }, { 18, 4 },
			{ 18, 16 }, { 22, 19 } };

	public int[][] guidePath = null;

	public int guideY = 0;

	public int guideX = 0;

	public int[] guideVelocity = new int[2];

	public int guideOffsetX = 0;

	public int guideOffsetY = 0;

	public int guideNode = 0;

	public boolean guideMoving = false;

	public int guideFlip = 0;

	public int transformPhase = 0;

	public int transformY = 0;

	public int[] transformLineColors = { 0x18242D, 0x143046, 0x094D85, 0x0360AE };

	public int transformTicks = 0;

	public int bigModeTimer = 0;

	public int[] stage2SkyColors = { 0x95DDEB, 0x81DCF9, 0x71D7FF, 0x6DD6FF, 0x65D2FF, 0x5CCDFF, 0x59C5F6, 0x57C2EF,
			0x56BFED };

	public int[] stage3SkyColors = { 0x182139, 0x19213E, 0x182344, 0x19254A, 0x192750, 0x1A2855 };

	public int[] spriteAnimFrames;

	public int[] spriteAnimWidths;

	public static final int[] enemy1IdleFrames = { 0, 0, 0, 3, 3, 3 };

	public static final int[] enemy1IdleWidths = { 58, 58, 58, 58, 58, 58 };

	public static final int[] enemy1WalkFrames = { 0, 0, 1, 1, 0, 0, 2, 2 };

	public static final int[] enemy1WalkWidths = { 58, 58, 58, 58, 58, 58, 58, 58 };

	public static final int[] enemy1AttackFrames = { 4, 4, 4, 5, 5, 5 };

	public static final int[] enemy1AttackWidths = { 58, 58, 58, 58, 58, 58 };

	public static final int[] enemy2IdleFrames = { 0, 0, 0, 2, 2, 2 };

	public static final int[] enemy2IdleWidths = { 40, 40, 40, 40, 40, 40 };

	public static final int[] enemy2WalkFrames = { 0, 0, 0, 1, 1, 1 };

	public static final int[] enemy2WalkWidths = { 40, 40, 40, 40, 40, 40 };

	public static final int[] enemy2ShootFrames = { 0, 0, 3, 3 };

	public static final int[] enemy2ShootWidths = { 40, 40, 40, 40 };

	public static final int[] enemy3IdleFrames = { 0, 0, 0, 3, 3, 3 };

	public static final int[] enemy3IdleWidths = { 70, 70, 70, 70, 70, 70 };

	public static final int[] enemy3WalkFrames = { 1, 1, 2, 2, 1, 1, 9, 9 };

	public static final int[] enemy3WalkWidths = { 70, 70, 70, 70, 70, 70, 70, 70 };

	public static final int[] enemy3JumpFrames = { 2, 2, 2, 2, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 6 };

	public static final int[] enemy3JumpWidths = { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 };

	public int boss1ShiftX = 0;

	public static final int[] boss1IdleFrames = { 0, 0, 0, 3, 3, 3 };

	public static final int[] boss1IdleWidths = { 72, 72, 72, 72, 72, 72 };

	public static final int[] boss1WalkFrames = { 0, 0, 1, 1, 2, 2 };

	public static final int[] boss1WalkWidths = { 72, 72, 72, 72, 72, 72 };

	public static final int[] boss1StrikeFrames = { 4, 4, 4, 5, 5, 5, 5 };

	public static final int[] boss1StrikeWidths = { 72, 72, 72, 72, 72, 72, 72 };

	public static final int[] boss1LaserFrames = { 4, 4, 4, 4, 4, 5, 5, 7, 7, 7 };

	public static final int[] boss1LaserWidths = { 72, 72, 72, 72, 72, 72, 72, 72, 72, 72 };

	public static final int[] boss2IdleFrames = { 0, 0, 0, 2, 2, 2 };

	public static final int[] boss2IdleWidths = { 66, 66, 66, 66, 66, 66 };

	public static final int[] boss2WalkFrames = { 0, 0, 1, 1, 0, 0, 1, 1 };

	public static final int[] boss2WalkWidths = { 66, 66, 66, 66, 66, 66, 66, 66 };

	public static final int[] boss2ShotFrames = { 3, 3, 4, 4 };

	public static final int[] boss2ShotWidths = { 66, 66, 66, 66 };

	public static final int[] boss2BarrageFrames = { 5, 5, 6, 6 };

	public static final int[] boss2BarrageWidths = { 66, 66, 66, 66 };

	public static final int[] boss3IdleFrames = { 0, 0, 0, 1, 1, 1 };

	public static final int[] boss3IdleWidths = { 74, 74, 74, 74, 74, 74 };

	public static final int[] boss3WalkFrames = { 0, 0, 2, 2, 0, 0, 2, 2 };

	public static final int[] boss3WalkWidths = { 74, 74, 74, 74, 74, 74, 74, 74 };

	public static final int[] boss3ShotFrames = { 3, 3, 4, 4, 5, 5, 5 };

	public static final int[] boss3ShotWidths = { 74, 74, 74, 74, 74, 74, 74 };

	public static final int[] boss3RainFrames = { 3, 3, 4, 4, 4, 4 };

	public static final int[] boss3RainWidths = { 74, 74, 74, 74, 74, 74 };

	public int boss2BarrageTicks = 0;

	/**
	 * Cleared whenever a boss leaves its hit state or dies.
	 */
	public int bossHitOverlayCount = 0;

	public int boss3RainPhase = 0;

	public int boss3RainOffsetY = 0;

	public int boss3RainTimer = 0;

	public int boss3TeleportPhase = 0;

	/**
	 * Used below as a tick counter for idle waits and boss decision timers. It is one field shared
	 * by every sprite, and each transition that relies on it sets it back to 0.
	 */
	public byte aiTicks = 0;

	/**
	 * Ticks spent in the hit state (3). It is one field for all sprites, and it is 0 on the first
	 * tick of a hit.
	 */
	public byte hitTicks = 0;

	/**
	 * Set for each sprite on every pass to -20 or 20 from its facing. Ghosts add it to their
	 * position to test the ground ahead before stepping.
	 */
	public int lookAheadX = 0;

	public boolean dropInReach = false;

	public int bubbleType = 0;

	public int bubbleDropIndex = 0;

	public boolean bubbleActive = false;

	public int bubbleFrame = 0;

	public static final int[] bubbleSequence = { 7, 7, 8, 8, 9, 9 };

	public HighScoreStore scoreTable;

	public int[] scoreArray = new int[5];

	/**
	 * Kill rewards: 100, 150 and 300 for the three enemy types, then 500, 800 and 1000 for the
	 * three bosses.
	 */
	public int score;

	public byte inputLock = 0;

	public byte screen21Page = 0;

	public int animTick;

	public long currentTime;

	public long lastTime;

	public boolean musicStarted = false;

	public int mainMenuItem = 0;

	public boolean slideRight = true;

	public boolean animating = false;

	public int slideOffset = 0;

	public int slidePhase = 0;

	public String[] menuItems = { "开始游戏", "继续游戏", "高分排行", "游戏帮助", "游戏关于", "游戏设置", "退出游戏" };

	public int tileDriftTick = 0;

	public int textScrollRow;

	public int textScrollOffset;

	public int textScrollStep = 2;

	public boolean textDone;

	public int charStart = 0;

	public int charEnd = 0;

	public int linesScrolled = 0;

	public boolean textRevealing = true;

	public boolean pageFull = false;

	public char[] dialogChars;

	public int fadeGrowSize = 0;

	public int fadeShrinkSize = 16;

  public boolean Nightmare = false;

  private static final int ENGINE_TILE_SIZE = 23;

  private static final int HERO_SHOT_WIDTH = 12;

  private static final int HERO_SHOT_HEIGHT = 9;
    public int timeCounter;
    public int bossState;

	// 切到后台时停止音乐
	public final void hideNotify() {
		stopMusic();
		musicStarted = true;
		frameGate = 1;
		// State 8 is moved to 9 when the canvas is hidden, which showNotify then treats as the one
		// state that keeps frameGate at 1.
		if (screenState == 8)
			screenState = 9;
	}

	public final void showNotify() {
		if (screenState == 3 || screenState == 8 || screenState == 12 || screenState == 24)
			musicStarted = false;
		// Leaves frameGate set while the state is 9, so a screen moved from 8 to 9 by hideNotify
		// stays gated after the canvas is shown again; every other state is released here.
		if (screenState != 9)
			frameGate = 0;
	}

	public GameCanvas() {
		setFullScreenMode(true);
		new Thread(this).start();
		lastTime = 0L;
		score = 0;
		scoreTable = new HighScoreStore();
		loadTopScores();
		screenState = 127;
		stage = 0;
		// Holds at most 10 drops of 4 ints each; dropCount starts at 0.
		drops = new int[10][4];
		dropCount = 0;
		initState();
	}

	/**
	 * Synchronized so two callers cannot interleave closing the old Player and creating the new
	 * one.
	 */
	private synchronized void playMusic(String name, int loops) {
		// 为 1 时不播放音乐
		if (muted == 1)
			return;
		InputStream inputstream = null;
		try {
			// Only one Player is held at a time; the previous track is stopped and closed before
			// the next is created, so its resources are released first.
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
			inputstream = getClass().getResourceAsStream(new StringBuffer("/").append(name).append(
					".mid").toString());
			musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
			// A loop count of -1 repeats without end; 0 is rejected by the Player with
			// IllegalArgumentException.
			musicPlayer.setLoopCount(loops);
			// The Player must be realized before getControl, because an unrealized Player throws
			// IllegalStateException there instead of returning its VolumeControl.
			musicPlayer.realize();
			volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
			// setLevel uses 0 to 100, and every new track starts at the stored musicVolume, 30 by
			// default.
			volumeControl.setLevel(musicVolume);
			musicPlayer.start();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// The stream is closed after start, or after a failure on the way.
			try {
				inputstream.close();
			} catch (Exception exception) {
			}
		}
	}

	private void stopMusic() {
		try {
			if (musicPlayer == null)
				return;
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null;
			// volumeControl belongs to the closed Player, so it is cleared with it.
			volumeControl = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * 加载关卡方案
	 */
	private void loadStage() {
		// Each case drops the image sheets of the other stages before loading its own, so two
		// stage sheets are not held in memory at once. A sheet already loaded for this stage is
		// kept, and stages 0 and 1 share stage1.img.
		switch (stage) {
		case 0:
			stageTiles = null;
			stage2Tiles = null;
			stage3Tiles = null;
			bonusStageImages = null;
			if (stage1Tiles == null)
				stage1Tiles = loadImageSheet("/stage1.img", -1);
			break;
		case 1:
			stageTiles = null;
			stage2Tiles = null;
			stage3Tiles = null;
			bonusStageImages = null;
			if (stage1Tiles == null)
				stage1Tiles = loadImageSheet("/stage1.img", -1);
			break;
		case 2:
			stageTiles = null;
			stage1Tiles = null;
			stage3Tiles = null;
			bonusStageImages = null;
			if (stage2Tiles == null)
				stage2Tiles = loadImageSheet("/stage2.img", -1);
			break;
		case 3:
			stageTiles = null;
			stage1Tiles = null;
			stage2Tiles = null;
			bonusStageImages = null;
			if (stage3Tiles == null)
				stage3Tiles = loadImageSheet("/stage3.img", -1);
			break;
		case 99: // SP
			stageTiles = null;
			stage1Tiles = null;
			stage2Tiles = null;
			stage3Tiles = null;
			// Stage 99 reloads both sheets on every call, with no null check, and also needs the
			// stage 3 sheet as stageTiles.
			bonusStageImages = loadImageSheet("/stageSP.img", -1);
			stageTiles = loadImageSheet("/stage3.img", -1);
			break;
		}
		// Every map grid is released before the switch. Grids a stage does not load then stay
		// null: mapOverlayDefs for stages 0 and 1, and backLayerObjectDefs and midLayerObjectDefs
		// for stage 1 levels outside 1, 2 and 4. altTileDefs is not in this list.
		tileDefs = null;
		cells = null;
		mapGroundDefs = null;
		mapObjectDefs = null;
		mapOverlayDefs = null;
		backLayer = null;
		backLayerGroundDefs = null;
		backLayerObjectDefs = null;
		midLayer = null;
		midLayerGroundDefs = null;
		midLayerObjectDefs = null;
		switch (stage) {
		case 0:
			tileDefs = loadMapTiles("/stage1.bin", 0, (byte) 1);
			cells = loadMapTiles("/stage1.bin", 10, (byte) 5);
			// Width comes from the first row and height from the row count, so a map with no rows
			// throws here. columns and rowCount must be set again for every stage, since tileDefs
			// does not supply them.
			columns = cells[0].length;
			rowCount = cells.length;
			mapGroundDefs = loadMapTiles("/stage1.bin", 10, (byte) 2);
			mapObjectDefs = loadMapTiles("/stage1.bin", 10, (byte) 3);
			backLayerObjectDefs = loadMapTiles("/stage1.bin", 6, (byte) 3);
			midLayerObjectDefs = loadMapTiles("/stage1.bin", 7, (byte) 3);
			backLayer = loadMapTiles("/stage1.bin", 6, (byte) 5);
			backLayerCols = backLayer[0].length;
			backLayerRows = backLayer.length;
			backLayerGroundDefs = loadMapTiles("/stage1.bin", 6, (byte) 2);
			midLayer = loadMapTiles("/stage1.bin", 7, (byte) 5);
			midLayerCols = midLayer[0].length;
			midLayerRows = midLayer.length;
			midLayerGroundDefs = loadMapTiles("/stage1.bin", 7, (byte) 2);
			break;
		case 1:
			tileDefs = loadMapTiles("/stage1.bin", 0, (byte) 1);
			// The level picks the map section in stage1.bin. Stage 0 above always uses section 10
			// with back layer 6 and mid layer 7.
			cells = loadMapTiles("/stage1.bin", level, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			mapGroundDefs = loadMapTiles("/stage1.bin", level, (byte) 2);
			mapObjectDefs = loadMapTiles("/stage1.bin", level, (byte) 3);
			int backLayerIndex = 0;
			int midLayerIndex = 0;
			// Levels 1, 2 and 4 use back layer 6 and mid layer 7 plus their object defs. Other
			// levels use 8 and 9 and load no object defs for them.
			if (level == 1 || level == 2 || level == 4) {
				backLayerIndex = 6;
				midLayerIndex = 7;
				backLayerObjectDefs = loadMapTiles("/stage1.bin", 6, (byte) 3);
				midLayerObjectDefs = loadMapTiles("/stage1.bin", 7, (byte) 3);
			} else {
				backLayerIndex = 8;
				midLayerIndex = 9;
			}
			backLayer = loadMapTiles("/stage1.bin", backLayerIndex, (byte) 5);
			backLayerCols = backLayer[0].length;
			backLayerRows = backLayer.length;
			backLayerGroundDefs = loadMapTiles("/stage1.bin", backLayerIndex, (byte) 2);
			midLayer = loadMapTiles("/stage1.bin", midLayerIndex, (byte) 5);
			midLayerCols = midLayer[0].length;
			midLayerRows = midLayer.length;
			midLayerGroundDefs = loadMapTiles("/stage1.bin", midLayerIndex, (byte) 2);
			break;
		case 2:
			tileDefs = loadMapTiles("/stage2.bin", 0, (byte) 1);
			cells = loadMapTiles("/stage2.bin", level, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			mapGroundDefs = loadMapTiles("/stage2.bin", level, (byte) 2);
			mapObjectDefs = loadMapTiles("/stage2.bin", level, (byte) 3);
			mapOverlayDefs = loadMapTiles("/stage2.bin", level, (byte) 4);
			// From stage 2 on, back and mid layers always come from sections 6 and 7, whatever
			// the level.
			backLayer = loadMapTiles("/stage2.bin", 6, (byte) 5);
			backLayerCols = backLayer[0].length;
			backLayerRows = backLayer.length;
			backLayerGroundDefs = loadMapTiles("/stage2.bin", 6, (byte) 2);
			backLayerObjectDefs = loadMapTiles("/stage2.bin", 6, (byte) 3);
			midLayer = loadMapTiles("/stage2.bin", 7, (byte) 5);
			midLayerCols = midLayer[0].length;
			midLayerRows = midLayer.length;
			midLayerGroundDefs = loadMapTiles("/stage2.bin", 7, (byte) 2);
			break;
		case 3:
			tileDefs = loadMapTiles("/stage3.bin", 0, (byte) 1);
			// 关卡 4、6 共用地图 5，关卡 5 用地图 4
			int stageIndex = 0;
			if (level == 4 || level == 6)
				stageIndex = 5;
			else if (level == 5)
				stageIndex = 4;
			else
				stageIndex = level;
			cells = loadMapTiles("/stage3.bin", stageIndex, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			mapGroundDefs = loadMapTiles("/stage3.bin", stageIndex, (byte) 2);
			mapObjectDefs = loadMapTiles("/stage3.bin", stageIndex, (byte) 3);
			mapOverlayDefs = loadMapTiles("/stage3.bin", stageIndex, (byte) 4);
			backLayer = loadMapTiles("/stage3.bin", 6, (byte) 5);
			backLayerCols = backLayer[0].length;
			backLayerRows = backLayer.length;
			backLayerGroundDefs = loadMapTiles("/stage3.bin", 6, (byte) 2);
			backLayerObjectDefs = loadMapTiles("/stage3.bin", 6, (byte) 3);
			midLayer = loadMapTiles("/stage3.bin", 7, (byte) 5);
			midLayerCols = midLayer[0].length;
			midLayerRows = midLayer.length;
			midLayerGroundDefs = loadMapTiles("/stage3.bin", 7, (byte) 2);
			break;
		case 99:
			tileDefs = loadMapTiles("/stageSP.bin", 0, (byte) 1);
			
			cells = loadMapTiles("/stageSP.bin", 1, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			
			mapGroundDefs = loadMapTiles("/stageSP.bin", 1, (byte) 2);
			mapObjectDefs = loadMapTiles("/stageSP.bin", 1, (byte) 3);
			mapOverlayDefs = loadMapTiles("/stageSP.bin", 1, (byte) 4);
			
			// The special stage takes its play map from stageSP.bin but its back and mid layers
			// from stage3.bin. altTileDefs reads the same section and layer that tileDefs uses
			// for stage 3, matching the stage3.img sheet loaded into stageTiles.
			altTileDefs = loadMapTiles("/stage3.bin", 0, (byte) 1);
			backLayer = loadMapTiles("/stage3.bin", 6, (byte) 5);
			backLayerCols = backLayer[0].length;
			backLayerRows = backLayer.length;
			backLayerGroundDefs = loadMapTiles("/stage3.bin", 6, (byte) 2);
			backLayerObjectDefs = loadMapTiles("/stage3.bin", 6, (byte) 3);
			midLayer = loadMapTiles("/stage3.bin", 7, (byte) 5);
			midLayerCols = midLayer[0].length;
			midLayerRows = midLayer.length;
			midLayerGroundDefs = loadMapTiles("/stage3.bin", 7, (byte) 2);
			break;
		}
		// Runs after all old sheets and grids have been dropped and the new ones loaded, so the
		// released arrays can be reclaimed before play.
		System.gc();
	}

    // returns the text between [tag] and [/tag] of a resource file
    private String readDialogue(String path, String tag, String encoding) {
        String result = null;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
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
                // advances only pauseTick.
                if (frameGate == 0) {
                    animTick++;
                } else {
                    pauseTick++;
                }

                repaint();
                // serviceRepaints blocks until paint has finished, so the measured time includes
                // drawing.
                serviceRepaints();

                long endTime = System.currentTimeMillis();
                // The frame is padded to frameDelay milliseconds: at 70 with a 25 ms paint it sleeps
                // 45 ms. A paint of 70 ms or more gets no sleep.
                if ((endTime - startTime) < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - endTime + startTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearRepeatFlag() {
        if (keyRepeatPending) {
            keyRepeatPending = false;
        }
    }

    /**
     * Setting pendingKeyCode to 0 means a press not yet handled is seen with key code 0, which
     * matches no case, so keyPressPending is just cleared.
     */
    public final void keyReleased(int keyCode) {
        heldKeyCode = 0;
        keyReleasePending = true;
        releasedKeyCode = keyCode;
        pendingKeyCode = 0;
    }

    public final void keyRepeated(int keyCode) {
        keyRepeatPending = true;
        repeatedKeyCode = keyCode;
    }

    /**
     * Order matters. The press is handled first, then the release, then the idle reset, so a key
     * pressed and released between two updates still triggers its action once before actionHeld is
     * cleared.
     */
    private void updateState() throws Exception {
        handleKeyCode(pendingKeyCode);
        clearKeyFlags();
        clearRepeatFlag();
        resetStates();
    }

    /**
     * With no key held (actionHeld false), every state but 5 returns to 0. State 12 is the exception:
     * it is kept and only the climbing motion stops.
     */
    private void resetStates() {
        if (!actionHeld && hero.state != 5) {
            if (hero.state == 10 && lookingDown) {
                lookingDown = false;
            }
            if (hero.state == 12) {
                climbing = false;
            } else {
                hero.state = 0;
            }
        }
        if (stage == 99 && !actionHeld && bonusHeroState != 2) {
            bonusHeroState = 0;
        }
    }

    private void clearKeyFlags() {
        // Releases only affect the in-game screen 8. States 1, 10 and 12 drop actionHeld so
        // resetStates can idle them, and state 15 only stops climbing.
        if (keyReleasePending) {
            switch (screenState) {
                case 8:
                    switch (hero.state) {
                        case 1:
                        case 10:
                        case 12:
                            actionHeld = false;
                            break;
                        case 15:
                            climbing = false;
                            break;
                        default:
                            break;
                    }
                    if (stage == 99) {
                        actionHeld = false;
                    }
                    break;
                default:
                    break;
            }
            keyReleasePending = false;
        }
    }

    public final void keyPressed(int keyCode) {
        heldKeyCode = keyCode;
        keyPressPending = true;
        pendingKeyCode = keyCode;
    }

    // menu and screen input; in game (screen 8) the key goes to handleAction
    private void handleKeyCode(int keyCode) {
        // Input is ignored entirely on screen 11. Otherwise keyPressPending is cleared after one
        // dispatch, so each press acts once.
        if (keyPressPending && screenState != 11) {
            switch (screenState) {
                case 3:
                    // Each negative code is paired with a keypad code so both keys act the same.
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            if (animating) {
                                break;
                            }
                            stopMusic();
                            switch (mainMenuItem) {
                                case 0:
                                    score = 0;
                                    initState();
                                    // Only slots 0..15 are released; later frames stay loaded.
                                    // titleImages must be non-null here.
                                    for (int i = 0; i < titleImages.length; i++) {
                                        if (i < 16) {
                                            titleImages[i] = null;
                                        }
                                    }
                                    storyImages = loadImageSheet("/open.img", -1);
                                    dialogText = readDialogue("dialoge.txt", "story0", "UTF-8");
                                    resetTextState();
                                    screenState = 24;
                                    break;
                                case 1:
                                    helpReturnMode = 1;
                                    restartFromSave = true;
                                    score = 0;
                                    screenState = 11;
                                    for (int i = 0; i < titleImages.length; i++) {
                                        if (i < 16) {
                                            titleImages[i] = null;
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
                        case KEY_NUM6:
                            if (!animating) {
                                slideRight = true;
                                animating = true;
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (!animating) {
                                slideRight = false;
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
                            // Leaving resets musicStarted only when not muted.
                            if (muted == 0) {
                                musicStarted = false;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            // The level moves in steps of 30 within 0..90. Reaching 0 sets muted
                            // to 1 and any other step sets it to 0; for example, 30 minus 30 gives
                            // 0, which mutes.
                            if (musicVolume < 90) {
                                musicVolume += 30;
                            }
                            muted = 0;
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (musicVolume > 0) {
                                musicVolume -= 30;
                            }
                            if (musicVolume == 0) {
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
                            if (helpReturnMode == 0) {
                                screenState = 3;
                                musicStarted = false;
                                break;
                            }
                            screenState = 9;
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (!textDone) {
                                textScrollRow++;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (textScrollRow > 0) {
                                textScrollRow--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    if (keyCode != -7 && keyCode != KEY_NUM5 && keyCode != -5) {
                        break;
                    }
                    screenState = 3;
                    musicStarted = false;
                    break;
                case 8:
                    handleAction(keyCode);
                    break;
                case 9:
                    switch (keyCode) {
                        case -7:
                            musicStarted = false;
                            frameGate = 0;
                            screenState = 8;
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            switch (menuIndex) {
                                case 0:
                                    musicStarted = false;
                                    frameGate = 0;
                                    screenState = 8;
                                    break;
                                case 2: {
                                    helpReturnMode = 2;
                                    dialogText = readDialogue("dialoge.txt", "help", "UTF-8");
                                    // Help and about are joined with CR LF. helpReturnMode 2 makes the
                                    // back key on screen 5 return to this menu instead of the
                                    // title.
                                    dialogText = dialogText + "\r\n" + readDialogue("dialoge.txt", "about", "UTF-8");
                                    resetTextState();
                                    screenState = 5;
                                    break;
                                }
                                case 3:
                                    frameGate = 0;
                                    helpReturnMode = 0;
                                    screenState = 11;
                                    returnToTitle = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            if (menuIndex == 1) {
                                if (musicVolume < 90) {
                                    musicVolume += 30;
                                }
                                muted = 0;
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (menuIndex == 1) {
                                if (musicVolume > 0) {
                                    musicVolume -= 30;
                                }
                                if (musicVolume == 0) {
                                    stopMusic();
                                    muted = 1;
                                } else {
                                    muted = 0;
                                }
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            // Adding 3 mod 4 steps back without going negative, so index 0 wraps
                            // to 3.
                            menuIndex = (menuIndex + 1) % 4;
                            break;
                        case -1:
                        case KEY_NUM2:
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
                            dialogueStep = 8;
                            musicStarted = false;
                            screenState = 8;
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (textDone) {
                                dialogueStep = 8;
                                musicStarted = false;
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
                            musicStarted = false;
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (!textDone) {
                                textScrollRow++;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (textScrollRow > 0) {
                                textScrollRow--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM5:
                            // screen21Page stops at 6, and select only scores and quits on pages 5
                            // and 6.
                            if (screen21Page > 4) {
                                commitScore();
                                stopMusic();
                                KingdomMiddlet.quit();
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (screen21Page <= 5) {
                                screen21Page++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 22:
                    // This screen takes input only once screenStep is 1. Both choices release the
                    // three button images before going to screen 11.
                    if (screenStep != 1) {
                        break;
                    }
                    if (keyCode == -6) {
                        restartFromSave = true;
                        frameGate = 0;
                        screenState = 11;
                        screenStep = 0;
                        gameOverImages[0] = null;
                        gameOverImages[1] = null;
                        gameOverImages[2] = null;
                        break;
                    }
                    if (keyCode == -7) {
                        frameGate = 0;
                        screenState = 11;
                        returnToTitle = true;
                        screenStep = 0;
                        gameOverImages[0] = null;
                        gameOverImages[1] = null;
                        gameOverImages[2] = null;
                    }
                    break;
                case 23:
                    switch (keyCode) {
                        case -7:
                            // endingPage walks the pages over1..over5. Reaching 6 loads the
                            // closing image and jumps to 7, and the next press at 7 leaves to
                            // screen 11.
                            if (endingPage == 7) {
                                endingPage = 0;
                                helpReturnMode = 0;
                                screenState = 11;
                                returnToTitle = true;
                                break;
                            }
                            inputLock = 0;
                            dialogueStep = 8;
                            endingPage++;
                            if (endingPage == 6) {
                                endingImage = loadImage("/open.img", 4);
                                endingPage = 7;
                                break;
                            }
                            dialogText = readDialogue("dialoge.txt", new StringBuffer("over").append(endingPage).toString(), "UTF-8");
                            dialogChars = dialogText.toCharArray();
                            resetTextState();
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (endingPage == 7) {
                                endingPage = 0;
                                helpReturnMode = 0;
                                screenState = 11;
                                returnToTitle = true;
                                break;
                            }
                            // Down only advances the ending while textDone is set, and unlike
                            // the soft key it leaves inputLock unchanged.
                            if (textDone) {
                                dialogueStep = 8;
                                endingPage++;
                                if (endingPage == 6) {
                                    endingImage = loadImage("/open.img", 4);
                                    endingPage = 7;
                                } else {
                                    dialogText = readDialogue("dialoge.txt", new StringBuffer("over").append(endingPage).toString(), "UTF-8");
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
                            // storyPage walks the pages story1..story4. story4 is read on the
                            // same press that leaves, and storyImages are released for the
                            // collector.
                            storyPage++;
                            dialogText = readDialogue("dialoge.txt", new StringBuffer("story").append(storyPage).toString(), "UTF-8");
                            resetTextState();
                            if (storyPage >= 4) {
                                storyPage = 0;
                                storyImages = null;
                                System.gc();
                                screenState = 11;
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            // Down scrolls the page until textDone is set, and after that it
                            // advances to the next page.
                            if (!textDone) {
                                textScrollRow++;
                                break;
                            }
                            storyPage++;
                            dialogText = readDialogue("dialoge.txt", new StringBuffer("story").append(storyPage).toString(), "UTF-8");
                            resetTextState();
                            if (storyPage >= 4) {
                                storyPage = 0;
                                storyImages = null;
                                System.gc();
                                screenState = 11;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (textScrollRow > 0) {
                                textScrollRow--;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            keyPressPending = false;
        }
    }

    private void scrollLookDown() {
        if (lookingDown) {
            // While lookingDown is set the camera rises in 2-pixel steps, up to 46 pixels in total.
            // rowCount * 23 - 160 caps the camera y; for example, 20 rows give 300.
            if (lookDownOffset < 46 && cameraPos[1] + lookDownOffset + 2 < rowCount * ENGINE_TILE_SIZE - 160) {
                cameraPos[1] += 2;
                lookDownOffset += 2;
                return;
            }
        } else if (lookDownOffset > 0) {
            // After release the offset is given back in 2-pixel steps only while the player's
            // screen y stays below 160 - playerHeight - 34, which is 97 at the default height of
            // 29. Otherwise the offset drops to 0 at once.
            if (playerPos[1] - cameraPos[1] - lookDownOffset < 160 - playerHeight - ENGINE_TILE_SIZE - 11) {
                cameraPos[1] -= 2;
                lookDownOffset -= 2;
                return;
            }
            lookDownOffset = 0;
        }
    }

    // in-game input
    private void handleAction(int keyCode) {
        switch (keyCode) {
            case -7:
                stopMusic();
                // Opening the pause menu switches run to pauseTick so the game tick stops; a jump
                // in state 2 is kept rather than reset to 0.
                frameGate = 1;
                if (hero.state != 2) {
                    hero.state = 0;
                }
                screenState = 9;
                return;
            case -5:
            case KEY_NUM5:
                // State 13 ignores every action key.
                if (hero.state == 13) {
                    return;
                }
                // Stage 99 has its own action: it marks the press, and bonusHeroState moves to 1
                // unless it is already 2.
                if (stage == 99) {
                    bonusRunStarted = true;
                    if (bonusHeroState != 2) {
                        bonusHeroState = 1;
                    }
                    actionHeld = true;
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
                                bubbleDropIndex = i;
                                bubbleActive = true;
                                applyUpgrade(bubbleType);
                                return;
                            }
                        } else if (facing == 0) {
                            // Big mode shifts the player box 32 pixels and the drop box 7 pixels,
                            // with a 30 x 34 drop box; both facings use the same test.
                            if (rectsOverlap(playerPos[0] + 32, playerPos[1], playerWidth / 2, playerHeight, drops[i][1] + 7, drops[i][2], 30, 34)) {
                                drops[i][3] = 0;
                                bubbleType = drops[i][0];
                                bubbleDropIndex = i;
                                bubbleActive = true;
                                applyUpgrade(bubbleType);
                                System.out.println("eatIt");
                                return;
                            }
                        } else if (rectsOverlap(playerPos[0] + 32, playerPos[1], playerWidth / 2, playerHeight, drops[i][1] + 7, drops[i][2], 30, 34)) {
                            drops[i][3] = 0;
                            bubbleType = drops[i][0];
                            bubbleDropIndex = i;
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
                        actionHeld = true;
                        return;
                    }
                    break;
                }
                if (hero.state != 2 && hero.state != 11 && hero.state != 14) {
                    hero.state = 14;
                    attackFrameIndex = 0;
                    actionHeld = true;
                    return;
                }
                break;
            case -4:
            case KEY_NUM6:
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
                    actionHeld = true;
                    facing = 0;
                    hero.heading = 2;
                    return;
                }
                break;
            case -3:
            case KEY_NUM4:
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
                    actionHeld = true;
                    facing = 2;
                    hero.heading = 1;
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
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
                    actionHeld = true;
                    animFrame = 0;
                }
                if (hero.state == 12) {
                    actionHeld = true;
                    climbing = true;
                    climbDir = 1;
                    return;
                }
                if (hero.state != 2 && hero.state != 5 && hero.state != 15) {
                    hero.state = 10;
                    // lookingDown, which drives scrollLookDown, is only set while the camera has room
                    // left to scroll.
                    if (cameraPos[1] + lookDownOffset < rowCount * ENGINE_TILE_SIZE - 160) {
                        lookingDown = true;
                    }
                    actionHeld = true;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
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
                    actionHeld = true;
                    animFrame = 0;
                }
                if (hero.state == 12) {
                    actionHeld = true;
                    climbing = true;
                    climbDir = 0;
                    return;
                }
                if (hero.state != 13 && hero.state != 2 && hero.state != 5) {
                    hero.state = 2;
                    moveEnabled = true;
                    // A jump keeps the direction: pose 1 becomes 5 and pose 2 becomes 4.
                    if (hero.pose == 1) {
                        hero.pose = 5;
                    } else if (hero.pose == 2) {
                        hero.pose = 4;
                    }
                    actionHeld = true;
                    animFrame = 0;
                    return;
                }
                break;
            case KEY_STAR:
                if (stage != 99 && hero.state != 12) {
                    if (hero.state == 15) {
                        return;
                    }
                    // Transforming needs small mode and a charge, and each transformation uses one.
                    // It is refused on stage 99, while in state 12 and while in state 15.
                    if (!bigMode && transformCharges > 0) {
                        transforming = true;
                        transformCharges--;
                    }
                }
                break;
            case KEY_NUM1:
                // Key 1 jumps to the left and key 3 to the right, with the same facing and heading
                // values the left and right keys use.
                if (hero.state != 5 && hero.state != 13 && hero.state != 2) {
                    hero.state = 2;
                    moveEnabled = true;
                    hero.pose = 5;
                    actionHeld = true;
                    animFrame = 0;
                    facing = 2;
                    hero.heading = 1;
                    return;
                }
                break;
            case KEY_NUM3:
                if (hero.state != 13 && hero.state != 2 && hero.state != 5) {
                    hero.state = 2;
                    moveEnabled = true;
                    hero.pose = 4;
                    animFrame = 0;
                    actionHeld = true;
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
                if (!readBlockHeader(header, inputStream)) {
                    return resultMatrix;
                }
                int rows = readInt32(header, 0);
                int cols = readInt32(header, 4);

                byte[] tempBuf = new byte[2];

                resultMatrix = new int[rows][cols];

                for (int i = 0; i < rows * cols && inputStream.read(tempBuf) == 2; i++) {
                    // Each element is built from two big-endian bytes and cast to short, so each
                    // stored value falls in -32768..32767.
                    resultMatrix[i / cols][i % cols] = (short) ((tempBuf[0] << 8) | (tempBuf[1] & 0xff));
                }
                return resultMatrix;
            }

            int bytesRead = 0;
            byte[] header;
            // Every block starts with a 9-byte header: rows and cols as big-endian 32-bit
            // integers, then one element-type byte. bytesRead counts header plus payload, so a 3 x
            // 4 block of type 5 adds 12 * 4 + 9 = 57 bytes.
            while (bytesRead < chunkLength && readBlockHeader(header = new byte[9], inputStream)) {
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
                            resultMatrix[i][0] = (short) ((tempBuf[0] << 8) | (tempBuf[1] & 0xff));
                            break;
                        case 3:
                        case 4:
                            resultMatrix[i / cols][i % cols] = (short) ((tempBuf[0] << 8) | (tempBuf[1] & 0xff));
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
    private static boolean readBlockHeader(byte[] buf, InputStream is) {
        try {
            // Exactly 9 bytes are read whatever the length of buf, so buf must hold at least 9.
            for (int i = 0; i < 9; i++) {
                int b = is.read();
                if (b == -1) {
                    return false;
                }
                buf[i] = (byte) b;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private static Image createImageSafe(byte[] imageData, int offset, int length) {
        Image image = null;
        try {
            image = Image.createImage(imageData, offset, length);
        } catch (Exception e) {
        }

        return image;
    }


    // The resource holds an image count followed by length-prefixed image data;
    // index -1 loads every image, otherwise only the image at that index is loaded.
    private Image[] loadImageSheet(String sheetPath, int index) {
        DataInputStream sheetStream = null;
        byte[] buffer = null;
        Image[] images = null;

        try {
            sheetStream = new DataInputStream(this.getClass().getResourceAsStream(sheetPath));
            int imageCount = sheetStream.readInt();
            images = new Image[imageCount];

            for(int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
                int imageLength = sheetStream.readInt();
                if (index == -1) {
                    buffer = new byte[imageLength];
                    sheetStream.readFully(buffer);
                    images[imageIndex] = createImageSafe(buffer, 0, imageLength);

                    // Decoding is retried up to 10 more times with the same bytes. An entry still
                    // null after that stays null in the returned array.
                    for(int attempt = 10; images[imageIndex] == null && attempt > 0; --attempt) {
                        images[imageIndex] = createImageSafe(buffer, 0, imageLength);
                    }
                } else if (imageIndex != index) {
                    // Entries before and after the wanted index are skipped by their length
                    // prefix, so the stream stays aligned on the next count.
                    sheetStream.skip(imageLength);
                } else if (imageIndex == index) {
                    buffer = new byte[imageLength];
                    sheetStream.readFully(buffer);
                    images[imageIndex] = createImageSafe(buffer, 0, imageLength);

                    for(int attempt = 10; images[imageIndex] == null && attempt > 0; --attempt) {
                        images[imageIndex] = createImageSafe(buffer, 0, imageLength);
                        Thread.yield();
                        // The selected-image path waits 100 ms between its up to 10 retries,
                        // unlike the load-all path.
                        Thread.sleep(100L);
                    }
                }
            }

            return images;
        } catch (Exception e) {
        } finally {
            try {
                sheetStream.close();
            } catch (Exception e) {
            }
            // This runs after every load, even when it fails, to release the byte buffers.
            System.gc();
        }

        return images;
    }

    private Image loadImage(String imageFileName, int index) {
        DataInputStream imageStream = null;
        try {
            imageStream = new DataInputStream(this.getClass().getResourceAsStream(imageFileName));
            int imageCount = imageStream.readInt();
            Image image = null;

            for(int i = 0; i < imageCount; ++i) {
                int imageSize = imageStream.readInt();
                byte[] imageData;
                if (i != index) {
                    imageStream.skip(imageSize);
                } else if (i == index) {
                    imageData = new byte[imageSize];
                    imageStream.readFully(imageData);
                    image = Image.createImage(imageData, 0, imageSize);
                }
            }

            return image;
        } catch (Exception e) {
            // Returns null on any error. It also returns null when the index is not below the
            // stored count.
            return null;
        } finally {
            try {
                imageStream.close();
            } catch (Exception e) {
            }
        }
    }


    // Returns the first visible tile row and column and the visible row and column counts.
    private int[] getVisibleTiles() {
        int[] startTile = new int[2];
        // A negative camera position starts at tile 0 instead of a negative index.
        startTile[0] = this.cameraPos[1] > 0 ? this.cameraPos[1] / ENGINE_TILE_SIZE : 0;
        startTile[1] = this.cameraPos[0] > 0 ? this.cameraPos[0] / ENGINE_TILE_SIZE : 0;
        int[] endTile = new int[]{(this.cameraPos[1] + 160) / ENGINE_TILE_SIZE, (this.cameraPos[0] + 128) / ENGINE_TILE_SIZE};
        // visibleCols counts columns across the 128-pixel width, from cameraPos[0], and visibleRows
        // counts rows across the 160-pixel height. Stages 0 and 1 add 3 extra columns.
        int visibleCols = endTile[1] - startTile[1] + 1;
        if (this.stage == 1 || this.stage == 0) {
            visibleCols = endTile[1] - startTile[1] + 1 + 3;
        }

        int visibleRows = endTile[0] - startTile[0] + 1;
        // When the right edge falls exactly on a tile boundary, that column is not visible. With
        // cameraPos[0] = 10, the sum is 138, which is 6 * 23, so column 6 is dropped.
        if ((this.cameraPos[0] + 128) % ENGINE_TILE_SIZE == 0) {
            --visibleCols;
        }

        if ((this.cameraPos[1] + 160) % ENGINE_TILE_SIZE == 0) {
            --visibleRows;
        }

        return new int[]{startTile[0], startTile[1], visibleCols, visibleRows};
    }


    private int[] toRelative(int[] worldPos) {
        return new int[]{worldPos[0] - this.cameraPos[0], worldPos[1] - this.cameraPos[1]};
    }


    private static void drawSprite(Graphics graphics, Image sourceImage, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        if (sourceImage == null) {
            // A missing image draws a 10x10 white square instead of failing.
            graphics.setColor(16777215);
            graphics.fillRect(x, y, 10, 10);
        } else {
            // The whole image is shifted so that (srcX, srcY) lands at (x, y). The clip then keeps
            // only the width by height cell.
            int drawX = x - srcX;
            int drawY = y - srcY;
            graphics.setClip(x, y, width, height);
            if (transform != 0) {
                // Anchor 20 is TOP | LEFT. The region from (srcX, srcY) to the image's edge is
                // drawn at (x, y).
                graphics.drawRegion(sourceImage, srcX, srcY, sourceImage.getWidth() - srcX, sourceImage.getHeight() - srcY, transform, x, y, 20);
            } else {
                graphics.drawImage(sourceImage, drawX, drawY, 20);
            }

            // Restores the full 128x160 screen clip for later drawing.
            graphics.setClip(0, 0, 128, 160);
        }

    }


    private void applyGravity() {
        if (hero.state != 2) {
            this.stepY = 16;
            int probeWidth = this.playerWidth - 25;

            int feetOffset = 10;
            if (this.bigMode) {
                probeWidth = 16;
                feetOffset = 20;
            }

            int[] feetPos = new int[]{this.playerPos[0] + feetOffset, this.playerPos[1]};
            int[] newPlayerPos;
            if (this.stage == 2) {
                if (this.bigMode) {
                    newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight - 11 - 4, 0, this.stepY, 2, 0);
                } else {
                    newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight - 11, 0, this.stepY, 2, 0);
                }
            } else if (this.bigMode) {
                newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight - 4, 0, this.stepY, 2, 0);
            } else {
                newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight, 0, this.stepY, 2, 0);
            }

            // stepY becomes the distance clipMove actually allowed, so the camera scrolls
            // by the same amount.
            this.stepY = newPlayerPos[1] - this.playerPos[1];
            this.playerPos[1] = newPlayerPos[1];
            if (this.toRelative(this.playerPos)[1] >= 60) {
                // The camera scrolls only while its bottom edge stays inside the map of rowCount *
                // 23 pixels. For example, with 20 rows (460 pixels), a camera at 290 with a step
                // of 16 gives 466, so it does not move.
                if (this.cameraPos[1] + this.stepY + 160 < this.rowCount * ENGINE_TILE_SIZE) {
                    this.cameraPos[1] += this.stepY;
                }

            }
        }
    }


    // Like applyGravity, but keeps the player between 23 and 90 pixels from the top of the view.
    private void updateVerticalMotion() {
        if (hero.state != 2) {
            this.stepY = 4;
            int probeWidth = this.playerWidth - 25;

            int feetOffset = 15;
            if (this.bigMode) {
                probeWidth = 20;
                feetOffset = 32;
            }

            int[] feetPos = new int[]{this.playerPos[0] + feetOffset, this.playerPos[1]};
            int[] newPlayerPos;
            if (this.stage == 2) {
                if (this.bigMode) {
                    newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight - 11 - 4, 0, this.stepY, 2, 0);
                } else {
                    newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight - 11, 0, this.stepY, 2, 0);
                }
            } else if (this.bigMode) {
                newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight - 4, 0, this.stepY, 2, 0);
            } else {
                newPlayerPos = this.clipMove(feetPos, probeWidth, this.playerHeight, 0, this.stepY, 2, 0);
            }

            this.stepY = newPlayerPos[1] - this.playerPos[1];
            this.playerPos[1] = newPlayerPos[1];
            // The clamps run before the camera check. A player pinned at 90 is still at or below
            // 60, so the camera keeps following.
            if (this.toRelative(this.playerPos)[1] >= 90) {
                this.playerPos[1] = 90 + this.cameraPos[1];
            }

            if (this.toRelative(this.playerPos)[1] <= 23) {
                this.playerPos[1] = 23 + this.cameraPos[1];
            }

            if (this.toRelative(this.playerPos)[1] >= 60) {
                if (this.cameraPos[1] + this.stepY + 160 < this.rowCount * ENGINE_TILE_SIZE) {
                    this.cameraPos[1] += this.stepY;
                }

            }
        }
    }

	/**
	 * Draws the hero and advances its state machine. Drawing happens on every call; animation and
	 * jump steps advance only when frameGate is 0. Small mode is 29x29 at speed 10, and big mode
	 * is 47x39 at speed 12.
	 */
	private void updatePlayer(Graphics g) {
		int[] pos;
		// On stage 0, passing x 138 while dialogueStep is below 8 resets the hero to idle and
		// switches to screen state 12.
		if ((stage == 0) && (dialogueStep < 8) && (playerPos[0] > 138)) {
			hero.state = 0;
			animFrame = 0;
			jumpStep = 0;
			screenState = 12;
		}
		if (stage == 0) {
			// dropInReach is rewritten for each drop: true on overlap, false when field 3 is 0 or
			// there is no overlap. Drops skipped as off-screen leave it unchanged, so after the
			// loop it holds the result for the last drop that was not skipped.
			for (int i = 0; i < dropCount; i++) {
				if (drops[i][3] != 0) {
					// skip drops outside the visible range
					if (drops[i][1] - cameraPos[0] > 128 || drops[i][1] - cameraPos[0] < -30) {
						continue;
					}
					if (rectsOverlap(playerPos[0], playerPos[1], playerWidth / 2, playerHeight, drops[i][1], drops[i][2], 15, 34)) {
						dropInReach = true;
						continue;
					}
				}
				dropInReach = false;
			}
		}
		// Size and speed are set on every call for the current mode, so a change of bigMode
		// applies from the next frame. jumpSpeed is static and shared by all instances.
		if (!bigMode) {
			playerWidth = 29;
			playerHeight = 29;
			jumpSpeed = 10;
			switch (hero.state) {
				case 0:
					// landing after a fall: long drops cost lives
					if (falling) {
						falling = false;
						// fallStartY holds the y where the fall began, recorded on the first frame
						// of state 13. y grows downward, so a drop gives a positive distance.
						fallDistance = playerPos[1] - fallStartY;
						System.out.println("fallDamage: " + fallDistance);
						fallStartY = 0;
						// Any drop of 70 px or more costs at least one life, since (70 - 46) / 23
						// = 1. Shorter drops cost nothing.
						if (fallDistance > 69) {
							hero.state = 5;
							animFrame = 0;
							jumpStep = 0;
							// Lives lost grow with the drop in steps of 23 px. A drop of 92 costs
							// (92 - 46) / 23 = 2. State 5 then takes one more life on its first
							// frame when hurtTicks is 0, so that landing costs 3 in all.
							lives -= (fallDistance - 46) / ENGINE_TILE_SIZE;
						}
					}
					if (canStand) {
						drawSprite(g, actorImages[idleFrames[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[idleFramesNoFooting[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					if (frameGate == 0) {
						// animFrame wraps by idleFrames.length for both tables drawn above, so
						// idleFramesNoFooting needs at least as many entries as idleFrames.
						animFrame = (animFrame + 1) % idleFrames.length;
					}
					applyGravity();
					break;
				case 1:
					if (hero.pose == 1) {
						if (stage == 2) {
							// On stage 2, the box passed to clipMove is 11 px shorter.
							pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
						} else {
							pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
						}
						stepX = (pos[0] - playerPos[0]);
						playerPos[0] = pos[0];
						if (toRelative(playerPos)[0] <= 40) {
							if (cameraPos[0] - 4 < 0) {
								cameraPos[0] = 0;
							} else cameraPos[0] += stepX;
						}
					} else if (hero.pose == 2) {
						if (stage == 2) {
							pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
						} else {
							pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
						}
						stepX = (pos[0] - playerPos[0]);
						playerPos[0] = pos[0];
						if (toRelative(playerPos)[0] >= 40) {
							// Right scroll stops one pixel short of columns * 23 - 128, the widest
							// camera x that keeps the 128 px screen inside the map. With 20
							// columns that is 460 - 128 - 1 = 331.
							if (cameraPos[0] + 4 >= columns * ENGINE_TILE_SIZE - 128) {
								cameraPos[0] = (columns * ENGINE_TILE_SIZE - 128 - 1);
							} else cameraPos[0] += stepX;
						}
					}
					drawSprite(g, actorImages[walkFrames[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						animFrame = ((animFrame + 1) % walkFrames.length);
					}
					applyGravity();
					break;
				case 2:
					if (frameGate == 0) {
						if (hero.pose == 4) {
							if (inputLock == 0) {
								// Jump arc by step: steps 0 to 3 rise by jumpSpeed each, 40 px in
								// small mode. Steps 4 to 6 hang, and later steps fall by
								// jumpSpeed.
								if (jumpStep < 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -jumpSpeed, 1, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, -jumpSpeed, 1, 0);
									}
									playerPos[1] = pos[1];
									stepY = (-jumpSpeed);
									// Vertical camera follow is off on stages 0 and 1.
									if ((stage != 0) && (stage != 1)) {
										if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - jumpSpeed > 0)) {
											// The camera moves only if its new bottom edge, y +
											// 160, stays below rowCount * 23; otherwise it stays
											// put. With 10 rows the map is 230 px tall, so camera
											// y stays under 70.
											cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
										}
									}
								} else if (jumpStep > 6) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, jumpSpeed, 2, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, jumpSpeed, 2, 0);
									}
									playerPos[1] = pos[1];
								}
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
								}
								stepX = (pos[0] - playerPos[0]);
								// With moveEnabled false, x stays put, but stepX still holds
								// the clipped step and the camera below still scrolls by it.
								if (moveEnabled) {
									playerPos[0] = pos[0];
								}
							}
							if (hero.pose == 2) {
								currentSeq = jumpSeqA;
							} else currentSeq = jumpSeqB;
							if ((toRelative(playerPos)[0] >= 40) &&
									(cameraPos[0] + 4 < columns * ENGINE_TILE_SIZE - 128)) {
								// During a jump the clamp is columns * 23 - 128 itself, 332 with
								// 20 columns. Scrolling only happens while the camera is more than
								// 4 px short of it.
								cameraPos[0] = (cameraPos[0] + stepX + 128 < columns * ENGINE_TILE_SIZE ? cameraPos[0] + stepX : columns * ENGINE_TILE_SIZE - 128);
							}
						} else if (hero.pose == 5) {
							if (jumpStep < 4) {
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -jumpSpeed, 1, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, 0, -jumpSpeed, 1, 0);
								}
								playerPos[1] = pos[1];
								stepY = (-jumpSpeed);
								if ((stage != 0) && (stage != 1)) {
									if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - jumpSpeed > 0)) {
										cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
									}
								}
							} else if (jumpStep > 6) {
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, jumpSpeed, 2, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, 0, jumpSpeed, 2, 0);
								}
								playerPos[1] = pos[1];
							}
							if (stage == 2) {
								pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
							} else {
								pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
							}
							// Unlike the rightward branch, stepX here is old x minus new x,
							// so it is positive when moving left. A 4 px step left gives 4, and
							// the camera below subtracts it.
							stepX = (playerPos[0] - pos[0]);
							if (moveEnabled) {
								playerPos[0] = pos[0];
							}
							if (hero.pose == 1) {
								currentSeq = jumpSeqA;
							} else currentSeq = jumpSeqB;
							if ((toRelative(playerPos)[0] <= 40) &&
									(cameraPos[0] - 4 >= 0)) {
								cameraPos[0] = (cameraPos[0] - stepX > 0 ? cameraPos[0] - stepX : 0);
							}
						}
					}
					drawSprite(g, actorImages[currentSeq[jumpStep]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						if (inputLock == 0) {
							// A sequence ends when jumpStep + 1 is a multiple of its length. With
							// 8 entries, jumpStep runs 0 to 7, then the hero goes to state 13
							// with hero.pose taken from hero.heading. While inputLock is nonzero the
							// jump holds its frame.
							if ((jumpStep == 0) ||
									((1 + jumpStep) % currentSeq.length) != 0) {
								jumpStep += 1;
							} else {
								hero.state = 13;
								hero.pose = hero.heading;
								jumpStep = 0;
							}
						}
						// From step 7 on, the jump also strikes. An overlapping sprite with field
						// 5 nonzero and field 4 not 3, 4, 6 or 7 gets field 4 set to 3 and field 7
						// cleared, and the hero moves 10 px up.
						if (jumpStep > 6) {
							actionHeld = true;
							for (int i = 0; i < spriteCount; i++) {
								if ((sprites[i][5] != 0) &&
										(sprites[i][4] != 3) &&
										(sprites[i][4] != 4) &&
										(sprites[i][4] != 6) &&
										(sprites[i][4] != 7)) {
									int j = 0;
									// This is a per-level horizontal offset for the strike box,
									// chosen by facing. Stage 1 level 5 uses -10 or +10. Stage 3
									// level 4, or level 6 on any stage, uses -25 or +5.
									if ((stage == 1) &&
											(level == 5)) {
										if (facing == 0) {
											j = -10;
										} else j = 10;
									} else if (((stage == 3) &&
											(level == 4)) ||
											(level == 6)) {
										if (facing == 0) {
											j = -25;
										} else {
											j = 5;
										}
									}
									// x is compared in map terms for both boxes, y in screen
									// terms: the hero through toRelative, the sprite by
									// subtracting cameraPos[1].
									if (rectsOverlap(playerPos[0] + j, toRelative(playerPos)[1] + 5, playerWidth / 2, playerHeight / 2, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 20, 40)) {
										sprites[i][4] = 3;
										hitTicks = 0;
										sprites[i][7] = 0;
										if (facing != 0) {
											hero.pose = 4;
											playerPos[1] -= 10;
										} else {
											playerPos[1] -= 10;
											hero.pose = 5;
										}
										System.out.println("E_INJURED---------jump");
									}
								}
							}
						}
					}
					applyGravity();
					break;
				case 5:
					drawSprite(g, actorImages[10], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					// The hit overlay shows only on the first three calls, alternating between two
					// frames with animTick, 20 px further right unless facing is 0.
					if (hurtOverlayCount < 3) {
						if (facing == 0) {
							g.drawImage(itemImages[13 + animTick % 2], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0);
						} else {
							g.drawImage(itemImages[13 + animTick % 2], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0);
						}
						hurtOverlayCount += 1;
					}
					// On the first frame of a hit only, the hero is pushed 6 px (left when
					// hurtDirection is 0) if that keeps it on screen, and loses one life.
					if (hurtTicks == 0) {
						if (hurtDirection == 0) {
							if (toRelative(playerPos)[0] - 6 >= 0) {
								playerPos[0] = (playerPos[0] - 6);
							}
						} else if (toRelative(playerPos)[0] + 6 <= 128 - playerWidth) {
							playerPos[0] = (playerPos[0] + 6);
						}
						System.out.println("Ao!Kao!");
						lives -= 1;
						fallDistance = 0;
					}
					// hurtTicks counts 0 to 10, so the hurt state lasts 11 calls before returning
					// to idle.
					hurtTicks += 1;
					if (hurtTicks > 10) {
						hero.state = 0;
						hurtTicks = 0;
						hurtOverlayCount = 0;
					}
					applyGravity();
					break;
				case 10:
					drawSprite(g, actorImages[7], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					applyGravity();
					break;
				case 11:
					drawSprite(g, actorImages[attackTable[animFrame]], toRelative(playerPos)[0], toRelative(playerPos)[1] + 5, 0, 0, playerHeight, playerHeight, facing);
					if (frameGate == 0) {
						animFrame += 1;
						if (animFrame >= attackTable.length) {
							// heroShots is used as a ring, and a shot fills slot heroShotSlot only
							// if that slot's field 0 is 0. With no free slot or no shotsLeft
							// left, the attack still ends but nothing is fired and shotsLeft is
							// kept.
							if ((shotsLeft > 0) &&
									(heroShots[heroShotSlot][0] == 0)) {
								heroShots[heroShotSlot][0] = 1;
								heroShots[heroShotSlot][1] = (playerPos[0] + 10);
								heroShots[heroShotSlot][2] = playerPos[1] + 15 + 5;
								heroShots[heroShotSlot][3] = facing;
								heroShotSlot += 1;
								if (heroShotSlot >= heroShots.length) {
									heroShotSlot = 0;
								}
								shotsLeft -= 1;
							}
							hero.state = 0;
							actionHeld = false;
						}
					}
					applyGravity();
					break;
				case 12:
					drawSprite(g, actorImages[12], toRelative(playerPos)[0], toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, climbFlips[animFrame]);
					if (climbing) {
						if (frameGate == 0) {
							animFrame = ((animFrame + 1) % climbFlips.length);
						}
						// Climbing moves 4 px per call in either direction and is not gated by
						// frameGate. Upward steps stop at the top of the screen.
						if ((climbDir == 0) && (toRelative(playerPos)[1] > 0)) {
							playerPos[1] -= 4;
							stepY = (-4);
							if ((toRelative(playerPos)[1] <= 60) &&
									(cameraPos[1] - 4 > 0)) {
								cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
							}
						} else if (climbDir == 1) {
							playerPos[1] += 4;
							stepY = 4;
							if (toRelative(playerPos)[1] >= 60) {
								cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
							}
						}
						if (climbDir == 0) {
							// Climbing up ends when findTileHit returns 1, handing over to state
							// 15. Climbing down ends on 3, back to idle.
							if (findTileHit(playerPos, playerWidth, playerHeight, 0, 0, 1) == 1) {
								hero.state = 15;
								climbDir = 0;
								actionHeld = true;
								animFrame = 0;
							}
						} else if ((climbDir == 1) &&
								(findTileHit(playerPos, playerWidth, playerHeight, 0, 0, 2) == 3)) {
							hero.state = 0;
							climbDir = 0;
							actionHeld = true;
							animFrame = 0;
						}
					}
					break;
				case 13:
					// Only the first frame of a fall records the start y, which the landing check
					// uses for damage.
					if (!falling) {
						falling = true;
						fallStartY = playerPos[1];
					}
					drawSprite(g, actorImages[5], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					for (int i = 0; i < spriteCount; i++) {
						if ((sprites[i][5] != 0) &&
								(sprites[i][4] != 3) &&
								(sprites[i][4] != 4) &&
								(sprites[i][4] != 6) &&
								(sprites[i][4] != 7)) {
							if (rectsOverlap(playerPos[0], 10 + 5 + toRelative(playerPos)[1], playerWidth / 2, playerHeight / 2, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
								sprites[i][4] = 3;
								hitTicks = 0;
								sprites[i][7] = 0;
								playerPos[0] -= 10;
								playerPos[1] += 10;
								hero.pose = 5;
								System.out.println("E_INJURED---------jump");
							}
						}
					}
					applyGravity();
					break;
				case 15:
					System.out.println("ououausdf");
					if (climbDir == 0) {
						drawSprite(g, actorImages[12], toRelative(playerPos)[0], toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, climbFlips[animFrame]);
						if (frameGate == 0) {
							animFrame = ((animFrame + 1) % climbFlips.length);
						}
						climbProgress -= 4;
						playerPos[1] -= 4;
						// State 15 moves 4 px per call until 46 px are covered, so 12 calls, 48
						// px. Upward it ends in a jump, mapping pose 1 to 5 and 2 to 4.
						// Downward it returns to state 12.
						if (climbProgress <= -46) {
							climbProgress = 0;
							animFrame = 0;
							jumpStep = 0;
							hero.state = 2;
							moveEnabled = true;
							if (hero.pose == 1) {
								hero.pose = 5;
							} else if (hero.pose == 2) {
								hero.pose = 4;
							}
						}
						stepY = (-4);
						if ((toRelative(playerPos)[1] <= 60) &&
								(cameraPos[1] - 4 > 0)) {
							cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
						}
					} else if (climbDir == 1) {
						System.out.println("CLIMB_DOWN");
						drawSprite(g, actorImages[12], toRelative(playerPos)[0], toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, climbFlips[animFrame]);
						if (frameGate == 0) {
							animFrame = ((animFrame + 1) % climbFlips.length);
						}
						climbProgress += 4;
						playerPos[1] += 4;
						if (climbProgress >= 46) {
							climbProgress = 0;
							hero.state = 12;
						}
						stepY = 4;
						if (toRelative(playerPos)[1] >= 60) {
							cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
						}
					}
					break;
				default:
					break;
			}
		} else {
			playerWidth = 47;
			playerHeight = 39;
			jumpSpeed = 12;
			// Leaving the melee state for anything but idle drops the combo back to its first
			// attack and frame.
			if ((hero.state != 14) && (hero.state != 0)) {
				attackIndex = attackFrameIndex = 0;
			}
			switch (hero.state) {
				case 0:
				case 10:
					if (facing == 0) {
						drawSprite(g, actorImages[bigIdleFrames[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else drawSprite(g, actorImages[bigIdleFrames[animFrame]], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						// animFrame wraps by idleFrames.length, not by the length of
						// bigIdleFrames, so bigIdleFrames needs at least that many entries.
						animFrame = ((animFrame + 1) % idleFrames.length);
					}
					applyGravity();
					break;
				case 1:
					switch (hero.pose) {
						case 1:
							if (stage == 2) {
								pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
							} else {
								pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
							}
							stepX = (pos[0] - playerPos[0]);
							playerPos[0] = pos[0];
							if (toRelative(playerPos)[0] <= 40) {
								if (cameraPos[0] - 4 < 0) {
									cameraPos[0] = 0;
								} else cameraPos[0] += stepX;
							}
							break;
						case 2:
							if (stage == 2) {
								pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
							} else {
								pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
							}
							stepX = (pos[0] - playerPos[0]);
							playerPos[0] = pos[0];
							if (toRelative(playerPos)[0] >= 40) {
								if (cameraPos[0] + 4 >= columns * ENGINE_TILE_SIZE - 128) {
									cameraPos[0] = (columns * ENGINE_TILE_SIZE - 128 - 1);
								} else cameraPos[0] += stepX;
							}
							break;
						default:
							break;
					}
					if (facing == 0) {
						drawSprite(g, actorImages[bigRunFrames[animFrame]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else drawSprite(g, actorImages[bigRunFrames[animFrame]], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					if (frameGate == 0) {
						// This wraps by walkFrames.length, so bigRunFrames needs at least that
						// many entries.
						animFrame = ((animFrame + 1) % walkFrames.length);
					}
					applyGravity();
					break;
				case 2:
					if (frameGate == 0) {
						switch (hero.pose) {
							case 3:
								// Big mode hangs only at step 4: steps 0 to 3 rise by 12 px each,
								// and steps after 4 fall.
								if (jumpStep < 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -jumpSpeed, 1, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, -jumpSpeed, 1, 0);
									}
									playerPos[1] = pos[1];
								} else if (jumpStep > 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, jumpSpeed, 2, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, jumpSpeed, 2, 0);
									}
									playerPos[1] = pos[1];
								}
								currentSeq = bigJumpSeqA;
								break;
							case 4:
								if (inputLock == 0) {
									if (jumpStep < 4) {
										if (stage == 2) {
											pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -jumpSpeed, 1, 0);
										} else {
											pos = clipMove(playerPos, playerWidth, playerHeight, 0, -jumpSpeed, 1, 0);
										}
										playerPos[1] = pos[1];
										stepY = (-jumpSpeed);
										if ((stage != 0) && (stage != 1)) {
											if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - jumpSpeed > 0)) {
												cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
											}
										}
									} else if (jumpStep > 4) {
										if (stage == 2) {
											pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, jumpSpeed, 2, 0);
										} else {
											pos = clipMove(playerPos, playerWidth, playerHeight, 0, jumpSpeed, 2, 0);
										}
										playerPos[1] = pos[1];
									}
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 4, 0, 4, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 4, 0, 4, 0);
									}
									stepX = (pos[0] - playerPos[0]);
									if (moveEnabled) {
										playerPos[0] = pos[0];
									}
								}
								if (hero.pose == 2) {
									currentSeq = bigJumpSeqA;
								} else currentSeq = bigJumpSeqB;
								if ((toRelative(playerPos)[0] >= 40) &&
										(cameraPos[0] + 4 < columns * ENGINE_TILE_SIZE - 128)) {
									cameraPos[0] = (cameraPos[0] + stepX + 128 < columns * ENGINE_TILE_SIZE ? cameraPos[0] + stepX : columns * ENGINE_TILE_SIZE - 128);
								}
								break;
							case 5:
								if (jumpStep < 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, -jumpSpeed, 1, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, -jumpSpeed, 1, 0);
									}
									playerPos[1] = pos[1];
									stepY = (-jumpSpeed);
									if ((stage != 0) && (stage != 1)) {
										if ((toRelative(playerPos)[1] <= 50) && (cameraPos[1] - jumpSpeed > 0)) {
											cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE ? cameraPos[1] + stepY : cameraPos[1]);
										}
									}
								} else if (jumpStep > 4) {
									if (stage == 2) {
										pos = clipMove(playerPos, playerWidth, playerHeight - 11, 0, jumpSpeed, 2, 0);
									} else {
										pos = clipMove(playerPos, playerWidth, playerHeight, 0, jumpSpeed, 2, 0);
									}
									playerPos[1] = pos[1];
								}
								if (stage == 2) {
									pos = clipMove(playerPos, playerWidth, playerHeight - 11, -4, 0, 3, 0);
								} else {
									pos = clipMove(playerPos, playerWidth, playerHeight, -4, 0, 3, 0);
								}
								stepX = (playerPos[0] - pos[0]);
								if (moveEnabled) {
									playerPos[0] = pos[0];
								}
								if (hero.pose == 1) {
									currentSeq = bigJumpSeqA;
								} else currentSeq = bigJumpSeqB;
								if ((toRelative(playerPos)[0] <= 40) &&
										(cameraPos[0] - 4 >= 0)) {
									cameraPos[0] = (cameraPos[0] - stepX > 0 ? cameraPos[0] - stepX : 0);
								}
								break;
							default:
								break;
						}
					}
					// Big jump steps 3 and 4 draw an extra image, 35 px further right when facing
					// is 0.
					if (jumpStep == 3 || jumpStep == 4) {
						int j;
						if (facing == 0) {
							j = 35;
						} else {
							j = 0;
						}
						if (facing == 0) {
							drawSprite(g, actorImages[27], j + toRelative(playerPos)[0], 5 + 15 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						} else {
							drawSprite(g, actorImages[27], 20 + j + toRelative(playerPos)[0], 5 + 15 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						}
					}
					if (facing == 0) {
						drawSprite(g, actorImages[currentSeq[jumpStep]], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[currentSeq[jumpStep]], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					if (frameGate == 0) {
						if (inputLock == 0) {
							if ((jumpStep == 0) ||
									((1 + jumpStep) % currentSeq.length) != 0) {
								jumpStep += 1;
							} else {
								hero.state = 0;
								hero.pose = hero.heading;
								jumpStep = 0;
							}
						}
						if (jumpStep > 4) {
							actionHeld = true;
							for (int i = 0; i < spriteCount; i++) {
								if ((sprites[i][5] != 0) &&
										(sprites[i][4] != 3) &&
										(sprites[i][4] != 4) &&
										(sprites[i][4] != 6) &&
										(sprites[i][4] != 7)) {
									// Facing 0 tests with half the width, 23 of 47.
									int w = playerWidth;
									if (facing == 0) {
										w = playerWidth / 2;
									}
									int j = 0;
									if (facing != 0) {
										j = 40;
									}
									if (rectsOverlap(playerPos[0] + j, toRelative(playerPos)[1] + 10, w, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
										sprites[i][4] = 3;
										hitTicks = 0;
										sprites[i][7] = 0;
										if (facing != 0) {
											hero.pose = 4;
											playerPos[1] += 10;
										} else {
											playerPos[1] += 10;
											hero.pose = 5;
										}
										System.out.println("jumpAtttttttttttttttttttttack");
									}
								}
							}
						}
					}
					applyGravity();
					break;
				case 5:
					if (facing == 0) {
						drawSprite(g, actorImages[20], -5 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[20], -5 + 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					if (hurtOverlayCount < 3) {
						g.drawImage(itemImages[13 + animTick % 2], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0);
						hurtOverlayCount += 1;
					}
					if (hurtTicks == 0) {
						if (hurtDirection == 0) {
							if (toRelative(playerPos)[0] - 6 >= 0) {
								playerPos[0] = (playerPos[0] - 6);
							}
						} else if (toRelative(playerPos)[0] + 6 <= 128 - playerWidth) {
							playerPos[0] = (playerPos[0] + 6);
						}
						System.out.println("Ao!Kao!");
						lives -= 1;
					}
					hurtTicks += 1;
					if (hurtTicks > 10) {
						hero.state = 0;
						hurtTicks = 0;
						hurtOverlayCount = 0;
					}
					applyGravity();
					break;
				case 13:
					if (facing == 0) {
						drawSprite(g, actorImages[19], toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					} else {
						drawSprite(g, actorImages[19], 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
					}
					for (int i = 0; i < spriteCount; i++) {
						if ((sprites[i][5] != 0) &&
								(sprites[i][4] != 3) &&
								(sprites[i][4] != 4) &&
								(sprites[i][4] != 6) &&
								(sprites[i][4] != 7)) {
							if (rectsOverlap(playerPos[0], 10 + toRelative(playerPos)[1], playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
								sprites[i][4] = 3;
								hitTicks = 0;
								sprites[i][7] = 0;
								playerPos[0] -= 10;
								playerPos[1] += 10;
								hero.pose = 5;
								System.out.println("E_INJURED---------jump");
							}
						}
					}
					applyGravity();
					break;
				case 14:
					if (facing == 0) {
						drawSprite(g, actorImages[attackFrames[attackIndex][attackFrameIndex]], 32 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						// The third attack draws an 86x30 effect from its fourth frame on. It sits
						// 75 px right when facing is 0 and 75 px left otherwise.
						if (attackIndex == 2 && attackFrameIndex > 2) {
							drawSprite(g, actorImages[28 + animTick % 2], 75 + toRelative(playerPos)[0], 5 + 16 + toRelative(playerPos)[1], 0, 0, 86, 30, facing);
						}
					} else {
						drawSprite(g, actorImages[attackFrames[attackIndex][attackFrameIndex]], -32 + 20 + toRelative(playerPos)[0], 5 + toRelative(playerPos)[1], 0, 0, playerWidth, playerHeight, facing);
						if (attackIndex == 2 && attackFrameIndex > 2) {
							drawSprite(g, actorImages[28 + animTick % 2], toRelative(playerPos)[0] - 75, 5 + 16 + toRelative(playerPos)[1], 0, 0, 86, 30, facing);
						}
					}
					if (frameGate == 0) {
						// attackIndex runs 0, 1, 2 and back to 0. The state returns to 0 after
						// each step. Big mode clears both indices in any state other than 0 or 14,
						// so the combo carries on only if the next attack starts from idle.
						attackFrameIndex = (attackFrameIndex + 1) % attackFrames[attackIndex].length;
						// combo step finished: advance to the next attack sequence
						if (attackFrameIndex == 0) {
							attackIndex += 1;
							hero.state = 0;
							attackFrameIndex = 0;
							if (attackIndex > 2) {
								attackIndex = 0;
							}
						}
					}
					for (int i = 0; i < spriteCount; i++) {
						if ((sprites[i][5] != 0) &&
								(sprites[i][4] != 3) &&
								(sprites[i][4] != 4) &&
								(sprites[i][4] != 6) &&
								(sprites[i][4] != 7)) {
							if (facing == 0) {
								if (rectsOverlap(playerPos[0] + playerWidth, 10 + toRelative(playerPos)[1], playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
									sprites[i][4] = 3;
									hitTicks = 0;
									sprites[i][7] = 0;
								}
							} else if (rectsOverlap(playerPos[0] - 40, 10 + toRelative(playerPos)[1], playerWidth, playerHeight, sprites[i][1] + sprites[i][6], sprites[i][2] - cameraPos[1], 40, 40)) {
								sprites[i][4] = 3;
								hitTicks = 0;
								sprites[i][7] = 0;
							}
						}
					}
					applyGravity();
					break;
				default:
					break;
			}
		}
		// This is checked after the state handling, so lives lost in this frame from a fall or a
		// hit count at once.
		if (lives <= 0) {
			hurtTicks = 0;
			screenState = 22;
			gameOverImages[0] = loadImage("/m01.png");
			gameOverImages[1] = loadImage("/m02.png");
			gameOverImages[2] = loadImage("/shibai.png");
			musicStarted = false;
		}
		// Leaves the clip on the full 128x160 screen for whatever draws next.
		g.setClip(0, 0, 128, 160);
	}

	private void drawBonusHero(Graphics g) {
		switch (bonusHeroState) {
			case 0:
				g.drawImage(bonusStageImages[6], toRelative(playerPos)[0], toRelative(playerPos)[1], 0);
				if (frameGate == 0) {
					if (bonusRunStarted) {
						playerPos[0] += 3;
					} else {
						if (animTick % 4 < 2) {
							g.drawImage(uiImages[47], toRelative(playerPos)[0] + 20, toRelative(playerPos)[1] - 10, 0);
							g.drawImage(uiImages[33], toRelative(playerPos)[0] + 28, toRelative(playerPos)[1] + 8 - 10, 0);
						}
					}
					stepX = 3;
					// The camera follows once the hero's screen x reaches 35 and stops at the
					// right map edge. With columns 30 the limit is 690 - 128 = 562, and the camera
					// is set to 561.
					if (toRelative(playerPos)[0] >= 35) {
						if (cameraPos[0] + 4 < columns * ENGINE_TILE_SIZE - 128) {
							cameraPos[0] += stepX;
						} else {
							cameraPos[0] = columns * ENGINE_TILE_SIZE - 128 - 1;
						}
					}
					updateVerticalMotion();
					break;
				}
				break;
			case 1:
				g.drawImage(bonusStageImages[BONUS_RISE_FRAMES[bonusHeroFrame]], toRelative(playerPos)[0], toRelative(playerPos)[1], 0);
				if (frameGate == 0) {
					playerPos[0] += 2;

					// 斜め移動
					if (playerPos[1] > 0) {
						playerPos[1] -= 8;
					}
					if (frameGate == 0) {
						bonusHeroFrame++;
						bonusHeroFrame %= BONUS_RISE_FRAMES.length;
					}
					stepX = 2;

					if (toRelative(playerPos)[0] >= 35) {
						if (cameraPos[0] + 4 < columns * ENGINE_TILE_SIZE - 128) {
							cameraPos[0] += stepX;
						} else {
							cameraPos[0] = columns * ENGINE_TILE_SIZE - 128 - 1;
						}
					}

					stepY = -4;

					// The camera moves up 4 per tick only while the hero is in the top 60 pixels
					// and the camera y is above jumpSpeed.
					if (toRelative(playerPos)[1] <= 60 && cameraPos[1] - jumpSpeed > 0) {
						cameraPos[1] = (cameraPos[1] + stepY + 160 < rowCount * ENGINE_TILE_SIZE) ? cameraPos[1] + stepY : cameraPos[1];
					}

					updateVerticalMotion();
				}
				break;
			case 2: // injured
				System.out.println("FA_INJURED");
				g.drawImage(bonusStageImages[6], toRelative(playerPos)[0], toRelative(playerPos)[1], 0);
				if (hurtOverlayCount < 3) {
					g.drawImage(itemImages[13 + animTick % 2], toRelative(playerPos)[0] + 20, toRelative(playerPos)[1], 0);
					hurtOverlayCount++;
				}
				// Drawing happens every call, but movement and timers advance only when frameGate
				// is 0.
				if (frameGate == 0) {
					if (bonusRunStarted) {
						playerPos[0] += 3;
					}
					stepX = 3;
					if (toRelative(playerPos)[0] >= 40) {
						if (cameraPos[0] + 4 < columns * ENGINE_TILE_SIZE - 128) {
							cameraPos[0] += stepX;
						} else {
							cameraPos[0] = columns * ENGINE_TILE_SIZE - 128 - 1;
						}
					}
					hurtTicks++;
					// The injured state lasts four gated ticks, then returns to state 0.
					if (hurtTicks > 3) {
						bonusHeroState = 0;
						hurtTicks = 0;
						hurtOverlayCount = 0;
					}
					updateVerticalMotion();
				}
				break;
		}
	}

	private void drawBonusEnemies(Graphics g) {
		for (int i = 0; i < spriteCount; i++) {

			int drawX = sprites[i][1] - cameraPos[0];
			int drawY = sprites[i][2] - cameraPos[1];
			// only sprites near the screen are active
			if (drawX < 298 && drawX > -42) {
				sprites[i][5] = 1;
			} else {
				sprites[i][5] = 0;
			}
			if (sprites[i][5] != 0) {

				switch (sprites[i][0]) {
					case 1:
						switch (sprites[i][4]) {
							case 0:
								g.drawImage(bonusStageImages[7], drawX, drawY, 0);
								if (frameGate == 0) {
									sprites[i][11]--;
									if (sprites[i][11] == 0) {
										sprites[i][4] = 2;
										sprites[i][11] = 20;
									}
								}
								break;
							case 2:
								g.drawImage(bonusStageImages[8], drawX, drawY, 0);
								if (frameGate == 0) {
									sprites[i][12]--;
									if (sprites[i][12] == 0) {
										sprites[i][12] = 20;
										// Shots use bonusShots as a ring. If the next slot is still
										// in flight, the enemy stays in phase 2 and tries again
										// after another 20 ticks.
										if (bonusShots[bonusShotSlot][0] == 0) {
											bonusShots[bonusShotSlot][0] = 1;
											bonusShots[bonusShotSlot][1] = sprites[i][1];
											bonusShots[bonusShotSlot][2] = sprites[i][2];
											bonusShots[bonusShotSlot][3] = playerPos[0];
											bonusShots[bonusShotSlot][4] = playerPos[1];

											bonusShotSlot++;
											if (bonusShotSlot >= bonusShots.length) {
												bonusShotSlot = 0;
											}
											sprites[i][4] = 0;
										}
									}
								}
								break;
						}
						break;
				}
			}
		}
	}

	private void drawBonusShots(Graphics g) {

		for (int c = 0; c < bonusShots.length; c++) {
			if (bonusShots[c][0] != 0) {
				g.drawImage(bonusStageImages[9], bonusShots[c][1] - cameraPos[0], bonusShots[c][2] - cameraPos[1], 0);
				if (frameGate == 0) {
					bonusShots[c][1] -= 4;
					bonusShots[c][2] -= 4;
				}
				// Bullets more than 32 pixels off the left edge fall through and are cleared.
				// While bonusHeroState is 2, further bullets pass through the hero.
				if (bonusShots[c][1] - cameraPos[0] >= -32) {
					// a bullet still on screen is kept until it hits the hero
					if (bonusHeroState == 2 || !containsRect(bonusShots[c][1] - cameraPos[0], bonusShots[c][2] - cameraPos[1], 13, 13, playerPos[0] - cameraPos[0] + 10, playerPos[1] - cameraPos[1], 20, 33)) {
						continue;
					}
					bonusHeroState = 2;
					hurtTicks = 0;
					lives--;
					if (lives <= 0) {
						screenState = 22;
						hurtTicks = 0;

						gameOverImages[0] = loadImage("/m01.png");
						gameOverImages[1] = loadImage("/m02.png");
						gameOverImages[2] = loadImage("/shibai.png");
						musicStarted = false;
					}
				}
				bonusShots[c][0] = 0;
				bonusShots[c][1] = 0;
				bonusShots[c][2] = 0;
				bonusShots[c][3] = 0;
				bonusShots[c][4] = 0;
			}
		}
	}

	private void drawGuide(Graphics g) {
		guideX = guidePath[guideNode][0] * ENGINE_TILE_SIZE - cameraPos[0] + guideOffsetX;
		// Path nodes are in tiles with y counted up from the map bottom. With rowCount 10 and node
		// y 2, the screen y is 184 minus the camera y.
		guideY = (rowCount - guidePath[guideNode][1]) * ENGINE_TILE_SIZE - cameraPos[1] + guideOffsetY;

		// The guide only advances while its position is inside the 128x160 screen.
		if (guideX > 0 && guideX < 128 && guideY > 0 && guideY < 160) {
			guideOffsetX += guideVelocity[0];
			guideOffsetY += guideVelocity[1];
		}

		if (guideVelocity[0] < 0) {
			guideFlip = 0;
		} else {
			guideFlip = 2;
		}
		drawSprite(g, guideImages[animTick % 2], guideX, guideY,
				0, 0, 18, 24, guideFlip);

		// At the last node the method stops here, which keeps guidePath[guideNode + 1] in
		// bounds below.
		if (guideNode == guidePath.length - 1) {
			return;
		}

		if (rectsOverlap(toRelative(playerPos)[0], toRelative(playerPos)[1], playerWidth << 1, playerHeight << 1,
				guideX, guideY, 64, 80)) {
			guideMoving = true;
		}
		if (guideMoving) {

			if (guideX > 0 && guideX < 128 && guideY > 0 && guideY < 160) {
				guideVelocity = computeVelocity(
						guidePath[guideNode][0] * ENGINE_TILE_SIZE - cameraPos[0],
						(rowCount - guidePath[guideNode][1]) * ENGINE_TILE_SIZE - cameraPos[1],
						guidePath[guideNode + 1][0] * ENGINE_TILE_SIZE - cameraPos[0],
						(rowCount - guidePath[guideNode + 1][1]) * ENGINE_TILE_SIZE - cameraPos[1], 4);
			}

			// Reaching the next node's 23x23 box clears the velocity and offsets, and the next
			// node is measured from its own tile position.
			if (rectsOverlap(guideX, guideY, ENGINE_TILE_SIZE, ENGINE_TILE_SIZE,
					guidePath[guideNode + 1][0] * ENGINE_TILE_SIZE - cameraPos[0],
					(rowCount - guidePath[guideNode + 1][1]) * ENGINE_TILE_SIZE - cameraPos[1], ENGINE_TILE_SIZE, ENGINE_TILE_SIZE)) {
				guideVelocity[0] = 0;
				guideVelocity[1] = 0;
				guideOffsetX = 0;
				guideOffsetY = 0;
				guideMoving = false;
				guideNode++;
				if (guideNode > guidePath.length - 1) {
					guideNode = guidePath.length - 1;
				}
			}
		}

	}

	/**
	 * Returns a step from the start point towards the target point, with the
	 * longer axis at 9 and the result scaled by speed / 10.
	 */
	private static int[] computeVelocity(int startX, int startY, int targetX, int targetY, int speed) {

		int xv = 0;
		int yv = 0;
		// Integer division truncates toward zero in both steps. Start (0,0) to (30,10) at speed 4
		// gives 9 and 9*10/30 = 3, so the result is {36/10, 12/10} = {3, 1}. Equal points take the
		// diagonal branch, so there is no division by zero.
		if (Math.abs(startX - targetX) > Math.abs(startY - targetY)) {
			// x distance is larger
			if (targetX < startX) {
				xv = -9; // left
			} else {
				xv = 9; // right
			}
			if (targetY < startY) {
				yv = -(9 * Math.abs(startY - targetY) / Math.abs(startX - targetX));
			} else {
				yv = 9 * Math.abs(startY - targetY) / Math.abs(startX - targetX);
			}
		} else if (Math.abs(startX - targetX) < Math.abs(startY - targetY)) {
			// y distance is larger
			if (targetY < startY) {
				yv = -9; // up
			} else {
				yv = 9; // down
			}
			if (targetX < startX) {
				xv = -(9 * Math.abs(startX - targetX) / Math.abs(startY - targetY));
			} else {
				xv = 9 * Math.abs(startX - targetX) / Math.abs(startY - targetY);
			}
		} else {
			if (targetY < startY) {
				yv = -9; // up
			} else {
				yv = 9; // down
			}
			if (targetX < startX) {
				xv = -9; // left
			} else {
				xv = 9; // right
			}
		}

		return (new int[] { xv * speed / 10, yv * speed / 10 });
	}

	private void drawTransformation(Graphics g) {

		switch (transformPhase) {
			case 0:
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 160);
				g.drawImage(actorImages[26], toRelative(playerPos)[0] - 10, transformY, 0);
				g.drawImage(actorImages[0], toRelative(playerPos)[0], toRelative(playerPos)[1] + 5, 0);
				if (transformY > toRelative(playerPos)[1] - 40) {
					if (animTick % 4 == 0) {
						g.setColor(0xffffff);
						g.fillRect(0, 0, 128, 160);
					}

				} else {
					transformY += 20;
				}
				break;
			case 1:
				g.setColor(0x0022a1);
				g.fillRect(0, 0, 128, 160);
				g.setColor(0x032187);
				g.fillRect(0 + 6, 0, 128 - 12, 160);
				g.setColor(0x091f69);
				g.fillRect(0 + 8, 0, 128 - 16, 160);
				g.setColor(0x0d1e59);
				g.fillRect(0 + 11, 0, 128 - 22, 160);
				g.setColor(0x101d4d);
				g.fillRect(0 + 15, 0, 128 - 30, 160);
				g.setColor(0x141d3b);
				g.fillRect(0 + 22, 0, 128 - 44, 160);
				g.setColor(0x181d29);
				g.fillRect(0 + 32, 0, 128 - 64, 160);
				g.setColor(0x191d24);
				g.fillRect(0 + 54, 0, 128 - 108, 160);
				// These are 32 vertical lines at x 42..104, each 20..35 pixels long, with lineTop
				// chosen so lineTop + lineLength stays within 160. The palette index runs 0..3 and
				// back, so transformLineColors needs at least 4 entries.
				for (int c = 0; c < 32; c++) {
					int lineLength = 20 + Math.abs(random.nextInt()) % 16;
					int lineTop = Math.abs(random.nextInt()) % (160 - lineLength);
					if (c < 16) {
						g.setColor(transformLineColors[c / 4]);
					} else {
						g.setColor(transformLineColors[(31 - c) / 4]);
					}
					g.drawLine(42 + c * 2, lineTop, 42 + c * 2, lineTop + lineLength);
				}
				g.drawImage(actorImages[25], 34, 111 - transformY, 0);

				if (transformY > 50) {
					if (transformY == 60) {
						if (animTick % 4 == 0) {
							g.setColor(0xffffff);
							g.fillRect(0, 0, 128, 160);
						}

					} else {
						transformY -= 10;
					}

				} else {
					transformY += 20;
				}
				break;
		}
		if (frameGate == 0) {
			transformTicks++;
		}

		// transformTicks counts gated ticks. At 20 the transformation moves to phase 1, resetting
		// transformY only once, and at 40 it resets the hero and starts over at phase 0.
		if (transformTicks >= 20) {
			if (transformPhase == 0) {
				transformY = 0;
			}

			transformPhase = 1;
		}
		if (transformTicks >= 40) {
			hero.state = 0;
			fallDistance = 0;
			animFrame = 0;
			jumpStep = 0;
			transformPhase = 0;

			transforming = false;
			bigMode = (true);
			transformTicks = 0;
			transformY = 0;
			playerPos[1] -= 4;

		}
	}

	/**
	 * Moves a rectangle by (moveX, moveY) and clips it against the map edges,
	 * the stage tiles and the moving platforms. direction is that of the move:
	 * 1 up, 2 down, 3 left, 4 right.
	 */
	private int[] clipMove(int pos[], int rectW, int rectH, int moveX, int moveY, int direction, int tileCheck) {
		// Returns {x, y, flag}. The flag is 0 when an edge clamp or a negative tile index ended
		// the check and -1 otherwise. The moving-platform returns below carry only x and y, so a
		// caller reading index 2 must allow for a two-element array.
		if (pos[0] + moveX > columns * ENGINE_TILE_SIZE - rectW) {
			return new int[] { columns * ENGINE_TILE_SIZE - rectW, pos[1], 0 };
		}
		if (!bigMode) {
			if (pos[0] + moveX < 0) {
				return new int[] { 0, pos[1], 0 };
			}
		} else {
			// In bigMode the left edge may be passed by up to 20 pixels.
			if (pos[0] + moveX < -20) {
				return new int[] { -20, pos[1], 0 };
			}
		}
		if (pos[1] + moveY < -96) {
			return new int[] { pos[0], -96, 0 };
		}
		// Falling below the map ends the run here, before any tile test, and the clamped position
		// is still returned.
		if (pos[1] + moveY > rowCount * ENGINE_TILE_SIZE - rectH) {
			// fell off the bottom of the map
			screenState = 22;
			musicStarted = false;
			screenStep = 0;

			gameOverImages[0] = loadImage("/m01.png");
			gameOverImages[1] = loadImage("/m02.png");
			gameOverImages[2] = loadImage("/shibai.png");
			return new int[] { pos[0], rowCount * ENGINE_TILE_SIZE - rectH, 0 };
		}

		if (cells == null) {
			return new int[] { pos[0] + moveX, pos[1] + moveY, -1 };
		}

		// tile range covered by the move
		int fromRow = -1;
		int fromCol = -1;
		int toRow = -1;
		int toCol = -1;
		switch (direction) {
			case 1:
				fromRow = (pos[1] + moveY) / ENGINE_TILE_SIZE;
				fromCol = pos[0] / ENGINE_TILE_SIZE;
				toRow = pos[1] / ENGINE_TILE_SIZE;
				toCol = (pos[0] + rectW) / ENGINE_TILE_SIZE;
				if ((pos[0] + rectW) % ENGINE_TILE_SIZE == 0) {
					toCol--;
				}
				if ((pos[1]) % ENGINE_TILE_SIZE == 0) {
					toRow--;
				}
				break;
			case 2:
				fromRow = (pos[1] + rectH) / ENGINE_TILE_SIZE;
				fromCol = pos[0] / ENGINE_TILE_SIZE;
				toRow = (pos[1] + moveY + rectH) / ENGINE_TILE_SIZE;
				toCol = (pos[0] + rectW) / ENGINE_TILE_SIZE;
				if ((pos[0] + rectW) % ENGINE_TILE_SIZE == 0) {
					toCol--;
				}
				if ((pos[1] + moveY + rectH) % ENGINE_TILE_SIZE == 0) {
					toRow--;
				}

				break;
			case 3:
				fromRow = (pos[1]) / ENGINE_TILE_SIZE;
				fromCol = (pos[0] + moveX) / ENGINE_TILE_SIZE;
				toRow = (pos[1] + rectH) / ENGINE_TILE_SIZE;
				toCol = (pos[0]) / ENGINE_TILE_SIZE;
				if ((pos[0]) % ENGINE_TILE_SIZE == 0) {
					toCol--;
				}
				if ((pos[1] + rectH) % ENGINE_TILE_SIZE == 0) {
					toRow--;
				}
				break;
			case 4:
				fromRow = (pos[1]) / ENGINE_TILE_SIZE;
				fromCol = (pos[0] + rectW) / ENGINE_TILE_SIZE;
				toRow = (pos[1] + rectH) / ENGINE_TILE_SIZE;
				toCol = (pos[0] + rectW + moveX) / ENGINE_TILE_SIZE;
				if ((pos[0] + rectW + moveX) % ENGINE_TILE_SIZE == 0) {
					toCol--;
				}
				if ((pos[1] + rectH) % ENGINE_TILE_SIZE == 0) {
					toRow--;
				}
				break;
		}

		// Java division truncates toward zero, so -5 / 23 is 0, not -1. Only a boundary step-back
		// below row or column 0 gets here, and then the move is applied without any tile test.
		if (fromRow < 0 || fromCol < 0 || toRow < 0 || toCol < 0) {
			return new int[] { pos[0] + moveX, pos[1] + moveY, 0 };
		}

		int rowSpan = Math.abs(toRow - fromRow + 1);
		int colSpan = Math.abs(toCol - fromCol + 1);

		int scanIndex = 0;
		int scanStep = 0;

		// The scan starts at the cell nearest the current position: the last cell for up and left,
		// the first for down and right. The first solid cell found is then the one the rectangle
		// reaches first.
		switch (direction) {
			case 1: // up
				scanIndex = colSpan * rowSpan - 1;
				scanStep = -1;
				break;
			case 2: // down
				scanIndex = 0;
				scanStep = 1;
				break;
			case 3: // left
				scanIndex = colSpan * rowSpan - 1;
				scanStep = -1;
				break;
			case 4: // right
				scanIndex = 0;
				scanStep = 1;
				break;
		}

		boolean hit = false;

		for (int c = 0; c < colSpan * rowSpan; c++) {
			int row;
			int col;
			if (direction != 3 && direction != 4) {
				row = fromRow + scanIndex / colSpan;
				col = fromCol + scanIndex % colSpan;
			} else {
				row = fromRow + scanIndex % rowSpan;
				col = fromCol + scanIndex / rowSpan;
			}
			// Each stage reads a different part of the cell value: the low byte for stages 0 and
			// 1, the second byte for stage 2, and the top byte for stage 99. Only downward moves
			// set hit, so moves up, left and right are never stopped by tiles here.
			switch (stage) {
				case 0:
				case 1:

					if ((tileCheck == 0) && (direction == 2)) {

						byte tileCode = (byte) cells[row][col];
						if (tileCode == 16 || tileCode == 17) {
							canStand = false;
						} else {
							canStand = true;
						}

						// Every scanned cell rewrites canStand and toggles hero.state between 0 and
						// 13. The values left are from the hit cell, or from the last cell when
						// nothing is hit. An empty cell early in the scan can set 13 and a solid
						// one later can put it back to 0.
						if ((tileCode >= 4 && tileCode <= 10) || tileCode == 16 || tileCode == 17) {
							hit = true;
							if (hero.state == 13) {
								hero.state = 0;
							}
						} else if (hero.state == 0) {
							hero.state = 13;
							actionHeld = true;
						}
					}

					break;

				case 2:

					if ((tileCheck == 0) && (direction == 2)) {

						byte tileCode = (byte) (cells[row][col] >> 8);

						if (tileCode == 1 || tileCode == 4) {
							canStand = false;
						} else {
							canStand = true;
						}

						if (tileCode == 1 || tileCode == 2 || tileCode == 3 || tileCode == 4) {
							hit = true;
							if (hero.state == 13) {
								hero.state = 0;
							}
						} else if (hero.state == 0) {
							hero.state = 13;
							actionHeld = true;
						}
					}

					break;
				case 3:
					if (direction == 2) {
						byte tileCode = (byte) cells[row][col];

						if (tileCode == 4 || tileCode == 7) {
							canStand = false;
						} else {
							canStand = true;
						}

						if (tileCode >= 2 && tileCode <= 8) {
							hit = true;
							if (hero.state == 13) {
								hero.state = 0;
							}
						} else if (hero.state == 0) {
							hero.state = 13;

							actionHeld = true;
						}
					}

					break;
				case 99: {
					if (direction == 2) {
						byte tileCode = (byte) ((cells[row][col] >> 24) & 0x0ff);
						if (tileCode == 16) {
							hit = true;
						}
					}
				}
					break;
			}

			// This snaps the rectangle against the hit tile's edge. For a downward hit on row 5
			// with rectH 29, y becomes 115 - 29 = 86.
			if (hit) {
				int tileX = col * ENGINE_TILE_SIZE;
				int tileY = row * ENGINE_TILE_SIZE;
				switch (direction) {
					case 1:
						return new int[] { tileX, tileY + ENGINE_TILE_SIZE, -1 };
					case 2:
						return new int[] { tileX, tileY - rectH, -1 };
					case 3:
						return new int[] { tileX + ENGINE_TILE_SIZE, tileY, -1 };
					case 4:
						return new int[] { tileX - rectW, tileY, -1 };
					default:
						break;
				}
				break;
			}
			scanIndex += scanStep;
		}
		// moving platforms on stage 2
		if (stage == 2 && direction == 2) {
			int platLeft = 0;
			int platTop = 0;
			int platRight = 0;
			int platBottom = 0;
			for (int c = 0; c < platformCount; c++) {
				if (platforms[c][3] == 7) {

					platLeft = platforms[c][0];
					platTop = platforms[c][1] + platforms[c][4] - 8;

					platRight = platLeft + ENGINE_TILE_SIZE;
					platBottom = platTop + ENGINE_TILE_SIZE;

					int padx = 0;

					if (bigMode) {
						if (facing == 0) {
							padx = 5;
						} else {
							padx = 10;
						}
					}

					if ((pos[0] + 10 + padx >= platLeft) && (pos[0] + 10 + padx <= platRight)
							&& (pos[1] + rectH + moveY >= platTop) && (pos[1] + rectH + moveY <= platBottom)) {
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { pos[0], platTop - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							actionHeld = true;
						}
					}
					if ((pos[0] + rectW - 10 + padx >= platLeft) && (pos[0] + rectW - 10 + padx <= platRight)
							&& (pos[1] + rectH + moveY >= platTop) && (pos[1] + rectH + moveY <= platBottom)) {
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { pos[0], platTop - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							actionHeld = true;
						}
					}

				}
				if (platforms[c][3] == 8) {
					platLeft = platforms[c][0] + platforms[c][4];
					platTop = platforms[c][1] - 8;

					platRight = platLeft + ENGINE_TILE_SIZE;
					platBottom = platTop + ENGINE_TILE_SIZE;
					int padx = 0;
					int pady = 0;

					if (bigMode) {
						// This overwrites the parameter rectW for the rest of the loop, including
						// later platforms.
						rectW = 30;
						if (facing == 0) {
							padx = -8;
						} else {
							padx = -10;
						}
						pady = -10;
					}
					if ((pos[0] + padx + 10 >= platLeft) && (pos[0] + padx + 10 <= platRight)
							&& (pos[1] + rectH + moveY + pady >= platTop) && (pos[1] + rectH + moveY + pady <= platBottom)) {
						// The hero is nudged one pixel directly in playerPos, on top of the
						// position returned, so riding a platform also drags the hero sideways.
						if (platforms[c][2] == 4) {
							playerPos[0]++;
						} else {
							playerPos[0]--;
						}
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { pos[0] + platforms[c][4] + padx, platTop - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							actionHeld = true;
						}
					}
					if ((pos[0] + padx + rectW >= platLeft) && (pos[0] + padx + rectW <= platRight)
							&& (pos[1] + rectH + moveY + pady >= platTop) && (pos[1] + rectH + moveY + pady <= platBottom)) {
						if (platforms[c][2] == 4) {
							playerPos[0]++;
						} else {
							playerPos[0]--;
						}
						if (hero.state == 13) {
							hero.state = 0;
							moveEnabled = false;
						}
						return new int[] { pos[0] + platforms[c][4] + padx, platTop - rectH };
					} else {
						if (hero.state == 0) {
							hero.state = 13;
							actionHeld = true;
						}
					}

				}
			}
		}

		return new int[] { pos[0] + moveX, pos[1] + moveY, -1 };

	}

  // direction: 1 = up, 2 = down, 3 = left, 4 = right
  private boolean hitsTile(int[] pos, int width, int height, int dx, int dy, int direction, int tileCheck)
  {
    // Checks whether the move by (dx, dy) in the given direction would stand on a blocking tile. A
    // move that leaves the map in x, rises above y = -96 or drops past the map bottom counts as
    // not blocked, as does a call with no cells.
    if(pos[0] + dx > columns*ENGINE_TILE_SIZE-width) return false;
    if(pos[0] + dx < 0) return false;
    if(pos[1] + dy < -96) return false;
    if(pos[1] + dy > rowCount*ENGINE_TILE_SIZE-height) return false;
    if(cells == null) return false;

    int top =-1;
    int left = -1;
    int right = -1;
    int bottom = -1;

    int colSpan;
    int rowSpan;
    int scanIndex = 0;
    int scanStep;
    int hitMark = -1;
    switch(direction)
    {
      case 1:
        top = (pos[1] + dy) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;

        bottom = pos[1] / ENGINE_TILE_SIZE;
        right = (pos[0] + width) / ENGINE_TILE_SIZE;
        // Right and bottom edges are exclusive, so an edge lying exactly on a tile boundary
        // belongs to the tile before it. Example: x = 46 and width = 23 give 69 / 23 = 3 with 69
        // % 23 == 0, so only column 2 is scanned.
        if((pos[0] + width) % ENGINE_TILE_SIZE == 0) right -= 1;
        if(pos[1] % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 2:
        top = (pos[1] + height) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;

        bottom = (pos[1] + dy + height) / ENGINE_TILE_SIZE;
        right = (pos[0] + width) / ENGINE_TILE_SIZE;
        if((pos[0] + width) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + dy + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 3:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + dx) / ENGINE_TILE_SIZE;

        bottom = (pos[1] + height) / ENGINE_TILE_SIZE;
        right = pos[0] / ENGINE_TILE_SIZE;
        if((pos[0]) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 4:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + width) / ENGINE_TILE_SIZE;

        bottom = (pos[1] + height) / ENGINE_TILE_SIZE;
        right = (pos[0] + width + dx) / ENGINE_TILE_SIZE;
        if((pos[0] + width + dx) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      default:
        break;
    }
    // A direction outside 1..4 leaves all bounds at -1 and ends here with false. Integer division
    // truncates toward zero, so a y from -22 to -1 still maps to row 0; only bounds computed below
    // zero are rejected.
    if(top < 0 || left < 0 || bottom < 0 || right < 0)
    {
      return false;
    }

    // rowSpan is the number of rows in the swept box, colSpan the number of columns.
    rowSpan = Math.abs(bottom-top + 1);
    colSpan = Math.abs(right-left + 1);

    int row=0;
    int col=0;

    switch(direction)
    {
      case 1:
        scanIndex = rowSpan*colSpan - 1;
        scanStep = -1;
        break;

      case 2:
        scanIndex = 0;
        scanStep = 1;
        break;

      case 3:
        scanIndex = rowSpan*colSpan - 1;
        scanStep = -1;
        break;

      case 4:
        scanIndex = 0;
        scanStep = 1;
        break;

      default:
        scanIndex = 0;
        scanStep = 0;
        break;
    }
    // Up and left start from the last cell and count down, down and right from cell 0, so the
    // cells nearest the current position are visited first. Left and right walk column by column
    // (scanIndex % rowSpan picks the row), up and down row by row.
    for (int i = 0; i < rowSpan*colSpan; i++)
    {
      if(direction == 3 || direction == 4)
      {
        row = top+scanIndex % rowSpan;
        col = left+scanIndex / rowSpan;
      }
      else
      {
        row = top+scanIndex / colSpan;
        col = left+scanIndex % colSpan;
      }

      switch(stage)
      {
        case 2:
          if(tileCheck == 0 && direction == 2
              && ((byte) (cells[row][col] >> 8) == 1 || (byte) (cells[row][col] >> 8) == 4))
          {
            // Only a downward move with tileCheck 0 can set hitMark, so the method returns
            // true for direction 2 alone. Stage 2 reads bits 8-15 of the cell, stage 1 the low byte.
            hitMark = 0;
          }
          break;
        case 1:
          if(tileCheck == 0 && direction == 2
              && ((byte) cells[row][col] == 16 || (byte) cells[row][col] == 17))
          {
            hitMark = 0;
          }
          break;
        default:
          break;
      }

      if(hitMark != -1)
      {
        switch(direction)
        {
          case 1:
            return true;
          case 2:
            return true;
          case 3:
            return true;
          case 4:
            return true;
          default:
            break;
        }
        break;
      }

      scanIndex += scanStep;
    }
    return false;
  }

  /**
   * Returns 0 or 2 when moving right into a tile (bits 8-15 equal 3 or 4, or bits 24-31 equal 16),
   * 1 when moving up into low byte 8, 3 when moving down into low byte 2 or 3, and -1 otherwise or
   * when out of range. The first matching cell in scan order decides.
   */
  private int findTileHit(int[] pos, int width, int height, int dx, int dy, int direction)
  {
    if(pos[0] + dx > columns*ENGINE_TILE_SIZE-width) return -1;
    if(pos[0] + dx < 0) return -1;
    if(pos[1] + dy < -96) return -1;
    if(pos[1] + dy > rowCount*ENGINE_TILE_SIZE-height) return -1;
    if(cells == null) return -1;

    int top =-1;
    int left = -1;
    int right = -1;
    int bottom = -1;

    int colSpan;
    int rowSpan;
    int scanIndex = 0;
    int scanStep;
    switch(direction)
    {
      case 1:
        top = (pos[1] + dy) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;

        bottom = pos[1] / ENGINE_TILE_SIZE;
        right = (pos[0] + width) / ENGINE_TILE_SIZE;

        if((pos[0] + width) % ENGINE_TILE_SIZE == 0) right -= 1;
        if(pos[1] % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 2:
        top = (pos[1] + height) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;

        bottom = (pos[1] + dy + height) / ENGINE_TILE_SIZE;
        right = (pos[0] + width) / ENGINE_TILE_SIZE;
        if((pos[0] + width) % ENGINE_TILE_SIZE == 0) right -= 1;

        if((pos[1] + dy + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 3:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + dx) / ENGINE_TILE_SIZE;

        bottom = (pos[1] + height) / ENGINE_TILE_SIZE;
        right = pos[0] / ENGINE_TILE_SIZE;
        if((pos[0]) % ENGINE_TILE_SIZE == 0) right -= 1;

        if((pos[1] + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 4:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + width) / ENGINE_TILE_SIZE;

        bottom = (pos[1] + height) / ENGINE_TILE_SIZE;
        right = (pos[0] + width + dx) / ENGINE_TILE_SIZE;

        if((pos[0] + width + dx) % ENGINE_TILE_SIZE == 0) right -= 1;

        if((pos[1] + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      default:
        break;
    }

    if(top < 0 || left < 0 || bottom < 0 || right < 0)
    {
      return -1;
    }

    rowSpan = Math.abs(bottom-top + 1);
    colSpan = Math.abs(right-left + 1);
    switch(direction)
    {
      case 1:
        scanIndex =  rowSpan*colSpan - 1;
        scanStep = -1;
        break;

      case 2:
        scanIndex = 0;
        scanStep = 1;
        break;

      case 3:
        scanIndex = rowSpan*colSpan - 1;
        scanStep = -1;
        break;

      case 4:
        scanIndex = 0;
        scanStep = 1;
        break;

      default:
        scanIndex = 0;
        scanStep = 0;
        break;
    }

    int row;
    int col;
    for (int i = 0; i < rowSpan*colSpan; i++)
    {
      if(direction == 3 || direction == 4)
      {
        row = top+scanIndex % rowSpan;
        col = left+scanIndex / rowSpan;
      }
      else
      {
        row = top+scanIndex / colSpan;
        col = left+scanIndex % colSpan;
      }

      if(direction == 4)
      {
        // Writes playerPos[0] directly, whatever array was passed as pos. Example: a tile in column
        // 5 sets x to 5*23 - 3 = 112.
        if(((cells[row][col] >> 8) & 0xff) == 3 || ((cells[row][col] >> 8) & 0xff) == 4)
        {
          // snap the hero against the tile on the right
          playerPos[0] = col*ENGINE_TILE_SIZE - 3;
          return 0;
        }
        if(((cells[row][col] >> 24) & 0xff) == 16)
        {
          playerPos[0] = col*ENGINE_TILE_SIZE - 3;
          return 2;
        }
      }
      if(direction == 1 && ((cells[row][col]) & 0xff) == 8)
      {
        return 1;
      }
      if(direction == 2)
      {
        if(((cells[row][col]) & 0xff) == 2 || ((cells[row][col]) & 0xff) == 3)
        {
          return 3;
        }
      }

      scanIndex +=scanStep;
    }

    return -1;
  }

  /**
   * Returns {x, y, flag} for the position after moving by (dx, dy). The move is clamped to x in
   * [0, columns*23 - width] and y >= -96. The flag is 0 for a clamp or a negative tile index and
   * -1 otherwise, including when a tile stops the move.
   */
  private int[] moveWithCollision(int[] pos, int width, int height, int dx, int dy, int direction, int tileCheck, int spriteIndex)
  {
    if(pos[0] + dx > columns*ENGINE_TILE_SIZE-width) return new int[]{columns*ENGINE_TILE_SIZE-width, pos[1], 0};
    if(!Nightmare)
    {
      if(pos[0] + dx < 0) return new int[]{0, pos[1], 0};
    }
    else
    {
      if(pos[0] + dx < 0) return new int[]{0, pos[1], 0};
    }
    if(pos[1] + dy < -96) return new int[]{pos[0], -96, 0};
    // Besides clamping, this writes state 4 into sprites[spriteIndex], so spriteIndex must be a
    // valid sprites index whenever a move can reach the map bottom.
    if(pos[1] + dy > rowCount*ENGINE_TILE_SIZE-height)
    {
      // fell below the map
      sprites[spriteIndex][4] = 4;
      sprites[spriteIndex][7] = 0;
      hitTicks = 0;
      return new int[]{pos[0], rowCount*ENGINE_TILE_SIZE-height, 0};
    }

    if(cells == null) return new int[]{pos[0] + dx, pos[1] + dy, -1};

    int top =-1;
    int left = -1;
    int bottom = -1;
    int right = -1;

    int rowSpan;
    int colSpan;
    int scanIndex = 0;
    int scanStep;
    int hitMark = -1;
    switch(direction)
    {
      case 1:
        top = (pos[1] + dy) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;
        bottom = pos[1] / ENGINE_TILE_SIZE;
        right = (pos[0] + width) / ENGINE_TILE_SIZE;

        if((pos[0] + width) % ENGINE_TILE_SIZE == 0) right -= 1;
        if(pos[1] % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 2:
        top = (pos[1] + height) / ENGINE_TILE_SIZE;
        left = pos[0] / ENGINE_TILE_SIZE;
        bottom = (pos[1] + dy + height) / ENGINE_TILE_SIZE;
        right = (pos[0] + width) / ENGINE_TILE_SIZE;

        if((pos[0] + width) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + dy + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 3:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + dx) / ENGINE_TILE_SIZE;
        bottom = (pos[1] + height) / ENGINE_TILE_SIZE;
        right = pos[0] / ENGINE_TILE_SIZE;
        if((pos[0]) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      case 4:
        top = pos[1] / ENGINE_TILE_SIZE;
        left = (pos[0] + width) / ENGINE_TILE_SIZE;
        bottom = (pos[1] + height) / ENGINE_TILE_SIZE;
        right = (pos[0] + width + dx) / ENGINE_TILE_SIZE;
        if((pos[0] + width + dx) % ENGINE_TILE_SIZE == 0) right -= 1;
        if((pos[1] + height) % ENGINE_TILE_SIZE == 0) bottom -= 1;
        break;

      default:
        break;
    }
    if(top < 0 || left < 0 || bottom < 0 || right < 0)
    {
      return new int[]{pos[0] + dx, pos[1] + dy, 0};
    }

    rowSpan = Math.abs(bottom-top + 1);
    colSpan = Math.abs(right-left + 1);
    switch(direction)
    {
      case 1:
        scanIndex = rowSpan*colSpan - 1;
        scanStep = -1;
        break;

      case 2:
        scanIndex = 0;
        scanStep = 1;
        break;

      case 3:
        scanIndex = rowSpan*colSpan - 1;
        scanStep = -1;
        break;

      case 4:
        scanIndex = 0;
        scanStep = 1;
        break;

      default:
        scanIndex = 0;
        scanStep = 0;
        break;
    }
    // The first hit in scan order, which is the nearest cell, fixes the snap position below.
    for (int i = 0; i < rowSpan*colSpan; i++)
    {
      int row ;
      int col ;
      if(direction == 3 || direction == 4)
      {
        row = top+ scanIndex % rowSpan;
        col = left+ scanIndex / rowSpan;
      }
      else
      {
        row = top+ scanIndex / colSpan;
        col = left+ scanIndex % colSpan;
      }

      switch(stage)
      {
        case 1:
        {
          byte cell = (byte) cells[row][col];
          // && binds tighter than ||, so the cell test reads 4..10, 16 or 17. In every stage only
          // a downward move with tileCheck 0 can hit.
          if(tileCheck == 0 && direction == 2 && (cell >= 4 && cell <= 10 || cell == 16 || cell == 17))
          {
            hitMark = 0;
          }
          break;
        }
        case 2:
        {
          byte cell = (byte) (cells[row][col] >> 8);
          if(tileCheck == 0 && direction == 2 && (cell == 1 || cell == 2 || cell == 3 || cell == 4))
          {
            hitMark = 0;
          }
          break;
        }
        case 3:
        {
          byte cell = (byte) cells[row][col];
          if(tileCheck == 0 && direction == 2 && (cell == 2 || cell == 3 || cell == 8))
          {
            hitMark = 0;
          }
          break;
        }
        default:
          break;
      }

      if(hitMark != -1)
      {
        int tileX = col*ENGINE_TILE_SIZE;
        int tileY = row*ENGINE_TILE_SIZE;
        switch(direction)
        {
          case 1:
            return new int[]{tileX, tileY + ENGINE_TILE_SIZE, -1};
          case 2:
            // Lands the box on top of the hit tile. Example: row 3 with height 20 gives y = 69 -
            // 20 = 49.
            return new int[]{tileX, tileY - height, -1};
          case 3:
            return new int[]{tileX + ENGINE_TILE_SIZE, tileY, -1};
          case 4:
            return new int[]{tileX - width, tileY, -1};
          default:
            break;
        }
        break;
      }

      scanIndex += scanStep;
    }

    return new int[]{pos[0] + dx,pos[1] + dy,-1};
  }

  private void drawStageScene(Graphics g)
  {
    g.setColor(9821675);
    g.fillRect(0,0,128,32);
    g.setColor(8038866);
    g.fillRect(0,32,128,32);

    int[] tile = getVisibleTiles();

    try
    {
      // The back layer scrolls at a quarter of the camera x and the mid layer at half. Later fills
      // and layers paint over earlier ones, so the order of these calls sets what shows in front.
      drawTileLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,cameraPos[0] / 4,69,0);

      g.setColor(8038866);
      g.fillRect(0,64,128,32);
      g.setColor(6658800);
      g.fillRect(0,96,128,160);

      drawTileLayers(g,midLayer,midLayerCols,midLayerRows,midLayerGroundDefs,midLayerObjectDefs,cameraPos[0] / 2,69,1);
    }
    catch(Exception e)
    {
      System.out.println("dbgdrawFGMapALLBG");
    }

    // Each drawing stage has its own try, so an exception in one still lets the later stages draw.
    try
    {
      drawCellRegion(g,tile);

    }
    catch(Exception e)
    {
      System.out.println("dbgdraw_stageMap");
    }

    try
    {
      drawItems(g);
    }
    catch(Exception e)
    {
      // drawing errors here are ignored
    }

    // Drawn outside any try and after the entities, so it sits on top of them; MIDP treats anchor
    // 0 as top-left. Its world x is 161.
    g.drawImage(npcImages[0],161-cameraPos[0],103,0);

  }

  private void drawWorld1Map(Graphics g)
  {

    g.setColor(9821675);
    g.fillRect(0,0,128,32);
    g.setColor(8038866);
    g.fillRect(0,32,128,32);

    // Levels 3 and 5 cover the two sky bands with one full-screen fill. Levels 1, 2 and 4 instead
    // get the middle bands between the two tile layers.
    if(level == 3 || level == 5)
    {
      g.setColor(1849661);
      g.fillRect(0,0,128,160);
    }

    int[] tile = getVisibleTiles();

    try
    {
      drawTileLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,cameraPos[0] / 4,69,0);

      if(level == 1 || level == 2 || level == 4)
      {
        g.setColor(8038866);
        g.fillRect(0,64,128,32);
        g.setColor(6658800);
        g.fillRect(0,96,128,160);
      }

      drawTileLayers(g,midLayer,midLayerCols,midLayerRows,midLayerGroundDefs,midLayerObjectDefs,cameraPos[0] / 2,69,1);
    }
    catch(Exception e)
    {
      System.out.println("dbgdrawFGMapALLBG");
    }

    try
    {
      drawCellRegion(g,tile);
    }
    catch(Exception e)
    {
      System.out.println("dbgdraw_stageMap");
    }
  }

  private void drawWorld2Map(Graphics g)
  {
    int stripeHeight = 17;

    for(int i = 0; i < stage2SkyColors.length; i++)
    {
      g.setColor(stage2SkyColors[i]);
      // Stripe i starts at y = 17*i, so the array length sets how far down the stripes reach; ten
      // colours fill 170 px.
      g.fillRect(0,stripeHeight*i,128,stripeHeight);
    }

    int[] tile = getVisibleTiles();
    drawTileLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,0,ENGINE_TILE_SIZE*1,0);
    drawCellRegion(g,tile);

    drawPlatforms(g);
  }

  private void drawWorld3Map(Graphics g)
  {
    g.setColor(2376068);
    g.fillRect(0,40,128,160);
    int stripeHeight = 26;

    for(int i = 0; i < stage3SkyColors.length; i++)
    {
      g.setColor(stage3SkyColors[i]);
      g.fillRect(0,stripeHeight*i,128,stripeHeight);
    }

    int[] tile = getVisibleTiles();

    if(level == 5)
    {
      // The back layer is always drawn 22 px above the mid layer. Example: rowCount = 10 shifts
      // both by (5 + 2)*23 = 161 px.
      drawTileLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,cameraPos[0]/4,
          cameraPos[1]-22-(rowCount/2+2)*ENGINE_TILE_SIZE,0);
      drawTileLayers(g,midLayer,midLayerCols,midLayerRows,midLayerGroundDefs,midLayerObjectDefs,cameraPos[0]/2,
          cameraPos[1]-((rowCount/2)+2)*ENGINE_TILE_SIZE,1);
    }
    else if(level == 4 || level == 6)
    {
      drawTileLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,cameraPos[0]/4,
          cameraPos[1]-22-(2)*ENGINE_TILE_SIZE,0);
      drawTileLayers(g,midLayer,midLayerCols,midLayerRows,midLayerGroundDefs,midLayerObjectDefs,cameraPos[0]/2,
          cameraPos[1]-(2)*ENGINE_TILE_SIZE,1);
    }
    else
    {
      drawTileLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,cameraPos[0]/4,
          cameraPos[1]-22,0);
      drawTileLayers(g,midLayer,midLayerCols,midLayerRows,midLayerGroundDefs,midLayerObjectDefs,cameraPos[0]/2,
          cameraPos[1],1);
    }
    drawCellRegion(g,tile);

  }

  private void drawBonusMap(Graphics g)
  {
    g.setColor(2376068);
    g.fillRect(0,40,128,160);
    int stripeHeight = 26;

    for(int i = 0; i < stage3SkyColors.length; i++)
    {
      g.setColor(stage3SkyColors[i]);
      g.fillRect(0,stripeHeight*i,128,stripeHeight);
    }

    int[] tile = getVisibleTiles();

    drawBackgroundLayers(g,backLayer,backLayerCols,backLayerRows,backLayerGroundDefs,backLayerObjectDefs,cameraPos[0]/4,
        cameraPos[1]-22,0);
    drawBackgroundLayers(g,midLayer,midLayerCols,midLayerRows,midLayerGroundDefs,midLayerObjectDefs,cameraPos[0]/2,
        cameraPos[1],1);

    drawCellRegionAlt(g,tile);
  }

  private void drawHeroShots(Graphics g)
  {

    for(int i = 0; i < heroShots.length; i++)
    {
      if(heroShots[i][0] != 0)
      {

        // heroShots rows are {active, x, y, direction}. Direction 0 moves right and any other
        // value moves left. The image is drawn before the move, so it shows the previous position.
        if(heroShots[i][3] == 0)
        {
          g.drawImage(itemImages[animTick%2],
              heroShots[i][1]-cameraPos[0],heroShots[i][2]-cameraPos[1],0);

          // Movement happens only on frames where frameGate is 0, while drawing happens every
          // frame.
          if(frameGate == 0)
          {
            heroShots[i][1] += 4;
          }
        }
        else
        {
          g.drawImage(itemImages[animTick%2],
              heroShots[i][1]-cameraPos[0],heroShots[i][2]-cameraPos[1],0);

          if(frameGate == 0)
          {
            heroShots[i][1] -= 4;
          }
        }
        // A screen x past 128 or below -12 clears the whole row, freeing the slot.
        if(heroShots[i][1]-cameraPos[0] > 128 || heroShots[i][1]-cameraPos[0] < -HERO_SHOT_WIDTH)
        {
          heroShots[i][0] = 0;
          heroShots[i][1] = 0;
          heroShots[i][2] = 0;
          heroShots[i][3] = 0;

        }
        else
        {

          for(int j = 0; j < spriteCount; j++)
          {
            // Sprites already in states 3, 4, 6 or 7 are skipped, so one put into state 3 here or
            // state 4 by moveWithCollision is not hit again.
            if(sprites[j][5] != 0
                && sprites[j][4] != 3 && sprites[j][4] != 4
                && sprites[j][4] != 6 && sprites[j][4] != 7)
            {
              int extraHitHeight = 0;
              if(stage == 1 && level == 5)
              {
                extraHitHeight = 48;
              }
              if(stage == 2 && level == 5)
              {
                extraHitHeight = 48;
              }
              if(stage == 3 && (level == 4 || level == 6))
              {
                extraHitHeight = 48;
              }
              // Checked last, so 30 overrides the level-based 48.
              if(sprites[j][0] == 3)
              {
                extraHitHeight = 30;
              }
              // Both rectangles are in screen coordinates. The sprite box starts sprites[j][6] px
              // right of and 5 px below the sprite position and is 40 wide.
              if(containsRect(heroShots[i][1]-cameraPos[0],
                  heroShots[i][2]-cameraPos[1],
                  HERO_SHOT_WIDTH,
                  HERO_SHOT_HEIGHT,
                  sprites[j][1] + sprites[j][6] - cameraPos[0],
                  sprites[j][2]-cameraPos[1] + 5,
                  40,40+extraHitHeight))
              {
                sprites[j][4] = 3;
                hitTicks = 0;
                sprites[j][7] = 0;

                heroShots[i][0] = 0;
                heroShots[i][1] = 0;
                heroShots[i][2] = 0;
                heroShots[i][3] = 0;
                System.out.println("E_INJURED---------right");
                break;
              }
            }

          }
        }
      }
    }

  }

    private void drawEnemyBullets(Graphics graphics) {
        // Walks the whole array rather than enemyShotSlot. A slot is free when its type is 0.
        for (int index = 0; index < enemyShots.length; index++) {
            if (enemyShots[index][0] != 0) {
                if (enemyShots[index][3] == 0) {
                    // Drawing happens before the move, so the image shows the position at the
                    // start of this frame while the checks below use the moved position. Both
                    // direction branches use the same three-frame animation.
                    graphics.drawImage(enemy2Images[7 + animTick % 3], enemyShots[index][1] - cameraPos[0], enemyShots[index][2] - cameraPos[1], 0);
                    if (frameGate == 0) {
                        // Type 1 travels along its direction at 3 pixels per frame. Type 3, set by
                        // a reflection, climbs up and to the right at 4 per axis whatever its
                        // direction. Nothing moves while frameGate is nonzero, but bullets are
                        // still drawn and can still hit.
                        if (enemyShots[index][0] == 1) {
                            enemyShots[index][1] -= 3;
                        } else if (enemyShots[index][0] == 3) {
                            enemyShots[index][1] += 4;
                            enemyShots[index][2] -= 4;
                        }
                    }
                } else {
                    graphics.drawImage(enemy2Images[7 + animTick % 3], enemyShots[index][1] - cameraPos[0], enemyShots[index][2] - cameraPos[1], 0);
                    if (frameGate == 0) {
                        if (enemyShots[index][0] == 1) {
                            enemyShots[index][1] += 3;
                        } else if (enemyShots[index][0] == 3) {
                            enemyShots[index][1] += 4;
                            enemyShots[index][2] -= 4;
                        }
                    }
                }
                //飞出屏幕则清除
                if (enemyShots[index][1] - cameraPos[0] > 128 || enemyShots[index][1] - cameraPos[0] < 0) {
                    enemyShots[index][0] = 0;
                    enemyShots[index][1] = 0;
                    enemyShots[index][2] = 0;
                    enemyShots[index][3] = 0;
                }
                // State 5 is the hurt state set below, and while it lasts no bullet can hit again.
                // A hit copies the bullet's direction into hurtDirection and empties the slot.
                if (hero.state != 5) {
                    if (hero.state == 10) {
                        // In state 10 the hero's target box is 10 pixels narrower, 20 shorter and
                        // moved down 10. The whole 20 by 20 bullet box must fit inside it.
                        if (containsRect(enemyShots[index][1] - cameraPos[0], enemyShots[index][2] - cameraPos[1], 20, 20, playerPos[0] - cameraPos[0], playerPos[1] - cameraPos[1] + 10, playerWidth - 10,
                                playerHeight - 20)) {
                            hero.state = 5;
                            animFrame = 0;
                            jumpStep = 0;
                            hurtTicks = 0;
                            hurtDirection = enemyShots[index][3];
                            enemyShots[index][0] = 0;
                            enemyShots[index][1] = 0;
                            enemyShots[index][2] = 0;
                            enemyShots[index][3] = 0;
                            System.out.println("A_INJURED---------right");
                        }
                    } else if (hero.state == 14) {
                        //反弹子弹
                        if (containsRect(enemyShots[index][1] - cameraPos[0], enemyShots[index][2] - cameraPos[1], 20, 20, playerPos[0] - cameraPos[0], playerPos[1] - cameraPos[1], playerWidth * 2, playerHeight)) {
                            enemyShots[index][0] = 3;
                        }
                    } else if (containsRect(enemyShots[index][1] - cameraPos[0], enemyShots[index][2] - cameraPos[1], 20, 20, playerPos[0] - cameraPos[0], playerPos[1] - cameraPos[1], playerWidth, playerHeight)) {
                        hero.state = 5;
                        animFrame = 0;
                        jumpStep = 0;
                        hurtTicks = 0;
                        hurtDirection = enemyShots[index][3];
                        enemyShots[index][0] = 0;
                        enemyShots[index][1] = 0;
                        enemyShots[index][2] = 0;
                        enemyShots[index][3] = 0;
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
                    // loadLevel, so they share sprites and speed.
                    if (stage == 1 || stage == 3 && level == 4) {
                        graphics.drawImage(bossImages[8 + animTick % 3], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0);
                        if (frameGate == 0) {
                            bossBullets[index][1] -= 4;
                        }
                        hitW = 12;
                        hitH = 30;
                    }
                    if (stage == 2) {
                        if (bossBullets[index][0] != 3) {
                            int frameOffset = 0;
                            // Odd frames hit the default case and keep offset 0, so frames 0 to 5
                            // show images 7, 7, 8, 7, 15, 7.
                            switch (animTick % 6) {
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
                            graphics.drawImage(bossImages[7 + frameOffset], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1] - 20, 0);
                            if (frameGate == 0) {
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
                            graphics.drawImage(bossImages[9 + animTick % 2], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0);
                            graphics.drawImage(bossImages[11 + animTick % 3], bossBullets[index][1] - cameraPos[0] + 30, bossBullets[index][2] - cameraPos[1] + 20, 0);
                            if (frameGate == 0) {
                                bossBullets[index][1] -= 8;
                            }
                            hitW = 29;
                            hitH = 23;
                        }
                    }
                    if (stage == 3 && level == 6) {
                        if (bossBullets[index][0] != 3) {
                            graphics.drawImage(bossImages[7 + animTick % 2], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0);
                            if (frameGate == 0) {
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
                            drawSprite(graphics, bossImages[9], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0, 0, 11, 54, 1);
                            if (frameGate == 0) {
                                // This type falls straight down 6 pixels per frame and is only
                                // removed by the 230 pixel limit below.
                                bossBullets[index][2] += 6;
                            }
                            hitW = 7;
                            hitH = 39;
                        }
                    }
                } else {
                    if (stage == 1 || stage == 3 && level == 4) {
                        graphics.drawImage(bossImages[8 + animTick % 3], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0);
                        if (frameGate == 0) {
                            bossBullets[index][1] += 4;
                        }
                        hitW = 12;
                        hitH = 30;
                    }
                    if (stage == 2) {
                        if (bossBullets[index][0] != 3) {
                            int frameOffset = 0;
                            switch (animTick % 6) {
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
                            graphics.drawImage(bossImages[7 + frameOffset], bossBullets[index][1] - cameraPos[0] + 20, bossBullets[index][2] - cameraPos[1] - 20, 0);
                            if (frameGate == 0) {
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
                            drawSprite(graphics, bossImages[9 + animTick % 2], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0, 0, 40, 31, 2);
                            graphics.drawImage(bossImages[11 + animTick % 3], bossBullets[index][1] - cameraPos[0] - 10, bossBullets[index][2] - cameraPos[1] + 20, 0);
                            if (frameGate == 0) {
                                bossBullets[index][1] += 8;
                            }
                            hitW = 29;
                            hitH = 23;
                        }
                    }
                    if (stage == 3 && level == 6) {
                        if (bossBullets[index][0] != 3) {
                            drawSprite(graphics, bossImages[7 + animTick % 2], bossBullets[index][1] - cameraPos[0] + 20, bossBullets[index][2] - cameraPos[1], 0, 0, 60, 9, 2);
                            if (frameGate == 0) {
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
                            drawSprite(graphics, bossImages[9], bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], 0, 0, 11, 54, 1);
                            if (frameGate == 0) {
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
                if (bossBullets[index][2] - cameraPos[1] > 230) {
                    bossBullets[index][0] = 0;
                    bossBullets[index][1] = 0;
                    bossBullets[index][2] = 0;
                    bossBullets[index][3] = 0;
                }
                if (bossBullets[index][1] - cameraPos[0] > 256 || bossBullets[index][1] - cameraPos[0] < -128) {
                    bossBullets[index][0] = 0;
                    bossBullets[index][1] = 0;
                    bossBullets[index][2] = 0;
                    bossBullets[index][3] = 0;
                }
                if (hero.state != 5) {
                    if (hero.state == 10) {
                        if (rectsOverlap(bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1] + offsetY, hitW, hitH, playerPos[0] - cameraPos[0], playerPos[1] - cameraPos[1] + 10,
                                playerWidth - 10, playerHeight - 20)) {
                            hero.state = 5;
                            animFrame = 0;
                            jumpStep = 0;
                            hurtTicks = 0;
                            hurtDirection = bossBullets[index][3];
                            bossBullets[index][0] = 0;
                            bossBullets[index][1] = 0;
                            bossBullets[index][2] = 0;
                            bossBullets[index][3] = 0;
                            System.out.println("A_INJURED---------right");
                        }
                    } else if (hero.state == 14) {
                        //反弹子弹
                        if (rectsOverlap(bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1], hitW, hitH, playerPos[0] - cameraPos[0], playerPos[1] - cameraPos[1], playerWidth * 2, playerHeight)) {
                            bossBullets[index][0] = 4;
                        }
                    } else if (rectsOverlap(bossBullets[index][1] - cameraPos[0], bossBullets[index][2] - cameraPos[1] + offsetY, hitW, hitH, playerPos[0] - cameraPos[0], playerPos[1] - cameraPos[1], playerWidth / 2,
                            playerHeight)) {
                        hero.state = 5;
                        animFrame = 0;
                        jumpStep = 0;
                        hurtTicks = 0;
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
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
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
        for (int index = 0; index < platformCount; index++) {
            // Row layout is x, y, direction, type, offset. The offset runs between 0 and 23, one
            // tile, and is added to y for type 7 and to x for type 8.
            if (platforms[index][3] == 7) {
                int drawX = platforms[index][0] - cameraPos[0];
                int drawY = platforms[index][1] - cameraPos[1] + platforms[index][4];
                // Draw only when the 23 pixel tile may touch the 128 by 160 screen. Movement below
                // happens either way.
                if (drawX > -ENGINE_TILE_SIZE && drawY > -ENGINE_TILE_SIZE && drawX < 128 && drawY < 160) {
                    graphics.drawImage(stageTiles[15], drawX, drawY, 0);
                }
                if (platforms[index][2] == 2) {
                    platforms[index][4]++;
                } else if (platforms[index][2] == 1) {
                    platforms[index][4]--;
                }
                // Reversal tests equality, so the offset must start within 0 to 23 with a matching
                // direction, or it keeps moving forever. Platforms move whether or not frameGate
                // is 0.
                if (platforms[index][4] == ENGINE_TILE_SIZE || platforms[index][4] == 0) {
                    if (platforms[index][2] == 2) {
                        platforms[index][2] = 1;
                    } else {
                        platforms[index][2] = 2;
                    }
                }
            } else if (platforms[index][3] == 8) {
                int drawX = platforms[index][0] - cameraPos[0] + platforms[index][4];
                int drawY = platforms[index][1] - cameraPos[1];
                if (drawX > -ENGINE_TILE_SIZE && drawY > -ENGINE_TILE_SIZE && drawX < 128 && drawY < 160) {
                    graphics.drawImage(stageTiles[15], drawX, drawY, 0);
                }
                if (platforms[index][2] == 4) {
                    platforms[index][4]++;
                } else if (platforms[index][2] == 3) {
                    platforms[index][4]--;
                }
                if (platforms[index][4] == ENGINE_TILE_SIZE || platforms[index][4] == 0) {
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
    private void drawScene(Graphics graphics) {
        switch (stage) {
            case 0:
                drawStageScene(graphics);
                // A break inside try leaves the switch whether or not drawing throws. Exceptions
                // from drawing the hero are swallowed.
                try {
                    updatePlayer(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 1:
                drawWorld1Map(graphics);
                drawSprites(graphics);
                try {
                    drawItems(graphics);
                } catch (Exception ex) {}
                if (level == 5) {
                    drawBossBullets(graphics);
                }
                try {
                    updatePlayer(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 2:
                drawWorld2Map(graphics);
                drawSprites(graphics);
                try {
                    drawItems(graphics);
                } catch (Exception ex) {}
                if (level == 5) {
                    drawBossBullets(graphics);
                }
                try {
                    updatePlayer(graphics);
                } catch (Exception ex) {}
                try {
                    // The guide is drawn only on levels 1 and 4, after the hero so it covers it.
                    if (level != 1 && level != 4) {
                        break;
                    }
                    drawGuide(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 3:
                drawWorld3Map(graphics);
                drawSprites(graphics);
                try {
                    drawItems(graphics);
                } catch (Exception ex) {}
                if (level == 4 || level == 6) {
                    drawBossBullets(graphics);
                }
                try {
                    updatePlayer(graphics);
                } catch (Exception ex) {}
                //角色到达指定位置时闪烁提示
                if (level == 1 && playerPos[0] + 50 >= 92 && playerPos[0] + 50 <= 115 && playerPos[1] > (rowCount - 5) * ENGINE_TILE_SIZE && !bigMode && animTick % 4 < 2) {
                    graphics.drawImage(uiImages[47], toRelative(playerPos)[0] + 10, toRelative(playerPos)[1] - 10, 0);
                    graphics.drawImage(uiImages[30], toRelative(playerPos)[0] + 18, toRelative(playerPos)[1] + 8 - 10, 0);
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
                    drawBonusShots(graphics);
                } catch (Exception ex) {}
                try {
                    drawBonusHero(graphics);
                    break;
                } catch (Exception ex) {
                    break;
                }
            default:
                break;
        }
        // This runs for every world. One try covers all four calls, so an exception in
        // drawHeroShots also skips enemy bullets, the bubble and the HUD for that frame.
        try {
            drawHeroShots(graphics);
            drawEnemyBullets(graphics);
            drawBubble(graphics);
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
    private void initState() {
        hero.state = 0;
        hero.life = 0;
        animFrame = 0;
        jumpStep = 0;
        stage = 0;
        level = 1;
        heroShots = new int[5][4];
        heroShotSlot = 0;
        shotsLeft = 0;
        enemyShots = new int[5][4];
        enemyShotSlot = 0;
        bossBullets = new int[5][4];
        bossBulletSlot = 0;
        bigMode = false;
        transforming = false;
        timeCounter = 0;
        lastTime = 0L;
        maxLives = 4;
        lives = maxLives;
        transformCharges = 1;
        fallDistance = 0;
        hero.state = 0;
        hero.life = 4;
        hero.maxLife = 4;
        facing = 0;
        dialogueStep = 0;
        charStart = 0;
        charEnd = 0;
        linesScrolled = 0;
        textRevealing = true;
        pageFull = false;
    }

    /**
     * Refills lives to maxLives without touching any other state.
     */
    private void restoreLives() {
        lives = maxLives;
    }

    /**
     * Per-stage setup. Bullet arrays are left as they are. Enemies, platforms and bossImages are
     * rebuilt, so a stage without a boss holds no boss images.
     */
    private void loadLevel() {
        bossImages = null;
        playerPos[0] = 32;
        cameraPos[0] = 0;
        bigMode = false;
        bigModeTimer = 0;
        bossState = 0;
        hero.state = 0;
        fallDistance = 0;
        animFrame = 0;
        jumpStep = 0;
        bonusHeroState = 0;
        bonusRunStarted = false;
        hero.life = 4;
        hero.maxLife = 4;
        facing = 0;
        sprites = null;
        spriteCount = 0;
        if (stage == 99) {
            // The bonus world gets 35 sprite rows and 35 bonusShots rows; other worlds get 20 sprite rows.
            sprites = new int[35][14];
            bonusShots = new int[35][5];
            bonusShotSlot = 0;
            initBonusEnemies();
        } else {
            sprites = new int[20][14];
        }
        drops = null;
        drops = new int[10][4];
        dropCount = 0;
        // Default start height is one tile plus 11 pixels above the bottom row, measured to the
        // hero's top. With rowCount 10 this gives 230 - 29 - 23 - 11 = 167, and cameraPos[1] becomes
        // 230 - 160 = 70, so the view shows the bottom 160 pixels. rowCount must already hold the
        // new map's row count.
        playerPos[1] = rowCount * ENGINE_TILE_SIZE - playerHeight - ENGINE_TILE_SIZE - 11;
        cameraPos[1] = rowCount * ENGINE_TILE_SIZE - 160;
        // fallStartY keeps this default value. The later branches for worlds 0, 1 and 99 move
        // playerPos[1] 11 pixels lower without updating fallStartY.
        fallStartY = playerPos[1];
        if (stage == 0) {
            stageTiles = stage1Tiles;
            playerPos[1] = rowCount * ENGINE_TILE_SIZE - playerHeight - ENGINE_TILE_SIZE;
            dialogText = readDialogue("dialoge.txt", "democ0", "UTF-8");
            dialogChars = dialogText.toCharArray();
            resetTextState();
        }
        if (stage == 1) {
            stageTiles = stage1Tiles;
            playerPos[1] = rowCount * ENGINE_TILE_SIZE - playerHeight - ENGINE_TILE_SIZE;
            if (level == 5) {
                bossImages = loadImageSheet("/boss1.img", -1);
                // The boss goes in slot 0 at x 115. With rowCount 10 its y is 230 - 64 - 23 = 143.
                // Only columns 0 to 12 of the 14 are set.
                sprites[spriteCount][0] = 10;
                sprites[spriteCount][1] = 115;
                sprites[spriteCount][2] = rowCount * ENGINE_TILE_SIZE - 64 - ENGINE_TILE_SIZE;
                sprites[spriteCount][3] = 0;
                sprites[spriteCount][4] = 1;
                sprites[spriteCount][5] = 1;
                sprites[spriteCount][6] = 0;
                sprites[spriteCount][7] = 0;
                sprites[spriteCount][8] = 6;
                sprites[spriteCount][9] = 0;
                sprites[spriteCount][10] = 0;
                sprites[spriteCount][11] = 20;
                sprites[spriteCount][12] = 0;
                spriteCount++;
            }
        }
        if (stage == 2) {
            stageTiles = stage2Tiles;
            switch (level) {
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
                    // match. With rowCount 30, stage 3 puts the hero at 21 * 23 - 29 - 11 = 443 and
                    // the camera at 22 * 23 - 160 = 346, which is 97 pixels down the screen.
                    playerPos[1] = (rowCount - 9) * ENGINE_TILE_SIZE - playerHeight - 11;
                    cameraPos[1] = (rowCount - 8) * ENGINE_TILE_SIZE - 160;
                    break;
                case 4:
                    platforms = null;
                    platforms = new int[11][5];
                    playerPos[1] = (rowCount - 19) * ENGINE_TILE_SIZE - playerHeight - 11;
                    cameraPos[1] = (rowCount - 17) * ENGINE_TILE_SIZE - 160;
                    break;
                case 5:
                    platforms = null;
                    bossImages = loadImageSheet("/boss2.img", -1);
                    sprites[spriteCount][0] = 11;
                    sprites[spriteCount][1] = 115;
                    sprites[spriteCount][2] = rowCount * ENGINE_TILE_SIZE - 48 - ENGINE_TILE_SIZE - 11;
                    sprites[spriteCount][3] = 0;
                    sprites[spriteCount][4] = 1;
                    sprites[spriteCount][5] = 1;
                    sprites[spriteCount][6] = 0;
                    sprites[spriteCount][7] = 0;
                    sprites[spriteCount][8] = 8;
                    sprites[spriteCount][9] = 0;
                    sprites[spriteCount][10] = 0;
                    sprites[spriteCount][11] = 20;
                    sprites[spriteCount][12] = 0;
                    spriteCount++;
                    break;
                default:
                    break;
            }
            // platformCount starts at 0 in every world-2 stage, and stage 5 has no platform array.
            // Other worlds keep the previous platforms.
            platformCount = 0;
        }
        if (stage == 3) {
            stageTiles = stage3Tiles;
            if (level == 4) {
                // Reuses world 1's boss sprites and type 10, and drawBossBullets treats this stage
                // like world 1.
                bossImages = loadImageSheet("/boss1.img", -1);
                sprites[spriteCount][0] = 10;
                sprites[spriteCount][1] = 115;
                sprites[spriteCount][2] = (rowCount - 2) * ENGINE_TILE_SIZE - 64 + 4;
                sprites[spriteCount][3] = 0;
                sprites[spriteCount][4] = 1;
                sprites[spriteCount][5] = 1;
                sprites[spriteCount][6] = 0;
                sprites[spriteCount][7] = 0;
                sprites[spriteCount][8] = 6;
                sprites[spriteCount][9] = 0;
                sprites[spriteCount][10] = 0;
                sprites[spriteCount][11] = 20;
                sprites[spriteCount][12] = 0;
                spriteCount++;
            }
            if (level == 6) {
                bossImages = loadImageSheet("/boss3.img", -1);
                sprites[spriteCount][0] = 12;
                sprites[spriteCount][1] = 115;
                sprites[spriteCount][2] = (rowCount - 2) * ENGINE_TILE_SIZE - 59 + 4;
                sprites[spriteCount][3] = 0;
                sprites[spriteCount][4] = 1;
                sprites[spriteCount][5] = 1;
                sprites[spriteCount][6] = 0;
                sprites[spriteCount][7] = 0;
                sprites[spriteCount][8] = 10;
                sprites[spriteCount][9] = 0;
                sprites[spriteCount][10] = 0;
                sprites[spriteCount][11] = 20;
                sprites[spriteCount][12] = 0;
                spriteCount++;
            }
        }
        if (stage == 99) {
            // The bonus world starts at the left map edge instead of x 32.
            playerPos[0] = 0;
            playerPos[1] = rowCount * ENGINE_TILE_SIZE - playerHeight - ENGINE_TILE_SIZE;
        }
    }

		// sprites[i]: 0 type, 1 x, 2 y, 3 facing, 4 action, 5 visibility (0 off screen, 1 visible, 2 gone),
		// 6 x offset, 7 frame, 9 attack flag, 12 hit timer, 13 splash count
		private void drawSprites(Graphics g)
		{
			int x, y;
			for (int i=0; i<spriteCount; ++i)
			{
				x=sprites[i][1]+sprites[i][6]-cameraPos[ 0];
				y=sprites[i][2]				   -cameraPos[ 1];
				// Visibility 2 is final: such a sprite is never drawn or updated again in this
				// loop.
				if (sprites[i][5]==2) continue;
				//視野範囲外的画面 or 精灵存活狀態
				if (stage==3 || level==5)
				{
					if (stage==3 && level!=4 && level!=6 && sprites[i][5]!=2)
					{
						// The window is the 128 px wide screen plus 84 px on each side (-84..212),
						// and -42..160 vertically.
						if (x< 212 && x>-84 && y<160 && y>-42) sprites[i][5]=1;
						else
						{
							sprites[i][5]=0;
							// A sprite in action 4 that leaves the window is marked gone for good
							// instead of merely off screen.
							if (sprites[i][4]==4) sprites[i][5]=2;
						}
						// Off-screen sprites skip both drawing and the frame advance, so their
						// animation resumes where it stopped.
						if (sprites[i][5]==0) continue;
					}
				}
				else
				{
					if (sprites[i][5]==2) continue;
					if (x<212 && x>-84 && y<160 && y>-42) sprites[i][5]=1;
					else
					{
						sprites[i][5]=0;
						if (sprites[i][4]==4) sprites[i][5]=2;
					}
					if (sprites[i][5]==0) continue;
				}
				// Each type has its own image array and a fixed source size. Type 1 is 42x42, 2 is
				// 31x31, 3 is 51x51, 10 is 52x64 and 11 is 48x48. Type 12 takes its width from
				// spriteAnimWidths with height 59.
				switch (sprites[i][0])
				{
				case 1:
					switch (sprites[i][4])
					{
					case 0:
						// spriteAnimFrames and spriteAnimWidths are fields shared by all sprites.
						// Actions that do not assign them keep the tables set by the previous
						// sprite, and the frame advance below uses that length.
						spriteAnimFrames   =enemy1IdleFrames;
						spriteAnimWidths  =enemy1IdleWidths;
						break;
					case 1:
						spriteAnimFrames   =enemy1WalkFrames;
						spriteAnimWidths  =enemy1WalkWidths;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							System.out.println("SOLDIERS_ATK_FRAME");
							spriteAnimFrames   =enemy1AttackFrames;
							spriteAnimWidths  =enemy1AttackWidths;
							// Finishing this attack animation puts the hero into state 5 without
							// any overlap test. hurtDirection takes the attacker's facing.
							if (sprites[i][7]+1 >= enemy1AttackFrames.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								if (hero.state!=5)
								{
									hero.state=5;
									animFrame=0;
									jumpStep=0;
									hurtTicks=0;
									hurtDirection=sprites[i][3];
								}
							}
							// From frame 2 on, an extra image is drawn in front of the attacker:
							// 25 px left when facing 0, otherwise 40 px right.
							if (sprites[i][7]>=2)
							{
								if (sprites[i][3]==0)
									drawSprite(g, (enemy1Images[8]), x-25, (y+12), 0, 0, 42, 42, sprites[i][3]);
								else
									drawSprite(g, (enemy1Images[8]), x+40, (y+12), 0, 0, 42, 42, sprites[i][3]);
							}
						}
						else
						{
							spriteAnimFrames   =enemy1IdleFrames;
							spriteAnimWidths  =enemy1IdleWidths;
						}
						break;
					case 3:
						drawSprite(g, (enemy1Images[6]), x, y, 0, 0, 42, 42, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+20, y   , 0, 0, 21, 13, sprites[i][3]);
						// Column 13 caps the overlay image at 3 drawn frames per sprite. Nothing
						// in this method resets it.
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y, 0);
							++sprites[i][13];
						}
						break;
					case 4:
						// After the hit timer passes 20, the body is drawn only on every third
						// tick, so it blinks.
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (enemy1Images[7]), x, y, 0, 0, 42, 42, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (enemy1Images[7]), x, y, 0, 0, 42, 42, sprites[i][3]);
						}
						drawSprite(g, (itemImages[10+(animTick%2)]), x+20, y+10, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y+10, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y+10, 0);
							++sprites[i][13];
						}
						break;
					}
					// Any exception from the frame lookup or draw is swallowed, so the sprite
					// simply goes undrawn that tick.
					try{
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
						drawSprite(g, (enemy1Images[spriteAnimFrames[sprites[i][7]]]), x, y, 0, 0, 42, 42, sprites[i][3]);
					}
					catch (Exception e)
					{
					}
					if (frameGate==0)
					{
						// The frame advances only on ticks where frameGate is 0. Type 1 wraps any
						// frame at or past the last index; for a 4-entry table it runs 0,1,2,3,0.
						if (sprites[i][7]!=0 && sprites[i][7]+1>=spriteAnimFrames.length)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 2:
					switch (sprites[i][4])
					{
					case 0:
						spriteAnimFrames   =enemy2IdleFrames;
						spriteAnimWidths  =enemy2IdleWidths;
						break;
					case 1:
						spriteAnimFrames   =enemy2WalkFrames;
						spriteAnimWidths  =enemy2WalkWidths;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							System.out.println("EUNUCHS_ATK_FRAME");
							spriteAnimFrames   =enemy2ShootFrames;
							spriteAnimWidths  =enemy2ShootWidths;
							if (sprites[i][7]+1 >= enemy2ShootFrames.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								// The shot buffer is a ring. If the slot at enemyShotSlot is
								// still in use, this shot is dropped and the index does not move.
								if (enemyShots[enemyShotSlot][0]==0)
								{
									enemyShots[enemyShotSlot][0]=1;
									enemyShots[enemyShotSlot][1]=sprites[i][1]+sprites[i][6];
									enemyShots[enemyShotSlot][2]=sprites[i][2]+4;
									enemyShots[enemyShotSlot][3]=sprites[i][3];
									++enemyShotSlot;
									if (enemyShotSlot>=enemyShots.length) enemyShotSlot=0;
								}
							}
						}
						else
						{
							spriteAnimFrames   =enemy2IdleFrames;
							spriteAnimWidths  =enemy2IdleWidths;
						}
						break;
					case 3:
						drawSprite(g, (enemy2Images[5]), x, y, 0, 0, 31, 31, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+15, y-5, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y  , 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+20, y  , 0);
							++sprites[i][13];
						}
						break;
					case 4:
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (enemy2Images[6]), x, y, 0, 0, 31, 31, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (enemy2Images[6]), x, y, 0, 0, 31, 31, sprites[i][3]);
						}
						drawSprite(g, (itemImages[10+(animTick%2)]), x+15, y, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y+10, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y+10, 0);
							++sprites[i][13];
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (enemy2Images[spriteAnimFrames[sprites[i][7]]]), x, y, 0, 0, 31, 31, sprites[i][3]);
					
					if (frameGate==0)
					{
						// Unlike type 1, this wraps only when frame+1 is an exact multiple of the
						// table length.
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%spriteAnimFrames.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 3:
					switch (sprites[i][4])
					{
					case 0:
						spriteAnimFrames   =enemy3IdleFrames;
						spriteAnimWidths  =enemy3IdleWidths;
						break;
					case 1:
						spriteAnimFrames   =enemy3WalkFrames;
						spriteAnimWidths  =enemy3WalkWidths;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							spriteAnimFrames   =enemy3JumpFrames;
							spriteAnimWidths  =enemy3JumpWidths;
							// jump arc: rise during the first half, fall during the second
							if (frameGate==0)
							if (sprites[i][7]>=2)
							{
								// Frames from 2 up to length/2-1 rise 4 px per step, and frames
								// below length-2 fall 4 px per step. Each step also moves 4 px
								// forward, and facing 0 moves left. With length 10 the sprite
								// rises 3 steps and falls 3, so it lands at its start height. With
								// length 11 it falls 4 steps and ends 4 px lower.
								if (sprites[i][7]<(enemy3JumpFrames.length/2))
								{
									if (sprites[i][3]==0)
										sprites[i][1]-=4;
									else
										sprites[i][1]+=4;
									sprites[i][2]-=4;
								}
								else if (sprites[i][7]<enemy3JumpFrames.length-2)
								{
									if (sprites[i][3]==0)
										sprites[i][1]-=4;
									else
										sprites[i][1]+=4;
									sprites[i][2]+=4;
								}
								else if (sprites[i][7]==enemy3JumpFrames.length-1)
								{
									// On the last frame the jump ends in the stand action, and the
									// facing flips between 0 and 2.
									sprites[i][9]=0;
									sprites[i][7]=0;
									sprites[i][4]=0;
									System.out.println("E_ATTACK_STAND_FRAME");
									if (sprites[i][3]==2)
									{
										sprites[i][3]=0;
									}
									else
									{
										sprites[i][3]=2;
									}
								}
							}
							// Contact only counts on frames 3 and 4. Hero state 10 is tested with
							// a box shifted by (10,20) and 20 px shorter.
							if (sprites[i][7]>2&&sprites[i][7]<=4&&frameGate==0)
							{
								if (hero.state!=5)
								{
									if (hero.state==10)
									{
										if (rectsOverlap(sprites[i][1]+sprites[i][6] +10, sprites[i][2] , 31, 25, playerPos[0]+10, playerPos[1]+20, playerWidth-10, playerHeight-20))
										{
											hero.state=5;
											animFrame=0;
											jumpStep=0;
											hurtTicks=0;
											hurtDirection=sprites[i][3];
										}
									}
									else
									{
										if (rectsOverlap(sprites[i][1]+sprites[i][6] +10, sprites[i][2] , 31, 41, playerPos[0], playerPos[1], playerWidth-10, playerHeight))
										{
											hero.state=5;
											animFrame=0;
											jumpStep=0;
											hurtTicks=0;
											hurtDirection=sprites[i][3];
										}
									}
								}
							}
						}
						else
						{
							spriteAnimFrames   =enemy3IdleFrames;
							spriteAnimWidths  =enemy3IdleWidths;
						}
						break;
					case 3:
						drawSprite(g, (enemy3Images[7]), x, y, 0, 0, 51, 51, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+25, y+15, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y+30, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y+30, 0);
							++sprites[i][13];
						}
						break;
					case 4:
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (enemy3Images[8]), x, y, 0, 0, 51, 51, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (enemy3Images[8]), x, y, 0, 0, 51, 51, sprites[i][3]);
						}
						drawSprite(g, (itemImages[10+(animTick%2)]), x+25, y+25, 0, 0, 21, 13, sprites[i][3]);
						if (sprites[i][13]<3)
						{
							if (sprites[i][3]==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y+40, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y+40, 0);
							++sprites[i][13];
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (enemy3Images[spriteAnimFrames[sprites[i][7]]]), x, y, 0, 0, 51, 51, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%spriteAnimFrames.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 10:
					switch (sprites[i][4])
					{
					case 0:
						spriteAnimFrames   =boss1IdleFrames;
						spriteAnimWidths  =boss1IdleWidths;
						break;
					case 1:
						spriteAnimFrames   =boss1WalkFrames;
						spriteAnimWidths  =boss1WalkWidths;
						break;
					case 2:
						if (sprites[i][9]==1)
						{
							spriteAnimFrames   =boss1StrikeFrames;
							spriteAnimWidths  =boss1StrikeWidths;
							if (sprites[i][7]+1 >= boss1StrikeFrames.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								
								int strikeOffsetX=0;
								if (sprites[i][3]==0)
									strikeOffsetX=-10;
								else
									strikeOffsetX=36;
								// The strike box is 26x64, placed 10 px left when facing 0 or 36
								// px right otherwise. It uses column 1 without the column 6
								// offset.
								if (rectsOverlap(sprites[i][1]+strikeOffsetX, sprites[i][2], 26, 64, playerPos[0], playerPos[1], playerWidth, playerHeight))
								{
									hero.state=5;
									animFrame=0;
									jumpStep=0;
									hurtTicks=0;
									boss1ShiftX=0;
									hurtDirection=sprites[i][3];
								}
								// After the strike resolves, the sprite drops to action 1.
								sprites[i][4]=1;
							}
							// lunge frames shift the sprite forward
							if (sprites[i][3]==0)
							{
								// boss1ShiftX is a shared field that shifts the next body draw. It
								// is set to -18 or 18 on image 5, back to 0 on image 4, and
								// otherwise keeps its last value.
								if (boss1StrikeFrames[sprites[i][7]]==4)
								{
									boss1ShiftX=0;
								}
								else if (boss1StrikeFrames[sprites[i][7]]==5)
								{
									boss1ShiftX=-18;
								}
							}
							else
							{
								if (boss1StrikeFrames[sprites[i][7]]==4)
								{
									boss1ShiftX=0;
								}
								else if (boss1StrikeFrames[sprites[i][7]]==5)
								{
									boss1ShiftX=18;
								}
							}
						}
						else
						{
							spriteAnimFrames   =boss1IdleFrames;
							spriteAnimWidths  =boss1IdleWidths;
						}
						break;
					case 3:
						drawSprite(g, (bossImages[6]), x, y, 0, 0, 52, 64, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+25, y+20, 0, 0, 21, 13, sprites[i][3]);
						// Types 10 to 12 count overlay frames in the shared field bossHitOverlayCount
						// rather than in column 13. They pick the overlay side from facing.
						if (bossHitOverlayCount<3)
						{
							if (facing==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y+30, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y+30, 0);
							++bossHitOverlayCount;
						}
						break;
					case 4:
						// Once the hit timer reaches 38 the body is no longer drawn, while the
						// overlay may still be.
						if (sprites[i][12]<38)
						{
							if (sprites[i][12]>20)
							{
								if (animTick%3==0)
									drawSprite(g, (bossImages[6]), x, y, 0, 0, 52, 64, sprites[i][3]);
							}
							else
							{
								drawSprite(g, (bossImages[6]), x, y, 0, 0, 52, 64, sprites[i][3]);
							}
							drawSprite(g, (itemImages[10+(animTick%2)]), x+25, y+20, 0, 0, 21, 13, sprites[i][3]);
						}
						if (bossHitOverlayCount<3)
						{
							if (facing==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+10, y+30, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y+30, 0);
							++bossHitOverlayCount;
						}
						break;
					case 5:
						if (sprites[i][9]==1)
						{
							spriteAnimFrames   =boss1LaserFrames;
							spriteAnimWidths  =boss1LaserWidths;
							if (sprites[i][7]+1 >= boss1LaserFrames.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								boss1ShiftX=0;
								sprites[i][4]=0;
								// The laser buffer is a ring: a shot is only placed in a free
								// slot. A non-zero facing spawns it 50 px further right.
								if (bossBullets[bossBulletSlot][0]==0)
								{
									bossBullets[bossBulletSlot][0]=1;
									if (sprites[i][3]==0)
										bossBullets[bossBulletSlot][1]=sprites[i][1]+sprites[i][6];
									else
										bossBullets[bossBulletSlot][1]=sprites[i][1]+sprites[i][6]+50;
									bossBullets[bossBulletSlot][2]=sprites[i][2]+35;
									bossBullets[bossBulletSlot][3]=sprites[i][3];
									++bossBulletSlot;
									if (bossBulletSlot>=bossBullets.length)
										bossBulletSlot=0;
								}
							}
							if (sprites[i][3]==0)
							{
								if (boss1LaserFrames[sprites[i][7]]==4)
									boss1ShiftX=0;
								else if (boss1LaserFrames[sprites[i][7]]==5 || boss1LaserFrames[sprites[i][7]]==7)
									boss1ShiftX=-18;
							}
							else if (boss1LaserFrames[sprites[i][7]]==4)
								boss1ShiftX=0;
							else if (boss1LaserFrames[sprites[i][7]]==5 || boss1LaserFrames[sprites[i][7]]==7)
								boss1ShiftX=18;
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (bossImages[spriteAnimFrames[sprites[i][7]]]), x+boss1ShiftX, y, 0, 0, 52, 64, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%spriteAnimFrames.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 11:
					switch (sprites[i][4])
					{
					case 0:
						spriteAnimFrames   =boss2IdleFrames;
						spriteAnimWidths  =boss2IdleWidths;
						break;
					case 1:
						spriteAnimFrames   =boss2WalkFrames;
						spriteAnimWidths  =boss2WalkWidths;
						break;
					case 3:
						drawSprite(g, (bossImages[14]), x, y, 0, 0, 48, 48, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+20, y, 0, 0, 21, 13, sprites[i][3]);
						if (bossHitOverlayCount<3)
						{
							if (facing==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+20, y, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y, 0);
							++bossHitOverlayCount;
						}

						break;
					case 4:
					if (sprites[i][12]>20)
					{
						if (animTick%3==0)
							drawSprite(g, (bossImages[14]), x, y, 0, 0, 48, 48, sprites[i][3]);
					}
					else
					{
						drawSprite(g, (bossImages[14]), x, y, 0, 0, 48, 48, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+20, y, 0, 0, 21, 13, sprites[i][3]);
					}
					if (bossHitOverlayCount<3)
					{
						if (facing==0)
							g.drawImage((itemImages[13+(animTick%2)]), x+20, y, 0);
						else
							g.drawImage((itemImages[13+(animTick%2)]), x+30, y, 0);
						++bossHitOverlayCount;
					}
					break;
					case 5:
					if (sprites[i][9]==1)
					{
						spriteAnimFrames   =boss2ShotFrames;
						spriteAnimWidths  =boss2ShotWidths;
						if (sprites[i][7]+1>=boss2ShotFrames.length)
						{
							sprites[i][9]=0;
							sprites[i][7]=0;
							sprites[i][4]=0;
							if (bossBullets[bossBulletSlot][0]==0)
							{
								bossBullets[bossBulletSlot][0]=1;
								bossBullets[bossBulletSlot][1]=sprites[i][1]+sprites[i][6];
								bossBullets[bossBulletSlot][2]=sprites[i][2]+20;
								bossBullets[bossBulletSlot][3]=sprites[i][3];
								++bossBulletSlot;
								if (bossBulletSlot>=bossBullets.length)
									bossBulletSlot=0;
							}
						}
					}
					break;
					case 6:
					if (sprites[i][9]==1)
					{
						spriteAnimFrames   =boss2BarrageFrames;
						spriteAnimWidths  =boss2BarrageWidths;
						// A type-3 laser is queued at each loop start of the animation, at x 128
						// or 0 by facing. boss2BarrageTicks counts draws, not animation steps, so the
						// attack ends after 31 calls.
						if (sprites[i][7]%boss2BarrageFrames.length==0 && bossBullets[bossBulletSlot][0]==0)
						{
							bossBullets[bossBulletSlot][0]=3;
							if (sprites[i][3]==0)
								bossBullets[bossBulletSlot][1]=128;
							else
								bossBullets[bossBulletSlot][1]=0;
							bossBullets[bossBulletSlot][2]=sprites[i][2]+20;
							bossBullets[bossBulletSlot][3]=sprites[i][3];
							++bossBulletSlot;
							if (bossBulletSlot>=bossBullets.length)
								bossBulletSlot=0;
						}
						++boss2BarrageTicks;
						if (boss2BarrageTicks>30)
						{
							boss2BarrageTicks=0;
							sprites[i][9]=0;
							sprites[i][4]=0;
						}
					}
					break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
					drawSprite(g, (bossImages[spriteAnimFrames[sprites[i][7]]]), x, y, 0, 0, 48, 48, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%spriteAnimFrames.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				case 12:
					switch (sprites[i][4])
					{
					case 0:
						spriteAnimFrames   =boss3IdleFrames;
						spriteAnimWidths  =boss3IdleWidths;
						break;
					case 1:
						spriteAnimFrames   =boss3WalkFrames;
						spriteAnimWidths  =boss3WalkWidths;
						break;
					case 3:
						drawSprite(g, (bossImages[11]), x, y, 0, 0, 54, 59, sprites[i][3]);
						drawSprite(g, (itemImages[10+(animTick%2)]), x+30, y   , 0, 0, 21, 13, sprites[i][3]);
						if (bossHitOverlayCount<3)
						{
							if (facing==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+20, y, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y, 0);
							++bossHitOverlayCount;
						}
						break;
					case 4:
						if (sprites[i][12]>20)
						{
							if (animTick%3==0)
								drawSprite(g, (bossImages[11]), x, y, 0, 0, 54, 59, sprites[i][3]);
						}
						else
						{
							drawSprite(g, (bossImages[11]), x, y, 0, 0, 54, 59, sprites[i][3]);
							drawSprite(g, (itemImages[10+(animTick%2)]), x+30, y   , 0, 0, 21, 13, sprites[i][3]);
						}
						if (bossHitOverlayCount<3)
						{
							if (facing==0)
								g.drawImage((itemImages[13+(animTick%2)]), x+20, y, 0);
							else
								g.drawImage((itemImages[13+(animTick%2)]), x+30, y, 0);
							++bossHitOverlayCount;
						}
						break;
					case 5:
						if (sprites[i][9]==1)
						{
							spriteAnimFrames   =boss3ShotFrames;
							spriteAnimWidths  =boss3ShotWidths;
							if (sprites[i][7]+1>=boss3ShotFrames.length)
							{
								sprites[i][9]=0;
								sprites[i][7]=0;
								sprites[i][4]=0;
								if (bossBullets[bossBulletSlot][0]==0)
								{
									bossBullets[bossBulletSlot][0]=1;
									bossBullets[bossBulletSlot][1]=sprites[i][1]+sprites[i][6];
									bossBullets[bossBulletSlot][2]=sprites[i][2]+30;
									bossBullets[bossBulletSlot][3]=sprites[i][3];
									++bossBulletSlot;
									if (bossBulletSlot>=bossBullets.length)
										bossBulletSlot=0;
								}
							}
						}
						break;
					case 6:
						if (sprites[i][9]==1)
						{
							int offsetX=0;
							if (sprites[i][3]==0)
								offsetX=-15;
							else
								offsetX=-40;
							// boss3RainPhase, boss3RainTimer and boss3RainOffsetY are fields shared by
							// every sprite rather than stored per sprite.
							switch (boss3RainPhase)
							{
							case 0:
								spriteAnimFrames   =boss3RainFrames;
								spriteAnimWidths  =boss3RainWidths;
								if ((sprites[i][7]+1)%boss3RainFrames.length==0)
								{
									++boss3RainPhase;
									sprites[i][7]=0;
								}
								break;
							case 1:
								// Phases 1 and 2 hold a fixed 2-entry pose, with 74 used as the
								// source width below.
								spriteAnimFrames   =new int[]{6, 6};
								spriteAnimWidths  =new int[]{74, 74};
								g.drawImage((bossImages[9+(animTick%2)]), x+51+offsetX, y-53+13, 0);
								++boss3RainTimer;
								// Phase 1 lasts 9 draws, alternating images 9 and 10.
								if (boss3RainTimer>8)
								{
									boss3RainTimer=0;
									++boss3RainPhase;
								}
								break;
							case 2:
								spriteAnimFrames   =new int[]{6, 6};
								spriteAnimWidths  =new int[]{74, 74};
								g.drawImage((bossImages[9]), x+51+offsetX, y-53+13, 0);
								// The falling image starts at y-47 and moves 16 px up the screen
								// per draw. Once boss3RainOffsetY passes -64 (after 5 draws) it
								// restarts. Four such passes end the attack.
								g.drawImage((bossImages[9]), x+51+offsetX, y-60+boss3RainOffsetY+13, 0);
								boss3RainOffsetY-=16;
								if (boss3RainOffsetY<-64)
								{
									boss3RainOffsetY=0;
									++boss3RainTimer;
									if (boss3RainTimer>3)
									{
										boss3RainTimer=0;
										boss3RainPhase=0;
										// rain shots across the player's position
										for (int j=0; j<4; j++)
										{
											bossBullets[j][0]=3;
											bossBullets[j][1]=playerPos[0]+64-j*36+5;
											bossBullets[j][2]=0;
											bossBullets[j][3]=sprites[i][3];
										}
										sprites[i][9]=0;
										sprites[i][4]=0;
									}
								}
								break;
							}
						}
						break;
					case 7:
						switch (boss3TeleportPhase)
						{
						case 0:
							spriteAnimFrames   =new int[]{12, 12, 12, 12};
							spriteAnimWidths  =new int[]{74, 74, 74, 74};
							// The shared frame advance wraps frame 3 to 0, so phase 1 plays its 4
							// frames from the start.
							if (sprites[i][7]>=spriteAnimFrames.length-1)
								++boss3TeleportPhase;
							break;
						case 1:
							// reappear behind the player, kept inside the map
							if (facing==0)
							{
								sprites[i][3]=2;
								if (playerPos[0]-46>0)
									sprites[i][1]=playerPos[0]-46;
								else
									sprites[i][1]=0;
							}
							else
							{
								sprites[i][3]=0;
								if (playerPos[0]+playerWidth+46<columns*ENGINE_TILE_SIZE-54)
									sprites[i][1]=playerPos[0]+46;
								else
									sprites[i][1]=columns*ENGINE_TILE_SIZE-54;
							}
							spriteAnimFrames   =new int[]{12, 12, 12, 12};
							spriteAnimWidths  =new int[]{74, 74, 74, 74};
							if (sprites[i][7]>=spriteAnimFrames.length-1)
							{
								boss3TeleportPhase=0;
								sprites[i][4]=0;
							}
							break;
						}
						break;
					}
					if (sprites[i][4]!=3&&sprites[i][4]!=4)
						drawSprite(g, (bossImages[spriteAnimFrames[sprites[i][7]]]), x, y, 0, 0, spriteAnimWidths[sprites[i][7]], 59, sprites[i][3]);
					if (frameGate==0)
					{
						if (sprites[i][7]!=0 && (sprites[i][7]+1)%spriteAnimFrames.length==0)
							sprites[i][7]=0;
						else
							++sprites[i][7];
					}
					break;
				}
			}
        // Resets the clip to the full 128x160 area before returning.
        g.setClip(0,0,128,160);
    }

    // 实体更新逻辑
    private void updateEntities() {
        // Advances every active sprite by one tick. Most types share these states: 0 idle, 1 walk,
        // 2, 5 and 6 attack, 3 hit, 4 dying. Each state change also resets the animation frame
        // (row 7) to 0.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][5] != 0) {
                // Facing 0 looks left (-20); any other facing looks right (+20).
                if (sprites[i][3] == 0) { lookAheadX = -20;
                } else { lookAheadX = 20; }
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
                                    this.aiTicks = 0;
                                } else {
                                    // Without a sighting, the ghost waits 20 ticks, then turns
                                    // around and walks.
                                    this.aiTicks++;
                                    if (this.aiTicks == 20) {
                                        sprites[i][4] = 1;
                                        sprites[i][7] = 0;
                                        this.aiTicks = 0;
                                        if (sprites[i][3] == 2) { sprites[i][3] = 0; } else { sprites[i][3] = 2; }
                                    }
                                }
                                break;
                            case 1:
                                // The step is tested 20 px ahead (lookAheadX) against tiles and the
                                // map edges. The right edge is columns * 23 - 20, e.g. 900 for 40
                                // columns. A blocked step only turns the ghost around; it does not
                                // move on that tick.
                                if (hitsTile(new int[]{sprites[i][1] + sprites[i][6] + lookAheadX, sprites[i][2]}, 20, 42, 0, 20, 2, 0) ||
                                    sprites[i][1] + sprites[i][6] + lookAheadX < 0 ||
                                    sprites[i][1] + sprites[i][6] + lookAheadX > columns * ENGINE_TILE_SIZE - 20) {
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
                                // (hitTicks 0): 4 px, +4 when facing is 0 and -4 otherwise,
                                // and 1 hp off.
                                if (hitTicks == 0) {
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
                                        hitTicks = 0;
                                        score += 100;
                                    }
                                }
                                // The hit state lasts 11 ticks (counter 0 through 10), then the
                                // sprite returns to idle with the counter cleared.
                                hitTicks++;
                                if (hitTicks > 10) {
                                    sprites[i][13] = 0;
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    hitTicks = 0;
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
                                    this.aiTicks = 0;
                                } else {
                                    this.aiTicks++;
                                    if (this.aiTicks == 20) {
                                        sprites[i][4] = 1;
                                        sprites[i][7] = 0;
                                        this.aiTicks = 0;
                                        if (sprites[i][3] == 2) { sprites[i][3] = 0; } else { sprites[i][3] = 2;}
                                    }
                                }
                                break;
                            case 1:
                                if (hitsTile(new int[]{sprites[i][1] + sprites[i][6] + lookAheadX, sprites[i][2]}, 5, 40, 0, 20, 2, 0) ||
                                    sprites[i][1] + sprites[i][6] + lookAheadX < 0 ||
                                    sprites[i][1] + sprites[i][6] + lookAheadX > columns * ENGINE_TILE_SIZE - 20) {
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
                                if (hitTicks == 0) {
                                    if (facing == 0) { sprites[i][6] += 4; }
                                    else { sprites[i][6] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        hitTicks = 0;
                                        score += 150;
                                    }
                                }
                                hitTicks++;
                                if (hitTicks > 10) {
                                    sprites[i][13] = 0;
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    hitTicks = 0;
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
                                    this.aiTicks = 0;
                                } else {
                                    this.aiTicks++;
                                    if (this.aiTicks == 20) {
                                        sprites[i][4] = 1;
                                        sprites[i][7] = 0;
                                        this.aiTicks = 0;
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
                                    sprites[i][1] + sprites[i][6] > columns * ENGINE_TILE_SIZE - 51) {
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
                                if (hitTicks == 0) {
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        hitTicks = 0;
                                        score += 300;
                                    }
                                }
                                hitTicks++;
                                if (hitTicks > 10) {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    hitTicks = 0;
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
                                this.aiTicks++;
                                if (this.aiTicks == 2) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.aiTicks = 0;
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
                                    if(sprites[i][1] < columns * ENGINE_TILE_SIZE - 52){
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
                                        this.aiTicks = 0;
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }
                                } else {
                                    // Facing right, the gap is measured from the boss's right
                                    // edge, with the boss taken as 52 px wide.
                                    if (playerPos[0] - sprites[i][1] - 52 <= 8) {
                                        sprites[i][4] = 2;
                                        sprites[i][7] = 0;
                                        this.aiTicks = 0;
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }

                                }
                                this.aiTicks++;
                                if (this.aiTicks == 10) {
                                    this.aiTicks = 0;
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
                                if (hitTicks == 0) {
                                    // Boss knockback moves the anchor x itself.
                                    if (facing == 0) { sprites[i][1] += 4; }
                                    else { sprites[i][1] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        hitTicks = 0;
                                        score += 500;
                                    }
                                }
                                hitTicks++;
                                // Recovery returns the boss to idle and clears aiTicks, so the 2-tick
                                // wait starts over.
                                if (hitTicks > 10) {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    this.aiTicks = 0;
                                    hitTicks = 0;
                                    bossHitOverlayCount = 0;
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
                                    this.bossHitOverlayCount = 0;
                                    saveProgress();
                                }
                                break;
                            case 5:
                                // State 5 uses the same attack timer as state 2, and also clears
                                // aiTicks when it fires.
                                if(sprites[i][9] == 0){
                                    if (sprites[i][11] == 1 * 20) {
                                        sprites[i][9] = 1;
                                        sprites[i][11] = 0;
                                        sprites[i][7] = 0;
                                        this.aiTicks = 0;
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
                                this.aiTicks++;
                                if (this.aiTicks == 2) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.aiTicks = 0;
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
                                    if(sprites[i][1] < columns * ENGINE_TILE_SIZE - 48){
                                        sprites[i][1]+=2;
                                    }else sprites[i][3] = 0;
                                }

                                if (sprites[i][3] == 0) {
                                    // Up close it always picks state 5. At hp 4 or less, one time
                                    // in four it picks state 6 instead.
                                    if (sprites[i][1] - playerPos[0] - playerWidth <= 12) {
                                        sprites[i][4] = 5;
                                        sprites[i][7] = 0;
                                        this.aiTicks = 0;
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
                                        this.aiTicks = 0;
                                        if (sprites[i][8] <= 4 && Math.abs(random.nextInt() % 4) == 1) {
                                            sprites[i][4] = 6;
                                            sprites[i][7] = 0;
                                        }
                                        if (sprites[i][3] == 0) { sprites[i][1] += 2; } else { sprites[i][1] -= 2; }
                                    }

                                }
                                this.aiTicks++;
                                if (this.aiTicks == 10) {
                                    this.aiTicks = 0;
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
                                if (hitTicks == 0) {
                                    if (facing == 0) { sprites[i][1] += 4; }
                                    else { sprites[i][1] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        hitTicks = 0;
                                        score += 800;
                                    }
                                }
                                hitTicks++;
                                if (hitTicks > 10) {
                                    sprites[i][4] = 0;
                                    sprites[i][7] = 0;
                                    hitTicks = 0;
                                    this.aiTicks = 0;
                                    bossHitOverlayCount = 0;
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
                                    this.bossHitOverlayCount = 0;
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
                                this.aiTicks++;
                                if (this.aiTicks == 5) {
                                    sprites[i][4] = 1;
                                    sprites[i][7] = 0;
                                    this.aiTicks = 0;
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
                                    if(sprites[i][1] < columns * ENGINE_TILE_SIZE - 48){
                                        sprites[i][1]+=2;
                                    }else sprites[i][3] = 0;
                                }

                                // Within 12 px the boss stops and returns to state 0 instead of
                                // attacking.
                                if (sprites[i][3] == 0) {
                                    if (sprites[i][1] - playerPos[0] - playerWidth <= 12) {
                                        this.aiTicks = 0;
                                        sprites[i][4] = 0;
                                        sprites[i][7] = 0;
                                    }
                                } else {
                                    if (playerPos[0] - sprites[i][1] - 52 <= 12) {
                                        this.aiTicks = 0;
                                        sprites[i][4] = 0;
                                        sprites[i][7] = 0;
                                    }
                                }
                                this.aiTicks++;
                                if (this.aiTicks == 20) {
                                    this.aiTicks = 0;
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
                                if (hitTicks == 0) {
                                    if (facing == 0) { sprites[i][1] += 4; }
                                    else { sprites[i][1] -= 4; }
                                    System.out.println("Ao!Shit");
                                    sprites[i][8]--;
                                    if (sprites[i][8] <= 0) {
                                        sprites[i][4] = 4;
                                        sprites[i][7] = 0;
                                        hitTicks = 0;
                                        score += 1000;
                                    }
                                }
                                hitTicks++;
                                if (hitTicks > 10) {
                                    // After a hit the final boss goes to state 7. No case in this
                                    // switch handles 7, so this method leaves it there.
                                    sprites[i][4] = 7;
                                    sprites[i][7] = 0;
                                    hitTicks = 0;
                                    this.aiTicks = 0;
                                    bossHitOverlayCount = 0;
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
                                    npcImages = new Image[2];
                                    npcImages[0] = null;
                                    npcImages[1] = loadImage("/mama.png");
                                    dialogText = readDialogue("dialoge.txt", "over0", "UTF-8");
                                    dialogChars = dialogText.toCharArray();
                                    resetTextState();
                                    this.screenState = 23;
                                    stopMusic();
                                    this.bossHitOverlayCount = 0;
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
    
	
    /**
     * A counts as touching B only when A's whole height lies inside B widened by 23 px above and
     * below. Direction 0 tests A's right edge against B's left, with tolerance px of slack; any
     * other direction tests A's left edge against B's right.
     */
    private static boolean checkOverlap(int tolerance, int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh, int direction)
    {
        //纵向须重叠 (上下各留23像素余量)
        if(by-23< ay && by+ bh+23> ay+ ah)
        {
            if (0 == direction)
            {
	            if(bx - tolerance <= ax+aw
	                && bx+ bw  >  ax+aw)
	            return true;
            }
            else
            {
                if(bx+bw+ tolerance  >=ax
    	            && bx < ax)
                return true;
            }
            return false;
        }
        return false;
    }
	
	private void drawItems(Graphics g)
    {
	for (int i = 0; i < dropCount; i++)
    {
	    //只画在屏幕范围内的物品
	    if(drops[i][1]-cameraPos[0]<=128 && drops[i][1]-cameraPos[0]>=-30)
	    {
	        g.drawImage(this.itemImages[12], drops[i][1] - cameraPos[0], drops[i][2] - cameraPos[1], 0);
	        if (this.stage == 0 && dropInReach ) 
	        {
	        	if(animTick%4<2){
	        		g.drawImage(this.uiImages[47], drops[i][1]+3 - cameraPos[0], drops[i][2]-20 - cameraPos[1], 0);
	        		g.drawImage(this.uiImages[33], drops[i][1]+10 - cameraPos[0], drops[i][2]-12 - cameraPos[1], 0);
	        	}
	        }
	    }
    }	
	}
	
	private void drawBubble(Graphics g){
		if(bubbleActive){
			
			// Frames 0..4 rise 4 px per frame, e.g. frame 3 is drawn 22 px above the player.
			// bubbleType must be at least 2 while active.
			if(bubbleFrame>=0 && bubbleFrame<=4){
				if(!bigMode){
					g.drawImage(this.itemImages[bubbleType - 2], this.playerPos[0] - cameraPos[0]+10, this.playerPos[1] - cameraPos[1]-10-bubbleFrame*4, 0);
				}else{
				    g.drawImage(this.itemImages[bubbleType - 2], this.playerPos[0] - cameraPos[0]+30, this.playerPos[1] - cameraPos[1]-10-bubbleFrame*4, 0);
				}
				bubbleFrame++;
				return;
			}
			if(bubbleFrame>=5){
				if(!bigMode){
				    g.drawImage(this.itemImages[bubbleSequence[bubbleFrame-5]], this.playerPos[0] - cameraPos[0]+10, this.playerPos[1] - cameraPos[1]-15, 0);
				}else{
				    g.drawImage(this.itemImages[bubbleSequence[bubbleFrame-5]], this.playerPos[0] - cameraPos[0]+30, this.playerPos[1] - cameraPos[1]-15, 0);	
				}
				bubbleFrame++;
				// Frames 5..10 index bubbleSequence[0..5]. After frame 10 the counter is 11, so
				// 11-5=6>5 ends the bubble.
				if(bubbleFrame-5>5)//画完6张气泡
	            {
					bubbleActive=false;
					bubbleFrame=0;
					bubbleType=0;
					// Clearing the trigger flag lets this drop fire a bubble again.
					drops[bubbleDropIndex][3]=0;
	            }
			}
		}
	}


    //给予道具效果
    private  void applyUpgrade(int itemType)
    {
    	switch(itemType)
    	{
    	case	4:
    	{
			// maxLives is the life cap here. Lives never go above it.
			if (lives >=maxLives)
			break;
			lives =lives +1;
			break;
    	}
    	case	5:
    	{
			// Adds 3 while at most 99, so it can reach 102.
			if(shotsLeft>99){
				    break;
			}
			shotsLeft+=3;
			break;
    	}
    	case	6:
    	{
			if (lives >=maxLives)
			break;
			lives = maxLives;
			break;
    	}
    	case	7:
    	{
			// Ammo can reach 100.
			if(transformCharges >99){
			    break;
			}
			transformCharges++;
			break;
    	}
    	case	8:
    	{
			// The life cap grows one at a time up to 7.
			if(maxLives>=7){
				    break;
			}
			maxLives++;
			break;
    	}
    	default:
    		break;
    	}
    }
    
    //画面板: 平铺底图后画边框与四角
    private  void drawPanel(Graphics g,  int nLeft, int nTop, int nWidth,
	        int nHeight){
		// One extra 64 px block covers the remainder, e.g. width 100 gives 2 blocks. The 5 px
		// inset clip keeps the tiles inside the border.
		int nWidthBlock = nWidth / 64 + 1;
		int nEdgeCountX = nWidth / 16 + 1;
		int nHeightBlock = nHeight / 64 + 1;
		int nEdgeCountY = nHeight / 16 + 1;
			
		g.setClip(nLeft + 5, nTop + 5, nWidth -10,
					nHeight -10);				
		
		for (int i = 0; i < nWidthBlock; i++)
		{
			for (int j = 0; j < nHeightBlock; j++)
			{
				g.drawImage( this.uiImages[16], nLeft+i*64, nTop+j*64, 0);
			}
		}
		
		// Restores the full 128x160 screen clip before the border is drawn.
		g.setClip(0, 0, 128, 160);
		// Edge pieces start 16 px in, which leaves the corners free. Width 100 gives 7-3=4 pieces.
		for (int i = 0; i < nEdgeCountX-3; i++) {
				g.drawImage( this.uiImages[13], nLeft	+ 16 + i * 16, nTop + 4, 0);
				g.drawImage( this.uiImages[13], nLeft + 16 + i * 16, nTop + nHeight - 7, 0);							
		}
	
		for (int i = 0; i < nEdgeCountY-3; i++)
		{
			g.drawImage( this.uiImages[14], nLeft + 3, nTop + 16 +i * 16, 0);
			g.drawImage( this.uiImages[14], nLeft + nWidth - 6, nTop + 16 + i * 16, 0);
		}
	
		g.drawImage( this.uiImages[12], nLeft, nTop, 0);
		drawSprite(g, this.uiImages[12], nLeft + nWidth - 40, nTop, 0, 0, 40, 40, 2);
		drawSprite(g,  this.uiImages[12], nLeft, nTop + nHeight - 40, 0, 0, 40, 40, 1);
		drawSprite(g,  this.uiImages[12], nLeft + nWidth - 40, nTop + nHeight - 40, 0, 0, 40, 40, 3);
		
	}
	
	//读取排行榜
	private void loadTopScores() {
		int i;
        scoreTable.loadScores();
        int length = this.scoreArray.length;
        i = 0;
        // scoreTable.scores must hold at least as many entries as scoreArray.
        while (i < length)
        {
            this.scoreArray[i] = scoreTable.scores[i];
            i++;            
        } 
	}
	
	//更新榜单
	private void commitScore(){	
		insertScore();
		for (int i = 0; i < scoreTable.scores.length; i++)
        {
			scoreTable.scores[i] = this.scoreArray[i];
        }
        scoreTable.saveScores();
	}
	
	//把当前分数插入降序排行
	private void insertScore()
    {
		int i = 0;
		// Stops at the first entry not above the score, so a tie goes ahead of the equal entry.
		// Example: [90,70,50,30,10] with 60 gives i=2 and [90,70,60,50,30].
		while (i < this.scoreArray.length && this.scoreArray[i] > this.score){
			i += 1;
		}
		// Only the first five slots take a new score. Shifting down drops the last entry.
		if (i < 5){
			int j;
			for (j = this.scoreArray.length - 1; j > i; --j){
				this.scoreArray[j] = this.scoreArray[j - 1];
			}
			this.scoreArray[i] = this.score;
		}
    }
	
	//读取游戏进度
	private void loadProgress(){
		RecordStore rs;
		try{
			rs = RecordStore.openRecordStore("CHAPTER1228", true);
    		if (rs.getNumRecords() > 0 )
    		{
    			// Record 1 is the first record ever added by saveProgress. Fields are read in the
    			// order they are written there: stage, level, score, maxLives.
    			byte progressData[] = rs.getRecord(1);
    			DataInputStream is =  new DataInputStream(  new ByteArrayInputStream(progressData)); 
    	        this.stage = is.readInt();
    	        this.level = is.readInt();
    	        this.score = is.readInt();
    	        this.maxLives = is.readInt();
    		}	    		
	    	rs.closeRecordStore();		    		  
		}catch (Exception e){
			//Can not load rms
        	e.printStackTrace();
		}
	}
	
	//保存游戏进度
	private void saveProgress(){
		RecordStore rs = null;
		try{
			// The ranking is rewritten only when the score beats the fifth entry.
			if(score>scoreArray[4]){
				this.commitScore();
			}
			
	    	rs = RecordStore.openRecordStore("CHAPTER1228", true);
	    	ByteArrayOutputStream  bo = new ByteArrayOutputStream();
	    	DataOutputStream output = new DataOutputStream(bo);
	    	output.writeInt(this.stage);
	    	output.writeInt(this.level);		    	
	    	output.writeInt(this.score);	
	    	output.writeInt(this.maxLives);	
	    	
	    	if(rs.getNumRecords() > 0  ){
	    		rs.setRecord(1, bo.toByteArray(), 0, bo.toByteArray().length);
	    	}else{
	    		rs.addRecord(bo.toByteArray(), 0, bo.toByteArray().length);
	    	}			    	
	    	
		}catch ( Exception e ){
			//Can not save rms
        	e.printStackTrace();
		}finally{
			try{
				rs.closeRecordStore();
			}catch (Exception e){
			}
		}		    	 
	}
	

	private void drawHud(Graphics g){
		g.drawImage(this.uiImages[44], 2, 2, 0);
		
		if (bigMode)
		{
		g.setColor(0xFF0000);
		g.fillRect(this.toRelative(this.playerPos)[0] + playerWidth/2,
            this.toRelative(this.playerPos)[1] + 10, (24 - bigModeTimer/20), 2);    //大型状态时画一个红色长条
		}
		//画生命上限与当前生命
		for ( int i = 0; i < this.maxLives; i++ ){
			g.drawImage(this.uiImages[45], 30 + 14 * i, 5, 0);
		}
	
		// Filled lives are drawn over the empty cap slots at the same x, so lives must not exceed
		// maxLives.
		for ( int i = 0; i < this.lives; i++ ){
			g.drawImage(this.uiImages[46], 30 + 14 * i, 5, 0);
		}
		
		g.drawImage(this.itemImages[3] , 30 ,  20, 0);
		drawNumber(g, String.valueOf(shotsLeft), this.uiImages, 75, 25, 15, 0);
	
		g.drawImage(this.itemImages[5] , 75 ,  22, 0);
		drawNumber(g, String.valueOf(transformCharges), this.uiImages, 125, 25, 15, 0);
	
		drawNumber(g, String.valueOf(score), this.uiImages,
	        45, 150, 9, 28);
		
		g.drawImage(this.uiImages[17], 112, 146+animTick%4, 0);
	}

	//数字右对齐画在x左侧, 每位用font[def + 数字]
	private static void drawNumber(Graphics g, String sNum, Image [] font, int x, int y, int space, int glyphBase){
		char[] digits = sNum.toCharArray();
	
		for(int i = digits.length - 1; i >= 0; i--)
		{
		 	// Subtracting 48 maps '0'..'9' to 0..9, so sNum should hold digits only. The last
		 	// digit ends space px left of x. Example: "42" at x 75, space 15 puts '2' at 60 and
		 	// '4' at 45. Anchor 20 is TOP|LEFT.
		 	g.drawImage(font[digits[i] - 48 + glyphBase], x - space
		    * (digits.length - i),
		    y, 20);
		}
	
	}
	
	private void beginLoading(){
		animTick = 0;
	}
	
	
	
	private void checkStageAdvance(){
        // columns*23 is the map width in px. The level ends when the player's right side reaches
        // it, e.g. 100 columns and width 29 give x 2271.
        if (this.stage == 0 && this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth)
        {
            this.stage = 1;
            // screenState is set before saving, and stage 0 keeps its current level.
            this.screenState = 11;
            saveProgress();
            return;
        }
        
		if (this.stage==1)
		{
		    // Level 5 of stage 1 never advances here.
		    if (this.level == 5)
		    {
		        return;
		    }
		    if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth)
		    {
		        this.level = this.level + 1;
		        this.screenState = 11;
		        saveProgress();
		    }
		}
		
		if (this.stage==2)
		{
		    switch (this.level){
		    	case 1:
		    		if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth
		    			&& this.playerPos[1]<115)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();			    			
		    		}
		    		break;
		    			
		    	case 2:
		    		if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth
		    			&& this.playerPos[1]<184)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();
		    		}
		    		break;
		    		
		    	case 3:
		    		// This level ends at the bottom rows instead, with a 10 px earlier x
		    		// threshold.
		    		if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth-10
		    			&& this.playerPos[1]>(this.rowCount-3)*ENGINE_TILE_SIZE-10)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();
		    		}
		    		break;
		    		
		    	case 4:
		    		if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth
		    			&& this.playerPos[1]<161)
		    		{
		    			this.level = this.level + 1;
		    			this.screenState = 11;
		    			saveProgress();
		    		}
		    		break;		    		
		    }			
		}
		
		if (this.stage==3)
		{
		    // Levels 4 and 6 of stage 3 never advance here.
		    if (this.level==4)
		    {
		        return;
		    }
		    
		    if (this.level==6)
		    {
		        return;
		    }
		    
		    if (this.level==5)
		    {
		        if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth
		        	&& this.playerPos[1]<115)
		        {
		            this.level = this.level + 1;
		            this.screenState = 11;
		            saveProgress();
		        }
		    } 
		    else     
			{
			    if (this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth)
			    {
			        this.level = this.level + 1;
			        this.screenState = 11;
			        saveProgress();
			    }					    
			} 
		}
		
        if (this.stage == 99 && this.playerPos[0]>=this.columns*ENGINE_TILE_SIZE-this.playerWidth)
        {
            // Stage 99 hands over to stage 3, starting again at level 1.
            this.stage = 3;
            this.level = 1;
            this.screenState = 11;
            saveProgress();
            return;
        }
	}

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
                    // The title sheet is loaded while this logo is shown. titleImages[16], [17] and
                    // [18] are used by later screens, so this screen must come before them.
                    if (titleImages == null) {
                        titleImages = loadImageSheet("/title.img", -1);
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
                    // uiImages, so this load must happen before those screens are reached.
                    if (uiImages == null) {
                        uiImages = loadImageSheet("/ui.img", -1);
                    }
                    if (currentTime - lastTime >= 1000L) {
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
                    drawMainMenu(g);
                    // The title track starts once, and clearing musicStarted elsewhere makes the next
                    // screen start its own track.
                    if (!musicStarted) {
                        playMusic("title", -1);
                        musicStarted = true;
                    }
                    break;
                }
                case 4: {
                    g.drawImage(titleImages[18], 0, 0, 0);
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
                    g.drawString(volumeNames[musicVolume / 30], 87, 81, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u58f0\u97f3", 32, 80, Graphics.LEFT | Graphics.TOP);
                    g.drawString(volumeNames[musicVolume / 30], 86, 80, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 5: {
                    g.drawImage(titleImages[18], 0, 0, 0);
                    drawPanel(g, 0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    String title = "\u6e38\u620f\u5e2e\u52a9";
                    g.drawString(title, (128 - g.getFont().stringWidth(title)) / 2, 10, Graphics.LEFT | Graphics.TOP);
                    // The result of drawTextPage decides which prompt icon is drawn below. When it
                    // is false, the icon bobs down by 0 to 3 pixels.
                    this.textDone = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 30, 113, 120, -1, false);
                    if (this.textDone) {
                        g.drawImage(uiImages[17], 57, 146, Graphics.LEFT | Graphics.TOP);
                        // frameGate selects which tick counter drives the icon animation.
                        if (frameGate == 0) {
                            drawSprite(g, uiImages[17], 57, animTick % 4, 0, 0, 14, 14, 1);
                        } else {
                            drawSprite(g, uiImages[17], 57, pauseTick % 4, 0, 0, 14, 14, 1);
                        }
                    } else if (frameGate == 0) {
                        g.drawImage(uiImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(uiImages[17], 57, 146 + pauseTick % 4, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 6: {
                    g.drawImage(titleImages[18], 0, 0, 0);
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
                    // Phases 0 to 3 draw the same layout and differ only in which storyImages
                    // entry is shown, so storyImages needs at least storyPage + 1 images. Any
                    // other phase leaves only the black fill.
                    switch (storyPage) {
                        case 0:
                            g.drawImage(storyImages[storyPage], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.textDone = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(uiImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(uiImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 1:
                            g.drawImage(storyImages[storyPage], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.textDone = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(uiImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(uiImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 2:
                            g.drawImage(storyImages[storyPage], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.textDone = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(uiImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(uiImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            g.drawImage(storyImages[storyPage], 6, 6, Graphics.LEFT | Graphics.TOP);
                            drawPanel(g, 0, 80, 128, 80);
                            g.setColor(0xFFFFFF);
                            this.textDone = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)8, (byte)10, 10, 87, 113, 73, -1, false);
                            g.drawImage(uiImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(uiImages[11], 112 + animTick % 4, 146, Graphics.LEFT | Graphics.TOP);
                            break;
                    }
                    break;
                }
                case 8: {
                    try {
                        // When transforming is set, only the transformation is drawn. Entity
                        // updates, scrolling and the stage check wait until it clears.
                        if (!transforming) {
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
                            scrollLookDown();
                            checkStageAdvance();
                        } else {
                            drawTransformation(g);
                        }
                        // The bonus timer counts only frames where frameGate is 0. On the 481st
                        // such frame big mode ends, both timers reset, and fallStartY is taken from
                        // playerPos[1].
                        if (bigMode && frameGate == 0) {
                            if (frameGate == 0) {
                                bigModeTimer++;
                            }
                            if (bigModeTimer > 480) {
                                bigMode = false;
                                bigModeTimer = 0;
                                fallDistance = 0;
                                fallStartY = playerPos[1];
                            }
                        }
                        if (!musicStarted) {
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
                            musicStarted = true;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    break;
                }
                case 9: {
                    if (!transforming) {
                        drawScene(g);
                    } else {
                        drawTransformation(g);
                    }
                    drawPanel(g, 22, 35, 90, 105);
                    // The pause menu has four rows. Row 1 is the sound row at y 70 and has a label
                    // plus a value image. The other rows sit at y = 50 + 20 * i, so row 0 is at
                    // 50, row 2 at 90 and row 3 at 110.
                    for (int i = 0; i < 4; i++) {
                        if (menuIndex == i) {
                            if (menuIndex == 1) {
                                g.drawImage(uiImages[19], 37, 70, Graphics.LEFT | Graphics.TOP);
                                if (muted == 0) {
                                    // Highlighted value images start at 36 and the plain ones at
                                    // 37, with two per musicVolume step. For example, musicVolume 60
                                    // uses 40 when highlighted and 41 when not. A nonzero
                                    // muted replaces them with 26 and 27.
                                    g.drawImage(uiImages[36 + musicVolume / 30 * 2], 82, 70, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    g.drawImage(uiImages[26], 82, 70, Graphics.LEFT | Graphics.TOP);
                                }
                                g.setColor(0xFFFFFF);
                                if (pauseTick % 6 <= 2) {
                                    g.fillTriangle(75, 78, 82, 74, 82, 82);
                                    g.fillTriangle(101, 78, 94, 74, 94, 82);
                                } else {
                                    g.drawLine(75, 78, 82, 78);
                                    g.drawLine(101, 78, 94, 78);
                                }
                            } else {
                                // Highlighted row images are uiImages[18 + i] and plain ones are
                                // uiImages[22 + i]. Row 1 uses 19 and 23 directly.
                                g.drawImage(uiImages[18 + menuIndex], 42, 70 + menuIndex * 20 - 20, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (i == 1) {
                            g.drawImage(uiImages[23], 37, 70, Graphics.LEFT | Graphics.TOP);
                            if (muted == 0) {
                                g.drawImage(uiImages[37 + musicVolume / 30 * 2], 82, 70, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(uiImages[27], 82, 70, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            g.drawImage(uiImages[22 + i], 42, 70 + i * 20 - 20, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    break;
                }
                case 0xB: {
                    // Loading is split into one step per paint, so the loading screen is shown
                    // between heavy loads. The titleImages[16] and titleImages[17] artwork
                    // alternates from step to step.
                    switch (screenStep) {
                        case 0: {
                            // Step 0 repeats until the fade reports that it is complete. Only then
                            // does it draw the first loading screen and start loading.
                            if (drawFadeStep(g, true)) {
                                g.drawImage(titleImages[16], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                                g.setColor(0xFFFFFF);
                                String loadingText = "\u52a0\u8f7d\u4e2d...";
                                g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                                screenStep++;
                                beginLoading();
                            }
                            return;
                        }
                        case 1: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(titleImages[17], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0xFFFFFF);
                            String loadingText = "\u52a0\u8f7d\u4e2d...";
                            g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                            // When returning to the menu, the stage sheets are dropped and memory
                            // is reclaimed before the title sheet is reloaded, then the step jumps
                            // straight to 4. actorImages is kept on this path.
                            if (returnToTitle) {
                                stageTiles = null;
                                stage1Tiles = null;
                                stage2Tiles = null;
                                stage3Tiles = null;
                                bossImages = null;
                                itemImages = null;
                                enemy1Images = null;
                                enemy2Images = null;
                                enemy3Images = null;
                                System.gc();
                                Thread.sleep(50L);
                                titleImages = loadImageSheet("/title.img", -1);
                                musicStarted = false;
                                screenStep = 4;
                                return;
                            }
                            // After a game over, every sheet including actorImages is dropped.
                            // Progress, speed and the stage are then rebuilt from scratch before
                            // restartFromSave is cleared.
                            if (restartFromSave) {
                                stageTiles = null;
                                stage1Tiles = null;
                                stage2Tiles = null;
                                stage3Tiles = null;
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
                                restoreLives();
                                loadStage();
                                restartFromSave = false;
                            } else {
                                loadStage();
                            }
                            screenStep++;
                            return;
                        }
                        case 2: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(titleImages[16], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0xFFFFFF);
                            String loadingText = "\u52a0\u8f7d\u4e2d...";
                            g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                            // The actor sheet is loaded only if it is missing, so the copy kept
                            // from an earlier load is reused.
                            if (actorImages == null) {
                                actorImages = loadImageSheet("/actor.img", -1);
                            }
                            screenStep++;
                            return;
                        }
                        case 3: {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(titleImages[17], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
                            g.setColor(0xFFFFFF);
                            String loadingText = "\u52a0\u8f7d\u4e2d...";
                            g.drawString(loadingText, (128 - g.getFont().stringWidth(loadingText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                            // These slots are cleared on every load. Only stage 0 refills
                            // npcImages, and only stage 2 levels 1 and 4 refill guideImages.
                            // Screens 0x17 and 0xC draw npcImages[1] and so depend on stage 0
                            // having loaded it.
                            npcImages[0] = null;
                            npcImages[1] = null;
                            guideImages[0] = null;
                            guideImages[1] = null;
                            switch (stage) {
                                case 0:
                                    npcImages[0] = loadImage("/ma.png");
                                    npcImages[1] = loadImage("/mama.png");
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
                                            guideImages[0] = loadImage("/yh1.png");
                                            guideImages[1] = loadImage("/yh2.png");
                                            guidePath = guidePathLevel1;
                                            guideY = 0;
                                            guideX = 0;
                                            guideNode = 0;
                                            guideMoving = false;
                                        } else if (level == 4) {
                                            guideImages[0] = loadImage("/yh1.png");
                                            guideImages[1] = loadImage("/yh2.png");
                                            guidePath = guidePathLevel4;
                                            guideY = 0;
                                            guideX = 0;
                                            guideNode = 0;
                                            guideMoving = false;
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
                            // Clearing musicStarted makes the gameplay screen start the stage track on
                            // its first frame.
                            musicStarted = false;
                            System.gc();
                            loadLevel();
                            screenStep++;
                            break;
                        }
                        // The last step fades out over either the main menu or the scene.
                        // When the fade completes, screenStep is reset for the next load and the
                        // screen switches to gameplay, or to the main menu when returnToTitle
                        // is set.
                        case 4:
                            if (returnToTitle) {
                                drawMainMenu(g);
                                musicStarted = false;
                            } else {
                                drawScene(g);
                                musicStarted = false;
                            }
                            if (drawFadeStep(g, false)) {
                                screenStep = 0;
                                screenState = 8;
                                if (returnToTitle) {
                                    screenState = 3;
                                    musicStarted = false;
                                    returnToTitle = false;
                                }
                            }
                            return;
                        default:
                            return;
                    }
                    return;
                }
                case 20: {
                    g.drawImage(titleImages[18], 0, 0, 0);
                    drawPanel(g, 0, 0, 128, 160);
                    g.setColor(0xFFFFFF);
                    String title = "\u6e38\u620f\u5173\u4e8e";
                    g.drawString(title, (128 - g.getFont().stringWidth(title)) / 2, 10, Graphics.LEFT | Graphics.TOP);
                    // Same layout as the help page, but drawTextPage receives 6 where the help
                    // page passes 8.
                    this.textDone = drawTextPage(g, dialogText, (byte)10, (byte)8, (byte)6, (byte)10, 10, 30, 113, 120, -1, false);
                    if (this.textDone) {
                        g.drawImage(uiImages[17], 57, 146, Graphics.LEFT | Graphics.TOP);
                        drawSprite(g, uiImages[17], 57, animTick % 4, 0, 0, 14, 14, 1);
                    } else {
                        g.drawImage(uiImages[17], 57, 146 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 0x16: {
                    switch (screenStep) {
                        case 0:
                            // Step 0 fades out. Step 1 then stays on the two-choice prompt, and any
                            // other step value is forced back to 1.
                            if (drawFadeStep(g, true)) {
                                screenStep = 1;
                            }
                            return;
                        case 1:
                            g.setColor(0x000000);
                            g.fillRect(0, 0, 128, 160);
                            g.setColor(0xFFFFFF);
                            g.drawImage(gameOverImages[2], 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                            // The animated button alternates between gameOverImages[0] and [1] on
                            // every tick.
                            g.drawImage(gameOverImages[animTick % 2], 64, 90, Graphics.VCENTER | Graphics.HCENTER);
                            g.drawString("\u662f", 0, 140, 0);
                            g.drawString("\u5426", 128 - g.getFont().stringWidth("\u5426"), 140, 0);
                            // The inverse of the other screens: the track plays once while
                            // musicStarted is true, and the flag is then cleared. The next screen
                            // that tests !musicStarted therefore starts its own track. Here
                            // playMusic receives 1 where the other tracks pass -1.
                            if (musicStarted) {
                                playMusic("die", 1);
                                musicStarted = false;
                            }
                            return;
                        default:
                            screenStep = 1;
                            return;
                    }
                }
                case 0x17: {
                    // Once endingPage passes 5, only the final image and caption are shown.
                    // Before that, the portrait alternates with the timer's parity, showing
                    // npcImages[1] on even values and uiImages[44] on odd ones.
                    if (endingPage > 5) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 128, 160);
                        g.drawImage(endingImage, 8, 8, Graphics.LEFT | Graphics.TOP);
                        g.setColor(0xFFFFFF);
                        String gameOverText = "\u5267    \u7ec8";
                        g.drawString(gameOverText, (128 - g.getFont().stringWidth(gameOverText)) / 2, 120, Graphics.LEFT | Graphics.TOP);
                        return;
                    }
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 160);
                    if (endingPage % 2 == 0) {
                        g.drawImage(npcImages[1], 99, 30, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawImage(uiImages[44], 12, 25, Graphics.LEFT | Graphics.TOP);
                    }
                    drawPanel(g, 10, 50, 110, 80);
                    g.setColor(0xFFFFFF);
                    this.textDone = drawTextLines(g, dialogChars, (byte)6, (byte)4, 18, 58, 16, 16);
                    g.drawImage(uiImages[17], 57, 120 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(uiImages[11], 102 + animTick % 4, 120, Graphics.LEFT | Graphics.TOP);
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
                    g.drawImage(npcImages[1], 100, 30, Graphics.LEFT | Graphics.TOP);
                    drawPanel(g, 10, 50, 110, 80);
                    g.setColor(0xFFFFFF);
                    this.textDone = drawTextLines(g, dialogChars, (byte)6, (byte)4, 18, 58, 16, 16);
                    g.drawImage(uiImages[17], 57, 120 + animTick % 4, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(uiImages[11], 102 + animTick % 4, 120, Graphics.LEFT | Graphics.TOP);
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

    private void initBonusEnemies() {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rowCount; y++) {
                int cell = cells[y][x];
                // The top byte of a cell holds its object type and the low 24 bits hold the tile,
                // so cells must be filled before this runs.
                int spawnType = (cell >> 24) & 0xFF;

                if (spawnType != 0) {
                    switch (spawnType) {
                    // Type 1 spawns a sprite 23 px per cell and 19 px above its cell; sprites
                    // needs a free row at spriteCount for each one.
                    case 1:
                        sprites[spriteCount][0] = 1;
                        sprites[spriteCount][1] = x * ENGINE_TILE_SIZE;
                        sprites[spriteCount][2] = y * ENGINE_TILE_SIZE - 19;
                        sprites[spriteCount][3] = 0;
                        sprites[spriteCount][4] = 0;
                        sprites[spriteCount][5] = 1;
                        sprites[spriteCount][6] = 0;
                        sprites[spriteCount][7] = 0;
                        sprites[spriteCount][8] = 2;
                        sprites[spriteCount][9] = 0;
                        sprites[spriteCount][10] = 0;
                        sprites[spriteCount][11] = 20;
                        sprites[spriteCount][12] = 20;
                        spriteCount++;
                        
                        // Clearing the type byte keeps the tile and stops a later call from
                        // spawning the same sprite again.
                        cells[y][x] = (cell & 0x00ffffff);
                        break;
                    }
                }
            }
        }
    }

    private void resetTextState() {
        this.textScrollRow = 0;
        this.textScrollOffset = 0;
        // textScrollStep is the pixel step the scroll advances per frame in drawTextPage.
        this.textScrollStep = 2;
        this.textDone = false;
        this.charStart = 0;
        this.charEnd = 0;
        this.linesScrolled = 0;
        this.textRevealing = true;
        this.pageFull = false;
    }

    /**
     * 绘制一页/从当前滚动位置起的文本网格
     * pageNo == -1 表示从 textScrollRow 作为“页计数”开始绘制
     */
    private boolean drawTextPage(
            Graphics g,
            String text,
            byte widthChar, byte lineGap, byte charGap,
            byte charHeight,
            int x, int y, int w, int h,
            int pageNo, boolean autoScroll) {

        int begin_str = 0;
        int chars = 0;
        boolean finished_ = false;
        if (text == null) return false;

        char[] textChars = text.toCharArray();
        int width_char = widthChar + charGap;
        int height_char = lineGap + charHeight;
        int charsPerLine = w / width_char;
        int linesPerPage = h / height_char;
        // Centre the grid in the leftover space, e.g. w=100, width_char=12 gives 8 per line, 4 px
        // spare, x moves right by 2.
        x = x + (w - charsPerLine * width_char) / 2;
        y = y + (h - linesPerPage * height_char) / 2;
        int firstLine = textScrollRow;
        if (pageNo != -1) firstLine = linesPerPage * pageNo;

        // 计算当前可见区范围
        int[] pageInfo = findPageRange(textChars, firstLine, charsPerLine, linesPerPage);
        begin_str = pageInfo[0];
        chars = pageInfo[1];

        // When scrolling, one extra line is drawn so the row sliding in at the bottom is already
        // there; the clip hides its overflow.
        if (autoScroll) {
            if (pageInfo[0] + pageInfo[1] >= textChars.length) {
                finished_ = true;
            } else if ((pageInfo[0] + pageInfo[1] + charsPerLine) >= textChars.length) {
                chars += (textChars.length - pageInfo[0] - pageInfo[1]);
            } else {
                chars += charsPerLine;
            }
        } else {
            if (pageInfo[0] + pageInfo[1] >= textChars.length) {
                finished_ = true;
            }
        }

        int char_count = finished_ ? textChars.length : begin_str + chars;
        int row = 1, col = 1;
        int yOffset = textScrollOffset;

        if (autoScroll) {
            g.setClip(x, y, width_char * charsPerLine, height_char * linesPerPage);
        }

        for (int i = pageInfo[0]; i < char_count; i++) {
            // '\r' is taken as a two-character break, so the character after it is skipped too.
            if (textChars[i] == '\r') {
                row++;
                col = 1;
                i++;
                continue;
            }

            int charY = y + height_char * (row - 1) - yOffset;
            int charX = x + width_char * ((col - 1) % charsPerLine);

            // 阴影
            g.setColor(0x00000000);
            g.drawChar(textChars[i], charX + 1, charY + 1, Graphics.TOP | Graphics.LEFT);

            // 本体
            g.setColor(0x00ffffff);
            g.drawChar(textChars[i], charX, charY, Graphics.TOP | Graphics.LEFT);

            // 行尾处理
            if ((col % charsPerLine == 0)) {
                row++;
                col = 0;
                // A wrap that lands right before a break skips that break, so no empty row is
                // drawn.
                if ((i + 1) < char_count && textChars[i + 1] == '\r') i += 2;
            }
            col++;
        }

        // 若允许滚动，则为下一帧累计滚动量
        if (autoScroll && !finished_) {
            // textScrollOffset grows by textScrollStep px per frame; after a full line height one
            // more row is dropped, e.g. height 16 and step 2 give 8 frames per row.
            textScrollOffset += textScrollStep;
            if (textScrollOffset >= height_char) {
                textScrollOffset = 0;
                textScrollRow++;
            }
        }
        return finished_;
    }

    /**
     * Returns {start offset, character count} of the visible page; the start is the count taken up
     * by the first firstLine rows.
     */
    private int[] findPageRange(char[] textChars, int firstLine, int charsPerLine, int linesPerPage) {
        int char_count = 0;
        int row = 1, col = 1;

        if (textChars == null) return null;

        int begin_str;
        if (firstLine == 0) begin_str = 0;
        else begin_str = findPageRange(textChars, 0, charsPerLine, firstLine)[1];

        for (int i = begin_str; i < textChars.length; i++) {
            if (textChars[i] == '\r') {
                // Counts the break and the character after it, matching the skip in the drawing
                // loops.
                char_count += 2;
                row++;
                col = 1;
                i++;
                if (row > linesPerPage) break;
                continue;
            }

            if ((col > 0) && (col % charsPerLine == 0)) {
                row++;
                col = 0;
                if ((i + 1) < textChars.length && textChars[i + 1] == '\r') {
                    char_count += 2;
                    i += 2;
                }
            }

            char_count++;
            if (row > linesPerPage) break;
            col++;
        }
        return new int[]{begin_str, char_count};
    }

    /**
     * 逐行绘制文本，返回是否完成
     */
    private boolean drawTextLines(Graphics g, char[] textChars, byte charsPerLine, byte linesPerPage,
            int x, int y, int charPitch, int linePitch) {
        int row = 0, col = 0;

        boolean finished_ = false;

        if (textChars == null) return true;

        int begin = charStart;
        int pageSize = linesPerPage * charsPerLine;
        // Only up to charEnd is drawn, so text appears one character per call while textRevealing
        // is set.
        int end = ((begin + pageSize) > textChars.length) ? textChars.length : (begin + pageSize);
        end = (charEnd < end) ? charEnd : end;

        if (charEnd > textChars.length - 1) {
            finished_ = true;
        } else if (textRevealing) {
            charEnd++;
        }

        for (int i = begin; i < end; i++) {
            if (textChars[i] == '\r') {
                row++;
                col = 0;
                if (linesScrolled < row) {
                    linesScrolled++;
                    // At a break that fills the last row, the next page starts just past this
                    // break.
                    if (linesScrolled == linesPerPage) {
                        linesScrolled = 0;
                        charStart = charEnd;
                        return false;
                    }
                }
                if (row > linesPerPage - 1) break;
                continue;
            }
            
            // '\n' returns to column 0 without adding a row.
            if (textChars[i] == '\n') {
                col = 0;
                continue;
            }

            g.drawChar(textChars[i], (x + charPitch * (col % charsPerLine)), (y + linePitch * row), Graphics.TOP | Graphics.LEFT);
            col++;

            if ((col % charsPerLine == 0) && col != 0) {
                row++;
                if (linesScrolled < row) {
                    linesScrolled++;
                    if (linesScrolled == linesPerPage) {
                        // A page filled by wrapping halts the reveal until heldKeyCode becomes
                        // non-zero, then restarts one character back.
                        pageFull = true;
                        textRevealing = false;
                        return false;
                    }
                }
                if (row > linesPerPage - 1) break;
            }
            
            if (pageFull && (heldKeyCode != 0)) {
                linesScrolled = 0;
                charStart = charEnd - 1;
                pageFull = false;
                textRevealing = true;
                return false;
            }
        }
        // True only once charEnd has passed the last character.
        return finished_;
    }

    // 简单分块淡入/淡出
    private boolean drawFadeStep(Graphics g, boolean fadeOut) {
        int x, y;
        g.setColor(0x00000000);
        if (fadeOut) {
            // A 9 by 11 grid of 16 px cells covers 144 by 176 px; squares grow 2 px per call and
            // return true after 9 calls, resetting to 0.
            for (y = 0; y < 11; y++) {
                for (x = 0; x < 9; x++) {
                    g.fillRect(16 * x, 16 * y, fadeGrowSize, fadeGrowSize);
                }
            }
            fadeGrowSize += 2;
            if (fadeGrowSize > 16) {
                fadeGrowSize = 0;
                return true;
            }
        } else {
            // fadeShrinkSize has to start at 16; squares shrink 2 px per call and it is reset to 16
            // for the next run.
            for (y = 0; y < 11; y++) {
                for (x = 0; x < 9; x++) {
                    g.fillRect(16 * x, 16 * y, fadeShrinkSize, fadeShrinkSize);
                }
            }
            fadeShrinkSize -= 2;
            if (fadeShrinkSize < 0) {
                fadeShrinkSize = 16;
                return true;
            }
        }
        return false;
    }

  // Main menu screen; slides the current item out and the next one in.
  private void drawMainMenu(Graphics graphics)
  {
    // titleImages holds two images per menu item, at mainMenuItem * 2 and mainMenuItem * 2 + 1.
    // That needs two entries per menu item below index 14, since indices 14 to 18 are drawn
    // separately here.
    graphics.drawImage(titleImages[18], 0, 0, 0);
    graphics.drawImage(titleImages[14], 64, 5, 17);
    if (animating) {
      if (slideRight) {
        switch (slidePhase) {
          case 0:
            // Every third tick the character is drawn 3px higher (63 instead of 66).
            if (animTick % 3 == 2) {
              drawSprite(graphics, titleImages[mainMenuItem * 2 + animTick % 2], -19 + slideOffset, 63, 0, 0, 43, 84, 2);
            } else {
              drawSprite(graphics, titleImages[mainMenuItem * 2 + animTick % 2], -19 + slideOffset, 66, 0, 0, 43, 84, 2);
            }
            drawSprite(graphics, titleImages[15 + animTick % 3], 24 + slideOffset, 90, 0, 0, 46, 60, 2);
            // The slide moves 8px per frame. Offsets 0 to 128 are drawn (17 frames) before 136
            // passes 134 and phase 1 starts with the other character.
            slideOffset += 8;
            if (slideOffset > 134) {
              slideOffset = 0;
              slidePhase++;
              // Moving right steps back through the list, wrapping from 0 to the last item.
              mainMenuItem--;
              if (mainMenuItem < 0) {
                mainMenuItem = menuItems.length - 1;
                return;
              }
            }
            break;
          case 1:
            if (animTick % 3 == 2) {
              drawSprite(graphics, titleImages[mainMenuItem * 2 + animTick % 2], -80 + slideOffset, 63, 0, 0, 43, 84, 2);
            } else {
              drawSprite(graphics, titleImages[mainMenuItem * 2 + animTick % 2], -80 + slideOffset, 66, 0, 0, 43, 84, 2);
            }
            drawSprite(graphics, titleImages[15 + animTick % 3], -40 + slideOffset, 90, 0, 0, 46, 60, 2);
            slideOffset += 8;
            // Phase 1 draws offsets 0 to 64 (9 frames), then the slide ends and the idle screen
            // returns.
            if (slideOffset > 64) {
              slideOffset = 0;
              slidePhase = 0;
              animating = false;
              return;
            }
            break;
          default:
            return;
        }
      } else {
        switch (slidePhase) {
          case 0:
            if (animTick % 3 == 2) {
              graphics.drawImage(titleImages[mainMenuItem * 2 + 1], 70 + slideOffset, 63, 0);
            } else {
              graphics.drawImage(titleImages[mainMenuItem * 2 + 1], 70 + slideOffset, 66, 0);
            }
            graphics.drawImage(titleImages[15 + animTick % 3], 24 + slideOffset, 90, 0);
            // Moving left draws offsets 0 to -144 (19 frames), then steps forward through the
            // list, wrapping to 0.
            slideOffset -= 8;
            if (slideOffset < -150) {
              slideOffset = 0;
              slidePhase++;
              mainMenuItem++;
              if (mainMenuItem > menuItems.length - 1) {
                mainMenuItem = 0;
                return;
              }
            }
            break;
          case 1:
            if (animTick % 3 == 2) {
              graphics.drawImage(titleImages[mainMenuItem * 2 + 1], 134 + slideOffset, 63, 0);
            } else {
              graphics.drawImage(titleImages[mainMenuItem * 2 + 1], 134 + slideOffset, 66, 0);
            }
            graphics.drawImage(titleImages[15 + animTick % 3], 88 + slideOffset, 90, 0);
            slideOffset -= 8;
            // Phase 1 draws offsets 0 to -56 (8 frames).
            if (slideOffset < -60) {
              slideOffset = 0;
              slidePhase = 0;
              animating = false;
              return;
            }
            break;
          default:
            return;
        }
      }
    } else {
      // Frame 0 shows for two ticks of every six, frame 1 for the other four.
      if (animTick % 6 < 2) {
        graphics.drawImage(titleImages[mainMenuItem * 2], 70, 66, 0);
      } else {
        graphics.drawImage(titleImages[mainMenuItem * 2 + 1], 70, 66, 0);
      }
      graphics.drawImage(titleImages[15], 24, 90, 0);
      // 16777215 is 0xFFFFFF, white.
      graphics.setColor(16777215);
      // blinking selection arrows
      if (animTick % 6 <= 2) {
        graphics.fillTriangle(30, 115, 37, 111, 37, 119);
        graphics.fillTriangle(71, 115, 64, 111, 64, 119);
        return;
      }
      graphics.drawLine(30, 115, 37, 115);
      graphics.drawLine(71, 115, 64, 115);
    }
  }

  // Draws the visible part of a scrolling 23px tile layer (low byte: ground, second byte: objects).
  private void drawTileLayers(Graphics graphics, int[][] map, int mapCols, int mapRows, int[][] groundTable, int[][] objectTable, int scrollX, int scrollY, int pass)
  {
    int[] startCell = new int[2];
    // Negative scroll clamps the first cell to 0, so nothing left of or above the map is drawn.
    startCell[0] = scrollY > 0 ? scrollY / ENGINE_TILE_SIZE : 0;
    startCell[1] = scrollX > 0 ? scrollX / ENGINE_TILE_SIZE : 0;
    // Example at scrollX 0: 128 / 23 = 5, so columns 0-5 are drawn, 138px covering the 128px
    // width. When scrollX + 128 is a multiple of 23, the last column would start exactly at the
    // right edge, so it is dropped below. Rows work the same way over 160px.
    int[] endCell = new int[]{(scrollY + 160) / ENGINE_TILE_SIZE, (scrollX + 128) / ENGINE_TILE_SIZE};
    int visibleCols = endCell[1] - startCell[1] + 1;
    // Stages 0 and 1 draw two extra columns and shift every x two tiles (46px) left, so tiles
    // already cover the left edge.
    if (stage == 1 || stage == 0) {
      visibleCols = endCell[1] - startCell[1] + 1 + 2;
    }
    int visibleRows = endCell[0] - startCell[0] + 1;
    if ((scrollX + 128) % ENGINE_TILE_SIZE == 0) {
      visibleCols--;
    }
    if ((scrollY + 160) % ENGINE_TILE_SIZE == 0) {
      visibleRows--;
    }
    // yOffset is declared outside the loop. A value set for one cell (-23 below, or -22 in stage
    // 3) carries into that cell's object layer and into later cells of the same call.
    int yOffset = 0;
    int cellCount = visibleCols * visibleRows;
    for (int cell = 0; cell < cellCount; cell++) {
      int row = startCell[0] + cell / visibleCols;
      int col = startCell[1] + cell % visibleCols;
      int x = col * ENGINE_TILE_SIZE - scrollX;
      if (stage == 1 || stage == 0) {
        x = (col - 2) * ENGINE_TILE_SIZE - scrollX;
      }
      int y = row * ENGINE_TILE_SIZE - scrollY;
      int xOffset = -ENGINE_TILE_SIZE;
      switch (stage) {
        case 0:
        case 1:
          // Wrapping happens after x and y are computed. A cell past the map end therefore shows
          // the wrapped tile at its unwrapped screen position, and the map repeats. Stage 3 skips
          // such cells instead, and other stages keep xOffset at -23.
          if (row >= mapRows) {
            row %= mapRows;
          }
          if (col >= mapCols) {
            col %= mapCols;
          }
          xOffset = 0;
          break;
        case 2:
          if (row >= mapRows) {
            row %= mapRows;
          }
          if (col >= mapCols) {
            col %= mapCols;
          }
          xOffset = 0;
          break;
        case 3:
          if (row >= mapRows || col >= mapCols) {
            continue;
          }
          xOffset = 0;
          break;
        default:
          break;
      }
      // Each cell packs one layer per byte: low byte ground, next byte object. A byte of 0 means
      // empty, so indices are stored one above their table row. Ground entries sit on every second
      // row of groundTable (index * 2); object entries are read directly.
      int groundIndex = (map[row][col] & 0xff) - 1;
      if (groundIndex >= 0) {
        int defIndex = groundTable[groundIndex * 2][0];
        currentImage = stageTiles[tileDefs[defIndex][0]];
        int tileWidth = tileDefs[defIndex][3];
        switch (stage) {
          case 0:
          case 1:
            // Levels other than 1, 2 and 4 draw the ground 23px higher in every pass and skip the
            // frame swaps.
            if (level != 1 && level != 2 && level != 4) {
              yOffset = -ENGINE_TILE_SIZE;
              currentImage = stageTiles[tileDefs[defIndex][0]];
              graphics.drawImage(currentImage, x + xOffset, y - ENGINE_TILE_SIZE, 0);
              break;
            }
            if (pass == 0) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              if (frameGate == 0) {
                // swap animated tile frames
                if (tileDefs[defIndex][0] == 31) {
                  tileDefs[defIndex][0] = 33;
                } else if (tileDefs[defIndex][0] == 33) {
                  tileDefs[defIndex][0] = 31;
                }
                if (tileDefs[defIndex][0] == 43) {
                  tileDefs[defIndex][0] = 21;
                } else if (tileDefs[defIndex][0] == 21) {
                  tileDefs[defIndex][0] = 43;
                }
                if (tileDefs[defIndex][0] == 35) {
                  tileDefs[defIndex][0] = 37;
                } else if (tileDefs[defIndex][0] == 37) {
                  tileDefs[defIndex][0] = 35;
                }
              }
              currentImage = stageTiles[tileDefs[defIndex][0]];
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            break;
          case 2:
            if (pass == 0) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              xOffset = tileDriftTick;
              // The tile moves right one pixel per tick and wraps to re-enter from the left. With
              // tileWidth 23 and x + tileDriftTick = 160: 160 % 151 = 9, minus 23 gives x = -14.
              // Results stay between -tileWidth and 128 while the sum is not negative.
              graphics.drawImage(currentImage, (x + xOffset) % (128 + tileWidth) - tileWidth, y + yOffset, 0);
            }
            break;
          case 3:
            if (pass == 0) {
              // Tile image 10 is drawn 22px higher in the first pass only.
              if (tileDefs[defIndex][0] == 10) {
                yOffset = -22;
              } else {
                yOffset = 0;
              }
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              yOffset = 0;
              graphics.drawImage(currentImage, x + xOffset, y + 0, 0);
            }
            break;
          default:
            break;
        }
      }
      int objectIndex = (map[row][col] >> 8 & 0xff) - 1;
      if (objectIndex >= 0) {
        int defIndex = objectTable[objectIndex][0];
        int tileWidth = tileDefs[defIndex][3];
        currentImage = stageTiles[tileDefs[defIndex][0]];
        switch (stage) {
          case 0:
          case 1:
            if (frameGate == 0) {
              // Image indices 16, 17 and 18 cycle as a three-frame animation.
              if (tileDefs[defIndex][0] == 16) {
                tileDefs[defIndex][0] = 17;
              } else if (tileDefs[defIndex][0] == 17) {
                tileDefs[defIndex][0] = 18;
              } else if (tileDefs[defIndex][0] == 18) {
                tileDefs[defIndex][0] = 16;
              }
            }
            currentImage = stageTiles[tileDefs[defIndex][0]];
            if (pass == 0) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            if (pass == 1) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            break;
          case 2:
            if (pass == 0) {
              // Object definition 20 stays put while other objects drift.
              if (defIndex == 20) {
                xOffset = 0;
              } else {
                xOffset = tileDriftTick;
              }
              graphics.drawImage(currentImage, (x + xOffset) % (128 + tileWidth) - tileWidth, y + yOffset, 0);
            }
            if (pass == 1) {
              graphics.drawImage(currentImage, x + xOffset, y + yOffset, 0);
            }
            break;
          case 3:
            yOffset = 0;
            graphics.drawImage(currentImage, x + xOffset, y + 0, 0);
            break;
          default:
            break;
        }
      }
    }
    // This advances once per call, so each pass drawn counts as its own tick.
    tileDriftTick++;
    // Leaves the clip covering the whole 128x160 screen for whatever draws next.
    graphics.setClip(0, 0, 128, 160);
  }

  // Same as drawTileLayers, but uses the alternative tile definitions and never wraps.
  private void drawBackgroundLayers(Graphics graphics, int[][] map, int mapCols, int mapRows, int[][] groundTable, int[][] objectTable, int scrollX, int scrollY, int pass)
  {
    int[] startCell = new int[2];
    startCell[0] = scrollY > 0 ? scrollY / ENGINE_TILE_SIZE : 0;
    startCell[1] = scrollX > 0 ? scrollX / ENGINE_TILE_SIZE : 0;
    int[] endCell = new int[]{(scrollY + 160) / ENGINE_TILE_SIZE, (scrollX + 128) / ENGINE_TILE_SIZE};
    int visibleCols = endCell[1] - startCell[1] + 1;
    if (stage == 1 || stage == 0) {
      visibleCols = endCell[1] - startCell[1] + 1 + 2;
    }
    int visibleRows = endCell[0] - startCell[0] + 1;
    if ((scrollX + 128) % ENGINE_TILE_SIZE == 0) {
      visibleCols--;
    }
    if ((scrollY + 160) % ENGINE_TILE_SIZE == 0) {
      visibleRows--;
    }
    int yOffset = 0;
    int cellCount = visibleCols * visibleRows;
    for (int cell = 0; cell < cellCount; cell++) {
      int row = startCell[0] + cell / visibleCols;
      int col = startCell[1] + cell % visibleCols;
      int x = col * ENGINE_TILE_SIZE - scrollX;
      if (stage == 1 || stage == 0) {
        x = (col - 2) * ENGINE_TILE_SIZE - scrollX;
      }
      int y = row * ENGINE_TILE_SIZE - scrollY;
      // Cells outside the map are skipped rather than wrapped. The image index comes from
      // altTileDefs, while the bitmap still comes from stageTiles.
      if (row < mapRows && col < mapCols) {
        int groundIndex = (map[row][col] & 0xff) - 1;
        if (groundIndex >= 0) {
          int defIndex = groundTable[groundIndex * 2][0];
          currentImage = stageTiles[altTileDefs[defIndex][0]];
          if (pass == 0) {
            int tileYOffset;
            if (altTileDefs[defIndex][0] == 10) {
              tileYOffset = -22;
            } else {
              tileYOffset = 0;
            }
            graphics.drawImage(currentImage, x + 0, y + tileYOffset, 0);
          }
          if (pass == 1) {
            graphics.drawImage(currentImage, x + 0, y + 0, 0);
          }
        }
        int objectIndex = (map[row][col] >> 8 & 0xff) - 1;
        if (objectIndex >= 0) {
          int defIndex = objectTable[objectIndex][0];
          currentImage = stageTiles[altTileDefs[defIndex][0]];
          graphics.drawImage(currentImage, x + 0, y + 0, 0);
        }
      }
    }
    tileDriftTick++;
    graphics.setClip(0, 0, 128, 160);
  }

  // Draws a region {row, col, width, height} of the level map and turns spawn markers into live objects.
  private void drawCellRegion(Graphics graphics, int[] region)
  {
    int cellCount = region[2] * region[3];
    for (int cell = 0; cell < cellCount; cell++) {
      int row = region[0] + cell / region[2];
      int col = region[1] + cell % region[2];
      // Cells past rowCount or columns are skipped; region must start at a non-negative row and
      // column.
      if (row < rowCount && col < columns) {
        int xOffset = 0;
        int yOffset = 0;
        int groundIndex = (cells[row][col] & 0xff) - 1;
        if (groundIndex >= 0) {
          int defIndex = mapGroundDefs[groundIndex * 2][0];
          currentImage = stageTiles[tileDefs[defIndex][0]];
          switch (stage) {
            case 3:
              // In stage 3, ground images 8, 9, 20 and 21 are drawn 9px higher.
              if (tileDefs[defIndex][0] != 8 && tileDefs[defIndex][0] != 9 && tileDefs[defIndex][0] != 20 && tileDefs[defIndex][0] != 21) {
                yOffset = 0;
                break;
              }
              yOffset = -9;
              break;
            default:
              break;
          }
          int[] position = {col * ENGINE_TILE_SIZE, row * ENGINE_TILE_SIZE};
          graphics.drawImage(currentImage, toRelative(position)[0] + 0, toRelative(position)[1] + yOffset, 0);
        }
        int objectIndex = (cells[row][col] >> 8 & 0xff) - 1;
        if (objectIndex >= 0) {
          int defIndex = mapObjectDefs[objectIndex][0];
          switch (stage) {
            case 0:
            case 1:
              // Image 19 is drawn 80px up and one tile right. Object slot 2 is drawn 10px down and
              // one tile right.
              if (tileDefs[defIndex][0] == 19) {
                yOffset = -80;
                xOffset = ENGINE_TILE_SIZE;
              } else if (objectIndex == 2) {
                yOffset = 10;
                xOffset = ENGINE_TILE_SIZE;
              } else {
                yOffset = 0;
                xOffset = 0;
              }
              if (frameGate == 0) {
                if (tileDefs[defIndex][0] == 45) {
                  tileDefs[defIndex][0] = 46;
                  // The break stops the next check from turning 46 straight back into 45.
                  break;
                }
                if (tileDefs[defIndex][0] == 46) {
                  tileDefs[defIndex][0] = 45;
                }
              }
              break;
            case 2:
              if (objectIndex == 0) {
                xOffset = -2;
              } else {
                xOffset = 0;
              }
              if (objectIndex == 7) {
                // Object markers 7 and 8 become platforms. Clearing the object byte (~0xff00) makes
                // each spawn once, though its image is still drawn in this call. platforms must
                // already hold a row at platformCount, or the write throws
                // ArrayIndexOutOfBoundsException.
                platforms[platformCount][0] = col * ENGINE_TILE_SIZE;
                platforms[platformCount][1] = row * ENGINE_TILE_SIZE + 11;
                platforms[platformCount][2] = 2;
                platforms[platformCount][3] = 7;
                platformCount++;
                cells[row][col] = cells[row][col] & ~0xff00;
                break;
              }
              if (objectIndex == 8) {
                platforms[platformCount][0] = col * ENGINE_TILE_SIZE;
                platforms[platformCount][1] = row * ENGINE_TILE_SIZE;
                platforms[platformCount][2] = 4;
                platforms[platformCount][3] = 8;
                platformCount++;
                cells[row][col] = cells[row][col] & ~0xff00;
              }
              break;
            case 3:
              if (tileDefs[defIndex][0] != 0 && tileDefs[defIndex][0] != 1) {
                if (tileDefs[defIndex][0] == 7) {
                  yOffset = -10;
                } else {
                  yOffset = 0;
                }
              } else {
                yOffset = -32;
              }
              if (frameGate == 0) {
                // animTick & 8 is either 0 or 8, so both tests only read bit 3. Ticks 0-7 of every
                // 16 select image 0 and ticks 8-15 select image 1.
                if (tileDefs[defIndex][0] == 1 && (animTick & 8) < 4) {
                  tileDefs[defIndex][0] = 0;
                  break;
                }
                if (tileDefs[defIndex][0] == 0 && (animTick & 8) > 4) {
                  tileDefs[defIndex][0] = 1;
                }
              }
              break;
            default:
              break;
          }
          currentImage = stageTiles[tileDefs[defIndex][0]];
          int[] position = {col * ENGINE_TILE_SIZE, row * ENGINE_TILE_SIZE};
          // In stages 0 and 1 only the object layer is shifted 64px left before toRelative; ground
          // and overlay are not.
          if (stage == 1 || stage == 0) {
            position = new int[]{col * ENGINE_TILE_SIZE - 64, row * ENGINE_TILE_SIZE};
          }
          graphics.drawImage(currentImage, toRelative(position)[0] + xOffset, toRelative(position)[1] + yOffset, 0);
        }
        int overlayIndex = (cells[row][col] >> 16 & 0xff) - 1;
        if (overlayIndex >= 0) {
          int defIndex = mapOverlayDefs[overlayIndex][0];
          currentImage = stageTiles[tileDefs[defIndex][0]];
          switch (stage) {
            case 2:
              if (frameGate == 0) {
                if (tileDefs[defIndex][0] == 10) {
                  tileDefs[defIndex][0] = 14;
                } else if (tileDefs[defIndex][0] == 14) {
                  tileDefs[defIndex][0] = 10;
                }
                if (tileDefs[defIndex][0] == 25) {
                  // The break stops the next check from turning 26 straight back into 25.
                  tileDefs[defIndex][0] = 26;
                  break;
                }
                if (tileDefs[defIndex][0] == 26) {
                  tileDefs[defIndex][0] = 25;
                }
              }
              break;
            default:
              break;
          }
          int[] position = {col * ENGINE_TILE_SIZE, row * ENGINE_TILE_SIZE};
          graphics.drawImage(currentImage, toRelative(position)[0], toRelative(position)[1], 0);
        }
        // top byte: spawn marker (1-3 actors, 4-8 pickups), cleared once spawned
        int spawnType = cells[row][col] >> 24 & 0xff;
        if (spawnType != 0) {
          int actorYAdjust = 0;
          int pickupYAdjust = 0;
          if (stage == 2) {
            actorYAdjust = 11;
            pickupYAdjust = 16;
          }
          if (stage == 3) {
            actorYAdjust = 3;
            pickupYAdjust = 11;
          }
          switch (spawnType) {
            case 1:
              sprites[spriteCount][0] = 1;
              sprites[spriteCount][1] = col * ENGINE_TILE_SIZE;
              // Each actor type sits its own distance above the cell top (19, 8 or 28px). Example
              // in stage 3 at row 4: 4 * 23 - 19 + 3 = 76.
              sprites[spriteCount][2] = row * ENGINE_TILE_SIZE - 19 + actorYAdjust;
              sprites[spriteCount][3] = 0;
              sprites[spriteCount][4] = 1;
              sprites[spriteCount][5] = 1;
              sprites[spriteCount][6] = 0;
              sprites[spriteCount][7] = 0;
              sprites[spriteCount][8] = 2;
              sprites[spriteCount][9] = 0;
              sprites[spriteCount][10] = 0;
              sprites[spriteCount][11] = 20;
              sprites[spriteCount][12] = 0;
              spriteCount++;
              // The mask 0xffffff clears only the spawn byte, so the cell spawns once while its
              // ground, object and overlay bytes stay. actors and pickups need a free row at their
              // count, just like platforms.
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 2:
              sprites[spriteCount][0] = 2;
              sprites[spriteCount][1] = col * ENGINE_TILE_SIZE;
              sprites[spriteCount][2] = row * ENGINE_TILE_SIZE - 8 + actorYAdjust;
              sprites[spriteCount][3] = 0;
              sprites[spriteCount][4] = 1;
              sprites[spriteCount][5] = 1;
              sprites[spriteCount][6] = 0;
              sprites[spriteCount][7] = 0;
              sprites[spriteCount][8] = 2;
              sprites[spriteCount][9] = 0;
              sprites[spriteCount][10] = 0;
              sprites[spriteCount][11] = 20;
              sprites[spriteCount][12] = 0;
              spriteCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 3:
              sprites[spriteCount][0] = 3;
              sprites[spriteCount][1] = col * ENGINE_TILE_SIZE;
              sprites[spriteCount][2] = row * ENGINE_TILE_SIZE - 28 + actorYAdjust;
              sprites[spriteCount][3] = 0;
              sprites[spriteCount][4] = 1;
              sprites[spriteCount][5] = 1;
              sprites[spriteCount][6] = 0;
              sprites[spriteCount][7] = 0;
              sprites[spriteCount][8] = 3;
              sprites[spriteCount][9] = 0;
              sprites[spriteCount][10] = 0;
              sprites[spriteCount][11] = 20;
              sprites[spriteCount][12] = 0;
              spriteCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 4:
              drops[dropCount][0] = 4;
              drops[dropCount][1] = col * ENGINE_TILE_SIZE;
              // Example in stage 2 at row 4: 92 - 10 + 16 = 98.
              drops[dropCount][2] = row * ENGINE_TILE_SIZE - 0 - 10 + pickupYAdjust;
              drops[dropCount][3] = 1;
              dropCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 5:
              drops[dropCount][0] = 5;
              drops[dropCount][1] = col * ENGINE_TILE_SIZE;
              drops[dropCount][2] = row * ENGINE_TILE_SIZE - 0 - 10 + pickupYAdjust;
              drops[dropCount][3] = 1;
              dropCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 6:
              drops[dropCount][0] = 6;
              drops[dropCount][1] = col * ENGINE_TILE_SIZE;
              drops[dropCount][2] = row * ENGINE_TILE_SIZE - 0 - 10 + pickupYAdjust;
              drops[dropCount][3] = 1;
              dropCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 7:
              drops[dropCount][0] = 7;
              drops[dropCount][1] = col * ENGINE_TILE_SIZE;
              drops[dropCount][2] = row * ENGINE_TILE_SIZE - 0 - 10 + pickupYAdjust;
              drops[dropCount][3] = 1;
              dropCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            case 8:
              drops[dropCount][0] = 8;
              drops[dropCount][1] = col * ENGINE_TILE_SIZE;
              drops[dropCount][2] = row * ENGINE_TILE_SIZE - 0 - 10 + pickupYAdjust;
              drops[dropCount][3] = 1;
              dropCount++;
              cells[row][col] = cells[row][col] & 0xffffff;
              break;
            default:
              break;
          }
        }
      }
    }
    graphics.setClip(0, 0, 128, 160);
  }

  // Draws a region {row, col, width, height} of the level map with the alternative tile images.
  private void drawCellRegionAlt(Graphics graphics, int[] region)
  {
    int cellCount = region[2] * region[3];
    for (int cell = 0; cell < cellCount; cell++) {
      int row = region[0] + cell / region[2];
      int col = region[1] + cell % region[2];
      if (row < rowCount && col < columns) {
        int groundIndex = (cells[row][col] & 0xff) - 1;
        if (groundIndex >= 0) {
          int defIndex = mapGroundDefs[groundIndex * 2][0];
          currentImage = bonusStageImages[tileDefs[defIndex][0]];
          int[] position = {col * ENGINE_TILE_SIZE, row * ENGINE_TILE_SIZE};
          graphics.drawImage(currentImage, toRelative(position)[0] + 0, toRelative(position)[1] + 0, 0);
        }
        int objectIndex = (cells[row][col] >> 8 & 0xff) - 1;
        if (objectIndex >= 0) {
          int defIndex = mapObjectDefs[objectIndex][0];
          currentImage = bonusStageImages[tileDefs[defIndex][0]];
          int[] position = {col * ENGINE_TILE_SIZE, row * ENGINE_TILE_SIZE};
          // Same 64px shift as in drawCellRegion, applied to objects only.
          if (stage == 1 || stage == 0) {
            position = new int[]{col * ENGINE_TILE_SIZE - 64, row * ENGINE_TILE_SIZE};
          }
          graphics.drawImage(currentImage, toRelative(position)[0] + 0, toRelative(position)[1] + 0, 0);
        }
        int overlayIndex = (cells[row][col] >> 16 & 0xff) - 1;
        if (overlayIndex >= 0) {
          int defIndex = mapOverlayDefs[overlayIndex][0];
          currentImage = bonusStageImages[tileDefs[defIndex][0]];
          int[] position = {col * ENGINE_TILE_SIZE, row * ENGINE_TILE_SIZE};
          graphics.drawImage(currentImage, toRelative(position)[0], toRelative(position)[1], 0);
        }
      }
    }
    graphics.setClip(0, 0, 128, 160);
  }
}
