// Stand-in for Google Play services' SignInCredential (getters under their obfuscated names): a saved
// Credential whose name slot holds the Google ID token.
package com.google.android.gms.auth.api.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;

public final class SignInCredential extends Credential {
    public static final Parcelable.Creator<SignInCredential> CREATOR = new Parcelable.Creator<SignInCredential>() {
        @Override
        public SignInCredential createFromParcel(Parcel in) {
            return new SignInCredential(in.readString(), in.readString(), in.readString());
        }

        @Override
        public SignInCredential[] newArray(int size) {
            return new SignInCredential[size];
        }
    };

    public SignInCredential(String id, String googleIdToken, String password) {
        super(id, googleIdToken, password);
    }

    /** The Google ID token, or null. */
    public String s() {
        return getName();
    }

    /** The user's id. */
    public String t() {
        return getId();
    }

    /** The saved password, or null. */
    public String u() {
        return getPassword();
    }
}
