/*
 * Holds the shared state of a play session and the per-tick routines that advance it: a stepwise
 * mover sequence per style, a countdown-based command queue, a three-column slot machine paying
 * out in gold, stepped ammo and energy counters, fade and slide animations, a scroll timer, room
 * and zone hints, and a cycling message display. Fields are public and changed in place, so other
 * engine code reads the same values these methods write. Most routines branch on small integer
 * codes (style, action, ammoAction, subState, msgState) and set the code back to 0 or move it on
 * when a phase ends.
 */
package app.engine;

import app.framework.ui.base.ActionHandler;
import app.framework.ui.base.Loader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class GameState implements ActionHandler {
	/**
	 * Starts at -1; updateSlotMachine only changes column speeds on calls where currentIndex % 10
	 * == 1.
	 */
	public int currentIndex = -1;
	Loader loader;
	public byte direction;
	public int screenId;
	public int ammo, energy;
	public int t2speedY;
	public int speed;
	public int primaryTargetScreenY;
	public int armor;
	public int skipA;
	public int energyStep;
	public int ammoAction;
	public int action;
	public int[] paramTable;
	/**
	 * Counts calls on which all three column speeds were 5; once it reaches 5 the columns slow
	 * down, settle and pay out.
	 */
	private int spinRounds;
	public boolean slotRunning;
	public boolean slotLocked;
	public int roomLimit;
	public int actionTimer;
	/**
	 * In updateSlotMachine, rows 0 to 4 hold per-column positions and row 5 holds each column's
	 * speed from 0 to 5.
	 */
	public int[][] stageRooms;
	/**
	 * Copied back over stageRooms when a spin ends, so the columns restart from these positions.
	 */
	public int[][] currentRoomKeys;
	public int[][] reelResults;
	public final byte stateCode1;
	public final byte stateCode2;
	public final byte stateCode3;
	public final byte stateCode4;
	public int nextRoomID;
	public int elapsedTicks;
	public int stateCount;
	public Unit player;
	public int cameraX;
	public int index;
	final byte actionCode14;
	final byte modeCode;
	public int currentRoomID;
	public int visitCount;
	public int msgState;
	public byte betLevel;
	int[] speedTable;
	public int money;
	public int gold; //金币数量
	public int weaponType;
	public int zoneIndex;
	private final byte gravity;
	public byte[][] tileMap;
	public boolean[] openFlags;
	public Mover[] movers;
	public int[] icons;
	public byte direction2;
	public boolean zoneActive;
	public short[] unitMap;
	public boolean[] switches;
	public Vector blocks;
	public int stageIndex;
	public byte phase;
	public boolean paused;
	public boolean skipHints;
	public int[] cooldowns;
	public int style;
	public boolean fastForward;
	public byte skipE;
	public byte requireFlag;
	public int hitCount;
	public int gravityTime;
	public int subState;
	public boolean pendingChat;
	public int scrollPos;
	public int tickCount;
	public int returnRoom;
	public int chatTarget;
	public byte queueSize;
	/**
	 * Stored as pairs: an even slot holds the remaining countdown and the odd slot after it holds
	 * the command; a negative countdown marks a free pair.
	 */
	public short[] commandQueue;
	public boolean running;
	public int[] fadeLevels;
	public int[] fadeDefaults;
	public int[] slideOffsets;
	public int[] speedCurve;
	public int speedLevel;
	public int countdown;
	private int[] soundIds;
	private String[] labelsA;
	private String[] labelsB;
	public final int[] colorPalette;
	int counter;
	int msgCount;
	String suffixA;
	String suffixB;
	String suffixC;
	public int labelIndex;

	public boolean sending;

	public void init() {
		setAction(31, 2);
		clearCommandQueue();
		fastForward = false;
		skipE = 0;
	}

	/**
	 * One Mover per entry of GameData.caseTable[style]. The stop flag marks the current step: only
	 * index 0 starts marked, and actuallyUpdate moves the mark one mover forward each time that
	 * step's condition holds.
	 */
	public void initializeMovers() {
		requireFlag = 0;
		hitCount = 0;
		movers = null;
		movers = new Mover[GameData.caseTable[style].length];
		for (int i = 0; i < movers.length; i++) {
			movers[i] = new Mover();
			movers[i].initialize(GameData.caseTable[style][i], 0, 0, 0, -1, 0, 4);
			movers[i].stop = i == 0;
		}
	}

	/**
	 * Each call updates every mover and then tests the condition for the current style at step
	 * requireFlag.
	 */
	public void actuallyUpdate() {
		hitCount++;
		if (movers != null) {
			for (int i = 0; i < movers.length; i++)
				movers[i].update();
		}
		boolean flagn = false;

		// Each case ties its test to the step index, e.g. style 0 finishes step 0 only on the call
		// where elapsedTicks is exactly 20.
		switch (style) {
			case 0:
				if (elapsedTicks == 20 && requireFlag == 0) {
					flagn = true;
				}

				break;
			case 3:
				if (requireFlag == 0 && flagExists(12)) {
					flagn = true;
				}
				if (requireFlag == 1 && !flagExists(4)) {
					flagn = true;
				}
				break;
			case 6:
				if (requireFlag == 0 && elapsedTicks == 27) {
					flagn = true;
				}


				break;
			case 7:
				if (elapsedTicks == 14 && requireFlag == 0) {
					flagn = true;
				}

			case 8:
				if ((currentRoomID != 98 & requireFlag == 0))
				{
					flagn = true;
				}

				if (gravityTime >= 10 && requireFlag == 1) {
					flagn = true;
				}
				break;
		}
		// On success the current mover is unmarked and the step advances. With two movers, the
		// first success leaves requireFlag at 1 and marks mover 1; the second makes requireFlag 2,
		// which ends the sequence.
		if (flagn) {
			if (requireFlag < 8) {
				movers[requireFlag++].stop = false;
			}
			hitCount = 0;
			if (requireFlag >= movers.length) {
				triggerEvent(19);
				paused = false;
				player.holdTime = money;
				// Counts completions for the current style before style moves on; style never goes
				// above 8.
				cooldowns[style] ++;
				if (style < 8)
					style++;
				saveGame();
			} else {
				movers[requireFlag].stop = true;
			}
		}
	}

	/**
	 * Linear scan; true only if an enabled Block has kind3 equal to flag, and false when blocks is
	 * null.
	 */
	public boolean flagExists(int flag) {
		if (blocks == null)
			return false;
		for (int i = 0; i < blocks.size(); i++) {
			if (((Block) blocks.elementAt(i)).kind3 == flag && ((Block) blocks.elementAt(i)).enabled) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Sets both halves of every pair to -1, so every pair reads as free.
	 */
	public void initCommandQueue() {
		for (int i = 0; i < commandQueue.length; i++) {
			commandQueue[i] = -1;
		}
	}

	/**
	 * Decrements countdowns from the front until one goes negative and reuses that pair. Pairs
	 * before it lose one tick here, pairs after it do not.
	 */
	public void addCommand(int command) {
		int i = 0;
		for (i = 0; i < commandQueue.length; i += 2) {
			commandQueue[i]--;
			if (commandQueue[i] < 0)
				break;
		}
		// 队列已满时整体前移一格，新命令写入最后一格
		if (i >= commandQueue.length) {
			// With six slots and countdowns 3,2,1, the scan leaves 2,1,0 and none are free; pairs
			// 1 and 2 move to 0 and 1, and the new command goes into pair 2.
			for (int j = 2; j < commandQueue.length; j += 2) {
				i = j - 2;
				commandQueue[i] = commandQueue[j];
				commandQueue[i + 1] = commandQueue[j + 1];
			}
		}
		// A new command always starts with queueSize as its countdown.
		commandQueue[i] = queueSize;
		commandQueue[i + 1] = (short) command;
	}

	/**
	 * Called once per tick; a pair becomes free for addCommand once its countdown drops below 0.
	 */
	public void updateCommandQueue() {
		for (int i = 0; i < commandQueue.length; i += 2)
			commandQueue[i]--;
	}

	public void updateSlotMachine() {
		// Speeds rise in a stagger: column 1 starts once column 0 passes 2, and column 2 once
		// column 1 passes 2, each up to 5. Slowing down reverses this, keyed on the earlier column
		// falling below 3.
		if (currentIndex % 10 == 1) {
			if (spinRounds < 5) {
				if (stageRooms[5][0] < 5) {
					stageRooms[5][0]++;
				}

				if (stageRooms[5][0] > 2 && stageRooms[5][1] < 5) {
					stageRooms[5][1]++;
				}

				if (stageRooms[5][1] > 2 && stageRooms[5][2] < 5) {
					stageRooms[5][2]++;
				}

				if (stageRooms[5][0] == 5 && stageRooms[5][1] == 5 && stageRooms[5][2] == 5) {
					spinRounds++;
				}
			} else {
				if (stageRooms[5][0] > 0) {
					stageRooms[5][0]--;
				}

				if (stageRooms[5][0] < 3 && stageRooms[5][1] > 0) {
					stageRooms[5][1]--;
				}

				if (stageRooms[5][1] < 3 && stageRooms[5][2] > 0) {
					stageRooms[5][2]--;
				}
			}
		}
		for (int i = 0; i < stageRooms[0].length; i++) {
			if (spinRounds >= 5 && stageRooms[2][i] == 33 && stageRooms[5][i] == 0) {
				reelResults[2][i] = nextRandom() % 3;
			}

			if (spinRounds >= 5 && stageRooms[4][i] == 139 && stageRooms[5][i] == 0) {
				reelResults[4][i] = nextRandom() % 3;
			}

			// A stopped column is kept creeping at speed 1 until its row 3 position equals 138, so
			// a column only rests at 0 when row 3 is at 138.
			if (spinRounds >= 5 && stageRooms[3][i] != 138 && stageRooms[5][i] == 0) {
				if (stageRooms[3][0] == 38) {
					rollPattern(betLevel);
				}

				stageRooms[5][i] = 1;
			}

			// 位置到达 292 时绕回到下一行之上
			if (stageRooms[0][i] >= 292) {
				// At speed 5 the gap is 53 - 25 = 28, so with row 1 at 250 a wrapping row 0 moves
				// to 222.
				stageRooms[0][i] = stageRooms[0 + 1][i] - (53 - stageRooms[5][i] * 5);
			} else {
				stageRooms[0][i] += stageRooms[5][i] * 5;
			}

			if (stageRooms[1][i] >= 292) {
				stageRooms[1][i] = stageRooms[1 + 1][i] - (53 - stageRooms[5][i] * 5);
			} else {
				stageRooms[1][i] += stageRooms[5][i] * 5;
			}

			if (stageRooms[2][i] >= 292) {
				stageRooms[2][i] = stageRooms[2 + 1][i] - (53 - stageRooms[5][i] * 5);
			} else {
				stageRooms[2][i] += stageRooms[5][i] * 5;
			}

			if (stageRooms[3][i] >= 292) {
				stageRooms[3][i] = stageRooms[3 + 1][i] - (53 - stageRooms[5][i] * 5);
			} else {
				stageRooms[3][i] += stageRooms[5][i] * 5;
			}

			if (stageRooms[4][i] >= 292) {
				// Row 4 wraps 53 above row 0, using the value row 0 already received on this call.
				stageRooms[4][i] = stageRooms[0][i] - 53;
			} else {
				stageRooms[4][i] += stageRooms[5][i] * 5;
			}
		}
		// Pays out from the roomLimit chosen by rollPattern, scaled by speedTable[betLevel]. With
		// a value of 10, case 1 adds 20, and case 5 subtracts 20 or sets gold to 0 when gold is 20
		// or less.
		if (stageRooms[5][0] == 0 && stageRooms[5][1] == 0 && stageRooms[5][2] == 0 && spinRounds >= 5) {
			switch (roomLimit) {
				case 1:
					gold += speedTable[betLevel] * 2;
					actionTimer = 20;
					break;
				case 2:
					gold += speedTable[betLevel] * 3;
					actionTimer = 20;
					break;
				case 3:
					gold += speedTable[betLevel] * 3;
					actionTimer = 20;
					break;
				case 4:
					gold -= speedTable[betLevel];
					break;
				case 5:
					if (gold > speedTable[betLevel] * 2)
						gold -= speedTable[betLevel] * 2;
					else
						gold = 0;
					break;
			}

			slotRunning = false;
			slotLocked = false;
			// The copy loops over currentRoomKeys, so stageRooms must be at least as large in both
			// dimensions.
			for (int i = 0; i < currentRoomKeys.length; i++) {
				for (int j = 0; j < currentRoomKeys[i].length; j++) {
					stageRooms[i][j] = currentRoomKeys[i][j];
				}
			}

			spinRounds = 0;
		}
	}

	/**
	 * i selects a threshold row and must be 0 to 2. For row 0 the roll gives outcome 1 at 0 to 40,
	 * 2 at 41 to 53, 3 at 54 to 57, 4 at 58 to 97 and 5 at 98 to 99. The outcome fixes row 3 of
	 * reelResults and becomes roomLimit.
	 */
	public void rollPattern(int i) {
		int thresholds[][] = { { 40, 54, 58, 98 }, { 10, 30, 40, 80 }, { 5, 10, 15, 70 } };
		int roll = nextRandom() % 100;
		int pick = nextRandom() % 100;
		int start = nextRandom() % 100;
		if (roll <= thresholds[i][0]) {
			// pick chooses the one column that gets a random symbol; the other two get 0.
			reelResults[3][pick % 3] = nextRandom() % 2 + 1;
			reelResults[3][(pick + 1) % 3] = 0;
			reelResults[3][(pick + 2) % 3] = 0;
			roomLimit = 1;
		} else {
			if (roll > thresholds[i][0] && roll < thresholds[i][1]) {
				reelResults[3][0] = 0;
				reelResults[3][1] = 0;
				reelResults[3][2] = 0;
				roomLimit = 2;
			} else {
				if (roll >= thresholds[i][1] && roll < thresholds[i][2]) {
					reelResults[3][0] = 2;
					reelResults[3][1] = 2;
					reelResults[3][2] = 2;
					roomLimit = 3;
				} else {
					if (roll >= thresholds[i][2] && roll < thresholds[i][3]) {
						// Outcome 4 mixes symbols: either a 0 next to two random symbols, or two
						// equal symbols next to a different one, starting at column start % 3.
						if (pick % 2 == 0) {
							reelResults[3][start % 3] = 0;
							reelResults[3][(start + 1) % 3] = nextRandom() % 2 + 1;
							reelResults[3][(start + 2) % 3] = nextRandom() % 2 + 1;
						} else {
							if (nextRandom() % 2 == 0) {
								reelResults[3][start % 3] = 1;
								reelResults[3][(start + 1) % 3] = 1;
								reelResults[3][(start + 2) % 3] = 2;
							} else {
								reelResults[3][start % 3] = 2;
								reelResults[3][(start + 1) % 3] = 2;
								reelResults[3][(start + 2) % 3] = 1;
							}
						}
						roomLimit = 4;
					} else {
						if (roll >= thresholds[i][3]) {
							reelResults[3][0] = 1;
							reelResults[3][1] = 1;
							reelResults[3][2] = 1;
							roomLimit = 5;
						}
					}
				}
			}
		}
	}

	private void enterZoneRoom() {
		if (!switches[17]) {
			// unitMap holds two entries per zone; the first of the pair is passed to nextLevel.
			nextLevel(unitMap[zoneIndex * 2]);
			loadRoom();
			player.act(1);
		}
	}

	private void restartRoom() {
		resetState();
		loadRoom();
		player.act(1);
		// Runs after the room is reloaded, so the countdown and action code 19 apply to the fresh
		// room.
		countdown = 5;
		setAction(19, 2);
	}

	/**
	 * Mode 1 counts ammo up and mode 2 counts it down over exactly four calls, moving by t2speedY
	 * until it reaches primaryTargetScreenY or 0. For step 3 and target 13: 3, 6, 9, 12, then the
	 * extra +1 gives 13. A step of 10 gets no extra unit.
	 */
	private void animateAmmo() {
		if (ammoAction == 1) {
			skipA++;
			if (ammo != primaryTargetScreenY) {
				ammo += t2speedY;
			}
			if (skipA == 4) {
				skipA = 0;
				ammoAction = 0;
				if (t2speedY != 10) {
					ammo++;
				}
			}
		} else if (ammoAction == 2) {
			skipA++;
			if (ammo != 0) {
				ammo -= t2speedY;
			}
			if (skipA == 4) {
				skipA = 0;
				ammoAction = 0;
				if (t2speedY != 10) {
					ammo--;
				}
			}
		}
	}

	/**
	 * Modes 1 and 2 step energy toward armor or 0 in the same four-call way as animateAmmo, using
	 * speed and energyStep.
	 */
	private void animateEnergy() {
		if (action == 1) {
			energyStep++;
			if (energy != armor) {
				energy += speed;
			}
			if (energyStep == 4) {
				energyStep = 0;
				action = 0;
				if (speed != 10) {
					energy++;
				}
			}
		} else if (action == 2) {
			energyStep++;
			if (energy != 0) {
				energy -= speed;
			}
			if (energyStep == 4) {
				energyStep = 0;
				action = 0;
				if (speed != 10) {
					energy--;
				}
			}
		} else if (action == 3) {
			// Lowers every level by 30 per call; the fade ends only when the last level has
			// reached 0, and then all levels are reset from fadeDefaults.
			for (int i = 0; i < fadeLevels.length; i++) {
				if (fadeLevels[i] > 0) {
					fadeLevels[i] -= 30;
				} else {
					fadeLevels[i] = 0;
					if (i == fadeLevels.length - 1) {
						for (int j = 0; j < fadeLevels.length; j++) {
							fadeLevels[j] = fadeDefaults[j];
						}
						action = 0;
						if (nextRoomID == 20)
							visitCount++;
					}
				}
			}
		} else if (action == 4) {
			// Cascading slide: each offset moves 30 per call only once the one before it is at 90
			// or more, and stops at 241. When the last one stops, all offsets go back to 0.
			for (int i = 0; i < slideOffsets.length; i++) {
				if (slideOffsets[i] < 241) {
					if (i > 0) {
						if (slideOffsets[i - 1] >= 90) {
							slideOffsets[i] += 30;
						}
					} else {
						slideOffsets[i] += 30;
					}
				} else {
					slideOffsets[i] = 241;
					if (i == slideOffsets.length - 1) {
						for (int j = 0; j < slideOffsets.length; j++) {
							slideOffsets[j] = 0;
						}
						action = 0;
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
		return "".getClass().getResourceAsStream(path);
	}

	/**
	 * Reads a big-endian table: a short row count, then for each row a short length and that many
	 * ints. Bytes 0002 0001 0000000A 0000 give {{10},{}}.
	 */
	public static int[][] loadIntTable(String path) {
		int[][] intArray = null;
		try {
			InputStream file = "".getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(file);
			short len = dis.readShort();
			if (len >= 0) {
				intArray = new int[len][];
			}
			short size;
			for (int i = 0; i < intArray.length; i++) {
				size = dis.readShort();
				intArray[i] = new int[size];
				for (int j = 0; j < intArray[i].length; j++) {
					intArray[i][j] = dis.readInt();
				}
			}
			file.close();
		} catch (Exception e) {
		}
		return intArray;

	}

	/**
	 * Drives scrollPos through three phases. Phase 0 raises speedLevel on every sixth tick up to
	 * 11, phase 4 holds, and phase 1 lowers speedLevel again. speedCurve needs at least 12
	 * entries.
	 */
	public void updateTimer() {
		if (subState == 0) {
			if (tickCount % 6 >= 5) {
				if (speedLevel < 11) {
					speedLevel++;
				}
			}
			// Tested for equality, so the switch to the hold phase and a pending chat happen only
			// if the speedCurve sums land exactly on 385.
			if (scrollPos == 385) {
				subState = 4;
				if (pendingChat) {
					pendingChat = false;
					player.enabled = true;
					beginChatting(currentRoomID, chatTarget);
				}
			}
		} else if (subState == 4) {
			if (tickCount % 100 == 90) {
				subState = 1;
			}
		} else if (subState == 1) {
			if (tickCount % 6 >= 5) {
				if (speedLevel > 0) {
					speedLevel--;
				}
			}
			if (scrollPos > 900 && pendingChat) {
				tickCount = 0;
				scrollPos = 0;
				subState = 0;
				speedLevel = 0;
				nextLevel(returnRoom);
				loadRoom();
			}
		}
		tickCount++;
		scrollPos = scrollPos + speedCurve[speedLevel];
		// After 400 ticks everything resets to phase 0 whatever the current phase.
		if (tickCount > 400) {
			tickCount = 0;
			scrollPos = 0;
			subState = 0;
			speedLevel = 0;
		}
	}

	/**
	 * Branches are tested in order, and the first match fires at most one event and returns. In
	 * branches that wait on player state or elapsedTicks, the event fires again on every call
	 * until msgState changes.
	 */
	public void checkHints() {
		if (zoneIndex == -1 && !skipHints && currentRoomID < 61 && screenId != 11) {
			triggerEvent(28);
			return;
		} else if (currentRoomID >= 61) {
			// Rooms 61 and above use msgState as a progress stage: 1 once baseState is 8, 2 once
			// unitType is 5 in room 63, and 3 after that.
			if (currentRoomID == 61 || currentRoomID == 62) {
				if (msgState == -1) {
					triggerEvent(11);
				}
				if (player.baseState == 8) {
					if (msgState != 2)
						msgState = 1;
				}
			} else if (currentRoomID == 63) {
				if (msgState == 1)
					triggerEvent(43);
				if (player.unitType == 5)
					msgState = 2;
			} else {
				if (msgState == 2)
					triggerEvent(34);
				if (player.baseState == 13 || player.baseState == 13) {
					msgState = 3;
				}
			}
			return;
		} else if (msgState == -1 && zoneIndex == 3 && zoneActive) {
			if (msgState == -1)
				triggerEvent(31);
			if (player.baseState == 14) {
				msgState = 1;
			}
			return;
		} else if (msgState == 1 && zoneIndex == 21 && zoneActive) {
			if (msgState == 1) {
				triggerEvent(42);
				msgState = 2;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 2 && zoneActive) {
			if (msgState == -1)
				triggerEvent(32);
			if (elapsedTicks == 14) {
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 4 && zoneActive) {
			if (msgState == -1)
				triggerEvent(33);
			if (elapsedTicks == 18) {
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 9 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(34);
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 28 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(35);
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 29 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(36);
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 29 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(36);
				msgState = 1;
			}
			return;
		} else if (msgState == -5 && zoneIndex == -1) {
			triggerEvent(37);
			msgState = -1;
			return;
		} else if (msgState == -1 && zoneIndex == 1 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(38);
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 10 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(39);
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 18 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(40);
				msgState = 1;
			}
			return;
		} else if (msgState == -1 && zoneIndex == 19 && zoneActive) {
			if (msgState == -1) {
				triggerEvent(41);
				msgState = 1;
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
		counter++;
		if (counter > labelsA.length)
		{
			counter = 1;
		}
		loader.showMessage("" + soundIds[counter - 1], labelsA[counter - 1] + suffixB + suffixC + labelsB[labelIndex] + suffixA,
				null);
		direction = 1;
		sending = false;
	}
}
