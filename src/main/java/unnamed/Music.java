package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Background music: one looping MIDI track from the jar, switched on and off by the menus. */
public final class Music {
	static Player player;
	private static String track = "";
	private static boolean on = true;

	public static void play(String name) {
		track = name;
		stop();
		if (!on)
			return;
		try {
			player = Manager.createPlayer(Music.class.getResourceAsStream("/" + name), "audio/midi");
			if (player != null) {
				player.setLoopCount(-1);
				player.start();
			}
		} catch (Exception e) {
			player = null;
		}
	}

	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public static void toggle() {
		on = !on;
		if (on)
			play(track);
		else
			stop();
	}

	public static String currentTrack() {
		return track;
	}
}
