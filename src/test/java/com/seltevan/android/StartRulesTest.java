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

/** Rules of the start (S1): the agreement can't be closed past with its close button; scenes dock above the button strip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class StartRulesTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void agreementStaysUntilAnsweredAndScenesLeaveTheStripFree() throws Exception {
        app = new AppHarness().start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 10000));
        ProgressDialog agreement = (ProgressDialog) GameEngine.getMainTemplate();
        app.tap(agreement.bounds.x + 24, agreement.bounds.y + 14); // its close (back) icon
        app.run(500);
        assertTrue(GameEngine.getMainTemplate() == agreement);
        assertEquals(0L, GameEngine.getLongSetting("", 0L));
        // the splash covers the screen; the agreement, like every registered scene, stays above the strip
        assertEquals(AppHarness.HEIGHT, GameEngine.displayView.getViewOfType(SplashScene.class).bounds.height);
        assertTrue(agreement.bounds.y + agreement.bounds.height <= GameEngine.displayView.getViewOfType(app.ui3.ItemStrip.class).bounds.y);
    }
}
