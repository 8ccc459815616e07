// Stand-in for the WeChat OpenSDK's base response (the name the in-tree extras use).
package wxbase;

import android.os.Bundle;

public abstract class BaseResponse {
    /** Error code: 0 for success. */
    public int errCode = -1;
    public String errStr;

    /** Reads the response's fields from a bundle. */
    public void fromBundle(Bundle args) {
        errCode = args.getInt("errCode", -1);
        errStr = args.getString("errStr");
    }
}
