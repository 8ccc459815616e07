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

/** T1, recording with the phone's GPS (its own class: the GPS source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RecordJobsTest extends TrackTestBase {
    /** T1: GPS on from the GPS menu, record, pause, resume, stop; the .ltt holds the fixes. */
    @Test
    public void t1RecordTrack() throws Exception {
        start(new AppHarness().setting("SRTM", "1"));
        assertTrue(app.runUntil(TrackJobsTest::mapShown, 30000));
        GameEngine.getStorage().pause(); // the GPS menu's "on" item (GpsLayer.openMenu)
        app.run(500);
        assertTrue(GameEngine.getStorage().isOpen());
        GpsLayer layer = GameEngine.getStorage().getGpsLayer();
        layer.triggerRecord(); // the GPS menu's record item
        app.run(300);
        assertTrue(GameEngine.getAudioManager().isRecording());
        for (int i = 0; i < 5; i++) fix(i, 30.0 + i * 0.001, 120.0 + i * 0.001, 100 + i);
        layer.triggerRecord(); // pause
        app.run(300);
        assertTrue(GameEngine.getAudioManager().canStop());
        fix(5, 31, 121, 50); // not recorded while paused
        layer.triggerRecord(); // resume
        app.run(300);
        assertFalse(GameEngine.getAudioManager().canStop());
        for (int i = 6; i < 9; i++) fix(i, 30.0 + i * 0.001, 120.0 + i * 0.001, 100 + i);
        GameEngine.getAudioManager().stopRecording();
        app.run(300);
        assertFalse(GameEngine.getAudioManager().isRecording());
        // the recording is kept in the recordings folder under the day's date
        String folder = GameEngine.getLocalizedString(906);
        String[] saved = GameEngine.getAudioManager().listTracksIn(folder);
        assertEquals(1, saved.length);
        assertEquals(7, points(new GpsFile("tracks/" + folder + "/" + saved[0] + ".ltt")));
    }

}
