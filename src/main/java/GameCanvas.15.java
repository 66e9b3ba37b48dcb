import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int BlockSize = 18;

	private String[] menuItem = new String[] { "START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT" };

	private String rd = "Not Setting";

	public   int   PlayerIndex = -1;
	public   int[] TempSwap = new int[4];
	public static Sprite[] vSprites = new Sprite[3];
	public static int vSpriteCount = 0;

	public static int 	 		SleepTime;
	public static Image 		BGImage;
	public static Image[] 		HeroImage = new Image[5];
	public static final int[] 	FamShip = new int[] { 2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024 };
	public static Player2 		leader;

	private int DistanceX = 0;
	public static Actor[]  groups;
	public static final Font 	FontTiny = Font.getDefaultFont();
	public static final int 	FontHeight;
	public static char[] 		NumTable;

	public static int 	groupCount;
	public static int[] tempA;

	// Corner tolerance in pixels used when sliding around blocking tiles
	public int actionDelay = 10;

	// Tile cells and in-tile offsets of the moving sprite's collision box
	public static int tileLeft;
	public static int offsetLeft;
	public static int tileTop;
	public static int offsetTop;
	public static int tileBottom;
	public static int offsetBottom;
	public static int tileRight;
	public static int offsetRight;

	public static byte[] GC;
	public static Point P1;
	public static Point P2;
	public static Point P3;
	public static Point P4;
	public static Point FamPoint;

	public int moverX;
	public int moverY;
	public int otherX;
	public int otherY;
	public int moverHalfW;
	public int moverHalfH;
	public int otherHalfW;
	public int otherHalfH;
	public int moverCenterX;
	public int moverCenterY;
	public int otherCenterX;
	public int otherCenterY;
	public int centerDistX;
	public int centerDistY;
	public int halfWidthSum;
	public int halfHeightSum;

	// Rebuilds a PNG (signature, IHDR, PLTE and IEND chunks) around the stripped resource data
	public static Image createShapeImage(String path) {
		try {
			DataInputStream dis;
			int i = (dis = new DataInputStream("/sce.hy".getClass().getResourceAsStream(path))).readInt();
			byte[] abyte0 = new byte[i - 5 + 48 + 5];
			dis.readFully(abyte0, 36, i);

			// The width and height are the first two 16-bit values of the data block. The byte at
			// 40 holds the palette entry count, and times 3 it gives the palette byte length
			// written at 33.
			int j = (int)getByte2Short(abyte0, 36);
			int k = (int)getByte2Short(abyte0, 38);
			int l = (abyte0[40] & 0xff) * 3;

			byte[] abyte1;
			// The CRC is computed over a separately built header chunk because that chunk's bytes
			// must match the ones written at 12..28.
			int i1 = (int)createCRC(abyte1 = createIHDRData(j, k), abyte1.length);

			writeInt2(abyte0, 0, -1991225785);
			writeInt2(abyte0, 4, 218765834);
			writeInt2(abyte0, 8, 13);
			writeInt2(abyte0, 12, 1229472850);
			writeInt2(abyte0, 16, j);
			writeInt2(abyte0, 20, k);
			abyte0[24] = 8;
			writeInt2(abyte0, 25, 50331648);
			writeInt2(abyte0, 29, i1);
			writeInt2(abyte0, 33, l);
			writeInt2(abyte0, 37, 1347179589);
			// The last 12 bytes form a fixed trailer chunk that is overwritten after the data.
			writeInt2(abyte0, abyte0.length - 12, 0);
			writeInt2(abyte0, abyte0.length - 8, 1229278788);
			writeInt2(abyte0, abyte0.length - 4, -1371381630);

			Image mfx;
			return (mfx = Image.createImage(abyte0, 0, abyte0.length));
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			return null;
		}
	}

	private static byte[] createIHDRData(int f, int f1) {
		byte[] abyte0 = new byte[17];
		try {
			writeInt2(abyte0, 0, 1229472850);
			writeInt2(abyte0, 4, f);
			writeInt2(abyte0, 8, f1);
			abyte0[12] = 8;
			writeInt2(abyte0, 13, 50331648);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return abyte0;
	}

	/**
	 * Writes value big-endian into four bytes starting at offset. The caller must leave offset + 3
	 * inside the array.
	 */
	private static void writeInt2(byte[] bytes, int offset, int value) throws IOException {
		bytes[offset] = (byte)(value >>> 24 & 0xff);
		bytes[offset + 1] = (byte)(value >>> 16 & 0xff);
		bytes[offset + 2] = (byte)(value >>> 8 & 0xff);
		bytes[offset + 3] = (byte)(value >>> 0 & 0xff);
	}

	// Tile value at the given cell, 0 outside the map, -1 on error
	private static int get(int ax, int ay) {
		try {
			if (ax < 0 || ax > getMapWidth() - 1) {
				return 0;
			}
			if (ay < 0 || ay > getMapHeight() - 1) {
				return 0;
			}
			return getTileData()[ax + ay * getMapWidth()];
		} catch (Exception exception) {
			return -1;
		}
	}

	private int doAtkLeft(Sprite sprite, int speedX3) {
		// The low four bits of the state record whether corner sliding was already tried. Every
		// recursive call ORs in 1, so the sliding branch runs at most once per direction and the
		// calls between directions cannot loop forever.
		int aatmp = speedX3 & 0xF;
		// If the step fits inside the current tile (offset to the edge is at least the step size),
		// no tile can block it, and the full step goes straight to the sprite checks.
		if (offsetLeft >= sprite.size) {
			return doAndCheckChange(sprite, sprite.size, 12288, speedX3 | 1);
		}
		if (aatmp == 0) {
			// The box spans the whole tile height, or a tile edge lies within actionDelay of the
			// box. There is no corner to slide around, so a plain blocked or free test follows.
			if (offsetTop == 0 && offsetBottom == 16 || offsetTop <= actionDelay && offsetBottom >= actionDelay) {
				return doAtkLeft(sprite, speedX3 | 1);
			}
			// The box hangs only slightly into the lower row. If that row is blocked ahead but
			// every row above is open, the sprite is nudged up instead. k1 != 0 requires the box
			// to cover at least two rows.
			if (offsetTop < actionDelay && offsetBottom < actionDelay) {
				int tile = get(tileLeft - 1, tileBottom);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileBottom - tileTop;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = get(tileLeft - 1, tileTop + l2);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return doAtkUp(sprite, speedX3 | 1);
					}
				}
				return doAtkLeft(sprite, speedX3 | 1);
			}
			// Mirror of the case above. The box is mostly in the lower rows, so a blocked top row
			// ahead turns the move downward if the rows below are open.
			if (offsetTop > actionDelay && offsetBottom > actionDelay) {
				int tile = get(tileLeft - 1, tileTop);
				int i2 = tileBottom - tileTop;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = get(tileLeft - 1, tileBottom - 1 + j3);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return doAtkDown(sprite, speedX3 | 1);
					}
				}
				return doAtkLeft(sprite, speedX3 | 1);
			}
			int tile = get(tileLeft - 1, tileTop);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileBottom - tileTop;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = get(tileLeft - 1, tileBottom - 1 + k3);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return doAtkDown(sprite, speedX3 | 1);
				}
			} else {
				int tile1 = get(tileLeft - 1, tileBottom);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileBottom - tileTop;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = get(tileLeft - 1, tileTop + i4);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return doAtkUp(sprite, speedX3 | 1);
					}
				}
			}
			return doAtkLeft(sprite, speedX3 | 1);
		} else {
			// Tile values 0 and 1 block, and get() returns 0 outside the map, so map edges block
			// too. A blocked column shortens the step to the distance left to the tile edge. That
			// distance is 0 when the box already touches it.
			for (int l1 = 0; l1 < tileBottom - tileTop + 1; l1++) {
				int tile = get(tileLeft - 1, tileTop + l1);
				if (tile == 1 || tile == 0) {
					return doAndCheckChange(sprite, offsetLeft, 12288, speedX3);
				}
			}
			return doAndCheckChange(sprite, sprite.size, 12288, speedX3);
		}
	}

	private int doAtkRight(Sprite sprite, int speedX3) {
		int aatmp = speedX3 & 0xF;
		// 16 - offsetRight is the free room to the right inside the current tile. It is 0 when the
		// edge sits on a boundary, because offsetRight is then 16.
		if (16 - offsetRight >= sprite.size) {
			return doAndCheckChange(sprite, sprite.size, 16384, speedX3 | 1);
		}
		if (aatmp == 0) {
			if (offsetTop == 0 && offsetBottom == 16 || offsetTop <= actionDelay && offsetBottom >= actionDelay) {
				return doAtkRight(sprite, speedX3 | 1);
			}
			if (offsetTop < actionDelay && offsetBottom < actionDelay) {
				int tile = get(tileRight + 1, tileBottom);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileBottom - tileTop;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = get(tileRight + 1, tileTop + l2);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return doAtkUp(sprite, speedX3 | 1);
					}
				}
				return doAtkRight(sprite, speedX3 | 1);
			}
			if (offsetTop > actionDelay && offsetBottom > actionDelay) {
				int tile = get(tileRight + 1, tileTop);
				int i2 = tileBottom - tileTop;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = get(tileRight + 1, tileBottom - 1 + j3);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return doAtkDown(sprite, speedX3 | 1);
					}
				}
				return doAtkRight(sprite, speedX3 | 1);
			}
			int tile = get(tileRight + 1, tileTop);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileBottom - tileTop;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = get(tileRight + 1, tileBottom - 1 + k3);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return doAtkDown(sprite, speedX3 | 1);
				}
			} else {
				int tile1 = get(tileRight + 1, tileBottom);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileBottom - tileTop;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = get(tileRight + 1, tileTop + i4);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return doAtkUp(sprite, speedX3 | 1);
					}
				}
			}
			return doAtkRight(sprite, speedX3 | 1);
		} else {
			for (int l1 = 0; l1 < tileBottom - tileTop + 1; l1++) {
				int tile = get(tileRight + 1, tileTop + l1);
				if (tile == 1 || tile == 0) {
					return doAndCheckChange(sprite, 16 - offsetRight, 16384, speedX3);
				}
			}
			return doAndCheckChange(sprite, sprite.size, 16384, speedX3);
		}
	}

	private int doAtkUp(Sprite sprite, int speedX3) {
		int aatmp = speedX3 & 0xF;
		// Vertical version of the sliding rules. Near-aligned left or right edges turn the move
		// sideways when the row ahead is blocked on only one side.
		if (offsetTop >= sprite.size) {
			return doAndCheckChange(sprite, sprite.size, 4096, speedX3 | 1);
		}
		if (aatmp == 0) {
			if (offsetLeft == 0 && offsetRight == 16 || offsetLeft <= actionDelay && offsetRight >= actionDelay) {
				return doAtkUp(sprite, speedX3 | 1);
			}
			if (offsetLeft < actionDelay && offsetRight < actionDelay) {
				int tile = get(tileRight, tileTop - 1);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileRight - tileLeft;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = get(tileLeft + l2, tileTop - 1);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return doAtkLeft(sprite, speedX3 | 1);
					}
				}
				return doAtkUp(sprite, speedX3 | 1);
			}
			if (offsetLeft > actionDelay && offsetRight > actionDelay) {
				int tile = get(tileLeft, tileTop - 1);
				int i2 = tileRight - tileLeft;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = get(tileRight - 1 + j3, tileTop - 1);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return doAtkRight(sprite, speedX3 | 1);
					}
				}
				return doAtkUp(sprite, speedX3 | 1);
			}
			int tile = get(tileLeft, tileTop - 1);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileRight - tileLeft;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = get(tileRight - 1 + k3, tileTop - 1);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return doAtkRight(sprite, speedX3 | 1);
				}
			} else {
				int tile1 = get(tileRight, tileTop - 1);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileRight - tileLeft;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = get(tileLeft - 1 + i4, tileTop - 1);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return doAtkLeft(sprite, speedX3 | 1);
					}
				}
			}
			return doAtkUp(sprite, speedX3 | 1);
		} else {
			for (int l1 = 0; l1 < tileRight - tileLeft + 1; l1++) {
				int tile = get(tileLeft + l1, tileTop - 1);
				if (tile == 1 || tile == 0) {
					return doAndCheckChange(sprite, offsetTop, 4096, speedX3);
				}
			}
			return doAndCheckChange(sprite, sprite.size, 4096, speedX3);
		}
	}

	private int doAtkDown(Sprite sprite, int speedX3) {
		int aatmp = speedX3 & 0xF;
		if (16 - offsetBottom >= sprite.size) {
			return doAndCheckChange(sprite, sprite.size, 8192, speedX3 | 1);
		}
		if (aatmp == 0) {
			if (offsetLeft == 0 && offsetRight == 16 || offsetLeft <= actionDelay && offsetRight >= actionDelay) {
				return doAtkDown(sprite, speedX3 | 1);
			}
			if (offsetLeft < actionDelay && offsetRight < actionDelay) {
				int tile = get(tileRight, tileBottom + 1);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileRight - tileLeft;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = get(tileLeft - 1 + l2, tileBottom + 1);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return doAtkLeft(sprite, speedX3 | 1);
					}
				}
				return doAtkDown(sprite, speedX3 | 1);
			}
			if (offsetLeft > actionDelay && offsetRight > actionDelay) {
				int tile = get(tileLeft, tileBottom + 1);
				int i2 = tileRight - tileLeft;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = get(tileRight - 1 + j3, tileBottom + 1);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return doAtkRight(sprite, speedX3 | 1);
					}
				}
				return doAtkDown(sprite, speedX3 | 1);
			}
			int tile = get(tileLeft, tileBottom + 1);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileRight - tileLeft;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = get(tileRight - 1 + k3, tileBottom + 1);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return doAtkRight(sprite, speedX3 | 1);
				}
			} else {
				int tile1 = get(tileRight, tileBottom + 1);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileRight - tileLeft;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = get(tileLeft - 1 + i4, tileBottom + 1);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return doAtkLeft(sprite, speedX3 | 1);
					}
				}
			}
			return doAtkDown(sprite, speedX3 | 1);
		}

		for (int l1 = 0; l1 < tileRight - tileLeft + 1; l1++) {
			int tile = get(tileLeft + l1, tileBottom + 1);
			if (tile == 1 || tile == 0) {
				return doAndCheckChange(sprite, 16 - offsetBottom, 8192, speedX3);
			}
		}
		return doAndCheckChange(sprite, sprite.size, 8192, speedX3);
	}

	// Computes the tile cells and offsets of the sprite's collision box, then resolves a move
	// in the given direction (0 up, 1 down, 2 left, 3 right)
	private int CheckBM(Sprite sprite, int j) {
		GC = sprite.frame.getFrameSplit(sprite.aniRunFrame);
		// Box edges come from the frame split of the current animation frame (GC[0], GC[1]
		// top-left; GC[2], GC[3] bottom-right) added to the sprite position. Addition binds
		// tighter than >> and &, so the whole sum is split into a 16-pixel tile index and an
		// offset 0..15 inside that tile.
		tileLeft = sprite.posX + GC[0] >> 4;
		offsetLeft = sprite.posX + GC[0] & 0xf;
		int k = sprite.posX + GC[2] & 0xf;
		// A right edge that falls exactly on a tile boundary belongs to the tile on its left. For
		// example, a sum of 32 gives k = 0, tileRight = 2 - 1 = 1 and offsetRight = 16, so the box
		// never claims a column it only touches.
		tileRight = (sprite.posX + GC[2] >> 4) + (k == 0 ? -1 : 0);
		offsetRight = k == 0 ? 16 : k;
		tileTop = sprite.posY + GC[1] >> 4;
		offsetTop = sprite.posY + GC[1] & 0xf;
		int l = sprite.posY + GC[3] & 0xf;
		// Same boundary rule as the right edge: an exact multiple of 16 counts as offset 16 of the
		// tile above.
		tileBottom = (sprite.posY + GC[3] >> 4) + (l == 0 ? -1 : 0);
		offsetBottom = l == 0 ? 16 : l;
		if (j == 3) {
			return doAtkRight(sprite, 0);
		}
		if (j == 2) {
			return doAtkLeft(sprite, 0);
		}
		if (j == 0) {
			return doAtkUp(sprite, 0);
		}
		if (j == 1) {
			return doAtkDown(sprite, 0);
		}
		return 0;
	}

	// Directions: 4096 up, 8192 down, 12288 left, 16384 right
	private int doAndCheckChange(Sprite sprite, int speedX3, int atmp3, int state) {
		if (speedX3 == 0) {
			return speedX3 | atmp3;
		}
		int k = 0;
		int i = 0;
		if (atmp3 == 4096) {
			i = -speedX3;
		} else if (atmp3 == 8192) {
			i = speedX3;
		} else if (atmp3 == 12288) {
			k = -speedX3;
		} else if (atmp3 == 16384) {
			k = speedX3;
		}
		int j = sprite.posX + k;
		int l = sprite.posY + i;
		// The candidate position is checked against other sprites. CheckMaskB fills tempA with the
		// overlapping sprite indices that the loop below walks.
		CheckMaskB(sprite, j, l);
		Point point1 = FamPoint.at(j, l);

		for (int j1 = 0; j1 < groupCount; j1++) {
			Sprite sprite1;

			if ((sprite1 = Sprite.sprites[tempA[j1]]).flag || sprite1.isGoodb) {
				int i1;

				if ((i1 = NoPassState(sprite, sprite1, point1, sprite.frame.getFrameSplit(sprite.aniRunFrame),
						atmp3)) == -1) {
					continue;
				}

				// Bits 4..7 equal to 16 mean the move was already redirected once. A second block
				// then ends the move with the shortened step instead of turning again.
				if ((state & 240) == 16) {
					if (i1 == 0) {
						return 0 | atmp3;
					}
					return i1 | atmp3;
				}

				// A non-zero low nibble is a shortened step and is returned as is. Otherwise the
				// result is a direction code, and the move is retried that way once, with 16 set
				// in the state.
				if ((i1 & 15) != 0) {
					return i1 | atmp3;
				}
				return doAttackTuring(sprite, i1, state | 16);
			}
		}
		return speedX3 | atmp3;
	}

	// Collects the indices of the sprites whose boxes overlap the sprite placed at (i, j)
	private void CheckMaskB(Sprite sprite, int i, int j) {
		groupCount = 0;
		int[] aai = new int[Sprite.spriteCount];

		for (int i1 = 0; i1 < Sprite.spriteCount; i1++) {
			Sprite sprite1 = Sprite.sprites[i1];
			if (canCollide(sprite, sprite1)) {
				byte[] abyte1 = sprite.frame.getFrameSplit(sprite.aniRunFrame);
				byte[] abyte2 = sprite1.frame.getFrameSplit(sprite1.aniRunFrame);
				Point point = P1.at(i + abyte1[0], j + abyte1[1]);
				Point point1 = P2.at(i + abyte1[2], j + abyte1[3]);
				Point point2 = P3.at(sprite1.posX + abyte2[0], sprite1.posY + abyte2[1]);
				Point point3 = P4.at(sprite1.posX + abyte2[2], sprite1.posY + abyte2[3]);
				if (!point2.sameAs(point3) && checkSpriteTwo(point, point1, point2, point3)) {
					aai[groupCount] = i1;
					groupCount++;
				}
			}
		}
		tempA = null;
		tempA = new int[groupCount];
		System.arraycopy(aai, 0, tempA, 0, groupCount);
	}

	/**
	 * The leader's hero ignores sprites in the leader's party. Other sprites ignore members of
	 * their own group, where groupIndex 0 means no group. Dead sprites and the sprite itself never
	 * collide.
	 */
	private static boolean canCollide(Sprite sprite, Sprite sprite1) {
		if (!sprite1.dead && !sprite1.equals(sprite)) {
			if (sprite.equals(leader.hero)) {
				if (leader.contains(sprite1)) {
					return false;
				}
			} else if (sprite.groupIndex > 0 && groups[sprite.groupIndex].contains(sprite1)) {
				return false;
			}
			return true;
		}
		return false;
	}

	private int doAttackTuring(Sprite sprite, int movemode, int state) {
		if (movemode == 16384) {
			return doAtkRight(sprite, state);
		}
		if (movemode == 12288) {
			return doAtkLeft(sprite, state);
		}
		if (movemode == 4096) {
			return doAtkUp(sprite, state);
		}
		if (movemode == 8192) {
			return doAtkDown(sprite, state);
		}
		return 0;
	}

	/**
	 * Returns how much of the step must be cut (size - gap), a side direction to slide toward when
	 * the boxes only overlap by less than actionDelay, or 0. For example, with size 4 and a gap of
	 * 1, it returns 3.
	 */
	private int NoPassState(Sprite sprite, Sprite sprite1, Point point, byte[] abyte0, int movemode) {
		byte[] abyte1 = sprite1.frame.getFrameSplit(sprite1.aniRunFrame);
		moverX = point.x;
		moverY = point.y;
		otherX = sprite1.posX;
		otherY = sprite1.posY;
		Point point1 = P1.at(moverX + abyte0[0], moverY + abyte0[1]);
		Point point2 = P2.at(moverX + abyte0[2], moverY + abyte0[3]);
		Point point3 = P3.at(otherX + abyte1[0], otherY + abyte1[1]);
		Point point4 = P4.at(otherX + abyte1[2], otherY + abyte1[3]);
		moverHalfW = point2.x - point1.x >> 1;
		moverHalfH = point2.y - point1.y >> 1;
		otherHalfW = point4.x - point3.x >> 1;
		otherHalfH = point4.y - point3.y >> 1;
		moverCenterX = point1.x + moverHalfW;
		moverCenterY = point1.y + moverHalfH;
		otherCenterX = point3.x + otherHalfW;
		otherCenterY = point3.y + otherHalfH;
		centerDistX = Math.abs(otherCenterX - moverCenterX);
		centerDistY = Math.abs(otherCenterY - moverCenterY);
		halfWidthSum = moverHalfW + otherHalfW;
		halfHeightSum = moverHalfH + otherHalfH;
		int side = getDirection(new Point(moverCenterX, moverCenterY), new Point(otherCenterX, otherCenterY));
		switch (movemode) {
		case 4096: {
			int gap;
			if ((gap = point4.y - point1.y + 1) < sprite.size) {
				return sprite.size - gap;
			}
			if (side == 12288 && halfWidthSum - centerDistX < actionDelay) {
				return 12288;
			}
			if (side == 16384 && halfWidthSum - centerDistX < actionDelay) {
				return 16384;
			}
			break;
		}
		case 8192: {
			int gap;
			if ((gap = point2.y - point3.y + 1) < sprite.size) {
				return sprite.size - gap;
			}
			if (side == 4096 && halfWidthSum - centerDistX < actionDelay) {
				return 16384;
			}
			if (side == 8192 && halfWidthSum - centerDistX < actionDelay) {
				return 12288;
			}
			break;
		}
		case 12288: {
			int gap;
			if ((gap = point4.x - point1.x + 1) < sprite.size) {
				return sprite.size - gap;
			}
			if (side == 16384 && halfHeightSum - centerDistY < actionDelay) {
				return 8192;
			}
			if (side == 4096 && halfHeightSum - centerDistY < actionDelay) {
				return 4096;
			}
			break;
		}
		case 16384: {
			int gap;
			if ((gap = point2.x - point3.x + 1) < sprite.size) {
				return sprite.size - gap;
			}
			if (side == 12288 && halfHeightSum - centerDistY < actionDelay) {
				return 8192;
			}
			if (side == 8192 && halfHeightSum - centerDistY < actionDelay) {
				return 4096;
			}
			break;
		}
		default:
			break;
		}
		return 0;
	}

	/**
	 * Returns 0 when the centres line up on either axis. No side test in NoPassState matches 0, so
	 * an aligned overlap is never turned aside.
	 */
	private static int getDirection(Point point, Point point1) {
		int dx = point1.x - point.x;
		int dy = point1.y - point.y;
		if (dx > 0 && dy < 0) {
			return 12288;
		}
		if (dx < 0 && dy < 0) {
			return 16384;
		}
		if (dx < 0 && dy > 0) {
			return 4096;
		}
		if (dx > 0 && dy > 0) {
			return 8192;
		}
		return 0;
	}

	private int checkMove(Sprite sprite, int j) {
		return CheckBM(sprite, j);
	}

	/**
	 * Throws any Throwable unchecked. The unchecked cast lets a checked exception leave without
	 * being declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
