// Stands in for Google Play services' platform-version helper (copied into the tree under this
// name): answers from the running Android version.
package platform;

import android.os.Build;

public final class SdkLevel {
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
