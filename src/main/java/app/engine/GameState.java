/*
 * Holds the engine's game state as one large set of fields with no behaviour of its own: counters,
 * flags, lookup tables, cursors, audio handles and record-store handles that other code reads and
 * writes directly. Almost every field is public or package-private, so any class holding a
 * reference can change any value at any moment, and nothing here keeps related fields consistent
 * with each other. Fields without an initializer start at Java's defaults (0, false or null), so
 * every array, table and handle is null until other code assigns it.
 */
package app.engine;

import game.GameMIDlet;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The class declares ActionHandler but keeps no locks, so access to one instance from more than
 * one thread gets no synchronization from this class.
 */
public class GameState implements app.framework.ActionHandler {

	/**
	 * Null until assigned, and a freshly allocated object array holds null in every slot, so loops
	 * over it need to check both the array and each element.
	 */
	public Player2[] enemies2;

	public Callback callback;
	/**
	 * Starts at -1 rather than the default 0, so it is not a valid array index until assigned;
	 * using it as an index before then throws ArrayIndexOutOfBoundsException.
	 */
	public int currentIndex = -1;
	/**
	 * Also starts at -1, so a single increment brings it to 0.
	 */
	public int tickCounter = -1;
	/**
	 * The explicit null matches the default; a Random has to be created before any call through
	 * this field, or a NullPointerException follows.
	 */
	public Random random = null;
	/**
	 * The only boolean field with an initializer; every other boolean field here starts false.
	 */
	public boolean running = true;
	public int menuResult = -1;
	/**
	 * Nothing links halfWidth and halfHeight to these two values. All four stay 0 until each is
	 * set on its own, so with a 240-wide screen halfWidth is still 0 until some code stores 120 in
	 * it.
	 */
	public int screenWidth;
	public int screenHeight;
	public int halfWidth;
	public int halfHeight;
	/**
	 * These blank final ints can each be assigned exactly once, in a constructor or instance
	 * initializer. They are not compile-time constants, so they cannot serve as switch case labels
	 * and are compared with if tests instead.
	 */
	public final int stateNone;
	public final int stateInit;
	public final int stateRun;
	public final int cameraWidth;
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
	
	/**
	 * Package-private, unlike most fields here, so only classes in app.engine can reach it
	 * directly.
	 */
	int menuState;
	int attackDamage;
	public int selected;
	int[] flags2;
	boolean hasPendingAction;
	boolean actionReady;
	public boolean dirty;
	app.framework.Config loader;
	public byte direction;
	int spawnCount;
	public  boolean paused2;
	public int pageIndex;
	/**
	 * The array can be replaced as a whole, and every holder of the old reference keeps the old
	 * array.
	 */
	public byte[] stateBytes;
	public byte lastKey;
	public byte[][] frameTable;
	public boolean bonusAwarded;
	/**
	 * Final bytes hold only -128 to 127, so any value wider than that is cut down when it is
	 * stored.
	 */
	public final byte lineWidth;
	public final byte maxLevel;
	public final byte maxCombo;
	/**
	 * Arithmetic on a byte promotes it to int, and storing the result back needs a cast that
	 * wraps: 127 plus 1 cast to byte gives -128.
	 */
	public byte cursorX2;
	public byte cursorY2;
	public byte hoverIndex;
	public int elapsedTicks;
	public int bonus;
	public int lives;
	public int columnCount;
	public int cursor;
	public int cursorOffset;
	public int misses;
	public int coins2;
	public int ammo;
	public int energy;
	public int rowHeight;
	public int speed;
	public int damage;
	public int armor;
	public int frameB;
	public int level;
	public int frameA;
	public int moveLock;
	public int bullets;
	public boolean chaining;
	public int chainCount;
	public int combo;
	public boolean alive;
	public int animPosition;
	public int animSpeed;
	public boolean finished;
	public int[] counts;
	public int bonusPoints;
	public int selectedItem;
	public int offsetX;
	public int baseStage;
	public int nextIndex;
	public int[] itemValues;
	private int clearCount;
	public boolean boss;
	public boolean hard;
	public int attempts;
	public int actionTimer;
	public boolean pageTurning;
	public int pageSelector;
	/**
	 * Two separate grids; assigning one reference to the other makes them share rows, so keeping
	 * an untouched original requires copying each row.
	 */
	public int[][] boardCells;
	public int[][] boardOriginal;
	public int[][] columnStates;
	public int page;
	public int focusArea;
	/**
	 * Tile and unit kind codes held as blank final bytes; each needs a distinct value for equality
	 * tests between kinds to work.
	 */
	public final byte typeEmpty;
	public final byte typeWall;
	public final byte typeFloor;
	public final byte typeDoor;
	public final byte handleFireKey;
	public final byte typeTrap;
	public final byte keyRight2;
	public final byte typeFire;
	public final byte typeIce;
	public final byte typeRock;
	public final byte typeTree;
	public final byte typeBridge;
	public final byte typeTorch;
	public final byte typeChest;
	public final byte actionCode8;
	public final byte typeKey;
	public final byte typeSwitch;
	public final byte handleOptionKey;
	public final byte keyDown;
	public final byte typeArrow;
	public final byte typeSlime;
	public final byte typeBat;
	public final byte typeGhost;
	public final byte animFrame;
	public final byte keyRotate;
	public final byte keyRight;
	public final byte moveDirection;
	public final byte typeDragon;
	public final byte  typeGolem;
	public final byte typeWitch;
	public final byte typeKnight;
	public final byte typeArcher;
	public final byte typeMage;
	public final byte typeThief;
	public final byte typeMonk;
	
	public final byte typeBoss1;
	public final byte typeBoss2;
	
	public final byte keyFire;
	public final byte typeBoss4;
	public int nextScreen;
	public int currentRow;
	public int lastCol;
	public int handleAnimKey;
	/**
	 * Private, so only this class can reach this buffer directly.
	 */
	private byte[] bufferBytes;
	public byte mode;
	public byte pieceTypeB;
	public byte nextMode;
	private byte[] altKeyCodes;
	public int menuIndex;
	/**
	 * An MMAPI Player keeps device audio resources until close() is called, and a closed Player
	 * cannot be started again.
	 */
	private Player midiPlayer;
	public boolean firstRun;
	public int fontSize2; 
	/**
	 * VolumeControl levels run from 0 to 100, and setLevel clamps values outside that range.
	 */
	private VolumeControl volumeControl; // 音量控制
	public Player2 player;
	public boolean showHud;
	private boolean animate;
	public int idleTicks;
	private byte[][] frameTable2;
	public byte[][] enemyBounds;
	public int cameraX;
	public int cameraY;
	public int minCameraX;
	public int minCameraY;
	public int pathLength;
	public int index;
	public int count;
	public int pageSize;
	public int cacheSize;
	public int cacheCount;
	public int tileCount;
	public int routeLength;
	/**
	 * Forty-six package-private blank final action codes. The public actionCode8 above and
	 * actionCode8b here are two different fields.
	 */
	final byte actionCode0;
	final byte actionCode1;
	final byte actionCode2;
	
	final byte actionCode3;
	final byte actionCode4;
	final byte actionCode5;
	final byte actionCode6;
	final byte actionCode7;
	final byte actionCode8b;
	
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
	
	public int[] scriptCounts;
	public int stageIndex;
	public int round;
	public int boundsMax;
	public int rewardBase;
	public int rewardBonus;
	public int spawnTimer;
	public int spawnDelay;
	public int clipTop;
	public int fadeLevel;
	public boolean muted;
	public int difficulty3;
	public int maxDifficulty;
	public int waitTicks;
	public int tutorialStep;
	/**
	 * InputStream.read returns -1 at the end of the data, so the result has to be checked before
	 * it is used as a byte or added to bytesRead.
	 */
	private InputStream dataStream;
	public int bytesRead;
	public boolean altState;
	public boolean loaded;
	public int spawnTotal;
	public int activeIndex;
	private int[] scratchInts;
	private byte[] buffer;
	private int[] hostileTypes;
	public int escapes;
	public int charCount;
	public int cursorCol;
	public int clipWidth;
	public boolean drawn;
	public int eventState;
	/**
	 * A three-level jagged array: each level is a separate object that can be null or have its own
	 * length, so cellTable[i][j] may be shorter than cellTable[0][0].
	 */
	public short[][][] cellTable;
	public byte cursorX;
	public byte cursorY;
	public boolean hasSave;
	public int region;
	public byte resultCode;
	public boolean isActive;
	int[] speedTable;
	public boolean[] flags;

	public int lastMissionIndex;
	public int combo2;
	public int bonusPool;
	public byte[] mapTiles2;
	public byte[] mapMeta;
	public short[][] tableData;
	public boolean enabled;
	/**
	 * Two independent RecordStore handles. Record IDs in a RecordStore start at 1, and a store
	 * opened several times stays open until closeRecordStore has been called the same number of
	 * times.
	 */
	private RecordStore mainStore;
	private RecordStore saveStore;
	public int gridX;
	public int gold;
	public int coins;
	public byte comboCounter;
	public byte comboTimer;
	public byte frameCount;
	public int currentLevel;
	public int currentStage;
	public int expEarned;
	public int scrollX;
	public int scrollY;
	public int levelTicks;
	public int currentRoom;
	public byte difficulty2;
	public byte modeFlag;
	public byte difficulty4;
	public int[] cellStates;
	public int[] itemTimers;
	public int[] skillLevels;
	public int[] itemLevels;
	public byte cellFlag;
	public boolean canMove;
	public int bonusCount;
	/**
	 * Private key codes, readable only inside this class, unlike the public key fields above.
	 */
	private final byte keyLeft;
	private final byte keyUp;
	private final byte keyOk;
	private final byte keyDown2;
	private final byte keyBack;
	private final byte keyMenu;
	private final byte keyStar;
	private final byte keyHash;
	private final byte keyPound;
	private final byte hitMaskB;
	private final byte keyZero;
	private final byte keyNine;
	/**
	 * A jagged table of frames whose row lengths can differ from row to row.
	 */
	public byte[][] animFrames;
	public byte dialogIndex;
	public byte labelIndex2;
	public byte region2;
	public boolean[] visited;
	public boolean loadDone;
	public int[] targetIds;
	public byte[] labelBytes;
	public int[] stepCounts;
	public Cycler[] cycleSlots;
	public Cycler[] cells;
	public boolean ready;
	public final byte pickMode;
	public final byte pickMode2;
	public int[] hpTable;
	public int[] defenseValues;
	public int[] valueTable;
	public int[][] damageTable;
	public int[] healthValues;
	public final byte mapKind;
	public byte fillMode;
	public byte fillMode2;
	public boolean inDialog;
	public Cycler[] cyclers;
	public byte pauseFirst;
	public byte pauseSecond;
	public boolean fading;
	public byte fadeCurrent;
	public byte fadeTarget;
	public boolean showPanel;
	public short[][] doorTriggers;
	public byte slotKind;
	public byte activeDoorSprite;
	public byte difficulty;
	public boolean hasShield;
	public boolean menuOpenPrev;
	public byte fillIndex;
	public int caretIndex;
	
	public int selectedSlot;
	 public byte mainKind;
	public byte bonusKind;
	public byte optionIndex;
	
	public boolean pausedByUser;
	
	public boolean lockedInput;
	
	
	public boolean hasControl;
	public byte phase;
	public boolean inMove;
	public byte moveSpeed;
	public byte[] nameBytes;
	public boolean hasMoved;
	public byte speedLevel;
	public byte comboResetCounter;
	public byte eventKind;
	public byte comboResetFrames;
	public byte actionState;
	public byte commandTimer;
	public byte hudDuration;
	public byte[] cursorBytes;
	public byte mode2;
	public boolean exitFlag;
	public short[] blockIds;
	public byte levelMode;
	public boolean hasBonus;
	public boolean[] dirtyCells;
	/**
	 * The only long field, wide enough to hold a millisecond clock value such as
	 * System.currentTimeMillis() without the truncation an int would cause.
	 */
	public long scriptTimer;
	public int hitCounter;
	public int[] scriptArgs;
	public int[] scriptValues;
	public byte pendingSave;
	public boolean bossActive;
	public byte lastDir;
	public byte stageKind;
	public boolean inSequence;
	public byte itemKind;
	
	public boolean quitRequested;
	public byte[] cellMarks;
	public byte fontSize;
	public boolean menuLocked;
	public int[] weights;
	public boolean autoTarget;
	public boolean cheat;
	public boolean flash;
	public int baseDamage;
	/**
	 * A Vector stores Objects, so each element needs a cast on retrieval; its methods are
	 * synchronized per call, not across a sequence of calls.
	 */
	public Vector actors;
	public byte[] labelBytes2;
	public byte[] cIndices;
	public byte[] iIndices;
	public boolean selectionLocked;
	public short[][] levelData;
	public byte[] caseIndices;
	public byte focusUnit;
	public byte frameIndex;
	public boolean dirtyMap;
	public int resumeAnim;
	public byte currentScene;
	public short fadeStep;
	public short sceneTable;
	public boolean wonFlag;
	/**
	 * A separate array from enemies2 with a different element type, so the two cannot be used in
	 * place of each other.
	 */
	public Item[] enemies;
	public int activeCount;
	public short maxHpScale;
	public int tickLimit;
	public int deadCount;
	public int spawnLimit;
	public int heroX;
	public boolean scrollLocked;
	public int repeatCount;
	public int itemIndex2;
	public boolean wrapped;
	public byte idleKind;
	public byte actionKind;
	public final byte defaultKind;
	public boolean[] unlocked;
	public int gridWidth;
	public int goldSpent;
	public boolean caseFlag;
	public boolean hasRecord;
	public boolean handleGameKey;
	public byte phase2;
	public boolean paused;
	public boolean gameOver;
	public int[] cooldowns;
	public int stage;
	public byte cursorMode;
	public byte fontKind;
	public boolean waiting;
	public byte groupKind;
	public boolean stepDone;
	public byte doorState;
	public int idleCount;
	public int holdCount;
	public boolean handleCursorKey;
	public int dialogState;
	public boolean dialogDone;
	public int elapsed;
	public int blinkTicks;
	public int scrollStep;
	public byte menuIndex2;
	public byte menuKind;
	public boolean showBest;
	public int lineCount;
	public int bonusLeft;
	public int effectSlot;
	public int hoverIndex2;
	public byte rowKind;
	public byte rowMode;
	public boolean pauseFlag;
	public byte scrollKind;
	public int deathTicks;
	public int resumeTicks;
	public int resetY;
	public int savedRoom;
	public int savedHpCopy;
	public int savedIntCopy;
	public byte eventKind2;
	public byte queueKind;
	public short[] pendingActions;
	public int goalX;
	public int errorCode;
	public boolean confirmFlag;
	public int confirmState;
	public int moveCount;
	public int subMenuState;
	public int subMenuOption;
	public int fade;
	public int triggerSide;
	/**
	 * Null until assigned, so any call through it before then throws NullPointerException.
	 */
	public GameMIDlet midlet;
	boolean started;
	public boolean isFinalStage;
	public int[] offsets;
	public int ctrlMode;
	public boolean active;
	public int[] activeUnits;
	public int[][] drawList;
	public int[] bestTimes;
	
	public short[][] tileGrid;
	public short[][] tileGrid2;
	public byte[][] mapTiles;
	public int[] rowOffsets;
	public int[] rowDefaults;
	public int[] colOffsets;
	public String[] labels;
	public int[] counters;
	
	public int stepIndex;
	public int hitX;
	public int selectedRegion;
	public int nextPhase;
	public int maxY;
	private int[] labelIndexes;
	private int[] eventTable;
	private String[] labelsA;
	private String[] labelsD;
	private String[] labelsB;
	public int lastFrame;
	/**
	 * Final fixes only the reference; the elements of the palette can still be overwritten.
	 */
	public final int[] colorPalette;
	public boolean levelDone;
	int rangeStart;
	int msgCount;
	/**
	 * These Strings start null, and concatenating a null String inserts the four characters "null"
	 * instead of failing.
	 */
	String suffixA;
	String suffixB;
	String suffixC;
	String suffixD;
	
	/**
	 * Starts at 0, which is also a valid index, so the first slot cannot be told apart from the
	 * unset value.
	 */
	int prevSlot;
	public int labelIndex;
	public boolean holdFlag;

}
