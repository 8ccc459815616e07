// Stand-in for zxing-android-embedded's CaptureActivity (an AAR that Maven leaves off the class
// path). There is no camera preview here: the picture to scan comes as the intent's data (an image
// Uri, as a camera or gallery would give). It is decoded with zxing core, looked up at run time so
// that this file compiles on its own, and the text goes back as "SCAN_RESULT" with RESULT_OK;
// without a picture or a readable code the result is RESULT_CANCELED.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] decoded = decode(getIntent() == null ? null : getIntent().getData());
        if (decoded == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("SCAN_RESULT", decoded[0]);
            result.putExtra("SCAN_RESULT_FORMAT", decoded[1]);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** The text and format of the code in the image at uri, or null. */
    String[] decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ClassLoader loader = CaptureActivity.class.getClassLoader();
            Class<?> sourceClass = Class.forName("com.google.zxing.RGBLuminanceSource", true, loader);
            Class<?> luminanceClass = Class.forName("com.google.zxing.LuminanceSource", true, loader);
            Class<?> binarizerClass = Class.forName("com.google.zxing.Binarizer", true, loader);
            Class<?> bitmapClass = Class.forName("com.google.zxing.BinaryBitmap", true, loader);
            Object source = sourceClass.getConstructor(int.class, int.class, int[].class).newInstance(width, height, pixels);
            Object binarizer = Class.forName("com.google.zxing.common.HybridBinarizer", true, loader)
                    .getConstructor(luminanceClass).newInstance(source);
            Object binaryBitmap = bitmapClass.getConstructor(binarizerClass).newInstance(binarizer);
            Class<?> readerClass = Class.forName("com.google.zxing.MultiFormatReader", true, loader);
            Object result = readerClass.getMethod("decode", bitmapClass).invoke(readerClass.getConstructor().newInstance(), binaryBitmap);
            Object text = result.getClass().getMethod("getText").invoke(result);
            Object format = result.getClass().getMethod("getBarcodeFormat").invoke(result);
            return new String[]{String.valueOf(text), String.valueOf(format)};
        } catch (Exception e) {
            // no picture, or no code found in it
            return null;
        }
    }
}
