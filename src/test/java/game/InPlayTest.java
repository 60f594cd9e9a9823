package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import org.junit.BeforeClass;
import org.junit.Test;

/** In play: dialogues, cutscenes, map, in-game menu, status, pause and the return prompt. */
public class InPlayTest {

    private static GameHarness game;
    private static GameState state;

    @Test
    public void mapMenuStatusPauseAndReturnPrompt() throws Exception {
        toPrologue();
        key(48, 14); // keypad 0: map
        assertEquals("area grid on the prologue stage", 1, state.mapOverlay);
        key(-7, 5);
        key(-7, 6); // in-game menu
        game.press(-2);
        key(-6, 17); // volume
        key(-7, 6);
        key(-7, 5);
        game.buy(6); // the status screen is behind the paid unlock
        key(-6, 18);
        game.press(-4);
        assertEquals(1, state.infoTab);
        key(-7, 5);
        game.canvas.hideNotify();
        assertEquals(7, state.nextScreen);
        key(53, 5);
        game.walkToBase();
        key(51, 34); // keypad 3: return prompt, no mission
        state.player.x = 200;
        key(53, 5);
        assertEquals(60, state.stageIndex);
        assertTrue("at the base spawn", state.player.x <= 60);
        // too little gold for the far mission area: the gold offer
        state.gold = 150;
        state.currentRoom = 30;
        state.player.x = 100;
        state.player.y = 140;
        key(53, 34);
        game.press(53);
        assertEquals(34, state.nextScreen);
        assertEquals(150, state.gold);
        key(53, 37);
        key(-7, 34);
        key(-7, 5);
        state.currentRoom = -1;
    }

    @Test
    public void dialoguesAndCutscenes() throws Exception {
        toPrologue();
        game.walkToBase();
        // the NPC talks two lines, then play resumes
        state.player.x = 340;
        state.player.y = 140;
        key(53, 30);
        assertEquals(5, state.dialogLine);
        game.press(53);
        assertEquals(6, state.dialogLine);
        key(53, 5);
        key(53, 30); // and talks again after a finished dialogue
        assertTrue(state.dialogId >= 35 && state.dialogId < 40);
        game.press(53);
        key(53, 5);
        // leaving the base before any progress: the blocking notice
        walk(-4, 30);
        key(-7, 5);
        assertEquals(60, state.stageIndex);
        // a far mission asks whether to go to its area: yes travels there, no walks on
        state.currentRoom = 30;
        walk(-4, 30);
        assertEquals(85, state.dialogId);
        game.press(-4);
        game.press(-3);
        assertEquals(0, state.idleKind);
        game.press(53);
        key(53, 4); // the mission's briefing
        key(53, 5);
        assertEquals(state.roomStages[60], state.stageIndex);
        key(51, 34); // return to the base, giving up the mission
        key(53, 5);
        assertEquals(-1, state.currentRoom);
        assertEquals(60, state.stageIndex);
        state.currentRoom = 30;
        state.player.x = 449;
        walk(-4, 30);
        game.press(-4);
        assertEquals(1, state.idleKind);
        game.press(53);
        key(53, 5);
        assertEquals(61, state.stageIndex);
        // story cutscene at the end of the prologue: actors walk, a timed line, then play
        state.currentRoom = -1;
        state.sceneTicks = 1000;
        state.stageIndex = 67;
        assertTrue(game.waitFor(() -> state.nextScreen == 22, 3000));
        int startX = state.cutsceneActors[0].x;
        assertTrue("timed line", game.waitForScene(30, 3000));
        assertTrue(state.cutsceneActors[0].x > startX);
        game.press(53);
        key(53, 22);
        assertTrue("back in play when the actors arrive", game.waitForScene(5, 5000));
        assertTrue(state.cutsceneActors[1].finished);
        assertEquals(60, state.stageIndex);
    }

    @BeforeClass
    public static void startPlay() throws Exception {
        game = GameHarness.newGameInPlay();
        state = game.state;
    }

    /** Back on the prologue stage through its left exit from the base. */
    private void toPrologue() throws Exception {
        if (state.stageIndex == 60) {
            state.player.x = 449;
            state.missionWins[25] = 1; // the street is open
            walk(-4, 60);
            state.missionWins[25] = 0;
        }
        assertEquals(61, state.stageIndex);
    }

    /** Holds a direction until the scene changes. */
    private void walk(int code, final int scene) throws Exception {
        final int from = state.nextScreen;
        game.canvas.keyPressed(code);
        assertTrue("walk " + state.nextScreen + " x" + state.player.x + " ctl" + state.hasControl + " hp" + state.player.hitPoints + " seq" + state.inSequence, game.waitFor(() -> state.nextScreen != from, 8000));
        game.canvas.keyReleased(code);
        assertTrue("scene " + scene, game.waitForScene(scene == 60 ? 5 : scene, 8000));
        assertTrue(game.waitFor(() -> state.nextScreen != 5 || state.hasControl, 5000));
    }

    private void key(int code, int scene) throws Exception {
        game.press(code);
        assertTrue("scene " + scene, game.waitForScene(scene, 5000));
        assertTrue(game.waitFor(() -> state.nextScreen != 5 || state.hasControl, 5000));
    }
}
