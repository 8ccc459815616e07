/*
 * Declares a single contract for objects that can turn themselves into bytes.
 */
package geo.feature;

public interface BinaryEncodable {
	byte[] toBytes();
}
