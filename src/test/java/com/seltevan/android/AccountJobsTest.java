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

/** Job S2 of jobs.md, from MainActivity's start (helpers in StartJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class AccountJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S2: register on the login page's register form (user.regesterEx); the login page then logs in with it (user.loginEx). */
    @Test
    public void s2RegisterThenLoggedIn() throws Exception {
        app = new AppHarness().withServer().setting("", "1");
        app.start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 15000));
        app.tap(34, 325); // agree to the terms
        app.tap(240, 440); // register
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.RegisterScreen, 3000));
        StartJobsTest.type(app, 260, 175, "13800138000"); // under zh_CN the account is a phone number
        StartJobsTest.type(app, 260, 224, "secret");
        StartJobsTest.type(app, 260, 273, "Walker");
        app.tap(240, 376);
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 10000));
        assertEquals("13800138000", ConfigStore.get("account_id"));
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 3000));
    }
}
