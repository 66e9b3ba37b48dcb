import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	public static Graphics      screenGraphics;

	public static int           tileSize         = 18;

	private String[]            menuItems        = { "START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT" };

	private String              settingLabel     = "Not Setting";

	public boolean              stateFlag        = false;

	public int[]                keyStates        = new int[4];

	public static int           battleDelay      = 0;

	public static Sprite[]      activeSprites    = new Sprite[3];

	public static int           frameCounter;

	public static String[]      cityNames        = { "Canmore City", "Dark Forest", "Basilica", "Saint Temple",
	                "Moonlight Forest", "Fallen Hollow", "Calgary City", "Horror Hollow", "Dispel City", "Sorrow Forest" };

	public static String[]      areaNames        = { "New Craft City", "Vatna Hollow", "Strange City", "Gaer Forest",
	                "Broken Bonetower" };

	public static int           levelCode        = 100;

	private static long[]       keyPressTimes    = new long[19];

	private static long[]       cooldownB        = new long[19];

	private static int          fadeStep         = 0;

	private static int          fadeTarget       = 0;

	private static int          fadeDelay        = 0;

	private static boolean      soundOn          = true;

	private static Player       midiPlayer;

	private static int          musicId          = -1;

	/** 当前地图数据资源路径 */
	private static String       lastKey;

	private static byte[]       mapTileBytes;

	private static byte[]       byteBuffer;

	private static int          mapWidth;

	private static int          mapHeight;

	private static int          tilePixelSize;

	private static int          tilePixelRows;

	/** 地图块尺寸对应的位移量 */
	private static int          shakeOffset;

	private static Image        mapImage;

	private static int          mapOffsetX;

	public static Image         backgroundImage;

	private static int          bgOffset;

	private static Image        offscreenImage;

	private static Graphics     bufferGraphics;

	private static int          bufferWidth;

	private static int          bufferHeight;

	public static boolean       fullRedraw;

	private static int          dirtyX1;

	private static int          dirtyY1;

	private static int          dirtyX2;

	private static int          dirtyY2;

	private static int          viewWidth;

	private static int          viewHeight;

	private static int          iconX;

	private static int          iconY;

	private static int          cameraX;

	private static int          cameraY;

	private static int          lineGap;

	private static int          maxCameraX;

	private static int          menuY;

	private static int          maxCameraY;

	private static int          menuHeight;

	private static boolean      snapToTarget;

	private static Sprite       mainSprite;

	private static boolean      hasBackground;

	private static int          dialogLine;

	private static int          dialogPage;

	private static int          cameraStep;

	private static Random       random           = new Random();

	public static Sprite        cursorSprite;

	public static Sprite[]      itemSlots        = new Sprite[5];

	public static Player2       player;

	private int                 scrollOffset2    = 0;

	public static int           maxSlots         = 5;

	public static int           mapIndex;

	public static int           cursorX;

	public static int           cursorY;

	public static boolean       cameraFollows    = true;

	public static boolean       attackFlag       = false;

	public static int           frameCount       = 0;

	public static int           winItem          = 0;

	public static int           winGold          = 0;

	public short[]              shortValues      = new short[50];

	private static void resetScroll() {
		fadeStep = 0;
		fadeTarget = 0;
		fadeDelay = 0;
	}

	/**
	 * Negative key codes, as used for soft and direction keys, are folded to positive codes. Each
	 * key maps to its own bit so several pressed keys can be combined in a mask. An unknown key
	 * gives 0.
	 */
	private static int keyMask(int keycode) {
		if (keycode < 0)
			keycode = -keycode;
		switch (keycode) {
		case 49:
			return 2;

		case 50:
			return 4;

		case 51:
			return 8;

		case 52:
			return 16;

		case 53:
			return 32;

		case 54:
			return 64;

		case 55:
			return 128;

		case 56:
			return 256;

		case 57:
			return 512;

		case 35:
			return 1024;

		case 48:
			return 1;

		case 42:
			return 2048;

		case 22:
			return 262144;

		case 1:
			return 16384;

		case 6:
			return 32768;

		case 2:
			return 4096;

		case 5:
			return 8192;

		case 21:
			return 131072;

		case 20:
			return 65536;
		}
		return 0;
	}

	/** 播放音乐 */
	public static void playMusic(int id) {
		if (id < 0)
			return;

		// The id is kept even while sound is off, so it can be started later.
		musicId = id;
		if (!soundOn)
			return;

		// A tune that is already playing keeps playing even when a different id is requested. Only
		// musicId is updated, so the new id is used the next time playback starts.
		if (midiPlayer != null && midiPlayer.getState() == Player.STARTED)
			return;

		try {
			stopMusic();
			midiPlayer = Manager.createPlayer("/sce.hy".getClass().getResourceAsStream("/s/" + musicId + ".hy"),
					"audio/midi");
			// A loop count of -1 repeats the tune until it is stopped.
			midiPlayer.setLoopCount(-1);
			midiPlayer.start();
		} catch (Exception e) {
		}
	}

	/** 停止播放音乐 */
	private static void stopMusic() {
		try {
			if (midiPlayer == null) {
				return;
			}
			if (midiPlayer.getState() == Player.STARTED) {
				midiPlayer.stop();
			}
			midiPlayer.close();
		} catch (MediaException e) {
		}
	}

	private static byte[] getTileData() {
		return byteBuffer;
	}

	private static int getMapWidth() {
		return mapWidth;
	}

	private static int getMapHeight() {
		return mapHeight;
	}

	/** 加载地图数据 */
	private static void loadMap(int mapid) {
		// Any failure while loading is swallowed, which leaves the earlier map arrays in place.
		try {
			selectMapResources(mapid);
			DataInputStream inputStream = new DataInputStream(
					lastKey.getClass().getResourceAsStream(lastKey));
			// The header bytes are read signed, so a map over 127 tiles on a side would come out
			// negative. The file then holds two bytes per cell for the tile layers, then one byte
			// per cell.
			mapWidth = inputStream.readByte();
			mapHeight = inputStream.readByte();
			tilePixelSize = 16;
			tilePixelRows = 16;
			// tileShift turns the 16-pixel tile size into the shift used for all tile-to-pixel
			// conversions.
			shakeOffset = tileShift(tilePixelSize);
			// These are the tileset widths in tiles, used to split a tile index into a column and
			// a row.
			mapOffsetX = mapImage.getWidth() >> shakeOffset;
			bgOffset = backgroundImage.getWidth() >> shakeOffset;
			mapTileBytes = new byte[mapWidth * mapHeight * 2];
			byteBuffer = new byte[mapWidth * mapHeight];
			inputStream.readFully(mapTileBytes);
			inputStream.readFully(byteBuffer);
		} catch (Exception e) {
		}
	}

	/**
	 * Several map ids share one data file and one tileset. Only some of them set levelCode and
	 * show the place name. An id with no case changes nothing.
	 */
	private static void selectMapResources(int mapid) {
		switch (mapid) {
		default:
			break;

		case 0:
			lastKey = "/m3.hy";
			Image[] images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 100;
			setDialogText(cityNames[0]);
			break;

		case 1:
		case 32:
			lastKey = "/m21.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 2:
		case 27:
			lastKey = "/m24.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 3:
		case 28:
			lastKey = "/m6.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 4:
		case 29:
			lastKey = "/m12.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 5:
		case 30:
			lastKey = "/m25.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 6:
		case 31:
		case 39:
			lastKey = "/m26.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			if (mapid == 6)
				levelCode = 100;
			break;

		case 7:
			lastKey = "/m1.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 101;
			setDialogText(cityNames[1]);
			break;

		case 8:
		case 46:
			lastKey = "/m7.hy";
			images = loadImages(new int[] { 1 });
			mapImage = images[0];
			backgroundImage = mapImage;
			break;

		case 9:
			lastKey = "/m23.hy";
			images = loadImages(new int[] { 0 });
			mapImage = images[0];
			backgroundImage = mapImage;
			levelCode = 102;
			setDialogText(cityNames[2]);
			break;

		case 10:
			lastKey = "/m9.hy";
			images = loadImages(new int[] { 1 });
			mapImage = images[0];
			backgroundImage = mapImage;
			break;

		case 11:
			lastKey = "/m8.hy";
			images = loadImages(new int[] { 3 });
			mapImage = images[0];
			backgroundImage = mapImage;
			levelCode = 103;
			setDialogText(cityNames[3]);
			break;

		case 12:
			lastKey = "/m20.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 108;
			setDialogText(cityNames[8]);
			break;

		case 13:
			lastKey = "/m24.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 14:
			lastKey = "/m25.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 15:
			lastKey = "/m26.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 16:
			lastKey = "/m14.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 109;
			setDialogText(cityNames[9]);
			break;

		case 17:
			lastKey = "/m29.hy";
			images = loadImages(new int[] { 12, 15 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 107;
			setDialogText(cityNames[7]);
			break;

		case 18:
			lastKey = "/m2.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 106;
			setDialogText(cityNames[6]);
			break;

		case 19:
		case 35:
			lastKey = "/m5.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 20:
		case 36:
			lastKey = "/m10.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 21:
		case 37:
			lastKey = "/m4.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 22:
		case 38:
			lastKey = "/m22.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 23:
			lastKey = "/m26.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 24:
			lastKey = "/m27.hy";
			images = loadImages(new int[] { 12, 15 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 105;
			setDialogText(cityNames[5]);
			break;

		case 25:
			lastKey = "/m16.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 104;
			setDialogText(cityNames[4]);
			break;

		case 26:
			lastKey = "/m31.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 200;
			setDialogText(areaNames[0]);
			break;

		case 33:
			lastKey = "/m19.hy";
			images = loadImages(new int[] { 12, 15 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 201;
			setDialogText(areaNames[1]);
			break;

		case 34:
			lastKey = "/m30.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 202;
			setDialogText(areaNames[2]);
			break;

		case 40:
			lastKey = "/m11.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 203;
			setDialogText(areaNames[3]);
			break;

		case 41:
			lastKey = "/m18.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 204;
			setDialogText(areaNames[4]);
			break;

		case 42:
			lastKey = "/m15.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 43:
			lastKey = "/m13.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 44:
			lastKey = "/m17.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 45:
			lastKey = "/m28.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;
		}
	}

	private static void createBuffer() {
		if (offscreenImage != null) {
			return;
		} else {
			// Rounds the 176-pixel view up to a whole number of tiles, then adds at least one tile
			// of slack, so the buffer can hold every tile a scrolled view touches. With 16-pixel
			// tiles: 176 + 31 = 207, and 207 & -16 = 192, which is 12 tiles.
			bufferWidth = (176 + (tilePixelSize << 1) - 1) & -tilePixelSize;
			// Same rounding for the 205-pixel height: 205 + 31 = 236, and 236 & -16 = 224, which
			// is 14 tiles. The & with -size rounds down only when the tile size is a power of two.
			bufferHeight = (205 + (tilePixelRows << 1) - 1) & -tilePixelRows;
			offscreenImage = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = offscreenImage.getGraphics();
			fullRedraw = true;
			return;
		}
	}

	private static void releaseBuffer() {
		bufferGraphics = null;
		offscreenImage = null;
		fullRedraw = false;
	}

	/** 只重绘新进入视野的地图块，再把环形缓冲区拼接到屏幕上 */
	private static void drawViewport(int viewport_X, int viewport_Y) {
		int tileX1 = viewport_X >> shakeOffset;
		int tileY1 = viewport_Y >> shakeOffset;
		int tileX2 = (viewport_X + viewWidth) >> shakeOffset;
		int tileY2 = (viewport_Y + viewHeight) >> shakeOffset;
		// fullRedraw forces the whole visible tile range to be drawn and starts tracking the drawn
		// range again. It is set by createBuffer and by a snapping camera move.
		if (fullRedraw) {
			fullRedraw = false;
			drawTileRegion(tileX1, tileY1, tileX2, tileY2);
			dirtyX1 = tileX1;
			dirtyY1 = tileY1;
			dirtyX2 = tileX2;
			dirtyY2 = tileY2;
		} else {
			int newRegionX, newRegionY;
			int newRegionSizeX, newRegionSizeY;
			// Only the column band that came into view is drawn. If the view moved left, the band
			// runs from the new first column to the old first column minus one. Otherwise it runs
			// from the old last column plus one to the new last column. A jump larger than the
			// buffer needs fullRedraw set, because the bands would not cover it.
			if (dirtyX1 != tileX1 || dirtyX2 != tileX2) {
				if (dirtyX1 >= tileX1 && dirtyX2 >= tileX2) {
					newRegionX = tileX1;
					newRegionSizeX = dirtyX1 - 1;
				} else {
					newRegionX = dirtyX2 + 1;
					newRegionSizeX = tileX2;
				}
				drawTileRegion(newRegionX, tileY1, newRegionSizeX, tileY2);
				dirtyX1 = tileX1;
				dirtyX2 = tileX2;
			}
			// Rows are handled like the columns, but drawn across the new column range, which is
			// already current in the buffer.
			if (dirtyY1 != tileY1 || dirtyY2 != tileY2) {
				if (dirtyY1 >= tileY1 && dirtyY2 >= tileY2) {
					newRegionY = tileY1;
					newRegionSizeY = dirtyY1 - 1;
				} else {
					newRegionY = dirtyY2 + 1;
					newRegionSizeY = tileY2;
				}
				drawTileRegion(tileX1, newRegionY, tileX2, newRegionSizeY);
				dirtyY1 = tileY1;
				dirtyY2 = tileY2;
			}
		}
		int bufferWidth_copy = bufferWidth;
		int bufferHeight_copy = bufferHeight;
		// The offscreen image is a ring buffer. A map pixel is stored at its map coordinate modulo
		// the buffer size, so the view may wrap past the right or bottom edge and be split into
		// two or four blits.
		int offsetX1 = viewport_X % bufferWidth_copy;
		int offsetY1 = viewport_Y % bufferHeight_copy;
		int offsetX2 = (viewport_X + viewWidth) % bufferWidth_copy;
		int offsetY2 = (viewport_Y + viewHeight) % bufferHeight_copy;
		// When the end offset is greater than the start offset, that axis does not wrap and one
		// strip covers it. Otherwise the part before the wrap and the part from 0 to the end
		// offset are drawn side by side.
		if (offsetX2 > offsetX1) {
			if (offsetY2 > offsetY1) {
				SpriteSheet.drawFrame(screenGraphics, offscreenImage, offsetX1, offsetY1, 176, 205, 0, 0, 0);
			} else {
				SpriteSheet.drawFrame(screenGraphics, offscreenImage, offsetX1, offsetY1, 176, 205 - offsetY2, 0, 0, 0);
				SpriteSheet.drawFrame(screenGraphics, offscreenImage, offsetX1, 0, 176, offsetY2, 0, 0, 205 - offsetY2);
			}
		} else if (offsetY2 > offsetY1) {
			SpriteSheet.drawFrame(screenGraphics, offscreenImage, offsetX1, offsetY1, 176 - offsetX2, 205, 0, 0, 0);
			SpriteSheet.drawFrame(screenGraphics, offscreenImage, 0, offsetY1, offsetX2, 205, 0, 176 - offsetX2, 0);
		} else {
			SpriteSheet.drawFrame(screenGraphics, offscreenImage, offsetX1, offsetY1, 176 - offsetX2, 205 - offsetY2, 0, 0,
					0);
			SpriteSheet.drawFrame(screenGraphics, offscreenImage, offsetX1, 0, 176 - offsetX2, offsetY2, 0, 0,
					205 - offsetY2);
			SpriteSheet.drawFrame(screenGraphics, offscreenImage, 0, offsetY1, offsetX2, 205 - offsetY2, 0, 176 - offsetX2,
					0);
			SpriteSheet.drawFrame(screenGraphics, offscreenImage, 0, 0, offsetX2, offsetY2, 0, 176 - offsetX2,
					205 - offsetY2);
		}
		// A map narrower than the screen is centred and cameraX is negative. The two side margins,
		// each -cameraX wide, are filled so old pixels do not show there.
		if (iconX == 1) {
			fillBox(screenGraphics, 0, 0, -cameraX, 205, 0);
			fillBox(screenGraphics, 176 + cameraX, 0, -cameraX, 205, 0);
		}
		if (iconY == 1) {
			fillBox(screenGraphics, 0, 0, 176, -cameraY, 0);
			fillBox(screenGraphics, 0, 205 + cameraY, 176, -cameraY, 0);
		}
		drawEffects(screenGraphics, viewport_X, viewport_Y);
	}

	/** 每个地图格占两个字节（前景块、背景块），255 表示空，高两位为翻转标志 */
	private static void drawTileRegion(int startX, int startY, int width, int height) {
		int midx = 0;
		int pos = 0;
		// width and height are the last tile column and row, inclusive, not counts. Negative
		// starts are clamped to 0.
		int widthn = Math.max(0, width);
		if (startX < 0) {
			widthn -= startX;
		}
		int heightn = Math.max(0, height);
		if (startY < 0) {
			heightn -= startY;
		}
		// The names startYn and startXn are swapped: startYn holds the column and startXn the row.
		// The rest of the method uses them that way.
		int startYn = Math.max(0, startX);
		int startXn = Math.max(0, startY);
		midx = (startXn * mapWidth + startYn) * 2;
		// pos is the number of bytes to skip after a row so midx reaches the starting column of
		// the next map row, at two bytes per cell.
		pos = (mapWidth - 1 - widthn + startYn) * 2;
		int bufferWidth_copy = bufferWidth;
		int bufferHeight_copy = bufferHeight;
		int bufferY = (startXn << shakeOffset) % bufferHeight_copy;
		int bufferX = (startYn << shakeOffset) % bufferWidth_copy;
		for (int tileSY2 = startXn; tileSY2 <= heightn; tileSY2++) {
			int bufferX2 = bufferX;
			for (int tileSX = startYn; tileSX <= widthn; tileSX++) {
				// The length checks stop reads past the end of the map data when the region goes
				// beyond the map.
				if (midx < mapTileBytes.length) {
					int pixel1 = mapTileBytes[midx++] & 255;
					if (midx < mapTileBytes.length) {
						int pixel2 = mapTileBytes[midx++] & 255;
						if (pixel1 != 255) {
							boolean alpha = (pixel1 & 128) != 0;
							boolean tx = (pixel1 & 64) != 0;
							int transform1 = SpriteSheet.flipMode(alpha, tx);
							int tile1 = pixel1 & 63;
							int tileSX11 = (tile1 % mapOffsetX) << shakeOffset;
							int tileSX12 = (tile1 / mapOffsetX) << shakeOffset;
							SpriteSheet.drawFrame(bufferGraphics, mapImage, tileSX11, tileSX12, tilePixelSize, tilePixelRows,
									transform1, bufferX2, bufferY);
						}
						if (pixel2 != 255) {
							boolean alpha2 = (pixel2 & 128) != 0;
							boolean tx2 = (pixel2 & 64) != 0;
							int transform2 = SpriteSheet.flipMode(alpha2, tx2);
							int tile2 = pixel2 & 63;
							int tileSX21 = (tile2 % bgOffset) << shakeOffset;
							int tileSX22 = (tile2 / bgOffset) << shakeOffset;
							SpriteSheet.drawFrame(bufferGraphics, backgroundImage, tileSX21, tileSX22, tilePixelSize,
									tilePixelRows, transform2, bufferX2, bufferY);
						}
						bufferX2 += tilePixelSize;
						// The write position wraps the same way drawViewport reads it, which keeps
						// tiles in their ring-buffer positions.
						if (bufferX2 >= bufferWidth_copy) {
							bufferX2 -= bufferWidth_copy;
						}
					}
				}
			}
			midx += pos;
			bufferY += tilePixelRows;
			if (bufferY >= bufferHeight_copy) {
				bufferY -= bufferHeight_copy;
			}
		}
	}

	/** 地图小于屏幕时居中显示，并记录镜头可移动的范围 */
	private static void initViewport() {
		lineGap = 0;
		menuY = 0;
		// The largest camera offset that still keeps the screen inside the map. For example, 20
		// tiles × 16 = 320, so 320 − 176 − 1 = 143.
		maxCameraX = (mapWidth << shakeOffset) - 176 - 1;
		maxCameraY = (mapHeight << shakeOffset) - 205 - 1;
		// A map that fits on the screen is centred and the camera is fixed: the minimum and
		// maximum are both the negative margin. For example, 8 tiles = 128 pixels, so (176 − 128)
		// / 2 = 24, giving cameraX = -24.
		if ((mapWidth << 4) <= 176) {
			viewWidth = mapWidth << 4;
			maxCameraX = lineGap = cameraX = (176 - viewWidth >> 1) * -1;
			iconX = 1;
		} else {
			viewWidth = 176;
			iconX = 0;
		}
		if ((mapHeight << 4) <= 205) {
			viewHeight = mapHeight << 4;
			maxCameraY = menuY = cameraY = (205 - viewHeight >> 1) * -1;
			iconY = 1;
		} else {
			viewHeight = 205;
			iconY = 0;
		}
		fillScreen(bufferGraphics, 0);
	}

	private static void clampCamera() {
		cameraX = clamp(cameraX, lineGap, maxCameraX);
		cameraY = clamp(cameraY, menuY, maxCameraY);
	}

	/** 设置屏幕要跟随的目标 */
	public static void setTarget(Sprite sprite, boolean npc, boolean teleport) {
		menuHeight = 0;
		mainSprite = sprite;
		hasBackground = npc;
		snapToTarget = teleport;
	}

	/** 设置屏幕要跟随的目标位置 */
	public static void setTargetPosition(int pos_x, int pos_y, int step, boolean teleport) {
		menuHeight = 1;
		dialogLine = pos_x;
		dialogPage = pos_y;
		cameraStep = step;
		snapToTarget = teleport;
	}

	/** 重置视角移动步长 */
	public static void resetStep() {
		cameraStep = 4;
	}

	private static void nudgeTarget(int value) {
		switch (value) {
		case 0:
			dialogPage -= 10;
			break;

		case 1:
			dialogPage += 10;
			break;

		case 2:
			dialogLine -= 29;
			break;

		case 3:
			dialogLine += 29;
			break;
		}
	}

	private static void updateCamera() {
		if (menuHeight == 0) {
			// The target is the top-left corner that centres the sprite, 88 and 102 being about
			// half of 176 by 205. The facing direction then moves it ahead of the player when
			// hasBackground is set.
			dialogLine = mainSprite.posX - 88;
			dialogPage = mainSprite.posY - 102;
			cameraStep = 4;
			if (hasBackground)
				nudgeTarget(player.facing);
		}
		if (snapToTarget) {
			snapToTarget = false;
			cameraX = dialogLine;
			cameraY = dialogPage;
			fullRedraw = true;
		} else if (cameraFollows) {
			if (attackFlag) {
				if (player.moveDirection == 2) {
					cameraX -= cameraStep;
				} else if (player.moveDirection == 3) {
					cameraX += cameraStep;
				} else if (player.moveDirection == 0) {
					cameraY -= cameraStep;
				} else if (player.moveDirection == 1) {
					cameraY += cameraStep;
				}
			}
		} else {
			// Without snapping or following, the camera eases toward the target by at most
			// cameraStep pixels per call on each axis.
			cameraX = clamp(dialogLine, cameraX - cameraStep, cameraX + cameraStep);
			cameraY = clamp(dialogPage, cameraY - cameraStep, cameraY + cameraStep);
		}
		// Every path ends by clamping, so no move leaves the camera outside the map bounds.
		clampCamera();
	}

	/**
	 * Big-endian: the first byte is the high byte.
	 */
	private static short readShortAt(byte[] buffer, int offset) {
		return (short) ((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
	}

	/** 读取Int编号 */
	public static int readInt2(DataInputStream inputStream) throws Exception {
		int Number = 0;
		Number = inputStream.readInt();
		return Number;
	}

	/** 读取Short编号 */
	public static short readShort2(DataInputStream inputStream) throws Exception {
		short Number = 0;
		Number = inputStream.readShort();
		return Number;
	}

	/** 读取Short编号2 */
	public static int readUnsignedShort(DataInputStream inputStream) throws Exception {
		int Number = 0;
		Number = inputStream.readUnsignedShort();
		return Number;
	}

	/** 读取Byte编号 */
	public static byte readByte2(DataInputStream inputStream) throws Exception {
		byte Number = 0;
		Number = inputStream.readByte();
		return Number;
	}

	/** 读取Byte编号 */
	public static int readUnsignedByte(DataInputStream inputStream) throws Exception {
		int Number = 0;
		Number = inputStream.readUnsignedByte();
		return Number;
	}

	/** 读取变长有符号数：高位为1时占两个字节，否则为6位有符号数 */
	public static short readVarSigned(DataInputStream inputStream) throws Exception {
		short Number;
		Number = (short) inputStream.readUnsignedByte();
		if ((Number & 0x80) != 0) {
			return (short) (((Number & 0x40) << 9) + ((Number & 0x7F) << 8) + (int) readUnsignedByte(inputStream));
		} else {
			if ((Number & 0x40) == 0) {
				return (short) (Number & 0x3F);
			}
			return (short) (0xFFC0 + (Number & 0x3F));
		}
	}

	/** index的长度 */
	public static short readVarUnsigned(DataInputStream inputStream) throws Exception {
		int byt = inputStream.readUnsignedByte();
		if ((byt & 0x80) == 0) {
			return (short) (byt & 0x7F);
		} else {
			return (short) ((((byt & 0x7F) << 8)) + (int) readUnsignedByte(inputStream));
		}
	}

	/** 按索引表读取第index项的长度，并把流定位到该项数据之前 */
	public static int readOffsetDelta(DataInputStream inputStream, int index) throws Exception {
		short short1 = readVarUnsigned(inputStream);
		inputStream.skip(index * 2);
		int i = readUnsignedShort(inputStream);
		int j = readUnsignedShort(inputStream);
		j -= i;
		inputStream.skip((short1 - index - 1) * 2);
		inputStream.skip(i);
		return j;
	}

	private static int clamp(int value, int min, int max) {
		if (value > max)
			return max;
		if (value < min)
			return min;
		else
			return value;
	}

	/**
	 * The bounds may be given in either order and both are included. If nextInt returns
	 * Integer.MIN_VALUE, negating it leaves it negative, so the result can fall below min.
	 */
	public static int randomInRange(int min, int max) {
		if (max == min)
			return min;
		else {
			if (max < min) {
				int temp = min;
				min = max;
				max = temp;
			}
			int random_num;
			if ((random_num = random.nextInt()) < 0)
				random_num = -random_num;
			return random_num % (max - min + 1) + min;
		}
	}
}
