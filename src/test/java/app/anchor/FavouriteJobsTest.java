package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.catalog.CodeTable;
import app.chat.SocialJobsTest;
import app.track.TrackSearchScreen;
import app.track3.TrackTestBase;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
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
        // a point saved on another phone, in group "Water"
        ShareTree tree = list(app = new AppHarness(), "Water", (String) CodeTable.getEntries()[0].second);
        TreeNode group = tree.findGroupNode("Water");
        app.tap(group.bounds.getCenterX(), group.bounds.getCenterY()); // opens the group
        saveForm(app, tree);
    }

    /** The point's id (not searched for again: a search rebuilds the group names from the stored points). */
    static long spring;

    /** Logs in with a point "Spring" on the server in that group and category, and lists the favourites by taps. */
    static ShareTree list(AppHarness app, String group, String category) throws Exception {
        app.withServer().setting("", "1");
        int me = SocialJobsTest.logIn(app, "walker");
        Anchor a = PointJobsTest.point("Spring");
        a.local = false;
        a.group = group;
        a.catalog = category;
        ServerState.call(app.server, me, "rs", "poi.addAnchor", "anchor", a.toString());
        // the strip's "my" (714), its entry 769; once the list's sync has the point, its search button lists it
        app.tap(289, 770);
        TrackTestBase.tapText(app, 769);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackSearchScreen, 10000));
        assertTrue(app.runUntil(() -> AnchorManager.getInstance().search("Spring").size() == 1, 60000));
        spring = AnchorManager.getInstance().search("Spring").get(0).anchorId;
        app.tap(457, 82);
        ShareTree tree = AnchorManager.getInstance().listener;
        assertTrue(app.runUntil(() -> tree.findGroupNode(group.isEmpty() ? AbstractTreePanel.ungroupedLabel : group) != null, 10000));
        return tree;
    }

    /** 49 gives the rows check boxes; the point's row checked, its menu's item. */
    static void rowMenu(AppHarness app, ShareTree tree, MenuItem item) throws Exception {
        TreeNode row = tree.findItemNode(spring);
        app.tap(237, 738);
        app.tap(row.bounds.getCenterX(), row.bounds.getCenterY());
        app.longPress(row.bounds.getCenterX(), row.bounds.getCenterY());
        TrackTestBase.tapItem(app, (ItemListView) TrackTestBase.field(tree, "primarySession"), item);
    }

    /** The point's form (the row menu's 5) shows its group "Water"; saved (262), the group stays, here and on the server. */
    static void saveForm(AppHarness app, ShareTree tree) throws Exception {
        rowMenu(app, tree, tree.openButton);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof WaypointScreen, 10000));
        WaypointScreen form = (WaypointScreen) GameEngine.getMainTemplate();
        assertEquals("Water", form.groupChoice.getSelectedText());
        TrackTestBase.tapCentre(app, form.saveAction); // 262
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackSearchScreen, 10000));
        app.run(1000);
        assertEquals("Water", AnchorManager.getInstance().load(spring).group);
        assertTrue(app.runUntil(() -> "Water".equals(ServerState.find(app.server, "anchors", "name", "Spring").getStringByKey("group")), 10000));
    }
}
