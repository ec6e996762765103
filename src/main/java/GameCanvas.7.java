import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
    public static Sprite cursorSprite;
    public static Sprite backgroundSprite;
    public static Image splashImage;
    public static Image mapImage;
    public static Image panelImage;
    public static volatile Thread gameThread = null;
    /**
     * Indexed by currentLine. The dialogStart and dialogEnd entries are indexes into this array,
     * and a dialog counts as over once currentLine passes its dialogEnd.
     */
    public static String[] textLines = new String[400];
    public static int[] textValues = new int[400];
    // first and last text line of each dialog
    public static int[] dialogStart = new int[184];
    public static int[] dialogEnd = new int[184];
    public static int dialogId = 0;
    public static int currentLine = 0;
    public static int scrollPosition = 0;
    public static int frameCount = 0;
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Graphics offscreenGraphics;
    public static String[] labels = new String[150];
    public static int menuIndex = 0;
    public static int menuScroll = 0;
    public static int menuSize = 0;
    public static int idleTicks = 0;
    public static boolean inputLocked = false;
    public static int stepCounter = 0;
    public static int lastKeyCode = 0;
    public static int gameAction = 0;
    public static int keyRepeat = 0;
    /**
     * The clock starts at 17, and the gamble event's losing branch restores it to 17.
     */
    public static int hour = 17;
    public static int dayNumber = 1;
    public static int defaultSelection = 1;
    public static int subState = 0;
    public static int selection = 0;
    public static boolean itemCarried = false;
    public static boolean itemAvailable = false;
    public static int stamina = 0;
    public static int knowledge = 0;
    public static int level = 0;
    public static int money = 0;
    public static int energy = 0;
    public static int[] purchaseCounts = new int[7];
    public static int cursorOffset;
    public static int miniGameScore = 0;
    public static int miniGameRounds = 0;
    public static int miniGameLives = 0;
    public static int miniGameLimit = 204;
    public static int miniGameTimer = 0;
    public static int miniGameInterval = 0;
    public static Sprite coinSprite;
    public static Image mugImage;
    // falling objects of the catching game
    public static boolean[] dropActive = new boolean[12];
    /**
     * Parallel arrays indexed by the same slot number; all five hold 12 entries.
     */
    public static int[] dropX = new int[12];
    public static int[] dropY = new int[12];
    public static int[] dropType = new int[12];
    public static int[] dropSpeed = new int[12];
    /**
     * In the kids job: current target, next target and last hit, with -1 for none. The coin job
     * reuses slots 0 and 1 for knowledge-based values.
     */
    public static int[] miniGameState = {0, 0, 0};
    public static Sprite kidsSprite;
    public static Sprite numberSprite;
    public static Sprite effectSprite;
    public static Sprite iconSprite;

    /**
     * Shop screen laid out as a 2x2 grid: 33 top left, 34 top right, 36 bottom left, 35 bottom
     * right; arrows never wrap. Input is read before drawing, so the cursor moves in the same
     * frame. Selection must hold 33-36 here, since any other value draws no cursor.
     */
    private static void updateShopMenu(Graphics graphics) {
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 34) {
                selection = 33;
            } else if (selection == 35) {
                selection = 36;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 33) {
                selection = 34;
            } else if (selection == 36) {
                selection = 35;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == UP) {
            if (selection == 36) {
                selection = 33;
            } else if (selection == 35) {
                selection = 34;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == DOWN) {
            if (selection == 34) {
                selection = 35;
            } else if (selection == 33) {
                selection = 36;
            }
            requestRepaint();
        }
        drawBackground(graphics);
        drawHud(graphics);
        switch (selection) {
            case 33:
                cursorSprite.draw(graphics, 14 - cursorOffset, 84 + cursorOffset, isOptionAvailable(33) ? 0 : 1);
                drawLabel(graphics, 14, 84, labels[110], true);
                // Each choice returns after switching to dialog screen 50, so nothing more of this
                // screen is drawn. Prices pair with counters: 15 to slot 4, 20 to slot 5, 10 to
                // slot 6. Dialog 164 is the refusal.
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(33)) {
                        money -= 15;
                        purchaseCounts[4]++;
                        dialogId = 50;
                    } else {
                        dialogId = 164;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 34:
                cursorSprite.draw(graphics, 132 - cursorOffset, 66 + cursorOffset, isOptionAvailable(34) ? 0 : 1);
                drawLabel(graphics, 132, 66, labels[111], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(34)) {
                        money -= 20;
                        purchaseCounts[5]++;
                        dialogId = 51;
                    } else {
                        dialogId = 164;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 35:
                cursorSprite.draw(graphics, 146 - cursorOffset, 148 + cursorOffset, isOptionAvailable(35) ? 0 : 1);
                drawLabel(graphics, 146, 148, labels[112], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(35)) {
                        money -= 10;
                        purchaseCounts[6]++;
                        dialogId = 52;
                    } else {
                        dialogId = 164;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 36:
                cursorSprite.draw(graphics, 4 - cursorOffset, 174 + cursorOffset, 0);
                drawLabel(graphics, 4, 174, labels[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    // Restoring defaultSelection makes the next screen open on its default entry.
                    selection = defaultSelection;
                    changeScreen(2, true);
                    requestRepaint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Study screen row, left to right: 45, 46, 43, 44, with no wrap. Selection values overlap with
     * other menus (36 is also a training entry), so selection must be set for this screen before
     * it is entered.
     */
    private static void updateStudyMenu(Graphics graphics) {
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 44) {
                selection = 43;
            } else if (selection == 43) {
                selection = 46;
            } else if (selection == 46) {
                selection = 45;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 45) {
                selection = 46;
            } else if (selection == 46) {
                selection = 43;
            } else if (selection == 43) {
                selection = 44;
            }
            requestRepaint();
        }
        drawBackground(graphics);
        drawHud(graphics);
        switch (selection) {
            case 43:
                cursorSprite.draw(graphics, 128 - cursorOffset, 88 + cursorOffset, isOptionAvailable(43) ? 0 : 1);
                drawLabel(graphics, 128, 88, labels[117], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(43)) {
                        dialogId = 53;
                        money -= 5;
                        energy -= 20;
                        // Knowledge is never raised past 127 here.
                        if (knowledge < 127) {
                            knowledge++;
                        }
                        advanceTime(1);
                    } else if (money < 5) {
                        dialogId = 164;
                    } else {
                        dialogId = 163;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 44:
                cursorSprite.draw(graphics, 164 - cursorOffset, 88 + cursorOffset, isOptionAvailable(44) ? 0 : 1);
                drawLabel(graphics, 164, 88, labels[118], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(44)) {
                        dialogId = 54;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        // Unlike the other options, this one opens its own screen 44 with dialog
                        // 54 instead of the shared dialog screen 50.
                        changeScreen(44, true);
                    } else {
                        // This option's price threshold is 10.
                        if (money < 10) {
                            dialogId = 164;
                        } else {
                            dialogId = 163;
                        }
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(50, false);
                    }
                    requestRepaint();
                    return;
                }
                break;
            case 45:
                cursorSprite.draw(graphics, 28 - cursorOffset, 84 + cursorOffset, isOptionAvailable(45) ? 0 : 1);
                drawLabel(graphics, 28, 84, labels[119], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(45)) {
                        // Dialog 56 adds 15, a net gain of 10 after the 5 paid.
                        dialogId = 56 + randomInt(2);
                        money -= 5;
                        energy -= 25;
                        advanceTime(1);
                        if (dialogId == 56) {
                            money += 15;
                        }
                    } else if (money < 5) {
                        dialogId = 164;
                    } else {
                        dialogId = 163;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 46:
                cursorSprite.draw(graphics, 104 - cursorOffset, 86 + cursorOffset, 0);
                drawLabel(graphics, 104, 86, labels[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    selection = defaultSelection;
                    changeScreen(2, true);
                    requestRepaint();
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
                drawDialog(graphics, 2);
                if (currentLine > dialogEnd[dialogId]) {
                    // On this branch the gamble settles at once: it costs 10 money and 20 energy,
                    // adds 3 knowledge capped at 127 and advances two hours.
                    if (randomInt(2) == 0) {
                        money -= 10;
                        energy -= 20;
                        knowledge += 3;
                        if (knowledge > 127) {
                            knowledge = 127;
                        }
                        advanceTime(2);
                        selection = defaultSelection;
                        changeScreen(8, true);
                        return;
                    }
                    dialogId = 55;
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawDialog(graphics, 2);
                if (currentLine > dialogEnd[dialogId]) {
                    // The losing branch costs 10 more money and empties energy. After switching to
                    // screen 3 and then 12, it resets the clock to 17, the value hour starts with.
                    money -= 10;
                    energy = 0;
                    changeScreen(3, false);
                    changeScreen(12, true);
                    stepCounter = 0;
                    subState = 1;
                    hour = 17;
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
        if (!inputLocked && gameAction == LEFT) {
            if (selection == 37) {
                selection = 36;
            } else if (selection == 36) {
                selection = 38;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 38) {
                selection = 36;
            } else if (selection == 36) {
                selection = 37;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == UP) {
            if (selection == 39) {
                selection = 36;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == DOWN) {
            if (selection == 38) {
                selection = 39;
            } else if (selection == 36) {
                selection = 39;
            } else if (selection == 37) {
                selection = 39;
            }
            requestRepaint();
        }
        drawBackground(graphics);
        drawHud(graphics);
        switch (selection) {
            case 36:
                cursorSprite.draw(graphics, 118 - cursorOffset, 104 + cursorOffset, isOptionAvailable(36) ? 0 : 1);
                drawLabel(graphics, 118, 104, labels[120], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(36)) {
                        energy -= 25;
                        money -= 10;
                        // Stamina is never raised past 127 here.
                        if (stamina < 127) {
                            stamina++;
                        }
                        advanceTime(1);
                        dialogId = 59;
                    } else if (money < 10) {
                        dialogId = 164;
                    } else {
                        dialogId = 163;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 37:
                cursorSprite.draw(graphics, 160 - cursorOffset, 114 + cursorOffset, isOptionAvailable(37) ? 0 : 1);
                drawLabel(graphics, 160, 114, labels[121], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(37)) {
                        energy -= 10;
                        dialogId = 60;
                    } else {
                        dialogId = 163;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    changeScreen(50, false);
                    requestRepaint();
                    return;
                }
                break;
            case 38:
                cursorSprite.draw(graphics, 56 - cursorOffset, 92 + cursorOffset, isOptionAvailable(38) ? 0 : 1);
                drawLabel(graphics, 56, 92, labels[122], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(38)) {
                        dialogId = 61;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(38, true);
                    } else {
                        // Refusal shows 167 when no item is available and 163 otherwise.
                        if (!itemAvailable) {
                            dialogId = 167;
                        } else {
                            dialogId = 163;
                        }
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(50, false);
                    }
                    requestRepaint();
                    return;
                }
                break;
            case 39:
                cursorSprite.draw(graphics, 78 - cursorOffset, 180 + cursorOffset, 0);
                drawLabel(graphics, 78, 180, labels[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    selection = defaultSelection;
                    changeScreen(2, true);
                    requestRepaint();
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
                drawDialog(graphics, 2);
                if (currentLine > dialogEnd[dialogId]) {
                    // higher stamina lowers the chance of losing the items
                    if (randomInt(60 - (stamina >> 1)) < 10) {
                        dialogId = 62;
                        itemCarried = false;
                        itemAvailable = false;
                    } else {
                        dialogId = 63;
                    }
                    currentLine = dialogStart[dialogId];
                    showText(textLines[currentLine]);
                    subState = 1;
                    return;
                }
                break;
            case 1:
                drawDialog(graphics, 2);
                if (currentLine > dialogEnd[dialogId]) {
                    // This energy cost applies whichever outcome was drawn.
                    energy -= 50;
                    selection = defaultSelection;
                    changeScreen(6, true);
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
            requestRepaint();
        }
        if (!inputLocked && gameAction == RIGHT) {
            if (selection == 43) {
                selection = 40;
            } else if (selection == 40) {
                selection = 41;
            } else if (selection == 42) {
                selection = 39;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == UP) {
            if (selection == 43) {
                selection = 40;
            } else if (selection == 42) {
                selection = 40;
            } else if (selection == 39) {
                selection = 41;
            }
            requestRepaint();
        }
        if (!inputLocked && gameAction == DOWN) {
            if (selection == 43) {
                selection = 42;
            } else if (selection == 41) {
                selection = 39;
            } else if (selection == 40) {
                selection = 42;
            }
            requestRepaint();
        }
        drawBackground(graphics);
        drawHud(graphics);
        switch (selection) {
            case 39:
                cursorSprite.draw(graphics, 136 - cursorOffset, 132 + cursorOffset, isOptionAvailable(39) ? 0 : 1);
                drawLabel(graphics, 136, 132, labels[123], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(39)) {
                        // The screen is changed before the intro dialog is set and the job's start
                        // routine runs, which resets the mini-game state for it.
                        changeScreen(39, true);
                        dialogId = 174;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        startKidsJob();
                    } else {
                        dialogId = 163;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(50, false);
                    }
                    requestRepaint();
                    return;
                }
                break;
            case 40:
                cursorSprite.draw(graphics, 68 - cursorOffset, 64 + cursorOffset, isOptionAvailable(40) ? 0 : 1);
                drawLabel(graphics, 68, 64, labels[124], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(40)) {
                        changeScreen(40, true);
                        dialogId = 175;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        startCoinJob();
                    } else {
                        dialogId = 163;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(50, false);
                    }
                    requestRepaint();
                    return;
                }
                break;
            case 41:
                cursorSprite.draw(graphics, 124 - cursorOffset, 64 + cursorOffset, isOptionAvailable(41) ? 0 : 1);
                drawLabel(graphics, 124, 64, labels[125], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(41)) {
                        changeScreen(41, true);
                        dialogId = 176;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        startThirdJob();
                    } else {
                        dialogId = 163;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(50, false);
                    }
                    requestRepaint();
                    return;
                }
                break;
            case 42:
                cursorSprite.draw(graphics, 64 - cursorOffset, 124 + cursorOffset, isOptionAvailable(42) ? 0 : 1);
                drawLabel(graphics, 64, 124, labels[126], true);
                if (!inputLocked && gameAction == FIRE) {
                    if (isOptionAvailable(42)) {
                        dialogId = 64;
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(42, true);
                    } else {
                        if (!itemAvailable) {
                            dialogId = 167;
                        } else {
                            dialogId = 163;
                        }
                        currentLine = dialogStart[dialogId];
                        showText(textLines[currentLine]);
                        changeScreen(50, false);
                    }
                    requestRepaint();
                    return;
                }
                break;
            case 43:
                cursorSprite.draw(graphics, 26 - cursorOffset, 90 + cursorOffset, 0);
                drawLabel(graphics, 26, 90, labels[141], true);
                if (!inputLocked && gameAction == FIRE) {
                    selection = defaultSelection;
                    changeScreen(2, true);
                    requestRepaint();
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
        prepareMiniGame();
        miniGameLives = 3;
        miniGameRounds = 100;
        // A higher level shortens each round: level 0 gives 12 ticks and level 100 gives 800 / 80
        // = 10. Integer division hides small changes, so level 10 still gives 980 / 80 = 12.
        miniGameInterval = (1000 - level * 2) / 80;
        miniGameTimer = miniGameInterval + 6;
        miniGameLimit = miniGameInterval - 5;
        miniGameState[0] = -1;
        miniGameState[1] = -1;
        miniGameState[2] = -1;
        numberSprite = null;
        kidsSprite = null;
        coinSprite = null;
        mugImage = null;
        effectSprite = null;
        iconSprite = null;
        // Every mini-game image reference is dropped before System.gc, so the previous game's
        // images can be reclaimed before the new ones load. Old and new sets then need not be held
        // at once.
        System.gc();
        kidsSprite = new Sprite("/deti.png", 32, 60);
        numberSprite = new Sprite("/1.png", 25, 30);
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
        if (miniGameRounds == 100) {
            graphics.setColor(0, 0, 0);
            if (currentLine < dialogStart[dialogId] || currentLine > dialogEnd[dialogId]) {
                // Shift binds looser than subtraction, so this is (176 - width) / 2, which centres
                // the label on the 176-pixel screen.
                graphics.drawString(labels[82], 176 - font.stringWidth(labels[82]) >> 1, 39, 0);
                if (!inputLocked && gameAction == FIRE) {
                    // This replaces the 100 sentinel and starts play. Higher level adds rounds,
                    // e.g. level 30 gives 10 + 5 = 15.
                    miniGameRounds = 10 + level / 6;
                    miniGameState[0] = randomInt(3);
                    miniGameState[1] = randomInt(2);
                    if (miniGameState[1] == miniGameState[0]) {
                        miniGameState[1] = 2;
                    }
                }
            }
        } else if (miniGameRounds > 0) {
            if (miniGameTimer == 0 || !inputLocked && (lastKeyCode == KEY_NUM1 || lastKeyCode == KEY_NUM2 || lastKeyCode == KEY_NUM3)) {
                miniGameRounds--;
                // With a nonzero timer this is reached only after an unlocked press of 1, 2 or 3.
                // It counts as a hit exactly when key 1, 2 or 3 matches target 0, 1 or 2. A
                // timeout always counts as a miss.
                if (miniGameTimer != 0 && (inputLocked || lastKeyCode != KEY_NUM1 || miniGameState[0] == 0)
                        && (inputLocked || lastKeyCode != KEY_NUM2 || miniGameState[0] == 1)
                        && (inputLocked || lastKeyCode != KEY_NUM3 || miniGameState[0] == 2)) {
                    playSound(0);
                    miniGameState[2] = miniGameState[0];
                } else {
                    playSound(1);
                    miniGameLives--;
                    if (miniGameLives == 0) {
                        miniGameRounds = 0;
                    }
                    miniGameState[2] = -1;
                }
                // The shown next target becomes the current one and a new next target is drawn. A
                // draw equal to the new current target is replaced by 2.
                miniGameState[0] = miniGameState[1];
                miniGameState[1] = randomInt(2);
                if (miniGameState[1] == miniGameState[0]) {
                    miniGameState[1] = 2;
                }
                // The timer is reset before the decrement below, so each later round lasts
                // miniGameInterval ticks. The first round gets six extra ticks because
                // startKidsJob starts the timer at interval + 6.
                miniGameTimer = miniGameInterval;
                requestRepaint();
            }
            miniGameTimer--;
            // Runs once per game. Rounds then stays 0, so neither this branch nor the round logic
            // runs again.
            if (miniGameRounds == 0) {
                miniGameTimer = 0;
                miniGameState[0] = -1;
                miniGameState[1] = -1;
                if (miniGameLives == 0) {
                    miniGameScore = 0;
                    dialogId = 160;
                } else {
                    // Pay is twice the level, and only if all rounds were played with a life left.
                    // Losing the third life ends the game early with no pay.
                    miniGameScore = level * 2;
                    dialogId = 159;
                }
                currentLine = dialogStart[dialogId];
                showText(textLines[currentLine]);
            }
        }
        // miniGameLimit is interval - 5, so the last hit kid stays highlighted for about five
        // ticks after its round. Example at level 0: interval 1000 / 80 = 12, first timer 18,
        // limit 7.
        if (miniGameTimer < miniGameLimit) {
            miniGameState[2] = -1;
        }
        numberSprite.draw(graphics, 74, 4, miniGameState[0]);
        for (int i1 = 0; i1 < 3; i1++) {
            if (miniGameState[0] == i1) {
                kidsSprite.draw(graphics, 40 + i1 * 32, 124, 1);
            } else if (miniGameState[2] == i1) {
                kidsSprite.draw(graphics, 40 + i1 * 32, 124, 2);
            } else {
                kidsSprite.draw(graphics, 40 + i1 * 32, 124, 0);
            }
        }
        if (currentLine >= dialogStart[dialogId] && currentLine <= dialogEnd[dialogId]) {
            drawDialog(graphics, 2);
            if (currentLine > dialogEnd[dialogId]) {
                // A dialog that ends while rounds is still 100 is the intro text. It neither pays
                // nor leaves the screen; FIRE on the prompt above starts the rounds.
                if (miniGameRounds == 100) {
                    requestRepaint();
                    return;
                }
                // Energy and money change only after the result dialog has been read through.
                energy -= 35;
                money += miniGameScore;
                selection = defaultSelection;
                changeScreen(7, true);
                requestRepaint();
                playSound(4);
            }
        }
    }

    /**
     * Sets up the coin job. All 12 drop slots are cleared so none from an earlier run fall again.
     */
    private static void startCoinJob() {
        prepareMiniGame();
        miniGameRounds = 0;
        miniGameLives = 88;
        miniGameLimit = 204;
        for (int i1 = 0; i1 < 12; i1++) {
            dropActive[i1] = false;
        }
        // Both values come from knowledge and are floored at 1; knowledge 40 gives 5 and 2.
        miniGameState[0] = knowledge >> 3;
        if (miniGameState[0] == 0) {
            miniGameState[0] = 1;
        }
        miniGameState[1] = knowledge >> 4;
        if (miniGameState[1] == 0) {
            miniGameState[1] = 1;
        }
        miniGameScore = 0;
        miniGameRounds = -1;
        // Worked example for knowledge 40: (20 + 5) * 1000 / 80 = 312 timer ticks, and interval
        // (312 * 16) / 169 = 29.
        miniGameTimer = (20 + (knowledge >> 3)) * 1000 / 80;
        miniGameInterval = (miniGameTimer << 4) / 169;
        numberSprite = null;
        kidsSprite = null;
        coinSprite = null;
        mugImage = null;
        effectSprite = null;
        iconSprite = null;
        // Same release-then-load order as in startKidsJob.
        System.gc();
        coinSprite = new Sprite("/penize.png", 18, 12);
        mugImage = loadImage("/hrnek.png");
    }

    // starts a new falling object in the first free slot, if any
    private static void spawnDrop(int type, int speed) {
        int i3;
        // The test reads dropActive[i3] before i3 < 11, and i3 stops at 11, so the scan never
        // indexes past the 12 slots. When every slot is busy it ends on slot 11, and the check
        // below then spawns nothing.
        for (i3 = 0; dropActive[i3] && i3 < 11; i3++) {}
        if (!dropActive[i3]) {
            dropActive[i3] = true;
            // 158 plus the 18-pixel coin frame width gives the 176-pixel screen width. Y starts at
            // -12, the coin frame height, so a new drop begins just above the top edge.
            dropX[i3] = randomInt(158);
            dropY[i3] = -12;
            dropType[i3] = type;
            dropSpeed[i3] = speed;
        }
    }

    /**
     * Returns true as soon as any of the 12 slots is active, and false when all are empty.
     */
    private static boolean anyDropActive() {
        boolean found = false;
        for (int i1 = 0; !found && i1 < 12; i1++) {
            if (dropActive[i1]) {
                found = true;
            }
        }
        return found;
    }
}
