/*
 * Static helpers that forward tint, hotspot, mirroring, layout-direction and color-filter calls
 * straight to the same Drawable methods with no version checks, plus a wrap/unwrap pair built
 * around DrawableWrapper.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableCompat {
   public static void clearColorFilter(Drawable drawable) {
      drawable.clearColorFilter();
   }

   public static int getLayoutDirection(Drawable drawable) {
      return drawable.getLayoutDirection();
   }

   public static boolean isAutoMirrored(Drawable drawable) {
      return drawable.isAutoMirrored();
   }

   public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
      drawable.setAutoMirrored(mirrored);
   }

   public static void setHotspot(Drawable drawable, float x, float y) {
      drawable.setHotspot(x, y);
   }

   public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
      drawable.setHotspotBounds(left, top, right, bottom);
   }

   public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
      return drawable.setLayoutDirection(layoutDirection);
   }

   public static void setTint(Drawable drawable, int tint) {
      drawable.setTint(tint);
   }

   public static void setTintList(Drawable drawable, ColorStateList tint) {
      drawable.setTintList(tint);
   }

   public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
      drawable.setTintMode(tintMode);
   }

   /**
    * Returns the drawable held inside a DrawableWrapper, or the argument itself otherwise; the
    * cast to T is unchecked, so naming the wrong subtype fails with ClassCastException at the
    * caller's assignment.
    */
   public static <T extends Drawable> T unwrap(Drawable drawable) {
      return drawable instanceof DrawableWrapper ? (T)((DrawableWrapper)drawable).getWrappedDrawable() : (T)drawable;
   }

   /**
    * Returns its argument unchanged, so wrap followed by unwrap gives back the same drawable
    * unless it was already a DrawableWrapper.
    */
   public static Drawable wrap(Drawable drawable) {
      return drawable;
   }
}
