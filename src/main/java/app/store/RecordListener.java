/*
 * Receives each record together with the string key it is found under.
 */
package app.store;

public interface RecordListener
{
	void onRecord(String key, Record record);
}
