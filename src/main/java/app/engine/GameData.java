package app.engine;

/**
 * Shared game tables: slots the GameState loaders fill from /data (left null here), and the
 * static data of units, effects, economy, missions, scenes and menus.
 */
public class GameData {

    // ---- Filled by loaders (see tools/DataGen.java for the file layouts) ----

    /** [sheet][frame]{x, y, w, h}: loadFrameRects, /data/other/m<id>.data. */
    public static short[][][] frameRects;
    /** [npc][rect]{l, t, r, b} body and attack boxes: loadNpcData. */
    public static short[][][] npcBodyBoxes, npcAttackBoxes;
    /** [npc][frame][part]{frame, slot, dx, dy, sheet} and [npc][state][step]{frame, ticks}. */
    public static short[][][][] npcAnims, npcSequences;
    /** [npc][state] row of slotTable or -1: loadNpcData. */
    public static byte[][] slotMap;
    /** Part lists and {partList, ticks} sequences: loadEffectData, loadPropData. */
    public static short[][][] effectData, effectSeqs, propData, propSeqs;
    /** loadMapTables: [stage]{w, h, ?, clip l, r, t, b, type, -, -}, [stage] layer flags. */
    public static short[][] mapRecords, layerFlags;
    /** loadMapTables: [stage][layer][tile]{?, x, y, sheet, image, flip}. */
    public static short[][][][] mapLayers;
    /** loadMapTables: exits and doors, stage effects, triggers; loadTaskTables: stage units. */
    public static short[][][] mapExits, mapObjects, mapTriggers, stageUnits;
    /** loadIntTable: arena rounds (BOX<n>.UFO), zhibiao.UFO, ml<r>.UFO. */
    public static int[][] arenaRounds, indicatorData, mapLayer;
    /** readTextLines: police, tips, dialog, c_word_long, tishi, help and dx (.txt). */
    public static String[] hudMessageLines, tips, dialogTexts, missionTexts, hints, helpLines, messageText;

    // ---- Units (ids 0-8 player weapon forms, 9-28 enemies; states 0-15) ----

    public static String[] npcNames = new String[29];
    public static int[] preloadNpcIds = new int[29];
    /** Sheets holding the part frames: rows 0-28 npcs, 29 effects, 30 props. */
    public static int[][] partSheets = new int[31][];
    /** Category 0 player, 1-20 one per enemy type 9-28 (GameState compares categories 7-13). */
    public static byte[] unitCategories = new byte[29];
    public static byte[] categoryTeams = new byte[21];
    public static byte[] altUnitTypes = new byte[29];
    public static byte[] nextUnitType = new byte[29];
    public static byte[] priority = new byte[29];
    /** Walk speed per unit; entries 0-8 are rewritten by updateStats from defaultWalkSpeeds. */
    public static int[] walkSpeeds = new int[29];
    public static int[] defaultWalkSpeeds = {3, 3, 3, 3, 3, 3, 3, 3, 3};
    public static byte[][] moveCurveIds = new byte[29][];
    public static short[][] moveCurves = {{0}};
    /** Reaction state of the player per enemy attack state 8-15. */
    public static byte[][] hitReactions = new byte[29][];
    /** Effect row after a state, -1 none. */
    public static byte[][] followEffects = new byte[29][];
    /** Column 9 is the Effect type. */
    public static short[][] effectTable = {new short[10]};
    /** Cycler kind per unitType * 3 + (state 8..10) - 8. */
    public static byte[] hitEffects = new byte[87];
    /** Counter window {lo, hi} per enemy type and player form. */
    public static short[][][] stepWindows = new short[29][][];
    public static boolean[][] effectFlags = new boolean[14][4];
    public static short[][] effectBounds = new short[64][];
    public static byte[] effectGroups = new byte[64];
    /** Cycler kinds of the tutorial step markers per style. */
    public static short[][] guideMarkers = new short[9][];
    /** slotTable rows {npcId, sequence, then 6 bytes loadNpcData computes}; none cached. */
    public static byte[][] slotTable = new byte[0][];

    // ---- Stats and economy ----

    /** {base, step} per category (0 player, 1-20 enemies): hit points, gold and coin rewards. */
    public static int[] hpBase = new int[42], goldBase = new int[42], coinBase = new int[42];
    public static int[] expTable = new int[21];
    /** Per unit type {step, damage of states 8, 9, 10, damage of state 15}. */
    public static int[][] damageBase = new int[29][];
    /** Exp to reach each level, skill * 20 + level + 1. */
    public static int[] skillExp = new int[201];
    /** Gold for each level, skill * 20 + level + 1. */
    public static int[] upgradeCosts = new int[201];
    /** Price and value of the upgrade menu entry, index 133 + level. */
    public static int[] levelPrices = new int[154], levelValues = new int[154];
    /** [0] foods (price = hit points), [1] weapon shop items, [2] club. */
    public static int[][] prices = {{200, 500, 1000, 1500, 3000},
            {0, 300, 800, 5000, 0, 2000, 100, 4000, 200}, {1000, 2000, 3000}};
    /** Per mission {unlock coins, -, reputation, gold}. */
    public static int[] missionRewards = new int[252];
    public static int[] difficultyRates = {100, 150, 200, 250, 300};
    public static int[] depositRefundRates = {10, 20, 30, 40, 50};
    public static int[] skillGrowthChances = {10, 20, 30, 40, 50};
    public static int[] depositRates = {10, 20, 30};
    public static int[] expThresholds = {0, 100, 300, 600, 1000};
    public static int[] defaultValues = new int[6], currentValues = new int[6], savedValues = new int[6];

    // ---- Stages, missions, world ----

    public static int[] encounterRates = new int[68];
    /** {room, stage}, sorted by room. */
    public static short[][] specialRooms = new short[14][];
    public static byte[] cellKinds = new byte[63];
    /** 3 * mission per zone and cursor. */
    public static short[][] missionTable = new short[7][9];
    public static short[][] missionAreas = new short[63][];
    /** Rows of 6 cells {area id or -1, link}. */
    public static short[][] worldGrid = {{60, 0, 61, 1, -1, 0, -1, 0, -1, 0, -1, 0}};
    /** {map id, x, y, icon} per node. */
    public static short[] mapNodes = {60, 120, 150, 0, 61, 160, 150, 1};
    public static short[] targetIds = {}, targetPoints = {};
    public static short[] enemyMarks = new short[16];

    // ---- Scenes, dialogues, menus ----

    /** Dialogue scripts: {-, -, trigger (3 none), speaker, 1 hides the portrait, text ids}. */
    public static short[][] dialogs = new short[86][];
    public static short[] portraits = {20};
    public static byte[] portraitIndex = new byte[29];
    /** {-, view map, -, lock flag, table}. */
    public static short[][] sceneDefs = new short[28][];
    public static byte[] sceneFocus = {0, 0};
    /** {n, then n x (npcType, x, y, pathId)}. */
    public static short[][] sceneWalkers = {{1, 0, 60, 250, 0}, {2, 0, 60, 250, 1, 0, 100, 270, 1}};
    /** (action, flags) pairs. */
    public static byte[][] walkerScripts = {{1, 2}, {1, 2, 1, 2, 1, 2, 1, 2}};
    /** (tick, dialogue) pairs. */
    public static short[][] sceneEvents = {{5, 0}, {5, 20}};
    /** {title line, text lines} into helpLines. */
    public static short[][] guidePages = {{0, 1, 2}, {3, 4, 5}};
    public static String[] infoTabs = {"属性", "技能", "任务"};
    public static int[] infoTabCursorX = {28, 86, 144};
    public static short[][] startIcons = new short[6][];
    public static int[] infoCursorStartX = {120, 120, 120};

    static {
        short[] none = {-1}, window = {0, 0}, bounds = {-10, -30, 10, 0}, icons = {20, 21};
        short[][] windows = {window, window, window, window, window, window, window, window, window};
        byte[] noRow = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        byte[] react = {11, 11, 11, 11, 11, 11, 11, 11};
        int[] dmg = {1, 20, 30, 40, 30};
        for (int i = 0; i < 29; i++) {
            npcNames[i] = "n" + i;
            preloadNpcIds[i] = i;
            partSheets[i] = new int[]{2};
            unitCategories[i] = (byte) (i < 9 ? 0 : i - 8);
            altUnitTypes[i] = nextUnitType[i] = (byte) i;
            walkSpeeds[i] = i < 9 ? 3 : 2;
            moveCurveIds[i] = followEffects[i] = noRow;
            hitReactions[i] = react;
            stepWindows[i] = windows;
            damageBase[i] = dmg;
        }
        for (int c = 0; c < 21; c++) {
            boolean boss = c == 20;
            categoryTeams[c] = (byte) (c == 0 ? 1 : 2);
            hpBase[c * 2] = c == 0 ? 1000 : boss ? 500 : 200;
            hpBase[c * 2 + 1] = c == 0 ? 100 : boss ? 50 : 20;
            goldBase[c * 2] = c == 0 ? 0 : boss ? 100 : 20;
            goldBase[c * 2 + 1] = c == 0 ? 0 : boss ? 10 : 2;
            coinBase[c * 2] = c == 0 ? 0 : boss ? 20 : 5;
            coinBase[c * 2 + 1] = c == 0 ? 0 : boss ? 2 : 1;
            expTable[c] = c == 0 ? 0 : boss ? 50 : 10;
        }
        // Effect types {-, solid, breakable, pick-up}: 0-3 and 5-7 weapons (group + 2 = player
        // form: 2 bottle, 3 knife, 4 pipe, 5 katana, 8 axe), 4 food, 8-11 crates; a broken crate t
        // turns into t + 4 and drops pick-up t - 4.
        byte[] groups = {0, 1, 2, 3, 0, 6, 0, 1};
        for (int t = 0; t < 8; t++) {
            effectFlags[t][3] = true;
            effectGroups[t] = groups[t];
        }
        for (int t = 8; t < 12; t++) effectFlags[t][2] = true;
        partSheets[29] = new int[]{3};
        partSheets[30] = new int[]{4};
        for (int i = 0; i < 87; i++) hitEffects[i] = 5;
        for (int i = 0; i < 64; i++) effectBounds[i] = bounds;
        for (int i = 0; i < 9; i++) guideMarkers[i] = new short[]{2};
        for (int i = 1; i < 201; i++) {
            skillExp[i] = ((i - 1) % 20 + 1) * 50;
            upgradeCosts[i] = ((i - 1) % 20 + 1) * 100;
        }
        for (int i = 134; i < 154; i++) {
            levelPrices[i] = (i - 133) * 500;
            levelValues[i] = (i - 133) * 100;
        }
        for (int m = 0; m < 63; m++) {
            missionRewards[m * 4] = m * 10;
            missionRewards[m * 4 + 2] = 10 + m;
            missionRewards[m * 4 + 3] = 1000 + m * 100;
            missionTable[m / 9][m % 9] = (short) (m * 3);
            missionAreas[m] = none;
        }
        for (int i = 0; i < 68; i++) encounterRates[i] = 20;
        for (int k = 0; k < 14; k++) specialRooms[k] = new short[]{(short) (7 + 9 * k), 62};
        // Kind 1: each area's boss mission (cell 7 of the area), which unlockMissions opens after the
        // area's first seven and which shows as done once won.
        for (int k = 0; k < 7; k++) cellKinds[7 + 9 * k] = 1;
        for (int i = 0; i < 16; i++) enemyMarks[i] = 40;
        for (int i = 0; i < 86; i++) dialogs[i] = new short[]{0, 0, 3, 0, 1, (short) (i + 1), (short) -(i + 1)};
        for (int i = 0; i < 28; i++) sceneDefs[i] = new short[]{0, 60, 0, 1, 0};
        // Scene 2 pages help section 0; scene 25 walks two actors with a timed line (table 1).
        sceneDefs[2] = new short[]{0, 60, 0, 0, 0};
        sceneDefs[25] = new short[]{0, 60, 0, 1, 1};
        // Scenes started in a mission area outside the base's region view that area's first stage,
        // whose region sheet is the one loaded then: {scene, map} for rooms 7, 16, 25, 43 and 52.
        short[][] areaViews = {{0, 0}, {1, 0}, {3, 39}, {4, 44}, {5, 44}, {7, 44}, {8, 44}, {9, 6}, {10, 6}};
        for (int i = 0; i < areaViews.length; i++) sceneDefs[areaViews[i][0]][1] = areaViews[i][1];
        for (int i = 0; i < 6; i++) startIcons[i] = icons;
    }
}
