package app.instant;

import android.content.Context;

import platform.SdkLevel;

/**
 * Check if this app is an Instant App
 * <p/>
 * The result is cached for the application context it was computed for.
 */
public class InstantAppCheck {
    private static Context cachedContext;
    private static Boolean cachedResult;

    /* Check if this app is an Instant App */
    public synchronized static boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();

        // Recompute when nothing is cached or when the application context differs from the cached
        // one. A repeat call with the same application context returns the stored result.
        if (cachedContext == null || cachedResult == null || cachedContext != applicationContext) {
            cachedResult = null;
            if (SdkLevel.isAtLeastO()) {
                context = applicationContext;
                cachedResult = Boolean.valueOf(context.getPackageManager().isInstantApp());
            } else {
                try {
                    // Before O, the app counts as an Instant App only if this runtime class can be
                    // loaded. ClassNotFoundException means it is not one.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedResult = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    cachedResult = Boolean.FALSE;
                }
            }
            // Stored only after a result is set, so the cache never pairs a context with a null
            // result.
            cachedContext = applicationContext;
        }
        return cachedResult;
    }

}
