/*
 * Keeps the encoded MID record as the UTF-8 bytes of one file in the app's private files folder,
 * replacing it on each write and reading it back whole as text. Reads and writes lock on this
 * store so they don't interleave. Errors are logged, not thrown, and a missing or unreadable file
 * reads as null.
 */
package app.identity;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the MID record in a file of the app's private files folder.
 */
final class FileMidStore extends MidStore {
    private static final String FILE_NAME = "mid.dat";

    public FileMidStore(Context context) {
        super(context);
    }

    private File file() {
        return new File(this.context.getFilesDir(), FILE_NAME);
    }

    @Override
    protected final void writeToStore(String encodedData) {
        synchronized (this) {
            Log.i("MID", "write mid to file");
            // Opening the stream truncates the file, so a shorter record leaves no bytes of the
            // old one behind.
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(encodedData.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w("MID", e);
            }
        }
    }

    @Override
    protected final boolean isAvailable() {
        return this.context.getFilesDir() != null;
    }

    @Override
    protected final String readFromStore() {
        synchronized (this) {
            Log.i("MID", "read mid from file");
            File f = file();
            if (!f.exists()) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(f)) {
                // One read may return fewer bytes than asked, so the loop repeats until the buffer
                // is full; if the stream ends early, only the n bytes read are decoded.
                byte[] data = new byte[(int) f.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                return new String(data, 0, n, StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.w("MID", e);
                return null;
            }
        }
    }
}
