/*
 * Runs a Klondike-style solitaire game, with its splash screens, menus, settings and save data, on
 * a fixed 176 by 206 drawing area. A 52-card permutation is dealt into seven face-up columns (six
 * with face-down cards beneath them), four foundations and a 24-card stock whose turned part is
 * tracked by a pointer. The player moves a cursor, picks cards up with fire and drops them under
 * descending, alternating-parity rules. Everything turns on the static state number: run() is
 * requeued through callSerially every 40 ms to update the splash, play and win states, key events
 * set flags and a direction bitmask that the next play frame consumes, and paint() layers the
 * board, menu panels and overlays by state. Settings, a saved deal and high scores live in record
 * stores named A, C and B.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Game canvas that runs the menus, the solitaire board, settings, saves and
 * high scores.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {
    // Splash or title background currently shown.
    public static Image splashImage;
    /**
     * Shared by the shuffle and by the particle bursts and their random placement; this class
     * never reseeds it.
     */
    public static final Random random = new Random();
    // Scratch text buffer shared by the drawing code.
    public static final StringBuffer textBuffer = new StringBuffer();

    // Loaded image resources indexed by their numeric resource names.
    public Image[] images = new Image[9];
    /**
     * Count and current index of the batch that loadImages is working through; the boot screen
     * turns them into a progress bar.
     */
    public int imageCount = 0;
    public int loadIndex = 0;

    // Cached strings from /s.b keyed by their lookup ids.
    public Hashtable stringCache = new Hashtable();

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height used by every panel and button: the small font's baseline plus 2 px. Rows built
     * from it add 1 to 3 more pixels.
     */
    public static int fontLineHeight = font.getBaselinePosition() + 2;

    // Screen state machine.
    public static int state;
    /**
     * Millisecond countdown for the timed splash and boot states. run() subtracts 40 per frame, so
     * 3000 lasts 75 frames, and releasing fire sets it to zero to skip ahead.
     */
    public static int stateTimer;
    /**
     * Time the last handled frame finished; run() requeues itself without doing any work until 40
     * ms have passed since then.
     */
    private static long lastFrameTime = 0L;

    // Key flags derived from the last key event.
    public static boolean softLeftHeld;
    public static boolean softRightHeld;
    public static boolean fireHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    /**
     * True only while the 0 key is down; play reads it to undo the last move.
     */
    public static boolean zeroHeld;

    // Menu panel geometry.
    public int panelX = 0;
    /**
     * Twice panelX once drawBackground has run, so a panel spans from panelX to 176 minus panelX,
     * which is 106 px wide with panelX at 35.
     */
    public int panelInset = 0;
    public int waitTicks = 170;

    /**
     * Settings live in store A and the saved game in store C; these statics hold whichever handle
     * was opened last.
     */
    public static RecordStore settingsStore = null;
    public static RecordStore saveStore = null;

    /**
     * Parallel lists: index i of names and of values form one entry, and swapScores moves both
     * together so the pairs stay aligned.
     */
    public Vector highScoreNames = new Vector();
    public Vector highScoreValues = new Vector();

    // Particle pool; a slot is free while its x is -1979.
    public int[] particleX = new int[20];
    public int[] particleY = new int[20];
    public int[] particleVX = new int[20];
    public int[] particleVY = new int[20];
    public int[] particleAX = new int[20];
    public int[] particleAY = new int[20];
    public int[] particleColor = new int[20];
    public int[] particleSize = new int[20];
    /**
     * Frames left for each live particle; updateParticles frees the slot by setting its x back to
     * -1979 once this reaches 0.
     */
    public int[] particleLife = new int[20];

    public static boolean soundOn;
    /**
     * Percent volume from 0 to 100, changed in steps of 5 on the options screen and passed
     * straight to the player's VolumeControl.
     */
    public static byte volume;
    /**
     * At most one MIDI player exists at a time; playMusic stops and closes the old one before
     * creating the next.
     */
    private Player player = null;
    public static boolean vibrateOn;
    /**
     * Created by createMenu for the high-score screen and for main-menu row 4; returnToTitle, and
     * a win without a high score, set it back to null.
     */
    public MenuScreen menu = null;
    public int margin = 5;
    /**
     * Width of the MenuScreen frame: 176 minus one margin on each side, 166 px with the default
     * margin of 5.
     */
    public int menuWidth = 176 - 2 * margin;
    /**
     * Sheets cut by loadSprites: 1 card faces, 2 backs, 3 cursor, 7 flip animation; the other
     * slots stay null. releaseSprites drops the array, and drawTable needs it filled.
     */
    public Sprite[] sprites = null;
    public static boolean assetsLoaded;
    /**
     * Refreshed by showMainMenu; while false, the first main-menu row is hidden and the cursor
     * skips it.
     */
    public static boolean hasSave;
    /**
     * Height of the digit strip plus 6, set at each deal; drawPanelTitle shifts its message row
     * down by half of it.
     */
    public static int lineHeight;
    public static Image levelImage;
    public static int levelIndex;
    /**
     * Read from the front of the settings record and written back by saveSettings; while it is 0
     * the level screen shows only a message panel.
     */
    public static int levelCount;

    // Direction and select flags taken from the pressed-key mask each frame.
    public static boolean navLeft;
    public static boolean navRight;
    public static boolean navUp;
    public static boolean navDown;
    public static boolean navSelect;

    /**
     * Size of one glyph in the digit strip images[0], which holds ten equal glyphs side by side.
     */
    public static int charWidth;
    public static int charHeight;
    /**
     * Type whose images sit in images[7] and images[8]; the starting value of -1 forces the first
     * deal to load them.
     */
    public static int loadedGameType;
    /**
     * Set from the game-type menu as 0, 1 or 2. Type 1 turns three cards per draw and scores most
     * events, type 2 scores only foundation moves, type 0 keeps no score, and only type 2 never
     * turns the stock back over.
     */
    public static int gameType;

    // Board layout.
    public static int tableX;
    public static int tableY;
    /**
     * Extra vertical step per foundation, so they stagger down the row; only type 1 uses a
     * non-zero value.
     */
    public static int pileSpacingY;
    public static int foundationX;
    public static int foundationSpacing;
    public static int stockX;
    public static int tableauY;
    public static int cardSpacing;
    public static int cardWidth;
    public static int cardHeight;
    /**
     * Vertical offset between stacked face-up cards in a column; the waste fan uses half of it as
     * its horizontal step.
     */
    public static int faceUpStep;

    // Deal state; empty slots hold -1979.
    public static int[] deckOrder;
    public static int[] wastePile;
    public static int[][] foundations;
    public static int[][] tableau;
    public static int[][] hiddenCards;

    // Per-game runtime values.
    public static int wastePointer;
    /**
     * How many turned cards the waste fan shows: 1, or up to drawCount. It shrinks when the top
     * card is lifted and grows back when that card returns.
     */
    public static int wasteFan;
    /**
     * Cards turned per stock press: 1, or 3 for game type 1.
     */
    public static int drawCount;
    /**
     * What is held: -1979 nothing, -1 the waste card, -2 a foundation top (selectedCard then names
     * the foundation), 0 to 6 a column run that starts at selectedCard.
     */
    public static int selectedPile;
    public static int selectedCard;
    /**
     * Counts down 40 per frame only while something is held, and wraps from 0 back to 800;
     * drawTable turns it into a 1 px sideways jiggle of the cursor and the held cards.
     */
    public static int blinkTimer;
    /**
     * Pile whose flip animation is playing: -1 the waste, 0 to 6 a column revealing a hidden card,
     * -1979 none.
     */
    public static int animPile;
    /**
     * Flip animation time left in ms. It starts at 240, so it lasts six frames, and reaching 0
     * also clears animPile.
     */
    public static int animTimer;
    public static int cursorPile;
    public static int cursorCard;
    /**
     * Cursor area: 0 a column, 1 the stock, 2 the waste, 3 to 6 foundations 0 to 3.
     */
    public static int cursorZone;
    /**
     * Flipped by every fire press: true picks up or acts, false drops the held card.
     */
    public static boolean selecting;
    /**
     * When non-zero while selecting, it counts down 40 per frame and turns selecting off at 0, so
     * a fire press that picked nothing up does not leave the cursor armed.
     */
    public static int pickupTimer;
    public static int moveType;
    public static int moveFromPile;
    public static int moveFromCard;
    public static int moveToPile;
    public static int moveToSize;
    /**
     * 0 during play. A winning move sets it to 1, the same frame's timer update raises it to 2,
     * and the next frame adds the time bonus and opens the win screen.
     */
    public static int winState;
    public static int score;
    /**
     * Elapsed-second mark at which the next periodic score charge is made; it starts at 10 and
     * rises by 10 each time.
     */
    public static int bonusSecond;
    public static long elapsedMs;
    /**
     * Window in ms after a pick-up during which a second fire press sends the card straight to a
     * foundation.
     */
    public static int doubleSelectTimer;
    /**
     * Countdown between firework bursts on the win screen.
     */
    public static int burstTimer;

    // Floating score popups.
    public static int[] popupXs;
    public static int[] popupYs;
    public static int[] popupValues;
    /**
     * Paints left for each popup. It is set to 15 and lowered by each drawTable call, not by the
     * frame update.
     */
    public static int[] popupLives;

    /**
     * Game action of the key being handled, or 9999 for none; soft keys never get one.
     */
    private int lastKeyAction = 9999;
    /**
     * Direction and fire bits, taken from the GameCanvas key constants, set by presses and cleared
     * by releases; handleCursorInput reads them once per play frame and then zeroes the mask.
     */
    private int pressedMask = 0;
    /**
     * True between keyPressed and keyReleased; while it is false, updateKeyFlags sets every flag
     * false.
     */
    private boolean keyDown = false;

    // Help text paging.
    public Vector helpLines;
    /**
     * Number of help lines that fit on one page, worked out when the help screen opens.
     */
    public int helpLinesPerPage;
    public int helpPage;
    public int helpPageCount;

    /**
     * Highlighted row, shared by the main menu and the in-game menu; each of those screens resets
     * it when shown.
     */
    public static int menuIndex;
    /**
     * Options row: 0 vibrate, 1 sound, 2 volume.
     */
    public static int optionIndex;
    public static int gameTypeMenuIndex;

    private Vector mainMenuItems = null;
    private Vector gameMenuItems = null;
    private Vector gameTypeMenuItems = null;

    /**
     * True until the win screen has started its tune once.
     */
    public boolean firstRun = true;

    /**
     * 3,000,000 ms, the play time under which a win earns a bonus.
     */
    private static final long WIN_BONUS_TIME_MS = 3000000L;

    static {
        // The first splash lasts 3000 ms.
        stateTimer = 3000;
        assetsLoaded = false;
        loadedGameType = -1;
        // Identity order before the first deal. shuffleDeck permutes it in place and nothing
        // resets it, so each deal shuffles the previous order again.
        deckOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
                48, 49, 50, 51 };
        // The 24 stock cards in one array: indexes up to wastePointer are turned face up and those
        // above are still face down. Cards moved out are squeezed out with compactCards, so no
        // gaps remain.
        wastePile = new int[24];
        // Four foundations of up to 13 cards each, filled from index 0 upward.
        foundations = new int[4][13];
        // Seven columns of face-up cards, with the bottom card at index 0.
        tableau = new int[7][20];
        // Face-down cards of columns 1 to 6: row p-1 belongs to column p and starts with p cards;
        // column 0 has none.
        hiddenCards = new int[6][6];
        // Score popups: slot i is free while popupXs[i] is -1979, and clearCards marks every slot
        // free at each deal.
        popupXs = new int[20];
        popupYs = new int[20];
        popupValues = new int[20];
        popupLives = new int[20];
    }

    /**
     * Loads "/<id>.png" into images[id] for each id, repainting and servicing that repaint before
     * each load so the boot screen's progress bar shows loadIndex. A failed load leaves that slot
     * null; ids must be below 9.
     */
    private void loadImages(byte[] resourceIds) {
        imageCount = resourceIds.length;
        for (int i = 0; i < imageCount; i++) {
            loadIndex = i;
            requestRepaint();
            serviceRepaints();
            System.gc();
            try {
                images[resourceIds[i]] = Image.createImage("/" + resourceIds[i] + ".png");
            } catch (Exception ex) {
            }
        }
    }

    private void loadAssets() {
        // Keep the menu theme playing while the common UI assets are decoded.
        playMenuMusic();
        // Ids 0 to 6: the digit strip, the card sheet, the back sheet, the cursor, the image drawn
        // before negative numbers and the two stock placeholders used by drawTable. Images 7 and 8
        // depend on the game type and load later.
        loadImages(new byte[] { 0, 1, 2, 3, 4, 5, 6 });
        // Marks the batch as done, so boot state 16 does not load it again.
        assetsLoaded = true;
    }

    // Lazy-load only the image pair needed for the selected game type.
    private void loadBackgroundImages(int type) {
        if (images[7] == null) {
            // images[7] is the three-frame flip sheet and images[8] the board background.
            // loadGameTypeAssets clears both when the game type changes, and "/b.png" is used when
            // no per-type background loads.
            images[7] = loadImage("/" + (type + 7) + ".png");
        }
        // First tries the type's own board background: "/b1.png" to "/b3.png" for types 0 to 2.
        if (images[8] == null) {
            images[8] = loadImage("/b" + (type + 1) + ".png");
        }
        if (images[8] == null) {
            try {
                images[8] = loadImage("/b.png");
            } catch (Exception ex) {
            }
        }
    }

    // Read one localized UI string from the packed language table.
    private String lookupString(String key) {
        // Scans the table from its start on every call: an int count, then count pairs of UTF
        // strings, key before value. Returns the trimmed value of the first matching key, or null
        // when the key is absent or any read fails. Paint code calls this directly, so each such
        // frame reads the table again.
        InputStream in = null;
        DataInputStream dis = null;
        try {
            in = this.getClass().getResourceAsStream("/" + "s" + ".b");
            dis = new DataInputStream(in);
            int count = dis.readInt();
            while (count > 0) {
                String entryKey = dis.readUTF();
                String entryValue = dis.readUTF();
                if (entryKey.equals(key)) {
                    return entryValue.trim();
                }
                --count;
            }
        } catch (Throwable ex) {
        } finally {
            // Closing the underlying stream is enough; the DataInputStream wraps it and holds
            // nothing else.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ex) {
                }
            }
        }
        return null;
    }

    // Memoize resolved UI strings.
    private String getString(String key) {
        // Only getMenuLabel goes through this cache; after the first call for a key, the stored
        // string is returned without reading the table.
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String value = lookupString(key);
        stringCache.put(key, value);
        return value;
    }

    private void playGameMusic() {
        // A loop count of 1 plays the win tune once.
        playMusic("/" + "m" + "g" + "o" + ".mid", 1);
    }

    private void playMenuMusic() {
        // A loop count of -1 repeats the menu theme without end; a theme that is already playing
        // is left running instead of restarting.
        if (!isMusicPlaying())
            playMusic("/" + "m" + "m" + ".mid", -1);
    }

    // Word-wrap long strings into lines that fit the given width.
    private static Vector wrapText(String text, int maxWidth) {
        // Splits on single spaces and measures each word with the shared font, counting each gap
        // as 7 px. A trailing space is appended so the last word is found, lines of only
        // whitespace are dropped, and a newline breaks the line only when it stands alone between
        // spaces. With words of 60, 60 and 40 px and maxWidth 150, the width goes 67, then 134,
        // and 134 + 40 = 174 > 150 breaks before the third word.
        Vector lines = new Vector();
        String source = text + " ";
        int lineWidth = 0;
        int lineStart = 0;
        int searchFrom = 0;
        int spaceIndex;
        while ((spaceIndex = source.indexOf(" ", searchFrom)) != -1) {
            int wordWidth = font.stringWidth(source.substring(searchFrom, spaceIndex));
            if (lineWidth + wordWidth > maxWidth || source.substring(searchFrom, spaceIndex).equals("\n")) {
                if (!source.substring(lineStart, searchFrom).trim().equals("")) {
                    lines.addElement(source.substring(lineStart, searchFrom));
                }
                // After a newline, the next line starts at the space that follows it, so the
                // newline itself is not kept.
                if (source.substring(searchFrom, spaceIndex).equals("\n")) {
                    lineStart = spaceIndex;
                } else {
                    lineStart = searchFrom;
                }
                lineWidth = 0;
            }
            searchFrom = spaceIndex + 1;
            lineWidth += wordWidth + 7;
        }
        // Flushes the last partial line.
        if (!source.substring(lineStart, searchFrom).trim().equals("")) {
            lines.addElement(source.substring(lineStart, searchFrom));
        }
        return lines;
    }

    /**
     * Centres the text within the current clip, so callers set the clip to a button or panel
     * first.
     */
    private static void drawCenteredText(String text, int y, Graphics g) {
        int x = g.getClipX();
        g.drawString(text, x + (g.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawCenteredTextInCanvas(String text, int y, Graphics g, Canvas canvas) {
        int x = g.getClipX();
        // Here the canvas width, not the clip width, sets the centre; with the clip at x 0 the
        // text sits in the middle of the screen.
        g.drawString(text, (x + canvas.getWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawLeftText(String text, int y, Graphics g) {
        int x = g.getClipX();
        // Draws 3 px in from the clip's left edge.
        g.drawString(text, x + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRightText(String text, int y, Graphics g) {
        // Right-aligns the text 3 px in from the clip's right edge.
        int x = g.getClipX() + g.getClipWidth() - font.stringWidth(text) - 3;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws digits from the ten-glyph strip: each glyph clips to its own cell and draws the whole
     * strip shifted left so only that digit shows, then advances one glyph plus 1 px. Any other
     * character, such as a minus sign, draws nothing and advances 3 px. The clip is left on the
     * last glyph, so callers reset it afterwards.
     */
    private void drawNumber(String text, int x, int y, Graphics g) {
        Image digits = images[0];
        int glyphWidth = images[0].getWidth() / 10;
        int glyphHeight = images[0].getHeight();
        for (int i = 0; i < text.length(); ++i) {
            int digit = "0123456789".indexOf(text.charAt(i));
            if (digit < 0) {
                x += 3;
            } else {
                g.setClip(x, y, glyphWidth, glyphHeight);
                // With 6 px glyphs, digit 7 draws the strip 42 px to the left of x.
                g.drawImage(digits, x - digit * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
                x += glyphWidth + 1;
            }
        }
    }

    // Decode UTF-8 bytes into a string, dropping byte order marks.
    private static String decodeUtf8(byte[] data) {
        // Handles one-, two- and three-byte sequences. The output never has more chars than there
        // are input bytes, so the array sized to the input always fits, and only its filled prefix
        // becomes the string.
        char[] out = new char[data.length];
        int pos = 0;
        for (int i = 0; i < out.length; ++i) {
            char ch;
            int b = data[i] & 0xFF;
            if (b < 128) {
                ch = (char) b;
            } else if (b < 224) {
                ch = (char) ((b & 31) << 6 | data[++i] & 63);
            } else {
                ch = (char) ((b & 15) << 12 | (data[++i] & 63) << 6 | data[++i] & 63);
                // U+FEFF decoded from three bytes is skipped rather than copied.
                if (ch == '\ufeff')
                    continue;
            }
            out[pos++] = ch;
        }
        return new String(out, 0, pos);
    }

    // 40 ms frame loop with explicit handling for splash, game, and boot states.
    public final void run() {
        // Yields first, so key and paint events get a turn between frames.
        Thread.yield();
        // Called sooner than 40 ms after the last handled frame, it requeues itself and does
        // nothing else; lastFrameTime only moves at the end of a handled frame.
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
            return;
        }
        // Stops the loop while another screen is current; showNotify queues it again when this
        // canvas returns. Menu states match no case, so there the loop also stops until a key
        // handler queues it.
        if (Display.getDisplay(SolitaireMidlet.instance).getCurrent() != this)
            return;
        switch (state) {
            // Splash 1: after its 3000 ms it switches to "/p.png" as splash 2, releasing the old
            // image before loading the next.
            case 1:
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/p.png");
                    state = 2;
                    stateTimer = 3000;
                    requestRepaint();
                }
                // Splash timers keep the canvas ticking without touching gameplay state.
                Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                break;
            // Splash 2 switches to "/s.png" and moves to boot state 16 with a fresh 3000 ms.
            case 2:
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/s.png");
                    state = 16;
                    stateTimer = 3000;
                    requestRepaint();
                }
                // Splash timers keep the canvas ticking without touching gameplay state.
                Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                break;
            // Ready screen: it only repaints until fire starts play.
            case 13:
                requestRepaint();
                Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                break;
            // Play: input and timers advance once per frame, so elapsed time only grows in this
            // state.
            case 5:
                updateGame();
                requestRepaint();
                Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                break;
            // Win screen: the tune and firework bursts.
            case 15:
                updateWinScreen();
                requestRepaint();
                Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                break;
            case 16:
                if (!assetsLoaded) {
                    // Load the common assets during boot before handing off to the title state.
                    playMenuMusic();
                    loadAssets();
                }
                // The boot timer only counts after loading has finished, so the loaded screen
                // stays up for up to 3000 ms more, or until fire is released.
                if (stateTimer > 0) {
                    stateTimer -= 40;
                    Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                } else {
                    // Returns before setting lastFrameTime; returnToTitle queues the next run
                    // itself.
                    returnToTitle();
                    return;
                }
                break;
        }
        lastFrameTime = System.currentTimeMillis();
    }

    // Translate key events into the flags used by the key handlers.
    private void updateKeyFlags(int keyCode) {
        // Soft keys compare by absolute value, so -202 and 202 both match. Other keys match either
        // the digit key or the game action. With keyDown false, every flag clears.
        softLeftHeld = keyDown && Math.abs(keyCode) == Math.abs(-202);
        softRightHeld = keyDown && Math.abs(keyCode) == Math.abs(-203);
        fireHeld = keyDown && (keyCode == KEY_NUM5 || lastKeyAction == FIRE);
        leftHeld = keyDown && (keyCode == KEY_NUM4 || lastKeyAction == LEFT);
        rightHeld = keyDown && (keyCode == KEY_NUM6 || lastKeyAction == RIGHT);
        upHeld = keyDown && (keyCode == KEY_NUM2 || lastKeyAction == UP);
        downHeld = keyDown && (keyCode == KEY_NUM8 || lastKeyAction == DOWN);
        zeroHeld = keyDown && keyCode == KEY_NUM0;
    }

    /**
     * 9999 matches no key code or game action that updateKeyFlags tests, so every flag becomes
     * false.
     */
    private void clearKeys() {
        lastKeyAction = 9999;
        updateKeyFlags(lastKeyAction);
    }

    /**
     * Clearing the flags first stops a handler that changes state from letting later checks in the
     * same call act on the press again. handleGameKey recomputes the flags from the key code, so a
     * press recognised only by its game action no longer counts there, though a digit key still
     * does.
     */
    private void refreshScreen() {
        clearKeys();
        requestRepaint();
        Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
    }

    // Route in-game input into the pressed-key mask consumed by the game update.
    private void handleGameKey(int keyCode) {
        // Second stage of a key press, run after handleMenuKey. It recomputes the flags from the
        // key code, so the same digit key can act in both stages.
        updateKeyFlags(keyCode);
        switch (state) {
            case 5:
                // The 2, 4, 6 and 8 keys set the same bits as the arrows, and 5 as fire. Diagonals
                // 9, 3, 7 and 1 set two bits and clear the opposing pair.
                if (keyCode == KEY_NUM9) {
                    pressedMask |= DOWN_PRESSED;
                    pressedMask |= RIGHT_PRESSED;
                    pressedMask &= ~(UP_PRESSED | LEFT_PRESSED);
                } else if (keyCode == KEY_NUM3) {
                    pressedMask |= UP_PRESSED;
                    pressedMask |= RIGHT_PRESSED;
                    pressedMask &= ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (keyCode == KEY_NUM7) {
                    pressedMask |= DOWN_PRESSED;
                    pressedMask |= LEFT_PRESSED;
                    pressedMask &= ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (keyCode == KEY_NUM1) {
                    pressedMask |= UP_PRESSED;
                    pressedMask |= LEFT_PRESSED;
                    pressedMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (keyCode == KEY_NUM8 || lastKeyAction == DOWN) {
                    // Plain directions set their bit; left and right also clear the opposite bit,
                    // while up and down do not.
                    pressedMask |= DOWN_PRESSED;
                } else if (keyCode == KEY_NUM2 || lastKeyAction == UP) {
                    pressedMask |= UP_PRESSED;
                } else if (keyCode == KEY_NUM4 || lastKeyAction == LEFT) {
                    pressedMask |= LEFT_PRESSED;
                    pressedMask &= ~RIGHT_PRESSED;
                } else if (keyCode == KEY_NUM6 || lastKeyAction == RIGHT) {
                    pressedMask |= RIGHT_PRESSED;
                    pressedMask &= ~LEFT_PRESSED;
                } else if (keyCode == KEY_NUM5 || lastKeyAction == FIRE) {
                    pressedMask += FIRE_PRESSED;
                }
                if (softLeftHeld || softRightHeld) {
                    // Soft keys jump into the in-game menu.
                    showGameMenu();
                    return;
                }
                break;
            case 6:
                if (softRightHeld || fireHeld) {
                    startGame();
                    requestRepaint();
                    Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                    return;
                }
                break;
            // Ready screen: fire starts play.
            case 13:
                if (fireHeld) {
                    state = 5;
                    refreshScreen();
                    return;
                }
                break;
            // Sprites are released before startGame loads a fresh set.
            case 14:
                if (softRightHeld || fireHeld) {
                    releaseSprites();
                    startGame();
                    requestRepaint();
                    Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
                    return;
                }
                break;
            // Win screen confirm: the finished deal's save is deleted before the score is checked.
            case 15:
                if (softRightHeld || fireHeld) {
                    releaseSprites();
                    deleteSaveGame();
                    createMenu();
                    // When the score qualifies, the display switches to the MenuScreen with the
                    // score passed in; otherwise the menu object is dropped at once.
                    if (menu.isHighScore(score)) {
                        menu.setNewScore(score);
                        Display.getDisplay(SolitaireMidlet.instance).setCurrent(menu);
                        menu.start();
                        Thread.yield();
                    } else {
                        menu = null;
                        collectGarbage();
                    }
                    // After a win the score goes to the high-score screen and the title menu is reset.
                    showMainMenu();
                    // hasSave, refreshed after the deletion, decides between row 0 and row 1.
                    menuIndex = hasSave ? 0 : 1;
                    return;
                }
                break;
        }
    }

    /**
     * Runs after keyDown has been cleared, so every flag ends up false.
     */
    private void releaseKeyFlags(int keyCode) {
        updateKeyFlags(keyCode);
    }

    // Key presses feed the menu handler first and then the game handler.
    public final void keyPressed(int keyCode) {
        // Soft keys keep lastKeyAction at 9999, so getGameAction is never asked about them.
        keyDown = true;
        lastKeyAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-202) && Math.abs(keyCode) != Math.abs(-203))
            lastKeyAction = getGameAction(keyCode);

        // A fire press that resumes play from the in-game menu stops here. Otherwise handleGameKey
        // would also set the fire bit and pick up a card on the first frame back.
        int oldState = state;
        handleMenuKey(keyCode);
        if (state == 5 && oldState == 17)
            return;
        handleGameKey(keyCode);
    }

    // Finish key-release handling for screens that act on key-up instead of key-down.
    private void handleKeyReleaseMenu(int keyCode) {
        // Runs after keyDown is cleared but before the flags are recomputed, so fireHeld still
        // reflects the press being released.
        switch (state) {
            case 1:
            case 2:
            case 16:
                // Releasing fire on a splash or boot screen ends its countdown, and run() moves on
                // at its next frame.
                if (fireHeld) {
                    stateTimer = 0;
                    return;
                }
                break;
            // Sound prompt: the left soft key turns sound on and the right turns it off; either
            // one saves the setting and starts splash 1 with 3000 ms.
            case 19:
                if (Math.abs(keyCode) == Math.abs(-202)) {
                    soundOn = true;
                    saveSettings();
                    state = 1;
                    stateTimer = 3000;
                }
                refreshScreen();
                if (Math.abs(keyCode) == Math.abs(-203)) {
                    soundOn = false;
                    saveSettings();
                    state = 1;
                    stateTimer = 3000;
                    return;
                }
                break;
        }
    }

    /**
     * Acts on the main-menu row in the order the constructor added the items: 0 loads the save, 1
     * opens the type menu, 2 the help pages, 3 options, 4 the MenuScreen, 5 exits.
     */
    private void activateMenuItem() {
        if (menuIndex == 0) {
            // Continue stops the music and restores the saved deal.
            stopMusic();
            // loadGame ends in startGame, so play resumes through the ready screen in state 13.
            loadGame();
        }
        if (menuIndex == 1) {
            state = 7;
            return;
        }
        if (menuIndex == 2) {
            helpLines = null;
            System.gc();
            loadHelpText("/" + "i" + "n" + "s" + ".d");
            // With a 14 px line, padding is 15 and (206 - 30) / 15 - 1 gives 10 lines per page; 23
            // wrapped lines then make 2 full pages plus a partial one, so 3 pages.
            int padding = fontLineHeight + 1;
            helpLinesPerPage = (206 - 2 * padding) / padding - 1;
            // Wraps at 150 px to fit the help panel, which is 156 px wide with a 3 px indent.
            helpLines = wrapText(textBuffer.toString(), 150);
            helpPageCount = helpLines.size() / helpLinesPerPage + (helpLines.size() % helpLinesPerPage > 0 ? 1 : 0);
            helpPage = 0;
            state = 11;
            return;
        }
        if (menuIndex == 3) {
            state = 8;
            return;
        }
        if (menuIndex == 4) {
            state = 0;
            createMenu();
            Display.getDisplay(SolitaireMidlet.instance).setCurrent(menu);
            menu.start();
            Thread.yield();
            return;
        }
        if (menuIndex == 5) {
            state = 0;
            SolitaireMidlet.exit();
            return;
        }
    }

    /**
     * Rows: 0 resumes, 1 deals a new game of the same type, 2 opens options over the board, 3
     * saves and leaves for the title.
     */
    private void activateGameMenuItem() {
        if (menuIndex == 0) {
            // Back to play; run() is queued, since menu states do not keep the loop going.
            state = 5;
            requestRepaint();
            Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
        }
        if (menuIndex == 1) {
            // Restart deals a new game of the current type and resets the timer.
            loadGameTypeAssets();
            requestRepaint();
            Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
        }
        if (menuIndex == 2) {
            state = 18;
            requestRepaint();
            Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
        }
        if (menuIndex == 3) {
            // Saves the deal first; the sprites are released because any later deal loads a new
            // set.
            saveGame();
            releaseSprites();
            stopMusic();
            returnToTitle();
            // returnToTitle highlights row 4; this moves the cursor to row 0 after a save, or to
            // row 1 when no save is found.
            menuIndex = hasSave ? 0 : 1;
            return;
        }
    }

    /**
     * First stage of a key press: it moves through the menus, options, help and the in-game menu.
     * Most branches call refreshScreen, which clears the flags.
     */
    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (state) {
            case 3:
                if (upHeld) {
                    // Row 0 can only be reached with a save: without one, up from row 1 wraps to
                    // the last row and down from the last row wraps to row 1.
                    if (menuIndex > (hasSave ? 0 : 1)) {
                        --menuIndex;
                    } else {
                        menuIndex = mainMenuItems.size() - 1;
                    }
                    refreshScreen();
                    return;
                }
                if (downHeld) {
                    menuIndex = menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : (hasSave ? 0 : 1);
                    refreshScreen();
                    return;
                }
                if (!fireHeld)
                    break;
                activateMenuItem();
                // Exit and the MenuScreen set state 0, and no canvas refresh is needed then.
                if (state == 0)
                    break;
                refreshScreen();
                return;
            case 7:
                if (upHeld) {
                    if (gameTypeMenuIndex > 0) {
                        --gameTypeMenuIndex;
                    } else {
                        gameTypeMenuIndex = gameTypeMenuItems.size() - 1;
                    }
                    refreshScreen();
                    return;
                }
                if (downHeld) {
                    if (gameTypeMenuIndex < gameTypeMenuItems.size() - 1) {
                        ++gameTypeMenuIndex;
                    } else {
                        gameTypeMenuIndex = 0;
                    }
                    refreshScreen();
                    return;
                }
                // The left soft key returns to the title with the game-type row highlighted.
                if (softLeftHeld) {
                    menuIndex = 1;
                    showMainMenu();
                    refreshScreen();
                    return;
                }
                if (fireHeld) {
                    // Choosing a game type deals that game immediately.
                    gameType = gameTypeMenuIndex;
                    refreshScreen();
                    // Stops the menu theme before the deal; loadGameTypeAssets stops it as well.
                    stopMusic();
                    reloadGameType();
                    return;
                }
                break;
            // Options screen shared by the title flow (8) and the in-game flow (18). Changes apply
            // at once, and only the right soft key stores them.
            case 8:
            case 18:
                if (upHeld) {
                    if (optionIndex > 0) {
                        --optionIndex;
                    } else {
                        optionIndex = 2;
                    }
                    refreshScreen();
                }
                if (downHeld) {
                    if (optionIndex < 2) {
                        ++optionIndex;
                    } else {
                        optionIndex = 0;
                    }
                    refreshScreen();
                }
                if (rightHeld) {
                    // Right toggles vibrate or sound, or raises volume by 5 up to 100; switching
                    // vibrate on buzzes for 200 ms as a sample.
                    if (optionIndex == 1) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (state == 8) {
                            // Sound turned back on restarts music only from the title options; in
                            // game it stays silent.
                            playMenuMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        // From the default of 50, ten steps reach 100 exactly.
                        if (volume < 100) {
                            volume += 5;
                        }
                        setVolume(volume);
                    }
                    if (optionIndex == 0) {
                        vibrateOn = !vibrateOn;
                        if (vibrateOn) {
                            vibrate(200);
                        }
                    }
                    refreshScreen();
                }
                // Left mirrors right, except that it lowers the volume and switching vibrate on
                // does not buzz.
                if (leftHeld) {
                    if (optionIndex == 1) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (state == 8) {
                            playMenuMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        if (volume > 0) {
                            volume -= 5;
                        }
                        setVolume(volume);
                    }
                    if (optionIndex == 0) {
                        vibrateOn = !vibrateOn;
                    }
                    refreshScreen();
                }
                // Fire toggles vibrate or sound and leaves the volume alone.
                if (fireHeld) {
                    if (optionIndex == 0) {
                        vibrateOn = !vibrateOn;
                        if (vibrateOn) {
                            vibrate(200);
                        }
                    }
                    if (optionIndex == 1) {
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                        } else if (state == 8) {
                            playMenuMusic();
                        }
                    }
                    refreshScreen();
                }
                if (softLeftHeld) {
                    // Leaving without saving restores the stored settings.
                    stopMusic();
                    loadSettings();
                    if (state == 8) {
                        menuIndex = 3;
                        showMainMenu();
                    }
                    if (state == 18) {
                        showGameMenu();
                    }
                    refreshScreen();
                }
                // The right soft key stores the settings and returns to wherever the options were
                // opened from.
                if (!softRightHeld)
                    break;
                saveSettings();
                if (state == 8) {
                    menuIndex = 3;
                    showMainMenu();
                }
                if (state == 18) {
                    showGameMenu();
                    return;
                }
                break;
            // Any key in state 9 opens the MenuScreen.
            case 9:
                state = 0;
                createMenu();
                Display.getDisplay(SolitaireMidlet.instance).setCurrent(menu);
                menu.start();
                Thread.yield();
                break;
            case 11:
                // Help paging stops at the first and last pages instead of wrapping.
                if (downHeld) {
                    if (helpPage < helpPageCount - 1) {
                        ++helpPage;
                        refreshScreen();
                        return;
                    }
                    break;
                }
                if (upHeld) {
                    if (helpPage > 0) {
                        --helpPage;
                        refreshScreen();
                        return;
                    }
                    break;
                }
                // Fire or the left soft key leaves help with its row highlighted.
                if (!fireHeld && !softLeftHeld)
                    break;
                menuIndex = 2;
                showMainMenu();
                refreshScreen();
                return;
            // In-game menu; its rows wrap both ways.
            case 17:
                if (upHeld) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    } else {
                        menuIndex = gameMenuItems.size() - 1;
                    }
                    refreshScreen();
                }
                if (downHeld) {
                    if (menuIndex < gameMenuItems.size() - 1) {
                        ++menuIndex;
                    } else {
                        menuIndex = 0;
                    }
                    refreshScreen();
                }
                if (fireHeld) {
                    activateGameMenuItem();
                    refreshScreen();
                    return;
                }
                break;
        }
    }

    // Releasing keys clears the held-direction bits and forwards key-up actions.
    public final void keyReleased(int keyCode) {
        // Clears only the released key's bits; a diagonal key clears both of its bits.
        lastKeyAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-202) && Math.abs(keyCode) != Math.abs(-203))
            lastKeyAction = getGameAction(keyCode);
        if (keyCode == KEY_NUM9) {
            pressedMask &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            pressedMask &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            pressedMask &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            pressedMask &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM8 || lastKeyAction == DOWN) {
            pressedMask &= ~DOWN_PRESSED;
        } else if (keyCode == KEY_NUM2 || lastKeyAction == UP) {
            pressedMask &= ~UP_PRESSED;
        } else if (keyCode == KEY_NUM4 || lastKeyAction == LEFT) {
            pressedMask &= ~LEFT_PRESSED;
        } else if (keyCode == KEY_NUM6 || lastKeyAction == RIGHT) {
            pressedMask &= ~RIGHT_PRESSED;
        } else if (keyCode == KEY_NUM5 || lastKeyAction == FIRE) {
            pressedMask &= ~FIRE_PRESSED;
        }
        // keyDown goes false before the release handlers, so the final recompute clears every
        // flag.
        keyDown = false;
        handleKeyReleaseMenu(keyCode);
        releaseKeyFlags(keyCode);
    }

    private void requestRepaint() {
        this.repaint();
    }

    // Overlay splash, loading, and sound prompt screens on top of the normal frame.
    private void paintOverlay(Graphics g) {
        // Painted last, so these screens cover whatever the other painters drew.
        switch (state) {
            case 1:
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 176, 206);
                if (splashImage != null)
                    g.drawImage(splashImage, 88, 103, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 16:
                g.setColor(0);
                g.fillRect(0, 0, 176, 206);
                if (splashImage != null)
                    g.drawImage(splashImage, 88, 103, Graphics.VCENTER | Graphics.HCENTER);
                // The bar shows while loadIndex is below the last index, so it disappears once the
                // last image starts loading.
                if (imageCount > 0 && loadIndex < imageCount - 1) {
                    g.setColor(0);
                    g.fillRect(0, 206 - fontLineHeight - 2, 176, fontLineHeight + 2);
                    // Fixed-point fraction: loadIndex over imageCount - 1, times 45056, which is
                    // 176 shifted left by 8. With 7 images and loadIndex 3, 196608 / 1536 = 128,
                    // and 128 times 45056 shifted right by 16 gives 88 px, half the width.
                    int progressWidth = (loadIndex << 8 << 8) / (imageCount - 1 << 8) * 45056 >> 8 >> 8;
                    g.setColor(14618125);
                    g.fillRect(0, 206 - fontLineHeight - 2, progressWidth, fontLineHeight + 2);
                    g.setColor(13882583);
                    // The label is drawn once in the light colour and again in black clipped to
                    // the filled part, so it can be read over both halves of the bar.
                    drawCenteredTextInCanvas(this.lookupString("37"), 206 - fontLineHeight - 1, g, this);
                    g.setClip(0, 0, progressWidth, 206);
                    g.setColor(0);
                    drawCenteredTextInCanvas(this.lookupString("37"), 206 - fontLineHeight - 1, g, this);
                    g.setColor(0);
                    g.drawRect(0, 206 - fontLineHeight - 2, 176, fontLineHeight + 2);
                }
                break;
            // Sound prompt shown at start-up: a message in the middle and the two choices over the
            // soft keys.
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 176, 206);
                g.setColor(13882583);
                drawCenteredText(this.lookupString("42"), (206 - fontLineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("43"));
                drawLeftText(textBuffer.toString(), 206 - fontLineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("44"));
                drawRightText(textBuffer.toString(), 206 - fontLineHeight - 1, g);
                break;
        }
    }

    // Paint the menu-style states drawn on top of the background or the board.
    private void paintScreen(Graphics g) {
        // Title-flow menus clear to the splash background first; the in-game menu and in-game
        // options draw over the board painted just before.
        switch (state) {
            case 3:
                drawBackground(g);
                drawMainMenu(g);
                break;
            case 7:
                drawBackground(g);
                drawGameTypeMenu(g);
                break;
            case 8:
                drawBackground(g);
                drawOptions(g);
                break;
            case 11:
                drawBackground(g);
                drawHelp(g);
                break;
            case 17:
                drawGameMenu(g);
                break;
            case 18:
                drawOptions(g);
                break;
            case 20:
                drawLevelScreen(g);
                break;
        }
    }

    // Shared footer-style soft-key button used by multiple screens.
    private void drawButton(Graphics g, String text, boolean leftAligned) {
        // Draws a 70 px box on the bottom row, either at the left edge or at x 106 so that it ends
        // at 176. The clip is set to the box so the centred text lands inside it, and it stays
        // there afterwards.
        int height = fontLineHeight + 2;
        int x = leftAligned ? 0 : 106;
        g.setClip(0, 0, 176, 206);
        g.setColor(14618125);
        g.fillRect(x, 206 - height, 70, height);
        g.setClip(x, 206 - height, 70, height);
        g.setColor(0);
        drawCenteredText(text.toLowerCase(), 206 - height + 1, g);
        g.setColor(0);
        g.drawRect(x, 206 - height, 69, height - 1);
    }

    private void drawSoftKeyLeft(Graphics g) {
        drawButton(g, lookupString("29"), true);
    }

    private void drawPanelTitle(Graphics g, String text) {
        // One-row message panel, centred vertically and pushed down by half of lineHeight. It uses
        // panelX and panelInset as the last drawBackground call left them.
        int top = (206 - fontLineHeight + lineHeight) / 2;
        g.setColor(0);
        g.drawRect(panelX - 2, top - 3, 176 - panelInset + 3, fontLineHeight + 4);
        g.drawRect(panelX - 1, top - 4, 176 - panelInset + 1, fontLineHeight + 6);
        g.setColor(13882583);
        g.setClip(0, 0, 176, 206);
        g.setColor(14618125);
        g.fillRect(panelX, top - 2, 176 - panelInset, fontLineHeight + 3);
        g.setColor(9438212);
        g.drawLine(panelX, top - 2, 176 - panelX - 1, top - 2);
        g.setColor(0);
        drawCenteredText(text.toLowerCase(), top, g);
    }

    // Clear the canvas and draw the current title background image.
    private void drawBackground(Graphics g) {
        // Panels are 106 px wide, centred with 35 px on each side. The panel drawers read panelX
        // and panelInset as set here.
        this.panelX = 35;
        this.panelInset = this.panelX * 2;
        g.setClip(0, 0, 176, 206);
        g.setColor(0);
        g.fillRect(0, 0, 176, 206);
        if (splashImage != null)
            g.drawImage(splashImage, 88, 103, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Clips to the panel column, so drawLeftText indents 3 px from the panel edge rather than the
     * screen edge.
     */
    private void drawLabel(Graphics g, String text, int y, int panelX, int panelWidth) {
        g.setClip(panelX, 0, panelWidth, 206);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(13882583);
        drawLeftText(textBuffer.toString(), y + 1, g);
    }

    private void drawRow(Graphics g, String text, int y) {
        drawLabel(g, text, y, this.panelX, 176 - this.panelInset);
    }

    // Draw a full-width list row and flip its colors when selected.
    private void drawHighlightedRow(Graphics g, String text, int y, boolean selected) {
        // Fills the row, draws a light top and side bevel, and puts black pixels at its four
        // corners. The label is centred in the current clip, which callers leave at full width;
        // panels are symmetric, so that is also the panel's centre.
        if (selected) {
            g.setColor(14618125);
            g.fillRect(this.panelX, y - 1, 176 - this.panelInset, fontLineHeight + 1);
            g.setColor(9438212);
            g.drawLine(this.panelX + 1, y - 2, 176 - this.panelX - 2, y - 2);
            g.drawLine(this.panelX, y - 1, this.panelX, y + fontLineHeight - 2);
            g.drawLine(176 - this.panelX - 1, y - 1, 176 - this.panelX - 1, y + fontLineHeight - 2);
            g.setColor(0);
        } else {
            g.setColor(13882583);
            g.fillRect(this.panelX, y - 1, 176 - this.panelInset, fontLineHeight + 1);
            g.setColor(16382199);
            g.drawLine(this.panelX + 1, y - 2, 176 - this.panelX - 2, y - 2);
            g.drawLine(this.panelX, y - 1, this.panelX, y + fontLineHeight - 2);
            g.drawLine(176 - this.panelX - 1, y - 1, 176 - this.panelX - 1, y + fontLineHeight - 2);
            g.setColor(0);
        }
        g.setColor(0);
        g.drawLine(this.panelX - 1, y - 2, this.panelX, y - 2);
        g.drawLine(176 - this.panelX - 1, y - 2, 176 - this.panelX - 1, y - 2);
        g.drawLine(this.panelX - 1, y + fontLineHeight - 1, this.panelX, y + fontLineHeight - 1);
        g.drawLine(176 - this.panelX - 1, y + fontLineHeight - 1, 176 - this.panelX - 1, y + fontLineHeight - 1);
        drawCenteredText(text.toLowerCase(), y, g);
        g.setColor(0);
        g.drawLine(this.panelX, y + fontLineHeight, 176 - this.panelX, y + fontLineHeight);
    }

    // Draw the settings-style two-column row used by the options screen.
    private void drawTwoColumnRow(Graphics g, String leftText, String rightText, int y, boolean selected) {
        // The clip stays on the panel, so the label and the value keep their 3 px indents from its
        // edges.
        g.setClip(this.panelX, 0, 176 - this.panelInset, 206);
        if (selected) {
            g.setColor(14618125);
            g.fillRect(this.panelX, y - 1, 176 - this.panelInset, fontLineHeight + 1);
            g.setColor(9438212);
            g.drawLine(this.panelX, y - 1, 176 - this.panelX - 1, y - 1);
            g.drawLine(this.panelX, y, this.panelX, y + fontLineHeight - 1);
            g.drawLine(176 - this.panelX - 1, y, 176 - this.panelX - 1, y + fontLineHeight - 1);
        } else {
            g.setColor(16382199);
            g.drawLine(this.panelX + 1, y - 1, 176 - this.panelX - 2, y - 1);
            g.drawLine(this.panelX, y, this.panelX, y + fontLineHeight - 1);
            g.drawLine(176 - this.panelX - 1, y, 176 - this.panelX - 1, y + fontLineHeight - 1);
        }
        g.setColor(0);
        g.drawLine(this.panelX - 1, y - 1, this.panelX, y - 1);
        g.drawLine(176 - this.panelX - 1, y - 1, 176 - this.panelX - 1, y - 1);
        g.drawLine(this.panelX - 1, y + fontLineHeight - 1, this.panelX, y + fontLineHeight - 1);
        g.drawLine(176 - this.panelX - 1, y + fontLineHeight - 1, 176 - this.panelX - 1, y + fontLineHeight - 1);
        g.setColor(0);
        drawLeftText(leftText.toLowerCase(), y, g);
        g.setClip(this.panelX, 0, 176 - this.panelInset, 206);
        drawRightText(rightText.toLowerCase(), y, g);
        g.setColor(0);
        g.drawLine(this.panelX, y + fontLineHeight, 176 - this.panelX, y + fontLineHeight);
        g.setColor(0);
    }

    // Render the main-menu panel; the first item is hidden when there is no save.
    private void drawMainMenu(Graphics g) {
        // Panel height counts a title row plus one row per item, less one row when row 0 is
        // hidden. With 14 px lines the rows are 17 px, so 6 items give 118 px, or 101 px without a
        // save, and the panel then starts at (206 - 101) / 2 = 52.
        int itemCount = mainMenuItems.size();
        int rowHeight = fontLineHeight + 3;
        int fullHeight = itemCount * rowHeight + rowHeight - 1;
        int panelHeight = fullHeight - (hasSave ? 0 : rowHeight);
        int top = (206 - panelHeight) / 2;
        g.setColor(0);
        g.drawRect(this.panelX - 2, top - 1, 176 - this.panelInset + 3, panelHeight + 1);
        g.drawRect(this.panelX - 1, top - 2, 176 - this.panelInset + 1, panelHeight + 3);
        g.setColor(13882583);
        g.fillRect(this.panelX, top, 176 - this.panelInset, panelHeight);
        g.setColor(0);
        g.fillRect(this.panelX, top, 176 - this.panelInset + 1, rowHeight);
        this.drawRow(g, lookupString("12"), top);
        int y = top + rowHeight + 1;
        g.setClip(0, 0, 176, 206);
        for (int i = 0; i < itemCount; ++i) {
            // Without a save, row 0 is skipped and the rest move up one slot.
            if (i < (hasSave ? 0 : 1))
                continue;
            drawHighlightedRow(g, mainMenuItems.elementAt(i).toString(), y + 1, i == menuIndex);
            y += rowHeight;
        }
    }

    // Render the in-game menu on top of the board.
    private void drawGameMenu(Graphics g) {
        // Counts the title row together with the items: four items give five 17 px rows, 85 px,
        // with 14 px lines.
        int itemCount = gameMenuItems.size() + 1;
        int rowHeight = fontLineHeight + 3;
        int panelHeight = itemCount * rowHeight;
        int top = (206 - panelHeight) / 2;
        g.setClip(0, 0, 176, 206);
        g.setColor(0);
        g.drawRect(this.panelX - 2, top - 1, 176 - this.panelInset + 3, panelHeight);
        g.drawRect(this.panelX - 1, top - 2, 176 - this.panelInset + 1, panelHeight + 2);
        g.setColor(13882583);
        g.fillRect(this.panelX, top, 176 - this.panelInset, panelHeight - 1);
        g.setColor(0);
        g.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight);
        this.drawRow(g, lookupString("13"), top);
        int y = top + rowHeight + 1;
        for (int i = 0; i < itemCount - 1; ++i) {
            drawHighlightedRow(g, gameMenuItems.elementAt(i).toString(), y, i == menuIndex);
            y += rowHeight;
        }
    }

    /**
     * Shows the level picture "/b<levelIndex>.png", loaded once into levelImage, with an
     * index/count label in the right button; with no levels only a message panel appears.
     */
    private void drawLevelScreen(Graphics g) {
        g.setClip(0, 0, 176, 206);
        g.setColor(13882583);
        g.fillRect(0, 0, 176, 206);
        if (levelCount > 0) {
            if (levelImage == null) {
                try {
                    levelImage = Image.createImage("/b" + levelIndex + ".png");
                } catch (Exception ex) {
                }
            }
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textBuffer.setLength(0);
            textBuffer.append(levelIndex + 1);
            textBuffer.append("/");
            textBuffer.append(levelCount);
            g.setColor(5592405);
            g.fillRect(0, 206 - fontLineHeight - 2, font.stringWidth(textBuffer.toString()) + 4, fontLineHeight + 2);
            g.setColor(16777215);
            drawButton(g, textBuffer.toString(), false);
        } else {
            drawPanelTitle(g, this.lookupString("36"));
        }
        drawSoftKeyLeft(g);
    }

    private void drawGameTypeMenu(Graphics g) {
        int itemCount = gameTypeMenuItems.size();
        int rowHeight = fontLineHeight + 3;
        int panelHeight = (itemCount + 1) * rowHeight - 1;
        int top = (206 - panelHeight) / 2;
        g.setColor(0);
        g.drawRect(this.panelX - 2, top - 1, 176 - this.panelInset + 3, panelHeight + 2);
        g.drawRect(this.panelX - 1, top - 2, 176 - this.panelInset + 1, panelHeight + 4);
        g.setColor(13882583);
        g.fillRect(this.panelX, top, 176 - this.panelInset, panelHeight + 1);
        g.setColor(0);
        g.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight + 1);
        drawRow(g, this.lookupString("14"), top);
        int y = top + rowHeight + 1;
        for (int i = 0; i < itemCount; ++i) {
            drawHighlightedRow(g, gameTypeMenuItems.elementAt(i).toString(), y + 1, i == gameTypeMenuIndex);
            y += rowHeight;
        }
        drawSoftKeyLeft(g);
    }

    private void drawHelp(Graphics g) {
        // Draws the page that starts at helpPage times helpLinesPerPage. On a short last page the
        // panel shrinks: with 10 lines per page and 23 lines, page 3 shows 3 lines in a panel 4
        // rows high.
        int firstLine = helpPage * helpLinesPerPage;
        int totalLines = helpLines.size();
        int rowHeight = fontLineHeight + 1;
        int panelHeight = (helpLinesPerPage + 1) * rowHeight + 2;
        int visibleLines = totalLines - firstLine;
        if (visibleLines < helpLinesPerPage) {
            panelHeight = (visibleLines + 1) * rowHeight;
        }
        g.setClip(0, 0, 176, 206);
        g.setColor(0);
        g.drawRect(8, 4, 159, panelHeight + 2);
        g.drawRect(9, 3, 157, panelHeight + 4);
        g.setColor(13882583);
        g.fillRect(10, 5, 156, panelHeight + 1);
        g.setColor(0);
        g.fillRect(10, 5, 156, rowHeight + 1);
        drawLabel(g, this.lookupString("17"), 5, 10, 156);
        int y = rowHeight + 2;
        g.setColor(0);
        for (int i = firstLine; i < totalLines && i < firstLine + helpLinesPerPage; ++i) {
            g.drawString((String) helpLines.elementAt(i), 13, 5 + y + (i - firstLine) * rowHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeyLeft(g);
        // The page counter appears only when there is more than one page.
        if (helpPageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(helpPage + 1);
            textBuffer.append("/");
            textBuffer.append(helpPageCount);
            drawButton(g, textBuffer.toString(), false);
        }
    }

    // Draw the shared settings screen used from both the title and in-game flows.
    private void drawOptions(Graphics g) {
        // Three two-column rows under a title row. The selected row is the one whose y falls
        // between startY and startY plus one row; row k sits k rows down and startY is optionIndex
        // rows down less 1 px, so only k equal to optionIndex matches.
        int rowHeight = fontLineHeight + 2;
        drawSoftKeyLeft(g);
        drawButton(g, lookupString("28"), false);
        g.setClip(this.panelX, 0, 176 - this.panelX, 206);
        int height = rowHeight + rowHeight + rowHeight + rowHeight;
        int top = (206 - height) / 2;
        g.setClip(0, 0, 176, 206);
        g.setColor(0);
        g.drawRect(this.panelX - 2, top - 1, 176 - this.panelInset + 3, height + 1);
        g.drawRect(this.panelX - 1, top - 2, 176 - this.panelInset + 1, height + 3);
        g.setColor(13882583);
        g.fillRect(this.panelX, top, 176 - this.panelInset, height);
        g.setColor(0);
        g.fillRect(this.panelX, top, 176 - this.panelInset, rowHeight);
        this.drawRow(g, lookupString("16"), top);
        int y = top + rowHeight + 1;
        int startY = y + optionIndex * rowHeight - 1;
        g.setColor(0);
        drawTwoColumnRow(g, lookupString("23"), vibrateOn ? lookupString("30") : lookupString("31"), y,
                y >= startY && y <= startY + rowHeight);
        y += rowHeight;
        drawTwoColumnRow(g, lookupString("24"), soundOn ? lookupString("30") : lookupString("31"), y,
                y >= startY && y <= startY + rowHeight);
        y += rowHeight;
        drawTwoColumnRow(g, lookupString("25"), volume + "%", y, y >= startY && y <= startY + rowHeight);
    }

    /**
     * Draws the board for every state that shows it, including the in-game menu and options, which
     * paintScreen then draws on top.
     */
    private void paintGameState(Graphics g) {
        switch (state) {
            case 6:
                drawTable(g);
                drawPauseScreen(g);
                break;
            case 13:
                drawTable(g);
                drawPanelTitle(g, this.lookupString("38"));
                break;
            case 5:
            case 17:
            case 18:
                drawTable(g);
                break;
            case 15:
                drawTable(g);
                drawWinScreen(g);
                break;
            case 14:
                drawLoadingScreen(g);
                break;
        }
    }

    // Draw the live solitaire board: stock/waste, foundations, tableau, cursor, timers, and popups.
    private void drawTable(Graphics g) {
        // Draws back to front: background, stock, waste fan, foundations, columns, held cards,
        // cursor, timer, score, particles and popups. It needs the sprites loaded and images 4 to
        // 8 present.
        g.setClip(0, 0, 176, 206);
        g.drawImage(images[8], 0, 0, Graphics.TOP | Graphics.LEFT);
        // Empty-stock placeholder: images[5] for types 0 and 1, images[6] for type 2, the type
        // that never turns the stock over.
        if (gameType < 2) {
            g.drawImage(images[5], tableX + cardWidth / 2, tableY + cardHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.drawImage(images[6], tableX + cardWidth / 2, tableY + cardHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        // wastePile is compacted, so its count is the number of stock cards still in the array.
        int deckSize = countCards(wastePile);
        int backVisible = 0;
        // Draws at most two backs, 2 px apart, for the unturned cards above wastePointer. While a
        // waste card is held it sits at wastePointer + 1, so the loop stops before drawing it as a
        // back.
        for (int i = deckSize - 1; i > wastePointer && (selectedPile != -1 || i != wastePointer + 1); --i) {
            ++backVisible;
            // The back frame follows the game type.
            sprites[2].setFrame(gameType);
            sprites[2].setPosition(tableX + (backVisible - 1) * 2, tableY + 3 * pileSpacingY);
            sprites[2].paint(g);
            if (i == deckSize - 2)
                break;
        }
        if (wastePointer < deckSize && wastePointer >= 0) {
            int faceUpVisible = 0;
            // Fans the last wasteFan turned cards, each 4 px (faceUpStep / 2) right of the one
            // before, ending with the card at wastePointer.
            for (int i = wasteFan - 1; i >= 0; --i) {
                if (wastePointer - i < 0)
                    continue;
                // Unless the waste flip is running, the fan shows the cards that end at
                // wastePointer.
                if (animPile != -1) {
                    sprites[1].setFrame(wastePile[wastePointer - i]);
                    sprites[1].setPosition(tableX + cardWidth + cardSpacing + 2 + faceUpVisible * faceUpStep / 2,
                            tableY + 3 * pileSpacingY);
                    sprites[1].paint(g);
                } else if (animTimer > 0) {
                    // During the flip, the fan still shows the cards that were on top before the
                    // draw, drawCount places lower.
                    if (wastePointer - i - drawCount >= 0) {
                        sprites[1].setFrame(wastePile[wastePointer - i - drawCount]);
                        sprites[1].setPosition(tableX + cardWidth + cardSpacing + 2 + faceUpVisible * faceUpStep / 2,
                                tableY + 3 * pileSpacingY);
                        sprites[1].paint(g);
                    }
                    // The timer starts at 240 and has lost 40 before the first paint, so 200,
                    // 160, 120, 80 and 40 give frames 0, 0, 1, 1, 2 of the three-frame sheet.
                    sprites[7].setFrame(2 - animTimer / 80);
                    // The flip card moves from the stock toward the waste a third of the gap at a
                    // time: (animTimer - 1) / 80 is 2, 1, 1, 0, 0 for 200 down to 40.
                    sprites[7].setPosition(
                            tableX + (cardWidth + cardSpacing + 2) / 3 * (2 - (animTimer - 1) / 80)
                                    + cardSpacing + 2 + faceUpVisible * faceUpStep / 2,
                            tableY + 3 * pileSpacingY);
                    sprites[7].paint(g);
                }
                ++faceUpVisible;
            }
        }
        // Each foundation shows only its top card; while that card is held, the one under it shows
        // instead.
        for (int f = 0; f < 4; ++f) {
            boolean first = true;
            for (int j = 12; j >= 0; --j) {
                if (foundations[f][j] == -1979)
                    continue;
                if (selectedPile == -2 && f == selectedCard && first) {
                    first = false;
                    continue;
                }
                sprites[1].setFrame(foundations[f][j]);
                // Foundation f sits at foundationX plus f card widths and spacings, lowered by f
                // times pileSpacingY.
                sprites[1].setPosition(foundationX + f * (foundationSpacing + cardWidth), tableY + f * pileSpacingY);
                sprites[1].paint(g);
                break;
            }
        }
        // Each column draws its hidden backs 2 px apart, then its face-up cards faceUpStep apart.
        // It stops at a held card, so the held run is drawn at the cursor instead.
        for (int p = 0; p < 7; ++p) {
            int backStartY = tableauY;
            if (p > 0) {
                for (int b = 0; b < 6; ++b) {
                    if (b > p || hiddenCards[p - 1][b] == -1979)
                        continue;
                    sprites[2].setFrame(gameType);
                    sprites[2].setPosition(tableX + p * (cardSpacing + cardWidth), backStartY);
                    sprites[2].paint(g);
                    backStartY += 2;
                }
            }
            for (int c = 0; c < 20 && (selectedPile != p || selectedCard != c); ++c) {
                // A column that is revealing a card shows the flip sprite in place of its cards
                // until animTimer runs out.
                if (tableau[p][c] == -1979 || p == animPile) {
                    if (p != animPile || animTimer <= 0)
                        continue;
                    sprites[7].setFrame(2 - animTimer / 80);
                    sprites[7].setPosition(tableX + p * (cardSpacing + cardWidth), backStartY);
                    sprites[7].paint(g);
                    continue;
                }
                sprites[1].setFrame(tableau[p][c]);
                sprites[1].setPosition(tableX + p * (cardSpacing + cardWidth), backStartY);
                sprites[1].paint(g);
                backStartY += faceUpStep;
            }
        }
        // Each hidden back adds 2 px, so the cursor's y needs the hidden count of its column.
        int cursorHiddenCount = 0;
        if (cursorPile > 0) {
            cursorHiddenCount = countCards(hiddenCards[cursorPile - 1]);
        }
        int blinkShift = 0;
        // blinkTimer values of 800, 600, 400 and 200 give (t - 1) / 200 - 1 of 2, 1, 0 and -1, and
        // 2 is folded to 0, so held cards shift 0, 1, 0, -1 px across the cycle.
        if (selectedPile != -1979) {
            blinkShift = (blinkTimer - 1) / 200 - 1;
            if (blinkShift == 2)
                blinkShift = 0;
        }
        int cursorX, cursorY;
        // Zones 1 and 2 sit 4 px further apart than the columns, and the foundations use their own
        // layout. A column target is one faceUpStep below the card at cursorCard, so a held run
        // hangs below it: column 3 with 2 hidden cards and cursorCard 1 gives 60 + 4 + 8 + 8 = 80.
        if (cursorZone > 0 && cursorZone < 3) {
            cursorX = tableX + (cursorZone - 1) * (cardSpacing + 4 + cardWidth);
            cursorY = tableY + faceUpStep;
        } else if (cursorZone > 2 && cursorZone <= 6) {
            cursorX = foundationX + (cursorZone - 3) * (foundationSpacing + cardWidth);
            cursorY = tableY + (cursorZone - 3) * pileSpacingY;
        } else {
            cursorX = tableX + cursorPile * (cardSpacing + cardWidth);
            cursorY = tableauY + cursorHiddenCount * 2 + cursorCard * faceUpStep + faceUpStep;
        }
        cursorX += blinkShift;
        // The held waste card is at wastePointer + 1, because picking it up lowered the pointer.
        if (selectedPile == -1) {
            sprites[1].setFrame(wastePile[wastePointer + 1]);
            sprites[1].setPosition(cursorX, cursorY);
            sprites[1].paint(g);
        } else if (selectedPile == -2) {
            // A held foundation card is still that foundation's top card.
            sprites[1].setFrame(foundations[selectedCard][countCards(foundations[selectedCard]) - 1]);
            sprites[1].setPosition(cursorX, cursorY);
            sprites[1].paint(g);
        } else if (selectedPile != -1979 && selectedCard != -1979) {
            // A held run is drawn from selectedCard upward, each card faceUpStep lower than the
            // one before.
            for (int i = selectedCard; i < 20; ++i) {
                if (tableau[selectedPile][i] == -1979)
                    continue;
                sprites[1].setFrame(tableau[selectedPile][i]);
                sprites[1].setPosition(cursorX, cursorY + (i - selectedCard) * faceUpStep);
                sprites[1].paint(g);
            }
        }
        // Cursor frame 1 while selecting and 0 otherwise; it points at the middle of the target
        // card.
        sprites[3].setFrame(selecting ? 1 : 0);
        if (cursorZone > 2) {
            sprites[3].setPosition(foundationX + (cursorZone - 3) * (foundationSpacing + cardWidth) + blinkShift,
                    tableY + cardHeight / 2);
        } else if (cursorZone > 0) {
            sprites[3].setPosition(tableX + (cursorZone - 1) * (cardSpacing + 4 + cardWidth) + 1 + blinkShift,
                    tableY + cardHeight / 2);
        } else {
            sprites[3].setPosition(tableX + cursorPile * (cardSpacing + cardWidth) + blinkShift,
                    tableauY + cursorHiddenCount * 2 + cursorCard * faceUpStep + faceUpStep / 2);
        }
        sprites[3].paint(g);
        textBuffer.setLength(0);
        g.setColor(16777215);
        // Whole seconds of play, right-aligned so the last digit ends 2 px from the edge.
        textBuffer.append(elapsedMs / 1000L);
        drawNumber(textBuffer.toString(), 176 - charWidth * textBuffer.length() - 2, 206 - charHeight - 1, g);
        g.setClip(0, 0, 176, 206);
        // Type 0 shows no score. A negative score draws images[4] first, and drawNumber only moves
        // 3 px for the '-' in the text, so -12 shows as that image followed by 12.
        if (gameType > 0) {
            int x = 4;
            textBuffer.setLength(0);
            g.setColor(16777215);
            if (score < 0) {
                g.drawImage(images[4], 4, 206 - charHeight - 1, Graphics.TOP | Graphics.LEFT);
                x += images[4].getWidth();
            }
            textBuffer.setLength(0);
            textBuffer.append(score);
            drawNumber(textBuffer.toString(), x, 206 - charHeight - 1, g);
        }
        g.setClip(0, 0, 176, 206);
        drawParticles(g);
        g.setClip(0, 0, 176, 206);
        // Popups rise 2 px and lose one life each time the board is painted; at 0 the slot is
        // freed.
        int maxPopups = popupXs.length;
        g.setColor(16777215);
        for (int i = 0; i < maxPopups; ++i) {
            if (popupXs[i] == -1979)
                continue;
            int px = popupXs[i];
            int py = popupYs[i];
            if (popupValues[i] < 0) {
                g.drawImage(images[4], px, py - charHeight, Graphics.TOP | Graphics.LEFT);
                px += images[4].getWidth();
            }
            textBuffer.setLength(0);
            textBuffer.append(popupValues[i]);
            drawNumber(textBuffer.toString(), px, py - charHeight, g);
            popupYs[i] -= 2;
            --popupLives[i];
            if (popupLives[i] <= 0)
                popupXs[i] = -1979;
        }
    }

    // Message panel over the board; fire or the right soft key deals a new game.
    private void drawPauseScreen(Graphics g) {
        g.setColor(0);
        drawPanelTitle(g, this.lookupString("39"));
    }

    // Message panel on the title background with a right soft-key label.
    private void drawLoadingScreen(Graphics g) {
        this.drawBackground(g);
        g.setClip(0, 0, 176, 206);
        this.drawPanelTitle(g, this.lookupString("41"));
        textBuffer.setLength(0);
        textBuffer.append(this.lookupString("15"));
        this.drawButton(g, textBuffer.toString().toLowerCase(), false);
    }

    // Completion screen shown after a solved deal until the player presses through.
    private void drawWinScreen(Graphics g) {
        g.setClip(0, 0, 176, 206);
        this.drawPanelTitle(g, this.lookupString("40"));
        textBuffer.setLength(0);
        textBuffer.append(this.lookupString("15"));
        this.drawButton(g, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Layers by state: board screens, then menu screens, then overlays; each state uses whichever
     * layers list it.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        this.paintGameState(g);
        this.paintScreen(g);
        this.paintOverlay(g);
    }

    private static void setDefaultSettings() {
        soundOn = true;
        volume = 50;
        vibrateOn = true;
    }

    /**
     * Creates store A if needed and adds a record only when the store has none; the record holds
     * the sound flag, the volume and the vibrate flag, in that order.
     */
    private static void saveDefaultSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(soundOn);
                dos.writeByte(volume);
                dos.writeBoolean(vibrateOn);
                settingsStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the first record of store A as an int level count, a sound flag, a volume byte and a
     * vibrate flag. Any failure, including a missing store or a short record, restores the
     * defaults and tries to store them.
     */
    private void loadSettings() {
        boolean found = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
            int recordId = re.nextRecordId();
            byte[] data = settingsStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            levelCount = dis.readInt();
            soundOn = dis.readBoolean();
            volume = dis.readByte();
            vibrateOn = dis.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            found = false;
            try {
                // The store may still be null here; the inner catch absorbs that.
                settingsStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        if (!found) {
            setDefaultSettings();
            saveDefaultSettings();
        }
    }

    /**
     * Overwrites record 1 of store A in the layout loadSettings reads; if the store or the record
     * is missing, nothing is written.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(levelCount);
            dos.writeBoolean(soundOn);
            dos.writeByte(volume);
            dos.writeBoolean(vibrateOn);
            settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Fixed layout: int type, int score, long elapsed ms and int wastePointer, then every slot of
     * the tableau (140), hidden cards (36), foundations (52) and waste (24) as ints, 1028 bytes in
     * all. readGameState must read the same order. Cursor, selection, draw count and fan are not
     * stored.
     */
    private static void writeGameState(DataOutputStream dos) throws IOException {
        dos.writeInt(gameType);
        dos.writeInt(score);
        dos.writeLong(elapsedMs);
        dos.writeInt(wastePointer);
        for (int i = 0; i < 7; i++)
            for (int c = 0; c < 20; c++)
                dos.writeInt(tableau[i][c]);
        for (int i = 0; i < 6; i++)
            for (int c = 0; c < 6; c++)
                dos.writeInt(hiddenCards[i][c]);
        for (int i = 0; i < 4; i++)
            for (int c = 0; c < 13; c++)
                dos.writeInt(foundations[i][c]);
        for (int i = 0; i < 24; i++)
            dos.writeInt(wastePile[i]);
    }

    /**
     * Deletes store C first, so it holds a single record; if writing fails, the partial store is
     * deleted again. The close in finally repeats the one in try, and its exception is swallowed.
     */
    private void saveGame() {
        deleteSaveGame();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeGameState(dos);
            saveStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            deleteSaveGame();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Deleting a store that does not exist throws, and that is ignored.
     */
    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Mirror of writeGameState; reading the fields in any other order scrambles the deal.
     */
    private static void readGameState(DataInputStream dis) throws IOException {
        gameType = dis.readInt();
        score = dis.readInt();
        elapsedMs = dis.readLong();
        wastePointer = dis.readInt();
        for (int i = 0; i < 7; i++)
            for (int c = 0; c < 20; c++)
                tableau[i][c] = dis.readInt();
        for (int i = 0; i < 6; i++)
            for (int c = 0; c < 6; c++)
                hiddenCards[i][c] = dis.readInt();
        for (int i = 0; i < 4; i++)
            for (int c = 0; c < 13; c++)
                foundations[i][c] = dis.readInt();
        for (int i = 0; i < 24; i++)
            wastePile[i] = dis.readInt();
    }

    private void loadGame() {
        // Sprites are dropped before loadGameTypeAssets deals a game and loads a fresh set.
        releaseSprites();
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
            // Only the first record is read, since saveGame keeps just one.
            int recordId = re.nextRecordId();
            byte[] data = saveStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The stored type, the record's first int, sets up the sprites, layout, draw count, fan
            // and a fresh deal of the saved game; the stored piles then overwrite the deal.
            gameType = dis.readInt();
            loadGameTypeAssets();
            // Back to the record's start (a byte array stream's default mark) for the whole state.
            dis.reset();
            readGameState(dis);
            // The draw-three charge goes on at the first ten-second mark after the restored time.
            bonusSecond = (int) (elapsedMs / 10000L) * 10 + 10;
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            // On any failure it returns quietly, possibly after the fresh deal has already
            // started.
            return;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Opens store C without creating it; a missing store throws and counts as no save. The shared
     * handle ends up null either way.
     */
    private static boolean hasSavedGame() {
        boolean found = false;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
            found = re.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception e) {
            found = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        saveStore = null;
        System.gc();
        return found;
    }

    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Five default entries, sorted to 5000, 3500, 2000, 1000, 500.
     */
    private void resetHighScores() {
        clearHighScores();
        addHighScore("player", 500);
        addHighScore("player", 1000);
        addHighScore("player", 2000);
        addHighScore("player", 3500);
        addHighScore("player", 5000);
        sortScores(highScoreValues, highScoreNames);
    }

    private void addHighScore(String playerName, int playerScore) {
        highScoreNames.addElement(playerName);
        highScoreValues.addElement(new Integer(playerScore));
    }

    /**
     * Swaps both lists at the same two positions.
     */
    private static void swapScores(Vector values, Vector names, int index1, int index2) {
        Integer score1 = (Integer) values.elementAt(index1);
        Integer score2 = (Integer) values.elementAt(index2);
        String name1 = (String) names.elementAt(index1);
        String name2 = (String) names.elementAt(index2);
        values.setElementAt(score2, index1);
        names.setElementAt(name2, index1);
        values.setElementAt(score1, index2);
        names.setElementAt(name1, index2);
        System.gc();
    }

    // Sort descending and keep the best five entries.
    private void sortScores(Vector values, Vector names) {
        // Exchange sort: each position i swaps with any later entry that is strictly higher, so
        // the values end in descending order. Everything past the fifth entry is then removed.
        for (int i = 0; i < values.size() - 1; i++) {
            for (int j = i + 1; j < values.size(); j++) {
                Integer currentScore = (Integer) values.elementAt(i);
                Integer compScore = (Integer) values.elementAt(j);
                if (compScore.intValue() > currentScore.intValue()) {
                    swapScores(values, names, i, j);
                }
            }
        }
        while (values.size() > 5) {
            values.removeElementAt(5);
            names.removeElementAt(5);
        }
    }

    /**
     * Replaces the defaults with the records of store B, each a UTF name followed by an int score,
     * then sorts and trims to five. A missing or empty store leaves the defaults.
     */
    private void loadHighScores() {
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0) {
                clearHighScores();
                try {
                    RecordEnumeration re = store.enumerateRecords(null, null, false);
                    // The do-while is valid here, because the record count check guarantees a
                    // first record.
                    do {
                        byte[] recData = store.getRecord(re.nextRecordId());
                        bais = new ByteArrayInputStream(recData);
                        dis = new DataInputStream(bais);
                        String pName = dis.readUTF();
                        int pScore = dis.readInt();
                        addHighScore(pName, pScore);
                        bais = null;
                        dis = null;
                    } while (re.hasNextElement());
                    System.gc();
                    sortScores(highScoreValues, highScoreNames);
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ioe) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
            }
        }
    }

    /**
     * Claims the first free slot and returns its index, or -1 when all 20 are in use. Life gets 0
     * to 4 extra frames, so a burst fades unevenly.
     */
    private int spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color, int life) {
        for (int i = 0; i < particleX.length; i++) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVX[i] = vx;
                particleVY[i] = vy;
                particleAX[i] = ax;
                particleAY[i] = ay;
                particleSize[i] = size;
                particleColor[i] = color;
                particleLife[i] = life + randomAbs(5);
                return i;
            }
        }
        return -1;
    }

    /**
     * Velocities are in tenths of a pixel: position moves by v / 10, truncated, then the
     * acceleration is added to v. A vx of 30 with an ax of 1 moves 3 px a frame for ten frames
     * before reaching 40. A slot is freed on the frame after its life reaches 0.
     */
    private void updateParticles() {
        for (int i = 0; i < particleX.length; i++) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife[i]--;
                    particleX[i] += particleVX[i] / 10;
                    particleY[i] += particleVY[i] / 10;
                    particleVX[i] += particleAX[i];
                    particleVY[i] += particleAY[i];
                }
            }
        }
    }

    /**
     * Each particle is drawn as a filled square centred on its point.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < particleX.length; i++) {
            if (particleX[i] != -1979) {
                g.setColor(particleColor[i]);
                int half = particleSize[i] / 2;
                g.fillRect(particleX[i] - half, particleY[i] - half, particleSize[i], particleSize[i]);
            }
        }
    }

    /**
     * Does nothing while sound is off. Otherwise it stops the current player, then creates,
     * realizes and prefetches a MIDI player from the resource, applies the stored volume, sets the
     * loop count and starts it; errors are swallowed.
     */
    private void playMusic(String filename, int loopCount) {
        if (!soundOn)
            return;
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(filename), "audio/midi");
            player.realize();
            player.prefetch();
            setVolume(volume);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Applies a 0 to 100 level through the player's VolumeControl; with no player it does nothing.
     */
    private void setVolume(int volume) {
        if (player != null) {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(volume);
        }
    }

    private boolean isMusicPlaying() {
        boolean isPlaying = false;
        if (player == null)
            return isPlaying;
        // Among the MMAPI player states only STARTED passes this mask test.
        if ((player.getState() & Player.STARTED) == Player.STARTED)
            isPlaying = true;
        return isPlaying;
    }

    /**
     * Vibrates only while the setting is on; failures are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrateOn) {
            try {
                Display.getDisplay(SolitaireMidlet.instance).vibrate(duration);
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Stops, deallocates and closes the player, then drops it, so isMusicPlaying and playMenuMusic
     * see no music.
     */
    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                collectGarbage();
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Sizes the MenuScreen to 126 px rounded down to whole text lines (126 with 14 px lines, 120
     * with 15 px), centres it vertically, and places its list and entry areas from the same line
     * height.
     */
    private void createMenu() {
        int menuHeight = 126 / fontLineHeight * fontLineHeight;
        this.menu = new MenuScreen("Solitaire", this, font, -202, -203, 1, margin, (206 - menuHeight) / 2, menuWidth,
                menuHeight);
        this.menu.setListTop(this.menu.top + fontLineHeight + 3 + 1);
        this.menu.setEntryTop(this.menu.listTop + (getPadding() << 1) + font.getHeight() + 2);
        this.menu.scrollOffset = 0;
        this.menu.selectedIndex = 0;
        this.menu.entryX = margin + 10;
        this.menu.entryY = 206 - menuHeight + 3 * font.getHeight() + fontLineHeight + 3;
        this.menu.entryWidth = menuWidth - 20;
        this.menu.highlightColor = 14618125;
    }

    /**
     * Draws the splash background and a frame whose title row sits one row above the menu area
     * that createMenu uses, so the two line up.
     */
    public final void drawMenuFrame(Graphics g) {
        this.drawBackground(g);
        int menuHeight = 126 / fontLineHeight * fontLineHeight;
        int menuTop = (206 - menuHeight) / 2;
        int frameHeight = menuHeight + (fontLineHeight + 3);
        int titleTop = menuTop - (fontLineHeight + 3);
        g.setColor(0);
        g.drawRect(margin - 2, titleTop - 1, menuWidth + 3, frameHeight + 1);
        g.drawRect(margin - 1, titleTop - 2, menuWidth + 1, frameHeight + 3);
        g.setColor(13882583);
        g.fillRect(margin, titleTop, menuWidth, frameHeight);
        g.setColor(0);
        g.fillRect(margin, titleTop, menuWidth + 1, fontLineHeight + 3);
        this.drawRow(g, this.lookupString("32"), titleTop);
        g.setColor(0);
        g.setClip(0, 0, 176, 206);
    }

    public final void drawFilledBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(14618125);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
    }

    public final void drawMenuButton(Graphics g, String text) {
        this.drawButton(g, text, true);
    }

    public final void drawMenuLabel(Graphics g, String text) {
        this.drawButton(g, text, false);
    }

    /**
     * Highlighted takes priority over solid; the fill leaves a 2 px border.
     */
    public final void drawMenuCell(Graphics g, int x, int y, int width, int height, boolean solid,
            boolean highlighted) {
        if (highlighted) {
            g.setColor(14618125);
        } else if (solid) {
            g.setColor(16751104);
        } else {
            g.setColor(13882583);
        }
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(0);
    }

    public final int getPadding() {
        return 3;
    }

    public final int getSpacing() {
        return 3;
    }

    public final int getBorderWidth() {
        return 3;
    }

    /**
     * Maps indexes 0 to 12 to table keys counting down from "11" to "0", with index 10 using "29"
     * instead; any other index gives null.
     */
    public final String getMenuLabel(int index) {
        switch (index) {
            case 0:
                return this.getString("11");
            case 1:
                return this.getString("10");
            case 2:
                return this.getString("9");
            case 3:
                return this.getString("8");
            case 4:
                return this.getString("7");
            case 5:
                return this.getString("6");
            case 6:
                return this.getString("5");
            case 7:
                return this.getString("4");
            case 8:
                return this.getString("3");
            case 9:
                return this.getString("2");
            case 10:
                return this.getString("29");
            case 11:
                return this.getString("1");
            case 12:
                return this.getString("0");
        }
        return null;
    }

    /**
     * Puts this canvas back on the display, drops the MenuScreen and opens the title menu on row
     * 4, which showMainMenu keeps.
     */
    public final void returnToTitle() {
        Display.getDisplay(SolitaireMidlet.instance).setCurrent(this);
        this.menu = null;
        collectGarbage();
        menuIndex = 4;
        showMainMenu();
    }

    /**
     * Builds the menus from the string table once, so their labels are fixed for the life of the
     * canvas. It starts in the sound prompt, state 19, and the frame loop begins when showNotify
     * runs.
     */
    public SolitaireCanvas() {
        // false keeps key events coming to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        menuIndex = 0;
        optionIndex = 0;
        gameTypeMenuIndex = 0;
        // Defaults go in first, so every setting has a value even if reading the stored ones
        // fails.
        setDefaultSettings();
        loadSettings();

        mainMenuItems = new Vector();
        mainMenuItems.addElement(this.lookupString("15"));
        mainMenuItems.addElement(this.lookupString("14"));
        mainMenuItems.addElement(lookupString("17"));
        mainMenuItems.addElement(this.lookupString("16"));
        mainMenuItems.addElement(this.lookupString("19"));
        mainMenuItems.addElement(this.lookupString("20"));

        gameMenuItems = new Vector();
        gameMenuItems.addElement(lookupString("15"));
        gameMenuItems.addElement(this.lookupString("21"));
        gameMenuItems.addElement(lookupString("16"));
        gameMenuItems.addElement(this.lookupString("22"));

        gameTypeMenuItems = new Vector();
        gameTypeMenuItems.addElement(this.lookupString("48"));
        gameTypeMenuItems.addElement(this.lookupString("46"));
        gameTypeMenuItems.addElement(this.lookupString("47"));
        // Defaults are added first; loadHighScores replaces them only when store B has records.
        resetHighScores();
        loadHighScores();

        state = 19;
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null instead of throwing when the image cannot be loaded.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Throwable ex) {
        }
        return img;
    }

    /**
     * Restarts the frame loop, which run() stops while another screen is current.
     */
    public final void showNotify() {
        this.requestRepaint();
        this.serviceRepaints();
        Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
    }

    /**
     * Leaving in the middle of a game opens the in-game menu, so elapsed time and the timers stop
     * until the player resumes.
     */
    public final void hideNotify() {
        if (state == 5) {
            this.showGameMenu();
        }
    }

    private static void clearArray(Object[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0, len = array.length; i < len; ++i) {
            array[i] = null;
        }
    }

    /**
     * After this, drawTable cannot run until loadSprites fills the array again.
     */
    private void releaseSprites() {
        clearArray(this.sprites);
        this.sprites = null;
        System.gc();
    }

    private void reloadGameType() {
        loadGameTypeAssets();
    }

    /**
     * The only place the score is reset; startGame on its own keeps the old score. Images 7 and 8
     * are reloaded only when the type differs from the one already loaded.
     */
    private void loadGameTypeAssets() {
        this.stopMusic();
        score = 0;
        if (loadedGameType != gameType) {
            this.images[7] = null;
            this.images[8] = null;
            System.gc();
            this.loadBackgroundImages(gameType);
            loadedGameType = gameType;
        }
        this.startGame();
    }

    /**
     * Reads the resource as chars with the default reader, turns them back into bytes and decodes
     * those as UTF-8, leaving the text in textBuffer for the caller. A missing resource leaves the
     * buffer empty.
     */
    private void loadHelpText(String resourcePath) {
        textBuffer.setLength(0);
        InputStreamReader isr = null;
        try {
            InputStream in = this.getClass().getResourceAsStream(resourcePath);
            isr = new InputStreamReader(in);
            for (int rc = isr.read(); rc != -1; rc = isr.read()) {
                textBuffer.append((char) rc);
            }
            System.gc();
        } catch (Exception ex) {
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex) {
                }
            }
        }
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
    }

    /**
     * Deals a new game, then shows the ready screen in state 13 until fire is pressed.
     */
    private void startGame() {
        System.gc();
        initGameState();
        state = 13;
        this.requestRepaint();
        Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
    }

    /**
     * Java's % keeps the sign, so the result runs from -(bound - 1) to bound - 1.
     */
    private static int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Returns a value from 0 to bound - 1.
     */
    private static int randomAbs(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Checks store C again each time, so the continue row appears or hides; a cursor left on a
     * hidden row 0 moves to row 1. The repaint is serviced at once.
     */
    private void showMainMenu() {
        hasSave = hasSavedGame();
        if (menuIndex == 0 && !hasSave)
            menuIndex = 1;
        playMenuMusic();
        state = 3;
        this.requestRepaint();
        this.serviceRepaints();
        Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
    }

    private void showGameMenu() {
        menuIndex = 0;
        state = 17;
        this.requestRepaint();
        Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
    }

    /**
     * Frame size is the sheet size divided by the frame grid; a null image or an unusable size
     * gives null.
     */
    private static Sprite createSprite(Image image, int frameCountX, int frameCountY) {
        Sprite spr = null;
        try {
            int frameWidth = image.getWidth() / frameCountX;
            int frameHeight = image.getHeight() / frameCountY;
            spr = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception ex) {
        }
        return spr;
    }

    private static void clearCards(int[] pile) {
        for (int i = 0, len = pile.length; i < len; ++i) {
            pile[i] = -1979;
        }
    }

    /**
     * Fills the first empty slot, which is the top of a pile without gaps; a full pile ignores the
     * card.
     */
    private static void pushCard(int[] pile, int card) {
        for (int i = 0, len = pile.length; i < len; ++i) {
            if (pile[i] == -1979) {
                pile[i] = card;
                return;
            }
        }
    }

    /**
     * Counts non-empty slots wherever they are; for a pile without gaps this is the top index plus
     * one.
     */
    private static int countCards(int[] pile) {
        int cnt = 0;
        for (int i = 0, len = pile.length; i < len; ++i) {
            if (pile[i] != -1979) {
                cnt++;
            }
        }
        return cnt;
    }

    private static void swapCards(int[] pile, int idx1, int idx2) {
        int tmp = pile[idx1];
        pile[idx1] = pile[idx2];
        pile[idx2] = tmp;
    }

    /**
     * Shifts the slots from idx one place right, losing the value in the last slot, and puts the
     * card at idx; an idx past the end is ignored. Inserting x at 1 into a, b, empty gives a, x,
     * b.
     */
    private static void insertCard(int[] pile, int card, int idx) {
        if (pile.length - 1 < idx) {
            return;
        }
        for (int i = pile.length - 2; i >= idx; --i) {
            pile[i + 1] = pile[i];
        }
        pile[idx] = card;
    }

    /**
     * Moves cards left over gaps while keeping their order, and leaves the empty slots at the end.
     */
    private static void compactCards(int[] pile) {
        int dest = 0;
        for (int src = 0, len = pile.length; src < len; ++src) {
            if (pile[src] != -1979) {
                if (dest != src) {
                    pile[dest] = pile[src];
                    pile[src] = -1979;
                }
                dest++;
            }
        }
    }

    /**
     * The card sheet is 13 by 4, so frame n is card n, with rank n % 13 and suit n / 13. Backs and
     * flips have three frames each and the cursor two. The card size comes from one frame.
     */
    private void loadSprites() {
        sprites = new Sprite[9];

        sprites[1] = createSprite(images[1], 13, 4);
        sprites[2] = createSprite(images[2], 3, 1);
        sprites[7] = createSprite(images[7], 3, 1);
        sprites[3] = createSprite(images[3], 2, 1);

        cardWidth = sprites[1].getWidth();
        cardHeight = sprites[1].getHeight();
    }

    /**
     * 100 swaps of two random positions; a swap may pick the same position twice.
     */
    private static void shuffleDeck() {
        for (int i = 0; i < 100; ++i) {
            swapCards(deckOrder, randomAbs(52), randomAbs(52));
        }
    }

    /**
     * Cards 0 to 6 of the order start the seven columns face up, cards 7 to 27 fill hidden rows of
     * 1 to 6 cards, and cards 28 to 51 form the stock: 7 + 21 + 24 = 52.
     */
    private static void dealTableau() {
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 20; ++j) {
                tableau[i][j] = j == 0 ? deckOrder[i] : -1979;
            }
        }
        int deckIdx = 7;
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 6; ++j) {
                hiddenCards[i][j] = j <= i ? deckOrder[deckIdx++] : -1979;
            }
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 13; ++j) {
                foundations[i][j] = -1979;
            }
        }
        for (int i = 0; i < 24; ++i) {
            wastePile[i] = deckOrder[28 + i];
        }
    }

    /**
     * Fixed positions on the 176 px wide board; only the foundation row changes with game type.
     */
    private static void setupLayout() {
        tableX = 8;
        tableY = 11;
        switch (gameType) {
            case 0:
                pileSpacingY = 0;
                foundationX = 64;
                foundationSpacing = 6;
                break;
            case 1:
                pileSpacingY = 2;
                foundationX = 72;
                foundationSpacing = 5;
                break;
            case 2:
                pileSpacingY = 0;
                foundationX = 73;
                foundationSpacing = 5;
                break;
        }
        stockX = 9;
        tableauY = 60;
        cardSpacing = 3;
        faceUpStep = 8;
    }

    /**
     * Resets everything for a new deal except the score, then loads sprites, sets the layout,
     * shuffles and deals. Nothing is held, the cursor starts on column 0 and the stock is
     * unturned.
     */
    private void initGameState() {
        charWidth = images[0].getWidth() / 10;
        charHeight = images[0].getHeight();
        lineHeight = charHeight + 6;
        clearCards(popupXs);
        clearCards(popupYs);
        clearCards(popupValues);
        clearCards(popupLives);
        loadSprites();
        setupLayout();
        shuffleDeck();
        dealTableau();
        wastePointer = -1;
        cursorPile = 0;
        cursorCard = 0;
        cursorZone = 0;
        selecting = false;
        pickupTimer = 0;
        winState = 0;
        moveType = -1979;
        moveFromPile = -1979;
        moveFromCard = -1979;
        moveToPile = -1979;
        moveToSize = -1979;
        selectedPile = -1979;
        selectedCard = -1979;
        blinkTimer = 800;
        // Type 1 turns three cards and fans three.
        drawCount = 1;
        wasteFan = 1;
        if (gameType == 1) {
            drawCount = 3;
            wasteFan = 3;
        }
        elapsedMs = 0;
        // The first periodic charge comes at 10 s.
        bonusSecond = 10;
        doubleSelectTimer = 0;
        animPile = -1979;
        animTimer = 0;
        burstTimer = 0;
    }

    // Burst of 20 particles at the given point.
    private void burstParticles(int x, int y) {
        // randomInt gives -3 to 3, so velocities run from -30 to 30 tenths of a pixel, and each
        // particle accelerates in the direction it is already moving, with 0 treated as negative.
        // Sizes are 1 to 3 and lives 10 to 14 frames.
        for (int i = 0; i < 20; ++i) {
            int vx = randomInt(4) * 10;
            int vy = randomInt(4) * 10;
            spawnParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 1 + randomAbs(3), 15987852, 10);
        }
    }

    /**
     * Takes the first free popup slot with 15 paints of life; when all 20 slots are busy, the
     * popup is dropped.
     */
    private static void addPopup(int x, int y, int value) {
        for (int i = 0, len = popupXs.length; i < len; ++i) {
            if (popupXs[i] != -1979) {
                continue;
            }
            popupXs[i] = x;
            popupYs[i] = y;
            popupValues[i] = value;
            popupLives[i] = 15;
            return;
        }
    }

    /**
     * Picks up what the cursor is on: the top waste card (lowering wastePointer so it counts as
     * lifted, and shrinking the fan), a non-empty foundation's top card, or a column card together
     * with every card above it. Returns false when there is nothing there.
     */
    private boolean selectCursorCard() {
        boolean pickedUp = false;
        if (cursorZone == 2) {
            if (wastePointer >= 0) {
                selectedPile = -1;
                selectedCard = wastePointer;
                --wastePointer;
                pickedUp = true;
                if (wasteFan > 1)
                    --wasteFan;
            }
        } else if (cursorZone > 2 && cursorZone <= 6) {
            int foundSize = countCards(foundations[cursorZone - 3]);
            if (foundSize > 0) {
                selectedPile = -2;
                selectedCard = cursorZone - 3;
                pickedUp = true;
            }
        } else if (cursorCard >= 0 && tableau[cursorPile][cursorCard] != -1979) {
            selectedPile = cursorPile;
            selectedCard = cursorCard;
            pickedUp = true;
        }
        return pickedUp;
    }

    /**
     * The codes here are scoring events, not moveType values: 1 card to a foundation, 2 hidden
     * card revealed, 3 ten-second tick, 4 card taken off a foundation. Type 1 gives +10, +5, -2
     * and -10; type 2 gives +10 and -10 for events 1 and 4; type 0 gives nothing. The change is
     * added to score and returned for the popup.
     */
    private static int scoreForMove(int moveTypeVal) {
        int delta = 0;
        if (gameType == 1 && moveTypeVal == 1)
            delta = 10;
        if (gameType == 1 && moveTypeVal == 2)
            delta = 5;
        if (gameType == 1 && moveTypeVal == 3)
            delta = -2;
        if (gameType == 2 && moveTypeVal == 1)
            delta = 10;
        if (gameType > 0 && moveTypeVal == 4)
            delta = -10;
        score += delta;
        return delta;
    }

    /**
     * Takes moveType codes: in types 1 and 2, undoing 1 or 4 (a card that reached a foundation)
     * subtracts 10, and undoing 3 (a card taken off a foundation) adds 10 back.
     */
    private static int scoreForUndo(int moveTypeVal) {
        int delta = 0;
        if (gameType > 0 && (moveTypeVal == 1 || moveTypeVal == 4))
            delta = 10;
        if (gameType > 0 && moveTypeVal == 3)
            delta = -10;
        score -= delta;
        return delta;
    }

    /**
     * Drop step, run when fire turns selecting off. A column placement needs a card one rank below
     * the target card and of the other suit parity; an empty column (cursorCard -1) takes only a
     * king, rank 12; a foundation takes the card one above its top, or an ace, rank 0, when empty.
     * A failed drop puts the card back.
     */
    private void moveSelectedCard() {
        if (selectedPile == -1979 || selectedCard == -1979) {
            return;
        }
        boolean placed = false;
        boolean dropped = false;
        if (selectedPile == -1) {
            if (cursorZone == 0 && cursorCard == -1 && wastePile[selectedCard] % 13 == 12) {
                placed = true;
            } else if (cursorZone > 2) {
                // Card 14 goes on a foundation topped by 13, since 14 - 1 = 13.
                int foundSize = countCards(foundations[cursorZone - 3]);
                if (foundSize > 0 && wastePile[selectedCard] - 1 == foundations[cursorZone - 3][foundSize - 1]
                        || foundSize == 0 && wastePile[selectedCard] % 13 == 0) {
                    dropped = true;
                    moveType = 1;
                    moveToPile = cursorZone - 3;
                    moveToSize = countCards(foundations[cursorZone - 3]);
                    moveFromCard = selectedCard;
                    pushCard(foundations[cursorZone - 3], wastePile[selectedCard]);
                    wastePile[selectedCard] = -1979;
                    compactCards(wastePile);
                    int gained = scoreForMove(1);
                    if (gained != 0)
                        addPopup(foundationX + moveToPile * (foundationSpacing + cardWidth), tableY + cardHeight / 2,
                                gained);
                }
            } else if (cursorZone == 0 && cursorCard != -1
                    && wastePile[selectedCard] % 13 == tableau[cursorPile][cursorCard] % 13 - 1
                    && wastePile[selectedCard] / 13 % 2 != tableau[cursorPile][cursorCard] / 13 % 2) {
                // Card 20 (rank 7, parity 1) fits on card 8 (rank 8, parity 0): 20 % 13 = 7 = 8 %
                // 13 - 1, and parity 1 differs from 0.
                placed = true;
            }
            // Waste to column is moveType 2; moveToSize is the slot the card lands in.
            if (placed) {
                moveType = 2;
                moveToPile = cursorPile;
                moveToSize = countCards(tableau[cursorPile]);
                moveFromCard = selectedCard;
                pushCard(tableau[cursorPile], wastePile[selectedCard]);
                wastePile[selectedCard] = -1979;
                compactCards(wastePile);
            } else if (!dropped) {
                // Not placed anywhere: the pointer comes back up, so the card is on the waste
                // again, and the cursor returns there.
                cursorZone = 2;
                ++wastePointer;
                if (gameType == 1 && wasteFan < 3) {
                    ++wasteFan;
                }
            }
        } else if (selectedPile == -2) {
            int foundSize = countCards(foundations[selectedCard]);
            // A held foundation card can only go to a column; anywhere else the pick-up is
            // cancelled, and the card never left the foundation.
            if (cursorZone != 0) {
                selectedPile = -1979;
                selectedCard = -1979;
                return;
            }
            if (cursorCard >= 0 && foundations[selectedCard][foundSize - 1] % 13 == tableau[cursorPile][cursorCard] % 13
                    - 1 && foundations[selectedCard][foundSize - 1] / 13 % 2 != tableau[cursorPile][cursorCard] / 13 % 2) {
                placed = true;
            } else if (cursorCard == -1 && foundations[selectedCard][foundSize - 1] % 13 == 12) {
                placed = true;
            }
            if (placed) {
                moveType = 3;
                moveToPile = cursorPile;
                moveToSize = countCards(tableau[cursorPile]);
                moveFromPile = selectedCard;
                pushCard(tableau[cursorPile], foundations[selectedCard][foundSize - 1]);
                foundations[selectedCard][foundSize - 1] = -1979;
                // Taking a card off a foundation counts as scoring event 4.
                int gained = scoreForMove(4);
                if (gained != 0)
                    addPopup(stockX + cursorPile * (foundationSpacing + cardWidth),
                            tableauY + cursorCard + cardHeight / 2, gained);
            } else {
                // No fit: the cursor returns to the foundation the card came from.
                cursorZone = selectedCard + 3;
            }
        } else {
            // A column run cannot go to the stock or the waste.
            if (cursorZone == 1 || cursorZone == 2) {
                placed = false;
            } else if (cursorZone > 2) {
                int foundSize = countCards(foundations[cursorZone - 3]);
                // Only a column's top card goes to a foundation, never a run.
                if (selectedCard == countCards(tableau[selectedPile]) - 1 && (foundSize > 0
                        && tableau[selectedPile][selectedCard] - 1 == foundations[cursorZone - 3][foundSize - 1]
                        || foundSize == 0 && tableau[selectedPile][selectedCard] % 13 == 0)) {
                    dropped = true;
                    moveType = 4;
                    moveToPile = cursorZone - 3;
                    moveToSize = countCards(foundations[cursorZone - 3]);
                    moveFromPile = selectedPile;
                    moveFromCard = selectedCard;
                    pushCard(foundations[cursorZone - 3], tableau[selectedPile][selectedCard]);
                    tableau[selectedPile][selectedCard] = -1979;
                    int gained = scoreForMove(1);
                    if (gained != 0)
                        addPopup(foundationX + moveToPile * (foundationSpacing + cardWidth), tableY + cardHeight / 2,
                                gained);
                }
            } else if (cursorCard == -1 && tableau[selectedPile][selectedCard] % 13 == 12) {
                placed = true;
            } else if (cursorCard != -1 && tableau[selectedPile][selectedCard] % 13 == tableau[cursorPile][cursorCard]
                    % 13 - 1 && tableau[selectedPile][selectedCard] / 13 % 2 != tableau[cursorPile][cursorCard] / 13 % 2) {
                placed = true;
            }
            if (placed) {
                moveType = 5;
                moveToPile = cursorPile;
                moveToSize = countCards(tableau[cursorPile]);
                moveFromPile = selectedPile;
                moveFromCard = selectedCard;
                // Moves the selected card and every card above it, keeping their order; a run
                // dropped back on its own column stays where it is.
                for (int i = selectedCard; i < 20 && cursorPile != selectedPile; ++i) {
                    if (tableau[selectedPile][i] == -1979)
                        break;
                    pushCard(tableau[cursorPile], tableau[selectedPile][i]);
                    tableau[selectedPile][i] = -1979;
                }
                cursorCard = countCards(tableau[cursorPile]) - 1;
                // Dropping a run on its own column moves nothing, so this size check sets moveType
                // to 0 and leaves nothing to undo.
                if (moveToSize - 1 == cursorCard) {
                    moveType = 0;
                }
            } else if (!dropped) {
                // Failed drop: the cursor goes back onto the card that was lifted.
                cursorZone = 0;
                cursorPile = selectedPile;
                cursorCard = selectedCard;
            }
        }
        selectedPile = -1979;
        selectedCard = -1979;
    }

    /**
     * Double-press shortcut for a column's top card or the held waste card: the card goes to the
     * first foundation whose top is one below it, or an ace goes to the empty foundation whose
     * index equals its suit. Foundation cards and cards inside a column are left alone.
     */
    private boolean autoMoveToFoundation() {
        boolean moved = false;
        if (selectedPile == -1979 || selectedCard == -1979) {
            return false;
        }
        if (selectedPile >= 0) {
            if (selectedCard == countCards(tableau[selectedPile]) - 1) {
                for (int i = 0; i < 4; ++i) {
                    int foundSize = countCards(foundations[i]);
                    if (foundSize > 0 && tableau[selectedPile][selectedCard] - 1 == foundations[i][foundSize - 1]
                            || foundSize == 0 && tableau[selectedPile][selectedCard] % 13 == 0
                            && tableau[selectedPile][selectedCard] / 13 == i) {
                        moveType = 4;
                        moveToPile = i;
                        moveToSize = countCards(foundations[i]);
                        moveFromPile = selectedPile;
                        moveFromCard = selectedCard;
                        pushCard(foundations[i], tableau[selectedPile][selectedCard]);
                        tableau[selectedPile][selectedCard] = -1979;
                        moved = true;
                        break;
                    }
                }
            }
        } else if (selectedPile == -1) {
            for (int i = 0; i < 4; ++i) {
                int foundSize = countCards(foundations[i]);
                if (foundSize > 0 && wastePile[selectedCard] - 1 == foundations[i][foundSize - 1]
                        || foundSize == 0 && wastePile[selectedCard] % 13 == 0 && wastePile[selectedCard] / 13 == i) {
                    moveType = 1;
                    moveToPile = i;
                    moveToSize = countCards(foundations[i]);
                    moveFromCard = selectedCard;
                    pushCard(foundations[i], wastePile[selectedCard]);
                    wastePile[selectedCard] = -1979;
                    compactCards(wastePile);
                    moved = true;
                    break;
                }
            }
        }
        // Both sources score as event 1.
        if (moved) {
            int gained = scoreForMove(1);
            if (gained != 0) {
                addPopup(foundationX + moveToPile * (foundationSpacing + cardWidth), tableY + cardHeight / 2, gained);
            }
            selectedPile = -1979;
            selectedCard = -1979;
        }
        return moved;
    }

    /**
     * The game is won only when all four foundations hold 13 cards.
     */
    private static boolean isGameWon() {
        boolean won = true;
        for (int i = 0; i < 4; ++i) {
            if (countCards(foundations[i]) != 13) {
                won = false;
                break;
            }
        }
        return won;
    }

    /**
     * moveType codes: 1 waste to foundation, 2 waste to tableau, 3 foundation to tableau, 4
     * tableau to foundation, 5 tableau to tableau, 6 stock draw; 0 and -1979 leave nothing to
     * undo. moveToSize is the target's size before the move, which is the slot the moved card
     * landed in, so each case reads the card back from there; a draw keeps the waste pointer it
     * found in moveFromCard. Only the last move is kept.
     */
    private void undoMove() {
        switch (moveType) {
            case 1:
                // The card returns to its old waste index, and the pointer rises so it is the top
                // turned card again.
                insertCard(wastePile, foundations[moveToPile][moveToSize], moveFromCard);
                foundations[moveToPile][moveToSize] = -1979;
                ++wastePointer;
                if (gameType == 1 && wasteFan < 3)
                    ++wasteFan;
                break;
            case 6:
                // A draw is undone by restoring the pointer saved when it was made.
                wastePointer = moveFromCard;
                break;
            case 2:
                insertCard(wastePile, tableau[moveToPile][moveToSize], moveFromCard);
                tableau[moveToPile][moveToSize] = -1979;
                cursorCard = countCards(tableau[cursorPile]) - 1;
                ++wastePointer;
                if (gameType == 1 && wasteFan < 3)
                    ++wasteFan;
                break;
            case 3:
                // The card returns to the top of its foundation.
                pushCard(foundations[moveFromPile], tableau[moveToPile][moveToSize]);
                tableau[moveToPile][moveToSize] = -1979;
                cursorCard = countCards(tableau[cursorPile]) - 1;
                break;
            case 4:
                // The card goes back into its column at its old slot.
                insertCard(tableau[moveFromPile], foundations[moveToPile][moveToSize], moveFromCard);
                foundations[moveToPile][moveToSize] = -1979;
                break;
            case 5:
                // Every card past the target's old size belongs to the moved run and goes back
                // onto the source column in order.
                int addedSize = countCards(tableau[moveToPile]);
                for (int i = 0; i < addedSize - moveToSize; ++i) {
                    pushCard(tableau[moveFromPile], tableau[moveToPile][moveToSize + i]);
                    tableau[moveToPile][moveToSize + i] = -1979;
                }
                cursorCard = countCards(tableau[cursorPile]) - 1;
                break;
        }
        // The score reversal uses the code before handleCursorInput sets moveType to 0.
        scoreForUndo(moveType);
    }

    /**
     * Returns the first column with no face-up cards, whatever hidden cards it still has, or -1979
     * when there is none.
     */
    private static int findEmptyPile() {
        int result = -1979;
        for (int i = 0; i < 7; ++i) {
            if (countCards(tableau[i]) == 0) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Finds the foundation to jump the cursor to for the held card: an ace goes to the foundation
     * matching its suit if that one holds at most one card, and any other card to the first
     * foundation whose bottom card shares its suit. Returns -1 for none.
     */
    private static int findMatchingPile() {
        int result = -1;
        int targetCard = -1979;
        if (selectedPile == -2) {
            targetCard = foundations[selectedCard][countCards(foundations[selectedCard]) - 1];
        } else if (selectedPile == -1) {
            targetCard = wastePile[selectedCard];
        } else if (selectedPile >= 0) {
            targetCard = tableau[selectedPile][selectedCard];
        }
        if (targetCard % 13 == 0) {
            for (int i = 0; i < 4; ++i) {
                if (countCards(foundations[i]) > 1 || targetCard / 13 != i)
                    continue;
                result = i;
                break;
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                if (foundations[i][0] == -1979 || targetCard / 13 != foundations[i][0] / 13)
                    continue;
                result = i;
                break;
            }
        }
        return result;
    }

    private void handleCursorInput() {
        if (state != 5) {
            return;
        }
        // navLeft and navRight (4 and 6 keys) step between the seven columns and along the
        // top-row zones, while navUp and navDown (2 and 8 keys) step through a column's face-up
        // cards.
        navLeft = (pressedMask & LEFT_PRESSED) != 0;
        navRight = (pressedMask & RIGHT_PRESSED) != 0;
        navUp = (pressedMask & UP_PRESSED) != 0;
        navDown = (pressedMask & DOWN_PRESSED) != 0;
        navSelect = (pressedMask & FIRE_PRESSED) != 0;

        // Each frame consumes the bits once, so a held key moves the cursor one step per press,
        // not one per frame.
        pressedMask = 0;
        if (navLeft) {
            doubleSelectTimer = 0;
            if (cursorZone == 0) {
                // Skip empty columns unless they still hold hidden cards; with none to land on, the
                // cursor comes back to its own column.
                int startPile = cursorPile;
                // While selecting, the loop runs only once, so any column, empty or not, can be a
                // drop target.
                do {
                    --cursorPile;
                    if (cursorPile < 0) {
                        cursorPile = 6;
                    }
                } while (!selecting && cursorPile != startPile && countCards(tableau[cursorPile]) <= 0
                        && (cursorPile <= 0 || countCards(hiddenCards[cursorPile - 1]) <= 0));
                // On the column the run came from, the target is the card just below the run, or
                // -1 when the run starts at the bottom.
                if (cursorPile == selectedPile) {
                    cursorCard = selectedCard - 1;
                } else {
                    cursorCard = countCards(tableau[cursorPile]) - 1;
                }
            } else if (cursorZone == 2 && !selecting) {
                // Left from the waste reaches the stock only when nothing is held.
                cursorZone = 1;
            } else if (cursorZone > 2) {
                // While a waste card is held, left from a foundation returns to the waste;
                // otherwise the foundations step left, and the first one leads to the waste.
                if (selecting) {
                    if (selectedPile == -1) {
                        cursorZone = 2;
                    }
                } else {
                    --cursorZone;
                }
            }
        }
        if (navRight) {
            doubleSelectTimer = 0;
            if (cursorZone == 0) {
                int startPile = cursorPile;
                do {
                    ++cursorPile;
                    if (cursorPile == 7) {
                        cursorPile = 0;
                    }
                } while (!selecting && cursorPile != startPile && countCards(tableau[cursorPile]) <= 0
                        && (cursorPile <= 0 || countCards(hiddenCards[cursorPile - 1]) <= 0));
                if (cursorPile == selectedPile) {
                    cursorCard = selectedCard - 1;
                } else {
                    cursorCard = countCards(tableau[cursorPile]) - 1;
                }
            } else if (cursorZone == 2 && selecting) {
                // With the waste card held, right jumps to its foundation if one matches.
                int pileIdx = findMatchingPile();
                if (pileIdx > -1) {
                    cursorZone = 3 + pileIdx;
                }
            } else if (cursorZone > 0 && cursorZone < 6 && !selecting) {
                // Right steps along the top row up to the last foundation, zone 6.
                ++cursorZone;
            }
        }
        if (navUp) {
            doubleSelectTimer = 0;
            // Up walks toward the first face-up card, and from there to the stock.
            if (cursorCard - 1 >= 0 && cursorZone == 0 && !selecting) {
                --cursorCard;
            } else if (cursorCard - 1 < 0 && cursorZone == 0 && !selecting) {
                cursorZone = 1;
            } else if (cursorZone == 0 && selecting) {
                // Holding something in a column, up jumps to a matching foundation, or to the
                // waste when the held card came from there.
                int pileIdx = findMatchingPile();
                if (pileIdx > -1) {
                    cursorZone = 3 + pileIdx;
                } else if (selectedPile == -1) {
                    cursorZone = 2;
                }
            } else if (cursorZone > 0) {
                // From the top row back down into the columns: a held waste king targets the first
                // empty column at card -1, the source column targets the held card, and any other
                // column its last card.
                cursorZone = 0;
                int emptyIdx = -1979;
                if (selectedPile == -1 && wastePile[selectedCard] % 13 == 12) {
                    emptyIdx = findEmptyPile();
                }
                if (emptyIdx != -1979) {
                    cursorPile = emptyIdx;
                    cursorCard = -1;
                } else if (cursorPile == selectedPile) {
                    cursorCard = selectedCard;
                } else {
                    cursorCard = countCards(tableau[cursorPile]) - 1;
                }
            }
        }
        if (navDown) {
            doubleSelectTimer = 0;
            int size = countCards(tableau[cursorPile]);
            // Down walks toward the last card; from the last card the cursor moves to the stock.
            if (cursorCard + 1 < size && cursorZone == 0 && !selecting) {
                ++cursorCard;
            } else if (cursorZone > 0) {
                cursorZone = 0;
                int emptyIdx = -1979;
                if (selectedPile == -1 && wastePile[selectedCard] % 13 == 12) {
                    emptyIdx = findEmptyPile();
                }
                if (emptyIdx != -1979) {
                    cursorPile = emptyIdx;
                    cursorCard = -1;
                } else if (cursorPile == selectedPile) {
                    cursorCard = selectedCard;
                } else {
                    cursorCard = size - 1;
                }
            } else if (cursorCard + 1 == size && cursorZone == 0 && !selecting) {
                cursorZone = 1;
            } else if (cursorZone == 0 && selecting) {
                int pileIdx = findMatchingPile();
                if (pileIdx > -1) {
                    cursorZone = 3 + pileIdx;
                } else if (selectedPile == -1) {
                    cursorZone = 2;
                }
            }
        }
        if (navSelect) {
            // Select toggles selecting. A second press within 500 ms of the first, about 12
            // frames, sends the held card straight to a foundation. Any direction press zeroes
            // doubleSelectTimer and cancels that.
            selecting = !selecting;
            boolean autoMoved = false;
            if (selecting) {
                doubleSelectTimer = 500;
            } else if (doubleSelectTimer > 0) {
                autoMoved = autoMoveToFoundation();
            }
            if (autoMoved) {
                // A shortcut move may finish the game; the cursor then rests on the last card of
                // its column.
                winState = isGameWon() ? 1 : 0;
                cursorCard = countCards(tableau[cursorPile]) - 1;
            } else {
                int wasteSize = countCards(wastePile);
                if (cursorZone == 1) {
                    // Stock press. With drawCount 3 and 24 stock cards, pointer 19 goes to 22 with
                    // a fan of 3; the next press overshoots to 25, so the fan becomes 24 - 1 - 22
                    // = 1 and the pointer 23. With no cards left to turn, types 0 and 1 turn the
                    // stock back over and type 2 does nothing.
                    moveFromCard = wastePointer;
                    if (wastePointer + 1 < wasteSize) {
                        animPile = -1;
                        animTimer = 240;
                        wastePointer += drawCount;
                        wasteFan = drawCount;
                        if (wastePointer >= wasteSize) {
                            wasteFan = wasteSize - 1 - (wastePointer - drawCount);
                            wastePointer = wasteSize - 1;
                        }
                    } else if (gameType < 2) {
                        wastePointer = -1;
                    }
                    // moveType 6, with the pointer kept in moveFromCard, lets the draw be undone.
                    // pickupTimer drops the selecting flag that this press turned on, after about
                    // 3 frames.
                    moveType = 6;
                    pickupTimer = 100;
                } else if (selecting) {
                    // On an emptied column that still has hidden cards, select turns the top
                    // hidden card face up as the column's first card; this scores as event 2 and
                    // cannot be undone.
                    if (cursorZone == 0 && cursorCard == -1 && cursorPile > 0) {
                        int hiddenSize = countCards(hiddenCards[cursorPile - 1]);
                        if (hiddenSize > 0) {
                            animPile = cursorPile;
                            animTimer = 240;
                            pushCard(tableau[cursorPile], hiddenCards[cursorPile - 1][hiddenSize - 1]);
                            hiddenCards[cursorPile - 1][hiddenSize - 1] = -1979;
                            cursorCard = 0;
                            moveType = -1979;
                            int gained = scoreForMove(2);
                            if (gained != 0)
                                addPopup(tableX + cursorPile * (cardSpacing + cardWidth),
                                        tableauY + cardHeight / 2, gained);
                        }
                        pickupTimer = 100;
                    } else {
                        boolean picked = selectCursorCard();
                        // A successful pick-up keeps selecting on until the drop press.
                        pickupTimer = picked ? 0 : 100;
                    }
                } else {
                    // Selecting has just turned off, so the held card is dropped.
                    moveSelectedCard();
                    winState = isGameWon() ? 1 : 0;
                }
            }
        }
        // The 0 key undoes the last move while nothing is held; moveType then becomes 0, so only
        // one step back is possible.
        if (zeroHeld && moveType > 0 && !selecting) {
            undoMove();
            moveType = 0;
            if (cursorZone == 0)
                cursorCard = countCards(tableau[cursorPile]) - 1;
        }
    }

    /**
     * Advances every play timer by one 40 ms frame, so elapsed time counts frames rather than the
     * clock.
     */
    private void updateTimers() {
        elapsedMs += 40;
        if (animTimer > 0) {
            animTimer -= 40;
            if (animTimer <= 0) {
                animTimer = 0;
                animPile = -1979;
            }
        }
        if (doubleSelectTimer > 0) {
            doubleSelectTimer -= 40;
            if (doubleSelectTimer < 0)
                doubleSelectTimer = 0;
        }
        // The blink cycle runs only while something is held.
        if (selectedPile != -1979)
            blinkTimer -= 40;
        if (blinkTimer <= 0)
            blinkTimer = 800;
        if (pickupTimer > 0 && selecting) {
            pickupTimer -= 40;
            if (pickupTimer <= 0)
                selecting = false;
        }
        // Checked with ==, which works because one frame adds 40 ms and cannot skip a whole
        // second; at 10, 20 and 30 s type 1 loses 2 points each time.
        if (elapsedMs / 1000L == bonusSecond) {
            int gained = scoreForMove(3);
            if (gained != 0)
                addPopup(176 - charWidth * 3 - 2, 206 - charHeight - 1, gained);
            bonusSecond += 10;
        }
        // The winning frame only moves winState to 2; the bonus and the win screen follow on the
        // next frame.
        if (winState == 1) {
            ++winState;
        } else {
            if (winState != 2)
                return;
            // WIN_BONUS_TIME_MS is in milliseconds, so the bonus is gameType points per second left
            // under 3000 s. Type 2 won after 300 s adds 2 * 2700 = 5400; type 0 always adds
            // nothing.
            if (WIN_BONUS_TIME_MS - elapsedMs > 0L) {
                score = (int) (score + gameType * ((WIN_BONUS_TIME_MS - elapsedMs) / 1000L));
            }
            // Each win screen plays the ending tune once.
            firstRun = true;
            // The win screen keeps the board underneath and has its own update in run().
            state = 15;
            this.requestRepaint();
            Display.getDisplay(SolitaireMidlet.instance).callSerially(this);
            return;
        }
    }

    // One-frame update for active gameplay: input, timers, and particle effects.
    private void updateGame() {
        // Input comes first, so the timer update of the same frame sees a move's effects, such as
        // a win.
        handleCursorInput();
        updateTimers();
        updateParticles();
    }

    // Win screen update: plays the ending tune once and bursts particles every second.
    private void updateWinScreen() {
        if (firstRun) {
            playGameMusic();
            firstRun = false;
        }
        // A burst every 1000 ms at a random spot; burstTimer drops 40 per frame, about 26 frames
        // between bursts.
        if (burstTimer >= 0) {
            burstTimer -= 40;
        } else {
            burstTimer = 1000;
            burstParticles(randomAbs(176), randomAbs(206));
        }
        updateParticles();
    }
}
