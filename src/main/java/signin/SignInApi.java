/*
 * Creates the sign-in registry once, in the static initializer: two client keys, two builders, the
 * profile and email scopes, and two Api descriptors pairing a name with a builder and key. The
 * public api takes SignInOptions and the internal one takes CityMenuHost.
 */
package signin;

import api.Api;
import com.google.android.gms.common.api.Scope;

public final class SignInApi {

    public static final Api.AbstractClientBuilder<com.google.android.gms.signin.internal.SignInClientImpl, SignInOptions> clientBuilder;
    public static final Api.ClientKey<com.google.android.gms.signin.internal.SignInClientImpl> clientKey;
    static final Api.AbstractClientBuilder<com.google.android.gms.signin.internal.SignInClientImpl, CityMenuHost> internalClientBuilder;
    public static final Api.ClientKey<com.google.android.gms.signin.internal.SignInClientImpl> internalClientKey;
    public static final Scope profileScope;
    public static final Api<CityMenuHost> internalApi;
    public static final Scope emailScope;
    public static final Api<SignInOptions> api;
    static {

        // Keys and builders are assigned before the Api constructors that receive them, otherwise
        // those constructors would be passed null.
        clientKey = new Api.ClientKey<>();
        internalClientKey = new Api.ClientKey<>();


        clientBuilder = new SignInClientFactory();
        internalClientBuilder = new InternalClientFactory();

        profileScope = new Scope("profile");
        emailScope = new Scope("email");


        api = new Api<SignInOptions>("SignIn.API", clientBuilder, clientKey);
        internalApi = new Api<CityMenuHost>("SignIn.INTERNAL_API", internalClientBuilder, internalClientKey);


    }


}
