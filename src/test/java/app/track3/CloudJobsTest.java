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

/** T5, cloud track sync (its own class: a login outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class CloudJobsTest extends TrackTestBase {
    /** T5: upload, list, rename, share, download and delete against the server stand-in. */
    @Test
    public void t5CloudSync() throws Exception {
        startLoggedIn();
        StorageService lib = GameEngine.getAudioManager();
        String name = importGpx("cloud", GPX);
        lib.enqueueUpload(name, 2, false); // the library row's upload button
        assertTrue(app.runUntil(() -> serverTrack() != null, 10000));
        lib.syncTrackList("");
        assertTrue(app.runUntil(() -> lib.getCacheInfo(name) != null, 10000));
        int id = (int) lib.getCacheInfo(name).timestamp;
        assertTrue(lib.renameTrackFile(name, "hill", false));
        assertTrue(app.runUntil(() -> "hill".equals(serverTrack().getStringByKey("track_name")), 10000));
        ApiService.shareTrack(2L, id, true, r -> { }); // the row menu's share item
        assertTrue(app.runUntil(() -> serverTrack().getIntByKey("is_shared") == 1, 10000));
        assertTrue(lib.deleteTrack("hill"));
        lib.downloadTrack(id, "hill");
        assertTrue(app.runUntil(() -> lib.hasTrackFile("hill"), 10000));
        assertEquals(3, points(new GpsFile("tracks/hill.ltt")));
        lib.deleteRemoteTrack(id);
        assertTrue(app.runUntil(() -> serverTrack() == null, 10000));
    }
}
