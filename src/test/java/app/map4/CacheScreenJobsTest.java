package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import app.layers.CacheScreen;
import app.layers.SettingsScreen2;
import app.filebrowser.FileBrowserScreen;
import app.map2.MapSettingsScreen;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.ChoiceBox;
import ui.dialog.OptionList;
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
        // the storage screen's folder box: its browse entry opens the file browser, whose folder becomes the cache folder
        SettingsScreen2 settings = new SettingsScreen2();
        GameEngine.registerScene(settings);
        for (int i = 0; i < settings.getItemCount(); i++) if (Integer.valueOf(1).equals(settings.getItemAt(i).userData)) settings.setSelectedIndex(i);
        settings.onSelect(0, settings.getSelectedIndex());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MapSettingsScreen, 60000));
        MapSettingsScreen storage = (MapSettingsScreen) GameEngine.getMainTemplate();
        ChoiceBox folder = (ChoiceBox) field(storage, "pathField");
        Object browseKey = field(storage, "defaultKey");
        app.tap(folder.bounds.getCenterX(), folder.bounds.getCenterY());
        assertTrue(app.runUntil(() -> row(GameEngine.getMainTemplate(), browseKey) != null, 60000)); // added after the scan of the storage roots
        TreeNode browse = row(GameEngine.getMainTemplate(), browseKey);
        app.tap(browse.bounds.getCenterX(), browse.bounds.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 60000));
        FileBrowserScreen browser = (FileBrowserScreen) GameEngine.getMainTemplate();
        File dir = java.nio.file.Files.createTempDirectory("store").toFile();
        browser.showFolder(dir.getPath()); // as a tapped folder row does
        browser.onEvent((NamedItem) field(browser, "okItem"));
        storage.close();
        assertEquals(dir.getPath() + "/", GameEngine.getImageCacheDir());
        assertTrue(new File(dir, "test.txt").isFile()); // the folder passed the write test
    }

    /** The row of the option list on top that stands for the value. */
    static TreeNode row(Object top, Object value) {
        for (int i = 0; top instanceof OptionList && i < ((OptionList) top).getVisibleNodeCount(); i++)
            if (value.equals(((OptionList) top).getVisibleNode(i).userData)) return ((OptionList) top).getVisibleNode(i);
        return null;
    }
}
