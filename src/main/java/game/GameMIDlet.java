package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class of game
 */
public class GameMIDlet extends MIDlet {

    static GameMIDlet instance;

    /**
     * The canvas, on which graphics will be drawn.
     */
    GameCanvas screen;

    public String palNum;

    public GameMIDlet() {
        // capture ourself
        instance = this;

        // This is null when the descriptor and manifest have no palnum attribute.
        palNum = getAppProperty("palnum");

        // create canvas
        screen = new GameCanvas(instance);


        // set canvas as display
        Display.getDisplay(this).setCurrent(screen);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Destroys the MIDlet and notifies the platform that it has ended
     */
    public static void exit() {
        instance.destroyApp(true);
        // notifyDestroyed does not call destroyApp itself, so exit calls destroyApp first to run
        // any cleanup.
        instance.notifyDestroyed();
        // A second call to exit throws NullPointerException.
        instance = null;

    }
}
