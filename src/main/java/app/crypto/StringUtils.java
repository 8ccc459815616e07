/*
 * A null-or-empty test and a hash h = 31h + c over the characters with int wraparound; "ab" gives
 * 3105.
 */
package app.crypto;

public class StringUtils {
    public static int computeHash(String s) {
        int h = 0;
        int len = s.length();
        if (len > 0) {
            char[] val = s.toCharArray();
            for (char c : val) {
                h = (h * 31) + c;
            }
        }
        return h;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() <= 0;
    }
}
