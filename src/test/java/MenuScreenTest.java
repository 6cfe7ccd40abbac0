import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high-score screen, opened from the main menu and after a ranking win; the table with its seeds first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreenTest extends Handset {
    @Test
    public void highScoreTableOpensFromMainMenuAndLeftSoftKeyGoesBack() throws Exception {
        choose(4);
        assertEquals(0, SolitaireCanvas.state);
        assertTrue(display().getCurrent() instanceof MenuScreen);
        assertEquals("[5000, 3500, 2000, 1000, 500]", canvas.highScoreValues.toString());
        paints();
        tap(SOFT_LEFT);
        assertEquals(3, SolitaireCanvas.state);
        assertSame(canvas, display().getCurrent());
    }

    /** Wins a one-pass game whose score ranks and answers fire on the win screen. */
    private static int rankingWin(long elapsedMs) throws Exception {
        play(2);
        oneMoveFromWin();
        run(() -> {
            SolitaireCanvas.score = 0;
            SolitaireCanvas.elapsedMs = elapsedMs;
        });
        sendHome();
        waitForState(15);
        int score = SolitaireCanvas.score;
        tap(fireKey);
        assertTrue(display().getCurrent() instanceof MenuScreen);
        paints();
        return score;
    }

    /** Store B's records as "name score", in any order. */
    private static List<String> storedScores() throws Exception {
        List<String> scores = new ArrayList<>();
        RecordStore store = RecordStore.openRecordStore("B", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            scores.add(in.readUTF() + " " + in.readInt());
        }
        store.closeRecordStore();
        return scores;
    }

    @Test
    public void rankingWinEntersNameIntoTableAndStore() throws Exception {
        int score = rankingWin(0);
        // a, b, then the letter below b, which the left soft key deletes again.
        tap(Canvas.KEY_NUM5);
        tap(Canvas.KEY_NUM6);
        tap(fireKey);
        tap(downKey);
        tap(Canvas.KEY_NUM5);
        tap(SOFT_LEFT);
        tap(SOFT_RIGHT);
        paints();
        assertEquals("ab", canvas.highScoreNames.elementAt(0));
        assertEquals(score, canvas.highScoreValues.elementAt(0));
        assertEquals(5, canvas.highScoreValues.size());
        List<String> stored = storedScores();
        assertEquals(5, stored.size());
        assertTrue(stored.contains("ab " + score));
        tap(SOFT_LEFT);
        assertEquals(3, SolitaireCanvas.state);

        // About 2000 s played: a score just over 2000 ranks fourth; an empty name is saved as "player".
        int fourth = rankingWin(2000000);
        tap(SOFT_RIGHT);
        assertEquals("player", canvas.highScoreNames.elementAt(3));
        assertEquals("[" + score + ", 5000, 3500, " + fourth + ", 2000]", canvas.highScoreValues.toString());
        tap(SOFT_LEFT);

        SolitaireCanvas[] restarted = new SolitaireCanvas[1];
        run(() -> {
            restarted[0] = new SolitaireCanvas();
            SolitaireCanvas.state = 3;
        });
        assertEquals(canvas.highScoreNames, restarted[0].highScoreNames);
        assertEquals(canvas.highScoreValues, restarted[0].highScoreValues);
    }
}
