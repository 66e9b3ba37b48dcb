/**
 * A mutable integer point (x, y). The canvas keeps a few as scratch points for box tests and
 * reuses them through set() instead of allocating new ones.
 */
public final class Meter {

  /** Horizontal coordinate. */
  public int x;
  /** Vertical coordinate. */
  public int y;

  public Meter(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Moves this point to (x, y) and returns it, so a call can be passed on directly. */
  public Meter set(int x, int y) {
    this.x = x;
    this.y = y;
    return this;
  }

  /** True when both coordinates equal the other point's; for two box corners: a zero-size box. */
  public boolean sameAs(Meter other) {
    // other must not be null: the field reads would throw NullPointerException.
    return x == other.x && y == other.y;
  }
}
