/*
 * Plays the in-game menu with key presses on the emulated phone and checks the game's fields after
 * each step. It covers the tabs and status pages, the bag (moving, equipping, potion hot keys,
 * describing, discarding, regrouping stacks), the magic list, the quest log, and the SOUND and
 * EXIT entries of the last tab. Every test begins with inTown, which reuses the game already
 * running in this JVM or starts one, so the tests share one hero. The numbers read through state()
 * are the canvas's actionState, 0 when no box is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (left soft key in play): status pages, bag, magic, quests, sound and exit. */
public class MenuTest {

  /**
   * Key codes for the digit and symbol keys; they equal the keys' character codes, as
   * Phone.closeMenu pressing '0' for ZERO shows.
   */
  private static final int STAR = 42, HASH = 35, ZERO = 48, THREE = 51, FIVE = 53, SEVEN = 55;

  /** A hero standing in the first town with the menu shut; starts a new game when there is none. */
  private static void inTown() throws Exception {
    Phone.start();
    // Scene 4 with a hero is where newGame leaves play; any other scene, or no hero, needs a fresh
    // game.
    if (Phone.scene() != 4 || Phone.player() == null) {
      Phone.newGame();
    }
    // A test that stopped mid-way can leave the menu open; shutting it gives every test the same
    // start.
    Phone.closeMenu();
  }

  /** Opens the menu, walks the tabs to tab (LEFT when shorter) and enters it. */
  private static void openTab(int tab) throws Exception {
    Phone.press(Phone.SOFT_LEFT);
    // The tabs wrap over seven entries, 0 to 6, so tabs 0 to 3 take RIGHT presses and the rest 7 -
    // tab LEFT presses: tab 2 takes two RIGHTs, tab 6 one LEFT, tab 4 three LEFTs.
    for (int i = 0; i < (tab < 4 ? tab : 7 - tab); i++) {
      Phone.press(tab < 4 ? Phone.RIGHT : Phone.LEFT);
    }
    assertEquals(tab, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.DOWN);
  }

  private static int state() throws Exception {
    // actionState is a field of the canvas object, not a static of GameCanvas like most fields
    // read here.
    return (Integer) Phone.get(Phone.canvas(), "actionState");
  }

  /** The hero's bag and potion hot slots, emptied (the worn weapon and armour stay). */
  private static Object[] emptyBag() throws Exception {
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    for (int i = 0; i < bag.length; i++) {
      // Cells 0 to 23 are the bag and 26 the first potion hot slot; 24 and 25 hold what is worn.
      if (i != 24 && i != 25) {
        bag[i] = null;
      }
    }
    return bag;
  }

  @Test
  public void leftSoftOpensTheMenuWhoseTabsWrapAndWhoseStatusPagesShowDetails() throws Exception {
    inTown();
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(true, Phone.get("GameCanvas", "gameMenuOpen"));
    Phone.press(Phone.LEFT);
    assertEquals("LEFT from the first tab wraps to the last", 6, Phone.get("GameCanvas", "menuCursor"));
    // RIGHT from tab 6 wraps to tab 0, and DOWN enters it on the equipped weapon.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    assertEquals("OK on the equipped weapon opens its detail box", 2, state());
    // Right soft shuts the box; UP returns to the tab row, so RIGHT moves to tab 1.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.UP);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    assertEquals("the status page's detail box", 2, state());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.UP);
    assertEquals(false, Phone.get(Phone.canvas(), "inSubMenu"));
    Phone.press(ZERO);
    assertEquals("0 closes the menu", false, Phone.get("GameCanvas", "gameMenuOpen"));
  }

  @Test
  public void bagMovesEquipsSetsAPotionHotKeyDescribesAndDiscards() throws Exception {
    inTown();
    Object hero = Phone.player();
    Object[] bag = emptyBag();
    // The test expects the first free cells: the sword in cell 0, the potion stack in cell 1.
    Phone.call(hero, "addItem", 1, 2, 1);
    Phone.call(hero, "addItem", 3, 1, 2);
    Object sword = bag[0];
    Object potion = bag[1];
    openTab(2);
    // OK lifts the item under the cursor; two RIGHTs carry it to cell 2, where OK drops it.
    Phone.press(Phone.OK);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.OK);
    assertSame("OK, then OK on another cell moves the item", sword, bag[2]);
    assertNull(bag[0]);
    // Kept to check the swap: equipping puts the worn weapon in the cell the new one came from.
    Object oldSword = bag[24];
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    assertEquals("OK twice on a weapon asks to equip it", 5, state());
    Phone.press(Phone.OK);
    assertSame(sword, bag[24]);
    assertSame("the weapon worn before goes back to the bag", oldSword, bag[2]);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    assertEquals("OK twice on a potion asks for its hot key", 6, state());
    // The hot-key prompt takes a digit; 7 puts the same stack in hot slot 26 and in hotItems[0]
    // and clears its bag cell.
    Phone.press(SEVEN);
    assertSame("7 puts the potion on the first potion hot key", potion, bag[26]);
    assertSame(potion, ((Object[]) Phone.get(hero, "hotItems"))[0]);
    assertNull(bag[1]);
    Phone.press(Phone.RIGHT);
    Phone.press(STAR);
    assertEquals("* describes the item", 2, state());
    // Right soft shuts the description, so # reaches the bag.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(HASH);
    assertEquals("# asks to discard", 3, state());
    Phone.press(Phone.OK);
    assertNull("the old weapon is thrown away", bag[2]);
  }

  @Test
  public void movingAStackOntoTheSamePotionRegroupsUpToAFullStack() throws Exception {
    inTown();
    Object hero = Phone.player();
    Object[] bag = emptyBag();
    Phone.call(hero, "addItem", 3, 1, 98);
    Phone.call(hero, "addItem", 3, 1, 3);
    openTab(2);
    Phone.press(Phone.OK);
    Phone.press(Phone.RIGHT);
    // 98 + 3 = 101 potions; the target cell fills to 99 and the 2 left over stay in cell 0.
    Phone.press(Phone.OK);
    assertEquals((byte) 99, Phone.get(bag[1], "count"));
    assertEquals("what does not fit stays behind", (byte) 2, Phone.get(bag[0], "count"));
  }

  @Test
  public void magicListDescribesASkillAndBindsItToTheSecondMagicKey() throws Exception {
    inTown();
    // No script teaches a skill: the hero learns the first one as the scripts would.
    Phone.call(Phone.player(), "learnSkill", 0);
    openTab(4);
    Phone.press(STAR);
    assertEquals("* describes the skill", 2, state());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.OK);
    assertEquals("OK asks for a magic hot key", 7, state());
    // 3 binds the skill to the second magic key, so skillKeys[1] holds its index 0.
    Phone.press(THREE);
    assertEquals(0, ((int[]) Phone.get(Phone.player(), "skillKeys"))[1]);
    assertEquals(0, state());
  }

  @Test
  public void soundPromptTurnsTheSoundOffWithNoAndOnWithYes() throws Exception {
    inTown();
    openTab(6);
    Phone.press(Phone.DOWN);
    assertEquals("SOUND", 1, Phone.get("GameCanvas", "selIndex"));
    Phone.press(Phone.OK);
    assertEquals("Activate sound?", 8, state());
    // Only the soft keys answer this prompt.
    Phone.press(FIVE);
    assertEquals("5 does not answer it", 8, state());
    // Right soft is No and turns the sound off; OK reopens the prompt and left soft, Yes, turns it
    // on.
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(false, Phone.get("GameCanvas", "soundOn"));
    Phone.press(Phone.OK);
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(true, Phone.get("GameCanvas", "soundOn"));
    assertEquals(0, state());
  }

  @Test
  public void exitAsksAndYesReturnsToTheTitleWithoutEndingTheApplication() throws Exception {
    inTown();
    openTab(6);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    assertEquals("Are you sure?", 14, state());
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("No keeps playing", 0, state());
    // The cursor stays on EXIT: OK reopens the prompt and the second OK answers Yes.
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    assertTrue("Yes goes back to the title menu", Phone.waitScene(3, 10000));
    assertNull(Phone.player());
    assertEquals(false, Phone.get("GameCanvas", "gameMenuOpen"));
    assertEquals("the game keeps running", true, Phone.get("GameCanvas", "running"));
  }

  @Test
  public void thePersonGivesAQuestShownOnStarAndReadInTheQuestLog() throws Exception {
    inTown();
    Phone.walkUpThenRight(78, 126);
    Phone.press(FIVE);
    Phone.closeDialog();
    Object hero = Phone.player();
    assertEquals(1, Phone.get(hero, "questCount"));
    Phone.press(STAR);
    String shown = new String((char[]) Phone.get("GameCanvas", "messageChars"));
    assertEquals("QUEST:Find the sailor east of the town.", shown);
    // Up to six presses of 5, stopping once the box is shut.
    for (int i = 0; i < 6 && Boolean.TRUE.equals(Phone.get("GameCanvas", "messageOpen")); i++) {
      Phone.press(FIVE);
    }
    assertEquals("5 closes the hint", false, Phone.get("GameCanvas", "messageOpen"));
    openTab(5);
    Object quest = ((Object[]) Phone.get(hero, "quests"))[0];
    assertEquals(true, Phone.get(quest, "isNew"));
    // OK on the first quest opens its text.
    Phone.press(Phone.OK);
    assertEquals("OK reads the quest", 2, state());
    assertEquals("and marks it read", false, Phone.get(quest, "isNew"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, state());
  }
}
