package app.track;

import static org.junit.Assert.*;

import app.GameEngine;
import app.json.JsonItem;
import app.GeoPoint;
import app.anchor.Anchor;
import app.editor.GpsFile;
import app.footprint.FootprintSettingsPage;
import app.map4.LayerRegistry;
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
    /** T8: from the track search's online tab (the map panel's 724 entry), its box's menu: the offline search
     *  finds a village of the village layer near the map's centre, and OK marks it on the map; the search
     *  through the server lists the shared place that matches. */
    @Test
    public void t8PlaceSearch() throws Exception {
        startLoggedIn();
        // the village layer's file: a named point in the library's folder, made a footprint file by the folder's 1009 entry
        GpsFile v = new GpsFile();
        assertTrue(v.readGpx(new ByteArrayInputStream("<gpx><wpt lat=\"40.0\" lon=\"116.5\"><name>Pine Village</name></wpt></gpx>".getBytes("UTF-8"))));
        GameEngine.getAudioManager().saveTrack("villages/pine", v.toBinary());
        rowMenu(app, library(app), "villages", "mapItem");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FootprintSettingsPage, 10000));
        Object page = GameEngine.getMainTemplate();
        tapCentre(app, field(page, "unitList")); // its switch off: without the author block
        tapCentre(app, field(page, "enableToggle"));
        assertTrue(app.runUntil(() -> LayerRegistry.getLayerById("FOOTPRINTS").isAdded(), 60000)); // added once converted
        app.tap(24, 40); // the library's back button
        new File(GameEngine.getImageCacheDir() + "VILLAGE").mkdirs();
        Files.copy(new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/villages.fts").toPath(), new File(GameEngine.getImageCacheDir() + "VILLAGE/villages.fts").toPath());
        // the city and village names (the layer manager lists them only with an ODM licence, always refused here)
        LayerRegistry.getLayerById("VECTORS_POI").createLayer();
        assertTrue(app.runUntil(() -> LayerCache.findLayer("VILLAGE/") != null, 60000));
        GameEngine.getNetworkManager().moveTo(new GeoPoint(11650000, 4000000, (byte) 1), true);
        GameEngine.getNetworkManager().setZoomLevel(12, true);
        app.run(500);
        TrackSearchScreen screen = trackSearch(app);
        app.tap(screen.searchBox.bounds.x + 40, screen.searchBox.bounds.getCenterY()); // the box's menu: the offline place search
        tapText(app, 787);
        typeInto(app, screen.searchBox, "Pine");
        SearchResultsForm places = (SearchResultsForm) screen.currentSource;
        assertTrue(app.runUntil(() -> places.view.getNodeCount() >= 1, 60000));
        app.tap(240, places.view.getVisibleNode(0).bounds.getCenterY());
        assertEquals("Pine Village", ((Anchor) places.view.getSelectedItem().userData).name);
        app.tap(places.view.dockButtonRect.getCenterX(), places.view.dockButtonRect.getCenterY()); // its one command, OK: the marker on the map
        assertTrue(app.runUntil(() -> places.view.markers.size() == 1, 10000));
        GeoPoint at = ((Anchor) places.view.getSelectedItem().userData).location.clone();
        at.convertTo((byte) 1);
        assertEquals(4000000, at.y, 2);

        JsonItem place = JsonItem.createArray();
        place.putString("name", "Stone Bridge");
        place.putLong("is_share", 1);
        place.putLong("lon", 12010000);
        place.putLong("lat", 3010000);
        synchronized (app.server) {
            ServerState.table(app.server, "anchors").addItem(place);
        }
        app.tap(screen.searchBox.bounds.x + 40, screen.searchBox.bounds.getCenterY()); // the box's menu: through the server
        tapText(app, "31"); // (sentence 31, with the map's name)
        typeInto(app, screen.searchBox, "Bridge");
        // (Done sends it twice: the box's search icon runs first, then its confirm; each answer is listed)
        assertTrue(app.runUntil(() -> places.view.getNodeCount() >= 1, 60000));
        assertEquals("Stone Bridge", ((Anchor) places.view.getVisibleNode(0).userData).name);
    }
}
