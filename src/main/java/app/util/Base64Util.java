package app.util;

/**
 * The name its callers use for {@link Base64Codec}; it hands every call on to that class.
 */
public class Base64Util
{
	public static byte[] decode(String s) {
		return Base64Codec.decode(s);
	}

	public static String encode(byte[] data) {
		return Base64Codec.encode(data);
	}

	public static String encode(byte[] data, int offset, int length) {
		return Base64Codec.encodeBytes(data, offset, length);
	}
}
