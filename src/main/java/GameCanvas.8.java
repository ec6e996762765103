import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/*
 * The main game canvas: menu navigation, minigames and story scenes.
 */
public final class GameCanvas extends Canvas
    implements Runnable, CommandListener, PlayerListener {

    private static final int SCREEN_STATS = 7;

    private static final int SCREEN_STORY = 49;

    private static final int STATE_INTRO = 0;

    private static final int ACTION_SELECT = 8;

    private static final int MAX_LINES = 400;

    private static final int MAX_SECTIONS = 184;

    private static final int LABEL_PROMPT = 82;

    private static final int LABEL_COUNT = 150;

    private static final int GSM_FRAME_WIDTH = 176;

    public static Sprite spriteA;
    public static Sprite spriteB;

    public static Image backgroundImage;

    public static Image backgroundImage2;

    public static Image logoImage;

    /**
     * volatile so that a change made on one thread is seen by the game loop on another.
     */
    public static volatile Thread gameThread = null;

    public static String[] scriptLines = new String[MAX_LINES];

    public static int[] lineFlags = new int[MAX_LINES];

    public static int[] sectionStart = new int[MAX_SECTIONS];

    public static int[] sectionEnd = new int[MAX_SECTIONS];

    public static int sectionIndex = 0;

    public static int currentEntry = 0;

    public static int lineCount = 0;

    public static int cash = 0;

    public static int experience = 0;
    public static int highScore = 0;

    /**
     * Proportional, bold, small in MIDP font constants.
     */
    public static final Font SMALL_FONT = Font.getFont(64, 1, 8);

    public static Graphics graphicsContext;

    public static String[] labelTexts = new String[LABEL_COUNT];

    public static int tickCounter = 0;

    public static int bestTime = 0;

    public static boolean paused = false;

    public static int animTick = 0;

    public static int lastKey = 0;

    public static int currentKey = 0;

    public static int difficulty4 = 3;

    public static int currentScreen = 1;

    public static int previousScreen = 1;

    public static int difficulty = 1;

    public static int subState = STATE_INTRO;

    public static int currentScene = 0;

    public static boolean hasKey = false;

    public static boolean bonusUnlocked = false;

    public static int bonusCount = 0;

    public static int countH = 0;

    public static int countI = 0;

    public static boolean bonusTaken = false;

    public static int bonusCounter = 0;

    public static int[] choiceSlots = new int[4];

    public static int imageX = 8 + randomInt(133);
    public static int imageY = 8 + randomInt(189);

    public static int attackValue = 0;

    public static int bonusA = 0;

    public static int bonusB = 0;

    public static int totalCash = 0;

    public static int energy = 0;

    public static int[] itemCounts = new int[7];

    public static int shakeOffset;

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

    public static boolean[] fallingActive = new boolean[12];

    public static int[] fallingX = new int[12];

    public static int[] fallingY = new int[12];

    public static int[] fallingKind = new int[12];

    public static int[] fallingSpeed = new int[12];

    /**
     * In the fight, the player [0] and opponent [1] animation timers. In the falling scene, the
     * value of each item kind.
     */
    public static int[] cooldowns2 = {0, 0, 0};

    public static Sprite sideSpriteA;

    public static Sprite mediumSprites;

    public static Sprite extraSprite;

    public static Sprite bossSprites;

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
                g.drawString(labelTexts[LABEL_PROMPT], (GSM_FRAME_WIDTH - SMALL_FONT.stringWidth(labelTexts[LABEL_PROMPT])) >> 1, 19, 0);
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
                    addParticle(randomInt(2), 2 + randomInt(3));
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
            // The round ends only after the timer runs out and isBusy() reports false. Section 159
            // is the same result section the fight uses for a win.
            if (nextScreen == 0 && spinDelay == 0 && !isBusy()) {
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
                totalCash += lastSavedValue;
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
                g.drawString(labelTexts[LABEL_PROMPT], (GSM_FRAME_WIDTH - SMALL_FONT.stringWidth(labelTexts[LABEL_PROMPT])) >> 1, 19, 0);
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
                totalCash += lastSavedValue;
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
                    if (randomInt(60 - ((bonusA + bonusB) >> 2)) < 20) {
                        sectionIndex = 65;
                        hasKey = false;
                        bonusUnlocked = false;
                    } else {
                        sectionIndex = 66;
                        totalCash -= 20;
                        if (totalCash < 0) {
                            totalCash = 0;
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
                    spriteA.draw(g, 42 - shakeOffset, -2 + shakeOffset, isAchievementUnlocked(27) ? 0 : 1);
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
                    spriteA.draw(g, 42 - shakeOffset, 20 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (isAchievementUnlocked(28)) {
                        // Each action pays at most five times (bonusCount, countH, countI) or once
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
                    spriteA.draw(g, 42 - shakeOffset, 42 + shakeOffset, 0);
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
                    spriteA.draw(g, 42 - shakeOffset, 64 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (isAchievementUnlocked(30)) {
                        if (countH < 5) {
                            bonusCounter += 5;
                            if (bonusCounter > 100) {
                                bonusCounter = 100;
                            }
                            sectionIndex = 76 + randomInt(3);
                            countH++;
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
                    spriteA.draw(g, 164 - shakeOffset, -2 + shakeOffset, 0);
                }
                if (!paused && currentKey == 8 && animTick < 62) {
                    if (countI < 5) {
                        bonusCounter += 5;
                        if (bonusCounter > 100) {
                            bonusCounter = 100;
                        }
                        sectionIndex = 75;
                        countI++;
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
                    spriteA.draw(g, 164 - shakeOffset, 20 + shakeOffset, 0);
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
                    spriteA.draw(g, 164 - shakeOffset, 42 + shakeOffset, 0);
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
                        loadChoices();
                        setChoiceMode(false);
                        subState = 1;
                        return;
                    }
                    currentScene = currentScreen;
                    showScreen(15, true);
                    return;
                }
                break;
            case 1:
                if (drawChoices(g, 2, null)) {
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

}
