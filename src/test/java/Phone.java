/*
 * Starts TBookMIDlet in MicroEmulator's headless host with an in-memory record store, so each JVM
 * begins with an empty store and keeps it across restart. Once attached, tests drive the MIDlet as
 * a user would, through key presses and command actions on its display. They read its private
 * fields and call its methods by reflection. Every key or command ends in idle(), which first lets
 * the event thread drain and then waits until pendingAction and lastAction are both 0. The next
 * step therefore sees a settled screen and position.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Runs TBookMIDlet from the suite jar in MicroEmulator's headless host, one MIDlet a JVM, and
 * drives it as a user would: keys through the display, commands on the shown screen. P1 is a
 * MIDP 2.0 phone, P2 one that reports no profile, P3 a Nokia phone with the stand-in.
 */
final class Phone {
    static final int P1 = 1, P2 = 2, P3 = 3;
    final int kind;
    MIDlet midlet;
    Display display;
    /** Whether the splash state was seen before the first page. */
    boolean splash;

    Phone(int kind) throws Exception {
        this.kind = kind;
        // P2 leaves microedition.profiles unset, so the MIDlet finds no MIDP-2.0 profile.
        if (kind != P2) {
            System.setProperty("microedition.profiles", "MIDP-2.0");
        }
        String suite = System.getProperty("suite.jar");
        if (kind == P3) {
            // Through the suite's launcher the stand-in is not seen, so the class is started by name.
            Headless.main(new String[] {"--rms", "memory", "--classpath",
                suite + ";" + System.getProperty("nokiaui.jar"), "TBookMIDlet"});
        } else {
            Headless.main(new String[] {"--rms", "memory", suite});
        }
        attach();
    }

    /** Exits through the menu and starts the MIDlet again from the suite's launcher. */
    void restart() throws Exception {
        // Item 11, the last of the 12 menu items, exits back to the launcher; the store stays
        // because it lives in this JVM's memory.
        menu(11);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        // Sends SELECT to the launcher's current list, which starts the MIDlet that list has
        // selected.
        MIDletBridge.getMIDletAccess(launcher).getDisplayAccess().commandAction(List.SELECT_COMMAND,
            Display.getDisplay(launcher).getCurrent());
        attach();
    }

    private void attach() throws Exception {
        // Polls every 20 ms for at most 15 seconds. The launcher or a previous instance may still
        // be current, so the class name is checked before any field is read.
        long end = System.currentTimeMillis() + 15000;
        splash = false;
        while (true) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet.getClass().getName().equals("TBookMIDlet")) {
                // Or-ed on each poll, so splash stays true if state 1 was seen at any point before
                // ready.
                splash |= (Integer) get("state") == 1;
                if ((Boolean) get("ready")) {
                    break;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no first page");
            }
            Thread.sleep(20);
        }
        // The display and the idle wait need the attached instance, so they come after the loop.
        display = Display.getDisplay(midlet);
        idle();
    }

    Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared in the MIDlet's own class, not inherited
        // ones. Primitive values come back boxed, hence the casts in the callers.
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    void set(String name, Object value) throws Exception {
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(midlet, value);
    }

    /** Calls one of the MIDlet's own methods by name. */
    Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with this name, whatever its parameters. Overloads are
        // not told apart, and args must fit that method's parameter types after unboxing.
        for (Method m : midlet.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(midlet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int pos() throws Exception {
        return (Integer) get("readPosition");
    }

    int advance() throws Exception {
        return (Integer) get("pageAdvance");
    }

    int bookSize() throws Exception {
        return (Integer) get("bookSize");
    }

    Displayable current() {
        return display.getCurrent();
    }

    Item item(int n) {
        // Throws ClassCastException if the shown screen is not a Form, so call it only while a
        // form is up.
        return ((Form) current()).get(n);
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a key on the shown screen and waits until the MIDlet has done with it. */
    void key(int code) throws Exception {
        // Both press and release are sent, because the MIDlet may react on either.
        access().keyPressed(code);
        access().keyReleased(code);
        idle();
    }

    /** Answers the shown screen with one of the MIDlet's commands, named by its field. */
    void command(String field) throws Exception {
        // Sends the command and then waits, unlike answer, which returns at once.
        answer(field, current());
        idle();
    }

    /** Answers a screen without waiting for the MIDlet. */
    void answer(String field, Displayable screen) throws Exception {
        // Does not wait, so a test can answer a second screen, such as the searching form, while
        // the first command is still running.
        access().commandAction((Command) get(field), screen);
    }

    /** Whether the shown screen carries the command with this label. */
    boolean hasCommand(String label) {
        // Looks only at the commands of the displayable the emulator currently shows.
        for (Object c : access().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) c).getCommand().getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the main menu as the phone does and runs item n. */
    void menu(int n) throws Exception {
        // P2 has no menu key and uses the Menu command; the other kinds press key -6.
        if (kind == P2) {
            command("menuCommand");
        } else {
            key(-6);
        }
        ((List) current()).setSelectedIndex(n, true);
        command("selectCommand");
    }

    /** Goes to a position through the navigator: 0 first page, 1 last page, 2 the percentage. */
    void navigate(int choice, String percent) throws Exception {
        // Key 4 opens the navigator form: item 0 holds the choice, item 1 the percentage text.
        key('4');
        ((ChoiceGroup) item(0)).setSelectedIndex(choice, true);
        ((TextField) item(1)).setString(percent);
        command("gotoCommand");
    }

    /** Waits until the UI events are handled and the worker is back in its idle loop. */
    void idle() throws Exception {
        // One-element array so the anonymous Runnable can set the flag and the waiting thread can
        // read it under the same lock.
        final boolean[] ran = {false};
        // callSerially runs after the UI events already queued, so its run shows that earlier key
        // and command events have been handled.
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (ran) {
                    ran[0] = true;
                    ran.notify();
                }
            }
        });
        synchronized (ran) {
            // Checked under the lock before waiting, because run may already have finished; a
            // notify sent before the wait would otherwise be missed. The wait gives up after 10
            // seconds without failing.
            if (!ran[0]) {
                ran.wait(10000);
            }
        }
        long end = System.currentTimeMillis() + 20000;
        // Both fields must be 0; after 20 seconds the MIDlet counts as stuck and the test fails.
        while ((Integer) get("pendingAction") != 0 || (Integer) get("lastAction") != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet is still busy");
            }
            Thread.sleep(20);
        }
    }

    /** The shown screen's title and the text of its items, a line each. */
    String text() {
        Displayable d = current();
        // String.valueOf turns a null title into "null". Labels are appended the same way, which
        // is why callers strip "\nnull". A label runs straight into its StringItem text, as in
        // "Date" followed by the date.
        StringBuffer s = new StringBuffer(String.valueOf(d.getTitle()));
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++) {
            Item it = item(i);
            s.append('\n').append(it.getLabel());
            if (it instanceof StringItem) {
                s.append(((StringItem) it).getText());
            }
            for (int j = 0; it instanceof ChoiceGroup && j < ((ChoiceGroup) it).size(); j++) {
                s.append('\n').append(((ChoiceGroup) it).getString(j));
            }
        }
        return s.toString();
    }

    /** How many pixels of the shown screen have this colour (0xRRGGBB). */
    int pixels(int rgb) {
        int n = 0;
        for (int p : screen()) {
            // Alpha is masked off, so rgb must be given without it: 0xff0000 counts pure red
            // pixels.
            n += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
            .getDisplayImage()).getImage();
        // Returns the whole emulated screen as ARGB ints, row after row, width times height of
        // them.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Record id of the MIDlet's "book" store, as text. The store stays open: it is the MIDlet's. */
    String record(int id) throws Exception {
        // Records are read as UTF-16BE text, so a stored position such as 512 comes back as "512".
        return new String(RecordStore.openRecordStore("book", false).getRecord(id), "UTF-16BE");
    }
}
