/*
 * Holds the mutable game session and turns key codes into screen switches, hero actions and enemy
 * AI. Each screen has its own key handler: handleMenuKey for the title menu, handleGameKey and
 * handleFieldKey for play on a map, plus pause and sound handlers. All of them switch screens
 * through changeState, which either switches at once or queues the target behind a fade that
 * applyPendingState commits once fadeStage reaches 2. Music is a single MIDI Player that loadMusic
 * replaces, playMusic loops and pauseMusic and resumeMusic stop and restart. updateEnemies updates
 * the hero and then every live enemy, choosing each enemy's action from its aiMode and behaviour,
 * while progress[i] == progressGoals[i] acts as the gate for features such as the shop and the
 * upgrade menu.
 */
package app.engine;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import app.core.event.ActionHandler;

/**
 * Most fields are public, so their value conventions, noted on the fields below, are shared with
 * whatever else reads this object.
 */
public class GameState implements ActionHandler {
    public GameCanvas canvas;
    /**
     * Reset to 0 on every applied switch; updateEnemies treats values below 10 as the opening of a
     * state and resets enemy behaviours then. It starts at -1 before any switch.
     */
    public int stateTimer = -1;
    public boolean acceptInput = true;
    /**
     * Key replayed by handlePendingKey; every non-immediate changeState sets it to -1, which
     * handleFieldKey reads as no key pressed.
     */
    int pendingKey;
    boolean chargeFlag;
    boolean comboFlag;
    public byte currentTrack;
    public byte[][] choiceTable;
    public final byte limitByte;
    public byte chosenValue;
    public int menuCursor;
    public int listRows;
    public int shopRows;
    public int listScroll;
    public int listTop;
    public int rowHeight;
    public int shopRowHeight;
    public int listScrollMax;
    public int shopScrollMax;
    public int spareCount;
    public boolean mapLocked;
    public int[] statTable;
    public int resultTimer;
    public final byte stepByte;
    public final byte levelByte;
    public int gameState;
    /**
     * Updated by changeState except in mode 5 or when leaving state 7, and by applyPendingState
     * except when leaving pauseState, so it keeps the screen to return to.
     */
    public int previousState;
    public int pendingState;
    public int pauseState;
    private byte[] menuItems;
    public byte menuIndex;
    private Player midiPlayer;
    public boolean soundOn;
    public int volume;
    private VolumeControl volumeControl;
    public Actor hero;
    public Actor[] enemies;
    public boolean actionLocked;
    private boolean leavingMenu;
    public int guardTimer;
    /**
     * Rows indexed by enemy weapon; behaviour 0 draws a random entry of the row as the enemy's
     * next behaviour.
     */
    private byte[][] aiPatterns;
    public int mapOverlay;
    public int selection;
    final byte rankByte;
    final byte phaseByte;
    final byte slotByte;
    final byte tierByte;
    final byte gradeByte;
    final byte markByte;
    public int mapId;
    public int mapWidth;
    public int minY;
    public int maxY;
    /**
     * 0 means idle and 1 is set when changeState queues a switch; applyPendingState acts only at 2
     * and then sets 3. While it is above 0, changeState drops every call except mode 5.
     */
    public int fadeStage;
    public int fadeTimer;
    public boolean specialReady;
    public boolean grabReady;
    public int grabTarget;
    public int extraValue;
    /**
     * Indexed by hero weapon: 2 or more unlocks the second combo step and 3 or more the third.
     */
    private byte[] comboLevels;
    public int textOffset;
    public int offsetY;
    public int money;
    public byte ammoType1;
    public byte ammoType6;
    public byte ammoType7;
    public int layoutWidth;
    public int stepCount;
    public int area;
    public int questIndex;
    public byte difficulty;
    public byte shopPage;
    public int[] stageRecords;
    public int[] upgradeLevels;
    public int confirmMode;
    private final byte kindByte;
    public boolean[] affordable;
    public int[] itemValues;
    public byte[] itemIcons;
    public int[] itemPrices;
    public Widget[] popupWidgets;
    public Widget[] extraWidgets;
    public boolean itemSelected;
    public boolean menuBlocked;
    public byte shopTab;
    public short[][] triggers;
    /**
     * Row of triggers the hero can use, or negative for none; element 0 of the row selects the
     * interaction in handleFieldKey.
     */
    public byte activeTrigger;
    public boolean alarm;
    public byte priceTier;
    public int resultCursor;
    public byte resultPage;
    public byte rewardTier;
    public byte titleIndex;
    public boolean controlEnabled;
    public boolean shopDirty;
    public byte shopMode;
    public boolean missionActive;
    public short[] questData;
    public byte questStage;
    public boolean[] ruleFlags;
    public byte questResult;
    public byte questSlot;
    public byte questType;
    /**
     * Index into items of the equipped entry, or -1 for none; handleGameKey reads items at this
     * index whenever it is not -1.
     */
    public int equipIndex;
    public Vector items;
    public byte targetIndex;
    public byte targetType;
    public boolean tracking;
    public Effect[] effects;
    public int effectCount;
    public boolean effectsOn;
    /**
     * One flag per enemy group; once set, every aiMode 3 enemy of that group switches to aiMode 2
     * on its next update.
     */
    public boolean[] alertedGroups;
    /**
     * Tutorial progress on difficulty 1: 0 means the first armory hint is due, and 1 to 7 count
     * the later hints already shown.
     */
    public int hintStep;
    public boolean gameStarted;
    public byte freezeTimer;
    public boolean dialogOpen;
    public boolean cutscene;
    public byte pageStart;
    public byte pageEnd;
    public int listCursor;
    public int warningType;
    public int warningShown;
    public int warningReturnState;
    public int elapsedTicks;
    public int confirmCountdown;
    public boolean confirmPending;
    public int[] keyStates;
    public int[] progress;
    public byte[][] pages;
    public int[] stageScores;
    public int selectedOption;
    public int savedArea;
    /**
     * Compared entry by entry with progress; equality unlocks features (index 6 gates the shop and
     * upgrade menu) and changes item and attack checks (indices 0, 1 and 8).
     */
    public final int[] progressGoals;
    int noteIndex;

    /**
     * Maps play-screen command keys to menus and hero actions, and ignores every key during a
     * cutscene. Keys 5 and 10 work only once progress[6] has reached its goal, and key 14 is
     * refused while mapLocked is set or on map 60.
     */
    private void handleGameKey(int key) {
        if (cutscene) {
            return;
        }
        switch (key) {
            case 5:
                if (progress[6] == progressGoals[6]) {
                    openUpgradeMenu();
                }
                break;
            case 6:
                changeState(6, 2);
                break;
            case 10:
                if (progress[6] == progressGoals[6]) {
                    openShop(2);
                }
                break;
            case 12:
                // During a mission with rule 13 set, only an equipped item of kind 4 may be used;
                // anything else returns the hero to action 0 and stops here.
                if (missionActive && ruleFlags[13] && equipIndex > -1 && equipIndex < items.size() && ((Item) items.elementAt(equipIndex)).kind != 4) {
                    hero.action = 0;
                    return;
                }
                // Nothing happens while action 12 or 13 is already requested, queued or playing,
                // so repeated presses cannot restart it.
                if (hero.action != 12 && hero.queuedAction != 12 && hero.playingAction != 12 && hero.action != 13 && hero.queuedAction != 13 && hero.playingAction != 13) {
                    if (equipIndex != -1 && ((Item) items.elementAt(equipIndex)).usable) {
                        // A kind 3 item below map 61 before progress[0] reaches its goal opens
                        // warning state 35 instead; gameState is written directly, so no fade
                        // runs, previousState is kept and warningReturnState records where to go
                        // back.
                        if (mapId < 61 && ((Item) items.elementAt(equipIndex)).kind == 3 && progress[0] != progressGoals[0]) {
                            warningShown = 1;
                            warningType = 0;
                            warningReturnState = gameState;
                            gameState = 35;
                            return;
                        }
                        if (((Item) items.elementAt(equipIndex)).kind != 4) {
                            // If the hero is on the bare weapon, the stored weapon is swapped back
                            // first so equip starts from the real weapon and bareWeapon stays in
                            // storage.
                            if (hero.weapon == hero.bareWeapon) {
                                hero.weapon = hero.storedWeapon;
                                hero.storedWeapon = hero.bareWeapon;
                            }
                            // The item's actionOffset is shifted by 2 to get the value passed to
                            // equip, so actionOffset 3 passes 5.
                            equip(hero, ((Item) items.elementAt(equipIndex)).actionOffset + 2);
                        } else {
                            // Kind 4 items go through action 12: the current weapon is kept in
                            // previousWeapon and queuedAction carries the item's index rather than
                            // an action code.
                            hero.previousWeapon = hero.weapon;
                            hero.action = 12;
                            hero.queuedAction = (byte) equipIndex;
                        }
                        hero.setAction(hero.action);
                        break;
                    }
                    // Without a usable item, weapons above 1 other than 6 and 7 drop to 0,
                    // recorded as queuedAction -2; weapons 0, 1, 6 and 7 are re-equipped unchanged
                    // with queuedAction -1.
                    if (hero.weapon > 1 && hero.weapon != 6 && hero.weapon != 7) {
                        equip(hero, 0);
                        hero.queuedAction = -2;
                    } else {
                        equip(hero, hero.weapon);
                        hero.queuedAction = -1;
                    }
                    hero.setAction(hero.action);
                    break;
                }
                return;
            case 13:
                if (missionActive && ruleFlags[12]) {
                    return;
                }
                // actionLocked and guardTimer are reset on every press, even when the hero is
                // already busy with action 12 or 13 and the rest of the press is ignored.
                actionLocked = true;
                guardTimer = 0;
                if (hero.action != 12 && hero.queuedAction != 12 && hero.playingAction != 12 && hero.action != 13 && hero.queuedAction != 13 && hero.playingAction != 13) {
                    hero.action = 13;
                    hero.setAction(hero.action);
                    // Starting action 13 also clears chargeFlag and comboFlag.
                    chargeFlag = false;
                    comboFlag = false;
                    int unusedIndex = -1;
                    break;
                }
                return;
            case 14:
                if (!mapLocked && mapId != 60) {
                    openMap();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a one-widget popup titled by Data.titleIds[titleIndex] and a six-row list, so
     * listScrollMax works out as 10 * (6 * 10 - 10) = 500.
     */
    private void openUpgradeMenu() {
        popupWidgets = null;
        popupWidgets = new Widget[1];
        popupWidgets[0] = new Widget();
        popupWidgets[0].init(1, 0, Data.titleIds[titleIndex], 16, -1, 0, 1);
        listRows = 6;
        listTop = 0;
        rowHeight = 10;
        listScrollMax = rowHeight * (listRows * 10 - 10);
        changeState(18, 2);
        clearKeys();
    }

    /**
     * Switches to result state 21, 25 or 26 for type 0, 1 or 2; any other type returns at once
     * with only resultTimer reset.
     */
    private void showResult(int type) {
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
        resultCursor = 0;
        resultPage = 0;
        rewardTier = 0;
        // 按金钱门槛决定奖励档次
        int[] thresholds = {0, 2500, 6000, 10000, 15000};
        // Each threshold reached overwrites rewardTier, so the highest wins, shifted by difficulty
        // - 1: money 7000 at difficulty 1 matches 0, 2500 and 6000 and ends at 2 + 1 - 1 = 2.
        // Negative money matches nothing and keeps 0.
        for (int tier = 0; tier < thresholds.length; tier++) {
            if (money >= thresholds[tier]) {
                rewardTier = (byte) (tier + difficulty - 1);
            }
        }
    }

    /**
     * Only mode 2 builds the upgrade list and switches to state 27; other modes just reset shopTab
     * and keys and recompute priceTier. With seven rows, listScrollMax is 10 * (70 - 10) = 600.
     */
    private void openShop(int mode) {
        shopTab = 0;
        clearKeys();
        priceTier = 0;
        if (mode != 1 && mode == 2) {
            listRows = 7;
            listCursor = 0;
            listTop = 0;
            rowHeight = 10;
            listScrollMax = rowHeight * (listRows * 10 - 10);
            listScroll = 0;
            prepareUpgrade();
            changeState(27, 2);
        }
        // Same thresholds as showResult but the tier index is doubled: money 11000 at difficulty 2
        // reaches tier 3 and gives 3 * 2 + 1 = 7.
        int[] thresholds = {0, 2500, 6000, 10000, 15000};
        for (int tier = 0; tier < thresholds.length; tier++) {
            if (money >= thresholds[tier]) {
                priceTier = (byte) (tier * 2 + (difficulty - 1));
            }
        }
    }

    /**
     * Switches to state 20 with an eight-row list, so shopScrollMax is 10 * (80 - 10) = 700. On
     * difficulty 1 the switch is repeated in mode 5, which restarts stateTimer without touching
     * previousState, and a tutorial hint may be shown.
     */
    private void openArmory() {
        resetView();
        changeState(20, 2);
        shopRows = 8;
        shopRowHeight = 10;
        shopScrollMax = shopRowHeight * (shopRows * 10 - 10);
        clearKeys();
        shopDirty = false;
        shopMode = 1;
        shopPage = 0;
        if (difficulty == 1) {
            changeState(20, 5);
            // hintStep climbs from 1 to 7 as stageRecords entries 7, 16, 25, 34, 43 and 52 (nine
            // apart) turn positive, each needing the step before, so at most one hint appears per
            // visit; a positive entry 61 shows hint 18 and resets hintStep to 0, so the next visit
            // starts again with hint 20.
            if (hintStep <= 0) {
                showHint(20);
                hintStep = 1;
            } else {
                System.out.println(stageRecords[7]);
                if (stageRecords[7] > 0 && hintStep == 1) {
                    showHint(21);
                    hintStep = 2;
                } else if (stageRecords[16] > 0 && hintStep == 2) {
                    showHint(22);
                    hintStep = 3;
                } else if (stageRecords[25] > 0 && hintStep == 3) {
                    showHint(23);
                    hintStep = 4;
                } else if (stageRecords[34] > 0 && hintStep == 4) {
                    showHint(24);
                    hintStep = 5;
                } else if (stageRecords[43] > 0 && hintStep == 5) {
                    showHint(16);
                    hintStep = 6;
                } else if (stageRecords[52] > 0 && hintStep == 6) {
                    showHint(17);
                    hintStep = 7;
                } else if (stageRecords[61] > 0) {
                    showHint(18);
                    hintStep = 0;
                }
            }
        }
    }

    /**
     * Fills one-entry shop arrays for the next level of upgradeLevels[0]; the tables are offset by
     * 133, so current level 2 reads price and value at 136. From level 20 on nothing is filled and
     * the entry keeps fresh-array defaults: price 0, icon 0, not affordable.
     */
    private void prepareUpgrade() {
        itemSelected = false;
        affordable = null;
        itemIcons = null;
        affordable = new boolean[1];
        itemIcons = new byte[1];
        itemPrices = new int[1];
        itemValues = new int[1];
        int nextLevel = upgradeLevels[0] + 1;
        if (nextLevel <= 20) {
            itemPrices[0] = Data.prices[133 + nextLevel];
            itemIcons[0] = 66;
            // Money exactly equal to the price counts as affordable.
            affordable[0] = money >= itemPrices[0];
            itemValues[0] = Data.values[133 + nextLevel];
        }
    }

    /**
     * mapOverlay becomes 1 when mapId lies inside any inclusive range of Data.mapRanges, and that
     * range index names the layer file, so range 2 loads /data/mapf/ml2.UFO. Overlapping ranges
     * each load in turn and the last stays in Data.mapLayer; with no match mapOverlay stays 0 and
     * Data.mapLayer is left as it was.
     */
    private void openMap() {
        mapOverlay = 0;
        for (int range = 0; range < Data.mapRanges.length; range++) {
            if (mapId >= Data.mapRanges[range][0] && mapId <= Data.mapRanges[range][1]) {
                mapOverlay = 1;
                Data.mapLayer = loadResource(new StringBuffer().append("/data/mapf/ml").append(range).append(".UFO").toString());
            }
        }
        changeState(14, 2);
    }

    /**
     * Title menu input, ignored while menuBlocked. Keys 2 and 3 move menuIndex with wrap-around,
     * so moving from 0 with key 2 in a four-item menu lands on 3. Keys 4 and 5 both confirm, and
     * key 6 queues state 15 behind a fade.
     */
    private void handleMenuKey(int key) {
        if (menuBlocked) {
            return;
        }
        switch (key) {
            case 2:
                if (--menuIndex < 0) {
                    menuIndex = (byte) (menuItems.length - 1);
                }
                break;
            case 3:
                if (++menuIndex >= menuItems.length) {
                    menuIndex = 0;
                }
                break;
            case 4:
            case 5:
                if (menuItems[menuIndex] == 38) {
                    canvas.exitGame();
                    break;
                }
                // Before a game has started, item 5 asks for confirmation instead: confirmPending
                // is raised with a count of 15 and nothing else happens on this press.
                if (!gameStarted && menuItems[menuIndex] == 5) {
                    confirmCountdown = 15;
                    confirmPending = true;
                    return;
                }
                // Item 13 starts a new game: hero, enemies, stage and effects are released before
                // loadStage, and gameStarted is set so this branch and the confirmation above stop
                // applying. The first changeState(19, 0) queues the fade, so the second one below
                // is dropped while fadeStage is above 0, and selectedOption is then overwritten
                // with 13.
                if (!gameStarted && menuItems[menuIndex] == 13) {
                    leavingMenu = true;
                    hero = null;
                    enemies = null;
                    releaseStage();
                    releaseEffects();
                    gameStarted = true;
                    loadStage();
                    selectedOption = 3;
                    savedArea = area;
                    changeState(19, 0);
                    pageStart = 0;
                    // The page range starts out covering the whole first page.
                    pageEnd = (byte) (pages[0].length - 1);
                }
                selectedOption = menuItems[menuIndex];
                savedArea = area;
                changeState(19, 0);
                // Item 5 continues a game: the stage and current quest are loaded, and questSlot
                // is 0 without a quest or 1 + questIndex % 9 otherwise, so quest 10 gives slot 2.
                if (menuItems[menuIndex] == 5) {
                    leavingMenu = true;
                    loadStage();
                    setupQuest(questIndex);
                    resetView();
                    if (questIndex < 0) {
                        questSlot = 0;
                    } else {
                        questSlot = (byte) (1 + questIndex % 9);
                    }
                    questResult = -1;
                    // fadeStage is cleared first because the changeState(19, 0) above left it at 1
                    // and changeState would drop the new call; this turns the queued switch into
                    // an immediate mode 2 switch to state 19.
                    if (ruleFlags[17]) {
                        fadeStage = 0;
                        selectedOption = 4;
                        savedArea = area;
                        changeState(19, 2);
                        missionActive = true;
                        chosenValue = choiceTable[0][randomInt(0, 2)];
                    }
                    // questData holds two shorts per quest: element 2 * questIndex is compared
                    // with mapId and element 2 * questIndex + 1 with 60.
                    if (questIndex != -1 && questData[questIndex * 2 + 1] == 60) {
                        fadeStage = 0;
                        selectedOption = 4;
                        savedArea = area;
                        changeState(19, 2);
                        missionActive = true;
                        chosenValue = choiceTable[0][randomInt(0, 2)];
                    }
                    // On the quest's own map the mission resumes directly, with fadeStage cleared
                    // as in the branches above.
                    if (questIndex >= 0 && mapId == questData[questIndex * 2]) {
                        fadeStage = 0;
                        missionActive = true;
                        resumeQuest();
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
     * Key 4 opens the pause screen and turns input off; key 11 turns input back on, restarts
     * stateTimer and zeroes every entry of keyStates.
     */
    private void handlePauseKey(int key) {
        if (key == 4) {
            openPause();
            acceptInput = false;
        }
        if (key == 11) {
            acceptInput = true;
            stateTimer = 0;
            for (int index = 0; index < keyStates.length; index++) {
                keyStates[index] = 0;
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
                stateTimer = 0;
                volume = 0;
                soundOn = false;
                volume = 0;
                saveSettings();
                applySettings();
                canvas.refresh();
            }
        } else {
            changeState(1, 5);
            stateTimer = 0;
            soundOn = true;
            volume = 4;
            saveSettings();
            applySettings();
            canvas.refresh();
        }
    }

    // mode 5 直接切换；mode 0 先排队等淡出；其余模式直接切换并记下上一个状态
    private void changeState(int nextState, int mode) {
        // Mode 5 also ignores fadeStage and leaves previousState alone. In other modes a call made
        // while fadeStage is above 0 is dropped, including a second queued switch, and leaving
        // state 7 does not overwrite previousState, so the state before 7 stays the return target.
        if (mode == 5) {
            this.gameState = nextState;
            stateTimer = 0;
        } else {
            if (fadeStage > 0) {
                return;
            }
            pendingKey = -1;
            if (mode != 0) {
                if (this.gameState != 7) {
                    previousState = this.gameState;
                }
                this.gameState = nextState;
                stateTimer = 0;
                return;
            }
            // Mode 0 only records the target; gameState changes later in applyPendingState once
            // fadeStage has reached 2.
            pendingState = nextState;
            fadeTimer = 0;
            fadeStage = 1;
        }
    }

    /**
     * Commits a queued switch only at fadeStage 2, then moves to stage 3 and restarts stateTimer
     * even when pendingState equals the current state; leaving pauseState does not overwrite
     * previousState.
     */
    private void applyPendingState() {
        if (fadeStage == 2) {
            if (pendingState != gameState) {
                if (gameState != pauseState) {
                    previousState = gameState;
                }
                gameState = pendingState;
            }
            fadeStage = 3;
            stateTimer = 0;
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
            Object resource = null;
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream(new StringBuffer().append("/data/mid/").append(track).append(".mid").toString());
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
                canvas.refresh();
            }
            midiPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            midiPlayer.realize();
            volumeControl = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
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
     * currentTrack is reset to -1 only when a player was open.
     */
    public void closeMusic() {
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
            currentTrack = -1;
            canvas.refresh();
            return;
        }
    }

    /**
     * Stops only a player in the STARTED state (400); stopping leaves it PREFETCHED, which is what
     * resumeMusic looks for.
     */
    public void pauseMusic() {
        try {
            if (midiPlayer != null && midiPlayer.getState() == 400) {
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
            if (midiPlayer != null && soundOn && midiPlayer.getState() == 300) {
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
        if (this.hero.health > 0 && controlEnabled && !cutscene) {
            switch (key) {
                // Key -1 means no key: the hero goes idle, or to action 15 if action 6 is playing.
                case -1:
                    if (this.hero.playingAction == 6) {
                        this.hero.action = 15;
                        break;
                    }
                    this.hero.action = 0;
                    break;
                case 0:
                    this.hero.action = 1;
                    this.hero.direction = 4;
                    break;
                case 1:
                    this.hero.action = 1;
                    this.hero.direction = 8;
                    break;
                case 2:
                    // Facing only turns while the playing action is 0 or 1, so a direction pressed
                    // during another animation moves the hero without changing facing.
                    if (this.hero.playingAction <= 1) {
                        this.hero.facing = 1;
                    }
                    this.hero.action = 1;
                    this.hero.direction = 1;
                    break;
                case 3:
                    if (this.hero.playingAction <= 1) {
                        this.hero.facing = 0;
                    }
                    this.hero.action = 1;
                    this.hero.direction = 2;
                    break;
                case 4:
                    // A usable trigger takes over the action key entirely; the attack code below
                    // runs only while activeTrigger is negative.
                    if (activeTrigger >= 0) {
                        switch (triggers[activeTrigger][0]) {
                            // Trigger 20 depends on questIndex: no quest opens the armory, quests
                            // 0 to 25 are entered, and anything above 25 asks for confirmation in
                            // state 34.
                            case 20:
                                if (questIndex < 0) {
                                    openArmory();
                                    break;
                                }
                                if (questIndex >= 0 && questIndex <= 25) {
                                    enterQuest();
                                    break;
                                }
                                if (questIndex > 25) {
                                    confirmMode = 1;
                                    changeState(34, 2);
                                }
                                break;
                            case 27:
                                if (progress[6] == progressGoals[6]) {
                                    openShop(2);
                                }
                                break;
                            case 29:
                                if (progress[6] == progressGoals[6]) {
                                    menuCursor = 0;
                                    changeState(33, 2);
                                    Actor actor = this.hero;
                                    Actor actorCopy = this.hero;
                                    actor.setAction(0);
                                    clearKeys();
                                }
                                break;
                            case 30:
                                // A random target index is drawn first and replaced by questIndex
                                // + 40 while a quest is set, so quest 3 targets entry 43.
                                targetIndex = (byte) randomInt(35, 5);
                                if (questIndex >= 0) {
                                    targetIndex = (byte) (questIndex + 40);
                                }
                                completeTarget();
                                break;
                            case 31:
                                if (!dialogOpen) {
                                    openDialog();
                                }
                                break;
                            case 32:
                                openShop(3);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Grab beats the special move, which beats the combo, and each ready flag is
                    // consumed when used.
                    if (grabReady) {
                        this.hero.action = 14;
                        grabTarget = -1;
                        grabReady = false;
                    } else if (specialReady) {
                        this.hero.action = 11;
                        specialReady = false;
                    } else if (this.hero.playingAction == 8) {
                        // While step 8 plays, a press goes to 9 if comboLevels for the weapon is
                        // at least 2; while step 9 plays, it goes to 10 if at least 3; otherwise
                        // the chain restarts at 8.
                        this.hero.action = comboLevels[this.hero.weapon] >= 2 ? 9 : 8;
                    } else if (this.hero.playingAction == 9) {
                        this.hero.action = comboLevels[this.hero.weapon] >= 3 ? 10 : 8;
                    } else {
                        this.hero.action = 8;
                    }
                    // 武器 1、6、7 弹药耗尽时取消攻击
                    if (this.hero.action != 8 && this.hero.action != 9 && this.hero.action != 10
                            || this.hero.weapon != 1 && this.hero.weapon != 6 && this.hero.weapon != 7 || missionActive && ruleFlags[10] || mapId >= 61
                            || progress[1] == progressGoals[1] || progress[8] == progressGoals[8]
                            || (this.hero.weapon != 1 || ammoType1 > 0) && (this.hero.weapon != 6 || ammoType6 > 0) && (this.hero.weapon != 7 || ammoType7 > 0)) {
                        break;
                    }
                    // Reached only when every part of the check above fails: action 8 to 10,
                    // weapon 1, 6 or 7, no mission rule 10, mapId below 61, neither progress[1]
                    // nor progress[8] at its goal, and that weapon's ammo at 0 or less. Weapon 6
                    // with ammoType6 0 on map 10, for example, is cancelled here.
                    showNotice(0);
                    this.hero.action = 0;
                    if (progress[1] != progressGoals[1]) {
                        warningShown = 1;
                        warningType = 1;
                        warningReturnState = gameState;
                        gameState = 35;
                    }
                    break;
                case 11:
                    // Key 11 is ignored on maps 61 and above; otherwise it opens the state 34
                    // confirmation with confirmMode 0, or shows notice 42 while the map is locked.
                    if (mapId >= 61) {
                        return;
                    }
                    if (!mapLocked) {
                        confirmMode = 0;
                        changeState(34, 2);
                        break;
                    }
                    showNotice(42);
                    break;
                case 14:
                    break;
                default:
                    this.hero.action = 0;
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
    private void updateEnemies() {
        alarm = false;
        if (hero != null && hero.active) {
            updateActor(hero, -1);
            boolean anyGrabbable = false;
            if (enemies != null && controlEnabled) {
                for (int index = 0; index < enemies.length; index++) {
                    if (enemies[index].health > 0 && enemies[index].active) {
                        // While freezeTimer is positive, every live enemy is held at action 0 and
                        // skips AI, target and grab checks.
                        if (freezeTimer > 0) {
                            enemies[index].action = 0;
                        } else {
                            if (enemies[index].aiMode == 2) {
                                alarm = true;
                            }
                            updateActor(enemies[index], index);
                            if (!anyGrabbable) {
                                anyGrabbable = enemies[index].grabbable;
                            }
                            int distY = abs(enemies[index].posY - hero.posY);
                            int distX = abs(enemies[index].posX - hero.posX);
                            // A tracked target completes when the enemy's typeId matches column 3
                            // of the target's Data.targetTable row, column 2 is 0 and the enemy is
                            // within 80 horizontally; vertical distance is not checked.
                            if (tracking && targetIndex >= 0 && targetIndex < Data.targetTable.length && Data.targetTable[targetIndex][3] == enemies[index].typeId && Data.targetTable[targetIndex][2] == 0
                                    && distX <= 80) {
                                completeTarget();
                            }
                            switch (enemies[index].aiMode) {
                                case 3:
                                    // aiMode 3 enemies wait for their group: once any member is
                                    // alerted, the rest switch to aiMode 2 and skip the remaining
                                    // AI until their next update.
                                    if (alertedGroups[enemies[index].group]) {
                                        enemies[index].aiMode = 2;
                                        continue;
                                    }
                                    // Behaviours 9 and 10 alert the whole group below. Otherwise
                                    // column 5 of the spawn row picks walking (1) or standing (0),
                                    // and any other value falls through to the normal AI without
                                    // alerting.
                                    if (enemies[index].behaviour != 9 && enemies[index].behaviour != 10) {
                                        if (Data.spawnTable[mapId][index][5] == 1) {
                                            enemies[index].action = 1;
                                            // A walker 50 or more beyond either edge turns back
                                            // and jumps to the other vertical half: with minY 100
                                            // and maxY 200, halfRange is 50, so an enemy at y 120
                                            // gets 150 + nextRandom() % 50. maxY - minY must be at
                                            // least 2, since halfRange 0 makes the modulo throw
                                            // ArithmeticException.
                                            if (enemies[index].posX <= -50) {
                                                enemies[index].direction = 2;
                                                int halfRange = (maxY - minY) / 2;
                                                if (enemies[index].posY <= minY + (maxY - minY) / 2) {
                                                    enemies[index].posY = minY + halfRange + nextRandom() % halfRange;
                                                } else {
                                                    enemies[index].posY = minY + halfRange - nextRandom() % halfRange;
                                                }
                                            } else if (enemies[index].posX >= mapWidth + 50) {
                                                enemies[index].direction = 1;
                                                int halfRange = (maxY - minY) / 2;
                                                if (enemies[index].posY <= minY + (maxY - minY) / 2) {
                                                    enemies[index].posY = minY + halfRange + nextRandom() % halfRange;
                                                } else {
                                                    enemies[index].posY = minY + halfRange - nextRandom() % halfRange;
                                                }
                                            }
                                            // Facing follows the walking direction: direction 2
                                            // faces 0, anything else faces 1.
                                            enemies[index].facing = (byte) (enemies[index].direction == 2 ? 0 : 1);
                                            continue;
                                        }
                                        if (Data.spawnTable[mapId][index][5] == 0) {
                                            enemies[index].action = 0;
                                            continue;
                                        }
                                        break;
                                    }
                                    alertedGroups[enemies[index].group] = true;
                                    enemies[index].aiMode = 2;
                                    alarm = true;
                                    break;
                                case 4:
                                    // aiMode 4 enemies play the action from column 5 of their
                                    // spawn row; animDone latches once action 13 shows the last
                                    // frame of its animation, and idle ones turn toward the hero
                                    // before skipping the normal AI.
                                    enemies[index].action = Data.spawnTable[mapId][index][5];
                                    if (!enemies[index].animDone && enemies[index].action == 13 && enemies[index].frame == Data.animations[enemies[index].weapon][enemies[index].playingAction].length - 1) {
                                        enemies[index].animDone = true;
                                    }
                                    if (enemies[index].action == 0) {
                                        if (enemies[index].left > hero.posX) {
                                            enemies[index].facing = 1;
                                            continue;
                                        }
                                        if (enemies[index].right < hero.posX) {
                                            enemies[index].facing = 0;
                                        }
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            // Enemies turn toward the hero only while idle or walking, and only
                            // once the hero's x is outside their left to right span, so facing
                            // holds while the hero is inside it.
                            if (enemies[index].playingAction <= 1) {
                                if (enemies[index].left > hero.posX) {
                                    enemies[index].facing = 1;
                                } else if (enemies[index].right < hero.posX) {
                                    enemies[index].facing = 0;
                                }
                            }
                            int roll = nextRandom();
                            // A negative behaviourTimer forces a fresh behaviour pick, as does
                            // stateTimer below 10, though behaviours 10, 17 and 18 survive that
                            // opening window.
                            if (enemies[index].behaviourTimer < 0) {
                                enemies[index].behaviour = 0;
                            }
                            if (stateTimer < 10 && enemies[index].behaviour != 10 && enemies[index].behaviour != 17 && enemies[index].behaviour != 18) {
                                enemies[index].behaviour = 0;
                            }
                            // chance is the roll reduced modulo 100 and is shared by the move and
                            // attack helpers and the parity choice of behaviour 9.
                            int chance = roll % 100;
                            switch (enemies[index].behaviour) {
                                case 0:
                                    // Behaviour 0 picks a new behaviour from the pattern row of
                                    // the enemy's weapon and sets behaviourTimer to 20.
                                    enemies[index].behaviour = aiPatterns[enemies[index].weapon][nextRandom() % aiPatterns[enemies[index].weapon].length];
                                    enemies[index].behaviourTimer = 20;
                                    break;
                                case 1:
                                    enemies[index].action = 1;
                                    if (enemies[index].left > hero.right) {
                                        enemies[index].direction = 1;
                                    } else if (enemies[index].right < hero.left) {
                                        enemies[index].direction = 2;
                                    }
                                    enemyMove(index, distX, distY, chance);
                                    if (enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 0;
                                    }
                                    break;
                                case 2:
                                    enemies[index].action = 1;
                                    if (enemies[index].behaviour == 2) {
                                        // Vertical alignment uses a band of 6: farther than 6 sets
                                        // direction 4 or 8, closer than 6 switches to the
                                        // horizontal approach of behaviour 1, and exactly 6 keeps
                                        // the current direction.
                                        if (enemies[index].posY - hero.posY > 6) {
                                            enemies[index].direction = 4;
                                        } else if (hero.posY - enemies[index].posY > 6) {
                                            enemies[index].direction = 8;
                                        } else if (abs(enemies[index].posY - hero.posY) < 6) {
                                            enemies[index].behaviour = 1;
                                        }
                                    }
                                    enemyMove(index, distX, distY, chance);
                                    if (enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 0;
                                    }
                                    break;
                                case 5:
                                    enemies[index].action = 0;
                                    enemyMove(index, distX, distY, chance);
                                    if (enemies[index].behaviour == 5 && enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 0;
                                    }
                                    break;
                                case 6:
                                    // When the attack run's timer runs out, the enemy waits as
                                    // behaviour 5 with a timer of 10.
                                    enemyAttack(index, chance);
                                    if (enemies[index].behaviourTimer <= 0) {
                                        enemies[index].behaviour = 5;
                                        enemies[index].behaviourTimer = 10;
                                    }
                                    break;
                                case 7:
                                    enemies[index].action = 1;
                                    break;
                                case 9:
                                    // Action 4 or 5 is chosen by the parity of chance, then the
                                    // enemy moves on to vertical alignment.
                                    enemies[index].action = 4 + chance % 2;
                                    enemies[index].behaviour = 2;
                                    enemies[index].behaviourTimer = 10;
                                    break;
                                case 10:
                                    if (enemies[index].variant != 14) {
                                        enemies[index].action = 6;
                                    } else {
                                        enemies[index].action = 6;
                                    }
                                    // Enemy types 7, 8, 9, 11, 12 and 13 go on to behaviour 21
                                    // with a timer of 30 after action 6; all other types return to
                                    // alignment with a timer of 10.
                                    if (enemies[index].typeId != 7 && enemies[index].typeId != 8 && enemies[index].typeId != 9 && enemies[index].typeId != 11
                                            && enemies[index].typeId != 12 && enemies[index].typeId != 13) {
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
                                    enemies[index].action = 13;
                                    enemies[index].behaviour = 0;
                                    break;
                                case 18:
                                    enemies[index].action = 14;
                                    enemies[index].behaviour = 0;
                                    break;
                                case 20:
                                    enemies[index].action = 12;
                                    enemies[index].behaviour = 5;
                                    break;
                                case 21:
                                    // Behaviour 21, like 7, never ends on its own; it is replaced
                                    // only when behaviourTimer goes negative and the reset above
                                    // sets behaviour 0.
                                    enemies[index].action = 15;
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
}
