/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as uppercase hex. Both directions turn a seed string into a 128-bit key through generateKey and
 * use an IV of block-size zero bytes. A hex string from encryptToHex therefore decrypts only with
 * the same seed and the same key derivation. Failures come back as null instead of as exceptions.
 */
package app.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Writes the high nibble, then the low nibble. The 0x0f mask drops sign-extended bits: byte
     * 0xA5 (-91) gives (-91 >> 4) & 0x0f = 10 and -91 & 0x0f = 5, written "A5".
     */
    private static void appendHexByte(StringBuffer buffer, byte value) {
        final String hex = "0123456789ABCDEF";
        buffer.append(hex.charAt((value >> 4) & 0x0f));
        buffer.append(hex.charAt(value & 0x0f));
    }

    /**
     * Returns null for any failure caught here, such as a null seed or value, an invalid hex
     * digit, or a wrong key or damaged ciphertext that makes padding removal fail.
     */
    public static String decryptHex(String seed, String value) {
        String result;
        try {
            byte[] key = generateKey(seed.getBytes());
            byte[] encrypted = hexToBytes(value);
            byte[] decrypted = decryptAes(key, encrypted);
            // Bytes become text with the platform default charset, so this matches
            // value.getBytes() in encryptToHex only when both run with the same default.
            result = new String(decrypted);
        } catch (Exception error) {
            result = null;
        }
        return result;
    }

    private static byte[] decryptAes(byte[] key, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Must match the IV in encryptAes, since CBC decryption of the first block depends on it.
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
        return cipher.doFinal(data);
    }

    public static String encryptToHex(String seed, String value) {
        byte[] encrypted = null;
        try {
            encrypted = encryptAes(generateKey(seed.getBytes()), value.getBytes());
        } catch (Exception e) {
            // On failure the trace is printed and null is returned below.
            e.printStackTrace();
        }
        if (encrypted != null) {
            return bytesToHex(encrypted);
        }
        return null;
    }

    private static byte[] encryptAes(byte[] key, byte[] data)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        return cipher.doFinal(data);
    }

    // Derives a 128-bit AES key from a SHA1PRNG seeded with the given bytes.
    private static byte[] generateKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(seed);
        keygen.init(128, random);
        return keygen.generateKey().getEncoded();
    }

    public static byte[] hexToBytes(String hex) {
        byte[] buf = new byte[hex.length() / 2];
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) Integer.valueOf(hex.substring(j, j + 2), 16).intValue();
            j += 2;
        }
        return buf;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }
}
