package app.track;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.editor.GpsFile;
import app.track3.TrackTestBase;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.seltevan.android.AppHarness;
import server.ServerState;

/** T7 online track search, from the start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class TrackSearchJobsTest extends TrackTestBase {
    static GpsFile gpx(String text) {
        GpsFile f = new GpsFile();
        assertTrue(f.readGpx(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        return f;
    }

    /** T7: another user's shared tracks are recommended (empty search box); the one near is found by
     *  keyword, and by the map's nearby search over the view. */
    @Test
    public void t7OnlineTrackSearch() throws Exception {
        startLoggedIn();
        int hiker = ServerState.register(app.server, "hiker", "pw");
        ServerState.call(app.server, hiker, "rs", "track.addTrack", "name", "ridge", "is_shared", 1, "data", gpx(GPX).toBinary());
        ServerState.call(app.server, hiker, "rs", "track.addTrack", "name", "far", "is_shared", 1, "data", gpx(GPX.replace("\"30.", "\"20.")).toBinary());
        sharePlace("Stone Bridge", 11640000, 3986000); // a shared place at the map's centre names the area
        GameEngine.getNetworkManager().moveTo(new GeoPoint(11640000, 3986000, (byte) 1), true);
        assertTrue(app.runUntil(() -> "Stone Bridge".equals(GameEngine.getNetworkManager().getTitle()), 60000));
        TrackSearchScreen screen = trackSearch(app); // its online tab: no query in the box, recommendations
        assertTrue(app.runUntil(() -> screen.onlineSource.results.getNodeCount() == 2, 60000));
        typeInto(app, screen.searchBox, "ridge"); // typed into the search box and sent
        assertTrue(app.runUntil(() -> screen.onlineSource.results.getNodeCount() == 1, 60000));
        // the box's menu, nearby (31): the box's label names the area around the map's centre
        app.tap(screen.searchBox.bounds.x + 40, screen.searchBox.bounds.getCenterY());
        tapText(app, "31");
        assertTrue(app.runUntil(() -> "Stone Bridge ".equals(screen.searchBox.getLabel()), 10000));
        app.key(android.view.KeyEvent.KEYCODE_BACK); // back to the settings, and to the map
        app.key(android.view.KeyEvent.KEYCODE_BACK);

        GameEngine.getNetworkManager().moveTo(new GeoPoint(12020000, 3020000, (byte) 1), true);
        GameEngine.getNetworkManager().setZoomLevel(9, true);
        app.run(500);
        app.longPress(240, 400);
        tapText(app, 808); // the long-press menu's search over the view
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.route.submit.TrackSearchScreen, 60000));
        Object found = field(GameEngine.getMainTemplate(), "resultList");
        assertTrue(app.runUntil(() -> ((TrackListPanel) found).getNodeCount() == 1, 60000));
    }
}
