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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All game state lives in static fields. The one instance serves as the canvas, the game thread
 * body, the command listener and the media listener.
 *
 * Canvas that holds all game state in static fields. run() paces the frames, and paint() advances
 * a state machine keyed by difficulty4. Drawing assumes a 176x220 screen.
 *
 * All state is static and shared by the per-frame draw routines, which branch on subState or
 * currentScene. A section number indexes sectionStart and sectionEnd (184 entries), which bound
 * entries in scriptLines (400).
 *
 * The main game canvas: menu navigation, minigames and story scenes.
 *
 * Each draw method renders one screen and also handles its input for that frame, all through
 * shared static state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    private static final int SCREEN_STATS = 7;
    private static final int SCREEN_STORY = 49;
    private static final int STATE_INTRO = 0;
    private static final int ACTION_SELECT = 8;
    private static final int MAX_LINES = 400;
    private static final int MAX_SECTIONS = 184;
    private static final int LABEL_PROMPT = 82;
    private static final int LABEL_COUNT = 150;
    private static final int GSM_FRAME_WIDTH = 176;

    // sprites and images
    public static Sprite buttonSprite;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    public static Image backgroundImage;
    public static Image hudImage;
    public static Image backgroundImage2;
    public static Image logoImage;
    public static Random random = new Random();

    // main thread
    /**
     * volatile so that a change made on one thread is seen by the game loop on another.
     */
    public static volatile Thread gameThread = null;

    // scripts
    // script text lines and the digit marker read at the start of each line (-1 = none)
    /**
     * Indexed by currentEntry. The sectionStart and sectionEnd entries are indexes into this array,
     * and a dialog counts as over once currentEntry passes its sectionEnd.
     * scriptLines and lineFlags share one index. Dialog n spans lines sectionStart[n]..sectionEnd[n]
     * inclusive and is finished once currentEntry exceeds sectionEnd[n].
     */
    public static String[] scriptLines = new String[400];
    public static int[] lineFlags = new int[400];
    // first and last script line of every '#' section
    // first and last text line of each dialog
    public static int[] sectionStart = new int[184];
    public static int[] sectionEnd = new int[184];
    public static int sectionIndex = 0;
    
    // list
    public static int currentEntry = 0;
    public static int scrollOffset = 0;
    public static String[] menuItems = new String[60];

    public static int lineCount = 0;

    public static int cash = 0;
    public static int experience = 0;
    public static int scrollStep = 0;
    /**
     * Used as a queued script section index. drawDayLoop plays it after the next day rollover and
     * resets it to 0, so 0 means nothing is queued. A later assignment replaces an earlier one.
     */
    public static int highScore = 0;

    // graphics-related variables
    /**
     * Proportional, bold, small in MIDP font constants.
     */
    public static final Font smallFont = Font.getFont(64, 1, 8);
    public static Image backBuffer;
    public static Graphics graphicsContext;
    public static boolean needsRedraw = true;

    public static String[] labelTexts = new String[150];
    public static String[] menuLabels = new String[6];
    public static final String[] imagePaths = {"/s.png", "/m.png", "/pok.png", "/sk.png", "/k.png", "/d.png", "/o.png",
                                         "/po.png", "/pr.png", "/b.png", "/ul.png", "/se.png", "/b1.png", "/b2.png", "/b3.png", "/b4.png", "/b5.png"};
    public static int bonusState = 0;
    public static Image currentImage;
    public static int bonusScore = 0;
    public static int coins = 0;
    public static int bonus = 0;
    public static int bestTime = 0;

    // command & URLs
    public static Form form;
    public static TextField inputField;
    public static Command backCommand;
    public static Command cancelCommand;
    public static String defaultUrl = "http://";
    public static Form mainForm;
    public static TextField nameField;
    public static Form codeForm;
    public static TextField codeField;

    // main menu
    public static int coins2 = 0;
    public static String[] menuItems2 = new String[8];
    public static int[] menuActions = new int[8];
    public static int health = 0;
    public static int food = 0;
    public static int gold = 0;
    public static int firstVisibleRow = 0;
    public static int lastKeyCode = 0;

    public static boolean paused = false;

    public static int animTick = 0;
    public static int lastKey = 0;
    public static int currentKey = 0;

    // status line text
    public static String statusText;

    public static boolean dirty = false;
    public static int tickCounter = 0;
    
    // state stuff
    /**
     * 17 means the screen starts fully covered, ready for openWipe.
     * Starts at 17, and the gamble event's losing branch restores it to 17.
     */
    public static int difficulty2 = 17;
    public static int difficulty3 = 1;
    /**
     * Starts on the splash state 3.
     */
    public static int difficulty4 = 3;

    public static int currentScreen = 1;
    public static int previousScreen = 1;
    public static int difficulty = 1;
    public static int subState = 0;
    public static int currentScene = 0;

    public static boolean stateFlag = false;
    public static boolean hasKey = false;
    public static boolean bonusUnlocked = false;
    public static boolean bossDefeated = false;
    public static boolean firstReward = false;
    public static boolean altRoute = false;
    public static int progressCounter = 0;
    public static boolean choiceLocked = false;
    public static int bonusCount = 0;
    public static boolean extraUnlocked = false;
    public static int visitCount = 0;
    public static int talkCount = 0;
    public static boolean bonusTaken = false;
    public static int bonusCounter = 0;
    public static String playerName;
    public static String enteredCode;
    public static int storyStep = 0;
    public static int[] choiceSlots = new int[4];

    // random position for image
    public static int imageX = 8 + randomInt(133);
    /**
     * Y lands in 8..196, since randomInt(189) yields 0..188; the X above lands in 8..140 the same
     * way.
     */
    public static int imageY = 8 + randomInt(189);
    
    // ranks
    public static String[] rankNames = new String[5];
    public static int[] rankScores = new int[5];

    public static int serverId = 0;
    
    /**
     * These are ascending score limits for the nine levels, and levelIndexForScore relies on the
     * order. The same numbers appear as literals in pickRandomUnlockable.
     */
    public static final int[] levelThresholds = {0, 181, 501, 851, 1201, 1601, 2051, 2551, 3101};
    public static final int[] costsA = {99, 200, 400};
    public static final int[] costsB = {400, 800, 1200, 1700, 2500};
    
    // variables that load and save
    public static int attackValue = 0;
    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int totalScore = 0;
    public static int level = 0;
    public static int majorVersion = 0;
    public static int minorVersion = 0;
    public static int energy = 0;
    public static int hits = 0;
    public static int affection = 0;
    public static int armorB = 0;

    public static int[] itemCounts = new int[7];
    public static int[] cooldowns = new int[4];
    public static int[] baseCosts = {40, 60, 80, 0, 15, 20, 10};

    // save record buffer
    public static byte[] collectedTokens = new byte[75];
    
    public static RecordStore recordStore = null;
    public static InputStream dataStream = null;
    public static int currentByte;
    public static int lineCounter;
    public static StringBuffer lineBuffer;
    public static int animFrame;
    public static boolean isLoaded;
    public static boolean inNumber;
    public static int shakeOffset;
    public static int endingVariant = 0;
    public static int lastSaveIndex = 0;
    public static boolean gameOver = false;
    public static Image priImage;
    public static final String[] musicFiles = {"/ok1", "/no1", "/win", "/lose"};
    public static Player[] players;
    public static int currentMusic = -1;
    public static boolean soundEnabled = true;
    public static int lastSavedValue = 0;
    /**
     * Phase of the current minigame, and in the fight also the opponent's action odds.
     */
    public static int nextScreen = 0;
    /**
     * Player x in the falling scene. In the fight it is the player frame: 0 idle, 1 to 3 attacks,
     * 4 guard, 5 hit.
     */
    public static int fadeStep = 0;
    /**
     * Player y in the falling scene. In the fight it is the opponent frame, with the same
     * numbering as the player's.
     */
    public static int fadeLevel = 204;

    /**
     * Player and opponent health in the fight, 12 each at the start.
     */
    public static int leftHealth = 0;
    public static int menuCursorY = 0;

    /**
     * Remaining round ticks and the ticks per 1/16 px of timer bar.
     */
    public static int spinDelay = 0;

    public static int spinInterval = 0;

    public static Sprite coinSprite;

    public static Image characterImage;

    // falling objects of the catching game
    public static boolean[] fallingActive = new boolean[12];
    /**
     * Parallel arrays indexed by the same slot number; all five hold 12 entries.
     */
    public static int[] fallingX = new int[12];
    public static int[] fallingY = new int[12];
    public static int[] fallingKind = new int[12];
    public static int[] fallingSpeed = new int[12];

    /**
     * In the kids job: current target, next target and last hit, with -1 for none. The coin job
     * reuses slots 0 and 1 for bonusA-based values.
     * In the fight, the player [0] and opponent [1] animation timers. In the falling scene, the
     * value of each item kind.
     */
    public static int[] cooldowns2 = {0, 0, 0};

    public static Sprite sideSpriteA;
    public static Sprite mediumSprites;
    public static Sprite extraSprite;
    public static Sprite bossSprites;

    /**
     * Slot 0 must be loaded first because it creates the five-element players array the other
     * slots use.
     */
    private void loadMusic(int musicId) {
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
            // Any failure leaves this slot null, and playMusic skips null slots.
            players[musicId] = Manager.createPlayer(is, "audio/midi");
            players[musicId].prefetch();
            players[musicId].addPlayerListener(this);
        } catch (Exception e) {
        }
    }

    private static void playMusic(int musicId) {
        if (soundEnabled) {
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
                    // currentMusic changes only after a successful start, so a failed start leaves
                    // the previous track index in place.
                    currentMusic = musicId;
                } catch (Exception e) {
                }
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // When any track ends, track 4 is started unless screen 39, 40 or 41 is showing. Track 4
        // ending also triggers this, so it keeps repeating.
        if (event.compareTo("endOfMedia") == 0 && currentScreen != 39 && currentScreen != 40) {
            if (currentScreen != 41) {
                playMusic(4);
            }
        }
    }

    private static void stopMusic() {
        if (soundEnabled && currentMusic > -1) {
            try {
                if (players[currentMusic] != null && players[currentMusic].getState() == 400) {
                    players[currentMusic].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    public GameCanvas() {
        Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
        startThread();
        setFullScreenMode(true);
    }

    private static void loadImageIndex(int index) {
        // The image reloads only when a different index is asked for or nothing is loaded. The old
        // image is dropped and collected first to free its memory before the new one is decoded.
        if (index != bonusState || currentImage == null) {
            currentImage = null;
            System.gc();
            currentImage = loadImage(imagePaths[index]);
            bonusState = index;
        }
    }

    private static void initMenu() {
        // main menu entries
        coins2 = 0;
        // The entry with action 0 appears only when token byte 1 is 1, and saveGame never writes
        // that byte.
        if (collectedTokens[1] == 1) {
            menuItems2[coins2] = labelTexts[75];
            menuActions[coins2] = 0;
            coins2++;
        }
        menuItems2[coins2] = labelTexts[76];
        menuActions[coins2] = 1;
        coins2++;
        if (soundEnabled) {
            menuItems2[coins2] = labelTexts[77];
        } else {
            menuItems2[coins2] = labelTexts[78];
        }
        menuActions[coins2] = 2;
        coins2++;
        menuItems2[coins2] = labelTexts[79];
        menuActions[coins2] = 3;
        coins2++;
        menuItems2[coins2] = labelTexts[80];
        menuActions[coins2] = 4;
        coins2++;
        menuItems2[coins2] = labelTexts[81];
        menuActions[coins2] = 5;
        coins2++;

        gold = 0;
        firstVisibleRow = 0;
        // Visible rows are capped at 6.
        lastKeyCode = coins2;
        if (coins2 > 6) {
            lastKeyCode = 6;
        }
        // This shares 96 pixels among the entries and keeps the leftover separately. Six entries
        // give 16 and 0; five give 19 and 1. coins2 is at least 5 here, so the division never hits
        // zero.
        food = 96 / coins2;
        health = 96 % coins2;

        needsRedraw = true;
    }

    // draws the progress bar and loads one resource per call; returns true once loading is done
    private boolean drawLoadingStep(Graphics gfx) {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, 176, 220);

        gfx.setColor(0, 192, 255);

        if (labelTexts[2] != null) {
            // Subtraction binds tighter than the shift, so this is (176 - width) / 2. A 60-pixel
            // string starts at x 58.
            gfx.drawString(labelTexts[2], 176 - smallFont.stringWidth(labelTexts[2]) >> 1, 86,  0);
        }
        for (int i = 0; i < 26; i++) {
            if (i < difficulty3) {
                gfx.setColor(0, 192, 255);
            } else {
                gfx.setColor(0, 0, 96);
            }
            gfx.fillRect(23 + i * 5, 112, 4, 9);
        }

        gfx.setColor(0, 64, 160);
        gfx.drawRect(21, 110, 132, 12);

        switch (difficulty3) {
            case 1:
                backBuffer = Image.createImage(170, 160);
                graphicsContext = backBuffer.getGraphics();
                graphicsContext.setFont(smallFont);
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
                // Steps 2 to 10 load script sections 0 to 8, before any sprite or form step runs.
                loadTexts(difficulty3 - 2);
                break;
            case 11:
                buttonSprite = new Sprite("/c.p", 16, 16);
                for (int i = 0; i < 5; i++) {
                    rankNames[i] = "";
                }
                System.gc();
                break;
            case 12:
                cursorSprite = new Sprite("/p.p", 16, 16);
                System.gc();
                break;
            case 13:
                cursorSprite2 = new Sprite("/z.p", 16, 16);
                System.gc();
                break;
            case 14:
                hudImage = loadImage("/a.p");
                System.gc();
                break;
            case 15:
                backgroundImage = loadImage("/u.p");
                System.gc();
                break;
            case 16:
                backgroundImage2 = loadImage("/t.p");
                System.gc();
                break;
            case 17:
                currentImage = loadImage("/n.png");
                break;
            case 18:
                {
                // All three forms share these two commands and report to this canvas as their
                // listener.
                backCommand = new Command(labelTexts[4], 2, 1);
                cancelCommand = new Command(labelTexts[3], 4, 1);
                form = new Form("");
                inputField = new TextField(null, defaultUrl, 28, 0);
                form.append(inputField);
                form.addCommand(cancelCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                System.gc();
                mainForm = new Form("");
                nameField = new TextField(null, labelTexts[66], 14, 0);
                mainForm.append(labelTexts[65]);
                mainForm.append(nameField);
                mainForm.addCommand(cancelCommand);
                mainForm.addCommand(backCommand);
                mainForm.setCommandListener(this);
                playerName = labelTexts[66];
                System.gc();
                codeForm = new Form("");
                codeField = new TextField(null, "", 14, 0);
                codeForm.append(labelTexts[59]);
                codeForm.append(codeField);
                codeForm.addCommand(cancelCommand);
                codeForm.addCommand(backCommand);
                codeForm.setCommandListener(this);
                enteredCode = "";
                System.gc();
                break;
            }
            case 19:
                priImage = loadImage("/pri.png");
                System.gc();
                break;
            // This runs after step 18 has set playerName to its default. loadGame replaces the
            // name only when a saved record exists, and repeat is false so no text is rebuilt.
            case 20:
                loadGame(false);
                initMenu();
                // These overwrite the values just read from bytes 60 and 2, so after loading they
                // always start at 17 and 3.
                difficulty2 = 17;
                difficulty4 = 3;
                break;
            // loadMusic(0) must run first because it allocates the players array that the
            // following steps fill. Step 21 has no case and only advances the bar.
            case 22:
            case 23:
            case 24:
            case 25:
                loadMusic(difficulty3 - 22);
                System.gc();
                break;
            // Slot 4 is loaded from its own file and is the track that playerUpdate falls back to.
            case 26:
                loadMusic(4);
                break;
            default:
                break;
        }

        // The counter runs 1..26 with one step per call, and each call lights one more of the 26
        // bar segments. Once step 26 has run, the counter passes 26 and loading reports done.
        difficulty3++;
        if (difficulty3 > 26) {
            return true;
        }
        return false;
    }

    private static int randomInt(int maxExclusive) {
        // Masking the sign bit keeps the result in 0..maxExclusive-1, and maxExclusive must be
        // positive.
        return (random.nextInt() & 0x7fffffff) % maxExclusive;
    }

    private synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private static synchronized void stopThread() {
        gameThread = null;
        // Stopping always writes the current state through saveGame.
        saveGame();
    }

    private static void closeStore(RecordStore rs) {
        if (rs == null) {
            return;
        }

        // close until every open reference is released
        boolean closed = false;
        // RecordStore keeps one open count per openRecordStore call and stays open until
        // closeRecordStore has been called as many times. Closing repeats until the store reports
        // it is no longer open; any other exception just retries.
        while (!closed) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {
            }
        }
    }

    private static void loadGame(boolean repeat) {
        byte[] recordData;

        try {
            recordStore = RecordStore.openRecordStore("LK10605", true);
            // On a fresh store the token record is added first so it receives ID 1, followed by a
            // placeholder name record with ID 2. Byte 0 set to 1 starts with sound enabled.
            if (recordStore.getNumRecords() == 0) {
                collectedTokens[0] = 1;
                bonusScore = 0;
                bonus = 0;
                recordStore.addRecord(collectedTokens, 0, collectedTokens.length);

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeUTF("a");
                recordData = byteStream.toByteArray();
                recordStore.addRecord(recordData, 0, recordData.length);
                dataStream.close();

                resetGame(0);
            } else {
                // Record 2 holds the player name in writeUTF form and record 1 holds the token
                // bytes. Both IDs depend on the add order above and in saveGame.
                recordData = recordStore.getRecord(2);
                DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(recordData));
                playerName = dataInput.readUTF();
                dataInput.close();

                // The stored array replaces the buffer, so later saves write into the loaded
                // bytes. That is how bytes saveGame never sets carry over between saves.
                collectedTokens = recordStore.getRecord(1);

                soundEnabled = (collectedTokens[0] == 1);
                difficulty4 = collectedTokens[2];
                currentScreen = collectedTokens[3];
                subState = collectedTokens[4];
                currentScene = collectedTokens[5];
                
                attackValue = collectedTokens[6];
                bonusA = collectedTokens[7];
                bonusB = collectedTokens[8];
                totalScore = collectedTokens[9] * 100 + collectedTokens[10];
                level = collectedTokens[11] * 100 + collectedTokens[12];
                majorVersion = collectedTokens[13];
                minorVersion = collectedTokens[14];
                energy = collectedTokens[15];
                hits = collectedTokens[16] * 100 + collectedTokens[17];
                affection = collectedTokens[18];
                armorB = collectedTokens[19];

                for (int i = 0; i < 7; i++) {
                    itemCounts[i] = collectedTokens[20 + i];
                }
                
                for (int i = 0; i < 4; i++) {
                    cooldowns[i] = collectedTokens[27 + i];
                }

                progressCounter = collectedTokens[31] * 100 + collectedTokens[32];
                previousScreen = collectedTokens[33];
                highScore = collectedTokens[34] * 100 + collectedTokens[35];
                bonusCount = collectedTokens[36];
                extraUnlocked = (collectedTokens[37] == 1);
                visitCount = collectedTokens[38];
                talkCount = collectedTokens[39];
                bonusTaken = (collectedTokens[40] == 1);
                storyStep = collectedTokens[41];
                bonusState = collectedTokens[42];
                hasKey = (collectedTokens[44] == 1);
                bonusUnlocked = (collectedTokens[45] == 1);
                bossDefeated = (collectedTokens[46] == 1);
                firstReward = (collectedTokens[47] == 1);
                altRoute = (collectedTokens[48] == 1);
                bonusCounter = collectedTokens[49];
                choiceLocked = (collectedTokens[50] == 1);
                sectionIndex = collectedTokens[51] * 100 + collectedTokens[52];
                scrollOffset = collectedTokens[53];
                lineCount = collectedTokens[54];
                cash = collectedTokens[55];
                experience = collectedTokens[56];
                scrollStep = collectedTokens[57];
                currentEntry = collectedTokens[58] * 100 + collectedTokens[59];
                difficulty2 = collectedTokens[60];
                bonusScore = collectedTokens[61] * 10000 + collectedTokens[62] * 100 + collectedTokens[63];
                bonus = collectedTokens[64];
                bestTime = collectedTokens[65] * 100 + collectedTokens[66];

                for (int i = 0; i < 4; i++) {
                    choiceSlots[i] = collectedTokens[67 + i];
                }

                // With repeat set, the on-screen text is rebuilt for the restored screen. Screen
                // 19 instead goes back to subState 0 with blank text.
                if (repeat) {
                    if ((currentScreen == 28 || currentScreen == 47) && subState == 1) {
                        prepareList(false);
                    } else if (currentScreen == 19) {
                        subState = 0;
                        wrapText(" ");
                    } else {
                        wrapText(scriptLines[currentEntry]);
                    }
                }
            }
            closeStore(recordStore);
        } catch (Exception e) {
            closeStore(recordStore);
        }
        
        // A saved screen of 0 is replaced by the screen stored in previousScreen.
        if (currentScreen == 0) {
            showScreen(previousScreen, true);
        }

        if (currentScreen == 12) {
            // Level is expected to be 1 or more. Level 8 wraps back to index 67, but Java's
            // remainder keeps the sign, so level 0 would pick index 66.
            statusText = labelTexts[67 + (level - 1) % 7] + " " + majorVersion + "." + minorVersion + ".";
        } else {
            statusText = "";
        }
    }

    private static void saveGame() {
        // bytes 0-10
        collectedTokens[0] = (byte)(soundEnabled ? 1 : 0);
        // Single-byte fields are cast to a signed byte, so only -128..127 survive a save and load
        // unchanged. For example, 200 comes back as -56.
        collectedTokens[2] = (byte)difficulty4;
        collectedTokens[3] = (byte)currentScreen;
        collectedTokens[4] = (byte)subState;
        collectedTokens[5] = (byte)currentScene;
        collectedTokens[6] = (byte)attackValue;
        collectedTokens[7] = (byte)bonusA;
        collectedTokens[8] = (byte)bonusB;
        // Values wider than a byte are split in base 100. A totalScore of 1234 stores 12 and 34,
        // and loadGame rebuilds 12 * 100 + 34. The high byte is signed, so these pairs round-trip
        // only for 0..12799.
        collectedTokens[9] = (byte)(totalScore / 100);
        collectedTokens[10] = (byte)(totalScore - collectedTokens[9] * 100);
        
        // bytes 11-19
        collectedTokens[11] = (byte)(level / 100);
        collectedTokens[12] = (byte)(level - collectedTokens[11] * 100);
        collectedTokens[13] = (byte)majorVersion;
        collectedTokens[14] = (byte)minorVersion;
        collectedTokens[15] = (byte)energy;
        collectedTokens[16] = (byte)(hits / 100);
        collectedTokens[17] = (byte)(hits - collectedTokens[16] * 100);
        collectedTokens[18] = (byte)affection;
        collectedTokens[19] = (byte)armorB;

        // bytes 20-30
        for (int i = 0; i < 7; i++) {
            collectedTokens[20 + i] = (byte)itemCounts[i];
        }
        for (int i = 0; i < 4; i++) {
            collectedTokens[27 + i] = (byte)cooldowns[i];
        }

        // bytes 31-42
        collectedTokens[31] = (byte)(progressCounter / 100);
        collectedTokens[32] = (byte)(progressCounter - collectedTokens[31] * 100);
        collectedTokens[33] = (byte)previousScreen;
        collectedTokens[34] = (byte)(highScore / 100);
        collectedTokens[35] = (byte)(highScore - collectedTokens[34] * 100);
        collectedTokens[36] = (byte)bonusCount;
        collectedTokens[37] = (byte)(extraUnlocked ? 1 : 0);
        collectedTokens[38] = (byte)visitCount;
        collectedTokens[39] = (byte)talkCount;
        collectedTokens[40] = (byte)(bonusTaken ? 1 : 0);
        collectedTokens[41] = (byte)storyStep;
        collectedTokens[42] = (byte)bonusState;

        // bytes 44-50
        collectedTokens[44] = (byte)(hasKey ? 1 : 0);
        collectedTokens[45] = (byte)(bonusUnlocked ? 1 : 0);
        collectedTokens[46] = (byte)(bossDefeated ? 1 : 0);
        collectedTokens[47] = (byte)(firstReward ? 1 : 0);
        collectedTokens[48] = (byte)(altRoute ? 1 : 0);
        collectedTokens[49] = (byte)bonusCounter;
        collectedTokens[50] = (byte)(choiceLocked ? 1 : 0);

        // bytes 51-59
        collectedTokens[51] = (byte)(sectionIndex / 100);
        collectedTokens[52] = (byte)(sectionIndex - collectedTokens[51] * 100);
        collectedTokens[53] = (byte)scrollOffset;
        collectedTokens[54] = (byte)lineCount;
        collectedTokens[55] = (byte)cash;
        collectedTokens[56] = (byte)experience;
        collectedTokens[57] = (byte)scrollStep;
        collectedTokens[58] = (byte)(currentEntry / 100);
        collectedTokens[59] = (byte)(currentEntry - collectedTokens[58] * 100);

        // bytes 60-66
        collectedTokens[60] = (byte)difficulty2;
        // This uses three base-100 digits: 123456 stores 12, 34 and 56, and the range tops out at
        // 1279999. Bytes 1, 43 and 71 to 74 are never written here and keep whatever loadGame
        // read.
        collectedTokens[61] = (byte)(bonusScore / 10000);
        collectedTokens[62] = (byte)((bonusScore - collectedTokens[61] * 10000) / 100);
        collectedTokens[63] = (byte)(bonusScore - collectedTokens[61] * 10000 - collectedTokens[62] * 100);
        collectedTokens[64] = (byte)bonus;
        collectedTokens[65] = (byte)(bestTime / 100);
        collectedTokens[66] = (byte)(bestTime - collectedTokens[65] * 100);

        // bytes 67-70
        for (int i = 0; i < 4; i++) {
            collectedTokens[67 + i] = (byte)choiceSlots[i];
        }

        try {
            // Deleting and recreating the store means the token record gets ID 1 and the name
            // record ID 2, which are the IDs loadGame reads. deleteRecordStore refuses a store
            // that is still open, so every earlier open must have been fully released through
            // closeStore. Any exception here abandons the save without notice.
            RecordStore.deleteRecordStore("LK10605");
            recordStore = RecordStore.openRecordStore("LK10605", true);
            recordStore.addRecord(collectedTokens, 0, collectedTokens.length);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeUTF(playerName);
            byte[] nameData = byteStream.toByteArray();
            recordStore.addRecord(nameData, 0, nameData.length);
            dataStream.close();
            closeStore(recordStore);
        } catch (Exception e) {
        }
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            long startTime = System.currentTimeMillis();
            Displayable current = Display.getDisplay(LadyKillerMIDP.midlet).getCurrent();
            if (current == this && current.isShown()) {
                // Game time runs only in state 5 and outside scenes 39 to 41. A unit passes after
                // 126 ticks, about 10 s at the 80 ms frame budget.
                if (difficulty4 == 5 && currentScreen != 39 && currentScreen != 40 && currentScreen != 41) {
                    coins++;
                }
                if (coins > 125) {
                    coins = 0;
                    bonusScore++;
                }
                animTick++;
                // Keeps animTick small. Every timeout compares it after a reset to 0.
                if (animTick > 30000) {
                    animTick = 0;
                }
                // Actions are queued by paint and run here on the game thread. Value 10 is the
                // menu's exit.
                if (endingVariant == 1) {
                    endingVariant = 0;
                    contactServer(0);
                } else if (endingVariant == 2) {
                    endingVariant = 0;
                    contactServer(1);
                } else if (endingVariant == 10) {
                    endingVariant = 0;
                    LadyKillerMIDP.midlet.exitRequested();
                }
                repaint();
                // serviceRepaints blocks until paint has run, so the game logic in paint runs once
                // per loop and is counted in the frame time.
                serviceRepaints();
            } else {
                // Leaving scenes 39 to 41 because the canvas is hidden goes to scene 7 like the -7
                // key, but without the energy penalty.
                if (currentScreen == 39 || currentScreen == 40 || currentScreen == 41) {
                    currentScene = currentScreen;
                    showScreen(7, true);
                    consumeInput();
                }
                try {
                    synchronized (this) {
                        wait(500L);
                    }
                } catch (InterruptedException e1) {}
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // Frames are padded to 80 ms, about 12.5 per second. Slower frames only yield.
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

    // records a visited site in the first free slot of collectedTokens[71..74]
    private static void rememberSite(int site) {
        // Zero marks an empty slot, so a site must be nonzero. A site already listed is not added
        // again.
        int found = 0;
        for (int slot = 1; slot < 5; slot++) {
            if (collectedTokens[70 + slot] == site) {
                found = 1;
            }
        }
        if (found == 0) {
            int slot;
            for (slot = 1; slot < 5 && collectedTokens[70 + slot] != 0; slot++) {}
            collectedTokens[70 + slot] = (byte) site;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == codeForm) {
            if (command == cancelCommand) {
                // Cancel keeps the previous enteredCode. Accepted input is stored upper-cased.
                enteredCode = codeField.getString().toUpperCase();
            }
            Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
            subState = 7;
            // Clearing key state keeps the key that confirmed the form from acting on the canvas.
            lastKey = 0;
            currentKey = 0;
            paused = false;
            startThread();
            playMusic(currentMusic);
        }
        if (displayable == mainForm) {
            if (command == cancelCommand) {
                // Cancel keeps the previous playerName, and the story still starts at section 1.
                playerName = nameField.getString();
            }
            sectionIndex = 1;
            currentEntry = sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
            subState = 4;
            Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
            startThread();
            playMusic(currentMusic);
            lastKey = 0;
            currentKey = 0;
            paused = false;
        }
        if (displayable == form) {
            if (command == backCommand) {
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
                startThread();
                playMusic(currentMusic);
                lastKey = 0;
                currentKey = 0;
                paused = false;
            }
            if (command == cancelCommand) {
                // Matching is by suffix of the lowercased address, so these labelTexts entries must be
                // lowercase to match. The first matching branch wins.
                if (inputField.getString().toLowerCase().endsWith(labelTexts[11])) {
                    rememberSite(1);
                    String title = labelTexts[12];
                    String message;
                    // A finished site only shows labelTexts[28] and goes to step 1. Otherwise
                    // currentScene becomes 2 and each site sets its own step.
                    if (cooldowns[0] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[28]).toString();
                        subState = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[13]).toString();
                        currentScene = 2;
                        subState = 2;
                    }
                    wrapText(message);
                } else if (inputField.getString().toLowerCase().endsWith(labelTexts[14])) {
                    rememberSite(2);
                    String title = labelTexts[15];
                    String message;
                    if (cooldowns[1] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[28]).toString();
                        subState = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[16]).toString();
                        currentScene = 2;
                        subState = 3;
                    }
                    wrapText(message);
                } else if (inputField.getString().toLowerCase().endsWith(labelTexts[17])) {
                    rememberSite(3);
                    String title = labelTexts[18];
                    String message;
                    if (cooldowns[2] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[28]).toString();
                        subState = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[19]).toString();
                        currentScene = 2;
                        subState = 4;
                    }
                    wrapText(message);
                } else if (inputField.getString().toLowerCase().endsWith(labelTexts[20])) {
                    rememberSite(4);
                    String title = labelTexts[21];
                    String message;
                    if (cooldowns[3] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[23 + itemCounts[3]]).append(". ")
                                .append(labelTexts[29]).toString();
                        subState = 1;
                    } else {
                        // a week from today, moved off the weekend
                        progressCounter = level + 7;
                        // level % 7 == 6 gives level + 6 and level % 7 == 0 gives level + 5, so progressCounter % 7
                        // always falls in 1..5. For example, days 12, 13 and 14 all give 19.
                        if (level % 7 == 6) {
                            progressCounter--;
                        } else if (level % 7 == 0) {
                            progressCounter -= 2;
                        }
                        message = new StringBuffer().append(title).append(" ").append(labelTexts[23 + itemCounts[3]]).append(". ")
                                .append(labelTexts[22]).toString();
                        currentScene = 2;
                        subState = 5;
                    }
                    wrapText(message);
                } else if (inputField.getString().toLowerCase().endsWith(labelTexts[5])) {
                    wrapText(labelTexts[6]);
                    subState = 1;
                } else if (inputField.getString().toLowerCase().endsWith(labelTexts[7])) {
                    wrapText(labelTexts[8]);
                    subState = 1;
                } else {
                    wrapText(labelTexts[9 + randomInt(2)]);
                    subState = 1;
                }
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(this);
                // shorten the typed address to what fits in 150 pixels
                int length = inputField.getString().length();
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < length; index++) {
                    buffer.append(inputField.getString().charAt(index));
                    if (graphicsContext.getFont().stringWidth(buffer.toString()) >= 150) {
                        buffer.append("...");
                        index = length;
                    }
                }
                defaultUrl = new String(buffer.toString());
                startThread();
                playMusic(currentMusic);
                lastKey = 0;
                currentKey = 0;
                paused = false;
            }
        }
    }

    private static void drawMeter(Graphics graphics) {
        int shade;
        // shade = max(0, energy - 10), so the colours shift only above level 10.
        if ((shade = energy - 10) < 0) {
            shade = 0;
        }
        graphics.setClip(1, 208, 30, 11);
        graphics.drawImage(backgroundImage, 1, 208, 0);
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
        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, 176, 220);
    }

    public final void paint(Graphics graphics) {
        // Skips a paint call that arrives while another is still running.
        if (!gameOver) {
            gameOver = true;
            graphics.setFont(smallFont);
            // paused is released only once neither a key code nor a game action is pending.
            if (lastKey == 0 && currentKey == 0) {
                paused = false;
            }
            switch (difficulty4) {
                case 0:
                    drawBackground(graphics);
                    if (difficulty2 > -1) {
                        openWipe(graphics);
                        break;
                    }
                    if (lastKey == 0 && currentKey == 0) {
                        break;
                    }
                    difficulty4 = 2;
                    animTick = 0;
                    consumeInput();
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(currentImage, 28, 94, 0);
                    // animTick is held at 0 while the wipe opens, so the image stays up for 37
                    // frames after it finishes.
                    if (animTick < 10 && difficulty2 > -1) {
                        openWipe(graphics);
                        animTick = 0;
                        break;
                    }
                    if (animTick > 37 && closeWipe(graphics)) {
                        // Drops the old image before loading the next, so both are never held at
                        // once.
                        currentImage = null;
                        System.gc();
                        currentImage = loadImage(imagePaths[0]);
                        difficulty4 = 0;
                        animTick = 0;
                        consumeInput();
                        playMusic(4);
                    }
                    break;
                case 2:
                    drawBackground(graphics);
                    drawMainMenu(graphics, 104);
                    // Past 75 frames in this state, about 6 s, the menu falls back to the title
                    // state 0.
                    if (animTick > 75) {
                        difficulty4 = 0;
                        lastKey = 0;
                        currentKey = 0;
                    }
                    break;
                case 3:
                    if (drawLoadingStep(graphics)) {
                        difficulty4 = 1;
                        animTick = 0;
                    }
                    break;
                case 4:
                    drawBackground(graphics);
                    drawTextPage(graphics, 104);
                    // The text view ends once currentEntry passes the section's last line.
                    if (currentEntry > sectionEnd[sectionIndex]) {
                        difficulty4 = 2;
                        needsRedraw = true;
                        animTick = 0;
                        consumeInput();
                    }
                    break;
                case 5:
                    // Scenes 19 and 48 ignore the -7 key. In scenes 39 to 41 it ends the section
                    // at a cost of 35 energy instead of opening the menu.
                    if (!paused && lastKey == -7 && currentScreen != 19 && currentScreen != 48) {
                        if (currentScreen != 39 && currentScreen != 40 && currentScreen != 41) {
                            if (currentScreen == 49) {
                                currentEntry = sectionEnd[sectionIndex] + 1;
                                showScreen(previousScreen, true);
                            }
                            // Pops the two-level scene stack in the reverse order of the push
                            // below.
                            if (stateFlag) {
                                stateFlag = false;
                                currentScreen = previousScreen;
                                previousScreen = difficulty;
                            }
                            saveGame();
                            currentImage = null;
                            System.gc();
                            currentImage = loadImage(imagePaths[0]);
                            initMenu();
                            animTick = 0;
                            difficulty4 = 2;
                            break;
                        }
                        currentEntry = sectionEnd[sectionIndex] + 1;
                        energy -= 35;
                        currentScene = currentScreen;
                        showScreen(7, true);
                        consumeInput();
                        playMusic(4);
                    }
                    // The pause opens only while no line of the current section is active and the
                    // game is not already paused (stateFlag).
                    if (!paused && (currentEntry < sectionStart[sectionIndex] || currentEntry > sectionEnd[sectionIndex])
                            && !stateFlag && currentScreen != 19 && currentScreen != 48 && lastKey == -6) {
                        consumeInput();
                        buildStatsText();
                        // Pushes the currentScreen onto previousScreen and difficulty. Scene 0 marks the
                        // pause.
                        difficulty = previousScreen;
                        previousScreen = currentScreen;
                        currentScreen = 0;
                        needsRedraw = true;
                        stateFlag = true;
                    }
                    drawCurrentScreen(graphics);
                    if (stateFlag) {
                        drawStatsPage(graphics, 2);
                    }
                    break;
                case 6:
                    drawBackground(graphics);
                    if (drawScrollableMenu(graphics, 104, null)) {
                        // currentScene is read here as a line offset inside the current section. A
                        // marker of 1 on that line starts the game at scene 1, and anything else
                        // returns to the menu.
                        if (lineFlags[sectionStart[sectionIndex] + currentScene] == 1) {
                            currentScreen = 1;
                            difficulty2 = 176;
                            subState = 0;
                            difficulty4 = 5;
                            stateFlag = false;
                            bonusState = 0;
                            animTick = 0;
                        } else {
                            difficulty4 = 2;
                            lineCount = 60;
                        }
                        needsRedraw = true;
                        consumeInput();
                    }
                    break;
                default:
                    break;
            }
            gameOver = false;
        }
    }

    private static void drawMainMenu(Graphics graphics, int top) {
        // Canvas game action 1 is UP. firstVisibleRow follows the selection so it stays visible.
        if (!paused && currentKey == 1 && gold > 0) {
            needsRedraw = true;
            gold--;
            if (gold < firstVisibleRow) {
                firstVisibleRow--;
            }
            consumeInput();
        }
        // Game action 6 is DOWN. Six rows of 16 px fit below the 16 px title.
        if (!paused && currentKey == 6 && gold < coins2 - 1) {
            needsRedraw = true;
            gold++;
            if (gold >= firstVisibleRow + 6) {
                firstVisibleRow++;
            }
            consumeInput();
        }
        if (needsRedraw) {
            clearScreen();
            graphicsContext.setColor(192, 64, 0);
            graphicsContext.fillRect(0, 0, 170, 16);
            graphicsContext.setColor(255, 255, 255);
            // Subtraction binds before >>, so this centres the title in 170 px. A 70 px title
            // gives x = 50.
            graphicsContext.drawString(labelTexts[74], 170 - graphicsContext.getFont().stringWidth(labelTexts[74]) >> 1, 0, 0);
            for (int row = 0; row < lastKeyCode; row++) {
                if (gold == row + firstVisibleRow) {
                    graphicsContext.setColor(0, 64, 192);
                    // With more than six items, the highlight is narrowed to leave x = 167 for the
                    // 3 px scroll bar.
                    if (coins2 > 6) {
                        graphicsContext.fillRect(0, 16 + row * 16, 166, 16);
                    } else {
                        graphicsContext.fillRect(0, 16 + row * 16, 170, 16);
                    }
                    graphicsContext.setColor(255, 255, 255);
                } else {
                    graphicsContext.setColor(0, 64, 192);
                }
                graphicsContext.drawString(menuItems2[row + firstVisibleRow], 1, 16 + row * 16, 0);
            }
            if (coins2 > 6) {
                // scroll bar
                graphicsContext.setColor(192, 192, 255);
                graphicsContext.fillRect(167, 16, 3, 96);
                graphicsContext.setColor(64, 64, 255);
                graphicsContext.fillRect(167, 16 + firstVisibleRow * food, 3, 6 * food + health);
            }
            needsRedraw = false;
        }
        drawFrame(graphics, top, false, 7);
        // Game action 8 is FIRE. Key -6 selects as well.
        if (!paused && (currentKey == 8 || lastKey == -6) && menuActions[gold] == 0) {
            stateFlag = false;
            loadGame(true);
            // bonusState is cleared before loadImageIndex, so it is applied only once.
            int savedValue = bonusState;
            bonusState = 0;
            loadImageIndex(savedValue);
            // showScreen may overwrite currentScreen and previousScreen, so both are restored after it.
            int savedScene = currentScreen;
            int savedPreviousScene = previousScreen;
            showScreen(currentScreen, false);
            currentScreen = savedScene;
            previousScreen = savedPreviousScene;
            difficulty4 = 5;
            needsRedraw = true;
            animTick = 0;
            consumeInput();
            return;
        }
        if (!paused && (currentKey == 8 || lastKey == -6) && menuActions[gold] == 1) {
            sectionIndex = 157;
            currentEntry = sectionStart[sectionIndex];
            prepareList(false);
            needsRedraw = true;
            difficulty4 = 6;
            consumeInput();
            return;
        }
        // Sound also toggles with LEFT (2) and RIGHT (5). The item label swaps between labelTexts[77]
        // and labelTexts[78].
        if (!paused && (currentKey == 8 || lastKey == -6 || currentKey == 2 || currentKey == 5)
                && menuActions[gold] == 2) {
            if (soundEnabled) {
                menuItems2[gold] = labelTexts[78];
                stopMusic();
                soundEnabled = false;
            } else {
                menuItems2[gold] = labelTexts[77];
                soundEnabled = true;
                playMusic(4);
            }
            saveGame();
            needsRedraw = true;
            consumeInput();
        }
        if (!paused && (currentKey == 8 || lastKey == -6) && menuActions[gold] == 3) {
            sectionIndex = 173;
            currentEntry = sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
            difficulty4 = 4;
            needsRedraw = true;
            consumeInput();
            return;
        }
        if (!paused && (currentKey == 8 || lastKey == -6) && menuActions[gold] == 4) {
            sectionIndex = 158;
            currentEntry = sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
            difficulty4 = 4;
            needsRedraw = true;
            consumeInput();
            return;
        }
        if (!paused && (currentKey == 8 || lastKey == -6) && menuActions[gold] == 5) {
            // Exit is deferred to the game thread instead of running inside paint.
            endingVariant = 10;
        }
    }

    // grows the black squares until they cover the screen; true when done
    private static boolean closeWipe(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 7; row++) {
                // A 7x7 grid of squares centred on (32c + 8, 32r + 14) with side 2 * difficulty2.
                // From difficulty2 16 the squares overlap and cover the whole 176x220 screen.
                graphics.fillRect((column << 5) + 16 - difficulty2 - 8, (row << 5) + 16 - difficulty2 - 2, difficulty2 << 1, difficulty2 << 1);
            }
        }
        // Grows to 18 and reports done once above 17.
        if (difficulty2 < 18) {
            difficulty2++;
        }
        if (difficulty2 > 17) {
            return true;
        }
        return false;
    }

    // shrinks the black squares until they vanish; true when done
    private static boolean openWipe(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 7; row++) {
                graphics.fillRect((column << 5) + 16 - difficulty2 - 8, (row << 5) + 16 - difficulty2 - 2, difficulty2 << 1, difficulty2 << 1);
            }
        }
        // The last call draws zero-size squares, then difficulty2 becomes -1 and the wipe reports
        // done.
        if (difficulty2 > -1) {
            difficulty2--;
        }
        if (difficulty2 == -1) {
            return true;
        }
        return false;
    }

    // reads script lines up to the given line count; '#' starts a new section
    private static void readScript(int limit) {
        try {
            while (lineCounter < limit && (currentByte = dataStream.read()) != -1) {
                // A digit is the line's marker only as the first character of a content line.
                // Digits in headers or later in a line are kept as text.
                if (!isLoaded && !inNumber && (char) currentByte >= '0' && (char) currentByte <= '9' && lineBuffer.length() == 0) {
                    lineFlags[lineCounter] = currentByte - 48;
                    inNumber = true;
                    continue;
                }
                if ((char) currentByte == '#') {
                    if (animFrame > 0) {
                        // A '#' closes the previous section at the last stored line, so the final
                        // section's end is not set by this loop.
                        sectionEnd[animFrame - 1] = lineCounter - 1;
                    }
                    sectionStart[animFrame] = lineCounter;
                    animFrame++;
                    // Everything after '#' up to the newline is a header and is never stored as a
                    // line.
                    isLoaded = true;
                    continue;
                }
                if ((char) currentByte == '\n') {
                    inNumber = false;
                    if (isLoaded) {
                        isLoaded = false;
                        continue;
                    }
                    scriptLines[lineCounter] = new String(decodeUtf(lineBuffer.toString()));
                    lineBuffer = null;
                    lineBuffer = new StringBuffer();
                    lineCounter++;
                    // Pre-sets the next line's marker to -1, so a line without a leading digit
                    // reads as having none.
                    lineFlags[lineCounter] = -1;
                    continue;
                }
                if (!isLoaded) {
                    lineBuffer.append((char) currentByte);
                }
            }
            return;
        } catch (IOException e1) {
            return;
        }
    }

    // loads /t.t in stages: the first text, the rest of the texts, then the script in chunks
    private static void loadTexts(int stage) {
        switch (stage) {
            // Stage 0 reads only labelTexts[0] and leaves the stream open for the later stages.
            case 0:
                try {
                    dataStream = LadyKillerMIDP.midlet.getClass().getResourceAsStream("/t.t");
                    if (dataStream != null) {
                        // lineCounter, lineBuffer and currentByte persist between calls, so each stage
                        // resumes where the last one stopped.
                        lineCounter = 0;
                        lineBuffer = new StringBuffer();
                        while (lineCounter < 1 && (currentByte = dataStream.read()) != -1) {
                            if ((char) currentByte == '\n') {
                                labelTexts[lineCounter] = new String(decodeUtf(lineBuffer.toString()));
                                lineBuffer = null;
                                lineBuffer = new StringBuffer();
                                lineCounter++;
                                continue;
                            }
                            lineBuffer.append((char) currentByte);
                        }
                    }
                    return;
                } catch (IOException e1) {
                    return;
                }
            case 1:
                try {
                    if (dataStream != null) {
                        // Stops at end of stream, at the first '#' (35), which is consumed here,
                        // or once 150 texts are filled.
                        while ((currentByte = dataStream.read()) != -1 && currentByte != 35 && lineCounter < 150) {
                            if ((char) currentByte == '\n') {
                                labelTexts[lineCounter] = new String(decodeUtf(lineBuffer.toString()));
                                lineBuffer = null;
                                lineBuffer = new StringBuffer();
                                lineCounter++;
                                continue;
                            }
                            lineBuffer.append((char) currentByte);
                        }
                    }
                    return;
                } catch (IOException e1) {
                    return;
                }
            case 2:
                lineCounter = 0;
                animFrame = 0;
                // Stage 1 already consumed the '#' that ended the text block, so starting in
                // header mode drops the rest of that header line. Lines stored before the next '#'
                // lie before sectionStart[0].
                isLoaded = true;
                inNumber = false;
                lineBuffer = new StringBuffer();
                readScript(50);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Stage 2 reads up to 50 lines, stages 3 to 7 up to 150, 200, 250, 300 and 350,
                // and stage 8 up to 400, the size of scriptLines.
                readScript(100 + (stage - 2) * 50);
                return;
            case 8:
                readScript(400);
                try {
                    // The stream is closed only after the last chunk.
                    dataStream.close();
                    return;
                } catch (IOException e1) {
                    break;
                }
            default:
                break;
        }
    }

   // Decodes a string whose chars hold UTF-8 bytes (1 to 3 byte sequences).
   private static String decodeUtf(String raw) {
      // Chars are assumed to hold single byte values. The loop walks `bytes` by position, so each
      // char must map to exactly one byte for `index` to line up with `length`.
      int length = raw.length();
      StringBuffer result = new StringBuffer(length);
      int index = 0;
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++) {
         bytes[i] = (byte) raw.charAt(i);
      }

      while(index < length) {
         int code;
         // The high nibble of the lead byte picks the sequence length: 0 to 7 is ASCII, 12 and 13
         // start two bytes, 14 starts three. 8 to 11 (stray continuation bytes) and 15 are dropped
         // one byte at a time.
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
               // Five payload bits from the lead byte and six from the next. For example, 0xC3
               // 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
               result.append((char)((code & 31) << 6 | bytes[index - 1] & 63));
               break;
            case 14:
               index += 3;
               // Four bits from the lead byte and six from each of the two continuation bytes make
               // one 16-bit char.
               result.append((char)((code & 15) << 12 | (bytes[index - 2] & 63) << 6 | (bytes[index - 1] & 63) << 0));
         }
      }

      return result.toString();
   }

   public final void keyPressed(int keyCode) {
      this.lastKey = keyCode;

      try {
         // getGameAction throws for codes that are not valid keys, so those codes map to no
         // action.
         this.currentKey = this.getGameAction(keyCode);
      } catch (Exception ex) {
         this.currentKey = 0;
      }

      // The digit keys '4', '6', '2', '8' and '5' are mapped onto the MIDP LEFT, RIGHT, UP, DOWN
      // and FIRE actions. Raw codes 1, 2, 5 and 6 are taken as actions directly. Later checks
      // override earlier ones.
      if (keyCode == 52) {
         this.currentKey = 2;
      }

      if (keyCode == 54) {
         this.currentKey = 5;
      }

      if (keyCode == 50) {
         this.currentKey = 1;
      }

      if (keyCode == 56) {
         this.currentKey = 6;
      }

      if (keyCode == 2) {
         this.currentKey = 2;
      }

      if (keyCode == 5) {
         this.currentKey = 5;
      }

      if (keyCode == 1) {
         this.currentKey = 1;
      }

      if (keyCode == 6) {
         this.currentKey = 6;
      }

      if (keyCode == -5) {
         this.currentKey = 8;
      }

      // Codes -6 and -7 never yield an action. Only `lastKey` keeps them, which is how the page
      // handlers see -6.
      if (keyCode == -6 || keyCode == -7) {
         this.currentKey = 0;
      }

      if (keyCode == 53) {
         this.currentKey = 8;
      }

      // Any direction clears the pause set by consumeInput, so directions are never locked out.
      if (this.currentKey == 2 || this.currentKey == 5 || this.currentKey == 1 || this.currentKey == 6) {
         paused = false;
      }

      if (difficulty4 == 2) {
         animTick = 0;
      }

      // On screens 9 and 15 a press that comes more than 62 ticks after the last one is swallowed.
      // Resetting the counter lets a second, quicker press through.
      if (currentScreen == 9 || currentScreen == 15) {
         if (animTick > 62) {
            consumeInput();
         }

         animTick = 0;
      }

      this.lastSaveIndex = 0;
   }

   public final void keyRepeated(int keyCode) {
      // Auto-repeat is handled exactly like a fresh press.
      this.keyPressed(keyCode);
   }

   public final void keyReleased(int keyCode) {
      paused = false;
      // On screens 40 and 41 the key counts only while it is held down.
      if (currentScreen == 40 || currentScreen == 41) {
         this.lastKey = 0;
         this.currentKey = 0;
      }

   }

   /**
    * Clears the key and pauses input, so the handler that reacted does not react again on the next
    * frame.
    */
   private static void consumeInput() {
      paused = true;
      lastKey = 0;
      currentKey = 0;
   }

   private static void resetGame(int difficulty) {
      // Only difficulties 0 to 2 set the stats. Any other value keeps the previous attack and
      // bonus values.
      switch (difficulty) {
         case 0:
            attackValue = 35;
            bonusA = 25;
            bonusB = 20;
            break;
         case 1:
            attackValue = 5;
            bonusA = 20;
            bonusB = 35;
            break;
         case 2:
            attackValue = 20;
            bonusA = 35;
            bonusB = 25;
      }

      totalScore = 100;
      level = 1;
      majorVersion = 1;
      minorVersion = 9;
      energy = 100;
      hits = 0;
      affection = 0;
      armorB = 0;
      bonusCounter = 0;
      hasKey = false;
      bonusUnlocked = false;
      bossDefeated = false;
      firstReward = false;
      altRoute = false;
      progressCounter = 0;
      highScore = 0;

      for(int i = 0; i < 7; ++i) {
         itemCounts[i] = 0;
      }

      for(int i = 0; i < 4; ++i) {
         cooldowns[i] = 0;
      }

      // cheat name: maximum stats and items
      if (playerName != null && playerName.compareTo("karabasbimbas") == 0) {
         attackValue = 100;
         bonusA = 100;
         bonusB = 100;
         totalScore = 9900;
         hits = 3101;
         bossDefeated = true;
         firstReward = true;
         altRoute = true;

         for(int i = 0; i < 7; ++i) {
            if (i != 3) {
               itemCounts[i] = 3;
            }
         }
      }

   }

   private static void showScreen(int screenId, boolean forceRedraw) {
      previousScreen = currentScreen;
      // Set to 0 while the image loads, so checks on the screen number match no screen until the
      // switch is done.
      currentScreen = 0;
      switch (screenId) {
         case 1:
         case 2:
            // The label cycles every 7 levels: level 1 and level 8 both use entry 67. Level must
            // be at least 1, or the index drops below 67.
            statusText = labelTexts[67 + (level - 1) % 7] + " " + majorVersion + "." + minorVersion + ".";
            loadImageIndex(1);
            break;
         case 3:
         case 10:
            statusText = labelTexts[67 + (level - 1) % 7] + " " + majorVersion + "." + minorVersion + ".";
            loadImageIndex(2);
            break;
         case 4:
         case 24:
            statusText = labelTexts[43] + ": " + bonusB;
            loadImageIndex(3);
            break;
         case 5:
            statusText = "$ " + totalScore;
            loadImageIndex(6);
            break;
         case 6:
            statusText = labelTexts[41] + ": " + attackValue;
            loadImageIndex(7);
            break;
         case 7:
            statusText = "$ " + totalScore;
            loadImageIndex(8);
            break;
         case 8:
            statusText = labelTexts[42] + ": " + bonusA;
            loadImageIndex(5);
            break;
         case 9:
            loadImageIndex(10);
            break;
         case 11:
            loadImageIndex(4);
            break;
         case 15:
            System.out.println("RANDE: " + itemCounts[3]);
            loadImageIndex(12 + itemCounts[3]);
            break;
         case 19:
            loadImageIndex(9);
            break;
         default:
            break;
      }

      currentScreen = screenId;
      if (forceRedraw) {
         // If the current section is finished and a follow-up section is queued in `highScore`,
         // jump to it and consume the queue.
         if (currentEntry > sectionEnd[sectionIndex] && highScore > 0) {
            sectionIndex = highScore;
            highScore = 0;
            if (sectionIndex >= 141 && sectionIndex <= 148) {
               playMusic(2);
            }

            currentEntry = sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
         }

         needsRedraw = true;
         subState = 0;
         animTick = 0;
      }
   }

   private static void clearScreen() {
      graphicsContext.setColor(255, 255, 255);
      graphicsContext.fillRect(0, 0, 170, 160);
   }

   private static void drawFrame(Graphics g, int y, boolean colorType, int lines) {
      // Rows are 16 pixels high. The clip shows only as much of the back buffer as the rows use,
      // and afterwards the clip goes back to the full 176x220 screen.
      if (lines > 7) {
         lines = 7;
      }
      if (lines < 10) {
         g.setClip(0, y + 1, 176, lines * 16);
      }

      g.drawImage(backBuffer, 3, y + 1, 0);
      if (lines < 10) {
         g.setClip(0, 0, 176, 220);
      }

      g.setColor(255, 203, 84);
      g.drawRect(2, y, 171, lines * 16 + 1);
      if (colorType) {
         // Flag 1 and unknown flags share the default red.
         switch (lineFlags[currentEntry]) {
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

      // The outer lines stop one pixel short of each end and the four single pixels fill the
      // corners, which gives rounded corners. For y = 100 and 7 rows, the lines sit at 99 and 214.
      g.drawLine(3, y - 1, 172, y - 1);
      g.drawLine(3, y + lines * 16 + 2, 172, y + lines * 16 + 2);
      g.drawLine(1, y + 1, 1, y + lines * 16);
      g.drawLine(174, y + 1, 174, y + lines * 16);
      g.drawLine(2, y, 2, y);
      g.drawLine(173, y, 173, y);
      g.drawLine(2, y + lines * 16 + 1, 2, y + lines * 16 + 1);
      g.drawLine(173, y + lines * 16 + 1, 173, y + lines * 16 + 1);
   }

   // Expands the ^-placeholders of a script line and wraps the result into display lines.
   private static void wrapText(String rawText) {
      StringBuffer buffer = new StringBuffer();
      int len = rawText.length();

      String resolved;
      for(int i = 0; i < len; ++i) {
         // A '^' is followed by one digit, and both chars are replaced. An unknown digit drops
         // both.
         if (rawText.charAt(i) == '^') {
            ++i;
            if (rawText.charAt(i) == '0') {
               buffer.append(playerName);
            } else if (rawText.charAt(i) == '1') {
               buffer.append(labelTexts[56 + storyStep]);
            } else if (rawText.charAt(i) == '2') {
               buffer.append(labelTexts[35 + itemCounts[3]]);
            } else if (rawText.charAt(i) == '3') {
               // day and month reached after progressCounter days, counting from September
               int day = 0;
               int month = 9;

               for(int slot = 0; slot < progressCounter; ++slot) {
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
               buffer.append(lastSavedValue);
            } else if (rawText.charAt(i) == '5') {
               resolved = null;

               // Slots flagged -1 are listed once and then reset to 0, so a later expansion no
               // longer reports them.
               for(int slot = 0; slot < 3; ++slot) {
                  if (cooldowns[slot] == -1) {
                     cooldowns[slot] = 0;
                     if (resolved == null) {
                        resolved = labelTexts[91 + slot];
                     } else {
                        resolved = resolved + ", " + labelTexts[91 + slot];
                     }
                  }
               }

               buffer.append(resolved);
            } else if (rawText.charAt(i) == '6') {
               if (hasKey) {
                  buffer.append(labelTexts[143]);
               } else if (hits >= 1601) {
                  buffer.append(labelTexts[147]);
               } else if (hits >= 1201) {
                  buffer.append(labelTexts[146]);
               } else if (hits >= 851) {
                  buffer.append(labelTexts[145]);
               } else if (hits >= 501) {
                  buffer.append(labelTexts[144]);
               } else {
                  buffer.append(labelTexts[142]);
               }
            } else if (rawText.charAt(i) == '7') {
               // The first value is parsed from label 0, so that label must hold a decimal
               // integer.
               int[] values = new int[]{Integer.parseInt(labelTexts[0]), 10, level, bonusScore / 24, bonus};
               buffer.append(buildCode(values));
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
      // Lines with a flag above 1 get a label prefix, e.g. flag 2 uses label 84.
      if (lineFlags[currentEntry] > 1) {
         words[0] = new String(labelTexts[82 + lineFlags[currentEntry]] + ":");
         ++wordCount;
      }

      len = resolved.length();

      for(int i = 0; i < len; ++i) {
         if (resolved.charAt(i) == ' ') {
            words[wordCount] = new String(buffer.toString());
            buffer = new StringBuffer();
            // The count stops at 199, so any further words overwrite the last slot.
            if (wordCount < 199) {
               ++wordCount;
            }
         } else {
            buffer.append(resolved.charAt(i));
         }
      }

      words[wordCount] = new String(buffer.toString());
      ++wordCount;
      lineCount = 0;
      buffer = new StringBuffer();

      // "|" forces a line break; otherwise lines are filled up to 162 pixels
      for(int i = 0; i < wordCount; ++i) {
         if (words[i].compareTo("|") == 0) {
            menuItems[lineCount] = new String(buffer.toString());
            buffer = new StringBuffer();
            ++lineCount;
         } else if (graphicsContext.getFont().stringWidth(buffer.toString() + words[i]) >= 162 && buffer.length() > 0) {
            menuItems[lineCount] = new String(buffer.toString());
            buffer = new StringBuffer();
            ++lineCount;
            --i;
         } else {
            if (buffer.toString().length() > 0) {
               buffer.append(' ');
            }

            buffer.append(words[i]);
            if (i == wordCount - 1) {
               menuItems[lineCount] = new String(buffer.toString());
               ++lineCount;
            }
         }
      }

      // `lineCount` is at least 1 here, because the last word always ends a line. The divisions
      // below therefore never divide by zero.
      cash = lineCount;
      if (currentScreen == 19) {
         if (lineCount > 10) {
            cash = 10;
         }

         // Pixels of scroll thumb per line, with the remainder kept in `experience` so that the
         // thumb fills the track at the bottom. For 9 lines: 112 / 9 = 12, remainder 4, and at
         // offset 2: 24 + 7*12 + 4 = 112.
         scrollStep = 160 / lineCount;
         experience = 160 % lineCount;
      } else {
         if (lineCount > 7) {
            cash = 7;
         }

         scrollStep = 112 / lineCount;
         experience = 112 % lineCount;
      }

      needsRedraw = true;
   }

   private static void drawTextPage(Graphics g, int y) {
      if (!paused && currentKey == 1 && scrollOffset > 0) {
         needsRedraw = true;
         --scrollOffset;
         consumeInput();
      }

      // Scrolling stops once the last 7 lines are shown.
      if (!paused && currentKey == 6 && scrollOffset < lineCount - 7) {
         needsRedraw = true;
         ++scrollOffset;
         consumeInput();
      }

      if (needsRedraw) {
         clearScreen();
         graphicsContext.setColor(0, 0, 0);

         for(int i = 0; i < cash; ++i) {
            graphicsContext.drawString(menuItems[i + scrollOffset], 1, 0 + i * 16, 0);
         }

         if (lineCount > 7) {
            graphicsContext.setColor(192, 192, 255);
            graphicsContext.fillRect(167, 0, 3, 112);
            graphicsContext.setColor(64, 64, 255);
            graphicsContext.fillRect(167, scrollOffset * scrollStep, 3, 7 * scrollStep + experience);
         }

         needsRedraw = false;
      }

      drawFrame(g, y, true, cash);
      if (!paused && (currentKey == 8 || lastKey == -6)) {
         consumeInput();
         ++currentEntry;
         // Past the end of the section, with nothing queued, `currentEntry` stays beyond
         // `sectionEnd`. showScreen relies on that to switch sections later.
         if (currentEntry > sectionEnd[sectionIndex]) {
            if (highScore > 0) {
               sectionIndex = highScore;
               if (sectionIndex >= 141 && sectionIndex <= 148) {
                  playMusic(2);
               }

               highScore = 0;
               currentEntry = sectionStart[sectionIndex];
               wrapText(scriptLines[currentEntry]);
            }

         } else {
            wrapText(scriptLines[currentEntry]);
         }
      }
   }

   private static void resetScroll() {
      currentScene = 0;
      scrollOffset = 0;
      scrollStep = 19;
      experience = 1;
      needsRedraw = true;
   }

   private static boolean drawRankings(Graphics g, int y) {
      if (!paused && currentKey == 1 && scrollOffset > 0) {
         needsRedraw = true;
         --scrollOffset;
         consumeInput();
      }

      if (!paused && currentKey == 6 && scrollOffset < -1) {
         needsRedraw = true;
         ++scrollOffset;
         consumeInput();
      }

      if (needsRedraw) {
         clearScreen();
         graphicsContext.setColor(0, 128, 0);
         graphicsContext.fillRect(0, 0, 170, 16);
         graphicsContext.setColor(255, 255, 255);
         // Shift binds looser than minus, so this is (170 - width) / 2, which centres the header.
         graphicsContext.drawString(labelTexts[83] + ": " + serverId, 170 - graphicsContext.getFont().stringWidth(labelTexts[83] + ": " + serverId) >> 1, 0, 0);
         graphicsContext.setColor(0, 0, 0);

         for(int i = 0; i < 6; ++i) {
            // Only 5 ranking entries exist, so rows past them stay empty.
            if (i + scrollOffset < 5) {
               graphicsContext.drawString("" + rankScores[i + scrollOffset], 1, 16 + i * 16, 0);
               // Names are right-aligned to end at x = 166.
               int nameX = 167 - graphicsContext.getFont().stringWidth(rankNames[i + scrollOffset]) - 1 + 0;
               graphicsContext.drawString(rankNames[i + scrollOffset], nameX, 16 + i * 16, 0);
            }
         }

         needsRedraw = false;
      }

      drawFrame(g, y, true, 7);
      if (!paused && (currentKey == 8 || lastKey == -6)) {
         consumeInput();
         // Returns true once the player confirms with FIRE or key -6.
         return true;
      } else {
         return false;
      }
   }

   private static void prepareList(boolean showHeader) {
      currentScene = 0;
      scrollOffset = 0;
      lineCount = sectionEnd[sectionIndex] - sectionStart[sectionIndex] + 1;
      // With a header, one row is kept for it, leaving 6 rows in 96 pixels for the entries.
      if (showHeader) {
         ++lineCount;
         cash = lineCount;
         if (lineCount > 6) {
            cash = 6;
         }

         scrollStep = 96 / (lineCount - 1);
         experience = 96 % (lineCount - 1);
      } else {
         cash = lineCount;
         if (lineCount > 7) {
            cash = 7;
         }

         scrollStep = 112 / lineCount;
         experience = 112 % lineCount;
      }

      needsRedraw = true;

      // entries wider than 154 pixels are cut and end in "..."
      for(int row = 0; row < lineCount; ++row) {
         int len = scriptLines[sectionStart[sectionIndex] + row].length();
         StringBuffer buffer = new StringBuffer();

         for(int charIndex = 0; charIndex < len; ++charIndex) {
            buffer.append(scriptLines[sectionStart[sectionIndex] + row].charAt(charIndex));
            // The char that crosses 154 pixels is kept and "..." is added after it, so a cut entry
            // can be wider than 154.
            if (graphicsContext.getFont().stringWidth(buffer.toString()) >= 154) {
               buffer.append("...");
               charIndex = len;
            }
         }

         menuItems[row] = new String(buffer.toString());
      }

   }

   // Swaps the last entry flagged 1 in the current section with a randomly chosen entry.
   private static void moveMarkedToEnd() {
      lineCount = sectionEnd[sectionIndex] - sectionStart[sectionIndex] + 1;
      int marked = 0;

      // If no entry is flagged 1, row 0 is used. The random row may be the same row.
      for(int row = 0; row < lineCount; ++row) {
         if (lineFlags[sectionStart[sectionIndex] + row] == 1) {
            marked = row;
         }
      }

      int altIndex = randomInt(lineCount);
      String tmpText = scriptLines[sectionStart[sectionIndex] + marked];
      scriptLines[sectionStart[sectionIndex] + marked] = scriptLines[sectionStart[sectionIndex] + altIndex];
      scriptLines[sectionStart[sectionIndex] + altIndex] = tmpText;
      // Texts and flags are swapped together, so each line keeps its own flag.
      int tmpFlag = lineFlags[sectionStart[sectionIndex] + marked];
      lineFlags[sectionStart[sectionIndex] + marked] = lineFlags[sectionStart[sectionIndex] + altIndex];
      lineFlags[sectionStart[sectionIndex] + altIndex] = tmpFlag;
   }

  /**
   * Handles up/down selection, draws the list into graphicsContext and passes it to drawFrame.
   * Returns true when FIRE or key -6 confirms while not paused.
   */
  private static boolean drawScrollableMenu(Graphics graphics, int style, String title) {
    if(!paused) {
      if(currentKey == 1 && currentScene > 0) {
        needsRedraw = true;
        --currentScene;
        if(currentScene < scrollOffset) {
          --scrollOffset;
        }

        consumeInput();
      }

      // With a title the last selectable index is lineCount-2, and the view holds 6 rows instead
      // of 7, so scrolling starts one row earlier.
      if(currentKey == 6 && currentScene < lineCount - (title == null?1:2)) {
        needsRedraw = true;
        ++currentScene;
        if(currentScene >= scrollOffset + 7 - (title == null?0:1)) {
          ++scrollOffset;
        }

        consumeInput();
      }
    }

    if(needsRedraw) {
      clearScreen();
      int top = 0;
      int rows = 7;
      if(title != null) {
        top = 16;
        rows = 6;
        graphicsContext.setColor(0, 128, 0);
        graphicsContext.fillRect(0, 0, 170, 16);
        graphicsContext.setColor(255, 255, 255);
        // Shift binds looser than minus, so this is (170 - width) / 2, centring the title.
        graphicsContext.drawString(title, 170 - graphicsContext.getFont().stringWidth(title) >> 1, 0, 0);
      }

      // cash is the number of rows drawn, and row + scrollOffset must stay below 60, the size of
      // menuItems.
      for(int row = 0; row < cash; ++row) {
        if(currentScene == row + scrollOffset) {
          graphicsContext.setColor(0, 64, 192);
          // The narrower highlight leaves x 167..169 free for the scrollbar.
          if(lineCount > rows) {
            graphicsContext.fillRect(0, top + 1 - 1 + row * 16, 166, 16);
          } else {
            graphicsContext.fillRect(0, top + 1 - 1 + row * 16, 170, 16);
          }

          graphicsContext.setColor(255, 255, 255);
        } else {
          graphicsContext.setColor(0, 64, 192);
        }

        graphicsContext.drawString(menuItems[row + scrollOffset], 1, top + 1 - 1 + row * 16, 0);
      }

      if(lineCount > rows) {
        graphicsContext.setColor(192, 192, 255);
        graphicsContext.fillRect(167, top, 3, rows * 16);
        graphicsContext.setColor(64, 64, 255);
        graphicsContext.fillRect(167, top + scrollOffset * scrollStep, 3, rows * scrollStep + experience);
      }

      needsRedraw = false;
    }

    if(title != null && lineCount > cash) {
      drawFrame(graphics, style, false, cash + 1);
    } else {
      drawFrame(graphics, style, false, cash);
    }

    // Confirm is ignored while paused, the same as scrolling.
    if(!paused && (currentKey == 8 || lastKey == -6)) {
      consumeInput();
      return true;
    } else {
      return false;
    }
  }

  private static void buildStatsText() {
    // levelIndexForScore gives 0..8, so the rank label comes from labelTexts[46..54].
    menuLabels[0] = labelTexts[46 + levelIndexForScore(hits)] + " (" + hits + ")" ;
    menuLabels[1] = labelTexts[41] + ": " + attackValue;
    menuLabels[2] = labelTexts[42] + ": " + bonusA;
    menuLabels[3] = labelTexts[43] + ": " + bonusB;
    // For level >= 1 this cycles through labelTexts[67..73]. Java's % keeps the sign, so level 0
    // would read index 66.
    menuLabels[4] = labelTexts[67 + (level - 1) % 7] + " " + majorVersion + "." + minorVersion + ".";
    menuLabels[5] = totalScore + "$";
    coins2 = 4;

    // Any held item other than index 3 adds the icon and count rows (4 and 5) and raises the row
    // count to 7.
    for(int item = 0; item <= 6; ++item) {
      if(itemCounts[item] > 0 && item != 3) {
        coins2 = 7;
      }
    }

    gold = 0;
    firstVisibleRow = 0;
    lastKeyCode = coins2;
    // Only 6 rows fit below the 16 px header, so 7 rows make the page scroll by one.
    if(coins2 > 6) {
      lastKeyCode = 6;
    }

    // food is the scrollbar step per row and health the leftover, so a full view's thumb ends
    // exactly at the 96 px track end. With 7 rows the step is 13 and the rest 5, so the thumb is
    // 6*13+5 = 83 px, and at firstVisibleRow 1 it spans 29..112.
    food = 96 / coins2;
    health = 96 % coins2;
    needsRedraw = true;
  }

  /**
   * Scrolls and draws the stats page built by buildStatsText. FIRE or key -6 leaves the page.
   */
  private static void drawStatsPage(Graphics graphics, int style) {
    if(!paused && currentKey == Canvas.UP && firstVisibleRow > 0) {
      needsRedraw = true;
      --firstVisibleRow;
      consumeInput();
    }

    // With 7 rows, firstVisibleRow goes at most to 1.
    if(!paused && currentKey == Canvas.DOWN && firstVisibleRow < coins2 - 6) {
      needsRedraw = true;
      ++firstVisibleRow;
      consumeInput();
    }

    if(!paused && (lastKey == -6 || currentKey == Canvas.FIRE)) {
      stateFlag = false;
      // Leaving restores the saved screen and moves difficulty into previousScreen.
      currentScreen = previousScreen;
      previousScreen = difficulty;
      needsRedraw = true;
      consumeInput();
    } else if(needsRedraw) {
      clearScreen();
      int row = 0;
      graphicsContext.setColor(0, 64, 192);

      for(row = 0; row < lastKeyCode; ++row) {
        int slot;
        int item;
        switch(row + firstVisibleRow) {
        case 0:
          graphicsContext.drawString(menuLabels[0], 1, 16 + row * 16, 0);
          break;
        case 1:
          graphicsContext.drawString(menuLabels[4], 1, 16 + row * 16, 0);
          // Right-aligned so the text ends before the scrollbar column at x 167.
          graphicsContext.drawString(menuLabels[5], 167 - graphicsContext.getFont().stringWidth(menuLabels[5]) - 1 + 0, 16 + row * 16, 0);
          break;
        case 2:
          graphicsContext.drawString(menuLabels[2], 1, 16 + row * 16, 0);
          break;
        case 3:
          graphicsContext.drawString(menuLabels[1], 1, 16 + row * 16, 0);
          graphicsContext.drawString(menuLabels[3], 167 - graphicsContext.getFont().stringWidth(menuLabels[3]) - 1 + 0, 16 + row * 16, 0);
          break;
        case 4:
          slot = 0;

          for(item = 0; item <= 6; ++item) {
            if(itemCounts[item] > 0 && item != 3) {
              // A second copy one pixel up and right marks a stack of more than one. Slots are 27
              // px apart.
              if(itemCounts[item] > 1) {
                cursorSprite.draw(graphicsContext, 4 + slot * 27 + 1, 16 + row * 16, item);
              }

              cursorSprite.draw(graphicsContext, 4 + slot * 27, 17 + row * 16, item);
              ++slot;
            }
          }
          break;
        case 5:
          slot = 0;

          for(item = 0; item <= 6; ++item) {
            if(itemCounts[item] > 0 && item != 3) {
              graphicsContext.drawString("" + itemCounts[item], 8 + slot * 27 + 0, 0 + row * 16 + 17, 0);
              if(row == 0) {
                if(itemCounts[item] > 1) {
                  cursorSprite.draw(graphicsContext, 4 + slot * 27 + 1, 0, item);
                }

                cursorSprite.draw(graphicsContext, 4 + slot * 27, 1, item);
              }

              ++slot;
            }
          }
          break;
        default:
          break;
        }
      }

      graphicsContext.fillRect(0, 0, 170, 16);
      graphicsContext.setColor(255, 255, 255);
      graphicsContext.drawString(labelTexts[45], 170 - graphicsContext.getFont().stringWidth(labelTexts[45]) >> 1, 0, 0);
      if(coins2 > 6) {
        graphicsContext.setColor(192, 192, 255);
        graphicsContext.fillRect(167, 16, 3, 96);
        graphicsContext.setColor(64, 64, 255);
        graphicsContext.fillRect(167, 16 + firstVisibleRow * food, 3, 6 * food + health);
      }

      needsRedraw = false;
    }

    drawFrame(graphics, style, false, 7);
  }

  private static int levelIndexForScore(int score) {
    int index = 0;

    // Thresholds ascend, so the last one met wins. Score 600 gives 2, anything below 181
    // (negatives too) gives 0, and 3101 or more gives 8.
    for(int i = 0; i < 9; ++i) {
      if(score >= levelThresholds[i]) {
        index = i;
      }
    }

    return index;
  }

  /**
   * Ids not listed return false. Most checks compare energy, totalScore or bonusCounter against fixed
   * minimums.
   */
  private static boolean isAchievementUnlocked(int id) {
    switch(id) {
    case 12:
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
      if(energy >= 40 && bossDefeated) {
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
      if(firstReward && energy >= 25 && totalScore >= 10) {
        return true;
      }
      break;
    case 26:
      if(altRoute && firstReward && energy >= 60) {
        return true;
      }
      break;
    case 27:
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
      if(bonusCounter >= 20) {
        return true;
      }
      break;
    case 29:
    case 48:
      if(bonusCounter >= 100) {
        return true;
      }
      break;
    case 30:
      if(bonusCounter >= 10) {
        return true;
      }
      break;
    case 32:
      if(bonusCounter >= 80) {
        return true;
      }
      break;
    case 33:
      if(totalScore >= 15) {
        return true;
      }
      break;
    case 34:
      if(totalScore >= 20) {
        return true;
      }
      break;
    case 35:
      if(totalScore >= 10) {
        return true;
      }
      break;
    case 36:
      if(energy >= 25 && totalScore >= 10) {
        return true;
      }
      break;
    case 38:
    case 42:
      if(energy >= 50 && bonusUnlocked) {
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
      if(energy >= 20 && totalScore >= 5) {
        return true;
      }
      break;
    case 44:
      if(energy >= 20 && totalScore >= 10) {
        return true;
      }
      break;
    case 45:
      if(energy >= 25 && totalScore >= 5) {
        return true;
      }
      break;
    case 46:
      if(bonusCounter >= 70) {
        return true;
      }
      break;
    case 47:
      if(bonusCounter >= 40) {
        return true;
      }
    }

    return false;
  }

  private static int pickRandomUnlockable() {
    int count = 0;
    int[] candidates = new int[23];
    // Candidate 0 is always present, so count is at least 1 and the result lies in 27..49. Size 23
    // holds every candidate at once.
    candidates[0] = 0;
    ++count;
    if(level > 14) {
      // The literal index 1 matches count here, which is still 1.
      candidates[1] = 1;
      ++count;
    }

    if(hits >= 501) {
      candidates[count] = 2;
      ++count;
    }

    if(hits > 50) {
      candidates[count] = 3;
      ++count;
    }

    if(hits >= 1201) {
      candidates[count] = 4;
      ++count;
    }

    if(hits >= 1601) {
      candidates[count] = 5;
      ++count;
    }

    if(hits >= 501) {
      candidates[count] = 6;
      ++count;
    }

    if(hits >= 851) {
      candidates[count] = 7;
      ++count;
    }

    if(hits >= 2551) {
      candidates[count] = 8;
      ++count;
    }

    if(hits >= 2551) {
      candidates[count] = 9;
      ++count;
    }

    if(hits >= 2051) {
      candidates[count] = 10;
      ++count;
    }

    if(hits >= 181) {
      candidates[count] = 11;
      ++count;
    }

    if(hits >= 181) {
      candidates[count] = 12;
      ++count;
    }

    if(hits >= 2051) {
      candidates[count] = 13;
      ++count;
    }

    if(hits >= 851) {
      candidates[count] = 14;
      ++count;
    }

    if(hits >= 1201) {
      candidates[count] = 15;
      ++count;
    }

    if(hits >= 1601) {
      candidates[count] = 16;
      ++count;
    }

    if(hits >= 1601) {
      candidates[count] = 17;
      ++count;
    }

    if(hits >= 1201) {
      candidates[count] = 18;
      ++count;
    }

    if(hits >= 851) {
      candidates[count] = 19;
      ++count;
    }

    if(hits >= 181) {
      candidates[count] = 20;
      ++count;
    }

    if(hits >= 501) {
      candidates[count] = 21;
      ++count;
    }

    if(hits >= 501) {
      candidates[count] = 22;
      ++count;
    }

    return 27 + candidates[randomInt(count)];
  }

  private void drawCurrentScreen(Graphics graphicsContext) {
    // animTick % 6 is mapped to 0,1,2,3,2,1, a triangle wave for shakeOffset.
    shakeOffset = animTick % 6;
    int correction = 0;
    if(shakeOffset == 4) {
      correction = 2;
    }

    if(shakeOffset == 5) {
      correction = 4;
    }

    shakeOffset -= correction;
    switch(currentScreen) {
      case 1:
        drawOpening(graphicsContext);
        return;
      case 2:
        // Inside the current section's sectionStart..sectionEnd range the text page is shown, and
        // past it the screen's choice view. Screens 4, 6, 8 and 24 repeat this test.
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawStoryChoices(graphicsContext);
        }

        drawMeter(graphicsContext);
        return;
      case 3:
        drawSubChoices(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 4:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawRouteChoices(graphicsContext);
        }

        drawMeter(graphicsContext);
        return;
      case 5:
        updateShopMenu(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 6:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          updateTrainingMenu(graphicsContext);
        }

        drawMeter(graphicsContext);
        return;
      case 7:
        updateJobMenu(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 8:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          updateStudyMenu(graphicsContext);
        }

        drawMeter(graphicsContext);
        return;
      case 9:
        drawOptionsMenu(graphicsContext);
        return;
      case 10:
        paintMainMenu(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 11:
        paintActionMenu(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 12:
        drawDayLoop(graphicsContext);
        drawMeter(graphicsContext);
        return;
      // These screen numbers draw nothing here.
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
        drawQuestion(graphicsContext);
        return;
      case 16:
        drawEndTransition(graphicsContext);
        return;
      case 19:
        paintBrowser(graphicsContext);
        return;
      case 23:
        updateEvent(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 24:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawDoorChoices(graphicsContext);
        }

        drawMeter(graphicsContext);
        return;
      case 25:
        updateTimedDialog(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 26:
        updateSequence(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 27:
        paintItemMenu(graphicsContext);
        // Screen 27 shows the energy bar only when it was entered from screen 23 or 24.
        if(previousScreen == 23 || previousScreen == 24) {
          drawMeter(graphicsContext);
          return;
        }
        break;
      case 28:
        drawQuiz(graphicsContext);
        return;
      case 29:
        drawWanderingPusa(graphicsContext);
        return;
      case 38:
        updateLossEvent(graphicsContext);
        return;
      case 39:
        updateKidsGame(graphicsContext);
        return;
      case 40:
        drawFallingScene(graphicsContext);
        return;
      case 41:
        drawBoxGame(graphicsContext);
        return;
      case 42:
        drawMenu(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 44:
        updateGambleEvent(graphicsContext);
        drawMeter(graphicsContext);
        return;
      case 46:
        drawStartScreen(graphicsContext);
        return;
      case 47:
        drawDialogScene(graphicsContext);
        return;
      case 48:
        drawLoadingScreen(graphicsContext);
        return;
      case 49:
        drawCountdown(graphicsContext);
        return;
      case 50:
        drawCountdown(graphicsContext);
        drawMeter(graphicsContext);
        return;

    }

  }

  private static void drawBackground(Graphics graphics) {
    graphics.drawImage(currentImage, 0, 0, 0);
    if(difficulty4 == 5 && bonusState == 1) {
      graphics.drawImage(hudImage, 75, 50, 0);
    }

  }

  private static void addScore(int amount) {
    // highScore is set only when the add crosses a level boundary, from the new index: 170 plus 20
    // moves index 0 to 1, giving 141. Crossing two levels at once records only the last.
    if(levelIndexForScore(hits) != levelIndexForScore(hits + amount)) {
      highScore = 141 + levelIndexForScore(hits + amount) - 1;
    }

    hits += amount;
  }

  /**
   * Draws text in a bordered box near (x, y), kept on screen. Text wider than 173 px is clipped
   * and, when scrolls is set, slides back and forth one pixel per call.
   */
  private static void drawTooltip(Graphics graphicsContext, int x, int y, String text, boolean scrolls) {
    int textWidth;
    int boxWidth = textWidth = smallFont.stringWidth(text) + 2;
    boolean clipped = false;
    if(boxWidth > 173) {
      boxWidth = 173;
      clipped = true;
      if(scrolls) {
        // marquee offset runs over the hidden part of the text and back
        ++lastSaveIndex;
        if(lastSaveIndex > 2 * (textWidth - 173)) {
          lastSaveIndex = 0;
        }
      }
    } else if(scrolls) {
      // A text that fits restarts the shared marquee counter, so the next long text begins
      // unscrolled.
      lastSaveIndex = 0;
    }

    // The box sits 17 px above the anchor. If that leaves the top edge it moves to 19 px below it,
    // then it is clamped to 201 at the bottom and to 1..174 horizontally.
    x -= 4;
    y -= 17;
    if(y < 1) {
      y += 36;
    }

    if(y + 16 > 217) {
      y = 201;
    }

    if(x + boxWidth > 174) {
      x = 174 - boxWidth;
    }

    if(x < 1) {
      x = 1;
    }

    graphicsContext.setColor(255, 255, 255);
    graphicsContext.fillRect(x + 1, y + 1, boxWidth - 1, 16);
    graphicsContext.setColor(211, 52, 0);
    graphicsContext.drawLine(x + 1, y, x + boxWidth - 1, y);
    graphicsContext.drawLine(x + 1, y + 16 + 1, x + boxWidth - 1, y + 16 + 1);
    graphicsContext.drawLine(x, y + 1, x, y + 16);
    graphicsContext.drawLine(x + boxWidth, y + 1, x + boxWidth, y + 16);
    if(clipped) {
      graphicsContext.setClip(x + 2, y + 2, boxWidth - 3, 14);
    }

    graphicsContext.setColor(0, 0, 0);
    if(scrolls) {
      // Both branches use the same overflow as the wrap test above, since boxWidth is 173 whenever
      // clipped. Text 200 px wide gives a cycle of 0..54, and at 30 the text starts 24 px left of
      // the box.
      if(lastSaveIndex < textWidth - boxWidth) {
        graphicsContext.drawString(text, x + 2 + 0 - lastSaveIndex, y + 2 - 1, 0);
      } else {
        graphicsContext.drawString(text, x + 2 + 0 - 2 * (textWidth - boxWidth) + lastSaveIndex, y + 2 - 1, 0);
      }
    } else {
      graphicsContext.drawString(text, x + 2 + 0, y + 2 - 1, 0);
    }

    if(clipped) {
      // The clip is reset to the full 176x220 area only when it was narrowed above.
      graphicsContext.setClip(0, 0, 176, 220);
    }

  }

  private static void drawTitleBar(Graphics graphics) {
    int width = smallFont.stringWidth(statusText) + 2;
    graphics.setColor(223, 223, 192);
    // The box is text width + 2 wide. The two lines draw its bottom and right border.
    graphics.fillRect(0, 0, width - 1, 16);
    graphics.setColor(0, 0, 0);
    graphics.drawString(statusText, 1, 0, 0);
    graphics.setColor(211, 52, 0);
    graphics.drawLine(0, 16, width - 2, 16);
    graphics.drawLine(width - 1, 0, width - 1, 15);
  }

  /**
   * Draws the gauge frame, then the fill from the level set by bonusCounter down to y 72.
   */
  private static void drawSideGauge(Graphics graphicsContext) {
    graphicsContext.setClip(0, 0, 12, 72);
    graphicsContext.drawImage(backgroundImage2, 0, 0, 0);
    // Integer division comes before the multiply, so the fill edge moves 3 px per 5 points:
    // bonusCounter 100 gives top 1, 50 gives 31, 0 gives 61.
    int top = 1 + (100 - bonusCounter) / 5 * 3;
    graphicsContext.setClip(2, top, 8, 72 - top);
    // The horizontal offset into backgroundImage2 picks the fill strip: 12 up to 20 points, 20
    // from 21 to 65, and 28 above 65.
    int offset = 12;
    if(bonusCounter > 20) {
      offset += 8;
    }

    if(bonusCounter > 65) {
      offset += 8;
    }

    // The clip set above stays in force on return, so any drawing after this needs its own
    // setClip.
    graphicsContext.drawImage(backgroundImage2, -offset + 2, 0, 0);
  }

    // Intro sequence: scrolling tiled background while the opening script sections play in turn.
    private static void drawOpening(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        // animTick only advances while difficulty2 is 16 or more. The default of 17 lets the intro
        // scroll, and the background freezes once the wipe takes difficulty2 below 16.
        if(difficulty2 >= 16)
            animTick++;
        // Tiles are 50 pixels wide. Starting at -(animTick % 50) covers the 176-pixel width with
        // five tiles and scrolls left one pixel per tick.
        for(int x = -(animTick % 50); x < 176; x += 50)
            g.drawImage(priImage, x, 0, 0);

        if(subState == 8)
        {
            // The incoming image slides in from x = difficulty2 and stops at 0. The clip is then
            // narrowed to the strip left of it, so the HUD and text drawn afterwards never cover
            // the new image.
            int clipX = difficulty2 < 0 ? 0 : difficulty2;
            g.setClip(0, 0, 176, 220);
            g.drawImage(currentImage, clipX, 0, 0);
            g.setClip(0, 0, difficulty2, 220);
        }
        g.drawImage(hudImage, 82, 85, 0);
        int visLines = lineCount <= 7 ? lineCount : 7;
        // Bottom-aligns up to seven 16-pixel lines with a 4-pixel margin. For example, 3 lines
        // start at y 168, and 7 or more start at 104.
        int startY = 216 - visLines * 16;
        if(subState == 0)
        {
            // 38 ticks of scrolling pass before the first section's text appears.
            if(animTick > 37)
            {
                sectionIndex = 0;
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                subState = 1;
            }
        } else
        if(subState == 1)
        {
            drawTextPage(g, startY);
            if(currentEntry > sectionEnd[sectionIndex])
            {
                // Reducing modulo 50 keeps the tile phase unchanged while restarting the count for
                // the next wait. A remainder of 38 to 49 ends that wait at once.
                animTick %= 50;
                subState = 2;
            }
        } else
        if(subState == 2)
        {
            if(animTick > 37)
            {
                sectionIndex = 1;
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                subState = 3;
            }
        } else
        if(subState == 3)
        {
            drawTextPage(g, startY);
            if(currentEntry > sectionEnd[sectionIndex])
            {
                stopMusic();
                stopThread();
                Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(mainForm);
            }
        } else
        if(subState == 4)
        {
            if(animTick > 37)
            {
                sectionIndex = 2;
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                subState = 5;
            }
        } else
        if(subState == 5)
        {
            drawTextPage(g, startY);
            if(currentEntry > sectionEnd[sectionIndex])
            {
                sectionIndex = 153;
                currentEntry = sectionStart[sectionIndex];
                prepareList(true);
                subState = 6;
            }
        } else
        if(subState == 6)
        {
            if(drawScrollableMenu(g, startY, labelTexts[55]))
            {
                storyStep = currentScene;
                sectionIndex = 3;
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                subState = 7;
            }
        } else
        if(subState == 7)
        {
            drawTextPage(g, startY);
            if(currentEntry > sectionEnd[sectionIndex])
            {
                // animTick is kept across showScreen so the background continues from the same
                // scroll phase.
                int animTick2 = animTick;
                showScreen(1, true);
                animTick = animTick2;
                // Wipe start. difficulty2 drops by 2 per frame until it falls below 16, reaching
                // 14 after 106 frames. It then drops by 1 and reaches -1 after 15 more frames. 226
                // is beyond the 176-pixel width, so the wipe begins fully off screen.
                difficulty2 = 226;
                subState = 8;
            }
        } else
        if(subState == 8)
            if(difficulty2 <= -1)
            {
                storyStep = currentScene;
                resetGame(storyStep);
                currentScene = 3;
                showScreen(2, true);
                sectionIndex = 4;
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                // The token is set before saveGame so the save includes it.
                collectedTokens[1] = 1;
                saveGame();
                bonus++;
            } else
            if(difficulty2 < 16)
                difficulty2--;
            else
                difficulty2 -= 2;

        return;
    }

    /**
     * Hotspot map for scenes 3 to 9. Navigation runs before drawing, so the frame shows the new
     * selection and FIRE acts on it.
     */
    private static void drawStoryChoices(Graphics g)
    {
        // Key values match the Canvas game-action constants: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE
        // 8. Each direction moves to the neighbouring hotspot by screen position, and a scene with
        // no neighbour that way stays put. The key is consumed either way, so each press acts
        // once. Input is ignored while paused, but drawing goes on.
        if(!paused && currentKey == 2)
        {
            if(currentScene == 3)
                currentScene = 5;
            else
            if(currentScene == 6)
                currentScene = 8;
            else
            if(currentScene == 8)
                currentScene = 7;
            else
            if(currentScene == 4)
                currentScene = 9;
            consumeInput();
        }
        if(!paused && currentKey == 5)
        {
            if(currentScene == 5)
                currentScene = 3;
            else
            if(currentScene == 7)
                currentScene = 8;
            else
            if(currentScene == 8)
                currentScene = 6;
            else
            if(currentScene == 9)
                currentScene = 4;
            consumeInput();
        }
        if(!paused && currentKey == 1)
        {
            if(currentScene == 7)
                currentScene = 5;
            else
            if(currentScene == 8)
                currentScene = 5;
            else
            if(currentScene == 6)
                currentScene = 3;
            else
            if(currentScene == 4)
                currentScene = 6;
            else
            if(currentScene == 9)
                currentScene = 7;
            consumeInput();
        }
        if(!paused && currentKey == 6)
        {
            if(currentScene == 7)
                currentScene = 9;
            else
            if(currentScene == 8)
                currentScene = 9;
            else
            if(currentScene == 6)
                currentScene = 4;
            else
            if(currentScene == 5)
                currentScene = 7;
            else
            if(currentScene == 3)
                currentScene = 6;
            consumeInput();
        }
        drawBackground(g);
        drawTitleBar(g);
        switch(currentScene)
        {
        case 3:
            // The sprite shifts diagonally by shakeOffset, while the tooltip stays on the
            // unshifted point.
            buttonSprite.draw(g, 150 - shakeOffset, 20 + shakeOffset, 0);
            drawTooltip(g, 150, 20, labelTexts[98], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 12;
                showScreen(3, true);
                consumeInput();
                return;
            }
            break;

        case 4:
            buttonSprite.draw(g, 150 - shakeOffset, 136 + shakeOffset, 0);
            drawTooltip(g, 150, 136, labelTexts[99], true);
            if(!paused && currentKey == 8)
            {
                // On levels 6, 7, 13, 14 and so on, and also on level 0, section 58 plays instead
                // of screen 4.
                if(level % 7 == 6 || level % 7 == 0)
                {
                    sectionIndex = 58;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                } else
                {
                    currentScene = 22;
                    showScreen(4, true);
                }
                consumeInput();
                return;
            }
            break;

        case 5:
            buttonSprite.draw(g, 30 - shakeOffset, 24 + shakeOffset, 0);
            drawTooltip(g, 30, 24, labelTexts[100], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 33;
                showScreen(5, true);
                consumeInput();
                return;
            }
            break;

        case 6:
            buttonSprite.draw(g, 146 - shakeOffset, 76 + shakeOffset, 0);
            drawTooltip(g, 146, 76, labelTexts[101], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 36;
                showScreen(6, true);
                consumeInput();
                return;
            }
            break;

        case 7:
            buttonSprite.draw(g, 12 - shakeOffset, 82 + shakeOffset, 0);
            drawTooltip(g, 12, 82, labelTexts[102], true);
            if(!paused && currentKey == 8)
            {
                // Only levels divisible by 7, level 0 included, play section 5 instead of opening
                // screen 39.
                if(level % 7 == 0)
                {
                    sectionIndex = 5;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                } else
                {
                    currentScene = 39;
                    showScreen(7, true);
                }
                consumeInput();
                return;
            }
            break;

        case 8:
            buttonSprite.draw(g, 46 - shakeOffset, 80 + shakeOffset, 0);
            drawTooltip(g, 46, 80, labelTexts[103], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 43;
                showScreen(8, true);
                consumeInput();
                return;
            }
            break;

        case 9:
            buttonSprite.draw(g, 42 - shakeOffset, 144 + shakeOffset, 0);
            drawTooltip(g, 42, 144, labelTexts[104], true);
            if(!paused && currentKey == 8)
            {
                // These are reset before the branch, so every outcome, including the text-only
                // ones, leaves them in this state.
                choiceLocked = false;
                bonusCount = 0;
                extraUnlocked = false;
                bonusCounter = 30;
                if(hits < 3101)
                {
                    sectionIndex = 138;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                } else
                if(affection >= 8)
                {
                    sectionIndex = 134;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                } else
                if(hasKey)
                {
                    sectionIndex = 149 + randomInt(3);
                    // Queues section 152 for the next day rollover.
                    highScore = 152;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                } else
                {
                    energy = 0;
                    currentScene = 46;
                    for(int i = 0; i < 4; i++)
                        choiceSlots[i] = 99;

                    showScreen(9, true);
                }
                consumeInput();
            }
            break;
        }
    }

    /**
     * Hotspot map for scenes 10 to 15. Scene 15 returns to currentScreen.
     */
    private static void drawSubChoices(Graphics g)
    {
        if(!paused && currentKey == 2)
        {
            if(currentScene == 13)
                currentScene = 11;
            else
            if(currentScene == 15)
                currentScene = 13;
            else
            if(currentScene == 14)
                currentScene = 12;
            else
            if(currentScene == 10)
                currentScene = 15;
            consumeInput();
        }
        if(!paused && currentKey == 5)
        {
            if(currentScene == 13)
                currentScene = 15;
            else
            if(currentScene == 11)
                currentScene = 13;
            else
            if(currentScene == 12)
                currentScene = 14;
            else
            if(currentScene == 15)
                currentScene = 10;
            consumeInput();
        }
        if(!paused && currentKey == 1)
        {
            if(currentScene == 12)
                currentScene = 11;
            else
            if(currentScene == 14)
                currentScene = 10;
            else
            if(currentScene == 10)
                currentScene = 15;
            consumeInput();
        }
        if(!paused && currentKey == 6)
        {
            if(currentScene == 10)
                currentScene = 14;
            else
            if(currentScene == 13)
                currentScene = 12;
            else
            if(currentScene == 11)
                currentScene = 12;
            else
            if(currentScene == 15)
                currentScene = 10;
            consumeInput();
        }
        drawBackground(g);
        drawTitleBar(g);
        switch(currentScene)
        {
        case 10:
            buttonSprite.draw(g, 148 - shakeOffset, 112 + shakeOffset, 0);
            drawTooltip(g, 148, 112, labelTexts[105], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 19;
                showScreen(10, true);
                consumeInput();
                return;
            }
            break;

        case 11:
            buttonSprite.draw(g, 37 - shakeOffset, 88 + shakeOffset, 0);
            drawTooltip(g, 37, 88, labelTexts[106], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 20;
                showScreen(11, true);
                consumeInput();
                return;
            }
            break;

        case 12:
            // Frame 0 when unlocked, frame 1 otherwise, so the hotspot shows its lock state.
            buttonSprite.draw(g, 32 - shakeOffset, 140 + shakeOffset, isAchievementUnlocked(12) ? 0 : 1);
            drawTooltip(g, 32, 140, labelTexts[107], true);
            if(!paused && currentKey == 8)
            {
                if(isAchievementUnlocked(12))
                {
                    showScreen(12, true);
                } else
                {
                    sectionIndex = 177;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                }
                consumeInput();
                return;
            }
            break;

        case 13:
            buttonSprite.draw(g, 76 - shakeOffset, 86 + shakeOffset, isAchievementUnlocked(13) ? 0 : 1);
            drawTooltip(g, 76, 86, labelTexts[108], true);
            if(!paused && currentKey == 8)
            {
                if(isAchievementUnlocked(13))
                {
                    // more possible outcomes as hits grow
                    int n = 1;
                    if(hits > 501)
                        n++;
                    if(hits > 851)
                        n++;
                    if(hits > 1201)
                        n++;
                    if(hits > 1601)
                        n++;
                    // n runs from 1 to 5. For example, hits of 900 pass 501 and 851, giving n = 3.
                    // Energy is charged only here, so the locked fallback to 163 costs nothing.
                    sectionIndex = 6 + randomInt(n);
                    energy -= 10;
                } else
                {
                    sectionIndex = 163;
                }
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                showScreen(50, false);
                consumeInput();
                return;
            }
            break;

        case 14:
            buttonSprite.draw(g, 154 - shakeOffset, 158 + shakeOffset, isAchievementUnlocked(14) ? 0 : 1);
            drawTooltip(g, 154, 158, labelTexts[109], true);
            if(!paused && currentKey == 8)
            {
                if(isAchievementUnlocked(14))
                {
                    sectionIndex = 178;
                    energy -= 5;
                } else
                {
                    sectionIndex = 163;
                }
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                showScreen(50, false);
                consumeInput();
                return;
            }
            break;

        case 15:
            buttonSprite.draw(g, 116 - shakeOffset, 88 + shakeOffset, 0);
            drawTooltip(g, 116, 88, labelTexts[141], true);
            if(!paused && currentKey == 8)
            {
                currentScene = currentScreen;
                showScreen(2, true);
                consumeInput();
                return;
            }
            break;
        }
    }

    private static void drawRouteChoices(Graphics g)
    {
        if(!paused && currentKey == 2)
        {
            if(currentScene == 25)
                currentScene = 22;
            else
            if(currentScene == 24)
                currentScene = 25;
            consumeInput();
        }
        if(!paused && currentKey == 5)
        {
            if(currentScene == 22)
                currentScene = 25;
            else
            if(currentScene == 25)
                currentScene = 24;
            consumeInput();
        }
        drawBackground(g);
        drawTitleBar(g);
        switch(currentScene)
        {
        case 22:
            buttonSprite.draw(g, 56 - shakeOffset, 70 + shakeOffset, isAchievementUnlocked(22) ? 0 : 1);
            drawTooltip(g, 56, 70, labelTexts[113], true);
            if(!paused && currentKey == 8)
            {
                if(isAchievementUnlocked(22))
                {
                    // bonusB saturates at 127.
                    if(bonusB < 127)
                        bonusB++;
                    energy -= 30;
                    addScore(1);
                    sectionIndex = 135 + randomInt(3);
                } else
                {
                    sectionIndex = 163;
                }
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
                showScreen(50, false);
                consumeInput();
                return;
            }
            break;

        case 24:
            buttonSprite.draw(g, 156 - shakeOffset, 58 + shakeOffset, 0);
            drawTooltip(g, 156, 58, labelTexts[139], true);
            if(!paused && currentKey == 8)
            {
                currentScene = 25;
                showScreen(24, true);
                consumeInput();
                return;
            }
            break;

        case 25:
            buttonSprite.draw(g, 112 - shakeOffset, 62 + shakeOffset, 0);
            drawTooltip(g, 112, 62, labelTexts[141], true);
            if(!paused && currentKey == 8)
            {
                currentScene = currentScreen;
                showScreen(2, true);
                consumeInput();
                return;
            }
            break;
        }
    }

    /**
     * A vertical list in screen order 25, 23, 26, 27 (tooltip rows at y 42, 66, 90, 114). UP stops
     * at 25 and DOWN stops at 27. Only the row of the current scene is highlighted.
     */
    private static void drawDoorChoices(Graphics g)
    {
        if(!paused && currentKey == 1)
        {
            if(currentScene == 23)
                currentScene = 25;
            else
            if(currentScene == 26)
                currentScene = 23;
            else
            if(currentScene == 27)
                currentScene = 26;
            consumeInput();
        }
        if(!paused && currentKey == 6)
        {
            if(currentScene == 25)
                currentScene = 23;
            else
            if(currentScene == 23)
                currentScene = 26;
            else
            if(currentScene == 26)
                currentScene = 27;
            consumeInput();
        }
        drawBackground(g);
        drawTitleBar(g);
        drawTooltip(g, 24, 42, labelTexts[114], currentScene == 25);
        drawTooltip(g, 24, 66, labelTexts[115], currentScene == 23);
        drawTooltip(g, 24, 90, labelTexts[116], currentScene == 26);
        drawTooltip(g, 24, 114, labelTexts[140], currentScene == 27);
        switch(currentScene)
        {
        case 23:
            buttonSprite.draw(g, 32 - shakeOffset, 36 + shakeOffset, isAchievementUnlocked(23) ? 0 : 1);
            if(!paused && currentKey == 8)
            {
                // affection of 8 or more overrides the lock check, so section 134 plays even when
                // the option is unlocked. When locked, totalScore under 10 gives 164, and otherwise
                // firstReward chooses 163 over 165.
                if(!isAchievementUnlocked(23) || affection >= 8)
                {
                    if(affection >= 8)
                        sectionIndex = 134;
                    else
                    if(totalScore < 10)
                        sectionIndex = 164;
                    else
                    if(firstReward)
                        sectionIndex = 163;
                    else
                        sectionIndex = 165;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                } else
                if(hasKey)
                {
                    sectionIndex = 149 + randomInt(3);
                    highScore = 152;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                } else
                {
                    if(!altRoute)
                        sectionIndex = 26;
                    else
                        sectionIndex = pickRandomUnlockable();
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(23, true);
                }
                consumeInput();
                return;
            }
            break;

        case 25:
            buttonSprite.draw(g, 32 - shakeOffset, 12 + shakeOffset, isAchievementUnlocked(25) ? 0 : 1);
            if(!paused && currentKey == 8)
            {
                if(!isAchievementUnlocked(25) || affection >= 8)
                {
                    if(affection >= 8)
                        sectionIndex = 134;
                    else
                        sectionIndex = 163;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                } else
                if(hasKey)
                {
                    sectionIndex = 149 + randomInt(3);
                    highScore = 152;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                } else
                {
                    if(firstReward)
                        sectionIndex = 15 + randomInt(3);
                    else
                        sectionIndex = 14;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(25, true);
                    // firstReward also queues a follow-up section for the next day rollover.
                    if(firstReward)
                        highScore = 18 + randomInt(3);
                }
                consumeInput();
                return;
            }
            break;

        case 26:
            buttonSprite.draw(g, 32 - shakeOffset, 60 + shakeOffset, isAchievementUnlocked(26) ? 0 : 1);
            if(!paused && currentKey == 8)
            {
                if(isAchievementUnlocked(26))
                {
                    if(hasKey)
                    {
                        sectionIndex = 149 + randomInt(3);
                        highScore = 152;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    } else
                    {
                        // The order matters. hits under 1201 gives 21. On the level equal to
                        // progressCounter, affection and then armorB decide. Any other level gives 22.
                        // Both affection and armorB grow by one each day rollover.
                        if(hits < 1201)
                            sectionIndex = 21;
                        else
                        if(level == progressCounter)
                        {
                            if(affection > 1)
                                sectionIndex = 134;
                            else
                            if(armorB > 1)
                                sectionIndex = 133;
                            else
                                sectionIndex = 23;
                        } else
                        {
                            sectionIndex = 22;
                        }
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(26, true);
                    }
                } else
                {
                    // altRoute only changes which locked message plays.
                    if(altRoute)
                        sectionIndex = 163;
                    else
                        sectionIndex = 166;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                }
                consumeInput();
                return;
            }
            break;

        case 27:
            buttonSprite.draw(g, 32 - shakeOffset, 84 + shakeOffset, 0);
            if(!paused && currentKey == 8)
            {
                currentScene = currentScreen;
                showScreen(4, true);
                consumeInput();
                return;
            }
            break;
        }
    }

    /**
     * Day transition: 0 wipes in, 1 is the black interval where the day advances, 2 wipes out and
     * picks follow-up text, 3 shows it, and 10 returns to currentScreen.
     */
    private static void drawDayLoop(Graphics g)
    {
        switch(subState)
        {
        case 0:
            drawBackground(g);
            drawTitleBar(g);
            if(closeWipe(g))
            {
                animTick = 0;
                subState = 1;
            }
            break;

        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 220);
            // The cursor alternates frames every 4 ticks.
            cursorSprite2.draw(g, 80, 102, (animTick >> 2) % 2);
            // Energy fills by 4 per frame for display, capped at 100. It is set to exactly 100
            // when the day advances anyway.
            energy += 4;
            if(energy > 100)
                energy = 100;
            if(animTick > 23)
            {
                level++;
                majorVersion++;
                // roll the day over at the end of each month
                if(majorVersion == 32 && (minorVersion == 1 || minorVersion == 3 || minorVersion == 5 || minorVersion == 7 || minorVersion == 8 || minorVersion == 10 || minorVersion == 12) || majorVersion == 31 && (minorVersion == 4 || minorVersion == 6 || minorVersion == 9 || minorVersion == 11) || majorVersion == 29 && minorVersion == 2)
                {
                    majorVersion = 1;
                    if(++minorVersion > 12)
                        minorVersion = 1;
                }
                // level is at least 1 here, so the label index stays within 67 to 73. For example,
                // level 8 uses labelTexts[67]. The text is the label, a space, majorVersion, a
                // dot, minorVersion and a dot.
                statusText = (new StringBuffer()).append(labelTexts[67 + (level - 1) % 7]).append(" ").append(majorVersion).append(".").append(minorVersion).append(".").toString();
                energy = 100;
                affection++;
                armorB++;
                // hasKey can only be set from level 20 on, after bossDefeated, and never on the
                // progressCounter level, with one randomInt(40) == 0 roll per day. Nothing here clears
                // it.
                if(level >= 20 && bossDefeated && progressCounter != level && randomInt(40) == 0)
                    hasKey = true;
                // Only the first three cooldowns tick each day. When a positive count reaches 0 it
                // becomes -1, which marks it finished (distinct from an idle 0) so it cannot pay
                // out again. It also grants one of the matching item and queues section 131,
                // replacing any section already queued.
                for(int i = 0; i < 3; i++)
                    if(cooldowns[i] > 0)
                    {
                        cooldowns[i]--;
                        if(cooldowns[i] == 0)
                        {
                            cooldowns[i] = -1;
                            itemCounts[i]++;
                            highScore = 131;
                        }
                    }

                // cooldowns[3] does not count down; it is cleared once level passes progressCounter.
                if(cooldowns[3] > 0 && level > progressCounter)
                    cooldowns[3] = 0;
                subState = 2;
                // Saves every seventh level, after all of the day's updates, so the save holds the
                // new date and counters.
                if(level % 7 == 0)
                    saveGame();
            }
            break;

        case 2:
            drawBackground(g);
            drawTitleBar(g);
            if(openWipe(g))
            {
                // Priority order: the 1.1 date plays music 3 and section 162, then the progressCounter
                // level plays 69, then any queued section. In the first two cases highScore is
                // left untouched and stays queued for a later rollover.
                if(majorVersion == 1 && minorVersion == 1)
                {
                    playMusic(3);
                    sectionIndex = 162;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(16, true);
                    consumeInput();
                } else
                if(progressCounter == level)
                {
                    sectionIndex = 69;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    subState = 3;
                } else
                if(highScore > 0)
                {
                    sectionIndex = highScore;
                    highScore = 0;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    subState = 3;
                } else
                {
                    // Nothing to show, so it goes straight to the return home.
                    subState = 10;
                }
                consumeInput();
            }
            break;

        case 3:
            drawBackground(g);
            drawTitleBar(g);
            drawTextPage(g, 2);
            if(currentEntry > sectionEnd[sectionIndex])
                subState = 10;
            break;

        case 10:
            currentScene = currentScreen;
            showScreen(3, true);
            consumeInput();
            break;
        }
    }

    // Horizontal menu: two actions and a back option
    private static void paintActionMenu(Graphics g){
      if (!paused && currentKey==LEFT){
        // Focus moves only between scenes 20 and 22 and does not wrap; the UP and DOWN handling in
        // paintMainMenu works the same way over 18 to 20.
        if (currentScene==21) currentScene=20;
        else if (currentScene==22) currentScene=21;
        consumeInput();
      }
      if (!paused && currentKey==RIGHT){
        if (currentScene==20) currentScene=21;
        else if (currentScene==21) currentScene=22;
        consumeInput();
      }

      drawBackground(g);

      switch (currentScene){
        case 20:
          // Frame 0 marks an unlocked action and frame 1 a locked one; locked actions only show
          // section 163.
          buttonSprite.draw(g,46-shakeOffset,72+shakeOffset,isAchievementUnlocked(20)?0:1);
          drawTooltip(g,46,72,labelTexts[129],true);
          if (!paused && currentKey==FIRE){
            if (isAchievementUnlocked(20)){
              affection=0;
              energy-=10;
              sectionIndex=170;
            } else sectionIndex=163;

            currentEntry=sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
            showScreen(50,false);
            consumeInput(); return;
          }
        break;
        case 21:
          buttonSprite.draw(g,114-shakeOffset,72+shakeOffset,isAchievementUnlocked(21)?0:1);
          drawTooltip(g,114,72,labelTexts[130],true);
          if (!paused && currentKey==FIRE){
            if (isAchievementUnlocked(21)){
              armorB=0;
              energy-=5;
              sectionIndex=171;
            } else sectionIndex=163;

            currentEntry=sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
            showScreen(50,false);
            consumeInput(); return;
          }
        break;
        case 22:
          buttonSprite.draw(g,168-shakeOffset,72+shakeOffset,0);
          drawTooltip(g,168,72,labelTexts[140],true);
          if (!paused && currentKey==FIRE){
            currentScene=currentScreen;
            showScreen(3,true);
            consumeInput();
          }
        break;
        default:
        break;
      }
    }

    private static void paintMainMenu(Graphics g){
      if (!paused && currentKey==UP){
        if (currentScene==19) currentScene=18;
        else if (currentScene==20) currentScene=19;
        consumeInput();
      }
      if (!paused && currentKey==DOWN){
        if (currentScene==18) currentScene=19;
        else if (currentScene==19) currentScene=20;
        consumeInput();
      }

      drawBackground(g);
      drawTitleBar(g);

      drawTooltip(g,24,42,labelTexts[127],currentScene==18);
      drawTooltip(g,24,74,labelTexts[128],currentScene==19);
      drawTooltip(g,24,106,labelTexts[140],currentScene==20);

      switch (currentScene){
        case 18:
          buttonSprite.draw(g,32-shakeOffset,12+shakeOffset,isAchievementUnlocked(18)?0:1);
          if (!paused && currentKey==FIRE){
            if (isAchievementUnlocked(18)){
              // When randomInt(2) returns 0, section 11 follows whatever hasKey is; the 40 energy
              // cost applies to every unlocked path.
              if (randomInt(2)==0) sectionIndex=11;
              else if (hasKey){ sectionIndex=13; bonusUnlocked=true; }
              else sectionIndex=12;
              energy-=40;
            } else if (!bossDefeated) sectionIndex=168;
            else sectionIndex=163;

            currentEntry=sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
            showScreen(50,false);
            consumeInput(); return;
          }
        break;
        case 19:
          buttonSprite.draw(g,32-shakeOffset,44+shakeOffset,isAchievementUnlocked(19)?0:1);
          if (!paused && currentKey==FIRE){
            if (isAchievementUnlocked(19)){
              currentScene=0;
              currentEntry=0;
              defaultUrl="http://"; wrapText(" "); showScreen(19,true);
            } else {
              sectionIndex=163;
              currentEntry=sectionStart[sectionIndex];
              wrapText(scriptLines[currentEntry]);
              showScreen(50,false);
            }
            consumeInput(); return;
          }
        break;
        case 20:
          buttonSprite.draw(g,32-shakeOffset,76+shakeOffset,0);
          if (!paused && currentKey==FIRE){
            currentScene=currentScreen;
            showScreen(3,true);
            consumeInput();
          }
        break;
        default:
        break;
      }
    }

    private static void updateTimedDialog(Graphics g){
      drawBackground(g);
      drawTextPage(g,2);
      if (currentEntry>sectionEnd[sectionIndex]){
        // The first completion gives a flat 5.
        if (!firstReward){
          addScore(5);
          firstReward=true;
        } else {
          // Score grows with itemCounts[3] and shrinks by an eighth of affection+armorB, never
          // below 1: itemCounts[3]=2 with a sum of 20 gives 3+4-2 = 5.
          int score=3+itemCounts[3]*2-((affection+armorB)>>3);
          if (score<1) score=1;
          addScore(score);
        }

        energy-=10;

        currentScene=currentScreen;
        showScreen(24,true);
      }
    }

    private static void updateSequence(Graphics g){
      drawBackground(g);
      switch (subState){
        case 0:
          drawTextPage(g,2);
          if (currentEntry>sectionEnd[sectionIndex]){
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
            // Sections 133 and 134 end with no energy cost and no follow-up text.
            if (sectionIndex!=133 && sectionIndex!=134){
              energy-=60;

              // Section 24 follows only when randomInt(10) returns 0; section 25 is the usual
              // branch.
              if (randomInt(10)==0) sectionIndex=24; else sectionIndex=25;

              cooldowns[3]=0;

              currentEntry=sectionStart[sectionIndex];
              wrapText(scriptLines[currentEntry]);
              subState=1;
              return;
            }
            subState=10;
            return;
          }
        break;
        case 1:
          drawTextPage(g,2);
          if (currentEntry>sectionEnd[sectionIndex]){
            if (sectionIndex==25){
              choiceLocked=false;
              bonusCount=0;
              extraUnlocked=false;
              visitCount=0;
              talkCount=0;
              bonusTaken=false;
              bonusCounter=0;

              // Section 25 resets the session state and fills all four choiceSlots slots with 99 before
              // screen 15.
              currentScene=27;

              for (int i=0; i<4; i++)
                choiceSlots[i]=99;
              showScreen(15,true);
              return;
            }
            subState=10;
            addScore(itemCounts[3]*20);
            return;
          }
        break;
        case 10:
          // Substate 10 is handled on a later frame, after the final text page has been shown.
          currentScene=currentScreen;
          showScreen(24,true);
        break;
        default:
        break;
      }
    }

    private static void updateEvent(Graphics g){
      drawBackground(g);
      drawTextPage(g,2);
      if (currentEntry>sectionEnd[sectionIndex]){
        // Every completion costs 25 energy and 10 totalScore, whichever section ran.
        energy-=25;
        totalScore-=10;

        int score;
        if (sectionIndex==26){
          score=5;
        } else {
          if (sectionIndex==28) bossDefeated=true;
          // Same form with larger weights: itemCounts[3]=1 with a sum of 16 gives 10+5-2 = 13, with a
          // floor of 1.
          score=10+itemCounts[3]*5-((affection+armorB)>>3);
          if (score<1) score=1;
        }
        addScore(score);

        // The first completion only returns. Later ones check achievement 27 before going on to
        // scene 7.
        if (!altRoute){
          altRoute=true;
          currentScene=currentScreen;
          showScreen(24,true);
          return;
        }
        if (!isAchievementUnlocked(27)){
          sectionIndex=70;
          currentEntry=sectionStart[sectionIndex];
          wrapText(scriptLines[currentEntry]);
          showScreen(50,false);
          currentScene=23;
          previousScreen=24;
          return;
        }
        currentScene=7;
        showScreen(27,false);
      }
    }

    // Item selection bar; slot 7 is the back entry, item 3 is never selectable
    private static void paintItemMenu(Graphics g){
      drawBackground(g);
      if (!paused && currentKey==RIGHT){
        currentScene++;
        if (currentScene>7) currentScene=0;
        int col=0;
        // The scan wraps from 7 to 0 and skips item 3 and empty items; it always ends because slot
        // 7 stops it.
        while (currentScene!=7 && (itemCounts[currentScene]==0 || currentScene==3)){
          currentScene++;
          if (currentScene>7) currentScene=0;
        }
        consumeInput();
      }
      if (!paused && currentKey==LEFT){
        currentScene--;
        if (currentScene<0) currentScene=7;
        while (currentScene!=7 && (itemCounts[currentScene]==0 || currentScene==3)){
          currentScene--;
          if (currentScene<0) currentScene=7;
        }
        consumeInput();
      }

      drawTooltip(g,1,18,labelTexts[34],false);

      int col=0;
      for (int i=0; i<=6; i++){
        if (itemCounts[i]>0 && i!=3){
          if (itemCounts[i]>1) cursorSprite.draw(g,3+col*26,23,i);
          cursorSprite.draw(g,2+col*26,24,i);
          if (currentScene==i){
            buttonSprite.draw(g,8+col*26-shakeOffset,10+shakeOffset,0);
            drawTooltip(g,col*26,58,labelTexts[91+i],false);
          }
          col++;
        }
      }
      // The back entry takes the column after the last visible item, so its position depends on
      // how many items are held.
      cursorSprite.draw(g,2+col*26,24,3);
      if (currentScene==7){
        buttonSprite.draw(g,8+col*26-shakeOffset,10+shakeOffset,0);
        drawTooltip(g,col*26,58,labelTexts[4],false);
      }

      if (previousScreen==23){
        if (!paused && currentKey==FIRE && currentScene==7){
          consumeInput();
          currentScene=23;
          showScreen(24,true);
        }
        if (!paused && currentKey==FIRE && currentScene!=7){
          // The item is used up before its score is added, and section 67 or 68 follows.
          itemCounts[currentScene]--;
          consumeInput();
          addScore(baseCosts[currentScene]);
          sectionIndex=67+randomInt(2);
          currentEntry=sectionStart[sectionIndex];
          wrapText(scriptLines[currentEntry]);
          showScreen(50,false);
          previousScreen=24;
          currentScene=23;
          return;
        }
      } else if (previousScreen==15){
        if (!paused && currentKey==FIRE && currentScene==7){
          consumeInput();
          currentScene=27;
          showScreen(15,true);
        }
        if (!paused && currentKey==FIRE && currentScene!=7){
          consumeInput();
          if (currentScene>=0 && currentScene<=2){
            // Only one item per session can take effect; later tries get section 73 and keep the
            // item.
            if (choiceLocked){
              sectionIndex=73;
            } else {
              // Items 0 to 2 raise bonusCounter by a quarter of their value: 40, 60 and 80 give 10, 15 and
              // 20. Mood is capped at 100.
              bonusCounter+=baseCosts[currentScene]>>2;
              if (bonusCounter>100) bonusCounter=100;
              choiceLocked=true;
              itemCounts[currentScene]--;
              sectionIndex=71;
            }
          } else {
            // Any other item lowers bonusCounter by 5, floored at 0, and is not used up.
            bonusCounter-=5;
            if (bonusCounter<0) bonusCounter=0;
            sectionIndex=72;
          }
          currentEntry=sectionStart[sectionIndex];
          wrapText(scriptLines[currentEntry]);
          showScreen(49,false);
          previousScreen=15;
          currentScene=27;
          return;
        }
      } else if (previousScreen==9){
        if (!paused && currentKey==FIRE && currentScene==7){
          consumeInput();
          currentScene=27;
          showScreen(9,true);
        }
        if (!paused && currentKey==FIRE && currentScene!=7){
          consumeInput();
          if (currentScene>=0 && currentScene<=2){
            if (choiceLocked){
              sectionIndex=73;
            } else {
              // On this path items 0 to 2 give a flat 10 instead of a quarter of their value, and
              // other items cost 10 bonusCounter.
              bonusCounter+=10;
              if (bonusCounter>100) bonusCounter=100;
              choiceLocked=true;
              itemCounts[currentScene]--;
              sectionIndex=71;
            }
          } else {
            bonusCounter-=10;
            if (bonusCounter<0) bonusCounter=0;
            sectionIndex=72;
          }
          currentEntry=sectionStart[sectionIndex];
          wrapText(scriptLines[currentEntry]);
          showScreen(49,false);
          previousScreen=9;
          currentScene=27;
        }
      }
    }

    // Browser screen: address bar, bookmark list, scrollable page text and ordering
    private static void paintBrowser(Graphics g){
      if (dirty){
        if (!paused && currentKey==UP && tickCounter>0){
          tickCounter--;
          consumeInput();
        }
        // DOWN only advances onto a non-zero slot and never past index 4, so tickCounter always
        // points at a row the loop below draws.
        if (!paused && currentKey==DOWN && tickCounter<4 && collectedTokens[70+tickCounter+1]!=0){
          tickCounter++;
          consumeInput();
        }
      } else {
        if (!paused && currentKey==UP && scrollOffset>0){
          scrollOffset--;
          needsRedraw=true;
          consumeInput();
        }
        // scrollOffset never exceeds lineCount-10, which keeps i+scrollOffset below lineCount
        // while at most ten lines are visible.
        if (!paused && currentKey==DOWN && scrollOffset<lineCount-10){
          scrollOffset++;
          needsRedraw=true;
          consumeInput();
        }
      }

      // left soft key leaves the page unless an order is pending
      if (!paused && !dirty && (subState<2 || subState>5) && lastKey==-6){
        subState=10;
        consumeInput();
      }
      if (!paused && dirty && lastKey==-6){
        dirty=false;
        consumeInput();
      }

      switch (subState){
        case 2:
        case 3:
        case 4:
          if (!dirty && !paused && lastKey==-6){
            // Substates 2, 3 and 4 map to costsA[0..2] and cooldowns[0..2]; a paid order is set to 2
            // plus randomInt(2), and stays non-zero until something else clears it.
            if (totalScore>=costsA[subState-2]){
              totalScore-=costsA[subState-2];
              cooldowns[subState-2]=2+randomInt(2);
              wrapText(labelTexts[28]);
            } else {
              wrapText(labelTexts[30]);
            }
            consumeInput();
            subState=1;
          }
        break;
        case 5:
          if (!dirty && !paused && lastKey==-6){
            consumeInput();
            subState=1;
            // itemCounts[3] must stay within 0..4 here, because it indexes costsB and picks
            // labelTexts[23+itemCounts[3]].
            if (totalScore>=costsB[itemCounts[3]]){
              totalScore-=costsB[itemCounts[3]];
              cooldowns[3]=1;
              wrapText(labelTexts[28]);
              // This break leaves the switch, so progressCounter is cleared only when the upgrade
              // cannot be paid for.
              break;
            }
            progressCounter=0;
            wrapText(labelTexts[30]);
          }
        break;
        case 10:
          // Each exit through subState 10 costs 15 energy before returning to currentScreen.
          energy-=15;
          currentScene=currentScreen;
          showScreen(10,true);
        break;
        default:
        break;
      }

      drawBackground(g);
      g.setColor(255,255,255);
      g.fillRect(3,16,169,17);

      if (!paused && !dirty && currentKey==FIRE){
        consumeInput();
        // With no saved bookmark in slot 71 the address form opens at once; otherwise the list
        // opens with row 0 selected.
        if (collectedTokens[71]==0){
          // Music and the thread are stopped before the form replaces this canvas on the display.
          stopMusic();
          stopThread();
          Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(form);
        } else {
          dirty=true;
          tickCounter=0;
        }
      }
      if (!paused && dirty && currentKey==FIRE){
        dirty=false;
        consumeInput();
        if (tickCounter==0){
          stopMusic();
          stopThread();
          Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(form);
        } else {
          String text="";
          if (collectedTokens[70+tickCounter]==1){
            String site=labelTexts[12];
            if (cooldowns[0]>0){
              text=site+" "+labelTexts[28];
              subState=1;
            } else {
              text=site+" "+labelTexts[13];
              currentScene=2;
              subState=2;
            }
          } else if (collectedTokens[70+tickCounter]==2){
            String site=labelTexts[15];
            if (cooldowns[1]>0){
              text=site+" "+labelTexts[28];
              subState=1;
            } else {
              text=site+" "+labelTexts[16];
              currentScene=2;
              subState=3;
            }
          } else if (collectedTokens[70+tickCounter]==3){
            String site=labelTexts[18];
            if (cooldowns[2]>0){
              text=site+" "+labelTexts[28];
              subState=1;
            } else {
              text=site+" "+labelTexts[19];
              currentScene=2;
              subState=4;
            }
          } else if (collectedTokens[70+tickCounter]==4){
            String site=labelTexts[21];
            if (cooldowns[3]>0){
              text=site+" "+labelTexts[23+itemCounts[3]]+". "+labelTexts[29];
              subState=1;
            } else {
              // delivery a week ahead, moved off the weekend
              progressCounter=level+7;
              if (level%7==6) progressCounter--;
              else if (level%7==0) progressCounter-=2;
              text=site+" "+labelTexts[23+itemCounts[3]]+". "+labelTexts[22];
              currentScene=2;
              subState=5;
            }
          }
          wrapText(text);
        }
      }

      // The page text is drawn into backBuffer only when needsRedraw is set, which scrolling does;
      // other frames reuse the cached image.
      if (needsRedraw){
        clearScreen();
        graphicsContext.setColor(0,0,0);
        for (int i=0; i<cash; i++)
          graphicsContext.drawString(menuItems[i+scrollOffset],1,i*16,0);
        if (lineCount>10){
          graphicsContext.setColor(192,192,255);
          graphicsContext.fillRect(167,0,3,160);
          graphicsContext.setColor(64,64,255);
          // The thumb starts at scrollOffset*scrollStep and is ten steps tall plus
          // experience.
          graphicsContext.fillRect(167,scrollOffset*scrollStep,3,10*scrollStep+experience);
        }
        needsRedraw=false;
      }

      g.drawImage(backBuffer,3,38,0);
      g.setColor(0,0,0);
      g.drawRect(3,16,169,17);

      if (dirty){
        int i;
        // && binds tighter than ||, so row 0 (the typed-address entry) is always drawn even when
        // collectedTokens[70] is 0; later rows stop at the first zero slot, and at most five rows appear.
        for (i=0; i<5 && collectedTokens[70+i]!=0 || i==0; i++){
          if (i==tickCounter) g.setColor(196,196,196);
          else g.setColor(255,255,255);
          g.fillRect(3,17+i*16,169,17);
          g.setColor(0,0,0);
          if (i==0) g.drawString("http://",6,17+i*16,0);
          else if (collectedTokens[70+i]==1) g.drawString(labelTexts[11],6,17+i*16,0);
          else if (collectedTokens[70+i]==2) g.drawString(labelTexts[14],6,17+i*16,0);
          else if (collectedTokens[70+i]==3) g.drawString(labelTexts[17],6,17+i*16,0);
          else if (collectedTokens[70+i]==4) g.drawString(labelTexts[20],6,17+i*16,0);
        }
        // i leaves the loop as the number of rows drawn, so the frame fits the list: three rows
        // give a height of 1+3*16 = 49.
        g.drawRect(3,16,169,1+i*16);
      } else {
        // The address text alternates between black and grey, two ticks each.
        if (animTick%4<2) g.setColor(0,0,0); else g.setColor(160,160,160);
        g.drawString(defaultUrl,6,17,0);
      }

      g.setColor(0,0,0);
      // While an order awaits confirmation, the soft key labels change and the method returns
      // before the default back label is drawn.
      if (!dirty && subState>=2 && subState<=5){
        // right soft key cancels the pending order
        if (!paused && lastKey==-7){
          consumeInput();
          progressCounter=0;
          currentScene=0;
          subState=1;
          wrapText(labelTexts[31]);
        }
        g.drawString(labelTexts[32],2,203,0);
        g.drawString(labelTexts[33],175-smallFont.stringWidth(labelTexts[33]),203,0);
        return;
      }
      g.drawString(labelTexts[4],2,203,0);
    }

    /**
     * Shop screen laid out as a 2x2 grid: 33 top left, 34 top right, 36 bottom left, 35 bottom
     * right; arrows never wrap. Input is read before drawing, so the cursor moves in the same
     * frame. Selection must hold 33-36 here, since any other value draws no cursor.
     */
    private static void updateShopMenu(Graphics graphics) {
        if (!paused && currentKey == LEFT) {
            if (currentScene == 34) {
                currentScene = 33;
            } else if (currentScene == 35) {
                currentScene = 36;
            }
            consumeInput();
        }
        if (!paused && currentKey == RIGHT) {
            if (currentScene == 33) {
                currentScene = 34;
            } else if (currentScene == 36) {
                currentScene = 35;
            }
            consumeInput();
        }
        if (!paused && currentKey == UP) {
            if (currentScene == 36) {
                currentScene = 33;
            } else if (currentScene == 35) {
                currentScene = 34;
            }
            consumeInput();
        }
        if (!paused && currentKey == DOWN) {
            if (currentScene == 34) {
                currentScene = 35;
            } else if (currentScene == 33) {
                currentScene = 36;
            }
            consumeInput();
        }
        drawBackground(graphics);
        drawTitleBar(graphics);
        switch (currentScene) {
            case 33:
                buttonSprite.draw(graphics, 14 - shakeOffset, 84 + shakeOffset, isAchievementUnlocked(33) ? 0 : 1);
                drawTooltip(graphics, 14, 84, labelTexts[110], true);
                // Each choice returns after switching to dialog screen 50, so nothing more of this
                // screen is drawn. Prices pair with counters: 15 to slot 4, 20 to slot 5, 10 to
                // slot 6. Dialog 164 is the refusal.
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(33)) {
                        totalScore -= 15;
                        itemCounts[4]++;
                        sectionIndex = 50;
                    } else {
                        sectionIndex = 164;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 34:
                buttonSprite.draw(graphics, 132 - shakeOffset, 66 + shakeOffset, isAchievementUnlocked(34) ? 0 : 1);
                drawTooltip(graphics, 132, 66, labelTexts[111], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(34)) {
                        totalScore -= 20;
                        itemCounts[5]++;
                        sectionIndex = 51;
                    } else {
                        sectionIndex = 164;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 35:
                buttonSprite.draw(graphics, 146 - shakeOffset, 148 + shakeOffset, isAchievementUnlocked(35) ? 0 : 1);
                drawTooltip(graphics, 146, 148, labelTexts[112], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(35)) {
                        totalScore -= 10;
                        itemCounts[6]++;
                        sectionIndex = 52;
                    } else {
                        sectionIndex = 164;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 36:
                buttonSprite.draw(graphics, 4 - shakeOffset, 174 + shakeOffset, 0);
                drawTooltip(graphics, 4, 174, labelTexts[141], true);
                if (!paused && currentKey == FIRE) {
                    // Restoring currentScreen makes the next screen open on its default entry.
                    currentScene = currentScreen;
                    showScreen(2, true);
                    consumeInput();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Study screen row, left to right: 45, 46, 43, 44, with no wrap. Selection values overlap with
     * other menus (36 is also a training entry), so currentScene must be set for this screen before
     * it is entered.
     */
    private static void updateStudyMenu(Graphics graphics) {
        if (!paused && currentKey == LEFT) {
            if (currentScene == 44) {
                currentScene = 43;
            } else if (currentScene == 43) {
                currentScene = 46;
            } else if (currentScene == 46) {
                currentScene = 45;
            }
            consumeInput();
        }
        if (!paused && currentKey == RIGHT) {
            if (currentScene == 45) {
                currentScene = 46;
            } else if (currentScene == 46) {
                currentScene = 43;
            } else if (currentScene == 43) {
                currentScene = 44;
            }
            consumeInput();
        }
        drawBackground(graphics);
        drawTitleBar(graphics);
        switch (currentScene) {
            case 43:
                buttonSprite.draw(graphics, 128 - shakeOffset, 88 + shakeOffset, isAchievementUnlocked(43) ? 0 : 1);
                drawTooltip(graphics, 128, 88, labelTexts[117], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(43)) {
                        sectionIndex = 53;
                        totalScore -= 5;
                        energy -= 20;
                        // Knowledge is never raised past 127 here.
                        if (bonusA < 127) {
                            bonusA++;
                        }
                        addScore(1);
                    } else if (totalScore < 5) {
                        sectionIndex = 164;
                    } else {
                        sectionIndex = 163;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 44:
                buttonSprite.draw(graphics, 164 - shakeOffset, 88 + shakeOffset, isAchievementUnlocked(44) ? 0 : 1);
                drawTooltip(graphics, 164, 88, labelTexts[118], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(44)) {
                        sectionIndex = 54;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        // Unlike the other options, this one opens its own screen 44 with dialog
                        // 54 instead of the shared dialog screen 50.
                        showScreen(44, true);
                    } else {
                        // This option's price threshold is 10.
                        if (totalScore < 10) {
                            sectionIndex = 164;
                        } else {
                            sectionIndex = 163;
                        }
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 45:
                buttonSprite.draw(graphics, 28 - shakeOffset, 84 + shakeOffset, isAchievementUnlocked(45) ? 0 : 1);
                drawTooltip(graphics, 28, 84, labelTexts[119], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(45)) {
                        // Dialog 56 adds 15, a net gain of 10 after the 5 paid.
                        sectionIndex = 56 + randomInt(2);
                        totalScore -= 5;
                        energy -= 25;
                        addScore(1);
                        if (sectionIndex == 56) {
                            totalScore += 15;
                        }
                    } else if (totalScore < 5) {
                        sectionIndex = 164;
                    } else {
                        sectionIndex = 163;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 46:
                buttonSprite.draw(graphics, 104 - shakeOffset, 86 + shakeOffset, 0);
                drawTooltip(graphics, 104, 86, labelTexts[141], true);
                if (!paused && currentKey == FIRE) {
                    currentScene = currentScreen;
                    showScreen(2, true);
                    consumeInput();
                }
                break;
            default:
                break;
        }
    }

    private static void updateGambleEvent(Graphics graphics) {
        drawBackground(graphics);
        switch (subState) {
            case 0:
                drawTextPage(graphics, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    // On this branch the gamble settles at once: it costs 10 totalScore and 20 energy,
                    // adds 3 bonusA capped at 127 and advances two hours.
                    if (randomInt(2) == 0) {
                        totalScore -= 10;
                        energy -= 20;
                        bonusA += 3;
                        if (bonusA > 127) {
                            bonusA = 127;
                        }
                        addScore(2);
                        currentScene = currentScreen;
                        showScreen(8, true);
                        return;
                    }
                    sectionIndex = 55;
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawTextPage(graphics, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    // The losing branch costs 10 more totalScore and empties energy. After switching to
                    // screen 3 and then 12, it resets the clock to 17, the value difficulty2 starts with.
                    totalScore -= 10;
                    energy = 0;
                    showScreen(3, false);
                    showScreen(12, true);
                    animTick = 0;
                    subState = 1;
                    difficulty2 = 17;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Training screen: row 38, 36, 37 left to right, with exit 39 below them. DOWN from any row
     * entry reaches 39, and UP from 39 returns to 36.
     */
    private static void updateTrainingMenu(Graphics graphics) {
        if (!paused && currentKey == LEFT) {
            if (currentScene == 37) {
                currentScene = 36;
            } else if (currentScene == 36) {
                currentScene = 38;
            }
            consumeInput();
        }
        if (!paused && currentKey == RIGHT) {
            if (currentScene == 38) {
                currentScene = 36;
            } else if (currentScene == 36) {
                currentScene = 37;
            }
            consumeInput();
        }
        if (!paused && currentKey == UP) {
            if (currentScene == 39) {
                currentScene = 36;
            }
            consumeInput();
        }
        if (!paused && currentKey == DOWN) {
            if (currentScene == 38) {
                currentScene = 39;
            } else if (currentScene == 36) {
                currentScene = 39;
            } else if (currentScene == 37) {
                currentScene = 39;
            }
            consumeInput();
        }
        drawBackground(graphics);
        drawTitleBar(graphics);
        switch (currentScene) {
            case 36:
                buttonSprite.draw(graphics, 118 - shakeOffset, 104 + shakeOffset, isAchievementUnlocked(36) ? 0 : 1);
                drawTooltip(graphics, 118, 104, labelTexts[120], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(36)) {
                        energy -= 25;
                        totalScore -= 10;
                        // Stamina is never raised past 127 here.
                        if (attackValue < 127) {
                            attackValue++;
                        }
                        addScore(1);
                        sectionIndex = 59;
                    } else if (totalScore < 10) {
                        sectionIndex = 164;
                    } else {
                        sectionIndex = 163;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 37:
                buttonSprite.draw(graphics, 160 - shakeOffset, 114 + shakeOffset, isAchievementUnlocked(37) ? 0 : 1);
                drawTooltip(graphics, 160, 114, labelTexts[121], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(37)) {
                        energy -= 10;
                        sectionIndex = 60;
                    } else {
                        sectionIndex = 163;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(50, false);
                    consumeInput();
                    return;
                }
                break;
            case 38:
                buttonSprite.draw(graphics, 56 - shakeOffset, 92 + shakeOffset, isAchievementUnlocked(38) ? 0 : 1);
                drawTooltip(graphics, 56, 92, labelTexts[122], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(38)) {
                        sectionIndex = 61;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(38, true);
                    } else {
                        // Refusal shows 167 when no item is available and 163 otherwise.
                        if (!bonusUnlocked) {
                            sectionIndex = 167;
                        } else {
                            sectionIndex = 163;
                        }
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 39:
                buttonSprite.draw(graphics, 78 - shakeOffset, 180 + shakeOffset, 0);
                drawTooltip(graphics, 78, 180, labelTexts[141], true);
                if (!paused && currentKey == FIRE) {
                    currentScene = currentScreen;
                    showScreen(2, true);
                    consumeInput();
                }
                break;
            default:
                break;
        }
    }

    private static void updateLossEvent(Graphics graphics) {
        drawBackground(graphics);
        switch (subState) {
            case 0:
                drawTextPage(graphics, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    // higher attackValue lowers the chance of losing the items
                    if (attackValue > 119 || randomInt(60 - (attackValue >> 1)) < 10) {
                        sectionIndex = 62;
                        hasKey = false;
                        bonusUnlocked = false;
                    } else {
                        sectionIndex = 63;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawTextPage(graphics, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    // This energy cost applies whichever outcome was drawn.
                    energy -= 50;
                    currentScene = currentScreen;
                    showScreen(6, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Job screen with 43 as exit. Moves form no simple grid; for example LEFT from 40 and from 42
     * both reach 43.
     */
    private static void updateJobMenu(Graphics graphics) {
        if (!paused && currentKey == LEFT) {
            if (currentScene == 41) {
                currentScene = 40;
            } else if (currentScene == 39) {
                currentScene = 42;
            } else if (currentScene == 40) {
                currentScene = 43;
            } else if (currentScene == 42) {
                currentScene = 43;
            }
            consumeInput();
        }
        if (!paused && currentKey == RIGHT) {
            if (currentScene == 43) {
                currentScene = 40;
            } else if (currentScene == 40) {
                currentScene = 41;
            } else if (currentScene == 42) {
                currentScene = 39;
            }
            consumeInput();
        }
        if (!paused && currentKey == UP) {
            if (currentScene == 43) {
                currentScene = 40;
            } else if (currentScene == 42) {
                currentScene = 40;
            } else if (currentScene == 39) {
                currentScene = 41;
            }
            consumeInput();
        }
        if (!paused && currentKey == DOWN) {
            if (currentScene == 43) {
                currentScene = 42;
            } else if (currentScene == 41) {
                currentScene = 39;
            } else if (currentScene == 40) {
                currentScene = 42;
            }
            consumeInput();
        }
        drawBackground(graphics);
        drawTitleBar(graphics);
        switch (currentScene) {
            case 39:
                buttonSprite.draw(graphics, 136 - shakeOffset, 132 + shakeOffset, isAchievementUnlocked(39) ? 0 : 1);
                drawTooltip(graphics, 136, 132, labelTexts[123], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(39)) {
                        // The screen is changed before the intro dialog is set and the job's start
                        // routine runs, which resets the mini-game state for it.
                        showScreen(39, true);
                        sectionIndex = 174;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        startKidsJob();
                    } else {
                        sectionIndex = 163;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 40:
                buttonSprite.draw(graphics, 68 - shakeOffset, 64 + shakeOffset, isAchievementUnlocked(40) ? 0 : 1);
                drawTooltip(graphics, 68, 64, labelTexts[124], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(40)) {
                        showScreen(40, true);
                        sectionIndex = 175;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        startCoinJob();
                    } else {
                        sectionIndex = 163;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 41:
                buttonSprite.draw(graphics, 124 - shakeOffset, 64 + shakeOffset, isAchievementUnlocked(41) ? 0 : 1);
                drawTooltip(graphics, 124, 64, labelTexts[125], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(41)) {
                        showScreen(41, true);
                        sectionIndex = 176;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        resetRound();
                    } else {
                        sectionIndex = 163;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 42:
                buttonSprite.draw(graphics, 64 - shakeOffset, 124 + shakeOffset, isAchievementUnlocked(42) ? 0 : 1);
                drawTooltip(graphics, 64, 124, labelTexts[126], true);
                if (!paused && currentKey == FIRE) {
                    if (isAchievementUnlocked(42)) {
                        sectionIndex = 64;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(42, true);
                    } else {
                        if (!bonusUnlocked) {
                            sectionIndex = 167;
                        } else {
                            sectionIndex = 163;
                        }
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(50, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 43:
                buttonSprite.draw(graphics, 26 - shakeOffset, 90 + shakeOffset, 0);
                drawTooltip(graphics, 26, 90, labelTexts[141], true);
                if (!paused && currentKey == FIRE) {
                    currentScene = currentScreen;
                    showScreen(2, true);
                    consumeInput();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the number-picking job. Rounds of 100 marks it as not started until FIRE is pressed
     * on the prompt.
     */
    private static void startKidsJob() {
        stopMusic();
        fadeStep = 3;
        nextScreen = 100;
        // A higher bonusB shortens each round: bonusB 0 gives 12 ticks and bonusB 100 gives 800 / 80
        // = 10. Integer division hides small changes, so bonusB 10 still gives 980 / 80 = 12.
        spinInterval = (1000 - bonusB * 2) / 80;
        spinDelay = spinInterval + 6;
        fadeLevel = spinInterval - 5;
        cooldowns2[0] = -1;
        cooldowns2[1] = -1;
        cooldowns2[2] = -1;
        mediumSprites = null;
        sideSpriteA = null;
        coinSprite = null;
        characterImage = null;
        extraSprite = null;
        bossSprites = null;
        // Every mini-game image reference is dropped before System.gc, so the previous game's
        // images can be reclaimed before the new ones load. Old and new sets then need not be held
        // at once.
        System.gc();
        sideSpriteA = new Sprite("/deti.png", 32, 60);
        mediumSprites = new Sprite("/1.png", 25, 30);
    }

    /**
     * One tick of the kids job. It draws the scene, ends a round on key 1-3 or on timeout, and
     * pays out when the closing dialog ends.
     */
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
        if (nextScreen == 100) {
            graphics.setColor(0, 0, 0);
            if (currentEntry < sectionStart[sectionIndex] || currentEntry > sectionEnd[sectionIndex]) {
                // Shift binds looser than subtraction, so this is (176 - width) / 2, which centres
                // the label on the 176-pixel screen.
                graphics.drawString(labelTexts[82], 176 - smallFont.stringWidth(labelTexts[82]) >> 1, 39, 0);
                if (!paused && currentKey == FIRE) {
                    // This replaces the 100 sentinel and starts play. Higher bonusB adds rounds,
                    // e.g. bonusB 30 gives 10 + 5 = 15.
                    nextScreen = 10 + bonusB / 6;
                    cooldowns2[0] = randomInt(3);
                    cooldowns2[1] = randomInt(2);
                    if (cooldowns2[1] == cooldowns2[0]) {
                        cooldowns2[1] = 2;
                    }
                }
            }
        } else if (nextScreen > 0) {
            if (spinDelay == 0 || !paused && (lastKey == KEY_NUM1 || lastKey == KEY_NUM2 || lastKey == KEY_NUM3)) {
                nextScreen--;
                // With a nonzero timer this is reached only after an unlocked press of 1, 2 or 3.
                // It counts as a hit exactly when key 1, 2 or 3 matches target 0, 1 or 2. A
                // timeout always counts as a miss.
                if (spinDelay != 0 && (paused || lastKey != KEY_NUM1 || cooldowns2[0] == 0)
                        && (paused || lastKey != KEY_NUM2 || cooldowns2[0] == 1)
                        && (paused || lastKey != KEY_NUM3 || cooldowns2[0] == 2)) {
                    playMusic(0);
                    cooldowns2[2] = cooldowns2[0];
                } else {
                    playMusic(1);
                    fadeStep--;
                    if (fadeStep == 0) {
                        nextScreen = 0;
                    }
                    cooldowns2[2] = -1;
                }
                // The shown next target becomes the current one and a new next target is drawn. A
                // draw equal to the new current target is replaced by 2.
                cooldowns2[0] = cooldowns2[1];
                cooldowns2[1] = randomInt(2);
                if (cooldowns2[1] == cooldowns2[0]) {
                    cooldowns2[1] = 2;
                }
                // The timer is reset before the decrement below, so each later round lasts
                // spinInterval ticks. The first round gets six extra ticks because
                // startKidsJob starts the timer at interval + 6.
                spinDelay = spinInterval;
                consumeInput();
            }
            spinDelay--;
            // Runs once per game. Rounds then stays 0, so neither this branch nor the round logic
            // runs again.
            if (nextScreen == 0) {
                spinDelay = 0;
                cooldowns2[0] = -1;
                cooldowns2[1] = -1;
                if (fadeStep == 0) {
                    lastSavedValue = 0;
                    sectionIndex = 160;
                } else {
                    // Pay is twice the bonusB, and only if all rounds were played with a life left.
                    // Losing the third life ends the game early with no pay.
                    lastSavedValue = bonusB * 2;
                    sectionIndex = 159;
                }
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
            }
        }
        // fadeLevel is interval - 5, so the last hit kid stays highlighted for about five
        // ticks after its round. Example at bonusB 0: interval 1000 / 80 = 12, first timer 18,
        // limit 7.
        if (spinDelay < fadeLevel) {
            cooldowns2[2] = -1;
        }
        mediumSprites.draw(graphics, 74, 4, cooldowns2[0]);
        for (int i1 = 0; i1 < 3; i1++) {
            if (cooldowns2[0] == i1) {
                sideSpriteA.draw(graphics, 40 + i1 * 32, 124, 1);
            } else if (cooldowns2[2] == i1) {
                sideSpriteA.draw(graphics, 40 + i1 * 32, 124, 2);
            } else {
                sideSpriteA.draw(graphics, 40 + i1 * 32, 124, 0);
            }
        }
        if (currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
            drawTextPage(graphics, 2);
            if (currentEntry > sectionEnd[sectionIndex]) {
                // A dialog that ends while rounds is still 100 is the intro text. It neither pays
                // nor leaves the screen; FIRE on the prompt above starts the rounds.
                if (nextScreen == 100) {
                    consumeInput();
                    return;
                }
                // Energy and totalScore change only after the result dialog has been read through.
                energy -= 35;
                totalScore += lastSavedValue;
                currentScene = currentScreen;
                showScreen(7, true);
                consumeInput();
                playMusic(4);
            }
        }
    }

    /**
     * Sets up the coin job. All 12 drop slots are cleared so none from an earlier run fall again.
     */
    private static void startCoinJob() {
        stopMusic();
        nextScreen = 0;
        fadeStep = 88;
        fadeLevel = 204;
        for (int i1 = 0; i1 < 12; i1++) {
            fallingActive[i1] = false;
        }
        // Both values come from bonusA and are floored at 1; bonusA 40 gives 5 and 2.
        cooldowns2[0] = bonusA >> 3;
        if (cooldowns2[0] == 0) {
            cooldowns2[0] = 1;
        }
        cooldowns2[1] = bonusA >> 4;
        if (cooldowns2[1] == 0) {
            cooldowns2[1] = 1;
        }
        lastSavedValue = 0;
        nextScreen = -1;
        // Worked example for bonusA 40: (20 + 5) * 1000 / 80 = 312 timer ticks, and interval
        // (312 * 16) / 169 = 29.
        spinDelay = (20 + (bonusA >> 3)) * 1000 / 80;
        spinInterval = (spinDelay << 4) / 169;
        mediumSprites = null;
        sideSpriteA = null;
        coinSprite = null;
        characterImage = null;
        extraSprite = null;
        bossSprites = null;
        // Same release-then-load order as in startKidsJob.
        System.gc();
        coinSprite = new Sprite("/penize.png", 18, 12);
        characterImage = loadImage("/hrnek.png");
    }

    // starts a new falling object in the first free slot, if any
    private static void spawnDrop(int type, int speed) {
        int i3;
        // The test reads fallingActive[i3] before i3 < 11, and i3 stops at 11, so the scan never
        // indexes past the 12 slots. When every slot is busy it ends on slot 11, and the check
        // below then spawns nothing.
        for (i3 = 0; fallingActive[i3] && i3 < 11; i3++) {}
        if (!fallingActive[i3]) {
            fallingActive[i3] = true;
            // 158 plus the 18-pixel coin frame width gives the 176-pixel screen width. Y starts at
            // -12, the coin frame height, so a new drop begins just above the top edge.
            fallingX[i3] = randomInt(158);
            fallingY[i3] = -12;
            fallingKind[i3] = type;
            fallingSpeed[i3] = speed;
        }
    }

    /**
     * Returns true as soon as any of the 12 slots is active, and false when all are empty.
     */
    private static boolean anyDropActive() {
        boolean found = false;
        for (int i1 = 0; !found && i1 < 12; i1++) {
            if (fallingActive[i1]) {
                found = true;
            }
        }
        return found;
    }

    // Falling-object minigame: the player moves left and right to catch falling items, then the result text is shown.
    private static void drawFallingScene(Graphics g) {
        // Player x moves 5 px per tick and stays between 0 and 160.
        if (currentKey == Canvas.RIGHT && fadeStep < 158) {
            fadeStep += 5;
        }
        if (currentKey == Canvas.LEFT && fadeStep > 0) {
            fadeStep -= 5;
        }
        g.setColor(166, 230, 230);
        g.fillRect(0, 0, 176, 220);
        g.setColor(152, 208, 208);
        g.fillRect(16, 16, 144, 204);
        g.setColor(166, 230, 230);
        g.fillRect(32, 32, 112, 188);
        g.setColor(0, 0, 0);
        g.drawRect(1, 1, 173, 10);
        // Same bar scaling as the fight, clamped here at 170 px.
        if ((spinDelay << 4) / spinInterval > 170) {
            g.fillRect(3, 3, 170, 7);
        } else {
            g.fillRect(3, 3, (spinDelay << 4) / spinInterval, 7);
        }
        g.drawString("$ " + lastSavedValue, 2, 13, 0);
        if (nextScreen == -1) {
            if (currentEntry < sectionStart[sectionIndex] || currentEntry > sectionEnd[sectionIndex]) {
                // Centres the prompt on the 176 px frame.
                g.drawString(labelTexts[LABEL_PROMPT], (GSM_FRAME_WIDTH - smallFont.stringWidth(labelTexts[LABEL_PROMPT])) >> 1, 19, 0);
                if (!paused && currentKey == ACTION_SELECT) {
                    nextScreen = 0;
                }
            }
        } else {
            if (spinDelay > 0) {
                spinDelay--;
            }
            // While time remains, every 10th tick has an 8 in 10 chance to spawn.
            if (spinDelay > 0 && animTick % 10 == 0) {
                if (randomInt(10) < 8) {
                    spawnDrop(randomInt(2), 2 + randomInt(3));
                }
            }
            for (int i = 0; i < 12; i++) {
                if (fallingActive[i]) {
                    fallingY[i] += fallingSpeed[i];
                    // An item leaving the bottom is deactivated but can still be caught and is
                    // still drawn on that tick.
                    if (fallingY[i] > 220) {
                        fallingActive[i] = false;
                    }
                    // Caught when the item's centre x (x + 9) lies strictly inside the player's 18
                    // px span and the player's y falls between the item's y + 2 and y + 10.
                    if (fallingX[i] + 9 > fadeStep && fallingX[i] + 9 < fadeStep + 18 && fallingY[i] + 12 - 2 > fadeLevel && fallingY[i] + 2 < fadeLevel) {
                        playMusic(0);
                        // fallingKind indexes cooldowns2, so it must stay within 0 to 2. In this
                        // scene those entries hold the value of each kind.
                        lastSavedValue += cooldowns2[fallingKind[i]];
                        fallingActive[i] = false;
                    }
                    coinSprite.draw(g, fallingX[i], fallingY[i], fallingKind[i]);
                }
            }
            // The round ends only after the timer runs out and anyDropActive() reports false. Section 159
            // is the same result section the fight uses for a win.
            if (nextScreen == 0 && spinDelay == 0 && !anyDropActive()) {
                nextScreen = 1;
                sectionIndex = 159;
                currentEntry = sectionStart[sectionIndex];
                wrapText(scriptLines[currentEntry]);
            }
        }
        g.drawImage(characterImage, fadeStep, fadeLevel, 0);
        // The end test is repeated after drawTextPage because that call is where the section end
        // is crossed within the tick.
        if (currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
            drawTextPage(g, 2);
            if (currentEntry > sectionEnd[sectionIndex]) {
                // As in the fight, -1 here means the intro text just ended and the game waits for
                // the prompt, with no result to apply.
                if (nextScreen == -1) {
                    consumeInput();
                    return;
                }
                energy -= 35;
                totalScore += lastSavedValue;
                currentScene = currentScreen;
                showScreen(SCREEN_STATS, true);
                consumeInput();
                playMusic(4);
            }
        }
    }

    // Prepares the box-fighting minigame: resets both fighters, the timer and loads the box sprites.
    private static void resetRound() {
        stopMusic();
        nextScreen = 0;
        fadeStep = 0;
        cooldowns2[0] = 0;
        leftHealth = 12;
        fadeLevel = 0;
        cooldowns2[1] = 0;
        menuCursorY = 12;
        // Round length in ticks: attackValue 0 gives 30 * 1000 / 80 = 375, and attackValue 160 (>>
        // 4 = 10) gives 20 * 1000 / 80 = 250. It is 0 once attackValue >> 4 reaches 30.
        spinDelay = (30 - (attackValue >> 4)) * 1000 / 80;
        // Scales the timer bar, whose width is (spinDelay << 4) / spinInterval. With spinDelay
        // 375, spinInterval is 6000 / 169 = 35, so the bar starts at 171 and is clamped to 169
        // until it shrinks below that.
        spinInterval = (spinDelay << 4) / 169;
        mediumSprites = null;
        sideSpriteA = null;
        coinSprite = null;
        characterImage = null;
        extraSprite = null;
        bossSprites = null;
        // Old images are released and collected before the new sheets load, so both sets need not
        // fit in the heap at once.
        System.gc();
        extraSprite = new Sprite("/box.png", 35, 58);
        bossSprites = new Sprite("/box2.png", 35, 58);
    }

    // Box-fighting minigame: keys 3, 6 and 9 attack, the opponent attacks or guards at random.
    private static void drawBoxGame(Graphics g) {
        // nextScreen is 0 while the start prompt waits, above 0 while the fight runs, and -1 once
        // the result is chosen. The fight runs until the timer or either health reaches 0.
        if (nextScreen > 0 && spinDelay > 0 && leftHealth > 0 && menuCursorY > 0) {
            if (!paused) {
                // Keys 3, 6 and 9 pick attack frames 2, 1 and 3. An unguarded opponent raises its
                // guard with chance 1 in 3, and a guarding one drops it and strikes back at once.
                // Setting paused makes the key checks skip until it is cleared.
                if (lastKey == Canvas.KEY_NUM3 && cooldowns2[0] == 0) {
                    fadeStep = 2;
                    cooldowns2[0] = 9;
                    if (fadeLevel != 4) {
                        if (randomInt(3) == 0) {
                            fadeLevel = 4;
                            cooldowns2[1] = 18;
                        }
                    } else {
                        fadeLevel = 1 + randomInt(3);
                        cooldowns2[1] = 9;
                    }
                    paused = true;
                }
                if (lastKey == Canvas.KEY_NUM6 && cooldowns2[0] == 0) {
                    fadeStep = 1;
                    cooldowns2[0] = 9;
                    if (fadeLevel != 4) {
                        if (randomInt(3) == 0) {
                            fadeLevel = 4;
                            cooldowns2[1] = 18;
                        }
                    } else {
                        fadeLevel = 1 + randomInt(3);
                        cooldowns2[1] = 9;
                    }
                    paused = true;
                }
                if (lastKey == Canvas.KEY_NUM9 && cooldowns2[0] == 0) {
                    fadeStep = 3;
                    cooldowns2[0] = 9;
                    if (fadeLevel != 4) {
                        if (randomInt(3) == 0) {
                            fadeLevel = 4;
                            cooldowns2[1] = 18;
                        }
                    } else {
                        fadeLevel = 1 + randomInt(3);
                        cooldowns2[1] = 9;
                    }
                    paused = true;
                }
            }
            // 1 + randomInt(5) is clamped to 4, so the opponent guards 2 times in 5 and picks each
            // attack frame 1 to 3 once in 5. A guard holds for 18 ticks and an attack for 9.
            if (randomInt(nextScreen) == 0 && cooldowns2[1] == 0) {
                fadeLevel = 1 + randomInt(5);
                if (fadeLevel > 4) {
                    fadeLevel = 4;
                }
                if (fadeLevel == 4) {
                    cooldowns2[1] = 18;
                } else {
                    cooldowns2[1] = 9;
                }
                if (fadeLevel != 4) {
                    if (randomInt(3) == 0) {
                        fadeStep = 4;
                        cooldowns2[0] = 9;
                    }
                }
            }
            if (spinDelay > 0 && leftHealth > 0 && menuCursorY > 0) {
                spinDelay--;
            }
        } else if (nextScreen > 0) {
            nextScreen = -1;
            // One result in 5 is section 161 whatever the health, and that section later sets
            // energy to 0 instead of taking 35.
            if (randomInt(5) == 0) {
                lastSavedValue = 0;
                sectionIndex = 161;
            } else if (leftHealth <= menuCursorY) {
                fadeStep = 5;
                lastSavedValue = 0;
                sectionIndex = 160;
            } else {
                fadeLevel = 5;
                lastSavedValue = attackValue * 3;
                sectionIndex = 159;
            }
            currentEntry = sectionStart[sectionIndex];
            wrapText(scriptLines[currentEntry]);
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
        if ((spinDelay << 4) / spinInterval > 169) {
            g.fillRect(3, 3, 169, 7);
        } else {
            g.fillRect(3, 3, (spinDelay << 4) / spinInterval, 7);
        }
        g.setColor(0, 128, 0);
        // 12 health points at 4 px each fill the 48 px outline. The right bar is anchored at x
        // 173, so it shrinks toward the right edge.
        g.fillRect(2, 188, leftHealth << 2, 8);
        g.fillRect(173 - (menuCursorY << 2), 188, menuCursorY << 2, 8);
        g.setColor(0, 192, 0);
        g.drawRect(2, 188, 48, 8);
        g.drawRect(125, 188, 48, 8);
        extraSprite.draw(g, 63, 126, fadeStep);
        bossSprites.draw(g, 77, 126, fadeLevel);
        if (nextScreen == 0) {
            g.setColor(0, 0, 0);
            if (currentEntry < sectionStart[sectionIndex] || currentEntry > sectionEnd[sectionIndex]) {
                g.drawString(labelTexts[LABEL_PROMPT], (GSM_FRAME_WIDTH - smallFont.stringWidth(labelTexts[LABEL_PROMPT])) >> 1, 19, 0);
                if (!paused && currentKey == ACTION_SELECT) {
                    // Starting the fight turns nextScreen into the opponent's odds, since it acts
                    // on one tick in nextScreen. attackValue 64 gives 16 - 4 = 12. When
                    // attackValue >> 4 is 16 or more, nextScreen is 0 or below, which is not the
                    // running state.
                    nextScreen = 16 - (attackValue >> 4);
                }
            }
        }
        // An opponent attack lands only on the tick it started, while its timer is still 9, and
        // only if the player is not in guard frame 4. Setting the timer to 8 keeps the hit from
        // counting twice.
        if (fadeLevel > 0 && fadeLevel < 4 && fadeStep != 4 && cooldowns2[1] == 9) {
            fadeStep = 5;
            cooldowns2[0] = 9;
            playMusic(0);
            cooldowns2[1] = 8;
            if (leftHealth > 0) {
                leftHealth--;
            }
        }
        // Same rule for the player: frames 1 to 3 hit unless the opponent shows guard frame 4.
        if (fadeStep > 0 && fadeStep < 4 && fadeLevel != 4 && cooldowns2[0] == 9) {
            fadeLevel = 5;
            cooldowns2[1] = 9;
            playMusic(0);
            cooldowns2[0] = 8;
            if (menuCursorY > 0) {
                menuCursorY--;
            }
        }
        // After the fight ends, a timer on hit frame 5 stops counting, so the loser stays down.
        // Other frames still run out and return to idle at 4.
        if (cooldowns2[0] > 0 && ((spinDelay > 0 && leftHealth > 0 && menuCursorY > 0) || fadeStep != 5)) {
            cooldowns2[0]--;
            if (cooldowns2[0] == 4) {
                fadeStep = 0;
            }
        }
        if (cooldowns2[1] > 0 && ((spinDelay > 0 && leftHealth > 0 && menuCursorY > 0) || fadeLevel != 5)) {
            cooldowns2[1]--;
            if (cooldowns2[1] == 4) {
                fadeLevel = 0;
            }
        }
        if (currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
            drawTextPage(g, 2);
            if (currentEntry > sectionEnd[sectionIndex]) {
                // currentEntry passes the section end both after the intro text and after the
                // result text. While nextScreen is still 0 it was the intro, so only the start
                // prompt follows.
                if (nextScreen == 0) {
                    consumeInput();
                    return;
                }
                if (sectionIndex == 161) {
                    energy = 0;
                } else {
                    energy -= 35;
                }
                totalScore += lastSavedValue;
                currentScene = currentScreen;
                showScreen(SCREEN_STATS, true);
                consumeInput();
                playMusic(4);
            }
        }
    }

    // Story scene whose outcome is rolled once its text has been shown.
    private static void drawMenu(Graphics g) {
        drawBackground(g);
        switch (subState) {
            case STATE_INTRO:
                drawTextPage(g, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    // The chance of section 65 is 20 / (60 - (bonusA + bonusB) / 4). A sum of 0
                    // gives 1 in 3 and 80 gives 1 in 2. At 160 or more the bound is 20 or less, so
                    // 65 is always picked.
                    if (bonusA + bonusB > 239 || randomInt(60 - ((bonusA + bonusB) >> 2)) < 20) {
                        sectionIndex = 65;
                        hasKey = false;
                        bonusUnlocked = false;
                    } else {
                        sectionIndex = 66;
                        totalScore -= 20;
                        if (totalScore < 0) {
                            totalScore = 0;
                        }
                        // Section 66 costs 50 energy here and another 50 in state 1. The value is
                        // clamped at 0 only there.
                        energy -= 50;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawTextPage(g, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    energy -= 50;
                    if (energy < 0) {
                        energy = 0;
                    }
                    currentScene = currentScreen;
                    showScreen(SCREEN_STATS, true);
                }
                break;
            default:
                break;
        }
    }

    // Activity menu: seven options in two columns, each changing the bonus counter or starting a scene.
    private static void drawQuestion(Graphics g) {
        // Canvas game actions: 1 up, 6 down, 2 left, 5 right, 8 fire. The left column holds 27 to
        // 30 and the right holds 31 to 33. Moving right from 30 lands on 33 because that row has
        // no right entry.
        if (animTick < 62) {
            if (!paused && currentKey == 2) {
                if (currentScene == 31) {
                    currentScene = 27;
                } else if (currentScene == 32) {
                    currentScene = 28;
                } else if (currentScene == 33) {
                    currentScene = 29;
                }
                consumeInput();
            }
            if (!paused && currentKey == 5) {
                if (currentScene == 27) {
                    currentScene = 31;
                } else if (currentScene == 28) {
                    currentScene = 32;
                } else if (currentScene == 29) {
                    currentScene = 33;
                } else if (currentScene == 30) {
                    currentScene = 33;
                }
                consumeInput();
            }
            if (!paused && currentKey == 1) {
                if (currentScene == 28) {
                    currentScene = 27;
                } else if (currentScene == 29) {
                    currentScene = 28;
                } else if (currentScene == 30) {
                    currentScene = 29;
                } else if (currentScene == 32) {
                    currentScene = 31;
                } else if (currentScene == 33) {
                    currentScene = 32;
                }
                consumeInput();
            }
            if (!paused && currentKey == 6) {
                if (currentScene == 27) {
                    currentScene = 28;
                } else if (currentScene == 28) {
                    currentScene = 29;
                } else if (currentScene == 29) {
                    currentScene = 30;
                } else if (currentScene == 31) {
                    currentScene = 32;
                } else if (currentScene == 32) {
                    currentScene = 33;
                }
                consumeInput();
            }
        }
        drawBackground(g);
        if (animTick < 62) {
            drawTooltip(g, 34, 28, labelTexts[132], currentScene == 27);
            drawTooltip(g, 34, 50, labelTexts[135], currentScene == 28);
            drawTooltip(g, 34, 72, labelTexts[131], currentScene == 29);
            drawTooltip(g, 34, 94, labelTexts[136], currentScene == 30);
            drawTooltip(g, 156, 28, labelTexts[137], currentScene == 31);
            drawTooltip(g, 156, 50, labelTexts[138], currentScene == 32);
            drawTooltip(g, 156, 72, labelTexts[140], currentScene == 33);
        }
        drawSideGauge(g);
        switch (currentScene) {
            case 27:
                if (animTick < 62) {
                    buttonSprite.draw(g, 42 - shakeOffset, -2 + shakeOffset, isAchievementUnlocked(27) ? 0 : 1);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (isAchievementUnlocked(27)) {
                        currentScene = 7;
                        showScreen(27, true);
                    } else {
                        sectionIndex = 169;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(SCREEN_STORY, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 28:
                if (animTick < 62) {
                    buttonSprite.draw(g, 42 - shakeOffset, 20 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (isAchievementUnlocked(28)) {
                        // Each action pays at most five times (bonusCount, visitCount, talkCount) or once
                        // (bonusTaken). After that section 132 is shown.
                        if (bonusCount < 5) {
                            int i;
                            int i2;
                            // Pick a section not among the last four shown
                            do {
                                // Results of 21 or more fold to offset 10. The loop needs at least
                                // five distinct offsets to end.
                                i2 = pickRandomUnlockable() - 27;
                                if (i2 >= 21) {
                                    i2 = 10;
                                }
                                i = i2 * 2;
                            } while (i == choiceSlots[0] || i == choiceSlots[1] || i == choiceSlots[2] || i == choiceSlots[3]);
                            // choiceSlots keeps the last four picks, newest first. It starts as
                            // zeros, so offset 0 (section 87) is excluded until four picks have
                            // been made.
                            choiceSlots[3] = choiceSlots[2];
                            choiceSlots[2] = choiceSlots[1];
                            choiceSlots[1] = choiceSlots[0];
                            choiceSlots[0] = i;
                            // Questions sit at even offsets from 87, so the answer section at the
                            // next index is never picked as a question. Offset 40 gives section
                            // 127 with its answers in 128.
                            sectionIndex = 87 + i;
                            bonusCount++;
                        } else {
                            sectionIndex = 132;
                        }
                    } else {
                        bonusCounter -= 10;
                        if (bonusCounter < 0) {
                            bonusCounter = 0;
                        }
                        sectionIndex = 74;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(28, true);
                    consumeInput();
                    return;
                }
                break;
            case 29:
                if (animTick < 62) {
                    buttonSprite.draw(g, 42 - shakeOffset, 42 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62 && animTick < 62) {
                    if (isAchievementUnlocked(29)) {
                        playMusic(2);
                        sectionIndex = 80;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        logoImage = loadImage("/pusa.png");
                        showScreen(29, true);
                    } else {
                        bonusCounter -= 15;
                        if (bonusCounter < 0) {
                            bonusCounter = 0;
                        }
                        sectionIndex = 74;
                        currentEntry = sectionStart[sectionIndex];
                        wrapText(scriptLines[currentEntry]);
                        showScreen(SCREEN_STORY, false);
                    }
                    consumeInput();
                    return;
                }
                break;
            case 30:
                if (animTick < 62) {
                    buttonSprite.draw(g, 42 - shakeOffset, 64 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (isAchievementUnlocked(30)) {
                        if (visitCount < 5) {
                            bonusCounter += 5;
                            if (bonusCounter > 100) {
                                bonusCounter = 100;
                            }
                            sectionIndex = 76 + randomInt(3);
                            visitCount++;
                        } else {
                            sectionIndex = 132;
                        }
                    } else {
                        bonusCounter -= 5;
                        if (bonusCounter < 0) {
                            bonusCounter = 0;
                        }
                        sectionIndex = 74;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(SCREEN_STORY, true);
                    consumeInput();
                    return;
                }
                break;
            case 31:
                if (animTick < 62) {
                    buttonSprite.draw(g, 164 - shakeOffset, -2 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (talkCount < 5) {
                        bonusCounter += 5;
                        if (bonusCounter > 100) {
                            bonusCounter = 100;
                        }
                        sectionIndex = 75;
                        talkCount++;
                    } else {
                        sectionIndex = 132;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(SCREEN_STORY, true);
                    consumeInput();
                    return;
                }
                break;
            case 32:
                if (animTick < 62) {
                    buttonSprite.draw(g, 164 - shakeOffset, 20 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (isAchievementUnlocked(32)) {
                        if (!bonusTaken) {
                            bonusCounter += 20;
                            if (bonusCounter > 100) {
                                bonusCounter = 100;
                            }
                            sectionIndex = 79;
                            bonusTaken = true;
                        } else {
                            sectionIndex = 132;
                        }
                    } else {
                        bonusCounter -= 10;
                        if (bonusCounter < 0) {
                            bonusCounter = 0;
                        }
                        sectionIndex = 74;
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    showScreen(SCREEN_STORY, true);
                    consumeInput();
                    return;
                }
                break;
            case 33:
                if (animTick < 62) {
                    buttonSprite.draw(g, 164 - shakeOffset, 42 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    // * binds before >>, so this is bonusCounter plus a quarter of it per item.
                    // With bonusCounter 80 and itemCounts[3] 2 the score is 80 + 40 = 120. The
                    // count is capped at 4, so the score is at most doubled.
                    int i2 = bonusCounter + (itemCounts[3] * bonusCounter >> 2);
                    addScore(i2);
                    currentScene = 26;
                    // The count is raised after scoring, so the current count applies to this
                    // payout.
                    if (itemCounts[3] < 4) {
                        itemCounts[3]++;
                    }
                    showScreen(24, true);
                    consumeInput();
                }
                break;
            default:
                break;
        }
    }

    // Quiz scene: shows the question text, lets the player pick an answer, then shows the reaction.
    private static void drawQuiz(Graphics g) {
        drawBackground(g);
        switch (subState) {
            case STATE_INTRO:
                drawTextPage(g, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    consumeInput();
                    // Sections 74 and 132 are plain text with no answers and return straight to
                    // screen 15.
                    if (sectionIndex != 74 && sectionIndex != 132) {
                        // The answers follow the question in the next section
                        sectionIndex++;
                        currentEntry = sectionStart[sectionIndex];
                        moveMarkedToEnd();
                        prepareList(false);
                        subState = 1;
                        return;
                    }
                    currentScene = currentScreen;
                    showScreen(15, true);
                    return;
                }
                break;
            case 1:
                if (drawScrollableMenu(g, 2, null)) {
                    // currentScene is read as the offset of the picked line within the answer
                    // section, and lineFlags 1 marks a right answer.
                    if (lineFlags[sectionStart[sectionIndex] + currentScene] == 1) {
                        bonusCounter += 10;
                        if (bonusCounter > 100) {
                            bonusCounter = 100;
                        }
                        // Right answers show one of 81 to 83 and wrong ones one of 84 to 86.
                        // bonusCounter stays within 0 to 100.
                        sectionIndex = 81 + randomInt(3);
                    } else {
                        bonusCounter -= 10;
                        if (bonusCounter < 0) {
                            bonusCounter = 0;
                        }
                        sectionIndex = 84 + randomInt(3);
                    }
                    currentEntry = sectionStart[sectionIndex];
                    wrapText(scriptLines[currentEntry]);
                    subState = 2;
                    return;
                }
                break;
            case 2:
                drawTextPage(g, 2);
                if (currentEntry > sectionEnd[sectionIndex]) {
                    consumeInput();
                    currentScene = currentScreen;
                    showScreen(15, true);
                }
                break;
            default:
                break;
        }
    }

    // Catch minigame: the image jumps to random spots until the player confirms, then the reward text plays.
    private static void drawWanderingPusa(Graphics g) {
        drawBackground(g);
        g.drawImage(logoImage, imageX, imageY, 0);
        if (animTick % 4 == 0) {
            // The image jumps every 4th tick to x 8 to 140 and y 24 to 196.
            imageX = 8 + randomInt(133);
            imageY = 24 + randomInt(173);
        }
        switch (subState) {
            case STATE_INTRO:
                if (!paused && currentKey == 8) {
                    subState = 1;
                    consumeInput();
                    return;
                }
                break;
            case 1:
                drawTextPage(g, 2);
                // Keeps the image below the text lines, 16 px each, while the reward text is
                // shown.
                if (imageY < lineCount * 16) {
                    imageY = lineCount * 16;
                }
                if (currentEntry > sectionEnd[sectionIndex]) {
                    int i2 = bonusCounter + (itemCounts[3] * bonusCounter >> 2);
                    // Same score as the menu option plus 20 per item. With bonusCounter 80 and 2
                    // items that is 120 + 40 = 160.
                    addScore(i2 + itemCounts[3] * 20);
                    currentScene = 26;
                    if (itemCounts[3] < 4) {
                        itemCounts[3]++;
                    }
                    // Released once the reward is paid. Choosing the option in the menu loads it
                    // again.
                    logoImage = null;
                    showScreen(24, true);
                }
                break;
            default:
                break;
        }
    }

	private static void drawOptionsMenu(Graphics graphics) {
		if (animTick < 62) {
			if (!paused) {
				// Ids 46, 27 and 47 form the left column from top to bottom, and 48 and 49 the
				// right one. The same ids are passed to showScreen. LEFT from 47 has no target.
				switch (currentKey) {
					case LEFT:
						if (currentScene == 48) {
							currentScene = 46;
						} else if (currentScene == 49) {
							currentScene = 27;
						}
						
						consumeInput();
						break;
	
					case RIGHT:
						if (currentScene == 46) {
							currentScene = 48;
						} else if (currentScene == 27) {
							currentScene = 49;
						} else if (currentScene == 47) {
							currentScene = 49;
						}
						
						consumeInput();
						break;
	
					case UP:
						if (currentScene == 27) {
							currentScene = 46;
						} else if (currentScene == 47) {
							currentScene = 27;
						} else if (currentScene == 49) {
							currentScene = 48;
						}
						
						consumeInput();
						break;
	
					case DOWN:
						if (currentScene == 46) {
							currentScene = 27;
						} else if (currentScene == 27) {
							currentScene = 47;
						} else if (currentScene == 48) {
							currentScene = 49;
						}
						
						consumeInput();
						break;
				}
			} 
		}
		
		drawBackground(graphics);
		
		if (animTick < 62) {
			drawTooltip(graphics, 34, 28, labelTexts[131], currentScene == 46);
			drawTooltip(graphics, 34, 50, labelTexts[132], currentScene == 27);
			drawTooltip(graphics, 34, 72, labelTexts[133], currentScene == 47);
			drawTooltip(graphics, 156, 28, labelTexts[134], currentScene == 48);
			drawTooltip(graphics, 156, 50, labelTexts[141], currentScene == 49);
		} 
		
		drawSideGauge(graphics);
		
		switch (currentScene) {
			case 27:
				if (animTick < 62) {
					buttonSprite.draw(graphics, 42 - shakeOffset, 20 + shakeOffset, isAchievementUnlocked(27) ? 0 : 1);
				}
				
				if (!paused && currentKey == FIRE) {
					// From frame 62 the menu no longer moves or draws labels, and FIRE returns
					// without consuming the input.
					if (animTick >= 62) {
						return;
					}
					
					if (isAchievementUnlocked(27)) {
						currentScene = 7;
						showScreen(27, true);
					} else {
						sectionIndex = 169;
						currentEntry = sectionStart[sectionIndex];
						wrapText(scriptLines[currentEntry]);
						showScreen(49, false);
					}
					
					consumeInput();
				}
	
				break;
	
			case 46:
				if (animTick < 62) {
					buttonSprite.draw(graphics, 42 - shakeOffset, -2 + shakeOffset, 0);
				}
				
				if (!paused && currentKey == FIRE) {
					if (animTick >= 62) {
						return;
					}
					
					if (isAchievementUnlocked(46)) {
						// The +30 bonus is granted only once. Every bonusCounter change in this class
						// keeps it within 0..100.
						if (!extraUnlocked) {
							bonusCounter += 30;
							
							if (bonusCounter > 100) {
								bonusCounter = 100;
							}
							
							sectionIndex = 139;
							extraUnlocked = true;
							currentEntry = sectionStart[sectionIndex];
							wrapText(scriptLines[currentEntry]);
							logoImage = loadImage("/pusa.png");
							showScreen(46, true);
						} else {
							sectionIndex = 132;
							currentEntry = sectionStart[sectionIndex];
							wrapText(scriptLines[currentEntry]);
							showScreen(49, false);
						}
					} else {
						bonusCounter -= 10;
						
						if (bonusCounter < 0) {
							bonusCounter = 0;
						}
						
						sectionIndex = 74;
						currentEntry = sectionStart[sectionIndex];
						wrapText(scriptLines[currentEntry]);
						showScreen(49, false);
					}
					
					consumeInput();
				}
	
				break;
	
			case 47:
				if (animTick < 62) {
					buttonSprite.draw(graphics, 42 - shakeOffset, 42 + shakeOffset, 0);
				}
				
				if (!paused && currentKey == FIRE) {
					if (animTick >= 62) {
						return;
					}
					
					if (isAchievementUnlocked(47)) {
						// At most three hints are given, and further requests show dialog 132.
						if (bonusCount < 3) {
							int hint = 0;
							
							// pick a hint that differs from the last two shown
							while (true) {
								if ((hint = pickRandomUnlockable() - 27) >= 21) {
									hint = 10;
								}
	
								// Doubling keeps the offset even, so hints start on dialog 87 +
								// 2k. A raw value of 21 or more falls back to 10, which is dialog
								// 107. choiceSlots holds the doubled values, which is why the
								// comparison comes after the shift.
								if ((hint <<= 1) != choiceSlots[0] && hint != choiceSlots[1]) {
									break;
								}
							}
							
							choiceSlots[1] = choiceSlots[0];
							choiceSlots[0] = hint;
							sectionIndex = 87 + hint;
							bonusCount++;
						} else {
							sectionIndex = 132;
						}
					} else {
						sectionIndex = 74;
					}
					
					currentEntry = sectionStart[sectionIndex];
					wrapText(scriptLines[currentEntry]);
					showScreen(47, true);
					consumeInput();
				}
	
				break;
	
			case 48:
				if (animTick < 62) {
					buttonSprite.draw(graphics, 164 - shakeOffset, -2 + shakeOffset, 0);
				}
				
				if (!paused && currentKey == FIRE) {
					if (animTick >= 62) {
						return;
					}
					
					if (isAchievementUnlocked(48)) {
						// With this entered code, playMusic and the pending message are skipped
						// and dialog 172 is shown.
						if (playerName.compareTo("karabasbimbas") == 0) {
							sectionIndex = 172;
						} else {
							playMusic(2);
							sectionIndex = 140;
							
							if (minorVersion == 12) {
								highScore = 179;
							} else {
								highScore = 180;
							}
						}
						
						currentEntry = sectionStart[sectionIndex];
						wrapText(scriptLines[currentEntry]);
						showScreen(48, true);
					} else {
						bonusCounter -= 20;
						
						if (bonusCounter < 0) {
							bonusCounter = 0;
						}
						
						sectionIndex = 74;
						currentEntry = sectionStart[sectionIndex];
						wrapText(scriptLines[currentEntry]);
						showScreen(49, false);
					}
						
					consumeInput();
				}
	
				break;
	
			case 49:
				if (animTick < 62) {
					buttonSprite.draw(graphics, 164 - shakeOffset, 20 + shakeOffset, 0);
				}
				
				if (!paused && currentKey == FIRE) {
					if (animTick >= 62) {
						return;
					}
					
					currentScene = currentScreen;
					showScreen(2, true);
					consumeInput();
				}
	
				break;
		}
	}

	private static void drawStartScreen(Graphics graphics) {
		drawBackground(graphics);
		graphics.drawImage(logoImage, imageX, imageY, 0);
		
		if (animTick % 4 == 0) {
			imageX = 8 + randomInt(133);
			imageY = 24 + randomInt(173);
		}
		
		switch (subState) {
			case 0:
				if (!paused && currentKey == FIRE) {
					subState = 1;
					consumeInput();
				}
	
				break;
	
			case 1:
				drawTextPage(graphics, 2);
				
				// keep the image below the text rows
				if (imageY < lineCount * 16) {
					imageY = lineCount * 16;
				}
				
				if (currentEntry > sectionEnd[sectionIndex]) {
					consumeInput();
					currentScene = currentScreen;
					logoImage = null;
					showScreen(9, true);
				}
				
				break;
		}
	}

	private static void drawDialogScene(Graphics graphics) {
		drawBackground(graphics);
		
		switch (subState) {
			case 0:
				drawTextPage(graphics, 2);
				
				if (currentEntry > sectionEnd[sectionIndex]) {
					consumeInput();
					
					// Dialogs 74 and 132 stand alone and go straight back to screen 9. Any other
					// dialog is followed by its choice set at sectionIndex + 1.
					if (sectionIndex == 74 || sectionIndex == 132) {
						currentScene = currentScreen;
						showScreen(9, true);
					} else {
						sectionIndex++;
						currentEntry = sectionStart[sectionIndex];
						moveMarkedToEnd();
						prepareList(false);
						subState = 1;
					}
				}
				
				break;
	
			case 1:
				if (drawScrollableMenu(graphics, 2, null)) {
					// A flag of 1 on the chosen line marks the right answer. It adds 10 to bonusCounter
					// and picks one of three dialogs from 81 plus a pending message from 0x9a,
					// while a wrong answer picks one from 84.
					if (lineFlags[sectionStart[sectionIndex] + currentScene] == 1) {
						bonusCounter += 10;
						
						if (bonusCounter > 100) {
							bonusCounter = 100;
						}
	
						sectionIndex = 81 + randomInt(3);
						highScore = 0x9a + randomInt(3);
					} else {
						sectionIndex = 84 + randomInt(3);
					}
	
					currentEntry = sectionStart[sectionIndex];
					wrapText(scriptLines[currentEntry]);
					subState = 2;
				}
	
				break;
	
			case 2:
				drawTextPage(graphics, 2);
				
				if (currentEntry > sectionEnd[sectionIndex]) {
					consumeInput();
					currentScene = currentScreen;
					showScreen(9, true);
				}
	
				break;
		}
	}

	private static void drawLoadingScreen(Graphics graphics) {
		drawBackground(graphics);
		
		switch (subState) {
			case 0:
				drawTooltip(graphics, 34, 28, labelTexts[131], false);
				drawTooltip(graphics, 34, 50, labelTexts[132], false);
				drawTooltip(graphics, 34, 72, labelTexts[133], false);
				drawTooltip(graphics, 156, 28, labelTexts[134], false);
				drawTooltip(graphics, 156, 50, labelTexts[141], false);
				drawSideGauge(graphics);
				
				if (closeWipe(graphics)) {
					// This entered code jumps to subState 100, which plays the dialog and restarts
					// without passing through subStates 1–14.
					if (playerName.compareTo("karabasbimbas") == 0) {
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
	
				loadImageIndex(11);
				subState = 2;
				break;
	
			case 2:
				if (openWipe(graphics)) {
					subState = 3;
				}
				
				break;
	
			case 3:
				if (!paused && currentKey == FIRE) {
					consumeInput();
					subState = 4;
				}
	
				break;
	
			case 4:
				drawTextPage(graphics, 2);
				
				if (currentEntry > sectionEnd[sectionIndex]) {
					consumeInput();
					collectedTokens[1] = 0;
					subState = 5;
				}
	
				break;
	
			case 5:
				drawTooltip(graphics, 0, 22, labelTexts[60], true);
				drawTooltip(graphics, 0, 220, labelTexts[32], false);
				drawTooltip(graphics, 176, 220, labelTexts[33], false);
				
				// soft keys
				if (!paused && lastKey == -7) {
					// Key -7 restarts the game, and key -6 goes on to subState 6.
					subState = 14;
					return;
				}
	
				if (!paused && lastKey == -6) {
					subState = 6;
				}
				
				break;
	
			case 6:
				drawTooltip(graphics, 0, 4, labelTexts[61], false);
				
				// Without an id from the server, the result form replaces this canvas and nothing
				// more is drawn here.
				if (bestTime == 0) {
					stopMusic();
					stopThread();
					Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(codeForm);
					return;
				}
				
				consumeInput();
				subState = 9;
				break;
	
			// Subststates 7–10 each draw the label for a single frame, then wait in 21 with
			// endingVariant 1 or 2.
			case 7:
				drawTooltip(graphics, 0, 4, labelTexts[61], false);
				subState = 8;
				break;
	
			case 8:
				drawTooltip(graphics, 0, 4, labelTexts[61], false);
				subState = 21;
				endingVariant = 1;
				break;
	
			case 9:
				drawTooltip(graphics, 0, 4, labelTexts[61], false);
				subState = 10;
				break;
	
			case 10:
				drawTooltip(graphics, 0, 4, labelTexts[61], false);
				subState = 21;
				endingVariant = 2;
				break;
	
			case 11:
				drawTooltip(graphics, 0, 22, labelTexts[62], false);
				drawTooltip(graphics, 0, 4, labelTexts[64], true);
				drawTooltip(graphics, 0, 220, labelTexts[32], false);
				drawTooltip(graphics, 176, 220, labelTexts[33], false);
				
				if (!paused && lastKey == -7) {
					subState = 14;
					return;
				}
	
				if (paused || lastKey != -6) {
					break;
				}
	
				subState = 6;
				break;
	
			case 12:
				resetScroll();
				subState = 13;
				break;
	
			case 13:
				if (drawRankings(graphics, 2)) {
					subState = 14;
				}
				
				break;
	
			case 14:
				// Dropping the old image before gc lets its memory be reclaimed before the next
				// image is loaded.
				currentImage = null;
				System.gc();
				currentImage = loadImage(imagePaths[0]);
				initMenu();
				difficulty4 = 2;
				saveGame();
				animTick = 0;
				consumeInput();
	
				break;
	
			case 20:
				drawTooltip(graphics, 0, 22, labelTexts[63], false);
				drawTooltip(graphics, 0, 4, labelTexts[64], true);
				drawTooltip(graphics, 0, 220, labelTexts[32], false);
				drawTooltip(graphics, 176, 220, labelTexts[33], false);
				
				if (!paused && lastKey == -7) {
					subState = 12;
					return;
				}
	
				if (paused || lastKey != -6) {
					break;
				}
	
				subState = 6;
				break;
	
			case 21:
				drawTooltip(graphics, 0, 4, labelTexts[61], false);
				break;
	
			case 100:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 220);
				drawTextPage(graphics, 2);
				
				if (currentEntry > sectionEnd[sectionIndex]) {
					currentImage = null;
					System.gc();
	
					currentImage = loadImage(imagePaths[0]);
					collectedTokens[1] = 0;
					currentEntry = sectionStart[sectionIndex];
					initMenu();
					difficulty4 = 2;
					saveGame();
					animTick = 0;
					consumeInput();
				}
	
				break;
		}
	}

	private static void drawCountdown(Graphics graphics) {
		drawBackground(graphics);
		drawTextPage(graphics, 2);
		
		if (currentEntry > sectionEnd[sectionIndex]) {
			consumeInput();
			showScreen(previousScreen, true);
		}
	}

	private static void drawEndTransition(Graphics graphics) {
		drawBackground(graphics);
		drawTextPage(graphics, 2);
		
		if (currentEntry > sectionEnd[sectionIndex]) {
			currentImage = null;
			System.gc();
			currentImage = loadImage(imagePaths[0]);
	
			collectedTokens[1] = 0;
			initMenu();
			consumeInput();
					
			difficulty4 = 2;
			saveGame();
			animTick = 0;
			consumeInput();
		}
	}

	/**
	 * Returns null when the resource cannot be read.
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
	 * Mode 0 registers the nickname and keeps the returned id, while a positive mode submits the
	 * result and reads the rank and top five. Each outcome picks the next subState of the loading
	 * screen, and saveGame runs on every path, including a negative mode.
	 */
	private static void contactServer(int mode) {
		String url = null;
		String response = "";
		
		if (mode == 0) {
			try {
				url = new StringBuffer().append(labelTexts[1]).append("?a=").append(encodeName(enteredCode)).append(",").append(labelTexts[0]).append(",")
						.append(10).append(",").append(((MIDlet) LadyKillerMIDP.midlet).getAppProperty("MIDlet-Version")).toString();
				response = fetchUrl(url);
			} catch (Exception e0) {
				
			}
			
			if (response != null) {
				// A reply starting with '~' or '!' leads to subState 20 instead of storing an id.
				if (response.charAt(0) == '~' || response.charAt(0) == '!') {
					subState = 20;
				} else {
					try {
						int id = Integer.parseInt(response);
						bestTime = id;
						subState = 6;
					} catch (Exception e0) {
						// A non-numeric reply clears the id, so a later subState 6 shows the
						// result form instead of going on.
						bestTime = 0;
						subState = 11;
					}
				}
			} else {
				subState = 11;
			}
		} else if (mode > 0) {
			try {
				url = new StringBuffer().append(labelTexts[1]).append("?b=").append(bestTime).append(",").append(labelTexts[0]).append(",")
						.append(level).append(",").append(bonusScore).append(",").append(hits).append(",").append(10).append(",")
						.append(((MIDlet) LadyKillerMIDP.midlet).getAppProperty("MIDlet-Version")).append(",").append(bonus).toString();
				response = fetchUrl(url);
			} catch (Exception e0) {
				
			}
			
			if (response != null) {
				try {
					// fields are separated by '|': the third one is the rank, then five name/score pairs;
					// a reply without them counts as a failure (subState 11)
					int fieldStart = 0;
					int rankStart = 0;
					String field = null;
					fieldStart = response.indexOf("|", 0) + 1;
					rankStart = response.indexOf("|", fieldStart) + 1;
					field = response.substring(rankStart, response.indexOf("|", rankStart));
					serverId = Integer.parseInt(field);
					fieldStart = rankStart + field.length() + 1;
				
					for (int entry = 0; entry < 5; entry++) {
						field = response.substring(fieldStart, response.indexOf("|", fieldStart));
						rankNames[entry] = field;
						fieldStart += field.length() + 1;
						field = response.substring(fieldStart, response.indexOf("|", fieldStart));
					
						try {
							rankScores[entry] = Integer.parseInt(field);
						} catch (Exception e1) {
							rankScores[entry] = -1;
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
		
		saveGame();
	}

	/**
	 * Returns null when opening or reading fails, and callers treat null as no connection.
	 */
	private static synchronized String fetchUrl(String url) throws IOException {
		String result = null;
	
		try {
			InputConnection connection = (InputConnection) Connector.open(url);
			dataStream = connection.openInputStream();
			StringBuffer buffer = new StringBuffer();
	
			int read = 0;
	
			while ((read = dataStream.read()) != -1) {
				// Each byte becomes one char, so multi-byte text in the reply is not decoded.
				buffer.append((char) read);
			}
	
			result = buffer.toString();
			dataStream.close();
			connection.close();
		} catch (Exception e0) {
			
		}
	
		return result;
	}

	private static String encodeName(String unescaped) {
		if (unescaped == null) {
			return "";
		}
		
		// Names are cut to 20 characters before encoding, so the result is at most 40 characters.
		if (unescaped.length() > 20) {
			unescaped = unescaped.substring(0, 20);
		}
		
		unescaped = unescaped.toUpperCase();
		int length = unescaped.length();
		StringBuffer buffer = new StringBuffer();
		
		// letters and digits pass through, any other character becomes two letters
		for (int index = 0; index < length; index++) {
			int ch = unescaped.charAt(index);
	
			if (ch >= 65 && ch <= 90 || ch >= 48 && ch <= 57) {
				buffer.append((char) ch);
			} else {
				// Only the low byte of the character is kept, so a space (0x20) becomes "ca". The
				// lowercase output cannot collide with the uppercase letters and digits that pass
				// through.
				buffer.append((char) ('a' + (ch >> 4 & 0xf)));
				buffer.append((char) ('a' + (ch & 0xf)));
			}
		}
		
		return buffer.toString();
	}

	private static String buildCode(int values[]) {
		int bitWidths[] = { 4, 5, 8, 8, 5 };
		
		// Arrays of any other length give an empty code.
		if (values.length == 5) {
			try {
				for (int index = 0; index < 5; index++) {
					int mask = (1 << bitWidths[index]) - 1;
	
					// A value that does not fit its field, negatives included, becomes the field's
					// all-ones mask: 40 in a 5-bit field becomes 31. The caller's array is changed
					// in place.
					if ((values[index] & mask) != values[index]) {
						values[index] = mask;
					}
				}
			} catch (Exception e0) {
				return "";
			}
			
			return encodeCode(values, bitWidths, 30);
		}
		
		return "";
	}

	// packs the values bit by bit into 5-bit symbols, shifted by a checksum that is appended at the end
	private static String encodeCode(int values[], int bitWidths[], int bitCount) {
		char alphabet[] = "ABCDEFGHJKLMNPQRSTUVXZO123456789".toCharArray();
		StringBuffer buffer = new StringBuffer(bitCount / 5 + 2);
		// Example: values {1,0,0,0,0} give checksum 234^1 = 235 and shift 235 % 32 = 11. The first
		// symbol takes the four bits of 1 and the low bit of 0, so 1 + 11 = 12 picks alphabet[12].
		int checksum = 234;
		
		for (int index = 0; index < values.length; index++) {
			checksum ^= values[index];
		}
		
		checksum &= 0xff;
		int shift = checksum % 32;
		int valueIndex = 0;
		int bitIndex = 0;
		
		// bitCount must not exceed the sum of bitWidths. With 30 bits and widths 4+5+8+8+5, the
		// last bit read leaves valueIndex at 5, and one more bit would index past values. The
		// output is bitCount/5 symbols plus two checksum letters, so 8 characters here.
		for (int position = 0; position < bitCount; position += 5) {
			int symbol = 0;
			
			for (int bit = 0; bit < 5; bit++) {
				int bitValue = (values[valueIndex] >> bitIndex & 1) << bit;
				symbol |= bitValue;
				bitIndex++;
				
				if (bitIndex >= bitWidths[valueIndex]) {
					bitIndex = 0;
					valueIndex++;
				}
			}
			
			// Symbol and shift are each at most 31, so one subtraction of 32 keeps the index
			// inside the 32-letter alphabet.
			symbol += shift;
			
			if (symbol > 31) {
				symbol -= 32;
			}
	
			buffer.append(alphabet[symbol]);
		}
		
		// Checksum nibbles go out low first. Each is below 16, so only the first 16 letters can
		// appear in these two places.
		buffer.append(alphabet[checksum & 0xf]);
		buffer.append(alphabet[checksum >> 4 & 0xf]);
		return buffer.toString();
	}
}
