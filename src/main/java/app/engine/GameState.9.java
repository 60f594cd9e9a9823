/*
 * Holds the game's runtime state and the routines that fill it. Map and task tables are read from
 * bundled binary resources into static GameData arrays, and progress and best times go to and from
 * two RMS record stores. Both resource loaders share one layout: a 4-byte big-endian total length
 * that counts itself, then nested blocks of 16-bit values, each block led by a short count, parsed
 * from an in-memory copy. saveGame and loadSaveData are field-for-field mirrors, so their write
 * and read orders must stay identical. updateSprite refreshes each unit's body and attack boxes
 * from frame data, and spritesOverlap then tests those boxes.
 */
package app.engine;

import app.lib.ui.event.ActionHandler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game runtime state: data tables, persistence and helper utilities.
 */
public class GameState implements ActionHandler {
    private VolumeControl volumeControl;
    public final byte actionCode;
    public final byte altActionCode;
    public boolean running = true;
    public byte resultCode;
    public byte cursorX;
    public boolean bonusAwarded;
    public int activeSlot;
    public int[] counts;
    public int bonusPoints;
    public int baseStage;
    /**
     * Five rows that resetRandomTables refills; every row must be at least as long as row 0,
     * because all five are filled over row 0's length.
     */
    public int[][] columnStates;
    public Unit player;
    public int cameraX;
    public int cameraY;
    public int itemCursor;
    final byte stateCode;
    final byte altStateCode;
    public int stageIndex;
    /**
     * The clip rectangle is compared against raw unit positions in updateSprite, with all four
     * edges inclusive through inRect.
     */
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    /**
     * Held only while a resource is being copied into memory, and set back to null both after
     * closing and on failure.
     */
    private InputStream dataStream;
    public int escapes;
    public int areaIndex;
    public byte stageFlag;
    public boolean[] unlocked;
    /**
     * Indexed by unitType then subState; updateSprite takes delayTicks from it.
     */
    public int[][] damageTable;
    /**
     * Indexed by unitType; gives the delay for units in state 14 when updateSprite is called with
     * a negative j.
     */
    public int[] healthValues;
    public byte effectMode;
    public int baseDamage;
    public Element[] elements;
    public int tickCount;
    public boolean muted2;
    public boolean paused;

    /**
     * Rebuilds every map table from the single map resource; blocks are read strictly in file
     * order because each count is taken from the stream.
     */
    private void loadMapTables() {
        byte[] lengthBuf = new byte[4];
        // Clearing first means a missing resource leaves every table null rather than holding data
        // from an earlier load.
        GameData.mapRecords = null;
        GameData.mapPoints = null;
        GameData.mapLayers = null;
        GameData.mapGroups = null;
        GameData.taskEntries = null;
        GameData.mapObjects = null;
        GameData.mapTriggers = null;
        DataInputStream dataIn;
        try {
            // getResourceAsStream returns null for a missing resource, so the following read
            // throws and the catch below returns early.
            dataStream = getClass().getResourceAsStream(new StringBuffer().append("/data/other/").append("map").append(".data").toString());
            // The first four bytes hold the total length, header included
            dataStream.read(lengthBuf);
            DataInputStream lenStream = new DataInputStream(new ByteArrayInputStream(lengthBuf));
            // The header length includes its own four bytes, so a header value of 260 yields a
            // 256-byte body.
            byte[] data = new byte[lenStream.readInt() - 4];
            dataStream.read(data);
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

            GameData.mapPoints = new short[dataIn.readShort()][5];
            for (int i = 0; i < GameData.mapPoints.length; i++) {
                for (int j = 0; j < GameData.mapPoints[i].length; j++) {
                    GameData.mapPoints[i][j] = dataIn.readShort();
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
            GameData.mapGroups = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.mapGroups.length; i++) {
                GameData.mapGroups[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.mapGroups[i].length; j++) {
                    GameData.mapGroups[i][j] = new short[11];
                    for (int k = 0; k < GameData.mapGroups[i][j].length; k++) {
                        GameData.mapGroups[i][j][k] = dataIn.readShort();
                    }
                }
            }
            // The task block must still be consumed so the object and trigger blocks that follow
            // line up; the parsed result is dropped two steps later.
            GameData.taskEntries = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.taskEntries.length; i++) {
                GameData.taskEntries[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.taskEntries[i].length; j++) {
                    GameData.taskEntries[i][j] = new short[10];
                    for (int k = 0; k < GameData.taskEntries[i][j].length; k++) {
                        GameData.taskEntries[i][j][k] = dataIn.readShort();
                    }
                }
            }
            GameData.taskEntries = null;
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
     * Replaces GameData.taskEntries with the tables for one task number, using the same header and
     * block layout as the map file; task 3 reads /data/task/t3.data.
     */
    private void loadTaskTables(int task) {
        byte[] lengthBuf = new byte[4];
        // Cleared first so that a failed open leaves taskEntries null.
        GameData.taskEntries = null;
        DataInputStream dataIn;
        try {
            dataStream = getClass().getResourceAsStream(new StringBuffer().append("/data/task/").append("t").append(task).append(".data").toString());
            dataStream.read(lengthBuf);
            DataInputStream lenStream = new DataInputStream(new ByteArrayInputStream(lengthBuf));
            byte[] data = new byte[lenStream.readInt() - 4];
            dataStream.read(data);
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
            GameData.taskEntries = new short[dataIn.readShort()][][];
            for (int i = 0; i < GameData.taskEntries.length; i++) {
                GameData.taskEntries[i] = new short[dataIn.readShort()][];
                for (int j = 0; j < GameData.taskEntries[i].length; j++) {
                    GameData.taskEntries[i][j] = new short[10];
                    for (int k = 0; k < GameData.taskEntries[i][j].length; k++) {
                        GameData.taskEntries[i][j][k] = dataIn.readShort();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * States tested by containsValue in updateSprite; while null, no unit is ever locked.
     */
    private int[] hostileTypes;

    /**
     * Recomputes a unit's body box (damage, range, speed, power) and attack box (armor, stamina,
     * shield, score) from its current frame, then derives per-frame flags. A negative j stops
     * after the delay update; otherwise the player is also read, so it must be non-null.
     */
    private void updateSprite(Unit spr, int j) {
        Unit player_ = player;
        if (!spr.inUse) {
            return;
        }
        int n = -1;
        // Column 0 of the frame entry for this type, state and frame is the index into the box
        // tables.
        short n2 = GameData.frameSprites[spr.unitType][spr.state][spr.frameIndex][0];
        // Direction 0 adds the offsets; direction 1 mirrors around posX by negating them and
        // swapping the sides so left stays below right. Offsets -8..12 at posX 100 give 92..112 or
        // 88..108. Any other dirIndex keeps the previous x edges.
        if (spr.dirIndex == 0) {
            spr.damage = spr.posX + GameData.bodyBoxes[spr.unitType][(int) n2][0];
            spr.range = spr.posX + GameData.bodyBoxes[spr.unitType][(int) n2][2];
            spr.armor = spr.posX + GameData.attackBoxes[spr.unitType][(int) n2][0];
            spr.stamina = spr.posX + GameData.attackBoxes[spr.unitType][(int) n2][2];
        } else if (spr.dirIndex == 1) {
            spr.damage = spr.posX - GameData.bodyBoxes[spr.unitType][(int) n2][2];
            spr.range = spr.posX - GameData.bodyBoxes[spr.unitType][(int) n2][0];
            spr.armor = spr.posX - GameData.attackBoxes[spr.unitType][(int) n2][2];
            spr.stamina = spr.posX - GameData.attackBoxes[spr.unitType][(int) n2][0];
        }
        // Vertical edges are never mirrored.
        spr.speed = spr.posY + GameData.bodyBoxes[spr.unitType][(int) n2][1];
        spr.power = spr.posY + GameData.bodyBoxes[spr.unitType][(int) n2][3];
        spr.shield = spr.posY + GameData.attackBoxes[spr.unitType][(int) n2][1];
        spr.score = spr.posY + GameData.attackBoxes[spr.unitType][(int) n2][3];

        // 点是否在屏幕内（含32像素边距）
        spr.onScreen = inRect(spr.posX + this.cameraX, spr.posY + this.cameraY, -32, -32, screenWidth + 32, screenHeight + 32);

        // visibleFlag latches: this method sets it but never clears it.
        if (!spr.visibleFlag && spr.team == 2) {
            // 队伍2的单位进入裁剪区域后进入显示状态
            spr.visibleFlag = inRect(spr.posX, spr.posY, clipLeft, clipTop, clipRight, clipBottom);
        }

        // hit needs an attack box with nonzero width and height, and dodged needs the same of the
        // body box; spritesOverlap requires both.
        boolean bl = spr.shield != spr.score && spr.armor != spr.stamina;
        spr.hit = bl;
        bl = spr.damage != spr.range && spr.speed != spr.power;
        spr.dodged = bl;

        // A subState of -1 leaves delayTicks unchanged.
        if (spr.subState != -1) {
            spr.delayTicks = damageTable[spr.unitType][spr.subState];
        }
        // Negative j applies only the delay rules. State 11 triples column 2, so a value of 4
        // gives 12 ticks; state 14 uses healthValues.
        if (j < 0) {
            if (spr.state == 11) {
                spr.delayTicks = 3 * damageTable[spr.unitType][2];
            } else if (spr.state == 14) {
                spr.delayTicks = healthValues[spr.unitType];
            }
            return;
        }
        // Integer division runs first: holdMax 23 gives 23/5 = 4, times 2 = 8, so dead is set
        // below 8 rather than 9.2. It is never cleared here.
        if (!spr.dead && spr.holdTime < spr.holdMax / 5 * 2) {
            spr.dead = true;
        }
        // Requires a listed state, a dirIndex different from the player's, and stepIndex inside
        // the half-open window [lo, hi) taken from stepWindows for this type against the player's
        // type.
        spr.locked = containsValue(spr.state, hostileTypes) && spr.dirIndex != player_.dirIndex && spr.stepIndex >= GameData.stepWindows[spr.unitType][player_.unitType][0] && spr.stepIndex < GameData.stepWindows[spr.unitType][player_.unitType][1];
        // The threshold is one fifth of holdMax after truncation, for example 4 when holdMax is
        // 23.
        if (!spr.hurt && spr.holdTime < spr.holdMax / 5) {
            spr.facing = 17;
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
        return spr1.hit && spr2.dodged && rectsOverlap(spr1.armor, spr1.shield, spr1.stamina, spr1.score, spr2.damage, spr2.speed, spr2.range, spr2.power);
    }

    /**
     * A linear scan; a null or empty list gives false.
     */
    public boolean containsValue(int value, int[] l) {
        if (l == null) {
            return false;
        }
        for (int i = 0; i < l.length; i++) {
            if (value == l[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null unit is ignored. shotType keeps only the low byte of baseDamage, so 300 becomes 44.
     */
    public void applyEffect(Unit unit, int abi) {
        if (unit == null) {
            return;
        }
        unit.facing = 20;
        unit.baseState = 12;
        unit.shotType = (byte) baseDamage;
        unit.baseKind = (byte) abi;
    }

    /**
     * Changes state first, then gives each cell nextRandom() modulo 3; random must already be
     * assigned, since it starts null.
     */
    public void resetRandomTables() {
        setNextState(24, 2);
        for (int i = 0; i < columnStates[0].length; i++) {
            columnStates[0][i] = nextRandom() % 3;
            columnStates[1][i] = nextRandom() % 3;
            columnStates[2][i] = nextRandom() % 3;
            columnStates[3][i] = nextRandom() % 3;
            columnStates[4][i] = nextRandom() % 3;
        }
        cursorX = 0;
        resultCode = 0;
        lastMissionIndex = 0;
        combo2 = 0;
        pendingScore = 0;
        weaponIndex = 0;
        // Cursor, result and score counters are cleared so that a new round starts from zero.
        isActive = false;
    }

    /**
     * Moves pendingScore into gold and zeroes it, so a second call adds nothing. The map buffers
     * are dropped before restartLevel and the screen callback run.
     */
    public void commitScore() {
        gold += pendingScore;
        pendingScore = 0;
        mapTiles2 = null;
        mapMeta = null;
        flags = null;
        restartLevel();
        screen.onV();
        setNextState(5, 2);
    }

    public int lastMissionIndex;
    public int combo2;
    public int pendingScore;

    public byte weaponIndex;

    public Callback screen;
    public boolean isActive;
    public boolean[] flags;
    public int screenWidth;
    public int screenHeight;
    public byte[] mapTiles2;
    public byte[] mapMeta;
    public int maxY;
    public final int[] colorPalette;


    /**
     * Null until assigned elsewhere; nextRandom fails before then.
     */
    public Random random = null;
    private RecordStore mainStore;
    public int money;
    public int gold;
    public int coins;
    public byte comboCounter;
    public byte comboTimer;
    public byte comboFrames;
    public byte comboResetCounter;
    public byte comboResetTimer;
    public byte comboResetFrames;
    public int currentLevel;
    public int currentStage;
    public int expEarned;
    public int scrollX;
    public int scrollY;
    public int levelTicks;
    public int currentRoom;
    public byte difficulty2;
    public byte modeFlag;
    public int[] cellStates;
    public int[] skillLevels;
    public int[] itemLevels;
    public byte difficulty4;
    public int[] itemTimers;
    public int goldEarned;
    public int goldSpent;
    public boolean caseFlag;
    public boolean finished2;

    public int[] cooldowns;
    public byte[][] animFrames;
    public boolean hasRecord;

    private RecordStore saveStore;
    /**
     * Its length fixes how many ints are read from and written to record 1 of the stats store.
     */
    public int[] bestTimes;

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
            money = dis.readInt();
            gold = dis.readInt();
            coins = dis.readInt();
            comboCounter = dis.readByte();
            comboTimer = dis.readByte();
            comboFrames = dis.readByte();
            currentLevel = dis.readInt();
            currentStage = dis.readInt();
            expEarned = dis.readInt();
            scrollX = dis.readInt();
            scrollY = dis.readInt();
            // maxY and levelTicks both take the same stored value.
            maxY = levelTicks = dis.readInt();
            currentRoom = dis.readInt();
            difficulty2 = dis.readByte();
            modeFlag = dis.readByte();
            for (int i = 0; i < cellStates.length; i++) {
                cellStates[i] = dis.readInt();
            }
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = dis.readInt();
                // Negative stored skill levels are clamped to 0.
                if (skillLevels[i] < 0) {
                    skillLevels[i] = 0;
                }
            }
            difficulty4 = dis.readByte();
            goldEarned = dis.readInt();
            goldSpent = dis.readInt();
            caseFlag = dis.readBoolean();
            finished2 = dis.readBoolean();
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = dis.readInt();
            }
            for (int i = 0; i < itemTimers.length; i++) {
                itemTimers[i] = dis.readInt();
            }
            for (int i = 0; i < itemLevels.length; i++) {
                itemLevels[i] = dis.readInt();
                if (itemLevels[i] < 0) {
                    itemLevels[i] = 0;
                }
            }
            // Runs only after the cell, skill and item arrays have been filled from the record.
            updateCells();
            // Caps are derived from skill levels: skillLevels[4] = 3 gives 6 + 6 = 12. This needs
            // skillLevels to have at least 19 entries and itemLevels at least 2.
            comboResetCounter = (byte) (6 + skillLevels[4] * 2);
            comboResetTimer = (byte) (8 + skillLevels[16] * 2);
            comboResetFrames = (byte) (25 + skillLevels[18] * 2);
            // A positive item level overrides the counter cap, so itemLevels[1] = 2 gives 22, and
            // comboCounter is lowered to the cap when it is higher.
            if (itemLevels[1] > 0) {
                comboResetCounter = (byte) (14 + itemLevels[1] * 4);
                if (comboCounter > comboResetCounter) {
                    comboCounter = comboResetCounter;
                }
            }
            // These trailing fields come after the item levels in the record, matching saveGame's
            // tail.
            for (int i = 0; i < counts.length; i++) {
                counts[i] = dis.readInt();
            }
            bonusPoints = dis.readInt();
            baseStage = dis.readInt();
            escapes = dis.readInt();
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
     * Arrays are reallocated fresh, but counts is zeroed in place, so it must already be
     * allocated. stageIndex is set too, because saveGame copies it into levelTicks.
     */
    public void resetDefaults() {
        money = 1000;
        gold = 500;
        coins = 0;
        comboCounter = 6;
        comboTimer = 8;
        comboFrames = 25;
        currentLevel = 0;
        currentStage = 6;
        expEarned = 0;
        scrollX = 98;
        scrollY = 148;
        levelTicks = 61;
        stageIndex = 61;
        currentRoom = -1;
        difficulty2 = 1;
        modeFlag = 0;
        cellStates = null;
        cellStates = new int[63];
        for (int i = 0; i < cellStates.length; i++) {
            cellStates[i] = -1;
        }
        skillLevels = null;
        skillLevels = new int[20];
        itemLevels = null;
        itemLevels = new int[8];
        difficulty4 = 0;
        goldEarned = 0;
        goldSpent = 0;
        caseFlag = false;
        finished2 = false;
        cooldowns = null;
        cooldowns = new int[9];
        itemTimers = null;
        // Three timers per cell: 63 × 3 = 189 ints.
        itemTimers = new int[cellStates.length * 3];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = 0;
        }
        this.bonusPoints = 0;
        this.baseStage = 0;
        this.escapes = 0;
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

                money = player.holdTime;
                currentLevel = player.unitType;
                currentStage = player.altKind;
                scrollX = player.posX;
                scrollY = player.posY;
            }
            // levelTicks is always refreshed from stageIndex, overriding any value read earlier.
            levelTicks = stageIndex;
            dos.writeInt(money);
            // Negative gold is clamped to 0, and the field itself keeps the clamped value.
            if (gold < 0) {
                gold = 0;
            }
            dos.writeInt(gold);
            dos.writeInt(coins);
            dos.writeByte(comboCounter);
            dos.writeByte(comboTimer);
            dos.writeByte(comboFrames);
            dos.writeInt(currentLevel);
            dos.writeInt(currentStage);
            dos.writeInt(expEarned);
            dos.writeInt(scrollX);
            dos.writeInt(scrollY);
            dos.writeInt(levelTicks);
            dos.writeInt(currentRoom);
            dos.writeByte(difficulty2);
            dos.writeByte(modeFlag);
            // Arrays are written with no length prefix, so loading depends on the arrays having
            // the same lengths then.
            for (int i = 0; i < cellStates.length; i++) {
                dos.writeInt(cellStates[i]);
            }
            for (int i = 0; i < skillLevels.length; i++) {
                dos.writeInt(skillLevels[i]);
            }
            dos.writeByte(difficulty4);
            dos.writeInt(goldEarned);
            dos.writeInt(goldSpent);
            dos.writeBoolean(caseFlag);
            dos.writeBoolean(finished2);
            for (int i = 0; i < cooldowns.length; i++) {
                dos.writeInt(cooldowns[i]);
            }
            for (int i = 0; i < itemTimers.length; i++) {
                dos.writeInt(itemTimers[i]);
            }
            for (int i = 0; i < itemLevels.length; i++) {
                dos.writeInt(itemLevels[i]);
            }

            for (int i = 0; i < this.counts.length; i++) {
                dos.writeInt(this.counts[i]);
            }
            dos.writeInt(this.bonusPoints);
            dos.writeInt(this.baseStage);
            dos.writeInt(this.escapes);
            dos.writeBoolean(this.bonusAwarded);
            dos.writeBoolean(this.muted2);
            data = baos.toByteArray();
            mainStore.setRecord(1, data, 0, data.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(e.toString()).toString());
        } finally {
            try {
                mainStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Translates k through toSlotIndex and returns -1 for unmapped keys instead of indexing
     * animFrames.
     */
    public byte lookupTile(int j, int k) {
        byte b3 = toSlotIndex(k);
        if (b3 == -1) {
            return -1;
        }
        return animFrames[j][(int) b3];
    }

    /**
     * Maps 8..11 to slots 0..3 and 14, 15 to slots 4, 5; 12, 13 and every other value give -1.
     */
    public byte toSlotIndex(int j) {
        switch (j) {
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
        return absValue(random.nextInt());
    }

    /**
     * k must be nonzero or the modulo throws ArithmeticException.
     */
    public int randomOffset(int j, int k) {
        return j + nextRandom() % k;
    }

    /**
     * For example, 10 + 4 × 3 = 22.
     */
    public int scaledOffset(int j, int k, int l) {
        return j + k * l;
    }

    public Cycler[] cyclers;

    /**
     * Replaces every slot with a new Cycler marked ended; cyclers must already be allocated, and
     * its length is unchanged.
     */
    public void initEnemies() {
        int n = this.cyclers.length;
        for (int j = 0; j < n; j++) {
            cyclers[j] = null;
            this.cyclers[j] = new Cycler();
            this.cyclers[j].ended = true;
        }
    }
}
