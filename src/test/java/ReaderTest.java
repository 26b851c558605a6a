/*
 * Tests the reading jobs on the MIDP 2.0 phone. All tests share one MIDlet and record store, and
 * they may run in any order. Most tests therefore begin by navigating to a known position and
 * close every form they open. The start-up pixel counts and position are taken in start, before
 * any test changes the screen. Positions come from readPosition and pageAdvance, so page steps are
 * checked as exact sums.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs on a MIDP 2.0 phone (P1), one MIDlet for the class. */
public class ReaderTest {
    /**
     * FONT and BACK are the book's font and background colours as 0xRRGGBB, the values
     * display(false, 255, 255, 240, 0, 0, 96) sets back.
     */
    static final int FONT = 0x000060, BACK = 0xfffff0;
    static Phone p;
    static int startPos, startFont, startBack, startBar;
    static String startCanvas;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone(Phone.P1);
        startPos = p.pos();
        startFont = p.pixels(FONT);
        startBack = p.pixels(BACK);
        startBar = p.pixels(0xff0000);
        startCanvas = p.current().getClass().getName();
    }

    private int gameKey(int action) {
        // Asks the canvas which key code it maps to the game action, so the test does not rely on
        // the emulator's fixed codes.
        return ((Canvas) p.current()).getKeyCode(action);
    }

    @Test
    public void opensWithSplashThenFirstPageInTheBookFont() throws Exception {
        assertTrue(p.splash);
        assertEquals(0, startPos);
        assertEquals("TBookCanvas", startCanvas);
        // The first page must show many font, background and red pixels, each beyond its threshold
        // here.
        assertTrue(startFont > 1000 && startBack > 10000 && startBar > 100);
        p.key('#');
        assertTrue(p.pos() > 0);
    }

    @Test
    public void nextPageFollowsOnAcrossAChunk() throws Exception {
        p.navigate(0, "");
        // Cycles through the five next-page keys. The last entry presses 'a' in the same cycle.
        int[] keys = {'#', '*', gameKey(Canvas.DOWN), gameKey(Canvas.RIGHT), 'a'};
        // Runs until the position reaches 4096. Each press must move exactly by the pageAdvance
        // shown before it, and every page must advance more than 100 characters.
        for (int i = 0; p.pos() < 4096; i++) {
            int next = p.pos() + p.advance();
            p.key(keys[i % keys.length]);
            assertEquals(next, p.pos());
            assertTrue(p.advance() > 100);
        }
    }

    @Test
    public void previousPageEndsWhereTheCurrentStarts() throws Exception {
        p.navigate(2, "50");
        for (int k : new int[] {'7', gameKey(Canvas.UP), gameKey(Canvas.LEFT)}) {
            int start = p.pos();
            p.key(k);
            // A previous page must end exactly where the old page began, so new position plus its
            // advance equals the old start.
            assertEquals(start, p.pos() + p.advance());
            assertTrue(p.pos() < start);
        }
        p.navigate(0, "");
        // On the first page, key 7 must keep the position at 0.
        p.key('7');
        assertEquals(0, p.pos());
    }

    @Test
    public void menuOpensFromItsKeysAndEachItemRunsItsJob() throws Exception {
        p.navigate(2, "10");
        int at = p.pos();
        // Four different keys each open the same 12-item menu. Cancel must leave the reading
        // position unchanged.
        for (int k : new int[] {-6, gameKey(Canvas.FIRE), -10, 21}) {
            p.key(k);
            assertEquals("Menu", p.current().getTitle());
            assertEquals(12, ((List) p.current()).size());
            p.command("cancelCommand");
            assertTrue(p.current() instanceof Canvas);
            assertEquals(at, p.pos());
        }
        String[] titles = {"BookMark", "BookMarks", "Navigator", "Search", "Display setup",
            "BackLight setup", "Autoscrolling", "Date and Time", "Information", "Help", "About"};
        // Runs items 0 to 10. Item 11 is left out because it exits the MIDlet, which restart uses.
        for (int n = 0; n < titles.length; n++) {
            p.menu(n);
            assertEquals(titles[n], p.current().getTitle());
            // The BookMark form is closed with Ok, which saves a bookmark; every other form is
            // cancelled.
            p.command(n == 0 ? "okCommand" : "cancelCommand");
            assertTrue(p.current() instanceof Canvas);
        }
    }

    @Test
    public void saveBookmarkStoresSlotZeroAndShiftsTheOthers() throws Exception {
        p.navigate(2, "30");
        int at = p.pos();
        p.key('5');
        // Blank labels print as "null" in text(), so those lines are removed before comparing.
        assertEquals("BookMark\nBookMark savednull", p.text().replace("\nnull", ""));
        p.command("okCommand");
        // Slot zero stores the position in record 2 as decimal text, and in record 3 text that
        // starts at the first character above space from that position.
        assertEquals(String.valueOf(at), p.record(2));
        int k = at;
        // Skips spaces and control characters, as the stored text does, to find the character
        // record 3 must start with.
        while ((Character) p.call("charAt", k) <= ' ') {
            k++;
        }
        assertEquals(p.call("charAt", k), p.record(3).charAt(0));
        p.navigate(1, "");
        p.key('#');
        p.menu(0);
        p.command("okCommand");
        // One page past the last page, the test expects the position bookSize - 100. The new
        // bookmark takes record 2, and the earlier one moves to record 4.
        assertEquals(String.valueOf(p.bookSize() - 100), p.record(2));
        assertEquals(String.valueOf(at), p.record(4));
    }

    @Test
    public void loadBookmarkOpensTheChosenSlot() throws Exception {
        p.navigate(2, "50");
        int half = p.pos();
        p.key('5');
        p.command("okCommand");
        p.navigate(0, "");
        p.key('5');
        p.command("okCommand");
        p.key('6');
        assertEquals("BookMarks", p.current().getTitle());
        ChoiceGroup rows = (ChoiceGroup) p.item(0);
        // A row starts with the bookmark's percentage, in integer division: position 5000 of 10000
        // gives "50%, ".
        assertTrue(rows.getString(0).startsWith(half * 100 / p.bookSize() + "%, "));
        p.command("gotoCommand");
        assertEquals(half, p.pos());
    }

    @Test
    public void navigatorGoesToFirstLastAndPercent() throws Exception {
        int size = p.bookSize();
        p.navigate(2, "25");
        // The percentage maps to percent * size / 100 in integer division, so 25 of a
        // 10001-character book gives 2500.
        assertEquals(25 * size / 100, p.pos());
        // An empty percentage goes to position 0.
        p.navigate(2, "");
        assertEquals(0, p.pos());
        p.navigate(1, "");
        int last = p.pos();
        // The last page lies past the middle, and its advance reaches at least size - 1.
        assertTrue(last > size / 2 && last + p.advance() >= size - 1);
        p.navigate(2, "40");
        p.navigate(2, "100");
        // 100% must land on the same position as "last page", not beyond it.
        assertEquals(last, p.pos());
        p.navigate(0, "");
        assertEquals(0, p.pos());
    }

    /** Opens the display options, sets rotate and the background and font colours, applies. */
    private void display(boolean rotate, int... colours) throws Exception {
        p.key('2');
        assertEquals("Display setup", p.current().getTitle());
        ((ChoiceGroup) p.item(0)).setSelectedIndex(0, rotate);
        // Gauges 4 to 6 set the background red, green and blue, and gauges 7 to 9 the font's.
        // display(true, 0, 0, 0, 255, 255, 0) gives yellow text on black.
        for (int i = 0; i < 6; i++) {
            ((Gauge) p.item(4 + i)).setValue(colours[i]);
        }
        p.command("applyCommand");
    }

    @Test
    public void displayOptionsRedrawFromTheSamePositionAndAreStored() throws Exception {
        p.navigate(2, "20");
        int at = p.pos();
        // First run: the line spacing is the one cfg.dat gives (+1), not the built-in default.
        p.key('2');
        int spacing = ((ChoiceGroup) p.item(2)).getSelectedIndex();
        p.command("cancelCommand");
        assertEquals(2, spacing);
        display(true, 0, 0, 0, 255, 255, 0);
        assertEquals(at, p.pos());
        // Rotated yellow text on black: many 0xffff00 pixels and none of FONT.
        assertTrue(p.pixels(0xffff00) > 1000 && p.pixels(FONT) == 0);
        // Records 14, 18 and 22 must hold the applied values as text.
        assertEquals("1", p.record(14));
        assertEquals("0", p.record(18));
        assertEquals("255", p.record(22));
        // Restores the default colours and no rotation, so later tests still find the FONT pixels.
        display(false, 255, 255, 240, 0, 0, 96);
        assertEquals(at, p.pos());
        assertTrue(p.pixels(FONT) > 1000);
    }

    @Test
    public void backlightIsForNokiaPhonesOnly() throws Exception {
        p.key('3');
        // On this phone kind, key 3 only shows a notice instead of the backlight form.
        assertTrue(p.text().contains("Backlight control works on Nokia phones only"));
        p.command("okCommand");
    }

    @Test
    public void autoscrollTurnsPagesAndKeepsADelayOfOneOrMore() throws Exception {
        p.navigate(0, "");
        p.key('1');
        ((ChoiceGroup) p.item(0)).setSelectedIndex(0, true);
        ((TextField) p.item(1)).setString("1");
        p.command("applyCommand");
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for a one-unit autoscroll delay to turn a page away from 0.
        while (p.pos() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(p.pos() > 0);
        p.key('7');
        // Both "0" and an empty delay must be stored as "1" in record 25; the delay is kept at one
        // or more.
        for (String delay : new String[] {"0", ""}) {
            p.key('1');
            // Autoscroll must be off again when the form reopens after key 7.
            assertFalse(((ChoiceGroup) p.item(0)).isSelected(0));
            ((TextField) p.item(1)).setString(delay);
            p.command("applyCommand");
            assertEquals("1", p.record(25));
        }
    }

    @Test
    public void dateAndTimeShowTodayAndTheReadingTime() throws Exception {
        p.key('0');
        String t = p.text();
        assertTrue(t, t.startsWith("Date and Time\nDate" + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        // This JVM's store is new, so the book counts as opened once and the reading time is under
        // an hour.
        assertTrue(t, t.matches("(?s).*\nTime\\d\\d:\\d\\d:\\d\\d\n.*Total reading time00:\\d\\d:\\d\\d\n"
            + ".*Book was opened1 time\\(s\\)\n"));
        p.command("okCommand");
    }

    /** Runs a menu item and checks that its form shows each text, then closes it. */
    private void menuShows(int item, String... texts) throws Exception {
        p.menu(item);
        for (String s : texts) {
            assertTrue(p.text(), p.text().contains(s));
        }
        p.command("okCommand");
    }

    @Test
    public void bookInfoShowsTheBookAndHowFarItIsRead() throws Exception {
        p.navigate(2, "50");
        // The percentage read is pos * 100 / bookSize in integer division, as on the form.
        menuShows(8, "Book details: The Keeper of Grey Harbour",
            "Size " + p.bookSize() + " byte(s), readed " + p.pos() * 100 / p.bookSize() + "%",
            "Book maker details: TBook sample data", "Font details: Bitmap font");
    }

    @Test
    public void helpShowsTheKeyTable() throws Exception {
        menuShows(9, "Key 5: Save bookmark\n", "Key *, #, Down, Right  Go to next page");
    }

    @Test
    public void aboutShowsVersionAndContacts() throws Exception {
        menuShows(10, " 4.0 ", "Email: info@bookreader.example");
    }

    @Test
    public void findLineEndEndsAtANewlineAndWrapsAtAWord() throws Exception {
        // From 28 at width 176, the line ends at a newline after 12 characters. The result counts
        // characters from the start position.
        assertEquals(12, p.call("findLineEnd", 28, true, 176));
        int wrapped = (Integer) p.call("findLineEnd", 41, true, 176);
        // A wrapped line's last character, at 41 + wrapped - 1, must be a break character.
        assertTrue((Boolean) p.call("isBreak", p.call("charAt", 41 + wrapped - 1)));
        p.set("wrapWords", false);
        int cut = (Integer) p.call("findLineEnd", 41, true, 176);
        // wrapWords is set back at once so the other tests, which share this MIDlet, draw as
        // before.
        p.set("wrapWords", true);
        assertTrue(cut > wrapped);
    }

    @Test
    public void aChunkReadAgainAfterItsSlotWasReusedDrawsTheSamePage() throws Exception {
        p.navigate(0, "");
        // Going to the last page and back reads the first chunk again; the pixels must match
        // exactly.
        int[] first = p.screen();
        p.navigate(1, "");
        p.navigate(0, "");
        assertArrayEquals(first, p.screen());
    }
}
