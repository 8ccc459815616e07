package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import static app.anchor.PointJobsTest.point;
import app.GeoPoint;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.chat.GroupData;
import app.chat.SocialJobsTest;
import app.track3.TrackTestBase;
import app.ui2.ItemListView;
import app.ui2.TreeNode;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Job C7: an event's waypoints, reached by taps from the start: listed from the server, added and deleted, a checked one's form opened by taps. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class EventPointJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c7_eventWaypointsAddSyncDelete() throws Exception {
        app = new AppHarness().withServer();
        int me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Ridge walk", "max_members", 10).findItem("data").getIntByKey("id");
        ServerState.join(app.server, g, friend);
        // a member's point is on the server before the event's points are first opened (TransferTree's forId)
        ServerState.call(app.server, friend, "rs", "event.eventAnchorCreate", "eid", g, "anchor", point("Hut").toString());
        SocialJobsTest.logIn(app, "walker");
        // the event's waypoints tab (182) lists it
        TransferTree list = (TransferTree) SocialJobsTest.openEvent(app, "Ridge walk").getTab(2).content;
        app.tap(293, 126);
        EventAnchorManager points = EventAnchorManager.forId(g);
        assertTrue(app.runUntil(() -> points.findByText("Hut").size() == 1 && list.getVisibleNodeCount() > 1, 10000));
        // add one of mine: uploaded to the event
        points.onAdd(point("Spring"));
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "eanchors")).contains("Spring"), 10000));
        app.run(1000);
        assertFalse(points.findByText("Spring").get(0).local);
        // delete it: gone from the server too
        points.onRemove(points.findByText("Spring").get(0));
        assertTrue(app.runUntil(() -> !String.valueOf(ServerState.table(app.server, "eanchors")).contains("Spring"), 10000));
        // edit (5) with one point checked (its row tapped in the list's check mode; a long press opens the menu): its form opens
        TreeNode row = list.getVisibleNode(1);
        app.tap(row.bounds.getCenterX(), row.bounds.getCenterY());
        app.longPress(row.bounds.getCenterX(), row.bounds.getCenterY());
        TrackTestBase.tapItem(app, (ItemListView) TrackTestBase.field(list, "primarySession"), list.retryAction);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof WaypointScreen, 10000));
        // renamed and saved (262): the server keeps one record of the point, the new one, and the point is no longer dirty here
        long hut = points.findByText("Hut").get(0).anchorId;
        SocialJobsTest.type(app, 255, 179, "Hut 2");
        TrackTestBase.tapCentre(app, ((WaypointScreen) GameEngine.getMainTemplate()).saveAction);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "eanchors")).contains("Hut 2"), 10000));
        app.run(1000);
        assertEquals(1, ServerState.table(app.server, "eanchors").size2());
        assertFalse(points.loadEvent(hut).isDirty());
        // a listed point with no group (null) is changed again: its row is refreshed in place
        Anchor loose = point("Cave");
        loose.anchorId = 777;
        loose.group = null;
        list.onEntryChanged(loose);
        loose.dirty = 0;
        list.onEntryChanged(loose);
        assertFalse(((TransferTree.TransferNode) list.findNodeById(777).userData).finished);
        // a new point in a new folder, changed again before the list is drawn, keeps one row
        Anchor pond = point("Pond");
        pond.anchorId = 888;
        pond.group = "Trips";
        list.onEntryChanged(pond);
        pond.dirty = 0;
        list.onEntryChanged(pond);
        assertEquals(1, list.findFolder("Trips").childCount());
    }

}
