/*
 * Boots the game once for the whole class and walks the title menu with keys: the boot screens,
 * the menu's wrapping cursor, OPTION with its sound and hot-key settings, HELP, ABOUT and EXIT.
 * Two tests call drawing code directly instead: PNG recolouring and run-length sprite painting.
 * Settings tests check the record store through reloadedSettings, which reloads the store into the
 * live fields and then puts the old values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, the title menu and its entries, as the player reaches them on the phone. One game runs for
 * the whole class, so the methods run in name order: the boot first, EXIT (which ends the game) last;
 * every other one starts and ends on the title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

  @Test
  public void t1BootShowsLogoThenIntroWithTheDefaultKeysOfAnEmptySettingsStore() throws Exception {
    Phone.start();
    // The logo scene 18 shows as soon as the MIDlet starts; the intro, scene 5, follows within 10
    // s.
    assertEquals("the logo comes first", 18, Phone.scene());
    assertTrue("then the title intro", Phone.waitScene(5, 10000));
    // keyMasks holds the default bindings; with an empty settings store the live bindings must
    // equal them.
    assertArrayEquals("no settings saved: the default hot keys", (int[]) Phone.get("GameCanvas", "keyMasks"),
        (int[]) Phone.get("GameCanvas", "keyBindings"));
    assertEquals(true, Phone.get("GameCanvas", "soundOn"));
  }

  @Test
  public void t2TitleMenuArrowsWrapAndOkOpensTheEntry() throws Exception {
    Phone.toTitle();
    assertEquals(0, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.UP);
    // Six entries, 0 START to 5 EXIT, wrapping both ways.
    assertEquals("up wraps to EXIT", 5, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.DOWN);
    assertEquals("down wraps to START", 0, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.RIGHT);
    assertEquals("right does nothing", 0, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("right soft does nothing", 3, Phone.scene());
    // Entry 2 is OPTION.
    pick(2);
    assertEquals("OPTION opens the options", 11, Phone.scene());
    back();
  }

  @Test
  public void t3DigitSheetRecolouringTakesAPaletteOfMoreThan42Colours() throws Exception {
    Phone.start();
    // An indexed PNG of 64 colours (its palette length byte is 192), whose pixel 0 is the colour that
    // the yellow digits recolour.
    byte[] red = new byte[64], green = new byte[64], blue = new byte[64];
    red[1] = (byte) 0xE5;
    green[1] = (byte) 0xF4;
    blue[1] = (byte) 0xEF;
    // 8 bits per index and 64 palette entries, of which only entry 1 is set, to 0xE5F4EF.
    BufferedImage png = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, red, green, blue));
    // The single pixel takes palette index 1.
    png.getRaster().setSample(0, 0, 0, 1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(png, "png", out);
    byte[] data = out.toByteArray();
    // With a Class target, Phone.call invokes the static method; each colour in the first array
    // becomes the one at the same index in the second.
    Object image = Phone.call(Phone.type("GameCanvas"), "recolorPng", data, data.length,
        new int[] {0xE5F4EF}, new int[] {0xFFF200});
    assertEquals("the pixel takes the new colour", 0xFFF200, rgb(image, 1)[0]);
  }

  @Test
  public void t4RunLengthDrawingPaintsInItsPaletteAndLeavesItsClearRunsClear() throws Exception {
    Phone.start();
    // newInstance builds an empty SpriteData whose fields are then set by hand.
    Object drawing = Phone.type("SpriteData").newInstance();
    Phone.set(drawing, "type", 1);
    // Two 2x1 modules, side by side at x 0 and x 4; /rle.hy (colour bits 2, one palette: clear, red,
    // green) runs the first in red, the second clear then green.
    Phone.set(drawing, "modules", new byte[] {2, 1, 2, 1});
    Phone.set(drawing, "frames", new byte[][] {{0, 0, 0, 0, 1, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
    Phone.call(drawing, "loadRle", "/rle.hy");
    // A 6 x 1 image: the second module, at x 4 with width 2, ends exactly at its right edge.
    Object image = Phone.call(Phone.type("javax.microedition.lcdui.Image"), "createImage", 6, 1);
    Phone.call(drawing, "paint", Phone.call(image, "getGraphics"), 0, 0, false, false, 0, 0, false);
    int[] row = rgb(image, 6);
    assertEquals("the first module in red", 0xFF0000, row[1]);
    assertEquals("the second's colour run in green", 0x00FF00, row[5]);
    // Pixel 4 is the second module's clear run; it must not keep the red drawn by the first
    // module.
    assertTrue("its clear run keeps no red of the first", row[4] != 0xFF0000);
  }

  @Test
  public void t5SoundOptionTogglesAndIsSavedAtOnce() throws Exception {
    pick(2);
    Phone.press(Phone.OK);
    assertEquals("OK on SOUND turns it off", false, Phone.get("GameCanvas", "soundOn"));
    // reloadedSettings reads the value back from the store, so this proves the toggle was written
    // at once.
    assertEquals("sound off stays off at the next boot", false, reloadedSettings("soundOn"));
    Phone.press(Phone.LEFT);
    assertEquals("LEFT turns it on again", true, Phone.get("GameCanvas", "soundOn"));
    assertEquals(true, reloadedSettings("soundOn"));
    // Another row, where RIGHT must leave the sound alone.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    assertEquals("RIGHT on another row leaves the sound", true, Phone.get("GameCanvas", "soundOn"));
    back();
  }

  @Test
  public void t6HotKeyBindingMovesTheKeyAndDefaultHotKeysRestoreThem() throws Exception {
    pick(2);
    // Row 1 is SET HOT KEY; its screen is scene 13.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    assertEquals("SET HOT KEY opens the key settings", 13, Phone.scene());
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.LEFT);
    // From the first key, two UPs and a LEFT wrap round to index 8, the key 9.
    assertEquals("up twice and left wrap to the key 9", 8, Phone.get("GameCanvas", "selIndex"));
    // The two OKs bind UP to 9, and ITEM 2, which held the 9, drops to 0, so the key is not on two
    // actions.
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    int[] keys = (int[]) Phone.get("GameCanvas", "keyBindings");
    assertEquals("UP is now on 9", 512, keys[0]);
    assertEquals("ITEM 2 lost the 9", 0, keys[8]);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("back to the options", 11, Phone.scene());
    assertEquals("the binding is saved", 512, ((int[]) reloadedSettings("keyBindings"))[0]);
    // Two DOWNs reach the default hot keys entry; OK asks first, and right soft answers no.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.OK);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("Back cancels the default keys", 512, ((int[]) Phone.get("GameCanvas", "keyBindings"))[0]);
    // OK reopens the question and OK answers yes, copying keyMasks into the bindings and saving
    // them.
    Phone.press(Phone.OK);
    Phone.press(Phone.OK);
    int[] defaults = (int[]) Phone.get("GameCanvas", "keyMasks");
    assertArrayEquals("default hot keys", defaults, (int[]) Phone.get("GameCanvas", "keyBindings"));
    assertArrayEquals("and saved", defaults, (int[]) reloadedSettings("keyBindings"));
    back();
  }

  @Test
  public void t7HelpTurnsItsThreePagesBothWays() throws Exception {
    // Entry 3 is HELP, scene 15; menuCursor holds the page, 0 to 2.
    pick(3);
    assertEquals("HELP opens the help pages", 15, Phone.scene());
    Phone.press(Phone.RIGHT);
    assertEquals(1, Phone.get("GameCanvas", "menuCursor"));
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    assertEquals("left from the first page wraps to the third", 2, Phone.get("GameCanvas", "menuCursor"));
    back();
  }

  @Test
  public void t8AboutShowsTheCreditsUntilBack() throws Exception {
    pick(4);
    assertEquals("ABOUT opens the credits", 16, Phone.scene());
    Phone.press(Phone.OK);
    assertEquals("OK does not leave them", 16, Phone.scene());
    back();
    pick(4);
    // Setting menuCursor to 16 moves the credits to their end, after which the title must return
    // without a key.
    Phone.set("GameCanvas", "menuCursor", 16);
    assertTrue("after the last page the title comes back by itself", Phone.waitScene(3, 8000));
  }

  @Test
  public void t9ExitEndsTheProgram() throws Exception {
    // Entry 5 is EXIT; destroying the MIDlet clears Midlet.instance, which is polled for up to 5
    // s.
    pick(5);
    long end = System.currentTimeMillis() + 5000;
    while (Phone.get("Midlet", "instance") != null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    // Anything but TRUE passes.
    assertFalse(Boolean.TRUE.equals(Phone.get("GameCanvas", "running")));
    assertNull("the MIDlet is destroyed", Phone.get("Midlet", "instance"));
  }

  /** The colours of the first row of pixels of a phone image. */
  private static int[] rgb(Object image, int width) throws Exception {
    int[] row = new int[width];
    // getRGB(row, offset 0, scan length width, x 0, y 0, width, height 1) copies the first row.
    Phone.call(image, "getRGB", row, 0, width, 0, 0, width, 1);
    for (int i = 0; i < width; i++) {
      // Masks off alpha so colours compare as 0xRRGGBB.
      row[i] &= 0xFFFFFF;
    }
    return row;
  }

  /** From the title, moves the cursor to the entry and presses OK. */
  private static void pick(int entry) throws Exception {
    Phone.toTitle();
    // The menu wraps, so DOWN presses always reach the entry.
    while ((Integer) Phone.get("GameCanvas", "menuCursor") != entry) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.OK);
  }

  /** Back (right soft) leads to the title. */
  private static void back() throws Exception {
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("Back returns to the title", 3, Phone.scene());
  }

  /** A setting as the next boot reads it back from the settings store. */
  private static Object reloadedSettings(String field) throws Exception {
    Object live = Phone.get("GameCanvas", field);
    Object copy = live instanceof int[] ? ((int[]) live).clone() : live;
    // Puts a different value in first (twelve zeros, or the opposite boolean), so the value read
    // back can only come from the store: a live false becomes true, and the load must make it
    // false again.
    Phone.set("GameCanvas", field, live instanceof int[] ? new int[12] : Boolean.valueOf(!(Boolean) live));
    // Refills the static settings fields from the named settings store, as at boot.
    Phone.call(Phone.canvas(), "loadRecordStore", "keyValue_HYTX");
    Object read = Phone.get("GameCanvas", field);
    // Puts the live value back so the running game is left as it was.
    Phone.set("GameCanvas", field, copy);
    return read;
  }
}
