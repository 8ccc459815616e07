// Stand-in for Google Play services' API client base (the name the in-tree sign-in copies use):
// sign-in is not rebuilt, and with no Play services there is no service to run a call on.
package app.api;

import android.app.Activity;

import com.google.android.gms.common.api.internal.d_2;

public abstract class ApiClientBase {
    protected final Activity activity;
    protected final ApiDescriptor<?> api;
    protected final Object options;
    protected final Settings settings;

    protected ApiClientBase(Activity activity, ApiDescriptor<?> api, Object options, Settings settings) {
        this.activity = activity;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }

    /** Runs a call on the connected service: there is none, so this throws. */
    protected <T> T executeCall(d_2 call) {
        throw new IllegalStateException("Google Play services not available");
    }

    public static final class Settings {
        public static final Settings DEFAULT = new Settings();
    }
}
