import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Common base of the player (Player2) and the enemies (GameObject): a map sprite, a logical
 * position kept equal to the sprite's, and the list of sprites currently overlapping the body.
 * A Body is not a Sprite; it holds one.
 */
public class Body {

  /** The body's map sprite (for the player, Sprite.sprites[0]); may be null before binding. */
  public Sprite sprite;
  /** Logical position in pixels, mirrored into the sprite by the setters. */
  public int x;
  public int y;
  /** The Sprites overlapping this body, kept by the canvas's collision checks. */
  public Vector contacts = new Vector();

  public Body() {
  }

  /** Binds the sprite and takes over its position. */
  public Body(Sprite sprite) {
    this.sprite = sprite;
    if (sprite != null) {
      x = sprite.x;
      y = sprite.y;
    }
  }

  public Sprite getSprite() {
    return sprite;
  }

  /** Moves the body and its sprite to (x, y). */
  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    if (sprite != null) {
      sprite.x = x;
      sprite.y = y;
    }
  }

  public void setX(int x) {
    setPosition(x, y);
  }

  public void setY(int y) {
    setPosition(x, y);
  }

  /** Moves the body and its sprite by d pixels horizontally. */
  public void moveX(int d) {
    setPosition(x + d, y);
  }

  /** Moves the body and its sprite by d pixels vertically. */
  public void moveY(int d) {
    setPosition(x, y + d);
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  /**
   * Plays action on this body's sprite with the graphics of template. The drawing is taken
   * from the template's map entry (SpriteData.sprites[dataIndex]), not from its current
   * spriteData, so passing the body's own sprite restores its own drawing after another
   * template's drawing was used.
   */
  public void setAction(Sprite template, int action, boolean loop) {
    // This falls back to the template's current drawing when it has no map entry or no map sprite
    // table is loaded.
    SpriteData data = template.spriteData;
    if (template.dataIndex >= 0 && SpriteData.sprites != null) {
      data = SpriteData.sprites[template.dataIndex];
    }
    setAction(template, data, action, loop);
  }

  /** Plays action on this body's sprite with the given drawing; a new drawing always restarts. */
  public void setAction(Sprite template, SpriteData data, int action, boolean loop) {
    if (sprite == null) {
      return;
    }
    // Comparing by reference means handing in the drawing the sprite already has keeps the running
    // animation in place.
    if (sprite.spriteData != data) {
      sprite.spriteData = data;
      // An action number no animation has, so setAction below starts from step 0.
      sprite.action = -1;
    }
    sprite.setAction(action, loop);
  }

  /** Shows the given step of the sprite's current animation. */
  public void setFrame(int step) {
    if (sprite == null) {
      return;
    }
    sprite.step = step;
    // frameAt translates an animation step into the frame to show, so step and frame stay in
    // agreement.
    sprite.frame = sprite.frameAt(step);
  }

  /**
   * Per-body overlay, drawn after Sprite.paintAll has drawn the sprites. The base body draws
   * nothing; subclasses override it.
   */
  public void draw(Graphics g, int camX, int camY) {
  }

  /** Adds s to the contacts unless it is already there. */
  public void addContact(Sprite s) {
    // The collision checks may report the same overlap every frame. This keeps one entry per
    // sprite.
    if (!contacts.contains(s)) {
      contacts.addElement(s);
    }
  }

  public void removeContact(Sprite s) {
    contacts.removeElement(s);
  }

  public void removeContactAt(int index) {
    contacts.removeElementAt(index);
  }

  /** True when s overlaps this body (it is in the contacts). */
  public boolean contains(Sprite s) {
    return contacts.contains(s);
  }

  /** Clears the per-map state; subclasses extend it and call super.reset(). */
  public void reset() {
    contacts.removeAllElements();
  }

  /** Drops the references before the body is discarded. */
  public void dispose() {
    contacts.removeAllElements();
    // Any later call that needs the sprite, such as setPosition, then leaves it untouched because
    // the sprite is null.
    sprite = null;
  }
}
