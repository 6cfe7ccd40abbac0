import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once a JVM in MicroEmulator's headless host, with the handset's
 * device profile, and plays it through its keys on the emulator's event thread.
 */
final class Handset {
    static final int SOFT_LEFT = -202;
    static final int SOFT_RIGHT = -203;

    static SolitaireCanvas canvas;

    private Handset() {
    }

    /** Starts the MIDlet and waits for the sound prompt. */
    static void start() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] { "--device",
                "org/microemu/device/default/handset.xml", "--appclassloader", "system", "SolitaireMidlet" }));
        host.setDaemon(true);
        host.start();
        waitFor(() -> SolitaireMidlet.instance != null && display().getCurrent() instanceof SolitaireCanvas);
        canvas = (SolitaireCanvas) display().getCurrent();
        waitForState(19);
    }

    /** Starts the MIDlet, turns sound on and skips the splash screens to the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        tap(SOFT_LEFT);
        while (SolitaireCanvas.state != 3) {
            tap(key(Canvas.FIRE));
            Thread.sleep(50);
        }
    }

    static Display display() {
        return Display.getDisplay(SolitaireMidlet.instance);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Runs the action on the event thread, between frames, and waits for it. */
    static void run(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue("event thread stalled", done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Presses and releases a key on the current screen. In play the key is held until the frame
     * loop has read it, as a player's press lasts longer than a frame.
     */
    static void tap(int keyCode) throws InterruptedException {
        boolean menu = display().getCurrent() instanceof MenuScreen;
        run(() -> {
            if (menu)
                ((MenuScreen) display().getCurrent()).keyPressed(keyCode);
            else
                canvas.keyPressed(keyCode);
        });
        long frame = SolitaireCanvas.elapsedMs;
        if (SolitaireCanvas.state == 5)
            waitFor(() -> SolitaireCanvas.elapsedMs > frame || SolitaireCanvas.state != 5);
        if (!menu)
            run(() -> canvas.keyReleased(keyCode));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out; state " + SolitaireCanvas.state);
            Thread.sleep(10);
        }
    }

    static void waitForState(int state) throws InterruptedException {
        waitFor(() -> SolitaireCanvas.state == state);
    }

    /** Paints the current screen off-screen, so a missing text or image fails the test. */
    static void paints() throws InterruptedException {
        Throwable[] error = new Throwable[1];
        run(() -> {
            try {
                Image image = Image.createImage(176, 206);
                if (display().getCurrent() instanceof MenuScreen)
                    ((MenuScreen) display().getCurrent()).paint(image.getGraphics());
                else
                    canvas.paint(image.getGraphics());
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        if (error[0] != null)
            throw new AssertionError("paint failed in state " + SolitaireCanvas.state, error[0]);
    }

    /** The first record of a record store, or null when there is none. */
    static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }
}
