/*
 * Converts bytes to and from a Base64-style text that uses a custom alphabet of 65 characters, and
 * adds or strips a 4-byte XOR key in front of binary data. encode and encodeBytes pack each 3
 * input bytes into 4 six-bit alphabet indexes, with the last alphabet entry marking padding, and
 * decode reverses that through DECODE_TABLE. xorEncrypt draws a random key, XORs the data with it
 * and puts the key in front; xorDecrypt reads the key back from the first 4 bytes. The two pair up
 * as encrypt-then-encode and decode-then-decrypt.
 */
package app.util;

import app.GameEngine;
import java.util.Random;

public class Base64Codec
{
    /**
     * Entries 0 to 63 are the six-bit digits; entry 64 is the padding character that encodeBytes
     * writes and decode tests for.
     */
    private static final char[] ALPHABET = { 'A', '5', 'R', 'C', 'U', '6', 'V', 'I', 'a', 't', 'T', 's', '-', 'f', 'o', 'p', 'Q', 'w', 'Y', '3', 'X', '*', 'E', 'G', 'M', 'r', 'n', 'W', 'd', 'l', '7', 'j', '4', 'O', 'S', '9', 'h', 'm', 'v', 'e', 'x', 'L', '8', 'Z', '0', 'D', 'q', 'B', 'k', 'u', 'N', 'F', '1', 'P', 'g', 'i', 'b', '2', '_', 'H', 'c', 'K', 'z', 'y', 'J' };
    /**
     * Indexed by the low 8 bits of each input character in decode; the looked-up values are
     * combined as six-bit digits.
     */
    private static final byte[] DECODE_TABLE = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 21, -1, -1, 12, -1, -1,
            44, 52, 57, 19, 32, 1, 5, 30, 42, 35, -1, -1, -1, -1, -1, -1, -1, 0, 47, 3, 45, 22, 51, 23, 59, 7, 64, 61,
            41, 24, 50, 33, 53, 16, 2, 34, 10, 4, 6, 27, 20, 18, 43, -1, -1, -1, -1, 58, -1, 8, 56, 60, 28, 39, 13, 54,
            36, 55, 31, 48, 29, 37, 26, 14, 15, 46, 25, 11, 9, 49, 38, 17, 40, 63, 62, -1, -1, -1, -1, -1 };

    /**
     * Four characters yield three bytes, less one or two when padding shows in the last group. Any
     * exception, such as a string shorter than 2 characters, is logged and ends decoding, so the
     * result is either null or a partly filled array.
     */
    public static byte[] decode(final String s) {
        byte[] bytes = null;
        try {
            // Example: an 8-character string whose seventh character is the pad gives 8 / 4 * 3 =
            // 6, then 6 - 2 = 4 bytes; characters past a multiple of 4 are ignored.
            int length = s.length() / 4 * 3;
            if (s.charAt(s.length() - 2) == Base64Codec.ALPHABET[64]) {
                length -= 2;
            }
            else if (s.charAt(s.length() - 1) == Base64Codec.ALPHABET[64]) {
                --length;
            }
            bytes = new byte[length];
            for (int i = 0; i < s.length() / 4; ++i) {
                // Each character's digit fills 6 bits of a 24-bit group, with the first character
                // highest.
                final int quad = (Base64Codec.DECODE_TABLE[s.charAt(i * 4) & '\u00ff'] << 18 | Base64Codec.DECODE_TABLE[s.charAt(i * 4 + 1) & '\u00ff'] << 12 | Base64Codec.DECODE_TABLE[s.charAt(i * 4 + 2) & '\u00ff'] << 6 | Base64Codec.DECODE_TABLE[s.charAt(i * 4 + 3) & '\u00ff']);
                // A pad in third position means the group holds one byte and its fourth character
                // is not used; a pad in fourth position means two bytes.
                if (s.charAt(i * 4 + 2) == Base64Codec.ALPHABET[64]) {
                    bytes[i * 3] = (byte)(quad >> 16 & 0xFF);
                }
                else if (s.charAt(i * 4 + 3) == Base64Codec.ALPHABET[64]) {
                    bytes[i * 3] = (byte)(quad >> 16 & 0xFF);
                    bytes[i * 3 + 1] = (byte)(quad >> 8 & 0xFF);
                }
                else {
                    bytes[i * 3] = (byte)(quad >> 16 & 0xFF);
                    bytes[i * 3 + 1] = (byte)(quad >> 8 & 0xFF);
                    bytes[i * 3 + 2] = (byte)(quad & 0xFF);
                }
            }
        }
        catch (Exception exception) {
            GameEngine.logException(exception);
        }
        return bytes;
    }

    /**
     * Expects at least 4 bytes, or the copies throw; key byte i % 4 is XORed with payload byte i,
     * which undoes xorEncrypt.
     */
    public static byte[] xorDecrypt(final byte[] data) {
        final byte[] key = new byte[4];
        System.arraycopy(data, 0, key, 0, 4);
        final int length = data.length - 4;
        final byte[] bytes = new byte[length];
        System.arraycopy(data, 4, bytes, 0, length);
        for (int i = 0; i < length; ++i) {
            final byte[] target = bytes;
            final int index = i;
            target[index] ^= key[i % 4];
        }
        return bytes;
    }

    public static String encode(final byte[] data) {
        return encodeBytes(data, 0, data.length);
    }

    /**
     * Each 3 bytes become 4 characters. A two-byte tail gives 3 digits and the pad. A one-byte
     * tail gives 2 digits, the pad and a fourth character taken from the clock, which decode never
     * reads because the pad sits in third position.
     */
    public static String encodeBytes(final byte[] data, final int offset, final int length) {
        final StringBuffer sb = new StringBuffer(data.length * 4 / 3 + 1);
        // Example: bytes 0x4D, 0x61, 0x6E give indexes 19, 22, 5 and 46, from 0x4D >> 2, (0x4D &
        // 3) << 4 | 0x61 >> 4, (0x61 & 0xF) << 2 | 0x6E >> 6 and 0x6E & 0x3F.
        for (int i = offset; i < offset + length; ++i) {
            final int first = data[i] & 0xFF;
            if (i + 1 == offset + length) {
                sb.append(Base64Codec.ALPHABET[first >> 2]);
                sb.append(Base64Codec.ALPHABET[(first & 0x3) << 4]);
                sb.append(Base64Codec.ALPHABET[64]);
                sb.append(Base64Codec.ALPHABET[(int)(System.currentTimeMillis() % Base64Codec.ALPHABET.length)]);
                break;
            }
            final int second = data[++i] & 0xFF;
            if (i + 1 == offset + length) {
                sb.append(Base64Codec.ALPHABET[first >> 2]);
                sb.append(Base64Codec.ALPHABET[(first & 0x3) << 4 | (second & 0xF0) >> 4]);
                sb.append(Base64Codec.ALPHABET[(second & 0xF) << 2]);
                sb.append(Base64Codec.ALPHABET[64]);
                break;
            }
            final int third = data[++i] & 0xFF;
            sb.append(Base64Codec.ALPHABET[first >> 2]);
            sb.append(Base64Codec.ALPHABET[(first & 0x3) << 4 | (second & 0xF0) >> 4]);
            sb.append(Base64Codec.ALPHABET[(second & 0xF) << 2 | (third & 0xC0) >> 6]);
            sb.append(Base64Codec.ALPHABET[third & 0x3F]);
        }
        return sb.toString();
    }
    
    
    /**
     * Changes the caller's array in place, then returns a new array of the 4 key bytes followed by
     * the XORed data. The key comes from a Random seeded with the current millisecond, so calls in
     * the same millisecond get the same key.
     */
    public static byte[] xorEncrypt(final byte[] data) {
        final Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        final byte[] key = new byte[4];
        for (int i = 0; i < 4; ++i) {
            key[i] = (byte)random.nextInt(256);
        }
        for (int j = 0; j < data.length; ++j) {
            final int index = j;
            data[index] ^= key[j % 4];
        }
        final byte[] bytes = new byte[data.length + 4];
        System.arraycopy(key, 0, bytes, 0, 4);
        System.arraycopy(data, 0, bytes, 4, data.length);
        return bytes;
    }

}
