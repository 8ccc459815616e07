/*
 * Callback that receives a Request handed back by its queue.
 */
package app.json;

public interface ResponseListener {
	void onComplete(Request request);
}
