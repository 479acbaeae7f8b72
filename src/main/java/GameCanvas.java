import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Stage values loadStage handles are 0 to 3 and 99; any other value releases all grids and
	 * loads none.
	 */
	public int stage = 1;

	public int level = 1;

	public int horizonY = 70;

	public int frameGate;

	public int animTick2 = 0;

	public boolean paused = false;
	public int gameState;

	public Random random = new Random();

	public boolean paused2 = false;

	public boolean gameOver2 = false;

	public int screenState;

	/**
	 * 地图列数
	 */
	public int columns;
	/**
	 * 地图行数
	 */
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

	public Image[] bossImages2 = null;

	public Image[] bgImages = null;

	public Image[] effectImages = null;

	public Image[] enemyFrames = null;

	public Image[] frames = null;

	public Image[] bonusImages = null;

	public Image[] numberImages = new Image[2];
	public Image currentImage = null;

	public Image backgroundImage = null;

	public Image[] arrowImages = new Image[2];

	public String dialogText;

	public int menuIndex;
	private int[] playerPos = new int[2];
	private int[] cameraPos = new int[2];

	public PlayerState hero = new PlayerState();

	public int[][] effects = null;

	public int effectCount = 0;

	public int[][] enemies = null;

	public int mapLayerBCount = 0;

	public int[][] enemyShots = null;

	public int enemyShotCount = 0;

	public int[][] lasers = null;

	public int laserCount = 0;

	public int[][] bossShots = null;

	public int bossShotCount = 0;

	public int[][] sprites = null;

	public int spriteCount = 0;

	public int[][] drops = null;

	public int dropCount = 0;

	public int storyId;
	public int jumpPhase;
	public int endingPhase = 0;

	public int endingTimer = 0;

	/**
	 * 音乐文件容器
	 */
	public Player player;
	/**
	 * 音量数值
	 */
	public int healthBar = 30;

	/**
	 * 音频属性容器
	 */
	public VolumeControl volumeControl;

	public int shakeFlag;

	public String[] difficultyNames = { "关", "小", "中", "大" };

	public int[][] gridMain;

	public int[][] altSpriteTable;

	public int[][] cells;

	public int[][] gridItems;

	public int[][] gridExtra;

	public int[][] gridStage4;

	public int[][] gridBoard;

	public int[][] gridBoardAux;

	public int[][] gridBoardSmall;

	public int boardWidth;

	public int boardHeight;

	public int[][] farLayer;
	public int[][] farMaskA;
	public int[][] farMaskB;
	public int farCols;
	public int farRows;
	public int animFrame2 = 0;

	public boolean flagA = false;

	public boolean flagB = false;

	public boolean flagC = false;

	public int cursorX;

	public int cursorY;

	public int cursorIndex;

	public boolean flagD = false;

	public int jumpOffset = 0;

	public boolean canStand = true;

	public boolean moveEnabled = true;

	public boolean fireFlag = false;

	public boolean bigMode = false;

	public int playerWidth = 29;

	public int playerHeight = 29;

	public int lives = 4;

	public int baseSpeed = 4;

	public int ammo = 4;

	public int bulletTimer = 0;

	public int facing;

	public static int baseSpeed2 = 10;

	public int comboCount = 0;

	public int lineCount = 0;

	public int animFrame;

	public static final int[] speedTable = { 0, 0, 0, 3, 3, 3 };

	public static final int[] dropTable = { 10, 10, 10, 11, 11, 11 };

	/**
	 * Holds 0, 1, 2 twice, so each value repeats every 3 entries.
	 */
	public int[] rotationTable = { 0, 1, 2, 0, 1, 2 };

	public boolean hitFlag = false;

	public int fallTimer;

	public int[] currentSeq;

	public static final int[] clearTable = { 0, 0, 0, 0, 1, 0, 0, 0, 0 };

	public static final int[] jumpSeqB = { 0, 4, 4, 5, 5, 5, 5, 4, 4, 4, 0 };

	public static final int[] attackTable = { 0, 8, 8, 9, 9 };

	public boolean climbing = false;

	public final int[] climbFrames = { 0, 0, 2, 2 };

	public int climbDir = 0;

	public int climbProgress = 0;

	public static final int[] bigIdleFrames = { 14, 14, 14, 17, 17, 17 };

	public static final int[] bigRunFrames = { 14, 15, 16, 14, 15, 16 };

	public static final int[] bigJumpSeqA = { 14, 14, 14, 14, 15, 14, 14, 14, 14 };

	public static final int[] bigJumpSeqB = { 14, 18, 18, 19, 19, 19, 19, 19, 14 };

	public static final int[][] attackFrames = { { 21, 21, 21, 21 }, { 21, 22, 22, 22 },
			{ 22, 23, 23, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24 } };

	public static final int[] HERO_FRAMES = { 4, 4, 4, 5, 5, 5 };

	public int hintCount = 0;

	public int hintIndex = 0;

	public boolean falling = false;

	public int bombCount = 0;

	public int bombTimer = 0;

	public int attackIndex = 0;

	public int attackFrameIndex = 0;

	public int hurtCount = 0;

	public boolean gameOver = false;

	public int delayA = 0;
	public int delayB = 0;

	public static final int[][] pathTable = { { 8, 3 }, { 8, 17 }, { 13, 22 }, { 2, 27 }, { 15, 32 },
			{ 7, 35 }, { 15, 44 } };

	public static final int[][] pathTableB = { { 4, 21 }, { 10, 15 }, { 10, 4 }, { 18, 4 },
			{ 18, 16 }, { 22, 19 } };

	public int[][] currentPath = null;

	public int pathIndex = 0;

	public int pathStep = 0;

	public int[] routeLengths = new int[2];

	public int routeStep = 0;

	public int routeDir = 0;

	public int pathCounter = 0;

	public boolean pathDone = false;

	public int retryCount = 0;

	public int deathCount = 0;

	public int introY = 0;

	public int[] paletteA = { 0x18242D, 0x143046, 0x094D85, 0x0360AE };

	public int paletteAIndex = 0;

	public int bonusTimer = 0;

	public int[] paletteB = { 0x95DDEB, 0x81DCF9, 0x71D7FF, 0x6DD6FF, 0x65D2FF, 0x5CCDFF, 0x59C5F6, 0x57C2EF,
			0x56BFED };

	public int[] groundColors = { 0x182139, 0x19213E, 0x182344, 0x19254A, 0x192750, 0x1A2855 };

	public int[] paletteC;

	public int[] paletteD;

	public static final int[] soundTableA = { 0, 0, 0, 3, 3, 3 };

	public static final int[] soundTableB = { 58, 58, 58, 58, 58, 58 };

	public static final int[] soundTableC = { 0, 0, 1, 1, 0, 0, 2, 2 };

	public static final int[] soundTableD = { 58, 58, 58, 58, 58, 58, 58, 58 };

	public static final int[] soundTableE = { 4, 4, 4, 5, 5, 5 };

	public static final int[] soundTableF = { 58, 58, 58, 58, 58, 58 };

	public static final int[] soundTableG = { 0, 0, 0, 2, 2, 2 };

	public static final int[] soundTableH = { 40, 40, 40, 40, 40, 40 };

	public static final int[] soundTableI = { 0, 0, 0, 1, 1, 1 };

	public static final int[] soundTableJ = { 40, 40, 40, 40, 40, 40 };

	public static final int[] soundTableK = { 0, 0, 3, 3 };

	public static final int[] soundTableL = { 40, 40, 40, 40 };

	public static final int[] soundTableM = { 0, 0, 0, 3, 3, 3 };

	public static final int[] soundTableN = { 70, 70, 70, 70, 70, 70 };

	public static final int[] soundTableO = { 1, 1, 2, 2, 1, 1, 9, 9 };

	public static final int[] soundTableP = { 70, 70, 70, 70, 70, 70, 70, 70 };

	public static final int[] soundTableQ = { 2, 2, 2, 2, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 6 };

	public static final int[] soundTableR = { 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70 };

	public int pageIndex = 0;

	public static final int[] soundTableS = { 0, 0, 0, 3, 3, 3 };

	public static final int[] soundTableT = { 72, 72, 72, 72, 72, 72 };

	public static final int[] soundTableU = { 0, 0, 1, 1, 2, 2 };

	public static final int[] soundTableV = { 72, 72, 72, 72, 72, 72 };

	public static final int[] soundTableW = { 4, 4, 4, 5, 5, 5, 5 };

	public static final int[] soundTableX = { 72, 72, 72, 72, 72, 72, 72 };

	public static final int[] soundTableY = { 4, 4, 4, 4, 4, 5, 5, 7, 7, 7 };

	public static final int[] soundTableZ = { 72, 72, 72, 72, 72, 72, 72, 72, 72, 72 };

	public static final int[] effectTableA = { 0, 0, 0, 2, 2, 2 };

	public static final int[] effectTableB = { 66, 66, 66, 66, 66, 66 };

	public static final int[] effectTableC = { 0, 0, 1, 1, 0, 0, 1, 1 };

	public static final int[] effectTableD = { 66, 66, 66, 66, 66, 66, 66, 66 };

	public static final int[] effectTableE = { 3, 3, 4, 4 };

	public static final int[] effectTableF = { 66, 66, 66, 66 };

	public static final int[] effectTableG = { 5, 5, 6, 6 };

	public static final int[] effectTableH = { 66, 66, 66, 66 };

	public static final int[] animTableA = { 0, 0, 0, 1, 1, 1 };

	public static final int[] animTableB = { 74, 74, 74, 74, 74, 74 };

	public static final int[] animTableC = { 0, 0, 2, 2, 0, 0, 2, 2 };

	public static final int[] animTableD = { 74, 74, 74, 74, 74, 74, 74, 74 };

	public static final int[] animTableE = { 3, 3, 4, 4, 5, 5, 5 };

	public static final int[] animTableF = { 74, 74, 74, 74, 74, 74, 74 };

	public static final int[] animTableG = { 3, 3, 4, 4, 4, 4 };

	public static final int[] animTableH = { 74, 74, 74, 74, 74, 74 };

	public int pageIndex2 = 0;

	public int effectIndex = 0;

	public int objectCount = 0;

	public int objectIndex = 0;

	public int objectTimer = 0;

	public int objectState = 0;

	public byte dirX = 0;

	public byte attackCounter = 0;

	public int moveCount = 0;

	public boolean moveFlag = false;

	public int bubbleType = 0;

	public int activeEntityIndex = 0;

	public boolean bubbleActive = false;

	public int bubbleFrame = 0;

	public static final int[] bubbleSequence = { 7, 7, 8, 8, 9, 9 };

	public ScoreTable scoreTable;

	public int[] scoreArray = new int[5];

	public int score;

	public byte inputLock = 0;

	public byte pageIndex2_2 = 0;

	public int animTick;

	public long currentTime;

	public long lastTime;

	public boolean alive = false;

	public int charIndex = 0;

	public boolean leftHeld = true;

	public boolean animating = false;

	public int cursorRow = 0;

	public int cursorCol = 0;

	public String[] menuItems = { "开始游戏", "继续游戏", "高分排行", "游戏帮助", "游戏关于", "游戏设置", "退出游戏" };

	public int menuOffset = 0;

	public int menuScroll;

	public int menuMax;

	public int menuTop = 2;

	public boolean buttonPressed;

	public int charStart = 0;

	public int charEnd = 0;

	public int linesScrolled = 0;

	public boolean active = true;

	public boolean finished = false;

	public char[] dialogChars;

	public int charIndex2 = 0;

	public int charLimit = 16;

	// 切到后台时停止音乐
	public final void hideNotify() {
		stopMusic();
		alive = true;
		frameGate = 1;
		// State 8 is moved to 9 when the canvas is hidden, which showNotify then treats as the one
		// state that keeps frameGate at 1.
		if (screenState == 8)
			screenState = 9;
	}

	public final void showNotify() {
		if (screenState == 3 || screenState == 8 || screenState == 12 || screenState == 24)
			alive = false;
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
		scoreTable = new ScoreTable();
		loadTopScores();
		screenState = 127;
		stage = 0;
		// Holds at most 10 drops of 4 ints each; dropCount starts at 0.
		drops = new int[10][4];
		dropCount = 0;
		enterGameRestart();
	}

	/**
	 * Synchronized so two callers cannot interleave closing the old Player and creating the new
	 * one.
	 */
	private synchronized void playMusic(String name, int loops) {
		// 为 1 时不播放音乐
		if (shakeFlag == 1)
			return;
		try {
			// Only one Player is held at a time; the previous track is stopped and closed before
			// the next is created, so its resources are released first.
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
			InputStream inputstream = getClass().getResourceAsStream(new StringBuffer("/").append(name).append(
					".mid").toString());
			player = Manager.createPlayer(inputstream, "audio/midi");
			// A loop count of -1 repeats without end; 0 is rejected by the Player with
			// IllegalArgumentException.
			player.setLoopCount(loops);
			// The Player must be realized before getControl, because an unrealized Player throws
			// IllegalStateException there instead of returning its VolumeControl.
			player.realize();
			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			// healthBar holds the volume; setLevel uses 0 to 100, and every new track starts at
			// the stored value, 30 by default.
			volumeControl.setLevel(healthBar);
			player.start();
			// The stream is closed only after start; an exception before this line leaves it open.
			inputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private void stopMusic() {
		try {
			if (player == null)
				return;
			player.stop();
			player.close();
			player = null;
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
			frontImages = null;
			boardImages = null;
			coinImages = null;
			altSprites = null;
			if (bgFrames == null)
				bgFrames = loadImageSheet("/stage1.img", -1);
			break;
		case 1:
			frontImages = null;
			boardImages = null;
			coinImages = null;
			altSprites = null;
			if (bgFrames == null)
				bgFrames = loadImageSheet("/stage1.img", -1);
			break;
		case 2:
			frontImages = null;
			bgFrames = null;
			coinImages = null;
			altSprites = null;
			if (boardImages == null)
				boardImages = loadImageSheet("/stage2.img", -1);
			break;
		case 3:
			frontImages = null;
			bgFrames = null;
			boardImages = null;
			altSprites = null;
			if (coinImages == null)
				coinImages = loadImageSheet("/stage3.img", -1);
			break;
		case 99: // SP
			frontImages = null;
			bgFrames = null;
			boardImages = null;
			coinImages = null;
			// Stage 99 reloads both sheets on every call, with no null check, and also needs the
			// stage 3 sheet as frontImages.
			altSprites = loadImageSheet("/stageSP.img", -1);
			frontImages = loadImageSheet("/stage3.img", -1);
			break;
		}
		// Every map grid is released before the switch. Grids a stage does not load then stay
		// null: gridStage4 for stages 0 and 1, and gridBoardSmall and farMaskB for stage 1 levels
		// outside 1, 2 and 4. altSpriteTable is not in this list.
		gridMain = null;
		cells = null;
		gridItems = null;
		gridExtra = null;
		gridStage4 = null;
		gridBoard = null;
		gridBoardAux = null;
		gridBoardSmall = null;
		farLayer = null;
		farMaskA = null;
		farMaskB = null;
		switch (stage) {
		case 0:
			gridMain = loadMapTiles("/stage1.bin", 0, (byte) 1);
			cells = loadMapTiles("/stage1.bin", 10, (byte) 5);
			// Width comes from the first row and height from the row count, so a map with no rows
			// throws here. columns and rowCount must be set again for every stage, since gridMain
			// does not supply them.
			columns = cells[0].length;
			rowCount = cells.length;
			gridItems = loadMapTiles("/stage1.bin", 10, (byte) 2);
			gridExtra = loadMapTiles("/stage1.bin", 10, (byte) 3);
			gridBoardSmall = loadMapTiles("/stage1.bin", 6, (byte) 3);
			farMaskB = loadMapTiles("/stage1.bin", 7, (byte) 3);
			gridBoard = loadMapTiles("/stage1.bin", 6, (byte) 5);
			boardWidth = gridBoard[0].length;
			boardHeight = gridBoard.length;
			gridBoardAux = loadMapTiles("/stage1.bin", 6, (byte) 2);
			farLayer = loadMapTiles("/stage1.bin", 7, (byte) 5);
			farCols = farLayer[0].length;
			farRows = farLayer.length;
			farMaskA = loadMapTiles("/stage1.bin", 7, (byte) 2);
			break;
		case 1:
			gridMain = loadMapTiles("/stage1.bin", 0, (byte) 1);
			// The level picks the map section in stage1.bin. Stage 0 above always uses section 10
			// with board 6 and far layer 7.
			cells = loadMapTiles("/stage1.bin", level, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			gridItems = loadMapTiles("/stage1.bin", level, (byte) 2);
			gridExtra = loadMapTiles("/stage1.bin", level, (byte) 3);
			int boardIndex = 0;
			int farIndex = 0;
			// Levels 1, 2 and 4 use board 6 and far layer 7 plus their small and mask layers.
			// Other levels use 8 and 9 and load no small or mask B layer.
			if (level == 1 || level == 2 || level == 4) {
				boardIndex = 6;
				farIndex = 7;
				gridBoardSmall = loadMapTiles("/stage1.bin", 6, (byte) 3);
				farMaskB = loadMapTiles("/stage1.bin", 7, (byte) 3);
			} else {
				boardIndex = 8;
				farIndex = 9;
			}
			gridBoard = loadMapTiles("/stage1.bin", boardIndex, (byte) 5);
			boardWidth = gridBoard[0].length;
			boardHeight = gridBoard.length;
			gridBoardAux = loadMapTiles("/stage1.bin", boardIndex, (byte) 2);
			farLayer = loadMapTiles("/stage1.bin", farIndex, (byte) 5);
			farCols = farLayer[0].length;
			farRows = farLayer.length;
			farMaskA = loadMapTiles("/stage1.bin", farIndex, (byte) 2);
			break;
		case 2:
			gridMain = loadMapTiles("/stage2.bin", 0, (byte) 1);
			cells = loadMapTiles("/stage2.bin", level, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			gridItems = loadMapTiles("/stage2.bin", level, (byte) 2);
			gridExtra = loadMapTiles("/stage2.bin", level, (byte) 3);
			gridStage4 = loadMapTiles("/stage2.bin", level, (byte) 4);
			// From stage 2 on, board and far layers always come from sections 6 and 7, whatever
			// the level.
			gridBoard = loadMapTiles("/stage2.bin", 6, (byte) 5);
			boardWidth = gridBoard[0].length;
			boardHeight = gridBoard.length;
			gridBoardAux = loadMapTiles("/stage2.bin", 6, (byte) 2);
			gridBoardSmall = loadMapTiles("/stage2.bin", 6, (byte) 3);
			farLayer = loadMapTiles("/stage2.bin", 7, (byte) 5);
			farCols = farLayer[0].length;
			farRows = farLayer.length;
			farMaskA = loadMapTiles("/stage2.bin", 7, (byte) 2);
			break;
		case 3:
			gridMain = loadMapTiles("/stage3.bin", 0, (byte) 1);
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
			gridItems = loadMapTiles("/stage3.bin", stageIndex, (byte) 2);
			gridExtra = loadMapTiles("/stage3.bin", stageIndex, (byte) 3);
			gridStage4 = loadMapTiles("/stage3.bin", stageIndex, (byte) 4);
			gridBoard = loadMapTiles("/stage3.bin", 6, (byte) 5);
			boardWidth = gridBoard[0].length;
			boardHeight = gridBoard.length;
			gridBoardAux = loadMapTiles("/stage3.bin", 6, (byte) 2);
			gridBoardSmall = loadMapTiles("/stage3.bin", 6, (byte) 3);
			farLayer = loadMapTiles("/stage3.bin", 7, (byte) 5);
			farCols = farLayer[0].length;
			farRows = farLayer.length;
			farMaskA = loadMapTiles("/stage3.bin", 7, (byte) 2);
			break;
		case 99:
			gridMain = loadMapTiles("/stageSP.bin", 0, (byte) 1);
			
			cells = loadMapTiles("/stageSP.bin", 1, (byte) 5);
			columns = cells[0].length;
			rowCount = cells.length;
			
			gridItems = loadMapTiles("/stageSP.bin", 1, (byte) 2);
			gridExtra = loadMapTiles("/stageSP.bin", 1, (byte) 3);
			gridStage4 = loadMapTiles("/stageSP.bin", 1, (byte) 4);
			
			// The special stage takes its play map from stageSP.bin but its board and far layers
			// from stage3.bin. altSpriteTable reads the same section and layer that gridMain uses
			// for stage 3, matching the stage3.img sheet loaded into frontImages.
			altSpriteTable = loadMapTiles("/stage3.bin", 0, (byte) 1);
			gridBoard = loadMapTiles("/stage3.bin", 6, (byte) 5);
			boardWidth = gridBoard[0].length;
			boardHeight = gridBoard.length;
			gridBoardAux = loadMapTiles("/stage3.bin", 6, (byte) 2);
			gridBoardSmall = loadMapTiles("/stage3.bin", 6, (byte) 3);
			farLayer = loadMapTiles("/stage3.bin", 7, (byte) 5);
			farCols = farLayer[0].length;
			farRows = farLayer.length;
			farMaskA = loadMapTiles("/stage3.bin", 7, (byte) 2);
			break;
		}
		// Runs after all old sheets and grids have been dropped and the new ones loaded, so the
		// released arrays can be reclaimed before play.
		System.gc();
	}
}
