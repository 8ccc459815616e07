package app.track3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import app.GameEngine;
import app.GeoPoint;
import app.gps.DeviceHost;
import app.nav.SatelliteInfo;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import standin.MrGpsDevice;

/** T6, switching the position source between the phone's GPS and a Bluetooth receiver (its own class: the source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class GpsSourceJobsTest extends TrackTestBase {
    MrGpsDevice receiver;

    @After
    public void stopReceiver() {
        if (receiver != null) receiver.stop();
    }

    static boolean at(int y) {
        GeoPoint p = GameEngine.getStorage().getPosition();
        return p != null && Math.abs(p.y - y) <= 2;
    }

    /** T6: a receiver added takes over from the phone's GPS and feeds the status screen (DOP, sky plot, SNR); removed, the phone's GPS is back. */
    @Test
    public void t6SourceSwitch() throws Exception {
        start(new AppHarness().setting("GDDS", "0")); // a connected receiver is always the source
        assertTrue(app.runUntil(TrackTestBase::mapShown, 60000));
        GameEngine.getStorage().pause(); // the GPS menu's "on" item
        for (int i = 0; i < 30 && !at(3050000); i++) fix(i, 30.5, 120.25, 321);
        assertTrue(at(3050000));
        BluetoothAdapter.getDefaultAdapter().enable();
        GameEngine.getStorage().addDevice("00:11:22:33:44:55", "MR51", "btspp://00:11:22:33:44:55", true, true); // as the scan screen adds it
        GpsBluetoothConnection bt = (GpsBluetoothConnection) GameEngine.getStorage().getDevice("00:11:22:33:44:55");
        assertTrue(app.runUntil(() -> DeviceHost.socket(bt) != null, 60000));
        ShadowBluetoothSocket s = shadowOf(DeviceHost.socket(bt));
        receiver = new MrGpsDevice(s.getOutputStreamSink(), s.getInputStreamFeeder(), 39.9, 116.4);
        receiver.start();
        assertTrue(app.runUntil(() -> at(3990000), 60000));
        GameEngine.getStorage().getGpsLayer().onEvent(GameEngine.getStorage().getGpsLayer().openScreenItem); // "GPS status"
        assertTrue(app.runUntil(() -> GameEngine.getComponent(GpsScreen.class) != null, 60000));
        GpsScreen screen = (GpsScreen) GameEngine.getComponent(GpsScreen.class);
        boolean shown = false;
        for (int t = 0; t < 120 && !shown; t++) {
            receiver.sendLine("$GPGSV,1,1,02,01,45,090,38,02,30,200,25*70");
            app.run(500);
            SatelliteInfo sat = GameEngine.getStorage().getPendingEntries().stream().filter(e -> e.prn == 1).findFirst().orElse(null);
            shown = screen.gpsState.hdop == 1.0 && sat != null && sat.snr == 38 && sat.elevation == 45 && sat.azimuth == 90;
        }
        assertTrue(shown);
        GameEngine.getStorage().removeDevice("00:11:22:33:44:55");
        for (int i = 0; i < 60 && !at(3050000); i++) fix(i, 30.5, 120.25, 321);
        assertTrue(at(3050000));
    }
}
