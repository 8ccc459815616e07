// Stand-in for Google Play services' LifecycleCallback: a callback kept by an Activity's
// LifecycleFragment (field a) and told when that Activity stops (k()).
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import d3.LifecycleFragment;

public class LifecycleCallback {
    protected final LifecycleFragment a;

    protected LifecycleCallback(LifecycleFragment fragment) {
        this.a = fragment;
    }

    /** The fragment that keeps the callbacks of this Activity. */
    public static LifecycleFragment c(Activity activity) {
        return LifecycleFragment.forActivity(activity);
    }

    /** The Activity stopped. */
    public void k() {
    }
}
