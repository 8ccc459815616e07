package app.presence;

import app.events.BroadcastListener;

/**
 * Receives presence changes from UserTracker.
 */
public interface UserListener extends BroadcastListener {
	
	/**
	 * UserTracker passes 1 when an id is added and 0 when it is cleared.
	 */
	public void onUserChanged(int user, int status);

}
