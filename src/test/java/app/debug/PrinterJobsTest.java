package app.debug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import app.GameEngine;
import app.bluetooth.BleSerialPort;
import app.events.EventBus;
import app.gps.DeviceHost;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * D7 (jobs.md): the Bluetooth debug screen finds an "RS232" thermal printer by BLE scan and connects over GATT (FFF0).
 * Printing itself can't be shown: ThermalPrinter.Frame encodes the text with a charset name the code hides ("").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PrinterJobsTest extends DeviceHost {

    @Test
    public void d7ThermalPrinterConnects() throws Exception {
        BtDebugScreen screen = debugScreen();
        app.tap(450, 38); // its menu
        menuEntry(app, "Connect Printer");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"); // the printer, seen by the scan
        shadowOf(printer).setName("RS232-P1");
        assertTrue(app.runUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 10000));
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) scan.onLeScan(printer, -60, new byte[0]);
        android.bluetooth.BluetoothGatt gatt = connectBleSerial(app, printer);
        String connected = "RS232-P1" + GameEngine.getLocalizedString(397);
        assertTrue(app.runUntil(() -> connected.equals(GameEngine.getMessageText()), 8000));
        // among the receiver's debug reports
        assertTrue(java.util.stream.IntStream.range(0, screen.getNodeCount()).anyMatch(i -> "RS232-P1 Opened".equals(screen.getNodeAt(i).caption)));
        // its connect reply, split over two notifications, is read whole once they stop
        java.util.List<Object> log = new java.util.ArrayList<>();
        EventBus.getInstance().addListener("", new EventBus.Listener() { public void onEvent(String k, Object m) { log.add(m); } });
        android.bluetooth.BluetoothGattCharacteristic fff1 = gatt.getServices().get(0).getCharacteristic(BleSerialPort.CHAR_FFF1);
        app.run(600);
        for (byte[] part : new byte[][] {{(byte) 0xAA}, {(byte) 0xBB, 1, 0}}) {
            fff1.setValue(part);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);
            app.run(100);
        }
        assertTrue(app.runUntil(() -> log.contains("Printer Connect Succeed"), 3000));
    }
}
