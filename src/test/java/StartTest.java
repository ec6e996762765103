import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughLoadingSplashAndTitleToTheMenu() throws Exception {
        Emulator.clearSaves();
        Emulator e = Emulator.start();
        assertSame(e.game, e.canvas().getClass());
        Emulator.waitUntil(5000, () -> e.i("setupStep") > 11);
        Emulator.waitUntil(15000, () -> e.i("currentScreen") == 0 && e.i("wipeRadius") < 0);
        assertEquals(27, e.i("setupStep"));
        e.key(53);
        assertEquals(2, e.i("currentScreen"));
        // With no game saved: new game, the two help pages and exit, labelled from /t.t.
        String[] strings = (String[]) e.get("strings"), labels = (String[]) e.get("menuLabels");
        assertArrayEquals(new String[] {strings[76], strings[79], strings[80], strings[81]}, java.util.Arrays.copyOf(labels, 4));
        assertEquals("New game", labels[0]);
        e.keys(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, e.i("menuSelection"));
        e.key(Emulator.UP);
        assertEquals(1, e.i("menuSelection"));
        // Left alone, the menu falls back to the title.
        Emulator.waitUntil(10000, () -> e.i("currentScreen") == 0);
    }
}
