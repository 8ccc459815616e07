package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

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

    /** The device menu's "TX DEBUG" (28): its scan lists the MR6 units seen and ends once an "NB-" name is seen. */
    @Test
    public void txDebugScanEndsAtAnNbName() throws Exception {
        connect(new AppHarness(), null);
        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 60000));
        row(app, (ui.dialog.OptionList) GameEngine.getMainTemplate(), app.gps.MainMenu.class::isInstance); // 390
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.gps.MainMenu, 60000));
        row(app, (app.gps.MainMenu) GameEngine.getMainTemplate(), Integer.valueOf(28)::equals);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TxDebugScreen, 60000));
        TxDebugScreen screen = (TxDebugScreen) GameEngine.getMainTemplate();
        app.tap(240, 738); // its command strip: "BL Scan"
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(app.runUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000));
        BluetoothDevice unit = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(unit).setName("MR6_000042");
        BluetoothDevice nb = adapter.getRemoteDevice("AA:BB:CC:DD:EE:03");
        shadowOf(nb).setName("NB-1");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(unit, -60, new byte[0]);
            scan.onLeScan(nb, -60, new byte[0]);
        }
        app.run(3000);
        assertEquals(1, screen.getNodeCount()); // the unit stays listed
        assertEquals("MR6_000042", screen.getNodeAt(0).userData);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty()); // no scan running
    }
}
