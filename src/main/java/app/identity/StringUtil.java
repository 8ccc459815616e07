package app.identity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Helpers of the MID stores: the stored form of a record (Base64 of its text), blank and validity
 * checks, and the device's ids.
 */
public final class StringUtil {
    private StringUtil() {
    }

    static String encode(String data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String decode(String data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** A MID is valid once one was handed out: not blank and not the default "0". */
    static boolean isValid(String mid) {
        return isNotBlank(mid) && !mid.equals("0");
    }

    static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static String getDeviceId(Context context) {
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm == null ? null : tm.getDeviceId();
            }
        } catch (RuntimeException e) {
            // no device id on this phone
        }
        return null;
    }

    static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Puts value under key unless it is blank. */
    static void putString(JSONObject json, String key, String value) throws JSONException {
        if (isNotBlank(value)) {
            json.put(key, value);
        }
    }
}
