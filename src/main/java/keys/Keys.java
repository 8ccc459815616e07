/*
 * Throws IllegalArgumentException for an empty key and otherwise returns null; a null key fails at
 * length().
 */
package keys;

public class Keys  {
    public static String validateKey(String s) {
        int n = s.length();
        if (n == 0) {
            throw new IllegalArgumentException("key can't be empty");
        }


        return null;
    }
}
