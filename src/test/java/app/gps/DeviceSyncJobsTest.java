package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.util.DateUtil;
import app.json.JsonItem;
import app.map4.Track;
import app.track3.GpsBluetoothConnection;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;
import ui.dialog.OptionList;

/** D3 (jobs.md): magic sync, relay, iGate; in its own class so that the engine's statics start fresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DeviceSyncJobsTest extends DeviceHost {
    /**
     * D3: magic sync pulls the device's log (the fixes it logged since its start), relaying nothing; the receiver hears
     * another unit (start command's `unit`); the device menu's 389, its last row (328) switched on (GIM), the next
     * connection's sync relays the device's own points under its id (1001, its version report's UI) and, through the
     * iGate, the other unit's position; the other unit's marker comes up without its track opening in the editor.
     */
    @Test
    public void d3MagicSyncRelaysToIGate() throws Exception {
        GpsBluetoothConnection gps = connect(served(new AppHarness()), null);
        assertTrue(app.runUntil(gps::isReady, 20000)); // the sync ended on the empty page
        assertTrue(receiver.received.contains("$GPSSYN,1,"));
        assertNull(ServerState.find(app.server, "positions", "uid", 1001));
        receiver.hearUnit(4321, 39.95, 116.45);

        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 60000));
        row(app, (OptionList) GameEngine.getMainTemplate(), DeviceSettingsPanel.class::isInstance); // 389
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof DeviceSettingsPanel, 10000));
        app.util.IntRect relay = ((DeviceSettingsPanel) GameEngine.getMainTemplate()).bottomChooser.bounds;
        app.tap(relay.x + relay.width - 34, relay.getCenterY()); // its switch
        settings(app, 0); // the device list: its switch off, and on again
        app.run(300);
        app.tap(402, 55);
        app.run(3000);
        app.tap(402, 55);
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "positions", "uid", 4321) != null, 60000));
        JsonItem pos = ServerState.find(app.server, "positions", "uid", 4321);
        assertEquals(11645000, pos.getIntByKey("x"));
        assertEquals(3995000, pos.getIntByKey("y"));
        int me = 1001; // the receiver's id
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "positions", "uid", me) != null, 60000));
        JsonItem own = ServerState.find(app.server, "positions", "uid", me); // the device's logged fix
        assertEquals(11640000, own.getIntByKey("x"));
        assertEquals(3990000, own.getIntByKey("y"));
        assertEquals(50, own.getIntByKey("height"));
        assertTrue(app.runUntil(() -> GameEngine.getNetworkManager().findOverlay(4321, 2) != null, 60000)); // its marker
        String day = DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd");
        assertFalse(GameEngine.getAudioManager().getTrack("others/" + day + "_4321").isEditing()); // the marker's track is not in editing
        // the sync's file (its points as blocks of type 13), once the sync has ended, opens in the library with the receiver's fixes
        assertTrue(app.runUntil(gps::isReady, 60000));
        Track pulled = openInLibrary("906", day + "_MR51_1001");
        assertFalse(pulled.getChild(0).isWaypoint()); // a fix, drawn in the track's line
        app.util.TrackPoint first = (app.util.TrackPoint) pulled.getChild(0).clone();
        first.convertTo((byte) 1); // as WGS84 (1/100000 degree)
        assertEquals(11640000, first.x);
        assertEquals(3990000, first.y);
    }
}
