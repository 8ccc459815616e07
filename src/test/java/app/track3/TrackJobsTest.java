package app.track3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.location.Location;
import android.location.LocationManager;
import app.GameEngine;
import com.seltevan.android.AppHarness;
import app.editor.GpsFile;
import app.tracking.TrackingManager;
import app.footprint.FootprintSettingsPage;
import app.footprint.TrackBrowser;
import app.filebrowser.FileBrowserScreen;
import app.json.JsonItem;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.DateUtil;
import server.ServerState;
import app.map4.Track;
import app.storage.StorageService;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tracks part's jobs that need no GPS (T2-T4, T9), each run from the program's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class TrackJobsTest extends TrackTestBase {
    /** T2: the library's folder, move, rename, copy and delete entries, and the recent list, by taps. */
    @Test
    public void t2TrackLibrary() throws Exception {
        start(new AppHarness());
        StorageService lib = GameEngine.getAudioManager();
        importGpx("a", GPX);
        importGpx("b", GPX);
        importGpx("c", GPX);
        TrackBrowser screen = library(app);
        libraryMenu(app); // its new folder entry
        tapText(app, 9);
        typeAndConfirm(app, "trip");
        rowMenu(app, screen, "b", "moveButton"); // b into trip (the folder list closes with the choice)
        tapText(app, "trip");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.track.TrackSearchScreen, 10000));
        assertArrayEquals(new String[] {"b"}, lib.listTracksIn("trip"));
        rowMenu(app, screen, "a", "renameButton");
        typeAndConfirm(app, "a2");
        assertTrue(app.runUntil(() -> lib.hasTrackFile("a2") && !lib.hasTrackFile("a"), 10000));
        // the list stays in check mode (a2 ticked) after the dialog: one tap on another track ticks it, drawn at once,
        // with the row menu beside the rows; taps on both ticked rows leave check mode
        app.ui2.ItemListView rowMenu = (app.ui2.ItemListView) field(screen, "primarySession");
        for (String name : new String[] {"c", "c", "a2"}) {
            app.ui2.TreeNode r = row(screen, name);
            boolean ticked = r.checked;
            app.tap(r.bounds.x + r.bounds.width / 3, r.bounds.getCenterY());
            assertTrue(name, app.runUntil(() -> r.checked != ticked, 10000));
            if (!ticked) assertTrue(app.runUntil(rowMenu::hasParent, 10000));
        }
        rowMenu(app, screen, "a2", "renameItem"); // copy: its name is offered with a suffix
        app.tap(261, 145);
        String copy = "a2_" + GameEngine.getLocalizedString(1003);
        assertTrue(app.runUntil(() -> lib.hasTrackFile(copy), 10000));
        rowMenu(app, screen, copy, "deleteButton"); // delete, once confirmed (115)
        app.tap(342, 417);
        assertTrue(app.runUntil(() -> !lib.hasTrackFile(copy), 10000));
        editTrack(app, "a2"); // opened tracks head the recent list
        assertTrue(lib.getRecent().contains("a2"));
        // shown on the map, a2 is closed by a tap on its selected row (its one action, 892); renamed, the recent
        // list names it anew
        library(app);
        assertTrue(app.runUntil(() -> row(screen, "a2") != null, 10000));
        app.ui2.TreeNode shown = row(screen, "a2");
        if (screen.getSelectedNode() != shown) app.tap(shown.bounds.x + shown.bounds.width / 3, shown.bounds.getCenterY());
        app.tap(shown.bounds.x + shown.bounds.width / 3, shown.bounds.getCenterY());
        assertTrue(app.runUntil(() -> !lib.isOpenOrCached("a2"), 10000));
        rowMenu(app, screen, "a2", "renameButton");
        typeAndConfirm(app, "a3");
        assertTrue(app.runUntil(() -> lib.getRecent().contains("a3") && !lib.getRecent().contains("a2"), 10000));
        app.tap(24, 40); // the library's back button: the class's next test starts on the map
        assertTrue(app.runUntil(() -> !(GameEngine.getMainTemplate() instanceof app.track.TrackSearchScreen), 10000));
        // a track's info page (the editor's 125): a name confirmed in its name dialog renames the track and titles the page
        Track t = new Track();
        PrinterMenuNode info = new PrinterMenuNode(t, true);
        info.onConfirm(0, "a4", null);
        assertEquals("a4", t.getName());
        assertEquals("a4", field(info, "title"));
    }

    /** T3: a track row's export entry (17) offers KML and GPX; each lands in the export folder and reads back. */
    @Test
    public void t3Export() throws Exception {
        start(new AppHarness());
        importGpx("exp", GPX);
        TrackBrowser screen = library(app);
        File dir = new File(GameEngine.getImageCacheDir() + "tracks/" + GameEngine.getLocalizedString(1685)); // the export folder
        rowMenu(app, screen, "exp", "importItem");
        tapText(app, "Google KML");
        rowMenu(app, screen, "exp", "importItem");
        tapText(app, "GPX");
        File kml = new File(dir, "exp.kml"), gpx = new File(dir, "exp.gpx");
        assertTrue(app.runUntil(() -> kml.exists() && gpx.exists(), 10000));
        GpsFile k = new GpsFile(), g = new GpsFile();
        assertTrue(k.readKml(Files.newInputStream(kml.toPath()), null));
        assertTrue(g.readGpx(Files.newInputStream(gpx.toPath())));
        assertEquals(3, points(k));
        assertEquals(3, points(g));
    }

    /** T4: the library's import entry (897) opens the file browser; the checked GPX, KML and PLT files land in
     *  tracks/, and a .ltt handed over by another app too; a folder's popup open meanwhile still takes taps. */
    @Test
    public void t4Import() throws Exception {
        start(new AppHarness());
        File dir = new File(GameEngine.getImageCacheDir(), "tracks"); // where the browser opens
        GpsFile f = new GpsFile();
        assertTrue(f.readGpx(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8))));
        String plt = "OziExplorer Track Point File Version 2.1\r\nWGS 84\r\nAltitude is in Feet\r\nReserved 3\r\n"
                + "0,2,255,walk,0,0,2,8421376\r\n3\r\n"
                + "30.1,120.1,1,32.8,45413.33,,\r\n30.2,120.2,0,65.6,45413.34,,\r\n30.3,120.3,0,98.4,45413.35,,\r\n";
        Files.write(new File(dir, "g.gpx").toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "k.kml").toPath(), f.toKml().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "p.plt").toPath(), plt.getBytes(StandardCharsets.US_ASCII));
        File ltt = new File(GameEngine.getImageCacheDir(), "l.ltt");
        Files.write(ltt.toPath(), f.toBinary());
        library(app);
        libraryMenu(app); // its import entry
        tapText(app, 897);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 10000));
        for (String name : new String[] {"g.gpx", "k.kml", "p.plt"}) { // each file's check box
            app.ui2.TreeNode r = rowWith(name);
            app.tap(r.bounds.x + 19, r.bounds.getCenterY());
        }
        app.tap(240, 738); // the browser's 119 button, then no folder (24)
        tapText(app, 24);
        assertTrue(app.runUntil(() -> track("g").exists() && track("k").exists() && track("p").exists(), 10000));
        assertEquals(3, points(new GpsFile("tracks/p.ltt")));
        assertEquals(3, points(new GpsFile("tracks/k.ltt")));
        // a folder's popup (1685's) is open in the library when the file comes (U1)
        app.key(KeyEvent.KEYCODE_BACK); // the import's list (362) closes onto the library
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.track.TrackSearchScreen, 10000));
        TrackBrowser lib = TrackBrowser.getInstance();
        assertTrue(app.runUntil(() -> row(lib, GameEngine.getLocalizedString(1685)) != null, 10000));
        app.ui2.TreeNode folder = row(lib, GameEngine.getLocalizedString(1685));
        int x = folder.bounds.x + folder.bounds.width / 3, y = folder.bounds.getCenterY();
        if (lib.isCheckMode()) { // left on by the class's earlier jobs: the row ticked and unticked ends it
            app.tap(x, y);
            app.tap(x, y);
        }
        if (lib.getSelectedNode() != folder) app.tap(x, y);
        app.longPress(x, y);
        java.util.concurrent.Callable<Object> popup = () -> field(lib, "primarySession");
        assertTrue(app.runUntil(() -> { try { return ((app.ui2.ItemListView) popup.call()).hasParent(); } catch (Exception e) { return false; } }, 10000));
        app.ui2.ItemListView folderMenu = (app.ui2.ItemListView) popup.call();
        app.open(ltt); // a file manager's "open with"
        File imported = new File(track(GameEngine.getLocalizedString(1686)).getPath().replace(".ltt", ""), "l.ltt");
        assertTrue(app.runUntil(() -> imported.length() > 0, 10000));
        // the library again from the strip (my, 767) under the popup, which stays above it and takes a tap: 21 asks for the name
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.track.TrackSearchScreen, 10000));
        app.tap(289, 770);
        app.tap(290, 627);
        tapItem(app, folderMenu, (app.ui2.MenuItem) field(lib, "renameButton"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ConfirmDialog, 10000));
    }

    /** T9: the layer manager's row of my footprints, its settings icon, the form's last entry (169) open the footprint
     *  page; its start (1178) converts all tracks into the footprint tile file (.fts). */
    @Test
    public void t9Footprints() throws Exception {
        start(new AppHarness());
        importGpx("fp1", GPX);
        importGpx("fp2", GPX.replace("30.", "31."));
        app.tap(289, 770); // "my", its settings entry, the layer manager's row
        app.tap(290, 723);
        tapText(app, " " + GameEngine.inputState.lookup26());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.LayerListScreen2, 10000));
        app.layers.LayerSettingsPanel layers = (app.layers.LayerSettingsPanel) field(GameEngine.getMainTemplate(), "tileSettings");
        for (int i = 0; i < layers.getVisibleNodeCount(); i++) {
            app.ui2.TreeNode row = layers.getVisibleNode(i);
            if (!"MY_FOOTPRINT".equals(((app.map4.LayerRegistry.Layer) row.userData).key)) continue;
            app.util.IntRect w = ((ui.Component) field(row, "widget")).bounds, icon = row.getWidgetByName("Setting").bounds;
            app.tap(row.bounds.x + w.x + icon.getCenterX(), row.bounds.y + w.y + icon.getCenterY());
        }
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map4.FormPanel, 10000));
        java.util.Vector<?> form = (java.util.Vector<?>) field(GameEngine.getMainTemplate(), "items");
        tapCentre(app, form.lastElement());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FootprintSettingsPage, 10000));
        tapCentre(app, field(GameEngine.getMainTemplate(), "enableToggle"));
        File fts = new File(GameEngine.getImageCacheDir() + "/MY_FOOTPRINT/MY.fts");
        assertTrue(app.runUntil(() -> fts.length() > 0, 60000));
    }

}
