/*
 * Plays start-up as a player would, through GameHarness key presses and waits on GameState. One
 * test goes from the sound prompt through title, main menu, volume, help and about, and then
 * exits. The other declines sound and checks that music starts only once the volume is raised. The
 * helpers move the main-menu cursor, press a key and wait for its effect, and read or write
 * private GameState fields by reflection. Name order runs the exit test first, and the second test
 * starts a fresh harness.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import javax.microedition.media.control.VolumeControl;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up as a player sees it: splash, sound prompt, loading, title, main menu and its items
 * volume, help, about and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test ends its MIDlet
public class StartupTest {

    @Test
    public void splashSoundPromptLoadingTitleAndMainMenu() throws Exception {
        final GameHarness game = GameHarness.start();
        final GameState s = game.state;
        assertTrue("splash first", game.waitForScene(0, 5000));
        assertTrue("sound prompt after the splash", game.waitForScene(12, 20000));
        // Accepting sound at the prompt starts at volume 4.
        game.press(-6);
        assertTrue("sound on", s.soundOn);
        assertEquals(4, s.volume);
        assertTrue("title after loading", game.waitForScene(15, 30000));
        assertEquals("title music", s.sceneMusic[15], s.currentMusic);
        assertNotNull("music player", field(s, "midiPlayer"));
        assertTrue("logo fly-in ends", game.waitFor(() -> !s.logoAnimating, 10000));
        // Pressing it again restarts the fly-in, seen as animating with an early step count.
        key(game, 51, () -> s.logoAnimating && s.logoSteps[0] < 4, "keypad 3 replays the fly-in");
        game.press(53);
        assertTrue("main menu", game.waitForScene(2, 5000));
        assertFalse("the menu shows the logo in place", s.logoAnimating);

        final int[] level = {-1};
        // The stub stores the last level set, so the test can see what the game passed to the
        // player.
        setField(s, "volumeControl", new VolumeControl() { // MicroEmulator's control keeps no level
            public int setLevel(int l) { return level[0] = l; }
            public int getLevel() { return level[0]; }
            public void setMute(boolean m) { }
            public boolean isMuted() { return false; }
        });
        open(game, 17);
        // The asserted pairs map volume to ten times its value: 5 gives 50, then two presses down
        // give 40 and 30.
        key(game, -4, () -> s.volume == 5 && level[0] == 50, "volume up reaches the player");
        key(game, -3, () -> level[0] == 40, "volume down");
        key(game, -3, () -> level[0] == 30, "volume down");
        game.press(-7);
        assertTrue("volume back to the menu", game.waitForScene(2, 5000));

        open(game, 23);
        int pages = app.engine.GameData.guidePages.length;
        // From page 0, left wraps to the last page.
        key(game, -3, () -> s.guideIndex == pages - 1, "help pages wrap");
        // From the last page, right wraps back to 0.
        key(game, -4, () -> s.guideIndex == 0, "next help page");
        game.press(-7);
        assertTrue("help back to the menu", game.waitForScene(2, 5000));

        open(game, 16);
        game.press(-7);
        assertTrue("about back to the menu", game.waitForScene(2, 5000));
        game.press(-7);
        // A second back leaves the menu for the title, and 53 re-enters it.
        assertTrue("right soft back to the title", game.waitForScene(15, 5000));
        game.press(53);
        assertTrue(game.waitForScene(2, 5000));

        // Only selects the exit item; -6 confirms it, and the MIDlet's static instance clears.
        select(game, 38);
        game.press(-6);
        assertTrue("exit ends the MIDlet", game.waitFor(() -> GameMIDlet.instance == null, 5000));
    }

    @Test
    public void withSoundOffNothingPlaysUntilTheVolumeIsRaised() throws Exception {
        GameHarness game = GameHarness.start();
        GameState s = game.state;
        assertTrue(game.waitForScene(12, 20000));
        // Declining sound goes straight to loading.
        key(game, -7, () -> s.nextScreen == 1, "sound off starts loading");
        assertFalse("sound off", s.soundOn);
        assertTrue(game.waitForScene(15, 30000));
        game.press(53);
        assertTrue(game.waitForScene(2, 5000));
        assertNull("no music with sound off", field(s, "midiPlayer"));
        // -1 means no music is playing.
        assertEquals(-1, s.currentMusic);
        open(game, 17);
        // Lowering from 0 keeps sound off.
        game.press(-3);
        assertFalse("level 0 stays off", s.soundOn);
        key(game, -4, () -> s.soundOn, "raising from 0 turns sound on");
        // Raising the volume also starts the current screen's music.
        assertEquals("volume screen music", s.sceneMusic[17], s.currentMusic);
        assertNotNull(field(s, "midiPlayer"));
    }

    /** Moves the menu cursor with right to the item leading to the scene, and confirms with 5. */
    private static void open(GameHarness game, int scene) throws Exception {
        select(game, scene);
        game.press(53);
        assertTrue("menu item " + scene, game.waitForScene(scene, 5000));
    }

    private static void select(GameHarness game, int item) throws Exception {
        byte[] items = (byte[]) field(game.state, "mainMenuItems");
        // Presses right at most once per item until the cursor's item matches, so a missing item
        // ends the loop and fails the final assert instead of spinning forever.
        for (int i = 0; i < items.length && items[game.state.mainMenuIndex] != item; i++) {
            final byte from = game.state.mainMenuIndex;
            // Waits for the cursor to move so the next press is not lost to a lagging game thread.
            key(game, -4, () -> game.state.mainMenuIndex != from, "menu cursor moves");
        }
        assertEquals(item, items[game.state.mainMenuIndex]);
    }

    /** Presses the key and waits (the game thread may lag under load) until its effect shows. */
    private static void key(GameHarness game, int code, GameHarness.Condition effect, String what)
            throws Exception {
        game.press(code);
        // Fails with the given message if the effect has not shown within 3 seconds.
        assertTrue(what, game.waitFor(effect, 3000));
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks the field up on GameState itself, so only GameState fields, private ones included,
        // can be read.
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
