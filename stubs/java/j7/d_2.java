// Stand-in for the WeChat OpenSDK's API factory (obfuscated name j7.d_2): its API object answers
// as an app without WeChat installed.
package j7;

import android.content.Context;
import android.content.Intent;

public final class d_2 {
    private d_2() {
    }

    public static a_2 a(Context context, String appId) {
        return new a_2() {
            @Override
            public boolean b(Intent intent, b_2 handler) {
                return false;
            }

            @Override
            public boolean c(String id) {
                return false;
            }
        };
    }
}
