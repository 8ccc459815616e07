/*
 * A closeable store of records addressed by string keys: add, look up, test for, remove, list
 * names and clear records, and set string properties. All but close and setProperty may throw
 * StoreException.
 */
package app.store;

import java.util.Enumeration;

public interface RecordStore extends AutoCloseable
{
	public abstract void addRecord(String data, RecordInfo ri) throws StoreException;
	@Override
	public abstract void close();
	public abstract void setProperty(String key, String value);
	public abstract boolean hasRecord(String handle) throws StoreException;
	public abstract void clear() throws StoreException;
	public abstract RecordInfo getRecord(String key) throws StoreException;
	public abstract Enumeration getRecordNames() throws StoreException;
	public abstract void remove(String key) throws StoreException;
}
