package app.track3;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.gps.DeviceHost;
import app.map.BluetoothListActivity;
import app.nav.SatelliteInfo;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.MrGpsDevice;

/** T6, switching the position source between the phone's GPS and a Bluetooth receiver (its own class: the source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class GpsSourceJobsTest extends TrackTestBase {
    MrGpsDevice receiver;

    @After
    public void stopReceiver() {
        if (app != null && app.receiver != null) app.receiver.stop();
    }

    static boolean at(int y) {
        GeoPoint p = GameEngine.getStorage().getPosition();
        return p != null && Math.abs(p.y - y) <= 2;
    }

    /** T6: a receiver added takes over from the phone's GPS and feeds the status screen (time, altitude, DOP, sky plot, SNR); switched off, the phone's GPS is back. */
    @Test
    public void t6SourceSwitch() throws Exception {
        startLoggedIn("GDDS", "0"); // a connected receiver is always the source; the server takes its registration
        assertTrue(app.runUntil(TrackTestBase::mapShown, 60000));
        gpsOn(app);
        for (int i = 0; i < 30 && !at(3050000); i++) fix(i, 30.5, 120.25, 321);
        assertTrue(at(3050000));
        receiver = app.bt().device; // near the phone: the settings' Bluetooth scan (18) lists it, its register command adds it
        DeviceHost.settings(app, 18);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof BluetoothListActivity
                && ((BluetoothListActivity) GameEngine.getMainTemplate()).getVisibleNodeCount() > 0, 30000));
        int register = ((BluetoothListActivity) GameEngine.getMainTemplate()).menuSplitX - GameEngine.lineHeight * 2;
        app.tap(register, 738); // the list's command strip "A|B": its first command, "register"
        assertTrue(app.runUntil(() -> at(3990000), 60000));
        // its RMC from south of the equator and west of Greenwich (33.9 S, 151.2 W) places the fix there
        receiver.sendLine(String.format(java.util.Locale.US, "$GPRMC,%tH%<tM%<tS.00,A,3354.0000,S,15112.0000,W,0.0,0.0,%<td%<tm%<ty,0.0,E,A",
                java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        assertTrue(app.runUntil(() -> at(-3390000) && Math.abs(GameEngine.getStorage().getPosition().x + 15120000) <= 2, 10000));
        app.tap(register, 738); // registering stops; back to the map
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        app.tap(185, 770); // the GPS menu's status entry
        tapText(app, 1124);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GpsScreen, 10000));
        GpsScreen screen = (GpsScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> { // the receiver's eight satellites in view (its $GPGSV), its GGA's DOP and altitude, its RMC's time
            SatelliteInfo sat = GameEngine.getStorage().getPendingEntries().stream().filter(e -> e.prn == 13).findFirst().orElse(null);
            return screen.gpsState.hdop == 1.0 && screen.gpsState.pageIndex == 50 && GameEngine.getStorage().getPendingEntries().size() == 8
                    && sat != null && sat.snr == 46 && sat.elevation == 71 && sat.azimuth == 190;
        }, 60000));
        assertEquals(System.currentTimeMillis() / 1000, screen.gpsState.timestamp, 30); // the status row's time and age
        app.tap(24, 40); // back to the map; the device list (settings 143): its row's switch turns the receiver off
        DeviceHost.settings(app, 0);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map.TrackListPage, 10000));
        app.run(300);
        app.ui2.TreeNode row = ((app.map.TrackListPage) GameEngine.getMainTemplate()).getVisibleNode(0);
        app.util.IntRect w = ((ui.Component) field(row, "widget")).bounds, icon = row.getWidgetByName("switch").bounds;
        app.tap(row.bounds.x + w.x + icon.getCenterX(), row.bounds.y + w.y + icon.getCenterY());
        assertTrue(app.runUntil(() -> !GameEngine.getStorage().getDevice(com.seltevan.android.BtReceiver.ADDRESS).isEnabled(), 10000));
        for (int i = 0; i < 60 && !at(3050000); i++) fix(i, 30.5, 120.25, 321);
        assertTrue(at(3050000));
    }

    /** T6: a receiver's record block ($TRDWN) of plain points (words low byte first), its first a time, so positive, reaches the listeners. */
    @Test
    public void t6PlainRecordBlockReachesListeners() throws Exception {
        GpsBluetoothConnection gps = new GpsBluetoothConnection("btspp://001122334455:1", "MR", false);
        java.util.List<Object> got = new java.util.Vector<>();
        gps.addListener((app.gps.RadioListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {app.gps.RadioListener.class}, (p, m, a) -> { if (m.getName().equals("sendFrame")) got.add(a[0]); return null; }));
        java.nio.ByteBuffer rec = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(1700000000).putInt(3990000).putInt(11640000).putInt(50);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(rec.array());
        byte[] frame = java.nio.ByteBuffer.allocate(31).put("$TRDWN,7,".getBytes()).put((byte) 16).put((byte) 0).put(rec.array()).putInt((int) crc.getValue()).array();
        new SentenceDispatcher(gps).broadcastRawBlock(frame, 0, frame.length);
        assertEquals(java.util.Arrays.asList(7), got);
    }
}
