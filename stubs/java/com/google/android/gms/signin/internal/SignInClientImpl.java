// Stand-in for Google Play services' internal sign-in client: there is no sign-in service, so it
// never connects and every result it delivers is a failure.
package com.google.android.gms.signin.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import api.Api;
import api.GoogleApiClient;
import internal.ClientSettings;

public class SignInClientImpl implements Api.Client {
    /** Minimum Play services version of the sign-in service. */
    public static final int M = 12451000;

    protected final Context context;
    protected final Looper looper;
    protected final boolean requiresSignIn;
    protected final ClientSettings clientSettings;
    protected final Bundle signInOptions;
    protected final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    protected final GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings clientSettings, Bundle signInOptions,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.requiresSignIn = requiresSignIn;
        this.clientSettings = clientSettings;
        this.signInOptions = signInOptions;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    public static Bundle createBundleFromClientSettings(ClientSettings clientSettings) {
        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.signin.internal.accountName", clientSettings == null ? null : clientSettings.getAccountName());
        return bundle;
    }

    /**
     * Always false, since nothing here connects; the Play services client reports true once it is
     * bound to the sign-in service.
     */
    public boolean isConnected() {
        return false;
    }
}
