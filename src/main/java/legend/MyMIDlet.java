package legend;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The start. instance is set in the constructor, before GameCanvas is first touched: GameCanvas
 * builds its Keys from it while the class initializes.
 */
public class MyMIDlet extends MIDlet {
	public static MyMIDlet instance;
	private GameCanvas canvas;

	public MyMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again on every resume, and the canvas is made only once.
		if (canvas == null)
			canvas = new GameCanvas();
		// setCurrent runs on every start, so a resume shows the same canvas again.
		Display.getDisplay(this).setCurrent(canvas);
	}

	// hideNotify pauses the game.
	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {}

	/**
	 * Ends the MIDlet. The game thread calls it after its loop ends.
	 */
	public static void quit() {
		// destroyApp does nothing here; notifyDestroyed is what ends the MIDlet.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
