// Stand-in for Google Play services' One Tap sign-in client (obfuscated name w2.b_2): there is no
// sign-in service here, so every request fails and no intent ever carries a credential.
package w2;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInCredential;

public final class b_2 {
    /** Status code of a request that the missing service can't answer. */
    public static final int API_NOT_CONNECTED = 17;

    private final Activity activity;

    b_2(Activity activity) {
        this.activity = activity;
    }

    /** The credential in a sign-in result intent: never present, so this always throws. */
    public SignInCredential b(Intent intent) throws c3.b_2 {
        throw new c3.b_2(API_NOT_CONNECTED, "sign-in service not available");
    }

    /** Begins a sign-in: the returned task has failed. */
    public v3.Task<BeginSignInResult> c(BeginSignInRequest request) {
        return v3.Task.forException(new c3.b_2(API_NOT_CONNECTED, "sign-in service not available"));
    }
}
