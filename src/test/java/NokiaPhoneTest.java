/*
 * Tests backlight control on the Nokia kind of phone. Each step opens the backlight form with key
 * 3, picks a mode and a level, and applies them. The test then reads the level the MIDlet last
 * gave light 0. Mode 2 follows input: a key press sets the level, and pushing lastInputTime 11
 * seconds back drops it to 0.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Nokia phone (P3): TBookNokiaCanvas over the stand-in, with backlight control. */
public class NokiaPhoneTest {
    static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        p = new Phone(Phone.P3);
    }

    /** Waits for the idle loop to set the backlight, and returns its level. */
    private int light(int expected) throws Exception {
        // Loaded through the MIDlet's class loader, so this is the levels array the MIDlet's
        // setLights calls update.
        Field levels = p.midlet.getClass().getClassLoader().loadClass("com.nokia.mid.ui.DeviceControl")
            .getDeclaredField("levels");
        levels.setAccessible(true);
        // Polls for at most two seconds and returns the value found then, so a timeout shows up as
        // a failed assertEquals in the caller.
        long end = System.currentTimeMillis() + 2000;
        while (((int[]) levels.get(null))[0] != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return ((int[]) levels.get(null))[0];
    }

    private void backlight(int mode, int level) throws Exception {
        p.key('3');
        // The form must offer six backlight modes; mode indexes 0 to 2 below rely on that order.
        assertEquals(6, ((ChoiceGroup) p.item(0)).size());
        ((ChoiceGroup) p.item(0)).setSelectedIndex(mode, true);
        ((Gauge) p.item(1)).setValue(level);
        p.command("applyCommand");
    }

    @Test
    public void backlightFollowsTheChosenMode() throws Exception {
        assertEquals("TBookNokiaCanvas", p.current().getClass().getName());
        backlight(1, 60);
        assertEquals(60, light(60));
        backlight(0, 60);
        assertEquals(0, light(0));
        backlight(2, 40);
        p.key('#');
        assertEquals(40, light(40));
        // Moves the last input 11 seconds into the past, so the idle loop's input timeout has
        // expired without waiting for it.
        p.set("lastInputTime", System.currentTimeMillis() - 11000);
        assertEquals(0, light(0));
    }
}
