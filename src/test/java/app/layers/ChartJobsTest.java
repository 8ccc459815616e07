package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.editor.GpsFile;
import app.editor.MapEditor;
import app.map4.Track;
import app.track3.TrackTestBase;
import app.ui2.NamedItem;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class ChartJobsTest extends LayersApp {
    /** L9: the editor's information entry (167) opens the elevation chart of the track on top. */
    @Test
    public void l9ElevationChart() throws Exception {
        startWithData();
        serve("HILLSHADE");
        Track track = new Track();
        for (int i = 0; i < 10; i++) track.push(1700000000 + i * 60, 100 + i * 10, new GeoPoint(11600000 + i * 1000, 3990000, (byte) 1));
        GpsFile file = new GpsFile();
        file.addTrack(track);
        assertTrue(GameEngine.getAudioManager().saveTrack("walk", file.toBinary()));
        MapEditor editor = TrackTestBase.editTrack(app, "walk"); // the track library's edit entry
        editor.onEvent(new NamedItem(167)); // no tap reaches it on a route (its menu is an area's): sent as the menu would
        app.run(1200);
        Object shown = GameEngine.displayView.findViewAt(240, 300);
        assertTrue("chart shown: " + shown, shown instanceof ChartView);
        ChartView chart = (ChartView) shown;
        // the chart's height range is the track's: 100 m to 190 m
        assertEquals(100, chart.yMin);
        assertEquals(190, chart.yMax);
    }
}
