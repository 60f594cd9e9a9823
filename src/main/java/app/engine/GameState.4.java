/*
 * Handles key codes for several screens by stepping small state machines kept in public fields,
 * such as the shop step elapsedTicks, the list cursor with its window offset cursorOffset, and the
 * two-press dialogs driven by fade, subMenuState and confirmState. The handlers share these
 * fields, so the list length bonus, cursor and moveLock left by one key press are what the next
 * press sees. Screens are changed by writing nextScreen or calling setNextState. Before jumping to
 * screen 37 when gold falls short, the current nextScreen is copied into previousMap so a later
 * back key can return there. Finished dialogs always call saveBestTimes before saveGame.
 */
package app.engine;

import app.core.ui.input.ActionHandler;

// Game state: key handlers for the menus, the stage, the shop and the board screens.
public class GameState implements ActionHandler {
    /**
     * Starts at -1; handleMenuKey sets it to 0 when a paid board start is confirmed.
     */
    public int currentIndex = -1;
    public boolean dirty;
    /**
     * Read by the dialog handlers: while it is 1, their second-step confirm and back work is
     * skipped; back with 0 or 2 resets it to 0 and leaves; in handleSubMenuKey and handleErrorKey
     * only 3 lets back leave from the option checks.
     */
    public byte on;
    public boolean bonusAwarded;
    /**
     * In handleNavKey this is the current step of a multi-step flow, with values 0 to 11 and 30,
     * each having its own key handling.
     */
    public int elapsedTicks;
    /**
     * Number of entries in the current list; cursor and caretIndex stay within 0 to bonus - 1, and
     * it also feeds the damage formula.
     */
    public int bonus;
    public int columnCount;
    public int cursor;
    /**
     * Moves together with cursor (or caretIndex) but is held between 0 and 4 (0 and 3 in
     * handleGameKey), tracking the cursor's place inside a visible span.
     */
    public int cursorOffset;
    /**
     * Column index used at step 4 of handleNavKey; it wraps within 0 to columnCount - 1.
     */
    public int coins2;
    public int ammo;
    public int rowHeight;
    public int damage;
    /**
     * Set to 2 after a backward move and 1 after a forward move at a window edge; while it is
     * nonzero, further moves at that edge are skipped.
     */
    public int moveLock;
    public boolean chaining;
    public int combo;
    public boolean alive;
    public int animPosition;
    public int animSpeed;
    public boolean finished;
    /**
     * Upper bounds for cursor at steps 8, 9 and 10 of handleNavKey, in that order.
     */
    public int[] counts;
    public int bonusPoints;
    public int selectedItem;
    public int baseStage;
    public int nextIndex;
    /**
     * Indexed by selectedItem at step 11 to set baseStage.
     */
    public int[] itemValues;
    private int clearCount;
    public boolean boss;
    public boolean hard;
    public int boardValue;
    public int gameTimer;
    public boolean pageTurning;
    public int pageSelector;
    /**
     * Restored cell by cell from boardOriginal in handleMenuKey, so each row must be at least as
     * long as the matching boardOriginal row.
     */
    public int[][] boardCells;
    public int[][] boardOriginal;
    public int page;
    public int focusArea;
    public final byte stateNone;
    public final byte stateStart;
    public final byte stateRun;
    public final byte statePause;
    public final byte stateEnd;
    public int nextScreen;
    public int scrollOffset;
    public Player2 player;
    public Player2[] enemies2;
    private boolean pageClosed;
    public int idleTicks;
    private byte[][] frameTable2;
    final byte rankNone;
    final byte rankLow;
    final byte rankMid;
    final byte rankHigh;
    final byte rankTop;
    public int bytesRead;
    public boolean paused;
    /**
     * Both cursorX and cursorY wrap within 0 to 2 in handleMenuKey.
     */
    public byte cursorX;
    public byte cursorY;
    public boolean hasSave;
    /**
     * Takes only the values 0 and -35 in handleMenuKey; keys 0 and 1 move between them in steps of
     * 35.
     */
    public int slideOffset;
    /**
     * Gold threshold per column, indexed by cursorX when a board start is confirmed.
     */
    int[] speedTable;
    public int combo2;
    /**
     * Every purchase path checks gold against the price before subtracting, so these paths never
     * drive it below zero.
     */
    public int gold;
    public int currentLevel;
    public int currentStage;
    public int levelTicks;
    /**
     * Values of 0 or more mark a pending room for handleFireKey; -1 marks none.
     */
    public int currentRoom;
    public byte difficulty2;
    /**
     * Selects what confirm does in handleFireKey: 0 starts, 1 pays 200 gold, 2 opens screen 37; it
     * becomes 2 when gold is short.
     */
    public int actionTimer;
    private final byte stepLimit;
    public boolean[] stageFlags;
    public int[] attackValues;
    public byte direction;
    public int caretIndex;
    public byte modeSelection;
    public boolean exitFlag;
    /**
     * Read at currentRoom * 2 in handleFireKey, so two entries per room are expected.
     */
    public short[] blockIds;
    public boolean[] achievements;
    public byte stageKind;
    public byte focusUnit;
    public byte frameIndex;
    public short lockFlag;
    public Item[] bossList;
    public boolean hideHud;
    public byte flipState;
    public boolean altState;
    public byte phase2;
    public boolean confirmAction;
    /**
     * menuIndex2 wraps over 0 to menuCount inclusive, so menuCount is the last valid index, not
     * the count.
     */
    public byte menuIndex2;
    public byte menuCount;
    public int errorCode;
    public boolean confirmFlag;
    public int confirmState;
    public int previousMap;
    public int subMenuState;
    public int subMenuOption;
    public int fade;
    public int triggerSide;
    boolean isFinalStage;
    public boolean isRunning;
    /**
     * Entries are compared with the same index of colorPalette; a message for that index is sent
     * only while the two differ.
     */
    public int[] bestTimes;
    public byte[][] mapTiles;
    public int nextPhase;
    public int maxY;
    public final int[] colorPalette;
    public int labelIndex;
    public boolean holdFlag;

    // 输入处理

    private void actionCode16(int key) {

        // Key 5 needs two presses: the first only sets fade to 1; the second, when on is not 1,
        // sends label 3 for side 0 (only while bestTimes[3] differs from colorPalette[3]) or label
        // 4 for side 1 (unless on is 3).
        if (key == 5) {
            if (fade == 0) {
                fade = 1;
            } else if (fade == 1 && on != 1) {
                if (triggerSide == 0) {
                    if (bestTimes[3] != colorPalette[3]) {
                        labelIndex = 3;
                        sendNextMessage();
                    }
                } else if (on != 3) {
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
        // With fade still 0, back returns at once to previousMap.
        if (key == 6) {
            if (fade == 0) {
                nextScreen = previousMap;
                fade = 0;
            } else if (on != 1) {
                if (on == 2 || on == 0) {
                    subMenuState = 0;
                    holdFlag = false;
                    on = 0;
                }
                // On side 0, back leaves only once bestTimes[3] equals colorPalette[3]; it then
                // zeroes bestTimes[3] before saving. While they differ, only fade is reset.
                if (triggerSide == 0) {
                    if (bestTimes[3] != colorPalette[3]) {
                        fade = 0;
                    } else {
                        bestTimes[3] = 0;
                        nextScreen = previousMap;
                        fade = 0;
                        on = 0;
                        saveBestTimes();
                        saveGame();
                    }
                } else if (triggerSide == 1) {
                    nextScreen = previousMap;
                    fade = 0;
                    on = 0;
                    saveBestTimes();
                    saveGame();
                }
            }
            // Whatever branch ran, back with on other than 1 leaves fade at 0, so the next key 5
            // starts again from the first press.
            if (on != 1) {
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
            } else if (subMenuState == 1 && on != 1) {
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
        // Back from state 0 calls setNextState(10, 0) and clears the input queue.
        if (key == 6) {
            if (subMenuState == 0) {
                setNextState(10, 0);
                clearInputQueue();
            } else if (on != 1) {
                // With on 0 or 2, back leaves and resets on to 0; the option checks below then see
                // on as 0 and set subMenuState to 1. Example: on 2, option 1 gives
                // setNextState(10, 0), on 0, subMenuState 1.
                if (on == 2 || on == 0) {
                    setNextState(10, 0);
                    clearInputQueue();
                    holdFlag = false;
                    on = 0;
                }
                if (subMenuOption == 1) {
                    if (on == 3) {
                        nextScreen = 5;
                        on = 0;
                        holdFlag = false;
                    } else {
                        subMenuState = 1;
                        holdFlag = false;
                    }
                } else if (subMenuOption == 0) {
                    if (on == 3) {
                        nextScreen = 5;
                        on = 0;
                        holdFlag = false;
                    } else {
                        subMenuState = 1;
                        holdFlag = false;
                    }
                }
            }
            // Runs after every back press with on other than 1, including the one that left from
            // state 0, so subMenuState ends at 1.
            if (on != 1) {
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
            } else if (confirmState == 2 && on != 1) {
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
            // Back from the first step returns to previousMap at once, clears confirmFlag and
            // saves.
            if (confirmState == 1) {
                confirmState = 0;
                nextScreen = previousMap;
                confirmFlag = false;
                saveBestTimes();
                saveGame();
            } else if (confirmState == 2 && on != 1) {
                // In the second step, on 0 or 2 leaves at once. Every errorCode case below does
                // the same thing: it leaves only when on is 3. With on 1 this block is skipped and
                // the dialog stays.
                if (on == 2 || on == 0) {
                    confirmState = 0;
                    nextScreen = previousMap;
                    holdFlag = false;
                    on = 0;
                }
                switch (errorCode) {
                    case 0:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                    case 1:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                    case 2:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                    case 3:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                    case 4:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                    case 5:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                    case 6:
                        if (on == 3) {
                            confirmState = 0;
                            nextScreen = previousMap;
                            on = 0;
                            holdFlag = false;
                        }
                        break;
                }
                saveBestTimes();
                saveGame();
            }
        }
    }

    private void handleFireKey(int key) {
        switch (key) {
            case 2:
            case 3:
                // Keys 2 and 3 flip focusArea; any value other than 1 becomes 1.
                focusArea = focusArea == 1 ? 0 : 1;
                break;
            case 4:
            case 5:
                // Confirm with focusArea 1 falls through to setNextState(5, 2), the same as key 6.
                if (focusArea == 0) {
                    if (actionTimer == 0) {
                        if (currentRoom >= 0) {
                            nextPhase = 5;
                            // unitType and altKind are copied into currentLevel and currentStage
                            // before player.reset and written back after it, so the reset keeps
                            // those two values.
                            currentLevel = player.unitType;
                            currentStage = player.altKind;
                            player.reset(0, 0, 0);
                            player.unitType = (byte) currentLevel;
                            player.altKind = (byte) currentStage;
                            updateStats();
                            // holdMax is read from attackValues[0] only after updateStats has run.
                            player.holdMax = attackValues[0];
                            // saveStage gets true only when difficulty2 is 1.
                            saveStage(difficulty2 == 1);
                            loadScript(currentRoom);
                            // Gives a value from 1 to 9; for example, room 12 gives 1 + 12 % 9 =
                            // 4.
                            stageKind = (byte) (1 + currentRoom % 9);
                            // Clearing the room makes the next confirm call startLevel instead of
                            // this branch.
                            currentRoom = -1;
                            exitFlag = false;
                            queueInput(6);
                            phase2 = 0;
                            resetPlayer();
                            setNextState(19, 5);
                        } else {
                            startLevel();
                        }
                    } else if (actionTimer == 1) {
                        // Costs 200 gold; with less, actionTimer becomes 2 so the next confirm
                        // opens screen 37 and keeps previousMap for the return. checkAndAdvance
                        // runs after a purchase whether or not achievements[17] is set.
                        if (gold >= 200) {
                            gold -= 200;
                            if (!achievements[17]) {
                                nextPhase = 5;
                                maxY = blockIds[currentRoom * 2];
                                setNextState(19, 2);
                            }
                            checkAndAdvance();
                        } else {
                            actionTimer = 2;
                        }
                    } else if (actionTimer == 2) {
                        previousMap = nextScreen;
                        nextScreen = 37;
                    }
                    break;
                }
                setNextState(5, 2);
                break;
            case 6:
                setNextState(5, 2);
                break;
            default:
                break;
        }
    }

    private void handleNavKey(int key) {
        // The label lets inner cases leave the whole key switch with break done; a plain break
        // inside an inner switch only leaves that inner switch.
        done:
        switch (key) {
            case 0:
                // Steps 1 and 2 wrap backward: with bonus 3, cursor 0 becomes 2.
                switch (elapsedTicks) {
                    case 1:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = bonus - 1;
                        }
                        break;
                    case 2:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = bonus - 1;
                        }
                        break;
                    // Step 4 is a grid: keys 0 and 1 move cursor over bonus rows, keys 2 and 3
                    // move coins2 over columnCount columns. Any backward row move here waits for
                    // moveLock 0 and then sets it to 2.
                    case 4:
                        if (moveLock != 0) {
                            break;
                        }
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = bonus - 1;
                        }
                        moveLock = 2;
                        break;
                    // Steps 8 to 10 do not wrap. Only at the window's top edge (cursorOffset 0)
                    // with cursor from 1 to 5 is moveLock needed. Example: cursor 3, offset 0,
                    // lock 0 gives lock 2 and cursor 2 with offset still 0; the next press is
                    // skipped while lock stays 2.
                    case 8:
                    case 9:
                    case 10:
                        if (cursor < 6 && cursor > 0 && cursorOffset == 0) {
                            if (moveLock != 0) {
                                break;
                            }
                            moveLock = 2;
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
                switch (elapsedTicks) {
                    case 1:
                        if (cursor < bonus - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case 2:
                        if (cursor < bonus - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case 4:
                        if (moveLock != 0) {
                            break;
                        }
                        if (cursor < bonus - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        moveLock = 1;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        // The forward edge is offset 4 with cursor from 4 to bonus - 2; there the
                        // move waits for moveLock 0 and sets it to 1.
                        if (cursor >= 4 && cursor < bonus - 1 && cursorOffset == 4) {
                            if (moveLock != 0) {
                                break;
                            }
                            moveLock = 1;
                        }
                        if (cursor < bonus - 1) {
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
                switch (elapsedTicks) {
                    case 4:
                        if (coins2 > 0) {
                            coins2--;
                        } else {
                            coins2 = columnCount - 1;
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
                switch (elapsedTicks) {
                    case 4:
                        if (coins2 < columnCount - 1) {
                            coins2++;
                        } else {
                            coins2 = 0;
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
                switch (elapsedTicks) {
                    case 0:
                        // At step 0, room 20 leaves the screen; otherwise GameData.numData is
                        // cleared and step 1 opens with three entries.
                        if (currentRoom == 20) {
                            setNextState(5, 2);
                            break done;
                        }
                        GameData.numData = (int[][]) null;
                        elapsedTicks = 1;
                        bonus = 3;
                        cursor = 0;
                        break done;
                    // Step 1: entry 0 opens step 2 with three entries, entry 1 step 3, entry 2 the
                    // step 4 grid of 3 by 3. There damage = 10 * (3 * 5 - 5) = 100.
                    case 1:
                        if (cursor == 0) {
                            bonus = 3;
                            cursor = 0;
                            elapsedTicks = 2;
                        } else if (cursor == 1) {
                            elapsedTicks = 3;
                        } else if (cursor == 2) {
                            bonus = 3;
                            cursor = 0;
                            columnCount = 3;
                            elapsedTicks = 4;
                            ammo = 0;
                            rowHeight = 10;
                            damage = rowHeight * (bonus * 5 - 5);
                            cursorOffset = 0;
                        }
                        break done;
                    // Step 2 keeps the chosen entry in selectedItem for steps 11 and 30 and loads
                    // that entry's table into GameData.numData. Entry 1 needs bonusPoints above 0
                    // and otherwise does nothing. If bestTimes[5] still differs from
                    // colorPalette[5], it instead opens the errorCode 5 dialog on screen 35. Entry
                    // 2 needs bonusPoints above 1.
                    case 2:
                        if (cursor == 0) {
                            elapsedTicks = 5;
                            selectedItem = cursor;
                            cursor = 0;
                            GameData.numData = loadIntTable("/data/num/BOX0.UFO");
                        } else if (cursor == 1) {
                            if (bonusPoints > 0) {
                                if (bestTimes[5] != colorPalette[5]) {
                                    confirmState = 1;
                                    errorCode = 5;
                                    previousMap = nextScreen;
                                    nextScreen = 35;
                                } else {
                                    elapsedTicks = 6;
                                    selectedItem = cursor;
                                    cursor = 0;
                                    GameData.numData = loadIntTable("/data/num/BOX1.UFO");
                                }
                            }
                        } else if (cursor == 2) {
                            if (bonusPoints > 1) {
                                elapsedTicks = 7;
                                selectedItem = cursor;
                                cursor = 0;
                                GameData.numData = loadIntTable("/data/num/BOX2.UFO");
                            }
                        }
                        break done;
                    case 3:
                        elapsedTicks = 1;
                        break done;
                    case 4:
                        coins2 = 0;
                        elapsedTicks = 1;
                        break done;
                    // Steps 5, 6 and 7 cost 100, 300 and 500. Gold is checked before cursor, so
                    // short gold opens screen 37 even when cursor is 1. Paying moves to steps 8 to
                    // 10 with nine entries and damage = 10 * (9 * 10 - 10) = 800.
                    case 5:
                        if (gold >= 100) {
                            if (cursor == 0) {
                                elapsedTicks = 8;
                                bonus = 9;
                                ammo = 0;
                                rowHeight = 10;
                                damage = rowHeight * (bonus * 10 - 10);
                                cursor = 0;
                                cursorOffset = 0;
                                gold -= 100;
                            } else {
                                elapsedTicks = 2;
                                cursor = 0;
                            }
                        } else {
                            previousMap = nextScreen;
                            nextScreen = 37;
                        }
                        break done;
                    case 6:
                        if (gold >= 300) {
                            if (cursor == 0) {
                                elapsedTicks = 9;
                                bonus = 9;
                                ammo = 0;
                                rowHeight = 10;
                                damage = rowHeight * (bonus * 10 - 10);
                                cursor = 0;
                                cursorOffset = 0;
                                gold -= 300;
                            } else {
                                elapsedTicks = 2;
                                cursor = 0;
                            }
                        } else {
                            previousMap = nextScreen;
                            nextScreen = 37;
                        }
                        break done;
                    case 7:
                        if (gold >= 500) {
                            if (cursor == 0) {
                                elapsedTicks = 10;
                                bonus = 9;
                                ammo = 0;
                                rowHeight = 10;
                                damage = rowHeight * (bonus * 10 - 10);
                                cursor = 0;
                                cursorOffset = 0;
                                gold -= 500;
                            } else {
                                elapsedTicks = 2;
                                cursor = 0;
                            }
                        } else {
                            previousMap = nextScreen;
                            nextScreen = 37;
                        }
                        break done;
                    // Cases 8 to 10 fall through to the check after this switch.
                    case 8:
                        // Case 8 has no break, so step 8 tests counts[0], then counts[1], then
                        // counts[2] after the switch. Example: cursor 2 and counts {1, 3, 5}: the
                        // first test fails and the second and third both pass, setting the same
                        // values twice. Changing elapsedTicks to 11 here does not stop the later
                        // tests.
                        if (cursor <= counts[0]) {
                            player.baseState = 0;
                            bonus = 0;
                            ammo = 0;
                            rowHeight = 0;
                            elapsedTicks = 11;
                            nextIndex = baseStage;
                        }
                    case 9:
                        if (cursor <= counts[1]) {
                            player.baseState = 0;
                            bonus = 0;
                            ammo = 0;
                            rowHeight = 0;
                            elapsedTicks = 11;
                            nextIndex = baseStage;
                        }
                        break;
                    // Step 10 reaches only the counts[2] test after the switch.
                    case 10:
                        break;
                    case 11:
                        // baseStage is overwritten here; nextIndex, set when step 11 was entered,
                        // holds the earlier value that step 30 restores.
                        baseStage = itemValues[selectedItem];
                        chaining = true;
                        loadLevel(44);
                        resetAndFinish();
                        player.act(1);
                        nextPhase = 5;
                        maxY = 44;
                        setNextState(19, 2);
                        break done;
                    case 30:
                        // Step 30 restores baseStage and clears the run state. Rewards apply only
                        // while alive is true, and alive is then cleared, so they are paid once.
                        // Items 0, 1 and 2 give 50000, 150000 and 500000 gold.
                        baseStage = nextIndex;
                        chaining = false;
                        combo = 0;
                        finished = false;
                        animSpeed = 0;
                        animPosition = 0;
                        nextPhase = 5;
                        resetPlayer();
                        setNextState(19, 2);
                        resetPlayer();
                        resetAndFinish();
                        player.posX = 98;
                        player.posY = 148;
                        elapsedTicks = 0;
                        if (alive) {
                            if (selectedItem == 0) {
                                gold += 50000;
                            } else if (selectedItem == 1) {
                                gold += 150000;
                                // Item 1 always sets unitType to 5; when the old type was 1, 6 or
                                // 7, it is first kept in baseKind.
                                if (player.unitType == 1 || player.unitType == 6 || player.unitType == 7) {
                                    player.baseKind = player.unitType;
                                    player.unitType = 5;
                                } else {
                                    player.unitType = 5;
                                }
                            } else if (selectedItem == 2) {
                                gold += 500000;
                                bonusAwarded = true;
                            }
                            // bonusPoints is capped at 2; values 1 and 2 unlock entries 1 and 2 at
                            // step 2.
                            if (bonusPoints < 2) {
                                bonusPoints++;
                            }
                            alive = false;
                        }
                        break done;
                    default:
                        break done;
                }
                // Only steps 8, 9 and 10 reach this test; every other step leaves through break
                // done.
                if (cursor <= counts[2]) {
                    player.baseState = 0;
                    bonus = 0;
                    ammo = 0;
                    rowHeight = 0;
                    elapsedTicks = 11;
                    nextIndex = baseStage;
                }
                break;
            case 6:
                // Back: steps 0 and 1 leave; steps 2 and 3 return to 1; step 4 returns to 1 with
                // cursor on entry 2, the entry that opened it; steps 5 to 7 return to step 2.
                // Steps 8 to 10 leave entirely, and the gold paid on entry stays spent.
                switch (elapsedTicks) {
                    case 0:
                        setNextState(5, 2);
                        break;
                    case 1:
                        setNextState(5, 2);
                        break;
                    case 2:
                        elapsedTicks = 1;
                        break;
                    case 3:
                        elapsedTicks = 1;
                        break;
                    case 4:
                        coins2 = 0;
                        elapsedTicks = 1;
                        cursor = 2;
                        bonus = 3;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        elapsedTicks = 2;
                        cursor = 0;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        elapsedTicks = 0;
                        cursor = 0;
                        setNextState(5, 2);
                        chaining = false;
                        resetPlayer();
                        resetAndFinish();
                        player.posX = 98;
                        player.posY = 148;
                        break;
                }
                break;
        }
    }

    private void handlePageKey(int key) {
        // Wraps over 0 to menuCount inclusive; with menuCount 3, key 2 from 0 gives 3 and key 3
        // from 3 gives 0.
        if (key == 2) {
            if (--menuIndex2 < 0) {
                menuIndex2 = menuCount;
            }
        } else if (key == 3 && ++menuIndex2 > menuCount) {
            menuIndex2 = 0;
        }
        // Key 6 also sets pageClosed after requesting the state change.
        if (key == 6) {
            setNextState(5, 2);
            pageClosed = true;
        }
    }

    private void handleAnimKey(int key) {
        // The same wrap as handlePageKey, but only while lockFlag is 0; key 6 still calls
        // finishScene when it is not.
        if (lockFlag == 0) {
            if (key == 2) {
                if (--menuIndex2 < 0) {
                    menuIndex2 = menuCount;
                }
            } else if (key == 3 && ++menuIndex2 > menuCount) {
                menuIndex2 = 0;
            }
        }
        if (key == 6) {
            finishScene();
        }
    }

    private void handleFrameKey(int key) {
        switch (key) {
            case 2:
            case 3:
                // Only units 21, 34 and 85 can flip here, while key 6 also forces a flip for unit
                // 83.
                if (focusUnit == 21 || focusUnit == 34 || focusUnit == 85) {
                    if (flipState == 0) {
                        flipState = 1;
                    } else {
                        flipState = 0;
                    }
                }
                break;
            case 4:
            case 5:
                // Confirm steps through GameData.frames[focusUnit] and calls updateAnim once
                // frameIndex reaches the last frame; it never moves frameIndex past length - 1.
                if (frameIndex >= GameData.frames[focusUnit].length - 1) {
                    updateAnim();
                } else {
                    frameIndex++;
                }
                break;
            case 6:
                if (focusUnit == 21 || focusUnit == 34 || focusUnit == 83 || focusUnit == 85) {
                    flipState = 1;
                }
                // Key 6 skips the remaining frames and calls updateAnim at once.
                updateAnim();
                break;
        }
    }

    private void actionCode37(int key) {

    }

    private void actionState(int key) {

    }

    private void handleMenuKey(int key) {
        // Once a paid start sets boss, every key is ignored until boss is false again.
        if (boss) {
            return;
        }
        switch (key) {
            case 0:
                // With hasSave, keys 0 and 1 move slideOffset between 0 and -35; without it they
                // toggle combo2, which chooses whether keys 2 and 3 move cursorX or cursorY.
                if (hasSave) {
                    if (slideOffset <= -35) {
                        slideOffset += 35;
                    } else {
                        slideOffset = 0;
                    }
                } else {
                    combo2 = combo2 != 0 ? 0 : 1;
                }
                break;
            case 1:
                if (hasSave) {
                    if (slideOffset >= 0) {
                        slideOffset -= 35;
                    } else {
                        slideOffset = -35;
                    }
                } else {
                    combo2 = combo2 != 0 ? 0 : 1;
                }
                break;
            case 2:
                if (combo2 == 0) {
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 2;
                    }
                } else {
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = 2;
                    }
                }
                break;
            case 3:
                if (combo2 == 0) {
                    cursorX++;
                    if (cursorX > 2) {
                        cursorX = 0;
                    }

                } else {
                    cursorY++;
                    if (cursorY > 2) {
                        cursorY = 0;
                    }
                }
                break;
            case 4:
            case 5:
                // The first confirm only sets combo2 to 1; after that, cursorY picks the action:
                // row 0 starts when gold reaches speedTable[cursorX], with no gold taken here, row
                // 1 restores the board and leaves, row 2 sets hasSave.
                if (combo2 == 0) {
                    combo2 = 1;
                } else if (cursorY == 0) {
                    if (combo2 == 1 && gold >= speedTable[cursorX]) {
                        boss = true;
                        hard = true;
                        currentIndex = 0;
                        gameTimer = 0;
                    } else {
                        previousMap = nextScreen;
                        nextScreen = 37;
                    }
                } else if (cursorY == 1) {
                    boss = false;
                    hard = false;
                    {
                        // Copies value by value from boardOriginal, so later changes to boardCells
                        // leave the original untouched.
                        for (int k = 0; k < boardOriginal.length; k++) {
                            for (int l = 0; l < boardOriginal[k].length; l++) {
                                boardCells[k][l] = boardOriginal[k][l];
                            }

                        }

                    }
                    clearCount = 0;
                    gameTimer = 0;
                    setNextState(5, 2);
                } else if (cursorY == 2) {
                    hasSave = true;
                }
                break;
            case 6:
                // Back first closes the hasSave view; only a second back restores the board and
                // leaves.
                if (hasSave) {
                    hasSave = false;
                } else {
                    boss = false;
                    hard = false;
                    {
                        for (int i = 0; i < boardOriginal.length; i++) {
                            for (int j = 0; j < boardOriginal[i].length; j++) {
                                boardCells[i][j] = boardOriginal[i][j];
                            }

                        }

                    }
                    clearCount = 0;
                    gameTimer = 0;
                    setNextState(5, 2);
                }
                break;
        }
    }

    private void handleSizeKey(int key) {

        switch (key) {
            case 2:
            case 3:
                // Keys 2 and 3 toggle bytesRead between 0 and 1; it is used here as a two-option
                // choice.
                bytesRead = (bytesRead + 1) % 2;
                break;
            case 4:
            case 5:
                if (bytesRead == 0) {
                    // player and enemies2 are dropped before resetDefaults. saveGame runs after
                    // the reset and before startLevel2 and the copy of the six default values
                    // below.
                    player = null;
                    enemies2 = null;
                    resetDefaults();
                    saveGame();
                    startLevel2();

                    for (int i = 0; i < 6; i++) {
                        // The chained assignment writes each default into both savedValues and
                        // currentValues, so the two start equal.
                        GameData.currentValues[i] = GameData.savedValues[i] = GameData.defaultValues[i];
                    }
                    nextPhase = 3;
                    maxY = levelTicks;
                    setNextState(19, 0);
                    menuIndex2 = 0;
                    // menuCount becomes the last index of mapTiles[0], so menuIndex2 can reach
                    // every entry of that row.
                    menuCount = (byte) (mapTiles[0].length - 1);
                } else {
                    resetCells();
                }
                break;
            case 6:
                resetCells();
                break;
        }
    }

    private void handleSceneKey(int key) {
        switch (key) {
            case 0:
            case 1:
                // Keys 0 and 1 flip focusArea; any value other than 1 becomes 1.
                focusArea = focusArea == 1 ? 0 : 1;
                break;
            case 4:
            case 5:
                // With focusArea 0, confirm opens list page 1. Its length comes from the current
                // screen: 21 gives 5, 26 gives 3, 25 gives 7, and any other screen keeps the
                // previous bonus. For bonus 5, damage = 10 * (5 * 10 - 10) = 400.
                if (focusArea == 0) {
                    page = 1;
                    cursorOffset = 0;
                    if (nextScreen == 21) {
                        bonus = 5;
                    } else if (nextScreen == 26) {
                        bonus = 3;
                    } else if (nextScreen == 25) {
                        bonus = 7;
                    }
                    cursor = 0;
                    ammo = 0;
                    rowHeight = 10;
                    damage = rowHeight * (bonus * 10 - 10);
                    cursorOffset = 0;
                    break;
                }
                // With focusArea 1, pageSelector advances once and wraps at GameData.pages.length;
                // pageTurning blocks further turns until back clears it.
                if (!pageTurning) {
                    pageTurning = true;
                    if (++pageSelector >= GameData.pages.length) {
                        pageSelector = 0;
                    }
                }
                break;
            case 6:
                // Back with focusArea 0 leaves and returns to page 0; with focusArea 1 it only
                // returns focus to 0 and allows page turns again.
                if (focusArea == 0) {
                    setNextState(5, 2);
                    restartLevel();
                    page = 0;
                } else {
                    focusArea = 0;
                    pageTurning = false;
                }
                break;
        }
    }

    private void handleGameKey(int key) {
        // page selects the handler: 0 is handleSceneKey, 1 the priced list, and on 2 only key 6
        // does anything, returning to page 1.
        if (page == 0) {
            handleSceneKey(key);
        } else if (page == 1) {
            switch (key) {
                case 0:
                    // Same edge lock as handleNavKey but with a window of four: the backward edge
                    // applies to caretIndex from 1 to bonus - 3 at offset 0.
                    if (caretIndex < bonus - 2 && caretIndex > 0 && cursorOffset == 0) {
                        if (moveLock != 0) {
                            break;
                        }
                        moveLock = 2;
                    }
                    if (caretIndex > 0) {
                        caretIndex--;
                        if (cursorOffset > 0) {
                            cursorOffset--;
                        }
                    }
                    break;
                case 1:
                    if (caretIndex >= 3 && caretIndex < bonus - 1 && cursorOffset == 3) {
                        if (moveLock != 0) {
                            break;
                        }
                        moveLock = 1;
                    }
                    if (caretIndex < bonus - 1) {
                        caretIndex++;
                        if (cursorOffset < 3) {
                            cursorOffset++;
                            break;
                        }
                        break;
                    }
                    break;
                case 4:
                case 5:
                    // The price is both taken from gold and added to player.holdTime, which is
                    // then capped at holdMax. Example: holdTime 80, holdMax 100, price 30 gives
                    // gold - 30 and holdTime 100; the excess is not refunded.
                    if (gold >= GameData.prices[0][caretIndex]) {
                        gold -= GameData.prices[0][caretIndex];
                        player.holdTime += GameData.prices[0][caretIndex];
                        if (player.holdTime > player.holdMax) {
                            player.holdTime = player.holdMax;
                        }
                        // dirty marks the purchase, and idleTicks is reset to 0.
                        dirty = true;
                        idleTicks = 0;
                    } else {
                        previousMap = nextScreen;
                        nextScreen = 37;
                    }
                    break;
                case 6:
                    // Back from the list leaves and calls restartLevel, but it does not reset page
                    // here, unlike back from handleSceneKey.
                    setNextState(5, 2);
                    restartLevel();
                    break;
            }
        } else if (page == 2) {
            switch (key) {
                case 6:
                    page = 1;
                    break;
            }
        }
    }
}
