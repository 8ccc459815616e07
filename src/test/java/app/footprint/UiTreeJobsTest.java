package app.footprint;

import static org.junit.Assert.*;

import app.GameEngine;
import app.editor.GpsFile;
import app.ui2.NamedItem;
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

/** U1 lists with groups: move, rename and delete, in the track library (TrackBrowser on AbstractTreePanel). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UiTreeJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    static File file(String path) {
        return new File(GameEngine.getImageCacheDir() + "tracks/" + path + ".ltt");
    }

    /** Selects the row of the track of that name (folders opened); false while the list has none. */
    static boolean select(TrackBrowser library, String name) {
        for (int i = 0; i < library.getNodeCount(); i++) library.expand(library.getNodeAt(i));
        library.setSelectedIndex(0); // lists the rows anew
        for (int i = 0; i < library.getNodeCount(); i++) {
            Object d = library.getNodeAt(i).userData;
            if (d instanceof AbstractTreePanel.TreeItem && name.equals(((AbstractTreePanel.TreeItem) d).name)) {
                library.setSelectedIndex(i);
                return true;
            }
        }
        return false;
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

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { if (c.getSuperclass() == null) throw e; }
        }
    }

    /** A menu item or button of the panel or dialog (not public), as its menu or screen offers it. */
    static NamedItem item(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (NamedItem) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** U1: a track moved into a folder, one renamed and one deleted, through the library's menu entries and their dialogs. */
    @Test
    public void u1MoveRenameDelete() throws Exception {
        app = new AppHarness().setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.getScene() != null, 60000));
        GpsFile gpx = new GpsFile();
        assertTrue(gpx.readGpx(new ByteArrayInputStream(("<gpx><trk><trkseg><trkpt lat=\"30.1\" lon=\"120.1\"/>"
                + "<trkpt lat=\"30.2\" lon=\"120.2\"/></trkseg></trk></gpx>").getBytes())));
        for (String name : new String[] {"a", "b"}) assertTrue(GameEngine.getAudioManager().saveTrack(name, gpx.toBinary()));
        assertTrue(GameEngine.getAudioManager().ensureFolder("trip"));
        TrackBrowser library = TrackBrowser.getInstance();
        GameEngine.registerScene(library);
        library.search(null); // as the track search's file tab (PlaceForm) lists it
        assertTrue(app.runUntil(() -> select(library, "a"), 60000)); // listed once shown
        library.onEvent(item(library, "moveButton"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 60000));
        ui.dialog.OptionList groups = (ui.dialog.OptionList) GameEngine.getMainTemplate();
        for (int i = 0; i < groups.getNodeCount(); i++) if ("trip".equals(groups.getNodeAt(i).getText())) groups.setSelectedIndex(i);
        groups.activateSelected(-1, -1); // the enter key on the row of folder trip
        assertTrue(app.runUntil(() -> file("trip/a").exists() && !file("a").exists(), 60000));
        assertTrue(app.runUntil(() -> select(library, "b"), 60000));
        library.onEvent(item(library, "renameButton"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ConfirmDialog, 60000));
        app.tap(240, 90); // its name field opens the on-screen editor
        assertTrue(app.runUntil(() -> "b".equals(editorText(app.activity.getWindow().getDecorView())), 60000));
        app.text("b2");
        app.tap(262, 145); // 115: ok
        assertTrue(app.runUntil(() -> file("b2").exists() && !file("b").exists(), 60000));
        assertTrue(app.runUntil(() -> select(library, "b2"), 60000)); // delete: the checked track, once the confirmation is answered yes
        library.setSelectionMode(true);
        library.pickNode(library.getSelected());
        NamedItem delete = item(library, "deleteButton");
        GameEngine.postRunnable(() -> library.onEvent(delete), 0); // on the engine's thread, as a tap on the menu runs it
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        NamedItem yes = item(GameEngine.getMainTemplate(), "okButton2");
        assertTrue(app.runUntil(() -> ((app.ui3.TextButton) yes).bounds.width > 0, 60000)); // laid out
        IntRect r = ((app.ui3.TextButton) yes).bounds;
        app.tap(r.getCenterX(), r.getCenterY());
        assertTrue(app.runUntil(() -> !file("b2").exists(), 60000));
    }
}
