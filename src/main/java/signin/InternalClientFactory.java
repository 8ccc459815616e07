/*
 * Supplies the client builder that SignInApi registers for its internal API; buildClient treats
 * its options as a CityMenuHost, so options of another type fail the cast.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.Api;
import api.GoogleApiClient;
import internal.ClientSettings;

final class InternalClientFactory extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        CityMenuHost cityMenuHost = (CityMenuHost) options;
        int value = com.google.android.gms.signin.internal.SignInClientImpl.M;
        throw null;
    }

}
