import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Each draw method renders one screen and also handles its input for that frame, all through
 * shared static state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {
	public static Sprite cursorSprite;
	public static Sprite figureSprite;
	public static Sprite effectSprite;
	public static Image backImage;
	public static Image frameImage;
	public static Image floatingImage;
	public static volatile Thread gameThread = null;
	/**
	 * textLines and lineFlags share one index. Dialog n spans lines dialogStart[n]..dialogEnd[n]
	 * inclusive and is finished once lineIndex exceeds dialogEnd[n].
	 */
	public static String[] textLines = new String[0x190];
	public static int[] lineFlags = new int[0x190];
	public static int[] dialogStart = new int[0xb8];
	public static int[] dialogEnd = new int[0xb8];
	public static int dialogIndex = 0;
	public static int lineIndex = 0;
	public static int textRows = 0;
	public static int auxValue = 0;
	public static int auxLimit = 0;
	public static int pendingMessage = 0;
	public static Graphics bufferGraphics;
	public static String[] uiStrings = new String[0x96];
	public static final String[] imagePaths = { "/s.png", "/m.png", "/pok.png", "/sk.png", "/k.png", "/d.png", "/o.png", "/po.png", "/pr.png", "/b.png", "/ul.png", "/se.png", "/b1.png", "/b2.png", "/b3.png", "/b4.png", "/b5.png" };
	public static int loopCounter = 0;
	public static Image screenImage;
	public static int resultScore = 0;
	public static int resultExtra = 0;
	public static int playerId = 0;
	public static Form resultForm;
	public static boolean inputLocked = false;
	public static int frameCounter = 0;
	public static int lastKeyCode = 0;
	public static int lastGameAction = 0;
	public static int gameStage = 3;
	public static int defaultSelection = 1;
	public static int returnScreen = 1;
	public static int subState = 0;
	public static int selection = 0;
	public static int previousSelection = 0;
	public static int hintCount = 0;
	public static boolean bonusUsed = false;
	public static int bonusCounter = 0;
	public static int penaltyCounter = 0;
	public static int rating = 0;
	public static String enteredCode;
	public static String nickName;
	public static int pendingAction = 0;
	public static int[] recentHints = new int[4];
	public static int floatX = 8 + random(133);
	public static int floatY = 8 + random(189);
	public static String[] topNames = new String[5];
	public static int[] topScores = new int[5];
	public static int playerRank = 0;
	public static int resultLevel = 0;
	public static int stageNumber = 0;
	public static int resultTime = 0;
	public static byte[] saveData = new byte[75];
	public static InputStream netStream = null;
	public static int cursorOffset;
	public static int exitMode = 0;

	private static void drawOptionsMenu(Graphics graphics) {
		if (frameCounter < 62) {
			if (!inputLocked) {
				// Ids 46, 27 and 47 form the left column from top to bottom, and 48 and 49 the
				// right one. The same ids are passed to switchScreen. LEFT from 47 has no target.
				switch (lastGameAction) {
					case LEFT:
						if (selection == 48) {
							selection = 46;
						} else if (selection == 49) {
							selection = 27;
						}
						
						consumeInput();
						break;
	
					case RIGHT:
						if (selection == 46) {
							selection = 48;
						} else if (selection == 27) {
							selection = 49;
						} else if (selection == 47) {
							selection = 49;
						}
						
						consumeInput();
						break;
	
					case UP:
						if (selection == 27) {
							selection = 46;
						} else if (selection == 47) {
							selection = 27;
						} else if (selection == 49) {
							selection = 48;
						}
						
						consumeInput();
						break;
	
					case DOWN:
						if (selection == 46) {
							selection = 27;
						} else if (selection == 27) {
							selection = 47;
						} else if (selection == 48) {
							selection = 49;
						}
						
						consumeInput();
						break;
				}
			} 
		}
		
		drawBackground(graphics);
		
		if (frameCounter < 62) {
			drawLabel(graphics, 34, 28, uiStrings[131], selection == 46);
			drawLabel(graphics, 34, 50, uiStrings[132], selection == 27);
			drawLabel(graphics, 34, 72, uiStrings[133], selection == 47);
			drawLabel(graphics, 156, 28, uiStrings[134], selection == 48);
			drawLabel(graphics, 156, 50, uiStrings[141], selection == 49);
		} 
		
		drawMenuOverlay(graphics);
		
		switch (selection) {
			case 27:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 42 - cursorOffset, 20 + cursorOffset, isOptionAvailable(27) ? 0 : 1);
				}
				
				if (!inputLocked && lastGameAction == FIRE) {
					// From frame 62 the menu no longer moves or draws labels, and FIRE returns
					// without consuming the input.
					if (frameCounter >= 62) {
						return;
					}
					
					if (isOptionAvailable(27)) {
						selection = 7;
						switchScreen(27, true);
					} else {
						dialogIndex = 169;
						lineIndex = dialogStart[dialogIndex];
						showText(textLines[lineIndex]);
						switchScreen(49, false);
					}
					
					consumeInput();
				}
	
				break;
	
			case 46:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 42 - cursorOffset, -2 + cursorOffset, 0);
				}
				
				if (!inputLocked && lastGameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					if (isOptionAvailable(46)) {
						// The +30 bonus is granted only once. Every rating change in this class
						// keeps it within 0..100.
						if (!bonusUsed) {
							rating += 30;
							
							if (rating > 100) {
								rating = 100;
							}
							
							dialogIndex = 139;
							bonusUsed = true;
							lineIndex = dialogStart[dialogIndex];
							showText(textLines[lineIndex]);
							floatingImage = loadImage("/pusa.png");
							switchScreen(46, true);
						} else {
							dialogIndex = 132;
							lineIndex = dialogStart[dialogIndex];
							showText(textLines[lineIndex]);
							switchScreen(49, false);
						}
					} else {
						rating -= 10;
						
						if (rating < 0) {
							rating = 0;
						}
						
						dialogIndex = 74;
						lineIndex = dialogStart[dialogIndex];
						showText(textLines[lineIndex]);
						switchScreen(49, false);
					}
					
					consumeInput();
				}
	
				break;
	
			case 47:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 42 - cursorOffset, 42 + cursorOffset, 0);
				}
				
				if (!inputLocked && lastGameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					if (isOptionAvailable(47)) {
						// At most three hints are given, and further requests show dialog 132.
						if (hintCount < 3) {
							int hint = 0;
							
							// pick a hint that differs from the last two shown
							while (true) {
								if ((hint = pickHint() - 27) >= 21) {
									hint = 10;
								}
	
								// Doubling keeps the offset even, so hints start on dialog 87 +
								// 2k. A raw value of 21 or more falls back to 10, which is dialog
								// 107. recentHints holds the doubled values, which is why the
								// comparison comes after the shift.
								if ((hint <<= 1) != recentHints[0] && hint != recentHints[1]) {
									break;
								}
							}
							
							recentHints[1] = recentHints[0];
							recentHints[0] = hint;
							dialogIndex = 87 + hint;
							hintCount++;
						} else {
							dialogIndex = 132;
						}
					} else {
						dialogIndex = 74;
					}
					
					lineIndex = dialogStart[dialogIndex];
					showText(textLines[lineIndex]);
					switchScreen(47, true);
					consumeInput();
				}
	
				break;
	
			case 48:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 164 - cursorOffset, -2 + cursorOffset, 0);
				}
				
				if (!inputLocked && lastGameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					if (isOptionAvailable(48)) {
						// With this entered code, triggerEvent and the pending message are skipped
						// and dialog 172 is shown.
						if (enteredCode.compareTo("karabasbimbas") == 0) {
							dialogIndex = 172;
						} else {
							triggerEvent(2);
							dialogIndex = 140;
							
							if (stageNumber == 12) {
								pendingMessage = 179;
							} else {
								pendingMessage = 180;
							}
						}
						
						lineIndex = dialogStart[dialogIndex];
						showText(textLines[lineIndex]);
						switchScreen(48, true);
					} else {
						rating -= 20;
						
						if (rating < 0) {
							rating = 0;
						}
						
						dialogIndex = 74;
						lineIndex = dialogStart[dialogIndex];
						showText(textLines[lineIndex]);
						switchScreen(49, false);
					}
						
					consumeInput();
				}
	
				break;
	
			case 49:
				if (frameCounter < 62) {
					cursorSprite.draw(graphics, 164 - cursorOffset, 20 + cursorOffset, 0);
				}
				
				if (!inputLocked && lastGameAction == FIRE) {
					if (frameCounter >= 62) {
						return;
					}
					
					selection = defaultSelection;
					switchScreen(2, true);
					consumeInput();
				}
	
				break;
		}
	}
	
	private static void drawStartScreen(Graphics graphics) {
		drawBackground(graphics);
		graphics.drawImage(floatingImage, floatX, floatY, 0);
		
		if (frameCounter % 4 == 0) {
			floatX = 8 + random(133);
			floatY = 24 + random(173);
		}
		
		switch (subState) {
			case 0:
				if (!inputLocked && lastGameAction == FIRE) {
					subState = 1;
					consumeInput();
				}
	
				break;
	
			case 1:
				drawDialog(graphics, 2);
				
				// keep the image below the text rows
				if (floatY < textRows * 16) {
					floatY = textRows * 16;
				}
				
				if (lineIndex > dialogEnd[dialogIndex]) {
					consumeInput();
					selection = defaultSelection;
					floatingImage = null;
					switchScreen(9, true);
				}
				
				break;
		}
	}
	
	private static void drawDialogScene(Graphics graphics) {
		drawBackground(graphics);
		
		switch (subState) {
			case 0:
				drawDialog(graphics, 2);
				
				if (lineIndex > dialogEnd[dialogIndex]) {
					consumeInput();
					
					// Dialogs 74 and 132 stand alone and go straight back to screen 9. Any other
					// dialog is followed by its choice set at dialogIndex + 1.
					if (dialogIndex == 74 || dialogIndex == 132) {
						selection = defaultSelection;
						switchScreen(9, true);
					} else {
						dialogIndex++;
						lineIndex = dialogStart[dialogIndex];
						prepareChoices();
						enableChoices(false);
						subState = 1;
					}
				}
				
				break;
	
			case 1:
				if (handleChoice(graphics, 2, null)) {
					// A flag of 1 on the chosen line marks the right answer. It adds 10 to rating
					// and picks one of three dialogs from 81 plus a pending message from 0x9a,
					// while a wrong answer picks one from 84.
					if (lineFlags[dialogStart[dialogIndex] + selection] == 1) {
						rating += 10;
						
						if (rating > 100) {
							rating = 100;
						}
	
						dialogIndex = 81 + random(3);
						pendingMessage = 0x9a + random(3);
					} else {
						dialogIndex = 84 + random(3);
					}
	
					lineIndex = dialogStart[dialogIndex];
					showText(textLines[lineIndex]);
					subState = 2;
				}
	
				break;
	
			case 2:
				drawDialog(graphics, 2);
				
				if (lineIndex > dialogEnd[dialogIndex]) {
					consumeInput();
					selection = defaultSelection;
					switchScreen(9, true);
				}
	
				break;
		}
	}
	
	private static void drawLoadingScreen(Graphics graphics) {
		drawBackground(graphics);
		
		switch (subState) {
			case 0:
				drawLabel(graphics, 34, 28, uiStrings[131], false);
				drawLabel(graphics, 34, 50, uiStrings[132], false);
				drawLabel(graphics, 34, 72, uiStrings[133], false);
				drawLabel(graphics, 156, 28, uiStrings[134], false);
				drawLabel(graphics, 156, 50, uiStrings[141], false);
				drawMenuOverlay(graphics);
				
				if (confirmPressed(graphics)) {
					// This entered code jumps to subState 100, which plays the dialog and restarts
					// without passing through subStates 1–14.
					if (enteredCode.compareTo("karabasbimbas") == 0) {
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
	
				startTask(11);
				subState = 2;
				break;
	
			case 2:
				if (taskFinished(graphics)) {
					subState = 3;
				}
				
				break;
	
			case 3:
				if (!inputLocked && lastGameAction == FIRE) {
					consumeInput();
					subState = 4;
				}
	
				break;
	
			case 4:
				drawDialog(graphics, 2);
				
				if (lineIndex > dialogEnd[dialogIndex]) {
					consumeInput();
					saveData[1] = 0;
					subState = 5;
				}
	
				break;
	
			case 5:
				drawLabel(graphics, 0, 22, uiStrings[60], true);
				drawLabel(graphics, 0, 220, uiStrings[32], false);
				drawLabel(graphics, 176, 220, uiStrings[33], false);
				
				// soft keys
				if (!inputLocked && lastKeyCode == -7) {
					// Key -7 restarts the game, and key -6 goes on to subState 6.
					subState = 14;
					return;
				}
	
				if (!inputLocked && lastKeyCode == -6) {
					subState = 6;
				}
				
				break;
	
			case 6:
				drawLabel(graphics, 0, 4, uiStrings[61], false);
				
				// Without an id from the server, the result form replaces this canvas and nothing
				// more is drawn here.
				if (playerId == 0) {
					releaseResources();
					storeSettings();
					Display.getDisplay(LadyKillerMIDP.instance).setCurrent(resultForm);
					return;
				}
				
				consumeInput();
				subState = 9;
				break;
	
			// Subststates 7–10 each draw the label for a single frame, then wait in 21 with
			// exitMode 1 or 2.
			case 7:
				drawLabel(graphics, 0, 4, uiStrings[61], false);
				subState = 8;
				break;
	
			case 8:
				drawLabel(graphics, 0, 4, uiStrings[61], false);
				subState = 21;
				exitMode = 1;
				break;
	
			case 9:
				drawLabel(graphics, 0, 4, uiStrings[61], false);
				subState = 10;
				break;
	
			case 10:
				drawLabel(graphics, 0, 4, uiStrings[61], false);
				subState = 21;
				exitMode = 2;
				break;
	
			case 11:
				drawLabel(graphics, 0, 22, uiStrings[62], false);
				drawLabel(graphics, 0, 4, uiStrings[64], true);
				drawLabel(graphics, 0, 220, uiStrings[32], false);
				drawLabel(graphics, 176, 220, uiStrings[33], false);
				
				if (!inputLocked && lastKeyCode == -7) {
					subState = 14;
					return;
				}
	
				if (inputLocked || lastKeyCode != -6) {
					break;
				}
	
				subState = 6;
				break;
	
			case 12:
				prepareHighScores();
				subState = 13;
				break;
	
			case 13:
				if (drawHighScores(graphics, 2)) {
					subState = 14;
				}
				
				break;
	
			case 14:
				// Dropping the old image before gc lets its memory be reclaimed before the next
				// image is loaded.
				screenImage = null;
				System.gc();
				screenImage = loadImage(imagePaths[0]);
				resetGame();
				gameStage = 2;
				refreshState();
				frameCounter = 0;
				consumeInput();
	
				break;
	
			case 20:
				drawLabel(graphics, 0, 22, uiStrings[63], false);
				drawLabel(graphics, 0, 4, uiStrings[64], true);
				drawLabel(graphics, 0, 220, uiStrings[32], false);
				drawLabel(graphics, 176, 220, uiStrings[33], false);
				
				if (!inputLocked && lastKeyCode == -7) {
					subState = 12;
					return;
				}
	
				if (inputLocked || lastKeyCode != -6) {
					break;
				}
	
				subState = 6;
				break;
	
			case 21:
				drawLabel(graphics, 0, 4, uiStrings[61], false);
				break;
	
			case 100:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 220);
				drawDialog(graphics, 2);
				
				if (lineIndex > dialogEnd[dialogIndex]) {
					screenImage = null;
					System.gc();
	
					screenImage = loadImage(imagePaths[0]);
					saveData[1] = 0;
					lineIndex = dialogStart[dialogIndex];
					resetGame();
					gameStage = 2;
					refreshState();
					frameCounter = 0;
					consumeInput();
				}
	
				break;
		}
	}
	
	private static void drawCountdown(Graphics graphics) {
		drawBackground(graphics);
		drawDialog(graphics, 2);
		
		if (lineIndex > dialogEnd[dialogIndex]) {
			consumeInput();
			switchScreen(returnScreen, true);
		}
	}
	
	private static void drawEndTransition(Graphics graphics) {
		drawBackground(graphics);
		drawDialog(graphics, 2);
		
		if (lineIndex > dialogEnd[dialogIndex]) {
			screenImage = null;
			System.gc();
			screenImage = loadImage(imagePaths[0]);
	
			saveData[1] = 0;
			resetGame();
			consumeInput();
					
			gameStage = 2;
			refreshState();
			frameCounter = 0;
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
	 * screen, and refreshState runs on every path, including a negative mode.
	 */
	private static void contactServer(int mode) {
		String url = null;
		String response = "";
		
		if (mode == 0) {
			try {
				url = new StringBuffer().append(uiStrings[1]).append("?a=").append(encodeName(nickName)).append(",").append(uiStrings[0]).append(",")
						.append(10).append(",").append(((MIDlet) LadyKillerMIDP.instance).getAppProperty("MIDlet-Version")).toString();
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
						playerId = id;
						subState = 6;
					} catch (Exception e0) {
						// A non-numeric reply clears the id, so a later subState 6 shows the
						// result form instead of going on.
						playerId = 0;
						subState = 11;
					}
				}
			} else {
				subState = 11;
			}
		} else if (mode > 0) {
			try {
				url = new StringBuffer().append(uiStrings[1]).append("?b=").append(playerId).append(",").append(uiStrings[0]).append(",")
						.append(resultLevel).append(",").append(resultScore).append(",").append(resultTime).append(",").append(10).append(",")
						.append(((MIDlet) LadyKillerMIDP.instance).getAppProperty("MIDlet-Version")).append(",").append(resultExtra).toString();
				response = fetchUrl(url);
			} catch (Exception e0) {
				
			}
			
			if (response != null) {
				// fields are separated by '|': the third one is the rank, then five name/score pairs
				int fieldStart = 0;
				int rankStart = 0;
				String field = null;
				fieldStart = response.indexOf("|", 0) + 1;
				rankStart = response.indexOf("|", fieldStart) + 1;
				field = response.substring(rankStart, response.indexOf("|", rankStart));
				playerRank = Integer.parseInt(field);
				fieldStart = rankStart + field.length() + 1;
				
				for (int entry = 0; entry < 5; entry++) {
					field = response.substring(fieldStart, response.indexOf("|", fieldStart));
					topNames[entry] = field;
					fieldStart += field.length() + 1;
					field = response.substring(fieldStart, response.indexOf("|", fieldStart));
					
					try {
						topScores[entry] = Integer.parseInt(field);
					} catch (Exception e1) {
						topScores[entry] = -1;
					}
					
					fieldStart += field.length() + 1;
				}
	
				subState = 12;
			} else {
				subState = 11;
			}
		}
		
		refreshState();
	}
	
	/**
	 * Returns null when opening or reading fails, and callers treat null as no connection.
	 */
	private static synchronized String fetchUrl(String url) throws IOException {
		String result = null;
	
		try {
			InputConnection connection = (InputConnection) Connector.open(url);
			netStream = connection.openInputStream();
			StringBuffer buffer = new StringBuffer();
	
			int read = 0;
	
			while ((read = netStream.read()) != -1) {
				// Each byte becomes one char, so multi-byte text in the reply is not decoded.
				buffer.append((char) read);
			}
	
			result = buffer.toString();
			netStream.close();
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
