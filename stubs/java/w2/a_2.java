// Stand-in for Google Play services' sign-in entry point (obfuscated name w2.a_2, "Identity"):
// sign-in is not rebuilt; the client it hands out never signs anyone in.
package w2;

import android.app.Activity;

public final class a_2 {
    private a_2() {
    }

    /** The sign-in client for an activity. */
    public static b_2 a(Activity activity) {
        return new b_2(activity);
    }
}
