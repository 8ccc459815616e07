/*
 * Begins a sign-in and reads its outcome back from an Intent. beginSignIn stamps the request with
 * this client's session id and submits it through executeCall; SignInRunner then calls the sign-in
 * service with a SignInCallbackAdapter, whose onResult settles the returned task.
 * getSignInCredentialFromIntent reads the status and credential extras from an Intent and throws
 * ApiCallException when one is missing or the status fails its t() check.
 */
package app.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.Status;

import app.api.ApiCallException;
import app.api.ApiClientBase;
import app.api.ApiDescriptor;
import app.common.Checks;
import app.identity.IdentitySignInClient;
import app.identity.SignInOptions;
import app.parcel.ParcelableSerializer;
import app.task.Task;

public final class SignInClient extends ApiClientBase implements IdentitySignInClient {
    private static final ApiDescriptor.ClientKey CLIENT_KEY = new ApiDescriptor.ClientKey<>();
    private static final ApiDescriptor.ClientBuilder CLIENT_BUILDER = new SignInClientFactory();
    private static final ApiDescriptor API;
    /**
     * One random token per client instance, reused by every beginSignIn call it makes.
     */
    private final String sessionId = TokenUtil.generateToken();

    static {
        // Static initialisers run in textual order, so CLIENT_KEY and CLIENT_BUILDER are already
        // set here; moving this above them would pass nulls.
        API = new ApiDescriptor<>("Auth.Api.Identity.SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    public SignInClient(Activity activity, SignInOptions signInOptions) {
        super(activity, API, signInOptions, ApiClientBase.Settings.DEFAULT);
    }

    @Override
    public final SignInCredential getSignInCredentialFromIntent(Intent intent) throws ApiCallException {
        // A null intent, and a passing status without a credential, both throw with Status.j; a
        // missing status throws with Status.l; any other status is thrown as it is.
        if (intent == null) {
            throw new ApiCallException(Status.j);
        }
        Status status = ParcelableSerializer.deserializeFromIntentExtra(intent, "status", Status.CREATOR);
        if (status == null) {
            throw new ApiCallException(Status.l);
        } else if (status.t()) {
            SignInCredential signInCredential = ParcelableSerializer.deserializeFromIntentExtra(intent, "sign_in_credential", SignInCredential.CREATOR);
            if (signInCredential != null) {
                return signInCredential;
            }
            throw new ApiCallException(Status.j);
        } else {
            throw new ApiCallException(status);
        }
    }

    @Override
    public final Task<BeginSignInResult> beginSignIn(BeginSignInRequest beginSignInRequest) {
        Checks.checkNotNull(beginSignInRequest);
        // A new request is built from the caller's one, with this client's session id passed to
        // the builder's e.
        BeginSignInRequest.a_2 builder = BeginSignInRequest.t(beginSignInRequest);
        builder.e(this.sessionId);
        BeginSignInRequest sessionRequest = builder.a();
        // The call runs SignInRunner against the connected client; the returned task completes
        // when the service answers through the callback adapter.
        return executeCall(com.google.android.gms.common.api.internal.d_2.a().d(SignInFeatures.BEGIN_SIGN_IN)
                .b(new SignInRunner(this, sessionRequest)).c(false).e(1553).a());
    }
}
