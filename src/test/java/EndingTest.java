/*
 * Tests the bar, its finale and the sending of the score, all on one game that newGame plays once.
 * toMap writes the statics that put the game back on the map with a chosen score, whatever the
 * previous test left behind. toBar walks from there into the bar, and toSubmitQuestion plays the
 * finale up to the question whether to submit. The server tests start a ScoreServer on the port
 * taken from the game's own strings[1] and answer the PIN form through answerPin.
 */
import static org.junit.Assert.*;

import java.net.URI;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

/** Bar (J21, J22), ending and score server (J23), all on one new game. */
public class EndingTest {

    static Emulator e;

    @BeforeClass
    public static void newGame() throws Exception {
        e = Emulator.startNewGame("Ann", 0);
    }

    static int port() {
        // URI.getPort returns -1 when the address names no port.
        return URI.create(((String[]) e.get("strings"))[1]).getPort();
    }

    /** To the map with the cursor on the bar, from wherever the last test left the game. */
    static void toMap(int score) {
        e.set("score", score);
        e.set("nextBlock", 0);
        e.set("selection", 9);
        // A finished overlay returns to the map through setMode (from the menu after an ending too).
        e.set("lineIndex", ((int[]) e.get("sectionEnds"))[e.i("sectionIndex")] + 1);
        // currentScreen 5 is set as well, because after an ending the game is left in the main
        // menu, screen 2.
        e.set("previousMode", 2);
        e.set("currentMode", 49);
        e.set("currentScreen", 5);
        Emulator.waitUntil(5000, () -> e.i("currentMode") == 2);
    }

    /** Into the bar from the map at the top score, then the mood set. */
    static void toBar(int mood) {
        // A score of 3101 opens the bar; barIsLockedBelowTheTopScoreAndOpensAtIt shows that 3100
        // is turned away with section 138.
        toMap(3101);
        e.key(Emulator.FIRE);
        Emulator.waitUntil(20000, () -> e.i("currentMode") == 9);
        e.set("mood", mood);
    }

    /**
     * Works like DateTest.act, except that the mode to read back to is given: 9 to stay in the
     * bar, 2 after leaving it.
     */
    static int act(int selection, int backTo) {
        e.set("selection", selection);
        e.key(Emulator.FIRE);
        int section = e.i("sectionIndex");
        readTo(backTo);
        return section;
    }

    static void readTo(int mode) {
        while (!e.textDone()) e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == mode);
    }

    /** From the bar at full mood: the finale, its texts read, up to the question to submit. */
    static void toSubmitQuestion() {
        toBar(100);
        // The month written here shows up as byte 65 of the saved record in the submit test.
        e.set("month", 10);
        e.set("selection", 48);
        e.key(Emulator.FIRE);
        assertEquals(48, e.i("currentMode"));
        assertEquals(140, e.i("sectionIndex"));
        // The finale text runs until subState 3, which shows background image 11.
        Emulator.waitUntil(20000, () -> e.i("subState") == 3);
        assertEquals(11, e.i("currentImageIndex"));
        assertTrue("fractal background", DateTest.colours((Image) e.get("currentImage")) > 4);
        e.key(Emulator.FIRE);
        e.key(Emulator.FIRE);
        // Two FIRE presses reach section 180, and further presses go through subState 4 to the
        // question at 5.
        assertEquals(180, e.i("sectionIndex"));
        while (e.i("subState") == 4) e.key(Emulator.FIRE);
        assertEquals(5, e.i("subState"));
        // recordBuffer[1] is already 0 at this point, the same byte that assertMenuWithoutContinue
        // checks alongside the missing Continue entry.
        assertEquals(0, ((byte[]) e.get("recordBuffer"))[1]);
    }

    static void answerPin(String pin) {
        Emulator.waitUntil(3000, () -> e.showing("codeForm"));
        Emulator.sleep(500); // typing time: lets frames queued before the form settle
        if (pin != null) ((TextField) e.get("codeField")).setString(pin);
        // OK carries the typed PIN; a null pin is answered with Back instead.
        e.command(pin != null ? "okCommand" : "backCommand", "codeForm");
    }

    static void assertMenuWithoutContinue() {
        Emulator.waitUntil(3000, () -> e.i("currentScreen") == 2);
        assertEquals(0, ((byte[]) e.get("recordBuffer"))[1]);
        // With no Continue entry, the first menu action is new game (1), the one Emulator.newGame
        // runs.
        assertEquals(1, ((int[]) e.get("menuActions"))[0]);
    }

    @Test
    public void barIsLockedBelowTheTopScoreAndOpensAtIt() {
        toMap(3100);
        e.key(Emulator.FIRE);
        assertEquals(138, e.i("sectionIndex"));
        readTo(2);
        toBar(30);
        // In the bar, energy is 0 and the cursor starts on 46; RIGHT, DOWN, LEFT, DOWN ends on 47.
        assertEquals(0, e.i("energy"));
        assertEquals(46, e.i("selection"));
        assertEquals(10, e.i("currentImageIndex"));
        assertTrue("fractal background", DateTest.colours((Image) e.get("currentImage")) > 4);
        e.keys(Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.DOWN);
        assertEquals(47, e.i("selection"));
        // Entry 49 leaves the bar for the map.
        act(49, 2);
    }

    @Test
    public void barPhotoGiftQuizAndFinaleNeedTheirMood() {
        toBar(69);
        // At mood 69 the photo is refused at a cost of 10 (69 to 59). At 70 it opens mode 46 and
        // section 139 and sets mood to 100, and a second try opens 132.
        assertEquals(74, act(46, 9));
        assertEquals(59, e.i("mood"));
        e.set("mood", 70);
        e.set("selection", 46);
        e.key(Emulator.FIRE);
        assertEquals(46, e.i("currentMode"));
        assertNotNull(e.get("photoImage"));
        assertEquals(139, e.i("sectionIndex"));
        readTo(9);
        assertEquals(100, e.i("mood"));
        assertEquals(132, act(46, 9));
        int[] items = (int[]) e.get("itemCounts");
        items[1] = 1;
        items[6] = 1;
        e.set("mood", 50);
        e.set("selection", 27);
        e.keys(Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE);
        // Here a liked gift adds 10 and uses up item 1 (1 to 0), while the LEFT choice opens 72
        // and costs 10, against 5 on a date.
        assertEquals(71, e.i("sectionIndex"));
        readTo(9);
        assertEquals(60, e.i("mood"));
        assertEquals(0, items[1]);
        e.keys(Emulator.FIRE, Emulator.LEFT, Emulator.FIRE);
        assertEquals(72, e.i("sectionIndex"));
        readTo(9);
        assertEquals(50, e.i("mood"));
        for (boolean right : new boolean[] {false, true}) {
            e.set("selection", 47);
            e.key(Emulator.FIRE);
            assertEquals(47, e.i("currentMode"));
            while (e.i("subState") == 0) e.key(Emulator.FIRE);
            int[] flags = (int[]) e.get("sentenceFlags");
            // Unlike the date quiz, once subState leaves 0 the section on show already holds the
            // answers.
            int first = ((int[]) e.get("sectionStarts"))[e.i("sectionIndex")];
            int pick = 0;
            while ((flags[first + pick] == 1) != right) pick++;
            for (int k = 0; k < pick; k++) e.key(Emulator.DOWN);
            e.key(Emulator.FIRE);
            assertEquals(right ? 60 : 50, e.i("mood"));
            if (right) {
                // A right answer queues one of sections 154 to 156 in nextBlock, and the next FIRE
                // opens it.
                assertTrue(e.i("nextBlock") >= 154 && e.i("nextBlock") <= 156);
                e.key(Emulator.FIRE);
                assertTrue(e.i("sectionIndex") >= 154 && e.i("sectionIndex") <= 156);
            }
            readTo(9);
        }
        e.set("mood", 39);
        // At mood 39 the quiz entry opens 74 with no cost; at 99 the finale entry opens 74 and
        // costs 20.
        assertEquals(74, act(47, 9));
        assertEquals(39, e.i("mood"));
        e.set("mood", 99);
        assertEquals(74, act(48, 9));
        assertEquals(79, e.i("mood"));
    }

    @Test
    public void endingSkippedGoesToTheMenuWithoutContinue() {
        toSubmitQuestion();
        // SOFT_RIGHT at the question skips submitting.
        e.key(Emulator.SOFT_RIGHT);
        assertMenuWithoutContinue();
    }

    @Test
    public void endingRefusesAnEmptyNameFailsOnAnErrorPageThenSubmitsThroughPinAndShowsTheTable() throws Exception {
        // serverCode lasts on the shared game, so it is cleared to force a fresh exchange.
        e.set("serverCode", 0);
        // Counts the b= queries; reply is synchronized, so the count holds across the server's
        // threads.
        int[] scoresSent = {0};
        ScoreServer server = new ScoreServer() {
            @Override
            public synchronized String reply(String query) {
                // The first score sent gets an error page instead of the table.
                if (query.startsWith("b=") && scoresSent[0]++ == 0) return "<html>Service unavailable</html>";
                return super.reply(query);
            }
        };
        server.start(port());
        try {
            toSubmitQuestion();
            e.key(Emulator.SOFT_LEFT);
            // An empty name is refused at subState 20 and no server code is set.
            answerPin("");
            Emulator.waitUntil(5000, () -> e.i("subState") == 20);
            assertEquals(0, e.i("serverCode"));
            e.key(Emulator.SOFT_LEFT);
            answerPin("ann lee");
            // The first score gets the error page, so the ending waits at subState 11; SOFT_LEFT
            // sends the score again and reaches the table at 13.
            Emulator.waitUntil(5000, () -> e.i("subState") == 11);
            e.key(Emulator.SOFT_LEFT);
            Emulator.waitUntil(5000, () -> e.i("subState") == 13);
            assertEquals(2, scoresSent[0]);
            assertEquals(1001, e.i("serverCode"));
            byte[] saved = (byte[]) e.get("recordBuffer");
            assertEquals(10, saved[65]);
            assertEquals(1, saved[66]);
            assertEquals(1, e.i("rankPosition"));
            String[] names = (String[]) e.get("highScoreNames");
            int[] values = (int[]) e.get("highScoreValues");
            // The name is stored upper-cased at rank 1, and the unused rows show "-".
            assertEquals("ANN LEE", names[0]);
            assertEquals(e.i("score"), values[0]);
            assertEquals("-", names[4]);
            e.key(Emulator.FIRE);
            assertMenuWithoutContinue();
        } finally {
            server.stop();
        }
    }

    @Test
    public void endingWithoutServerFailsRetriesAndLeaves() {
        // No server is started here, so each send fails back to subState 11, after Back as well as
        // after OK.
        e.set("serverCode", 0);
        toSubmitQuestion();
        e.key(Emulator.SOFT_LEFT);
        answerPin(null);
        Emulator.waitUntil(5000, () -> e.i("subState") == 11);
        e.key(Emulator.SOFT_LEFT);
        answerPin("x");
        Emulator.waitUntil(5000, () -> e.i("subState") == 11);
        assertEquals(0, e.i("serverCode"));
        // SOFT_RIGHT gives up after the failure.
        e.key(Emulator.SOFT_RIGHT);
        assertMenuWithoutContinue();
    }
}
