/*
 * Rebuilds a zbp from a parcel by reading field headers up to the end position taken from the
 * object header. Field 1 is read as a Credential and every other field is skipped; ensureAtEnd
 * then checks against that end position. A missing field 1 yields a zbp holding null, and a
 * repeated one keeps the last.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.auth_api.zbp;

import app.parcel.ParcelReader;

public final class CredentialCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        Credential credential = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            if (ParcelReader.getFieldId(header) != 1) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                credential = ParcelReader.createParcelable(parcel, header, Credential.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zbp(credential);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zbp[i];
    }
}
