package app.map4;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.GameEngine;
import app.layers.LayerListScreen;
import app.layers.LayerListScreen2;
import app.ui2.NamedItem;
import app.layers.MapSourceListView;
import app.ui2.TreeNode;
import app.ui3.AlertDialog2;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextField;
import app.util.IniFile;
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

    /** M2 through the screens: the layer manager's online tab opens the source editor, whose save writes map.cfg; the source list then offers the source, and picking it makes it the base map. */
    @Test
    public void m2SourceEditorAndList() throws Exception {
        app = toMap(new AppHarness());
        LayerListScreen2 layers = new LayerListScreen2();
        GameEngine.uiManager.showPopup(layers, true); // as the settings entry does
        layers.onEvent((NamedItem) field(layers, "displayModeButton")); // the list-mode tabs, online sources selected
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AlertDialog2, 60000));
        LayerListScreen online = (LayerListScreen) ((AlertDialog2) GameEngine.getMainTemplate()).getSelectedTab().content;
        online.onEvent((NamedItem) field(online, "openButton"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate().getClass().getSimpleName().equals("MapSourceEditor"), 60000));
        ItemListView editor = (ItemListView) GameEngine.getMainTemplate();
        String url = "http://127.0.0.1:8/tile/RIDGE/{z}/{x}/{y}.png";
        ((TextField) field(editor, "mapId")).onTextEntered("RIDGE"); // as the on-screen editor hands them back
        ((TextField) field(editor, "displayName")).onTextEntered("Ridge map");
        ((TextField) field(editor, "netPath")).onTextEntered(url);
        editor.onEvent((NamedItem) field(editor, "saveButton"));
        assertEquals(url, new IniFile("map.cfg", false).getString("RIDGE", "NetPath", null));
        app.key(KeyEvent.KEYCODE_BACK); // leaves the tabs for the layer manager
        ChoiceBox title = (ChoiceBox) field(layers, "titleLabel");
        app.tap(title.bounds.getCenterX(), title.bounds.getCenterY()); // opens the source list
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MapSourceListView, 60000));
        MapSourceListView list = (MapSourceListView) GameEngine.getMainTemplate();
        TreeNode row = null;
        for (int i = 0; i < list.getVisibleNodeCount(); i++)
            if (list.getVisibleNode(i).userData == LayerRegistry.getLayerById("RIDGE")) row = list.getVisibleNode(i);
        app.tap(row.bounds.getCenterX(), row.bounds.getCenterY()); // selects the row
        list.onEvent((NamedItem) field(list, "selectButton")); // the list's command (a row tap does not reach it, see the report)
        assertTrue(app.runUntil(() -> "RIDGE".equals(map().getBaseLayerName()), 60000));
        assertEquals("Ridge map", title.getItemText(0)); // the manager's title names the new base map
    }
}
