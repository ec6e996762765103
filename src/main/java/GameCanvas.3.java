import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
   public static Sprite buttonSprite;
   public static Sprite cursorSprite;
   public static Sprite cursorSprite2;
   public static Image backgroundImage;
   public static volatile Thread gameThread = null;
   public static String[] scriptLines = new String[400];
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
   public static Image backBuffer;
   public static Graphics graphicsContext;
   public static boolean needsRedraw = true;
   public static String[] labelTexts = new String[150];
   public static int bonusState = 0;
   public static int bonusScore = 0;
   public static int bonus = 0;
   public static boolean paused = false;
   public static int animTick = 0;
   public static int lastKey = 0;
   public static int currentKey = 0;
   public static String statusText;
   public static int difficulty4 = 3;
   public static int currentScreen = 1;
   public static int previousScreen = 1;
   public static int subState = 0;
   public static int currentScene = 0;
   public static boolean hasKey = false;
   public static boolean bonusUnlocked = false;
   public static boolean bossDefeated = false;
   public static boolean firstReward = false;
   public static boolean altRoute = false;
   public static int counterF = 0;
   public static int bonusCounter = 0;
   public static String playerName;
   public static int countK = 0;
   public static String[] rankNames = new String[5];
   public static int[] rankScores = new int[5];
   public static int serverId = 0;
   public static int attackValue = 0;
   public static int bonusA = 0;
   public static int bonusB = 0;
   public static int money = 0;
   public static int level = 0;
   public static int majorVersion = 0;
   public static int minorVersion = 0;
   public static int energy = 0;
   public static int hits = 0;
   public static int affection = 0;
   public static int armorB = 0;
   public static int[] itemCounts = new int[7];
   public static int[] cooldowns = new int[4];
   public static int lastSaveIndex = 0;
   public static int lastSavedValue = 0;

   // Decodes a string whose chars hold UTF-8 bytes (1 to 3 byte sequences).
   private static String decodeUtf(String raw) {
      // Chars are assumed to hold single byte values. The loop walks `bytes` by position, so each
      // char must map to exactly one byte for `index` to line up with `length`.
      int length = raw.length();
      StringBuffer result = new StringBuffer(length);
      int index = 0;
      byte[] bytes = raw.getBytes();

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

      money = 100;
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
      counterF = 0;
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
         money = 9900;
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
            statusText = "$ " + money;
            loadImageIndex(6);
            break;
         case 6:
            statusText = labelTexts[41] + ": " + attackValue;
            loadImageIndex(7);
            break;
         case 7:
            statusText = "$ " + money;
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
      } else if (lines < 10) {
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
               buffer.append(labelTexts[56 + countK]);
            } else if (rawText.charAt(i) == '2') {
               buffer.append(labelTexts[35 + itemCounts[3]]);
            } else if (rawText.charAt(i) == '3') {
               // day and month reached after counterF days, counting from September
               int day = 0;
               int month = 9;

               for(int slot = 0; slot < counterF; ++slot) {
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
}
