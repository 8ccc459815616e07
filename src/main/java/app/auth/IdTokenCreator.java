/*
 * Rebuilds an IdToken from a safe-parcel payload: the object header gives the end offset, each
 * field header is then read and dispatched by its id until that offset, and the two collected
 * strings go to the IdToken constructor.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.IdToken;

import g3.SafeParcelReader;

public final class IdTokenCreator implements android.os.Parcelable.Creator {

    @Override
    public final Object[] newArray(int i) {
        return new IdToken[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String idToken = null;
        String accountType = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Field 1 fills accountType and field 2 fills idToken; any other id is skipped, and a
            // field that never appears stays null.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    idToken = SafeParcelReader.createString(parcel, header);
                }
            } else {
                accountType = SafeParcelReader.createString(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new IdToken(accountType, idToken);
    }
}
