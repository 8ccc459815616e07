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
import server.ServerState;
import app.chat.GroupData;
import app.chat.MessageListScreen;
import app.chat.SocialJobsTest;
import app.recents.RecentsFragment;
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

/** S13: an event the user has joined is listed among the recents, which open it in the map's recents tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RecentsJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s13RecentsListOpensEvent() throws Exception {
        app = new AppHarness().withServer();
        int me = ServerState.register(app.server, "walker", "secret");
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Ridge walk", "max_members", 10).findItem("data").getIntByKey("id");
        SocialJobsTest.logIn(app, "walker");
        // the login's sync puts the event among the recents; a tap on it in the events list opens it there
        assertTrue(app.runUntil(() -> GameEngine.getDeviceInfo().find(1, g) != null, 60000));
        SocialJobsTest.openEvent(app, "Ridge walk");
        assertTrue(GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog());
        assertTrue(RecentsFragment.getInstance().getRootView() != null); // the recents tab is on screen
        // back from the event's chat leaves the dialog, and the list's 1115 opens it again
        app.tap(240, 300);
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> !GameEngine.uiManager.getInputDialog().isShown(), 5000));
        SocialJobsTest.openEvent(app, "Ridge walk");
        assertTrue(app.runUntil(() -> GameEngine.uiManager.getInputDialog().isShown(), 5000));
    }
}
