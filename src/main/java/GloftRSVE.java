import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas and starts its loop on the first startApp.
 */
public final class GloftRSVE extends MIDlet {
    public static GloftRSVE midlet;
    public static GloftRSVE instance;
    public static GameCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            midlet = instance = this;
            canvas = new GameCanvas();
            canvas.startGame();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
