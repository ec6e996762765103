/*
 * Plays three work minigames through the emulator the way a player would. atWork starts the
 * program with no saves, begins a new game of the given type, raises energy to 200 and walks to a
 * work spot. toPrompt fires the job and reads its intro. Each run is then won, lost or left, and
 * assertPaid or assertAborted checks the energy cost of 35 and the gold paid. Fixed replaces the
 * game's random source so the draws repeat.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** GameCanvas's work minigames (J33-J35), started from the work place as a player would. */
public class MinigamesTest {

    /** A random source that always draws the same number, to fix the minigames' draws. */
    static class Fixed extends Random {
        /**
         * Only the no-argument nextInt() is overridden, so any other Random method still draws
         * from the real generator.
         */
        final int value;
        Fixed(int value) { this.value = value; }
        @Override public int nextInt() { return value; }
    }

    /**
     * Energy 200 leaves room for three runs at 35 each in one test (200 → 165 → 130 → 95) without
     * hitting the low-energy section.
     */
    static Emulator atWork(int type, int spot) throws Exception {
        Emulator.clearSaves();
        Emulator e = GameCanvasTest.start();
        GameCanvasTest.toMenu(e);
        e.newGame("Tom", type);
        e.set("energy", 200);
        GameCanvasTest.toWork(e, spot);
        return e;
    }

    /** FIRE on the selected job, its intro read through, up to the start prompt. */
    static void toPrompt(Emulator e, int mode) {
        // The switch to the job's mode may land after the key returns, so the helper waits for it
        // before reading. Reading stops when the text is done, which leaves the next FIRE to start
        // the game.
        e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == mode);
        while (!e.textDone()) e.key(Emulator.FIRE);
    }

    static void readToWork(Emulator e) {
        while (e.i("currentMode") != 7) e.key(Emulator.FIRE);
    }

    /** Reads the result text back to the work place and checks the pay and the energy cost. */
    static void assertPaid(Emulator e, int energy, int gold, int pay) {
        // For example, a run entered at 200 energy and 100 gold with a pay of 70 must end at 165
        // energy and 170 gold.
        readToWork(e);
        assertEquals(energy - 35, e.i("energy"));
        assertEquals(gold + pay, e.i("gold"));
    }

    /**
     * Energy and gold are taken when this is called, which is after the job was entered, so the
     * check shows SOFT_RIGHT still charges 35 energy but pays nothing. Selection comes back to the
     * job's own entry, which equals the mode number passed in.
     */
    static void assertAborted(Emulator e, int mode) {
        int energy = e.i("energy"), gold = e.i("gold");
        e.key(Emulator.SOFT_RIGHT);
        assertEquals(7, e.i("currentMode"));
        assertEquals(mode, e.i("selection"));
        assertEquals(energy - 35, e.i("energy"));
        assertEquals(gold, e.i("gold"));
        assertEquals(5, e.i("currentScreen"));
    }

    @Test
    public void kidsPayRomanceTwiceForAllRoundsAndNothingAfterThreeMisses() throws Exception {
        Emulator e = atWork(1, 39);
        int romance = e.i("romance"), energy = e.i("energy"), gold = e.i("gold");
        toPrompt(e, 39);
        e.key(Emulator.FIRE);
        // A type 1 game starts with romance 35, so the round counter starts at 10 + 35 / 6 = 15.
        assertEquals(10 + romance / 6, e.i("minigameState"));
        boolean first = true;
        while (e.i("minigameState") > 0) {
            // 49 is the '1' key code, so adding cooldowns2[0] presses the key the round expects;
            // music 0 follows a hit.
            e.key(49 + ((int[]) e.get("cooldowns2"))[0]);
            if (first) assertEquals(0, e.i("currentMusic"));
            first = false;
        }
        assertEquals(3, e.i("playerState"));
        assertEquals(159, e.i("sectionIndex"));
        assertPaid(e, energy, gold, romance * 2);
        assertEquals(39, e.i("selection"));

        energy = e.i("energy");
        gold = e.i("gold");
        toPrompt(e, 39);
        e.key(Emulator.FIRE);
        for (int miss = 0; miss < 3; miss++) {
            // Adding 1 modulo 3 always picks one of the other two keys, so each press is a miss;
            // music 1 follows a miss.
            e.key(49 + (((int[]) e.get("cooldowns2"))[0] + 1) % 3);
            if (miss == 0) assertEquals(1, e.i("currentMusic"));
        }
        assertEquals(0, e.i("minigameState"));
        assertEquals(160, e.i("sectionIndex"));
        assertPaid(e, energy, gold, 0);

        toPrompt(e, 39);
        assertAborted(e, 39);
        // One below the cost of 35: FIRE now leads to mode 50 and section 163 instead of the job.
        e.set("energy", 34);
        e.key(Emulator.FIRE);
        assertEquals(50, e.i("currentMode"));
        assertEquals(163, e.i("sectionIndex"));
    }

    @Test
    public void coinsMoveWhileHeldAndPayTheCoinsCaught() throws Exception {
        Emulator e = atWork(1, 40);
        e.set("random", new Fixed(81)); // a coin of kind 1 (value wisdom>>4) every 10th frame at x 81
        int energy = e.i("energy"), gold = e.i("gold");
        toPrompt(e, 40);
        e.key(Emulator.FIRE);
        assertEquals(0, e.i("minigameState"));
        GameCanvasTest.press(e, Emulator.RIGHT);
        Emulator.sleep(300);
        GameCanvasTest.release(e, Emulator.RIGHT);
        int x = e.i("playerState");
        assertTrue(x > 88);
        Emulator.sleep(200);
        assertEquals(x, e.i("playerState"));
        GameCanvasTest.press(e, 52);
        Emulator.sleep(300);
        GameCanvasTest.release(e, 52);
        assertTrue(e.i("playerState") < x);
        // Putting the player back at x 88, under the coins, and cutting timeLeft to 30 ends the
        // round sooner while still catching coins.
        e.set("playerState", 88);
        e.set("timeLeft", 30);
        Emulator.waitUntil(20000, () -> e.i("minigameState") == 1);
        int caught = e.i("earnings");
        assertTrue(caught > 0);
        assertEquals(0, caught % (e.i("wisdom") >> 4));
        assertEquals(159, e.i("sectionIndex"));
        assertPaid(e, energy, gold, caught);

        toPrompt(e, 40);
        e.key(Emulator.FIRE);
        e.set("playerState", 88);
        Emulator.waitUntil(15000, () -> e.i("earnings") > 0);
        assertAborted(e, 40);
    }

    @Test
    public void boxWinsOnPointsLosesOnTimeAndTheAccidentTakesAllEnergy() throws Exception {
        Emulator e = atWork(0, 41);
        int power = e.i("power"), energy = e.i("energy"), gold = e.i("gold");
        e.set("random", new Fixed(1)); // the opponent never acts or guards, no accident
        toPrompt(e, 41);
        e.key(Emulator.FIRE);
        // A type 0 game starts with power 35, so the counter starts at 16 - (35 >> 4) = 14.
        assertEquals(16 - (power >> 4), e.i("minigameState"));
        int[] punches = {54, 51, 57};
        // Keys '6', '3' and '9' in turn; with the opponent idle, player health stays at 12 and the
        // pay is 35 * 3 = 105.
        for (int n = 0; e.i("opponentHealth") > 0; n++) e.key(punches[n % 3]);
        assertEquals(12, e.i("playerHealth"));
        Emulator.waitUntil(1000, () -> e.i("sectionIndex") == 159);
        assertPaid(e, energy, gold, power * 3);

        energy = e.i("energy");
        gold = e.i("gold");
        toPrompt(e, 41);
        e.key(Emulator.FIRE);
        e.set("timeLeft", 3);
        Emulator.waitUntil(1000, () -> e.i("sectionIndex") == 160);
        assertPaid(e, energy, gold, 0);

        toPrompt(e, 41);
        e.key(Emulator.FIRE);
        e.key(54);
        assertAborted(e, 41);

        gold = e.i("gold");
        // A draw of 0 takes the accident branch: section 161, energy falls to 0 and gold stays the
        // same.
        e.set("random", new Fixed(0)); // the 1-in-5 accident
        toPrompt(e, 41);
        e.key(Emulator.FIRE);
        e.set("timeLeft", 3);
        Emulator.waitUntil(1000, () -> e.i("sectionIndex") == 161);
        readToWork(e);
        assertEquals(0, e.i("energy"));
        assertEquals(gold, e.i("gold"));
    }
}
