/*
 * Buys and sells at the merchant's shop using keys and checks the hero's gold and bag afterwards.
 * shopWith brings the game back to the shop's BUY / SELL box, whatever state the last test left,
 * and sets the gold and empties the bag. Each test then starts from known money and an empty bag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** The merchant's shop on map 8 (script SHOP 2: swords 1, 2, 3 and 16): buying and selling. */
public class ShopTest {

  private static final int ZERO = 48, FIVE = 53;

  /**
   * Set once a new game has walked the hero to the merchant; later tests in this JVM reuse that
   * game and place.
   */
  private static boolean atMerchant;

  /** The hero beside the merchant, the shop open on its BUY / SELL box, with this much gold. */
  private static Object shopWith(int gold) throws Exception {
    Phone.start();
    if (!atMerchant) {
      Phone.newGame();
      Phone.walkUpThenRight(78, 184);
      atMerchant = true;
    }
    // shopMode above 0 is a list opened from the box (1 the stock, 2 the bag); up to four presses
    // of 0 step back to the box at 0.
    for (int i = 0; i < 4 && shop() > 0; i++) {
      Phone.press(ZERO);
    }
    // Below 0 the shop is shut: 5 talks to the merchant and OK pages through his words until the
    // shop opens.
    if (shop() < 0) {
      Phone.press(FIVE);
      for (int i = 0; i < 6 && shop() < 0; i++) {
        Phone.press(Phone.OK);
      }
    }
    assertEquals("the BUY / SELL box", 0, shop());
    Object hero = Phone.player();
    // Spends more than the hero holds before adding, so the gold starts at exactly the amount
    // asked for, as the 39 kept in shortMoneyBuysNothing shows.
    Phone.call(hero, "spendGold", 999999);
    Phone.call(hero, "addGold", gold);
    Object[] bag = (Object[]) Phone.get(hero, "inventory");
    for (int i = 0; i < 24; i++) {
      bag[i] = null;
    }
    return hero;
  }

  private static int shop() throws Exception {
    return (Integer) Phone.get("GameCanvas", "shopMode");
  }

  private static Object[] bag(Object hero) throws Exception {
    return (Object[]) Phone.get(hero, "inventory");
  }

  /** Buys the first stock item (Sword 1, 40 gold) with BUY, OK, RIGHT (a weapon stays at 1), OK. */
  private static void buyFirst() throws Exception {
    Phone.press(Phone.OK);
    assertEquals("BUY shows the stock", 1, shop());
    Phone.press(Phone.OK);
    // RIGHT would raise the count of a stackable item.
    Phone.press(Phone.RIGHT);
    assertEquals(1, Phone.get(Phone.canvas(), "purchaseCount"));
    Phone.press(Phone.OK);
  }

  private static String popup() throws Exception {
    return String.valueOf(((Vector<?>) Phone.get("GameCanvas", "dialogLines")).lastElement());
  }

  @Test
  public void talkingToTheMerchantOpensTheShopAndBuyingSpendsThePrice() throws Exception {
    Object hero = shopWith(100);
    buyFirst();
    Object sword = bag(hero)[0];
    assertEquals(1, Phone.get(sword, "type"));
    assertEquals(1, Phone.get(sword, "id"));
    // 100 - 40 = 60.
    assertEquals(60, Phone.get(hero, "gold"));
  }

  @Test
  public void shortMoneyBuysNothing() throws Exception {
    Object hero = shopWith(39);
    buyFirst();
    assertEquals("Not enough money", popup());
    assertNull(bag(hero)[0]);
    assertEquals(39, Phone.get(hero, "gold"));
  }

  @Test
  public void aFullBagBuysNothingAndKeepsTheMoney() throws Exception {
    Object hero = shopWith(100);
    Phone.call(hero, "addItem", 2, 1, 1);
    Object[] bag = bag(hero);
    // Cells 1 to 23 get the same item as cell 0, so none of the 24 cells is free.
    for (int i = 1; i < 24; i++) {
      bag[i] = bag[0];
    }
    buyFirst();
    assertEquals("Bag is full", popup());
    assertEquals(100, Phone.get(hero, "gold"));
  }

  @Test
  public void sellingAStackPaysAFifthOfThePriceForEachItem() throws Exception {
    Object hero = shopWith(0);
    Phone.call(hero, "addItem", 3, 1, 3);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    assertEquals("SELL shows the bag", 2, shop());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    assertNull("the whole stack is sold", bag(hero)[0]);
    // Each potion sells for a fifth of its price of 10, that is 2 gold, so 3 give 6.
    assertEquals("3 potions at 10 / 5 each", 6, Phone.get(hero, "gold"));
  }
}
