import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMidlet extends MIDlet {
  public static Display display;
  public static MainMidlet instance; // singleton

  public MainMidlet() {
    instance = this;

    // create the GameCanvas
    GameCanvas.displayCanvas = new GameCanvas();

    // show the game canvas on this MIDlet's display
    display = Display.getDisplay(this);
    // Done in the constructor, so the canvas is current before startApp, which does nothing.
    display.setCurrent(GameCanvas.displayCanvas);
  }

  protected final void startApp() throws MIDletStateChangeException {}

  /**
   * The platform calls this when the MIDlet leaves the active state; state 105 is set before
   * notifyPaused so the game is already paused when startApp later resumes it.
   */
  protected final void pauseApp() {
    // switch the game to its paused state
    GameCanvas.setState(105);
    this.notifyPaused();
  }

  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    this.notifyDestroyed();
  }
}
