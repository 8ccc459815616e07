package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.json.JsonItem;
import app.track3.GpsBluetoothConnection;
import com.seltevan.android.AppHarness;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** D3 (jobs.md): magic sync, relay, iGate; in its own class so that the engine's statics start fresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DeviceSyncJobsTest extends DeviceHost {
    /** D3: magic sync pulls the device's log; a relayed position of another unit goes to the iGate (GIM=1). */
    @Test
    public void d3MagicSyncRelaysToIGate() throws Exception {
        ByteBuffer page = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN); // the device's records
        page.putInt(0).putInt(24).putInt(4321).putShort((short) 0).put((byte) 17).put((byte) 16);
        page.putInt(0x01020304).putInt(1797380000).putInt(11640000).putInt(3990000);
        GpsBluetoothConnection gps = connect(served(new AppHarness()).setting("GIM", "1"), null, page.array());
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "positions", "uid", 4321) != null, 20000));
        JsonItem pos = ServerState.find(app.server, "positions", "uid", 4321);
        assertEquals(11640000, pos.getIntByKey("x"));
        assertEquals(3990000, pos.getIntByKey("y"));
        assertTrue(app.runUntil(gps::isReady, 5000)); // the sync ended on the empty page
        assertTrue(receiver.received.contains("$GPSSYN,1,"));
    }
}
