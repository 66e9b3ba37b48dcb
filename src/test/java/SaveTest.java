/*
 * Saves a game through the in-game menu and loads it back from the title, and pauses and resumes
 * the MIDlet the way the phone does. The save test changes the hero, saves to slot 1, then changes
 * the hero in memory again and quits to the title. Every value checked after loading therefore
 * comes from the record store, not from memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Saving in the pause menu, loading from the title, and the phone pausing the game for a while. */
public class SaveTest {

  @Test
  public void savedGameIsLoadedFromTheTitleWithLevelStatsBagMapAndPlace() throws Exception {
    Phone.newGame();
    // Moves the hero off his starting spot, so the place checked after loading comes from the
    // save.
    Phone.hold(Phone.RIGHT, 600);
    Object hero = Phone.player();
    // What some play would have given: a level, points spent, the weapon moved into the bag.
    Phone.set(hero, "level", 3);
    Phone.call(hero, "setStats", 8, 6, 7);
    Phone.set(hero, "gold", 8);
    Object[] bag = (Object[]) Phone.get(hero, "inventory");
    // Moves the worn weapon into cell 5 and empties the weapon slot; the load must bring this bag
    // back as it is.
    bag[5] = bag[24];
    bag[24] = null;

    // In a battle area SAVE is greyed: tab 6 opens on SOUND and DOWN from EXIT skips SAVE.
    Phone.set(hero, "saveDisabled", true);
    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.LEFT);
    // SOFT_LEFT opens the menu, LEFT wraps to tab 6 and DOWN enters it; with SAVE greyed the
    // cursor starts on SOUND, index 1.
    Phone.press(Phone.DOWN);
    assertEquals("no SAVE in a battle area", 1, Phone.get("GameCanvas", "selIndex"));
    // 1 to EXIT at 2, then past the last entry back to 1, not to 0.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals("down from EXIT skips SAVE", 1, Phone.get("GameCanvas", "selIndex"));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("Back twice closes the menu", false, Phone.get("GameCanvas", "gameMenuOpen"));
    Phone.set(hero, "saveDisabled", false);

    Phone.press(Phone.SOFT_LEFT);
    // The open menu holds the hero still: the place the save keeps.
    int x = (Integer) Phone.get(Phone.get(hero, "sprite"), "x");
    int y = (Integer) Phone.get(Phone.get(hero, "sprite"), "y");
    Phone.press(Phone.LEFT);
    Phone.press(Phone.DOWN);
    assertEquals("tab 6 opens on SAVE", 0, Phone.get("GameCanvas", "selIndex"));
    // OK on SAVE opens the slot box (12), OK picks slot 1 and asks (13), and OK saves and shuts
    // the box (0).
    Phone.press(Phone.OK);
    assertEquals("the slot box", 12, Phone.get(Phone.canvas(), "actionState"));
    Phone.press(Phone.OK);
    assertEquals("Are you sure?", 13, Phone.get(Phone.canvas(), "actionState"));
    Phone.press(Phone.OK);
    assertEquals("saved", 0, Phone.get(Phone.canvas(), "actionState"));
    assertEquals("the Save complete pop-up", true, Phone.get("GameCanvas", "dialogVisible"));
    assertEquals("the loader keeps slot 1's level", 3, ((int[]) Phone.get(Phone.canvas(), "savedLevels"))[0]);

    // The hero in memory is changed after the save, then the game quits to the title (EXIT, OK).
    Phone.set(hero, "level", 1);
    Phone.call(hero, "setStats", 5, 5, 5);
    Phone.set(hero, "gold", 0);
    bag[24] = bag[5];
    bag[5] = null;
    // The cursor is still on SAVE: two DOWNs reach EXIT, and OK, OK leave for the title.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    assertTrue("back on the title", Phone.waitScene(3, 10000));
    Phone.settle();
    assertEquals("a save puts the cursor on LOAD", 1, Phone.get("GameCanvas", "menuCursor"));
    // OK on LOAD opens the slot list, scene 12; its bars take no keys until waitSlots sees them
    // still.
    Phone.press(Phone.OK);
    assertTrue(Phone.waitScene(12, 3000));
    waitSlots();
    Phone.press(Phone.DOWN);
    waitSlots();
    // Slot 2 holds no save, so OK stays on the list; UP and OK then load slot 1.
    Phone.press(Phone.OK);
    Thread.sleep(500);
    assertEquals("the empty slot 2 loads nothing", 12, Phone.scene());
    Phone.press(Phone.UP);
    waitSlots();
    Phone.press(Phone.OK);
    assertTrue("the saved game starts", Phone.waitScene(4, 10000));
    Phone.settle();

    hero = Phone.player();
    assertEquals(8, Phone.map());
    assertEquals(x, Phone.get(Phone.get(hero, "sprite"), "x"));
    assertEquals(y, Phone.get(Phone.get(hero, "sprite"), "y"));
    assertEquals(3, Phone.get(hero, "level"));
    assertEquals(8, Phone.call(hero, "getConstitution"));
    assertEquals(6, Phone.call(hero, "getAgility"));
    assertEquals(7, Phone.call(hero, "getMentality"));
    assertEquals("the gold", 8, Phone.get(hero, "gold"));
    bag = (Object[]) Phone.get(hero, "inventory");
    assertNull("the weapon slot stays empty", bag[24]);
    // Type and id packed as type * 100 + id: a weapon of type 1 and id 1 gives 101.
    assertEquals("the weapon is back in the bag", 101,
        (Integer) Phone.get(bag[5], "type") * 100 + (Integer) Phone.get(bag[5], "id"));
  }

  @Test
  public void phonePausingTheGameHoldsItUntilStartedAgain() throws Exception {
    Phone.start();
    // Scene 18 is the boot logo; the test waits it out before pausing.
    while (Phone.scene() == 18) {
      Thread.sleep(50);
    }
    Object canvas = Phone.canvas();
    MIDletBridge.getMIDletAccess().pauseApp();
    Thread.sleep(500);
    assertEquals("hidden", true, Phone.get("GameCanvas", "appHidden"));
    // currentTime moves on each frame, so an unchanged value after 500 ms shows the loop has
    // stopped.
    Object tick = Phone.get("GameCanvas", "currentTime");
    Thread.sleep(500);
    assertEquals("no frames while hidden", tick, Phone.get("GameCanvas", "currentTime"));

    MIDletBridge.getMIDletAccess().startApp();
    Thread.sleep(500);
    assertEquals("shown again", false, Phone.get("GameCanvas", "appHidden"));
    assertTrue("frames again", (Long) Phone.get("GameCanvas", "currentTime") > (Long) tick);
    assertNotNull(Phone.get("Midlet", "instance"));
    // Resuming keeps the same canvas instance instead of building a new game.
    assertTrue("the same game goes on", canvas == Phone.canvas());
  }

  /** Waits until the LOAD slot bars stand still (the screen takes no keys before). */
  private static void waitSlots() throws Exception {
    int[] slots = (int[]) Phone.get("GameCanvas", "animState");
    long end = System.currentTimeMillis() + 5000;
    // Loops until animState[2] reaches 20 and animState[3] is 0, or until 5 s pass; it returns
    // without failing either way.
    while ((slots[2] < 20 || slots[3] != 0) && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }
}
