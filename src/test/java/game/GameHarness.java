package game;

import app.engine.GameState;
import app.framework.Config;
import java.lang.reflect.Field;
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
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while ((GameMIDlet.instance == null || GameMIDlet.instance.screen == null
                || GameMIDlet.instance.screen.state == null) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new GameHarness(GameMIDlet.instance.screen);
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
        Field paid = Config.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(null, true);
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
            paid.setBoolean(null, false);
        }
    }
}
