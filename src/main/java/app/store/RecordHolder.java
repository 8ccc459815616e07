/*
 * A task whose outcome includes a Record, returned by getRecord.
 */
package app.store;

public interface RecordHolder extends Task
{
	public Record getRecord();
}
