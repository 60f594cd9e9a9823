/*
 * Drives the arena on one game shared by all tests, started once in toBase, which walks from stage
 * 61 to base stage 60 and buys item 6. Each test works only through key presses and then checks
 * arenaStep, gold and arenaProgress. The tests run in name order because each starts where the one
 * before it ended: c ends on the tier list, and d presses back twice from there. fight() clears a
 * lineup on stage 44 by standing the player next to the first living enemy and pressing fire, and
 * playRound compares each lineup with the BOX0.UFO data file.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import app.engine.Unit;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arena (scene 33) through its door on base stage 60: fees, chains, the final's prize. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {
    private static GameHarness game;
    private static GameState st;
    private static final int FIRE = 53, DOWN = -2, BACK = -7;

    @BeforeClass
    public static void toBase() throws Exception {
        game = GameHarness.newGameInPlay().walkToBase();
        st = game.state;
        game.buy(6); // paid item that opens the base's doors
    }

    /**
     * Returns the first enemy that still has hit points, or null when there are no enemies or all
     * are down; fight() waits whenever this is null.
     */
    private static Unit opponent() {
        for (int i = 0; st.enemies != null && i < st.enemies.length; i++) {
            if (st.enemies[i].hitPoints > 0) {
                return st.enemies[i];
            }
        }
        return null;
    }

    /**
     * Puts the player 25 units left of the foe on the same y with dirIndex 0, so one fire press
     * reaches it.
     */
    private static void hit(Unit foe) throws Exception {
        st.player.x = foe.x - 25;
        st.player.y = foe.y;
        st.player.dirIndex = 0;
        game.press(FIRE);
    }

    private static void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            game.press(code);
        }
    }

    /** From the base: through the door to the tier list (step 2). */
    private static void openTiers() throws Exception {
        // On every poll this moves the player to the centre of each door trigger with id 29. For
        // example {29, 100, 120, 140, 160} gives (120, 140). The wait ends once the game has taken
        // that door as currentDoor while the player is idle and in control.
        game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                for (short[] d : st.doorTriggers) {
                    if (d[0] == 29) {
                        st.player.x = (d[1] + d[3]) / 2;
                        st.player.y = (d[2] + d[4]) / 2;
                    }
                }
                return st.hasControl && st.player.state == 0 && st.currentDoor >= 0
                        && st.doorTriggers[st.currentDoor][0] == 29;
            }
        }, 5000);
        game.press(FIRE);
        assertTrue("arena", game.waitForScene(33, 5000));
        assertEquals("host's welcome", 0, st.arenaStep);
        // From the host's welcome (step 0), two fire presses reach the tier list (step 2).
        key(FIRE, 2);
        assertEquals("tiers", 2, st.arenaStep);
    }

    /** Fights one lineup on the arena stage; returns its first opponent's type. */
    private static int fight() throws Exception {
        // Reads the first enemy's type before any fight. Then it hits at most 60 times, or sleeps
        // 100 ms while no enemy is alive, for as long as play stays on scene 5, and finally
        // expects the arena scene again.
        assertTrue("arena stage", game.waitForScene(5, 8000));
        assertEquals(44, st.stageIndex);
        int type = st.enemies[0].unitType;
        for (int n = 0; n < 60 && st.nextScreen == 5; n++) {
            if (opponent() != null) {
                hit(opponent());
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue(game.waitForScene(33, 5000));
        return type;
    }

    /**
     * BOX0.UFO holds a short row count, then for each row a short length and that many ints. Rows
     * 0 to row are read and the last one is returned, so a row past the end gives the file's final
     * row.
     */
    private static int[] box0Round(int row) throws Exception {
        DataInputStream in = new DataInputStream(GameState.class.getResourceAsStream("/data/num/BOX0.UFO"));
        int[] r = null;
        for (int i = 0, rows = in.readShort(); i < rows && i <= row; i++) {
            r = new int[in.readShort()];
            for (int k = 0; k < r.length; k++) {
                r[k] = in.readInt();
            }
        }
        return r;
    }

    /** Plays the amateur round at the cursor: fee, lineup, every fight, the result page. */
    private static void playRound(int row) throws Exception {
        openTiers();
        game.press(FIRE);
        assertEquals("amateur fee page", 5, st.arenaStep);
        int gold = st.gold;
        game.press(FIRE);
        assertEquals("schedule", 8, st.arenaStep);
        // The amateur fee is 100 and is taken on entering the schedule (step 8).
        assertEquals("fee paid", gold - 100, st.gold);
        // The cursor starts at round 0, so row presses of DOWN select round row.
        key(DOWN, row);
        game.press(FIRE);
        int[] round = box0Round(row);
        // round[c] is a lineup's size and round[c + 1] its first opponent type. The next lineup
        // starts at c + round[c] + 1, and a negative size ends the round. For example, {2, 9, 10,
        // 1, 11, -1} checks lineups at 0 and 3, expecting types 9 and 11.
        for (int c = 0; round[c] >= 0; c += round[c] + 1) {
                assertEquals("lineup", 11, st.arenaStep);
            assertEquals(c, st.arenaRoundStart);
            game.press(FIRE);
            assertEquals("fight " + c + " as BOX0 says", round[c + 1], fight());
        }
        assertEquals("result", 30, st.arenaStep);
    }

    @Test
    public void a_feeStartsTheAmateurChainAndAWonRoundLeadsToTheNext() throws Exception {
        st.gold = 1000;
        playRound(0);
        assertFalse("not the final", st.arenaPrizeDue);
        // Winning round 0 sets the amateur tier's counter, arenaProgress[0], to 1.
        assertArrayEquals("next round open", new int[] {1, 0, 0}, st.arenaProgress);
        game.press(FIRE);
        assertTrue("base", game.waitForScene(5, 8000) && st.stageIndex == 60 && !st.inArenaFight);
    }

    @Test
    public void b_theWonFinalPaysItsPrizeOnce() throws Exception {
        // With eight rounds counted, round 8 is open, and it is the amateur final.
        st.arenaProgress[0] = 8; // the eight earlier rounds won, as round 0 is above
        st.gold = 1000;
        playRound(8);
        assertTrue("final won", st.arenaPrizeDue);
        int gold = st.gold;
        game.press(FIRE);
        assertTrue(game.waitForScene(5, 8000));
        // The 50000 prize is paid when the result page is left, not when it shows. It also opens
        // tier 1, resets the amateur counter and clears the flag.
        assertEquals("prize", gold + 50000, st.gold);
        assertEquals("professional tier unlocked", 1, st.arenaTiersOpen);
        assertEquals(0, st.arenaProgress[0]);
        assertFalse("paid once", st.arenaPrizeDue);
    }

    @Test
    public void c_feesWithoutGoldAndLockedTiersAreRefused() throws Exception {
        openTiers();
        game.press(FIRE);
        // Gold drops below the 100 fee only after the fee page is open, so the paying press opens
        // the money offer (screen 37) and takes nothing.
        st.gold = 99;
        game.press(FIRE);
        assertEquals("money offer", 37, st.nextScreen);
        assertEquals(99, st.gold);
        game.press(BACK);
        assertTrue(game.waitForScene(33, 3000));
        assertEquals(5, st.arenaStep);
        game.press(BACK);
        assertEquals(2, st.arenaStep);
        // Professional after the amateur final still waits for its paid unlock; hero is locked.
        st.arenaTiersOpen = 1;
        key(DOWN, 1);
        key(FIRE, 1);
        // errorCode 5 is the item that test d buys with buy(5).
        assertEquals("paid unlock", 35, st.nextScreen);
        assertEquals(5, st.errorCode);
        game.press(BACK);
        assertTrue(game.waitForScene(33, 3000));
        key(DOWN, 1);
        key(FIRE, 1);
        assertEquals("hero locked", 2, st.arenaStep);
    }

    @Test
    public void d_professionalChainAfterTheUpgradeMenuAndAbandoningIt() throws Exception {
        // Starts from the tier list that c left open; two back presses reach the base.
        key(BACK, 2);
        assertTrue(game.waitForScene(5, 5000));
        game.press(49); // the upgrade menu, which keeps its own value table
        assertTrue(game.waitForScene(27, 5000));
        game.press(BACK);
        assertTrue(game.waitForScene(5, 5000));
        game.buy(5); // professional tier's paid unlock
        st.gold = 1000;
        openTiers();
        key(DOWN, 1);
        key(FIRE, 2);
        assertEquals("professional schedule", 9, st.arenaStep);
        // 1000 less 300 shows the professional fee being paid.
        assertEquals(700, st.gold);
        st.arenaProgress[2] = 2; // hero rounds won count for the hero tier alone
        key(DOWN, 2);
        game.press(FIRE);
        // Round 2 stays closed because only the hero counter, arenaProgress[2], was raised; the
        // professional tier keeps its own counter.
        assertEquals("round 2 not open here", 9, st.arenaStep);
        key(-1, 2);
        key(FIRE, 2);
        assertTrue("fight", game.waitForScene(5, 8000) && st.inArenaFight);
        // Abandoning is reached from status screen 18: two presses of -4 move to the third tab,
        // and fire confirms.
        game.press(-6); // status screen, third tab: abandon the fight
        assertTrue(game.waitForScene(18, 5000));
        key(-4, 2);
        game.press(FIRE);
        assertTrue(game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return st.stageIndex == 60 && st.nextScreen == 5;
            }
        }, 8000));
        assertFalse("chain ended", st.inArenaFight);
        // Abandoning does not refund the 300 fee.
        assertEquals(700, st.gold);
    }
}
