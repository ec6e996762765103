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
    }
}
