import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

  /**
   * Clearing this flag ends the main loop after the current frame, which then destroys the app.
   */
  private static boolean running     = true;
  /** While true, the main loop idles (Thread.yield) instead of repainting. */
  private static boolean paused2      = false;
  /** Tick counter, incremented once per main-loop frame. */
  private static long    currentTime = 0;

  public static  int      selectedSlot;

  public static  Graphics screenGraphics;

  /** The active scene number; paint() switches on it. */
  public static  int            tileSize  = 18;

  public static  Image          bgImage;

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
  private static int selectedSlot2    = -1;
  private static int altCursor = -1;

  private boolean inSubMenu = false;

  public  int     actionState  = 0;

  public  boolean dragging     = false;
  public  int     selectedIndex = -1;
  public  int     dragTarget   = -1;

  public  int[]   cellFlags    = new int[4];

  public static  int     activeKey    = -1;

  public static  int     battleDelay  = 0;

  public static  boolean busy         = false;

  public  int     battleTimer  = 0;

  public static  Sprite[] activeSprites  = new Sprite[3];

  public static  int     activeCount  = 0;

  public static  int     frameCounter  = 0;

  public static  boolean introDone   = false;

  public static  boolean actionLocked = false;

  public static  boolean paused      = false;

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

  public static  int     areaIndex     = 0;

  public static  int     lives        = 0;

  /**
   * There is one entry per key code in use, 19 in all.
   */
  private static long[]  keyPressTimes  = new long[19];

  private static long[]  cooldownB  = new long[19];

  private static  int     fadeStep        = 0;
  private static  int     fadeTarget        = 0;
  private static  int     fadeDelay        = 0;

  private static boolean soundOn         = true;

  private static Player  midiPlayer;

  private static int     musicId       = -1;
  private static int     lastMusicId   = -1;

  private static String  lastKey;

  private static byte[]  mapTileBytes;

  private static byte[]  byteBuffer;

  private static int     mapWidth;

  private static int     mapHeight;

  private static int     tilePixelSize;

  private static int     tilePixelRows;

  private static int     shakeOffset;

  private static Image   mapImage;

  private static int     mapOffsetX;

  public static  Image   backgroundImage;

  private static int     bgOffset;

  private static Image   offscreenImage;
  private static Graphics bufferGraphics;

  private static int     bufferWidth;
  private static int     bufferHeight;
  public static  boolean fullRedraw;

  private static int     dirtyX1, dirtyY1, dirtyX2, dirtyY2;

  private static int     viewWidth;
  private static int     viewHeight;
  private static int     iconX, iconY;
  private static int     cameraX, cameraY;
  private static int     lineGap;
  private static int     maxCameraX;
  private static int     menuY;
  private static int     maxCameraY;
  private static int     menuHeight;
  private static boolean menuVisible;

  private static Sprite   mainSprite;
  private static boolean  hasBackground;

  private static  int     dialogLine;
  private static  int     dialogPage;

  private static  int     cameraStep;

  private static Random  random = new Random();

  public  static Sprite  currentItem;
  public  static Sprite  cursorSprite;
  public  static Sprite  cursorSprite2;

  public  static Sprite[] itemSlots = new Sprite[5];

  public  static Sprite  selectedSprite;

  public  static int     gridColumns    = 4;

  public  static int     currentMode  = -1;

  public  static boolean autoSave   = false;
  public  static  int     hoverIndex2   = -1;
  public  static boolean active         = true;

  public  static int[]   distPair  = new int[2];

  public  static Image heroImage;

  public  static Image digitSheet;
  public  static Image[] heroSprites  = new Image[5];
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

  public  static int[]   keyStates       = new int[12];

  /**
   * This table also has 12 entries, matching keyNames index by index, except that the first four
   * differ from keyMasks.
   */
  public  static final int[] bitMasks = {
    2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024
  };

  public  static Image[] titleImages   = new Image[4];
  public  static Image[] cursorImages  = new Image[2];
  public  static Image logoImage;

  public  static  int     difficulty       = 2;

  public  static  int     lastAction          = -1;
  public  static  int     cityIndex          = 0;

  public  static boolean dirty          = false;
  private static int     pageIndex      = 0;

  private static long[]  hashTable      = new long[256];

  private Image   backBuffer;
  private Graphics backGraphics;

  private static int[]  indexTable;

  public  static Player2 player;
  public  static int     currentTurnUnit = -1;
  public  static int     pendingBattle = -1;

  public  static int     pendingAction = -1;

  public  static Item[]  inventory      = new Item[8];
  public  static int     pendingScene      = -1;

  public  int    purchaseCount     = 1;

  /**
   * Each row is a sequence of triples: an index counting up from 0, a code, then 99. Row lengths
   * must stay multiples of 3.
   */
  public  static short[][] roomTable = {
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

  private boolean hudVisible = true;
  public  int     scrollOffset = 0;
  private int     listTop;
  private int     listBottom;
  private int     listIndex = 0;
  public  String[] pauseMenuItems = {"SAVE", "SOUND", "EXIT"};
  private int[]   menuOrigin = new int[2];
  private int     panelX;
  private int     panelY;
  private int     panelWidth;
  private int     panelHeight;
  private int     panelColumns;
  private int     panelRows;
  private int     panelCursor;
  private int     panelScroll;
  public  static int questStage;
  public  int     questStep;
  private int     tipIndex = 0;
  private int     tipTimer;
  public  static GameObject[] gameObjects;
  public  static int selectedObject = -1;
  public  static int[] skillLevels = new int[5];
  public  static int skillCount = 5;
  public  static int skillPoints;
  public  static short[][][] mapLayers;
  private static int[] statValues = new int[6];
  private int     statCursor = 0;
  private static int[] hotKeys = new int[5];
  private int[][] portalPoints = {{88, 175}, {142, 92}, {26, 92}};
  private int     portalIndex = 0;
  private int[]   dragStart = new int[2];
  private int[]   dragEnd = new int[2];
  private long    lastTick;
  private long    startTick;
  private long    tickInterval = 5000L;
  private boolean tickEnabled = true;
  public  static int killCount;
  public  static int bossCount;
  public  static boolean autoTarget = true;
  public  static boolean targetLocked = false;
  /**
   * Row 0 is all zeros. The other rows hold three values each.
   */
  public  static byte[][] rateTable = {{0, 0, 0}, {70, 30, 40}, {80, 60, 60}, {100, 80, 70}};
  public  int[][] shopItems = {{101, 102, 103, 201, 301, 304}, {104, 105, 106, 108, 202, 302, 305},
    {107, 109, 110, 111, 203, 303, 306}, {112, 113, 114, 204, 205}};
  public  static Vector effects = new Vector<>();
  private boolean effectsActive = false;
  private int     effectX;
  private int     effectY;
  private int[]   pathStart = new int[2];
  private int[]   pathEnd = new int[2];
  public  static Vector floatingTexts = new Vector<>();
  private static int floatingCount;
  public  static boolean controlEnabled = true;
  public  static boolean menuOpen = false;
  private static boolean reloading = false;
  public  static boolean blockActive = false;
  public  Vector  messageQueue = new Vector<>();
  private static int messageWidth = 52;
  private static int messageTimer;
  public  static int gold = 0;
  public  static int experience = 0;
  public  static int playTime = 0;
  public  static int stepCount = 0;
  public  short[] eventFlags = new short[50];
  public  short[] eventValues = new short[50];
  private boolean loadPending = false;
  private boolean savePending = false;
  public  RecordStore recordStore;
  public  static short[] startingItems = {24, 101, 1, 25, 201, 1};
  public  static short[] equipment = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
  public  static int spawnMap;
  public  static int spawnX;
  public  static int spawnY;
  public  static int spawnDir;
  public  int     pointerX;
  public  int     pointerY;
  public  int     pointerFrame;
  public  int[]   pointerBounds = new int[4];
  public  int     shopCursor;
  public  int     shopScroll;
  public  String  shopTitle;
  public  static int[] hotItems = {-1, -1};
  public  int[]   cursorPos = {-1, -1};
  private static int shakeX;
  private static int shakeY;
  private static int shakeTime;
  private static int flashTime;
  private static int flashColor;
  private static int fadeAlpha;
  private static int fadeSpeed;
  private static int promptX;
  private static int promptY;
  private static int promptTimer;
  private static boolean firstLoad = true;
  private static boolean hintShown = false;
  public  String  loadingText = "LOADING...";
  public  String  brandName = "BLUEHARBOR";
  public  static final Font defaultFont = Font.getDefaultFont();
  public  static final Font smallFont = Font.getFont(0, 0, 8);
  public  static final int fontHeight;
  public  static final int charWidth;
  private static int textScroll;
  public  static boolean dialogVisible;
  public  static char[] inputChars;
  public  static boolean inputActive;
  public  static boolean saving;
  public  static int inputLength;
  public  static char[] nameChars;
  private static int inputCursor;
  private static int inputBlink;
  private int[]   rgbValues = new int[3];
  public  static boolean nameEntered;
  public  static Vector pendingEvents;
  private static int eventIndex;
  public  boolean canContinue = false;
  private static int[] slotLevels;
  private static String[] slotNames;
  private static int[] loadState;
  public  int     waitFrames = 0;
  public  boolean showStatus = true;
  public  static short[][] npcTable;
  public  static int npcCount;
  public  static int[] npcIds;
  public  int     regenRate = 10;
  public  static int bonusAttack;
  public  static int bonusDefense;
  public  static int bonusHp;
  public  static int bonusMp;
  public  static int bonusCritical;
  public  static int bonusDodge;
  public  static int bonusHit;
  public  static int bonusSpeed;
  public  static byte[] soundQueue;
  public  static byte[] soundFlags;
  public  static Meter hpMeter;
  public  static Meter mpMeter;
  public  static Meter expMeter;
  public  static Meter forceMeter;
  public  static Meter targetMeter;
  public  int     boxX;
  public  int     boxY;
  public  int     boxWidth;
  public  int     boxHeight;
  public  int     titleX;
  public  int     titleY;
  public  int     textX;
  public  int     textY;
  public  int     textWidth;
  public  int     textHeight;
  public  int     iconLeft;
  public  int     iconTop;
  public  int     arrowX;
  public  int     arrowY;
  public  int     arrowFrame;
  public  int     arrowTimer;

  static {
    Font.getFont(0, 0, 0);
    Font.getFont(0, 0, 16);
    // Text layout uses the small font's line height, not the default font's.
    fontHeight = smallFont.getHeight();
    // The character width is measured once on a single fixed wide glyph and reused for all text.
    charWidth = smallFont.charWidth('\u6211');
    textScroll = 0;
    dialogVisible = false;
    inputActive = false;
    saving = false;
    inputCursor = 0;
    inputBlink = 0;
    nameEntered = false;
    pendingEvents = new Vector<>();
    eventIndex = 0;
    slotLevels = new int[5];
    loadState = new int[4];
    soundQueue = new byte[4];
    soundFlags = new byte[4];
    hpMeter = new Meter(0, 0);
    mpMeter = new Meter(0, 0);
    expMeter = new Meter(0, 0);
    forceMeter = new Meter(0, 0);
    targetMeter = new Meter(0, 0);
  }

  public  GameCanvas() {
    this.setFullScreenMode(true);
    new Actions(this);
  }

  public  final void run() {
    while (running) {
      if (paused2) {
        Thread.yield();
        continue;
      }
      // Each frame is given a 50 ms budget, measured before painting, so the painting time is part
      // of the 50 ms and not added to it.
      long l1 = System.currentTimeMillis() + 50L;

      this.repaint();
      this.serviceRepaints();

      // This is a busy wait that yields to other threads until the deadline. It never sleeps, so a
      // frame that overruns its budget is not made up later.
      while (System.currentTimeMillis() < l1) {
        Thread.yield();
      }
      // The tick advances only for frames that were actually painted. While paused2 is set, the
      // loop continues before this point, so currentTime holds still.
      currentTime += 1L;

      // Scene 18 is shown for one painted frame plus a fixed 2 s hold, then control moves to scene
      // 0. Because this check runs after the paint, scene 18 is always drawn at least once.
      if (tileSize == 18) {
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
    tileSize = scene;
    menuCursor = 0;
  }

  public  final void paint(Graphics graphics) {
    screenGraphics = graphics;
    resetScroll();
    // Several cases call setScene, which changes tileSize. drawSceneOverlay below reads the new
    // value, so the overlay for the next scene may be drawn in the same frame.
    switch (tileSize) {
      case 0:
        drawBackground(screenGraphics);
        // The settings record is loaded before the intro starts and before music 0 is requested.
        // This lets the saved sound setting take effect first.
        loadRecordStore("keyValue_HYTX");
        updateKeyEdges();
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
        stopRunning2();
        break;

      case 4:
        // The order of the branches sets priority. A pending screen comes first, then an action
        // menu, then a battle prompt, and only then normal play. Only one of these is handled per
        // frame.
        if (dirty) {
          drawScreen(screenGraphics);
        }
        else if (lastAction > -1) {
          drawActionMenu(screenGraphics);
        }
        else if (pendingBattle > -1) {
          drawBattlePrompt(screenGraphics);
        }
        else {
          handleChoice();
          renderTitle(screenGraphics);
          if (!saving) {
            handleStartInput();
          }
          drawChoices(screenGraphics);
          // The tileSize check guards against an earlier call in this frame having already left
          // scene 4.
          if (!blockActive && (player.shouldOpenStatus() || player.shouldOpenMap()) && tileSize == 4) {
            if (player.shouldOpenStatus()) {
              setScene(10);
            }
            else {
              setScene(14);
            }
            // Movement, target and state are frozen before the status or map scene opens. The
            // state is saved in savedState so it can be restored on return.
            resetState2();
            // For example, a moveSpeed of 2 stores 6.
            cellFlags[3] = player.moveSpeed * 3;
            player.stopMoving();
            player.clearTarget();
            actionState = 0;
            menuCursor = 0;
            player.savedState = player.state;
            setAnimation();
            menuOpen = false;
            // A mounted player is shown dismounted, using the selected slot's template, while the
            // menu is open.
            if (player.mounted) {
              player.changeSprite(Sprite.templates[selectedSlot], 23, true);
              player.setFrame(0);
              player.mount.visible = false;
            }
            // This early return skips the dialog box, the scene overlay and the transition for
            // this frame.
            return;
          }
          if (pendingScene > -1) {
            // pendingScene is cleared only after enterRoom runs, so a room is entered once per
            // request.
            enterRoom(pendingScene);
            pendingScene = -1;
          }
          if (paused) {
            renderMenu(screenGraphics);
          }
        }
        if (dialogVisible) {
          drawDialog(screenGraphics);
        }
        break;

      case 5:
        drawIntro(screenGraphics);
        startLoadedGame();
        stopRunning2();
        break;

      case 7:
        renderGameOver(screenGraphics);
        break;

      case 8:
        drawLoadList(screenGraphics);
        handleNewGameInput();
        updateNewGame();
        stopRunning2();
        break;

      case 9:
        handleChoice();
        renderBattle(graphics);
        drawChoices(screenGraphics);
        if (dialogVisible) {
          drawDialog(screenGraphics);
        }
        break;

      case 10:
        handlePartyInput();
        stopRunning2();
        renderParty(screenGraphics);
        break;

      case 11:
        drawMessageBox(graphics, menuItems[2]);
        handleOptionInput();
        stopRunning2();
        break;

      case 12:
        drawMessageBox(graphics, menuItems[1]);
        loadSavedGame();
        // loadState[3] equal to 0 marks a finished load. Until then, this scene repaints each
        // frame and keeps the progress box on screen.
        if (loadState[3] == 0) {
          beginLoadedGame();
          stopRunning2();
        }
        break;

      case 13:
        drawMessageBox(graphics, menuItems[2]);
        handleInput();
        stopRunning2();
        break;

      case 14:
        renderWorld(screenGraphics);
        if (dialogVisible) {
          drawDialog(screenGraphics);
        }
        break;

      case 15:
        drawMessageBox(graphics, menuItems[3]);
        handleListInput();
        stopRunning2();
        break;

      case 16:
        drawMessageBox(graphics, menuItems[4]);
        handleTitleInput();
        stopRunning2();
        break;

      case 17:
        drawCreditsScroll(screenGraphics);
        break;

      case 18:
        loadLogo();
        drawBackground(screenGraphics);
        break;

      default:
        break;
    }
    // Soft-key icons are drawn last, so they sit on top of everything the scene drew.
    drawSceneOverlay(screenGraphics);

    // While the transition is active, each frame also sleeps 50 ms. Together with the loop's 50 ms
    // budget, this gives about 100 ms per frame.
    if (hintShown) {
      paintTransition(screenGraphics);
      sleepMillis(50);
    }

  }

  private void drawSceneOverlay(Graphics graphics) {
    switch (tileSize) {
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
    if (bgImage == null) {
      bgImage = loadImage("/command.png");
    }
    int cursorX = 0;
    int cursorMode;
    if (row == 0) {
      cursorMode = 5;
    }
    else {
      cursorMode = 161;
    }
    // Column col is taken from x = col * 10 of the strip. For example, col 2 reads pixels 20 to
    // 29. Row 0 draws at x 5 and any other row draws at x 161, both at y 191.
    SpriteSheet.drawRegion(graphics, bgImage, col * 10, 0, 10, 9, 0, cursorMode, 191);
  }

  private static String[] deathMessages() {
    return new String[] {"You are dead", "You lost some EXP", "press any key"};
  }

  private static String[] prologueLines() {
    String[] ss;
    return ss = new String[] {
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
   * Movement is allowed only outside a pending screen, outside the death prompt (paused), and not
   * during the game-over scene 7.
   */
  public  static boolean isFreeToMove() {
    if (!dirty && !paused && tileSize != 7) {
      return true;
    }
    return false;
  }

  private  void updateScene() {
    switch (tileSize) {
      case 4:
        if (dirty) {
          resetScroll();
          handleGameInput();
          stopRunning2();
          return;
        }

        if (paused) {
          resetScroll();
          // While the death prompt is up, any key leaves it. Control is locked before the scene
          // moves to 7, so no input reaches the player during game over.
          if (anyPressed()) {

            paused = false;
            menuOpen = false;
            controlEnabled = false;
            actionLocked = true;
            // Dying costs experience, but never below the current level's minimum.
            player.exp -= player.expToNextLevel() / 3;
            // The clamp keeps the player at the current level. Dying can lower experience, but it
            // never takes a level away.
            if (player.exp < player.expForLevel(player.level)) {
              player.exp = player.expForLevel(player.level);
            }
            setScene(7);
          }
          stopRunning2();
          return;
        }
        if (lastAction > -1) {
          resetScroll();
          handleExitInput();
          return;
        }
        if (pendingBattle > -1) {
          resetScroll();
          handleInput2();
          return;
        }
        break;

      case 6:
        resetScroll();
        break;

      default:
        break;
    }
  }

  private void startLoadedGame() {
    // This needs both a key press and canContinue, so a key pressed before loading has finished is
    // ignored.
    if (anyPressed() && canContinue) {
      finishLoading();
      setScene(3);
      currentItem.playAction(2, true);
      clearFlags();

      loadRecordStore("LOADER_HYTX");
      // If either cursor value was read back from the loader record, the title cursor starts on
      // LOAD instead of START.
      if (cursorPos[0] != -1 || cursorPos[1] != -1) {
        menuCursor = 1;
      }
    }
  }

  private void handleStartMenuInput() {
    if (hintShown) {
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
          stopMusic2();
          setScene(8);
          return;
        case 1:
          selectedSlot2 = 0;
          setScene(12);
          clearFlags();
          return;
        case 2:
          setScene(11);
          clearFlags();
          setupBar(164, 68, 1, 100, 5, 12);
          // A menuCursor of -1 marks the options list as active. Any other value means a
          // confirmation is showing (see handleOptionInput).
          menuCursor = -1;
          selectedSlot2 = 0;
          return;
        case 3:
          setScene(15);
          clearFlags();
          menuCursor = 0;
          // The number of guide pages is stored for the help scene.
          selectedSlot2 = guideLines().length;
          return;
        case 4:
          setScene(16);
          clearFlags();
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
    // When menuCursor is -1, the option list takes input and selectedSlot2 (0 to 2) picks the row.
    // Otherwise the confirmation for row 2 is showing.
    if (menuCursor == -1) {

      if (isPressed(4112)) { //left

        if (selectedSlot2 == 0) {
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
        if (selectedSlot2 == 0) {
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
        selectedSlot2--;
        if (selectedSlot2 < 0) {
          // The rows wrap over 0 to 2.
          selectedSlot2 = 2;
          return;
        }
      }
      else if (isPressed(33024)) { //down
        selectedSlot2++;
        if (selectedSlot2 > 2) {
          selectedSlot2 = 0;
          return;
        }
      }
      else if (isPressed(131072) || isPressed(65568)) { //ok
        if (selectedSlot2 == 1) {
          // Moving to scene 13 starts with its first row and list mode, which is why both are set
          // after setScene.
          selectedSlot2 = 0;
          setScene(13);
          menuCursor = -1;
          return;
        }
        if (selectedSlot2 == 2) {
          // Setting any value other than -1 switches this method into its confirmation branch.
          menuCursor = 2;
          return;
        }
        if (selectedSlot2 == 0) {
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
        selectedSlot2 = 0;
        setScene(3);
        return;
      }
    }
    else {
      if (isPressed(131072) || isPressed(65568)) { //ok

        // The game is saved before the settings record, so both are stored when the confirmation
        // is accepted.
        saveGame();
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

}
