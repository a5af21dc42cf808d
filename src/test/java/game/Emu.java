package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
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

	/** Boots the emulator once, then wipes the records as on a first launch. */
	public static synchronized void fresh() {
		if (!booted) {
			booted = true;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--quiet", Host.class.getName() });
		}
		SaveManager.resetAll();
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
	}

	/** A fresh game with empty RMS, initialised as the frame thread would do it, but driven by the test. */
	public static GameView game() {
		fresh();
		Chanwu m = new Chanwu();
		m.displayable = new GameView();
		m.displayable.init();
		Display.getDisplay(m).setCurrent(m.displayable);
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int i = 0; i < 200 && da.getCurrent() != m.displayable; i++)
			sleep(10);
		return m.displayable;
	}

	/** A fresh game with level n loaded and in play (state 1), its briefing dismissed. */
	public static GameView play(int n) {
		GameView v = game();
		SaveManager.level = n;
		SaveManager.changeState((byte) 8);
		for (int i = 0; i < 400 && SaveManager.state != 1; i++) {
			if (SaveManager.state == 22)
				GameScene.instance.finished = true;
			v.frame();
		}
		return v;
	}

	/** Presses and releases a key as the phone's keypad does; the next frame sees it. */
	public static void press(int code) {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		da.keyReleased(code);
		drain();
	}

	/** Key events are queued on the emulator's event thread: waits until it has handed them on. */
	public static void drain() {
		final boolean[] done = new boolean[1];
		Display.getDisplay(Chanwu.instance).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		for (int i = 0; i < 500 && !done[0]; i++)
			sleep(2);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Runs frames until the game shows the state, at most n of them, and asserts it does. */
	public static void until(GameView v, int state, int n) {
		for (int i = 0; i < n && SaveManager.state != state; i++)
			v.frame();
		assertEquals(state, SaveManager.state);
	}

	/** Runs n frames. */
	public static void frames(GameView v, int n) {
		for (int i = 0; i < n; i++)
			v.frame();
	}
}
