package app.map4;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.GameEngine;
import app.layers.CacheScreen;
import app.filebrowser.FileBrowserScreen;
import app.map2.MapSettingsScreen;
import app.ui2.TreeNode;
import app.ui3.TreeView;
import ui.dialog.OptionList;
import java.io.File;
import com.seltevan.android.AppHarness;
import com.seltevan.android.SettingsJobsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class CacheScreenJobsTest extends MapTestBase {
    /** M6: the tile cache screen (settings 40) sizes each layer's cache and deletes a checked one's files; the storage screen (431) takes a folder two levels down. */
    @Test
    public void m6StorageAndCacheScreens() throws Exception {
        app = toMap(new AppHarness().withServer());
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));
        assertTrue(new File(GameEngine.getImageCacheDir(), "MAP").isDirectory()); // made by TileCache.checkStorage
        SettingsJobsTest.settingsEntry(app, 17);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof CacheScreen, 10000));
        CacheScreen cache = (CacheScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> cached(cache, "TERRAIN") > 0, 60000));
        tapRow(cache, 0); // checks the first row, the map's own layer
        app.tap(452, 398); // 42 (delete) on the popup beside the rows
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ProgressDialog, 10000));
        app.util.IntRect yes = ((app.ui3.TextButton) field(GameEngine.getMainTemplate(), "okButton2")).bounds;
        assertTrue(app.runUntil(() -> yes.width > 0, 10000)); // laid out
        app.tap(yes.getCenterX(), yes.getCenterY());
        assertTrue(app.runUntil(() -> cached(cache, "TERRAIN") == 0, 60000));
        // the storage screen's folder box: its browse entry opens the file browser, whose folder becomes the cache folder
        File dir = new File(GameEngine.getImageCacheDir(), "store/deep");
        assertTrue(dir.mkdirs());
        SettingsJobsTest.settingsEntry(app, 1);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MapSettingsScreen, 10000));
        MapSettingsScreen storage = (MapSettingsScreen) GameEngine.getMainTemplate();
        Object browseKey = field(storage, "defaultKey");
        app.tap(240, 128); // the folder box (655): its list of roots, again after being left
        assertTrue(app.runUntil(() -> row(GameEngine.getMainTemplate(), browseKey) != null, 60000)); // added after the scan of the storage roots
        app.key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == storage, 10000));
        app.tap(240, 128);
        assertTrue(app.runUntil(() -> row(GameEngine.getMainTemplate(), browseKey) != null, 60000));
        TreeNode browse = row(GameEngine.getMainTemplate(), browseKey);
        app.tap(browse.bounds.getCenterX(), browse.bounds.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 10000));
        FileBrowserScreen browser = (FileBrowserScreen) GameEngine.getMainTemplate();
        tapRow(browser, "store/");
        tapRow(browser, "deep/");
        app.tap(240, 738); // its command strip: 119, the folder shown
        for (int k = 0; k < 3 && GameEngine.getMainTemplate() != GameEngine.uiManager; k++) app.key(KeyEvent.KEYCODE_BACK); // leaving the storage screen saves it
        assertTrue(app.runUntil(() -> (dir.getPath() + "/").equals(GameEngine.getImageCacheDir()), 10000));
        assertTrue(new File(dir, "test.txt").isFile()); // the folder passed the write test
    }

    /** Taps the row with the given text once it is listed, dragging the list while the row is below the screen. */
    void tapRow(TreeView list, String text) throws Exception {
        assertTrue(app.runUntil(() -> find(list, text) != null && find(list, text).bounds != null, 10000));
        tapRow(list, list.getAllNodes().indexOf(find(list, text)));
    }

    void tapRow(TreeView list, int index) throws Exception {
        TreeNode node = list.getNodeAt(index);
        for (int k = 0; k < 6 && node.bounds.y + node.bounds.height - list.getScrollY() > 740; k++) app.drag(240, 600, 240, 350);
        app.tap(240, node.bounds.getCenterY() - list.getScrollY());
    }

    static TreeNode find(TreeView list, String text) {
        for (int i = 0; i < list.getNodeCount(); i++) if (text.equals(list.getNodeAt(i).getText())) return list.getNodeAt(i);
        return null;
    }

    /** The row of the option list on top that stands for the value. */
    static TreeNode row(Object top, Object value) {
        for (int i = 0; top instanceof OptionList && i < ((OptionList) top).getVisibleNodeCount(); i++)
            if (value.equals(((OptionList) top).getVisibleNode(i).userData)) return ((OptionList) top).getVisibleNode(i);
        return null;
    }
}
