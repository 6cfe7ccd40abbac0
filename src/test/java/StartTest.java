/*
 * Starts a fresh handset, answers the first prompt with the left soft key, and checks that sound
 * is on in memory and in record store A. It then logs each distinct state until state 3, expecting
 * exactly 1, 2, 16, with the canvas shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptLeadsThroughSplashAndLoadingToMainMenu() throws Exception {
        Handset.start();
        Handset.paints();
        Handset.tap(Handset.SOFT_LEFT);
        assertTrue(SolitaireCanvas.soundOn);
        DataInputStream settings = Handset.record("A");
        // The int before the boolean is skipped unread.
        settings.readInt();
        assertTrue(settings.readBoolean());

        List<Integer> states = new ArrayList<>();
        while (SolitaireCanvas.state != 3) {
            // State 3 ends the loop, so it never appears in the logged list.
            if (states.isEmpty() || states.get(states.size() - 1) != SolitaireCanvas.state)
                states.add(SolitaireCanvas.state);
            Handset.waitFor(() -> states.get(states.size() - 1) != SolitaireCanvas.state);
        }
        assertEquals("[1, 2, 16]", states.toString());
        assertSame(Handset.canvas, Handset.display().getCurrent());
        Handset.paints();
    }
}
