/*
 * Callbacks for a screen's show, start, pause, stop and close events.
 */
package app.ui3;

public interface ScreenListener
{
	void onShow();
	
	void onStart();
	
	void onPause();
	
	void onStop();
	
	void onClose();
}
