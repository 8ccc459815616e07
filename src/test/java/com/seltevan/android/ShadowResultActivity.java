package com.seltevan.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's Activity shadow (robolectric.properties), plus the part of Android's activity manager
 * that it leaves out: which activity started each intent that waits for a result, so that the host
 * (AppHarness.answer) hands the result back to that activity, as Android does.
 */
@Implements(Activity.class)
public class ShadowResultActivity extends ShadowActivity {
    /** The intents started for a result (the very objects), each with the activity that started it, until the host takes them up. */
    static final Map<Intent, Activity> starters = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (requestCode >= 0) starters.put(intent, realActivity);
        reflector(ActivityReflector.class, realActivity).startActivityForResult(intent, requestCode, options);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void startActivityForResult(Intent intent, int requestCode, Bundle options);
    }
}
