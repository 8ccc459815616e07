/*
 * Makes random tokens: 16 SecureRandom bytes as Base64 with flags 11 (URL_SAFE, NO_WRAP,
 * NO_PADDING), giving 22 characters.
 */
package app.signin;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Random;

public final class TokenUtil {
    private static final Random random = new SecureRandom();

    public static String generateToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, 11);
    }
}
