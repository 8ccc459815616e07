// Stand-in for AndroidX core's WrappedDrawable (Google's Maven only): a drawable that wraps another.
package app.compat;

import android.graphics.drawable.Drawable;

public interface DrawableWrapper {
    Drawable getWrappedDrawable();
}
