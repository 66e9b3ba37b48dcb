import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints the inventory board, the 3x3 item grid, the entry list and the options menu.
 * Much of its state is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
  private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};

	private String statusText = "Not Setting";
	public static int tileSize = 18;
	private static int menuCursor = 0;
	private static int selectedSlot2 = -1;
	private static int altCursor = -1;
	public int actionState = 0;
	public int selectedIndex = -1;
	public int dragTarget = -1;
	public static int activeKey = -1;
  public static int frameCounter;
	public static int lives = 0;
  private static byte[] byteBuffer;
	private static Random random = new Random();
	public static Sprite cursorSprite;
	public static Sprite cursorSprite2;
	public static int gridColumns = 4;
	public static int currentMode = -1;
  public static int hoverIndex2 = -1;
  public static int lastAction = -1;
  public static Player2 player;
	public int animStep = 0;
  private int detailOffset;
  private int blinkTimer;
  private int scrollIndex = 0;
  public String[] optionLabels = {"SAVE", "SOUND", "EXIT"};
	private int barX;
    private int visibleRows;
    private int scrollOffset2 = 0;
    public int[] cursorPos = {-1, -1};
    public static final Font defaultFont = Font.getDefaultFont();
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int fontHeight;
  public static final int charWidth;
  private static int scrollOffset;
  
	/**
	 * The board is 4 columns by 3 rows of 16-pixel cells, 21 pixels apart across and 20 down. For
	 * example, slot 6 is column 2, row 1, so its cell sits at x 49+42=91, y 56+20=76.
	 */
	private void paintBoard(Graphics graphics) {
      int cursorX;
      int cursorY;
      int n = 0;
  	// The clip is reset to the full 176x205 area first, because the earlier paint steps may have
  	// left a narrower clip.
  	graphics.setClip(0, 0, 176, 205);
		graphics.setColor(0);
		for (int i = 0; i < 3; i++) {
          graphics.fillRect(88 + (i - 1) * 21, 56, 1, 56);
          graphics.fillRect(49, 73 + i * 20, 79, 1);
        }

		for (int row = 0; row < 3; row++) {
            for (int i = 0; i < 4; i++) {
                graphics.fillRect(49 + i * 21, 56 + row * 20, 16, 16);
            }
        }

		graphics.fillRect(49, 116, 79, 30);
		drawFrameRowAligned(graphics, 1, 88, 43, 0, 17);
		int highlightX = 0;
        int highlightY = 0;
        blinkTimer++;
		if (selectedSlot2 > -1) {
          // Only slots 0-11 map onto the grid. Slot 12 would fall on a fourth row below the board.
          int cellX = 49 + selectedSlot2 % 4 * 21;
          int cellY = 56 + selectedSlot2 / 4 * 20;
          // The popup anchor sits 5 pixels to the right of the selected cell.
          highlightX = cellX + 16 + 5;
          highlightY = cellY;
			// The animated frame marks the hovered cell only while it is not the cell already
			// picked, and no detail panel or prompt is open.
			if (selectedIndex != selectedSlot2 && actionState <= 1) {
				cursorSprite2.paint(graphics, cellX - 1, cellY - 1, false, false, cursorSprite2.currentFrame, 0);
				cursorSprite2.nextFrame();
			}

			if (actionState == 1) {
              cursorX = 49 + selectedIndex % 4 * 21;
              cursorY = 56 + selectedIndex / 4 * 20;
				cursorSprite.paint(graphics, cursorX, cursorY, false, false, cursorSprite.animationFrame(7), 0);
			} else if (actionState > 1) {
				cursorSprite.paint(graphics, cellX, cellY, false, false, cursorSprite.animationFrame(7), 0);
			}

		}

      int selectedIndex2 = 0;

		// Page 2 shows the first twelve slots, any other page the next twelve
		if (menuCursor == 2) {
            selectedIndex2 = selectedSlot2;
			for (int i = 0; i < 12; i++) {
				if (player.slots[i] != null) {
                  int iconIndex = player.slots[i].iconId;
                  int cellX = 49 + i % 4 * 21;
                  int cellY = 56 + i / 4 * 20;
					drawIcon(graphics, iconIndex, cellX, cellY);
					// Counts below 10 get a leading "0" drawn 5 pixels to the left of the count.
					// For example, a count of 7 draws "0" at cellX+14 and "7" at cellX+18, so it
					// reads "07".
					if (player.slots[i].count < 10) {
						drawNumber(graphics, 0, cellX + 18 - 5 + 1, cellY + 11, 0, 1);
					}

					drawNumber(graphics, player.slots[i].count, cellX + 18, cellY + 11, 0, 1);
				}
			}
		} else {
            // On any other page, the grid index is offset by 12, so slots must have room for at
            // least 24 entries.
            selectedIndex2 = selectedSlot2 + 12;
			for (int i = 0; i < 12; i++) {
				if (player.slots[i + 12] != null) {
                  int iconIndex = player.slots[i + 12].iconId;
                  int cellX = 49 + i % 4 * 21;
                  int cellY = 56 + i / 4 * 20;
					drawIcon(graphics, iconIndex, cellX, cellY);
					if (player.slots[i + 12].count < 10) {
						drawNumber(graphics, 0, cellX + 18 - 5 + 1, cellY + 11, 0, 1);
					}

					drawNumber(graphics, player.slots[i + 12].count, cellX + 18, cellY + 11, 0, 1);
				}
			}
		}

		// This tests the page-adjusted index, so on the second page the panel reads slot
		// selectedSlot2+12.
		if (selectedSlot2 > -1 && player.slots[selectedIndex2] != null) {
          int cardIcon = 0;
          // Only the first four effects are shown, because the block below has four places.
          cardIcon = (cardIcon = player.slots[selectedIndex2].effectCount()) > 4 ? 4 : cardIcon;

			// Up to four effects, laid out in a two-by-two block
			for (int i = 0; i < cardIcon; i++) {
              int effectIcon;
				if ((effectIcon = mapCardCode(player.slots[selectedIndex2].effectId(i))) != -1) {
                  int textX;
					// n counts only effects that have an icon, so a skipped id leaves no gap.
					// Places 1-4 are (50,122), (50,136), (90,122) and (90,136). Their numbers are
					// right-aligned at x 89 or 129.
					textX = ++n == 1 || n == 2 ? 50 : 90;
                  int textY = n == 1 || n == 3 ? 122 : 136;
                  int numberX = n == 1 || n == 2 ? 89 : 129;
					drawFrameRow(graphics, effectIcon, textX, textY, -1);
					drawNumber(graphics, player.slots[selectedIndex2].effectValue(i), numberX, textY, 0, 4);
				}
			}

			if (actionState < 1 && lastAction == 2) {
              // The popup is wide enough for three characters plus 10 pixels of margin.
              int popupWidth = charWidth * 3 + 10;
				// The right-most column opens the popup on the left side
				if ((selectedIndex2 + 1) % 4 == 0) {
					// This moves the popup left by its width, the 16-pixel cell, the 5-pixel gap
					// and 2 more pixels, so it stays on screen.
					highlightX -= popupWidth + 16 + 5 + 2;
				}

				// blinkTimer rises by one on every paint, so the popup shows only while the timer
				// is between 6 and 29.
				if (blinkTimer > 5 && blinkTimer < 30) {
					drawBox(graphics, highlightX, highlightY, popupWidth, 32, 5328976);
					drawFrameRowAligned(graphics, 28, highlightX + popupWidth / 2, highlightY + 5, 0, 17);
					cursorSprite.paint(graphics, highlightX + 5, highlightY + 20, false, false, cursorSprite.animationFrame(10), 0);
					int toolIcon;
                  // The value shown is power/5, and never less than 1. For example, power 3 shows
                  // 1 and power 12 shows 2.
                  if ((toolIcon = player.slots[selectedIndex2].power / 5) <= 0) {
						toolIcon = 1;
					}
                  int padding = 5;
					drawNumber(graphics, toolIcon, highlightX + popupWidth - padding, highlightY + 20, 0, 1);
				}
			}
		}

		if (lastAction == 2) {
			cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.animationFrame(4), 0);
		} else {
			cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.animationFrame(3), 0);
		}

		if (actionState == 2) {
          int boxWidth = 116;
          int boxHeight = 145;
			// Grow the detail panel over ten frames
			if (animStep <= 10) {
				// animStep runs from 0 to 10, and the panel grows with its right edge fixed at x
				// 146. For example, at step 5 the panel is 58x72.
				boxWidth = 116 * animStep / 10;
				boxHeight = 145 * animStep / 10;
				if (animStep < 10) {
					animStep++;
				}
			}

			drawBox(graphics, 146 - boxWidth, 30, boxWidth, boxHeight, 16381889);
          // Text is drawn only once the panel is fully open, so it never spills outside a
          // half-grown box.
          if (selectedIndex2 > -1 && animStep >= 10) {
				graphics.setColor(0);
				graphics.setFont(smallFont);
              int clipWidth = boxWidth - 32;
				graphics.setClip(146 - boxWidth + 26, 36, clipWidth, fontHeight);
				// Names wider than the panel scroll sideways
				if (clipWidth < defaultFont.stringWidth(player.slots[selectedIndex2].name)) {
					// The name advances 2 pixels per frame. It then restarts at -clipWidth, which
					// brings it back in from the right edge of the clip.
					scrollIndex += 2;
					if (scrollIndex > defaultFont.stringWidth(player.slots[selectedIndex2].name)) {
						scrollIndex = -clipWidth;
					}

					graphics.drawString(player.slots[selectedIndex2].name, 146 - boxWidth + 26 - scrollIndex, 36, 20);
				} else {
					// Anchor 24 is TOP|RIGHT, so a short name ends at x 140.
					graphics.drawString(player.slots[selectedIndex2].name, 140, 36, 24);
				}

				graphics.setClip(146 - boxWidth + 3, 58, boxWidth - 6, boxHeight - 25 - 6 - 5);
              int pageHeight = 61;
				drawText(graphics, 36, pageHeight, 104);
			}

			if (animStep >= 10) {
              int rowY = player.slots[selectedIndex2].iconId;
              int linkX = 0;
				// The clip is reset before drawing the icon frame, because the text clips above
				// are narrower than the icon area.
				SpriteSheet.resetClip(graphics);
				graphics.setColor(0);
				graphics.drawRect(35, 35, 17, 17);
				graphics.setColor(7434352);
				graphics.fillRect(36, 36, 16, 16);
				drawIcon(graphics, rowY, 36, 36);
			}
		} else if (actionState == 5) {
			cursorX = charWidth * 8 + 10;
			// Subtraction binds tighter than >>, so this is (176 - width) / 2, which centers the
			// box on the 176-wide screen.
			int alertX = 176 - cursorX >> 1;
			drawBox(graphics, alertX, 77, cursorX, 50, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(messages[0], 88, 82, 17);
			graphics.drawString(messages[4], alertX + 5, 102, 20);
			graphics.drawString(messages[5], alertX + cursorX - 5, 102, 24);
		} else if (actionState == 6) {
			cursorX = charWidth * 8 + 20;
			drawBox(graphics, 176 - cursorX >> 1, 87, cursorX, 30, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(message(1), 88, 92, 17);
		} else if (actionState == 11) {
			cursorX = charWidth * 8 + 20;
			cursorY = 176 - cursorX >> 1;
			drawBox(graphics, cursorY, 77, cursorX, 50, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(messages[14], 88, 80, 17);
			graphics.drawString(messages[4], cursorY + 5, 102, 20);
			graphics.drawString(messages[5], cursorY + cursorX - 5, 102, 24);
		} else if (actionState == 3) {
			cursorX = charWidth * 8 + 10;
			cursorY = 176 - cursorX >> 1;
			drawBox(graphics, cursorY, 77, cursorX, 50, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(messages[3], 88, 80, 17);
			graphics.drawString(messages[4], cursorY + 5, 102, 20);
			graphics.drawString(messages[5], cursorY + cursorX - 5, 102, 24);
		} else if (actionState == 9) {
			cursorX = charWidth * 8 + 10;
			cursorY = 176 - cursorX >> 1;
			drawBox(graphics, cursorY, 77, cursorX, 50, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(messages[9], 88, 80, 17);
			graphics.drawString(messages[4], cursorY + 5, 102, 20);
			graphics.drawString(messages[5], cursorY + cursorX - 5, 102, 24);
		} else if (animStep > 0) {
			// Shrink the detail panel back
			cursorX = 116 * animStep / 10;
			cursorY = 145 * animStep / 10;
			animStep--;
			drawBox(graphics, 146 - cursorX, 30, cursorX, cursorY, 16381889);
		}

	}

	// Frame row for an effect id, or -1 when the effect has no icon
	private static int mapCardCode(int id) {
		switch (id) {
        case 2:
            return 4;
        default:
            return -1;
        case 3:
            return 6;
        case 4:
            return 10;
        case 5:
        case 7:
            return 15;
        case 6:
        case 8:
            return 16;
        case 10:
            return 17;
        case 14:
            return 5;
        case 15:
            return 18;
        case 16:
            return 19;
        case 1:
            return 2;
        }
	}

	/**
	 * Maps ids 0-8 in pairs or triples onto rows 20-23. Any other id gives -1.
	 */
	private static int mapIconIndexA(int id) {
		switch (id) {
        case 6: case 7:
            return 23;
        case 8:
            return 24;
        case 0:
        case 3:
            return 20;
        case 4:
            case 1: return 21;
        case 2:
        case 5:
            return 22;
        default:
            return -1;
		}
	}

	// Frame row of the label shown for a slot of the small grid
	private static int mapIconIndexB(int id) {
		switch (id) {
        case 0:
            return 29;
        case 1:
            return 31;
        case 2:
            return 33;
        case 3:
            return 30;
        case 4:
            return 32;
        case 5:
            return 34;
        case 6:
            return 35;
        case 7:
            return 36;
        case 8:
            return 37;
        default:
            return -1;
		}
	}

	/**
	 * A 3x3 grid with a 19-pixel pitch. Slot i is at column i%3, row i/3, so items must hold at
	 * least 9 entries.
	 */
	private void paintSmallGrid(Graphics graphics) {
    graphics.setClip(0, 0, 176, 205);

		for (int i = 0; i < 3; i++) {
			for (int i2 = 0; i2 < 3; i2++) {
				graphics.setColor(6710886);
				graphics.drawRect(61 + i2 * 19, 64 + i * 19, 17, 17);
				graphics.setColor(0);
				graphics.fillRect(62 + i2 * 19, 65 + i * 19, 16, 16);
			}
		}

		graphics.setColor(6710886);
		graphics.drawRect(61, 125, 55, 17);
		graphics.setColor(0);
		graphics.fillRect(62, 126, 54, 16);
		drawFrameRowAligned(graphics, 38, 88, 43, 0, 17);
		// State 0 shows the animated hover frame. Any other state shows the fixed pick marker,
		// offset by one pixel into the cell.
		if (selectedSlot2 > -1) {
          int tileX = 61 + selectedSlot2 % 3 * 19;
          int tileY = 64 + selectedSlot2 / 3 * 19;
			if (actionState == 0) {
				cursorSprite2.paint(graphics, tileX, tileY, false, false, cursorSprite2.currentFrame, 0);
				cursorSprite2.nextFrame();
			} else {
				cursorSprite.paint(graphics, tileX + 1, tileY + 1, false, false, cursorSprite.animationFrame(7), 0);
			}

			// The label is drawn only for an occupied slot.
			if (player.items[selectedSlot2] != null) {
				drawFrameRowAligned(graphics, mapIconIndexB(selectedSlot2), 89, 130, 0, 17);
			}
		}

		for (int i = 0; i < 9; i++) {
			if (player.items[i] != null) {
				drawIcon(graphics, player.items[i].iconIndex, 62 + i % 3 * 19, 65 + i / 3 * 19);
			}
		}

		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.animationFrame(8), 0);
		// Drawn at the same point after frame 8, so frame 4 is painted on top.
		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.animationFrame(4), 0);
		if (actionState == 7) {
            int promptWidth = charWidth * 8 + 20;
            int promptX = 176 - promptWidth >> 1;
			drawBox(graphics, promptX, 87, promptWidth, 30, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(message(0), 88, 92, 17);
		}

		int itemIndex = 0;

		// The panel grows and shrinks here as it does on the board, but here it shrinks in any
		// state other than 2.
		if (actionState != 2) {
			if (animStep > 0) {
				int panelWidth = 116 * animStep / 10;
				int panelHeight = 145 * animStep / 10;
				animStep--;
				drawBox(graphics, 146 - panelWidth, 30, panelWidth, panelHeight, 16381889);
			}
		} else {
          int panelWidth = 116;
          int panelHeight = 145;
			if (animStep <= 10) {
				panelWidth = 116 * animStep / 10;
				panelHeight = 145 * animStep / 10;
				if (animStep < 10) {
					animStep++;
				}
			}

			drawBox(graphics, 146 - panelWidth, 30, panelWidth, panelHeight, 16381889);
			if (selectedSlot2 > -1 && animStep >= 10) {
				graphics.setColor(0);
				graphics.setFont(smallFont);
              // A 40-pixel margin leaves 20 pixels on each side of the name.
              int clipWidth = panelWidth - 40;
				graphics.setClip(146 - panelWidth + 20, 36, clipWidth, fontHeight);
				if (clipWidth < defaultFont.stringWidth(player.items[selectedSlot2].name)) {
					scrollIndex += 2;
					if (scrollIndex > defaultFont.stringWidth(player.items[selectedSlot2].name)) {
						scrollIndex = -clipWidth;
					}

					graphics.drawString(player.items[selectedSlot2].name, 146 - panelWidth + 20 - scrollIndex, 36, 20);
				} else {
					// Anchor 17 is TOP|HCENTER, so a short name is centered on the screen.
					graphics.drawString(player.items[selectedSlot2].name, 88, 36, 17);
				}

				int pageHeight = 58;
				graphics.setClip(146 - panelWidth + 3, pageHeight, panelWidth - 6, panelHeight - 25 - 6 - 5);
              int textY = pageHeight + 3;
				drawText(graphics, 36, textY, 104);
			}
		}

	}

	private void paintList(Graphics graphics) {
		drawFrameRowAligned(graphics, 14, 88, 43, 0, 17);
		if (selectedSlot2 > -1) {
          // List rows are 20 pixels apart. The row is measured from the first visible entry,
          // scrollOffset2, not from entry 0.
          int highlightY = 61 + (selectedSlot2 - scrollOffset2) * 20;
			graphics.setColor(7434352);
          int highlightX = 36;
			graphics.fillRect(highlightX, highlightY - 1, barX - highlightX, fontHeight + 2);
			scrollIndex += 2;
			if (scrollIndex > defaultFont.stringWidth(player.entries[selectedSlot2].title)) {
				// -95 equals the width of the row clip, so the title re-enters from the right
				// edge.
				scrollIndex = -95;
			}
		}

		graphics.setFont(smallFont);
		if (player.entries != null) {
			// The visible window may run past the end of the list, so each index is checked
			// against entries.length.
			for (int i = scrollOffset2; i < scrollOffset2 + visibleRows; i++) {
				if (i < player.entries.length && player.entries[i] != null) {
                  int textY = 61 + (i - scrollOffset2) * 20;
                  int rowX = 36 + 1;
					graphics.setClip(rowX, textY, 95, fontHeight);
					// Unlocked entries are drawn in the highlight color and the others in white.
					if (player.entries[i].unlocked) {
						graphics.setColor(16763904);
					} else {
						graphics.setColor(16777215);
					}

					if (i == selectedSlot2) {
						// Only the selected row scrolls. The other rows stay left-aligned and are
						// cut off by the 95-pixel clip.
						graphics.drawString(player.entries[i].title, rowX - scrollIndex, textY, 20);
					} else {
						graphics.drawString(player.entries[i].title, rowX, textY, 20);
					}
				}
			}
		}

		paintBar(graphics);
		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.animationFrame(4), 0);
		if (actionState != 2) {
			if (animStep > 0) {
              int panelWidth = 116 * animStep / 10;
				int panelHeight = 145 * animStep / 10;
				animStep--;
				drawBox(graphics, 146 - panelWidth, 30, panelWidth, panelHeight, 16381889);
			}

		} else {
          int panelWidth = 116;
          int panelHeight = 145;
			if (animStep <= 10) {
				panelWidth = 116 * animStep / 10;
				panelHeight = 145 * animStep / 10;
				if (animStep < 10) {
					animStep++;
				}
			}

			drawBox(graphics, 146 - panelWidth, 30, panelWidth, panelHeight, 16381889);
			if (selectedSlot2 > -1 && animStep >= 10) {
		    	graphics.setClip(146 - panelWidth + 3, 33, panelWidth - 6, panelHeight - 6);
				graphics.setColor(0);
				graphics.setFont(smallFont);
		    	graphics.setClip(37, 36, 95, fontHeight);
				graphics.drawString(player.entries[selectedSlot2].title, 37 - scrollIndex, 36, 20);
				graphics.setClip(146 - panelWidth + 3, 58, panelWidth - 6, panelHeight - 25 - 6 - 5);
				drawText(graphics, 36, 61, 104);
				// The stat rows move up as scrollOffset grows.
				drawDetails(graphics, player.entries[selectedSlot2], 36, 61 - scrollOffset);
			}
		}

	}

	// Each stat takes two lines: its label, then value/maximum
	private void drawDetails(Graphics graphics, Entry entry, int x, int y) {
		// An entry with no stats draws nothing. statLabels, statValues and statMax must be at
		// least as long as stats.
		if (entry.stats == null) {
			return;
		}
		graphics.setColor(0);
		graphics.setFont(smallFont);
      Object dummy = null;
        // The first row starts at y + (detailOffset - 2*count)*20. For example, with 3 stats and
        // detailOffset 6 it starts at y, and with detailOffset 4 it starts 40 pixels higher.
        int i2 = y + (detailOffset - (entry.stats.length << 1)) * 20;
		for (int i = 0; i < entry.stats.length; i++) {
            graphics.drawString(new StringBuffer().append(entry.statLabels[i]).append(":").toString(), x, i2 + (i << 1) * 20, 20);
			graphics.drawString(new StringBuffer().append(entry.statValues[i]).append("/").append(entry.statMax[i]).toString(), 88, i2 + ((i << 1) + 1) * 20, 20);
		}
	}

	private void paintMenu(Graphics graphics) {
		drawFrameRowAligned(graphics, 26, 88, 43, -1, 17);
		for (int i = 0; i < optionLabels.length; i++) {
			if (selectedSlot2 == i) {
				graphics.setColor(15789651);
			} else {
				graphics.setColor(16777215);
			}

			graphics.setFont(smallFont);
			// When continuing is possible, the first option is greyed, and this overrides the
			// selection color.
			if (player.canContinue && i == 0) {
				graphics.setColor(9208964);
			}

			// Rows are fontHeight+6 apart, starting at y 74. For example, with a 12-pixel font,
			// row 2 is at y 110.
			graphics.drawString(optionLabels[i], 88, 64 + (fontHeight + 6) * i + 4 + 6, 17);
		}

		if (actionState == 8) {
          int panelWidth = charWidth * 8 + 20;
          int panelX = 176 - panelWidth >> 1;
			drawBox(graphics, panelX, 77, panelWidth, 50, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(messages[6], 88, 100, 33);
			graphics.drawString(messages[4], panelX + 5, 102, 20);
			graphics.drawString(messages[5], panelX + panelWidth - 5, 102, 24);
		} else if (actionState == 12) {
          int panelWidth = charWidth * 8 + 20;
          int panelX = 176 - panelWidth >> 1;
			drawBox(graphics, panelX, 77, panelWidth, 50, 16381889);
			graphics.setFont(smallFont);
            int i2 = 0;
            int i3 = 0;
			// Highlight the chosen save slot
			if (altCursor == 0) {
				i2 = 13565952;
			} else {
				i3 = 13565952;
			}

			graphics.setColor(i2);
            int textX = panelX + 10;
			// Anchor 36 is BOTTOM|LEFT, so 102 and 122 are the baselines of the two slot rows.
			graphics.drawString("<1>", textX, 102, 36);
			// -1 marks an empty save slot. Any other value is shown as its level number.
			if (cursorPos[0] == -1) {
				drawShadowText(graphics, "No data", smallFont, textX + charWidth * 3, 102, i2, 15724527, 36);
			} else {
				// "Level" text starts one character further left than "No data" so that the longer
				// string fits the box.
				drawShadowText(graphics, new StringBuffer().append("Level ").append(cursorPos[0]).toString(), smallFont, textX + charWidth * 2, 102, i2, 15724527, 36);
			}

			graphics.setColor(i3);
			graphics.drawString("<2>", textX, 122, 36);
			if (cursorPos[1] == -1) {
				drawShadowText(graphics, "No data", smallFont, textX + charWidth * 3, 122, i3, 15724527, 36);
			} else {
				drawShadowText(graphics, new StringBuffer().append("Level ").append(cursorPos[1]).toString(), smallFont, textX + charWidth * 2, 122, i3, 15724527, 36);
			}

		} else if (actionState == 13 || actionState == 14) {
          int panelWidth = charWidth * 8 + 20;
          int panelX = 176 - panelWidth >> 1;
			drawBox(graphics, panelX, 77, panelWidth, 50, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(messages[17], 88, 100, 33);
			graphics.drawString(messages[4], panelX + 5, 102, 20);
			graphics.drawString(messages[5], panelX + panelWidth - 5, 102, 24);
		}

	}

}
