package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnTheMusicQuestionThenLogoThenMenu() {
		GameView v = Emu.game();
		Emu.frames(v, 2);
		assertEquals(6, SaveManager.state);
		Emu.press(-6);
		Emu.frames(v, 2);
		assertEquals(34, SaveManager.state);
		Emu.frames(v, 120);
		assertEquals(0, SaveManager.state);
	}

	@Test
	public void levelOneLoadsIntoPlay() {
		Emu.play(1);
		assertEquals(1, SaveManager.state);
	}
}
