/*
 * Builds the analytics UserInfo from the "analytics" preferences once per process and caches it,
 * marking the user as seen on that first build.
 */
package app.receiver;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppUtil;
import app.common.UserInfo;

/**
 * Keeps the analytics user in the app's preferences: new (type 0) on the first run, returning
 * (type 1) after.
 */
public class UserInfoRegistry {
    private static UserInfoRegistry instance;
    private UserInfo userInfo;

    public static synchronized UserInfoRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoRegistry();
        }
        return instance;
    }

    public synchronized UserInfo getUserInfo(Context context) {
        if (this.userInfo == null) {
            SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
            // This is read before the write below sets user_type, so the first run after install
            // reports 0.
            int type = prefs.contains("user_type") ? 1 : 0;
            // A stored version wins, and the current version name is only the first-run default,
            // so this stays the version first recorded.
            String version = prefs.getString("user_version", AppUtil.getVersionName(context));
            prefs.edit().putInt("user_type", 1).putString("user_version", version).apply();
            this.userInfo = new UserInfo(prefs.getInt("user_id", 0), version, type);
        }
        return this.userInfo;
    }
}
