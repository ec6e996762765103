import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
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
 * All game state lives in static fields. The one instance serves as the canvas, the game thread
 * body, the command listener and the media listener.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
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
    public static volatile Thread gameThread = null;

    // scripts
    public static String[] scriptLines = new String[400];
    public static int[] lineFlags = new int[400];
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
    public static int highScore = 0;

    // graphics-related variables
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
    public static int difficulty2 = 17;
    public static int difficulty3 = 1;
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
    public static int nextScreen = 0;
    public static int fadeStep = 0;
    public static int fadeLevel = 204;

    public static int leftHealth = 0;
    public static int menuCursorY = 0;

    public static int spinDelay = 0;

    public static int spinInterval = 0;

    public static Sprite coinSprite;

    public static Image characterImage;

    public static boolean[] fallingActive = new boolean[12];
    public static int[] fallingX = new int[12];
    public static int[] fallingY = new int[12];
    public static int[] fallingKind = new int[12];
    public static int[] fallingSpeed = new int[12];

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
                loadScriptSection(difficulty3 - 2);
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
}
