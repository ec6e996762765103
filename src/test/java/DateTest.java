/*
 * Tests a date, its quiz and its photo on one game that newGame plays once, up to the map. Each
 * test starts with toDate, which writes the game's statics through the shared Emulator to open a
 * date with a known level, mood and counters. Because of that reset, the tests do not depend on
 * the order JUnit runs them in. act and readTo press FIRE on an entry and read its text back to
 * mode 15. The asserts check the section opened, the mood, the score and the level kept in
 * itemCounts[3].
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Date (J18), quiz (J19) and photo (J20), all on one new game. */
public class DateTest {

    /**
     * One emulator serves the whole class, and every test relies on toDate to undo where the
     * previous one left the game.
     */
    static Emulator e;

    @BeforeClass
    public static void newGame() throws Exception {
        e = Emulator.startNewGame("Tom", 1);
    }

    /**
     * Opens a date at the given level and mood with fresh per-date counters, cursor on gift, at
     * the score 1201 that the exam leading to a date needs (talk picks among topics unlocked by it).
     */
    static void toDate(int level, int mood) {
        e.set("score", 1201);
        ((int[]) e.get("itemCounts"))[3] = level;
        e.set("mood", mood);
        // The per-date counters are zeroed because refusalsCostMoodAndRepeatsRunOut raises them to
        // 5, which would make later entries open section 132.
        e.set("talkCount", 0);
        e.set("complimentCount", 0);
        e.set("drinkCount", 0);
        e.set("dateBonusUsed", false);
        e.set("itemGiven", false);
        e.set("nextBlock", 0);
        e.set("selection", 27);
        // An overlay whose text is done returns to previousMode through setMode, which renders
        // the date's background.
        e.set("lineIndex", ((int[]) e.get("sectionEnds"))[e.i("sectionIndex")] + 1);
        // With lineIndex past the section's end, the overlay in mode 49 is finished at once and
        // goes back to the mode 15 set here.
        e.set("previousMode", 15);
        e.set("currentMode", 49);
        Emulator.waitUntil(20000, () -> e.i("currentMode") == 15);
    }

    /** Fire on the selected entry: the text it shows is read through, back to the date. */
    static int act(int selection) {
        e.set("selection", selection);
        e.key(Emulator.FIRE);
        // The section is read straight after FIRE, before readTo presses on, so it is the one the
        // entry opened.
        int section = e.i("sectionIndex");
        readTo(15);
        return section;
    }

    static void readTo(int mode) {
        while (!e.textDone()) e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == mode);
    }

    /**
     * Counts distinct ARGB values in the top-left 128x128 pixels; the tests take more than 4 as a
     * drawn background rather than a flat fill.
     */
    static int colours(Image image) {
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        Set<Integer> set = new HashSet<>();
        for (int c : rgb) set.add(c);
        return set.size();
    }

    @Test
    public void dateEntriesRaiseTheMoodAndTheEndScoresAndRaisesTheLevel() {
        toDate(1, 65);
        assertEquals(13, e.i("currentImageIndex"));
        assertTrue("fractal background", colours((Image) e.get("currentImage")) > 4);
        // Moves: 27 down 28 29 30, right 33, up 32 31, left 27.
        int[] keys = {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.UP, Emulator.UP, Emulator.LEFT};
        int[] expected = {28, 29, 30, 33, 32, 31, 27};
        for (int k = 0; k < keys.length; k++) {
            e.key(keys[k]);
            assertEquals(expected[k], e.i("selection"));
        }
        // Entry 30 opens one of sections 76 to 78 and lifts mood from 65 to 70; entry 31 then adds
        // 5 more, to 75.
        int section = act(30);
        assertTrue(section >= 76 && section <= 78);
        assertEquals(70, e.i("mood"));
        assertEquals(75, act(31));
        assertEquals(75, e.i("mood"));
        // At mood 75, entry 32 opens 74 and costs 10 (75 to 65); at mood 80 it opens 79 and sets
        // mood to 100.
        assertEquals(74, act(32));
        assertEquals(65, e.i("mood"));
        e.set("mood", 80);
        assertEquals(79, act(32));
        assertEquals(100, e.i("mood"));
        // Repeated at mood 100, the same entry opens section 132, the section the refusal test
        // gets once the counters run out.
        assertEquals(132, act(32));
        int score = e.i("score");
        e.set("selection", 33);
        e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 24);
        // Ending the date at level 1 adds 125 and raises the level to 2; with the photo test's 100
        // + 50 at level 2, this fits 100 plus 25 per level.
        assertEquals(score + 100 + 25, e.i("score"));
        assertEquals(2, ((int[]) e.get("itemCounts"))[3]);
        assertEquals(26, e.i("selection"));
    }

    @Test
    public void refusalsCostMoodAndRepeatsRunOut() {
        toDate(0, 15);
        ((int[]) e.get("itemCounts"))[0] = 0;
        ((int[]) e.get("itemCounts"))[4] = 0;
        // With both item counts zeroed, the gift entry opens 169 instead of the picker.
        assertEquals(169, act(27));
        // Refusals all open section 74: at mood 15 entry 28 costs 10, at 99 entry 29 costs 15, and
        // at 9 entry 30 costs 5.
        assertEquals(74, act(28));
        assertEquals(5, e.i("mood"));
        e.set("mood", 99);
        assertEquals(74, act(29));
        assertEquals(84, e.i("mood"));
        e.set("mood", 9);
        assertEquals(74, act(30));
        assertEquals(4, e.i("mood"));
        e.set("mood", 10);
        // With the counters at 5, entries 30 and 31 open 132, and so does the quiz entry 28
        // (talkCount rises once per quiz); mood stays at 50.
        e.set("complimentCount", 5);
        e.set("drinkCount", 5);
        e.set("talkCount", 5);
        e.set("mood", 50);
        assertEquals(132, act(30));
        assertEquals(132, act(31));
        e.set("selection", 28);
        e.key(Emulator.FIRE);
        assertEquals(132, e.i("sectionIndex"));
        readTo(15);
        assertEquals(50, e.i("mood"));
    }

    @Test
    public void giftLikedOnceDislikedKept() {
        toDate(0, 50);
        int[] items = (int[]) e.get("itemCounts");
        items[0] = 2;
        items[4] = 1;
        e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 27);
        e.key(Emulator.RIGHT);
        assertEquals(0, e.i("selection"));
        e.key(Emulator.FIRE);
        // The first gift of item 0 opens 71, adds 10 and uses one of the two.
        assertEquals(71, e.i("sectionIndex"));
        readTo(15);
        assertEquals(60, e.i("mood"));
        assertEquals(1, items[0]);
        e.key(Emulator.FIRE);
        e.keys(Emulator.RIGHT, Emulator.FIRE);
        // Giving the same item again opens 73, changes no mood and leaves the count at 1.
        assertEquals(73, e.i("sectionIndex"));
        readTo(15);
        assertEquals(60, e.i("mood"));
        assertEquals(1, items[0]);
        e.key(Emulator.FIRE);
        e.keys(Emulator.LEFT, Emulator.FIRE);
        // The LEFT choice opens 72, costs 5 and leaves items[4] at 1.
        assertEquals(72, e.i("sectionIndex"));
        readTo(15);
        assertEquals(55, e.i("mood"));
        assertEquals(1, items[4]);
    }

    @Test
    public void quizRightAnswerRaisesTheMoodWrongOneLowersIt() {
        toDate(0, 50);
        for (boolean right : new boolean[] {true, false}) {
            e.set("selection", 28);
            e.key(Emulator.FIRE);
            assertEquals(28, e.i("currentMode"));
            int question = e.i("sectionIndex");
            // Questions are odd sections from 87 to 127, and each question's answers are in the
            // next section.
            assertTrue(question >= 87 && question <= 127 && question % 2 == 1);
            while (e.i("subState") == 0) e.key(Emulator.FIRE);
            assertEquals(question + 1, e.i("sectionIndex"));
            int[] flags = (int[]) e.get("sentenceFlags");
            // A flag of 1 marks the right answer; pick counts the answers before the first one
            // whose flag matches right, and that many DOWN presses select it.
            int first = ((int[]) e.get("sectionStarts"))[question + 1];
            int pick = 0;
            while ((flags[first + pick] == 1) != right) pick++;
            for (int k = 0; k < pick; k++) e.key(Emulator.DOWN);
            e.key(Emulator.FIRE);
            int reply = e.i("sectionIndex");
            assertTrue(right ? reply >= 81 && reply <= 83 : reply >= 84 && reply <= 86);
            // A right reply (81 to 83) adds 10 and a wrong one (84 to 86) takes it back; either
            // way the cursor returns to 28.
            assertEquals(right ? 60 : 50, e.i("mood"));
            readTo(15);
            assertEquals(28, e.i("selection"));
        }
        assertEquals(2, e.i("talkCount"));
    }

    @Test
    public void photoAtFullMoodScoresTheDatePlusTwentyPerLevel() {
        toDate(2, 100);
        e.set("selection", 29);
        e.key(Emulator.FIRE);
        assertEquals(29, e.i("currentMode"));
        assertNotNull(e.get("photoImage"));
        Set<Integer> spots = new HashSet<>();
        // Samples the floating picture five times, 400 ms apart. x * 1000 + y is distinct for each
        // spot because y stays under 1000, so more than one entry means the picture moved.
        for (int k = 0; k < 5; k++) {
            int x = e.i("floatX"), y = e.i("floatY");
            assertTrue(x >= 8 && x <= 92 && y >= 24 && y <= 104);
            spots.add(x * 1000 + y);
            Emulator.sleep(400);
        }
        assertTrue("the picture moves", spots.size() > 1);
        int score = e.i("score");
        e.key(Emulator.FIRE);
        assertEquals(80, e.i("sectionIndex"));
        readTo(24);
        // At level 2 and full mood, the photo adds 100 + 50 + 40, raises the level to 3 and
        // releases photoImage.
        assertEquals(score + 100 + 50 + 40, e.i("score"));
        assertEquals(3, ((int[]) e.get("itemCounts"))[3]);
        assertNull(e.get("photoImage"));
    }
}
