/*
 * Keeps the encoded record as a string in Settings.System, usable only while the app holds the
 * WRITE_SETTINGS permission.
 */
package app.identity;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public final class SettingsMidStore extends MidStore {
    public SettingsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeToStore(String encodedData) {
        // Locks on this instance so a read and a write through the same store do not interleave.
        synchronized (this) {
            Log.i("MID", "write mid to Settings.System");
            Settings.System.putString(this.context.getContentResolver(), StringUtil.decode(""), encodedData);
        }

    }

    @Override
    protected final boolean isAvailable() {
        // Gates both reads and writes, so without the permission load returns null and save writes
        // nothing.
        return StringUtil.hasPermission(this.context, "android.permission.WRITE_SETTINGS");
    }

    @Override
    protected final String readFromStore() {
        synchronized (this) {
            Log.i("MID", "read mid from Settings.System");
            return Settings.System.getString(this.context.getContentResolver(), StringUtil.decode(""));
        }
    }
}
