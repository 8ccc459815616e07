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

/** Job S5 of jobs.md, from MainActivity's start (helpers in StartJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class SettingsJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S5: a choice made in the settings screen is applied and written to the settings file. */
    @Test
    public void s5SettingChosenInSettingsScreenIsKept() throws Exception {
        app = StartJobsTest.startToMap(new AppHarness(), null);
        app.tap(290, 770); // "my" button, then its settings entry
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(app.ui2.ItemListView.class) != null, 60000));
        app.ui2.PanelView menu = GameEngine.displayView.getViewOfType(app.ui2.ItemListView.class);
        app.tap(menu.bounds.getCenterX(), menu.bounds.y + menu.bounds.height - 20); // its last entry
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.SettingsScreen2, 60000));
        app.tap(100, 300); // the display settings (494): first row SMCI, then its only choice
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.ui3.AlertDialog2, 60000));
        app.tap(100, 85);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 60000));
        app.tap(100, 55);
        assertTrue(app.runUntil(() -> GameEngine.getIntSetting("SMCI", 1) == 0, 60000));
        app.key(KeyEvent.KEYCODE_BACK); // leaving the panel writes the settings file
        assertTrue(app.runUntil(() -> String.valueOf(FileStore.readFile("key_data")).contains("SMCI|0"), 60000));
    }

}
