// Stand-in for the Alipay SDK's preference helper: strings in the app's default preferences.
package cashier.pref;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PrefStore {
    private PrefStore() {
    }

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
