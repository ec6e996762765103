import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and shared by the per-frame draw routines, which branch on subState or
 * currentScene. A section number indexes sectionStart and sectionEnd (184 entries), which bound
 * entries in scriptLines (400).
 */
public final class GameCanvas extends Canvas
    implements Runnable, CommandListener, PlayerListener
{

    public static int energy = 0;
    public static int hits = 0;
    public static int affection = 0;
    public static int armorB = 0;
    public static int[] itemCounts = new int[7];
    public static int[] cooldowns = new int[4];
    public static byte[] collectedTokens = new byte[75];
    public static int shakeOffset;
    public static Sprite buttonSprite;
    public static Sprite cursorSprite;
    public static Sprite cursorSprite2;
    public static Image backgroundImage;
    public static Image hudImage;
    public static Image backgroundImage2;
    public static Image logoImage;
    public static Image priImage;
    public static volatile Thread gameThread = null;
    public static String scriptLines[] = new String[400];
    public static int lineFlags[] = new int[400];
    public static int sectionStart[] = new int[184];
    public static int sectionEnd[] = new int[184];
    public static int sectionIndex = 0;
    public static int currentEntry = 0;
    public static int lineCount = 0;
    public static int cash = 0;
    public static int experience = 0;
    public static int scrollStep = 0;
    /**
     * Used as a queued script section index. drawDayLoop plays it after the next day rollover and
     * resets it to 0, so 0 means nothing is queued. A later assignment replaces an earlier one.
     */
    public static int highScore = 0;
    public static String labelTexts[] = new String[150];
    public static int bonusState = 0;
    public static Image currentImage;
    public static int bonusScore = 0;
    public static int coins = 0;
    public static int bonus = 0;
    public static Form mainForm;
    public static boolean paused = false;
    public static int animTick = 0;
    public static int currentKey = 0;
    public static String statusText;
    public static int difficulty2 = 17;
    public static int homeScene = 1;
    public static int subState = 0;
    public static int currentScene = 0;
    public static boolean hasKey = false;
    public static boolean bossDefeated = false;
    public static boolean firstReward = false;
    public static boolean altRoute = false;
    public static int counterF = 0;
    public static boolean choiceLocked = false;
    public static int bonusCount = 0;
    public static boolean extraUnlocked = false;
    public static int bonusCounter = 0;
    public static int countK = 0;
    public static int choiceSlots[] = new int[4];
    public static int bonusB = 0;
    public static int rank = 0;
    public static int level = 0;
    public static int majorVersion = 0;
    public static int minorVersion = 0;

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
                Display.getDisplay(LadyKillerMIDP.instance).setCurrent(mainForm);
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
                countK = currentScene;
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
                countK = currentScene;
                resetGame(countK);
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
            buttonSprite.drawFrame(g, 150 - shakeOffset, 20 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 150 - shakeOffset, 136 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 30 - shakeOffset, 24 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 146 - shakeOffset, 76 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 12 - shakeOffset, 82 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 46 - shakeOffset, 80 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 42 - shakeOffset, 144 + shakeOffset, 0);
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
     * Hotspot map for scenes 10 to 15. Scene 15 returns to homeScene.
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
            buttonSprite.drawFrame(g, 148 - shakeOffset, 112 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 37 - shakeOffset, 88 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 32 - shakeOffset, 140 + shakeOffset, isAchievementUnlocked(12) ? 0 : 1);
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
            buttonSprite.drawFrame(g, 76 - shakeOffset, 86 + shakeOffset, isAchievementUnlocked(13) ? 0 : 1);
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
            buttonSprite.drawFrame(g, 154 - shakeOffset, 158 + shakeOffset, isAchievementUnlocked(14) ? 0 : 1);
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
            buttonSprite.drawFrame(g, 116 - shakeOffset, 88 + shakeOffset, 0);
            drawTooltip(g, 116, 88, labelTexts[141], true);
            if(!paused && currentKey == 8)
            {
                currentScene = homeScene;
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
            buttonSprite.drawFrame(g, 56 - shakeOffset, 70 + shakeOffset, isAchievementUnlocked(22) ? 0 : 1);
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
            buttonSprite.drawFrame(g, 156 - shakeOffset, 58 + shakeOffset, 0);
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
            buttonSprite.drawFrame(g, 112 - shakeOffset, 62 + shakeOffset, 0);
            drawTooltip(g, 112, 62, labelTexts[141], true);
            if(!paused && currentKey == 8)
            {
                currentScene = homeScene;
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
            buttonSprite.drawFrame(g, 32 - shakeOffset, 36 + shakeOffset, isAchievementUnlocked(23) ? 0 : 1);
            if(!paused && currentKey == 8)
            {
                // affection of 8 or more overrides the lock check, so section 134 plays even when
                // the option is unlocked. When locked, rank under 10 gives 164, and otherwise
                // firstReward chooses 163 over 165.
                if(!isAchievementUnlocked(23) || affection >= 8)
                {
                    if(affection >= 8)
                        sectionIndex = 134;
                    else
                    if(rank < 10)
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
            buttonSprite.drawFrame(g, 32 - shakeOffset, 12 + shakeOffset, isAchievementUnlocked(25) ? 0 : 1);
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
            buttonSprite.drawFrame(g, 32 - shakeOffset, 60 + shakeOffset, isAchievementUnlocked(26) ? 0 : 1);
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
                        // counterF, affection and then armorB decide. Any other level gives 22.
                        // Both affection and armorB grow by one each day rollover.
                        if(hits < 1201)
                            sectionIndex = 21;
                        else
                        if(level == counterF)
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
            buttonSprite.drawFrame(g, 32 - shakeOffset, 84 + shakeOffset, 0);
            if(!paused && currentKey == 8)
            {
                currentScene = homeScene;
                showScreen(4, true);
                consumeInput();
                return;
            }
            break;
        }
    }

    /**
     * Day transition: 0 wipes in, 1 is the black interval where the day advances, 2 wipes out and
     * picks follow-up text, 3 shows it, and 10 returns to homeScene.
     */
    private static void drawDayLoop(Graphics g)
    {
        switch(subState)
        {
        case 0:
            drawBackground(g);
            drawTitleBar(g);
            if(drawOpeningWipe(g))
            {
                animTick = 0;
                subState = 1;
            }
            break;

        case 1:
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 220);
            // The cursor alternates frames every 4 ticks.
            cursorSprite2.drawFrame(g, 80, 102, (animTick >> 2) % 2);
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
                // counterF level, with one randomInt(40) == 0 roll per day. Nothing here clears
                // it.
                if(level >= 20 && bossDefeated && counterF != level && randomInt(40) == 0)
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

                // cooldowns[3] does not count down; it is cleared once level passes counterF.
                if(cooldowns[3] > 0 && level > counterF)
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
            if(drawClosingWipe(g))
            {
                // Priority order: the 1.1 date plays music 3 and section 162, then the counterF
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
                if(counterF == level)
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
            currentScene = homeScene;
            showScreen(3, true);
            consumeInput();
            break;
        }
    }

}
