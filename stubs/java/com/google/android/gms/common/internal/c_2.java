// Stand-in for Google Play services' service client with settings and callbacks (obfuscated name
// c_2): subclasses name their service; nothing is ever bound.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.api.ApiConnection;
import app.common.ClientSettings;

public abstract class c_2 extends b_2 {
    protected final int serviceId;
    protected final ClientSettings clientSettings;
    protected final ApiConnection.ConnectionCallbacks connectionCallbacks;
    protected final ApiConnection.ConnectionFailedListener connectionFailedListener;

    protected c_2(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            ApiConnection.ConnectionCallbacks connectionCallbacks, ApiConnection.ConnectionFailedListener connectionFailedListener) {
        super(context, looper);
        this.serviceId = serviceId;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** The service interface's descriptor. */
    protected abstract String D();

    /** The action that starts the service. */
    protected abstract String E();

    /** The minimum Play services version. */
    public abstract int g();

    /** The service interface over a binder. */
    protected abstract IInterface r(IBinder binder);

    /** The extras sent with the service request. */
    protected Bundle z() {
        return new Bundle();
    }
}
