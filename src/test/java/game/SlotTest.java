/*
 * Drives the slot machine scene through key presses and checks its gold, outcome and rules-page
 * state. The class setup walks the player from the base stage into the machine once, then the
 * three tests run in name order on the same static game. Each test starts where the previous one
 * left the menu cursor and bet index. spinAndCheck derives the expected outcome from the stopped
 * middle row and checks the gold change as a multiple of the bet.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.GameData;
import app.engine.GameState;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Slot machine (scene 24) behind its action row on base stage 60: bets, spins, payouts, rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotTest {
    private static GameHarness game;
    private static GameState st;
    /**
     * Key codes passed to press; the negative ones are the directional and back keys.
     */
    private static final int FIRE = 53, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7;
    /**
     * Indexed by st.betIndex, so index 2 is the 5000 bet that test c relies on.
     */
    private static final int[] BETS = {200, 1000, 5000};

    @BeforeClass
    public static void toSlots() throws Exception {
        game = GameHarness.newGameInPlay().walkToBase();
        st = game.state;
        // Walk up into the slot machine's row {.., x1, y1, x2, y2, .., .., 24, ..}.
        for (short[] row : GameData.mapExits[60]) {
            // If several exit rows lead to scene 24, the last one wins.
            if (row[7] == 24) {
                st.player.x = (row[1] + row[3]) / 2;
                // Stands 15 below the row's lower edge, centred across it, so holding UP walks
                // into it.
                st.player.y = row[4] + 15;
            }
        }
        game.canvas.keyPressed(UP);
        assertTrue("slot machine", game.waitForScene(24, 5000));
        game.canvas.keyReleased(UP);
    }

    /** Spins at the chosen bet and checks gold moved by what the stopped middle row pays. */
    private static void spinAndCheck() throws Exception {
        int bet = BETS[st.betIndex];
        // Read before FIRE so the check measures only this spin's gold change.
        int gold = st.gold;
        game.press(FIRE);
        assertTrue("spinning", st.slotSpinning);
        assertTrue("stopped", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !st.slotSpinning;
            }
        }, 25000));
        int[] row = st.reelSymbols[3];
        int zeros = 0;
        for (int s : row) {
            zeros += s == 0 ? 1 : 0;
        }
        // Two zeros gives 1, three zeros gives 2, three 2s gives 3, three 1s gives 5, and anything
        // else gives 4, so outcome 0 never occurs.
        int outcome = zeros == 2 ? 1 : zeros == 3 ? 2 : row[0] == 2 && row[1] == 2 && row[2] == 2 ? 3
                : row[0] == 1 && row[1] == 1 && row[2] == 1 ? 5 : 4;
        // Multipliers by outcome: wins pay 2, 3 or 5 times the bet, 4 loses the bet and 5 loses
        // twice it; e.g. outcome 5 at 5000 takes 100000 to 90000.
        int[] pays = {0, 2, 3, 5, -1, -2};
        assertEquals("shown outcome", outcome, st.slotOutcome);
        assertEquals("outcome " + outcome + " at bet " + bet, gold + pays[outcome] * bet, st.gold);
        // Only the three paying outcomes blink.
        if (outcome <= 3) {
            assertTrue("a win blinks", st.winBlinkTicks > 0);
        }
    }

    @Test
    public void a_spinsPayWhatTheShownOutcomeSays() throws Exception {
        st.gold = 100000;
        st.arenaTiersOpen = 2; // arena tiers already open: spinning must not touch them
        // The cursor starts on the bets, so this first FIRE only moves it to the spin row.
        game.press(FIRE); // from the bets to the rows (spin)
        spinAndCheck();
        game.press(UP);
        game.press(RIGHT);
        // UP, RIGHT, DOWN steps the bet from index 0 to 1; test b repeats it to reach 2.
        game.press(DOWN);
        assertEquals(1, st.betIndex);
        spinAndCheck();
        assertEquals(2, st.arenaTiersOpen);
    }

    @Test
    public void b_threeOfTheThirdSymbolPaysFiveTimes() throws Exception {
        game.press(UP);
        game.press(RIGHT);
        game.press(DOWN);
        assertEquals(2, st.betIndex);
        // Every nextInt call returns 12, so the result is fixed.
        st.random = new Random() { // a roll of 12 at the 5000 bet is outcome 3
            public int nextInt() {
                return 12;
            }
        };
        st.gold = 100000;
        spinAndCheck();
        assertEquals(3, st.slotOutcome);
        // 100000 plus 5 × 5000.
        assertEquals(125000, st.gold);
        // Restores real randomness so test c's spin-free checks are not affected.
        st.random = new Random();
    }

    @Test
    public void c_noSpinWithoutTheGoldRulesScrollAndLeave() throws Exception {
        // One below the 5000 bet still selected from test b.
        st.gold = 4999;
        game.press(FIRE);
        assertEquals("money offer", 37, st.nextScreen);
        assertFalse(st.slotSpinning);
        assertEquals(4999, st.gold);
        game.press(BACK);
        assertTrue(game.waitForScene(24, 3000));
        game.press(RIGHT);
        game.press(RIGHT);
        game.press(FIRE);
        assertTrue("rules page", st.slotRulesShown);
        game.press(DOWN);
        // Each scroll step moves the rules page by 35.
        assertEquals(-35, st.slotRulesScroll);
        game.press(UP);
        assertEquals(0, st.slotRulesScroll);
        game.press(BACK);
        assertFalse(st.slotRulesShown);
        game.press(LEFT);
        game.press(FIRE);
        // Leaving costs nothing; gold stays where test c set it.
        assertTrue("leave to play", game.waitForScene(5, 5000));
        assertEquals(4999, st.gold);
    }
}
