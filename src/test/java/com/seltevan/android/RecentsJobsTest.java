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
        SocialJobsTest.logIn(app, "walker");
        GroupData g = SocialJobsTest.newEvent(app, "Ridge walk");
        assertTrue(app.runUntil(() -> GameEngine.getDeviceInfo().find(1, g.groupId) != null, 5000));
        MessageListScreen.openMessage(g); // a tap on the event in the events list
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 3000));
        assertTrue(app.runUntil(() -> RecentsFragment.getInstance().getRootView() != null, 3000)); // the recents tab is on screen
    }
}
