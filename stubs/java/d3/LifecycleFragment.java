// Stand-in for Google Play services' LifecycleFragment: keeps named LifecycleCallbacks for one
// Activity and tells them when it stops, through the Application's activity lifecycle callbacks.
package d3;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class LifecycleFragment {
    static final Map<Activity, LifecycleFragment> fragments = new WeakHashMap<Activity, LifecycleFragment>();
    final Map<String, LifecycleCallback> callbacks = new LinkedHashMap<String, LifecycleCallback>();

    public static synchronized LifecycleFragment forActivity(final Activity activity) {
        LifecycleFragment f = fragments.get(activity);
        if (f == null) {
            final LifecycleFragment created = new LifecycleFragment();
            f = created;
            fragments.put(activity, f);
            // Only stops reach the callbacks, through k(); the Play services fragment also passes
            // on start, resume, activity results, saved state and destroy.
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityStopped(Activity a) {
                    if (a == activity) {
                        for (LifecycleCallback c : created.callbacks.values()) {
                            c.k();
                        }
                    }
                }

                public void onActivityCreated(Activity a, Bundle b) {
                }

                public void onActivityStarted(Activity a) {
                }

                public void onActivityResumed(Activity a) {
                }

                public void onActivityPaused(Activity a) {
                }

                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                public void onActivityDestroyed(Activity a) {
                }
            });
        }
        return f;
    }

    public <T extends LifecycleCallback> T getCallbackOrNull(String name, Class<T> type) {
        return type.cast(this.callbacks.get(name));
    }

    /**
     * Replaces a callback already kept under name; the Play services fragment throws
     * IllegalArgumentException for a name already added.
     */
    public void addCallback(String name, LifecycleCallback callback) {
        this.callbacks.put(name, callback);
    }
}
