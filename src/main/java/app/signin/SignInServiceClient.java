/*
 * Stores a sign-in client's options, client settings and two listeners in final fields, beside a
 * base client built from the context and looper alone.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.api.ApiDescriptor;
import app.apicall.ConnectedListener;
import app.apicall.FailedListener;
import app.common.ClientSettings;
import app.identity.SignInOptions;

/**
 * The service client that SignInRunner's calls run on; its service comes from C().
 */
final class SignInServiceClient extends com.google.android.gms.common.internal.b_2 implements ApiDescriptor.Client {
    final SignInOptions options;
    final ClientSettings clientSettings;
    final ConnectedListener connectedListener;
    final FailedListener failedListener;

    SignInServiceClient(Context context, Looper looper, SignInOptions options, ClientSettings clientSettings,
            ConnectedListener connectedListener, FailedListener failedListener) {
        // Runs before the fields below are set, so anything the base constructor calls back sees
        // them still null.
        super(context, looper);
        this.options = options;
        this.clientSettings = clientSettings;
        this.connectedListener = connectedListener;
        this.failedListener = failedListener;
    }
}
