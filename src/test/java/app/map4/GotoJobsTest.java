/*
 * Checks the go-to screen. Harness settings prefill it with a longitude, a latitude and a
 * coordinate type. Screen 34 is opened and its go button pressed, and the map position, converted
 * back to type 1, is compared with the input. Choosing type 5 then brings up a confirmation, and
 * the confirmed point must land 100 to 1000 units off the typed one on each axis.
 */
package app.map4;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.GameEngine;
import app.GeoPoint;
import app.layers.CacheScreen;
import app.layers.LayerListScreen2;
import app.layers.LoginPage;
import app.layers.MapEditorBase;
import app.layers.Polyline;
import app.layers.SettingsScreen2;
import app.tiles.LevelSelectDialog;
import app.tiles.MapScreen;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import com.seltevan.android.AppHarness;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class GotoJobsTest extends MapTestBase {
    /** M7: the go-to screen (map action 34) moves the map to typed WGS84 coordinates, and converts GCJ-02 input. */
    @Test
    public void m7GotoCoordinates() throws Exception {
        // Coordinates are in units of 1e-5 degree, so 10410000 and 3050000 stand for 104.1 and
        // 30.5 degrees.
        app = toMap(new AppHarness().setting("goto_lon", "10410000").setting("goto_lat", "3050000").setting("goto_type", "1"));
        GameEngine.uiManager.openScreen(34, null);
        app.run(300);
        GotoScreen go = (GotoScreen) GameEngine.getMainTemplate();
        go.onEvent(go.goButton);
        app.run(500);
        GeoPoint c = map().getPosition();
        // Converting to type 1 lets the position be compared, within 30 units, with the typed
        // values.
        c.convertTo((byte) 1);
        assertEquals(10410000, c.x, 30);
        assertEquals(3050000, c.y, 30);
        // GCJ-02 input asks first; the confirmed point lands a few hundred metres off the WGS84 one
        go.coordSystemSelector.selectByValue((byte) 5);
        // The button is pressed from a new thread, so this one stays free to run the app and tap
        // the confirmation dialog.
        new Thread(() -> go.onEvent(go.goButton)).start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ProgressDialog, 3000));
        app.tap(342, 417); // the dialog's yes
        app.run(500);
        GeoPoint g = map().getPosition();
        g.convertTo((byte) 1);
        double dx = g.x - 10410000, dy = g.y - 3050000;
        assertTrue(dx + "," + dy, Math.abs(dx) > 100 && Math.abs(dx) < 1000 && Math.abs(dy) > 100 && Math.abs(dy) < 1000);
    }
}
