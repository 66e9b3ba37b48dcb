import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application's entry point: creates the game canvas once, shows it and starts its thread.
 */
public final class Midlet extends MIDlet {

  /** The running MIDlet; the canvas's main loop destroys it when the game ends. */
  public static Midlet instance;

  private GameCanvas canvas;

  public Midlet() {
    // Set here so instance exists before startApp runs; another MIDlet object would replace it.
    instance = this;
  }

  /**
   * Called on the first start and again after a pause; only the first call creates the game, a
   * later one resumes it as when the canvas is shown again.
   */
  protected void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      // The canvas runs its own loop on this thread; only the first start creates it.
      new Thread(canvas).start();
    } else {
      canvas.showNotify();
    }
  }

  /** The phone pauses the game (a call, a minimised window): it holds as when it is hidden. */
  protected void pauseApp() {
    // Relies on startApp having created canvas first.
    canvas.hideNotify();
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  /**
   * Called by the sail prompt's Yes. The game goes on (the wipe takes the ship across), so
   * nothing is ended here.
   */
  public static void quit() {
  }
}
