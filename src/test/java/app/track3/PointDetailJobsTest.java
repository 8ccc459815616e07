package app.track3;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chart.RouteLayer;
import app.editor.MapEditor;
import app.util.IntPoint;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** T12, the point detail view of a track opened in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PointDetailJobsTest extends TrackTestBase {
    /** T12: in the editor, the selected route's point menu (a tap on its current point) opens the point's details
     *  (its altitude). */
    @Test
    public void t12PointDetail() throws Exception {
        start(new AppHarness());
        assertTrue(app.runUntil(TrackTestBase::mapShown, 30000));
        app.GeoPoint c = GameEngine.getNetworkManager().getCenter().clone(); // three points through the map's centre
        c.convertTo((byte) 1);
        app.map4.Track track = new app.map4.Track();
        for (int i = 0; i < 3; i++) track.push(1700000000 + i * 60, 10 + i * 10, new app.GeoPoint(c.x - 1000 + i * 1000, c.y, (byte) 1));
        app.editor.GpsFile file = new app.editor.GpsFile();
        file.addTrack(track);
        assertTrue(GameEngine.getAudioManager().saveTrack("pts", file.toBinary()));
        MapEditor editor = editTrack(app, "pts");
        for (int z = GameEngine.getNetworkManager().getZoomLevel(); z < 12; z++) app.tap(459, 677); // the map's + button
        app.run(500);
        RouteLayer route = editor.currentGroup();
        IntPoint p = GameEngine.getNetworkManager().getPosition(route.track.getChild(1));
        app.tap(p.x, p.y); // a tap on the route opens its menu: its 613 entry selects the route
        tapText(app, 613);
        assertTrue(app.runUntil(() -> route.selected, 10000));
        app.tap(p.x, p.y); // the point becomes the current one; a tap on it again opens the point menu: 536
        app.tap(p.x, p.y);
        tapText(app, 536);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackInfoDialog, 10000));
        TrackInfoDialog dialog = (TrackInfoDialog) GameEngine.getMainTemplate();
        assertTrue(dialog.getVisibleNode(row(dialog, dialog.KIND_ALTITUDE)).caption.contains("20"));
    }
}
