package app.gps;

import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.track3.GpsBluetoothConnection;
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
        GpsBluetoothConnection gps = connect(new AppHarness());
        assertTrue(app.runUntil(gps::isReady, 60000));
        gps.showMenu(); // the device list's setting icon
        assertTrue(app.runUntil(() -> GameEngine.displayView.getFocusView() instanceof OptionList, 60000));
        DeviceMenuJobsTest.pick((OptionList) GameEngine.displayView.getFocusView(), ChannelEditor.class);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ChannelEditor, 60000));
        ChannelEditor editor = (ChannelEditor) GameEngine.getMainTemplate();
        // the menu asked the radio for its settings again; its answer fills the page
        assertTrue(app.runUntil(() -> editor.radioSettings != null, 60000));
        editor.sqSpinner.onConfirmed(0, 7, null); // squelch level 7 picked in the choice list
        assertTrue(app.runUntil(() -> receiver.received.stream().anyMatch(c -> c.startsWith("$GPSNCFG,") && c.contains(",SQ,7,")), 60000));
    }
}
