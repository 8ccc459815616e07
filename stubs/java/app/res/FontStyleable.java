// Stand-in for AndroidX core's R.styleable.FontFamily / FontFamilyFont (Google's Maven only): the
// platform's own font attributes, sorted as obtainAttributes needs them. The platform has one
// attribute of each kind, so every fallback reads the same one. It has no fetch-strategy or
// timeout attribute: those two indices name attributes a font family does not set, so their
// defaults apply.
package app.res;

import java.util.Arrays;

public class FontStyleable {
    public static final int[] FontFamily;
    public static final int FontFamily_providerAuthority;
    public static final int FontFamily_providerPackage;
    public static final int FontFamily_providerQuery;
    public static final int FontFamily_providerCerts;
    public static final int FontFamily_providerStyle;
    public static final int FontFamily_providerTimeout;

    public static final int[] FontFamilyFont;
    public static final int FontFamilyFont_file;
    public static final int FontFamilyFont_fileFallback;
    public static final int FontFamilyFont_weight;
    public static final int FontFamilyFont_weightFallback;
    public static final int FontFamilyFont_italic;
    public static final int FontFamilyFont_italicFallback;
    public static final int FontFamilyFont_ttcIndex;
    public static final int FontFamilyFont_ttcIndexFallback;
    public static final int FontFamilyFont_variationSettings;
    public static final int FontFamilyFont_variationSettingsFallback;

    static {
        // Platform ids only: a font family XML written with the app: attributes that AndroidX's
        // own styleable reads sets none of these, so every read here falls back to its default.
        int[] family = { android.R.attr.fontProviderAuthority, android.R.attr.fontProviderPackage,
                android.R.attr.fontProviderQuery, android.R.attr.fontProviderCerts,
                android.R.attr.fontStyle, android.R.attr.fontProviderSystemFontFamily };
        Arrays.sort(family);
        FontFamily = family;
        FontFamily_providerAuthority = Arrays.binarySearch(family, android.R.attr.fontProviderAuthority);
        FontFamily_providerPackage = Arrays.binarySearch(family, android.R.attr.fontProviderPackage);
        FontFamily_providerQuery = Arrays.binarySearch(family, android.R.attr.fontProviderQuery);
        FontFamily_providerCerts = Arrays.binarySearch(family, android.R.attr.fontProviderCerts);
        FontFamily_providerStyle = Arrays.binarySearch(family, android.R.attr.fontStyle);
        FontFamily_providerTimeout = Arrays.binarySearch(family, android.R.attr.fontProviderSystemFontFamily);

        int[] font = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
                android.R.attr.ttcIndex, android.R.attr.fontVariationSettings };
        Arrays.sort(font);
        FontFamilyFont = font;
        FontFamilyFont_file = Arrays.binarySearch(font, android.R.attr.font);
        FontFamilyFont_fileFallback = FontFamilyFont_file;
        FontFamilyFont_weight = Arrays.binarySearch(font, android.R.attr.fontWeight);
        FontFamilyFont_weightFallback = FontFamilyFont_weight;
        FontFamilyFont_italic = Arrays.binarySearch(font, android.R.attr.fontStyle);
        FontFamilyFont_italicFallback = FontFamilyFont_italic;
        FontFamilyFont_ttcIndex = Arrays.binarySearch(font, android.R.attr.ttcIndex);
        FontFamilyFont_ttcIndexFallback = FontFamilyFont_ttcIndex;
        FontFamilyFont_variationSettings = Arrays.binarySearch(font, android.R.attr.fontVariationSettings);
        FontFamilyFont_variationSettingsFallback = FontFamilyFont_variationSettings;
    }
}
