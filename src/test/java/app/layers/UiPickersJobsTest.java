package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.filebrowser.FileBrowserScreen;
import app.map4.LayerRegistry;
import app.map4.MapTestBase;
import app.track3.TrackTestBase;
import app.ui3.AlertDialog2;
import app.ui3.ImageGrid;
import app.util.IntRect;
import com.seltevan.android.AppHarness;
import com.seltevan.android.SettingsJobsTest;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** U3 pickers where jobs open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UiPickersJobsTest extends LayersApp {
    /** U3 icon: the profile's face opens the icon grid; the tapped icon is the face the profile saves on the server. */
    @Test
    public void u3IconPicker() throws Exception {
        startWithData();
        serve("HILLSHADE");
        SettingsJobsTest.settingsEntry(app, 15); // my profile
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProfileScreen, 60000));
        ProfileScreen profile = (ProfileScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> profile.idField.getText().length() > 0, 60000)); // the server's answer is in
        IntRect face = profile.faceView.bounds;
        app.tap(face.getCenterX(), face.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ImageGrid, 60000));
        app.tap(207, 195); // 8 icons a row: the third row's fourth icon
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == profile, 60000));
        assertEquals(19, profile.faceView.getSelectedIndex());
        IntRect save = profile.refreshButton.bounds;
        app.tap(save.getCenterX(), save.getCenterY());
        assertTrue(app.runUntil(() -> "19".equals(ServerState.find(app.server, "users", "account", "walker").getStringByKey("face")), 60000));
    }

    /** U3 file: the vector layer form's theme field opens the file browser on offline/themes; the tapped file is its theme. */
    @Test
    public void u3FileBrowser() throws Exception {
        startWithData();
        serve("HILLSHADE");
        write(new File(GameEngine.getImageCacheDir() + "offline/themes/hills.xml"), "<rendertheme/>".getBytes());
        File cfg = new File(Files.createTempDirectory("in").toFile(), "Hills.cfg");
        write(cfg, "[HILLS]\nName=Hills\nType=offline\nDataFiles=offline/maps/hills.map\n".getBytes());
        app.open(cfg); // a vector map layer handed over by a file manager's "open with"
        assertTrue(app.runUntil(() -> LayerRegistry.getLayerById("HILLS") != null, 60000));
        for (int k = 0; k < 4 && GameEngine.getMainTemplate() != GameEngine.uiManager; k++) app.key(android.view.KeyEvent.KEYCODE_BACK); // back to the map
        MapTestBase.openLayerManager(app);
        app.tap(450, 40); // the title's menu, its first command: the list-mode tabs
        app.run(500);
        app.tap(411, 75);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AlertDialog2, 60000));
        app.tap(295, 38); // the vector map tab (86)
        assertTrue(app.runUntil(() -> ((LayerListScreen) ((AlertDialog2) GameEngine.getMainTemplate()).getSelectedTab().content).getVisibleNodeCount() == 2, 60000)); // its group, the layer
        app.tap(150, 134); // the layer's row opens its form
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MapsforgeLayerEditor, 60000));
        MapsforgeLayerEditor form = (MapsforgeLayerEditor) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> form.renderTheme.bounds.y > 0, 60000)); // the form is laid out
        IntRect theme = form.renderTheme.bounds;
        app.tap(theme.getCenterX(), theme.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 60000));
        app.tap(100, 104); // its rows: "..", hills.xml
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == form, 60000));
        assertEquals("offline/themes/hills.xml", form.renderTheme.getText());
    }

    /** U3 file or folder with folder selection on (the track library's import, 897): a tap beside a folder's check box opens
     *  the folder, a tap on the box checks it; OK hands over the checked paths, and the folder's track is imported. */
    @Test
    public void fileBrowserOpensFolderBesideItsCheckBox() throws Exception {
        startWithData();
        serve("TERRAIN");
        File top = new File(GameEngine.getImageCacheDir(), "tracks"); // where the import opens the browser
        write(new File(top, "day/walk.gpx"), "<gpx><trk><trkseg><trkpt lat=\"30.1\" lon=\"120.1\"/><trkpt lat=\"30.2\" lon=\"120.2\"/></trkseg></trk></gpx>".getBytes());
        TrackTestBase.library(app);
        TrackTestBase.libraryMenu(app);
        TrackTestBase.tapText(app, 897);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 10000));
        FileBrowserScreen browser = (FileBrowserScreen) GameEngine.getMainTemplate();
        // "..", the library's own folders (1685/, 1686/), day/ laid out
        assertTrue(app.runUntil(() -> browser.getNodeCount() == 4 && browser.getNodeAt(3).bounds != null && browser.getNodeAt(3).bounds.width > 100, 10000));
        assertEquals("day/", browser.getNodeAt(3).caption);
        app.tap(240, browser.getNodeAt(3).bounds.getCenterY());
        assertTrue(app.runUntil(() -> browser.getCurrentPath().endsWith("tracks/day/"), 10000));
        assertTrue(app.runUntil(() -> browser.getNodeCount() == 2 && browser.getNodeAt(0).bounds.width > 100, 10000)); // "..", walk.gpx
        app.tap(240, browser.getNodeAt(0).bounds.getCenterY()); // ".." goes up
        assertTrue(app.runUntil(() -> browser.getCurrentPath().endsWith("tracks/") && browser.getNodeAt(3).checkBounds.width > 0, 10000));
        IntRect box = browser.getNodeAt(3).checkBounds;
        app.tap(box.getCenterX(), box.getCenterY());
        assertTrue(browser.getNodeAt(3).checked);
        app.tap(240, 738); // the command strip: 119, then no folder (24)
        TrackTestBase.tapText(app, 24);
        assertTrue(app.runUntil(() -> new File(top, "walk.ltt").isFile(), 10000));
    }
}
