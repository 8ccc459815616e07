package util;

/**
 * Little-endian integers in byte arrays, as the voice channel's packets carry them.
 */
public class ByteUtil {
	public static void putInt(byte[] b, int offset, int v) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
		b[offset + 2] = (byte) (v >> 16);
		b[offset + 3] = (byte) (v >> 24);
	}

	public static int getInt(byte[] b, int offset) {
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}

	public static void putShort(byte[] b, int offset, short v) {
		b[offset] = (byte) v;
		b[offset + 1] = (byte) (v >> 8);
	}

	/** The XOR of length bytes from offset, as the radio checks its packets. */
	public static byte checksum(byte[] b, int offset, int length) {
		int x = 0;
		for (int i = 0; i < length; i++) {
			x ^= b[offset + i];
		}
		return (byte) x;
	}
}
