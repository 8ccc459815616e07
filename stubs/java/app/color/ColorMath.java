// Stand-in for AndroidX core's ColorUtils (Google's Maven only): alpha compositing of ARGB colours.
package app.color;

import android.graphics.Color;

public class ColorMath {
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }

    /** Draws foreground over background, both ARGB; the result's alpha is the combined coverage. */
    public static int composite(int foreground, int background) {
        int bgAlpha = Color.alpha(background);
        int fgAlpha = Color.alpha(foreground);
        int a = 0xff - (0xff - bgAlpha) * (0xff - fgAlpha) / 0xff;
        if (a == 0) {
            return 0;
        }
        int r = compositeComponent(Color.red(foreground), fgAlpha, Color.red(background), bgAlpha, a);
        int g = compositeComponent(Color.green(foreground), fgAlpha, Color.green(background), bgAlpha, a);
        int b = compositeComponent(Color.blue(foreground), fgAlpha, Color.blue(background), bgAlpha, a);
        return Color.argb(a, r, g, b);
    }

    static int compositeComponent(int fg, int fgA, int bg, int bgA, int a) {
        return (0xff * fg * fgA + bg * bgA * (0xff - fgA)) / (a * 0xff);
    }
}
