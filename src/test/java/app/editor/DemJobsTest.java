package app.editor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.chart.RouteLayer;
import app.layers.LayersApp;
import app.layers.LayersJobsTest;
import app.map4.Track;
import app.track3.TrackTestBase;
import app.ui2.NamedItem;
import com.seltevan.android.AppHarness;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import terrain.hillshade.HillshadeCache;

/** Editor E1: DEM elevations on a track (menu ids 195 and 194), from the DEM file the hillshade map downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DemJobsTest extends LayersApp {

    @Test
    public void e1DemElevations() throws Exception {
        startWithData();
        write(new File(data, "files/HILLSHADE/N40E116.lht"), LayersJobsTest.lht());
        write(new File(data, "files/HILLSHADE/index.txt"), "N40E116.lht|11600000|4300000|100000|100000\n".getBytes());
        serve("HILLSHADE");
        GameEngine.getNetworkManager().moveTo(new GeoPoint(11650000, 4350000, (byte) 2), true);
        GameEngine.getNetworkManager().setZoomLevel(12, true);
        File local = new File(GameEngine.getImageCacheDir() + "HILLSHADE/N40E116.lht");
        assertTrue("DEM file downloaded", app.runUntil(() -> local.length() == new File(data, "files/HILLSHADE/N40E116.lht").length(), 60000));
        assertTrue("DEM block read", app.runUntil(() -> HillshadeCache.sampleAt(new GeoPoint(11600000, 3990000, (byte) 1)) > 0, 60000));
        // a walk over the DEM block; its first point has no height
        Track walk = new Track();
        for (int i = 0; i < 10; i++) walk.push(1700000000 + i * 60, i == 0 ? 0 : 100 + i * 10, new GeoPoint(11600000 + i * 1000, 3990000, (byte) 1));
        GpsFile file = new GpsFile();
        file.addTrack(walk);
        assertTrue(GameEngine.getAudioManager().saveTrack("dem", file.toBinary()));
        MapEditor editor = TrackTestBase.editTrack(app, "dem"); // the track library's edit entry
        Track track = editor.currentGroup().track;
        // the DEM gives 200 + 500 fx + 1000 fy: 39.90 N lies 0.419 of the block below its top (at the
        // block's finest level; a coarser level still loaded may be off by a few dozen metres)
        // (raw heights: recalculate then smooths the shown ones)
        editor.onEvent(new NamedItem(195)); // heights from the DEM where the track has none
        assertEquals(619, track.getChild(0).elevationRaw, 50);
        assertEquals(130, track.getChild(3).elevationRaw);
        editor.onEvent(new NamedItem(194)); // heights from the DEM for every point
        assertEquals(634, track.getChild(3).elevationRaw, 50);
    }
}
