import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteData {

	/** 0: modules cut from a shared image, 1: run-length encoded modules. */
	private int type;
	public static SpriteData[] sprites;
	public int imageIndex;

	/** Images shared by the sprites. */
	public static Image[] images = new Image[30];

	/** Reference counts of the shared images. */
	private static byte[] imageRefCounts = new byte[30];

	private byte[] rleData;
	private short[] rleOffsets;
	private byte[] modules;
	private static int moduleMask = 255;
	public byte[][] frames;
	private static int frameMask = 255;
	private boolean compactFrames;
	private short[][] animations;

	private int colorBits;
	private int colorMask;
	private int mapRows;
	private int mapColumns;

	private short[] tileMap;

	private int[][] palettes;

	/** Stream over the graphic data file. */
	public static DataInputStream dataStream;

	/** Pointers to the drawing data entries inside the data file. */
	private static int[] dataOffsets;
	/** The total number of drawing data entries. */
	private static int dataCount;

	private static int[] imageInfoOffsets;

	private static int[] pixelBuffer = new int[0];

	private static int[] emptyBuffer = new int[0];

	private static int frameLength = 0;

	/**
	 * Get the transform for the given mirroring.
	 *
	 * @param hMirror
	 * @param vMirror
	 * @return The transform code used to draw the graphic.
	 */
	public static int getTransform(boolean hMirror, boolean vMirror) {
		if (hMirror) {
			if (vMirror) {
				// Mirroring both ways is the same as a 180 degree rotation, and vertical mirroring
				// alone is a horizontal mirror rotated 180 degrees.
				return Sprite.TRANS_ROT180;
			}

			return Sprite.TRANS_MIRROR;
		}

		if (vMirror) {
			return Sprite.TRANS_MIRROR_ROT180;
		}

		return Sprite.TRANS_NONE;
	}

	/**
	 * Set the clipping to the whole screen.
	 *
	 * @param graphics
	 */
	public static void resetClip(Graphics graphics) {
		graphics.setClip(0, 0, 176, 205);
	}

	/**
	 * Set the clipping of the graphic.
	 *
	 * @param graphics
	 * @param clipX
	 * @param clipY
	 * @param clipWidth
	 * @param clipHeight
	 */
	private static void setClip(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Set the clipping of the graphic, limited to the screen.
	 *
	 * @param graphics
	 * @param clipX
	 * @param clipY
	 * @param clipWidth
	 * @param clipHeight
	 */
	private static void setScreenClip(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
		// Clamps the clip rectangle to the 176 x 205 screen. For example, x = -10 with width 30
		// becomes x = 0 with width 20.
		if (clipY < 0) {
			clipHeight += clipY;
			clipY = 0;
		}

		if (clipY + clipHeight > 205) {
			clipHeight = 205 - clipY;
		}

		if (clipX < 0) {
			clipWidth += clipX;
			clipX = 0;
		}

		if (clipX + clipWidth > 176) {
			clipWidth = 176 - clipX;
		}

		SpriteData.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Set the clipping of the graphic, limited to the available area.
	 *
	 * @param graphics
	 * @param clipX
	 * @param clipY
	 * @param clipWidth
	 * @param clipHeight
	 */
	private static void setAvailableClip(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
		if (clipY < 0) {
			clipHeight += clipY;
			clipY = 0;
		}

		if (clipY + clipHeight > 205) {
			clipHeight = 205 - clipY;
		}

		if (clipX < 0) {
			clipWidth += clipX;
			clipX = 0;
		}

		if (clipX + clipWidth > 176) {
			clipWidth = 176 - clipX;
		}

		SpriteData.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Decode run-length encoded pixels into a buffer.
	 *
	 * @param data - Encoded data.
	 * @param dataIndex - Start index in the encoded data.
	 * @param width - Width of the area.
	 * @param height - Height of the area.
	 * @param lengthShift - Shift that extracts the run length.
	 * @param paletteMask - Mask that extracts the palette index.
	 * @param palette - Color palette.
	 * @param pixels - Buffer to draw into.
	 */
	private static void decodeRle(byte[] data, int dataIndex, int width, int height, int lengthShift, int paletteMask, int[] palette, int[] pixels) {
		// Current buffer index.
		int index = 0;

		// Total number of pixels.
		int pixelCount = width * height;

		while (index < pixelCount) {
			// Read one run.
			int run = (data[dataIndex++] & 0xFF);

			// Length of the run.
			int length = ((run >> lengthShift) + 1);

			// Color of the run.
			int color = palette[run & paletteMask];

			// A zero color is transparent and leaves the buffer as it is.
			if (color != 0) {
				for (int i = index, end = index + length; i < end; i++)
				{
					pixels[i] = color;
				}
			}
			// The index moves on even for transparent runs. A last run that goes past width *
			// height writes beyond the area and relies on the buffer being large enough.
			index += length;

		}
	}

	/**
	 * Draw an image.
	 *
	 * @param graphics
	 * @param image
	 * @param transform
	 * @param x
	 * @param y
	 * @param anchor
	 */
	public static void drawImage(Graphics graphics, Image image, int transform, int x, int y, int anchor) {
		if (transform == 0) {
			graphics.drawImage(image, x, y, anchor);
			return;
		}

		// The full-image region is used, so the anchor applies to the transformed bounds.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);

	}

	/**
	 * Draw a part of an image, clipped to its area.
	 *
	 * @param graphics
	 * @param image
	 * @param srcX
	 * @param srcY
	 * @param width
	 * @param height
	 * @param transform
	 * @param x
	 * @param y
	 */
	public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		SpriteData.setClip(graphics, x, y, width, height);

		if (transform == 0) {
			// The whole image is drawn offset by the source position and the clip shows only the
			// module. This needs setClip to have run first.
			graphics.drawImage(image, x - srcX, y - srcY, 0);
			return;
		}

		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);

	}

	/**
	 * Draw a part of an image, clipped to its area within the screen.
	 *
	 * @param graphics
	 * @param image
	 * @param srcX
	 * @param srcY
	 * @param width
	 * @param height
	 * @param transform
	 * @param x
	 * @param y
	 */
	private static void drawRegionScreenClip(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		SpriteData.setScreenClip(graphics, x, y, width, height);

		if (transform == 0) {
			graphics.drawImage(image, x - srcX, y - srcY, 0);
			return;
		}

		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);

	}
	/**
	 * Draw a part of an image, clipped to its area within the available area.
	 *
	 * @param graphics
	 * @param image
	 * @param srcX
	 * @param srcY
	 * @param width
	 * @param height
	 * @param transform
	 * @param x
	 * @param y
	 */
	private static void drawRegionAvailableClip(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
		SpriteData.setAvailableClip(graphics, x, y, width, height);

		if (transform == 0) {
			graphics.drawImage(image, x - srcX, y - srcY, 0);
			return;
		}

		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
	}

	/**
	 * Draw an RGB pixel array.
	 *
	 * @param graphics
	 * @param rgb
	 * @param width
	 * @param height
	 * @param alpha
	 * @param transform
	 * @param x
	 * @param y
	 */
	private static void drawRgb(Graphics graphics, int[] rgb, int width, int height, boolean alpha, int transform, int x, int y) {
		if (transform == 0) {
			graphics.drawRGB(rgb, 0, width, x, y, width, height, alpha);
			return;
		}
		// Transformed pixel data has to become an image, because drawRGB cannot mirror or rotate.
		graphics.drawRegion(Image.createRGBImage(rgb, width, height, alpha), 0, 0, width, height, transform, x, y, 0);
	}

	/**
	 * Load the game's graphics.
	 *
	 * @param enabledMask
	 * @param forcedMasks
	 */
	public static void load(int enabledMask, int[] forcedMasks) {
		// Any read error ends loading silently, leaving the drawings read so far in place.
		try {
			final DataInputStream dis = new DataInputStream("/am.hy".getClass().getResourceAsStream("/am.hy"));

			final short entryCount = GameCanvas.readVarUnsigned(dis);
			final int[] entryOffsets = new int[entryCount + 1];
			for (int i = 0; i < entryCount + 1; i++)
			{
				entryOffsets[i] = GameCanvas.readUnsignedShort(dis);
			}

			if (sprites == null)
			{
				sprites = new SpriteData[entryCount];
			}

			openDataStream();

			for (int index = 0; index < entryCount; index++) {

				// Indices 0 to 32 test bit index of forcedMasks[0]. An int has only 32 bits, so
				// the shift uses index mod 32, and index 32 tests bit 0. Higher indices test bit
				// index - 32 of forcedMasks[1], where setBitFlag puts them.
				if (index <= 32 && (forcedMasks[0] & (1 << index)) > 0)
				{
					if (sprites[index] == null) {
						sprites[index] = new SpriteData();
						sprites[index].readFrames(dis);
						sprites[index].readModules();
						attachSprite(sprites[index], index);

					}
					else {
						// Both files hold one entry per drawing in the same order, so a skipped
						// drawing must be skipped in the bundle stream and the data stream
						// together to keep them in step.
						dis.skip(entryOffsets[index + 1] - entryOffsets[index]);
						skipData(index);
					}
				}
				else if (index > 32 && (1 << (index - 32) & forcedMasks[1]) > 0)
				{
					if (sprites[index] == null) {
						sprites[index] = new SpriteData();
						sprites[index].readFrames(dis);
						sprites[index].readModules();
						attachSprite(sprites[index], index);
					}
					else {
						dis.skip(entryOffsets[index + 1] - entryOffsets[index]);
						skipData(index);
					}
				}
				else if ((enabledMask & (1 << index)) == 0) // OFF
				{
					dis.skip(entryOffsets[index + 1] - entryOffsets[index]);
					skipData(index);

					if (sprites[index] != null) {
						sprites[index].release();
						sprites[index] = null;
					}

				}
				else if (sprites[index] == null) { // ON
					sprites[index] = new SpriteData();
					sprites[index].readFrames(dis);
					sprites[index].readModules();
				}
				else {
					dis.skip(entryOffsets[index + 1] - entryOffsets[index]);
					skipData(index);
				}
			}

			dis.close();
			// Runs after the loop so that images released by drawings switched off here are
			// dropped. Images of type 0 drawings are only loaded later, in readAllImageInfo.
			freeUnusedImages();

			// The image information table follows the drawing entries in the same stream, so every
			// entry must have been read or skipped before this.
			readImageInfoOffsets();
			readAllImageInfo();

			closeDataStream();
		}
		catch (final Exception ex) {
		}
	}

	/**
	 * Hand freshly loaded data to the sprites that use it.
	 *
	 * @param data
	 * @param dataIndex
	 */
	private static void attachSprite(SpriteData data, int dataIndex) {
		if (dataIndex == 23) {
			GameCanvas.cursorSprite.spriteData = data;
			GameCanvas.cursorSprite.setAction(0, true);
			GameCanvas.hoverCursor.spriteData = data;
			GameCanvas.hoverCursor.setAction(3, true);

			return;
		}

		if (dataIndex == 26) {
			GameCanvas.effectSprites[2].spriteData = data;
			return;
		}

		if (dataIndex == 24) {
			GameCanvas.effectSprites[0].spriteData = data;
			return;
		}

		if (dataIndex == 25) {
			GameCanvas.effectSprites[1].spriteData = data;
			return;
		}

		if (dataIndex == 29) {
			GameCanvas.effectSprites[3].spriteData = data;
			return;
		}

		if (dataIndex == 27) {
			GameCanvas.titleSprite.spriteData = data;
			GameCanvas.titleSprite.setAction(0, true);
			return;
		}

		if (dataIndex == 28) {
			GameCanvas.selectedSprite.spriteData = data;
			GameCanvas.selectedSprite.setAction(0, true);
			return;
		}

	}

	/**
	 * Load the frames and animations of a drawing.
	 *
	 * @param dis
	 *
	 * @throws Exception
	 */
	private void readFrames(final DataInputStream dis) throws Exception {
		// flag
		this.compactFrames = (GameCanvas.readUnsignedByte(dis) & 0x02) != 0;
		// frames
		final short frameCount = GameCanvas.readVarUnsigned(dis);
		this.frames = new byte[frameCount][];
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {

			final int partCount = GameCanvas.readUnsignedByte(dis);
			// Each part takes 4 bytes, followed by two 4-byte boxes.
			final byte[] frame = this.frames[frameIndex] = new byte[(partCount + 2) * 4];

			for (int part = 0; part < partCount; part++) {
				frame[(part * 4) + 0] = (byte) GameCanvas.readUnsignedByte(dis);
				frame[(part * 4) + 1] = (byte) GameCanvas.readUnsignedByte(dis);
				frame[(part * 4) + 2] = GameCanvas.readByte(dis);
				frame[(part * 4) + 3] = GameCanvas.readByte(dis);
			}

			// In compact files the eight box values are read and discarded, so the boxes stay
			// zero.
			if (this.compactFrames) {
				for (int i = 0; i < 8; i++) {
					GameCanvas.readVarSigned(dis);
				}
			}
			else {
				for (int part = partCount; part < partCount + 2; part++) {
					frame[(part * 4) + 0] =
					        GameCanvas.readByte(dis);

					frame[(part * 4) + 1] =
					        GameCanvas.readByte(dis);

					frame[(part * 4) + 2] =
					        GameCanvas.readByte(dis);

					frame[(part * 4) + 3] =
					        GameCanvas.readByte(dis);
				}
			}
		}

		// animations
		final short animCount = GameCanvas.readVarUnsigned(dis);
		this.animations = new short[animCount][];
		for (int animIndex = 0; animIndex < animCount; animIndex++) {
			final int stepCount = GameCanvas.readUnsignedByte(dis);
			final short[] steps = this.animations[animIndex] = new short[stepCount];
			for (int step = 0; step < stepCount; step++) {
				steps[step] = (short) GameCanvas.readUnsignedShort(dis);
			}
		}
	}

	/**
	 * Open the graphic data file and read its index table.
	 */
	private static void openDataStream() {
		if (dataStream != null) {
			closeDataStream();
		}

		dataStream = new DataInputStream("/gd.hy".getClass().getResourceAsStream("/gd.hy"));
		try {
			SpriteData.dataCount = GameCanvas.readVarUnsigned(dataStream);

			dataOffsets = new int[SpriteData.dataCount + 1];
			for (int i = 0; i < SpriteData.dataCount + 1; i++)
			{
				dataOffsets[i] = GameCanvas.readUnsignedShort(dataStream);
			}

		}
		catch (final Exception ex) {
		}
	}

	/**
	 * Close the graphic data file.
	 */
	private static void closeDataStream() {
		try {
			dataStream.close();
			dataStream = null;

		}
		catch (final IOException ex) {
		}
	}

	/**
	 * Skip one entry of the graphic data file.
	 *
	 * @param index
	 */
	private static void skipData(int index) {
		try {
			dataStream.skip(dataOffsets[index + 1] - dataOffsets[index]);
		}
		catch (final IOException ex) {
		}
	}

	/**
	 * Read the pointer table of the image information.
	 */
	private static void readImageInfoOffsets() {
		try {
			final int count = GameCanvas.readVarUnsigned(dataStream);
			imageInfoOffsets = new int[count + 1];
			for (int index = 0; index < count + 1; index++) {
				imageInfoOffsets[index] = GameCanvas.readUnsignedShort(dataStream);
			}
		}
		catch (final Exception ex) {
		}
	}

	/**
	 * Read the image information of every loaded drawing.
	 */
	private static void readAllImageInfo() {
		try {
			// Every loaded drawing, kept or new, is counted again below, so the counts start afresh.
			imageRefCounts = new byte[30];

			for (int index = 0; index < sprites.length; index++)
			{
				if (sprites[index] != null)
				{
					sprites[index].readImageInfo();
				}
				else {
					// Drawings that are not loaded skip their image information entry to keep the
					// stream aligned.
					dataStream.skip(imageInfoOffsets[index + 1] - imageInfoOffsets[index]);
				}
			}
		}
		catch (final IOException ex) {
		}
	}

	/**
	 * Read the data that describes the image.<br/>
	 * Put the image in memory.
	 */
	private void readImageInfo() {
		try {

			if (this.type == 0) {
				String address = "/a" + dataStream.readUTF();

				// The last two characters of the stored name are cut off before loading.
				SpriteData.images[this.imageIndex] =
				        GameCanvas.createPngImage(address.substring(0, address.length() - 2));

				// Counted only for type 0. release decrements it, and freeUnusedImages drops
				// images whose count is zero.
				SpriteData.imageRefCounts[this.imageIndex]++;

				SpriteData.images[this.imageIndex].getWidth();
				SpriteData.images[this.imageIndex].getHeight();

			}
			else if (this.type == 1) {
				this.loadRle(dataStream.readUTF());
			}

			// Each image information entry ends with one byte that is not used.
			dataStream.skip(1L);

		}
		catch (final Exception ex) {
		}
	}

	/**
	 * Read the module table of the drawing.
	 */
	private void readModules() {

		try {
			final DataInputStream dis = SpriteData.dataStream;

			// Type, a skipped byte, and the shared image index come first; type 0 has one more
			// byte that is read and ignored.
			this.type =
			        GameCanvas.readUnsignedByte(dis);
			dis.skip(1L);

			this.imageIndex =
			        GameCanvas.readUnsignedByte(dis);

			if (this.type == 0) {
				GameCanvas.readUnsignedByte(dis);
			}

			final short moduleCount =
			        GameCanvas.readVarUnsigned(dis);

			if (this.type == 0) {
				// Type 0 modules are x, y, width and height in the shared image (4 bytes); type 1
				// keeps only width and height (2 bytes), with the pixels in rleData.
				this.modules = new byte[moduleCount * 4];
			}
			else {
				this.modules = new byte[moduleCount * 2];
			}

			for (int index = 0; index < moduleCount; index++) {
				if (this.type == 0) {
					// x
					this.modules[(index << 2) + 0] =

					        (byte) GameCanvas.readUnsignedByte(dis);
					// y
					this.modules[(index << 2) + 1] =

					        (byte) GameCanvas.readUnsignedByte(dis);
					// width
					this.modules[(index << 2) + 2] =

					        (byte) GameCanvas.readUnsignedByte(dis);
					// height
					this.modules[(index << 2) + 3] =

					        (byte) GameCanvas.readUnsignedByte(dis);
				}
				else {
					// width
					this.modules[(index << 1) + 0] =
					        (byte) GameCanvas.readUnsignedByte(dis);
					// height
					this.modules[(index << 1) + 1] =
					        (byte) GameCanvas.readUnsignedByte(dis);
				}

			}

		}
		catch (final Exception ex) {
		}
	}

	/**
	 * Load run-length encoded graphics data.
	 *
	 * @param loadImageSrc
	 * @throws Exception
	 */
	private void loadRle(String loadImageSrc) throws Exception {
		DataInputStream is = new DataInputStream(loadImageSrc.getClass().getResourceAsStream(
		                loadImageSrc));
		int flag = GameCanvas.readInt(is);

		this.colorBits = GameCanvas.readUnsignedByte(is);
		// Mask of the low colorBits bits. For example, 4 color bits give 255 >> 4 = 0x0F, so a run
		// byte 0x37 is palette entry 7 with a length of (0x37 >> 4) + 1 = 4.
		this.colorMask = 255 >> (8 - this.colorBits);

		int imageDataSize = GameCanvas.readInt(is);

		this.mapRows = GameCanvas.readUnsignedByte(is);
		this.mapColumns = GameCanvas.readUnsignedByte(is);
		this.tileMap = new short[this.mapRows * this.mapColumns];

		for (int i = 0; i < this.mapRows; i++) {
			for (int j = 0; j < this.mapColumns; j++) {
				int cell = GameCanvas.readUnsignedShort(is);
				// Cells whose top four bits are all zero are stored as 0, whatever their low
				// twelve bits held.
				if ((cell & 0xF000) == 0) {
					cell = 0;
				}
				this.tileMap[i * this.mapColumns + j] = (short) cell;
			}
		}

		this.rleData = new byte[imageDataSize];

		is.readFully(this.rleData);

		// Type 1 stores two bytes (width, height) per module, so half the module table length is
		// the module count. readModules must therefore run before this.
		int moduleCount = modules.length / 2;

		this.rleOffsets = new short[moduleCount];

		int offset = 0;

		// Each offset is the running sum of the sizes read before it, so entry i points to the
		// start of module i in rleData. For example, sizes 10, 6, 20 give offsets 0, 10, 16.
		for (int i = 0; i < moduleCount; i++) {
			this.rleOffsets[i] = (short) offset;

			// Bit 0x200000 of the header selects two-byte module sizes instead of one-byte sizes.
			if ((flag & 0x200000) == 0) {
				offset += GameCanvas.readUnsignedByte(is);
			}
			else {
				offset += GameCanvas.readUnsignedShort(is);
			}
		}

		// The palettes follow: their count, then 1 << colorBits colours (0xAARRGGBB) each.
		this.palettes = new int[GameCanvas.readUnsignedByte(is)][1 << this.colorBits];
		for (int i = 0; i < this.palettes.length; i++) {
			for (int j = 0; j < this.palettes[i].length; j++) {
				this.palettes[i][j] = GameCanvas.readInt(is);
			}
		}

		is.close();
	}

	/**
	 * Clear the graphics data.
	 */
	private void release() {
		// Release the reference to the shared image.
		if (this.type == 0) {
			// Unlike readImageInfo, this does not check the count, so releasing a drawing twice
			// would make it negative and keep the image from being freed.
			SpriteData.imageRefCounts[this.imageIndex]--;
		}

		this.modules = null;
		this.frames = null;
		this.animations = null;
		this.rleData = null;
		this.rleOffsets = null;
	}

	/**
	 * Clear all the graphics information.
	 */
	public static void unloadAll() {
		if (sprites != null) {
			for (int index = 0; index < sprites.length; index++) {
				if (sprites[index] != null) {
					sprites[index].release();
					sprites[index] = null;
				}
			}
		}
		sprites = null;
		freeUnusedImages();
		dataStream = null;
		dataOffsets = null;
		imageInfoOffsets = null;
	}

	/**
	 * Drop the images that are no longer referenced.
	 */
	private static void freeUnusedImages() {
		for (int index = 0; index < 30; index++) {
			if (SpriteData.imageRefCounts[index] == 0) {
				SpriteData.images[index] = null;
			}
		}
		System.gc();
	}

	public final void paint(Graphics graphics, int position_x, int position_y, boolean xflip, boolean yflip, int frame, int paletteIndex, boolean useclip) {
		final byte[] frameData = this.frames[frame];
		int srcX = 0;
		int srcY = 0;
		int width = 0;
		int height = 0;
		int index = 0;
		// The two trailing boxes are not parts and are excluded from drawing.
		final int lastIndex = frameData.length - 8;

		while (index < lastIndex) {
			final int module = frameData[index] & frameMask;
			final int flags = frameData[index + 1] & frameMask;
			int x = position_x;
			int y = position_y;
			if (this.type == 0) {
				srcX = this.modules[module << 2] & moduleMask;
				srcY = this.modules[(module << 2) + 1] & moduleMask;
				width = this.modules[(module << 2) + 2] & moduleMask;
				height = this.modules[(module << 2) + 3] & moduleMask;
			}
			else if (this.type == 1) {
				width = this.modules[module << 1] & moduleMask;
				height = this.modules[(module << 1) + 1] & moduleMask;
			}

			if (xflip) {
				x -= frameData[index + 2];
			}
			else {
				x += frameData[index + 2];
			}

			if (yflip) {
				y -= frameData[index + 3];
			}
			else {
				y += frameData[index + 3];
			}

			// A part's own flip bits (0x01 horizontal, 0x02 vertical) combine with the sprite's
			// flip by XOR, so a flipped part in a flipped sprite is drawn unflipped.
			final boolean newXflip = xflip ^ (flags & 0x01) != 0;
			final boolean newYflip = yflip ^ (flags & 0x02) != 0;

			// When mirrored, the part is shifted left by its width so it covers the mirrored area
			// instead of extending the other way.
			if (newXflip) {
				x -= width;
			}

			if (newYflip) {
				y -= height;
			}

			// Parts fully outside the 176 x 205 screen are skipped before any clip or draw call.
			if (x + width >= 0 && x < 176
			        && y + height >= 0
			        && y < 205) {
				if (this.type == 0) {
					if (useclip) {
						SpriteData.drawRegionAvailableClip(graphics, SpriteData.images[this.imageIndex], srcX, srcY, width, height, SpriteData.getTransform(newXflip, newYflip), x, y);
					}
					else {
						SpriteData.drawRegionScreenClip(graphics, SpriteData.images[this.imageIndex], srcX, srcY, width, height, SpriteData.getTransform(newXflip, newYflip), x, y);
					}
				}
				else if (this.type == 1) {

					// The shared pixel buffer grows to the module's size and is cleared, so
					// transparent runs in decodeRle show no pixels left by the previous module.
					if (SpriteData.pixelBuffer.length < width * height) {
						SpriteData.pixelBuffer = new int[width * height];
						SpriteData.emptyBuffer = new int[width * height];
					}
					System.arraycopy(SpriteData.emptyBuffer, 0, SpriteData.pixelBuffer, 0, width * height);
					// The run offset is stored as a short, so it is masked with 0xFFFF to read
					// offsets up to 65535 as positive. colorBits is the shift that gives the run
					// length and colorMask picks the palette index from the low bits.
					SpriteData.decodeRle(this.rleData, this.rleOffsets[module] & 0xFFFF, width, height, this.colorBits, this.colorMask, this.palettes[paletteIndex], SpriteData.pixelBuffer);

					if (useclip) {
						SpriteData.setAvailableClip(graphics, x, y, width, height);
					}
					else {
						SpriteData.setScreenClip(graphics, x, y, width, height);
					}

					SpriteData.drawRgb(graphics, SpriteData.pixelBuffer, width, height, true, SpriteData.getTransform(newXflip, newYflip), x, y);
				}
			}

			index += 4;
		}
	}

	public final int getFrameDuration(int animIndex, int frameIndex) {
		// High byte of the entry, doubled.
		return ((animations[animIndex][frameIndex] & 0xFFFF) >> 8) * 2;
	}

	public final int getFrameId(int animIndex, int frameIndex) {
		// Low byte of the entry.
		return animations[animIndex][frameIndex] & 0xFF;
	}

	public final int getFrameCount(int animIndex) {
		return (animations[animIndex].length);
	}

	public final int getAnimationLength(int animIndex) {
		// Sum of the durations of all frames.
		int count = getFrameCount(animIndex);
		int total = 0;
		int i = 0;
		while (i < count)
		{
			total += getFrameDuration(animIndex, i);
			i++;
		}

		return total;
	}

	/**
	 * Get the first of the two boxes stored at the end of a frame.
	 *
	 * @param frameIndex
	 * @return
	 */
	public final byte[] getLeadingBox(int frameIndex) {

		byte[] block = new byte[4];
		// Uses a shared static field, so calls from more than one thread can disturb each other.
		frameLength = frames[frameIndex].length;

		int position = (frameLength - 8);
		int i = 0;

		while (position < (frameLength - 4))
		{
			block[i] = frames[frameIndex][position];
			position++;
			i++;
		}

		return block;
	}

	/**
	 * Get the last of the two boxes stored at the end of a frame.
	 *
	 * @param frameIndex
	 * @return
	 */
	public final byte[] getTrailingBox(int frameIndex) {

		byte[] block = new byte[4];
		frameLength = frames[frameIndex].length;

		int position = (frameLength - 4);
		int i = 0;

		while (position < frameLength)
		{
			block[i] = frames[frameIndex][position];
			position++;
			i++;
		}

		return block;
	}

}
