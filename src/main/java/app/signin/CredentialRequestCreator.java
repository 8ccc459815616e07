/*
 * Rebuilds a zbu from a parcel: field headers are read until the end position from the object
 * header, field 1 becomes a Credential, other fields are skipped, and ensureAtEnd checks that end.
 * Without field 1 the zbu gets null; when field 1 repeats, the last copy wins.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.internal.auth_api.zbu;

import app.parcel.ParcelReader;

public final class CredentialRequestCreator implements Parcelable.Creator {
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
        return new zbu(credential);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zbu[i];
    }
}
