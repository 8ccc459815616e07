/*
 * Orders two byte-array records, with implementations returning the comparison as an int.
 */
package app.codec;

public interface ByteComparer {
	public int compare(byte[] rec1, byte[] rec2);
}
