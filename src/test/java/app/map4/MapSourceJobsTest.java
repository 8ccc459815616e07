package app.map4;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.GameEngine;
import app.layers.LayerListScreen;
import app.ui2.NamedItem;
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
    /**
     * M1/M2: the layer manager opens on every built-in base; its source list offers them, and each
     * picked one draws the stand-in's tiles. Then its online tab opens the source editor, whose save
     * writes map.cfg; the source list offers that source, and picked it draws its tiles.
     */
    @Test
    public void m2LayerManagerBuiltInAndEditedSources() throws Exception {
        app = toMap(new AppHarness().withServer());
        for (String key : new String[] {"TIANDITU", "SATELLITE_CH", "HILLSHADE", "TERRAIN"}) {
            app.layers.LayerListScreen2 manager = openLayerManager(app);
            ChoiceBox title = (ChoiceBox) field(manager, "titleLabel");
            assertEquals(LayerRegistry.getLayerById(map().getBaseLayerName()).getGroup(), title.getItemText(0)); // names the base
            pickSource(app, key);
            assertEquals(LayerRegistry.getLayerById(key).getGroup(), title.getItemText(0));
            assertEquals(key.equals("TERRAIN"), layerRows(manager).contains("HILLSHADE_T")); // its overlays follow the pick
            leaveLayerManager(app);
            if (!key.equals("HILLSHADE")) { // the hillshade has no DEM here: it stays blank
                assertTrue(key, app.runUntil(() -> tilesReady() && shows(app, 200, 300, tileColour(key)), 60000));
                assertTrue(new File(GameEngine.getImageCacheDir(), key).list().length > 0);
            }
        }

        app.layers.LayerListScreen2 manager = openLayerManager(app);
        app.tap(450, 39); // the title's menu, its command for the list-mode tabs (online sources selected)
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(app.ui2.ItemListView.class) != null, 60000));
        tapMenuRow(app, (app.ui2.ItemListView) GameEngine.displayView.getViewOfType(app.ui2.ItemListView.class), (app.ui2.MenuItem) field(manager, "displayModeButton"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AlertDialog2, 60000));
        LayerListScreen online = (LayerListScreen) ((AlertDialog2) GameEngine.getMainTemplate()).getSelectedTab().content;
        online.onEvent((NamedItem) field(online, "openButton")); // its primary command is not drawn in the tab (ui)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate().getClass().getSimpleName().equals("MapSourceEditor"), 60000));
        ItemListView editor = (ItemListView) GameEngine.getMainTemplate();
        String url = "http://127.0.0.1:" + app.server.port() + "/tile/RIDGE/{z}/{x}/{y}.png";
        ((TextField) field(editor, "mapId")).onTextEntered("RIDGE"); // as the on-screen editor hands them back
        ((TextField) field(editor, "displayName")).onTextEntered("Ridge map");
        ((TextField) field(editor, "netPath")).onTextEntered(url);
        editor.onEvent((NamedItem) field(editor, "saveButton"));
        assertEquals(url, new IniFile("map.cfg", false).getString("RIDGE", "NetPath", null));
        app.key(KeyEvent.KEYCODE_BACK); // leaves the tabs for the layer manager
        pickSource(app, "RIDGE");
        leaveLayerManager(app);
        assertTrue(app.runUntil(() -> tilesReady() && shows(app, 200, 300, tileColour("RIDGE")), 60000));
        assertEquals("Ridge map", ((ChoiceBox) field(openLayerManager(app), "titleLabel")).getItemText(0)); // the manager's title names the new base map
    }
}
