// Stand-in for the WeChat OpenSDK's base request (obfuscated name f7.a_2).
package f7;

import android.os.Bundle;

public abstract class a_2 {
    public String transaction;

    /** Reads the request's fields from a bundle. */
    public void a(Bundle bundle) {
        transaction = bundle.getString("transaction");
    }
}
