package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.gps.DeviceHost;
import app.log.LogWriter;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * D5 (jobs.md): the Bluetooth debug screen from the device menu (debug mode) shows the receiver's debug reports and
 * switches its radio; the signal graph (settings 13) samples the power level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DebugJobsTest extends DeviceHost {

    @Test
    public void d5BluetoothDebugScreen() throws Exception {
        BtDebugScreen screen = debugScreen();
        app.tap(450, 38); // its menu
        menuEntry(app, "Rx on");
        assertTrue(app.runUntil(() -> receiver.received.contains("$GPSNCFG,RFD,1,R,ADCG"), 60000));
        // the receiver's debug report of what it received
        assertTrue(app.runUntil(() -> java.util.stream.IntStream.range(0, screen.getNodeCount())
                .anyMatch(i -> "RX $GPSNCFG,RFD,1,R,ADCG".equals(screen.getNodeAt(i).caption)), 60000));

        app.battery(60);
        settings(app, 13); // the signal graph: a sample of the power level (the battery's charge) every 10 s
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SignalGraphScreen, 10000));
        assertTrue(app.runUntil(() -> LogWriter.writeIndex > 0, 30000));
        assertEquals(60, LogWriter.buffer[0]);
    }
}
