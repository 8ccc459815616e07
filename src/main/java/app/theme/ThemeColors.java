/*
 * Reads colours and other values from theme attributes, and mixes colours by compositing one over
 * another after scaling the top colour's alpha.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import app.color.ColorMath;
import app.text.style.StyleResolver;

public class ThemeColors {
    public static int resolveAttrValue(Context context, int attrId, int fallbackValue) {
        TypedValue value = StyleResolver.resolveAttr(context, attrId);
        // For a colour attribute, data holds the packed ARGB value; the fallback is used only when
        // resolveAttr returns null.
        return value != null ? value.data : fallbackValue;
    }

    public static int resolveNamedColor(Context context, int attrId, String fallbackColorName) {
        return StyleResolver.resolveNamedColor(context, attrId, fallbackColorName);
    }

    public static int resolveViewColor(View view, int attrId) {
        return StyleResolver.resolveViewAttr(view, attrId);
    }

    public static int resolveViewAttrValue(View view, int attrId, int fallbackValue) {
        return resolveAttrValue(view.getContext(), attrId, fallbackValue);
    }

    /**
     * The overlay is passed first, as the colour drawn on top of baseColor.
     */
    public static int overlayColor(int baseColor, int overlayColor) {
        return ColorMath.composite(overlayColor, baseColor);
    }

    public static int blendColors(int baseColor, int overlayColor, float percent) {
        // percent scales only the overlay's alpha before compositing: an opaque overlay at 0.2
        // gets alpha round(255 × 0.2) = 51, and one with alpha 200 at 0.5 gets 100.
        return overlayColor(baseColor, ColorMath.withAlpha(overlayColor, Math.round(Color.alpha(overlayColor) * percent)));
    }

    public static int blendViewColors(View view, int primaryAttrId, int highlightAttrId, float percent) {
        int baseColor = resolveViewColor(view, primaryAttrId);
        int overlayColor = resolveViewColor(view, highlightAttrId);
        return blendColors(baseColor, overlayColor, percent);
    }
}
