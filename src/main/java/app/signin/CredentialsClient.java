/*
 * Client for the credentials service connection. The constructor fixes its options once, adding a
 * fresh session id from TokenUtil, and the overridden members supply the service interface name,
 * the start action, the conversion from binder to service interface and the options as a Bundle.
 */
package app.signin;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.api.ApiConnection;
import app.auth.AuthApi;
import app.common.ClientSettings;

public final class CredentialsClient extends com.google.android.gms.common.internal.c_2 {
    private final AuthApi.CredentialsOptions options;

    public CredentialsClient(Context context, Looper looper, ClientSettings clientSettings, AuthApi.CredentialsOptions credentialsOptions,
            ApiConnection.ConnectionCallbacks connectionCallbacks, ApiConnection.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedListener);
        // A null options argument falls back to DEFAULT, so the builder always has a base to copy
        // from.
        if (credentialsOptions == null) {
            credentialsOptions = AuthApi.CredentialsOptions.DEFAULT;
        }
        AuthApi.CredentialsOptions.Builder builder = new AuthApi.CredentialsOptions.Builder(credentialsOptions);
        // Each client instance gets its own token, so two clients built from the same options
        // still differ in session id.
        builder.setSessionId(TokenUtil.generateToken());
        this.options = new AuthApi.CredentialsOptions(builder);
    }

    @Override
    protected final String D() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int g() {
        return 12800000;
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        // A null binder yields null instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        // When the binder belongs to this process and its local interface is already a
        // CredentialsServiceProxy it is used directly; otherwise the binder is wrapped in a new
        // proxy.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        return queryLocalInterface instanceof CredentialsServiceProxy ? (CredentialsServiceProxy) queryLocalInterface : new CredentialsServiceProxy(iBinder);
    }

    @Override
    protected final Bundle z() {
        // Converts the options built once in the constructor into a Bundle on each call.
        return this.options.toBundle();
    }
}
