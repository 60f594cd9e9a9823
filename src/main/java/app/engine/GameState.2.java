/*
 * Builds the starting state of a game session in one constructor. It first fills fixed lookup
 * tables for states, type codes, action codes, levels, event scripts, modes and billing, and
 * resets counters and flags to their start values. It then runs a fixed sequence: store the screen
 * and its size, lay out the UI, read a binary and a text resource, allocate the static GameData
 * arrays, preload shapes and sprites, and run the entity, table, cycler and data setup helpers.
 * Last, it sizes progress arrays from GameData's pair tables. Most fields are public and
 * non-final, so other classes read and change this state directly.
 */
package app.engine;

import app.platform.core.ui.ActionHandler;
import app.platform.core.ui.Config;
import game.GameMIDlet;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds the whole session as instance fields and is also the ActionHandler for the platform UI.
 * The final int and byte fields are fixed codes assigned once in the constructor; everything else
 * can change at run time.
 */
public class GameState implements ActionHandler {
    /**
     * Assigned from the constructor argument only after setLoadingStep has already run, so that
     * call sees it as null.
     */
    public Callback screen;
    /**
     * Starts at -1 and is set to 0 as the constructor's last steps, so the -1 value is only seen
     * by code called during construction.
     */
    public int currentIndex = -1;
    /**
     * Stays null until the constructor creates the Random after both resource reads, so
     * setLoadingStep, initLayout, readBinary and readText run while it is still null.
     */
    public Random random = null;
    public int screenWidth;
    public int screenHeight;
    /**
     * Derived in the constructor by a right shift of one, which floors odd sizes: a width of 240
     * gives 120, and a width of 321 gives 160.
     */
    public int halfWidth;
    public int halfHeight;
    /**
     * The state codes run from stateNone at -1 to stateEnd at 16. They are final instance fields
     * set in the constructor, so every GameState carries its own copy.
     */
    public final int stateNone;
    public final int stateInit;
    public final int stateRun;
    public final int statePause;
    public final int stateOver;
    public final int stateWin;
    public final int stateLose;
    public final int stateMenu;
    public final int stateHelp;
    public final int stateOptions;
    public final int stateSave;
    public final int stateLoad;
    public final int stateRank;
    public final int stateShop;
    public final int stateEvent;
    public final int stateBoss;
    public final int stateStage;
    public final int stateEnd;
    int layerBase;
    int layerTop;
    /**
     * Starts at -1, the same value as stateNone.
     */
    public int pendingState;
    /**
     * Has 17 slots, indices 0 to 16, covering stateInit through stateEnd. The stateNone value of
     * -1 has no slot, and using it as an index throws ArrayIndexOutOfBoundsException.
     */
    int[] stateTimers;
    boolean stateChanged;
    boolean needsRepaint;
    public boolean isPaused;
    Config loader;
    public byte loadStep;
    int loadTick;
    public boolean loadFinished;
    public int loadProgress;
    /**
     * Has 39 entries, indices 0 to 38, the same range as typeCode0 through typeCode38.
     */
    public byte[] stateBytes;
    public byte selectedType;
    /**
     * Its three rows have lengths 2, 0 and 3. Code that walks the middle row gets an empty loop,
     * not a null.
     */
    public byte[][] frameTable;
    public boolean bonusAwarded;
    public final byte lineWidth;
    public final byte maxLevel;
    public final byte maxCombo;
    public byte currentPieceType;
    public byte nextPieceType;
    public byte heldPieceType;
    public int elapsedTicks;
    public int cursor;
    public int misses;
    public int totalScore;
    public int bestScore;
    public int killCount;
    public int hitCount;
    public int shotCount;
    public int bonusCount;
    public int comboCount;
    public int maxComboCount;
    public int coinCount;
    public int gemCount;
    public int lifeCount;
    public int bombCount;
    public int powerLevel;
    public int speedLevel;
    public int stageTime;
    public int waveIndex;
    public boolean waveCleared;
    public int waveTimer;
    public int spawnCount;
    public boolean bossActive;
    public int bossHp;
    public int bossTimer;
    public boolean finished;
    public int[] counts;
    public int bonusPoints;
    public int selectedItem;
    public int nextIndex;
    public int itemTimer;
    public int activeItem;
    public int[] itemValues;
    private int itemCooldown;
    public boolean shieldOn;
    public boolean pageTurning;
    public int pageSelector;
    public int pageTarget;
    public boolean pageLocked;
    public int pageOffset;
    /**
     * The first five rows step by 53 (-26, 27, 80, 133, 186) with three equal columns each, and
     * the sixth row is all zero. columnStates has five rows of three, the same shape as those
     * first five rows.
     */
    public int[][] boardCells;
    /**
     * Built from the same literal as boardCells but as a separate array, so writing into
     * boardCells leaves these values as they were.
     */
    public int[][] boardOriginal;
    public int[][] columnStates;
    public int page;
    public int pageCount;
    /**
     * Each typeCode field equals its own suffix, giving 39 codes from 0 to 38. That matches the
     * length of stateBytes, and every entry of rareTypes, commonTypes, specialTypes, basicTypes
     * and featuredTypes falls in this range.
     */
    public final byte typeCode0;
    public final byte typeCode1;
    public final byte typeCode2;
    public final byte typeCode3;
    public final byte typeCode4;
    public final byte typeCode5;
    public final byte typeCode6;
    public final byte typeCode7;
    public final byte typeCode8;
    public final byte typeCode9;
    public final byte typeCode10;
    public final byte typeCode11;
    public final byte typeCode12;
    public final byte typeCode13;
    public final byte typeCode14;
    public final byte typeCode15;
    public final byte typeCode16;
    public final byte typeCode17;
    public final byte typeCode18;
    public final byte typeCode19;
    public final byte typeCode20;
    public final byte typeCode21;
    public final byte typeCode22;
    public final byte typeCode23;
    public final byte typeCode24;
    public final byte typeCode25;
    public final byte typeCode26;
    public final byte typeCode27;
    public final byte typeCode28;
    public final byte typeCode29;
    public final byte typeCode30;
    public final byte typeCode31;
    public final byte typeCode32;
    public final byte typeCode33;
    public final byte typeCode34;
    public final byte typeCode35;
    public final byte typeCode36;
    public final byte typeCode37;
    public final byte typeCode38;
    public int typeCounter;
    public int lastTypeIndex;
    public int hoverType;
    public int dropType;
    /**
     * Six codes. Three of them (5, 17 and 23) also appear in commonTypes.
     */
    private byte[] rareTypes;
    public byte rareIndex;
    public byte commonIndex;
    public byte dropStep;
    private byte[] commonTypes;
    public int dropCount;
    public boolean dropEnabled;
    /**
     * Set to 4 here. The companion flag dropEnabled is declared true, but the constructor switches
     * it off as its final step.
     */
    public int dropInterval;
    /**
     * The constructor leaves this null.
     */
    private VolumeControl volumeControl;
    public boolean soundMuted;
    private boolean soundEnabled;
    public int volumeLevel;
    /**
     * Holds 29 rows of ten entries each. Rows 12 to 20 repeat rows 2 to 10, and rows 20 to 28 are
     * identical, but each row is its own array, so changing one leaves the others as they were.
     */
    private byte[][] levelPatterns;
    /**
     * Also has 29 rows, like levelPatterns, levelWaves and GameData.levelFlags. The first nine
     * rows are zero-length, and each later row holds two values.
     */
    public byte[][] levelDimensions;
    public int cameraX;
    public int cameraY;
    public int scrollSpeed;
    public int scrollTimer;
    public int tileOffset;
    public int rowIndex;
    public int columnIndex;
    public int visibleRows;
    public int targetX;
    public int targetY;
    public int touchX;
    public int touchY;
    /**
     * Package-private finals, each equal to its suffix, from 0 to 45.
     */
    final byte actionCode0;
    final byte actionCode1;
    final byte actionCode2;
    final byte actionCode3;
    final byte actionCode4;
    final byte actionCode5;
    final byte actionCode6;
    final byte actionCode7;
    final byte actionCode8;
    final byte actionCode9;
    final byte actionCode10;
    final byte actionCode11;
    final byte actionCode12;
    final byte actionCode13;
    final byte actionCode14;
    final byte actionCode15;
    final byte actionCode16;
    final byte actionCode17;
    final byte actionCode18;
    final byte actionCode19;
    final byte actionCode20;
    final byte actionCode21;
    final byte actionCode22;
    final byte actionCode23;
    final byte actionCode24;
    final byte actionCode25;
    final byte actionCode26;
    final byte actionCode27;
    final byte actionCode28;
    final byte actionCode29;
    final byte actionCode30;
    final byte actionCode31;
    final byte actionCode32;
    final byte actionCode33;
    final byte actionCode34;
    final byte actionCode35;
    final byte actionCode36;
    final byte actionCode37;
    final byte actionCode38;
    final byte actionCode39;
    final byte actionCode40;
    final byte actionCode41;
    final byte actionCode42;
    final byte actionCode43;
    final byte actionCode44;
    final byte actionCode45;
    /**
     * Stays null after construction, while actionLimit starts at 3.
     */
    public int[] actionArgs;
    public int actionIndex;
    public int actionTimer;
    public int actionStep;
    public int actionTarget;
    public int actionValue;
    public int actionRepeat;
    public int actionDelay;
    public int actionElapsed;
    public int actionResult;
    public boolean actionRunning;
    public int actionCount;
    public int actionLimit;
    public int actionCursor;
    public int actionPhase;
    /**
     * The stream stays null, and the index and length both start at -1 rather than 0.
     */
    private InputStream dataStream;
    public int bytesRead;
    public boolean streamOpen;
    public boolean streamDone;
    public int streamIndex;
    public int streamLength;
    /**
     * Holds the type codes 8, 9 and 10. basicTypes holds 4, 5, 14 and 6.
     */
    private int[] specialTypes;
    /**
     * Null at declaration. The constructor replaces it with an array of one byte per entry of
     * GameData.spriteFiles before any sprite is loaded.
     */
    private byte[] spriteLoadState;
    private int[] basicTypes;
    public int tutorialStep;
    public int tutorialTimer;
    public int hintIndex;
    public int hintTimer;
    public boolean hintsEnabled;
    public int hintTarget;
    public short[][][] levelWaves;
    public byte waveRow;
    public byte waveColumn;
    public boolean waveLoaded;
    public int waveDelay;
    public byte waveStep;
    public boolean autoAdvance;
    /**
     * Rises from 200 to 1000 to 5000. rewardClaimed stays null because the constructor never sizes
     * it.
     */
    int[] rewardThresholds;
    public boolean[] rewardClaimed;
    public int rewardIndex;
    public int rewardPending;

    /**
     * Takes the screen callback, the screen size and the midlet. The body first assigns every
     * constant and default, then calls the setup steps in a fixed order, because later steps use
     * fields and arrays filled by earlier ones.
     */
    public GameState(Callback screen, int screenWidth, int screenHeight, GameMIDlet midlet) {
        // The final fields must all be assigned here, once, on every path through the constructor;
        // leaving one out would fail to compile.
        stateNone = -1;
        stateInit = 0;
        stateRun = 1;
        statePause = 2;
        stateOver = 3;
        stateWin = 4;
        stateLose = 5;
        stateMenu = 6;
        stateHelp = 7;
        stateOptions = 8;
        stateSave = 9;
        stateLoad = 10;
        stateRank = 11;
        stateShop = 12;
        stateEvent = 13;
        stateBoss = 14;
        stateStage = 15;
        stateEnd = 16;
        layerBase = 0;
        layerTop = 1;
        pendingState = -1;
        stateTimers = new int[17];
        stateChanged = false;
        needsRepaint = true;
        isPaused = false;
        loader = null;
        loadStep = 0;
        loadTick = 0;
        loadFinished = false;
        loadProgress = 0;
        // one entry per type code
        stateBytes = new byte[]{-1, -1, 0, 0, -1, -1, -1, -1, 5, -1, 2, -1, -1, 0, -1, 0, 0, 0, -1, 0, 0, 1, -1, 0, 1, 1, 1, 0,
                0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        selectedType = -1;
        // The empty middle row is a zero-length array rather than null.
        frameTable = new byte[][]{{6, 6}, new byte[0], {4, 5, 8}};
        bonusAwarded = false;
        lineWidth = 3;
        maxLevel = 6;
        maxCombo = 6;
        currentPieceType = -1;
        nextPieceType = -1;
        heldPieceType = -1;
        elapsedTicks = 0;
        cursor = 0;
        misses = 0;
        totalScore = 0;
        bestScore = 0;
        killCount = 0;
        hitCount = 0;
        shotCount = 0;
        bonusCount = 0;
        comboCount = 0;
        maxComboCount = 0;
        coinCount = 0;
        gemCount = 0;
        lifeCount = 0;
        bombCount = 0;
        powerLevel = 0;
        speedLevel = 0;
        stageTime = 0;
        waveIndex = 0;
        waveCleared = false;
        waveTimer = 0;
        spawnCount = 0;
        bossActive = false;
        bossHp = 0;
        bossTimer = 0;
        finished = false;
        counts = new int[]{0, 0, 0};
        bonusPoints = 0;
        selectedItem = 0;
        nextIndex = 0;
        itemTimer = 0;
        activeItem = -1;
        // Three values, one for each slot of counts.
        itemValues = new int[]{5, 10, 15};
        itemCooldown = 0;
        shieldOn = false;
        pageTurning = false;
        pageSelector = 0;
        pageTarget = 0;
        pageLocked = false;
        pageOffset = 0;
        boardCells = new int[][]{{-26, -26, -26}, {27, 27, 27}, {80, 80, 80}, {133, 133, 133}, {186, 186, 186}, {0, 0, 0}};
        boardOriginal = new int[][]{{-26, -26, -26}, {27, 27, 27}, {80, 80, 80}, {133, 133, 133}, {186, 186, 186}, {0, 0, 0}};
        columnStates = new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        page = 0;
        pageCount = 0;
        typeCode0 = 0;
        typeCode1 = 1;
        typeCode2 = 2;
        typeCode3 = 3;
        typeCode4 = 4;
        typeCode5 = 5;
        typeCode6 = 6;
        typeCode7 = 7;
        typeCode8 = 8;
        typeCode9 = 9;
        typeCode10 = 10;
        typeCode11 = 11;
        typeCode12 = 12;
        typeCode13 = 13;
        typeCode14 = 14;
        typeCode15 = 15;
        typeCode16 = 16;
        typeCode17 = 17;
        typeCode18 = 18;
        typeCode19 = 19;
        typeCode20 = 20;
        typeCode21 = 21;
        typeCode22 = 22;
        typeCode23 = 23;
        typeCode24 = 24;
        typeCode25 = 25;
        typeCode26 = 26;
        typeCode27 = 27;
        typeCode28 = 28;
        typeCode29 = 29;
        typeCode30 = 30;
        typeCode31 = 31;
        typeCode32 = 32;
        typeCode33 = 33;
        typeCode34 = 34;
        typeCode35 = 35;
        typeCode36 = 36;
        typeCode37 = 37;
        typeCode38 = 38;
        typeCounter = 0;
        lastTypeIndex = -1;
        hoverType = -1;
        dropType = -1;
        rareTypes = new byte[]{13, 5, 17, 23, 16, 38};
        rareIndex = 0;
        commonIndex = 0;
        dropStep = 0;
        commonTypes = new byte[]{5, 17, 23, 15};
        dropCount = 0;
        // Starts true so that the setup helpers called below run with drops enabled; the
        // constructor's last line turns it off.
        dropEnabled = true;
        dropInterval = 4;
        soundMuted = false;
        soundEnabled = true;
        volumeLevel = 0;
        // The first row has four zero entries at its end, while the later rows use only the values
        // 1, 2, 3 and 5.
        levelPatterns = new byte[][]{{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 2, 3, 0}, {1, 2, 5, 2, 1, 2, 2, 1, 5, 2},
                {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2}, {1, 1, 2, 5, 2, 2, 2, 1, 2, 5},
                {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
                {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {5, 2, 1, 5, 2, 5, 2, 1, 5, 2},
                {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2},
                {1, 1, 2, 5, 2, 2, 2, 1, 2, 5}, {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
                {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}, {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
                {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}};
        // Rows 0 to 8 are empty byte arrays. The first non-empty row is row 9, {36, 6}.
        levelDimensions = new byte[][]{new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], {36, 6}, {100, 6}, {36, 6}, {36, 6}, {68, 6}, {68, 6}, {38, 6}, {52, 8},
                {100, 8}, {40, 40}, {46, 8}, {35, 6}, {72, 6}, {24, 6}, {40, 6}, {20, 6}, {48, 6}, {40, 6}, {40, 6},
                {33, 6}};
        cameraX = 0;
        cameraY = 0;
        scrollSpeed = 0;
        scrollTimer = 0;
        tileOffset = 0;
        rowIndex = 0;
        columnIndex = 0;
        visibleRows = 4;
        targetX = 0;
        targetY = 0;
        touchX = 0;
        touchY = 0;
        actionCode0 = 0;
        actionCode1 = 1;
        actionCode2 = 2;
        actionCode3 = 3;
        actionCode4 = 4;
        actionCode5 = 5;
        actionCode6 = 6;
        actionCode7 = 7;
        actionCode8 = 8;
        actionCode9 = 9;
        actionCode10 = 10;
        actionCode11 = 11;
        actionCode12 = 12;
        actionCode13 = 13;
        actionCode14 = 14;
        actionCode15 = 15;
        actionCode16 = 16;
        actionCode17 = 17;
        actionCode18 = 18;
        actionCode19 = 19;
        actionCode20 = 20;
        actionCode21 = 21;
        actionCode22 = 22;
        actionCode23 = 23;
        actionCode24 = 24;
        actionCode25 = 25;
        actionCode26 = 26;
        actionCode27 = 27;
        actionCode28 = 28;
        actionCode29 = 29;
        actionCode30 = 30;
        actionCode31 = 31;
        actionCode32 = 32;
        actionCode33 = 33;
        actionCode34 = 34;
        actionCode35 = 35;
        actionCode36 = 36;
        actionCode37 = 37;
        actionCode38 = 38;
        actionCode39 = 39;
        actionCode40 = 40;
        actionCode41 = 41;
        actionCode42 = 42;
        actionCode43 = 43;
        actionCode44 = 44;
        actionCode45 = 45;
        actionArgs = null;
        actionIndex = 0;
        actionTimer = 0;
        actionStep = 0;
        actionTarget = 0;
        actionValue = 0;
        actionRepeat = 0;
        actionDelay = 0;
        actionElapsed = 0;
        actionResult = 0;
        actionRunning = false;
        actionCount = 0;
        actionLimit = 3;
        actionCursor = 0;
        actionPhase = 0;
        dataStream = null;
        bytesRead = 0;
        streamOpen = false;
        streamDone = false;
        streamIndex = -1;
        streamLength = -1;
        specialTypes = new int[]{8, 9, 10};
        spriteLoadState = null;
        basicTypes = new int[]{4, 5, 14, 6};
        tutorialStep = 0;
        tutorialTimer = 0;
        hintIndex = 0;
        hintTimer = 0;
        hintsEnabled = true;
        hintTarget = -1;
        waveRow = 0;
        waveColumn = 0;
        waveLoaded = false;
        waveDelay = 0;
        waveStep = 0;
        autoAdvance = true;
        // Three rising thresholds, 200, 1000 and 5000.
        rewardThresholds = new int[]{200, 1000, 5000};
        rewardClaimed = null;
        rewardIndex = -1;
        rewardPending = -1;
        menuCursor = 0;
        menuItems = null;
        menuIcons = null;
        // Three rows of six shorts. Row 0 falls from 60 to 5, and row 2 falls from 20 to 1.
        chanceTable = new short[][]{{60, 40, 30, 20, 10, 5}, {40, 25, 45, 15, 10, 3}, {20, 10, 5, 4, 3, 1}};
        menuOpen = false;
        menuTimer = 0;
        baseInterval = 500;
        blinkTimer = 0;
        blinkCount = 0;
        fadeLevel = 0;
        fadeTimer = 0;
        listOffset = 0;
        listVisible = 6;
        listCursor = 0;
        listTop = 0;
        listCount = 0;
        // Must be assigned before timeLimit is copied from it further down. If that copy ran
        // first, timeLimit would get the default 0 instead of 61.
        baseTimeLimit = 61;
        timerTarget = -1;
        timerStep = 1;
        timerValue = 0;
        timerTicks = 0;
        taskStates = null;
        taskValues = null;
        effectTimers = null;
        effectValues = null;
        effectIndex = 0;
        effectsEnabled = true;
        effectCount = 0;
        effectPhase = 0;
        soundSelect = 1;
        soundMove = 2;
        soundHit = 5;
        soundExplode = 6;
        soundBonus = 7;
        soundLevelUp = 9;
        soundWin = 10;
        soundLose = 17;
        soundCoin = 18;
        soundWarning = 20;
        soundMenu = 21;
        // Nine rows of six bytes. Column 4 is 18 in every row, and column 5 is 10 in every row.
        levelSpawnTable = new byte[][]{{9, 9, 10, 10, 18, 10}, {9, 9, 9, 10, 18, 10}, {9, 9, 10, 10, 18, 10}, {9, 9, 10, 10, 18, 10},
                {9, 9, 10, 10, 18, 10}, {9, 9, 10, 10, 18, 10}, {10, 10, 10, 10, 18, 10}, {9, 9, 9, 9, 18, 10},
                {9, 9, 9, 10, 18, 10}};
        spawnIndex = 0;
        spawnTimer = 0;
        spawnLimit = 9;
        spawnQueue = null;
        spawnPaused = false;
        enemyList = null;
        bulletList = null;
        effectList = null;
        itemList = null;
        particleList = null;
        listsReady = false;
        // A grid of 9 columns by 21 rows with a cell size of 30 spans 270 by 630 in the same units
        // as gridCellSize.
        gridColumns = 9;
        gridRows = 21;
        gridCellSize = 30;
        gridOffsetX = 0;
        gridOffsetY = 0;
        gridVisible = true;
        gridCursorX = -1;
        gridCursorY = -1;
        gridDirty = false;
        fallSpeed = 0;
        fallTimer = 0;
        fastDrop = false;
        lockRow = -1;
        lockColumn = -1;
        lockTimer = 0;
        clearing = false;
        clearDone = false;
        clearTimer = 0;
        clearRows = 0;
        clearTarget = -1;
        chainCount = 0;
        chainTimer = 0;
        chainBonus = 0;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        keyRepeat = 0;
        keysEnabled = true;
        lastKeyCode = 0;
        // repeatDelay 6, repeatRate 8 and holdDelay 25 are tick counts with no stated unit.
        // heldKey starts at -1.
        repeatDelay = 6;
        repeatRate = 8;
        holdDelay = 25;
        heldKey = -1;
        keyTicks = 0;
        fontHeight = 32;
        // Nine entries, all -1, the same count as the other per-mode arrays.
        modeRanks = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        rankIndex = 0;
        rankChanged = false;
        // Its 126 values fall into 63 consecutive pairs, such as (39, 43) and (6, 14), and in
        // every pair the second value is never below the first.
        frameRanges = new short[]{15, 15, 15, 15, 0, 5, 0, 5, 0, 4, 0, 5, 0, 5, 0, 5, 39, 43, 15, 15, 16, 16, 39, 43, 39, 43, 39,
                43, 39, 43, 39, 39, 39, 43, 39, 43, 16, 16, 16, 16, 60, 60, 44, 47, 44, 47, 44, 44, 44, 47, 44, 47, 48,
                53, 17, 31, 6, 14, 6, 14, 6, 14, 48, 53, 48, 53, 48, 53, 48, 53, 39, 43, 16, 16, 15, 15, 54, 59, 54, 59,
                54, 59, 54, 59, 54, 59, 44, 47, 44, 47, 6, 14, 6, 14, 6, 14, 6, 14, 6, 14, 6, 14, 6, 6, 6, 14, 48, 53,
                39, 43, 0, 5, 44, 47, 54, 59, 54, 59, 54, 59, 54, 59, 54, 59, 54, 59};
        frameIndex = 0;
        frameLocked = false;
        // Eighteen flags, all false at the start.
        unlockedFlags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false};
        lastTimeMillis = 0L;
        frameDelta = 0;
        frameCount = 0;
        dialogOpen = false;
        dialogId = -1;
        dialogTimer = 0;
        dialogConfirm = false;
        dialogLine = 0;
        dialogScrolling = false;
        dialogChoices = new byte[]{-1, -1, -1};
        dialogPage = 1;
        dialogDone = false;
        dialogText = null;
        purchasePending = false;
        purchaseDone = false;
        purchaseFailed = false;
        purchaseItem = -1;
        // The only collection created here; every other list reference starts as null.
        pendingQueue = new Vector<>();
        messageLines = null;
        messageTitle = null;
        messageBody = null;
        messageVisible = true;
        pathPoints = null;
        pathCache = null;
        pathIndex = 0;
        pathLength = 0;
        pathDone = false;
        targetEnemy = -1;
        targetItem = -1;
        targetTimer = 0;
        focusIndex = -1;
        focusLocked = false;
        focusImage = null;
        tipIndex = -1;
        tipNext = -1;
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        shakePower = 0;
        shaking = false;
        flashTimer = 0;
        flashColor = 0;
        flashEnabled = true;
        starCount = 0;
        starTimer = 0;
        starLimit = 14;
        starPositions = null;
        resultStep = 0;
        resultTimer = 0;
        resultShown = false;
        musicEnabled = true;
        vibrateEnabled = true;
        settingIndex = 0;
        settingsChanged = false;
        settingsSaved = false;
        modeStars = null;
        saveSlot = 0;
        saveTimer = 0;
        saveVersion = 0;
        saveLoaded = false;
        loadCounter = 0;
        firstLaunch = true;
        helpPage = 0;
        helpLine = 0;
        helpTimer = 0;
        helpOpen = false;
        aboutLine = 0;
        aboutOpen = false;
        shopCursor = 0;
        shopPage = 0;
        shopTimer = 0;
        shopPrice = 0;
        shopStock = 0;
        shopOpen = false;
        selectedLevel = -1;
        selectedMode = -1;
        selectedStage = -1;
        selectedShopItem = -1;
        unlockTimer = 0;
        unlockIndex = 0;
        unlockShown = false;
        bonusTimer = 0;
        prevLevel = -1;
        prevMode = -1;
        prevStage = -1;
        prevItem = -1;
        prevCursor = -1;
        prevPage = -1;
        levelStep = 1;
        tileSize = 16;
        // Eight slots filled with -1, with recentCount at 0 and recentFull false.
        recentTypes = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
        recentCount = 0;
        recentFull = false;
        playSeconds = 0;
        playMinutes = 0;
        totalPlays = 0;
        totalWins = 0;
        totalLosses = 0;
        totalCoins = 0;
        statsLoaded = false;
        statsDirty = false;
        featuredTypes = new int[]{1, 11, 23, 37, 4, 6, 7, 38};
        featuredLimit = 15;
        featuredShown = false;
        // Seven counters. rankScores below holds ten.
        weekCounters = new int[]{0, 0, 0, 0, 0, 0, 0};
        achievementData = null;
        rankScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Holds 63 rows. Every row's length is a multiple of three (3, 6, 9 or 12), and taskStates
        // is later sized to 63 with three taskValues slots per row.
        eventScripts = new short[][]{{14, 1, 0}, {6, -1, 21}, {2, 1, 3, 5, 5, 17}, {2, 1, 0, 8, 5, 14}, {7, 4, 0},
                {2, 1, 3, 5, 5, 13}, {2, 1, 3, 5, 10, 17, 1, 3210, 3210}, {5, 1, 22},
                {2, 1, 3, 5, 30, 17, 1, 2410, 2410}, {2, 1, 1, 10, 0, 0, 14, 1, 0}, {6, -1, 25},
                {2, 1, 1, 10, 0, 0, 5, 5, 18}, {2, 1, 1, 10, 0, 0, 5, 5, 10}, {2, 1, 1, 10, 0, 0, 5, 10, 17},
                {2, 1, 1, 10, 0, 0, 5, 2, 22}, {2, 1, 1, 10, 0, 0, 1, 1930, 1930, 15, 0, 0}, {10, 0, 0, 5, 1, 23},
                {2, 1, 4, 5, 20, 22, 1, 2410, 2410}, {6, -1, 24}, {6, -1, 26}, {6, -1, 33}, {2, 1, 0, 8, 3, 11},
                {2, 1, 3, 5, 5, 9}, {2, 1, 0, 16, 5, 14}, {2, 1, 0, 1, 1610, 1610, 5, 6, 13}, {5, 1, 22},
                {2, 1, 3, 5, 2, 23}, {7, 31, 0}, {2, 1, 0, 5, 15, 17}, {2, 1, 3, 5, 2, 22}, {2, 1, 3, 5, 15, 18},
                {2, 1, 1, 10, 0, 0, 5, 15, 22}, {2, 1, 0, 5, 1, 23}, {2, 1, 1, 7, 53, 0, 1, 3860, 3860, 10, 0, 0},
                {5, 1, 25}, {2, 1, 0, 5, 40, 9}, {2, 1, 6, 6, 6, 25}, {2, 1, 6, 10, 0, 0, 14, 1, 0},
                {2, 1, 6, 10, 0, 0, 5, 10, 12}, {2, 1, 6, 10, 0, 0, 5, 5, 21}, {2, 1, 6, 10, 0, 0, 5, 15, 10},
                {2, 1, 6, 10, 0, 0, 5, 2, 23}, {2, 1, 4, 1, 3210, 3210, 5, 20, 10}, {5, 1, 28},
                {2, 1, 0, 1, 1930, 1930, 5, 1, 28}, {2, 1, 4, 5, 30, 10}, {2, 1, 4, 5, 10, 22}, {2, 1, 4, 5, 20, 13},
                {2, 1, 0, 5, 15, 10}, {2, 1, 4, 5, 20, 12}, {2, 1, 4, 5, 5, 21}, {2, 1, 4, 1, 2910, 2910, 15, 0, 0},
                {5, 1, 25}, {2, 1, 0, 5, 40, 17}, {2, 1, 3, 5, 30, 13}, {2, 1, 4, 5, 15, 21},
                {2, 1, 1, 10, 0, 0, 5, 25, 18}, {2, 1, 0, 5, 3, 23}, {2, 1, 6, 10, 0, 0, 5, 45, 9},
                {2, 1, 0, 5, 30, 12}, {2, 1, 4, 1, 3210, 3210, 7, 59, 0}, {5, 1, 26}, {2, 1, 0, 5, 10, 26}};
        // Twelve groups of indices. The values in modeGroups run from 0 to 11, the same range as
        // the positions of these twelve groups and of the twelve entries in reverseOrder.
        scriptGroups = new short[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11, 12}, {13, 14, 15}, {25, 26, 27}, {28, 29, 30, 31},
                {32, 33, 34}, {35, 36, 37, 38}, {39, 40, 41, 42, 43, 44, 45, 46, 47, 48}, {48, 49, 50, 51, 52, 53},
                {54, 55, 56, 57, 58, 59}, {60, 61, 62, 63, 64, 65, 66, 67}};
        // Nine entries, one per mode slot. The first covers 0 to 3 and the rest hold one value
        // each.
        modeGroups = new byte[][]{{0, 1, 2, 3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}};
        // Rises by 60 per mode from 240: mode 0 gives 240 and mode 3 gives 420. modeTimeRemaining
        // is a separate array with the same start values, so counting it down leaves these limits
        // as they were.
        modeTimeLimits = new int[]{240, 300, 360, 420, 480, 540, 600, 660, 720};
        modeTimeRemaining = new int[]{240, 300, 360, 420, 480, 540, 600, 660, 720};
        modeBestScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Nine strings matching the nine mode slots. The same text repeats in the first seven
        // entries.
        modeNames = new String[]{"\u5e38\u89c4", "\u5e38\u89c4", "\u5e38\u89c4", "\u5e38\u89c4", "\u5e38\u89c4",
                "\u5e38\u89c4", "\u5e38\u89c4", "\u4e3b\u7ebf", "\u6311\u6218"};
        reverseOrder = new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        billingStep = 0;
        billingItem = -1;
        billingResult = -1;
        billingRetries = 0;
        // Copies baseTimeLimit, so it starts at 61; this line must stay after the baseTimeLimit
        // assignment.
        timeLimit = baseTimeLimit;
        serviceNumbers = new int[]{106610989};
        // The extra number and command arrays are zero-length rather than null, so loops over them
        // simply do nothing.
        extraServiceNumbers = new int[0];
        smsCommands = new String[]{"X 835"};
        extraSmsCommands = new String[0];
        // Nine codes, one per mode slot, as in modeLevelCounts below.
        modeCodes = new String[]{"01", "01", "99", "99", "99", "03", "03", "06", "06"};
        billingMode = 2;
        modeLevelCounts = new int[]{6, 8, 4, 6, 1, 4, 4, 1, 2};
        billingBusy = false;
        billingTimer = 0;
        billingCount = 0;
        channelCode = "107";
        gameCode = "406";
        purchaseCode = "007";
        refillCode = "008";
        menuItemHeight = 35;
        menuScroll = 0;
        menuAnimating = false;
        // Runs before the screen, midlet and size are stored, so at this point it sees a null
        // screen and zero width and height.
        setLoadingStep(0, 5);
        this.midlet = midlet;
        this.screen = screen;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The halves are computed after the size fields are set; running the shift earlier would
        // give 0.
        halfWidth = this.screenWidth >> 1;
        halfHeight = this.screenHeight >> 1;
        // Runs after the size and halves are known, and before any resource is read.
        initLayout();
        // Resource reads run inside the constructor, so building a GameState waits for this I/O.
        // The results go into static GameData fields shared by every instance.
        GameData.indicatorData = readBinary("/data/num/zhibiao.UFO");
        GameData.messageText = readText("/data/other/dx.txt");
        random = new Random();
        // Twenty-nine rows to match the 29 levels in levelPatterns and levelDimensions, with 16
        // bytes each.
        GameData.levelFlags = new byte[29][16];
        // Forty-five slots, indices 0 to 44. The loop below starts at 1, so slot 0 is never loaded
        // here, and every skipped slot stays null.
        GameData.shapeData = new short[45][][];
        // shapes 13-20, 33, 43 and 44 are not preloaded here
        for (int shapeId = 1; shapeId < 45; shapeId++) {
            // Loads 1 to 12, 21 to 32 and 34 to 42, which is 33 shapes. For example, shapeId 12
            // loads, 13 is skipped, and 21 loads again.
            if ((shapeId < 13 || shapeId > 20) && shapeId != 33 && shapeId != 44 && shapeId != 43) {
                loadShape(shapeId);
            }
        }
        // Used as the length of the four GameData sprite arrays and of spriteLoadState, so index i
        // names the same sprite in all five.
        int spriteCount = GameData.spriteFiles.length;
        GameData.spriteFrames = new short[spriteCount][][][];
        GameData.spriteFrameOffsets = new short[spriteCount][][][];
        GameData.spriteAnimations = new short[spriteCount][][];
        GameData.spriteBounds = new short[spriteCount][][];
        // Five by six shorts for each of the 29 levels, all zero at the start.
        levelWaves = new short[29][5][6];
        spriteLoadState = new byte[spriteCount];
        // Sixty-three entries, matching the rows of eventScripts. taskValues below has 189, three
        // per task.
        taskStates = new int[63];
        taskValues = new int[taskStates.length * 3];
        effectTimers = new int[20];
        // Sized from effectTimers, so both hold 20 entries and share one index.
        effectValues = new int[effectTimers.length];
        modeStars = new int[9];
        // All sprite arrays and spriteLoadState are allocated above this loop, so each loadSprite
        // call finds them already in place. Sprites not listed in preloadSprites are left
        // unloaded.
        for (int spriteIndex = 0; spriteIndex < GameData.preloadSprites.length; spriteIndex++) {
            loadSprite(GameData.preloadSprites[spriteIndex]);
        }
        // The helpers run in this order after the sprites are loaded. cyclers is created with 30
        // slots before initCyclers, so that call finds the array ready.
        initEntities();
        initTables();
        cyclers = new Cycler[30];
        initCyclers();
        initData();
        // Integer division counts whole pairs: a table of 10 values gives 5 states, and a table of
        // 11 values also gives 5, leaving the last value without a state.
        spawnStates = new int[GameData.spawnPairs.length / 2];
        pickupStates = new int[GameData.pickupPairs.length / 2];
        markerStates = new int[GameData.markerPairs.length / 2];
        // One row of three ints per routeTable entry.
        routeProgress = new int[GameData.routeTable.length][3];
        // Nine entries, like the other per-mode arrays.
        modeProgress = new int[9];
        currentIndex = 0;
        // Comes last so the helpers above run with drops still enabled, while every fully built
        // GameState starts with drops off.
        dropEnabled = false;
    }
}
