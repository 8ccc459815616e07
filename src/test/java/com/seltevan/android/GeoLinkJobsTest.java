/*
 * Starts the program on its map, hands it a geo: link for latitude 30.5 and longitude 104.1, and
 * checks that one marker appears exactly at the map's new position, which must lie within 50 units
 * of those coordinates once converted.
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

/** Job S4 of jobs.md, from MainActivity's start (helpers in StartJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class GeoLinkJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S4: a geo: link moves the map there and puts a marker on it. */
    @Test
    public void s4GeoLinkMovesMapAndMarks() throws Exception {
        app = StartJobsTest.startToMap(new AppHarness(), null);
        app.view("geo:30.5,104.1");
        // Polls for up to 3000 ms until exactly one widget of kind 0 is on the map, so a second
        // marker fails the test as surely as none.
        assertTrue(app.runUntil(() -> GameEngine.getMapView().getWidgetsOfKind(0).size() == 1, 3000));
        GeoPoint p = GameEngine.getMapView().getPosition();
        assertEquals(p.toString(), ((app.poi.Widget) GameEngine.getMapView().getWidgetsOfKind(0).get(0)).getPosition().toString());
        // convertTo changes p in place, because x and y are read from the same object afterwards;
        // the expected values are the degrees times 100000, so 104.1 gives 10410000 and 30.5 gives
        // 3050000.
        p.convertTo((byte) 1);
        assertEquals(10410000, p.x, 50);
        assertEquals(3050000, p.y, 50);
    }

}
