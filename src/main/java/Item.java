/**
 * An inventory or shop item. Items are made by the item script (GameCanvas.giveItem), which
 * creates one for the item type and id in Actions registers 16 and 8 and fills in the texts,
 * price, icon and stat effects.
 */
public class Item {

  /** 1 weapon (equips to slot 24), 2 armour (slot 25), 3 consumable (can go to a hot slot). */
  public int type;
  /** Id within the type; type * 100 + id is the item code used in lists and saves. */
  public int id;
  /** Stack size. */
  public byte count = 1;
  /** Buy price; an item sells for max(1, price / 5) each. */
  public int price;
  /** Display name. */
  public String title;
  /** Long text of the description panel. */
  public String description;
  /** Cell in /property_icon.png. */
  public int icon;

  /** Effect codes and amounts, in the order they were added. */
  private int[] effectIds = new int[4];
  private int[] effectValues = new int[4];
  private int effects;

  public Item(int type, int id) {
    this.type = type;
    this.id = id;
  }

  /**
   * Adds a stat effect. Codes: 1 strength, 2 defense, 3 mentality, 14 constitution, 4 agility,
   * 5 HP restored, 6 MP restored, 7 max HP, 8 max MP, 10 critical, 15 hit rate, 16 dodge.
   */
  public void addEffect(int code, int value) {
    // The arrays double when full: the fifth effect grows them from 4 to 8.
    if (effects == effectIds.length) {
      int[] ids = new int[effects * 2];
      int[] values = new int[effects * 2];
      System.arraycopy(effectIds, 0, ids, 0, effects);
      System.arraycopy(effectValues, 0, values, 0, effects);
      effectIds = ids;
      effectValues = values;
    }
    effectIds[effects] = code;
    effectValues[effects] = value;
    effects++;
  }

  public int effectCount() {
    return effects;
  }

  public int effectId(int i) {
    return effectIds[i];
  }

  public int effectValue(int i) {
    return effectValues[i];
  }

  /** Sum of the amounts of every effect with this code. */
  public int effectTotal(int code) {
    int total = 0;
    for (int i = 0; i < effects; i++) {
      if (effectIds[i] == code) {
        total += effectValues[i];
      }
    }
    return total;
  }
}
