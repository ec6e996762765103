import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Shared by PlacesTest and ShopWorkTest: one emulator, keys and fields. */
public abstract class Play {

    static final int L = Emulator.LEFT, R = Emulator.RIGHT, U = Emulator.UP, D = Emulator.DOWN;

    static Emulator e;

    /** Starts the program afresh and plays a new game up to the map. */
    static void newGame() throws Exception {
        e = Emulator.startNewGame("Tom", 0);
    }

    /** Makes randomBelow(n) return v % n from now on (null: a real random again). */
    static void fix(final Integer v) {
        e.set("random", v == null ? new Random() : new Random() { public int nextInt() { return v; } });
    }

    static int sec() { return e.i("sectionIndex"); }

    /** The text on show, its wrapped rows joined again. */
    static String shown() {
        String[] rows = (String[]) e.get("wrappedLines");
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < e.i("lineCount"); r++) b.append(r > 0 ? " " : "").append(rows[r]);
        return b.toString();
    }

    static String str(int i) { return ((String[]) e.get("strings"))[i]; }

    /** Reads the running text through and lets the scene that follows take over. */
    static void read() {
        while (!e.textDone()) e.key(Emulator.FIRE);
        Emulator.sleep(300);
    }

    /** Ends any text, puts the map cursor on spot and fires, as a player on the map would. */
    static void place(int spot) {
        e.set("lineIndex", ((int[]) e.get("sectionEnds"))[sec()] + 1);
        e.set("nextBlock", 0);
        e.set("selection", spot);
        e.set("currentMode", 2);
        e.key(Emulator.FIRE);
    }

    /** Fires on entry sel of the scene on show. */
    static void entry(int sel) {
        e.set("selection", sel);
        e.key(Emulator.FIRE);
    }

    /** Presses each key and checks the selection after it. */
    static void moves(int... keyThenSelection) {
        for (int k = 0; k < keyThenSelection.length; k += 2) {
            e.key(keyThenSelection[k]);
            assertEquals("move " + k / 2, keyThenSelection[k + 1], e.i("selection"));
        }
    }

    /** Colour under the cursor of room entry 13 with a sheet whose frame 0 is red and frame 1 blue. */
    static int cursorColour() {
        int[] rgb = new int[32 * 16];
        for (int p = 0; p < rgb.length; p++) rgb[p] = p % 32 < 16 ? 0xFFFF0000 : 0xFF0000FF;
        Object sprite = e.get("cursorSprite");
        try {
            sprite.getClass().getField("image").set(sprite, Image.createRGBImage(rgb, 32, 16, false));
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
        Emulator.sleep(300);
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        return screen.getRGB(64, 57) & 0xFFFFFF;
    }
}
