package app.tasks2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;
import app.GameEngine;
import com.seltevan.android.AppHarness;
import com.seltevan.android.SettingsJobsTest;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job C13: the periodic alerts that the engine starts (TaskRegistry.startAll), and their settings under 493. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class AlertJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** Low battery (APL) is said once the user rests on a list; the spoken-alert interval (NATA2) is chosen in 493. */
    @Test public void c13_lowBatteryAlertAndAlertSettings() throws Exception {
        app = SettingsJobsTest.toMap(new AppHarness());
        assertNotNull(TaskRegistry.getInstance().getTask("APL"));
        SettingsJobsTest.openSettings(app);
        // the alert waits for an idle moment: the settings list left untouched for a second
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        String alert = GameEngine.getLocalizedString(1032);
        assertTrue(app.runUntil(() -> alert.equals(GameEngine.getMessageText()), 15000));
        assertTrue("spoken through the platform's text to speech", app.runUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 15000));
        SettingsJobsTest.settingsEntry(app, 16); // 493
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map4.FormPanel, 10000));
        app.tap(240, 230); // its fourth row, NATA2 (1362)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(100, 153); // 1363.2 of its five
        NavigationNotifier notifier = (NavigationNotifier) TaskRegistry.getInstance().getTask("ATS");
        assertTrue(app.runUntil(() -> notifier.mode == 2, 10000));
    }
}
