/*
 * Holds the shared game state and runs the per-frame rules for fades, hit effects, the input
 * queue, unlockable cells, room scripts and cut-scenes. A room script is loaded into the
 * scriptA/scriptB/scriptC slots by loadScript. checkScript starts and stops it as stageIndex
 * enters or leaves the room's blockIds range. updateScene then tests the script's conditions every
 * frame and sets levelMode, which drives an 80-frame ending countdown. Cut-scenes run through
 * startSequence and loadScene, then updateSceneFrame each frame, and finishScene returns to the
 * screen saved in activeCount.
 */
package app.engine;

import app.lib.ui.event.ActionHandler;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;

public class GameState implements ActionHandler {

	public int currentIndex = -1;
	public Random random = null;
	public boolean enabled = true;
	public int menuResult = -1;
	public int screenWidth;
	public int screenHeight;
	public int halfWidth;
	public int halfHeight;
	public byte[][] frameTable;
	public byte cursorX2;
	public int selectedIndex;
	public int[] valueTable;
	public final byte handleOptionKey;
	public final byte keyRotate;
	public final byte keyRight;
	public final byte moveDirection;
	public final byte keyFire;
	public int nextScreen;
	public int currentRow;
	private byte[] buffer;
	public byte mode;
	public byte pieceTypeB;
	public byte nextMode;
	private VolumeControl volumeControl;
	public Unit player;
	public Unit[] enemies2;
	private boolean animate;
	private byte[][] rowData;
	public int counter;
	final byte layerBack;
	final byte layerMiddle;
	final byte layerFront;
	final byte layerTop;
	final byte layerHud;
	final byte layerText;
	public int stageIndex;
	public int boundsMax;
	public int eventState;
	public int rank;
	public int money;
	public int totalExp;
	public int coins;
	public byte comboCounter;
	public byte comboTimer;
	public byte comboFrames;
	public int currentLevel;
	public int currentStage;
	public int expEarned;
	public int scrollX;
	public int scrollY;
	public int levelTicks;
	public int currentRoom;
	public byte difficulty;
	public int[] cellStates;
	public int[] itemTimers;
	public boolean canMove;
	private final byte minLevel;
	private final byte maxLevel;
	public byte zoneIndex;
	public boolean[] flags;
	public Particle[] particles;
	public int[] attackValues;
	public Particle[] bullets2;
	public boolean fading;
	/**
	 * Fade level moved one step per updateFade call toward fadeTarget.
	 */
	public byte fadeCurrent;
	public byte fadeTarget;
	public byte rating;
	public boolean hasShield;
	public boolean gameStarted;
	public byte menuStep;
	/**
	 * Per-cell display state rebuilt by updateCells from cellStates and GameData.miCaiKind.
	 */
	public byte[] lianSuoState;
	public byte comboResetCounter;
	public byte comboResetTimer;
	public byte comboResetFrames;
	public byte actionState;
	public byte commandTimer;
	/**
	 * Pending inputs in order; a negative entry marks a free slot.
	 */
	public byte[] actionQueue;
	public boolean exitFlag;
	public short[] blockIds;
	public byte levelMode;
	public boolean hasBonus;
	/**
	 * Condition slots 0..17 filled by loadScript; scriptB and scriptC hold each slot's two
	 * parameters.
	 */
	public boolean[] scriptA;
	public long scriptTimer;
	public int hitCounter;
	public int[] scriptB;
	public int[] scriptC;
	public byte pendingSave;
	public boolean statsReady;
	public boolean inSequence;
	public byte[] cellMarks;
	public byte lastKey;
	public int[] bonusStats;
	public boolean autoTarget;
	public int baseDamage;
	public Vector actors;
	public byte focusUnit;
	public byte frameIndex;
	public boolean actionQueued;
	public int resumeAnim;
	public byte currentScene;
	public short lockFlag; // 锁定类型
	public short sceneTable;
	public boolean sceneLocked;
	public Walker[] enemies;
	public int activeCount;
	public short viewIndex;
	public int cameraX;
	public int cameraY;
	public int cameraMinX;
	public int cameraMinY;
	public boolean sceneDone;
	public int sceneTicks;
	public int eventIndex;
	public boolean eventsPending;
	public byte flipState;
	public byte focusIndex;
	public boolean hasRecord;
	/**
	 * False while the 80-frame ending countdown in phase2 runs.
	 */
	public boolean ready;
	public byte phase2;
	public boolean paused;
	public byte layerIndex;
	public byte menuIndex2;
	public byte menuCount;
	public boolean levelComplete;
	public int effectSlot;
	public int hoverIndex2;
	public boolean pauseFlag;
	public int deathTicks;
	public int resumeTicks;
	public int savedRoom;
	public int savedHpCopy;
	public int savedIntCopy;
	public boolean dirty;
	public short[][] scriptDefs;
	public byte[][] mapTiles;
	public int nextPhase;
	public int maxY;
	public final int[] keyCodes;
	int count;

	/**
	 * Clamps level to 8..10 so each row owns three consecutive hitEffects entries: row 2 with
	 * level 12 becomes level 10 and reads entry 2*3+2 = 8.
	 */
	public void spawnHitEffect(int row, int level, int kind, int x, int y, int dir) {
		if (level > 10) {
			level = 10;
		}
		if (level < 8) {
			level = 8;
		}
		int offset = 0;
		// 13号特效附带随机纵向偏移
		if (GameData.hitEffects[row * 3 + level - 8] == 13) {
			// nextInt() can be negative, so the offset ranges from -9 to 9.
			offset = random.nextInt() % 10;
		}
		// For kind 6 the chosen effect id is lowered by 3.
		bullets2[findFreeEffectSlot()].start(GameData.hitEffects[row * 3 + level - 8] - (kind == 6 ? 3 : 0), 0, x, y + offset, 1, dir, 2);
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
	public void setFade(int type, int speed) {
		fadeCurrent = (byte) type;
		fadeTarget = (byte) speed;
		fading = type == speed ? false : true;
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

	public void updateEffects() {
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				particles[i].update();
			}
		}

	}

	/**
	 * Reads a resource in 10 KB chunks, decodes it as UTF-8 and splits it into lines; a missing
	 * resource or an exception leaves the text empty.
	 */
	public String[] readTextLines(String source) {
		String lineS = "";
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] tempbuffer = new byte[1024 * 10];

		try {
			if ((is = getClass().getResourceAsStream(source)) != null) {
				int nBytes = 0;
				while ((nBytes = is.read(tempbuffer)) > 0) {
					dos.write(tempbuffer, 0, nBytes);
				}

				byte[] local = baos.toByteArray();
				lineS = new String(local, 0, local.length, "UTF-8");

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
		Vector vec = new Vector();

		// 按换行拆分，每行去掉换行前的一个字符
		int index = 0;
		int newindex = 0;
		newindex = lineS.indexOf("\n", index + 1);
		while (newindex != -1) {
			// Drops the character just before each newline, such as the carriage return of CRLF
			// text.
			vec.addElement(lineS.substring(index, newindex - 1));
			// index moves onto the newline itself, so every later piece starts with it; the loop
			// below strips it. For "ab\r\ncd" this yields "ab" and "cd".
			index = newindex;
			newindex = lineS.indexOf("\n", index + 1);

		}
		vec.addElement(lineS.substring(index, lineS.length()));
		String result[];
		result = new String[vec.size()];
		for (int i = 0; i < vec.size(); i++) {
			result[i] = (String) vec.elementAt(i);
			if (result[i].length() != 0) {
				if (result[i].charAt(0) == '\n') {
					result[i] = result[i].substring(1);
				}
			}
		}
		return result;
	}

	/**
	 * Runs markCells first so unlock changes show. Each cell gets 0 when negative and 1 otherwise,
	 * 3 for a positive kind-1 cell, 4 for a negative kind-4 cell, and 2 for currentRoom over
	 * everything else.
	 */
	public void updateCells() {
		markCells();
		lianSuoState = null;
		// Sized from miCaiKind but indexed over cellStates, so cellStates must be no longer than
		// miCaiKind.
		lianSuoState = new byte[GameData.miCaiKind.length];
		for (int i = 0; i < lianSuoState.length; i++) {
			lianSuoState[i] = GameData.miCaiKind[i];
		}

		for (int i = 0; i < cellStates.length; i++) {
			if (cellStates[i] < 0) {
				lianSuoState[i] = 0;
			}
			if (cellStates[i] >= 0) {
				lianSuoState[i] = 1;
			}

			switch (GameData.miCaiKind[i]) {
			case 1: {
				if (cellStates[i] > 0) {
					lianSuoState[i] = 3;
				}
			}
				break;
			case 4: {
				if (cellStates[i] < 0) {
					lianSuoState[i] = 4;
				}
			}
				break;
			}
			if (i == currentRoom) {
				lianSuoState[i] = 2;
			}
		}
	}

	/**
	 * Unlocks negative cells whose coin requirement, read at stride 4 in roomData, is met; cells
	 * up to index 8 open straight to 0.
	 */
	public void markCells() {
		levelComplete = false;
		int levelID = 1;
		for (int i = 0; i < GameData.miCaiKind.length; i++) {
			if (GameData.miCaiKind[i] == 1 && cellStates[i] <= 0) {
				levelID = 0;
				break;
			}

		}
		for (int i = 0; i < cellStates.length; i++) {
			if (cellStates[i] < 0 && coins >= GameData.roomData[i * 4]) {
				if (i - 8 <= 0) {
					cellStates[i] = 0;
				}
				if (GameData.miCaiKind[i] == 0) {
					levelComplete = true;
				}
				// A kind-1 cell at index 9 or more also needs the coins of cell i-7. If the seven
				// cells before it are all non-positive and cell i-9 is positive, cells i-7..i and
				// i+1 are reset to 0.
				if (GameData.miCaiKind[i] == 1 && i - 9 >= 0
						&& coins >= GameData.roomData[(i - 7) * 4]) {
					if (cellStates[i - 1] <= 0 && cellStates[i - 2] <= 0
							&& cellStates[i - 3] <= 0
							&& cellStates[i - 4] <= 0
							&& cellStates[i - 5] <= 0
							&& cellStates[i - 6] <= 0
							&& cellStates[i - 7] <= 0
							&& cellStates[i - 9] > 0) {
						for (int j = 0; j < 8; j++) {
							cellStates[i - j] = 0;
						}
						cellStates[i + 1] = 0;
					}

					cellStates[i] = 0;
					// The cell stays open only when cell i-9 and the seven before it are all
					// positive, which also sets levelComplete; otherwise it goes back to -1.
					if (cellStates[i - 9] > 0 && cellStates[i - 1] > 0
							&& cellStates[i - 2] > 0 && cellStates[i - 3] > 0
							&& cellStates[i - 4] > 0 && cellStates[i - 5] > 0
							&& cellStates[i - 6] > 0 && cellStates[i - 7] > 0) {
						levelComplete = true;
					} else {
						cellStates[i] = -1;
					}
				}
				// Cell 7 is locked again unless cells 0..6 are all positive.
				if (i == 7 && (cellStates[i - 1] <= 0 || cellStates[i - 2] <= 0
						|| cellStates[i - 3] <= 0
						|| cellStates[i - 4] <= 0
						|| cellStates[i - 5] <= 0
						|| cellStates[i - 6] <= 0
						|| cellStates[i - 7] <= 0)) {
					cellStates[i] = -1;
				}
			}
		}
	}

	/**
	 * Order matters: saved data and the level load before initTables, and updateStats must fill
	 * attackValues before the player's hold values are read from it.
	 */
	public void startLevel2() {
		loadSaveData();
		loadBestTimes();

		clearInputQueue();
		enemies2 = null;
		loadLevel(levelTicks);
		gameStarted = true;
		menuStep = 0;
		initTables();
		rating = 0;
		expEarned = 0;
		player = null;
		player = new Unit();
		ready = true;
		phase2 = 0;
		for (int i = 0; i < cellMarks.length; i++) {
			cellMarks[i] = -1;

		}
		player.init(0, 0, 1, 0, 0, 100, 100);
		updateStats();
		player.holdMax = attackValues[0];
		// money is capped at attackValues[0] and a non-positive value means a full start. With
		// attackValues[0] = 100, money 130 becomes 100 and money 0 also gives 100.
		if (money > attackValues[0]) {
			money = attackValues[0];
		}
		player.holdTime = (money <= 0) ? attackValues[0] : money;
		player.x = scrollX;
		player.y = scrollY;
		money = player.holdTime;
		// Keeps the player at least 20 pixels inside either edge of boundsMax.
		if (player.x < 20) {
			player.x = 20;
			player.dirIndex = 1;
		}
		if (player.x > boundsMax - 20) {
			player.x = boundsMax - 20;
			player.dirIndex = 0;
		}
		player.unitType = (byte) currentLevel;
		player.altKind = (byte) currentStage;
		player.defaultKind = (byte) currentStage;

		ready = true;
		phase2 = 0;
		player.dirIndex = 0;

		eventState = -1;
	}

	public void setCommand(byte command) {
		actionState = command;
		commandTimer = 0;
	}

	/**
	 * Stores the input in the first free slot unless it equals the previous slot's value, so
	 * repeats collapse. With a full queue the input is dropped. {3,-1,-1} ignores another 3 but
	 * becomes {3,4,-1} on 4.
	 */
	public void queueInput(int input) {

		for (int i = 0; i < actionQueue.length; i++) {
			if (actionQueue[i] >= 0) {
				continue;
			}
			if (i == 0) {
				actionQueue[i] = (byte) input;
			} else if (i > 0 && actionQueue[i - 1] != input) {
				actionQueue[i] = (byte) input;
			}
			break;
		}

	}

	public void clearInputQueue() {
		for (int i = 0; i < actionQueue.length; i++) {
			actionQueue[i] = -1;
		}
		actionState = -1;
	}

	/**
	 * A negative index keeps the previous script. Each definition is a list of (slot, C value, B
	 * value) triples: {6, 0, 12} enables slot 6, and updateScene then ends the room when
	 * currentRow reaches 12.
	 */
	public void loadScript(int index) {
		if (index < 0) {
			return;
		}

		levelMode = 0;
		scriptTimer = 0;

		hitCounter = 0;

		scriptA = null;
		scriptB = null;
		scriptC = null;

		scriptA = new boolean[18];

		scriptB = new int[18];

		scriptC = new int[18];
		// 每条记录为 (条件编号, 参数C, 参数B) 三元组
		for (int i = 0; i < scriptDefs[index].length; i += 3) {
			scriptA[scriptDefs[index][i]] = true;
			scriptC[scriptDefs[index][i]] = scriptDefs[index][i + 1];
			scriptB[scriptDefs[index][i]] = scriptDefs[index][i + 2];
		}

	}

	public void startScript() {
		if (scriptA[12]) {
		}
		// Restarts the level except in room 7 when blockIds[14] is 35.
		if (currentRoom != 7 || blockIds[14] != 35) {
			restartLevel();
		}

		exitFlag = true;

		cursorX2 = frameTable[0][randomOffset(0, 2)];

		nextPhase = 4;
		maxY = levelTicks;
		setNextState(19, 2);
	}

	/**
	 * bonusStats[3] and [4] hold the extra over the base from the difficulty rate: base 200 at
	 * rate 150 gives 200*150/100-200 = 100, with integer division. Slot [5] is zero for rooms up
	 * to 8 and [6] is half of [2] only with hasBonus. Coins receive only [6], while total
	 * experience receives the sum in [7].
	 */
	public void applyBonus() {
		if (scriptA[10]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}

		setNextState(11, 2);
		statsReady = true;
		if (statsReady) {
			bonusStats = new int[9];
			bonusStats[0] = difficulty;

			bonusStats[1] = GameData.roomData[currentRoom * 4 + 2];
			bonusStats[2] = GameData.roomData[currentRoom * 4 + 3];

			bonusStats[3] = bonusStats[1] * GameData.difficultyRates[difficulty] / 100
					- bonusStats[1];

			bonusStats[4] = bonusStats[2] * GameData.difficultyRates[difficulty] / 100
					- bonusStats[2];
			bonusStats[5] = bonusStats[2] * GameData.battleRates[difficulty]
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

			totalExp += bonusStats[7];

			int index = currentRoom;
			currentRoom = -1;
			expEarned = 0;
			rating = 0;
			currentRoom = index;

		}

		exitFlag = false;
	}

	/**
	 * Called each frame. Once levelMode exceeds 1 it runs an 80-frame countdown, and then the
	 * script conditions decide a win (levelMode 2) or a loss (levelMode 3).
	 */
	public void updateScene()
	{
		if (actionQueued && focusUnit >= 0 && focusUnit < GameData.eventTable.length && GameData.eventTable[this.focusUnit][2] == 2) {
			if (isAreaClear()) {

				enterAnim();
			}
		}
		if (levelMode > 1 && ready) {
			ready = false;

			phase2 = 80;
			hasShield = false;

			pauseFlag = false;
		}
		if (!ready) {
			if (phase2 > 0) {
				phase2--;
				// Sixteen frames into the countdown, input 3 is queued for a win and input 4
				// otherwise.
				if (phase2 == 64) {
					if (levelMode == 2) {

						queueInput(3);

					}
					else {

						queueInput(4);
					}
				}
				return;
			} else {

				ready = true;
				if (levelMode == 2) {
					// A win raises the room's cell value and the room/difficulty counter, applies
					// the bonus, refreshes cells and may start a room-specific sequence before
					// leaving the room.
					cellStates[currentRoom]++;
					itemTimers[currentRoom * 3 + difficulty]++;

					applyBonus();
					updateCells();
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
					stopScript();
					nextPhase = 5;
					resetPlayer();
					setNextState(19, 5);
					// A loss puts the player back at the position kept by saveStage, clamped 20
					// pixels inside the bounds.
					player.x = savedHpCopy;
					player.y = savedIntCopy;
					if (player.x < 20) {
						player.x = 20;
						player.dirIndex = 1;
					}
					if (player.x > boundsMax - 20) {
						player.x = boundsMax - 20;
						player.dirIndex = 0;
					}

				}

				return;
			}
		}

		if (scriptA[6] && currentRow == scriptB[6]) {
			levelMode = 2;
			return;
		}
		if (scriptA[1]) {
			// Timer condition: scriptC[1] = 3 counts down 2, 1, 0 and -1, so the fourth frame ends
			// the room, as a win only if slot 15 is set.
			scriptC[1]--;
			if (scriptC[1] < 0) {
				levelMode = (byte) (scriptA[15] ? 2 : 3);
				return;
			}
		}
		// 是否在结束范围
		if (currentIndex > 20 && scriptA[7]
				&& stageIndex == blockIds[1 + 2 * currentRoom]) {
			levelMode = 2;
			return;
		}
		// 是否在结束范围
		if (stageIndex == blockIds[1 + 2 * currentRoom]) {
			if (scriptA[0] && isAreaClear()) {
				levelMode = 2;
				return;
			}
			else if (scriptA[3] && isAreaClear()) {
				levelMode = 2;
				return;
			}
			else if (scriptA[16]) {
				boolean bKilled = true;

				// Only the first scriptC[16] entries of enemies2 are checked. Blocked ones are
				// forced to status 4 and their stage data is updated, and the room is won when all
				// have status 4.
				for (int i = 0; i < scriptC[16]; i++) {
					if (enemies2[i].status != 4 && enemies2[i].blocked) {
						enemies2[i].status = 4;
						GameData.stageEnemies[stageIndex][i][5] = 13;
					}
					if (enemies2[i].status != 4) {
						bKilled = false;
					}
				}
				if (bKilled) {
					levelMode = 2;
				}
			}
			if (scriptA[9]) {
				if (isAreaClear()) {
					levelMode = 3;
				} else {
					int enter = 0;
					int e0 = 0;
					for (int i = 0; i < enemies2.length; i++) {
						if (enemies2[i].holdTime > 0) {
							enter++;
							if (scriptB[9] == enemies2[i].unitType) {
								e0++;
							}
						}
					}
					// With one holder left, the room is won if it has unit type scriptB[9] and
					// lost otherwise; a clear area is also a loss.
					if (enter == 1 && e0 != 1) {
						levelMode = 3;
					}
					if (enter == 1 && e0 == 1) {
						levelMode = 2;
					}

				}
				return;
			}
			else if (autoTarget) {
				this.canMove = false;
			} else if (!scriptA[6] && !scriptA[5]
					&& !scriptA[14]
					&& levelMode != 2
			) {
				if (isAreaClear()) {
					levelMode = 3;
					return;
				}
			}

		}

		if (scriptA[17]) {
		}
	}

	public void resetPlayer() {
		maxY = 60;
		levelTicks = 60;

		loadLevel(60);
		player.x = 60;
		player.y = 150;
		player.dirIndex = 0;
	}

	/**
	 * resetPlayer runs first, so the saved position is the reset spawn (60, 150) together with the
	 * current stageIndex.
	 */
	public void saveStage(boolean local) {
		resetPlayer();
		savedRoom = stageIndex;
		savedHpCopy = player.x;
		savedIntCopy = player.y;
		player.state = 1;
		player.baseState = 0;
		player.act(player.baseState);
	}

	/**
	 * Reloads the room's script, which clears all timers and counters, and restores the combo
	 * counter when slot 10 is set.
	 */
	public void stopScript() {
		queueInput(4);
		loadScript(currentRoom);
		if (scriptA[10]) {
			comboCounter = pendingSave;
		}
		exitFlag = false;
	}

	/**
	 * blockIds holds two stages per room: the entry at 2*room and the end at 2*room+1. An active
	 * script stops once stageIdx leaves that range. A new one starts only on the exact entry stage
	 * and only while currentRoom is non-negative.
	 */
	public void checkScript(int stageIdx) {

		if (exitFlag) {
			// exit
			if (stageIdx < blockIds[0 + 2 * currentRoom]
					|| stageIdx > blockIds[1 + 2 * currentRoom]) {
				stopScript();
			}

		} else if (currentRoom>=0&&stageIdx == blockIds[0 + 2 * currentRoom]) {
			// enter
			exitFlag = true;
			startScript();
		}

	}

	public void restartLevel() {
		saveGame();
		queueInput(9);
	}

	/**
	 * Returns true when no enemy on the given row still has a positive count, including when
	 * enemies2 is null.
	 */
	public boolean isClear(int pathId)
	{
		boolean empty = true;
		if (enemies2 != null) {
			for (int i = 0; i < enemies2.length; i++) {
				if (enemies2[i].row == pathId && enemies2[i].count > 0) {
					return false;
				}
			}
		}
		return empty;
	}

	public void moveActors(int pathId) {
		for (int i = 0; i < enemies2.length; i++) {
			if (enemies2[i].row == pathId) {
				// Sends each enemy on the row 20 pixels beyond the left or right edge, chosen by
				// the parity of nextRandom(), keeping its y.
				enemies2[i].reset(0, nextRandom() % 2 == 0 ? -20 : boundsMax + 20, enemies2[i].y);
			}
		}
	}

	/**
	 * Clears baseDamage and hoverIndex2 each frame; after the loop each holds the index of the
	 * last actor that matched, or -1.
	 */
	public void updateActors()
	{
		baseDamage = -1;
		hoverIndex2 = -1;
		for (int i = 0; i < actors.size(); i++) {
			Effect ef = ( (Effect) (actors.elementAt(i)));
			if (!ef.active) {
				continue;
			}

			if (ef.flagC) {
				// Facing 1 counts actors from 50 pixels behind the player to 10 pixels ahead of
				// it. Facing 0 counts actors from 40 pixels behind to 20 pixels ahead.
				if ((player.dirIndex==1&&player.x - ef.x < 50 && player.x - ef.x > -10) ||
				(player.dirIndex==0&&ef.x - player.x < 20 && ef.x - player.x > -40)) {
					hoverIndex2 = i;
					if (ef.side == 0) {
						// bullets2[0] serves as a marker 70 pixels above the hovered actor and is
						// moved off-screen to x = -100 when nothing is hovered.
						bullets2[0].x = ef.x + 15;
					}
					else {
						bullets2[0].x = ef.x - 15;
					}
					bullets2[0].y = ef.y - 70;
				}
			}

			((Effect) (actors.elementAt(i))).advance();

			if (ef.flagD) {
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

					baseDamage = i;

					// Spawns the hit marker only while effectSlot is -1; it is not reset here.
					if (effectSlot == -1) {

						effectSlot = findFreeEffectSlot();

						bullets2[effectSlot].start(31, 0,ef.startX + (ef.endX-ef.startX)/2, ef.startY + (ef.endY - ef.startY)/2-60,  -1, 0, 1);

					}
				}

			}

			if (player.hit && ef.flagC) {
				if (rectsOverlap(
						player.armor, player.shield,
						player.stamina, player.score,
						ef.startX, ef.startY,
						ef.endX, ef.endY)
				) {
					((Effect) (actors.elementAt(i))).running = false;
					// A hitting player whose rectangle meets this actor stops it and spawns effect
					// 7 facing the player's move mode.
					bullets2[findFreeEffectSlot()].start(7, 0, ef.x, ef.y,  1, player.moveMode, 2);
				}
			}
			else if (ef.finishedOnce && ef.kind3 > 8) {

				((Effect) (actors.elementAt(i))).finishedOnce = false;
				// The appended Effect has kind kind3-8 and is visited later in this same pass,
				// because size() is read again on every iteration.
				actors.addElement(new Effect());
				((Effect) (actors.elementAt(actors.size() - 1))).init(ef.kind3
						- 8, 0, ef.x, ef.y, ef.side,
						(ef.kind3 - 8) == 4 ? 1 : 0);

			}

		}
		if (hoverIndex2 < 0) {
			bullets2[0].x = -100;
		}
	}

	public void enterAnim() {
		frameIndex = (byte) 5;
		// Remembers the current screen so updateAnim can return to it after state 30.
		resumeAnim = nextScreen ;
		setNextState(30, 2);

	}

	public void updateAnim()
	{
		if (inSequence) {
			setNextState((resumeAnim), 2);
		} else {
			if(this.focusUnit == 82) {
				setNextState(resumeAnim, 2);
			} else if(this.focusUnit == 83) {
				if (flipState == 0) {
					setNextState((resumeAnim), 2);

				} else {
					setNextState((resumeAnim), 2);

				}
			} else if(this.focusUnit == 85) {
				if (flipState == 0) {
					checkAndAdvance();
				} else {
					nextPhase = (resumeAnim);
					maxY = deathTicks;
					placePlayerAtSpawn(deathTicks, resumeTicks);
					loadLevel(deathTicks);
					resetAndFinish();
					setNextState(19, 2);
				}
			}
			actionQueued = false;
			focusUnit = -1;
		}
	}

	public void startSequence(int t) {
		// activeCount keeps the screen to return to, skipping 22 and 30, so finishScene never
		// returns into the sequence or animation states themselves.
		if(nextScreen!= 22 &&
			nextScreen!= 30
		) {
			activeCount = nextScreen;
		}
		inSequence = true;

		loadScene(t);
		setNextState(22, 5);
	}

	/** 将场景数据表中指定 sceneId 的场景加载为当前动画/剧情播放状态。 */
	public void loadScene(int sceneId) {

		this.currentScene = (byte) sceneId;

		this.lockFlag = GameData.sceneDefs[sceneId][3];
		this.viewIndex = GameData.sceneDefs[sceneId][1];

		// The minimum camera offsets are negative whenever the view is larger than the screen, so
		// the camera stays within [cameraMin, 0]. A 240-wide screen and a 480-wide view give
		// cameraMinX = -240.
		this.cameraMinX = screenWidth
				- GameData.viewSizes[viewIndex][0];

		this.cameraMinY = screenHeight
				- GameData.viewSizes[viewIndex][1];

		this.sceneTicks = 0;
		this.eventIndex = 0;
		this.eventsPending = true;

		this.sceneTable = GameData.sceneDefs[sceneId][4];

		if (this.lockFlag == 0) {
			this.menuIndex2 = 0;
			this.menuCount = (byte) (mapTiles[sceneTable].length - 1);
		}

		if (cameraX > 0) {
			cameraX = 0;
		}

		if (cameraY > 0) {
			cameraY = 0;
		}

		if (cameraX < cameraMinX) {
			cameraX = cameraMinX;
		}

		if (cameraY < cameraMinY) {
			cameraY = cameraMinY;
		}
		if (this.lockFlag == 0) {
			this.sceneLocked = false;
			this.enemies = null;
			if (sceneId == 2) {
				cameraX = halfWidth
						- 177;
				if (cameraX < cameraMinX) {
					cameraX = cameraMinX;
				}
			} else {
				cameraX = -halfWidth;
			}
		} else if (this.lockFlag == 1) {
			this.focusIndex = GameData.sceneFocus[sceneTable];
			this.enemies = null;

			// 首元素为数量，之后每 4 个为一个行走者的参数
			short e_data[] = GameData.walkerPaths[GameData.sceneDefs[sceneId][4]];
			this.enemies = new Walker[e_data[0]];
			for (int i = 0; i < this.enemies.length; i++) {
				this.enemies[i] = new Walker();
				this.enemies[i].start(e_data[1 + i * 4], e_data[2 + i * 4],
						e_data[3 + i * 4], GameData.walkerTypes[e_data[4 + i * 4]]);

			}
			// 镜头跟随锁定对象
			cameraX = halfWidth
					- this.enemies[focusIndex].x;
			cameraY = halfHeight
					- this.enemies[focusIndex].y;
		} else if (this.lockFlag == 2) {

		}

	}

	/**
	 * Valid only for scenes that created walkers. The camera centres on the focus walker, clamped
	 * to the view.
	 */
	public void updateSceneFrame() {

		cameraX = halfWidth - enemies[focusIndex].x;
		cameraY = halfHeight - enemies[focusIndex].y;

		if (cameraX > 0) {
			cameraX = 0;
		}

		if (cameraY > 0) {
			cameraY = 0;
		}

		if (cameraX < cameraMinX) {
			cameraX = cameraMinX;
		}

		if (cameraY < cameraMinY) {
			cameraY = cameraMinY;
		}
		{
			sceneDone = true;
			sceneTicks++;
			// sceneEvents holds (tick, unit) pairs, and at most one fires per frame once
			// sceneTicks passes its tick. Events stop after the last pair.
			if (eventsPending && sceneTicks > GameData.sceneEvents[sceneTable][eventIndex * 2]) {
				focusUnit = (byte) GameData.sceneEvents[sceneTable][eventIndex * 2 + 1];
				enterAnim();
				eventIndex++;
				if (eventIndex * 2 + 1 >= GameData.sceneEvents[sceneTable].length) {
					eventsPending = false;
				}
			}

			// The scene ends on the first frame in which every walker reports finished.
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].advance(enemies[i].startCode);

				if (!enemies[i].finished) {
					sceneDone = false;
				}
			}
			if (sceneDone) {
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
			levelTicks = 60;
			loadLevel(levelTicks);
			resetAndFinish();
			nextPhase = (resumeAnim);
			maxY = 60;
			setNextState(19,
					2);
		} else {

			setNextState((activeCount),
					2);
		}
		if (currentScene == 27) {
			animate = false;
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
	public void resetCells() {
		setNextState(2, 2);

		if (hasRecord) {
			mode = 1;
			pieceTypeB = 1;
			nextMode = 1;
		} else {
			mode = 0;
			pieceTypeB = 0;
			nextMode = 0;
		}

	}
}
