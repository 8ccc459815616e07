/*
 * Accepts or rejects a single byte-array record, returning true to accept it.
 */
package app.codec;

public interface Validator {
	public boolean validate(byte[] record);
}
