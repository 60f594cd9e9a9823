/*
 * Holds the whole mutable game model and runs a scene state machine keyed by sceneState. Each
 * frame, update() first hands any stored key to the current scene's handler through
 * processPendingAction, then tick() advances that scene's logic and music; render() draws the same
 * scene through Renderer. loadLevel rebuilds a stage from the GameData tables: it clamps the
 * camera, creates units and door triggers, and sets up effects and special-room flags. loadLevel
 * expects skillLevels, attackValues, blockIds, actors and bullets2 to be allocated first. The
 * public fields are shared state that other classes read and write directly.
 */
package app.engine;

import java.util.Vector;
import javax.microedition.media.control.VolumeControl;

import app.sms.ActionHandler;
import app.sms.Config;

public class GameState implements ActionHandler
{
    public Renderer renderer;
    /**
     * Per-scene frame counter, raised at the start of every unmuted tick before the scene switch.
     * Scenes compare it with thresholds such as 80 and 60, and scene 19 uses the values 1 to 4 as
     * its steps.
     */
    public int currentIndex = -1;
    /**
     * Counts every tick, muted or not. Because it starts at -1, the first tick makes it 0, and
     * every hundredth value (0, 100, 200…) clears difficulty3.
     */
    public int tickCounter = -1;
    public boolean running = true;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    /**
     * Key code stored by setPendingAction and passed to the scene handler. It is -1 when no key is
     * held, and loadLevel resets it to -1.
     */
    int menuState;
    /**
     * While this is set, update calls processPendingAction each frame. actionReady makes sure that
     * call hands the key over only once.
     */
    boolean hasPendingAction;
    boolean actionReady;
    Config loader;
    /**
     * setSoundMode sets this to 3 or 2. Scenes 35 to 37 apply their reward only when it is 3, and
     * they clear holdFlag when it is 1.
     */
    public byte direction;
    public int pageIndex;
    /**
     * Music code for each scene, indexed by sceneState and read in tick when firstRun is set. Tick
     * overwrites eleven of its entries whenever the code changes.
     */
    public byte[] stateBytes;
    /**
     * Last code passed to playMidi. Playback restarts only when the newly computed code differs
     * from it.
     */
    public byte lastKey;
    public final byte maxCombo;
    public byte cursorX2;
    public int elapsedTicks;
    public int lives;
    public int cursor;
    public int stageCount;
    public int delayStart;
    public boolean chaining;
    public int chainCount;
    public int combo;
    public int baseStage;
    public int nextIndex;
    public boolean sequenceActive;
    public int page;
    public final byte maxCount;
    public final byte maxLevel;
    public final byte maxItems;
    public final byte maxUnits;
    public final byte maxStages;
    public int sceneState;
    public int optionIndex;
    public byte mode;
    public byte pieceTypeB;
    public boolean firstRun;
    private VolumeControl volumeControl;
    public Walker player;
    public Walker[] enemies;
    private boolean animate;
    private byte[][] tileMap;
    /**
     * The camera offsets stay between minCameraX/minCameraY and 0 after the clamp in loadLevel.
     */
    public int cameraX;
    public int cameraY;
    public int minCameraX;
    public int minCameraY;
    public int index;
    public int count;
    final byte modeIdle;
    final byte modeMove;
    final byte modeAttack;
    final byte modeDefend;
    final byte modeItem;
    final byte modeMagic;
    final byte modeEscape;
    final byte modeWait;
    final byte modeTalk;
    final byte modeShop;
    final byte modeSave;
    final byte modeLoad;
    final byte modeHelp;
    final byte modeExit;
    final byte modeEnd;
    public int[] customSteps;
    public int stageIndex;
    public int round;
    public int boundsMax;
    public int rewardBase;
    public int rewardBonus;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean muted;
    public int difficulty3;
    public int pauseTimer;
    public int activeIndex;
    public int escapes;
    public int charCount;
    public int cursorCol;
    public int clipWidth;
    public int clipHeight;
    public int gold;
    public byte comboCounter;
    public byte comboTimer;
    public byte comboFrames;
    public int currentLevel;
    public int expEarned;
    public int scrollY;
    public int currentRoom;
    public byte stageVariant;
    public byte difficulty4;
    public int[] skillLevels;
    public int pendingEvent;
    private final byte maxDoors;
    private final byte maxEffects;
    public boolean[] visited;
    public int[] targetIds;
    public Bullet[] bullets;
    public int[] attackValues;
    public int[][] damageTable;
    public int[] healthValues;
    public boolean timedStage;
    public Bullet[] bullets2;
    public boolean fading;
    public byte fadeCurrent;
    public byte fadeTarget;
    public boolean cursorOn;
    /**
     * One row per door unit: id, left, top, right, bottom, and a slot number. loadButtons builds
     * the rows only on stage 60.
     */
    public short[][] doorTriggers;
    public byte activeDoor;
    public byte difficulty;
    public boolean hasShield;
    public boolean menuOpenPrev;
    public boolean stepActive;
    public boolean stepPending;
    public boolean hasControl;
    public byte phase;
    public byte comboResetCounter;
    public byte comboResetTimer;
    public byte comboResetFrames;
    public byte actionState;
    public boolean exitFlag;
    public short[] blockIds;
    public byte levelMode;
    public int[] scriptValues;
    /**
     * stageKind value last used to pick task tables. Setting it to -1 after a chained load forces
     * the next unchained load to reload them.
     */
    public byte lastMusic;
    public byte stageKind;
    public boolean quitRequested;
    public byte fontSize;
    public boolean pendingReset;
    public int[] bonusStats;
    public boolean autoTarget;
    public boolean needsRefresh;
    public boolean isRoomCurrent;
    public int baseDamage;
    public Vector actors;
    public byte[] gIndices;
    public byte[] cIndices;
    public byte[] iIndices;
    public short[][] doorData;
    public byte[] caseIndices;
    public byte focusUnit;
    public boolean isSpecial;
    public short lockFlag;
    public Marker[] markers;
    public byte flipState;
    /**
     * One flag per groupId from 0 up to the largest groupId found by loadButtons.
     */
    public boolean[] reachedFlags;
    public boolean caseFlag;
    public boolean needsInit;
    public byte pendingFocus;
    public byte focusTarget;
    public boolean stepDone;
    public byte doorState;
    public boolean isCursorMode;
    public int frameTicks;
    public boolean levelClear;
    public int deathTicks;
    public int resumeTicks;
    public boolean active;
    public int[][] drawList;
    /**
     * Scenes 35 to 37 use entries 0 to 8 as counters that rise by one per reward, capped at the
     * matching colorPalette entry.
     */
    public int[] bestTimes;
    public short[][] stageAnims;
    public int currentBlock;
    public int selectedRegion;
    public int nextPhase;
    public int maxY;
    public final int[] colorPalette;
    int frameOffset;
    int frameLimit;
    public int labelIndex;
    /**
     * Latch that lets a reward in scenes 35 to 37 apply once per direction == 3. It is cleared
     * only when direction becomes 1.
     */
    public boolean holdFlag;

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

    public void loadLevel(int i)
    {
        // No current room means the base stage restarts from 0.
        if (currentRoom == -1)
            baseStage = 0;
        // Keeps the previous stage number in round before stageIndex is replaced.
        round = stageIndex;
        stageIndex = i;
        // Columns 0 to 6 of the stage row give the bounds and clip values; column 7 is read
        // further down for timedStage.
        boundsMax = GameData.stageInfo[i][0];
        rewardBase = GameData.stageInfo[i][1];
        rewardBonus = GameData.stageInfo[i][2];
        clipLeft = GameData.stageInfo[i][3];
        clipRight = GameData.stageInfo[i][4];
        clipTop = GameData.stageInfo[i][5];
        clipBottom = GameData.stageInfo[i][6];
        // For example, screenWidth 240 and boundsMax 480 give minCameraX -240, so cameraX is kept
        // between -240 and 0. If the stage is smaller than the screen, the minimum is positive,
        // and because the lower bound is applied last it wins.
        minCameraX = screenWidth - boundsMax;
        minCameraY = screenHeight - rewardBase;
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
        pendingReset = false;
        needsRefresh = false;
        // checkScript runs before the stage objects are reset and the units are rebuilt below.
        checkScript(i);
        hasShield = false;
        menuOpenPrev = false;
        // Per-stage lookups are dropped so that nothing carries over from the previous stage.
        doorData = (short[][])null;
        isSpecial = false;
        gIndices = null;
        cIndices = null;
        iIndices = null;
        caseIndices = null;
        isRoomCurrent = false;
        frameTicks = -1;
        deathTicks = -1;
        resumeTicks = -1;
        restartLevel();
        resetStageObjects();
        baseDamage = -1;
        // skillLevels holds pairs: a level at even index idx and a value at idx + 1. Pair idx/2
        // looks up its cap at levelCaps[idx/2*20 + level + 1]; for idx 2 at level 3 that is index
        // 24. Level 19 is skipped. The first pair whose value reaches its cap queues input 25, and
        // the break keeps it to one queued input.
        for (int idx = 0; idx < skillLevels.length; idx += 2)
        {
            if (skillLevels[idx] != 19 && skillLevels[idx + 1] >= GameData.levelCaps[idx / 2 * 20 + skillLevels[idx] + 1])
            {
                queueInput(25);
                break;
            }
        }
        initEnemies();
        if (i == 17 || i == 31)
        {
            isCursorMode = true;
        }
        else
        {
            isCursorMode = false;
        }
        updateStats();
        // Outside any room, the stage kind and difficulty4 fall back to 0, which also selects task
        // table 0 below.
        if (currentRoom < 0)
        {
            stageKind = 0;
            difficulty4 = 0;
        }
        // A chained load always loads table set 10 and resets lastMusic so that the next unchained
        // load reloads. Otherwise tables reload only when stageKind changed: set 0 outside rooms,
        // or currentRoom % 9 + 1 (room 46 gives 2), which is always in the range 1 to 9.
        if (chaining)
        {
            loadTaskTables(10);
            lastMusic = -1;
        } 
        else if (stageKind != lastMusic)
        {
            lastMusic = stageKind;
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
        // loadButtons switch every unit that is not in state 4 to state 2.
        int chance = GameData.encounterRates[i] + expEarned;
        if (chaining)
        {
            initButtons();
        } 
        else
        {
            loadButtons(randomOffset(0, 100) < chance);
        }
        // Stage 60 clears expEarned and difficulty and resets stage state. It sets pendingReset
        // again after it was cleared near the top.
        if (i == 60)
        {
            expEarned = 0;
            difficulty = 0;
            if (levelClear)
            {
                queueInput(24);
                levelClear = false;
            }
            resetStageState();
            pendingReset = true;
        }
        // Column 7 divided by 100 selects the stage type: 250 gives 2, so the stage is untimed,
        // while 199 gives 1, so it is timed.
        timedStage = GameData.stageInfo[i][7] / 100 != 2;
        activeIndex = -1;
        resetTimers();
        menuState = -1;
        // The police text and blockIds 80 and 81 are reloaded only when stageVariant differs from
        // the variant last applied. Variant 1 maps both to 9; every other variant maps both to 1.
        if (fontSize != stageVariant)
        {
            fontSize = stageVariant;
            GameData.policeLines = readTextLines("/data/other/police.txt");
            if (stageVariant == 1)
            {
                blockIds[81] = 9;
                blockIds[80] = 9;
            } 
            else
            {
                blockIds[81] = 1;
                blockIds[80] = 1;
            }
        }
        bonusStats = null;
        autoTarget = false;
        if (exitFlag)
        {
            if (currentRoom == 46)
            {
                if (i == 83)
                {
                    blockIds[31] = 39;
                }
                if (i == 84)
                {
                    blockIds[31] = 40;
                }
            }
            if ((currentRoom == 15 && i == 39) || (currentRoom == 51 && i == 6))
            {
                autoTarget = true;
            }
        } 
        else if (i == 67)
        {
            autoTarget = true;
        }
        // The vector is emptied first, so elementAt(sub) is always the Effect just added. Each
        // stageEffects row supplies five of init's six arguments.
        actors.setSize(0);
        if (GameData.stageEffects[i].length > 0)
        {
            for (int sub = 0; sub < GameData.stageEffects[i].length; sub++)
            {
                actors.addElement(new Effect());
                ((Effect)actors.elementAt(sub)).init(GameData.stageEffects[i][sub][0], 0, GameData.stageEffects[i][sub][1], GameData.stageEffects[i][sub][2], GameData.stageEffects[i][sub][3], GameData.stageEffects[i][sub][4]);
            }
        }
        // Resets the first secondary bullet at (-50, -50).
        bullets2[0].init(2, 0, -50, -50, -1, 0, 1);
        if (player != null)
        {
            // These values replace the ones clamped above and are not clamped again here.
            cameraX = halfWidth - player.posX;
            cameraY = halfHeight - player.posY;
        }
        if (exitFlag)
        {
            // The listed rooms are 7 + 9k for k = 0 to 13, which matches the 14 rows scanned. The
            // scan stops at the first row matching both room and stage, or at the first row whose
            // room is past currentRoom, so it relies on specialRooms being sorted by room.
            // focusUnit records the matching row.
            if (currentRoom == 7 || currentRoom == 16 || currentRoom == 25 || currentRoom == 34 || currentRoom == 43 || currentRoom == 52 || currentRoom == 61 || currentRoom == 70 || currentRoom == 79 || currentRoom == 88 || currentRoom == 97 || currentRoom == 106 || currentRoom == 115 || currentRoom == 124)
            {
                isSpecial = false;
                for (int sub = 0; sub < 14; sub++)
                {
                    if (GameData.specialRooms[sub][0] == currentRoom && GameData.specialRooms[sub][1] == i)
                    {
                        isSpecial = true;
                        focusUnit = (byte)sub;
                    }
                    if (isSpecial || GameData.specialRooms[sub][0] > currentRoom)
                    {
                        break;
                    }
                }
            }
            // The same room-and-stage test decides the music code 6 in tick.
            isRoomCurrent = i == blockIds[currentRoom * 2 + 1];
        }
        drawList = (int[][])null;
    }

    /**
     * Starts the step sequence: the step is active, control is not yet granted, and the phase
     * counter restarts at 0.
     */
    private void resetTimers()
    {
        stepActive = true;
        hasControl = false;
        phase = 0;
    }
    
    /**
     * Like resetTimers, but the step is marked pending instead of active; advanceTimers grants
     * control after one phase cycle.
     */
    private void resetAndFinish()
    {
        stepActive = false;
        stepPending = true;
        hasControl = false;
        phase = 0;
    }
    
    /**
     * Counts phase up by one per call. On the seventh call after a reset, phase 6 exceeds 5. If a
     * step is both pending and active, the pending mark is consumed and another cycle starts,
     * giving 14 calls in all. Otherwise control is granted, and every later call returns at once
     * until a reset clears hasControl.
     */
    private void advanceTimers()
    {
        if (hasControl)
        {
            return;
        }
        if (phase > 5)
        {
            if (stepPending && stepActive)
            {
                stepPending = false;
                phase = 0;
            } 
            else
            {
                stepActive = false;
                stepPending = false;
                hasControl = true;
                phase = 0;
            }
        } 
        else
        {
            phase++;
        }
    }

    public void initButtons()
    {
        // Nine (x, y) screen positions, one per unit slot.
        int[] offsets = {
            131, 136, 131, 154, 131, 172, 29, 136, 29, 154, 
            29, 172, 154, 136, 154, 154, 154, 172
        };
        chainCount = 0;
        enemies = null;
        doorTriggers = null;
        activeDoor = -1;
        // In battleGroups[cursor], the entry at combo is the unit count and the entries after it
        // are unit types. With combo 0 and a count of 3, types are read from entries 1 to 3 and
        // placed at (131,136), (131,154) and (131,172).
        enemies = new Walker[GameData.battleGroups[cursor][combo]];
        for (int idx = 0; idx < enemies.length; idx++)
        {
            enemies[idx] = new Walker();
            enemies[idx].init(GameData.battleGroups[cursor][idx + combo + 1], 1, 1, 2, 2, offsets[idx * 2], offsets[idx * 2 + 1]);
            enemies[idx].holdTime = enemies[idx].maxHoldTime = attackValues[enemies[idx].typeIndex];
            enemies[idx].groupId = 2;
            // Every unit is set to state 2, so hasShield becomes true whenever the group has at
            // least one unit.
            enemies[idx].state = 2;
            if (enemies[idx].state == 2)
            {
                hasShield = true;
            }
        }
        // chainCount stays 0 while the units are built and is set to the group size only at the
        // end.
        chainCount = GameData.battleGroups[cursor][combo];
    }

    public void loadButtons(boolean forceActive)
    {
        enemies = null;
        doorTriggers = null;
        reachedFlags = null;
        byte maxReach = 0;
        int doorCount = 0;
        activeDoor = -1;
        // Each stageUnits row supplies the unit type (column 0), further init arguments (columns 1
        // to 5 and 7) and a door id (column 6). When a stage has no rows, enemies and reachedFlags
        // stay null.
        if (GameData.stageUnits[stageIndex].length != 0)
        {
            enemies = new Walker[GameData.stageUnits[stageIndex].length];
            for (int sub = 0; sub < enemies.length; sub++)
            {
                enemies[sub] = new Walker();
                enemies[sub].init(GameData.stageUnits[stageIndex][sub][0], GameData.stageUnits[stageIndex][sub][5], GameData.stageUnits[stageIndex][sub][4], GameData.stageUnits[stageIndex][sub][3], GameData.stageUnits[stageIndex][sub][7], GameData.stageUnits[stageIndex][sub][1], GameData.stageUnits[stageIndex][sub][2]);
                enemies[sub].holdTime = enemies[sub].maxHoldTime = attackValues[enemies[sub].typeIndex];
                // Tracks the largest groupId so that reachedFlags can hold one flag for each id
                // from 0 up to it.
                if (enemies[sub].groupId > maxReach)
                {
                    maxReach = enemies[sub].groupId;
                }
                if (enemies[sub].state != 4 && forceActive)
                {
                    enemies[sub].state = 2;
                }
                if (enemies[sub].state == 2)
                {
                    hasShield = true;
                }
                if (enemies[sub].state == 4 && GameData.stageUnits[stageIndex][sub][6] != 0)
                {
                    doorCount++;
                }
            }
            reachedFlags = new boolean[maxReach + 1];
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
                    if (enemies[k].state == 4)
                    {
                        enemies[k].doorId = (byte)GameData.stageUnits[stageIndex][k][6];
                        doorTriggers[sub][0] = GameData.stageUnits[stageIndex][k][6];
                        // The trigger is a 30 by 20 box centred on the unit: posX 100, posY 80
                        // gives (85,70) to (115,90).
                        doorTriggers[sub][1] = (short)(enemies[k].posX - 15);
                        doorTriggers[sub][2] = (short)(enemies[k].posY - 10);
                        doorTriggers[sub][3] = (short)(enemies[k].posX + 15);
                        doorTriggers[sub][4] = (short)(enemies[k].posY + 10);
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
     * level at skillLevels[(n+1)*2], which covers indices 2 to 18. Every healthValues entry uses
     * skillLevels[14] and the same 240 inputs, so all nine come out equal.
     */
    public void initTables()
    {
        attackValues[0] = scaledOffset(GameData.playerBaseStats[0], skillLevels[0], GameData.playerBaseStats[1]);
        for (int n = 0; n < 9; n++)
        {
            damageTable[n][0] = scaledOffset(GameData.unitStats[n][1], skillLevels[(n + 1) * 2], GameData.unitStats[n][0]);
            damageTable[n][1] = scaledOffset(GameData.unitStats[n][2], skillLevels[(n + 1) * 2], GameData.unitStats[n][0]);
            damageTable[n][2] = scaledOffset(GameData.unitStats[n][3], skillLevels[(n + 1) * 2], GameData.unitStats[n][0]);
            healthValues[n] = scaledOffset(240, skillLevels[14], 240);
        }
    }

    public void update()
    {
        // The key is delivered before tick runs, so the scene logic in the same frame already sees
        // its effect.
        if (hasPendingAction)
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
            difficulty3 = 0;
        }
        if (muted)
        {
            // Returning here skips the scene logic and commitState, and keeps currentIndex from
            // advancing, so everything after it freezes while muted.
            return;
        }
        currentIndex++;
        switch (sceneState)
        {
            case 0:
                // Leaves this scene for state 12 once its counter passes 80.
                if (currentIndex > 80)
                {
                    setNextState(12, 5);
                }
                break;

            case 1:
                // Runs one custom step per tick, using currentIndex - 1 as the index. With three
                // steps, they run at counter values 1 to 3, and value 4 moves to state 15. The
                // first step also loads all the text tables.
                if (currentIndex - 1 < customSteps.length)
                {
                    runAction(customSteps[currentIndex - 1]);
                    if (currentIndex == 1)
                    {
                        GameData.policeLines = readTextLines("/data/other/police.txt");
                        GameData.tips = readTextLines("/data/other/tips.txt");
                        GameData.dialogs = readTextLines("/data/other/dialog.txt");
                        GameData.longWords = readTextLines("/data/other/c_word_long.txt");
                        GameData.hints = readTextLines("/data/other/tishi.txt");
                        GameData.helpLines = readTextLines("/data/other/help.txt");
                    }
                } 
                else
                {
                    setNextState(15, 0);
                }
                break;

            case 2:
                // The chosen mode is committed once the fade is one step from its target, or when
                // no fade is running.
                if (absValue(fadeCurrent - fadeTarget) == 1 || !fading)
                {
                    pieceTypeB = mode;
                }
                refreshView();
                break;

            case 5:
                // Gameplay order: events, key, units, camera, input, turn, timers, draw list,
                // frame, view, and finally the step timers.
                if (stageIndex == 60)
                {
                    bestTimes[8] = 0;
                }
                checkEvents();
                handleCurrentKey();
                updateEnemies2();
                updateCamera();
                handleInput();
                updateTurn();
                updateTimers();
                buildDrawList();
                updateFrame();
                refreshView();
                advanceTimers();
                // After 500 ticks on stage 67, the player is reset and moved to stage 60.
                // loadLevel runs before the new position is set, and resetAndFinish restarts the
                // step timers.
                if ((stageIndex == 67) && (currentIndex >= 500))
                {
                    player.unitType = 0;
                    player.defaultKind = (player.altKind = 1);
                    loadLevel(60);
                    player.posX = 60;
                    player.posY = 150;
                    player.dirIndex = 0;
                    resetAndFinish();
                    setNextState(5, 5);
                    startSequence(25);
                }
                if ((stageIndex == 61) && (animate))
                {
                    startSequence(27);
                }
                break;

            case 9:
                if (currentIndex > 60)
                    setNextState(15, 0);
                break;

            case 14:
                quitRequested = menuState == 4;
                updateEffects();
                break;

            case 18:
            case 27:
                updateEffects();
                updateBTarget();
                break;

            case 19:
                if (player == null)
                    currentIndex = 4;
                if (currentIndex == 1)
                {
                    if (maxY == -1)
                        resetPlayer();
                    break;
                }
                if (currentIndex == 2)
                {
                    // Ranges are inclusive, and the first range containing maxY wins.
                    for (int idx = 0; idx < ItemTable.ranges.length; idx++)
                        if (maxY >= ItemTable.ranges[idx][0] && maxY <= ItemTable.ranges[idx][1])
                        {
                            selectedRegion = idx;
                            break;
                        }
                    // When the region changes, playEffect runs with the old block's level before
                    // step 3 switches the block and runs the new level's action.
                    if (selectedRegion != currentBlock && currentBlock != -1)
                        playEffect(ItemTable.levels[currentBlock]);
                    break;
                }
                if (currentIndex == 3)
                {
                    if (selectedRegion != currentBlock)
                    {
                        currentBlock = selectedRegion;
                        runAction(ItemTable.levels[currentBlock]);
                    }
                    break;
                }
                if (currentIndex == 4)
                {
                    pageIndex = 0;
                    setNextState(nextPhase, 5);
                }
                break;

            case 20:
                if (absValue(fadeCurrent - fadeTarget) == 1 || !fading)
                {
                    if (!cursorOn)
                        charCount = escapes;
                    else
                        clipWidth = cursorCol;
                }
                updateMotion();
                refreshView();
                updateEffects();
                break;

            case 21:
            case 25:
            case 26:
                if (page == 1)
                {
                    updateBTarget();
                }
                break;

            case 22:
                if (lockFlag == 1)
                    updateSceneFrame();
                else if (lockFlag == 2)
                    noop();
                break;

            case 24:
                if (sequenceActive)
                {
                    updateSequence();
                }
                break;

            case 31:
                if ((absValue(fadeCurrent - fadeTarget) == 1 || !fading) && cursorOn)
                    focusTarget = pendingFocus;
                refreshView();
                break;

            case 33:
                // For the first 11 values of elapsedTicks the target is updated; after that the
                // camera is updated.
                if (elapsedTicks < 11)
                {
                    updateBTarget();
                    break;
                }
                updateCamera();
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
                                comboCounter = comboResetCounter;
                                comboTimer = comboResetTimer;
                                comboFrames = comboResetFrames;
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
                            player.holdTime = player.maxHoldTime;
                            gold += 5000;
                            player.resetTo(0, 0, 0);
                            if (currentRoom != -1){
                                for (int idx = 0; idx < stageAnims[currentRoom].length; idx += 3){
                                    if (stageAnims[currentRoom][idx] == 1){
                                        scriptValues[1] = stageAnims[currentRoom][idx + 1];
                                    }
                                }
                            }
                            break;
                        case 8:
                            if (bestTimes[8] != colorPalette[8]){
                                ++bestTimes[8];
                            }
                            if (bestTimes[8] == colorPalette[8]){
                                player.holdTime = player.maxHoldTime;
                                player.resetTo(0, 0, 0);
                                if (currentRoom != -1){
                                    for (int idx = 0; idx < stageAnims[currentRoom].length; idx += 3){
                                        if (stageAnims[currentRoom][idx] == 1){
                                            scriptValues[1] = stageAnims[currentRoom][idx + 1];
                                        }
                                    }
                                }
                                comboCounter = comboResetCounter;
                                comboTimer = comboResetTimer;
                                comboFrames = comboResetFrames;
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
        commitState();
        if (firstRun)
        {
            // Scene 5 picks its music from the room: 3 outside any room, 6 when the stage is the
            // one stored for the room in blockIds, otherwise cursorX2.
            byte code = stateBytes[sceneState];
            if (sceneState == 5)
                if (currentRoom >= 0)
                {
                    if (blockIds[currentRoom * 2 + 1] == stageIndex)
                        code = 6;
                    else
                        code = cursorX2;
                }
                else
                {
                    code = 3;
                }
            if (code != lastKey)
            {
                lastKey = code;
                // Copies the new code into scenes 6, 14, 18, 19, 20, 22, 27, 29, 30, 31 and 32, so
                // those scenes keep the same music instead of switching tracks.
                stateBytes[22] = lastKey;
                stateBytes[30] = lastKey;
                stateBytes[18] = lastKey;
                stateBytes[6] = lastKey;
                stateBytes[27] = lastKey;
                stateBytes[19] = lastKey;
                stateBytes[29] = lastKey;
                stateBytes[20] = lastKey;
                stateBytes[31] = lastKey;
                stateBytes[14] = lastKey;
                stateBytes[32] = lastKey;
                playMidi(lastKey);
                resumeMusic();
            }
        }
    }

    // Draws the screen of the current scene, then the overlay
    public void render()
    {
        switch (sceneState)
        {
        case 0:
            renderer.drawLogo();
            break;

        case 1:
            renderer.drawLoading();
            break;

        case 2:
            renderer.drawFlash();
            break;

        case 3:
            renderer.drawIntro();
            break;

        case 4:
            renderer.drawMainMenu();
            break;

        case 5:
            renderer.drawGame();
            break;

        case 6:
            renderer.drawList();
            break;

        case 7:
            renderer.drawOptions();
            break;

        case 8:
            renderer.drawExit();
            break;

        case 9:
            renderer.drawSplash();
            break;

        case 10:
            renderer.drawRetry();
            break;

        case 11:
            renderer.drawConfirm();
            break;

        case 12:
            renderer.drawStartMenu();
            break;

        case 13:
            renderer.drawSizeMenu();
            break;

        case 14:
            renderer.drawSoftMenu();
            break;

        case 15:
            renderer.drawTitle();
            break;

        case 16:
            renderer.drawBackMenu();
            break;

        case 17:
            renderer.drawVolume();
            break;

        case 18:
            renderer.drawSelect();
            break;

        case 19:
            renderer.drawTransition();
            break;

        case 20:
            renderer.drawMoveMenu();
            break;

        case 21:
            renderer.drawInfo();
            break;

        case 22:
            renderer.drawScene();
            break;

        case 23:
            renderer.drawNav();
            break;

        case 24:
            renderer.drawSequence();
            break;

        case 25:
            renderer.drawSubMenu();
            break;

        case 26:
            renderer.drawItems();
            break;

        case 27:
            renderer.drawGrid();
            break;

        case 28:
            renderer.drawShop();
            break;

        case 29:
            renderer.drawStatus();
            break;

        case 30:
            renderer.drawMap();
            break;

        case 33:
            renderer.drawBattle();
            break;

        case 34:
            renderer.drawPage(pendingEvent);
            break;

        case 35:
            renderer.drawPurchase();
            break;

        case 36:
            renderer.drawGift();
            break;

        case 37:
            renderer.drawUnlock();
            break;

        default:
            break;
        }
        // Runs for every scene, including those with no case, so the overlay is always drawn and
        // the frame flushed.
        renderer.drawOverlay();
        renderer.flush();
    }

    /**
     * A second call before the key is processed overwrites menuState, so only the latest key is
     * delivered.
     */
    public void setPendingAction(int i)
    {
        menuState = i;
        hasPendingAction = true;
        actionReady = true;
    }

    /**
     * menuState is cleared only when it still holds this key, so releasing a different key leaves
     * the stored key in place.
     */
    public void clearPendingAction(int i)
    {
        hasPendingAction = false;
        actionReady = false;
        if(menuState == i)
            menuState = -1;
    }

    // Hands the pending key to the handler of the current scene
    public void processPendingAction()
    {
        // While paused, actionReady stays set, so the key is delivered once pauseTimer reaches 0.
        if(!actionReady || pauseTimer > 0)
            return;
        // Cleared before dispatch, so each stored key reaches a handler once even though
        // hasPendingAction stays set. Scenes without a case, such as 0, 1, 9, 19 and 31, drop the
        // key.
        actionReady = false;
        switch(sceneState)
        {
        case 2:
            handleMenuKey(menuState);
            break;

        case 3:
            handleIntroKey(menuState);
            break;

        case 4:
            handleFireKey(menuState);
            break;

        case 5:
            handleAction(menuState);
            break;

        case 6:
            handleListKey(menuState);
            break;

        case 7:
            handleOptionKey(menuState);
            break;

        case 8:
            handleExitKey(menuState);
            break;

        case 10:
            handleRetryKey(menuState);
            break;

        case 11:
            handleConfirmKey(menuState);
            break;

        case 12:
            startFromMenu(menuState);
            break;

        case 13:
            handleSizeKey(menuState);
            break;

        case 14:
            handleSoftKey(menuState);
            break;

        case 15:
            onStateChange(menuState);
            break;

        case 16:
            handleBackKey(menuState);
            break;

        case 17:
            handleVolumeKey(menuState);
            break;

        case 18:
            handleSelectKey(menuState);
            break;

        case 20:
            handleMoveKey(menuState);
            break;

        case 21:
            handleInfoKey(menuState);
            break;

        case 22:
            handleSceneKey(menuState);
            break;

        case 23:
            // This handler is called without the key code.
            handleNavKey();
            break;

        case 24:
            handleSequenceKey(menuState);
            break;

        case 25:
            handleMenuKey2(menuState);
            break;

        case 26:
            handleItemKey(menuState);
            break;

        case 27:
            handleGridKey(menuState);
            break;

        case 28:
            handleShopKey(menuState);
            break;

        case 29:
            handleStatusKey(menuState);
            break;

        case 30:
            handleMapKey(menuState);
            break;

        case 33:
            handleBattleKey(menuState);
            break;

        case 34:
            handlePageKey(menuState);
            break;

        case 35:
            handlePurchaseKey(menuState);
            break;

        case 36:
            handleGiftKey(menuState);
            break;

        case 37:
            handleUnlockKey(menuState);
            break;

        default:
            break;
        }
    }
}
