package app.signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;

/**
 * The sign-in service's interface: beginSignIn answers through the callback.
 */
public interface SignInService extends IInterface {
    void beginSignIn(SignInCallback callback, BeginSignInRequest request);
}
