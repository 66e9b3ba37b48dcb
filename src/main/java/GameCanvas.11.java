import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean needsInit = true;
	private static boolean isPaused = false;
	public static int lineHeight = 18;
	private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};
	public int menuSelection = -1;
	public static int state = 0;
	public static int subState;
	// tile map: 1 - wall, 2 - trigger tile
	private static byte[] tileMap;
	private static int mapWidth;
	private static int mapHeight;
	private static Image backgroundImage;
	private static int cameraX;
	private static int cameraY;
	public static Sprite[] effects = new Sprite[5];
	public static int effectIndex = 4;
	public static int skillType = -1;
	public static boolean skillActive = false;
	public static int skillPhase = -1;
	public static boolean effectPending = true;
	public static int[] fadeState = new int[2];
	public static Player2 player;
	private int tickCount = 0;
	public static Actor[] actors;
	public static byte[][] fadeColors = new byte[][] { new byte[] { 0, 0, 0 }, new byte[] { 70, 30, 40 }, new byte[] { 80, 60, 60 }, new byte[] { 100, 80, 70 } };
	public int[][] itemGroups = new int[][] { new int[] { 101, 102, 103, 201, 301, 304 }, new int[] { 104, 105, 106, 108, 202, 302, 305 },
			new int[] { 107, 109, 110, 111, 203, 303, 306 }, new int[] { 112, 113, 114, 204, 205 } };
	public static boolean levelReady = false;
	public static boolean messageShown = false;
	public Vector collisions = new Vector();
	private static int moveDistance = 52;
	private static int playerStartY;
	public static int jumpProgress = 0;
	public static int jumpState = 0;
	public static int trailCount = 0;
	public static int trailIndex = 0;
	public short[] trailX = new short[50];
	public short[] trailY = new short[50];
	private boolean onTrigger = false;
	private boolean triggerArmed = false;
	public static Point boxAMin;
	public static Point boxAMax;
	public static Point boxBMin;
	public static Point boxBMax;
	public int regionLeft;
	public int regionTop;
	public int regionRight;
	public int regionBottom;

	/**
	 * Linear scan using equals; the collision list holds each Body at most once because every add
	 * path checks membership first.
	 */
	private boolean hasCollision(Body body) {
		for(int index = 0; index < this.collisions.size(); ++index) {
			Body other;
			if ((other = (Body)this.collisions.elementAt(index)).equals(body)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Drops contacts whose boxes no longer overlap and mirrors the removal on the other side
	 * (player or actor). A body whose contact list empties leaves the collision list.
	 */
	private void updateCollisions() {
		for(int index = 0; index < this.collisions.size(); ++index) {
			Body body = (Body)this.collisions.elementAt(index);
			for(int contactIndex = 0; contactIndex < body.contacts.size(); ++contactIndex) {
				Sprite contact = (Sprite)body.contacts.elementAt(contactIndex);
				if (!overlaps(body.getSprite(), contact)) {
					// Removing while the loop index still advances skips the element that shifts
					// into this slot, so one stale contact can survive until the next call.
					body.removeContactAt(contactIndex);
					if (contact.equals(player.sprite)) {
						player.removeContact(body.getSprite());
					} else if (contact.actorIndex > 0) {
						actors[contact.actorIndex].removeContact(body.getSprite());
					}
				}
			}

			if (body.contacts.size() == 0) {
				// Removing here shifts later bodies down one slot while the index still advances,
				// so the next body is skipped this pass.
				this.removeCollision(index);
			}
		}

	}

	/**
	 * Hidden sprites never overlap. The boxes come from the current animation frame as offsets
	 * {minX, minY, maxX, maxY} added to the sprite position.
	 */
	private static boolean overlaps(Sprite first, Sprite second) {
		if (!first.hidden && !second.hidden) {
			byte[] firstBox = first.animation.getBox(first.frame);
			byte[] secondBox = second.animation.getBox(second.frame);
			// boxAMin, boxAMax, boxBMin and boxBMax are shared static scratch points. Calls must
			// not nest while these values are still needed.
			if (intersects(boxAMin.set(first.x + firstBox[0], first.y + firstBox[1]), boxAMax.set(first.x + firstBox[2], first.y + firstBox[3]), boxBMin.set(second.x + secondBox[0], second.y + secondBox[1]), boxBMax.set(second.x + secondBox[2], second.y + secondBox[3]))) {
				return true;
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Records every visible, active, unhidden sprite that overlaps the body on both sides and puts
	 * the player or actor and the body itself into the collision list. Each one goes in only once.
	 */
	private void checkCollisions(Body body) {
		boolean found = false;

		for(int index = 0; index < Sprite.sortedCount; ++index) {
			Sprite sprite;
			if ((sprite = Sprite.sorted[index]).visible && sprite.active && !sprite.hidden && !sprite.equals(body.getSprite()) && overlaps(body.getSprite(), sprite)) {
				body.addContact(sprite);
				if (sprite.equals(player.sprite)) {
					player.addContact(body.getSprite());
					if (!this.hasCollision(player)) {
						this.addCollision(player);
					}
				} else if (sprite.actorIndex > 0) {
					actors[sprite.actorIndex].addContact(body.getSprite());
					if (!this.hasCollision(actors[sprite.actorIndex])) {
						this.addCollision((Body)actors[sprite.actorIndex]);
					}
				}

				found = true;
			}
		}

		if (found) {
			for(int index = 0; index < this.collisions.size(); ++index) {
				Body other;
				if ((other = (Body)this.collisions.elementAt(index)).equals(body)) {
					return;
				}
			}

			this.addCollision(body);
		}

	}

	// Free distance (at most 52) in the player's direction before a wall tile or a solid sprite.
	private static void computeMoveDistance() {
		byte[] box = player.sprite.animation.getBox(player.sprite.frame);
		// playerStartY is recorded before the direction branch, so every call updates it, even
		// when no direction matches.
		playerStartY = player.sprite.y;
		if (player.direction == 2) {
			int frontX = player.posX + box[0];
			int bottom = player.posY + box[3];
			int limitX = player.posX + box[0] - 52;
			int top = player.posY + box[1];
			if (limitX < 0) {
				limitX = 0;
			}

			int startCol = limitX / 16;
			int startRow = top / 16;
			int endCol = frontX / 16;
			// An edge that falls exactly on a tile boundary belongs to the previous tile. For
			// example, bottom = 32 gives row 1, not 2, and bottom = 33 gives row 2.
			int endRow = bottom % 16 == 0 ? bottom / 16 - 1 : bottom / 16;
			boolean blocked = false;

			// The scan walks from the player's column toward the far limit. The first wall column
			// found is therefore the nearest one, and the limit snaps to its right side, (col + 1)
			// * 16.
			for(int col = endCol; col >= startCol; --col) {
				for(int row = endRow; row >= startRow; --row) {
					if (tileMap[col + row * mapWidth] == 1) {
						limitX = (col + 1) * 16;
						blocked = true;
						break;
					}
				}

				if (blocked) {
					break;
				}
			}

			// edges is sized to Sprite.count, so every sprite can contribute one edge without
			// overflow.
			int[] edges = new int[Sprite.count];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.count; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.list[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.animation.getBox(sprite.frame);
					Point areaMin = boxAMin.set(limitX, top);
					Point areaMax = boxAMax.set(frontX, bottom);
					Point spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Point spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					// A sprite whose box min equals its max is a zero-size box and is ignored.
					if (!spriteMin.sameAs(spriteMax) && intersects(areaMin, areaMax, spriteMin, spriteMax)) {
						edges[edgeCount] = sprite.x + spriteBox[2];
						++edgeCount;
					}
				}
			}

			// The starting value is the wall-bounded distance. A sprite edge replaces it only if
			// it is strictly closer to the leading edge.
			int nearest = frontX - limitX;

			for(int index = 0; index < edgeCount; ++index) {
				int edge;
				int gap;
				if ((gap = Math.abs((edge = edges[index]) - frontX)) < nearest) {
					nearest = gap;
					limitX = edge;
				}
			}

			// With frontX = 100, a wall ending at 64 and no sprites, the result is 36. With no
			// wall and no sprites the result is 52, or less near x = 0.
			moveDistance = frontX - limitX;
			return;
		}

		if (player.direction == 3) {
			int frontX = player.posX + box[2];
			int top = player.posY + box[1];
			int limitX = player.posX + box[2] + 52;
			int bottom = player.posY + box[3];
			if (limitX > mapWidth * 16) {
				limitX = mapWidth * 16;
			}

			// The far edge is exclusive, so a limit of 160 scans through column 9.
			int endCol = limitX % 16 == 0 ? limitX / 16 - 1 : limitX / 16;
			int endRow = bottom % 16 == 0 ? bottom / 16 - 1 : bottom / 16;
			int startCol = frontX % 16 == 0 ? frontX / 16 - 1 : frontX / 16;
			int startRow = top / 16;
			boolean blocked = false;

			for(int col = startCol; col <= endCol; ++col) {
				for(int row = startRow; row <= endRow; ++row) {
					if (tileMap[col + row * mapWidth] == 1) {
						// Moving right, the limit stops at the wall tile's left side.
						limitX = col * 16;
						blocked = true;
						break;
					}
				}

				if (blocked) {
					break;
				}
			}

			int[] edges = new int[Sprite.count];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.count; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.list[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.animation.getBox(sprite.frame);
					Point areaMin = boxAMin.set(frontX, top);
					Point areaMax = boxAMax.set(limitX, bottom);
					Point spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Point spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					if (!spriteMin.sameAs(spriteMax) && intersects(areaMin, areaMax, spriteMin, spriteMax)) {
						edges[edgeCount] = sprite.x + spriteBox[0];
						++edgeCount;
					}
				}
			}

			int nearest = limitX - frontX;

			for(int index = 0; index < edgeCount; ++index) {
				int edge;
				int gap;
				if ((gap = Math.abs((edge = edges[index]) - frontX)) < nearest) {
					nearest = gap;
					limitX = edge;
				}
			}

			moveDistance = limitX - frontX;
			return;
		}

		if (player.direction == 0) {
			int right = player.posX + box[2];
			int frontY = player.posY + box[1];
			int left = player.posX + box[0];
			int limitY;
			if ((limitY = player.posY + box[1] - 52) < 0) {
				limitY = 0;
			}

			int startCol = left / 16;
			int startRow = limitY / 16;
			int endCol = right % 16 == 0 ? right / 16 - 1 : right / 16;
			int endRow = frontY / 16;
			boolean blocked = false;

			// Rows are scanned outward from the player upward, and the first wall row sets the
			// limit to its bottom edge.
			for(int row = endRow; row >= startRow; --row) {
				for(int col = endCol; col >= startCol; --col) {
					if (tileMap[col + row * mapWidth] == 1) {
						limitY = (row + 1) * 16;
						blocked = true;
						break;
					}
				}

				if (blocked) {
					break;
				}
			}

			int[] edges = new int[Sprite.count];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.count; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.list[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.animation.getBox(sprite.frame);
					Point areaMin = boxAMin.set(left, limitY);
					Point areaMax = boxAMax.set(right, frontY);
					Point spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Point spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					if (!spriteMin.sameAs(spriteMax) && intersects(areaMin, areaMax, spriteMin, spriteMax)) {
						edges[edgeCount] = sprite.y + spriteBox[3];
						++edgeCount;
					}
				}
			}

			int nearest = frontY - limitY;

			for(int index = 0; index < edgeCount; ++index) {
				int edge;
				int gap;
				if ((gap = Math.abs((edge = edges[index]) - frontY)) < nearest) {
					nearest = gap;
					limitY = edge;
				}
			}

			moveDistance = frontY - limitY;
			return;
		}

		if (player.direction == 1) {
			int left = player.posX + box[0];
			int frontY = player.posY + box[3];
			int right = player.posX + box[2];
			int limitY;
			if ((limitY = player.posY + box[3] + 52) > mapHeight * 16) {
				limitY = mapHeight * 16;
			}

			int endCol = right % 16 == 0 ? right / 16 - 1 : right / 16;
			int endRow = limitY % 16 == 0 ? limitY / 16 - 1 : limitY / 16;
			int startCol = left / 16;
			int startRow = frontY % 16 == 0 ? frontY / 16 - 1 : frontY / 16;
			boolean blocked = false;

			// Rows are scanned outward downward, and the first wall row sets the limit to its top
			// edge.
			for(int row = startRow; row <= endRow; ++row) {
				for(int col = startCol; col <= endCol; ++col) {
					if (tileMap[col + row * mapWidth] == 1) {
						limitY = row * 16;
						blocked = true;
						break;
					}
				}

				if (blocked) {
					break;
				}
			}

			int[] edges = new int[Sprite.count];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.count; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.list[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.animation.getBox(sprite.frame);
					Point areaMin = boxAMin.set(left, frontY);
					Point areaMax = boxAMax.set(right, limitY);
					Point spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Point spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					if (!spriteMin.sameAs(spriteMax) && intersects(areaMin, areaMax, spriteMin, spriteMax)) {
						edges[edgeCount] = sprite.y + spriteBox[1];
						++edgeCount;
					}
				}
			}

			int nearest = limitY - frontY;

			for(int index = 0; index < edgeCount; ++index) {
				int edge;
				int gap;
				if ((gap = Math.abs((edge = edges[index]) - frontY)) < nearest) {
					nearest = gap;
					limitY = edge;
				}
			}

			moveDistance = limitY - frontY;
			return;
		}

	}

	/**
	 * Draws the jump effect along a Bezier path and records each position in trailX/trailY for two
	 * trailing after-images. The clip is reset to the full 176x205 area first.
	 */
	private void drawJump(Graphics graphics) {
		graphics.setClip(0, 0, 176, 205);
		if (trailCount > 1) {
			// trailIndex may run past trailCount while the tail catches up, so reads are clamped
			// to the last stored point.
			int trailPos = trailIndex < trailCount ? trailIndex : trailCount;
			effects[effectIndex].draw(graphics, trailX[trailPos] - cameraX, trailY[trailPos] - cameraY, false, false, effects[effectIndex].animation.getFrame(effects[effectIndex].action, 1), 0);
			if (trailIndex > 1) {
				int previousPos = trailIndex - 1 < trailCount ? trailIndex - 1 : trailCount;
				effects[effectIndex].draw(graphics, trailX[previousPos] - cameraX, trailY[previousPos] - cameraY, false, false, effects[effectIndex].animation.getFrame(effects[effectIndex].action, 0), 0);
			}

			++trailIndex;
		}

		if (effects[effectIndex].step < 2) {
			effects[effectIndex].step = 2;
			effects[effectIndex].frame = effects[effectIndex].animation.getFrame(effects[effectIndex].action, effects[effectIndex].step);
		}

		effects[effectIndex].draw(graphics, player.drawX - cameraX, player.drawY - cameraY, false, false, effects[effectIndex].frame, 0);
		effects[effectIndex].nextFrame();
		if (jumpState == 1) {
			// The current position is stored before advancing. trailCount must stay below 50: a
			// jumpSpeed below 3 needs more than 34 steps to pass 100 and can reach the array end.
			trailX[trailCount] = (short)player.drawX;
			trailY[trailCount] = (short)player.drawY;
			int targetX = player.target.getX();
			int targetY = player.target.getY();
			int nextX = bezier(player.startX, targetX, player.controlX, jumpProgress);
			int nextY = bezier(player.startY, targetY, player.controlY, jumpProgress);
			player.drawX = nextX;
			player.drawY = nextY;
			jumpProgress += player.jumpSpeed;
			// The path overshoots once progress passes 100, so the position snaps to the target.
			// jumpState 2 then lets the trail drain.
			if (jumpProgress > 100) {
				player.drawX = player.target.getX();
				player.drawY = player.target.getY();
				trailX[trailCount] = (short)player.drawX;
				trailY[trailCount] = (short)player.drawY;
				jumpState = 2;
				return;
			}

			++trailCount;
		}

		// Cleanup waits until the trail has played past its last point, then switches to action 3
		// and deals 1 damage to the target.
		if (jumpState > 1 && (trailIndex > trailCount + 1 || trailIndex <= 1)) {
			trailCount = 0;
			trailIndex = 0;
			jumpProgress = 0;
			effects[effectIndex].setAction(3, true);
			jumpState = 0;
			damageActor(player.target, 1);
		}

	}

	/**
	 * Returns every skill and jump field to idle. Each path that ends a skill calls this so the
	 * next skill starts clean.
	 */
	private static void resetSkill() {
		skillType = -1;
		skillPhase = -1;
		skillActive = false;
		effectPending = true;
		player.selectedSkill = -1;
		jumpProgress = 0;
		jumpState = 0;
		trailCount = 0;
		trailIndex = 0;
	}

	/**
	 * Skill types 0 to 2 are targeted jumps, 3 to 5 hit every living actor once the effect
	 * finishes in phase 2, and 6 to 8 play on the player and then call finishSkill.
	 */
	private void drawSkill(Graphics graphics) {
		if (skillType > -1 && skillActive) {
			switch(skillType) {
			case 0:
			case 1:
			case 2:
				// A target lost mid-skill cancels the whole skill instead of drawing toward null.
				if (player.target == null) {
					resetSkill();
					return;
				}

				if (jumpState > 0) {
					this.drawJump(graphics);
					return;
				}

				if (player.jumpRequested) {
					// The jump starts only after the effect's action 0 has finished, so the
					// wind-up always plays in full.
					if (effects[effectIndex].finished && effects[effectIndex].action == 0) {
						effects[effectIndex].setAction(1, true);
						effects[effectIndex].draw(graphics, player.drawX - cameraX, player.drawY - cameraY, false, false, effects[effectIndex].frame, 0);
						jumpState = 1;
						player.jumpRequested = false;
						return;
					}

					effects[effectIndex].draw(graphics, player.drawX - cameraX, player.drawY - cameraY, false, false, effects[effectIndex].frame, 0);
					effects[effectIndex].nextFrame();
					return;
				}

				if (effects[effectIndex].finished && effects[effectIndex].action == 3) {
					resetSkill();
					return;
				}

				if (effects[effectIndex].action == 3) {
					effects[effectIndex].draw(graphics, player.target.getX() - cameraX, player.target.getY() - cameraY, false, false, effects[effectIndex].frame, 0);
					effects[effectIndex].nextFrame();
					return;
				}
				break;
			case 3:
			case 4:
			case 5:
				// In types 3 to 5 the frame advances only while fadeState[1] is 1.
				if (fadeState[1] == 1) {
					effects[effectIndex].nextFrame();
				}

				if (effects[effectIndex].finished && skillPhase == 2) {
					skillPhase = -1;
					fadeState[0] = 0;
					fadeState[1] = 0;

					for(int index = 0; index < actors.length; ++index) {
						if (actors[index].alive) {
							damageActor(actors[index], 1);
						}
					}

					resetSkill();
					return;
				}

				if (effects[effectIndex].finished && effects[effectIndex].action == 2) {
					skillPhase = 2;
					effects[effectIndex].setAction(4, true);
				}
				break;
			case 6:
			case 7:
			case 8:
				effects[effectIndex].draw(graphics, player.sprite.x - cameraX, player.sprite.y - cameraY, false, false, effects[effectIndex].frame, 0);
				effects[effectIndex].nextFrame();
				if (effects[effectIndex].finished) {
					player.finishSkill();
					resetSkill();
					return;
				}
				break;
			default:
				break;
			}

		}
	}

	private static void drawActorEffect(Graphics graphics, Actor actor) {
		if (skillPhase == 2) {
			int actorX = actor.sprite.x;
			int actorY = actor.sprite.y;
			effects[effectIndex].draw(graphics, actorX - cameraX, actorY - cameraY, false, false, effects[effectIndex].frame, 0);
		}
	}

	/**
	 * Sprites are drawn in sorted order. In phase 1 the centered effect at (88, 102) is drawn
	 * once, just before the first sprite whose screen y reaches 102, or before the last sprite.
	 * This layers it by depth.
	 */
	private static void drawSprites(Graphics graphics, int offsetX, int offsetY) {
		effectPending = true;
		for(int index = 0; index < Sprite.sortedCount; ++index) {
			if (skillPhase == 1 && effectPending && (102 <= Sprite.sorted[index].y - offsetY || index == Sprite.sortedCount - 1)) {
				effects[effectIndex].draw(graphics, 88, 102, false, false, effects[effectIndex].frame, 0);
				effectPending = false;
			}

			if (Sprite.sorted[index].id == player.sprite.id) {
				Sprite.sorted[index].flipped = false;
				Sprite.sorted[index].paint(graphics, offsetX, offsetY);
				Sprite.sorted[index].nextFrame();
			}

			if (Sprite.sorted[index].actorIndex >= 0) {
				Sprite.sorted[index].paint(graphics, offsetX, offsetY);
				Actor actor;
				// Actors in state 8 get no phase-2 effect overlay.
				if ((actor = actors[Sprite.sorted[index].actorIndex]).state != 8) {
					drawActorEffect(graphics, actor);
				}
			}
		}
	}

	// Quadratic Bezier point, progress in percent (0..100).
	private static int bezier(int start, int end, int control, int progress) {
		return start * (100 - progress) * (100 - progress) / 10000 + 2 * control * progress * (100 - progress) / 10000 + end * progress * progress / 10000;
	}

	private void checkTriggers() {
		// A position exactly on a tile boundary counts as the tile before it. For example, posX 32
		// gives tile 1, not 2.
		int tileX = (player.posX & 0xf) == 0 ? player.posX - 1 >> 4 : player.posX >> 4;
		int tileY = (player.posY & 0xf) == 0 ? player.posY - 1 >> 4 : player.posY >> 4;
		// Only the upper bound of the index is checked.
		if (tileX + tileY * mapWidth >= tileMap.length) {
			return;
		}

		// Standing on a tile of type 2 first tries door regions: the first door with a target of 1
		// or more whose bounds strictly contain the player (y - 4) loads that level. Messages show
		// only once the trigger is armed, which happens on leaving the trigger tiles. After a
		// message shows, the player turns to the opposite facing.
		if (tileMap[tileX + tileY * mapWidth] == 2) {
			onTrigger = true;
			int door = 0;
			while (door < Level.doorTargets.length) {
				if (Level.doorTargets[door] < 1 || player.posX <= Level.doorMin[door][0] || player.posX >= Level.doorMax[door][0] || player.posY - 4 <= Level.doorMin[door][1]
						|| player.posY - 4 >= Level.doorMax[door][1]) {
					door++;
					continue;
				}

				int target;
				Level.load(target = Level.doorTargets[door], true);
				Level.setCurrent(target);
				Level.reset();
				setLoading(false);
				levelReady = false;
				scrollTo(cameraX, cameraY, 4, false);
				break;
			}

			if (triggerArmed && !messageShown) {
				for(int message = 0; message < Level.messages.length; ++message) {
					if (Level.messages[message] != null && player.posX > Level.messageMin[message][0] && player.posX < Level.messageMax[message][0] && player.posY - 4 > Level.messageMin[message][1]
							&& player.posY - 4 < Level.messageMax[message][1]) {
						showMessage(Level.messages[message]);
						int animation = animationFor(player.sprite, oppositeDirection(player.facing));
						applyAnimation(player, animation);
						triggerArmed = false;
					}
				}
				return;
			}
			return;
		}

		triggerArmed = true;
	}

	/**
	 * Swaps up with down (0 and 1) and left with right (2 and 3). Any other value is returned
	 * unchanged.
	 */
	private static int oppositeDirection(int direction) {
		if (direction == 0) {
			return 1;
		}
		if (direction == 1) {
			return 0;
		}
		if (direction == 2) {
			return 3;
		}
		if (direction == 3) {
			return 2;
		}
		return direction;
	}
}
