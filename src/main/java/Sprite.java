import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A map object or a free-standing animated graphic. Both play animations ("actions") of a
 * SpriteData drawing; map objects also have a position, flags and attributes, and live in the
 * static list of the current map, which loadSprites reads from the level file /sce.hy.
 */
public final class Sprite {

  /** The objects of the current map. [0] is the player, [1] and [2] are action templates. */
  public static Sprite[] sprites;
  /** Number of valid entries in sprites. */
  public static int spriteCount;
  /** Bit mask of the drawings the map's objects use, for SpriteData.load. */
  public static int drawingMask;
  /** The objects in drawing order (by y). */
  public static Sprite[] sorted;
  public static int sortedCount;
  /** The same drawing order as indices into sprites. */
  public static int[] order;

  /** The drawing whose animations are played. */
  public SpriteData spriteData;
  /** Current animation (action) of the drawing. */
  public int action;
  /** Index of the shown step within the current animation. */
  public int step;
  /** Drawing frame id of the current step. */
  public int frame;
  /** Set when the animation reaches its end; a looping one then starts over. */
  public boolean finished;
  /** False freezes the animation on its current step. */
  public boolean animating = true;
  /** Mirrors the sprite horizontally in paint(g, camX, camY). */
  public boolean flipped;
  private boolean loop;
  /** Ticks shown of the current step. */
  private int ticks;
  /** A non-looping animation stopped on its last step. */
  private boolean ended;
  /** Call counter of stepElapsed. */
  private int elapsedTicks;

  /** World position in pixels; the frame boxes are relative to it. */
  public int x;
  public int y;
  public boolean visible;
  /** Excluded from the overlap and blocking tests. */
  public boolean hidden;
  /** Blocks movement; visible solid objects of kind 2 and up become enemies. */
  public boolean solid;
  /** The object takes part in this play-through (cleared when its quest condition fails). */
  public boolean enabled = true;
  /** An enemy's sprite is out of play: no turn, no hits, not targeted. */
  public boolean dormant;
  /** Either flag makes the object block the move checks of other sprites. */
  public boolean blocksA;
  public boolean blocksB;
  /** Object class; 0 and 1 never become enemies. */
  public int kind;
  /** Per-object parameters from the level data (14 entries). */
  public short[] attrs;
  /** This object's index in sprites. */
  public int index;
  /** Index in GameCanvas.gameObjects of the enemy using this sprite, -1 for none. */
  public int actorIndex = -1;
  /** Index in GameCanvas.gameObjects of the linked partner enemy, 0 for none. */
  public int groupIndex;
  /** The enemy using this sprite, if any. */
  public GameObject owner;
  /** Fixed box relative to (x, y). */
  public int boxLeft;
  public int boxTop;
  public int boxRight;
  public int boxBottom;
  /** Step length in pixels of a move check. */
  public int speed;
  /** Scripted walk: {target x, target y, pixels per frame, 1 = arriving ends the script wait}. */
  public int[] moveTarget = new int[4];
  /** The player's pending action bound to this object, -1 for none. */
  public int linkedAction = -1;
  /** Respawn handshake: ready once the drawing is bound, touched when the enemy comes back. */
  public boolean ready;
  public boolean touched;
  /** Set when a grabbed enemy lands. */
  public boolean moved;
  /** The enemy's sprite can be hit or targeted. */
  public boolean selectable = true;
  /** Index of this object's drawing in SpriteData.sprites, -1 for sprites not from the map. */
  public int dataIndex = -1;

  public Sprite() {
  }

  /**
   * Reads the objects of map mapId from /sce.hy into sprites and spriteCount, computes
   * drawingMask, and puts the map's door and message tables into Actions. The drawings are
   * bound later by finishLoad, after SpriteData.load.
   *
   * Layout of /sce.hy (big-endian; tools/make_data.py writes it):
   *   varUnsigned N, then (N + 1) u16 offsets, then the records of maps 0 .. N-1, where record m
   *   runs from offset[m] to offset[m + 1], counted from the end of the offset table.
   * One record:
   *   varUnsigned objectCount (at least 3: object 0 player, 1 and 2 action templates)
   *   objectCount times:
   *     u8  dataIndex (SpriteData drawing 0..22)
   *     s16 x, s16 y
   *     u8  action (initial animation)
   *     u8  kind
   *     u16 flags: bit 0 visible, 1 solid, 2 enabled, 3 hidden, 4 dormant, 5 unused,
   *         6 blocksA, 7 blocksB, 8 flipped
   *     s8  boxLeft, s8 boxTop, s8 boxRight, s8 boxBottom
   *     u8  groupIndex
   *     s16 attrs[0..13]
   *   varUnsigned doorCount, then doorCount times:
   *     s16 script id (1 or more, else inactive), s16 minX, s16 minY, s16 maxX, s16 maxY
   *   varUnsigned messageCount, then messageCount times:
   *     s16 minX, s16 minY, s16 maxX, s16 maxY, UTF text (readUTF; empty = no message)
   * u8 = readUnsignedByte, s8 = readByte, u16 = readUnsignedShort, s16 = readShort.
   */
  public static void loadSprites(int mapId) {
    // Reset before reading, so a read failure never leaves the previous map's count or mask in
    // place.
    spriteCount = 0;
    drawingMask = 0;
    // Empty tables by default: if reading fails, Actions gets no doors or messages rather than the
    // previous map's.
    int[] targets = new int[0];
    int[][] doorMin = new int[0][];
    int[][] doorMax = doorMin;
    String[] messages = new String[0];
    int[][] messageMin = doorMin;
    int[][] messageMax = doorMin;
    try {
      // The leading slash makes the lookup start at the classpath root, so the class it is called
      // on does not matter.
      DataInputStream dis = new DataInputStream("/sce.hy".getClass().getResourceAsStream("/sce.hy"));
      // Moves the stream to the start of map mapId's record, per the offset table described above.
      GameCanvas.readOffsetDelta(dis, mapId);
      int count = GameCanvas.readVarUnsigned(dis);
      // The array is sized before any record is read; after a failure, the entries from
      // spriteCount on stay null.
      sprites = new Sprite[count];
      for (int i = 0; i < count; i++) {
        Sprite s = new Sprite();
        s.index = i;
        s.dataIndex = GameCanvas.readUnsignedByte(dis);
        s.x = GameCanvas.readShort(dis);
        s.y = GameCanvas.readShort(dis);
        s.action = GameCanvas.readUnsignedByte(dis);
        s.kind = GameCanvas.readUnsignedByte(dis);
        int flags = GameCanvas.readUnsignedShort(dis);
        s.visible = (flags & 1) != 0;
        s.solid = (flags & 2) != 0;
        s.enabled = (flags & 4) != 0;
        s.hidden = (flags & 8) != 0;
        s.dormant = (flags & 16) != 0;
        s.blocksA = (flags & 64) != 0;
        s.blocksB = (flags & 128) != 0;
        s.flipped = (flags & 256) != 0;
        s.boxLeft = GameCanvas.readByte(dis);
        s.boxTop = GameCanvas.readByte(dis);
        s.boxRight = GameCanvas.readByte(dis);
        s.boxBottom = GameCanvas.readByte(dis);
        s.groupIndex = GameCanvas.readUnsignedByte(dis);
        // Every object gets all 14 attributes, whatever its kind.
        s.attrs = new short[14];
        for (int a = 0; a < 14; a++) {
          s.attrs[a] = GameCanvas.readShort(dis);
        }
        sprites[i] = s;
        // Counted per finished record, so a failure mid-record keeps only the complete objects.
        spriteCount = i + 1;
        // One bit per drawing, e.g. dataIndex 5 sets 1 << 5 = 32; objects sharing a drawing set
        // the same bit.
        drawingMask |= 1 << s.dataIndex;
      }
      int doors = GameCanvas.readVarUnsigned(dis);
      int[] doorTargets = new int[doors];
      int[][] doorLow = new int[doors][2];
      int[][] doorHigh = new int[doors][2];
      for (int i = 0; i < doors; i++) {
        doorTargets[i] = GameCanvas.readShort(dis);
        readRect(dis, doorLow[i], doorHigh[i]);
      }
      // Published only after the whole table is read, so a partly read door table is dropped.
      targets = doorTargets;
      doorMin = doorLow;
      doorMax = doorHigh;
      int texts = GameCanvas.readVarUnsigned(dis);
      String[] textList = new String[texts];
      int[][] textLow = new int[texts][2];
      int[][] textHigh = new int[texts][2];
      for (int i = 0; i < texts; i++) {
        readRect(dis, textLow[i], textHigh[i]);
        textList[i] = dis.readUTF();
        // An empty text is stored as null, which means no message.
        if (textList[i].length() == 0) {
          textList[i] = null;
        }
      }
      messages = textList;
      messageMin = textLow;
      messageMax = textHigh;
      dis.close();
    } catch (Exception e) {
      // A read error keeps the objects read so far; a door or message table read only in part
      // is dropped.
    }
    // Runs even after a read failure, so the previous map's tables never linger.
    Actions.doorTargets = targets;
    Actions.doorMin = doorMin;
    Actions.doorMax = doorMax;
    Actions.messages = messages;
    Actions.messageMin = messageMin;
    Actions.messageMax = messageMax;
    // Rebuilds the drawing order for the new spriteCount.
    sort();
  }

  /** Reads minX, minY, maxX, maxY (s16 each) into min and max. */
  private static void readRect(DataInputStream dis, int[] min, int[] max) throws Exception {
    min[0] = GameCanvas.readShort(dis);
    min[1] = GameCanvas.readShort(dis);
    max[0] = GameCanvas.readShort(dis);
    max[1] = GameCanvas.readShort(dis);
  }

  /**
   * Binds every map object to its drawing, once SpriteData.load has loaded the drawings of
   * drawingMask, and shows the first step of its initial action.
   */
  public static void finishLoad() {
    for (int i = 0; i < spriteCount; i++) {
      Sprite s = sprites[i];
      // Cleared first, so an index beyond the loaded drawings leaves no drawing from an earlier
      // load.
      s.spriteData = null;
      // dataIndex comes from an unsigned byte and is never negative, so only the upper bound is
      // checked.
      if (SpriteData.sprites != null && s.dataIndex < SpriteData.sprites.length) {
        s.spriteData = SpriteData.sprites[s.dataIndex];
      }
      s.ready = s.spriteData != null;
      s.step = 0;
      s.ticks = 0;
      s.finished = false;
      s.ended = false;
      if (s.ready) {
        // frameAt needs spriteData, hence only when ready.
        s.frame = s.frameAt(0);
      }
    }
  }

  /**
   * Draws the visible objects of the map at (x - camX, y - camY), lowest y first, then
   * advances the animation of every object.
   */
  public static void paintAll(Graphics g, int camX, int camY) {
    // Re-sorted on every paint because objects move in y.
    sort();
    for (int i = 0; i < sortedCount; i++) {
      Sprite s = sorted[i];
      if (s.visible && s.enabled && !s.hidden) {
        s.paint(g, camX, camY);
      }
      // Advances every object, including those not drawn, so their animations keep time.
      s.nextFrame();
    }
  }

  /** Drops all map objects. */
  public static void clearAll() {
    sprites = null;
    sorted = null;
    order = null;
    spriteCount = 0;
    sortedCount = 0;
    drawingMask = 0;
  }

  /** Fills sorted and order with the map objects by ascending y (stable insertion sort). */
  private static void sort() {
    // The arrays are reused while the object count stays the same.
    if (sorted == null || sorted.length != spriteCount) {
      sorted = new Sprite[spriteCount];
      order = new int[spriteCount];
    }
    for (int i = 0; i < spriteCount; i++) {
      Sprite s = sprites[i];
      int j = i;
      // The strict > keeps objects with equal y in sprites order, e.g. y = 50, 30, 50 gives order
      // 1, 0, 2.
      while (j > 0 && sorted[j - 1].y > s.y) {
        sorted[j] = sorted[j - 1];
        order[j] = order[j - 1];
        j--;
      }
      sorted[j] = s;
      order[j] = i;
    }
    sortedCount = spriteCount;
  }

  /**
   * Plays animation action. A call with the action already playing and not finished keeps it
   * running (the AI calls this every step); otherwise the animation starts at step 0 with
   * finished cleared. loop makes it start over at its end, else it stops on its last step.
   */
  public void setAction(int action, boolean loop) {
    // A finished animation restarts even when the same action is requested again.
    if (action != this.action || finished) {
      this.action = action;
      step = 0;
      ticks = 0;
      finished = false;
      ended = false;
    }
    // Applied even when the running animation is kept.
    this.loop = loop;
    // Also resumes an animation that was frozen with animating = false.
    animating = true;
    if (spriteData != null) {
      frame = frameAt(step);
    }
  }

  /**
   * Advances the animation by one tick: after the step's duration the next step is shown. At
   * the end, finished is set and a looping animation starts over.
   */
  public void nextFrame() {
    // ended stops a non-looping animation for good; finished stays set until setAction.
    if (!animating || ended || spriteData == null) {
      return;
    }
    ticks++;
    // ticks counts calls, so a step with duration 3 advances on the third call.
    if (ticks >= spriteData.getFrameDuration(action, step)) {
      ticks = 0;
      // With 4 steps, step runs 0..3.
      if (step < spriteData.getFrameCount(action) - 1) {
        step++;
      } else if (loop) {
        step = 0;
        // finished stays true on later laps too, so setAction with the same action then restarts
        // it.
        finished = true;
      } else {
        finished = true;
        ended = true;
      }
    }
    // Refreshed on every call, even when the step did not change.
    frame = frameAt(step);
  }

  /** Frame id of the given step of the current animation. */
  public int frameAt(int step) {
    // Requires a bound drawing; spriteData must not be null.
    return spriteData.getFrameId(action, step);
  }

  /**
   * Blink timer over the current animation's steps, independent of the animation: counts its
   * calls and returns true (and starts counting again) once the duration of step is reached.
   */
  public boolean stepElapsed(int step) {
    // Shares no counter with the animation; step only picks the duration to wait.
    elapsedTicks++;
    if (elapsedTicks >= spriteData.getFrameDuration(action, step)) {
      elapsedTicks = 0;
      return true;
    }
    return false;
  }

  /** Draws frame frameId of the drawing at screen position (x, y). */
  public void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId, int palette) {
    if (spriteData != null) {
      spriteData.paint(g, x, y, flipX, flipY, frameId, palette, false);
    }
  }

  /** Draws the current frame at (x - camX, y - camY), mirrored when flipped. */
  public void paint(Graphics g, int camX, int camY) {
    // No vertical mirror, palette 0.
    paint(g, x - camX, y - camY, flipped, false, frame, 0);
  }
}
