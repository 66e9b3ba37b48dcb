import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing code for the inventory, shop and item panels, plus the box and frame helpers they use.
public final class GameCanvas extends Canvas implements Runnable {
	// ===== FIELDS =====
	public static int gameState;
	public static Graphics screenGraphics;
	public static int lineSpacing = 18;
	private String statusText = "Not Setting";
	private static int menuCursor = 0;
	private static int selectedSlot2 = -1;
	private boolean inSubMenu = false;
	public int actionState = 0;
	public int selectedIndex = -1;
	public int dragTarget = -1;

	public static int frameCounter;
	public static int areaIndex = 0;
	public static int lives = 0;

	private static byte[] byteBuffer;

	private static int cameraX;
	private static int cameraY;
	public static AnimSprite cursorSprite;
	public static AnimSprite cursorSprite2;
	public static int gridColumns = 4;

	public static int currentMode = -1;
	public static int hoverIndex2 = -1;
	public static int[] keyStates = new int[12];

	public static Image[] cursorImages = new Image[2];
	public static Player player;

	public static int currentTurnUnit = -1;

	public static Item[] inventory = new Item[8];
	public int purchaseCount = 1;
	private boolean menuOpen = true;
	public int animStep = 0;
	private int scrollIndex = 0;
	public static int focusIndex = -1;
	public static int frameCount = 0;

	public static final Font defaultFont = Font.getDefaultFont();
	public static final Font smallFont = Font.getFont(0, 0, 8);
	public static final int fontHeight;
	public static final int charWidth;

	private void drawInventory(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 205);
		graphics.setColor(0);

		for(int i = 0; i < 3; i++) {
			graphics.fillRect(88 + 21 * (i - 1), 56, 1, 36);

			if(i < 2) {
				graphics.fillRect(49, 73 + i * 20, 79, 1);
			}
		}

		for(int i = 0; i < 2; ++i) {
			for(int j = 0; j < 4; ++j) {
				graphics.fillRect(49 + j * 21, 56 + i * 20, 16, 16);
			}
		}

		graphics.fillRect(49, 96, 79, 42);
		drawFrameRowAligned(graphics, 27, 88, 42, 0, 17);

		final int slot = selectedSlot2;

		int iconX;
		int iconY;

		if(slot > -1) {
			// The slots form a 4-column grid with a 21-pixel horizontal and 20-pixel vertical
			// pitch. For example, slot 6 sits at column 2, row 1, which is (91, 76).
			iconX = 49 + slot % 4 * 21;
			iconY = 56 + slot / 4 * 20;

			// The blinking cursor is hidden on the slot already picked, so the static marker drawn
			// below is not covered by it.
			if(this.selectedIndex != slot && this.actionState <= 1) {
				cursorSprite2.paint(graphics, iconX - 1, iconY - 1, false, false, cursorSprite2.frame, 0);
				cursorSprite2.nextFrame();
			}

			if(this.actionState == 1) {
				final int selectedX = 49 + this.selectedIndex % 4 * 21;
				final int selectedY = 56 + this.selectedIndex / 4 * 20;
				cursorSprite.paint(graphics, selectedX, selectedY, false, false,
						cursorSprite.getFrameIndex(7), 0);
			} else if(this.actionState > 1) {
				cursorSprite.paint(graphics, iconX, iconY, false, false,
						cursorSprite.getFrameIndex(7), 0);
			}
		}

		// Icons are drawn after the black slot squares and the cursor sprites, so they appear on
		// top of both.
		for(int i = 0; i < 8; i++) {
			if(inventory[i] != null) {
				drawIcon(graphics, inventory[i].icon, 49 + i % 4 * 21, 56 + i / 4 * 20);
			}
		}

		if(slot > -1 && inventory[slot] != null) {
			int drawn = 0;
			int effectCount;

			// At most four effects fit in the 2x2 layout below; any further effects are not shown.
			if((effectCount = inventory[slot].getSlotCount()) > 4) {
				effectCount = 4;
			}

			for(int effect = 0; effect < effectCount; ++effect) {
				int effectIcon;

				if((effectIcon = mapCardCode(inventory[slot].getSlotId(effect))) != -1) {
					// drawn is incremented before use and counts only effects that map to an icon.
					// Entries 1 and 2 go in the left column, 3 and 4 in the right; 1 and 3 on the
					// upper row, 2 and 4 on the lower.
					iconX = ++drawn == 1 || drawn == 2 ? 50 : 90;
					iconY = drawn == 1 || drawn == 3 ? 114 : 126;
					final int valueX = drawn == 1 || drawn == 2 ? 89 : 129;
					drawFrameRow(graphics, effectIcon, iconX, iconY, 1);
					drawNumber(graphics, inventory[slot].getSlotValue(effect), valueX, iconY, 0, 4);
				}
			}

			drawFrameRow(graphics, 28, 50, 102, 0);
			cursorSprite.paint(graphics, 80, 104, false, false,
					cursorSprite.getFrameIndex(10), 0);
			drawNumber(graphics, inventory[slot].price, 90, 105, 0, 0);
		}

		cursorSprite.paint(graphics, 49, 140, false, false, cursorSprite.getFrameIndex(10), 0);

		drawNumber(graphics, player.coins, 128, 140, 2, 1);
		cursorSprite.paint(graphics, 88, 102, false, false,
				cursorSprite.getFrameIndex(4), 0);

		if(this.actionState == 2) {
			// Description panel grows in over ten frames
			int boxW = 116;
			int boxH = 145;

			if(this.animStep <= 10) {
				// Scales the panel linearly with animStep: at step 5 it is 116*5/10 = 58 wide and
				// 145*5/10 = 72 tall. Integer division means step 0 gives a zero-sized box, and
				// step 10 gives the full 116x145.
				boxW = 116 * this.animStep / 10;
				boxH = 145 * this.animStep / 10;

				// animStep stops at 10 so the panel holds at full size while actionState stays 2;
				// the shrink branch below counts it back down to 0 once actionState changes.
				if(this.animStep < 10) {
					++this.animStep;
				}
			}

			// The box is anchored on its right edge at x = 146 and grows leftward, so the left
			// edge moves from 146 toward 30 as the panel opens.
			drawBox(graphics, 146 - boxW, 30, boxW, boxH, 0xf9f7c1);

			if(slot > -1 && this.animStep >= 10) {
				graphics.setColor(0);
				graphics.setFont(smallFont);
				final int titleWidth = boxW - 34;
				// Title marquee: the offset advances 2 pixels per frame. Once the whole title has
				// scrolled past, it restarts at -titleWidth so the text re-enters from the right
				// edge of the clip.
				this.scrollIndex += 2;

				if(this.scrollIndex > defaultFont.stringWidth(inventory[slot].title)) {
					this.scrollIndex = -titleWidth;
				}

				// The clip limits the scrolling title to the strip right of the 16x16 icon frame
				// drawn at 35..52, so the text never draws over the icon.
				graphics.setClip(146 - boxW + 24 + 5, 36, titleWidth, fontHeight);
				graphics.drawString(inventory[slot].title, 146 - boxW + 24 + 5 - this.scrollIndex, 36, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(146 - boxW + 3, 58, boxW - 6, boxH - 25 - 6 - 5);
				drawText(graphics, 36, 61, 104);
			}

			// This runs even when slot is -1, and inventory[slot] then indexes with -1. Callers
			// must keep a valid slot selected while actionState is 2.
			if(this.animStep >= 10) {
				final int icon = inventory[slot].icon;
				DrawUtil.resetClip(graphics);
				graphics.setColor(0);
				graphics.drawRect(35, 35, 17, 17);
				graphics.setColor(7434352);
				graphics.fillRect(36, 36, 16, 16);
				drawIcon(graphics, icon, 36, 36);
				return;
			}
		} else {
			if(this.actionState == 10) {
				// Purchase quantity dialog
				final int boxW = charWidth * 8 + 10;
				// The dialog is centred on the 176-pixel-wide screen. Subtraction binds tighter
				// than the shift, so this is (176 - boxW) / 2.
				final int boxX = 176 - boxW >> 1;
				drawBox(graphics, boxX, 70, boxW, 65, 0x515050);
				graphics.setColor(0xffffff);
				graphics.setFont(smallFont);
				graphics.drawString(messages[10], 88, 73, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(messages[4], boxX + 5, 110, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(messages[5], boxX + boxW - 5, 110, Graphics.TOP | Graphics.RIGHT);
				cursorSprite.paint(graphics, boxX + 20, 95, false, false,
						cursorSprite.getFrameIndex(10), 0);
				// Shows the total cost as quantity times unit price. selectedIndex must point to a
				// non-null inventory slot while actionState is 10.
				drawNumber(graphics, this.purchaseCount * inventory[this.selectedIndex].price, boxX + 30, 95, 1,
						0);
				cursorSprite.paint(graphics, 88, 110, false, false,
						cursorSprite.getFrameIndex(11), 0);
				drawNumber(graphics, this.purchaseCount, 85, 110, 2, 0);
				return;
			}

			// Runs on frames when actionState is neither 2 nor 10, so the panel plays its grow
			// animation in reverse. A 10-step open therefore takes 10 frames to close.
			if(this.animStep > 0) {
				// Description panel shrinks away
				final int boxW = 116 * this.animStep / 10;
				final int boxH = 145 * this.animStep / 10;
				--this.animStep;
				drawBox(graphics, 146 - boxW, 30, boxW, boxH, 0xf9f7c1);
			}
		}
	}

	private void drawScreen(final Graphics graphics) {
		updateCamera();
		drawViewport(cameraX, cameraY);
		AnimSprite.drawBackground(screenGraphics, cameraX, cameraY);
		drawPanelFrame(graphics);
		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frame, 0);

		if(this.inSubMenu) {
			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.getFrameIndex(1), 0);
		} else if(this.menuOpen) {
			// The open and closed states toggle when the sprite's animation signals a trigger, so
			// menuOpen flips on an animation cue rather than on input.
			if(cursorSprite.isTriggered(1)) {
				this.menuOpen = false;
			}

			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.getFrameIndex(1), 0);
		} else {
			if(cursorSprite.isTriggered(2)) {
				this.menuOpen = true;
			}

			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.getFrameIndex(2), 0);
		}

		// Each menu page draws its own content over the shared frame. Values outside 0..6 draw
		// only the frame.
		switch(menuCursor) {
			case 0:
				drawShopPanel(graphics, 1);
				return;
			case 1:
				drawShopPanel(graphics, 2);
				return;
			case 2:
				this.paintBoard(graphics);
				return;
			case 3:
				this.paintBoard(graphics);
				return;
			case 4:
				this.paintSmallGrid(graphics);
				return;
			case 5:
				this.paintList(graphics);
				return;
			case 6:
				this.paintMenu(graphics);
				return;
		}
	}

	/**
	 * The frame is three nested outlines, black, then 15707201, then 6307872, around a solid fill.
	 * Each ring is inset by one pixel.
	 */
	private static void drawPanelFrame(final Graphics graphics) {
		graphics.setClip(0, 0, 176, 205);
		graphics.setColor(0);
		graphics.drawRect(33, 34, 109, 135);
		graphics.setColor(15707201);
		graphics.drawRect(34, 34 + 1, 109 - 2, 135 - 2);
		graphics.setColor(6307872);
		graphics.drawRect(34 + 1, 34 + 1 + 1, 109 - 4, 135 - 4);
		graphics.setColor(4013373);
		graphics.fillRect(36, 36 + 1, 109 - 5, 135 - 5);
	}

	/**
	 * Same ring layout as drawPanelFrame, but for any rectangle. The inner fill is (w - 6) x (h -
	 * 6), so w and h below 6 leave no fill area.
	 */
	private static void drawBox(final Graphics graphics, final int x, final int y, final int w, final int h, final int fill) {
		graphics.setClip(0, 0, 176, 205);
		graphics.setColor(0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(15707201);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(6307872);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(fill);
		graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

	private static void drawBoxWithCorners(final Graphics graphics, final int x, final int y, final int w, final int h, final int fill) {
		graphics.setClip(0, 0, 176, 205);
		graphics.setColor(0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(15707201);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(6307872);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(fill);
		graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
		cursorSprite.paint(graphics, x + 3, y + 3, false, false,
				cursorSprite.getFrameIndex(12), 0);
		// The second corner piece is flipped on both axes and anchored at the far inner corner,
		// mirroring the first one.
		cursorSprite.paint(graphics, x + w - 3, y + h - 3, true, true,
				cursorSprite.getFrameIndex(12), 0);
	}

	private void drawShopPanel(final Graphics graphics, final int mode) {
		graphics.setClip(0, 0, 176, 205);

		// Border box
		graphics.setColor(0);
		graphics.drawRect(93, 64, 37, 54);

		// Fill the interior of the border box
		graphics.setColor(6051414);
		graphics.fillRect(94, 65, 36, 53);

		drawFrameRowAligned(graphics, 0, 88, 43, -1, 17);

		if(mode == 1) {
			graphics.setColor(0);

			graphics.fillRect(88, 145, 16, 16);
			graphics.fillRect(88 + 21, 145, 16, 16);

			drawFrameRow(graphics, 2, 47, 64, 0);
			drawFrameRow(graphics, 4, 47, 76, 0);
			drawFrameRow(graphics, 5, 47, 88, 0);
			drawFrameRow(graphics, 6, 47, 100, 0);
			drawFrameRow(graphics, 9, 100, 126, 0);
			drawFrameRow(graphics, 8, 43, 148, 0);

			drawNumber(graphics, player.getStrength(), 69, 64, 2, 0);
			drawNumber(graphics, player.getDefense(), 69, 76, 2, 0);
			drawNumber(graphics, player.getAgility(), 69, 88, 2, 0);
			drawNumber(graphics, player.getMagic(), 69, 100, 2, 0);

			drawNumber(graphics, player.gold, 122, 126, 2, 0);
			drawNumber(graphics, player.ammo, 72, 125, 2, 1);
			drawNumber(graphics, player.getRange(), 72, 125, 2, 2);

			cursorSprite.paint(graphics, 44, 114, false, false,
					cursorSprite.getFrameIndex(16), 0);
			cursorSprite.paint(graphics, 55, 115, false, false,
					cursorSprite.getFrameIndex(17), 0);

			// Health bar
			graphics.setClip(58, 117, 30, 3);
			graphics.setColor(4370396);
			// Bar width is 30 * health / maxHealth; for example, 40 of 120 health gives 10 pixels.
			// A maxHealth of 0 would throw ArithmeticException.
			graphics.fillRect(58, 117, 30 * player.getHealth() / player.getMaxHealth(), 3);
			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.getFrameIndex(5), 0);
			cursorSprite.paint(graphics, 45, 134, false, false,
					cursorSprite.getFrameIndex(10), 0);
			drawNumber(graphics, player.coins, 96, 134, 2, 1);
			DrawUtil.resetClip(graphics);

			DrawUtil.drawImageRegion(graphics, cursorImages[0], 0, 94, 65, 20);

			if(selectedSlot2 > -1) {
				// In mode 1 there are only the two side-by-side slots at x = 88 and 109, so the
				// cursor moves along one axis.
				final int cursorX = 88 + selectedSlot2 * 21;

				if(this.actionState == 0) {
					cursorSprite2.paint(graphics, cursorX - 1, 144, false, false,
							cursorSprite2.frame, 0);
					cursorSprite2.nextFrame();
				} else {
					cursorSprite.paint(graphics, cursorX, 145, false, false,
							cursorSprite.getFrameIndex(7), 0);
				}
			}

			if(player.bagSlots[24] != null) {
				drawIcon(graphics, player.bagSlots[24].icon, 88, 145);
			}

			if(player.bagSlots[25] != null) {
				drawIcon(graphics, player.bagSlots[25].icon, 88 + 21, 145);
			}
		} else {
			if(mode == 2) {
				graphics.setColor(0);
				graphics.fillRect(93, 124, 16, 16);
				graphics.fillRect(112, 124, 16, 16);
				graphics.fillRect(93, 143, 16, 16);
				graphics.fillRect(112, 143, 16, 16);

				drawFrameRow(graphics, 3, 47, 64, 0);
				drawFrameRow(graphics, 10, 47, 76, 0);
				drawFrameRow(graphics, 11, 47, 88, 0);
				drawFrameRow(graphics, 39, 43, 138, 0);

				drawNumber(graphics, player.level, 69, 64, 2, 5);
				drawNumber(graphics, player.getArmor(), 69, 76, 2, 0);
				drawNumber(graphics, player.getStat(0), 69, 88, 2, 0);
				drawNumber(graphics, player.getStat(1), 69 + 6, 88, 2, 2);
				drawNumber(graphics, player.xp, 69, 102, 2, 0);
				drawNumber(graphics, player.getEnergy(), 63, 114, 2, 2);

				cursorSprite.paint(graphics, 88, 102, false, false,
						cursorSprite.getFrameIndex(6), 0);

				if(player.hasCape) {
					DrawUtil.resetClip(graphics);

					DrawUtil.drawImageRegion(graphics, cursorImages[1], 0, 94, 65, 20);
				}

				if(selectedSlot2 > -1) {
					// In mode 2 the four slots form a 2x2 grid with a 19-pixel pitch: index 0 and
					// 1 on the top row, 2 and 3 below.
					final int cursorX = 93 + selectedSlot2 % 2 * 19;
					final int cursorY = 124 + selectedSlot2 / 2 * 19;

					if(this.actionState == 0) {
						cursorSprite2.paint(graphics, cursorX - 1, cursorY - 1, false,
								false, cursorSprite2.frame, 0);
						cursorSprite2.nextFrame();
					} else {
						cursorSprite.paint(graphics, cursorX, cursorY, false, false,
								cursorSprite.getFrameIndex(7), 0);
					}
				}

				if(player.equipIndex[0] != -1) {
					drawIcon(graphics, player.weapons[player.equipIndex[0]].icon, 93, 124);
				}

				final int slotIcon5 = mapSlotIcon(5);

				if(keyStates[5] != 0) {
					// Values 10 and 11 are drawn with number style 6 instead of style 0.
					if(slotIcon5 != 10 && slotIcon5 != 11) {
						drawNumber(graphics, slotIcon5, 98, 128, 2, 0);
					} else {
						drawNumber(graphics, slotIcon5, 98, 128, 2, 6);
					}
				}

				if(player.equipIndex[1] != -1) {
					drawIcon(graphics, player.weapons[player.equipIndex[1]].icon, 112, 124);
				}

				final int slotIcon6 = mapSlotIcon(6);

				if(keyStates[6] != 0) {
					if(slotIcon6 != 10 && slotIcon6 != 11) {
						drawNumber(graphics, mapSlotIcon(6), 117, 128, 2, 0);
					} else {
						drawNumber(graphics, slotIcon6, 117, 128, 2, 6);
					}
				}

				if(player.ammoSlots[0] != null) {
					drawIcon(graphics, player.ammoSlots[0].icon, 93, 143);

					// A leading 0 is drawn 4 pixels to the left so that counts below 10 show as
					// two digits.
					if(player.ammoSlots[0].count < 10) {
						drawNumber(graphics, 0, 107, 154, 0, 1);
					}

					drawNumber(graphics, player.ammoSlots[0].count, 111, 154, 0, 1);
				}

				final int slotIcon7 = mapSlotIcon(7);

				if(keyStates[7] != 0) {
					if(slotIcon7 != 10 && slotIcon7 != 11) {
						drawNumber(graphics, mapSlotIcon(7), 98, 147, 2, 0);
					} else {
						drawNumber(graphics, slotIcon7, 98, 147, 2, 6);
					}
				}

				if(player.ammoSlots[1] != null) {
					drawIcon(graphics, player.ammoSlots[1].icon, 112, 143);

					if(player.ammoSlots[1].count < 10) {
						drawNumber(graphics, 0, 126, 154, 0, 1);
					}

					drawNumber(graphics, player.ammoSlots[1].count, 130, 154, 0, 1);
				}

				final int slotIcon8 = mapSlotIcon(8);

				if(keyStates[8] != 0) {
					if(slotIcon8 != 10 && slotIcon8 != 11) {
						drawNumber(graphics, mapSlotIcon(8), 117, 147, 2, 0);
					} else {
						drawNumber(graphics, slotIcon8, 117, 147, 2, 6);
					}
				}
			}
		}

		if(this.actionState == 2) {
			Item item = null;
			int weaponIndex = 0;
			int row = 0;

			if(mode == 1) {
				if(selectedSlot2 == 0) {
					item = player.bagSlots[24];
				} else {
					item = player.bagSlots[25];
				}
			} else {
				if(selectedSlot2 == 0) {
					weaponIndex = player.equipIndex[0];
				} else if(selectedSlot2 == 1) {
					weaponIndex = player.equipIndex[1];
				} else if(selectedSlot2 == 2) {
					item = player.ammoSlots[0];
				} else {
					item = player.ammoSlots[1];
				}
			}

			// Item slots, which are everything in mode 1 and slots 2 and 3 in mode 2, use the item
			// box. Weapon slots 0 and 1 in mode 2 take the else branch.
			if(mode != 2 || selectedSlot2 >= 2) {
				if(item != null) {
					int effectCount;

					if((effectCount = item.getSlotCount()) > 4) {
						effectCount = 4;
					}

					int boxW;

					// The box is at least five characters wide, and widens to fit the title plus a
					// 5-pixel margin on each side.
					if((boxW = charWidth * 5 + 10) < defaultFont.stringWidth(item.title) + 10) {
						boxW = defaultFont.stringWidth(item.title) + 10;
					}

					// The height allows 20 pixels for the title, 12 per effect row and 10 of
					// padding. With 3 effects, for example, the box is 66 pixels tall.
					final int boxH = 20 + 12 * effectCount + 10;
					final int boxX = 176 - boxW >> 1;
					// The box is centred vertically in the 205-pixel-high area. textY marks the
					// text line, so the box itself starts 6 pixels higher.
					final int textY = 205 - boxH >> 1;
					drawBox(graphics, boxX, textY - 6, boxW, boxH, 0x515050);
					DrawUtil.resetClip(graphics);
					graphics.setColor(0xffffff);
					graphics.setFont(smallFont);
					final int textWidth = boxW - 10;
					graphics.setClip(boxX + 5, textY, textWidth, fontHeight);

					// A title is scrolled only when it is wider than the text area; otherwise it
					// is centred without scrolling.
					if(textWidth < defaultFont.stringWidth(item.title)) {
						this.scrollIndex += 2;

						if(this.scrollIndex > defaultFont.stringWidth(item.title)) {
							this.scrollIndex = -textWidth;
						}

						graphics.drawString(item.title, boxX + 5 - this.scrollIndex, textY,
								Graphics.LEFT | Graphics.TOP);
					} else {
						graphics.drawString(item.title, boxX + (boxW >> 1), textY,
								Graphics.TOP | Graphics.HCENTER);
					}

					for(int effect = 0; effect < effectCount; ++effect) {
						int effectIcon;

						if((effectIcon = mapCardCode(item.getSlotId(effect))) != -1) {
							final int labelX = boxX + 10;
							// row counts only the effects that were drawn, so skipped (-1) codes
							// leave no gaps between rows.
							final int rowY = textY + 20 + 12 * row;
							final int valueX = boxX + (boxW - 10);
							drawFrameRow(graphics, effectIcon, labelX, rowY + 2, 0);
							drawNumber(graphics, item.getSlotValue(effect), valueX, rowY + 2, 0, 4);
							++row;
						}
					}

					return;
				}

				// An empty item slot in mode 2 shows statusText in a fixed-height box.
				if(mode == 2) {
					final int boxW = defaultFont.stringWidth(statusText) + 10;
					final int boxX = 176 - boxW >> 1;
					drawBox(graphics, boxX, 81, boxW, 30, 0x515050);
					DrawUtil.resetClip(graphics);
					graphics.setColor(0xffffff);
					graphics.setFont(smallFont);
					int textWidth;

					if((textWidth = boxW - 10) < defaultFont.stringWidth(statusText)) {
						this.scrollIndex += 2;

						if(this.scrollIndex > defaultFont.stringWidth(statusText)) {
							this.scrollIndex = -textWidth;
						}

						graphics.setClip(boxX + 5, 87, textWidth, fontHeight);
						graphics.drawString(statusText, boxX + 5 - this.scrollIndex, 87, Graphics.LEFT | Graphics.TOP);
						return;
					}

					graphics.drawString(statusText, boxX + (boxW >> 1), 87, Graphics.TOP | Graphics.HCENTER);
					return;
				}
			} else {
				int weaponRows;
				// equipIndex holds -1 when nothing is equipped. In that case the box shows
				// statusText instead of two weapon rows.
				if(weaponIndex > -1 && player.weapons[weaponIndex] != null) {
					weaponRows = 2;
				} else {
					weaponRows = 0;
				}

				int boxW;
				if(weaponRows == 2) {
					if((boxW = charWidth * 5 + 10) < defaultFont.stringWidth(player.weapons[weaponIndex].name) + 10) {
						boxW = defaultFont.stringWidth(player.weapons[weaponIndex].name) + 10;
					}
				} else {
					boxW = defaultFont.stringWidth(statusText) + 10;
				}

				final int boxH = 20 + 12 * weaponRows + 10;
				final int boxX = 176 - boxW >> 1;
				final int textY = 205 - boxH >> 1;
				drawBox(graphics, boxX, textY - 6, boxW, boxH, 0x515050);
				DrawUtil.resetClip(graphics);
				graphics.setColor(0xffffff);
				graphics.setFont(smallFont);

				if(weaponRows == 0) {
					int textWidth;

					if((textWidth = boxW - 10) < defaultFont.stringWidth(statusText)) {
						this.scrollIndex += 2;

						if(this.scrollIndex > defaultFont.stringWidth(statusText)) {
							this.scrollIndex = -textWidth;
						}

						graphics.setClip(boxX + 5, textY, textWidth, fontHeight);
						graphics.drawString(statusText, boxX + 5 - this.scrollIndex, textY, Graphics.LEFT | Graphics.TOP);
						return;
					}

					graphics.drawString(statusText, boxX + (boxW >> 1), textY, Graphics.TOP | Graphics.HCENTER);
					return;
				}

				final int textWidth = boxW - 10;
				graphics.setClip(boxX + 5, textY, textWidth, fontHeight);

				// The name and ammo label are joined and measured as one string, so the scroll
				// range covers both.
				if(textWidth < defaultFont.stringWidth(player.weapons[weaponIndex].name + player.getAmmoLabel(weaponIndex))) {
					this.scrollIndex += 2;

					if(this.scrollIndex > defaultFont.stringWidth(player.weapons[weaponIndex].name + player.getAmmoLabel(weaponIndex))) {
						this.scrollIndex = -textWidth;
					}

					graphics.drawString(player.weapons[weaponIndex].name + player.getAmmoLabel(weaponIndex), boxX + 5 - this.scrollIndex, textY, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.drawString(player.weapons[weaponIndex].name + player.getAmmoLabel(weaponIndex), boxX + (boxW >> 1), textY, Graphics.TOP | Graphics.HCENTER);
				}

				final int valueX = boxX + (boxW - 10);
				int powerIcon;

				// If the weapon index has no mapped icon, the power row and value row are left
				// out, but the title stays drawn.
				if((powerIcon = mapIconIndexA(weaponIndex)) != -1) {
					drawFrameRow(graphics, powerIcon, boxX + 10, textY + 20, 0);
					drawNumber(graphics, player.weapons[weaponIndex].power, valueX, textY + 20, 0, 4);
					drawFrameRow(graphics, 25, boxX + 10, textY + 20 + 12, 0);
					drawNumber(graphics, player.getWeaponValue(weaponIndex), valueX, textY + 20 + 12, 0, 1);
					return;
				}
			}
		}
	}
}
