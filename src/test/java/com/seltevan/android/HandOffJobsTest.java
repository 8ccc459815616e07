/*
 * Starts the program on its map and sends three links through GameEngine.midlet.dispatch: a phone
 * number, a web address and a share: link to a GPX file written into the cache directory. After
 * 300 ms of run time it turns every intent the activity started into "action data" text. It then
 * checks for a call to the number, a view of the address and a chooser.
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

/** Job S8 of jobs.md, from MainActivity's start (helpers in StartJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class HandOffJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S8: the dispatcher hands tel:, http and share: links to other apps. */
    @Test
    public void s8UrlDispatcherHandsOff() throws Exception {
        app = StartJobsTest.startToMap(new AppHarness(), null);
        GameEngine.midlet.dispatch("tel:110");
        GameEngine.midlet.dispatch("https://example.org/a");
        java.io.File f = new java.io.File(app.activity.getCacheDir(), "a.gpx");
        // The file gets its content before its share: link is dispatched, so the path names an
        // existing, non-empty file.
        java.nio.file.Files.write(f.toPath(), "<gpx/>".getBytes());
        GameEngine.midlet.dispatch("share:" + f.getPath());
        // The assertions read app.started only after this run, which gives the three dispatched
        // links 300 ms to turn into started intents.
        app.run(300);
        java.util.List<String> started = new java.util.ArrayList<>();
        // The chooser carries no data, so getDataString returns null and the concatenation writes
        // it as the text null, which is what the third assertion looks for; started.toString() is
        // the failure message, so a miss lists every started intent.
        for (Intent i : app.started) started.add(i.getAction() + " " + i.getDataString());
        assertTrue(started.toString(), started.contains(Intent.ACTION_CALL + " tel:110"));
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " https://example.org/a"));
        assertTrue(started.toString(), started.contains(Intent.ACTION_CHOOSER + " null"));
    }

}
