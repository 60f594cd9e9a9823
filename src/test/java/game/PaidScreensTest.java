package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import org.junit.Test;

/** The paid SMS screens send through the billing stand-in and grant only what it reports paid. */
public class PaidScreensTest {

    /** New game, then out of the first stage to the base, standing under the weapon shop door. */
    private static GameHarness shop() throws Exception {
        GameHarness game = GameHarness.newGameInPlay().walkToBase();
        game.state.player.x = 160;
        game.state.player.y = 125;
        game.canvas.keyPressed(-1);
        assertTrue("weapon shop", game.waitForScene(25, 5000));
        game.canvas.keyReleased(-1);
        game.press(-6);
        return game;
    }

    /** Sends from the current paid screen and waits for the stand-in's answer. */
    private static void send(GameHarness game) throws Exception {
        final GameState s = game.state;
        game.press(-6);
        assertTrue("answered", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.direction != 1;
            }
        }, 3000));
        Thread.sleep(200);
    }

    @Test
    public void offersSendThroughTheStandInAndGrantOnlyWhenPaid() throws Exception {
        GameHarness game = shop();
        GameState s = game.state;
        s.gold = 0;
        int weapon = s.player.unitType;
        game.press(-2);
        game.press(-2);
        game.press(-6);
        assertTrue("katana needs the unlock", game.waitForScene(35, 3000));
        assertEquals(0, s.errorCode);
        game.press(-6);
        send(game);
        assertEquals("failed", 2, s.direction);
        assertEquals(35, s.nextScreen);
        assertEquals(0, s.bestTimes[0]);
        assertEquals(weapon, s.player.unitType);
        game.press(-7);
        assertTrue("back to the shop", game.waitForScene(25, 3000));

        game.press(-1);
        game.press(-1);
        game.press(-6);
        assertTrue("gold offer when gold is short", game.waitForScene(37, 3000));
        game.press(-6);
        send(game);
        assertEquals(2, s.direction);
        game.press(-2);
        send(game);
        assertEquals(2, s.direction);
        assertEquals(0, s.bestTimes[3]);
        assertEquals("no gold", 0, s.gold);
        game.press(-7);
        assertTrue(game.waitForScene(25, 3000));
        assertEquals(0, s.gold);

        // Paid, the same offer (still on the 10000 gold side) grants its gold once.
        game.press(-6);
        assertTrue(game.waitForScene(37, 3000));
        game.press(-6);
        GameHarness.setPaid(true);
        try {
            send(game);
        } finally {
            GameHarness.setPaid(false);
        }
        assertEquals("paid", 3, s.direction);
        Thread.sleep(500);
        assertEquals("granted once", 10000, s.gold);
        game.press(-7);
        assertTrue(game.waitForScene(25, 3000));
        assertEquals(10000, s.gold);
    }
}
