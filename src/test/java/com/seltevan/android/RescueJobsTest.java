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
import app.util.FileUtil;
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

/** S12: the rescue-team list from the server, nearest first; calling one dials its number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RescueJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s12RescueListCallsNearestTeam() throws Exception {
        AppHarness h = new AppHarness().withServer();
        java.nio.file.Files.write(new java.io.File(server.ServerState.dir(h.server), "rescue.txt").toPath(),
                "far team|11000000|3000000|111|far away|0\nnear team|11640000|3990000|222|close by|0\n".getBytes());
        app = StartJobsTest.startToMapWithServer(h);
        GameEngine.getMapView().moveTo(new GeoPoint(11640000, 3990000, (byte) 1));
        GameEngine.registerScene(new app.rescue.RescueView()); // nothing in the program (first commit included) opens it
        assertTrue(app.runUntil(() -> String.valueOf(FileUtil.readText("rescue.dat")).contains("near team"), 60000));
        app.tap(240, 60); // select the first (nearest) row, tap it again for its call command
        app.tap(240, 60);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        app.tap(331, 417); // confirm
        assertTrue(app.runUntil(() -> app.started.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction()) && "tel:222".equals(i.getDataString())), 60000));
    }
}
