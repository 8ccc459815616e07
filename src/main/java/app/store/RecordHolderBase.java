/*
 * Keeps the task's record in the inherited state object: saveRecord stores it there and getRecord
 * reads it back.
 */
package app.store;

public class RecordHolderBase extends BaseTask implements RecordHolder
{
	public RecordHolderBase()
	{
		super();
	}
	public RecordHolderBase(String name)
	{
		super(name);
	}
	@Override
	public Record getRecord()
	{
		return state.getRecord();
	}
	protected void saveRecord(Record record)
	{
		state.setRecord(record);
	}
}
