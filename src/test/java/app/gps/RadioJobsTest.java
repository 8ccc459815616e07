package app.gps;

import static org.junit.Assert.assertTrue;

import app.GameEngine;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * D4 (jobs.md): the radio tuning page (settings 1354) finds the MR51 radio by BLE scan, connects over GATT (FFF0)
 * and writes its tuning registers ($GPRTNW, four words of four register bytes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RadioJobsTest extends DeviceHost {

    @Test
    public void d4TuneRadioOverBle() throws Exception {
        app = new AppHarness().setting("", "1").start();
        assertTrue(app.runUntil(DeviceHost::mapShown, 60000));
        receiver = app.bt().device;
        settings(app, 20); // 1354
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TuneScreen, 60000));
        // the link is up: the page's connection greeted the radio
        assertTrue(app.runUntil(() -> !receiver.received.isEmpty(), 60000));
        // the write button (306) sends the page's register values: channel gains 48, then the listed defaults,
        // attenuation 33 sent as 137-33
        String expected = "$GPRTNW," + (48 * 0x01010101) + "," + (48 | 48 << 8 | 48 << 16 | 16 << 24) + ","
                + (11 | 12 << 8 | 49 << 16 | 16 << 24) + "," + (14 | 14 << 8 | 104 << 16 | 62 << 24) + ",*";
        // the page lets the radio go at each version report and finds it again: a tap in between is lost, so it is tapped again
        boolean written = false;
        for (int k = 0; k < 5 && !written; k++) {
            app.tap(267, 722);
            written = app.runUntil(() -> receiver.received.contains(expected), 10000);
        }
        assertTrue(written);
    }
}
