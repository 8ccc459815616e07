package app.track;

import static org.junit.Assert.*;

import app.GameEngine;
import app.json.JsonItem;
import app.GeoPoint;
import app.anchor.Anchor;
import app.editor.GpsFile;
import app.footprint.FootprintSettingsPage;
import app.map4.LayerRegistry;
import app.ui2.NamedItem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import map.layers.LayerCache;
import app.track3.TrackTestBase;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** T8 place search, through the server and in the offline village list, with its result markers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PlaceSearchJobsTest extends TrackTestBase {
    /** T8: a place search through the server lists the shared place that matches; the offline search
     *  finds a village of the village layer near the map's centre, and OK marks it on the map. */
    @Test
    public void t8PlaceSearch() throws Exception {
        startLoggedIn();
        // the village layer's file, made by the program's footprint converter from a named point
        GpsFile v = new GpsFile();
        assertTrue(v.readGpx(new ByteArrayInputStream("<gpx><wpt lat=\"40.0\" lon=\"116.5\"><name>Pine Village</name></wpt></gpx>".getBytes("UTF-8"))));
        GameEngine.getAudioManager().saveTrack("villages/pine", v.toBinary());
        FootprintSettingsPage page = new FootprintSettingsPage("villages");
        GameEngine.registerScene(page);
        ((app.ui3.ChoiceBox) field(page, "unitList")).setSelection(0); // without the author block
        page.onEvent((NamedItem) field(page, "enableToggle"));
        File fts = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/villages.fts");
        assertTrue(app.runUntil(() -> LayerRegistry.getLayerById("FOOTPRINTS").isAdded(), 60000)); // added once converted
        new File(GameEngine.getImageCacheDir() + "VILLAGE").mkdirs();
        Files.copy(fts.toPath(), new File(GameEngine.getImageCacheDir() + "VILLAGE/villages.fts").toPath());
        LayerRegistry.getLayerById("VECTORS_POI").createLayer(); // the layer manager's city and village names
        assertTrue(app.runUntil(() -> LayerCache.findLayer("VILLAGE/") != null, 60000));
        GameEngine.getNetworkManager().moveTo(new GeoPoint(11650000, 4000000, (byte) 1), true);
        GameEngine.getNetworkManager().setZoomLevel(12, true);
        app.run(500);
        TrackSearchScreen places = TrackSearchScreen.getSearchScreen();
        GameEngine.registerScene(places);
        places.showSampleStats(); // the place search tab, offline source
        SearchResultsForm offline = (SearchResultsForm) places.currentSource;
        offline.search("Pine", "");
        assertTrue(app.runUntil(() -> offline.view.getNodeCount() >= 1, 60000));
        offline.view.setSelectedIndex(0);
        assertEquals("Pine Village", ((Anchor) offline.view.getSelectedItem().userData).name);
        offline.view.onEvent(offline.view.okCommand); // OK: the marker on the map
        assertEquals(1, offline.view.markers.size());
        GeoPoint at = ((Anchor) offline.view.getSelectedItem().userData).location.clone();
        at.convertTo((byte) 1);
        assertEquals(4000000, at.y, 2);
        offline.view.close();
        places.close();

        JsonItem place = JsonItem.createArray();
        place.putString("name", "Stone Bridge");
        place.putLong("is_share", 1);
        place.putLong("lon", 12010000);
        place.putLong("lat", 3010000);
        synchronized (app.server) {
            ServerState.table(app.server, "anchors").addItem(place);
        }
        TrackSearchScreen screen = TrackSearchScreen.getSearchScreen();
        GameEngine.registerScene(screen);
        screen.showSampleStats(); // the place search tab
        SearchResultsForm form = (SearchResultsForm) screen.currentSource;
        form.setEnabledState(true); // the server source
        form.search("Bridge", "");
        assertTrue(app.runUntil(() -> form.view.getNodeCount() == 1, 60000));
    }
}
