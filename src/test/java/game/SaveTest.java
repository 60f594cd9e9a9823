package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/** New game, intro pages, saving on quit and continuing after the emulator was left. */
public class SaveTest {

    private GameState state;
    private GameCanvas canvas;

    @Test
    public void newGameQuitLeaveAndContinue() throws Exception {
        File home = launchFresh();
        press(53); // new game
        assertTrue("confirm", waitScene(13, 10000));
        press(-6); // yes
        assertTrue("intro pages", waitScene(3, 10000));
        press(-7);
        assertTrue("play", waitScene(5, 10000));
        state.gold = 777; // given between frames: only the save is the job here
        state.player.holdTime = 600;
        canvas.keyPressed(-4);
        Thread.sleep(1500);
        canvas.keyReleased(-4);
        Thread.sleep(300);
        int x = state.player.x;
        int y = state.player.y;
        assertTrue("walked", x > 98);
        quitToTitle();
        RecordStore store = RecordStore.openRecordStore("UFO", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("one length for each array", 1238, data.length);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(data));
        assertEquals("HP saved on quit", 600, record.readInt());
        assertEquals("gold saved on quit", 777, record.readInt());
        leave();

        launch(home);
        assertEquals("cursor on continue", 1, state.mode);
        press(-6);
        assertTrue("resumed", waitScene(5, 10000));
        assertEquals(777, state.gold);
        assertEquals(600, state.player.holdTime);
        assertEquals(61, state.stageIndex);
        assertEquals(x, state.player.x);
        assertEquals(y, state.player.y);

        quitToTitle();
        press(53);
        assertTrue(waitScene(2, 5000));
        press(-3); // new game
        press(-6);
        assertTrue(waitScene(13, 10000));
        press(-6);
        assertTrue(waitScene(3, 10000));
        press(-7);
        assertTrue(waitScene(5, 10000));
        assertEquals("defaults", 500, state.gold);
        assertEquals(61, state.stageIndex);
        assertEquals(98, state.player.x);
        assertEquals(148, state.player.y);
        assertTrue(state.player.holdTime > 600);
    }

    @Test
    public void continueWithoutSaveAndConfirmChoices() throws Exception {
        launchFresh();
        press(-4); // continue
        press(-6);
        assertTrue("hint to choose a new start", state.confirmPending);
        Thread.sleep(1500);
        assertEquals("stays in the main menu", 2, state.nextScreen);
        assertFalse(state.caseFlag);
        press(-3);
        press(-6); // new game
        assertTrue(waitScene(13, 10000));
        press(-4); // "no"
        assertEquals(1, state.bytesRead);
        press(-6);
        assertTrue("no returns to the main menu", waitScene(2, 5000));
        press(53);
        assertTrue(waitScene(13, 10000));
        press(-7);
        assertTrue("back returns to the main menu", waitScene(2, 5000));
        press(53);
        assertTrue(waitScene(13, 10000));
        press(-3); // back on "yes"
        assertEquals(0, state.bytesRead);
        press(-6);
        assertTrue(waitScene(3, 10000));
        int last = state.menuCount;
        assertTrue(last > 0);
        press(-3);
        assertEquals("left from the first page wraps", last, state.menuIndex2);
        press(-4);
        assertEquals("right from the last page wraps", 0, state.menuIndex2);
    }

    private File launchFresh() throws Exception {
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        launch(home);
        assertEquals("no record: cursor on new game", 0, state.mode);
        return home;
    }

    /** Starts the MIDlet with a file record store in the given folder, up to the main menu. */
    private void launch(File home) throws Exception {
        Field f = Config.class.getDeclaredField("meHome");
        f.setAccessible(true);
        f.set(null, home);
        GameMIDlet.instance = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "game.GameMIDlet"});
        assertTrue(waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameMIDlet.instance != null && GameMIDlet.instance.screen != null
                        && GameMIDlet.instance.screen.state != null;
            }
        }, 30000));
        canvas = GameMIDlet.instance.screen;
        state = canvas.state;
        assertTrue(waitScene(12, 20000));
        press(-7); // sound off
        assertTrue(waitScene(15, 30000));
        press(53);
        assertTrue(waitScene(2, 5000));
    }

    /** From the title: main menu, exit item (the last), and the MIDlet ends. */
    private void leave() throws Exception {
        press(53);
        assertTrue(waitScene(2, 5000));
        while (state.mode != 5) {
            press(-4);
        }
        press(-6);
        assertTrue("emulator left", waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return GameMIDlet.instance == null;
            }
        }, 5000));
    }

    private void quitToTitle() throws Exception {
        press(-7);
        assertTrue("in-game menu", waitScene(6, 5000));
        press(-1); // quit is the last entry
        press(-6);
        assertTrue("title", waitScene(15, 10000));
    }

    private boolean waitFor(GameHarness.Condition c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private boolean waitScene(final int scene, long ms) throws InterruptedException {
        return waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return state.nextScreen == scene && state.fadeStage == 0;
            }
        }, ms);
    }

    private void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }
}
