import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuJobsTest {

    /** Reads through the text page on show (the given section) until the menu is back. */
    static void readPage(Emulator e, int section) {
        assertEquals(4, e.i("currentScreen"));
        assertEquals(section, e.i("sectionIndex"));
        for (int n = 0; n < 20 && e.i("currentScreen") == 4; n++) e.key(Emulator.FIRE);
        assertEquals(2, e.i("currentScreen"));
    }

    @Test
    public void helpPagesAndTheNewGameListGoBackToTheMenuAndExitEndsTheMidlet() throws Exception {
        Emulator.clearSaves();
        Emulator e = Emulator.start();
        e.toMenu();
        assertEquals(1, ((int[]) e.get("menuActions"))[0]);
        e.menu(3);
        readPage(e, 173);
        e.menu(4);
        readPage(e, 158);
        // The selection stays on the help entry; up to new game, then the entry not flagged 1.
        e.keys(Emulator.UP, Emulator.UP);
        e.menu(1);
        assertEquals(6, e.i("currentScreen"));
        assertEquals(157, e.i("sectionIndex"));
        int first = ((int[]) e.get("sectionStarts"))[157];
        while (((int[]) e.get("sentenceFlags"))[first + e.i("selection")] == 1) e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        assertEquals(2, e.i("currentScreen"));
        assertEquals(1, ((int[]) e.get("menuActions"))[0]);
        e.menu(5);
        Emulator.waitUntil(3000, () -> MIDletBridge.getCurrentMIDlet() != e.midlet);
        assertNotSame(e.screen, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }
}
