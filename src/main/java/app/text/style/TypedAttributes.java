package app.text.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import compat.ResourceLoader;

/**
 * Reads TypedArray attributes, loading referenced resources through ResourceLoader where possible.
 */
public class TypedAttributes {

    /** Returns index if the array has a value there, else fallbackIndex */
    static int selectAttr(TypedArray a, int index, int fallbackIndex) {
        // Lets a newer attribute take priority over an older one: the fallback index is used only
        // when index is unset.
        return a.hasValue(index) ? index : fallbackIndex;
    }

    /** Read ColorStateList, loading a referenced resource first */
    public static ColorStateList readColorStateList(Context ctx, TypedArray a,int index) {
        // Resource references go through ResourceLoader first. A literal colour gives resId 0, and
        // a null result from the loader also falls through to the plain TypedArray read.
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList cl = ResourceLoader.getColorStateList(ctx, resId);
                if (cl != null)
                    return cl;
            }
        }
        // Returns null when the attribute is absent.
        return a.getColorStateList(index);
    }

    /**
     * Same rule as readColorStateList, for the AppCompat TintTypedArray wrapper.
     */
    public static ColorStateList readColorStateListCompat(Context ctx, TintTypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList cl = ResourceLoader.getColorStateList(ctx, resId);
                if (cl != null)
                    return cl;
            }
        }
        return a.getColorStateList(index);
    }

    /** Read dimension value, resolving theme attr references */
    public static int readDimensionPixelSize(Context ctx, TypedArray a, int index, int defValue) {
        TypedValue value = new TypedValue();
        // A "?attr/..." value is resolved against the context theme, not the style. value.data
        // then holds the referenced attribute id, and defValue is used if the theme does not set
        // it.
        if (a.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray arr = ctx.getTheme().obtainStyledAttributes(new int[] {value.data});
            int dimension = arr.getDimensionPixelSize(0, defValue);
            arr.recycle();
            return dimension;
        }
        return a.getDimensionPixelSize(index, defValue);
    }
    /** Read Drawable, loading a referenced resource first */
    public static Drawable readDrawable(Context ctx, TypedArray a,int index) {
        // Same order as readColorStateList. Loader first, TypedArray as the fallback.
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            if (resId != 0) {
                Drawable d = ResourceLoader.getDrawable(ctx, resId);
                if (d != null)
                    return d;
            }
        }
        return a.getDrawable(index);
    }

    /**
     * Returns null when the attribute is absent or is not a resource reference. Each call builds
     * and parses a new TextAppearance.
     */
    public static TextAppearance readTextAppearance(Context ctx, TypedArray a,int index) {
        TextAppearance appearance = null;
        if (a.hasValue(index)) {
            int appearanceId = a.getResourceId(index, 0);
            if (appearanceId != 0) {
                appearance = new TextAppearance(ctx, appearanceId);
            }
        }
        return appearance;
    }
}
