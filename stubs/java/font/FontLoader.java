// Stand-in for AndroidX core's ResourcesCompat font loading (Google's Maven only): loads a font
// resource through the platform Resources.getFont.
package font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

public class FontLoader {
    public interface Callback {
        void onFontLoaded(Typeface typeface);

        void onFailed(int reason);
    }

    public static Typeface load(Context context, int resId) {
        if (resId == 0) {
            return null;
        }
        return context.getResources().getFont(resId);
    }

    /** Loads the font and reports it to the callback, on the handler's thread when one is given. */
    public static void loadAsync(Context context, int resId, final Callback callback, Handler handler) {
        final Typeface typeface = load(context, resId);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (typeface != null) {
                    callback.onFontLoaded(typeface);
                } else {
                    callback.onFailed(-3);
                }
            }
        };
        if (handler != null) {
            handler.post(report);
        } else {
            report.run();
        }
    }
}
