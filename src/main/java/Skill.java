/**
 * One of the hero's nine magic skills (3x3 grid). Skills 0-2 strike the locked target, 3-5 are
 * their multi-attack forms that hit every enemy in play, 6 and 7 heal, 8 charges the force gauge.
 * No data file holds skill texts, so they are kept here.
 */
public class Skill {

  private static final String[] NAMES = {
    "Fire", "Ice", "Thunder", "Fire Storm", "Blizzard", "Thunder Storm", "Heal", "Cure", "Force"
  };
  private static final String[] TEXTS = {
    "Hurls a fireball at the locked target.",
    "Hurls an ice shard at the locked target.",
    "Calls a bolt on the locked target.",
    "Burns every enemy around.",
    "Freezes every enemy around.",
    "Strikes every enemy around with lightning.",
    "Restores some HP.",
    "Restores much HP.",
    "Charges the force gauge."
  };
  /** Power at level 1 and the gain per level. */
  private static final int[] POWER = {10, 12, 14, 8, 10, 12, 30, 60, 30};
  private static final int[] POWER_STEP = {4, 5, 6, 3, 4, 5, 15, 25, 10};
  /** MP cost at level 1 and the gain per level. */
  private static final int[] COST = {4, 5, 6, 10, 12, 14, 6, 12, 8};
  private static final int[] COST_STEP = {1, 1, 1, 2, 2, 2, 1, 2, 1};
  /** First skill cell in /property_icon.png; skill i uses the cell ICON_BASE + i. */
  private static final int ICON_BASE = 36;

  public String name;
  public String description;
  /** Cell in /property_icon.png. */
  public int icon;
  /** Damage (skills 0-5), HP healed (6, 7) or force gained (8). */
  public int power;
  /** MP cost of one cast. */
  public int cost;

  /** Skill index (0..8) at level (0 = level 1). */
  public Skill(int index, int level) {
    // index must be 0..8; the six tables are parallel, one entry per skill.
    name = NAMES[index];
    description = TEXTS[index];
    icon = ICON_BASE + index;
    // Fire at stored level 2 (shown Lv3) has power 10 + 4 * 2 = 18 and costs 4 + 1 * 2 = 6 MP.
    power = POWER[index] + POWER_STEP[index] * level;
    cost = COST[index] + COST_STEP[index] * level;
  }
}
