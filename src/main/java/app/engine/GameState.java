/*
 * Holds the engine's game state as one large set of fields with no behaviour of its own: counters,
 * flags, lookup tables, cursors, audio handles and record-store handles that other code reads and
 * writes directly. Almost every field is public or package-private, so any class holding a
 * reference can change any value at any moment, and nothing here keeps related fields consistent
 * with each other. Fields without an initializer start at Java's defaults (0, false or null), so
 * every array, table and handle is null until other code assigns it.
 */
package app.engine;

import app.framework.Config;
import game.GameMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The class declares ActionHandler but keeps no locks, so access to one instance from more than
 * one thread gets no synchronization from this class.
 */
public class GameState implements app.framework.ActionHandler {

	/**
   * Null while no enemies exist; updateDyingEnemies and countVisibleEnemies check for this and then do
   * nothing.
   */
	/**
	 * Null until assigned, and a freshly allocated object array holds null in every slot, so loops
	 * over it need to check both the array and each element.
	 */
	public Unit[] enemies;

	/**
     * Assigned from the constructor argument only after changeState has already run, so that
     * call sees it as null.
     */
	public Callback callback;
	/**
     * Starts at -1 and is set to 0 as the constructor's last steps, so the -1 value is only seen
     * by code called during construction.
     */
	/**
     * Per-scene frame counter, raised at the start of every unmuted tick before the scene switch.
     * Scenes compare it with thresholds such as 80 and 60, and scene 19 uses the values 1 to 4 as
     * its steps.
     */
	/**
     * Starts at -1; handleSlotKey sets it to 0 when a paid board start is confirmed.
     */
	/**
     * Reset to 0 on every applied switch; updateEnemyAI treats values below 10 as the opening of a
     * state and resets enemy behaviours then. It starts at -1 before any switch.
     */
	/**
	 * Starts at -1; updateSlotMachine only changes column speeds on calls where sceneTicks % 10
	 * == 1.
	 */
	/**
	 * Starts at -1 rather than the default 0, so it is not a valid array index until assigned;
	 * using it as an index before then throws ArrayIndexOutOfBoundsException.
	 */
	public int sceneTicks = -1;
	/**
     * Counts every tick, whether tickFrozen is set or not. Because it starts at -1, the first tick
     * makes it 0, and every hundredth value (0, 100, 200…) clears hitStreak.
     */
	/**
	 * Also starts at -1, so a single increment brings it to 0.
	 */
	public int tickCounter = -1;
	/**
     * Stays null until the constructor creates the Random after both resource reads, so
     * changeState, initLayout, loadIntTable and readTextLines run while it is still null.
     */
	/**
     * Null until assigned elsewhere; nextRandom fails before then.
     */
	/**
	 * The explicit null matches the default; a Random has to be created before any call through
	 * this field, or a NullPointerException follows.
	 */
	public Random random = null;
	/**
	 * The only boolean field with an initializer; every other boolean field here starts false.
	 */
	public boolean running = true;
	/**
     * Starts at -1 and is set to 0 only by handleBriefingKey when confirm is pressed.
     */
	public int menuResult = -1;
	/**
	 * Nothing links halfWidth and halfHeight to these two values. All four stay 0 until each is
	 * set on its own, so with a 240-wide screen halfWidth is still 0 until some code stores 120 in
	 * it.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
     * Derived in the constructor by a right shift of one, which floors odd sizes: a width of 240
     * gives 120, and a width of 321 gives 160.
     */
	/**
	 * Half the view size; the camera offset centres the player by subtracting the player's
	 * position from these.
	 */
	public int halfWidth;
	public int halfHeight;
	/**
     * The state codes run from stateNone at -1 to stateEnd at 16. They are final instance fields
     * set in the constructor, so every GameState carries its own copy.
     */
	/**
	 * These blank final ints can each be assigned exactly once, in a constructor or instance
	 * initializer. They are not compile-time constants, so they cannot serve as switch case labels
	 * and are compared with if tests instead.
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
	
	/**
     * Key code stored by setPendingAction and passed to the scene handler. It is -1 when no key is
     * held, and loadLevel resets it to -1.
     */
	/**
     * Read by handleGuideKey in place of a key argument, so it must hold the key code before that
     * handler runs.
     */
	/**
     * Key replayed by handlePendingKey; every non-immediate changeState sets it to -1, which
     * handleFieldKey reads as no key pressed.
     */
	/**
	 * Package-private, unlike most fields here, so only classes in app.engine can reach it
	 * directly.
	 */
	int pendingKey;
	int attackDamage;
	/**
     * Starts at -1, the same value as stateNone.
     */
	public int noticeCode;
	/**
     * Has 17 slots, indices 0 to 16, covering stateInit through stateEnd. The stateNone value of
     * -1 has no slot, and using it as an index throws ArrayIndexOutOfBoundsException.
     */
	int[] flags2;
	/**
     * While this is set, update calls processPendingAction each frame. keyUndelivered makes sure that
     * call hands the key over only once.
     */
	boolean keyHeld;
	boolean keyUndelivered;
	public boolean showSuccess;
	Config loader;
	/**
     * setSoundMode sets this to 3 or 2. Scenes 35 to 37 apply their reward only when it is 3, and
     * they clear holdFlag when it is 1.
     */
	/**
     * Read by the dialog handlers: while it is 1, their second-step confirm and back work is
     * skipped; back with 0 or 2 resets it to 0 and leaves; in handleSubMenuKey and handleErrorKey
     * only 3 lets back leave from the option checks.
     */
	public byte direction;
	int spawnCount;
	public  boolean paused2;
	public int pageIndex;
	/**
     * Has 39 entries, indices 0 to 38, the same range as typeCode0 through typeCode38.
     */
	/**
     * Music code for each scene, indexed by nextScreen and read in tick when soundOn is set. Tick
     * overwrites eleven of its entries whenever the code changes.
     */
	/**
     * Index 17 holds the track that the volume screen starts, and index 8 is written by
     * handleEndingKey.
     */
	/**
	 * The array can be replaced as a whole, and every holder of the old reference keeps the old
	 * array.
	 */
	public byte[] sceneMusic;
	/**
     * Last code passed to loadMusic. Playback restarts only when the newly computed code differs
     * from it.
     */
	public byte currentMusic;
	/**
     * Its three rows have lengths 2, 0 and 3. Code that walks the middle row gets an empty loop,
     * not a null.
     */
	public byte[][] roomMusicChoices;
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
	public byte roomMusic;
	public byte cursorY2;
	public byte hoverIndex;
	/**
     * In handleArenaKey this is the current step of a multi-step flow, with values 0 to 11 and 30,
     * each having its own key handling.
     */
	public int arenaStep;
	/**
     * Number of entries in the current list; cursor and shopCursor stay within 0 to listSize - 1,
     * and it also feeds the listScrollMax formula.
     */
	public int listSize;
	public int columnListSize;
	public int columnCount;
	public int cursor;
	/**
     * Moves together with cursor (or shopCursor) but is held between 0 and 4 (0 and 3 in
     * handleRestaurantKey), tracking the cursor's place inside a visible span.
     */
	/**
     * Row of the caret inside a four-row visible window, kept in 0..3. The list handlers move it
     * together with shopCursor or gridCursor.
     */
	public int cursorOffset;
	/**
     * Column of cursorCol inside a five-column window, kept in 0..4. At 0 or 4 a further move
     * starts a scroll through scrollAnim.
     */
	public int cursorColOffset;
	/**
     * Column index used at step 4 of handleArenaKey; it wraps within 0 to columnCount - 1.
     */
	public int arenaColumn;
	public int listScrollY;
	public int columnScrollY;
	public int listScrollSpeed;
	public int columnScrollSpeed;
	public int listScrollMax;
	public int columnScrollMax;
	public int listScrollStep;
	public int columnScrollStep;
	/**
     * Set to 2 after a backward move and 1 after a forward move at a window edge; while it is
     * nonzero, further moves at that edge are skipped.
     */
	/**
     * Nonzero while a list scroll runs: 2 for a scroll up, 1 for a scroll down. List keys that
     * would start another scroll are dropped until it is back to 0.
     */
	public int listScroll;
	/**
     * Nonzero locks handleMissionBoardKey completely. Values 1 and 2 mark column scrolls and 3 and 4 mark
     * group changes.
     */
	public int scrollAnim;
	public int bullets;
	public boolean inArenaFight;
	public int arenaEnemiesLeft;
	public int arenaRoundStart;
	public boolean arenaPrizeDue;
	public int lineupSlideX;
	public int lineupShown;
	public boolean lineupDone;
	/**
     * Upper bounds for cursor at steps 8, 9 and 10 of handleArenaKey, in that order.
     */
	public int[] arenaProgress;
	/**
	 * Counts calls on which all three column speeds were 5; once it reaches 5 the columns slow
	 * down, settle and pay out.
	 */
	public int arenaTiersOpen;
	public int arenaTier;
	public int offsetX;
	public int enemyLevel;
	public int savedEnemyLevel;
	/**
     * Indexed by arenaTier at step 11 to set enemyLevel.
     */
	public int[] arenaTierLevels;
	/** The upgrade list's value column (prepareUpgrade); not the arena's arenaTierLevels. */
	public int[] upgradeValues;
	private int fullSpeedCount;
	public boolean slotSpinning;
	public boolean leverPulled;
	public int slotOutcome;
	public int winBlinkTicks;
	public boolean tipShown;
	public int tipIndex;
	/**
     * The first five rows step by 53 (-26, 27, 80, 133, 186) with three equal columns each, and
     * the sixth row is all zero. reelSymbols has five rows of three, the same shape as those
     * first five rows.
     */
	/**
     * Restored cell by cell from reelStartPositions in handleSlotKey, so each row must be at least
     * as long as the matching reelStartPositions row.
     */
	/**
	 * In updateSlotMachine, rows 0 to 4 hold per-column positions and row 5 holds each column's
	 * speed from 0 to 5.
	 */
	/**
	 * Two separate grids; assigning one reference to the other makes them share rows, so keeping
	 * an untouched original requires copying each row.
	 */
	public int[][] reelPositions;
	/**
     * Built from the same literal as reelPositions but as a separate array, so writing into
     * reelPositions leaves these values as they were.
     */
	/**
	 * Copied back over reelPositions when a spin ends, so the columns restart from these positions.
	 */
	public int[][] reelStartPositions;
	/**
     * Five rows that startSlotMachine refills; every row must be at least as long as row 0,
     * because all five are filled over row 0's length.
     */
	public int[][] reelSymbols;
	public int shopPage;
	public int choiceIndex;
	/**
     * Each typeCode field equals its own suffix, giving 39 codes from 0 to 38. That matches the
     * length of sceneMusic, and every entry of mainMenuItems, listMenuTargets, attackStates,
     * blockingTypes and offsets falls in this range.
     */
	/**
	 * Tile and unit kind codes held as blank final bytes; each needs a distinct value for equality
	 * tests between kinds to work.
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
	public final byte  typeCode28;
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
	public int nextScreen;
	/**
     * Updated by changeState except in mode 5 or when leaving state 7, and by applyPendingState
     * except when leaving interruptedScreen, so it keeps the screen to return to.
     */
	public int previousScreen;
	public int pendingScreen;
	public int interruptedScreen;
	/**
     * Six codes. Three of them (5, 17 and 23) also appear in listMenuTargets.
     */
	/**
	 * Private, so only this class can reach this buffer directly.
	 */
	private byte[] mainMenuItems;
	public byte mainMenuIndex;
	public byte committedMainMenuIndex;
	public byte nextMode;
	private byte[] listMenuTargets;
	public int menuIndex;
	/**
	 * An MMAPI Player keeps device audio resources until close() is called, and a closed Player
	 * cannot be started again.
	 */
	private Player midiPlayer;
	public boolean soundOn;
	/**
     * Set to 4 here. The companion flag soundOn is declared true, but the constructor switches
     * it off as its final step.
     */
	public int volume; 
	/**
	 * VolumeControl levels run from 0 to 100, and setLevel clamps values outside that range.
	 */
	/**
     * The constructor leaves this null.
     */
	private VolumeControl volumeControl; // 音量控制
	public Unit player;
	public boolean swapSparkle;
	private boolean introPending;
	public int sparkleTicks;
	/**
     * Holds 29 rows of ten entries each. Rows 12 to 20 repeat rows 2 to 10, and rows 20 to 28 are
     * identical, but each row is its own array, so changing one leaves the others as they were.
     */
	/**
     * Rows indexed by enemy weapon; behaviour 0 draws a random entry of the row as the enemy's
     * next behaviour.
     */
	private byte[][] behaviourPatterns;
	/**
     * Also has 29 rows, like behaviourPatterns, attackBodyBounds and GameData.slotMap. The first nine
     * rows are zero-length, and each later row holds two values.
     */
	public byte[][] enemyBounds;
	/**
     * The camera offsets stay between minCameraX/minCameraY and 0 after the clamp in loadLevel.
     */
	public int cameraX;
	public int cameraY;
	/**
	 * Most negative camera offsets allowed, so the view stops at the far edges of the room; the
	 * near edge is fixed at 0.
	 */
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
     * Package-private finals, each equal to its suffix, from 0 to 45.
     */
	/**
	 * Forty-six package-private blank final action codes.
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
     * Stays null after construction, while maxDifficulty starts at 3.
     */
	public int[] scriptCounts;
	public int stageIndex;
	public int previousStageIndex;
	public int mapWidth;
	public int mapHeight;
	public int rewardBonus;
	/**
	 * Clip rectangle that keepOutOfBlocks clamps every unit position into before it pushes units
	 * out of solid effects.
	 */
	/**
     * The clip rectangle is compared against raw unit positions in updateSprite, with all four
     * edges inclusive through inRect.
     */
	public int walkMinX;
	public int walkMaxX;
	public int walkMinY;
	public int walkMaxY;
	public boolean tickFrozen;
	public int hitStreak;
	public int maxDifficulty;
	public int waitTicks;
	public int tutorialStep;
	/**
     * The stream stays null, and the index and length both start at -1 rather than 0.
     */
	/**
   * Shared by every loader in turn and set back to null after each successful read, so only one
   * load can run at a time.
   */
	/**
     * Held only while a resource is being copied into memory, and set back to null both after
     * closing and on failure.
     */
	/**
	 * InputStream.read returns -1 at the end of the data, so the result has to be checked before
	 * it is used as a byte or added to restartChoice.
	 */
	private InputStream dataStream;
	public int restartChoice;
	public boolean grabReady;
	public boolean targetInReach;
	/**
	 * Index of the enemy chosen by the proximity scan in resolveAttacks; reset to -1 at the start
	 * of each scan.
	 */
	public int reachTarget;
	public int lastHitEnemy;
	/**
     * Holds the type codes 8, 9 and 10. blockingTypes holds 4, 5, 14 and 6.
     */
	/**
     * States tested by containsValue in updateSprite; while null, no unit is ever locked.
     */
	private int[] attackStates;
	/**
     * Null at declaration. The constructor replaces it with an array of one byte per entry of
     * GameData.npcNames before any sprite is loaded.
     */
	/**
     * Indexed by hero weapon: 2 or more unlocks the second combo step and 3 or more the third.
     */
	private byte[] attackCounts;
	private int[] blockingTypes;
	/**
     * Index of the current nine-entry group in missionWins, used as boardPage * 9 + i.
     * handleSettlementKey advances it only while it is below 6.
     */
	public int boardPage;
	public int shownBoardPage;
	public int cursorCol;
	public int clipWidth;
	public boolean drawn;
	public int eventState;
	/**
	 * Per unit type and animation slot: hitbox offsets, with columns 0 to 3 used when facing
	 * direction 0 and columns 4, 1, 5, 3 used when facing direction 1.
	 */
	/**
	 * A three-level jagged array: each level is a separate object that can be null or have its own
	 * length, so attackBodyBounds[i][j] may be shorter than attackBodyBounds[0][0].
	 */
	public short[][][] attackBodyBounds;
	/**
     * Both betIndex and slotActionRow wrap within 0 to 2 in handleSlotKey.
     */
	public byte betIndex;
	public byte slotActionRow;
	public boolean slotRulesShown;
	/**
     * Takes only the values 0 and -35 in handleSlotKey; keys 0 and 1 move between them in steps of
     * 35.
     */
	public int slotRulesScroll;
	public byte resultCode;
	public boolean isActive;
	/**
     * Rises from 200 to 1000 to 5000. flags stays null because the constructor never sizes
     * it.
     */
	/**
     * Gold threshold per column, indexed by betIndex when a board start is confirmed.
     */
	int[] betAmounts;
	public boolean[] flags;

	public int lastMissionIndex;
	public int slotFocusRow;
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
	public int savedHp;
	/**
     * Every purchase path checks gold against the price before subtracting, so these paths never
     * drive it below zero.
     */
	//金币数量
	public int gold;
	public int coins;
	public byte ammoForm1;
	public byte ammoForm6;
	public byte ammoForm7;
	public int savedUnitType;
	public int savedAltKind;
	public int expEarned;
	public int savedX;
	public int savedY;
	public int savedStage;
	/**
     * Values of 0 or more mark a pending room for handleTravelPromptKey; -1 marks none.
     */
	public int currentRoom;
	public byte stageVariant;
	public byte modeFlag;
	public byte missionDifficulty;
	/**
     * Read in groups of nine per boardPage value, and also at fixed indexes 25 and 61.
     */
	public int[] missionWins;
	public int[] difficultyWins;
	/**
     * Pairs per skill: the even index is the level (0..19) and the odd index is the experience
     * gathered toward the next level.
     */
	/**
	 * Read in pairs by resolveAttacks: the entry at an even slot selects the cap from
	 * GameData.skillExp and the entry after it is the value raised toward that cap.
	 */
	public int[] skillLevels;
	public int[] itemLevels;
	public byte cellFlag;
	public boolean exitsOpen;
	/**
     * Selects what confirm does in handleTravelPromptKey: 0 starts, 1 pays 200 gold, 2 opens screen
     * 37; it becomes 2 when gold is short.
     */
	public int returnPromptType;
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
	public byte[][] attackReactions;
	public byte dialogIndex;
	public byte labelIndex2;
	public byte region2;
	public boolean[] visited;
	public boolean loadDone;
	public int[] targetIds;
	public byte[] labelBytes;
	public int[] upgradePrices;
	public Cycler[] cycleSlots;
	public Cycler[] cells;
	/**
	 * False while the 80-frame ending countdown in stageEndTimer runs.
	 */
	public boolean ready;
	public final byte pickMode;
	public final byte pickMode2;
	public int[] hpTable;
	public int[] goldRewards;
	public int[] coinRewards;
	/**
     * Indexed by unitType then comboIndex; updateSprite takes hitDamage from it.
     */
	public int[][] damageTable;
	/**
     * Indexed by unitType; gives the delay for units in state 14 when updateSprite is called with
     * a negative j.
     */
	public int[] grabDamage;
	public final byte mapKind;
	public byte activeCount2;
	public int mapOverlay;
	public int newGameHintTicks;
	public boolean newGameHint;
	public int hintProgress;
	public boolean menuBlocked;
	public boolean specialReady;
	public int resultTimer;
	public byte shopTab;
	public byte priceTier;
	public boolean itemSelected;
	public boolean confirmed;
	// Read by the canvas (the black overlay in drawGame, and drawBlackFrames, which nothing calls);
	// no game code or comment says when the screen goes black, so the game never sets them.
	public boolean blackout;
	public int blackFrames;
	public byte fillMode;
	public byte fillMode2;
	public boolean inDialog;
	/**
   * Pool of effect slots; an entry whose ended flag is set is free for findFreeEffectSlot to hand
   * out again.
   */
	public Cycler[] cyclers;
	/**
   * Index into cyclers of the effect shown over the player, or a negative value when none is
   * held; reachMarkerSlot works the same way for the locked enemy.
   */
	public byte grabMarkerSlot;
	public byte reachMarkerSlot;
	public boolean fading;
	/**
	 * Fade level moved one step per updateFade call toward fadeTarget.
	 */
	public byte fadeCurrent;
	public byte fadeTarget;
	public boolean showPanel;
	/**
     * One row per door unit: id, left, top, right, bottom, and a slot number. spawnStageEnemies builds
     * the rows only on stage 60.
     */
	/**
	 * Each row holds a door rectangle in columns 1 to 4 (left, top, right, bottom), which
	 * updatePlayerState tests against the player position.
	 */
	public short[][] doorTriggers;
	/**
     * Row of triggers the hero can use, or negative for none; element 0 of the row selects the
     * interaction in handleFieldKey.
     */
	/**
	 * Index of the door trigger the player currently stands in, and the effect slot of its marker;
	 * both are -1 when there is none.
	 */
	public byte currentDoor;
	public byte activeDoorSprite;
	public byte rating;
	public byte expRank;
	public boolean enemiesAlerted;
	public boolean prevEnemiesAlerted;
	public byte fillIndex;
	public int shopCursor;
	
	/**
     * -1 while nothing has been bought on the item page. Otherwise it is the slot just bought, so
     * that the next confirm leaves the page.
     */
	public int boughtSlot;
	 public byte mainKind;
	public byte bonusKind;
	public byte infoTab;
	
	public boolean stageLoaded;
	
	public boolean transitionPending;
	
	
	public boolean hasControl;
	public byte phase;
	public boolean missionDetailOpen;
	public byte moveSpeed;
	/**
     * Indexed by room (slot / 3). Only kinds 1 and 2 can be chosen as a move target.
     */
	/**
	 * Per-cell display state rebuilt by refreshMissionStatus from missionWins and GameData.cellKinds.
	 */
	public byte[] missionStatus;
	public boolean hasMoved;
	public byte chosenDifficulty;
	public byte ammoMaxForm1;
	/**
	 * Values that all three combo counters are restored to when a reset condition holds.
	 */
	public byte ammoMaxForm6;
	public byte ammoMaxForm7;
	public byte hudMessage;
	public byte hudMessageTimer;
	public byte hudDuration;
	/**
   * FIFO of action ids with the head at index 0; -1 marks an empty slot, and updateWorldAndHud pops one
   * entry per tick while no hudMessage is showing.
   */
	/**
	 * Pending inputs in order; a negative entry marks a free slot.
	 */
	public byte[] messageQueue;
	public byte mode2;
	public boolean inMission;
	/**
     * Read at currentRoom * 2 in handleTravelPromptKey, so two entries per room are expected.
     */
	/**
     * Two entries per room: [room * 2] is compared with stageIndex, and [room * 2 + 1] equal to 60
     * makes the room load that level.
     */
	/**
	 * Read in pairs: entries 2c and 2c+1 are the lowest and highest destination room that room c
	 * may exit to while inMission is set.
	 */
	public short[] roomStages;
	public byte levelMode;
	public boolean hasBonus;
	/**
	 * Condition slots 0..17 filled by loadMissionRules; scriptArgs and scriptValues hold each slot's two
	 * parameters.
	 */
	public boolean[] scriptConditions;
	/**
	 * The only long field, wide enough to hold a millisecond clock value such as
	 * System.currentTimeMillis() without the truncation an int would cause.
	 */
	public long scriptTimer;
	/**
	 * Shared by several achievement checks; one kill can raise it more than once.
	 */
	public int goalProgress;
	public int[] scriptArgs;
	public int[] scriptValues;
	/**
     * stageKind value last used to pick task tables. Setting it to -1 after a chained load forces
     * the next unchained load to reload them.
     */
	public byte loadedTaskSet;
	public boolean bossActive;
	public byte lastDir;
	public byte stageKind;
	public boolean inSequence;
	public byte itemKind;
	
	public boolean quitRequested;
	/**
     * One entry per boost. -1 means empty and any value >= 0 means active. Slot 0 raises power,
     * slot 1 raises damage and health, and slot 2 switches GameData.walkSpeeds.
     */
	public byte[] boostSlots;
	public byte loadedStageVariant;
	public boolean menuLocked;
	public int[] bonusStats;
	public boolean autoTarget;
	public boolean cheat;
	public boolean flash;
	/**
     * Index into actors of the entry within the player's reach, or -1 for none; handlePlayKey
     * reads actors at this index whenever it is not -1.
     */
	public int reachableActor;
	/**
	 * Holds Effect objects indexed by player.itemActorIndex and reachableActor, so entries are appended and
	 * never removed here, which keeps those indices valid.
	 */
	/**
	 * A Vector stores Objects, so each element needs a cast on retrieval; its methods are
	 * synchronized per call, not across a sequence of calls.
	 */
	public Vector actors;
	/**
   * The phase and flag index arrays list positions in actors and are rebuilt by buildDrawList only
   * while selectionLocked is set.
   */
	public byte[] backEffectIds;
	public byte[] sortedEffectIds;
	public byte[] frontEffectIds;
	public boolean selectionLocked;
	public short[][] levelData;
	public byte[] caseIndices;
	public byte dialogId;
	public byte dialogLine;
	public boolean dialogTargetActive;
	public int dialogReturnScreen;
	public byte currentScene;
	// 锁定类型
	public short sceneKind;
	public short sceneTable;
	public boolean wonFlag;
	/**
	 * A separate array from enemies with a different element type, so the two cannot be used in
	 * place of each other.
	 */
	public Effect[] effects;
	public int sceneReturnScreen;
	public short sceneMapId;
	public int sceneCameraX;
	public int sceneCameraY;
	public int sceneCameraMinX;
	public int sceneCameraMinY;
	public boolean walkersFinished;
	public int cutsceneTicks;
	public int sceneEventIndex;
	public boolean sceneEventsPending;
	public byte idleKind;
	public byte sceneFocusWalker;
	public final byte defaultKind;
	/**
     * One flag per groupId from 0 up to the largest groupId found by spawnStageEnemies.
     */
	/**
     * One flag per enemy group; once set, every aiMode 3 enemy of that group switches to aiMode 2
     * on its next update.
     */
	public boolean[] groupAlerted;
	/**
     * Tutorial progress on difficulty 1: 0 means the first armory hint is due, and 1 to 7 count
     * the later hints already shown.
     */
	public int hintStep;
	public int goldSpent;
	public boolean caseFlag;
	public boolean hasRecord;
	public boolean handleGameKey;
	public byte stageEndTimer;
	public boolean paused;
	public boolean gameOver;
	public int[] guideRuns;
	public int currentGuide;
	public byte cursorMode;
	public byte fontKind;
	public boolean waiting;
	public byte groupKind;
	public boolean logoAnimating;
	public byte guideStep;
	public int idleCount;
	public int holdCount;
	public boolean stageHasRide;
	public int ridePhase;
	public boolean onRide;
	public int rideDistance;
	public int rideTicks;
	public int scrollStep;
	/**
     * helpPage wraps over 0 to lastHelpPage inclusive, so lastHelpPage is the last valid index, not
     * the count.
     */
	public byte helpPage;
	public byte lastHelpPage;
	public boolean showBest;
	public int gridCursor;
	public int bonusLeft;
	public int effectSlot;
	public int hoveredActor;
	public byte rowKind;
	public byte rowMode;
	public boolean pauseFlag;
	public byte scrollKind;
	public int pendingStage;
	public int pendingSpawn;
	public int rideExitRow;
	public int returnStage;
	public int returnX;
	public int returnY;
	public byte eventKind2;
	public byte popupLifetime;
	/**
	 * Stored as pairs: an even slot holds the remaining countdown and the odd slot after it holds
	 * the command; a negative countdown marks a free pair.
	 */
	public short[] goldPopups;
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
	boolean endingShown;
	public boolean isFinalStage;
	public int[] offsets;
	public int ctrlMode;
	public boolean active;
	public int[] logoSteps;
	public int[][] drawList;
	/**
     * Scenes 35 to 37 use entries 0 to 8 as counters that rise by one per reward, capped at the
     * matching colorPalette entry.
     */
	/**
     * Entries are compared with the same index of colorPalette; a message for that index is sent
     * only while the two differ.
     */
	/**
     * An entry counts as unlocked when it equals the entry at the same index in colorPalette.
     * Entries 0 and 6 are compared that way; entry 2 is tested only against 0.
     */
	/**
     * Its length fixes how many ints are read from and written to record 1 of the stats store.
     */
	public int[] bestTimes;
	
	public short[][] roomScripts;
	public short[][] helpPageLines;
	public byte[][] helpTopicPages;
	public int[] slideInX;
	public int[] slideInStartX;
	public int[] slideOutX;
	public String[] labels;
	public int[] rideSteps;
	
	public int stepIndex;
	public int loadedRegion;
	public int selectedRegion;
	public int sceneAfterLoad;
	public int stageToLoad;
	private int[] labelIndexes;
	private int[] eventTable;
	private String[] labelsA;
	private String[] labelsD;
	private String[] labelsB;
	public int lastFrame;
	/**
     * Compared entry by entry with progress; equality unlocks features (index 6 gates the shop and
     * upgrade menu) and changes item and attack checks (indices 0, 1 and 8).
     */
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
	/**
     * Latch that lets a reward in scenes 35 to 37 apply once per direction == 3. It is cleared
     * only when direction becomes 1.
     */
	public boolean holdFlag;

    public int shakeTicks;
    public boolean finished2;
    public byte guideIndex;
    /**
     * 0 means idle and 1 is set when changeState queues a switch; applyPendingState acts only at 2
     * and then sets 3. While it is above 0, changeState drops every call except mode 5.
     */
    public int fadeStage;
    public int fadeTimer;
    public byte effectMode;
    public boolean muted2;
    public int pendingScore;
    public byte weaponIndex;
    public int goldEarned;
	public Walker[] cutsceneActors;
	public int rideSpeed;

	/*
	 * Builds the starting state of a game session in one constructor. It first fills fixed lookup
	 * tables for states, type codes, action codes, levels, event scripts, modes and billing, and
	 * resets counters and flags to their start values. It then runs a fixed sequence: store the screen
	 * and its size, lay out the UI, read a binary and a text resource, allocate the static GameData
	 * arrays, preload shapes and sprites, and run the entity, table, cycler and data setup helpers.
	 * Last, it sizes progress arrays from GameData's pair tables. Most fields are public and
	 * non-final, so other classes read and change this state directly.
	 */
	/**
	 * Holds the whole session as instance fields and is also the ActionHandler for the platform UI.
	 * The final int and byte fields are fixed codes assigned once in the constructor; everything else
	 * can change at run time.
	 */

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
        pendingKey = 0;
        attackDamage = 1;
        noticeCode = -1;
        flags2 = new int[17];
        keyHeld = false;
        keyUndelivered = true;
        showSuccess = false;
        loader = null;
        direction = 0;
        spawnCount = 0;
        paused2 = false;
        pageIndex = 0;
        // one entry per type code
        sceneMusic = new byte[]{-1, -1, 0, 0, -1, -1, -1, -1, 5, -1, 2, -1, -1, 0, -1, 0, 0, 0, -1, 0, 0, 1, -1, 0, 1, 1, 1, 0,
                0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        currentMusic = -1;
        // The empty middle row is a zero-length array rather than null.
        roomMusicChoices = new byte[][]{{6, 6}, new byte[0], {4, 5, 8}};
        bonusAwarded = false;
        lineWidth = 3;
        maxLevel = 6;
        maxCombo = 6;
        roomMusic = -1;
        cursorY2 = -1;
        hoverIndex = -1;
        arenaStep = 0;
        cursor = 0;
        cursorColOffset = 0;
        columnCount = 0;
        cursor = 0;
        cursorOffset = 0;
        cursorColOffset = 0;
        arenaColumn = 0;
        returnPromptType = 0;
        columnScrollY = 0;
        listScrollSpeed = 0;
        columnScrollSpeed = 0;
        listScrollMax = 0;
        columnScrollMax = 0;
        listScrollStep = 0;
        columnScrollStep = 0;
        listScroll = 0;
        scrollAnim = 0;
        bullets = 0;
        inArenaFight = false;
        arenaEnemiesLeft = 0;
        spawnCount = 0;
        bossActive = false;
        lineupSlideX = 0;
        lineupShown = 0;
        lineupDone = false;
        arenaProgress = new int[]{0, 0, 0};
        arenaTiersOpen = 0;
        arenaTier = 0;
        savedEnemyLevel = 0;
        enemyLevel = 0;
        savedEnemyLevel = -1;
        // Three values, one for each slot of arenaProgress.
        arenaTierLevels = new int[]{5, 10, 15};
        fullSpeedCount = 0;
        slotSpinning = false;
        leverPulled = false;
        slotOutcome = 0;
        winBlinkTicks = 0;
        tipShown = false;
        tipIndex = 0;
        reelPositions = new int[][]{{-26, -26, -26}, {27, 27, 27}, {80, 80, 80}, {133, 133, 133}, {186, 186, 186}, {0, 0, 0}};
        reelStartPositions = new int[][]{{-26, -26, -26}, {27, 27, 27}, {80, 80, 80}, {133, 133, 133}, {186, 186, 186}, {0, 0, 0}};
        reelSymbols = new int[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
        shopPage = 0;
        choiceIndex = 0;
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
        nextScreen = 0;
        previousScreen = -1;
        pendingScreen = -1;
        interruptedScreen = -1;
        mainMenuItems = new byte[]{13, 5, 17, 23, 16, 38};
        mainMenuIndex = 0;
        committedMainMenuIndex = 0;
        nextMode = 0;
        listMenuTargets = new byte[]{5, 17, 23, 15};
        menuIndex = 0;
        // Starts true so that the setup helpers called below run with drops enabled; the
        // constructor's last line turns it off.
        soundOn = true;
        volume = 4;
        swapSparkle = false;
        introPending = true;
        sparkleTicks = 0;
        // The first row has four zero entries at its end, while the later rows use only the values
        // 1, 2, 3 and 5.
        behaviourPatterns = new byte[][]{{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 2, 3, 0}, {1, 2, 5, 2, 1, 2, 2, 1, 5, 2},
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
        enemyBounds = new byte[][]{new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], {36, 6}, {100, 6}, {36, 6}, {36, 6}, {68, 6}, {68, 6}, {38, 6}, {52, 8},
                {100, 8}, {40, 40}, {46, 8}, {35, 6}, {72, 6}, {24, 6}, {40, 6}, {20, 6}, {48, 6}, {40, 6}, {40, 6},
                {33, 6}};
        cameraX = 0;
        cameraY = 0;
        minCameraX = 0;
        minCameraY = 0;
        pathLength = 0;
        index = 0;
        count = 0;
        pageSize = 4;
        cacheSize = 0;
        cacheCount = 0;
        tileCount = 0;
        routeLength = 0;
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
        scriptCounts = null;
        stageIndex = 0;
        previousStageIndex = 0;
        mapWidth = 0;
        mapHeight = 0;
        rewardBonus = 0;
        walkMinX = 0;
        walkMaxX = 0;
        walkMinY = 0;
        walkMaxY = 0;
        tickFrozen = false;
        hitStreak = 0;
        maxDifficulty = 3;
        waitTicks = 0;
        tutorialStep = 0;
        dataStream = null;
        restartChoice = 0;
        grabReady = false;
        targetInReach = false;
        reachTarget = -1;
        lastHitEnemy = -1;
        attackStates = new int[]{8, 9, 10};
        attackCounts = null;
        blockingTypes = new int[]{4, 5, 14, 6};
        tutorialStep = 0;
        shownBoardPage = 0;
        cursorCol = 0;
        clipWidth = 0;
        drawn = true;
        eventState = -1;
        betIndex = 0;
        slotActionRow = 0;
        slotRulesShown = false;
        slotRulesScroll = 0;
        resultCode = 0;
        isActive = true;
        // Three rising thresholds, 200, 1000 and 5000.
        betAmounts = new int[]{200, 1000, 5000};
        flags = null;
        lastMissionIndex = -1;
        slotFocusRow = -1;
        bonusPool = 0;
        mapTiles2 = null;
        mapMeta = null;
        // Three rows of six shorts. Row 0 falls from 60 to 5, and row 2 falls from 20 to 1.
        tableData = new short[][]{{60, 40, 30, 20, 10, 5}, {40, 25, 45, 15, 10, 3}, {20, 10, 5, 4, 3, 1}};
        enabled = false;
        savedHp = 0;
        gold = 500;
        coins = 0;
        ammoForm1 = 0;
        ammoForm6 = 0;
        ammoForm7 = 0;
        savedUnitType = 0;
        savedAltKind = 6;
        expEarned = 0;
        savedX = 0;
        savedY = 0;
        // Must be assigned before stageToLoad is copied from it further down. If that copy ran
        // first, stageToLoad would get the default 0 instead of 61.
        savedStage = 61;
        currentRoom = -1;
        stageVariant = 1;
        modeFlag = 0;
        missionDifficulty = 0;
        missionWins = null;
        difficultyWins = null;
        skillLevels = null;
        itemLevels = null;
        cellFlag = 0;
        exitsOpen = true;
        returnPromptType = 0;
        keyLeft = 0;
        keyUp = 1;
        keyOk = 2;
        keyDown2 = 5;
        keyBack = 6;
        keyMenu = 7;
        keyStar = 9;
        keyHash = 10;
        keyPound = 17;
        hitMaskB = 18;
        keyZero = 20;
        keyNine = 21;
        // Nine rows of six bytes. Column 4 is 18 in every row, and column 5 is 10 in every row.
        attackReactions = new byte[][]{{9, 9, 10, 10, 18, 10}, {9, 9, 9, 10, 18, 10}, {9, 9, 10, 10, 18, 10}, {9, 9, 10, 10, 18, 10},
                {9, 9, 10, 10, 18, 10}, {9, 9, 10, 10, 18, 10}, {10, 10, 10, 10, 18, 10}, {9, 9, 9, 9, 18, 10},
                {9, 9, 9, 10, 18, 10}};
        dialogIndex = 0;
        labelIndex2 = 0;
        region2 = 9;
        visited = null;
        loadDone = false;
        targetIds = null;
        labelBytes = null;
        upgradePrices = null;
        cycleSlots = null;
        cells = null;
        ready = false;
        // A grid of 9 columns by 21 rows with a cell size of 30 spans 270 by 630 in the same units
        // as mapKind.
        pickMode = 9;
        pickMode2 = 21;
        mapKind = 30;
        fillMode = 0;
        fillMode2 = 0;
        inDialog = true;
        grabMarkerSlot = -1;
        reachMarkerSlot = -1;
        fading = false;
        fadeCurrent = 0;
        fadeTarget = 0;
        showPanel = false;
        currentDoor = -1;
        activeDoorSprite = -1;
        expRank = 0;
        enemiesAlerted = false;
        prevEnemiesAlerted = false;
        fillIndex = 0;
        shopCursor = 0;
        boughtSlot = -1;
        mainKind = 0;
        bonusKind = 0;
        infoTab = 0;
        stageLoaded = false;
        transitionPending = false;
        hasControl = false;
        missionDetailOpen = false;
        moveSpeed = 0;
        hasMoved = true;
        chosenDifficulty = 0;
        // ammoMaxForm1 6, ammoMaxForm6 8 and ammoMaxForm7 25 are tick counts with no stated unit.
        // hudMessage starts at -1.
        ammoMaxForm1 = 6;
        ammoMaxForm6 = 8;
        ammoMaxForm7 = 25;
        hudMessage = -1;
        hudMessageTimer = 0;
        hudDuration = 32;
        // Nine entries, all -1, the same count as the other per-mode arrays.
        messageQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        mode2 = 0;
        inMission = false;
        // Its 126 values fall into 63 consecutive pairs, such as (39, 43) and (6, 14), and in
        // every pair the second value is never below the first.
        roomStages = new short[]{15, 15, 15, 15, 0, 5, 0, 5, 0, 4, 0, 5, 0, 5, 0, 5, 39, 43, 15, 15, 16, 16, 39, 43, 39, 43, 39,
                43, 39, 43, 39, 39, 39, 43, 39, 43, 16, 16, 16, 16, 60, 60, 44, 47, 44, 47, 44, 44, 44, 47, 44, 47, 48,
                53, 17, 31, 6, 14, 6, 14, 6, 14, 48, 53, 48, 53, 48, 53, 48, 53, 39, 43, 16, 16, 15, 15, 54, 59, 54, 59,
                54, 59, 54, 59, 54, 59, 44, 47, 44, 47, 6, 14, 6, 14, 6, 14, 6, 14, 6, 14, 6, 14, 6, 6, 6, 14, 48, 53,
                39, 43, 0, 5, 44, 47, 54, 59, 54, 59, 54, 59, 54, 59, 54, 59, 54, 59};
        levelMode = 0;
        hasBonus = false;
        // Eighteen flags, all false at the start.
        scriptConditions = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false};
        scriptTimer = 0L;
        goalProgress = 0;
        // -1: no task table is loaded yet, so the first loadLevel reads one.
        loadedTaskSet = -1;
        bossActive = false;
        lastDir = -1;
        stageKind = 0;
        inSequence = false;
        itemKind = 0;
        quitRequested = false;
        boostSlots = new byte[]{-1, -1, -1};
        loadedStageVariant = 1;
        menuLocked = false;
        bonusStats = null;
        autoTarget = false;
        cheat = false;
        flash = false;
        reachableActor = -1;
        // The only collection created here; every other list reference starts as null.
        actors = new Vector<>();
        backEffectIds = null;
        sortedEffectIds = null;
        frontEffectIds = null;
        selectionLocked = true;
        levelData = null;
        caseIndices = null;
        dialogId = 0;
        dialogLine = 0;
        dialogTargetActive = false;
        dialogReturnScreen = -1;
        currentScene = -1;
        sceneKind = 0;
        sceneTable = -1;
        wonFlag = false;
        effects = null;
        sceneReturnScreen = -1;
        sceneMapId = -1;
        sceneCameraX = 0;
        sceneCameraY = 0;
        sceneCameraMinX = 0;
        sceneCameraMinY = 0;
        walkersFinished = false;
        cutsceneTicks = 0;
        sceneEventIndex = 0;
        sceneEventsPending = true;
        idleKind = 0;
        sceneFocusWalker = 0;
        defaultKind = 14;
        groupAlerted = null;
        hintStep = 0;
        goldSpent = 0;
        caseFlag = false;
        hasRecord = true;
        handleGameKey = true;
        stageEndTimer = 0;
        paused = false;
        gameOver = false;
        guideRuns = null;
        currentGuide = 0;
        cursorMode = 0;
        fontKind = 0;
        waiting = false;
        groupKind = 0;
        logoAnimating = true;
        guideStep = 0;
        idleCount = 0;
        holdCount = 0;
        stageHasRide = false;
        ridePhase = 0;
        onRide = false;
        rideDistance = 0;
        rideTicks = 0;
        scrollStep = 0;
        helpPage = 0;
        lastHelpPage = 0;
        showBest = false;
        gridCursor = -1;
        bonusLeft = -1;
        effectSlot = -1;
        hoveredActor = -1;
        rowKind = 0;
        rowMode = 0;
        pauseFlag = false;
        scrollKind = 0;
        pendingStage = -1;
        pendingSpawn = -1;
        rideExitRow = -1;
        returnStage = -1;
        returnX = -1;
        returnY = -1;
        eventKind2 = 1;
        popupLifetime = 16;
        // Eight slots filled with -1.
        goldPopups = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
        goalX = 0;
        confirmFlag = false;
        confirmState = 0;
        moveCount = 0;
        subMenuState = 0;
        subMenuOption = 0;
        fade = 0;
        triggerSide = 0;
        endingShown = false;
        isFinalStage = false;
        offsets = new int[]{1, 11, 23, 37, 4, 6, 7, 38};
        ctrlMode = 15;
        active = false;
        // Seven counters. bestTimes below holds ten.
        logoSteps = new int[]{0, 0, 0, 0, 0, 0, 0};
        drawList = null;
        bestTimes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Holds 63 rows. Every row's length is a multiple of three (3, 6, 9 or 12), and missionWins
        // is later sized to 63 with three difficultyWins slots per row.
        roomScripts = new short[][]{{14, 1, 0}, {6, -1, 21}, {2, 1, 3, 5, 5, 17}, {2, 1, 0, 8, 5, 14}, {7, 4, 0},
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
        // Twelve groups of indices. The values in helpTopicPages run from 0 to 11, the same range
        // as the positions of these twelve groups and of the twelve entries in rideSteps.
        helpPageLines = new short[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11, 12}, {13, 14, 15}, {25, 26, 27}, {28, 29, 30, 31},
                {32, 33, 34}, {35, 36, 37, 38}, {39, 40, 41, 42, 43, 44, 45, 46, 47, 48}, {48, 49, 50, 51, 52, 53},
                {54, 55, 56, 57, 58, 59}, {60, 61, 62, 63, 64, 65, 66, 67}};
        // Nine entries, one per mode slot. The first covers 0 to 3 and the rest hold one value
        // each.
        helpTopicPages = new byte[][]{{0, 1, 2, 3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}};
        // Rises by 60 per mode from 240: mode 0 gives 240 and mode 3 gives 420. slideInX
        // is a separate array with the same start values, so counting it down leaves these limits
        // as they were.
        slideInX = new int[]{240, 300, 360, 420, 480, 540, 600, 660, 720};
        slideInStartX = new int[]{240, 300, 360, 420, 480, 540, 600, 660, 720};
        slideOutX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Nine strings matching the nine mode slots. The same text repeats in the first seven
        // entries.
        labels = new String[]{"\u5e38\u89c4", "\u5e38\u89c4", "\u5e38\u89c4", "\u5e38\u89c4", "\u5e38\u89c4",
                "\u5e38\u89c4", "\u5e38\u89c4", "\u4e3b\u7ebf", "\u6311\u6218"};
        rideSteps = new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        stepIndex = 0;
        loadedRegion = -1;
        selectedRegion = -1;
        sceneAfterLoad = 0;
        // Copies savedStage, so it starts at 61; this line must stay after the savedStage
        // assignment.
        stageToLoad = savedStage;
        labelIndexes = new int[]{106610989};
        // The extra number and command arrays are zero-length rather than null, so loops over them
        // simply do nothing.
        eventTable = new int[0];
        labelsA = new String[]{"X 835"};
        labelsD = new String[0];
        // Nine codes, one per mode slot, as in colorPalette below.
        labelsB = new String[]{"01", "01", "99", "99", "99", "03", "03", "06", "06"};
        lastFrame = 2;
        colorPalette = new int[]{6, 8, 4, 6, 1, 4, 4, 1, 2};
        levelDone = false;
        rangeStart = 0;
        msgCount = 0;
        suffixA = "107";
        suffixB = "406";
        suffixC = "007";
        suffixD = "008";
        prevSlot = 35;
        labelIndex = 0;
        holdFlag = false;
        // Runs before the screen, midlet and size are stored, so at this point it sees a null
        // screen and zero width and height.
        changeState(0, 5);
        this.midlet = midlet;
        this.callback = screen;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The halves are computed after the size fields are set; running the shift earlier would
        // give 0.
        halfWidth = this.screenWidth >> 1;
        halfHeight = this.screenHeight >> 1;
        // Runs after the size and halves are known, and before any resource is read.
        initLayout();
        openSmsConnection();
        // Resource reads run inside the constructor, so building a GameState waits for this I/O.
        // The results go into static GameData fields shared by every instance.
        GameData.indicatorData = loadIntTable("/data/num/zhibiao.UFO");
        GameData.messageText = readTextLines("/data/other/dx.txt");
        random = new Random();
        // Twenty-nine rows to match the 29 levels in behaviourPatterns and enemyBounds, with 16
        // bytes each.
        GameData.slotMap = new byte[29][16];
        // Forty-five slots, indices 0 to 44. The loop below starts at 1, so slot 0 is never loaded
        // here, and every skipped slot stays null.
        GameData.frameRects = new short[45][][];
        // shapes 13-20, 33, 43 and 44 are not preloaded here
        for (int shapeId = 1; shapeId < 45; shapeId++) {
            // Loads 1 to 12, 21 to 32 and 34 to 42, which is 33 shapes. For example, shapeId 12
            // loads, 13 is skipped, and 21 loads again.
            if ((shapeId < 13 || shapeId > 20) && shapeId != 33 && shapeId != 44 && shapeId != 43) {
                loadFrameRects(shapeId);
            }
        }
        // Used as the length of the four GameData sprite arrays and of attackCounts, so index i
        // names the same sprite in all five.
        int spriteCount = GameData.npcNames.length;
        GameData.npcAnims = new short[spriteCount][][][];
        GameData.npcSequences = new short[spriteCount][][][];
        GameData.npcBodyBoxes = new short[spriteCount][][];
        GameData.npcAttackBoxes = new short[spriteCount][][];
        // Five by six shorts for each of the 29 levels, all zero at the start.
        attackBodyBounds = new short[29][5][6];
        attackCounts = new byte[spriteCount];
        // Sixty-three entries, matching the rows of roomScripts. difficultyWins below has 189, three
        // per task.
        missionWins = new int[63];
        difficultyWins = new int[missionWins.length * 3];
        skillLevels = new int[20];
        // Eight entries, as resetDefaults makes it, so the save record keeps one layout.
        itemLevels = new int[8];
        guideRuns = new int[9];
        // All sprite arrays and attackCounts are allocated above this loop, so each loadSprite
        // call finds them already in place. Sprites not listed in preloadNpcIds are left
        // unloaded.
        for (int spriteIndex = 0; spriteIndex < GameData.preloadNpcIds.length; spriteIndex++) {
            loadNpcData(GameData.preloadNpcIds[spriteIndex]);
        }
        // The helpers run in this order after the sprites are loaded. cyclers is created with 30
        // slots before clearEffectSlots, so that call finds the array ready.
        loadEffectData();
        loadPropData();
        // Integer division counts whole pairs: a table of 10 values gives 5 states, and a table of
        // 11 values also gives 5, leaving the last value without a state.
        hpTable = new int[GameData.hpBase.length / 2];
        goldRewards = new int[GameData.goldBase.length / 2];
        coinRewards = new int[GameData.coinBase.length / 2];
        // One row of three ints per GameData.damageBase entry.
        damageTable = new int[GameData.damageBase.length][3];
        // Nine entries, like the other per-mode arrays.
        grabDamage = new int[9];
        // initTables fills the five arrays allocated just above.
        initTables();
        cyclers = new Cycler[30];
        clearEffectSlots();
        loadMapTables();
        // The record stores are created on the first run, before anything saves or loads. The
        // record is read at once, so the main menu's continue knows whether a game was started;
        // stageIndex takes the stored stage, since any saveGame (the sound prompt's) copies it back.
        initSaveStore();
        initStatsStore();
        loadSaveData();
        stageIndex = savedStage;
        sceneTicks = 0;
        // Comes last so the helpers above run with drops still enabled, while every fully built
        // GameState starts with drops off.
        soundOn = false;
    }


	/*
	 * Holds the whole mutable game model and runs a scene state machine keyed by nextScreen. Each
	 * frame, update() first hands any stored key to the current scene's handler through
	 * processPendingAction, then tick() advances that scene's logic and music; render() draws the same
	 * scene through Renderer. loadLevel rebuilds a stage from the GameData tables: it clamps the
	 * camera, creates units and door triggers, and sets up effects and special-room flags. loadLevel
	 * expects skillLevels, hpTable, roomStages, actors and cyclers to be allocated first. The
	 * public fields are shared state that other classes read and write directly.
	 */

    public void openSmsConnection()
    {
        try
        {
            loader = new Config(this);
            loader.open("sms://");
            return;
        }
        catch(ClassNotFoundException ex)
        {
            return;
        }
    }

    /**
     * Only the flag is used: true sets direction to 3, which lets scenes 35 to 37 grant their
     * reward on the next tick; false sets it to 2. The three strings have no effect.
     */
    public void setSoundMode(String s, String s1, String s2, boolean flag)
    {
        if(flag)
            direction = 3;
        else
            direction = 2;
    }

    public void loadLevel(int stageId)
    {
        // No current room means the base stage restarts from 0.
        if (currentRoom == -1)
            enemyLevel = 0;
        // Keeps the previous stage number in round before stageIndex is replaced.
        previousStageIndex = stageIndex;
        stageIndex = stageId;
        // Columns 0 to 6 of the stage row give the bounds and clip values; column 7 is read
        // further down for inDialog.
        mapWidth = GameData.mapRecords[stageId][0];
        mapHeight = GameData.mapRecords[stageId][1];
        rewardBonus = GameData.mapRecords[stageId][2];
        walkMinX = GameData.mapRecords[stageId][3];
        walkMaxX = GameData.mapRecords[stageId][4];
        walkMinY = GameData.mapRecords[stageId][5];
        walkMaxY = GameData.mapRecords[stageId][6];
        // For example, screenWidth 240 and mapWidth 480 give minCameraX -240, so cameraX is kept
        // between -240 and 0. If the stage is smaller than the screen, the minimum is positive,
        // and because the lower bound is applied last it wins.
        minCameraX = screenWidth - mapWidth;
        minCameraY = screenHeight - mapHeight;
        if (cameraX > 0)
        {
            cameraX = 0;
        }
        if (cameraY > 0)
        {
            cameraY = 0;
        }
        if (cameraX < minCameraX)
        {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY)
        {
            cameraY = minCameraY;
        }
        menuLocked = false;
        cheat = false;
        // checkMissionRange runs before the stage objects are reset and the units are rebuilt below.
        checkMissionRange(stageId);
        enemiesAlerted = false;
        prevEnemiesAlerted = false;
        // Per-stage lookups are dropped so that nothing carries over from the previous stage.
        levelData = null;
        dialogTargetActive = false;
        backEffectIds = null;
        sortedEffectIds = null;
        frontEffectIds = null;
        caseIndices = null;
        flash = false;
        shakeTicks = -1;
        pendingStage = -1;
        pendingSpawn = -1;
        saveProgress();
        resetStageObjects();
        reachableActor = -1;
        // skillLevels holds pairs: a level at even index idx and a value at idx + 1. Pair idx/2
        // looks up its cap at GameData.skillExp[idx/2*20 + level + 1]; for idx 2 at level 3 that is
        // index 24. Level 19 is skipped. The first pair whose value reaches its cap queues input
        // 25, and the break keeps it to one queued input.
        for (int idx = 0; idx < skillLevels.length; idx += 2)
        {
            if (skillLevels[idx] != 19 && skillLevels[idx + 1] >= GameData.skillExp[idx / 2 * 20 + skillLevels[idx] + 1])
            {
                queueMessage(25);
                break;
            }
        }
        clearEffectSlots();
        if (stageId == 17 || stageId == 31)
        {
            stageHasRide = true;
        }
        else
        {
            stageHasRide = false;
        }
        updateStats();
        // Outside any room, the stage kind and missionDifficulty fall back to 0, which also selects task
        // table 0 below.
        if (currentRoom < 0)
        {
            stageKind = 0;
            missionDifficulty = 0;
        }
        // A chained load always loads table set 10 and resets loadedTaskSet so that the next
        // unchained load reloads. Otherwise tables reload only when stageKind changed: set 0
        // outside rooms, or currentRoom % 9 + 1 (room 46 gives 2), which is always in the range 1
        // to 9.
        if (inArenaFight)
        {
            loadTaskTables(10);
            loadedTaskSet = -1;
        } 
        else if (stageKind != loadedTaskSet)
        {
            loadedTaskSet = stageKind;
            if (currentRoom < 0)
            {
                loadTaskTables(0);
            } 
            else
            {
                loadTaskTables(currentRoom % 9 + 1);
            }
        }
        // The stage's encounter rate plus expEarned is the threshold for the roll from
        // randomOffset(0, 100). With a rate of 20 and 15 earned, any roll below 35 makes
        // spawnStageEnemies switch every unit that is not in state 4 to state 2.
        int chance = GameData.encounterRates[stageId] + expEarned;
        if (inArenaFight)
        {
            spawnArenaEnemies();
        } 
        else
        {
            spawnStageEnemies(randomOffset(0, 100) < chance);
        }
        // Stage 60 clears expEarned and difficulty and resets stage state. It sets menuLocked
        // again after it was cleared near the top.
        if (stageId == 60)
        {
            expEarned = 0;
            expRank = 0;
            if (onRide)
            {
                queueMessage(24);
                onRide = false;
            }
            resetStageState();
            menuLocked = true;
        }
        // Column 7 divided by 100 selects the stage type: 250 gives 2, so the stage is untimed,
        // while 199 gives 1, so it is timed.
        inDialog = GameData.mapRecords[stageId][7] / 100 != 2;
        lastHitEnemy = -1;
        startTransition();
        pendingKey = -1;
        // The police text and roomStages 80 and 81 are reloaded only when stageVariant differs from
        // the variant last applied. Variant 1 maps both to 9; every other variant maps both to 1.
        if (loadedStageVariant != stageVariant)
        {
            loadedStageVariant = stageVariant;
            GameData.hudMessageLines = readTextLines("/data/other/police.txt");
            if (stageVariant == 1)
            {
                roomStages[81] = 9;
                roomStages[80] = 9;
            } 
            else
            {
                roomStages[81] = 1;
                roomStages[80] = 1;
            }
        }
        bonusStats = null;
        autoTarget = false;
        if (inMission)
        {
            if (currentRoom == 46)
            {
                if (stageId == 83)
                {
                    roomStages[31] = 39;
                }
                if (stageId == 84)
                {
                    roomStages[31] = 40;
                }
            }
            if ((currentRoom == 15 && stageId == 39) || (currentRoom == 51 && stageId == 6))
            {
                autoTarget = true;
            }
        } 
        else if (stageId == 67)
        {
            autoTarget = true;
        }
        // The vector is emptied first, so elementAt(sub) is always the Effect just added. Each
        // GameData.mapObjects row supplies five of init's six arguments.
        actors.setSize(0);
        if (GameData.mapObjects[stageId].length > 0)
        {
            for (int sub = 0; sub < GameData.mapObjects[stageId].length; sub++)
            {
                actors.addElement(new Effect());
                ((Effect)actors.elementAt(sub)).init(GameData.mapObjects[stageId][sub][0], 0, GameData.mapObjects[stageId][sub][1], GameData.mapObjects[stageId][sub][2], GameData.mapObjects[stageId][sub][3], GameData.mapObjects[stageId][sub][4]);
            }
        }
        // Resets the first secondary bullet at (-50, -50).
        cyclers[0].init(2, 0, -50, -50, -1, 0, 1);
        if (player != null)
        {
            // These values replace the ones clamped above and are not clamped again here.
            cameraX = halfWidth - player.x;
            cameraY = halfHeight - player.y;
        }
        if (inMission)
        {
            // The listed rooms are 7 + 9k for k = 0 to 13, which matches the 14 rows scanned. The
            // scan stops at the first row matching both room and stage, or at the first row whose
            // room is past currentRoom, so it relies on specialRooms being sorted by room.
            // dialogId records the matching row.
            if (currentRoom == 7 || currentRoom == 16 || currentRoom == 25 || currentRoom == 34 || currentRoom == 43 || currentRoom == 52 || currentRoom == 61 || currentRoom == 70 || currentRoom == 79 || currentRoom == 88 || currentRoom == 97 || currentRoom == 106 || currentRoom == 115 || currentRoom == 124)
            {
                dialogTargetActive = false;
                for (int sub = 0; sub < 14; sub++)
                {
                    if (GameData.specialRooms[sub][0] == currentRoom && GameData.specialRooms[sub][1] == stageId)
                    {
                        dialogTargetActive = true;
                        dialogId = (byte)sub;
                    }
                    if (dialogTargetActive || GameData.specialRooms[sub][0] > currentRoom)
                    {
                        break;
                    }
                }
            }
            // The same room-and-stage test decides the music code 6 in tick.
            flash = stageId == roomStages[currentRoom * 2 + 1];
        }
        drawList = null;
    }

    /**
     * Starts the step sequence: the step is active, control is not yet granted, and the phase
     * counter restarts at 0.
     */
    private void startTransition()
    {
        stageLoaded = true;
        hasControl = false;
        phase = 0;
    }

    /**
     * Like startTransition, but the step is marked pending instead of active; advanceTransition grants
     * control after one phase cycle.
     */
    private void startPendingTransition()
    {
        stageLoaded = false;
        transitionPending = true;
        hasControl = false;
        phase = 0;
    }

    /**
     * Counts phase up by one per call. On the seventh call after a reset, phase 6 exceeds 5. If a
     * step is both pending and active, the pending mark is consumed and another cycle starts,
     * giving 14 calls in all. Otherwise control is granted, and every later call returns at once
     * until a reset clears hasControl.
     */
    private void advanceTransition()
    {
        if (hasControl)
        {
            return;
        }
        if (phase > 5)
        {
            if (transitionPending && stageLoaded)
            {
                transitionPending = false;
                phase = 0;
            } 
            else
            {
                stageLoaded = false;
                transitionPending = false;
                hasControl = true;
                phase = 0;
            }
        } 
        else
        {
            phase++;
        }
    }

    public void spawnArenaEnemies()
    {
        // Nine (x, y) screen positions, one per unit slot.
        int[] unitPositions = {
            131, 136, 131, 154, 131, 172, 29, 136, 29, 154, 
            29, 172, 154, 136, 154, 154, 154, 172
        };
        arenaEnemiesLeft = 0;
        enemies = null;
        doorTriggers = null;
        currentDoor = -1;
        // In GameData.arenaRounds[cursor], the entry at arenaRoundStart is the unit count and the
        // entries after it are unit types. With arenaRoundStart 0 and a count of 3, types are read
        // from entries 1 to 3 and placed at (131,136), (131,154) and (131,172).
        enemies = new Unit[GameData.arenaRounds[cursor][arenaRoundStart]];
        for (int idx = 0; idx < enemies.length; idx++)
        {
            enemies[idx] = new Unit();
            enemies[idx].init(GameData.arenaRounds[cursor][idx + arenaRoundStart + 1], 1, 1, 2, 2, unitPositions[idx * 2], unitPositions[idx * 2 + 1]);
            enemies[idx].hitPoints = enemies[idx].maxHitPoints = hpTable[enemies[idx].category];
            enemies[idx].groupId = 2;
            // Every unit is set to state 2, so enemiesAlerted becomes true whenever the group has at
            // least one unit.
            enemies[idx].aiMode = 2;
            if (enemies[idx].aiMode == 2)
            {
                enemiesAlerted = true;
            }
        }
        // arenaEnemiesLeft stays 0 while the units are built and is set to the group size only at the
        // end.
        arenaEnemiesLeft = GameData.arenaRounds[cursor][arenaRoundStart];
    }

    public void spawnStageEnemies(boolean alertAll)
    {
        enemies = null;
        doorTriggers = null;
        groupAlerted = null;
        byte maxGroupId = 0;
        int doorCount = 0;
        currentDoor = -1;
        // Each stageUnits row supplies the unit type (column 0), further init arguments (columns 1
        // to 5 and 7) and a door id (column 6). When a stage has no rows, enemies and unlocked
        // stay null.
        if (GameData.stageUnits[stageIndex].length != 0)
        {
            enemies = new Unit[GameData.stageUnits[stageIndex].length];
            for (int sub = 0; sub < enemies.length; sub++)
            {
                enemies[sub] = new Unit();
                enemies[sub].init(GameData.stageUnits[stageIndex][sub][0], GameData.stageUnits[stageIndex][sub][5], GameData.stageUnits[stageIndex][sub][4], GameData.stageUnits[stageIndex][sub][3], GameData.stageUnits[stageIndex][sub][7], GameData.stageUnits[stageIndex][sub][1], GameData.stageUnits[stageIndex][sub][2]);
                enemies[sub].hitPoints = enemies[sub].maxHitPoints = hpTable[enemies[sub].category];
                // Tracks the largest groupId so that unlocked can hold one flag for each id
                // from 0 up to it.
                if (enemies[sub].groupId > maxGroupId)
                {
                    maxGroupId = enemies[sub].groupId;
                }
                if (enemies[sub].aiMode != 4 && alertAll)
                {
                    enemies[sub].aiMode = 2;
                }
                if (enemies[sub].aiMode == 2)
                {
                    enemiesAlerted = true;
                }
                if (enemies[sub].aiMode == 4 && GameData.stageUnits[stageIndex][sub][6] != 0)
                {
                    doorCount++;
                }
            }
            groupAlerted = new boolean[maxGroupId + 1];
            // Door triggers are built only on stage 60; on every other stage the count is cleared.
            if (stageIndex != 60)
            {
                doorCount = 0;
            }
            if (doorCount > 0)
            {
                doorTriggers = new short[doorCount][6];
                int sub = 0;
                for (int k = 0; k < enemies.length; k++)
                {
                    if (enemies[k].aiMode == 4)
                    {
                        enemies[k].doorId = (byte)GameData.stageUnits[stageIndex][k][6];
                        doorTriggers[sub][0] = GameData.stageUnits[stageIndex][k][6];
                        // The trigger is a 30 by 20 box centred on the unit: posX 100, posY 80
                        // gives (85,70) to (115,90).
                        doorTriggers[sub][1] = (short)(enemies[k].x - 15);
                        doorTriggers[sub][2] = (short)(enemies[k].y - 10);
                        doorTriggers[sub][3] = (short)(enemies[k].x + 15);
                        doorTriggers[sub][4] = (short)(enemies[k].y + 10);
                        // Maps door ids to slots. Ids not listed keep slot 0, because a new short
                        // array starts at zero.
                        switch (GameData.stageUnits[stageIndex][k][6])
                        {
                            case 19:
                                doorTriggers[sub][5] = 1;
                                break;

                            case 20:
                                doorTriggers[sub][5] = 0;
                                break;

                            case 27:
                                doorTriggers[sub][5] = 2;
                                break;

                            case 29:
                                doorTriggers[sub][5] = 3;
                                break;

                            case 30:
                                doorTriggers[sub][5] = 5;
                                break;

                            case 31:
                                doorTriggers[sub][5] = 6;
                                break;

                            case 32:
                                doorTriggers[sub][5] = 4;
                                break;
                        }
                        sub++;
                    }
                }
            }
        }
    }

    /**
     * scaledOffset combines a base value, a skill level and a second table value. Unit n reads its
     * level at skillLevels[(n+1)*2], which covers indices 2 to 18. Every grabDamage entry uses
     * skillLevels[14] and the same 240 inputs, so all nine come out equal.
     */
    public void initTables()
    {
        hpTable[0] = scaledOffset(GameData.hpBase[0], skillLevels[0], GameData.hpBase[1]);
        for (int n = 0; n < 9; n++)
        {
            damageTable[n][0] = scaledOffset(GameData.damageBase[n][1], skillLevels[(n + 1) * 2], GameData.damageBase[n][0]);
            damageTable[n][1] = scaledOffset(GameData.damageBase[n][2], skillLevels[(n + 1) * 2], GameData.damageBase[n][0]);
            damageTable[n][2] = scaledOffset(GameData.damageBase[n][3], skillLevels[(n + 1) * 2], GameData.damageBase[n][0]);
            grabDamage[n] = scaledOffset(240, skillLevels[14], 240);
        }
    }

    public void update()
    {
        // The key is delivered before tick runs, so the scene logic in the same frame already sees
        // its effect.
        if (keyHeld)
        {
            processPendingAction();
        }
        tick();
    }

    public void tick()
    {
        tickCounter++;
        if (tickCounter % 100 == 0)
        {
            hitStreak = 0;
        }
        if (tickFrozen)
        {
            // Returning here skips the scene logic and applyPendingState, and keeps sceneTicks from
            // advancing, so everything after it freezes while tickFrozen.
            return;
        }
        sceneTicks++;
        switch (nextScreen)
        {
            case 0:
                // Leaves this scene for state 12 once its counter passes 80.
                if (sceneTicks > 80)
                {
                    changeState(12, 5);
                }
                break;

            case 1:
                // Runs one custom step per tick, using sceneTicks - 1 as the index. With three
                // steps, they run at counter values 1 to 3, and value 4 moves to state 15. The
                // first step also loads all the text tables.
                if (sceneTicks - 1 < scriptCounts.length)
                {
                    loadSprite(scriptCounts[sceneTicks - 1]);
                    if (sceneTicks == 1)
                    {
                        GameData.hudMessageLines = readTextLines("/data/other/police.txt");
                        GameData.tips = readTextLines("/data/other/tips.txt");
                        GameData.dialogTexts = readTextLines("/data/other/dialog.txt");
                        GameData.missionTexts = readTextLines("/data/other/c_word_long.txt");
                        GameData.hints = readTextLines("/data/other/tishi.txt");
                        GameData.helpLines = readTextLines("/data/other/help.txt");
                    }
                } 
                else
                {
                    changeState(15, 0);
                }
                break;

            case 2:
                // The chosen mode is committed once the fade is one step from its target, or when
                // no fade is running.
                if (abs(fadeCurrent - fadeTarget) == 1 || !fading)
                {
                    committedMainMenuIndex = mainMenuIndex;
                }
                updateFade();
                break;

            case 5:
                // Gameplay order: events, key, units, camera, input, turn, timers, draw list,
                // frame, view, and finally the step timers.
                if (stageIndex == 60)
                {
                    bestTimes[8] = 0;
                }
                checkHints();
                handlePendingKey();
                updateEnemyAI();
                updateCameraAndUnits();
                checkRoomExits();
                updateCombat();
                updateDeathTimers();
                buildDrawList();
                updateWorldAndHud();
                updateFade();
                advanceTransition();
                // After 500 ticks on stage 67, the player is reset and moved to stage 60.
                // loadLevel runs before the new position is set, and startPendingTransition restarts the
                // step timers.
                if ((stageIndex == 67) && (sceneTicks >= 500))
                {
                    player.unitType = 0;
                    player.defaultKind = (player.altKind = 1);
                    loadLevel(60);
                    player.x = 60;
                    player.y = 150;
                    player.dirIndex = 0;
                    startPendingTransition();
                    changeState(5, 5);
                    startSequence(25);
                }
                if ((stageIndex == 61) && (introPending))
                {
                    startSequence(27);
                }
                break;

            case 9:
                if (sceneTicks > 60)
                    changeState(15, 0);
                break;

            case 14:
                quitRequested = pendingKey == 4;
                advanceCycleSlots();
                break;

            case 18:
            case 27:
                advanceCycleSlots();
                animateListScroll();
                break;

            case 19:
                if (player == null)
                    sceneTicks = 4;
                if (sceneTicks == 1)
                {
                    if (stageToLoad == -1)
                        loadBaseStage();
                    break;
                }
                if (sceneTicks == 2)
                {
                    // Ranges are inclusive, and the first range containing stageToLoad wins.
                    for (int idx = 0; idx < ItemTable.regionRanges.length; idx++)
                        if (stageToLoad >= ItemTable.regionRanges[idx][0] && stageToLoad <= ItemTable.regionRanges[idx][1])
                        {
                            selectedRegion = idx;
                            break;
                        }
                    // When the region changes, releaseSprite runs with the old block's level before
                    // step 3 switches the block and runs the new level's action.
                    if (selectedRegion != loadedRegion && loadedRegion != -1)
                        releaseSprite(ItemTable.regionSheetIds[loadedRegion]);
                    break;
                }
                if (sceneTicks == 3)
                {
                    if (selectedRegion != loadedRegion)
                    {
                        loadedRegion = selectedRegion;
                        loadSprite(ItemTable.regionSheetIds[loadedRegion]);
                    }
                    break;
                }
                if (sceneTicks == 4)
                {
                    pageIndex = 0;
                    changeState(sceneAfterLoad, 5);
                }
                break;

            case 20:
                if (abs(fadeCurrent - fadeTarget) == 1 || !fading)
                {
                    if (!showPanel)
                        shownBoardPage = boardPage;
                    else
                        clipWidth = cursorCol;
                }
                animateMissionBoard();
                updateFade();
                advanceCycleSlots();
                break;

            case 21:
            case 25:
            case 26:
                if (shopPage == 1)
                {
                    animateListScroll();
                }
                break;

            case 22:
                if (sceneKind == 1)
                    updateSceneFrame();
                else if (sceneKind == 2)
                    noop();
                break;

            case 24:
                if (slotSpinning)
                {
                    updateSlotMachine();
                }
                break;

            case 31:
                if ((abs(fadeCurrent - fadeTarget) == 1 || !fading) && showPanel)
                    cursorMode = stageEndTimer;
                updateFade();
                break;

            case 33:
                // For the first 11 values of arenaStep the target is updated; after that the
                // camera is updated.
                if (arenaStep < 11)
                {
                    animateListScroll();
                    break;
                }
                updateCameraAndUnits();
                break;

            case 35:
            case 36:
            case 37:
                if (direction == 3 && !holdFlag)
                {
                    // labelIndex selects the reward. Counters in bestTimes rise by one until they
                    // reach their colorPalette cap, and the effect applies while they are at the
                    // cap: with bestTimes[0] at 2 and a cap of 3, this call raises it to 3 and
                    // changes the player. Cases 4 and 7 apply on every grant.
                    switch (labelIndex) {
                        default:
                            break;
                        case 0:
                            if (bestTimes[0] != colorPalette[0]){
                                ++bestTimes[0];
                            }
                            if (bestTimes[0] == colorPalette[0]){
                                if (player.unitType != 1 && player.unitType != 6){
                                    player.unitType = 5;
                                    player.altKind = player.defaultKind;
                                } else {
                                    player.defaultKind = player.altKind = 5;
                                }
                            }
                            break;
                        case 1:
                            if (bestTimes[1] != colorPalette[1]){
                                ++bestTimes[1];
                            }
                            if (bestTimes[1] == colorPalette[1]){
                                ammoForm1 = ammoMaxForm1;
                                ammoForm6 = ammoMaxForm6;
                                ammoForm7 = ammoMaxForm7;
                            }
                            break;
                        case 2:
                            if (bestTimes[2] != colorPalette[2]){
                                ++bestTimes[2];
                            }
                            break;
                        case 3:
                            if (bestTimes[3] != colorPalette[3]){
                                ++bestTimes[3];
                            }
                            if (bestTimes[3] == colorPalette[3]){
                                gold += 100000;
                            }
                            break;
                        case 4:
                            gold += 10000;
                            break;
                        case 5:
                            if (bestTimes[5] != colorPalette[5]){
                                ++bestTimes[5];
                            }
                            break;
                        case 6:
                            if (bestTimes[6] != colorPalette[6]){
                                ++bestTimes[6];
                            }
                            break;
                        case 7:
                            player.hitPoints = player.maxHitPoints;
                            gold += 5000;
                            player.resetTo(0, 0, 0);
                            if (currentRoom != -1){
                                for (int idx = 0; idx < roomScripts[currentRoom].length; idx += 3){
                                    if (roomScripts[currentRoom][idx] == 1){
                                        scriptValues[1] = roomScripts[currentRoom][idx + 1];
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (bestTimes[8] != colorPalette[8]){
                                ++bestTimes[8];
                            }
                            if (bestTimes[8] == colorPalette[8]){
                                player.hitPoints = player.maxHitPoints;
                                player.resetTo(0, 0, 0);
                                if (currentRoom != -1){
                                    for (int idx = 0; idx < roomScripts[currentRoom].length; idx += 3){
                                        if (roomScripts[currentRoom][idx] == 1){
                                            scriptValues[1] = roomScripts[currentRoom][idx + 1];
                                        }
                                    }
                                }
                                ammoForm1 = ammoMaxForm1;
                                ammoForm6 = ammoMaxForm6;
                                ammoForm7 = ammoMaxForm7;
                            }
                            break;
                    }
                    // Counters are saved after each grant, and the latch blocks further grants
                    // until direction becomes 1.
                    saveBestTimes();
                    holdFlag = true;
                    break;
                }
                if (direction == 1)
                    holdFlag = false;
                break;

            default:
                break;
        }
        applyPendingState();
        if (soundOn)
        {
            // Scene 5 picks its music from the room: 3 outside any room, 6 when the stage is the
            // one stored for the room in roomStages, otherwise roomMusic.
            byte code = sceneMusic[nextScreen];
            if (nextScreen == 5)
                if (currentRoom >= 0)
                {
                    if (roomStages[currentRoom * 2 + 1] == stageIndex)
                        code = 6;
                    else
                        code = roomMusic;
                }
                else
                {
                    code = 3;
                }
            if (code != currentMusic)
            {
                currentMusic = code;
                // Copies the new code into scenes 6, 14, 18, 19, 20, 22, 27, 29, 30, 31 and 32, so
                // those scenes keep the same music instead of switching tracks.
                sceneMusic[22] = currentMusic;
                sceneMusic[30] = currentMusic;
                sceneMusic[18] = currentMusic;
                sceneMusic[6] = currentMusic;
                sceneMusic[27] = currentMusic;
                sceneMusic[19] = currentMusic;
                sceneMusic[29] = currentMusic;
                sceneMusic[20] = currentMusic;
                sceneMusic[31] = currentMusic;
                sceneMusic[14] = currentMusic;
                sceneMusic[32] = currentMusic;
                loadMusic(currentMusic);
                playMusic();
            }
        }
    }

    // Draws the screen of the current scene, then the overlay
    public void render()
    {
        switch (nextScreen)
        {
        case 0:
            callback.drawSplash();
            break;

        case 1:
            callback.drawLoading();
            break;

        case 2:
            callback.drawStartMenu();
            break;

        case 3:
            callback.drawHelp();
            break;

        case 4:
            callback.drawMissionBrief();
            break;

        case 5:
            callback.drawGame();
            break;

        case 6:
            callback.drawMainMenu();
            break;

        case 7:
            callback.drawBackPrompt();
            break;

        case 8:
            callback.drawEnding();
            break;

        case 9:
            callback.drawCredits();
            break;

        case 10:
            callback.drawRobbed();
            break;

        case 11:
            callback.drawSettlement();
            break;

        case 12:
            callback.drawSoundPrompt();
            break;

        case 13:
            callback.drawRestartPrompt();
            break;

        case 14:
            callback.drawMap();
            break;

        case 15:
            callback.drawTitle();
            break;

        case 16:
            callback.drawContact();
            break;

        case 17:
            callback.drawVolume();
            break;

        case 18:
            callback.drawInfo();
            break;

        case 19:
            callback.drawLoadingText();
            break;

        case 20:
            callback.drawMissions();
            break;

        case 21:
            callback.drawRestaurant();
            break;

        case 22:
            callback.drawCutscene();
            break;

        case 23:
            callback.drawGuide();
            break;

        case 24:
            callback.drawSlots();
            break;

        case 25:
            callback.drawWeaponShop();
            break;

        case 26:
            callback.drawClub();
            break;

        case 27:
            callback.drawUpgrade();
            break;

        case 28:
            callback.idle();
            break;

        case 29:
            callback.idle();
            break;

        case 30:
            callback.drawDialog();
            break;

        case 33:
            callback.drawArena();
            break;

        case 34:
            callback.drawReturnPrompt(returnPromptType);
            break;

        case 35:
            callback.drawPayment();
            break;

        case 36:
            callback.drawRevive();
            break;

        case 37:
            callback.drawMoneyOffer();
            break;

        default:
            break;
        }
        // Runs for every scene, including those with no case, so the overlay is always drawn and
        // the frame flushed.
        callback.updateCurtain();
        callback.idle();
    }

    /**
     * A second call before the key is processed overwrites pendingKey, so only the latest key is
     * delivered.
     */
    public void setPendingAction(int key)
    {
        pendingKey = key;
        keyHeld = true;
        keyUndelivered = true;
    }

    /**
     * pendingKey is cleared only when it still holds this key, so releasing a different key leaves
     * the stored key in place.
     */
    public void clearPendingAction(int key)
    {
        keyHeld = false;
        keyUndelivered = false;
        if(pendingKey == key)
            pendingKey = -1;
    }

    // Hands the pending key to the handler of the current scene
    public void processPendingAction()
    {
        // While paused, keyUndelivered stays set, so the key is delivered once waitTicks reaches 0.
        if(!keyUndelivered || waitTicks > 0)
            return;
        // Cleared before dispatch, so each stored key reaches a handler once even though
        // keyHeld stays set. Scenes without a case, such as 0, 1, 9, 19 and 31, drop the
        // key.
        keyUndelivered = false;
        switch(nextScreen)
        {
        case 2:
            handleMainMenuKey(pendingKey);
            break;

        case 3:
            handleIntroKey(pendingKey);
            break;

        case 4:
            handleBriefingKey(pendingKey);
            break;

        case 5:
            handlePlayKey(pendingKey);
            break;

        case 6:
            handleGameMenuKey(pendingKey);
            break;

        case 7:
            handleInterruptKey(pendingKey);
            break;

        case 8:
            handleEndingKey(pendingKey);
            break;

        case 10:
            handleRetryKey(pendingKey);
            break;

        case 11:
            handleSettlementKey(pendingKey);
            break;

        case 12:
            handleSoundKey(pendingKey);
            break;

        case 13:
            handleRestartPromptKey(pendingKey);
            break;

        case 14:
            handleMapKey(pendingKey);
            break;

        case 15:
            handleTitleKey(pendingKey);
            break;

        case 16:
            handleContactKey(pendingKey);
            break;

        case 17:
            handleVolumeKey(pendingKey);
            break;

        case 18:
            handleInfoKey(pendingKey);
            break;

        case 20:
            handleMissionBoardKey(pendingKey);
            break;

        case 21:
            handleRestaurantKey(pendingKey);
            break;

        case 22:
            handleCutsceneKey(pendingKey);
            break;

        case 23:
            // This handler is called without the key code.
            handleGuideKey();
            break;

        case 24:
            handleSlotKey(pendingKey);
            break;

        case 25:
            handleForgeKey(pendingKey);
            break;

        case 26:
            handleItemKey(pendingKey);
            break;

        case 27:
            handleUpgradeKey(pendingKey);
            break;

        case 28:
            handleScene28Key(pendingKey);
            break;

        case 29:
            handleScene29Key(pendingKey);
            break;

        case 30:
            handleDialogKey(pendingKey);
            break;

        case 33:
            handleArenaKey(pendingKey);
            break;

        case 34:
            handleTravelPromptKey(pendingKey);
            break;

        case 35:
            handleErrorKey(pendingKey);
            break;

        case 36:
            handleSubMenuKey(pendingKey);
            break;

        case 37:
            actionCode16(pendingKey);
            break;

        default:
            break;
        }
    }


	/*
	 * Handles key codes for several screens by stepping small state machines kept in public fields,
	 * such as the shop step arenaStep, the list cursor with its window offset cursorOffset, and the
	 * two-press dialogs driven by fade, subMenuState and confirmState. The handlers share these
	 * fields, so the list length listSize, cursor and scrollAnim left by one key press are what the next
	 * press sees. Screens are changed by writing nextScreen or calling changeState. Before jumping to
	 * screen 37 when gold falls short, the current nextScreen is copied into moveCount so a later
	 * back key can return there. Finished dialogs always call saveBestTimes before saveGame.
	 */
	// Game state: key handlers for the menus, the stage, the shop and the board screens.

    // 输入处理
    private void actionCode16(int key) {

        // Key 5 needs two presses: the first only sets fade to 1; the second, when on is not 1,
        // sends label 3 for side 0 (only while bestTimes[3] differs from colorPalette[3]) or label
        // 4 for side 1 (unless on is 3).
        if (key == 5) {
            if (fade == 0) {
                fade = 1;
            } else if (fade == 1 && direction != 1) {
                if (triggerSide == 0) {
                    if (bestTimes[3] != colorPalette[3]) {
                        labelIndex = 3;
                        sendNextMessage();
                    }
                } else if (direction != 3) {
                    labelIndex = 4;
                    sendNextMessage();
                }
                // These saves run only on the second press, after any message is queued.
                saveBestTimes();
                saveGame();
            }
        }
        // Keys 0 and 1 both flip triggerSide; any value other than 0 becomes 0.
        if (key == 0 || key == 1) {
            if (triggerSide == 0) {
                triggerSide = 1;
            } else {
                triggerSide = 0;
            }
        }
        // With fade still 0, back returns at once to moveCount.
        if (key == 6) {
            if (fade == 0) {
                nextScreen = moveCount;
                fade = 0;
            } else if (direction != 1) {
                if (direction == 2 || direction == 0) {
                    subMenuState = 0;
                    holdFlag = false;
                    direction = 0;
                }
                // On side 0, back leaves only once bestTimes[3] equals colorPalette[3]; it then
                // zeroes bestTimes[3] before saving. While they differ, only fade is reset.
                if (triggerSide == 0) {
                    if (bestTimes[3] != colorPalette[3]) {
                        fade = 0;
                    } else {
                        bestTimes[3] = 0;
                        nextScreen = moveCount;
                        fade = 0;
                        direction = 0;
                        saveBestTimes();
                        saveGame();
                    }
                } else if (triggerSide == 1) {
                    nextScreen = moveCount;
                    fade = 0;
                    direction = 0;
                    saveBestTimes();
                    saveGame();
                }
            }
            // Whatever branch ran, back with on other than 1 leaves fade at 0, so the next key 5
            // starts again from the first press.
            if (direction != 1) {
                fade = 0;
            }
        }
    }

    private void handleSubMenuKey(int key) {
        // Key 5 first moves subMenuState from 0 to 1; the second press, with on not 1, sends label
        // 7 for option 1, or label 8 for any other option while bestTimes[8] differs from
        // colorPalette[8].
        if (key == 5) {
            if (subMenuState == 0) {
                subMenuState = 1;
            } else if (subMenuState == 1 && direction != 1) {
                if (subMenuOption == 1) {
                    labelIndex = 7;
                    sendNextMessage();
                } else if (bestTimes[8] != colorPalette[8]) {
                    labelIndex = 8;
                    sendNextMessage();
                }
            }
            // These saves run on every key 5 press, including the first one that only changes
            // subMenuState.
            saveBestTimes();
            saveGame();
        }
        // Back from state 0 calls changeState(10, 0) and clears the input queue.
        if (key == 6) {
            if (subMenuState == 0) {
                changeState(10, 0);
                clearMessageQueue();
            } else if (direction != 1) {
                // With on 0 or 2, back leaves and resets on to 0; the option checks below then see
                // on as 0 and set subMenuState to 1. Example: on 2, option 1 gives
                // changeState(10, 0), on 0, subMenuState 1.
                if (direction == 2 || direction == 0) {
                    changeState(10, 0);
                    clearMessageQueue();
                    holdFlag = false;
                    direction = 0;
                }
                if (subMenuOption == 1) {
                    if (direction == 3) {
                        nextScreen = 5;
                        direction = 0;
                        holdFlag = false;
                    } else {
                        subMenuState = 1;
                        holdFlag = false;
                    }
                } else if (subMenuOption == 0) {
                    if (direction == 3) {
                        nextScreen = 5;
                        direction = 0;
                        holdFlag = false;
                    } else {
                        subMenuState = 1;
                        holdFlag = false;
                    }
                }
            }
            // Runs after every back press with on other than 1, including the one that left from
            // state 0, so subMenuState ends at 1.
            if (direction != 1) {
                subMenuState = 1;
            }
        }
    }

    private void handleErrorKey(int key) {
        // confirmState 0 ignores both keys. The first key 5 moves 1 to 2; the second, with on not
        // 1, sends labelIndex equal to errorCode while bestTimes[errorCode] differs from
        // colorPalette[errorCode].
        if (key == 5) {
            if (confirmState == 1) {
                confirmState = 2;
            } else if (confirmState == 2 && direction != 1) {
                switch (errorCode) {
                    case 0:
                        if (bestTimes[0] != colorPalette[0]) {
                            labelIndex = 0;
                            sendNextMessage();
                        }
                        break;
                    case 1:
                        if (bestTimes[1] != colorPalette[1]) {
                            labelIndex = 1;
                            sendNextMessage();
                        }
                        break;
                    case 2:
                        if (bestTimes[2] != colorPalette[2]) {
                            labelIndex = 2;
                            sendNextMessage();
                        }
                        break;
                    case 3:
                        if (bestTimes[3] != colorPalette[3]) {
                            labelIndex = 3;
                            sendNextMessage();
                        }
                        break;
                    // Code 4 sends its message with no comparison; codes outside 0 to 6 send
                    // nothing but still reach the saves.
                    case 4:
                        labelIndex = 4;
                        sendNextMessage();
                        break;
                    case 5:
                        if (bestTimes[5] != colorPalette[5]) {
                            labelIndex = 5;
                            sendNextMessage();
                        }
                        break;
                    case 6:
                        if (bestTimes[6] != colorPalette[6]) {
                            labelIndex = 6;
                            sendNextMessage();
                        }
                        break;
                }
                saveBestTimes();
                saveGame();
            }
        } else if (key == 6) {
            // Back from the first step returns to moveCount at once, clears confirmFlag and
            // saves.
            if (confirmState == 1) {
                confirmState = 0;
                nextScreen = moveCount;
                confirmFlag = false;
                saveBestTimes();
                saveGame();
            } else if (confirmState == 2 && direction != 1) {
                // In the second step, on 0 or 2 leaves at once. Every errorCode case below does
                // the same thing: it leaves only when on is 3. With on 1 this block is skipped and
                // the dialog stays.
                if (direction == 2 || direction == 0) {
                    confirmState = 0;
                    nextScreen = moveCount;
                    holdFlag = false;
                    direction = 0;
                }
                switch (errorCode) {
                    case 0:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                    case 1:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                    case 2:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                    case 3:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                    case 4:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                    case 5:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                    case 6:
                        if (direction == 3) {
                            confirmState = 0;
                            nextScreen = moveCount;
                            direction = 0;
                            holdFlag = false;
                        }
                        break;
                }
                saveBestTimes();
                saveGame();
            }
        }
    }

    private void handleTravelPromptKey(int key) {
        switch (key) {
            case 2:
            case 3:
                // Keys 2 and 3 flip choiceIndex; any value other than 1 becomes 1.
                choiceIndex = choiceIndex == 1 ? 0 : 1;
                break;
            case 4:
            case 5:
                // Confirm with choiceIndex 1 falls through to changeState(5, 2), the same as key 6.
                if (choiceIndex == 0) {
                    if (returnPromptType == 0) {
                        if (currentRoom >= 0) {
                            sceneAfterLoad = 5;
                            // unitType and altKind are copied into savedUnitType and savedAltKind
                            // before player.reset and written back after it, so the reset keeps
                            // those two values.
                            savedUnitType = player.unitType;
                            savedAltKind = player.altKind;
                            player.reset(0, 0, 0);
                            player.unitType = (byte) savedUnitType;
                            player.altKind = (byte) savedAltKind;
                            updateStats();
                            // maxHitPoints is read from hpTable[0] only after updateStats has run.
                            player.maxHitPoints = hpTable[0];
                            // moveToBaseAndSetReturn gets true only when stageVariant is 1.
                            moveToBaseAndSetReturn(stageVariant == 1);
                            loadMissionRules(currentRoom);
                            // Gives a value from 1 to 9; for example, room 12 gives 1 + 12 % 9 =
                            // 4.
                            stageKind = (byte) (1 + currentRoom % 9);
                            // Clearing the room makes the next confirm call returnToBase instead of
                            // this branch.
                            currentRoom = -1;
                            inMission = false;
                            queueMessage(6);
                            stageEndTimer = 0;
                            loadBaseStage();
                            changeState(19, 5);
                        } else {
                            returnToBase();
                        }
                    } else if (returnPromptType == 1) {
                        // Costs 200 gold; with less, winBlinkTicks becomes 2 so the next confirm
                        // opens screen 37 and keeps moveCount for the return. enterZoneRoom
                        // runs after a purchase whether or not achievements[17] is set.
                        if (gold >= 200) {
                            gold -= 200;
                            if (!scriptConditions[17]) {
                                sceneAfterLoad = 5;
                                stageToLoad = roomStages[currentRoom * 2];
                                changeState(19, 2);
                            }
                            enterZoneRoom();
                        } else {
                            returnPromptType = 2;
                        }
                    } else if (returnPromptType == 2) {
                        moveCount = nextScreen;
                        nextScreen = 37;
                    }
                    break;
                }
                changeState(5, 2);
                break;
            case 6:
                changeState(5, 2);
                break;
            default:
                break;
        }
    }

    private void handleArenaKey(int key) {
        // The label lets inner cases leave the whole key switch with break done; a plain break
        // inside an inner switch only leaves that inner switch.
        done:
        switch (key) {
            case 0:
                // Steps 1 and 2 wrap backward: with listSize 3, cursor 0 becomes 2.
                switch (arenaStep) {
                    case 1:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = listSize - 1;
                        }
                        break;
                    case 2:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = listSize - 1;
                        }
                        break;
                    // Step 4 is a grid: keys 0 and 1 move cursor over listSize rows, keys 2 and 3
                    // move arenaColumn over columnCount columns. Any backward row move here waits for
                    // scrollAnim 0 and then sets it to 2.
                    case 4:
                        if (listScroll != 0) {
                            break;
                        }
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = listSize - 1;
                        }
                        listScroll = 2;
                        break;
                    // Steps 8 to 10 do not wrap. Only at the window's top edge (cursorOffset 0)
                    // with cursor from 1 to 5 is scrollAnim needed. Example: cursor 3, offset 0,
                    // lock 0 gives lock 2 and cursor 2 with offset still 0; the next press is
                    // skipped while lock stays 2.
                    case 8:
                    case 9:
                    case 10:
                        if (cursor < 6 && cursor > 0 && cursorOffset == 0) {
                            if (listScroll != 0) {
                                break;
                            }
                            listScroll = 2;
                        }
                        if (cursor > 0) {
                            cursor--;
                            if (cursorOffset > 0) {
                                cursorOffset--;
                            }
                        }
                        break;
                }
                break;
            case 1:
                switch (arenaStep) {
                    case 1:
                        if (cursor < listSize - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case 2:
                        if (cursor < listSize - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case 4:
                        if (listScroll != 0) {
                            break;
                        }
                        if (cursor < listSize - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        listScroll = 1;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        // The forward edge is offset 4 with cursor from 4 to listSize - 2; there
                        // the move waits for scrollAnim 0 and sets it to 1.
                        if (cursor >= 4 && cursor < listSize - 1 && cursorOffset == 4) {
                            if (listScroll != 0) {
                                break;
                            }
                            listScroll = 1;
                        }
                        if (cursor < listSize - 1) {
                            cursor++;
                            if (cursorOffset < 4) {
                                cursorOffset++;
                                break;
                            }
                        }
                        break;
                }
                break;
            case 2:
                switch (arenaStep) {
                    case 4:
                        if (arenaColumn > 0) {
                            arenaColumn--;
                        } else {
                            arenaColumn = columnCount - 1;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        // Steps 5 to 7 toggle cursor between 0 and 1; any other value becomes 1 on
                        // key 2 and 0 on key 3.
                        cursor = cursor != 1 ? 1 : 0;
                        break;
                }
                break;
            case 3:
                switch (arenaStep) {
                    case 4:
                        if (arenaColumn < columnCount - 1) {
                            arenaColumn++;
                        } else {
                            arenaColumn = 0;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        cursor = cursor != 0 ? 0 : 1;
                        break;
                }
                break;
            case 4:
            case 5:
                // Set on every confirm press, whatever the step.
                isFinalStage = true;
                switch (arenaStep) {
                    case 0:
                        // At step 0, room 20 leaves the screen; otherwise GameData.arenaRounds is
                        // cleared and step 1 opens with three entries.
                        if (currentRoom == 20) {
                            changeState(5, 2);
                            break done;
                        }
                        GameData.arenaRounds = null;
                        arenaStep = 1;
                        listSize = 3;
                        cursor = 0;
                        break done;
                    // Step 1: entry 0 opens step 2 with three entries, entry 1 step 3, entry 2 the
                    // step 4 grid of 3 by 3. There listScrollMax = 10 * (3 * 5 - 5) = 100.
                    case 1:
                        if (cursor == 0) {
                            listSize = 3;
                            cursor = 0;
                            arenaStep = 2;
                        } else if (cursor == 1) {
                            arenaStep = 3;
                        } else if (cursor == 2) {
                            listSize = 3;
                            cursor = 0;
                            columnCount = 3;
                            arenaStep = 4;
                            listScrollY = 0;
                            listScrollSpeed = 10;
                            listScrollMax = listScrollSpeed * (listSize * 5 - 5);
                            cursorOffset = 0;
                        }
                        break done;
                    // Step 2 keeps the chosen entry in arenaTier for steps 11 and 30 and loads
                    // that entry's table into GameData.arenaRounds. Entry 1 needs arenaTiersOpen above 0
                    // and otherwise does nothing. If bestTimes[5] still differs from
                    // colorPalette[5], it instead opens the errorCode 5 dialog on screen 35. Entry
                    // 2 needs arenaTiersOpen above 1.
                    case 2:
                        if (cursor == 0) {
                            arenaStep = 5;
                            arenaTier = cursor;
                            cursor = 0;
                            GameData.arenaRounds = loadIntTable("/data/num/BOX0.UFO");
                        } else if (cursor == 1) {
                            if (arenaTiersOpen > 0) {
                                if (bestTimes[5] != colorPalette[5]) {
                                    confirmState = 1;
                                    errorCode = 5;
                                    moveCount = nextScreen;
                                    nextScreen = 35;
                                } else {
                                    arenaStep = 6;
                                    arenaTier = cursor;
                                    cursor = 0;
                                    GameData.arenaRounds = loadIntTable("/data/num/BOX1.UFO");
                                }
                            }
                        } else if (cursor == 2) {
                            if (arenaTiersOpen > 1) {
                                arenaStep = 7;
                                arenaTier = cursor;
                                cursor = 0;
                                GameData.arenaRounds = loadIntTable("/data/num/BOX2.UFO");
                            }
                        }
                        break done;
                    case 3:
                        arenaStep = 1;
                        break done;
                    case 4:
                        arenaColumn = 0;
                        arenaStep = 1;
                        break done;
                    // Steps 5, 6 and 7 cost 100, 300 and 500. Gold is checked before cursor, so
                    // short gold opens screen 37 even when cursor is 1. Paying moves to steps 8 to
                    // 10 with nine entries and listScrollMax = 10 * (9 * 10 - 10) = 800.
                    case 5:
                        if (gold >= 100) {
                            if (cursor == 0) {
                                arenaStep = 8;
                                listSize = 9;
                                listScrollY = 0;
                                listScrollSpeed = 10;
                                listScrollMax = listScrollSpeed * (listSize * 10 - 10);
                                cursor = 0;
                                cursorOffset = 0;
                                gold -= 100;
                            } else {
                                arenaStep = 2;
                                cursor = 0;
                            }
                        } else {
                            moveCount = nextScreen;
                            nextScreen = 37;
                        }
                        break done;
                    case 6:
                        if (gold >= 300) {
                            if (cursor == 0) {
                                arenaStep = 9;
                                listSize = 9;
                                listScrollY = 0;
                                listScrollSpeed = 10;
                                listScrollMax = listScrollSpeed * (listSize * 10 - 10);
                                cursor = 0;
                                cursorOffset = 0;
                                gold -= 300;
                            } else {
                                arenaStep = 2;
                                cursor = 0;
                            }
                        } else {
                            moveCount = nextScreen;
                            nextScreen = 37;
                        }
                        break done;
                    case 7:
                        if (gold >= 500) {
                            if (cursor == 0) {
                                arenaStep = 10;
                                listSize = 9;
                                listScrollY = 0;
                                listScrollSpeed = 10;
                                listScrollMax = listScrollSpeed * (listSize * 10 - 10);
                                cursor = 0;
                                cursorOffset = 0;
                                gold -= 500;
                            } else {
                                arenaStep = 2;
                                cursor = 0;
                            }
                        } else {
                            moveCount = nextScreen;
                            nextScreen = 37;
                        }
                        break done;
                    // Steps 8, 9 and 10 each open a round only with cursor at most their own
                    // tier's arenaProgress[0], arenaProgress[1] or arenaProgress[2].
                    case 8:
                        if (cursor <= arenaProgress[0]) {
                            player.baseState = 0;
                            listSize = 0;
                            listScrollY = 0;
                            listScrollSpeed = 0;
                            arenaStep = 11;
                            savedEnemyLevel = enemyLevel;
                        }
                        break done;
                    case 9:
                        if (cursor <= arenaProgress[1]) {
                            player.baseState = 0;
                            listSize = 0;
                            listScrollY = 0;
                            listScrollSpeed = 0;
                            arenaStep = 11;
                            savedEnemyLevel = enemyLevel;
                        }
                        break done;
                    // Step 10 reaches only the arenaProgress[2] test after the switch.
                    case 10:
                        break;
                    case 11:
                        // enemyLevel is overwritten here; savedEnemyLevel, set when step 11 was entered,
                        // holds the earlier value that step 30 restores.
                        enemyLevel = arenaTierLevels[arenaTier];
                        inArenaFight = true;
                        loadLevel(44);
                        startPendingTransition();
                        player.act(1);
                        sceneAfterLoad = 5;
                        stageToLoad = 44;
                        changeState(19, 2);
                        break done;
                    case 30:
                        // Step 30 restores enemyLevel and clears the run state. Rewards apply only
                        // while arenaPrizeDue is true, and arenaPrizeDue is then cleared, so they
                        // are paid once. Items 0, 1 and 2 give 50000, 150000 and 500000 gold.
                        enemyLevel = savedEnemyLevel;
                        inArenaFight = false;
                        arenaRoundStart = 0;
                        lineupDone = false;
                        lineupShown = 0;
                        lineupSlideX = 0;
                        sceneAfterLoad = 5;
                        loadBaseStage();
                        changeState(19, 2);
                        loadBaseStage();
                        startPendingTransition();
                        player.x = 98;
                        player.y = 148;
                        arenaStep = 0;
                        if (arenaPrizeDue) {
                            if (arenaTier == 0) {
                                gold += 50000;
                            } else if (arenaTier == 1) {
                                gold += 150000;
                                // Item 1 always sets unitType to 5; when the old type was 1, 6 or
                                // 7, it is first kept in equipKind.
                                if (player.unitType == 1 || player.unitType == 6 || player.unitType == 7) {
                                    player.equipKind = player.unitType;
                                    player.unitType = 5;
                                } else {
                                    player.unitType = 5;
                                }
                            } else if (arenaTier == 2) {
                                gold += 500000;
                                bonusAwarded = true;
                            }
                            // arenaTiersOpen is capped at 2; values 1 and 2 unlock entries 1 and 2 at
                            // step 2.
                            if (arenaTiersOpen < 2) {
                                arenaTiersOpen++;
                            }
                            arenaPrizeDue = false;
                        }
                        break done;
                    default:
                        break done;
                }
                // Only step 10 reaches this test; every other step leaves through break done.
                if (cursor <= arenaProgress[2]) {
                    player.baseState = 0;
                    listSize = 0;
                    listScrollY = 0;
                    listScrollSpeed = 0;
                    arenaStep = 11;
                    savedEnemyLevel = enemyLevel;
                }
                break;
            case 6:
                // Back: steps 0 and 1 leave; steps 2 and 3 return to 1; step 4 returns to 1 with
                // cursor on entry 2, the entry that opened it; steps 5 to 7 return to step 2.
                // Steps 8 to 10 leave entirely, and the gold paid on entry stays spent.
                switch (arenaStep) {
                    case 0:
                        changeState(5, 2);
                        break;
                    case 1:
                        changeState(5, 2);
                        break;
                    case 2:
                        arenaStep = 1;
                        break;
                    case 3:
                        arenaStep = 1;
                        break;
                    case 4:
                        arenaColumn = 0;
                        arenaStep = 1;
                        cursor = 2;
                        listSize = 3;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        arenaStep = 2;
                        cursor = 0;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        arenaStep = 0;
                        cursor = 0;
                        changeState(5, 2);
                        inArenaFight = false;
                        loadBaseStage();
                        startPendingTransition();
                        player.x = 98;
                        player.y = 148;
                        break;
                }
                break;
        }
    }

    private void handleIntroKey(int key) {
        // Wraps over 0 to lastHelpPage inclusive; with lastHelpPage 3, key 2 from 0 gives 3 and key 3
        // from 3 gives 0.
        if (key == 2) {
            if (--helpPage < 0) {
                helpPage = lastHelpPage;
            }
        } else if (key == 3 && ++helpPage > lastHelpPage) {
            helpPage = 0;
        }
        // Key 6 also sets swapSparkle after requesting the state change.
        if (key == 6) {
            changeState(5, 2);
            swapSparkle = true;
        }
    }

    private void handleCutsceneKey(int key) {
        // The same wrap as handleIntroKey, but only while sceneKind is 0; key 6 still calls
        // finishScene when it is not.
        if (sceneKind == 0) {
            if (key == 2) {
                if (--helpPage < 0) {
                    helpPage = lastHelpPage;
                }
            } else if (key == 3 && ++helpPage > lastHelpPage) {
                helpPage = 0;
            }
        }
        if (key == 6) {
            finishScene();
        }
    }

    private void handleDialogKey(int key) {
        switch (key) {
            case 2:
            case 3:
                // Only units 21, 34 and 85 can flip here, while key 6 also forces a flip for unit
                // 83.
                if (dialogId == 21 || dialogId == 34 || dialogId == 85) {
                    if (idleKind == 0) {
                        idleKind = 1;
                    } else {
                        idleKind = 0;
                    }
                }
                break;
            case 4:
            case 5:
                // Confirm steps through GameData.dialogs[dialogId] and calls closeDialog once
                // frameIndex reaches the last frame; it never moves frameIndex past length - 1.
                if (dialogLine >= GameData.dialogs[dialogId].length - 1) {
                    closeDialog();
                } else {
                    dialogLine++;
                }
                break;
            case 6:
                if (dialogId == 21 || dialogId == 34 || dialogId == 83 || dialogId == 85) {
                    idleKind = 1;
                }
                // Key 6 skips the remaining frames and calls closeDialog at once.
                closeDialog();
                break;
        }
    }

    private void handleScene28Key(int key) {

    }

    private void handleScene29Key(int key) {

    }

    private void handleSlotKey(int key) {
        // Once a paid start sets slotSpinning, every key is ignored until slotSpinning is false
        // again.
        if (slotSpinning) {
            return;
        }
        switch (key) {
            case 0:
                // With slotRulesShown, keys 0 and 1 move slotRulesScroll between 0 and -35; without
                // it they toggle slotFocusRow, which chooses whether keys 2 and 3 move betIndex or
                // slotActionRow.
                if (slotRulesShown) {
                    if (slotRulesScroll <= -35) {
                        slotRulesScroll += 35;
                    } else {
                        slotRulesScroll = 0;
                    }
                } else {
                    slotFocusRow = slotFocusRow != 0 ? 0 : 1;
                }
                break;
            case 1:
                if (slotRulesShown) {
                    if (slotRulesScroll >= 0) {
                        slotRulesScroll -= 35;
                    } else {
                        slotRulesScroll = -35;
                    }
                } else {
                    slotFocusRow = slotFocusRow != 0 ? 0 : 1;
                }
                break;
            case 2:
                if (slotFocusRow == 0) {
                    betIndex--;
                    if (betIndex < 0) {
                        betIndex = 2;
                    }
                } else {
                    slotActionRow--;
                    if (slotActionRow < 0) {
                        slotActionRow = 2;
                    }
                }
                break;
            case 3:
                if (slotFocusRow == 0) {
                    betIndex++;
                    if (betIndex > 2) {
                        betIndex = 0;
                    }

                } else {
                    slotActionRow++;
                    if (slotActionRow > 2) {
                        slotActionRow = 0;
                    }
                }
                break;
            case 4:
            case 5:
                // The first confirm only sets slotFocusRow to 1; after that, slotActionRow picks the action:
                // row 0 starts when gold reaches betAmounts[betIndex], with no gold taken here, row
                // 1 restores the board and leaves, row 2 sets slotRulesShown.
                if (slotFocusRow == 0) {
                    slotFocusRow = 1;
                } else if (slotActionRow == 0) {
                    if (slotFocusRow == 1 && gold >= betAmounts[betIndex]) {
                        slotSpinning = true;
                        leverPulled = true;
                        sceneTicks = 0;
                        winBlinkTicks = 0;
                    } else {
                        moveCount = nextScreen;
                        nextScreen = 37;
                    }
                } else if (slotActionRow == 1) {
                    slotSpinning = false;
                    leverPulled = false;
                    {
                        // Copies value by value from reelStartPositions, so later changes to reelPositions
                        // leave the original untouched.
                        for (int k = 0; k < reelStartPositions.length; k++) {
                            for (int l = 0; l < reelStartPositions[k].length; l++) {
                                reelPositions[k][l] = reelStartPositions[k][l];
                            }

                        }

                    }
                    fullSpeedCount = 0;
                    winBlinkTicks = 0;
                    changeState(5, 2);
                } else if (slotActionRow == 2) {
                    slotRulesShown = true;
                }
                break;
            case 6:
                // Back first closes the slotRulesShown view; only a second back restores the board and
                // leaves.
                if (slotRulesShown) {
                    slotRulesShown = false;
                } else {
                    slotSpinning = false;
                    leverPulled = false;
                    {
                        for (int i = 0; i < reelStartPositions.length; i++) {
                            for (int j = 0; j < reelStartPositions[i].length; j++) {
                                reelPositions[i][j] = reelStartPositions[i][j];
                            }

                        }

                    }
                    fullSpeedCount = 0;
                    winBlinkTicks = 0;
                    changeState(5, 2);
                }
                break;
        }
    }

    private void handleRestartPromptKey(int key) {

        switch (key) {
            case 2:
            case 3:
                // Keys 2 and 3 toggle restartChoice between 0 and 1; it is used here as a two-option
                // choice.
                restartChoice = (restartChoice + 1) % 2;
                break;
            case 4:
            case 5:
                if (restartChoice == 0) {
                    // player and enemies are dropped before resetDefaults. saveGame runs after
                    // the reset and before startFromSave and the copy of the six default values
                    // below.
                    player = null;
                    enemies = null;
                    resetDefaults();
                    saveGame();
                    startFromSave();

                    for (int i = 0; i < 6; i++) {
                        // The chained assignment writes each default into both savedValues and
                        // currentValues, so the two start equal.
                        GameData.currentValues[i] = GameData.savedValues[i] = GameData.defaultValues[i];
                    }
                    sceneAfterLoad = 3;
                    stageToLoad = savedStage;
                    changeState(19, 0);
                    helpPage = 0;
                    // lastHelpPage becomes the last index of helpTopicPages[0], so helpPage can reach
                    // every entry of that row.
                    lastHelpPage = (byte) (helpTopicPages[0].length - 1);
                } else {
                    openMainMenu();
                }
                break;
            case 6:
                openMainMenu();
                break;
        }
    }

    private void handleShopFrontKey(int key) {
        switch (key) {
            case 0:
            case 1:
                // Keys 0 and 1 flip choiceIndex; any value other than 1 becomes 1.
                choiceIndex = choiceIndex == 1 ? 0 : 1;
                break;
            case 4:
            case 5:
                // With choiceIndex 0, confirm opens list page 1. Its length comes from the current
                // screen: 21 gives 5, 26 gives 3, 25 gives 7, and any other screen keeps the
                // previous listSize. For listSize 5, listScrollMax = 10 * (5 * 10 - 10) = 400.
                if (choiceIndex == 0) {
                    shopPage = 1;
                    cursorOffset = 0;
                    if (nextScreen == 21) {
                        listSize = 5;
                    } else if (nextScreen == 26) {
                        listSize = 3;
                    } else if (nextScreen == 25) {
                        listSize = 7;
                    }
                    cursor = 0;
                    listScrollY = 0;
                    listScrollSpeed = 10;
                    listScrollMax = listScrollSpeed * (listSize * 10 - 10);
                    cursorOffset = 0;
                    break;
                }
                // With choiceIndex 1, tipIndex advances once and wraps at GameData.tips.length;
                // tipShown blocks further turns until back clears it.
                if (!tipShown) {
                    tipShown = true;
                    if (++tipIndex >= GameData.tips.length) {
                        tipIndex = 0;
                    }
                }
                break;
            case 6:
                // Back with choiceIndex 0 leaves and returns to page 0; with choiceIndex 1 it only
                // returns focus to 0 and allows page turns again.
                if (choiceIndex == 0) {
                    changeState(5, 2);
                    saveProgress();
                    shopPage = 0;
                } else {
                    choiceIndex = 0;
                    tipShown = false;
                }
                break;
        }
    }

    private void handleRestaurantKey(int key) {
        // page selects the handler: 0 is handleShopFrontKey, 1 the priced list, and on 2 only key 6
        // does anything, returning to page 1.
        if (shopPage == 0) {
            handleShopFrontKey(key);
        } else if (shopPage == 1) {
            switch (key) {
                case 0:
                    // Same edge lock as handleArenaKey but with a window of four: the backward edge
                    // applies to shopCursor from 1 to listSize - 3 at offset 0.
                    if (shopCursor < listSize - 2 && shopCursor > 0 && cursorOffset == 0) {
                        if (listScroll != 0) {
                            break;
                        }
                        listScroll = 2;
                    }
                    if (shopCursor > 0) {
                        shopCursor--;
                        if (cursorOffset > 0) {
                            cursorOffset--;
                        }
                    }
                    break;
                case 1:
                    if (shopCursor >= 3 && shopCursor < listSize - 1 && cursorOffset == 3) {
                        if (listScroll != 0) {
                            break;
                        }
                        listScroll = 1;
                    }
                    if (shopCursor < listSize - 1) {
                        shopCursor++;
                        if (cursorOffset < 3) {
                            cursorOffset++;
                            break;
                        }
                        break;
                    }
                    break;
                case 4:
                case 5:
                    // The price is both taken from gold and added to player.hitPoints, which is
                    // then capped at maxHitPoints. Example: hitPoints 80, maxHitPoints 100, price 30 gives
                    // gold - 30 and hitPoints 100; the excess is not refunded.
                    if (gold >= GameData.prices[0][shopCursor]) {
                        gold -= GameData.prices[0][shopCursor];
                        player.hitPoints += GameData.prices[0][shopCursor];
                        if (player.hitPoints > player.maxHitPoints) {
                            player.hitPoints = player.maxHitPoints;
                        }
                        // dirty marks the purchase, and sparkleTicks is reset to 0.
                        showSuccess = true;
                        sparkleTicks = 0;
                    } else {
                        moveCount = nextScreen;
                        nextScreen = 37;
                    }
                    break;
                case 6:
                    // Back from the list leaves and calls saveProgress, but it does not reset page
                    // here, unlike back from handleShopFrontKey.
                    changeState(5, 2);
                    saveProgress();
                    break;
            }
        } else if (shopPage == 2) {
            switch (key) {
                case 6:
                    shopPage = 1;
                    break;
            }
        }
    }


	/*
	 * Keeps the game's shared mutable state and turns key codes into changes of that state, one
	 * private handler per screen: forge list, item shop, map move, select menu, volume, navigation,
	 * confirm, retry, exit, list and upgrade grid. Across the handlers, codes 0 and 1 step a list, 2
	 * and 3 step sideways, 4 and 5 both act as confirm and 6 backs out. Handlers take gold, change the
	 * player and pick the next screen through changeState(screen, mode), or set nextScreen directly
	 * after saving the current one in moveCount. Any handler that changes upgrade levels or boost
	 * slots calls updateStats afterwards, because the derived stat tables are rebuilt only there.
	 */

    // ── Forge list handler ────────────────────────────────────────────────────
    private void handleForgeKey(int key) {
        // Maps the list row to a forge result id, which is also the column in GameData.prices[1].
        // For example, row 3 gives id 5 and costs GameData.prices[1][5]. Rows beyond 6 have no
        // entry.
        final int[] ATTACK_FORGE_RESULT = {
                1, 2, 3, 5, 6, 7, 8 };
        // Page 0 hands the key to handleShopFrontKey, page 1 is the forge list and page 2 only
        // accepts the back key.
        if (shopPage == 0) {
            handleShopFrontKey(key);
        } else if (shopPage == 1) {
            switch (key) {
                case 0:
                    // Moving up from the top visible row (cursorOffset 0) while entries remain
                    // above starts a scroll-up animation. If one is already running, the key is
                    // dropped so the caret and window stay aligned. Example: with listSize 10,
                    // shopCursor 5 and offset 0, listScroll becomes 2, shopCursor becomes 4 and
                    // the offset stays 0.
                    if (shopCursor < listSize - 2 && shopCursor > 0 && cursorOffset == 0) {
                        if (listScroll != 0) return;
                        listScroll = 2;
                    }
                    if (shopCursor > 0) {
                        shopCursor--;
                        if (cursorOffset > 0) cursorOffset--;
                    }
                    break;
                case 1:
                    // Mirror of the up case: at the bottom visible row (offset 3) with entries
                    // still below, listScroll becomes 1 before the caret moves. Example: with
                    // listSize 10, shopCursor 6 becomes 7 and the offset stays 3.
                    if (shopCursor >= 3 && shopCursor < listSize - 1 && cursorOffset == 3) {
                        if (listScroll != 0) return;
                        listScroll = 1;
                    }
                    if (shopCursor < listSize - 1) {
                        shopCursor++;
                        if (cursorOffset < 3) cursorOffset++;
                    }
                    break;
                case 4:
                case 5:
                    // Row 2 needs bestTimes[0] to match colorPalette[0]. Otherwise screen 35
                    // opens with errorCode 0 and nothing is charged.
                    if (shopCursor == 2 && bestTimes[0] != colorPalette[0]) {
                        confirmState   = 1;
                        errorCode    = 0;
                        moveCount = nextScreen;
                        nextScreen = 35;
                        break;
                    }
                    // When gold is short, screen 37 opens. Control still falls through to the
                    // dirty, idle and restart steps below, just as after a purchase.
                    if (gold < GameData.prices[1][ATTACK_FORGE_RESULT[shopCursor]]) {
                        moveCount = nextScreen;
                        nextScreen = 37;
                    } else {
                        gold = gold - GameData.prices[1][ATTACK_FORGE_RESULT[shopCursor]];
                        // Ids 1 to 3 set unitType to id + 2, so id 2 gives 4. If the current
                        // unitType is in the group 1, 6 or 7, altKind first moves into unitType
                        // and defaultKind into altKind, then unitType takes the new value.
                        if (ATTACK_FORGE_RESULT[shopCursor] <= 3) {
                            if (player.unitType == 1 || player.unitType == 6
                                    || player.unitType == 7) {
                                player.unitType = player.altKind;
                                player.altKind = player.defaultKind;
                            }
                            player.unitType = (byte) (ATTACK_FORGE_RESULT[shopCursor] + 2);
                        } else if (ATTACK_FORGE_RESULT[shopCursor] == 4) {
                            if (player.unitType == 1 || player.unitType == 6
                                    || player.unitType == 7) {
                                player.unitType = player.altKind;
                                player.altKind = player.defaultKind;
                            }
                            player.unitType = 8;
                        } else {
                            // Ids 5 and up belong to the 1, 6, 7 group. If unitType is outside
                            // that group, the choice is stored only in altKind and defaultKind,
                            // and only when altKind is already in the group. Otherwise unitType
                            // and defaultKind take it directly: id 5 gives 1 and id 7 gives 6.
                            if (player.unitType != 1 && player.unitType != 6
                                    && player.unitType != 7) {
                                if (player.altKind == 1 || player.altKind == 6
                                        || player.altKind == 7) {
                                    if (ATTACK_FORGE_RESULT[shopCursor] == 5) {
                                        player.altKind = player.defaultKind = 1;
                                    }
                                    if (ATTACK_FORGE_RESULT[shopCursor] == 7) {
                                        player.altKind = player.defaultKind = 6;
                                    } else if (ATTACK_FORGE_RESULT[shopCursor] == 9) {
                                        player.altKind = player.defaultKind = 7;
                                    }
                                }
                            } else {
                                if (ATTACK_FORGE_RESULT[shopCursor] == 5) {
                                    player.unitType = player.defaultKind = 1;
                                }
                                if (ATTACK_FORGE_RESULT[shopCursor] == 7) {
                                    player.unitType = player.defaultKind = 6;
                                } else if (ATTACK_FORGE_RESULT[shopCursor] == 9) {
                                    player.unitType = player.defaultKind = 7;
                                }
                            }
                            // Id 6 refills ammoForm1 and id 8 refills ammoForm6 to the reset
                            // values that updateStats last computed.
                            if (ATTACK_FORGE_RESULT[shopCursor] == 6) {
                                ammoForm1  = ammoMaxForm1;
                            } else if (ATTACK_FORGE_RESULT[shopCursor] == 8) {
                                ammoForm6  = ammoMaxForm6;
                            } else if (ATTACK_FORGE_RESULT[shopCursor] == 10) {
                                ammoForm7  = ammoMaxForm7;
                            }
                        }
                    }
                    // Runs after both the purchase path and the short-gold path: it marks the
                    // state for saving, clears the idle timer and restarts the level.
                    showSuccess    = true;
                    sparkleTicks = 0;
                    saveProgress();
                    break;
                case 6:
                    changeState(5, 2);
                    saveProgress();
                    break;
                default:   break;
            }
        } else {
            // On page 2, back returns to the list page.
            if (shopPage != 2) return;
            switch (key) {
                case 6:
                    shopPage = 1;

                default:  return;
            }
        }
    }

    // ── Item purchase handler ─────────────────────────────────────────────────
    private void handleItemKey(int key) {
        // Uses the same list paging and scroll-lock rules as the forge list. Confirm buys a boost
        // into boostSlots[shopCursor] once per visit, and a second confirm leaves.
        if (shopPage == 0) {
            handleShopFrontKey(key);
        } else if (shopPage == 1) {
            switch (key) {
                case 0:
                    if (shopCursor < listSize - 2 && shopCursor > 0 && cursorOffset == 0) {
                        if (listScroll != 0) return;
                        listScroll = 2;
                    }
                    if (shopCursor > 0) {
                        shopCursor--;
                        if (cursorOffset > 0) cursorOffset--;
                    }
                    break;
                case 1:
                    if (shopCursor >= 3 && shopCursor < listSize - 1 && cursorOffset == 3) {
                        if (listScroll != 0) return;
                        listScroll = 1;
                    }
                    if (shopCursor < listSize - 1) {
                        shopCursor++;
                        if (cursorOffset < 3) cursorOffset++;
                    }
                    break;
                case 4:
                case 5:
                    // The price is GameData.prices[2][shopCursor]. updateStats has to run after the
                    // slot is written, because it reads boostSlots to apply the 20% bonuses.
                    if (boughtSlot == -1) {
                        if (gold < GameData.prices[2][shopCursor]) {
                            moveCount = nextScreen;
                            nextScreen = 37;
                            break;
                        }
                        boostSlots[shopCursor] = mainKind;
                        gold = gold - GameData.prices[2][shopCursor];
                        updateStats();
                        // With boost 0 active, updateStats has just raised maxHitPoints by 20% (100
                        // becomes 120), so hitPoints is filled to the new maximum.
                        if (boostSlots[0] >= 0) {
                            player.hitPoints = player.maxHitPoints;
                        }
                        boughtSlot = shopCursor;
                        break;
                    }
                    // A slot was already bought on this visit, so confirm now leaves to screen 5
                    // and clears the selection for the next visit.
                    changeState(5, 2);
                    saveProgress();
                    boughtSlot = -1;
                    break;
                // Back also clears boughtSlot so the next visit starts with a purchase.
                case 6:
                    boughtSlot = -1;
                    changeState(5, 2);
                    saveProgress();
                    break;
                default: break;
            }
        } else if (shopPage == 2) {
            switch (key) {
                case 6:
                    shopPage = 1;
                default: break;
            }
        }
    }

    // ── Move/arrange handler ──────────────────────────────────────────────────
    private void handleMissionBoardKey(int key) {
        int slot;
        // Keys are ignored while a scroll or group change is animating and while a fade runs.
        if (scrollAnim != 0) return;
        if (fading) return;
        // missionDetailOpen is the confirmation sub-mode entered from the map. Sideways keys choose
        // chosenDifficulty in 0..2, confirm pays and travels, and back cancels.
        if (missionDetailOpen) {
            switch (key) {
                case 2:
                    if (--chosenDifficulty < 0) chosenDifficulty = 0;
                    break;
                case 3:
                    if (++chosenDifficulty > 2) chosenDifficulty = 2;
                    break;
                case 4:
                case 5:
                    // The target room is slot / 3 and the cost is GameData.missionRewards[room * 4
                    // + 3] * depositRates[chosenDifficulty] / 100. Example: slot 7 gives room 2
                    // and reads GameData.missionRewards[11]; with 50 there and a multiplier of 150,
                    // the cost is 75. With shownBoardPage 0 the move is free.
                    slot = GameData.missionTable[shownBoardPage][cursorCol];
                    int moveCost = GameData.missionRewards[(slot / 3) * 4 + 3]
                            * GameData.depositRates[chosenDifficulty] / 100;
                    if (shownBoardPage == 0) moveCost = 0;
                    if (gold < moveCost) {
                        moveCount = nextScreen;
                        nextScreen = 37;
                        return;
                    }
                    gold = gold - moveCost;
                    // currentRoom has to be set before loadMissionRules and closeMissionBoard, since both use
                    // it. missionDifficulty keeps the chosen speed for updateStats.
                    missionDifficulty = chosenDifficulty;
                    hasMoved = false;
                    currentRoom = GameData.missionTable[shownBoardPage][cursorCol] / 3;

                    loadMissionRules(currentRoom);
                    refreshMissionStatus();
                    enemyLevel = shownBoardPage;
                    missionDetailOpen = false;
                    closeMissionBoard();
                    // Rooms 0 to 25 continue through enterZoneRoom. Higher rooms queue
                    // returnPromptType 1 and open screen 34.
                    if (currentRoom >= 0 && currentRoom <= 25) {
                        enterZoneRoom();
                        break;
                    }
                    if (currentRoom > 25) {
                        returnPromptType = 1;
                        changeState(34, 2);
                        break;
                    }
                    break;
                // Cancel leaves the sub-mode, refreshes the cells only when not busy and drops any
                // selection.
                case 6:
                    missionDetailOpen = false;
                    if (!drawn) refreshMissionStatus();
                    if (noticeCode != -1) noticeCode = -1;
                    break;
                default: break;
            }
        } else {
            switch (key) {
                case 0:
                    // Moving left from the window's left edge (cursorColOffset 0) while columns
                    // remain to the left starts a scroll with scrollAnim 2. Example: cursorCol 3 with
                    // cursorColOffset 0 sets scrollAnim 2 and moves cursorCol to 2.
                    if (cursorCol < 5 && cursorCol > 0 && cursorColOffset == 0) {
                        if (scrollAnim != 0) return;
                        scrollAnim = 2;
                    }
                    if (cursorCol > 0) {
                        cursorCol--;
                        if (cursorColOffset > 0) cursorColOffset--;
                    }
                    break;
                case 1:
                    // Moving right from the window's right edge (cursorColOffset 4) starts a scroll
                    // with scrollAnim 1. cursorCol never passes columnListSize.
                    if (cursorCol >= 4 && cursorCol < columnListSize && cursorColOffset == 4) {
                        if (scrollAnim != 0) return;
                        scrollAnim = 1;
                    }
                    if (cursorCol < columnListSize) {
                        cursorCol++;
                        if (cursorColOffset < 4) cursorColOffset++;
                    }
                    break;
                // Key 2 steps boardPage down and sets scrollAnim 4. At 0 it stays 0 and nothing
                // locks.
                case 2:
                    if (scrollAnim != 0) return;
                    if (boardPage > 0) {
                        boardPage--;
                        scrollAnim = 4;
                    } else {
                        boardPage = 0;
                    }
                    break;
                // Key 3 sets scrollAnim 3 unless boardPage has already reached
                // GameData.missionTable.length - 1.
                case 3:
                    if (scrollAnim != 0) return;
                    if (boardPage >= GameData.missionTable.length - 1) break;
                    else scrollAnim = 3;
                    break;
                case 4:
                case 5:
                    // Travel is allowed only when bestTimes[6] matches colorPalette[6] and the
                    // target room's cellKinds is 1 or 2. hasMoved is true when the target differs
                    // from the current room. Without the unlock, screen 35 opens with errorCode 6.
                    if (bestTimes[6] == colorPalette[6]) {
                        slot = GameData.missionTable[shownBoardPage][cursorCol];
                        if (missionStatus[slot / 3] != 1 && missionStatus[slot / 3] != 2) break;
                        hasMoved = GameData.missionTable[shownBoardPage][cursorCol] / 3 != currentRoom;
                        missionDetailOpen = true;
                        moveSpeed = 1;
                        confirmFlag = true;
                        break;
                    }
                    confirmState = 1;
                    errorCode = 6;
                    moveCount = nextScreen;
                    nextScreen = 35;
                    break;
                // Back rebuilds the stage through closeMissionBoard and then reaches the empty default.
                case 6:
                    closeMissionBoard();

                default: break;
                }
        }
    }

    // ── Stage preparation ─────────────────────────────────────────────────────
    public void closeMissionBoard() {

        // stageKind runs from 1 to 9 from the room number; room 11 gives 3. For currentRoom -1,
        // Java's remainder gives -1, so stageKind becomes 0.
        stageKind = (byte) (1 + (currentRoom % 9));
        inMission = false;
        saveProgress();
        changeState(5, 2);
        // Each of the two roomStages checks can set inMission and start the script, so startMission
        // may run twice. A room whose second entry is 60 also loads level 60.
        if (currentRoom >= 0) {
            if (roomStages[currentRoom * 2 + 1] == 60) {
                inMission = true;
                startMission();

                loadLevel(roomStages[currentRoom * 2 + 1]);
            }
            if (stageIndex == roomStages[currentRoom * 2]) {
                inMission = true;
                startMission();
            }
        }
        // scriptConditions[17] always sets inMission and suppresses the queued input 29 below.
        if (scriptConditions[17]) {
            inMission = true;
            startMission();
        }
        if ((currentRoom >= 0) && !scriptConditions[17]) {
            queueMessage(29);
        }
        // Resets the select menu so it opens on option 2, the only option that acts.
        infoTab = 2;
    }

    // ── Select page handler ───────────────────────────────────────────────────
    private void handleInfoKey(int key) {
        // Sideways keys wrap infoTab over infoTabCursorX. With four items, pressing left at 0 gives
        // 3.
        switch (key) {
            case 2:
                if (--infoTab < 0) infoTab = (byte) (GameData.infoTabCursorX.length - 1);
                break;
            case 3:
                if (++infoTab > GameData.infoTabCursorX.length - 1) infoTab = 0;
                break;
            case 4:
            case 5:
                // Only option 2 acts. Without inArenaFight and inside a room, the player is reset,
                // progress saved, the room script loaded and the room left (currentRoom -1). With
                // inArenaFight, enemyLevel takes savedEnemyLevel, the chain and animation state are
                // cleared and the player is placed at (98, 148).
                if (infoTab == 2) {
                    if (!inArenaFight) {
                        if (currentRoom >= 0) {
                            // player.reset would clear both kinds, so they are held in
                            // savedUnitType and savedAltKind across it and written back.
                            savedUnitType = player.unitType;
                            savedAltKind = player.altKind;
                            player.reset(0, 0, 0);
                            player.unitType = (byte) savedUnitType;
                            player.altKind = (byte) savedAltKind;
                            updateStats();
                            moveToBaseAndSetReturn(stageVariant == 1);
                            loadMissionRules(currentRoom);
                            stageKind = (byte) (1 + (currentRoom % 9));
                            currentRoom = -1;
                            inMission = false;
                            queueMessage(6);
                            stageEndTimer = 0;
                            sceneAfterLoad = 5;
                            loadBaseStage();
                            changeState(19, 2);
                        }
                        break;
                    }
                    enemyLevel = savedEnemyLevel;
                    inArenaFight = false;
                    arenaRoundStart = 0;
                    lineupDone = false;
                    lineupShown = 0;
                    lineupSlideX = 0;
                    sceneAfterLoad = 5;
                    loadBaseStage();
                    changeState(19, 2);
                    moveToBaseAndSetReturn(stageVariant == 1);
                    startPendingTransition();
                    player.x = 98;
                    player.y = 148;
                    arenaStep = 0;
                }
                break;
            case 6:
                changeState(5, 2);
                break;
            default: break;
        }
        // For every key code above 0, the first button is moved to the position of the current
        // option.
        if (key > 0) {
            cycleSlots[0].x = GameData.infoTabCursorX[infoTab];
        }
    }

    // ── Volume screen handler ─────────────────────────────────────────────────
    private void handleVolumeKey(int key) {
        // pageIndex is the volume step 0..9, and the device level is pageIndex * 10, so 9 gives
        // 90. soundOn here tracks whether music is on, which is whenever pageIndex is nonzero.
        if (key == 2) {
            if (--volume < 0) volume = 0;
            if (!soundOn && volume > 0) {
                currentMusic = -1;
            }
            // Lowering to step 0 stops the music. Any other step only changes the level.
            soundOn = volume != 0;
            if (!soundOn) {
                pauseMusic();
            } else {
                volumeControl.setLevel(volume * 10);
            }
        }
        if (key == 3) {
            if (++volume > 9) volume = 9;
            // Raising from the off state restarts the track stored in sceneMusic[17] before
            // applying the level. Example: going from step 0 to 1 plays that track at level 10.
            if (!soundOn) {
                soundOn = true;
                currentMusic = sceneMusic[17];
                loadMusic(currentMusic);
                playMusic();
            }
            volumeControl.setLevel(volume * 10);
        } else if (key == 6) {
            // Back re-derives the on/off state, stops the music at step 0 and returns to
            // previousScreen unless screen 2 is already pending.
            soundOn = volume != 0;
            if (!soundOn) pauseMusic();
            if (nextScreen != 2) changeState(previousScreen, 2);
        }
    }

    // ── Navigation screen handler ─────────────────────────────────────────────
    private void handleGuideKey() {
        // Wraps guideIndex over GameData.guidePages on keys 2 and 3. Back returns to previousScreen
        // unless screen 2 is pending.
        switch (pendingKey) {
            case 2:
                if (--guideIndex < 0) guideIndex = (byte) (GameData.guidePages.length - 1);
                break;
            case 3:
                if (++guideIndex >= GameData.guidePages.length) guideIndex = 0;
                break;
            case 6:
                if (nextScreen != 2) {
                    changeState(previousScreen, 2);
                }
                break;

            default:  break;
        }
    }

    // ── Back-key handler ──────────────────────────────────────────────────────
    private void handleContactKey(int key) {
        // Only the back key acts, going to screen 2.
        if (key == 6) changeState(2, 2);
    }

    // ── Fire handler ──────────────────────────────────────────────────────────
    private void handleBriefingKey(int key) {
        // Either confirm code goes to screen 5 and records 0 in menuResult.
        if (key == 5 || key == 4) {
            changeState(5, 2);
            menuResult = 0;
        }
    }

    // ── Softkey handler ───────────────────────────────────────────────────────
    private void handleMapKey(int key) {
        // confirmed is rewritten on every key and is true only for key 4. Keys 6 and 14 close to
        // screen 5.
        confirmed = key == 4;
        switch (key) {
            case 6:
            case 14: changeState(5, 2); break;

            default:  return;
        }
    }

    // ── Confirm handler ───────────────────────────────────────────────────────
    private void handleSettlementKey(int key) {
        // Confirm first advances cursorCol by one column under the same edge-scroll rule as the
        // map, except at column 7. It then resets the player, saves and refills hitPoints.
        if (key == 5 || key == 4) {
            if (cursorCol != 7) {
                if (cursorCol >= 4 && cursorCol < columnListSize && cursorColOffset == 4) {
                    if (scrollAnim != 0) return;
                    scrollAnim = 1;
                }
                if (cursorCol < columnListSize) {
                    cursorCol++;
                    if (cursorColOffset < 4) cursorColOffset++;
                }
            }
            sceneAfterLoad = 5;
            loadBaseStage();
            moveToBaseAndSetReturn(stageVariant == 1);
            player.hitPoints = player.maxHitPoints;
            eventState = -1;
            // boardPage is re-read on every pass, so after it advances the later passes test the
            // next group. Pass 7 compares entry 7 with itself, so a positive entry 7 always moves
            // boardPage on while it is below 6. Example: with boardPage 0 and missionWins[7] at 3,
            // boardPage becomes 1 at i = 7. finished2 is set if any of missionWins[0..8] is
            // positive.
            for (int i = 0; i < 9; i++) {
                // Advance to the next group once its entries are complete
                if (missionWins[boardPage * 9 + i] == missionWins[boardPage * 9 + 7]
                        && missionWins[boardPage * 9 + 7] > 0
                        && boardPage < 6) {
                    boardPage++;
                    cursorCol = 0;
                    cursorColOffset = 0;
                    columnScrollY = 0;
                }
                if (missionWins[i] > 0) finished2 = true;
            }
            // Boosts last for one stage only. Screen 8 is requested after 19 just once, guarded by
            // started, when missionWins[61] is positive.
            for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
            changeState(19, 2);
            if (missionWins[61] > 0 && !endingShown) {
                changeState(8, 2);
                endingShown = true;
            }
            saveProgress();
        }
    }

    // ── Option handler ────────────────────────────────────────────────────────
    private void handleInterruptKey(int key) {
        // interruptedScreen holds the screen that key 4 opens.
        if (key == 4) changeState(interruptedScreen, 2);
    }

    // ── Retry handler ─────────────────────────────────────────────────────────
    private void handleRetryKey(int key) {
        // Back keeps the player's kinds across reset, applies any pending savedEnemyLevel to enemyLevel
        // and clears the chain and animation counters.
        if (key == 6) {
            eventState = -5;
            savedUnitType = player.unitType;
            savedAltKind = player.altKind;
            player.reset(0, 0, 0);
            player.unitType = (byte) savedUnitType;
            player.altKind = (byte) savedAltKind;
            if (savedEnemyLevel != -1) {
                enemyLevel = savedEnemyLevel;
                savedEnemyLevel = -1;
            }
            inArenaFight = false;
            arenaRoundStart = 0;
            lineupDone = false;
            lineupShown = 0;
            lineupSlideX = 0;
            arenaStep = 0;
            // When the stage was an exit stage, boosts are cleared and stats rebuilt before
            // saving, then the room script is loaded and the room is left.
            if (inMission) {
                for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
                updateStats();
                player.maxHitPoints = hpTable[0];
                moveToBaseAndSetReturn(stageVariant == 1);
                loadMissionRules(currentRoom);
                stageKind = (byte) (1 + (currentRoom % 9));
                currentRoom = -1;
                queueMessage(6);
                inMission = false;
                caseFlag = false;
                stageEndTimer = -1;
                player.hitPoints = player.maxHitPoints;
            } else {
                moveToBaseAndSetReturn(stageVariant == 1);
            }
            updateStats();
            player.maxHitPoints = hpTable[0];
            // Keeps the player at least 20 pixels inside the stage. Clamping at the left turns it
            // to direction 1 and at the right to direction 0. Example: with mapWidth 320, posX
            // 310 becomes 300.
            if (player.x < 20) {
                player.x = 20;
                player.dirIndex = 1;
            }
            if (player.x > mapWidth - 20) {
                player.x = mapWidth - 20;
                player.dirIndex = 0;
            }
            // Runs with currentRoom possibly already -1, in which case stageKind becomes 0.
            loadMissionRules(currentRoom);
            stageKind = (byte) (1 + (currentRoom % 9));
            expEarned = 0;
            // A positive missionWins[25] revives with hitPoints 50 instead of the full amount.
            if (missionWins[25] <= 0) {
                player.hitPoints = player.maxHitPoints;
            } else {
                player.hitPoints = 50;
            }
            // Leaving this screen costs a tenth of the gold, once.
            gold = gold - gold / 10;
            // Integer division rounds the fee down: 95 gold loses 9 and keeps 86, while 5 gold
            // loses 0.
            if (gold < 0) gold = 0;
            saveGame();
            sceneAfterLoad = 5;
            loadBaseStage();
            changeState(19, 0);
        }
    }

    // ── Exit handler ──────────────────────────────────────────────────────────
    private void handleEndingKey(int key) {
        // Back sends the player to (80, 150) on stage 60 with default kinds and no room.
        // sceneMusic[8] is written from stageVariant before stageVariant is forced to 1, so the
        // order matters: 5 if it was 1, otherwise 4.
        if (key == 6) {
            player.x = 80;
            player.y = 150;
            stageIndex = 60;
            player.hitPoints = player.maxHitPoints;
            player.unitType = 0;
            player.altKind = 1;
            currentRoom = -1;
            sceneMusic[8] = (byte) (stageVariant == 1 ? 5 : 4);
            stageVariant = 1;
            modeFlag = 0;
            for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
            saveGame();
            changeState(9, 2);
        }
    }

    // ── List key handler ──────────────────────────────────────────────────────
    private void handleGameMenuKey(int key) {
        // Up and down wrap menuIndex over listMenuTargets. Confirm opens listMenuTargets[menuIndex]
        // with mode 2 for the first entry and 0 for the rest.
        if (key == 0) {
            menuIndex--;
            if (menuIndex < 0) menuIndex = listMenuTargets.length - 1;
        } else if (key == 1) {
            menuIndex++;
            if (menuIndex >= listMenuTargets.length) menuIndex = 0;
        } else if (key == 5 || key == 4) {
            changeState(listMenuTargets[menuIndex], menuIndex == 0 ? 2 : 0);
            // Target 15 ends the stage. On an exit stage without quest 17 whose room leads to 60,
            // the player goes to stage 60 at (272, 160) facing direction 1. Boosts, the pending
            // stage index and the chain state are then cleared before saving.
            if (listMenuTargets[menuIndex] == 15) {
                if (inMission && !scriptConditions[17]
                        && roomStages[currentRoom * 2 + 1] == 60) {
                    stageIndex = roomStages[currentRoom * 2 + 1];
                    player.x = 272;
                    player.y = 160;
                    player.dirIndex = 1;
                }
                for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
                if (savedEnemyLevel != -1) {
                    enemyLevel = savedEnemyLevel;
                    savedEnemyLevel = -1;
                }
                if (inArenaFight) {
                    loadBaseStage();
                    startPendingTransition();
                    inArenaFight = false;
                }
                arenaRoundStart = 0;
                lineupDone = false;
                lineupShown = 0;
                lineupSlideX = 0;
                saveGame();
            }
        } else if (key == 6) {
            // Back always opens the first target with mode 2.
            changeState(listMenuTargets[0], 2);
        }
    }

    // ── Upgrade grid handler ──────────────────────────────────────────────────
    private void handleUpgradeKey(int key) {
        // Maps the grid row to a skill number s. Its level is skillLevels[s * 2] and its
        // experience skillLevels[s * 2 + 1], and its costs and required experience sit at s * 20 +
        // level in the tables. Example: row 3 gives s = 4, level skillLevels[8].
        final int[] skillForRow = { 0, 1, 2, 4, 5, 7, 8 };
        switch (key) {
            case 0:
                // Same windowed navigation as the lists, with gridCursor as the caret.
                if (gridCursor < listSize - 2 && gridCursor > 0 && cursorOffset == 0) {
                    if (listScroll != 0) return;
                    listScroll = 2;
                }
                if (gridCursor > 0) {
                    gridCursor--;
                    if (cursorOffset > 0) cursorOffset--;
                }
                return;
            case 1:
                if (gridCursor >= 3 && gridCursor < listSize - 1 && cursorOffset == 3) {
                    if (listScroll != 0) return;
                    listScroll = 1;
                }
                if (gridCursor < listSize - 1) {
                    gridCursor++;
                    if (cursorOffset < 3) cursorOffset++;
                }
                return;
            case 4:
            case 5:

                // Confirm waits for a running scroll to end.
                if (listScroll != 0) return;
                if (noticeCode == 1) {
                }

                // A skill still at level 0 needs bestTimes[2] to be nonzero. Otherwise screen
                // 35 opens with errorCode 2.
                if (skillLevels[skillForRow[gridCursor] * 2] == 0
                        && bestTimes[2] == 0) {
                    confirmState = 1;
                    errorCode = 2;
                    moveCount = nextScreen;
                    nextScreen = 35;
                    return;
                }
                // Skill 0 needs gold only, at upgradeCosts[level + 1], up to level 19. Example:
                // level 4 pays upgradeCosts[5] and becomes 5. hitPoints is refilled because this
                // skill drives maxHitPoints. At 19 the key does nothing; otherwise short gold opens
                // screen 37.
                if (skillForRow[gridCursor] == 0) {
                    if (gold >= GameData.upgradeCosts[skillLevels[skillForRow[gridCursor]
                            * 2] + 1]
                            && skillLevels[skillForRow[gridCursor] * 2] < 19) {
                        skillLevels[skillForRow[gridCursor]
                                * 2]++;
                        gold = gold - GameData.upgradeCosts[skillLevels[skillForRow[gridCursor] * 2]
                                + skillForRow[gridCursor] * 20];
                        updateStats();
                        player.hitPoints = player.maxHitPoints;
                        showSuccess = true;
                        break;
                    }
                    if (skillLevels[skillForRow[gridCursor] * 2] < 19) {
                        moveCount = nextScreen;
                        nextScreen = 37;
                        break;
                    } else {
                        break;
                    }
                }
                // Other skills check gold first at upgradeCosts[level + 1 + s * 20], then need
                // experience of at least GameData.skillExp at the same index. A successful upgrade
                // spends that experience by resetting it to 0.
                if (gold
                        >= GameData.upgradeCosts[skillLevels[skillForRow[gridCursor] * 2] + 1
                                + skillForRow[gridCursor] * 20]) {
                    if (skillLevels[skillForRow[gridCursor] * 2 + 1]
                            >= GameData.skillExp[skillLevels[skillForRow[gridCursor] * 2] + 1
                                    + skillForRow[gridCursor] * 20]
                            && skillLevels[skillForRow[gridCursor] * 2]
                            != 19) {
                        skillLevels[skillForRow[gridCursor] * 2]++;
                        gold = gold
                                - GameData.upgradeCosts[skillLevels[skillForRow[gridCursor] * 2]
                                        + skillForRow[gridCursor] * 20];
                        skillLevels[skillForRow[gridCursor] * 2 + 1] = 0;
                        updateStats();
                        showSuccess = true;
                        sparkleTicks = 0;
                        break;
                    } else {
                        // Too little experience sets selected to 2. A maxed skill sets it to 3,
                        // which the back key clears.
                        if (skillLevels[skillForRow[gridCursor] * 2] != 19) {
                            noticeCode = 2;
                            break;
                        }
                        noticeCode = 3;
                        break;
                    }
                } else {
                    moveCount = nextScreen;
                    nextScreen = 37;
                    break;
                }
            case 6:
                // Back closes an open message first, and only leaves to screen 5 when none is
                // shown.
                if (listScroll != 0) return;
                if (noticeCode != -1) noticeCode = -1;
                else {
                    changeState(5, 2);
                    saveProgress();
                }
                return;

            default: return;
        }
    }

    // Recomputes hero and enemy stats from the upgrade levels and active boosts.
    public void updateStats() {
        // The enemy level base is enemyLevel plus 0, 3 or 5 for missionDifficulty 0, 1 or 2.
        // Example: enemyLevel 4 at tier 2 gives 9.
        final int[] difficultyBonus = { 0, 3, 5 };

        int base = enemyLevel + difficultyBonus[missionDifficulty];
        {
            int i;
            // Entries from 1 up come from value pairs at i * 2 and i * 2 + 1 scaled by base. Entry
            // 0 of hpTable is the player's own value, set further down.
            for (i = 1; i < hpTable.length; i++)
                hpTable[i] = scaledOffset(
                        GameData.hpBase[i * 2], base,
                        GameData.hpBase[i * 2 + 1]);
        }
        {
            int i;
            for (i = 1; i < goldRewards.length; i++)
                goldRewards[i] = scaledOffset(
                        GameData.goldBase[i * 2], base,
                        GameData.goldBase[i * 2 + 1]);
        }
        {
            int i;
            for (i = 1; i < coinRewards.length; i++)
                coinRewards[i] = scaledOffset(
                        GameData.coinBase[i * 2], base,
                        GameData.coinBase[i * 2 + 1]);
        }
        // The player's power grows linearly with skill 0. With base 100, step 10 and level 3 it is
        // 130, and boost 0 adds 20% rounded down, giving 156.
        hpTable[0] = GameData.hpBase[0] + skillLevels[0] * GameData.hpBase[1];
        if (boostSlots[0] >= 0) {
            hpTable[0] += 20 * hpTable[0] / 100;
        }
        {
            int i;
            // The first nine damage rows scale with skills 1 to 9 (levels at even indexes 2 to
            // 18), and every health entry uses skillLevels[14]. Boost 1 adds 20% to all of them.
            for (i = 0; i < 9; i++) {
                damageTable[i][0] = scaledOffset(
                            GameData.damageBase[i][1], skillLevels[(i + 1) * 2],
                            GameData.damageBase[i][0]);
                damageTable[i][1] = scaledOffset(GameData.damageBase[i][2], skillLevels[(i + 1) * 2], GameData.damageBase[i][0]);
                damageTable[i][2] = scaledOffset(GameData.damageBase[i][3], skillLevels[(i + 1) * 2],
                        GameData.damageBase[i][0]);
                grabDamage[i] = scaledOffset(160, skillLevels[14], 160);
                if (boostSlots[1] >= 0) {
                    damageTable[i][0] += 20 * damageTable[i][0] / 100;
                    damageTable[i][1] += 20 * damageTable[i][1] / 100;
                    damageTable[i][2] += 20 * damageTable[i][2] / 100;
                    grabDamage[i] += 20 * grabDamage[i] / 100;
                }
            }
        }
        // walkSpeeds is a static table shared through GameData, so boost 2 changes it for all
        // readers until the next call restores defaultWalkSpeeds.
        if (boostSlots[2] >= 0) {
            int i;
            for (i = 0; i < 9; i++) {
                GameData.walkSpeeds[i] = 5;
            }
        } else {
            int i;
            for (i = 0; i < 9; i++) {
                GameData.walkSpeeds[i] = GameData.defaultWalkSpeeds[i];
            }
        }
        {
            int i;
            // Rows from 9 on scale with the stage base rather than with skills.
            for (i = 9; i < damageTable.length; i++) {
                damageTable[i][0] = scaledOffset(
                        GameData.damageBase[i][1], base,
                        GameData.damageBase[i][0]);
                damageTable[i][1] = scaledOffset(
                        GameData.damageBase[i][2], base,
                        GameData.damageBase[i][0]);
                damageTable[i][2] = scaledOffset(
                        GameData.damageBase[i][3], base,
                        GameData.damageBase[i][0]);
            }
        }
        // Combo limits grow by 2 per level of skills 2, 8 and 9. Example: skillLevels[4] at 2
        // gives 10. Any level of item 1 replaces the first limit, so level 1 gives 18, and the
        // current counter is cut down to it.
        ammoMaxForm1  = (byte) (6 + skillLevels[4] * 2);
        ammoMaxForm6  = (byte) (8 + skillLevels[16] * 2);
        ammoMaxForm7  = (byte) (25 + skillLevels[18] * 2);
        if (itemLevels[1] > 0) {
            ammoMaxForm1  = (byte) (14 + itemLevels[1] * 4);
            if (ammoForm1 > ammoMaxForm1) {
                ammoForm1  = ammoMaxForm1;
            }
        }
        // The player may be null here. When present, maxHitPoints follows the new power and hitPoints is
        // lowered if it now exceeds it.
        if (player != null) {
            player.maxHitPoints = hpTable[0];
            if (player.hitPoints > player.maxHitPoints) {
                player.hitPoints = player.maxHitPoints;
            }
        }
    }


	/*
	 * Holds the mutable game session and turns key codes into screen switches, hero actions and enemy
	 * AI. Each screen has its own key handler: handleMainMenuKey for the title menu, handlePlayKey and
	 * handleFieldKey for play on a map, plus pause and sound handlers. All of them switch screens
	 * through changeState, which either switches at once or queues the target behind a fade that
	 * applyPendingState commits once fadeStage reaches 2. Music is a single MIDI Player that loadMusic
	 * replaces, playMusic loops and pauseMusic and resumeMusic stop and restart. updateEnemyAI updates
	 * the hero and then every live enemy, choosing each enemy's action from its aiMode and behaviour,
	 * while bestTimes[i] == colorPalette[i] acts as the gate for features such as the shop and the
	 * upgrade menu.
	 */
	/**
	 * Most fields are public, so their value conventions, noted on the fields below, are shared with
	 * whatever else reads this object.
	 */

    /**
     * Maps play-screen command keys to menus and hero actions, and ignores every key during a
     * cutscene. Keys 5 and 10 work only once bestTimes[6] has reached its goal, and key 14 is
     * refused while inArenaFight is set or on map 60.
     */
    private void handlePlayKey(int key) {
        if (inSequence) {
            return;
        }
        switch (key) {
            case 5:
                if (bestTimes[6] == colorPalette[6]) {
                    openInfoScreen();
                }
                break;
            case 6:
                changeState(6, 2);
                break;
            case 10:
                if (bestTimes[6] == colorPalette[6]) {
                    openUpgradeScreen(2);
                }
                break;
            case 12:
                // During a mission with rule 13 set, only an equipped item of kind 4 may be used;
                // anything else returns the hero to action 0 and stops here.
                if (inMission && scriptConditions[13] && reachableActor > -1 && reachableActor < actors.size() && ((Effect) actors.elementAt(reachableActor)).effectType != 4) {
                    player.baseState = 0;
                    return;
                }
                // Nothing happens while action 12 or 13 is already requested, queued or playing,
                // so repeated presses cannot restart it.
                if (player.baseState != 12 && player.itemActorIndex != 12 && player.state != 12 && player.baseState != 13 && player.itemActorIndex != 13 && player.state != 13) {
                    if (reachableActor != -1 && ((Effect) actors.elementAt(reachableActor)).pickUp) {
                        // A kind 3 item below map 61 before bestTimes[0] reaches its goal opens
                        // warning state 35 instead; nextScreen is written directly, so no fade
                        // runs, previousScreen is kept and moveCount records where to go
                        // back.
                        if (stageIndex < 61 && ((Effect) actors.elementAt(reachableActor)).effectType == 3 && bestTimes[0] != colorPalette[0]) {
                            confirmState = 1;
                            errorCode = 0;
                            moveCount = nextScreen;
                            nextScreen = 35;
                            return;
                        }
                        if (((Effect) actors.elementAt(reachableActor)).effectType != 4) {
                            // If the hero is on the bare weapon, the stored weapon is swapped back
                            // first so equip starts from the real weapon and defaultKind stays in
                            // storage.
                            if (player.unitType == player.defaultKind) {
                                player.unitType = player.altKind;
                                player.altKind = player.defaultKind;
                            }
                            // The item's group is shifted by 2 to get the value passed to
                            // equip, so group 3 passes 5.
                            equipWeapon(player, ((Effect) actors.elementAt(reachableActor)).group + 2);
                        } else {
                            // Kind 4 items go through action 12: the current weapon is kept in
                            // lastKind and itemActorIndex carries the item's index rather than
                            // an action code.
                            player.lastKind = player.unitType;
                            player.baseState = 12;
                            player.itemActorIndex = (byte) reachableActor;
                        }
                        player.act(player.baseState);
                        break;
                    }
                    // Without a usable item, weapons above 1 other than 6 and 7 drop to 0,
                    // recorded as itemActorIndex -2; weapons 0, 1, 6 and 7 are re-equipped unchanged
                    // with itemActorIndex -1.
                    if (player.unitType > 1 && player.unitType != 6 && player.unitType != 7) {
                        equipWeapon(player, 0);
                        player.itemActorIndex = -2;
                    } else {
                        equipWeapon(player, player.unitType);
                        player.itemActorIndex = -1;
                    }
                    player.act(player.baseState);
                    break;
                }
                return;
            case 13:
                if (inMission && scriptConditions[12]) {
                    return;
                }
                // swapSparkle (the canvas's swap sparkle) and sparkleTicks are reset on every press, even
                // when the hero is already busy with action 12 or 13 and the rest of the press is
                // ignored.
                swapSparkle = true;
                sparkleTicks = 0;
                if (player.baseState != 12 && player.itemActorIndex != 12 && player.state != 12 && player.baseState != 13 && player.itemActorIndex != 13 && player.state != 13) {
                    player.baseState = 13;
                    player.act(player.baseState);
                    // Starting action 13 also clears keyHeld and keyUndelivered.
                    keyHeld = false;
                    keyUndelivered = false;
                    break;
                }
                return;
            case 14:
                if (!inArenaFight && stageIndex != 60) {
                    openMap();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a one-widget popup titled by Data.infoCursorStartX[infoTab] and a six-row list, so
     * listScrollMax works out as 10 * (6 * 10 - 10) = 500.
     */
    private void openInfoScreen() {
        cycleSlots = null;
        cycleSlots = new Cycler[1];
        cycleSlots[0] = new Cycler();
        cycleSlots[0].init(1, 0, GameData.infoCursorStartX[infoTab], 16, -1, 0, 1);
        listSize = 6;
        cursorOffset = 0;
        listScrollSpeed = 10;
        listScrollMax = listScrollSpeed * (listSize * 10 - 10);
        changeState(18, 2);
        clearKeys();
    }

    /**
     * Switches to result state 21, 25 or 26 for type 0, 1 or 2; any other type returns at once
     * with only resultTimer reset.
     */
    private void openShopFront(int type) {
        resultTimer = 0;
        if (type == 0) {
            changeState(21, 2);
        } else if (type == 1) {
            changeState(25, 2);
        } else {
            if (type != 2) {
                return;
            }
            changeState(26, 2);
        }
        clearKeys();
        shopCursor = 0;
        shopPage = 0;
        bonusKind = 0;
        // 按金钱门槛决定奖励档次
        int[] thresholds = {0, 2500, 6000, 10000, 15000};
        // Each threshold reached overwrites bonusKind, so the highest wins, shifted by difficulty
        // - 1: money 7000 at difficulty 1 matches 0, 2500 and 6000 and ends at 2 + 1 - 1 = 2.
        // Negative money matches nothing and keeps 0.
        for (int tier = 0; tier < thresholds.length; tier++) {
            if (gold >= thresholds[tier]) {
                bonusKind = (byte) (tier + expRank - 1);
            }
        }
    }

    /**
     * Only mode 2 builds the upgrade list and switches to state 27; other modes just reset shopTab
     * and keys and recompute priceTier. With seven rows, listScrollMax is 10 * (70 - 10) = 600.
     */
    private void openUpgradeScreen(int mode) {
        shopTab = 0;
        clearKeys();
        priceTier = 0;
        if (mode != 1 && mode == 2) {
            listSize = 7;
            gridCursor = 0;
            cursorOffset = 0;
            listScrollSpeed = 10;
            listScrollMax = listScrollSpeed * (listSize * 10 - 10);
            listScrollY = 0;
            prepareUpgrade();
            changeState(27, 2);
        }
        // Same thresholds as openShopFront but the tier index is doubled: money 11000 at difficulty 2
        // reaches tier 3 and gives 3 * 2 + 1 = 7.
        int[] thresholds = {0, 2500, 6000, 10000, 15000};
        for (int tier = 0; tier < thresholds.length; tier++) {
            if (gold >= thresholds[tier]) {
                priceTier = (byte) (tier * 2 + (expRank - 1));
            }
        }
    }

    /**
     * Switches to state 20 with an eight-row list, so columnScrollMax is 10 * (80 - 10) = 700. On
     * difficulty 1 the switch is repeated in mode 5, which restarts sceneTicks without touching
     * previousScreen, and a tutorial hint may be shown.
     */
    private void openMissionBoard() {
        refreshMissionStatus();
        changeState(20, 2);
        columnListSize = 8;
        columnScrollSpeed = 10;
        columnScrollMax = columnScrollSpeed * (columnListSize * 10 - 10);
        clearKeys();
        missionDetailOpen = false;
        moveSpeed = 1;
        modeFlag = 0;
        if (expRank == 1) {
            changeState(20, 5);
            // hintStep climbs from 1 to 7 as missionWins entries 7, 16, 25, 34, 43 and 52 (nine
            // apart) turn positive, each needing the step before, so at most one hint appears per
            // visit; a positive entry 61 shows hint 18 and resets hintStep to 0, so the next visit
            // starts again with hint 20.
            if (hintStep <= 0) {
                queueMessage(20);
                hintStep = 1;
            } else {
                System.out.println(missionWins[7]);
                if (missionWins[7] > 0 && hintStep == 1) {
                    queueMessage(21);
                    hintStep = 2;
                } else if (missionWins[16] > 0 && hintStep == 2) {
                    queueMessage(22);
                    hintStep = 3;
                } else if (missionWins[25] > 0 && hintStep == 3) {
                    queueMessage(23);
                    hintStep = 4;
                } else if (missionWins[34] > 0 && hintStep == 4) {
                    queueMessage(24);
                    hintStep = 5;
                } else if (missionWins[43] > 0 && hintStep == 5) {
                    queueMessage(16);
                    hintStep = 6;
                } else if (missionWins[52] > 0 && hintStep == 6) {
                    queueMessage(17);
                    hintStep = 7;
                } else if (missionWins[61] > 0) {
                    queueMessage(18);
                    hintStep = 0;
                }
            }
        }
    }

    /**
     * Fills one-entry shop arrays for the next level of difficultyWins[0]; the tables are offset by
     * 133, so current level 2 reads price and value at 136. From level 20 on nothing is filled and
     * the entry keeps fresh-array defaults: price 0, icon 0, not affordable.
     */
    private void prepareUpgrade() {
        itemSelected = false;
        visited = null;
        labelBytes = null;
        visited = new boolean[1];
        labelBytes = new byte[1];
        upgradePrices = new int[1];
        upgradeValues = new int[1];
        int nextLevel = difficultyWins[0] + 1;
        if (nextLevel <= 20) {
            upgradePrices[0] = GameData.levelPrices[133 + nextLevel];
            labelBytes[0] = 66;
            // Money exactly equal to the price counts as affordable.
            visited[0] = gold >= upgradePrices[0];
            upgradeValues[0] = GameData.levelValues[133 + nextLevel];
        }
    }

    /**
     * mapOverlay becomes 1 when stageIndex lies inside any inclusive range of ItemTable.regionRanges,
     * and that range index names the layer file, so range 2 loads /data/mapf/ml2.UFO. Overlapping
     * ranges each load in turn and the last stays in GameData.mapLayer; with no match mapOverlay
     * stays 0 and GameData.mapLayer is left as it was.
     */
    private void openMap() {
        mapOverlay = 0;
        for (int range = 0; range < ItemTable.regionRanges.length; range++) {
            if (stageIndex >= ItemTable.regionRanges[range][0] && stageIndex <= ItemTable.regionRanges[range][1]) {
                mapOverlay = 1;
                GameData.mapLayer = loadIntTable("/data/mapf/ml" + range + ".UFO");
            }
        }
        changeState(14, 2);
    }

    /**
     * Title menu input, ignored while menuBlocked. Keys 2 and 3 move menuIndex with wrap-around,
     * so moving from 0 with key 2 in a four-item menu lands on 3. Keys 4 and 5 both confirm, and
     * key 6 queues state 15 behind a fade.
     */
    private void handleMainMenuKey(int key) {
        if (menuBlocked) {
            return;
        }
        switch (key) {
            case 2:
                if (--mainMenuIndex < 0) {
                    mainMenuIndex = (byte) (mainMenuItems.length - 1);
                }
                break;
            case 3:
                if (++mainMenuIndex >= mainMenuItems.length) {
                    mainMenuIndex = 0;
                }
                break;
            case 4:
            case 5:
                if (mainMenuItems[mainMenuIndex] == 38) {
                    callback.exitGame();
                    break;
                }
                // Before a game has started, item 5 asks for confirmation instead: newGameHint
                // is raised with a count of 15 and nothing else happens on this press.
                if (!caseFlag && mainMenuItems[mainMenuIndex] == 5) {
                    newGameHintTicks = 15;
                    newGameHint = true;
                    return;
                }
                // Item 13 starts a new game: hero, enemies, stage and effects are released before
                // startFromSave, and caseFlag is set so this branch and the confirmation above stop
                // applying. The first changeState(19, 0) queues the fade, so the second one below
                // is dropped while fadeStage is above 0, and sceneAfterLoad is then overwritten
                // with 13.
                if (!caseFlag && mainMenuItems[mainMenuIndex] == 13) {
                    introPending = true;
                    player = null;
                    enemies = null;
                    resetDefaults();
                    saveGame();
                    caseFlag = true;
                    startFromSave();
                    sceneAfterLoad = 3;
                    stageToLoad = savedStage;
                    changeState(19, 0);
                    helpPage = 0;
                    // The page range starts out covering the whole first page.
                    lastHelpPage = (byte) (helpTopicPages[0].length - 1);
                }
                sceneAfterLoad = mainMenuItems[mainMenuIndex];
                stageToLoad = savedStage;
                changeState(19, 0);
                // Item 5 continues a game: the stage and current quest are loaded, and stageKind
                // is 0 without a quest or 1 + currentRoom % 9 otherwise, so quest 10 gives slot 2.
                if (mainMenuItems[mainMenuIndex] == 5) {
                    introPending = true;
                    startFromSave();
                    loadMissionRules(currentRoom);
                    refreshMissionStatus();
                    if (currentRoom < 0) {
                        stageKind = 0;
                    } else {
                        stageKind = (byte) (1 + currentRoom % 9);
                    }
                    loadedTaskSet = -1;
                    // fadeStage is cleared first because the changeState(19, 0) above left it at 1
                    // and changeState would drop the new call; this turns the queued switch into
                    // an immediate mode 2 switch to state 19.
                    if (scriptConditions[17]) {
                        fadeStage = 0;
                        sceneAfterLoad = 4;
                        stageToLoad = savedStage;
                        changeState(19, 2);
                        inMission = true;
                        roomMusic = roomMusicChoices[0][randomOffset(0, 2)];
                    }
                    // roomStages holds two shorts per quest: element 2 * currentRoom is compared
                    // with stageIndex and element 2 * currentRoom + 1 with 60.
                    if (currentRoom != -1 && roomStages[currentRoom * 2 + 1] == 60) {
                        fadeStage = 0;
                        sceneAfterLoad = 4;
                        stageToLoad = savedStage;
                        changeState(19, 2);
                        inMission = true;
                        roomMusic = roomMusicChoices[0][randomOffset(0, 2)];
                    }
                    // On the quest's own map the mission resumes directly, with fadeStage cleared
                    // as in the branches above.
                    if (currentRoom >= 0 && stageIndex == roomStages[currentRoom * 2]) {
                        fadeStage = 0;
                        inMission = true;
                        startMission();
                    }
                }
                break;
            case 6:
                changeState(15, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Title screen (scene 15). Key 4 opens the main menu and ends the logo fly-in; key 11 replays
     * the fly-in, restarting sceneTicks and zeroing every entry of the logo steps.
     */
    private void handleTitleKey(int key) {
        if (key == 4) {
            openMainMenu();
            logoAnimating = false;
        }
        if (key == 11) {
            logoAnimating = true;
            sceneTicks = 0;
            for (int index = 0; index < logoSteps.length; index++) {
                logoSteps[index] = 0;
            }
        }
    }

    /**
     * Keys 4 and 5 turn sound on at volume 4, key 6 turns it off at volume 0, and other keys do
     * nothing. Both choices jump to state 1 in mode 5, which works even during a fade, then save
     * and apply the settings before refreshing the canvas.
     */
    private void handleSoundKey(int key) {
        if (key != 5 && key != 4) {
            if (key == 6) {
                changeState(1, 5);
                sceneTicks = 0;
                volume = 0;
                soundOn = false;
                saveGame();
                applySettings();
                callback.reclaimMemory();
            }
        } else {
            changeState(1, 5);
            sceneTicks = 0;
            soundOn = true;
            volume = 4;
            saveGame();
            applySettings();
            callback.reclaimMemory();
        }
    }

    // mode 5 直接切换；mode 0 先排队等淡出；其余模式直接切换并记下上一个状态
    private void changeState(int nextState, int mode) {
        // Mode 5 also ignores fadeStage and leaves previousScreen alone. In other modes a call made
        // while fadeStage is above 0 is dropped, including a second queued switch, and leaving
        // state 7 does not overwrite previousScreen, so the state before 7 stays the return target.
        if (mode == 5) {
            this.nextScreen = nextState;
            sceneTicks = 0;
        } else {
            if (fadeStage > 0) {
                return;
            }
            pendingKey = -1;
            if (mode != 0) {
                if (this.nextScreen != 7) {
                    previousScreen = this.nextScreen;
                }
                this.nextScreen = nextState;
                sceneTicks = 0;
                return;
            }
            // Mode 0 only records the target; nextScreen changes later in applyPendingState once
            // fadeStage has reached 2.
            pendingScreen = nextState;
            fadeTimer = 0;
            fadeStage = 1;
        }
    }

    /**
     * Commits a queued switch only at fadeStage 2, then moves to stage 3 and restarts sceneTicks
     * even when pendingScreen equals the current state; leaving interruptedScreen does not
     * overwrite previousScreen.
     */
    private void applyPendingState() {
        if (fadeStage == 2) {
            if (pendingScreen != nextScreen) {
                if (nextScreen != interruptedScreen) {
                    previousScreen = nextScreen;
                }
                nextScreen = pendingScreen;
            }
            fadeStage = 3;
            sceneTicks = 0;
        }
    }

    /**
     * Prepares, without starting, the file /data/mid/<track>.mid, so track 3 reads
     * /data/mid/3.mid. Track -1 closes the player instead, and with sound off nothing is loaded
     * and any open player is kept. The old player is closed before the new one is created, and
     * volume is scaled onto the VolumeControl range 0 to 100, so volume 4 gives level 40; any
     * exception is printed and not rethrown.
     */
    void loadMusic(int track) {
        if (track == -1) {
            closeMusic();
            return;
        }
        if (!soundOn) {
            return;
        }
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream("/data/mid/" + track + ".mid");
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
                callback.reclaimMemory();
            }
            midiPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            midiPlayer.realize();
            volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume * 10);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the prepared player with loop count -1, which repeats without end; any exception,
     * including a null player when nothing was loaded, is swallowed.
     */
    public void playMusic() {
        try {
            if (soundOn) {
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            }
        } catch (Exception ex) {}
    }

    /**
     * currentMusic is reset to -1 only when a player was open.
     */
    public void closeMusic() {
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
            currentMusic = -1;
            callback.reclaimMemory();
            return;
        }
    }

    /**
     * Stops only a player in the STARTED state (400); stopping leaves it PREFETCHED, which is what
     * resumeMusic looks for.
     */
    public void pauseMusic() {
        try {
            if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
        } catch (Exception ex) {}
    }

    /**
     * Restarts only from PREFETCHED (300) and only with sound on, so a player paused by pauseMusic
     * resumes, while an unrealized or closed player is left alone.
     */
    void resumeMusic() {
        try {
            if (midiPlayer != null && soundOn && midiPlayer.getState() == Player.PREFETCHED) {
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            }
        } catch (Exception ex) {}
    }

    /**
     * Replays the stored key through the field handler; after any non-immediate changeState the
     * stored key is -1, which that handler treats as no key.
     */
    private void handlePendingKey() {
        handleFieldKey(pendingKey);
    }

    /**
     * Maps movement and action keys to the hero's requested action and direction; nothing happens
     * while the hero has no health, control is disabled or a cutscene runs. Unlisted keys reset
     * the hero to action 0, while key 14 leaves the action as it is.
     */
    private void handleFieldKey(int key) {
        if (this.player.hitPoints > 0 && hasControl && !inSequence) {
            switch (key) {
                // Key -1 means no key: the hero goes idle, or to action 15 if action 6 is playing.
                case -1:
                    if (this.player.state == 6) {
                        this.player.baseState = 15;
                        break;
                    }
                    this.player.baseState = 0;
                    break;
                case 0:
                    this.player.baseState = 1;
                    this.player.moveFlag = Unit.FLAG_UP;
                    break;
                case 1:
                    this.player.baseState = 1;
                    this.player.moveFlag = Unit.FLAG_DOWN;
                    break;
                case 2:
                    // Facing only turns while the playing action is 0 or 1, so a direction pressed
                    // during another animation moves the hero without changing facing.
                    if (this.player.state <= 1) {
                        this.player.dirIndex = 1;
                    }
                    this.player.baseState = 1;
                    this.player.moveFlag = Unit.FLAG_LEFT;
                    break;
                case 3:
                    if (this.player.state <= 1) {
                        this.player.dirIndex = 0;
                    }
                    this.player.baseState = 1;
                    this.player.moveFlag = Unit.FLAG_RIGHT;
                    break;
                case 4:
                    // A usable trigger takes over the action key entirely; the attack code below
                    // runs only while currentDoor is negative.
                    if (currentDoor >= 0) {
                        switch (doorTriggers[currentDoor][0]) {
                            // Trigger 20 depends on currentRoom: no quest opens the armory, quests
                            // 0 to 25 are entered, and anything above 25 asks for confirmation in
                            // state 34.
                            case 20:
                                if (currentRoom < 0) {
                                    openMissionBoard();
                                    break;
                                }
                                if (currentRoom >= 0 && currentRoom <= 25) {
                                    enterZoneRoom();
                                    break;
                                }
                                if (currentRoom > 25) {
                                    returnPromptType = 1;
                                    changeState(34, 2);
                                }
                                break;
                            case 27:
                                if (bestTimes[6] == colorPalette[6]) {
                                    openUpgradeScreen(2);
                                }
                                break;
                            case 29:
                                if (bestTimes[6] == colorPalette[6]) {
                                    arenaStep = 0;
                                    changeState(33, 2);
                                    this.player.act(0);
                                    clearKeys();
                                }
                                break;
                            case 30:
                                // A random target index is drawn first and replaced by currentRoom
                                // + 40 while a quest is set, so quest 3 targets entry 43.
                                dialogId = (byte) randomOffset(35, 5);
                                if (currentRoom >= 0) {
                                    dialogId = (byte) (currentRoom + 40);
                                }
                                completeTarget();
                                break;
                            case 31:
                                if (!paused) {
                                    showRandomChat();
                                }
                                break;
                            case 32:
                                openUpgradeScreen(3);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Grab beats the special move, which beats the combo, and each itemSelected flag is
                    // consumed when used.
                    if (grabReady) {
                        this.player.baseState = 14;
                        reachTarget = -1;
                        grabReady = false;
                    } else if (specialReady) {
                        this.player.baseState = 11;
                        specialReady = false;
                    } else if (this.player.state == 8) {
                        // While step 8 plays, a press goes to 9 if attackCounts for the weapon is
                        // at least 2; while step 9 plays, it goes to 10 if at least 3; otherwise
                        // the chain restarts at 8.
                        this.player.baseState = attackCounts[this.player.unitType] >= 2 ? 9 : 8;
                    } else if (this.player.state == 9) {
                        this.player.baseState = attackCounts[this.player.unitType] >= 3 ? 10 : 8;
                    } else {
                        this.player.baseState = 8;
                    }
                    // 武器 1、6、7 弹药耗尽时取消攻击
                    if (this.player.baseState != 8 && this.player.baseState != 9 && this.player.baseState != 10
                            || this.player.unitType != 1 && this.player.unitType != 6 && this.player.unitType != 7 || inMission && scriptConditions[10] || stageIndex >= 61
                            || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]
                            || (this.player.unitType != 1 || ammoForm1 > 0) && (this.player.unitType != 6 || ammoForm6 > 0) && (this.player.unitType != 7 || ammoForm7 > 0)) {
                        break;
                    }
                    // Reached only when every part of the check above fails: action 8 to 10,
                    // weapon 1, 6 or 7, no mission rule 10, stageIndex below 61, neither bestTimes[1]
                    // nor bestTimes[8] at its goal, and that weapon's ammo at 0 or less. Weapon 6
                    // with ammoForm6 0 on map 10, for example, is cancelled here.
                    queueMessage(0);
                    this.player.baseState = 0;
                    if (bestTimes[1] != colorPalette[1]) {
                        confirmState = 1;
                        errorCode = 1;
                        moveCount = nextScreen;
                        nextScreen = 35;
                    }
                    break;
                case 11:
                    // Key 11 is ignored on maps 61 and above; otherwise it opens the state 34
                    // confirmation with returnPromptType 0, or shows notice 42 while the map is
                    // locked.
                    if (stageIndex >= 61) {
                        return;
                    }
                    if (!inArenaFight) {
                        returnPromptType = 0;
                        changeState(34, 2);
                        break;
                    }
                    queueMessage(42);
                    break;
                case 14:
                    break;
                default:
                    this.player.baseState = 0;
                    break;
            }
            return;
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so multiplying it by -1 overflows and returns
     * it unchanged.
     */
    public int abs(int value) {
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    /**
     * Clears alarm, then updates the hero with index -1 before any enemy; enemies run only when
     * the array exists and control is enabled. alarm ends true if any live enemy is in aiMode 2 or
     * gets alerted in this call, and grabReady is cleared when no updated enemy is grabbable but
     * never set here.
     */
    private void updateEnemyAI() {
        enemiesAlerted = false;
        if (player != null && player.active) {
            updateSprite(player, -1);
            boolean anyGrabbable = false;
            if (enemies != null && hasControl) {
                for (int index = 0; index < enemies.length; index++) {
                    if (enemies[index].hitPoints > 0 && enemies[index].active) {
                        // While stageEndTimer is positive, every live enemy is held at action 0 and
                        // skips AI, target and grab checks.
                        if (stageEndTimer > 0) {
                            enemies[index].baseState = 0;
                        } else {
                            if (enemies[index].aiMode == 2) {
                                enemiesAlerted = true;
                            }
                            updateSprite(enemies[index], index);
                            if (!anyGrabbable) {
                                anyGrabbable = enemies[index].grabbable;
                            }
                            int distY = abs(enemies[index].y - player.y);
                            int distX = abs(enemies[index].x - player.x);
                            // A tracked target completes when the enemy's category matches column 3
                            // of the target's GameData.dialogs row, column 2 is 0 and the enemy is
                            // within 80 horizontally; vertical distance is not checked.
                            if (dialogTargetActive && dialogId >= 0 && dialogId < GameData.dialogs.length && GameData.dialogs[dialogId][3] == enemies[index].category && GameData.dialogs[dialogId][2] == 0
                                    && distX <= 80) {
                                completeTarget();
                            }
                            switch (enemies[index].aiMode) {
                                case 3:
                                    // aiMode 3 enemies wait for their group: once any member is
                                    // alerted, the rest switch to aiMode 2 and skip the remaining
                                    // AI until their next update.
                                    if (groupAlerted[enemies[index].groupId]) {
                                        enemies[index].aiMode = 2;
                                        continue;
                                    }
                                    // Behaviours 9 and 10 alert the whole group below. Otherwise
                                    // column 5 of the spawn row picks walking (1) or standing (0),
                                    // and any other value falls through to the normal AI without
                                    // alerting.
                                    if (enemies[index].behaviour != 9 && enemies[index].behaviour != 10) {
                                        if (GameData.stageUnits[stageIndex][index][5] == 1) {
                                            enemies[index].baseState = 1;
                                            // A walker 50 or more beyond either edge turns back
                                            // and jumps to the other vertical half: with clipTop
                                            // 100 and walkMaxY 200, halfRange is 50, so an enemy
                                            // at y 120 gets 150 + nextRandom() % 50. walkMaxY -
                                            // clipTop must be at least 2, since halfRange 0 makes
                                            // the modulo throw ArithmeticException.
                                            if (enemies[index].x <= -50) {
                                                enemies[index].moveFlag = Unit.FLAG_RIGHT;
                                                int halfRange = (walkMaxY - walkMinY) / 2;
                                                if (enemies[index].y <= walkMinY + (walkMaxY - walkMinY) / 2) {
                                                    enemies[index].y = walkMinY + halfRange + nextRandom() % halfRange;
                                                } else {
                                                    enemies[index].y = walkMinY + halfRange - nextRandom() % halfRange;
                                                }
                                            } else if (enemies[index].x >= mapWidth + 50) {
                                                enemies[index].moveFlag = Unit.FLAG_LEFT;
                                                int halfRange = (walkMaxY - walkMinY) / 2;
                                                if (enemies[index].y <= walkMinY + (walkMaxY - walkMinY) / 2) {
                                                    enemies[index].y = walkMinY + halfRange + nextRandom() % halfRange;
                                                } else {
                                                    enemies[index].y = walkMinY + halfRange - nextRandom() % halfRange;
                                                }
                                            }
                                            // Facing follows the walking direction: direction 2
                                            // faces 0, anything else faces 1.
                                            enemies[index].dirIndex = (byte) (enemies[index].moveFlag == Unit.FLAG_RIGHT ? 0 : 1);
                                            continue;
                                        }
                                        if (GameData.stageUnits[stageIndex][index][5] == 0) {
                                            enemies[index].baseState = 0;
                                            continue;
                                        }
                                        break;
                                    }
                                    groupAlerted[enemies[index].groupId] = true;
                                    enemies[index].aiMode = 2;
                                    enemiesAlerted = true;
                                    break;
                                case 4:
                                    // aiMode 4 enemies play the action from column 5 of their
                                    // spawn row; animDone latches once action 13 shows the last
                                    // frame of its animation, and idle ones turn toward the hero
                                    // before skipping the normal AI.
                                    enemies[index].baseState = GameData.stageUnits[stageIndex][index][5];
                                    if (!enemies[index].animDone && enemies[index].baseState == 13 && enemies[index].frameIndex == GameData.npcSequences[enemies[index].unitType][enemies[index].state].length - 1) {
                                        enemies[index].animDone = true;
                                    }
                                    if (enemies[index].baseState == 0) {
                                        if (enemies[index].bodyLeft > player.x) {
                                            enemies[index].dirIndex = 1;
                                            continue;
                                        }
                                        if (enemies[index].bodyRight < player.x) {
                                            enemies[index].dirIndex = 0;
                                        }
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            // Enemies turn toward the hero only while idle or walking, and only
                            // once the hero's x is outside their left to right span, so facing
                            // holds while the hero is inside it.
                            if (enemies[index].state <= 1) {
                                if (enemies[index].bodyLeft > player.x) {
                                    enemies[index].dirIndex = 1;
                                } else if (enemies[index].bodyRight < player.x) {
                                    enemies[index].dirIndex = 0;
                                }
                            }
                            int roll = nextRandom();
                            // A negative behaviourTimer forces a fresh behaviour pick, as does
                            // sceneTicks below 10, though behaviours 10, 17 and 18 survive that
                            // opening window.
                            if (enemies[index].behaviourTimer < 0) {
                                enemies[index].behaviour = 0;
                            }
                            if (sceneTicks < 10 && enemies[index].behaviour != 10 && enemies[index].behaviour != 17 && enemies[index].behaviour != 18) {
                                enemies[index].behaviour = 0;
                            }
                            // chance is the roll reduced modulo 100 and is shared by the move and
                            // attack helpers and the parity choice of behaviour 9.
                            int chance = roll % 100;
                            switch (enemies[index].behaviour) {
                                case 0:
                                    // Behaviour 0 picks a new behaviour from the pattern row of
                                    // the enemy's weapon and sets behaviourTimer to 20.
                                    enemies[index].behaviour = behaviourPatterns[enemies[index].unitType][nextRandom() % behaviourPatterns[enemies[index].unitType].length];
                                    enemies[index].behaviourTimer = 20;
                                    break;
                                case 1:
                                    enemies[index].baseState = 1;
                                    if (enemies[index].bodyLeft > player.bodyRight) {
                                        enemies[index].moveFlag = Unit.FLAG_LEFT;
                                    } else if (enemies[index].bodyRight < player.bodyLeft) {
                                        enemies[index].moveFlag = Unit.FLAG_RIGHT;
                                    }
                                    flagEnemyInRange(index, distX, distY, chance);
                                    if (enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 0;
                                    }
                                    break;
                                case 2:
                                    enemies[index].baseState = 1;
                                    if (enemies[index].behaviour == 2) {
                                        // Vertical alignment uses a band of 6: farther than 6 sets
                                        // direction 4 or 8, closer than 6 switches to the
                                        // horizontal approach of behaviour 1, and exactly 6 keeps
                                        // the current direction.
                                        if (enemies[index].y - player.y > 6) {
                                            enemies[index].moveFlag = Unit.FLAG_UP;
                                        } else if (player.y - enemies[index].y > 6) {
                                            enemies[index].moveFlag = Unit.FLAG_DOWN;
                                        } else if (abs(enemies[index].y - player.y) < 6) {
                                            enemies[index].behaviour = 1;
                                        }
                                    }
                                    flagEnemyInRange(index, distX, distY, chance);
                                    if (enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 0;
                                    }
                                    break;
                                case 5:
                                    enemies[index].baseState = 0;
                                    flagEnemyInRange(index, distX, distY, chance);
                                    if (enemies[index].behaviour == 5 && enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 0;
                                    }
                                    break;
                                case 6:
                                    // When the attack run's timer runs out, the enemy waits as
                                    // behaviour 5 with a timer of 10.
                                    pickEnemyAttack(index, chance);
                                    if (enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 5;
                                        enemies[index].behaviourTimer = 10;
                                    }
                                    break;
                                case 7:
                                    enemies[index].baseState = 1;
                                    break;
                                case 9:
                                    // Action 4 or 5 is chosen by the parity of chance, then the
                                    // enemy moves on to vertical alignment.
                                    enemies[index].baseState = 4 + chance % 2;
                                    enemies[index].behaviour = 2;
                                    enemies[index].behaviourTimer = 10;
                                    break;
                                case 10:
                                    enemies[index].baseState = 6;
                                    // Enemy types 7, 8, 9, 11, 12 and 13 go on to behaviour 21
                                    // with a timer of 30 after action 6; all other types return to
                                    // alignment with a timer of 10.
                                    if (enemies[index].category != 7 && enemies[index].category != 8 && enemies[index].category != 9 && enemies[index].category != 11
                                            && enemies[index].category != 12 && enemies[index].category != 13) {
                                        enemies[index].behaviour = 2;
                                        enemies[index].behaviourTimer = 10;
                                        break;
                                    }
                                    enemies[index].behaviour = 21;
                                    enemies[index].behaviourTimer = 30;
                                    break;
                                case 17:
                                    // Behaviours 17 and 18 fire a single action and return to 0 so
                                    // the next update picks again; behaviour 20 instead goes on to
                                    // waiting in behaviour 5 without resetting the timer.
                                    enemies[index].baseState = 13;
                                    enemies[index].behaviour = 0;
                                    break;
                                case 18:
                                    enemies[index].baseState = 14;
                                    enemies[index].behaviour = 0;
                                    break;
                                case 20:
                                    enemies[index].baseState = 12;
                                    enemies[index].behaviour = 5;
                                    break;
                                case 21:
                                    // Behaviour 21, like 7, never ends on its own; it is replaced
                                    // only when behaviourTimer goes negative and the reset above
                                    // sets behaviour 0.
                                    enemies[index].baseState = 15;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // grabReady is only ever cleared here, when no updated enemy reported being
                // grabbable; it is never set to true.
                if (!anyGrabbable) {
                    grabReady = anyGrabbable;
                }
                return;
            }
            return;
        }
    }


	/*
	 * Runs one room of play for a side-view action game: it moves the camera, steps the player and
	 * enemy units, spawns and stops effect objects, resolves hits in both directions, and detects room
	 * exits that load another room or start a scripted sequence. The per-frame helpers share mutable
	 * state such as the actors Vector, the clip rectangle, combo counters and the achievement and
	 * script arrays. updateCameraAndUnits first clamps the view and then drives updatePlayerState and
	 * stepEnemies. checkRoomExits checks exits and keeps units in bounds, updateCombat resolves combat,
	 * and updateDeathTimers drains the player's count.
	 */
	// Game state: the player, the enemy units, their combat, room exits and the camera.

public void pickEnemyAttack(final int enemyIndex, final int roll) {
        // Picks an attack state from 8 upward by wrapping roll into the count stored for the unit
        // type; for example a count of 3 and roll = 7 gives state 9. A zero count makes the modulo
        // throw ArithmeticException.
        enemies[enemyIndex].baseState = 8 + (roll % attackCounts[enemies[enemyIndex].unitType]);
    }

    public void flagEnemyInRange(final int enemyIdx, final int deltaX, final int deltaY, final int chance) {
        // Both distances must be strictly below the unit type's bounds, column 0 for x and column
        // 1 for y, before the enemy's facing is set to 6.
        if ((deltaX < enemyBounds[enemies[enemyIdx].unitType][0] &&
                deltaY < enemyBounds[enemies[enemyIdx].unitType][1])) {
            enemies[enemyIdx].behaviour = 6;
        }
    }

private void updateCameraAndUnits() {
	if(player == null)
		return;
	// Worked example: halfWidth 120 and posX 50 give 70, which is clamped to 0; posX 500 with
	// minCameraX -300 gives -380, which is clamped up to -300.
	cameraX = halfWidth - player.x;
	cameraY = halfHeight - player.y;
	if(cameraX > 0) cameraX = 0;
	if(cameraY > 0) cameraY = 0;
	if(cameraX < minCameraX) cameraX = minCameraX;
	if(cameraY < minCameraY) cameraY = minCameraY;
	// The camera is set from the position before this frame's act, and the player is updated
	// before the enemies so enemy logic sees the player's new state.
	updatePlayerState();
	stepEnemies();
}

private void updatePlayerState() {
	if(player == null)
		return;
	byte doorToUse = -1;
	if(doorTriggers != null) {
		// Only the first trigger that contains the player counts; doorToUse stays -1 until a
		// match, then the break ends the scan.
		for(int i = 0; i < doorTriggers.length; i++) {
			if(!inRect(player.x, player.y, doorTriggers[i][1], doorTriggers[i][2], doorTriggers[i][3], doorTriggers[i][4])) {
				doorToUse = -1;
				continue;
			}
			doorToUse = (byte)i;
			// A marker effect is started only when the player enters a different door, so standing
			// still in one door keeps the same marker instead of restarting it every frame.
			if(i != currentDoor) {
				if(activeDoorSprite != -1) {
					cyclers[activeDoorSprite].ended = true;
				}
				activeDoorSprite = findFreeEffectSlot();
				// The marker sits 15 to the right of the door's left edge and 50 above its top
				// edge.
				cyclers[activeDoorSprite].init(0, 0, doorTriggers[i][1] + 15, doorTriggers[i][2] - 50, -1, 0, 1);
				currentDoor = doorToUse;
			}
			break;
		}
		// Leaving every door ends the marker and clears both door fields, so re-entering the same
		// door shows the marker again.
		if(doorToUse == -1 && activeDoorSprite != -1) {
			cyclers[activeDoorSprite].ended = true;
			activeDoorSprite = -1;
			currentDoor = doorToUse;
		}
	}
	player.act(player.baseState);
	if(player.state == 14 && player.stepIndex == 8)
		shakeTicks = 6;
	// Unit types 1, 6 and 7 each spend one combo resource on a specific step of attack states 8 to
	// 10: ammoForm1 on step 4, ammoForm6 on step 7 and ammoForm7 on step 2, each floored at
	// 0.
	if(player.unitType == 1 && (player.state == 8 || player.state == 9 || player.state == 10) && player.stepIndex == 4) {
		ammoForm1--;
		if(ammoForm1 < 0)
			ammoForm1 = 0;
		
		if(inMission && scriptConditions[10]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}
		
		// Refills all three counters on stages 61 and up, or when either compared best-time entry
		// equals the matching palette entry; this runs after the decrement, so the spend is
		// undone.
		if(stageIndex >= 61 || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}
	}
	if(player.unitType == 6 && (player.state == 8 || player.state == 9 || player.state == 10) && player.stepIndex == 7) {
		ammoForm6--;
		if(ammoForm6 <= 0)
			ammoForm6 = 0;
		if(inMission && scriptConditions[10]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}
		if(stageIndex >= 61 || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}
	}
	if(player.unitType == 7 && (player.state == 8 || player.state == 9 || player.state == 10) && player.stepIndex == 2) {
		ammoForm7--;
		if(ammoForm7 < 0)
			ammoForm7 = 0;
		if(inMission && scriptConditions[10]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}
		if(stageIndex >= 61 || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}
	}
	if(player.unitType == 5 && player.state == 10 && player.stepIndex == 10) {
		shakeTicks = 5;
	}
	// Runs once, on the frame the player leaves state 12; itemActorIndex is the player's effect index
	// into actors, with -2 meaning no effect exists yet.
	if(player.prevState == 12 && player.state != 12) {
		if(player.itemActorIndex > -1 && player.itemActorIndex < actors.size()) {
			if(containsValue(player.state, blockingTypes)) {
				// Leaving state 12 into a blocking state reverts a changed form: the kind fields
				// go to 0 and the default kind is kept in altKind.
				if(player.unitType != player.defaultKind) {
					player.unitType = 0;
					player.equipKind = 0;
					player.altKind = player.defaultKind;
				}
			} else if(((Effect)actors.elementAt((player.itemActorIndex))).effectType == 4) {
				((Effect)actors.elementAt(player.itemActorIndex)).idle = false;
				// An effect of effectType 4 is used up to refill two fifths of maxHitPoints, capped at
				// maxHitPoints; for example maxHitPoints 100 and hitPoints 70 give 110, which is clamped to
				// 100.
				player.hitPoints += (player.maxHitPoints / 5) * 2;
				player.hitPoints = player.hitPoints > player.maxHitPoints ? player.maxHitPoints : player.hitPoints;
				queueMessage(14);
			} else {
				// Otherwise the follow-up effect comes from followEffects, indexed by the player's
				// last kind and the state just left; -1 means no follow-up, so the effect stops.
				byte effect = GameData.followEffects[player.lastKind][player.prevState];
				if(effect != -1) {
					((Effect)actors.elementAt(player.itemActorIndex)).init(GameData.effectTable[effect][9], 0, player.prevX, player.prevY, player.prevDir, 0);
				} else {
					((Effect)actors.elementAt(player.itemActorIndex)).idle = false;
				}
			}
			player.itemActorIndex = -1;
		} else if(player.itemActorIndex == -2) {
			byte effect = GameData.followEffects[player.lastKind][player.prevState];
			if(effect != -1) {
				actors.addElement(new Effect());
				((Effect)actors.elementAt(actors.size() - 1)).init(GameData.effectTable[effect][9], 0, player.prevX, player.prevY, player.prevDir, 0);
				// The new index is stored in a byte, so this holds only while actors has fewer
				// than 129 entries.
				player.itemActorIndex = (byte)(actors.size() - 1);
			}
		}
	}
	// Counts hits made in the scripted state on step 2; when the count reaches the target,
	// levelMode becomes 2.
	if(inMission && scriptConditions[8] && scriptArgs[8] == player.state && player.stepIndex == 2) {
		goalProgress++;
		if(goalProgress >= scriptValues[8])
			levelMode = 2;
	}
	// reachableActor is an actor index, with -1 for none; when that effect sets pickUp it becomes the
	// player's shot and gets the same refill as a effectType 4 effect above.
	if(reachableActor != -1 && ((Effect)actors.elementAt(reachableActor)).pickUp) {
		player.itemActorIndex = (byte)reachableActor;
		if(player.itemActorIndex > -1 && player.itemActorIndex < actors.size()) {
			if(((Effect)actors.elementAt(player.itemActorIndex)).effectType == 4) {
				((Effect)actors.elementAt(player.itemActorIndex)).idle = false;
				player.hitPoints += (player.maxHitPoints / 5) * 2;
				player.hitPoints = player.hitPoints > player.maxHitPoints ? player.maxHitPoints : player.hitPoints;
				queueMessage(14);
			}
		}		
	}
	
}

private void stepEnemies() {
	if(enemies == null)
		return;
	int i = 0;
	for(i = 0; i < enemies.length; i++) {
		enemies[i].act(enemies[i].baseState);
		if(enemies[i].prevState == 2) {
			// The lookup uses the unit type before it is replaced, so the effect matches the form
			// the enemy is leaving.
			byte effect = GameData.followEffects[enemies[i].unitType][enemies[i].prevState];
			if(effect != -1) {
				actors.addElement(new Effect());
				((Effect)actors.elementAt(actors.size() - 1)).init(GameData.effectTable[effect][9], 0, enemies[i].prevX, enemies[i].prevY, enemies[i].dirIndex, 0);
				enemies[i].unitType = GameData.nextUnitType[enemies[i].unitType];
				enemies[i].prevState = enemies[i].state;
			}
		}
		if(enemies[i].category == 9 && enemies[i].state == 9 && enemies[i].stepIndex == 12) {
			shakeTicks = 10;
		}
		// At the first step of a blocking state the enemy turns toward the player, using damage
		// and range as its left and right edges (the same fields checkRoomExits passes to
		// rectsOverlap as the left and right of a box); if the player is between them, the facing
		// is kept.
		if(enemies[i].stepIndex == 0 && containsValue(enemies[i].state, blockingTypes)) {
			if(enemies[i].bodyLeft > player.x) {
				enemies[i].dirIndex = 1;
			} else if(enemies[i].bodyRight < player.x) {
				enemies[i].dirIndex = 0;
			}
		}
	}
}

private void placePlayerAtSpawn(final int destStage, final int destRow) {
	// Column 8 of the exit row names the edge to arrive on: 0 left, 1 top, 2 right, 3 bottom. Any
	// other value leaves the player where it is.
	switch(GameData.mapExits[destStage][destRow][8]) {
		case 0:
			player.x = GameData.mapExits[destStage][destRow][1];
			// Arrival is centred along the edge; for example top 100 and bottom 160 give y = 130.
			player.y = GameData.mapExits[destStage][destRow][2] + (GameData.mapExits[destStage][destRow][4] - GameData.mapExits[destStage][destRow][2]) / 2;
			// Each arrival mode lacks the bit that checkRoomExits requires for an exit on that same
			// edge, so the player cannot leave through the edge just arrived on while this mode
			// holds.
			player.moveFlag = Unit.FLAG_RIGHT;
			player.dirIndex = 0;
			break;
		case 1:
			player.x = GameData.mapExits[destStage][destRow][1] + (GameData.mapExits[destStage][destRow][3] - GameData.mapExits[destStage][destRow][1]) / 2;
			player.y = GameData.mapExits[destStage][destRow][2];
			player.moveFlag = Unit.FLAG_DOWN;
			break;
		case 2:
			player.x = GameData.mapExits[destStage][destRow][3];
			player.y = GameData.mapExits[destStage][destRow][2] + (GameData.mapExits[destStage][destRow][4] - GameData.mapExits[destStage][destRow][2]) / 2;
			player.moveFlag = Unit.FLAG_LEFT;
			player.dirIndex = 1;
			break;
		case 3:
			player.x = GameData.mapExits[destStage][destRow][1] + (GameData.mapExits[destStage][destRow][3] - GameData.mapExits[destStage][destRow][1]) / 2;
			player.y = GameData.mapExits[destStage][destRow][4];
			player.moveFlag = Unit.FLAG_UP;
			break;
	}
}

public boolean isAreaClear() {
	if(enemies == null)
		return true;
	for(int i = 0; i < enemies.length; i++)
		if(enemies[i].deathTimer > 0 && enemies[i].alive)
			return false;
	return true;
}

private void checkRoomExits() {
        // Without control no exit is checked, but units are still clamped so scripted movement
        // cannot leave the room bounds.
        if (!hasControl) {
            if (player != null && player.state != 14) {
                keepOutOfBlocks(player);
            }
            if (enemies != null) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].enteredArea) {
                        keepOutOfBlocks(enemies[i]);
                    }
                }
            }
            return;
        }
        // Java binds && before ||, so movement is blocked by inMission together with enemiesAlerted, or
        // by any one of stageEndTimer above 0, hitPoints at or below 0, inArenaFight or autoTarget.
        // The next test adds enemiesAlerted alone on stages 61 and up.
        if (inMission && enemiesAlerted || stageEndTimer > 0 || player.hitPoints <= 0 || inArenaFight || autoTarget) {
            exitsOpen = false;
        } else if (stageIndex >= 61 && (enemiesAlerted || autoTarget)) {
            exitsOpen = false;
        } else {
            exitsOpen = true;
        }
        if (exitsOpen && player.state == 1) {
            for (int j = 0; j < GameData.mapExits[stageIndex].length; j++) {
                // Rows with a spawn value of -1 or higher are exits; each side needs its own
                // moveFlag bit: left 1, top 4, right 2, bottom 8.
                if (GameData.mapExits[stageIndex][j][5] >= -1) {
                    if (GameData.mapExits[stageIndex][j][8] == 0 && (player.moveFlag & Unit.FLAG_LEFT) == 0) {
                        continue;
                    }
                    // A top exit is also skipped while stageHasRide is set and the dialog is
                    // not in state 4.
                    if (GameData.mapExits[stageIndex][j][8] == 1 && (stageHasRide && ridePhase != 4 || (player.moveFlag & Unit.FLAG_UP) == 0)) {
                        continue;
                    }
                    if (GameData.mapExits[stageIndex][j][8] == 2 && (player.moveFlag & Unit.FLAG_RIGHT) == 0) {
                        continue;
                    }
                    if (GameData.mapExits[stageIndex][j][8] == 3 && (player.moveFlag & Unit.FLAG_DOWN) == 0) {
                        continue;
                    }
                    if (rectsOverlap(player.bodyLeft, player.bodyTop, player.bodyRight, player.bodyBottom, GameData.mapExits[stageIndex][j][1], GameData.mapExits[stageIndex][j][2], GameData.mapExits[stageIndex][j][3], GameData.mapExits[stageIndex][j][4])) {
                        short roomToGo = GameData.mapExits[stageIndex][j][6];
                        short spawnToGo = GameData.mapExits[stageIndex][j][5];
                        // A row with both room and spawn set to -1 is an action, not a door:
                        // column 7 picks a mode to start or a table reset, and nothing moves.
                        if (roomToGo == -1 && spawnToGo == -1) {
                            switch (GameData.mapExits[stageIndex][j][7]) {
                                case 21:
                                    openShopFront(0);
                                    break;
                                case 25:
                                    openShopFront(1);
                                    break;
                                case 26:
                                    openShopFront(2);
                                    break;
                                case 24:
                                    startSlotMachine();
                                    break;
                            }
                            return;
                        }
                        // In dialog state 4 a top exit is taken only once: the player is disabled
                        // and the destination is kept in pendingStage, pendingSpawn and rideExitRow for
                        // later.
                        if (stageHasRide && ridePhase == 4 && GameData.mapExits[stageIndex][j][8] == 1) {
                            if (!onRide) {
                                onRide = true;
                                player.alive = false;
                                pendingStage = roomToGo;
                                pendingSpawn = spawnToGo;
                                rideExitRow = j;
                            }
                        } else if (currentRoom == -1 && missionWins[25] <= 0 && stageIndex < 61) {
                            dialogId = 82;
                            showDialog();
                            pendingStage = roomToGo;
                            pendingSpawn = spawnToGo;
                        } else if (inMission) {
                            // The destination must fall within this room's pair in roomStages; for
                            // example currentRoom 7 checks roomStages[14] to roomStages[15].
                            if (roomToGo >= roomStages[currentRoom * 2] && roomToGo <= roomStages[currentRoom * 2 + 1]) {
                                // Certain room and destination pairs also start a numbered
                                // sequence before the move below.
                                if (currentRoom == 7 && roomToGo == 5) {
                                    changeState(5, 5);
                                    startSequence(0);
                                } else if (currentRoom == 16 && roomToGo == 43) {
                                    changeState(5, 5);
                                    startSequence(2);
                                } else if (currentRoom == 25 && roomToGo == 46) {
                                    changeState(5, 5);
                                    startSequence(4);
                                } else if (currentRoom == 34 && roomToGo == 53) {
                                    changeState(5, 5);
                                    startSequence(6);
                                } else if (currentRoom == 43 && roomToGo == 47) {
                                    changeState(5, 5);
                                    startSequence(7);
                                } else if (currentRoom == 52 && roomToGo == 14) {
                                    changeState(5, 5);
                                    startSequence(9);
                                } else if (currentRoom == 61 && roomToGo == 59) {
                                    changeState(5, 5);
                                    startSequence(11);
                                } else if (currentRoom == 97 && roomToGo == 128) {
                                    changeState(5, 5);
                                    startSequence(16);
                                } else if (currentRoom == 106 && roomToGo == 66) {
                                    changeState(5, 5);
                                    startSequence(17);
                                } else if (currentRoom == 115 && roomToGo == 150) {
                                    changeState(5, 5);
                                    startSequence(18);
                                } else if (currentRoom == 124 && roomToGo == 150) {
                                    changeState(5, 5);
                                    startSequence(19);
                                }
                                // If no range matches, selectedRegion keeps its earlier value.
                                for (int k = 0; k < ItemTable.regionRanges.length; k++) {
                                    if (roomToGo >= ItemTable.regionRanges[k][0] && roomToGo <= ItemTable.regionRanges[k][1]) {
                                        selectedRegion = k;
                                        break;
                                    }
                                }

                                // A move across regions goes through state 19 with sceneAfterLoad 5;
                                // while loadedRegion is -1 it returns without moving. A move
                                // within the region loads the room directly.
                                if (selectedRegion != loadedRegion) {
                                    if (loadedRegion != -1) {
                                        sceneAfterLoad = 5;
                                        stageToLoad = roomToGo;
                                        placePlayerAtSpawn(roomToGo, spawnToGo);
                                        loadLevel(roomToGo);
                                        startPendingTransition();
                                        changeState(19, 2);
                                    }
                                    return;
                                } else {
                                    placePlayerAtSpawn(roomToGo, spawnToGo);
                                    loadLevel(roomToGo);
                                    startPendingTransition();
                                    return;
                                }
                            }
                            // A destination outside the allowed range only plays an animation and
                            // stores the destination.
                            dialogId = 83;
                            showDialog();
                            pendingStage = roomToGo;
                            pendingSpawn = spawnToGo;
                        } else {
                            if (stageIndex >= 61) {
                                pendingStage = roomToGo;
                                pendingSpawn = spawnToGo;
                                placePlayerAtSpawn(roomToGo, spawnToGo);
                                loadLevel(roomToGo);
                                startPendingTransition();
                                return;
                            } else {
                                // Rooms 0 to 25 play animation 84 without storing a destination;
                                // rooms above 25 play 85 and store it. Either dialogue stops the
                                // move; 85's no answer makes it afterwards in closeDialog.
                                if (currentRoom >= 0 && currentRoom <= 25) {
                                    dialogId = 84;
                                    showDialog();
                                    return;
                                }
                                if (currentRoom > 25) {
                                    dialogId = 85;
                                    pendingStage = roomToGo;
                                    pendingSpawn = spawnToGo;
                                    showDialog();
                                    return;
                                }
                            }
                            // The stage and position before the move are kept, so the previous
                            // room and spot can be restored later.
                            returnStage = stageIndex;
                            returnX = player.x;
                            returnY = player.y;
                            placePlayerAtSpawn(roomToGo, spawnToGo);
                            sceneAfterLoad = 5;
                            stageToLoad = roomToGo;
                            loadLevel(roomToGo);
                            startPendingTransition();
                            changeState(19, 5);
                        }
                        // Only the first overlapping exit is handled, and this return skips the
                        // clamping at the end for this frame.
                        return;
                    } else {
                        continue;
                    }
                }
            }

        }
        if (player != null && player.state != 14) {
            keepOutOfBlocks(player);
        }
        if (enemies != null) {
            for (int l = 0; l < enemies.length; l++) {
                if (enemies[l].enteredArea) {
                    keepOutOfBlocks(enemies[l]);
                }
            }

        }
    }

    private void keepOutOfBlocks(final Unit unit) {
        // Clamps to the clip rectangle first; the solid check below may then push a unit just past
        // a block edge.
        if (unit.x < walkMinX) {
            unit.x = walkMinX;
        }
        if (unit.y < walkMinY) {
            unit.y = walkMinY;
        }
        if (unit.x > walkMaxX) {
            unit.x = walkMaxX;
        }
        if (unit.y > walkMaxY) {
            unit.y = walkMaxY;
        }
        for (int i = 0; i < actors.size(); i++) {
            final Effect effect = (Effect) actors.elementAt(i);
            // Only idle effects with solid act as solid; restorePosition is called first, and
            // then the unit is pushed out along the axis of its moveFlag, with modes 1 and 2
            // horizontal.
            if (effect.solid && effect.idle
                    && inRect(unit.x, unit.y, effect.startX,
                            effect.startY, effect.endX, effect.endY)) {
                unit.restorePosition();
                if (unit.moveFlag == Unit.FLAG_LEFT || unit.moveFlag == Unit.FLAG_RIGHT) {
                    if (unit.x < effect.startX
                            || unit.x >= effect.startX
                            && unit.x < effect.endX) {
                        // Any x left of endX moves to startX - 1, and x at or past endX moves to
                        // endX + 1; for example with blocks 100 to 140, x = 120 becomes 99 and x =
                        // 140 becomes 141.
                        unit.x = effect.startX - 1;
                    }
                    if (unit.x > effect.endX
                            || unit.x <= effect.endX
                            && unit.x > effect.startX) {
                        unit.x = effect.endX + 1;
                    }
                } else {
                    if (unit.y < effect.startY
                            || unit.y >= effect.startY
                            && unit.y < effect.endY) {
                        unit.y = effect.startY - 1;
                    }
                    if (unit.y > effect.endY
                            || unit.y <= effect.endY
                            && unit.y > effect.startY) {
                        unit.y = effect.endY + 1;
                    }
                }
            }
        }

    }

private void updateCombat() {
	if(player == null || enemies == null) 
		return;
	resolveAttacks();
}

private void resolveAttacks() {
	// No combat while stageEndTimer is positive or while an exit dialog is pending.
	if(stageEndTimer > 0 || onRide) {
		return;
	}
	boolean playerHit = false;
	// These flags are recomputed every call; each latches on the first enemy that sets it.
	grabReady = false;
	targetInReach = false;
	reachTarget = -1;
	int activeCandidate = -1;
	for(int idx = 0; idx < enemies.length; idx++) {
		if(!enemies[idx].alive || !enemies[idx].hittable)
			continue;
		if(!grabReady) {
			if(enemies[idx].grabbable) {
				byte slot = toSlotIndex(enemies[idx].state);
				// grabReady is set when the player's box overlaps the hitbox of a locked enemy,
				// taken from attackBodyBounds at the slot for its state and mirrored by direction.
				grabReady = rectsOverlap(
					player.bodyLeft, player.bodyTop, player.bodyRight, player.bodyBottom,
					enemies[idx].x + (enemies[idx].dirIndex == 0 ? attackBodyBounds[enemies[idx].unitType][slot][0] : attackBodyBounds[enemies[idx].unitType][slot][4]), 
					enemies[idx].y + attackBodyBounds[enemies[idx].unitType][slot][1], 
					enemies[idx].x + (enemies[idx].dirIndex == 0 ? attackBodyBounds[enemies[idx].unitType][slot][2] : attackBodyBounds[enemies[idx].unitType][slot][5]), 
					enemies[idx].y + attackBodyBounds[enemies[idx].unitType][slot][3]
				);
			} else {
				grabReady = false;
			}
		}
		if(!targetInReach) {
			if(enemies[idx].weakened && enemies[idx].bodyLeft != enemies[idx].bodyRight) {
				// The zone reaches 40 ahead of the player and from 8 above to 10 below; for
				// example posX 200 gives x 200 to 240 when facing direction 0 and 160 to 200 when
				// facing direction 1. reachTarget is overwritten by each candidate until one is
				// inside.
				targetInReach = inRect(enemies[idx].x, enemies[idx].y, player.x + (player.dirIndex == 0 ? 0 : -40), player.y - 8, player.x + (player.dirIndex == 0 ? 40 : 0), player.y + 10);
				reachTarget = idx;
			} else {
				targetInReach = false;
			}
		}
		// Mutual overlap while facing opposite ways, with guard other than 4 and the player not in
		// state 11, is a clash: both sides get reaction 6 effects and the player is set to state
		// 4.
		if(player.state != 11 && spritesOverlap(player, enemies[idx]) && spritesOverlap(enemies[idx], player) && enemies[idx].dirIndex == (player.dirIndex + 1) % 2 && enemies[idx].aiMode != 4) {
			// both strike each other head-on: the hits cancel
			if (activeCandidate == -1 || GameData.priority[enemies[activeCandidate].unitType] >= GameData.priority[enemies[idx].unitType]) {
				activeCandidate = idx;
			}
			enemies[idx].behaviour = 9;
			player.baseState = 4;
			player.act(player.baseState);
			if(stageIndex >= 61 || bestTimes[8] != 0) {
				player.hitPoints = player.maxHitPoints;
			}
			playerHit = true;
			spawnHitEffect(player.unitType, player.state, 6, enemies[idx].x, enemies[idx].y, enemies[idx].dirIndex);
			spawnHitEffect(enemies[idx].unitType, enemies[idx].state, 6, player.x, player.y, player.dirIndex);
		} else {
			if(spritesOverlap(player, enemies[idx]) && enemies[idx].aiMode != 4) {
				playerHit = true;
				enemies[idx].behaviour = hitReaction(player.unitType, player.state);
				enemies[idx].behaviourTimer = 20;
				if (activeCandidate == -1 || GameData.priority[enemies[activeCandidate].unitType] >= GameData.priority[enemies[idx].unitType]) {
					activeCandidate = idx;
				}
				if(bonusAwarded && player.unitType == 0) {
					// Damage is attack times 10 for unit type 0 with the bonus, else attack times
					// attackDamage; for example attack 3 and attackDamage 4 take away 12.
					enemies[idx].hitPoints -= player.hitDamage * 10;
				} else {
					enemies[idx].hitPoints -= player.hitDamage * attackDamage;
				}
				// Reaction 18 on an enemy that survives forces it into state 14 at once.
				if(enemies[idx].behaviour == 18 && enemies[idx].hitPoints > 0) {
					enemies[idx].baseState = 14;
					enemies[idx].act(enemies[idx].baseState);
				}
				if(enemies[idx].hitPoints <= 0) {
					// A kill pays the defense value of the enemy's category as gold and also
					// queues that amount.
					gold += goldRewards[enemies[idx].category];
					addGoldPopup(goldRewards[enemies[idx].category]);
				}
				spawnHitEffect(player.unitType, player.state, enemies[idx].behaviour == 10 ? 6 : 4, enemies[idx].x, enemies[idx].y, enemies[idx].dirIndex);
				if(inMission && enemies[idx].hitPoints <= 0) {
					if(scriptConditions[2] && scriptArgs[2] == player.unitType) {
						hasBonus = true;
					} else {
						hasBonus = false;
					}
					// ++goalProgress is evaluated only when the earlier tests in the same condition
					// hold, so each achievement counts only its own matches.
					if(scriptConditions[5] && scriptArgs[5] == enemies[idx].unitType && ++goalProgress >= scriptValues[5]) {
						levelMode = 2;
					}
					if(scriptConditions[4] && scriptArgs[4] == player.state && ++goalProgress >= scriptValues[4]) {
						levelMode = 2;
					}
					if(scriptConditions[14] && ++goalProgress >= scriptValues[14]) {
						levelMode = 2;
					}
					if(scriptConditions[9] && scriptArgs[9] == enemies[idx].unitType) {
						levelMode = 3;
					}
					// Achievement 16 keeps the enemy from dying by resetting hitPoints to 1.
					if(scriptConditions[16]) {
						enemies[idx].hitPoints = 1;
					}
				}
			}
			if(spritesOverlap(enemies[idx], player) && player.state != 11) {
				// Here the enemy with the strictly lower category becomes lastHitEnemy.
				if (activeCandidate == -1 || enemies[activeCandidate].category > enemies[idx].category) {
					activeCandidate = idx;
				}
				// hitReactions is indexed by the enemy state minus 8, so this relies on the enemy
				// being in state 8 or above.
				player.baseState = GameData.hitReactions[enemies[idx].unitType][enemies[idx].state - 8];
				hitStreak++;
				// Every third hit overrides the reaction with state 6: the counts go 1, 2, then 3,
				// which resets to 0.
				if(hitStreak > 2) {
					hitStreak = 0;
					player.baseState = 6;
				}
				player.act(player.baseState);
				// The player is turned to face the attacker, opposite the enemy's direction.
				player.dirIndex = (byte)((enemies[idx].dirIndex + 1) % 2);
				if(enemies[idx].state == 15) {
					int[] difficultyBonus = {0, 3, 5};
					// State 15 uses scaledOffset with a stage bonus of 0, 3 or 5 picked by
					// missionDifficulty, so missionDifficulty must be 0 to 2.
					player.hitPoints -= scaledOffset(GameData.damageBase[enemies[idx].unitType][4], enemyLevel + difficultyBonus[missionDifficulty], GameData.damageBase[enemies[idx].unitType][0]);
					scaledOffset(GameData.damageBase[player.unitType][3], skillLevels[(idx + 1) * 2], GameData.damageBase[idx][0]);
				} else {
					player.hitPoints -= enemies[idx].hitDamage;
				}
				// On stages 61 and up, or once bestTimes[8] is nonzero, hitPoints is refilled after
				// every hit.
				if(stageIndex >= 61 || bestTimes[8] != 0) {
					player.hitPoints = player.maxHitPoints;
				}
				spawnHitEffect(enemies[idx].unitType, enemies[idx].state, player.baseState, player.x, player.y, player.dirIndex);
				if(inMission && scriptConditions[3]) {
					levelMode = 3;
				}
			}
		}
	}
	if(!playerHit)
		return;
	lastHitEnemy = activeCandidate;
	// After any hit there is a skillGrowthChances[difficulty] percent chance to raise one skill value.
	if (nextRandom() % 100 < GameData.skillGrowthChances[expRank]) {
		// The slot is unitType*2+2, or 14 in state 14, with unit types 6 and 7 mapped to 16 and
		// 18; for example unit type 3 gives slot 8. Slots 6 and 12 never grow.
		int slot = player.unitType * 2 + 2;
		if(player.state == 14) slot = 14;
		if(player.unitType * 2 == 12) slot = 16;
		if(player.unitType * 2 == 14) slot = 18;
		if(skillLevels[slot + 1] < GameData.skillExp[(slot / 2) * 20 + skillLevels[slot] + 1] && stageIndex < 61 && slot != 12 && slot != 6) {
			skillLevels[slot + 1]++;
		}
	}

}

private void updateDeathTimers() {
    // The count is drained before the units are updated.
    tickStun();
    updateDyingEnemies();
}

private void tickStun() {
	if(player == null) return;
	// A count below deathTimerMax means the drain is running; each call lowers it by one and forces
	// base state 2.
	if(player.deathTimer < player.deathTimerMax) {
		// This test runs before the decrement, so levelMode 3 is set on a call where the count is
		// already 0 or less.
		if(inMission && player.deathTimer <= 0) {
			levelMode = 3;
		}
		player.deathTimer--;
		player.baseState = 2;
		if(player.deathTimer <= 0) {
			if(!isFinalStage) {
				// The current screen is kept in moveCount before switching to screen 36, while
				// the final stage goes to state 10 instead; the input queue is cleared either way.
				moveCount = nextScreen;
				nextScreen = 36;
				subMenuState = 1;
				subMenuOption = 0;
			} else {
				changeState(10, 0);
			}
			clearMessageQueue();
		}
	}
}


	/*
	 * Runs one battle screen's game loop and loads its data. updateWorldAndHud is the per-tick entry: it
	 * steps timers and actors, keeps the hero and enemy effect slots in the cyclers pool, advances
	 * live effects and then feeds the action queue. updateDyingEnemies runs down enemy hit timers and pays
	 * rewards when one expires. buildDrawList gathers the player, visible enemies and phase-B effects
	 * into rows sorted by y. The loaders read length-prefixed resources into shared GameData tables
	 * through the one dataStream field. loadFrameRects must fill frameRects before the NPC, effect and
	 * prop loaders run, because those split frame indices using frameRects lengths.
	 */

  /**
   * For each enemy whose hit timer count is below deathTimerMax and whose state is not 6, acts once
   * with baseState and counts the timer down by one; on reaching zero it hides the enemy, pays
   * rewards and may step the combo chain.
   */
  private void updateDyingEnemies() {
    int i;

    if (enemies == null) return;

    for (i = 0; i < enemies.length; i++) {
      if (enemies[i].deathTimer >= enemies[i].deathTimerMax || enemies[i].state == 6) continue;
      if (enemies[i].state != 2) {
        enemies[i].baseState = 2;
      }
      enemies[i].act(enemies[i].baseState);
      enemies[i].deathTimer--;
      // Three ticks into a hit, if an action is queued and the focus table row for dialogId has
      // flag 1 and names this enemy's category, the animation is entered once.
      if (enemies[i].deathTimer == enemies[i].deathTimerMax - 3 && dialogTargetActive
          && dialogId >= 0 && dialogId < GameData.dialogs.length
          && GameData.dialogs[dialogId][3] == enemies[i].category
          && GameData.dialogs[dialogId][2] == 1) {
        showDialog(); }
      // blink while the hit timer runs down, faster near the end
      if (enemies[i].deathTimer > 8)
        enemies[i].visible = enemies[i].deathTimer / 4 % 2 == 0;
      else if (enemies[i].deathTimer > 0) {
        enemies[i].visible = enemies[i].deathTimer / 2 % 2 == 0;
      }

      if (enemies[i].deathTimer == 0) {
        // Only the enemy whose expiry brings arenaEnemiesLeft to zero advances the chain; earlier
        // expiries just count it down.
        if (inArenaFight) {
          arenaEnemiesLeft--;
          if (arenaEnemiesLeft == 0) {
            // arenaRoundStart jumps forward by the table value plus one; for example, with
            // GameData.arenaRounds[cursor][0] equal to 2, arenaRoundStart goes from 0 to 3, and a
            // non-negative entry there keeps the chain going.
            arenaRoundStart += GameData.arenaRounds[cursor][arenaRoundStart] + 1;
            if (GameData.arenaRounds[cursor][arenaRoundStart] >= 0) {
              lineupDone = false;
              lineupShown = 0;
              lineupSlideX = 0;
              arenaStep = 11;
              changeState(33, 2);
            } else {
              // A negative entry ends the row: on the last row arenaProgress[arenaTier] is cleared
              // and arenaPrizeDue is set, otherwise cursor moves to the next row and is stored;
              // either way the game is saved.
              if (cursor == GameData.arenaRounds.length - 1) {
                arenaProgress[arenaTier] = 0;
                arenaStep = 30;
                changeState(33, 2);
                arenaPrizeDue = true;
              } else {
                arenaStep = 30;
                changeState(33, 2);
                cursor++;
                arenaProgress[arenaTier] = cursor;
              }
              saveGame(); }
          }
        }

        enemies[i].visible = false;
        // Rewards come from coinRewards and GameData.expTable, both indexed by the enemy's
        // category, and difficulty is recomputed after each kill.
        coins += coinRewards[enemies[i].category];
        expEarned += GameData.expTable[enemies[i].category];
        expRank = (byte)expLevel();
        // With autoTarget on, actors move once the expired enemy's row holds no more enemies.
        if (autoTarget && isGroupCleared(enemies[i].groupId)) {
          respawnGroup(enemies[i].groupId); }

      }

      if (i == lastHitEnemy) lastHitEnemy = -1;
    }
  }

  /**
   * Needs a player; the result always has the player row first before sorting, followed by visible
   * in-use enemies and phase-B effects.
   */
  private void buildDrawList() {
    if (player == null) return;

    int k;
    // Two passes over actors: the first counts members of each set to size the arrays exactly, the
    // second fills them; a set with no members stays null, so readers must test for null.
    if (selectionLocked) {
      backEffectIds = null;
      sortedEffectIds = null;
      frontEffectIds = null;
      caseIndices = null;
      int phaseACount = 0, phaseBCount = 0, phaseCCount = 0, flagCCount = 0;
      for (k = 0; k < actors.size(); k++) {
        if (((Effect)actors.elementAt(k)).drawBehind) phaseACount++;
        if (((Effect)actors.elementAt(k)).drawSorted) phaseBCount++;
        if (((Effect)actors.elementAt(k)).drawInFront) phaseCCount++;
        if (((Effect)actors.elementAt(k)).breakable) flagCCount++; }

      if (phaseACount > 0) backEffectIds = new byte[phaseACount];
      if (phaseBCount > 0) sortedEffectIds = new byte[phaseBCount];
      if (phaseCCount > 0) frontEffectIds = new byte[phaseCCount];
      if (flagCCount > 0) caseIndices = new byte[flagCCount];

      int aPos = 0, bPos = 0, cPos = 0, flagPos = 0;
      for (k = 0; k < actors.size(); k++) {
        if (((Effect)actors.elementAt(k)).drawBehind) backEffectIds[aPos++] = (byte)k;
        if (((Effect)actors.elementAt(k)).drawSorted) sortedEffectIds[bPos++] = (byte)k;
        if (((Effect)actors.elementAt(k)).drawInFront) frontEffectIds[cPos++] = (byte)k;
        if (((Effect)actors.elementAt(k)).breakable) caseIndices[flagPos++] = (byte)k; }

    }

    drawList = null;
    int hasPlayer = 1;
    int visibleEnemies = countVisibleEnemies();

    int effectCount = (sortedEffectIds != null) ? sortedEffectIds.length : 0;
    // One row per drawn item; for example, 3 visible enemies and 2 phase-B effects give 6 rows.
    drawList = new int[hasPlayer + visibleEnemies + effectCount][5];

    int nextRow = 0;

    if (hasPlayer != 0) {
      setDrawEntry(nextRow++, player.category, player.state, player.frameIndex, player.unitType,
                   player.x, player.y, player.dirIndex, -1,
                   player.prevX, player.prevY, player.stepIndex);
    }

    if (visibleEnemies != 0) {
      for (k = 0; k < enemies.length; k++) {
        if (!enemies[k].visible || !enemies[k].active) continue;
        setDrawEntry(nextRow++, enemies[k].category, enemies[k].state, enemies[k].frameIndex,
                     enemies[k].unitType, enemies[k].x, enemies[k].y,
                     enemies[k].dirIndex, -1, enemies[k].prevX, enemies[k].prevY, enemies[k].stepIndex); }

    }

    if (effectCount != 0) {
      for (k = 0; k < sortedEffectIds.length; k++) {
        // Effect rows carry category -10 as a marker and the actor index in the state column, with
        // position taken from the Effect.
        setDrawEntry(nextRow++, -10, sortedEffectIds[k], 0, 0, ((Effect)actors.elementAt(sortedEffectIds[k])).x,
                     ((Effect)actors.elementAt(sortedEffectIds[k])).y, 0, 0, 0, 0, 0); }

    }

    // order entries by their y position
    for (k = 0; k < drawList.length - 1; k++) {
      // Swaps any later row with a smaller y into position k, leaving rows in ascending y; equal y
      // values keep no promised order.
      for (int m = k; m < drawList.length; m++) {
        if (drawList[k][5] > drawList[m][5]) {
          int[] tmp = drawList[k];
          drawList[k] = drawList[m];
          drawList[m] = tmp;
          tmp = null;
        }
      }
    }
  }

  /**
   * Builds a new 12-column row and puts it at index; column 5 holds posY, which the sort in
   * buildDrawList compares, and column 6 is always 0.
   */
  private void setDrawEntry(int index, int category, int state, int frameIndex, int unitType,
                            int posX, int posY, int dirIndex, int target,
                            int prevX, int prevY, int stepIndex) {
    int[] row = new int[12];
    row[0] = category;
    row[1] = state;
    row[2] = frameIndex;
    row[3] = unitType;
    row[4] = posX;
    row[5] = posY;
    row[6] = 0;
    row[7] = dirIndex;
    row[8] = target;
    row[9] = prevX;
    row[10] = prevY;
    row[11] = stepIndex;

    drawList[index] = row;
  }

  /**
   * Uses the same visible and active test as buildDrawList, so the row count it sizes for matches
   * the enemy rows written.
   */
  private int countVisibleEnemies() {
    int count = 0;
    if (enemies != null) {
      for (int i = 0; i < enemies.length; i++) {
        if (enemies[i].visible && enemies[i].active) count++;
      }
    }

    return count;
  }

  /**
   * Returns the first ended slot; when none has ended it returns 0, so slot 0 is reinitialised
   * over whatever it held.
   */
  private byte findFreeEffectSlot() {
    for (int i = 0; i < cyclers.length; i++) {
      if (cyclers[i].ended) return (byte)i;
    }

    return 0;
  }

  /**
   * Linear search of slotTable for the first row whose columns 0 and 1 equal the NPC id and
   * sequence number; -1 when no row matches.
   */
  private byte findTableIndex(int npcId, int seq) {
    for (int i = 0; i < GameData.slotTable.length; i++) {
      if (npcId == GameData.slotTable[i][0] && seq == GameData.slotTable[i][1]) {
        return (byte)i; }

    }
    return -1;
  }

  /**
   * Order matters: timers and actors update first, then effect slots are released or claimed, live
   * effects advance, and only when waitTicks is zero are the HUD timer, action queue, pending
   * actions and scene exit handled.
   */
  private void updateWorldAndHud() {
    shakeTicks--;

    updateRide();

    if (actors != null) updateActors();

    // A reachableActor of -1 ends the effect held in effectSlot and releases the slot.
    if (reachableActor == -1 && effectSlot != -1) {
      cyclers[effectSlot].ended = true;
      effectSlot = -1;
    }
    // Fades only when enemiesAlerted changes, with the fade direction set by the new value;
    // prevEnemiesAlerted remembers the last value seen.
    if (enemiesAlerted != prevEnemiesAlerted) {
      prevEnemiesAlerted = enemiesAlerted;
      if (enemiesAlerted) {
        setFade(-12, 0); }
      else {
        setFade(0, -12); }
    }

    // The hero effect lives only while grabReady holds; it is claimed when the player is in state 0
    // and drawn 60 units above the player.
    if (!grabReady && grabMarkerSlot >= 0) {
      if (!cyclers[grabMarkerSlot].ended) {
        cyclers[grabMarkerSlot].ended = true; }

      grabMarkerSlot = -1;
    }
    if (grabReady && player.state == 0 && grabMarkerSlot < 0) {
      grabMarkerSlot = (findFreeEffectSlot());
      cyclers[grabMarkerSlot].init(2, 0, player.x, player.y - 60, -1, 0, 1);
    }

    if (!targetInReach && reachMarkerSlot >= 0) {
      if (!cyclers[reachMarkerSlot].ended) {
        cyclers[reachMarkerSlot].ended = true; }

      reachMarkerSlot = -1;
    }
    // The enemy effect follows enemies[reachTarget], placed 40 units above it, so reachTarget
    // must be a valid index while targetInReach is set.
    if (targetInReach && reachMarkerSlot < 0) {
      reachMarkerSlot = (findFreeEffectSlot());
      cyclers[reachMarkerSlot].init(2, 0, enemies[reachTarget].x, enemies[reachTarget].y - 40, -1, 0, 1);
    }
    if (cyclers != null) {
      // activeCount2 is recounted from zero each tick as the number of slots that are live, active
      // and enabled.
      activeCount2 = 0;
      for (int i = 0; i < cyclers.length; i++) {
        if (!cyclers[i].ended && cyclers[i].active && cyclers[i].alive) {
          cyclers[i].advance();
          activeCount2++;
        }
      }

    }

    if (waitTicks > 0)
    {
      return;
    }
    if (hudMessage >= 0) {
      // While an action is showing, hudMessageTimer counts to hudDuration and then clears
      // hudMessage, except action 28, which stays set.
      if (++hudMessageTimer > hudDuration)
      {
        hudMessageTimer = 0;
        if (hudMessage != 28) {
          hudMessage = -1;
        }
      }
    } else if (messageQueue[0] >= 0) {
      showHudMessage(messageQueue[0]);

      // shift the queue one step forward
      for (int j = 0; j < messageQueue.length - 1; j++) {
        messageQueue[j] = messageQueue[j + 1]; }


      // After the shift the tail is emptied; for example, a queue of 5, 7, -1 handles 5 and
      // becomes 7, -1, -1.
      messageQueue[messageQueue.length - 1] = -1;
    }

    if (goldPopups[0] >= 0) {
      ageGoldPopups();
    }

    if (inMission) {
      updateMission();
    }


  }

  /**
   * These four helpers pass ids and value arrays straight on to screen, which must be set before
   * they are called.
   */
  private void loadSprite(int spriteId) {
    callback.loadSprite(spriteId);
  }

  private void releaseSprite(int spriteId) {
    callback.releaseSprite(spriteId);
  }

  private void releaseSprites(int[] spriteIds) {
    callback.releaseSprites(spriteIds);
  }

  private void releaseFrames(int spriteId, int[] frameIds) {
    callback.releaseFrames(spriteId, frameIds);
  }

  /**
   * The resource starts with a big-endian int that counts its own four bytes, then a body; the
   * body starts with a negated row count followed by four shorts per row.
   */
  private void loadFrameRects(int spriteId)
  {
    byte[] lengthBuf = new byte[4];
    int l1 = 0;
    DataInputStream stream = null;
    try {
      dataStream =
          getClass().getResourceAsStream(
              "/data/other/m" + spriteId + ".data");

      // the first four bytes hold the total size including themselves
      dataStream.read(lengthBuf);
      // Body length is the header value less four; for example, a header of 20 gives a 16-byte
      // body.
      byte[] body = new byte[
          (new DataInputStream(new ByteArrayInputStream(lengthBuf))
           .
           readInt()) - 4];

      new DataInputStream(dataStream).readFully(body);
      dataStream.close();
      dataStream = null;

      stream = new DataInputStream(new ByteArrayInputStream(body));

      body = null;
    } catch (Exception _ex) {
      _ex.printStackTrace();
      stream = null;

      return;
    }

    GameData.frameRects[spriteId] = (short[][]) null;

    int i1 = 0;

    try {

      // The count is stored negated, so -3 yields three rows; an IOException while reading rows is
      // ignored, and rows not yet read stay zero.
      GameData.frameRects[spriteId] = new short[-stream.readShort()][4];
      for (i1 = 0; i1 < GameData.frameRects[spriteId].length; i1++) {
        for (int j1 = 0; j1 < GameData.frameRects[spriteId][i1].length; j1++) {
          GameData.frameRects[spriteId][i1][j1] = stream.readShort(); }
      }

    } catch (IOException _ex) {
    }
  }

  /**
   * Reads four sections in order: frame rectangles, hitboxes, animations and sequences, each a
   * negated count followed by shorts; it then fills slotTable, attackBodyBounds and buffer for this NPC.
   */
  private void loadNpcData(int npcId) {
    byte[] data = new byte[4];
    int len = 0;
    DataInputStream stream = null;
    try {
      dataStream =
          getClass().getResourceAsStream(
              "/data/npc/" + GameData.npcNames[npcId] + ".data");

      dataStream.read(data);
      byte[] buf = new byte[
          (new DataInputStream(new ByteArrayInputStream(data))
           .
           readInt()) - 4];

      new DataInputStream(dataStream).readFully(buf);
      dataStream.close();
      dataStream = null;

      stream = new DataInputStream(new ByteArrayInputStream(buf));

      buf = null;
    } catch (Exception _ex) {
      _ex.printStackTrace();
      stream = null;

      return;
    }

    int i = 0;
    int q = 0;

    int n = 0;

    try {
      GameData.npcBodyBoxes[npcId] = new short[-stream.readShort()][4];
      for (q = 0; q < GameData.npcBodyBoxes[npcId].length; q++) {
        for (i = 0; i < GameData.npcBodyBoxes[npcId][q].length; i++) {
          GameData.npcBodyBoxes[npcId][q][i] = stream.readShort(); }
      }

      GameData.npcAttackBoxes[npcId] = new short[-stream.readShort()][4];
      for (q = 0; q < GameData.npcAttackBoxes[npcId].length; q++) {
        for (i = 0; i < GameData.npcAttackBoxes[npcId][q].length; i++) {
          GameData.npcAttackBoxes[npcId][q][i] = stream.readShort(); }
      }

      GameData.npcAnims[npcId] = new short[-stream.readShort()][][];

      for (q = 0; q < GameData.npcAnims[npcId].length; q++) {
        GameData.npcAnims[npcId][q] = new short[-stream.readShort()][5];
        for (i = 0; i < GameData.npcAnims[npcId][q].length; i++) {
          for (int m = 0; m < GameData.npcAnims[npcId][q][i].length; m++) {
            GameData.npcAnims[npcId][q][i][m] = stream.readShort(); }

          // turn the global frame index into a group and an index inside it
          for (int k1 = 0; k1 < GameData.partSheets[npcId].length; k1++) {
            // Column 0 starts as a frame index across all of the NPC's groups; for example, with
            // group lengths 10 and 6, index 13 passes the first group, becomes 3 and stops in the
            // second, so column 4 holds the second group id and column 0 holds 3.
            GameData.npcAnims[npcId][q][i][4] = (short)GameData.partSheets[npcId][k1];
            if (GameData.npcAnims[npcId][q][i][0] <
                GameData.frameRects[GameData.npcAnims[npcId][q][i][4]].length)
              break;
            GameData.npcAnims[npcId][q][i][0] -=
                GameData.frameRects[
                GameData.npcAnims[npcId][q][i][4]].length;
          }
        }
      }

      // Each sequence row is a frame and a tick count; sum_ticks is the total length and
      // last_frame is the frame of the final step.
      GameData.npcSequences[npcId] = new short[-stream.readShort()][][];

      for (q = 0; q < GameData.npcSequences[npcId].length; q++) {
        GameData.npcSequences[npcId][q] = new short[-stream.readShort()][2];
        int sum_ticks = 0;
        short last_frame = 0;
        for (i = 0; i < GameData.npcSequences[npcId][q].length; i++) {
          for (n = 0; n < GameData.npcSequences[npcId][q][i].length; n++) {
            GameData.npcSequences[npcId][q][i][n] = stream.readShort(); }

          sum_ticks += GameData.npcSequences[npcId][q][i][1];

          if (i == GameData.npcSequences[npcId][q].length - 1) {
            last_frame = GameData.npcSequences[npcId][q][i][0]; }

        }

        // slotMap stores the matching slotTable row or -1; for a match, the final step's frame,
        // the last animation entry's columns 1 to 3 and the tick total are written as bytes,
        // keeping only the low 8 bits.
        byte index = findTableIndex(npcId, q);

        GameData.slotMap[npcId][q] = index;

        if (index < 0) continue;
        GameData.slotTable[index][2] = (byte)last_frame;

        n = GameData.npcAnims[npcId][last_frame].length - 1;
        GameData.slotTable[index][4] =
            (byte)GameData.npcAnims[npcId][last_frame][n][2];
        GameData.slotTable[index][5] =
            (byte)GameData.npcAnims[npcId][last_frame][n][3];
        GameData.slotTable[index][6] =
            (byte)GameData.npcAnims[npcId][last_frame][n][1];
        GameData.slotTable[index][7] = (byte)sum_ticks;
      }

      // Bounds for sequences 8 to 11 and 14; a slot is null when its sequence is empty.
      attackBodyBounds[npcId][0] = computeBounds(npcId, 8);
      attackBodyBounds[npcId][1] = computeBounds(npcId, 9);
      attackBodyBounds[npcId][2] = computeBounds(npcId, 10);
      attackBodyBounds[npcId][3] = computeBounds(npcId, 11);
      attackBodyBounds[npcId][4] = computeBounds(npcId, 14);

      // Counts which of sequences 8 to 10 are non-empty and takes one off for ids 9 to 18 and 21,
      // so the stored value can be -1.
      int attackCount = 0;
      if (GameData.npcSequences[npcId][8].length != 0) attackCount++;
      if (GameData.npcSequences[npcId][9].length != 0) attackCount++;
      if (GameData.npcSequences[npcId][10].length != 0) attackCount++;
      if (npcId == 21) attackCount--;
      if (npcId == 18) attackCount--;
      if (npcId == 17) attackCount--;
      if (npcId == 16) attackCount--;
      if (npcId == 15) attackCount--;
      if (npcId == 14) attackCount--;
      if (npcId == 13) attackCount--;
      if (npcId == 12) attackCount--;
      if (npcId == 11) attackCount--;
      if (npcId == 10) attackCount--;
      if (npcId == 9) attackCount--;
      attackCounts[npcId] = (byte)attackCount;

    } catch (IOException _ex) {
    }
  }

  /**
   * Returns null for an empty sequence; otherwise takes the minimum of rectangle columns 0 and 1
   * and the maximum of columns 2 and 3 over every step's frame.
   */
  private short[] computeBounds(int npcId, int seq)
  {
    if (GameData.npcSequences[npcId][seq].length == 0) return null;

    short[] bounds = new short[] {
        GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][0][0]][0],
        GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][0][0]][1],
        GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][0][0]][2],
        GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][0][0]][3],
        0, 0};


    // For example, rectangles of -5, -20, 8, 0 and -7, -18, 6, 2 merge to -7, -20, 8, 2, and the
    // mirrored columns become -8 and 7.
    for (int n = 1; n < GameData.npcSequences[npcId][seq].length; n++) {
      if (bounds[0] > GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][0]) {
        bounds[0] = GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][0]; }

      if (bounds[1] > GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][1]) {
        bounds[1] = GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][1]; }

      if (bounds[2] < GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][2]) {
        bounds[2] = GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][2]; }

      if (bounds[3] < GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][3]) {
        bounds[3] = GameData.npcBodyBoxes[npcId][GameData.npcSequences[npcId][seq][n][0]][3]; }

    }

    // mirrored horizontal bounds
    bounds[4] = (short)-bounds[2];
    bounds[5] = (short)-bounds[0];

    return bounds;
  }

  /**
   * Same length-prefixed format; effect animation frames are split into groups listed in
   * GroupIndices[29] as in loadNpcData, and the effect sequences that follow are stored as read.
   */
  private void loadEffectData() {
    byte[] data = new byte[4];
    int i = 0;
    DataInputStream stream = null;
    try {
      dataStream =
          getClass().getResourceAsStream("/data/other/effect.data");

      dataStream.read(data);
      byte[] buf = new byte[
          (new DataInputStream(new ByteArrayInputStream(data))
           .
           readInt()) - 4];

      new DataInputStream(dataStream).readFully(buf);
      dataStream.close();
      dataStream = null;

      stream = new DataInputStream(new ByteArrayInputStream(buf));

      buf = null;
    } catch (Exception _ex) {
      _ex.printStackTrace();
      stream = null;

      return;
    }


    int k = 0;
    int m = 0;

    try {
      GameData.effectData = new short[-stream.readShort()][][];

      for (k = 0; k < GameData.effectData.length; k++) {
        GameData.effectData[k] = new short[-stream.readShort()][5];
        for (m = 0; m < GameData.effectData[k].length; m++) {
          for (i = 0; i < GameData.effectData[k][m].length; i++) {
            GameData.effectData[k][m][i] = stream.readShort(); }

          for (int q = 0; q < GameData.partSheets[29].length; q++) {
            GameData.effectData[k][m][4] =
                (short)GameData.partSheets[29][q];
            if (GameData.effectData[k][m][0] <
                GameData.frameRects[GameData.effectData[k][m][4]].length)
              break;
            GameData.effectData[k][m][0] -=
                GameData.frameRects[GameData.effectData[k][m][4]].length;
          }
        }
      }

      GameData.effectSeqs = new short[-stream.readShort()][][];

      for (k = 0; k < GameData.effectSeqs.length; k++) {
        GameData.effectSeqs[k] = new short[-stream.readShort()][2];
        for (m = 0; m < GameData.effectSeqs[k].length; m++)
          for (i = 0; i < GameData.effectSeqs[k][m].length; i++) {
            GameData.effectSeqs[k][m][i] = stream.readShort(); }
      }
    }
    catch (IOException _ex) {
    }
  }

  /**
   * Same as loadEffectData but for props, splitting frames over the groups in
   * GameData.partSheets[30].
   */
  private void loadPropData() {
    byte[] data = new byte[4];
    int l = 0;
    DataInputStream stream = null;
    try {
      dataStream =
          getClass().getResourceAsStream("/data/other/prop.data");

      dataStream.read(data);
      byte[] buf = new byte[
          (new DataInputStream(new ByteArrayInputStream(data))
           .
           readInt()) - 4];

      new DataInputStream(dataStream).readFully(buf);
      dataStream.close();
      dataStream = null;

      stream = new DataInputStream(new ByteArrayInputStream(buf));

      buf = null;
    } catch (Exception _ex) {
      _ex.printStackTrace();
      stream = null;

      return;
    }


    int i = 0;
    int q = 0;

    try
    {
      GameData.propData = new short[-stream.readShort()][][];
      for (i = 0; i < GameData.propData.length; i++) {
        GameData.propData[i] = new short[-stream.readShort()][5];

        for (q = 0; q < GameData.propData[i].length; q++) {
          for (l = 0; l < GameData.propData[i][q].length; l++) {
            GameData.propData[i][q][l] = stream.readShort(); }

          for (int w = 0; w < GameData.partSheets[30].length; w++) {
            GameData.propData[i][q][4] =
                (short)GameData.partSheets[30][w];

            if (GameData.propData[i][q][0] <
                GameData.frameRects[GameData.propData[i][q][4]].length)
              break;
            GameData.propData[i][q][0] -=
                GameData.frameRects[GameData.propData[i][q][4]].length;
          }
        }
      }

      GameData.propSeqs = new short[-stream.readShort()][][];

      for (i = 0; i < GameData.propSeqs.length; i++) {
        GameData.propSeqs[i] = new short[-stream.readShort()][2];
        for (q = 0; q < GameData.propSeqs[i].length; q++)
          for (l = 0; l < GameData.propSeqs[i][q].length; l++) {
            GameData.propSeqs[i][q][l] = stream.readShort(); }
      }

    } catch (IOException _ex) {
    }
  }


	/*
	 * Holds the game's runtime state and the routines that fill it. Map and task tables are read from
	 * bundled binary resources into static GameData arrays, and progress and best times go to and from
	 * two RMS record stores. Both resource loaders share one layout: a 4-byte big-endian total length
	 * that counts itself, then nested blocks of 16-bit values, each block led by a short count, parsed
	 * from an in-memory copy. saveGame and loadSaveData are field-for-field mirrors, so their write
	 * and read orders must stay identical. updateSprite refreshes each unit's body and attack boxes
	 * from frame data, and spritesOverlap then tests those boxes.
	 */
	/**
	 * Game runtime state: data tables, persistence and helper utilities.
	 */

    /**
     * Rebuilds every map table from the single map resource; blocks are read strictly in file
     * order because each count is taken from the stream.
     */
    private void loadMapTables() {
        byte[] lengthBuf = new byte[4];
        // Clearing first means a missing resource leaves every table null rather than holding data
        // from an earlier load.
        GameData.mapRecords = null;
        GameData.layerFlags = null;
        GameData.mapLayers = null;
        GameData.mapExits = null;
        GameData.stageUnits = null;
        GameData.mapObjects = null;
        GameData.mapTriggers = null;
        DataInputStream dataIn;
        try {
            // getResourceAsStream returns null for a missing resource, so the following read
            // throws and the catch below returns early.
            dataStream = getClass().getResourceAsStream("/data/other/map.data");
            // The first four bytes hold the total length, header included
            dataStream.read(lengthBuf);
            DataInputStream lenStream = new DataInputStream(new ByteArrayInputStream(lengthBuf));
            // The header length includes its own four bytes, so a header value of 260 yields a
            // 256-byte body.
            byte[] data = new byte[lenStream.readInt() - 4];
            new DataInputStream(dataStream).readFully(data);
            dataStream.close();
            dataStream = null;
            // Parsing runs over a byte array so the resource stream can be closed before the
            // nested loops begin.
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            ex.printStackTrace();
            dataStream = null;
            return;
        }
        try {

            // One short count followed by count × 10 shorts; for example, a count of 3 consumes 30
            // shorts, which is 60 bytes.
            GameData.mapRecords = new short[dataIn.readShort()][10];
            for (int i = 0; i < GameData.mapRecords.length; i++) {
                for (int j = 0; j < GameData.mapRecords[i].length; j++) {
                    GameData.mapRecords[i][j] = dataIn.readShort();
                }
            }

            GameData.layerFlags = new short[dataIn.readShort()][5];
            for (int i = 0; i < GameData.layerFlags.length; i++) {
                for (int j = 0; j < GameData.layerFlags[i].length; j++) {
                    GameData.layerFlags[i][j] = dataIn.readShort();
                }
            }

            // Four levels deep: a layer count, then a per-layer row count, then a per-row entry
            // count, with every entry fixed at 6 shorts.
            GameData.mapLayers = new short[dataIn.readShort()][][][];
            for (int i = 0; i < GameData.mapLayers.length; i++) {
                GameData.mapLayers[i] = new short[dataIn.readShort()][][];
                for (int j = 0; j < GameData.mapLayers[i].length; j++) {
                    GameData.mapLayers[i][j] = new short[dataIn.readShort()][6];
                    for (int k = 0; k < GameData.mapLayers[i][j].length; k++) {
                        for (int l = 0; l < GameData.mapLayers[i][j][k].length; l++) {
                            GameData.mapLayers[i][j][k][l] = dataIn.readShort();
                        }
                    }
                }
            }

            // Each group carries its own entry count; every entry is 11 shorts.
            GameData.mapExits = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.mapExits.length; i++) {
                GameData.mapExits[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.mapExits[i].length; j++) {
                    GameData.mapExits[i][j] = new short[11];
                    for (int k = 0; k < GameData.mapExits[i][j].length; k++) {
                        GameData.mapExits[i][j][k] = dataIn.readShort();
                    }
                }
            }
            // The task block must still be consumed so the object and trigger blocks that follow
            // line up; the parsed result is dropped two steps later.
            GameData.stageUnits = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.stageUnits.length; i++) {
                GameData.stageUnits[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.stageUnits[i].length; j++) {
                    GameData.stageUnits[i][j] = new short[10];
                    for (int k = 0; k < GameData.stageUnits[i][j].length; k++) {
                        GameData.stageUnits[i][j][k] = dataIn.readShort();
                    }
                }
            }
            GameData.stageUnits = null;
            // Column 0 of each object is replaced by this table's entry at the raw value, so raw
            // values must lie in 0..13; anything else throws an index exception that the
            // IOException catch does not handle.
            byte[] tmp = new byte[]{8, 12, 47, 0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 12};

            GameData.mapObjects = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.mapObjects.length; i++) {
                GameData.mapObjects[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.mapObjects[i].length; j++) {
                    GameData.mapObjects[i][j] = new short[10];
                    for (int k = 0; k < GameData.mapObjects[i][j].length; k++) {
                        GameData.mapObjects[i][j][k] = dataIn.readShort();
                    }
                    // For example, a raw value of 0 is stored as 8.
                    GameData.mapObjects[i][j][0] = (short) tmp[GameData.mapObjects[i][j][0]];
                    // Column 3 becomes a 0/1 style value: any positive number becomes 1, while
                    // zero and negatives are kept.
                    if (GameData.mapObjects[i][j][3] > 0) {
                        GameData.mapObjects[i][j][3] = 1;
                    }
                }
            }

            GameData.mapTriggers = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.mapTriggers.length; i++) {
                GameData.mapTriggers[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.mapTriggers[i].length; j++) {
                    GameData.mapTriggers[i][j] = new short[10];
                    for (int k = 0; k < GameData.mapTriggers[i][j].length; k++) {
                        GameData.mapTriggers[i][j][k] = dataIn.readShort();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Replaces GameData.stageUnits with the tables for one task number, using the same header and
     * block layout as the map file; task 3 reads /data/task/t3.data.
     */
    private void loadTaskTables(int task) {
        byte[] lengthBuf = new byte[4];
        // Cleared first so that a failed open leaves stageUnits null.
        GameData.stageUnits = null;
        DataInputStream dataIn;
        try {
            dataStream = getClass().getResourceAsStream("/data/task/t" + task + ".data");
            dataStream.read(lengthBuf);
            DataInputStream lenStream = new DataInputStream(new ByteArrayInputStream(lengthBuf));
            byte[] data = new byte[lenStream.readInt() - 4];
            new DataInputStream(dataStream).readFully(data);
            dataStream.close();
            dataStream = null;
            dataIn = new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            ex.printStackTrace();
            dataStream = null;
            return;
        }
        try {
            // Same layout as the task block inside the map file: one outer count, then per-group
            // counts of 10-short entries.
            GameData.stageUnits = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.stageUnits.length; i++) {
                GameData.stageUnits[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.stageUnits[i].length; j++) {
                    GameData.stageUnits[i][j] = new short[10];
                    for (int k = 0; k < GameData.stageUnits[i][j].length; k++) {
                        GameData.stageUnits[i][j][k] = dataIn.readShort();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Recomputes a unit's body box (bodyLeft, bodyRight, bodyTop, bodyBottom) and attack box
     * (attackLeft, attackRight, attackTop, attackBottom) from its current frame, then derives
     * per-frame flags. A negative unitIndex stops after the delay update; otherwise the player is
     * also read, so it must be non-null.
     */
    private void updateSprite(Unit spr, int unitIndex) {
        Unit player_ = player;
        if (!spr.active) {
            return;
        }
        // Column 0 of the frame entry for this type, state and frame is the index into the box
        // tables.
        short frame = GameData.npcSequences[spr.unitType][spr.state][spr.frameIndex][0];
        // Direction 0 adds the offsets; direction 1 mirrors around posX by negating them and
        // swapping the sides so left stays below right. Offsets -8..12 at posX 100 give 92..112 or
        // 88..108. Any other dirIndex keeps the previous x edges.
        if (spr.dirIndex == 0) {
            spr.bodyLeft = spr.x + GameData.npcBodyBoxes[spr.unitType][frame][0];
            spr.bodyRight = spr.x + GameData.npcBodyBoxes[spr.unitType][frame][2];
            spr.attackLeft = spr.x + GameData.npcAttackBoxes[spr.unitType][frame][0];
            spr.attackRight = spr.x + GameData.npcAttackBoxes[spr.unitType][frame][2];
        } else if (spr.dirIndex == 1) {
            spr.bodyLeft = spr.x - GameData.npcBodyBoxes[spr.unitType][frame][2];
            spr.bodyRight = spr.x - GameData.npcBodyBoxes[spr.unitType][frame][0];
            spr.attackLeft = spr.x - GameData.npcAttackBoxes[spr.unitType][frame][2];
            spr.attackRight = spr.x - GameData.npcAttackBoxes[spr.unitType][frame][0];
        }
        // Vertical edges are never mirrored.
        spr.bodyTop = spr.y + GameData.npcBodyBoxes[spr.unitType][frame][1];
        spr.bodyBottom = spr.y + GameData.npcBodyBoxes[spr.unitType][frame][3];
        spr.attackTop = spr.y + GameData.npcAttackBoxes[spr.unitType][frame][1];
        spr.attackBottom = spr.y + GameData.npcAttackBoxes[spr.unitType][frame][3];

        // 点是否在屏幕内（含32像素边距）
        spr.onScreen = inRect(spr.x + this.cameraX, spr.y + this.cameraY, -32, -32, screenWidth + 32, screenHeight + 32);

        // enteredArea latches: this method sets it but never clears it.
        if (!spr.enteredArea && spr.team == 2) {
            // 队伍2的单位进入裁剪区域后进入显示状态
            spr.enteredArea = inRect(spr.x, spr.y, walkMinX, walkMinY, walkMaxX, walkMaxY);
        }

        // hasAttackBox needs an attack box with nonzero width and height, and hasBodyBox needs the
        // same of the body box; spritesOverlap requires both.
        spr.hasAttackBox = spr.attackTop != spr.attackBottom && spr.attackLeft != spr.attackRight;
        spr.hasBodyBox = spr.bodyLeft != spr.bodyRight && spr.bodyTop != spr.bodyBottom;

        // A comboIndex of -1 leaves hitDamage unchanged.
        if (spr.comboIndex != -1) {
            spr.hitDamage = damageTable[spr.unitType][spr.comboIndex];
        }
        // Negative unitIndex applies only the delay rules. State 11 triples column 2, so a value of
        // 4 gives 12 ticks; state 14 uses grabDamage.
        if (unitIndex < 0) {
            if (spr.state == 11) {
                spr.hitDamage = 3 * damageTable[spr.unitType][2];
            } else if (spr.state == 14) {
                spr.hitDamage = grabDamage[spr.unitType];
            }
            return;
        }
        // Integer division runs first: maxHitPoints 23 gives 23/5 = 4, times 2 = 8, so weakened is
        // set below 8 rather than 9.2. It is never cleared here.
        if (!spr.weakened && spr.hitPoints < spr.maxHitPoints / 5 * 2) {
            spr.weakened = true;
        }
        // Requires a listed state, a dirIndex different from the player's, and stepIndex inside
        // the half-open window [lo, hi) taken from stepWindows for this type against the player's
        // type.
        spr.grabbable = containsValue(spr.state, attackStates) && spr.dirIndex != player_.dirIndex && spr.stepIndex >= GameData.stepWindows[spr.unitType][player_.unitType][0] && spr.stepIndex < GameData.stepWindows[spr.unitType][player_.unitType][1];
        // The threshold is one fifth of maxHitPoints after truncation, for example 4 when maxHitPoints is
        // 23.
        if (!spr.hurt && spr.hitPoints < spr.maxHitPoints / 5) {
            spr.behaviour = 17;
        }


        // Only team-2 units in state 13 whose dirIndex differs from the player's are marked
        // blocked.
        spr.blocked = spr.state == 13 && spr.dirIndex != player_.dirIndex && spr.team == 2;
    }

    /**
     * Inclusive on every edge, so a point exactly at maxX or maxY counts as inside.
     */
    public boolean inRect(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Strict comparisons: rectangles that only touch, such as right1 == left2, do not overlap.
     */
    public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return (left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2);
    }

    /**
     * Tests spr1's attack box against spr2's body box, so argument order matters, and both units
     * need fresh boxes from updateSprite.
     */
    private boolean spritesOverlap(Unit spr1, Unit spr2) {
        return spr1.hasAttackBox && spr2.hasBodyBox && rectsOverlap(spr1.attackLeft, spr1.attackTop, spr1.attackRight, spr1.attackBottom, spr2.bodyLeft, spr2.bodyTop, spr2.bodyRight, spr2.bodyBottom);
    }

    /**
     * A linear scan; a null or empty list gives false.
     */
    public boolean containsValue(int value, int[] candidates) {
        if (candidates == null) {
            return false;
        }
        for (int i = 0; i < candidates.length; i++) {
            if (value == candidates[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null unit is ignored. itemActorIndex keeps only the low byte of reachableActor, so 300 becomes 44.
     */
    public void equipWeapon(Unit unit, int weaponKind) {
        if (unit == null) {
            return;
        }
        unit.behaviour = 20;
        unit.baseState = 12;
        unit.itemActorIndex = (byte) reachableActor;
        unit.equipKind = (byte) weaponKind;
    }

    /**
     * Changes state first, then gives each cell nextRandom() modulo 3; random must already be
     * assigned, since it starts null.
     */
    public void startSlotMachine() {
        changeState(24, 2);
        for (int i = 0; i < reelSymbols[0].length; i++) {
            reelSymbols[0][i] = nextRandom() % 3;
            reelSymbols[1][i] = nextRandom() % 3;
            reelSymbols[2][i] = nextRandom() % 3;
            reelSymbols[3][i] = nextRandom() % 3;
            reelSymbols[4][i] = nextRandom() % 3;
        }
        betIndex = 0;
        resultCode = 0;
        lastMissionIndex = 0;
        slotFocusRow = 0;
        pendingScore = 0;
        weaponIndex = 0;
        // Cursor, result and score counters are cleared so that a new round starts from zero.
        isActive = false;
    }

    /**
     * Moves pendingScore into gold and zeroes it, so a second call adds nothing. The map buffers
     * are dropped before saveProgress and the screen callback run.
     */
    public void commitScore() {
        gold += pendingScore;
        pendingScore = 0;
        mapTiles2 = null;
        mapMeta = null;
        flags = null;
        saveProgress();
        callback.collectGarbage();
        changeState(5, 2);
    }

    /**
     * Reads bestTimes.length big-endian ints from record 1. If the data runs short, entries read
     * so far keep their new values and the rest keep the old ones.
     */
    private void loadBestTimes() {
        try {
            saveStore = RecordStore.openRecordStore("UFODX", true);
            byte[] data = new byte[saveStore.getRecordSize(1)];
            data = saveStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (int i = 0; i < this.bestTimes.length; i++) {
                this.bestTimes[i] = dis.readInt();
            }
            dis.close();
            bais.close();
        } catch (Exception e) {
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads fields in exactly the order saveGame writes them; any exception stops reading, leaving
     * the fields already read updated and the rest untouched.
     */
    private void loadSaveData() {
        try {
            mainStore = RecordStore.openRecordStore("UFO", true);
            byte[] data = new byte[mainStore.getRecordSize(1)];
            data = mainStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            savedHp = dis.readInt();
            gold = dis.readInt();
            coins = dis.readInt();
            ammoForm1 = dis.readByte();
            ammoForm6 = dis.readByte();
            ammoForm7 = dis.readByte();
            savedUnitType = dis.readInt();
            savedAltKind = dis.readInt();
            expEarned = dis.readInt();
            savedX = dis.readInt();
            savedY = dis.readInt();
            // stageToLoad and savedStage both take the same stored value.
            stageToLoad = savedStage = dis.readInt();
            currentRoom = dis.readInt();
            stageVariant = dis.readByte();
            modeFlag = dis.readByte();
            for (int i = 0; i < missionWins.length; i++) {
                missionWins[i] = dis.readInt();
            }
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = dis.readInt();
                // Negative stored skill levels are clamped to 0.
                if (skillLevels[i] < 0) {
                    skillLevels[i] = 0;
                }
            }
            missionDifficulty = dis.readByte();
            goldEarned = dis.readInt();
            goldSpent = dis.readInt();
            caseFlag = dis.readBoolean();
            finished2 = dis.readBoolean();
            for (int i = 0; i < guideRuns.length; i++) {
                guideRuns[i] = dis.readInt();
            }
            for (int i = 0; i < difficultyWins.length; i++) {
                difficultyWins[i] = dis.readInt();
            }
            for (int i = 0; i < itemLevels.length; i++) {
                itemLevels[i] = dis.readInt();
                if (itemLevels[i] < 0) {
                    itemLevels[i] = 0;
                }
            }
            // Runs only after the cell, skill and item arrays have been filled from the record.
            refreshMissionStatus();
            // Caps are derived from skill levels: skillLevels[4] = 3 gives 6 + 6 = 12. This needs
            // skillLevels to have at least 19 entries and itemLevels at least 2.
            ammoMaxForm1 = (byte) (6 + skillLevels[4] * 2);
            ammoMaxForm6 = (byte) (8 + skillLevels[16] * 2);
            ammoMaxForm7 = (byte) (25 + skillLevels[18] * 2);
            // A positive item level overrides the counter cap, so itemLevels[1] = 2 gives 22, and
            // ammoForm1 is lowered to the cap when it is higher.
            if (itemLevels[1] > 0) {
                ammoMaxForm1 = (byte) (14 + itemLevels[1] * 4);
                if (ammoForm1 > ammoMaxForm1) {
                    ammoForm1 = ammoMaxForm1;
                }
            }
            // These trailing fields come after the item levels in the record, matching saveGame's
            // tail.
            for (int i = 0; i < arenaProgress.length; i++) {
                arenaProgress[i] = dis.readInt();
            }
            arenaTiersOpen = dis.readInt();
            enemyLevel = dis.readInt();
            boardPage = dis.readInt();
            bonusAwarded = dis.readBoolean();
            muted2 = dis.readBoolean();
            dis.close();
            bais.close();
        } catch (Exception e) {
        } finally {
            try {
                mainStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * On an empty store it adds a one-byte placeholder so record 1 exists for later setRecord
     * calls, then resets defaults and writes the main game data. hasRecord reports whether data
     * was already present.
     */
    private void initStatsStore() {
        try {
            saveStore = RecordStore.openRecordStore("UFODX", true);
            if (saveStore.getNumRecords() <= 0) {
                saveStore.addRecord(new byte[]{0}, 0, 1);
                resetDefaults();
                saveGame();
                hasRecord = false;
            } else {
                hasRecord = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * The same first-run pattern for the main store: the placeholder becomes record 1, which
     * saveGame overwrites immediately.
     */
    private void initSaveStore() {
        try {
            mainStore = RecordStore.openRecordStore("UFO", true);
            if (mainStore.getNumRecords() <= 0) {
                byte[] tmp = new byte[]{0};
                mainStore.addRecord(tmp, 0, tmp.length);

                resetDefaults();
                saveGame();
                hasRecord = false;
            } else {
                hasRecord = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                mainStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Arrays are reallocated fresh, but arenaProgress is zeroed in place, so it must already be
     * allocated. stageIndex is set too, because saveGame copies it into savedStage.
     */
    public void resetDefaults() {
        savedHp = 1000;
        gold = 500;
        coins = 0;
        ammoForm1 = 6;
        ammoForm6 = 8;
        ammoForm7 = 25;
        savedUnitType = 0;
        savedAltKind = 6;
        expEarned = 0;
        savedX = 98;
        savedY = 148;
        savedStage = 61;
        stageIndex = 61;
        currentRoom = -1;
        stageVariant = 1;
        modeFlag = 0;
        missionWins = null;
        missionWins = new int[63];
        for (int i = 0; i < missionWins.length; i++) {
            missionWins[i] = -1;
        }
        skillLevels = null;
        skillLevels = new int[20];
        itemLevels = null;
        itemLevels = new int[8];
        missionDifficulty = 0;
        goldEarned = 0;
        goldSpent = 0;
        caseFlag = false;
        finished2 = false;
        guideRuns = null;
        guideRuns = new int[9];
        difficultyWins = null;
        // Three timers per cell: 63 × 3 = 189 ints.
        difficultyWins = new int[missionWins.length * 3];
        for (int i = 0; i < this.arenaProgress.length; i++) {
            this.arenaProgress[i] = 0;
        }
        this.arenaTiersOpen = 0;
        this.enemyLevel = 0;
        this.boardPage = 0;
        this.bonusAwarded = false;
    }

    /**
     * Overwrites record 1 with all best times; record 1 must exist, otherwise setRecord throws and
     * the message is printed.
     */
    private void saveBestTimes() {
        try {
            saveStore = RecordStore.openRecordStore("UFODX", true);
            byte[] data = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < this.bestTimes.length; i++) {
                dos.writeInt(this.bestTimes[i]);
            }
            data = baos.toByteArray();
            saveStore.setRecord(1, data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(e.toString()).toString());
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Serializes the whole progress record into record 1 of the main store; the order here defines
     * the layout loadSaveData reads.
     */
    private void saveGame() {
        try {
            mainStore = RecordStore.openRecordStore("UFO", true);
            byte[] data = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // When a player exists, its live values replace the stored money, level, stage and
            // position before writing.
            if (player != null) {

                savedHp = player.hitPoints;
                savedUnitType = player.unitType;
                savedAltKind = player.altKind;
                savedX = player.x;
                savedY = player.y;
            }
            // savedStage is always refreshed from stageIndex, overriding any value read earlier.
            savedStage = stageIndex;
            dos.writeInt(savedHp);
            // Negative gold is clamped to 0, and the field itself keeps the clamped value.
            if (gold < 0) {
                gold = 0;
            }
            dos.writeInt(gold);
            dos.writeInt(coins);
            dos.writeByte(ammoForm1);
            dos.writeByte(ammoForm6);
            dos.writeByte(ammoForm7);
            dos.writeInt(savedUnitType);
            dos.writeInt(savedAltKind);
            dos.writeInt(expEarned);
            dos.writeInt(savedX);
            dos.writeInt(savedY);
            dos.writeInt(savedStage);
            dos.writeInt(currentRoom);
            dos.writeByte(stageVariant);
            dos.writeByte(modeFlag);
            // Arrays are written with no length prefix, so loading depends on the arrays having
            // the same lengths then.
            for (int i = 0; i < missionWins.length; i++) {
                dos.writeInt(missionWins[i]);
            }
            for (int i = 0; i < skillLevels.length; i++) {
                dos.writeInt(skillLevels[i]);
            }
            dos.writeByte(missionDifficulty);
            dos.writeInt(goldEarned);
            dos.writeInt(goldSpent);
            dos.writeBoolean(caseFlag);
            dos.writeBoolean(finished2);
            for (int i = 0; i < guideRuns.length; i++) {
                dos.writeInt(guideRuns[i]);
            }
            for (int i = 0; i < difficultyWins.length; i++) {
                dos.writeInt(difficultyWins[i]);
            }
            for (int i = 0; i < itemLevels.length; i++) {
                dos.writeInt(itemLevels[i]);
            }

            for (int i = 0; i < this.arenaProgress.length; i++) {
                dos.writeInt(this.arenaProgress[i]);
            }
            dos.writeInt(this.arenaTiersOpen);
            dos.writeInt(this.enemyLevel);
            dos.writeInt(this.boardPage);
            dos.writeBoolean(this.bonusAwarded);
            dos.writeBoolean(this.muted2);
            data = baos.toByteArray();
            mainStore.setRecord(1, data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println("rms_Write_RMS have error." + e.toString());
        } finally {
            try {
                mainStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Translates k through toSlotIndex and returns -1 for unmapped keys instead of indexing
     * attackReactions.
     */
    public byte hitReaction(int attackerType, int attackState) {
        byte slot = toSlotIndex(attackState);
        if (slot == -1) {
            return -1;
        }
        return attackReactions[attackerType][slot];
    }

    /**
     * Maps 8..11 to slots 0..3 and 14, 15 to slots 4, 5; 12, 13 and every other value give -1.
     */
    public byte toSlotIndex(int unitState) {
        switch (unitState) {
            case 8:
                return 0;
            case 9:
                return 1;
            case 10:
                return 2;
            case 11:
                return 3;
            case 14:
                return 4;
            case 15:
                return 5;
        }
        return -1;
    }

    public int nextRandom() {
        return abs(random.nextInt());
    }

    /**
     * k must be nonzero or the modulo throws ArithmeticException.
     */
    public int randomOffset(int base, int range) {
        return base + nextRandom() % range;
    }

    /**
     * For example, 10 + 4 × 3 = 22.
     */
    public int scaledOffset(int base, int steps, int stepSize) {
        return base + steps * stepSize;
    }

    /**
     * Replaces every slot with a new Cycler marked ended; cyclers must already be allocated, and
     * its length is unchanged.
     */
    public void clearEffectSlots() {
        for (int j = 0; j < this.cyclers.length; j++) {
            cyclers[j] = null;
            this.cyclers[j] = new Cycler();
            this.cyclers[j].ended = true;
        }
    }


	/*
	 * Holds the shared game state and runs the per-frame rules for fades, hit effects, the input
	 * queue, unlockable cells, room scripts and cut-scenes. A room script is loaded into the
	 * scriptConditions/scriptArgs/scriptValues slots by loadMissionRules. checkMissionRange starts and stops it as
	 * stageIndex enters or leaves the room's roomStages range. updateMission then tests the script's
	 * conditions every frame and sets levelMode, which drives an 80-frame ending countdown. Cut-scenes
	 * run through startSequence and loadScene, then updateSceneFrame each frame, and finishScene
	 * returns to the screen saved in sceneReturnScreen.
	 */

	/**
	 * Clamps attackState to 8..10 so each attackerType owns three consecutive hitEffects entries:
	 * attackerType 2 with attackState 12 becomes 10 and reads entry 2*3+2 = 8.
	 */
	public void spawnHitEffect(int attackerType, int attackState, int kind, int x, int y, int dir) {
		if (attackState > 10) {
			attackState = 10;
		}
		if (attackState < 8) {
			attackState = 8;
		}
		int offset = 0;
		// 13号特效附带随机纵向偏移
		if (GameData.hitEffects[attackerType * 3 + attackState - 8] == 13) {
			// nextInt() can be negative, so the offset ranges from -9 to 9.
			offset = random.nextInt() % 10;
		}
		// For kind 6 the chosen effect id is lowered by 3.
		cyclers[findFreeEffectSlot()].init(GameData.hitEffects[attackerType * 3 + attackState - 8] - (kind == 6 ? 3 : 0), 0, x, y + offset, 1, dir, 2);
	}

	/**
	 * Fading from 3 to 0 takes three calls to reach the target, and the fourth call clears fading.
	 */
	public void updateFade() {
		if (fading) {
			if (fadeCurrent > fadeTarget) {
				fadeCurrent--;
			} else if (fadeCurrent < fadeTarget) {
				fadeCurrent++;
			} else {
				fading = false;
			}
		}
	}

	/**
	 * The first argument becomes the current level and the second the target; equal values leave
	 * fading off.
	 */
	public void setFade(int fromLevel, int toLevel) {
		fadeCurrent = (byte) fromLevel;
		fadeTarget = (byte) toLevel;
		fading = fromLevel == toLevel ? false : true;
	}

	/**
	 * Returns one less than the index of the first threshold above expEarned. With thresholds {0,
	 * 100, 300}, 150 stops at index 2 and gives 1; a value below the first threshold gives -1, and
	 * a value past every threshold gives 4.
	 */
	public int expLevel() {
		for (int i = 0; i < GameData.expThresholds.length; i++) {
			if (expEarned < GameData.expThresholds[i]) {
				return i - 1;
			}
		}
		return 4;
	}

	public void advanceCycleSlots() {
		if (cycleSlots != null) {
			for (int i = 0; i < cycleSlots.length; i++) {
				cycleSlots[i].advance();
			}
		}

	}

	/**
	 * Reads a resource in 10 KB chunks, decodes it as UTF-8 and splits it into lines; a missing
	 * resource or an exception leaves the text empty.
	 */
	public String[] readTextLines(String source) {
		String text = "";
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] chunk = new byte[1024 * 10];

		try {
			if ((is = getClass().getResourceAsStream(source)) != null) {
				int readCount = 0;
				while ((readCount = is.read(chunk)) > 0) {
					dos.write(chunk, 0, readCount);
				}

				byte[] bytes = baos.toByteArray();
				text = new String(bytes, 0, bytes.length, "UTF-8");

				is.close();
			}

			dos.close();
			baos.close();
			is = null;
		} catch (Exception e) {
			System.out.println("getTextByUTF Error:" + e.toString());
		} finally {
			is = null;
		}
		Vector lines = new Vector();

		// 按换行拆分，每行去掉换行前的一个字符
		int index = 0;
		int newindex = 0;
		newindex = text.indexOf("\n", index + 1);
		while (newindex != -1) {
			// Drops the character just before each newline, such as the carriage return of CRLF
			// text.
			lines.addElement(text.substring(index, newindex - 1));
			// index moves onto the newline itself, so every later piece starts with it; the loop
			// below strips it. For "ab\r\ncd" this yields "ab" and "cd".
			index = newindex;
			newindex = text.indexOf("\n", index + 1);

		}
		lines.addElement(text.substring(index, text.length()));
		String result[];
		result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
			if (result[i].length() != 0) {
				if (result[i].charAt(0) == '\n') {
					result[i] = result[i].substring(1);
				}
			}
		}
		return result;
	}

	/**
	 * Runs unlockMissions first so unlock changes show. Each cell gets 0 when negative and 1 otherwise,
	 * 3 for a positive kind-1 cell, 4 for a negative kind-4 cell, and 2 for currentRoom over
	 * everything else.
	 */
	public void refreshMissionStatus() {
		unlockMissions();
		missionStatus = null;
		// Sized from cellKinds but indexed over missionWins, so missionWins must be no longer than
		// cellKinds.
		missionStatus = new byte[GameData.cellKinds.length];
		for (int i = 0; i < missionStatus.length; i++) {
			missionStatus[i] = GameData.cellKinds[i];
		}

		for (int i = 0; i < missionWins.length; i++) {
			if (missionWins[i] < 0) {
				missionStatus[i] = 0;
			}
			if (missionWins[i] >= 0) {
				missionStatus[i] = 1;
			}

			switch (GameData.cellKinds[i]) {
			case 1: {
				if (missionWins[i] > 0) {
					missionStatus[i] = 3;
				}
			}
				break;
			case 4: {
				if (missionWins[i] < 0) {
					missionStatus[i] = 4;
				}
			}
				break;
			}
			if (i == currentRoom) {
				missionStatus[i] = 2;
			}
		}
	}

	/**
	 * Unlocks negative cells whose coin requirement, read at stride 4 in GameData.missionRewards, is
	 * met; cells up to index 8 open straight to 0.
	 */
	public void unlockMissions() {
		showBest = false;
		int levelID = 1;
		for (int i = 0; i < GameData.cellKinds.length; i++) {
			if (GameData.cellKinds[i] == 1 && missionWins[i] <= 0) {
				levelID = 0;
				break;
			}

		}
		for (int i = 0; i < missionWins.length; i++) {
			if (missionWins[i] < 0 && coins >= GameData.missionRewards[i * 4]) {
				if (i - 8 <= 0) {
					missionWins[i] = 0;
				}
				if (GameData.cellKinds[i] == 0) {
					showBest = true;
				}
				// A kind-1 cell at index 9 or more also needs the coins of cell i-7. If the seven
				// cells before it are all non-positive and cell i-9 is positive, cells i-7..i and
				// i+1 are reset to 0.
				if (GameData.cellKinds[i] == 1 && i - 9 >= 0
						&& coins >= GameData.missionRewards[(i - 7) * 4]) {
					if (missionWins[i - 1] <= 0 && missionWins[i - 2] <= 0
							&& missionWins[i - 3] <= 0
							&& missionWins[i - 4] <= 0
							&& missionWins[i - 5] <= 0
							&& missionWins[i - 6] <= 0
							&& missionWins[i - 7] <= 0
							&& missionWins[i - 9] > 0) {
						for (int j = 0; j < 8; j++) {
							missionWins[i - j] = 0;
						}
						missionWins[i + 1] = 0;
					}

					missionWins[i] = 0;
					// The cell stays open only when cell i-9 and the seven before it are all
					// positive, which also sets showBest; otherwise it goes back to -1.
					if (missionWins[i - 9] > 0 && missionWins[i - 1] > 0
							&& missionWins[i - 2] > 0 && missionWins[i - 3] > 0
							&& missionWins[i - 4] > 0 && missionWins[i - 5] > 0
							&& missionWins[i - 6] > 0 && missionWins[i - 7] > 0) {
						showBest = true;
					} else {
						missionWins[i] = -1;
					}
				}
				// Cell 7 is locked again unless cells 0..6 are all positive.
				if (i == 7 && (missionWins[i - 1] <= 0 || missionWins[i - 2] <= 0
						|| missionWins[i - 3] <= 0
						|| missionWins[i - 4] <= 0
						|| missionWins[i - 5] <= 0
						|| missionWins[i - 6] <= 0
						|| missionWins[i - 7] <= 0)) {
					missionWins[i] = -1;
				}
			}
		}
	}

	/**
	 * Order matters: saved data and the level load before initTables, and updateStats must fill
	 * hpTable before the player's hold values are read from it.
	 */
	public void startFromSave() {
		loadSaveData();
		loadBestTimes();

		clearMessageQueue();
		enemies = null;
		loadLevel(savedStage);
		caseFlag = true;
		fillIndex = 0;
		initTables();
		rating = 0;
		expEarned = 0;
		player = null;
		player = new Unit();
		ready = true;
		stageEndTimer = 0;
		for (int i = 0; i < boostSlots.length; i++) {
			boostSlots[i] = -1;

		}
		player.init(0, 0, 1, 0, 0, 100, 100);
		updateStats();
		player.maxHitPoints = hpTable[0];
		// money is capped at hpTable[0] and a non-positive value means a full start. With
		// hpTable[0] = 100, money 130 becomes 100 and money 0 also gives 100.
		if (savedHp > hpTable[0]) {
			savedHp = hpTable[0];
		}
		player.hitPoints = (savedHp <= 0) ? hpTable[0] : savedHp;
		player.x = savedX;
		player.y = savedY;
		savedHp = player.hitPoints;
		// Keeps the player at least 20 pixels inside either edge of mapWidth.
		if (player.x < 20) {
			player.x = 20;
			player.dirIndex = 1;
		}
		if (player.x > mapWidth - 20) {
			player.x = mapWidth - 20;
			player.dirIndex = 0;
		}
		player.unitType = (byte) savedUnitType;
		player.altKind = (byte) savedAltKind;
		player.defaultKind = (byte) savedAltKind;

		ready = true;
		stageEndTimer = 0;
		player.dirIndex = 0;

		eventState = -1;
	}

	public void showHudMessage(byte messageId) {
		hudMessage = messageId;
		hudMessageTimer = 0;
	}

	/**
	 * Stores the input in the first free slot unless it equals the previous slot's value, so
	 * repeats collapse. With a full queue the input is dropped. {3,-1,-1} ignores another 3 but
	 * becomes {3,4,-1} on 4.
	 */
	public void queueMessage(int messageId) {

		for (int i = 0; i < messageQueue.length; i++) {
			if (messageQueue[i] >= 0) {
				continue;
			}
			if (i == 0) {
				messageQueue[i] = (byte) messageId;
			} else if (i > 0 && messageQueue[i - 1] != messageId) {
				messageQueue[i] = (byte) messageId;
			}
			break;
		}

	}

	public void clearMessageQueue() {
		for (int i = 0; i < messageQueue.length; i++) {
			messageQueue[i] = -1;
		}
		hudMessage = -1;
	}

	/**
	 * A negative index keeps the previous script. Each definition is a list of (slot, C value, B
	 * value) triples: {6, 0, 12} enables slot 6, and updateMission then ends the room when
	 * previousScreen reaches 12.
	 */
	public void loadMissionRules(int missionIndex) {
		if (missionIndex < 0) {
			return;
		}

		levelMode = 0;
		scriptTimer = 0;

		goalProgress = 0;

		scriptConditions = null;
		scriptArgs = null;
		scriptValues = null;

		scriptConditions = new boolean[18];

		scriptArgs = new int[18];

		scriptValues = new int[18];
		// 每条记录为 (条件编号, 参数C, 参数B) 三元组
		for (int i = 0; i < roomScripts[missionIndex].length; i += 3) {
			scriptConditions[roomScripts[missionIndex][i]] = true;
			scriptValues[roomScripts[missionIndex][i]] = roomScripts[missionIndex][i + 1];
			scriptArgs[roomScripts[missionIndex][i]] = roomScripts[missionIndex][i + 2];
		}

	}

	public void startMission() {
		if (scriptConditions[12]) {
		}
		// Restarts the level except in room 7 when roomStages[14] is 35.
		if (currentRoom != 7 || roomStages[14] != 35) {
			saveProgress();
		}

		inMission = true;

		roomMusic = roomMusicChoices[0][randomOffset(0, 2)];

		sceneAfterLoad = 4;
		stageToLoad = savedStage;
		changeState(19, 2);
	}

	/**
	 * bonusStats[3] and [4] hold the extra over the base from the difficulty rate: base 200 at
	 * rate 150 gives 200*150/100-200 = 100, with integer division. Slot [5] is zero for rooms up
	 * to 8 and [6] is half of [2] only with hasBonus. Coins receive only [6], while total
	 * experience receives the sum in [7].
	 */
	public void payMissionReward() {
		if (scriptConditions[10]) {
			ammoForm1 = ammoMaxForm1;
			ammoForm6 = ammoMaxForm6;
			ammoForm7 = ammoMaxForm7;
		}

		changeState(11, 2);
		bossActive = true;
		if (bossActive) {
			bonusStats = new int[9];
			bonusStats[0] = missionDifficulty;

			bonusStats[1] = GameData.missionRewards[currentRoom * 4 + 2];
			bonusStats[2] = GameData.missionRewards[currentRoom * 4 + 3];

			bonusStats[3] = bonusStats[1] * GameData.difficultyRates[missionDifficulty] / 100
					- bonusStats[1];

			bonusStats[4] = bonusStats[2] * GameData.difficultyRates[missionDifficulty] / 100
					- bonusStats[2];
			bonusStats[5] = bonusStats[2] * GameData.depositRefundRates[missionDifficulty]
					/ 100;
			if (currentRoom <= 8) {
				bonusStats[5] = 0;
			}
			if (hasBonus) {
				bonusStats[6] = bonusStats[2] / 2;
			} else {
				bonusStats[6] = 0;
			}

			bonusStats[7] = bonusStats[2] + bonusStats[4] + bonusStats[5] + bonusStats[6];

			coins += bonusStats[6];

			gold += bonusStats[7];

			int index = currentRoom;
			currentRoom = -1;
			expEarned = 0;
			rating = 0;
			currentRoom = index;

		}

		inMission = false;
	}

	/**
	 * Called each frame. Once levelMode exceeds 1 it runs an 80-frame countdown, and then the
	 * script conditions decide a win (levelMode 2) or a loss (levelMode 3).
	 */
	public void updateMission()
	{
		if (dialogTargetActive && dialogId >= 0 && dialogId < GameData.dialogs.length && GameData.dialogs[this.dialogId][2] == 2) {
			if (isAreaClear()) {

				showDialog();
			}
		}
		if (levelMode > 1 && ready) {
			ready = false;

			stageEndTimer = 80;
			enemiesAlerted = false;

			pauseFlag = false;
		}
		if (!ready) {
			if (stageEndTimer > 0) {
				stageEndTimer--;
				// Sixteen frames into the countdown, input 3 is queued for a win and input 4
				// otherwise.
				if (stageEndTimer == 64) {
					if (levelMode == 2) {

						queueMessage(3);

					}
					else {

						queueMessage(4);
					}
				}
				return;
			} else {

				ready = true;
				if (levelMode == 2) {
					// A win raises the room's cell value and the room/difficulty counter, applies
					// the bonus, refreshes cells and may start a room-specific sequence before
					// leaving the room.
					missionWins[currentRoom]++;
					difficultyWins[currentRoom * 3 + missionDifficulty]++;

					payMissionReward();
					refreshMissionStatus();
					if (currentRoom == 7) {
						startSequence(1);
					}
					else if (currentRoom == 16) {
						startSequence(3);
					}
					else if (currentRoom == 25) {
						startSequence(5);
					}
					else if (currentRoom == 34) {
						startSequence(26);
					}
					else if (currentRoom == 43) {
						startSequence(8);
					}
					else if (currentRoom == 52) {
						startSequence(10);
					}
					else if (currentRoom == 61) {
						startSequence(12);
					}

					currentRoom = -1;
				} else if (levelMode == 3) {
					failMission();
					sceneAfterLoad = 5;
					loadBaseStage();
					changeState(19, 5);
					// A loss puts the player back at the position kept by moveToBaseAndSetReturn, clamped 20
					// pixels inside the bounds.
					player.x = returnX;
					player.y = returnY;
					if (player.x < 20) {
						player.x = 20;
						player.dirIndex = 1;
					}
					if (player.x > mapWidth - 20) {
						player.x = mapWidth - 20;
						player.dirIndex = 0;
					}

				}

				return;
			}
		}

		if (scriptConditions[6] && previousScreen == scriptArgs[6]) {
			levelMode = 2;
			return;
		}
		if (scriptConditions[1]) {
			// Timer condition: scriptValues[1] = 3 counts down 2, 1, 0 and -1, so the fourth frame ends
			// the room, as a win only if slot 15 is set.
			scriptValues[1]--;
			if (scriptValues[1] < 0) {
				levelMode = (byte) (scriptConditions[15] ? 2 : 3);
				return;
			}
		}
		// 是否在结束范围
		if (sceneTicks > 20 && scriptConditions[7]
				&& stageIndex == roomStages[1 + 2 * currentRoom]) {
			levelMode = 2;
			return;
		}
		// 是否在结束范围
		if (stageIndex == roomStages[1 + 2 * currentRoom]) {
			if (scriptConditions[0] && isAreaClear()) {
				levelMode = 2;
				return;
			}
			else if (scriptConditions[3] && isAreaClear()) {
				levelMode = 2;
				return;
			}
			else if (scriptConditions[16]) {
				boolean bKilled = true;

				// Only the first scriptValues[16] entries of enemies are checked. Blocked ones are
				// forced to status 4 and their stage data is updated, and the room is won when all
				// have status 4.
				for (int i = 0; i < scriptValues[16]; i++) {
					if (enemies[i].aiMode != 4 && enemies[i].blocked) {
						enemies[i].aiMode = 4;
						GameData.stageUnits[stageIndex][i][5] = 13;
					}
					if (enemies[i].aiMode != 4) {
						bKilled = false;
					}
				}
				if (bKilled) {
					levelMode = 2;
				}
			}
			if (scriptConditions[9]) {
				if (isAreaClear()) {
					levelMode = 3;
				} else {
					int liveCount = 0;
					int liveOfType = 0;
					for (int i = 0; i < enemies.length; i++) {
						if (enemies[i].hitPoints > 0) {
							liveCount++;
							if (scriptArgs[9] == enemies[i].unitType) {
								liveOfType++;
							}
						}
					}
					// With one holder left, the room is won if it has unit type scriptArgs[9] and
					// lost otherwise; a clear area is also a loss.
					if (liveCount == 1 && liveOfType != 1) {
						levelMode = 3;
					}
					if (liveCount == 1 && liveOfType == 1) {
						levelMode = 2;
					}

				}
				return;
			}
			else if (autoTarget) {
				this.exitsOpen = false;
			} else if (!scriptConditions[6] && !scriptConditions[5]
					&& !scriptConditions[14]
					&& levelMode != 2
			) {
				if (isAreaClear()) {
					levelMode = 3;
					return;
				}
			}

		}

		if (scriptConditions[17]) {
		}
	}

	public void loadBaseStage() {
		stageToLoad = 60;
		savedStage = 60;

		loadLevel(60);
		player.x = 60;
		player.y = 150;
		player.dirIndex = 0;
	}

	/**
	 * loadBaseStage runs first, so the saved position is the reset spawn (60, 150) together with the
	 * current stageIndex.
	 */
	public void moveToBaseAndSetReturn(boolean local) {
		loadBaseStage();
		returnStage = stageIndex;
		returnX = player.x;
		returnY = player.y;
		player.state = 1;
		player.baseState = 0;
		player.act(player.baseState);
	}

	/**
	 * Reloads the room's script, which clears all timers and counters, and restores the combo
	 * counter when slot 10 is set.
	 */
	public void failMission() {
		queueMessage(4);
		loadMissionRules(currentRoom);
		if (scriptConditions[10]) {
			ammoForm1 = loadedTaskSet;
		}
		inMission = false;
	}

	/**
	 * roomStages holds two stages per room: the entry at 2*room and the end at 2*room+1. An active
	 * script stops once stageIdx leaves that range. A new one starts only on the exact entry stage
	 * and only while currentRoom is non-negative.
	 */
	public void checkMissionRange(int stageIdx) {

		if (inMission) {
			// exit
			if (stageIdx < roomStages[0 + 2 * currentRoom]
					|| stageIdx > roomStages[1 + 2 * currentRoom]) {
				failMission();
			}

		} else if (currentRoom>=0&&stageIdx == roomStages[0 + 2 * currentRoom]) {
			// enter
			inMission = true;
			startMission();
		}

	}

	public void saveProgress() {
		saveGame();
		queueMessage(9);
	}

	/**
	 * Returns true when no enemy on the given row still has a positive count, including when
	 * enemies is null.
	 */
	public boolean isGroupCleared(int targetGroup)
	{
		boolean empty = true;
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].groupId == targetGroup && enemies[i].deathTimer > 0) {
					return false;
				}
			}
		}
		return empty;
	}

	public void respawnGroup(int targetGroup) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].groupId == targetGroup) {
				// Sends each enemy on the row 20 pixels beyond the left or right edge, chosen by
				// the parity of nextRandom(), keeping its y.
				enemies[i].reset(0, nextRandom() % 2 == 0 ? -20 : mapWidth + 20, enemies[i].y);
			}
		}
	}

	/**
	 * Clears reachableActor and hoveredActor each frame; after the loop each holds the index of the
	 * last actor that matched, or -1.
	 */
	public void updateActors()
	{
		reachableActor = -1;
		hoveredActor = -1;
		for (int i = 0; i < actors.size(); i++) {
			Effect ef = ( (Effect) (actors.elementAt(i)));
			if (!ef.active) {
				continue;
			}

			if (ef.breakable) {
				// Facing 1 counts actors from 50 pixels behind the player to 10 pixels ahead of
				// it. Facing 0 counts actors from 40 pixels behind to 20 pixels ahead.
				if ((player.dirIndex==1&&player.x - ef.x < 50 && player.x - ef.x > -10) ||
				(player.dirIndex==0&&ef.x - player.x < 20 && ef.x - player.x > -40)) {
					hoveredActor = i;
					if (ef.side == 0) {
						// cyclers[0] serves as a marker 70 pixels above the hovered actor and is
						// moved off-screen to x = -100 when nothing is hovered.
						cyclers[0].x = ef.x + 15;
					}
					else {
						cyclers[0].x = ef.x - 15;
					}
					cyclers[0].y = ef.y - 70;
				}
			}

			ef.advance();

			if (ef.pickUp) {
				int hitX = 0;
				int hitY = 0;
				int x1;
				int x2;
				// 玩家朝向前方 22 像素的判定范围
				if (player.dirIndex == 0) {
					x1 = player.x;
					x2 = player.x + 22;
				} else {
					x1 = player.x - 22;
					x2 = player.x;
				}

				if (rectsOverlap(
						x1, player.y - 8,
						x2, player.y + 4,
						ef.startX, ef.startY,
						ef.endX, ef.endY)) {

					reachableActor = i;

					// Spawns the hit marker only while effectSlot is -1; it is not reset here.
					if (effectSlot == -1) {

						effectSlot = findFreeEffectSlot();

						cyclers[effectSlot].init(31, 0,ef.startX + (ef.endX-ef.startX)/2, ef.startY + (ef.endY - ef.startY)/2-60,  -1, 0, 1);

					}
				}

			}

			if (player.hasAttackBox && ef.breakable) {
				if (rectsOverlap(
						player.attackLeft, player.attackTop,
						player.attackRight, player.attackBottom,
						ef.startX, ef.startY,
						ef.endX, ef.endY)
				) {
					ef.idle = false;
					// A hitting player whose rectangle meets this actor stops it and spawns effect
					// 7 facing the player's move mode.
					cyclers[findFreeEffectSlot()].init(7, 0, ef.x, ef.y,  1, player.moveFlag, 2);
				}
			}
			else if (ef.finishedOnce && ef.effectType > 8) {

				ef.finishedOnce = false;
				// The appended Effect has kind effectType-8 and is visited later in this same pass,
				// because size() is read again on every iteration.
				actors.addElement(new Effect());
				((Effect) (actors.elementAt(actors.size() - 1))).init(ef.effectType
						- 8, 0, ef.x, ef.y, ef.side,
						(ef.effectType - 8) == 4 ? 1 : 0);

			}

		}
		if (hoveredActor < 0) {
			cyclers[0].x = -100;
		}
	}

	public void showDialog() {
		dialogLine = 5;
		// Remembers the current screen so closeDialog can return to it after state 30.
		dialogReturnScreen = nextScreen ;
		changeState(30, 2);

	}

	public void closeDialog()
	{
		if (inSequence) {
			changeState((dialogReturnScreen), 2);
		} else {
			if(this.dialogId == 82) {
				changeState(dialogReturnScreen, 2);
			} else if(this.dialogId == 83) {
				if (idleKind == 0) {
					changeState((dialogReturnScreen), 2);

				} else {
					changeState((dialogReturnScreen), 2);

				}
			} else if(this.dialogId == 85) {
				if (idleKind == 0) {
					sceneAfterLoad = (dialogReturnScreen);
					stageToLoad = roomStages[currentRoom * 2];
					changeState(19, 2);
					enterZoneRoom();
				} else {
					sceneAfterLoad = (dialogReturnScreen);
					stageToLoad = pendingStage;
					placePlayerAtSpawn(pendingStage, pendingSpawn);
					loadLevel(pendingStage);
					startPendingTransition();
					changeState(19, 2);
				}
			} else {
				changeState(dialogReturnScreen, 2);
			}
			dialogTargetActive = false;
			dialogId = -1;
		}
	}

	public void startSequence(int sceneId) {
		// sceneReturnScreen keeps the screen to return to, skipping 22 and 30, so finishScene never
		// returns into the sequence or animation states themselves.
		if(nextScreen!= 22 &&
			nextScreen!= 30
		) {
			sceneReturnScreen = nextScreen;
		}
		inSequence = true;

		loadScene(sceneId);
		changeState(22, 5);
	}

	/** 将场景数据表中指定 sceneId 的场景加载为当前动画/剧情播放状态。 */
	public void loadScene(int sceneId) {

		this.currentScene = (byte) sceneId;

		this.sceneKind = GameData.sceneDefs[sceneId][3];
		this.sceneMapId = GameData.sceneDefs[sceneId][1];

		// The minimum camera offsets are negative whenever the view is larger than the screen, so
		// the camera stays within [sceneCameraMinX, 0]. A 240-wide screen and a 480-wide view give
		// sceneCameraMinX = -240.
		this.sceneCameraMinX = screenWidth
				- GameData.mapRecords[sceneMapId][0];

		this.sceneCameraMinY = screenHeight
				- GameData.mapRecords[sceneMapId][1];

		this.cutsceneTicks = 0;
		this.sceneEventIndex = 0;
		this.sceneEventsPending = true;

		this.sceneTable = GameData.sceneDefs[sceneId][4];

		if (this.sceneKind == 0) {
			this.helpPage = 0;
			this.lastHelpPage = (byte) (helpTopicPages[sceneTable].length - 1);
		}

		if (sceneCameraX > 0) {
			sceneCameraX = 0;
		}

		if (sceneCameraY > 0) {
			sceneCameraY = 0;
		}

		if (sceneCameraX < sceneCameraMinX) {
			sceneCameraX = sceneCameraMinX;
		}

		if (sceneCameraY < sceneCameraMinY) {
			sceneCameraY = sceneCameraMinY;
		}
		if (this.sceneKind == 0) {
			this.wonFlag = false;
			this.cutsceneActors = null;
			if (sceneId == 2) {
				sceneCameraX = halfWidth
						- 177;
				if (sceneCameraX < sceneCameraMinX) {
					sceneCameraX = sceneCameraMinX;
				}
			} else {
				sceneCameraX = -halfWidth;
			}
		} else if (this.sceneKind == 1) {
			this.sceneFocusWalker = GameData.sceneFocus[sceneTable];
			this.cutsceneActors = null;

			// 首元素为数量，之后每 4 个为一个行走者的参数
			short walkerPath[] = GameData.sceneWalkers[GameData.sceneDefs[sceneId][4]];
			this.cutsceneActors = new Walker[walkerPath[0]];
			for (int i = 0; i < this.cutsceneActors.length; i++) {
				this.cutsceneActors[i] = new Walker();
				this.cutsceneActors[i].start(walkerPath[1 + i * 4], walkerPath[2 + i * 4],
						walkerPath[3 + i * 4], GameData.walkerScripts[walkerPath[4 + i * 4]]);

			}
			// 镜头跟随锁定对象
			sceneCameraX = halfWidth
					- this.cutsceneActors[sceneFocusWalker].x;
			sceneCameraY = halfHeight
					- this.cutsceneActors[sceneFocusWalker].y;
		} else if (this.sceneKind == 2) {

		}

	}

	/**
	 * Valid only for scenes that created walkers. The camera centres on the focus walker, clamped
	 * to the view.
	 */
	public void updateSceneFrame() {

		sceneCameraX = halfWidth - cutsceneActors[sceneFocusWalker].x;
		sceneCameraY = halfHeight - cutsceneActors[sceneFocusWalker].y;

		if (sceneCameraX > 0) {
			sceneCameraX = 0;
		}

		if (sceneCameraY > 0) {
			sceneCameraY = 0;
		}

		if (sceneCameraX < sceneCameraMinX) {
			sceneCameraX = sceneCameraMinX;
		}

		if (sceneCameraY < sceneCameraMinY) {
			sceneCameraY = sceneCameraMinY;
		}
		{
			walkersFinished = true;
			cutsceneTicks++;
			// sceneEvents holds (tick, unit) pairs, and at most one fires per frame once
			// sceneTicks passes its tick. Events stop after the last pair.
			if (sceneEventsPending && cutsceneTicks > GameData.sceneEvents[sceneTable][sceneEventIndex * 2]) {
				dialogId = (byte) GameData.sceneEvents[sceneTable][sceneEventIndex * 2 + 1];
				showDialog();
				sceneEventIndex++;
				if (sceneEventIndex * 2 + 1 >= GameData.sceneEvents[sceneTable].length) {
					sceneEventsPending = false;
				}
			}

			// The scene ends on the first frame in which every walker reports finished.
			for (int i = 0; i < cutsceneActors.length; i++) {
				cutsceneActors[i].advance(cutsceneActors[i].pathAction);

				if (!cutsceneActors[i].finished) {
					walkersFinished = false;
				}
			}
			if (walkersFinished) {
				finishScene();
			}
		}
	}

	public void noop() {
	}

	public void finishScene() {

		// Stage 67 resets the player's kinds and reloads level 60 instead of returning to the
		// saved screen.
		if (stageIndex == 67) {
			player.unitType = 0;
			player.altKind = player.defaultKind = 1;
			savedStage = 60;
			loadLevel(savedStage);
			startPendingTransition();
			sceneAfterLoad = (dialogReturnScreen);
			stageToLoad = 60;
			changeState(19,
					2);
		} else {

			changeState((sceneReturnScreen),
					2);
		}
		if (currentScene == 27) {
			introPending = false;
		}
		this.inSequence = false;

		this.menuResult = 0;
		if (currentScene == 2) {
			currentScene = -1;
		}
	}

	/**
	 * A stored record selects mode 1 for all three mode fields, and mode 0 is used otherwise.
	 */
	public void openMainMenu() {
		changeState(2, 2);

		if (hasRecord) {
			mainMenuIndex = 1;
			committedMainMenuIndex = 1;
			nextMode = 1;
		} else {
			mainMenuIndex = 0;
			committedMainMenuIndex = 0;
			nextMode = 0;
		}

	}


	/*
	 * Holds the shared state of a play session and the per-tick routines that advance it: a stepwise
	 * mover sequence per style, a countdown-based command queue, a three-column slot machine paying
	 * out in gold, stepped ammo and energy counters, fade and slide animations, a scroll timer, room
	 * and zone hints, and a cycling message display. Fields are public and changed in place, so other
	 * engine code reads the same values these methods write. Most routines branch on small integer
	 * codes (style, action, listScroll, comboIndex, hintProgress) and set the code back to 0 or move it on
	 * when a phase ends.
	 */

	public void init() {
		changeState(31, 2);
		clearGoldPopups();
		waiting = false;
		groupKind = 0;
	}

	/**
	 * One Mover per entry of GameData.guideMarkers[style]. The stop flag marks the current step: only
	 * index 0 starts marked, and updateGuideSteps moves the mark one mover forward each time that
	 * step's condition holds.
	 */
	public void initGuideSteps() {
		guideStep = 0;
		idleCount = 0;
		cycleSlots = null;
		cycleSlots = new Cycler[GameData.guideMarkers[currentGuide].length];
		for (int i = 0; i < cycleSlots.length; i++) {
			cycleSlots[i] = new Cycler();
			cycleSlots[i].init(GameData.guideMarkers[currentGuide][i], 0, 0, 0, -1, 0, 4);
			cycleSlots[i].active = i == 0;
		}
	}

	/**
	 * Each call updates every mover and then tests the condition for the current style at step
	 * guideStep.
	 */
	public void updateGuideSteps() {
		idleCount++;
		if (cycleSlots != null) {
			for (int i = 0; i < cycleSlots.length; i++)
				cycleSlots[i].advance();
		}
		boolean stepComplete = false;

		// Each case ties its test to the step index, e.g. style 0 finishes step 0 only on the call
		// where arenaStep is exactly 20.
		switch (currentGuide) {
			case 0:
				if (arenaStep == 20 && guideStep == 0) {
					stepComplete = true;
				}

				break;
			case 3:
				if (guideStep == 0 && hasLiveActor(12)) {
					stepComplete = true;
				}
				if (guideStep == 1 && !hasLiveActor(4)) {
					stepComplete = true;
				}
				break;
			case 6:
				if (guideStep == 0 && arenaStep == 27) {
					stepComplete = true;
				}


				break;
			case 7:
				if (arenaStep == 14 && guideStep == 0) {
					stepComplete = true;
				}

			case 8:
				if ((stageIndex != 98 & guideStep == 0))
				{
					stepComplete = true;
				}

				if (holdCount >= 10 && guideStep == 1) {
					stepComplete = true;
				}
				break;
		}
		// On success the current mover is unmarked and the step advances. With two movers, the
		// first success leaves guideStep at 1 and marks mover 1; the second makes guideStep 2,
		// which ends the sequence.
		if (stepComplete) {
			if (guideStep < 8) {
				cycleSlots[guideStep++].active = false;
			}
			idleCount = 0;
			if (guideStep >= cycleSlots.length) {
				queueMessage(19);
				paused = false;
				player.hitPoints = savedHp;
				// Counts completions for the current style before style moves on; style never goes
				// above 8.
				guideRuns[currentGuide] ++;
				if (currentGuide < 8)
					currentGuide++;
				saveGame();
			} else {
				cycleSlots[guideStep].active = true;
			}
		}
	}

	/**
	 * Linear scan; true only if an enabled Block has effectType equal to flag, and false when blocks is
	 * null.
	 */
	public boolean hasLiveActor(int kind) {
		if (actors == null)
			return false;
		for (int i = 0; i < actors.size(); i++) {
			if (((Effect) actors.elementAt(i)).effectType == kind && ((Effect) actors.elementAt(i)).alive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets both halves of every pair to -1, so every pair reads as free.
	 */
	public void clearGoldPopups() {
		for (int i = 0; i < goldPopups.length; i++) {
			goldPopups[i] = -1;
		}
	}

	/**
	 * Decrements countdowns from the front until one goes negative and reuses that pair. Pairs
	 * before it lose one tick here, pairs after it do not.
	 */
	public void addGoldPopup(int goldAmount) {
		int i = 0;
		for (i = 0; i < goldPopups.length; i += 2) {
			goldPopups[i]--;
			if (goldPopups[i] < 0)
				break;
		}
		// 队列已满时整体前移一格，新命令写入最后一格
		if (i >= goldPopups.length) {
			// With six slots and countdowns 3,2,1, the scan leaves 2,1,0 and none are free; pairs
			// 1 and 2 move to 0 and 1, and the new command goes into pair 2.
			for (int j = 2; j < goldPopups.length; j += 2) {
				i = j - 2;
				goldPopups[i] = goldPopups[j];
				goldPopups[i + 1] = goldPopups[j + 1];
			}
		}
		// A new command always starts with popupLifetime as its countdown.
		goldPopups[i] = popupLifetime;
		goldPopups[i + 1] = (short) goldAmount;
	}

	/**
	 * Called once per tick; a pair becomes free for addGoldPopup once its countdown drops below 0.
	 */
	public void ageGoldPopups() {
		for (int i = 0; i < goldPopups.length; i += 2)
			goldPopups[i]--;
	}

	public void updateSlotMachine() {
		// Speeds rise in a stagger: column 1 starts once column 0 passes 2, and column 2 once
		// column 1 passes 2, each up to 5. Slowing down reverses this, keyed on the earlier column
		// falling below 3.
		if (sceneTicks % 10 == 1) {
			if (fullSpeedCount < 5) {
				if (reelPositions[5][0] < 5) {
					reelPositions[5][0]++;
				}

				if (reelPositions[5][0] > 2 && reelPositions[5][1] < 5) {
					reelPositions[5][1]++;
				}

				if (reelPositions[5][1] > 2 && reelPositions[5][2] < 5) {
					reelPositions[5][2]++;
				}

				if (reelPositions[5][0] == 5 && reelPositions[5][1] == 5 && reelPositions[5][2] == 5) {
					fullSpeedCount++;
				}
			} else {
				if (reelPositions[5][0] > 0) {
					reelPositions[5][0]--;
				}

				if (reelPositions[5][0] < 3 && reelPositions[5][1] > 0) {
					reelPositions[5][1]--;
				}

				if (reelPositions[5][1] < 3 && reelPositions[5][2] > 0) {
					reelPositions[5][2]--;
				}
			}
		}
		for (int i = 0; i < reelPositions[0].length; i++) {
			if (fullSpeedCount >= 5 && reelPositions[2][i] == 33 && reelPositions[5][i] == 0) {
				reelSymbols[2][i] = nextRandom() % 3;
			}

			if (fullSpeedCount >= 5 && reelPositions[4][i] == 139 && reelPositions[5][i] == 0) {
				reelSymbols[4][i] = nextRandom() % 3;
			}

			// A stopped column is kept creeping at speed 1 until its row 3 position equals 138, so
			// a column only rests at 0 when row 3 is at 138.
			if (fullSpeedCount >= 5 && reelPositions[3][i] != 138 && reelPositions[5][i] == 0) {
				if (reelPositions[3][0] == 38) {
					rollPattern(betIndex);
				}

				reelPositions[5][i] = 1;
			}

			// 位置到达 292 时绕回到下一行之上
			if (reelPositions[0][i] >= 292) {
				// At speed 5 the gap is 53 - 25 = 28, so with row 1 at 250 a wrapping row 0 moves
				// to 222.
				reelPositions[0][i] = reelPositions[0 + 1][i] - (53 - reelPositions[5][i] * 5);
			} else {
				reelPositions[0][i] += reelPositions[5][i] * 5;
			}

			if (reelPositions[1][i] >= 292) {
				reelPositions[1][i] = reelPositions[1 + 1][i] - (53 - reelPositions[5][i] * 5);
			} else {
				reelPositions[1][i] += reelPositions[5][i] * 5;
			}

			if (reelPositions[2][i] >= 292) {
				reelPositions[2][i] = reelPositions[2 + 1][i] - (53 - reelPositions[5][i] * 5);
			} else {
				reelPositions[2][i] += reelPositions[5][i] * 5;
			}

			if (reelPositions[3][i] >= 292) {
				reelPositions[3][i] = reelPositions[3 + 1][i] - (53 - reelPositions[5][i] * 5);
			} else {
				reelPositions[3][i] += reelPositions[5][i] * 5;
			}

			if (reelPositions[4][i] >= 292) {
				// Row 4 wraps 53 above row 0, using the value row 0 already received on this call.
				reelPositions[4][i] = reelPositions[0][i] - 53;
			} else {
				reelPositions[4][i] += reelPositions[5][i] * 5;
			}
		}
		// Pays out from the slotOutcome chosen by rollPattern, scaled by betAmounts[betIndex]. With
		// a value of 10, case 1 adds 20, and case 5 subtracts 20 or sets gold to 0 when gold is 20
		// or less.
		if (reelPositions[5][0] == 0 && reelPositions[5][1] == 0 && reelPositions[5][2] == 0 && fullSpeedCount >= 5) {
			switch (slotOutcome) {
				case 1:
					gold += betAmounts[betIndex] * 2;
					winBlinkTicks = 20;
					break;
				case 2:
					gold += betAmounts[betIndex] * 3;
					winBlinkTicks = 20;
					break;
				case 3:
					gold += betAmounts[betIndex] * 5;
					winBlinkTicks = 20;
					break;
				case 4:
					gold -= betAmounts[betIndex];
					break;
				case 5:
					if (gold > betAmounts[betIndex] * 2)
						gold -= betAmounts[betIndex] * 2;
					else
						gold = 0;
					break;
			}

			slotSpinning = false;
			leverPulled = false;
			// The copy loops over reelStartPositions, so reelPositions must be at least as large in both
			// dimensions.
			for (int i = 0; i < reelStartPositions.length; i++) {
				for (int j = 0; j < reelStartPositions[i].length; j++) {
					reelPositions[i][j] = reelStartPositions[i][j];
				}
			}

			fullSpeedCount = 0;
		}
	}

	/**
	 * betIndex selects a threshold row and must be 0 to 2. For row 0 the roll gives outcome 1 at 0 to
	 * 40, 2 at 41 to 53, 3 at 54 to 57, 4 at 58 to 97 and 5 at 98 to 99. The outcome fixes row 3 of
	 * reelSymbols and becomes slotOutcome.
	 */
	public void rollPattern(int betIndex) {
		int thresholds[][] = { { 40, 54, 58, 98 }, { 10, 30, 40, 80 }, { 5, 10, 15, 70 } };
		int roll = nextRandom() % 100;
		int pick = nextRandom() % 100;
		int start = nextRandom() % 100;
		if (roll <= thresholds[betIndex][0]) {
			// pick chooses the one column that gets a random symbol; the other two get 0.
			reelSymbols[3][pick % 3] = nextRandom() % 2 + 1;
			reelSymbols[3][(pick + 1) % 3] = 0;
			reelSymbols[3][(pick + 2) % 3] = 0;
			slotOutcome = 1;
		} else {
			if (roll > thresholds[betIndex][0] && roll < thresholds[betIndex][1]) {
				reelSymbols[3][0] = 0;
				reelSymbols[3][1] = 0;
				reelSymbols[3][2] = 0;
				slotOutcome = 2;
			} else {
				if (roll >= thresholds[betIndex][1] && roll < thresholds[betIndex][2]) {
					reelSymbols[3][0] = 2;
					reelSymbols[3][1] = 2;
					reelSymbols[3][2] = 2;
					slotOutcome = 3;
				} else {
					if (roll >= thresholds[betIndex][2] && roll < thresholds[betIndex][3]) {
						// Outcome 4 mixes symbols: either a 0 next to two random symbols, or two
						// equal symbols next to a different one, starting at column start % 3.
						if (pick % 2 == 0) {
							reelSymbols[3][start % 3] = 0;
							reelSymbols[3][(start + 1) % 3] = nextRandom() % 2 + 1;
							reelSymbols[3][(start + 2) % 3] = nextRandom() % 2 + 1;
						} else {
							if (nextRandom() % 2 == 0) {
								reelSymbols[3][start % 3] = 1;
								reelSymbols[3][(start + 1) % 3] = 1;
								reelSymbols[3][(start + 2) % 3] = 2;
							} else {
								reelSymbols[3][start % 3] = 2;
								reelSymbols[3][(start + 1) % 3] = 2;
								reelSymbols[3][(start + 2) % 3] = 1;
							}
						}
						slotOutcome = 4;
					} else {
						if (roll >= thresholds[betIndex][3]) {
							reelSymbols[3][0] = 1;
							reelSymbols[3][1] = 1;
							reelSymbols[3][2] = 1;
							slotOutcome = 5;
						}
					}
				}
			}
		}
	}

	private void enterZoneRoom() {
		if (!scriptConditions[17]) {
			// roomStages holds two entries per zone; the first of the pair is passed to loadLevel.
			loadLevel(roomStages[currentRoom * 2]);
			startPendingTransition();
			player.act(1);
		}
	}

	private void restartAtBase() {
		loadBaseStage();
		startPendingTransition();
		player.act(1);
		// Runs after the room is reloaded, so the loading screen (19) returns to play (sceneAfterLoad 5) in the
		// fresh room.
		sceneAfterLoad = 5;
		changeState(19, 2);
	}

	/**
	 * Mode 1 counts listScrollY up and mode 2 counts it down over exactly four calls, moving by
	 * listScrollSpeed until it reaches listScrollMax or 0. For step 3 and target 13: 3, 6, 9, 12, then
	 * the extra +1 gives 13. A step of 10 gets no extra unit.
	 */
	private void animateListScroll() {
		if (listScroll == 1) {
			listScrollStep++;
			if (listScrollY != listScrollMax) {
				listScrollY += listScrollSpeed;
			}
			if (listScrollStep == 4) {
				listScrollStep = 0;
				listScroll = 0;
				if (listScrollSpeed != 10) {
					listScrollY++;
				}
			}
		} else if (listScroll == 2) {
			listScrollStep++;
			if (listScrollY != 0) {
				listScrollY -= listScrollSpeed;
			}
			if (listScrollStep == 4) {
				listScrollStep = 0;
				listScroll = 0;
				if (listScrollSpeed != 10) {
					listScrollY--;
				}
			}
		}
	}

	/**
	 * Modes 1 and 2 step columnScrollY toward columnScrollMax or 0 in the same four-call way as
	 * animateListScroll, using columnScrollSpeed and columnScrollStep.
	 */
	private void animateMissionBoard() {
		if (scrollAnim == 1) {
			columnScrollStep++;
			if (columnScrollY != columnScrollMax) {
				columnScrollY += columnScrollSpeed;
			}
			if (columnScrollStep == 4) {
				columnScrollStep = 0;
				scrollAnim = 0;
				if (columnScrollSpeed != 10) {
					columnScrollY++;
				}
			}
		} else if (scrollAnim == 2) {
			columnScrollStep++;
			if (columnScrollY != 0) {
				columnScrollY -= columnScrollSpeed;
			}
			if (columnScrollStep == 4) {
				columnScrollStep = 0;
				scrollAnim = 0;
				if (columnScrollSpeed != 10) {
					columnScrollY--;
				}
			}
		} else if (scrollAnim == 3) {
			// Lowers every level by 30 per call; the fade ends only when the last level has
			// reached 0, and then all levels are reset from slideInStartX.
			for (int i = 0; i < slideInX.length; i++) {
				if (slideInX[i] > 0) {
					slideInX[i] -= 30;
				} else {
					slideInX[i] = 0;
					if (i == slideInX.length - 1) {
						for (int j = 0; j < slideInX.length; j++) {
							slideInX[j] = slideInStartX[j];
						}
						scrollAnim = 0;
						if (nextScreen == 20)
							boardPage++;
					}
				}
			}
		} else if (scrollAnim == 4) {
			// Cascading slide: each offset moves 30 per call only once the one before it is at 90
			// or more, and stops at 241. When the last one stops, all offsets go back to 0.
			for (int i = 0; i < slideOutX.length; i++) {
				if (slideOutX[i] < 241) {
					if (i > 0) {
						if (slideOutX[i - 1] >= 90) {
							slideOutX[i] += 30;
						}
					} else {
						slideOutX[i] += 30;
					}
				} else {
					slideOutX[i] = 241;
					if (i == slideOutX.length - 1) {
						for (int j = 0; j < slideOutX.length; j++) {
							slideOutX[j] = 0;
						}
						scrollAnim = 0;
					}
				}
			}
		}


	}

	/**
	 * Class.getResourceAsStream resolves a path without a leading slash relative to the java.lang
	 * package, so callers need absolute paths.
	 */
	public static InputStream openResource(String path) {
		return GameState.class.getResourceAsStream(path);
	}

	/**
	 * Reads a big-endian table: a short row count, then for each row a short length and that many
	 * ints. Bytes 0002 0001 0000000A 0000 give {{10},{}}.
	 */
	public static int[][] loadIntTable(String path) {
		int[][] table = null;
		try {
			InputStream in = GameState.class.getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(in);
			short rowCount = dis.readShort();
			if (rowCount >= 0) {
				table = new int[rowCount][];
			}
			short rowLength;
			for (int i = 0; i < table.length; i++) {
				rowLength = dis.readShort();
				table[i] = new int[rowLength];
				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = dis.readInt();
				}
			}
			in.close();
		} catch (Exception e) {
		}
		return table;

	}

	/**
	 * Drives ridePhase through three phases. Phase 0 raises rideSpeed on every sixth tick up to
	 * 11, phase 4 holds, and phase 1 lowers rideSpeed again. rideSteps needs at least 12
	 * entries.
	 */
	public void updateRide() {
		if (ridePhase == 0) {
			if (rideTicks % 6 >= 5) {
				if (rideSpeed < 11) {
					rideSpeed++;
				}
			}
			// Tested for equality, so the switch to the hold phase and a pending chat happen only
			// if the rideSteps sums land exactly on 385.
			if (rideDistance == 385) {
				ridePhase = 4;
				if (onRide) {
					onRide = false;
					player.alive = true;
					leaveRide(stageIndex, rideExitRow);
				}
			}
		} else if (ridePhase == 4) {
			if (rideTicks % 100 == 90) {
				ridePhase = 1;
			}
		} else if (ridePhase == 1) {
			if (rideTicks % 6 >= 5) {
				if (rideSpeed > 0) {
					rideSpeed--;
				}
			}
			if (rideDistance > 900 && onRide) {
				rideTicks = 0;
				rideDistance = 0;
				ridePhase = 0;
				rideSpeed = 0;
				loadLevel(pendingStage);
				startPendingTransition();
			}
		}
		rideTicks++;
		rideDistance = rideDistance + rideSteps[rideSpeed];
		// After 400 ticks everything resets to phase 0 whatever the current phase.
		if (rideTicks > 400) {
			rideTicks = 0;
			rideDistance = 0;
			ridePhase = 0;
			rideSpeed = 0;
		}
	}

	/**
	 * Branches are tested in order, and the first match fires at most one event and returns. In
	 * branches that wait on player state or arenaStep, the event fires again on every call
	 * until hintProgress changes.
	 */
	public void checkHints() {
		if (currentRoom == -1 && !gameOver && stageIndex < 61 && spawnCount != 11) {
			queueMessage(28);
			return;
		} else if (stageIndex >= 61) {
			// Rooms 61 and above use hintProgress as a progress stage: 1 once baseState is 8, 2 once
			// unitType is 5 in room 63, and 3 after that.
			if (stageIndex == 61 || stageIndex == 62) {
				if (hintProgress == -1) {
					queueMessage(11);
				}
				if (player.baseState == 8) {
					if (hintProgress != 2)
						hintProgress = 1;
				}
			} else if (stageIndex == 63) {
				if (hintProgress == 1)
					queueMessage(43);
				if (player.unitType == 5)
					hintProgress = 2;
			} else {
				if (hintProgress == 2)
					queueMessage(34);
				if (player.baseState == 13 || player.baseState == 13) {
					hintProgress = 3;
				}
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 3 && inMission) {
			if (hintProgress == -1)
				queueMessage(31);
			if (player.baseState == 14) {
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == 1 && currentRoom == 21 && inMission) {
			if (hintProgress == 1) {
				queueMessage(42);
				hintProgress = 2;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 2 && inMission) {
			if (hintProgress == -1)
				queueMessage(32);
			if (arenaStep == 14) {
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 4 && inMission) {
			if (hintProgress == -1)
				queueMessage(33);
			if (arenaStep == 18) {
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 9 && inMission) {
			if (hintProgress == -1) {
				queueMessage(34);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 28 && inMission) {
			if (hintProgress == -1) {
				queueMessage(35);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 29 && inMission) {
			if (hintProgress == -1) {
				queueMessage(36);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 29 && inMission) {
			if (hintProgress == -1) {
				queueMessage(36);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -5 && currentRoom == -1) {
			queueMessage(37);
			hintProgress = -1;
			return;
		} else if (hintProgress == -1 && currentRoom == 1 && inMission) {
			if (hintProgress == -1) {
				queueMessage(38);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 10 && inMission) {
			if (hintProgress == -1) {
				queueMessage(39);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 18 && inMission) {
			if (hintProgress == -1) {
				queueMessage(40);
				hintProgress = 1;
			}
			return;
		} else if (hintProgress == -1 && currentRoom == 19 && inMission) {
			if (hintProgress == -1) {
				queueMessage(41);
				hintProgress = 1;
			}
			return;
		}

	}

	/**
	 * counter cycles from 1 to labelsA.length and wraps to 1; with three labels, 3 becomes 4 and
	 * then 1, which selects index 0. soundIds must be at least as long as labelsA.
	 */
	public void sendNextMessage() {
		System.out.println("DXNUM[8]****" + colorPalette[8]);
		rangeStart++;
		if (rangeStart > labelsA.length)
		{
			rangeStart = 1;
		}
		loader.showMessage("" + labelIndexes[rangeStart - 1], labelsA[rangeStart - 1] + suffixB + suffixC + labelsB[labelIndex] + suffixA,
				null);
		direction = 1;
		holdFlag = false;
	}


    /** Nothing is laid out before the resources are read; the sizes above are all it needs. */
    private void initLayout() {
    }

    /** Drops the held key when a menu opens, so it does not act on the new screen. */
    private void clearKeys() {
        clearPendingAction(pendingKey);
    }

    /** Sound off closes the music; sound on sets the player to the chosen volume. */
    private void applySettings() {
        if (!soundOn) {
            closeMusic();
        } else if (volumeControl != null) {
            volumeControl.setLevel(volume * 10);
        }
    }

    /** The tracked target is reached: stop tracking it and open its dialogue (row dialogId). */
    private void completeTarget() {
        dialogTargetActive = false;
        showDialog();
    }

    /** The NPC talks: one of the chat lines 35 to 39 that trigger 30 also draws from. */
    private void showRandomChat() {
        dialogId = (byte) randomOffset(35, 5);
        showDialog();
    }

    /**
     * The car has stopped on the ride's destination: the player steps out at the stop, the exit row
     * that the boarding kept in rideExitRow (loadLevel has cleared the other two kept values by then).
     */
    private void leaveRide(int stage, int exitRow) {
        placePlayerAtSpawn(stage, exitRow);
    }

    /** Return prompt with no mission room open: back to the base stage through the loading screen. */
    private void returnToBase() {
        sceneAfterLoad = 5;
        loadBaseStage();
        changeState(19, 5);
    }

    /** loadLevel rebuilds every stage object after this; nothing is left to clear. */
    private void resetStageObjects() {
    }

    /** Per-stage state for a stage outside the mission rooms; loadLevel sets it afresh. */
    private void resetStageState() {
    }

    /** Called when the game loop ends: the music is closed and the game saved. */
    public void shutdown() {
        closeMusic();
        saveGame();
    }
}
