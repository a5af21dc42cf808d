package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreensTest {
	/** Runs frames until the game shows the state, then paints it a while: it stays and nothing throws. */
	static void shows(GameView v, int state) {
		Emu.until(v, state, 200);
		for (int i = 0; i < 20; i++) {
			assertEquals(state, SaveManager.state);
			v.frame();
		}
	}

	@Test
	public void everyScreenIsEnteredAndPainted() {
		GameView v = Emu.game();
		SaveManager.changeState((byte) 0); // as the logo ends
		shows(v, 0);
		SaveManager.exitState((byte) 19, 0); // menu row 18: level list
		shows(v, 19);
		v.keyPressed(-7); // right soft: back
		shows(v, 0);
		SaveManager.changeState((byte) 23); // menu row 72: help
		shows(v, 23);
		v.keyPressed(-7);
		shows(v, 0);
		SaveManager.changeState((byte) 33); // menu row 90: about
		shows(v, 33);
		v.keyPressed(-7);
		shows(v, 0);
		Emu.press(-5); // menu row 0, not activated: the purchase page
		shows(v, 32);
		SaveManager.exitState((byte) 16, 0); // menu row 0, activated: the story
		shows(v, 16);
		SaveManager.level = 1;
		SaveManager.exitState((byte) 18, 0); // the story's end: chapter 1
		shows(v, 18);

		v = Emu.play(2); // level 1 leaves play for its opening scene at once
		for (int i = 0; i < 10; i++) {
			Emu.press(-5); // its opening words
			Emu.frames(v, 3);
		}
		shows(v, 1);
		v.keyPressed(35); // #: radar
		shows(v, 5);
		v.keyPressed(35);
		shows(v, 1);
		v.keyPressed(-6); // left soft: in-game menu
		shows(v, 21);
		SaveTest.pick(v, 3); // briefing
		shows(v, 22);
		v.keyPressed(-7);
		shows(v, 1);
		SaveManager.changeState((byte) 20); // mission complete, then the battle report
		shows(v, 4);
		SaveManager.level = 15;
		Emu.press(-5); // after the last level: the ending
		shows(v, 3);
	}
}
