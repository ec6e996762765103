/*
 * Checks saving, continuing, the info panel, a rank-up and game over by reading the record store
 * "LK10605" directly. Record 1 holds the game bytes and record 2 the name as a UTF string. The
 * first test saves from the room, starts a second emulator and continues from menu entry 0, then
 * compares stats, scene and text line. The second plays a fresh game through the info panel, a
 * score crossing and the night of 31.12.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayJobsTest {

    /**
     * The store is opened without creating it, and it is closed in finally even when getRecord
     * throws.
     */
    static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("LK10605", false);
        try { return rs.getRecord(id); } finally { rs.closeRecordStore(); }
    }

    static String savedName() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record(2))).readUTF();
    }

    @Test
    public void saveToTheMenuThenContinueAfterARestartBringsBackTheScene() throws Exception {
        Emulator.clearSaves();
        Emulator e = Emulator.start();
        e.toMenu();
        // A null name leaves the default, strings[66]; type 0 starts at power 35, wisdom 25 and
        // romance 20.
        e.newGame(null, 0);
        String defaultName = ((String[]) e.get("strings"))[66];
        assertEquals(defaultName, e.s("characterName"));
        assertArrayEquals(new int[] {35, 25, 20}, new int[] {e.i("power"), e.i("wisdom"), e.i("romance")});
        // Room (spot 3), then mail (entry 14): its text is on screen when -7 saves.
        e.key(Emulator.FIRE);
        assertEquals(3, e.i("currentMode"));
        e.keys(Emulator.RIGHT, Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("sectionIndex") == 178);
        // The line index and the first wrapped row are taken before saving so that the restarted
        // program can be compared against them.
        int line = e.i("lineIndex");
        String shown = ((String[]) e.get("wrappedLines"))[0];
        // menuActions[0] is 0 after this save, but 1 on a fresh start and after game over.
        e.key(Emulator.SOFT_RIGHT);
        assertEquals(2, e.i("currentScreen"));
        assertEquals(0, ((int[]) e.get("menuActions"))[0]);
        byte[] saved = record(1);
        // Byte 15 holds energy, 95 after the mail's cost of 5. The section is split into hundreds
        // and remainder, so 178 is stored as 1 and 78.
        assertEquals(75, saved.length);
        assertEquals(1, saved[1]);
        assertEquals(e.i("currentMode"), saved[3]);
        assertEquals(95, saved[15]);
        assertEquals(178, saved[51] * 100 + saved[52]);
        assertEquals(defaultName, savedName());

        Emulator r = Emulator.start();
        r.toMenu();
        assertEquals(0, ((int[]) r.get("menuActions"))[0]);
        r.menu(0);
        assertEquals(5, r.i("currentScreen"));
        assertEquals(saved[3], r.i("currentMode"));
        assertArrayEquals(new int[] {35, 25, 20, 100, 1, 1, 9, 95},
                new int[] {r.i("power"), r.i("wisdom"), r.i("romance"), r.i("gold"), r.i("daysPlayed"),
                        r.i("dayOfMonth"), r.i("month"), r.i("energy")});
        assertEquals(178, r.i("sectionIndex"));
        assertEquals(line, r.i("lineIndex"));
        assertEquals(shown, ((String[]) r.get("wrappedLines"))[0]);
        assertEquals(defaultName, r.s("characterName"));
    }

    @Test
    public void infoPanelRankUpAndGameOver() throws Exception {
        Emulator e = Emulator.startNewGame("Ann", 2);
        String[] strings = (String[]) e.get("strings");
        // Info panel on the map and back to the same scene.
        e.key(Emulator.SOFT_LEFT);
        // The panel sets mode 0 and keeps 2 in previousMode, and FIRE returns to the map.
        assertTrue(e.b("infoPanelOpen"));
        assertEquals(0, e.i("currentMode"));
        assertEquals(2, e.i("previousMode"));
        String[] info = (String[]) e.get("infoLines");
        assertEquals(strings[46] + " (0)", info[0]);
        assertEquals(strings[67] + " 1.9.", info[4]);
        assertEquals("100$", info[5]);
        assertEquals(strings[42] + ": 35", info[2]);
        e.key(Emulator.FIRE);
        assertFalse(e.b("infoPanelOpen"));
        assertEquals(2, e.i("currentMode"));
        // Rank-up: one school point from 180 crosses 181, rank 1's section follows the text.
        e.set("score", 180);
        // At score 180, one school point reaches 181 and queues block 141, which shows after the
        // lesson text.
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(4, e.i("currentMode"));
        e.key(Emulator.FIRE);
        assertEquals(181, e.i("score"));
        assertEquals(141, e.i("nextBlock"));
        boolean rankShown = false;
        for (int n = 0; n < 20 && !rankShown; n++) {
            e.key(Emulator.FIRE);
            rankShown = e.i("sectionIndex") == 141;
        }
        assertTrue(rankShown);
        // Game over: back in the room, the night of 31.12. turns the date to 1.1.
        while (e.i("currentMode") != 4 || !e.textDone()) e.key(Emulator.FIRE);
        // From school, the map and then the room's sleep entry; on 31.12 that night leads to mode
        // 16 and section 162. FIRE then returns to the menu, and byte 1 of the saved record
        // becomes 0.
        e.keys(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(2, e.i("currentMode"));
        e.keys(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(3, e.i("currentMode"));
        assertEquals(12, e.i("selection"));
        e.set("dayOfMonth", 31);
        e.set("month", 12);
        e.key(Emulator.FIRE);
        Emulator.waitUntil(15000, () -> e.i("currentMode") == 16);
        assertEquals(162, e.i("sectionIndex"));
        for (int n = 0; n < 10 && e.i("currentScreen") == 5; n++) e.key(Emulator.FIRE);
        assertEquals(2, e.i("currentScreen"));
        assertEquals(1, ((int[]) e.get("menuActions"))[0]);
        assertEquals(0, record(1)[1]);
    }
}
