/*
 * The two calls of Google One Tap sign-in: beginSignIn starts it from a request, and
 * getSignInCredentialFromIntent reads the credential from a result Intent, possibly throwing
 * ApiCallException.
 */
package app.identity;

import android.content.Intent;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInCredential;

import app.api.ApiCallException;
import app.task.Task;

/**
 * The One Tap sign-in client that app.signin.SignInClient implements.
 */
public interface IdentitySignInClient {
    SignInCredential getSignInCredentialFromIntent(Intent intent) throws ApiCallException;

    Task<BeginSignInResult> beginSignIn(BeginSignInRequest beginSignInRequest);
}
