/*
 * A Callback that also receives a success flag and a status message.
 */
package app.store;

public interface ProgressCallback extends Callback
{
	void onStatus(boolean success, String message);
}
