package app.track3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import app.GameEngine;
import com.seltevan.android.AppHarness;
import app.editor.GpsFile;
import app.tracking.TrackingManager;
import app.footprint.FootprintSettingsPage;
import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowTextToSpeech;
import app.json.JsonItem;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.DateUtil;
import server.ServerState;
import app.map4.Track;
import app.storage.StorageService;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the tracks part's job tests share: the start, GPS fixes, track files, the server. */
public abstract class TrackTestBase {
    protected AppHarness app;

    @After
    public void end() {
        if (app != null) app.stop();
    }

    /** Feeds fix i (10 s apart) through the platform's GPS provider, as the phone's receiver would. */
    void fix(int i, double lat, double lon, double alt) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setSpeed(1.5f);
        l.setTime(System.currentTimeMillis() + i * 10000L);
        shadowOf(lm).simulateLocation(l);
        app.run(1100);
    }

    /** Starts the program as after an earlier run (agreement accepted) and waits for the map. */
    AppHarness start(AppHarness h) throws Exception {
        app = h.setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.getScene() != null, 60000));
        return app;
    }

    protected static boolean mapShown() {
        try {
            return GameEngine.getScene().getPosition() != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    static File track(String name) {
        return new File(GameEngine.getImageCacheDir() + "tracks/" + name + ".ltt");
    }

    protected static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>walk</name><trkseg>"
            + "<trkpt lat=\"30.1\" lon=\"120.1\"><ele>10</ele><time>2024-05-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"30.2\" lon=\"120.2\"><ele>20</ele><time>2024-05-01T08:10:00Z</time></trkpt>"
            + "<trkpt lat=\"30.3\" lon=\"120.3\"><ele>30</ele><time>2024-05-01T08:20:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>";

    /** Points of the tracks in a parsed file. */
    static int points(GpsFile f) {
        int n = 0;
        for (Object o : f.getItems()) if (o instanceof Track) n += ((Track) o).size();
        return n;
    }

    /** Imports GPX text as the track browser's import does: parse, .ltt bytes, store under a free name. */
    static String importGpx(String base, String gpx) {
        GpsFile f = new GpsFile();
        assertTrue(f.readGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))));
        StorageService lib = GameEngine.getAudioManager();
        String name = lib.uniqueTrackName(base);
        assertTrue(lib.saveTrack(name, f.toBinary()));
        return name;
    }

    /** Starts with the server stand-in, logged in (saved account, auto login) as a new user. */
    protected void startLoggedIn(String... settings) throws Exception {
        startLoggedIn(new AppHarness().withServer(), settings);
    }

    /** The same with a server already set up in the harness. */
    protected void startLoggedIn(AppHarness h, String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) h.setting(settings[i], settings[i + 1]);
        ServerState.register(h.server, "walker", "secret");
        h.setting("account_id", "walker").setting("account_pass", "secret").setting("autoLogin", "1");
        ApiService.loadServerHost(); // read once per process: an earlier test of the class had another server
        start(h);
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 60000));
    }

    JsonItem serverTrack() {
        JsonItem t = ServerState.table(app.server, "tracks");
        return t.size2() == 0 ? null : t.getItem(0);
    }

    /** Row index of the detail editor's row of the kind, -1 when none. */
    static int row(TrackInfoDialog d, Object kind) {
        for (int i = 0; i < d.getVisibleNodeCount(); i++) if (kind.equals(d.getVisibleNode(i).userData)) return i;
        return -1;
    }

    /** A field the screen keeps to itself (its menu items), as a tap on it would reach it. */
    protected static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
