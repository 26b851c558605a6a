/*
 * Tests Find text and Search again on a fresh store. Key 8 opens the search form: item 0 is the
 * text, and choice item 1 holds "from start" at index 0 and "match case" at index 1. The expected
 * positions are those of the sample book's matches. Key 9 repeats the last search from the current
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Find text and search again on a MIDP 2.0 phone with a new record store. */
public class SearchTest {
    static Phone p;
    static int firstFound;

    /** On the field as first shown, types a word and searches from the start, matching case. */
    @BeforeClass
    public static void start() throws Exception {
        p = new Phone(Phone.P1);
        p.key('8');
        TextField field = (TextField) p.item(0);
        // Appends to the field as first shown rather than replacing it, and turns on case matching
        // only. "From start" keeps its first-shown state.
        field.setString(field.getString() + "grey");
        ((ChoiceGroup) p.item(1)).setSelectedIndex(1, true);
        p.command("applyCommand");
        firstFound = p.pos();
    }

    private void search(String text, boolean fromStart, boolean matchCase) throws Exception {
        p.key('8');
        ((TextField) p.item(0)).setString(text);
        ((ChoiceGroup) p.item(1)).setSelectedIndex(0, fromStart);
        ((ChoiceGroup) p.item(1)).setSelectedIndex(1, matchCase);
        p.command("applyCommand");
    }

    @Test
    public void aWordTypedIntoTheFieldAsFirstShownIsFoundWithAndWithoutCase() throws Exception {
        assertEquals(9587, firstFound);
        // Without case matching, the same word is found much earlier, at 14.
        search("grey", true, false);
        assertEquals(14, p.pos());
    }

    @Test
    public void aWordNotInTheBookEndsNotFound() throws Exception {
        p.navigate(2, "10");
        int at = p.pos();
        search("xylophone", true, false);
        assertEquals("Not Found", p.current().getTitle());
        // The not-found notice must offer only Ok, and closing it must keep the position.
        assertTrue(p.hasCommand("Ok") && !p.hasCommand("Cancel"));
        p.command("okCommand");
        assertTrue(p.current() instanceof Canvas);
        assertEquals(at, p.pos());
    }

    @Test
    public void searchAgainFindsTheNextMatchAfterACancelledSearch() throws Exception {
        p.navigate(0, "");
        p.key('8');
        ((TextField) p.item(0)).setString("quay");
        // applyCommand is answered without waiting, so the search is still running when the
        // searching form gets Cancel.
        p.answer("applyCommand", p.current());
        p.answer("cancelCommand", (Displayable) p.get("searchingForm"));
        p.idle();
        assertEquals("Cancelled", p.current().getTitle());
        p.command("okCommand");
        // Search again after the cancel continues from the current position: first to 231, then to
        // the next match at 254.
        p.key('9');
        assertEquals(231, p.pos());
        p.key('9');
        assertEquals(254, p.pos());
    }

    @Test
    public void matchesAcrossAChunkAndUpToTheLastWordAreFound() throws Exception {
        search("chapel with a garden", true, false);
        assertEquals(4087, p.pos());
        p.navigate(1, "");
        // From the last page, not from start and with case, the match is found at bookSize - 9,
        // near the book's end.
        search("the log.", false, true);
        assertEquals(p.bookSize() - 9, p.pos());
    }
}
