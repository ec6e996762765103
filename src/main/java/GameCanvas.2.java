import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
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
import javax.microedition.media.PlayerListener;

/**
 * Canvas that holds all game state in static fields. run() paces the frames, and paint() advances
 * a state machine keyed by screenState. Drawing assumes a 176x220 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static SoundPlayer firstPlayer;
    public static SoundPlayer secondPlayer;
    public static SoundPlayer thirdPlayer;
    public static Image meterImage;
    public static Image auxImage;
    public static Image extraImage;
    public static Random random = new Random();
    public static volatile Thread gameThread = null;
    // script text lines and the digit marker read at the start of each line (-1 = none)
    public static String[] scriptLines = new String[400];
    public static int[] lineMarkers = new int[400];
    // first and last script line of every '#' section
    public static int[] sectionStart = new int[184];
    public static int[] sectionEnd = new int[184];
    public static int currentSection = 0;
    public static int currentLine = 0;
    public static int menuDelay = 0;
    public static int extraValue = 0;
    public static int extraCounter = 0;
    public static int extraState = 0;
    public static final Font boldFont = Font.getFont(64, 1, 8);
    public static Graphics bufferGraphics;
    public static boolean needsRedraw = true;
    public static String[] texts = new String[150];
    public static final String[] imagePaths = {"/s.png", "/m.png", "/pok.png", "/sk.png", "/k.png", "/d.png", "/o.png",
            "/po.png", "/pr.png", "/b.png", "/ul.png", "/se.png", "/b1.png", "/b2.png", "/b3.png", "/b4.png", "/b5.png"};
    public static int resumeValue = 0;
    public static Image screenImage;
    public static int clockUnits = 0;
    public static int clockTicks = 0;
    public static Form addressForm;
    public static TextField addressField;
    public static Command cancelCommand;
    public static Command okCommand;
    public static String addressText = "http://";
    public static Form nameForm;
    public static TextField nameField;
    public static Form codeForm;
    public static TextField codeField;
    public static int menuItemCount = 0;
    public static String[] menuItems = new String[8];
    public static int[] menuActions = new int[8];
    public static int scrollBarExtra = 0;
    public static int scrollBarStep = 0;
    public static int menuSelection = 0;
    public static int menuTop = 0;
    public static int menuVisibleCount = 0;
    public static boolean keyLocked = false;
    public static int frameCounter = 0;
    public static int keyCode = 0;
    public static int gameAction = 0;
    /**
     * 17 means the screen starts fully covered, ready for openWipe.
     */
    public static int wipeSize = 17;
    /**
     * Starts on the splash state 3.
     */
    public static int screenState = 3;
    public static int scene = 1;
    public static int previousScene = 1;
    public static int olderScene = 1;
    public static int nextStep = 0;
    public static int returnScene = 0;
    public static boolean paused = false;
    public static int dueDay = 0;
    public static String playerName;
    public static String codeText;
    public static int day = 0;
    public static int meterLevel = 0;
    public static int[] stats = new int[7];
    public static int[] completed = new int[4];
    public static byte[] progress = new byte[75];
    public static InputStream scriptStream = null;
    public static int readChar;
    public static int lineCount;
    public static StringBuffer lineBuffer;
    public static int sectionCount;
    public static boolean skippingHeader;
    public static boolean markerRead;
    public static int pendingAction = 0;
    public static boolean painting = false;
    public static int currentTrack = -1;
    public static boolean soundEnabled = true;

    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            long startTime = System.currentTimeMillis();
            Displayable current = Display.getDisplay(LadyKillerMIDP.instance).getCurrent();
            if (current == this && current.isShown()) {
                // Game time runs only in state 5 and outside scenes 39 to 41. A unit passes after
                // 126 ticks, about 10 s at the 80 ms frame budget.
                if (screenState == 5 && scene != 39 && scene != 40 && scene != 41) {
                    clockTicks++;
                }
                if (clockTicks > 125) {
                    clockTicks = 0;
                    clockUnits++;
                }
                frameCounter++;
                // Keeps frameCounter small. Every timeout compares it after a reset to 0.
                if (frameCounter > 30000) {
                    frameCounter = 0;
                }
                // Actions are queued by paint and run here on the game thread. Value 10 is the
                // menu's exit.
                if (pendingAction == 1) {
                    pendingAction = 0;
                    runAction(0);
                } else if (pendingAction == 2) {
                    pendingAction = 0;
                    runAction(1);
                } else if (pendingAction == 10) {
                    pendingAction = 0;
                    LadyKillerMIDP.instance.exitRequested();
                }
                repaint();
                // serviceRepaints blocks until paint has run, so the game logic in paint runs once
                // per loop and is counted in the frame time.
                serviceRepaints();
            } else {
                // Leaving scenes 39 to 41 because the canvas is hidden goes to scene 7 like the -7
                // key, but without the meterLevel penalty.
                if (scene == 39 || scene == 40 || scene == 41) {
                    returnScene = scene;
                    changeScene(7, true);
                    resetInput();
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

    // records a visited site in the first free slot of progress[71..74]
    private static void rememberSite(int site) {
        // Zero marks an empty slot, so a site must be nonzero. A site already listed is not added
        // again.
        int found = 0;
        for (int slot = 1; slot < 5; slot++) {
            if (progress[70 + slot] == site) {
                found = 1;
            }
        }
        if (found == 0) {
            int slot;
            for (slot = 1; slot < 5 && progress[70 + slot] != 0; slot++) {}
            progress[70 + slot] = (byte) site;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == codeForm) {
            if (command == okCommand) {
                // Cancel keeps the previous codeText. Accepted input is stored upper-cased.
                codeText = codeField.getString().toUpperCase();
            }
            Display.getDisplay(LadyKillerMIDP.instance).setCurrent(this);
            nextStep = 7;
            // Clearing key state keeps the key that confirmed the form from acting on the canvas.
            keyCode = 0;
            gameAction = 0;
            keyLocked = false;
            startThread();
            playMusic(currentTrack);
        }
        if (displayable == nameForm) {
            if (command == okCommand) {
                // Cancel keeps the previous playerName, and the story still starts at section 1.
                playerName = nameField.getString();
            }
            currentSection = 1;
            currentLine = sectionStart[currentSection];
            showText(scriptLines[currentLine]);
            nextStep = 4;
            Display.getDisplay(LadyKillerMIDP.instance).setCurrent(this);
            startThread();
            playMusic(currentTrack);
            keyCode = 0;
            gameAction = 0;
            keyLocked = false;
        }
        if (displayable == addressForm) {
            if (command == cancelCommand) {
                Display.getDisplay(LadyKillerMIDP.instance).setCurrent(this);
                startThread();
                playMusic(currentTrack);
                keyCode = 0;
                gameAction = 0;
                keyLocked = false;
            }
            if (command == okCommand) {
                // Matching is by suffix of the lowercased address, so these texts entries must be
                // lowercase to match. The first matching branch wins.
                if (addressField.getString().toLowerCase().endsWith(texts[11])) {
                    rememberSite(1);
                    String title = texts[12];
                    String message;
                    // A finished site only shows texts[28] and goes to step 1. Otherwise
                    // returnScene becomes 2 and each site sets its own step.
                    if (completed[0] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(texts[28]).toString();
                        nextStep = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(texts[13]).toString();
                        returnScene = 2;
                        nextStep = 2;
                    }
                    showText(message);
                } else if (addressField.getString().toLowerCase().endsWith(texts[14])) {
                    rememberSite(2);
                    String title = texts[15];
                    String message;
                    if (completed[1] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(texts[28]).toString();
                        nextStep = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(texts[16]).toString();
                        returnScene = 2;
                        nextStep = 3;
                    }
                    showText(message);
                } else if (addressField.getString().toLowerCase().endsWith(texts[17])) {
                    rememberSite(3);
                    String title = texts[18];
                    String message;
                    if (completed[2] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(texts[28]).toString();
                        nextStep = 1;
                    } else {
                        message = new StringBuffer().append(title).append(" ").append(texts[19]).toString();
                        returnScene = 2;
                        nextStep = 4;
                    }
                    showText(message);
                } else if (addressField.getString().toLowerCase().endsWith(texts[20])) {
                    rememberSite(4);
                    String title = texts[21];
                    String message;
                    if (completed[3] > 0) {
                        message = new StringBuffer().append(title).append(" ").append(texts[23 + stats[3]]).append(". ")
                                .append(texts[29]).toString();
                        nextStep = 1;
                    } else {
                        // a week from today, moved off the weekend
                        dueDay = day + 7;
                        // day % 7 == 6 gives day + 6 and day % 7 == 0 gives day + 5, so dueDay % 7
                        // always falls in 1..5. For example, days 12, 13 and 14 all give 19.
                        if (day % 7 == 6) {
                            dueDay--;
                        } else if (day % 7 == 0) {
                            dueDay -= 2;
                        }
                        message = new StringBuffer().append(title).append(" ").append(texts[23 + stats[3]]).append(". ")
                                .append(texts[22]).toString();
                        returnScene = 2;
                        nextStep = 5;
                    }
                    showText(message);
                } else if (addressField.getString().toLowerCase().endsWith(texts[5])) {
                    showText(texts[6]);
                    nextStep = 1;
                } else if (addressField.getString().toLowerCase().endsWith(texts[7])) {
                    showText(texts[8]);
                    nextStep = 1;
                } else {
                    showText(texts[9 + randomInt(2)]);
                    nextStep = 1;
                }
                Display.getDisplay(LadyKillerMIDP.instance).setCurrent(this);
                // shorten the typed address to what fits in 150 pixels
                int length = addressField.getString().length();
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < length; index++) {
                    buffer.append(addressField.getString().charAt(index));
                    if (bufferGraphics.getFont().stringWidth(buffer.toString()) >= 150) {
                        buffer.append("...");
                        index = length;
                    }
                }
                addressText = new String(buffer.toString());
                startThread();
                playMusic(currentTrack);
                keyCode = 0;
                gameAction = 0;
                keyLocked = false;
            }
        }
    }

    private static void drawMeter(Graphics graphics) {
        int shade;
        // shade = max(0, meterLevel - 10), so the colours shift only above level 10.
        if ((shade = meterLevel - 10) < 0) {
            shade = 0;
        }
        graphics.setClip(1, 208, 30, 11);
        graphics.drawImage(meterImage, 1, 208, 0);
        // Clip width 2 + meterLevel / 4 shows that much of the bar. Level 40 gives 12 px, and from
        // level 96 the full 24 px bar shows.
        graphics.setClip(1, 208, 2 + (meterLevel >> 2), 11);
        // Colour components stay within 0..255 only while shade is at most 127, that is meterLevel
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
        if (!painting) {
            painting = true;
            graphics.setFont(boldFont);
            // keyLocked is released only once neither a key code nor a game action is pending.
            if (keyCode == 0 && gameAction == 0) {
                keyLocked = false;
            }
            switch (screenState) {
                case 0:
                    drawBackground(graphics);
                    if (wipeSize > -1) {
                        openWipe(graphics);
                        break;
                    }
                    if (keyCode == 0 && gameAction == 0) {
                        break;
                    }
                    screenState = 2;
                    frameCounter = 0;
                    resetInput();
                    break;
                case 1:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(screenImage, 28, 94, 0);
                    // frameCounter is held at 0 while the wipe opens, so the image stays up for 37
                    // frames after it finishes.
                    if (frameCounter < 10 && wipeSize > -1) {
                        openWipe(graphics);
                        frameCounter = 0;
                        break;
                    }
                    if (frameCounter > 37 && closeWipe(graphics)) {
                        // Drops the old image before loading the next, so both are never held at
                        // once.
                        screenImage = null;
                        System.gc();
                        screenImage = loadImage(imagePaths[0]);
                        screenState = 0;
                        frameCounter = 0;
                        resetInput();
                        playMusic(4);
                    }
                    break;
                case 2:
                    drawBackground(graphics);
                    drawMainMenu(graphics, 104);
                    // Past 75 frames in this state, about 6 s, the menu falls back to the title
                    // state 0.
                    if (frameCounter > 75) {
                        screenState = 0;
                        keyCode = 0;
                        gameAction = 0;
                    }
                    break;
                case 3:
                    if (drawSplash(graphics)) {
                        screenState = 1;
                        frameCounter = 0;
                    }
                    break;
                case 4:
                    drawBackground(graphics);
                    drawText(graphics, 104);
                    // The text view ends once currentLine passes the section's last line.
                    if (currentLine > sectionEnd[currentSection]) {
                        screenState = 2;
                        needsRedraw = true;
                        frameCounter = 0;
                        resetInput();
                    }
                    break;
                case 5:
                    // Scenes 19 and 48 ignore the -7 key. In scenes 39 to 41 it ends the section
                    // at a cost of 35 meterLevel instead of opening the menu.
                    if (!keyLocked && keyCode == -7 && scene != 19 && scene != 48) {
                        if (scene != 39 && scene != 40 && scene != 41) {
                            if (scene == 49) {
                                currentLine = sectionEnd[currentSection] + 1;
                                changeScene(previousScene, true);
                            }
                            // Pops the two-level scene stack in the reverse order of the push
                            // below.
                            if (paused) {
                                paused = false;
                                scene = previousScene;
                                previousScene = olderScene;
                            }
                            saveState();
                            screenImage = null;
                            System.gc();
                            screenImage = loadImage(imagePaths[0]);
                            prepareMenu();
                            frameCounter = 0;
                            screenState = 2;
                            break;
                        }
                        currentLine = sectionEnd[currentSection] + 1;
                        meterLevel -= 35;
                        returnScene = scene;
                        changeScene(7, true);
                        resetInput();
                        playMusic(4);
                    }
                    // The pause opens only while no line of the current section is active and the
                    // game is not already paused.
                    if (!keyLocked && (currentLine < sectionStart[currentSection] || currentLine > sectionEnd[currentSection])
                            && !paused && scene != 19 && scene != 48 && keyCode == -6) {
                        resetInput();
                        enterPause();
                        // Pushes the scene onto previousScene and olderScene. Scene 0 marks the
                        // pause.
                        olderScene = previousScene;
                        previousScene = scene;
                        scene = 0;
                        needsRedraw = true;
                        paused = true;
                    }
                    drawGame(graphics);
                    if (paused) {
                        drawPauseMenu(graphics, 2);
                    }
                    break;
                case 6:
                    drawBackground(graphics);
                    if (drawDialog(graphics, 104, null)) {
                        // returnScene is read here as a line offset inside the current section. A
                        // marker of 1 on that line starts the game at scene 1, and anything else
                        // returns to the menu.
                        if (lineMarkers[sectionStart[currentSection] + returnScene] == 1) {
                            scene = 1;
                            wipeSize = 176;
                            nextStep = 0;
                            screenState = 5;
                            paused = false;
                            resumeValue = 0;
                            frameCounter = 0;
                        } else {
                            screenState = 2;
                            menuDelay = 60;
                        }
                        needsRedraw = true;
                        resetInput();
                    }
                    break;
                default:
                    break;
            }
            painting = false;
        }
    }

    private static void drawMainMenu(Graphics graphics, int top) {
        // Canvas game action 1 is UP. menuTop follows the selection so it stays visible.
        if (!keyLocked && gameAction == 1 && menuSelection > 0) {
            needsRedraw = true;
            menuSelection--;
            if (menuSelection < menuTop) {
                menuTop--;
            }
            resetInput();
        }
        // Game action 6 is DOWN. Six rows of 16 px fit below the 16 px title.
        if (!keyLocked && gameAction == 6 && menuSelection < menuItemCount - 1) {
            needsRedraw = true;
            menuSelection++;
            if (menuSelection >= menuTop + 6) {
                menuTop++;
            }
            resetInput();
        }
        if (needsRedraw) {
            clearBuffer();
            bufferGraphics.setColor(192, 64, 0);
            bufferGraphics.fillRect(0, 0, 170, 16);
            bufferGraphics.setColor(255, 255, 255);
            // Subtraction binds before >>, so this centres the title in 170 px. A 70 px title
            // gives x = 50.
            bufferGraphics.drawString(texts[74], 170 - bufferGraphics.getFont().stringWidth(texts[74]) >> 1, 0, 0);
            for (int row = 0; row < menuVisibleCount; row++) {
                if (menuSelection == row + menuTop) {
                    bufferGraphics.setColor(0, 64, 192);
                    // With more than six items, the highlight is narrowed to leave x = 167 for the
                    // 3 px scroll bar.
                    if (menuItemCount > 6) {
                        bufferGraphics.fillRect(0, 16 + row * 16, 166, 16);
                    } else {
                        bufferGraphics.fillRect(0, 16 + row * 16, 170, 16);
                    }
                    bufferGraphics.setColor(255, 255, 255);
                } else {
                    bufferGraphics.setColor(0, 64, 192);
                }
                bufferGraphics.drawString(menuItems[row + menuTop], 1, 16 + row * 16, 0);
            }
            if (menuItemCount > 6) {
                // scroll bar
                bufferGraphics.setColor(192, 192, 255);
                bufferGraphics.fillRect(167, 16, 3, 96);
                bufferGraphics.setColor(64, 64, 255);
                bufferGraphics.fillRect(167, 16 + menuTop * scrollBarStep, 3, 6 * scrollBarStep + scrollBarExtra);
            }
            needsRedraw = false;
        }
        drawFrame(graphics, top, false, 7);
        // Game action 8 is FIRE. Key -6 selects as well.
        if (!keyLocked && (gameAction == 8 || keyCode == -6) && menuActions[menuSelection] == 0) {
            paused = false;
            loadProgress(true);
            // resumeValue is cleared before applyResume, so it is applied only once.
            int savedValue = resumeValue;
            resumeValue = 0;
            applyResume(savedValue);
            // changeScene may overwrite scene and previousScene, so both are restored after it.
            int savedScene = scene;
            int savedPreviousScene = previousScene;
            changeScene(scene, false);
            scene = savedScene;
            previousScene = savedPreviousScene;
            screenState = 5;
            needsRedraw = true;
            frameCounter = 0;
            resetInput();
            return;
        }
        if (!keyLocked && (gameAction == 8 || keyCode == -6) && menuActions[menuSelection] == 1) {
            currentSection = 157;
            currentLine = sectionStart[currentSection];
            initProgress(false);
            needsRedraw = true;
            screenState = 6;
            resetInput();
            return;
        }
        // Sound also toggles with LEFT (2) and RIGHT (5). The item label swaps between texts[77]
        // and texts[78].
        if (!keyLocked && (gameAction == 8 || keyCode == -6 || gameAction == 2 || gameAction == 5)
                && menuActions[menuSelection] == 2) {
            if (soundEnabled) {
                menuItems[menuSelection] = texts[78];
                stopMusic();
                soundEnabled = false;
            } else {
                menuItems[menuSelection] = texts[77];
                soundEnabled = true;
                playMusic(4);
            }
            saveState();
            needsRedraw = true;
            resetInput();
        }
        if (!keyLocked && (gameAction == 8 || keyCode == -6) && menuActions[menuSelection] == 3) {
            currentSection = 173;
            currentLine = sectionStart[currentSection];
            showText(scriptLines[currentLine]);
            screenState = 4;
            needsRedraw = true;
            resetInput();
            return;
        }
        if (!keyLocked && (gameAction == 8 || keyCode == -6) && menuActions[menuSelection] == 4) {
            currentSection = 158;
            currentLine = sectionStart[currentSection];
            showText(scriptLines[currentLine]);
            screenState = 4;
            needsRedraw = true;
            resetInput();
            return;
        }
        if (!keyLocked && (gameAction == 8 || keyCode == -6) && menuActions[menuSelection] == 5) {
            // Exit is deferred to the game thread instead of running inside paint.
            pendingAction = 10;
        }
    }

    // grows the black squares until they cover the screen; true when done
    private static boolean closeWipe(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0, 0, 0);
        for (int column = 0; column < 7; column++) {
            for (int row = 0; row < 7; row++) {
                // A 7x7 grid of squares centred on (32c + 8, 32r + 14) with side 2 * wipeSize.
                // From wipeSize 16 the squares overlap and cover the whole 176x220 screen.
                graphics.fillRect((column << 5) + 16 - wipeSize - 8, (row << 5) + 16 - wipeSize - 2, wipeSize << 1, wipeSize << 1);
            }
        }
        // Grows to 18 and reports done once above 17.
        if (wipeSize < 18) {
            wipeSize++;
        }
        if (wipeSize > 17) {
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
                graphics.fillRect((column << 5) + 16 - wipeSize - 8, (row << 5) + 16 - wipeSize - 2, wipeSize << 1, wipeSize << 1);
            }
        }
        // The last call draws zero-size squares, then wipeSize becomes -1 and the wipe reports
        // done.
        if (wipeSize > -1) {
            wipeSize--;
        }
        if (wipeSize == -1) {
            return true;
        }
        return false;
    }

    // reads script lines up to the given line count; '#' starts a new section
    private static void readScript(int limit) {
        try {
            while (lineCount < limit && (readChar = scriptStream.read()) != -1) {
                // A digit is the line's marker only as the first character of a content line.
                // Digits in headers or later in a line are kept as text.
                if (!skippingHeader && !markerRead && (char) readChar >= '0' && (char) readChar <= '9' && lineBuffer.length() == 0) {
                    lineMarkers[lineCount] = readChar - 48;
                    markerRead = true;
                    continue;
                }
                if ((char) readChar == '#') {
                    if (sectionCount > 0) {
                        // A '#' closes the previous section at the last stored line, so the final
                        // section's end is not set by this loop.
                        sectionEnd[sectionCount - 1] = lineCount - 1;
                    }
                    sectionStart[sectionCount] = lineCount;
                    sectionCount++;
                    // Everything after '#' up to the newline is a header and is never stored as a
                    // line.
                    skippingHeader = true;
                    continue;
                }
                if ((char) readChar == '\n') {
                    markerRead = false;
                    if (skippingHeader) {
                        skippingHeader = false;
                        continue;
                    }
                    scriptLines[lineCount] = new String(convertLine(lineBuffer.toString()));
                    lineBuffer = null;
                    lineBuffer = new StringBuffer();
                    lineCount++;
                    // Pre-sets the next line's marker to -1, so a line without a leading digit
                    // reads as having none.
                    lineMarkers[lineCount] = -1;
                    continue;
                }
                if (!skippingHeader) {
                    lineBuffer.append((char) readChar);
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
            // Stage 0 reads only texts[0] and leaves the stream open for the later stages.
            case 0:
                try {
                    scriptStream = LadyKillerMIDP.instance.getClass().getResourceAsStream("/t.t");
                    if (scriptStream != null) {
                        // lineCount, lineBuffer and readChar persist between calls, so each stage
                        // resumes where the last one stopped.
                        lineCount = 0;
                        lineBuffer = new StringBuffer();
                        while (lineCount < 1 && (readChar = scriptStream.read()) != -1) {
                            if ((char) readChar == '\n') {
                                texts[lineCount] = new String(convertLine(lineBuffer.toString()));
                                lineBuffer = null;
                                lineBuffer = new StringBuffer();
                                lineCount++;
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
                    if (scriptStream != null) {
                        // Stops at end of stream, at the first '#' (35), which is consumed here,
                        // or once 150 texts are filled.
                        while ((readChar = scriptStream.read()) != -1 && readChar != 35 && lineCount < 150) {
                            if ((char) readChar == '\n') {
                                texts[lineCount] = new String(convertLine(lineBuffer.toString()));
                                lineBuffer = null;
                                lineBuffer = new StringBuffer();
                                lineCount++;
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
                lineCount = 0;
                sectionCount = 0;
                // Stage 1 already consumed the '#' that ended the text block, so starting in
                // header mode drops the rest of that header line. Lines stored before the next '#'
                // lie before sectionStart[0].
                skippingHeader = true;
                markerRead = false;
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
                    scriptStream.close();
                    return;
                } catch (IOException e1) {
                    break;
                }
            default:
                break;
        }
    }
}
