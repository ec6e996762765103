import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite in MicroEmulator's headless mode inside the test JVM, each start with
 * a class loader of its own (fresh statics, as after the emulator is closed and started again)
 * and a file record store under target/rms that lasts across starts. Reads and sets the game's
 * static fields, and presses keys on the canvas as the device would.
 */
public final class Emulator {

    static final File RMS_HOME = new File("target/rms");
    private static MIDlet last;

    /** Key codes as the device sends them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Class<?> game;
    /** The game's canvas, kept while a form covers it. */
    final Canvas screen;

    private Emulator(MIDlet midlet, Class<?> game) {
        this.midlet = midlet;
        this.game = game;
        this.screen = canvas();
    }

    /** Starts the suite's MIDlet (or another one, such as the example) and waits for its canvas. */
    static Emulator start(String midletClass, String canvasClass) throws Exception {
        System.setProperty("user.home", RMS_HOME.getAbsolutePath());
        Headless.main(new String[] {"--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath()
                + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), midletClass});
        final MIDlet[] m = new MIDlet[1];
        // The MIDlet of the previous start stays current until the new one is made, and a MIDlet
        // that shows one canvas after another is ready once its canvas is the one on show.
        waitUntil(10000, () -> (m[0] = MIDletBridge.getCurrentMIDlet()) != null && m[0] != last
                && m[0].getClass().getName().equals(midletClass) && Display.getDisplay(m[0]).getCurrent() != null
                && Display.getDisplay(m[0]).getCurrent().getClass().getName().equals(canvasClass));
        last = m[0];
        return new Emulator(m[0], m[0].getClass().getClassLoader().loadClass(canvasClass));
    }

    /** Starts the program: LadyKillerMIDP showing GameScreen. */
    static Emulator start() throws Exception {
        return start("LadyKillerMIDP", "GameScreen");
    }

    /** Starts the program with no saves and plays a new game up to the map. */
    static Emulator startNewGame(String name, int type) throws Exception {
        clearSaves();
        Emulator e = start();
        e.toMenu();
        e.newGame(name, type);
        return e;
    }

    /** Forgets every saved game. */
    static void clearSaves() {
        deleteAll(RMS_HOME);
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    Canvas canvas() {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    Object get(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    String s(String name) {
        return (String) get(name);
    }

    void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key code on the shown canvas, then lets two frames pass. */
    void key(int code) {
        call("keyPressed", code);
        sleep(200);
        call("keyReleased", code);
        sleep(200);
    }

    void keys(int... codes) {
        for (int c : codes) key(c);
    }

    private void call(String method, int code) {
        try {
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(screen, code);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True while the canvas field names a form that is on show. */
    boolean showing(String formField) {
        return Display.getDisplay(midlet).getCurrent() == get(formField);
    }

    /**
     * Answers the shown form with one of the game's commands, as its soft key would: on the event
     * thread, in turn with paints, as MIDP serializes commandAction and paint.
     */
    void command(String commandField, String formField) {
        Command c = (Command) get(commandField);
        Displayable d = (Displayable) get(formField);
        Display.getDisplay(midlet).callSerially(() -> ((CommandListener) screen).commandAction(c, d));
        sleep(200);
    }

    /** True once the section on show has been read through. */
    boolean textDone() {
        return i("lineIndex") > ((int[]) get("sectionEnds"))[i("sectionIndex")];
    }

    /** From the start: waits out loading, splash and title, then a key opens the main menu. */
    void toMenu() {
        waitUntil(20000, () -> i("currentScreen") == 0 && i("wipeRadius") < 0);
        key(FIRE);
        waitUntil(2000, () -> i("currentScreen") == 2);
    }

    /** Runs the main menu entry with the given action code. */
    void menu(int action) {
        int[] actions = (int[]) get("menuActions");
        int row = 0;
        while (actions[row] != action) row++;
        while (i("menuSelection") < row) key(DOWN);
        key(FIRE);
    }

    /**
     * From the main menu: new game, the confirming entry, the intro read through, the name form
     * answered with OK after typing name (or Back when name is null), the given character type
     * picked, up to the map with its first text read.
     */
    void newGame(String name, int type) {
        menu(1);
        waitUntil(2000, () -> i("currentScreen") == 6);
        int[] flags = (int[]) get("sentenceFlags");
        int first = ((int[]) get("sectionStarts"))[157];
        while (flags[first + i("selection")] != 1) key(DOWN);
        key(FIRE);
        long end = System.currentTimeMillis() + 60000;
        while (!(i("currentMode") == 2 && textDone())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("intro did not reach the map");
            if (showing("nameForm")) {
                if (name != null) ((javax.microedition.lcdui.TextField) get("nameField")).setString(name);
                command(name != null ? "okCommand" : "backCommand", "nameForm");
            } else if (i("currentMode") == 1 && i("subState") == 6) {
                while (i("selection") < type) key(DOWN);
                key(FIRE);
            } else if (i("currentMode") == 2 || i("subState") % 2 == 1) {
                key(FIRE);
            } else sleep(100);
        }
    }

    /** Waits up to ms for the condition, failing the test if it never holds. */
    static void waitUntil(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + ms + " ms");
            sleep(40);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
