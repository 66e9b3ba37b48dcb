import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas：主游戏画布，负责资源加载与释放、菜单图像生成、按键设置以及各场景对话框的绘制。
public final class GameCanvas extends Canvas implements Runnable {

	public static int selectedSlot;
	public static Graphics screenGraphics;
	public static int tileSize = 18;
	public static Image bgImage;
	private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
	private String statusText = "Not Setting";
	private static int menuCursor = 0;
	private boolean inSubMenu = false;
	public int selectedIndex = -1;
	public static int activeCount = 0;
	public static int tickCount;
	public static int areaIndex = 0;
	public static int lives = 0;
	private static long[] cooldownB = new long[19];
	private static byte[] mapTileBytes;
	private static int cameraX;
	private static int cameraY;
	private static Random random = new Random();
	public static Sprite activeItem;
	public static Sprite cursorSprite;
	public static Sprite cursorSprite2;
	public static Sprite[] itemSlots = new Sprite[5];
	public static Sprite currentStage;
	public static int[] distPair = new int[2];
	public static Image heroImage;
	public static Image digitSheet;
	public static Image[] heroSprites = new Image[5];
	public static Image[] barImages = new Image[1];
	public static Image[] faceImages = new Image[4];
	public static final int[] keyMasks = {4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
	public static int[] keyStates = new int[12];
	public static Image[] titleImages = new Image[4];
	public static Image[] cursorImages = new Image[2];
	public static int lastAction = -1;
	public static int cityIndex = 0;
	private static int pageIndex = 0;
	private static long[] hashTable = new long[256];
	private Image backBuffer;
	private Graphics backGraphics;
	private static int[] indexTable;
	public static Player2 player;
	public static int currentTurnUnit = -1;
	public static int pendingAction = -1;
	public static Item[] inventory = new Item[8];
	private boolean menuOpen = true;
	private int scrollOffset2 = 0;
	public static Actor[] enemies;
	public static int[] inventoryCounts = new int[5];
	public static int mapIndex;
	public static short[][][] aiTable;
	private long lastSaveTime;
	public static int cursorX;
	public static int cursorY;
	public static Vector messageQueue = new Vector();
	public static Vector eventQueue = new Vector();
	public static int gameMode = 0;
	public static int touch1 = 0;
	public static int touch2 = 0;
	public static int coinCount;
	public static int goldCount;
	public static int ammoCount;
	public static int currentScore;
	public int lastSkill;
	public int cursorX2;
	public int cursorY2;
	public int attackBonus;
	public int defenseBonus;
	public int[] cursorPos = new int[] {-1, -1};
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight;
	public static final int charWidth;
	public static boolean choiceActive;
	public static boolean busy2;
	public static int messageTick;
	public static char[] choiceChars;
	private static int lastCursorX;
	private static int lastCursorY;
	private int[] choiceCursor = new int[3];
	private static int[] animState;
	private static String[] cityDescs;
	private static int[] dialogFlags;
	public int bannerOffset = 0;
	public static short[][] fontGlyphs;
	public int actionDelay = 10;
	public static int minCol;
	public int absMidDeltaY;
	public int hitRate;

	// 工具方法：快速计算 log2(n) 的整数部分。用二分法。
	private static int bitLength(int value) {
		int i = 0;
		// i2 tracks the threshold 2^(i+8) so each step halves the search range; for example 1000
		// gives 9, and 0 or negative input gives 0.
		int i2 = 256;
		if (value >= 65536) {
			i = 16;
			i2 = 16777216;
		}
		if (value >= i2) {
			i += 8;
			i2 <<= 4;
		} else {
			i2 >>= 4;
		}
		if (value >= i2) {
			i += 4;
			i2 <<= 2;
		} else {
			i2 >>= 2;
		}
		if (value >= i2) {
			i += 2;
			i2 <<= 1;
		} else {
			i2 >>= 1;
		}
		if (value >= i2) {
			i++;
		}
		return i;
	}

	// 近似距离：用移位代替开方，估算 sqrt(dx*dx + dy*dy)。
	public static int approxDistance(int d2, int d1) {
		int absD1 = d2 < 0 ? -d2 : d2;
		int absD2 = d1 < 0 ? -d1 : d1;
		int min = absD1 > absD2 ? absD2 : absD1;
		// Uses max + min - min/2 - min/4 + min/8, roughly max + 0.375*min; for example (3,4) gives
		// 4+3-1-0+0 = 6 against a true value of 5, so results run a little high.
		return absD1 + absD2 - (min >> 1) - (min >> 2) + (min >> 3);
	}

	private static int max(int i, int i2) {
		return i >= i2 ? i : i2;
	}

	// 工具方法：把按键设置恢复为默认位掩码。
	private static void resetKeyStates() {
		System.arraycopy(keyMasks, 0, keyStates, 0, keyMasks.length);
	}

	// 工具方法：按键被别处占用时清除它。
	private static void setKeyState(int index, int value) {
		// Any other action already bound to the same mask is cleared first, so one physical key
		// drives at most one action; a value of 0 also clears every unbound slot.
		int unused = 0;
		int keyMask = value;
		for (int i = 0; i < keyStates.length; i++) {
			if (keyStates[i] == keyMask) {
				keyStates[i] = 0;
			}
		}
		keyStates[index] = keyMask;
	}

	// 工具方法：获取按键位掩码中设置的最高位（keyIndex 0-11）。
	private static int keyBitLength(int index) {
		return bitLength(keyStates[index]);
	}

	// 根据参数返回第一组（5、6）或第二组（7、8）热键的提示文字。
	private String hotKeyText(int value) {
		Object t = null;
		// 0 describes hot-key slots 5 and 6; any other value describes slots 7 and 8. A slot
		// holding 0 counts as unset.
		if (value == 0) {
			if (keyStates[5] == 0 && keyStates[6] == 0) {
				return "No hot key";
			}
			String s = "Set hot key";
			if (keyStates[5] != 0) {
				s = new StringBuffer().append(s).append(keyLabel(5)).toString();
			}
			if (keyStates[6] != 0) {
				if (keyStates[5] != 0) {
					s = new StringBuffer().append(s).append(" or ").append(keyLabel(6)).toString();
				} else {
					s = new StringBuffer().append(s).append(keyLabel(6)).toString();
				}
			}
			return s;
		}
		if (keyStates[7] == 0 && keyStates[8] == 0) {
			return "No hot key";
		}
		String s = "Set hot key";
		if (keyStates[7] != 0) {
			s = new StringBuffer().append(s).append(keyLabel(7)).toString();
		}
		if (keyStates[8] != 0) {
			if (keyStates[7] != 0) {
				s = new StringBuffer().append(s).append(" or ").append(keyLabel(8)).toString();
			} else {
				s = new StringBuffer().append(s).append(keyLabel(8)).toString();
			}
		}
		return s;
	}

	// 返回按键名称字符串（数字，或 # / *）。
	private String keyLabel(int index) {
		// keyStates holds single-bit masks, so the bit position is the key's label: positions 10
		// and 11 are shown as "#" and "*", and the rest print as the digit itself.
		if (keyBitLength(index) == 10) {
			return "#";
		}
		if (keyBitLength(index) == 11) {
			return "*";
		}
		return new StringBuffer().append("").append(keyBitLength(index)).toString();
	}

	// 加载图片，失败时返回 null。
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// 从 RGB 颜色值中取出一个通道字节。
	//   channel: 0=R, 1=G, 2=B（其他=0）
	private static byte channelByte(int color, int channel) {
		switch (channel) {
			case 0:
				return (byte) ((color & 0xff0000) >> 16);
			case 1:
				return (byte) ((color & 0xff00) >> 8);
			case 2:
				return (byte) (color & 0xff);
			default:
				return (byte) 0;
		}
	}

	// 替换索引色 PNG 调色板（PLTE 块）中的指定颜色，重算该块的 CRC 后生成 Image。
	//   非索引色（颜色类型不为 3）时返回 null。
	private static Image recolorPng(byte[] data, int length, int[] fromColors, int[] toColors) throws Exception {
		int pos = 0;
		// Only indexed-colour PNGs (IHDR colour type 3 at byte 25) have a palette to swap; any
		// other type returns null so the caller keeps its own image.
		int count = 0;
		int len = 0;
		long ix = 0;
		if (data[25] != 3) {
			return null;
		}
		// Scans for the ASCII chunk type "PLTE" (80 76 84 69); pos ends at the type field, so the
		// chunk length sits in the four bytes before it.
		for (int i = 25; i < data.length; i++) {
			if (data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69) {
				pos = i;
				break;
			}
		}
		// Only the low length byte data[pos-1] is read, which covers any palette up to 85 entries
		// (255 bytes); code holds the type field plus the palette data, exactly the bytes a PNG
		// chunk CRC covers.
		byte[] code = new byte[4 + data[pos - 1]];
		for (int i = 0; i < code.length; i++) {
			code[i] = data[pos + i];
		}
		// Steps one palette entry (R,G,B) at a time; for example pos=37 with a 6-byte palette
		// visits entries at 41 and 44.
		for (int i = pos + 4; i < pos + code.length; i += 3) {
			for (int j = 0; j < fromColors.length; j++) {
				// Comparison is on signed bytes, which matches because channelByte narrows the
				// same way the file bytes are stored.
				if (data[i] == channelByte(fromColors[j], 0) && data[i + 1] == channelByte(fromColors[j], 1) && data[i + 2] == channelByte(fromColors[j], 2)) {
					byte tmp1 = channelByte(toColors[j], 0);
					byte tmp2 = channelByte(toColors[j], 1);
					byte tmp3 = channelByte(toColors[j], 2);
					// Each change is written to both code (for the CRC) and data (for decoding);
					// data[pos + i - pos] is simply data[i].
					code[i - pos] = tmp1;
					data[pos + i - pos] = tmp1;
					code[i - pos + 1] = tmp2;
					data[pos + i - pos + 1] = tmp2;
					code[i - pos + 2] = tmp3;
					data[pos + i - pos + 2] = tmp3;
					// Setting j past the end stops the search, so an entry is recoloured by the
					// first matching fromColors pair only and is not checked again against later
					// pairs.
					j = fromColors.length + 1;
				}
			}
		}
		// The CRC follows directly after the chunk data, stored big-endian; without rewriting it
		// the image decoder may reject the changed chunk.
		int crc = pos + code.length;
		long l2 = crc32(code, code.length);
		data[crc] = (byte) (int) ((l2 & -16777216L) >> 24);
		data[crc + 1] = (byte) (int) ((l2 & 16711680L) >> 16);
		data[crc + 2] = (byte) (int) ((l2 & 65280L) >> 8);
		data[crc + 3] = (byte) (int) (l2 & 255L);
		// Decodes only the first length bytes, so length must cover the whole PNG including the
		// rewritten CRC.
		return Image.createImage(data, 0, length);
	}

	// CRC-32 实现（多项式 0xEDB88320，初始值 0xFFFFFFFF），首次调用时建表。
	//   由 recolorPng 用来重算修改后调色板块的校验值。
	private static long crc32(byte[] data, int length) {
		// pageIndex doubles as the "table built" flag; the 256-entry table is filled once and
		// reused on every later call.
		if (pageIndex == 0) {
			for (int i2 = 0; i2 < 256; i2++) {
				long l = i2;
				for (int i = 0; i < 8; i++) {
					if (((int) l & 1) != 0) {
						l = (l >> 1) ^ 0xedb88320L;
					} else {
						l >>= 1;
					}
				}
				hashTable[i2] = l;
			}
			pageIndex = 1;
		}
		long result = 4294967295L;
		for (int i = 0; i < length; i++) {
			// data[i] is sign-extended, but the & 255 after the XOR keeps the table index in
			// 0..255.
			result = (result >> 8) ^ hashTable[(int) (result ^ data[i]) & 255];
		}
		return result ^ 4294967295L;
	}

	private void loadTitleAssets() {
		activeItem = new Sprite();
		indexTable = new int[2];
		setBitFlag(27);
		SpriteSheet.loadSheets(0, indexTable);
		titleImages[0] = loadImage("/title_01.png");
		titleImages[1] = loadImage("/title_02.png");
		titleImages[2] = loadImage("/title_03.png");
		titleImages[3] = loadImage("/title_04.png");
		clearFlags();
	}

	private void resetDialogFlags() {
		dialogFlags[0] = 0;
		dialogFlags[1] = 0;
		dialogFlags[2] = 0;
		dialogFlags[3] = 0;
		cityDescs = loadCityDescs();
	}

	private void createMenuImage() {
		heroSprites[4] = loadImage("/num_level.png");
		// The menu strip is 80 wide with one 22-pixel row per item; top centres that strip on the
		// 205-pixel-high screen, which is why the title image is drawn offset by -top.
		backBuffer = Image.createImage(80, 22 * menuItems.length);
		backGraphics = backBuffer.getGraphics();
		Graphics graphics = backGraphics;
		// With six items, top = (205 - 132) >> 1 = 36.
		int top = 205 - 22 * menuItems.length >> 1;
		SpriteSheet.resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 205);
		SpriteSheet.drawImageRegion(graphics, titleImages[0], 0, (backBuffer.getWidth() >> 1) - titleImages[0].getWidth(), 0 - top - 2, 20);
		SpriteSheet.drawImageRegion(graphics, titleImages[0], 2, backBuffer.getWidth() >> 1, 0 - top - 2, 20);
		SpriteSheet.resetClip(graphics);
		for (int i = 0; i < menuItems.length; i++) {
			drawOutlinedText(graphics, menuItems[i], smallFont, backBuffer.getWidth() >> 1, 0 + 22 * i, 13486243, 3814442, 17);
		}
	}

	// 在 indexTable 中置位：32 以内写入第一个字，更大的写入第二个字。
	private static void setBitFlag(int bitIndex) {
		// Bit 32 itself goes into word 0, where Java shifts by 32 mod 32 and so sets bit 0. Above
		// 32, bitIndex >> 31 is 0 for positive input, so word 1 only ever gets bit 0.
		if (bitIndex > 32) {
			indexTable[1] |= 1 << (bitIndex >> 31);
			return;
		}
		indexTable[0] |= 1 << bitIndex;
	}

	// 加载游戏所需的字体、数字、图标等图片以及精灵对象。
	private void loadAllImages() {
		digitSheet = loadImage("/Font.png");
		loadFontData();
		loadAiTable();
		heroSprites[0] = loadImage("/num_small.png");
		heroSprites[1] = loadImage("/num_large.png");
		if (heroSprites[4] == null) {
			heroSprites[4] = loadImage("/num_level.png");
		}
		heroImage = loadImage("/property_icon.png");
		barImages[0] = loadImage("/info1.png");
		cursorSprite = new Sprite();
		cursorSprite2 = new Sprite();
		itemSlots[0] = new Sprite();
		itemSlots[1] = new Sprite();
		itemSlots[2] = new Sprite();
		itemSlots[3] = new Sprite();
		initHero();
		loadHeadImages();
	}

	private static void initHero() {
		currentStage = new Sprite();
	}

	// 加载全部头像图片（/head0.png 起）。
	private static void loadHeadImages() {
		for (int i = 0; i < faceImages.length; i++) {
			faceImages[i] = loadImage(new StringBuffer().append("/head").append(i).append(".png").toString());
		}
	}

	private static void initPlayer() {
		player = new Player2();
	}

	// 开始新游戏：加载地图、视口和精灵，绑定玩家，并按玩家持有的物品调整精灵状态。
	private static void startNewGame() {
		currentTurnUnit = 0;
		choiceActive = false;
		busy2 = false;
		loadMap(46);
		createBuffer();
		initViewport();
		indexTable = new int[2];
		setBitFlag(23);
		setBitFlag(28);
		Sprite.loadSprites(46);
		SpriteSheet.loadSheets(Sprite.spriteSheetId, indexTable);
		Sprite.finishLoad();
		// The Player2 object is reused when it already exists, so state kept on it carries over
		// across new games; only its sprite is rebound.
		if (player == null) {
			player = new Player2(Sprite.sprites[0]);
		} else {
			player.bindSprite(Sprite.sprites[0]);
		}
		player.setPosition(Sprite.sprites[0].posX, Sprite.sprites[0].posY);
		selectedSlot = 1;
		setTarget(Sprite.sprites[1], false, true);
		for (int i = 0; i < Sprite.spriteCount; i++) {
			Sprite.sprites[i].setFrame(Sprite.sprites[i].frame, true);
			// Kinds 0 and 1 never get a spawn entry, even when they are visible and animated.
			if (Sprite.sprites[i].visible && Sprite.sprites[i].animated && Sprite.sprites[i].kind != 0 && Sprite.sprites[i].kind != 1) {
				addSpawn(i);
			}
			if (Sprite.sprites[i].visible && Sprite.sprites[i].alive && Sprite.sprites[i].stats != null) {
				if (Sprite.sprites[i].stats[0] == 16) {
					int slot;
					// Objects tied to an item (stats[12] for type 16, stats[3] for types 15 and
					// 11) are hidden when the player lacks that item; -1 means no item is
					// required.
					if ((slot = player.findSlot(Sprite.sprites[i].stats[12])) < 0 && Sprite.sprites[i].stats[12] != -1) {
						Sprite.sprites[i].alive = false;
					}
				} else if (Sprite.sprites[i].stats[0] == 15) {
					int slot;
					if ((slot = player.findSlot(Sprite.sprites[i].stats[3])) < 0 && Sprite.sprites[i].stats[3] != -1) {
						Sprite.sprites[i].alive = false;
					}
				} else {
					int slot;
					if (Sprite.sprites[i].stats[0] == 11 && (slot = player.findSlot(Sprite.sprites[i].stats[3])) < 0 && Sprite.sprites[i].stats[3] != -1) {
						// Type 11 is also changed to type 1 as it is hidden.
						Sprite.sprites[i].stats[0] = 1;
						Sprite.sprites[i].alive = false;
					}
				}
			}
		}
		buildActors(mapIndex, inventoryCounts);
		resetSpawns();
	}

	private static void releaseImages() {
		digitSheet = null;
		fontGlyphs = null;
		aiTable = null;
		for (int i = 0; i < heroSprites.length; i++) {
			heroSprites[i] = null;
		}
		heroImage = null;
		for (int i = 0; i < barImages.length; i++) {
			barImages[i] = null;
		}
		cursorSprite = null;
		cursorSprite2 = null;
		for (int i = 0; i < itemSlots.length; i++) {
			itemSlots[i] = null;
		}
		currentStage = null;
		for (int i = 0; i < faceImages.length; i++) {
			faceImages[i] = null;
		}
		for (int i = 0; i < cursorImages.length; i++) {
			cursorImages[i] = null;
		}
	}

	private void resetAll() {
		choiceCursor[0] = 0;
		choiceCursor[1] = 0;
		choiceChars = null;
		lastCursorX = 0;
		lastCursorY = 0;
		choiceActive = false;
		Actions.reset();
		releaseImages();
		SpriteSheet.unloadAll();
		Sprite.clearAll();
		messageQueue.removeAllElements();
		eventQueue.removeAllElements();
		// enemies and player must be non-null here; resetAll is only valid after a game has been
		// started.
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].release();
		}
		enemies = null;
		player.dispose();
		player = null;
		releaseBuffer();
		// Game resources are dropped and collected before title assets load, so the two sets are
		// never held at once.
		System.gc();
		loadTitleAssets();
		createMenuImage();
		playMusic(0);
		setScene(3);
		activeItem.setFrame(2, true);
		clearFlags();
		dialogFlags[0] = 0;
		dialogFlags[1] = 0;
		dialogFlags[2] = 0;
		dialogFlags[3] = 0;
		loadRecordStore("LOADER_HYTX");
		// A saved record sets cursorPos away from (-1,-1), and then the menu opens on LOAD.
		if (cursorPos[0] != -1 || cursorPos[1] != -1) {
			menuCursor = 1;
		}
	}

	private void releaseBackBuffers() {
		backGraphics = null;
		backBuffer = null;
		bgImage = null;
		if (titleImages[2] != null) {
			// The two 36x53 thumbnails are cut from title images 2 and 3 before every title image
			// is released below; moving this later would leave cursorImages empty.
			cursorImages[0] = Image.createImage(36, 53);
			cursorImages[0].getGraphics().setColor(6051414);
			cursorImages[0].getGraphics().fillRect(0, 0, 36, 53);
			SpriteSheet.drawImageRegion(cursorImages[0].getGraphics(), titleImages[2], 0, -79, -20, 20);
		}
		if (titleImages[3] != null) {
			cursorImages[1] = Image.createImage(36, 53);
			cursorImages[1].getGraphics().setColor(6051414);
			cursorImages[1].getGraphics().fillRect(0, 0, 36, 53);
			SpriteSheet.drawImageRegion(cursorImages[1].getGraphics(), titleImages[3], 0, -27, -28, 20);
		}
		cityDescs = null;
		for (int i = 0; i < titleImages.length; i++) {
			titleImages[i] = null;
		}
		animState = null;
		System.gc();
		// The pause after gc gives the collector time before animState is reallocated.
		sleepMillis(100);
		animState = new int[5];
	}

	// 在当前画面上绘制带左右两个选项的确认对话框。
	private void drawQuitPrompt(Graphics graphics) {
		updateCamera();
		drawViewport(cameraX, cameraY);
		Sprite.paintAll(screenGraphics, cameraX, cameraY);
		int w = charWidth * 8 + 5 + 5;
		// Centres a box the width of 8 characters plus 5 pixels of padding on each side on the
		// 176-pixel screen; 104 is the vertical centre line.
		int x = 176 - w >> 1;
		drawBox(graphics, x, 104 - 27, w, 50, 16381889);
		graphics.setColor(0);
		graphics.setFont(smallFont);
		graphics.drawString(messages[17], 88, 104 - 22, 17);
		graphics.drawString(messages[4], x + 5, 131 - 29, 20);
		graphics.drawString(messages[5], x + w - 5, 131 - 29, 24);
	}

	// 执行挂起的动作：0、1 切换到固定关卡位置，其他值回到场景并停止玩家移动。
	private static void handlePendingAction() {
		if (pendingAction == 0) {
			player.moving = false;
			player.setState(0);
			Actions.actionFrames[6] = 8;
			loadLevel(8, 269, 141);
			refreshDisplay();
		} else if (pendingAction == 1) {
			player.moving = false;
			player.setState(0);
			Actions.actionFrames[6] = 26;
			loadLevel(26, 253, 571);
			refreshDisplay();
		} else {
			startScene(true);
			player.stopMoving();
		}
		// pendingAction is consumed once whichever branch runs, so it never runs twice.
		pendingAction = -1;
	}

	// 进入子菜单：按表项重新放置物品并重置光标。
	private static void enterSubMenu(int listIdx) {
		lastAction = cityIndex;
		clearInventory();
		placeEntities(roomTable[listIdx], inventory, 1);
		menuCursor = 0;
	}

	// 清空物品表。
	private static void clearInventory() {
		for (int i = 0; i < 8; i++) {
			inventory[i] = null;
		}
	}

	// 绘制子菜单的两项选择，或当前动作对应的面板。
	private void drawSubMenu(Graphics graphics) {
		updateCamera();
		drawViewport(cameraX, cameraY);
		Sprite.paintAll(screenGraphics, cameraX, cameraY);
		// lastAction equal to cityIndex marks the two-choice prompt; other values choose a panel.
		if (lastAction == cityIndex) {
			int w = charWidth * 8 + 5 + 5;
			drawBoxWithCorners(graphics, 176 - w >> 1, 104 - 27, w, 53, 4013373);
			SpriteSheet.resetClip(graphics);
			graphics.setColor(0);
			graphics.fillRect(176 - charWidth * 4 - 5 >> 1, 104 - 23 + menuCursor * 22, charWidth * 4 + 5, fontHeight + 2);
			graphics.setFont(smallFont);
			if (menuCursor == 0) {
				graphics.setColor(16773632);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(messages[7], 88, 104 - 22, 17);
			if (menuCursor == 1) {
				graphics.setColor(16773632);
			} else {
				graphics.setColor(16777215);
			}
			graphics.drawString(messages[8], 88, 131 - 27, 17);
			return;
		}
		switch (lastAction) {
			case 1:
				drawPanelFrame(graphics);
				cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameIndex, 0);
				drawInventory(graphics);
				return;
			case 2:
				drawPanelFrame(graphics);
				cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameIndex, 0);
				if (inSubMenu) {
					cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameOf(1), 0);
				} else if (menuOpen) {
					if (cursorSprite.hasEnded(1)) {
						menuOpen = false;
					}
					cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameOf(1), 0);
				} else {
					if (cursorSprite.hasEnded(2)) {
						menuOpen = true;
					}
					cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameOf(2), 0);
				}
				paintBoard(graphics);
				return;
			default:
				return;
		}
	}
}
