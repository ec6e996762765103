/*
 * Tests GameCanvas by starting GameCanvasExample in the emulator. Each start gets fresh statics
 * while the record store under target/rms lasts, so a test can save, start again and check what
 * was loaded. toMenu waits out setup and presses FIRE until the main menu shows, failing with a
 * message that dumps painting, key and frame state. readTo presses FIRE through text, savedRecord
 * reads store LK10605 directly, and player reaches the game's Player slots. The ending test
 * answers on port 18765 with a ScoreServer.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import scoreserver.ScoreServer;

/** GameCanvas through examples/GameCanvasExample. */
public class GameCanvasTest {

    static Emulator start() throws Exception {
        return Emulator.start("GameCanvasExample", "GameCanvas");
    }

    /** Waits out loading, splash and title; a key opens the main menu (currentScreen 2). */
    static void toMenu(Emulator e) {
        // A setupStep above 26 marks setup as done; the save test expects it to reach 27.
        Emulator.waitUntil(25000, () -> e.i("setupStep") > 26 && e.i("currentScreen") == 0 && e.i("wipeRadius") < 0);
        // Presses FIRE up to ten times, since the title may not take the first key.
        for (int tries = 0; tries < 10 && e.i("currentScreen") != 2; tries++) e.key(Emulator.FIRE);
        assertEquals("title: painting " + e.b("painting") + " key " + e.i("lastKey") + "/" + e.i("gameAction") + " shown "
                + e.screen.isShown() + " tick " + e.i("frameCounter"), 2, e.i("currentScreen"));
    }

    /** Reads text with FIRE until the given mode shows with no text running. */
    static void readTo(Emulator e, int mode) {
        long end = System.currentTimeMillis() + 30000;
        // Also stops while lineIndex is still before the section's start, that is, before any of
        // its text has been shown.
        while (!(e.i("currentMode") == mode && (e.textDone() || e.i("lineIndex") < ((int[]) e.get("sectionStarts"))[e.i("sectionIndex")]))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("mode " + mode + " not reached");
            e.key(Emulator.FIRE);
        }
    }

    /** From the map of day 1: work place (map spot 7), with the given place selected. */
    static void toWork(Emulator e, int spot) {
        e.set("selection", 7);
        // Presses FIRE on map spot 7 until mode 7 shows, at most ten times.
        for (int tries = 0; tries < 10 && e.i("currentMode") != 7; tries++) e.key(Emulator.FIRE);
        assertEquals(7, e.i("currentMode"));
        e.set("selection", spot);
    }

    /**
     * Unlike Emulator.key, press and release each send a single event with no pause, so a key can
     * be held across steps.
     */
    static void press(Emulator e, int code) { call(e, "keyPressed", code); }

    static void release(Emulator e, int code) { call(e, "keyReleased", code); }

    private static void call(Emulator e, String method, int code) {
        try {
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(e.screen, code);
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
    }

    static byte[] savedRecord(int id) throws Exception {
        // Passing false keeps openRecordStore from creating the store, so it throws when nothing
        // has been saved; the store is closed even if getRecord fails.
        RecordStore rs = RecordStore.openRecordStore("LK10605", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    static Player player(Emulator e, int slot) {
        return ((Player[]) e.get("players"))[slot];
    }

    @Test
    public void startNewGameSaveWithSoftRightAndContinue() throws Exception {
        // Over a save whose name record is cut short: it fails to load, and the new game still saves.
        Emulator.clearSaves();
        // The first start creates the store; record 2 is then cut to two bytes before a second
        // start loads it.
        toMenu(start());
        RecordStore old = RecordStore.openRecordStore("LK10605", false);
        old.setRecord(2, new byte[] {0, 9}, 0, 2);
        old.closeRecordStore();
        Emulator e = start();
        // The canvas on show is the class the emulator loaded as the game.
        assertSame(e.game, e.canvas().getClass());
        toMenu(e);
        // Setup still reaches step 27 despite the cut record.
        assertEquals(27, e.i("setupStep"));
        e.newGame("Tom", 1);
        assertEquals(5, e.i("power"));
        assertEquals(35, e.i("romance"));
        assertEquals(100, e.i("gold"));
        assertEquals(1, e.i("daysPlayed"));
        e.set("selection", 3);
        // SOFT_RIGHT on the map saves and returns to the main menu.
        e.key(Emulator.SOFT_RIGHT);
        assertEquals("title: painting " + e.b("painting") + " key " + e.i("lastKey") + "/" + e.i("gameAction") + " shown "
                + e.screen.isShown() + " tick " + e.i("frameCounter"), 2, e.i("currentScreen"));
        byte[] saved = savedRecord(1);
        assertEquals(1, saved[1]);
        assertEquals(2, saved[3]);
        // Gold is kept in bytes 9 and 10 as hundreds and units: 1 * 100 + 0 = 100.
        assertEquals(100, saved[9] * 100 + saved[10]);

        e = start();
        toMenu(e);
        // With a save present, the first menu action is Continue (0), which restores the map, the
        // gold and the name.
        assertEquals(0, ((int[]) e.get("menuActions"))[0]);
        e.menu(0);
        assertEquals(5, e.i("currentScreen"));
        assertEquals(2, e.i("currentMode"));
        assertEquals(100, e.i("gold"));
        assertEquals("Tom", e.s("characterName"));
    }

    @Test
    public void soundEntrySwitchesTheTitleMusicAndIsSavedInByteZero() throws Exception {
        Emulator.clearSaves();
        Emulator e = start();
        toMenu(e);
        // The title plays music slot 4.
        assertEquals(4, e.i("currentMusic"));
        Player title = player(e, 4);
        assertEquals(Player.STARTED, title.getState());
        String[] labels = (String[]) e.get("strings");
        String[] items = (String[]) e.get("menuLabels");
        // Menu action 2 turns music off: label 78 shows, the title player stops and byte 0 of
        // record 1 becomes 0. RIGHT on the same entry turns it back on, with label 77 and byte 1.
        e.menu(2);
        assertFalse(e.b("musicEnabled"));
        assertEquals(labels[78], items[e.i("menuSelection")]);
        assertTrue(title.getState() != Player.STARTED);
        assertEquals(0, savedRecord(1)[0]);
        e.key(Emulator.RIGHT);
        assertTrue(e.b("musicEnabled"));
        assertEquals(labels[77], items[e.i("menuSelection")]);
        assertEquals(Player.STARTED, title.getState());
        assertEquals(1, savedRecord(1)[0]);
    }

    @Test
    public void careMovesOnlyLeftAndRightAndLeadsBackToTheRoom() throws Exception {
        Emulator.clearSaves();
        Emulator e = start();
        toMenu(e);
        e.newGame("Tom", 0);
        e.set("selection", 3);
        e.key(Emulator.FIRE);
        // Map entry 3 opens mode 3, and its entry 11 opens the care screen in mode 11.
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 3);
        e.set("selection", 11);
        e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 11);
        // Care starts on 20 and moves only between 20 and 22: LEFT at 20 does nothing, nor do UP
        // and DOWN, and a third RIGHT stays at 22.
        assertEquals(20, e.i("selection"));
        e.keys(Emulator.LEFT, Emulator.UP, Emulator.DOWN);
        assertEquals(20, e.i("selection"));
        e.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(22, e.i("selection"));
        e.key(Emulator.LEFT);
        assertEquals(21, e.i("selection"));
        int energy = e.i("energy");
        e.key(Emulator.FIRE);
        readTo(e, 11);
        // FIRE on 21 costs 5 energy, and entry 22 leads back to mode 3.
        assertEquals(energy - 5, e.i("energy"));
        e.key(Emulator.RIGHT);
        e.key(Emulator.FIRE);
        Emulator.waitUntil(2000, () -> e.i("currentMode") == 3);
    }

    @Test
    public void endingSendsPlatformTenToTheScoreServerAndShowsTheTable() throws Exception {
        List<String> queries = new ArrayList<>();
        ScoreServer server = new ScoreServer() {
            @Override
            public synchronized String reply(String query) {
                // Every query is recorded; the third, which is the first score sent, gets the
                // error page.
                queries.add(query);
                // The first score sent gets an error page instead of the table.
                return queries.size() == 3 ? "<html>Service unavailable</html>" : super.reply(query);
            }
        };
        server.start(18765);
        try {
            Emulator.clearSaves();
            Emulator e = start();
            toMenu(e);
            e.newGame("Tom", 1);
            e.set("score", 321);
            // Setting mode 48 at subState 5 puts the game straight at the submit question with a
            // score of 321.
            e.set("subState", 5);
            e.set("currentMode", 48);
            // An empty name is refused (subState 20); -6 asks again.
            for (String pin : new String[] {"", "pin"}) {
                e.key(Emulator.SOFT_LEFT);
                Emulator.waitUntil(3000, () -> e.showing("codeForm"));
                ((TextField) e.get("codeField")).setString(pin);
                e.command("okCommand", "codeForm");
                // The lambda reads pin, so the target follows the current try: 20 for the empty
                // name, 11 after the failed send.
                Emulator.waitUntil(5000, () -> e.i("subState") == (pin.isEmpty() ? 20 : 11));
            }
            // After the error page (a failure), -6 sends the score again.
            e.key(Emulator.SOFT_LEFT);
            Emulator.waitUntil(5000, () -> e.i("subState") == 13);
            // Four queries in all: the two a= PIN requests, then the same b= score query twice.
            assertEquals(4, queries.size());
            assertEquals(queries.get(2), queries.get(3));
            // The PIN is sent upper-cased after a=, and 10 follows one more field in a= queries;
            // the score query carries 1001, 1, a number, 321 and then 10.
            assertTrue(queries.get(0), queries.get(0).matches("a=,[^,]*,10,.*"));
            assertTrue(queries.get(1), queries.get(1).matches("a=PIN,[^,]*,10,.*"));
            assertTrue(queries.get(2), queries.get(2).matches("b=1001,[^,]*,1,\\d+,321,10,.*"));
            // The table reply sets serverCode to 1001 and puts PIN first, with 321.
            assertEquals(1001, e.i("serverCode"));
            assertEquals(1, e.i("rankPosition"));
            assertEquals("PIN", ((String[]) e.get("highScoreNames"))[0]);
            assertEquals(321, ((int[]) e.get("highScoreValues"))[0]);
        } finally {
            server.stop();
        }
    }
}
