import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The script engine. Scripts come from /sc.hy (written by tools/make_data.py): an
 * offset-indexed pack of scripts, each a list of commands that drive the canvas (dialog box,
 * waits, camera, scripted walks, map loads, wipes, music, items, gold, quests, the shop and the
 * sail prompt). One script runs at a time; it stops at a dialog, a wait or a wipe, and the canvas
 * resumes it with advance() and run(). The canvas creates the engine with new Actions(this).
 */
public class Actions {

  /**
   * Script registers. 1 = set by setMapLoaded(): the hero script runs on a map that is already
   * loaded; 2 = cleared by the canvas before a quest enemy's defeat script; 6 = current map id; 16
   * and 8 = type and id of the item the item script makes.
   */
  public static byte[] registers = new byte[32];
  /** Door table of the current map (filled by Sprite.loadSprites): script run by door i. */
  public static int[] doorTargets = new int[0];
  /** Door i's region: doorMin[i] = {minX, minY}, doorMax[i] = {maxX, maxY}. */
  public static int[][] doorMin = new int[0][];
  public static int[][] doorMax = new int[0][];
  /** Message table of the current map: text of message i (null = none) and its region. */
  public static String[] messages = new String[0];
  public static int[][] messageMin = new int[0][];
  public static int[][] messageMax = new int[0][];

  /** Command numbers; tools/make_data.py writes the scripts with them. */
  private static final int END = 0, TEXT = 1, POPUP = 2, WAIT = 3, YIELD = 4, FADE = 5,
      REVEAL = 6, MAP = 7, MUSIC = 8, SCENE = 9, CAMERA = 10, CAMERAPOS = 11, MOVE = 12,
      ACTION = 13, FACE = 14, SHOW = 15, ATTR = 16, GIVE = 17, GOLD = 18, EXP = 19, QUEST = 20,
      IFQUEST = 21, IF = 22, SET = 23, JUMP = 24, SHOP = 25, SAIL = 26, HOME = 27, ITEM = 28,
      BATTLE = 29, LEARN = 30;
  /**
   * Operands of each command: v = readVarSigned, s = readUTF, * = a varSigned count n followed by
   * n pairs of varSigned.
   */
  private static final String[] OPERANDS = {"", "vs", "s", "vvv", "", "", "", "vvv", "v", "v",
      "vv", "vvvv", "vvvvv", "vvv", "vv", "vv", "vvv", "vvv", "v", "v", "vvss", "vv", "vvvv", "vv",
      "v", "v", "v", "v", "vvvvss*", "v", "v"};

  private static GameCanvas canvas;
  /** code[script][command] = {opcode, int operands...}; text[script][command] = its strings. */
  private static int[][][] code = new int[0][][];
  private static String[][][] text = new String[0][][];
  /** Running script (-1 = none) and its next command. */
  private static int script = -1;
  private static int pc;
  /** Started by start() and not yet ended. */
  private static boolean active;
  /** Stopped at a dialog, a wait or a wipe until advance(). */
  private static boolean waiting;

  public Actions(GameCanvas canvas) {
    Actions.canvas = canvas;
  }

  /** Reads the script pack, clears the registers, and tells the canvas loading is done. */
  public static void load(String path) {
    // reset() runs on the old register array, so it clears register 1 there. The new array then
    // zeroes every register anyway.
    reset();
    registers = new byte[32];
    try {
      DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
      // The header holds n + 1 offsets, so script i spans offsets[i] to offsets[i + 1]. For
      // example, offsets 0, 12, 30 give script 0 twelve bytes and script 1 eighteen.
      int n = GameCanvas.readVarUnsigned(dis);
      int[] offsets = new int[n + 1];
      for (int i = 0; i <= n; i++) {
        offsets[i] = GameCanvas.readUnsignedShort(dis);
      }
      int[][][] scripts = new int[n][][];
      String[][][] strings = new String[n][][];
      for (int i = 0; i < n; i++) {
        byte[] blob = new byte[offsets[i + 1] - offsets[i]];
        dis.readFully(blob);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        Vector ints = new Vector();
        Vector strs = new Vector();
        // A script blob holds whole commands back to back. The loop reads until the blob's bytes
        // are used up.
        while (in.available() > 0) {
          readCommand(in, ints, strs);
        }
        // readCommand adds exactly one entry to ints and one to strs per command, so both arrays
        // get the same length and index by the same pc.
        scripts[i] = new int[ints.size()][];
        strings[i] = new String[ints.size()][];
        ints.copyInto(scripts[i]);
        strs.copyInto(strings[i]);
      }
      dis.close();
      // code and text are replaced together only after the whole pack is read. A failure partway
      // leaves the previous pack intact rather than a mixed one.
      code = scripts;
      text = strings;
    } catch (Exception e) {
      // A missing or broken pack leaves the scripts read before; the game still starts.
    }
    // This runs even when reading failed, so the canvas never waits forever on the pack.
    GameCanvas.markReady();
  }

  /** Reads one command into ints (opcode and numbers) and strs (its strings, or null). */
  private static void readCommand(DataInputStream in, Vector ints, Vector strs) throws Exception {
    int op = GameCanvas.readUnsignedByte(in);
    // An opcode above 30 has no operand string and throws here. load() catches it and keeps the
    // previous pack.
    String format = OPERANDS[op];
    int[] values = new int[16];
    // No operand string has more than two 's' entries.
    String[] words = new String[2];
    int count = 0;
    int wordCount = 0;
    values[count++] = op;
    for (int i = 0; i < format.length(); i++) {
      char c = format.charAt(i);
      if (c == 's') {
        words[wordCount++] = in.readUTF();
      } else if (c == 'v') {
        values[count++] = GameCanvas.readVarSigned(in);
      } else {
        // The '*' operand only appears last (ITEM), so values is grown to its final size here. For
        // ITEM with 2 pairs: op plus 4 numbers gives count 5, the new length is 5 + 1 + 4 = 10,
        // c[5] = 2, and the pairs sit in c[6..9].
        int pairs = GameCanvas.readVarSigned(in);
        int[] grown = new int[count + 1 + pairs * 2];
        System.arraycopy(values, 0, grown, 0, count);
        values = grown;
        values[count++] = pairs;
        for (int p = 0; p < pairs * 2; p++) {
          values[count++] = GameCanvas.readVarSigned(in);
        }
      }
    }
    int[] command = new int[count];
    System.arraycopy(values, 0, command, 0, count);
    ints.addElement(command);
    // Commands without strings store null. execute reads t only for TEXT, POPUP, QUEST and ITEM,
    // whose formats always carry strings.
    strs.addElement(wordCount == 0 ? null : words);
  }

  /** Selects script id at its first command; a fresh start also drops a pending stop. */
  public static void begin(int id, boolean fresh) {
    jumpTo(id);
    if (fresh) {
      waiting = false;
    }
  }

  /** Sets the next command to the entry of script id (-1 when there is no such script). */
  public static void jumpTo(int id) {
    // An unknown id selects no script, so the next run() ends at once through finish().
    script = id >= 0 && id < code.length ? id : -1;
    pc = 0;
  }

  /** Marks the engine active and runs the selected script until it stops or ends. */
  public static void start() {
    active = true;
    waiting = false;
    run();
  }

  /**
   * Runs commands until one stops the script or it ends. Also runs a script that was only
   * selected (the item script), which then ends without touching the scene.
   */
  public static void run() {
    while (!waiting) {
      if (script < 0 || pc >= code[script].length) {
        finish();
        return;
      }
      // pc is advanced before execute. JUMP, IF and IFQUEST then overwrite it, and any other
      // command falls through to the next one.
      int at = pc++;
      execute(code[script][at], text[script][at]);
    }
  }

  /** Lets run() go past the dialog, wait or wipe the script stopped at. */
  public static void advance() {
    waiting = false;
    // Clears the canvas's wait flag too, so the next WAIT does not see the previous one as already
    // done.
    GameCanvas.waitDone = false;
  }

  public static boolean isActive() {
    return active;
  }

  /** Releases script id after the item script has made its items. */
  public static void end(int id) {
    // Only the named script is released. A different script selected since then keeps running.
    if (script == id) {
      script = -1;
      waiting = false;
    }
  }

  /** Stops any script. The registers and the map tables are kept. */
  public static void reset() {
    script = -1;
    active = false;
    waiting = false;
    registers[1] = 0;
  }

  /** A talk script may start: no script is running. */
  public static boolean canStart() {
    return !active;
  }

  /** The next hero script runs on a map the canvas has already loaded (register 1 = 1). */
  public static void setMapLoaded() {
    registers[1] = 1;
  }

  /**
   * Ends the script. A started script also frees the player's input and leaves the event scene
   * 9 for play (scene 4) with the player's idle pose.
   */
  private static void finish() {
    // Read before active is cleared. A script run with active false, such as the item script
    // inside GIVE or SHOP, ends without freeing input or changing the scene.
    boolean started = active;
    script = -1;
    active = false;
    waiting = false;
    registers[1] = 0;
    if (started) {
      GameCanvas.scriptBusy = false;
      if (GameCanvas.currentScene == 9) {
        GameCanvas.setScene(4);
        GameCanvas.restoreMode();
      }
    }
  }

  /** Sprite operand: -1 = the player's sprite, -2 = the person talked to, else a map object. */
  private static Sprite sprite(int s) {
    if (s == -1) {
      return GameCanvas.player.sprite;
    }
    if (s == -2) {
      return GameCanvas.player.talkTarget;
    }
    return Sprite.sprites[s];
  }

  /** Executes one command (c = opcode and numbers, t = its strings). */
  private static void execute(int[] c, String[] t) {
    Player2 player = GameCanvas.player;
    switch (c[0]) {
      case END:
        finish();
        break;
      case TEXT:
        // A first operand of 1 marks the message with kind -100; any other value gives kind 0.
        GameCanvas.messageKind = c[1] == 1 ? -100 : 0;
        GameCanvas.messageChars = t[0].toCharArray();
        GameCanvas.messageOpen = true;
        GameCanvas.scriptBusy = true;
        waiting = true;
        break;
      case POPUP:
        GameCanvas.setDialogText(t[0]);
        break;
      case WAIT:
        GameCanvas.waitType = c[1];
        GameCanvas.waitDelay = c[2];
        // Only wait type 4 reads a third operand as a sprite, resolved the same way as other
        // sprite operands.
        GameCanvas.waitSprite = c[1] == 4 ? sprite(c[3]).index : 0;
        // Type 0 counts as done immediately, but the script still stops until advance().
        GameCanvas.waitDone = c[1] == 0;
        canvas.waitTimer = 0;
        waiting = true;
        break;
      case FADE:
        // The fade-out stops the script. The fade-in (REVEAL) below does not.
        GameCanvas.startTransition(false);
        waiting = true;
        break;
      case YIELD:
        waiting = true;
        break;
      case REVEAL:
        GameCanvas.startTransition(true);
        break;
      case MAP: {
        // loadLevel stops the engine (reset), so the running script is put back afterwards.
        int id = script;
        int next = pc;
        boolean started = active;
        // The cast keeps only the low 8 bits, so a map id of 200 reads back from register 6 as
        // -56.
        registers[6] = (byte) c[1];
        GameCanvas.loadLevel(c[1], c[2], c[3]);
        script = id;
        pc = next;
        active = started;
        break;
      }
      case MUSIC:
        GameCanvas.playMusic(c[1]);
        break;
      case SCENE:
        GameCanvas.setScene(c[1]);
        break;
      case CAMERA:
        GameCanvas.setTarget(sprite(c[1]), false, c[2] != 0);
        break;
      case CAMERAPOS:
        GameCanvas.setTargetPosition(c[1], c[2], c[3], c[4] != 0);
        break;
      case MOVE: {
        Sprite s = sprite(c[1]);
        s.moveTarget[0] = c[2];
        s.moveTarget[1] = c[3];
        s.moveTarget[2] = c[4];
        s.moveTarget[3] = c[5];
        GameCanvas.addMovingActor(s);
        break;
      }
      case ACTION:
        sprite(c[1]).setAction(c[2], c[3] != 0);
        break;
      case FACE:
        // A negative direction flips the lowest bit of the player's facing: 0 and 1 swap, and 2
        // and 3 swap.
        GameCanvas.faceSprite(sprite(c[1]), c[2] < 0 ? player.facing ^ 1 : c[2]);
        break;
      case SHOW:
        sprite(c[1]).visible = c[2] != 0;
        break;
      case ATTR:
        sprite(c[1]).attrs[c[2]] = (short) c[3];
        break;
      case GIVE: {
        // addItem runs the item script through this engine, so the running script is put back.
        int id = script;
        int next = pc;
        boolean started = active;
        // With active false, the item script's finish() leaves the scene and input alone, and the
        // outer script is restored below.
        active = false;
        if (player.addItem(c[1], c[2], c[3])) {
          GameCanvas.addMessage(c[1], 0);
        } else {
          GameCanvas.setDialogText(GameCanvas.messages[11]);
        }
        script = id;
        pc = next;
        active = started;
        waiting = false;
        break;
      }
      case GOLD:
        player.addGold(c[1]);
        GameCanvas.addMessage(4, c[1]);
        break;
      case EXP:
        player.addExp(c[1]);
        GameCanvas.addMessage(5, c[1]);
        break;
      case QUEST:
        setQuest(player, c[1], c[2], t[0], t[1]);
        break;
      case IFQUEST:
        if (player.findQuest(c[1]) >= 0) {
          pc = c[2];
        }
        break;
      case IF:
        // Registers are signed bytes, so a register test compares against values from -128 to 127.
        if (compare(registers[c[1]], c[2], c[3])) {
          pc = c[4];
        }
        break;
      case SET:
        registers[c[1]] = (byte) c[2];
        break;
      case JUMP:
        pc = c[1];
        break;
      case SHOP: {
        // The shop's stock is made by the item script, so the running script is put back.
        int id = script;
        int next = pc;
        boolean started = active;
        active = false;
        GameCanvas.openShop(c[1]);
        script = id;
        pc = next;
        active = started;
        waiting = false;
        break;
      }
      case SAIL:
        // The "Are you sure?" prompt; its Yes starts the wipe, whose midpoint takes the pending
        // action: the ship lands on the other map.
        GameCanvas.confirmPrompt = 0;
        GameCanvas.pendingAction = c[1];
        break;
      case HOME:
        player.scriptId = c[1];
        break;
      case ITEM:
        // Registers 16 and 8 are signed bytes, so only a type and id from -128 to 127 can match.
        // The first matching ITEM gives the item and ends the item script.
        if (c[1] == registers[16] && c[2] == registers[8]) {
          Item item = new Item(c[1], c[2]);
          item.price = c[3];
          item.icon = c[4];
          item.title = t[0];
          item.description = t[1];
          // c[5] is the pair count written by the '*' operand. Pair i sits at c[6 + 2i] and c[7 +
          // 2i].
          for (int i = 0; i < c[5]; i++) {
            item.addEffect(c[6 + i * 2], c[7 + i * 2]);
          }
          GameCanvas.giveItem(item);
          finish();
        }
        break;
      case BATTLE:
        // The hero walks armed from the opening on, for the whole game, so that every map load
        // brings the skill effects; 1 = a battle area, where the game cannot be saved, 0 = a town.
        player.altStance = true;
        player.saveDisabled = c[1] != 0;
        break;
      case LEARN:
        player.learnSkill(c[1]);
        break;
      default:
        break;
    }
  }

  /** Register test: op 0 equal, 1 not equal, 2 less than, 3 greater or equal. */
  private static boolean compare(int value, int op, int to) {
    switch (op) {
      case 0:
        return value == to;
      case 1:
        return value != to;
      case 2:
        return value < to;
      // Any op other than 0, 1 or 2 tests greater or equal.
      default:
        return value >= to;
    }
  }

  /**
   * Adds quest id to the log with this status (0 = in progress), or sets the status of the
   * quest already there; an empty name or description keeps the old one. An active quest's
   * description becomes the quest hint.
   */
  private static void setQuest(Player2 player, int id, int status, String name, String description) {
    int index = player.findQuest(id);
    Entry quest;
    if (index < 0) {
      quest = new Entry();
      quest.id = id;
      player.addQuest(quest);
    } else {
      quest = player.quests[index];
    }
    quest.status = status;
    // readUTF never yields null, so an empty string is the marker that keeps the old text.
    if (name.length() > 0) {
      quest.name = name;
    }
    if (description.length() > 0) {
      quest.description = description;
    }
    // Set on every change, including status updates, so the log shows the quest as updated.
    quest.isNew = true;
    if (status == 0) {
      // Uses the quest's description after the update, which may be the kept older text.
      player.questHint = quest.description;
    }
  }
}
