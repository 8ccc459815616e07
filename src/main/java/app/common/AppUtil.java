package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * App and device facts the analytics events carry.
 */
public class AppUtil {
    public static boolean isValid(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** The app's version name. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** The number of this event among all the app has made, counted across runs. */
    public static synchronized int getIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        int index = prefs.getInt("event_index", 0) + 1;
        prefs.edit().putInt("event_index", index).apply();
        return index;
    }

    /** 1 while the app runs for the first time since it was installed, else 0. */
    public static int getInstallFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        return prefs.getInt("user_type", 0) == 1 && prefs.getInt("event_index", 0) <= 1 ? 1 : 0;
    }

    /** The device clock in seconds, or in milliseconds when asked. */
    public static long getDeviceTime(Context context, boolean millis) {
        long now = System.currentTimeMillis();
        return millis ? now : now / 1000;
    }

    /** The network operator's MCC and MNC, or null. */
    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperator();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
