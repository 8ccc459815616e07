package app.map;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.seltevan.android.MainActivity;

/**
 * Bluetooth LE scanning for the device screens, over MainActivity.startBleScan / stopBleScan. One
 * scan runs at a time; each device seen goes to the callback, and a callback answering true ends
 * the scan.
 */
public class HomePage {

    /** Told of each device a scan sees; true ends the scan. */
    public interface ScanCallback {
        default boolean onScanResult(String name, String address, int rssi) {
            return onDeviceFound(name, address, rssi);
        }

        default boolean onDeviceFound(String name, String address, int rssi) {
            return false;
        }
    }

    private static BluetoothAdapter.LeScanCallback current;

    /**
     * True when Bluetooth is on; otherwise asks the user to turn it on (then runs onEnabled) and
     * returns false.
     */
    public static boolean isAvailable(Runnable onEnabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        if (adapter != null && MainActivity.instance != null) {
            MainActivity.instance.requestBluetoothEnable(onEnabled);
        }
        return false;
    }

    public static boolean isAllowed(Runnable onEnabled) {
        return isAvailable(onEnabled);
    }

    /** Stops a running scan and starts one reporting to callback. */
    public static synchronized void startScan(final ScanCallback callback) {
        stopScan();
        if (MainActivity.instance == null) {
            return;
        }
        current = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (callback.onScanResult(device.getName(), device.getAddress(), rssi)) {
                    stopScan(this);
                }
            }
        };
        MainActivity.instance.startBleScan(current);
    }

    public static void startLeScan(ScanCallback callback) {
        startScan(callback);
    }

    public static void startDeviceScan(ScanCallback callback) {
        startScan(callback);
    }

    public static synchronized void stopScan() {
        if (current != null) {
            stopScan(current);
        }
    }

    public static void stopDeviceScan() {
        stopScan();
    }

    private static synchronized void stopScan(BluetoothAdapter.LeScanCallback scan) {
        if (MainActivity.instance != null) {
            MainActivity.instance.stopBleScan(scan);
        }
        if (current == scan) {
            current = null;
        }
    }
}
