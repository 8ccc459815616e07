// Stand-in for Google Play services' base service client (obfuscated name b_2): there is no Play
// services process to bind to, so it never connects and has no service to hand out.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

public abstract class b_2 {
    protected final Context context;
    protected final Looper looper;

    protected b_2(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }

    public boolean isConnected() {
        return false;
    }

    /** The connected service: there is none. */
    public final IInterface C() {
        throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }
}
