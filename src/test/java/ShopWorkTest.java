/*
 * Drives the game's shop, gym, work-place and library scenes through the shared Play helpers and
 * checks each outcome. Each test places the player in a scene, walks the cursor with moves, opens
 * an entry, then checks the shown section and the game fields before read closes the message. The
 * game is started once for the whole class, so tests put gold and energy back before they end.
 * Where a result depends on chance, fix pins the random draw, and fix(null) releases it so later
 * tests are not affected.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shop, gym and fight, work and robbery, library and tutor, message overlays (jobs J24-J28). */
public class ShopWorkTest extends Play {

    @BeforeClass
    public static void newGame() throws Exception {
        Play.newGame();
    }

    @Test
    public void shopSellsEachItemForItsPriceOrRefuses() {
        place(5);
        assertEquals(5, e.i("currentMode"));
        moves(R, 34, D, 35, R, 35, L, 36, R, 35, U, 34, L, 33, D, 36, U, 33);
        // Each row holds the entry, the item index in itemCounts, the price and the section shown
        // on a sale.
        int[][] items = {{33, 4, 15, 50}, {34, 5, 20, 51}, {35, 6, 10, 52}};
        for (int[] it : items) {
            e.set("gold", it[2]);
            entry(it[0]);
            assertEquals(it[3], sec());
            assertEquals(0, e.i("gold"));
            assertEquals(1, ((int[]) e.get("itemCounts"))[it[1]]);
            read();
            assertEquals("$ 0", e.s("statusText"));
            // One gold short of the price gives the refusal section 164, and neither gold nor the
            // item count changes.
            e.set("gold", it[2] - 1);
            entry(it[0]);
            assertEquals(164, sec());
            assertEquals(it[2] - 1, e.i("gold"));
            assertEquals(1, ((int[]) e.get("itemCounts"))[it[1]]);
            read();
        }
        // The exit entry returns to mode 2 with the cursor on this scene's menu slot.
        entry(36);
        assertEquals(2, e.i("currentMode"));
        assertEquals(5, e.i("selection"));
        e.set("gold", 100);
    }

    @Test
    public void overlayReturnsToTheSceneThatOpenedIt() {
        place(6);
        e.set("energy", 100);
        entry(37);
        // Mode 50 is the message overlay, and previousMode records scene 6 so that read can return
        // to it.
        assertEquals(50, e.i("currentMode"));
        assertEquals(60, sec());
        assertEquals(6, e.i("previousMode"));
        read();
        assertEquals(6, e.i("currentMode"));
        assertEquals(37, e.i("selection"));
    }

    @Test
    public void gymTrainsAndFightsByPower() {
        place(6);
        moves(R, 37, L, 36, L, 38, R, 36, D, 39, U, 36, R, 37, D, 39, U, 36, L, 38, D, 39);
        e.set("energy", 100);
        e.set("gold", 100);
        int power = e.i("power"), score = e.i("score");
        entry(36);
        // Training costs 10 gold and 25 energy and adds one to power and score, so 100/100 becomes
        // 90 gold and 75 energy.
        assertEquals(59, sec());
        assertEquals(power + 1, e.i("power"));
        assertEquals(score + 1, e.i("score"));
        assertEquals(75, e.i("energy"));
        assertEquals(90, e.i("gold"));
        read();
        // Gold 9 is below the cost of 10, so section 164 appears.
        e.set("gold", 9);
        entry(36);
        assertEquals(164, sec());
        read();
        e.set("gold", 100);
        // Energy 24 is below the 25 needed, so section 163 appears.
        e.set("energy", 24);
        entry(36);
        assertEquals(163, sec());
        read();
        e.set("energy", 9);
        entry(37);
        assertEquals(163, sec());
        read();
        assertEquals(power + 1, e.i("power"));
        e.set("energy", 100);
        // Without the black key the fight entry shows 167.
        entry(38);
        assertEquals(167, sec());
        read();
        e.set("hasBlackKey", true);
        // With the key, 49 energy is below the 50 a fight takes.
        e.set("energy", 49);
        entry(38);
        assertEquals(163, sec());
        read();
        // Power 120 always wins; otherwise randomBelow(60 - power/2) below 10 wins (section 62, the
        // key is gone), else section 63
        for (int[] c : new int[][] {{30, 62, 120}, {30, 63, power}, {0, 62, power}}) {
            // For example, with the starting power p, the bound is 60 - p/2, and a draw of 30 is
            // not below 10, so the fight is lost; a draw of 0 wins.
            fix(c[0]);
            e.set("power", c[2]);
            e.set("hasBlackKey", true);
            e.set("energy", 100);
            entry(38);
            assertEquals(38, e.i("currentMode"));
            assertEquals(61, sec());
            read();
            assertEquals(c[1], sec());
            read();
            // The overlay hands back to scene 6 on its own after the result, so the test waits for
            // it before checking energy.
            Emulator.waitUntil(2000, () -> e.i("currentMode") == 6);
            assertEquals(50, e.i("energy"));
            assertEquals(c[1] == 63, e.b("hasBlackKey"));
        }
        entry(39);
        assertEquals(2, e.i("currentMode"));
        assertEquals(6, e.i("selection"));
        e.set("energy", 100);
        fix(null);
    }

    @Test
    public void workPaysByStatsAndRobberyNeedsTheKey() {
        place(7);
        // The cursor is walked down to the exit entry and back up to the first job.
        moves(D, 40, D, 41, D, 42, D, 43, U, 42, U, 41, U, 40, U, 39);
        e.set("romance", 20);
        e.set("wisdom", 25);
        e.set("power", 35);
        // entry, random, section, pay, energy left from 100
        int[][] jobs = {{39, 1, 159, 40, 65}, {39, 0, 160, 0, 65}, {40, 7, 159, 25 + 12 + 7, 65},
                {41, 1, 159, 105, 65}, {41, 16, 160, 0, 65}, {41, 0, 161, 0, 0}};
        for (int[] j : jobs) {
            fix(j[1]);
            // Every job costs 35 energy, leaving 65 from 100, except the row that drops energy to
            // 0.
            e.set("energy", 100);
            e.set("gold", 100);
            entry(j[0]);
            assertEquals(50, e.i("currentMode"));
            assertEquals(j[2], sec());
            assertEquals(j[3], e.i("earnings"));
            assertEquals(100 + j[3], e.i("gold"));
            assertEquals(j[4], e.i("energy"));
            read();
            assertEquals(7, e.i("currentMode"));
        }
        // 34 energy is one short of the 35 a job needs.
        e.set("energy", 34);
        entry(39);
        assertEquals(163, sec());
        read();
        e.set("energy", 100);
        entry(42);
        assertEquals(167, sec());
        read();
        e.set("hasBlackKey", true);
        // randomBelow(60 - (wisdom + romance)/4) below 20 succeeds (section 65), else 66 costs 20 gold
        for (int[] c : new int[][] {{30, 66, 80, 0}, {0, 65, 100, 50}}) {
            fix(c[0]);
            e.set("energy", 100);
            e.set("gold", 100);
            entry(42);
            assertEquals(42, e.i("currentMode"));
            assertEquals(64, sec());
            read();
            assertEquals(c[1], sec());
            read();
            Emulator.waitUntil(2000, () -> e.i("currentMode") == 7);
            assertEquals(c[2], e.i("gold"));
            assertEquals(c[3], e.i("energy"));
            assertEquals(c[1] == 66, e.b("hasBlackKey"));
        }
        entry(43);
        assertEquals(2, e.i("currentMode"));
        assertEquals(7, e.i("selection"));
        e.set("energy", 100);
        fix(null);
    }

    @Test
    public void libraryReadsWorksAndTutorsForGoldAndEnergy() {
        place(8);
        moves(R, 44, L, 43, L, 46, L, 45, R, 46, R, 43);
        e.set("energy", 100);
        e.set("gold", 100);
        int wisdom = e.i("wisdom"), score = e.i("score");
        // Reading costs 5 gold and 20 energy and adds one to wisdom and score.
        entry(43);
        assertEquals(53, sec());
        assertEquals(wisdom + 1, e.i("wisdom"));
        assertEquals(score + 1, e.i("score"));
        assertEquals(80, e.i("energy"));
        assertEquals(95, e.i("gold"));
        read();
        // The tutor entry 45 pays 5 gold on a draw of 0 (section 56) and nothing on 1 (section
        // 57); each try costs 25 energy, so 80 drops to 30.
        for (int[] c : new int[][] {{0, 56, 105}, {1, 57, 100}}) {
            fix(c[0]);
            entry(45);
            assertEquals(c[1], sec());
            assertEquals(c[2], e.i("gold"));
            read();
        }
        assertEquals(30, e.i("energy"));
        assertEquals(score + 3, e.i("score"));
        // too little gold, then too little energy, for entries 43, 44 and 45
        for (int[] c : new int[][] {{43, 4, 20}, {44, 9, 20}, {45, 4, 25}}) {
            e.set("gold", c[1]);
            e.set("energy", 100);
            entry(c[0]);
            assertEquals(164, sec());
            read();
            e.set("gold", 100);
            e.set("energy", c[2] - 1);
            entry(c[0]);
            assertEquals(163, sec());
            read();
            assertEquals(8, e.i("currentMode"));
        }
        assertEquals(wisdom + 1, e.i("wisdom"));
        fix(0);
        e.set("energy", 100);
        // Entry 44 costs 10 gold and 20 energy and adds three to wisdom, after the earlier single
        // reading.
        entry(44);
        assertEquals(44, e.i("currentMode"));
        assertEquals(54, sec());
        read();
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 8);
        assertEquals(90, e.i("gold"));
        assertEquals(80, e.i("energy"));
        assertEquals(wisdom + 4, e.i("wisdom"));
        // A draw of 1 gives an extra message, then section 55, and play moves to mode 3 with a new
        // day and full energy.
        fix(1);
        int day = e.i("daysPlayed");
        entry(44);
        read();
        assertEquals(55, sec());
        read();
        Emulator.waitUntil(8000, () -> e.i("currentMode") == 3);
        assertEquals(80, e.i("gold"));
        assertEquals(day + 1, e.i("daysPlayed"));
        assertEquals(100, e.i("energy"));
        fix(null);
    }
}
