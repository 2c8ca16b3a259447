package unnamed;

import legend.MyMIDlet;

/**
 * Stand-in for the game-hall link: the address the title menu hands to platformRequest. It is a
 * setting, Game-Hall-URL, read from the MIDlet's JAD or manifest, else from the system property of
 * the same name. Unset, it points at this machine.
 */
final class Links {
	static String gameHallUrl() {
		String url = MyMIDlet.instance.getAppProperty("Game-Hall-URL");
		if (url == null)
			url = System.getProperty("Game-Hall-URL");
		if (url == null)
			url = "http://localhost/";
		return url;
	}
}
