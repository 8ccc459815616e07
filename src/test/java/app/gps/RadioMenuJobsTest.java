package app.gps;

import static org.junit.Assert.assertTrue;

import app.GameEngine;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.OptionList;

/** D4 (jobs.md): the MR radio's channel settings, from the device menu's entry 393, set the squelch on the radio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RadioMenuJobsTest extends DeviceHost {

    @Test
    public void d4ChannelSettingsSquelch() throws Exception {
        connect(new AppHarness(), null);
        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 60000));
        row(app, (OptionList) GameEngine.getMainTemplate(), ChannelEditor.class::isInstance); // 393
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ChannelEditor, 60000));
        ChannelEditor editor = (ChannelEditor) GameEngine.getMainTemplate();
        // the menu asked the radio for its settings again; its answer fills the page
        assertTrue(app.runUntil(() -> editor.radioSettings != null, 60000));
        app.tap(400, 560); // squelch (286): its choices
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 60000));
        row(app, (OptionList) GameEngine.getMainTemplate(), 7); // level 7
        assertTrue(app.runUntil(() -> receiver.received.stream().anyMatch(c -> c.startsWith("$GPSNCFG,") && c.contains(",SQ,7,")), 60000));
    }
}
