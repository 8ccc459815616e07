package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.editor.MapEditor;
import app.track3.TrackTestBase;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.PanelView;
import app.util.IntPoint;
import app.util.IntRect;
import java.io.File;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class ChartJobsTest extends LayersApp {
    /** L9: a GPX with elevations opened from a file manager; a tap on its route opens the route's menu, whose
     *  figures entry (146, the hidden label the area's 167 has too) opens the elevation chart of the track under
     *  the track's figures, whose buttons take their taps. */
    @Test
    public void l9ElevationChart() throws Exception {
        startWithData();
        serve("HILLSHADE");
        GeoPoint c = GameEngine.getNetworkManager().getCenter().clone();
        c.convertTo((byte) 1);
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        for (int i = 0; i < 10; i++)
            gpx.append(String.format(java.util.Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%d</ele><time>2024-05-01T08:%02d:00Z</time></trkpt>",
                    c.y / 100000.0, (c.x - 4500 + i * 1000) / 100000.0, 100 + i * 10, i));
        File walk = new File(data, "walk.gpx");
        write(walk, gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
        app.open(walk);
        assertTrue(app.runUntil(() -> GameEngine.getNetworkManager().getRoot() instanceof MapEditor, 10000));
        MapEditor editor = (MapEditor) GameEngine.getNetworkManager().getRoot();
        for (int z = GameEngine.getNetworkManager().getZoomLevel(); z < 12; z++) app.tap(459, 677); // the map's + button
        for (int z = GameEngine.getNetworkManager().getZoomLevel(); z > 12; z--) app.tap(459, 710);
        app.run(500);
        IntPoint p = GameEngine.getNetworkManager().getPosition(editor.currentGroup().track.getChild(3));
        app.tap(p.x, p.y); // the route's menu
        ItemListView menu = (ItemListView) TrackTestBase.field(editor, "drawState");
        MenuItem figures = null;
        for (Object item : menu.getRootItem().children) if (((MenuItem) item).id == 146) figures = (MenuItem) item;
        assertNotNull("the route's figures entry", figures);
        TrackTestBase.tapItem(app, menu, figures);
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ChartView.class) != null, 10000));
        ChartView chart = (ChartView) GameEngine.displayView.getViewOfType(ChartView.class);
        app.run(500);
        // the chart's height range is the track's: 100 m to 190 m
        assertEquals(100, chart.yMin);
        assertEquals(190, chart.yMax);
        assertNull(chart.markers); // nine minutes of walk a minute apart: no time tick and no gap marker
        // the figures sit over the chart and take their taps: their 115 closes them, back to the chart
        IntRect ok = ((PanelView) TrackTestBase.field(GameEngine.displayView.getViewOfType(ProgressDialog.class), "okButton2")).bounds;
        app.tap(ok.getCenterX(), ok.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ProgressDialog.class) == null, 3000));
        assertSame(chart, GameEngine.displayView.getViewOfType(ChartView.class));
    }
}
