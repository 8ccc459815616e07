// Stand-in for Google Play services' BeginSignInResult: the intent that would show the sign-in UI.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

public final class BeginSignInResult implements Parcelable {
    public static final Parcelable.Creator<BeginSignInResult> CREATOR = new Parcelable.Creator<BeginSignInResult>() {
        @Override
        public BeginSignInResult createFromParcel(Parcel in) {
            return new BeginSignInResult((PendingIntent) in.readParcelable(PendingIntent.class.getClassLoader()));
        }

        @Override
        public BeginSignInResult[] newArray(int size) {
            return new BeginSignInResult[size];
        }
    };

    private final PendingIntent pendingIntent;

    /**
     * Keeps a null pending intent, which the Play services BeginSignInResult rejects through its
     * null check.
     */
    public BeginSignInResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /** The pending intent of the sign-in UI. */
    public PendingIntent p() {
        return pendingIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(pendingIntent, flags);
    }
}
