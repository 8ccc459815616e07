package com.seltevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import app.bluetooth.BleSerialPort;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import standin.MrGpsDevice;

/**
 * The host's part of the start command's `bt` (AppHarness.bt): the phone's Bluetooth on, and the
 * Bluetooth GPS receiver stand-in (standin.MrGpsDevice) nearby as the BLE device the app's scans
 * look for (the app's scans are LE scans and connect "blspp://" links over GATT). It answers every
 * LE scan the app runs once a second, as an advertising device does; when the app connects to it
 * (connectGatt) it connects and offers the serial service FFF0: what the app writes to FFF2 goes to
 * the receiver, what the receiver sends comes back as FFF1 notifications. The receiver outlives its
 * connections, as a device does.
 */
public class BtReceiver {
    public static final String ADDRESS = "00:11:22:33:44:55", NAME = "MR51_1001";
    /** The receiver; set its version report or log pages before the app connects. */
    public final MrGpsDevice device;
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice remote;
    final LinkedBlockingQueue<Integer> written = new LinkedBlockingQueue<>();
    final Set<BluetoothGatt> seen = new HashSet<>(), served = new HashSet<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify;
    volatile boolean running = true;
    /** The write reports to the app, in order, on a thread of their own. */
    final ExecutorService writeReports = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BtReceiver-writes");
        t.setDaemon(true);
        return t;
    });

    BtReceiver(Activity activity) {
        adapter.enable();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        remote = adapter.getRemoteDevice(ADDRESS);
        shadowOf(remote).setName(NAME);
        InputStream fromApp = new InputStream() {
            public int read() {
                try {
                    return written.take();
                } catch (InterruptedException e) {
                    return -1;
                }
            }
        };
        OutputStream toApp = new OutputStream() {
            public void write(int b) {
                send(new byte[] {(byte) b});
            }

            public void write(byte[] b, int off, int len) {
                send(Arrays.copyOfRange(b, off, off + len));
            }
        };
        device = new MrGpsDevice(fromApp, toApp, 39.9, 116.4);
        device.start();
        Thread t = new Thread(this::serve, "BtReceiver");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        device.stop();
    }

    void serve() {
        for (int tick = 0; running; tick++) {
            try {
                if (tick % 5 == 0) {
                    for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                        scan.onLeScan(remote, -40, new byte[0]);
                    }
                }
                for (BluetoothGatt g : new ArrayList<>(shadowOf(remote).getBluetoothGatts())) {
                    // a connection is answered on the round after the app made it, as a stack answers later
                    if (!seen.add(g) && served.add(g) && !shadowOf(g).isClosed()) connect(g);
                }
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace(); // a list changed under us: next round
            }
        }
    }

    /** Connects, then reports the serial service; captures what the app writes. */
    void connect(BluetoothGatt g) {
        BluetoothGattCallback callback = shadowOf(g).getGattCallback();
        BluetoothGattService serial = new BluetoothGattService(BleSerialPort.SERVICE_FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(BleSerialPort.CHAR_FFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(BleSerialPort.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        serial.addCharacteristic(n);
        serial.addCharacteristic(new BluetoothGattCharacteristic(BleSerialPort.CHAR_FFF2, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                callback.onConnectionStateChange(gatt, status, newState);
            }

            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                callback.onMtuChanged(gatt, mtu, status);
            }

            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                for (byte b : c.getValue()) written.add(b & 0xFF);
                // Robolectric reports the write inside writeCharacteristic; a stack reports it after that returned
                writeReports.execute(() -> callback.onCharacteristicWrite(gatt, c, status));
            }

            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                callback.onCharacteristicRead(gatt, c, status);
            }
        });
        shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        shadowOf(g).addDiscoverableService(serial);
        synchronized (this) {
            gatt = g;
            app = callback;
            notify = n;
        }
        g.discoverServices();
    }

    /** What the receiver sends reaches the app as notifications of at most 200 bytes; nothing while unconnected. */
    synchronized void send(byte[] data) {
        if (gatt == null || shadowOf(gatt).isClosed()) return;
        for (int i = 0; i < data.length; i += 200) {
            notify.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 200)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
