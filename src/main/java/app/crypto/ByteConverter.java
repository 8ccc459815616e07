/*
 * Splits an int into four big-endian bytes, e.g. 258 into {0, 0, 1, 2}; negatives keep their
 * two's-complement bits.
 */
package app.crypto;

public class ByteConverter {
    public static byte[] intToBytes(int value) {
        byte[] buffer = new byte[4];
        buffer[3] = (byte) (value % 256);
        int shifted8 = value >> 8;
        buffer[2] = (byte) (shifted8 % 256);
        int shifted16 = shifted8 >> 8;
        buffer[1] = (byte) (shifted16 % 256);
        buffer[0] = (byte) ((shifted16 >> 8) % 256);
        return buffer;
    }
}
