/*
 * Remote call that starts a sign-in on a connected API client: accept takes the client and the
 * task source, wraps the task source in a SignInCallbackAdapter and passes it with the request to
 * the sign-in service.
 */
package app.signin;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;

import app.apicall.RemoteCall;
import app.common.Checks;
import app.task.TaskCompletionSource;

public final class SignInRunner implements RemoteCall {
    public final SignInClient client;
    public final BeginSignInRequest request;

    public SignInRunner(SignInClient client, BeginSignInRequest beginSignInRequest) {
        this.client = client;
        this.request = beginSignInRequest;
    }

    @Override
    public final void accept(Object apiClient, Object taskSource) {
        SignInClient signInClient = this.client;
        BeginSignInRequest beginSignInRequest = this.request;
        // Throws ClassCastException if apiClient is not a SignInServiceClient or taskSource not a
        // TaskCompletionSource.
        com.google.android.gms.common.internal.b_2 serviceClient = (SignInServiceClient) apiClient;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) taskSource;
        SignInCallbackAdapter signInCallbackAdapter = new SignInCallbackAdapter(signInClient, taskCompletionSource);
        ((SignInService) serviceClient.C()).beginSignIn(signInCallbackAdapter, Checks.checkNotNull(beginSignInRequest));
    }
}
