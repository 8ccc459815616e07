package app.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import app.GameEngine;
import app.bluetooth.BleSerialPort;
import app.track3.GpsBluetoothConnection;
import com.seltevan.android.AppHarness;
import java.lang.reflect.Field;
import server.StubServer;
import java.nio.file.Files;
import org.junit.After;
import org.robolectric.shadows.ShadowBluetoothSocket;
import standin.MrGpsDevice;

/** The host side of the devices part's tests: the program from its start, with the MR receiver stand-in on a classic SPP socket. */
public abstract class DeviceHost {
    static final String ADDRESS = "00:11:22:33:44:55";
    protected AppHarness app;
    protected MrGpsDevice receiver;
    /** The receiver's $GPSRVER answer, when not the stand-in's own. */
    protected String versionReport;
    /** The receiver's Bluetooth name. */
    protected String deviceName = "MR51";

    /** Not app.stop(): MainActivity.onDestroy ends the process (System.exit) 100 ms later. */
    @After public void end() {
        if (receiver != null) receiver.stop();
        if (app != null && app.server != null) app.server.stop();
    }

    /** Starts after an earlier run, adds the classic SPP receiver as a scan screen does, and plugs the stand-in into its socket. */
    protected GpsBluetoothConnection connect(AppHarness h, byte[]... logPages) throws Exception {
        app = h.setting("", "1").start();
        assertTrue(app.runUntil(() -> mapShown(), 30000));
        BluetoothAdapter.getDefaultAdapter().enable();
        GameEngine.getStorage().addDevice(ADDRESS, deviceName, "btspp://" + ADDRESS, true, true);
        GpsBluetoothConnection gps = (GpsBluetoothConnection) GameEngine.getStorage().getDevice(ADDRESS);
        assertTrue(app.runUntil(() -> socket(gps) != null, 10000));
        ShadowBluetoothSocket s = shadowOf(socket(gps));
        receiver = new MrGpsDevice(s.getOutputStreamSink(), s.getInputStreamFeeder(), 39.9, 116.4);
        if (versionReport != null) receiver.setVersionReport(versionReport);
        for (byte[] page : logPages) receiver.addLogPage(page);
        receiver.start();
        return gps;
    }

    /** The server stand-in on free ports (no tracker UDP needed here). */
    protected static AppHarness served(AppHarness h) throws Exception {
        h.server = StubServer.start(0, 0, Files.createTempDirectory("server").toString());
        return h.setting("SERVER_HOST", "127.0.0.1:" + h.server.port());
    }

    public static BluetoothSocket socket(GpsBluetoothConnection gps) {
        try {
            Field c = device.StreamDevice.class.getDeclaredField("connection");
            c.setAccessible(true);
            Object link = c.get(gps);
            if (link == null) return null;
            Field s = link.getClass().getDeclaredField("socket");
            s.setAccessible(true);
            BluetoothSocket socket = (BluetoothSocket) s.get(link);
            return socket != null && socket.isConnected() ? socket : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Connects a BLE device the app's scan reported, offering the serial service (notify FFF1, write FFF2).
     * Robolectric answers requestMtu and discoverServices inside the connection callback; a real stack
     * answers later, so the services are reported once more after it, as the phone would.
     */
    public static BluetoothGatt connectBleSerial(AppHarness app, BluetoothDevice device) throws InterruptedException {
        assertTrue(app.runUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 60000));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService serial = new BluetoothGattService(BleSerialPort.SERVICE_FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleSerialPort.CHAR_FFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleSerialPort.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        serial.addCharacteristic(notify);
        serial.addCharacteristic(new BluetoothGattCharacteristic(BleSerialPort.CHAR_FFF2, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(serial);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        app.run(300);
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        return gatt;
    }

    protected static boolean mapShown() {
        try {
            return GameEngine.getScene().getPosition() != null;
        } catch (NullPointerException e) {
            return false;
        }
    }
}
