package app.track;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.editor.GpsFile;
import app.map4.Track;
import app.route.submit.RoutePointSubmitPage;
import app.track3.TrackTestBase;
import app.ui2.MenuItem;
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
     *  keyword, by the map's nearby search over the view and along the user's current track. */
    @Test
    public void t7OnlineTrackSearch() throws Exception {
        startLoggedIn();
        int hiker = ServerState.register(app.server, "hiker", "pw");
        ServerState.call(app.server, hiker, "rs", "track.addTrack", "name", "ridge", "is_shared", 1, "data", gpx(GPX).toBinary());
        ServerState.call(app.server, hiker, "rs", "track.addTrack", "name", "far", "is_shared", 1, "data", gpx(GPX.replace("\"30.", "\"20.")).toBinary());
        TrackSearchScreen screen = TrackSearchScreen.getSearchScreen();
        GameEngine.registerScene(screen);
        screen.showOnlineResults(); // the box is empty: recommendations
        assertTrue(app.runUntil(() -> screen.onlineSource.results.getNodeCount() == 2, 60000));
        screen.searchBox.onTextEntered("ridge"); // typed into the search box
        screen.applySearch(true); // and sent
        assertTrue(app.runUntil(() -> screen.onlineSource.results.getNodeCount() == 1, 60000));
        screen.close();

        GameEngine.getNetworkManager().moveTo(new GeoPoint(12020000, 3020000, (byte) 1), true);
        GameEngine.getNetworkManager().setZoomLevel(9, true);
        app.run(500);
        app.longPress(240, 400);
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(app.ui2.ItemListView.class) != null, 60000));
        app.ui2.ItemListView menu = (app.ui2.ItemListView) GameEngine.displayView.getViewOfType(app.ui2.ItemListView.class);
        MenuItem nearby = null;
        for (int i = 0; i < menu.getRootItem().getItemCount(); i++)
            if (GameEngine.getLocalizedString(808).equals(menu.getRootItem().getItem(i).getDisplayText())) nearby = menu.getRootItem().getItem(i);
        assertNotNull(nearby);
        menu.selectItem(nearby);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.route.submit.TrackSearchScreen, 60000));
        Object found = field(GameEngine.getMainTemplate(), "resultList");
        assertTrue(app.runUntil(() -> ((TrackListPanel) found).getNodeCount() == 1, 60000));

        Track mine = (Track) gpx(GPX.replace("120.1\"", "120.1002\"")).getItems().get(0); // the current track
        RoutePointSubmitPage page = RoutePointSubmitPage.getInstance(); // as the waypoint layer's OK button does
        page.setPointList(mine);
        GameEngine.registerScene(page);
        page.submitRoute(true);
        Object along = field(page, "pageView");
        assertTrue(app.runUntil(() -> ((TrackListPanel) along).getNodeCount() == 1, 60000));
    }
}
