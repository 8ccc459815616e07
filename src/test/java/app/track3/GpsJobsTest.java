package app.track3;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import app.GameEngine;
import app.util.ConfigStore;
import com.seltevan.android.AppHarness;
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
    /** T6: the GPS menu turns the phone GPS on and off; marker, status screen (copy coordinates), settings page. */
    @Test
    public void t6GpsStatus() throws Exception {
        start(new AppHarness());
        assertTrue(app.runUntil(TrackJobsTest::mapShown, 30000));
        gpsOn(app);
        app.fix(30.5, 120.25, 321);
        GpsLayer layer = GameEngine.getStorage().getGpsLayer();
        app.GeoPoint at = new app.GeoPoint(layer.getItem()); // the marker, in the map's coordinates
        at.convertTo((byte) 1);
        assertEquals(3050000, at.y, 2);
        assertEquals(12025000, at.x, 2);
        app.tap(185, 770); // the GPS menu's status entry
        tapText(app, 1124);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GpsScreen, 10000));
        GpsScreen screen = (GpsScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> screen.gpsState.pageIndex == 321, 10000));
        app.tap(240, 738); // its button: copy coordinates
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cb.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("30") && copied.contains("120"));
        app.tap(24, 40); // back to the map; the GPS menu's 1127 turns the GPS off
        app.tap(185, 770);
        tapText(app, 1127);
        assertTrue(app.runUntil(() -> !GameEngine.getStorage().isOpen(), 5000));
        com.seltevan.android.SettingsJobsTest.settingsEntry(app, 14); // the GPS page of the settings (1141)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsPanel, 10000));
        app.tap(420, 379); // the GDDS choice: its first option
        tapText(app, 1142);
        app.tap(24, 40); // closing the page stores it
        assertEquals(0, ConfigStore.getInt("GDDS", 2));
    }

    /** T6: a phone fix below sea level (the Dead Sea shore) keeps its sign, in the fix and on the status screen. */
    @Test
    public void t6FixBelowSeaLevel() throws Exception {
        start(new AppHarness());
        assertTrue(app.runUntil(TrackJobsTest::mapShown, 30000));
        gpsOn(app);
        app.fix(31.5, 35.5, -420);
        assertEquals(-420, GameEngine.getStorage().getAltitude());
        app.tap(185, 770);
        tapText(app, 1124);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GpsScreen, 10000));
        assertTrue(app.runUntil(() -> ((GpsScreen) GameEngine.getMainTemplate()).gpsState.pageIndex == -420, 10000));
        app.tap(24, 40); // the GPS off again, as the source outlives the start
        app.tap(185, 770);
        tapText(app, 1127);
        assertTrue(app.runUntil(() -> !GameEngine.getStorage().isOpen(), 5000));
    }
}
