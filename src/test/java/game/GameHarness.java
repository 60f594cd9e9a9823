package game;

import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import app.framework.Config;
import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet inside MicroEmulator without a window, presses keys on its canvas as a
 * player would and waits for the game thread to reach a state.
 */
public class GameHarness {

    public interface Condition {
        boolean holds();
    }

    public final GameCanvas canvas;
    public final GameState state;

    private GameHarness(GameCanvas canvas) {
        this.canvas = canvas;
        this.state = canvas.state;
    }

    public static GameHarness start() throws Exception {
        return launch("memory");
    }

    /** Starts the MIDlet with a file record store in the given folder, kept between launches. */
    public static GameHarness start(File rmsHome) throws Exception {
        Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, rmsHome);
        return launch("file");
    }

    private static GameHarness launch(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        GameMIDlet.instance = null;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "game.GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while ((GameMIDlet.instance == null || GameMIDlet.instance.screen == null
                || GameMIDlet.instance.screen.state == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("MIDlet started", GameMIDlet.instance != null && GameMIDlet.instance.screen != null
                && GameMIDlet.instance.screen.state != null);
        return new GameHarness(GameMIDlet.instance.screen);
    }

    /** A new game played up to its first stage (61) with the player in control, sound off. */
    public static GameHarness newGameInPlay() throws Exception {
        return start().toMainMenu().newGame().intoPlay();
    }

    /** Sound prompt answered off, loading, title, then the main menu. */
    public GameHarness toMainMenu() throws Exception {
        assertTrue("sound prompt", waitForScene(12, 20000));
        press(-7);
        assertTrue("title", waitForScene(15, 30000));
        press(53);
        assertTrue("main menu", waitForScene(2, 5000));
        return this;
    }

    /** From the main menu with the cursor on new game: confirmed with yes, into the intro pages. */
    public GameHarness newGame() throws Exception {
        press(53);
        assertTrue("new game prompt", waitForScene(13, 10000));
        press(-6);
        assertTrue("intro pages", waitForScene(3, 10000));
        return this;
    }

    /** Leaves the intro pages into play and waits until the opening is over and keys move. */
    public GameHarness intoPlay() throws Exception {
        press(-7);
        assertTrue("playing", waitForScene(5, 10000));
        awaitControl();
        return this;
    }

    /** Waits until play shows, its curtain is done and the player stands in control. */
    public void awaitControl() throws Exception {
        assertTrue("player in control", waitFor(new Condition() {
            public boolean holds() {
                return state.nextScreen == 5 && state.fadeStage == 0 && state.hasControl
                        && state.player.state == 0;
            }
        }, 10000));
    }

    /**
     * Puts the stage's enemies out of the way: a stage load's encounter roll, or an enemy seeing
     * the player, may alarm them, and on stages 61 and up an alarm keeps the exits shut.
     */
    public void calmEnemies() {
        for (int i = 0; state.enemies != null && i < state.enemies.length; i++) {
            state.enemies[i].active = false;
        }
    }

    /**
     * From the first stage (61), its enemies calmed, out through its left exit onto base stage
     * 60. Left is held (pressed again should a press be lost) until the stage changes.
     */
    public GameHarness walkToBase() throws Exception {
        assertTrue("on the first stage", state.stageIndex == 61);
        calmEnemies();
        state.player.x = 40;
        for (int i = 0; i < 5 && state.stageIndex == 61; i++) {
            canvas.keyPressed(-3);
            waitFor(new Condition() {
                public boolean holds() {
                    return state.stageIndex != 61;
                }
            }, 4000);
            canvas.keyReleased(-3);
            Thread.sleep(100);
        }
        assertTrue("walked out to the base, stage " + state.stageIndex + " x" + state.player.x,
                state.stageIndex == 60);
        awaitControl();
        return this;
    }

    /** Sets what the billing stand-in answers: test code only, and only for a paid step. */
    public static void setPaid(boolean paid) throws Exception {
        Field f = Config.class.getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    /** Waits until the condition holds; false when it still does not after the given time. */
    public boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits until the game shows the scene and its opening curtain is done, so keys act. */
    public boolean waitForScene(final int scene, long millis) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return state.nextScreen == scene && state.fadeStage == 0;
            }
        }, millis);
    }

    /** Draws the current frame off screen, so a drawing fault throws here. */
    public void paint() {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    /** Presses and releases a key, holding it for a few frames. */
    public void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Buys a paid item through the payment screen (35), as the game opens it, with the billing
     * stand-in answering paid for the length of the purchase only; back then returns to the
     * screen it came from.
     */
    public void buy(final int item) throws Exception {
        setPaid(true);
        try {
            state.moveCount = state.nextScreen;
            state.errorCode = item;
            state.confirmState = 1;
            state.nextScreen = 35;
            press(-6);
            while (state.bestTimes[item] != state.colorPalette[item]) {
                press(-6);
                waitFor(new Condition() {
                    public boolean holds() {
                        return state.direction == 3;
                    }
                }, 3000);
                Thread.sleep(150);
            }
            press(-7);
        } finally {
            setPaid(false);
        }
    }
}
