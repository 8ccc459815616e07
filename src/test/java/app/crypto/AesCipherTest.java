/*
 * Checks AesCipher's hex conversion both ways and that text encrypted under a seed decrypts to
 * itself under the same seed.
 */
package app.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class AesCipherTest {

    @Test
    public void hexIsUppercaseTwoDigitsAByte() {
        byte[] bytes = {0, 15, (byte) 0xA5, (byte) 0xFF};
        assertEquals("000FA5FF", AesCipher.bytesToHex(bytes));
        // Lowercase hex parses to the same bytes.
        assertArrayEquals(bytes, AesCipher.hexToBytes("000fa5ff"));
        assertEquals("", AesCipher.bytesToHex(null));
    }

    @Test
    public void textGoesToHexAndBackUnderTheSameSeedOnly() {
        String hex = AesCipher.encryptToHex("seed", "hello trail");
        // 32 hex digits are 16 bytes: the 11-byte text fills one AES block.
        assertEquals(32, hex.length());
        assertEquals("hello trail", AesCipher.decryptHex("seed", hex));
        assertNotEquals(hex, AesCipher.encryptToHex("other", "hello trail"));
    }
}
