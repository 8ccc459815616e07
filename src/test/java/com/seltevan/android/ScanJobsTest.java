/*
 * Starts without a server and waits until the map is shown. It then draws a KML line of three
 * points as a 400 by 400 QR code in a PNG, opens the QR entry of the map panel's menu, and answers
 * the scanner activity with that picture. The test passes once QR.ltt exists in the tracks folder
 * under the image cache directory.
 */
package com.seltevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.GameEngine;
import app.gps.DeviceHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CaptureActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** S11: a QR code holding a KML, scanned through CaptureActivity, is imported as a track. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class ScanJobsTest {
    AppHarness app;

    /** Not app.stop(): MainActivity.onDestroy ends the process (System.exit) 100 ms later. */
    @After public void end() { if (app != null && app.server != null) app.server.stop(); }

    @Test
    public void s11QrScanImportsKml() throws Exception {
        app = new AppHarness().setting("", "1").start(); // agreement accepted on an earlier run
        assertTrue(app.runUntil(() -> mapShown(), 30000));
        String kml = "<kml><Placemark><name>qr</name><LineString><coordinates>116.1,39.1 116.2,39.2 116.3,39.25</coordinates></LineString></Placemark></kml>";
        BitMatrix m = new QRCodeWriter().encode(kml, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Copies the matrix one pixel per cell, set cells opaque black and the rest opaque white;
        // it was encoded at 400 by 400 to match the bitmap.
        for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) picture.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File png = new File(app.activity.getCacheDir(), "qr.png");
        // Try-with-resources closes the stream, so the PNG is fully written before it is handed to
        // the scanner; PNG is lossless and ignores the quality value.
        try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }

        DeviceHost.settings(app, 28); // 1099: the map panel's menu, its QR entry
        DeviceHost.menuEntry(app, "QR");
        assertTrue(app.runUntil(() -> app.waiting() != null, 10000));
        // The request must name CaptureActivity as its explicit component.
        assertEquals(CaptureActivity.class.getName(), app.waiting().intent.getComponent().getClassName());
        app.pick(png); // the scanner's picture

        File tracks = new File(GameEngine.getImageCacheDir(), "tracks/" + GameEngine.getLocalizedString(1686));
        assertTrue(app.runUntil(() -> new File(tracks, "QR.ltt").exists(), 8000));
    }

    /**
     * Before the scene is built, the getScene chain can throw NullPointerException; returning
     * false instead lets runUntil keep polling.
     */
    static boolean mapShown() {
        try {
            return GameEngine.getScene().getPosition() != null;
        } catch (NullPointerException e) {
            return false;
        }
    }
}
