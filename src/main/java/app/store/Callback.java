/*
 * Receives a store operation's outcome: a ready record with its key, a record holder, or an error.
 */
package app.store;

public interface Callback
{
	void onRecordReady(String key, Record data);
	void onHandle(RecordHolder holder);
	void onError(Throwable err);
}
