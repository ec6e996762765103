import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

  public static Sprite buttonSprite;

  public static Sprite cursorSprite;

  public static Sprite cursorSprite2;

  public static Image backgroundImage;

  public static Image hudImage;

  public static Image backgroundImage2;

  public static Image logoImage;

  public static Random random = new Random();

  public static int[] lineFlags = new int[400];

  public static int[] sectionStart = new int[184];

  public static int[] sectionEnd = new int[184];

  public static int sectionIndex = 0;

  public static int currentEntry = 0;

  public static int scrollOffset = 0;

  public static String[] menuItems = new String[60];

  public static int lineCount = 0;

  public static int cash = 0;

  public static int experience = 0;

  public static int scrollStep = 0;

  public static int highScore = 0;

  public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public static Graphics graphicsContext;

  public static boolean needsRedraw = true;

  public static String[] labelTexts = new String[150];

  public static String[] menuLabels = new String[6];

  public static int bonusState = 0;

  public static Image currentImage;

  public static int bonusScore = 0;

  public static int coins = 0;

  public static int bonus = 0;

  public static int bestTime = 0;

  public static int statRowCount = 0;

  public static int health = 0;

  public static int food = 0;

  public static int gold = 0;

  public static int firstVisibleRow = 0;

  public static int statVisibleRows = 0;

  public static boolean paused = false;

  public static int animTick = 0;

  public static int lastKey = 0;

  public static int currentKey = 0;

  public static String statusText;

  public static int counterW = 0;

  public static int difficulty2 = 17;

  public static int difficulty3 = 1;

  public static int difficulty4 = 3;

  public static int currentScreen = 1;

  public static int previousScreen = 1;

  public static int difficulty = 1;

  public static int subState = 0;

  public static int currentScene = 0;

  public static boolean statsShown = false;

  public static boolean bonusUnlocked = false;

  public static boolean bossDefeated = false;

  public static boolean firstReward = false;

  public static boolean altRoute = false;

  public static int counterF = 0;

  public static int bonusCount = 0;

  public static int countH = 0;

  public static int countI = 0;

  public static int bonusCounter = 0;

  public static int countK = 0;

  /**
   * These are ascending score limits for the nine levels, and levelIndexForScore relies on the
   * order. The same numbers appear as literals in pickRandomUnlockable.
   */
  public static final int[] levelThresholds = new int[]{0, 181 , 501 , 851 , 1201, 1601, 2051, 2551, 3101};

  public static int attackValue = 0;

  public static int bonusA = 0;

  public static int bonusB = 0;

  public static int money = 0;

  public static int level = 0;

  public static int majorVersion = 0;

  public static int minorVersion = 0;

  public static int energy = 0;

  public static int hits = 0;

  public static int[] itemCounts = new int[7];

  public static int shakeOffset;

  public static int lastSaveIndex = 0;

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
    menuLabels[5] = money + "$";
    statRowCount = 4;

    // Any held item other than index 3 adds the icon and count rows (4 and 5) and raises the row
    // count to 7.
    for(int item = 0; item <= 6; ++item) {
      if(itemCounts[item] > 0 && item != 3) {
        statRowCount = 7;
      }
    }

    gold = 0;
    firstVisibleRow = 0;
    statVisibleRows = statRowCount;
    // Only 6 rows fit below the 16 px header, so 7 rows make the page scroll by one.
    if(statRowCount > 6) {
      statVisibleRows = 6;
    }

    // food is the scrollbar step per row and health the leftover, so a full view's thumb ends
    // exactly at the 96 px track end. With 7 rows the step is 13 and the rest 5, so the thumb is
    // 6*13+5 = 83 px, and at firstVisibleRow 1 it spans 29..112.
    food = 96 / statRowCount;
    health = 96 % statRowCount;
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
    if(!paused && currentKey == Canvas.DOWN && firstVisibleRow < statRowCount - 6) {
      needsRedraw = true;
      ++firstVisibleRow;
      consumeInput();
    }

    if(!paused && (lastKey == -6 || currentKey == Canvas.FIRE)) {
      statsShown = false;
      // Leaving restores the saved screen and moves difficulty into previousScreen.
      currentScreen = previousScreen;
      previousScreen = difficulty;
      needsRedraw = true;
      consumeInput();
    } else if(needsRedraw) {
      clearScreen();
      int row = 0;
      graphicsContext.setColor(0, 64, 192);

      for(row = 0; row < statVisibleRows; ++row) {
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
                cursorSprite.drawTile(graphicsContext, 4 + slot * 27 + 1, 16 + row * 16, item);
              }

              cursorSprite.drawTile(graphicsContext, 4 + slot * 27, 17 + row * 16, item);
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
                  cursorSprite.drawTile(graphicsContext, 4 + slot * 27 + 1, 0, item);
                }

                cursorSprite.drawTile(graphicsContext, 4 + slot * 27, 1, item);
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
      if(statRowCount > 6) {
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
   * Ids not listed return false. Most checks compare energy, money or bonusCounter against fixed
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
      if(firstReward && energy >= 25 && money >= 10) {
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
      if(money >= 15) {
        return true;
      }
      break;
    case 34:
      if(money >= 20) {
        return true;
      }
      break;
    case 35:
      if(money >= 10) {
        return true;
      }
      break;
    case 36:
      if(energy >= 25 && money >= 10) {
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
      if(energy >= 20 && money >= 5) {
        return true;
      }
      break;
    case 44:
      if(energy >= 20 && money >= 10) {
        return true;
      }
      break;
    case 45:
      if(energy >= 25 && money >= 5) {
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

        drawEnergyBar(graphicsContext);
        return;
      case 3:
        drawSubChoices(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 4:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawRouteChoices(graphicsContext);
        }

        drawEnergyBar(graphicsContext);
        return;
      case 5:
        drawSceneFive(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 6:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawSceneSix(graphicsContext);
        }

        drawEnergyBar(graphicsContext);
        return;
      case 7:
        drawSceneSeven(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 8:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawSceneEight(graphicsContext);
        }

        drawEnergyBar(graphicsContext);
        return;
      case 9:
        drawSceneNine(graphicsContext);
        return;
      case 10:
        paintMainMenu(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 11:
        paintSubMenuA(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 12:
        drawDayLoop(graphicsContext);
        drawEnergyBar(graphicsContext);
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
        drawLevelIntro(graphicsContext);
        return;
      case 16:
        drawEndTransition(graphicsContext);
        return;
      case 19:
        drawNotice(graphicsContext);
        return;
      case 23:
        drawSceneTwenty(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 24:
        if(currentEntry >= sectionStart[sectionIndex] && currentEntry <= sectionEnd[sectionIndex]) {
          drawBackground(graphicsContext);
          drawTextPage(graphicsContext, 2);
        } else {
          drawDoorChoices(graphicsContext);
        }

        drawEnergyBar(graphicsContext);
        return;
      case 25:
        updateTimedDialog(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 26:
        updateSequence(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 27:
        updateEvent(graphicsContext);
        // Screen 27 shows the energy bar only when it was entered from screen 23 or 24.
        if(previousScreen == 23 || previousScreen == 24) {
          drawEnergyBar(graphicsContext);
          return;
        }
        break;
      case 28:
        drawPreview(graphicsContext);
        return;
      case 29:
        drawIntro(graphicsContext);
        return;
      case 38:
        drawSceneThirtyEight(graphicsContext);
        return;
      case 39:
        drawSceneThirtyNine(graphicsContext);
        return;
      case 40:
        drawSceneForty(graphicsContext);
        return;
      case 41:
        drawSceneFortyOne(graphicsContext);
        return;
      case 42:
        drawVictory(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 44:
        drawCharacter(graphicsContext);
        drawEnergyBar(graphicsContext);
        return;
      case 46:
        drawCutscene(graphicsContext);
        return;
      case 47:
        drawWorldMap(graphicsContext);
        return;
      case 48:
        drawBonusRound(graphicsContext);
        return;
      case 49:
        drawTitleScreen(graphicsContext);
        return;
      case 50:
        drawTitleScreen(graphicsContext);
        drawEnergyBar(graphicsContext);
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


}
