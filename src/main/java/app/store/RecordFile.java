package app.store;

import app.codec.Decoder;
import app.codec.RecordStore;

import java.util.Vector;

/**
 * A list of records of one kind kept in the record store of the given name, in the order written.
 */
public class RecordFile
{
	private final String name;

	public RecordFile(String name)
	{
		this.name = name;
	}

	public static void delete(String name)
	{
		RecordStore.delete(name);
	}

	/**
	 * Reads every record into a new instance of type, which must have a public no-argument
	 * constructor.
	 */
	public Vector readAll(Class type) throws Exception
	{
		Vector items = new Vector();
		RecordStore store = RecordStore.open(name, true);
		try
		{
			Decoder ids = store.enumerateRecords(null, null, false);
			while (ids.isClosed())
			{
				int n = ids.count();
				Record raw = new Record();
				raw.recordId = n;
				raw.id = n;
				raw.data = store.getRecord(n);
				Record item = (Record) type.getDeclaredConstructor().newInstance();
				item.load(raw);
				items.addElement(item);
			}
		}
		finally
		{
			store.close();
		}
		return items;
	}

	/**
	 * Appends a new record and gives it its record number; a record that has one (read from or
	 * written to the store before) is written over in place.
	 */
	public boolean write(Record record)
	{
		try
		{
			byte[] bytes = record.toBytes();
			RecordStore store = RecordStore.open(name, true);
			try
			{
				if (record.recordId > 0)
				{
					store.setRecord(record.recordId, bytes, 0, bytes.length);
					return true;
				}
				int n = store.addRecord(bytes, 0, bytes.length);
				record.recordId = n;
				record.id = n;
			}
			finally
			{
				store.close();
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
