package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions: board, deposit, briefing, goal, settlement, board state, ending and credits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one game: each test goes on from the last
public class MissionTest {

    private static GameHarness game;

    /** New game; in the intro pages: travel unlocked, on the base at the board's door. */
    @BeforeClass
    public static void newGame() throws Exception {
        game = GameHarness.start().toMainMenu().newGame();
        GameState s = game.state;
        game.buy(6); // paid "mission travel" unlock, bought through its screen
        s.coins = 1000;
        s.loadLevel(60);
        game.intoPlay();
    }

    /** On the base: missions 0..done-1 marked won, gold set, then the board opened at its door. */
    private GameState board(int done, int gold) throws Exception {
        final GameState s = game.state;
        for (int i = 0; i < done; i++) s.missionWins[i] = 1;
        s.gold = gold;
        s.player.x = 100;
        s.player.y = 140;
        assertTrue(game.waitFor(new GameHarness.Condition() {
            public boolean holds() { return s.hasControl && s.currentDoor >= 0; }
        }, 15000));
        game.press(53);
        assertTrue("board", game.waitForScene(20, 5000));
        return s;
    }

    /** On the board: slides to the area page, moves the cursor and opens the mission's detail. */
    private void choose(final int page, int row) throws Exception {
        final GameState s = game.state;
        while (s.shownBoardPage != page) {
            final int next = s.shownBoardPage + (s.shownBoardPage < page ? 1 : -1);
            game.press(s.shownBoardPage < page ? -4 : -3);
            assertTrue("page slide", game.waitFor(new GameHarness.Condition() {
                public boolean holds() { return s.scrollAnim == 0 && s.shownBoardPage == next; }
            }, 5000));
        }
        while (s.cursorCol != row) game.press(s.cursorCol < row ? -2 : -1);
        game.press(53);
        assertTrue("detail", s.missionDetailOpen);
    }

    /** Walks to the stage's enemy and hits it until the mission's goal ends the fight. */
    private int fight() throws Exception {
        GameState s = game.state;
        long end = System.currentTimeMillis() + 45000;
        while (s.levelMode == 0 && System.currentTimeMillis() < end) {
            int dx = s.enemies[0].x - s.player.x;
            if (Math.abs(dx) < 40) {
                game.press(53);
            } else {
                int key = dx > 0 ? -4 : -3;
                game.canvas.keyPressed(key);
                Thread.sleep(200);
                game.canvas.keyReleased(key);
            }
        }
        return s.levelMode;
    }

    @Test
    public void b_missionTakenWonPaysTheSettlementAndShowsDone() throws Exception {
        GameState s = board(16, 5000); // area 1's boss (mission 16) is open
        assertEquals(1, s.missionStatus[16]);
        assertEquals("area 2 still closed", 0, s.missionStatus[18]);
        choose(1, 7);
        game.press(-4);
        game.press(-4); // hardest of the three difficulties
        assertEquals(2, s.chosenDifficulty);
        game.press(53);
        assertTrue("briefing", game.waitForScene(4, 8000));
        assertEquals(16, s.currentRoom);
        assertEquals("deposit 30% of 2600", 5000 - 780, s.gold);
        game.press(53);
        assertTrue(game.waitForScene(5, 5000));
        assertEquals(39, s.stageIndex);
        assertEquals("goal met", 2, fight());
        int before = s.gold;
        assertTrue("the boss's cutscene", game.waitFor(() -> s.nextScreen == 22, 30000));
        game.paint(); // the area's sheets draw it
        assertTrue("settlement", game.waitForScene(11, 30000));
        int[] w = s.bonusStats;
        assertEquals("deposit back", 780, w[5]);
        assertEquals("difficulty extra", 2600, w[4]);
        assertEquals(w[2] + w[4] + w[5] + w[6], w[7]);
        assertEquals(before + w[7], s.gold);
        game.press(53);
        assertTrue(game.waitForScene(5, 20000));
        assertEquals("back at base", 60, s.stageIndex);
        assertEquals(-1, s.currentRoom);
        board(0, s.gold);
        assertEquals("done", 3, s.missionStatus[16]);
        assertEquals("area 2 opened", 1, s.missionStatus[18]);
        game.press(-7);
        assertTrue(game.waitForScene(5, 5000));
    }

    @Test
    public void a_abandonedMissionKeepsTheDepositAndShortGoldGoesToTheOffer() throws Exception {
        final GameState s = board(16, 5000);
        choose(1, 7);
        game.press(53);
        assertTrue(game.waitForScene(4, 8000));
        game.press(53);
        assertTrue(game.waitForScene(5, 5000));
        Thread.sleep(1000); // the player gets control
        // through the mission's area to its last stage: the help pages open on the way in
        for (int stage = 40; stage <= 43; stage++) {
            game.awaitControl();
            game.calmEnemies();
            final int next = stage;
            game.canvas.keyPressed(-4);
            assertTrue("on " + stage + " alarm " + s.enemiesAlerted, game.waitFor(() -> s.stageIndex == next, 20000));
            game.canvas.keyReleased(-4);
        }
        assertTrue("help pages", game.waitForScene(22, 3000));
        assertEquals(2, s.currentScene);
        game.press(-4);
        assertEquals("next page", 1, s.helpPage);
        game.press(-7);
        assertTrue(game.waitForScene(5, 5000));
        game.awaitControl();
        game.press(51); // '3': return to base, abandoning the mission
        assertTrue(game.waitForScene(34, 5000));
        game.press(-6);
        assertTrue(game.waitForScene(5, 8000));
        assertEquals(60, s.stageIndex);
        assertEquals(-1, s.currentRoom);
        assertEquals("deposit not returned", 4740, s.gold);
        assertEquals("not done", 0, s.missionWins[16]);

        board(0, 100);
        assertEquals("open again", 1, s.missionStatus[16]);
        choose(1, 7);
        game.press(53);
        assertEquals("gold offer", 37, s.nextScreen);
        assertEquals(100, s.gold);
        assertEquals(-1, s.currentRoom);
        game.press(-7);
        assertTrue(game.waitForScene(20, 5000));
        game.press(-7); // closes the detail
        game.press(-7);
        assertTrue(game.waitForScene(5, 5000));
    }

    @Test
    public void c_lastMissionFarAwayPlaysEndingAndCredits() throws Exception {
        GameState s = board(61, 5000);
        choose(6, 7);
        game.press(-3);
        game.press(-3); // easiest
        game.press(53);
        assertTrue("far area asks", game.waitForScene(34, 8000));
        assertEquals("deposit 10% of 7100", 5000 - 710, s.gold);
        game.press(-6);
        assertTrue("briefing", game.waitForScene(4, 8000));
        assertEquals(5000 - 710 - 200, s.gold);
        game.press(53);
        assertTrue(game.waitForScene(5, 5000));
        assertEquals("goal met", 2, fight());
        assertTrue("settlement", game.waitForScene(11, 30000));
        game.press(53);
        assertTrue("ending", game.waitForScene(8, 8000));
        game.press(-7);
        assertTrue("credits", game.waitForScene(9, 5000));
        assertTrue("title", game.waitForScene(15, 10000));
    }
}
