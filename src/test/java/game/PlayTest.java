package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.Effect;
import app.engine.GameState;
import app.engine.Unit;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play (scene 5): walking, fighting, pick-ups, exits between stages and the base doors. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static GameHarness game;
    private static GameState s;
    /**
     * Key code currently held down, or 0 for none; hold keeps it, so that at most one arrow is
     * pressed at any moment.
     */
    private static int held;

    @BeforeClass
    public static void newGame() throws Exception {
        game = GameHarness.newGameInPlay();
        s = game.state;
    }

    /**
     * Does nothing when the key is already held, so the polling loops can call it on every pass
     * without sending repeated press events.
     */
    private static void hold(int key) {
        if (held != key) {
            if (held != 0) game.canvas.keyReleased(held);
            if (key != 0) game.canvas.keyPressed(key);
            held = key;
        }
    }

    /** Holds the arrows toward (x, y), then turns to face (0 right, 1 left, -1 any). */
    private static void walkTo(int x, int y, int face) throws Exception {
        // Polls every 30 ms for at most 15 s. For example, from (100, 150) toward (140, 160), dy
        // is 10, so down is held until dy is within 3; then dx is 40, so right is held until dx is
        // within 4; then, if needed, an arrow turns the player to the requested facing.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(30)) {
            int dx = x - s.player.x, dy = y - s.player.y;
            if (Math.abs(dy) > 3) hold(dy < 0 ? -1 : -2);
            else if (Math.abs(dx) > 4) hold(dx < 0 ? -3 : -4);
            else if (face >= 0 && s.player.dirIndex != face) hold(face == 1 ? -3 : -4);
            else break;
        }
        // Releasing the key and waiting lets the movement stop before the caller reads the
        // position.
        hold(0);
        Thread.sleep(200);
    }

    /** Walks up to the live enemy and presses 5 until it is down. */
    private static Unit fight() throws Exception {
        Unit e = null;
        // The target is the last enemy in the array whose aiMode is not 4.
        for (Unit u : s.enemies) if (u.aiMode != 4) e = u;
        for (long end = System.currentTimeMillis() + 25000; e.hitPoints > 0 && System.currentTimeMillis() < end; Thread.sleep(60)) {
            int dx = e.x - s.player.x, dy = e.y - s.player.y;
            // Lines up within 4 px vertically first. It then moves until within 30 px and facing
            // the enemy, where dirIndex 1 means facing left. A mismatch between dx < 0 and facing
            // left holds the arrow toward the enemy, which turns the player. Only then is the
            // arrow released and 5 pressed.
            if (Math.abs(dy) > 4) hold(dy < 0 ? -1 : -2);
            else if (Math.abs(dx) > 30 || (dx < 0) != (s.player.dirIndex == 1)) hold(dx < 0 ? -3 : -4);
            else { hold(0); game.press(53); }
        }
        hold(0);
        return e;
    }

    /** Holds an arrow until the stage changes, recording whether loading (19) showed between. */
    private static boolean exitThrough(int key, int stage) throws Exception {
        // The starting stage is kept so the loop can wait for the stage number to change.
        final int from = s.stageIndex;
        boolean loading = false;
        hold(key);
        // Polling every 5 ms keeps a brief loading screen from being missed, and the |= keeps the
        // flag true once it has been seen.
        for (long end = System.currentTimeMillis() + 15000; s.stageIndex == from && System.currentTimeMillis() < end; Thread.sleep(5)) {
            loading |= s.nextScreen == 19;
        }
        hold(0);
        // The stage number changes before loading shows, so play counts as back only after it.
        for (long end = System.currentTimeMillis() + 1000; !(loading && s.nextScreen == 5) && System.currentTimeMillis() < end; Thread.sleep(5)) {
            // The second loop ends early only when loading was seen and play is back. When no
            // loading appeared, it runs the full second before the stage is checked.
            loading |= s.nextScreen == 19;
        }
        assertEquals(stage, s.stageIndex);
        assertTrue(game.waitForScene(5, 5000));
        return loading;
    }

    @Test
    public void a_walkFightAnEnemyToDeathAndLeaveThroughTheExit() throws Exception {
        assertEquals(61, s.stageIndex);
        Thread.sleep(600);
        int x = s.player.x;
        hold(-4);
        Thread.sleep(600);
        hold(0);
        // 600 ms of the right arrow must move the player more than 20 px.
        assertTrue("walked right", s.player.x > x + 20);
        int gold = s.gold;
        Unit enemy = fight();
        assertTrue("enemy down", enemy.hitPoints <= 0);
        // The reward is looked up in goldRewards by the enemy's category.
        assertEquals("paid", gold + s.goldRewards[enemy.category], s.gold);
        assertTrue("vanishes", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return !enemy.visible;
            }
        }, 5000));
        walkTo(440, 200, -1);
        assertFalse("no loading (19) within the area", exitThrough(-4, 62));
        // previousStageIndex of 61 shows that 62 was entered from 61.
        assertEquals("62 loaded once, from 61", 61, s.previousStageIndex);
        assertTrue("on from the spawn of 62's left exit (10)", s.player.x >= 10 && s.player.x < 60);
        assertEquals(9, s.hudMessage);
        // Draws one frame with the new stage's sheets; any exception thrown while drawing fails
        // the test.
        game.paint();
    }

    @Test
    public void b_pickUpsLieWhereTheStagePutsThemAndAreTaken() throws Exception {
        game.calmEnemies(); // an alarmed enemy would knock the player about
        // The order of the stage's actor list is relied on: the crate is element 0 and the bottle
        // element 1.
        Effect bottle = (Effect) s.actors.elementAt(1), crate = (Effect) s.actors.elementAt(0);
        assertEquals(150, bottle.x);
        // Stands 10 px left of the bottle at x 150, facing right, before pressing 7.
        walkTo(140, 160, 0);
        game.press(55);
        assertTrue("bottle in hand", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.player.unitType == 2;
            }
        }, 3000));
        walkTo(crate.x - 20, crate.y, 0);
        // Low HP makes the food's refill measurable: 100 rises to 500.
        s.player.hitPoints = 100;
        // Strikes at most six times, stopping as soon as a third actor, the dropped food, appears.
        for (int i = 0; i < 6 && s.actors.size() < 3; i++) game.press(53);
        assertTrue("crate broke", s.actors.size() == 3 && crate.effectType == 12);
        final Effect food = (Effect) s.actors.elementAt(2);
        assertTrue("food taken", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return food.effectType == 8;
            }
        }, 3000));
        assertEquals("two fifths refilled", 500, s.player.hitPoints);
        Thread.sleep(300);
        // After a further 300 ms, HP is unchanged, so the food paid only once.
        assertEquals("once, while still standing on it", 500, s.player.hitPoints);
        // The second weapon is read before the swap, so the test can check that it becomes the one
        // in hand.
        final int other = s.player.altKind;
        game.press(57); // '9': swaps the weapons, and the HUD's sparkle plays once
        assertTrue("swapped, sparkle over", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.player.unitType == other && !s.swapSparkle;
            }
        }, 3000));
        game.paint();
    }

    @Test
    public void c_baseDoorsAndActionRowsOpenTheirScreens() throws Exception {
        game.calmEnemies();
        s.player.x = 40;
        // From x 40, holding left returns to 61, again without loading.
        assertFalse(exitThrough(-3, 61));
        game.walkToBase();
        walkTo(100, 140, -1);
        game.press(53);
        assertTrue("mission board", game.waitForScene(20, 5000));
        game.press(-7);
        assertTrue(game.waitForScene(5, 5000));
        // Holding up from the board's door walks into the restaurant's action row.
        hold(-1);
        assertTrue("restaurant", game.waitForScene(21, 5000));
        hold(0);
        game.press(-7);
        assertTrue(game.waitForScene(5, 5000));
    }

    @Test
    public void d_theCarStopsTakesThePlayerAboardAndRidesToTheOtherStop() throws Exception {
        s.currentRoom = 27; // a mission in the far area of stages 17 to 31: travel there
        walkTo(440, 200, -1);
        hold(-4);
        assertTrue(game.waitForScene(30, 8000));
        hold(0);
        // The second 5 answers yes on the travel question shown as scene 30.
        game.press(53);
        game.press(53); // yes
        assertTrue("briefing", game.waitForScene(4, 8000));
        game.press(53);
        assertTrue(game.waitForScene(5, 5000));
        assertEquals(17, s.stageIndex);
        game.calmEnemies();
        walkTo(240, 110, -1);
        assertTrue("the car stops", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.ridePhase == 4;
            }
        }, 30000));
        hold(-1);
        assertTrue("aboard", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.onRide;
            }
        }, 3000));
        hold(0);
        assertTrue("rides off and stops on 31", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.stageIndex == 31 && !s.onRide;
            }
        }, 40000));
        // The player steps off at (240, 100) on stage 31.
        assertEquals("out at the car's stop", 240, s.player.x);
        assertEquals(100, s.player.y);
        game.paint();
    }
}
