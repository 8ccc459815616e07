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

/** T11, sharing the own position (its own class: the GPS source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class TrackingJobsTest extends TrackTestBase {
    /** T11: with the GPS on, the position-sharing handler reports the user's fix to the server. */
    @Test
    public void t11SharePosition() throws Exception {
        startLoggedIn("GUE", "1"); // sharing my position is on
        assertTrue(app.runUntil(TrackJobsTest::mapShown, 30000));
        assertNotNull(GameEngine.getResourceCache().get(TrackingManager.class)); // loaded with the skin's handlers
        GameEngine.getStorage().pause(); // the GPS menu's "on" item
        app.run(500);
        fix(0, 30.5, 120.25, 321);
        int me = (int) GameEngine.settings.userId;
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "positions", "uid", me) != null, 15000));
        JsonItem pos = ServerState.find(app.server, "positions", "uid", me);
        assertEquals(3050000, pos.getIntByKey("y"));
        assertEquals(321, pos.getIntByKey("height")); // the fix's altitude in metres
        assertEquals(5, pos.getIntByKey("speed")); // its 1.5 m/s in km/h
        fix(1, 30.52, 120.25, 321); // two kilometres on: reported again once 15 s have passed
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "positions", "uid", me).getIntByKey("y") == 3052000, 30000));
    }

}
