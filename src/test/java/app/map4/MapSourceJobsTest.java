package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import java.io.File;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class MapSourceJobsTest extends MapTestBase {
    /** M2: a custom online source (a .cfg merged into map.cfg) joins the layer list and, picked as base map, draws its tiles. */
    @Test
    public void m2CustomSourceInLayerManager() throws Exception {
        app = toMap(new AppHarness().withServer());
        String url = "http://127.0.0.1:" + app.server.port() + "/tile/MYTOPO/{z}/{x}/{y}.png";
        new OfflineImporter().importFile(file("my.cfg", "[MYTOPO]\nName=My topo\nType=online\nNetPath=" + url + "\nLevelEnd=16\n").getPath(), null);
        LayerRegistry.getInstance().initLayers(); // the layer list's refresh
        assertTrue(LayerRegistry.getRootLayers().contains(LayerRegistry.getLayerById("MYTOPO")));
        GameEngine.getNetworkManager().selectBaseLayer("MYTOPO"); // as the map source list does
        assertTrue(app.runUntil(() -> "MYTOPO".equals(map().getBaseLayerName()) && tilesReady(), 60000));
        File dir = new File(GameEngine.getImageCacheDir(), "MAP/MYTOPO");
        assertTrue(app.runUntil(() -> dir.list() != null && dir.list().length > 0, 60000));
    }
}
