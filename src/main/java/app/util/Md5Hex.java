/*
 * Hashes a string or byte array with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters, two per byte. All calls share one MessageDigest created in the static block.
 */
package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hex {
    protected static MessageDigest md5Digest = null;
    protected static char[] HEX_DIGITS;

    private static void appendHexByte(byte by, StringBuffer sb) {
        // The high nibble comes first, so byte 0x3c appends '3' and then 'c'.
        int upper = (by & 240) >> 4;
        int lower = by & 15;
        sb.append(HEX_DIGITS[upper]);
        sb.append(HEX_DIGITS[lower]);
    }

    private static String toHex(byte[] in) {
        return toHexRange(in, 0, in.length);
    }

    private static String toHexRange(byte[] in, int start, int length) {
        StringBuffer sb = new StringBuffer(length * 2);

        for (int i = start; i < start + length; ++i) {
            appendHexByte(in[i], sb);
        }

        return sb.toString();
    }

    public static String md5String(String s) {
        // getBytes uses the platform's default charset, so non-ASCII text can hash differently on
        // different platforms.
        byte[] md5Bytes = s.getBytes();
        return md5Bytes(md5Bytes);
    }

    public static String md5Bytes(byte[] md5Bytes) {
        if (md5Bytes == null) {
            // A null array yields a fixed string of zeros with the same length as a real digest,
            // without touching the digest object.
            return "00000000000000000000000000000000";
        } else {
            md5Digest.update(md5Bytes);
            // digest() finishes the hash and resets the shared object for the next call; calls
            // made at the same time would feed the same object.
            byte[] bytes = md5Digest.digest();
            return toHex(bytes);
        }
    }

    static {
        try {
            // If MD5 is unavailable, md5Digest stays null.
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }
}
