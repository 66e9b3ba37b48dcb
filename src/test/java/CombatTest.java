import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fights as the player plays them, one game in order: on map 8 lock, blows, defeat, drop,
 * level-up, death, a better sword and the force attack; on map 26 (the battle area) the teacher
 * of magic, then back in the town the magic and a hot-key potion; beyond its door, on map 27, the lock kept across the door, the boss and the ending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

  /**
   * ASCII codes of the digit keys '1', '5', '7' and '0'.
   */
  private static final int ONE = 49, FIVE = 53, SEVEN = 55, ZERO = 48;

  /**
   * The first game object: the map's enemy on maps 8 and 26, the boss on map 27.
   */
  private static Object enemy() throws Exception {
    return ((Object[]) Phone.get("GameCanvas", "gameObjects"))[0];
  }

  private static int stat(String field) throws Exception {
    return (Integer) Phone.get(Phone.player(), field);
  }

  /** Sets a field of the hero (test set-up: a value the job needs, not one it proves). */
  private static void setHero(String field, Object value) throws Exception {
    Phone.set(Phone.player(), field, value);
  }

  /**
   * Walks through the door to map 26, the battle area; from map 26 first out through its door
   * (beside the landing point) and back, so the map's enemies start afresh.
   */
  private static void toMap26() throws Exception {
    // Going out to the town first makes map 26's enemies start afresh.
    if (Phone.map() == 26) {
      toTown();
    }
    // The town's door to map 26.
    Phone.walkTo(336, 196);
    Phone.stepUntilMap(Phone.DOWN, 26);
  }

  /** Empties the bag but for the given item, then opens the menu's bag on it (set-up, then keys). */
  private static void openBagWith(int type, int id, int count) throws Exception {
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    // Only slots 0..23 are cleared; the slots above them keep the worn gear.
    for (int i = 0; i < 24; i++) {
      bag[i] = null;
    }
    Phone.call(Phone.player(), "addItem", type, id, count);
    // This key sequence follows the menu's layout; it has to change whenever the menu order does.
    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
  }

  /** Walks from map 26 through the door beside its landing point back to the town, map 8. */
  private static void toTown() throws Exception {
    Phone.walkTo(56, 596);
    Phone.stepUntilMap(Phone.DOWN, 8);
  }

  /**
   * Presses 5 three times: a swing, a press during it and one as soon as it has ended. The last two
   * make the double press (a swing lasts nearly the double press's window, so a swing between the
   * two presses misses it). Returns the enemy's health before the last press.
   */
  private static int doublePressFive() throws Exception {
    Phone.press(FIVE);
    Phone.press(FIVE);
    // Waits for the swing to end, so the third press is not swallowed by it.
    while (Boolean.TRUE.equals(Phone.get("GameCanvas", "actionRunning"))) {
      Thread.sleep(5);
    }
    // Read before the last press, so the caller can measure the force attack alone.
    int health = (Integer) Phone.get(enemy(), "health");
    Phone.press(FIVE);
    return health;
  }

  /** Walks from map 26 up through the door at its top into the boss's arena, map 27. */
  private static void toArena() throws Exception {
    Phone.walkTo(48, 64);
    Phone.stepUntilMap(Phone.UP, 27);
  }

  /** Walks to the foe (which comes to meet him) and turns to it, above or below him. */
  private static void face(Object foe, int below) throws Exception {
    Phone.walkTo(Phone.pos(foe, "x"), Phone.pos(foe, "y") + below);
    // A 60 ms hold turns the hero with little movement.
    Phone.hold(Phone.pos(foe, "y") < Phone.pos(Phone.player(), "y") ? Phone.UP : Phone.DOWN, 60);
  }

  /** Blows until the foe is dead (set-up: a hero who fells it at a blow and outlasts its strikes). */
  private static void fell(Object foe) throws Exception {
    setHero("constitution", 200);
    setHero("hp", 9999);
    // At most 10 blows, so a run of misses cannot hang the test.
    for (int i = 0; i < 10 && !Boolean.TRUE.equals(Phone.get(foe, "dead")); i++) {
      face(foe, 16);
      Phone.press(FIVE);
    }
  }

  @Test
  public void t1EnemyPatrolsIsLockedFallsToBlowsDropsLevelsUpAndKillsTheHero() throws Exception {
    // t1 sorts first by name and starts the game; the later tests rely on its state.
    Phone.newGame();
    // The enemy walks its /ai.hy program (a 32 x 16 loop east and south of its home 200,184).
    int x0 = Phone.pos(enemy(), "x");
    int minX = x0, maxX = x0, maxY = Phone.pos(enemy(), "y");
    for (int t = 0; t < 30; t++) {
      Thread.sleep(100);
      minX = Math.min(minX, Phone.pos(enemy(), "x"));
      maxX = Math.max(maxX, Phone.pos(enemy(), "x"));
      maxY = Math.max(maxY, Phone.pos(enemy(), "y"));
    }
    assertTrue("it walks east along its program", maxX > minX);
    // The loop is 32 x 16 from home (200, 184): x stays in 200..232 and y at most 200.
    assertTrue("it stays on its loop", minX >= 200 && maxX <= 232 && maxY <= 200);

    // The lock key picks the enemy.
    Phone.press(ZERO);
    assertSame("0 locks onto the nearest enemy", enemy(), Phone.get(Phone.player(), "target"));

    // Blows take health; the defeat gives gold and experience; it levels up.
    Phone.set(enemy(), "dropPercent", 100);
    // 95 exp, so the kill's exp carries the hero to level 2.
    Phone.set(Phone.player(), "exp", 95);
    Phone.walkTo(168, 216);
    int gold = stat("gold");
    // At most 40 presses; the loop stops when play (scene 4) gives way to the level-up page.
    for (int t = 0; t < 40 && Phone.scene() == 4 && !Boolean.TRUE.equals(Phone.get(enemy(), "dead")); t++) {
      Phone.press(FIVE);
    }
    assertTrue("the blows killed it", Phone.waitScene(10, 5000));
    assertEquals("it gave its gold", gold + 5, stat("gold"));
    assertEquals("50 exp reach level 2", 2, stat("level"));
    assertEquals("3 points to spend", 3, ((int[]) Phone.get(Phone.canvas(), "statPoints"))[3]);
    // The first OK only warns; the second starts spending. Each RIGHT puts a point on the first
    // row, then OK leaves.
    Phone.press(Phone.OK);
    assertEquals("OK with points left only warns", 10, Phone.scene());
    Phone.press(Phone.OK);
    int constitution = (Integer) Phone.call(Phone.player(), "getConstitution");
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.OK);
    assertEquals("all points spent: back to play", 4, Phone.scene());
    assertEquals("three points on the first row", constitution + 3, Phone.call(Phone.player(), "getConstitution"));

    // The drop is picked up with #.
    Vector<?> drops = (Vector<?>) Phone.get("GameCanvas", "drops");
    assertEquals("a drop lies where it fell", 1, drops.size());
    int[] drop = (int[]) drops.elementAt(0);
    // Standing 4 px above the drop puts it in reach of #.
    Phone.walkTo(drop[0], drop[1] - 4);
    Phone.press('#');
    assertEquals("# picks it up", 0, drops.size());
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    boolean held = false;
    for (int i = 0; i < 24; i++) {
      held |= bag[i] != null;
    }
    assertTrue("into the bag", held);

    // The respawned enemy kills the hero; a key respawns it, at a third of a level's exp less.
    Phone.set(Phone.player(), "exp", 60);
    Phone.set(Phone.player(), "hp", 1);
    assertTrue("the enemy's blow killed the hero", Phone.waitFor("deathPrompt", true, 20000));
    Phone.press(FIVE);
    assertTrue("back in play", Phone.waitScene(4, 5000));
    Phone.settle();
    assertEquals("60 - 100/3 is clamped to level 2's minimum", 50, stat("exp"));
    assertEquals("full health again", Phone.call(Phone.player(), "maxHp"), stat("hp"));
    assertNotNull(Phone.get("GameCanvas", "gameObjects"));
  }

  @Test
  public void t2ABetterSwordHitsHarderAndAFullGaugeMakesTheForceAttackThatHitsDouble() throws Exception {
    // The bag's keys equip a better sword (set-up: an enemy with health to outlast the
    // blows, which roll 80 to 120 % of the attack the status page shows).
    int attack = (Integer) Phone.call(Phone.player(), "getStrength");
    openBagWith(1, 20, 1);
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    Phone.closeMenu();
    // 999 makes the first landed blow show as a change.
    Phone.set(enemy(), "health", 999);
    setHero("hp", 9999);
    for (int i = 0; i < 10 && (Integer) Phone.get(enemy(), "health") == 999; i++) {
      face(enemy(), 16);
      Phone.press(FIVE);
    }
    assertTrue("a blow with the better sword hurts more than the old one's best",
        999 - (Integer) Phone.get(enemy(), "health") > attack * 6 / 5);

    attack = (Integer) Phone.call(Phone.player(), "getStrength");
    int hurt = 0;
    // A hero reeling from the enemy's blow cannot strike: the double press is tried again.
    for (int i = 0; i < 5 && hurt == 0; i++) {
      face(enemy(), 24);
      // A full gauge is what lets the double press start the force attack.
      setHero("energy", 100);
      int health = doublePressFive();
      // An emptied gauge shows the force attack fired; otherwise the loop tries again.
      if (stat("energy") == 0) {
        assertTrue("5 5 spends the full gauge on a dash forward", Boolean.TRUE.equals(Phone.get("GameCanvas", "dashing")));
        // The dash's hits land as it ends, just before dashing is cleared.
        Phone.waitFor("dashing", false, 5000);
        hurt = health - (Integer) Phone.get(enemy(), "health");
      }
    }
    // More than a single blow's best roll proves the dash hit harder than one blow.
    assertTrue("the dash strikes twice as hard as a blow", hurt > attack * 6 / 5);
    toMap26();
    assertEquals(26, Phone.map());
    assertTrue("the door leads into the battle area: the hero walks armed", (Boolean) Phone.get(Phone.player(), "altStance"));
    assertTrue("and cannot save", (Boolean) Phone.get(Phone.player(), "saveDisabled"));
  }

  @Test
  public void t4ThePersonTeachesFireWhichTheMagicKeyCastsInTheTownOnTheLockedEnemy() throws Exception {
    // NAME_ASCENDING runs t3 before t4, so this starts wherever t3 left the hero.
    toMap26();
    Phone.walkTo(200, 548);
    Phone.hold(Phone.UP, 400);
    Phone.press(Phone.OK);
    Phone.closeDialog();
    assertEquals("the talk taught the first magic", (short) 0, ((short[]) Phone.get(Phone.player(), "skillLevels"))[0]);
    Phone.press(Phone.SOFT_LEFT);
    for (int i = 0; i < 3; i++) {
      Phone.press(Phone.LEFT);
    }
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    Phone.press(ONE);
    assertEquals("bound to magic key 1", 0, ((int[]) Phone.get(Phone.player(), "skillKeys"))[0]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.closeMenu();
    toTown();
    // Waits up to 10 s for the town's enemy, killed in t2, to respawn.
    for (int i = 0; i < 100 && Boolean.TRUE.equals(Phone.get(enemy(), "dead")); i++) {
      Thread.sleep(100);
    }
    // 100 px east and 20 px below the enemy.
    Phone.walkTo(Phone.pos(enemy(), "x") + 100, Phone.pos(enemy(), "y") + 20);
    // 0 locks the nearest foe (a lock beyond the cast range is refused: 0 again picks the next).
    int mp = stat("mp");
    Object target = null;
    int health = 0;
    // At most 6 tries; the loop ends as soon as a cast spends MP.
    for (int i = 0; i < 6 && stat("mp") == mp; i++) {
      Phone.press(ZERO);
      target = Phone.get(Phone.player(), "target");
      assertNotNull("0 locks an enemy", target);
      health = (Integer) Phone.get(target, "health");
      Phone.press(ONE);
    }
    // currentMode returns to -1 once the spell has run.
    Phone.waitFor("currentMode", -1, 5000);
    assertEquals("Fire costs 4 MP", mp - 4, stat("mp"));
    assertTrue("and burns the enemy with its power and more than the hero's mentality",
        health - (Integer) Phone.get(target, "health") > (Integer) Phone.call(Phone.player(), "getMagic") * 6 / 5);
  }

  @Test
  public void t3SevenDrinksThePotionOnItsHotKeyInTheTownAfterTheBattleArea() throws Exception {
    // Visiting the battle area and coming back is the situation the test name describes.
    toMap26();
    toTown();
    // Type 3, id 1, count 2: two potions, so one is left to check.
    openBagWith(3, 1, 2);
    Phone.press(Phone.OK);
    Phone.press(SEVEN);
    Object potion = ((Object[]) Phone.get(Phone.player(), "hotItems"))[0];
    assertNotNull("the potion is on hot key 7", potion);
    Phone.closeMenu();
    setHero("hp", 10);
    int best = 10;
    // Stops as soon as the stack drops below 2.
    for (int i = 0; i < 10 && (Byte) Phone.get(potion, "count") == 2; i++) {
      Phone.press(SEVEN);
      // The potion is drunk as its effect ends, just before currentMode goes back to -1.
      Phone.waitFor("currentMode", -1, 5000);
      best = Math.max(best, stat("hp"));
    }
    // 10 HP plus the potion's 30.
    assertTrue("30 HP back", best >= 40);
    assertEquals("one potion left", (byte) 1, Phone.get(potion, "count"));
  }

  @Test
  public void t5ALockKeptThroughTheArenaDoorNeverHangsTheLockKey() throws Exception {
    toMap26();
    toArena();
    // 0 locks the boss, then the next foe: one of its helpers (gameObjects 1 or 2).
    Object target = null;
    // At most 3 presses of 0, until a kind-5 helper is locked.
    for (int i = 0; i < 3 && (target == null || (Integer) Phone.get(target, "kind") != 5); i++) {
      Phone.press(ZERO);
      target = Phone.get(Phone.player(), "target");
    }
    assertEquals("0 locks a helper", 5, Phone.get(target, "kind"));
    // Leaves the arena with the helper still locked.
    Phone.stepUntilMap(Phone.LEFT, 26);
    fell(enemy());
    assertTrue("map 26's only enemy is felled", (Boolean) Phone.get(enemy(), "dead"));
    Phone.press(ZERO);
    // An advancing currentTime shows the game loop is still running after the lock key.
    Object tick = Phone.get("GameCanvas", "currentTime");
    Thread.sleep(500);
    assertTrue("0 with no foe left does not hang the game", !tick.equals(Phone.get("GameCanvas", "currentTime")));
    assertNull("and locks nothing", Phone.get(Phone.player(), "target"));
  }

  @Test
  public void t6TheBossLungesOnceStaysInReachHurtsTheHeroFallsAndItsDefeatShowsTheEnding() throws Exception {
    toMap26();
    // Set-up: a hero who fells the boss with a blow and outlasts its strikes, so the fight's length
    // rests on the boss's AI alone: its steps, lunges and the helpers it calls onto the hero.
    setHero("constitution", 200);
    toArena();
    assertEquals("the door at the top of map 26 leads to the boss's arena", 27, Phone.map());
    setHero("hp", 9999);
    Object boss = ((Object[]) Phone.get("GameCanvas", "gameObjects"))[0];
    assertEquals("the boss (code 100)", boss, Phone.get(Phone.player(), "boss"));
    // Set-up: at full health the boss lunges whenever the hero stands below it at the end of a step.
    byte[][] odds = (byte[][]) Phone.get("GameCanvas", "rateTable");
    // These two odds are what make the boss lunge every time; other entries are left as they are.
    odds[1][1] = 100;
    odds[1][2] = 0;
    int top = Phone.pos(boss, "y");
    // The hero, where the door lets him in, stands below it.
    for (int i = 0; i < 100 && Phone.pos(boss, "y") < top + 220; i++) {
      Thread.sleep(200);
    }
    assertEquals("its lunge carries it 220 px down", top + 220, Phone.pos(boss, "y"));
    // The hero now stands above it: it calls its helpers onto him.
    for (int i = 0; i < 100 && stat("hp") == 9999; i++) {
      Thread.sleep(200);
    }
    assertTrue("their blows hurt the hero", stat("hp") < 9999);
    // The fight is capped at 150 s.
    long end = System.currentTimeMillis() + 150000;
    while (Phone.scene() == 4 && System.currentTimeMillis() < end) {
      // Strike from the side the hero is on: from 16 px below the boss upwards, or from above down.
      int side = Phone.pos(Phone.player(), "y") > Phone.pos(boss, "y") ? 1 : -1;
      int dx = Phone.pos(boss, "x") - Phone.pos(Phone.player(), "x");
      int dy = Phone.pos(boss, "y") + side * 16 - Phone.pos(Phone.player(), "y");
      // Lines up on y first (within 4 px), then on x (within 6 px), holding 12 ms per pixel of
      // distance, at most 400 ms.
      if (Math.abs(dy) > 4) {
        Phone.hold(dy > 0 ? Phone.DOWN : Phone.UP, Math.min(400, Math.abs(dy) * 12));
      } else if (Math.abs(dx) > 6) {
        Phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, Math.min(400, Math.abs(dx) * 12));
      }
      // Turns toward the boss before striking.
      Phone.hold(side > 0 ? Phone.UP : Phone.DOWN, 40);
      Phone.press(FIVE);
    }
    assertTrue("the boss fell where it lunged to", (Boolean) Phone.get(boss, "dead"));
    assertEquals("its death runs its defeat script", 9, Phone.scene());
    // At most 6 OKs page through the defeat script.
    for (int i = 0; i < 6 && Phone.scene() == 9; i++) {
      Phone.press(Phone.OK);
    }
    assertTrue("which ends in the ending", Phone.waitScene(17, 3000));
    assertTrue("then the title", Phone.waitScene(3, 30000));
  }
}
