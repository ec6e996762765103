import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameSetsTheChosenTypeDayOneAndSaves() throws Exception {
        Emulator.clearSaves();
        Emulator e = Emulator.start();
        e.toMenu();
        e.newGame("Tom", 1);
        assertEquals(5, e.i("power"));
        assertEquals(20, e.i("wisdom"));
        assertEquals(35, e.i("romance"));
        assertEquals(100, e.i("gold"));
        assertEquals(1, e.i("daysPlayed"));
        assertEquals("Tom", e.s("characterName"));
    }
}
