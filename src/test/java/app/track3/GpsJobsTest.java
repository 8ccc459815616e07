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

/** T6, the GPS status screen, marker and settings (its own class: the GPS source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class GpsJobsTest extends TrackTestBase {
    /** T6: the GPS menu turns the phone GPS on; marker, status screen (copy coordinates), settings page. */
    @Test
    public void t6GpsStatus() throws Exception {
        start(new AppHarness());
        assertTrue(app.runUntil(TrackJobsTest::mapShown, 30000));
        GameEngine.getStorage().pause(); // the GPS menu's "on" item
        app.run(500);
        fix(0, 30.5, 120.25, 321);
        GpsLayer layer = GameEngine.getStorage().getGpsLayer();
        app.GeoPoint at = new app.GeoPoint(layer.getItem()); // the marker, in the map's coordinates
        at.convertTo((byte) 1);
        assertEquals(3050000, at.y, 2);
        assertEquals(12025000, at.x, 2);
        layer.onEvent(layer.openScreenItem); // "GPS status" in the GPS menu
        app.run(1500);
        GpsScreen screen = (GpsScreen) GameEngine.getComponent(GpsScreen.class);
        assertEquals(321, screen.gpsState.pageIndex);
        screen.onEvent(screen.helpButton); // copy coordinates
        app.run(200);
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cb.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("30") && copied.contains("120"));
        SettingsPanel settings = new SettingsPanel(); // the GPS page of the settings screen
        GameEngine.registerScene(settings);
        settings.gddsOption.setSelection(0);
        settings.canClose2();
        assertEquals(0, ConfigStore.getInt("GDDS", 2));
    }

}
