/*
 * Puts a string on the system clipboard as plain text labelled "lonlat". It reaches the clipboard
 * service through the application context of MainActivity.instance, which must already be set.
 */
package app.map;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.seltevan.android.MainActivity;

public class ClipboardUtil {
    public static void copyToClipboard(String text) {

        Context context = MainActivity.instance.getApplicationContext();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("lonlat", text);

        clipboard.setPrimaryClip(clip);
    }
}
