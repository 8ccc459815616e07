// Stand-in for Material Components' TextAppearanceFontCallback (Google's Maven only).
package app.text.style;

import android.graphics.Typeface;

public interface FontCallback {
    void onFontRetrieved(Typeface typeface, boolean cached);

    void onFontRequestFailed(int reason);
}
