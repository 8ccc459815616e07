/*
 * Describes one stored record: size, position, length, and its bytes, payload and sequence, which
 * may throw StoreException.
 */
package app.store;

public interface RecordInfo
{
	public abstract int getSize();
	public abstract int getPosition();
	public abstract byte[] getBytes() throws StoreException;
	public abstract int getLength();
	public abstract byte[] getPayload() throws StoreException;
	public abstract int getSequence() throws StoreException;
}
