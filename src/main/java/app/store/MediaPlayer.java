/*
 * Controls playback: set a listener, seek to a position, start and stop.
 */
package app.store;

import core.PlayerListener;

public interface MediaPlayer
{
	public abstract void setListener(PlayerListener listener);
	
	public void seek(long position);
	public abstract void start();
	public void stop();
}
