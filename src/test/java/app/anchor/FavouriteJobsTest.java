package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat.SocialJobsTest;
import app.json.JsonItem;
import app.poi.Widget;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Job C8, the points list: groups, move, public share, navigate, delete after upload (own class: AnchorManager is a static). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class FavouriteJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    static String onServer(AppHarness app, long id, String key) {
        JsonItem a = ServerState.find(app.server, "anchors", "id", id);
        return a == null ? null : a.getStringByKey(key);
    }

    @Test public void c8_favouritePointGroupMoveShareNavigateDelete() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.logIn(app, "walker");
        Anchor spring = PointJobsTest.point("Spring");
        spring.gpsCoord = true;
        AnchorManager points = AnchorManager.getInstance();
        assertTrue(app.runUntil(() -> !GameEngine.getGameCanvas().hasPending(), 60000)); // its first sync answered
        points.onAdd(spring);
        // uploaded: kept under the id that the server gave it, so later edits reach that record
        assertTrue(app.runUntil(() -> points.search("Spring").size() == 1 && !points.search("Spring").get(0).local, 60000));
        long id = points.search("Spring").get(0).anchorId;
        assertEquals("Spring", onServer(app, id, "name"));
        // the points list (as the track search form opens it): a new group, the point moved into it
        ShareTree tree = new ShareTree(null, null);
        GameEngine.registerScene(tree);
        tree.reloadTree();
        assertTrue(app.runUntil(() -> tree.findItemNode(id) != null, 60000));
        tree.moveItem(tree.findItemNode(id), tree.findOrCreateGroup("Water"));
        assertTrue(app.runUntil(() -> "Water".equals(onServer(app, id, "group")), 60000));
        // its share icon makes it public
        tree.new ToggleStarListener(id).onClick(0, 0);
        assertTrue(app.runUntil(() -> "1".equals(onServer(app, id, "is_share")), 60000));
        assertEquals(1, ServerState.table(app.server, "anchors").size2());
        // navigate: the map marker's menu item hands a geo: link to another app
        Widget marker = points.addToMap(points.load(id));
        for (app.ui2.MenuItem item : marker.menu.getRootItem().children) {
            if (GameEngine.getLocalizedString(1549).equals(item.getName2())) item.listener.onEvent(item);
        }
        org.robolectric.shadows.ShadowApplication shadow = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        android.content.Intent[] nav = {null};
        assertTrue(app.runUntil(() -> (nav[0] = shadow.getNextStartedActivity()) != null, 60000));
        assertEquals("geo:40.1,116.3", String.valueOf(nav[0].getData()));
        // deleted after its upload: gone from the server too
        points.onRemove(points.load(id));
        assertTrue(app.runUntil(() -> onServer(app, id, "name") == null, 60000));
    }
}
