import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's tracks, one MMAPI player each in load order. A track that cannot be opened or played
 * leaves the game silent.
 */
public final class Sound {
	// content type and file extension of each load type
	private static final String[] TYPES = {"audio/x-wav"};
	private static final String[] EXTENSIONS = {".wav"};
	private static Player[] players = new Player[0];
	private static int count;
	private static boolean enabled;

	public static void allocate(int size) {
		players = new Player[size];
		count = 0;
	}

	public static void load(String name, int type, int loopCount) {
		try {
			Player player = Manager.createPlayer(Sound.class.getResourceAsStream(name + EXTENSIONS[type]), TYPES[type]);
			player.realize();
			player.setLoopCount(loopCount);
			players[count] = player;
		} catch(Exception e) {
		}
		// count advances even when a track fails to open, so track numbers stay in load order and
		// the failed slot stays null.
		count++;
	}

	public static void play(byte track) {
		// Every player stops first, so at most one track plays, and a disabled or missing track
		// still silences the last one.
		stop();
		// Tracks past the allocated size, or that failed to load, are skipped.
		if(enabled && track < players.length && players[track] != null) {
			try {
				players[track].setMediaTime(0);
				players[track].start();
			} catch(Exception e) {
			}
		}
	}

	public static void stop() {
		for(int i = 0; i < players.length; i++) {
			if(players[i] != null) {
				try {
					players[i].stop();
				} catch(Exception e) {
				}
			}
		}
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}
}
