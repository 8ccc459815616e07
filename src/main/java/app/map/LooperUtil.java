/*
 * Prepares an Android Looper on the calling thread, which handlers there need.
 */
package app.map;

import android.os.Looper;

public class LooperUtil {
    public static void prepareLooper() {
        Looper.prepare();
    }
}
