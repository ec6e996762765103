import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameSetsTheChosenTypeDayOneAndSaves() throws Exception {
        // Over a save whose name record is cut short: it fails to load, and the new game still saves.
        Emulator.clearSaves();
        Emulator.start().toMenu();
        javax.microedition.rms.RecordStore old = javax.microedition.rms.RecordStore.openRecordStore("LK10605", false);
        old.setRecord(2, new byte[] {0, 9}, 0, 2);
        old.closeRecordStore();
        Emulator e = Emulator.start();
        e.toMenu();
        e.newGame("Tom", 1);
        assertEquals(5, e.i("power"));
        assertEquals(20, e.i("wisdom"));
        assertEquals(35, e.i("romance"));
        assertEquals(100, e.i("gold"));
        assertEquals(1, e.i("daysPlayed"));
        assertEquals("Tom", e.s("characterName"));
        // The intro's end saved the game in progress: byte 1, the map mode and the type.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("LK10605", false);
        byte[] saved = rs.getRecord(1);
        String name = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(2))).readUTF();
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {1, 2, 1}, new byte[] {saved[1], saved[3], saved[41]});
        assertEquals("Tom", name);
    }
}
