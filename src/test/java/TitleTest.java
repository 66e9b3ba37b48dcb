import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up, the title menu and its entries, as the player reaches them on the phone. */
public class TitleTest {

  @Test
  public void logoThenIntroThenTitleMenuWhoseArrowsMoveAndOkPicks() throws Exception {
    Phone.start();
    assertEquals("the logo comes first", 18, Phone.scene());
    assertTrue("then the title intro", Phone.waitScene(5, 10000));
    Phone.toTitle();
    assertEquals(0, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.UP);
    assertEquals("up wraps to EXIT", 5, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals("HELP", 3, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.OK);
    assertTrue("HELP opens the help pages", Phone.waitScene(15, 3000));
  }
}
