package app.tasks2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;
import app.GameEngine;
import app.chat.SocialJobsTest;
import com.seltevan.android.AppHarness;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job C13: the periodic alerts that the engine starts (TaskRegistry.startAll): low battery (APL). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class AlertJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c13_lowBatteryAlert() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.open(app);
        assertNotNull(TaskRegistry.getInstance().getTask("APL"));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendBroadcast(battery);
        String alert = GameEngine.getLocalizedString(1032);
        // the alert waits for an idle moment: a list page left untouched for a second
        GameEngine.registerScene(new app.chat.MessageListScreen());
        assertTrue(app.runUntil(() -> alert.equals(GameEngine.getMessageText()), 15000));
        assertNotNull("spoken through the platform's text to speech", ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
