/*
 * Keeps the encoded record in the app's default SharedPreferences. isAvailable always returns
 * true, so save and load never skip it.
 */
package app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

final class SharedPrefsMidStore extends MidStore {
    public SharedPrefsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeToStore(String encodedData) {
        synchronized (this) {
            Log.i("MID", "write mid to sharedPreferences");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editor.putString(StringUtil.decode(""), encodedData);
            // commit writes synchronously, so the value is persisted before save returns.
            editor.commit();
        }

    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final String readFromStore() {
        synchronized (this) {
            Log.i("MID", "read mid from sharedPreferences");
            // An absent key gives null, which load then hands to StringUtil.decode.
            return PreferenceManager.getDefaultSharedPreferences(this.context).getString(StringUtil.decode(""), null);
        }
    }
}
