package app.map4;

import static org.junit.Assert.*;

import android.graphics.Color;
import app.GameEngine;
import app.GeoPoint;
import com.seltevan.android.AppHarness;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class MapJobsTest extends MapTestBase {
    /** M1: tiles from the server's URL patterns are drawn and cached; drag pans, the + button and a pinch zoom; an overlay type ticked in the layer manager draws over the base. */
    @Test
    public void m1OnlineMapPanZoomPinchAndTileCache() throws Exception {
        app = toMap(new AppHarness().withServer());
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));
        // the stand-in's TERRAIN tiles are one flat colour, drawn where the map shows
        assertTrue(app.runUntil(() -> app.screen.getPixel(100, 300) != Color.WHITE, 60000));
        File cache = new File(GameEngine.getImageCacheDir(), "TERRAIN");
        assertTrue(cache.list().length > 0);

        GeoPoint before = map().getPosition();
        app.drag(300, 400, 100, 400);
        assertTrue(map().getPosition().x > before.x);
        assertTrue(app.runUntil(() -> map().panTarget == null, 60000)); // the pan's fling ends

        int zoom = map().getZoom();
        app.tap(458, 677); // the + button
        assertTrue(app.runUntil(() -> map().getZoom() == zoom + 1, 60000));
        pinch(2.2f);
        assertTrue(app.runUntil(() -> map().getZoom() == zoom + 2, 60000));
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));

        tickLayer(app, openLayerManager(app), "TIANDITU_I");
        leaveLayerManager(app);
        assertTrue(app.runUntil(() -> shows(app, 200, 300, tileColour("TIANDITU_I")), 60000));
    }

}
