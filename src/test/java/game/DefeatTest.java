/*
 * Kills the player on one shared game by setting hitPoints to 0 and lets the game's own death path
 * run, driven by keys. That path is the revive offer (scene 36), where -6 asks for a revive and -7
 * declines, then the robbed screen (scene 10), and finally a respawn on base stage 60 after -7.
 * The tests do not fix their order, so each sets its own gold and puts back the flags it changes:
 * isFinalStage, missionWins[25] and the billing answer.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import org.junit.BeforeClass;
import org.junit.Test;

/** Defeat in play: the revive offer, the robbed screen and the respawn at the base. */
public class DefeatTest {

    private static GameHarness game;

    @BeforeClass
    public static void play() throws Exception {
        game = GameHarness.newGameInPlay();
    }

    /** Lets the player's HP run out between frames; the code's own death path does the rest. */
    private static void loseAllHp() throws Exception {
        // Waits for play and a few frames so that setting HP to 0 lands between frames of a
        // running stage.
        assertTrue(game.waitForScene(5, 10000));
        Thread.sleep(300);
        game.state.player.hitPoints = 0;
    }

    @Test
    public void defeatOffersReviveThenRobsOnceAndRespawnsAtBase() throws Exception {
        final GameState s = game.state;
        s.gold = 1000;
        // A weapon form is set so the test can check that the respawn keeps it.
        s.player.unitType = 2;
        loseAllHp();
        assertTrue("revive offer", game.waitForScene(36, 10000));

        game.press(-6);
        assertTrue("sending", s.direction == 1 || s.direction == 2);
        assertTrue("refused", game.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return s.direction == 2;
            }
        }, 3000));
        Thread.sleep(300);
        assertEquals("no revive granted", 0, s.bestTimes[8]);
        assertEquals(0, s.player.hitPoints);
        assertEquals(36, s.nextScreen);

        game.press(-7);
        assertTrue("robbed screen", game.waitForScene(10, 5000));
        // Gold is taken only when the robbed screen is left with -7; fire (53) and -1 leave it
        // unchanged.
        assertEquals("nothing taken before leaving", 1000, s.gold);
        game.press(53);
        game.press(-1);
        assertEquals("other keys take nothing", 1000, s.gold);
        game.press(-7);
        assertTrue("back at the base", game.waitForScene(5, 10000));
        assertEquals(60, s.stageIndex);
        // A tenth of 1000 is 100, leaving 900. The check after 1.5 s shows that nothing more is
        // taken later.
        assertEquals("a tenth taken, once", 900, s.gold);
        assertEquals("weapon kept", 2, s.player.unitType);
        assertEquals("HP restored", s.player.maxHitPoints, s.player.hitPoints);
        Thread.sleep(1500);
        assertEquals(5, s.nextScreen);
        assertEquals(900, s.gold);
    }

    @Test
    public void paidReviveNeedsBothMessagesAndResumesPlayWithoutRobbery() throws Exception {
        final GameState s = game.state;
        s.gold = 1000;
        loseAllHp();
        assertTrue(game.waitForScene(36, 10000));
        GameHarness.setPaid(true);
        try {
            game.press(-6);
            assertTrue(game.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    // The first paid message only brings bestTimes[8] to 1 and leaves HP at 0; the
                    // second one restores full HP.
                    return s.bestTimes[8] == 1;
                }
            }, 3000));
            Thread.sleep(300);
            assertEquals("one of two messages revives nothing", 0, s.player.hitPoints);
            game.press(-6);
            assertTrue(game.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return s.player.hitPoints > 0;
                }
            }, 3000));
        } finally {
            GameHarness.setPaid(false);
        }
        assertEquals(s.player.maxHitPoints, s.player.hitPoints);
        game.press(-7);
        assertTrue("play resumes", game.waitForScene(5, 3000));
        Thread.sleep(500);
        // A paid revive skips the robbed screen, so gold stays at 1000.
        assertEquals(1000, s.gold);
        assertEquals(5, s.nextScreen);
    }

    @Test
    public void defeatInTheArenaFinalGoesStraightToTheRobbedScreen() throws Exception {
        GameState s = game.state;
        s.gold = 500;
        // isFinalStage skips the revive offer, so defeat leads straight to the robbed screen.
        s.isFinalStage = true;
        s.missionWins[25] = 1; // a positive state 25 makes a respawn 50 HP
        try {
            loseAllHp();
            assertTrue(game.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return game.state.nextScreen != 5;
                }
            }, 10000));
            assertTrue("no revive offer", s.nextScreen != 36);
            assertTrue("robbed", game.waitForScene(10, 5000));
        } finally {
            s.isFinalStage = false;
        }
        game.press(-7);
        assertTrue(game.waitForScene(5, 10000));
        // A tenth of 500 is 50, leaving 450.
        assertEquals(450, s.gold);
        assertEquals("respawned weaker", 50, s.player.hitPoints);
        s.missionWins[25] = 0;
    }
}
