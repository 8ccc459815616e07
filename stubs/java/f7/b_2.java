// Stand-in for the WeChat OpenSDK's base response (obfuscated name f7.b_2): a is the error code,
// 0 only for success.
package f7;

import android.os.Bundle;

public abstract class b_2 {
    /** Error code: 0 for success. */
    public int a = -1;
    public String errStr;

    /** Reads the response's fields from a bundle. */
    public void a(Bundle bundle) {
        a = bundle.getInt("errCode", -1);
        errStr = bundle.getString("errStr");
    }
}
