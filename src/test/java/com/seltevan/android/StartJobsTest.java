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

/** The start jobs (jobs.md S1-S13), each from MainActivity's start with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class StartJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S1: splash with the agreement on the first run, version check, login offer, map, its buttons, back key. */
    @Test
    public void s1StartShowsSplashAgreementThenMapAndButtonsOpenScreens() throws Exception {
        app = new AppHarness().withServer().start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 10000));
        assertNotNull(GameEngine.displayView.getViewOfType(SplashScene.class));
        app.run(500); // the splash's colour covers the screen, also below its width (480)
        assertEquals(app.screen.getPixel(20, 100), app.screen.getPixel(20, 600));
        app.tap(331, 433); // the agreement's accept button
        assertTrue(GameEngine.getLongSetting("", 0L) != 0L);
        // the version check passes against the server, the map panel comes up and login is offered
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 15000));
        assertNull(GameEngine.displayView.getViewOfType(SplashScene.class));
        app.tap(24, 40); // the login page's back button
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 3000));
        app.tap(84, 770); // first button of the strip
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof DeviceListScreen, 3000));
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 3000));
        // a network type picked at the splash checks the version again: the splash waits for that check
        SplashScene splash = new SplashScene(false);
        splash.applyDocks(); // the agreement accepted above
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(splash, "restartCheck");
        splash.recordTouchTime();
        assertEquals(false, org.robolectric.util.ReflectionHelpers.getField(splash, "ready"));
    }


    /** Starts with the agreement accepted on an earlier run and waits for the map panel. */
    static AppHarness startToMap(AppHarness harness, Intent intent) throws Exception {
        AppHarness app = harness.setting("", "1").start(intent);
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 15000));
        return app;
    }


    /** Taps a text field and types into the on-screen editor once it has opened there. */
    static void type(AppHarness app, int x, int y, String text) throws Exception {
        app.tap(x, y);
        assertTrue(app.runUntil(() -> {
            android.widget.EditText e = AppHarness.find(app.activity.getWindow().getDecorView(), android.widget.EditText.class);
            return e != null && Math.abs(e.getTop() - y) < 40;
        }, 3000));
        app.text(text);
    }


    /** Starts with the server stand-in and the agreement accepted; leaves the login page it offers for the map. */
    static AppHarness startToMapWithServer(AppHarness harness) throws Exception {
        AppHarness app = harness.setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 15000));
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 3000));
        return app;
    }
}
