// Stands in for the WeChat OpenSDK's own log helper (copied into the tree under this name): writes
// its messages to the Android log.
package app.log;

public final class Log2 {
    /** An error message under the given tag. */
    public static void b(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
