/*
 * Plays the game from the main menu through Handset's key taps and checks the canvas's static
 * fields after each step: dealing, stock turns, moves and undo, scoring, the in-game menu, save
 * and continue, settings and help. Tests that need a position lay it out with board and fill on
 * the event thread before pressing keys. Every test ends on the main menu, as all share one
 * running MIDlet and its static state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The game's jobs, played from the main menu through the keys; each test ends on the main menu. */
public class GameTest extends Handset {
    @Test
    public void newGameDealsEachTypeAndWaitsForFire() throws Exception {
        for (int type = 0; type < 3; type++) {
            deal(type);
            assertEquals(type, SolitaireCanvas.gameType);
            Set<Integer> cards = new HashSet<>();
            for (int p = 0; p < 7; p++) {
                // Column p shows one card and holds p hidden ones in hiddenCards[p - 1], so 7
                // face-up, 21 hidden and 24 stock cards make 52.
                assertEquals(1, count(SolitaireCanvas.tableau[p]));
                assertEquals(p, p == 0 ? 0 : count(SolitaireCanvas.hiddenCards[p - 1]));
                // Every slot is scanned and the set merges duplicates, so a card dealt twice
                // leaves fewer than 52.
                for (int c = 0; c < 20; c++)
                    cards.add(SolitaireCanvas.tableau[p][c]);
                if (p > 0)
                    for (int c = 0; c < 6; c++)
                        cards.add(SolitaireCanvas.hiddenCards[p - 1][c]);
            }
            assertEquals(24, count(SolitaireCanvas.wastePile));
            for (int c = 0; c < 24; c++)
                cards.add(SolitaireCanvas.wastePile[c]);
            // Drops the value count skips, leaving only card ids.
            cards.remove(-1979);
            assertEquals(52, cards.size());
            paints();
            tap(fireKey);
            // The deal waits in state 13 until fire starts play in state 5.
            assertEquals(5, SolitaireCanvas.state);
            quit();
        }
    }

    @Test
    public void stockTurnsDrawCountCardsAndTurnsOverButInOnePass() throws Exception {
        for (int type = 0; type < 3; type++) {
            play(type);
            tap(upKey);
            assertEquals(1, SolitaireCanvas.cursorZone);
            tap(fireKey);
            // One turn leaves the pointer at index 2 in draw three (type 1) and at 0 otherwise.
            assertEquals(type == 1 ? 2 : 0, SolitaireCanvas.wastePointer);
            run(() -> SolitaireCanvas.wastePointer = 23);
            tap(fireKey);
            // From the last of 24 cards, types 0 and 1 turn over to -1, while the one-pass type 2
            // stays at 23.
            assertEquals(type < 2 ? -1 : 23, SolitaireCanvas.wastePointer);
            // Undo puts the pointer back where the turn found it.
            waitFor(() -> !SolitaireCanvas.selecting);
            tap(Canvas.KEY_NUM0);
            assertEquals(23, SolitaireCanvas.wastePointer);
            quit();
        }
    }

    @Test
    public void cardsAndRunsMoveByTheRulesAndZeroUndoesOnce() throws Exception {
        play(0);
        int[][] tableau = SolitaireCanvas.tableau;
        // Rank 0 is the ace: ranks 7, 8, 9 and 3 alternate rows 0 and 1 on columns 0 to 3, the ace
        // of row 2 is on column 4, and column 5 has rank 1 of row 2 under the ace of row 1.
        board(() -> {
            fill(tableau[0], card(7, 0));
            fill(tableau[1], card(8, 1));
            fill(tableau[2], card(9, 0));
            fill(tableau[3], card(3, 1));
            fill(tableau[4], card(0, 2));
            fill(tableau[5], card(1, 2), card(0, 1));
        });
        // A card onto a column one rank higher of the other colour.
        tap(fireKey);
        tap(rightKey);
        tap(fireKey);
        // Rank 7 of row 0 went onto rank 8 of row 1, one higher and the other colour.
        assertEquals(0, count(tableau[0]));
        assertEquals(card(7, 0), tableau[1][1]);
        // The run under the cursor's card moves with it.
        tap(upKey);
        // Raising the cursor to the rank 8 takes both cards as a run onto the rank 9 of row 0.
        tap(fireKey);
        tap(rightKey);
        tap(fireKey);
        assertEquals(0, count(tableau[1]));
        assertArrayEquals(new int[] { card(9, 0), card(8, 1), card(7, 0) },
                new int[] { tableau[2][0], tableau[2][1], tableau[2][2] });
        // An illegal drop goes back, and the cursor with it.
        tap(fireKey);
        tap(rightKey);
        tap(fireKey);
        // A run headed by a rank 9 cannot go onto a rank 3, so both columns keep their counts.
        assertEquals(3, count(tableau[2]));
        assertEquals(1, count(tableau[3]));
        assertEquals(2, SolitaireCanvas.cursorPile);
        // A run taken away and dropped back on its own column keeps its order.
        tap(upKey);
        tap(fireKey);
        tap(rightKey);
        tap(leftKey);
        tap(fireKey);
        assertArrayEquals(new int[] { card(9, 0), card(8, 1), card(7, 0), -1979 },
                new int[] { tableau[2][0], tableau[2][1], tableau[2][2], tableau[2][3] });
        // An ace onto the foundation of its row.
        tap(rightKey);
        tap(rightKey);
        tap(fireKey);
        tap(upKey);
        // From column 4's ace, up reaches zone 5 and fire puts the ace on foundation 2, its own
        // row's.
        assertEquals(5, SolitaireCanvas.cursorZone);
        tap(fireKey);
        assertEquals(card(0, 2), SolitaireCanvas.foundations[2][0]);
        assertEquals(0, count(tableau[4]));
        // A run does not go onto a foundation that takes its first card.
        tap(downKey);
        // Column 5's first card would fit foundation 2 on its ace, but as a two-card run it is
        // refused.
        tap(rightKey);
        tap(upKey);
        tap(fireKey);
        tap(downKey);
        assertEquals(5, SolitaireCanvas.cursorZone);
        tap(fireKey);
        assertArrayEquals(new int[] { card(1, 2), card(0, 1) }, new int[] { tableau[5][0], tableau[5][1] });
        assertEquals(1, count(SolitaireCanvas.foundations[2]));
        // 0 takes back the last move only.
        tap(Canvas.KEY_NUM0);
        // The first 0 returns the ace to column 4; the second undoes nothing more, as column 2
        // keeps its run.
        tap(Canvas.KEY_NUM0);
        assertEquals(card(0, 2), tableau[4][0]);
        assertEquals(0, count(SolitaireCanvas.foundations[2]));
        assertEquals(3, count(tableau[2]));
        quit();
    }

    @Test
    public void kingFromFoundationGoesOntoEmptyColumnAndEmptyColumnsLeaveTheCursorWhereItIs() throws Exception {
        play(0);
        // Every column empty, the stock not: stepping along the columns comes back to the first.
        board(() -> fill(SolitaireCanvas.wastePile, card(5, 1)));
        // With no column holding a card, right from column 0 comes back to it.
        tap(rightKey);
        assertEquals(0, SolitaireCanvas.cursorPile);
        board(() -> {
            for (int rank = 0; rank < 13; rank++)
                SolitaireCanvas.foundations[0][rank] = card(rank, 0);
            fill(SolitaireCanvas.tableau[0], card(5, 1));
        });
        tap(upKey);
        tap(rightKey);
        tap(rightKey);
        tap(fireKey);
        tap(downKey);
        tap(rightKey);
        // cursorCard -1 marks an empty column; fire drops the king there and foundation 0 keeps
        // twelve.
        assertEquals(-1, SolitaireCanvas.cursorCard);
        tap(fireKey);
        assertEquals(card(12, 0), SolitaireCanvas.tableau[1][0]);
        assertEquals(12, count(SolitaireCanvas.foundations[0]));
        quit();
    }

    @Test
    public void selectTwiceSendsCardHomeAndHiddenCardTurnsUpButWasteCardStaysOffColumns() throws Exception {
        play(0);
        board(() -> {
            fill(SolitaireCanvas.foundations[0], card(0, 0));
            fill(SolitaireCanvas.tableau[0], card(1, 0));
            fill(SolitaireCanvas.hiddenCards[0], card(5, 1), card(6, 2));
            fill(SolitaireCanvas.wastePile, card(5, 3));
            SolitaireCanvas.wastePointer = 0;
        });
        sendHome();
        assertEquals(card(1, 0), SolitaireCanvas.foundations[0][1]);
        assertEquals(0, count(SolitaireCanvas.tableau[0]));
        tap(rightKey);
        // Column 1 has no face-up card but two hidden ones; fire turns up the last, card(6, 2).
        assertEquals(1, SolitaireCanvas.cursorPile);
        tap(fireKey);
        assertEquals(card(6, 2), SolitaireCanvas.tableau[1][0]);
        assertEquals(1, count(SolitaireCanvas.hiddenCards[0]));
        // A waste card with no foundation to go to stays on the waste, not on the column last visited.
        waitFor(() -> !SolitaireCanvas.selecting);
        tap(upKey);
        tap(rightKey);
        assertEquals(2, SolitaireCanvas.cursorZone);
        sendHome();
        // Foundation 3 is empty and the card is a rank 5, not an ace, so it has nowhere to go.
        assertEquals(card(5, 3), SolitaireCanvas.wastePile[0]);
        assertEquals(0, SolitaireCanvas.wastePointer);
        assertEquals(1, count(SolitaireCanvas.tableau[1]));
        quit();
    }

    @Test
    public void drawThreeAndOnePassScoreTheirMoves() throws Exception {
        for (int type = 1; type < 3; type++) {
            play(type);
            board(() -> {
                fill(SolitaireCanvas.foundations[0], card(0, 0));
                fill(SolitaireCanvas.tableau[0], card(1, 0));
                fill(SolitaireCanvas.hiddenCards[0], card(5, 1));
                fill(SolitaireCanvas.tableau[2], card(2, 1));
                SolitaireCanvas.score = 0;
                // A far-off mark keeps the ten-second charge out of these steps until it is set to
                // 10 below.
                SolitaireCanvas.bonusSecond = 1000;
            });
            // Onto a foundation: 10 in both.
            sendHome();
            assertEquals(10, SolitaireCanvas.score);
            // A hidden card turned up: 5 in draw three only.
            tap(rightKey);
            tap(fireKey);
            waitFor(() -> !SolitaireCanvas.selecting);
            int turned = type == 1 ? 5 : 0;
            assertEquals(10 + turned, SolitaireCanvas.score);
            // Back from a foundation onto a column: -10 in both.
            tap(upKey);
            tap(rightKey);
            tap(rightKey);
            // Zone 3 holds foundation 0's top card; it goes onto the rank 2 on column 2, so 10 +
            // turned - 10 leaves turned.
            assertEquals(3, SolitaireCanvas.cursorZone);
            tap(fireKey);
            tap(downKey);
            tap(rightKey);
            tap(fireKey);
            assertEquals(card(1, 0), SolitaireCanvas.tableau[2][1]);
            assertEquals(turned, SolitaireCanvas.score);
            // Every ten seconds: -2 in draw three only.
            run(() -> {
                // Passing ten seconds moves the mark to 20 and charges 2 in draw three, 5 to 3;
                // one pass stays 0.
                SolitaireCanvas.elapsedMs = 9960;
                SolitaireCanvas.bonusSecond = 10;
            });
            waitFor(() -> SolitaireCanvas.bonusSecond == 20);
            assertEquals(type == 1 ? 3 : 0, SolitaireCanvas.score);
            quit();
        }
    }

    @Test
    public void winAddsTimeBonusAndFireReturnsToMainMenuWhenScoreDoesNotRank() throws Exception {
        play(1);
        oneMoveFromWin();
        run(() -> {
            SolitaireCanvas.score = -3000;
            SolitaireCanvas.elapsedMs = 100000;
        });
        sendHome();
        waitForState(15);
        // Win adds 10 for the last card plus the seconds left of 3000: at 100000 ms that is -3000
        // + 10 + 2900 = -90. elapsedMs is read again since the clock runs on.
        assertEquals(-3000 + 10 + (3000000 - SolitaireCanvas.elapsedMs) / 1000, SolitaireCanvas.score);
        paints();
        tap(fireKey);
        // With the score not ranking, fire goes straight to state 3 and no MenuScreen is shown.
        assertEquals(3, SolitaireCanvas.state);
        assertSame(canvas, display().getCurrent());
    }

    @Test
    public void inGameMenuResumesRestartsOpensSettingsAndSavesForContinueInANewRun() throws Exception {
        play(1);
        tap(SOFT_RIGHT);
        assertEquals(17, SolitaireCanvas.state);
        paints();
        choose(0);
        assertEquals(5, SolitaireCanvas.state);
        assertFalse(SolitaireCanvas.selecting);

        run(() -> SolitaireCanvas.score = 77);
        tap(SOFT_LEFT);
        choose(1);
        assertEquals(13, SolitaireCanvas.state);
        assertEquals(0, SolitaireCanvas.score);
        tap(fireKey);

        tap(SOFT_LEFT);
        choose(2);
        // The left soft key returns from state 18 to the in-game menu, state 17.
        assertEquals(18, SolitaireCanvas.state);
        paints();
        tap(SOFT_LEFT);
        assertEquals(17, SolitaireCanvas.state);

        int[][] tableau = new int[7][];
        run(() -> {
            SolitaireCanvas.score = 42;
            SolitaireCanvas.elapsedMs = 123000;
            for (int p = 0; p < 7; p++)
                tableau[p] = SolitaireCanvas.tableau[p].clone();
        });
        int[] waste = SolitaireCanvas.wastePile.clone();
        // Save and quit lands on the main menu with a save present and the first item highlighted.
        choose(3);
        assertEquals(3, SolitaireCanvas.state);
        assertTrue(SolitaireCanvas.hasSave);
        assertEquals(0, SolitaireCanvas.menuIndex);
        paints();

        // As a new run of the game leaves them.
        run(() -> {
            SolitaireCanvas.gameType = 0;
            SolitaireCanvas.loadedGameType = -1;
            SolitaireCanvas.drawCount = 0;
            SolitaireCanvas.wasteFan = 0;
            SolitaireCanvas.bonusSecond = 0;
        });
        // Continue reloads the saved board, score, time and draw count 3 of type 1 over the reset
        // fields.
        choose(0);
        assertEquals(13, SolitaireCanvas.state);
        assertArrayEquals(tableau, SolitaireCanvas.tableau);
        assertArrayEquals(waste, SolitaireCanvas.wastePile);
        assertEquals(42, SolitaireCanvas.score);
        assertEquals(123000, SolitaireCanvas.elapsedMs);
        assertEquals(3, SolitaireCanvas.drawCount);
        tap(fireKey);
        tap(upKey);
        tap(fireKey);
        assertEquals(2, SolitaireCanvas.wastePointer);
        run(() -> SolitaireCanvas.elapsedMs = 129960);
        // At 123 s the next mark is 130; passing it moves the mark to 140 and charges 2, 42 to 40.
        waitFor(() -> SolitaireCanvas.bonusSecond == 140);
        assertEquals(40, SolitaireCanvas.score);
        quit();
    }

    @Test
    public void settingsChangeInStepsSaveToStoreAndBackRestores() throws Exception {
        choose(3);
        assertEquals(8, SolitaireCanvas.state);
        paints();
        boolean vibrate = SolitaireCanvas.vibrateOn;
        tap(rightKey);
        assertEquals(!vibrate, SolitaireCanvas.vibrateOn);
        tap(downKey);
        boolean sound = SolitaireCanvas.soundOn;
        tap(leftKey);
        assertEquals(!sound, SolitaireCanvas.soundOn);
        tap(downKey);
        run(() -> SolitaireCanvas.volume = 95);
        tap(rightKey);
        tap(rightKey);
        // Volume steps by 5 and stops at the ends: 95 goes to 100 and stays, 5 goes to 0 and
        // stays.
        assertEquals(100, SolitaireCanvas.volume);
        run(() -> SolitaireCanvas.volume = 5);
        tap(leftKey);
        tap(leftKey);
        assertEquals(0, SolitaireCanvas.volume);

        tap(SOFT_RIGHT);
        assertEquals(3, SolitaireCanvas.state);
        // Store A's first record holds an int, skipped here, then sound, volume as a byte and
        // vibrate.
        DataInputStream settings = record("A");
        settings.readInt();
        assertEquals(!sound, settings.readBoolean());
        assertEquals(0, settings.readByte());
        assertEquals(!vibrate, settings.readBoolean());

        choose(3);
        tap(rightKey);
        assertEquals(5, SolitaireCanvas.volume);
        // The left soft key drops unsaved changes, so the volume returns from 5 to 0.
        tap(SOFT_LEFT);
        assertEquals(3, SolitaireCanvas.state);
        assertEquals(0, SolitaireCanvas.volume);
    }

    @Test
    public void helpTurnsPagesWithinBoundsAndGoesBack() throws Exception {
        choose(2);
        assertEquals(11, SolitaireCanvas.state);
        paints();
        assertEquals(0, canvas.helpPage);
        assertTrue(canvas.helpPageCount > 1);
        tap(upKey);
        // Pages stop at 0 and at helpPageCount - 1 instead of wrapping.
        assertEquals(0, canvas.helpPage);
        for (int page = 1; page < canvas.helpPageCount; page++) {
            tap(downKey);
            assertEquals(page, canvas.helpPage);
            paints();
        }
        tap(downKey);
        assertEquals(canvas.helpPageCount - 1, canvas.helpPage);
        tap(upKey);
        assertEquals(canvas.helpPageCount - 2, canvas.helpPage);
        tap(SOFT_LEFT);
        assertEquals(3, SolitaireCanvas.state);
        assertEquals(2, SolitaireCanvas.menuIndex);
    }

    @Test
    public void hiddenScreenDuringPlayOpensInGameMenu() throws Exception {
        play(0);
        // Another screen made current during play hides the canvas, which switches to the in-game
        // menu, state 17.
        run(() -> display().setCurrent(new Form("")));
        waitForState(17);
        run(() -> display().setCurrent(canvas));
        choose(0);
        assertEquals(5, SolitaireCanvas.state);
        quit();
    }
}
