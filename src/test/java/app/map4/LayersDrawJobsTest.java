package app.map4;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.GameEngine;
import app.GeoPoint;
import app.astro.SunMoon;
import android.view.KeyEvent;
import app.layers.LayersApp;
import app.map.FileStore;
import com.seltevan.android.SettingsJobsTest;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Layers L7: the compass with the sun or the moon, the scale bar and the range rings drawn over the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class LayersDrawJobsTest extends LayersApp {

    /** How many screen pixels have the colour at the centre of the given image. */
    int count(String image) {
        Bitmap b = BitmapFactory.decodeStream(getClass().getResourceAsStream(image));
        int colour = b.getPixel(b.getWidth() / 2, b.getHeight() / 2), n = 0;
        for (int y = 0; y < AppHarness.HEIGHT; y++) for (int x = 0; x < AppHarness.WIDTH; x++) if (app.screen.getPixel(x, y) == colour) n++;
        return n;
    }

    /** The display settings (494) left unchanged change nothing; their compass entry (1391, SSCB) turns the compass on. */
    @Test
    public void l7CompassWithSunAndMoon() throws Exception {
        startWithData();
        serve("HILLSHADE");
        MapView2 map = (MapView2) GameEngine.getNetworkManager();
        map.moveTo(new GeoPoint(11640000, 3990000, (byte) 1), true);
        app.run(200);
        int plain = count("/res/compass_back.png");
        String before = String.valueOf(FileStore.readFile("key_data"));
        SettingsJobsTest.settingsEntry(app, 2);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.ui3.AlertDialog2, 10000));
        app.tap(80, 40); // its first tab, 63
        app.key(KeyEvent.KEYCODE_BACK); // left unchanged
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager, 10000));
        assertEquals(before, String.valueOf(FileStore.readFile("key_data")));
        assertEquals(1, (int) (Integer) MapTestBase.field(map, "compassMode"));
        SettingsJobsTest.settingsEntry(app, 2);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.ui3.AlertDialog2, 10000));
        app.tap(80, 40);
        app.tap(240, 335); // 1391, sixth row
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(100, 104); // 1382.1: on
        app.key(KeyEvent.KEYCODE_BACK);
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager, 10000));
        app.run(200);
        assertTrue("compass drawn", count("/res/compass_back.png") > plain + 100);
        SunMoon.Position sky = new SunMoon().compute(116.4, 39.9, System.currentTimeMillis());
        int sun = count("/res/images/sun.png") + count("/res/images/sun_set.png") + count("/res/images/sun_rise_set.png");
        assertEquals("sun drawn while up", sky.sunZenith < 91, sun > 0);
        assertEquals("moon drawn while up at night", sky.sunZenith > 89 && sky.moonZenith < 90, count("/res/images/moon.png") > 0);
    }

    /** Of 72 points around the view's centre at the first ring's radius, how many changed since the given screen. */
    int ringChanges(Bitmap before, MapView2 map) {
        int cx = map.getViewBounds().getCenterX(), cy = map.getViewBounds().getCenterY(), r = (int) map.getScaleBarLength(), n = 0;
        for (int a = 0; a < 360; a += 5) {
            boolean changed = false;
            for (int d = -1; d <= 1; d++) {
                int x = cx + (int) Math.round((r + d) * Math.cos(Math.toRadians(a))), y = cy + (int) Math.round((r + d) * Math.sin(Math.toRadians(a)));
                changed |= before.getPixel(x, y) != app.screen.getPixel(x, y);
            }
            if (changed) n++;
        }
        return n;
    }

    @Test
    public void l7ScaleBarAndRangeRings() throws Exception {
        startWithData();
        serve("HILLSHADE");
        MapView2 map = (MapView2) GameEngine.getNetworkManager();
        map.moveTo(new GeoPoint(11640000, 3990000, (byte) 1), true);
        // the scale bar: drawn in the lower part of the screen, the area its drawing marks as its button
        app.util.IntRect bar = map.submitButton;
        assertTrue("scale bar on the screen", app.runUntil(() -> bar.y > AppHarness.HEIGHT / 2 && bar.y + bar.height <= AppHarness.HEIGHT, 60000));
        assertTrue("scale bar drawn", app.runUntil(() -> MapTestBase.dark(app, bar) > 30, 60000));
        Bitmap before = app.screen.copy(Bitmap.Config.ARGB_8888, false);
        app.tap(bar.getCenterX(), bar.getCenterY()); // a tap on the bar turns the range rings on
        // of 72 points on the first (dotted) ring
        assertTrue("range rings drawn", app.runUntil(() -> ringChanges(before, map) > 36, 60000));
    }
}
