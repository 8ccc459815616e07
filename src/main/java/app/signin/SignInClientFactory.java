/*
 * Creates the connection client for the sign-in API: buildClient casts the options to
 * SignInOptions and hands them, with the context, looper, settings and both listeners, to a new
 * SignInServiceClient.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.api.ApiDescriptor;
import app.apicall.ConnectedListener;
import app.apicall.FailedListener;
import app.common.ClientSettings;
import app.identity.SignInOptions;

final class SignInClientFactory extends ApiDescriptor.ClientBuilder {
    @Override
    public final ApiDescriptor.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options,
            ConnectedListener connectedListener, FailedListener failedListener) {
        // options must be the SignInOptions given to the client; any other type throws
        // ClassCastException.
        SignInOptions signInOptions = (SignInOptions) options;
        // The options go before clientSettings here, the reverse of the order buildClient receives
        // them in.
        return new SignInServiceClient(context, looper, signInOptions, clientSettings, connectedListener, failedListener);
    }
}
