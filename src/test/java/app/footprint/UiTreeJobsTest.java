package app.footprint;

import static org.junit.Assert.*;

import app.GameEngine;
import app.editor.GpsFile;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.TreeNode;
import app.ui3.AbstractTreePanel;
import com.seltevan.android.AppHarness;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.After;
import ui.dialog.ConfirmDialog;
import ui.dialog.ProgressDialog;
import app.util.IntRect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** U1 lists with groups: move, rename and delete, in the track library (TrackBrowser on AbstractTreePanel), by taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UiTreeJobsTest {
    AppHarness app;
    TrackBrowser library;

    @After public void end() { if (app != null) app.stop(); }

    static File file(String path) {
        return new File(GameEngine.getImageCacheDir() + "tracks/" + path + ".ltt");
    }

    /** The row of the track of that name, once listed. */
    TreeNode row(String name) {
        for (int i = 0; i < library.getNodeCount(); i++) {
            Object d = library.getNodeAt(i).userData;
            if (d instanceof AbstractTreePanel.TreeItem && name.equals(((AbstractTreePanel.TreeItem) d).name)) return library.getNodeAt(i);
        }
        return null;
    }

    /** Checks the track's row: outside check mode a long press selects it and a second one checks it; in check mode
     *  (left on after a command) a tap selects and a second tap checks. Either way the popup of commands shows. */
    void check(String name) throws Exception {
        assertTrue(app.runUntil(() -> row(name) != null && row(name).bounds != null, 10000));
        boolean checking = library.isCheckMode();
        for (int k = 0; k < 2 && !row(name).checked; k++) {
            int y = row(name).bounds.getCenterY() - library.getScrollY();
            if (checking) app.tap(150, y);
            else app.longPress(150, y);
        }
        assertTrue(app.runUntil(() -> row(name).checked && popup().hasParent(), 10000));
    }

    ItemListView popup() {
        return (ItemListView) field(library, "primarySession");
    }

    /** A member of the list (not public) as its screen uses it. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // declared further up
            }
        }
        throw new AssertionError(name);
    }

    /** Taps the command of the popup beside the rows, whose rows are centred in its height. */
    void command(String field) throws Exception {
        ItemListView popup = popup();
        int index = popup.getRootItem().children.indexOf((MenuItem) field(library, field)), gap = ItemListView.getRowGap();
        assertTrue(index >= 0);
        int top = popup.bounds.y + (popup.bounds.height - popup.getRootItem().children.size() * gap) / 2;
        app.tap(popup.bounds.getCenterX(), top + index * gap + gap / 2);
    }

    /** The text of the on-screen editor, once it is open and filled. */
    static String editorText(android.view.View v) {
        if (v instanceof android.widget.EditText) return ((android.widget.EditText) v).getText().toString();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            String t = editorText(((android.view.ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    /** U1: a track moved into a folder, one renamed and one deleted, through the library's check popup and its dialogs. */
    @Test
    public void u1MoveRenameDelete() throws Exception {
        app = new AppHarness().setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 60000));
        GpsFile gpx = new GpsFile();
        assertTrue(gpx.readGpx(new ByteArrayInputStream(("<gpx><trk><trkseg><trkpt lat=\"30.1\" lon=\"120.1\"/>"
                + "<trkpt lat=\"30.2\" lon=\"120.2\"/></trkseg></trk></gpx>").getBytes())));
        for (String name : new String[] {"a", "b"}) assertTrue(GameEngine.getAudioManager().saveTrack(name, gpx.toBinary()));
        assertTrue(GameEngine.getAudioManager().ensureFolder("trip"));
        app.tap(290, 770); // "my", then its first entry: the track files (767)
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ItemListView.class) != null, 10000));
        app.tap(290, 626);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.track.TrackSearchScreen, 10000));
        library = TrackBrowser.getInstance();
        app.tap(457, 82); // its search button lists the library
        String command = ((ItemListView) field(library, "menu")).getRootItem().getItem(0).getDisplayText();
        assertTrue(app.runUntil(() -> library.menuText.startsWith(command), 10000)); // its strip names its command
        check("a");
        command("moveButton");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        ui.dialog.OptionList groups = (ui.dialog.OptionList) GameEngine.getMainTemplate();
        TreeNode trip = null;
        for (int i = 0; i < groups.getNodeCount(); i++) if ("trip".equals(groups.getNodeAt(i).getText())) trip = groups.getNodeAt(i);
        app.tap(100, trip.bounds.getCenterY()); // the folder trip
        assertTrue(app.runUntil(() -> file("trip/a").exists() && !file("a").exists(), 10000));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.track.TrackSearchScreen, 10000)); // the list closed with the choice
        check("b");
        command("renameButton");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ConfirmDialog, 10000));
        app.tap(240, 90); // its name field opens the on-screen editor
        assertTrue(app.runUntil(() -> "b".equals(editorText(app.activity.getWindow().getDecorView())), 10000));
        app.text("b2");
        app.tap(262, 145); // 115: ok
        assertTrue(app.runUntil(() -> file("b2").exists() && !file("b").exists(), 10000));
        assertTrue(row("b2").checked && !popup().hasParent()); // still checked; the popup closed with its command
        TreeNode trip2 = null;
        for (int i = 0; i < library.getNodeCount(); i++) if ("trip".equals(library.getNodeAt(i).userData)) trip2 = library.getNodeAt(i);
        // a folder row opens with a tap beside its check box (the first tap of a row selects it)
        for (int k = 0; k < 2 && !trip2.isExpanded(); k++) app.tap(150, trip2.bounds.getCenterY() - library.getScrollY());
        assertTrue(app.runUntil(() -> library.getVisibleNodes().contains(row("a")), 10000));
        app.run(300); // laid out
        boolean ticked = row("a").checked;
        for (int k = 0; k < 2 && row("a").checked == ticked; k++) app.tap(150, row("a").bounds.getCenterY() - library.getScrollY());
        assertTrue(app.runUntil(() -> popup().hasParent(), 10000)); // a changed tick shows the popup again
        command("deleteButton");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 10000));
        IntRect yes = ((app.ui3.TextButton) field(GameEngine.getMainTemplate(), "okButton2")).bounds;
        assertTrue(app.runUntil(() -> yes.width > 0, 10000)); // laid out
        app.tap(yes.getCenterX(), yes.getCenterY());
        assertTrue(app.runUntil(() -> !file("b2").exists(), 10000));
        // a panel's child of a z-order at least the others' goes on top, drawn last and touched first
        app.ui3.TextButton panel = new app.ui3.TextButton("panel", false), c1 = new app.ui3.TextButton("1", false),
                c2 = new app.ui3.TextButton("2", false), c5 = new app.ui3.TextButton("5", false);
        c1.zOrder = 1; c2.zOrder = 2; c5.zOrder = 5;
        panel.addChild(c1, false, 1); panel.addChild(c2, false, 2); panel.addChild(c5, false, 5);
        assertSame(c5, ((java.util.Vector<?>) field(panel, "children")).lastElement());
        // with only its bottom swipe zone on, a touch by its bottom edge starts a down swipe
        panel.setSwipeEnabled(48, true);
        assertFalse(panel.isSameColumn(panel.bounds.getCenterX(), panel.bounds.y + panel.bounds.height - 2));
        assertEquals(48, panel.touchZone);
    }
}
