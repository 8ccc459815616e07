package app.map4;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.GameEngine;
import app.GeoPoint;
import app.astro.SunMoon;
import app.layers.LayersApp;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Layers L7: the compass with the sun or the moon drawn over the map. */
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

    @Test
    public void l7CompassWithSunAndMoon() throws Exception {
        startWithData();
        serve("HILLSHADE");
        MapView2 map = (MapView2) GameEngine.getNetworkManager();
        map.moveTo(new GeoPoint(11640000, 3990000, (byte) 1), true);
        app.run(200);
        int plain = count("/res/compass_back.png");
        // the compass button setting of the map settings form turns the compass on
        GameEngine.applySetting("SSCB", 1);
        app.run(200);
        assertTrue("compass drawn", count("/res/compass_back.png") > plain + 100);
        SunMoon.Position sky = new SunMoon().compute(116.4, 39.9, System.currentTimeMillis());
        int sun = count("/res/images/sun.png") + count("/res/images/sun_set.png") + count("/res/images/sun_rise_set.png");
        assertEquals("sun drawn while up", sky.sunZenith < 91, sun > 0);
        assertEquals("moon drawn while up at night", sky.sunZenith > 89 && sky.moonZenith < 90, count("/res/images/moon.png") > 0);
    }
}
