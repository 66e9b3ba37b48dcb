import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: starts the game's MIDlet inside MicroEmulator, as the phone does, presses
 * its keys and reads the game's state through the MIDlet's own class loader.
 */
final class Phone {

  /**
   * Arrows, OK and the soft keys have negative codes; digits, * and # are sent as their character
   * codes.
   */
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, OK = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

  /**
   * Set by start(); every game class is looked up through it, so start() has to run before any
   * get, set or type.
   */
  private static ClassLoader loader;

  /** Starts the MIDlet once per test JVM (each test class runs in its own JVM). */
  static void start() throws Exception {
    if (loader != null) {
      return;
    }
    // The emulator keeps its record stores under user.home: each test JVM gets an empty one, so a
    // game starts with no settings and no saves, and leaves none behind.
    System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
    // The tests' own data files (target/test-classes) are on the MIDlet's class path too.
    Headless.main(new String[] {"--device", "org/microemu/device/default/phone.xml",
        "--appclasspath", "target/classes", "--appclasspath", "target/test-classes", "Midlet"});
    // The game's classes must come from this loader: the same name loaded through the tests' class
    // path would be a separate class with its own statics, not the running game's.
    loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
  }

  /** Presses a key for a few frames, as a finger does, then lets it go. */
  static void press(int key) throws Exception {
    // 150 ms down, then 150 ms more after the release.
    hold(key, 150);
  }

  /**
   * Holds a key down for the given time. A phone delivers its key events between two paints; the
   * emulator's headless display paints on the game thread, so each event is sent just after a
   * frame has been painted.
   */
  static void hold(int key, int millis) throws Exception {
    // Press and release each wait for a painted frame, so neither lands in the middle of one.
    afterPaint();
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    Thread.sleep(millis);
    afterPaint();
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    // The pause after release lets the game see the key go up, so the next press counts as a new
    // one.
    Thread.sleep(150);
  }

  /** Waits for the next frame's tick (it comes just before that frame paints), then for its paint. */
  private static void afterPaint() throws Exception {
    // currentTime changes once per frame tick, so a new value means a new frame has begun.
    Object tick = get("GameCanvas", "currentTime");
    // After 2 s it goes on anyway, so a game that runs no frames (hidden or stopped) does not hang
    // the test.
    long end = System.currentTimeMillis() + 2000;
    while (tick.equals(get("GameCanvas", "currentTime")) && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    // The tick comes before the paint; 20 ms lets that paint finish.
    Thread.sleep(20);
  }

  static Class<?> type(String name) throws Exception {
    // Initialising the class runs its static initialisers, so its statics are readable even before
    // the game has touched it.
    return Class.forName(name, true, loader);
  }

  /** A static field of one of the game's classes. */
  static Object get(String className, String field) throws Exception {
    // A null target reads a static field.
    return field(type(className), field).get(null);
  }

  static void set(String className, String field, Object value) throws Exception {
    field(type(className), field).set(null, value);
  }

  /** A field of one of the game's objects. */
  static Object get(Object target, String field) throws Exception {
    return field(target.getClass(), field).get(target);
  }

  static void set(Object target, String field, Object value) throws Exception {
    field(target.getClass(), field).set(target, value);
  }

  static int scene() throws Exception {
    return (Integer) get("GameCanvas", "currentScene");
  }

  /** Calls a method of the game by name (the first one of that name and argument count). */
  static Object call(Object target, String name, Object... args) throws Exception {
    // A Class target calls a static method of that class.
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Overloads are told apart only by argument count; Method.invoke unboxes Integer and
        // Boolean arguments for int and boolean parameters.
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Waits up to the given time for the scene to become the one asked for. */
  static boolean waitScene(int scene, int millis) throws Exception {
    return waitFor("currentScene", scene, millis);
  }

  /** Waits up to the given time for a static field of the canvas to hold the value; true if it does. */
  static boolean waitFor(String field, Object value, int millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // value.equals is used, so the value must be boxed as the field is: an int given here
      // becomes an Integer and matches an int field, a Long would not.
      if (value.equals(get("GameCanvas", field))) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }

  /** Starts the game and goes on to the title menu (scene 3), as a player does: a key on the intro. */
  static void toTitle() throws Exception {
    start();
    long end = System.currentTimeMillis() + 20000;
    // Up to 20 s; only the intro (scene 5) is answered with a key, other scenes go on by
    // themselves.
    while (scene() != 3 && System.currentTimeMillis() < end) {
      if (scene() == 5) {
        press(OK);
      }
      Thread.sleep(200);
    }
    settle();
  }

  /**
   * Starts a new game from the title (START, the prologue skipped with the right soft key) and reads
   * the opening through, until the hero stands in the first town (map 8) and can move.
   */
  static void newGame() throws Exception {
    toTitle();
    // OK picks START; the prologue gets 500 ms to show before the right soft key skips it.
    press(OK);
    Thread.sleep(500);
    press(SOFT_RIGHT);
    long end = System.currentTimeMillis() + 30000;
    // All four must hold: play scene, map 8, no transition and no script running.
    while (!(scene() == 4 && map() == 8 && Boolean.FALSE.equals(get("GameCanvas", "transitionActive"))
        && Boolean.FALSE.equals(get("GameCanvas", "scriptBusy"))) && System.currentTimeMillis() < end) {
      // The opening's dialog pages are read through with OK.
      if (Boolean.TRUE.equals(get("GameCanvas", "messageOpen"))) {
        press(OK);
      }
      Thread.sleep(200);
    }
    settle();
  }

  /** The current map id (script register 6). */
  static int map() throws Exception {
    // The registers are bytes, so a map id reads as a signed byte.
    return ((byte[]) get("Actions", "registers"))[6];
  }

  /** The hero. */
  static Object player() throws Exception {
    return get("GameCanvas", "player");
  }

  /** The game canvas. */
  static Object canvas() throws Exception {
    return get(get("Midlet", "instance"), "canvas");
  }

  /** The x or y of a body's sprite. */
  static int pos(Object body, String axis) throws Exception {
    return (Integer) get(get(body, "sprite"), axis);
  }

  /** Walks the hero with the arrow keys, across first, until he stands within 3 px of (x, y). */
  static void walkTo(int x, int y) throws Exception {
    for (int i = 0; i < 40; i++) {
      int dx = x - pos(player(), "x");
      int dy = y - pos(player(), "y");
      if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
        return;
      }
      if (Math.abs(dx) > 3) {
        // Held 12 ms per pixel still to go, at least 60 ms: 20 px away means 240 ms. At most 40
        // holds, so a blocked path ends the walk instead of hanging.
        hold(dx > 0 ? RIGHT : LEFT, Math.max(60, Math.abs(dx) * 12));
      } else {
        hold(dy > 0 ? DOWN : UP, Math.max(60, Math.abs(dy) * 12));
      }
    }
  }

  /** Steps the hero on in one direction until a door has taken him to the given map. */
  static void stepUntilMap(int key, int map) throws Exception {
    for (int i = 0; i < 20 && map() != map; i++) {
      hold(key, 100);
    }
    settle();
  }

  /** Presses OK until the dialog box closes (the first press may only finish the page). */
  static void closeDialog() throws Exception {
    // Waits up to 500 ms for the box to open, then up to 4 presses to close it.
    for (int i = 0; i < 5 && !Boolean.TRUE.equals(get("GameCanvas", "messageOpen")); i++) {
      Thread.sleep(100);
    }
    for (int i = 0; i < 4 && Boolean.TRUE.equals(get("GameCanvas", "messageOpen")); i++) {
      press(OK);
    }
    Assert.assertFalse("the dialog closes on OK", (Boolean) get("GameCanvas", "messageOpen"));
  }

  /** Shuts the in-game menu with 0, a press for each level of it that is open. */
  static void closeMenu() throws Exception {
    for (int i = 0; i < 6 && Boolean.TRUE.equals(get("GameCanvas", "gameMenuOpen")); i++) {
      // The char '0' widens to the key code 48.
      press('0');
    }
  }

  /** Walks up until the hero stands at y or above, then right until he reaches x or the person there. */
  static void walkUpThenRight(int y, int x) throws Exception {
    Object sprite = get(player(), "sprite");
    // The sprite's x and y are read afresh on each round, so they follow the walk.
    while ((Integer) get(sprite, "y") > y) {
      hold(UP, 100);
    }
    while ((Integer) get(sprite, "x") < x) {
      hold(RIGHT, 100);
    }
  }

  /** Waits until no screen transition is running (the game takes no menu keys during one). */
  static void settle() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Up to 10 s, then 200 ms more before the next key.
    while (Boolean.TRUE.equals(get("GameCanvas", "transitionActive")) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    Thread.sleep(200);
  }

  private static Field field(Class<?> c, String name) throws Exception {
    // getDeclaredField sees only the class's own fields, so inherited ones are looked for in each
    // superclass.
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
