import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Input half of the game canvas: each handler reads the keys pressed this frame and moves menu
 * cursors, sub-modes and game state, returning right after the first key it acts on so one press
 * makes one change.
 */
public final class View extends Canvas implements Runnable {

	public static int state = 18;
	public static Image image;
	private String settingText = "Not Setting";
	private static int menuIndex = 0;
	private static int selIndex = -1;
	private static int confirmChoice = -1;
	private boolean inSubMenu = false;
	public int subMode = 0;
	public boolean itemPicked = false;
	public int pickedIndex = -1;
	public int selectedSlot = -1;
	public static boolean busyFlag = false;
	public static int timer;
	public static boolean returnToTitle = false;
	public static int pressedKeys = 0;
	public static int heldKeys = 0;
	private static long[] keyPressTimes = new long[19];
	private static long[] keyReleaseTimes = new long[19];
	private static boolean soundOn = true;
	private static int currentMusic = -1;
	private static String resourceName;
	private static byte[] resourceData;
	private static Random random = new Random();
	public static Sprite sprite;
	public static Sprite[] sprites = new Sprite[5];
	public static int spriteCount = 4;
	public static int targetX = -1;
	public static int targetY = -1;
	public static int[] keyBindings = new int[12];
	// key masks that can be bound to an action
	public static final int[] keyMasks = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024 };

	public static int stepSize = 2;
	public static int pendingState = -1;
	public static int progress = 0;
	public static boolean menuOpen = false;
	public static Player player;
	public static int dialogType = -1;
	public static int dialogArg = -1;

	public int textTimer = 0;
	private int textLines;
	private int textDelay = 0;
	public static int areaIndex;
	private static int[] slotValues = new int[5];

	private long lastTime;

	public static Vector messageQueue = new Vector();
	public static boolean talking = false;

	public short[] eventFlags = new short[50];

	private static boolean menuLocked = false;
	private static int textScrollY;
	private static int[] stateVars;
	private static int[] stateFlags;
	public int offsetX;
	public int offsetY;

	/**
	 * Key binding screen. With menuIndex at -1 the cursor walks a 3-wide, 4-tall grid of keyMasks
	 * (selIndex 0..11); otherwise menuIndex picks one of 12 actions and confirming binds the mask
	 * under selIndex to it.
	 */
	private void keySettingInput() {
		if (menuIndex == -1) {
			if (isKeyPressed(4112)) {
				// Left and right wrap within a row: from column 0, +2 lands on column 2 of the
				// same row, e.g. 6 goes to 8.
				if (selIndex % 3 == 0) {
					selIndex += 2;
					return;
				}
				selIndex--;
				return;
			}
			if (isKeyPressed(8256)) {
				if (selIndex % 3 == 2) {
					selIndex -= 2;
					return;
				}
				selIndex++;
				return;
			}
			if (isKeyPressed(16388)) {
				// Up and down wrap across the four rows: from row 0, +9 reaches row 3, e.g. 1 goes
				// to 10; from row 3, -9 returns to row 0.
				if (selIndex / 3 == 0) {
					selIndex += 9;
					return;
				}
				selIndex -= 3;
				return;
			}
			if (isKeyPressed(33024)) {
				if (selIndex / 3 == 3) {
					selIndex -= 9;
					return;
				}
				selIndex += 3;
				return;
			}
			if (isKeyPressed(131072) || isKeyPressed(65568)) {
				menuIndex = 0;
				return;
			}
			// Leaving saves the bindings before the state change, so the record holds whatever was
			// bound on this screen.
			if (isKeyPressed(262144)) {
				saveRecord("keyValue_HYTX");
				selIndex = 0;
				setState(11);
				menuIndex = -1;
				return;
			}
		} else {
			if (isKeyPressed(16388)) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 0;
				}
				scrollUp(menuIndex);
				return;
			}
			if (isKeyPressed(33024)) {
				menuIndex++;
				// Clamped rather than wrapped, to stay within the 12 entries of keyBindings.
				if (menuIndex > 11) {
					menuIndex = 11;
				}
				scrollDown(menuIndex);
				return;
			}
			if (isKeyPressed(131072) || isKeyPressed(65568)) {
				// selIndex must still hold a grid cell here (0..11), since it indexes keyMasks
				// directly.
				bindKey(menuIndex, keyMasks[selIndex]);
				// The scroll bar is reset to the grid layout before going back to grid mode.
				setScrollBar(164, 68, 1, 100, 5, 12);
				menuIndex = -1;
				return;
			}
			if (isKeyPressed(262144)) {
				setScrollBar(164, 68, 1, 100, 5, 12);
				menuIndex = -1;
			}
		}
	}

	/**
	 * Left, right and confirm are consumed without effect so only back leaves this screen.
	 */
	private void helpInput() {
		if (isKeyPressed(4112))
			return;
		if (isKeyPressed(8256))
			return;
		if (isKeyPressed(131072))
			return;
		if (isKeyPressed(262144)) {
			freeResources();
			setState(3);
			menuIndex = 0;
		}
	}

	/**
	 * Paged help: selIndex holds the page count here and menuIndex the current page, wrapping at
	 * both ends, e.g. with 3 pages, left from page 0 goes to page 2.
	 */
	private void pagedHelpInput() {
		if (isKeyPressed(4112)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = selIndex - 1;
				return;
			}
		} else if (isKeyPressed(8256)) {
			menuIndex++;
			if (menuIndex > selIndex - 1) {
				menuIndex = 0;
				return;
			}
		} else {
			if (isKeyPressed(131072))
				return;
			if (isKeyPressed(262144)) {
				freeResources();
				setState(3);
				menuIndex = 0;
			}
		}
	}

	/**
	 * Input is ignored while stateVars[3] is set, and until stateVars[2] reaches 20, so a press
	 * during the opening count is dropped.
	 */
	private void islandSelectInput() {
		if (stateVars[3] != 0)
			return;
		if (stateVars[2] < 20)
			return;
		// Picking a slot sets stateVars[3], blocking more input until it is cleared; the two slots
		// wrap, 0 and 1.
		if (isKeyPressed(16388)) {
			stateVars[3] = 1;
			selIndex--;
			if (selIndex < 0) {
				selIndex = 1;
				return;
			}
		} else if (isKeyPressed(33024)) {
			stateVars[3] = 1;
			selIndex++;
			if (selIndex > 1) {
				selIndex = 0;
				return;
			}
		} else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
			if (isKeyPressed(262144)) {
				freeResources();
				setState(3);
				menuIndex = 0;
			}
		} else {
			String str;
			if (selIndex == 0) {
				str = "Island1_HYTX";
			} else {
				str = "Island2_HYTX";
			}
			// Only an existing record is loaded; confirming an empty slot does nothing. startGame
			// runs before loadRecord so the loaded data is applied to the fresh game rather than
			// overwritten by it.
			if (recordExists(str)) {
				menuIndex = 0;
				selIndex = -1;
				stateFlags[3] = 1;
				startGame();
				loadRecord(str);
				return;
			}
		}
	}

	private void endingInput() {
		// stateFlags[3] guards against a second startGame on repeated presses.
		if (isKeyPressed(262144) && stateFlags[3] == 0) {
			stateFlags[3] = 1;
			startGame();
		}
	}

	private void playInput() {
		// Only in state 4; direction presses are consumed so they do not open the menu.
		if (state != 4)
			return;
		if (isKeyPressed(4112))
			return;
		if (isKeyPressed(8256))
			return;
		if (isKeyPressed(16388))
			return;
		if (isKeyPressed(33024))
			return;
		if (isKeyPressed(131072)) {
			// The menu stays shut while locked or while the player is busy, keeping an action from
			// being cut off midway.
			if (menuLocked)
				return;
			if (player.isBusy())
				return;
			menuOpen = true;
			menuIndex = 0;
			selIndex = -1;
			textTimer = 0;
			talking = false;
		}
	}

	/**
	 * Pause menu with tabs 0..6. Outside a tab, left and right wrap through tabs and down enters
	 * one; inside, subMode chooses between browsing (0) and a prompt or popup.
	 */
	private void menuInput() {
		if (!inSubMenu) {
			if (isKeyPressed(4112)) {
				selIndex = -1;
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 6;
				}
			} else if (isKeyPressed(8256)) {
				selIndex = -1;
				menuIndex++;
				if (menuIndex > 6) {
					menuIndex = 0;
				}
			} else if (isKeyPressed(33024)) {
				// The quest tab (5) opens only when there is at least one quest. On tab 6 with
				// saving off, the cursor starts on entry 1 so it never rests on save.
				if (menuIndex != 5 || player.questCount > 0) {
					inSubMenu = true;
					selIndex = 0;
					if (menuIndex == 6 && player.saveDisabled) {
						selIndex = 1;
					}
				}
			} else if (isKeyPressed(262144) || isKeyPressed(1)) {
				menuOpen = false;
				menuIndex = 0;
			}
			// The quest tab's scroll bar follows the quest count each frame it is shown.
			if (menuIndex == 5) {
				setScrollBar(136, 53, 1, 83, 4, player.questCount);
				return;
			}
		} else {
			switch (menuIndex) {
				case 0:
					if (subMode == 0) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (!isKeyPressed(1) && !isKeyPressed(262144)) {
								if (isKeyPressed(4112)) {
									selIndex--;
									if (selIndex < 0) {
										selIndex = 1;
										return;
									}
									break;
								}
								if (isKeyPressed(8256)) {
									selIndex++;
									if (selIndex > 1) {
										selIndex = 0;
										return;
									}
									break;
								}
								if (isKeyPressed(16388)) {
									selIndex = -1;
									inSubMenu = false;
									return;
								}
								break;
							}
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						textDelay = 0;
						if (selIndex == 0) {
							// Slots 24 and 25 are the two equipped items, shown for the left and
							// right choice; with nothing there the popup does not open.
							if (player.items[24] != null) {
								subMode = 2;
								return;
							}
							break;
						}
						if (player.items[25] != null) {
							subMode = 2;
							return;
						}
						break;
					}
					if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
						if (!isKeyPressed(262144) && !isKeyPressed(1)) {
							break;
						}
						subMode = 0;
						return;
					}
					subMode = 0;
					return;
				case 1:
					if (subMode == 0) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (!isKeyPressed(1) && !isKeyPressed(262144)) {
								if (isKeyPressed(4112)) {
									// Tab 1 is a 2 by 2 grid: left and right toggle the column,
									// down toggles the row, and up from the top row leaves the
									// tab.
									if (selIndex % 2 == 0) {
										selIndex++;
										return;
									}
									selIndex--;
									return;
								}
								if (isKeyPressed(8256)) {
									if (selIndex % 2 == 1) {
										selIndex--;
										return;
									}
									selIndex++;
									return;
								}
								if (isKeyPressed(33024)) {
									if (selIndex / 2 == 1) {
										selIndex -= 2;
										return;
									}
									selIndex += 2;
									return;
								}
								if (isKeyPressed(16388)) {
									if (selIndex / 2 == 0) {
										selIndex = -1;
										inSubMenu = false;
										return;
									}
									selIndex -= 2;
									return;
								}
								break;
							}
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						textDelay = 0;
						subMode = 2;
						return;
					}
					if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
						if (!isKeyPressed(262144) && !isKeyPressed(1)) {
							break;
						}
						subMode = 0;
						return;
					}
					subMode = 0;
					return;
				case 2:
				case 3:
					if (subMode != 0 && subMode != 1) {
						// Bound quick-slot keys swap the picked item with slot 26 or 27 and copy
						// it into quickSlots, keeping both in step. Only in subMode 6, which is
						// reached only for kind 3 items.
						if (isKeyPressed(keyBindings[7]) && subMode == 6) {
							Item item = player.items[26];
							player.quickSlots[0] = player.items[26] = player.items[selectedSlot];
							player.items[selectedSlot] = item;
							itemPicked = false;
							pickedIndex = -1;
							subMode = 0;
						} else if (isKeyPressed(keyBindings[8]) && subMode == 6) {
							Item item = player.items[27];
							player.quickSlots[1] = player.items[27] = player.items[selectedSlot];
							player.items[selectedSlot] = item;
							itemPicked = false;
							pickedIndex = -1;
							subMode = 0;
						} else if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (isKeyPressed(262144) || isKeyPressed(1)) {
								itemPicked = false;
								pickedIndex = -1;
								subMode = 0;
							}
						} else if (subMode == 5) {
							// Equip swaps the chosen item into slot 24 for kind 1 or 25 for kind
							// 2; the old equipped item goes back to the bag slot, which may become
							// null.
							if (player.items[selectedSlot].kind == 1) {
								Item item = player.items[24];
								player.items[24] = player.items[selectedSlot];
								player.items[selectedSlot] = item;
							} else if (player.items[selectedSlot].kind == 2) {
								Item item = player.items[25];
								player.items[25] = player.items[selectedSlot];
								player.items[selectedSlot] = item;
							}
							player.updateEquipment();
							itemPicked = false;
							pickedIndex = -1;
							subMode = 0;
						} else if (subMode == 3) {
							player.items[selectedSlot] = null;
							itemPicked = false;
							pickedIndex = -1;
							subMode = 0;
						} else if (subMode == 11) {
							player.useItem(selectedSlot);
							itemPicked = false;
							pickedIndex = -1;
							subMode = 0;
						}
						// Text popup scrolls in steps of 20 pixels; it scrolls only when the text
						// is at least 109 pixels tall, and down stops once the offset reaches the
						// height minus 97. E.g. 8 lines are 160 pixels, so the offset stops at 80,
						// after four steps.
						if (subMode == 2) {
							if (isKeyPressed(33024)) {
								if (textLines * 20 >= 109 && textScrollY < textLines * 20 - 97) {
									textScrollY += 20;
									return;
								}
								break;
							}
							if (isKeyPressed(16388) && textScrollY > 0) {
								textScrollY -= 20;
								return;
							}
						}
						break;
					}
					if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
						if (isKeyPressed(2048)) {
							// Tabs 2 and 3 share one 4 by 3 grid of 12 cells; tab 3 views bag
							// slots 12..23, hence the +12 when reading player.items.
							if (menuIndex == 2 && player.items[selIndex] != null
									|| menuIndex == 3 && player.items[selIndex + 12] != null) {
								textDelay = 0;
								subMode = 2;
								textTimer = 0;
								if (menuIndex == 2) {
									prepareText(player.items[selIndex].description, 104);
									return;
								}
								prepareText(player.items[selIndex + 12].description, 104);
								return;
							}
							break;
						}
						if (isKeyPressed(1024)) {
							if (menuIndex == 2 && player.items[selIndex] != null) {
								subMode = 3;
								selectedSlot = selIndex;
								return;
							}
							if (menuIndex == 3 && player.items[selIndex + 12] != null) {
								subMode = 3;
								selectedSlot = selIndex + 12;
								return;
							}
							break;
						}
						if (!isKeyPressed(1) && !isKeyPressed(262144)) {
							if (isKeyPressed(4112)) {
								if (selIndex % 4 == 0) {
									selIndex += 3;
									return;
								}
								selIndex--;
								return;
							}
							if (isKeyPressed(8256)) {
								if (selIndex % 4 == 3) {
									selIndex -= 3;
									return;
								}
								selIndex++;
								return;
							}
							if (isKeyPressed(33024)) {
								// Down from row 2 goes back to row 0 by subtracting 8.
								if (selIndex / 4 == 2) {
									selIndex -= 8;
									return;
								}
								selIndex += 4;
								return;
							}
							if (isKeyPressed(16388)) {
								if (selIndex / 4 == 0) {
									// While an item is held, up from the top row wraps to the
									// bottom instead of leaving, so the held item cannot be
									// dropped by leaving the tab.
									if (itemPicked) {
										selIndex += 8;
										return;
									}
									selIndex = -1;
									inSubMenu = false;
									return;
								}
								selIndex -= 4;
								return;
							}
							break;
						}
						// Back while holding cancels the pick and returns the cursor to where the
						// pick began.
						if (subMode == 1) {
							itemPicked = false;
							selIndex = pickedIndex;
							pickedIndex = -1;
							subMode = 0;
							return;
						}
						textScrollY = 0;
						selIndex = -1;
						inSubMenu = false;
						return;
					}
					if (subMode == 0) {
						// First confirm picks up the item under the cursor; pickedIndex is the
						// grid cell and selectedSlot the real bag slot.
						if (menuIndex == 2 && player.items[selIndex] != null) {
							pickedIndex = selIndex;
							itemPicked = true;
							subMode = 1;
							selectedSlot = selIndex;
							return;
						}
						if (menuIndex == 3 && player.items[selIndex + 12] != null) {
							pickedIndex = selIndex;
							itemPicked = true;
							subMode = 1;
							selectedSlot = selIndex + 12;
							return;
						}
						break;
					}
					// Confirming on the same cell opens a prompt by kind: 1 or 2 equip, 3 quick
					// slot; other kinds leave the item held.
					if (pickedIndex == selIndex) {
						if (player.items[selectedSlot].kind != 1 && player.items[selectedSlot].kind != 2) {
							if (player.items[selectedSlot].kind == 3) {
								subMode = 6;
								return;
							}
							break;
						}
						subMode = 5;
						return;
					}
					// Confirming on another cell swaps the two, with the same tab offset on both.
					if (menuIndex == 2) {
						player.swapItems(pickedIndex, selIndex);
					} else {
						player.swapItems(pickedIndex + 12, selIndex + 12);
					}
					itemPicked = false;
					subMode = 0;
					pickedIndex = -1;
					return;
				case 4:
					if (subMode == 0) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (isKeyPressed(2048)) {
								if (selIndex > -1 && player.skills[selIndex] != null) {
									textDelay = 0;
									prepareText(player.skills[selIndex].description, 104);
									subMode = 2;
									return;
								}
								break;
							}
							if (!isKeyPressed(1) && !isKeyPressed(262144)) {
								if (isKeyPressed(33024)) {
									// Skill grid is 3 by 3: down from the last row wraps to the
									// first, up from the first leaves the tab.
									if (selIndex / 3 == 2) {
										selIndex -= 6;
										return;
									}
									selIndex += 3;
									return;
								}
								if (isKeyPressed(16388)) {
									if (selIndex / 3 == 0) {
										selIndex = -1;
										inSubMenu = false;
										return;
									}
									selIndex -= 3;
									return;
								}
								if (isKeyPressed(4112)) {
									if (selIndex % 3 == 0) {
										selIndex += 2;
										return;
									}
									selIndex--;
									return;
								}
								if (isKeyPressed(8256)) {
									if (selIndex % 3 == 2) {
										selIndex -= 2;
										return;
									}
									selIndex++;
									return;
								}
								break;
							}
							textScrollY = 0;
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						if (player.skills[selIndex] != null) {
							subMode = 7;
							return;
						}
						break;
					}
					// In subMode 7 the bound skill keys assign the selected skill index to
					// skillKeys 0 or 1.
					if (isKeyPressed(keyBindings[5]) && subMode == 7) {
						player.skillKeys[0] = selIndex;
						subMode = 0;
					} else if (isKeyPressed(keyBindings[6]) && subMode == 7) {
						player.skillKeys[1] = selIndex;
						subMode = 0;
					}
					if (!isKeyPressed(131072)) {
						if (isKeyPressed(65568)) {
							return;
						}
						if (!isKeyPressed(262144) && !isKeyPressed(1)) {
							break;
						}
						subMode = 0;
						return;
					}
					break;
				case 5:
					if (subMode == 0) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568) && !isKeyPressed(2048)) {
							if (!isKeyPressed(1) && !isKeyPressed(262144)) {
								if (isKeyPressed(33024)) {
									selIndex++;
									// Down stops at the last quest; up past the first leaves the
									// tab with selIndex at -1.
									if (selIndex > player.questCount - 1) {
										selIndex = player.questCount - 1;
									}
									scrollDown(selIndex);
									textDelay = 0;
									return;
								}
								if (isKeyPressed(16388)) {
									selIndex--;
									if (selIndex < 0) {
										inSubMenu = false;
									}
									scrollUp(selIndex);
									textDelay = 0;
									return;
								}
								break;
							}
							textScrollY = 0;
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						if (selIndex > -1) {
							textDelay = 0;
							subMode = 2;
							textTimer = 0;
							prepareText(player.quests[selIndex].description, 104);
							if (player.quests[selIndex].details != null) {
								// Each detail line adds two to the line count, so the scroll limit
								// covers it.
								textLines += player.quests[selIndex].details.length << 1;
							}
							// Opening a quest clears its isNew mark.
							player.quests[selIndex].isNew = false;
							return;
						}
						break;
					}
					if (isKeyPressed(262144) || isKeyPressed(1)) {
						subMode = 0;
					}
					if (subMode == 2) {
						if (isKeyPressed(33024)) {
							if (textLines * 20 >= 109 && textScrollY < textLines * 20 - 97) {
								textScrollY += 20;
								return;
							}
							break;
						}
						if (isKeyPressed(16388) && textScrollY > 0) {
							textScrollY -= 20;
							return;
						}
					}
					break;
				case 6:
					if (subMode == 0) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (!isKeyPressed(1) && !isKeyPressed(262144)) {
								if (isKeyPressed(33024)) {
									selIndex++;
									if (selIndex > 2) {
										selIndex = 0;
									}
									// With saving disabled, entry 0 is skipped both ways; down
									// from entry 2 wraps to 0 and so lands on 1.
									if (player.saveDisabled && selIndex == 0) {
										selIndex = 1;
										return;
									}
									break;
								}
								if (isKeyPressed(16388)) {
									selIndex--;
									if (player.saveDisabled && selIndex == 0) {
										selIndex--;
									}
									if (selIndex < 0) {
										inSubMenu = false;
										return;
									}
								}
								break;
							}
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						if (selIndex == 0) {
							// The loader record is read before the slot choice, for use while
							// choosing.
							loadRecord("LOADER_HYTX");
							confirmChoice = 0;
							subMode = 12;
							return;
						}
						if (selIndex == 1) {
							subMode = 8;
							return;
						}
						if (selIndex == 2) {
							subMode = 14;
							return;
						}
						break;
					}
					// sound on/off prompt
					if (subMode == 8) {
						if (isKeyPressed(131072)) {
							subMode = 0;
							soundOn = true;
							playMusic(currentMusic);
							return;
						}
						if (isKeyPressed(262144)) {
							subMode = 0;
							soundOn = false;
							stopMusic();
							return;
						}
						break;
					}
					// save slot choice
					if (subMode == 12) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (isKeyPressed(262144)) {
								subMode = 0;
								confirmChoice = 0;
								return;
							}
							if (isKeyPressed(33024)) {
								// Two slots, so 1 - confirmChoice flips between 0 and 1 for either
								// direction.
								confirmChoice = 1 - confirmChoice;
								return;
							}
							if (isKeyPressed(16388)) {
								confirmChoice = 1 - confirmChoice;
								return;
							}
							break;
						}
						subMode = 13;
						return;
					}
					// save confirmation
					if (subMode == 13) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (isKeyPressed(262144)) {
								subMode = 0;
								confirmChoice = 0;
								return;
							}
							break;
						}
						// Slot 0 saves to the first island record, slot 1 to the second; the same
						// names the island select screen loads.
						if (confirmChoice == 0) {
							saveRecord("Island1_HYTX");
						} else {
							saveRecord("Island2_HYTX");
						}
						subMode = 0;
						confirmChoice = 0;
						showMessage(texts[16]);
						return;
					}
					// quit to title confirmation
					if (subMode == 14) {
						if (!isKeyPressed(131072) && !isKeyPressed(65568)) {
							if (isKeyPressed(262144)) {
								subMode = 0;
							}
							break;
						}
						// Quitting resets the menu cursor and sub-menu state so a later reopen
						// starts clean, then signals the return to title.
						selIndex = -1;
						menuOpen = false;
						menuIndex = 0;
						inSubMenu = false;
						returnToTitle = true;
						subMode = 0;
						setActive(false);
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Exit prompt: confirm ends the application, back closes the dialog and clears its argument.
	 */
	private static void confirmInput() {
		if (isKeyPressed(131072)) {
			dialogType = -1;
			setActive(false);
			talking = false;
			MainMidlet.quit();
			return;
		}
		if (isKeyPressed(262144)) {
			dialogType = -1;
			dialogArg = -1;
		}
	}

}
