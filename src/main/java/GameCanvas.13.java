import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics screenGraphics;
	public static int tileSize = 18;
	/** Story text shown during a scene transition. */
	public static String pendingText = null;
	private boolean inSubMenu = false;
	public int selectedIndex = -1;
	public static boolean busy = false;
	public static int frameCounter;
	public static boolean introDone = false;
	private static boolean soundOn = true;
	/** Currently playing music id, or -1 if none. */
	private static int musicId = -1;
	/** Music id to switch to after the next scene change, or -1. */
	private static int lastMusicId = -1;
	private static String lastKey;
	private static boolean menuVisible;
	private static Sprite mainSprite;
	private static boolean hasBackground;
	public static Sprite cursorSprite;
	public static boolean autoSave = false;
	public static boolean active = true;
	/** Human-readable names for the configurable keys. */
	public static final String[] keyNames = { "UP", "DOWN", "LEFT", "RIGHT",
			"ATTACK", "MAGIC 1", "MAGIC 2", "ITEM 1", "ITEM 2", "QUEST",
			"LOCK", "PICK UP" };
	/** Key code assigned to each action. */
	public static int[] keyStates = new int[12];
	/** Logo image shown on the splash screen. */
	public static Image logoImage;
	public static boolean dirty = false;
	private Graphics backGraphics;
	public static Player2 player;
	public static int currentTurnUnit = -1;
	public static int pendingAction = -1;
	private boolean menuOpen = true;
	private int detailOffset;
	private int scrollOffset2 = 0;
	public static int focusIndex = -1;
	public static int maxSlots = 5;
	public static int mapIndex;
	public static Vector messageQueue = new Vector();
	public static Vector eventQueue = new Vector();
	public short[] itemIds = new short[50];
	public short[] itemCounts = new short[50];
	/** Open save/load RecordStore handle. */
	public RecordStore recordStore;
	public static int goldCount;
	public static int ammoCount;
	/** Per-island progress stored in the loader record. */
	public int[] cursorPos = { -1, -1 };
	// geometry and state of the current screen transition
	private static int startX;
	private static int startY;
	private static int cellWidth;
	private static int curX;
	private static int cellHeight;
	private static int endX;
	private static int gridCols;
	private static int gridRows;
	private static int barWidth;
	private static int barHeight;
	private static boolean transitionIn = true;
	private static boolean debugOverlay = false;
	public String loadingText = "LOADING...";
	public String gameName = "PINEWOOD SOFT";
	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final int fontHeight;
	public static final int charWidth;
	private static int scrollOffset;
	public static boolean dialogVisible;
	public static char[] charBuffer;
	public static boolean choiceActive;
	public static boolean busy2;
	public static int messageTick;
	public static char[] choiceChars;
	private static int lastCursorX;
	private static int lastCursorY;
	private int[] choiceCursor = new int[3];
	public static boolean saving;
	public static Vector dialogLines;
	private static int dialogWidth;
	public boolean canContinue = false;
	private static int[] flags;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;

	/** Encodes the persistent island-progress array to bytes. */
	private byte[] encodeIslandData() {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			for (int i = 0; i < cursorPos.length; i++) {
				d.writeInt(cursorPos[i]);
			}
		} catch (IOException e) {
		}
		// Each int is written as four big-endian bytes, so the two-entry array gives an 8-byte
		// record.
		return out.toByteArray();
	}

	/**
	 * Writes the save data for the named record store, creating its records
	 * on first use.
	 */
	private boolean saveRecord(String recordName) {
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			// Check if the record exists
			boolean isNewRecord = false;
			// A store with no records is treated as new, so every write below appends; otherwise
			// record ids 1..6 are overwritten in place and must already exist.
			if (recordStore.getNumRecords() < 1) {
				isNewRecord = true;
			}
			if (recordName.equals("keyValue_HYTX")) {
				byte[] data = buildUnlocks();
				if (isNewRecord) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} else if (recordName.equals("LOADER_HYTX")) {
				byte[] data = encodeIslandData();
				if (isNewRecord) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} else {
				// Records are added in order 1..6 on first save, so addRecord hands out ids that
				// match the setRecord ids used on later saves; reordering the cases would break
				// that mapping.
				for (int i = 1; i < 7; i++) {
					byte[] data;
					switch (i) {
					case 1:
						data = buildItemData();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(1, data, 0, data.length);
						}
						break;
					case 2:
						data = buildUnlockData();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(2, data, 0, data.length);
						}
						break;
					case 3:
						data = buildFlagData();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(3, data, 0, data.length);
						}
						break;
					case 4:
						data = buildShortList();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(4, data, 0, data.length);
						}
						break;
					case 5:
						data = buildEntries();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(5, data, 0, data.length);
						}
						break;
					case 6:
						// Gold and ammo are copied into the statics before buildGameState runs so
						// the record captures the player's current values.
						goldCount = player.stats.gold;
						ammoCount = player.stats.ammo;
						data = buildGameState();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(6, data, 0, data.length);
						}
						break;

					}
				}
			}

			// The store is closed before the loader record is written, because the recursive call
			// reopens recordStore under a different name and would otherwise leave this handle
			// open.
			recordStore.closeRecordStore();
			// Only the two island saves update the loader record; the recursion ends there because
			// "LOADER_HYTX" takes the single-record branch.
			if (recordName.equals("Island1_HYTX")) {
				cursorPos[0] = player.islandId;
				saveRecord("LOADER_HYTX");
			} else if (recordName.equals("Island2_HYTX")) {
				cursorPos[1] = player.islandId;
				saveRecord("LOADER_HYTX");
			}
		} catch (Exception e) {
		}
		// Returns true even when an exception was swallowed, so callers cannot tell whether the
		// save succeeded.
		return true;
	}

	/**
	 * Selects the next transition effect and loads the text for the scene about
	 * to be displayed.
	 */
	public static void startScene(boolean reverse) {
		debugOverlay = true;
		initTransition(reverse);
		if (!reverse) {
			if (currentTurnUnit == 1) {
				pendingText = openingText();
			} else if (currentTurnUnit == -1) {
				pendingText = prologueLines();
			}

			charBuffer = null;
			// pendingText must be non-null here; a currentTurnUnit other than 1 or -1 keeps the
			// previous text.
			charBuffer = new char[pendingText.length()];
			System.arraycopy(pendingText.toCharArray(), 0, charBuffer, 0,
					charBuffer.length);
		}
	}

	/**
	 * Picks a random screen-transition effect and initialises its geometry;
	 * the actual drawing is done by {@link #paintTransition(Graphics)}.
	 */
	private static void initTransition(boolean reverse) {
		// Only cases 0..2 can be picked here, assuming the range is inclusive; cases 3 and 4 set
		// up the other effects.
		startX = randomInRange(0, 2);

		switch (startX) {
		case 0:
			cellWidth = 9;
			// Example: 176 / 9 = 19 rem 5 gives 20-pixel columns, so nine columns cover the full
			// width.
			startY = 176 / cellWidth;
			if (176 % cellWidth != 0) {
				startY++;
			}
			if (reverse) {
				// Reverse shrinks from the full column width down to -cellWidth, so every
				// staggered column reaches zero before the effect ends.
				barWidth = 0 - cellWidth;
				curX = startY;
				transitionIn = false;
			} else {
				barWidth = startY + cellWidth;
				curX = 0;
				transitionIn = true;
			}
			cellHeight = 0;
			endX = 0;
			gridCols = 1;
			break;
		case 1:
			cellWidth = 10;
			// Example: 205 / 10 = 20 rem 5 gives 21-pixel rows for ten bands.
			cellHeight = 205 / cellWidth;
			if (205 % cellWidth != 0) {
				cellHeight++;
			}
			if (reverse) {
				barHeight = 0 - cellWidth;
				endX = cellHeight;
				transitionIn = false;
			} else {
				barHeight = cellHeight + cellWidth;
				endX = 0;
				transitionIn = true;
			}
			curX = 0;
			startY = 0;
			gridRows = 1;
			break;
		case 2:
			cellWidth = computeSpan(176, 205) / 20 + 1;
			startY = 20;
			cellHeight = 20;
			if (reverse) {
				barWidth = 0;
				barHeight = 0;
				endX = startY;
				curX = cellHeight;
			} else {
				barWidth = startY;
				barHeight = cellHeight;
				endX = 0;
				curX = 0;
			}
			gridCols = 1;
			gridRows = 1;
			break;
		case 3:
			cellWidth = 205;
			startY = 176;
			if (reverse) {
				curX = startY;
				barWidth = -8;
				transitionIn = false;
			} else {
				curX = 0;
				barWidth = startY + 8;
				transitionIn = true;
			}
			cellHeight = 1;
			gridCols = 8;
			break;
		case 4:
			cellWidth = 176;
			cellHeight = 205;
			if (reverse) {
				endX = cellHeight;
				barHeight = -4;
			} else {
				endX = 0;
				barHeight = cellHeight + 4;
			}
			startY = 1;
			gridRows = 4;
			break;
		}
	}

	/**
	 * Advances and draws the active screen-transition frame, then runs the
	 * end handling once the transition completes.
	 */
	private void paintTransition(Graphics screen) {
		screen.setClip(0, 0, 176, 205);
		switch (startX) {
		case 0:
			if (curX != barWidth) {
				screen.setColor(0);
				if (curX > barWidth) {
					curX -= gridCols;
					for (int i = cellWidth; --i >= 0;) {
						int x1 = 0;
						// Columns are staggered by index, so each one opens or closes one step
						// after its neighbour.
						if ((x1 = startY - curX - (cellWidth - i)) < 0) {
							x1 = 0;
						}
						screen.fillRect(i * startY, 0, startY - x1, 205);
					}
				} else {
					curX += gridCols;
					for (int i = cellWidth; --i >= 0;) {
						int x1 = 0;
						if ((x1 = curX - i) < 0) {
							x1 = 0;
						}
						screen.fillRect(i * startY, 0, x1, 205);
					}
					if (curX >= startY) {
						drawStoryText(screen);
					}
				}
			} else {
				// The forward pass ends on a black screen and advances the scene, then the
				// transition plays again in reverse (startScene(true)) and finishTransition ends
				// it.
				if (transitionIn) {
					transitionIn = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}
			drawTitle(screen);
			break;
		case 1:
			if (endX != barHeight) {
				screen.setColor(0);
				if (endX > barHeight) {
					endX -= gridRows;
					for (int j = cellWidth; --j >= 0;) {
						int y2 = 0;
						if ((y2 = cellHeight - endX - (cellWidth - j)) < 0) {
							y2 = 0;
						}
						screen.fillRect(0, j * cellHeight, 176, cellHeight - y2);
					}
				} else {
					endX += gridRows;
					for (int j = cellWidth; --j >= 0;) {
						int y2 = 0;
						if ((y2 = endX - j) < 0) {
							y2 = 0;
						}
						screen.fillRect(0, j * cellHeight, 176, y2);
					}
					if (endX >= cellHeight) {
						drawStoryText(screen);
					}
				}
			} else {
				if (transitionIn) {
					transitionIn = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		case 2:
			if (endX != barWidth) {
				if (endX < barHeight) {
					endX += gridRows;
					curX += gridCols;
				} else {
					endX -= gridRows;
					curX -= gridCols;
				}
				for (int j = cellWidth; --j >= 0;) {
					for (int k = cellWidth; --k >= 0;) {
						screen.setColor(0);
						screen.fillRect(k * startY, j * cellHeight, curX, endX);
					}
				}
				if (curX >= startY) {
					drawStoryText(screen);
				}
			} else {
				if (transitionIn) {
					transitionIn = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		case 3:
			if (curX != barWidth) {
				if (curX < barWidth) {
					curX += gridCols;
				} else {
					curX -= gridCols;
				}
				screen.setColor(0);
				for (int j = cellWidth; --j >= 0;) {
					if ((j & 1) == 0) {
						screen.fillRect(0, j * cellHeight, curX, cellHeight);
					} else {
						screen.fillRect(176 - curX, j * cellHeight, curX,
								cellHeight);
					}
				}
			} else {
				if (transitionIn) {
					transitionIn = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		case 4:
			if (endX != barHeight) {
				if (endX < barHeight) {
					endX += gridRows;
				} else {
					endX -= gridRows;
				}
				screen.setColor(0);
				for (int j = cellWidth; --j >= 0;) {
					if ((j & 1) == 0) {
						screen.fillRect(j * startY, 0, startY, endX);
					} else {
						screen.fillRect(j * startY, cellHeight - endX, startY,
								endX);
					}
				}
			} else {
				if (transitionIn) {
					transitionIn = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		}
	}

	/** Ends a transition and resets the pending state. */
	private static void finishTransition() {
		transitionIn = true;
		debugOverlay = false;
		resetState();
	}

	private void drawStoryText(Graphics screen) {
		screen.setColor(0xffffff);
		screen.setFont(smallFont);
		if (currentTurnUnit == 1) {
			drawWrappedChars(screen, 5, 82, charBuffer, 0, 10, 166, 0xffffff, 20);

		} else if (currentTurnUnit == -1) {
			screen.drawString("<SAINT STONE>", 88, 20,
					Graphics.HCENTER | Graphics.TOP);
			drawWrappedChars(screen, 5, 40, charBuffer, 0, 10, 166, 0xffffff, 20);
		}
	}

	/** Advances to the next stage / scene once a transition completes. */
	private void advanceScene() {
		// When introDone is set, the stage restarts and a reverse transition starts immediately
		// instead of ending the turn.
		if (introDone) {
			introDone = false;
			stopMusic();
			musicId = -1;
			restartStage();
			startScene(true);
			return;
		}
		if (tileSize == 7) {
			setScene(4);
		}

		try {
			stopMusic();
			musicId = -1;
			if (lastMusicId != -1) {
				musicId = lastMusicId;
				lastMusicId = -1;
			}
		} catch (Exception e) {
		}

		if (pendingAction > -1) {
			processPendingAction();
		} else {
			Actions.endTurn();
			Actions.clearSelection();
		}
	}

	private void drawTitle(Graphics screen) {
		SpriteSheet.resetClip(screen);
		drawOutlinedText(screen, gameName, smallFont, 146, 175, 0xffffff, 0,
				Graphics.BOTTOM | Graphics.RIGHT);
		drawOutlinedText(screen, loadingText, smallFont, 162, 175, 0x9e0b0e,
				0, Graphics.TOP | Graphics.RIGHT);
	}

	private void handleChoice() {
		if ((GameCanvas.isPressed(keyStates[4]) || GameCanvas
				.isPressed(65536))
				&& choiceActive) {
			GameCanvas.resetState();
			if (choiceCursor[0] < 2) {
				choiceCursor[0] = 2;
				choiceCursor[1] = 0;
			} else {
				// lastCursorX is the index after the last char drawn; while it is short of the
				// text length, the next page starts there, and otherwise the choice box is closed.
				if (lastCursorX < choiceChars.length) {
					choiceCursor[0] = 0;
					choiceCursor[1] = 0;
					lastCursorY = lastCursorX;
				} else {

					choiceCursor[0] = 0;
					choiceCursor[1] = 0;
					choiceChars = null;
					lastCursorX = 0;
					lastCursorY = lastCursorX;
					choiceActive = false;
					// -300 marks a message opened by setChoiceText; closing it only clears the
					// busy flags and does not end the turn.
					if (messageTick == -300) {
						choiceActive = false;
						busy2 = false;
						return;
					}
					Actions.endTurn();
					Actions.clearSelection();
				}
			}
		}
	}

	private void drawFrame(Graphics g) {

		g.setClip(12, 142, 152, 4);
		drawBorder(g, 0, 142, 63);

		g.setClip(0, 156, 176, 35);
		drawBorder(g, 0, 142, 63);
		g.setClip(48, 200, 80, 4);
		drawBorder(g, 0, 142, 63);

		g.setClip(0, 0, 176, 205);
		g.setColor(0);
		g.fillRect(4, 146, 168, 55);

		cursorSprite.draw(g, 88, 139, false, false,
				cursorSprite.getFrameIndex(9), 0);
	}

	private static void drawBorder(Graphics g, int x0, int y0, int x1) {
		g.setColor(0x906030);
		// Four nested rectangles, each inset 1 pixel, drawn from outer to inner to form a bevelled
		// border; x1 is the outer height.
		g.drawRect(x0 + 0, y0 + 0, 176 - ((x0 + 0) * 2) - 1, x1 - 1);
		g.setColor(0xf8f0a0);
		g.drawRect(x0 + 1, y0 + 1, 176 - ((x0 + 1) * 2) - 1, x1 - 3);
		g.setColor(0x583020);
		g.drawRect(x0 + 2, y0 + 2, 176 - ((x0 + 2) * 2) - 1, x1 - 5);
		g.setColor(0);
		g.drawRect(x0 + 3, y0 + 3, 176 - ((x0 + 3) * 2) - 1, x1 - 7);
	}

	private void drawChoices(Graphics g) {
		if (choiceChars != null) {
			drawFrame(g);
			g.setClip(0, 0, 176, 205);
			int choiceColor = 0;
			if (messageTick == -100) {
				choiceColor = 0xff0000;
			} else if (messageTick == -300) {
				choiceColor = 0x00ff00;
			} else {
				choiceColor = 0xffffff;
			}
			lastCursorX = drawWrappedChars(g, 14, 170, choiceChars,
					lastCursorY, 2, 148, choiceColor, Graphics.BOTTOM
							| Graphics.LEFT);
			// Once both reveal rows are uncovered, a triangle blinks with a cycle of 8 frames:
			// shown for 4, hidden for 4.
			if (choiceCursor[0] > 1) {
				g.setColor(0xff0000);
				if (choiceCursor[2] < 4) {
					g.fillTriangle(161, 195, 156, 190, 166, 190);
				}
				if (choiceCursor[2] > 6) {
					choiceCursor[2] = 0;
				} else {
					choiceCursor[2]++;
				}
			}
			g.setColor(0);
			for (int i = 0; i < 2; i++) {

				// Rows after the cursor row stay black, and the cursor row's mask shrinks by
				// charWidth each frame, giving a typewriter reveal.
				if (i > choiceCursor[0]) {
					g.fillRect(14, 151 + (i * 20), 148, 20 + 1);
				} else if (i == choiceCursor[0]) {
					g.fillRect(14 + choiceCursor[1], 151 + (i * 20),
							148 - choiceCursor[1], 20 + 1);
					if (choiceCursor[1] >= 148) {
						choiceCursor[0]++;
						choiceCursor[1] = 0;
					} else {
						choiceCursor[1] += charWidth;
					}
				}
			}
		}
	}

	/** Loads the text into the char buffer and counts its wrapped lines. */
	private void wrapText(String text, int width) {
		charBuffer = null;
		charBuffer = new char[text.length()];
		System.arraycopy(text.toCharArray(), 0, charBuffer, 0,
				charBuffer.length);

		scrollOffset = 0;
		saving = true;
		int start = 0; // start of the current chars to draw
		int numChars = 1; // starting # of chars to draw
		char c;
		int line = 1; // number of lines so far
		int textLength = charBuffer.length;
		int maxStringWidth = width;
		int differ = 0; // letters in a row at the end of the current run
		int lineWidth = 0;
		while (start < textLength) {
			// Measures the run from start to start+numChars-1; the run grows one char at a time
			// until it reaches the width.
			lineWidth = smallFont.charsWidth(charBuffer, start, numChars);
			c = charBuffer[start + numChars - 1]; // 获取当前截取的字母
			if (isLetter(c)) {
				differ++;
			} else
				differ = 0;
			// On overflow the line breaks before the trailing run of letters, so a word is moved
			// whole to the next line; differ counts that run.
			if (lineWidth >= maxStringWidth) { // found a word wrap
				line++; // draw on next line
				// Example: numChars 12 with the last 4 chars all letters advances start by 7,
				// keeping the word for the next line. A single word wider than the line gives an
				// advance of 0, and the loop never ends.
				start += numChars - 1 - differ; // start drawing later
				numChars = 1;
				differ = 0;
			} else {
				if (start + numChars < textLength) // if there are more chars to
				{ // be drawn
					numChars++; // add another to test
				} else {
					break;
				}
			}
		}
		// Holds the total wrapped line count, which is at least 1 even for empty text.
		detailOffset = line;
	}

	private void drawText(Graphics g, int x, int y, int width) {
		if (saving) {
			drawWrappedChars(g, x, y - scrollOffset, charBuffer, 0, 20, width,
					0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Splits the text at '|' into dialog lines and remembers the widest one.
	 */
	public static void setDialogText(String text) {
		dialogLines.removeAllElements();
		scrollOffset = 0;
		dialogVisible = true;
		char upText[] = text.toCharArray();
		int start = 0;
		int max = 0;
		String s = null;
		// Each '|' ends a line; text after the last '|' becomes the final line. A trailing '|'
		// adds no empty line, and empty text adds none.
		for (int i = 0; i < upText.length; i++) {
			if (upText[i] == '|') {
				s = String.valueOf(upText, start, i - start);
				dialogLines.addElement(s);

				if (defaultFont.stringWidth(s) > max) {
					max = defaultFont.stringWidth(s);
				}
				if (i < upText.length - 1) {
					start = i + 1;
				} else
					break;
			}
			if (i == upText.length - 1) {
				s = String.valueOf(upText, start, i - start + 1);
				dialogLines.addElement(s);
				if (defaultFont.stringWidth(s) > max) {
					max = defaultFont.stringWidth(s);
				}
			}
		}
		dialogWidth = max;
	}

	private void drawDialog(Graphics g) {
		int width = dialogWidth + 10;
		int height = 20 * dialogLines.size() + 10;
		// The box is centred on the 176x205 screen; the width is the widest line plus 10 pixels of
		// padding.
		int x = (176 - width) >> 1;
		int y = (205 - height) >> 1;

		drawBox(g, x, y, width, height, 0x515050);
		g.setColor(0xffffff);
		g.setFont(smallFont);

		for (int i = 0; i < dialogLines.size(); i++) {
			g.drawString((String) dialogLines.elementAt(i), 88,
					5 + y + (i * 20) + ((20 - fontHeight) >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
		// The dialog stays visible for about 31 frames and then hides itself.
		scrollOffset++;
		if (scrollOffset > 30) {
			scrollOffset = 0;
			dialogVisible = false;
		}
	}

	private static void setChoiceText(String text) {
		messageTick = -300;

		choiceChars = new char[text.length()];
		System.arraycopy(text.toCharArray(), 0, choiceChars, 0,
				choiceChars.length);
		choiceActive = true;
		busy2 = true;
		if (player.restoreOnLoad) {
			restoreMode();
		}
	}

	/**
	 * Draws up to the given number of word-wrapped lines starting at start and
	 * returns the index of the first char not drawn.
	 */
	private int drawWrappedChars(Graphics g, int x, int y, char[] text,
			int start, int lines, int width, int color, int anchor) {
		g.setColor(color);
		g.setFont(smallFont);
		char c;
		int numChars = 0;
		int textLength = text.length;

		int differ = 0;
		int lineWidth = 0;
		// Each line is 20 pixels below the previous one; returning early when start reaches the
		// end lets callers page through text using the returned index.
		for (int i = 0; i < lines; i++) {
			if (start >= textLength) {
				return start;
			}
			numChars = 1;
			differ = 0;

			while (true) // repeat this block till we've drawn the line
			{
				lineWidth = smallFont.charsWidth(text, start, numChars);
				c = text[start + numChars - 1]; // 获取当前截取的字母
				if (isLetter(c)) {
					differ++;
				} else
					differ = 0;
				if (lineWidth >= width) { // found a word wrap
					// Same break rule as wrapText: the partial word is held back so the next line
					// starts on it.
					g.drawChars(text, start, numChars - 1 - differ, x,
							y + i * 20, anchor);
					start += numChars - 1 - differ; // start drawing later
					break;
				} else {
					if (start + numChars < textLength) // if there are more
														// chars
					{ // be drawn
						numChars++; // add another to test
					} else {
						// The final line is drawn whole, and the returned index equals
						// text.length, which tells callers the text is finished.
						g.drawChars(text, start, numChars, x, y + i * 20,
								anchor);
						return start + numChars;
					}
				}
			}
		}
		return start;
	}

	private static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '\'');
	}

	private static void drawOutlinedText(Graphics g, String s, Font f, int x,
			int y, int color, int color2, int mode) {
		g.setColor(color2);
		g.setFont(f);
		// Eight offset copies in color2 surround the final draw, giving a one-pixel outline.
		g.drawString(s, x, y - 1, mode);
		g.drawString(s, x + 1, y - 1, mode);
		g.drawString(s, x + 1, y, mode);
		g.drawString(s, x + 1, y + 1, mode);
		g.drawString(s, x, y + 1, mode);
		g.drawString(s, x - 1, y + 1, mode);
		g.drawString(s, x - 1, y, mode);
		g.drawString(s, x - 1, y - 1, mode);
		g.setColor(color);
		g.drawString(s, x, y, mode);
	}

	/**
	 * Draws a drop-shadowed (two-pass) string.
	 */
	private static void drawShadowText(Graphics g, String s, Font f, int x,
			int y, int color, int color2, int mode) {
		g.setColor(color2);
		g.setFont(f);
		g.drawString(s, x, y + 1, mode);
		g.drawString(s, x + 1, y, mode);
		g.setColor(color);
		g.drawString(s, x, y, mode);
	}

	private static void drawLogo(Graphics g) {
		fillScreen(g, 0);
		SpriteSheet.drawImageRegion(g, logoImage, 0, 88, 102, 3);
	}

	/**
	 * Clears the flag array and the continue state.
	 */
	private void clearFlags() {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		canContinue = false;
	}
}
