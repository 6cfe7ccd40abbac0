import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once a JVM in MicroEmulator's headless host, with the handset's
 * device profile, and plays it through its keys on the emulator's event thread. Tests that extend
 * it start on the main menu.
 */
public abstract class Handset {
    static final int SOFT_LEFT = -202;
    static final int SOFT_RIGHT = -203;

    static SolitaireCanvas canvas;
    // The key codes the handset sends for the arrows and fire.
    static int upKey, downKey, leftKey, rightKey, fireKey;

    @BeforeClass
    public static void startOnMainMenu() throws Exception {
        startToMainMenu();
    }

    /** Leaves the next test on the main menu after a failure. */
    @After
    public void backToMainMenu() throws Exception {
        if (SolitaireCanvas.state != 3 || display().getCurrent() != canvas)
            run(() -> canvas.returnToTitle());
    }

    /** Starts the MIDlet and waits for the sound prompt. */
    static void start() throws Exception {
        Thread host = new Thread(() -> Headless.main(new String[] { "--device",
                "org/microemu/device/default/handset.xml", "--appclassloader", "system", "SolitaireMidlet" }));
        host.setDaemon(true);
        host.start();
        // The canvas's constructor sets state 19 after startApp has asked for the MIDlet's Display;
        // asking for it sooner would race the MIDlet into a Display of its own.
        waitFor(() -> SolitaireMidlet.instance != null && SolitaireCanvas.state == 19);
        waitFor(() -> display().getCurrent() instanceof SolitaireCanvas);
        canvas = (SolitaireCanvas) display().getCurrent();
        upKey = canvas.getKeyCode(Canvas.UP);
        downKey = canvas.getKeyCode(Canvas.DOWN);
        leftKey = canvas.getKeyCode(Canvas.LEFT);
        rightKey = canvas.getKeyCode(Canvas.RIGHT);
        fireKey = canvas.getKeyCode(Canvas.FIRE);
    }

    /** Starts the MIDlet, turns sound on and skips the splash screens to the main menu. */
    static void startToMainMenu() throws Exception {
        start();
        tap(SOFT_LEFT);
        while (SolitaireCanvas.state != 3) {
            run(() -> {
                if (SolitaireCanvas.state != 3) {
                    canvas.keyPressed(fireKey);
                    canvas.keyReleased(fireKey);
                }
            });
            Thread.sleep(50);
        }
    }

    /** Moves the highlight of the main or in-game menu down to the item and selects it. */
    static void choose(int index) throws InterruptedException {
        highlight(index);
        tap(fireKey);
    }

    static void highlight(int index) throws InterruptedException {
        for (int i = 0; i < 8 && SolitaireCanvas.menuIndex != index; i++)
            tap(downKey);
        assertEquals(index, SolitaireCanvas.menuIndex);
    }

    /** From the main menu, deals a game of the type through the game-type list. */
    static void deal(int type) throws InterruptedException {
        choose(1);
        assertEquals(7, SolitaireCanvas.state);
        for (int i = 0; i < 3 && SolitaireCanvas.gameTypeMenuIndex != type; i++)
            tap(downKey);
        tap(fireKey);
        assertEquals(13, SolitaireCanvas.state);
    }

    static void play(int type) throws InterruptedException {
        deal(type);
        tap(fireKey);
        assertEquals(5, SolitaireCanvas.state);
    }

    /** From play, saves and quits to the main menu through the in-game menu. */
    static void quit() throws InterruptedException {
        tap(SOFT_LEFT);
        choose(3);
        assertEquals(3, SolitaireCanvas.state);
    }

    /** Empties every pile, puts the cursor on the first column, then lays out the board. */
    static void board(Runnable layout) throws InterruptedException {
        run(() -> {
            for (int[][] piles : new int[][][] { SolitaireCanvas.tableau, SolitaireCanvas.hiddenCards,
                    SolitaireCanvas.foundations })
                for (int[] pile : piles)
                    Arrays.fill(pile, -1979);
            Arrays.fill(SolitaireCanvas.wastePile, -1979);
            SolitaireCanvas.wastePointer = -1;
            SolitaireCanvas.cursorZone = 0;
            SolitaireCanvas.cursorPile = 0;
            SolitaireCanvas.cursorCard = 0;
            layout.run();
        });
    }

    static void fill(int[] pile, int... cards) {
        Arrays.fill(pile, -1979);
        System.arraycopy(cards, 0, pile, 0, cards.length);
    }

    /** Card ids: rank 0 (ace) to 12 (king), rows 0 to 3 of the card sheet; odd rows are the other colour. */
    static int card(int rank, int row) {
        return row * 13 + rank;
    }

    static int count(int[] pile) {
        int n = 0;
        for (int card : pile)
            if (card != -1979)
                n++;
        return n;
    }

    /** Lays out the board one card from a win: the king of row 3 alone on the first column. */
    static void oneMoveFromWin() throws InterruptedException {
        board(() -> {
            for (int i = 0; i < 52; i++)
                SolitaireCanvas.foundations[i / 13][i % 13] = i;
            SolitaireCanvas.foundations[3][12] = -1979;
            fill(SolitaireCanvas.tableau[0], card(12, 3));
        });
    }

    /** Select twice: sends the card at the cursor to its foundation. */
    static void sendHome() throws InterruptedException {
        tap(fireKey);
        tap(fireKey);
    }

    static Display display() {
        return Display.getDisplay(SolitaireMidlet.instance);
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
        run(() -> {
            if (display().getCurrent() instanceof MenuScreen)
                ((MenuScreen) display().getCurrent()).keyPressed(keyCode);
            else
                canvas.keyPressed(keyCode);
        });
        long frame = SolitaireCanvas.elapsedMs;
        if (SolitaireCanvas.state == 5)
            waitFor(() -> SolitaireCanvas.elapsedMs > frame || SolitaireCanvas.state != 5);
        // Queued behind any change of screen the press made, so the release goes where it would.
        run(() -> {
            if (display().getCurrent() == canvas)
                canvas.keyReleased(keyCode);
        });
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
