package app.filebrowser;

import app.map.AudioPlayer;

/**
 * Gives the app's sound player.
 */
public class HandlerFactory {
	public static StreamHandler createHandler() {
		return new AudioPlayer();
	}
}
