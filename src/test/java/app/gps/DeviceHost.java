package app.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import app.GameEngine;
import app.editor.MapEditor;
import app.map4.Track;
import app.track3.TrackTestBase;
import app.util.ConfigStore;
import app.bluetooth.BleSerialPort;
import app.layers.SettingsScreen2;
import app.map.BluetoothListActivity;
import app.track3.GpsBluetoothConnection;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.TreeNode;
import app.ui3.TreeView;
import java.util.function.Predicate;
import com.seltevan.android.AppHarness;
import com.seltevan.android.BtReceiver;
import java.lang.reflect.Field;
import server.StubServer;
import java.nio.file.Files;
import org.junit.After;
import standin.MrGpsDevice;

/** The host side of the devices part's tests: the program from its start, with the MR receiver stand-in near the phone (`bt`). */
public abstract class DeviceHost {
    protected AppHarness app;
    protected MrGpsDevice receiver;

    /** Not app.stop(): MainActivity.onDestroy ends the process (System.exit) 100 ms later. */
    @After public void end() {
        if (app != null && app.receiver != null) app.receiver.stop();
        if (app != null && app.server != null) app.server.stop();
    }

    /**
     * Starts after an earlier run, puts the receiver near the phone and adds it as a user does: the
     * settings' Bluetooth scan (18) lists it and its register command connects it.
     */
    protected GpsBluetoothConnection connect(AppHarness h, String versionReport, byte[]... logPages) throws Exception {
        app = h.setting("", "1").start();
        assertTrue(app.runUntil(DeviceHost::mapShown, 30000));
        if (app.server != null && ConfigStore.getInt("autoLogin", 0) != 1) { // the login the server offers: not now
            assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.LoginPage, 30000));
            app.key(KeyEvent.KEYCODE_BACK);
        }
        receiver = app.bt().device;
        if (versionReport != null) receiver.setVersionReport(versionReport);
        for (byte[] page : logPages) receiver.addLogPage(page);
        settings(app, 18);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof BluetoothListActivity
                && ((BluetoothListActivity) GameEngine.getMainTemplate()).getVisibleNodeCount() > 0, 30000));
        int register = ((BluetoothListActivity) GameEngine.getMainTemplate()).menuSplitX - GameEngine.lineHeight * 2;
        app.tap(register, 738); // the list's command strip "A|B": its first command, "register"
        assertTrue(app.runUntil(() -> GameEngine.getStorage().getDevice(BtReceiver.ADDRESS) != null, 30000));
        GpsBluetoothConnection gps = (GpsBluetoothConnection) GameEngine.getStorage().getDevice(BtReceiver.ADDRESS);
        assertTrue(app.runUntil(gps::isReady, 60000));
        app.tap(register, 738); // "register" again: registering stops
        app.key(KeyEvent.KEYCODE_BACK);
        app.key(KeyEvent.KEYCODE_BACK);
        return gps;
    }

    /** The track of a file opened from the library (in its folder, if any) in the editor: what the map shows. */
    protected Track openInLibrary(String folder, String name) throws Exception {
        MapEditor editor = TrackTestBase.editTrack(app, folder, name);
        assertTrue(name, editor.currentGroup() != null);
        return editor.currentGroup().track;
    }

    /** Opens the settings ("my" on the button strip, then its settings) and taps the entry with the given id. */
    public static void settings(AppHarness app, int id) throws Exception {
        // back to the map or to the settings list a page was opened from
        for (int k = 0; k < 4 && !(GameEngine.getMainTemplate() instanceof SettingsScreen2) && GameEngine.getMainTemplate() != GameEngine.uiManager; k++)
            app.key(KeyEvent.KEYCODE_BACK);
        if (!(GameEngine.getMainTemplate() instanceof SettingsScreen2)) {
            app.tap(290, 770);
            app.tap(290, 722);
        }
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsScreen2, 10000));
        row(app, (TreeView) GameEngine.getMainTemplate(), Integer.valueOf(id)::equals);
    }

    /** Taps the row of the list whose data matches. */
    public static void row(AppHarness app, TreeView list, Predicate<Object> data) throws Exception {
        int index = -1;
        for (int i = 0; i < list.getNodeCount(); i++) if (data.test(list.getNodeAt(i).userData)) index = i;
        row(app, list, index);
    }

    /** Taps the list's row with the given index. */
    public static void row(AppHarness app, TreeView list, int index) throws Exception {
        TreeNode row = list.getNodeAt(index);
        assertTrue(app.runUntil(() -> row.bounds != null && row.bounds.height > 0, 10000)); // laid out
        app.run(300);
        app.tap(240, row.bounds.getCenterY() - list.getScrollY());
    }

    /** Taps the entry with the given label in the open popup menu. */
    public static void menuEntry(AppHarness app, String label) throws Exception {
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ItemListView.class) != null, 10000));
        ItemListView menu = (ItemListView) GameEngine.displayView.getViewOfType(ItemListView.class);
        MenuItem root = menu.getRootItem();
        for (int i = 0; i < root.getItemCount(); i++) { // rows of equal height
            if (label.equals(root.getItem(i).getDisplayText())) app.tap(menu.bounds.getCenterX(), menu.bounds.y + menu.bounds.height * (2 * i + 1) / (2 * root.getItemCount()));
        }
    }

    /** The device list (settings 143) and its only row's setting icon: the device menu. */
    public static void deviceMenu(AppHarness app) throws Exception {
        settings(app, 0);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map.TrackListPage, 10000));
        app.run(300);
        app.tap(354, 55); // the row's icons from the right: close, switch, setting
    }

    /** Connected, then the device menu's 390 and its "BT DEBUG" (27, debug mode): the Bluetooth debug screen. */
    protected app.debug.BtDebugScreen debugScreen() throws Exception {
        connect(new AppHarness(), null);
        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 60000));
        row(app, (ui.dialog.OptionList) GameEngine.getMainTemplate(), MainMenu.class::isInstance); // 390
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MainMenu, 60000));
        row(app, (MainMenu) GameEngine.getMainTemplate(), Integer.valueOf(27)::equals); // "BT DEBUG"
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.debug.BtDebugScreen, 60000));
        return (app.debug.BtDebugScreen) GameEngine.getMainTemplate();
    }

    /** The server stand-in on free ports (no tracker UDP needed here). */
    protected static AppHarness served(AppHarness h) throws Exception {
        h.server = StubServer.start(0, 0, Files.createTempDirectory("server").toString());
        return h.setting("SERVER_HOST", "127.0.0.1:" + h.server.port());
    }

    /** The classic SPP socket of a "btspp://" device, once connected. */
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
