/*
 * Drives the SMS activation flow through the emulator: a fresh game is stepped to the menu, the
 * purchase page (state 32) is answered, and the result is read from SaveManager's static fields
 * and GameScene's private phase. The default sms connection refuses every send, so one test
 * registers Paid for "sms" instead.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class PurchaseTest {
	/** A paying carrier for this test only: every third try goes through. */
	static final class Paid extends ConnectorAdapter {
		int tries;

		public Connection open(String name, int mode, boolean timeouts) throws IOException {
			// Pre-increment makes tries 1 and 2 fail and 3 succeed, then 4 and 5 fail and 6
			// succeed, so two payments take six opens.
			if (++tries % 3 != 0)
				throw new IOException("busy");
			return new org.microemu.cldc.sms.Connection() {
				public void send(javax.wireless.messaging.Message m) {
				}
			};
		}
	}

	static int phase() throws Exception {
		Field f = GameScene.class.getDeclaredField("phase");
		f.setAccessible(true);
		// The field is static, so no instance is passed.
		return f.getInt(null);
	}

	/** Music question answered, logo over: the main menu (state 0) on "new game". */
	static void toMenu(GameView v) {
		Emu.frames(v, 2);
		Emu.press(-6);
		Emu.frames(v, 130);
		assertEquals(0, SaveManager.state);
	}

	static void until(GameView v, int state) {
		Emu.until(v, state, 200);
	}

	/** From a fresh profile: FIRE on the menu's "new game" (row 0), then yes on the SMS page. */
	static GameView askActivation() {
		GameView v = Emu.game();
		toMenu(v);
		Emu.press(-5);
		until(v, 32);
		Emu.press(-6);
		Emu.frames(v, 2);
		return v;
	}

	/** Back on the menu with no key held, for the next test. */
	@After
	public void backToMenu() {
		SaveManager.changeState((byte) 0);
		Chanwu.instance.displayable.frame();
	}

	@Test
	public void levelListCapsAndAsksWhileUnpaid() throws Exception {
		GameView v = Emu.game();
		SaveManager.maxLevel = 5;
		SaveManager.continues = 1;
		SaveManager.saveRecords(false);
		toMenu(v);
		Emu.press(-2);
		Emu.frames(v, 5);
		Emu.press(-5);
		until(v, 19);
		// The saved maxLevel of 5 comes back as 2 because only one activation is recorded.
		assertEquals(2, SaveManager.maxLevel);
		Emu.press(-5);
		until(v, 32);
	}

	@Test
	public void unpaidActivationStaysRefused() throws Exception {
		GameView v = askActivation();
		Display d = Display.getDisplay(Chanwu.instance);
		// Polls up to 500 × 10 ms for the refusal Alert, which appears on another thread.
		for (int i = 0; i < 500 && !(d.getCurrent() instanceof Alert); i++)
			Thread.sleep(10);
		assertTrue(d.getCurrent() instanceof Alert);
		assertEquals(2, phase());
		assertEquals(0, SaveManager.continues);
		// Hands the screen back to the game so that later key presses reach it.
		d.setCurrent(v);
		Thread.sleep(100);
		Emu.press(-5);
		Emu.frames(v, 100);
		assertEquals(32, SaveManager.state);
		Emu.press(-7);
		until(v, 0);
	}

	@Test
	public void paidActivationStartsTheGame() throws Exception {
		Paid paid = new Paid();
		ImplFactory.registerGCF("sms", paid);
		try {
			GameView v = askActivation();
			for (int i = 0; i < 500 && SaveManager.continues < 2; i++)
				Thread.sleep(10);
			assertEquals(2, SaveManager.continues);
			// Two successful sends cost six opens under Paid's every-third rule.
			assertEquals(6, paid.tries);
			Emu.press(-5);
			until(v, 8);
			Emu.frames(v, 70);
			assertEquals(22, SaveManager.state);
		} finally {
			// Unregistering in finally means later tests get the refusing connection again.
			ImplFactory.unregistedGCF("sms", paid);
		}
	}
}
