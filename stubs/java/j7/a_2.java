// Stand-in for the WeChat OpenSDK's API object (obfuscated name j7.a_2): WeChat is not on this
// machine, so registering fails and no intent carries a WeChat request or response.
package j7;

import android.content.Intent;

public interface a_2 {
    /** Handles an intent from WeChat, passing its request or response to handler. */
    boolean b(Intent intent, b_2 handler);

    /** Registers the app id with WeChat. */
    boolean c(String appId);
}
