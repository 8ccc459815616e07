/*
 * Writes a GPX track of three points named walk, starts the program on its map, and passes the
 * file in through app.open as if another app had opened it. It then waits for a non-empty walk.ltt
 * in the tracks folder under the image cache directory.
 */
package com.seltevan.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import app.GeoPoint;
import app.map.FileStore;
import app.util.ConfigStore;
import app.GameEngine;
import app.layers.LoginPage;
import app.trace.DeviceListScreen;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;
import ui.dialog.SplashScene;

/** Job S3 of jobs.md, from MainActivity's start (helpers in StartJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class OpenFileJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S3: a GPX file handed over by another app (VIEW) is imported as a track. */
    @Test
    public void s3ViewIntentImportsGpxAsTrack() throws Exception {
        // The harness has not started yet, so the cache directory comes from Robolectric's
        // application rather than app.activity.
        java.io.File gpx = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "walk.gpx");
        java.nio.file.Files.write(gpx.toPath(), ("<gpx><trk><name>walk</name><trkseg><trkpt lat=\"39.9\" lon=\"116.3\"/>"
                + "<trkpt lat=\"39.91\" lon=\"116.31\"/><trkpt lat=\"39.92\" lon=\"116.33\"/></trkseg></trk></gpx>").getBytes());
        app = StartJobsTest.startToMap(new AppHarness(), null);
        app.open(gpx);
        // The subfolder name is looked up with getLocalizedString(1686) rather than written out,
        // so the check follows whatever name the program gives it.
        java.io.File tracks = new java.io.File(GameEngine.getImageCacheDir(), "tracks/" + GameEngine.getLocalizedString(1686));
        // The test requires a length above zero, not mere existence, so a file that has been
        // created but not yet written does not pass; it gives up after 8000 ms.
        assertTrue(app.runUntil(() -> new java.io.File(tracks, "walk.ltt").length() > 0, 8000));
    }

}
