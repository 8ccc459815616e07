package app.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.GameEngine;
import app.track3.TrackTestBase;
import com.seltevan.android.AppHarness;
import com.seltevan.android.SettingsJobsTest;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job C13, the spoken time (its own class: the tasks that the engine starts outlive one start). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class QuarterHourJobsTest {
    AppHarness app;
    final TimeZone zone = TimeZone.getDefault();

    @After public void end() { if (app != null) app.stop(); TimeZone.setDefault(zone); }

    /** The time is said at the quarter hours (1363.1 of NATA2) while the GPS is on: the phone's clock set to a zone where one comes in two seconds. */
    @Test public void c13_timeSaidAtTheQuarterHour() throws Exception {
        TimeZone.setDefault(new SimpleTimeZone(0, "Quarter")); // not GMT: the program keeps the phone's zone
        app = SettingsJobsTest.toMap(new AppHarness());
        SettingsJobsTest.settingsEntry(app, 16); // 493
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map4.FormPanel, 10000));
        app.tap(240, 230); // NATA2
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(100, 104); // 1363.1: every 15 minutes
        for (int k = 0; k < 5 && !GameEngine.displayView.isReady(); k++) app.key(android.view.KeyEvent.KEYCODE_BACK);
        TrackTestBase.gpsOn(app);
        app.fix(39.92, 116.38, 50);
        boolean said = false;
        for (int k = 0; k < 3 && !said; k++) { // its check runs about once a second, so a quarter hour's first second may pass between two checks
            long at = System.currentTimeMillis() + 2000;
            TimeZone.setDefault(new SimpleTimeZone((int) -(at % 900000), "Quarter"));
            said = app.runUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                    && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().stream().anyMatch(t -> t.startsWith("\u53ee\u549a ")), 5000);
        }
        assertTrue("the chime and the time, through the platform's text to speech", said);
    }
}
