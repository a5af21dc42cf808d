/*
 * Launches the MIDlet through MicroEmulator and checks its opening states in order: 6, then 34
 * after the left soft key, then the menu (0).
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class StartTest {
	static void waitFor(int state) {
		// Polls for up to 1000 × 10 ms.
		for (int i = 0; i < 1000 && SaveManager.state != state; i++)
			Emu.sleep(10);
		assertEquals(state, SaveManager.state);
	}

	@Test
	public void startsOnTheMusicQuestionThenLogoThenMenu() throws Exception {
		Emu.fresh();
		MIDletAccess m = MIDletBridge.getMIDletAccess(new Chanwu());
		m.startApp();
		try {
			waitFor(6);
			Emu.press(-6);
			waitFor(34);
			waitFor(0);
		} finally {
			m.destroyApp(true);
			Emu.sleep(200);
		}
	}
}
