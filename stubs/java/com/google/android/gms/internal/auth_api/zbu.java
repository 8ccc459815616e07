// Stand-in for a Google Play services internal holder of one Credential (obfuscated name zbu).
package com.google.android.gms.internal.auth_api;

import com.google.android.gms.auth.api.credentials.Credential;

public final class zbu {
    private final Credential credential;

    public zbu(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
