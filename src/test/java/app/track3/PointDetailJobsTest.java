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

/** T12, the point detail editor publishing an anchor (its own class: a login outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PointDetailJobsTest extends TrackTestBase {
    /** T12: a track point's details are edited (altitude) and published as a shared online anchor. */
    @Test
    public void t12PointDetailPublish() throws Exception {
        startLoggedIn();
        GpsFile f = new GpsFile("tracks/" + importGpx("pts", GPX) + ".ltt");
        Track track = (Track) f.getItems().get(0);
        TrackInfoDialog dialog = TrackInfoDialog.getInstance().bindTrack(track, 1, true); // a point's detail view
        GameEngine.registerScene(dialog);
        app.run(300);
        assertTrue(dialog.onConfirm(row(dialog, dialog.KIND_ALTITUDE), "1234", null));
        dialog.onEvent(dialog.saveButton); // publish as an anchor
        JsonItem anchors = ServerState.table(app.server, "anchors");
        assertTrue(app.runUntil(() -> anchors.size2() == 1 && anchors.getItem(0).getIntByKey("is_share") == 1, 10000));
        assertTrue(anchors.getItem(0).toString(), anchors.getItem(0).toString().contains("1234"));
    }
}
