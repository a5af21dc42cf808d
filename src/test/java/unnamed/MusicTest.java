/*
 * Checks that answering the music question with the right soft key leaves no player but keeps
 * "main.mid" as the current track, and that the menu row three steps down starts it again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import game.Emu;
import game.GameView;
import game.SaveManager;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
	@Test
	public void offStopsAndOnRestartsTheCurrentTrack() {
		GameView v = Emu.game();
		Emu.frames(v, 2);
		assertNotNull(Music.player);
		Emu.press(-7);
		Emu.frames(v, 130);
		assertEquals(0, SaveManager.state);
		assertNull(Music.player);
		assertEquals("main.mid", Music.currentTrack());
		for (int i = 0; i < 3; i++) {
			Emu.press(-2);
			Emu.frames(v, 4);
		}
		Emu.press(-5);
		Emu.frames(v, 2);
		assertEquals(Player.STARTED, Music.player.getState());
		assertEquals("main.mid", Music.currentTrack());
	}
}
