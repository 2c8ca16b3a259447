package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI track at a time, /res/sound/<n>.mid. Track 3 is the title,
 * 4 the map, 5 the battle and 9 the ending. Without a sound device or a track the game stays
 * silent and goes on.
 */
final class Sound {
	/**
	 * 0 to 100. The sound prompt sets 60 or 0, and the sliders step it by 10.
	 */
	static int volume;
	/**
	 * Music on. While it is off, play only remembers the track.
	 */
	static boolean enabled;
	/**
	 * Never null, because callers set the level right after play. Without a player it is a
	 * control that does nothing.
	 */
	static VolumeControl volumeControl;
	private static final VolumeControl silent = new VolumeControl() {
		public void setMute(boolean mute) {}

		public boolean isMuted() {
			return false;
		}

		// The requested level is returned unchanged, since nothing plays.
		public int setLevel(int level) {
			return level;
		}

		public int getLevel() {
			return volume;
		}
	};
	private static Player player;
	private static int track = -1;

	static {
		volumeControl = silent;
	}

	/**
	 * Starts track n, looped. -1 restarts the remembered track.
	 */
	static void play(int n) {
		if (n != -1)
			track = n;
		// Stops any old player first, so at most one track plays, and turning music off still
		// silences it.
		stop();
		// The track is remembered even while off, so a later play(-1) starts it.
		if (!enabled || track < 0)
			return;
		try {
			InputStream is = "".getClass().getResourceAsStream("/res/sound/" + track + ".mid");
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
			// -1 loops without end.
			player.setLoopCount(-1);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			// A player without a volume control keeps the silent control that stop put in, so
			// changeVolume still has a target.
			if (control != null) {
				volumeControl = control;
				control.setLevel(volume);
			}
			player.start();
		} catch (Throwable e) {
			// Any failure ends in silence, with player null and the silent control.
			stop();
		}
	}

	/**
	 * Each main state has its own track, numbered as the state (the resume from pause passes its
	 * state to play as well).
	 */
	static void playForState(int state) {
		play(state);
	}

	static void stop() {
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
		} catch (Throwable e) {
		}
		player = null;
		volumeControl = silent;
	}

	static void changeVolume(int delta) {
		volume += delta;
		// Clamped to 0..100. For example, 95 + 10 gives 100.
		if (volume < 0)
			volume = 0;
		if (volume > 100)
			volume = 100;
		volumeControl.setLevel(volume);
	}
}
