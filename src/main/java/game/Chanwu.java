/*
 * Entry point: the first startApp builds the canvas and starts its frame thread, and later calls
 * only show it again. destroyApp ends that loop by clearing its running flag.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the canvas once and hands it the game thread. */
public class Chanwu extends MIDlet {
	public static Chanwu instance;
	public GameView displayable;

	public Chanwu() {
		instance = this;
	}

	protected void startApp() {
		if (displayable == null) {
			displayable = new GameView();
			new Thread(displayable).start();
		}
		Display.getDisplay(this).setCurrent(displayable);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (displayable != null)
			displayable.running = false;
	}

	public static void quitApp() {
		// Stops the frame loop first, then tells the platform the MIDlet has ended.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
