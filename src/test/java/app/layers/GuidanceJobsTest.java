package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.editor.GpsFile;
import app.editor.MapEditor;
import app.geo.mark.NavigationEngine;
import app.map4.LayerRegistry;
import app.map4.MapTestBase;
import app.map4.Track;
import app.track3.TrackTestBase;
import app.util.IntPoint;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Layers L4 and L2 behind the ODM licence, which the licence stand-in never grants: the editor's
 * guide entry (a tap on the route) is refused and no guidance starts; the layer manager offers no city/village
 * labels, boundaries or trail network (data version > 0), only layers that need no licence.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class GuidanceJobsTest extends LayersApp {

    @Test
    public void l4GuidanceLockedWithoutLicence() throws Exception {
        startWithData();
        serve("HILLSHADE");
        GeoPoint c = GameEngine.getNetworkManager().getCenter().clone(); // a route through the map's centre
        c.convertTo((byte) 1);
        Track track = new Track();
        for (int i = 0; i < 3; i++) track.push(1700000000 + i * 60, 100, new GeoPoint(c.x - 1000 + i * 1000, c.y, (byte) 1));
        GpsFile file = new GpsFile();
        file.addTrack(track);
        assertTrue(GameEngine.getAudioManager().saveTrack("trip/route", file.toBinary()));
        // the folder row's 892 entry opens its tracks on the map to view (the edit entry, 586, opens them in edit
        // mode, whose menus offer no guide entry); the library's back button
        TrackTestBase.rowMenu(app, TrackTestBase.library(app), "trip", "copyItem");
        assertTrue(app.runUntil(() -> GameEngine.getNetworkManager().getRoot() instanceof MapEditor, 10000));
        app.tap(24, 40);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager, 10000));
        app.run(300);
        MapEditor editor = (MapEditor) GameEngine.getNetworkManager().getRoot();
        IntPoint p = GameEngine.getNetworkManager().getPosition(editor.currentGroup().track.getChild(1));
        app.tap(p.x, p.y); // a tap on the route opens its menu: 606 guides along it
        TrackTestBase.tapText(app, 606);
        app.run(300);
        assertFalse(NavigationEngine.getInstance().isActive());
        assertNull(NavigationEngine.getInstance().route);
    }

    @Test
    public void l2LabelsLockedWithoutLicence() throws Exception {
        startWithData();
        serve("HILLSHADE");
        LayerSettingsPanel manager = MapTestBase.openLayerManager(app).tileSettings; // the layer manager's list of layers
        java.util.Vector<String> offered = new java.util.Vector<>();
        for (int i = 0; i < manager.getItemCount(); i++) offered.add(((LayerRegistry.Layer) manager.getItemAt(i).userData).key);
        assertTrue(offered.toString(), offered.contains("FOOTPRINTS"));
        assertFalse(offered.contains("VECTORS_POI"));
        assertFalse(offered.contains("VECTORS_BOUNDARY"));
        assertFalse(offered.contains("VECTORS_TRACK_WAY"));
    }
}
