package app.track;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.anchor.Anchor;
import app.map4.MapTestBase;
import app.track3.TrackTestBase;
import app.util.IntRect;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** T8 place search through the server, with its result markers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PlaceSearchJobsTest extends TrackTestBase {
    /** T8: from the track search's online tab (the map panel's 724 entry), its box's menu: the search through the
     *  server lists the shared place that matches, and OK marks it on the map. */
    @Test
    public void t8PlaceSearch() throws Exception {
        startLoggedIn();
        sharePlace("Stone Bridge", 12010000, 3010000);
        TrackSearchScreen screen = trackSearch(app);
        app.tap(screen.searchBox.bounds.x + 40, screen.searchBox.bounds.getCenterY()); // the box's menu: through the server
        tapText(app, "31"); // (sentence 31, with the map's name)
        typeInto(app, screen.searchBox, "Bridge");
        // (Done sends it twice: the box's search icon runs first, then its confirm; each answer is listed)
        SearchResultsForm places = (SearchResultsForm) screen.currentSource;
        assertTrue(app.runUntil(() -> places.view.getNodeCount() >= 1, 60000));
        assertEquals("Stone Bridge", ((Anchor) places.view.getVisibleNode(0).userData).name);
        app.tap(240, places.view.getVisibleNode(0).bounds.getCenterY());
        app.tap(places.view.dockButtonRect.getCenterX(), places.view.dockButtonRect.getCenterY()); // its one command, OK: the marker on the map
        assertTrue(app.runUntil(() -> places.view.markers.size() == 1, 10000));
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 5000)); // the map comes to the front
        GeoPoint at = ((Anchor) places.view.getSelectedItem().userData).location.clone();
        at.convertTo((byte) 1);
        assertEquals(3010000, at.y, 2);
        // the marker is drawn there: the place has no catalog icon, so its name stands just above the point
        app.util.IntPoint p = GameEngine.getNetworkManager().getPosition(((Anchor) places.view.getSelectedItem().userData).location);
        assertTrue(app.runUntil(() -> MapTestBase.dark(app, new IntRect(p.x - 50, p.y - 25, 100, 25)) > 30, 5000));
    }
}
