package core;

/**
 * Told about a media player's playback; a player takes one through setListener.
 */
public interface PlayerListener {
}
