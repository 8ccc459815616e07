package app.signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.common.api.Status;

/**
 * Binder callback receiving the result of a begin-sign-in request.
 */
public interface SignInCallback extends IInterface {

    /**
     * SignInCallbackStub calls this after decoding status and result from transaction 1.
     */
    void onResult(Status status, BeginSignInResult beginSignInResult);

}
