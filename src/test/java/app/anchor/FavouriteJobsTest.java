package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.catalog.CodeTable;
import app.chat.SocialJobsTest;
import app.track.TrackSearchScreen;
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

/** Job C8 by taps: the favourite points list ("my", 769), a point's form opened from its row, saved in its group (own class: AnchorManager is a static). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class FavouriteJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c8_favouritesListEditKeepsGroup() throws Exception {
        app = new AppHarness().withServer().setting("", "1");
        int me = SocialJobsTest.logIn(app, "walker");
        // a point saved on another phone, in group "Water"
        Anchor spring = PointJobsTest.point("Spring");
        spring.local = false;
        spring.group = "Water";
        spring.catalog = (String) CodeTable.getEntries()[0].second;
        ServerState.call(app.server, me, "rs", "poi.addAnchor", "anchor", spring.toString());
        // the strip's "my" (714), its entry 769; once the list's sync has the point, its search button lists it
        app.tap(289, 770);
        TrackTestBase.tapText(app, 769);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackSearchScreen, 10000));
        assertTrue(app.runUntil(() -> AnchorManager.getInstance().search("Spring").size() == 1, 60000));
        app.tap(457, 82);
        ShareTree tree = AnchorManager.getInstance().listener;
        TreeNode group = tree.findGroupNode("Water");
        app.tap(group.bounds.getCenterX(), group.bounds.getCenterY()); // opens the group
        TreeNode row = tree.findItemNode(AnchorManager.getInstance().search("Spring").get(0).anchorId);
        // 49 gives the rows check boxes; the point's row checked, its menu's 5 opens its form
        app.tap(237, 738);
        app.tap(row.bounds.getCenterX(), row.bounds.getCenterY());
        app.longPress(row.bounds.getCenterX(), row.bounds.getCenterY());
        TrackTestBase.tapItem(app, (ItemListView) TrackTestBase.field(tree, "primarySession"), tree.openButton);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof WaypointScreen, 10000));
        WaypointScreen form = (WaypointScreen) GameEngine.getMainTemplate();
        assertEquals("Water", form.groupChoice.getSelectedText());
        TrackTestBase.tapCentre(app, form.saveAction); // 262
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackSearchScreen, 10000));
        app.run(1000);
        assertEquals("Water", AnchorManager.getInstance().search("Spring").get(0).group);
        assertEquals("Water", ServerState.find(app.server, "anchors", "name", "Spring").getStringByKey("group"));
    }
}
