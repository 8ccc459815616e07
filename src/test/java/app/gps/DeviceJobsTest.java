package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import app.GameEngine;
import app.GeoPoint;
import app.map.BluetoothListActivity;
import app.track3.GpsBluetoothConnection;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;
import standin.MrGpsDevice;

/** The devices part's job D1 (jobs.md) from the program's start; D2, D3, D5 are in classes of their own (fresh engine statics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DeviceJobsTest extends DeviceHost {
    /**
     * D1: the receiver found by the Bluetooth scan connects over BLE, answers the handshake and becomes the position source;
     * the list's register sends its registration (its id and ID, model and SIM's ICCID) to the server and, highlighted, marks its row "R".
     */
    @Test
    public void d1BluetoothReceiverIsPositionSource() throws Exception {
        GpsBluetoothConnection gps = connect(served(new AppHarness()), null);
        // the list, closed by Back after its register, no longer scans nor listens to the receiver
        assertTrue(app.runUntil(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 10000));
        assertTrue(gps.listeners.stream().noneMatch(BluetoothListActivity.class::isInstance));
        app.tap(185, 770); // the strip's GPS button, then its "on" (248)
        app.tap(187, 734);
        assertTrue(app.runUntil(() -> GameEngine.getStorage().getPosition() != null && GameEngine.getStorage().getPosition().y != 0, 30000));
        assertTrue(receiver.isOutputOn());
        GeoPoint p = GameEngine.getStorage().getPosition();
        assertEquals(3990000, p.y, 2);
        assertEquals(11640000, p.x, 2);
        assertEquals("1001", gps.versionInfo.deviceId);

        settings(app, 18); // the list again, its register: the registration goes to the server, and the row is marked once highlighted
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof BluetoothListActivity
                && ((BluetoothListActivity) GameEngine.getMainTemplate()).getVisibleNodeCount() > 0, 30000));
        BluetoothListActivity list = (BluetoothListActivity) GameEngine.getMainTemplate();
        app.tap(list.menuSplitX - GameEngine.lineHeight * 2, 738);
        assertTrue(app.runUntil(() -> {
            app.json.JsonItem d = ServerState.find(app.server, "devices", "full_id", "1001");
            return d != null && d.getIntByKey("id") == 1001 && MrGpsDevice.ICCID.equals(d.getStringByKey("ccid")) && "MR51".equals(d.getStringByKey("type"));
        }, 60000));
        assertTrue(app.runUntil(() -> list.getVisibleNode(0).caption.endsWith("R"), 90000));
    }
}
