// Stand-in for Material Components' R.styleable.TextAppearance (Google's Maven only): the text
// appearance attributes, taken from the platform's own attributes and sorted as
// obtainStyledAttributes needs them.
package resources;

import java.util.Arrays;

/**
 * Each index constant is its attribute's position in the sorted array, found by binary search, so
 * a TypedArray read with this array uses these positions. The fallback index equals the fontFamily
 * one, so both read one value.
 */
public class Widget {
    public static final int[] textAppearance;
    public static final int textAppearanceTextSize;
    public static final int textAppearanceTypeface;
    public static final int textAppearanceTextStyle;
    public static final int textAppearanceTextColor;
    public static final int textAppearanceTextColorHint;
    public static final int textAppearanceTextColorLink;
    public static final int textAppearanceShadowColor;
    public static final int textAppearanceShadowDx;
    public static final int textAppearanceShadowDy;
    public static final int textAppearanceShadowRadius;
    public static final int textAppearanceTextAllCaps;
    public static final int textAppearanceFontFamily;
    /** The platform has one fontFamily attribute; the fallback reads the same one. */
    public static final int textAppearanceFontFamilyFallback;

    static {
        int[] attrs = { android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
                android.R.attr.textColor, android.R.attr.textColorHint, android.R.attr.textColorLink,
                android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy,
                android.R.attr.shadowRadius, android.R.attr.textAllCaps, android.R.attr.fontFamily };
        Arrays.sort(attrs);
        textAppearance = attrs;
        textAppearanceTextSize = Arrays.binarySearch(attrs, android.R.attr.textSize);
        textAppearanceTypeface = Arrays.binarySearch(attrs, android.R.attr.typeface);
        textAppearanceTextStyle = Arrays.binarySearch(attrs, android.R.attr.textStyle);
        textAppearanceTextColor = Arrays.binarySearch(attrs, android.R.attr.textColor);
        textAppearanceTextColorHint = Arrays.binarySearch(attrs, android.R.attr.textColorHint);
        textAppearanceTextColorLink = Arrays.binarySearch(attrs, android.R.attr.textColorLink);
        textAppearanceShadowColor = Arrays.binarySearch(attrs, android.R.attr.shadowColor);
        textAppearanceShadowDx = Arrays.binarySearch(attrs, android.R.attr.shadowDx);
        textAppearanceShadowDy = Arrays.binarySearch(attrs, android.R.attr.shadowDy);
        textAppearanceShadowRadius = Arrays.binarySearch(attrs, android.R.attr.shadowRadius);
        textAppearanceTextAllCaps = Arrays.binarySearch(attrs, android.R.attr.textAllCaps);
        textAppearanceFontFamily = Arrays.binarySearch(attrs, android.R.attr.fontFamily);
        textAppearanceFontFamilyFallback = textAppearanceFontFamily;
    }
}
