import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it holds the one SolitaireCanvas and hands the canvas its
 * Display through instance.
 */
public final class SolitaireMidlet extends MIDlet {
    public static SolitaireMidlet instance;

    private SolitaireCanvas canvas = null;

    public SolitaireMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            // MicroEmulator runs the first displayable's showNotify before it is current, so a blank one goes first.
            Display.getDisplay(this).setCurrent(new Form(""));
            canvas = new SolitaireCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        if (canvas != null)
            canvas.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null)
            canvas.stopMusic();
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
