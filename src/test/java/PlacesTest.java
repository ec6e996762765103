/*
 * Plays the map and the room, care, computer, browser and school scenes through the single
 * emulator kept in Play. The game is started once before all tests, and test order is not fixed,
 * so each test first sets the fields it relies on, such as daysPlayed, energy, neglectDays or
 * gold. Most tests also restore energy, flags and the random source at the end. Scenes are reached
 * with place and entry, draws are pinned with fix and texts are read through with read. The checks
 * then look at sectionIndex, currentMode, selection and the fields each action changes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map, the room with sleep, care, computer and browser, and the school (jobs J8-J10, J12-J17). */
public class PlacesTest extends Play {

    /**
     * Runs once for the class, so every test below shares the same game and must not assume a
     * fresh one.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Play.newGame();
    }

    @Test
    public void mapMovesOpensEachPlaceAndKeepsClosedDays() {
        // Entry 15 of the room returns to the map (mode 2) with the cursor on the room's spot 3.
        // The moves list then pairs each key with the spot it must land on.
        place(3);
        entry(15);
        assertEquals(2, e.i("currentMode"));
        assertEquals(3, e.i("selection"));
        moves(D, 6, L, 8, L, 7, R, 8, R, 6, U, 3, L, 5, R, 3, D, 6, D, 4, U, 6, D, 4, L, 9, R, 4, L, 9, U, 7,
                D, 9, U, 7, U, 5, D, 7, R, 8, D, 9, U, 7, R, 8, U, 5);
        // Each row holds a map spot, the mode it opens and the entry selected on arrival; for
        // example, spot 4 opens mode 4 with entry 22 selected.
        int[][] places = {{3, 3, 12}, {4, 4, 22}, {5, 5, 33}, {6, 6, 36}, {7, 7, 39}, {8, 8, 43}};
        for (int[] p : places) {
            place(p[0]);
            assertEquals(p[1], e.i("currentMode"));
            assertEquals(p[2], e.i("selection"));
        }
        // Spot 9 shows section 138 instead of opening a scene.
        place(9);
        assertEquals(138, sec());
        // On days 6 and 7, spot 4 stays on the map and shows section 58. Spot 7 shows section 5 on
        // day 1 and opens only on day 6. The day is set back to 1 afterwards.
        for (int day : new int[] {6, 7}) {
            e.set("daysPlayed", day);
            place(4);
            assertEquals(2, e.i("currentMode"));
            assertEquals(58, sec());
        }
        place(7);
        assertEquals(2, e.i("currentMode"));
        assertEquals(5, sec());
        e.set("daysPlayed", 6);
        place(7);
        assertEquals(7, e.i("currentMode"));
        e.set("daysPlayed", 1);
    }

    @Test
    public void roomEntriesSpendEnergyOrShowNotAllowed() {
        place(3);
        moves(U, 11, R, 13, R, 15, L, 13, L, 11, D, 12, R, 14, L, 12, R, 14, U, 10, D, 14, U, 10, L, 15, R, 10,
                U, 15, D, 10, L, 15, L, 13, D, 12);
        // Entry 13 costs 10 energy and entry 14 costs 5, so 100 becomes 90 and then 85. Mode 50
        // holds while the text shows, and the room (mode 3) returns after it.
        fix(0);
        e.set("energy", 100);
        entry(13);
        assertEquals(90, e.i("energy"));
        assertEquals(6, sec());
        assertEquals(50, e.i("currentMode"));
        read();
        assertEquals(3, e.i("currentMode"));
        assertEquals(0xFF0000, cursorColour());
        entry(14);
        assertEquals(85, e.i("energy"));
        assertEquals(178, sec());
        read();
        // At 4 energy, both room entries show section 163 and leave energy untouched; the cursor
        // over entry 13 then draws frame 1 (blue) rather than frame 0 (red).
        e.set("energy", 4);
        e.set("selection", 13);
        assertEquals(0x0000FF, cursorColour());
        for (int sel : new int[] {13, 14}) {
            entry(sel);
            assertEquals(163, sec());
            assertEquals(4, e.i("energy"));
            read();
        }
        e.set("energy", 100);
        fix(null);
    }

    @Test
    public void sleepStepsTheDayDeliversTheOrderAndSaves() {
        place(3);
        e.set("energy", 100);
        entry(12);
        assertEquals(177, sec());
        read();
        // At 40 energy the night is taken. Day 6 turns to 7, the order timed for one night arrives
        // in itemCounts[0], and energy refills to 100. The status reads the date as "7.9.", and
        // the save buffer holds the day at byte 12 and the item at byte 20.
        e.set("energy", 40);
        e.set("daysPlayed", 6);
        e.set("dayOfMonth", 6);
        ((int[]) e.get("itemTimer"))[0] = 1;
        entry(12);
        assertEquals(12, e.i("currentMode"));
        Emulator.waitUntil(8000, () -> e.i("subState") == 3);
        assertEquals(131, sec());
        assertTrue(shown(), shown().contains(str(91)));
        assertEquals(1, ((int[]) e.get("itemCounts"))[0]);
        assertEquals(7, e.i("daysPlayed"));
        assertEquals(7, e.i("dayOfMonth"));
        assertEquals(100, e.i("energy"));
        assertEquals(str(73) + " 7.9.", e.s("statusText"));
        byte[] saved = (byte[]) e.get("recordBuffer");
        assertEquals(7, saved[12]);
        assertEquals(1, saved[20]);
        read();
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 3);
        assertEquals(12, e.i("selection"));
        e.set("daysPlayed", 1);
        ((int[]) e.get("itemCounts"))[0] = 0;
    }

    @Test
    public void careClearsNeglectAndScandalForEnergy() {
        place(3);
        entry(11);
        assertEquals(11, e.i("currentMode"));
        assertEquals(20, e.i("selection"));
        e.set("energy", 100);
        // Care entry 20 clears neglectDays for 10 energy (section 170), and entry 21 clears
        // scandalLevel for 5 (section 171). At 4 energy, both show 163 and clear nothing.
        e.set("neglectDays", 5);
        e.set("scandalLevel", 5);
        entry(20);
        assertEquals(170, sec());
        assertEquals(0, e.i("neglectDays"));
        assertEquals(90, e.i("energy"));
        read();
        e.key(D);
        e.key(Emulator.FIRE);
        assertEquals(171, sec());
        assertEquals(0, e.i("scandalLevel"));
        assertEquals(85, e.i("energy"));
        read();
        e.set("energy", 4);
        e.set("neglectDays", 5);
        for (int sel : new int[] {20, 21}) {
            entry(sel);
            assertEquals(163, sec());
            read();
        }
        assertEquals(5, e.i("neglectDays"));
        assertEquals(4, e.i("energy"));
        // Entry 22 leaves care and returns to the room with its entry 11 selected.
        entry(22);
        assertEquals(3, e.i("currentMode"));
        assertEquals(11, e.i("selection"));
        e.set("energy", 100);
        e.set("neglectDays", 0);
    }

    @Test
    public void computerChatNeedsShoesAndEnergyAndMayGiveTheKey() {
        place(3);
        entry(10);
        assertEquals(10, e.i("currentMode"));
        e.set("energy", 100);
        entry(18);
        assertEquals(168, sec());
        read();
        // Without the gold shoes, chat shows section 168. With them, each chat costs 40 energy
        // (100 → 60). A draw of 0 gives section 11, and a draw of 1 gives 12 without the neck item
        // or 13 with it; the key is held once all three have run.
        e.set("hasGoldShoes", true);
        Object[][] cases = {{0, false, 11}, {1, false, 12}, {1, true, 13}};
        for (Object[] c : cases) {
            fix((Integer) c[0]);
            e.set("hasSpecialNeck", c[1]);
            e.set("energy", 100);
            entry(18);
            assertEquals(c[2], sec());
            assertEquals(60, e.i("energy"));
            read();
            assertEquals(10, e.i("currentMode"));
        }
        assertTrue(e.b("hasBlackKey"));
        // One below the chat cost of 40 gives section 163; the browser entry 19 also refuses at 14
        // energy.
        e.set("energy", 39);
        entry(18);
        assertEquals(163, sec());
        read();
        e.set("energy", 14);
        entry(19);
        assertEquals(163, sec());
        read();
        entry(20);
        assertEquals(3, e.i("currentMode"));
        assertEquals(10, e.i("selection"));
        e.set("hasGoldShoes", false);
        e.set("hasSpecialNeck", false);
        e.set("hasBlackKey", false);
        e.set("energy", 100);
        fix(null);
    }

    /** Fires in the browser (form or history row 0) and answers the URL form with address. */
    static void visit(String address) {
        e.key(Emulator.FIRE);
        // From the history list, row 0 leads to the URL form; the loop does nothing when row 0 is
        // already selected.
        if (e.b("historyOpen")) {
            while (e.i("historySelection") > 0) e.key(U);
            e.key(Emulator.FIRE);
        }
        // The form appears some time after the key, so the test waits for it before setting the
        // field text.
        Emulator.waitUntil(2000, () -> e.showing("urlForm"));
        ((TextField) e.get("urlField")).setString(address);
        e.command("okCommand", "urlForm");
    }

    @Test
    public void browserOrdersBooksDeclinesAndKeepsHistory() {
        place(3);
        entry(10);
        e.set("energy", 100);
        e.set("gold", 100);
        entry(19);
        assertEquals(19, e.i("currentMode"));
        assertEquals("http://", e.s("urlText"));
        visit("http://ScentShop.lk");
        assertEquals(2, e.i("subState"));
        assertEquals(str(12) + " " + str(13), shown());
        // Buying at the scent shop takes 99 of the 100 gold and sets a delivery timer of 2 or 3
        // nights. With 1 gold left, SOFT_LEFT at the gold chain shows string 30 and changes
        // nothing.
        e.key(Emulator.SOFT_LEFT);
        assertEquals(1, e.i("gold"));
        int timer = ((int[]) e.get("itemTimer"))[0];
        assertTrue("nights " + timer, timer == 2 || timer == 3);
        assertEquals(str(28), shown());
        visit("goldchain.lk");
        assertEquals(3, e.i("subState"));
        e.key(Emulator.SOFT_LEFT);
        assertEquals(str(30), shown());
        assertEquals(1, e.i("gold"));
        assertEquals(0, ((int[]) e.get("itemTimer"))[1]);
        visit("silkhouse.lk");
        assertEquals(4, e.i("subState"));
        e.key(Emulator.SOFT_RIGHT);
        assertEquals(str(31), shown());
        assertEquals(19, e.i("currentMode"));
        // Opening the exam book sets appointmentDay to 8 before any answer. Failing to buy with 1
        // gold puts it back to 0, and buying at 500 gold costs 400 and sets itemTimer[3].
        visit("exambook.lk");
        assertEquals(8, e.i("appointmentDay"));
        e.key(Emulator.SOFT_LEFT);
        assertEquals(str(30), shown());
        assertEquals(0, e.i("appointmentDay"));
        e.set("gold", 500);
        visit("exambook.lk");
        assertEquals(5, e.i("subState"));
        assertEquals(8, e.i("appointmentDay"));
        e.key(Emulator.SOFT_LEFT);
        assertEquals(100, e.i("gold"));
        assertEquals(1, ((int[]) e.get("itemTimer"))[3]);
        visit("exambook.lk");
        assertTrue(shown().endsWith(str(29)));
        visit("scentshop.lk");
        assertEquals(str(12) + " " + str(28), shown());
        assertEquals(1, e.i("subState"));
        for (String unknown : new String[] {"nowhere.lk", ""}) {
            visit(unknown);
            assertTrue(shown(), shown().equals(str(9)) || shown().equals(str(10)));
        }
        visit("news.lk");
        assertEquals(str(6), shown());
        // Bytes 71 to 74 of the save buffer hold the visited sites in order.
        byte[] history = (byte[]) e.get("recordBuffer");
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOfRange(history, 71, 75));
        e.key(Emulator.FIRE);
        assertTrue(e.b("historyOpen"));
        e.key(Emulator.SOFT_LEFT);
        assertFalse(e.b("historyOpen"));
        assertEquals(19, e.i("currentMode"));
        e.key(Emulator.FIRE);
        // Five DOWN presses end on row 4, and two UP presses reach row 2, which reopens the gold
        // chain page.
        e.keys(D, D, D, D, D);
        assertEquals(4, e.i("historySelection"));
        e.keys(U, U);
        e.key(Emulator.FIRE);
        assertEquals(3, e.i("subState"));
        assertEquals(str(15) + " " + str(16), shown());
        e.key(Emulator.SOFT_LEFT);
        assertEquals(1, e.i("subState"));
        e.set("energy", 100);
        // The second SOFT_LEFT leaves the browser for the computer scene with entry 19 selected,
        // costing 15 energy (100 → 85).
        e.key(Emulator.SOFT_LEFT);
        assertEquals(10, e.i("currentMode"));
        assertEquals(19, e.i("selection"));
        assertEquals(85, e.i("energy"));
        e.set("energy", 100);
        e.set("appointmentDay", 0);
        e.set("itemTimer", new int[4]);
    }

    /** Opens the school menu from the school's entry 24. */
    static void schoolMenu() {
        place(4);
        entry(24);
        assertEquals(24, e.i("currentMode"));
        assertEquals(25, e.i("selection"));
    }

    @Test
    public void schoolStudyAndLessonsRaiseTheScore() {
        e.set("daysPlayed", 1);
        e.set("neglectDays", 0);
        e.set("scandalLevel", 0);
        e.set("hasCarbonCable", false);
        place(4);
        assertEquals(4, e.i("currentMode"));
        moves(R, 25, R, 24, L, 25, L, 22);
        fix(0);
        e.set("energy", 100);
        int score = e.i("score"), romance = e.i("romance");
        // Studying at entry 22 costs 30 energy and adds one point each to score and romance. At 29
        // energy it shows 163 and adds nothing.
        entry(22);
        assertEquals(135, sec());
        assertEquals(romance + 1, e.i("romance"));
        assertEquals(70, e.i("energy"));
        assertEquals(score + 1, e.i("score"));
        read();
        assertEquals(4, e.i("currentMode"));
        e.set("energy", 29);
        entry(22);
        assertEquals(163, sec());
        assertEquals(romance + 1, e.i("romance"));
        read();
        schoolMenu();
        moves(D, 23, D, 26, D, 27, U, 26, U, 23, U, 25);
        e.set("energy", 100);
        // The first lesson gives the carbon cable, 5 points and costs 10 energy. The next one
        // shows section 15 instead of 14, queues block 18, gives 3 points and costs 10, bringing
        // the score to +9 and energy to 80.
        e.key(Emulator.FIRE);
        assertEquals(14, sec());
        assertEquals(25, e.i("currentMode"));
        read();
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 24);
        assertTrue(e.b("hasCarbonCable"));
        assertEquals(score + 6, e.i("score"));
        assertEquals(90, e.i("energy"));
        e.key(Emulator.FIRE);
        assertEquals(15, sec());
        assertEquals(18, e.i("nextBlock"));
        read();
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 24);
        assertEquals(score + 9, e.i("score"));
        assertEquals(80, e.i("energy"));
        // With neglectDays at 8, the lesson shows section 134. At 9 energy it shows 163, and the
        // score stays at +9.
        e.set("neglectDays", 8);
        e.key(Emulator.FIRE);
        assertEquals(134, sec());
        read();
        e.set("neglectDays", 0);
        e.set("energy", 9);
        e.key(Emulator.FIRE);
        assertEquals(163, sec());
        read();
        assertEquals(score + 9, e.i("score"));
        entry(27);
        assertEquals(4, e.i("currentMode"));
        assertEquals(24, e.i("selection"));
        e.set("energy", 100);
        fix(null);
    }

    @Test
    public void studyDateCostsAndGivesTheDrillThenAGift() {
        e.set("daysPlayed", 1);
        e.set("neglectDays", 0);
        e.set("scandalLevel", 0);
        e.set("itemCounts", new int[7]);
        e.set("hasCarbonCable", false);
        e.set("hasDiamondDrill", false);
        schoolMenu();
        fix(0);
        // Without the cable the date shows 165, and with 9 gold it shows 164. Each date then costs
        // 25 energy and 10 gold (100 → 75 → 50 → 25, and 100 → 90 → 80 → 70).
        entry(23);
        assertEquals(165, sec());
        read();
        e.set("hasCarbonCable", true);
        e.set("gold", 9);
        entry(23);
        assertEquals(164, sec());
        read();
        e.set("gold", 100);
        e.set("energy", 100);
        int score = e.i("score");
        entry(23);
        assertEquals(26, sec());
        assertEquals(23, e.i("currentMode"));
        read();
        assertEquals(24, e.i("currentMode"));
        assertTrue(e.b("hasDiamondDrill"));
        assertEquals(75, e.i("energy"));
        assertEquals(90, e.i("gold"));
        assertEquals(score + 5, e.i("score"));
        entry(23);
        assertEquals(27, sec());
        read();
        // The second date shows 27 and then 70 and adds 10 points. With itemCounts[4] held, FIRE
        // opens the gift choice (mode 27), and giving it at entry 4 uses the item up and adds 25.
        // The total is 5 + 10 + 25 = 40.
        assertEquals(70, sec());
        assertEquals(score + 15, e.i("score"));
        read();
        assertEquals(24, e.i("currentMode"));
        assertEquals(23, e.i("selection"));
        ((int[]) e.get("itemCounts"))[4] = 1;
        e.key(Emulator.FIRE);
        read();
        assertEquals(27, e.i("currentMode"));
        assertEquals(7, e.i("selection"));
        moves(R, 4, R, 7, L, 4);
        e.key(Emulator.FIRE);
        assertEquals(67, sec());
        assertEquals(0, ((int[]) e.get("itemCounts"))[4]);
        assertEquals(score + 25 + 15, e.i("score"));
        read();
        assertEquals(24, e.i("currentMode"));
        assertEquals(23, e.i("selection"));
        assertEquals(25, e.i("energy"));
        assertEquals(70, e.i("gold"));
        e.set("energy", 100);
        e.set("gold", 100);
        fix(null);
    }

    @Test
    public void examByScoreAndAppointmentDay() {
        e.set("daysPlayed", 1);
        e.set("neglectDays", 0);
        e.set("scandalLevel", 0);
        e.set("hasCarbonCable", true);
        e.set("hasDiamondDrill", false);
        schoolMenu();
        // The exam needs the diamond drill (166 without it) and 60 energy: 59 shows 163, and a
        // sitting leaves 40 of 100.
        entry(26);
        assertEquals(166, sec());
        read();
        e.set("hasDiamondDrill", true);
        e.set("energy", 59);
        entry(26);
        assertEquals(163, sec());
        read();
        // score, appointment day, neglect, scandal, random -> section, score gained, energy left, result section
        int[][] cases = {{100, 0, 0, 0, 0, 21, 1, 40, 0}, {1300, 5, 0, 0, 0, 22, 5, 40, 0},
                {1300, 1, 2, 0, 0, 134, 0, 100, 0}, {1300, 1, 0, 2, 0, 133, 0, 100, 0},
                {1300, 1, 0, 0, 0, 23, 20, 40, 24}, {1300, 1, 0, 0, 1, 23, 0, 40, 25}};
        // With appointmentDay 1, score 1300 and a draw of 0, the exam shows 23 and then 24, adds
        // 20 points and clears itemTimer[3]. A draw of 1 shows 25, adds nothing and ends in mode
        // 15. Neglect or scandal of 2 shows 134 or 133 and spends no energy.
        e.set("itemCounts", new int[] {0, 0, 0, 1, 0, 0, 0});
        for (int[] c : cases) {
            e.set("score", c[0]);
            e.set("appointmentDay", c[1]);
            e.set("neglectDays", c[2]);
            e.set("scandalLevel", c[3]);
            ((int[]) e.get("itemTimer"))[3] = 1;
            fix(c[4]);
            e.set("energy", 100);
            entry(26);
            assertEquals(c[5], sec());
            assertEquals(26, e.i("currentMode"));
            read();
            if (c[8] != 0) {
                assertEquals(c[8], sec());
                assertEquals(0, ((int[]) e.get("itemTimer"))[3]);
                read();
            }
            Emulator.waitUntil(3000, () -> e.i("currentMode") == (c[8] == 25 ? 15 : 24));
            assertEquals(c[0] + c[6], e.i("score"));
            assertEquals(c[7], e.i("energy"));
        }
        assertEquals(27, e.i("selection"));
        e.set("score", 0);
        e.set("appointmentDay", 0);
        e.set("itemCounts", new int[7]);
        e.set("energy", 100);
        fix(null);
    }
}
