package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import app.GameEngine;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * D4 (jobs.md): the radio tuning page (settings 1354) finds an MR51 radio by BLE scan, connects over GATT (FFF0)
 * and writes its tuning registers ($GPRTNW, four words of four register bytes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RadioJobsTest {
    AppHarness app;

    @Test
    public void d4TuneRadioOverBle() throws Exception {
        app = new AppHarness().setting("", "1").start();
        assertTrue(app.runUntil(() -> DeviceHost.mapShown(), 60000));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        com.seltevan.android.AccountJobsTest.settingsEntry(20); // the settings entry 1354
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TuneScreen, 60000));
        TuneScreen tune = (TuneScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 60000));

        BluetoothDevice radio = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(radio).setName("MR51_R1");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(radio, -40, new byte[0]);
        BluetoothGatt gatt = DeviceHost.connectBleSerial(app, radio);

        // the write button (306) sends the page's register values: channel gains 48, then the listed defaults,
        // attenuation 33 sent as 137-33
        String expected = "$GPRTNW," + (48 * 0x01010101) + "," + (48 | 48 << 8 | 48 << 16 | 16 << 24) + ","
                + (11 | 12 << 8 | 49 << 16 | 16 << 24) + "," + (14 | 14 << 8 | 104 << 16 | 62 << 24) + ",*\r\n";
        assertTrue(app.runUntil(() -> shadowOf(gatt).getLatestWrittenBytes() != null, 60000)); // the link is up: its first request went out
        tune.onEvent(tune.writeButton);
        assertTrue(app.runUntil(() -> expected.equals(new String(shadowOf(gatt).getLatestWrittenBytes(), java.nio.charset.StandardCharsets.ISO_8859_1)), 60000));
    }
}
