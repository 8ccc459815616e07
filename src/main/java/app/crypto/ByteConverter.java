package app.crypto;

public class ByteConverter {
    public static byte[] intToBytes(int value) {
        byte[] buffer = new byte[4];
        buffer[3] = (byte) (value % 256);
        int value2 = value >> 8;
        buffer[2] = (byte) (value2 % 256);
        int value3 = value2 >> 8;
        buffer[1] = (byte) (value3 % 256);
        buffer[0] = (byte) ((value3 >> 8) % 256);
        return buffer;
    }
}
