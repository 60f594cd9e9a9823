/*
 * Stand-in for the phone's SMS billing service, which is not rebuilt here. It sends nothing and,
 * on its own thread as a real send would, answers every message as not paid through the
 * handler's callback.
 */
package app.framework;

public class Config {

    /** Only code among the tests sets this. */
    static boolean paid = false;

    private final ActionHandler handler;

    public Config(ActionHandler handler) throws ClassNotFoundException {
        this.handler = handler;
    }

    public void open(String url) {
    }

    public void showMessage(final String number, final String text, Object detail) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                handler.setSoundMode(number, text, null, paid);
            }
        }.start();
    }
}
