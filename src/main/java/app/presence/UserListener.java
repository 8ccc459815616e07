/*
 * Callback that UserTracker uses to report a user going online (status 1) or being cleared (status
 * 0).
 */
package app.presence;

import app.observer.Observer;

public interface UserListener extends Observer {
	
	public void onUserChanged(int user, int status);

}
