/*
 * Keeps the game's shared mutable state and turns key codes into changes of that state, one
 * private handler per screen: forge list, item shop, map move, select menu, volume, navigation,
 * confirm, retry, exit, list and upgrade grid. Across the handlers, codes 0 and 1 step a list, 2
 * and 3 step sideways, 4 and 5 both act as confirm and 6 backs out. Handlers take gold, change the
 * player and pick the next screen through setNextState(screen, mode), or set nextScreen directly
 * after saving the current one in previousMap. Any handler that changes upgrade levels or boost
 * slots calls updateStats afterwards, because the derived stat tables are rebuilt only there.
 */
package app.engine;

import app.base.ui.input.ActionHandler;
import javax.microedition.media.control.VolumeControl;

public class GameState implements ActionHandler {
    /**
     * Starts at -1 and is set to 0 only by handleFireKey when confirm is pressed.
     */
    public int menuResult = -1;
    /**
     * Read by handleNavKey in place of a key argument, so it must hold the key code before that
     * handler runs.
     */
    int menuState;
    public int selected;
    public boolean dirty;
    public int optionValue;
    /**
     * Index 17 holds the track that the volume screen starts, and index 8 is written by
     * handleExitKey.
     */
    public byte[] stateBytes;
    public byte currentTrack;
    public int elapsedTicks;
    public int bonus;
    public int lives;
    /**
     * Row of the caret inside a four-row visible window, kept in 0..3. The list handlers move it
     * together with caretIndex or gridCursor.
     */
    public int cursorOffset;
    /**
     * Column of cursorCol inside a five-column window, kept in 0..4. At 0 or 4 a further move
     * starts a scroll through moveLock.
     */
    public int misses;
    public int energy;
    public int stepCount;
    /**
     * Nonzero while a list scroll runs: 2 for a scroll up, 1 for a scroll down. List keys that
     * would start another scroll are dropped until it is back to 0.
     */
    public int listScroll;
    /**
     * Nonzero locks handleMoveKey completely. Values 1 and 2 mark column scrolls and 3 and 4 mark
     * group changes.
     */
    public int moveLock;
    public boolean chaining;
    public int combo;
    public int animPosition;
    public int animSpeed;
    public boolean finished;
    public int baseStage;
    public int nextIndex;
    public int[] levelData;
    public int viewX;
    public int page;
    public final byte gravity;
    public final byte animFrame;
    public int nextScreen;
    public int currentRow;
    public int handleAnimKey;
    private byte[] menuTargets;
    public int listIndex;
    public boolean firstRun;
    public int pageIndex;
    private VolumeControl volumeControl;
    public Unit player;
    public int idleTicks;
    private byte[][] frameTable;
    final byte actionCode11;
    final byte actionCode14;
    final byte actionCode16;
    final byte actionCode22;
    final byte actionCode24;
    final byte actionCode29;
    final byte actionCode35;
    public int stageIndex;
    public int boundsMax;
    public boolean active;
    public int offsetY;
    /**
     * Index of the current nine-entry group in cellStates, used as escapes * 9 + i.
     * handleConfirmKey advances it only while it is below 6.
     */
    public int escapes;
    public int charCount;
    public int cursorCol;
    public boolean busy;
    public int eventState;
    public int gold;
    public byte comboCounter;
    public byte comboTimer;
    public byte comboFrames;
    public int currentLevel;
    public int currentStage;
    public int expEarned;
    public int currentRoom;
    public byte difficulty2;
    public byte modeFlag;
    public byte speedTier;
    /**
     * Read in groups of nine per escapes value, and also at fixed indexes 25 and 61.
     */
    public int[] cellStates;
    /**
     * Pairs per skill: the even index is the level (0..19) and the odd index is the experience
     * gathered toward the next level.
     */
    public int[] skillLevels;
    public int[] itemLevels;
    public int pendingEvent;
    private final byte hitMaskB;
    private final byte keyRight;
    public boolean[] visited;
    public Cycler[] buttons;
    public int[] powerValues;
    public int[] defenseValues;
    public int[] speedValues;
    public int[][] damageValues;
    public int[] healthValues;
    public boolean fading;
    public byte lastKey;
    public int caretIndex;
    /**
     * -1 while nothing has been bought on the item page. Otherwise it is the slot just bought, so
     * that the next confirm leaves the page.
     */
    public int selectedSlot;
    public byte selectedValue;
    public byte optionIndex;
    public boolean inMove;
    public byte moveSpeed;
    /**
     * Indexed by room (slot / 3). Only kinds 1 and 2 can be chosen as a move target.
     */
    public byte[] cellKinds;
    public boolean hasMoved;
    public byte speedLevel;
    public byte comboResetCounter;
    public byte comboResetTimer;
    public byte comboResetFrames;
    public boolean exitFlag;
    /**
     * Two entries per room: [room * 2] is compared with stageIndex, and [room * 2 + 1] equal to 60
     * makes the room load that level.
     */
    public short[] roomTargets;
    public byte flipState;
    public boolean[] questFlags;
    public byte stageKind;
    public boolean confirmed;
    /**
     * One entry per boost. -1 means empty and any value >= 0 means active. Slot 0 raises power,
     * slot 1 raises damage and health, and slot 2 switches charTable.
     */
    public byte[] boostSlots;
    public Splash[] panels;
    public byte animStep;
    public boolean stageFlag;
    public byte phase2;
    public boolean caseFlag;
    public boolean finished2;
    public byte menuIndex;
    public int gridCursor;
    public int errorCode;
    public boolean dodgeLock;
    public int confirmState;
    public int previousMap;
    public boolean achievementsFlag;
    public boolean quitRequested;
    /**
     * An entry counts as unlocked when it equals the entry at the same index in colorPalette.
     * Entries 0 and 6 are compared that way; entry 2 is tested only against 0.
     */
    public int[] purchaseFlags;
    public int nextPhase;
    public final int[] colorPalette;
    int msgCount;

    // ── Forge list handler ────────────────────────────────────────────────────

    private void handleForgeKey(int k) {
        // Maps the list row to a forge result id, which is also the column in costTable[1]. For
        // example, row 3 gives id 5 and costs costTable[1][5]. Rows beyond 6 have no entry.
        final int[] ATTACK_FORGE_RESULT = {
                1, 2, 3, 5, 6, 7, 8 };
        // Page 0 hands the key to handleDirectKey, page 1 is the forge list and page 2 only
        // accepts the back key.
        if (page == 0) {
            handleDirectKey(k);
        } else if (page == 1) {
            switch (k) {
                case 0:
                    // Moving up from the top visible row (cursorOffset 0) while entries remain
                    // above starts a scroll-up animation. If one is already running, the key is
                    // dropped so the caret and window stay aligned. Example: with bonus 10,
                    // caretIndex 5 and offset 0, listScroll becomes 2, caretIndex becomes 4 and
                    // the offset stays 0.
                    if (caretIndex < bonus - 2 && caretIndex > 0 && cursorOffset == 0) {
                        if (listScroll != 0) return;
                        listScroll = 2;
                    }
                    if (caretIndex > 0) {
                        caretIndex--;
                        if (cursorOffset > 0) cursorOffset--;
                    }
                    break;
                case 1:
                    // Mirror of the up case: at the bottom visible row (offset 3) with entries
                    // still below, listScroll becomes 1 before the caret moves. Example: with
                    // bonus 10, caretIndex 6 becomes 7 and the offset stays 3.
                    if (caretIndex >= 3 && caretIndex < bonus - 1 && cursorOffset == 3) {
                        if (listScroll != 0) return;
                        listScroll = 1;
                    }
                    if (caretIndex < bonus - 1) {
                        caretIndex++;
                        if (cursorOffset < 3) cursorOffset++;
                    }
                    break;
                case 4:
                case 5:
                    // Row 2 needs purchaseFlags[0] to match colorPalette[0]. Otherwise screen 35
                    // opens with errorCode 0 and nothing is charged.
                    if (caretIndex == 2 && purchaseFlags[0] != colorPalette[0]) {
                        confirmState   = 1;
                        errorCode    = 0;
                        previousMap = nextScreen;
                        nextScreen = 35;
                        break;
                    }
                    // When gold is short, screen 37 opens. Control still falls through to the
                    // dirty, idle and restart steps below, just as after a purchase.
                    if (gold < GameData.costTable[1][ATTACK_FORGE_RESULT[caretIndex]]) {
                        previousMap = nextScreen;
                        nextScreen = 37;
                    } else {
                        gold = gold - GameData.costTable[1][ATTACK_FORGE_RESULT[caretIndex]];
                        // Ids 1 to 3 set unitType to id + 2, so id 2 gives 4. If the current
                        // unitType is in the group 1, 6 or 7, altKind first moves into unitType
                        // and defaultKind into altKind, then unitType takes the new value.
                        if (ATTACK_FORGE_RESULT[caretIndex] <= 3) {
                            if (player.unitType == 1 || player.unitType == 6
                                    || player.unitType == 7) {
                                player.unitType = player.altKind;
                                player.altKind = player.defaultKind;
                            }
                            player.unitType = (byte) (ATTACK_FORGE_RESULT[caretIndex] + 2);
                        } else if (ATTACK_FORGE_RESULT[caretIndex] == 4) {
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
                                    if (ATTACK_FORGE_RESULT[caretIndex] == 5) {
                                        player.altKind = player.defaultKind = 1;
                                    }
                                    if (ATTACK_FORGE_RESULT[caretIndex] == 7) {
                                        player.altKind = player.defaultKind = 6;
                                    } else if (ATTACK_FORGE_RESULT[caretIndex] == 9) {
                                        player.altKind = player.defaultKind = 7;
                                    }
                                }
                            } else {
                                if (ATTACK_FORGE_RESULT[caretIndex] == 5) {
                                    player.unitType = player.defaultKind = 1;
                                }
                                if (ATTACK_FORGE_RESULT[caretIndex] == 7) {
                                    player.unitType = player.defaultKind = 6;
                                } else if (ATTACK_FORGE_RESULT[caretIndex] == 9) {
                                    player.unitType = player.defaultKind = 7;
                                }
                            }
                            // Id 6 refills comboCounter and id 8 refills comboTimer to the reset
                            // values that updateStats last computed.
                            if (ATTACK_FORGE_RESULT[caretIndex] == 6) {
                                comboCounter  = comboResetCounter;
                            } else if (ATTACK_FORGE_RESULT[caretIndex] == 8) {
                                comboTimer  = comboResetTimer;
                            } else if (ATTACK_FORGE_RESULT[caretIndex] == 10) {
                                comboFrames  = comboResetFrames;
                            }
                        }
                    }
                    // Runs after both the purchase path and the short-gold path: it marks the
                    // state for saving, clears the idle timer and restarts the level.
                    dirty    = true;
                    idleTicks = 0;
                    restartLevel();
                    break;
                case 6:
                    setNextState(5, 2);
                    restartLevel();
                    break;
                default:   break;
            }
        } else {
            // On page 2, back returns to the list page.
            if (page != 2) return;
            switch (k) {
                case 6:
                    page = 1;

                default:  return;
            }
        }
    }

    // ── Item purchase handler ─────────────────────────────────────────────────

    private void handleItemKey(int k) {
        // Uses the same list paging and scroll-lock rules as the forge list. Confirm buys a boost
        // into boostSlots[caretIndex] once per visit, and a second confirm leaves.
        if (page == 0) {
            handleDirectKey(k);
        } else if (page == 1) {
            switch (k) {
                case 0:
                    if (caretIndex < bonus - 2 && caretIndex > 0 && cursorOffset == 0) {
                        if (listScroll != 0) return;
                        listScroll = 2;
                    }
                    if (caretIndex > 0) {
                        caretIndex--;
                        if (cursorOffset > 0) cursorOffset--;
                    }
                    break;
                case 1:
                    if (caretIndex >= 3 && caretIndex < bonus - 1 && cursorOffset == 3) {
                        if (listScroll != 0) return;
                        listScroll = 1;
                    }
                    if (caretIndex < bonus - 1) {
                        caretIndex++;
                        if (cursorOffset < 3) cursorOffset++;
                    }
                    break;
                case 4:
                case 5:
                    // The price is costTable[2][caretIndex]. updateStats has to run after the slot
                    // is written, because it reads boostSlots to apply the 20% bonuses.
                    if (selectedSlot == -1) {
                        if (gold < GameData.costTable[2][caretIndex]) {
                            previousMap = nextScreen;
                            nextScreen = 37;
                            break;
                        }
                        boostSlots[caretIndex] = selectedValue;
                        gold = gold - GameData.costTable[2][caretIndex];
                        updateStats();
                        // With boost 0 active, updateStats has just raised holdMax by 20% (100
                        // becomes 120), so holdTime is filled to the new maximum.
                        if (boostSlots[0] >= 0) {
                            player.holdTime = player.holdMax;
                        }
                        selectedSlot = caretIndex;
                        break;
                    }
                    // A slot was already bought on this visit, so confirm now leaves to screen 5
                    // and clears the selection for the next visit.
                    setNextState(5, 2);
                    restartLevel();
                    selectedSlot = -1;
                    break;
                // Back also clears selectedSlot so the next visit starts with a purchase.
                case 6:
                    selectedSlot = -1;
                    setNextState(5, 2);
                    restartLevel();
                    break;
                default: break;
            }
        } else if (page == 2) {
            switch (k) {
                case 6:
                    page = 1;
                default: break;
            }
        }
    }

    // ── Move/arrange handler ──────────────────────────────────────────────────

    private void handleMoveKey(int k) {
        int slot;
        // Keys are ignored while a scroll or group change is animating and while a fade runs.
        if (moveLock != 0) return;
        if (fading) return;
        // inMove is the confirmation sub-mode entered from the map. Sideways keys choose
        // speedLevel in 0..2, confirm pays and travels, and back cancels.
        if (inMove) {
            switch (k) {
                case 2:
                    if (--speedLevel < 0) speedLevel = 0;
                    break;
                case 3:
                    if (++speedLevel > 2) speedLevel = 2;
                    break;
                case 4:
                case 5:
                    // The target room is slot / 3 and the cost is bonusTable[room * 4 + 3] *
                    // multiplierTable[speedLevel] / 100. Example: slot 7 gives room 2 and reads
                    // bonusTable[11]; with 50 there and a multiplier of 150, the cost is 75. With
                    // charCount 0 the move is free.
                    slot = GameData.slotTable[charCount][cursorCol];
                    int moveCost = GameData.bonusTable[(slot / 3) * 4 + 3]
                            * GameData.multiplierTable[speedLevel] / 100;
                    if (charCount == 0) moveCost = 0;
                    if (gold < moveCost) {
                        previousMap = nextScreen;
                        nextScreen = 37;
                        return;
                    }
                    gold = gold - moveCost;
                    // currentRoom has to be set before loadScript and prepareStage, since both use
                    // it. speedTier keeps the chosen speed for updateStats.
                    speedTier = speedLevel;
                    hasMoved = false;
                    currentRoom = GameData.slotTable[charCount][cursorCol] / 3;

                    loadScript(currentRoom);
                    updateCells();
                    baseStage = charCount;
                    inMove = false;
                    prepareStage();
                    // Rooms 0 to 25 continue through checkAndAdvance. Higher rooms queue
                    // pendingEvent 1 and open screen 34.
                    if (currentRoom >= 0 && currentRoom <= 25) {
                        checkAndAdvance();
                        break;
                    }
                    if (currentRoom > 25) {
                        pendingEvent = 1;
                        setNextState(34, 2);
                        break;
                    }
                    break;
                // Cancel leaves the sub-mode, refreshes the cells only when not busy and drops any
                // selection.
                case 6:
                    inMove = false;
                    if (!busy) updateCells();
                    if (selected != -1) selected = -1;
                    break;
                default: break;
            }
        } else {
            switch (k) {
                case 0:
                    // Moving left from the window's left edge (misses 0) while columns remain to
                    // the left starts a scroll with moveLock 2. Example: cursorCol 3 with misses 0
                    // sets moveLock 2 and moves cursorCol to 2.
                    if (cursorCol < 5 && cursorCol > 0 && misses == 0) {
                        if (moveLock != 0) return;
                        moveLock = 2;
                    }
                    if (cursorCol > 0) {
                        cursorCol--;
                        if (misses > 0) misses--;
                    }
                    break;
                case 1:
                    // Moving right from the window's right edge (misses 4) starts a scroll with
                    // moveLock 1. cursorCol never passes lives.
                    if (cursorCol >= 4 && cursorCol < lives && misses == 4) {
                        if (moveLock != 0) return;
                        moveLock = 1;
                    }
                    if (cursorCol < lives) {
                        cursorCol++;
                        if (misses < 4) misses++;
                    }
                    break;
                // Key 2 steps escapes down and sets moveLock 4. At 0 it stays 0 and nothing locks.
                case 2:
                    if (moveLock != 0) return;
                    if (escapes > 0) {
                        escapes--;
                        moveLock = 4;
                    } else {
                        escapes = 0;
                    }
                    break;
                // Key 3 sets moveLock 3 unless escapes has already reached stepTable.length - 1.
                case 3:
                    if (moveLock != 0) return;
                    if (escapes >= GameData.stepTable.length - 1) break;
                    else moveLock = 3;
                    break;
                case 4:
                case 5:
                    // Travel is allowed only when purchaseFlags[6] matches colorPalette[6] and the
                    // target room's cellKinds is 1 or 2. hasMoved is true when the target differs
                    // from the current room. Without the unlock, screen 35 opens with errorCode 6.
                    if (purchaseFlags[6] == colorPalette[6]) {
                        slot = GameData.slotTable[charCount][cursorCol];
                        if (cellKinds[slot / 3] != 1 && cellKinds[slot / 3] != 2) break;
                        hasMoved = GameData.slotTable[charCount][cursorCol] / 3 != currentRoom;
                        inMove = true;
                        moveSpeed = 1;
                        dodgeLock = true;
                        break;
                    }
                    confirmState = 1;
                    errorCode = 6;
                    previousMap = nextScreen;
                    nextScreen = 35;
                    break;
                // Back rebuilds the stage through prepareStage and then reaches the empty default.
                case 6:
                    prepareStage();

                default: break;
                }
        }
    }

    // ── Stage preparation ─────────────────────────────────────────────────────


    public void prepareStage() {

        // stageKind runs from 1 to 9 from the room number; room 11 gives 3. For currentRoom -1,
        // Java's remainder gives -1, so stageKind becomes 0.
        stageKind = (byte) (1 + (currentRoom % 9));
        exitFlag = false;
        restartLevel();
        setNextState(5, 2);
        // Each of the two roomTargets checks can set exitFlag and start the script, so startScript
        // may run twice. A room whose second entry is 60 also loads level 60.
        if (currentRoom >= 0) {
            if (roomTargets[currentRoom * 2 + 1] == 60) {
                exitFlag = true;
                startScript();

                loadLevel(roomTargets[currentRoom * 2 + 1]);
            }
            if (stageIndex == roomTargets[currentRoom * 2]) {
                exitFlag = true;
                startScript();
            }
        }
        // questFlags[17] always sets exitFlag and suppresses the queued input 29 below.
        if (questFlags[17]) {
            exitFlag = true;
            startScript();
        }
        if ((currentRoom >= 0) && !questFlags[17]) {
            queueInput(29);
        }
        // Resets the select menu so it opens on option 2, the only option that acts.
        optionIndex = 2;
    }

    // ── Select page handler ───────────────────────────────────────────────────

    private void handleSelectKey(int k) {
        // Sideways keys wrap optionIndex over menuItems. With four items, pressing left at 0 gives
        // 3.
        switch (k) {
            case 2:
                if (--optionIndex < 0) optionIndex = (byte) (GameData.menuItems.length - 1);
                break;
            case 3:
                if (++optionIndex > GameData.menuItems.length - 1) optionIndex = 0;
                break;
            case 4:
            case 5:
                // Only option 2 acts. Without chaining and inside a room, the player is reset,
                // progress saved, the room script loaded and the room left (currentRoom -1). With
                // chaining, baseStage takes nextIndex, the chain and animation state are cleared
                // and the player is placed at (98, 148).
                if (optionIndex == 2) {
                    if (!chaining) {
                        if (currentRoom >= 0) {
                            // player.reset would clear both kinds, so they are held in
                            // currentLevel and currentStage across it and written back.
                            currentLevel = player.unitType;
                            currentStage = player.altKind;
                            player.reset(0, 0, 0);
                            player.unitType = (byte) currentLevel;
                            player.altKind = (byte) currentStage;
                            updateStats();
                            saveStage(difficulty2 == 1);
                            loadScript(currentRoom);
                            stageKind = (byte) (1 + (currentRoom % 9));
                            currentRoom = -1;
                            exitFlag = false;
                            queueInput(6);
                            phase2 = 0;
                            nextPhase = 5;
                            resetPlayer();
                            setNextState(19, 2);
                        }
                        break;
                    }
                    baseStage = nextIndex;
                    chaining = false;
                    combo = 0;
                    finished = false;
                    animSpeed = 0;
                    animPosition = 0;
                    nextPhase = 5;
                    resetPlayer();
                    setNextState(19, 2);
                    saveStage(difficulty2 == 1);
                    resetAndFinish();
                    player.posX = 98;
                    player.posY = 148;
                    elapsedTicks = 0;
                }
                break;
            case 6:
                setNextState(5, 2);
                break;
            default: break;
        }
        // For every key code above 0, the first button is moved to the position of the current
        // option.
        if (k > 0) {
            buttons[0].posX = GameData.menuItems[optionIndex];
        }
    }

    // ── Volume screen handler ─────────────────────────────────────────────────

    private void handleVolumeKey(int k) {
        // pageIndex is the volume step 0..9, and the device level is pageIndex * 10, so 9 gives
        // 90. firstRun here tracks whether music is on, which is whenever pageIndex is nonzero.
        if (k == 2) {
            if (--pageIndex < 0) pageIndex = 0;
            if (!firstRun && pageIndex > 0) {
                currentTrack = -1;
            }
            // Lowering to step 0 stops the music. Any other step only changes the level.
            firstRun = pageIndex != 0;
            if (!firstRun) {
                stopMusic();
            } else {
                volumeControl.setLevel(pageIndex * 10);
            }
        }
        if (k == 3) {
            if (++pageIndex > 9) pageIndex = 9;
            // Raising from the off state restarts the track stored in stateBytes[17] before
            // applying the level. Example: going from step 0 to 1 plays that track at level 10.
            if (!firstRun) {
                firstRun = true;
                currentTrack = stateBytes[17];
                playMidi(currentTrack);
                resumeMusic();
            }
            volumeControl.setLevel(pageIndex * 10);
        } else if (k == 6) {
            // Back re-derives the on/off state, stops the music at step 0 and returns to
            // currentRow unless screen 2 is already pending.
            firstRun = pageIndex != 0;
            if (!firstRun) stopMusic();
            if (nextScreen != 2) setNextState(currentRow, 2);
        }
    }

    // ── Navigation screen handler ─────────────────────────────────────────────

    private void handleNavKey() {
        // Wraps menuIndex over navItems on keys 2 and 3. Back returns to currentRow unless screen
        // 2 is pending.
        switch (menuState) {
            case 2:
                if (--menuIndex < 0) menuIndex = (byte) (GameData.navItems.length - 1);
                break;
            case 3:
                if (++menuIndex >= GameData.navItems.length) menuIndex = 0;
                break;
            case 6:
                if (nextScreen != 2) {
                    setNextState(currentRow, 2);
                }
                break;

            default:  break;
        }
    }

    // ── Back-key handler ──────────────────────────────────────────────────────

    private void handleBackKey(int k) {
        // Only the back key acts, going to screen 2.
        if (k == 6) setNextState(2, 2);
    }

    // ── Fire handler ──────────────────────────────────────────────────────────

    private void handleFireKey(int k) {
        // Either confirm code goes to screen 5 and records 0 in menuResult.
        if (k == 5 || k == 4) {
            setNextState(5, 2);
            menuResult = 0;
        }
    }

    // ── Softkey handler ───────────────────────────────────────────────────────

    private void handleSoftKey(int k) {
        // confirmed is rewritten on every key and is true only for key 4. Keys 6 and 14 close to
        // screen 5.
        confirmed = k == 4;
        switch (k) {
            case 6:
            case 14: setNextState(5, 2); break;

            default:  return;
        }
    }

    // ── Confirm handler ───────────────────────────────────────────────────────

    private void handleConfirmKey(int k) {
        // Confirm first advances cursorCol by one column under the same edge-scroll rule as the
        // map, except at column 7. It then resets the player, saves and refills holdTime.
        if (k == 5 || k == 4) {
            if (cursorCol != 7) {
                if (cursorCol >= 4 && cursorCol < lives && misses == 4) {
                    if (moveLock != 0) return;
                    moveLock = 1;
                }
                if (cursorCol < lives) {
                    cursorCol++;
                    if (misses < 4) misses++;
                }
            }
            nextPhase = 5;
            resetPlayer();
            saveStage(difficulty2 == 1);
            player.holdTime = player.holdMax;
            eventState = -1;
            // escapes is re-read on every pass, so after it advances the later passes test the
            // next group. Pass 7 compares entry 7 with itself, so a positive entry 7 always moves
            // escapes on while it is below 6. Example: with escapes 0 and cellStates[7] at 3,
            // escapes becomes 1 at i = 7. finished2 is set if any of cellStates[0..8] is positive.
            for (int i = 0; i < 9; i++) {
                // Advance to the next group once its entries are complete
                if (cellStates[escapes * 9 + i] == cellStates[escapes * 9 + 7]
                        && cellStates[escapes * 9 + 7] > 0
                        && escapes < 6) {
                    escapes++;
                    cursorCol = 0;
                    misses = 0;
                    energy = 0;
                }
                if (cellStates[i] > 0) finished2 = true;
            }
            // Boosts last for one stage only. Screen 8 is requested after 19 just once, guarded by
            // achievementsFlag, when cellStates[61] is positive.
            for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
            setNextState(19, 2);
            if (cellStates[61] > 0 && !achievementsFlag) {
                setNextState(8, 2);
                achievementsFlag = true;
            }
            restartLevel();
        }
    }

    // ── Option handler ────────────────────────────────────────────────────────

    private void handleOptionKey(int k) {
        // handleAnimKey holds the screen that key 4 opens.
        if (k == 4) setNextState(handleAnimKey, 2);
    }

    // ── Retry handler ─────────────────────────────────────────────────────────

    private void handleRetryKey(int k) {
        // Back keeps the player's kinds across reset, applies any pending nextIndex to baseStage
        // and clears the chain and animation counters.
        if (k == 6) {
            eventState = -5;
            currentLevel = player.unitType;
            currentStage = player.altKind;
            player.reset(0, 0, 0);
            player.unitType = (byte) currentLevel;
            player.altKind = (byte) currentStage;
            if (nextIndex != -1) {
                baseStage = nextIndex;
                nextIndex = -1;
            }
            chaining = false;
            combo = 0;
            finished = false;
            animSpeed = 0;
            animPosition = 0;
            elapsedTicks = 0;
            // When the stage was an exit stage, boosts are cleared and stats rebuilt before
            // saving, then the room script is loaded and the room is left.
            if (exitFlag) {
                for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
                updateStats();
                player.holdMax = powerValues[0];
                saveStage(difficulty2 == 1);
                loadScript(currentRoom);
                stageKind = (byte) (1 + (currentRoom % 9));
                currentRoom = -1;
                queueInput(6);
                phase2 = 0;
                exitFlag = false;
                caseFlag = false;
                phase2 = -1;
            } else {
                saveStage(difficulty2 == 1);
            }
            updateStats();
            player.holdMax = powerValues[0];
            // Keeps the player at least 20 pixels inside the stage. Clamping at the left turns it
            // to direction 1 and at the right to direction 0. Example: with boundsMax 320, posX
            // 310 becomes 300.
            if (player.posX < 20) {
                player.posX = 20;
                player.dirIndex = 1;
            }
            if (player.posX > boundsMax - 20) {
                player.posX = boundsMax - 20;
                player.dirIndex = 0;
            }
            // Runs with currentRoom possibly already -1, in which case stageKind becomes 0.
            loadScript(currentRoom);
            stageKind = (byte) (1 + (currentRoom % 9));
            expEarned = 0;
            // A positive cellStates[25] revives with holdTime 50 instead of the full amount.
            if (cellStates[25] <= 0) {
                player.holdTime = player.holdMax;
            } else {
                player.holdTime = 50;
            }
            saveGame();
            nextPhase = 5;
            resetPlayer();
            setNextState(19, 0);
        }
        // Every key on this screen costs a tenth of the gold
        gold = gold - gold / 10;
        // Integer division rounds the fee down: 95 gold loses 9 and keeps 86, while 5 gold loses
        // 0.
        if (gold < 0) gold = 0;
        player.holdTime = player.holdMax;
    }

    // ── Exit handler ──────────────────────────────────────────────────────────

    private void handleExitKey(int k) {
        // Back sends the player to (80, 150) on stage 60 with default kinds and no room.
        // stateBytes[8] is written from difficulty2 before difficulty2 is forced to 1, so the
        // order matters: 5 if it was 1, otherwise 4.
        if (k == 6) {
            player.posX = 80;
            player.posY = 150;
            stageIndex = 60;
            player.holdTime = player.holdMax;
            player.unitType = 0;
            player.altKind = 1;
            currentRoom = -1;
            stateBytes[8] = (byte) (difficulty2 == 1 ? 5 : 4);
            difficulty2 = 1;
            modeFlag = 0;
            for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
            saveGame();
            setNextState(9, 2);
        }
    }

    // ── List key handler ──────────────────────────────────────────────────────

    private void handleListKey(int k) {
        // Up and down wrap listIndex over menuTargets. Confirm opens menuTargets[listIndex] with
        // mode 2 for the first entry and 0 for the rest.
        if (k == 0) {
            listIndex--;
            if (listIndex < 0) listIndex = menuTargets.length - 1;
        } else if (k == 1) {
            listIndex++;
            if (listIndex >= menuTargets.length) listIndex = 0;
        } else if (k == 5 || k == 4) {
            setNextState(menuTargets[listIndex], listIndex == 0 ? 2 : 0);
            // Target 15 ends the stage. On an exit stage without quest 17 whose room leads to 60,
            // the player goes to stage 60 at (272, 160) facing direction 1. Boosts, the pending
            // stage index and the chain state are then cleared before saving.
            if (menuTargets[listIndex] == 15) {
                if (exitFlag && !questFlags[17]
                        && roomTargets[currentRoom * 2 + 1] == 60) {
                    stageIndex = roomTargets[currentRoom * 2 + 1];
                    player.posX = 272;
                    player.posY = 160;
                    player.dirIndex = 1;
                }
                for (int i = 0; i < boostSlots.length; i++) boostSlots[i] = -1;
                if (nextIndex != -1) {
                    baseStage = nextIndex;
                    nextIndex = -1;
                }
                if (chaining) {
                    resetPlayer();
                    resetAndFinish();
                    chaining = false;
                }
                combo = 0;
                finished = false;
                animSpeed = 0;
                animPosition = 0;
                saveGame();
            }
        } else if (k == 6) {
            // Back always opens the first target with mode 2.
            setNextState(menuTargets[0], 2);
        }
    }

    // ── Upgrade grid handler ──────────────────────────────────────────────────

    private void handleGridKey(int k) {
        // Maps the grid row to a skill number s. Its level is skillLevels[s * 2] and its
        // experience skillLevels[s * 2 + 1], and its costs and required experience sit at s * 20 +
        // level in the tables. Example: row 3 gives s = 4, level skillLevels[8].
        final int[] KILLER_DEPTH = { 0, 1, 2, 4, 5, 7, 8 };
        switch (k) {
            case 0:
                // Same windowed navigation as the lists, with gridCursor as the caret.
                if (gridCursor < bonus - 2 && gridCursor > 0 && cursorOffset == 0) {
                    if (listScroll != 0) return;
                    listScroll = 2;
                }
                if (gridCursor > 0) {
                    gridCursor--;
                    if (cursorOffset > 0) cursorOffset--;
                }
                return;
            case 1:
                if (gridCursor >= 3 && gridCursor < bonus - 1 && cursorOffset == 3) {
                    if (listScroll != 0) return;
                    listScroll = 1;
                }
                if (gridCursor < bonus - 1) {
                    gridCursor++;
                    if (cursorOffset < 3) cursorOffset++;
                }
                return;
            case 4:
            case 5:

                // Confirm waits for a running scroll to end.
                if (listScroll != 0) return;
                if (selected == 1) {
                }

                // A skill still at level 0 needs purchaseFlags[2] to be nonzero. Otherwise screen
                // 35 opens with errorCode 2.
                if (skillLevels[KILLER_DEPTH[gridCursor] * 2] == 0
                        && purchaseFlags[2] == 0) {
                    confirmState = 1;
                    errorCode = 2;
                    previousMap = nextScreen;
                    nextScreen = 35;
                    return;
                }
                // Skill 0 needs gold only, at upgradeCosts[level + 1], up to level 19. Example:
                // level 4 pays upgradeCosts[5] and becomes 5. holdTime is refilled because this
                // skill drives holdMax. At 19 the key does nothing; otherwise short gold opens
                // screen 37.
                if (KILLER_DEPTH[gridCursor] == 0) {
                    if (gold >= GameData.upgradeCosts[skillLevels[KILLER_DEPTH[gridCursor]
                            * 2] + 1]
                            && skillLevels[KILLER_DEPTH[gridCursor] * 2] < 19) {
                        skillLevels[KILLER_DEPTH[gridCursor]
                                * 2]++;
                        gold = gold - GameData.upgradeCosts[skillLevels[KILLER_DEPTH[gridCursor] * 2]
                                + KILLER_DEPTH[gridCursor] * 20];
                        updateStats();
                        player.holdTime = player.holdMax;
                        dirty = true;
                        break;
                    }
                    if (skillLevels[KILLER_DEPTH[gridCursor] * 2] < 19) {
                        previousMap = nextScreen;
                        nextScreen = 37;
                        break;
                    } else {
                        break;
                    }
                }
                // Other skills check gold first at upgradeCosts[level + 1 + s * 20], then need
                // experience of at least upgradeExp at the same index. A successful upgrade spends
                // that experience by resetting it to 0.
                if (gold
                        >= GameData.upgradeCosts[skillLevels[KILLER_DEPTH[gridCursor] * 2] + 1
                                + KILLER_DEPTH[gridCursor] * 20]) {
                    if (skillLevels[KILLER_DEPTH[gridCursor] * 2 + 1]
                            >= GameData.upgradeExp[skillLevels[KILLER_DEPTH[gridCursor] * 2] + 1
                                    + KILLER_DEPTH[gridCursor] * 20]
                            && skillLevels[KILLER_DEPTH[gridCursor] * 2]
                            != 19) {
                        skillLevels[KILLER_DEPTH[gridCursor] * 2]++;
                        gold = gold
                                - GameData.upgradeCosts[skillLevels[KILLER_DEPTH[gridCursor] * 2]
                                        + KILLER_DEPTH[gridCursor] * 20];
                        skillLevels[KILLER_DEPTH[gridCursor] * 2 + 1] = 0;
                        updateStats();
                        dirty = true;
                        idleTicks = 0;
                        break;
                    } else {
                        // Too little experience sets selected to 2. A maxed skill sets it to 3,
                        // which the back key clears.
                        if (skillLevels[KILLER_DEPTH[gridCursor] * 2] != 19) {
                            selected = 2;
                            break;
                        }
                        selected = 3;
                        break;
                    }
                } else {
                    previousMap = nextScreen;
                    nextScreen = 37;
                    break;
                }
            case 6:
                // Back closes an open message first, and only leaves to screen 5 when none is
                // shown.
                if (listScroll != 0) return;
                if (selected != -1) selected = -1;
                else {
                    setNextState(5, 2);
                    restartLevel();
                }
                return;

            default: return;
        }
    }

    // Recomputes hero and enemy stats from the upgrade levels and active boosts.
    public void updateStats() {
        // The enemy level base is baseStage plus 0, 3 or 5 for speedTier 0, 1 or 2. Example:
        // baseStage 4 at tier 2 gives 9.
        final int[] PURCHASE_CATEGORY = { 0, 3, 5 };

        int base = baseStage + PURCHASE_CATEGORY[speedTier];
        {
            int i;
            // Entries from 1 up come from value pairs at i * 2 and i * 2 + 1 scaled by base. Entry
            // 0 of powerValues is the player's own value, set further down.
            for (i = 1; i < powerValues.length; i++)
                powerValues[i] = scaledOffset(
                        GameData.baseStats[i * 2], base,
                        GameData.baseStats[i * 2 + 1]);
        }
        {
            int i;
            for (i = 1; i < defenseValues.length; i++)
                defenseValues[i] = scaledOffset(
                        GameData.defenseBase[i * 2], base,
                        GameData.defenseBase[i * 2 + 1]);
        }
        {
            int i;
            for (i = 1; i < speedValues.length; i++)
                speedValues[i] = scaledOffset(
                        GameData.speedBase[i * 2], base,
                        GameData.speedBase[i * 2 + 1]);
        }
        // The player's power grows linearly with skill 0. With base 100, step 10 and level 3 it is
        // 130, and boost 0 adds 20% rounded down, giving 156.
        powerValues[0] = GameData.baseStats[0] + skillLevels[0] * GameData.baseStats[1];
        if (boostSlots[0] >= 0) {
            powerValues[0] += 20 * powerValues[0] / 100;
        }
        {
            int i;
            // The first nine damage rows scale with skills 1 to 9 (levels at even indexes 2 to
            // 18), and every health entry uses skillLevels[14]. Boost 1 adds 20% to all of them.
            for (i = 0; i < 9; i++) {
                damageValues[i][0] = scaledOffset(
                            GameData.damageBase[i][1], skillLevels[(i + 1) * 2],
                            GameData.damageBase[i][0]);
                damageValues[i][1] = scaledOffset(GameData.damageBase[i][2], skillLevels[(i + 1) * 2], GameData.damageBase[i][0]);
                damageValues[i][2] = scaledOffset(GameData.damageBase[i][3], skillLevels[(i + 1) * 2],
                        GameData.damageBase[i][0]);
                healthValues[i] = scaledOffset(160, skillLevels[14], 160);
                if (boostSlots[1] >= 0) {
                    damageValues[i][0] += 20 * damageValues[i][0] / 100;
                    damageValues[i][1] += 20 * damageValues[i][1] / 100;
                    damageValues[i][2] += 20 * damageValues[i][2] / 100;
                    healthValues[i] += 20 * healthValues[i] / 100;
                }
            }
        }
        // charTable is a static table shared through GameData, so boost 2 changes it for all
        // readers until the next call restores defaultChars.
        if (boostSlots[2] >= 0) {
            int i;
            for (i = 0; i < 9; i++) {
                GameData.charTable[i] = 5;
            }
        } else {
            int i;
            for (i = 0; i < 9; i++) {
                GameData.charTable[i] = GameData.defaultChars[i];
            }
        }
        {
            int i;
            // Rows from 9 on scale with the stage base rather than with skills.
            for (i = 9; i < damageValues.length; i++) {
                damageValues[i][0] = scaledOffset(
                        GameData.damageBase[i][1], base,
                        GameData.damageBase[i][0]);
                damageValues[i][1] = scaledOffset(
                        GameData.damageBase[i][2], base,
                        GameData.damageBase[i][0]);
                damageValues[i][2] = scaledOffset(
                        GameData.damageBase[i][3], base,
                        GameData.damageBase[i][0]);
            }
        }
        // Combo limits grow by 2 per level of skills 2, 8 and 9. Example: skillLevels[4] at 2
        // gives 10. Any level of item 1 replaces the first limit, so level 1 gives 18, and the
        // current counter is cut down to it.
        comboResetCounter  = (byte) (6 + skillLevels[4] * 2);
        comboResetTimer  = (byte) (8 + skillLevels[16] * 2);
        comboResetFrames  = (byte) (25 + skillLevels[18] * 2);
        if (itemLevels[1] > 0) {
            comboResetCounter  = (byte) (14 + itemLevels[1] * 4);
            if (comboCounter > comboResetCounter) {
                comboCounter  = comboResetCounter;
            }
        }
        // The player may be null here. When present, holdMax follows the new power and holdTime is
        // lowered if it now exceeds it.
        if (player != null) {
            player.holdMax = powerValues[0];
            if (player.holdTime > player.holdMax) {
                player.holdTime = player.holdMax;
            }
        }
    }
}
