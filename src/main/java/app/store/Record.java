package app.store;

public class Record
{
	public Record()
	{
		setData(new byte[0]);
	}
	public Record(byte[] data)
	{
		setData(data);
	}
	public byte[] data;
	public int recordId;
	/** The record's number in its store, like recordId. */
	public int id;
    private boolean open = true;
    private int mode = 1;
    private boolean readOnly = false;
    private boolean dirty = false;
	public byte[] getData()
	{
		return(data);
	}
	public void setRecordId(int id)
	{
		recordId = id;
	}
	/**
	 * Null is rejected, and the array is copied so later changes by the caller do not reach the
	 * record.
	 */
	public void setData(byte[] value)
	{
		checkOpen();
		if (value == null) throw new NullPointerException();
		data = value.clone();
	}
	public void setReadOnly(boolean value)
	{
		checkOpen();
		readOnly = value;
	}
	public void setMode(int value)
	{
		checkOpen();
		checkMode(value);
		mode = value;
	}
	@Override
	public String toString()
	{
		// Bytes are decoded with the platform default charset.
		return new String(data);
	}
	/**
	 * Valid modes are 0 to 2; the default is 1.
	 */
	public static void checkMode(int m)
	{
		if (m < 0 || m > 2)
			throw new IllegalArgumentException();
	}
    /**
     * Every setter except setDirty and setRecordId fails once the record is not open.
     */
    protected void checkOpen()
    {
		if (!open)
		{
			throw new IllegalStateException();
		}
    }
    public int getMode()
    {
    	return mode;
    }
    public boolean isDirty()
    {
    	return dirty;
    }
    public boolean isReadOnly()
    {
    	return readOnly;
    }
    protected void setDirty(boolean d)
    {
    	dirty = d;
    }
	/**
	 * The key a store files this record under.
	 */
	public int getKey()
	{
		return recordId;
	}
	/**
	 * Takes the stored bytes and record number of a record read from a store.
	 */
	public void load(Record source)
	{
		recordId = source.recordId;
		id = source.id;
		data = source.data;
	}
	/**
	 * The bytes a store keeps for this record.
	 */
	public byte[] toBytes()
	{
		return data;
	}
}
