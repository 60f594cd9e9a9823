/*
 * Each test starts the MIDlet with a file record store in a fresh temporary folder. launch fills
 * the game and state fields that every helper uses. The first test saves by quitting to the title,
 * reads record 1 of the "UFO" store directly, ends the MIDlet, then relaunches on the same folder
 * and continues. It then starts a new game to see the defaults come back. The second test covers
 * continue with no saved record, the new-game confirmation and the wrapping of the intro pages.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** New game, intro pages, saving on quit and continuing after the emulator was left. */
public class SaveTest {

    /**
     * JUnit makes a new instance for each test method, so these are set anew by each test's
     * launch.
     */
    private GameHarness game;
    private GameState state;

    @Test
    public void newGameQuitLeaveAndContinue() throws Exception {
        File home = launchFresh();
        game.newGame().intoPlay();
        state.gold = 777; // given between frames: only the save is the job here
        state.player.hitPoints = 600;
        // Holding right for 1.5 s moves the player off the start x of 98 before the position is
        // saved.
        game.canvas.keyPressed(-4);
        Thread.sleep(1500);
        game.canvas.keyReleased(-4);
        Thread.sleep(300);
        int x = state.player.x;
        int y = state.player.y;
        assertTrue("walked", x > 98);
        state.stageIndex = 3; // saved on a stage of the first region, which no sheet of 61 serves
        quitToTitle();
        // Opening with false does not create the store, so this fails unless the quit wrote it.
        RecordStore store = RecordStore.openRecordStore("UFO", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("one length for each array", 1238, data.length);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(data));
        // DataInputStream reads the first two 4-byte ints of the record: HP, then gold.
        assertEquals("HP saved on quit", 600, record.readInt());
        assertEquals("gold saved on quit", 777, record.readInt());
        leave();

        launch(home);
        // With a record present, the cursor starts on continue (1), not on new game (0) as in
        // launchFresh.
        assertEquals("cursor on continue", 1, state.mainMenuIndex);
        game.press(-6);
        assertTrue("resumed", game.waitForScene(5, 10000));
        assertEquals(777, state.gold);
        assertEquals(600, state.player.hitPoints);
        assertEquals(3, state.stageIndex);
        // The exact position is restored, not the stage's spawn point.
        assertEquals(x, state.player.x);
        assertEquals(y, state.player.y);
        game.paint(); // its sheets were loaded

        quitToTitle();
        game.press(53);
        assertTrue(game.waitForScene(2, 5000));
        // Left moves the cursor from continue (1) to new game (0).
        game.press(-3); // new game
        game.newGame().intoPlay();
        assertEquals("defaults", 500, state.gold);
        assertEquals(61, state.stageIndex);
        assertEquals(98, state.player.x);
        assertEquals(148, state.player.y);
        // A new game restores all the defaults, and its HP exceeds the 600 that was saved.
        assertTrue(state.player.hitPoints > 600);
    }

    @Test
    public void continueWithoutSaveAndConfirmChoices() throws Exception {
        launchFresh();
        game.press(-4); // continue
        game.press(-6);
        assertTrue("hint to choose a new start", state.newGameHint);
        Thread.sleep(1500);
        // After 1.5 s the screen is still the main menu (2): continue does nothing without a
        // record.
        assertEquals("stays in the main menu", 2, state.nextScreen);
        assertFalse(state.caseFlag);
        game.press(-3);
        game.press(-6); // new game
        assertTrue(game.waitForScene(13, 10000));
        // Right moves the confirmation to "no" (1); left below moves it back to "yes" (0).
        game.press(-4); // "no"
        assertEquals(1, state.restartChoice);
        game.press(-6);
        assertTrue("no returns to the main menu", game.waitForScene(2, 5000));
        game.press(53);
        assertTrue(game.waitForScene(13, 10000));
        game.press(-7);
        assertTrue("back returns to the main menu", game.waitForScene(2, 5000));
        game.press(53);
        assertTrue(game.waitForScene(13, 10000));
        game.press(-3); // back on "yes"
        assertEquals(0, state.restartChoice);
        game.press(-6);
        assertTrue(game.waitForScene(3, 10000));
        int last = state.lastHelpPage;
        assertTrue(last > 0);
        game.press(-3);
        // The help pages wrap at both ends: left from page 0 goes to lastHelpPage, and right from
        // there goes back to 0.
        assertEquals("left from the first page wraps", last, state.helpPage);
        game.press(-4);
        assertEquals("right from the last page wraps", 0, state.helpPage);
    }

    private File launchFresh() throws Exception {
        // A temporary file name is reserved, deleted, then made a folder, so each launch gets an
        // empty store directory.
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        launch(home);
        assertEquals("no record: cursor on new game", 0, state.mainMenuIndex);
        return home;
    }

    /** Starts the MIDlet with a file record store in the given folder, up to the main menu. */
    private void launch(File home) throws Exception {
        game = GameHarness.start(home).toMainMenu();
        state = game.state;
    }

    /** From the title: main menu, exit item (the last), and the MIDlet ends. */
    private void leave() throws Exception {
        game.press(53);
        assertTrue(game.waitForScene(2, 5000));
        // Index 5 is the exit item, reached by pressing right.
        while (state.mainMenuIndex != 5) {
            game.press(-4);
        }
        game.press(-6);
        // GameMIDlet.instance becoming null shows that the MIDlet ended.
        assertTrue("emulator left", game.waitFor(() -> GameMIDlet.instance == null, 5000));
    }

    private void quitToTitle() throws Exception {
        game.press(-7);
        assertTrue("in-game menu", game.waitForScene(6, 5000));
        // Up moves from the menu's starting entry to quit.
        game.press(-1); // quit is the last entry
        game.press(-6);
        assertTrue("title", game.waitForScene(15, 10000));
    }
}
