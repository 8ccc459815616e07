package app.signin;

import android.os.IBinder;

/**
 * Client-side proxy of the credentials service.
 */
final class CredentialsServiceProxy extends ServiceProxy {
    CredentialsServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
