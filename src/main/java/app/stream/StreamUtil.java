/*
 * Holds an empty static method that the write loop calls between chunks.
 */
package app.stream;

public class StreamUtil {
    public StreamUtil() {
    }

    public static void noop() {
    }
}
