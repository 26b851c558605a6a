/*
 * Runs one session on a fresh phone, changes a bookmark, display options, autoscroll delay, search
 * text and position, then exits and starts the MIDlet again from the launcher. The in-memory store
 * survives within the JVM. Every value set before the exit must come back on the new start, and
 * the book must count as opened twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Exit and the next start on the same record store. */
public class RestartTest {
    @Test
    public void exitStoresEverythingAndTheNextStartResumes() throws Exception {
        Phone p = new Phone(Phone.P1);
        p.navigate(2, "50");
        int half = p.pos();
        p.key('5');
        p.command("okCommand");
        // Key 2 opens display options. The three choice groups are set away from their states as
        // read back later, and the six gauges get distinct colours.
        p.key('2');
        ((ChoiceGroup) p.item(1)).setSelectedIndex(0, false);
        ((ChoiceGroup) p.item(2)).setSelectedIndex(0, true);
        ((ChoiceGroup) p.item(3)).setSelectedIndex(0, true);
        int[] colours = {10, 20, 30, 200, 150, 100};
        for (int i = 0; i < 6; i++) {
            ((Gauge) p.item(4 + i)).setValue(colours[i]);
        }
        p.command("applyCommand");
        p.key('1');
        ((TextField) p.item(1)).setString("7");
        p.command("applyCommand");
        p.key('8');
        ((TextField) p.item(0)).setString("quay");
        p.command("applyCommand");
        // The search moves the position, so a known one is set after it for the resume check.
        p.navigate(2, "25");
        int at = p.pos();
        // Two seconds of reading time pass so that a stored total can be compared after the
        // restart.
        Thread.sleep(2000);
        int read = readingSeconds(p);
        // readingSeconds leaves the Date and Time form up; Ok closes it before the exit.
        p.command("okCommand");

        p.restart();
        // The total reading time must be kept, so it is at least the value read before the exit.
        assertTrue(readingSeconds(p) >= read);
        assertTrue(p.text(), p.text().contains("Book was opened2 time(s)"));
        p.command("okCommand");
        assertEquals(at, p.pos());
        // The font gauges were set to 200, 150 and 100, which is 0xc89664; the resumed page must
        // show that colour.
        assertTrue(p.pixels(0xc89664) > 500);
        p.key('2');
        assertFalse(((ChoiceGroup) p.item(1)).isSelected(0));
        assertEquals(0, ((ChoiceGroup) p.item(2)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) p.item(3)).getSelectedIndex());
        for (int i = 0; i < 6; i++) {
            assertEquals(colours[i], ((Gauge) p.item(4 + i)).getValue());
        }
        p.command("cancelCommand");
        p.key('1');
        assertEquals("7", ((TextField) p.item(1)).getString());
        p.command("cancelCommand");
        p.key('8');
        assertEquals("quay", ((TextField) p.item(0)).getString());
        p.command("cancelCommand");
        p.key('6');
        // Row 1 of the bookmark list must show the bookmark saved at half of the book.
        assertTrue(((ChoiceGroup) p.item(0)).getString(1).startsWith(half * 100 / p.bookSize() + "%, "));
        p.command("cancelCommand");
    }

    /** Opens Date and Time and reads the total reading time in seconds; the form stays up. */
    private int readingSeconds(Phone p) throws Exception {
        p.key('0');
        // Keeps only the hours, minutes and seconds from the text. Hours may have more than two
        // digits. 01:02:03 gives 3723 seconds.
        String[] t = p.text().replaceAll("(?s).*Total reading time(\\d+):(\\d\\d):(\\d\\d).*", "$1 $2 $3").split(" ");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }
}
