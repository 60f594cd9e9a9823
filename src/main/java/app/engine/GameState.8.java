/*
 * Runs one battle screen's game loop and loads its data. updateFrame is the per-tick entry: it
 * steps timers and actors, keeps the hero and enemy effect slots in the bullets2 pool, advances
 * live effects and then feeds the action queue. updateUnits runs down enemy hit timers and pays
 * rewards when one expires. buildDrawList gathers the player, visible enemies and phase-B effects
 * into rows sorted by y. The loaders read length-prefixed resources into shared GameData tables
 * through the one dataStream field. loadMapTiles must fill frameGroups before the NPC, effect and
 * prop loaders run, because those split frame indices using frameGroups lengths.
 */
package app.engine;

import app.framework.ActionHandler;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;

public class GameState implements ActionHandler {
  public Callback screen;
  public boolean running = true;
  public int elapsedTicks;
  public int cursor;
  public boolean chaining;
  public int chainCount;
  public int combo;
  public boolean alive;
  public int animPosition;
  public int animSpeed;
  public boolean finished;
  public int[] counts;
  public int selectedItem;
  public final byte primaryMode;
  public final byte secondaryMode;
  public final byte tertiaryMode;
  private VolumeControl volumeControl;
  public Unit player;
  /**
   * Null while no enemies exist; updateUnits and countActiveUnits check for this and then do
   * nothing.
   */
  public Unit[] enemies2;
  private byte[][] frameTable2;
  final byte levelLow;
  final byte levelMid;
  final byte levelHigh;
  final byte levelTop;
  public int pauseTimer;
  /**
   * Shared by every loader in turn and set back to null after each successful read, so only one
   * load can run at a time.
   */
  private InputStream dataStream;
  public boolean altState;
  public boolean enemyActive;
  public int lockedEnemy;
  public int activeIndex;
  private byte[] buffer;
  public int clipWidth;
  public short[][][] cellTable;
  public int coins;
  public int currentStage;
  public int expEarned;
  public byte[][] animFrames;
  public byte animStep;
  public boolean[] visited;
  public int[] targetIds;
  public int[] speedValues;
  public int[] healthValues;
  public byte activeCount2;
  /**
   * Pool of effect slots; an entry whose ended flag is set is free for findFreeEffectSlot to hand
   * out again.
   */
  public Cycler[] bullets2;
  /**
   * Index into bullets2 of the effect shown over the player, or a negative value when none is
   * held; enemyEffectSlot works the same way for the locked enemy.
   */
  public byte heroEffectSlot;
  public byte enemyEffectSlot;
  public byte difficulty;
  public boolean hasShield;
  public boolean menuOpenPrev;
  public byte actionState;
  public byte commandTimer;
  public byte hudDuration;
  /**
   * FIFO of action ids with the head at index 0; -1 marks an empty slot, and updateFrame pops one
   * entry per tick while no actionState is showing.
   */
  public byte[] actionQueue;
  public boolean exitFlag;
  public byte fontSize;
  public byte levelMode;
  public boolean autoTarget;
  public int baseDamage;
  public Vector actors;
  /**
   * The phase and flag index arrays list positions in actors and are rebuilt by buildDrawList only
   * while indexDirty is set.
   */
  public byte[] phaseAIndices;
  public byte[] phaseBIndices;
  public byte[] phaseCIndices;
  public boolean indexDirty;
  public byte[] flagCIndices;
  public byte focusUnit;
  public boolean actionQueued;
  public int frameTicks;
  public int effectSlot;
  public short[] pendingActions;
  public int[][] drawList;

  /**
   * For each enemy whose hit timer count is below maxCount and whose state is not 6, acts once
   * with baseState and counts the timer down by one; on reaching zero it hides the enemy, pays
   * rewards and may step the combo chain.
   */
  private void updateUnits() {
    int i;

    if (enemies2 == null) return;

    for (i = 0; i < enemies2.length; i++) {
      if (enemies2[i].count >= enemies2[i].maxCount || enemies2[i].state == 6) continue;
      if (enemies2[i].state != 2 && enemies2[i].state != 2) {
        enemies2[i].baseState = enemies2[i].state == 6 ? (byte)2 : (byte)2;
      }
      enemies2[i].act(enemies2[i].baseState);
      enemies2[i].count--;
      // Three ticks into a hit, if an action is queued and the focus table row for focusUnit has
      // flag 1 and names this enemy's category, the animation is entered once.
      if (enemies2[i].count == enemies2[i].maxCount - 3 && actionQueued
          && focusUnit >= 0 && focusUnit < GameData.focusTable.length
          && GameData.focusTable[focusUnit][3] == enemies2[i].category
          && GameData.focusTable[focusUnit][2] == 1) {
        enterAnim(); }
      // blink while the hit timer runs down, faster near the end
      if (enemies2[i].count > 8)
        enemies2[i].visible = enemies2[i].count / 4 % 2 == 0;
      else if (enemies2[i].count > 0) {
        enemies2[i].visible = enemies2[i].count / 2 % 2 == 0;
      }

      if (enemies2[i].count == 0) {
        // Only the enemy whose expiry brings chainCount to zero advances the chain; earlier
        // expiries just count it down.
        if (chaining) {
          chainCount--;
          if (chainCount == 0) {
            // combo jumps forward by the table value plus one; for example, with
            // comboTable[cursor][0] equal to 2, combo goes from 0 to 3, and a non-negative entry
            // there keeps the chain going.
            combo += GameData.comboTable[cursor][combo] + 1;
            if (GameData.comboTable[cursor][combo] >= 0) {
              finished = false;
              animSpeed = 0;
              animPosition = 0;
              elapsedTicks = 11;
              setNextState(33, 2);
            } else {
              // A negative entry ends the row: on the last row counts[selectedItem] is cleared and
              // alive is set, otherwise cursor moves to the next row and is stored; either way the
              // game is saved.
              if (cursor == GameData.comboTable.length - 1) {
                counts[selectedItem] = 0;
                elapsedTicks = 30;
                setNextState(33, 2);
                alive = true;
              } else {
                elapsedTicks = 30;
                setNextState(33, 2);
                cursor++;
                counts[selectedItem] = cursor;
              }
              saveGame(); }
          }
        }

        enemies2[i].visible = false;
        // Rewards come from speedValues and GameData.expTable, both indexed by the enemy's
        // category, and difficulty is recomputed after each kill.
        coins += speedValues[enemies2[i].category];
        expEarned += GameData.expTable[enemies2[i].category];
        difficulty = (byte)currentIndex();
        // With autoTarget on, actors move once the expired enemy's row holds no more enemies.
        if (autoTarget && isClear(enemies2[i].row)) {
          moveActors(enemies2[i].row); }

      }

      if (i == activeIndex) activeIndex = -1;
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
    if (indexDirty) {
      phaseAIndices = null;
      phaseBIndices = null;
      phaseCIndices = null;
      flagCIndices = null;
      int phaseACount = 0, phaseBCount = 0, phaseCCount = 0, flagCCount = 0;
      for (k = 0; k < actors.size(); k++) {
        if (((Effect)actors.elementAt(k)).phaseA) phaseACount++;
        if (((Effect)actors.elementAt(k)).phaseB) phaseBCount++;
        if (((Effect)actors.elementAt(k)).phaseC) phaseCCount++;
        if (((Effect)actors.elementAt(k)).flagC) flagCCount++; }

      if (phaseACount > 0) phaseAIndices = new byte[phaseACount];
      if (phaseBCount > 0) phaseBIndices = new byte[phaseBCount];
      if (phaseCCount > 0) phaseCIndices = new byte[phaseCCount];
      if (flagCCount > 0) flagCIndices = new byte[flagCCount];

      int aPos = 0, bPos = 0, cPos = 0, flagPos = 0;
      for (k = 0; k < actors.size(); k++) {
        if (((Effect)actors.elementAt(k)).phaseA) phaseAIndices[aPos++] = (byte)k;
        if (((Effect)actors.elementAt(k)).phaseB) phaseBIndices[bPos++] = (byte)k;
        if (((Effect)actors.elementAt(k)).phaseC) phaseCIndices[cPos++] = (byte)k;
        if (((Effect)actors.elementAt(k)).flagC) flagCIndices[flagPos++] = (byte)k; }

    }

    drawList = null;
    int hasPlayer = 1;
    int visibleEnemies = countActiveUnits();

    int effectCount = (phaseBIndices != null) ? phaseBIndices.length : 0;
    // One row per drawn item; for example, 3 visible enemies and 2 phase-B effects give 6 rows.
    drawList = new int[hasPlayer + visibleEnemies + effectCount][5];

    int z = 0;

    if (hasPlayer != 0) {
      setDrawEntry(z++, player.category, player.state, player.frameIndex, player.unitType,
                   player.posX, player.posY, player.dirIndex, -1,
                   player.prevX, player.prevY, player.stepIndex);
    }

    if (visibleEnemies != 0) {
      for (k = 0; k < enemies2.length; k++) {
        if (!enemies2[k].visible || !enemies2[k].inUse) continue;
        setDrawEntry(z++, enemies2[k].category, enemies2[k].state, enemies2[k].frameIndex,
                     enemies2[k].unitType, enemies2[k].posX, enemies2[k].posY,
                     enemies2[k].dirIndex, -1, enemies2[k].prevX, enemies2[k].prevY, player.stepIndex); }

    }

    if (effectCount != 0) {
      for (k = 0; k < phaseBIndices.length; k++) {
        // Effect rows carry category -10 as a marker and the actor index in the state column, with
        // position taken from the Effect.
        setDrawEntry(z++, -10, phaseBIndices[k], 0, 0, ((Effect)actors.elementAt(phaseBIndices[k])).posX,
                     ((Effect)actors.elementAt(phaseBIndices[k])).posY, 0, 0, 0, 0, 0); }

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
   * Uses the same visible and inUse test as buildDrawList, so the row count it sizes for matches
   * the enemy rows written.
   */
  private int countActiveUnits() {
    int count = 0;
    if (enemies2 != null) {
      for (int i = 0; i < enemies2.length; i++) {
        if (enemies2[i].visible && enemies2[i].inUse) count++;
      }
    }

    return count;
  }

  /**
   * Returns the first ended slot; when none has ended it returns 0, so slot 0 is reinitialised
   * over whatever it held.
   */
  private byte findFreeEffectSlot() {
    for (int i = 0; i < bullets2.length; i++) {
      if (bullets2[i].ended) return (byte)i;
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
   * effects advance, and only when pauseTimer is zero are the HUD timer, action queue, pending
   * actions and scene exit handled.
   */
  private void updateFrame() {
    frameTicks--;

    updateTimer();

    if (actors != null) updateActors();

    // A baseDamage of -1 ends the effect held in effectSlot and releases the slot.
    if (baseDamage == -1 && effectSlot != -1) {
      bullets2[effectSlot].ended = true;
      effectSlot = -1;
    }
    // Fades only when hasShield changes, with the fade direction set by the new value;
    // menuOpenPrev remembers the last value seen.
    if (hasShield != menuOpenPrev) {
      menuOpenPrev = hasShield;
      if (hasShield) {
        setFade(-12, 0); }
      else {
        setFade(0, -12); }
    }

    // The hero effect lives only while altState holds; it is claimed when the player is in state 0
    // and drawn 60 units above the player.
    if (!altState && heroEffectSlot >= 0) {
      if (!bullets2[heroEffectSlot].ended) {
        bullets2[heroEffectSlot].ended = true; }

      heroEffectSlot = -1;
    }
    if (altState && player.state == 0 && heroEffectSlot < 0) {
      heroEffectSlot = (findFreeEffectSlot());
      bullets2[heroEffectSlot].init(2, 0, player.posX, player.posY - 60, -1, 0, 1);
    }

    if (!enemyActive && enemyEffectSlot >= 0) {
      if (!bullets2[enemyEffectSlot].ended) {
        bullets2[enemyEffectSlot].ended = true; }

      enemyEffectSlot = -1;
    }
    // The enemy effect follows enemies2[lockedEnemy], placed 40 units above it, so lockedEnemy
    // must be a valid index while enemyActive is set.
    if (enemyActive && enemyEffectSlot < 0) {
      enemyEffectSlot = (findFreeEffectSlot());
      bullets2[enemyEffectSlot].init(2, 0, enemies2[lockedEnemy].posX, enemies2[lockedEnemy].posY - 40, -1, 0, 1);
    }
    if (bullets2 != null) {
      // activeCount2 is recounted from zero each tick as the number of slots that are live, active
      // and enabled.
      activeCount2 = 0;
      for (int i = 0; i < bullets2.length; i++) {
        if (!bullets2[i].ended && bullets2[i].active && bullets2[i].enabled) {
          bullets2[i].advance();
          activeCount2++;
        }
      }

    }

    if (pauseTimer > 0)
    {
      return;
    }
    if (actionState >= 0) {
      // While an action is showing, commandTimer counts to hudDuration and then clears
      // actionState, except action 28, which stays set.
      if (++commandTimer > hudDuration)
      {
        commandTimer = 0;
        if (actionState != 28) {
          actionState = -1;
        }
      }
    } else if (actionQueue[0] >= 0) {
      handleAction(actionQueue[0]);

      // shift the queue one step forward
      for (int j = 0; j < actionQueue.length - 1; j++) {
        actionQueue[j] = actionQueue[j + 1]; }


      // After the shift the tail is emptied; for example, a queue of 5, 7, -1 handles 5 and
      // becomes 7, -1, -1.
      actionQueue[actionQueue.length - 1] = -1;
    }

    if (pendingActions[0] >= 0) {
      tickQueue();
    }

    if (exitFlag) {
      updateScene();
    }


  }

  /**
   * These four helpers pass ids and value arrays straight on to screen, which must be set before
   * they are called.
   */
  private void runAction(int id) {
    screen.onForInt(id);
  }

  private void playEffect(int id) {
    screen.setMode(id);
  }

  private void applyDelta(int[] values) {
    screen.setValues(values);
  }

  private void applyDeltaAt(int index, int[] values) {
    screen.setPair(index, values);
  }

  /**
   * The resource starts with a big-endian int that counts its own four bytes, then a body; the
   * body starts with a negated row count followed by four shorts per row.
   */
  private void loadMapTiles(int mapId)
  {
    byte[] bArray = new byte[4];
    int l1 = 0;
    DataInputStream dataInputStream = null;
    try {
      dataStream =
          getClass().getResourceAsStream(
              new StringBuffer().append("/data/other/m").append(mapId).append(
              ".data").toString());

      // the first four bytes hold the total size including themselves
      dataStream.read(bArray);
      // Body length is the header value less four; for example, a header of 20 gives a 16-byte
      // body.
      byte[] bArray2 = new byte[
          (new DataInputStream(new ByteArrayInputStream(bArray))
           .
           readInt()) - 4];

      dataStream.read(bArray2);
      dataStream.close();
      dataStream = null;

      dataInputStream = new DataInputStream(new ByteArrayInputStream(bArray2));

      bArray2 = null;
    } catch (Exception _ex) {
      _ex.printStackTrace();
      dataInputStream = null;

      return;
    }

    GameData.frameGroups[mapId] = (short[][]) null;

    int i1 = 0;

    try {

      // The count is stored negated, so -3 yields three rows; an IOException while reading rows is
      // ignored, and rows not yet read stay zero.
      GameData.frameGroups[mapId] = new short[-dataInputStream.readShort()][4];
      for (i1 = 0; i1 < GameData.frameGroups[mapId].length; i1++) {
        for (int j1 = 0; j1 < GameData.frameGroups[mapId][i1].length; j1++) {
          GameData.frameGroups[mapId][i1][j1] = dataInputStream.readShort(); }
      }

    } catch (IOException _ex) {
    }
  }

  /**
   * Reads four sections in order: frame rectangles, hitboxes, animations and sequences, each a
   * negated count followed by shorts; it then fills slotTable, cellTable and buffer for this NPC.
   */
  private void loadNpcData(int npcId) {
    byte[] data = new byte[4];
    int len = 0;
    DataInputStream stream = null;
    try {
      dataStream =
          getClass().getResourceAsStream(
              new StringBuffer().append("/data/npc/").append(GameData.npcNames[npcId]).append(
              ".data").toString());

      dataStream.read(data);
      byte[] buf = new byte[
          (new DataInputStream(new ByteArrayInputStream(data))
           .
           readInt()) - 4];

      dataStream.read(buf);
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
      GameData.npcRects[npcId] = new short[-stream.readShort()][4];
      for (q = 0; q < GameData.npcRects[npcId].length; q++) {
        for (i = 0; i < GameData.npcRects[npcId][q].length; i++) {
          GameData.npcRects[npcId][q][i] = stream.readShort(); }
      }

      GameData.npcHitboxes[npcId] = new short[-stream.readShort()][4];
      for (q = 0; q < GameData.npcHitboxes[npcId].length; q++) {
        for (i = 0; i < GameData.npcHitboxes[npcId][q].length; i++) {
          GameData.npcHitboxes[npcId][q][i] = stream.readShort(); }
      }

      GameData.npcAnims[npcId] = new short[-stream.readShort()][][];

      for (q = 0; q < GameData.npcAnims[npcId].length; q++) {
        GameData.npcAnims[npcId][q] = new short[-stream.readShort()][5];
        for (i = 0; i < GameData.npcAnims[npcId][q].length; i++) {
          for (int m = 0; m < GameData.npcAnims[npcId][q][i].length; m++) {
            GameData.npcAnims[npcId][q][i][m] = stream.readShort(); }

          // turn the global frame index into a group and an index inside it
          for (int k1 = 0; k1 < GameData.groupIndices[npcId].length; k1++) {
            // Column 0 starts as a frame index across all of the NPC's groups; for example, with
            // group lengths 10 and 6, index 13 passes the first group, becomes 3 and stops in the
            // second, so column 4 holds the second group id and column 0 holds 3.
            GameData.npcAnims[npcId][q][i][4] = (short)GameData.groupIndices[npcId][k1];
            if (GameData.npcAnims[npcId][q][i][0] <
                GameData.frameGroups[GameData.npcAnims[npcId][q][i][4]].length)
              break;
            GameData.npcAnims[npcId][q][i][0] -=
                GameData.frameGroups[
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

        GameData.slotMap[npcId][q] = (byte)index;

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
      cellTable[npcId][0] = computeBounds(npcId, 8);
      cellTable[npcId][1] = computeBounds(npcId, 9);
      cellTable[npcId][2] = computeBounds(npcId, 10);
      cellTable[npcId][3] = computeBounds(npcId, 11);
      cellTable[npcId][4] = computeBounds(npcId, 14);

      // Counts which of sequences 8 to 10 are non-empty and takes one off for ids 9 to 18 and 21,
      // so the stored value can be -1.
      int t = 0;
      if (GameData.npcSequences[npcId][8].length != 0) t++;
      if (GameData.npcSequences[npcId][9].length != 0) t++;
      if (GameData.npcSequences[npcId][10].length != 0) t++;
      if (npcId == 21) t--;
      if (npcId == 18) t--;
      if (npcId == 17) t--;
      if (npcId == 16) t--;
      if (npcId == 15) t--;
      if (npcId == 14) t--;
      if (npcId == 13) t--;
      if (npcId == 12) t--;
      if (npcId == 11) t--;
      if (npcId == 10) t--;
      if (npcId == 9) t--;
      buffer[npcId] = (byte)t;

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

    short[] arr = new short[] {
        GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][0][0]][0],
        GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][0][0]][1],
        GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][0][0]][2],
        GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][0][0]][3],
        0, 0};


    // For example, rectangles of -5, -20, 8, 0 and -7, -18, 6, 2 merge to -7, -20, 8, 2, and the
    // mirrored columns become -8 and 7.
    for (int n = 1; n < GameData.npcSequences[npcId][seq].length; n++) {
      if (arr[0] > GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][0]) {
        arr[0] = GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][0]; }

      if (arr[1] > GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][1]) {
        arr[1] = GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][1]; }

      if (arr[2] < GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][2]) {
        arr[2] = GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][2]; }

      if (arr[3] < GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][3]) {
        arr[3] = GameData.npcRects[npcId][GameData.npcSequences[npcId][seq][n][0]][3]; }

    }

    // mirrored horizontal bounds
    arr[4] = (short)-arr[2];
    arr[5] = (short)-arr[0];

    return arr;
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

      dataStream.read(buf);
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

          for (int q = 0; q < GameData.groupIndices[29].length; q++) {
            GameData.effectData[k][m][4] =
                (short)GameData.groupIndices[29][q];
            if (GameData.effectData[k][m][0] <
                GameData.frameGroups[GameData.effectData[k][m][4]].length)
              break;
            GameData.effectData[k][m][0] -=
                GameData.frameGroups[GameData.effectData[k][m][4]].length;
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
   * GameData.groupIndices[30].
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

      dataStream.read(buf);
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

          for (int w = 0; w < GameData.groupIndices[30].length; w++) {
            GameData.propData[i][q][4] =
                (short)GameData.groupIndices[30][w];

            if (GameData.propData[i][q][0] <
                GameData.frameGroups[GameData.propData[i][q][4]].length)
              break;
            GameData.propData[i][q][0] -=
                GameData.frameGroups[GameData.propData[i][q][4]].length;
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
}
