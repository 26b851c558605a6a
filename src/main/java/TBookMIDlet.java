/*
 * Shows a book, held as numbered 4096-char resource chunks, one screen page at a time on a MIDP
 * canvas, with a menu and forms for bookmarks, navigation, search, display, autoscroll and
 * backlight settings. UI callbacks show forms directly but leave paging, jumping and search to one
 * worker thread: they queue a single pending action through setAction, and run takes it with
 * takeAction. Each page is drawn into backBuffer by renderPage with either a bitmap font read from
 * font resources or a system font. renderCurrent then has the canvas paint that buffer, waits for
 * drawPage to signal, and pre-renders the next page into the same buffer. Settings, bookmarks and
 * reading time persist as string records at fixed ids in a record store, written by saveSettings
 * and read back by loadSettings.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves both as the command listener for every form and menu and as the Runnable of the single
 * worker thread created in the constructor.
 */
public class TBookMIDlet extends MIDlet implements CommandListener, Runnable {
    /**
     * Shown on the splash and About screens.
     */
    private final String version = "4.0";
    /**
     * Passed to showForm to pick commands: OPTIONS adds Apply and Cancel, INFO adds only Ok, and
     * any other id adds none, leaving the caller to add its own.
     */
    private static final int INFO_FORM_ID = 101;
    private static final int OPTIONS_FORM_ID = 100;
    /**
     * Action codes queued by setAction and dispatched in run; IDLE means nothing is pending and
     * makes the worker sleep and run its timers.
     */
    private static final int ACTION_IDLE = 0;
    private static final int ACTION_JUMP = 1;
    private static final int ACTION_AUTOSCROLL = 2;
    private static final int ACTION_PAGE_STEP = 3;
    private static final int ACTION_SEARCH = 4;
    private static final int ACTION_EXIT_FORM = 5;
    private static final int ACTION_SHOW_FORM = 6;
    private static final int ACTION_INIT = 7;
    /**
     * These share the values of ACTION_SEARCH and ACTION_JUMP, so queueing them runs exactly those
     * actions in run.
     */
    private static final int ACTION_SEARCH_NEXT = 4;
    private static final int ACTION_JUMP_NEXT = 1;
    /**
     * Number of bookmark slots; slot 0 holds the newest and is where reading resumes at start.
     */
    private final int MAX_BOOKMARKS = 5;
    private Display display;
    private CanvasHost canvas;
    //---Book data---
    private int bookSize;
    /**
     * MAX_PAGES cache slots of CHUNK_SIZE chars each, filled by charAt from the book resources.
     */
    private char[][] pageData;
    /**
     * Index of the first character of the page on screen.
     */
    private int readPosition;
    /**
     * Positions and snippets are parallel arrays; a position of 0 or less counts as an empty slot
     * in the bookmark list.
     */
    private int bookmarkPositions[];
    private String bookmarkSnippets[];
    private boolean rotate = false;
    private boolean wrapWords = false;
    private String bookDetails, bookMaker, fontInfo;
    /**
     * Colour parts 0..255 as set by the display gauges.
     */
    private int bgRed, bgGreen, bgBlue;
    private int fontRed, fontGreen, fontBlue;
    /**
     * lineSpacing holds the choice index 0..2 and renderPage uses it as index minus one;
     * charSpacing holds the offset -1..1 added after every glyph.
     */
    private int lineSpacing, charSpacing;
    private boolean autoScroll;
    /**
     * Seconds without a page change before the worker turns the page.
     */
    private int autoScrollDelay;
    /**
     * Copies of the action and argument taken by takeAction; run reads lastActionArg as the jump,
     * search or start position.
     */
    private int lastAction;
    private int lastActionArg;
    /**
     * 0 until the first paint, 1 while the splash shows, 2 once the book is open; keys and the
     * exit save act only in 2.
     */
    private int state = 0;
    /**
     * False from showForm until renderCurrent has painted a page; it blocks keys and autoscroll
     * meanwhile.
     */
    private boolean ready;
    private Thread thread;
    /**
     * backlightMode is the backlight choice index 0..5 and backlightLevel the brightness 0..100.
     */
    private int backlightMode, backlightLevel;
    /**
     * Label and text pairs; showHelp adds one row per pair.
     */
    private static final String[] helpTexts = {"Dial, Left softkey, Fire: ", "Open main menu", "Key 1: ", "Setup autoscrolling options",
                          "Key 2: ", "Setup display options", "Key 3: ", "Setup backlight options",
                          "Key 4: ", "Open navigator menu", "Key 5: ", "Save bookmark", "Key 6: ", "Open saved bookmarks",
                          "Key 7, Up, Left: ", "Go to previous page", "Key 8: ", "Find text", "Key 9: ", "Search again",
                          "Key 0: ", "Date and Time", "Key *, #, Down, Right  ", "Go to next page"
                         };
    /**
     * Times the book was opened, incremented once per initialize.
     */
    private int openCount;
    /**
     * sessionStartMs marks when reading began in this session and savedSeconds is the total stored
     * by earlier sessions; readingTime adds the two.
     */
    private long sessionStartMs, lastPageTimeMs;
    private int savedSeconds;
    //---Menu---
    private Command menuCommand, selectCommand, okCommand, cancelCommand, applyCommand, gotoCommand;
    /**
     * Rebuilt on each showMenu; its indices map to the cases in commandAction.
     */
    private List menuList;
    /**
     * The order must match the switch in commandAction, which acts on the selected index, not on
     * the text.
     */
    private static final String menuItems[] = {"5: Save BookMark", "6: Load BookMark", "4: Navigator",
            "8: Find text", "2: Display options", "3: BackLight options", "1: Autoscroll options", "0: Date and Time", "Book info", "Help", "About", "Exit"
                                              };
//---Other----
    private Font font;
    /**
     * backBuffer holds the page image and is also the monitor that renderCurrent and drawPage use
     * to hand it over.
     */
    private Image backBuffer, splashImage, pointImage;
    //---Nokia specific---
    private boolean nokiaCanvas = false;
    /**
     * True when the profiles property has a 2 after its first character, for example MIDP-2.0.
     */
    private boolean midp2 = false;
    //--- FORMS ---
    private Form infoForm, searchForm, searchingForm, backlightForm, autoscrollForm, displaySetupForm,
         navigatorForm, helpForm, bookmarksForm;
    /**
     * Shared slots reused by whichever form is open; commandAction reads them back by index, so
     * only the latest form's items are valid.
     */
    private ChoiceGroup choiceGroups[];
    private TextField textFields[];
    private Gauge gauges[];
    //--- Pending action ---
    private int pendingAction, pendingActionArg;
    //--- Search options ---
    private boolean searchFromStart;
    private String searchText;
    private boolean matchCase;
    //-- Page render ---
    private int canvasWidth, canvasHeight;
    //--- Font ---
    private int lineHeight;
    /**
     * 16 buckets keyed by the low four bits of the char code.
     */
    private int[][] glyphTable;
    //--- Key events ---
    private boolean keyPressed;
    /**
     * lastInputTime drives the backlight timeout; lastActivityTime drives the autoscroll delay
     * since the last page was shown.
     */
    private long lastInputTime, lastActivityTime;
    //---Data and font IO---
    private int fontPos;
    private int fontChunk;
    /**
     * loadFont advances this; values 1..6 select system fonts, and 6 wraps it back to -1.
     */
    private int initStep; //-1: load custom font
    /**
     * Shared by the font reader and the cfg.dat read in initialize.
     */
    private DataInputStream dataStream;
    private InputStream resourceStream;
    //----
    private final int MAX_PAGES = 4;
    /**
     * Chunk number held in each cache slot, or -1 for none.
     */
    private int[] chunkIndex;
    /**
     * Must equal 1 << 12 to match the shift and mask in charAt.
     */
    private static final int CHUNK_SIZE = 4096;
    //----stack
    private int pendingPos, pendingLen;
    //---- profiling----
    private int maxPaintTime, maxLetters;
    /**
     * paintRequested lets drawPage copy the back buffer only when renderCurrent asked; fontLoaded
     * chooses the system font over the bitmap table.
     */
    private boolean paintRequested, fontLoaded;

    /**
     * Picks the profile and canvas, shows the canvas and starts the worker before queueing
     * ACTION_INIT; until then the worker sees ACTION_IDLE and only sleeps.
     */
    public TBookMIDlet() {
        try {
            // If the property is missing, the exception also skips the vendor class check, leaving
            // both flags false; indexOf > 0 ignores a 2 at position 0.
            midp2 = (System.getProperty("microedition.profiles").indexOf("2") > 0);
            // Class.forName throws when the class is absent, so reaching the assignment means it
            // exists.
            if (Class.forName("com.nokia.mid.ui.FullCanvas") != null) {
                nokiaCanvas = true;
            }
        } catch (Throwable t) {
        }
        display = Display.getDisplay(this);
        try {
            // Loading by name means the vendor canvas class is instantiated only when nokiaCanvas
            // is set.
            Class cv;
            if (nokiaCanvas) {
                cv = Class.forName("TBookNokiaCanvas");
            } else {
                cv = Class.forName("TBookCanvas");
            }
            canvas = (CanvasHost)cv.newInstance();
            canvas.setMidlet(this);
            display.setCurrent(canvas.getCanvas());
            canvas.getCanvas().repaint();
        } catch (Throwable tr) {
            System.out.println("Canvas init error: " + tr);
        }
        // Both timers start at construction, so the backlight timeout counts from launch.
        lastActivityTime = lastInputTime = System.currentTimeMillis();
        thread = new Thread(this);
        thread.start();
        setAction(ACTION_INIT, 0);

    }

    /**
     * Shifts the bookmarks down one slot, dropping the last, and stores the current position in
     * slot 0. The position is moved back so at least 100 chars follow it when the book is that
     * long; for example, 7950 in an 8000-char book becomes 7900. The snippet copies chars above
     * a space and one space for each run of blanks, skips leading blanks, and stops after 40
     * copied or 100 read. silent skips the settings write and the form.
     */
    private void saveBookmark(boolean silent) {
        int n, p;
        // Shifting from the end copies each slot before it is overwritten; the oldest, in the last
        // slot, is lost.
        for (n = MAX_BOOKMARKS - 1; n > 0; n--) {
            bookmarkPositions[n] = bookmarkPositions[n - 1];
            bookmarkSnippets[n] = bookmarkSnippets[n - 1];
        }
        p = readPosition;
        if (bookSize - p < 100) {
            p = bookSize - 100;
        }
        if (p < 0) {
            p = 0;
        }
        bookmarkPositions[0] = p;
        // 50 chars are enough: the loop stops once 40 are copied, and a single step adds at most
        // one.
        char a[] = new char[50];
        int n1 = 0;
        for (n = 0; n < 100; n++) {
            char c = charAt(p + n);
            if (c > ' ') {
                a[n1++] = c;
            } else {
                // n1 > 0 skips leading blanks, and the check on the previous char collapses a run
                // of blanks into one space.
                if (n1 > 0 && a[n1 - 1] != ' ') {
                    a[n1++] = ' ';
                }
            }
            if (n1 >= 40) {
                break;
            }
        }
        String st = new String(a, 0, n1);
        bookmarkSnippets[0] = st;
        if (!silent) {
            saveSettings();
            infoForm = new Form("BookMark");
            infoForm.append(pointImage);
            infoForm.append(new StringItem("BookMark saved", null));
            showForm(infoForm, INFO_FORM_ID);
        }

    }

    /**
     * Handles every command from the menu and forms. Branches that finish their own work return;
     * anything else, including Cancel, Ok and the Apply of the backlight and autoscroll forms,
     * falls through to ACTION_EXIT_FORM, which puts the reading page back.
     */
    public void commandAction(Command command, Displayable screen) {
        int n;
        // Any command counts as input for the backlight timeout.
        lastInputTime = System.currentTimeMillis();
        if (command == menuCommand) {
            showMenu();
            return;
        }
        if (screen == menuList) {
            // Any command other than Cancel acts on the highlighted item.
            if (command != cancelCommand) {
                switch (menuList.getSelectedIndex()) {
                case 0:
                    saveBookmark(false);
                    return;
                case 1:
                    showBookmarks();
                    return;
                case 2:
                    showNavigator();
                    return;
                case 3:
                    showSearch();
                    return;
                case 4:
                    showDisplay();
                    return;
                case 5:
                    showBacklight();
                    return;
                case 6:
                    showAutoscroll();
                    return;
                case 7:
                    showDateTime();
                    return;
                case 8:
                    showInfo();
                    return;
                case 9:
                    showHelp();
                    return;
                case 10:
                    showAbout();
                    return;
                case 11:
                    // Exit saves through destroyApp before telling the platform the MIDlet is
                    // gone.
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                }
            }
        }

        if (screen == displaySetupForm) {
            if (command == applyCommand) {
                // Reads back the items built in showDisplay, in the same index order.
                rotate = choiceGroups[0].isSelected(0);
                wrapWords = choiceGroups[1].isSelected(0);
                lineSpacing = choiceGroups[2].getSelectedIndex();
                // The choices -1, 0 and +1 sit at indices 0..2, so index 1 gives spacing 0.
                charSpacing = choiceGroups[3].getSelectedIndex() - 1;
                bgRed = gauges[0].getValue();
                bgGreen = gauges[1].getValue();
                bgBlue = gauges[2].getValue();
                fontRed = gauges[3].getValue();
                fontGreen = gauges[4].getValue();
                fontBlue = gauges[5].getValue();
                saveSettings();
                // A jump to the same position re-renders with the new layout; returning through
                // ACTION_EXIT_FORM would show the page drawn with the old settings.
                setAction(ACTION_JUMP, readPosition);
                return;
            }
        }

        if (screen == backlightForm) {
            if (command == applyCommand) {
                // After saving, this falls through to ACTION_EXIT_FORM below.
                backlightMode = choiceGroups[0].getSelectedIndex();
                backlightLevel = gauges[0].getValue();
                saveSettings();
            }
        }

        if (screen == navigatorForm) {
            if (command == gotoCommand) {
                switch (choiceGroups[0].getSelectedIndex()) {
                case 0:
                    setAction(ACTION_JUMP, 0);
                    return;
                case 1:
                    // Any target at or past bookSize takes the last-page path in run.
                    setAction(ACTION_JUMP, bookSize + 1);
                    return;
                case 2:
                    try {
                        n = Integer.parseInt(textFields[0].getString());
                        // 100% or more becomes 101 so the target lands past the end and takes the
                        // last-page path. Unparsable or negative input jumps to the start. For
                        // example, 25 of 8000 gives 2000.
                        if (n >= 100) {
                            n = 101;
                        }
                        if (n < 0) {
                            n = 0;
                        }
                    } catch (Exception e) {
                        n = 0;
                    }
                    setAction(ACTION_JUMP, (n * bookSize) / 100);
                    return;
                }
            }
        }

        if (screen == bookmarksForm) {
            if (command == gotoCommand) {
                n = choiceGroups[0].getSelectedIndex();
                // getSelectedIndex gives -1 when the list is empty.
                if (n >= 0) {
                    // Rows list only slots above 0: skip the unlisted ones up to the chosen row.
                    for (int i = 0; i <= n; i++) {
                        if (bookmarkPositions[i] <= 0) {
                            n++;
                        }
                    }
                    // With positions 0, 500, 0, 900, 1200 and row 1 chosen, n grows to 3 and the
                    // jump goes to 900.
                    setAction(ACTION_JUMP, bookmarkPositions[n]);
                    return;
                }
            }
        }

        if (screen == autoscrollForm) {
            if (command == applyCommand) {
                autoScroll = choiceGroups[0].isSelected(0);
                try {
                    n = Integer.parseInt(textFields[0].getString());
                    // Values below 1 and unparsable text keep the previous delay.
                    if (n < 1) {
                        n = autoScrollDelay;
                    }
                } catch (Exception e) {
                    n = autoScrollDelay;
                }
                autoScrollDelay = n;
                saveSettings();
            }
        }

        if (screen == searchForm) {
            if (command == applyCommand) {
                searchText = textFields[0].getString();
                searchFromStart = choiceGroups[0].isSelected(0);
                matchCase = choiceGroups[0].isSelected(1);
                // Cleared before the search starts, so a cancel from an earlier search does not
                // stop this one at once.
                cancelled = false;
                if (searchFromStart) {
                    setAction(ACTION_SEARCH, 0);
                    // setAction comes first; showSearching does not queue ACTION_SHOW_FORM, so the
                    // search stays pending.
                    showSearching(0);
                } else {
                    setAction(ACTION_SEARCH, readPosition);
                    showSearching(readPosition);
                }
                return;
            }
        }

        if (screen == searchingForm) {
            if (command == cancelCommand) {
                // This only raises the flag; search polls it for each char, and run then turns
                // Cancel into Ok.
                cancelled = true;
                return;
            }
        }

        // Returns to the page: renderCurrent paints the back buffer, which ACTION_SHOW_FORM
        // refilled with the current page when the form opened.
        setAction(ACTION_EXIT_FORM, 0);
    }


    /**
     * Reads an int length followed by that many UTF-16 chars, the string layout of cfg.dat.
     */
    private String readString(DataInputStream in) throws IOException {
        int n, len = in.readInt();
        char[] a = new char[len];
        for (n = 0; n < len; n++) {
            a[n] = in.readChar();
        }
        return new String(a);
    }


    /**
     * Saves only in the reading state with a position past 0, and any exception is dropped so exit
     * goes on.
     */
    public void destroyApp(boolean unconditional) {
        try {
            if (readPosition > 0 && state == 2) {
                saveBookmark(true);
                saveSettings();
            }
            // The store is closed even when nothing was saved; any failure is swallowed.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

//---------------- painter ---------------------------
    private int drawGlyph(Graphics g, int x, int y, char c) {
        int h, glyphWide = 0;
        int w, seek, pixels, runLength;

        if (c < 32) {
            return 0;
        }
        if (fontLoaded) {
            g.setFont(font);
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            return font.charWidth(c);
        }

        // Example: 'A' (65) lives in bucket 1.
        h = c & 15;
        seek = 0;
        // each entry: char code, column count, one bit mask per column
        while (seek < glyphTable[h].length) {
            if (glyphTable[h][seek++] == c) {
                glyphWide = glyphTable[h][seek++];
                break;
            }
            // Skips this entry: the int at seek is its column count, so it adds that many masks
            // plus one for the count itself; [65, 3, m1, m2, m3] moves seek from 1 to 5.
            seek += glyphTable[h][seek];
            seek++;
        }
        // A char missing from the table leaves glyphWide 0, so nothing is drawn and no width is
        // added.
        if (glyphWide > 0) {
            int hh;
            if (!rotate) {
                for (w = 0; w < glyphWide; w++) {
                    pixels = glyphTable[h][seek++];
                    runLength = 0;
                    // Bit 0 of the mask is the top row, and each run of set bits ends in a
                    // fillRect of its length; mask 0b0110 draws rows 1..2 as one 2-pixel rect.
                    for (hh = 0; hh < lineHeight; hh++) {
                        if ( (pixels & 1) != 0) {
                            runLength++;
                        } else {
                            if (runLength != 0) {
                                g.fillRect(x, y + hh - runLength, 1, runLength);
                                runLength = 0;
                            }
                        }
                        pixels >>= 1;
                    }

                    // Flushes a run that reaches the bottom row.
                    if (runLength != 0) {
                        g.fillRect(x, (y + hh - runLength), 1, runLength);
                    }
                    x++;
                }
            } else {
                // Rotated text: columns advance down the screen and rows grow leftwards from x,
                // turning the glyph a quarter turn clockwise.
                for (w = 0; w < glyphWide; w++) {
                    pixels = glyphTable[h][seek++];
                    runLength = 0;
                    for (hh = 0; hh < lineHeight; hh++) {
                        if ( (pixels & 1) != 0) {
                            runLength++;
                        } else {
                            if (runLength != 0) {
                                g.fillRect(x - hh, y, runLength, 1);
                                runLength = 0;
                            }
                        }
                        pixels >>= 1;
                    }

                    if (runLength != 0) {
                        g.fillRect(x - hh, y, runLength, 1);
                    }
                    y++;
                }
            }

        }
        return glyphWide;

    }

    /**
     * Records the canvas size, fills it white and centres the splash image if one loaded. The
     * title goes at the top and a second line at the bottom, each with a yellow shadow offset by
     * one pixel, but only when the image is present.
     */
    private void drawSplash(Graphics g) {
        canvasWidth = g.getClipWidth();
        canvasHeight = g.getClipHeight();
        if (canvasHeight == 144) {
            canvasHeight = 208;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (splashImage != null) {
            g.drawImage(splashImage, (canvasWidth - splashImage.getWidth()) >> 1,
                        (canvasHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }
        Font splashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(splashFont);
        String s = "mjBook " + version;
        int x = (canvasWidth - splashFont.stringWidth(s)) >> 1;
        int y = 8;
        if (splashImage != null) {
            g.setColor(0xffff00);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x00);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        splashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(splashFont);
        s = "www.bookreader.example";
        x = (canvasWidth - splashFont.stringWidth(s)) >> 1;
        y = canvasHeight - splashFont.getHeight() - 2;
        if (splashImage != null) {
            g.setColor(0xffff00);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x00);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies the back buffer only for a paint that renderCurrent requested, so other repaints draw
     * nothing here; notify then wakes renderCurrent, which waits on the same object.
     */
    private void drawPage(Graphics g) {
        synchronized (backBuffer) {
            if (paintRequested) {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            paintRequested = false;
            backBuffer.notify();
        }
    }


    /**
     * Keys are ignored until the reading state is reached and a page has been shown since the last
     * form. Digit keys KEY_NUM0..KEY_NUM9 keep their meaning. Other keys are mapped by game
     * action: up or left becomes KEY_NUM7 (previous page), right or down becomes KEY_POUND (next
     * page), and fire opens the menu. Anything still unmatched shows the next page.
     */
    public synchronized void handleKey(int keyCode, int gameAction) {
        lastInputTime = System.currentTimeMillis();
        keyPressed = true;
        if (state != 2) {
            return;
        }
        if (!ready) {
            return;
        }
        // First pass: digit keys and the listed codes keep their code, and 21 does so only on MIDP
        // 2; any other key is replaced by the code its game action maps to.
        switch (keyCode) {
        case -10:
        case -7:
        case -6:
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
            break;
        case 21:
            if (!midp2) {
                return;
            }
            break;
        default:
            switch (gameAction) {
            case Canvas.UP:
                keyCode = Canvas.KEY_NUM7;
                break;
            case Canvas.LEFT:
                keyCode = Canvas.KEY_NUM7;
                break;
            case Canvas.RIGHT:
                keyCode = Canvas.KEY_POUND;
                break;
            case Canvas.DOWN:
                keyCode = Canvas.KEY_POUND;
                break;
            case Canvas.FIRE:
                // Fire becomes -6 so the second switch opens the menu.
                keyCode = -6;
                break;
            }
            break;
        }

        // The second pass acts on the final code; cases that show a form return, while paging
        // cases only queue an action for the worker.
        switch (keyCode) {
        case -10:
        case -6:
        case 21:
            showMenu();
            return;
        case Canvas.KEY_NUM0:
            // Autoscroll is switched off for date, search, paging and the default next-page case,
            // but left on for the other forms.
            autoScroll = false;
            showDateTime();
            return;
        case Canvas.KEY_NUM1:
            showAutoscroll();
            return;
        case Canvas.KEY_NUM2:
            showDisplay();
            return;
        case Canvas.KEY_NUM3:
            showBacklight();
            return;
        case Canvas.KEY_NUM4:
            showNavigator();
            return;
        case Canvas.KEY_NUM5:
            saveBookmark(false);
            return;
        case Canvas.KEY_NUM6:
            showBookmarks();
            return;
        case Canvas.KEY_NUM7:
            autoScroll = false;
            setAction(ACTION_PAGE_STEP, 0);
            break;
        case Canvas.KEY_NUM8:
            autoScroll = false;
            showSearch();
            return;
        case Canvas.KEY_NUM9:
            if (searchText != null) {
                if (searchText.length() > 0) {
                    autoScroll = false;
                    cancelled = false;
                    // Starting one char past the page start keeps the match at the top of this
                    // page from being found again.
                    setAction(ACTION_SEARCH_NEXT, readPosition + 1);
                    showSearching(readPosition + 1);
                }
            }
            return;
        default:
            autoScroll = false;
            // ACTION_AUTOSCROLL shows the next page that renderCurrent already drew, so a forward
            // step needs no new render before display.
            setAction(ACTION_AUTOSCROLL, 0);
            break;
        }
    }

    /**
     * Dispatches on state: the first paint clears the screen and records its size, the splash is
     * then drawn until run sets state 2, and after that only the back buffer is shown.
     */
    public synchronized void paint(Graphics g) {
        switch (state) {
        case 0:
            drawBlank(g);
            state = 1;
            break;
        case 1:
            drawSplash(g);
            break;
        default:
            drawPage(g);
            break;
        }
    }

    /**
     * Adds the commands for id, shows the form and clears ready, so keys and autoscroll pause
     * until a page is painted again.
     */
    private void showForm(Displayable form, int id) {
        switch (id) {
        case OPTIONS_FORM_ID:
            form.addCommand(applyCommand);
            form.addCommand(cancelCommand);
            break;
        case INFO_FORM_ID:
            form.addCommand(okCommand);
            break;
        }
        form.setCommandListener(this);
        ready = false;
        display.setCurrent(form);
        // For the searching form, ACTION_SEARCH was queued just before, and queueing
        // ACTION_SHOW_FORM would replace it in the single pending slot.
        if (form != searchingForm) {
            // Meanwhile the worker redraws the current page into backBuffer, which still holds the
            // pre-rendered next page, so leaving the form shows the right page.
            setAction(ACTION_SHOW_FORM, 0);
        }
    }

//----------- page stepper ----------------------------
    private int renderPage(Graphics g, int p, boolean forward) {
        int n, x, y, i, ii;
        int w, k, pp;
        int timer;
        char c;

        timer = (int) System.currentTimeMillis();
        g.setColor(bgRed, bgGreen, bgBlue);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(fontRed, fontGreen, fontBlue);

        n = 0;
        pp = p;
        // Line pitch: lineSpacing 0..2 stands for -1..+1, so a 12-pixel font with index 1 gives 12
        // pixels per line.
        w = (lineHeight + lineSpacing - 1);
        if (!rotate) {
            // Only whole lines are drawn: 200 pixels at a 12-pixel pitch gives 16 lines.
            k = canvasHeight / w;
            // Backward pages fill from the bottom line upwards.
            y = forward ? 0 : ( (k - 1) * w);
            for (i = 0; i < k; i++) {
                x = 1;
                ii = findLineEnd(p, forward, canvasWidth);
                // A zero-length line means no text remains in that direction.
                if (ii == 0) {
                    break;
                }
                if (!forward) {
                    p -= ii;
                }
                // s stays true until the first visible char, so the leading blanks of a line are
                // not drawn.
                boolean s = true;
                for (n = 0; n < ii; n++) {
                    c = charAt(p + n);
                    // A 0 char is padding past the end of the last chunk.
                    if (c == 0) {
                        break;
                    }
                    if (!s || !isSpace(c)) {
                        x += drawGlyph(g, x, y, c);
                        x += charSpacing;
                        s = false;
                    }
                }

                if (forward) {
                    p += ii;
                    y += w;
                } else {
                    y -= w;
                }
            }
            if (bookSize == 0) {
                g.setColor(255, 0, 0);
                g.fillRect(canvasWidth - 1, 0, 1, canvasHeight);
            } else {
                // Green covers the part up to p: at p 4000 of 8000 with height 200, the split is
                // at row 100, marked by a small black tick.
                n = p * canvasHeight / bookSize;
                g.setColor(0, 255, 0);
                g.fillRect(canvasWidth - 1, 0, 1, n);
                g.setColor(255, 0, 0);
                g.fillRect(canvasWidth - 1, n, 1, canvasHeight);
                g.setColor(0x00);
                g.fillRect(canvasWidth - 2, n - 2, 2, 4);
            }
        } else { //rotate
            // Rotated: lines become columns from the right edge leftwards, and the progress bar
            // runs along the bottom, filling from the right.
            k = canvasWidth / w;
            x = forward ? canvasWidth : (canvasWidth - ( (k - 1) * w));
            for (i = 0; i < k; i++) {
                y = 1;
                ii = findLineEnd(p, forward, canvasHeight);
                if (ii == 0) {
                    break;
                }
                if (!forward) {
                    p -= ii;
                }
                boolean s = true;
                for (n = 0; n < ii; n++) {
                    c = charAt(p + n);
                    if (c == 0) {
                        break;
                    }
                    if (!s || !isSpace(c)) {
                        y += drawGlyph(g, x, y, c);
                        y += charSpacing;
                        s = false;
                    }
                }
                if (forward) {
                    p += ii;
                    x -= w;
                } else {
                    x += w;
                }
            }
            if (bookSize == 0) {
                g.setColor(255, 0, 0);
                g.fillRect(0, canvasHeight - 1, canvasWidth, 1);
            } else {
                n = p * canvasWidth / bookSize;
                g.setColor(0, 255, 0);
                g.fillRect(canvasWidth - n, canvasHeight - 1, n, 1);
                g.setColor(255, 0, 0);
                g.fillRect(0, canvasHeight - 1, canvasWidth - n, 1);
                g.setColor(0x00);
                g.fillRect(canvasWidth - n - 2, canvasHeight - 2, 4, 2);
            }
        }
        // Chars covered, measured from the start point in the direction drawn.
        n = forward ? (p - pp) : (pp - p);
        timer = (int) System.currentTimeMillis() - timer;
        // Records the timing of the fullest page seen so far.
        if (n > maxLetters) {
            maxPaintTime = timer;
            maxLetters = n;
        }
        return n;
    }




    public void startApp() {

    }

    public void pauseApp() {
    }




    /**
     * Pads 0..9 with a leading zero: 5 gives 05, while 12 stays 12.
     */
    private String twoDigits(int a) {
        return (a < 10 ? "0" : "") + Integer.toString(a);
    }


    /**
     * Returns book char p from a four-slot cache of 4096-char chunks. Chunk p >> 12 lives in slot
     * chunk & 3: p 9000 is chunk 2, offset 808, slot 2, and chunk 6 would evict it. On a miss the
     * slot is refilled from resource book<chunk>.dat, and a short file is padded with 0 chars,
     * which renderPage treats as the end of the text.
     */
    private char charAt(int p) {
        int idx = p >> 12;
        int slot = idx & (MAX_PAGES - 1);
        if (chunkIndex[slot] != idx) {
            int i = 0;
            chunkIndex[slot] = idx;
            try {
                InputStream in =
                    getClass().getResourceAsStream("/book" +
                                                   idx + ".dat");
                DataInputStream inData = new DataInputStream(in);
                try {
                    for (int n = 0; n < CHUNK_SIZE; n++) {
                        pageData[slot][i++] = inData.readChar();
                    }
                } catch (EOFException e) {
                }
                for (int n = i; n < CHUNK_SIZE; n++) {
                    pageData[slot][n] = 0;
                }
                inData.close();
            } catch (Exception e) {
                System.out.println("data io error: " +
                                   e.getMessage());
            }
        }

        return pageData[slot][p & (CHUNK_SIZE - 1)];
    }




    /**
     * Gives the advance width of c without drawing it: the system font's width, or the column
     * count from the same glyphTable entry that drawGlyph uses; 0 when the char is missing.
     */
    private int charWidth(char c) {
        int n = 0, h;
        if (fontLoaded) {
            return font.charWidth(c);
        }
        h = c & 15;
        while (n < glyphTable[h].length) {
            if (glyphTable[h][n++] == c) {
                return glyphTable[h][n];
            }
            n += glyphTable[h][n];
            n++;
        }
        return 0;
    }


    /**
     * Moves the pending action into lastAction and lastActionArg and clears the slot, so each
     * queued action runs once; being synchronized with setAction, an action and its argument are
     * taken together.
     */
    private synchronized int takeAction() {
        lastAction = pendingAction;
        lastActionArg = pendingActionArg;
        pendingAction = ACTION_IDLE;
        return lastAction;
    }


    /**
     * Total reading time as hh:mm:ss: 3725 seconds gives 01:02:05. Hours are not capped, so 100
     * hours prints 100.
     */
    private String readingTime() {
        int t, h, m, s;
        t = savedSeconds +
            (int) ((System.currentTimeMillis() - sessionStartMs) / 1000);
        h = t / 3600;
        t = t % 3600;
        m = t / 60;
        s = t % 60;
        return twoDigits(h) + ":" + twoDigits(m) + ":" + twoDigits(s);
    }


    /**
     * Reads 0 or 1. The default 3 passed on marks an empty record, so any value other than 0 or 1
     * yields val.
     */
    private boolean loadBoolSetting(int nr, boolean val) {
        int n;
        n = loadIntSetting(nr, 3);
        switch (n) {
        case 0:
            return false;
        case 1:
            return true;
        }
        return val;
    }


    /**
     * An empty record yields val through loadString's default, and text that does not parse also
     * yields val.
     */
    private int loadIntSetting(int nr, int val) {
        int i;
        try {
            String s = loadString(nr, Integer.toString(val));
            i = Integer.parseInt(s);
        } catch (Exception e) {
            i = val;
        }
        return i;
    }


    /**
     * Records hold big-endian UTF-16 pairs as written by saveString, and a trailing odd byte is
     * dropped. A missing or empty record returns s, and so does a stored null (a single NUL char,
     * also the placeholder from ensureRecords).
     */
    private String loadString(int nr, String s) {
        try {
            byte[] rec = recordStore.getRecord(nr);
            if (rec == null || rec.length < 1 || (rec.length == 2 && rec[0] == 0 && rec[1] == 0)) {
                return s;
            }
            int l = rec.length;
            int n, c, i;
            // Example: the bytes 0x00 0x41 become 'A'.
            char[] a = new char[l >> 1];
            for (n = 0; n < (l >> 1); n++) {
                c = (rec[n << 1] & 255) << 8;
                i = rec[ (n << 1) + 1] & 255;
                a[n] = (char) (c | i);
            }
            return new String(a);
        } catch (RecordStoreException ex) {
            System.out.println(ex.getMessage());
        }
        return s;
    }

    private boolean isVisible(char c) {
        return c > ' ';
    }

    private boolean isNewline(char c) {
        return c == 10;
    }

    private boolean isSpace(char c) {
        return c <= ' ';
    }

    /**
     * Word boundaries for wrapping: a period, a comma, or any char up to a space.
     */
    private boolean isBreak(char c) {
        return c == '.' || c == ',' || c <= ' ';
    }

    /**
     * Counts how many chars fit on one line of border pixels, starting at p going forward or
     * ending at p going backward. The width starts at 1 and must stay under border - 4 pixels. A
     * newline ends the line, and with wrapWords the break falls at the last period, comma or
     * blank. Widths come from charWidth, matching the font drawGlyph draws with.
     */
    private int findLineEnd(int p, boolean forward, int border) {
        int n;
        char c;
        int chw, w, lw, wr;
        w = 1;
        wr = border - 4;
        lw = -1;
        //-- parse forward --
        if (forward) {
            n = p;
            while (n < bookSize) {
                c = charAt(n);
                if (isNewline(c)) {
                    // The newline belongs to this line, so the next line starts after it.
                    return n - p + 1;
                }
                if (isBreak(c)) {
                    lw = n;
                }
                w += charWidth(c);
                w += charSpacing;
                // The char that reaches the limit is left for the next line: with border 100 and
                // 8-pixel chars, the 12th char brings w to 97, so the line holds 11.
                if (w >= wr) {
                    break;
                }
                n++;
            }
            if (n >= bookSize) {
                // The rest of the book fits, so it forms the last line.
                return bookSize - p;
            }
            if (!wrapWords) {
                return n - p;
            }
            //break at the last word boundary, if any
            if (lw > p) {
                // The line ends just after the boundary char; lw > p means a boundary other than
                // the first char was found.
                return lw - p + 1;
            } else {
                return n - p;
            }
        }
        //---parse backward--
        n = p;
        // Backward scan: the newline at p itself ends the line being built and is passed over; an
        // earlier newline ends the scan.
        while (n >= 0) {
            c = charAt(n);
            if (isNewline(c)) {
                if (n != p) {
                    return p - n;
                }
            } else {
                if (isBreak(c)) {
                    lw = n;
                }
            }
            w += charWidth(c);
            w += charSpacing;
            if (w >= wr) {
                break;
            }
            n--;
        }
        if (n < 0) {
            // The scan reached the book start, so all p chars before p form the line.
            return p;
        }
        if (wrapWords) {
            //no word boundary within the line
            if (lw < n) {
                return p - n;
            }
            //skip the boundary characters
            for (chw = lw; chw < p; chw++) {
                // lw is the leftmost boundary seen, so the line starts at the first non-boundary
                // char after it.
                if (!isBreak(charAt(chw))) {
                    return p - chw;
                }
            }
        }
        return p - n;
    }

    /**
     * Queues one action for the worker, replacing any not yet taken; together with takeAction it
     * is the only handover from UI callbacks to run.
     */
    private synchronized void setAction(int action, int arg) {
        pendingAction = action;
        pendingActionArg = arg;
    }

    /**
     * Reads the int at fontPos from the font resources, which hold 2048 ints per file named
     * font<k>.dat, so int 2048 is the first of font1.dat. Mode 0 restarts at int 0, mode 1
     * continues, and any other mode closes the stream and returns -1.
     */
    private int readFontInt(int mode) throws IOException {
        int page;
        switch (mode) {
        case 0:
            fontPos = 0;
            fontChunk = -1;
            break;
        case 1:
            break;
        default:
            dataStream.close();
            return -1;
        }
        // Opening a new file closes the previous one; a fontChunk of -1 after mode 0 means none is
        // open yet.
        page = fontPos >> 11;
        if (page != fontChunk) {
            if (fontChunk >= 0) {
                dataStream.close();
            }
            fontChunk = page;
            resourceStream = getClass().getResourceAsStream("/font" +
                    fontChunk + ".dat");
            dataStream = new DataInputStream(resourceStream);
        }
        fontPos++;
        return dataStream.readInt();
    }



    /**
     * Runs on the worker for ACTION_INIT: shows the splash, builds the commands and the shared
     * item arrays, loads the font, reads the cfg.dat defaults, and then lets saved settings
     * override them.
     */
    private void initialize() {
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
        }
        // Full screen is requested here only when the vendor canvas is not used.
        if (midp2 && !nokiaCanvas) {
            canvas.setFullScreen(true);
        }
        // Switches paint to the splash.
        state = 1;
        canvas.getCanvas().repaint();
        cancelCommand = new Command("Cancel", Command.CANCEL, 90);
        applyCommand = new Command("Apply", Command.OK, 20);
        gotoCommand = new Command("GoTo", Command.OK, 20);
        selectCommand = new Command("Select", Command.OK, 20);
        okCommand = new Command("Ok", Command.CANCEL, 20);
        menuCommand = new Command("Menu", Command.SCREEN, 10);
        //--- forms -----
        choiceGroups = new ChoiceGroup[10];
        textFields = new TextField[10];
        gauges = new Gauge[10];
        bookmarkPositions = new int[MAX_BOOKMARKS];
        bookmarkSnippets = new String[MAX_BOOKMARKS];
        bgRed = bgGreen = bgBlue = 255;
        fontRed = fontGreen = fontBlue = 0;
        // Makes loadFont take the custom bitmap path.
        initStep = -1;
        //---font geometry
        glyphTable = new int[16][];
        loadFont();
        //---------
        chunkIndex = new int[MAX_PAGES];
        // -1 marks empty slots, so the first charAt in each chunk loads it.
        for (int n = 0; n < chunkIndex.length; n++) {
            chunkIndex[n] = -1;
        }
        pageData = new char[MAX_PAGES][CHUNK_SIZE];
        //-----

        try {
            // cfg.dat holds eleven ints (size, two spacings, wrap and rotate flags, six colour
            // parts) and then three length-prefixed strings; a failure keeps the fields read so
            // far and the defaults for the rest.
            resourceStream = getClass().getResourceAsStream("/cfg.dat");
            dataStream = new DataInputStream(resourceStream);
            bookSize = dataStream.readInt();
            lineSpacing = dataStream.readInt();
            charSpacing = dataStream.readInt();
            wrapWords = (dataStream.readInt() != 0);
            rotate = (dataStream.readInt() != 0);
            bgRed = dataStream.readInt();
            bgGreen = dataStream.readInt();
            bgBlue = dataStream.readInt();
            fontRed = dataStream.readInt();
            fontGreen = dataStream.readInt();
            fontBlue = dataStream.readInt();

            bookDetails = readString(dataStream);
            fontInfo = readString(dataStream);
            bookMaker = readString(dataStream);
            dataStream.close();
        } catch (Exception e) {
        }

        // A missing or bad size falls back to 8000 chars, so the percentages and progress bars
        // never divide by zero.
        if (bookSize <= 0) {
            bookSize = 8000;
        }

        try {
            pointImage = Image.createImage("/point.png");
        } catch (Exception e) {
        }
        // Ensures 40 records exist before loadSettings reads ids 1 to 28.
        ensureRecords(40);
        // Runs after cfg.dat, so saved values override the book defaults while empty records keep
        // them.
        loadSettings();
        openCount++;
        searchFromStart = true;
    }

    /**
     * First paint: clears to white and records the canvas size from the clip.
     */
    private void drawBlank(Graphics g) {
        canvasWidth = g.getClipWidth();
        canvasHeight = g.getClipHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

    }

    /**
     * Worker loop that takes one action per pass and runs it. isAlive is true for the running
     * thread itself, so the loop does not end.
     */
    public void run() {
        int n;
        long t;

        while (thread.isAlive()) {
            switch (takeAction()) {
            case ACTION_SEARCH:
                // Starts at lastActionArg; -1 covers both not found and cancelled, which the flag
                // tells apart.
                n = search(lastActionArg, searchText);
                if (n == -1) {
                    if (cancelled) {
                        searchingForm.setTitle("Cancelled");
                    } else {
                        searchingForm.setTitle("Not Found");
                        // Filling the gauge shows that the whole book was scanned.
                        gauges[0].setValue(bookSize - 1);
                    }
                    // Swaps Cancel for Ok; Ok falls through commandAction to ACTION_EXIT_FORM.
                    searchingForm.removeCommand(cancelCommand);
                    searchingForm.addCommand(okCommand);
                } else {
                    // A match becomes the top of the page.
                    readPosition = n;
                    pageAdvance = renderPage(backBuffer.getGraphics(), readPosition, true);
                    renderCurrent();
                }
                break;
            case ACTION_JUMP:
                readPosition = lastActionArg;
                // Past the end: the page is drawn backwards so it ends at the last char, then
                // readPosition moves back by the chars drawn to reach the page start. With
                // bookSize 8000 and a 600-char page, it becomes 7399.
                if (readPosition >= bookSize) {
                    readPosition = bookSize -
                                   1;
                    pageAdvance =
                        renderPage(backBuffer.getGraphics(),
                                   readPosition, false);
                    readPosition -= pageAdvance;
                }
                else{
                 pageAdvance =
                    renderPage(backBuffer.getGraphics(), readPosition, true);
                }
                renderCurrent();
                break;
            case ACTION_AUTOSCROLL:
                // Shows the page that renderCurrent pre-rendered; its start and length become
                // current.
                readPosition = pendingPos;
                pageAdvance = pendingLen;
                renderCurrent();
                break;
            case ACTION_IDLE:
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                t = System.currentTimeMillis();
                if (autoScroll && ready) {
                    // With a 3-second delay, the page turns once 3000 ms have passed since the
                    // last page was shown.
                    if ( (lastActivityTime +
                          (autoScrollDelay * 1000)) <
                        t) {
                        setAction(ACTION_AUTOSCROLL,
                                  0);
                        lastActivityTime = t;
                    }
                }
                // Backlight is driven only on the vendor canvas, on every idle tick. Mode 0 keeps
                // it off and 1 keeps it on at backlightLevel; modes 2..5 stay on for 10, 20, 30 or
                // 40 seconds after the last input, and autoscroll keeps the light on.
                if (nokiaCanvas) {
                    switch (backlightMode) {
                    case 0:
                        canvas.setLights(0);
                        break;
                    case 1:
                        canvas.setLights(backlightLevel);
                        break;
                    default:
                        if (autoScroll) {
                            canvas.setLights(backlightLevel);
                        } else {
                            if ( (lastInputTime +
                                  (10000 * (backlightMode - 1))) < t) {
                                canvas.setLights(0);
                            } else {
                                canvas.setLights(backlightLevel);
                            }
                        }
                        break;
                    }
                }

                break;
            case ACTION_PAGE_STEP:
                // Draws the page ending at the current start, then moves the start back by that
                // page's length, stopping at 0.
                pageAdvance = renderPage(backBuffer.getGraphics(), readPosition, false);
                readPosition -= pageAdvance;
                if (readPosition < 0) {
                    readPosition = 0;
                }
                renderCurrent();

                break;
            case ACTION_EXIT_FORM:
                // Shows the back buffer, which ACTION_SHOW_FORM refilled with the current page.
                renderCurrent();
                break;
            case ACTION_SHOW_FORM:
                // Draws the current page behind the form, so leaving the form shows this page
                // instead of the pre-rendered next one.
                pageAdvance = renderPage(backBuffer.getGraphics(), readPosition, true);
                break;
            case ACTION_INIT:
                initialize();
                // Keeps the splash up for at most 2 seconds, as 10 waits of 200 ms, ending early
                // on a key press.
                for (n = 0; n < 10; n++) {
                    try {
                        Thread.sleep(200);
                        if (keyPressed)
                            break;
                    } catch (Exception e) {
                    }
                }
                sessionStartMs = System.currentTimeMillis();
                state = 2;
                splashImage = null;
                // Created after the splash, at the size its paints recorded.
                backBuffer =
                    Image.createImage(canvasWidth,
                                  canvasHeight);
                // Only devices with neither MIDP 2 nor the vendor canvas get an on-screen Menu
                // command.
                if (!midp2&&!nokiaCanvas) {
                    canvas.getCanvas().addCommand(menuCommand);
                    canvas.getCanvas().setCommandListener(this);
                }
                // Resumes at bookmark slot 0, which destroyApp refreshes on exit.
                readPosition = lastActionArg = bookmarkPositions[0];
                if (readPosition >= bookSize) {
                    readPosition = bookSize -
                                   1;
                    pageAdvance =
                        renderPage(backBuffer.getGraphics(),
                                   readPosition, false);
                    readPosition -= pageAdvance;
                }
                else{
                 pageAdvance =
                    renderPage(backBuffer.getGraphics(), readPosition, true);
                }
                renderCurrent();
                break;
            }

        }
    }

    /**
     * Puts the canvas back on screen, has it paint the back buffer and waits for drawPage to
     * notify. It then draws the next page into the same buffer and keeps that page's start and
     * length in pendingPos and pendingLen for ACTION_AUTOSCROLL.
     */
    private int renderCurrent() {

        display.setCurrent(canvas.getCanvas());
        // wait until the canvas has painted the back buffer
        synchronized (backBuffer) {
            try {
                paintRequested = true;
                canvas.getCanvas().repaint();
                // wait releases the lock, so drawPage can enter, copy the buffer and notify.
                backBuffer.wait();
            } catch (Exception e) {
            }
        }
        // Keys and autoscroll resume only once the page is on screen.
        ready = true;
        Graphics g = backBuffer.getGraphics();
        // Restarts the autoscroll delay from this page.
        lastActivityTime = System.currentTimeMillis();
        // The next page starts right after the chars this one covered.
        pendingPos = readPosition + pageAdvance;
        pendingLen = renderPage(g, pendingPos, true);
        return pendingLen;
    }

    /**
     * initStep picks the font and then advances: -1 or 0 loads the bitmap font from the font
     * resources, and 1..6 pick a plain or bold system font in small, medium or large size, with 6
     * wrapping back to -1.
     */
    private void loadFont() {
        int i = 0, n, k;
        switch (initStep++) {
        case 0:
            break;
        case 1:
            setFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
            return;
        case 2:
            setFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            return;
        case 3:
            setFont(Font.STYLE_PLAIN, Font.SIZE_LARGE);
            return;
        case 4:
            setFont(Font.STYLE_BOLD, Font.SIZE_SMALL);
            return;
        case 5:
            setFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            return;
        case 6:
            setFont(Font.STYLE_BOLD, Font.SIZE_LARGE);
            initStep = -1;
            return;
        }

        // Cleared first so drawGlyph and charWidth use glyphTable; any read error leaves the
        // buckets read so far.
        fontLoaded = false;
        //load custom font
        try {
            // Layout: the line height, then for each of the 16 buckets a length followed by that
            // many ints.
            lineHeight = readFontInt(0);
            for (i = 0; i < 16; i++) {
                k = readFontInt(1);
                glyphTable[i] = new int[k];
                for (n = 0; n < k; n++) {
                    glyphTable[i][n] = readFontInt(1);
                }
            }
            // Mode 2 closes the open font file.
            readFontInt(2);
        } catch (Throwable ex) {
        }

    }

    /**
     * Stored as 1 or 0, the only values loadBoolSetting accepts.
     */
    private void saveBool(int nr, boolean value) {
        if (value) {
            saveInt(nr, 1);
        } else
            saveInt(nr, 0);
    }

////------ search ----
    private int search(int start, String what) {
        int n, m, l;
        char c, a;
        boolean found;
        m = 0;
        if (what == null) {
            return -1;
        }
        if (what.length() <= 0) {
            return -1;
        }

        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        if (!matchCase) {
            what = what.toLowerCase();
        }
        // Only positions whose char equals the first pattern char get the full comparison.
        c = what.charAt(0);
        l = what.length();
        for (n = start; n < bookSize; n++) {
            a = charAt(n);
            if (!matchCase) {
                a = Character.toLowerCase(a);
            }
            if (a == c) {
                // There is no room left for the pattern, and later positions have even less: with
                // bookSize 8000 and a 5-char pattern, a first-char hit at 7997 ends the search.
                if (l > bookSize - n) {
                    return -1;
                }
                found = true;
                for (int i = 1; i < l; i++) {
                    a = charAt(n + i);
                    if (!matchCase) {
                        a = Character.toLowerCase(a);
                    }
                    if (a != what.charAt(i)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return n;
                }
            }
            m++;
            // m & 1023 is 0 once every 1024 chars; gauges[0] is the gauge showSearching created.
            if ( (m & ((1024) - 1)) == 0) {
                gauges[0].setValue(n);
            }
            if (cancelled) {
                return -1;
            }
        }
        return -1;
    }
////--------setting save/load --------
    private void saveInt(int nr, int i) {
        saveString(nr, Integer.toString(i));
    }

    /**
     * Encodes s as big-endian UTF-16 pairs. An nr below 0 appends a new record, otherwise record
     * nr is overwritten. A null is stored as one NUL char, which loadString reads back as its
     * default.
     */
    private void saveString(int nr, String s) {
        try {
            if (s == null) {
                s = "\0";
            }
            int l = s.length();
            int n, c;
            byte[] a = new byte[l << 1];
            for (n = 0; n < l; n++) {
                c = s.charAt(n);
                a[n << 1] = (byte) ( (c >> 8) & 255);
                a[ (n << 1) + 1] = (byte) (c & 255);
            }
            if (nr < 0) {
                recordStore.addRecord(a, 0, a.length);
            } else {
                recordStore.setRecord(nr, a, 0, a.length);
            }
        } catch (RecordStoreException ex) {
            System.out.println(s + ", " + ex.getMessage());
        }
    }

    /**
     * Switches drawing to a system font; lineHeight follows the font's height so the line pitch
     * stays right.
     */
    private void setFont(int fontStyle, int fontSize) {
        font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
        lineHeight = font.getHeight();
        fontLoaded = true;
    }

    /**
     * Opens or creates the store and appends placeholder records until it holds n, so the fixed
     * ids that saveSettings passes to setRecord exist.
     */
    private void ensureRecords(int n) {
        try {
            recordStore = RecordStore.openRecordStore("book", true);
            int d = recordStore.getNumRecords();
            if (d < n) {
                for (int i = d; i < n; i++) {
                    saveString(-1, null);
                }
            }
        } catch (RecordStoreException ex) {
        }
    }

    private RecordStore recordStore;
    /**
     * Reads records in the order saveSettings writes them: 1 the open count, 2..11 bookmark
     * position and snippet pairs, 12..13 backlight, 14..15 flags, 16..17 spacing, 18..23 colours,
     * 24..25 autoscroll, 26 the open count again, 27 seconds, 28 search text. The later open-count
     * read replaces the first.
     */
    private void loadSettings() {
        int nr = 1;
        openCount = loadIntSetting(nr++, 0);
        for (int i = 0; i < MAX_BOOKMARKS; i++) {
            bookmarkPositions[i] = loadIntSetting(nr++, 0);
            bookmarkSnippets[i] = loadString(nr++, "");
        }
        backlightMode = loadIntSetting(nr++, 1);
        backlightLevel = loadIntSetting(nr++, 100);
        // The current values, set from cfg.dat, are the defaults for empty records.
        rotate = loadBoolSetting(nr++, rotate);
        wrapWords = loadBoolSetting(nr++, wrapWords);
        lineSpacing = loadIntSetting(nr++, lineSpacing);
        charSpacing = loadIntSetting(nr++, charSpacing);
        bgRed = loadIntSetting(nr++, bgRed);
        bgGreen = loadIntSetting(nr++, bgGreen);
        bgBlue = loadIntSetting(nr++, bgBlue);
        fontRed = loadIntSetting(nr++, fontRed);
        fontGreen = loadIntSetting(nr++, fontGreen);
        fontBlue = loadIntSetting(nr++, fontBlue);
        autoScroll = loadBoolSetting(nr++, false);
        autoScrollDelay = loadIntSetting(nr++, 3);
        openCount = loadIntSetting(nr++, 0);
        savedSeconds = loadIntSetting(nr++, 0);
        searchText = loadString(nr++, null);
    }

    /**
     * Writes every setting to its fixed record id; changing the order here needs the same change
     * in loadSettings.
     */
    private void saveSettings() {
        int nr = 1;
        saveInt(nr++, openCount + 1);
        for (int i = 0; i < MAX_BOOKMARKS; i++) {
            saveInt(nr++, bookmarkPositions[i]);
            saveString(nr++, bookmarkSnippets[i]);
        }
        saveInt(nr++, backlightMode);
        saveInt(nr++, backlightLevel);
        saveBool(nr++, rotate);
        saveBool(nr++, wrapWords);
        saveInt(nr++, lineSpacing);
        saveInt(nr++, charSpacing);
        saveInt(nr++, bgRed);
        saveInt(nr++, bgGreen);
        saveInt(nr++, bgBlue);
        saveInt(nr++, fontRed);
        saveInt(nr++, fontGreen);
        saveInt(nr++, fontBlue);
        saveBool(nr++, autoScroll);
        saveInt(nr++, autoScrollDelay);
        saveInt(nr++, openCount);

        // savedSeconds itself is not updated, so each save writes the full total and no span is
        // counted twice.
        saveInt(nr++, (
                    savedSeconds + (int) ((System.currentTimeMillis() - sessionStartMs) / 1000)));
        saveString(nr++, searchText);
    }

    /**
     * Set by Cancel on the searching form and polled by search on the worker.
     */
    private boolean cancelled;
    /**
     * An info form with version and contact lines; its Ok falls through to ACTION_EXIT_FORM.
     */
    private void showAbout() {
        infoForm = new Form("About");
        infoForm.append(new StringItem("Version: ", "mjBookReader " + version + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Author: ",
                                       "Sample Author, 2003-2006  \n"));
        infoForm.append(new StringItem("WWW: ", "www.bookreader.example  \n"));
        infoForm.append(new StringItem("Email: ", "info@bookreader.example  \n"));
        showForm(infoForm, INFO_FORM_ID);
    }

    /**
     * On Apply, commandAction reads these values back from choiceGroups[0] and textFields[0].
     */
    private void showAutoscroll() {
        autoscrollForm = new Form("Autoscrolling");
        choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choiceGroups[0].append("Autoscrolling", null);
        choiceGroups[0].setSelectedIndex(0, autoScroll);
        autoscrollForm.append(choiceGroups[0]);
        // A NUMERIC field of up to 4 digits.
        textFields[0] = new TextField("Delay", Integer.toString(autoScrollDelay), 4, TextField.NUMERIC);
        autoscrollForm.append(textFields[0]);
        showForm(autoscrollForm, OPTIONS_FORM_ID);
    }

    /**
     * Lists only slots whose position is above 0, each as a percentage and snippet; commandAction
     * maps the chosen row back to its slot. GoTo appears only when at least one row exists.
     */
    private void showBookmarks() {
        int j;
        String s;
        bookmarksForm = new Form("BookMarks");
        choiceGroups[0] = new ChoiceGroup("Saved bookmarks", ChoiceGroup.EXCLUSIVE);
        j = 0;
        for (int n = 0; n < MAX_BOOKMARKS; n++) {
            if (bookmarkPositions[n] > 0) {
                // Example: position 2000 of 8000 shows as 25%.
                s = (bookmarkPositions[n] * 100 / bookSize) + "%, " +
                    bookmarkSnippets[n];
                choiceGroups[0].append(s, null);
                j++;
            }
        }
        if (j > 0)
            choiceGroups[0].setSelectedIndex(0, true);
        bookmarksForm.append(choiceGroups[0]);
        if (j >
            0)
            bookmarksForm.addCommand(gotoCommand);
        bookmarksForm.addCommand(cancelCommand);
        // Id 0 adds no commands, since GoTo and Cancel were added above.
        showForm(bookmarksForm, 0);
    }

    /**
     * The item order here fixes the indices that commandAction reads on Apply.
     */
    private void showDisplay() {
        displaySetupForm = new Form("Display setup");
        choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choiceGroups[0].append("Rotate", null);
        choiceGroups[0].setSelectedIndex(0, rotate);
        displaySetupForm.append(choiceGroups[0]);
        choiceGroups[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choiceGroups[1].append("Word wrap", null);
        choiceGroups[1].setSelectedIndex(0, wrapWords);
        displaySetupForm.append(choiceGroups[1]);

        choiceGroups[2] = new ChoiceGroup("Line spacing", ChoiceGroup.EXCLUSIVE);
        choiceGroups[2].append("-1", null);
        choiceGroups[2].append("0", null);
        choiceGroups[2].append("+1", null);
        // lineSpacing is stored as the choice index itself.
        choiceGroups[2].setSelectedIndex(lineSpacing, true);
        displaySetupForm.append(choiceGroups[2]);

        choiceGroups[3] = new ChoiceGroup("Char spacing", ChoiceGroup.EXCLUSIVE);
        choiceGroups[3].append("-1", null);
        choiceGroups[3].append("0", null);
        choiceGroups[3].append("+1", null);
        // charSpacing -1..1 maps to index 0..2.
        choiceGroups[3].setSelectedIndex(charSpacing +
                                         1, true);
        displaySetupForm.append(choiceGroups[3]);

        gauges[0] = new Gauge("Back color (R)", true, 255, bgRed);
        displaySetupForm.append(gauges[0]);
        gauges[1] = new Gauge("Back color (G)", true, 255, bgGreen);
        displaySetupForm.append(gauges[1]);
        gauges[2] = new Gauge("Back color (B)", true, 255, bgBlue);
        displaySetupForm.append(gauges[2]);

        gauges[3] = new Gauge("Font color (R)", true, 255, fontRed);
        displaySetupForm.append(gauges[3]);
        gauges[4] = new Gauge("Font color (G)", true, 255, fontGreen);
        displaySetupForm.append(gauges[4]);
        gauges[5] = new Gauge("Font color (B)", true, 255, fontBlue);
        displaySetupForm.append(gauges[5]);
        showForm(displaySetupForm, OPTIONS_FORM_ID);
    }

    /**
     * Two strings per row: 24 entries make 12 rows, each a label followed by its text.
     */
    private void showHelp() {
        infoForm = new Form("Help");
        int n = 0;
        for (int i = 0; i < (helpTexts.length >> 1); i++) {
            infoForm.append(pointImage);
            infoForm.append(new StringItem(helpTexts[n++],
                                           helpTexts[n++] + "\n"));
        }
        showForm(infoForm, INFO_FORM_ID);

    }

    /**
     * Chars covered by the page on screen, from its last renderPage.
     */
    private int pageAdvance;

    /**
     * Shows book metadata, percent read, reading time, open count and paint statistics; letters
     * per second is guarded against a zero paint time.
     */
    private void showInfo() {
        infoForm = new Form("Information");
        //--- book info ---
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Book details: ",
                                       bookDetails + "  \n"));

        //--- main details
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Book statistics:  ",
                                       "Size " + bookSize +
                                       " byte(s), readed " + (readPosition * 100 / bookSize) +
                                       "%, total reading time " + readingTime() +
                                       ", book was opend " + openCount + " time(s)  \n"));
        //--- encoder info ---
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Book maker details: ",
                                       bookMaker + "  \n"));
        //--- font info
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Font details: ",
                                       fontInfo + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem("Statistics: ", "Max paint time " + maxPaintTime +
                                       " ms, max letters in screen " + maxLetters +
                                       ", perfomance " + (maxPaintTime > 0 ? maxLetters * 1000 / maxPaintTime : 0) +
                                       " letters/sec"));
        showForm(infoForm, INFO_FORM_ID);
    }

    /**
     * Offers backlight settings only with the vendor canvas, whose setLights the worker drives;
     * other devices get a notice instead.
     */
    private void showBacklight() {
        if (nokiaCanvas) {
            backlightForm = new Form("BackLight setup");
            choiceGroups[0] = new ChoiceGroup("BackLight", ChoiceGroup.EXCLUSIVE);
            choiceGroups[0].append("Always off", null);
            choiceGroups[0].append("Always on", null);
            // Indices 2..5 become the 10..40 second timeouts in run.
            choiceGroups[0].append("10 sec", null);
            choiceGroups[0].append("20 sec", null);
            choiceGroups[0].append("30 sec", null);
            choiceGroups[0].append("40 sec", null);
            choiceGroups[0].setSelectedIndex(backlightMode, true);
            backlightForm.append(choiceGroups[0]);

            gauges[0] = new Gauge("Brightness (1-100%)", true, 100, backlightLevel);
            backlightForm.append(gauges[0]);
            showForm(backlightForm, OPTIONS_FORM_ID);
        } else {
            System.out.println("backlight");
            infoForm = new Form("BackLight setup");
            infoForm.append(new StringItem("Backlight control works on Nokia phones only", " "));
            showForm(infoForm, INFO_FORM_ID);
        }
    }

    /**
     * Rebuilt each time; on MIDP 2, selectCommand is also set as the select command of the
     * implicit list.
     */
    private void showMenu() {
        menuList =
            new List("Menu", List.IMPLICIT);
        for (int i = 0; i < menuItems.length; i++) {
            menuList.append(menuItems[i], null);
        }
        menuList.addCommand(selectCommand);
        menuList.addCommand(cancelCommand);

        if (midp2) {
            menuList.setSelectCommand(selectCommand);
        }
        showForm(menuList, 0);
    }

    /**
     * Preselects Position (%), prefilled with the current percentage; 2000 of 8000 gives 25.
     */
    private void showNavigator() {
        navigatorForm = new Form("Navigator");
        choiceGroups[0] = new ChoiceGroup("Go to", ChoiceGroup.EXCLUSIVE);
        choiceGroups[0].append("First page", null);
        choiceGroups[0].append("Last page", null);
        choiceGroups[0].append("Position (%)", null);
        choiceGroups[0].setSelectedIndex(2, true);
        navigatorForm.append(choiceGroups[0]);
        textFields[0] =
            new TextField(null,
                          Integer.toString(readPosition *
                                           100 / bookSize), 5, TextField.NUMERIC);
        navigatorForm.append(textFields[0]);
        navigatorForm.addCommand(gotoCommand);
        navigatorForm.addCommand(cancelCommand);

        showForm(navigatorForm, 0);

    }

    /**
     * Progress form for a queued search; its gauge spans 0..bookSize-1, starts at p, and is the
     * gauges[0] that search and run update.
     */
    private void showSearching(int p) {
        searchingForm = new Form("Searching for");
        gauges[0] = new Gauge(searchText, false, bookSize - 1, p);
        searchingForm.append(gauges[0]);
        searchingForm.addCommand(cancelCommand);
        showForm(searchingForm, 0);
    }

    /**
     * Prefills the last search text and options; on Apply, commandAction reads them and queues the
     * search.
     */
    private void showSearch() {
        searchForm = new Form("Search");
        textFields[0] = new TextField("Find Text", searchText, 40, TextField.ANY);
        searchForm.append(textFields[0]);

        choiceGroups[0] = new ChoiceGroup("Search options", ChoiceGroup.MULTIPLE);
        choiceGroups[0].append("From start of book", null);
        choiceGroups[0].append("Match case", null);
        choiceGroups[0].setSelectedIndex(0, searchFromStart);
        choiceGroups[0].setSelectedIndex(1, matchCase);
        searchForm.append(choiceGroups[0]);
        showForm(searchForm, OPTIONS_FORM_ID);
    }

    /**
     * Shows today as DD.MM.YYYY and the time as HH:MM:SS, followed by the reading time and the
     * open count.
     */
    private void showDateTime() {
        Calendar calendar;
        String s;
        calendar = Calendar.getInstance();

        infoForm = new Form("Date and Time");

        calendar.setTime(new Date());
        // Calendar.MONTH counts from 0, hence the + 1.
        s = twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) +
            '.' + twoDigits(calendar.get(Calendar.MONTH) + 1) +
            '.' + calendar.get(Calendar.YEAR);
        infoForm.append(new StringItem("Date", s + "\n"));
        s = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) +
            ':' + twoDigits(calendar.get(Calendar.MINUTE)) +
            ':' + twoDigits(calendar.get(Calendar.SECOND));
        infoForm.append(new StringItem("Time", s + "\n"));

        infoForm.append(pointImage);
        infoForm.append(new StringItem("Total reading time", readingTime() +
                                       "\n"));
        infoForm.append(new StringItem("Book was opened",
                                       openCount + " time(s)\n"));
        showForm(infoForm, INFO_FORM_ID);
    }

}
