package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up as a player sees it: splash, sound prompt, loading, title, main menu. */
public class StartupTest {

    @Test
    public void splashSoundPromptLoadingTitleAndMainMenu() throws Exception {
        GameHarness game = GameHarness.start();
        assertTrue("splash first", game.waitForScene(0, 5000));
        assertTrue("sound prompt after the splash", game.waitForScene(12, 20000));
        game.press(-6);
        assertTrue("sound on", game.state.firstRun);
        assertEquals(4, game.state.fontSize2);
        assertTrue("title after loading", game.waitForScene(15, 30000));
        game.press(53);
        assertTrue("main menu", game.waitForScene(2, 5000));
    }
}
