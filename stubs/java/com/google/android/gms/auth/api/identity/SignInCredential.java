// Stand-in for Google Play services' SignInCredential (getters under their obfuscated names).
package com.google.android.gms.auth.api.identity;

import android.os.Parcel;
import android.os.Parcelable;

public final class SignInCredential implements Parcelable {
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

    private final String id;
    private final String password;
    private final String googleIdToken;

    public SignInCredential(String id, String password, String googleIdToken) {
        this.id = id;
        this.password = password;
        this.googleIdToken = googleIdToken;
    }

    /** The Google ID token, or null. */
    public String s() {
        return googleIdToken;
    }

    /** The user's id. */
    public String t() {
        return id;
    }

    /** The saved password, or null. */
    public String u() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(password);
        out.writeString(googleIdToken);
    }
}
