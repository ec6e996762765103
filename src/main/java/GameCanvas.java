/*
 * Runs a day-based stat game on one full-screen MIDP Canvas. Setup takes 26 steps, one per frame,
 * to load the text resource, images, sprites and MIDI players. After that, all progress lives in
 * static fields: saveGame packs them into a 75-byte RMS record plus a UTF name record, and
 * loadGame unpacks them. A script section is shown by setting sectionIndex and lineIndex and
 * calling showText, which wraps one script line into wrappedLines; drawTextScroll advances
 * lineIndex on confirm, and callers move on once lineIndex passes sectionEnds[sectionIndex]. Key
 * handlers only record lastKey and gameAction, and the draw routines consume them with lockInput
 * so that one press acts once. Server requests are queued in pendingRequest and run from the game
 * thread as an HTTP GET whose reply is split on '|'.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The main game canvas, drawn for a 176x220 screen: menu navigation, minigames and story scenes.
 * All game state lives in static fields, shared by the per-frame draw routines, which branch on
 * subState or selection. The one instance serves as the canvas, the game thread body, the command
 * listener and the media listener. run() paces the frames, and paint() advances a state machine
 * keyed by currentScreen. Each draw method renders one screen and also handles its input for that
 * frame. A section number indexes sectionStarts and sectionEnds (184 entries), which bound entries
 * in sentences (400).
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    /**
     * Scene id that the job minigames and the robbery scene return to through setMode. It has the
     * same value as the literal 7 that opens the work hotspot menu in drawScene.
     */
    private static final int MODE_WORK = 7;
    /**
     * Scene id of a text message drawn without the energy bar. drawMessage returns to previousMode
     * when its section ends, and the -7 key in paint skips the rest of the section first.
     */
    private static final int MODE_MESSAGE = 49;
    /**
     * First subState of the story scenes that play a section and then roll an outcome. setMode
     * with restart set resets subState to this value.
     */
    private static final int STATE_INTRO = 0;
    /**
     * Equals Canvas.FIRE. It is the action that starts the falling and box minigames from their
     * prompt.
     */
    private static final int ACTION_SELECT = 8;
    /**
     * Capacity of sentences and sentenceFlags. The last loadText stage reads script lines up to
     * this count.
     */
    private static final int MAX_LINES = 400;
    /**
     * Capacity of sectionStarts and sectionEnds; each '#' in the script takes one slot.
     */
    private static final int MAX_SECTIONS = 184;
    /**
     * Index in strings of the start prompt that the job minigames draw before play begins.
     */
    private static final int LABEL_PROMPT = 82;
    /**
     * Size of strings. loadText stage 1 stops filling it at this count even if no '#' has been
     * read.
     */
    private static final int LABEL_COUNT = 150;
    /**
     * Screen width used to centre the minigame prompt.
     */
    private static final int SCREEN_WIDTH = 176;

    // sprites and images
    public static Sprite cursorSprite;
    /**
     * Item icons, one frame per item id 0 to 6. The pause panel and the gift menu draw frame i for
     * itemCounts[i], and the gift menu also uses frame 3 for its back entry.
     */
    public static Sprite itemSprite;
    /**
     * Two-frame sprite that the sleep scene alternates every four frames during the night
     * interval.
     */
    public static Sprite sleepSprite;
    /**
     * Background of the energy bar at the bottom left; drawEnergyBar overlays a fill clipped to
     * the current energy.
     */
    public static Image energyBarImage;
    /**
     * Overlay drawn over the intro and over scene image 1 while the game screen is shown.
     */
    public static Image bannerImage;
    /**
     * Holds both the gauge frame in its leftmost 12 px and the fill strips, which drawMoodMeter
     * selects by horizontal offset.
     */
    public static Image moodMeterImage;
    /**
     * Loaded when a photo scene opens and set back to null when it ends, so the image is held only
     * during scenes 29 and 46.
     */
    public static Image photoImage;
    /**
     * Shared source for randomBelow, and through it for every roll in the game.
     */
    public static Random random = new Random();

    // main thread
    public static volatile Thread thread = null;

    // scripts
    // script text lines and the digit marker read at the start of each line (-1 = none)
    /**
     * Indexed by lineIndex; sentences and sentenceFlags share one index. Dialog n spans lines
     * sectionStarts[n]..sectionEnds[n] inclusive and is finished once lineIndex exceeds
     * sectionEnds[n].
     */
    public static String[] sentences = new String[MAX_LINES];
    /**
     * Marker uses: 1 marks the right answer of a quiz list or the option that starts a new game.
     * Values above 1 add the speaker word strings[82 + flag] in showText, and drawPanelBorder
     * colours the frame by the marker.
     */
    public static int[] sentenceFlags = new int[MAX_LINES];
    // first and last script line of every '#' section
    public static int[] sectionStarts = new int[MAX_SECTIONS];
    /**
     * sectionEnds[n] is written only when the '#' of section n + 1 is read, as the last line
     * stored before it.
     */
    public static int[] sectionEnds = new int[MAX_SECTIONS];
    /**
     * Current section of the text views, saved in bytes 51 and 52 in base 100.
     */
    public static int sectionIndex = 0;
    
    // list
    public static int lineIndex = 0;
    /**
     * First entry of wrappedLines that is shown. The text view, the list views, the scoreboard and
     * the browser all share it, and showText and prepareLines reset it to 0.
     */
    public static int scrollOffset = 0;
    /**
     * Output of showText (wrapped display lines) or of prepareLines (one row per script line). Its
     * 60 entries bound both.
     */
    public static String[] wrappedLines = new String[60];

    /**
     * Number of filled entries in wrappedLines; for a titled list it also counts the title row.
     */
    public static int lineCount = 0;

    /**
     * Rows actually drawn: lineCount capped at 7, at 10 in the browser and at 6 for a titled list.
     */
    public static int visibleLines = 0;
    /**
     * Pixels of the scroll track left over after lineStep times lineCount. They are added to the
     * thumb so it reaches the end of the track at the bottom position.
     */
    public static int lineRemainder = 0;
    /**
     * Pixels the scroll thumb moves per line: the track height divided by lineCount.
     */
    public static int lineStep = 0;
    /**
     * Used as a queued script section index. drawSleepScene plays it after the next day rollover and
     * resets it to 0, so 0 means nothing is queued. A later assignment replaces an earlier one.
     */
    public static int nextBlock = 0;

    // graphics-related variables
    public static final Font font = Font.getFont(64, 1, 8);
    /**
     * 170x160 off-screen buffer created in setup step 1. The panel draw methods redraw it only
     * when panelDirty is set, and drawPanelBorder copies its top rows to the screen every frame.
     */
    public static Image panelImage;
    /**
     * Its font is set to `font` in setup step 1, and showText and prepareLines measure text with
     * it, so no text can be wrapped before that step.
     */
    public static Graphics panelGraphics;
    /**
     * Any change to the panel's content sets this, and the method that redraws panelImage clears
     * it. Leaving it set only costs a redraw each frame.
     */
    public static boolean panelDirty = true;

    /**
     * Texts read from /t.t before the first '#'. strings[0] is also parsed as an integer for the
     * ^7 code and sent to the server, and strings[1] begins every server request address.
     */
    public static String[] strings = new String[LABEL_COUNT];
    /**
     * Pause panel text built by prepareInfoLines: rank with score, power, wisdom, romance, date
     * and gold. drawInfoPanel draws them in a different row order.
     */
    public static String[] infoLines = new String[6];
    /**
     * Backgrounds picked by loadSceneImage index. Entry 0 is the menu background, and entries 12
     * to 16 are chosen by itemCounts[3] for scene 15.
     */
    public static final String[] imagePaths = {"/s.png", "/m.png", "/pok.png", "/sk.png", "/k.png", "/d.png", "/o.png",
                                         "/po.png", "/pr.png", "/b.png", "/ul.png", "/se.png", "/b1.png", "/b2.png", "/b3.png", "/b4.png", "/b5.png"};
    /**
     * Index of imagePaths now held in currentImage. It is saved in byte 42 and restored by the
     * continue entry.
     */
    public static int currentImageIndex = 0;
    /**
     * Background drawn by drawBackground. During screen 1 it holds the startup image loaded in
     * setup step 17.
     */
    public static Image currentImage;
    /**
     * Counts units of 126 frames spent on screen 5 outside the minigames, about 10 seconds each at
     * the 80 ms frame. It is saved in three base-100 bytes and sent with results.
     */
    public static int playTime = 0;
    /**
     * Frame counter that run rolls over into playTime.
     */
    public static int frameTicks = 0;
    /**
     * Incremented each time the intro finishes and a new game begins. It is saved in byte 64 and
     * sent with results.
     */
    public static int gamesStarted = 0;
    /**
     * Player id returned by the first server request. 0 means none yet, which makes the ending ask
     * for a code and register first.
     */
    public static int serverCode = 0;

    // command & URLs
    public static Form urlForm;
    /**
     * Address input with room for 28 characters and no input constraint (TextField.ANY is 0).
     */
    public static TextField urlField;
    public static Command backCommand;
    public static Command okCommand;
    /**
     * Text shown in the browser address bar. Opening the browser resets it, and after OK it holds
     * the typed address cut to 150 px.
     */
    public static String urlText = "http://";
    /**
     * Shown when the intro's second section ends. OK stores the typed name, and Back keeps the
     * default strings[66].
     */
    public static Form nameForm;
    public static TextField nameField;
    /**
     * Shown by the ending when serverCode is 0; the entered text becomes pinCode.
     */
    public static Form codeForm;
    public static TextField codeField;

    // main menu
    public static int menuCount = 0;
    public static String[] menuLabels = new String[8];
    /**
     * Action id of each menu row: 0 continue, 1 option list of section 157, 2 sound toggle, 3 and
     * 4 the text of sections 173 and 158, 5 exit. updateMenu dispatches on this id, not on the
     * row.
     */
    public static int[] menuActions = new int[8];
    /**
     * Thumb geometry over a 96 px track shared by menuCount rows, computed the same way as in the
     * list views.
     */
    public static int menuScrollRemainder = 0;
    public static int menuScrollStep = 0;
    /**
     * Highlighted menu row, counted over all entries. menuTop is the first row shown and
     * menuVisible the number of rows shown, at most 6.
     */
    public static int menuSelection = 0;
    public static int menuTop = 0;
    public static int menuVisible = 0;

    /**
     * lockInput sets this and clears the key fields. paint clears it at the start of a frame when
     * no key is pending, keyReleased clears it, and any direction press clears it.
     */
    public static boolean inputLocked = false;

    /**
     * Incremented once per shown frame and wrapped to 0 after 30000. Screens reset it to time
     * their waits, such as the 38-frame pauses in the intro and the 62 frames of visible menu in
     * scenes 9 and 15.
     */
    public static int frameCounter = 0;
    /**
     * Raw key code of the last press, 0 once consumed. Handlers read it for the soft keys -6 and
     * -7 and for number keys 1, 2, 3, 6 and 9 in the minigames.
     */
    public static int lastKey = 0;
    /**
     * Canvas game action of the last press after keyPressed's remapping, 0 once consumed.
     */
    public static int gameAction = 0;

    // status line text
    public static String statusText;

    /**
     * true while the browser's list of saved addresses replaces the address bar.
     */
    public static boolean historyOpen = false;
    /**
     * Highlighted row of that list. Row 0 is the typed-address entry, and rows 1 to 4 show
     * recordBuffer[71] to recordBuffer[74].
     */
    public static int historySelection = 0;
    
    // state stuff
    /**
     * 17 means the screen starts fully covered, ready for drawWipeOut.
     * Starts at 17, and the gamble event's losing branch restores it to 17.
     */
    public static int wipeRadius = 17;
    /**
     * Next step for runSetupStep. Steps run from 1 to 26, one per frame, and a value above 26
     * means loading is done.
     */
    public static int setupStep = 1;
    /**
     * Drives paint: 0 waits for a key over the menu background, 1 shows the startup image between
     * wipes, 2 is the main menu, 3 the loader, 4 a text view, 5 the game scene chosen by
     * currentMode, and 6 an option list.
     */
    public static int currentScreen = 3;

    /**
     * Scene that drawScene dispatches on. It is 0 while the pause panel is open, and paint's
     * soft-key handling tests it for scenes 19, 39 to 41, 48 and 49.
     */
    public static int currentMode = 1;
    /**
     * setMode stores the scene being left here. Scenes 49 and 50 return to it, and the gift menu
     * reads it to tell which scene opened it.
     */
    public static int previousMode = 1;
    /**
     * Holds previousMode while the pause panel occupies currentMode and previousMode; it is moved
     * back when the panel closes.
     */
    public static int savedMode = 1;
    /**
     * Step inside the current scene. setMode with restart set resets it to 0, and loadGame
     * restores it from byte 4.
     */
    public static int subState = 0;
    /**
     * In hotspot scenes each hotspot id equals the scene it opens: map 3 opens scene 3, work 39
     * opens scene 39. Setting selection = currentMode before returning to a parent therefore puts
     * the cursor on the hotspot just left. In list views it is the row, and in the gift menu the
     * item slot.
     */
    public static int selection = 0;

    /**
     * true while the pause panel is drawn over the scene.
     */
    public static boolean infoPanelOpen = false;
    /**
     * Set at random by the day rollover from day 20 on, once hasGoldShoes is held. Fight result 62
     * and robbery result 65 clear it, and while it is set several actions are diverted to sections
     * 149 to 152.
     */
    public static boolean hasSpecialNeck = false;
    /**
     * Set only when the computer action plays section 13 with hasSpecialNeck held. It unlocks
     * actions 38 and 42 and is cleared together with hasSpecialNeck.
     */
    public static boolean hasBlackKey = false;
    /**
     * Set when the date result plays section 28. Action 18 and the daily hasSpecialNeck roll both
     * require it.
     */
    public static boolean hasGoldShoes = false;
    /**
     * Set by the first lesson. Actions 23 and 26 require it, and it changes which lesson sections
     * play.
     */
    public static boolean hasCarbonCable = false;
    /**
     * Set by the first finished date result. Action 26 requires it, and it switches dates from
     * section 26 to the topic sections.
     */
    public static boolean hasDiamondDrill = false;
    /**
     * A daysPlayed value set by browser site 4, with 0 meaning none. On that day the sleep scene
     * plays section 69 and action 26 chooses its sections by it; showText's ^3 turns it into a
     * date.
     */
    public static int appointmentDay = 0;
    /**
     * Limits gifts to one per visit; entering the bar or the date resets it.
     */
    public static boolean itemGiven = false;
    /**
     * Talks used this visit. The bar allows 3 and the date 5 before section 132 plays instead.
     */
    public static int talkCount = 0;
    /**
     * true once the bar's one-time mood bonus (action 46) has been used this visit.
     */
    public static boolean bonusUsed = false;
    public static int complimentCount = 0;
    public static int drinkCount = 0;
    /**
     * true once the date's one-time +20 mood option has been used.
     */
    public static boolean dateBonusUsed = false;
    /**
     * The bar starts it at 30 and the date at 0. drawMoodMeter shows it, and canDoAction gates
     * several bar and date options by it.
     */
    public static int mood = 0;
    /**
     * Replaces ^0 in script text and is stored in record 2. resetGame and the endings compare it
     * with a fixed name.
     */
    public static String characterName;
    /**
     * Upper-cased entry from codeForm. encodeName turns it into the nickname field of the
     * registration request.
     */
    public static String pinCode;
    /**
     * Row chosen in the intro's titled list, 0 to 2. It picks the start stats in resetGame and
     * strings[56 + type] for ^1.
     */
    public static int characterType = 0;
    /**
     * Last topic offsets picked, newest first, already doubled. 99 marks an empty slot, since real
     * offsets are even values from 0 to 40.
     */
    public static int[] recentTopics = new int[4];

    // random position for image
    public static int floatX = 8 + randomBelow(133);
    /**
     * Y lands in 8..196, since randomBelow(189) yields 0..188; the X above lands in 8..140 the same
     * way.
     */
    public static int floatY = 8 + randomBelow(189);
    
    // ranks
    public static String[] highScoreNames = new String[5];
    /**
     * Scores of the server's top five; an entry that does not parse as a number is stored as -1.
     */
    public static int[] highScoreValues = new int[5];

    /**
     * Rank reported by the server after a result is submitted, shown in the scoreboard title.
     */
    public static int rankPosition = 0;
    
    /**
     * These are ascending score limits for the nine levels, and rankIndex relies on the
     * order. The same numbers appear as literals in pickTopicSection.
     */
    public static final int[] rankThresholds = {0, 181, 501, 851, 1201, 1601, 2051, 2551, 3101};
    /**
     * Gold charged for an order by browser sites 1 to 3, which are subStates 2 to 4.
     */
    public static final int[] orderCosts = {99, 200, 400};
    /**
     * Cost at site 4, indexed by itemCounts[3], which stays within 0 to 4.
     */
    public static final int[] bribeCosts = {400, 800, 1200, 1700, 2500};
    
    // variables that load and save
    public static int power = 0;
    public static int wisdom = 0;
    public static int romance = 0;
    /**
     * Split into two base-100 bytes when saved; the cheat start value 9900 is stored as 99 and 0.
     */
    public static int gold = 0;
    /**
     * Starts at 1 and rises by one each night. daysPlayed % 7 drives the weekday label and which
     * map hotspots are closed.
     */
    public static int daysPlayed = 0;
    /**
     * Calendar date starting at 1.9. The rollover uses 31-, 30- and 28-day months.
     */
    public static int dayOfMonth = 0;
    public static int month = 0;
    /**
     * Filled to 100 each night. Actions check it against fixed minimums through canDoAction.
     */
    public static int energy = 0;
    /**
     * Compared with rankThresholds. During play only addScore raises it, and addScore also queues
     * the rank-up section.
     */
    public static int score = 0;
    /**
     * Rises by one each night and is reset by care action 20. From 8 on it redirects several
     * actions to section 134.
     */
    public static int neglectDays = 0;
    /**
     * Rises by one each night and is reset by care action 21. Lesson and date points shrink by an
     * eighth of neglectDays + scandalLevel.
     */
    public static int scandalLevel = 0;

    /**
     * Items 0 to 2 arrive from browser orders, and items 4 to 6 are bought in the shop. Slot 3 is
     * a level from 0 to 4 raised by the photo and date outcomes; it is never listed, given or
     * counted as an item.
     */
    public static int[] itemCounts = new int[7];
    /**
     * Slots 0 to 2 count nights until an order arrives, with -1 meaning delivered but not yet
     * announced. Slot 3 is 1 once the site 4 payment is made.
     */
    public static int[] itemTimer = new int[4];
    /**
     * Score for giving item i after a date and, divided by 4, the date's mood bonus. Slots 4 to 6
     * equal the shop prices.
     */
    public static int[] itemPrices = {40, 60, 80, 0, 15, 20, 10};

    // save record buffer
    public static byte[] recordBuffer = new byte[75];
    
    /**
     * Opened and closed around each load and save; it is not held open between them.
     */
    public static RecordStore recordStore = null;
    /**
     * Shared by loadText across the setup steps and by httpGet for the response body.
     */
    public static InputStream resourceStream = null;
    public static int readChar;
    /**
     * Next index of strings or sentences to fill while /t.t is read.
     */
    public static int lineNumber;
    /**
     * Characters of the line being read, one byte per char, decoded at the end of the line.
     */
    public static StringBuffer lineBuffer;
    /**
     * Number of '#' sections seen so far.
     */
    public static int sectionCount;
    /**
     * true from a '#' to the end of that line, whose text is dropped.
     */
    public static boolean isCommentLine;
    /**
     * true once the current line's leading digit has been taken as its marker.
     */
    public static boolean lineFlagRead;
    /**
     * Cursor bob of 0 to 3 px, recomputed each frame in drawScene.
     */
    public static int bobOffset;
    /**
     * Work queued for the game thread: 1 registers, 2 submits a result, 10 exits. run clears it
     * before acting.
     */
    public static int pendingRequest = 0;
    /**
     * Marquee position for labels wider than the screen. drawLabel advances it, and every key
     * press restarts it.
     */
    public static int scrollTicker = 0;
    /**
     * Set during paint so that a nested paint call returns at once.
     */
    public static boolean painting = false;
    /**
     * 50 px wide background tile that drawIntro repeats across the screen.
     */
    public static Image introTileImage;
    /**
     * Clips for player slots 0 to 3; slot 4 is a separate file. Slot 0 plays for hits and catches,
     * 1 for a miss, 2 with rank-up and some story sections, and 3 on the 1.1 date.
     */
    public static final String[] musicFiles = {"/ok1", "/no1", "/win", "/lose"};
    /**
     * Five slots. loadMusic(0) creates the array, so the setup steps load slot 0 first.
     */
    public static Player[] players;
    /**
     * Slot last started, -1 before any. stopMusic and playMusic stop it, and the forms resume it.
     */
    public static int currentMusic = -1;
    public static boolean musicEnabled = true;
    /**
     * Gold won in the current minigame. It is added when the result text ends and is shown by ^4.
     */
    public static int earnings = 0;
    /**
     * Per minigame: the kids game has 100 before start, then the rounds left. The falling game has
     * -1 before start, 0 while running and 1 at the result. The box game has 0 before start, the
     * opponent's odds while fighting and -1 at the result.
     */
    public static int minigameState = 0;
    /**
     * Kids game lives (3), falling game mug x position, box game player sprite frame.
     */
    public static int playerState = 0;
    /**
     * Kids game highlight cutoff, falling game mug y (204), box game opponent sprite frame (4
     * guard, 5 hit).
     */
    public static int fadeLevel = 204;

    /**
     * Box game health, 12 each, drawn at 4 px per point.
     */
    public static int playerHealth = 0;
    public static int opponentHealth = 0;

    /**
     * Ticks left in the current minigame round or game.
     */
    public static int timeLeft = 0;

    /**
     * In the kids game, ticks per round. In the falling and box games, the scale for the timer
     * bar.
     */
    public static int timerUnit = 0;

    /**
     * Two-frame sprite of the falling game; a drop's kind picks the frame.
     */
    public static Sprite coinSprite;

    /**
     * Catcher image of the falling game, drawn at (playerState, fadeLevel).
     */
    public static Image mugImage;

    // falling objects of the catching game
    public static boolean[] fallingActive = new boolean[12];
    public static int[] fallingX = new int[12];
    public static int[] fallingY = new int[12];
    public static int[] fallingKind = new int[12];
    public static int[] fallingSpeed = new int[12];

    /**
     * In the kids job: current target, next target and last hit, with -1 for none. The coin job
     * reuses slots 0 and 1 for wisdom-based values.
     * In the fight, the player [0] and opponent [1] animation timers. In the falling scene, the
     * value of each item kind.
     */
    public static int[] cooldowns2 = {0, 0, 0};

    /**
     * Minigame sprites. Each start method nulls all of them before loading its own, so only one
     * game's images are held at a time.
     */
    public static Sprite kidsSprite;
    public static Sprite numberSprite;
    public static Sprite boxerSprite;
    public static Sprite opponentSprite;

    /**
     * Creates, prefetches and registers a MIDI player for one slot: slot 4 reads /1.mid, and slots
     * 0 to 3 read their musicFiles entry plus ".mid".
     */
    private void loadMusic(int musicId) {
        // Slot 0 also allocates the array, so it must be loaded before any other slot.
        if (musicId == 0) {
            players = new Player[5];
        }

        InputStream is = null;
        try {
            if (musicId == 4) {
                is = LadyKillerMIDP.midlet.getClass().getResourceAsStream("/1.mid");
            } else {
                is = LadyKillerMIDP.midlet.getClass().getResourceAsStream(musicFiles[musicId] + ".mid");
            }
            // Any failure here is swallowed and leaves the slot null; playMusic and stopMusic
            // check for that.
            players[musicId] = Manager.createPlayer(is, "audio/midi");
            players[musicId].prefetch();
            // The canvas listens to every player, so each clip that ends reaches playerUpdate.
            players[musicId].addPlayerListener(this);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the clip that is playing and starts slot musicId. currentMusic is updated only if the
     * start succeeds, and with music off nothing happens.
     */
    private static void playMusic(int musicId) {
        if (musicEnabled) {
            try {
                if (currentMusic > -1) {
                    // 400 is Player.STARTED, so only a running player is stopped.
                    if (players[currentMusic] != null && players[currentMusic].getState() == 400) {
                        players[currentMusic].stop();
                    }
                }
            } catch (Exception e) {
            }

            if (players[musicId] != null) {
                try {
                    players[musicId].start();
                    currentMusic = musicId;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Any clip that ends outside minigame scenes 39 to 41 is followed by slot 4. Slot 4 ending
     * restarts itself the same way, so it loops as background music.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo("endOfMedia") == 0 && currentMode != 39 && currentMode != 40) {
            if (currentMode != 41) {
                playMusic(4);
            }
        }
    }

    /**
     * Stops the clip in currentMusic if it is running. currentMusic keeps its value so
     * commandAction can resume the same clip.
     */
    private static void stopMusic() {
        if (musicEnabled && currentMusic > -1) {
            try {
                if (players[currentMusic] != null && players[currentMusic].getState() == 400) {
                    players[currentMusic].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the canvas and starts the game thread; run paints only while the canvas is current and
     * shown.
     */
    public GameCanvas() {
        Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
        startThread();
        setFullScreenMode(true);
    }

    /**
     * Reloads only when the index changes or no image is held. The old image is dropped and the
     * collector run first, so two backgrounds are never held at once.
     */
    private static void loadSceneImage(int index) {
        if (index != currentImageIndex || currentImage == null) {
            currentImage = null;
            System.gc();
            currentImage = loadImage(imagePaths[index]);
            currentImageIndex = index;
        }
    }

    /**
     * Builds the main menu: a continue entry only when byte 1 of the save marks a game in
     * progress, then new game, sound, two text entries and exit.
     */
    private static void resetMenu() {
        // main menu entries
        menuCount = 0;
        // Byte 1 is set to 1 when the intro starts a game and cleared by the endings and the
        // game-over scene.
        if (recordBuffer[1] == 1) {
            menuLabels[menuCount] = strings[75];
            menuActions[menuCount] = 0;
            menuCount++;
        }
        menuLabels[menuCount] = strings[76];
        menuActions[menuCount] = 1;
        menuCount++;
        // The sound label shows the current setting; updateMenu swaps it on toggle.
        if (musicEnabled) {
            menuLabels[menuCount] = strings[77];
        } else {
            menuLabels[menuCount] = strings[78];
        }
        menuActions[menuCount] = 2;
        menuCount++;
        menuLabels[menuCount] = strings[79];
        menuActions[menuCount] = 3;
        menuCount++;
        menuLabels[menuCount] = strings[80];
        menuActions[menuCount] = 4;
        menuCount++;
        menuLabels[menuCount] = strings[81];
        menuActions[menuCount] = 5;
        menuCount++;

        menuSelection = 0;
        menuTop = 0;
        // Five or six entries always fit, so menuVisible equals menuCount here.
        menuVisible = menuCount;
        if (menuCount > 6) {
            menuVisible = 6;
        }
        // This shares 96 pixels among the entries and keeps the leftover separately. Six entries
        // give 16 and 0; five give 19 and 1. menuCount is at least 5 here, so the division never hits
        // zero.
        menuScrollStep = 96 / menuCount;
        menuScrollRemainder = 96 % menuCount;

        panelDirty = true;
    }

    // draws the progress bar and loads one resource per call; returns true once loading is done
    private boolean runSetupStep(Graphics gfx) {
        // The whole loader screen is redrawn at every step.
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, 176, 220);

        gfx.setColor(0, 192, 255);

        if (strings[2] != null) {
            // `-` binds before `>>`, so this centres strings[2]. It is null until loadText stage 1
            // has read it, so the first frames show no title.
            gfx.drawString(strings[2], 176 - font.stringWidth(strings[2]) >> 1, 86,  0);
        }
        // 26 segments of 4 px at a 5 px pitch. Segments below setupStep are lit, so the bar fills
        // by one segment per step.
        for (int i = 0; i < 26; i++) {
            if (i < setupStep) {
                gfx.setColor(0, 192, 255);
            } else {
                gfx.setColor(0, 0, 96);
            }
            gfx.fillRect(23 + i * 5, 112, 4, 9);
        }

        gfx.setColor(0, 64, 160);
        gfx.drawRect(21, 110, 132, 12);

        switch (setupStep) {
            case 1:
                // Every panel draw and all text wrapping use this buffer and its font, so it is
                // created first.
                panelImage = Image.createImage(170, 160);
                panelGraphics = panelImage.getGraphics();
                panelGraphics.setFont(font);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // Steps 2 to 10 run loadText stages 0 to 8 in order; each stage continues the
                // stream where the previous one stopped.
                loadText(setupStep - 2);
                break;
            case 11:
                cursorSprite = new Sprite("/c.p", 16, 16);
                for (int i = 0; i < 5; i++) {
                    // Names start empty so the scoreboard can measure and draw them before any
                    // server reply.
                    highScoreNames[i] = "";
                }
                System.gc();
                break;
            case 12:
                itemSprite = new Sprite("/p.p", 16, 16);
                System.gc();
                break;
            case 13:
                sleepSprite = new Sprite("/z.p", 16, 16);
                System.gc();
                break;
            case 14:
                bannerImage = loadImage("/a.p");
                System.gc();
                break;
            case 15:
                energyBarImage = loadImage("/u.p");
                System.gc();
                break;
            case 16:
                moodMeterImage = loadImage("/t.p");
                System.gc();
                break;
            case 17:
                // Startup image shown by screen 1; screen 1 replaces it with the menu background
                // afterwards.
                currentImage = loadImage("/n.png");
                break;
            case 18:
                {
                // Command types 2 and 4 are Command.BACK and Command.OK; the same two commands
                // serve all three forms.
                backCommand = new Command(strings[4], 2, 1);
                okCommand = new Command(strings[3], 4, 1);
                urlForm = new Form("");
                // Room for 28 characters; constraint 0 is TextField.ANY.
                urlField = new TextField(null, urlText, 28, 0);
                urlForm.append(urlField);
                urlForm.addCommand(okCommand);
                urlForm.addCommand(backCommand);
                urlForm.setCommandListener(this);
                System.gc();
                nameForm = new Form("");
                nameField = new TextField(null, strings[66], 14, 0);
                nameForm.append(strings[65]);
                nameForm.append(nameField);
                nameForm.addCommand(okCommand);
                nameForm.addCommand(backCommand);
                nameForm.setCommandListener(this);
                // The default name is also the prefilled text of nameField, so Back and an
                // unchanged OK give the same name.
                characterName = strings[66];
                System.gc();
                codeForm = new Form("");
                codeField = new TextField(null, "", 14, 0);
                codeForm.append(strings[59]);
                codeForm.append(codeField);
                codeForm.addCommand(okCommand);
                codeForm.addCommand(backCommand);
                codeForm.setCommandListener(this);
                pinCode = "";
                System.gc();
                break;
            }
            case 19:
                introTileImage = loadImage("/pri.png");
                System.gc();
                break;
            // This runs after step 18 has set characterName to its default. loadGame replaces the
            // name only when a saved record exists, and restoreState is false so no text is rebuilt.
            case 20:
                loadGame(false);
                resetMenu();
                wipeRadius = 17;
                currentScreen = 3;
                break;
            // Step 21 has no case and only advances the bar.
            case 22:
            case 23:
            case 24:
            case 25:
                // Steps 22 to 25 load slots 0 to 3, with slot 0 first because it creates the
                // array.
                loadMusic(setupStep - 22);
                System.gc();
                break;
            case 26:
                loadMusic(4);
                break;
            default:
                break;
        }

        // The step after 26 reports completion, and paint then switches to screen 1.
        setupStep++;
        if (setupStep > 26) {
            return true;
        }
        return false;
    }

    /**
     * Clearing the sign bit keeps the result in 0 to maxExclusive - 1: randomBelow(3) gives 0, 1
     * or 2. maxExclusive must be positive.
     */
    private static int randomBelow(int maxExclusive) {
        return (random.nextInt() & 0x7fffffff) % maxExclusive;
    }

    /**
     * Synchronized so two callers cannot both see null and start two loops.
     */
    private synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * run's loop exits after its current frame once thread no longer matches it. The game is saved
     * at once because a form is about to replace the canvas, and commandAction restarts the
     * thread.
     */
    private static synchronized void stopThread() {
        thread = null;
        saveGame();
    }

    /**
     * Closes a record store fully; null is ignored.
     */
    private static void closeStore(RecordStore rs) {
        if (rs == null) {
            return;
        }

        // close until every open reference is released
        boolean closed = false;
        // A store stays open as many times as it was opened, and each call undoes one open. The
        // call made after the last close throws RecordStoreNotOpenException, which ends the loop.
        while (!closed) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the save store. An empty store gets a blank state record, a placeholder name record
     * and a fresh game; otherwise every field is read back from records 1 and 2.
     */
    private static void loadGame(boolean restoreState) {
        byte[] recordData;

        try {
            // true creates the store if it does not exist yet.
            recordStore = RecordStore.openRecordStore("LK10605", true);
            if (recordStore.getNumRecords() == 0) {
                // Byte 0 is 1, so a fresh save stores music as on.
                recordBuffer[0] = 1;
                playTime = 0;
                gamesStarted = 0;
                // In a new store the first record added gets id 1 and the second id 2; saveGame
                // relies on the same order.
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
                // The placeholder name is only written to the store; characterName keeps its
                // value.
                dataOutputStream.writeUTF("a");
                recordData = byteStream.toByteArray();
                recordStore.addRecord(recordData, 0, recordData.length);
                dataOutputStream.close();

                // Sets the type 0 start stats for the new save.
                resetGame(0);
            } else {
                recordData = recordStore.getRecord(2);
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(recordData));
                // Record 2 is the name written by writeUTF in saveGame.
                characterName = dataInput.readUTF();
                dataInput.close();

                recordBuffer = recordStore.getRecord(1);

                musicEnabled = (recordBuffer[0] == 1);
                // Bytes are signed, so a single-byte field round-trips only within -128 to 127.
                currentScreen = recordBuffer[2];
                currentMode = recordBuffer[3];
                subState = recordBuffer[4];
                selection = recordBuffer[5];
                
                power = recordBuffer[6];
                wisdom = recordBuffer[7];
                romance = recordBuffer[8];
                gold = recordBuffer[9] * 100 + recordBuffer[10];
                daysPlayed = recordBuffer[11] * 100 + recordBuffer[12];
                dayOfMonth = recordBuffer[13];
                month = recordBuffer[14];
                energy = recordBuffer[15];
                score = recordBuffer[16] * 100 + recordBuffer[17];
                neglectDays = recordBuffer[18];
                scandalLevel = recordBuffer[19];

                for (int i = 0; i < 7; i++) {
                    itemCounts[i] = recordBuffer[20 + i];
                }
                
                for (int i = 0; i < 4; i++) {
                    itemTimer[i] = recordBuffer[27 + i];
                }

                appointmentDay = recordBuffer[31] * 100 + recordBuffer[32];
                previousMode = recordBuffer[33];
                nextBlock = recordBuffer[34] * 100 + recordBuffer[35];
                talkCount = recordBuffer[36];
                bonusUsed = (recordBuffer[37] == 1);
                complimentCount = recordBuffer[38];
                drinkCount = recordBuffer[39];
                dateBonusUsed = (recordBuffer[40] == 1);
                characterType = recordBuffer[41];
                currentImageIndex = recordBuffer[42];
                hasSpecialNeck = (recordBuffer[44] == 1);
                hasBlackKey = (recordBuffer[45] == 1);
                hasGoldShoes = (recordBuffer[46] == 1);
                hasCarbonCable = (recordBuffer[47] == 1);
                hasDiamondDrill = (recordBuffer[48] == 1);
                mood = recordBuffer[49];
                itemGiven = (recordBuffer[50] == 1);
                sectionIndex = recordBuffer[51] * 100 + recordBuffer[52];
                scrollOffset = recordBuffer[53];
                lineCount = recordBuffer[54];
                visibleLines = recordBuffer[55];
                lineRemainder = recordBuffer[56];
                lineStep = recordBuffer[57];
                lineIndex = recordBuffer[58] * 100 + recordBuffer[59];
                wipeRadius = recordBuffer[60];
                // Three base-100 bytes: 12345 is stored as 1, 23 and 45 and rebuilt as 10000 +
                // 2300 + 45.
                playTime = recordBuffer[61] * 10000 + recordBuffer[62] * 100 + recordBuffer[63];
                gamesStarted = recordBuffer[64];
                serverCode = recordBuffer[65] * 100 + recordBuffer[66];

                for (int i = 0; i < 4; i++) {
                    recentTopics[i] = recordBuffer[67 + i];
                }

                // With restoreState set, the on-screen text is rebuilt for the restored screen. Screen
                // 19 instead goes back to subState 0 with blank text.
                if (restoreState) {
                    // Scenes 28 and 47 in subState 1 show a shuffled answer list, so the list rows
                    // are rebuilt from the section instead of one wrapped line.
                    if ((currentMode == 28 || currentMode == 47) && subState == 1) {
                        prepareLines(false);
                    } else if (currentMode == 19) {
                        subState = 0;
                        showText(" ");
                    } else {
                        // Other scenes rewrap the saved line so that the text view shows it again.
                        showText(sentences[lineIndex]);
                    }
                }
            }
            // The store is closed both on the success path and on any exception.
            closeStore(recordStore);
        } catch (Exception e) {
            closeStore(recordStore);
        }
        
        // A saved screen of 0 is replaced by the screen stored in previousMode.
        if (currentMode == 0) {
            setMode(previousMode, true);
        }

        // setMode has no status case for scene 12, so its date line is set here. For the other
        // scenes that have a status case, the continue entry's setMode call sets it afterwards.
        if (currentMode == 12) {
            // Level is expected to be 1 or more. Level 8 wraps back to index 67, but Java's
            // remainder keeps the sign, so daysPlayed 0 would pick index 66.
            statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
        } else {
            statusText = "";
        }
    }

    /**
     * Packs the state into recordBuffer and rewrites the store from scratch, so the state record
     * always gets id 1 and the name record id 2 again.
     */
    private static void saveGame() {
        // bytes 0-10
        recordBuffer[0] = (byte)(musicEnabled ? 1 : 0);
        // Byte 1, the in-progress flag, is not written here. The intro sets it and the endings
        // clear it before they call this method.
        recordBuffer[2] = (byte)currentScreen;
        recordBuffer[3] = (byte)currentMode;
        recordBuffer[4] = (byte)subState;
        recordBuffer[5] = (byte)selection;
        recordBuffer[6] = (byte)power;
        recordBuffer[7] = (byte)wisdom;
        recordBuffer[8] = (byte)romance;
        // Values wider than a byte are split in base 100. A gold of 1234 stores 12 and 34,
        // and loadGame rebuilds 12 * 100 + 34. The high byte is signed, so these pairs round-trip
        // only for 0..12799.
        recordBuffer[9] = (byte)(gold / 100);
        recordBuffer[10] = (byte)(gold - recordBuffer[9] * 100);
        
        // bytes 11-19
        recordBuffer[11] = (byte)(daysPlayed / 100);
        recordBuffer[12] = (byte)(daysPlayed - recordBuffer[11] * 100);
        recordBuffer[13] = (byte)dayOfMonth;
        recordBuffer[14] = (byte)month;
        recordBuffer[15] = (byte)energy;
        recordBuffer[16] = (byte)(score / 100);
        recordBuffer[17] = (byte)(score - recordBuffer[16] * 100);
        recordBuffer[18] = (byte)neglectDays;
        recordBuffer[19] = (byte)scandalLevel;

        // bytes 20-30
        for (int i = 0; i < 7; i++) {
            recordBuffer[20 + i] = (byte)itemCounts[i];
        }
        for (int i = 0; i < 4; i++) {
            recordBuffer[27 + i] = (byte)itemTimer[i];
        }

        // bytes 31-42
        recordBuffer[31] = (byte)(appointmentDay / 100);
        recordBuffer[32] = (byte)(appointmentDay - recordBuffer[31] * 100);
        recordBuffer[33] = (byte)previousMode;
        recordBuffer[34] = (byte)(nextBlock / 100);
        recordBuffer[35] = (byte)(nextBlock - recordBuffer[34] * 100);
        recordBuffer[36] = (byte)talkCount;
        recordBuffer[37] = (byte)(bonusUsed ? 1 : 0);
        recordBuffer[38] = (byte)complimentCount;
        recordBuffer[39] = (byte)drinkCount;
        recordBuffer[40] = (byte)(dateBonusUsed ? 1 : 0);
        recordBuffer[41] = (byte)characterType;
        recordBuffer[42] = (byte)currentImageIndex;

        // bytes 44-50
        recordBuffer[44] = (byte)(hasSpecialNeck ? 1 : 0);
        recordBuffer[45] = (byte)(hasBlackKey ? 1 : 0);
        recordBuffer[46] = (byte)(hasGoldShoes ? 1 : 0);
        recordBuffer[47] = (byte)(hasCarbonCable ? 1 : 0);
        recordBuffer[48] = (byte)(hasDiamondDrill ? 1 : 0);
        recordBuffer[49] = (byte)mood;
        recordBuffer[50] = (byte)(itemGiven ? 1 : 0);

        // bytes 51-59
        recordBuffer[51] = (byte)(sectionIndex / 100);
        recordBuffer[52] = (byte)(sectionIndex - recordBuffer[51] * 100);
        recordBuffer[53] = (byte)scrollOffset;
        recordBuffer[54] = (byte)lineCount;
        recordBuffer[55] = (byte)visibleLines;
        recordBuffer[56] = (byte)lineRemainder;
        recordBuffer[57] = (byte)lineStep;
        recordBuffer[58] = (byte)(lineIndex / 100);
        recordBuffer[59] = (byte)(lineIndex - recordBuffer[58] * 100);

        // bytes 60-66
        recordBuffer[60] = (byte)wipeRadius;
        // The same base-100 split over three bytes, matching loadGame.
        recordBuffer[61] = (byte)(playTime / 10000);
        recordBuffer[62] = (byte)((playTime - recordBuffer[61] * 10000) / 100);
        recordBuffer[63] = (byte)(playTime - recordBuffer[61] * 10000 - recordBuffer[62] * 100);
        recordBuffer[64] = (byte)gamesStarted;
        recordBuffer[65] = (byte)(serverCode / 100);
        recordBuffer[66] = (byte)(serverCode - recordBuffer[65] * 100);

        // bytes 67-70
        for (int i = 0; i < 4; i++) {
            recordBuffer[67 + i] = (byte)recentTopics[i];
        }

        try {
            // MIDP deletes a store only when it is not open; closeStore has closed it after its
            // last use.
            RecordStore.deleteRecordStore("LK10605");
            recordStore = RecordStore.openRecordStore("LK10605", true);
            recordStore.addRecord(recordBuffer, 0, recordBuffer.length);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            // The name always goes into a record of its own, read back by readUTF.
            dataOutputStream.writeUTF(characterName);
            byte[] nameData = byteStream.toByteArray();
            recordStore.addRecord(nameData, 0, nameData.length);
            dataOutputStream.close();
            closeStore(recordStore);
        } catch (Exception e) {
        }
    }

    /**
     * Game loop for one thread. Each pass either paints a frame or, while the canvas is hidden,
     * waits half a second; every pass is then padded to 80 ms.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        // Exits once stopThread clears thread or it names a newer thread.
        while (me == thread) {
            long startTime = System.currentTimeMillis();
            Displayable current = Display.getDisplay(LadyKillerMIDP.midlet).getCurrent();
            if (current == this && current.isShown()) {
                // Play time is counted only in the game screen and not during the minigames.
                if (currentScreen == 5 && currentMode != 39 && currentMode != 40 && currentMode != 41) {
                    frameTicks++;
                }
                // 126 frames of 80 ms make about 10 seconds per playTime unit.
                if (frameTicks > 125) {
                    frameTicks = 0;
                    playTime++;
                }
                frameCounter++;
                if (frameCounter > 30000) {
                    frameCounter = 0;
                }
                // Server calls and exit run here on the game thread, so the frame that starts one
                // ends only when the request returns.
                if (pendingRequest == 1) {
                    pendingRequest = 0;
                    contactServer(0);
                } else if (pendingRequest == 2) {
                    pendingRequest = 0;
                    contactServer(1);
                } else if (pendingRequest == 10) {
                    pendingRequest = 0;
                    LadyKillerMIDP.midlet.exitRequested();
                }
                // serviceRepaints waits for paint to finish, so the timing below includes the
                // paint.
                repaint();
                serviceRepaints();
            } else {
                // Leaving scenes 39 to 41 because the canvas is hidden goes to scene 7 like the -7
                // key, but without the energy penalty.
                if (currentMode == 39 || currentMode == 40 || currentMode == 41) {
                    selection = currentMode;
                    setMode(7, true);
                    lockInput();
                }
                // While the canvas is hidden the loop checks twice a second without painting.
                try {
                    synchronized (this) {
                        wait(500L);
                    }
                } catch (InterruptedException e1) {}
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // A pass that took 30 ms waits 50 ms more; one that took 80 ms or longer only yields.
            if (elapsed < 80L) {
                try {
                    synchronized (this) {
                        wait(80L - elapsed);
                    }
                } catch (InterruptedException e1) {}
                continue;
            }
            Thread.yield();
        }
    }

    // records a visited site in the first free slot of recordBuffer[71..74]
    private static void addCode(int site) {
        int found = 0;
        // Slots 1 to 4 are bytes 71 to 74; a site already stored is not added again.
        for (int slot = 1; slot < 5; slot++) {
            if (recordBuffer[70 + slot] == site) {
                found = 1;
            }
        }
        if (found == 0) {
            int slot;
            // Only sites 1 to 4 are ever passed and each is stored once, so a free slot always
            // exists here.
            for (slot = 1; slot < 5 && recordBuffer[70 + slot] != 0; slot++) {}
            recordBuffer[70 + slot] = (byte) site;
        }
    }

    /**
     * Handles OK and Back from the three forms. Every path shows the canvas again, restarts the
     * thread stopped before the form appeared, resumes the music and clears pending keys.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == codeForm) {
            if (command == okCommand) {
                // Cancel keeps the previous pinCode. Accepted input is stored upper-cased.
                pinCode = codeField.getString().toUpperCase();
            }
            Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
            // drawEnding subState 7 draws the waiting label and then queues the registration
            // request.
            subState = 7;
            lastKey = 0;
            gameAction = 0;
            inputLocked = false;
            startThread();
            playMusic(currentMusic);
        }
        if (displayable == nameForm) {
            if (command == okCommand) {
                // Cancel keeps the previous characterName, and the story still starts at section 1.
                characterName = nameField.getString();
            }
            // drawIntro subState 4 then moves on to section 2 once frameCounter passes 37.
            sectionIndex = 1;
            lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
            subState = 4;
            Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
            startThread();
            playMusic(currentMusic);
            lastKey = 0;
            gameAction = 0;
            inputLocked = false;
        }
        if (displayable == urlForm) {
            // Back returns to the browser with its page and state unchanged.
            if (command == backCommand) {
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
                startThread();
                playMusic(currentMusic);
                lastKey = 0;
                gameAction = 0;
                inputLocked = false;
            }
            if (command == okCommand) {
                // Matching is by suffix of the lowercased address, so these strings entries must be
                // lowercase to match. The first matching branch wins.
                if (urlField.getString().toLowerCase().endsWith(strings[11])) {
                    // The site is stored for the history list even when its order is already
                    // finished.
                    addCode(1);
                    String title = strings[12];
                    String message;
                    // A finished site only shows strings[28] and goes to step 1. Otherwise
                    // selection becomes 2 and each site sets its own step.
                    if (itemTimer[0] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(strings[28]).toString();
                        subState = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(strings[13]).toString();
                        selection = 2;
                        subState = 2;
                    }
                    showText(message);
                } else if (urlField.getString().toLowerCase().endsWith(strings[14])) {
                    addCode(2);
                    String title = strings[15];
                    String message;
                    if (itemTimer[1] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(strings[28]).toString();
                        subState = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(strings[16]).toString();
                        selection = 2;
                        subState = 3;
                    }
                    showText(message);
                } else if (urlField.getString().toLowerCase().endsWith(strings[17])) {
                    addCode(3);
                    String title = strings[18];
                    String message;
                    if (itemTimer[2] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(strings[28]).toString();
                        subState = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(strings[19]).toString();
                        selection = 2;
                        subState = 4;
                    }
                    showText(message);
                } else if (urlField.getString().toLowerCase().endsWith(strings[20])) {
                    addCode(4);
                    String title = strings[21];
                    String message;
                    if (itemTimer[3] > 0) {
                        // At site 4, strings[23 + itemCounts[3]] names the current level's offer;
                        // itemTimer[3] above 0 means the offer is already paid.
                        message = new StringBuffer().append(title).append(" ").append(strings[23 + itemCounts[3]]).append(". ")
                                .append(strings[29]).toString();
                        subState = 1;
                    } else {
                        // a week from today, moved off the weekend
                        appointmentDay = daysPlayed + 7;
                        // daysPlayed % 7 == 6 gives daysPlayed + 6 and daysPlayed % 7 == 0 gives
                        // daysPlayed + 5, so appointmentDay % 7 always falls in 1..5. For example,
                        // days 12, 13 and 14 all give 19.
                        if (daysPlayed % 7 == 6) {
                            appointmentDay--;
                        } else if (daysPlayed % 7 == 0) {
                            appointmentDay -= 2;
                        }
                        message = new StringBuffer().append(title).append(" ").append(strings[23 + itemCounts[3]]).append(". ")
                                .append(strings[22]).toString();
                        selection = 2;
                        subState = 5;
                    }
                    showText(message);
                } else if (urlField.getString().toLowerCase().endsWith(strings[5])) {
                    showText(strings[6]);
                    subState = 1;
                } else if (urlField.getString().toLowerCase().endsWith(strings[7])) {
                    showText(strings[8]);
                    subState = 1;
                } else {
                    // An unknown address shows one of strings[9] and strings[10] at random.
                    showText(strings[9 + randomBelow(2)]);
                    subState = 1;
                }
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
                // shorten the typed address to what fits in 150 pixels
                int length = urlField.getString().length();
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < length; index++) {
                    buffer.append(urlField.getString().charAt(index));
                    // The width is checked after each character. Once it reaches 150 px, "..." is
                    // added and index jumps to length to end the loop.
                    if (panelGraphics.getFont().stringWidth(buffer.toString()) >= 150) {
                        buffer.append("...");
                        index = length;
                    }
                }
                urlText = buffer.toString();
                startThread();
                playMusic(currentMusic);
                lastKey = 0;
                gameAction = 0;
                inputLocked = false;
            }
        }
    }

    /**
     * Draws the bar image at the bottom left, then overlays a fill whose width and colour follow
     * energy.
     */
    private static void drawEnergyBar(Graphics graphics) {
        int shade;
        // shade = max(0, energy - 10), so the colours shift only above level 10.
        if ((shade = energy - 10) < 0) {
            shade = 0;
        }
        // Clipped to the 30x11 bar area so the image draws only there.
        graphics.setClip(1, 208, 30, 11);
        graphics.drawImage(energyBarImage, 1, 208, 0);
        // Clip width 2 + energy / 4 shows that much of the bar. Level 40 gives 12 px, and from
        // level 96 the full 24 px bar shows.
        graphics.setClip(1, 208, 2 + (energy >> 2), 11);
        // Colour components stay within 0..255 only while shade is at most 127, that is energy
        // up to 137.
        graphics.setColor(255 - (shade << 1), 63, 55 + (shade << 1));
        graphics.fillRect(3, 211, 24, 5);
        graphics.setColor(255 - (shade << 1), 170, 55 + (shade << 1));
        graphics.drawLine(3, 210, 26, 210);
        graphics.drawLine(23, 213, 25, 213);
        graphics.drawLine(24, 212, 24, 214);
        graphics.setColor(127 - shade, 27, 27 + shade);
        graphics.drawLine(3, 216, 26, 216);
        graphics.drawLine(4, 213, 6, 213);
        // The clip is restored to the full screen for later drawing.
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Draws one frame and advances the screen state machine. A press since the last frame is acted
     * on by at most one handler, because each handler calls lockInput.
     */
    public final void paint(Graphics graphics) {
        if (!painting) {
            painting = true;
            graphics.setFont(font);
            // inputLocked is released only once neither a key code nor a game action is pending.
            if (lastKey == 0 && gameAction == 0) {
                inputLocked = false;
            }
            switch (currentScreen) {
                // Once the menu background has wiped out, any key opens the main menu.
                case 0:
                    drawBackground(graphics);
                    if (wipeRadius > -1) {
                        drawWipeOut(graphics);
                        break;
                    }
                    if (lastKey == 0 && gameAction == 0) {
                        break;
                    }
                    currentScreen = 2;
                    frameCounter = 0;
                    lockInput();
                    break;
                // Startup image on white. frameCounter is held at 0 while the wipe-out runs, 18
                // frames from radius 17. The image then stays until frameCounter passes 37; after
                // the wipe-in the menu background is loaded and screen 0 wipes it out.
                case 1:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(currentImage, 28, 94, 0);
                    if (frameCounter < 10 && wipeRadius > -1) {
                        drawWipeOut(graphics);
                        frameCounter = 0;
                        break;
                    }
                    if (frameCounter > 37 && drawWipeIn(graphics)) {
                        currentImage = null;
                        System.gc();
                        currentImage = loadImage(imagePaths[0]);
                        currentScreen = 0;
                        frameCounter = 0;
                        lockInput();
                        playMusic(4);
                    }
                    break;
                // The main menu falls back to screen 0 after more than 75 frames without a key,
                // since keyPressed resets frameCounter on this screen.
                case 2:
                    drawBackground(graphics);
                    updateMenu(graphics, 104);
                    if (frameCounter > 75) {
                        currentScreen = 0;
                        lastKey = 0;
                        gameAction = 0;
                    }
                    break;
                // One loader step per frame until runSetupStep reports done.
                case 3:
                    if (runSetupStep(graphics)) {
                        currentScreen = 1;
                        frameCounter = 0;
                    }
                    break;
                case 4:
                    drawBackground(graphics);
                    drawTextScroll(graphics, 104);
                    // The text view ends once lineIndex passes the section's last line.
                    if (lineIndex > sectionEnds[sectionIndex]) {
                        currentScreen = 2;
                        panelDirty = true;
                        frameCounter = 0;
                        lockInput();
                    }
                    break;
                case 5:
                    // Scenes 19 and 48 ignore the -7 key. In scenes 39 to 41 it ends the section
                    // at a cost of 35 energy instead of opening the menu.
                    if (!inputLocked && lastKey == -7 && currentMode != 19 && currentMode != 48) {
                        if (currentMode != 39 && currentMode != 40 && currentMode != 41) {
                            // Moving lineIndex past the section end lets setMode(previousMode,
                            // true) start any queued section.
                            if (currentMode == 49) {
                                lineIndex = sectionEnds[sectionIndex] + 1;
                                setMode(previousMode, true);
                            }
                            // The pause state is unwound first, so the save names the real scene
                            // and not 0.
                            if (infoPanelOpen) {
                                infoPanelOpen = false;
                                currentMode = previousMode;
                                previousMode = savedMode;
                            }
                            // Saving before leaving keeps the continue entry at this point.
                            saveGame();
                            currentImage = null;
                            System.gc();
                            currentImage = loadImage(imagePaths[0]);
                            resetMenu();
                            frameCounter = 0;
                            currentScreen = 2;
                            break;
                        }
                        // Leaving a minigame by soft key ends its text and applies the exit cost.
                        lineIndex = sectionEnds[sectionIndex] + 1;
                        energy -= 35;
                        selection = currentMode;
                        setMode(7, true);
                        lockInput();
                        playMusic(4);
                    }
                    // The pause opens only while no line of the current section is active and the
                    // game is not already paused (infoPanelOpen).
                    if (!inputLocked && (lineIndex < sectionStarts[sectionIndex] || lineIndex > sectionEnds[sectionIndex])
                            && !infoPanelOpen && currentMode != 19 && currentMode != 48 && lastKey == -6) {
                        lockInput();
                        // The panel text and row count are built before the panel is first drawn.
                        prepareInfoLines();
                        // Pushes the currentMode onto previousMode and savedMode. Scene 0 marks the
                        // pause.
                        savedMode = previousMode;
                        previousMode = currentMode;
                        currentMode = 0;
                        panelDirty = true;
                        infoPanelOpen = true;
                    }
                    drawScene(graphics);
                    // The panel is drawn after the scene so that it covers it.
                    if (infoPanelOpen) {
                        drawInfoPanel(graphics, 2);
                    }
                    break;
                // Option list opened by the new-game entry; drawMenuList returns true on confirm.
                case 6:
                    drawBackground(graphics);
                    if (drawMenuList(graphics, 104, null)) {
                        // selection is read here as a line offset inside the current section. A
                        // marker of 1 on that line starts the game at scene 1, and anything else
                        // returns to the menu.
                        if (sentenceFlags[sectionStarts[sectionIndex] + selection] == 1) {
                            currentMode = 1;
                            // drawIntro advances frameCounter only while wipeRadius is 16 or more,
                            // so 176 lets its scrolling start.
                            wipeRadius = 176;
                            subState = 0;
                            currentScreen = 5;
                            infoPanelOpen = false;
                            currentImageIndex = 0;
                            frameCounter = 0;
                        } else {
                            currentScreen = 2;
                            lineCount = 60;
                        }
                        panelDirty = true;
                        lockInput();
                    }
                    break;
                default:
                    break;
            }
            painting = false;
        }
    }

    /**
     * Moves the highlight, redraws the menu into the panel when needed, copies it to the screen
     * and runs the confirmed entry's action.
     */
    private static void updateMenu(Graphics graphics, int panelY) {
        if (!inputLocked && gameAction == 1 && menuSelection > 0) {
            panelDirty = true;
            menuSelection--;
            // Moving above the first visible row shifts the view up by one.
            if (menuSelection < menuTop) {
                menuTop--;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == 6 && menuSelection < menuCount - 1) {
            panelDirty = true;
            menuSelection++;
            // Moving below the sixth visible row shifts the view down by one.
            if (menuSelection >= menuTop + 6) {
                menuTop++;
            }
            lockInput();
        }
        if (panelDirty) {
            clearPanel();
            panelGraphics.setColor(192, 64, 0);
            panelGraphics.fillRect(0, 0, 170, 16);
            panelGraphics.setColor(255, 255, 255);
            // `-` binds before `>>`, so the title is centred on the 170 px panel.
            panelGraphics.drawString(strings[74], 170 - panelGraphics.getFont().stringWidth(strings[74]) >> 1, 0, 0);
            for (int row = 0; row < menuVisible; row++) {
                if (menuSelection == row + menuTop) {
                    panelGraphics.setColor(0, 64, 192);
                    // With a scroll bar the highlight stops at 166 px so the bar at x 167 stays
                    // visible.
                    if (menuCount > 6) {
                        panelGraphics.fillRect(0, 16 + row * 16, 166, 16);
                    } else {
                        panelGraphics.fillRect(0, 16 + row * 16, 170, 16);
                    }
                    panelGraphics.setColor(255, 255, 255);
                } else {
                    panelGraphics.setColor(0, 64, 192);
                }
                panelGraphics.drawString(menuLabels[row + menuTop], 1, 16 + row * 16, 0);
            }
            if (menuCount > 6) {
                // scroll bar
                panelGraphics.setColor(192, 192, 255);
                panelGraphics.fillRect(167, 16, 3, 96);
                panelGraphics.setColor(64, 64, 255);
                panelGraphics.fillRect(167, 16 + menuTop * menuScrollStep, 3, 6 * menuScrollStep + menuScrollRemainder);
            }
            panelDirty = false;
        }
        // Copies seven rows: the title plus up to six entries.
        drawPanelBorder(graphics, panelY, false, 7);
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 0) {
            infoPanelOpen = false;
            // Restores every saved field and rewraps the saved text before the scene is drawn.
            loadGame(true);
            // currentImageIndex is cleared before loadSceneImage, so it is applied only once.
            int oldImage = currentImageIndex;
            currentImageIndex = 0;
            loadSceneImage(oldImage);
            // setMode may overwrite currentMode and previousMode, so both are restored after it.
            int oldMode = currentMode;
            int oldPrevious = previousMode;
            // restart false keeps the restored subState and frameCounter; the call is made only
            // for the background and status text.
            setMode(currentMode, false);
            currentMode = oldMode;
            previousMode = oldPrevious;
            currentScreen = 5;
            panelDirty = true;
            frameCounter = 0;
            lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 1) {
            // Section 157 becomes the option list shown on screen 6.
            sectionIndex = 157;
            lineIndex = sectionStarts[sectionIndex];
            prepareLines(false);
            panelDirty = true;
            currentScreen = 6;
            lockInput();
            return;
        }
        // Sound also toggles with LEFT (2) and RIGHT (5). The item label swaps between strings[77]
        // and strings[78].
        if (!inputLocked && (gameAction == 8 || lastKey == -6 || gameAction == 2 || gameAction == 5)
                && menuActions[menuSelection] == 2) {
            if (musicEnabled) {
                menuLabels[menuSelection] = strings[78];
                stopMusic();
                musicEnabled = false;
            } else {
                menuLabels[menuSelection] = strings[77];
                musicEnabled = true;
                // Turning music on starts the looping slot 4 directly.
                playMusic(4);
            }
            // The setting is saved at once in byte 0.
            saveGame();
            panelDirty = true;
            lockInput();
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 3) {
            sectionIndex = 173;
            lineIndex = sectionStarts[sectionIndex];
            // Menu actions 3 and 4 each show one fixed section in the text view, which returns to
            // the menu at the section's end.
            showText(sentences[lineIndex]);
            currentScreen = 4;
            panelDirty = true;
            lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 4) {
            sectionIndex = 158;
            lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
            currentScreen = 4;
            panelDirty = true;
            lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 5) {
            // Exit is queued for the game thread rather than run inside paint.
            pendingRequest = 10;
        }
    }

    // grows the black squares until they cover the screen; true when done
    private static boolean drawWipeIn(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 7; row++) {
                // A 7x7 grid of squares centred on (32c + 8, 32r + 14) with side 2 * wipeRadius.
                // From wipeRadius 16 the squares overlap and cover the whole 176x220 screen.
                graphics.fillRect((column << 5) + 16 - wipeRadius - 8, (row << 5) + 16 - wipeRadius - 2, wipeRadius << 1, wipeRadius << 1);
            }
        }
        // From radius -1 it takes 19 calls to reach 18 and report done; from 17 one call is
        // enough.
        if (wipeRadius < 18) {
            wipeRadius++;
        }
        if (wipeRadius > 17) {
            return true;
        }
        return false;
    }

    // shrinks the black squares until they vanish; true when done
    private static boolean drawWipeOut(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 7; row++) {
                graphics.fillRect((column << 5) + 16 - wipeRadius - 8, (row << 5) + 16 - wipeRadius - 2, wipeRadius << 1, wipeRadius << 1);
            }
        }
        // The last call draws zero-size squares, then wipeRadius becomes -1 and the wipe reports
        // done.
        if (wipeRadius > -1) {
            wipeRadius--;
        }
        // From radius 18 this takes 19 calls, and from 17 it takes 18.
        if (wipeRadius == -1) {
            return true;
        }
        return false;
    }

    // reads script lines up to the given line count; '#' starts a new section
    private static void readResource(int limit) {
        try {
            // The counters are static, so the next call resumes mid-line where this one stopped.
            // End of stream also ends the call.
            while (lineNumber < limit && (readChar = resourceStream.read()) != -1) {
                // A digit as the first character of a text line is that line's marker and is not
                // kept as text: "2Hi" gives flag 2 and the text "Hi".
                if (!isCommentLine && !lineFlagRead && readChar >= '0' && readChar <= '9' && lineBuffer.length() == 0) {
                    sentenceFlags[lineNumber] = readChar - 48;
                    lineFlagRead = true;
                    continue;
                }
                // A '#' closes the previous section at the last stored line and opens the next one
                // at lineNumber; the rest of its line is then skipped.
                if (readChar == '#') {
                    if (sectionCount > 0) {
                        sectionEnds[sectionCount - 1] = lineNumber - 1;
                    }
                    sectionStarts[sectionCount] = lineNumber;
                    sectionCount++;
                    isCommentLine = true;
                    continue;
                }
                // A newline ends either a header line, which stores nothing, or a text line.
                if (readChar == '\n') {
                    lineFlagRead = false;
                    if (isCommentLine) {
                        isCommentLine = false;
                        continue;
                    }
                    sentences[lineNumber] = decodeUtf8(lineBuffer.toString());
                    lineBuffer = new StringBuffer();
                    lineNumber++;
                    // The next line starts unflagged until a marker digit is read.
                    sentenceFlags[lineNumber] = -1;
                    continue;
                }
                if (!isCommentLine) {
                    lineBuffer.append((char) readChar);
                }
            }
            return;
        } catch (IOException e1) {
            return;
        }
    }

    // loads /t.t in stages: the first text, the rest of the texts, then the script in chunks
    private static void loadText(int stage) {
        switch (stage) {
            // Stage 0 reads only strings[0] and leaves the stream open for the later stages.
            case 0:
                try {
                    resourceStream = LadyKillerMIDP.midlet.getClass().getResourceAsStream("/t.t");
                    if (resourceStream != null) {
                        // lineNumber, lineBuffer and readChar persist between calls, so each stage
                        // resumes where the last one stopped.
                        lineNumber = 0;
                        lineBuffer = new StringBuffer();
                        // Reads exactly one line, strings[0].
                        while (lineNumber < 1 && (readChar = resourceStream.read()) != -1) {
                            if (readChar == '\n') {
                                strings[lineNumber] = decodeUtf8(lineBuffer.toString());
                                lineBuffer = new StringBuffer();
                                lineNumber++;
                                continue;
                            }
                            lineBuffer.append((char) readChar);
                        }
                    }
                    return;
                } catch (IOException e1) {
                    return;
                }
            case 1:
                try {
                    if (resourceStream != null) {
                        // Stage 1 fills strings from index 1 until the first '#' (character 35),
                        // which this loop consumes, or until 150 entries are filled.
                        while ((readChar = resourceStream.read()) != -1 && readChar != 35 && lineNumber < 150) {
                            if (readChar == '\n') {
                                strings[lineNumber] = decodeUtf8(lineBuffer.toString());
                                lineBuffer = new StringBuffer();
                                lineNumber++;
                                continue;
                            }
                            lineBuffer.append((char) readChar);
                        }
                    }
                    return;
                } catch (IOException e1) {
                    return;
                }
            case 2:
                lineNumber = 0;
                sectionCount = 0;
                // Stage 1 already consumed the '#' that ended the text block, so starting in
                // header mode drops the rest of that header line. Lines stored before the next '#'
                // lie before sectionStarts[0].
                isCommentLine = true;
                lineFlagRead = false;
                lineBuffer = new StringBuffer();
                // The first script chunk is up to 50 lines.
                readResource(50);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Stage 2 reads up to 50 lines, stages 3 to 7 up to 150, 200, 250, 300 and 350,
                // and stage 8 up to 400, the size of sentences.
                readResource(100 + (stage - 2) * 50);
                return;
            case 8:
                readResource(400);
                try {
                    // Stage 8 closes the stream after the last chunk.
                    resourceStream.close();
                    return;
                } catch (IOException e1) {
                    break;
                }
            default:
                break;
        }
    }

   // Decodes a string whose chars hold UTF-8 bytes (1 to 3 byte sequences).
   private static String decodeUtf8(String raw) {
      int length = raw.length();
      StringBuffer result = new StringBuffer(length);
      int index = 0;
      // Each char came from one read() byte, so the cast back to byte keeps its value.
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++) {
         bytes[i] = (byte) raw.charAt(i);
      }

      while(index < length) {
         int code;
         // The high nibble of the lead byte picks the length: 0 to 7 one byte, 12 and 13 two, 14
         // three. Continuation bytes and four-byte leads are skipped one byte at a time. For the
         // bytes C3 A9 the result is (3 << 6) | 41 = 233.
         switch ((code = bytes[index] & 255) >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               ++index;
               result.append((char)code);
               break;
            case 8:
            case 9:
            case 10:
            case 11:
            default:
               ++index;
               break;
            case 12:
            case 13:
               index += 2;
               result.append((char)((code & 31) << 6 | bytes[index - 1] & 63));
               break;
            case 14:
               index += 3;
               result.append((char)((code & 15) << 12 | (bytes[index - 2] & 63) << 6 | (bytes[index - 1] & 63)));
         }
      }

      return result.toString();
   }

   /**
    * Records the key and a game action. Number keys 2, 4, 6, 8 and 5 are mapped to UP, LEFT,
    * RIGHT, DOWN and FIRE, so handlers only need to test game actions.
    */
   public final void keyPressed(int keyCode) {
      lastKey = keyCode;

      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception ex) {
         gameAction = 0;
      }

      if (keyCode == 52) {
         gameAction = 2;
      }

      if (keyCode == 54) {
         gameAction = 5;
      }

      if (keyCode == 50) {
         gameAction = 1;
      }

      if (keyCode == 56) {
         gameAction = 6;
      }

      // Raw codes 1, 2, 5 and 6 equal the game action values and are treated as those actions.
      if (keyCode == 2) {
         gameAction = 2;
      }

      if (keyCode == 5) {
         gameAction = 5;
      }

      if (keyCode == 1) {
         gameAction = 1;
      }

      if (keyCode == 6) {
         gameAction = 6;
      }

      // Key -5 is treated as FIRE.
      if (keyCode == -5) {
         gameAction = 8;
      }

      // Soft keys -6 and -7 carry no action; handlers test lastKey for them instead.
      if (keyCode == -6 || keyCode == -7) {
         gameAction = 0;
      }

      if (keyCode == 53) {
         gameAction = 8;
      }

      // Any direction clears the pause set by lockInput, so directions are never locked out.
      if (gameAction == 2 || gameAction == 5 || gameAction == 1 || gameAction == 6) {
         inputLocked = false;
      }

      // Any key keeps the main menu from timing out back to screen 0.
      if (currentScreen == 2) {
         frameCounter = 0;
      }

      // Scenes 9 and 15 hide their menu after 62 frames. A key after that only locks input and
      // resets the timer, so it brings the menu back without acting.
      if (currentMode == 9 || currentMode == 15) {
         if (frameCounter > 62) {
            lockInput();
         }

         frameCounter = 0;
      }

      // Restarts the marquee of wide labels.
      scrollTicker = 0;
   }

   /**
    * A held key is treated as a new press at each repeat.
    */
   public final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   /**
    * Releasing any key ends the lock. Scenes 40 and 41 act on held keys without consuming them, so
    * there the key is also cleared and movement or attack stops.
    */
   public final void keyReleased(int keyCode) {
      inputLocked = false;
      if (currentMode == 40 || currentMode == 41) {
         lastKey = 0;
         gameAction = 0;
      }

   }

   /**
    * Consumes the pending key. The flag makes the rest of this frame's handlers skip it, and with
    * both key fields cleared paint releases the flag at the start of the next frame, so one press
    * acts once.
    */
   private static void lockInput() {
      inputLocked = true;
      lastKey = 0;
      gameAction = 0;
   }

   private static void resetGame(int characterType) {
      // Only character types 0 to 2 set the stats. Any other value keeps the previous power,
      // wisdom and romance.
      switch (characterType) {
         case 0:
            power = 35;
            wisdom = 25;
            romance = 20;
            break;
         case 1:
            power = 5;
            wisdom = 20;
            romance = 35;
            break;
         case 2:
            power = 20;
            wisdom = 35;
            romance = 25;
      }

      // New-game values: 100 gold, day 1, date 1.9 and full energy.
      gold = 100;
      daysPlayed = 1;
      dayOfMonth = 1;
      month = 9;
      energy = 100;
      score = 0;
      neglectDays = 0;
      scandalLevel = 0;
      mood = 0;
      hasSpecialNeck = false;
      hasBlackKey = false;
      hasGoldShoes = false;
      hasCarbonCable = false;
      hasDiamondDrill = false;
      appointmentDay = 0;
      nextBlock = 0;

      for(int i = 0; i < 7; ++i) {
         itemCounts[i] = 0;
      }

      for(int i = 0; i < 4; ++i) {
         itemTimer[i] = 0;
      }

      // cheat name: maximum stats and items
      if (characterName != null && characterName.compareTo("karabasbimbas") == 0) {
         power = 100;
         wisdom = 100;
         romance = 100;
         gold = 9900;
         // 3101 is the highest rankThresholds entry.
         score = 3101;
         hasGoldShoes = true;
         hasCarbonCable = true;
         hasDiamondDrill = true;

         // Slot 3 is left at 0.
         for(int i = 0; i < 7; ++i) {
            if (i != 3) {
               itemCounts[i] = 3;
            }
         }
      }

   }

   /**
    * Switches to newMode. It remembers the old scene in previousMode and loads the new scene's
    * background and status text. With restart set it also resets subState, frameCounter and the
    * panel and plays any queued section.
    */
   private static void setMode(int newMode, boolean restart) {
      previousMode = currentMode;
      // currentMode reads 0 until the new value is set below.
      currentMode = 0;
      switch (newMode) {
         case 1:
         case 2:
            // The label cycles every 7 days: daysPlayed 1 and 8 both use entry 67. daysPlayed must
            // be at least 1, or the index drops below 67.
            statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
            // The image load is skipped when this index is already current.
            loadSceneImage(1);
            break;
         case 3:
         case 10:
            statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
            loadSceneImage(2);
            break;
         case 4:
         case 24:
            statusText = strings[43] + ": " + romance;
            loadSceneImage(3);
            break;
         case 5:
            statusText = "$ " + gold;
            loadSceneImage(6);
            break;
         case 6:
            statusText = strings[41] + ": " + power;
            loadSceneImage(7);
            break;
         case 7:
            statusText = "$ " + gold;
            loadSceneImage(8);
            break;
         case 8:
            statusText = strings[42] + ": " + wisdom;
            loadSceneImage(5);
            break;
         case 9:
            loadSceneImage(10);
            break;
         case 11:
            loadSceneImage(4);
            break;
         case 15:
            System.out.println("RANDE: " + itemCounts[3]);
            // itemCounts[3] is 0 to 4, selecting entries 12 to 16, the last five of imagePaths.
            loadSceneImage(12 + itemCounts[3]);
            break;
         case 19:
            loadSceneImage(9);
            break;
         default:
            break;
      }

      currentMode = newMode;
      if (restart) {
         // If the current section is finished and a follow-up section is queued in `nextBlock`,
         // jump to it and consume the queue.
         if (lineIndex > sectionEnds[sectionIndex] && nextBlock > 0) {
            sectionIndex = nextBlock;
            nextBlock = 0;
            // Sections 141 to 148 are the rank-up sections queued by addScore, and they start with
            // music slot 2.
            if (sectionIndex >= 141 && sectionIndex <= 148) {
               playMusic(2);
            }

            lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
         }

         panelDirty = true;
         // restart set starts the scene's own step sequence from its first step.
         subState = 0;
         frameCounter = 0;
      }
   }

   private static void clearPanel() {
      panelGraphics.setColor(255, 255, 255);
      panelGraphics.fillRect(0, 0, 170, 160);
   }

   /**
    * Copies the top numLines rows of panelImage to (3, y + 1) and frames them. With colored set,
    * the outer lines take the colour of the current line's marker.
    */
   private static void drawPanelBorder(Graphics g, int y, boolean colored, int numLines) {
      if (numLines > 7) {
         numLines = 7;
      }
      if (numLines < 10) {
         g.setClip(0, y + 1, 176, numLines * 16);
      }

      g.drawImage(panelImage, 3, y + 1, 0);
      if (numLines < 10) {
         g.setClip(0, 0, 176, 220);
      }

      g.setColor(255, 203, 84);
      g.drawRect(2, y, 171, numLines * 16 + 1);
      if (colored) {
         // Marker 1, unflagged lines and unknown values all use the plain red; markers 3 and 6
         // share one colour.
         switch (sentenceFlags[lineIndex]) {
            case 1:
            default:
               g.setColor(211, 52, 10);
               break;
            case 2:
               g.setColor(0, 192, 0);
               break;
            case 3:
               g.setColor(192, 0, 192);
               break;
            case 4:
               g.setColor(0, 128, 128);
               break;
            case 5:
               g.setColor(164, 112, 0);
               break;
            case 6:
               g.setColor(192, 0, 192);
               break;
            case 7:
               g.setColor(32, 32, 192);
               break;
            case 8:
               g.setColor(96, 96, 96);
         }
      } else {
         g.setColor(211, 52, 10);
      }

      g.drawLine(3, y - 1, 172, y - 1);
      g.drawLine(3, y + numLines * 16 + 2, 172, y + numLines * 16 + 2);
      g.drawLine(1, y + 1, 1, y + numLines * 16);
      g.drawLine(174, y + 1, 174, y + numLines * 16);
      g.drawLine(2, y, 2, y);
      g.drawLine(173, y, 173, y);
      g.drawLine(2, y + numLines * 16 + 1, 2, y + numLines * 16 + 1);
      g.drawLine(173, y + numLines * 16 + 1, 173, y + numLines * 16 + 1);
   }

   // Expands the ^-placeholders of a script line and wraps the result into display lines.
   private static void showText(String rawText) {
      StringBuffer buffer = new StringBuffer();
      int len = rawText.length();

      String resolved;
      for(int i = 0; i < len; ++i) {
         // '^' and the character after it form a placeholder; a digit without a case below expands
         // to nothing.
         if (rawText.charAt(i) == '^') {
            ++i;
            if (rawText.charAt(i) == '0') {
               // ^0 is characterName.
               buffer.append(characterName);
            } else if (rawText.charAt(i) == '1') {
               buffer.append(strings[56 + characterType]);
            } else if (rawText.charAt(i) == '2') {
               buffer.append(strings[35 + itemCounts[3]]);
            } else if (rawText.charAt(i) == '3') {
               // day and month reached after appointmentDay days, counting from September
               int day = 0;
               int month = 9;

               // Counts appointmentDay days from day 0 of September: 1 gives 1.9. and 31 gives
               // 1.10. February always has 28 days.
               for(int slot = 0; slot < appointmentDay; ++slot) {
                  ++day;
                  if (day == 32 && (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) || day == 31 && (month == 4 || month == 6 || month == 9 || month == 11) || day == 29 && month == 2) {
                     day = 1;
                     ++month;
                     if (month > 12) {
                        month = 1;
                     }
                  }
               }

               buffer.append(day + "." + month + ".");
            } else if (rawText.charAt(i) == '4') {
               buffer.append(earnings);
            } else if (rawText.charAt(i) == '5') {
               resolved = null;

               // ^5 lists deliveries marked -1 and resets each to 0, so each is announced only
               // once. With slots 0 and 2 delivered it reads strings[91], strings[93].
               for(int slot = 0; slot < 3; ++slot) {
                  if (itemTimer[slot] == -1) {
                     itemTimer[slot] = 0;
                     if (resolved == null) {
                        resolved = strings[91 + slot];
                     } else {
                        resolved = resolved + ", " + strings[91 + slot];
                     }
                  }
               }

               buffer.append(resolved);
            } else if (rawText.charAt(i) == '6') {
               // ^6 picks a label by score band, and hasSpecialNeck overrides the band.
               if (hasSpecialNeck) {
                  buffer.append(strings[143]);
               } else if (score >= 1601) {
                  buffer.append(strings[147]);
               } else if (score >= 1201) {
                  buffer.append(strings[146]);
               } else if (score >= 851) {
                  buffer.append(strings[145]);
               } else if (score >= 501) {
                  buffer.append(strings[144]);
               } else {
                  buffer.append(strings[142]);
               }
            } else if (rawText.charAt(i) == '7') {
               // ^7 packs five numbers into a short code; encodeCode sets any value too wide for
               // its field to all ones.
               int[] values = new int[]{Integer.parseInt(strings[0]), 10, daysPlayed, playTime / 24, gamesStarted};
               buffer.append(encodeCode(values));
            }
         } else {
            buffer.append(rawText.charAt(i));
         }
      }

      resolved = buffer.toString();
      scrollOffset = 0;
      String[] words = new String[200];
      int wordCount = 0;
      buffer = new StringBuffer();
      // Markers 2 to 9 add a speaker word, strings[84] to strings[91], as the first word.
      if (sentenceFlags[lineIndex] > 1) {
         words[0] = strings[82 + sentenceFlags[lineIndex]] + ":";
         ++wordCount;
      }

      len = resolved.length();

      // Splits on single spaces; two spaces in a row give an empty word.
      for(int i = 0; i < len; ++i) {
         if (resolved.charAt(i) == ' ') {
            words[wordCount] = buffer.toString();
            buffer = new StringBuffer();
            // From word 199 on, each later word overwrites the last slot.
            if (wordCount < 199) {
               ++wordCount;
            }
         } else {
            buffer.append(resolved.charAt(i));
         }
      }

      words[wordCount] = buffer.toString();
      ++wordCount;
      lineCount = 0;
      buffer = new StringBuffer();

      // "|" forces a line break; otherwise lines are filled up to 162 pixels
      for(int i = 0; i < wordCount; ++i) {
         if (words[i].compareTo("|") == 0) {
            wrappedLines[lineCount] = buffer.toString();
            buffer = new StringBuffer();
            ++lineCount;
         } else if (panelGraphics.getFont().stringWidth(buffer.toString() + words[i]) >= 162 && buffer.length() > 0) {
            wrappedLines[lineCount] = buffer.toString();
            buffer = new StringBuffer();
            ++lineCount;
            --i;
         } else {
            if (buffer.toString().length() > 0) {
               buffer.append(' ');
            }

            buffer.append(words[i]);
            // The last word also ends the last line.
            if (i == wordCount - 1) {
               wrappedLines[lineCount] = buffer.toString();
               ++lineCount;
            }
         }
      }

      visibleLines = lineCount;
      // The browser shows 10 rows over a 160 px track, and other views 7 rows over 112 px.
      // lineCount is at least 1 here, so the divisions never divide by zero.
      if (currentMode == 19) {
         if (lineCount > 10) {
            visibleLines = 10;
         }

         // Pixels of scroll thumb per line, with the remainder kept in `lineRemainder` so that the
         // thumb fills the track at the bottom. For 9 lines: 112 / 9 = 12, remainder 4, and at
         // offset 2: 24 + 7*12 + 4 = 112.
         lineStep = 160 / lineCount;
         lineRemainder = 160 % lineCount;
      } else {
         if (lineCount > 7) {
            visibleLines = 7;
         }

         lineStep = 112 / lineCount;
         lineRemainder = 112 % lineCount;
      }

      panelDirty = true;
   }

   /**
    * Scrolls and draws the wrapped text and, on confirm, advances one script line. Callers detect
    * the end when lineIndex passes sectionEnds[sectionIndex].
    */
   private static void drawTextScroll(Graphics g, int y) {
      if (!inputLocked && gameAction == 1 && scrollOffset > 0) {
         panelDirty = true;
         --scrollOffset;
         lockInput();
      }

      // Down stops once the last line is in the 7-row view: 10 lines allow offsets 0 to 3.
      if (!inputLocked && gameAction == 6 && scrollOffset < lineCount - 7) {
         panelDirty = true;
         ++scrollOffset;
         lockInput();
      }

      if (panelDirty) {
         clearPanel();
         panelGraphics.setColor(0, 0, 0);

         for(int i = 0; i < visibleLines; ++i) {
            // Draws visibleLines rows starting at scrollOffset.
            panelGraphics.drawString(wrappedLines[i + scrollOffset], 1, i * 16, 0);
         }

         if (lineCount > 7) {
            panelGraphics.setColor(192, 192, 255);
            panelGraphics.fillRect(167, 0, 3, 112);
            panelGraphics.setColor(64, 64, 255);
            // At the bottom offset, lineCount - 7, the thumb ends at (lineCount - 7) * lineStep +
            // 7 * lineStep + lineRemainder = 112.
            panelGraphics.fillRect(167, scrollOffset * lineStep, 3, 7 * lineStep + lineRemainder);
         }

         panelDirty = false;
      }

      // The frame colour follows the current line's marker.
      drawPanelBorder(g, y, true, visibleLines);
      if (!inputLocked && (gameAction == 8 || lastKey == -6)) {
         lockInput();
         ++lineIndex;
         // Past the end of the section, with nothing queued, `lineIndex` stays beyond
         // `sectionEnds`. setMode relies on that to switch sections later.
         if (lineIndex > sectionEnds[sectionIndex]) {
            if (nextBlock > 0) {
               sectionIndex = nextBlock;
               if (sectionIndex >= 141 && sectionIndex <= 148) {
                  playMusic(2);
               }

               nextBlock = 0;
               lineIndex = sectionStarts[sectionIndex];
               showText(sentences[lineIndex]);
            }

         } else {
            // Inside the section, the next line is wrapped and shown.
            showText(sentences[lineIndex]);
         }
      }
   }

   /**
    * Starts the scoreboard at its top row with a redraw pending.
    */
   private static void resetScoreboard() {
      selection = 0;
      scrollOffset = 0;
      lineStep = 19;
      lineRemainder = 1;
      panelDirty = true;
   }

   /**
    * Draws the rank title and the server's five entries, value at the left and name right-aligned
    * at x 167. Returns true on confirm.
    */
   private static boolean drawScoreboard(Graphics g, int y) {
      if (!inputLocked && gameAction == 1 && scrollOffset > 0) {
         panelDirty = true;
         --scrollOffset;
         lockInput();
      }

      if (!inputLocked && gameAction == 6 && scrollOffset < -1) {
         panelDirty = true;
         ++scrollOffset;
         lockInput();
      }

      if (panelDirty) {
         clearPanel();
         panelGraphics.setColor(0, 128, 0);
         panelGraphics.fillRect(0, 0, 170, 16);
         panelGraphics.setColor(255, 255, 255);
         panelGraphics.drawString(strings[83] + ": " + rankPosition, 170 - panelGraphics.getFont().stringWidth(strings[83] + ": " + rankPosition) >> 1, 0, 0);
         panelGraphics.setColor(0, 0, 0);

         for(int i = 0; i < 6; ++i) {
            // Rows past the fifth entry stay blank.
            if (i + scrollOffset < 5) {
               panelGraphics.drawString("" + highScoreValues[i + scrollOffset], 1, 16 + i * 16, 0);
               int nameX = 167 - panelGraphics.getFont().stringWidth(highScoreNames[i + scrollOffset]) - 1;
               panelGraphics.drawString(highScoreNames[i + scrollOffset], nameX, 16 + i * 16, 0);
            }
         }

         panelDirty = false;
      }

      drawPanelBorder(g, y, true, 7);
      if (!inputLocked && (gameAction == 8 || lastKey == -6)) {
         lockInput();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Turns the current section into list rows, one per script line cut to fit, and sets the list's
    * scroll values. showHeader adds a title row to the count.
    */
   private static void prepareLines(boolean showHeader) {
      selection = 0;
      scrollOffset = 0;
      lineCount = sectionEnds[sectionIndex] - sectionStarts[sectionIndex] + 1;
      if (showHeader) {
         // With the title counted, drawMenuList with a title allows selection up to lineCount - 2,
         // the last real line.
         ++lineCount;
         visibleLines = lineCount;
         if (lineCount > 6) {
            visibleLines = 6;
         }

         // The 96 px track is shared by the real lines: 8 lines give 12 and 0.
         lineStep = 96 / (lineCount - 1);
         lineRemainder = 96 % (lineCount - 1);
      } else {
         visibleLines = lineCount;
         if (lineCount > 7) {
            visibleLines = 7;
         }

         // 10 lines give 11 and 2, so the 7-row thumb is 79 px and ends at 112 at offset 3.
         lineStep = 112 / lineCount;
         lineRemainder = 112 % lineCount;
      }

      panelDirty = true;

      // entries wider than 154 pixels are cut and end in "..."
      for(int row = 0; row < lineCount; ++row) {
         int len = sentences[sectionStarts[sectionIndex] + row].length();
         StringBuffer buffer = new StringBuffer();

         for(int charIndex = 0; charIndex < len; ++charIndex) {
            buffer.append(sentences[sectionStarts[sectionIndex] + row].charAt(charIndex));
            // The same cut as the address bar, here at 154 px.
            if (panelGraphics.getFont().stringWidth(buffer.toString()) >= 154) {
               buffer.append("...");
               charIndex = len;
            }
         }

         wrappedLines[row] = buffer.toString();
      }

   }

   // Swaps the last entry flagged 1 in the current section with a randomly chosen entry.
   private static void shuffleLines() {
      lineCount = sectionEnds[sectionIndex] - sectionStarts[sectionIndex] + 1;
      int marked = 0;

      // Without a line flagged 1, marked stays 0 and the first line is swapped.
      for(int row = 0; row < lineCount; ++row) {
         if (sentenceFlags[sectionStarts[sectionIndex] + row] == 1) {
            marked = row;
         }
      }

      // The partner can be the marked line itself, which leaves the order unchanged. The flag
      // moves with its text, so the right answer is still found by its marker.
      int altIndex = randomBelow(lineCount);
      String tmpText = sentences[sectionStarts[sectionIndex] + marked];
      sentences[sectionStarts[sectionIndex] + marked] = sentences[sectionStarts[sectionIndex] + altIndex];
      sentences[sectionStarts[sectionIndex] + altIndex] = tmpText;
      int tmpFlag = sentenceFlags[sectionStarts[sectionIndex] + marked];
      sentenceFlags[sectionStarts[sectionIndex] + marked] = sentenceFlags[sectionStarts[sectionIndex] + altIndex];
      sentenceFlags[sectionStarts[sectionIndex] + altIndex] = tmpFlag;
   }

  /**
   * Handles up/down selection, draws the list into panelGraphics and passes it to drawPanelBorder.
   * Returns true when FIRE or key -6 confirms while input is not locked.
   */
  private static boolean drawMenuList(Graphics graphics, int panelY, String title) {
    if(!inputLocked) {
      // Moving above the first visible row scrolls the view up by one.
      if(gameAction == 1 && selection > 0) {
        panelDirty = true;
        --selection;
        if(selection < scrollOffset) {
          --scrollOffset;
        }

        lockInput();
      }

      // With a title, one counted row is the header, so the last selectable row is lineCount - 2.
      if(gameAction == 6 && selection < lineCount - (title == null?1:2)) {
        panelDirty = true;
        ++selection;
        // Scrolls once selection passes the last visible row: row 7 without a title, row 6 with
        // one.
        if(selection >= scrollOffset + 7 - (title == null?0:1)) {
          ++scrollOffset;
        }

        lockInput();
      }
    }

    if(panelDirty) {
      clearPanel();
      int top = 0;
      int rows = 7;
      if(title != null) {
        top = 16;
        rows = 6;
        panelGraphics.setColor(0, 128, 0);
        panelGraphics.fillRect(0, 0, 170, 16);
        panelGraphics.setColor(255, 255, 255);
        panelGraphics.drawString(title, 170 - panelGraphics.getFont().stringWidth(title) >> 1, 0, 0);
      }

      // visibleLines is the number of rows drawn, and row + scrollOffset must stay below 60, the size of
      // wrappedLines.
      for(int row = 0; row < visibleLines; ++row) {
        if(selection == row + scrollOffset) {
          panelGraphics.setColor(0, 64, 192);
          // A scroll bar appears only when there are more rows than fit; the highlight then stops
          // short of it.
          if(lineCount > rows) {
            panelGraphics.fillRect(0, top + row * 16, 166, 16);
          } else {
            panelGraphics.fillRect(0, top + row * 16, 170, 16);
          }

          panelGraphics.setColor(255, 255, 255);
        } else {
          panelGraphics.setColor(0, 64, 192);
        }

        panelGraphics.drawString(wrappedLines[row + scrollOffset], 1, top + row * 16, 0);
      }

      if(lineCount > rows) {
        panelGraphics.setColor(192, 192, 255);
        panelGraphics.fillRect(167, top, 3, rows * 16);
        panelGraphics.setColor(64, 64, 255);
        // The thumb covers the visible rows and, at the bottom offset, ends exactly at the end of
        // the track.
        panelGraphics.fillRect(167, top + scrollOffset * lineStep, 3, rows * lineStep + lineRemainder);
      }

      panelDirty = false;
    }

    if(title != null && lineCount > visibleLines) {
      drawPanelBorder(graphics, panelY, false, visibleLines + 1);
    } else {
      drawPanelBorder(graphics, panelY, false, visibleLines);
    }

    // Confirm is ignored while input is locked, the same as scrolling.
    if(!inputLocked && (gameAction == 8 || lastKey == -6)) {
      lockInput();
      return true;
    } else {
      return false;
    }
  }

  private static void prepareInfoLines() {
    // rankIndex gives 0..8, so the rank label comes from strings[46..54].
    infoLines[0] = strings[46 + rankIndex(score)] + " (" + score + ")" ;
    infoLines[1] = strings[41] + ": " + power;
    infoLines[2] = strings[42] + ": " + wisdom;
    infoLines[3] = strings[43] + ": " + romance;
    // For daysPlayed >= 1 this cycles through strings[67..73]. Java's % keeps the sign, so daysPlayed 0
    // would read index 66.
    infoLines[4] = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
    infoLines[5] = gold + "$";
    // Four rows show rank, date, wisdom and power. Holding any listed item adds the icon and count
    // rows and raises the count to 7, which brings in the scroll bar.
    menuCount = 4;

    for(int item = 0; item <= 6; ++item) {
      if(itemCounts[item] > 0 && item != 3) {
        menuCount = 7;
      }
    }

    menuSelection = 0;
    menuTop = 0;
    menuVisible = menuCount;
    if(menuCount > 6) {
      menuVisible = 6;
    }

    // menuScrollStep is the scrollbar step per row and menuScrollRemainder the leftover, so a full
    // view's thumb ends exactly at the 96 px track end. With 7 rows the step is 13 and the rest 5,
    // so the thumb is 6*13+5 = 83 px, and at menuTop 1 it spans 29..112.
    menuScrollStep = 96 / menuCount;
    menuScrollRemainder = 96 % menuCount;
    panelDirty = true;
  }

  /**
   * Scrolls and draws the stats page built by prepareInfoLines. FIRE or key -6 leaves the page.
   */
  private static void drawInfoPanel(Graphics graphics, int panelY) {
    if(!inputLocked && gameAction == Canvas.UP && menuTop > 0) {
      panelDirty = true;
      --menuTop;
      lockInput();
    }

    // With 7 rows, menuTop goes at most to 1.
    if(!inputLocked && gameAction == Canvas.DOWN && menuTop < menuCount - 6) {
      panelDirty = true;
      ++menuTop;
      lockInput();
    }

    if(!inputLocked && (lastKey == -6 || gameAction == Canvas.FIRE)) {
      infoPanelOpen = false;
      // Leaving restores the saved screen and moves savedMode into previousMode.
      currentMode = previousMode;
      previousMode = savedMode;
      panelDirty = true;
      lockInput();
    } else if(panelDirty) {
      clearPanel();
      int row = 0;
      panelGraphics.setColor(0, 64, 192);

      for(row = 0; row < menuVisible; ++row) {
        int slot;
        int item;
        // Row order: rank, date with gold at the right, wisdom, power with romance at the right,
        // item icons, item counts.
        switch(row + menuTop) {
        case 0:
          panelGraphics.drawString(infoLines[0], 1, 16 + row * 16, 0);
          break;
        case 1:
          panelGraphics.drawString(infoLines[4], 1, 16 + row * 16, 0);
          panelGraphics.drawString(infoLines[5], 167 - panelGraphics.getFont().stringWidth(infoLines[5]) - 1, 16 + row * 16, 0);
          break;
        case 2:
          panelGraphics.drawString(infoLines[2], 1, 16 + row * 16, 0);
          break;
        case 3:
          panelGraphics.drawString(infoLines[1], 1, 16 + row * 16, 0);
          panelGraphics.drawString(infoLines[3], 167 - panelGraphics.getFont().stringWidth(infoLines[3]) - 1, 16 + row * 16, 0);
          break;
        case 4:
          slot = 0;

          for(item = 0; item <= 6; ++item) {
            if(itemCounts[item] > 0 && item != 3) {
              // A count above 1 draws a second icon one pixel behind the first, as a stack.
              if(itemCounts[item] > 1) {
                itemSprite.draw(panelGraphics, 4 + slot * 27 + 1, 16 + row * 16, item);
              }

              itemSprite.draw(panelGraphics, 4 + slot * 27, 17 + row * 16, item);
              ++slot;
            }
          }
          break;
        case 5:
          slot = 0;

          for(item = 0; item <= 6; ++item) {
            if(itemCounts[item] > 0 && item != 3) {
              panelGraphics.drawString("" + itemCounts[item], 8 + slot * 27, row * 16 + 17, 0);
              if(row == 0) {
                if(itemCounts[item] > 1) {
                  itemSprite.draw(panelGraphics, 4 + slot * 27 + 1, 0, item);
                }

                itemSprite.draw(panelGraphics, 4 + slot * 27, 1, item);
              }

              ++slot;
            }
          }
          break;
        default:
          break;
        }
      }

      // The title bar is painted after the rows so it covers anything in the top 16 px; it uses
      // the row colour that is still set.
      panelGraphics.fillRect(0, 0, 170, 16);
      panelGraphics.setColor(255, 255, 255);
      panelGraphics.drawString(strings[45], 170 - panelGraphics.getFont().stringWidth(strings[45]) >> 1, 0, 0);
      if(menuCount > 6) {
        panelGraphics.setColor(192, 192, 255);
        panelGraphics.fillRect(167, 16, 3, 96);
        panelGraphics.setColor(64, 64, 255);
        panelGraphics.fillRect(167, 16 + menuTop * menuScrollStep, 3, 6 * menuScrollStep + menuScrollRemainder);
      }

      panelDirty = false;
    }

    drawPanelBorder(graphics, panelY, false, 7);
  }

  /**
   * Returns the index of the last threshold reached: 500 gives 1, 501 gives 2, and 3101 or more
   * gives 8. A negative score gives 0.
   */
  private static int rankIndex(int score) {
    int index = 0;

    for(int i = 0; i < 9; ++i) {
      if(score >= rankThresholds[i]) {
        index = i;
      }
    }

    return index;
  }

  /**
   * Ids not listed return false. Most checks compare energy, gold or mood against fixed
   * minimums.
   */
  private static boolean canDoAction(int action) {
    switch(action) {
    case 12:
      // Action 12 is allowed only below full energy.
      if(energy < 100) {
        return true;
      }
      break;
    case 13:
    case 20:
    case 25:
    case 37:
      if(energy >= 10) {
        return true;
      }
      break;
    case 14:
    case 21:
      if(energy >= 5) {
        return true;
      }
      break;
    case 18:
      if(energy >= 40 && hasGoldShoes) {
        return true;
      }
      break;
    case 19:
      if(energy >= 15) {
        return true;
      }
      break;
    case 22:
      if(energy >= 30) {
        return true;
      }
      break;
    case 23:
      if(hasCarbonCable && energy >= 25 && gold >= 10) {
        return true;
      }
      break;
    case 26:
      if(hasDiamondDrill && hasCarbonCable && energy >= 60) {
        return true;
      }
      break;
    case 27:
      // Item slot 3 is not an item and does not count.
      boolean hasItem = false;

      for(int item = 0; item <= 6; ++item) {
        if(itemCounts[item] > 0 && item != 3) {
          hasItem = true;
        }
      }

      if(hasItem) {
        return true;
      }
      break;
    case 28:
      if(mood >= 20) {
        return true;
      }
      break;
    case 29:
    case 48:
      if(mood >= 100) {
        return true;
      }
      break;
    case 30:
      if(mood >= 10) {
        return true;
      }
      break;
    case 32:
      if(mood >= 80) {
        return true;
      }
      break;
    case 33:
      if(gold >= 15) {
        return true;
      }
      break;
    case 34:
      if(gold >= 20) {
        return true;
      }
      break;
    case 35:
      if(gold >= 10) {
        return true;
      }
      break;
    case 36:
      if(energy >= 25 && gold >= 10) {
        return true;
      }
      break;
    case 38:
    case 42:
      if(energy >= 50 && hasBlackKey) {
        return true;
      }
      break;
    case 39:
    case 40:
    case 41:
      if(energy >= 35) {
        return true;
      }
      break;
    case 43:
      if(energy >= 20 && gold >= 5) {
        return true;
      }
      break;
    case 44:
      if(energy >= 20 && gold >= 10) {
        return true;
      }
      break;
    case 45:
      if(energy >= 25 && gold >= 5) {
        return true;
      }
      break;
    case 46:
      if(mood >= 70) {
        return true;
      }
      break;
    case 47:
      if(mood >= 40) {
        return true;
      }
    }

    return false;
  }

  /**
   * Collects the topic offsets unlocked by daysPlayed and score and returns 27 plus one of them at
   * random. With score 600 on day 10 the list is 0, 2, 3, 6, 11, 12, 20, 21 and 22, so there are 9
   * choices.
   */
  private static int pickTopicSection() {
    int count = 0;
    int[] candidates = new int[23];
    // Offset 0 is always available.
    candidates[0] = 0;
    ++count;
    if(daysPlayed > 14) {
      // count is 1 here, so candidates[1] is the next free slot.
      candidates[1] = 1;
      ++count;
    }

    if(score >= 501) {
      candidates[count] = 2;
      ++count;
    }

    if(score > 50) {
      candidates[count] = 3;
      ++count;
    }

    if(score >= 1201) {
      candidates[count] = 4;
      ++count;
    }

    if(score >= 1601) {
      candidates[count] = 5;
      ++count;
    }

    if(score >= 501) {
      candidates[count] = 6;
      ++count;
    }

    if(score >= 851) {
      candidates[count] = 7;
      ++count;
    }

    if(score >= 2551) {
      candidates[count] = 8;
      ++count;
    }

    if(score >= 2551) {
      candidates[count] = 9;
      ++count;
    }

    if(score >= 2051) {
      candidates[count] = 10;
      ++count;
    }

    if(score >= 181) {
      candidates[count] = 11;
      ++count;
    }

    if(score >= 181) {
      candidates[count] = 12;
      ++count;
    }

    if(score >= 2051) {
      candidates[count] = 13;
      ++count;
    }

    if(score >= 851) {
      candidates[count] = 14;
      ++count;
    }

    if(score >= 1201) {
      candidates[count] = 15;
      ++count;
    }

    if(score >= 1601) {
      candidates[count] = 16;
      ++count;
    }

    if(score >= 1601) {
      candidates[count] = 17;
      ++count;
    }

    if(score >= 1201) {
      candidates[count] = 18;
      ++count;
    }

    if(score >= 851) {
      candidates[count] = 19;
      ++count;
    }

    if(score >= 181) {
      candidates[count] = 20;
      ++count;
    }

    if(score >= 501) {
      candidates[count] = 21;
      ++count;
    }

    if(score >= 501) {
      candidates[count] = 22;
      ++count;
    }

    // All 23 offsets fit the array, and the result lies between 27 and 49.
    return 27 + candidates[randomBelow(count)];
  }

  /**
   * Draws the scene for currentMode and handles its input. Pause mode 0 and unlisted modes draw
   * nothing here.
   */
  private void drawScene(Graphics g) {
    // frameCounter % 6 is mapped to 0,1,2,3,2,1, a triangle wave for bobOffset.
    bobOffset = frameCounter % 6;
    int correction = 0;
    if(bobOffset == 4) {
      correction = 2;
    }

    if(bobOffset == 5) {
      correction = 4;
    }

    bobOffset -= correction;
    switch(currentMode) {
      case 1:
        drawIntro(g);
        return;
      case 2:
        // Inside the current section's sectionStarts..sectionEnds range the text page is shown, and
        // past it the screen's choice view. Screens 4, 6, 8 and 24 repeat this test.
        if(lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
          drawBackground(g);
          drawTextScroll(g, 2);
        } else {
          drawMapScene(g);
        }

        drawEnergyBar(g);
        return;
      case 3:
        drawRoomScene(g);
        drawEnergyBar(g);
        return;
      case 4:
        if(lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
          drawBackground(g);
          drawTextScroll(g, 2);
        } else {
          drawSchoolScene(g);
        }

        drawEnergyBar(g);
        return;
      case 5:
        drawShopScene(g);
        drawEnergyBar(g);
        return;
      case 6:
        if(lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
          drawBackground(g);
          drawTextScroll(g, 2);
        } else {
          drawGymScene(g);
        }

        drawEnergyBar(g);
        return;
      case 7:
        drawWorkMenu(g);
        drawEnergyBar(g);
        return;
      case 8:
        if(lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
          drawBackground(g);
          drawTextScroll(g, 2);
        } else {
          drawWisdomScene(g);
        }

        drawEnergyBar(g);
        return;
      case 9:
        drawBarScene(g);
        return;
      case 10:
        drawComputerMenu(g);
        drawEnergyBar(g);
        return;
      case 11:
        drawCareMenu(g);
        drawEnergyBar(g);
        return;
      case 12:
        drawSleepScene(g);
        drawEnergyBar(g);
        return;
      case 13:
      case 14:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 43:
      default:
        break;
      case 15:
        drawDateScene(g);
        return;
      case 16:
        drawGameOver(g);
        return;
      case 19:
        drawBrowser(g);
        return;
      case 23:
        drawDateResult(g);
        drawEnergyBar(g);
        return;
      case 24:
        if(lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
          drawBackground(g);
          drawTextScroll(g, 2);
        } else {
          drawSchoolMenu(g);
        }

        drawEnergyBar(g);
        return;
      case 25:
        finishLesson(g);
        drawEnergyBar(g);
        return;
      case 26:
        drawExamScene(g);
        drawEnergyBar(g);
        return;
      case 27:
        drawGiftMenu(g);
        // The gift menu shows the energy bar only when it was opened from scene 23 or 24.
        if(previousMode == 23 || previousMode == 24) {
          drawEnergyBar(g);
          return;
        }
        break;
      case 28:
        drawQuizScene(g);
        return;
      case 29:
        drawPhotoScene(g);
        return;
      case 38:
        drawFightScene(g);
        return;
      case 39:
        updateKidsGame(g);
        return;
      case 40:
        drawFallingScene(g);
        return;
      case 41:
        drawBoxGame(g);
        return;
      case 42:
        drawRobberyScene(g);
        drawEnergyBar(g);
        return;
      case 44:
        drawTutorScene(g);
        drawEnergyBar(g);
        return;
      case 46:
        drawBarPhotoScene(g);
        return;
      case 47:
        drawBarQuizScene(g);
        return;
      case 48:
        drawEnding(g);
        return;
      case 49:
        drawMessage(g);
        return;
      case 50:
        drawMessage(g);
        drawEnergyBar(g);
        return;

    }

  }

  /**
   * The banner overlay is drawn only on the game screen over scene image 1.
   */
  private static void drawBackground(Graphics graphics) {
    graphics.drawImage(currentImage, 0, 0, 0);
    if(currentScreen == 5 && currentImageIndex == 1) {
      graphics.drawImage(bannerImage, 75, 50, 0);
    }

  }

  private static void addScore(int amount) {
    // nextBlock is set only when the add crosses a level boundary, from the new index: 170 plus 20
    // moves index 0 to 1, giving 141. Crossing two levels at once records only the last.
    if(rankIndex(score) != rankIndex(score + amount)) {
      nextBlock = 141 + rankIndex(score + amount) - 1;
    }

    score += amount;
  }

  /**
   * Draws text in a framed white box placed above and left of (x, y) and kept on screen. Text
   * wider than 173 px is clipped, and with scrolls set it slides back and forth.
   */
  private static void drawLabel(Graphics g, int x, int y, String text, boolean scrolls) {
    int textWidth;
    int boxWidth = textWidth = font.stringWidth(text) + 2;
    boolean clipped = false;
    if(boxWidth > 173) {
      boxWidth = 173;
      clipped = true;
      if(scrolls) {
        // marquee offset runs over the hidden part of the text and back
        ++scrollTicker;
        // Text 213 px wide hides 40 px. The ticker then runs from 0 to 80: the text moves left for
        // 40 frames and back for 40.
        if(scrollTicker > 2 * (textWidth - 173)) {
          scrollTicker = 0;
        }
      }
    } else if(scrolls) {
      scrollTicker = 0;
    }

    // The box sits 4 px left of and 17 px above the point; near the top it moves 36 px down, below
    // the point.
    x -= 4;
    y -= 17;
    if(y < 1) {
      y += 36;
    }

    // The bottom is clamped to y 217, so the box's top is at most 201.
    if(y + 16 > 217) {
      y = 201;
    }

    if(x + boxWidth > 174) {
      x = 174 - boxWidth;
    }

    if(x < 1) {
      x = 1;
    }

    g.setColor(255, 255, 255);
    g.fillRect(x + 1, y + 1, boxWidth - 1, 16);
    g.setColor(211, 52, 0);
    g.drawLine(x + 1, y, x + boxWidth - 1, y);
    g.drawLine(x + 1, y + 16 + 1, x + boxWidth - 1, y + 16 + 1);
    g.drawLine(x, y + 1, x, y + 16);
    g.drawLine(x + boxWidth, y + 1, x + boxWidth, y + 16);
    if(clipped) {
      g.setClip(x + 2, y + 2, boxWidth - 3, 14);
    }

    g.setColor(0, 0, 0);
    if(scrolls) {
      if(scrollTicker < textWidth - boxWidth) {
        g.drawString(text, x + 2 - scrollTicker, y + 1, 0);
      } else {
        g.drawString(text, x + 2 - 2 * (textWidth - boxWidth) + scrollTicker, y + 1, 0);
      }
    } else {
      // Without scrolls, text that does not fit is only clipped.
      g.drawString(text, x + 2, y + 1, 0);
    }

    if(clipped) {
      g.setClip(0, 0, 176, 220);
    }

  }

  /**
   * The box width follows the text, and the frame lines close its right and bottom edges.
   */
  private static void drawStatus(Graphics graphics) {
    int width = font.stringWidth(statusText) + 2;
    graphics.setColor(223, 223, 192);
    graphics.fillRect(0, 0, width - 1, 16);
    graphics.setColor(0, 0, 0);
    graphics.drawString(statusText, 1, 0, 0);
    graphics.setColor(211, 52, 0);
    graphics.drawLine(0, 16, width - 2, 16);
    graphics.drawLine(width - 1, 0, width - 1, 15);
  }

  /**
   * Draws the gauge frame, then the fill from the level set by mood down to y 72.
   */
  private static void drawMoodMeter(Graphics g) {
    g.setClip(0, 0, 12, 72);
    g.drawImage(moodMeterImage, 0, 0, 0);
    // Integer division comes before the multiply, so the fill edge moves 3 px per 5 points:
    // mood 100 gives top 1, 50 gives 31, 0 gives 61.
    int top = 1 + (100 - mood) / 5 * 3;
    g.setClip(2, top, 8, 72 - top);
    // The horizontal offset into moodMeterImage picks the fill strip: 12 up to 20 points, 20
    // from 21 to 65, and 28 above 65.
    int offset = 12;
    if(mood > 20) {
      offset += 8;
    }

    if(mood > 65) {
      offset += 8;
    }

    g.drawImage(moodMeterImage, -offset + 2, 0, 0);
  }

    // Intro sequence: scrolling tiled background while the opening script sections play in turn.
    private static void drawIntro(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        // frameCounter only advances while wipeRadius is 16 or more. The default of 17 lets the intro
        // scroll, and the background freezes once the wipe takes wipeRadius below 16.
        if(wipeRadius >= 16)
            frameCounter++;
        // Tiles are 50 pixels wide. Starting at -(frameCounter % 50) covers the 176-pixel width with
        // five tiles and scrolls left one pixel per tick.
        for(int x = -(frameCounter % 50); x < 176; x += 50)
            g.drawImage(introTileImage, x, 0, 0);

        if(subState == 8)
        {
            // The incoming image slides in from x = wipeRadius and stops at 0. The clip is then
            // narrowed to the strip left of it, so the HUD and text drawn afterwards never cover
            // the new image.
            int slideX = wipeRadius < 0 ? 0 : wipeRadius;
            g.setClip(0, 0, 176, 220);
            g.drawImage(currentImage, slideX, 0, 0);
            g.setClip(0, 0, wipeRadius, 220);
        }
        g.drawImage(bannerImage, 82, 85, 0);
        // The text panel sits on the bottom edge: seven lines start at y 104, three lines at y
        // 168.
        int visLines = lineCount <= 7 ? lineCount : 7;
        int startY = 216 - visLines * 16;
        // subState 0 waits until frameCounter passes 37 before showing the first section.
        if(subState == 0)
        {
            if(frameCounter > 37)
            {
                sectionIndex = 0;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 1;
            }
        } else
        if(subState == 1)
        {
            drawTextScroll(g, startY);
            if(lineIndex > sectionEnds[sectionIndex])
            {
                // Tiles repeat every 50 px, so reducing modulo 50 leaves the tile position
                // unchanged while bringing the counter below 50 for the next wait.
                frameCounter %= 50;
                subState = 2;
            }
        } else
        if(subState == 2)
        {
            if(frameCounter > 37)
            {
                sectionIndex = 1;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 3;
            }
        } else
        if(subState == 3)
        {
            drawTextScroll(g, startY);
            if(lineIndex > sectionEnds[sectionIndex])
            {
                stopMusic();
                // The thread stops while the name form is shown; commandAction resumes at subState
                // 4.
                stopThread();
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(nameForm);
            }
        } else
        if(subState == 4)
        {
            if(frameCounter > 37)
            {
                sectionIndex = 2;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 5;
            }
        } else
        if(subState == 5)
        {
            drawTextScroll(g, startY);
            if(lineIndex > sectionEnds[sectionIndex])
            {
                // Section 153 becomes a titled list, and the row chosen from it becomes
                // characterType.
                sectionIndex = 153;
                lineIndex = sectionStarts[sectionIndex];
                prepareLines(true);
                subState = 6;
            }
        } else
        if(subState == 6)
        {
            if(drawMenuList(g, startY, strings[55]))
            {
                characterType = selection;
                sectionIndex = 3;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 7;
            }
        } else
        if(subState == 7)
        {
            drawTextScroll(g, startY);
            if(lineIndex > sectionEnds[sectionIndex])
            {
                // frameCounter is kept across setMode so the background continues from the same
                // scroll phase.
                int animTick2 = frameCounter;
                setMode(1, true);
                frameCounter = animTick2;
                // Wipe start. wipeRadius drops by 2 per frame until it falls below 16, reaching
                // 14 after 106 frames. It then drops by 1 and reaches -1 after 15 more frames. 226
                // is beyond the 176-pixel width, so the wipe begins fully off screen.
                wipeRadius = 226;
                subState = 8;
            }
        } else
        if(subState == 8)
            if(wipeRadius <= -1)
            {
                characterType = selection;
                resetGame(characterType);
                // Selection 3 puts the map cursor on hotspot 3.
                selection = 3;
                setMode(2, true);
                sectionIndex = 4;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                // Marks a game in progress for the continue entry before the first save.
                recordBuffer[1] = 1;
                saveGame();
                gamesStarted++;
            } else
            if(wipeRadius < 16)
                wipeRadius--;
            else
                wipeRadius -= 2;

        return;
    }

    private static void drawMapScene(Graphics g)
    {
        // Key values match the Canvas game-action constants: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
        // 8. Each direction moves to the neighbouring hotspot by screen position, and a scene with
        // no neighbour that way stays put. The key is consumed either way, so each press acts
        // once. Input is ignored while it is locked, but drawing goes on.
        if(!inputLocked && gameAction == 2)
        {
            if(selection == 3)
                selection = 5;
            else
            if(selection == 6)
                selection = 8;
            else
            if(selection == 8)
                selection = 7;
            else
            if(selection == 4)
                selection = 9;
            lockInput();
        }
        if(!inputLocked && gameAction == 5)
        {
            if(selection == 5)
                selection = 3;
            else
            if(selection == 7)
                selection = 8;
            else
            if(selection == 8)
                selection = 6;
            else
            if(selection == 9)
                selection = 4;
            lockInput();
        }
        if(!inputLocked && gameAction == 1)
        {
            if(selection == 7)
                selection = 5;
            else
            if(selection == 8)
                selection = 5;
            else
            if(selection == 6)
                selection = 3;
            else
            if(selection == 4)
                selection = 6;
            else
            if(selection == 9)
                selection = 7;
            lockInput();
        }
        if(!inputLocked && gameAction == 6)
        {
            if(selection == 7)
                selection = 9;
            else
            if(selection == 8)
                selection = 9;
            else
            if(selection == 6)
                selection = 4;
            else
            if(selection == 5)
                selection = 7;
            else
            if(selection == 3)
                selection = 6;
            lockInput();
        }
        drawBackground(g);
        drawStatus(g);
        switch(selection)
        {
        case 3:
            // The sprite shifts diagonally by bobOffset, while the tooltip stays on the
            // unshifted point.
            cursorSprite.draw(g, 150 - bobOffset, 20 + bobOffset, 0);
            drawLabel(g, 150, 20, strings[98], true);
            if(!inputLocked && gameAction == 8)
            {
                // 12 is the room hotspot the cursor starts on.
                selection = 12;
                setMode(3, true);
                lockInput();
                return;
            }
            break;

        case 4:
            cursorSprite.draw(g, 150 - bobOffset, 136 + bobOffset, 0);
            drawLabel(g, 150, 136, strings[99], true);
            if(!inputLocked && gameAction == 8)
            {
                // On days 6, 7, 13, 14 and so on, and also on day 0, section 58 plays instead
                // of screen 4.
                if(daysPlayed % 7 == 6 || daysPlayed % 7 == 0)
                {
                    sectionIndex = 58;
                    // Scene 2 shows as text any section whose range contains lineIndex, so setting
                    // it is enough to play section 58 over the map.
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else
                {
                    selection = 22;
                    setMode(4, true);
                }
                lockInput();
                return;
            }
            break;

        case 5:
            cursorSprite.draw(g, 30 - bobOffset, 24 + bobOffset, 0);
            drawLabel(g, 30, 24, strings[100], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = 33;
                setMode(5, true);
                lockInput();
                return;
            }
            break;

        case 6:
            cursorSprite.draw(g, 146 - bobOffset, 76 + bobOffset, 0);
            drawLabel(g, 146, 76, strings[101], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = 36;
                setMode(6, true);
                lockInput();
                return;
            }
            break;

        case 7:
            cursorSprite.draw(g, 12 - bobOffset, 82 + bobOffset, 0);
            drawLabel(g, 12, 82, strings[102], true);
            if(!inputLocked && gameAction == 8)
            {
                // Only days divisible by 7, day 0 included, play section 5 instead of opening
                // screen 39.
                if(daysPlayed % 7 == 0)
                {
                    sectionIndex = 5;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else
                {
                    selection = 39;
                    setMode(7, true);
                }
                lockInput();
                return;
            }
            break;

        case 8:
            cursorSprite.draw(g, 46 - bobOffset, 80 + bobOffset, 0);
            drawLabel(g, 46, 80, strings[103], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = 43;
                setMode(8, true);
                lockInput();
                return;
            }
            break;

        case 9:
            cursorSprite.draw(g, 42 - bobOffset, 144 + bobOffset, 0);
            drawLabel(g, 42, 144, strings[104], true);
            if(!inputLocked && gameAction == 8)
            {
                // Entering the bar resets the per-visit limits and starts mood at 30.
                itemGiven = false;
                talkCount = 0;
                bonusUsed = false;
                mood = 30;
                // Below the top rank, section 138 plays. At the top rank, 8 or more days of
                // neglect play 134, hasSpecialNeck plays one of 149 to 151 followed by 152, and
                // otherwise scene 9 opens with energy emptied.
                if(score < 3101)
                {
                    sectionIndex = 138;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else
                if(neglectDays >= 8)
                {
                    sectionIndex = 134;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else
                if(hasSpecialNeck)
                {
                    sectionIndex = 149 + randomBelow(3);
                    // Section 152 is queued to follow when scene 50 returns through setMode with
                    // restart set.
                    nextBlock = 152;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    // restart false keeps the text just set; scene 50 returns to this scene
                    // through previousMode.
                    setMode(50, false);
                } else
                {
                    energy = 0;
                    selection = 46;
                    for(int i = 0; i < 4; i++)
                        recentTopics[i] = 99;

                    setMode(9, true);
                }
                lockInput();
            }
            break;
        }
    }

    /**
     * Hotspot map for scenes 10 to 15. Scene 15 returns to currentMode.
     */
    private static void drawRoomScene(Graphics g)
    {
        if(!inputLocked && gameAction == 2)
        {
            if(selection == 13)
                selection = 11;
            else
            if(selection == 15)
                selection = 13;
            else
            if(selection == 14)
                selection = 12;
            else
            if(selection == 10)
                selection = 15;
            lockInput();
        }
        if(!inputLocked && gameAction == 5)
        {
            if(selection == 13)
                selection = 15;
            else
            if(selection == 11)
                selection = 13;
            else
            if(selection == 12)
                selection = 14;
            else
            if(selection == 15)
                selection = 10;
            lockInput();
        }
        if(!inputLocked && gameAction == 1)
        {
            if(selection == 12)
                selection = 11;
            else
            if(selection == 14)
                selection = 10;
            else
            if(selection == 10)
                selection = 15;
            lockInput();
        }
        if(!inputLocked && gameAction == 6)
        {
            if(selection == 10)
                selection = 14;
            else
            if(selection == 13)
                selection = 12;
            else
            if(selection == 11)
                selection = 12;
            else
            if(selection == 15)
                selection = 10;
            lockInput();
        }
        drawBackground(g);
        drawStatus(g);
        switch(selection)
        {
        case 10:
            cursorSprite.draw(g, 148 - bobOffset, 112 + bobOffset, 0);
            drawLabel(g, 148, 112, strings[105], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = 19;
                setMode(10, true);
                lockInput();
                return;
            }
            break;

        case 11:
            cursorSprite.draw(g, 37 - bobOffset, 88 + bobOffset, 0);
            drawLabel(g, 37, 88, strings[106], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = 20;
                setMode(11, true);
                lockInput();
                return;
            }
            break;

        case 12:
            // Frame 1 of the cursor marks an option that canDoAction refuses.
            cursorSprite.draw(g, 32 - bobOffset, 140 + bobOffset, canDoAction(12) ? 0 : 1);
            drawLabel(g, 32, 140, strings[107], true);
            if(!inputLocked && gameAction == 8)
            {
                if(canDoAction(12))
                {
                    setMode(12, true);
                } else
                {
                    // Section 177 plays when action 12 is refused, that is at full energy.
                    sectionIndex = 177;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                }
                lockInput();
                return;
            }
            break;

        case 13:
            cursorSprite.draw(g, 76 - bobOffset, 86 + bobOffset, canDoAction(13) ? 0 : 1);
            drawLabel(g, 76, 86, strings[108], true);
            if(!inputLocked && gameAction == 8)
            {
                if(canDoAction(13))
                {
                    // more possible outcomes as score grows
                    int choices = 1;
                    if(score > 501)
                        choices++;
                    if(score > 851)
                        choices++;
                    if(score > 1201)
                        choices++;
                    if(score > 1601)
                        choices++;
                    // choices runs from 1 to 5. For example, a score of 900 passes 501 and 851, giving 3.
                    // Energy is charged only here, so the locked fallback to 163 costs nothing.
                    sectionIndex = 6 + randomBelow(choices);
                    energy -= 10;
                } else
                {
                    // Section 163 is the refusal text that most actions share.
                    sectionIndex = 163;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(50, false);
                lockInput();
                return;
            }
            break;

        case 14:
            cursorSprite.draw(g, 154 - bobOffset, 158 + bobOffset, canDoAction(14) ? 0 : 1);
            drawLabel(g, 154, 158, strings[109], true);
            if(!inputLocked && gameAction == 8)
            {
                if(canDoAction(14))
                {
                    sectionIndex = 178;
                    energy -= 5;
                } else
                {
                    sectionIndex = 163;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(50, false);
                lockInput();
                return;
            }
            break;

        case 15:
            cursorSprite.draw(g, 116 - bobOffset, 88 + bobOffset, 0);
            drawLabel(g, 116, 88, strings[141], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = currentMode;
                setMode(2, true);
                lockInput();
                return;
            }
            break;
        }
    }

    private static void drawSchoolScene(Graphics g)
    {
        if(!inputLocked && gameAction == 2)
        {
            if(selection == 25)
                selection = 22;
            else
            if(selection == 24)
                selection = 25;
            lockInput();
        }
        if(!inputLocked && gameAction == 5)
        {
            if(selection == 22)
                selection = 25;
            else
            if(selection == 25)
                selection = 24;
            lockInput();
        }
        drawBackground(g);
        drawStatus(g);
        switch(selection)
        {
        case 22:
            cursorSprite.draw(g, 56 - bobOffset, 70 + bobOffset, canDoAction(22) ? 0 : 1);
            drawLabel(g, 56, 70, strings[113], true);
            if(!inputLocked && gameAction == 8)
            {
                if(canDoAction(22))
                {
                    // romance saturates at 127.
                    if(romance < 127)
                        romance++;
                    energy -= 30;
                    addScore(1);
                    // One of sections 135 to 137 plays.
                    sectionIndex = 135 + randomBelow(3);
                } else
                {
                    sectionIndex = 163;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(50, false);
                lockInput();
                return;
            }
            break;

        case 24:
            cursorSprite.draw(g, 156 - bobOffset, 58 + bobOffset, 0);
            drawLabel(g, 156, 58, strings[139], true);
            if(!inputLocked && gameAction == 8)
            {
                // 25 is the school menu's first hotspot.
                selection = 25;
                setMode(24, true);
                lockInput();
                return;
            }
            break;

        case 25:
            cursorSprite.draw(g, 112 - bobOffset, 62 + bobOffset, 0);
            drawLabel(g, 112, 62, strings[141], true);
            if(!inputLocked && gameAction == 8)
            {
                selection = currentMode;
                setMode(2, true);
                lockInput();
                return;
            }
            break;
        }
    }

    private static void drawSchoolMenu(Graphics g)
    {
        if(!inputLocked && gameAction == 1)
        {
            if(selection == 23)
                selection = 25;
            else
            if(selection == 26)
                selection = 23;
            else
            if(selection == 27)
                selection = 26;
            lockInput();
        }
        if(!inputLocked && gameAction == 6)
        {
            if(selection == 25)
                selection = 23;
            else
            if(selection == 23)
                selection = 26;
            else
            if(selection == 26)
                selection = 27;
            lockInput();
        }
        drawBackground(g);
        drawStatus(g);
        // Labels scroll only while their entry is selected.
        drawLabel(g, 24, 42, strings[114], selection == 25);
        drawLabel(g, 24, 66, strings[115], selection == 23);
        drawLabel(g, 24, 90, strings[116], selection == 26);
        drawLabel(g, 24, 114, strings[140], selection == 27);
        switch(selection)
        {
        case 23:
            cursorSprite.draw(g, 32 - bobOffset, 36 + bobOffset, canDoAction(23) ? 0 : 1);
            if(!inputLocked && gameAction == 8)
            {
                // neglectDays of 8 or more overrides the lock check, so section 134 plays even when
                // the option is unlocked. When locked, gold under 10 gives 164, and otherwise
                // hasCarbonCable chooses 163 over 165.
                if(!canDoAction(23) || neglectDays >= 8)
                {
                    if(neglectDays >= 8)
                        sectionIndex = 134;
                    else
                    if(gold < 10)
                        sectionIndex = 164;
                    else
                    if(hasCarbonCable)
                        sectionIndex = 163;
                    else
                        sectionIndex = 165;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                } else
                if(hasSpecialNeck)
                {
                    sectionIndex = 149 + randomBelow(3);
                    nextBlock = 152;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                } else
                {
                    // Until hasDiamondDrill is held the date plays section 26; after that a topic
                    // section is picked.
                    if(!hasDiamondDrill)
                        sectionIndex = 26;
                    else
                        sectionIndex = pickTopicSection();
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    // Scene 23 plays the date text and scores it when the text ends.
                    setMode(23, true);
                }
                lockInput();
                return;
            }
            break;

        case 25:
            cursorSprite.draw(g, 32 - bobOffset, 12 + bobOffset, canDoAction(25) ? 0 : 1);
            if(!inputLocked && gameAction == 8)
            {
                if(!canDoAction(25) || neglectDays >= 8)
                {
                    if(neglectDays >= 8)
                        sectionIndex = 134;
                    else
                        sectionIndex = 163;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                } else
                if(hasSpecialNeck)
                {
                    sectionIndex = 149 + randomBelow(3);
                    nextBlock = 152;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                } else
                {
                    if(hasCarbonCable)
                        sectionIndex = 15 + randomBelow(3);
                    else
                        sectionIndex = 14;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(25, true);
                    // hasCarbonCable also queues a follow-up section for the next day rollover.
                    if(hasCarbonCable)
                        nextBlock = 18 + randomBelow(3);
                }
                lockInput();
                return;
            }
            break;

        case 26:
            cursorSprite.draw(g, 32 - bobOffset, 60 + bobOffset, canDoAction(26) ? 0 : 1);
            if(!inputLocked && gameAction == 8)
            {
                if(canDoAction(26))
                {
                    if(hasSpecialNeck)
                    {
                        sectionIndex = 149 + randomBelow(3);
                        nextBlock = 152;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    } else
                    {
                        // The order matters. score under 1201 gives 21. On the day equal to
                        // appointmentDay, neglectDays and then scandalLevel decide. Any other day gives 22.
                        // Both neglectDays and scandalLevel grow by one each day rollover.
                        if(score < 1201)
                            sectionIndex = 21;
                        else
                        if(daysPlayed == appointmentDay)
                        {
                            if(neglectDays > 1)
                                sectionIndex = 134;
                            else
                            if(scandalLevel > 1)
                                sectionIndex = 133;
                            else
                                sectionIndex = 23;
                        } else
                        {
                            sectionIndex = 22;
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(26, true);
                    }
                } else
                {
                    // hasDiamondDrill only changes which locked message plays.
                    if(hasDiamondDrill)
                        sectionIndex = 163;
                    else
                        sectionIndex = 166;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                }
                lockInput();
                return;
            }
            break;

        case 27:
            cursorSprite.draw(g, 32 - bobOffset, 84 + bobOffset, 0);
            if(!inputLocked && gameAction == 8)
            {
                selection = currentMode;
                setMode(4, true);
                lockInput();
                return;
            }
            break;
        }
    }

    /**
     * Day transition: 0 wipes in, 1 is the black interval where the day advances, 2 wipes out and
     * picks follow-up text, 3 shows it, and 10 returns to currentMode.
     */
    private static void drawSleepScene(Graphics g)
    {
        switch(subState)
        {
        case 0:
            drawBackground(g);
            drawStatus(g);
            if(drawWipeIn(g))
            {
                frameCounter = 0;
                subState = 1;
            }
            break;

        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 220);
            // The sprite frame alternates every four frames.
            sleepSprite.draw(g, 80, 102, (frameCounter >> 2) % 2);
            // Energy refills by 4 per frame during the 24-frame night and is set to 100 at its
            // end.
            energy += 4;
            if(energy > 100)
                energy = 100;
            // The day changes once frameCounter passes 23.
            if(frameCounter > 23)
            {
                daysPlayed++;
                dayOfMonth++;
                // roll the day over at the end of each month
                if(dayOfMonth == 32 && (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) || dayOfMonth == 31 && (month == 4 || month == 6 || month == 9 || month == 11) || dayOfMonth == 29 && month == 2)
                {
                    dayOfMonth = 1;
                    if(++month > 12)
                        month = 1;
                }
                // daysPlayed is at least 1 here, so the label index stays within 67 to 73. For example,
                // daysPlayed 8 uses strings[67]. The text is the label, a space, dayOfMonth, a
                // dot, month and a dot.
                statusText = (new StringBuffer()).append(strings[67 + (daysPlayed - 1) % 7]).append(" ").append(dayOfMonth).append(".").append(month).append(".").toString();
                energy = 100;
                neglectDays++;
                scandalLevel++;
                // hasSpecialNeck can only be set from day 20 on, after hasGoldShoes, and never on the
                // appointment day, with one randomBelow(40) == 0 roll per day. Nothing here clears
                // it.
                if(daysPlayed >= 20 && hasGoldShoes && appointmentDay != daysPlayed && randomBelow(40) == 0)
                    hasSpecialNeck = true;
                // Only the first three itemTimer tick each day. When a positive count reaches 0 it
                // becomes -1, which marks it finished (distinct from an idle 0) so it cannot pay
                // out again. It also grants one of the matching item and queues section 131,
                // replacing any section already queued.
                for(int i = 0; i < 3; i++)
                    if(itemTimer[i] > 0)
                    {
                        itemTimer[i]--;
                        if(itemTimer[i] == 0)
                        {
                            itemTimer[i] = -1;
                            itemCounts[i]++;
                            nextBlock = 131;
                        }
                    }

                // itemTimer[3] does not count down; it is cleared once daysPlayed passes appointmentDay.
                if(itemTimer[3] > 0 && daysPlayed > appointmentDay)
                    itemTimer[3] = 0;
                subState = 2;
                // Saves every seventh day, after all of the day's updates, so the save holds the
                // new date and counters.
                if(daysPlayed % 7 == 0)
                    saveGame();
            }
            break;

        case 2:
            drawBackground(g);
            drawStatus(g);
            if(drawWipeOut(g))
            {
                // Priority order: the 1.1 date plays music 3 and section 162, then the appointmentDay
                // day plays 69, then any queued section. In the first two cases nextBlock is
                // left untouched and stays queued for a later rollover.
                if(dayOfMonth == 1 && month == 1)
                {
                    playMusic(3);
                    sectionIndex = 162;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    // Scene 16 shows the end text and then returns to the menu.
                    setMode(16, true);
                    lockInput();
                } else
                if(appointmentDay == daysPlayed)
                {
                    sectionIndex = 69;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 3;
                } else
                if(nextBlock > 0)
                {
                    sectionIndex = nextBlock;
                    nextBlock = 0;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 3;
                } else
                {
                    // With nothing to show, the scene goes straight back to the room.
                    subState = 10;
                }
                lockInput();
            }
            break;

        case 3:
            drawBackground(g);
            drawStatus(g);
            drawTextScroll(g, 2);
            if(lineIndex > sectionEnds[sectionIndex])
                subState = 10;
            break;

        case 10:
            // currentMode is 12 here, so the room cursor lands on hotspot 12, which opened this
            // scene.
            selection = currentMode;
            setMode(3, true);
            lockInput();
            break;
        }
    }

    // Horizontal menu: two actions and a back option
    private static void drawCareMenu(Graphics g){
      if (!inputLocked && gameAction==LEFT){
        // Focus moves only between scenes 20 and 22 and does not wrap; the UP and DOWN handling in
        // drawComputerMenu works the same way over 18 to 20.
        if (selection==21) selection=20;
        else if (selection==22) selection=21;
        lockInput();
      }
      if (!inputLocked && gameAction==RIGHT){
        if (selection==20) selection=21;
        else if (selection==21) selection=22;
        lockInput();
      }

      drawBackground(g);

      switch (selection){
        case 20:
          cursorSprite.draw(g,46-bobOffset,72+bobOffset,canDoAction(20)?0:1);
          drawLabel(g,46,72,strings[129],true);
          if (!inputLocked && gameAction==FIRE){
            if (canDoAction(20)){
              // Care action 20 resets neglectDays, and action 21 resets scandalLevel.
              neglectDays=0;
              energy-=10;
              sectionIndex=170;
            } else sectionIndex=163;

            lineIndex=sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
            setMode(50,false);
            lockInput(); return;
          }
        break;
        case 21:
          cursorSprite.draw(g,114-bobOffset,72+bobOffset,canDoAction(21)?0:1);
          drawLabel(g,114,72,strings[130],true);
          if (!inputLocked && gameAction==FIRE){
            if (canDoAction(21)){
              scandalLevel=0;
              energy-=5;
              sectionIndex=171;
            } else sectionIndex=163;

            lineIndex=sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
            setMode(50,false);
            lockInput(); return;
          }
        break;
        case 22:
          cursorSprite.draw(g,168-bobOffset,72+bobOffset,0);
          drawLabel(g,168,72,strings[140],true);
          if (!inputLocked && gameAction==FIRE){
            selection=currentMode;
            setMode(3,true);
            lockInput();
          }
        break;
        default:
        break;
      }
    }

    private static void drawComputerMenu(Graphics g){
      if (!inputLocked && gameAction==UP){
        if (selection==19) selection=18;
        else if (selection==20) selection=19;
        lockInput();
      }
      if (!inputLocked && gameAction==DOWN){
        if (selection==18) selection=19;
        else if (selection==19) selection=20;
        lockInput();
      }

      drawBackground(g);
      drawStatus(g);

      drawLabel(g,24,42,strings[127],selection==18);
      drawLabel(g,24,74,strings[128],selection==19);
      drawLabel(g,24,106,strings[140],selection==20);

      switch (selection){
        case 18:
          cursorSprite.draw(g,32-bobOffset,12+bobOffset,canDoAction(18)?0:1);
          if (!inputLocked && gameAction==FIRE){
            if (canDoAction(18)){
              // When randomBelow(2) returns 0, section 11 follows whatever hasSpecialNeck is; the 40 energy
              // cost applies to every unlocked path.
              if (randomBelow(2)==0) sectionIndex=11;
              else if (hasSpecialNeck){ sectionIndex=13; hasBlackKey=true; }
              else sectionIndex=12;
              energy-=40;
            } else if (!hasGoldShoes) sectionIndex=168;
            else sectionIndex=163;

            lineIndex=sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
            setMode(50,false);
            lockInput(); return;
          }
        break;
        case 19:
          cursorSprite.draw(g,32-bobOffset,44+bobOffset,canDoAction(19)?0:1);
          if (!inputLocked && gameAction==FIRE){
            if (canDoAction(19)){
              selection=0;
              // The browser starts at lineIndex 0 with a blank page and a fresh address.
              lineIndex=0;
              urlText="http://"; showText(" "); setMode(19,true);
            } else {
              sectionIndex=163;
              lineIndex=sectionStarts[sectionIndex];
              showText(sentences[lineIndex]);
              setMode(50,false);
            }
            lockInput(); return;
          }
        break;
        case 20:
          cursorSprite.draw(g,32-bobOffset,76+bobOffset,0);
          if (!inputLocked && gameAction==FIRE){
            selection=currentMode;
            setMode(3,true);
            lockInput();
          }
        break;
        default:
        break;
      }
    }

    private static void finishLesson(Graphics g){
      drawBackground(g);
      drawTextScroll(g,2);
      if (lineIndex>sectionEnds[sectionIndex]){
        // The first lesson gives a flat 5 points and sets hasCarbonCable.
        if (!hasCarbonCable){
          addScore(5);
          hasCarbonCable=true;
        } else {
          // Score grows with itemCounts[3] and shrinks by an eighth of neglectDays+scandalLevel, never
          // below 1: itemCounts[3]=2 with a sum of 20 gives 3+4-2 = 5.
          int points=3+itemCounts[3]*2-((neglectDays+scandalLevel)>>3);
          if (points<1) points=1;
          addScore(points);
        }

        // Every lesson costs 10 energy once its text ends.
        energy-=10;

        selection=currentMode;
        setMode(24,true);
      }
    }

    private static void drawExamScene(Graphics g){
      drawBackground(g);
      switch (subState){
        case 0:
          drawTextScroll(g,2);
          if (lineIndex>sectionEnds[sectionIndex]){
            // Sections 21 and 22 end the exam with 1 or 5 points.
            if (sectionIndex==21){
              energy-=60;
              subState=10;
              addScore(1);
              return;
            }
            if (sectionIndex==22){
              energy-=60;
              subState=10;
              addScore(5);
              return;
            }
            // Sections 133 and 134 end without a cost; section 23 leads on to 24 or 25.
            if (sectionIndex!=133 && sectionIndex!=134){
              energy-=60;

              // Section 24 follows only when randomBelow(10) returns 0; section 25 is the usual
              // branch.
              if (randomBelow(10)==0) sectionIndex=24; else sectionIndex=25;

              // The paid site 4 offer is used up.
              itemTimer[3]=0;

              lineIndex=sectionStarts[sectionIndex];
              showText(sentences[lineIndex]);
              subState=1;
              return;
            }
            subState=10;
            return;
          }
        break;
        case 1:
          drawTextScroll(g,2);
          if (lineIndex>sectionEnds[sectionIndex]){
            if (sectionIndex==25){
              itemGiven=false;
              talkCount=0;
              bonusUsed=false;
              complimentCount=0;
              drinkCount=0;
              dateBonusUsed=false;
              mood=0;

              // Section 25 resets the session state and fills all four recentTopics slots with 99 before
              // screen 15.
              selection=27;

              for (int i=0; i<4; i++)
                recentTopics[i]=99;
              setMode(15,true);
              return;
            }
            subState=10;
            // Section 24 gives 20 points per level of itemCounts[3].
            addScore(itemCounts[3]*20);
            return;
          }
        break;
        case 10:
          selection=currentMode;
          setMode(24,true);
        break;
        default:
        break;
      }
    }

    private static void drawDateResult(Graphics g){
      drawBackground(g);
      drawTextScroll(g,2);
      if (lineIndex>sectionEnds[sectionIndex]){
        // Every completion costs 25 energy and 10 gold, whichever section ran.
        energy-=25;
        gold-=10;

        int points;
        if (sectionIndex==26){
          points=5;
        } else {
          if (sectionIndex==28) hasGoldShoes=true;
          // Same form with larger weights: itemCounts[3]=1 with a sum of 16 gives 10+5-2 = 13, with a
          // floor of 1.
          points=10+itemCounts[3]*5-((neglectDays+scandalLevel)>>3);
          if (points<1) points=1;
        }
        addScore(points);

        // The first completed date grants hasDiamondDrill and returns to scene 24.
        if (!hasDiamondDrill){
          hasDiamondDrill=true;
          selection=currentMode;
          setMode(24,true);
          return;
        }
        // With no item to give, section 70 plays and scene 50 then returns to scene 24.
        if (!canDoAction(27)){
          sectionIndex=70;
          lineIndex=sectionStarts[sectionIndex];
          showText(sentences[lineIndex]);
          setMode(50,false);
          selection=23;
          previousMode=24;
          return;
        }
        // Otherwise the gift menu opens on its back entry, slot 7.
        selection=7;
        setMode(27,false);
      }
    }

    // Item selection bar; slot 7 is the back entry, item 3 is never selectable
    private static void drawGiftMenu(Graphics g){
      drawBackground(g);
      if (!inputLocked && gameAction==RIGHT){
        selection++;
        if (selection>7) selection=0;
        // Skips empty slots and slot 3, wrapping through 0 to 7; slot 7 always ends the search.
        while (selection!=7 && (itemCounts[selection]==0 || selection==3)){
          selection++;
          if (selection>7) selection=0;
        }
        lockInput();
      }
      if (!inputLocked && gameAction==LEFT){
        selection--;
        if (selection<0) selection=7;
        while (selection!=7 && (itemCounts[selection]==0 || selection==3)){
          selection--;
          if (selection<0) selection=7;
        }
        lockInput();
      }

      drawLabel(g,1,18,strings[34],false);

      int col=0;
      for (int i=0; i<=6; i++){
        if (itemCounts[i]>0 && i!=3){
          if (itemCounts[i]>1) itemSprite.draw(g,3+col*26,23,i);
          itemSprite.draw(g,2+col*26,24,i);
          if (selection==i){
            cursorSprite.draw(g,8+col*26-bobOffset,10+bobOffset,0);
            drawLabel(g,col*26,58,strings[91+i],false);
          }
          col++;
        }
      }
      // The back entry uses icon frame 3.
      itemSprite.draw(g,2+col*26,24,3);
      if (selection==7){
        cursorSprite.draw(g,8+col*26-bobOffset,10+bobOffset,0);
        drawLabel(g,col*26,58,strings[4],false);
      }

      // previousMode names the caller: 23 is the date result, 15 the date, 9 the bar.
      if (previousMode==23){
        if (!inputLocked && gameAction==FIRE && selection==7){
          lockInput();
          selection=23;
          setMode(24,true);
        }
        if (!inputLocked && gameAction==FIRE && selection!=7){
          itemCounts[selection]--;
          lockInput();
          // A gift after the date scores its itemPrices entry.
          addScore(itemPrices[selection]);
          sectionIndex=67+randomBelow(2);
          lineIndex=sectionStarts[sectionIndex];
          showText(sentences[lineIndex]);
          setMode(50,false);
          previousMode=24;
          selection=23;
          return;
        }
      } else if (previousMode==15){
        if (!inputLocked && gameAction==FIRE && selection==7){
          lockInput();
          selection=27;
          setMode(15,true);
        }
        if (!inputLocked && gameAction==FIRE && selection!=7){
          lockInput();
          if (selection>=0 && selection<=2){
            if (itemGiven){
              sectionIndex=73;
            } else {
              // Items 0 to 2 raise mood by a quarter of their price: 10, 15 or 20.
              mood+=itemPrices[selection]>>2;
              if (mood>100) mood=100;
              itemGiven=true;
              itemCounts[selection]--;
              sectionIndex=71;
            }
          } else {
            // Items 4 to 6 lower mood and are not used up.
            mood-=5;
            if (mood<0) mood=0;
            sectionIndex=72;
          }
          lineIndex=sectionStarts[sectionIndex];
          showText(sentences[lineIndex]);
          setMode(49,false);
          previousMode=15;
          selection=27;
          return;
        }
      } else if (previousMode==9){
        if (!inputLocked && gameAction==FIRE && selection==7){
          lockInput();
          selection=27;
          setMode(9,true);
        }
        if (!inputLocked && gameAction==FIRE && selection!=7){
          lockInput();
          if (selection>=0 && selection<=2){
            if (itemGiven){
              sectionIndex=73;
            } else {
              // In the bar a gift raises mood by a flat 10.
              mood+=10;
              if (mood>100) mood=100;
              itemGiven=true;
              itemCounts[selection]--;
              sectionIndex=71;
            }
          } else {
            mood-=10;
            if (mood<0) mood=0;
            sectionIndex=72;
          }
          lineIndex=sectionStarts[sectionIndex];
          showText(sentences[lineIndex]);
          setMode(49,false);
          previousMode=9;
          selection=27;
        }
      }
    }

    // Browser screen: address bar, bookmark list, scrollable page text and ordering
    private static void drawBrowser(Graphics g){
      if (historyOpen){
        if (!inputLocked && gameAction==UP && historySelection>0){
          historySelection--;
          lockInput();
        }
        // DOWN only advances onto a non-zero slot and never past index 4, so historySelection always
        // points at a row the loop below draws.
        if (!inputLocked && gameAction==DOWN && historySelection<4 && recordBuffer[70+historySelection+1]!=0){
          historySelection++;
          lockInput();
        }
      } else {
        if (!inputLocked && gameAction==UP && scrollOffset>0){
          scrollOffset--;
          panelDirty=true;
          lockInput();
        }
        // scrollOffset never exceeds lineCount-10, which keeps i+scrollOffset below lineCount
        // while at most ten lines are visible.
        if (!inputLocked && gameAction==DOWN && scrollOffset<lineCount-10){
          scrollOffset++;
          panelDirty=true;
          lockInput();
        }
      }

      // left soft key leaves the page unless an order is pending
      if (!inputLocked && !historyOpen && (subState<2 || subState>5) && lastKey==-6){
        // subState 10 leaves the browser on the next switch pass.
        subState=10;
        lockInput();
      }
      if (!inputLocked && historyOpen && lastKey==-6){
        historyOpen=false;
        lockInput();
      }

      switch (subState){
        case 2:
        case 3:
        case 4:
          if (!historyOpen && !inputLocked && lastKey==-6){
            // Substates 2, 3 and 4 map to orderCosts[0..2] and itemTimer[0..2]; a paid order is set to 2
            // plus randomBelow(2), and stays non-zero until something else clears it.
            if (gold>=orderCosts[subState-2]){
              gold-=orderCosts[subState-2];
              // The order arrives after 2 or 3 nights.
              itemTimer[subState-2]=2+randomBelow(2);
              showText(strings[28]);
            } else {
              showText(strings[30]);
            }
            lockInput();
            // Either way the page returns to plain reading.
            subState=1;
          }
        break;
        case 5:
          if (!historyOpen && !inputLocked && lastKey==-6){
            lockInput();
            subState=1;
            // itemCounts[3] must stay within 0..4 here, because it indexes bribeCosts and picks
            // strings[23+itemCounts[3]].
            if (gold>=bribeCosts[itemCounts[3]]){
              gold-=bribeCosts[itemCounts[3]];
              // itemTimer[3] at 1 marks the site 4 offer as paid.
              itemTimer[3]=1;
              showText(strings[28]);
              // This break leaves the switch, so appointmentDay is cleared only when the upgrade
              // cannot be paid for.
              break;
            }
            appointmentDay=0;
            showText(strings[30]);
          }
        break;
        case 10:
          // Each exit through subState 10 costs 15 energy before returning to currentMode.
          energy-=15;
          selection=currentMode;
          setMode(10,true);
        break;
        default:
        break;
      }

      drawBackground(g);
      g.setColor(255,255,255);
      g.fillRect(3,16,169,17);

      if (!inputLocked && !historyOpen && gameAction==FIRE){
        lockInput();
        // With no saved site, the address form opens directly.
        if (recordBuffer[71]==0){
          stopMusic();
          stopThread();
          Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(urlForm);
        } else {
          historyOpen=true;
          historySelection=0;
        }
      }
      if (!inputLocked && historyOpen && gameAction==FIRE){
        historyOpen=false;
        lockInput();
        if (historySelection==0){
          stopMusic();
          stopThread();
          Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(urlForm);
        } else {
          String text="";
          // Each saved site gives the same page and order step as typing its address.
          if (recordBuffer[70+historySelection]==1){
            String site=strings[12];
            if (itemTimer[0]>0){
              text=site+" "+strings[28];
              subState=1;
            } else {
              text=site+" "+strings[13];
              selection=2;
              subState=2;
            }
          } else if (recordBuffer[70+historySelection]==2){
            String site=strings[15];
            if (itemTimer[1]>0){
              text=site+" "+strings[28];
              subState=1;
            } else {
              text=site+" "+strings[16];
              selection=2;
              subState=3;
            }
          } else if (recordBuffer[70+historySelection]==3){
            String site=strings[18];
            if (itemTimer[2]>0){
              text=site+" "+strings[28];
              subState=1;
            } else {
              text=site+" "+strings[19];
              selection=2;
              subState=4;
            }
          } else if (recordBuffer[70+historySelection]==4){
            String site=strings[21];
            if (itemTimer[3]>0){
              text=site+" "+strings[23+itemCounts[3]]+". "+strings[29];
              subState=1;
            } else {
              // delivery a week ahead, moved off the weekend
              appointmentDay=daysPlayed+7;
              if (daysPlayed%7==6) appointmentDay--;
              else if (daysPlayed%7==0) appointmentDay-=2;
              text=site+" "+strings[23+itemCounts[3]]+". "+strings[22];
              selection=2;
              subState=5;
            }
          }
          showText(text);
        }
      }

      // The page text is drawn into panelImage only when panelDirty is set, which scrolling does;
      // other frames reuse the cached image.
      if (panelDirty){
        clearPanel();
        panelGraphics.setColor(0,0,0);
        for (int i=0; i<visibleLines; i++)
          panelGraphics.drawString(wrappedLines[i+scrollOffset],1,i*16,0);
        if (lineCount>10){
          panelGraphics.setColor(192,192,255);
          panelGraphics.fillRect(167,0,3,160);
          panelGraphics.setColor(64,64,255);
          // The thumb starts at scrollOffset*lineStep and is ten steps tall plus
          // lineRemainder.
          panelGraphics.fillRect(167,scrollOffset*lineStep,3,10*lineStep+lineRemainder);
        }
        panelDirty=false;
      }

      g.drawImage(panelImage,3,38,0);
      g.setColor(0,0,0);
      g.drawRect(3,16,169,17);

      if (historyOpen){
        int i;
        // && binds tighter than ||, so row 0 (the typed-address entry) is always drawn even when
        // recordBuffer[70] is 0; later rows stop at the first zero slot, and at most five rows appear.
        for (i=0; i<5 && recordBuffer[70+i]!=0 || i==0; i++){
          if (i==historySelection) g.setColor(196,196,196);
          else g.setColor(255,255,255);
          g.fillRect(3,17+i*16,169,17);
          g.setColor(0,0,0);
          if (i==0) g.drawString("http://",6,17+i*16,0);
          else if (recordBuffer[70+i]==1) g.drawString(strings[11],6,17+i*16,0);
          else if (recordBuffer[70+i]==2) g.drawString(strings[14],6,17+i*16,0);
          else if (recordBuffer[70+i]==3) g.drawString(strings[17],6,17+i*16,0);
          else if (recordBuffer[70+i]==4) g.drawString(strings[20],6,17+i*16,0);
        }
        g.drawRect(3,16,169,1+i*16);
      } else {
        // The address blinks: two frames dark, two frames grey.
        if (frameCounter%4<2) g.setColor(0,0,0); else g.setColor(160,160,160);
        g.drawString(urlText,6,17,0);
      }

      g.setColor(0,0,0);
      if (!historyOpen && subState>=2 && subState<=5){
        // right soft key cancels the pending order
        if (!inputLocked && lastKey==-7){
          lockInput();
          // Cancelling also drops the planned appointment day.
          appointmentDay=0;
          selection=0;
          subState=1;
          showText(strings[31]);
        }
        // Soft key labels for confirm and cancel while an order is pending.
        g.drawString(strings[32],2,203,0);
        g.drawString(strings[33],175-font.stringWidth(strings[33]),203,0);
        return;
      }
      g.drawString(strings[4],2,203,0);
    }

    /**
     * Shop: each of the three purchases adds one of items 4, 5 and 6 for 15, 20 or 10 gold.
     */
    private static void drawShopScene(Graphics graphics) {
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 34) {
                selection = 33;
            } else if (selection == 35) {
                selection = 36;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 33) {
                selection = 34;
            } else if (selection == 36) {
                selection = 35;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == UP) {
            if (selection == 36) {
                selection = 33;
            } else if (selection == 35) {
                selection = 34;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == DOWN) {
            if (selection == 34) {
                selection = 35;
            } else if (selection == 33) {
                selection = 36;
            }
            lockInput();
        }
        drawBackground(graphics);
        drawStatus(graphics);
        switch (selection) {
            case 33:
                cursorSprite.draw(graphics, 14 - bobOffset, 84 + bobOffset, canDoAction(33) ? 0 : 1);
                drawLabel(graphics, 14, 84, strings[110], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(33)) {
                        gold -= 15;
                        itemCounts[4]++;
                        sectionIndex = 50;
                    } else {
                        sectionIndex = 164;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 34:
                cursorSprite.draw(graphics, 132 - bobOffset, 66 + bobOffset, canDoAction(34) ? 0 : 1);
                drawLabel(graphics, 132, 66, strings[111], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(34)) {
                        gold -= 20;
                        itemCounts[5]++;
                        sectionIndex = 51;
                    } else {
                        sectionIndex = 164;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 35:
                cursorSprite.draw(graphics, 146 - bobOffset, 148 + bobOffset, canDoAction(35) ? 0 : 1);
                drawLabel(graphics, 146, 148, strings[112], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(35)) {
                        gold -= 10;
                        itemCounts[6]++;
                        sectionIndex = 52;
                    } else {
                        sectionIndex = 164;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 36:
                cursorSprite.draw(graphics, 4 - bobOffset, 174 + bobOffset, 0);
                drawLabel(graphics, 4, 174, strings[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    // Restoring currentMode makes the next screen open on its default entry.
                    selection = currentMode;
                    setMode(2, true);
                    lockInput();
                }
                break;
            default:
                break;
        }
    }

    private static void drawWisdomScene(Graphics graphics) {
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 44) {
                selection = 43;
            } else if (selection == 43) {
                selection = 46;
            } else if (selection == 46) {
                selection = 45;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 45) {
                selection = 46;
            } else if (selection == 46) {
                selection = 43;
            } else if (selection == 43) {
                selection = 44;
            }
            lockInput();
        }
        drawBackground(graphics);
        drawStatus(graphics);
        switch (selection) {
            case 43:
                cursorSprite.draw(graphics, 128 - bobOffset, 88 + bobOffset, canDoAction(43) ? 0 : 1);
                drawLabel(graphics, 128, 88, strings[117], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(43)) {
                        sectionIndex = 53;
                        gold -= 5;
                        energy -= 20;
                        if (wisdom < 127) {
                            wisdom++;
                        }
                        addScore(1);
                    } else if (gold < 5) {
                        sectionIndex = 164;
                    } else {
                        sectionIndex = 163;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 44:
                cursorSprite.draw(graphics, 164 - bobOffset, 88 + bobOffset, canDoAction(44) ? 0 : 1);
                drawLabel(graphics, 164, 88, strings[118], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(44)) {
                        sectionIndex = 54;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        // Scene 44 plays section 54 and then settles its outcome at random.
                        setMode(44, true);
                    } else {
                        if (gold < 10) {
                            sectionIndex = 164;
                        } else {
                            sectionIndex = 163;
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 45:
                cursorSprite.draw(graphics, 28 - bobOffset, 84 + bobOffset, canDoAction(45) ? 0 : 1);
                drawLabel(graphics, 28, 84, strings[119], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(45)) {
                        sectionIndex = 56 + randomBelow(2);
                        gold -= 5;
                        energy -= 25;
                        addScore(1);
                        // Section 56 returns 15 gold, a net gain of 10.
                        if (sectionIndex == 56) {
                            gold += 15;
                        }
                    } else if (gold < 5) {
                        sectionIndex = 164;
                    } else {
                        sectionIndex = 163;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 46:
                cursorSprite.draw(graphics, 104 - bobOffset, 86 + bobOffset, 0);
                drawLabel(graphics, 104, 86, strings[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    selection = currentMode;
                    setMode(2, true);
                    lockInput();
                }
                break;
            default:
                break;
        }
    }

    private static void drawTutorScene(Graphics graphics) {
        drawBackground(graphics);
        switch (subState) {
            case 0:
                drawTextScroll(graphics, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    // On this branch the gamble settles at once: it costs 10 gold and 20 energy,
                    // adds 3 wisdom capped at 127 and advances two hours.
                    if (randomBelow(2) == 0) {
                        gold -= 10;
                        energy -= 20;
                        wisdom += 3;
                        if (wisdom > 127) {
                            wisdom = 127;
                        }
                        addScore(2);
                        selection = currentMode;
                        setMode(8, true);
                        return;
                    }
                    // The other half plays section 55 and then the losing branch.
                    sectionIndex = 55;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawTextScroll(graphics, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    // The losing branch costs 10 more gold and empties energy. After switching to
                    // screen 3 and then 12, it resets the clock to 17, the value wipeRadius starts with.
                    gold -= 10;
                    energy = 0;
                    // setMode has no image for scene 12, so switching to 3 first loads the room
                    // background and date line that the sleep scene draws.
                    setMode(3, false);
                    setMode(12, true);
                    frameCounter = 0;
                    // Starting at subState 1 skips the wipe-in and goes straight to the night.
                    // wipeRadius 17 then gives the wipe-out 18 frames.
                    subState = 1;
                    wipeRadius = 17;
                }
                break;
            default:
                break;
        }
    }

    private static void drawGymScene(Graphics graphics) {
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 37) {
                selection = 36;
            } else if (selection == 36) {
                selection = 38;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 38) {
                selection = 36;
            } else if (selection == 36) {
                selection = 37;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == UP) {
            if (selection == 39) {
                selection = 36;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == DOWN) {
            if (selection == 38) {
                selection = 39;
            } else if (selection == 36) {
                selection = 39;
            } else if (selection == 37) {
                selection = 39;
            }
            lockInput();
        }
        drawBackground(graphics);
        drawStatus(graphics);
        switch (selection) {
            case 36:
                cursorSprite.draw(graphics, 118 - bobOffset, 104 + bobOffset, canDoAction(36) ? 0 : 1);
                drawLabel(graphics, 118, 104, strings[120], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(36)) {
                        energy -= 25;
                        gold -= 10;
                        if (power < 127) {
                            power++;
                        }
                        addScore(1);
                        sectionIndex = 59;
                    } else if (gold < 10) {
                        sectionIndex = 164;
                    } else {
                        sectionIndex = 163;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 37:
                cursorSprite.draw(graphics, 160 - bobOffset, 114 + bobOffset, canDoAction(37) ? 0 : 1);
                drawLabel(graphics, 160, 114, strings[121], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(37)) {
                        energy -= 10;
                        sectionIndex = 60;
                    } else {
                        sectionIndex = 163;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                    lockInput();
                    return;
                }
                break;
            case 38:
                cursorSprite.draw(graphics, 56 - bobOffset, 92 + bobOffset, canDoAction(38) ? 0 : 1);
                drawLabel(graphics, 56, 92, strings[122], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(38)) {
                        sectionIndex = 61;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(38, true);
                    } else {
                        if (!hasBlackKey) {
                            sectionIndex = 167;
                        } else {
                            sectionIndex = 163;
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 39:
                cursorSprite.draw(graphics, 78 - bobOffset, 180 + bobOffset, 0);
                drawLabel(graphics, 78, 180, strings[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    selection = currentMode;
                    setMode(2, true);
                    lockInput();
                }
                break;
            default:
                break;
        }
    }

    private static void drawFightScene(Graphics graphics) {
        drawBackground(graphics);
        switch (subState) {
            case 0:
                drawTextScroll(graphics, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    // higher power lowers the chance of losing the items
                    if (power > 119 || randomBelow(60 - (power >> 1)) < 10) {
                        sectionIndex = 62;
                        hasSpecialNeck = false;
                        hasBlackKey = false;
                    } else {
                        sectionIndex = 63;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawTextScroll(graphics, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    // Both outcomes cost 50 energy.
                    energy -= 50;
                    selection = currentMode;
                    setMode(6, true);
                }
                break;
            default:
                break;
        }
    }

    private static void drawWorkMenu(Graphics graphics) {
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 41) {
                selection = 40;
            } else if (selection == 39) {
                selection = 42;
            } else if (selection == 40) {
                selection = 43;
            } else if (selection == 42) {
                selection = 43;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 43) {
                selection = 40;
            } else if (selection == 40) {
                selection = 41;
            } else if (selection == 42) {
                selection = 39;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == UP) {
            if (selection == 43) {
                selection = 40;
            } else if (selection == 42) {
                selection = 40;
            } else if (selection == 39) {
                selection = 41;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == DOWN) {
            if (selection == 43) {
                selection = 42;
            } else if (selection == 41) {
                selection = 39;
            } else if (selection == 40) {
                selection = 42;
            }
            lockInput();
        }
        drawBackground(graphics);
        drawStatus(graphics);
        switch (selection) {
            case 39:
                cursorSprite.draw(graphics, 136 - bobOffset, 132 + bobOffset, canDoAction(39) ? 0 : 1);
                drawLabel(graphics, 136, 132, strings[123], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(39)) {
                        setMode(39, true);
                        sectionIndex = 174;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        // startKidsJob stops the music and loads this game's sprites.
                        startKidsJob();
                    } else {
                        sectionIndex = 163;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 40:
                cursorSprite.draw(graphics, 68 - bobOffset, 64 + bobOffset, canDoAction(40) ? 0 : 1);
                drawLabel(graphics, 68, 64, strings[124], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(40)) {
                        setMode(40, true);
                        sectionIndex = 175;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        startCoinJob();
                    } else {
                        sectionIndex = 163;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 41:
                cursorSprite.draw(graphics, 124 - bobOffset, 64 + bobOffset, canDoAction(41) ? 0 : 1);
                drawLabel(graphics, 124, 64, strings[125], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(41)) {
                        setMode(41, true);
                        sectionIndex = 176;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        startBoxJob();
                    } else {
                        sectionIndex = 163;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 42:
                cursorSprite.draw(graphics, 64 - bobOffset, 124 + bobOffset, canDoAction(42) ? 0 : 1);
                drawLabel(graphics, 64, 124, strings[126], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (canDoAction(42)) {
                        sectionIndex = 64;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(42, true);
                    } else {
                        if (!hasBlackKey) {
                            sectionIndex = 167;
                        } else {
                            sectionIndex = 163;
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 43:
                cursorSprite.draw(graphics, 26 - bobOffset, 90 + bobOffset, 0);
                drawLabel(graphics, 26, 90, strings[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    selection = currentMode;
                    setMode(2, true);
                    lockInput();
                }
                break;
            default:
                break;
        }
    }

    private static void startKidsJob() {
        stopMusic();
        playerState = 3;
        minigameState = 100;
        // A higher romance shortens each round: romance 0 gives 12 ticks and romance 100 gives 800 / 80
        // = 10. Integer division hides small changes, so romance 10 still gives 980 / 80 = 12.
        timerUnit = (1000 - romance * 2) / 80;
        timeLeft = timerUnit + 6;
        fadeLevel = timerUnit - 5;
        // -1 means no target, no next target and no highlighted kid.
        cooldowns2[0] = -1;
        cooldowns2[1] = -1;
        cooldowns2[2] = -1;
        // All minigame images are dropped before this game's images are loaded.
        numberSprite = null;
        kidsSprite = null;
        coinSprite = null;
        mugImage = null;
        boxerSprite = null;
        opponentSprite = null;
        System.gc();
        kidsSprite = new Sprite("/deti.png", 32, 60);
        numberSprite = new Sprite("/1.png", 25, 30);
    }

    private static void updateKidsGame(Graphics graphics) {
        graphics.setColor(167, 197, 160);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(144, 176, 140);
        graphics.fillRect(16, 16, 144, 204);
        graphics.setColor(167, 197, 160);
        graphics.fillRect(32, 32, 112, 188);
        graphics.setColor(81, 125, 72);
        graphics.fillRect(0, 162, 176, 58);
        // 100 rounds means the game has not been started yet
        if (minigameState == 100) {
            graphics.setColor(0, 0, 0);
            if (lineIndex < sectionStarts[sectionIndex] || lineIndex > sectionEnds[sectionIndex]) {
                graphics.drawString(strings[LABEL_PROMPT], SCREEN_WIDTH - font.stringWidth(strings[LABEL_PROMPT]) >> 1, 39, 0);
                if (!inputLocked && gameAction == FIRE) {
                    // This replaces the 100 sentinel and starts play. Higher romance adds rounds,
                    // e.g. romance 30 gives 10 + 5 = 15.
                    minigameState = 10 + romance / 6;
                    cooldowns2[0] = randomBelow(3);
                    cooldowns2[1] = randomBelow(2);
                    if (cooldowns2[1] == cooldowns2[0]) {
                        cooldowns2[1] = 2;
                    }
                }
            }
        } else if (minigameState > 0) {
            // A round ends when the timer reaches 0 or key 1, 2 or 3 is pressed.
            if (timeLeft == 0 || !inputLocked && (lastKey == KEY_NUM1 || lastKey == KEY_NUM2 || lastKey == KEY_NUM3)) {
                minigameState--;
                // A hit needs time left and a key matching the target: key 1 for kid 0, key 2 for
                // kid 1, key 3 for kid 2.
                if (timeLeft != 0 && (inputLocked || lastKey != KEY_NUM1 || cooldowns2[0] == 0)
                        && (inputLocked || lastKey != KEY_NUM2 || cooldowns2[0] == 1)
                        && (inputLocked || lastKey != KEY_NUM3 || cooldowns2[0] == 2)) {
                    playMusic(0);
                    cooldowns2[2] = cooldowns2[0];
                } else {
                    playMusic(1);
                    // A miss or a timeout costs a life, and losing the third ends the game.
                    playerState--;
                    if (playerState == 0) {
                        minigameState = 0;
                    }
                    cooldowns2[2] = -1;
                }
                cooldowns2[0] = cooldowns2[1];
                // The new next target is drawn from 0 and 1 and moved to 2 on a clash, so it
                // always differs from the current target.
                cooldowns2[1] = randomBelow(2);
                if (cooldowns2[1] == cooldowns2[0]) {
                    cooldowns2[1] = 2;
                }
                // The timer is reset before the decrement below, so each later round lasts
                // timerUnit ticks. The first round gets six extra ticks because
                // startKidsJob starts the timer at interval + 6.
                timeLeft = timerUnit;
                lockInput();
            }
            timeLeft--;
            if (minigameState == 0) {
                timeLeft = 0;
                cooldowns2[0] = -1;
                cooldowns2[1] = -1;
                if (playerState == 0) {
                    earnings = 0;
                    sectionIndex = 160;
                } else {
                    // Pay is twice the romance, and only if all rounds were played with a life left.
                    // Losing the third life ends the game early with no pay.
                    earnings = romance * 2;
                    sectionIndex = 159;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
            }
        }
        // fadeLevel is interval - 5, so the last hit kid stays highlighted for about five
        // ticks after its round. Example at romance 0: interval 1000 / 80 = 12, first timer 18,
        // limit 7.
        if (timeLeft < fadeLevel) {
            cooldowns2[2] = -1;
        }
        // The number sign shows the current target.
        numberSprite.draw(graphics, 74, 4, cooldowns2[0]);
        for (int kid = 0; kid < 3; kid++) {
            if (cooldowns2[0] == kid) {
                kidsSprite.draw(graphics, 40 + kid * 32, 124, 1);
            } else if (cooldowns2[2] == kid) {
                kidsSprite.draw(graphics, 40 + kid * 32, 124, 2);
            } else {
                kidsSprite.draw(graphics, 40 + kid * 32, 124, 0);
            }
        }
        if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
            drawTextScroll(graphics, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                if (minigameState == 100) {
                    lockInput();
                    return;
                }
                // Energy and gold change only after the result dialog has been read through.
                energy -= 35;
                // Pay and energy cost are applied only after the result text.
                gold += earnings;
                selection = currentMode;
                setMode(7, true);
                lockInput();
                playMusic(4);
            }
        }
    }

    private static void startCoinJob() {
        stopMusic();
        // The mug starts at x 88 and y 204.
        playerState = 88;
        fadeLevel = 204;
        for (int slot = 0; slot < 12; slot++) {
            fallingActive[slot] = false;
        }
        // Both values come from wisdom and are floored at 1; wisdom 40 gives 5 and 2.
        cooldowns2[0] = wisdom >> 3;
        if (cooldowns2[0] == 0) {
            cooldowns2[0] = 1;
        }
        cooldowns2[1] = wisdom >> 4;
        if (cooldowns2[1] == 0) {
            cooldowns2[1] = 1;
        }
        earnings = 0;
        // -1 waits for the start prompt.
        minigameState = -1;
        // Worked example for wisdom 40: (20 + 5) * 1000 / 80 = 312 timer ticks, and interval
        // (312 * 16) / 169 = 29.
        timeLeft = (20 + (wisdom >> 3)) * 1000 / 80;
        timerUnit = (timeLeft << 4) / 169;
        numberSprite = null;
        kidsSprite = null;
        coinSprite = null;
        mugImage = null;
        boxerSprite = null;
        opponentSprite = null;
        System.gc();
        coinSprite = new Sprite("/penize.png", 18, 12);
        mugImage = loadImage("/hrnek.png");
    }

    // starts a new falling object in the first free slot, if any
    private static void spawnDrop(int kind, int speed) {
        int slot;
        // The test reads fallingActive[slot] before slot < 11, and slot stops at 11, so the scan never
        // indexes past the 12 slots. When every slot is busy it ends on slot 11, and the check
        // below then spawns nothing.
        for (slot = 0; fallingActive[slot] && slot < 11; slot++) {}
        if (!fallingActive[slot]) {
            fallingActive[slot] = true;
            fallingX[slot] = randomBelow(158);
            fallingY[slot] = -12;
            fallingKind[slot] = kind;
            fallingSpeed[slot] = speed;
        }
    }

    private static boolean anyDropActive() {
        boolean found = false;
        for (int slot = 0; !found && slot < 12; slot++) {
            if (fallingActive[slot]) {
                found = true;
            }
        }
        return found;
    }

    // Falling-object minigame: the player moves left and right to catch falling items, then the result text is shown.
    private static void drawFallingScene(Graphics g) {
        // The mug moves 5 px per frame while a direction is held, and the key is not consumed
        // here. Starting at 88 it stays between -2 and 158.
        if (gameAction == Canvas.RIGHT && playerState < 158) {
            playerState += 5;
        }
        if (gameAction == Canvas.LEFT && playerState > 0) {
            playerState -= 5;
        }
        g.setColor(166, 230, 230);
        g.fillRect(0, 0, 176, 220);
        g.setColor(152, 208, 208);
        g.fillRect(16, 16, 144, 204);
        g.setColor(166, 230, 230);
        g.fillRect(32, 32, 112, 188);
        g.setColor(0, 0, 0);
        g.drawRect(1, 1, 173, 10);
        // The bar width is timeLeft * 16 / timerUnit, clamped to 170.
        if ((timeLeft << 4) / timerUnit > 170) {
            g.fillRect(3, 3, 170, 7);
        } else {
            g.fillRect(3, 3, (timeLeft << 4) / timerUnit, 7);
        }
        g.drawString("$ " + earnings, 2, 13, 0);
        if (minigameState == -1) {
            if (lineIndex < sectionStarts[sectionIndex] || lineIndex > sectionEnds[sectionIndex]) {
                g.drawString(strings[LABEL_PROMPT], (SCREEN_WIDTH - font.stringWidth(strings[LABEL_PROMPT])) >> 1, 19, 0);
                if (!inputLocked && gameAction == ACTION_SELECT) {
                    minigameState = 0;
                }
            }
        } else {
            if (timeLeft > 0) {
                timeLeft--;
            }
            // On every tenth frame a drop starts with chance 8 in 10.
            if (timeLeft > 0 && frameCounter % 10 == 0) {
                if (randomBelow(10) < 8) {
                    // Kind 0 or 1, and a speed of 2 to 4 px per frame.
                    spawnDrop(randomBelow(2), 2 + randomBelow(3));
                }
            }
            for (int i = 0; i < 12; i++) {
                if (fallingActive[i]) {
                    fallingY[i] += fallingSpeed[i];
                    // A drop that falls below the screen frees its slot.
                    if (fallingY[i] > 220) {
                        fallingActive[i] = false;
                    }
                    // A drop is caught when its centre x lies within 18 px right of the mug's x
                    // and its rows 2 to 10 straddle the mug's top line at y fadeLevel.
                    if (fallingX[i] + 9 > playerState && fallingX[i] + 9 < playerState + 18 && fallingY[i] + 12 - 2 > fadeLevel && fallingY[i] + 2 < fadeLevel) {
                        playMusic(0);
                        // A catch pays the value of the drop's kind.
                        earnings += cooldowns2[fallingKind[i]];
                        fallingActive[i] = false;
                    }
                    coinSprite.draw(g, fallingX[i], fallingY[i], fallingKind[i]);
                }
            }
            // The round ends only after the timer runs out and anyDropActive() reports false. Section 159
            // is the same result section the fight uses for a win.
            if (minigameState == 0 && timeLeft == 0 && !anyDropActive()) {
                minigameState = 1;
                sectionIndex = 159;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
            }
        }
        g.drawImage(mugImage, playerState, fadeLevel, 0);
        // The end test is repeated after drawTextScroll because that call is where the section end
        // is crossed within the tick.
        if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
            drawTextScroll(g, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                if (minigameState == -1) {
                    lockInput();
                    return;
                }
                energy -= 35;
                gold += earnings;
                selection = currentMode;
                setMode(MODE_WORK, true);
                lockInput();
                playMusic(4);
            }
        }
    }

    // Prepares the box-fighting minigame: resets both fighters, the timer and loads the box sprites.
    private static void startBoxJob() {
        stopMusic();
        // 0 waits for the start prompt.
        minigameState = 0;
        playerState = 0;
        cooldowns2[0] = 0;
        playerHealth = 12;
        fadeLevel = 0;
        cooldowns2[1] = 0;
        opponentHealth = 12;
        // Round length in ticks: power 0 gives 30 * 1000 / 80 = 375, and power 160 (>>
        // 4 = 10) gives 20 * 1000 / 80 = 250. It is 0 once power >> 4 reaches 30.
        timeLeft = (30 - (power >> 4)) * 1000 / 80;
        // Scales the timer bar, whose width is (timeLeft << 4) / timerUnit. With timeLeft
        // 375, timerUnit is 6000 / 169 = 35, so the bar starts at 171 and is clamped to 169
        // until it shrinks below that.
        timerUnit = (timeLeft << 4) / 169;
        numberSprite = null;
        kidsSprite = null;
        coinSprite = null;
        mugImage = null;
        boxerSprite = null;
        opponentSprite = null;
        System.gc();
        boxerSprite = new Sprite("/box.png", 35, 58);
        opponentSprite = new Sprite("/box2.png", 35, 58);
    }

    // Box-fighting minigame: keys 3, 6 and 9 attack, the opponent attacks or guards at random.
    private static void drawBoxGame(Graphics g) {
        // minigameState is 0 while the start prompt waits, above 0 while the fight runs, and -1 once
        // the result is chosen. The fight runs until the timer or either health reaches 0.
        if (minigameState > 0 && timeLeft > 0 && playerHealth > 0 && opponentHealth > 0) {
            if (!inputLocked) {
                // Keys 3, 6 and 9 pick attack frames 2, 1 and 3. An unguarded opponent raises its
                // guard with chance 1 in 3, and a guarding one drops it and strikes back at once.
                // Setting inputLocked makes the key checks skip until it is cleared.
                if (lastKey == Canvas.KEY_NUM3 && cooldowns2[0] == 0) {
                    playerState = 2;
                    cooldowns2[0] = 9;
                    if (fadeLevel != 4) {
                        if (randomBelow(3) == 0) {
                            fadeLevel = 4;
                            cooldowns2[1] = 18;
                        }
                    } else {
                        fadeLevel = 1 + randomBelow(3);
                        cooldowns2[1] = 9;
                    }
                    inputLocked = true;
                }
                if (lastKey == Canvas.KEY_NUM6 && cooldowns2[0] == 0) {
                    playerState = 1;
                    cooldowns2[0] = 9;
                    if (fadeLevel != 4) {
                        if (randomBelow(3) == 0) {
                            fadeLevel = 4;
                            cooldowns2[1] = 18;
                        }
                    } else {
                        fadeLevel = 1 + randomBelow(3);
                        cooldowns2[1] = 9;
                    }
                    inputLocked = true;
                }
                if (lastKey == Canvas.KEY_NUM9 && cooldowns2[0] == 0) {
                    playerState = 3;
                    cooldowns2[0] = 9;
                    if (fadeLevel != 4) {
                        if (randomBelow(3) == 0) {
                            fadeLevel = 4;
                            cooldowns2[1] = 18;
                        }
                    } else {
                        fadeLevel = 1 + randomBelow(3);
                        cooldowns2[1] = 9;
                    }
                    inputLocked = true;
                }
            }
            // 1 + randomBelow(5) is clamped to 4, so the opponent guards 2 times in 5 and picks each
            // attack frame 1 to 3 once in 5. A guard holds for 18 ticks and an attack for 9.
            if (randomBelow(minigameState) == 0 && cooldowns2[1] == 0) {
                fadeLevel = 1 + randomBelow(5);
                if (fadeLevel > 4) {
                    fadeLevel = 4;
                }
                if (fadeLevel == 4) {
                    cooldowns2[1] = 18;
                } else {
                    cooldowns2[1] = 9;
                }
                if (fadeLevel != 4) {
                    if (randomBelow(3) == 0) {
                        playerState = 4;
                        cooldowns2[0] = 9;
                    }
                }
            }
            if (timeLeft > 0 && playerHealth > 0 && opponentHealth > 0) {
                timeLeft--;
            }
        } else if (minigameState > 0) {
            // Result: 1 in 5 plays section 161 with no pay. Otherwise a health tie or worse loses
            // with section 160, and a win pays power * 3 with section 159.
            minigameState = -1;
            if (randomBelow(5) == 0) {
                earnings = 0;
                sectionIndex = 161;
            } else if (playerHealth <= opponentHealth) {
                playerState = 5;
                earnings = 0;
                sectionIndex = 160;
            } else {
                fadeLevel = 5;
                earnings = power * 3;
                sectionIndex = 159;
            }
            lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
        }
        g.setColor(128, 96, 64);
        g.fillRect(0, 0, 176, 220);
        g.setColor(144, 116, 82);
        g.fillRect(16, 16, 144, 204);
        g.setColor(128, 96, 64);
        g.fillRect(32, 32, 112, 188);
        g.setColor(96, 48, 32);
        g.fillRect(0, 184, 176, 36);
        g.setColor(255, 255, 128);
        g.drawRect(1, 1, 173, 10);
        if ((timeLeft << 4) / timerUnit > 169) {
            g.fillRect(3, 3, 169, 7);
        } else {
            g.fillRect(3, 3, (timeLeft << 4) / timerUnit, 7);
        }
        g.setColor(0, 128, 0);
        // 4 px per health point, so 12 points fill the 48 px frames.
        g.fillRect(2, 188, playerHealth << 2, 8);
        g.fillRect(173 - (opponentHealth << 2), 188, opponentHealth << 2, 8);
        g.setColor(0, 192, 0);
        g.drawRect(2, 188, 48, 8);
        g.drawRect(125, 188, 48, 8);
        boxerSprite.draw(g, 63, 126, playerState);
        opponentSprite.draw(g, 77, 126, fadeLevel);
        if (minigameState == 0) {
            g.setColor(0, 0, 0);
            if (lineIndex < sectionStarts[sectionIndex] || lineIndex > sectionEnds[sectionIndex]) {
                g.drawString(strings[LABEL_PROMPT], (SCREEN_WIDTH - font.stringWidth(strings[LABEL_PROMPT])) >> 1, 19, 0);
                if (!inputLocked && gameAction == ACTION_SELECT) {
                    // Starting the fight turns minigameState into the opponent's odds, since it acts
                    // on one tick in minigameState. power 64 gives 16 - 4 = 12. When
                    // power >> 4 is 16 or more, minigameState is 0 or below, which is not the
                    // running state.
                    minigameState = 16 - (power >> 4);
                }
            }
        }
        // An opponent attack lands once, on the tick its cooldown is still 9, unless the player
        // shows frame 4; setting the cooldown to 8 prevents a second hit.
        if (fadeLevel > 0 && fadeLevel < 4 && playerState != 4 && cooldowns2[1] == 9) {
            playerState = 5;
            cooldowns2[0] = 9;
            playMusic(0);
            cooldowns2[1] = 8;
            if (playerHealth > 0) {
                playerHealth--;
            }
        }
        // A player attack lands the same way unless the opponent is guarding with frame 4.
        if (playerState > 0 && playerState < 4 && fadeLevel != 4 && cooldowns2[0] == 9) {
            fadeLevel = 5;
            cooldowns2[1] = 9;
            playMusic(0);
            cooldowns2[0] = 8;
            if (opponentHealth > 0) {
                opponentHealth--;
            }
        }
        // Cooldowns count down, and at 4 the fighter returns to frame 0. After the fight, a
        // fighter showing frame 5 keeps it.
        if (cooldowns2[0] > 0 && ((timeLeft > 0 && playerHealth > 0 && opponentHealth > 0) || playerState != 5)) {
            cooldowns2[0]--;
            if (cooldowns2[0] == 4) {
                playerState = 0;
            }
        }
        if (cooldowns2[1] > 0 && ((timeLeft > 0 && playerHealth > 0 && opponentHealth > 0) || fadeLevel != 5)) {
            cooldowns2[1]--;
            if (cooldowns2[1] == 4) {
                fadeLevel = 0;
            }
        }
        if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
            drawTextScroll(g, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // lineIndex passes the section end both after the intro text and after the
                // result text. While minigameState is still 0 it was the intro, so only the start
                // prompt follows.
                if (minigameState == 0) {
                    lockInput();
                    return;
                }
                if (sectionIndex == 161) {
                    // Section 161 empties energy instead of taking the usual 35.
                    energy = 0;
                } else {
                    energy -= 35;
                }
                gold += earnings;
                selection = currentMode;
                setMode(MODE_WORK, true);
                lockInput();
                playMusic(4);
            }
        }
    }

    // Story scene whose outcome is rolled once its text has been shown.
    private static void drawRobberyScene(Graphics g) {
        drawBackground(g);
        switch (subState) {
            case STATE_INTRO:
                drawTextScroll(g, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    // The chance of section 65 is 20 / (60 - (wisdom + romance) / 4). A sum of 0
                    // gives 1 in 3 and 80 gives 1 in 2. At 160 or more the bound is 20 or less, so
                    // 65 is always picked.
                    if (wisdom + romance > 239 || randomBelow(60 - ((wisdom + romance) >> 2)) < 20) {
                        sectionIndex = 65;
                        hasSpecialNeck = false;
                        hasBlackKey = false;
                    } else {
                        sectionIndex = 66;
                        // The other outcome costs 20 gold, floored at 0, and 50 energy.
                        gold -= 20;
                        if (gold < 0) {
                            gold = 0;
                        }
                        energy -= 50;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawTextScroll(g, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    // Both outcomes then cost 50 more energy, floored at 0.
                    energy -= 50;
                    if (energy < 0) {
                        energy = 0;
                    }
                    selection = currentMode;
                    setMode(MODE_WORK, true);
                }
                break;
            default:
                break;
        }
    }

    // Activity menu: seven options in two columns, each changing the bonus counter or starting a scene.
    private static void drawDateScene(Graphics g) {
        // Input is taken only while the labels are visible, during the first 62 frames after the
        // last key.
        if (frameCounter < 62) {
            if (!inputLocked && gameAction == 2) {
                if (selection == 31) {
                    selection = 27;
                } else if (selection == 32) {
                    selection = 28;
                } else if (selection == 33) {
                    selection = 29;
                }
                lockInput();
            }
            if (!inputLocked && gameAction == 5) {
                if (selection == 27) {
                    selection = 31;
                } else if (selection == 28) {
                    selection = 32;
                } else if (selection == 29) {
                    selection = 33;
                } else if (selection == 30) {
                    selection = 33;
                }
                lockInput();
            }
            if (!inputLocked && gameAction == 1) {
                if (selection == 28) {
                    selection = 27;
                } else if (selection == 29) {
                    selection = 28;
                } else if (selection == 30) {
                    selection = 29;
                } else if (selection == 32) {
                    selection = 31;
                } else if (selection == 33) {
                    selection = 32;
                }
                lockInput();
            }
            if (!inputLocked && gameAction == 6) {
                if (selection == 27) {
                    selection = 28;
                } else if (selection == 28) {
                    selection = 29;
                } else if (selection == 29) {
                    selection = 30;
                } else if (selection == 31) {
                    selection = 32;
                } else if (selection == 32) {
                    selection = 33;
                }
                lockInput();
            }
        }
        drawBackground(g);
        if (frameCounter < 62) {
            drawLabel(g, 34, 28, strings[132], selection == 27);
            drawLabel(g, 34, 50, strings[135], selection == 28);
            drawLabel(g, 34, 72, strings[131], selection == 29);
            drawLabel(g, 34, 94, strings[136], selection == 30);
            drawLabel(g, 156, 28, strings[137], selection == 31);
            drawLabel(g, 156, 50, strings[138], selection == 32);
            drawLabel(g, 156, 72, strings[140], selection == 33);
        }
        drawMoodMeter(g);
        switch (selection) {
            case 27:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 42 - bobOffset, -2 + bobOffset, canDoAction(27) ? 0 : 1);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    if (canDoAction(27)) {
                        selection = 7;
                        setMode(27, true);
                    } else {
                        sectionIndex = 169;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(MODE_MESSAGE, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 28:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 42 - bobOffset, 20 + bobOffset, 0);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    if (canDoAction(28)) {
                        // Each action pays at most five times (talkCount, complimentCount, drinkCount) or once
                        // (dateBonusUsed). After that section 132 is shown.
                        if (talkCount < 5) {
                            int i;
                            int i2;
                            // Pick a section not among the last four shown
                            do {
                                i2 = pickTopicSection() - 27;
                                if (i2 >= 21) {
                                    i2 = 10;
                                }
                                i = i2 * 2;
                            } while (i == recentTopics[0] || i == recentTopics[1] || i == recentTopics[2] || i == recentTopics[3]);
                            // recentTopics keeps the last four picks, newest first. It starts as
                            // zeros, so offset 0 (section 87) is excluded until four picks have
                            // been made.
                            recentTopics[3] = recentTopics[2];
                            recentTopics[2] = recentTopics[1];
                            recentTopics[1] = recentTopics[0];
                            recentTopics[0] = i;
                            // The section is 87 plus an even offset, and the quiz scene uses the
                            // next section as its answers.
                            sectionIndex = 87 + i;
                            talkCount++;
                        } else {
                            sectionIndex = 132;
                        }
                    } else {
                        mood -= 10;
                        if (mood < 0) {
                            mood = 0;
                        }
                        sectionIndex = 74;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(28, true);
                    lockInput();
                    return;
                }
                break;
            case 29:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 42 - bobOffset, 42 + bobOffset, 0);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    if (canDoAction(29)) {
                        playMusic(2);
                        sectionIndex = 80;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        // The photo scene moves this image around until confirm.
                        photoImage = loadImage("/pusa.png");
                        setMode(29, true);
                    } else {
                        mood -= 15;
                        if (mood < 0) {
                            mood = 0;
                        }
                        sectionIndex = 74;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(MODE_MESSAGE, false);
                    }
                    lockInput();
                    return;
                }
                break;
            case 30:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 42 - bobOffset, 64 + bobOffset, 0);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    if (canDoAction(30)) {
                        if (complimentCount < 5) {
                            mood += 5;
                            if (mood > 100) {
                                mood = 100;
                            }
                            sectionIndex = 76 + randomBelow(3);
                            complimentCount++;
                        } else {
                            sectionIndex = 132;
                        }
                    } else {
                        mood -= 5;
                        if (mood < 0) {
                            mood = 0;
                        }
                        sectionIndex = 74;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(MODE_MESSAGE, true);
                    lockInput();
                    return;
                }
                break;
            case 31:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 164 - bobOffset, -2 + bobOffset, 0);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    // Drinks need no canDoAction check.
                    if (drinkCount < 5) {
                        mood += 5;
                        if (mood > 100) {
                            mood = 100;
                        }
                        sectionIndex = 75;
                        drinkCount++;
                    } else {
                        sectionIndex = 132;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(MODE_MESSAGE, true);
                    lockInput();
                    return;
                }
                break;
            case 32:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 164 - bobOffset, 20 + bobOffset, 0);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    if (canDoAction(32)) {
                        if (!dateBonusUsed) {
                            mood += 20;
                            if (mood > 100) {
                                mood = 100;
                            }
                            sectionIndex = 79;
                            dateBonusUsed = true;
                        } else {
                            sectionIndex = 132;
                        }
                    } else {
                        mood -= 10;
                        if (mood < 0) {
                            mood = 0;
                        }
                        sectionIndex = 74;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(MODE_MESSAGE, true);
                    lockInput();
                    return;
                }
                break;
            case 33:
                if (frameCounter < 62) {
                    cursorSprite.draw(g, 164 - bobOffset, 42 + bobOffset, 0);
                }
                if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                    // * binds before >>, so this is mood plus a quarter of it per item.
                    // With mood 80 and itemCounts[3] 2 the score is 80 + 40 = 120. The
                    // count is capped at 4, so the score is at most doubled.
                    int i2 = mood + (itemCounts[3] * mood >> 2);
                    addScore(i2);
                    // 26 is the school-menu hotspot that scene 24 opens on.
                    selection = 26;
                    if (itemCounts[3] < 4) {
                        itemCounts[3]++;
                    }
                    setMode(24, true);
                    lockInput();
                }
                break;
            default:
                break;
        }
    }

    // Quiz scene: shows the question text, lets the player pick an answer, then shows the reaction.
    private static void drawQuizScene(Graphics g) {
        drawBackground(g);
        switch (subState) {
            case STATE_INTRO:
                drawTextScroll(g, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    lockInput();
                    // Sections 74 and 132 have no answer section after them.
                    if (sectionIndex != 74 && sectionIndex != 132) {
                        // The answers follow the question in the next section
                        sectionIndex++;
                        lineIndex = sectionStarts[sectionIndex];
                        // Shuffling moves the right answer to a random row before the rows are
                        // built.
                        shuffleLines();
                        prepareLines(false);
                        subState = 1;
                        return;
                    }
                    selection = currentMode;
                    setMode(15, true);
                    return;
                }
                break;
            case 1:
                if (drawMenuList(g, 2, null)) {
                    // selection is read as the offset of the picked line within the answer
                    // section, and sentenceFlags 1 marks a right answer.
                    if (sentenceFlags[sectionStarts[sectionIndex] + selection] == 1) {
                        mood += 10;
                        if (mood > 100) {
                            mood = 100;
                        }
                        // Right answers show one of 81 to 83 and wrong ones one of 84 to 86.
                        // mood stays within 0 to 100.
                        sectionIndex = 81 + randomBelow(3);
                    } else {
                        mood -= 10;
                        if (mood < 0) {
                            mood = 0;
                        }
                        sectionIndex = 84 + randomBelow(3);
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 2;
                    return;
                }
                break;
            case 2:
                drawTextScroll(g, 2);
                if (lineIndex > sectionEnds[sectionIndex]) {
                    lockInput();
                    selection = currentMode;
                    setMode(15, true);
                }
                break;
            default:
                break;
        }
    }

    // Catch minigame: the image jumps to random spots until the player confirms, then the reward text plays.
    private static void drawPhotoScene(Graphics g) {
        drawBackground(g);
        g.drawImage(photoImage, floatX, floatY, 0);
        // The image jumps every four frames to x 8 to 140 and y 24 to 196.
        if (frameCounter % 4 == 0) {
            floatX = 8 + randomBelow(133);
            floatY = 24 + randomBelow(173);
        }
        switch (subState) {
            case STATE_INTRO:
                if (!inputLocked && gameAction == 8) {
                    subState = 1;
                    lockInput();
                    return;
                }
                break;
            case 1:
                drawTextScroll(g, 2);
                // While text is showing, the image is kept below the text rows.
                if (floatY < lineCount * 16) {
                    floatY = lineCount * 16;
                }
                if (lineIndex > sectionEnds[sectionIndex]) {
                    int points = mood + (itemCounts[3] * mood >> 2);
                    // Same score as the menu option plus 20 per item. With mood 80 and 2
                    // items that is 120 + 40 = 160.
                    addScore(points + itemCounts[3] * 20);
                    selection = 26;
                    if (itemCounts[3] < 4) {
                        itemCounts[3]++;
                    }
                    photoImage = null;
                    setMode(24, true);
                }
                break;
            default:
                break;
        }
    }

	private static void drawBarScene(Graphics graphics) {
		if (frameCounter < 62) {
			if (!inputLocked) {
				// Ids 46, 27 and 47 form the left column from top to bottom, and 48 and 49 the
				// right one. The same ids are passed to setMode. LEFT from 47 has no target.
				switch (gameAction) {
					case LEFT:
						if (selection == 48) {
							selection = 46;
						} else if (selection == 49) {
							selection = 27;
						}
						
						lockInput();
						break;
	
					case RIGHT:
						if (selection == 46) {
							selection = 48;
						} else if (selection == 27) {
							selection = 49;
						} else if (selection == 47) {
							selection = 49;
						}
						
						lockInput();
						break;
	
					case UP:
						if (selection == 27) {
							selection = 46;
						} else if (selection == 47) {
							selection = 27;
						} else if (selection == 49) {
							selection = 48;
						}
						
						lockInput();
						break;
	
					case DOWN:
						if (selection == 46) {
							selection = 27;
						} else if (selection == 27) {
							selection = 47;
						} else if (selection == 48) {
							selection = 49;
						}
						
						lockInput();
						break;
				}
			} 
		}
		
		drawBackground(graphics);
		
		if (frameCounter < 62) {
			drawLabel(graphics, 34, 28, strings[131], selection == 46);
			drawLabel(graphics, 34, 50, strings[132], selection == 27);
			drawLabel(graphics, 34, 72, strings[133], selection == 47);
			drawLabel(graphics, 156, 28, strings[134], selection == 48);
			drawLabel(graphics, 156, 50, strings[141], selection == 49);
		} 
		
		drawMoodMeter(graphics);
		
		switch (selection) {
			case 27:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 42 - bobOffset, 20 + bobOffset, canDoAction(27) ? 0 : 1);
				}
				
				if (!inputLocked && gameAction == FIRE) {
					// After 62 frames FIRE does nothing here, and keyPressed brings the menu back.
					if (frameCounter >= 62) {
						return;
					}
					
					if (canDoAction(27)) {
						selection = 7;
						setMode(27, true);
					} else {
						sectionIndex = 169;
						lineIndex = sectionStarts[sectionIndex];
						showText(sentences[lineIndex]);
						setMode(49, false);
					}
					
					lockInput();
				}
	
				break;
	
			case 46:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 42 - bobOffset, -2 + bobOffset, 0);
				}
				
				if (!inputLocked && gameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					if (canDoAction(46)) {
						// The +30 bonus is granted only once. Every mood change in this class
						// keeps it within 0..100.
						if (!bonusUsed) {
							mood += 30;
							
							if (mood > 100) {
								mood = 100;
							}
							
							sectionIndex = 139;
							bonusUsed = true;
							lineIndex = sectionStarts[sectionIndex];
							showText(sentences[lineIndex]);
							photoImage = loadImage("/pusa.png");
							setMode(46, true);
						} else {
							sectionIndex = 132;
							lineIndex = sectionStarts[sectionIndex];
							showText(sentences[lineIndex]);
							setMode(49, false);
						}
					} else {
						mood -= 10;
						
						if (mood < 0) {
							mood = 0;
						}
						
						sectionIndex = 74;
						lineIndex = sectionStarts[sectionIndex];
						showText(sentences[lineIndex]);
						setMode(49, false);
					}
					
					lockInput();
				}
	
				break;
	
			case 47:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 42 - bobOffset, 42 + bobOffset, 0);
				}
				
				if (!inputLocked && gameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					if (canDoAction(47)) {
						// The bar allows three hints per visit and avoids repeating the last two.
						if (talkCount < 3) {
							int topicOffset = 0;
							
							// pick a hint that differs from the last two shown
							while (true) {
								if ((topicOffset = pickTopicSection() - 27) >= 21) {
									topicOffset = 10;
								}
	
								// Doubling keeps the offset even, so hints start on dialog 87 +
								// 2k. A raw value of 21 or more falls back to 10, which is dialog
								// 107. recentTopics holds the doubled values, which is why the
								// comparison comes after the shift.
								if ((topicOffset <<= 1) != recentTopics[0] && topicOffset != recentTopics[1]) {
									break;
								}
							}
							
							recentTopics[1] = recentTopics[0];
							recentTopics[0] = topicOffset;
							sectionIndex = 87 + topicOffset;
							talkCount++;
						} else {
							sectionIndex = 132;
						}
					} else {
						sectionIndex = 74;
					}
					
					lineIndex = sectionStarts[sectionIndex];
					showText(sentences[lineIndex]);
					setMode(47, true);
					lockInput();
				}
	
				break;
	
			case 48:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 164 - bobOffset, -2 + bobOffset, 0);
				}
				
				if (!inputLocked && gameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					if (canDoAction(48)) {
						// With this entered code, playMusic and the pending message are skipped
						// and dialog 172 is shown.
						if (characterName.compareTo("karabasbimbas") == 0) {
							sectionIndex = 172;
						} else {
							playMusic(2);
							sectionIndex = 140;
							
							if (month == 12) {
								// drawTextScroll moves straight on to the queued section when
								// section 140 ends, so the ending text depends on the month.
								nextBlock = 179;
							} else {
								nextBlock = 180;
							}
						}
						
						lineIndex = sectionStarts[sectionIndex];
						showText(sentences[lineIndex]);
						setMode(48, true);
					} else {
						mood -= 20;
						
						if (mood < 0) {
							mood = 0;
						}
						
						sectionIndex = 74;
						lineIndex = sectionStarts[sectionIndex];
						showText(sentences[lineIndex]);
						setMode(49, false);
					}
						
					lockInput();
				}
	
				break;
	
			case 49:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 164 - bobOffset, 20 + bobOffset, 0);
				}
				
				if (!inputLocked && gameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					selection = currentMode;
					setMode(2, true);
					lockInput();
				}
	
				break;
		}
	}

	private static void drawBarPhotoScene(Graphics graphics) {
		drawBackground(graphics);
		graphics.drawImage(photoImage, floatX, floatY, 0);
		
		if (frameCounter % 4 == 0) {
			floatX = 8 + randomBelow(133);
			floatY = 24 + randomBelow(173);
		}
		
		switch (subState) {
			case 0:
				if (!inputLocked && gameAction == FIRE) {
					subState = 1;
					lockInput();
				}
	
				break;
	
			case 1:
				drawTextScroll(graphics, 2);
				
				// keep the image below the text rows
				if (floatY < lineCount * 16) {
					floatY = lineCount * 16;
				}
				
				if (lineIndex > sectionEnds[sectionIndex]) {
					lockInput();
					selection = currentMode;
					photoImage = null;
					// The photo ends back in the bar.
					setMode(9, true);
				}
				
				break;
		}
	}

	private static void drawBarQuizScene(Graphics graphics) {
		drawBackground(graphics);
		
		switch (subState) {
			case 0:
				drawTextScroll(graphics, 2);
				
				if (lineIndex > sectionEnds[sectionIndex]) {
					lockInput();
					
					// Dialogs 74 and 132 stand alone and go straight back to screen 9. Any other
					// dialog is followed by its choice set at sectionIndex + 1.
					if (sectionIndex == 74 || sectionIndex == 132) {
						selection = currentMode;
						setMode(9, true);
					} else {
						sectionIndex++;
						lineIndex = sectionStarts[sectionIndex];
						shuffleLines();
						prepareLines(false);
						subState = 1;
					}
				}
				
				break;
	
			case 1:
				if (drawMenuList(graphics, 2, null)) {
					// A flag of 1 on the chosen line marks the right answer. It adds 10 to mood
					// and picks one of three dialogs from 81 plus a pending message from 0x9a,
					// while a wrong answer picks one from 84.
					if (sentenceFlags[sectionStarts[sectionIndex] + selection] == 1) {
						mood += 10;
						
						if (mood > 100) {
							mood = 100;
						}
	
						sectionIndex = 81 + randomBelow(3);
						nextBlock = 0x9a + randomBelow(3);
					} else {
						sectionIndex = 84 + randomBelow(3);
					}
	
					lineIndex = sectionStarts[sectionIndex];
					showText(sentences[lineIndex]);
					subState = 2;
				}
	
				break;
	
			case 2:
				drawTextScroll(graphics, 2);
				
				if (lineIndex > sectionEnds[sectionIndex]) {
					lockInput();
					selection = currentMode;
					setMode(9, true);
				}
	
				break;
		}
	}

	private static void drawEnding(Graphics graphics) {
		drawBackground(graphics);
		
		switch (subState) {
			case 0:
				drawLabel(graphics, 34, 28, strings[131], false);
				drawLabel(graphics, 34, 50, strings[132], false);
				drawLabel(graphics, 34, 72, strings[133], false);
				drawLabel(graphics, 156, 28, strings[134], false);
				drawLabel(graphics, 156, 50, strings[141], false);
				drawMoodMeter(graphics);
				
				// After the wipe-in, the fixed name skips the server steps and goes to subState
				// 100.
				if (drawWipeIn(graphics)) {
					if (characterName.compareTo("karabasbimbas") == 0) {
						subState = 100;
					} else {
						subState = 1;
					}
				}
	
				break;
	
			case 1:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 220);
				System.gc();
	
				// Loads the ending image behind a black frame before wiping out.
				loadSceneImage(11);
				subState = 2;
				break;
	
			case 2:
				if (drawWipeOut(graphics)) {
					subState = 3;
				}
				
				break;
	
			case 3:
				// The ending text starts on FIRE.
				if (!inputLocked && gameAction == FIRE) {
					lockInput();
					subState = 4;
				}
	
				break;
	
			case 4:
				drawTextScroll(graphics, 2);
				
				if (lineIndex > sectionEnds[sectionIndex]) {
					lockInput();
					// Clears the in-progress flag, so the menu loses its continue entry.
					recordBuffer[1] = 0;
					subState = 5;
				}
	
				break;
	
			case 5:
				drawLabel(graphics, 0, 22, strings[60], true);
				drawLabel(graphics, 0, 220, strings[32], false);
				drawLabel(graphics, 176, 220, strings[33], false);
				
				// soft keys
				if (!inputLocked && lastKey == -7) {
					// -7 returns to the menu without contacting the server.
					subState = 14;
					return;
				}
	
				if (!inputLocked && lastKey == -6) {
					subState = 6;
				}
				
				break;
	
			case 6:
				drawLabel(graphics, 0, 4, strings[61], false);
				
				// Without a server id the code form is shown first, and commandAction resumes at
				// subState 7, which registers. With an id, subState 9 submits the result.
				if (serverCode == 0) {
					stopMusic();
					stopThread();
					Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(codeForm);
					return;
				}
				
				lockInput();
				subState = 9;
				break;
	
			// Subststates 7–10 each draw the label for a single frame, then wait in 21 with
			// pendingRequest 1 or 2.
			case 7:
				drawLabel(graphics, 0, 4, strings[61], false);
				subState = 8;
				break;
	
			case 8:
				drawLabel(graphics, 0, 4, strings[61], false);
				subState = 21;
				pendingRequest = 1;
				break;
	
			case 9:
				drawLabel(graphics, 0, 4, strings[61], false);
				subState = 10;
				break;
	
			case 10:
				drawLabel(graphics, 0, 4, strings[61], false);
				subState = 21;
				pendingRequest = 2;
				break;
	
			case 11:
				// subState 11, a failed request, retries with -6 or leaves with -7.
				drawLabel(graphics, 0, 22, strings[62], false);
				drawLabel(graphics, 0, 4, strings[64], true);
				drawLabel(graphics, 0, 220, strings[32], false);
				drawLabel(graphics, 176, 220, strings[33], false);
				
				if (!inputLocked && lastKey == -7) {
					subState = 14;
					return;
				}
	
				if (inputLocked || lastKey != -6) {
					break;
				}
	
				subState = 6;
				break;
	
			case 12:
				// subState 12, reached after a successful submit, shows the scoreboard.
				resetScoreboard();
				subState = 13;
				break;
	
			case 13:
				if (drawScoreboard(graphics, 2)) {
					subState = 14;
				}
				
				break;
	
			case 14:
				currentImage = null;
				System.gc();
				currentImage = loadImage(imagePaths[0]);
				resetMenu();
				currentScreen = 2;
				saveGame();
				frameCounter = 0;
				lockInput();
	
				break;
	
			case 20:
				drawLabel(graphics, 0, 22, strings[63], false);
				drawLabel(graphics, 0, 4, strings[64], true);
				drawLabel(graphics, 0, 220, strings[32], false);
				drawLabel(graphics, 176, 220, strings[33], false);
				
				if (!inputLocked && lastKey == -7) {
					// subState 20, a refused name, goes to the scoreboard with -7 and tries again
					// with -6.
					subState = 12;
					return;
				}
	
				if (inputLocked || lastKey != -6) {
					break;
				}
	
				subState = 6;
				break;
	
			case 21:
				drawLabel(graphics, 0, 4, strings[61], false);
				break;
	
			case 100:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 220);
				drawTextScroll(graphics, 2);
				
				if (lineIndex > sectionEnds[sectionIndex]) {
					currentImage = null;
					System.gc();
	
					currentImage = loadImage(imagePaths[0]);
					recordBuffer[1] = 0;
					// Resets lineIndex to the section start.
					lineIndex = sectionStarts[sectionIndex];
					resetMenu();
					currentScreen = 2;
					saveGame();
					frameCounter = 0;
					lockInput();
				}
	
				break;
		}
	}

	/**
	 * Shows the section and returns to previousMode with restart set, which also starts any queued
	 * section.
	 */
	private static void drawMessage(Graphics graphics) {
		drawBackground(graphics);
		drawTextScroll(graphics, 2);
		
		if (lineIndex > sectionEnds[sectionIndex]) {
			lockInput();
			setMode(previousMode, true);
		}
	}

	/**
	 * Ends the game: the menu background is loaded, the in-progress flag cleared, the menu rebuilt
	 * and the state saved.
	 */
	private static void drawGameOver(Graphics graphics) {
		drawBackground(graphics);
		drawTextScroll(graphics, 2);
		
		if (lineIndex > sectionEnds[sectionIndex]) {
			currentImage = null;
			System.gc();
			currentImage = loadImage(imagePaths[0]);
	
			recordBuffer[1] = 0;
			resetMenu();
			lockInput();
					
			currentScreen = 2;
			saveGame();
			frameCounter = 0;
			lockInput();
		}
	}

	/**
	 * Returns null when the image cannot be read.
	 */
	private static Image loadImage(String path) {
		Image image = null;
	
		try {
			image = Image.createImage(path);
		} catch (IOException ioe) {
			
		}
	
		return image;
	}

	/**
	 * Request 0 registers the nickname and keeps the returned id, while a positive request submits the
	 * result and reads the rank and top five. Each outcome picks the next subState of the loading
	 * screen, and saveGame runs on every path, including a negative request.
	 */
	private static void contactServer(int request) {
		String url = null;
		String response = "";
		
		if (request == 0) {
			try {
				// Request "a" sends the encoded pinCode, strings[0], the number 10 and the
				// MIDlet-Version property, separated by commas.
				url = new StringBuffer().append(strings[1]).append("?a=").append(encodeName(pinCode)).append(",").append(strings[0]).append(",")
						.append(10).append(",").append(LadyKillerMIDP.midlet.getAppProperty("MIDlet-Version")).toString();
				response = httpGet(url);
			} catch (Exception e0) {
				
			}
			
			if (response != null) {
				// A reply starting with '~' or '!' is a refusal and leads to subState 20.
				if (response.charAt(0) == '~' || response.charAt(0) == '!') {
					subState = 20;
				} else {
					try {
						// Otherwise the reply must be the numeric id; anything else counts as a
						// failure.
						serverCode = Integer.parseInt(response);
						subState = 6;
					} catch (Exception e0) {
						serverCode = 0;
						subState = 11;
					}
				}
			} else {
				subState = 11;
			}
		} else if (request > 0) {
			try {
				// Request "b" sends the id, strings[0], days, playTime, score, 10, the version and
				// gamesStarted.
				url = new StringBuffer().append(strings[1]).append("?b=").append(serverCode).append(",").append(strings[0]).append(",")
						.append(daysPlayed).append(",").append(playTime).append(",").append(score).append(",").append(10).append(",")
						.append(LadyKillerMIDP.midlet.getAppProperty("MIDlet-Version")).append(",").append(gamesStarted).toString();
				response = httpGet(url);
			} catch (Exception e0) {
				
			}
			
			if (response != null) {
				try {
					// fields are separated by '|': the third one is the rank, then five name/score pairs;
					// a reply without them counts as a failure (subState 11)
					int fieldStart = 0;
					int rankStart = 0;
					String field = null;
					// Skips the first two '|'-separated fields; the third is the rank.
					fieldStart = response.indexOf("|", 0) + 1;
					rankStart = response.indexOf("|", fieldStart) + 1;
					field = response.substring(rankStart, response.indexOf("|", rankStart));
					rankPosition = Integer.parseInt(field);
					fieldStart = rankStart + field.length() + 1;
				
					for (int entry = 0; entry < 5; entry++) {
						// Each entry is a name field followed by a score field.
						field = response.substring(fieldStart, response.indexOf("|", fieldStart));
						highScoreNames[entry] = field;
						fieldStart += field.length() + 1;
						field = response.substring(fieldStart, response.indexOf("|", fieldStart));
					
						try {
							highScoreValues[entry] = Integer.parseInt(field);
						} catch (Exception e1) {
							highScoreValues[entry] = -1;
						}
					
						fieldStart += field.length() + 1;
					}
	
					subState = 12;
				} catch (Exception e0) {
					subState = 11;
				}
			} else {
				subState = 11;
			}
		}
		
		// Saves on every path so that serverCode persists.
		saveGame();
	}

	/**
	 * Reads the whole response as one char per byte and returns null on any failure. It is
	 * synchronized so two requests never use resourceStream at once.
	 */
	private static synchronized String httpGet(String url) throws IOException {
		String result = null;
	
		try {
			InputConnection connection = (InputConnection) Connector.open(url);
			resourceStream = connection.openInputStream();
			StringBuffer buffer = new StringBuffer();
	
			int read = 0;
	
			while ((read = resourceStream.read()) != -1) {
				buffer.append((char) read);
			}
	
			result = buffer.toString();
			resourceStream.close();
			connection.close();
		} catch (Exception e0) {
			
		}
	
		return result;
	}

	private static String encodeName(String name) {
		if (name == null) {
			return "";
		}
		
		// Cut to 20 characters and upper-cased.
		if (name.length() > 20) {
			name = name.substring(0, 20);
		}
		
		name = name.toUpperCase();
		int length = name.length();
		StringBuffer buffer = new StringBuffer();
		
		// letters and digits pass through, any other character becomes two letters
		for (int index = 0; index < length; index++) {
			int ch = name.charAt(index);
	
			// 'A' to 'Z' and '0' to '9' pass through. Any other character becomes two letters from
			// 'a' to 'p', one for bits 4 to 7 and one for bits 0 to 3: '-' (0x2D) gives "cn".
			if (ch >= 65 && ch <= 90 || ch >= 48 && ch <= 57) {
				buffer.append((char) ch);
			} else {
				buffer.append((char) ('a' + (ch >> 4 & 0xf)));
				buffer.append((char) ('a' + (ch & 0xf)));
			}
		}
		
		return buffer.toString();
	}

	private static String encodeCode(int values[]) {
		// The field widths add up to 30 bits.
		int bitWidths[] = { 4, 5, 8, 8, 5 };
		
		if (values.length == 5) {
			try {
				for (int index = 0; index < 5; index++) {
					int mask = (1 << bitWidths[index]) - 1;
	
					// A value outside its field, including a negative one, becomes all ones:
					// daysPlayed 300 is sent as 255.
					if ((values[index] & mask) != values[index]) {
						values[index] = mask;
					}
				}
			} catch (Exception e0) {
				return "";
			}
			
			return packCode(values, bitWidths, 30);
		}
		
		return "";
	}

	// packs the values bit by bit into 5-bit symbols, shifted by a checksum that is appended at the end
	private static String packCode(int values[], int bitWidths[], int bitCount) {
		char alphabet[] = "ABCDEFGHJKLMNPQRSTUVXZO123456789".toCharArray();
		// 30 bits give six symbols, and two checksum symbols follow.
		StringBuffer buffer = new StringBuffer(bitCount / 5 + 2);
		int checksum = 234;
		
		for (int index = 0; index < values.length; index++) {
			// The checksum XORs every value into 234 and keeps the low 8 bits; its value modulo 32
			// sets the shift.
			checksum ^= values[index];
		}
		
		checksum &= 0xff;
		int shift = checksum % 32;
		int valueIndex = 0;
		int bitIndex = 0;
		
		for (int position = 0; position < bitCount; position += 5) {
			int symbol = 0;
			
			for (int bit = 0; bit < 5; bit++) {
				// Bits are taken lowest first from each value in turn, so the first symbol holds
				// bits 0 to 3 of values[0] and bit 0 of values[1].
				int bitValue = (values[valueIndex] >> bitIndex & 1) << bit;
				symbol |= bitValue;
				bitIndex++;
				
				if (bitIndex >= bitWidths[valueIndex]) {
					bitIndex = 0;
					valueIndex++;
				}
			}
			
			symbol += shift;
			
			// The shift wraps within the 32-character alphabet.
			if (symbol > 31) {
				symbol -= 32;
			}
	
			buffer.append(alphabet[symbol]);
		}
		
		// The checksum's low and high nibbles are appended as symbols 0 to 15.
		buffer.append(alphabet[checksum & 0xf]);
		buffer.append(alphabet[checksum >> 4 & 0xf]);
		return buffer.toString();
	}
}
