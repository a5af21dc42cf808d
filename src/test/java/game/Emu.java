package game;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator headless once per test run and starts the game's MIDlet and canvas in the test thread. */
public final class Emu {
	private static boolean booted;

	/** An empty MIDlet that keeps the emulator's device, Display and RMS set up. */
	public static final class Host extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}

	/** A fresh game with empty RMS, initialised as the frame thread would do it, but driven by the test. */
	public static synchronized GameView game() {
		if (!booted) {
			booted = true;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--quiet", Host.class.getName() });
		}
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		Chanwu m = new Chanwu();
		m.displayable = new GameView();
		m.displayable.init();
		return m.displayable;
	}

	/** Runs n frames. */
	public static void frames(GameView v, int n) {
		for (int i = 0; i < n; i++)
			v.frame();
	}
}
