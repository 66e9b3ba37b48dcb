/*
 * Plays the emulated game through the Phone helper, which presses keys and reads or writes game
 * fields by name, and checks what the hero meets on maps 8 and 26. Each test except the first
 * calls toTown, which starts a new game only when none is in play and then reloads map 8 with the
 * hero at (88, 136), so objects and position start afresh whatever an earlier test left. Set-up
 * that changes game state from outside runs through onGameThread, between two paints. The static
 * start values are recorded only by the ready call that starts the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * New game, walking the maps, doors, talk, chests, the floor switch and sailing, as the player
 * reaches them.
 */
public class ExploreTest {

  /** Objects on map 8: the floor switch and the chest locked with a potion. */
  private static final int PLATE = 8, LOCKED = 9;

  /**
   * Where the new game put the hero: map, x, y, the canvas's stage (-1 = play) and 1 if the camera
   * follows him; and the text of the opening's last wipe (read once, when the game starts).
   */
  private static int[] start;
  private static String wipeText;

  @Test
  public void newGameEndsInTheFirstTownWithTheStartingGearOn() throws Exception {
    // Calls ready rather than toTown, since a map reload would move the hero away from where the
    // new game put him.
    ready();
    assertEquals("map 8", 8, start[0]);
    assertTrue("the opening's wipe told of elsewhere", wipeText.startsWith("Meanwhile"));
    assertEquals("the opening is over: the panel is drawn", -1, start[3]);
    assertEquals("the camera follows the hero", 1, start[4]);
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    // Slots 24 and 25 lie past the 24 slots that items() counts, so they hold gear rather than bag
    // items.
    assertEquals("slot 24: item 101", "1/1", code(bag[24]));
    assertEquals("slot 25: item 201", "2/1", code(bag[25]));
  }

  @Test
  public void wallsStopTheHeroTheSignSpeaksAndTheDoorsLeadToMap26AndBack() throws Exception {
    toTown();
    // Held long enough to reach the wall from the start point; x 22 is where the hero's body meets
    // tile 0.
    Phone.hold(Phone.LEFT, 2500);
    assertEquals("the left wall (tile 0) stops the hero's body", 22, x());
    Phone.hold(Phone.UP, 3000);
    assertEquals("so does the top wall", 24, y());
    Phone.walkTo(62, 24);
    // Steps down in short holds, at most eight, so the walk stops on the step that opens the
    // dialog rather than passing over the sign.
    for (int i = 0; i < 8 && !Boolean.TRUE.equals(Phone.get("GameCanvas", "dialogVisible")); i++) {
      Phone.hold(Phone.DOWN, 100);
    }
    assertEquals("the sign's message pops up as the hero steps on it",
        "A sign: the harbour is east.", ((java.util.Vector<?>) Phone.get("GameCanvas", "dialogLines")).elementAt(0));
    int cameraX = (Integer) Phone.get("GameCanvas", "cameraX");
    Phone.walkTo(336, 196);
    assertTrue("the camera follows east", (Integer) Phone.get("GameCanvas", "cameraX") > cameraX);
    Phone.stepUntilMap(Phone.DOWN, 26);
    assertEquals("the door leads to map 26", 26, Phone.map());
    assertEquals(56, x());
    Phone.walkTo(56, 596);
    Phone.stepUntilMap(Phone.DOWN, 8);
    assertEquals("its door leads back", 8, Phone.map());
    assertEquals(328, x());
    assertEquals(184, y());
  }

  @Test
  public void thePersonTalksAndOkClosesTheDialog() throws Exception {
    toTown();
    Phone.walkTo(136, 100);
    Phone.hold(Phone.UP, 400);
    Phone.press(Phone.OK);
    assertTrue("the dialog opens", (Boolean) Phone.get("GameCanvas", "messageOpen"));
    assertTrue(new String((char[]) Phone.get("GameCanvas", "messageChars")).startsWith("Hello!"));
    Phone.closeDialog();
    assertFalse("the hero is free again", (Boolean) Phone.get("GameCanvas", "scriptBusy"));
  }

  @Test
  public void theChestGivesItsPotionOnceAndThePotionOpensTheLockedChest() throws Exception {
    toTown();
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    for (int i = 0; i < bag.length; i++) {
      // Removes every potion stack so the locked chest first meets a hero with no potion.
      bag[i] = code(bag[i]).equals("3/1") ? null : bag[i];
    }
    // The chest at x 72 is object LOCKED; with no potion its action stays 0.
    openBox(72);
    assertEquals("no potion: the locked chest stays shut", 0, action(LOCKED));
    toTown();
    openChest();
    assertEquals("one potion", 1, potions());
    // A second OK on the spot must not give another potion.
    Phone.press(Phone.OK);
    assertEquals("no second one on the spot", 4, Phone.scene());
    assertEquals(1, potions());
    toTown();
    openChest();
    assertEquals("nor on a later visit", 1, potions());
    openBox(72);
    assertEquals("the potion opens the locked chest", 1, action(LOCKED));
    assertEquals("and is used up", 0, potions());
    // Runs on the display thread so the bag change cannot fall in the middle of a frame.
    onGameThread(() -> Phone.call(Phone.player(), "addItem", 3, 1, 1));
    Phone.press(Phone.OK);
    assertEquals("an open chest takes no more", 1, potions());
  }

  @Test
  public void theRandomChestGivesOneItemOnceAndGoldWhenTheBagIsFull() throws Exception {
    toTown();
    int items = items();
    openBox(104);
    assertEquals("one item", items + 1, items());
    Phone.press(Phone.OK);
    assertEquals("once", items + 1, items());
    toTown();
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    Object[] kept = bag.clone();
    // Fills slots 0 to 23 with the slot-24 item, leaving no free slot; kept restores the real bag
    // right after the chest, for the tests that follow.
    java.util.Arrays.fill(bag, 0, 24, bag[24]);
    int gold = (Integer) Phone.get(Phone.player(), "gold");
    openBox(104);
    System.arraycopy(kept, 0, bag, 0, 24);
    assertEquals("a full bag: 10 gold instead", gold + 10, Phone.get(Phone.player(), "gold"));
  }

  @Test
  public void theFloorSwitchIsDownWhileTheHeroStandsOnIt() throws Exception {
    toTown();
    Phone.walkTo(40, 232);
    // Starts below the switch at y 232 so the hero walks up onto it at y 200.
    Phone.walkTo(40, 200);
    assertEquals("walking up onto it presses it", 14, action(PLATE));
    Phone.walkTo(40, 232);
    assertEquals("stepping off lets it up", 11, action(PLATE));
    Phone.walkTo(40, 200);
    assertEquals("and it goes down again", 14, action(PLATE));
  }

  @Test
  public void theSailorsPromptSailsToMap26AndBack() throws Exception {
    toTown();
    Phone.walkTo(88, 160);
    Phone.walkTo(312, 160);
    talkTo(Phone.UP);
    // 0 means the Yes/No prompt is shown; -1, checked after SOFT_RIGHT, means it is closed.
    assertEquals("the Yes/No prompt", 0, Phone.get("GameCanvas", "confirmPrompt"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("No: the prompt closes", -1, Phone.get("GameCanvas", "confirmPrompt"));
    Phone.settle();
    assertEquals("and the hero stays", 8, Phone.map());
    talkTo(Phone.UP);
    Phone.press(Phone.SOFT_LEFT);
    Phone.settle();
    assertEquals("Yes: the ship lands on map 26", 26, Phone.map());
    assertEquals(253, x());
    assertEquals(571, y());
    Phone.walkTo(253, 595);
    Phone.walkTo(288, 595);
    talkTo(Phone.UP);
    Phone.press(Phone.SOFT_LEFT);
    Phone.settle();
    assertEquals("and sails back to map 8", 8, Phone.map());
    assertEquals(269, x());
    assertEquals(141, y());
  }

  // ---- helpers ----

  /** Starts a new game unless one is being played. */
  private static void ready() throws Exception {
    Phone.start();
    if (Phone.scene() != 4) {
      Phone.newGame();
      start = new int[] {Phone.map(), x(), y(), (Integer) Phone.get("GameCanvas", "openingStage"),
          Phone.get("GameCanvas", "mainSprite") == Phone.get(Phone.player(), "sprite") ? 1 : 0};
      wipeText = (String) Phone.get("GameCanvas", "pendingText");
    }
  }

  /** A game in play with the hero back at the start of map 8 (its objects reloaded). */
  private static void toTown() throws Exception {
    ready();
    // The register write and the map load share one display-thread call, so no frame runs between
    // them.
    onGameThread(() -> {
      ((byte[]) Phone.get("Actions", "registers"))[6] = 8;
      Phone.call(Phone.type("GameCanvas"), "loadLevel", 8, 88, 136);
    });
    Phone.settle();
  }

  interface Step {
    void run() throws Exception;
  }

  /** Runs a step of set-up on the display's thread, between two paints, and waits for it. */
  private static void onGameThread(Step step) throws Exception {
    // One-element arrays, because the lambda can only capture effectively final locals; failed
    // carries an exception from the display thread back to the test thread.
    Exception[] failed = new Exception[1];
    boolean[] done = new boolean[1];
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
      try {
        step.run();
      } catch (Exception e) {
        failed[0] = e;
      }
      synchronized (done) {
        done[0] = true;
        done.notifyAll();
      }
    });
    synchronized (done) {
      // The loop rechecks done after each notify or 5000 ms timeout, so a wake-up before the step
      // has run does not end the wait.
      while (!done[0]) {
        done.wait(5000);
      }
    }
    // Rethrows here so a failing set-up step fails the test that asked for it.
    if (failed[0] != null) {
      throw failed[0];
    }
  }

  /** Walks into the person on that side, talks (OK) and reads the dialog to its end. */
  private static void talkTo(int side) throws Exception {
    Phone.hold(side, 400);
    Phone.press(Phone.OK);
    assertTrue("a dialog opens", (Boolean) Phone.get("GameCanvas", "messageOpen"));
    Phone.closeDialog();
  }

  private static void openChest() throws Exception {
    Phone.walkTo(264, 100);
    Phone.hold(Phone.UP, 400);
    Phone.press(Phone.OK);
    // The chest may answer with a script scene (9), a message, or neither once emptied; the dialog
    // is closed only when one is open.
    if (Phone.scene() == 9 || Boolean.TRUE.equals(Phone.get("GameCanvas", "messageOpen"))) {
      Phone.closeDialog();
    }
    assertTrue("back to play", Phone.waitScene(4, 2000));
  }

  /** Walks down onto the chest at (x, 208) on map 8 and presses OK. */
  private static void openBox(int x) throws Exception {
    Phone.walkTo(x, 176);
    Phone.hold(Phone.DOWN, 400);
    Phone.press(Phone.OK);
  }

  /** The animation a map object plays. */
  private static int action(int object) throws Exception {
    // Reads the action field of the map object at that index of Sprite.sprites.
    return (Integer) Phone.get(((Object[]) Phone.get("Sprite", "sprites"))[object], "action");
  }

  /** Items in the bag (slots 0..23), each of a stack counted. */
  private static int items() throws Exception {
    int n = 0;
    // copyOf keeps slots 0 to 23; a stack counts its count, so a stack of 2 potions adds 2.
    for (Object item : java.util.Arrays.copyOf((Object[]) Phone.get(Phone.player(), "inventory"), 24)) {
      n += item == null ? 0 : (Byte) Phone.get(item, "count");
    }
    return n;
  }

  /** Potions (item 301) in the bag. */
  private static int potions() throws Exception {
    int n = 0;
    // Unlike items(), counts every slot, slots 24 and up included.
    for (Object item : (Object[]) Phone.get(Phone.player(), "inventory")) {
      if (item != null && code(item).equals("3/1")) {
        n += (Byte) Phone.get(item, "count");
      }
    }
    return n;
  }

  private static String code(Object item) throws Exception {
    // Type and id joined by a slash, for example "3/1" for the potion; an empty slot gives "none",
    // so callers can compare without a null check.
    return item == null ? "none" : Phone.get(item, "type") + "/" + Phone.get(item, "id");
  }

  private static int x() throws Exception {
    return Phone.pos(Phone.player(), "x");
  }

  private static int y() throws Exception {
    return Phone.pos(Phone.player(), "y");
  }
}
