// Stand-in for Google Play services' safe-parcel reader (obfuscated package g3): the same reader
// as app.parcel.ParcelReader.
package g3;

import app.parcel.ParcelReader;

public final class SafeParcelReader extends ParcelReader {
    private SafeParcelReader() {
    }
}
