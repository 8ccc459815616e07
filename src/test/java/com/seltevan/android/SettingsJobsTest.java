package com.seltevan.android;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.WindowManager;
import app.GameEngine;
import app.layers.SettingsScreen2;
import app.map.FileStore;
import app.ui2.ItemListView;
import app.ui2.PanelView;
import app.ui2.TreeNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job S5 of jobs.md, from MainActivity's start; its taps into the settings list serve the other jobs' tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class SettingsJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S5: a choice made in the settings screen is applied and written to the settings file. */
    @Test
    public void s5SettingChosenInSettingsScreenIsKept() throws Exception {
        app = toMap(new AppHarness());
        settingsEntry(app, 2); // the display settings (494): its tab 85 opens on the first row, SMCI
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.ui3.AlertDialog2, 10000));
        app.tap(100, 85);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(100, 55); // its first choice, 1382.0
        assertTrue(app.runUntil(() -> GameEngine.getIntSetting("SMCI", 1) == 0, 10000));
        app.key(KeyEvent.KEYCODE_BACK); // leaving the panel writes the settings file
        assertTrue(app.runUntil(() -> String.valueOf(FileStore.readFile("key_data")).contains("SMCI|0"), 10000));
    }

    /** S5: turning the backlight (tab 79's 1374) off lets the screen dim at once. */
    @Test
    public void s5BacklightChoiceIsApplied() throws Exception {
        app = toMap(new AppHarness());
        settingsEntry(app, 2);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.ui3.AlertDialog2, 10000));
        app.tap(391, 38); // tab 79
        app.run(500);
        app.tap(100, 135); // its second row, BACK_LIGHT_BRIGHT
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(100, 55); // its first choice, 1359.0
        assertTrue(app.runUntil(() -> (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0, 10000));
        app.key(KeyEvent.KEYCODE_BACK); // leaves the panel and the settings list, back to the map
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 5000));
    }

    /** Starts past the agreement (accepted on an earlier run) and waits for the map. */
    public static AppHarness toMap(AppHarness harness) throws Exception {
        return StartJobsTest.startToMap(harness, null);
    }

    /** Opens the settings list from the map: "my" on the button strip, then the last entry of its menu. */
    public static SettingsScreen2 openSettings(AppHarness app) throws Exception {
        // back to the map or to the settings list a page was opened from
        for (int k = 0; k < 4 && !(GameEngine.getMainTemplate() instanceof SettingsScreen2) && GameEngine.getMainTemplate() != GameEngine.uiManager; k++)
            app.key(KeyEvent.KEYCODE_BACK);
        if (!(GameEngine.getMainTemplate() instanceof SettingsScreen2)) {
            app.tap(290, 770);
            assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ItemListView.class) != null, 10000));
            PanelView menu = GameEngine.displayView.getViewOfType(ItemListView.class);
            app.tap(menu.bounds.getCenterX(), menu.bounds.y + menu.bounds.height - 20);
            assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsScreen2, 10000));
        }
        SettingsScreen2 settings = (SettingsScreen2) GameEngine.getMainTemplate();
        TreeNode last = settings.getNodeAt(settings.getNodeCount() - 1);
        assertTrue(app.runUntil(() -> last.bounds != null && last.bounds.y > AppHarness.HEIGHT / 2, 10000)); // laid out
        return settings;
    }

    /** Taps the settings entry with the given id, first dragging the list until the entry is clear of the button strip. */
    public static void settingsEntry(AppHarness app, int id) throws Exception {
        SettingsScreen2 settings = openSettings(app);
        TreeNode row = null;
        for (int i = 0; i < settings.getNodeCount(); i++) if (Integer.valueOf(id).equals(settings.getNodeAt(i).userData)) row = settings.getNodeAt(i);
        for (int k = 0; k < 6 && row.bounds.y + row.bounds.height - settings.getScrollY() > 740; k++) app.drag(240, 600, 240, 350);
        for (int k = 0; k < 6 && row.bounds.y - settings.getScrollY() < 40; k++) app.drag(240, 300, 240, 550);
        app.tap(240, row.bounds.getCenterY() - settings.getScrollY());
    }
}
