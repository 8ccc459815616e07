/*
 * Receiving end of the begin-sign-in callback: it registers under the IBeginSignInCallback
 * descriptor and decodes transaction code 1 into a Status and a BeginSignInResult before calling
 * onResult.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbackStub extends RemoteStub implements SignInCallback {
    public SignInCallbackStub() {
        super("com.google.android.gms.auth.api.identity.internal.IBeginSignInCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        // Any other code returns false, reporting the transaction as unhandled.
        if (code != 1) {
            return false;
        }
        Status status = ParcelHelper.readParcelable(parcel, Status.CREATOR);
        // Read in this fixed order, Status first, then enforceNoDataAvail checks nothing is left;
        // swapping the reads would misread the parcel.
        BeginSignInResult beginSignInResult = ParcelHelper.readParcelable(parcel, BeginSignInResult.CREATOR);
        ParcelHelper.enforceNoDataAvail(parcel);
        onResult(status, beginSignInResult);
        return true;
    }
}
