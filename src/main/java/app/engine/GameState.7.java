/*
 * Runs one room of play for a side-view action game: it moves the camera, steps the player and
 * enemy units, spawns and stops effect objects, resolves hits in both directions, and detects room
 * exits that load another room or start a scripted sequence. The per-frame helpers share mutable
 * state such as the actors Vector, the clip rectangle, combo counters and the achievement and
 * script arrays. updateCamera first clamps the view and then drives updatePlayerState and
 * updateEnemies. handleInput checks exits and keeps units in bounds, updateTurn resolves combat,
 * and updateTimers drains the player's count.
 */
package app.engine;

import app.base.core.input.ActionHandler;
import java.util.Vector;

// Game state: the player, the enemy units, their combat, room exits and the camera.
public class GameState implements ActionHandler {
	/**
	 * Half the view size; the camera offset centres the player by subtracting the player's
	 * position from these.
	 */
	public int halfWidth;
	public int halfHeight;
	int attackDamage;
	public boolean bonusAwarded;
	public int armor;
	public boolean chaining;
	public int baseStage;
	public final byte animFrame;
	public final byte moveDirection;
	public int nextScreen;
	private byte[] bufferBytes;
	public Unit player;
	public Unit[] enemies2;
	public byte[][] enemyBounds;
	public int cameraX;
	public int cameraY;
	/**
	 * Most negative camera offsets allowed, so the view stops at the far edges of the room; the
	 * near edge is fixed at 0.
	 */
	public int minCameraX;
	public int minCameraY;
	final byte actionCode14;
	final byte actionCode24;
	final byte actionCode30;
	final byte actionCode37;
	public int stageIndex;
	/**
	 * Clip rectangle that keepOutOfBlocks clamps every unit position into before it pushes units
	 * out of solid effects.
	 */
	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public int difficulty3;
	public boolean altState;
	public boolean enemyActive;
	/**
	 * Index of the enemy chosen by the proximity scan in resolveAttacks; reset to -1 at the start
	 * of each scan.
	 */
	public int lockedEnemy;
	public int activeIndex;
	private byte[] buffer;
	private int[] blockingTypes;
	public int clipWidth;
	/**
	 * Per unit type and animation slot: hitbox offsets, with columns 0 to 3 used when facing
	 * direction 0 and columns 4, 1, 5, 3 used when facing direction 1.
	 */
	public short[][][] cellTable;
	public int gold;
	public byte comboCounter;
	public byte comboTimer;
	public byte comboFrames;
	public int currentRoom;
	public byte difficulty4;
	public int[] cellStates;
	/**
	 * Read in pairs by resolveAttacks: the entry at an even slot selects the cap from
	 * GameData.capTable and the entry after it is the value raised toward that cap.
	 */
	public int[] skillLevels;
	public boolean canMove;
	private final byte gravity;
	public byte animStep;
	public boolean[] visited;
	public Cycler[] cells;
	public int[] defenseValues;
	public Cycler[] bullets2;
	/**
	 * Each row holds a door rectangle in columns 1 to 4 (left, top, right, bottom), which
	 * updatePlayerState tests against the player position.
	 */
	public short[][] doorTriggers;
	/**
	 * Index of the door trigger the player currently stands in, and the effect slot of its marker;
	 * both are -1 when there is none.
	 */
	public byte activeDoor;
	public byte activeDoorSprite;
	public byte difficulty;
	public boolean hasShield;
	public boolean hasControl;
	public byte comboResetCounter;
	/**
	 * Values that all three combo counters are restored to when a reset condition holds.
	 */
	public byte comboResetTimer;
	public byte comboResetFrames;
	public boolean exitFlag;
	/**
	 * Read in pairs: entries 2c and 2c+1 are the lowest and highest destination room that room c
	 * may exit to while exitFlag is set.
	 */
	public short[] blockIds;
	public byte levelMode;
	public boolean hasBonus;
	public boolean[] achievements;
	/**
	 * Shared by several achievement checks; one kill can raise it more than once.
	 */
	public int hitCounter;
	public int[] scriptArgs;
	public int[] scriptValues;
	public boolean autoTarget;
	public int baseDamage;
	/**
	 * Holds Effect objects indexed by player.shotType and baseDamage, so entries are appended and
	 * never removed here, which keeps those indices valid.
	 */
	public Vector actors;
	public byte focusUnit;
	public byte flipState;
	public byte phase2;
	public boolean handleCursorKey;
	public int dialogState;
	public boolean dialogDone;
	public int frameTicks;
	public int deathTicks;
	public int resumeTicks;
	public int resetY;
	public int savedRoom;
	public int savedHpCopy;
	public int savedIntCopy;
	public int previousMap;
	public int subMenuState;
	public int subMenuOption;
	public int fade;
	boolean isFinalStage;
	public boolean active;
	public int[] bestTimes;
	public int[] counters;
	public int currentBlock;
	public int selectedRegion;
	public int nextPhase;
	public int maxY;
	public final int[] colorPalette;

public void setEnemyAnimFrame(final int i, final int i2) {
        // Picks an attack state from 8 upward by wrapping i2 into the count stored for the unit
        // type; for example a count of 3 and i2 = 7 gives state 9. A zero count makes the modulo
        // throw ArithmeticException.
        enemies2[i].baseState = 8 + (i2 % buffer[enemies2[i].unitType]);
    }

    public void flagEnemyInRange(final int actorIndex, final int deltaX, final int deltaY, final int threshold) {
        // Both distances must be strictly below the unit type's bounds, column 0 for x and column
        // 1 for y, before the enemy's facing is set to 6.
        if ((deltaX < enemyBounds[enemies2[actorIndex].unitType][0] &&
                deltaY < enemyBounds[enemies2[actorIndex].unitType][1])) {
            enemies2[actorIndex].facing = 6;
        }
    }

private void updateCamera() {
	if(player == null)
		return;
	// Worked example: halfWidth 120 and posX 50 give 70, which is clamped to 0; posX 500 with
	// minCameraX -300 gives -380, which is clamped up to -300.
	cameraX = halfWidth - player.posX;
	cameraY = halfHeight - player.posY;
	if(cameraX > 0) cameraX = 0;
	if(cameraY > 0) cameraY = 0;
	if(cameraX < minCameraX) cameraX = minCameraX;
	if(cameraY < minCameraY) cameraY = minCameraY;
	// The camera is set from the position before this frame's act, and the player is updated
	// before the enemies so enemy logic sees the player's new state.
	updatePlayerState();
	updateEnemies();
}

private void updatePlayerState() {
	if(player == null)
		return;
	byte doorToUse = -1;
	if(doorTriggers != null) {
		// Only the first trigger that contains the player counts; doorToUse stays -1 until a
		// match, then the break ends the scan.
		for(int i = 0; i < doorTriggers.length; i++) {
			if(!inRect(player.posX, player.posY, doorTriggers[i][1], doorTriggers[i][2], doorTriggers[i][3], doorTriggers[i][4])) {
				doorToUse = -1;
				continue;
			}
			doorToUse = (byte)i;
			// A marker effect is started only when the player enters a different door, so standing
			// still in one door keeps the same marker instead of restarting it every frame.
			if(i != activeDoor) {
				if(activeDoorSprite != -1) {
					bullets2[activeDoorSprite].ended = true;
				}
				activeDoorSprite = findFreeEffectSlot();
				// The marker sits 15 to the right of the door's left edge and 50 above its top
				// edge.
				bullets2[activeDoorSprite].init(0, 0, doorTriggers[i][1] + 15, doorTriggers[i][2] - 50, -1, 0, 1);
				activeDoor = doorToUse;
			}
			break;
		}
		// Leaving every door ends the marker and clears both door fields, so re-entering the same
		// door shows the marker again.
		if(doorToUse == -1 && activeDoorSprite != -1) {
			bullets2[activeDoorSprite].ended = true;
			activeDoorSprite = -1;
			activeDoor = doorToUse;
		}
	}
	player.act(player.baseState);
	if(player.state == 14 && player.stepIndex == 8)
		frameTicks = 6;
	// Unit types 1, 6 and 7 each spend one combo resource on a specific step of attack states 8 to
	// 10: comboCounter on step 4, comboTimer on step 7 and comboFrames on step 2, each floored at
	// 0.
	if(player.unitType == 1 && (player.state == 8 || player.state == 9 || player.state == 10) && player.stepIndex == 4) {
		comboCounter--;
		if(comboCounter < 0)
			comboCounter = 0;
		
		if(exitFlag && achievements[10]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}
		
		// Refills all three counters on stages 61 and up, or when either compared best-time entry
		// equals the matching palette entry; this runs after the decrement, so the spend is
		// undone.
		if(stageIndex >= 61 || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}
	}
	if(player.unitType == 6 && (player.state == 8 || player.state == 9 || player.state == 10) && player.stepIndex == 7) {
		comboTimer--;
		if(comboTimer <= 0)
			comboTimer = 0;
		if(exitFlag && achievements[10]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}
		if(stageIndex >= 61 || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}
	}
	if(player.unitType == 7 && (player.state == 8 || player.state == 9 || player.state == 10) && player.stepIndex == 2) {
		comboFrames--;
		if(comboFrames < 0)
			comboFrames = 0;
		if(exitFlag && achievements[10]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}
		if(stageIndex >= 61 || bestTimes[1] == colorPalette[1] || bestTimes[8] == colorPalette[8]) {
			comboCounter = comboResetCounter;
			comboTimer = comboResetTimer;
			comboFrames = comboResetFrames;
		}
	}
	if(player.unitType == 5 && player.state == 10 && player.stepIndex == 10) {
		frameTicks = 5;
	}
	// Runs once, on the frame the player leaves state 12; shotType is the player's effect index
	// into actors, with -2 meaning no effect exists yet.
	if(player.prevState == 12 && player.state != 12) {
		if(player.shotType > -1 && player.shotType < actors.size()) {
			if(containsValue(player.state, blockingTypes)) {
				// Leaving state 12 into a blocking state reverts a changed form: the kind fields
				// go to 0 and the default kind is kept in altKind.
				if(player.unitType != player.defaultKind) {
					player.unitType = 0;
					player.baseKind = 0;
					player.altKind = player.defaultKind;
				}
			} else if(((Effect)actors.elementAt((player.shotType))).kind3 == 4) {
				((Effect)actors.elementAt(player.shotType)).running = false;
				// An effect of kind3 4 is used up to refill two fifths of holdMax, capped at
				// holdMax; for example holdMax 100 and holdTime 70 give 110, which is clamped to
				// 100.
				player.holdTime += (player.holdMax / 5) * 2;
				player.holdTime = player.holdTime > player.holdMax ? player.holdMax : player.holdTime;
				queueInput(14);
			} else {
				// Otherwise the follow-up effect comes from nextTable, indexed by the player's
				// last kind and the state just left; -1 means no follow-up, so the effect stops.
				byte effect = GameData.nextTable[player.lastKind][player.prevState];
				if(effect != -1) {
					((Effect)actors.elementAt(player.shotType)).init(GameData.effectTable[effect][9], 0, player.prevX, player.prevY, player.prevDir, 0);
				} else {
					((Effect)actors.elementAt(player.shotType)).running = false;
				}
			}
			player.shotType = -1;
		} else if(player.shotType == -2) {
			byte effect = GameData.nextTable[player.lastKind][player.prevState];
			if(effect != -1) {
				actors.addElement(new Effect());
				((Effect)actors.elementAt(actors.size() - 1)).init(GameData.effectTable[effect][9], 0, player.prevX, player.prevY, player.prevDir, 0);
				// The new index is stored in a byte, so this holds only while actors has fewer
				// than 129 entries.
				player.shotType = (byte)(actors.size() - 1);
			}
		}
	}
	// Counts hits made in the scripted state on step 2; when the count reaches the target,
	// levelMode becomes 2.
	if(exitFlag && achievements[8] && scriptArgs[8] == player.state && player.stepIndex == 2) {
		hitCounter++;
		if(hitCounter >= scriptValues[8])
			levelMode = 2;
	}
	// baseDamage is an actor index, with -1 for none; when that effect sets flagD it becomes the
	// player's shot and gets the same refill as a kind3 4 effect above.
	if(baseDamage != -1 && ((Effect)actors.elementAt(baseDamage)).flagD) {
		player.shotType = (byte)baseDamage;
		if(player.shotType > -1 && player.shotType < actors.size()) {
			if(((Effect)actors.elementAt(player.shotType)).kind3 == 4) {
				((Effect)actors.elementAt(player.shotType)).running = false;
				player.holdTime += (player.holdMax / 5) * 2;
				player.holdTime = player.holdTime > player.holdMax ? player.holdMax : player.holdTime;
				queueInput(14);
			}
		}		
	}
	
}

private void updateEnemies() {
	if(enemies2 == null)
		return;
	int i = 0;
	for(i = 0; i < enemies2.length; i++) {
		enemies2[i].act(enemies2[i].baseState);
		if(enemies2[i].prevState == 2) {
			// The lookup uses the unit type before it is replaced, so the effect matches the form
			// the enemy is leaving.
			byte effect = GameData.nextTable[enemies2[i].unitType][enemies2[i].prevState];
			if(effect != -1) {
				actors.addElement(new Effect());
				((Effect)actors.elementAt(actors.size() - 1)).init(GameData.effectTable[effect][9], 0, enemies2[i].prevX, enemies2[i].prevY, enemies2[i].dirIndex, 0);
				enemies2[i].unitType = GameData.nextUnitType[enemies2[i].unitType];
			}
		}
		if(enemies2[i].category == 9 && enemies2[i].state == 9 && enemies2[i].stepIndex == 12) {
			frameTicks = 10;
		}
		// At the first step of a blocking state the enemy turns toward the player, using damage
		// and range as its left and right edges (the same fields handleInput passes to
		// rectsOverlap as the left and right of a box); if the player is between them, the facing
		// is kept.
		if(enemies2[i].stepIndex == 0 && containsValue(enemies2[i].state, blockingTypes)) {
			if(enemies2[i].damage > player.posX) {
				enemies2[i].dirIndex = 1;
			} else if(enemies2[i].range < player.posX) {
				enemies2[i].dirIndex = 0;
			}
		}
	}
}

private void placePlayerAtSpawn(final int i, final int i2) {
	// Column 8 of the exit row names the edge to arrive on: 0 left, 1 top, 2 right, 3 bottom. Any
	// other value leaves the player where it is.
	switch(GameData.rangeTable[i][i2][8]) {
		case 0:
			player.posX = GameData.rangeTable[i][i2][1];
			// Arrival is centred along the edge; for example top 100 and bottom 160 give y = 130.
			player.posY = GameData.rangeTable[i][i2][2] + (GameData.rangeTable[i][i2][4] - GameData.rangeTable[i][i2][2]) / 2;
			// Each arrival mode lacks the bit that handleInput requires for an exit on that same
			// edge, so the player cannot leave through the edge just arrived on while this mode
			// holds.
			player.moveMode = 2;
			player.dirIndex = 0;
			break;
		case 1:
			player.posX = GameData.rangeTable[i][i2][1] + (GameData.rangeTable[i][i2][3] - GameData.rangeTable[i][i2][1]) / 2;
			player.posY = GameData.rangeTable[i][i2][2];
			player.moveMode = 8;
			break;
		case 2:
			player.posX = GameData.rangeTable[i][i2][3];
			player.posY = GameData.rangeTable[i][i2][2] + (GameData.rangeTable[i][i2][4] - GameData.rangeTable[i][i2][2]) / 2;
			player.moveMode = 1;
			player.dirIndex = 1;
			break;
		case 3:
			player.posX = GameData.rangeTable[i][i2][1] + (GameData.rangeTable[i][i2][3] - GameData.rangeTable[i][i2][1]) / 2;
			player.posY = GameData.rangeTable[i][i2][4];
			player.moveMode = 4;
			break;
	}
}

public boolean isAreaClear() {
	if(enemies2 == null)
		return true;
	for(int i = 0; i < enemies2.length; i++)
		if(enemies2[i].count > 0 && enemies2[i].enabled)
			return false;
	return true;
}

private void handleInput() {
        // Without control no exit is checked, but units are still clamped so scripted movement
        // cannot leave the room bounds.
        if (!hasControl) {
            if (player != null && player.state != 14) {
                keepOutOfBlocks(player);
            }
            if (enemies2 != null) {
                for (int i = 0; i < enemies2.length; i++) {
                    if (enemies2[i].visibleFlag) {
                        keepOutOfBlocks(enemies2[i]);
                    }
                }
            }
            return;
        }
        // Java binds && before ||, so movement is blocked by exitFlag together with hasShield, or
        // by any one of phase2 above 0, holdTime at or below 0, chaining or autoTarget. The next
        // test adds hasShield alone on stages 61 and up.
        if (exitFlag && hasShield || phase2 > 0 || player.holdTime <= 0 || chaining || autoTarget) {
            canMove = false;
        } else if (stageIndex >= 61 && (hasShield || autoTarget)) {
            canMove = false;
        } else {
            canMove = true;
        }
        if (canMove && player.state == 1) {
            for (int j = 0; j < GameData.rangeTable[stageIndex].length; j++) {
                // Rows with a spawn value of -1 or higher are exits; each side needs its own
                // moveMode bit: left 1, top 4, right 2, bottom 8.
                if (GameData.rangeTable[stageIndex][j][5] >= -1) {
                    if (GameData.rangeTable[stageIndex][j][8] == 0 && (player.moveMode & 1) == 0) {
                        continue;
                    }
                    // A top exit is also skipped while handleCursorKey is set and the dialog is
                    // not in state 4.
                    if (GameData.rangeTable[stageIndex][j][8] == 1 && (handleCursorKey && dialogState != 4 || (player.moveMode & 4) == 0)) {
                        continue;
                    }
                    if (GameData.rangeTable[stageIndex][j][8] == 2 && (player.moveMode & 2) == 0) {
                        continue;
                    }
                    if (GameData.rangeTable[stageIndex][j][8] == 3 && (player.moveMode & 8) == 0) {
                        continue;
                    }
                    if (rectsOverlap(player.damage, player.speed, player.range, player.power, GameData.rangeTable[stageIndex][j][1], GameData.rangeTable[stageIndex][j][2], GameData.rangeTable[stageIndex][j][3], GameData.rangeTable[stageIndex][j][4])) {
                        short roomToGo = GameData.rangeTable[stageIndex][j][6];
                        short spawnToGo = GameData.rangeTable[stageIndex][j][5];
                        // A row with both room and spawn set to -1 is an action, not a door:
                        // column 7 picks a mode to start or a table reset, and nothing moves.
                        if (roomToGo == -1 && spawnToGo == -1) {
                            switch (GameData.rangeTable[stageIndex][j][7]) {
                                case 21: // '\025'
                                    startMode(0);
                                    break;
                                case 25: // '\031'
                                    startMode(1);
                                    break;
                                case 26: // '\032'
                                    startMode(2);
                                    break;
                                case 24: // '\030'
                                    resetRandomTables();
                                    break;
                            }
                            return;
                        }
                        // In dialog state 4 a top exit is taken only once: the player is disabled
                        // and the destination is kept in deathTicks, resumeTicks and resetY for
                        // later.
                        if (handleCursorKey && dialogState == 4 && GameData.rangeTable[stageIndex][j][8] == 1) {
                            if (!dialogDone) {
                                dialogDone = true;
                                player.enabled = false;
                                deathTicks = roomToGo;
                                resumeTicks = spawnToGo;
                                resetY = j;
                            }
                        } else if (currentRoom == -1 && cellStates[25] <= 0 && stageIndex < 61) {
                            focusUnit = 82;
                            enterAnim();
                            deathTicks = roomToGo;
                            resumeTicks = spawnToGo;
                        } else if (exitFlag) {
                            // The destination must fall within this room's pair in blockIds; for
                            // example currentRoom 7 checks blockIds[14] to blockIds[15].
                            if (roomToGo >= blockIds[currentRoom * 2] && roomToGo <= blockIds[currentRoom * 2 + 1]) {
                                // Certain room and destination pairs also start a numbered
                                // sequence before the move below.
                                if (currentRoom == 7 && roomToGo == 5) {
                                    setNextState(5, 5);
                                    startSequence(0);
                                } else if (currentRoom == 16 && roomToGo == 43) {
                                    setNextState(5, 5);
                                    startSequence(2);
                                } else if (currentRoom == 25 && roomToGo == 46) {
                                    setNextState(5, 5);
                                    startSequence(4);
                                } else if (currentRoom == 34 && roomToGo == 53) {
                                    setNextState(5, 5);
                                    startSequence(6);
                                } else if (currentRoom == 43 && roomToGo == 47) {
                                    setNextState(5, 5);
                                    startSequence(7);
                                } else if (currentRoom == 52 && roomToGo == 14) {
                                    setNextState(5, 5);
                                    startSequence(9);
                                } else if (currentRoom == 61 && roomToGo == 59) {
                                    setNextState(5, 5);
                                    startSequence(11);
                                } else if (currentRoom == 97 && roomToGo == 128) {
                                    setNextState(5, 5);
                                    startSequence(16);
                                } else if (currentRoom == 106 && roomToGo == 66) {
                                    setNextState(5, 5);
                                    startSequence(17);
                                } else if (currentRoom == 115 && roomToGo == 150) {
                                    setNextState(5, 5);
                                    startSequence(18);
                                } else if (currentRoom == 124 && roomToGo == 150) {
                                    setNextState(5, 5);
                                    startSequence(19);
                                }
                                // If no range matches, selectedRegion keeps its earlier value.
                                for (int k = 0; k < ItemTable.ranges.length; k++) {
                                    if (roomToGo >= ItemTable.ranges[k][0] && roomToGo <= ItemTable.ranges[k][1]) {
                                        selectedRegion = k;
                                        break;
                                    }
                                }

                                // A move across regions goes through state 19 with nextPhase 5;
                                // while currentBlock is -1 it returns without moving. A move
                                // within the region loads the room directly.
                                if (selectedRegion != currentBlock) {
                                    if (currentBlock != -1) {
                                        nextPhase = 5;
                                        maxY = roomToGo;
                                        placePlayerAtSpawn(roomToGo, spawnToGo);
                                        loadLevel(roomToGo);
                                        resetAndFinish();
                                        setNextState(19, 2);
                                    }
                                    return;
                                } else {
                                    placePlayerAtSpawn(roomToGo, spawnToGo);
                                    loadLevel(roomToGo);
                                    resetAndFinish();
                                    return;
                                }
                            }
                            // A destination outside the allowed range only plays an animation and
                            // stores the destination.
                            focusUnit = 83;
                            enterAnim();
                            deathTicks = roomToGo;
                            resumeTicks = spawnToGo;
                        } else {
                            if (stageIndex >= 61) {
                                deathTicks = roomToGo;
                                resumeTicks = spawnToGo;
                                placePlayerAtSpawn(roomToGo, spawnToGo);
                                loadLevel(roomToGo);
                                resetAndFinish();
                            } else {
                                // Rooms 0 to 25 play animation 84 without storing a destination;
                                // rooms above 25 play 85 and store it.
                                if (currentRoom >= 0 && currentRoom <= 25) {
                                    focusUnit = 84;
                                    enterAnim();
                                }
                                if (currentRoom > 25) {
                                    focusUnit = 85;
                                    deathTicks = roomToGo;
                                    resumeTicks = spawnToGo;
                                    enterAnim();
                                }
                            }
                            // The stage and position before the move are kept, so the previous
                            // room and spot can be restored later.
                            savedRoom = stageIndex;
                            savedHpCopy = player.posX;
                            savedIntCopy = player.posY;
                            placePlayerAtSpawn(roomToGo, spawnToGo);
                            nextPhase = 5;
                            maxY = roomToGo;
                            loadLevel(roomToGo);
                            resetAndFinish();
                            setNextState(19, 5);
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
        if (enemies2 != null) {
            for (int l = 0; l < enemies2.length; l++) {
                if (enemies2[l].visibleFlag) {
                    keepOutOfBlocks(enemies2[l]);
                }
            }

        }
    }

    private void keepOutOfBlocks(final Unit unit) {
        // Clamps to the clip rectangle first; the solid check below may then push a unit just past
        // a block edge.
        if (unit.posX < clipLeft) {
            unit.posX = clipLeft;
        }
        if (unit.posY < clipTop) {
            unit.posY = clipTop;
        }
        if (unit.posX > clipRight) {
            unit.posX = clipRight;
        }
        if (unit.posY > clipBottom) {
            unit.posY = clipBottom;
        }
        for (int i = 0; i < actors.size(); i++) {
            final Effect effect = (Effect) actors.elementAt(i);
            // Only running effects with flagB act as solid; restorePosition is called first, and
            // then the unit is pushed out along the axis of its moveMode, with modes 1 and 2
            // horizontal.
            if (effect.flagB && effect.running
                    && inRect(unit.posX, unit.posY, effect.startX,
                            effect.startY, effect.endX, effect.endY)) {
                unit.restorePosition();
                if (unit.moveMode == 1 || unit.moveMode == 2) {
                    if (unit.posX < effect.startX
                            || unit.posX >= effect.startX
                            && unit.posX < effect.endX) {
                        // Any x left of endX moves to startX - 1, and x at or past endX moves to
                        // endX + 1; for example with blocks 100 to 140, x = 120 becomes 99 and x =
                        // 140 becomes 141.
                        unit.posX = effect.startX - 1;
                    }
                    if (unit.posX > effect.endX
                            || unit.posX <= effect.endX
                            && unit.posX > effect.startX) {
                        unit.posX = effect.endX + 1;
                    }
                } else {
                    if (unit.posY < effect.startY
                            || unit.posY >= effect.startY
                            && unit.posY < effect.endY) {
                        unit.posY = effect.startY - 1;
                    }
                    if (unit.posY > effect.endY
                            || unit.posY <= effect.endY
                            && unit.posY > effect.startY) {
                        unit.posY = effect.endY + 1;
                    }
                }
            }
        }

    }

private void updateTurn() {
	if(player == null || enemies2 == null) 
		return;
	resolveAttacks();
}

private void resolveAttacks() {
	// No combat while phase2 is positive or while an exit dialog is pending.
	if(phase2 > 0 || dialogDone) {
		return;
	}
	boolean playerHit = false;
	// These flags are recomputed every call; each latches on the first enemy that sets it.
	altState = false;
	enemyActive = false;
	lockedEnemy = -1;
	int i = -1;
	for(int idx = 0; idx < enemies2.length; idx++) {
		if(!enemies2[idx].enabled || !enemies2[idx].ready)
			continue;
		if(!altState) {
			if(enemies2[idx].locked) {
				byte slot = toSlotIndex(enemies2[idx].state);
				// altState is set when the player's box overlaps the hitbox of a locked enemy,
				// taken from cellTable at the slot for its state and mirrored by direction.
				altState = rectsOverlap(
					player.damage, player.speed, player.range, player.power,
					enemies2[idx].posX + (enemies2[idx].dirIndex == 0 ? cellTable[enemies2[idx].unitType][slot][0] : cellTable[enemies2[idx].unitType][slot][4]), 
					enemies2[idx].posY + cellTable[enemies2[idx].unitType][slot][1], 
					enemies2[idx].posX + (enemies2[idx].dirIndex == 0 ? cellTable[enemies2[idx].unitType][slot][2] : cellTable[enemies2[idx].unitType][slot][5]), 
					enemies2[idx].posY + cellTable[enemies2[idx].unitType][slot][3]
				);
			} else {
				altState = false;
			}
		}
		if(!enemyActive) {
			if(enemies2[idx].visited && enemies2[idx].damage != enemies2[idx].range) {
				// The zone reaches 40 ahead of the player and from 8 above to 10 below; for
				// example posX 200 gives x 200 to 240 when facing direction 0 and 160 to 200 when
				// facing direction 1. lockedEnemy is overwritten by each candidate until one is
				// inside.
				enemyActive = inRect(enemies2[idx].posX, enemies2[idx].posY, player.posX + (player.dirIndex == 0 ? 0 : -40), player.posY - 8, player.posX + (player.dirIndex == 0 ? 40 : 0), player.posY + 10);
				lockedEnemy = idx;
			} else {
				enemyActive = false;
			}
		}
		// Mutual overlap while facing opposite ways, with guard other than 4 and the player not in
		// state 11, is a clash: both sides get reaction 6 effects and the player is set to state
		// 4.
		if(player.state != 11 && spritesOverlap(player, enemies2[idx]) && spritesOverlap(enemies2[idx], player) && enemies2[idx].dirIndex == (player.dirIndex + 1) % 2 && enemies2[idx].guard != 4) {
			// both strike each other head-on: the hits cancel
			if (i == -1 || GameData.priority[enemies2[i].unitType] >= GameData.priority[enemies2[idx].unitType]) {
				i = idx;
			}
			enemies2[idx].facing = 9;
			player.baseState = 4;
			player.act(player.baseState);
			if(stageIndex >= 61 || bestTimes[8] != 0) {
				player.holdTime = player.holdMax;
			}
			playerHit = true;
			spawnEffect(player.unitType, player.state, 6, enemies2[idx].posX, enemies2[idx].posY, enemies2[idx].dirIndex);
			spawnEffect(enemies2[idx].unitType, enemies2[idx].state, 6, player.posX, player.posY, player.dirIndex);
		} else {
			if(spritesOverlap(player, enemies2[idx]) && enemies2[idx].guard != 4) {
				playerHit = true;
				enemies2[idx].facing = hitReaction(player.unitType, player.state);
				enemies2[idx].hurtTimer = 20;
				if (i == -1 || GameData.priority[enemies2[i].unitType] >= GameData.priority[enemies2[idx].unitType]) {
					i = idx;
				}
				if(bonusAwarded && player.unitType == 0) {
					// Damage is attack times 10 for unit type 0 with the bonus, else attack times
					// attackDamage; for example attack 3 and attackDamage 4 take away 12.
					enemies2[idx].holdTime -= player.attack * 10;
				} else {
					enemies2[idx].holdTime -= player.attack * attackDamage;
				}
				// Reaction 18 on an enemy that survives forces it into state 14 at once.
				if(enemies2[idx].facing == 18 && enemies2[idx].holdTime > 0) {
					enemies2[idx].baseState = 14;
					enemies2[idx].act(enemies2[idx].baseState);
				}
				if(enemies2[idx].holdTime <= 0) {
					// A kill pays the defense value of the enemy's category as gold and also
					// queues that amount.
					gold += defenseValues[enemies2[idx].category];
					pushQueue(defenseValues[enemies2[idx].category]);
				}
				spawnEffect(player.unitType, player.state, enemies2[idx].facing == 10 ? 6 : 4, enemies2[idx].posX, enemies2[idx].posY, enemies2[idx].dirIndex);
				if(exitFlag && enemies2[idx].holdTime <= 0) {
					if(achievements[2] && scriptArgs[2] == player.unitType) {
						hasBonus = true;
					} else {
						hasBonus = false;
					}
					// ++hitCounter is evaluated only when the earlier tests in the same condition
					// hold, so each achievement counts only its own matches.
					if(achievements[5] && scriptArgs[5] == enemies2[idx].unitType && ++hitCounter >= scriptValues[5]) {
						levelMode = 2;
					}
					if(achievements[4] && scriptArgs[4] == player.state && ++hitCounter >= scriptValues[4]) {
						levelMode = 2;
					}
					if(achievements[14] && ++hitCounter >= scriptValues[14]) {
						levelMode = 2;
					}
					if(achievements[9] && scriptArgs[9] == enemies2[idx].unitType) {
						levelMode = 3;
					}
					// Achievement 16 keeps the enemy from dying by resetting holdTime to 1.
					if(achievements[16]) {
						enemies2[idx].holdTime = 1;
					}
				}
			}
			if(spritesOverlap(enemies2[idx], player) && player.state != 11) {
				// Here the enemy with the strictly lower category becomes activeIndex.
				if (i == -1 || enemies2[i].category > enemies2[idx].category) {
					i = idx;
				}
				// stateTable is indexed by the enemy state minus 8, so this relies on the enemy
				// being in state 8 or above.
				player.baseState = GameData.stateTable[enemies2[idx].unitType][enemies2[idx].state - 8];
				difficulty3++;
				// Every third hit overrides the reaction with state 6: the counts go 1, 2, then 3,
				// which resets to 0.
				if(difficulty3 > 2) {
					difficulty3 = 0;
					player.baseState = 6;
				}
				player.act(player.baseState);
				// The player is turned to face the attacker, opposite the enemy's direction.
				player.dirIndex = (byte)((enemies2[idx].dirIndex + 1) % 2);
				int enemyState = enemies2[idx].state;
				if(enemyState == 15) {
					int[] bonus = {0, 3, 5};
					// State 15 uses calcDamage with a stage bonus of 0, 3 or 5 picked by
					// difficulty4, so difficulty4 must be 0 to 2.
					player.holdTime -= calcDamage(GameData.attackTable[enemies2[idx].unitType][4], baseStage + bonus[difficulty4], GameData.attackTable[enemies2[idx].unitType][0]);
					calcDamage(GameData.attackTable[player.unitType][3], skillLevels[(idx + 1) * 2], GameData.attackTable[idx][0]);
				} else {
					player.holdTime -= enemies2[idx].attack;
				}
				// On stages 61 and up, or once bestTimes[8] is nonzero, holdTime is refilled after
				// every hit.
				if(stageIndex >= 61 || bestTimes[8] != 0) {
					player.holdTime = player.holdMax;
				}
				spawnEffect(enemies2[idx].unitType, enemies2[idx].state, player.baseState, player.posX, player.posY, player.dirIndex);
				if(exitFlag && achievements[3]) {
					levelMode = 3;
				}
			}
		}
	}
	if(!playerHit)
		return;
	activeIndex = i;
	// After any hit there is a limitTable[difficulty] percent chance to raise one skill value.
	if (nextRandom() % 100 < GameData.limitTable[difficulty]) {
		// The slot is unitType*2+2, or 14 in state 14, with unit types 6 and 7 mapped to 16 and
		// 18; for example unit type 3 gives slot 8. Slots 6 and 12 never grow.
		int slot = player.unitType * 2 + 2;
		if(player.state == 14) slot = 14;
		if(player.unitType * 2 == 12) slot = 16;
		if(player.unitType * 2 == 14) slot = 18;
		if(skillLevels[slot + 1] < GameData.capTable[(slot / 2) * 20 + skillLevels[slot] + 1] && stageIndex < 61 && slot != 12 && slot != 6) {
			skillLevels[slot + 1]++;
		}
	}

}

private void updateTimers() {
    // The count is drained before the units are updated.
    tickStun();
    updateUnits();
}

private void tickStun() {
	if(player == null) return;
	// A count below maxCount means the drain is running; each call lowers it by one and forces
	// base state 2.
	if(player.count < player.maxCount) {
		// This test runs before the decrement, so levelMode 3 is set on a call where the count is
		// already 0 or less.
		if(exitFlag && player.count <= 0) {
			levelMode = 3;
		}
		player.count--;
		player.baseState = 2;
		if(player.count <= 0) {
			if(!isFinalStage) {
				// The current screen is kept in previousMap before switching to screen 36, while
				// the final stage goes to state 10 instead; the input queue is cleared either way.
				previousMap = nextScreen;
				nextScreen = 36;
				subMenuState = 1;
				subMenuOption = 0;
			} else {
				setNextState(10, 0);
			}
			clearInputQueue();
		}
	}
}

}
