package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes an image stream into pixels for a PixelSink, which first gets the size, then every
 * pixel as ARGB. Used instead of BitmapHolder's decoder when GameEngine.softJpegDecoder is set.
 */
public class ImageDecoder {

    public interface PixelSink {
        void allocate(int width, int height);

        void setPixel(int x, int y, int color);
    }

    /** Returns false when the stream holds no image that can be decoded. */
    public boolean decode(InputStream in, PixelSink sink) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] row = new int[width];
        sink.allocate(width, height);
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                sink.setPixel(x, y, row[x]);
            }
        }
        bitmap.recycle();
        return true;
    }
}
