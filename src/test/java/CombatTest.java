import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The fight on map 8 as the player plays it: lock, blows, defeat, drop, level-up, death. */
public class CombatTest {

  private static Object enemy() throws Exception {
    return ((Object[]) Phone.get("GameCanvas", "gameObjects"))[0];
  }

  private static int pos(Object body, String axis) throws Exception {
    return (Integer) Phone.get(Phone.get(body, "sprite"), axis);
  }

  private static int stat(String field) throws Exception {
    return (Integer) Phone.get(Phone.player(), field);
  }

  /** Walks the hero with the arrow keys until it stands within 3 px of (x, y). */
  private static void walkTo(int x, int y) throws Exception {
    for (int i = 0; i < 40; i++) {
      int dx = x - pos(Phone.player(), "x");
      int dy = y - pos(Phone.player(), "y");
      if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
        return;
      }
      if (Math.abs(dx) > 3) {
        Phone.hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, Math.max(60, Math.abs(dx) * 12));
      } else {
        Phone.hold(dy > 0 ? Phone.DOWN : Phone.UP, Math.max(60, Math.abs(dy) * 12));
      }
    }
  }

  @Test
  public void enemyPatrolsIsLockedFallsToBlowsDropsLevelsUpAndKillsTheHero() throws Exception {
    Phone.newGame();
    // J16: the enemy walks its /ai.hy program (a 32 x 16 loop east and south of its home 200,184).
    int x0 = pos(enemy(), "x");
    int minX = x0, maxX = x0, maxY = pos(enemy(), "y");
    for (int t = 0; t < 30; t++) {
      Thread.sleep(100);
      minX = Math.min(minX, pos(enemy(), "x"));
      maxX = Math.max(maxX, pos(enemy(), "x"));
      maxY = Math.max(maxY, pos(enemy(), "y"));
    }
    assertTrue("it walks east along its program", maxX > minX);
    assertTrue("it stays on its loop", minX >= 200 && maxX <= 232 && maxY <= 200);

    // J14: the lock key picks the enemy.
    Phone.press('0');
    assertSame("0 locks onto the nearest enemy", enemy(), Phone.get(Phone.player(), "target"));

    // J13 + J16: blows take health; the defeat gives gold and experience; J26: it levels up.
    Phone.set(enemy(), "aggression", 100);
    Phone.set(Phone.player(), "exp", 95);
    walkTo(168, 216);
    int gold = stat("gold");
    for (int t = 0; t < 40 && Phone.scene() == 4 && !Boolean.TRUE.equals(Phone.get(enemy(), "dead")); t++) {
      Phone.press('5');
    }
    assertTrue("the blows killed it", Phone.waitScene(10, 5000));
    assertEquals("it gave its gold", gold + 5, stat("gold"));
    assertEquals("50 exp reach level 2", 2, stat("level"));
    assertEquals("3 points to spend", 3, ((int[]) Phone.get(Phone.canvas(), "cellFlags"))[3]);
    Phone.press(Phone.OK);
    assertEquals("OK with points left only warns", 10, Phone.scene());
    Phone.press(Phone.OK);
    int attack = (Integer) Phone.call(Phone.player(), "getAttack");
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.OK);
    assertEquals("all points spent: back to play", 4, Phone.scene());
    assertEquals("three points on the first row", attack + 3, Phone.call(Phone.player(), "getAttack"));

    // J17: the drop is picked up with #.
    Vector<?> effects = (Vector<?>) Phone.get("GameCanvas", "effects");
    assertEquals("a drop lies where it fell", 1, effects.size());
    int[] drop = (int[]) effects.elementAt(0);
    walkTo(drop[0], drop[1] - 4);
    Phone.press('#');
    assertEquals("# picks it up", 0, effects.size());
    Object[] bag = (Object[]) Phone.get(Phone.player(), "inventory");
    boolean held = false;
    for (int i = 0; i < 24; i++) {
      held |= bag[i] != null;
    }
    assertTrue("into the bag", held);

    // J28: the respawned enemy kills the hero; a key respawns it, at a third of a level's exp less.
    Phone.set(Phone.player(), "exp", 60);
    Phone.set(Phone.player(), "hp", 1);
    long end = System.currentTimeMillis() + 20000;
    while (!Boolean.TRUE.equals(Phone.get("GameCanvas", "paused")) && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertTrue("the enemy's blow killed the hero", Boolean.TRUE.equals(Phone.get("GameCanvas", "paused")));
    Phone.press('5');
    assertTrue("back in play", Phone.waitScene(4, 5000));
    Phone.settle();
    assertEquals("60 - 100/3 is clamped to level 2's minimum", 50, stat("exp"));
    assertEquals("full health again", Phone.call(Phone.player(), "maxHp"), stat("hp"));
    assertNotNull(Phone.get("GameCanvas", "gameObjects"));
  }
}
