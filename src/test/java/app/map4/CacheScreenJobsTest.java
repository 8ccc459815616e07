package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import app.layers.CacheScreen;
import app.layers.SettingsScreen2;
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
public class CacheScreenJobsTest extends MapTestBase {
    /** M6: settings lead to the tile cache screen, which sizes each layer's cache; the storage folder has its layout. */
    @Test
    public void m6StorageAndCacheScreens() throws Exception {
        app = toMap(new AppHarness().withServer());
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));
        assertTrue(new File(GameEngine.getImageCacheDir(), "MAP").isDirectory()); // made by TileCache.checkStorage
        GameEngine.registerScene(new SettingsScreen2());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsScreen2, 60000));
        app.run(500);
        app.tap(100, 545); // the tile cache entry
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof CacheScreen, 60000));
        CacheScreen cache = (CacheScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> cached(cache, "TERRAIN") > 0, 60000));
    }
}
