import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Clearing this flag ends the main loop after the current frame, which then destroys the app.
   */
  private static boolean running     = true;
  /** While true, the main loop idles (Thread.yield) instead of repainting. */
  private static boolean appHidden      = false;
  /** Tick counter, incremented once per main-loop frame. */
  private static long    currentTime = 0;

  public static  int      heroSpriteIndex;

  public static  Graphics screenGraphics;

  /** The active scene number; paint() switches on it. */
  public static  int            currentScene  = 18;

  public static  Image          commandImage;

  private String[] menuItems = {"START", "LOAD", "OPTION", "HELP", "ABOUT", "EXIT"};

  public static  String[] messages = {
    "Confirm to equip?",
    "Set Hot Key 1 or 3",
    "Set Hot Key 7 or 9",
    "Confirm to Discard?",
    "Yes",
    "No",
    "Activate sound",
    "BUY",
    "SELL",
    "Confirm to sell?",
    "Confirm to buy?",
    "Bag is full",
    "Not enough money",
    "Available points",
    "Confirm to use?",
    "Ready to sail?",
    "Save complete",
    "Are you sure?"
  };

  private String  statusText   = "Not Setting";

  public static String pendingText = null;

  private static int menuCursor    = 0;
  private static int selIndex    = -1;
  private static int saveSlot = -1;

  private boolean inSubMenu = false;

  public  int     actionState  = 0;

  public  boolean dragging     = false;
  public  int     selectedIndex = -1;
  public  int     dragTarget   = -1;

  public  int[]   statPoints    = new int[4];

  public static  int     waitType    = -1;

  public static  int     waitDelay  = 0;

  public static  boolean waitDone         = false;

  public  int     waitTimer  = 0;

  public static  Sprite[] movingActors  = new Sprite[3];

  public static  int     movingCount  = 0;

  public static  int     waitSprite  = 0;

  public static  boolean returnToTitle   = false;

  public static  boolean respawnPending = false;

  public static  boolean deathPrompt      = false;

  public static  String[] cityNames = {
    "Canmore City",
    "Dark Forest",
    "Basilica",
    "Saint Temple",
    "Moonlight Forest",
    "Fallen Hollow",
    "Calgary City",
    "Horror Hollow",
    "Dispel City",
    "Sorrow Forest"
  };

  public static  String[] areaNames = {
    "New Craft City",
    "Vatna Hollow",
    "Strange City",
    "Gaer Forest",
    "Broken Bonetower"
  };

  public static  int     levelCode      = 100;

  public static  int     itemSlot     = 0;

  public static  int     itemTarget        = 0;

  /**
   * There is one entry per key code in use, 19 in all.
   */
  private static long[]  keyPressTimes  = new long[19];

  private static long[]  pressIntervals  = new long[19];

  private static  int     keysHeld        = 0;
  private static  int     keysHeldBefore        = 0;
  private static  int     keysPressed        = 0;

  private static boolean soundOn         = true;

  private static Player  midiPlayer;

  private static int     musicId       = -1;
  private static int     lastMusicId   = -1;

  private static String  mapFile;

  private static byte[]  mapTileBytes;

  private static byte[]  cellTypes;

  private static int     mapWidth;

  private static int     mapHeight;

  private static int     tileWidth;

  private static int     tileHeight;

  private static int     tileShift;

  private static Image   mapImage;

  private static int     tilesetColumns;

  public static  Image   backgroundImage;

  private static int     bgTilesetColumns;

  private static Image   offscreenImage;
  private static Graphics bufferGraphics;

  private static int     bufferWidth;
  private static int     bufferHeight;
  public static  boolean fullRedraw;

  private static int     dirtyX1, dirtyY1, dirtyX2, dirtyY2;

  private static int     viewWidth;
  private static int     viewHeight;
  private static int     centeredX, centeredY;
  private static int     cameraX, cameraY;
  private static int     minCameraX;
  private static int     maxCameraX;
  private static int     minCameraY;
  private static int     maxCameraY;
  private static int     cameraMode;
  private static boolean snapCamera;

  private static Sprite   mainSprite;
  private static boolean  leadAhead;

  private static  int     cameraTargetX;
  private static  int     cameraTargetY;

  private static  int     cameraStep;

  private static Random  random = new Random();

  public  static Sprite  titleSprite;
  public  static Sprite  cursorSprite;
  public  static Sprite  hoverCursor;

  public  static Sprite[] effectSprites = new Sprite[5];

  public  static Sprite  selectedSprite;

  public  static int     currentEffect    = 4;

  public  static int     currentMode  = -1;

  public  static boolean skillEffectOn   = false;
  public  static  int     effectPhase   = -1;
  public  static boolean centerEffectPending         = true;

  public  static int[]   ovalState  = new int[2];

  public  static Image iconSheet;

  public  static Image fontSheet;
  public  static Image[] numberSheets  = new Image[5];
  public  static Image[] barImages = new Image[1];

  public  static Image[] faceImages        = new Image[4];

  public  static final String[] keyNames = {
    "UP", "DOWN", "LEFT", "RIGHT",
    "ATTACK", "MAGIC 1", "MAGIC 2",
    "ITEM 1", "ITEM 2", "QUEST", "LOCK", "PICK UP"
  };

  /**
   * This table lines up by index with keyNames. Both must keep the same length and order.
   */
  public  static final int[] keyMasks = {
    4, 256, 16, 64, 32, 2,
    8, 128, 512, 2048, 1, 1024
  };

  public  static int[]   keyBindings       = new int[12];

  /**
   * This table also has 12 entries, matching keyNames index by index, except that the first four
   * differ from keyMasks.
   */
  public  static final int[] bitMasks = {
    2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024
  };

  public  static Image[] titleImages   = new Image[4];
  public  static Image[] portraits  = new Image[2];
  public  static Image logoImage;

  public  static  int     shopChoiceCount       = 2;

  public  static  int     shopMode          = -1;
  public  static  int     shopPrompt          = 0;

  public  static boolean gameMenuOpen          = false;
  private static int     crcTableReady      = 0;

  private static long[]  crcTable      = new long[256];

  private Image   menuImage;
  private Graphics menuGraphics;

  private static int[]  forcedMasks;

  public  static Player2 player;
  public  static int     openingStage = -1;
  public  static int     confirmPrompt = -1;

  public  static int     pendingAction = -1;

  public  static Item[]  shopGoods      = new Item[8];
  public  static int     pendingShop      = -1;

  public  int    purchaseCount     = 1;

  /**
   * Each row is a sequence of triples: an index counting up from 0, a code, then 99. Row lengths
   * must stay multiples of 3.
   */
  public  static short[][] shopStock = {
    {0,201,99,1,301,99,2,302,99,3,304,99,4,305,99},
    {0,202,99,1,206,99,2,301,99,3,302,99,4,304,99,5,305,99},
    {0,101,99,1,102,99,2,103,99,3,116,99},
    {0,203,99,1,206,99,2,301,99,3,302,99,4,304,99,5,305,99},
    {0,104,99,1,105,99,2,106,99,3,108,99,4,116,99,5,117,99},
    {0,204,99,1,207,99,2,301,99,3,302,99,4,303,99,5,304,99,6,305,99,7,306,99},
    {0,107,99,1,109,99,2,110,99,3,111,99,4,117,99,5,119,99},
    {0,206,99,1,207,99,2,301,99,3,302,99,4,303,99,5,304,99,6,305,99,7,306,99},
    {0,116,99,1,117,99,2,119,99,3,120,99}
  };

  private boolean headerOpen = true;
  public  int     animStep = 0;
  private int     lineCount;
  private int     blinkTimer;
  private int     titleScroll = 0;
  public  String[] pauseMenuItems = {"SAVE", "SOUND", "EXIT"};
  private int[]   animFrames = new int[2];
  private int     hudY;
  private int     hudX;
  private int     barX;
  private int     thumbY;
  private int     barWidth;
  private int     thumbLength;
  private int     visibleRows;
  private int     barHeight;
  public  static int thumbStep;
  public  int     barY;
  private int     scrollTop = 0;
  private int     totalRows;
  public  static GameObject[] gameObjects;
  public  static int selectedObject = -1;
  public  static int[] spawnList = new int[5];
  public  static int spawnCapacity = 5;
  public  static int spawnCount;
  public  static short[][][] aiTable;
  private static int[] linkedEnemies = new int[6];
  private int     linkedCursor = 0;
  private static int[] turrets = new int[5];
  private int[][] waypoints = {{88, 175}, {142, 92}, {26, 92}};
  private int     waypointIndex = 0;
  private int[]   waypointTarget = new int[2];
  private int[]   waypointStep = new int[2];
  private long    lastTick;
  private long    startTick;
  private long    tickInterval = 5000L;
  private boolean bounceWalls = true;
  public  static int savedPlayerX;
  public  static int savedPlayerY;
  public  static boolean hostileEnabled = true;
  public  static boolean attackSkipped = false;
  /**
   * Row 0 is all zeros. The other rows hold three values each.
   */
  public  static byte[][] rateTable = {{0, 0, 0}, {70, 30, 40}, {80, 60, 60}, {100, 80, 70}};
  public  int[][] dropTable = {{101, 102, 103, 201, 301, 304}, {104, 105, 106, 108, 202, 302, 305},
    {107, 109, 110, 111, 203, 303, 306}, {112, 113, 114, 204, 205}};
  public  static Vector drops = new Vector<>();
  private boolean pickupFlying = false;
  private int     pickupX;
  private int     pickupY;
  private int[]   pickupStep = new int[2];
  private int[]   pickupDistance = new int[2];
  public  static Vector floatingTexts = new Vector<>();
  private static int floatingY;
  public  static boolean controlEnabled = true;
  public  static boolean edgeScroll = false;
  private static boolean actionRunning = false;
  public  static boolean dashing = false;
  public  Vector  collisionList = new Vector<>();
  private static int dashDistance = 52;
  private static int dashStartY;
  public  static int jumpProgress = 0;
  public  static int jumpState = 0;
  public  static int trailCount = 0;
  public  static int trailIndex = 0;
  public  short[] trailX = new short[50];
  public  short[] trailY = new short[50];
  private boolean loadPending = false;
  private boolean messageArmed = false;
  public  RecordStore recordStore;
  public  static short[] startingItems = {24, 101, 1, 25, 201, 1};
  public  static short[] skillLevels = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
  public  static int spawnMap;
  public  static int spawnX;
  public  static int spawnY;
  public  static int savedAltStance;
  public  int     savedQuestFlag;
  public  int     savedGold;
  public  int     savedPlayTime;
  public  int[]   savedStats = new int[4];
  public  int     savedExp;
  public  int     savedScriptId;
  public  String  savedPlaceName;
  public  static int[] skillKeys = {-1, -1};
  public  int[]   savedLevels = {-1, -1};
  private static int transitionType;
  private static int bandWidth;
  private static int bandCount;
  private static int revealWidth;
  private static int bandHeight;
  private static int revealHeight;
  private static int widthStep;
  private static int heightStep;
  private static int targetWidth;
  private static int targetHeight;
  private static boolean forwardPass = true;
  private static boolean transitionActive = false;
  public  String  loadingText = "LOADING...";
  public  String  brandName = "BLUEHARBOR";
  public  static final Font defaultFont = Font.getDefaultFont();
  public  static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public  static final int fontHeight;
  public  static final int charWidth;
  private static int textScroll;
  public  static boolean dialogVisible;
  public  static char[] textChars;
  public  static boolean messageOpen;
  public  static boolean scriptBusy;
  public  static int messageKind;
  public  static char[] messageChars;
  private static int pageEnd;
  private static int pageStart;
  private int[]   revealState = new int[3];
  public  static boolean textReady;
  public  static Vector dialogLines;
  private static int dialogWidth;
  public  boolean canContinue = false;
  private static int[] animState;
  private static String[] prologue;
  private static int[] loadState;
  public  int     bannerGlow = 0;
  public  boolean glowRising = true;
  public  static short[][] fontLabels;
  public  static int overlapCount;
  public  static int[] overlapIds;
  public  int     slideTolerance = 10;
  public  static int tileLeft;
  public  static int offsetLeft;
  public  static int tileTop;
  public  static int offsetTop;
  public  static int tileBottom;
  public  static int offsetBottom;
  public  static int tileRight;
  public  static int offsetRight;
  public  static byte[] leadBox;
  public  static byte[] soundFlags;
  public  static Meter boxAMin;
  public  static Meter boxAMax;
  public  static Meter boxBMin;
  public  static Meter boxBMax;
  public  static Meter stepPoint;
  public  int     moverX;
  public  int     moverY;
  public  int     otherX;
  public  int     otherY;
  public  int     halfWidthA;
  public  int     halfHeightA;
  public  int     halfWidthB;
  public  int     halfHeightB;
  public  int     centerAX;
  public  int     centerAY;
  public  int     centerBX;
  public  int     centerBY;
  public  int     distX;
  public  int     distY;
  public  int     halfWidthSum;
  public  int     halfHeightSum;

  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // Text layout uses the small font's line height, not the default font's.
    fontHeight = smallFont.getHeight();
    // The character width is measured once on a single fixed wide glyph and reused for all text.
    charWidth = smallFont.charWidth('\u6211');
    textScroll = 0;
    dialogVisible = false;
    messageOpen = false;
    scriptBusy = false;
    pageEnd = 0;
    pageStart = 0;
    textReady = false;
    dialogLines = new Vector<>();
    dialogWidth = 0;
    animState = new int[5];
    loadState = new int[4];
    leadBox = new byte[4];
    soundFlags = new byte[4];
    boxAMin = new Meter(0, 0);
    boxAMax = new Meter(0, 0);
    boxBMin = new Meter(0, 0);
    boxBMax = new Meter(0, 0);
    stepPoint = new Meter(0, 0);
  }

  public  GameCanvas() {
    this.setFullScreenMode(true);
    new Actions(this);
  }

  public  final void run() {
    while (running) {
      if (appHidden) {
        Thread.yield();
        continue;
      }
      // Each frame is given a 50 ms budget, measured before painting, so the painting time is part
      // of the 50 ms and not added to it.
      long deadline = System.currentTimeMillis() + 50L;

      this.repaint();
      this.serviceRepaints();

      // This is a busy wait that yields to other threads until the deadline. It never sleeps, so a
      // frame that overruns its budget is not made up later.
      while (System.currentTimeMillis() < deadline) {
        Thread.yield();
      }
      // The tick advances only for frames that were actually painted. While appHidden is set, the
      // loop continues before this point, so currentTime holds still.
      currentTime += 1L;

      // Scene 18 is shown for one painted frame plus a fixed 2 s hold, then control moves to scene
      // 0. Because this check runs after the paint, scene 18 is always drawn at least once.
      if (currentScene == 18) {
        sleepMillis(2000);
        setScene(0);
      }
    }
    // This is reached only after stopRunning() clears the flag. The MIDlet is destroyed from this
    // thread, after the last frame.
    Midlet.instance.destroyApp(true);
    Midlet.instance = null;
  }

  private static void sleepMillis(int millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e1) {}
  }

  private static void stopRunning() {
    running = false;
  }

  /**
   * Every scene change resets menuCursor to 0. A caller that needs a different cursor value must
   * assign it after calling setScene, or the value is lost.
   */
  public static void setScene(int scene) {
    currentScene = scene;
    menuCursor = 0;
  }

  public  final void paint(Graphics graphics) {
    screenGraphics = graphics;
    updateKeys();
    // Several cases call setScene, which changes currentScene. drawSceneOverlay below reads the new
    // value, so the overlay for the next scene may be drawn in the same frame.
    switch (currentScene) {
      case 0:
        drawLogo(screenGraphics);
        // The settings record is loaded before the intro starts and before music 0 is requested.
        // This lets the saved sound setting take effect first.
        loadRecordStore("keyValue_HYTX");
        loadTitleAssets();
        setScene(5);
        playMusic(0);
        break;

      case 1:
        // Scenes 1 and 2 only forward: 1 goes to 2, and 2 goes to 3. Each step costs one frame.
        setScene(2);
        break;

      case 2:
        setScene(3);
        break;

      case 3:
        drawTitleMenu(screenGraphics);
        handleStartMenuInput();
        clearKeys();
        break;

      case 4:
        // The order of the branches sets priority. A pending screen comes first, then an action
        // menu, then the Yes/No prompt, and only then normal play. Only one of these is handled per
        // frame.
        if (gameMenuOpen) {
          drawScreen(screenGraphics);
        }
        else if (shopMode > -1) {
          drawShop(screenGraphics);
        }
        else if (confirmPrompt > -1) {
          drawConfirmPrompt(screenGraphics);
        }
        else {
          handleMessageInput();
          paintPlay(screenGraphics);
          if (!scriptBusy) {
            playInput();
          }
          drawMessage(screenGraphics);
          // The currentScene check guards against an earlier call in this frame having already left
          // scene 4.
          if (!dashing && (player.shouldOpenStatus() || player.shouldOpenMap()) && currentScene == 4) {
            if (player.shouldOpenStatus()) {
              setScene(10);
            }
            else {
              setScene(14);
            }
            // Movement, target and state are frozen before the status or map scene opens. The
            // state is saved in savedState so it can be restored on return.
            resetSkill();
            // For example, 2 pending level-ups store 6 points.
            statPoints[3] = player.pendingLevelUps * 3;
            player.stopMoving();
            player.clearTarget();
            actionState = 0;
            menuCursor = 0;
            player.savedState = player.state;
            setAnimation();
            edgeScroll = false;
            // A mounted player is shown dismounted, using the selected slot's template, while the
            // menu is open.
            if (player.mounted) {
              player.setAction(Sprite.sprites[heroSpriteIndex], 23, true);
              player.setFrame(0);
              player.mount.visible = false;
            }
            // This early return skips the dialog box, the scene overlay and the transition for
            // this frame.
            return;
          }
          if (pendingShop > -1) {
            // pendingShop is cleared only after openShop runs, so a shop is opened once per
            // request.
            openShop(pendingShop);
            pendingShop = -1;
          }
          if (deathPrompt) {
            paintPrompt(screenGraphics);
          }
        }
        if (dialogVisible) {
          drawDialog(screenGraphics);
        }
        break;

      case 5:
        drawIntro(screenGraphics);
        introInput();
        clearKeys();
        break;

      case 7:
        paintReset(screenGraphics);
        break;

      case 8:
        drawPrologue(screenGraphics);
        prologueInput();
        updateNewGame();
        clearKeys();
        break;

      case 9:
        handleMessageInput();
        paintScriptWait(graphics);
        drawMessage(screenGraphics);
        if (dialogVisible) {
          drawDialog(screenGraphics);
        }
        break;

      case 10:
        handleStatInput();
        clearKeys();
        paintStatAllocation(screenGraphics);
        break;

      case 11:
        drawSubScreen(graphics, menuItems[2]);
        handleOptionInput();
        clearKeys();
        break;

      case 12:
        drawSubScreen(graphics, menuItems[1]);
        loadSavedGame();
        // loadState[3] equal to 0 marks a finished load. Until then, this scene repaints each
        // frame and keeps the progress box on screen.
        if (loadState[3] == 0) {
          islandSelectInput();
          clearKeys();
        }
        break;

      case 13:
        drawSubScreen(graphics, menuItems[2]);
        keySettingInput();
        clearKeys();
        break;

      case 14:
        paintPlayerAnimation(screenGraphics);
        if (dialogVisible) {
          drawDialog(screenGraphics);
        }
        break;

      case 15:
        drawSubScreen(graphics, menuItems[3]);
        pagedHelpInput();
        clearKeys();
        break;

      case 16:
        drawSubScreen(graphics, menuItems[4]);
        creditsInput();
        clearKeys();
        break;

      case 17:
        drawEndingScroll(screenGraphics);
        break;

      case 18:
        loadLogo();
        drawLogo(screenGraphics);
        break;

      default:
        break;
    }
    // Soft-key icons are drawn last, so they sit on top of everything the scene drew.
    drawSceneOverlay(screenGraphics);

    // While the transition is active, each frame also sleeps 50 ms. Together with the loop's 50 ms
    // budget, this gives about 100 ms per frame.
    if (transitionActive) {
      paintTransition(screenGraphics);
      sleepMillis(50);
    }

  }

  private void drawSceneOverlay(Graphics graphics) {
    switch (currentScene) {
      case 3:
        drawCommandIcon(graphics, 0, 0);
        return;

      // This case breaks instead of returning. The switch ends either way, so the result is the
      // same.
      case 8:
        drawCommandIcon(graphics, 2, 1);
        break;

      case 11:
      case 12:
      case 13:
        drawCommandIcon(graphics, 0, 0);
        drawCommandIcon(graphics, 1, 1);
        return;

      case 15:
      case 16:
        drawCommandIcon(graphics, 1, 1);
        return;

      case 19:
        drawCommandIcon(graphics, 0, 0);
        drawCommandIcon(graphics, 1, 1);
        return;

      default:
        break;
    }
  }

  /** Draws one 10x9 soft-key icon from the command strip, at the left (row 0) or right bottom corner. */
  private static void drawCommandIcon(Graphics graphics, int col, int row) {
    if (commandImage == null) {
      commandImage = loadImage("/command.png");
    }
    int iconX;
    if (row == 0) {
      iconX = 5;
    }
    else {
      iconX = 161;
    }
    // Column col is taken from x = col * 10 of the strip. For example, col 2 reads pixels 20 to
    // 29. Row 0 draws at x 5 and any other row draws at x 161, both at y 191.
    SpriteData.drawRegion(graphics, commandImage, col * 10, 0, 10, 9, 0, iconX, 191);
  }

  private static String[] deathMessages() {
    return new String[] {"You are dead", "You lost some EXP", "press any key"};
  }

  private static String[] prologueLines() {
    return new String[] {
      "100 years ago, Goddess",
      "sealed Construction",
      "Devil and then put",
      "her own soul in",
      "crystal ball, waiting",
      "and praying for a",
      "great warrior to",
      "save the world.",
      "Humans built statuary",
      "in Saint Temple to",
      "protect her soul.",
      "Through the century,",
      "the world becomes a",
      "peaceful place again",
      "while the royal",
      "knighthood protects",
      "the Saint Temple day",
      "and night. However,",
      "the devil himself is",
      "not resting in seal",
      "but rather saving up",
      "his energy for the",
      "day he will be freed.",
      "The devil is about",
      "to break through the",
      "seal and the world",
      "will turn dark again.",
      "To save the world,",
      "the Goddess has to",
      "be reincarnated. But",
      "who will waken the",
      "crystal ball and",
      "prevent such horrible",
      "disaster from",
      "happening? Would he",
      "find the reincarnated",
      "Goddess and seal the",
      "devil again?"
    };
  }

  private static String[][] guideLines() {
    return new String[][] {
      {"<GUIDE>", "Navigation key or", "key 2, 4, 6, 8:", "direction control", "Confirm key or key 5:"},
      {"select, talk, attack,", "open chest, etc.", "Key 1, 3: Magic hot key", "Key 7, 9: potion hot key", "Key 0: lock target"},
      {"# Key: pick up item", "* Key: check task hint"}
    };
  }

  private static String openingText() {
    return "Meanwhile, in Canmore City near the Basilica...";
  }

  private static String randomTip() {
    String[] lines = {
      "You can set hot key in magic menu.",
      "Physic attack and magic attack both can do a critical hit.",
      "Constitution affects your HP and attack damage.",
      "Agility affects your defense, critical hit, hit rate and dodge.",
      "Mentality affects your MP and magic damage.",
      "Magic skill can be upgraded even to multi-attack.",
      "Potions can be set Hot Key in Item Menu.",
      "Attacking enemies or injured can increase the force charge value; double click Key 5 to do an forcing attack at full value.",
      "Do not ignore the detailed instructions on the specialization of weapon and armor.",
      "If killed by enemy, you will be reborn in city.",
      "The same type of potions can be regrouped together in Item Menu, which saves space in your backpack.",
      "Through the game, except performing the main quest, you can choose branch quests with great bonuses.",
      "After each upgrade, 3 property points will be awarded and can be freely distributed.",
      "The chest will randomly appear in every room.",
      "Proceed to an upgrade in some simple scenes when you encounter a great monster.",
      "The monster will become increasingly stronger in the same scene as the game progresses.",
      "There will be a sign at the door of the weapon shop, item shop and inn; it will be convenient for you to remember it.",
      "Stay over night at an inn to recover fully.",
      "Do not forget to save the game in town as it cannot be saved in battle area.",
      "Press # key in the Item Menu to drop selected item.",
      "The * key is set as the default key to check the current quest brief.",
      "The # key is set as the default key to pick up item on the ground."
    };
    // The bounds given are the first and last index of the tips array.
    return lines[randomInRange(0, lines.length - 1)];
  }

  private static String[] creditLines() {
    return new String[] {
      "<GAME DESIGNER>", "TOM HARLOW",
      "<GRAPHIC ARTISTS>", "SKYLARK, ANNA PIKE",
      "<MAIN PROGRAMMER>", "PETER VANCE",
      "<PROGRAMMER>", "MARK ELLIS",
      "<MUSIC DESIGNER>", "SKYLARK",
      "<QUALITY ASSURANCE>", "RITA COLE, DAN MORROW",
      "<SCRIPT PROVIDER>", "EVA LANE",
      "<PRODUCT MANAGER>", "OWEN STRAND",
      "<INFO & SUPPORT>", "www.gamestudio.example"
    };
  }

  private static String[] endingLines() {
    return new String[] {
      "Finally Forist Land",
      "and Farl Land got",
      "rid of devil's",
      "invading, and all",
      "returned peace",
      "again. Humans in",
      "world works hard",
      "for common dream.",
      "What we gain is",
      "the advance",
      "against devil..."
    };
  }

  /**
   * Movement is allowed only outside a pending screen, outside the death prompt (deathPrompt), and
   * not during the game-over scene 7.
   */
  public  static boolean isFreeToMove() {
    if (!gameMenuOpen && !deathPrompt && currentScene != 7) {
      return true;
    }
    return false;
  }

  private  void handleSceneKeys() {
    switch (currentScene) {
      case 4:
        if (gameMenuOpen) {
          updateKeys();
          menuInput();
          clearKeys();
          return;
        }

        if (deathPrompt) {
          updateKeys();
          // While the death prompt is up, any key leaves it. Control is locked before the scene
          // moves to 7, so no input reaches the player during game over.
          if (anyPressed()) {

            deathPrompt = false;
            edgeScroll = false;
            controlEnabled = false;
            respawnPending = true;
            // Dying costs experience, but never below the current level's minimum.
            player.exp -= player.expToNextLevel() / 3;
            // The clamp keeps the player at the current level. Dying can lower experience, but it
            // never takes a level away.
            if (player.exp < player.expForLevel(player.level)) {
              player.exp = player.expForLevel(player.level);
            }
            setScene(7);
          }
          clearKeys();
          return;
        }
        if (shopMode > -1) {
          updateKeys();
          handleShopInput();
          return;
        }
        if (confirmPrompt > -1) {
          updateKeys();
          confirmInput();
          return;
        }
        break;

      case 6:
        updateKeys();
        break;

      default:
        break;
    }
  }

  private void introInput() {
    // This needs both a key press and canContinue, so a key pressed before loading has finished is
    // ignored.
    if (anyPressed() && canContinue) {
      createMenuImage();
      setScene(3);
      titleSprite.setAction(2, true);
      resetAnimState();

      loadRecordStore("LOADER_HYTX");
      // If either cursor value was read back from the loader record, the title cursor starts on
      // LOAD instead of START.
      if (savedLevels[0] != -1 || savedLevels[1] != -1) {
        menuCursor = 1;
      }
    }
  }

  private void handleStartMenuInput() {
    if (transitionActive) {
      return;
    }

    // Left and right presses are consumed here and do nothing, so they cannot fall through to the
    // up, down or confirm checks.
    if (isPressed(4112)) {
      return;
    }
    if (isPressed(8256)) {
      return;
    }
    if (isPressed(16388)) { //up

      // The cursor wraps over indexes 0 to 5, one for each entry in menuItems.
      menuCursor--;
      if (menuCursor < 0) {
        menuCursor = 5;
        return;
      }
    }
    else if (isPressed(33024)) { //down

      menuCursor++;
      if (menuCursor > 5) {
        menuCursor = 0;
        return;
      }
    }
    else if (isPressed(131072) || isPressed(65568)) { //ok

      // Each case runs setScene first and then overrides the cursor, because setScene resets
      // menuCursor to 0.
      switch (menuCursor) {
        case 0:
          resetPrologue();
          setScene(8);
          return;
        case 1:
          selIndex = 0;
          setScene(12);
          resetAnimState();
          return;
        case 2:
          setScene(11);
          resetAnimState();
          setupBar(164, 68, 1, 100, 5, 12);
          // A menuCursor of -1 marks the options list as active. Any other value means a
          // confirmation is showing (see handleOptionInput).
          menuCursor = -1;
          selIndex = 0;
          return;
        case 3:
          setScene(15);
          resetAnimState();
          menuCursor = 0;
          // The number of guide pages is stored for the help scene.
          selIndex = guideLines().length;
          return;
        case 4:
          setScene(16);
          resetAnimState();
          menuCursor = 0;
          return;
        case 5:
          // This only clears the loop flag. The app is destroyed when run() leaves its loop.
          stopRunning();
          break;
        default:
          break;
      }
    }
  }

  private void handleOptionInput() {
    // When menuCursor is -1, the option list takes input and selIndex (0 to 2) picks the row.
    // Otherwise the confirmation for row 2 is showing.
    if (menuCursor == -1) {

      if (isPressed(4112)) { //left

        if (selIndex == 0) {
          // Toggling sound is saved right away, so the choice survives even if the menu is not
          // confirmed.
          soundOn = !soundOn;
          saveRecord("keyValue_HYTX");
          if (!soundOn) {
            stopMusic();
            return;
          }
          // Turning sound back on resumes the last requested track, not the title track.
          playMusic(musicId);
          return;
        }
      }
      else if (isPressed(8256)) { //right
        if (selIndex == 0) {
          soundOn = !soundOn;
          saveRecord("keyValue_HYTX");
          if (!soundOn) {
            stopMusic();
            return;
          }
          playMusic(musicId);
          return;
        }
      }
      else if (isPressed(16388)) { //up
        selIndex--;
        if (selIndex < 0) {
          // The rows wrap over 0 to 2.
          selIndex = 2;
          return;
        }
      }
      else if (isPressed(33024)) { //down
        selIndex++;
        if (selIndex > 2) {
          selIndex = 0;
          return;
        }
      }
      else if (isPressed(131072) || isPressed(65568)) { //ok
        if (selIndex == 1) {
          // Moving to scene 13 starts with its first row and list mode, which is why both are set
          // after setScene.
          selIndex = 0;
          setScene(13);
          menuCursor = -1;
          return;
        }
        if (selIndex == 2) {
          // Setting any value other than -1 switches this method into its confirmation branch.
          menuCursor = 2;
          return;
        }
        if (selIndex == 0) {
          soundOn = !soundOn;
          saveRecord("keyValue_HYTX");
          if (!soundOn) {
            stopMusic();
            return;
          }
          playMusic(musicId);
          return;
        }
      }
      else if (isPressed(262144)) { //cancel
        menuCursor = 0;
        selIndex = 0;
        setScene(3);
        return;
      }
    }
    else {
      if (isPressed(131072) || isPressed(65568)) { //ok

        // The game is saved before the settings record, so both are stored when the confirmation
        // is accepted.
        resetKeyStates();
        saveRecord("keyValue_HYTX");
        menuCursor = -1;
        return;
      }
      else if (isPressed(262144)) { //cancel
        // Cancelling only closes the confirmation. The option list stays open with the same row
        // selected.
        menuCursor = -1;
      }
    }
  }

    private void handleShopInput() {
        if (shopMode == shopPrompt) {
            if (isPressed(16388)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = shopChoiceCount - 1;
                    return;
                }
            } else if (isPressed(33024)) {
                menuCursor++;
                if (menuCursor > shopChoiceCount - 1) {
                    menuCursor = 0;
                    return;
                }
            } else if (!isPressed(131072) && !isPressed(65568)) {
                if (isPressed(262144)) {
                    inSubMenu = false;
                    shopMode = -1;
                    menuCursor = 0;
                    selIndex = -1;
                    clearInventory();
                    return;
                }
            } else {
                // Buy
                if (menuCursor == 0) {
                    inSubMenu = true;
                    selIndex = 0;
                    shopMode = 1;
                    animStep = 0;
                    return;
                }
                // Sell
                if (menuCursor == 1) {
                    inSubMenu = false;
                    selIndex = -1;
                    menuCursor = 2;
                    shopMode = 2;
                    animStep = 0;
                    return;
                }
            }
        } else if (!inSubMenu) {
            if (isPressed(4112)) {
                selIndex = -1;
                // Left or right outside the grid flips between the two sell pages, cursor 2 and
                // cursor 3, and clears the slot.
                menuCursor = menuCursor == 2 ? 3 : 2;
                return;
            }
            if (isPressed(8256)) {
                selIndex = -1;
                menuCursor = menuCursor == 2 ? 3 : 2;
                return;
            }
            if (isPressed(33024)) {
                inSubMenu = true;
                selIndex = 0;
                blinkTimer = 0;
                return;
            }
            if (isPressed(262144) || isPressed(1)) {
                shopMode = shopPrompt;
                menuCursor = 0;
                return;
            }
        } else {
            switch (shopMode) {
                case 1:
                    if (actionState == 0) {
                        if (!isPressed(131072) && !isPressed(65568)) {
                            if (isPressed(2048)) {
                                if (shopGoods[selIndex] != null) {
                                    actionState = 2;
                                    animStep = 0;
                                    wrapText(shopGoods[selIndex].description, 104);
                                    return;
                                }
                                break;
                            }
                            if (!isPressed(1) && !isPressed(262144)) {
                                if (isPressed(4112)) {
                                    // The buy grid is 4 columns by 2 rows, holding the 8
                                    // shopGoods. Left and right wrap within a row, and up and down
                                    // toggle between the two rows.
                                    if (selIndex % 4 == 0) {
                                        selIndex += 3;
                                        return;
                                    }
                                    selIndex--;
                                    return;
                                }
                                if (isPressed(8256)) {
                                    if (selIndex % 4 == 3) {
                                        selIndex -= 3;
                                        return;
                                    }
                                    selIndex++;
                                    return;
                                }
                                if (isPressed(33024)) {
                                    if (selIndex / 4 == 1) {
                                        selIndex -= 4;
                                        return;
                                    }
                                    selIndex += 4;
                                    return;
                                }
                                if (isPressed(16388)) {
                                    if (selIndex / 4 == 0) {
                                        selIndex += 4;
                                        return;
                                    }
                                    selIndex -= 4;
                                    return;
                                }
                                break;
                            }
                            shopMode = shopPrompt;
                            menuCursor = 0;
                            textScroll = 0;
                            return;
                        }
                        if (shopGoods[selIndex] != null) {
                            selectedIndex = selIndex;
                            dragging = true;
                            actionState = 10;
                            return;
                        }
                        break;
                    }
                    if (isPressed(4112)) {
                        if (actionState == 10) {
                            purchaseCount--;
                            if (purchaseCount < 1) {
                                purchaseCount = 1;
                            }
                        }
                    } else if (isPressed(8256)) {
                        if (actionState == 10) {
                            purchaseCount++;
                            // Item types 1 and 2 can only be bought one at a time. All other types
                            // are capped at 9 per purchase.
                            if (shopGoods[selectedIndex].type != 1 && shopGoods[selectedIndex].type != 2) {
                                if (purchaseCount > 9) {
                                    purchaseCount = 9;
                                }
                            } else {
                                purchaseCount = 1;
                            }
                        }
                    } else if (!isPressed(131072) && !isPressed(65568)) {
                        if (isPressed(262144) || isPressed(1)) {
                            purchaseCount = 1;
                            dragging = false;
                            selectedIndex = -1;
                            actionState = 0;
                        }
                    } else if (actionState == 10) {
                        int cost;
                        // Cost is unit price times quantity. If it is more than the player's gold,
                        // a message is shown and nothing is bought. Gold is only spent after
                        // addItem succeeds, so a full inventory costs nothing.
                        if ((cost = shopGoods[selectedIndex].price * purchaseCount) > player.gold) {
                            setDialogText(messages[12]);
                        } else if (player.addItem(shopGoods[selectedIndex].type, shopGoods[selectedIndex].id, purchaseCount)) {
                            if (cost > 0) {
                                player.spendGold(cost);
                            }
                        } else {
                            setDialogText(messages[11]);
                        }
                        purchaseCount = 1;
                        dragging = false;
                        selectedIndex = -1;
                        actionState = 0;
                    }
                    if (actionState == 2) {
                        if (isPressed(33024)) {
                            // Descriptions scroll in 20-pixel steps, and only once the laid-out
                            // text is at least 109 pixels tall. Scrolling stops once textScroll
                            // reaches the text height minus 97. For example, 7 lines give 140
                            // pixels, so the text scrolls while textScroll is below 43, which
                            // allows three steps (0, 20, 40, 60).
                            if (lineCount * 20 >= 109 && textScroll < lineCount * 20 - 97) {
                                textScroll += 20;
                                return;
                            }
                            break;
                        }
                        if (isPressed(16388) && textScroll > 0) {
                            textScroll -= 20;
                            return;
                        }
                    }
                    break;
                case 2:
                    if (actionState == 0) {
                        if (!isPressed(131072) && !isPressed(65568)) {
                            if (isPressed(2048)) {
                                // The sell grid has two pages of 12 inventory slots; cursor 2
                                // shows slots 0 to 11 and cursor 3 shows 12 to 23, so the page
                                // offset of 12 is added only for cursor 3.
                                if (menuCursor == 2 && player.inventory[selIndex] != null || menuCursor == 3 && player.inventory[selIndex + 12] != null) {
                                    actionState = 2;
                                    animStep = 0;
                                    if (menuCursor == 2) {
                                        wrapText(player.inventory[selIndex].description, 104);
                                        return;
                                    }
                                    wrapText(player.inventory[selIndex + 12].description, 104);
                                    return;
                                }
                                break;
                            }
                            if (!isPressed(1) && !isPressed(262144)) {
                                if (isPressed(4112)) {
                                    blinkTimer = 0;
                                    if (selIndex % 4 == 0) {
                                        selIndex += 3;
                                        return;
                                    }
                                    selIndex--;
                                    return;
                                }
                                if (isPressed(8256)) {
                                    blinkTimer = 0;
                                    if (selIndex % 4 == 3) {
                                        selIndex -= 3;
                                        return;
                                    }
                                    selIndex++;
                                    return;
                                }
                                if (isPressed(33024)) {
                                    blinkTimer = 0;
                                    // The sell grid is 4 columns by 3 rows, so moving down from
                                    // the bottom row wraps to the top row by subtracting 8.
                                    if (selIndex / 4 == 2) {
                                        selIndex -= 8;
                                        return;
                                    }
                                    selIndex += 4;
                                    return;
                                }
                                if (isPressed(16388)) {
                                    blinkTimer = 0;
                                    if (selIndex / 4 == 0) {
                                        // Moving up from the top row wraps to the bottom row only
                                        // while an item is selected; otherwise focus leaves the
                                        // grid and goes back to the page tabs.
                                        if (dragging) {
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
                            selIndex = -1;
                            inSubMenu = false;
                            return;
                        }
                        if (menuCursor == 2 && player.inventory[selIndex] != null) {
                            selectedIndex = selIndex;
                            dragging = true;
                            actionState = 9;
                            // dragTarget keeps the absolute inventory index, including the page
                            // offset, while selectedIndex keeps the on-screen grid slot.
                            dragTarget = selIndex;
                            return;
                        }
                        if (menuCursor == 3 && player.inventory[selIndex + 12] != null) {
                            selectedIndex = selIndex;
                            dragging = true;
                            actionState = 9;
                            dragTarget = selIndex + 12;
                            return;
                        }
                        break;
                    }
                    if (!isPressed(131072) && !isPressed(65568)) {
                        if (isPressed(262144) || isPressed(1)) {
                            blinkTimer = 0;
                            dragging = false;
                            selectedIndex = -1;
                            actionState = 0;
                        }
                    } else if (actionState == 9) {
                        // Items sell for a fifth of their price, at least 1 each
                        int fifth;
                        // Example: a price of 23 gives 23 / 5 = 4 per unit, and a count of 3
                        // returns 12 gold. Any price below 5 gives 0, which is raised to 1 per
                        // unit.
                        int total = ((fifth = player.inventory[dragTarget].price / 5) <= 0 ? 1 : fifth) * player.inventory[dragTarget].count;
                        player.addGold(total);
                        // The whole stack is removed, whatever its count.
                        player.inventory[dragTarget] = null;
                        dragging = false;
                        selectedIndex = -1;
                        actionState = 0;
                    }
                    if (actionState == 2) {
                        if (isPressed(33024)) {
                            if (lineCount * 20 >= 109 && textScroll < lineCount * 20 - 97) {
                                textScroll += 20;
                                return;
                            }
                            break;
                        }
                        if (isPressed(16388) && textScroll > 0) {
                            textScroll -= 20;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void paintPlayerAnimation(Graphics graphics) {
        updateCamera();
        drawViewport(cameraX, cameraY);
        Sprite.paintAll(screenGraphics, cameraX, cameraY);
        paintPanel(graphics);
        if (!player.sprite.finished) {
            return;
        }
        // Once the player's animation finishes, the game returns to state 4 unless dialogVisible
        // holds the current screen.
        if (!dialogVisible) {
            setScene(4);
        }
    }

    private void paintStatAllocation(Graphics graphics) {
        updateCamera();
        drawViewport(cameraX, cameraY);
        Sprite.paintAll(screenGraphics, cameraX, cameraY);
        paintPanel(graphics);
        if (!player.sprite.finished) {
            return;
        }
        drawBox(graphics, 48, 57, 80, 90, 5328976);
        drawFrameRowAligned(graphics, 40, 88, 62, 0, 17);
        int pointsShift = 0;
        // A pool of 100 or more has three digits, so it is drawn 5 pixels further left to stay
        // aligned.
        if (statPoints[3] > 99) {
            pointsShift = -5;
        }
        drawFrameRow(graphics, 5, 53, 79, 0);
        drawFrameRow(graphics, 10, 53, 91, 0);
        drawFrameRow(graphics, 6, 53, 103, 0);
        drawFrameRowAligned(graphics, 41, 98, 120, 0, 24);
        drawNumber(graphics, player.getConstitution() + statPoints[0], 75, 79, statPoints[0] > 0 ? 2 : 1, 0);
        drawNumber(graphics, player.getAgility() + statPoints[1], 75, 91, statPoints[1] > 0 ? 2 : 1, 0);
        drawNumber(graphics, player.getMentality() + statPoints[2], 75, 103, statPoints[2] > 0 ? 2 : 1, 0);
        drawNumber(graphics, statPoints[3], 110 + pointsShift, 120, statPoints[3] > 0 ? 2 : 3, 0);
        int rowOffset = 0;
        for (int stat = 0; stat < 3; stat++) {
            int xShift;
            // Values are shifted left by 3 pixels for each extra digit, so they stay
            // right-aligned.
            if (statPoints[stat] > 99) {
                xShift = -6;
            } else if (statPoints[stat] > 9) {
                xShift = -3;
            } else {
                xShift = 0;
            }
            drawNumber(graphics, statPoints[stat], 105 + xShift, 67 + (stat + 1) * 12 + 2, statPoints[3] > 0 ? 2 : 3, 0);
            // The selected row's arrow blinks
            if (menuCursor == stat) {
                blinkTimer++;
                // The arrow shows frame 11 for five frames and frame 13 for four, then the cycle
                // restarts.
                if (blinkTimer > 4) {
                    cursorSprite.paint(graphics, 108, 67 + (stat + 1) * 12 + 2, false, false, cursorSprite.frameAt(13), 0);
                    if (blinkTimer > 8) {
                        blinkTimer = 0;
                    }
                } else {
                    cursorSprite.paint(graphics, 108, 67 + (stat + 1) * 12 + 2, false, false, cursorSprite.frameAt(11), 0);
                }
            } else {
                cursorSprite.paint(graphics, 108, 67 + (stat + 1) * 12 + 2, false, false, cursorSprite.frameAt(11), 0);
            }
        }
        cursorSprite.paint(graphics, 53, 142, false, false, cursorSprite.frameAt(14), 0);
        cursorSprite.paint(graphics, 123, 142, false, false, cursorSprite.frameAt(15), 0);
        if (actionState == 1) {
            int width = charWidth * 8 + 10;
            // The panel is centred horizontally on the 176-pixel-wide screen, with its width based
            // on eight characters.
            drawBox(graphics, 176 - width >> 1, 87, width, 30, 16381889);
            graphics.setColor(0);
            graphics.setFont(smallFont);
            graphics.drawString(messages[13], 88, 92, 17);
        }
    }

    private void handleStatInput() {
        if (!isPressed(131072) && !isPressed(65568)) {
            if (!isPressed(262144) && !isPressed(1)) {
                if (isPressed(16388) && actionState == 0) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 2;
                        return;
                    }
                } else if (isPressed(33024) && actionState == 0) {
                    menuCursor++;
                    if (menuCursor > 2) {
                        menuCursor = 0;
                        return;
                    }
                } else if (isPressed(4112) && actionState == 0) {
                    if (statPoints[menuCursor] > 0) {
                        statPoints[3]++;
                        statPoints[menuCursor]--;
                        return;
                    }
                } else if (isPressed(8256) && actionState == 0 && statPoints[3] > 0) {
                    statPoints[3]--;
                    statPoints[menuCursor]++;
                }
                return;
            }
            if (actionState == 0) {
                // Backing out while editing returns every allocated point to the pool instead of
                // leaving the screen.
                statPoints[3] += statPoints[0] + statPoints[1] + statPoints[2];
                statPoints[0] = 0;
                statPoints[1] = 0;
                statPoints[2] = 0;
                return;
            }
            actionState = 0;
            return;
        }
        // Points can only be confirmed once all of them are spent
        if (statPoints[3] == 0) {
            player.addConstitution(statPoints[0]);
            player.addAgility(statPoints[1]);
            player.addMentality(statPoints[2]);
            // The allocation is cleared after it is applied, so the next visit starts from zero.
            for (int index = 0; index < statPoints.length; index++) {
                statPoints[index] = 0;
            }
            player.updateStats();
            player.refreshState();
            setAnimation();
            setScene(4);
            clearKeys();
            return;
        }
        if (actionState == 0) {
            actionState = 1;
            return;
        }
        actionState = 0;
    }

    public static void addMovingActor(Sprite actor) {
        // The list holds at most three actors; further actors are silently dropped.
        if (movingCount > 2) {
            return;
        }
        movingActors[movingCount] = actor;
        movingCount++;
    }

    private static void removeMovingActor(int index) {
        // Removing from the middle shifts the later entries down, so the occupied entries stay
        // contiguous from index 0.
        if (index < movingCount - 1) {
            movingActors[index] = null;
            System.arraycopy(movingActors, index + 1, movingActors, index, movingCount - index - 1);
            movingActors[movingCount - 1] = null;
            movingCount--;
            return;
        }
        movingActors[index] = null;
        movingCount--;
    }

    private void paintScriptWait(Graphics graphics) {
        updateCamera();
        drawViewport(cameraX, cameraY);
        Sprite.paintAll(screenGraphics, cameraX, cameraY);
        paintPanel(graphics);
        switch (waitType) {
            case 1:
                {
                    int targetX = clamp(cameraTargetX, minCameraX, maxCameraX);
                    int targetY = clamp(cameraTargetY, minCameraY, maxCameraY);
                    if (cameraX == targetX && cameraY == targetY) {
                        waitDone = true;
                    }
                    break;
                }
            case 2:
                // removeMovingActor shifts the later entries down, so after a removal the loop
                // skips the actor that moved into this index until the next frame. The actor that
                // just arrived is still stepped once below, which is harmless because it is
                // already at its target.
                for (int index = 0; index < movingCount; index++) {
                    Sprite actor;
                    if ((actor = movingActors[index]).moveTarget[0] == actor.x && actor.moveTarget[1] == actor.y) {
                        // Only a target whose fourth value is 1 ends the wait. Other actors just
                        // leave the list when they arrive.
                        if (actor.moveTarget[3] == 1) {
                            waitDone = true;
                        }
                        removeMovingActor(index);
                        if (actor.equals(player.sprite)) {
                            player.setPosition(actor.x, actor.y);
                            controlEnabled = false;
                            setAnimation();
                        } else if (actor.owner != null) {
                            actor.setAction(4 + actor.owner.facing, true);
                        }
                    }
                    // Step toward the target by at most the actor's speed
                    actor.x = clamp(actor.moveTarget[0], actor.x - actor.moveTarget[2], actor.x + actor.moveTarget[2]);
                    actor.y = clamp(actor.moveTarget[1], actor.y - actor.moveTarget[2], actor.y + actor.moveTarget[2]);
                }
                break;
            case 4:
                {
                    if (Sprite.sprites[waitSprite].finished) {
                        waitDone = true;
                    }
                    break;
                }
            default:
                break;
        }
        waitTimer++;
        // The wait ends only when the condition is met and more than waitDelay frames have
        // passed. After that the script engine resumes, if it is active.
        if (waitTimer > waitDelay && waitDone) {
            waitTimer = 0;
            waitType = -1;
            if (Actions.isActive()) {
                Actions.advance();
                Actions.run();
            }
        }
    }

    private void paintPlay(Graphics graphics) {
        if (!transitionActive) {
            if (effectPhase < 0) {
                updateGame();
            } else {
                fillScreen(graphics, 0);
                int shakeX = randomInRange(-2, 2);
                int shakeY = randomInRange(-2, 2);
                if (effectPhase == 2) {
                    graphics.translate(shakeX, shakeY);
                }
                graphics.setColor(16777215);
                // The ellipse is twice as wide as it is tall and is centred on the 176 by 205
                // screen; the extra minus one shifts it left by a pixel. It grows by 2 each frame
                // until it is more than 20 tall. In mode 2 it then shrinks by 5 down to 0.
                graphics.fillArc((176 - ovalState[0] * 2 >> 1) - 1, 205 - ovalState[0] >> 1, ovalState[0] * 2, ovalState[0], 0, 360);
                if (ovalState[1] == 0) {
                    ovalState[0] += 2;
                    if (ovalState[0] > 20) {
                        ovalState[1] = 1;
                    }
                } else if (ovalState[1] == 1 && effectPhase == 2) {
                    ovalState[0] -= 5;
                    if (ovalState[0] < 0) {
                        ovalState[0] = 0;
                    }
                }
                updateCamera();
                drawSprites(graphics, cameraX, cameraY);
                // The shake offset is undone so that the overlays drawn afterwards are not
                // shifted.
                if (effectPhase == 2) {
                    graphics.translate(-shakeX, -shakeY);
                }
            }
            drawSkill(graphics);
            paintPanel(graphics);
            drawMessages(graphics);
            drawPickupFlight(graphics);
            return;
        }
        updateCamera();
        drawViewport(cameraX, cameraY);
        Sprite.paintAll(screenGraphics, cameraX, cameraY);
        drawEntities();
        loadPending = true;
    }

    private static void fillScreen(Graphics graphics, int color) {
        SpriteData.resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 205);
    }

    private static void fillArea(Graphics graphics, int x, int y, int width, int height, int color) {
        SpriteData.resetClip(graphics);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private void resetScene() {
        releaseCollisions();
        revealState[0] = 0;
        revealState[1] = 0;
        messageChars = null;
        pageEnd = 0;
        pageStart = 0;
        messageOpen = false;
        scriptBusy = false;
        edgeScroll = false;
        Actions.begin(player.scriptId, true);
        Actions.jumpTo(player.scriptId);
        Actions.start();
        startTransition(false);
        restartScene();
        respawnPending = false;
        player.refreshState();
    }

    /** The hero comes back from death with full health and mana, and with its movement state cleared. */
    private void restartScene() {
        player.hp = player.maxHp();
        player.mp = player.maxMp();
        resetState();
    }

    private void paintReset(Graphics graphics) {
        updateCamera();
        drawViewport(cameraX, cameraY);
        Sprite.paintAll(graphics, cameraX, cameraY);
        if (respawnPending) {
            resetScene();
        }
    }

    private void paintPrompt(Graphics graphics) {
        int width = charWidth * 10 + 10;
        int height = 20 * deathMessages().length + 10;
        int x = 176 - width >> 1;
        int y = 205 - height >> 1;
        drawBox(graphics, x, y, width, height, 5328976);
        SpriteData.resetClip(graphics);
        graphics.setFont(smallFont);
        graphics.setColor(16777215);
        for (int line = 0; line < deathMessages().length; line++) {
            graphics.drawString(deathMessages()[line], 88, y + 5 + line * 22, 17);
        }
    }

    private static void loadLogo() {
        logoImage = loadImage("/logo.png");
    }

    private void prepareNewGame() {
        // The start lists are rebuilt as new arrays, so changes made during a previous game do not
        // carry into a new one.
        startingItems = new short[]{24, 101, 1, 25, 201, 1};
        skillLevels = new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        skillKeys = new int[]{-1, -1};
        initPlayer();
        player.reset();
        Actions.load("/sc.hy");
        startTransition(false);
    }

    private void initNewGame() {
        releaseBackBuffers();
        loadAllImages();
        startNewGame();
        playMusic(6);
    }

    public static void markReady() {
        loadState[3] = 2;
    }

    private void updateNewGame() {
        // Both start paths do nothing until markReady sets the fourth load status to 2, so they
        // can be called every frame until loading is done.
        if (loadState[3] == 2) {
            initNewGame();
            loadItems(startingItems, player.inventory, 0);
            player.updateStats();
            player.refreshState();
            player.applyEquipment();
            setScene(4);
            startTransition(true);
        }
    }

    private void loadSavedGame() {
        if (loadState[3] == 2) {
            releaseBackBuffers();
            messageOpen = false;
            scriptBusy = false;
            loadAllImages();
            loadItems(startingItems, player.inventory, 0);
            // Inventory slots 26 and 27 hold the saved equipment, so they are put back into
            // equipment slots 0 and 1.
            if (player.inventory[26] != null) {
                player.hotItems[0] = player.inventory[26];
            }
            if (player.inventory[27] != null) {
                player.hotItems[1] = player.inventory[27];
            }
            player.gold = savedGold;
            player.playTime = savedPlayTime;
            player.questFlag = savedQuestFlag != 0;
            player.level = savedStats[0];
            player.setStats(savedStats[1], savedStats[2], savedStats[3]);
            player.exp = savedExp;
            player.scriptId = savedScriptId;
            player.updateStats();
            player.applyEquipment();
            player.altStance = savedAltStance != 0;
            player.name = savedPlaceName;
            // The saved name is cleared after it is copied, so it is not reused by a later load.
            savedPlaceName = null;
            // The map id goes into script register 6 before loadMap runs, so map scripts read the
            // loaded map.
            Actions.registers[6] = (byte) spawnMap;
            setScene(4);
            playMusic(musicId);
            loadLevel(spawnMap, spawnX, spawnY);
            runPlayerScript();
        }
    }

    public static void giveItem(Item item) {
        // Target 0 adds the item to the player and target 1 fills the shop slot. Any other target
        // drops the item.
        if (itemTarget == 0) {
            player.addItem(item);
            return;
        }
        if (itemTarget == 1) {
            shopGoods[itemSlot] = item;
        }
    }

    private static void loadItems(short[] data, Item[] items, int target) {
        itemTarget = target;
        int length = data.length;
        Actions.begin(player.itemScriptId, true);
        // The data is read in groups of three: item index, code and count. The code's hundreds
        // digit goes into register 16 as the group, and its remaining two digits go into register
        // 8. For example, 201 gives group 2 and value 1. Group 0 skips the item.
        for (int offset = 0; offset < length; offset += 3) {
            player.currentItemIndex = itemSlot = data[offset];
            byte group = Actions.registers[16] = (byte) (data[offset + 1] / 100);
            Actions.registers[8] = (byte) (data[offset + 1] % 100);
            if (group != 0) {
                Actions.jumpTo(player.itemScriptId);
                Actions.run();
                // The count is set after the script runs, which assumes the script put an item at
                // this index through giveItem.
                items[itemSlot].count = (byte) data[offset + 2];
            }
        }
        Actions.end(player.itemScriptId);
    }

    public final void hideNotify() {
        // The hidden flag is set after pausing, and cleared in showNotify only after the music has
        // restarted.
        stopMusic();
        appHidden = true;
    }

    public final void showNotify() {
        playMusic(musicId);
        appHidden = false;
        clearKeys();
    }

    // Keys that went down since the previous update
    private static void updateKeys() {
        // keysPressed keeps only bits that are held now but were not held at the previous update,
        // so a key held across frames reports a press once. Handlers that test isPressed see each
        // press for exactly one update.
        keysPressed = ~keysHeldBefore & keysHeld;
        keysHeldBefore = keysHeld;
    }

    public final void keyPressed(int keyCode) {
        int mask = keyMask(keyCode);
        keysHeld |= mask;
        int index = bitLength(mask);
        // The interval is measured against the last press of the same key, before the stored time
        // is overwritten; isDoublePress compares it against 15. The first press of a key measures
        // from time zero, so it counts as a quick repeat only while currentTime is below 15.
        pressIntervals[index] = currentTime - keyPressTimes[index];
        keyPressTimes[index] = currentTime;
        handleSceneKeys();
    }

    public final void keyReleased(int keyCode) {
        int mask = keyMask(keyCode);
        keysHeld &= ~mask;
    }

    private static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isDown(int mask) {
        if (((keysHeld | keysPressed) & mask) != 0) {
            return true;
        }
        return false;
    }

    // True when the first pressed key of the mask was pressed again quickly
    private static boolean isDoublePress(int mask) {
        // Only the lowest set bit of the mask that was also pressed this update decides the
        // result. Later bits are not checked even if one of them was double-pressed.
        for (int bit = 0; bit < 19; bit++) {
            int bitMask;
            if (((bitMask = 1 << bit) & mask) != 0 && isPressed(bitMask)) {
                if (pressIntervals[bit] < 15L) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static boolean anyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

	private static void clearKeys() {
		keysHeld = 0;
		keysHeldBefore = 0;
		keysPressed = 0;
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
		case Canvas.KEY_NUM1:
			return 2;

		case Canvas.KEY_NUM2:
			return 4;

		case Canvas.KEY_NUM3:
			return 8;

		case Canvas.KEY_NUM4:
			return 16;

		case Canvas.KEY_NUM5:
			return 32;

		case Canvas.KEY_NUM6:
			return 64;

		case Canvas.KEY_NUM7:
			return 128;

		case Canvas.KEY_NUM8:
			return 256;

		case Canvas.KEY_NUM9:
			return 512;

		case Canvas.KEY_POUND:
			return 1024;

		case Canvas.KEY_NUM0:
			return 1;

		case Canvas.KEY_STAR:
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

	private static byte[] getCellTypes() {
		return cellTypes;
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
					mapFile.getClass().getResourceAsStream(mapFile));
			// The header bytes are read signed, so a map over 127 tiles on a side would come out
			// negative. The file then holds two bytes per cell for the tile layers, then one byte
			// per cell.
			mapWidth = inputStream.readByte();
			mapHeight = inputStream.readByte();
			tileWidth = 16;
			tileHeight = 16;
			// tileShift turns the 16-pixel tile size into the shift used for all tile-to-pixel
			// conversions.
			tileShift = bitLength(tileWidth);
			// These are the tileset widths in tiles, used to split a tile index into a column and
			// a row.
			tilesetColumns = mapImage.getWidth() >> tileShift;
			bgTilesetColumns = backgroundImage.getWidth() >> tileShift;
			mapTileBytes = new byte[mapWidth * mapHeight * 2];
			cellTypes = new byte[mapWidth * mapHeight];
			inputStream.readFully(mapTileBytes);
			inputStream.readFully(cellTypes);
			inputStream.close();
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
			mapFile = "/m3.hy";
			Image[] images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 100;
			setDialogText(cityNames[0]);
			break;

		case 1:
		case 32:
			mapFile = "/m21.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 2:
		case 27:
			mapFile = "/m24.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 3:
		case 28:
			mapFile = "/m6.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 4:
		case 29:
			mapFile = "/m12.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 5:
		case 30:
			mapFile = "/m25.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 6:
		case 31:
		case 39:
			mapFile = "/m26.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			if (mapid == 6)
				levelCode = 100;
			break;

		case 7:
			mapFile = "/m1.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 101;
			setDialogText(cityNames[1]);
			break;

		case 8:
		case 46:
			mapFile = "/m7.hy";
			images = loadImages(new int[] { 1 });
			mapImage = images[0];
			backgroundImage = mapImage;
			break;

		case 9:
			mapFile = "/m23.hy";
			images = loadImages(new int[] { 0 });
			mapImage = images[0];
			backgroundImage = mapImage;
			levelCode = 102;
			setDialogText(cityNames[2]);
			break;

		case 10:
			mapFile = "/m9.hy";
			images = loadImages(new int[] { 1 });
			mapImage = images[0];
			backgroundImage = mapImage;
			break;

		case 11:
			mapFile = "/m8.hy";
			images = loadImages(new int[] { 3 });
			mapImage = images[0];
			backgroundImage = mapImage;
			levelCode = 103;
			setDialogText(cityNames[3]);
			break;

		case 12:
			mapFile = "/m20.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 108;
			setDialogText(cityNames[8]);
			break;

		case 13:
			mapFile = "/m24.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 14:
			mapFile = "/m25.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 15:
			mapFile = "/m26.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 16:
			mapFile = "/m14.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 109;
			setDialogText(cityNames[9]);
			break;

		case 17:
			mapFile = "/m29.hy";
			images = loadImages(new int[] { 12, 15 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 107;
			setDialogText(cityNames[7]);
			break;

		case 18:
			mapFile = "/m2.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 106;
			setDialogText(cityNames[6]);
			break;

		case 19:
		case 35:
			mapFile = "/m5.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 20:
		case 36:
			mapFile = "/m10.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 21:
		case 37:
			mapFile = "/m4.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 22:
		case 38:
			mapFile = "/m22.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 23:
			mapFile = "/m26.hy";
			images = loadImages(new int[] { 6, 7 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 24:
			mapFile = "/m27.hy";
			images = loadImages(new int[] { 12, 15 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 105;
			setDialogText(cityNames[5]);
			break;

		case 25:
			mapFile = "/m16.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 104;
			setDialogText(cityNames[4]);
			break;

		case 26:
			mapFile = "/m31.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 200;
			setDialogText(areaNames[0]);
			break;

		case 33:
			mapFile = "/m19.hy";
			images = loadImages(new int[] { 12, 15 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 201;
			setDialogText(areaNames[1]);
			break;

		case 34:
			mapFile = "/m30.hy";
			images = loadImages(new int[] { 4, 5 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 202;
			setDialogText(areaNames[2]);
			break;

		case 40:
			mapFile = "/m11.hy";
			images = loadImages(new int[] { 10, 11 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 203;
			setDialogText(areaNames[3]);
			break;

		case 41:
			mapFile = "/m18.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			levelCode = 204;
			setDialogText(areaNames[4]);
			break;

		case 42:
			mapFile = "/m15.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 43:
			mapFile = "/m13.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 44:
			mapFile = "/m17.hy";
			images = loadImages(new int[] { 13, 14 });
			mapImage = images[0];
			backgroundImage = images[1];
			break;

		case 45:
			mapFile = "/m28.hy";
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
			bufferWidth = (176 + (tileWidth << 1) - 1) & -tileWidth;
			// Same rounding for the 205-pixel height: 205 + 31 = 236, and 236 & -16 = 224, which
			// is 14 tiles. The & with -size rounds down only when the tile size is a power of two.
			bufferHeight = (205 + (tileHeight << 1) - 1) & -tileHeight;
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
		int tileX1 = viewport_X >> tileShift;
		int tileY1 = viewport_Y >> tileShift;
		int tileX2 = (viewport_X + viewWidth) >> tileShift;
		int tileY2 = (viewport_Y + viewHeight) >> tileShift;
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
			int newRegionEndX, newRegionEndY;
			// Only the column band that came into view is drawn. If the view moved left, the band
			// runs from the new first column to the old first column minus one. Otherwise it runs
			// from the old last column plus one to the new last column. A jump larger than the
			// buffer needs fullRedraw set, because the bands would not cover it.
			if (dirtyX1 != tileX1 || dirtyX2 != tileX2) {
				if (dirtyX1 >= tileX1 && dirtyX2 >= tileX2) {
					newRegionX = tileX1;
					newRegionEndX = dirtyX1 - 1;
				} else {
					newRegionX = dirtyX2 + 1;
					newRegionEndX = tileX2;
				}
				drawTileRegion(newRegionX, tileY1, newRegionEndX, tileY2);
				dirtyX1 = tileX1;
				dirtyX2 = tileX2;
			}
			// Rows are handled like the columns, but drawn across the new column range, which is
			// already current in the buffer.
			if (dirtyY1 != tileY1 || dirtyY2 != tileY2) {
				if (dirtyY1 >= tileY1 && dirtyY2 >= tileY2) {
					newRegionY = tileY1;
					newRegionEndY = dirtyY1 - 1;
				} else {
					newRegionY = dirtyY2 + 1;
					newRegionEndY = tileY2;
				}
				drawTileRegion(tileX1, newRegionY, tileX2, newRegionEndY);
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
				SpriteData.drawRegion(screenGraphics, offscreenImage, offsetX1, offsetY1, 176, 205, 0, 0, 0);
			} else {
				SpriteData.drawRegion(screenGraphics, offscreenImage, offsetX1, offsetY1, 176, 205 - offsetY2, 0, 0, 0);
				SpriteData.drawRegion(screenGraphics, offscreenImage, offsetX1, 0, 176, offsetY2, 0, 0, 205 - offsetY2);
			}
		} else if (offsetY2 > offsetY1) {
			SpriteData.drawRegion(screenGraphics, offscreenImage, offsetX1, offsetY1, 176 - offsetX2, 205, 0, 0, 0);
			SpriteData.drawRegion(screenGraphics, offscreenImage, 0, offsetY1, offsetX2, 205, 0, 176 - offsetX2, 0);
		} else {
			SpriteData.drawRegion(screenGraphics, offscreenImage, offsetX1, offsetY1, 176 - offsetX2, 205 - offsetY2, 0, 0,
					0);
			SpriteData.drawRegion(screenGraphics, offscreenImage, offsetX1, 0, 176 - offsetX2, offsetY2, 0, 0,
					205 - offsetY2);
			SpriteData.drawRegion(screenGraphics, offscreenImage, 0, offsetY1, offsetX2, 205 - offsetY2, 0, 176 - offsetX2,
					0);
			SpriteData.drawRegion(screenGraphics, offscreenImage, 0, 0, offsetX2, offsetY2, 0, 176 - offsetX2,
					205 - offsetY2);
		}
		// A map narrower than the screen is centred and cameraX is negative. The two side margins,
		// each -cameraX wide, are filled so old pixels do not show there.
		if (centeredX == 1) {
			fillArea(screenGraphics, 0, 0, -cameraX, 205, 0);
			fillArea(screenGraphics, 176 + cameraX, 0, -cameraX, 205, 0);
		}
		if (centeredY == 1) {
			fillArea(screenGraphics, 0, 0, 176, -cameraY, 0);
			fillArea(screenGraphics, 0, 205 + cameraY, 176, -cameraY, 0);
		}
		drawDrops(screenGraphics, viewport_X, viewport_Y);
	}

	/** 每个地图格占两个字节（前景块、背景块），255 表示空，高两位为翻转标志 */
	private static void drawTileRegion(int startX, int startY, int lastCol, int lastRow) {
		int cell = 0;
		int rowSkip = 0;
		// lastCol and lastRow are the last tile column and row, inclusive, not counts. Negative
		// starts are clamped to 0.
		int endCol = Math.max(0, lastCol);
		if (startX < 0) {
			endCol -= startX;
		}
		int endRow = Math.max(0, lastRow);
		if (startY < 0) {
			endRow -= startY;
		}
		int startCol = Math.max(0, startX);
		int startRow = Math.max(0, startY);
		cell = (startRow * mapWidth + startCol) * 2;
		// rowSkip is the number of bytes to skip after a row so cell reaches the starting column of
		// the next map row, at two bytes per cell.
		rowSkip = (mapWidth - 1 - endCol + startCol) * 2;
		int bufferWidth_copy = bufferWidth;
		int bufferHeight_copy = bufferHeight;
		int bufferY = (startRow << tileShift) % bufferHeight_copy;
		int bufferX = (startCol << tileShift) % bufferWidth_copy;
		for (int row = startRow; row <= endRow; row++) {
			int bufferX2 = bufferX;
			for (int col = startCol; col <= endCol; col++) {
				// The length checks stop reads past the end of the map data when the region goes
				// beyond the map.
				if (cell < mapTileBytes.length) {
					int fgCell = mapTileBytes[cell++] & 255;
					if (cell < mapTileBytes.length) {
						int bgCell = mapTileBytes[cell++] & 255;
						if (fgCell != 255) {
							boolean hMirror = (fgCell & 128) != 0;
							boolean vMirror = (fgCell & 64) != 0;
							int transform1 = SpriteData.getTransform(hMirror, vMirror);
							int tile1 = fgCell & 63;
							int srcX = (tile1 % tilesetColumns) << tileShift;
							int srcY = (tile1 / tilesetColumns) << tileShift;
							SpriteData.drawRegion(bufferGraphics, mapImage, srcX, srcY, tileWidth, tileHeight,
									transform1, bufferX2, bufferY);
						}
						if (bgCell != 255) {
							boolean hMirror2 = (bgCell & 128) != 0;
							boolean vMirror2 = (bgCell & 64) != 0;
							int transform2 = SpriteData.getTransform(hMirror2, vMirror2);
							int tile2 = bgCell & 63;
							int bgSrcX = (tile2 % bgTilesetColumns) << tileShift;
							int bgSrcY = (tile2 / bgTilesetColumns) << tileShift;
							SpriteData.drawRegion(bufferGraphics, backgroundImage, bgSrcX, bgSrcY, tileWidth,
									tileHeight, transform2, bufferX2, bufferY);
						}
						bufferX2 += tileWidth;
						// The write position wraps the same way drawViewport reads it, which keeps
						// tiles in their ring-buffer positions.
						if (bufferX2 >= bufferWidth_copy) {
							bufferX2 -= bufferWidth_copy;
						}
					}
				}
			}
			cell += rowSkip;
			bufferY += tileHeight;
			if (bufferY >= bufferHeight_copy) {
				bufferY -= bufferHeight_copy;
			}
		}
	}

	/** 地图小于屏幕时居中显示，并记录镜头可移动的范围 */
	private static void initViewport() {
		minCameraX = 0;
		minCameraY = 0;
		// The largest camera offset that still keeps the screen inside the map. For example, 20
		// tiles × 16 = 320, so 320 − 176 − 1 = 143.
		maxCameraX = (mapWidth << tileShift) - 176 - 1;
		maxCameraY = (mapHeight << tileShift) - 205 - 1;
		// A map that fits on the screen is centred and the camera is fixed: the minimum and
		// maximum are both the negative margin. For example, 8 tiles = 128 pixels, so (176 − 128)
		// / 2 = 24, giving cameraX = -24.
		if ((mapWidth << 4) <= 176) {
			viewWidth = mapWidth << 4;
			maxCameraX = minCameraX = cameraX = (176 - viewWidth >> 1) * -1;
			centeredX = 1;
		} else {
			viewWidth = 176;
			centeredX = 0;
		}
		if ((mapHeight << 4) <= 205) {
			viewHeight = mapHeight << 4;
			maxCameraY = minCameraY = cameraY = (205 - viewHeight >> 1) * -1;
			centeredY = 1;
		} else {
			viewHeight = 205;
			centeredY = 0;
		}
		fillScreen(bufferGraphics, 0);
	}

	private static void clampCamera() {
		cameraX = clamp(cameraX, minCameraX, maxCameraX);
		cameraY = clamp(cameraY, minCameraY, maxCameraY);
	}

	/** 设置屏幕要跟随的目标 */
	public static void setTarget(Sprite sprite, boolean npc, boolean teleport) {
		cameraMode = 0;
		mainSprite = sprite;
		leadAhead = npc;
		snapCamera = teleport;
	}

	/** 设置屏幕要跟随的目标位置 */
	public static void setTargetPosition(int pos_x, int pos_y, int step, boolean teleport) {
		cameraMode = 1;
		cameraTargetX = pos_x;
		cameraTargetY = pos_y;
		cameraStep = step;
		snapCamera = teleport;
	}

	/** 重置视角移动步长 */
	public static void resetStep() {
		cameraStep = 4;
	}

	private static void nudgeTarget(int value) {
		switch (value) {
		case 0:
			cameraTargetY -= 10;
			break;

		case 1:
			cameraTargetY += 10;
			break;

		case 2:
			cameraTargetX -= 29;
			break;

		case 3:
			cameraTargetX += 29;
			break;
		}
	}

	private static void updateCamera() {
		if (cameraMode == 0) {
			// The target is the top-left corner that centres the sprite, 88 and 102 being about
			// half of 176 by 205. The facing direction then moves it ahead of the player when
			// leadAhead is set.
			cameraTargetX = mainSprite.x - 88;
			cameraTargetY = mainSprite.y - 102;
			cameraStep = 4;
			if (leadAhead)
				nudgeTarget(player.facing);
		}
		if (snapCamera) {
			snapCamera = false;
			cameraX = cameraTargetX;
			cameraY = cameraTargetY;
			fullRedraw = true;
		} else if (controlEnabled) {
			if (edgeScroll) {
				if (player.scrollDirection == 2) {
					cameraX -= cameraStep;
				} else if (player.scrollDirection == 3) {
					cameraX += cameraStep;
				} else if (player.scrollDirection == 0) {
					cameraY -= cameraStep;
				} else if (player.scrollDirection == 1) {
					cameraY += cameraStep;
				}
			}
		} else {
			// Without snapping or following, the camera eases toward the target by at most
			// cameraStep pixels per call on each axis.
			cameraX = clamp(cameraTargetX, cameraX - cameraStep, cameraX + cameraStep);
			cameraY = clamp(cameraTargetY, cameraY - cameraStep, cameraY + cameraStep);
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
	public static int readInt(DataInputStream inputStream) throws Exception {
		return inputStream.readInt();
	}

	/** 读取Short编号 */
	public static short readShort(DataInputStream inputStream) throws Exception {
		return inputStream.readShort();
	}

	/** 读取Short编号2 */
	public static int readUnsignedShort(DataInputStream inputStream) throws Exception {
		return inputStream.readUnsignedShort();
	}

	/** 读取Byte编号 */
	public static byte readByte(DataInputStream inputStream) throws Exception {
		return inputStream.readByte();
	}

	/** 读取Byte编号 */
	public static int readUnsignedByte(DataInputStream inputStream) throws Exception {
		return inputStream.readUnsignedByte();
	}

	/** 读取变长有符号数：高位为1时占两个字节，否则为6位有符号数 */
	public static short readVarSigned(DataInputStream inputStream) throws Exception {
		short Number;
		Number = (short) inputStream.readUnsignedByte();
		if ((Number & 0x80) != 0) {
			return (short) (((Number & 0x40) << 9) + ((Number & 0x7F) << 8) + readUnsignedByte(inputStream));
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
			return (short) ((((byt & 0x7F) << 8)) + readUnsignedByte(inputStream));
		}
	}

	/** 按索引表读取第index项的长度，并把流定位到该项数据之前 */
	public static int readOffsetDelta(DataInputStream inputStream, int index) throws Exception {
		short count = readVarUnsigned(inputStream);
		inputStream.skip(index * 2);
		int start = readUnsignedShort(inputStream);
		int length = readUnsignedShort(inputStream);
		length -= start;
		inputStream.skip((count - index - 1) * 2);
		inputStream.skip(start);
		return length;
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
	public static int approxDistance(int dx, int dy) {
		int absDx = dx < 0 ? -dx : dx;
		int absDy = dy < 0 ? -dy : dy;
		int min = absDx > absDy ? absDy : absDx;
		// Uses max + min - min/2 - min/4 + min/8, roughly max + 0.375*min; for example (3,4) gives
		// 4+3-1-0+0 = 6 against a true value of 5, so results run a little high.
		return absDx + absDy - (min >> 1) - (min >> 2) + (min >> 3);
	}

	private static int max(int i, int i2) {
		return i >= i2 ? i : i2;
	}

	// 工具方法：把按键设置恢复为默认位掩码。
	private static void resetKeyStates() {
		System.arraycopy(keyMasks, 0, keyBindings, 0, keyMasks.length);
	}

	// 工具方法：按键被别处占用时清除它。
	private static void setKeyState(int index, int value) {
		// Any other action already bound to the same mask is cleared first, so one physical key
		// drives at most one action; a value of 0 also clears every unbound slot.
		for (int i = 0; i < keyBindings.length; i++) {
			if (keyBindings[i] == value) {
				keyBindings[i] = 0;
			}
		}
		keyBindings[index] = value;
	}

	// 工具方法：获取按键位掩码中设置的最高位（keyIndex 0-11）。
	private static int keyBitLength(int index) {
		return bitLength(keyBindings[index]);
	}

	// 根据参数返回第一组（5、6）或第二组（7、8）热键的提示文字。
	private String hotKeyText(int value) {
		// 0 describes hot-key slots 5 and 6; any other value describes slots 7 and 8. A slot
		// holding 0 counts as unset.
		if (value == 0) {
			if (keyBindings[5] == 0 && keyBindings[6] == 0) {
				return "No hot key";
			}
			String s = "Set hot key";
			if (keyBindings[5] != 0) {
				s = new StringBuffer().append(s).append(keyLabel(5)).toString();
			}
			if (keyBindings[6] != 0) {
				if (keyBindings[5] != 0) {
					s = new StringBuffer().append(s).append(" or ").append(keyLabel(6)).toString();
				} else {
					s = new StringBuffer().append(s).append(keyLabel(6)).toString();
				}
			}
			return s;
		}
		if (keyBindings[7] == 0 && keyBindings[8] == 0) {
			return "No hot key";
		}
		String s = "Set hot key";
		if (keyBindings[7] != 0) {
			s = new StringBuffer().append(s).append(keyLabel(7)).toString();
		}
		if (keyBindings[8] != 0) {
			if (keyBindings[7] != 0) {
				s = new StringBuffer().append(s).append(" or ").append(keyLabel(8)).toString();
			} else {
				s = new StringBuffer().append(s).append(keyLabel(8)).toString();
			}
		}
		return s;
	}

	// 返回按键名称字符串（数字，或 # / *）。
	private String keyLabel(int index) {
		// keyBindings holds single-bit masks, so the bit position is the key's label: positions 10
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
		// Only the low length byte data[pos-1] is read, unsigned, which covers any palette up to
		// 85 entries (255 bytes); chunk holds the type field plus the palette data, exactly the
		// bytes a PNG chunk CRC covers.
		byte[] chunk = new byte[4 + (data[pos - 1] & 0xFF)];
		for (int i = 0; i < chunk.length; i++) {
			chunk[i] = data[pos + i];
		}
		// Steps one palette entry (R,G,B) at a time; for example pos=37 with a 6-byte palette
		// visits entries at 41 and 44.
		for (int i = pos + 4; i < pos + chunk.length; i += 3) {
			for (int j = 0; j < fromColors.length; j++) {
				// Comparison is on signed bytes, which matches because channelByte narrows the
				// same way the file bytes are stored.
				if (data[i] == channelByte(fromColors[j], 0) && data[i + 1] == channelByte(fromColors[j], 1) && data[i + 2] == channelByte(fromColors[j], 2)) {
					byte tmp1 = channelByte(toColors[j], 0);
					byte tmp2 = channelByte(toColors[j], 1);
					byte tmp3 = channelByte(toColors[j], 2);
					// Each change is written to both chunk (for the CRC) and data (for decoding).
					chunk[i - pos] = tmp1;
					data[i] = tmp1;
					chunk[i - pos + 1] = tmp2;
					data[i + 1] = tmp2;
					chunk[i - pos + 2] = tmp3;
					data[i + 2] = tmp3;
					// Setting j past the end stops the search, so an entry is recoloured by the
					// first matching fromColors pair only and is not checked again against later
					// pairs.
					j = fromColors.length + 1;
				}
			}
		}
		// The CRC follows directly after the chunk data, stored big-endian; without rewriting it
		// the image decoder may reject the changed chunk.
		int crcPos = pos + chunk.length;
		long crcValue = crc32(chunk, chunk.length);
		data[crcPos] = (byte) ((crcValue & -16777216L) >> 24);
		data[crcPos + 1] = (byte) ((crcValue & 16711680L) >> 16);
		data[crcPos + 2] = (byte) ((crcValue & 65280L) >> 8);
		data[crcPos + 3] = (byte) (crcValue & 255L);
		// Decodes only the first length bytes, so length must cover the whole PNG including the
		// rewritten CRC.
		return Image.createImage(data, 0, length);
	}

	// CRC-32 实现（多项式 0xEDB88320，初始值 0xFFFFFFFF），首次调用时建表。
	//   由 recolorPng 用来重算修改后调色板块的校验值。
	private static long crc32(byte[] data, int length) {
		// crcTableReady doubles as the "table built" flag; the 256-entry table is filled once and
		// reused on every later call.
		if (crcTableReady == 0) {
			for (int i2 = 0; i2 < 256; i2++) {
				long l = i2;
				for (int i = 0; i < 8; i++) {
					if (((int) l & 1) != 0) {
						l = (l >> 1) ^ 0xedb88320L;
					} else {
						l >>= 1;
					}
				}
				crcTable[i2] = l;
			}
			crcTableReady = 1;
		}
		long result = 4294967295L;
		for (int i = 0; i < length; i++) {
			// data[i] is sign-extended, but the & 255 after the XOR keeps the table index in
			// 0..255.
			result = (result >> 8) ^ crcTable[(int) (result ^ data[i]) & 255];
		}
		return result ^ 4294967295L;
	}

	private void loadTitleAssets() {
		titleSprite = new Sprite();
		forcedMasks = new int[2];
		setBitFlag(27);
		SpriteData.load(0, forcedMasks);
		titleImages[0] = loadImage("/title_01.png");
		titleImages[1] = loadImage("/title_02.png");
		titleImages[2] = loadImage("/title_03.png");
		titleImages[3] = loadImage("/title_04.png");
		resetAnimState();
	}

	private void resetPrologue() {
		loadState[0] = 0;
		loadState[1] = 0;
		loadState[2] = 0;
		loadState[3] = 0;
		prologue = prologueLines();
	}

	private void createMenuImage() {
		numberSheets[4] = loadImage("/num_level.png");
		// The menu strip is 80 wide with one 22-pixel row per item; top centres that strip on the
		// 205-pixel-high screen, which is why the title image is drawn offset by -top.
		menuImage = Image.createImage(80, 22 * menuItems.length);
		menuGraphics = menuImage.getGraphics();
		Graphics graphics = menuGraphics;
		// With six items, top = (205 - 132) >> 1 = 36.
		int top = 205 - 22 * menuItems.length >> 1;
		SpriteData.resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 205);
		SpriteData.drawImage(graphics, titleImages[0], 0, (menuImage.getWidth() >> 1) - titleImages[0].getWidth(), -top - 2, 20);
		SpriteData.drawImage(graphics, titleImages[0], 2, menuImage.getWidth() >> 1, -top - 2, 20);
		SpriteData.resetClip(graphics);
		for (int i = 0; i < menuItems.length; i++) {
			drawOutlinedText(graphics, menuItems[i], smallFont, menuImage.getWidth() >> 1, 22 * i, 13486243, 3814442, 17);
		}
	}

	// 在 forcedMasks 中置位：32 以内写入第一个字，更大的写入第二个字。
	private static void setBitFlag(int bitIndex) {
		// Bit 32 itself goes into word 0, where Java shifts by 32 mod 32 and so sets bit 0. Above
		// 32, word 1 gets bit bitIndex - 32.
		if (bitIndex > 32) {
			forcedMasks[1] |= 1 << (bitIndex - 32);
			return;
		}
		forcedMasks[0] |= 1 << bitIndex;
	}

	// 加载游戏所需的字体、数字、图标等图片以及精灵对象。
	private void loadAllImages() {
		fontSheet = loadImage("/Font.png");
		loadFontData();
		loadAiTable();
		numberSheets[0] = loadImage("/num_small.png");
		numberSheets[1] = loadImage("/num_large.png");
		if (numberSheets[4] == null) {
			numberSheets[4] = loadImage("/num_level.png");
		}
		iconSheet = loadImage("/property_icon.png");
		barImages[0] = loadImage("/info1.png");
		cursorSprite = new Sprite();
		hoverCursor = new Sprite();
		effectSprites[0] = new Sprite();
		effectSprites[1] = new Sprite();
		effectSprites[2] = new Sprite();
		effectSprites[3] = new Sprite();
		initSelectedSprite();
		loadHeadImages();
	}

	private static void initSelectedSprite() {
		selectedSprite = new Sprite();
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
		openingStage = 0;
		messageOpen = false;
		scriptBusy = false;
		loadMap(46);
		createBuffer();
		initViewport();
		forcedMasks = new int[2];
		setBitFlag(23);
		setBitFlag(28);
		Sprite.loadSprites(46);
		SpriteData.load(Sprite.drawingMask, forcedMasks);
		Sprite.finishLoad();
		// The Player2 object is reused when it already exists, so state kept on it carries over
		// across new games; only its sprite is rebound.
		if (player == null) {
			player = new Player2(Sprite.sprites[0]);
		} else {
			player.setSprite(Sprite.sprites[0]);
		}
		player.setPosition(Sprite.sprites[0].x, Sprite.sprites[0].y);
		heroSpriteIndex = 1;
		setTarget(Sprite.sprites[1], false, true);
		for (int i = 0; i < Sprite.spriteCount; i++) {
			Sprite.sprites[i].setAction(Sprite.sprites[i].action, true);
			// Kinds 0 and 1 never get a spawn entry, even when they are visible and animated.
			if (Sprite.sprites[i].visible && Sprite.sprites[i].solid && Sprite.sprites[i].kind != 0 && Sprite.sprites[i].kind != 1) {
				addSpawn(i);
			}
			if (Sprite.sprites[i].visible && Sprite.sprites[i].enabled && Sprite.sprites[i].attrs != null) {
				if (Sprite.sprites[i].attrs[0] == 16) {
					// Objects tied to an item (stats[12] for type 16, stats[3] for types 15 and
					// 11) are hidden when the player lacks that item; -1 means no item is
					// required.
					if (player.findQuest(Sprite.sprites[i].attrs[12]) < 0 && Sprite.sprites[i].attrs[12] != -1) {
						Sprite.sprites[i].enabled = false;
					}
				} else if (Sprite.sprites[i].attrs[0] == 15) {
					if (player.findQuest(Sprite.sprites[i].attrs[3]) < 0 && Sprite.sprites[i].attrs[3] != -1) {
						Sprite.sprites[i].enabled = false;
					}
				} else {
					if (Sprite.sprites[i].attrs[0] == 11 && player.findQuest(Sprite.sprites[i].attrs[3]) < 0 && Sprite.sprites[i].attrs[3] != -1) {
						// Type 11 is also changed to type 1 as it is hidden.
						Sprite.sprites[i].attrs[0] = 1;
						Sprite.sprites[i].enabled = false;
					}
				}
			}
		}
		buildActors(spawnCount, spawnList);
		resetSpawns();
	}

	private static void releaseImages() {
		fontSheet = null;
		fontLabels = null;
		aiTable = null;
		for (int i = 0; i < numberSheets.length; i++) {
			numberSheets[i] = null;
		}
		iconSheet = null;
		for (int i = 0; i < barImages.length; i++) {
			barImages[i] = null;
		}
		cursorSprite = null;
		hoverCursor = null;
		for (int i = 0; i < effectSprites.length; i++) {
			effectSprites[i] = null;
		}
		selectedSprite = null;
		for (int i = 0; i < faceImages.length; i++) {
			faceImages[i] = null;
		}
		for (int i = 0; i < portraits.length; i++) {
			portraits[i] = null;
		}
	}

	private void resetAll() {
		revealState[0] = 0;
		revealState[1] = 0;
		messageChars = null;
		pageEnd = 0;
		pageStart = 0;
		messageOpen = false;
		Actions.reset();
		releaseImages();
		SpriteData.unloadAll();
		Sprite.clearAll();
		drops.removeAllElements();
		floatingTexts.removeAllElements();
		// enemies and player must be non-null here; resetAll is only valid after a game has been
		// started.
		for (int i = 0; i < gameObjects.length; i++) {
			gameObjects[i].dispose();
		}
		gameObjects = null;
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
		titleSprite.setAction(2, true);
		resetAnimState();
		loadState[0] = 0;
		loadState[1] = 0;
		loadState[2] = 0;
		loadState[3] = 0;
		loadRecordStore("LOADER_HYTX");
		// A saved record sets savedLevels away from (-1,-1), and then the menu opens on LOAD.
		if (savedLevels[0] != -1 || savedLevels[1] != -1) {
			menuCursor = 1;
		}
	}

	private void releaseBackBuffers() {
		menuGraphics = null;
		menuImage = null;
		commandImage = null;
		if (titleImages[2] != null) {
			// The two 36x53 thumbnails are cut from title images 2 and 3 before every title image
			// is released below; moving this later would leave portraits empty.
			portraits[0] = Image.createImage(36, 53);
			Graphics thumb = portraits[0].getGraphics();
			thumb.setColor(6051414);
			thumb.fillRect(0, 0, 36, 53);
			SpriteData.drawImage(thumb, titleImages[2], 0, -79, -20, 20);
		}
		if (titleImages[3] != null) {
			portraits[1] = Image.createImage(36, 53);
			Graphics thumb = portraits[1].getGraphics();
			thumb.setColor(6051414);
			thumb.fillRect(0, 0, 36, 53);
			SpriteData.drawImage(thumb, titleImages[3], 0, -27, -28, 20);
		}
		prologue = null;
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
	private void drawConfirmPrompt(Graphics graphics) {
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
			Actions.registers[6] = 8;
			loadLevel(8, 269, 141);
			runPlayerScript();
		} else if (pendingAction == 1) {
			player.moving = false;
			player.setState(0);
			Actions.registers[6] = 26;
			loadLevel(26, 253, 571);
			runPlayerScript();
		} else {
			startTransition(true);
			player.stopMoving();
		}
		// pendingAction is consumed once whichever branch runs, so it never runs twice.
		pendingAction = -1;
	}

	// 进入子菜单：按表项重新放置物品并重置光标。
	static void openShop(int listIdx) {
		shopMode = shopPrompt;
		clearInventory();
		loadItems(shopStock[listIdx], shopGoods, 1);
		menuCursor = 0;
	}

	// 清空物品表。
	private static void clearInventory() {
		for (int i = 0; i < 8; i++) {
			shopGoods[i] = null;
		}
	}

	// 绘制子菜单的两项选择，或当前动作对应的面板。
	private void drawShop(Graphics graphics) {
		updateCamera();
		drawViewport(cameraX, cameraY);
		Sprite.paintAll(screenGraphics, cameraX, cameraY);
		// shopMode equal to shopPrompt marks the two-choice prompt; other values choose a panel.
		if (shopMode == shopPrompt) {
			int w = charWidth * 8 + 5 + 5;
			drawBoxWithCorners(graphics, 176 - w >> 1, 104 - 27, w, 53, 4013373);
			SpriteData.resetClip(graphics);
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
		switch (shopMode) {
			case 1:
				drawPanelFrame(graphics);
				cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frame, 0);
				drawInventory(graphics);
				return;
			case 2:
				drawPanelFrame(graphics);
				cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frame, 0);
				if (inSubMenu) {
					cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameAt(1), 0);
				} else if (headerOpen) {
					if (cursorSprite.stepElapsed(1)) {
						headerOpen = false;
					}
					cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameAt(1), 0);
				} else {
					if (cursorSprite.stepElapsed(2)) {
						headerOpen = true;
					}
					cursorSprite.paint(graphics, 88, 131 - 29, false, false, cursorSprite.frameAt(2), 0);
				}
				paintBoard(graphics);
				return;
			default:
				return;
		}
	}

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

		final int slot = selIndex;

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
				hoverCursor.paint(graphics, iconX - 1, iconY - 1, false, false, hoverCursor.frame, 0);
				hoverCursor.nextFrame();
			}

			if(this.actionState == 1) {
				final int selectedX = 49 + this.selectedIndex % 4 * 21;
				final int selectedY = 56 + this.selectedIndex / 4 * 20;
				cursorSprite.paint(graphics, selectedX, selectedY, false, false,
						cursorSprite.frameAt(7), 0);
			} else if(this.actionState > 1) {
				cursorSprite.paint(graphics, iconX, iconY, false, false,
						cursorSprite.frameAt(7), 0);
			}
		}

		// Icons are drawn after the black slot squares and the cursor sprites, so they appear on
		// top of both.
		for(int i = 0; i < 8; i++) {
			if(shopGoods[i] != null) {
				drawIcon(graphics, shopGoods[i].icon, 49 + i % 4 * 21, 56 + i / 4 * 20);
			}
		}

		if(slot > -1 && shopGoods[slot] != null) {
			int drawn = 0;
			int effectCount;

			// At most four effects fit in the 2x2 layout below; any further effects are not shown.
			if((effectCount = shopGoods[slot].effectCount()) > 4) {
				effectCount = 4;
			}

			for(int effect = 0; effect < effectCount; ++effect) {
				int effectIcon;

				if((effectIcon = effectLabelRow(shopGoods[slot].effectId(effect))) != -1) {
					// drawn is incremented before use and counts only effects that map to an icon.
					// Entries 1 and 2 go in the left column, 3 and 4 in the right; 1 and 3 on the
					// upper row, 2 and 4 on the lower.
					iconX = ++drawn == 1 || drawn == 2 ? 50 : 90;
					iconY = drawn == 1 || drawn == 3 ? 114 : 126;
					final int valueX = drawn == 1 || drawn == 2 ? 89 : 129;
					drawFrameRow(graphics, effectIcon, iconX, iconY, 1);
					drawNumber(graphics, shopGoods[slot].effectValue(effect), valueX, iconY, 0, 4);
				}
			}

			drawFrameRow(graphics, 28, 50, 102, 0);
			cursorSprite.paint(graphics, 80, 104, false, false,
					cursorSprite.frameAt(10), 0);
			drawNumber(graphics, shopGoods[slot].price, 90, 105, 0, 0);
		}

		cursorSprite.paint(graphics, 49, 140, false, false, cursorSprite.frameAt(10), 0);

		drawNumber(graphics, player.coins, 128, 140, 2, 1);
		cursorSprite.paint(graphics, 88, 102, false, false,
				cursorSprite.frameAt(4), 0);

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
				this.titleScroll += 2;

				if(this.titleScroll > defaultFont.stringWidth(shopGoods[slot].title)) {
					this.titleScroll = -titleWidth;
				}

				// The clip limits the scrolling title to the strip right of the 16x16 icon frame
				// drawn at 35..52, so the text never draws over the icon.
				graphics.setClip(146 - boxW + 24 + 5, 36, titleWidth, fontHeight);
				graphics.drawString(shopGoods[slot].title, 146 - boxW + 24 + 5 - this.titleScroll, 36, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(146 - boxW + 3, 58, boxW - 6, boxH - 25 - 6 - 5);
				drawText(graphics, 36, 61, 104);
			}

			// This runs even when slot is -1, and shopGoods[slot] then indexes with -1. Callers
			// must keep a valid slot selected while actionState is 2.
			if(this.animStep >= 10) {
				final int icon = shopGoods[slot].icon;
				SpriteData.resetClip(graphics);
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
						cursorSprite.frameAt(10), 0);
				// Shows the total cost as quantity times unit price. selectedIndex must point to a
				// non-null shopGoods slot while actionState is 10.
				drawNumber(graphics, this.purchaseCount * shopGoods[this.selectedIndex].price, boxX + 30, 95, 1,
						0);
				cursorSprite.paint(graphics, 88, 110, false, false,
						cursorSprite.frameAt(11), 0);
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
		Sprite.paintAll(screenGraphics, cameraX, cameraY);
		drawPanelFrame(graphics);
		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frame, 0);

		if(this.inSubMenu) {
			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.frameAt(1), 0);
		} else if(this.headerOpen) {
			// The open and closed states toggle when the sprite's animation signals a trigger, so
			// headerOpen flips on an animation cue rather than on input.
			if(cursorSprite.stepElapsed(1)) {
				this.headerOpen = false;
			}

			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.frameAt(1), 0);
		} else {
			if(cursorSprite.stepElapsed(2)) {
				this.headerOpen = true;
			}

			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.frameAt(2), 0);
		}

		// Each menu page draws its own content over the shared frame. Values outside 0..6 draw
		// only the frame.
		switch(menuCursor) {
			case 0:
				drawStatusPage(graphics, 1);
				return;
			case 1:
				drawStatusPage(graphics, 2);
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
				cursorSprite.frameAt(12), 0);
		// The second corner piece is flipped on both axes and anchored at the far inner corner,
		// mirroring the first one.
		cursorSprite.paint(graphics, x + w - 3, y + h - 3, true, true,
				cursorSprite.frameAt(12), 0);
	}

	private void drawStatusPage(final Graphics graphics, final int mode) {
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
			drawNumber(graphics, player.getDefensePower(), 69, 76, 2, 0);
			drawNumber(graphics, player.getTotalConstitution(), 69, 88, 2, 0);
			drawNumber(graphics, player.getMagic(), 69, 100, 2, 0);

			drawNumber(graphics, player.gold, 122, 126, 2, 0);
			drawNumber(graphics, player.shownHp, 72, 125, 2, 1);
			drawNumber(graphics, player.getMaxHealth(), 72, 125, 2, 2);

			cursorSprite.paint(graphics, 44, 114, false, false,
					cursorSprite.frameAt(16), 0);
			cursorSprite.paint(graphics, 55, 115, false, false,
					cursorSprite.frameAt(17), 0);

			// Health bar
			graphics.setClip(58, 117, 30, 3);
			graphics.setColor(4370396);
			// Bar width is 30 * health / maxHealth; for example, 40 of 120 health gives 10 pixels.
			// A maxHealth of 0 would throw ArithmeticException.
			graphics.fillRect(58, 117, 30 * player.getHealth() / player.getMaxHealth(), 3);
			cursorSprite.paint(graphics, 88, 102, false, false,
					cursorSprite.frameAt(5), 0);
			cursorSprite.paint(graphics, 45, 134, false, false,
					cursorSprite.frameAt(10), 0);
			drawNumber(graphics, player.coins, 96, 134, 2, 1);
			SpriteData.resetClip(graphics);

			SpriteData.drawImage(graphics, portraits[0], 0, 94, 65, 20);

			if(selIndex > -1) {
				// In mode 1 there are only the two side-by-side slots at x = 88 and 109, so the
				// cursor moves along one axis.
				final int cursorX = 88 + selIndex * 21;

				if(this.actionState == 0) {
					hoverCursor.paint(graphics, cursorX - 1, 144, false, false,
							hoverCursor.frame, 0);
					hoverCursor.nextFrame();
				} else {
					cursorSprite.paint(graphics, cursorX, 145, false, false,
							cursorSprite.frameAt(7), 0);
				}
			}

			if(player.inventory[24] != null) {
				drawIcon(graphics, player.inventory[24].icon, 88, 145);
			}

			if(player.inventory[25] != null) {
				drawIcon(graphics, player.inventory[25].icon, 88 + 21, 145);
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
				drawNumber(graphics, player.getTotalAgility(), 69, 76, 2, 0);
				drawNumber(graphics, player.getStat(0), 69, 88, 2, 0);
				drawNumber(graphics, player.getStat(1), 69 + 6, 88, 2, 2);
				drawNumber(graphics, player.exp, 69, 102, 2, 0);
				drawNumber(graphics, player.getNextLevelExp(), 63, 114, 2, 2);

				cursorSprite.paint(graphics, 88, 102, false, false,
						cursorSprite.frameAt(6), 0);

				if(player.hasCape) {
					SpriteData.resetClip(graphics);

					SpriteData.drawImage(graphics, portraits[1], 0, 94, 65, 20);
				}

				if(selIndex > -1) {
					// In mode 2 the four slots form a 2x2 grid with a 19-pixel pitch: index 0 and
					// 1 on the top row, 2 and 3 below.
					final int cursorX = 93 + selIndex % 2 * 19;
					final int cursorY = 124 + selIndex / 2 * 19;

					if(this.actionState == 0) {
						hoverCursor.paint(graphics, cursorX - 1, cursorY - 1, false,
								false, hoverCursor.frame, 0);
						hoverCursor.nextFrame();
					} else {
						cursorSprite.paint(graphics, cursorX, cursorY, false, false,
								cursorSprite.frameAt(7), 0);
					}
				}

				if(player.skillKeys[0] != -1) {
					drawIcon(graphics, player.skills[player.skillKeys[0]].icon, 93, 124);
				}

				final int skill1Key = keyBitLength(5);

				if(keyBindings[5] != 0) {
					// Values 10 and 11 are drawn with number style 6 instead of style 0.
					if(skill1Key != 10 && skill1Key != 11) {
						drawNumber(graphics, skill1Key, 98, 128, 2, 0);
					} else {
						drawNumber(graphics, skill1Key, 98, 128, 2, 6);
					}
				}

				if(player.skillKeys[1] != -1) {
					drawIcon(graphics, player.skills[player.skillKeys[1]].icon, 112, 124);
				}

				final int skill2Key = keyBitLength(6);

				if(keyBindings[6] != 0) {
					if(skill2Key != 10 && skill2Key != 11) {
						drawNumber(graphics, keyBitLength(6), 117, 128, 2, 0);
					} else {
						drawNumber(graphics, skill2Key, 117, 128, 2, 6);
					}
				}

				if(player.hotItems[0] != null) {
					drawIcon(graphics, player.hotItems[0].icon, 93, 143);

					// A leading 0 is drawn 4 pixels to the left so that counts below 10 show as
					// two digits.
					if(player.hotItems[0].count < 10) {
						drawNumber(graphics, 0, 107, 154, 0, 1);
					}

					drawNumber(graphics, player.hotItems[0].count, 111, 154, 0, 1);
				}

				final int item1Key = keyBitLength(7);

				if(keyBindings[7] != 0) {
					if(item1Key != 10 && item1Key != 11) {
						drawNumber(graphics, keyBitLength(7), 98, 147, 2, 0);
					} else {
						drawNumber(graphics, item1Key, 98, 147, 2, 6);
					}
				}

				if(player.hotItems[1] != null) {
					drawIcon(graphics, player.hotItems[1].icon, 112, 143);

					if(player.hotItems[1].count < 10) {
						drawNumber(graphics, 0, 126, 154, 0, 1);
					}

					drawNumber(graphics, player.hotItems[1].count, 130, 154, 0, 1);
				}

				final int item2Key = keyBitLength(8);

				if(keyBindings[8] != 0) {
					if(item2Key != 10 && item2Key != 11) {
						drawNumber(graphics, keyBitLength(8), 117, 147, 2, 0);
					} else {
						drawNumber(graphics, item2Key, 117, 147, 2, 6);
					}
				}
			}
		}

		if(this.actionState == 2) {
			Item item = null;
			int skillIndex = 0;
			int row = 0;

			if(mode == 1) {
				if(selIndex == 0) {
					item = player.inventory[24];
				} else {
					item = player.inventory[25];
				}
			} else {
				if(selIndex == 0) {
					skillIndex = player.skillKeys[0];
				} else if(selIndex == 1) {
					skillIndex = player.skillKeys[1];
				} else if(selIndex == 2) {
					item = player.hotItems[0];
				} else {
					item = player.hotItems[1];
				}
			}

			// Item slots, which are everything in mode 1 and slots 2 and 3 in mode 2, use the item
			// box. Weapon slots 0 and 1 in mode 2 take the else branch.
			if(mode != 2 || selIndex >= 2) {
				if(item != null) {
					int effectCount;

					if((effectCount = item.effectCount()) > 4) {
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
					SpriteData.resetClip(graphics);
					graphics.setColor(0xffffff);
					graphics.setFont(smallFont);
					final int textWidth = boxW - 10;
					graphics.setClip(boxX + 5, textY, textWidth, fontHeight);

					// A title is scrolled only when it is wider than the text area; otherwise it
					// is centred without scrolling.
					if(textWidth < defaultFont.stringWidth(item.title)) {
						this.titleScroll += 2;

						if(this.titleScroll > defaultFont.stringWidth(item.title)) {
							this.titleScroll = -textWidth;
						}

						graphics.drawString(item.title, boxX + 5 - this.titleScroll, textY,
								Graphics.LEFT | Graphics.TOP);
					} else {
						graphics.drawString(item.title, boxX + (boxW >> 1), textY,
								Graphics.TOP | Graphics.HCENTER);
					}

					for(int effect = 0; effect < effectCount; ++effect) {
						int effectIcon;

						if((effectIcon = effectLabelRow(item.effectId(effect))) != -1) {
							final int labelX = boxX + 10;
							// row counts only the effects that were drawn, so skipped (-1) codes
							// leave no gaps between rows.
							final int rowY = textY + 20 + 12 * row;
							final int valueX = boxX + (boxW - 10);
							drawFrameRow(graphics, effectIcon, labelX, rowY + 2, 0);
							drawNumber(graphics, item.effectValue(effect), valueX, rowY + 2, 0, 4);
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
					SpriteData.resetClip(graphics);
					graphics.setColor(0xffffff);
					graphics.setFont(smallFont);
					int textWidth;

					if((textWidth = boxW - 10) < defaultFont.stringWidth(statusText)) {
						this.titleScroll += 2;

						if(this.titleScroll > defaultFont.stringWidth(statusText)) {
							this.titleScroll = -textWidth;
						}

						graphics.setClip(boxX + 5, 87, textWidth, fontHeight);
						graphics.drawString(statusText, boxX + 5 - this.titleScroll, 87, Graphics.LEFT | Graphics.TOP);
						return;
					}

					graphics.drawString(statusText, boxX + (boxW >> 1), 87, Graphics.TOP | Graphics.HCENTER);
					return;
				}
			} else {
				int skillRows;
				// skillIndex holds -1 when no skill is bound. In that case the box shows
				// statusText instead of two weapon rows.
				if(skillIndex > -1 && player.skills[skillIndex] != null) {
					skillRows = 2;
				} else {
					skillRows = 0;
				}

				int boxW;
				if(skillRows == 2) {
					if((boxW = charWidth * 5 + 10) < defaultFont.stringWidth(player.skills[skillIndex].name) + 10) {
						boxW = defaultFont.stringWidth(player.skills[skillIndex].name) + 10;
					}
				} else {
					boxW = defaultFont.stringWidth(statusText) + 10;
				}

				final int boxH = 20 + 12 * skillRows + 10;
				final int boxX = 176 - boxW >> 1;
				final int textY = 205 - boxH >> 1;
				drawBox(graphics, boxX, textY - 6, boxW, boxH, 0x515050);
				SpriteData.resetClip(graphics);
				graphics.setColor(0xffffff);
				graphics.setFont(smallFont);

				if(skillRows == 0) {
					int textWidth;

					if((textWidth = boxW - 10) < defaultFont.stringWidth(statusText)) {
						this.titleScroll += 2;

						if(this.titleScroll > defaultFont.stringWidth(statusText)) {
							this.titleScroll = -textWidth;
						}

						graphics.setClip(boxX + 5, textY, textWidth, fontHeight);
						graphics.drawString(statusText, boxX + 5 - this.titleScroll, textY, Graphics.LEFT | Graphics.TOP);
						return;
					}

					graphics.drawString(statusText, boxX + (boxW >> 1), textY, Graphics.TOP | Graphics.HCENTER);
					return;
				}

				final int textWidth = boxW - 10;
				graphics.setClip(boxX + 5, textY, textWidth, fontHeight);

				// The name and level label are joined and measured as one string, so the scroll
				// range covers both.
				if(textWidth < defaultFont.stringWidth(player.skills[skillIndex].name + player.getLevelLabel(skillIndex))) {
					this.titleScroll += 2;

					if(this.titleScroll > defaultFont.stringWidth(player.skills[skillIndex].name + player.getLevelLabel(skillIndex))) {
						this.titleScroll = -textWidth;
					}

					graphics.drawString(player.skills[skillIndex].name + player.getLevelLabel(skillIndex), boxX + 5 - this.titleScroll, textY, Graphics.LEFT | Graphics.TOP);
				} else {
					graphics.drawString(player.skills[skillIndex].name + player.getLevelLabel(skillIndex), boxX + (boxW >> 1), textY, Graphics.TOP | Graphics.HCENTER);
				}

				final int valueX = boxX + (boxW - 10);
				int powerIcon;

				// If the skill index has no mapped label, the power row and value row are left
				// out, but the title stays drawn.
				if((powerIcon = skillPowerLabelRow(skillIndex)) != -1) {
					drawFrameRow(graphics, powerIcon, boxX + 10, textY + 20, 0);
					drawNumber(graphics, player.skills[skillIndex].power, valueX, textY + 20, 0, 4);
					drawFrameRow(graphics, 25, boxX + 10, textY + 20 + 12, 0);
					drawNumber(graphics, player.getSkillCost(skillIndex), valueX, textY + 20 + 12, 0, 1);
					return;
				}
			}
		}
	}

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
		int popupX = 0;
        int popupY = 0;
        blinkTimer++;
		if (selIndex > -1) {
          // Only slots 0-11 map onto the grid. Slot 12 would fall on a fourth row below the board.
          int cellX = 49 + selIndex % 4 * 21;
          int cellY = 56 + selIndex / 4 * 20;
          // The popup anchor sits 5 pixels to the right of the selected cell.
          popupX = cellX + 16 + 5;
          popupY = cellY;
			// The animated frame marks the hovered cell only while it is not the cell already
			// picked, and no detail panel or prompt is open.
			if (selectedIndex != selIndex && actionState <= 1) {
				hoverCursor.paint(graphics, cellX - 1, cellY - 1, false, false, hoverCursor.frame, 0);
				hoverCursor.nextFrame();
			}

			if (actionState == 1) {
              cursorX = 49 + selectedIndex % 4 * 21;
              cursorY = 56 + selectedIndex / 4 * 20;
				cursorSprite.paint(graphics, cursorX, cursorY, false, false, cursorSprite.frameAt(7), 0);
			} else if (actionState > 1) {
				cursorSprite.paint(graphics, cellX, cellY, false, false, cursorSprite.frameAt(7), 0);
			}

		}

      int bagIndex = 0;

		// Page 2 shows the first twelve slots, any other page the next twelve
		if (menuCursor == 2) {
            bagIndex = selIndex;
			for (int i = 0; i < 12; i++) {
				if (player.inventory[i] != null) {
                  int iconIndex = player.inventory[i].icon;
                  int cellX = 49 + i % 4 * 21;
                  int cellY = 56 + i / 4 * 20;
					drawIcon(graphics, iconIndex, cellX, cellY);
					// Counts below 10 get a leading "0" drawn 5 pixels to the left of the count.
					// For example, a count of 7 draws "0" at cellX+14 and "7" at cellX+18, so it
					// reads "07".
					if (player.inventory[i].count < 10) {
						drawNumber(graphics, 0, cellX + 18 - 5 + 1, cellY + 11, 0, 1);
					}

					drawNumber(graphics, player.inventory[i].count, cellX + 18, cellY + 11, 0, 1);
				}
			}
		} else {
            // On any other page, the grid index is offset by 12, so slots must have room for at
            // least 24 entries.
            bagIndex = selIndex + 12;
			for (int i = 0; i < 12; i++) {
				if (player.inventory[i + 12] != null) {
                  int iconIndex = player.inventory[i + 12].icon;
                  int cellX = 49 + i % 4 * 21;
                  int cellY = 56 + i / 4 * 20;
					drawIcon(graphics, iconIndex, cellX, cellY);
					if (player.inventory[i + 12].count < 10) {
						drawNumber(graphics, 0, cellX + 18 - 5 + 1, cellY + 11, 0, 1);
					}

					drawNumber(graphics, player.inventory[i + 12].count, cellX + 18, cellY + 11, 0, 1);
				}
			}
		}

		// This tests the page-adjusted index, so on the second page the panel reads slot
		// selIndex+12.
		if (selIndex > -1 && player.inventory[bagIndex] != null) {
          // Only the first four effects are shown, because the block below has four places.
          int shownEffects = Math.min(player.inventory[bagIndex].effectCount(), 4);

			// Up to four effects, laid out in a two-by-two block
			for (int i = 0; i < shownEffects; i++) {
              int effectIcon;
				if ((effectIcon = effectLabelRow(player.inventory[bagIndex].effectId(i))) != -1) {
                  int textX;
					// n counts only effects that have an icon, so a skipped id leaves no gap.
					// Places 1-4 are (50,122), (50,136), (90,122) and (90,136). Their numbers are
					// right-aligned at x 89 or 129.
					textX = ++n == 1 || n == 2 ? 50 : 90;
                  int textY = n == 1 || n == 3 ? 122 : 136;
                  int numberX = n == 1 || n == 2 ? 89 : 129;
					drawFrameRow(graphics, effectIcon, textX, textY, -1);
					drawNumber(graphics, player.inventory[bagIndex].effectValue(i), numberX, textY, 0, 4);
				}
			}

			if (actionState < 1 && shopMode == 2) {
              // The popup is wide enough for three characters plus 10 pixels of margin.
              int popupWidth = charWidth * 3 + 10;
				// The right-most column opens the popup on the left side
				if ((bagIndex + 1) % 4 == 0) {
					// This moves the popup left by its width, the 16-pixel cell, the 5-pixel gap
					// and 2 more pixels, so it stays on screen.
					popupX -= popupWidth + 16 + 5 + 2;
				}

				// blinkTimer rises by one on every paint, so the popup shows only while the timer
				// is between 6 and 29.
				if (blinkTimer > 5 && blinkTimer < 30) {
					drawBox(graphics, popupX, popupY, popupWidth, 32, 5328976);
					drawFrameRowAligned(graphics, 28, popupX + popupWidth / 2, popupY + 5, 0, 17);
					cursorSprite.paint(graphics, popupX + 5, popupY + 20, false, false, cursorSprite.frameAt(10), 0);
					int sellPrice;
                  // The value shown is power/5, and never less than 1. For example, power 3 shows
                  // 1 and power 12 shows 2.
                  if ((sellPrice = player.inventory[bagIndex].price / 5) <= 0) {
						sellPrice = 1;
					}
                  int padding = 5;
					drawNumber(graphics, sellPrice, popupX + popupWidth - padding, popupY + 20, 0, 1);
				}
			}
		}

		if (shopMode == 2) {
			cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frameAt(4), 0);
		} else {
			cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frameAt(3), 0);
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
          if (bagIndex > -1 && animStep >= 10) {
				graphics.setColor(0);
				graphics.setFont(smallFont);
              int clipWidth = boxWidth - 32;
				graphics.setClip(146 - boxWidth + 26, 36, clipWidth, fontHeight);
				// Names wider than the panel scroll sideways
				if (clipWidth < defaultFont.stringWidth(player.inventory[bagIndex].title)) {
					// The name advances 2 pixels per frame. It then restarts at -clipWidth, which
					// brings it back in from the right edge of the clip.
					titleScroll += 2;
					if (titleScroll > defaultFont.stringWidth(player.inventory[bagIndex].title)) {
						titleScroll = -clipWidth;
					}

					graphics.drawString(player.inventory[bagIndex].title, 146 - boxWidth + 26 - titleScroll, 36, 20);
				} else {
					// Anchor 24 is TOP|RIGHT, so a short name ends at x 140.
					graphics.drawString(player.inventory[bagIndex].title, 140, 36, 24);
				}

				graphics.setClip(146 - boxWidth + 3, 58, boxWidth - 6, boxHeight - 25 - 6 - 5);
              int pageHeight = 61;
				drawText(graphics, 36, pageHeight, 104);
			}

			if (animStep >= 10) {
              int rowY = player.inventory[bagIndex].icon;
				// The clip is reset before drawing the icon frame, because the text clips above
				// are narrower than the icon area.
				SpriteData.resetClip(graphics);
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
			graphics.drawString(hotKeyText(1), 88, 92, 17);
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
	private static int effectLabelRow(int id) {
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
	private static int skillPowerLabelRow(int id) {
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
	private static int skillLabelRow(int id) {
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
		if (selIndex > -1) {
          int tileX = 61 + selIndex % 3 * 19;
          int tileY = 64 + selIndex / 3 * 19;
			if (actionState == 0) {
				hoverCursor.paint(graphics, tileX, tileY, false, false, hoverCursor.frame, 0);
				hoverCursor.nextFrame();
			} else {
				cursorSprite.paint(graphics, tileX + 1, tileY + 1, false, false, cursorSprite.frameAt(7), 0);
			}

			// The label is drawn only for an occupied slot.
			if (player.skills[selIndex] != null) {
				drawFrameRowAligned(graphics, skillLabelRow(selIndex), 89, 130, 0, 17);
			}
		}

		for (int i = 0; i < 9; i++) {
			if (player.skills[i] != null) {
				drawIcon(graphics, player.skills[i].icon, 62 + i % 3 * 19, 65 + i / 3 * 19);
			}
		}

		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frameAt(8), 0);
		// Drawn at the same point after frame 8, so frame 4 is painted on top.
		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frameAt(4), 0);
		if (actionState == 7) {
            int promptWidth = charWidth * 8 + 20;
            int promptX = 176 - promptWidth >> 1;
			drawBox(graphics, promptX, 87, promptWidth, 30, 16381889);
			graphics.setColor(0);
			graphics.setFont(smallFont);
			graphics.drawString(hotKeyText(0), 88, 92, 17);
		}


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
			if (selIndex > -1 && animStep >= 10) {
				graphics.setColor(0);
				graphics.setFont(smallFont);
              // A 40-pixel margin leaves 20 pixels on each side of the name.
              int clipWidth = panelWidth - 40;
				graphics.setClip(146 - panelWidth + 20, 36, clipWidth, fontHeight);
				if (clipWidth < defaultFont.stringWidth(player.skills[selIndex].name)) {
					titleScroll += 2;
					if (titleScroll > defaultFont.stringWidth(player.skills[selIndex].name)) {
						titleScroll = -clipWidth;
					}

					graphics.drawString(player.skills[selIndex].name, 146 - panelWidth + 20 - titleScroll, 36, 20);
				} else {
					// Anchor 17 is TOP|HCENTER, so a short name is centered on the screen.
					graphics.drawString(player.skills[selIndex].name, 88, 36, 17);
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
		if (selIndex > -1) {
          // List rows are 20 pixels apart. The row is measured from the first visible entry,
          // scrollTop, not from entry 0.
          int highlightY = 61 + (selIndex - scrollTop) * 20;
			graphics.setColor(7434352);
          int highlightX = 36;
			graphics.fillRect(highlightX, highlightY - 1, barX - highlightX, fontHeight + 2);
			titleScroll += 2;
			if (titleScroll > defaultFont.stringWidth(player.quests[selIndex].name)) {
				// -95 equals the width of the row clip, so the title re-enters from the right
				// edge.
				titleScroll = -95;
			}
		}

		graphics.setFont(smallFont);
		if (player.quests != null) {
			// The visible window may run past the end of the list, so each index is checked
			// against entries.length.
			for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
				if (i < player.quests.length && player.quests[i] != null) {
                  int textY = 61 + (i - scrollTop) * 20;
                  int rowX = 36 + 1;
					graphics.setClip(rowX, textY, 95, fontHeight);
					// Unlocked entries are drawn in the highlight color and the others in white.
					if (player.quests[i].isNew) {
						graphics.setColor(16763904);
					} else {
						graphics.setColor(16777215);
					}

					if (i == selIndex) {
						// Only the selected row scrolls. The other rows stay left-aligned and are
						// cut off by the 95-pixel clip.
						graphics.drawString(player.quests[i].name, rowX - titleScroll, textY, 20);
					} else {
						graphics.drawString(player.quests[i].name, rowX, textY, 20);
					}
				}
			}
		}

		paintBar(graphics);
		cursorSprite.paint(graphics, 88, 102, false, false, cursorSprite.frameAt(4), 0);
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
			if (selIndex > -1 && animStep >= 10) {
		    	graphics.setClip(146 - panelWidth + 3, 33, panelWidth - 6, panelHeight - 6);
				graphics.setColor(0);
				graphics.setFont(smallFont);
		    	graphics.setClip(37, 36, 95, fontHeight);
				graphics.drawString(player.quests[selIndex].name, 37 - titleScroll, 36, 20);
				graphics.setClip(146 - panelWidth + 3, 58, panelWidth - 6, panelHeight - 25 - 6 - 5);
				drawText(graphics, 36, 61, 104);
				// The stat rows move up as textScroll grows.
				drawDetails(graphics, player.quests[selIndex], 36, 61 - textScroll);
			}
		}

	}

	// Each stat takes two lines: its label, then value/maximum
	private void drawDetails(Graphics graphics, Entry entry, int x, int y) {
		// An entry with no stats draws nothing. itemNames, itemCounts and itemTargets must be
		// at least as long as itemIds.
		if (entry.itemIds == null) {
			return;
		}
		graphics.setColor(0);
		graphics.setFont(smallFont);
        // The first row starts at y + (lineCount - 2*count)*20. For example, with 3 stats and
        // lineCount 6 it starts at y, and with lineCount 4 it starts 40 pixels higher.
        int firstRowY = y + (lineCount - (entry.itemIds.length << 1)) * 20;
		for (int i = 0; i < entry.itemIds.length; i++) {
            graphics.drawString(new StringBuffer().append(entry.itemNames[i]).append(":").toString(), x, firstRowY + (i << 1) * 20, 20);
			graphics.drawString(new StringBuffer().append(entry.itemCounts[i]).append("/").append(entry.itemTargets[i]).toString(), 88, firstRowY + ((i << 1) + 1) * 20, 20);
		}
	}

	private void paintMenu(Graphics graphics) {
		drawFrameRowAligned(graphics, 26, 88, 43, -1, 17);
		for (int i = 0; i < pauseMenuItems.length; i++) {
			if (selIndex == i) {
				graphics.setColor(15789651);
			} else {
				graphics.setColor(16777215);
			}

			graphics.setFont(smallFont);
			// When continuing is possible, the first option is greyed, and this overrides the
			// selection color.
			if (player.saveDisabled && i == 0) {
				graphics.setColor(9208964);
			}

			// Rows are fontHeight+6 apart, starting at y 74. For example, with a 12-pixel font,
			// row 2 is at y 110.
			graphics.drawString(pauseMenuItems[i], 88, 64 + (fontHeight + 6) * i + 4 + 6, 17);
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
            int slot1Color = 0;
            int slot2Color = 0;
			// Highlight the chosen save slot
			if (saveSlot == 0) {
				slot1Color = 13565952;
			} else {
				slot2Color = 13565952;
			}

			graphics.setColor(slot1Color);
            int textX = panelX + 10;
			// Anchor 36 is BOTTOM|LEFT, so 102 and 122 are the baselines of the two slot rows.
			graphics.drawString("<1>", textX, 102, 36);
			// -1 marks an empty save slot. Any other value is shown as its level number.
			if (savedLevels[0] == -1) {
				drawShadowText(graphics, "No data", smallFont, textX + charWidth * 3, 102, slot1Color, 15724527, 36);
			} else {
				// "Level" text starts one character further left than "No data" so that the longer
				// string fits the box.
				drawShadowText(graphics, new StringBuffer().append("Level ").append(savedLevels[0]).toString(), smallFont, textX + charWidth * 2, 102, slot1Color, 15724527, 36);
			}

			graphics.setColor(slot2Color);
			graphics.drawString("<2>", textX, 122, 36);
			if (savedLevels[1] == -1) {
				drawShadowText(graphics, "No data", smallFont, textX + charWidth * 3, 122, slot2Color, 15724527, 36);
			} else {
				drawShadowText(graphics, new StringBuffer().append("Level ").append(savedLevels[1]).toString(), smallFont, textX + charWidth * 2, 122, slot2Color, 15724527, 36);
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

    private void paintPanel(Graphics g) {
        if (openingStage != -1) {
            return;
        }

        // Slide the status panel between top and bottom depending on where the player stands
        if (player.sprite.y < cameraY + 65 && hudY != 165) {
            hudY -= 6;
            if (hudY <= -36) {
                hudY = 201;
                hudX = 76;
            }
        } else if (hudY != 0 && player.sprite.y >= cameraY + 65) {
            hudY += 6;
            if (hudY >= 201) {
                hudY = -36;
                hudX = 0;
            }
        }

        int hpx = 18 + 6 + hudX;
        int hpy = 4 + 6 + hudY;
        int mpx = 14 + 6 + hudX;
        int mpy = 11 + 6 + hudY;
        int energyX = 8 + 6 + hudX;
        int energyY = 17 + 6 + hudY;

        SpriteData.resetClip(g);
        g.drawImage(barImages[0], 6 + hudX, 6 + hudY, 20);

        // Bar widths are proportional to the pool. Example: hp 30 of maxHp 60 fills 46*30/60 = 23
        // of 46 pixels. maxHp() and maxMp() must not be zero.
        int hp = 46 * player.hp / player.maxHp();
        int mp = 46 * player.mp / player.maxMp();
        // Energy is taken on a 0..100 scale, so a full 100 gives the 31-pixel bar. Only then does
        // the colour toggle each frame to blink.
        int energyWidth = 31 * player.energy / 100;

        g.setColor(15539236);
        g.fillRect(6 + hpx, 6 + hpy, hp, 2);
        g.setColor(10357518);
        g.fillRect(6 + hpx, 6 + hpy + 2, hp, 1);
        g.setColor(255);
        g.fillRect(6 + mpx, 6 + mpy, mp, 2);
        g.setColor(197564);
        g.fillRect(6 + mpx, 6 + mpy + 2, mp, 1);

        if (energyWidth < 31) {
            g.setColor(652809);
        } else {
            if (animFrames[0] == 0) {
                g.setColor(652809);
            } else {
                g.setColor(169505);
            }
            animFrames[0] ^= 1;
        }
        g.fillRect(6 + energyX, 6 + energyY, energyWidth, 1);

        int faceX = 12 + hudX;
        int faceY = 9 + hudY;
        if (energyWidth < 10) {
            SpriteData.drawImage(g, faceImages[0], 0, faceX, faceY, 20);
        } else if (energyWidth < 20) {
            // animFrames[1] cycles 0..6. Frames 4..6 show the left cell of the face strip and 0..3
            // the cell 16 pixels to the right, giving a two-cell blink.
            if (animFrames[1] < 6) {
                animFrames[1]++;
            } else {
                animFrames[1] = 0;
            }
            g.setClip(faceX, faceY, 16, 17);
            SpriteData.drawImage(g, faceImages[1], 0, faceX - (animFrames[1] > 3 ? 0 : 16), faceY, 20);
        } else if (energyWidth < 30) {
            if (animFrames[1] < 6) {
                animFrames[1]++;
            } else {
                animFrames[1] = 0;
            }
            g.setClip(faceX, faceY, 16, 17);
            SpriteData.drawImage(g, faceImages[2], 0, faceX - (animFrames[1] > 3 ? 0 : 16), faceY, 20);
        } else {
            if (animFrames[1] < 6) {
                animFrames[1]++;
            } else {
                animFrames[1] = 0;
            }
            g.setClip(faceX, faceY, 16, 17);
            SpriteData.drawImage(g, faceImages[3], 0, faceX - (animFrames[1] > 3 ? 0 : 16), faceY, 20);
        }
        SpriteData.resetClip(g);
        drawNumber(g, player.gold, 6 + barImages[0].getWidth() - 3 + hudX, 15 + hudY, 4, 0);
    }

    private void setupBar(int x, int y, int width, int height, int rows, int total) {
        this.scrollTop = 0;
        this.barX = x;
        this.thumbY = this.barY = y;
        this.barWidth = width;
        this.barHeight = height;
        this.visibleRows = rows;
        this.totalRows = total;
        // When everything fits, the thumb is zero length, and thumbStep is left unchanged from
        // the last bar set up.
        if (total <= rows) {
            this.thumbLength = 0;
        } else {
            // Thumb length is the track height scaled by the visible fraction, done in hundredths
            // and truncated. Example: height=60, rows=4, total=10 gives 60*4*100/10 = 2400, then /100
            // = 24 pixels.
            this.thumbLength = height * rows * 100 / total;
            this.thumbLength /= 100;
            // Pixels the thumb moves per row of scroll. With a 24-pixel thumb and 4 rows: 24*100/4
            // = 600, then /100 = 6 pixels per row. This writes the shared static thumbStep field,
            // which updateBarY reads.
            thumbStep = this.thumbLength * 100 / rows;
            thumbStep /= 100;
        }
    }

    private void updateBarY() {
        this.thumbY = this.barY + this.scrollTop * thumbStep;
    }

    private void keepVisible(int index) {
        if (index - this.scrollTop > this.visibleRows - 1) {
            this.scrollTop = index - (this.visibleRows - 1);
        }
    }

    private void setScrollOffset(int idx) {
        if (idx >= 0 && idx < this.scrollTop) {
            this.scrollTop = idx;
            if (this.scrollTop < 0) {
                // Unreachable here: the guard only assigns idx when idx is non-negative, so the
                // result can never drop below zero.
                this.scrollTop = 0;
            }
        }
    }

    private void paintBar(Graphics g) {
        this.updateBarY();
        SpriteData.resetClip(g);
        g.setColor(2368548);
        g.fillRect(this.barX, this.barY, this.barWidth + 2, this.barHeight + 2);
        g.setColor(7434352);
        // At the last page the thumb is pinned to the bottom of the track, so rounding in the
        // per-row step cannot leave a gap under it.
        if (this.scrollTop + this.visibleRows == this.totalRows) {
            g.fillRect(this.barX + 1, this.barY + 1 + (this.barHeight - this.thumbLength), this.barWidth, this.thumbLength);
            return;
        }

        g.fillRect(this.barX + 1, this.thumbY + 1, this.barWidth, this.thumbLength);
    }

    private static void drawFrameRow(Graphics g, int idx, int x, int y, int spacing) {
        short[] glyphs = getFontGlyphs(idx);
        int length = getFontGlyphs(idx).length;
        for (int i = 0; i < length; ++i) {
            drawGlyph(g, glyphs[i], x + (6 + spacing) * i, y);
        }
    }

    private static void drawFrameRowAligned(Graphics g, int idx, int x, int y, int spacing, int align) {
        short[] glyphs = getFontGlyphs(idx);
        int length = getFontGlyphs(idx).length;
        int offset = x;
        // The values 20, 17 and 24 are the usual Graphics anchor combinations for left, horizontal
        // centre and right, each taken with TOP.
        if (align == 20) {
            offset = x;
        } else if (align == 17) {
            // Centred alignment shifts left by half the run width. Example: 3 glyphs with spacing
            // 1 span 6*3+1*2 = 20 pixels, so the start is x-10.
            offset = x - (6 * length + spacing * (length - 1) >> 1);
        } else if (align == 24) {
            offset = x - (6 * length + spacing * (length - 1));
        }

        for (int i = 0; i < length; ++i) {
            drawGlyph(g, glyphs[i], offset + (6 + spacing) * i, y);
        }
    }

    private static void drawGlyph(Graphics g, int glyph, int x, int y) {
        // The digit sheet is a grid of 6x7 cells with 10 per row. Glyph 23 is taken from column 3,
        // row 2, at offset (18,14).
        int bx = glyph % 10 * 6;
        int by = glyph / 10 * 7;
        g.setClip(x, y, 6, 7);
        g.drawImage(fontSheet, x - bx, y - by, 20);
        // Restores a fixed full-screen clip instead of the previous one, so callers must set their
        // own clip again afterwards.
        g.setClip(0, 0, 176, 205);
    }

    public static void drawNumber(Graphics g, int value, int x, int y, int style, int alignMode) {
        Image image = null;
        int width = 0;
        int height = 0;
        int spacing = 0;
        switch (style) {
            case 0:
                image = numberSheets[style];
                width = 5;
                height = 7;
                spacing = 5;
                break;
            case 1:
                image = numberSheets[style];
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 2:
                if (numberSheets[style] == null) {
                    // Styles 2 and 3 are recoloured copies of the same sheet, built on first use
                    // and then cached in numberSheets. Styles 0, 1 and 4 must already be loaded;
                    // otherwise drawDigits draws nothing.
                    image = numberSheets[style] = loadSheet("/num_large.png", 0);
                } else {
                    image = numberSheets[style];
                }
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 3:
                if (numberSheets[style] == null) {
                    image = numberSheets[style] = loadSheet("/num_large.png", 1);
                } else {
                    image = numberSheets[style];
                }
                width = 6;
                height = 8;
                spacing = 6;
                break;
            case 4:
                image = numberSheets[style];
                width = 10;
                height = 13;
                spacing = 8;
        }
        drawDigits(g, image, value, x, y, width, height, alignMode, spacing);
    }

    private static Image loadSheet(String path, int palette) {
        int[] oldColors = new int[]{4671303, 15070447};
        int[] newColors;
        if (palette == 0) {
            newColors = new int[]{2368548, 16773632};
        } else {
            newColors = new int[]{2368548, 16711680};
        }

        int length = 0;
        Image image = null;

        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            // available() is taken as the full resource length. This assumes the whole resource is
            // readable in a single read call. Any failure leaves the result null.
            byte[] data = new byte[length = stream.available()];
            stream.read(data);
            stream.close();
            image = recolorPng(data, length, oldColors, newColors);
        } catch (Exception e) {
        }

        return image;
    }

    private static void drawDigits(Graphics g, Image image, int value, int x, int y, int digitWidth, int digitHeight, int mode, int spacing) {
        if (image == null) {
            return;
        }
        String text = "" + value;
        int lastDigit = text.length() - 1;
        // Modes 0, 2 and 5 draw left-aligned from x. Mode 2 puts sheet cell 10 before the digits,
        // and mode 5 puts cell 11 after them. Modes 1, 3 and 4 are right-aligned ending at x.
        // Mode 3 adds cell 10 at the right, and mode 4 adds cell 10 before the first digit. Mode 6
        // only draws cell 12 or 13 for the values 11 and 10.
        if (mode != 0 && mode != 2 && mode != 5) {
            if (mode == 6) {
                g.setClip(x, y, digitWidth, digitHeight);
                if (value == 11) {
                    g.drawImage(image, x - 12 * digitWidth, y, 20);
                } else if (value == 10) {
                    g.drawImage(image, x - 13 * digitWidth, y, 20);
                }
            } else {
                if (mode == 3) {
                    x -= spacing;
                    g.setClip(x, y, digitWidth, digitHeight);
                    g.drawImage(image, x - 10 * digitWidth, y, 20);
                }

                int base = x - (lastDigit + 1) * spacing;

                for (int idx = 0; idx < lastDigit + 1; ++idx) {
                    g.setClip(base + spacing * (lastDigit - idx), y, digitWidth, digitHeight);
                    // Picks digit idx counted from the right. Example: value 482, idx 1 gives
                    // 482%100/10 = 8, so the sheet shifts by 8 cells. A negative value yields
                    // negative offsets, which the sheet does not cover.
                    g.drawImage(image, base + spacing * (lastDigit - idx) - value % powInt(10, idx + 1) / powInt(10, idx) * digitWidth, y, 20);
                }

                if (mode == 4) {
                    int sx = base - digitWidth;
                    g.setClip(sx, y, digitWidth, digitHeight);
                    g.drawImage(image, sx - 10 * digitWidth, y, 20);
                }
            }
        } else {
            if (mode == 2) {
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(image, x - 10 * digitWidth, y, 20);
                x += spacing;
            } else if (mode == 5) {
                g.setClip(x - 1 + spacing * (lastDigit + 1), y, digitWidth, digitHeight);
                g.drawImage(image, x - 1 + spacing * (lastDigit + 1) - 11 * digitWidth, y, 20);
            }

            for (int idx = lastDigit; idx > -1; --idx) {
                g.setClip(x + spacing * (lastDigit - idx), y, digitWidth, digitHeight);
                g.drawImage(image, x + spacing * (lastDigit - idx) - value % powInt(10, idx + 1) / powInt(10, idx) * digitWidth, y, 20);
            }
        }
    }

    /**
     * Positive exponents only: a negative exp returns base itself. initActor relies on (-1)^1 = -1
     * and (-1)^2 = 1 for a random sign.
     */
    private static int powInt(int base, int exp) {
        int result = base;
        if (exp == 0) {
            return 1;
        } else if (exp == 1) {
            return base;
        }

        for (int i = 2; i <= exp; ++i) {
            result *= base;
        }

        return result;
    }

    private static void drawIcon(Graphics g, int idx, int x, int y) {
        g.setClip(x, y, 16, 16);
        g.drawImage(iconSheet, x - idx % 6 * 16, y - idx / 6 * 16, 20);
    }

    private static void addSpawn(int value) {
        // Grows capacity by five beyond the current count once it is full. The second allocation
        // is overwritten straight away by the copied array.
        if (spawnCount >= spawnCapacity) {
            int[] grown = new int[spawnCount + 5];
            System.arraycopy(spawnList, 0, grown, 0, spawnCount);
            spawnList = new int[spawnCount + 5];
            spawnList = grown;
            spawnCapacity = spawnCount + 5;
        }
        spawnList[spawnCount] = value;
        ++spawnCount;
    }

    private static void resetSpawns() {
        spawnList = new int[5];
        spawnCapacity = 5;
        spawnCount = 0;
    }

    public static void clearHitFlags() {
        if (gameObjects == null) {
            return;
        }

        for (int idx = 0; idx < gameObjects.length; ++idx) {
            gameObjects[idx].alive = false;
        }
    }

    private static void selectTarget() {
        if (gameObjects == null) {
            return;
        }
        int next;
        int dist;
        // With no focus, picks the nearest alive, targetable enemy, measured against player.lockRange
        // as the starting bound. Kind 8 is always skipped, and kind 5 is skipped while
        // hostileEnabled is false.
        if (selectedObject == -1) {
            int best = player.lockRange;
            int idx = 0;

            for (idx = 0; idx < gameObjects.length; ++idx) {

                if (gameObjects[idx].alive) {

                    if (gameObjects[idx].kind == 5) {
                        if (!hostileEnabled) {
                            continue;
                        }
                    } else if (gameObjects[idx].kind == 8) {

                        continue;

                    }

                    dist = approxDistance(player.sprite.x - gameObjects[idx].centerX(), player.sprite.y - gameObjects[idx].centerY());
                    if (dist < best) {
                        best = dist;

                        selectedObject = idx;
                    }
                }
            }
        } else {
            // With a focus, cycles to the next eligible enemy after the current one, wrapping to
            // 0. It stops unchanged if it comes back round to the current one.
            next = selectedObject + 1;
            if (next > gameObjects.length - 1) {
                next = 0;
            }

            do {
                if (next == selectedObject) {
                    break;
                }

                if (gameObjects[next].alive && (gameObjects[next].kind != 5 || hostileEnabled) && gameObjects[next].kind != 8) {
                    selectedObject = next;
                    break;
                }

                ++next;
                if (next > gameObjects.length - 1) {
                    next = 0;
                }
            } while (true);
        }

        if (selectedObject != -1) {
            player.target = gameObjects[selectedObject];
        }
    }

    private static void buildActors(int count, int[] spriteIndexes) {
        Sprite[] sprites = new Sprite[count];
        gameObjects = new GameObject[count];
        int linkedCount = 0;
        int turretCount = 0;

        for (int idx = 0; idx < gameObjects.length; ++idx) {
            sprites[idx] = Sprite.sprites[spriteIndexes[idx]];
            int width = sprites[idx].boxRight - sprites[idx].boxLeft;
            int height = sprites[idx].boxBottom - sprites[idx].boxTop;
            gameObjects[idx] = new GameObject(sprites[idx], width, height);
            sprites[idx].actorIndex = idx;
            gameObjects[idx].setPosition(sprites[idx].x, sprites[idx].y);

            // The indexes into attrs follow the fixed layout of the sprite's attribute record.
            // Setting kind and variant from attrs[0] must come after assignAi so the special codes
            // override the defaults.
            gameObjects[idx].initStats(sprites[idx].attrs[1], sprites[idx].attrs[2], sprites[idx].attrs[3], sprites[idx].attrs[4], sprites[idx].attrs[5], sprites[idx].attrs[9], sprites[idx].attrs[12], 4, sprites[idx].attrs[13]);

            gameObjects[idx].variant = sprites[idx].attrs[0];

            gameObjects[idx].range = sprites[idx].attrs[8];
            gameObjects[idx].setSpeed(sprites[idx].attrs[6]);
            gameObjects[idx].speedLimit = sprites[idx].attrs[10];
            gameObjects[idx].maxSpeed = 64;
            byte[] leadingBox = sprites[idx].spriteData.getLeadingBox(sprites[idx].frame);

            gameObjects[idx].setReach(8 - leadingBox[0] + 5, 5 - leadingBox[1]);
            gameObjects[idx].group = sprites[idx].attrs[7];

            gameObjects[idx].maxRange = 96;

            gameObjects[idx].spawnAction = gameObjects[idx].sprite.action;

            assignAi(gameObjects[idx], sprites[idx].attrs[11]);

            if (sprites[idx].attrs[0] == 11) {

                gameObjects[idx].guard = true;
                gameObjects[idx].variant = 1;
                gameObjects[idx].kind = 2;
            } else if (sprites[idx].attrs[0] == 12) {

                gameObjects[idx].guard = true;
                gameObjects[idx].kind = 2;
                gameObjects[idx].variant = 2;

            } else {
                gameObjects[idx].guard = false;

            }

            // The codes 100 and 400 register the actor as the player's boss, and the last
            // one built wins. Codes 300 and 500 record the actor's index for launchPair and
            // activateTurrets. The slot counters start from 0 on each build, but the arrays hold
            // only 6 and 5 entries.
            if (sprites[idx].attrs[0] == 100) {
                gameObjects[idx].setHealth(100);
                gameObjects[idx].power *= 16;
                gameObjects[idx].kind = 4;
                player.boss = gameObjects[idx];

            } else if (sprites[idx].attrs[0] == 200) {
                gameObjects[idx].kind = 5;
                gameObjects[idx].power = 0;
                player.trackActor(gameObjects[idx]);

            } else if (sprites[idx].attrs[0] == 300) {
                gameObjects[idx].kind = 8;
                gameObjects[idx].power = 0;
                player.trackActor(gameObjects[idx]);
                linkedEnemies[linkedCount] = idx;
                linkedCount++;

            } else if (sprites[idx].attrs[0] == 400) {
                gameObjects[idx].setHealth(400);
                gameObjects[idx].power *= 50;
                gameObjects[idx].kind = 9;
                gameObjects[idx].stage = 3;
                player.boss = gameObjects[idx];

            } else if (sprites[idx].attrs[0] == 500) {
                gameObjects[idx].setHealth(500);
                gameObjects[idx].power = 0;
                gameObjects[idx].kind = 14;
                player.trackActor(gameObjects[idx]);
                turrets[turretCount] = idx;
                turretCount++;

            }

        }

    }

    private static void assignAi(GameObject actor, int id) {

        if (id < 0) {
            return;
        }
        actor.ai = aiTable[id];
    }

    private static void loadAiTable() {
        try {
            DataInputStream stream = new DataInputStream("/ai.hy".getClass().getResourceAsStream("/ai.hy"));
            short count = stream.readShort();
            aiTable = new short[count][][];
            // Skips a table of count two-byte entries that is not used, so reading starts at the
            // first record. Any read error leaves aiTable partly filled or null.
            stream.skip(count * 2);

            for (int i = 0; i < count; ++i) {
                short rowCount = readVarUnsigned(stream);
                aiTable[i] = new short[rowCount][];

                for (int j = 0; j < rowCount; ++j) {
                    short cellCount = readVarUnsigned(stream);
                    aiTable[i][j] = new short[cellCount];

                    for (int k = 0; k < cellCount; ++k) {
                        aiTable[i][j][k] = readVarUnsigned(stream);
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    private void updateActors() {
        if (gameObjects == null) {
            return;
        }

        for (int idx = 0; idx < gameObjects.length; ++idx) {
            gameObjects[idx].setLastTick(System.currentTimeMillis());


            checkRespawn(gameObjects[idx]);

            // Only actors that are not active, or of kind 9, get a turn. advanceUnitTurn runs
            // first for every actor, and a true result also skips the actor.
            if (advanceUnitTurn(gameObjects[idx]) || gameObjects[idx].sprite.dormant && gameObjects[idx].kind != 9) {
                continue;
            }

            if (gameObjects[idx].respawn) {
                if (!gameObjects[idx].sprite.ready) {
                    continue;
                }

                gameObjects[idx].respawn = false;
                gameObjects[idx].sprite.touched = true;
                gameObjects[idx].setAction(gameObjects[idx].sprite, gameObjects[idx].spawnAction, false);
                checkCollisions(gameObjects[idx]);

                if (gameObjects[idx].kind == 14) {
                    activateActor(gameObjects[idx], gameObjects[idx].sprite.x, gameObjects[idx].sprite.y + 10);
                }
            }

            if (gameObjects[idx].stunTurns > 0) {
                gameObjects[idx].stunTurn();
            } else {
                // Kinds form a state machine. 1 chases while the path is clear. Otherwise it moves
                // to 3, which walks back for a timer set to the Manhattan distance to target. 3
                // then becomes 2, which patrols until a non-guard sees a clear path and returns to
                // 1.
                switch (gameObjects[idx].kind) {
                    case 1:
                        if (player.hp > 0 && isPlayerInRange(gameObjects[idx], 1)) {
                            chasePlayer(gameObjects[idx]);
                        } else {
                            gameObjects[idx].timer = Math.abs(gameObjects[idx].sprite.x - gameObjects[idx].homeX) + Math.abs(gameObjects[idx].sprite.y - gameObjects[idx].homeY);
                            gameObjects[idx].kind = 3;
                            gameObjects[idx].cooldown = 2;
                            gameObjects[idx].moved = false;
                        }
                        break;
                    case 2:
                        if (!gameObjects[idx].guard && isPlayerInRange(gameObjects[idx], 2)) {
                            gameObjects[idx].kind = 1;
                            gameObjects[idx].setLeashAnchor();
                        } else {
                            updateUnitPath(gameObjects[idx]);
                        }
                        break;
                    case 3:
                        if (gameObjects[idx].timer <= 0) {
                            gameObjects[idx].kind = 2;
                            gameObjects[idx].lockedOn = true;
                            gameObjects[idx].resetPath();
                            gameObjects[idx].setLeashAnchor();
                        } else {
                            moveUnitTowardTarget(gameObjects[idx]);
                            gameObjects[idx].timer -= gameObjects[idx].getSpeedStep();
                        }
                        break;
                    case 4:
                        updateAi(gameObjects[idx]);
                        break;
                    case 5:
                        updateLinkedActor(gameObjects[idx]);
                        break;

                    case 8:
                        bounceActor(gameObjects[idx]);

                        break;

                    case 9:
                        updateWaypointMover(gameObjects[idx]);
                        break;

                    case 14:
                        bounceActor(gameObjects[idx]);

                        break;
                }

                gameObjects[idx].endTurn();
            }
        }
    }

    private void launchPair(int x, int y) {
        // Takes the next two entries recorded for code 300. linkedCursor only grows until
        // resetLaunch, so each call uses up a pair.
        GameObject first = gameObjects[linkedEnemies[linkedCursor++]];
        first.sprite.dormant = false;
        first.setAction(first.sprite, 3, true);
        initActor(first, x, y);
        GameObject second = gameObjects[linkedEnemies[linkedCursor++]];
        second.sprite.dormant = false;
        second.setAction(second.sprite, 3, true);
        initActor(second, x, y);
    }

    private void activateTurrets(int x, int y) {
        // Walks all five slots, so unused slots point at enemy 0.
        for (int idx = 0; idx < turrets.length; ++idx) {
            activateActor(gameObjects[turrets[idx]], x, y);
        }

        bounceWalls = true;
    }

    private void activateActor(GameObject actor, int x, int y) {
        actor.sprite.dormant = false;
        initActor(actor, x, y);
    }

    private static void initActor(GameObject actor, int x, int y) {
        actor.sprite.touched = true;
        actor.cooldown = 0;
        actor.setX(x);
        actor.setY(y);
        // Random step of 1..4 pixels in a random direction on each axis
        actor.dx = (byte) (randomInRange(1, 4) * powInt(-1, randomInRange(1, 2)));
        actor.dy = (byte) (randomInRange(1, 4) * powInt(-1, randomInRange(1, 2)));
    }

    private void bounceActor(GameObject actor) {
        if (!actor.sprite.dormant) {
            // The play field is mapWidth*16 by mapHeight*16, with y offset by 17. Corners reverse
            // both axes, and edges reverse one. When bounceWalls is off, touching any edge
            // deactivates the actor instead.
            if (actor.x <= 0 && actor.y - 17 <= 0 || actor.x >= mapWidth * 16 && actor.y - 17 <= 0 || actor.x >= mapWidth * 16 && actor.y - 17 >= mapHeight * 16 || actor.x <= 0 && actor.y - 17 >= mapHeight * 16) {
                if (bounceWalls) {
                    actor.dx *= -1;
                    actor.dy *= -1;
                } else {
                    actor.sprite.dormant = true;
                }
            } else if (actor.x <= 0 && actor.y - 17 > 0) {
                if (bounceWalls) {
                    actor.dx *= -1;
                } else {
                    actor.sprite.dormant = true;
                }
            } else if (actor.x > 0 && actor.y - 17 <= 0) {
                if (bounceWalls) {
                    actor.dy *= -1;
                } else {
                    actor.sprite.dormant = true;
                }
            } else if (actor.x >= mapWidth * 16 && actor.y - 17 > 0) {
                if (bounceWalls) {
                    actor.dx *= -1;
                } else {
                    actor.sprite.dormant = true;
                }
            } else if (actor.x > 0 && actor.y - 17 >= mapHeight * 16) {
                if (bounceWalls) {
                    actor.dy *= -1;
                } else {
                    actor.sprite.dormant = true;
                }
            }

            actor.moveX(actor.dx);
            actor.moveY(actor.dy);
        }

    }

    private boolean hideTimeUp(long now) {
        // Strictly greater than the interval. The first call returns true once 5000 ms have passed
        // since time zero, because startTick starts at 0.
        if (now - this.startTick > this.tickInterval) {
            this.startTick = now;
            return true;
        } else {
            return false;
        }
    }

    private boolean moveTimeUp(long now) {
        if (now - this.lastTick > this.tickInterval) {
            this.lastTick = now;
            return true;
        } else {
            return false;
        }
    }

    private void resetLaunch() {
        this.waypointIndex = -1;
        this.linkedCursor = 0;
    }

  // advances to the next waypoint; returns 1 once all waypoints have been visited
  private int nextWaypoint() {
    this.waypointIndex += 1;
    if (this.waypointIndex > 2) {
      this.linkedCursor = 0;
      this.waypointIndex = 0;
      return 1;
    }
    waypointTarget[0] = this.waypoints[this.waypointIndex][0];
    waypointTarget[1] = this.waypoints[this.waypointIndex][1];
    return 0;
  }

  /**
   * State machine for the waypoint mover: 1 waits, 2 walks, 7 lands, 10 rises off the top, 12
   * waits out of view, 11 drops back in at x 88, 13 waits again, and 3 shows the linked enemies
   * and starts walking.
   */
  private void updateWaypointMover(GameObject actor) {
    int result = 0;
    switch (actor.state) {
      case 1: {
        long now = System.currentTimeMillis();
        // Once interval B has passed, pick the next waypoint. Until then, fall through and push
        // the player away from this actor.
        if (moveTimeUp(now)) {
          // All waypoints have been used, so leave by rising off the screen.
          if (nextWaypoint() == 1) {
            actor.setAction(actor.sprite, 6, true);
            actor.state = 10;
            actor.stateTime = 0;
            return;
          }
          int dx = this.waypointTarget[0] - actor.x;
          int dy = this.waypointTarget[1] - actor.y;
          int dist = approxDistance(dx, dy);
          // Integer division truncates toward zero, giving at most 4 px per axis. For example, if
          // distance returns 40 for dx 3, then 3*4/40 is 0, and the checks below force it to 1 so
          // that axis still closes.
          this.waypointStep[0] = (dx * 4 / dist);
          this.waypointStep[1] = (dy * 4 / dist);
          if ((Math.abs(dx) > 0) && (this.waypointStep[0] == 0)) {
            this.waypointStep[0] = (dx / Math.abs(dx));
          }
          if ((Math.abs(dy) > 0) && (this.waypointStep[1] == 0)) {
            this.waypointStep[1] = (dy / Math.abs(dy));
          }
          actor.setAction(actor.sprite, 0, true);
          actor.state = 2;
          actor.stateTime = 1;
          return;
        }
        // The player is shoved along each axis by up to 3 px. Direction codes follow the rest of
        // the file: 3 is +x, 2 is -x, 1 is +y, 0 is -y.
        int dx = player.sprite.x - actor.x;
        int dy = player.sprite.y - actor.y;
        int dist = approxDistance(dx, dy);
        this.waypointStep[0] = (dx * 3 / dist);
        this.waypointStep[1] = (dy * 3 / dist);
        if (this.waypointStep[0] != 0) {
          if (this.waypointStep[0] > 0) {
            player.sprite.speed = this.waypointStep[0];
            result = checkMove(player.sprite, 3);
            player.stopMoving();
          } else if (this.waypointStep[0] < 0) {
            player.sprite.speed = (-1 * this.waypointStep[0]);
            result = checkMove(player.sprite, 2);
            player.stopMoving();
          }
          // Runs once per axis, so a diagonal shove is applied as two separate moves.
          applyMove(player, result);
        }
        if (this.waypointStep[1] != 0) {
          if (this.waypointStep[1] > 0) {
            player.sprite.speed = this.waypointStep[1];
            result = checkMove(player.sprite, 1);
            player.stopMoving();
          } else if (this.waypointStep[1] < 0) {
            player.sprite.speed = (-1 * this.waypointStep[1]);
            result = checkMove(player.sprite, 0);
            player.stopMoving();
          }
          applyMove(player, result);
        }
        return;
      }
      case 2: {
        actor.moveX(this.waypointStep[0]);
        actor.moveY(this.waypointStep[1]);
        int dx = this.waypointTarget[0] - actor.x;
        int dy = this.waypointTarget[1] - actor.y;
        int dist = approxDistance(dx, dy);
        // Stop an axis once it is exactly aligned, so the forced 1 px step cannot overshoot and
        // oscillate.
        if (Math.abs(dx) == 0) {
          this.waypointStep[0] = 0;
        }
        if (Math.abs(dy) == 0) {
          this.waypointStep[1] = 0;
        }
        // Within 6 px, snap onto the waypoint, because the fixed-size steps may never land on it
        // exactly.
        if (dist < 6) {
          actor.setX(this.waypointTarget[0]);
          actor.setY(this.waypointTarget[1]);
          actor.setAction(actor.sprite, 2, true);
          actor.sprite.selectable = false;
          actor.state = 7;
          actor.stop();
          actor.setFacing(1);
          actor.ready = false;
          player.pendingMove = true;
          player.notifyActor(actor, 1);
          return;
        }
        break;
      }
      case 3: {
        // Every id in linkedEnemies must be a valid index into enemies. The array starts as six
        // zeros.
        for (int i = 0; i < linkedEnemies.length; i++) {
          gameObjects[linkedEnemies[i]].sprite.hidden = true;
        }
        resetLaunch();
        // The return value is ignored here. The counters were reset when the last waypoint ended
        // the previous round, so this goes to waypoints[1].
        nextWaypoint();
        int dx = this.waypointTarget[0] - actor.x;
        int dy = this.waypointTarget[1] - actor.y;
        int dist = approxDistance(dx, dy);
        this.waypointStep[0] = (dx * 4 / dist);
        this.waypointStep[1] = (dy * 4 / dist);
        if ((Math.abs(dx) > 0) && (this.waypointStep[0] == 0)) {
          this.waypointStep[0] = (dx / Math.abs(dx));
        }
        if ((Math.abs(dy) > 0) && (this.waypointStep[1] == 0)) {
          this.waypointStep[1] = (dy / Math.abs(dy));
        }
        actor.setAction(actor.sprite, 0, true);
        actor.state = 2;
        actor.stateTime = 1;
        break;
      }
      case 7:
        // Only the end of the landing animation (phase 2) re-arms the actor.
        if (actor.sprite.action == 2) {
          if (actor.sprite.finished) {
            actor.setAction(actor.sprite, 1, true);
            actor.sprite.selectable = true;
            actor.state = 1;
            this.lastTick = System.currentTimeMillis();
            actor.stateTime = 0;
            // The 17 px offset places the launch point below the actor's origin. advanceUnitTurn
            // uses the same offset.
            launchPair(actor.x, actor.y + 17);
            return;
          }
        }
        break;
      case 10:
        actor.moveY(-3);
        // Once above the top edge, the actor is out of view. State 12 waits for interval A.
        if (actor.y < 0) {
          actor.sprite.hidden = true;
          actor.state = 12;
          actor.stateTime = 0;
          this.startTick = System.currentTimeMillis();
          return;
        }
        break;
      case 11:
        actor.moveY(3);
        // Descends until y passes 102, then waits in state 13.
        if (actor.y > 102) {
          actor.state = 13;
          actor.setAction(actor.sprite, 1, true);
          return;
        }
        break;
      case 12: {
        long now = System.currentTimeMillis();
        if (hideTimeUp(now)) {
          this.bounceWalls = false;
          actor.sprite.hidden = false;
          actor.state = 11;
          actor.setX(88);
          return;
        }
        break;
      }
      case 13: {
        long now = System.currentTimeMillis();
        if (hideTimeUp(now)) {
          this.bounceWalls = true;
          actor.state = 3;
        }
        break;
      }
    }
  }

  /**
   * Does nothing once the menu actor is dead, or while hostileEnabled is set. The actor is made
   * unselectable in both the second case and later ones.
   */
  private void updateLinkedActor(GameObject actor) {
    if (player.boss.dead) {
      return;
    }
    int index = Sprite.sprites[actor.spriteIndex].groupIndex;
    actor.sprite.selectable = false;
    actor.stateTime = 0;
    if (hostileEnabled) {
      return;
    }
    if (!gameObjects[index].locked) {
      // Facing 0 locks the actor. Facing 4 records the player's position, which
      // reappearAtSavedPlace will use for the group's actor.
      if (actor.sprite.step == 0) {
        actor.locked = true;
      } else if (actor.sprite.step == 4) {
        savedPlayerX = player.sprite.x;
        savedPlayerY = player.sprite.y;
      }
      if (actor.sprite.finished) {
        actor.locked = false;
        actor.setAction(actor.sprite, 9, false);
        reappearAtSavedPlace(gameObjects[index]);
      }
    }
  }

  /**
   * Shows a living actor again at the saved player position. Dead actors are left alone.
   */
  private static void reappearAtSavedPlace(GameObject actor) {
    if (!actor.dead) {
      actor.sprite.hidden = false;
      actor.setX(savedPlayerX);
      actor.setY(savedPlayerY);
      actor.setAction(actor.sprite, 8, true);
    }
  }

  /**
   * Row 0 of rateTable is refreshed every call. Column 0 is the attack chance in state 2,
   * column 1 is the chance to switch to subState 5 once out of action points, and column 2 is the
   * chance in subState 5. Each is compared with randomInRange(0, 100).
   */
  private void updateAi(GameObject actor) {
    int percent;
    // Integer percent. For example, health 40 of 100 gives 40, which selects row 2. Exactly 50
    // also falls to row 2, and 30 or below selects row 3.
    if ((percent = actor.health * 100 / actor.maxHealth()) > 50) {
      rateTable[0][0] = rateTable[1][0];
      rateTable[0][1] = rateTable[1][1];
      rateTable[0][2] = rateTable[1][2];
    } else if (percent > 30) {
      rateTable[0][0] = rateTable[2][0];
      rateTable[0][1] = rateTable[2][1];
      rateTable[0][2] = rateTable[2][2];
    } else {
      rateTable[0][0] = rateTable[3][0];
      rateTable[0][1] = rateTable[3][1];
      rateTable[0][2] = rateTable[3][2];
    }
    switch (actor.state) {
      case 1:
        switch (actor.subState) {
          case 5:
            if (actor.sprite.finished) {
              // attackSkipped forces this branch regardless of the roll. It is set when the player
              // comes within 5 px vertically in state 2, and it is consumed here.
              if ((randomInRange(0, 100) < rateTable[0][2]) || (attackSkipped)) {
                attackSkipped = false;
                actor.subState = 7;
                actor.setAction(actor.sprite, 5, false);
                actor.stateTime = 1;
                // groupIndex links this actor to its partner in enemies, and that partner's
                // groupIndex links to a second one. Both are revived, and player.target is cleared
                // if it was either of them.
                int index = Sprite.sprites[actor.spriteIndex].groupIndex;
                if (gameObjects[index].equals(player.target)) {
                  player.target = null;
                }
                gameObjects[index].setAction(gameObjects[index].sprite, 9, true);
                gameObjects[index].locked = false;
                gameObjects[index].dead = false;
                int other = Sprite.sprites[gameObjects[index].spriteIndex].groupIndex;
                if (gameObjects[other].equals(player.target)) {
                  player.target = null;
                }
                gameObjects[other].setAction(gameObjects[other].sprite, 9, true);
                gameObjects[other].locked = false;
                gameObjects[other].dead = false;
                player.pendingMove = true;
              } else {
                // If the roll fails, the actor builds a 220-point pool. It is drained by 4, 8 or
                // 16 per tick depending on facing, so it lasts between 14 and 55 ticks.
                actor.actionPoints = 220;
                actor.subState = 6;
                actor.setAction(actor.sprite, 4, false);
                actor.stateTime = 0;
                player.pendingMove = true;
                player.notifyActor(actor, 1);
              }
            }
            break;
          case 6: {
            int distance = 8;
            if (actor.sprite.step == 2) {
              distance = 16;
            } else if (actor.sprite.step == 0) {
              distance = 4;
            }
            // Damage is capped to the remaining points, so actionPoints ends at exactly 0 and
            // never goes below it.
            if (distance > actor.actionPoints) {
              distance = actor.actionPoints;
            }
            actor.actionPoints -= distance;
            // 0x2000 is the code 2 shifted into bits 12 and up. The low 12 bits carry the amount.
            applyMove(actor, 0x2000 | distance);
            if (actor.actionPoints <= 0) {
              actor.state = 3;
              actor.setAction(actor.sprite, 10, false);
              actor.onReady();
              actor.stateTime = 2;
            }
            break;
          }
          case 7:
            // Runs once per swing: hostileEnabled is cleared as soon as facing passes 4, and it is
            // restored when the animation finishes.
            if ((hostileEnabled) && (actor.sprite.step > 4)) {
              hostileEnabled = false;
              int index = Sprite.sprites[actor.spriteIndex].groupIndex;
              savedPlayerX = player.sprite.x;
              savedPlayerY = player.sprite.y;
              reappearAtSavedPlace(gameObjects[index]);
            }
            if (actor.sprite.finished) {
              actor.setAction(actor.sprite, 1, false);
              actor.state = 2;
              hostileEnabled = true;
              int index = Sprite.sprites[actor.spriteIndex].groupIndex;
              savedPlayerX = player.sprite.x;
              savedPlayerY = player.sprite.y;
              if (!gameObjects[index].locked) {
                reappearAtSavedPlace(gameObjects[index]);
              }
              int other = Sprite.sprites[gameObjects[index].spriteIndex].groupIndex;
              if (!gameObjects[other].locked) {
                reappearAtSavedPlace(gameObjects[other]);
              }
            }
            break;
          case 8:
            if (actor.ready) {
              actor.setAction(actor.sprite, 1, false);
              actor.state = 2;
            }
            break;
        }
        break;
      case 2: {
        if (actor.ai == null) {
          return;
        }
        int dx = player.sprite.x - actor.sprite.x;
        int dy = player.sprite.y - actor.sprite.y;
        // Only attempts the attack when the player is inside the actor's range vertically and
        // within speed-5 horizontally, and no block is active.
        if ((actor.reachY > Math.abs(dy)) && (actor.reachX - 5 > Math.abs(dx)) && (!dashing)) {
          if (randomInRange(0, 100) < rateTable[0][0]) {
            actor.setAction(actor.sprite, 3, false);
            actor.ready = false;
            player.pendingMove = true;
            player.notifyActor(actor, 1);
            actor.state = 1;
            actor.subState = 8;
            break;
          }
        }
        // Checked even after the attack roll failed. A negative dy (player above) also counts as
        // under 5.
        if (dy < 5) {
          attackSkipped = true;
          actor.state = 1;
          actor.subState = 5;
          actor.setAction(actor.sprite, 0, false);
        }
        if (actor.waiting) {
          switch (randomInRange(0, 1)) {
            case 0:
              int randomAction = actor.pickAction();
              actor.setFacing(randomAction);
              actor.setAction(actor.sprite, 2, false);
              actor.attackMode = 0;
              actor.waiting = false;
              break;
            case 1:
              actor.attackMode = 1;
              actor.setAction(actor.sprite, 1, false);
              break;
          }
          // Only one of waiting and acting happens per tick.
          break;
        }
        if (actor.actionPoints <= 0) {
          actor.waiting = true;
          if (randomInRange(0, 100) < rateTable[0][1]) {
            actor.state = 1;
            actor.subState = 5;
            actor.setAction(actor.sprite, 0, false);
          }
          break;
        }
        switch (actor.attackMode) {
          case 0: {
            int distance;
            if ((distance = actor.rollStep()) > actor.actionPoints) {
              distance = actor.actionPoints;
            }
            actor.actionPoints -= distance;
            // + binds tighter than <<, so this is (moveDirection+1)<<12 | distance. For example,
            // actor.moveDirection 1 and distance 5 give 0x2005. distance must stay below 4096 to
            // keep out of the code bits.
            applyMove(actor, actor.moveDirection + 1 << 12 | distance);
            break;
          }
          case 1:
            if (actor.sprite.finished) {
              actor.setAction(actor.sprite, 2, false);
              actor.waiting = true;
              actor.actionPoints = 0;
            }
            break;
        }
        break;
      }
      case 3:
        if (actor.sprite.finished) {
          actor.setAction(actor.sprite, 1, false);
          actor.state = 2;
        }
        break;
      case 6:
        // A timed-out substate 6 ends the drain pool at once, the same way running out of points
        // does.
        if (actor.isTimeUp(System.currentTimeMillis())) {
          if (actor.subState != 6) {
            actor.setAction(actor.sprite, 1, false);
            actor.state = 2;
          } else {
            actor.actionPoints = 0;
            actor.state = 3;
            actor.setAction(actor.sprite, 10, false);
            actor.onReady();
            actor.stateTime = 2;
          }
          hostileEnabled = true;
          return;
        }
        break;
    }
  }

  /**
   * Returns true while the actor is dying or dead and its turn is used up. Returns false for a
   * living actor and on the tick it is queued to respawn.
   */
  private boolean advanceUnitTurn(GameObject actor) {
    if ((actor.health <= 0) || (actor.dead)) {
      if (actor.health <= 0) {
        // Health is refilled when the death starts, so this branch runs only once per death.
        actor.health = actor.maxHealth();
        actor.dead = true;
        actor.fresh = false;
        actor.reset();
        startDeath(actor);
      } else {
        if (actor.sprite.finished) {
          if (actor.kind != 4) {
            actor.sprite.hidden = true;
          }
          actor.sprite.finished = false;
          if (actor.kind == 9) {
            // kind 9 launches the turrets from 17 px below its origin and skips the defeat
            // handling and the respawn timer.
            activateTurrets(actor.x, actor.y + 17);
            runDefeatScript(actor);
            return true;
          }
          if (actor.kind != 14) {
            applyDefeat(actor);
          }
          int spriteType = actor.sprite.attrs[0];
          runDefeatScript(actor);
          // These frame ids stay down: no respawn timer is started for them.
          if ((spriteType == 3) || (spriteType == 4) || (spriteType == 5) || (spriteType == 6) || (spriteType == 200)) {
            return true;
          }
          long now = System.currentTimeMillis();
          actor.resetTimer(now);
        }
        long now = System.currentTimeMillis();
        // kinds 4 and 9 never respawn through this path.
        if ((actor.awaiting) && (actor.isTimeUp(now)) && (actor.kind != 4) && (actor.kind != 9)) {
          actor.sprite.hidden = false;
          actor.prepareRespawn();
          actor.dead = false;
          actor.queued = true;
          if (actor.kind == 14) {
            actor.setAction(actor.sprite, 7, false);
          } else {
            actor.setAction(actor.sprite, 17, false);
          }
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private static void runDefeatScript(GameObject actor) {
    // Frame 6 opens its node only while the player's slot for scriptId exists and is busy.
    // Frames 100, 400 and 500 need only a scriptId of 0 or more.
    if (actor.sprite.attrs[0] == 6) {
      int slot;
      if ((slot = player.findQuest(actor.scriptId)) >= 0) {
        if (player.isQuestActive(slot)) {
          int scriptId = actor.scriptId;
          // Clearing slot 2 before the scene change keeps it from being carried into scene 9.
          Actions.registers[2] = -1;
          setScene(9);
          player.mode = player.currentMode();
          setAnimation();
          dashing = false;
          Actions.begin(scriptId, true);
          Actions.jumpTo(scriptId);
          Actions.start();
        }
      }
    } else {
      int scriptId;
      if (((actor.sprite.attrs[0] == 100) || (actor.sprite.attrs[0] == 400) || (actor.sprite.attrs[0] == 500)) &&
        ((scriptId = actor.scriptId) > -1)) {
        setScene(9);
        player.mode = player.currentMode();
        setAnimation();
        dashing = false;
        Actions.begin(scriptId, true);
        Actions.jumpTo(scriptId);
        Actions.start();
      }
    }
  }

  private static void startDeath(GameObject actor) {
    if (actor.kind == 4) {
      player.boss.state = 7;
      actor.setAction(actor.sprite, 7, false);
      actor.sprite.selectable = false;
    } else {
      if (actor.kind == 9) {
        actor.setAction(actor.sprite, 4, false);
        actor.sprite.selectable = false;
        for (int i = 0; i < linkedEnemies.length; i++) {
          gameObjects[linkedEnemies[i]].sprite.hidden = true;
        }
        return;
      }
      if (actor.kind == 14) {
        actor.setAction(actor.sprite, 13, false);
        actor.sprite.selectable = false;
      } else if (actor.kind == 5) {
        actor.setAction(actor.sprite, 9, false);
        int index = Sprite.sprites[actor.spriteIndex].groupIndex;
        // The menu actor's state 7, set by a kind 4 death, takes priority and is not overridden by
        // state 6.
        if ((gameObjects[index].dead) && (player.boss.state != 7)) {
          player.boss.state = 6;
          player.boss.setAction(player.boss.sprite, 6, true);
          player.boss.resetTimer(System.currentTimeMillis());
        }
      } else {
        actor.sprite.selectable = false;
        actor.setAction(actor.sprite, 16, false);
      }
    }
  }

  /**
   * Hidden actors are checked against their group's partner or their player slot and may be
   * queued for respawn. Shown actors in mode 2 only copy fresh from the partner.
   */
  private static void checkRespawn(GameObject actor) {
    int mode = actor.mode;
    if (actor.sprite.hidden) {
      switch (mode) {
        case 1:
        case 2:
          return;
        case 3:
          if (!actor.dead) {
            int spriteIndex = actor.spriteIndex;
            int index = Sprite.sprites[spriteIndex].groupIndex;
            if ((gameObjects[index].fresh) && (gameObjects[index].sprite.finished)) {
              actor.sprite.hidden = false;
              actor.prepareRespawn();
              actor.dead = false;
              actor.queued = true;
              actor.setAction(actor.sprite, 17, false);
              actor.kind = 1;
              return;
            }
          }
          break;
        case 4: {
          int spriteIndex = actor.spriteIndex;
          int index = Sprite.sprites[spriteIndex].groupIndex;
          if ((gameObjects[index].fresh) && (gameObjects[index].sprite.finished)) {
            actor.sprite.hidden = false;
            actor.prepareRespawn();
            actor.dead = false;
            actor.queued = true;
            actor.setAction(actor.sprite, 17, true);
            actor.kind = 1;
            return;
          }
          break;
        }
        case 5:
        case 6:
          if (!actor.dead) {
            int slot;
            if ((slot = player.findQuest(actor.scriptId)) >= 0) {
              if (!player.isQuestActive(slot)) {
                actor.mode = 1;
                actor.sprite.hidden = false;
                actor.prepareRespawn();
                actor.dead = false;
                actor.queued = true;
                actor.setAction(actor.sprite, 17, false);
                actor.kind = 2;
              }
            }
          }
          break;
      }
    } else {
      switch (mode) {
        case 2: {
          int spriteIndex;
          // Index 0 is skipped. Only sprite indices from 1 up are looked up.
          if ((spriteIndex = actor.spriteIndex) < 1) {
            return;
          }
          int index = Sprite.sprites[spriteIndex].groupIndex;
          if (gameObjects[index].fresh) {
            actor.fresh = true;
            actor.kind = 1;
          }
          break;
        }
      }
    }
  }

  private void moveUnitTowardTarget(GameObject actor) {
    int dx = actor.homeX - actor.sprite.x;
    int dy = actor.homeY - actor.sprite.y;
    int axis;
    // move along the longer axis; a tie is broken at random
    if (Math.abs(dx) > Math.abs(dy)) {
      axis = 1;
    } else if ((Math.abs(dx) < Math.abs(dy)) || (randomInRange(0, 1) >= 1)) {
      axis = 2;
    } else {
      axis = 1;
    }
    int result;
    switch (axis) {
      case 1:
        if (dx > 0) {
          // Low 12 bits of 0 mean this axis was blocked, so the move is tried on the other axis
          // instead of facing a wall.
          if (((result = checkMove(actor.sprite, 3)) & 0xFFF) == 0) {
            stepVertical(actor, dy);
            return;
          }
          actor.setFacing(3);
          actor.setAction(actor.sprite, 3, false);
          applyMove(actor, result);
        } else {
          if (((result = checkMove(actor.sprite, 2)) & 0xFFF) == 0) {
            stepVertical(actor, dy);
            return;
          }
          actor.setFacing(2);
          actor.setAction(actor.sprite, 2, false);
          applyMove(actor, result);
        }
        break;
      case 2:
        if (dy > 0) {
          if (((result = checkMove(actor.sprite, 1)) & 0xFFF) == 0) {
            stepHorizontal(actor, dx);
            return;
          }
          actor.setFacing(1);
          actor.setAction(actor.sprite, 1, false);
          applyMove(actor, result);
        } else {
          if (((result = checkMove(actor.sprite, 0)) & 0xFFF) == 0) {
            stepHorizontal(actor, dx);
            return;
          }
          actor.setFacing(0);
          actor.setAction(actor.sprite, 0, false);
          applyMove(actor, result);
        }
        break;
    }
  }

  private void updateUnitPath(GameObject actor) {
    int distance = 0;
    int mode;
    switch (mode = actor.mode) {
      case 1:
        if (actor.waiting) {
          // The attack or defend amount becomes the number of ticks to act, decremented by 1 per
          // tick.
          actor.actionPoints = startUnitMove(actor, randomInRange(0, 1));
          actor.waiting = false;
        } else if (actor.actionPoints <= 0) {
          actor.waiting = true;
        } else {
          switch (actor.attackMode) {
            case 0:
              // Here actor.moveDirection is used as the direction code for applyMove.
              applyMove(actor, checkMove(actor.sprite, actor.moveDirection));
              break;
          }
          actor.actionPoints -= 1;
        }
        break;
      case 2:
        if (actor.ai == null) {
          return;
        }
        if (actor.waiting) {
          switch (randomInRange(0, 1)) {
            case 0:
              int dir = actor.pickAction();
              startWalk(actor, dir);
              actor.attackMode = 0;
              actor.waiting = false;
              break;
            case 1:
              actor.attackMode = 1;
              break;
          }
        } else if (actor.actionPoints <= 0) {
          actor.waiting = true;
        } else {
          switch (actor.attackMode) {
            case 0:
              if ((distance = actor.rollStep()) > actor.actionPoints) {
                distance = actor.actionPoints;
              }
              actor.actionPoints -= distance;
              applyMove(actor, actor.moveDirection + 1 << 12 | distance);
              break;
            case 1:
              actor.waiting = true;
              actor.actionPoints = 0;
              break;
          }
        }
        break;
    }
  }

  private int startUnitMove(GameObject actor, int action) {
    int value = 0;
    switch (action) {
      case 0: {
        int direction = randomInRange(0, 3);
        value = startWalk(actor, direction);
        actor.attackMode = 0;
        break;
      }
      case 1: {
        int direction = randomInRange(0, 3);
        value = startStand(actor, direction);
        actor.attackMode = 1;
        break;
      }
    }
    return value;
  }

  /**
   * Animations 0 to 3 are used when the actor is not selectable, and 18 to 21 when it is. Returns
   * randomInRange(2, 6) as the action amount.
   */
  private static int startWalk(GameObject actor, int dir) {
    int amount = randomInRange(2, 6);

    actor.setFacing(dir);
    switch (dir) {
      case 0:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 0, false);
        } else {
          actor.setAction(actor.sprite, 18, false);
        }
        break;
      case 1:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 1, false);
        } else {
          actor.setAction(actor.sprite, 19, false);
        }
        break;
      case 2:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 2, false);
        } else {
          actor.setAction(actor.sprite, 20, false);
        }
        break;
      case 3:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 3, false);
        } else {
          actor.setAction(actor.sprite, 21, false);
        }
        break;
    }
    return amount;
  }

  /**
   * Same pattern as startWalk, using animations 4 to 7 or 22 to 25, with an amount from
   * randomInRange(1, 5).
   */
  private static int startStand(GameObject actor, int dir) {
    int amount = randomInRange(1, 5);

    actor.setFacing(dir);
    switch (dir) {
      case 0:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 4, false);
        } else {
          actor.setAction(actor.sprite, 22, false);
        }
        break;
      case 1:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 5, false);
        } else {
          actor.setAction(actor.sprite, 23, false);
        }
        break;
      case 2:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 6, false);
        } else {
          actor.setAction(actor.sprite, 24, false);
        }
        break;
      case 3:
        if (!actor.selectable) {
          actor.setAction(actor.sprite, 7, false);
        } else {
          actor.setAction(actor.sprite, 25, false);
        }
        break;
    }
    return amount;
  }

  // moves an enemy towards the player or lets it attack when the player is in reach
  private void chasePlayer(GameObject m) {
    int dx = player.sprite.x - m.sprite.x;
    int dy = player.sprite.y - m.sprite.y;
    int axis;
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);

    // 1 = mostly horizontal, 2 = mostly vertical, 3 = equal distances
    if (adx > ady) {
      axis = 1;
    }
    else if (adx < ady) {
      axis = 2;
    }
    else axis = 3;

    // check for attacks
    int attacked = 0;

    if (m.facing == 0 || m.facing == 1) {
      if (m.reachY > ady && (m.reachX - 5) > adx) {
        if (!dashing) // no attack while the player is blocking
          attacked = 1;
      }
    }
    else if (m.facing == 2 || m.facing == 3) {
      if (m.reachX > adx && (m.reachY - 5) > ady) {
        if (!dashing) // no attack while the player is blocking
          attacked = 1;
      }
    }

    if (attacked == 1) {
      // An enemy in reach with a negative even state only plays its facing animation and stops,
      // without dealing a hit.
      if (m.hitState < 0 && m.hitState % 2 == 0 && m.alive) {
        int animIndex = 4 + m.facing;
        m.setAction(m.sprite, animIndex, false);
        m.stop();
        return;
      }

      int animIndex = 8 + m.facing;
      m.setAction(m.sprite, animIndex, false);
      // alive is cleared before resolveHit so that a second call in the same frame cannot land the
      // hit again.
      if (m.alive) {
        m.stop();
        m.alive = false;
        player.hitPending = true;
        player.resolveHit(m, m.facing);
      }
      return;
    }

    // A dead enemy still gets the attack check above but never moves.
    if (!m.alive) return;

    if (m.hitState == 3) {
      int animIndex = 4 + m.facing;
      m.setAction(m.sprite, animIndex, false);
      m.retreat();
      return;
    }

    if (m.hitState >= 4) {
      m.reset();
      m.moving = false;
      int animIndex = 8 + m.facing;
      m.setAction(m.sprite, animIndex, false);
      m.alive = false;
      player.hitPending = true;
      player.resolveHit(m, m.facing);
      return;
    }

    if (m.hitState > 3) {
      m.retreat();
      return;
    }

    switch (axis) {
    case 1:
      {
        if (dx > 0) {
          int moveCode = checkMove(m.sprite, 3);
          // A zero distance in the low 12 bits means the horizontal step is blocked, so the enemy
          // tries the vertical axis instead.
          if ((moveCode & 0xfff) == 0) {
            stepVertical(m, dy);
            return;
          }
          m.setFacing(3);
          m.setAction(m.sprite, 3, false);
          applyMove(m, moveCode);
          return;
        }
        int moveCode = checkMove(m.sprite, 2);
        if ((moveCode & 0xfff) == 0) {
          stepVertical(m, dy);
          return;
        }
        m.setFacing(2);
        m.setAction(m.sprite, 2, false);
        applyMove(m, moveCode);
        return;
      }
    case 2:
      {
        if (dy > 0) {
          int moveCode = checkMove(m.sprite, 1);
          if ((moveCode & 0xfff) == 0) {
            stepHorizontal(m, dx);
            return;
          }
          m.setFacing(1);
          m.setAction(m.sprite, 1, false);
          applyMove(m, moveCode);
          return;
        }
        int moveCode = checkMove(m.sprite, 0);
        if ((moveCode & 0xfff) == 0) {
          stepHorizontal(m, dx);
          return;
        }
        m.setFacing(0);
        m.setAction(m.sprite, 0, false);
        applyMove(m, moveCode);
        return;
      }
    case 3:
      {
        // On an exact diagonal the enemy moves on both axes in one update, but only the vertical
        // direction is set as facing.
        int moveCode;
        if (dx > 0) {
          moveCode = checkMove(m.sprite, 3);
        }
        else {
          moveCode = checkMove(m.sprite, 2);
        }
        applyMove(m, moveCode);

        int moveCode2;
        int vertical;
        if (dy > 0) {
          moveCode2 = checkMove(m.sprite, 1);
          vertical = 1;
        }
        else {
          moveCode2 = checkMove(m.sprite, 0);
          vertical = 0;
        }
        m.setFacing(vertical);
        m.setAction(m.sprite, vertical, false);
        applyMove(m, moveCode2);
        break;
      }
    default:
      break;
    }
  }

  private void stepHorizontal(GameObject m, int dx) {
    if (dx > 0) {
      int moveCode = checkMove(m.sprite, 3);
      m.setFacing(3);
      m.setAction(m.sprite, 3, false);
      applyMove(m, moveCode);
      return;
    }
    int moveCode = checkMove(m.sprite, 2);
    m.setFacing(2);
    m.setAction(m.sprite, 2, false);
    applyMove(m, moveCode);
  }

  private void stepVertical(GameObject m, int dy) {
    if (dy > 0) {
      int moveCode = checkMove(m.sprite, 1);
      m.setFacing(1);
      m.setAction(m.sprite, 1, false);
      applyMove(m, moveCode);
      return;
    }
    int moveCode = checkMove(m.sprite, 0);
    m.setFacing(0);
    m.setAction(m.sprite, 0, false);
    applyMove(m, moveCode);
  }

  private static boolean isPlayerInRange(GameObject m, int aiKind) {
    if (aiKind == 2) {
      // get position of monster's attack point
      int tx = m.sprite.x;
      int ty = m.sprite.y;
      switch (m.facing) {
      case 0:
        ty -= m.step;
        break;
      case 1:
        ty += m.step;
        break;
      case 2:
        tx -= m.step;
        break;
      case 3:
        tx += m.step;
        break;
      default:
        break;
      }

      int distTarget = approxDistance(tx - player.sprite.x, ty - player.sprite.y);

      // For aiKind 2 the distance is measured from the point one step ahead of the enemy in its
      // facing direction, not from its centre.
      if (distTarget > m.range && !m.hasTarget)
        return false;
      return true;
    }

    int dist = approxDistance(m.sprite.x - player.sprite.x, m.sprite.y - player.sprite.y);

    int distOld = approxDistance(m.sprite.x - m.lastX, m.sprite.y - m.lastY);

    // An enemy that has strayed more than leashRange from its last anchor point drops its target
    // and falls back to the sight-range check.
    if (distOld > m.leashRange) {
      m.hasTarget = false;
    }

    if (dist > m.sightRange && !m.hasTarget)
      return false;
    return true;
  }

  private void applyDefeat(GameObject m) {
    int itemIndex = m.sprite.attrs[9];
    player.rewardItem(itemIndex);

    if (m.gold > 0) {
      player.addGold(m.gold);
    }

    int exp;
    // Experience is the enemy's power scaled by a random 80 to 120 percent, with a minimum of 1;
    // power 10 gives 8 to 12.
    if ((exp = m.power * randomInRange(80, 120) / 100) < 1) {
      exp = 1;
    }

    addMessage(4, exp);
    player.addExp(exp);

    int dropRoll = randomInRange(0, 1000);
    // The roll is out of 1000, so dropPercent 15 gives a 150 in 1000 chance.
    if (dropRoll < m.dropPercent * 10)
      addDrop(m, m.sprite.x, m.sprite.y);
  }

  private void addDrop(GameObject m, int x, int y) {
    // Stronger enemies may draw from later groups; power 25 allows groups 0 to 2, and anything 30
    // or above is capped at the last group.
    int maxGroup = m.power / 10;
    if (maxGroup > dropTable.length - 1)
      maxGroup = dropTable.length - 1;
    int group = randomInRange(0, maxGroup);
    int lastIndex = dropTable[group].length;
    if (lastIndex > 0)
      lastIndex--;
    int pick = randomInRange(0, lastIndex);
    // Group entries encode image and slot as image*100+slot, so 304 gives image 3, slot 4.
    int itemType = dropTable[group][pick] / 100;
    int itemId = dropTable[group][pick] % 100;

    long time = System.currentTimeMillis();
    // The time is split into high and low 32-bit halves to fit the int array; drawDrops rebuilds
    // the long from slots 6 and 7.
    int tHi = (int) (time >> 32);
    int tLow = (int) time;

    // Entry layout: x, y, image number, slot number, count, seconds left, time high, time low,
    // blink period, blink counter.
    drops.addElement(new int[]{x, y,
        itemType, itemId, 1,
        20, tHi, tLow, 10, 10});
  }

  private static void drawDrops(Graphics g, int xOff, int yOff) {
    if (gameMenuOpen)
      return;
    for (int i = 0; i < drops.size(); i++) {
      int[] item = (int[]) drops.elementAt(i);

      // While more than 7 seconds remain the icon is drawn every frame; after that it blinks.
      if (item[5] > 7) {
        drawIcon(g, 28, item[0] - 8 - xOff, item[1] - 16 - yOff);
      }
      else {
        // blink faster as the effect runs out
        if (item[9] > 0) {
          item[9]--;
        }
        else {
          // The blink period item[8] shrinks by one each cycle down to a floor of 2, and item[9]
          // counts down within a cycle; the icon shows only in the upper half of the countdown, so
          // blinking speeds up as the effect ages.
          item[8]--;
          if (item[8] < 2)
            item[8] = 2;
          item[9] = item[8];
        }

        if (item[9] > item[8] / 2)
          drawIcon(g, 28, item[0] - 8 - xOff, item[1] - 16 - yOff);
      }

      long now = System.currentTimeMillis();
      // The spawn time is stored as two ints because the entry is an int array; the halves are
      // rejoined with unsigned masks so a negative low word does not sign-extend into the high
      // word.
      long etime = ((item[6] & 0xFFFFFFFFL) << 32) | (item[7] & 0xFFFFFFFFL);

      // Each entry loses one unit of item[5] per elapsed second; the timestamp is reset on each
      // decrement, so a start value of 20 keeps an effect for roughly 20 seconds.
      if (now - etime > 1000L) {
        item[6] = (int) (now >> 32);
        item[7] = (int) now;

        item[5]--;

        if (item[5] <= 0)
          drops.removeElementAt(i);
        else
          drops.setElementAt(item, i);
      }
    }
  }

  private void pickUpDrop() {
    for (int i = 0; i < drops.size(); i++) {
      int[] item = (int[]) drops.elementAt(i);
      byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
      boolean hit = rectsOverlap(boxAMin.set(player.sprite.x + box[0], player.sprite.y + box[1]),
          boxAMax.set(player.sprite.x + box[2], player.sprite.y + box[3]),
          boxBMin.set(item[0] - 8, item[1] - 16),
          boxBMax.set(item[0] + 8, item[1]));

      if (hit) {
        boolean pickedUp = player.addItem(item[2], item[3], item[4]);
        if (pickedUp) {
          // start animation of item being moved to inventory
          pickupX = item[0] - cameraX;
          pickupY = item[1] - cameraY;
          // The collected icon flies toward screen point (10,10); each frame moves it a tenth of
          // the starting offset.
          int landX = 10 - pickupX;
          int landY = 10 - pickupY;

          pickupDistance[0] = Math.abs(landX);
          pickupDistance[1] = Math.abs(landY);

          pickupStep[0] = landX / 10;
          pickupStep[1] = landY / 10;

          // With both steps zero the icon is already within 10 pixels of the target and no flight
          // is started.
          if (pickupStep[0] != 0 || pickupStep[1] != 0)
            pickupFlying = true;

          // The entry is removed and the method returns at once, so the removal cannot disturb the
          // loop index.
          drops.removeElementAt(i);
          addMessage(item[2], 0);
          return;
        }
        // The player touched an item but addItem refused it; a dialog is shown and the item stays
        // on the map.
        setDialogText(messages[11]);
        return;
      }
    }
  }

  private void drawPickupFlight(Graphics g) {
    if (pickupFlying) {
      pickupX += pickupStep[0];
      pickupY += pickupStep[1];

      int diffX = 10 - pickupX;
      int diffY = 10 - pickupY;

      // The flight stops once the distance to the target grows rather than shrinks, meaning the
      // icon has overshot the target.
      if (Math.abs(diffX) > pickupDistance[0] || Math.abs(diffY) > pickupDistance[1])
        pickupFlying = false;

      drawIcon(g, 28, pickupX, pickupY);

      pickupDistance[0] = Math.abs(diffX);
      pickupDistance[1] = Math.abs(diffY);
    }
  }

  private static void drawMessages(Graphics g) {
    if (floatingTexts.size() > 0) {
      int[] event = (int[]) floatingTexts.firstElement();

      int id = event[0];
      int value = event[1];

      g.setClip(3, 173, 173, 32);
      drawFrameRow(g, 42, 3, floatingY + 3, 0);

      if (id == 1 || id == 2)
        drawFrameRow(g, 43, 31, floatingY + 3, 0);
      else if (id == 3)
        drawFrameRow(g, 44, 31, floatingY + 3, 0);
      else if (id == 4) {
        drawFrameRow(g, 45, 31, floatingY + 3, 0);
        // The value is drawn only during the first few frames, while the row is still near the
        // bottom of the clip area.
        if (floatingY + 9 > 168) {
          drawNumber(g, value, 62, floatingY + 3, 1, 0);
        }
      }
      else if (id == 5) {
        drawFrameRow(g, 46, 31, floatingY + 3, 0);
        if (floatingY + 9 > 168) {
          drawNumber(g, value, 62, floatingY + 3, 1, 0);
        }
      }

      // scroll the message up, then drop it and start the next one
      if (floatingY > 160) {
        // The message scrolls up faster when more are queued; it is dropped once floatingY
        // reaches 160 or less.
        floatingY -= floatingTexts.size();
        return;
      }
      floatingTexts.removeElementAt(0);
    }

    // The scroll start position is reset each frame the current message is not still scrolling, so
    // the next message begins at 192.
    floatingY = 192;
  }

  public static void addMessage(int id, int value) {
    floatingTexts.addElement(new int[] {id, value});
  }

  // the upper 4 bits of moveCode hold the direction, the lower 12 bits the distance
  private static void applyMove(Body m, int moveCode) {
    int dir = (moveCode & 0xF000) >> 12;
    int dist = moveCode & 0xFFF;
    // Direction codes are 1 up, 2 down, 3 left, 4 right; a code of 0 or a zero distance does
    // nothing.
    switch (dir - 1) {
    case 0:
      m.moveY(-dist);
      return;
    case 1:
      m.moveY(dist);
      break;
    case 2:
      m.moveX(-dist);
      return;
    case 3:
      m.moveX(dist);
      return;
    default:
      break;
    }
  }

  private void updateGame() {
    if (!messageOpen) {
      updateActors();
    }

    updateCamera();

    // Input handling runs only while currentScene is 4; otherwise only actors and the camera update
    // this frame.
    if (currentScene != 4) {
      return;
    }

    // Codes 65536 and up are tested next to the keyBindings entries, so each action also responds to
    // a second key code.
    if ((isDoublePress(keyBindings[4]) || isDoublePress(65536)) && canMoveFreely() && player.alive && player.canForceAttack()) {
      if (!actionRunning) {
        int animIndex = 0;
        switch (player.facing) {
        case 0:
          animIndex = 3;
          break;
        case 1:
          animIndex = 7;
          break;
        case 2:
          animIndex = 11;
          break;
        case 3:
          animIndex = 15;
          break;
        default:
          break;
        }

        player.setAction(Sprite.sprites[heroSpriteIndex], animIndex, true);
        actionRunning = true;
        dashing = true;
        player.setMode(-4);
        computeMoveDistance();
        player.startForceAttack();

        // All enemy targets are cleared when the player attacks, so each enemy picks a target
        // again.
        if (gameObjects != null) {
          for (int i = 0; i < gameObjects.length; i++) {
            gameObjects[i].hitKey = -1;
          }
        }
      }
    }
    else if ((isDown(keyBindings[4]) || isDown(65536)) && !player.stunned && player.alive) {
      if (!actionRunning) {
        int animIndex = 0;

        switch (player.facing) {
        case 0:
          animIndex = 0;
          // A 25 percent chance selects the alternate attack animation for the current facing.
          if (randomInRange(0, 100) < 25) {
            animIndex = 1;
          }
          break;
        case 1:
          animIndex = 4;
          if (randomInRange(0, 100) < 25) {
            animIndex = 5;
          }
          break;
        case 2:
          animIndex = 8;
          if (randomInRange(0, 100) < 25) {
            animIndex = 9;
          }
          break;
        case 3:
          animIndex = 12;
          if (randomInRange(0, 100) < 25) {
            animIndex = 13;
          }
          break;
        default:
          break;
        }

        player.setAction(Sprite.sprites[heroSpriteIndex], animIndex, true);
        actionRunning = true;
        edgeScroll = false;
        player.setMode(-4);

        if (gameObjects != null) {
          for (int i = 0; i < gameObjects.length; i++) {
            gameObjects[i].hitKey = -1;
          }
        }
      }
    }
    else if (isPressed(keyBindings[7]) && !player.stunned && player.alive && currentMode == -1 && player.hotItems[0] != null) {
      if (!actionRunning) {
        player.hotItemSlot = 0;
        currentMode = 6;
        currentEffect = 3;
        effectSprites[currentEffect].setAction(0, true);
        startSkill(currentMode);
      }
    }
    else if (isPressed(keyBindings[8]) && !player.stunned && player.alive && currentMode == -1 && player.hotItems[1] != null) {
      if (!actionRunning) {
        player.hotItemSlot = 1;
        currentMode = 6;
        currentEffect = 3;
        effectSprites[currentEffect].setAction(0, true);
        startSkill(currentMode);
      }
    }
    else if (isPressed(keyBindings[5]) && !player.stunned && player.alive && currentMode == -1 && player.skillKeys[0] != -1) {
      if (!actionRunning) {
        currentMode = player.skillKeys[0];
        player.activeSkill = player.skillKeys[0];
        startSkill(currentMode);
      }
    }
    else if (isPressed(keyBindings[6]) && !player.stunned && player.alive && currentMode == -1 && player.skillKeys[1] != -1) {
      if (!actionRunning) {
        currentMode = player.skillKeys[1];
        player.activeSkill = player.skillKeys[1];
        startSkill(currentMode);
      }
    }
    else if (isPressed(keyBindings[10]) && player.alive) {
      selectTarget();
    }
    else if ((isHeld(keyBindings[3]) || isHeld(8192)) && !player.stunned) {
      // The player only moves once the walk animation for that facing, 12 standing or 4 crouching,
      // is already playing; the first press just turns and starts it.
      if (player.facing == 3 && player.sprite.action == (!player.altStance ? 12 : 4)) {
        // Within 64 pixels of the screen edge edgeScroll is set and player.scrollDirection
        // records the direction for the edge handling.
        if (cameraX + viewWidth - player.sprite.x <= 64) {
          edgeScroll = true;
          player.scrollDirection = 3;
        }
        else {
          edgeScroll = false;
        }

        int moveCode = checkMove(player.sprite, 3);
        applyMove(player, moveCode);
      }
      else {
        player.setMode(3);

        actionRunning = false;
        edgeScroll = false;

        if (player.altStance) {
          player.setAction(Sprite.sprites[0], 4, true);
        }
        else {
          player.setAction(Sprite.sprites[0], 12, true);
        }
      }
    }
    else if ((isHeld(keyBindings[2]) || isHeld(4096)) && !player.stunned) {
      if (player.facing == 2 && player.sprite.action == (!player.altStance ? 14 : 6)) {
        if (player.sprite.x - cameraX <= 64) {
          edgeScroll = true;
          player.scrollDirection = 2;
        }
        else {
          edgeScroll = false;
        }

        int moveCode = checkMove(player.sprite, 2);
        applyMove(player, moveCode);
      }
      else {
        player.setMode(2);

        actionRunning = false;
        edgeScroll = false;

        if (player.altStance) {
          player.setAction(Sprite.sprites[0], 6, true);
        }
        else {
          player.setAction(Sprite.sprites[0], 14, true);
        }
      }
    }
    else if ((isHeld(keyBindings[0]) || isHeld(16384)) && !player.stunned) {
      if (player.facing == 0 && player.sprite.action == (!player.altStance ? 8 : 0)) {
        if (player.sprite.y - 32 - cameraY <= 64) {
          edgeScroll = true;
          player.scrollDirection = 0;
        }
        else {
          edgeScroll = false;
        }

        int moveCode = checkMove(player.sprite, 0);
        applyMove(player, moveCode);
      }
      else {
        player.setMode(0);

        actionRunning = false;
        edgeScroll = false;

        if (player.altStance) {
          player.setAction(Sprite.sprites[0], 0, true);
        }
        else {
          player.setAction(Sprite.sprites[0], 8, true);
        }
      }
    }
    else if ((isHeld(keyBindings[1]) || isHeld(32768)) && !player.stunned) {
      if (player.facing == 1 && player.sprite.action == (!player.altStance ? 10 : 2)) {
        if (cameraY + viewHeight - player.sprite.y <= 64) {
          edgeScroll = true;
          player.scrollDirection = 1;
        }
        else {
          edgeScroll = false;
        }

        int moveCode = checkMove(player.sprite, 1);
        applyMove(player, moveCode);
      }
      else {
        player.setMode(1);

        actionRunning = false;
        edgeScroll = false;

        if (player.altStance) {
          player.setAction(Sprite.sprites[0], 2, true);
        }
        else {
          player.setAction(Sprite.sprites[0], 10, true);
        }
      }
    }
    else if (isHeld(keyBindings[9]) && !player.stunned) {
      if (player.questHint != null)
        setMessageText("QUEST:" + player.questHint);
    }
    else if (isPressed(keyBindings[11]) && !player.stunned && !pickupFlying) {
      pickUpDrop();
    }
    else {
      setAnimation(); // reset player movement animation
      edgeScroll = false;
    }

    drawViewport(cameraX, cameraY);
    player.advanceFrame();
    player.updateClock(System.currentTimeMillis());
    Sprite.paintAll(screenGraphics, cameraX, cameraY);

    if (!messageOpen && effectPhase < 0)
      handleCombat();

    checkSpriteTriggers();
    drawEntities();
    applyHitsFrom(player.sprite);
    updateScrollState();
    checkTriggers();
    updateCollisions();
    finishPlayerAction();
  }

    private static void startSkill(int selection) {
        if (selection == -1)
            return;

        int actionId = 0;

        switch (player.mode) {

            case 0:
                if (selection == 6 || selection == 7)
                    actionId = 20;
                break;

            case 1:
            case 2:
            case 3:
                if (selection == 6 || selection == 7)
                    actionId = 21;
                break;
        }

        // Selection 8 overrides whatever id the mode switch chose.
        if (selection == 8)
            actionId = 0x16;

        // Selections 0-2 and 3-5 pick slot columns 0-2. Slots 6-8 use column 3. Any failed check
        // clears currentMode and returns before an action is set.
        switch (selection) {
            case 0:
            case 1:
            case 2:
                // The selection is dropped when the target is gone, already active, or has id
                // 0x10.
                if (player.target == null || player.target.sprite.dormant || player.target.sprite.action == 0x10) {
                    player.target = null;
                    currentMode = -1;
                    return;
                }
                // The check on budget comes before the check on MP, so an over-budget selection
                // never spends MP.
                if (player.targetDistance() > player.castRange) {
                    currentMode = -1;
                    return;
                }
                int cost = player.getCost();
                if (player.mp < cost) {
                    currentMode = -1;
                    return;
                }
                // MP is only deducted after every check has passed.
                player.mp -= cost;
                skillEffectOn = true;
                player.busy = true;
                player.launchSkillEffect();
                if (selection == 0) {
                    currentEffect = 0;
                } else if (selection == 1) {
                    currentEffect = 1;
                } else if (selection == 2) {
                    currentEffect = 2;
                }
                effectSprites[currentEffect].setAction(0, true);
                switch (player.mode) {

                    case 0:
                        actionId = 0x10;
                        break;

                    case 1:
                        actionId = 0x11;
                        break;

                    case 2:
                        actionId = 0x12;
                        break;

                    case 3:
                        actionId = 0x13;
                        break;
                }
                break;

            case 3:
            case 4:
            case 5:
                cost = player.getCost();
                if (player.mp < cost) {
                    currentMode = -1;
                    return;
                }
                player.mp -= cost;
                skillEffectOn = true;
                if (selection == 3) {
                    currentEffect = 0;
                } else if (selection == 4) {
                    currentEffect = 1;
                } else if (selection == 5) {
                    currentEffect = 2;
                }
                effectSprites[currentEffect].setAction(2, true);
                switch (player.mode) {

                    case 0:
                        actionId = 0x10;
                        break;

                    case 1:
                        actionId = 0x11;
                        break;

                    case 2:
                        actionId = 0x12;
                        break;

                    case 3:
                        actionId = 0x13;
                        break;
                }
                effectPhase = 1;
                break;

            case 6:
                // Selections 6 and 7 need no MP when something is already selected, and they
                // never deduct MP here. Selection 8 always pays.
                if (player.hotItemSlot != -1 || player.mp >= player.getCost()) {
                    currentEffect = 3;
                    effectSprites[currentEffect].setAction(0, true);
                } else {
                    currentMode = -1;
                    return;
                }
                break;

            case 0x7:
                if (player.hotItemSlot != -1 || player.mp >= player.getCost()) {
                    currentEffect = 3;
                    effectSprites[currentEffect].setAction(1, true);
                } else {
                    currentMode = -1;
                    return;
                }
                break;

            case 0x8:
                if (player.mp >= player.getCost()) {
                    player.mp -= player.getCost();
                    currentEffect = 3;
                    effectSprites[currentEffect].setAction(2, true);
                } else {
                    currentMode = -1;
                    return;
                }
                break;
        }
        player.setAction(Sprite.sprites[1], actionId, true);

        actionRunning = true;
        edgeScroll = false;
        // A negative delay is passed on purpose.
        player.setDelay(-5);
    }

    private static void drawEntities() {
        if (gameObjects == null)
            return;

        for (int i = 0; i < gameObjects.length; i++) {
            gameObjects[i].draw(screenGraphics, cameraX, cameraY);
        }
        player.draw(screenGraphics, cameraX, cameraY);
    }

    private static void updateScrollState() {
        // A redraw is needed while any blocking condition holds or while the player is moving.
        if (dashing || player.moving || scriptBusy || player.mode == -4 || player.mode == -5
                || player.locked) {
            player.needsRedraw = true;
        } else {
            player.needsRedraw = false;
        }
    }

    private static boolean canMoveFreely() {
        // This has a side effect: it clears player.moving when free movement is allowed.
        if (dashing || scriptBusy || player.mode == -4 || player.mode == -5 || player.locked) {
            return false;
        } else {
            player.moving = false;
            return true;
        }
    }

    private void handleCombat() {
        if (player.combatActive) {
            // Facing maps to action ids 2, 6, 10, 14 (2 + 4*hurtAction).
            int hurtAction = 0x2 + player.getFacing() * 0x4;
            boolean wasHit = checkAttachedHits();
            // checkAttachedHits runs first and always runs. checkMeleeHits is skipped when the
            // first call already reported a hit, because of the short-circuit.
            if (wasHit || checkMeleeHits()) {
                if (currentMode == 0x6 || currentMode == 0x7 || currentMode == 0x8) {
                    resetSkill();
                }
                player.lastActionTime = System.currentTimeMillis();
                player.setAction(Sprite.sprites[heroSpriteIndex], hurtAction, true);
                player.moving = true;
            }
            if (player.sprite.action == hurtAction && player.sprite.finished) {
                player.moving = false;
            }
            if (player.attachedCount == 0) {
                player.resetActions();
            }
        }
    }

    private boolean checkMeleeHits() {
        boolean wasHit = false;
        for (int i = 0; i < player.unitCount; i++) {
            Sprite unit = player.unitAt(i).sprite;
            if (!player.isCooling(System.currentTimeMillis()) && !unit.dormant) {
                byte[] unitBox = unit.spriteData.getTrailingBox(unit.frame);
                byte[] playerBox = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
                Meter point1 = boxAMin.set(unit.x + unitBox[0], unit.y + unitBox[1]);
                Meter point2 = boxAMax.set(unit.x + unitBox[2], unit.y + unitBox[3]);

                // A box whose corners intersect is treated as having no area, and the unit is
                // skipped.
                if (!point1.sameAs(point2)) {
                    Meter point3;
                    Meter point4;
                    // Kind 5 units are tested against the focus frame's offset box. All other
                    // units use the focus's fixed collision box.
                    if (player.unitAt(i).kind == 5) {
                        point3 = boxBMin.set(player.sprite.x + playerBox[0], player.sprite.y + playerBox[1]);
                        point4 = boxBMax.set(player.sprite.x + playerBox[2], player.sprite.y + playerBox[3]);
                    } else {
                        point3 = boxBMin.set(player.sprite.x + player.sprite.boxLeft, player.sprite.y + player.sprite.boxTop);
                        point4 = boxBMax.set(player.sprite.x + player.sprite.boxRight, player.sprite.y + player.sprite.boxBottom);
                    }
                    if (rectsOverlap(point1, point2, point3, point4) && !dashing) {
                        player.clearQueue();
                        player.delay = 0;
                        // Clearing the queue and zeroing the delay first makes the pushed unit the
                        // only pending action.
                        player.push(player.unitAt(i));
                        // Lift the focus 30 px while the push plays.
                        player.setHitPoint(player.sprite.x, player.sprite.y - 30);
                        wasHit = true;
                        int moveCode = checkMove(player.sprite, player.getFacing());
                        applyMove(player, moveCode);
                        int temp;
                        if (player.unitAt(i).kind == 14) {
                            temp = unit.attrs[8];
                            if (temp != -1) {
                                player.unitAt(i).timer = 0;
                            }
                        }
                    }
                }
            }
        }
        return wasHit;
    }

    private boolean checkAttachedHits() {
        boolean wasHit = false;
        for (int i = 0; i < player.attachedCount; i++) {
            GameObject actor = player.actorAt(i);
            Sprite unitSprite = actor.sprite;

            // The end of the animation is left set: the AI and the defeat, which run after this,
            // wait for it too. A defeated actor stays unable to strike.
            if (unitSprite.finished) {
                if (actor.kind != 4 && actor.kind != 9 && !actor.dead) {
                    actor.setAction(unitSprite, 4 + actor.facing, false);
                    unitSprite.moved = true;
                }
                actor.alive = !actor.dead;
                actor.inScene = true;
                // Removing the entry shifts the later ones down, so step back one to avoid
                // skipping an entry. At index 0 the loop stops instead. This means a removal at
                // the head ends the scan for this frame.
                player.removeAt(i);
                if (i > 0) {
                    i--;
                } else {
                    break;
                }
            }
            // Only entries whose stored key differs from the sprite's current id are tested.
            // replaceAt below records the id, so each contact fires once.
            if (player.keyOf(i) != unitSprite.action) {
                byte[] attackBox = unitSprite.spriteData.getTrailingBox(unitSprite.frame);

                Meter point1 = boxAMin.set(unitSprite.x + attackBox[0], unitSprite.y + attackBox[1]);
                Meter point2 = boxAMax.set(unitSprite.x + attackBox[2], unitSprite.y + attackBox[3]);
                if (!point1.sameAs(point2)) {
                    Meter point3 = boxBMin.set(player.sprite.x + player.sprite.boxLeft, player.sprite.y + player.sprite.boxTop);
                    Meter point4 = boxBMax.set(player.sprite.x + player.sprite.boxRight, player.sprite.y + player.sprite.boxBottom);
                    // Variant 0 actors are only hit when they are at or below the focus's bottom
                    // edge.
                    if ((actor.facing != 0 || unitSprite.y >= point4.y) && rectsOverlap(point1, point2, point3, point4)
                            && !dashing) {
                        player.clearQueue();
                        player.delay = 0;
                        player.push(actor);
                        player.setHitPoint(player.sprite.x, player.sprite.y - 30);
                        wasHit = true;
                        player.replaceAt(i, unitSprite.action);
                        int moveCode = checkMove(player.sprite, actor.facing);
                        applyMove(player, moveCode);
                        // low 12 bits: moveCode, next 4 bits: direction + 1
                        if ((moveCode & 0xfff) > 0) {
                            // Packed move value: low 12 bits hold the moveCode, bits 12-15 hold
                            // direction + 1. A packed 0x2010 means direction 1, moveCode 16. A
                            // zero moveCode leaves the camera step and facing unchanged.
                            cameraStep = moveCode & 0xfff;
                            // The stored direction is offset by one, so subtract 1 to recover the
                            // 0-3 facing index. Facing 0 is packed as 1, which lets a packed value
                            // of 0 mean "no move".
                            setDirection(((moveCode & 0xf000) >> 12) - 1);
                        }
                    }
                }
            }
        }
        return wasHit;
    }

    private static void setDirection(int facing) {
        player.scrollDirection = facing;
        switch (facing) {
            case 0:
                // edgeScroll is set when the focus is within 64 px of the view edge in the facing
                // direction. Direction 0 also subtracts 32 from the focus y.
                if (player.sprite.y - 32 - cameraY <= 64) {
                    edgeScroll = true;
                } else {
                    edgeScroll = false;
                }
                break;
            case 1:
                if (cameraY + viewHeight - player.sprite.y <= 64) {
                    edgeScroll = true;
                } else {
                    edgeScroll = false;
                }
                break;
            case 0x2:
                if (player.sprite.x - cameraX <= 64) {
                    edgeScroll = true;
                } else {
                    edgeScroll = false;
                }
                break;
            case 0x3:
                if (cameraX + viewWidth - player.sprite.x <= 64) {
                    edgeScroll = true;
                } else {
                    edgeScroll = false;
                }
                break;
        }
    }

    private void applyHitsFrom(Sprite source) {
        if (gameObjects == null)
            return;

        for (int i = 0; i < Sprite.spriteCount; i++) {
            Sprite target = Sprite.sprites[i];
            if (!target.solid || !target.visible || target.dormant
                    || target.equals(source)
                    || gameObjects[target.actorIndex].hitKey == source.action || !gameObjects[target.actorIndex].alive
                    || gameObjects[target.actorIndex].dead) {
                continue;
            }
            byte[] sourceBox = source.spriteData.getTrailingBox(source.frame);
            Meter sourceLeft;
            Meter sourceRight;
            if (dashing) {
                // widen the source box in the push direction
                int[] inc = new int[4];
                // The widening is proportional to dashDistance. At the default dashDistance of 52 it
                // is 52*16/200 = 4 px.
                int widen = dashDistance * 16 / 200;
                // Only one side of the source box grows, on the side facing the push direction.
                // inc holds offsets for left, top, right and bottom in that order. Directions
                // other than 0-3 leave all four at zero.
                switch (player.facing) {
                    default:
                        break;
                    case 0:
                        inc[0] = 0;
                        inc[1] = 0;
                        inc[2] = 0;
                        inc[3] = widen;
                        break;
                    case 1:
                        inc[0] = 0;
                        inc[1] = -widen;
                        inc[2] = 0;
                        inc[3] = 0;
                        break;
                    case 2:
                        inc[0] = 0;
                        inc[1] = 0;
                        inc[2] = widen;
                        inc[3] = 0;
                        break;
                    case 0x3:
                        inc[0] = -widen;
                        inc[1] = 0;
                        inc[2] = 0;
                        inc[3] = 0;
                        break;
                }
                sourceLeft = boxAMin.set(source.x + sourceBox[0] + inc[0], source.y + sourceBox[1] + inc[1]);
                sourceRight = boxAMax.set(source.x + sourceBox[2] + inc[2], source.y + sourceBox[3] + inc[3]);
            } else {
                sourceLeft = boxAMin.set(source.x + sourceBox[0], source.y + sourceBox[1]);
                sourceRight = boxAMax.set(source.x + sourceBox[2], source.y + sourceBox[3]);
            }
            // A degenerate source box ends the whole scan, not just this sprite, because the
            // source box does not depend on the target.
            if (sourceLeft.sameAs(sourceRight)) {
                break;
            }
            Meter targetLeft = boxBMin.set(target.x + target.boxLeft, target.y + target.boxTop);
            Meter targetRight = boxBMax.set(target.x + target.boxRight, target.y + target.boxBottom);
            // When moving in direction 0, a target is only hit if the reference y (dashStartY while
            // pushing, otherwise the source y) is at or below the target's bottom edge.
            if (player.facing == 0 && !(dashing ? dashStartY >= targetRight.y
                    : source.y >= targetRight.y)) {
                continue;
            }
            if (!rectsOverlap(sourceLeft, sourceRight, targetLeft, targetRight)) {
                continue;
            }
            GameObject actor = gameObjects[target.actorIndex];
            if (actor.dead) {
                continue;
            }

            // A pending actor is only switched to frame 26 and claimed by the source. It is not
            // attached to the player in this pass.
            if (actor.pending) {
                actor.pending = false;
                actor.setAction(actor.sprite, 26, false);
                actor.stunFrames = actor.sprite.spriteData.getAnimationLength(26);
                actor.inHitStun = true;
                actor.hitKey = source.action;

                continue;
            }
            if (actor.kind == 5) {
                if (player.map != null && player.map.kind == 1 && player.map.variant == 7) {
                    continue;
                }
            } else {
                if (actor.kind == 8) {
                    continue;
                }

                int frames = 4;
                if (actor.kind != 4 && actor.kind != 9) {
                    if (actor.kind == 14) {
                        int temp = actor.sprite.attrs[8];
                        if (temp != -1) {
                            actor.timer = 0;
                            continue;
                        }
                    } else {
                        int frame = 12 + target.owner.facing;
                        target.setAction(frame, true);
                        frames = actor.sprite.spriteData.getAnimationLength(frame);
                        int moveCode = checkMove(target, player.facing);
                        applyMove(actor, moveCode);
                    }
                }

                actor.stunFrames = frames;
                actor.startHitStun();
                actor.inHitStun = true;
            }

            actor.hitKey = source.action;
            actor.setAction(Sprite.sprites[2], Sprite.sprites[2].spriteData, GameObject.stunAction(), true);
            actor.phase = 0;
            actor.takeHitFrom(player);
            actor.setPosition(target.x, target.y - actor.yOffset);
            player.clearQueue();
        }
    }

    private static void applyAction(GameObject owner, int phase) {
        if (owner.dead) {
            return;
        }
        if (owner.pending) {
            // Pending owners only change their frame and return. They are not claimed or attached.
            owner.pending = false;
            owner.setAction(owner.sprite, 26, false);
            owner.stunFrames = owner.sprite.spriteData.getAnimationLength(26);
            owner.inHitStun = true;
            return;
        }
        if (owner.kind == 5) {
            if (player.map != null && player.map.kind == 1 && player.map.variant == 7) {
                return;
            }
        } else {
            if (owner.kind == 8) {
                return;
            }
            int frames = 4;

            if (owner.kind != 4 && owner.kind != 9) {
                if (owner.kind == 14) {
                    int temp = owner.sprite.attrs[8];
                    if (temp != -1) {
                        owner.timer = 0;
                        return;
                    }
                } else {

                    int frame = 12 + owner.sprite.owner.facing;
                    owner.setAction(owner.sprite, frame, false);
                    frames = owner.sprite.spriteData.getAnimationLength(frame);
                }
            }

            owner.stunFrames = frames;
            owner.inHitStun = true;
        }
        // Unlike applyHitsFrom, ownership goes to the player's focus sprite.
        owner.hitKey = player.sprite.action;
        owner.phase = phase;
        // Only phase 1 restarts the player's timer.
        if (phase == 1) {
            player.resetTimer();
        }
        owner.takeHitFrom(player);
        owner.setPosition(owner.sprite.x, owner.sprite.y - owner.yOffset);
    }

    public static void restoreMode() {
        player.mode = player.facing;
        actionRunning = false;
        setAnimation();
    }

    public static void setAnimation() {
        if (player.moving) {
            return;
        }
        if (player.altStance) {
            if (player.mode == 3) {
                player.setAction(Sprite.sprites[0], 5, true);
            } else if (player.mode == 2) {
                player.setAction(Sprite.sprites[0], 7, true);
            } else if (player.mode == 0) {
                player.setAction(Sprite.sprites[0], 1, true);
            } else if (player.mode == 1) {
                player.setAction(Sprite.sprites[0], 3, true);
            }
        } else {
            if (player.mode == 3) {
                player.setAction(Sprite.sprites[0], 13, true);
            } else if (player.mode == 2) {
                player.setAction(Sprite.sprites[0], 15, true);
            } else if (player.mode == 0) {
                player.setAction(Sprite.sprites[0], 9, true);
            } else if (player.mode == 1) {
                player.setAction(Sprite.sprites[0], 11, true);
            }
        }
    }

    private void finishPlayerAction() {
        // Cleanup waits until the focus has arrived. The push scroll keeps running every frame
        // until then.
        if (actionRunning) {
            if (dashing) {
                scrollView();
            }
            if (player.sprite.finished) {
                if (player.mode == -5
                        && (currentMode == 6 || currentMode == 7 || currentMode == 8)) {
                    skillEffectOn = true;
                }
                // The order matters. The mode is restored and blocking hits are applied before
                // dashing is cleared, because applyHitsFrom reads dashing to widen the
                // box.
                player.mode = player.facing;
                actionRunning = false;
                setAnimation();
                if (dashing) {
                    applyHitsFrom(player.sprite);
                }
                dashing = false;
                // These values match the defaults set in resetState. Keep the two places in step.
                dashDistance = 52;
                controlEnabled = true;
                cameraStep = 4;
                setTarget(player.sprite, true, false);
            }
        }
    }

    private void scrollView() {
        int frameTime = player.sprite.spriteData.getFrameDuration(player.sprite.action, player.sprite.step);
        // Clamp the part width so the divisions below never divide by zero or by a negative value.
        if (frameTime < 1) {
            frameTime = 1;
        }
        // packed as (direction + 1) << 12 | distance
        switch (player.sprite.step) {
            default:
                break;
            case 1:
                // Shift binds tighter than OR, so this is ((direction + 1) << 12) | distance. With
                // dashDistance 52 and frameTime 1 the distance is 52*64/100 = 33. The divisor is
                // clamped to at least 1 above, so it is never zero.
                applyMove(player, player.facing + 1 << 12 | dashDistance * 64 / (100 * frameTime));
                break;
            case 2:
            case 3:
                // Slots 2 and 3 use a quarter of the slot-1 factor. With dashDistance 52 and
                // frameTime 1 the distance is 52*16/100 = 8.
                applyMove(player, player.facing + 1 << 12 | dashDistance * 16 / (100 * frameTime));
                break;
            case 4:
                // Slot 4 uses the smallest factor. With dashDistance 52 and frameTime 1 the
                // distance is 52*4/100 = 2. Integer division drops to 0 once dashDistance*4 <
                // 100*frameTime.
                applyMove(player, player.facing + 1 << 12 | dashDistance * 4 / (100 * frameTime));
                break;
        }
        // When the focus comes within 64 px of the view edge it is moving toward, stop camera
        // following and move the camera itself. The 205 and 176 offsets are the view height and
        // width used here as fixed values, unlike viewHeight/viewWidth in setDirection.
        switch (player.facing) {
            case 0:
                if (player.sprite.y - 32 - cameraY <= 64) {
                    controlEnabled = false;
                    setTargetPosition(cameraX, player.sprite.y - 32 - 64, 4, false);
                }
                break;
            case 1:
                if (cameraY + 205 - player.sprite.y <= 64) {
                    controlEnabled = false;
                    setTargetPosition(cameraX, player.sprite.y + 205 - 64, 4, false);
                }
                break;
            case 0x2:
                if (player.sprite.x - cameraX <= 64) {
                    controlEnabled = false;
                    setTargetPosition(player.sprite.x - 64, cameraY, 4, false);
                }
                break;
            case 0x3:
                if (cameraX + 176 - player.sprite.x <= 64) {
                    controlEnabled = false;
                    setTargetPosition(player.sprite.x + 176 - 64, cameraY, 4, false);
                }
                break;
        }
    }

    public static void loadLevel(int level, int x, int y) {
        // Teardown happens in order: actions, messages, enemies, sheets, and player references are
        // released before System.gc(), so old assets can be reclaimed before new ones load.
        clearHitFlags();
        Actions.reset();
        drops.removeAllElements();

        if (gameObjects != null) {
            for (int i = 0; i < gameObjects.length; i++) {
                gameObjects[i].dispose();
            }
        }
        gameObjects = null;
        SpriteData.unloadAll();
        player.target = null;
        selectedObject = -1;
        player.map = null;

        player.clearAll();
        player.reset();
        mapImage = null;
        backgroundImage = null;
        System.gc();
        player.combatActive = false;

        spawnMap = level;
        // The save writes the hero's stance as it stood at the last map load.
        savedAltStance = player.altStance ? 1 : 0;

        forcedMasks = new int[2];
        setBitFlag(23);
        if (player.altStance) {
            setBitFlag(24);
            setBitFlag(25);
            setBitFlag(26);
            setBitFlag(29);
        }

        setBitFlag(28);
        Sprite.loadSprites(level);
        // The drawings are loaded only after Sprite.loadSprites, which gathers the mask of those in
        // use.
        SpriteData.load(Sprite.drawingMask, forcedMasks);
        Sprite.finishLoad();
        loadMap(level);

        createBuffer();
        initViewport();

        player.setSprite(Sprite.sprites[0]);
        player.setPosition(x, y);

        heroSpriteIndex = 1;
        // openingStage counts upward from 0 and goes back to -1 after passing 1. Once it is -1,
        // the camera targets the player's focus.
        if (openingStage > -1) {
            setTarget(Sprite.sprites[1], false, true);
            openingStage++;
            if (openingStage > 1) {
                openingStage = -1;
            }
        }
        if (openingStage == -1) {
            setTarget(player.sprite, false, true);
        }
        for (int i = 0; i < Sprite.spriteCount; i++) {
            Sprite.sprites[i].setAction(Sprite.sprites[i].action, true);
            if (Sprite.sprites[i].visible && Sprite.sprites[i].solid
                    && Sprite.sprites[i].kind != 0
                    && Sprite.sprites[i].kind != 1) {
                addSpawn(i);
            }
            if (Sprite.sprites[i].visible && Sprite.sprites[i].enabled
                    && Sprite.sprites[i].attrs != null) {
                // Sprites whose type (attrs[0]) is 0x10, 0x0f or 0x0b are disabled when the item
                // they reference is not held. An item id of -1 means no requirement. Type 0x0b is
                // also reset to type 1.
                if (Sprite.sprites[i].attrs[0] == 0x10) {
                    if (player.findQuest(
                            Sprite.sprites[i].attrs[12]) < 0
                            && Sprite.sprites[i].attrs[12] != -1) {
                        Sprite.sprites[i].enabled = false;
                    }
                } else if (Sprite.sprites[i].attrs[0] == 0x0f) {
                    if (player.findQuest(
                            Sprite.sprites[i].attrs[3]) < 0
                            && Sprite.sprites[i].attrs[3] != -1) {
                        Sprite.sprites[i].enabled = false;
                    }
                } else if (Sprite.sprites[i].attrs[0] == 0x0b) {
                    if (player.findQuest(
                            Sprite.sprites[i].attrs[3]) < 0
                            && Sprite.sprites[i].attrs[3] != -1) {
                        Sprite.sprites[i].attrs[0] = 1;
                        Sprite.sprites[i].enabled = false;
                    }
                }
            }
        }
        setAnimation();
        resetState();
        buildActors(spawnCount, spawnList);
        resetSpawns();
        startTransition(true);
        clearHitFlags();
    }

    public static void runPlayerScript() {
        Actions.setMapLoaded();
        Actions.begin(player.scriptId, true);
        Actions.jumpTo(player.scriptId);
        Actions.start();
    }

    private static void resetState() {
        player.combatActive = false;
        player.moving = false;
        player.resetActions();
        resetSkill();
        actionRunning = false;
        dashing = false;
        dashDistance = 52;
        controlEnabled = true;
        cameraStep = 4;
    }

    /**
     * The rectangles are inclusive, so edges that touch count as an overlap. point1/point2 are the
     * top-left and bottom-right corners of the first box, and point3/point4 those of the second.
     */
    private static boolean rectsOverlap(Meter point1, Meter point2, Meter point3, Meter point4) {
        if (point4.y >= point1.y && point3.y <= point2.y && point4.x >= point1.x
                && point3.x <= point2.x) {
            return true;
        }
        return false;
    }

    public static void faceSprite(Sprite sprite, int facing) {
        if (sprite.attrs[1] == 11) {
            switch (facing) {
                case 0:
                    sprite.setAction(20, true);
                    break;
                case 1:
                    sprite.setAction(19, true);
                    break;
                case 0x2:
                    sprite.setAction(21, true);
                    break;
                case 0x3:
                    sprite.setAction(22, true);
                    break;
                default:
                    sprite.setAction(16, true);
                    break;
            }
        } else if (sprite.attrs[1] == 42) {
            switch (facing) {
                case 0:
                    sprite.setAction(8, true);
                    break;
                case 1:
                    sprite.setAction(10, true);
                    break;
                case 0x2:
                    sprite.setAction(14, true);
                    break;
                case 0x3:
                    sprite.setAction(12, true);
                    break;
                default:
                    sprite.setAction(3, true);
                    break;
            }
        }
    }

    private void addCollision(Body group) {
        collisionList.addElement(group);
    }

    private void removeCollision(int index) {
        collisionList.removeElementAt(index);
    }

    private void releaseCollisions() {
        // Removing member i while i still increases skips every other member. Removing a group the
        // same way also skips the next group.
        for (int blockIndex = 0; blockIndex < collisionList.size(); blockIndex++) {
            Body group = (Body) collisionList.elementAt(blockIndex);
            for (int i = 0; i < group.contacts.size(); i++) {
                Sprite contact = (Sprite) group.contacts.elementAt(i);
                group.removeContactAt(i);
                if (contact.equals(player.sprite)) {
                    player.removeContact(group.getSprite());
                } else if (contact.actorIndex > 0) {
                    gameObjects[contact.actorIndex]
                            .removeContact(group.getSprite());
                }
            }
            removeCollision(blockIndex);

        }
    }

	/**
	 * Linear scan using equals; the collision list holds each Body at most once because every add
	 * path checks membership first.
	 */
	private boolean hasCollision(Body body) {
		for(int index = 0; index < this.collisionList.size(); ++index) {
			Body other;
			if ((other = (Body)this.collisionList.elementAt(index)).equals(body)) {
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
		for(int index = 0; index < this.collisionList.size(); ++index) {
			Body body = (Body)this.collisionList.elementAt(index);
			for(int contactIndex = 0; contactIndex < body.contacts.size(); ++contactIndex) {
				Sprite contact = (Sprite)body.contacts.elementAt(contactIndex);
				if (!overlaps(body.getSprite(), contact)) {
					// Removing while the loop index still advances skips the element that shifts
					// into this slot, so one stale contact can survive until the next call.
					body.removeContactAt(contactIndex);
					if (contact.equals(player.sprite)) {
						player.removeContact(body.getSprite());
					} else if (contact.actorIndex > 0) {
						gameObjects[contact.actorIndex].removeContact(body.getSprite());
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
			byte[] firstBox = first.spriteData.getLeadingBox(first.frame);
			byte[] secondBox = second.spriteData.getLeadingBox(second.frame);
			// boxAMin, boxAMax, boxBMin and boxBMax are shared static scratch points. Calls must
			// not nest while these values are still needed.
			if (rectsOverlap(boxAMin.set(first.x + firstBox[0], first.y + firstBox[1]), boxAMax.set(first.x + firstBox[2], first.y + firstBox[3]), boxBMin.set(second.x + secondBox[0], second.y + secondBox[1]), boxBMax.set(second.x + secondBox[2], second.y + secondBox[3]))) {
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
			if ((sprite = Sprite.sorted[index]).visible && sprite.enabled && !sprite.hidden && !sprite.equals(body.getSprite()) && overlaps(body.getSprite(), sprite)) {
				body.addContact(sprite);
				if (sprite.equals(player.sprite)) {
					player.addContact(body.getSprite());
					if (!this.hasCollision(player)) {
						this.addCollision(player);
					}
				} else if (sprite.actorIndex > 0) {
					gameObjects[sprite.actorIndex].addContact(body.getSprite());
					if (!this.hasCollision(gameObjects[sprite.actorIndex])) {
						this.addCollision(gameObjects[sprite.actorIndex]);
					}
				}

				found = true;
			}
		}

		if (found) {
			for(int index = 0; index < this.collisionList.size(); ++index) {
				Body other;
				if ((other = (Body)this.collisionList.elementAt(index)).equals(body)) {
					return;
				}
			}

			this.addCollision(body);
		}

	}

	// Free distance (at most 52) in the player's direction before a wall tile or a solid sprite.
	private static void computeMoveDistance() {
		byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
		// dashStartY is recorded before the direction branch, so every call updates it, even
		// when no direction matches.
		dashStartY = player.sprite.y;
		if (player.facing == 2) {
			int frontX = player.x + box[0];
			int bottom = player.y + box[3];
			int limitX = player.x + box[0] - 52;
			int top = player.y + box[1];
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
					if (cellTypes[col + row * mapWidth] == 1) {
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
			int[] edges = new int[Sprite.spriteCount];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.spriteCount; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.sprites[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.spriteData.getLeadingBox(sprite.frame);
					Meter areaMin = boxAMin.set(limitX, top);
					Meter areaMax = boxAMax.set(frontX, bottom);
					Meter spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Meter spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					// A sprite whose box min equals its max is a zero-size box and is ignored.
					if (!spriteMin.sameAs(spriteMax) && rectsOverlap(areaMin, areaMax, spriteMin, spriteMax)) {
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
			dashDistance = frontX - limitX;
			return;
		}

		if (player.facing == 3) {
			int frontX = player.x + box[2];
			int top = player.y + box[1];
			int limitX = player.x + box[2] + 52;
			int bottom = player.y + box[3];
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
					if (cellTypes[col + row * mapWidth] == 1) {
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

			int[] edges = new int[Sprite.spriteCount];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.spriteCount; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.sprites[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.spriteData.getLeadingBox(sprite.frame);
					Meter areaMin = boxAMin.set(frontX, top);
					Meter areaMax = boxAMax.set(limitX, bottom);
					Meter spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Meter spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					if (!spriteMin.sameAs(spriteMax) && rectsOverlap(areaMin, areaMax, spriteMin, spriteMax)) {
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

			dashDistance = limitX - frontX;
			return;
		}

		if (player.facing == 0) {
			int right = player.x + box[2];
			int frontY = player.y + box[1];
			int left = player.x + box[0];
			int limitY;
			if ((limitY = player.y + box[1] - 52) < 0) {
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
					if (cellTypes[col + row * mapWidth] == 1) {
						limitY = (row + 1) * 16;
						blocked = true;
						break;
					}
				}

				if (blocked) {
					break;
				}
			}

			int[] edges = new int[Sprite.spriteCount];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.spriteCount; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.sprites[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.spriteData.getLeadingBox(sprite.frame);
					Meter areaMin = boxAMin.set(left, limitY);
					Meter areaMax = boxAMax.set(right, frontY);
					Meter spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Meter spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					if (!spriteMin.sameAs(spriteMax) && rectsOverlap(areaMin, areaMax, spriteMin, spriteMax)) {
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

			dashDistance = frontY - limitY;
			return;
		}

		if (player.facing == 1) {
			int left = player.x + box[0];
			int frontY = player.y + box[3];
			int right = player.x + box[2];
			int limitY;
			if ((limitY = player.y + box[3] + 52) > mapHeight * 16) {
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
					if (cellTypes[col + row * mapWidth] == 1) {
						limitY = row * 16;
						blocked = true;
						break;
					}
				}

				if (blocked) {
					break;
				}
			}

			int[] edges = new int[Sprite.spriteCount];
			int edgeCount = 0;

			for(int index = 0; index < Sprite.spriteCount; ++index) {
				Sprite sprite;
				if (!(sprite = Sprite.sprites[index]).hidden && sprite.solid && !sprite.equals(player.sprite)) {
					byte[] spriteBox = sprite.spriteData.getLeadingBox(sprite.frame);
					Meter areaMin = boxAMin.set(left, frontY);
					Meter areaMax = boxAMax.set(right, limitY);
					Meter spriteMin = boxBMin.set(sprite.x + spriteBox[0], sprite.y + spriteBox[1]);
					Meter spriteMax = boxBMax.set(sprite.x + spriteBox[2], sprite.y + spriteBox[3]);
					if (!spriteMin.sameAs(spriteMax) && rectsOverlap(areaMin, areaMax, spriteMin, spriteMax)) {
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

			dashDistance = limitY - frontY;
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
			effectSprites[currentEffect].paint(graphics, trailX[trailPos] - cameraX, trailY[trailPos] - cameraY, false, false, effectSprites[currentEffect].spriteData.getFrameId(effectSprites[currentEffect].action, 1), 0);
			if (trailIndex > 1) {
				int previousPos = trailIndex - 1 < trailCount ? trailIndex - 1 : trailCount;
				effectSprites[currentEffect].paint(graphics, trailX[previousPos] - cameraX, trailY[previousPos] - cameraY, false, false, effectSprites[currentEffect].spriteData.getFrameId(effectSprites[currentEffect].action, 0), 0);
			}

			++trailIndex;
		}

		if (effectSprites[currentEffect].step < 2) {
			effectSprites[currentEffect].step = 2;
			effectSprites[currentEffect].frame = effectSprites[currentEffect].spriteData.getFrameId(effectSprites[currentEffect].action, effectSprites[currentEffect].step);
		}

		effectSprites[currentEffect].paint(graphics, player.drawX - cameraX, player.drawY - cameraY, false, false, effectSprites[currentEffect].frame, 0);
		effectSprites[currentEffect].nextFrame();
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
			effectSprites[currentEffect].setAction(3, true);
			jumpState = 0;
			applyAction(player.target, 1);
		}

	}

	/**
	 * Returns every skill and jump field to idle. Each path that ends a skill calls this so the
	 * next skill starts clean.
	 */
	private static void resetSkill() {
		currentMode = -1;
		effectPhase = -1;
		skillEffectOn = false;
		centerEffectPending = true;
		player.activeSkill = -1;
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
		if (currentMode > -1 && skillEffectOn) {
			switch(currentMode) {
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
					if (effectSprites[currentEffect].finished && effectSprites[currentEffect].action == 0) {
						effectSprites[currentEffect].setAction(1, true);
						effectSprites[currentEffect].paint(graphics, player.drawX - cameraX, player.drawY - cameraY, false, false, effectSprites[currentEffect].frame, 0);
						jumpState = 1;
						player.jumpRequested = false;
						return;
					}

					effectSprites[currentEffect].paint(graphics, player.drawX - cameraX, player.drawY - cameraY, false, false, effectSprites[currentEffect].frame, 0);
					effectSprites[currentEffect].nextFrame();
					return;
				}

				if (effectSprites[currentEffect].finished && effectSprites[currentEffect].action == 3) {
					resetSkill();
					return;
				}

				if (effectSprites[currentEffect].action == 3) {
					effectSprites[currentEffect].paint(graphics, player.target.getX() - cameraX, player.target.getY() - cameraY, false, false, effectSprites[currentEffect].frame, 0);
					effectSprites[currentEffect].nextFrame();
					return;
				}
				break;
			case 3:
			case 4:
			case 5:
				// In types 3 to 5 the frame advances only while ovalState[1] is 1.
				if (ovalState[1] == 1) {
					effectSprites[currentEffect].nextFrame();
				}

				if (effectSprites[currentEffect].finished && effectPhase == 2) {
					effectPhase = -1;
					ovalState[0] = 0;
					ovalState[1] = 0;

					for(int index = 0; index < gameObjects.length; ++index) {
						if (gameObjects[index].alive) {
							applyAction(gameObjects[index], 1);
						}
					}

					resetSkill();
					return;
				}

				if (effectSprites[currentEffect].finished && effectSprites[currentEffect].action == 2) {
					effectPhase = 2;
					effectSprites[currentEffect].setAction(4, true);
				}
				break;
			case 6:
			case 7:
			case 8:
				effectSprites[currentEffect].paint(graphics, player.sprite.x - cameraX, player.sprite.y - cameraY, false, false, effectSprites[currentEffect].frame, 0);
				effectSprites[currentEffect].nextFrame();
				if (effectSprites[currentEffect].finished) {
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

	private static void drawActorEffect(Graphics graphics, GameObject actor) {
		if (effectPhase == 2) {
			int actorX = actor.sprite.x;
			int actorY = actor.sprite.y;
			effectSprites[currentEffect].paint(graphics, actorX - cameraX, actorY - cameraY, false, false, effectSprites[currentEffect].frame, 0);
		}
	}

	/**
	 * Sprites are drawn in sorted order. In phase 1 the centered effect at (88, 102) is drawn
	 * once, just before the first sprite whose screen y reaches 102, or before the last sprite.
	 * This layers it by depth.
	 */
	private static void drawSprites(Graphics graphics, int offsetX, int offsetY) {
		centerEffectPending = true;
		for(int index = 0; index < Sprite.sortedCount; ++index) {
			if (effectPhase == 1 && centerEffectPending && (102 <= Sprite.sorted[index].y - offsetY || index == Sprite.sortedCount - 1)) {
				effectSprites[currentEffect].paint(graphics, 88, 102, false, false, effectSprites[currentEffect].frame, 0);
				centerEffectPending = false;
			}

			if (Sprite.sorted[index].index == player.sprite.index) {
				Sprite.sorted[index].flipped = false;
				Sprite.sorted[index].paint(graphics, offsetX, offsetY);
				Sprite.sorted[index].nextFrame();
			}

			if (Sprite.sorted[index].actorIndex >= 0) {
				Sprite.sorted[index].paint(graphics, offsetX, offsetY);
				GameObject actor;
				// Actors in state 8 get no phase-2 effect overlay.
				if ((actor = gameObjects[Sprite.sorted[index].actorIndex]).hitState != 8) {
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
		// A position exactly on a tile boundary counts as the tile before it. For example, player.x 32
		// gives tile 1, not 2.
		int tileX = (player.x & 0xf) == 0 ? player.x - 1 >> 4 : player.x >> 4;
		int tileY = (player.y & 0xf) == 0 ? player.y - 1 >> 4 : player.y >> 4;
		// Only the upper bound of the index is checked.
		if (tileX + tileY * mapWidth >= cellTypes.length) {
			return;
		}

		// Standing on a tile of type 2 first tries door regions: the first door with a target of 1
		// or more whose bounds strictly contain the player (y - 4) loads that level. Messages show
		// only once the trigger is armed, which happens on leaving the trigger tiles. After a
		// message shows, the player turns to the opposite facing.
		if (cellTypes[tileX + tileY * mapWidth] == 2) {
			loadPending = true;
			int door = 0;
			while (door < Actions.doorTargets.length) {
				if (Actions.doorTargets[door] < 1 || player.x <= Actions.doorMin[door][0] || player.x >= Actions.doorMax[door][0] || player.y - 4 <= Actions.doorMin[door][1]
						|| player.y - 4 >= Actions.doorMax[door][1]) {
					door++;
					continue;
				}

				int target;
				Actions.begin(target = Actions.doorTargets[door], true);
				Actions.jumpTo(target);
				Actions.start();
				startTransition(false);
				edgeScroll = false;
				setTargetPosition(cameraX, cameraY, 4, false);
				break;
			}

			if (messageArmed && !dashing) {
				for(int message = 0; message < Actions.messages.length; ++message) {
					if (Actions.messages[message] != null && player.x > Actions.messageMin[message][0] && player.x < Actions.messageMax[message][0] && player.y - 4 > Actions.messageMin[message][1]
							&& player.y - 4 < Actions.messageMax[message][1]) {
						setDialogText(Actions.messages[message]);
						int moveCode = checkMove(player.sprite, oppositeDirection(player.facing));
						applyMove(player, moveCode);
						messageArmed = false;
					}
				}
				return;
			}
			return;
		}

		messageArmed = true;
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

    private void checkSpriteTriggers() {
        if (transitionActive) {
            return;
        }
        for (int index = 0; index < Sprite.spriteCount; index++) {
            Sprite sprite = Sprite.sprites[Sprite.order[index]];
            if (sprite.attrs[0] == 0) {
                byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
                Meter point3 = boxAMin.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                Meter point4 = boxAMax.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                // A zero-size body box (both corners equal) ends the whole scan for this frame,
                // not just this sprite.
                if (point3.sameAs(point4)) {
                    return;
                }
                // The overlap test compares the player's body box with the sprite's own box edges;
                // sprite.attrs[0] selects how the sprite reacts: 0 fires on touch, 2 and 4/40
                // need the action key, 1 also needs the player free, 3 runs only while loadPending is
                // set, 500 follows the player's actor kind.
                if (rectsOverlap(point3, point4, boxBMin.set(sprite.x + sprite.boxLeft, sprite.y + sprite.boxTop), boxBMax.set(sprite.x + sprite.boxRight, sprite.y + sprite.boxBottom))) {
                    // Set to -1 before any script check so this trigger never fires again, even
                    // when the item conditions below fail.
                    sprite.attrs[0] = -1;
                    // attrs[3] == -1 means no item is required; the script is skipped once the
                    // player already holds the attrs[2] item.
                    if ((sprite.attrs[3] == -1 || player.findQuest(sprite.attrs[3]) >= 0) && player.findQuest(sprite.attrs[2]) < 0) {
                        setScene(9);
                        int scriptId = sprite.attrs[2];
                        player.mode = player.currentMode();
                        setAnimation();
                        edgeScroll = false;
                        dashing = false;
                        Actions.begin(scriptId, true);
                        Actions.jumpTo(scriptId);
                        Actions.start();
                        // Returning here stops the scan after the first started script when
                        // currentScene is 9.
                        if (currentScene == 9) {
                            return;
                        }
                    }
                }
            } else if (sprite.attrs[0] == 2) {
                if (isPressed(keyBindings[4]) || isPressed(65536)) {
                    byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
                    Meter point3 = boxAMin.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Meter point4 = boxAMax.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    if (point3.sameAs(point4)) {
                        return;
                    }
                    if (rectsOverlap(point3, point4, boxBMin.set(sprite.x + sprite.boxLeft, sprite.y + sprite.boxTop), boxBMax.set(sprite.x + sprite.boxRight, sprite.y + sprite.boxBottom))) {
                        setScene(9);
                        int scriptId = sprite.attrs[2];
                        player.mode = player.currentMode();
                        setAnimation();
                        dashing = false;
                        Actions.begin(scriptId, true);
                        Actions.jumpTo(scriptId);
                        Actions.start();
                    }
                }
            } else if (sprite.attrs[0] == 1) {
                if ((isPressed(keyBindings[4]) || isPressed(65536)) && !scriptBusy && !player.locked) {
                    byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
                    Meter point3 = boxAMin.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Meter point4 = boxAMax.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    // An attrs[2] of -1 marks a sprite with no script; like the empty-box case it
                    // ends the scan for every later sprite.
                    if (point3.sameAs(point4) || sprite.attrs[2] == -1) {
                        return;
                    }
                    // Uses the animation's hit box for the current frame instead of the sprite's
                    // fixed box edges.
                    byte[] hitBox = sprite.spriteData.getTrailingBox(sprite.frame);
                    if (rectsOverlap(point3, point4, boxBMin.set(sprite.x + hitBox[0], sprite.y + hitBox[1]), boxBMax.set(sprite.x + hitBox[2], sprite.y + hitBox[3]))) {
                        if (Actions.canStart()) {
                            int scriptId = sprite.attrs[2];
                            player.talkTarget = sprite;
                            player.mode = player.currentMode();
                            dashing = false;
                            Actions.begin(scriptId, true);
                            Actions.jumpTo(scriptId);
                            Actions.start();
                        }
                        // A pending action moves the link from the previous target to this sprite,
                        // so at most one sprite holds linkedAction at a time.
                        if (player.activeSkill > -1) {
                            if (player.talkTarget != null) {
                                player.talkTarget.linkedAction = -1;
                            }
                            sprite.linkedAction = player.activeSkill;
                            selectedSprite.setAction(player.activeSkill, true);
                            player.talkTarget = sprite;
                        }
                    }
                }
            } else if (sprite.attrs[0] == 3) {
                if (loadPending) {
                    byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
                    Meter point3 = boxAMin.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Meter point4 = boxAMax.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    if (point3.sameAs(point4)) {
                        return;
                    }
                    if (rectsOverlap(point3, point4, boxBMin.set(sprite.x + sprite.boxLeft, sprite.y + sprite.boxTop), boxBMax.set(sprite.x + sprite.boxRight, sprite.y + sprite.boxBottom))) {
                        // Only mode 0 switches action 11, 12 or 13 to 14, 15 or 16, and freezes
                        // its animation.
                        if (player.mode == 0) {
                            if (sprite.action == 11) {
                                sprite.setAction(14, true);
                                sprite.animating = false;
                            } else if (sprite.action == 12) {
                                sprite.setAction(15, true);
                                sprite.animating = false;
                            } else if (sprite.action == 13) {
                                sprite.setAction(16, true);
                                sprite.animating = false;
                            }
                        }
                    } else if (sprite.action == 14 || sprite.action == 17) {
                        sprite.setAction(11, true);
                        loadPending = false;
                    } else if (sprite.action == 15 || sprite.action == 18) {
                        sprite.setAction(12, true);
                        loadPending = false;
                    } else if (sprite.action == 16 || sprite.action == 19) {
                        sprite.setAction(13, true);
                        loadPending = false;
                    }
                }
            } else if (sprite.attrs[0] == 4 || sprite.attrs[0] == 40) {
                if (isPressed(keyBindings[4]) || isPressed(65536)) {
                    byte[] box = player.sprite.spriteData.getLeadingBox(player.sprite.frame);
                    Meter point3 = boxAMin.set(player.sprite.x + box[0], player.sprite.y + box[1]);
                    Meter point4 = boxAMax.set(player.sprite.x + box[2], player.sprite.y + box[3]);
                    if (point3.sameAs(point4)) {
                        return;
                    }
                    byte[] hitBox = sprite.spriteData.getTrailingBox(sprite.frame);
                    if (rectsOverlap(point3, point4, boxBMin.set(sprite.x + hitBox[0], sprite.y + hitBox[1]), boxBMax.set(sprite.x + hitBox[2], sprite.y + hitBox[3]))) {
                        if (sprite.attrs[0] == 4) {
                            // The chest opens only when consumeItem returns 1; on any other result it
                            // stays closed and can be tried again.
                            if (player.consumeItem(sprite.attrs[1]) == 1) {
                                sprite.attrs[0] = -1;
                                sprite.setAction(1, true);
                                sprite.animating = false;
                            }
                        } else if (sprite.attrs[0] == 40) {
                            sprite.attrs[0] = -1;
                            sprite.setAction(1, true);
                            sprite.animating = false;
                            // Player level picks the highest group that can be rolled: level 25
                            // gives index 2, so groups 0 to 2; any level of 30 or more is capped
                            // at the last group.
                            int groupIndex = player.level / 10;
                            if (groupIndex > dropTable.length - 1) {
                                groupIndex = dropTable.length - 1;
                            }
                            int group = randomInRange(0, groupIndex);
                            // randomInRange appears to include both ends, so the top index is
                            // length - 1; the guard keeps it at 0 for an empty group.
                            int lastIndex = dropTable[group].length;
                            if (lastIndex > 0) {
                                lastIndex--;
                            }
                            int pick = randomInRange(0, lastIndex);
                            // Group codes pack type and id: 203 gives type 2, id 3.
                            int itemType = dropTable[group][pick] / 100;
                            int itemId = dropTable[group][pick] % 100;
                            if (player.addItem(itemType, itemId, 1)) {
                                addMessage(itemType, 0);
                            } else {
                                // no room for the item: give gold instead
                                int gold = group * 100;
                                if (gold < 1) {
                                    gold = 10;
                                }
                                player.addGold(gold);
                                addMessage(4, gold);
                            }
                        }
                    }
                }
            } else if (sprite.attrs[0] == 500) {
                GameObject actor = player.companion;
                if (actor.kind == 10) {
                    sprite.visible = false;
                    // Kind 10 hides the sprite at the stored spawn point, kind 11 at the fixed
                    // position (88, 102); any other kind shows it where it is.
                    sprite.x = waypointTarget[0];
                    sprite.y = waypointTarget[1];
                } else if (actor.kind == 11) {
                    sprite.visible = false;
                    sprite.x = 88;
                    sprite.y = 102;
                } else {
                    sprite.visible = true;
                }
            }
        }
    }

    /**
     * Reports whether the named store holds any record; opening with create=true makes an empty
     * store when none exists, so a missing save reads as false.
     */
    private boolean hasSaveRecord(String recordName) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() < 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Runs on every path; if opening failed, recordStore still holds the previous
                // store or null, and that error is swallowed.
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads one named store into game state. The settings store fills defaults when empty, the
     * loader store reads savedLevels, and any other name is treated as a save slot where record ids
     * 1 to 6 each map to one section. Always returns true, even when reading fails.
     */
    private boolean loadRecordStore(String name) {
        byte[] record;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() < 1) {
                // Only the settings store gets defaults when empty; an empty save slot leaves the
                // current state as it is.
                if (name.equals("keyValue_HYTX")) {
                    resetKeyStates();
                }
            } else if (name.equals("keyValue_HYTX")) {
                if (recordStore.getRecordSize(1) != 0) {
                    loadKeySettings(record = recordStore.getRecord(1));
                }
            } else if (name.equals("LOADER_HYTX")) {
                if (recordStore.getRecordSize(1) != 0) {
                    loadSavedLevels(recordStore.getRecord(1));
                }
            } else {
                // Record ids start at 1; ids above 6 are read but ignored.
                for (int recordId = 1; recordId < recordStore.getNumRecords() + 1; recordId++) {
                    if (recordStore.getRecordSize(recordId) != 0) {
                        record = recordStore.getRecord(recordId);

                        switch (recordId) {
                            case 1:
                                loadItemData(record);
                                break;
                            case 2:
                                loadSkillLevels(record);
                                break;
                            case 3:
                                loadSkillKeys(record);
                                break;
                            case 4:
                                loadShortList(record);
                                break;
                            case 5:
                                loadEntries(record);
                                break;
                            case 6:
                                loadGameState(record);
                                break;
                        }

                    }
                }

            }
            recordStore.closeRecordStore();
            // Each section loader builds new arrays, so a collection is requested after the store
            // closes.
            System.gc();
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Layout: int count, then that many shorts. A count of 0 or less keeps the current
     * startingItems.
     */
    private static void loadItemData(byte[] data) {

        DataInputStream dataStream;

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            int length = dataStream.readInt();
            if (length > 0) {
                startingItems = new short[length];
                for (int i = 0; i < length; i++) {
                    startingItems[i] = dataStream.readShort();
                }
            }

            dataStream.close();
            byteStream.close();
        } catch (IOException ignored) {
        }

    }

    private static byte[] buildItemData() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream bytesBuffer = new DataOutputStream(byteStream);

            // 28 slots minus free ones gives the used count; the four slots 24 to 27 are then
            // dropped when empty, so the count matches the entries written below only if
            // freeSlotCount does not already count those slots.
            int itemCount = 28 - player.freeSlotCount();
            for (int i = 0; i < 4; i++) {
                if (player.inventory[24 + i] == null) {
                    itemCount--;
                }
            }
            // Each used slot writes three shorts: index, type*100+id, count. Five items give 15.
            bytesBuffer.writeInt(itemCount * 3); // number of shorts that follow
            for (int i = 0; i < 28; i++) {
                if (player.inventory[i] != null) {
                    bytesBuffer.writeShort(i);
                    bytesBuffer.writeShort(player.inventory[i].type * 100 + player.inventory[i].id);
                    bytesBuffer.writeShort(player.inventory[i].count);
                }
            }

            return byteStream.toByteArray();

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads exactly nine shorts into skillLevels; a shorter record stops partway and leaves the
     * rest unchanged.
     */
    private static void loadSkillLevels(byte[] record) {
        try {
            ByteArrayInputStream byteArr = new ByteArrayInputStream(record);
            DataInputStream readBytes = new DataInputStream(byteArr);
            for (int index = 0; index < 9; index++) {
                skillLevels[index] = readBytes.readShort();
            }
            readBytes.close();
            byteArr.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildSkillKeys() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // DataOutputStream.write stores only the low 8 bits of each flag.
            dataStream.write(player.skillKeys[0]);
            dataStream.write(player.skillKeys[1]);
        } catch (IOException ignored) {
        }

        return byteStream.toByteArray();
    }

    /**
     * Each slot is read as one signed byte, so values above 127 come back negative.
     */
    private static void loadSkillKeys(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            skillKeys[0] = dataInputStream.readByte();
            skillKeys[1] = dataInputStream.readByte();
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildSkillLevels() {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < player.skillLevels.length; i++) {
                dataStream.writeShort(player.skillLevels[i]);
            }
        } catch (IOException ignored) {
        }
        // byteStream is set before anything can throw, so this never returns null.
        return byteStream.toByteArray();
    }

    /**
     * shortCount takes the stored size even when it is 0 or negative, while shortCapacity and the
     * array change only for a positive size.
     */
    private static void loadShortList(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            int size = dataInputStream.readInt();
            player.shortCount = size;
            if (size > 0) {
                player.shortCapacity = size;

                player.shortList = new short[size];

                for (int i = 0; i < size; i++) {
                    player.shortList[i] = dataInputStream.readShort();
                }
            }

            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes shortCapacity and that many entries; shortList must hold at least shortCapacity
     * items.
     */
    private static byte[] buildShortList() {
        try {

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeInt(player.shortCapacity);

            for (int i = 0; i < player.shortCapacity; i++) {
                dataStream.writeShort(player.shortList[i]);
            }
            return byteStream.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Every entry is id, status, name, description, progress, then a sub-list count followed by
     * five fields per sub-item; it must match buildEntries field for field.
     */
    private static void loadEntries(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            int size = dataInputStream.readInt();
            player.questCount = size;
            if (size > 0) {
                player.questCapacity = size;

                player.quests = new Entry[size];

                int length = 0;
                for (int i = 0; i < size; i++) {
                    player.quests[i] = new Entry();
                    player.quests[i].id = dataInputStream.readInt();
                    player.quests[i].status = dataInputStream.readInt();
                    player.quests[i].name = dataInputStream.readUTF();
                    player.quests[i].description = dataInputStream.readUTF();
                    player.quests[i].progress = dataInputStream.readInt();
                    length = dataInputStream.readInt();

                    // With a zero count the five sub-arrays stay null, which buildEntries writes
                    // back as length 0.
                    if (length > 0) {
                        player.quests[i].itemIds = new int[length];
                        player.quests[i].itemStates = new int[length];
                        player.quests[i].itemNames = new String[length];
                        player.quests[i].itemCounts = new int[length];
                        player.quests[i].itemTargets = new int[length];
                        for (int j = 0; j < length; j++) {
                            player.quests[i].itemIds[j] = dataInputStream.readInt();
                            player.quests[i].itemStates[j] = dataInputStream.readInt();
                            player.quests[i].itemNames[j] = dataInputStream.readUTF();
                            player.quests[i].itemCounts[j] = dataInputStream.readInt();
                            player.quests[i].itemTargets[j] = dataInputStream.readInt();
                        }
                    }
                }
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildEntries() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            dataStream.writeInt(player.questCapacity);
            int length = 0;
            for (int i = 0; i < player.questCapacity; i++) {
                dataStream.writeInt(player.quests[i].id);
                dataStream.writeInt(player.quests[i].status);
                dataStream.writeUTF(player.quests[i].name);
                dataStream.writeUTF(player.quests[i].description);
                dataStream.writeInt(player.quests[i].progress);
                if (player.quests[i].itemIds != null) {
                    length = player.quests[i].itemIds.length;
                } else {
                    length = 0;
                }
                dataStream.writeInt(length);
                for (int j = 0; j < length; j++) {
                    dataStream.writeInt(player.quests[i].itemIds[j]);
                    dataStream.writeInt(player.quests[i].itemStates[j]);
                    dataStream.writeUTF(player.quests[i].itemNames[j]);
                    dataStream.writeInt(player.quests[i].itemCounts[j]);
                    dataStream.writeInt(player.quests[i].itemTargets[j]);
                }
            }
            return byteStream.toByteArray();
        } catch (Exception ignored) {
            return null;
        }

    }

    /**
     * Reads the fields in buildGameState's order: the map and the place into spawnMap, spawnX and
     * spawnY, the hero's values into the saved* fields, which loadSavedGame hands to the player.
     */
    private void loadGameState(byte[] data) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            spawnMap = dataInputStream.readInt();
            spawnX = dataInputStream.readInt();
            spawnY = dataInputStream.readInt();
            savedAltStance = dataInputStream.readInt();
            savedGold = dataInputStream.readInt();
            savedPlayTime = dataInputStream.readInt();
            savedQuestFlag = dataInputStream.readInt();

            savedStats[0] = dataInputStream.readInt();
            savedStats[1] = dataInputStream.readInt();
            savedStats[2] = dataInputStream.readInt();
            savedStats[3] = dataInputStream.readInt();

            savedExp = dataInputStream.readInt();
            savedScriptId = dataInputStream.readInt();

            GameObject.defeatedCount = dataInputStream.readInt();
            levelCode = dataInputStream.readInt();
            player.chapter = dataInputStream.readInt();
            // The saved musicId is restored as lastMusicId, not musicId.
            lastMusicId = dataInputStream.readInt();
            // Level codes below 100 are raised to 100, the starting value.
            if (levelCode < 100) {
                levelCode = 100;
            }
            savedPlaceName = dataInputStream.readUTF();
            // An empty string is how buildGameState stores a null map name.
            if (savedPlaceName.equals("")) {
                savedPlaceName = null;
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildGameState() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(spawnMap);
            dataStream.writeInt(spawnX);
            dataStream.writeInt(spawnY);
            dataStream.writeInt(savedAltStance);
            dataStream.writeInt(player.gold);
            dataStream.writeInt(player.playTime);
            dataStream.writeInt(player.questFlag ? 1 : 0);
            dataStream.writeInt(player.level);
            dataStream.writeInt(player.getConstitution());
            dataStream.writeInt(player.getAgility());
            dataStream.writeInt(player.getMentality());
            dataStream.writeInt(player.exp);
            dataStream.writeInt(player.scriptId);
            dataStream.writeInt(GameObject.defeatedCount);
            dataStream.writeInt(levelCode);
            dataStream.writeInt(player.chapter);
            dataStream.writeInt(musicId);
            if (player.name != null) {

                dataStream.writeUTF(player.name);
            } else {
                // writeUTF cannot take null, so a missing map name is stored as "" and read back
                // as null.
                dataStream.writeUTF("");
            }

            return byteStream.toByteArray();

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads twelve key codes and then the sound flag, stored as 1 for on.
     */
    private static void loadKeySettings(byte[] record) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < 12; i++) {
                keyBindings[i] = dataInputStream.readInt();
            }
            soundOn = dataInputStream.readInt() == 1;
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] buildKeySettings() {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
            for (int i = 0; i < 12; i++) {
                dataOutputStream.writeInt(keyBindings[i]);
            }
            dataOutputStream.writeInt(soundOn ? 1 : 0);
        } catch (IOException ignored) {
        }
        return byteStream.toByteArray();
    }

    /**
     * Reads one int per savedLevels element, two in all; a short record leaves later elements
     * unchanged.
     */
    private void loadSavedLevels(byte[] record) {
        try {
            ByteArrayInputStream byArrIn = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byArrIn);

            for (int i = 0; i < this.savedLevels.length; i++) {
                this.savedLevels[i] = dataStream.readInt();
            }
            dataStream.close();
            byArrIn.close();
        } catch (IOException ignored) {
        }
    }

	/** Encodes the persistent island-progress array to bytes. */
	private byte[] buildSavedLevels() {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			for (int i = 0; i < savedLevels.length; i++) {
				d.writeInt(savedLevels[i]);
			}
		} catch (IOException e) {
		}
		// Each int is written as four big-endian bytes, so the two-entry array gives an 8-byte
		// record.
		return out.toByteArray();
	}

	/**
	 * Writes the save data for the named record store, creating its records
	 * on first use.
	 */
	private boolean saveRecord(String recordName) {
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			// Check if the record exists
			boolean isNewRecord = false;
			// A store with no records is treated as new, so every write below appends; otherwise
			// record ids 1..6 are overwritten in place and must already exist.
			if (recordStore.getNumRecords() < 1) {
				isNewRecord = true;
			}
			if (recordName.equals("keyValue_HYTX")) {
				byte[] data = buildKeySettings();
				if (isNewRecord) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} else if (recordName.equals("LOADER_HYTX")) {
				byte[] data = buildSavedLevels();
				if (isNewRecord) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} else {
				// Records are added in order 1..6 on first save, so addRecord hands out ids that
				// match the setRecord ids used on later saves; reordering the cases would break
				// that mapping.
				for (int i = 1; i < 7; i++) {
					byte[] data;
					switch (i) {
					case 1:
						data = buildItemData();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(1, data, 0, data.length);
						}
						break;
					case 2:
						data = buildSkillLevels();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(2, data, 0, data.length);
						}
						break;
					case 3:
						data = buildSkillKeys();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(3, data, 0, data.length);
						}
						break;
					case 4:
						data = buildShortList();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(4, data, 0, data.length);
						}
						break;
					case 5:
						data = buildEntries();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(5, data, 0, data.length);
						}
						break;
					case 6:
						// The hero's place is copied into spawnX and spawnY before buildGameState
						// runs, so the record keeps where he stands.
						spawnX = player.sprite.x;
						spawnY = player.sprite.y;
						data = buildGameState();
						if (isNewRecord) {
							recordStore.addRecord(data, 0, data.length);
						} else {
							recordStore.setRecord(6, data, 0, data.length);
						}
						break;

					}
				}
			}

			// The store is closed before the loader record is written, because the recursive call
			// reopens recordStore under a different name and would otherwise leave this handle
			// open.
			recordStore.closeRecordStore();
			// Only the two island saves update the loader record; the recursion ends there because
			// "LOADER_HYTX" takes the single-record branch.
			if (recordName.equals("Island1_HYTX")) {
				savedLevels[0] = player.level;
				saveRecord("LOADER_HYTX");
			} else if (recordName.equals("Island2_HYTX")) {
				savedLevels[1] = player.level;
				saveRecord("LOADER_HYTX");
			}
		} catch (Exception e) {
		}
		// Returns true even when an exception was swallowed, so callers cannot tell whether the
		// save succeeded.
		return true;
	}

	/**
	 * Selects the next transition effect and loads the text for the scene about
	 * to be displayed.
	 */
	public static void startTransition(boolean reverse) {
		transitionActive = true;
		initTransition(reverse);
		if (!reverse) {
			if (openingStage == 1) {
				pendingText = openingText();
			} else if (openingStage == -1) {
				pendingText = randomTip();
			}

			textChars = null;
			// pendingText must be non-null here; an openingStage other than 1 or -1 keeps the
			// previous text.
			textChars = new char[pendingText.length()];
			System.arraycopy(pendingText.toCharArray(), 0, textChars, 0,
					textChars.length);
		}
	}

	/**
	 * Picks a random screen-transition effect and initialises its geometry;
	 * the actual drawing is done by {@link #paintTransition(Graphics)}.
	 */
	private static void initTransition(boolean reverse) {
		// Only cases 0..2 can be picked here, assuming the range is inclusive; cases 3 and 4 set
		// up the other effects.
		transitionType = randomInRange(0, 2);

		switch (transitionType) {
		case 0:
			bandCount = 9;
			// Example: 176 / 9 = 19 rem 5 gives 20-pixel columns, so nine columns cover the full
			// width.
			bandWidth = 176 / bandCount;
			if (176 % bandCount != 0) {
				bandWidth++;
			}
			if (reverse) {
				// Reverse shrinks from the full column width down to -bandCount, so every
				// staggered column reaches zero before the effect ends.
				targetWidth = 0 - bandCount;
				revealWidth = bandWidth;
				forwardPass = false;
			} else {
				targetWidth = bandWidth + bandCount;
				revealWidth = 0;
				forwardPass = true;
			}
			bandHeight = 0;
			revealHeight = 0;
			widthStep = 1;
			break;
		case 1:
			bandCount = 10;
			// Example: 205 / 10 = 20 rem 5 gives 21-pixel rows for ten bands.
			bandHeight = 205 / bandCount;
			if (205 % bandCount != 0) {
				bandHeight++;
			}
			if (reverse) {
				targetHeight = 0 - bandCount;
				revealHeight = bandHeight;
				forwardPass = false;
			} else {
				targetHeight = bandHeight + bandCount;
				revealHeight = 0;
				forwardPass = true;
			}
			revealWidth = 0;
			bandWidth = 0;
			heightStep = 1;
			break;
		case 2:
			bandCount = max(176, 205) / 20 + 1;
			bandWidth = 20;
			bandHeight = 20;
			if (reverse) {
				targetWidth = 0;
				targetHeight = 0;
				revealHeight = bandWidth;
				revealWidth = bandHeight;
			} else {
				targetWidth = bandWidth;
				targetHeight = bandHeight;
				revealHeight = 0;
				revealWidth = 0;
			}
			widthStep = 1;
			heightStep = 1;
			break;
		case 3:
			bandCount = 205;
			bandWidth = 176;
			if (reverse) {
				revealWidth = bandWidth;
				targetWidth = -8;
				forwardPass = false;
			} else {
				revealWidth = 0;
				targetWidth = bandWidth + 8;
				forwardPass = true;
			}
			bandHeight = 1;
			widthStep = 8;
			break;
		case 4:
			bandCount = 176;
			bandHeight = 205;
			if (reverse) {
				revealHeight = bandHeight;
				targetHeight = -4;
			} else {
				revealHeight = 0;
				targetHeight = bandHeight + 4;
			}
			bandWidth = 1;
			heightStep = 4;
			break;
		}
	}

	/**
	 * Advances and draws the active screen-transition frame, then runs the
	 * end handling once the transition completes.
	 */
	private void paintTransition(Graphics screen) {
		screen.setClip(0, 0, 176, 205);
		switch (transitionType) {
		case 0:
			if (revealWidth != targetWidth) {
				screen.setColor(0);
				if (revealWidth > targetWidth) {
					revealWidth -= widthStep;
					for (int i = bandCount; --i >= 0;) {
						int x1 = 0;
						// Columns are staggered by index, so each one opens or closes one step
						// after its neighbour.
						if ((x1 = bandWidth - revealWidth - (bandCount - i)) < 0) {
							x1 = 0;
						}
						screen.fillRect(i * bandWidth, 0, bandWidth - x1, 205);
					}
				} else {
					revealWidth += widthStep;
					for (int i = bandCount; --i >= 0;) {
						int x1 = 0;
						if ((x1 = revealWidth - i) < 0) {
							x1 = 0;
						}
						screen.fillRect(i * bandWidth, 0, x1, 205);
					}
					if (revealWidth >= bandWidth) {
						drawStoryText(screen);
					}
				}
			} else {
				// The forward pass ends on a black screen and advances the scene, then the
				// transition plays again in reverse (startTransition(true)) and finishTransition ends
				// it.
				if (forwardPass) {
					forwardPass = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}
			drawTitle(screen);
			break;
		case 1:
			if (revealHeight != targetHeight) {
				screen.setColor(0);
				if (revealHeight > targetHeight) {
					revealHeight -= heightStep;
					for (int j = bandCount; --j >= 0;) {
						int y2 = 0;
						if ((y2 = bandHeight - revealHeight - (bandCount - j)) < 0) {
							y2 = 0;
						}
						screen.fillRect(0, j * bandHeight, 176, bandHeight - y2);
					}
				} else {
					revealHeight += heightStep;
					for (int j = bandCount; --j >= 0;) {
						int y2 = 0;
						if ((y2 = revealHeight - j) < 0) {
							y2 = 0;
						}
						screen.fillRect(0, j * bandHeight, 176, y2);
					}
					if (revealHeight >= bandHeight) {
						drawStoryText(screen);
					}
				}
			} else {
				if (forwardPass) {
					forwardPass = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		case 2:
			if (revealHeight != targetWidth) {
				if (revealHeight < targetHeight) {
					revealHeight += heightStep;
					revealWidth += widthStep;
				} else {
					revealHeight -= heightStep;
					revealWidth -= widthStep;
				}
				for (int j = bandCount; --j >= 0;) {
					for (int k = bandCount; --k >= 0;) {
						screen.setColor(0);
						screen.fillRect(k * bandWidth, j * bandHeight, revealWidth, revealHeight);
					}
				}
				if (revealWidth >= bandWidth) {
					drawStoryText(screen);
				}
			} else {
				if (forwardPass) {
					forwardPass = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		case 3:
			if (revealWidth != targetWidth) {
				if (revealWidth < targetWidth) {
					revealWidth += widthStep;
				} else {
					revealWidth -= widthStep;
				}
				screen.setColor(0);
				for (int j = bandCount; --j >= 0;) {
					if ((j & 1) == 0) {
						screen.fillRect(0, j * bandHeight, revealWidth, bandHeight);
					} else {
						screen.fillRect(176 - revealWidth, j * bandHeight, revealWidth,
								bandHeight);
					}
				}
			} else {
				if (forwardPass) {
					forwardPass = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		case 4:
			if (revealHeight != targetHeight) {
				if (revealHeight < targetHeight) {
					revealHeight += heightStep;
				} else {
					revealHeight -= heightStep;
				}
				screen.setColor(0);
				for (int j = bandCount; --j >= 0;) {
					if ((j & 1) == 0) {
						screen.fillRect(j * bandWidth, 0, bandWidth, revealHeight);
					} else {
						screen.fillRect(j * bandWidth, bandHeight - revealHeight, bandWidth,
								revealHeight);
					}
				}
			} else {
				if (forwardPass) {
					forwardPass = false;
					screen.setColor(0);
					screen.fillRect(0, 0, 176, 205);
					drawStoryText(screen);
					advanceScene();
				} else {
					finishTransition();
				}
			}

			drawTitle(screen);
			break;
		}
	}

	/** Ends a transition and resets the pending state. */
	private static void finishTransition() {
		forwardPass = true;
		transitionActive = false;
		clearKeys();
	}

	private void drawStoryText(Graphics screen) {
		screen.setColor(0xffffff);
		screen.setFont(smallFont);
		if (openingStage == 1) {
			drawWrappedChars(screen, 5, 82, textChars, 0, 10, 166, 0xffffff, 20);

		} else if (openingStage == -1) {
			screen.drawString("<SAINT STONE>", 88, 20,
					Graphics.HCENTER | Graphics.TOP);
			drawWrappedChars(screen, 5, 40, textChars, 0, 10, 166, 0xffffff, 20);
		}
	}

	/** Advances to the next stage / scene once a transition completes. */
	private void advanceScene() {
		// When returnToTitle is set, the stage restarts and a reverse transition starts immediately
		// instead of ending the turn.
		if (returnToTitle) {
			returnToTitle = false;
			stopMusic();
			musicId = -1;
			resetAll();
			startTransition(true);
			return;
		}
		if (currentScene == 7) {
			setScene(4);
		}

		try {
			stopMusic();
			musicId = -1;
			if (lastMusicId != -1) {
				musicId = lastMusicId;
				lastMusicId = -1;
			}
		} catch (Exception e) {
		}

		if (pendingAction > -1) {
			handlePendingAction();
		} else {
			Actions.advance();
			Actions.run();
		}
	}

	private void drawTitle(Graphics screen) {
		SpriteData.resetClip(screen);
		drawOutlinedText(screen, brandName, smallFont, 146, 175, 0xffffff, 0,
				Graphics.BOTTOM | Graphics.RIGHT);
		drawOutlinedText(screen, loadingText, smallFont, 162, 175, 0x9e0b0e,
				0, Graphics.TOP | Graphics.RIGHT);
	}

	private void handleMessageInput() {
		if ((isPressed(keyBindings[4]) || isPressed(65536))
				&& messageOpen) {
			clearKeys();
			if (revealState[0] < 2) {
				revealState[0] = 2;
				revealState[1] = 0;
			} else {
				// pageEnd is the index after the last char drawn; while it is short of the
				// text length, the next page starts there, and otherwise the choice box is closed.
				if (pageEnd < messageChars.length) {
					revealState[0] = 0;
					revealState[1] = 0;
					pageStart = pageEnd;
				} else {

					revealState[0] = 0;
					revealState[1] = 0;
					messageChars = null;
					pageEnd = 0;
					pageStart = pageEnd;
					messageOpen = false;
					// -300 marks a message opened by setMessageText; closing it only clears the
					// busy flags and does not end the turn.
					if (messageKind == -300) {
						messageOpen = false;
						scriptBusy = false;
						return;
					}
					Actions.advance();
					Actions.run();
				}
			}
		}
	}

	private void drawFrame(Graphics g) {

		g.setClip(12, 142, 152, 4);
		drawBorder(g, 0, 142, 63);

		g.setClip(0, 156, 176, 35);
		drawBorder(g, 0, 142, 63);
		g.setClip(48, 200, 80, 4);
		drawBorder(g, 0, 142, 63);

		g.setClip(0, 0, 176, 205);
		g.setColor(0);
		g.fillRect(4, 146, 168, 55);

		cursorSprite.paint(g, 88, 139, false, false,
				cursorSprite.frameAt(9), 0);
	}

	private static void drawBorder(Graphics g, int x0, int y0, int height) {
		g.setColor(0x906030);
		// Four nested rectangles, each inset 1 pixel, drawn from outer to inner to form a bevelled
		// border of the given outer height.
		g.drawRect(x0 + 0, y0 + 0, 176 - ((x0 + 0) * 2) - 1, height - 1);
		g.setColor(0xf8f0a0);
		g.drawRect(x0 + 1, y0 + 1, 176 - ((x0 + 1) * 2) - 1, height - 3);
		g.setColor(0x583020);
		g.drawRect(x0 + 2, y0 + 2, 176 - ((x0 + 2) * 2) - 1, height - 5);
		g.setColor(0);
		g.drawRect(x0 + 3, y0 + 3, 176 - ((x0 + 3) * 2) - 1, height - 7);
	}

	private void drawMessage(Graphics g) {
		if (messageChars != null) {
			drawFrame(g);
			g.setClip(0, 0, 176, 205);
			int textColor = 0;
			if (messageKind == -100) {
				textColor = 0xff0000;
			} else if (messageKind == -300) {
				textColor = 0x00ff00;
			} else {
				textColor = 0xffffff;
			}
			pageEnd = drawWrappedChars(g, 14, 170, messageChars,
					pageStart, 2, 148, textColor, Graphics.BOTTOM
							| Graphics.LEFT);
			// Once both reveal rows are uncovered, a triangle blinks with a cycle of 8 frames:
			// shown for 4, hidden for 4.
			if (revealState[0] > 1) {
				g.setColor(0xff0000);
				if (revealState[2] < 4) {
					g.fillTriangle(161, 195, 156, 190, 166, 190);
				}
				if (revealState[2] > 6) {
					revealState[2] = 0;
				} else {
					revealState[2]++;
				}
			}
			g.setColor(0);
			for (int i = 0; i < 2; i++) {

				// Rows after the cursor row stay black, and the cursor row's mask shrinks by
				// charWidth each frame, giving a typewriter reveal.
				if (i > revealState[0]) {
					g.fillRect(14, 151 + (i * 20), 148, 20 + 1);
				} else if (i == revealState[0]) {
					g.fillRect(14 + revealState[1], 151 + (i * 20),
							148 - revealState[1], 20 + 1);
					if (revealState[1] >= 148) {
						revealState[0]++;
						revealState[1] = 0;
					} else {
						revealState[1] += charWidth;
					}
				}
			}
		}
	}

	/** Loads the text into the char buffer and counts its wrapped lines. */
	private void wrapText(String text, int width) {
		textChars = null;
		textChars = new char[text.length()];
		System.arraycopy(text.toCharArray(), 0, textChars, 0,
				textChars.length);

		textScroll = 0;
		textReady = true;
		int start = 0; // start of the current chars to draw
		int numChars = 1; // starting # of chars to draw
		char c;
		int line = 1; // number of lines so far
		int textLength = textChars.length;
		int maxStringWidth = width;
		int differ = 0; // letters in a row at the end of the current run
		int lineWidth = 0;
		while (start < textLength) {
			// Measures the run from start to start+numChars-1; the run grows one char at a time
			// until it reaches the width.
			lineWidth = smallFont.charsWidth(textChars, start, numChars);
			c = textChars[start + numChars - 1]; // 获取当前截取的字母
			if (isLetter(c)) {
				differ++;
			} else
				differ = 0;
			// On overflow the line breaks before the trailing run of letters, so a word is moved
			// whole to the next line; differ counts that run.
			if (lineWidth >= maxStringWidth) { // found a word wrap
				line++; // draw on next line
				// Example: numChars 12 with the last 4 chars all letters advances start by 7,
				// keeping the word for the next line. A single word wider than the line gives an
				// advance of 0, and the loop never ends.
				start += numChars - 1 - differ; // start drawing later
				numChars = 1;
				differ = 0;
			} else {
				if (start + numChars < textLength) // if there are more chars to
				{ // be drawn
					numChars++; // add another to test
				} else {
					break;
				}
			}
		}
		// Holds the total wrapped line count, which is at least 1 even for empty text.
		lineCount = line;
	}

	private void drawText(Graphics g, int x, int y, int width) {
		if (textReady) {
			drawWrappedChars(g, x, y - textScroll, textChars, 0, 20, width,
					0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Splits the text at '|' into dialog lines and remembers the widest one.
	 */
	public static void setDialogText(String text) {
		dialogLines.removeAllElements();
		textScroll = 0;
		dialogVisible = true;
		char upText[] = text.toCharArray();
		int start = 0;
		int max = 0;
		String s = null;
		// Each '|' ends a line; text after the last '|' becomes the final line. A trailing '|'
		// adds no empty line, and empty text adds none.
		for (int i = 0; i < upText.length; i++) {
			if (upText[i] == '|') {
				s = String.valueOf(upText, start, i - start);
				dialogLines.addElement(s);

				if (defaultFont.stringWidth(s) > max) {
					max = defaultFont.stringWidth(s);
				}
				if (i < upText.length - 1) {
					start = i + 1;
				} else
					break;
			}
			if (i == upText.length - 1) {
				s = String.valueOf(upText, start, i - start + 1);
				dialogLines.addElement(s);
				if (defaultFont.stringWidth(s) > max) {
					max = defaultFont.stringWidth(s);
				}
			}
		}
		dialogWidth = max;
	}

	private void drawDialog(Graphics g) {
		int width = dialogWidth + 10;
		int height = 20 * dialogLines.size() + 10;
		// The box is centred on the 176x205 screen; the width is the widest line plus 10 pixels of
		// padding.
		int x = (176 - width) >> 1;
		int y = (205 - height) >> 1;

		drawBox(g, x, y, width, height, 0x515050);
		g.setColor(0xffffff);
		g.setFont(smallFont);

		for (int i = 0; i < dialogLines.size(); i++) {
			g.drawString((String) dialogLines.elementAt(i), 88,
					5 + y + (i * 20) + ((20 - fontHeight) >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
		// The dialog stays visible for about 31 frames and then hides itself.
		textScroll++;
		if (textScroll > 30) {
			textScroll = 0;
			dialogVisible = false;
		}
	}

	private static void setMessageText(String text) {
		messageKind = -300;

		messageChars = new char[text.length()];
		System.arraycopy(text.toCharArray(), 0, messageChars, 0,
				messageChars.length);
		messageOpen = true;
		scriptBusy = true;
		if (player.restoreOnLoad) {
			restoreMode();
		}
	}

	/**
	 * Draws up to the given number of word-wrapped lines starting at start and
	 * returns the index of the first char not drawn.
	 */
	private int drawWrappedChars(Graphics g, int x, int y, char[] text,
			int start, int lines, int width, int color, int anchor) {
		g.setColor(color);
		g.setFont(smallFont);
		char c;
		int numChars = 0;
		int textLength = text.length;

		int differ = 0;
		int lineWidth = 0;
		// Each line is 20 pixels below the previous one; returning early when start reaches the
		// end lets callers page through text using the returned index.
		for (int i = 0; i < lines; i++) {
			if (start >= textLength) {
				return start;
			}
			numChars = 1;
			differ = 0;

			while (true) // repeat this block till we've drawn the line
			{
				lineWidth = smallFont.charsWidth(text, start, numChars);
				c = text[start + numChars - 1]; // 获取当前截取的字母
				if (isLetter(c)) {
					differ++;
				} else
					differ = 0;
				if (lineWidth >= width) { // found a word wrap
					// Same break rule as wrapText: the partial word is held back so the next line
					// starts on it.
					g.drawChars(text, start, numChars - 1 - differ, x,
							y + i * 20, anchor);
					start += numChars - 1 - differ; // start drawing later
					break;
				} else {
					if (start + numChars < textLength) // if there are more
														// chars
					{ // be drawn
						numChars++; // add another to test
					} else {
						// The final line is drawn whole, and the returned index equals
						// text.length, which tells callers the text is finished.
						g.drawChars(text, start, numChars, x, y + i * 20,
								anchor);
						return start + numChars;
					}
				}
			}
		}
		return start;
	}

	private static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '\'');
	}

	private static void drawOutlinedText(Graphics g, String s, Font f, int x,
			int y, int color, int outlineColor, int anchor) {
		g.setColor(outlineColor);
		g.setFont(f);
		// Eight offset copies in outlineColor surround the final draw, giving a one-pixel outline.
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x - 1, y - 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws a drop-shadowed (two-pass) string.
	 */
	private static void drawShadowText(Graphics g, String s, Font f, int x,
			int y, int color, int shadowColor, int anchor) {
		g.setColor(shadowColor);
		g.setFont(f);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	private static void drawLogo(Graphics g) {
		fillScreen(g, 0);
		SpriteData.drawImage(g, logoImage, 0, 88, 102, 3);
	}

	/**
	 * Clears the flag array and the continue state.
	 */
	private void resetAnimState() {
		for (int i = 0; i < animState.length; i++) {
			animState[i] = 0;
		}
		canContinue = false;
	}

    private void drawIntro(Graphics g)
    {
        SpriteData.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteData.drawImage(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteData.drawImage(g, titleImages[0], 2, 88, -2, 20);
        if(animState[2] == 1)
        {
            // Phase 1 toggles animState[3] on every even tick of animState[4], so the highlighted
            // title image blinks; after 7 ticks the phase moves to 2.
            if(animState[4] % 2 == 0)
                animState[3] = 1 - animState[3];
            animState[4]++;
            if(animState[3] == 1)
            {
                SpriteData.drawImage(g, titleImages[1], 0, 88 - titleImages[0].getWidth(), -2, 20);
                SpriteData.drawImage(g, titleImages[1], 2, 88, -2, 20);
            }
            if(animState[4] > 6)
                animState[2] = 2;
        }
        if(animState[2] > 1)
        {
            SpriteData.drawImage(g, titleImages[1], 0, 88 - titleImages[0].getWidth(), -2, 20);
            SpriteData.drawImage(g, titleImages[1], 2, 88, -2, 20);
        }
        if(animState[2] == 0)
        {
            // Phase 0 slides the two title strips in, 7 px per frame: animState[0] runs to 176
            // first, then animState[1] runs to 236, then the phase moves to 1.
            if(animState[0] < 176)
                animState[0] += 7;
            if(animState[0] >= 176)
                if(animState[1] < 236)
                    animState[1] += 7;
                else
                    animState[2] = 1;
        } else
        if(animState[2] == 2)
        {
            // Phase 2 slides the strips further at 5 px per frame; reaching 362 on animState[1]
            // ends the slide (phase 3), whatever animState[0] has reached.
            if(animState[0] < 291)
                animState[0] += 5;
            if(animState[1] < 362)
                animState[1] += 5;
            else
                animState[2] = 3;
        }
        // The strips are drawn only until phase 3, so once the slide ends they are gone and only
        // the sprite stays.
        if(animState[2] < 3)
        {
            SpriteData.drawImage(g, titleImages[2], 0, 176 - animState[1], 207, 36);
            SpriteData.drawImage(g, titleImages[3], 0, animState[0], 207, 40);
        }
        if(animState[2] > 1)
        {
            // When the intro sprite's animation ends it switches to action 1 and the intro can be
            // left; canContinue is never cleared here.
            if(titleSprite.finished)
            {
                titleSprite.setAction(1, true);
                canContinue = true;
            }
            titleSprite.paint(g, 88, 102, false, false, titleSprite.frame, 0);
            titleSprite.nextFrame();
        }
    }

    private void drawTitleMenu(Graphics g)
    {
        SpriteData.resetClip(g);
        // Centres a column of 22 px rows on the 205 px screen, shifted up 2 px; with 6 items y =
        // -2 + (205 - 132) / 2 = 34.
        int y = -2 + (205 - 22 * menuItems.length >> 1);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteData.drawImage(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteData.drawImage(g, titleImages[0], 2, 88, -2, 20);
        SpriteData.drawRegion(g, menuImage, 0, 0, menuImage.getWidth(), menuImage.getHeight(), 0, (176 - menuImage.getWidth()) >> 1, y + 2);
        SpriteData.resetClip(g);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        // Only the selected menu entry is written as text, on its 22 px row; the rest of the menu
        // comes from menuImage.
        g.drawString(menuItems[menuCursor], 88, y + 2 + 22 * menuCursor, 17);
        titleSprite.paint(g, 88, y + 2 + 22 * menuCursor + 3, false, false, titleSprite.frame, 0);
        titleSprite.nextFrame();
    }

    private void drawPrologue(Graphics g)
    {
        SpriteData.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteData.drawImage(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteData.drawImage(g, titleImages[0], 2, 88, -2, 20);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        int row = 0;
        // Up to 8 description lines are drawn from the scroll start loadState[2]; the break
        // fires once 7 lines past the start have been drawn.
        for(int i = loadState[2]; i < prologue.length; i++)
        {
            g.drawString(prologue[i], 88, 18 + row * 20, 17);
            row++;
            if(i - loadState[2] > 6)
                break;
        }

        // The reveal cursor: everything right of loadState[0] on the current row and all rows
        // below it are painted over with the background, so text appears as a typewriter sweep.
        int x = 0 + loadState[0];
        int y = 18 + loadState[1] * 20;
        clearPanel(g, x, y, 176 - x, 20);
        clearPanel(g, 0, y + 20, 176, 205 - (y + 20));
        if(loadState[3] == 0)
        {
            // The sweep advances 10 px per frame; past 168 it wraps to x = 8 on the next row, and
            // after row 7 the list scrolls one line instead.
            loadState[0] += 10;
            if(loadState[0] > 168)
            {
                loadState[0] = 8;
                loadState[1]++;
                if(loadState[1] > 7)
                {
                    loadState[1] = 7;
                    loadState[2]++;
                    // When no further line fits, the scroll is undone by one, the sweep stops
                    // (loadState[3] = 1) and start data is loaded once.
                    if(loadState[2] + 7 > prologue.length)
                    {
                        loadState[2]--;
                        loadState[3] = 1;
                        prepareNewGame();
                    }
                }
            }
        }
    }

    /**
     * Clips to the given rectangle and repaints the full-screen background inside it; the clip is
     * left set for the caller.
     */
    private static void clearPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteData.drawImage(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteData.drawImage(g, titleImages[0], 2, 88, -2, 20);
    }

    private void drawCredits(Graphics g)
    {
        // space is a negative offset of two character widths, so the text's anchor is measured
        // relative to the line start.
        int space = -(charWidth * 2);
        String lines[] = creditLines();
        // Lines slide in 10 px per frame until centred at x = 88, then rest (animState[3] = 1)
        // before sliding on past 176.
        if(animState[2] + space < 88)
        {
            animState[2] += 10;
            if(animState[2] + space >= 88)
            {
                animState[2] = 88 - space;
                animState[3] = 1;
            }
        } else
        if(animState[2] + space > 88)
        {
            animState[2] += 10;
            if(animState[2] + space > 176)
            {
                animState[2] = 0;
                // Each page shows 4 lines; after the last page the flags are cleared, the scene
                // changes to 3 and the cursor is reset.
                menuCursor += 4;
                if(menuCursor >= lines.length)
                {
                    resetAnimState();
                    setScene(3);
                    menuCursor = 0;
                    return;
                }
            }
        }
        int row = 0;
        for(int i = menuCursor; i < 4 + menuCursor; i++)
        {
            if(i < lines.length)
            {
                drawClippedText(g, lines[i], space + animState[2], 73 + row * 20, 0);
                drawClippedText(g, lines[i], (176 - space) - animState[2], 73 + row * 20, 1);
            }
            row++;
        }

        // The centred page is held for 51 frames, then nudged one pixel past centre so the
        // outgoing branch takes over.
        if(animState[3] == 1)
        {
            animState[4]++;
            if(animState[4] > 50)
            {
                animState[4] = 0;
                animState[3] = 0;
                animState[2] = 88 - space + 1;
            }
        }
    }

    /**
     * Draws only the top or bottom half of the text's height; the two halves travel in opposite
     * directions and meet at the centre. halfH rounds up, e.g. an 11 px font gives 6.
     */
    private static void drawClippedText(Graphics g, String text, int x, int y, int half)
    {
        int halfH = (fontHeight % 2 != 0) ? (fontHeight >> 1) + 1 : fontHeight >> 1;
        g.setFont(smallFont);
        g.setColor(0);
        if(half == 0)
            g.setClip(0, y, 176, halfH);
        else
            g.setClip(0, y + halfH, 176, halfH);
        g.drawString(text, x, y, 17);
    }

    private void drawKeyHelp(Graphics g)
    {
        char hint_l[] = new char["Navigation key: direction".length()];
        System.arraycopy("Navigation key: direction".toCharArray(), 0, hint_l, 0, hint_l.length);
        // Centres the guide text block horizontally using the width of the navigation hint line.
        int navX = 88 - (smallFont.charsWidth(hint_l, 0, hint_l.length) >> 1);
        String guide[][] = guideLines();
        g.setFont(smallFont);
        g.drawString("/", 88, 58, 17);
        // Page indicator "< n / m >": the current page is menuCursor + 1 and the total is
        // selIndex.
        g.drawString((new StringBuffer()).append("< ").append(menuCursor + 1).toString(), 88 - (charWidth >> 1), 58, 24);
        g.drawString((new StringBuffer()).append("").append(selIndex).append(" >").toString(), 88 + (charWidth >> 1), 58, 20);
        g.setColor(0);
        for(int i = 0; i < guide[menuCursor].length; i++)
            g.drawString(guide[menuCursor][i], navX, 78 + 20 * i, 20);
    }

    private void drawSubScreen(Graphics g, String message)
    {
        SpriteData.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 205);
        SpriteData.drawImage(g, titleImages[0], 0, 88 - titleImages[0].getWidth(), -2, 20);
        SpriteData.drawImage(g, titleImages[0], 2, 88, -2, 20);
        // The message band opens 2 px per frame, growing about the band's centre until it reaches
        // 20, then is fixed at 26.
        if(animState[0] < 20)
        {
            animState[0] += 2;
            g.setColor(0xffffff);
            g.fillRect(0, 23 + (26 - animState[0] >> 1), 176, animState[0]);
            animState[1] = 0;
        } else
        {
            animState[0] = 26;
            drawAnimatedBanner(g, 0, 23, 176, 26);
            drawShadowText(g, message, smallFont, 88, 45 - (20 - fontHeight >> 1), 0, 0xffffff, 33);
            titleSprite.paint(g, 88, 33, false, false, titleSprite.frame, 0);
            titleSprite.nextFrame();
            // currentScene selects which sub-screen is shown under the banner; panels with a growing
            // box open 5 px per frame to 145 before their contents are drawn.
            if(currentScene == 11)
            {
                if(animState[1] < 145)
                {
                    animState[1] += 5;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                } else
                {
                    animState[1] = 145;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                    drawSoundOptions(g);
                }
            } else
            if(currentScene == 13)
            {
                drawFramedBox(g, 0, 53, 176, 145, 0xe5dcbd);
                drawHotKeyScreen(g);
            } else
            if(currentScene == 15)
            {
                if(animState[1] < 145)
                {
                    animState[1] += 5;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                } else
                {
                    animState[1] = 145;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                    drawKeyHelp(g);
                }
            } else
            if(currentScene == 16)
            {
                if(animState[1] < 145)
                {
                    animState[1] += 5;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                } else
                {
                    animState[1] = 145;
                    drawFramedBox(g, 0, 53, 176, animState[1], 0xe5dcbd);
                    drawCredits(g);
                }
            } else
            if(currentScene == 12)
            {
                // Both level entries slide in 20 px per frame, the second starting only after the
                // first has reached 151.
                if(animState[1] < 151)
                    animState[1] += 20;
                else
                {
                    animState[1] = 151;
                    if(animState[2] < 151)
                        animState[2] += 20;
                    else
                        animState[2] = 151;
                }
                int xOff = 0;
                int yOff = 0;
                // While animState[3] is 1..5 the two entries move past each other; at the end
                // animState[4] flips, swapping which savedLevels slot is in front.
                if(animState[3] > 0)
                {
                    xOff = 5 * animState[3];
                    yOff = 8 * animState[3];
                    animState[3]++;
                    if(animState[3] > 5)
                    {
                        animState[3] = 0;
                        animState[4] = 1 - animState[4];
                        xOff = 0;
                        yOff = 0;
                    }
                }
                int x1 = (176 - animState[1]) + xOff;
                int y1 = 78 + yOff;
                int slot1 = savedLevels[animState[4]];
                int num1 = animState[4] + 1;
                int x2 = (201 - animState[2]) - xOff;
                int y2 = 118 - yOff;
                int slot2 = savedLevels[1 - animState[4]];
                int num2 = 1 - animState[4] + 1;
                if(animState[3] == 0)
                    drawLevelEntry(g, x1, y1, slot1, num1, 255, 255, 255);
                else
                    drawLevelEntry(g, x1, y1, slot1, num1, 249 - animState[3] * 20, 240 - animState[3] * 20, 209 - animState[3] * 20);
                drawLevelEntry(g, x2, y2, slot2, num2, 149 + animState[3] * 20, 140 + animState[3] * 20, 109 + animState[3] * 20);
            }
        }
    }

    private void drawLevelEntry(Graphics g, int x, int y, int level, int num, int r, int gr, int b)
    {
        drawFramedBoxRgb(g, x, y, 176, 26, r, gr, b);
        int textX = x + 75;
        // -1 in a savedLevels slot marks an empty save and is shown as "No data".
        if(level == -1)
        {
            drawShadowText(g, (new StringBuffer()).append("<").append(num).append(">").append("< No data >").toString(), smallFont, textX, y + 26 - 4, 0, 0xffffff, 33);
        } else
        {
            drawShadowText(g, (new StringBuffer()).append("<").append(num).append(">").append("Level ").toString(), smallFont, textX, y + 26 - 4, 0, 0xffffff, 40);
            drawNumber(g, level, textX, y + 8, 4, 0);
        }
    }

    private void drawSoundOptions(Graphics g)
    {
        SpriteData.resetClip(g);
        String items[] = {
            "SOUND", "SET HOT KEY", "DEFAULT HOT KEY"
        };
        for(int i = 0; i < items.length; i++)
        {
            int color = 0;
            if(selIndex == i)
                color = 0xcf0000;
            if(i == 0)
                drawShadowText(g, items[i], smallFont, 76, 78 + i * 30, color, 0xc6c6c6, 24);
            else
                drawShadowText(g, items[i], smallFont, 88, 78 + i * 30, color, 0xc6c6c6, 17);
        }

        drawShadowText(g, "ON", smallFont, 76 + charWidth, 78, soundOn ? 0 : 0xa79e7f, 0xffffff, 20);
        drawShadowText(g, "OFF", smallFont, 76 + charWidth * 3, 78, !soundOn ? 0 : 0xa79e7f, 0xffffff, 20);
        // menuCursor 2 here means the reset-to-default confirmation box is open over the options.
        if(menuCursor == 2)
        {
            int boxW = charWidth * 8 + 10;
            int boxX = (176 - boxW) >> 1;
            drawBox(g, boxX, 77, boxW, 50, 0xf9f7c1);
            g.setColor(0);
            g.setFont(smallFont);
            g.drawString("Default hot key?", 88, 82, 17);
            g.drawString(messages[4], boxX + 5, 102, 20);
            g.drawString(messages[5], (boxX + boxW) - 5, 102, 24);
        }
    }

    private void drawHotKeyScreen(Graphics g)
    {
        SpriteData.resetClip(g);
        g.setFont(smallFont);
        g.setColor(0x776e4f);
        g.fillRect(6, 68, 72, 74);
        g.fillRect(6, 150, 72, 20);
        g.setColor(0);
        g.drawRect(5, 149, 73, 21);
        if(selIndex > -1)
        {
            int i;
            for(i = 0; i < 12; i++)
            {
                // Finds the key name whose current bit mask matches the selected slot; if none
                // matches, no name is drawn.
                if(bitMasks[selIndex] != keyBindings[i])
                    continue;
                g.setColor(0);
                g.drawString(keyNames[i], 42, 169, 33);
                break;
            }

        }
        for(int i = 1; i < 10; i++)
        {
            // Nine icons in a 3 by 3 grid, each 10x13 from numberSheets[4]; shifting the image by
            // -10*i under the clip picks frame i.
            int gfx_x = 15 + (i - 1) % 3 * 22;
            int gfx_y = 73 + (i - 1) / 3 * 17;
            int draw_x = gfx_x - 10 * i;
            g.setClip(gfx_x, gfx_y, 10, 13);
            g.drawImage(numberSheets[4], draw_x, gfx_y, 20);
        }

        g.setClip(15, 124, 10, 13);
        g.drawImage(numberSheets[4], -85, 124, 20);
        g.setClip(37, 124, 10, 13);
        g.drawImage(numberSheets[4], 37, 124, 20);
        g.setClip(59, 124, 10, 13);
        g.drawImage(numberSheets[4], -51, 124, 20);
        SpriteData.resetClip(g);
        g.setColor(0xf9fc00);
        int sel_x = 15 + selIndex % 3 * 22;
        int sel_y = 88 + selIndex / 3 * 17;
        g.drawLine(sel_x, sel_y, sel_x + 10, sel_y);
        paintBar(g);
        SpriteData.resetClip(g);
        g.setFont(smallFont);
        int text_w = charWidth * 5 - 4;
        if(menuCursor > -1)
        {
            int hl_y = 69 + (20 - fontHeight) + (menuCursor - scrollTop) * 20;
            g.setColor(0x717070);
            g.fillRect(162 - text_w, hl_y - 1, text_w, fontHeight + 2);
        }
        g.setColor(0);
        // visibleRows rows are listed starting at scrollTop; the range must stay within the 12
        // keyNames.
        for(int i = scrollTop; i < scrollTop + visibleRows; i++)
            g.drawString(keyNames[i], 162 - (text_w >> 1), 89 + (i - scrollTop) * 20, 33);

    }

    private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int color)
    {
        SpriteData.resetClip(g);
        g.setColor(0x7c7668);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x + 1, y + 4, w - 2, h - 8);
        g.setColor(0x241f0c);
        g.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        g.drawLine(x + 1, y + h - 2, (x + w) - 2, y + h - 2);
        g.setColor(0xe5dcbd);
        g.drawLine(x + 1, y + 3, (x + w) - 2, y + 3);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private static void drawFramedBoxRgb(Graphics g, int x, int y, int w, int h, int r, int gr, int b)
    {
        SpriteData.resetClip(g);
        g.setColor(0x7c7668);
        g.fillRect(x, y, w, h);
        g.setColor(r, gr, b);
        g.fillRect(x + 1, y + 4, w - 2, h - 8);
        g.setColor(0x241f0c);
        g.drawLine(x + 1, y + 1, (x + w) - 2, y + 1);
        g.drawLine(x + 1, y + h - 2, (x + w) - 2, y + h - 2);
        g.setColor(0xe5dcbd);
        g.drawLine(x + 1, y + 3, (x + w) - 2, y + 3);
        g.setColor(0);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private void drawAnimatedBanner(Graphics g, int xx, int yy, int w, int h)
    {
        int col_r = 0xb2 + bannerGlow;
        int col_g = 0xa9 + bannerGlow;
        int col_b = 0x8a + bannerGlow;
        // the banner colour pulses up and down between its base and full brightness
        if(glowRising)
        {
            bannerGlow += 2;
            if(0xb2 + bannerGlow >= 255)
            {
                bannerGlow = 77;
                glowRising = false;
            }
        } else
        {
            bannerGlow -= 2;
            if(bannerGlow <= 0)
            {
                bannerGlow = 0;
                glowRising = true;
            }
        }
        SpriteData.resetClip(g);
        g.setColor(0x7c7668);
        g.fillRect(xx, yy, w, h);
        g.setColor(col_r, col_g, col_b);
        g.fillRect(xx, yy + 4, w, h - 8);
        g.setColor(0x241f0c);
        g.drawLine(xx, yy + 1, xx + w, yy + 1);
        g.drawLine(xx, (yy + h) - 2, xx + w, (yy + h) - 2);
        g.setColor(0xe5dcbd);
        g.drawLine(xx, yy + 3, xx + w, yy + 3);
        fillGradientBar(g, col_r, col_g, col_b, xx + 88 + 20, yy + 4, 88, h - 8, 0);
        fillGradientBar(g, col_r, col_g, col_b, xx, yy + 4, 68, h - 8, 1);
    }

    private static void fillGradientBar(Graphics g, int r, int gr, int b, int x, int y, int w, int h, int direction)
    {
        int xx = 0;
        int step;
        // stripes widen and darken as they move away from the start edge
        for(step = 0; (xx += 3 + step) < w; step++)
        {
            g.setColor(r - step * 10, gr - step * 10, b - step * 10);
            if(direction == 0)
                g.fillRect(x + (xx - 3 - step), y, 3 + step, h);
            else
                g.fillRect((x + w) - xx, y, 3 + step, h);
        }

        // The last stripe fills the remaining width so the bar always covers exactly w pixels.
        g.setColor(r - step * 10, gr - step * 10, b - step * 10);
        if(direction == 0)
            g.fillRect(x + (xx - 3 - step), y, w - (xx - 3 - step), h);
        else
            g.fillRect(x, y, w - (xx - 3 - step), h);
    }

    private static void drawEndingScroll(Graphics g)
    {
        String lines[] = endingLines();
        fillScreen(g, 0);
        // The text scrolls up one pixel per frame; lines fade from black to white as they rise
        // toward y = 122 and are full white above it.
        int yy = 200 - 48 - menuCursor;
        g.setClip(0, 22, 176, 120);
        g.setFont(smallFont);
        for(int i = 0; i < lines.length; i++)
        {
            int y = yy + i * 20;
            int delta = 172 - 50 - y;
            if(delta > 0)
                if(delta * 3 < 255)
                    g.setColor(255 - delta * 3, 255 - delta * 3, 255 - delta * 3);
                else
                    g.setColor(0, 0, 0);
            else
                g.setColor(255, 255, 255);
            g.drawString(lines[i], 88, y, 17);
        }

        if(menuCursor < lines.length * 20 + 50)
        {
            menuCursor++;
            // The scroll ends after all lines plus 50 px have passed, then the intro is marked
            // done and a new scene starts once.
            if(menuCursor == lines.length * 20 + 50)
            {
                selIndex = -1;
                returnToTitle = true;
                startTransition(false);
            }
        }
    }

    private static void loadFontData()
    {
        try
        {
            // Font file layout: a label count, a 2-byte-per-entry offset table that is skipped,
            // then for each label a variable-length glyph count followed by that many
            // variable-length glyph codes.
            DataInputStream din = new DataInputStream("/font.hy".getClass().getResourceAsStream("/font.hy"));
            short labelCount = din.readShort();
            fontLabels = new short[labelCount][];
            // skip the offset table
            din.skip(labelCount * 2);
            for(int i = 0; i < labelCount; i++)
            {
                short glyphCount = readVarUnsigned(din);
                fontLabels[i] = new short[glyphCount];
                for(int j = 0; j < glyphCount; j++)
                    fontLabels[i][j] = readVarUnsigned(din);

            }

            din.close();
        }
        catch(Exception e) { }
    }

    private static short[] getFontGlyphs(int index)
    {
        return fontLabels[index];
    }

    /**
     * Builds each image path as "/m/<id>.p"; the result array matches the id array in length and
     * order.
     */
    private static Image[] loadImages(int path_ids[])
    {
        Image img[] = new Image[path_ids.length];
        for(int i = 0; i < path_ids.length; i++)
            img[i] = createPngImage((new StringBuffer()).append("/m/").append(path_ids[i]).append(".p").toString());

        return img;
    }

	// Rebuilds a PNG (signature, IHDR, PLTE and IEND chunks) around the stripped resource data
	public static Image createPngImage(String path) {
		try {
			DataInputStream dis;
			int dataLength = (dis = new DataInputStream("/sce.hy".getClass().getResourceAsStream(path))).readInt();
			byte[] png = new byte[dataLength - 5 + 48 + 5];
			dis.readFully(png, 36, dataLength);
			dis.close();

			// The width and height are the first two 16-bit values of the data block. The byte at
			// 40 holds the palette entry count, and times 3 it gives the palette byte length
			// written at 33.
			int width = readShortAt(png, 36);
			int height = readShortAt(png, 38);
			int paletteLength = (png[40] & 0xff) * 3;

			byte[] ihdr;
			// The CRC is computed over a separately built header chunk because that chunk's bytes
			// must match the ones written at 12..28.
			int ihdrCrc = (int)crc32(ihdr = createIHDRData(width, height), ihdr.length);

			writeIntAt(png, 0, -1991225785);
			writeIntAt(png, 4, 218765834);
			writeIntAt(png, 8, 13);
			writeIntAt(png, 12, 1229472850);
			writeIntAt(png, 16, width);
			writeIntAt(png, 20, height);
			png[24] = 8;
			writeIntAt(png, 25, 50331648);
			writeIntAt(png, 29, ihdrCrc);
			writeIntAt(png, 33, paletteLength);
			writeIntAt(png, 37, 1347179589);
			// The last 12 bytes form a fixed trailer chunk that is overwritten after the data.
			writeIntAt(png, png.length - 12, 0);
			writeIntAt(png, png.length - 8, 1229278788);
			writeIntAt(png, png.length - 4, -1371381630);

			return Image.createImage(png, 0, png.length);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			return null;
		}
	}

	private static byte[] createIHDRData(int width, int height) {
		byte[] abyte0 = new byte[17];
		try {
			writeIntAt(abyte0, 0, 1229472850);
			writeIntAt(abyte0, 4, width);
			writeIntAt(abyte0, 8, height);
			abyte0[12] = 8;
			writeIntAt(abyte0, 13, 50331648);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return abyte0;
	}

	/**
	 * Writes value big-endian into four bytes starting at offset. The caller must leave offset + 3
	 * inside the array.
	 */
	private static void writeIntAt(byte[] bytes, int offset, int value) throws IOException {
		bytes[offset] = (byte)(value >>> 24 & 0xff);
		bytes[offset + 1] = (byte)(value >>> 16 & 0xff);
		bytes[offset + 2] = (byte)(value >>> 8 & 0xff);
		bytes[offset + 3] = (byte)(value >>> 0 & 0xff);
	}

	// Tile value at the given cell, 0 outside the map, -1 on error
	private static int tileAt(int ax, int ay) {
		try {
			if (ax < 0 || ax > getMapWidth() - 1) {
				return 0;
			}
			if (ay < 0 || ay > getMapHeight() - 1) {
				return 0;
			}
			return getCellTypes()[ax + ay * getMapWidth()];
		} catch (Exception exception) {
			return -1;
		}
	}

	private int moveLeft(Sprite sprite, int state) {
		// The low four bits of the state record whether corner sliding was already tried. Every
		// recursive call ORs in 1, so the sliding branch runs at most once per direction and the
		// calls between directions cannot loop forever.
		int slideTried = state & 0xF;
		// If the step fits inside the current tile (offset to the edge is at least the step size),
		// no tile can block it, and the full step goes straight to the sprite checks.
		if (offsetLeft >= sprite.speed) {
			return clampBySprites(sprite, sprite.speed, 12288, state | 1);
		}
		if (slideTried == 0) {
			// The box spans the whole tile height, or a tile edge lies within slideTolerance of the
			// box. There is no corner to slide around, so a plain blocked or free test follows.
			if (offsetTop == 0 && offsetBottom == 16 || offsetTop <= slideTolerance && offsetBottom >= slideTolerance) {
				return moveLeft(sprite, state | 1);
			}
			// The box hangs only slightly into the lower row. If that row is blocked ahead but
			// every row above is open, the sprite is nudged up instead. k1 != 0 requires the box
			// to cover at least two rows.
			if (offsetTop < slideTolerance && offsetBottom < slideTolerance) {
				int tile = tileAt(tileLeft - 1, tileBottom);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileBottom - tileTop;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = tileAt(tileLeft - 1, tileTop + l2);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return moveUp(sprite, state | 1);
					}
				}
				return moveLeft(sprite, state | 1);
			}
			// Mirror of the case above. The box is mostly in the lower rows, so a blocked top row
			// ahead turns the move downward if the rows below are open.
			if (offsetTop > slideTolerance && offsetBottom > slideTolerance) {
				int tile = tileAt(tileLeft - 1, tileTop);
				int i2 = tileBottom - tileTop;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = tileAt(tileLeft - 1, tileBottom - 1 + j3);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return moveDown(sprite, state | 1);
					}
				}
				return moveLeft(sprite, state | 1);
			}
			int tile = tileAt(tileLeft - 1, tileTop);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileBottom - tileTop;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = tileAt(tileLeft - 1, tileBottom - 1 + k3);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return moveDown(sprite, state | 1);
				}
			} else {
				int tile1 = tileAt(tileLeft - 1, tileBottom);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileBottom - tileTop;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = tileAt(tileLeft - 1, tileTop + i4);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return moveUp(sprite, state | 1);
					}
				}
			}
			return moveLeft(sprite, state | 1);
		} else {
			// Tile values 0 and 1 block, and tileAt() returns 0 outside the map, so map edges block
			// too. A blocked column shortens the step to the distance left to the tile edge. That
			// distance is 0 when the box already touches it.
			for (int l1 = 0; l1 < tileBottom - tileTop + 1; l1++) {
				int tile = tileAt(tileLeft - 1, tileTop + l1);
				if (tile == 1 || tile == 0) {
					return clampBySprites(sprite, offsetLeft, 12288, state);
				}
			}
			return clampBySprites(sprite, sprite.speed, 12288, state);
		}
	}

	private int moveRight(Sprite sprite, int state) {
		int slideTried = state & 0xF;
		// 16 - offsetRight is the free room to the right inside the current tile. It is 0 when the
		// edge sits on a boundary, because offsetRight is then 16.
		if (16 - offsetRight >= sprite.speed) {
			return clampBySprites(sprite, sprite.speed, 16384, state | 1);
		}
		if (slideTried == 0) {
			if (offsetTop == 0 && offsetBottom == 16 || offsetTop <= slideTolerance && offsetBottom >= slideTolerance) {
				return moveRight(sprite, state | 1);
			}
			if (offsetTop < slideTolerance && offsetBottom < slideTolerance) {
				int tile = tileAt(tileRight + 1, tileBottom);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileBottom - tileTop;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = tileAt(tileRight + 1, tileTop + l2);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return moveUp(sprite, state | 1);
					}
				}
				return moveRight(sprite, state | 1);
			}
			if (offsetTop > slideTolerance && offsetBottom > slideTolerance) {
				int tile = tileAt(tileRight + 1, tileTop);
				int i2 = tileBottom - tileTop;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = tileAt(tileRight + 1, tileBottom - 1 + j3);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return moveDown(sprite, state | 1);
					}
				}
				return moveRight(sprite, state | 1);
			}
			int tile = tileAt(tileRight + 1, tileTop);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileBottom - tileTop;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = tileAt(tileRight + 1, tileBottom - 1 + k3);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return moveDown(sprite, state | 1);
				}
			} else {
				int tile1 = tileAt(tileRight + 1, tileBottom);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileBottom - tileTop;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = tileAt(tileRight + 1, tileTop + i4);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return moveUp(sprite, state | 1);
					}
				}
			}
			return moveRight(sprite, state | 1);
		} else {
			for (int l1 = 0; l1 < tileBottom - tileTop + 1; l1++) {
				int tile = tileAt(tileRight + 1, tileTop + l1);
				if (tile == 1 || tile == 0) {
					return clampBySprites(sprite, 16 - offsetRight, 16384, state);
				}
			}
			return clampBySprites(sprite, sprite.speed, 16384, state);
		}
	}

	private int moveUp(Sprite sprite, int state) {
		int slideTried = state & 0xF;
		// Vertical version of the sliding rules. Near-aligned left or right edges turn the move
		// sideways when the row ahead is blocked on only one side.
		if (offsetTop >= sprite.speed) {
			return clampBySprites(sprite, sprite.speed, 4096, state | 1);
		}
		if (slideTried == 0) {
			if (offsetLeft == 0 && offsetRight == 16 || offsetLeft <= slideTolerance && offsetRight >= slideTolerance) {
				return moveUp(sprite, state | 1);
			}
			if (offsetLeft < slideTolerance && offsetRight < slideTolerance) {
				int tile = tileAt(tileRight, tileTop - 1);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileRight - tileLeft;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = tileAt(tileLeft + l2, tileTop - 1);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return moveLeft(sprite, state | 1);
					}
				}
				return moveUp(sprite, state | 1);
			}
			if (offsetLeft > slideTolerance && offsetRight > slideTolerance) {
				int tile = tileAt(tileLeft, tileTop - 1);
				int i2 = tileRight - tileLeft;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = tileAt(tileRight - 1 + j3, tileTop - 1);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return moveRight(sprite, state | 1);
					}
				}
				return moveUp(sprite, state | 1);
			}
			int tile = tileAt(tileLeft, tileTop - 1);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileRight - tileLeft;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = tileAt(tileRight - 1 + k3, tileTop - 1);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return moveRight(sprite, state | 1);
				}
			} else {
				int tile1 = tileAt(tileRight, tileTop - 1);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileRight - tileLeft;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = tileAt(tileLeft - 1 + i4, tileTop - 1);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return moveLeft(sprite, state | 1);
					}
				}
			}
			return moveUp(sprite, state | 1);
		} else {
			for (int l1 = 0; l1 < tileRight - tileLeft + 1; l1++) {
				int tile = tileAt(tileLeft + l1, tileTop - 1);
				if (tile == 1 || tile == 0) {
					return clampBySprites(sprite, offsetTop, 4096, state);
				}
			}
			return clampBySprites(sprite, sprite.speed, 4096, state);
		}
	}

	private int moveDown(Sprite sprite, int state) {
		int slideTried = state & 0xF;
		if (16 - offsetBottom >= sprite.speed) {
			return clampBySprites(sprite, sprite.speed, 8192, state | 1);
		}
		if (slideTried == 0) {
			if (offsetLeft == 0 && offsetRight == 16 || offsetLeft <= slideTolerance && offsetRight >= slideTolerance) {
				return moveDown(sprite, state | 1);
			}
			if (offsetLeft < slideTolerance && offsetRight < slideTolerance) {
				int tile = tileAt(tileRight, tileBottom + 1);
				if (tile == 1 || tile == 0) {
					boolean flag = true;
					int k1 = tileRight - tileLeft;
					for (int l2 = 0; l2 < k1; l2++) {
						int tile1 = tileAt(tileLeft - 1 + l2, tileBottom + 1);
						if (tile1 == 1 || tile1 == 0) {
							flag = false;
							break;
						}
					}
					if (flag && k1 != 0) {
						return moveLeft(sprite, state | 1);
					}
				}
				return moveDown(sprite, state | 1);
			}
			if (offsetLeft > slideTolerance && offsetRight > slideTolerance) {
				int tile = tileAt(tileLeft, tileBottom + 1);
				int i2 = tileRight - tileLeft;
				if (tile == 1 || tile == 0) {
					boolean flag1 = true;
					for (int j3 = i2; j3 > 0; j3--) {
						int tile1 = tileAt(tileRight - 1 + j3, tileBottom + 1);
						if (tile1 == 1 || tile1 == 0) {
							flag1 = false;
							break;
						}
					}
					if (flag1 && i2 != 0) {
						return moveRight(sprite, state | 1);
					}
				}
				return moveDown(sprite, state | 1);
			}
			int tile = tileAt(tileLeft, tileBottom + 1);
			if (tile == 1 || tile == 0) {
				boolean flag2 = true;
				int j2 = tileRight - tileLeft;
				for (int k3 = j2; k3 > 0; k3--) {
					int tile1 = tileAt(tileRight - 1 + k3, tileBottom + 1);
					if (tile1 == 1 || tile1 == 0) {
						flag2 = false;
						break;
					}
				}
				if (flag2 && j2 != 0) {
					return moveRight(sprite, state | 1);
				}
			} else {
				int tile1 = tileAt(tileRight, tileBottom + 1);
				if (tile1 == 1 || tile1 == 0) {
					boolean flag3 = true;
					int l2 = tileRight - tileLeft;
					for (int i4 = 0; i4 < l2; i4++) {
						int tile2 = tileAt(tileLeft - 1 + i4, tileBottom + 1);
						if (tile2 == 1 || tile2 == 0) {
							flag3 = false;
							break;
						}
					}
					if (flag3 && l2 != 0) {
						return moveLeft(sprite, state | 1);
					}
				}
			}
			return moveDown(sprite, state | 1);
		}

		for (int l1 = 0; l1 < tileRight - tileLeft + 1; l1++) {
			int tile = tileAt(tileLeft + l1, tileBottom + 1);
			if (tile == 1 || tile == 0) {
				return clampBySprites(sprite, 16 - offsetBottom, 8192, state);
			}
		}
		return clampBySprites(sprite, sprite.speed, 8192, state);
	}

	// Computes the tile cells and offsets of the sprite's collision box, then resolves a move
	// in the given direction (0 up, 1 down, 2 left, 3 right)
	private int resolveMove(Sprite sprite, int direction) {
		leadBox = sprite.spriteData.getLeadingBox(sprite.frame);
		// Box edges come from the frame split of the current animation frame (leadBox[0], leadBox[1]
		// top-left; leadBox[2], leadBox[3] bottom-right) added to the sprite position. Addition binds
		// tighter than >> and &, so the whole sum is split into a 16-pixel tile index and an
		// offset 0..15 inside that tile.
		tileLeft = sprite.x + leadBox[0] >> 4;
		offsetLeft = sprite.x + leadBox[0] & 0xf;
		int rightRem = sprite.x + leadBox[2] & 0xf;
		// A right edge that falls exactly on a tile boundary belongs to the tile on its left. For
		// example, a sum of 32 gives rightRem = 0, tileRight = 2 - 1 = 1 and offsetRight = 16, so the box
		// never claims a column it only touches.
		tileRight = (sprite.x + leadBox[2] >> 4) + (rightRem == 0 ? -1 : 0);
		offsetRight = rightRem == 0 ? 16 : rightRem;
		tileTop = sprite.y + leadBox[1] >> 4;
		offsetTop = sprite.y + leadBox[1] & 0xf;
		int bottomRem = sprite.y + leadBox[3] & 0xf;
		// Same boundary rule as the right edge: an exact multiple of 16 counts as offset 16 of the
		// tile above.
		tileBottom = (sprite.y + leadBox[3] >> 4) + (bottomRem == 0 ? -1 : 0);
		offsetBottom = bottomRem == 0 ? 16 : bottomRem;
		if (direction == 3) {
			return moveRight(sprite, 0);
		}
		if (direction == 2) {
			return moveLeft(sprite, 0);
		}
		if (direction == 0) {
			return moveUp(sprite, 0);
		}
		if (direction == 1) {
			return moveDown(sprite, 0);
		}
		return 0;
	}

	// Directions: 4096 up, 8192 down, 12288 left, 16384 right
	private int clampBySprites(Sprite sprite, int step, int direction, int state) {
		if (step == 0) {
			return step | direction;
		}
		int dx = 0;
		int dy = 0;
		if (direction == 4096) {
			dy = -step;
		} else if (direction == 8192) {
			dy = step;
		} else if (direction == 12288) {
			dx = -step;
		} else if (direction == 16384) {
			dx = step;
		}
		int newX = sprite.x + dx;
		int newY = sprite.y + dy;
		// The candidate position is checked against other sprites. collectOverlaps fills overlapIds
		// with the overlapping sprite indices that the loop below walks.
		collectOverlaps(sprite, newX, newY);
		Meter point1 = stepPoint.set(newX, newY);

		for (int j1 = 0; j1 < overlapCount; j1++) {
			Sprite sprite1;

			if ((sprite1 = Sprite.sprites[overlapIds[j1]]).blocksA || sprite1.blocksB) {
				int block;

				if ((block = blockBySprite(sprite, sprite1, point1, sprite.spriteData.getLeadingBox(sprite.frame),
						direction)) == -1) {
					continue;
				}

				// Bits 4..7 equal to 16 mean the move was already redirected once. A second block
				// then ends the move with the shortened step instead of turning again.
				if ((state & 240) == 16) {
					if (block == 0) {
						return 0 | direction;
					}
					return block | direction;
				}

				// A non-zero low nibble is a shortened step and is returned as is. Otherwise the
				// result is a direction code, and the move is retried that way once, with 16 set
				// in the state.
				if ((block & 15) != 0) {
					return block | direction;
				}
				return moveInDirection(sprite, block, state | 16);
			}
		}
		return step | direction;
	}

	// Collects the indices of the sprites whose boxes overlap the sprite placed at (x, y)
	private void collectOverlaps(Sprite sprite, int x, int y) {
		overlapCount = 0;
		int[] found = new int[Sprite.spriteCount];

		for (int i1 = 0; i1 < Sprite.spriteCount; i1++) {
			Sprite sprite1 = Sprite.sprites[i1];
			if (canCollide(sprite, sprite1)) {
				byte[] abyte1 = sprite.spriteData.getLeadingBox(sprite.frame);
				byte[] abyte2 = sprite1.spriteData.getLeadingBox(sprite1.frame);
				Meter point = boxAMin.set(x + abyte1[0], y + abyte1[1]);
				Meter point1 = boxAMax.set(x + abyte1[2], y + abyte1[3]);
				Meter point2 = boxBMin.set(sprite1.x + abyte2[0], sprite1.y + abyte2[1]);
				Meter point3 = boxBMax.set(sprite1.x + abyte2[2], sprite1.y + abyte2[3]);
				if (!point2.sameAs(point3) && rectsOverlap(point, point1, point2, point3)) {
					found[overlapCount] = i1;
					overlapCount++;
				}
			}
		}
		overlapIds = null;
		overlapIds = new int[overlapCount];
		System.arraycopy(found, 0, overlapIds, 0, overlapCount);
	}

	/**
	 * The leader's hero ignores sprites in the leader's party. Other sprites ignore members of
	 * their own group, where groupIndex 0 means no group. Hidden sprites (a defeated enemy) and the
	 * sprite itself never collide.
	 */
	private static boolean canCollide(Sprite sprite, Sprite sprite1) {
		if (!sprite1.hidden && !sprite1.equals(sprite)) {
			if (sprite.equals(player.sprite)) {
				if (player.contains(sprite1)) {
					return false;
				}
			} else if (sprite.groupIndex > 0 && gameObjects[sprite.groupIndex].contains(sprite1)) {
				return false;
			}
			return true;
		}
		return false;
	}

	private int moveInDirection(Sprite sprite, int movemode, int state) {
		if (movemode == 16384) {
			return moveRight(sprite, state);
		}
		if (movemode == 12288) {
			return moveLeft(sprite, state);
		}
		if (movemode == 4096) {
			return moveUp(sprite, state);
		}
		if (movemode == 8192) {
			return moveDown(sprite, state);
		}
		return 0;
	}

	/**
	 * Returns how much of the step must be cut (speed - gap), a side direction to slide toward when
	 * the boxes only overlap by less than slideTolerance, or 0. For example, with speed 4 and a gap of
	 * 1, it returns 3.
	 */
	private int blockBySprite(Sprite sprite, Sprite sprite1, Meter point, byte[] moverBox, int movemode) {
		byte[] otherBox = sprite1.spriteData.getLeadingBox(sprite1.frame);
		moverX = point.x;
		moverY = point.y;
		otherX = sprite1.x;
		otherY = sprite1.y;
		Meter point1 = boxAMin.set(moverX + moverBox[0], moverY + moverBox[1]);
		Meter point2 = boxAMax.set(moverX + moverBox[2], moverY + moverBox[3]);
		Meter point3 = boxBMin.set(otherX + otherBox[0], otherY + otherBox[1]);
		Meter point4 = boxBMax.set(otherX + otherBox[2], otherY + otherBox[3]);
		halfWidthA = point2.x - point1.x >> 1;
		halfHeightA = point2.y - point1.y >> 1;
		halfWidthB = point4.x - point3.x >> 1;
		halfHeightB = point4.y - point3.y >> 1;
		centerAX = point1.x + halfWidthA;
		centerAY = point1.y + halfHeightA;
		centerBX = point3.x + halfWidthB;
		centerBY = point3.y + halfHeightB;
		distX = Math.abs(centerBX - centerAX);
		distY = Math.abs(centerBY - centerAY);
		halfWidthSum = halfWidthA + halfWidthB;
		halfHeightSum = halfHeightA + halfHeightB;
		int side = getDirection(new Meter(centerAX, centerAY), new Meter(centerBX, centerBY));
		switch (movemode) {
		case 4096: {
			int gap;
			if ((gap = point4.y - point1.y + 1) < sprite.speed) {
				return sprite.speed - gap;
			}
			if (side == 12288 && halfWidthSum - distX < slideTolerance) {
				return 12288;
			}
			if (side == 16384 && halfWidthSum - distX < slideTolerance) {
				return 16384;
			}
			break;
		}
		case 8192: {
			int gap;
			if ((gap = point2.y - point3.y + 1) < sprite.speed) {
				return sprite.speed - gap;
			}
			if (side == 4096 && halfWidthSum - distX < slideTolerance) {
				return 16384;
			}
			if (side == 8192 && halfWidthSum - distX < slideTolerance) {
				return 12288;
			}
			break;
		}
		case 12288: {
			int gap;
			if ((gap = point4.x - point1.x + 1) < sprite.speed) {
				return sprite.speed - gap;
			}
			if (side == 16384 && halfHeightSum - distY < slideTolerance) {
				return 8192;
			}
			if (side == 4096 && halfHeightSum - distY < slideTolerance) {
				return 4096;
			}
			break;
		}
		case 16384: {
			int gap;
			if ((gap = point2.x - point3.x + 1) < sprite.speed) {
				return sprite.speed - gap;
			}
			if (side == 12288 && halfHeightSum - distY < slideTolerance) {
				return 8192;
			}
			if (side == 8192 && halfHeightSum - distY < slideTolerance) {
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
	 * Returns 0 when the centres line up on either axis. No side test in blockBySprite matches 0, so
	 * an aligned overlap is never turned aside.
	 */
	private static int getDirection(Meter point, Meter point1) {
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
		return resolveMove(sprite, j);
	}

	/**
	 * Throws any Throwable unchecked. The unchecked cast lets a checked exception leave without
	 * being declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Key binding screen. With menuCursor at -1 the cursor walks a 3-wide, 4-tall grid of keyMasks
	 * (selIndex 0..11); otherwise menuCursor picks one of 12 actions and confirming binds the mask
	 * under selIndex to it.
	 */
	private void keySettingInput() {
		if (menuCursor == -1) {
			if (isPressed(4112)) {
				// Left and right wrap within a row: from column 0, +2 lands on column 2 of the
				// same row, e.g. 6 goes to 8.
				if (selIndex % 3 == 0) {
					selIndex += 2;
					return;
				}
				selIndex--;
				return;
			}
			if (isPressed(8256)) {
				if (selIndex % 3 == 2) {
					selIndex -= 2;
					return;
				}
				selIndex++;
				return;
			}
			if (isPressed(16388)) {
				// Up and down wrap across the four rows: from row 0, +9 reaches row 3, e.g. 1 goes
				// to 10; from row 3, -9 returns to row 0.
				if (selIndex / 3 == 0) {
					selIndex += 9;
					return;
				}
				selIndex -= 3;
				return;
			}
			if (isPressed(33024)) {
				if (selIndex / 3 == 3) {
					selIndex -= 9;
					return;
				}
				selIndex += 3;
				return;
			}
			if (isPressed(131072) || isPressed(65568)) {
				menuCursor = 0;
				return;
			}
			// Leaving saves the bindings before the state change, so the record holds whatever was
			// bound on this screen.
			if (isPressed(262144)) {
				saveRecord("keyValue_HYTX");
				selIndex = 0;
				setScene(11);
				menuCursor = -1;
				return;
			}
		} else {
			if (isPressed(16388)) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 0;
				}
				setScrollOffset(menuCursor);
				return;
			}
			if (isPressed(33024)) {
				menuCursor++;
				// Clamped rather than wrapped, to stay within the 12 entries of keyBindings.
				if (menuCursor > 11) {
					menuCursor = 11;
				}
				keepVisible(menuCursor);
				return;
			}
			if (isPressed(131072) || isPressed(65568)) {
				// selIndex must still hold a grid cell here (0..11), since it indexes bitMasks
				// directly.
				setKeyState(menuCursor, bitMasks[selIndex]);
				// The scroll bar is reset to the grid layout before going back to grid mode.
				setupBar(164, 68, 1, 100, 5, 12);
				menuCursor = -1;
				return;
			}
			if (isPressed(262144)) {
				setupBar(164, 68, 1, 100, 5, 12);
				menuCursor = -1;
			}
		}
	}

	/**
	 * Left, right and confirm are consumed without effect so only back leaves this screen.
	 */
	private void creditsInput() {
		if (isPressed(4112))
			return;
		if (isPressed(8256))
			return;
		if (isPressed(131072))
			return;
		if (isPressed(262144)) {
			resetAnimState();
			setScene(3);
			menuCursor = 0;
		}
	}

	/**
	 * Paged help: selIndex holds the page count here and menuCursor the current page, wrapping at
	 * both ends, e.g. with 3 pages, left from page 0 goes to page 2.
	 */
	private void pagedHelpInput() {
		if (isPressed(4112)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = selIndex - 1;
				return;
			}
		} else if (isPressed(8256)) {
			menuCursor++;
			if (menuCursor > selIndex - 1) {
				menuCursor = 0;
				return;
			}
		} else {
			if (isPressed(131072))
				return;
			if (isPressed(262144)) {
				resetAnimState();
				setScene(3);
				menuCursor = 0;
			}
		}
	}

	/**
	 * Input is ignored while animState[3] is set, and until animState[2] reaches 20, so a press
	 * during the opening count is dropped.
	 */
	private void islandSelectInput() {
		if (animState[3] != 0)
			return;
		if (animState[2] < 20)
			return;
		// Picking a slot sets animState[3], blocking more input until it is cleared; the two slots
		// wrap, 0 and 1.
		if (isPressed(16388)) {
			animState[3] = 1;
			selIndex--;
			if (selIndex < 0) {
				selIndex = 1;
				return;
			}
		} else if (isPressed(33024)) {
			animState[3] = 1;
			selIndex++;
			if (selIndex > 1) {
				selIndex = 0;
				return;
			}
		} else if (!isPressed(131072) && !isPressed(65568)) {
			if (isPressed(262144)) {
				resetAnimState();
				setScene(3);
				menuCursor = 0;
			}
		} else {
			String str;
			if (selIndex == 0) {
				str = "Island1_HYTX";
			} else {
				str = "Island2_HYTX";
			}
			// Only an existing record is loaded; confirming an empty slot does nothing. prepareNewGame
			// runs before loadRecordStore so the loaded data is applied to the fresh game rather than
			// overwritten by it.
			if (hasSaveRecord(str)) {
				menuCursor = 0;
				selIndex = -1;
				loadState[3] = 1;
				prepareNewGame();
				loadRecordStore(str);
				return;
			}
		}
	}

	private void prologueInput() {
		// loadState[3] guards against a second prepareNewGame on repeated presses.
		if (isPressed(262144) && loadState[3] == 0) {
			loadState[3] = 1;
			prepareNewGame();
		}
	}

	private void playInput() {
		// Only in state 4; direction presses are consumed so they do not open the menu.
		if (currentScene != 4)
			return;
		if (isPressed(4112))
			return;
		if (isPressed(8256))
			return;
		if (isPressed(16388))
			return;
		if (isPressed(33024))
			return;
		if (isPressed(131072)) {
			// The menu stays shut while locked or while the player is busy, keeping an action from
			// being cut off midway.
			if (transitionActive)
				return;
			if (player.isBusy())
				return;
			gameMenuOpen = true;
			menuCursor = 0;
			selIndex = -1;
			animStep = 0;
			edgeScroll = false;
		}
	}

	/**
	 * Pause menu with tabs 0..6. Outside a tab, left and right wrap through tabs and down enters
	 * one; inside, actionState chooses between browsing (0) and a prompt or popup.
	 */
	private void menuInput() {
		if (!inSubMenu) {
			if (isPressed(4112)) {
				selIndex = -1;
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 6;
				}
			} else if (isPressed(8256)) {
				selIndex = -1;
				menuCursor++;
				if (menuCursor > 6) {
					menuCursor = 0;
				}
			} else if (isPressed(33024)) {
				// The quest tab (5) opens only when there is at least one quest. On tab 6 with
				// saving off, the cursor starts on entry 1 so it never rests on save.
				if (menuCursor != 5 || player.questCount > 0) {
					inSubMenu = true;
					selIndex = 0;
					if (menuCursor == 6 && player.saveDisabled) {
						selIndex = 1;
					}
				}
			} else if (isPressed(262144) || isPressed(1)) {
				gameMenuOpen = false;
				menuCursor = 0;
			}
			// The quest tab's scroll bar follows the quest count each frame it is shown.
			if (menuCursor == 5) {
				setupBar(136, 53, 1, 83, 4, player.questCount);
				return;
			}
		} else {
			switch (menuCursor) {
				case 0:
					if (actionState == 0) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (!isPressed(1) && !isPressed(262144)) {
								if (isPressed(4112)) {
									selIndex--;
									if (selIndex < 0) {
										selIndex = 1;
										return;
									}
									break;
								}
								if (isPressed(8256)) {
									selIndex++;
									if (selIndex > 1) {
										selIndex = 0;
										return;
									}
									break;
								}
								if (isPressed(16388)) {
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
						titleScroll = 0;
						if (selIndex == 0) {
							// Slots 24 and 25 are the two equipped items, shown for the left and
							// right choice; with nothing there the popup does not open.
							if (player.inventory[24] != null) {
								actionState = 2;
								return;
							}
							break;
						}
						if (player.inventory[25] != null) {
							actionState = 2;
							return;
						}
						break;
					}
					if (!isPressed(131072) && !isPressed(65568)) {
						if (!isPressed(262144) && !isPressed(1)) {
							break;
						}
						actionState = 0;
						return;
					}
					actionState = 0;
					return;
				case 1:
					if (actionState == 0) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (!isPressed(1) && !isPressed(262144)) {
								if (isPressed(4112)) {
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
								if (isPressed(8256)) {
									if (selIndex % 2 == 1) {
										selIndex--;
										return;
									}
									selIndex++;
									return;
								}
								if (isPressed(33024)) {
									if (selIndex / 2 == 1) {
										selIndex -= 2;
										return;
									}
									selIndex += 2;
									return;
								}
								if (isPressed(16388)) {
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
						titleScroll = 0;
						actionState = 2;
						return;
					}
					if (!isPressed(131072) && !isPressed(65568)) {
						if (!isPressed(262144) && !isPressed(1)) {
							break;
						}
						actionState = 0;
						return;
					}
					actionState = 0;
					return;
				case 2:
				case 3:
					if (actionState != 0 && actionState != 1) {
						// Bound quick-slot keys swap the picked item with slot 26 or 27 and copy
						// it into player.hotItems, keeping both in step. Only in actionState 6, which is
						// reached only for kind 3 items.
						if (isPressed(keyBindings[7]) && actionState == 6) {
							Item item = player.inventory[26];
							player.hotItems[0] = player.inventory[26] = player.inventory[dragTarget];
							player.inventory[dragTarget] = item;
							dragging = false;
							selectedIndex = -1;
							actionState = 0;
						} else if (isPressed(keyBindings[8]) && actionState == 6) {
							Item item = player.inventory[27];
							player.hotItems[1] = player.inventory[27] = player.inventory[dragTarget];
							player.inventory[dragTarget] = item;
							dragging = false;
							selectedIndex = -1;
							actionState = 0;
						} else if (!isPressed(131072) && !isPressed(65568)) {
							if (isPressed(262144) || isPressed(1)) {
								dragging = false;
								selectedIndex = -1;
								actionState = 0;
							}
						} else if (actionState == 5) {
							// Equip swaps the chosen item into slot 24 for kind 1 or 25 for kind
							// 2; the old equipped item goes back to the bag slot, which may become
							// null.
							if (player.inventory[dragTarget].type == 1) {
								Item item = player.inventory[24];
								player.inventory[24] = player.inventory[dragTarget];
								player.inventory[dragTarget] = item;
							} else if (player.inventory[dragTarget].type == 2) {
								Item item = player.inventory[25];
								player.inventory[25] = player.inventory[dragTarget];
								player.inventory[dragTarget] = item;
							}
							player.applyEquipment();
							dragging = false;
							selectedIndex = -1;
							actionState = 0;
						} else if (actionState == 3) {
							player.inventory[dragTarget] = null;
							dragging = false;
							selectedIndex = -1;
							actionState = 0;
						} else if (actionState == 11) {
							player.useItem(dragTarget);
							dragging = false;
							selectedIndex = -1;
							actionState = 0;
						}
						// Text popup scrolls in steps of 20 pixels; it scrolls only when the text
						// is at least 109 pixels tall, and down stops once the offset reaches the
						// height minus 97. E.g. 8 lines are 160 pixels, so the offset stops at 80,
						// after four steps.
						if (actionState == 2) {
							if (isPressed(33024)) {
								if (lineCount * 20 >= 109 && textScroll < lineCount * 20 - 97) {
									textScroll += 20;
									return;
								}
								break;
							}
							if (isPressed(16388) && textScroll > 0) {
								textScroll -= 20;
								return;
							}
						}
						break;
					}
					if (!isPressed(131072) && !isPressed(65568)) {
						if (isPressed(2048)) {
							// Tabs 2 and 3 share one 4 by 3 grid of 12 cells; tab 3 views bag
							// slots 12..23, hence the +12 when reading player.items.
							if (menuCursor == 2 && player.inventory[selIndex] != null
									|| menuCursor == 3 && player.inventory[selIndex + 12] != null) {
								titleScroll = 0;
								actionState = 2;
								animStep = 0;
								if (menuCursor == 2) {
									wrapText(player.inventory[selIndex].description, 104);
									return;
								}
								wrapText(player.inventory[selIndex + 12].description, 104);
								return;
							}
							break;
						}
						if (isPressed(1024)) {
							if (menuCursor == 2 && player.inventory[selIndex] != null) {
								actionState = 3;
								dragTarget = selIndex;
								return;
							}
							if (menuCursor == 3 && player.inventory[selIndex + 12] != null) {
								actionState = 3;
								dragTarget = selIndex + 12;
								return;
							}
							break;
						}
						if (!isPressed(1) && !isPressed(262144)) {
							if (isPressed(4112)) {
								if (selIndex % 4 == 0) {
									selIndex += 3;
									return;
								}
								selIndex--;
								return;
							}
							if (isPressed(8256)) {
								if (selIndex % 4 == 3) {
									selIndex -= 3;
									return;
								}
								selIndex++;
								return;
							}
							if (isPressed(33024)) {
								// Down from row 2 goes back to row 0 by subtracting 8.
								if (selIndex / 4 == 2) {
									selIndex -= 8;
									return;
								}
								selIndex += 4;
								return;
							}
							if (isPressed(16388)) {
								if (selIndex / 4 == 0) {
									// While an item is held, up from the top row wraps to the
									// bottom instead of leaving, so the held item cannot be
									// dropped by leaving the tab.
									if (dragging) {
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
						if (actionState == 1) {
							dragging = false;
							selIndex = selectedIndex;
							selectedIndex = -1;
							actionState = 0;
							return;
						}
						textScroll = 0;
						selIndex = -1;
						inSubMenu = false;
						return;
					}
					if (actionState == 0) {
						// First confirm picks up the item under the cursor; selectedIndex is the
						// grid cell and dragTarget the real bag slot.
						if (menuCursor == 2 && player.inventory[selIndex] != null) {
							selectedIndex = selIndex;
							dragging = true;
							actionState = 1;
							dragTarget = selIndex;
							return;
						}
						if (menuCursor == 3 && player.inventory[selIndex + 12] != null) {
							selectedIndex = selIndex;
							dragging = true;
							actionState = 1;
							dragTarget = selIndex + 12;
							return;
						}
						break;
					}
					// Confirming on the same cell opens a prompt by kind: 1 or 2 equip, 3 quick
					// slot; other kinds leave the item held.
					if (selectedIndex == selIndex) {
						if (player.inventory[dragTarget].type != 1 && player.inventory[dragTarget].type != 2) {
							if (player.inventory[dragTarget].type == 3) {
								actionState = 6;
								return;
							}
							break;
						}
						actionState = 5;
						return;
					}
					// Confirming on another cell swaps the two, with the same tab offset on both.
					if (menuCursor == 2) {
						player.swapItems(selectedIndex, selIndex);
					} else {
						player.swapItems(selectedIndex + 12, selIndex + 12);
					}
					dragging = false;
					actionState = 0;
					selectedIndex = -1;
					return;
				case 4:
					if (actionState == 0) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (isPressed(2048)) {
								if (selIndex > -1 && player.skills[selIndex] != null) {
									titleScroll = 0;
									wrapText(player.skills[selIndex].description, 104);
									actionState = 2;
									return;
								}
								break;
							}
							if (!isPressed(1) && !isPressed(262144)) {
								if (isPressed(33024)) {
									// Skill grid is 3 by 3: down from the last row wraps to the
									// first, up from the first leaves the tab.
									if (selIndex / 3 == 2) {
										selIndex -= 6;
										return;
									}
									selIndex += 3;
									return;
								}
								if (isPressed(16388)) {
									if (selIndex / 3 == 0) {
										selIndex = -1;
										inSubMenu = false;
										return;
									}
									selIndex -= 3;
									return;
								}
								if (isPressed(4112)) {
									if (selIndex % 3 == 0) {
										selIndex += 2;
										return;
									}
									selIndex--;
									return;
								}
								if (isPressed(8256)) {
									if (selIndex % 3 == 2) {
										selIndex -= 2;
										return;
									}
									selIndex++;
									return;
								}
								break;
							}
							textScroll = 0;
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						if (player.skills[selIndex] != null) {
							actionState = 7;
							return;
						}
						break;
					}
					// In actionState 7 the bound skill keys assign the selected skill index to
					// skillKeys 0 or 1.
					if (isPressed(keyBindings[5]) && actionState == 7) {
						player.skillKeys[0] = selIndex;
						actionState = 0;
					} else if (isPressed(keyBindings[6]) && actionState == 7) {
						player.skillKeys[1] = selIndex;
						actionState = 0;
					}
					if (!isPressed(131072)) {
						if (isPressed(65568)) {
							return;
						}
						if (!isPressed(262144) && !isPressed(1)) {
							break;
						}
						actionState = 0;
						return;
					}
					break;
				case 5:
					if (actionState == 0) {
						if (!isPressed(131072) && !isPressed(65568) && !isPressed(2048)) {
							if (!isPressed(1) && !isPressed(262144)) {
								if (isPressed(33024)) {
									selIndex++;
									// Down stops at the last quest; up past the first leaves the
									// tab with selIndex at -1.
									if (selIndex > player.questCount - 1) {
										selIndex = player.questCount - 1;
									}
									keepVisible(selIndex);
									titleScroll = 0;
									return;
								}
								if (isPressed(16388)) {
									selIndex--;
									if (selIndex < 0) {
										inSubMenu = false;
									}
									setScrollOffset(selIndex);
									titleScroll = 0;
									return;
								}
								break;
							}
							textScroll = 0;
							selIndex = -1;
							inSubMenu = false;
							return;
						}
						if (selIndex > -1) {
							titleScroll = 0;
							actionState = 2;
							animStep = 0;
							wrapText(player.quests[selIndex].description, 104);
							if (player.quests[selIndex].itemIds != null) {
								// Each detail line adds two to the line count, so the scroll limit
								// covers it.
								lineCount += player.quests[selIndex].itemIds.length << 1;
							}
							// Opening a quest clears its isNew mark.
							player.quests[selIndex].isNew = false;
							return;
						}
						break;
					}
					if (isPressed(262144) || isPressed(1)) {
						actionState = 0;
					}
					if (actionState == 2) {
						if (isPressed(33024)) {
							if (lineCount * 20 >= 109 && textScroll < lineCount * 20 - 97) {
								textScroll += 20;
								return;
							}
							break;
						}
						if (isPressed(16388) && textScroll > 0) {
							textScroll -= 20;
							return;
						}
					}
					break;
				case 6:
					if (actionState == 0) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (!isPressed(1) && !isPressed(262144)) {
								if (isPressed(33024)) {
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
								if (isPressed(16388)) {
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
							loadRecordStore("LOADER_HYTX");
							saveSlot = 0;
							actionState = 12;
							return;
						}
						if (selIndex == 1) {
							actionState = 8;
							return;
						}
						if (selIndex == 2) {
							actionState = 14;
							return;
						}
						break;
					}
					// sound on/off prompt
					if (actionState == 8) {
						if (isPressed(131072)) {
							actionState = 0;
							soundOn = true;
							playMusic(musicId);
							return;
						}
						if (isPressed(262144)) {
							actionState = 0;
							soundOn = false;
							stopMusic();
							return;
						}
						break;
					}
					// save slot choice
					if (actionState == 12) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (isPressed(262144)) {
								actionState = 0;
								saveSlot = 0;
								return;
							}
							if (isPressed(33024)) {
								// Two slots, so 1 - saveSlot flips between 0 and 1 for either
								// direction.
								saveSlot = 1 - saveSlot;
								return;
							}
							if (isPressed(16388)) {
								saveSlot = 1 - saveSlot;
								return;
							}
							break;
						}
						actionState = 13;
						return;
					}
					// save confirmation
					if (actionState == 13) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (isPressed(262144)) {
								actionState = 0;
								saveSlot = 0;
								return;
							}
							break;
						}
						// Slot 0 saves to the first island record, slot 1 to the second; the same
						// names the island select screen loads.
						if (saveSlot == 0) {
							saveRecord("Island1_HYTX");
						} else {
							saveRecord("Island2_HYTX");
						}
						actionState = 0;
						saveSlot = 0;
						setDialogText(messages[16]);
						return;
					}
					// quit to title confirmation
					if (actionState == 14) {
						if (!isPressed(131072) && !isPressed(65568)) {
							if (isPressed(262144)) {
								actionState = 0;
							}
							break;
						}
						// Quitting resets the menu cursor and sub-menu state so a later reopen
						// starts clean, then signals the return to title.
						selIndex = -1;
						gameMenuOpen = false;
						menuCursor = 0;
						inSubMenu = false;
						returnToTitle = true;
						actionState = 0;
						startTransition(false);
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sail prompt: confirm starts the wipe that takes the ship across, back closes the dialog and
	 * clears its argument.
	 */
	private static void confirmInput() {
		if (isPressed(131072)) {
			confirmPrompt = -1;
			startTransition(false);
			edgeScroll = false;
			Midlet.quit();
			return;
		}
		if (isPressed(262144)) {
			confirmPrompt = -1;
			pendingAction = -1;
		}
	}
}
