import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas and starts its loop on the first startApp. A pause hides
 * the canvas from the game and the next startApp shows it again, as a phone does when a call
 * interrupts it.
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
        } else {
            canvas.showNotify();
        }
    }

    protected final void pauseApp() {
        canvas.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
