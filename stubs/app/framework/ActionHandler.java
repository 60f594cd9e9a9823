/*
 * Stand-in for the SMS billing library's callback interface, which is not rebuilt here: the game
 * state implements it and the billing stand-in (Config) calls it when a send has finished.
 */
package app.framework;

/**
 * Receives the result of a paid SMS that Config sent.
 */
public interface ActionHandler {

    /**
     * Called once a send has finished; ok is true when the message went out and was paid.
     */
    void setSoundMode(String number, String text, String detail, boolean ok);
}
