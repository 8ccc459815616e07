// Stand-in for zxing-android-embedded's CaptureActivity (an AAR that Maven leaves off the class
// path). There is no camera preview here: the picture to scan comes as the intent's data (an image
// Uri, as a camera or gallery would give). It is decoded as the library's MultiFormatReader would,
// but with the program's own copies of zxing's readers, tried in turn (one-D first, as without the
// try-harder hint): one-D codes (EAN-13 and the like) with zxing core's one-D reader, as the tree
// holds only the abstract UPC/EAN base (UpcEanReader); then QR, Data Matrix, Aztec, PDF417, MaxiCode.
// The text goes back as "SCAN_RESULT" with RESULT_OK; without a picture or
// a readable code the result is RESULT_CANCELED.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import app.maxicode.MaxiCodeReader;
import app.telvetro.QrReader;
import barcode.aztec.AztecReader;
import barcode.core.result.BlockBinarizer;
import barcode.pdf417.Pdf417Reader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.oned.MultiFormatOneDReader;
import datamatrix.DataMatrixReader;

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
            BinaryBitmap image = new BinaryBitmap(new BlockBinarizer(new RGBLuminanceSource(width, height, pixels)));
            for (Reader reader : new Reader[]{new MultiFormatOneDReader(null), new QrReader(), new DataMatrixReader(),
                    new AztecReader(), new Pdf417Reader(), new MaxiCodeReader()}) {
                try {
                    Result result = reader.decode(image);
                    return new String[]{result.getText(), String.valueOf(result.getBarcodeFormat())};
                } catch (ReaderException e) {
                    // not this format: the next reader
                }
            }
            return null;
        } catch (Exception e) {
            // no picture, or no code found in it
            return null;
        }
    }
}
