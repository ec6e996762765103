/*
 * Runs a life-simulation game on one full-screen canvas. The player spends energy and gold at
 * places on a map to raise power, wisdom and romance, buys and orders items, goes on dates whose
 * mood turns into score, and at the end can submit the score online. The constructor shows the
 * canvas and starts a thread whose run loop repaints about every 80 ms. paint dispatches on
 * currentScreen (loading, splash, title, menu, text pages, play), and during play drawScene
 * dispatches on currentMode to one scene method that both draws and acts on the key latched in
 * lastKey/gameAction. Dialogue from /t.t is split by loadText and readResource into sentences
 * grouped in sections, showText wraps the current sentence into the shared panel, and setMode
 * switches scenes and starts queued sections. All state is static, saveGame/loadGame copy it
 * through a 75-byte record, and network calls are queued in pendingRequest so they run on the loop
 * thread.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main canvas of the game: runs the game loop, draws every scene, handles input,
 * keeps the save record and talks to the score server.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {

    public static Sprite cursorSprite;    // /c.p — selection cursor
    public static Sprite itemSprite;      // /p.p — inventory items
    public static Sprite sleepSprite;     // /z.p — sleep animation
    public static Image energyBarImage;   // /u.p — energy bar frame
    public static Image bannerImage;      // /a.p — scrolling banner strip
    public static Image moodMeterImage;   // /t.p — mood meter
    public static Image photoImage;       // /pusa.png — floating picture

    /**
     * Shared generator behind randomBelow, which turns its output into non-negative bounded values
     * for every random choice in the game.
     */
    public static Random random = new Random();
    /**
     * The run loop keeps going only while this field refers to its own thread: stopThread sets it
     * to null to end the loop, and startThread creates a fresh thread only when it is null. It is
     * volatile so the running loop sees a change made from the UI thread.
     */
    public static volatile Thread thread = null;

    public static String[] sentences = new String[410];   // dialogue lines
    public static int[]    sentenceFlags = new int[410];  // per-sentence speaker / answer flag
    public static int[]    sectionStarts = new int[194];  // section start indices
    public static int[]    sectionEnds   = new int[194];  // section end indices
    /**
     * Current dialogue section: sectionStarts and sectionEnds give its first and last sentence,
     * and lineIndex walks between them. Scenes treat lineIndex > sectionEnds[sectionIndex] as
     * "section finished", which is how they know to move on.
     */
    public static int      sectionIndex = 0;
    public static int      lineIndex = 0;
    /**
     * First wrapped line drawn in the text panel; it is also reused as the top row of choice
     * lists, the browser page and the score table.
     */
    public static int      scrollOffset = 0;
    public static String[] wrappedLines = new String[60];
    /**
     * Number of filled entries in wrappedLines; text scenes allow scrolling until scrollOffset
     * reaches lineCount minus the rows shown.
     */
    public static int      lineCount = 0;
    public static int      visibleLines = 0;
    /**
     * lineStep and lineRemainder size the scrollbar thumb: the 55 px track (77 in the browser) is
     * divided by the line count, so 8 lines give step 6 and remainder 7, a thumb of 5*6+7 = 37 px.
     */
    public static int      lineRemainder = 0;
    public static int      lineStep = 0;
    /**
     * Section to start when the current one ends, or 0 for none. drawTextScroll, setMode and the
     * sleep scene start it and reset it to 0, and addScore uses it to queue promotion text.
     */
    public static int      nextBlock = 0;

    /**
     * Proportional face, bold style, small size in MIDP font constants. Every width measured for
     * wrapping, truncation and centring uses this font, directly or through panelGraphics.
     */
    public static final Font font = Font.getFont(64, 1, 8);

    /**
     * Off-screen 122x77 panel that holds the wrapped text, lists and tables. It is redrawn only
     * when panelDirty is set and then copied to the screen each frame by drawPanelBorder or the
     * browser.
     */
    public static Image    panelImage;
    public static Graphics panelGraphics;
    public static boolean  panelDirty = true;

    /**
     * UI strings read from the first lines of /t.t. strings[0] is also parsed as a number for the
     * player code and sent to the server, and strings[1] is the server address used by
     * contactServer.
     */
    public static String[] strings = new String[150];
    public static String[] infoLines = new String[6];

    /**
     * Indexed by loadSceneImage; index 0 is the title image. Entries 10 and 11 are overlays pasted
     * onto generated backgrounds by renderFractalBackground rather than scene images of their own.
     */
    public static final String[] imagePaths = {"/s.png","/m.png","/pok.png","/sk.png","/pok.png","/d.png","/o.png","/po.png","/pr.png","/b.png","/b1.png","/se.png"};

    /**
     * Index of the image now in currentImage; loadSceneImage skips the reload when asked for the
     * same index, and the index is saved in byte 42.
     */
    public static int currentImageIndex = 0;
    public static Image currentImage;
    /**
     * Play time in units of 126 frames, about 10 s at the 80 ms pace, counted only while playing
     * outside modes 39 to 41. It is sent to the server and, divided by 24, folded into the ^7
     * code.
     */
    public static int playTime = 0;
    public static int frameTicks = 0;
    /**
     * Counted each time the intro completes and a new game begins; saved in byte 64 and reported
     * to the server.
     */
    public static int gamesStarted = 0;
    /**
     * Player code returned by the server, 0 until one arrives. It is saved as a hundreds byte and
     * a remainder byte (65 and 66), so it comes back unchanged only up to 12799.
     */
    public static int serverCode = 0;

    public static Form urlForm;
    public static TextField urlField;
    public static Command backCommand;
    public static Command okCommand;
    /**
     * Text shown on the browser address line; commandAction stores the entered address here, cut
     * to the width of the line.
     */
    public static String urlText = "http://";
    public static Form nameForm;
    public static TextField nameField;
    public static Form codeForm;
    public static TextField codeField;

    /**
     * Main-menu and info-panel list state: menuLabels and menuActions pair a label with an action
     * code, menuTop is the first row drawn and menuVisible is at most 4 rows.
     */
    public static int menuCount = 0;
    public static String[] menuLabels = new String[8];
    public static int[] menuActions = new int[8];
    public static int menuScrollRemainder = 0;
    public static int menuScrollStep = 0;
    public static int menuSelection = 0;
    public static int menuTop = 0;
    public static int menuVisible = 0;
    /**
     * Set once a key press has been acted on, so the same press is not handled again on the next
     * frame. It is cleared on key release, on a direction key and by paint when no key is latched.
     */
    public static boolean inputLocked = false;
    /**
     * Frame tick used as a timer by most scenes; setMode and the scenes reset it to 0, and the run
     * loop wraps it at 30000.
     */
    public static int frameCounter = 0;
    /**
     * Raw key code and its game action, latched by keyPressed until lockInput clears them, so the
     * next paint sees the press. -6 and -7 are the soft keys and are read from lastKey.
     */
    public static int lastKey = 0;
    public static int gameAction = 0;

    public static String statusText;
    public static boolean historyOpen = false;
    public static int historySelection = 0;
    /**
     * Half side of the 16 black squares drawn by the wipe effects: 16 or more covers the screen
     * and -1 means no wipe. The intro reuses it as a moving reveal edge.
     */
    public static int wipeRadius = 17;
    /**
     * Next step of runSetupStep, from 1 to 26.
     */
    public static int setupStep = 1;
    /**
     * Top-level screen: 0 title, 1 splash, 2 main menu, 3 loading, 4 text page, 5 play, 6 new-game
     * confirmation list. It starts at 3 so loading runs first.
     */
    public static int currentScreen = 3;
    /**
     * Scene in play. 0 marks the info panel as open; the scene is then kept in previousMode and
     * the scene's own previousMode in savedMode, and all three are swapped back when the panel
     * closes.
     */
    public static int currentMode = 1;
    public static int previousMode = 1;
    public static int savedMode = 1;
    /**
     * Step inside the current scene's own state machine; its meaning depends on currentMode, and
     * setMode with restart resets it to 0.
     */
    public static int subState = 0;
    /**
     * The highlighted entry of the current scene, the chosen row of a list, or just before a scene
     * change the mode being left. Scenes use ids that do not overlap with their neighbours', for
     * example 3 to 9 on the map and 10 to 15 in the room.
     */
    public static int selection = 0;
    public static boolean infoPanelOpen = false;
    /**
     * Progress flags set by events and saved in bytes 44 to 48; several scenes test them to unlock
     * actions or pick sections.
     */
    public static boolean hasSpecialNeck = false;
    public static boolean hasBlackKey = false;
    public static boolean hasGoldShoes = false;
    public static boolean hasCarbonCable = false;
    public static boolean hasDiamondDrill = false;
    /**
     * Day number, counted like daysPlayed, of the booked appointment, or 0 when none is booked.
     */
    public static int appointmentDay = 0;
    /**
     * Per-visit limits reset when a date or bar visit starts: one gift, a few talks, one bonus and
     * a few compliments and drinks.
     */
    public static boolean itemGiven = false;
    public static int talkCount = 0;
    public static boolean bonusUsed = false;
    public static int complimentCount = 0;
    public static int drinkCount = 0;
    public static boolean dateBonusUsed = false;
    /**
     * Mood during a date or bar visit; every change keeps it within 0 to 100. It gates actions
     * through canDoAction and turns into score when a date ends.
     */
    public static int mood = 0;
    public static String characterName;
    public static String pinCode;
    public static int characterType = 0;
    /**
     * Offsets of the most recent talk topics, newest first, so talks do not repeat; set to 99,
     * never a valid offset, when a date or bar visit starts.
     */
    public static int[] recentTopics = new int[4];
    /**
     * Position of the floating picture in the photo scenes, rolled again every fourth frame.
     */
    public static int floatX = 8 + randomBelow(85);
    public static int floatY = 8 + randomBelow(97);
    public static String[] highScoreNames = new String[5];
    public static int[] highScoreValues = new int[5];
    /**
     * The player's rank from the server reply, shown in the score table header.
     */
    public static int rankPosition = 0;
    /**
     * Score at which each rank begins; rankIndex returns the index of the last threshold reached.
     */
    public static final int[] rankThresholds = {0, 181, 501, 851, 1201, 1601, 2051, 2551, 3101};
    /**
     * Price of browser orders for items 0 to 2, indexed by subState - 2 in drawBrowser.
     */
    public static final int[] orderCosts = {99, 200, 400};
    /**
     * Indexed by itemCounts[3], which stays within 0 to 4.
     */
    public static final int[] bribeCosts = {400, 800, 1200, 1700, 2500};

    /**
     * Stats, money and calendar of the current game. Values that can pass 99 are saved as a
     * hundreds byte and a remainder byte.
     */
    public static int power = 0;
    public static int wisdom = 0;
    public static int romance = 0;
    public static int gold = 0;
    public static int daysPlayed = 0;
    public static int dayOfMonth = 0;
    public static int month = 0;
    public static int energy = 0;
    public static int score = 0;
    /**
     * neglectDays and scandalLevel rise by one every night; the care actions reset them, and their
     * sum divided by 8 is taken off lesson and date points.
     */
    public static int neglectDays = 0;
    public static int scandalLevel = 0;
    /**
     * Held items. Index 3 is instead the relationship level, 0 to 4, raised after each date and
     * skipped by every inventory display.
     */
    public static int[] itemCounts = new int[7];
    /**
     * Days left until ordered items 0 to 2 arrive; -1 marks an arrival not yet announced through
     * ^5. Entry 3 is 1 while a paid appointment is pending and is cleared after it.
     */
    public static int[] itemTimer = new int[4];
    /**
     * Indexed by item number. This is the score for giving the item on a study date, and a quarter
     * of it raises mood on a date. Entries 4 to 6 match the shop prices.
     */
    public static int[] itemPrices = {40, 60, 80, 0, 15, 20, 10};

    /**
     * Save image written as record 1: byte 0 is the music flag, byte 1 marks a game in progress,
     * bytes 2 to 70 hold game state and bytes 71 to 74 the browser history codes filled by
     * addCode.
     */
    public static byte[] recordBuffer = new byte[75];
    public static RecordStore recordStore = null;
    /**
     * Shared input stream, used by the text loader during setup and by httpGet later.
     */
    public static InputStream resourceStream = null;
    /**
     * Parser state kept between readResource calls, so loading the dialogue can be spread over
     * several setup steps.
     */
    public static int readChar;
    public static int lineNumber;
    public static StringBuffer lineBuffer;
    public static int sectionCount;
    public static boolean isCommentLine;
    public static boolean lineFlagRead;
    /**
     * Vertical bob of the cursor sprite, folded from frameCounter into the cycle 0, 1, 2, 3, 2, 1.
     */
    public static int bobOffset;
    /**
     * Work queued for the run loop: 1 fetches a player code, 2 submits the score, 10 exits. paint
     * only sets it, so the blocking calls happen outside paint.
     */
    public static int pendingRequest = 0;
    /**
     * Pixel offset of the one scrolling label; keyPressed resets it so a label starts from its
     * beginning after each key.
     */
    public static int scrollTicker = 0;
    /**
     * Guards paint against re-entry, since several scenes call serviceRepaints from inside paint.
     */
    public static boolean painting = false;
    public static int unusedCounter = 0;
    public static boolean musicEnabled = true;
    /**
     * Gold earned by the last work shift, shown in text through ^4.
     */
    public static int earnings = 0;
    public static DirectGraphics directGraphics;
    /**
     * One 128-pixel row of 12-bit colours, written twice per sample row into currentImage.
     */
    public static short[] pixelRow = new short[128];
    public static int fractalCenterX;
    public static int fractalCenterY;
    public static int pointX;
    public static int pointY;
    public static int orbitX;
    public static int orbitY;
    public static int orbitXSquared;
    public static int orbitYSquared;
    public static int iterations;
    /**
     * Banner strip position: 44 is the rest position, 45 to 109 a scroll in progress.
     */
    public static int bannerScrollX = 44;

    // Renders a fixed-point fractal background into currentImage and reloads the shared sprites.
    private static void renderFractalBackground(int variant) {
        // viewX and viewY over 100 give the centre of the fractal view. Each variant looks at a
        // different spot and has its own colour formula below.
        int viewX = 0, viewY = 0;
        if (variant == 0)       { viewX = 197; viewY = 280; }
        else if (variant == 1 || variant == 6) {
                                  viewX = 175; viewY = 275; }
        else if (variant == 2)  { viewX = 66;  viewY = 206; }
        else if (variant == 3)  { viewX = 178; viewY = 117; }
        else if (variant == 4)  { viewX = 189; viewY = 107; }
        else if (variant == 5)  { viewX = 98;  viewY = 228; }
        else                      moodMeterImage = null;

        // All image references are dropped before the new 128x128 image is allocated, so System.gc
        // can free their memory first. The shared sprites and images are loaded again at the end,
        // so callers can use them afterwards.
        directGraphics = null; currentImage = null; cursorSprite = null;
        itemSprite = null; sleepSprite = null; bannerImage = null;
        energyBarImage = null; panelImage = null; panelGraphics = null;
        System.gc();

        // currentImage becomes the generated background; it is written through DirectGraphics so
        // whole pixel rows can be set at once.
        currentImage = Image.createImage(128, 128);
        directGraphics = DirectUtils.getDirectGraphics(currentImage.getGraphics());
        // Fixed point with 12 fraction bits, so 4096 means 1.0. For example, viewX 197 gives
        // 197*4096/100 = 8069, which is about 1.97.
        fractalCenterX = (viewX << 12) / 100;
        fractalCenterY = (viewY << 12) / 100;

        // The picture is sampled on a 64x64 grid and each sample fills a 2x2 block, which quarters
        // the iteration work for a 128x128 image.
        for (int y = 0; y < 64; y++) {
            int line = y << 1;
            for (int x = 0; x < 64; x++) {
                int col = x << 1;
                // The sample point is fractalCenter minus 2.0 plus the grid position in 1/4096
                // steps, so the 64 samples span only 64/4096, about 0.016. With viewX 197 the real
                // part starts at 8069 - 8192 = -123, about -0.03.
                pointX = fractalCenterX - 8192 + x;
                pointY = fractalCenterY - 8192 + y;
                iterations = 0;
                orbitX = 0;
                orbitY = 0;
                // Except for variant 6, two grid rectangles skip the loop and keep iterations at
                // 0, so those blocks get the colour for a count of 0.
                if (variant == 6 || !(x >= 0 && x <= 50 && y >= 46 && y <= 59) &&
                    !(x >= 36 && x <= 52 && y >= 25 && y <= 41)) {
                    // Iterates z = z*z + c in fixed point: the squares are shifted by 12, and the
                    // product by only 11, which doubles it to 2xy. The loop stops after 63
                    // iterations or once the squares of the previous z sum to more than 16384,
                    // which is 4.0.
                    do {
                        orbitXSquared = (orbitX * orbitX) >> 12;
                        orbitYSquared = (orbitY * orbitY) >> 12;
                        orbitY = ((orbitX * orbitY) >> 11) + pointY;
                        orbitX = (orbitXSquared - orbitYSquared) + pointX;
                        iterations++;
                    } while (iterations != 63 && orbitXSquared + orbitYSquared <= 16384);
                }
                // Colours are in the 444 format passed to drawPixels: red in bits 8 to 11, green 4
                // to 7, blue 0 to 3. Variant 1 with 63 iterations gives 3 + (15 << 4) + 3840 =
                // 0xFF3, and with 0 iterations 0xF00.
                if (variant == 0) {
                    pixelRow[col] = (short)((iterations >> 3) + (iterations >> 4 << 4) + (iterations >> 2 << 8));
                } else if (variant == 1 || variant == 6) {
                    pixelRow[col] = (short)((iterations >> 4) + (iterations >> 2 << 4) + 3840);
                } else if (variant == 2) {
                    pixelRow[col] = (short)((iterations >> 2) + (iterations >> 3 << 4) + 1152 + (iterations >> 3 << 8));
                } else if (variant == 3) {
                    pixelRow[col] = (short)(143 + (iterations >> 3 << 4) + (iterations >> 2 << 8));
                } else if (variant == 4) {
                    pixelRow[col] = (short)((iterations >> 2) + (iterations >> 3 << 4) + (iterations >> 2 << 8));
                } else if (variant == 5) {
                    pixelRow[col] = (short)((iterations >> 4) + 128 + (iterations >> 3 << 4) + (iterations >> 2 << 8));
                }
                pixelRow[col + 1] = pixelRow[col];
            }
            // Each computed row is written to screen rows 2y and 2y + 1, completing the 2x2
            // blocks.
            directGraphics.drawPixels(pixelRow, false, 0, 128, 0, line, 128, 1, 0, 444);
            directGraphics.drawPixels(pixelRow, false, 0, 128, 0, line + 1, 128, 1, 0, 444);
        }

        // Variant 6 takes overlay 11 and pastes it at y 36, the other variants overlay 10 at y 42.
        // moodMeterImage only holds the overlay briefly and is released before the real mood meter
        // is loaded.
        if (variant == 6) {
            moodMeterImage = loadImage(imagePaths[11]);
        } else {
            moodMeterImage = loadImage(imagePaths[10]);
        }
        if (variant == 6) {
            directGraphics.drawImage(moodMeterImage, 0, 36, 0, 0);
        } else {
            directGraphics.drawImage(moodMeterImage, 0, 42, 0, 0);
        }
        moodMeterImage = null;
        System.gc();

        // Reloads everything dropped at the top. panelImage is recreated blank, so its content has
        // to be drawn again before it is shown.
        moodMeterImage = loadImage("/t.p");
        cursorSprite = new Sprite("/c.p", 16, 16);
        itemSprite = new Sprite("/p.p", 16, 16);
        sleepSprite = new Sprite("/z.p", 16, 16);
        bannerImage = loadImage("/a.p");
        energyBarImage = loadImage("/u.p");
        panelImage = Image.createImage(122, 77);
        panelGraphics = panelImage.getGraphics();
        panelGraphics.setFont(font);
    }

    /**
     * Once started, the strip moves one pixel per frame from 44 to 109 and snaps back to 44; at
     * rest it starts with a 1 in 200 chance per frame. The clip shows it only through a 51x9
     * window at (58, 47).
     */
    private static void drawBanner(Graphics gfx) {
        if (bannerScrollX > 44) {
            if (++bannerScrollX > 109)
                bannerScrollX = 44;
        } else if (randomBelow(200) == 0)
            ++bannerScrollX;
        gfx.setClip(58, 47, 51, 9);
        gfx.drawImage(bannerImage, bannerScrollX, 47, 0);
        gfx.setClip(0, 0, 128, 128);
    }

    /**
     * Shows this canvas and starts the loop; the first paint lands on currentScreen 3, so loading
     * runs before anything else is drawn.
     */
    public GameScreen() {
        Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
        startThread();
    }

    private static void loadSceneImage(int idx) {
        // Asking for the index already loaded does nothing, unless currentImage has been released,
        // in which case the image is built again.
        if (idx != currentImageIndex || currentImage == null) {
            if (idx == 11) {
                renderFractalBackground(6);
            } else if (idx == 10) {
                renderFractalBackground(0);
            } else if (idx == 12 || idx == 13 || idx == 14 || idx == 15 || idx == 16) {
                // All of 12 to 16 use variant 1 + itemCounts[3], so that level picks the look,
                // not idx itself.
                renderFractalBackground(1 + itemCounts[3]);
            } else {
                // The old image is released before the new one is read, so only one full-screen
                // image is held at a time.
                directGraphics = null;
                currentImage = null;
                System.gc();
                currentImage = loadImage(imagePaths[idx]);
            }
            // Recorded only after the switch; it is saved in byte 42 so a restored game rebuilds
            // the same scene image.
            currentImageIndex = idx;
        }
    }

    /**
     * Builds the main menu: "continue" (action 0) only when byte 1 marks a game in progress, then
     * actions 1, 3, 4 and 5, which updateMenu maps to new game, two text pages and exit.
     */
    private static void resetMenu() {
        menuCount = 0;
        if (recordBuffer[1] == 1) { menuLabels[menuCount] = strings[75]; menuActions[menuCount] = 0; ++menuCount; }
        menuLabels[menuCount] = strings[76]; menuActions[menuCount] = 1; ++menuCount;
        menuLabels[menuCount] = strings[79]; menuActions[menuCount] = 3; ++menuCount;
        menuLabels[menuCount] = strings[80]; menuActions[menuCount] = 4; ++menuCount;
        menuLabels[menuCount] = strings[81]; menuActions[menuCount] = 5; ++menuCount;
        menuSelection = 0; menuTop = 0; menuVisible = menuCount;
        if (menuCount > 4) menuVisible = 4;
        // The 44 px scrollbar track (four 11 px rows) is divided per entry: 5 entries give step 8
        // and remainder 4, a thumb of 4*8+4 = 36 px.
        menuScrollStep = 44 / menuCount; menuScrollRemainder = 44 % menuCount;
        panelDirty = true;
    }

    /**
     * Draws the loading screen and performs one loading step per frame, returning true after step
     * 26. Each step lights one more of the 26 progress segments; steps with no case here (19, 21
     * and 26) only advance the bar.
     */
    private boolean runSetupStep(Graphics gfx) {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setColor(0, 192, 255);
        if (strings[2] != null)
            gfx.drawString(strings[2], 128 - font.stringWidth(strings[2]) >> 1, 45, 0);
        for (int i = 0; i < 26; ++i) {
            if (i < setupStep) gfx.setColor(0, 192, 255);
            else gfx.setColor(0, 0, 96);
            gfx.fillRect(12 + i * 4, 66, 3, 6);
        }
        gfx.setColor(0, 64, 160);
        gfx.drawRect(10, 64, 106, 9);
        // The order matters: text chunks 0 to 8 run in sequence at steps 2 to 10 because the
        // parser keeps its position in static fields, and step 18 needs the strings already read
        // for its labels and prompts.
        switch (setupStep) {
        case 1:
            panelImage = Image.createImage(122, 77);
            panelGraphics = panelImage.getGraphics();
            panelGraphics.setFont(font);
            break;
        case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
            loadText(setupStep - 2);
            break;
        case 11:
            cursorSprite = new Sprite("/c.p", 16, 16);
            for (int i = 0; i < 5; ++i) highScoreNames[i] = "";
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
            // Splash image shown by screen 1 once loading ends; it is replaced by the title image
            // after the splash.
            currentImage = loadImage("/n.png");
            break;
        case 18:
            backCommand = new Command(strings[4], Command.BACK, 1);
            okCommand = new Command(strings[3], Command.OK, 1);
            urlForm = new Form("");
            // Address field of up to 28 characters, prefilled with urlText.
            urlField = new TextField(null, urlText, 28, TextField.ANY);
            urlForm.append(urlField);
            urlForm.addCommand(okCommand);
            urlForm.addCommand(backCommand);
            urlForm.setCommandListener(this);
            System.gc();
            nameForm = new Form("");
            // Name field prefilled with strings[66], which also stays the name if the form is left
            // with Back.
            nameField = new TextField(null, strings[66], 14, TextField.ANY);
            nameForm.append(strings[65]);
            nameForm.append(nameField);
            nameForm.addCommand(okCommand);
            nameForm.addCommand(backCommand);
            nameForm.setCommandListener(this);
            characterName = strings[66];
            System.gc();
            codeForm = new Form("");
            codeField = new TextField(null, "", 14, TextField.ANY);
            codeForm.append(strings[59]);
            codeForm.append(codeField);
            codeForm.addCommand(okCommand);
            codeForm.addCommand(backCommand);
            codeForm.setCommandListener(this);
            pinCode = "";
            System.gc();
            break;
        case 20:
            // Reads the save without rebuilding scene text, so the menu knows from byte 1 whether
            // to offer "continue"; choosing it reads the save again with restoreState set.
            loadGame(false);
            resetMenu();
            wipeRadius = 17;
            currentScreen = 3;
            break;
        case 22: case 23: case 24: case 25:
            System.gc();
            break;
        default:
            break;
        }
        if (++setupStep > 26)
            return true;
        return false;
    }

    /**
     * Masking the sign bit keeps the remainder in 0 to bound - 1. bound must be positive, since a
     * remainder by zero throws ArithmeticException.
     */
    private static int randomBelow(int bound) {
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Synchronized so two callers cannot both see null and start two loops.
     */
    private synchronized void startThread() {
        if (thread == null) { thread = new Thread(this); thread.start(); }
    }

    /**
     * Used before handing the display to a form: the loop ends at its next check of thread, and
     * the game is saved in case the application is left while the form is up.
     */
    private static synchronized void stopThread() {
        thread = null;
        saveGame();
    }

    // Closes the store until it reports that it is no longer open.
    private static void closeStore(RecordStore rs) {
        if (rs == null) return;
        boolean closed = false;
        // Each open needs its own close, so closeRecordStore is repeated until the store reports
        // it is not open; any other exception is ignored and the close is tried again.
        while (!closed) {
            try { rs.closeRecordStore(); }
            catch (RecordStoreNotOpenException e) { closed = true; }
            catch (Exception e) { }
        }
    }

    /**
     * Reads the save into the static fields; with restoreState set it also rebuilds the text panel
     * of the saved scene.
     */
    private static void loadGame(boolean restoreState) {
        try {
            recordStore = RecordStore.openRecordStore("LK10605", true);
            // First run: record 1 gets the 75-byte buffer with byte 0 set to 1 and record 2 a
            // placeholder name, so later reads find ids 1 and 2; then a new game is set up for
            // character type 0.
            if (recordStore.getNumRecords() == 0) {
                recordBuffer[0] = 1; playTime = 0; gamesStarted = 0;
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
                { ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
                  dataOutputStream.writeUTF("a"); byte[] data = byteStream.toByteArray();
                  recordStore.addRecord(data, 0, data.length); dataOutputStream.close(); }
                resetGame(0);
            } else {
                // Record 2 holds the name written with writeUTF, record 1 the byte layout written
                // by saveGame.
                byte[] data = recordStore.getRecord(2);
                { DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                  characterName = dataInputStream.readUTF(); dataInputStream.close(); }
                recordBuffer = recordStore.getRecord(1);
                musicEnabled = (recordBuffer[0] == 1);
                currentScreen = recordBuffer[2]; currentMode = recordBuffer[3]; subState = recordBuffer[4]; selection = recordBuffer[5];
                power = recordBuffer[6]; wisdom = recordBuffer[7]; romance = recordBuffer[8];
                // Split values rejoin as hundreds*100 + remainder, so bytes 9 and 10 holding 12
                // and 34 give 1234 gold.
                gold = recordBuffer[9]*100 + recordBuffer[10]; daysPlayed = recordBuffer[11]*100 + recordBuffer[12];
                dayOfMonth = recordBuffer[13]; month = recordBuffer[14]; energy = recordBuffer[15];
                score = recordBuffer[16]*100 + recordBuffer[17]; neglectDays = recordBuffer[18]; scandalLevel = recordBuffer[19];
                for (int i = 0; i < 7; ++i) itemCounts[i] = recordBuffer[20+i];
                for (int i = 0; i < 4; ++i) itemTimer[i] = recordBuffer[27+i];
                appointmentDay = recordBuffer[31]*100 + recordBuffer[32]; previousMode = recordBuffer[33];
                nextBlock = recordBuffer[34]*100 + recordBuffer[35]; talkCount = recordBuffer[36];
                bonusUsed = recordBuffer[37] == 1; complimentCount = recordBuffer[38]; drinkCount = recordBuffer[39];
                dateBonusUsed = recordBuffer[40] == 1; characterType = recordBuffer[41]; currentImageIndex = recordBuffer[42];
                hasSpecialNeck = recordBuffer[44] == 1; hasBlackKey = recordBuffer[45] == 1; hasGoldShoes = recordBuffer[46] == 1;
                hasCarbonCable = recordBuffer[47] == 1; hasDiamondDrill = recordBuffer[48] == 1; mood = recordBuffer[49];
                itemGiven = recordBuffer[50] == 1;
                sectionIndex = recordBuffer[51]*100 + recordBuffer[52];
                scrollOffset = recordBuffer[53]; lineCount = recordBuffer[54]; visibleLines = recordBuffer[55];
                lineRemainder = recordBuffer[56]; lineStep = recordBuffer[57];
                lineIndex = recordBuffer[58]*100 + recordBuffer[59]; wipeRadius = recordBuffer[60];
                // playTime is stored as three base-100 bytes, so 12, 3 and 45 give 120345.
                playTime = recordBuffer[61]*10000 + recordBuffer[62]*100 + recordBuffer[63];
                gamesStarted = recordBuffer[64]; serverCode = recordBuffer[65]*100 + recordBuffer[66];
                for (int i = 0; i < 4; ++i) recentTopics[i] = recordBuffer[67+i];
                // Restores what the panel showed: the answer list for quiz modes 28 and 47 at
                // subState 1, a blank page for the browser (mode 19), otherwise the saved
                // sentence.
                if (restoreState) {
                    if ((currentMode == 28 || currentMode == 47) && subState == 1) prepareLines(false);
                    else if (currentMode == 19) { subState = 0; showText(" "); }
                    else showText(sentences[lineIndex]);
                }
            }
            // The store is closed on success and on failure; a failed read leaves whichever fields
            // were already set.
            closeStore(recordStore);
        } catch (Exception e) { closeStore(recordStore); }
        // Mode 0 means the info panel was open when saving, so the scene kept in previousMode is
        // resumed.
        if (currentMode == 0) setMode(previousMode, true);
        // The sleep scene draws the date in its status line, so it is rebuilt here; for other
        // scenes setMode sets statusText.
        if (currentMode == 12)
            statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
        else
            statusText = "";
    }

    /**
     * Copies every game field into recordBuffer and replaces the store with it plus the name.
     * Bytes 1, 43 and 71 to 74 are not set here and keep what other code put there.
     */
    private static void saveGame() {
        recordBuffer[0] = (byte)(musicEnabled ? 1 : 0); recordBuffer[2] = (byte)currentScreen; recordBuffer[3] = (byte)currentMode;
        recordBuffer[4] = (byte)subState; recordBuffer[5] = (byte)selection; recordBuffer[6] = (byte)power; recordBuffer[7] = (byte)wisdom; recordBuffer[8] = (byte)romance;
        // Values above 99 are split into hundreds and remainder: 1234 gold gives 12 and 34. A
        // single byte holds -128 to 127, so the hundreds part comes back unchanged only up to 127.
        recordBuffer[9] = (byte)(gold/100); recordBuffer[10] = (byte)(gold-recordBuffer[9]*100);
        recordBuffer[11] = (byte)(daysPlayed/100); recordBuffer[12] = (byte)(daysPlayed-recordBuffer[11]*100);
        recordBuffer[13] = (byte)dayOfMonth; recordBuffer[14] = (byte)month; recordBuffer[15] = (byte)energy;
        recordBuffer[16] = (byte)(score/100); recordBuffer[17] = (byte)(score-recordBuffer[16]*100);
        recordBuffer[18] = (byte)neglectDays; recordBuffer[19] = (byte)scandalLevel;
        for (int i = 0; i < 7; ++i) recordBuffer[20+i] = (byte)itemCounts[i];
        for (int i = 0; i < 4; ++i) recordBuffer[27+i] = (byte)itemTimer[i];
        recordBuffer[31] = (byte)(appointmentDay/100); recordBuffer[32] = (byte)(appointmentDay-recordBuffer[31]*100);
        recordBuffer[33] = (byte)previousMode;
        recordBuffer[34] = (byte)(nextBlock/100); recordBuffer[35] = (byte)(nextBlock-recordBuffer[34]*100);
        recordBuffer[36] = (byte)talkCount; recordBuffer[37] = (byte)(bonusUsed ? 1 : 0); recordBuffer[38] = (byte)complimentCount; recordBuffer[39] = (byte)drinkCount;
        recordBuffer[40] = (byte)(dateBonusUsed ? 1 : 0); recordBuffer[41] = (byte)characterType; recordBuffer[42] = (byte)currentImageIndex;
        recordBuffer[44] = (byte)(hasSpecialNeck ? 1 : 0); recordBuffer[45] = (byte)(hasBlackKey ? 1 : 0);
        recordBuffer[46] = (byte)(hasGoldShoes ? 1 : 0); recordBuffer[47] = (byte)(hasCarbonCable ? 1 : 0);
        recordBuffer[48] = (byte)(hasDiamondDrill ? 1 : 0); recordBuffer[49] = (byte)mood; recordBuffer[50] = (byte)(itemGiven ? 1 : 0);
        recordBuffer[51] = (byte)(sectionIndex/100); recordBuffer[52] = (byte)(sectionIndex-recordBuffer[51]*100);
        recordBuffer[53] = (byte)scrollOffset; recordBuffer[54] = (byte)lineCount; recordBuffer[55] = (byte)visibleLines;
        recordBuffer[56] = (byte)lineRemainder; recordBuffer[57] = (byte)lineStep;
        recordBuffer[58] = (byte)(lineIndex/100); recordBuffer[59] = (byte)(lineIndex-recordBuffer[58]*100);
        recordBuffer[60] = (byte)wipeRadius;
        recordBuffer[61] = (byte)(playTime/10000); recordBuffer[62] = (byte)((playTime-recordBuffer[61]*10000)/100);
        recordBuffer[63] = (byte)(playTime-recordBuffer[61]*10000-recordBuffer[62]*100);
        recordBuffer[64] = (byte)gamesStarted; recordBuffer[65] = (byte)(serverCode/100); recordBuffer[66] = (byte)(serverCode-recordBuffer[65]*100);
        for (int i = 0; i < 4; ++i) recordBuffer[67+i] = (byte)recentTopics[i];
        // Deleting and recreating the store gives the two records ids 1 and 2 again, matching the
        // ids loadGame reads.
        try {
            RecordStore.deleteRecordStore("LK10605");
            recordStore = RecordStore.openRecordStore("LK10605", true);
            recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            { ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
              DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
              dataOutputStream.writeUTF(characterName); byte[] data = byteStream.toByteArray();
              recordStore.addRecord(data, 0, data.length); dataOutputStream.close(); }
            closeStore(recordStore);
        } catch (Exception e) { }
    }

    /**
     * Game loop: while this is the current thread, it ticks the timers, runs a queued request,
     * paints one frame synchronously and then waits out the rest of an 80 ms frame.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        while (me == thread) {
            long t = System.currentTimeMillis();
            Displayable display;
            // Time advances only while this canvas is on screen; while a form or another
            // application is in front, the loop idles in 500 ms waits.
            if ((display = Display.getDisplay(LadyKillerMIDP.midlet).getCurrent()) == this && display.isShown()) {
                // 126 frames of play make one playTime unit, about 10 s at full pace.
                if (currentScreen == 5 && currentMode != 39 && currentMode != 40 && currentMode != 41) ++frameTicks;
                if (frameTicks > 125) { frameTicks = 0; ++playTime; }
                if (++frameCounter > 30000) frameCounter = 0;
                // Requests are run here rather than in paint so the blocking HTTP call happens
                // between frames; the flag is cleared before the call so it runs once.
                if (pendingRequest == 1) { pendingRequest = 0; contactServer(0); }
                else if (pendingRequest == 2) { pendingRequest = 0; contactServer(1); }
                else if (pendingRequest == 10) { pendingRequest = 0; LadyKillerMIDP.midlet.exitRequested(); }
                // serviceRepaints returns after paint has run, so the frame time measured below
                // includes the drawing.
                repaint(); serviceRepaints();
            } else {
                // Leaving the screen during modes 39 to 41 puts the player back on the work menu
                // with that entry highlighted.
                if (currentMode == 39 || currentMode == 40 || currentMode == 41) { selection = currentMode; setMode(7, true); lockInput(); }
                try { synchronized(this) { wait(500L); } } catch(InterruptedException e) { }
            }
            // A pass shorter than 80 ms waits for the remainder; a longer one only yields.
            if ((t = System.currentTimeMillis() - t) < 80L) {
                try { synchronized(this) { wait(80L - t); } } catch(InterruptedException e) { }
            } else Thread.yield();
        }
    }

    // Remembers a visited address code in the browser history slots.
    private static void addCode(int code) {
        boolean found = false;
        // A code already in slots 71 to 74 is not stored twice.
        for (int i = 1; i < 5; ++i)
            if (recordBuffer[70+i] == code) found = true;
        if (!found) {
            int i;
            // Takes the first empty slot from byte 71 on.
            for (i = 1; i < 5 && recordBuffer[70+i] != 0; ++i);
            recordBuffer[70+i] = (byte)code;
        }
    }

    /**
     * Handles OK and Back on the three forms. Every path puts this canvas back, restarts the loop
     * that stopThread ended and clears the latched key, so the press that closed the form is not
     * read again by the game.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (d == codeForm) {
            // The code is sent upper-cased; subState 7 makes drawEnding go on to 8, which queues
            // request 1 with whatever pinCode holds.
            if (cmd == okCommand) pinCode = codeField.getString().toUpperCase();
            Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
            subState = 7; lastKey = 0; gameAction = 0; inputLocked = false; startThread();
        }
        if (d == nameForm) {
            if (cmd == okCommand) characterName = nameField.getString();
            // With either button the intro resumes at subState 4, which after a pause shows
            // section 2; Back keeps the name the field started with.
            sectionIndex = 1; lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]);
            subState = 4;
            Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
            startThread(); lastKey = 0; gameAction = 0; inputLocked = false;
        }
        if (d == urlForm) {
            if (cmd == backCommand) { Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this); startThread(); lastKey = 0; gameAction = 0; inputLocked = false; }
            if (cmd == okCommand) {
                String message;
                // The address is matched by its ending against the four site names in strings 11,
                // 14, 17 and 20, then two message-only sites; anything else gets one of two random
                // replies. Each matched shop is remembered in the history as code 1 to 4.
                if (urlField.getString().toLowerCase().endsWith(strings[11])) {
                    addCode(1);
                    message = strings[12];
                    // An order already on its way (timer above 0) only shows a note; otherwise
                    // subState 2 to 4 asks to confirm ordering item 0 to 2 at orderCosts[subState
                    // - 2].
                    if (itemTimer[0] > 0) { message = message + " " + strings[28]; subState = 1; }
                    else { message = message + " " + strings[13]; selection = 2; subState = 2; }
                } else if (urlField.getString().toLowerCase().endsWith(strings[14])) {
                    addCode(2);
                    message = strings[15];
                    if (itemTimer[1] > 0) { message = message + " " + strings[28]; subState = 1; }
                    else { message = message + " " + strings[16]; selection = 2; subState = 3; }
                } else if (urlField.getString().toLowerCase().endsWith(strings[17])) {
                    addCode(3);
                    message = strings[18];
                    if (itemTimer[2] > 0) { message = message + " " + strings[28]; subState = 1; }
                    else { message = message + " " + strings[19]; selection = 2; subState = 4; }
                } else if (urlField.getString().toLowerCase().endsWith(strings[20])) {
                    addCode(4);
                    message = strings[21];
                    if (itemTimer[3] > 0) { message = message + " " + strings[23+itemCounts[3]] + ". " + strings[29]; subState = 1; }
                    else {
                        // The appointment is a week away, moved back off the two days where
                        // daysPlayed % 7 is 6 or 0: day 13 gives 20 - 1 = 19 and day 14 gives 21 -
                        // 2 = 19, both landing on 19 % 7 = 5. drawBrowser clears it again if the
                        // player declines or cannot pay.
                        appointmentDay = daysPlayed + 7;
                        if (daysPlayed % 7 == 6) --appointmentDay;
                        else if (daysPlayed % 7 == 0) appointmentDay -= 2;
                        message = message + " " + strings[23+itemCounts[3]] + ". " + strings[22];
                        selection = 2; subState = 5;
                    }
                } else if (urlField.getString().toLowerCase().endsWith(strings[5])) {
                    message = strings[6]; subState = 1;
                } else if (urlField.getString().toLowerCase().endsWith(strings[7])) {
                    message = strings[8]; subState = 1;
                } else {
                    message = strings[9 + randomBelow(2)]; subState = 1;
                }
                showText(message);
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
                // The address line keeps about 104 px of text: characters are added until that
                // width is reached, then "..." is appended and the loop ends.
                int end = urlField.getString().length();
                StringBuffer buf = new StringBuffer();
                for (int j = 0; j < end; ++j) {
                    buf.append(urlField.getString().charAt(j));
                    if (panelGraphics.getFont().stringWidth(buf.toString()) >= 104) {
                        buf.append("...");
                        j = end;
                    }
                }
                urlText = buf.toString();
                startThread(); lastKey = 0; gameAction = 0; inputLocked = false;
            }
        }
    }

    /**
     * Energy bar. The fill is clipped to 2 + energy/4 px, which is 27 px at 100, and shifts from
     * red toward blue once energy passes 10. At 100, shade is 90, giving red 75 and blue 235.
     */
    private static void drawEnergyBar(Graphics gfx) {
        int shade = energy - 10;
        if (shade < 0) shade = 0;
        gfx.setClip(1, 118, 30, 11);
        gfx.drawImage(energyBarImage, 1, 118, 0);
        // For example energy 40 gives a 12 px fill and shade 30, so red 195 and blue 115.
        gfx.setClip(1, 118, 2 + (energy >> 2), 11);
        gfx.setColor(255 - (shade << 1), 63, 55 + (shade << 1));
        gfx.fillRect(3, 121, 24, 3);
        gfx.setColor(255 - (shade << 1), 170, 55 + (shade << 1));
        gfx.drawLine(3, 120, 26, 120);
        gfx.drawLine(23, 122, 25, 122);
        gfx.drawLine(24, 121, 24, 123);
        gfx.setColor(127 - shade, 27, 27 + shade);
        gfx.drawLine(3, 124, 26, 124);
        gfx.drawLine(4, 122, 6, 122);
        gfx.setClip(0, 0, 128, 128);
    }

    /**
     * Draws one frame for currentScreen. State changes happen here as well, because each draw
     * method also acts on the latched key.
     */
    public final void paint(Graphics gfx) {
        // A nested call is skipped: scenes that call serviceRepaints from inside paint would
        // otherwise re-enter it.
        if (!painting) {
            painting = true;
            gfx.setFont(font);
            // With no key latched the lock is lifted, so the next press counts.
            if (lastKey == 0 && gameAction == 0) inputLocked = false;
            switch (currentScreen) {
            case 0:
                // Title screen: the wipe opens first, then any key moves to the menu.
                drawBackground(gfx);
                if (wipeRadius > -1) drawWipeOut(gfx);
                else if (lastKey != 0 || gameAction != 0) { currentScreen = 2; frameCounter = 0; lockInput(); }
                break;
            case 1:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, 128, 128);
                gfx.drawImage(currentImage, 15, 51, 0);
                // Splash: while the wipe opens frameCounter is held at 0; 38 frames after it has
                // finished the wipe closes, and the title image then replaces the splash.
                if (frameCounter < 10 && wipeRadius > -1) { drawWipeOut(gfx); frameCounter = 0; }
                else if (frameCounter > 37 && drawWipeIn(gfx)) {
                    currentImage = null; System.gc();
                    currentImage = loadImage(imagePaths[0]);
                    currentScreen = 0; frameCounter = 0; lockInput();
                }
                break;
            case 2:
                drawBackground(gfx);
                updateMenu(gfx, 69);
                // The menu falls back to the title after 76 idle frames; keyPressed resets
                // frameCounter on this screen, so each key restarts the count.
                if (frameCounter > 75) {
                    currentScreen = 0; lastKey = 0; gameAction = 0;
                }
                break;
            case 3:
                if (runSetupStep(gfx)) { currentScreen = 1; frameCounter = 0; }
                break;
            case 4:
                drawBackground(gfx);
                drawTextScroll(gfx, 69);
                // A text page ends once lineIndex runs past its section, returning to the menu.
                if (lineIndex > sectionEnds[sectionIndex]) { currentScreen = 2; panelDirty = true; frameCounter = 0; lockInput(); }
                break;
            case 5:
                // The right soft key during play, except in the browser and the ending, saves and
                // returns to the main menu. A mode 49 message is skipped to its end and its return
                // mode restored first, and an open info panel is closed, so the saved mode is the
                // scene's own.
                if (!inputLocked && lastKey == -7 && currentMode != 19 && currentMode != 48) {
                    if (currentMode == 49) { lineIndex = sectionEnds[sectionIndex] + 1; setMode(previousMode, true); }
                    if (infoPanelOpen) { infoPanelOpen = false; currentMode = previousMode; previousMode = savedMode; }
                    saveGame();
                    directGraphics = null; currentImage = null;
                    System.gc(); currentImage = loadImage(imagePaths[0]);
                    resetMenu(); frameCounter = 0; currentScreen = 2; break;
                }
                // The left soft key opens the info panel only while no section is being read:
                // currentMode becomes 0 so drawScene draws no scene, previousMode keeps the scene
                // and savedMode the scene's own previousMode.
                if (!inputLocked && (lineIndex < sectionStarts[sectionIndex] || lineIndex > sectionEnds[sectionIndex]) && !infoPanelOpen && currentMode != 19 && currentMode != 48 && lastKey == -6) {
                    lockInput(); prepareInfoLines(); savedMode = previousMode;
                    previousMode = currentMode; currentMode = 0; panelDirty = true; infoPanelOpen = true;
                }
                drawScene(gfx);
                if (infoPanelOpen) drawInfoPanel(gfx, 2);
                break;
            case 6:
                drawBackground(gfx);
                if (drawMenuList(gfx, 69, null)) {
                    // New-game confirmation: the entry whose flag is 1 starts the intro in mode 1;
                    // any other entry returns to the menu.
                    if (sentenceFlags[sectionStarts[sectionIndex] + selection] == 1) {
                        currentMode = 1; wipeRadius = 128; subState = 0; currentScreen = 5; infoPanelOpen = false; currentImageIndex = 0; frameCounter = 0;
                    } else { currentScreen = 2; lineCount = 60; }
                    panelDirty = true; lockInput();
                }
                break;
            default: break;
            }
            painting = false;
        }
    }

    /**
     * Menu on the title background: moves the highlight, redraws the panel when needed and runs
     * the chosen action on fire or the left soft key.
     */
    private void updateMenu(Graphics gfx, int panelY) {
        // menuTop follows the highlight so it stays within the four rows shown.
        if (!inputLocked && gameAction == 1 && menuSelection > 0) { panelDirty = true; --menuSelection; if (menuSelection < menuTop) --menuTop; lockInput(); }
        if (!inputLocked && gameAction == 6 && menuSelection < menuCount - 1) { panelDirty = true; ++menuSelection; if (menuSelection >= menuTop + 4) ++menuTop; lockInput(); }
        if (panelDirty) {
            clearPanel();
            panelGraphics.setColor(192, 64, 0);
            panelGraphics.fillRect(0, 0, 122, 11);
            panelGraphics.setColor(255, 255, 255);
            panelGraphics.drawString(strings[74], 122 - panelGraphics.getFont().stringWidth(strings[74]) >> 1, 1, 0);
            for (int i = 0; i < menuVisible; ++i) {
                if (menuSelection == i + menuTop) {
                    panelGraphics.setColor(0, 64, 192);
                    if (menuCount > 4) panelGraphics.fillRect(0, 11 + i * 11, 118, 11);
                    else panelGraphics.fillRect(0, 11 + i * 11, 122, 11);
                    panelGraphics.setColor(255, 255, 255);
                } else panelGraphics.setColor(0, 64, 192);
                panelGraphics.drawString(menuLabels[i + menuTop], 1, 12 + i * 11, 0);
            }
            if (menuCount > 4) {
                panelGraphics.setColor(192, 192, 255);
                panelGraphics.fillRect(119, 11, 3, 44);
                panelGraphics.setColor(64, 64, 255);
                panelGraphics.fillRect(119, 11 + menuTop * menuScrollStep, 3, 4 * menuScrollStep + menuScrollRemainder);
            }
            panelDirty = false;
        }
        drawPanelBorder(gfx, panelY, false, 5);
        // Continue: reload with restoreState, rebuild the saved scene image (showing the loading
        // text first for the generated ones), then enter the saved mode without restarting it.
        // setMode overwrites both mode fields, so they are put back afterwards.
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 0) {
            infoPanelOpen = false; loadGame(true);
            if (currentImageIndex == 10 || currentImageIndex == 12 || currentImageIndex == 11) {
                gfx.setColor(0, 0, 0); gfx.fillRect(0, 0, 128, 128);
                gfx.setColor(0, 192, 255);
                gfx.drawString(strings[2], 128 - font.stringWidth(strings[2]) >> 1, 64, 0);
                serviceRepaints();
            }
            int oldImage = currentImageIndex;
            currentImageIndex = 0; loadSceneImage(oldImage);
            int oldMode = currentMode;
            int oldPrevious = previousMode;
            setMode(currentMode, false);
            currentMode = oldMode; previousMode = oldPrevious;
            currentScreen = 5; panelDirty = true; frameCounter = 0; lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 1) {
            // New game: section 157 is shown as a choice list on screen 6, where only the entry
            // flagged 1 goes on.
            sectionIndex = 157; lineIndex = sectionStarts[sectionIndex];
            prepareLines(false); panelDirty = true; currentScreen = 6; lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 3) {
            // Actions 3 and 4 show sections 173 and 158 as text pages on screen 4.
            sectionIndex = 173; lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]); currentScreen = 4; panelDirty = true; lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 4) {
            sectionIndex = 158; lineIndex = sectionStarts[sectionIndex];
            showText(sentences[lineIndex]); currentScreen = 4; panelDirty = true; lockInput();
            return;
        }
        if (!inputLocked && (gameAction == 8 || lastKey == -6) && menuActions[menuSelection] == 5) {
            // Exit is queued for the run loop rather than done inside paint.
            pendingRequest = 10;
        }
    }

    /**
     * Closes to black: 16 squares centred on a 4x4 grid of 32 px cells grow by one step each call,
     * and at 16 they cover every cell. Returns true once the radius passes 17, so callers switch
     * scenes behind a black screen.
     */
    private static boolean drawWipeIn(Graphics gfx) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0, 0, 0);
        for (int x = 0; x < 4; ++x)
            for (int y = 0; y < 4; ++y)
                gfx.fillRect((x << 5) + 16 - wipeRadius, (y << 5) + 16 - wipeRadius, wipeRadius << 1, wipeRadius << 1);
        if (wipeRadius < 18) ++wipeRadius;
        if (wipeRadius > 17) return true;
        return false;
    }

    /**
     * The reverse of drawWipeIn: the squares shrink by one per call, uncovering what was drawn
     * before them, and true comes back when the radius reaches -1.
     */
    private static boolean drawWipeOut(Graphics gfx) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0, 0, 0);
        for (int x = 0; x < 4; ++x)
            for (int y = 0; y < 4; ++y)
                gfx.fillRect((x << 5) + 16 - wipeRadius, (y << 5) + 16 - wipeRadius,
                    wipeRadius << 1, wipeRadius << 1);
        if (wipeRadius > -1) --wipeRadius;
        if (wipeRadius == -1) return true;
        return false;
    }

    // Reads dialogue lines until lineLimit; '#' starts a section, a leading digit is the line's flag.
    private static void readResource(int lineLimit) {
        try {
            // Stops at lineLimit so loading can be spread over several setup steps. All parser
            // state lives in static fields between calls.
            while (lineNumber < lineLimit && (readChar = resourceStream.read()) != -1) {
                // A digit as the first character of a non-comment line is that sentence's flag,
                // used for the speaker name and for marking right answers, and is not part of the
                // text.
                if (!isCommentLine && !lineFlagRead && readChar >= '0' && readChar <= '9' && lineBuffer.length() == 0) {
                    sentenceFlags[lineNumber] = readChar - 48;
                    lineFlagRead = true;
                } else if (readChar == '#') {
                    // A '#' closes the previous section at the line before it and opens a new one;
                    // the rest of that line is a comment and is not stored.
                    if (sectionCount > 0) sectionEnds[sectionCount-1] = lineNumber - 1;
                    sectionStarts[sectionCount] = lineNumber;
                    sectionCount++;
                    isCommentLine = true;
                } else if (readChar == '\n') {
                    lineFlagRead = false;
                    if (isCommentLine) isCommentLine = false;
                    else {
                        // Each finished line becomes one sentence, and the next slot's flag is
                        // preset to -1, so a line without a leading digit keeps flag -1.
                        sentences[lineNumber] = decodeUtf8(lineBuffer.toString());
                        lineBuffer = new StringBuffer();
                        sentenceFlags[++lineNumber] = -1;
                    }
                } else {
                    if (!isCommentLine) lineBuffer.append((char)readChar);
                }
            }
        } catch (IOException e) { }
    }

    /**
     * Reads /t.t: line 0 into strings, further strings up to the first '#', then the dialogue in
     * chunks. Called once per setup step, with chunk 0 to 8 in order.
     */
    private static void loadText(int chunk) {
        switch (chunk) {
        case 0:
            try {
                resourceStream = LadyKillerMIDP.midlet.getClass().getResourceAsStream("/t.t");
                if (resourceStream != null) {
                    lineNumber = 0;
                    lineBuffer = new StringBuffer();
                    while (lineNumber < 1 && (readChar = resourceStream.read()) != -1) {
                        if (readChar == '\n') {
                            strings[lineNumber] = decodeUtf8(lineBuffer.toString());
                            lineBuffer = new StringBuffer();
                            ++lineNumber;
                        } else lineBuffer.append((char)readChar);
                    }
                }
            } catch (IOException e) { }
            return;
        case 1:
            try {
                if (resourceStream != null) {
                    // 35 is '#'. It ends the strings and is consumed here, so chunk 2 starts inside
                    // that line with isCommentLine set, and the next '#' opens section 0.
                    while ((readChar = resourceStream.read()) != -1 && readChar != 35 && lineNumber < 150) {
                        if (readChar == '\n') {
                            strings[lineNumber] = decodeUtf8(lineBuffer.toString());
                            lineBuffer = new StringBuffer();
                            ++lineNumber;
                        } else lineBuffer.append((char)readChar);
                    }
                }
            } catch (IOException e) { }
            return;
        case 2:
            lineNumber = 0;
            sectionCount = 0;
            isCommentLine = true;
            lineFlagRead = false;
            lineBuffer = new StringBuffer();
            readResource(50);
            return;
        case 3: case 4: case 5: case 6: case 7:
            readResource(100 + (chunk - 2) * 50);
            return;
        case 8:
            readResource(410);
            try { resourceStream.close(); } catch (IOException e) { }
            break;
        default:
            break;
        }
    }

    /**
     * Turns a string whose chars each hold one raw byte, as read() returned them, into text by
     * decoding UTF-8 sequences of one to three bytes. The bytes C3 A9 give (0x03 << 6) | 0x29 =
     * U+00E9. Four-byte lead bytes and stray continuation bytes are dropped one at a time.
     */
    private static String decodeUtf8(String str) {
        int len = str.length();
        StringBuffer buf = new StringBuffer(len);
        int i = 0;
        byte[] bytes = new byte[len];
        // The cast keeps the low 8 bits of each char, which is the byte itself because read()
        // returned values 0 to 255.
        for (int k = 0; k < len; ++k) bytes[k] = (byte)str.charAt(k);
        while (i < len) {
            int c;
            switch ((c = bytes[i] & 0xFF) >> 4) {
            case 0x0: case 0x1: case 0x2: case 0x3:
            case 0x4: case 0x5: case 0x6: case 0x7:
                ++i;
                buf.append((char)c);
                break;
            case 0xC: case 0xD:
                i += 2;
                buf.append((char)(((c & 0x1F) << 6) | (bytes[i-1] & 0x3F)));
                break;
            case 0xE:
                i += 3;
                buf.append((char)(((c & 0x0F) << 12) | ((bytes[i-2] & 0x3F) << 6) | (bytes[i-1] & 0x3F)));
                break;
            default:
                ++i;
            }
        }
        return buf.toString();
    }

    /**
     * Latches the key for the next paint and maps it to a game action. Digits 2, 4, 6, 8 and 5 and
     * the arrow keys -1 to -4 are forced to up, left, right, down and fire, and -5 is fire too;
     * the soft keys clear the action and are read from lastKey instead.
     */
    public final void keyPressed(int key) {
        lastKey = key;
        try { gameAction = getGameAction(key); } catch(Exception e) { gameAction = 0; }
        if (key == 52) gameAction = 2;
        if (key == 54) gameAction = 5;
        if (key == 50) gameAction = 1;
        if (key == 56) gameAction = 6;
        if (key == -3) gameAction = 2;
        if (key == -4) gameAction = 5;
        if (key == -1) gameAction = 1;
        if (key == -2) gameAction = 6;
        if (key == -5) gameAction = 8;
        if (key == -6 || key == -7) gameAction = 0;
        if (key == 53) gameAction = 8;
        // Direction keys unlock input at once, so holding one, which keyRepeated passes here
        // again, keeps moving the highlight.
        if (gameAction == 2 || gameAction == 5 || gameAction == 1 || gameAction == 6)
            inputLocked = false;
        if (currentScreen == 2) frameCounter = 0;
        // In the date and bar scenes the choices are shown only while frameCounter is under 62. A
        // key press restarts that count, and a press after the choices have faded only brings them
        // back.
        if (currentMode == 9 || currentMode == 15) {
            if (frameCounter > 62)
                lockInput();
            frameCounter = 0;
        }
        // Restarts the scrolling label from its start after any key.
        scrollTicker = 0;
    }

    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    public final void keyReleased(int key) {
        // Release lifts the lock, so the next press of the same key is handled again.
        inputLocked = false;
    }

    private static void lockInput() {
        // Marks the current press as used: later frames see no key until a new press.
        inputLocked = true; lastKey = 0; gameAction = 0;
    }

    /**
     * Starting stats depend on the character type. Everything else starts the same way, on day 1
     * with month 9, the date that ^3 and the sleep scene count from.
     */
    private static void resetGame(int characterType) {
        switch (characterType) {
        case 0: power = 35; wisdom = 25; romance = 20; break;
        case 1: power = 5; wisdom = 20; romance = 35; break;
        case 2: power = 20; wisdom = 35; romance = 25; break;
        default: break;
        }
        gold = 100; daysPlayed = 1; dayOfMonth = 1; month = 9; energy = 100;
        score = 0; neglectDays = 0; scandalLevel = 0; mood = 0;
        hasSpecialNeck = false; hasBlackKey = false; hasGoldShoes = false;
        hasCarbonCable = false; hasDiamondDrill = false; appointmentDay = 0; nextBlock = 0;
        for (int i = 0; i < 7; ++i) itemCounts[i] = 0;
        for (int i = 0; i < 4; ++i) itemTimer[i] = 0;
        // The special name starts with maximum stats, 9900 gold, score 3101 (the top rank), three
        // of each held item and three of the unlock flags.
        if (characterName != null && characterName.compareTo("karabasbimbas") == 0) {
            power = 100; wisdom = 100; romance = 100;
            gold = 9900; score = 3101;
            hasGoldShoes = true; hasCarbonCable = true; hasDiamondDrill = true;
            for (int i = 0; i < 7; ++i)
                if (i != 3) itemCounts[i] = 3;
        }
    }

    /**
     * Switches mode and loads its status text and scene image. With restart set, subState and
     * frameCounter restart, and a queued nextBlock starts once the current text is done. Passing
     * false keeps subState and the text already set up, as the message overlays 49 and 50 need.
     */
    private static void setMode(int newMode, boolean restart) {
        // currentMode is 0 while the new image loads, and previousMode keeps the mode being left,
        // which drawMessage returns to for overlays 49 and 50.
        previousMode = currentMode; currentMode = 0;
        switch (newMode) {
        case 1: case 2:
            // The status line shows the weekday from strings 67 to 73, counted from daysPlayed 1
            // as strings[67], and the date as day.month.
            statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
            loadSceneImage(1); break;
        case 3: case 10:
            statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
            loadSceneImage(2); break;
        case 4: case 24:
            statusText = strings[43] + ": " + romance; loadSceneImage(3); break;
        case 5: statusText = "$ " + gold; loadSceneImage(6); break;
        case 6: statusText = strings[41] + ": " + power; loadSceneImage(7); break;
        case 7: statusText = "$ " + gold; break;
        case 8: statusText = strings[42] + ": " + wisdom; loadSceneImage(5); break;
        case 9: loadSceneImage(10); break;
        case 11: loadSceneImage(4); break;
        // The date image follows the level in itemCounts[3].
        case 15: loadSceneImage(12 + itemCounts[3]); break;
        case 19: loadSceneImage(9); break;
        default: break;
        }
        currentMode = newMode;
        if (restart) {
            // A section queued in nextBlock starts here only if the current one has already ended,
            // so queued text appears as soon as the new scene opens.
            if (lineIndex > sectionEnds[sectionIndex] && nextBlock > 0) {
                sectionIndex = nextBlock; nextBlock = 0;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
            }
            panelDirty = true; subState = 0; frameCounter = 0;
        }
    }

    private static void clearPanel() {
        panelGraphics.setColor(255, 255, 255);
        panelGraphics.fillRect(0, 0, 122, 77);
    }

    /**
     * Copies numLines rows (11 px each) of the panel to y and draws its frame. With colored set
     * the frame colour follows the flag of the current sentence, so each speaker gets its own
     * colour.
     */
    private static void drawPanelBorder(Graphics gfx, int y, boolean colored, int numLines) {
        if (numLines > 5) numLines = 5;
        else if (numLines < 7) gfx.setClip(0, y + 1, 128, numLines * 11);
        gfx.drawImage(panelImage, 3, y + 1, 0);
        if (numLines < 7) gfx.setClip(0, 0, 128, 128);
        gfx.setColor(255, 203, 84);
        gfx.drawRect(2, y, 123, numLines * 11 + 1);

        if (colored) {
            switch (sentenceFlags[lineIndex]) {
            case 2: gfx.setColor(0, 192, 0); break;
            case 3: gfx.setColor(192, 0, 192); break;
            case 4: gfx.setColor(0, 128, 128); break;
            case 5: gfx.setColor(164, 112, 0); break;
            case 6: gfx.setColor(192, 0, 192); break;
            case 7: gfx.setColor(32, 32, 192); break;
            case 8: gfx.setColor(96, 96, 96); break;
            default: gfx.setColor(211, 52, 10); break;
            }
        } else gfx.setColor(211, 52, 10);

        gfx.drawLine(3, y - 1, 124, y - 1);
        gfx.drawLine(3, y + numLines * 11 + 2, 124, y + numLines * 11 + 2);
        gfx.drawLine(1, y + 1, 1, y + numLines * 11);
        gfx.drawLine(126, y + 1, 126, y + numLines * 11);
        gfx.drawLine(2, y, 2, y);
        gfx.drawLine(125, y, 125, y);
        gfx.drawLine(2, y + numLines * 11 + 1, 2, y + numLines * 11 + 1);
        gfx.drawLine(125, y + numLines * 11 + 1, 125, y + numLines * 11 + 1);
    }

    // Expands ^-placeholders and word-wraps the text into wrappedLines; '|' forces a line break.
    private static void showText(String str) {
        StringBuffer buf = new StringBuffer();
        int strLen = str.length();
        for (int i = 0; i < strLen; ++i) {
            // Placeholders: ^0 name, ^1 character-type label, ^2 level label, ^3 appointment date,
            // ^4 last earnings, ^5 arrived items, ^6 a label chosen by score, ^7 the player code.
            if (str.charAt(i) == '^') {
                if (str.charAt(++i) == '0') buf.append(characterName);
                else if (str.charAt(i) == '1') buf.append(strings[56 + characterType]);
                else if (str.charAt(i) == '2') buf.append(strings[35 + itemCounts[3]]);
                else if (str.charAt(i) == '3') {
                    // ^3 counts appointmentDay days on from the day before 1.9., using the same
                    // month lengths as the sleep scene: appointmentDay 1 gives "1.9." and 31 gives
                    // "1.10.".
                    int dom = 0, month = 9;
                    for (int day = 0; day < appointmentDay; ++day) {
                        if (++dom == 32 && (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) ||
                            dom == 31 && (month == 4 || month == 6 || month == 9 || month == 11) ||
                            dom == 29 && month == 2) {
                            dom = 1;
                            if (++month > 12) month = 1;
                        }
                    }
                    buf.append(dom + "." + month + ".");
                } else if (str.charAt(i) == '4') buf.append(earnings);
                else if (str.charAt(i) == '5') {
                    String s = null;
                    for (int j = 0; j < 3; ++j) {
                        // ^5 lists items whose timer is -1 and sets those timers to 0, so each
                        // arrival is announced once.
                        if (itemTimer[j] == -1) {
                            itemTimer[j] = 0;
                            if (s == null) s = strings[91+j];
                            else s = s + ", " + strings[91+j];
                        }
                    }
                    buf.append(s);
                } else if (str.charAt(i) == '6') {
                    if (hasSpecialNeck) buf.append(strings[143]);
                    else if (score >= 1601) buf.append(strings[147]);
                    else if (score >= 1201) buf.append(strings[146]);
                    else if (score >= 851) buf.append(strings[145]);
                    else if (score >= 501) buf.append(strings[144]);
                    else buf.append(strings[142]);
                } else if (str.charAt(i) == '7') {
                    // ^7 packs strings[0] read as a number, the constant 1, daysPlayed,
                    // playTime/24 and gamesStarted into a code through encodeCode; strings[0] must
                    // be a number or parseInt throws.
                    int[] codeParts = new int[5];
                    codeParts[0] = Integer.parseInt(strings[0]); codeParts[1] = 1;
                    codeParts[2] = daysPlayed; codeParts[3] = playTime/24; codeParts[4] = gamesStarted;
                    buf.append(encodeCode(codeParts));
                }
            } else buf.append(str.charAt(i));
        }
        str = buf.toString();
        scrollOffset = 0;
        String[] words = new String[200];
        StringBuffer wordBuf = new StringBuffer();
        int wordCount = 0;
        // Speaker lines (flag above 1) get the speaker name from strings[82 + flag] followed by
        // ':' as an extra first word.
        if (sentenceFlags[lineIndex] > 1)
            words[wordCount++] = new StringBuffer().append(strings[82 + sentenceFlags[lineIndex]]).append(":").toString();
        for (int len = str.length(), i = 0; i < len; ++i) {
            // Words are split on single spaces, so a run of spaces gives empty words; past 199
            // words, later words overwrite the last slot.
            if (str.charAt(i) == ' ') {
                words[wordCount] = wordBuf.toString();
                wordBuf = new StringBuffer();
                if (wordCount < 199) ++wordCount;
            } else wordBuf.append(str.charAt(i));
        }
        words[wordCount++] = wordBuf.toString();
        lineCount = 0;
        StringBuffer lineBuf = new StringBuffer();
        for (int i = 0; i < wordCount; ++i) {
            if (words[i].compareTo("|") == 0) {
                wrappedLines[lineCount] = lineBuf.toString();
                lineBuf = new StringBuffer();
                ++lineCount;
            } else if (panelGraphics.getFont().stringWidth(new StringBuffer().append(lineBuf.toString()).append(words[i]).toString()) >= 114
                && lineBuf.length() > 0) {
                wrappedLines[lineCount] = lineBuf.toString();
                lineBuf = new StringBuffer();
                ++lineCount; --i;
            } else {
                if (lineBuf.toString().length() > 0) lineBuf.append(' ');
                lineBuf.append(words[i]);
                if (i == wordCount - 1) { wrappedLines[lineCount] = lineBuf.toString(); ++lineCount; }
            }
        }
        // Text panels show 5 rows and the browser 7; the scrollbar track of 55 or 77 px is divided
        // by the line count.
        visibleLines = lineCount;
        if (currentMode == 19) {
            if (lineCount > 7) visibleLines = 7;
            lineStep = 77 / lineCount; lineRemainder = 77 % lineCount;
        } else {
            if (lineCount > 5) visibleLines = 5;
            lineStep = 55 / lineCount; lineRemainder = 55 % lineCount;
        }
        panelDirty = true;
    }

    /**
     * Draws the wrapped sentence with scrolling and steps through the section on fire or the left
     * soft key: the next sentence, or after the last the queued nextBlock. With neither, lineIndex
     * stays past the end, which callers test to leave the scene.
     */
    private static void drawTextScroll(Graphics gfx, int panelY) {
        if (!inputLocked && gameAction == 1 && scrollOffset > 0) { panelDirty = true; --scrollOffset; lockInput(); }
        if (!inputLocked && gameAction == 6 && scrollOffset < lineCount - 5) { panelDirty = true; ++scrollOffset; lockInput(); }
        if (panelDirty) {
            clearPanel();
            panelGraphics.setColor(0, 0, 0);
            for (int i = 0; i < visibleLines; ++i)
                panelGraphics.drawString(wrappedLines[i+scrollOffset], 1, 1+i*11, 0);
            if (lineCount > 5) {
                panelGraphics.setColor(192, 192, 255);
                panelGraphics.fillRect(119, 0, 3, 55);
                panelGraphics.setColor(64, 64, 255);
                // The thumb starts scrollOffset steps down and covers five lines, so at the last
                // offset it reaches the bottom: 8 lines, step 6, remainder 7 give 18 + 37 = 55.
                panelGraphics.fillRect(119, scrollOffset*lineStep, 3, 5*lineStep + lineRemainder);
            }
            panelDirty = false;
        }
        drawPanelBorder(gfx, panelY, true, visibleLines);
        if (!inputLocked && (gameAction == 8 || lastKey == -6)) {
            lockInput();
            ++lineIndex;
            if (lineIndex <= sectionEnds[sectionIndex]) showText(sentences[lineIndex]);
            else if (nextBlock > 0) {
                sectionIndex = nextBlock; nextBlock = 0;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
            }
        }
    }

    /** Resets the selection and scroll state for the score table. */
    private static void resetScoreboard() {
        selection = 0; scrollOffset = 0; lineStep = 8; lineRemainder = 4; panelDirty = true;
    }

    /**
     * Score table of five entries, four at a time, so scrollOffset is only 0 or 1; the thumb is
     * 4*8+4 = 36 px of the 44 px track and moves 8 px. Returns true when dismissed with fire or
     * the left soft key.
     */
    private static boolean drawScoreboard(Graphics gfx, int panelY) {
        if (!inputLocked && gameAction == 1 && scrollOffset > 0) { panelDirty = true; --scrollOffset; lockInput(); }
        if (!inputLocked && gameAction == 6 && scrollOffset < 1) { panelDirty = true; ++scrollOffset; lockInput(); }
        if (panelDirty) {
            clearPanel();
            panelGraphics.setColor(0, 128, 0);
            panelGraphics.fillRect(0, 0, 122, 11);
            panelGraphics.setColor(255, 255, 255);
            panelGraphics.drawString(strings[83] + ": " + rankPosition, 122 - panelGraphics.getFont().stringWidth(strings[83] + ": " + rankPosition) >> 1, 1, 0);
            panelGraphics.setColor(0, 0, 0);
            for (int i = 0; i < 4; ++i) {
                if (i + scrollOffset < 5) {
                    panelGraphics.drawString("" + highScoreValues[i+scrollOffset], 1, 12+i*11, 0);
                    // Names are right-aligned against the scrollbar, values left-aligned.
                    panelGraphics.drawString(highScoreNames[i+scrollOffset], 119 - panelGraphics.getFont().stringWidth(highScoreNames[i+scrollOffset]) - 1, 12+i*11, 0);
                }
            }
            panelGraphics.setColor(192, 192, 255);
            panelGraphics.fillRect(119, 11, 3, 44);
            panelGraphics.setColor(64, 64, 255);
            panelGraphics.fillRect(119, 11+scrollOffset*lineStep, 3, 4*lineStep + lineRemainder);
            panelDirty = false;
        }
        drawPanelBorder(gfx, panelY, true, 5);
        if (!inputLocked && (gameAction == 8 || lastKey == -6)) { lockInput(); return true; }
        return false;
    }

    // Copies the current section into wrappedLines as a choice list, truncating long entries.
    private static void prepareLines(boolean withTitle) {
        selection = 0; scrollOffset = 0;
        lineCount = sectionEnds[sectionIndex] - sectionStarts[sectionIndex] + 1;
        if (withTitle) {
            // With a title the header row is counted in lineCount but not in the scrollbar: 5
            // entries give lineCount 6, 4 visible rows and step 44/5 = 8.
            lineCount += 1; visibleLines = lineCount;
            if (lineCount > 4) visibleLines = 4;
            lineStep = 44 / (lineCount-1); lineRemainder = 44 % (lineCount-1);
        } else {
            visibleLines = lineCount;
            if (lineCount > 5) visibleLines = 5;
            lineStep = 55 / lineCount; lineRemainder = 55 % lineCount;
        }
        panelDirty = true;
        for (int i = 0; i < lineCount; ++i) {
            int length = sentences[sectionStarts[sectionIndex]+i].length();
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < length; ++j) {
                buf.append(sentences[sectionStarts[sectionIndex]+i].charAt(j));
                // An entry reaching 108 px is cut there and ends with "...".
                if (panelGraphics.getFont().stringWidth(buf.toString()) >= 108) {
                    buf.append("..."); j = length;
                }
            }
            wrappedLines[i] = buf.toString();
        }
    }

    // Swaps the correct answer (flag 1) of the current section with a random entry.
    private static void shuffleLines() {
        lineCount = sectionEnds[sectionIndex] - sectionStarts[sectionIndex] + 1;
        int answerIndex = 0;
        for (int i = 0; i < lineCount; ++i)
            if (sentenceFlags[sectionStarts[sectionIndex]+i] == 1) answerIndex = i;
        // Text and flag are swapped together so the answer stays marked wherever it lands; other
        // can equal answerIndex, leaving the order as it was.
        int other = randomBelow(lineCount);
        String text = sentences[sectionStarts[sectionIndex]+answerIndex];
        sentences[sectionStarts[sectionIndex]+answerIndex] = sentences[sectionStarts[sectionIndex]+other];
        sentences[sectionStarts[sectionIndex]+other] = text;
        int flag = sentenceFlags[sectionStarts[sectionIndex]+answerIndex];
        sentenceFlags[sectionStarts[sectionIndex]+answerIndex] = sentenceFlags[sectionStarts[sectionIndex]+other];
        sentenceFlags[sectionStarts[sectionIndex]+other] = flag;
    }

    /**
     * Choice list over wrappedLines. The highlight moves within the entries (one fewer when a
     * title row is counted), scrollOffset follows it, and true comes back on fire or the left soft
     * key with the choice in selection.
     */
    private static boolean drawMenuList(Graphics gfx, int panelY, String title) {
        if (!inputLocked && gameAction == 1 && selection > 0) { panelDirty = true; --selection; if (selection < scrollOffset) --scrollOffset; lockInput(); }
        if (!inputLocked && gameAction == 6 && selection < lineCount - (title == null ? 1 : 2)) { panelDirty = true; ++selection; if (selection >= scrollOffset + 5 - (title == null ? 0 : 1)) ++scrollOffset; lockInput(); }
        if (panelDirty) {
            clearPanel();
            int y = 0, numItems = 5;
            if (title != null) {
                y = 11;
                numItems = 4;
                panelGraphics.setColor(0, 128, 0);
                panelGraphics.fillRect(0, 0, 122, 11);
                panelGraphics.setColor(255, 255, 255);
                panelGraphics.drawString(title, 122 - panelGraphics.getFont().stringWidth(title) >> 1, 1, 0);
            }
            for (int i = 0; i < visibleLines; ++i) {
                if (selection == i + scrollOffset) {
                    panelGraphics.setColor(0, 64, 192);
                    if (lineCount > numItems)
                        panelGraphics.fillRect(0, y + i * 11, 118, 11);
                    else
                        panelGraphics.fillRect(0, y + i * 11, 122, 11);
                    panelGraphics.setColor(255, 255, 255);
                } else panelGraphics.setColor(0, 64, 192);
                panelGraphics.drawString(wrappedLines[i + scrollOffset], 1, y + 1 + i * 11, 0);
            }
            if (lineCount > numItems) {
                panelGraphics.setColor(192, 192, 255);
                panelGraphics.fillRect(119, y, 3, numItems * 11);
                panelGraphics.setColor(64, 64, 255);
                panelGraphics.fillRect(119, y + scrollOffset * lineStep, 3, numItems * lineStep + lineRemainder);
            }
            panelDirty = false;
        }
        // With a title and more entries than rows, the border shows one more row so the header
        // fits.
        if (title != null && lineCount > visibleLines) drawPanelBorder(gfx, panelY, false, visibleLines + 1);
        else drawPanelBorder(gfx, panelY, false, visibleLines);
        if (!inputLocked && (gameAction == 8 || lastKey == -6)) { lockInput(); return true; }
        return false;
    }

    /**
     * Builds the six text rows of the info panel: rank label with score, the three stats, date and
     * gold. The list has 4 rows, or 7 when any item other than index 3 is held, so the item rows
     * can be scrolled into view.
     */
    private static void prepareInfoLines() {
        infoLines[0] = strings[46 + rankIndex(score)] + " (" + score + ")";
        infoLines[1] = strings[41] + ": " + power;
        infoLines[2] = strings[42] + ": " + wisdom;
        infoLines[3] = strings[43] + ": " + romance;
        infoLines[4] = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
        infoLines[5] = gold + "$";
        menuCount = 4;
        for (int i = 0; i <= 6; ++i)
            if (itemCounts[i] > 0 && i != 3) menuCount = 7;
        menuSelection = 0; menuTop = 0; menuVisible = menuCount;
        if (menuCount > 4) menuVisible = 4;
        menuScrollStep = 44 / menuCount; menuScrollRemainder = 44 % menuCount;
        panelDirty = true;
    }

    /**
     * Shows the info rows four at a time. Fire or the left soft key closes it and restores
     * currentMode and previousMode from the copies made when it opened.
     */
    private static void drawInfoPanel(Graphics gfx, int panelY) {
        if (!inputLocked && gameAction == 1 && menuTop > 0) { panelDirty = true; --menuTop; lockInput(); }
        if (!inputLocked && gameAction == 6 && menuTop < menuCount - 4) { panelDirty = true; ++menuTop; lockInput(); }
        if (!inputLocked && (lastKey == -6 || gameAction == 8)) {
            infoPanelOpen = false;
            currentMode = previousMode;
            previousMode = savedMode;
            panelDirty = true;
            lockInput();
        } else if (panelDirty) {
            clearPanel();
            panelGraphics.setColor(0, 64, 192);
            for (int i = 0; i < menuVisible; ++i) {
                // Rows combine data: row 1 holds date and gold, row 3 power and romance, row 4 the
                // item sprites and row 5 their counts, each item in a 19 px slot. A second copy 1
                // px to the side marks more than one held.
                switch (i + menuTop) {
                case 0:
                    panelGraphics.drawString(infoLines[0], 1, 12 + i * 11, 0);
                    break;
                case 1:
                    panelGraphics.drawString(infoLines[4], 1, 12 + i * 11, 0);
                    panelGraphics.drawString(infoLines[5], 119 - panelGraphics.getFont().stringWidth(infoLines[5]) - 1, 12 + i * 11, 0);
                    break;
                case 2:
                    panelGraphics.drawString(infoLines[2], 1, 12 + i * 11, 0);
                    break;
                case 3:
                    panelGraphics.drawString(infoLines[1], 1, 12 + i * 11, 0);
                    panelGraphics.drawString(infoLines[3], 119 - panelGraphics.getFont().stringWidth(infoLines[3]) - 1, 12 + i * 11, 0);
                    break;
                case 4: {
                    int slot = 0;
                    for (int item = 0; item <= 6; ++item) {
                        if (itemCounts[item] > 0 && item != 3) {
                            if (itemCounts[item] > 1)
                                itemSprite.draw(panelGraphics, 4 + slot * 19 + 1, 11 + i * 11, item);
                            itemSprite.draw(panelGraphics, 4 + slot * 19, 12 + i * 11, item);
                            slot++;
                        }
                    }
                    break;
                }
                case 5: {
                    int slot = 0;
                    for (int item = 0; item <= 6; ++item) {
                        if (itemCounts[item] > 0 && item != 3) {
                            panelGraphics.drawString("" + itemCounts[item], 8 + slot * 19, 1 + i * 11 + 17, 0);
                            if (i == 0) {
                                if (itemCounts[item] > 1)
                                    itemSprite.draw(panelGraphics, 4 + slot * 19 + 1, 0, item);
                                itemSprite.draw(panelGraphics, 4 + slot * 19, 1, item);
                            }
                            slot++;
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // The header bar is filled last, in the colour left from the rows, and covers anything
            // drawn at the top.
            panelGraphics.fillRect(0, 0, 122, 11);
            panelGraphics.setColor(255, 255, 255);
            panelGraphics.drawString(strings[45], 122 - panelGraphics.getFont().stringWidth(strings[45]) >> 1, 1, 0);
            if (menuCount > 4) {
                panelGraphics.setColor(192, 192, 255);
                panelGraphics.fillRect(119, 11, 3, 44);
                panelGraphics.setColor(64, 64, 255);
                panelGraphics.fillRect(119, 11 + menuTop * menuScrollStep, 3, 4 * menuScrollStep + menuScrollRemainder);
            }
            panelDirty = false;
        }
        drawPanelBorder(gfx, panelY, false, 5);
    }

    /**
     * Returns the highest threshold index reached: score 900 gives 3 (threshold 851), and 3101 or
     * more gives 8.
     */
    private static int rankIndex(int score) {
        int rank = 0;
        for (int i = 0; i < 9; ++i)
            if (score >= rankThresholds[i]) rank = i;
        return rank;
    }

    // Tells whether the requirements of the given action are met.
    private static boolean canDoAction(int action) {
        switch (action) {
        case 12:
            return energy < 100;
        case 13: case 20: case 25: case 37:
            return energy >= 10;
        case 14: case 21:
            return energy >= 5;
        // Most energy and gold thresholds here equal what the action then spends.
        case 18:
            return energy >= 40 && hasGoldShoes;
        case 19:
            return energy >= 15;
        case 22:
            return energy >= 30;
        case 23:
            return hasCarbonCable && energy >= 25 && gold >= 10;
        case 26:
            return hasDiamondDrill && hasCarbonCable && energy >= 60;
        case 27: {
            boolean hasItem = false;
            for (int i = 0; i <= 6; ++i)
                if (itemCounts[i] > 0 && i != 3) hasItem = true;
            return hasItem;
        }
        // Mood thresholds gate the date and bar actions; 48 needs full mood.
        case 28:
            return mood >= 20;
        case 29: case 48:
            return mood >= 100;
        case 30:
            return mood >= 10;
        case 32:
            return mood >= 80;
        case 33:
            return gold >= 15;
        case 34:
            return gold >= 20;
        case 35:
            return gold >= 10;
        case 36:
            return energy >= 25 && gold >= 10;
        case 38: case 42:
            return energy >= 50 && hasBlackKey;
        case 39: case 40: case 41:
            return energy >= 35;
        case 43:
            return energy >= 20 && gold >= 5;
        case 44:
            return energy >= 20 && gold >= 10;
        case 45:
            return energy >= 25 && gold >= 5;
        case 46:
            return mood >= 70;
        case 47:
            return mood >= 40;
        default:
            return false;
        }
    }

    // Picks a random conversation section among those unlocked by the current score.
    private static int pickTopicSection() {
        int count = 0;
        int[] topics = new int[23];
        topics[0] = 0;
        count++;
        if (daysPlayed > 14) { topics[1] = 1; count++; }
        if (score >= 501) { topics[count] = 2; count++; }
        if (score > 50) { topics[count] = 3; count++; }
        if (score >= 1201) { topics[count] = 4; count++; }
        if (score >= 1601) { topics[count] = 5; count++; }
        if (score >= 501) { topics[count] = 6; count++; }
        if (score >= 851) { topics[count] = 7; count++; }
        if (score >= 2551) { topics[count] = 8; count++; }
        if (score >= 2551) { topics[count] = 9; count++; }
        if (score >= 2051) { topics[count] = 10; count++; }
        if (score >= 181) { topics[count] = 11; count++; }
        if (score >= 181) { topics[count] = 12; count++; }
        if (score >= 2051) { topics[count] = 13; count++; }
        if (score >= 851) { topics[count] = 14; count++; }
        if (score >= 1201) { topics[count] = 15; count++; }
        if (score >= 1601) { topics[count] = 16; count++; }
        if (score >= 1601) { topics[count] = 17; count++; }
        if (score >= 1201) { topics[count] = 18; count++; }
        if (score >= 851) { topics[count] = 19; count++; }
        if (score >= 181) { topics[count] = 20; count++; }
        if (score >= 501) { topics[count] = 21; count++; }
        if (score >= 501) { topics[count] = 22; count++; }
        // The section returned is 27 plus the topic. With score 600 on day 10 the pool is topics
        // 0, 2, 3, 6, 11, 12, 20, 21 and 22, nine choices.
        return 27 + topics[randomBelow(count)];
    }

    /**
     * Dispatches to the scene for currentMode. Scenes with a text variant (2, 4, 6, 8, 24) show
     * the panel over the background while a section is being read and the interactive view
     * otherwise.
     */
    private void drawScene(Graphics gfx) {
        // frameCounter % 6 runs 0 to 5 and is folded to 0, 1, 2, 3, 2, 1 for the cursor bob.
        bobOffset = frameCounter % 6;
        int back = 0;
        if (bobOffset == 4) back = 2;
        if (bobOffset == 5) back = 4;
        bobOffset -= back;
        switch (currentMode) {
        case 1:
            drawIntro(gfx);
            return;
        case 2:
            if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
                drawBackground(gfx);
                drawTextScroll(gfx, 2);
            } else {
                drawMapScene(gfx);
            }
            drawEnergyBar(gfx);
            return;
        case 3:
            drawRoomScene(gfx);
            drawEnergyBar(gfx);
            return;
        case 4:
            if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
                drawBackground(gfx);
                drawTextScroll(gfx, 2);
            } else {
                drawSchoolScene(gfx);
            }
            drawEnergyBar(gfx);
            return;
        case 5:
            drawShopScene(gfx);
            drawEnergyBar(gfx);
            return;
        case 6:
            if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
                drawBackground(gfx);
                drawTextScroll(gfx, 2);
            } else {
                drawGymScene(gfx);
            }
            drawEnergyBar(gfx);
            return;
        case 7:
            drawWorkMenu(gfx);
            drawEnergyBar(gfx);
            return;
        case 8:
            if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
                drawBackground(gfx);
                drawTextScroll(gfx, 2);
            } else {
                drawWisdomScene(gfx);
            }
            drawEnergyBar(gfx);
            return;
        case 9:
            drawBarScene(gfx);
            return;
        case 10:
            drawComputerMenu(gfx);
            drawEnergyBar(gfx);
            return;
        case 11:
            drawCareMenu(gfx);
            drawEnergyBar(gfx);
            return;
        case 12:
            drawSleepScene(gfx);
            drawEnergyBar(gfx);
            return;
        case 15:
            drawDateScene(gfx);
            return;
        case 16:
            drawGameOver(gfx);
            return;
        case 19:
            drawBrowser(gfx);
            return;
        case 23:
            drawDateResult(gfx);
            drawEnergyBar(gfx);
            return;
        case 24:
            if (lineIndex >= sectionStarts[sectionIndex] && lineIndex <= sectionEnds[sectionIndex]) {
                drawBackground(gfx);
                drawTextScroll(gfx, 2);
            } else {
                drawSchoolMenu(gfx);
            }
            drawEnergyBar(gfx);
            return;
        case 25:
            finishLesson(gfx);
            drawEnergyBar(gfx);
            return;
        case 26:
            drawExamScene(gfx);
            drawEnergyBar(gfx);
            return;
        case 27:
            drawGiftMenu(gfx);
            // The gift menu shows the energy bar only when it was opened from the school, modes 23
            // and 24.
            if (previousMode != 23 && previousMode != 24) {
                break;
            }
            drawEnergyBar(gfx);
            return;
        case 28:
            drawQuizScene(gfx);
            return;
        case 29:
            drawPhotoScene(gfx);
            return;
        case 38:
            drawFightScene(gfx);
            return;
        case 42:
            drawRobberyScene(gfx);
            drawEnergyBar(gfx);
            return;
        case 44:
            drawTutorScene(gfx);
            drawEnergyBar(gfx);
            return;
        case 46:
            drawBarPhotoScene(gfx);
            return;
        case 47:
            drawBarQuizScene(gfx);
            return;
        case 48:
            drawEnding(gfx);
            return;
        case 49:
            drawMessage(gfx);
            return;
        case 50:
            drawMessage(gfx);
            drawEnergyBar(gfx);
            break;
        default:
            break;
        }
    }

    /**
     * Scene image at full screen; on the map image during play the banner is drawn at a fixed
     * spot.
     */
    private static void drawBackground(Graphics gfx) {
        gfx.drawImage(currentImage, 0, 0, 0);
        if (currentScreen == 5 && currentImageIndex == 1) {
            gfx.drawImage(bannerImage, 50, 7, 0);
        }
    }

    // Adds points and queues the promotion text when the rank changes.
    private static void addScore(int points) {
        if (rankIndex(score) != rankIndex(score + points)) {
            // Rank 1 queues section 141 and each higher rank the next one: 170 + 20 points crosses
            // 181, giving rank 1 and section 141.
            nextBlock = 141 + rankIndex(score + points) - 1;
        }
        score += points;
    }

    // Draws a framed label; too long text scrolls back and forth when scrolling is set.
    private static void drawLabel(Graphics gfx, int x, int y, String text, boolean scrolling) {
        int textWidth;
        int boxWidth = textWidth = font.stringWidth(text) + 2;
        boolean clipped = false;
        if (boxWidth > 125) {
            boxWidth = 125;
            clipped = true;
            if (scrolling) {
                // scrollTicker runs from 0 to twice the overflow: text 20 px too wide counts 0 to
                // 40, sliding the text 20 px left and back. The ticker is shared, and callers pass
                // scrolling true for only one label per frame.
                scrollTicker++;
                if (scrollTicker > 2 * (textWidth - 125)) scrollTicker = 0;
            }
        } else if (scrolling) {
            scrollTicker = 0;
        }
        // The box sits 4 px left of and 12 px above the given point; near the top it moves below
        // the point, and it is pushed back inside the screen edges.
        x -= 4;
        y -= 12;
        if (y < 1) y += 31;
        if (y + 11 > 125) y = 114;
        if (x + boxWidth > 126) x = 126 - boxWidth;
        if (x < 1) x = 1;
        gfx.setColor(255, 255, 255);
        gfx.fillRect(x + 1, y + 1, boxWidth - 1, 11);
        gfx.setColor(211, 52, 0);
        gfx.drawLine(x + 1, y, x + boxWidth - 1, y);
        gfx.drawLine(x + 1, y + 12, x + boxWidth - 1, y + 12);
        gfx.drawLine(x, y + 1, x, y + 11);
        gfx.drawLine(x + boxWidth, y + 1, x + boxWidth, y + 11);
        if (clipped) gfx.setClip(x + 2, y + 2, boxWidth - 3, 9);
        gfx.setColor(0, 0, 0);
        if (scrolling) {
            if (scrollTicker < textWidth - boxWidth)
                gfx.drawString(text, x + 2 - scrollTicker, y + 2, 0);
            else
                gfx.drawString(text, x + 2 - 2 * (textWidth - boxWidth) + scrollTicker, y + 2, 0);
        } else {
            gfx.drawString(text, x + 2, y + 2, 0);
        }
        if (clipped) gfx.setClip(0, 0, 128, 128);
    }

    /**
     * Status bar in the top-left corner, sized to statusText, with a frame on its right and bottom
     * sides.
     */
    private static void drawStatus(Graphics gfx) {
        int width = font.stringWidth(statusText) + 2;
        gfx.setColor(223, 223, 192);
        gfx.fillRect(0, 0, width - 1, 11);
        gfx.setColor(0, 0, 0);
        gfx.drawString(statusText, 1, 1, 0);
        gfx.setColor(211, 52, 0);
        gfx.drawLine(0, 11, width - 2, 11);
        gfx.drawLine(width - 1, 0, width - 1, 10);
    }

    /**
     * Draws the left 12 px of moodMeterImage, then reveals the part from x 10 onward from row top down.
     * mood 100 gives top 1, 50 gives 31, and 0 gives 61.
     */
    private static void drawMoodMeter(Graphics gfx) {
        gfx.setClip(0, 0, 12, 72);
        gfx.drawImage(moodMeterImage, 0, 0, 0);
        int top = 1 + (100 - mood) / 5 * 3;
        gfx.setClip(2, top, 8, 72 - top);
        gfx.drawImage(moodMeterImage, -10, 0, 0);
    }

    /**
     * Intro and new-game sequence driven by subState: sections 0 and 1, the name form, section 2,
     * the character-type list from section 153, section 3, then a reveal of the scene image and
     * the start of play. Each text step waits 38 frames of scrolling road first.
     */
    private static void drawIntro(Graphics gfx) {
        gfx.setClip(0, 0, 128, 128);
        // The road and the waits advance only while wipeRadius is 16 or more, so they stop during
        // the final reveal.
        if (wipeRadius >= 16) frameCounter++;
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, 128, 128);
        gfx.setColor(124, 140, 121);
        gfx.fillRect(0, 40, 128, 17);
        gfx.setColor(217, 217, 217);
        for (int x = -(frameCounter % 10); x < 128; x += 10) {
            gfx.fillRect(x, 47, 6, 2);
        }
        if (subState == 8) {
            int left;
            if ((left = wipeRadius) < 0) left = 0;
            gfx.setClip(0, 0, 128, 128);
            gfx.drawImage(currentImage, left, 0, 0);
            gfx.setClip(0, 0, wipeRadius, 128);
        }
        gfx.drawImage(bannerImage, 58, 47, 0);
        int shown;
        if ((shown = lineCount) > 5) shown = 5;
        // The panel sits on the bottom edge: 5 rows give panelY 69.
        int panelY = 124 - shown * 11;
        if (subState == 0) {
            if (frameCounter > 37) {
                sectionIndex = 0;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 1;
                return;
            }
        } else if (subState == 1) {
            drawTextScroll(gfx, panelY);
            if (lineIndex > sectionEnds[sectionIndex]) {
                frameCounter %= 10;
                subState = 2;
                return;
            }
        } else if (subState == 2) {
            if (frameCounter > 37) {
                sectionIndex = 1;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 3;
                return;
            }
        } else if (subState == 3) {
            drawTextScroll(gfx, panelY);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // Hands the display to the name form; commandAction resumes the loop at subState
                // 4.
                stopThread();
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(nameForm);
                return;
            }
        } else if (subState == 4) {
            if (frameCounter > 37) {
                sectionIndex = 2;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 5;
                return;
            }
        } else if (subState == 5) {
            drawTextScroll(gfx, panelY);
            if (lineIndex > sectionEnds[sectionIndex]) {
                sectionIndex = 153;
                lineIndex = sectionStarts[sectionIndex];
                prepareLines(true);
                subState = 6;
                return;
            }
        } else if (subState == 6) {
            if (drawMenuList(gfx, panelY, strings[55])) {
                characterType = selection;
                sectionIndex = 3;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 7;
                return;
            }
        } else if (subState == 7) {
            drawTextScroll(gfx, panelY);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // setMode resets frameCounter, so its value is kept to keep the road moving;
                // wipeRadius 178 starts the reveal edge beyond the right side.
                int ticks = frameCounter;
                setMode(1, true);
                frameCounter = ticks;
                wipeRadius = 178;
                subState = 8;
                return;
            }
        } else if (subState == 8) {
            // When the reveal ends the game is set up for the chosen type, the map opens on spot 3
            // with section 4, byte 1 marks a game in progress and the game is saved.
            if (wipeRadius <= -1) {
                characterType = selection;
                resetGame(characterType);
                selection = 3;
                setMode(2, true);
                sectionIndex = 4;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                recordBuffer[1] = 1;
                saveGame();
                gamesStarted++;
                return;
            }
            // The edge moves 2 px per frame, then 1 px for the last 16.
            if (wipeRadius < 16) {
                wipeRadius--;
                return;
            }
            wipeRadius -= 2;
        }
    }

    /**
     * Map: the arrow keys move between spots 3 to 9 along fixed links and fire enters a place.
     * Each place sets selection to its first entry before setMode, so the next scene opens with
     * that entry highlighted.
     */
    private void drawMapScene(Graphics gfx) {
        if (!inputLocked && gameAction == 2) {
            if (selection == 3) selection = 5;
            else if (selection == 6) selection = 8;
            else if (selection == 8) selection = 7;
            else if (selection == 4) selection = 9;
            lockInput();
        }
        if (!inputLocked && gameAction == 5) {
            if (selection == 5) selection = 3;
            else if (selection == 7) selection = 8;
            else if (selection == 8) selection = 6;
            else if (selection == 9) selection = 4;
            lockInput();
        }
        if (!inputLocked && gameAction == 1) {
            if (selection == 7) selection = 5;
            else if (selection == 8) selection = 5;
            else if (selection == 6) selection = 3;
            else if (selection == 4) selection = 6;
            else if (selection == 9) selection = 7;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 7) selection = 9;
            else if (selection == 8) selection = 9;
            else if (selection == 6) selection = 4;
            else if (selection == 5) selection = 7;
            else if (selection == 3) selection = 6;
            lockInput();
        }
        drawBackground(gfx);
        if (currentMode == 2) drawBanner(gfx);
        drawStatus(gfx);
        switch (selection) {
        case 3:
            cursorSprite.draw(gfx, 110 - bobOffset, -2 + bobOffset, 0);
            drawLabel(gfx, 110, -2, strings[98], true);
            if (!inputLocked && gameAction == 8) {
                selection = 12;
                setMode(3, true);
                lockInput();
                return;
            }
            break;
        case 4:
            cursorSprite.draw(gfx, 98 - bobOffset, 94 + bobOffset, 0);
            drawLabel(gfx, 98, 94, strings[99], true);
            if (!inputLocked && gameAction == 8) {
                // School is refused when daysPlayed % 7 is 6 or 0 (section 58); with day 1 as the
                // first day these are days 6, 7, 13, 14 and so on.
                if (daysPlayed % 7 != 6 && daysPlayed % 7 != 0) {
                    selection = 22;
                    setMode(4, true);
                } else {
                    sectionIndex = 58;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                }
                lockInput();
                return;
            }
            break;
        case 5:
            cursorSprite.draw(gfx, 31 - bobOffset, bobOffset, 0);
            drawLabel(gfx, 31, 0, strings[100], true);
            if (!inputLocked && gameAction == 8) {
                selection = 33;
                setMode(5, true);
                lockInput();
                return;
            }
            break;
        case 6:
            cursorSprite.draw(gfx, 117 - bobOffset, 50 + bobOffset, 0);
            drawLabel(gfx, 117, 50, strings[101], true);
            if (!inputLocked && gameAction == 8) {
                selection = 36;
                setMode(6, true);
                lockInput();
                return;
            }
            break;
        case 7:
            cursorSprite.draw(gfx, 10 - bobOffset, 44 + bobOffset, 0);
            drawLabel(gfx, 10, 44, strings[102], true);
            if (!inputLocked && gameAction == 8) {
                // Work is refused when daysPlayed % 7 is 0.
                if (daysPlayed % 7 == 0) {
                    sectionIndex = 5;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else {
                    selection = 39;
                    setMode(7, true);
                }
                lockInput();
                return;
            }
            break;
        case 8:
            cursorSprite.draw(gfx, 40 - bobOffset, 44 + bobOffset, 0);
            drawLabel(gfx, 40, 44, strings[103], true);
            if (!inputLocked && gameAction == 8) {
                selection = 43;
                setMode(8, true);
                lockInput();
                return;
            }
            break;
        case 9:
            cursorSprite.draw(gfx, 18 - bobOffset, 94 + bobOffset, 0);
            drawLabel(gfx, 18, 94, strings[104], true);
            if (!inputLocked && gameAction == 8) {
                // Entering the bar resets the visit counters and sets mood 30. Below score 3101 or
                // after 8 neglected days only a refusal plays; with hasSpecialNeck one of sections
                // 149 to 151 plays, followed by 152.
                itemGiven = false;
                talkCount = 0;
                bonusUsed = false;
                mood = 30;
                if (score < 3101) {
                    sectionIndex = 138;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else if (neglectDays >= 8) {
                    sectionIndex = 134;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                } else if (hasSpecialNeck) {
                    sectionIndex = 149 + randomBelow(3);
                    nextBlock = 152;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                } else {
                    // Entering spends all energy. The loading text is drawn and flushed before
                    // setMode because the bar background is generated.
                    energy = 0;
                    selection = 46;
                    gfx.setColor(0, 0, 0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setColor(0, 192, 255);
                    gfx.drawString(strings[2], 128 - font.stringWidth(strings[2]) >> 1, 64, 0);
                    serviceRepaints();
                    for (int i = 0; i < 4; i++) {
                        recentTopics[i] = 99;
                    }
                    setMode(9, true);
                }
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Room: spots 10 to 15 for the computer, care, sleep, two energy actions and the exit to the
     * map.
     */
    private static void drawRoomScene(Graphics gfx) {
        if (!inputLocked && gameAction == 2) {
            if (selection == 13) selection = 11;
            else if (selection == 15) selection = 13;
            else if (selection == 14) selection = 12;
            else if (selection == 10) selection = 15;
            lockInput();
        }
        if (!inputLocked && gameAction == 5) {
            if (selection == 13) selection = 15;
            else if (selection == 11) selection = 13;
            else if (selection == 12) selection = 14;
            else if (selection == 15) selection = 10;
            lockInput();
        }
        if (!inputLocked && gameAction == 1) {
            if (selection == 12) selection = 11;
            else if (selection == 14) selection = 10;
            else if (selection == 10) selection = 15;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 10) selection = 14;
            else if (selection == 13) selection = 12;
            else if (selection == 11) selection = 12;
            else if (selection == 15) selection = 10;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        switch (selection) {
        case 10:
            cursorSprite.draw(gfx, 108 - bobOffset, 70 + bobOffset, 0);
            drawLabel(gfx, 108, 70, strings[105], true);
            if (!inputLocked && gameAction == 8) {
                selection = 19;
                setMode(10, true);
                lockInput();
                return;
            }
            break;
        case 11:
            cursorSprite.draw(gfx, 28 - bobOffset, 44 + bobOffset, 0);
            drawLabel(gfx, 28, 44, strings[106], true);
            if (!inputLocked && gameAction == 8) {
                selection = 20;
                setMode(11, true);
                lockInput();
                return;
            }
            break;
        case 12:
            // Sprite frame 1 instead of 0 is passed when canDoAction says the requirements are not
            // met.
            cursorSprite.draw(gfx, 12 - bobOffset, 90 + bobOffset, canDoAction(12) ? 0 : 1);
            drawLabel(gfx, 12, 90, strings[107], true);
            if (!inputLocked && gameAction == 8) {
                // Sleep needs energy under 100; otherwise section 177 plays.
                if (canDoAction(12)) {
                    setMode(12, true);
                } else {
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
            cursorSprite.draw(gfx, 58 - bobOffset, 50 + bobOffset, canDoAction(13) ? 0 : 1);
            drawLabel(gfx, 58, 50, strings[108], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(13)) {
                    // The pool among sections 6 to 10 grows with score: one choice, two over 501,
                    // three over 851, four over 1201 and five over 1601.
                    int choices = 1;
                    if (score > 501) choices++;
                    if (score > 851) choices++;
                    if (score > 1201) choices++;
                    if (score > 1601) choices++;
                    sectionIndex = 6 + randomBelow(choices);
                    energy -= 10;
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
        case 14:
            cursorSprite.draw(gfx, 108 - bobOffset, 100 + bobOffset, canDoAction(14) ? 0 : 1);
            drawLabel(gfx, 108, 100, strings[109], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(14)) {
                    sectionIndex = 178;
                    energy -= 5;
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
        case 15:
            cursorSprite.draw(gfx, 84 - bobOffset, 48 + bobOffset, 0);
            drawLabel(gfx, 84, 48, strings[141], true);
            if (!inputLocked && gameAction == 8) {
                // selection = currentMode hands the map the room's mode, 3, which is also the
                // room's spot on the map.
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    private static void drawSchoolScene(Graphics gfx) {
        if (!inputLocked && gameAction == 2) {
            if (selection == 25) selection = 22;
            else if (selection == 24) selection = 25;
            lockInput();
        }
        if (!inputLocked && gameAction == 5) {
            if (selection == 22) selection = 25;
            else if (selection == 25) selection = 24;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        switch (selection) {
        case 22:
            cursorSprite.draw(gfx, 42 - bobOffset, 42 + bobOffset, canDoAction(22) ? 0 : 1);
            drawLabel(gfx, 42, 42, strings[113], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(22)) {
                    // Stats are capped at 127, the largest value one save byte holds.
                    if (romance < 127) romance++;
                    energy -= 30;
                    addScore(1);
                    sectionIndex = 135 + randomBelow(3);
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
        case 24:
            cursorSprite.draw(gfx, 114 - bobOffset, 28 + bobOffset, 0);
            drawLabel(gfx, 114, 28, strings[139], true);
            if (!inputLocked && gameAction == 8) {
                selection = 25;
                setMode(24, true);
                lockInput();
                return;
            }
            break;
        case 25:
            cursorSprite.draw(gfx, 82 - bobOffset, 38 + bobOffset, 0);
            drawLabel(gfx, 82, 38, strings[141], true);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * School menu with entries 25 (lesson), 23 (meeting), 26 (exam) and 27 (back); only the
     * highlighted label scrolls.
     */
    private static void drawSchoolMenu(Graphics gfx) {
        if (!inputLocked && gameAction == 1) {
            if (selection == 23) selection = 25;
            else if (selection == 26) selection = 23;
            else if (selection == 27) selection = 26;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 25) selection = 23;
            else if (selection == 23) selection = 26;
            else if (selection == 26) selection = 27;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        drawLabel(gfx, 24, 37, strings[114], selection == 25);
        drawLabel(gfx, 24, 61, strings[115], selection == 23);
        drawLabel(gfx, 24, 85, strings[116], selection == 26);
        drawLabel(gfx, 24, 109, strings[140], selection == 27);
        switch (selection) {
        case 23:
            cursorSprite.draw(gfx, 32 - bobOffset, 36 + bobOffset, canDoAction(23) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                // A meeting needs canDoAction(23) and fewer than 8 neglected days. Without
                // hasDiamondDrill section 26 plays, otherwise a topic from pickTopicSection, and
                // drawDateResult scores either.
                if (canDoAction(23) && neglectDays < 8) {
                    if (hasSpecialNeck) {
                        sectionIndex = 149 + randomBelow(3);
                        nextBlock = 152;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    } else {
                        if (!hasDiamondDrill) {
                            sectionIndex = 26;
                        } else {
                            sectionIndex = pickTopicSection();
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(23, true);
                    }
                } else {
                    // The refusal shows the first failed condition in this order: neglect, gold,
                    // energy, then the missing flag.
                    if (neglectDays >= 8) {
                        sectionIndex = 134;
                    } else if (gold < 10) {
                        sectionIndex = 164;
                    } else if (hasCarbonCable) {
                        sectionIndex = 163;
                    } else {
                        sectionIndex = 165;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                }
                lockInput();
                return;
            }
            break;
        case 25:
            cursorSprite.draw(gfx, 32 - bobOffset, 12 + bobOffset, canDoAction(25) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(25) && neglectDays < 8) {
                    if (hasSpecialNeck) {
                        sectionIndex = 149 + randomBelow(3);
                        nextBlock = 152;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    } else {
                        // Without hasCarbonCable section 14 plays; afterwards one of 15 to 17
                        // followed by one of 18 to 20. finishLesson scores the lesson once the
                        // text ends.
                        if (hasCarbonCable) {
                            sectionIndex = 15 + randomBelow(3);
                        } else {
                            sectionIndex = 14;
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(25, true);
                        if (hasCarbonCable) {
                            nextBlock = 18 + randomBelow(3);
                        }
                    }
                } else {
                    if (neglectDays >= 8) {
                        sectionIndex = 134;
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
        case 26:
            cursorSprite.draw(gfx, 32 - bobOffset, 60 + bobOffset, canDoAction(26) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(26)) {
                    if (hasSpecialNeck) {
                        sectionIndex = 149 + randomBelow(3);
                        nextBlock = 152;
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(50, false);
                    } else {
                        // Below score 1201 section 21 plays; on the appointment day 23, unless
                        // neglect or scandal is above 1; on other days 22. drawExamScene scores
                        // each.
                        if (score < 1201) {
                            sectionIndex = 21;
                        } else if (daysPlayed == appointmentDay) {
                            if (neglectDays > 1) {
                                sectionIndex = 134;
                            } else if (scandalLevel > 1) {
                                sectionIndex = 133;
                            } else {
                                sectionIndex = 23;
                            }
                        } else {
                            sectionIndex = 22;
                        }
                        lineIndex = sectionStarts[sectionIndex];
                        showText(sentences[lineIndex]);
                        setMode(26, true);
                    }
                } else {
                    if (hasDiamondDrill) {
                        sectionIndex = 163;
                    } else {
                        sectionIndex = 166;
                    }
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(50, false);
                }
                lockInput();
                return;
            }
            break;
        case 27:
            cursorSprite.draw(gfx, 32 - bobOffset, 84 + bobOffset, 0);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(4, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sleep: wipe to black, 24 frames of sleep, the day change, wipe back, then any due text
     * before returning to the room.
     */
    private static void drawSleepScene(Graphics gfx) {
        switch (subState) {
        case 0:
            drawBackground(gfx);
            drawStatus(gfx);
            if (drawWipeIn(gfx)) {
                frameCounter = 0;
                subState = 1;
                return;
            }
            break;
        case 1:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 128, 128);
            sleepSprite.draw(gfx, 56, 56, (frameCounter >> 2) % 2);
            // Energy rises 4 per frame while sleeping and is set to 100 at the day change.
            energy += 4;
            if (energy > 100) energy = 100;
            if (frameCounter > 23) {
                // Day change: the day and date advance, neglect and scandal rise, ordered items
                // count down and an appointment already passed is dropped.
                daysPlayed++;
                dayOfMonth++;
                // month steps on whenever dayOfMonth passes that month's length,
                // cycling 1 to 12, with February at 28 days.
                if (dayOfMonth == 32 && (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12)
                        || dayOfMonth == 31 && (month == 4 || month == 6 || month == 9 || month == 11) || dayOfMonth == 29 && month == 2) {
                    dayOfMonth = 1;
                    month++;
                    if (month > 12) month = 1;
                }
                statusText = strings[67 + (daysPlayed - 1) % 7] + " " + dayOfMonth + "." + month + ".";
                energy = 100;
                neglectDays++;
                scandalLevel++;
                // From day 20, with hasGoldShoes and no appointment today, each night has a 1 in
                // 40 chance of setting hasSpecialNeck.
                if (daysPlayed >= 20 && hasGoldShoes && appointmentDay != daysPlayed && randomBelow(40) == 0) {
                    hasSpecialNeck = true;
                }
                for (int i = 0; i < 3; i++) {
                    if (itemTimer[i] > 0) {
                        itemTimer[i]--;
                        // An arrival adds the item, marks the timer -1 for ^5 and queues section
                        // 131.
                        if (itemTimer[i] == 0) {
                            itemTimer[i] = -1;
                            itemCounts[i]++;
                            nextBlock = 131;
                        }
                    }
                }
                if (itemTimer[3] > 0 && daysPlayed > appointmentDay) {
                    itemTimer[3] = 0;
                }
                subState = 2;
                // Every seventh day the game is saved at the day change.
                if (daysPlayed % 7 == 0) {
                    saveGame();
                    return;
                }
            }
            break;
        case 2:
            drawBackground(gfx);
            drawStatus(gfx);
            if (drawWipeOut(gfx)) {
                // Reaching 1.1. ends the game with section 162 in mode 16; counting from 1.9. as
                // day 1, that is day 123.
                if (dayOfMonth == 1 && month == 1) {
                    sectionIndex = 162;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(16, true);
                    lockInput();
                } else if (appointmentDay == daysPlayed) {
                    sectionIndex = 69;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 3;
                } else if (nextBlock > 0) {
                    sectionIndex = nextBlock;
                    nextBlock = 0;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 3;
                } else {
                    subState = 10;
                }
                lockInput();
                return;
            }
            break;
        case 3:
            drawBackground(gfx);
            drawStatus(gfx);
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                subState = 10;
                return;
            }
            break;
        case 10:
            selection = currentMode;
            setMode(3, true);
            lockInput();
            break;
        default:
            break;
        }
    }

    /**
     * Care actions: one resets neglectDays, the other scandalLevel, each for some energy.
     */
    private static void drawCareMenu(Graphics gfx) {
        if (!inputLocked && gameAction == 1) {
            if (selection == 21) selection = 20;
            else if (selection == 22) selection = 21;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 20) selection = 21;
            else if (selection == 21) selection = 22;
            lockInput();
        }
        drawBackground(gfx);
        drawLabel(gfx, 24, 41, strings[129], selection == 20);
        drawLabel(gfx, 24, 73, strings[130], selection == 21);
        drawLabel(gfx, 24, 105, strings[140], selection == 22);
        switch (selection) {
        case 20:
            cursorSprite.draw(gfx, 32 - bobOffset, 16 + bobOffset, canDoAction(20) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(20)) {
                    neglectDays = 0;
                    energy -= 10;
                    sectionIndex = 170;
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
        case 21:
            cursorSprite.draw(gfx, 32 - bobOffset, 48 + bobOffset, canDoAction(21) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(21)) {
                    scandalLevel = 0;
                    energy -= 5;
                    sectionIndex = 171;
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
        case 22:
            cursorSprite.draw(gfx, 32 - bobOffset, 80 + bobOffset, 0);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(3, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Computer: a 50/50 event (section 11, or else 13 with hasSpecialNeck, which also sets
     * hasBlackKey, or 12) or the browser.
     */
    private static void drawComputerMenu(Graphics gfx) {
        if (!inputLocked && gameAction == 1) {
            if (selection == 19) selection = 18;
            else if (selection == 20) selection = 19;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 18) selection = 19;
            else if (selection == 19) selection = 20;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        drawLabel(gfx, 24, 37, strings[127], selection == 18);
        drawLabel(gfx, 24, 69, strings[128], selection == 19);
        drawLabel(gfx, 24, 101, strings[140], selection == 20);
        switch (selection) {
        case 18:
            cursorSprite.draw(gfx, 32 - bobOffset, 12 + bobOffset, canDoAction(18) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(18)) {
                    if (randomBelow(2) == 0) {
                        sectionIndex = 11;
                    } else if (hasSpecialNeck) {
                        sectionIndex = 13;
                        hasBlackKey = true;
                    } else {
                        sectionIndex = 12;
                    }
                    energy -= 40;
                } else if (!hasGoldShoes) {
                    sectionIndex = 168;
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
        case 19:
            cursorSprite.draw(gfx, 32 - bobOffset, 44 + bobOffset, canDoAction(19) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(19)) {
                    // The browser opens on a blank page with the default address.
                    selection = 0;
                    lineIndex = 0;
                    urlText = "http://";
                    showText(" ");
                    setMode(19, true);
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
        case 20:
            cursorSprite.draw(gfx, 32 - bobOffset, 76 + bobOffset, 0);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(3, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * After the lesson: the first gives 5 points and hasCarbonCable; later ones 3 + 2*level minus
     * (neglect + scandal)/8, at least 1. Level 2 with 10 neglect and 6 scandal gives 3 + 4 - 2 =
     * 5.
     */
    private static void finishLesson(Graphics gfx) {
        drawBackground(gfx);
        drawTextScroll(gfx, 2);
        if (lineIndex > sectionEnds[sectionIndex]) {
            if (!hasCarbonCable) {
                addScore(5);
                hasCarbonCable = true;
            } else {
                int points;
                if ((points = 3 + itemCounts[3] * 2 - (neglectDays + scandalLevel >> 3)) < 1) {
                    points = 1;
                }
                addScore(points);
            }
            energy -= 10;
            selection = currentMode;
            setMode(24, true);
        }
    }

    /**
     * Exam: sections 21 and 22 score 1 and 5; the appointment section 23 leads to 24 (1 in 10) or
     * 25, and 133 and 134 score nothing. Every path except 133 and 134 costs 60 energy.
     */
    private void drawExamScene(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                if (sectionIndex == 21) {
                    energy -= 60;
                    subState = 10;
                    addScore(1);
                    return;
                }
                if (sectionIndex == 22) {
                    energy -= 60;
                    subState = 10;
                    addScore(5);
                    return;
                }
                if (sectionIndex != 133 && sectionIndex != 134) {
                    energy -= 60;
                    if (randomBelow(10) == 0) {
                        sectionIndex = 24;
                    } else {
                        sectionIndex = 25;
                    }
                    itemTimer[3] = 0;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    subState = 1;
                    return;
                }
                subState = 10;
                return;
            }
            break;
        case 1:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // Section 25 starts a date: the visit counters reset, mood starts at 0 and the
                // date scene opens on entry 27. Section 24 instead scores 20 per level.
                if (sectionIndex == 25) {
                    itemGiven = false;
                    talkCount = 0;
                    bonusUsed = false;
                    complimentCount = 0;
                    drinkCount = 0;
                    dateBonusUsed = false;
                    mood = 0;
                    selection = 27;
                    gfx.setColor(0, 0, 0);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.setColor(0, 192, 255);
                    gfx.drawString(strings[2], 128 - font.stringWidth(strings[2]) >> 1, 64, 0);
                    serviceRepaints();
                    for (int i = 0; i < 4; i++) {
                        recentTopics[i] = 99;
                    }
                    setMode(15, true);
                    return;
                }
                subState = 10;
                addScore(itemCounts[3] * 20);
                return;
            }
            break;
        case 10:
            selection = currentMode;
            setMode(24, true);
            break;
        default:
            break;
        }
    }

    /**
     * After a meeting text: costs 25 energy and 10 gold and scores 5 for section 26, or for a
     * topic 10 + 5*level minus (neglect + scandal)/8, at least 1; section 28 also sets
     * hasGoldShoes.
     */
    private static void drawDateResult(Graphics gfx) {
        drawBackground(gfx);
        drawTextScroll(gfx, 2);
        if (lineIndex > sectionEnds[sectionIndex]) {
            energy -= 25;
            gold -= 10;
            int points;
            if (sectionIndex == 26) {
                points = 5;
            } else {
                if (sectionIndex == 28) {
                    hasGoldShoes = true;
                }
                if ((points = 10 + itemCounts[3] * 5 - (neglectDays + scandalLevel >> 3)) < 1) {
                    points = 1;
                }
            }
            addScore(points);
            // The first meeting only grants hasDiamondDrill. Later ones open the gift menu, or
            // section 70 when nothing is held; previousMode 24 makes that message return to the
            // school menu.
            if (!hasDiamondDrill) {
                hasDiamondDrill = true;
                selection = currentMode;
                setMode(24, true);
                return;
            }
            if (!canDoAction(27)) {
                sectionIndex = 70;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(50, false);
                selection = 23;
                previousMode = 24;
                return;
            }
            selection = 7;
            setMode(27, false);
        }
    }

    /**
     * Gift menu over held items, skipping index 3, plus entry 7 for leaving; selection is the item
     * index. What giving does depends on previousMode: school (23), date (15) or bar (9).
     */
    private static void drawGiftMenu(Graphics gfx) {
        drawBackground(gfx);
        if (!inputLocked && gameAction == 5) {
            selection++;
            if (selection > 7) selection = 0;
            // Skips to the next held item, wrapping through 7, which is always offered, so the
            // loop ends.
            while (selection != 7 && (itemCounts[selection] == 0 || selection == 3)) {
                selection++;
                if (selection > 7) selection = 0;
            }
            lockInput();
        }
        if (!inputLocked && gameAction == 2) {
            selection--;
            if (selection < 0) selection = 7;
            while (selection != 7 && (itemCounts[selection] == 0 || selection == 3)) {
                selection--;
                if (selection < 0) selection = 7;
            }
            lockInput();
        }
        drawLabel(gfx, 1, 13, strings[34], false);
        int slot = 0;
        for (int item = 0; item <= 6; item++) {
            if (itemCounts[item] > 0 && item != 3) {
                if (itemCounts[item] > 1) {
                    // A second copy 1 px to the side shows that more than one is held.
                    itemSprite.draw(gfx, 3 + slot * 18, 23, item);
                }
                itemSprite.draw(gfx, 2 + slot * 18, 24, item);
                if (selection == item) {
                    cursorSprite.draw(gfx, 8 + slot * 18 - bobOffset, 10 + bobOffset, 0);
                    drawLabel(gfx, slot * 18, 58, strings[91 + item], false);
                }
                slot++;
            }
        }
        itemSprite.draw(gfx, 2 + slot * 18, 24, 3);
        if (selection == 7) {
            cursorSprite.draw(gfx, 8 + slot * 18 - bobOffset, 10 + bobOffset, 0);
            drawLabel(gfx, slot * 18, 58, strings[4], false);
        }
        if (previousMode == 23) {
            if (!inputLocked && gameAction == 8 && selection == 7) {
                lockInput();
                selection = 23;
                setMode(24, true);
            }
            if (!inputLocked && gameAction == 8 && selection != 7) {
                // At school a gift scores its itemPrices value, for example 60 for item 1, and is
                // used up.
                itemCounts[selection]--;
                lockInput();
                addScore(itemPrices[selection]);
                sectionIndex = 67 + randomBelow(2);
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(50, false);
                previousMode = 24;
                selection = 23;
                return;
            }
        } else if (previousMode == 15) {
            if (!inputLocked && gameAction == 8 && selection == 7) {
                lockInput();
                selection = 27;
                setMode(15, true);
            }
            if (!inputLocked && gameAction == 8 && selection != 7) {
                lockInput();
                // On a date, items 0 to 2 raise mood by a quarter of their price (40 gives
                // 10), once per date, and are used up. Other items lower mood by 5 and are
                // kept.
                if (selection >= 0 && selection <= 2) {
                    if (itemGiven) {
                        sectionIndex = 73;
                    } else {
                        mood += itemPrices[selection] >> 2;
                        if (mood > 100) mood = 100;
                        itemGiven = true;
                        itemCounts[selection]--;
                        sectionIndex = 71;
                    }
                } else {
                    mood -= 5;
                    if (mood < 0) mood = 0;
                    sectionIndex = 72;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(49, false);
                previousMode = 15;
                selection = 27;
                return;
            }
        } else if (previousMode == 9) {
            if (!inputLocked && gameAction == 8 && selection == 7) {
                lockInput();
                selection = 27;
                setMode(9, true);
            }
            if (!inputLocked && gameAction == 8 && selection != 7) {
                lockInput();
                // In the bar the first of items 0 to 2 given adds 10 mood and is used up; other
                // items cost 10 mood and are kept.
                if (selection >= 0 && selection <= 2) {
                    if (itemGiven) {
                        sectionIndex = 73;
                    } else {
                        mood += 10;
                        if (mood > 100) mood = 100;
                        itemGiven = true;
                        itemCounts[selection]--;
                        sectionIndex = 71;
                    }
                } else {
                    mood -= 10;
                    if (mood < 0) mood = 0;
                    sectionIndex = 72;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(49, false);
                previousMode = 9;
                selection = 27;
            }
        }
    }

    // Browser: URL line, history list of visited codes and ordering dialogs.
    private static void drawBrowser(Graphics gfx) {
        if (historyOpen) {
            if (!inputLocked && gameAction == 1 && historySelection > 0) {
                historySelection--;
                lockInput();
            }
            // The history list moves only onto filled slots.
            if (!inputLocked && gameAction == 6 && historySelection < 4 && recordBuffer[70 + historySelection + 1] != 0) {
                historySelection++;
                lockInput();
            }
        } else {
            if (!inputLocked && gameAction == 1 && scrollOffset > 0) {
                scrollOffset--;
                panelDirty = true;
                lockInput();
            }
            if (!inputLocked && gameAction == 6 && scrollOffset < lineCount - 7) {
                scrollOffset++;
                panelDirty = true;
                lockInput();
            }
        }
        // The left soft key leaves the browser when no order is waiting for confirmation; subState
        // 10 charges 15 energy and returns to the computer.
        if (!inputLocked && !historyOpen && (subState < 2 || subState > 5) && lastKey == -6) {
            subState = 10;
            lockInput();
        }
        if (!inputLocked && historyOpen && lastKey == -6) {
            historyOpen = false;
            lockInput();
        }
        switch (subState) {
        case 2:
        case 3:
        case 4:
            if (!historyOpen && !inputLocked && lastKey == -6) {
                // Confirming pays orderCosts and starts a delivery of 2 or 3 days; without enough
                // gold only strings[30] is shown.
                if (gold >= orderCosts[subState - 2]) {
                    gold -= orderCosts[subState - 2];
                    itemTimer[subState - 2] = 2 + randomBelow(2);
                    showText(strings[28]);
                } else {
                    showText(strings[30]);
                }
                lockInput();
                subState = 1;
            }
            break;
        case 5:
            if (!historyOpen && !inputLocked && lastKey == -6) {
                lockInput();
                subState = 1;
                // Confirming the appointment pays bribeCosts for the current level and sets
                // itemTimer[3]; if gold is short the booked day is cleared.
                if (gold >= bribeCosts[itemCounts[3]]) {
                    gold -= bribeCosts[itemCounts[3]];
                    itemTimer[3] = 1;
                    showText(strings[28]);
                    break;
                }
                appointmentDay = 0;
                showText(strings[30]);
            }
            break;
        case 10:
            energy -= 15;
            selection = currentMode;
            setMode(10, true);
            break;
        default:
            break;
        }
        drawBackground(gfx);
        gfx.setColor(255, 255, 255);
        gfx.fillRect(3, 16, 121, 12);
        if (!inputLocked && !historyOpen && gameAction == 8) {
            lockInput();
            // Fire opens the address form when the history is empty, otherwise the history list
            // with the address line as row 0.
            if (recordBuffer[71] == 0) {
                stopThread();
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(urlForm);
            } else {
                historyOpen = true;
                historySelection = 0;
            }
        }
        if (!inputLocked && historyOpen && gameAction == 8) {
            historyOpen = false;
            lockInput();
            if (historySelection == 0) {
                stopThread();
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(urlForm);
            } else {
                // Picking a history row repeats the commandAction handling for that site code
                // without the form.
                String message = "";
                if (recordBuffer[70 + historySelection] == 1) {
                    String site = strings[12];
                    if (itemTimer[0] > 0) {
                        message = site + " " + strings[28];
                        subState = 1;
                    } else {
                        message = site + " " + strings[13];
                        selection = 2;
                        subState = 2;
                    }
                } else if (recordBuffer[70 + historySelection] == 2) {
                    String site = strings[15];
                    if (itemTimer[1] > 0) {
                        message = site + " " + strings[28];
                        subState = 1;
                    } else {
                        message = site + " " + strings[16];
                        selection = 2;
                        subState = 3;
                    }
                } else if (recordBuffer[70 + historySelection] == 3) {
                    String site = strings[18];
                    if (itemTimer[2] > 0) {
                        message = site + " " + strings[28];
                        subState = 1;
                    } else {
                        message = site + " " + strings[19];
                        selection = 2;
                        subState = 4;
                    }
                } else if (recordBuffer[70 + historySelection] == 4) {
                    String site = strings[21];
                    if (itemTimer[3] > 0) {
                        message = site + " " + strings[23 + itemCounts[3]] + ". " + strings[29];
                        subState = 1;
                    } else {
                        appointmentDay = daysPlayed + 7;
                        if (daysPlayed % 7 == 6) {
                            appointmentDay--;
                        } else if (daysPlayed % 7 == 0) {
                            appointmentDay -= 2;
                        }
                        message = site + " " + strings[23 + itemCounts[3]] + ". " + strings[22];
                        selection = 2;
                        subState = 5;
                    }
                }
                showText(message);
            }
        }
        if (panelDirty) {
            clearPanel();
            panelGraphics.setColor(0, 0, 0);
            for (int i = 0; i < visibleLines; i++) {
                panelGraphics.drawString(wrappedLines[i + scrollOffset], 1, 1 + i * 11, 0);
            }
            if (lineCount > 7) {
                panelGraphics.setColor(192, 192, 255);
                panelGraphics.fillRect(119, 0, 3, 77);
                panelGraphics.setColor(64, 64, 255);
                panelGraphics.fillRect(119, scrollOffset * lineStep, 3, 7 * lineStep + lineRemainder);
            }
            panelDirty = false;
        }
        gfx.drawImage(panelImage, 3, 33, 0);
        gfx.setColor(0, 0, 0);
        gfx.drawRect(3, 16, 121, 12);
        if (historyOpen) {
            int row;
            // Row 0 is always shown, further rows while their slots hold codes.
            for (row = 0; row < 5 && recordBuffer[70 + row] != 0 || row == 0; row++) {
                if (row == historySelection) {
                    gfx.setColor(196, 196, 196);
                } else {
                    gfx.setColor(255, 255, 255);
                }
                gfx.fillRect(3, 17 + row * 11, 121, 12);
                gfx.setColor(0, 0, 0);
                if (row == 0) {
                    gfx.drawString("http://", 6, 18 + row * 11, 0);
                } else if (recordBuffer[70 + row] == 1) {
                    gfx.drawString(strings[11], 6, 18 + row * 11, 0);
                } else if (recordBuffer[70 + row] == 2) {
                    gfx.drawString(strings[14], 6, 18 + row * 11, 0);
                } else if (recordBuffer[70 + row] == 3) {
                    gfx.drawString(strings[17], 6, 18 + row * 11, 0);
                } else if (recordBuffer[70 + row] == 4) {
                    gfx.drawString(strings[20], 6, 18 + row * 11, 0);
                }
            }
            gfx.drawRect(3, 16, 121, 1 + row * 11);
        } else {
            if (frameCounter % 4 < 2) {
                gfx.setColor(0, 0, 0);
            } else {
                gfx.setColor(160, 160, 160);
            }
            gfx.drawString(urlText, 6, 18, 0);
        }
        gfx.setColor(0, 0, 0);
        // During a confirmation the right soft key declines and clears any booked day, and the
        // soft-key captions change to strings 32 and 33.
        if (!historyOpen && subState >= 2 && subState <= 5) {
            if (!inputLocked && lastKey == -7) {
                lockInput();
                appointmentDay = 0;
                selection = 0;
                subState = 1;
                showText(strings[31]);
            }
            gfx.drawString(strings[32], 2, 117, 0);
            gfx.drawString(strings[33], 127 - font.stringWidth(strings[33]), 117, 0);
            return;
        }
        gfx.drawString(strings[4], 2, 117, 0);
    }

    /**
     * Shop: three goods for 15, 20 and 10 gold, adding items 4, 5 and 6.
     */
    private static void drawShopScene(Graphics gfx) {
        if (!inputLocked && gameAction == 2) {
            if (selection == 34) selection = 33;
            else if (selection == 35) selection = 36;
            lockInput();
        }
        if (!inputLocked && gameAction == 5) {
            if (selection == 33) selection = 34;
            else if (selection == 36) selection = 35;
            lockInput();
        }
        if (!inputLocked && gameAction == 1) {
            if (selection == 36) selection = 33;
            else if (selection == 35) selection = 34;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 34) selection = 35;
            else if (selection == 33) selection = 36;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        switch (selection) {
        case 33:
            cursorSprite.draw(gfx, 6 - bobOffset, 42 + bobOffset, canDoAction(33) ? 0 : 1);
            drawLabel(gfx, 6, 42, strings[110], true);
            if (!inputLocked && gameAction == 8) {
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
            cursorSprite.draw(gfx, 98 - bobOffset, 28 + bobOffset, canDoAction(34) ? 0 : 1);
            drawLabel(gfx, 98, 28, strings[111], true);
            if (!inputLocked && gameAction == 8) {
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
            cursorSprite.draw(gfx, 98 - bobOffset, 98 + bobOffset, canDoAction(35) ? 0 : 1);
            drawLabel(gfx, 98, 98, strings[112], true);
            if (!inputLocked && gameAction == 8) {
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
            cursorSprite.draw(gfx, 6 - bobOffset, 96 + bobOffset, 0);
            drawLabel(gfx, 6, 96, strings[141], true);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Study place: paid study (+1 wisdom), a tutor in mode 44, and a gamble giving section 56 or
     * 57, where 56 refunds 15 gold for a net gain of 10.
     */
    private static void drawWisdomScene(Graphics gfx) {
        if (!inputLocked && gameAction == 2) {
            if (selection == 44) selection = 43;
            else if (selection == 43) selection = 46;
            else if (selection == 46) selection = 45;
            lockInput();
        }
        if (!inputLocked && gameAction == 5) {
            if (selection == 45) selection = 46;
            else if (selection == 46) selection = 43;
            else if (selection == 43) selection = 44;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        switch (selection) {
        case 43:
            cursorSprite.draw(gfx, 90 - bobOffset, 56 + bobOffset, canDoAction(43) ? 0 : 1);
            drawLabel(gfx, 90, 56, strings[117], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(43)) {
                    sectionIndex = 53;
                    gold -= 5;
                    energy -= 20;
                    if (wisdom < 127) wisdom++;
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
            cursorSprite.draw(gfx, 118 - bobOffset, 60 + bobOffset, canDoAction(44) ? 0 : 1);
            drawLabel(gfx, 118, 60, strings[118], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(44)) {
                    sectionIndex = 54;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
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
            cursorSprite.draw(gfx, 20 - bobOffset, 50 + bobOffset, canDoAction(45) ? 0 : 1);
            drawLabel(gfx, 20, 50, strings[119], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(45)) {
                    sectionIndex = 56 + randomBelow(2);
                    gold -= 5;
                    energy -= 25;
                    addScore(1);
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
            cursorSprite.draw(gfx, 76 - bobOffset, 46 + bobOffset, 0);
            drawLabel(gfx, 76, 46, strings[141], true);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Half the time the tutor pays off: +3 wisdom, 2 points, 10 gold and 20 energy spent.
     * Otherwise section 55 plays and the player is sent to sleep with no energy, still paying 10
     * gold.
     */
    private static void drawTutorScene(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                if (randomBelow(2) == 0) {
                    gold -= 10;
                    energy -= 20;
                    wisdom += 3;
                    if (wisdom > 127) wisdom = 127;
                    addScore(2);
                    selection = currentMode;
                    setMode(8, true);
                    return;
                }
                sectionIndex = 55;
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 1;
                return;
            }
            break;
        case 1:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                gold -= 10;
                energy = 0;
                // setMode(3, false) first makes the room the mode sleep will return to; sleep then
                // starts at subState 1 with wipeRadius 17, already black, skipping the fade.
                setMode(3, false);
                setMode(12, true);
                frameCounter = 0;
                subState = 1;
                wipeRadius = 17;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Gym: spots 36 to 39, with a paid workout (+1 power), a free action and the fight in mode 38.
     */
    private static void drawGymScene(Graphics gfx) {
        if (!inputLocked && gameAction == 2) {
            if (selection == 37) selection = 36;
            else if (selection == 36) selection = 38;
            lockInput();
        }
        if (!inputLocked && gameAction == 5) {
            if (selection == 38) selection = 36;
            else if (selection == 36) selection = 37;
            lockInput();
        }
        if (!inputLocked && gameAction == 1) {
            if (selection == 39) selection = 36;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 38) selection = 39;
            else if (selection == 36) selection = 39;
            else if (selection == 37) selection = 39;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        switch (selection) {
        case 36:
            cursorSprite.draw(gfx, 84 - bobOffset, 52 + bobOffset, canDoAction(36) ? 0 : 1);
            drawLabel(gfx, 84, 52, strings[120], true);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(36)) {
                    energy -= 25;
                    gold -= 10;
                    if (power < 127) power++;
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
            cursorSprite.draw(gfx, 114 - bobOffset, 56 + bobOffset, canDoAction(37) ? 0 : 1);
            drawLabel(gfx, 114, 56, strings[121], true);
            if (!inputLocked && gameAction == 8) {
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
            cursorSprite.draw(gfx, 18 - bobOffset, 48 + bobOffset, canDoAction(38) ? 0 : 1);
            drawLabel(gfx, 18, 48, strings[122], true);
            if (!inputLocked && gameAction == 8) {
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
            cursorSprite.draw(gfx, 68 - bobOffset, 108 + bobOffset, 0);
            drawLabel(gfx, 68, 108, strings[141], true);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    private static void drawFightScene(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // Section 62 plays when randomBelow(60 - power/2) is under 10; for example, power
                // 40 gives 10 in 40, or 25%; from power 100 on it always plays. That section also
                // clears hasSpecialNeck and hasBlackKey.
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
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // The fight costs 50 energy after either outcome.
                energy -= 50;
                selection = currentMode;
                setMode(6, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Work: three jobs paid by romance, wisdom or power, a robbery in mode 42, and the exit.
     * setMode(50, false) runs before the job so the message overlay returns to this menu.
     */
    private static void drawWorkMenu(Graphics gfx) {
        if (!inputLocked && gameAction == 1) {
            if (selection == 40) selection = 39;
            else if (selection == 41) selection = 40;
            else if (selection == 42) selection = 41;
            else if (selection == 43) selection = 42;
            lockInput();
        }
        if (!inputLocked && gameAction == 6) {
            if (selection == 39) selection = 40;
            else if (selection == 40) selection = 41;
            else if (selection == 41) selection = 42;
            else if (selection == 42) selection = 43;
            lockInput();
        }
        drawBackground(gfx);
        drawStatus(gfx);
        drawLabel(gfx, 24, 31, strings[123], selection == 39);
        drawLabel(gfx, 24, 51, strings[124], selection == 40);
        drawLabel(gfx, 24, 71, strings[125], selection == 41);
        drawLabel(gfx, 24, 91, strings[126], selection == 42);
        drawLabel(gfx, 24, 111, strings[141], selection == 43);
        switch (selection) {
        case 39:
            cursorSprite.draw(gfx, 32 - bobOffset, 6 + bobOffset, canDoAction(39) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(39)) {
                    setMode(50, false);
                    workWithRomance();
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
            cursorSprite.draw(gfx, 32 - bobOffset, 26 + bobOffset, canDoAction(40) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(40)) {
                    setMode(50, false);
                    workWithWisdom();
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
            cursorSprite.draw(gfx, 32 - bobOffset, 46 + bobOffset, canDoAction(41) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
                if (canDoAction(41)) {
                    setMode(50, false);
                    workWithPower();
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
            cursorSprite.draw(gfx, 32 - bobOffset, 66 + bobOffset, canDoAction(42) ? 0 : 1);
            if (!inputLocked && gameAction == 8) {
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
            cursorSprite.draw(gfx, 32 - bobOffset, 86 + bobOffset, 0);
            if (!inputLocked && gameAction == 8) {
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Pays 2*romance, with a 1 in (20 - romance/8) chance of no pay (section 160): romance 40
     * gives 1 in 15, romance 80 earns 160 at 1 in 10.
     */
    private static void workWithRomance() {
        if (randomBelow(20 - (romance >> 3)) == 0) {
            earnings = 0;
            sectionIndex = 160;
        } else {
            earnings = romance * 2;
            sectionIndex = 159;
        }
        lineIndex = sectionStarts[sectionIndex];
        showText(sentences[lineIndex]);
        energy -= 35;
        gold += earnings;
    }

    /**
     * Pays 1.5*wisdom plus a random 0 to wisdom - 1: wisdom 40 earns 60 to 99.
     */
    private static void workWithWisdom() {
        earnings = wisdom + (wisdom >> 1) + randomBelow(wisdom);
        sectionIndex = 159;
        lineIndex = sectionStarts[sectionIndex];
        showText(sentences[lineIndex]);
        energy -= 35;
        gold += earnings;
    }

    /**
     * A 1 in 5 chance of section 161, which pays nothing and takes all energy; then a 1 in (20 -
     * power/8) chance of no pay; otherwise 3*power, 120 at power 40.
     */
    private static void workWithPower() {
        if (randomBelow(5) == 0) {
            earnings = 0;
            sectionIndex = 161;
        } else if (randomBelow(20 - (power >> 3)) == 0) {
            earnings = 0;
            sectionIndex = 160;
        } else {
            earnings = power * 3;
            sectionIndex = 159;
        }
        lineIndex = sectionStarts[sectionIndex];
        showText(sentences[lineIndex]);
        if (sectionIndex == 161) {
            energy = 0;
        } else {
            energy -= 35;
        }
        gold += earnings;
    }

    private static void drawRobberyScene(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                // Section 65 plays when randomBelow(60 - (wisdom + romance)/4) is under 20; wisdom
                // 40 and romance 40 give 20 in 40; from a sum of 160 on it always plays. Otherwise
                // 20 gold (not below 0) and 50 energy are lost, plus 50 more energy after the text.
                if (wisdom + romance > 239 || randomBelow(60 - (wisdom + romance >> 2)) < 20) {
                    sectionIndex = 65;
                    hasSpecialNeck = false;
                    hasBlackKey = false;
                } else {
                    sectionIndex = 66;
                    gold -= 20;
                    if (gold < 0) gold = 0;
                    energy -= 50;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 1;
                return;
            }
            break;
        case 1:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                energy -= 50;
                if (energy < 0) energy = 0;
                selection = currentMode;
                setMode(7, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Date: seven entries in two columns, shown while frameCounter is under 62 (gifts, talk,
     * photo, compliment, drink, a one-time bonus, leave). Each choice changes mood and shows a
     * message in mode 49 or opens a sub-scene, which both return here.
     */
    private static void drawDateScene(Graphics gfx) {
        if (frameCounter < 62) {
            if (!inputLocked && gameAction == 2) {
                if (selection == 31) selection = 27;
                else if (selection == 32) selection = 28;
                else if (selection == 33) selection = 29;
                lockInput();
            }
            if (!inputLocked && gameAction == 5) {
                if (selection == 27) selection = 31;
                else if (selection == 28) selection = 32;
                else if (selection == 29) selection = 33;
                else if (selection == 30) selection = 33;
                lockInput();
            }
            if (!inputLocked && gameAction == 1) {
                if (selection == 28) selection = 27;
                else if (selection == 29) selection = 28;
                else if (selection == 30) selection = 29;
                else if (selection == 32) selection = 31;
                else if (selection == 33) selection = 32;
                lockInput();
            }
            if (!inputLocked && gameAction == 6) {
                if (selection == 27) selection = 28;
                else if (selection == 28) selection = 29;
                else if (selection == 29) selection = 30;
                else if (selection == 31) selection = 32;
                else if (selection == 32) selection = 33;
                lockInput();
            }
        }
        drawBackground(gfx);
        if (frameCounter < 62) {
            drawLabel(gfx, 24, 15, strings[132], selection == 27);
            drawLabel(gfx, 24, 35, strings[135], selection == 28);
            drawLabel(gfx, 24, 55, strings[131], selection == 29);
            drawLabel(gfx, 24, 75, strings[136], selection == 30);
            drawLabel(gfx, 108, 15, strings[137], selection == 31);
            drawLabel(gfx, 108, 35, strings[138], selection == 32);
            drawLabel(gfx, 108, 55, strings[140], selection == 33);
        }
        drawMoodMeter(gfx);
        switch (selection) {
        case 27:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 32 - bobOffset, -10 + bobOffset, canDoAction(27) ? 0 : 1);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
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
                return;
            }
            break;
        case 28:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 32 - bobOffset, 10 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(28)) {
                    if (talkCount < 5) {
                        int topic;
                        int topicOffset;
                        do {
                            // A topic of 21 or more becomes 10, and the pick repeats until its
                            // offset is none of the last four. Topics use sections in pairs, 87 +
                            // 2*topic, with the answers in the following section, which
                            // drawQuizScene opens.
                            if ((topic = pickTopicSection() - 27) >= 21) {
                                topic = 10;
                            }
                        } while ((topicOffset = topic * 2) == recentTopics[0] || topicOffset == recentTopics[1] || topicOffset == recentTopics[2] || topicOffset == recentTopics[3]);
                        recentTopics[3] = recentTopics[2];
                        recentTopics[2] = recentTopics[1];
                        recentTopics[1] = recentTopics[0];
                        recentTopics[0] = topicOffset;
                        sectionIndex = 87 + topicOffset;
                        talkCount++;
                    } else {
                        sectionIndex = 132;
                    }
                } else {
                    mood -= 10;
                    if (mood < 0) mood = 0;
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
                cursorSprite.draw(gfx, 32 - bobOffset, 30 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(29)) {
                    sectionIndex = 80;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    photoImage = loadImage("/pusa.png");
                    setMode(29, true);
                } else {
                    mood -= 15;
                    if (mood < 0) mood = 0;
                    sectionIndex = 74;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(49, false);
                }
                lockInput();
                return;
            }
            break;
        case 30:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 32 - bobOffset, 50 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(30)) {
                    if (complimentCount < 5) {
                        mood += 5;
                        if (mood > 100) mood = 100;
                        sectionIndex = 76 + randomBelow(3);
                        complimentCount++;
                    } else {
                        sectionIndex = 132;
                    }
                } else {
                    mood -= 5;
                    if (mood < 0) mood = 0;
                    sectionIndex = 74;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                // This overlay is entered with restart, which resets subState and frameCounter but
                // keeps the message just set up.
                setMode(49, true);
                lockInput();
                return;
            }
            break;
        case 31:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 116 - bobOffset, -10 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (drinkCount < 5) {
                    mood += 5;
                    if (mood > 100) mood = 100;
                    sectionIndex = 75;
                    drinkCount++;
                } else {
                    sectionIndex = 132;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(49, true);
                lockInput();
                return;
            }
            break;
        case 32:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 116 - bobOffset, 10 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(32)) {
                    if (!dateBonusUsed) {
                        mood += 20;
                        if (mood > 100) mood = 100;
                        sectionIndex = 79;
                        dateBonusUsed = true;
                    } else {
                        sectionIndex = 132;
                    }
                } else {
                    mood -= 10;
                    if (mood < 0) mood = 0;
                    sectionIndex = 74;
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                setMode(49, true);
                lockInput();
                return;
            }
            break;
        case 33:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 116 - bobOffset, 30 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                // The score is mood + level*mood/4; for example, mood 80 at level 2
                // gives 80 + 40 = 120. The level rises by one per date, up to 4.
                addScore(mood + (itemCounts[3] * mood >> 2));
                selection = 26;
                if (itemCounts[3] < 4) itemCounts[3]++;
                setMode(24, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Talk during a date: the topic text, its answer list from the next section shuffled, a
     * reaction, then back to the date. Refusal sections 74 and 132 skip the question.
     */
    private static void drawQuizScene(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                lockInput();
                if (sectionIndex != 74 && sectionIndex != 132) {
                    sectionIndex++;
                    lineIndex = sectionStarts[sectionIndex];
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
            if (drawMenuList(gfx, 2, null)) {
                // A right answer gives +10 mood and one of sections 81 to 83; a wrong one
                // gives -10 and one of 84 to 86.
                if (sentenceFlags[sectionStarts[sectionIndex] + selection] == 1) {
                    mood += 10;
                    if (mood > 100) mood = 100;
                    sectionIndex = 81 + randomBelow(3);
                } else {
                    mood -= 10;
                    if (mood < 0) mood = 0;
                    sectionIndex = 84 + randomBelow(3);
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 2;
                return;
            }
            break;
        case 2:
            drawTextScroll(gfx, 2);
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

    /**
     * Photo: a picture jumps every fourth frame; fire shows the text, and when it ends the date is
     * scored as when leaving plus 20 per level. Mood 100 at level 1 gives 100 + 25 + 20 = 145; the
     * level then rises.
     */
    private static void drawPhotoScene(Graphics gfx) {
        drawBackground(gfx);
        gfx.drawImage(photoImage, floatX, floatY, 0);
        if (frameCounter % 4 == 0) {
            floatX = 8 + randomBelow(85);
            floatY = 24 + randomBelow(81);
        }
        switch (subState) {
        case 0:
            if (!inputLocked && gameAction == 8) {
                subState = 1;
                lockInput();
                return;
            }
            break;
        case 1:
            drawTextScroll(gfx, 2);
            // The picture is kept below the text rows.
            if (floatY < lineCount * 11) floatY = lineCount * 11;
            if (lineIndex > sectionEnds[sectionIndex]) {
                int points = mood + (itemCounts[3] * mood >> 2);
                addScore(points + itemCounts[3] * 20);
                selection = 26;
                if (itemCounts[3] < 4) itemCounts[3]++;
                photoImage = null;
                setMode(24, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Bar: gifts (27), bonus (46), talk (47), the ending (48) and the exit (49), shown while
     * frameCounter is under 62.
     */
    private static void drawBarScene(Graphics gfx) {
        if (frameCounter < 62) {
            if (!inputLocked && gameAction == 2) {
                if (selection == 48) selection = 46;
                else if (selection == 49) selection = 27;
                lockInput();
            }
            if (!inputLocked && gameAction == 5) {
                if (selection == 46) selection = 48;
                else if (selection == 27) selection = 49;
                else if (selection == 47) selection = 49;
                lockInput();
            }
            if (!inputLocked && gameAction == 1) {
                if (selection == 27) selection = 46;
                else if (selection == 47) selection = 27;
                else if (selection == 49) selection = 48;
                lockInput();
            }
            if (!inputLocked && gameAction == 6) {
                if (selection == 46) selection = 27;
                else if (selection == 27) selection = 47;
                else if (selection == 48) selection = 49;
                lockInput();
            }
        }
        drawBackground(gfx);
        if (frameCounter < 62) {
            drawLabel(gfx, 24, 15, strings[131], selection == 46);
            drawLabel(gfx, 24, 35, strings[132], selection == 27);
            drawLabel(gfx, 24, 55, strings[133], selection == 47);
            drawLabel(gfx, 108, 15, strings[134], selection == 48);
            drawLabel(gfx, 108, 35, strings[141], selection == 49);
        }
        drawMoodMeter(gfx);
        switch (selection) {
        case 27:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 32 - bobOffset, 10 + bobOffset, canDoAction(27) ? 0 : 1);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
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
                return;
            }
            break;
        case 46:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 32 - bobOffset, -10 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(46)) {
                    // Works once per bar visit: +30 mood.
                    if (!bonusUsed) {
                        mood += 30;
                        if (mood > 100) mood = 100;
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
                    if (mood < 0) mood = 0;
                    sectionIndex = 74;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(49, false);
                }
                lockInput();
                return;
            }
            break;
        case 47:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 32 - bobOffset, 30 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(47)) {
                    // Bar talks are limited to 3 and avoid only the last two topics.
                    if (talkCount < 3) {
                        int topic;
                        int topicOffset;
                        do {
                            if ((topic = pickTopicSection() - 27) >= 21) {
                                topic = 10;
                            }
                        } while ((topicOffset = topic * 2) == recentTopics[0] || topicOffset == recentTopics[1]);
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
                return;
            }
            break;
        case 48:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 116 - bobOffset, -10 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                if (canDoAction(48)) {
                    // The special name gets section 172. Otherwise section 140 plays, followed by
                    // 179 when month is 12 and by 180 otherwise.
                    if (characterName.compareTo("karabasbimbas") == 0) {
                        sectionIndex = 172;
                    } else {
                        sectionIndex = 140;
                        if (month == 12) {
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
                    if (mood < 0) mood = 0;
                    sectionIndex = 74;
                    lineIndex = sectionStarts[sectionIndex];
                    showText(sentences[lineIndex]);
                    setMode(49, false);
                }
                lockInput();
                return;
            }
            break;
        case 49:
            if (frameCounter < 62) {
                cursorSprite.draw(gfx, 116 - bobOffset, 10 + bobOffset, 0);
            }
            if (!inputLocked && gameAction == 8 && frameCounter < 62) {
                selection = currentMode;
                setMode(2, true);
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Bar photo: the same floating picture as on a date, but when the text ends it only returns to
     * the bar, with no score.
     */
    private static void drawBarPhotoScene(Graphics gfx) {
        drawBackground(gfx);
        gfx.drawImage(photoImage, floatX, floatY, 0);
        if (frameCounter % 4 == 0) {
            floatX = 8 + randomBelow(85);
            floatY = 24 + randomBelow(81);
        }
        switch (subState) {
        case 0:
            if (!inputLocked && gameAction == 8) {
                subState = 1;
                lockInput();
                return;
            }
            break;
        case 1:
            drawTextScroll(gfx, 2);
            if (floatY < lineCount * 11) floatY = lineCount * 11;
            if (lineIndex > sectionEnds[sectionIndex]) {
                lockInput();
                selection = currentMode;
                photoImage = null;
                setMode(9, true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Bar version of drawQuizScene: a wrong answer costs no mood, and a right one also queues one
     * of sections 154 to 156.
     */
    private static void drawBarQuizScene(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                lockInput();
                if (sectionIndex != 74 && sectionIndex != 132) {
                    sectionIndex++;
                    lineIndex = sectionStarts[sectionIndex];
                    shuffleLines();
                    prepareLines(false);
                    subState = 1;
                    return;
                }
                selection = currentMode;
                setMode(9, true);
                return;
            }
            break;
        case 1:
            if (drawMenuList(gfx, 2, null)) {
                if (sentenceFlags[sectionStarts[sectionIndex] + selection] == 1) {
                    mood += 10;
                    if (mood > 100) mood = 100;
                    sectionIndex = 81 + randomBelow(3);
                    nextBlock = 154 + randomBelow(3);
                } else {
                    sectionIndex = 84 + randomBelow(3);
                }
                lineIndex = sectionStarts[sectionIndex];
                showText(sentences[lineIndex]);
                subState = 2;
                return;
            }
            break;
        case 2:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                lockInput();
                selection = currentMode;
                setMode(9, true);
            }
            break;
        default:
            break;
        }
    }

    // Final scene: optional score submission to the server, then the score table.
    private void drawEnding(Graphics gfx) {
        drawBackground(gfx);
        switch (subState) {
        case 0:
            drawLabel(gfx, 24, 15, strings[131], false);
            drawLabel(gfx, 24, 35, strings[132], false);
            drawLabel(gfx, 24, 55, strings[133], false);
            drawLabel(gfx, 108, 15, strings[134], false);
            drawLabel(gfx, 108, 35, strings[141], false);
            drawMoodMeter(gfx);
            // The special name goes to subState 100, which shows its own text and returns to the
            // menu without the server.
            if (drawWipeIn(gfx)) {
                if (characterName.compareTo("karabasbimbas") == 0) {
                    subState = 100;
                    return;
                }
                subState = 1;
                return;
            }
            break;
        case 1:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 128, 128);
            gfx.setColor(0, 192, 255);
            gfx.drawString(strings[2], 128 - font.stringWidth(strings[2]) >> 1, 64, 0);
            serviceRepaints();
            System.gc();
            // The ending background is generated (variant 6), so the loading text is flushed
            // first.
            loadSceneImage(11);
            subState = 2;
            return;
        case 2:
            if (drawWipeOut(gfx)) {
                subState = 3;
                return;
            }
            break;
        case 3:
            if (!inputLocked && gameAction == 8) {
                lockInput();
                subState = 4;
                return;
            }
            break;
        case 4:
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                lockInput();
                // Clearing byte 1 removes "continue" from the menu once the ending has been read.
                recordBuffer[1] = 0;
                subState = 5;
                return;
            }
            break;
        case 5:
            // Offer to submit: the right soft key goes to the menu, the left starts the
            // submission.
            drawLabel(gfx, 0, 17, strings[60], true);
            drawLabel(gfx, 0, 128, strings[32], false);
            drawLabel(gfx, 128, 128, strings[33], false);
            if (!inputLocked && lastKey == -7) {
                subState = 14;
                return;
            }
            if (!inputLocked && lastKey == -6) {
                subState = 6;
                return;
            }
            break;
        case 6:
            drawLabel(gfx, 0, 4, strings[61], false);
            // Without a player code the code form is shown; commandAction returns with subState 7,
            // which passes through 8 to request 1. With a code the path goes through 9 and 10 to
            // request 2. The extra steps give the waiting label one frame before the blocking
            // call.
            if (serverCode == 0) {
                stopThread();
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(codeForm);
                return;
            }
            lockInput();
            subState = 9;
            return;
        case 7:
            drawLabel(gfx, 0, 4, strings[61], false);
            subState = 8;
            return;
        case 8:
            drawLabel(gfx, 0, 4, strings[61], false);
            subState = 21;
            // subState 21 only waits; contactServer sets the next subState.
            pendingRequest = 1;
            return;
        case 9:
            drawLabel(gfx, 0, 4, strings[61], false);
            subState = 10;
            return;
        case 10:
            drawLabel(gfx, 0, 4, strings[61], false);
            subState = 21;
            pendingRequest = 2;
            return;
        case 11:
            // subState 11: the request failed; the player can retry or leave.
            drawLabel(gfx, 0, 17, strings[62], false);
            drawLabel(gfx, 0, 4, strings[64], true);
            drawLabel(gfx, 0, 128, strings[32], false);
            drawLabel(gfx, 128, 128, strings[33], false);
            if (!inputLocked && lastKey == -7) {
                subState = 14;
                return;
            }
            if (!inputLocked && lastKey == -6) {
                subState = 6;
                return;
            }
            break;
        case 12:
            resetScoreboard();
            subState = 13;
            return;
        case 13:
            if (drawScoreboard(gfx, 2)) {
                subState = 14;
                return;
            }
            break;
        case 14:
            directGraphics = null;
            currentImage = null;
            System.gc();
            currentImage = loadImage(imagePaths[0]);
            resetMenu();
            currentScreen = 2;
            saveGame();
            frameCounter = 0;
            lockInput();
            return;
        // subState 20: the server refused the code; the right soft key shows the table, the left
        // tries again.
        case 20:
            drawLabel(gfx, 0, 17, strings[63], false);
            drawLabel(gfx, 0, 4, strings[64], true);
            drawLabel(gfx, 0, 128, strings[32], false);
            drawLabel(gfx, 128, 128, strings[33], false);
            if (!inputLocked && lastKey == -7) {
                subState = 12;
                return;
            }
            if (!inputLocked && lastKey == -6) {
                subState = 6;
                return;
            }
            break;
        case 21:
            drawLabel(gfx, 0, 4, strings[61], false);
            return;
        case 100:
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 128, 128);
            drawTextScroll(gfx, 2);
            if (lineIndex > sectionEnds[sectionIndex]) {
                directGraphics = null;
                currentImage = null;
                System.gc();
                currentImage = loadImage(imagePaths[0]);
                recordBuffer[1] = 0;
                lineIndex = sectionStarts[sectionIndex];
                resetMenu();
                currentScreen = 2;
                saveGame();
                frameCounter = 0;
                lockInput();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Overlay for modes 49 and 50: shows the prepared section over the background and, when it
     * ends, returns to previousMode with a restart.
     */
    private static void drawMessage(Graphics gfx) {
        drawBackground(gfx);
        drawTextScroll(gfx, 2);
        if (lineIndex > sectionEnds[sectionIndex]) {
            lockInput();
            setMode(previousMode, true);
        }
    }

    /**
     * Ends the game after section 162: the title image is loaded back, byte 1 cleared, the menu
     * built and the game saved.
     */
    private static void drawGameOver(Graphics gfx) {
        drawBackground(gfx);
        drawTextScroll(gfx, 2);
        if (lineIndex > sectionEnds[sectionIndex]) {
            directGraphics = null;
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
     * Returns null when the image cannot be read; callers draw or keep whatever comes back.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) { }
        return image;
    }

    // request 0 asks the server for a player code, any other value submits the score.
    private static void contactServer(int request) {
        String response = "";
        if (request == 0) {
            try {
                // Request 0 sends the encoded code, strings[0], 1 and the application version as
                // parameter a.
                response = httpGet(strings[1] + "?a=" + encodeName(pinCode) + "," + strings[0] + "," + 1 + ","
                        + LadyKillerMIDP.midlet.getAppProperty("MIDlet-Version"));
            } catch (Exception e) { }
            if (response != null && response.length() > 0) {
                // A reply starting with '~' or '!' is a refusal (subState 20); a number becomes
                // serverCode and subState 6 goes on to submit; anything else or no reply is a
                // failure (subState 11).
                if (response.charAt(0) != '~' && response.charAt(0) != '!') {
                    try {
                        serverCode = Integer.parseInt(response);
                        subState = 6;
                    } catch (Exception e) {
                        serverCode = 0;
                        subState = 11;
                    }
                } else {
                    subState = 20;
                }
            } else {
                subState = 11;
            }
        } else if (request > 0) {
            try {
                // Other requests send the code, strings[0], days, play time, score, 1, the version
                // and games started as parameter b.
                response = httpGet(strings[1] + "?b=" + serverCode + "," + strings[0] + ","
                        + daysPlayed + "," + playTime + "," + score + "," + 1 + ","
                        + LadyKillerMIDP.midlet.getAppProperty("MIDlet-Version") + "," + gamesStarted);
            } catch (Exception e) { }
            if (response != null && response.length() > 0) {
                try {
                    // Reply fields are split by '|': two skipped fields, the rank, then five
                    // name|value pairs. A value that is not a number becomes -1, and a reply
                    // without these fields counts as a failure (subState 11).
                    int first = response.indexOf("|", 0);
                    int second = response.indexOf("|", first + 1);
                    int start = second + 1;
                    int end = response.indexOf("|", start);
                    rankPosition = Integer.parseInt(response.substring(start, end));
                    int pos = end + 1;
                    for (int i = 0; i < 5; i++) {
                        int separator = response.indexOf("|", pos);
                        highScoreNames[i] = response.substring(pos, separator);
                        int valueStart = separator + 1;
                        int valueEnd = response.indexOf("|", valueStart);
                        String value = response.substring(valueStart, valueEnd);
                        try {
                            highScoreValues[i] = Integer.parseInt(value);
                        } catch (Exception e) {
                            highScoreValues[i] = -1;
                        }
                        pos = valueEnd + 1;
                    }
                    subState = 12;
                } catch (Exception e) {
                    subState = 11;
                }
            } else {
                subState = 11;
            }
        }
        // Saves so a received code survives.
        saveGame();
    }

    /**
     * Reads the whole reply byte by byte into chars, without charset decoding, and returns null on
     * any failure. It is synchronized and uses the shared resourceStream.
     */
    private static synchronized String httpGet(String url) throws IOException {
        String result = null;
        try {
            InputConnection connection = (InputConnection) Connector.open(url);
            resourceStream = connection.openInputStream();
            StringBuffer buffer = new StringBuffer();
            int read;
            while ((read = resourceStream.read()) != -1) {
                buffer.append((char) read);
            }
            result = buffer.toString();
            resourceStream.close();
            connection.close();
        } catch (Exception e) { }
        return result;
    }

    // Upper-cases the name and escapes every character other than A-Z and 0-9 as two letters a-p.
    private static String encodeName(String name) {
        if (name == null) {
            return "";
        }
        // At most 20 characters are kept. For example '-' (0x2D) becomes 'c' then 'n' (2 and 13),
        // and a space becomes "ca".
        if (name.length() > 20) {
            name = name.substring(0, 20);
        }
        String upper = name.toUpperCase();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < upper.length(); i++) {
            char ch;
            if ((ch = upper.charAt(i)) >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') {
                buffer.append(ch);
            } else {
                buffer.append((char) (97 + (ch >> 4 & 0xf)));
                buffer.append((char) (97 + (ch & 0xf)));
            }
        }
        return buffer.toString();
    }

    // Clamps each part to its bit width and packs the parts into a printable code.
    private static String encodeCode(int[] parts) {
        // Widths 4 + 5 + 8 + 8 + 5 = 30 bits. A part outside its width, negative ones included,
        // becomes the all-ones mask: daysPlayed 300 is packed as 255.
        int[] bitWidths = {4, 5, 8, 8, 5};
        if (parts.length == 5) {
            try {
                for (int i = 0; i < 5; i++) {
                    int mask = (1 << bitWidths[i]) - 1;
                    if ((parts[i] & mask) != parts[i]) {
                        parts[i] = mask;
                    }
                }
            } catch (Exception e) {
                return "";
            }
            return packCode(parts, bitWidths, 30);
        }
        return "";
    }

    /**
     * Writes totalBits / 5 characters of 5 bits each, bits taken least significant first across
     * the parts, then two check characters. The check is the low byte of 234 XOR all parts; it
     * rotates every character within the 32-symbol alphabet (shift = check % 32) and is appended
     * as its low and high nibble. 30 bits give 6 + 2 = 8 characters.
     */
    private static String packCode(int[] parts, int[] bitWidths, int totalBits) {
        char[] alphabet = "ABCDEFGHJKLMNPQRSTUVXZO123456789".toCharArray();
        StringBuffer buffer = new StringBuffer(totalBits / 5 + 2);
        int checksum = 234;
        for (int i = 0; i < parts.length; i++) {
            checksum ^= parts[i];
        }
        int check;
        int shift = (check = checksum & 0xff) % 32;
        int part = 0;
        int bit = 0;
        for (int pos = 0; pos < totalBits; pos += 5) {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                value |= (parts[part] >> bit & 1) << i;
                bit++;
                // Moves to the next part once its width is used up, so one 5-bit group can take
                // bits from two parts.
                if (bit >= bitWidths[part]) {
                    bit = 0;
                    part++;
                }
            }
            int index;
            if ((index = value + shift) > 31) {
                index -= 32;
            }
            buffer.append(alphabet[index]);
        }
        buffer.append(alphabet[check & 0xf]);
        buffer.append(alphabet[check >> 4 & 0xf]);
        return buffer.toString();
    }
}
