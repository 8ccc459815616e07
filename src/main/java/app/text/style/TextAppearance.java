/*
 * Holds text styling read once from a text appearance style resource and applies it to a
 * TextPaint. The typeface is resolved lazily: a named family or the typeface index gives an
 * immediate fallback, while the font resource is loaded synchronously or through FontLoader's
 * async callback, as EventType.shouldLoadFontSynchronously decides. typefaceLoaded marks that a
 * load attempt has finished, so later calls reuse its result. updateDrawState adds color and
 * shadow on top of what applyTextPaintState sets.
 */
package app.text.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import font.FontLoader;
import resources.Widget;

public class TextAppearance {
    public final float textSize;
    public final ColorStateList textColor;
    public final ColorStateList textColorHint;
    public final ColorStateList textColorLink;
    public final int textStyle;
    public final int typefaceIndex;
    private final int fontId;

    public final String fontFamily;
    public final boolean textAllCaps;
    public final ColorStateList shadowColor;
    public final float shadowDx, shadowDy, shadowRadius;

    private Typeface typeface = null;
    private boolean typefaceLoaded = false;

    /**
     * All attributes are copied into fields before the TypedArray is recycled, since it must not
     * be read afterwards.
     */
    public TextAppearance(final Context context, int resId) {
        final TypedArray ta = context.obtainStyledAttributes(resId,
                Widget.textAppearance);

        textSize = ta.getDimension(Widget.textAppearanceTextSize, 0);
        textColor = TypedAttributes.readColorStateList(context,ta, Widget.textAppearanceTextColor);
        textColorHint = TypedAttributes.readColorStateList(context,ta, Widget.textAppearanceTextColorHint);
        textColorLink = TypedAttributes.readColorStateList(context,ta, Widget.textAppearanceTextColorLink);
        textStyle = ta.getInt(Widget.textAppearanceTextStyle, Typeface.NORMAL);
        // The default of 1 selects sans serif in updateTypeface.
        typefaceIndex = ta.getInt(Widget.textAppearanceTypeface, 1);
        // The same chosen index supplies both the font resource id and the family name.
        int fontAttrId = TypedAttributes.selectAttr(ta, Widget.textAppearanceFontFamily,
                Widget.textAppearanceFontFamilyFallback);
        fontId = ta.getResourceId(fontAttrId, 0);

        fontFamily = ta.getString(fontAttrId);
        textAllCaps = ta.getBoolean(Widget.textAppearanceTextAllCaps, false);
        shadowColor = TypedAttributes.readColorStateList(context,ta, Widget.textAppearanceShadowColor);
        shadowDx = ta.getFloat(Widget.textAppearanceShadowDx, 0);
        shadowDy = ta.getFloat(Widget.textAppearanceShadowDy, 0);
        shadowRadius = ta.getFloat(Widget.textAppearanceShadowRadius, 0);

        ta.recycle();
    }

    /**
     * Fills typeface only while it is null, so a font that has already been loaded is never
     * replaced by a fallback. An index outside 1 to 3 falls back to the default typeface.
     */
    private void updateTypeface() {
        if (typeface == null && fontFamily != null) {
            // First check if there is a font family specified, if there is locate it
            typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            switch (typefaceIndex) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            typeface = Typeface.create(typeface, textStyle);
        }
    }

    public Typeface getTypeface() {
        updateTypeface();
        return typeface;
    }

    /**
     * Once a load has run, the cached result is returned. A restricted context skips the resource
     * load, and a font that is missing or unsupported falls back silently to the family or index
     * typeface.
     */
    public Typeface loadTypeface(Context context) {
        if (typefaceLoaded)
            return typeface;
        if (!context.isRestricted()) {
            try {
                typeface = FontLoader.load(context, fontId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException ignored) {
            } catch (Resources.NotFoundException ignored) {
            } catch (Exception e) {
                Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            }
        }

        updateTypeface();
        typefaceLoaded = true;
        return typeface;
    }

    /**
     * The current typeface is applied at once for measuring and again when the font arrives, and
     * the callback is invoked directly, so it must not be null.
     */
    public void updateMeasureState(final Context ctx, final TextPaint textPaint, FontCallback callback) {
        applyTypeface(textPaint, getTypeface());
        fetchFontAsync(ctx, new FontCallback() {
            @Override
            public void onFontRetrieved(Typeface tf, boolean cached) {
                applyTypeface(textPaint, tf);
                callback.onFontRetrieved(tf,cached);
            }
            @Override
            public void onFontRequestFailed(int reason) {
                callback.onFontRequestFailed(reason);
            }
        });
    }

    /**
     * With no font resource there is nothing to wait for, and the callback fires at once with
     * cached set to true. Every async failure also sets typefaceLoaded, so later calls report the
     * fallback rather than trying again.
     */
    public void fetchFontAsync(Context context, final FontCallback callback) {
        if (EventType.shouldLoadFontSynchronously()) {
            loadTypeface(context);
        } else {
            updateTypeface();
        }
        if (fontId == 0)
            typefaceLoaded = true;

        if (typefaceLoaded) {
            callback.onFontRetrieved(typeface, true);
            return;
        }

        try {
            FontLoader.loadAsync(context, fontId, new FontLoader.Callback() {
                @Override
                public void onFailed(int i) {
                    typefaceLoaded = true;
                    callback.onFontRequestFailed(i);
                }

                @Override
                public void onFontLoaded(Typeface tf) {
                    // The loaded font is recreated with the stored style before it is cached and
                    // reported.
                    typeface = Typeface.create(tf, textStyle);
                    typefaceLoaded = true;
                    callback.onFontRetrieved(typeface, false);
                }
            }, null);
        } catch (Resources.NotFoundException ignored) {
            typefaceLoaded = true;
            // The failure reason codes are passed through to the callback unchanged.
            callback.onFontRequestFailed(1);
        } catch (Exception e) {
            Log.d("TextAppearance", "Error loading font " + fontFamily, e);
            typefaceLoaded = true;
            callback.onFontRequestFailed(-3);
        }
    }

    public void updateDrawState(Context context, TextPaint textPaint, FontCallback callback) {
        applyTextPaintState(context, textPaint, callback);

        // Black is used when the appearance has no text color.
        int textColorInt = Color.BLACK;
        if (textColor != null) {
            textColorInt = textColor.getColorForState(textPaint.drawableState,
                    textColor.getDefaultColor());
        }
        textPaint.setColor(textColorInt);

        textPaint.setShadowLayer(
                shadowRadius,
                shadowDx,
                shadowDy,
                shadowColor != null
                        ? shadowColor.getColorForState(textPaint.drawableState,
                        shadowColor.getDefaultColor())
                        : 0
        );
    }

    /**
     * On the asynchronous path the paint may change again later, when the font arrives.
     */
    public void applyTextPaintState(Context context, TextPaint textPaint, FontCallback callback) {
        if (EventType.shouldLoadFontSynchronously()) {
            Typeface typeface = loadTypeface(context);
            applyTypeface(textPaint, typeface);
        } else {
            updateMeasureState(context, textPaint, callback);
        }
    }

    public void applyTypeface(TextPaint textPaint, Typeface tf) {
        textPaint.setTypeface(tf);

        // Only the style bits the typeface lacks are faked: textStyle BOLD_ITALIC (3) on a bold
        // typeface (1) leaves 2, which gives a -0.25 skew and no fake bold.
        int style = textStyle & ~tf.getStyle();
        textPaint.setFakeBoldText((style & Typeface.BOLD) != 0);
        textPaint.setTextSkewX((style & Typeface.ITALIC) != 0 ? -0.25f : 0);

        textPaint.setTextSize(textSize);
    }
}
