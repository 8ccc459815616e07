package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat.SocialJobsTest;
import app.track3.TrackTestBase;
import app.ui2.TreeNode;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job C8 by taps: a group made by the favourites list's group command, a point moved into it, its form saved in it (own class: AnchorManager is a static). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class FavouriteGroupJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c8_groupMadeInTheListKeptOnEdit() throws Exception {
        // a point with no category (as a voice note's point), ungrouped
        ShareTree tree = FavouriteJobsTest.list(app = new AppHarness(), "", "");
        // the list's menu, its new group (9), named "Water"
        TrackTestBase.menuButton(app, tree);
        TrackTestBase.tapText(app, 9);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ConfirmDialog, 10000));
        SocialJobsTest.type(app, 240, 88, "Water");
        app.tap(261, 145);
        assertTrue(app.runUntil(() -> tree.findGroupNode("Water") != null, 10000));
        // the point's row checked, its menu's 11 moves it: the list of groups, "Water" the last
        FavouriteJobsTest.rowMenu(app, tree, tree.pasteButton);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(240, 152);
        assertTrue(app.runUntil(() -> "Water".equals(AnchorManager.getInstance().load(FavouriteJobsTest.spring).group), 10000));
        TreeNode group = tree.findGroupNode("Water");
        app.tap(group.bounds.getCenterX(), group.bounds.getCenterY()); // shows the group's rows again
        assertTrue(app.runUntil(() -> tree.findItemNode(FavouriteJobsTest.spring) != null, 10000));
        FavouriteJobsTest.saveForm(app, tree);
    }
}
