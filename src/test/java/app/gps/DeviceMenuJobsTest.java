package app.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.map4.Track;
import app.track3.TrackDecoder;
import app.track3.TrackPoint;
import app.util.ByteReader;
import app.util.DateUtil;
import app.util.FileUtil;
import com.seltevan.android.AppHarness;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;
import server.StubServer;
import ui.dialog.OptionList;

/** D2 (jobs.md): the device menu (its track download by dates, reset), and the AGPS aiding data fetched from the server for the receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DeviceMenuJobsTest extends DeviceHost {

    @Test
    public void d2AidingUploadTrackDownloadAndReset() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        new File(data, "agps").mkdirs();
        byte[] alp = new byte[6000];
        for (int i = 0; i < alp.length; i++) alp[i] = (byte) (i * 7);
        Files.write(new File(data, "agps/ALP.dat").toPath(), alp);
        AppHarness h = new AppHarness();
        h.server = StubServer.start(0, 0, data.getPath());
        h.setting("SERVER_HOST", "127.0.0.1:" + h.server.port());
        int me = ServerState.register(h.server, "walker", "secret"); // signed in (saved account, auto login)
        h.setting("account_id", "walker").setting("account_pass", "secret").setting("autoLogin", "1");
        // the receiver as it reports itself: it takes ALP aiding data (ALP=1); its time interval 5, its NARI 60
        connect(h, "$GPSRVER,5_1,1_0,ID=1001,UI=1001,NAV=1,REC=1,PW=84,ALP=1,ALPV=0,TI=5,NARI=60");
        // after the sync the receiver gets the server's ALP aiding data, block by block, and takes it whole
        assertTrue(app.runUntil(() -> receiver.aiding != null, 90000));
        assertArrayEquals(alp, receiver.aiding);
        assertEquals(6000, FileUtil.readStoredBytes("alp").length);

        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 60000));
        // the settings (389) show its NARI; switching another row sends that row alone, no NARI
        row(app, (OptionList) GameEngine.getMainTemplate(), DeviceSettingsPanel.class::isInstance);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof DeviceSettingsPanel, 10000));
        DeviceSettingsPanel settings = (DeviceSettingsPanel) GameEngine.getMainTemplate();
        assertEquals(3, settings.narChooser.getSelectedIndex()); // 60
        app.util.IntRect top = settings.topChooser.bounds;
        app.tap(top.x + top.width - 34, top.getCenterY()); // its switch
        assertTrue(app.runUntil(() -> receiver.received.stream().anyMatch(c -> c.startsWith("$GPSNCFG,") && c.contains(",TOP,")), 30000));
        assertTrue(receiver.received.stream().noneMatch(c -> c.contains("NARI")));

        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 60000));
        row(app, (OptionList) GameEngine.getMainTemplate(), MainMenu.class::isInstance); // 390
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MainMenu, 60000));
        row(app, (MainMenu) GameEngine.getMainTemplate(), Integer.valueOf(2)::equals); // reset (1151)
        app.tap(337, 417); // the dialog's OK (text 115)
        assertTrue(app.runUntil(() -> receiver.received.stream().anyMatch(c -> c.startsWith("$GPRST,")), 60000));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MainMenu, 10000));
        row(app, (MainMenu) GameEngine.getMainTemplate(), Integer.valueOf(26)::equals); // the track download by dates (1149)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackDownloadPage, 10000));
        long asked = System.currentTimeMillis() / 1000;
        app.tap(240, 183); // its 1149, with today's dates
        // the fixes the receiver logged today, up to the query, are saved in the track named by its model and the dates
        String day = DateUtil.formatWithPattern(System.currentTimeMillis(), "Ymd");
        String track = "tracks/MR51_" + day + "_" + day + ".ltt";
        assertTrue(app.runUntil(() -> {
            List<TrackPoint> points = points(track);
            return points.size() > 1 && points.get(points.size() - 1).x >= asked - 2;
        }, 120000));
        for (TrackPoint point : points(track)) {
            assertEquals(3990000, point.y);
            assertEquals(11640000, point.z);
        }
        // it opens in the library with those fixes, its author block (0x0F) holding the account's id
        Track pulled = openInLibrary(null, "MR51_" + day + "_" + day);
        assertEquals(11640000, pulled.getChild(pulled.count() - 1).x);
        assertTrue(pulled.hasAuthor(me));
    }

    /**
     * The points of a device download's records in a track file: blocks of type 13 (type in two bytes, length in four,
     * high bytes first), from the first of them on (before them: the version and the author block).
     */
    static List<TrackPoint> points(String file) {
        List<TrackPoint> points = new ArrayList<>();
        byte[] bytes = FileUtil.readStoredBytes(file);
        if (bytes == null) return points;
        int at = 4;
        while (at + 6 <= bytes.length && !(bytes[at] == 0 && bytes[at + 1] == 13)) at++;
        for (ByteBuffer in = ByteBuffer.wrap(bytes, at, bytes.length - at); in.remaining() >= 6; ) {
            short type = in.getShort();
            byte[] block = new byte[in.getInt()];
            in.get(block);
            if (type == 13) points.addAll(TrackDecoder.decodeDeltaTrack(new ByteReader(block, 0, block.length), block.length));
        }
        return points;
    }
}
