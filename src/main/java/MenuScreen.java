/*
 * Shows the high-score table of up to five entries and, after a game, lets the player spell a name
 * on a scrolling letter grid. setNewScore switches to entry. keyPressed then sends arrows and fire
 * to moveOrType; the left soft key deletes a letter and the right one calls saveScore. saveScore
 * updates the name and score vectors it shares with the canvas and rewrites record store B. paint
 * draws the current mode from the layout fields set from outside, plus entryTop, which visibleRows
 * needs before the grid can scroll.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * High-score screen: the table of the five best scores, and the entry of the player's name for a
 * new one. It draws with the menu parts of the canvas and leaves through returnToTitle.
 */
public final class MenuScreen extends Canvas {
    /**
     * Indexed by selectedIndex and laid out row by row, with entryWidth / cellSize letters per
     * row.
     */
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    // Long enough for "player", short enough for a table row.
    private static final int MAX_NAME_LENGTH = 8;

    // List area and the layout createMenu sets.
    public int top;
    public int listTop;
    public int scrollOffset;
    public int selectedIndex;
    public int entryX;
    public int entryY;
    public int entryWidth;
    public int highlightColor;
    private int entryTop;

    private final SolitaireCanvas canvas;
    private final Font font;
    private final int softLeftKey;
    private final int softRightKey;
    private final int listX;
    private final int listWidth;
    private final int listHeight;

    // While entering, the name typed so far for newScore; newRank is the row of the entry just
    // added, or -1.
    private boolean entering = false;
    private final StringBuffer name = new StringBuffer();
    private int newScore;
    /**
     * paint compares each table row with this, so -1 highlights none; it stays set after saving
     * until the next setNewScore.
     */
    private int newRank = -1;

    public MenuScreen(String title, SolitaireCanvas canvas, Font font, int softLeftKey, int softRightKey, int style,
            int x, int y, int width, int height) {
        setTitle(title);
        setFullScreenMode(true);
        this.canvas = canvas;
        this.font = font;
        this.softLeftKey = softLeftKey;
        this.softRightKey = softRightKey;
        this.listX = x;
        this.top = y;
        // setListTop may later move listTop down while top stays, so the table rows share the
        // height from listTop to top + listHeight.
        this.listTop = y;
        this.listWidth = width;
        this.listHeight = height;
    }

    public void setListTop(int listTop) {
        this.listTop = listTop;
    }

    public void setEntryTop(int entryTop) {
        this.entryTop = entryTop;
    }

    /**
     * The values are kept best first, so the last is the lowest.
     */
    public boolean isHighScore(int score) {
        Vector values = canvas.highScoreValues;
        // Below five entries any score ranks; otherwise it must beat the fifth strictly, so
        // against 500, 400, 300, 200, 100 a score of 100 does not rank and 101 does.
        return values.size() < 5 || score > ((Integer) values.lastElement()).intValue();
    }

    public void setNewScore(int score) {
        newScore = score;
        // Only the name and rank reset; selectedIndex and scrollOffset keep the last letter
        // highlighted.
        name.setLength(0);
        newRank = -1;
        entering = true;
    }

    public void start() {
        repaint();
    }

    protected void keyPressed(int keyCode) {
        // Leaves only when no name is being entered; during entry it deletes the last letter, and
        // does nothing on an empty name.
        if (keyCode == softLeftKey) {
            if (!entering) {
                canvas.returnToTitle();
                return;
            }
            if (name.length() > 0)
                name.setLength(name.length() - 1);
        } else if (keyCode == softRightKey) {
            if (entering)
                saveScore();
        } else if (entering) {
            moveOrType(keyCode);
        }
        repaint();
    }

    private int cellSize() {
        return font.getHeight() + canvas.getSpacing();
    }

    // The letter grid fills whole rows from entryTop down to the name box at entryY.
    private int visibleRows() {
        // At least one row, so scrolling always keeps a row in view; a 50-pixel gap with 14-pixel
        // cells gives 3 rows.
        return Math.max(1, (entryY - entryTop) / cellSize());
    }

    private void moveOrType(int keyCode) {
        int columns = entryWidth / cellSize();
        // Keys 2, 8, 4, 6 and 5 act as the arrows and fire before the handset's game actions are
        // asked.
        int action = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM4 ? LEFT
                : keyCode == KEY_NUM6 ? RIGHT : keyCode == KEY_NUM5 ? FIRE : getGameAction(keyCode);
        if (action == LEFT) {
            // Left and right wrap: adding length - 1 keeps the sum positive, so index 0 goes to
            // 25.
            selectedIndex = (selectedIndex + LETTERS.length() - 1) % LETTERS.length();
        } else if (action == RIGHT) {
            selectedIndex = (selectedIndex + 1) % LETTERS.length();
        } else if (action == UP && selectedIndex >= columns) {
            selectedIndex -= columns;
        } else if (action == DOWN && selectedIndex + columns < LETTERS.length()) {
            // Up and down move a whole row only if the target exists; with 10 columns, 15 goes
            // down to 25, but 22 stays since 32 is past the end.
            selectedIndex += columns;
        } else if (action == FIRE && name.length() < MAX_NAME_LENGTH) {
            // Extra presses after eight letters are ignored.
            name.append(LETTERS.charAt(selectedIndex));
        }
        // Scroll so the highlighted row stays among the rows that fit.
        int visibleRows = visibleRows();
        int row = selectedIndex / columns;
        // With 3 visible rows and scrollOffset 0, moving to row 3 sets scrollOffset to 1; moving
        // above the first shown row brings that row to the top.
        if (row < scrollOffset) {
            scrollOffset = row;
        } else if (row >= scrollOffset + visibleRows) {
            scrollOffset = row - visibleRows + 1;
        }
    }

    /**
     * Puts the entry below the scores at least as high, keeps the best five and rewrites store B
     * with one record per entry, in the format loadHighScores reads.
     */
    private void saveScore() {
        Vector names = canvas.highScoreNames;
        Vector values = canvas.highScoreValues;
        int rank = 0;
        // Stops at the first score below the new one, so ties go after older entries: against 300,
        // 200, 200 a new 200 gets rank 3.
        while (rank < values.size() && ((Integer) values.elementAt(rank)).intValue() >= newScore)
            rank++;
        names.insertElementAt(name.length() > 0 ? name.toString() : "player", rank);
        values.insertElementAt(new Integer(newScore), rank);
        // Keeps five by dropping the sixth and lowest entry.
        if (values.size() > 5) {
            names.removeElementAt(5);
            values.removeElementAt(5);
        }
        RecordStore store = null;
        try {
            // Deleting first leaves only the records written below; any error here, such as no
            // store yet, is ignored.
            RecordStore.deleteRecordStore("B");
        } catch (Exception ex) {
        }
        try {
            store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < values.size(); i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Each record is the name as UTF and then the score as an int, in rank order.
                dos.writeUTF((String) names.elementAt(i));
                dos.writeInt(((Integer) values.elementAt(i)).intValue());
                store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
        } catch (Exception ex) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        // Reached even when writing failed, so the table in memory keeps the new entry and the
        // next paint shows it highlighted.
        newRank = rank;
        entering = false;
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        canvas.drawMenuFrame(g);
        int inset = canvas.getPadding() + canvas.getBorderWidth();
        if (entering) {
            g.drawString(canvas.getMenuLabel(0) + " " + newScore, listX + inset, listTop + canvas.getPadding(),
                    Graphics.TOP | Graphics.LEFT);
            int cell = cellSize();
            int columns = entryWidth / cell;
            int visibleRows = visibleRows();
            // Only letters in visible rows are drawn: with 10 columns, 3 rows and scrollOffset 1
            // that is indexes 10 to 25, cut off by the alphabet's end.
            for (int i = scrollOffset * columns; i < LETTERS.length() && i < (scrollOffset + visibleRows) * columns;
                    i++) {
                int cellX = entryX + i % columns * cell;
                int cellY = entryTop + (i / columns - scrollOffset) * cell;
                canvas.drawMenuCell(g, cellX, cellY, cell, cell, true, i == selectedIndex);
                g.drawString(LETTERS.substring(i, i + 1), cellX + cell / 2, cellY + (cell - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
            canvas.drawFilledBox(g, entryX, entryY, entryWidth, font.getHeight() + 2 * canvas.getPadding());
            g.drawString(name.toString(), entryX + inset, entryY + canvas.getPadding(), Graphics.TOP | Graphics.LEFT);
            canvas.drawMenuButton(g, canvas.getMenuLabel(2));
            canvas.drawMenuLabel(g, canvas.getMenuLabel(3));
        } else {
            // The height is split into five rows whatever the number of entries: top 20, height
            // 150 and listTop 40 give 26-pixel rows.
            int rowHeight = (top + listHeight - listTop) / 5;
            for (int i = 0; i < canvas.highScoreValues.size(); i++) {
                int y = listTop + i * rowHeight;
                int textY = y + (rowHeight - font.getHeight()) / 2;
                canvas.drawMenuCell(g, listX, y, listWidth, rowHeight, false, false);
                g.setColor(i == newRank ? highlightColor : 0);
                g.drawString((i + 1) + ". " + canvas.highScoreNames.elementAt(i), listX + inset, textY,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(canvas.highScoreValues.elementAt(i).toString(), listX + listWidth - inset, textY,
                        Graphics.TOP | Graphics.RIGHT);
            }
            canvas.drawMenuButton(g, canvas.getMenuLabel(10));
        }
    }
}
