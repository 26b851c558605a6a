/*
 * Tests the phone kind that reports no MIDP-2.0 profile, with a fresh store. The menu must open
 * only through its Menu command, and the bookmark list must offer no GoTo while nothing has been
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** A phone that reports no MIDP 2.0 profile (P2), with a new record store. */
public class SimplePhoneTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone(Phone.P2);
    }

    @Test
    public void theMenuCommandOpensTheMenuAndKey21DoesNot() throws Exception {
        assertTrue(p.hasCommand("Menu"));
        // Key 21 opens the menu on the MIDP 2.0 phone but must leave the canvas shown here.
        p.key(21);
        assertTrue(p.current() instanceof Canvas);
        p.command("menuCommand");
        assertEquals("Menu", p.current().getTitle());
        assertEquals(12, ((List) p.current()).size());
        p.command("cancelCommand");
        assertTrue(p.current() instanceof Canvas);
        p.menu(2);
        assertEquals("Navigator", p.current().getTitle());
        p.command("cancelCommand");
    }

    @Test
    public void noGoToWhileNoBookmarkIsSaved() throws Exception {
        p.key('6');
        assertEquals("BookMarks", p.current().getTitle());
        // A fresh store has no saved bookmark, so the list must offer no GoTo.
        assertFalse(p.hasCommand("GoTo"));
        p.command("cancelCommand");
    }
}
