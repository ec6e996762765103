import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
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

    final MIDlet midlet;
    final Class<?> game;

    private Emulator(MIDlet midlet, Class<?> game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** Starts the suite's MIDlet (or another one, such as the example) and waits for its canvas. */
    static Emulator start(String midletClass, String canvasClass) throws Exception {
        System.setProperty("user.home", RMS_HOME.getAbsolutePath());
        Headless.main(new String[] {"--rms", "file", "--appclasspath", new File("target/classes").getAbsolutePath()
                + File.pathSeparator + new File("target/test-classes").getAbsolutePath(), midletClass});
        final MIDlet[] m = new MIDlet[1];
        waitUntil(10000, () -> (m[0] = MIDletBridge.getCurrentMIDlet()) != null
                && m[0].getClass().getName().equals(midletClass) && Display.getDisplay(m[0]).getCurrent() != null);
        return new Emulator(m[0], m[0].getClass().getClassLoader().loadClass(canvasClass));
    }

    /** Starts the program: LadyKillerMIDP showing GameScreen. */
    static Emulator start() throws Exception {
        return start("LadyKillerMIDP", "GameScreen");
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
            m.invoke(canvas(), code);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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
