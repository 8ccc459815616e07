/*
 * Starts with a server and writes two rescue teams into the server's rescue.txt. The far team is
 * listed first and lies 500000 units off on both axes; the near team sits on the current position.
 * The test opens the rescue list from the map panel's menu and calls the first row, so a call to
 * 222 rather than 111 shows the list is sorted nearest first.
 */
package com.seltevan.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.GameEngine;
import app.GeoPoint;
import app.gps.DeviceHost;
import app.rescue.RescueView;
import app.util.FileUtil;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;

/** S12: the rescue-team list from the server, nearest first; calling one dials its number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RescueJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s12RescueListCallsNearestTeam() throws Exception {
        app = StartJobsTest.startToMapWithServer(new AppHarness().withServer());
        GeoPoint here = GameEngine.getNetworkManager().getCurrentPosition();
        // convertTo changes here in place, and its x and y are written straight into the rows
        // below.
        here.convertTo((byte) 1);
        // Each row holds a name, x, y, a phone number, a description and then 0, separated by |,
        // with one row per line.
        Files.write(new File(server.ServerState.dir(app.server), "rescue.txt").toPath(),
                ("far team|" + (here.x - 500000) + "|" + (here.y - 500000) + "|111|far away|0\nnear team|" + here.x + "|" + here.y + "|222|close by|0\n").getBytes());
        DeviceHost.settings(app, 28); // 1099: the map panel's menu
        DeviceHost.menuEntry(app, GameEngine.getLocalizedString(867));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof RescueView, 10000));
        // Waits until rescue.dat contains near team, so the server's rows have been fetched before
        // the first row is tapped.
        assertTrue(app.runUntil(() -> String.valueOf(FileUtil.readText("rescue.dat")).contains("near team"), 60000));
        app.tap(240, 60); // select the first (nearest) row, tap it again for its call command
        app.tap(240, 60);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        app.tap(331, 417); // confirm
        // Polls for up to 60000 ms for a started ACTION_CALL whose data is exactly tel:222.
        assertTrue(app.runUntil(() -> app.started.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction()) && "tel:222".equals(i.getDataString())), 60000));
    }
}
