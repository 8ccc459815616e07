package app.track3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import app.GameEngine;
import app.chat.SocialJobsTest;
import com.seltevan.android.AppHarness;
import app.editor.GpsFile;
import app.editor.MapEditor;
import app.footprint.TrackBrowser;
import app.track.TrackSearchScreen;
import app.gps.DeviceHost;
import app.map4.FormPanel;
import app.ui2.ItemListView;
import app.ui2.PanelView;
import app.ui3.AlertDialog2;
import app.ui2.MenuItem;
import app.ui2.TreeNode;
import app.tracking.TrackingManager;
import app.footprint.FootprintSettingsPage;
import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowTextToSpeech;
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

/** What the tracks part's job tests share: the start, GPS fixes, track files, the server. */
public abstract class TrackTestBase {
    protected AppHarness app;

    @After
    public void end() {
        if (app != null) app.stop();
    }

    /** Feeds fix i through the platform's GPS provider, as the phone's receiver would, stamped 10 s after fix i-1
     *  (the recorder's filter holds fixes under 5 s apart; AppHarness.fix stamps the time of the call). */
    void fix(int i, double lat, double lon, double alt) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        l.setSpeed(1.5f);
        l.setTime(System.currentTimeMillis() + i * 10000L);
        shadowOf(lm).simulateLocation(l);
        app.run(1100);
    }

    /** Starts the program as after an earlier run (agreement accepted) and waits for the map. */
    AppHarness start(AppHarness h) throws Exception {
        app = h.setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.getScene() != null, 60000));
        assertTrue(app.runUntil(TrackTestBase::mapShown, 60000)); // the engine is up before a test stores tracks
        return app;
    }

    protected static boolean mapShown() {
        try {
            return GameEngine.getScene().getPosition() != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    static File track(String name) {
        return new File(GameEngine.getImageCacheDir() + "tracks/" + name + ".ltt");
    }

    protected static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>walk</name><trkseg>"
            + "<trkpt lat=\"30.1\" lon=\"120.1\"><ele>10</ele><time>2024-05-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"30.2\" lon=\"120.2\"><ele>20</ele><time>2024-05-01T08:10:00Z</time></trkpt>"
            + "<trkpt lat=\"30.3\" lon=\"120.3\"><ele>30</ele><time>2024-05-01T08:20:00Z</time></trkpt>"
            + "</trkseg></trk></gpx>";

    /** Points of the tracks in a parsed file. */
    public static int points(GpsFile f) {
        int n = 0;
        for (Object o : f.getItems()) if (o instanceof Track) n += ((Track) o).size();
        return n;
    }

    /** Imports GPX text as the track browser's import does: parse, .ltt bytes, store under a free name. */
    static String importGpx(String base, String gpx) {
        GpsFile f = new GpsFile();
        assertTrue(f.readGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))));
        StorageService lib = GameEngine.getAudioManager();
        String name = lib.uniqueTrackName(base);
        assertTrue(lib.saveTrack(name, f.toBinary()));
        return name;
    }

    /** Starts with the server stand-in, logged in (saved account, auto login) as a new user. */
    protected void startLoggedIn(String... settings) throws Exception {
        startLoggedIn(new AppHarness().withServer(), settings);
    }

    /** The same with a server already set up in the harness. */
    protected void startLoggedIn(AppHarness h, String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) h.setting(settings[i], settings[i + 1]);
        ServerState.register(h.server, "walker", "secret");
        h.setting("account_id", "walker").setting("account_pass", "secret").setting("autoLogin", "1");
        ApiService.loadServerHost(); // read once per process: an earlier test of the class had another server
        start(h);
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 60000));
    }

    /** A place another user shared, on the server stand-in (1/100000 degree). */
    protected void sharePlace(String name, int lon, int lat) {
        JsonItem place = JsonItem.createArray();
        place.putString("name", name);
        place.putLong("is_share", 1);
        place.putLong("lon", lon);
        place.putLong("lat", lat);
        synchronized (app.server) {
            ServerState.table(app.server, "anchors").addItem(place);
        }
    }

    JsonItem serverTrack() {
        JsonItem t = ServerState.table(app.server, "tracks");
        return t.size2() == 0 ? null : t.getItem(0);
    }

    /** Row index of the detail editor's row of the kind, -1 when none. */
    static int row(TrackInfoDialog d, Object kind) {
        for (int i = 0; i < d.getVisibleNodeCount(); i++) if (kind.equals(d.getVisibleNode(i).userData)) return i;
        return -1;
    }

    /** Taps an item of an open menu where the menu's own hit test finds it (down its middle). */
    public static void tapItem(AppHarness app, ItemListView menu, MenuItem item) throws Exception {
        assertTrue(app.runUntil(menu::hasParent, 10000));
        java.lang.reflect.Method at = ItemListView.class.getDeclaredMethod("findItemAt", int.class, int.class);
        at.setAccessible(true);
        int index = menu.getRootItem().children.indexOf(item), left = -1, right = -1, top = -1, bottom = -1;
        for (int y = menu.bounds.y; y < menu.bounds.y + menu.bounds.height; y += 2) {
            for (int x = menu.bounds.x; x < menu.bounds.x + menu.bounds.width; x += 4) { // across too: a strip's entries lie side by side
                // a tap is taken by the item under it in a popup (view mode 2), else by its row
                if (menu.getViewMode() == 2 ? at.invoke(menu, x, y) == item : menu.getItemIndexAt(x, y) == index) {
                    if (top < 0) top = y;
                    bottom = y;
                    left = left < 0 ? x : Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue(item.getDisplayText(), top >= 0);
        app.tap((left + right) / 2, (top + bottom) / 2);
    }

    /** The strip's GPS button, and its menu's "on" (248); returns once the phone's GPS listens, as its thread asks
     *  for fixes a little later and a fix before that is lost. */
    public static void gpsOn(AppHarness app) throws Exception {
        app.tap(185, 770);
        tapText(app, 248);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        assertTrue(app.runUntil(() -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000));
    }

    /** Taps the entry whose text is the string of that id: in the menu open on the map (a screen's, or the map
     *  panel's own), or a row of the list on top (an option list). */
    public static void tapText(AppHarness app, int id) throws Exception {
        tapText(app, GameEngine.getLocalizedString(id));
    }

    public static void tapText(AppHarness app, String text) throws Exception {
        assertTrue(text, app.runUntil(() -> menuWith(text) != null || rowWith(text) != null, 10000));
        ItemListView menu = menuWith(text);
        if (menu != null) {
            tapItem(app, menu, entry(menu, text));
        } else {
            TreeNode r = rowWith(text);
            app.tap(r.bounds.getCenterX(), r.bounds.getCenterY());
        }
    }

    static TreeNode rowWith(String text) {
        if (!(GameEngine.getMainTemplate() instanceof app.ui3.TreeView)) return null;
        app.ui3.TreeView list = (app.ui3.TreeView) GameEngine.getMainTemplate();
        for (int i = 0; i < list.getVisibleNodeCount(); i++) if (text.equals(list.getVisibleNode(i).caption)) return list.getVisibleNode(i);
        return null;
    }

    static ItemListView menuWith(String text) {
        java.util.List<Object> open = new java.util.ArrayList<>();
        try {
            open.addAll((java.util.Vector<?>) field(GameEngine.displayView, "views"));
            java.util.Vector<?> onMap = (java.util.Vector<?>) field(GameEngine.uiManager, "children");
            if (onMap != null) open.addAll(onMap);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (Object v : open) if (v instanceof ItemListView && entry((ItemListView) v, text) != null) return (ItemListView) v;
        return null;
    }

    static MenuItem entry(ItemListView menu, String text) {
        for (int i = 0; i < menu.getRootItem().getItemCount(); i++)
            if (text.equals(menu.getRootItem().getItem(i).getDisplayText())) return menu.getRootItem().getItem(i);
        return null;
    }

    /** Types into a dialog's text field (the on-screen editor a tap on it opens) and taps the dialog's 115 button. */
    static void typeAndConfirm(AppHarness app, String text) throws Exception {
        app.tap(240, 88);
        assertTrue(app.runUntil(() -> editing(app.activity.getWindow().getDecorView()), 10000));
        app.text(text);
        app.tap(261, 145);
    }

    /** Taps the middle of a view (a button, a switch). */
    public static void tapCentre(AppHarness app, Object view) throws Exception {
        app.util.IntRect r = ((PanelView) view).bounds;
        app.tap(r.getCenterX(), r.getCenterY());
    }

    /** Taps a text field, and once its on-screen editor is open types the text and presses Done. */
    public static void typeInto(AppHarness app, app.ui2.PanelView field, String text) throws Exception {
        app.tap(field.bounds.getCenterX(), field.bounds.getCenterY());
        assertTrue(app.runUntil(() -> editing(app.activity.getWindow().getDecorView()), 10000));
        app.text(text);
    }

    static boolean editing(android.view.View v) {
        return SocialJobsTest.editor(v) != null;
    }

    /** Switches the display settings' row SSCBT (1392: the settings' 494 entry, its first tab 63) to its first option,
     *  under which the editor shows its toolbar and its menu; back to the map. */
    public static void editorMenusOn(AppHarness app) throws Exception {
        DeviceHost.settings(app, 2);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AlertDialog2, 10000));
        app.tap(85, 38);
        AlertDialog2 tabs = (AlertDialog2) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> tabs.getSelectedTab().content instanceof FormPanel, 10000));
        Object form = tabs.getSelectedTab().content;
        java.util.Vector<?> specs = (java.util.Vector<?>) field(form, "controlSpecs");
        int i = 0;
        while (!specs.get(i).toString().contains("|SSCBT|")) i++;
        PanelView box = (PanelView) ((java.util.Vector<?>) field(form, "controls")).get(i);
        assertTrue(app.runUntil(() -> box.bounds.height > 0, 10000));
        tapCentre(app, box);
        tapText(app, GameEngine.getLocalizedString(1382).split("\\|")[0]);
        assertTrue(app.runUntil(() -> !GameEngine.sscbtEnabled, 10000));
        for (int k = 0; k < 4 && GameEngine.getMainTemplate() != GameEngine.uiManager; k++) app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager, 10000));
    }

    /** The track library from the map: the strip's "my" button (714), its first entry (767), the search button lists the tracks. */
    public static TrackBrowser library(AppHarness app) throws Exception {
        app.tap(289, 770);
        app.tap(290, 627);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackSearchScreen, 10000));
        app.tap(457, 82);
        TrackBrowser lib = TrackBrowser.getInstance();
        assertTrue(app.runUntil(() -> lib.getVisibleNodeCount() > 0, 10000));
        return lib;
    }

    /** The online track search from the map: "my", its settings entry, 1099 (the map panel's menu), its 724 entry; the online tab. */
    public static TrackSearchScreen trackSearch(AppHarness app) throws Exception {
        app.tap(289, 770);
        app.tap(290, 723);
        tapText(app, " " + GameEngine.getLocalizedString(1099));
        tapText(app, 724);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AlertDialog2, 10000));
        return (TrackSearchScreen) ((AlertDialog2) GameEngine.getMainTemplate()).getSelectedTab().content;
    }

    /** Taps the library's menu button: the screen's, which carries the library's entries once it has shown them, else the library's own. */
    public static void libraryMenu(AppHarness app) throws Exception {
        menuButton(app, field(GameEngine.getMainTemplate(), "actionButton") != null ? GameEngine.getMainTemplate() : TrackBrowser.getInstance());
    }

    /** Taps a screen's menu button (the one its menu entries open from). */
    public static void menuButton(AppHarness app, Object screen) throws Exception {
        app.util.IntRect r = ((PanelView) field(screen, "actionButton")).bounds;
        app.tap(r.getCenterX(), r.getCenterY());
    }

    /** The library's row of the track (or folder) of that name: "name(size) - state" or "folder (count)"; one laid out
     *  (not under a closed folder such as the recent list's). */
    public static TreeNode row(TrackBrowser lib, String name) {
        for (int i = 0; i < lib.getVisibleNodeCount(); i++) {
            String c = lib.getVisibleNode(i).caption;
            if ((c.startsWith(name + "(") || c.startsWith(name + " (")) && lib.getVisibleNode(i).bounds != null) return lib.getVisibleNode(i);
        }
        return null;
    }

    /** A row's menu: a tap selects the row, a long press on the selected row opens its menu; then the menu's item of that field. */
    public static void rowMenu(AppHarness app, TrackBrowser lib, String name, String item) throws Exception {
        assertTrue(name, app.runUntil(() -> row(lib, name) != null, 10000));
        TreeNode r = row(lib, name);
        if (lib.getSelectedNode() != r || r.checked) app.tap(r.bounds.x + r.bounds.width / 3, r.bounds.getCenterY());
        app.longPress(r.bounds.x + r.bounds.width / 3, r.bounds.getCenterY());
        tapItem(app, (ItemListView) field(lib, "primarySession"), (MenuItem) field(lib, item));
    }

    /** Opens a stored track in the editor as a user does: the library row's menu, its edit entry (586), back to the map. */
    public static MapEditor editTrack(AppHarness app, String name) throws Exception {
        return editTrack(app, null, name);
    }

    /** The same for a track in a folder of the library, which is opened first (a tap selects its row, a second opens it). */
    public static MapEditor editTrack(AppHarness app, String folder, String name) throws Exception {
        TrackBrowser lib = library(app);
        if (folder != null) {
            TreeNode f = row(lib, folder);
            app.tap(f.bounds.getCenterX(), f.bounds.getCenterY());
            app.tap(f.bounds.getCenterX(), f.bounds.getCenterY());
        }
        rowMenu(app, lib, name, "sortItem");
        // the opened track on top (another one, such as a unit marker's, may already be there)
        assertTrue(app.runUntil(() -> GameEngine.getNetworkManager().getRoot() instanceof MapEditor
                && String.valueOf(((MapEditor) GameEngine.getNetworkManager().getRoot()).getName()).endsWith(name), 10000));
        app.tap(24, 40); // the library's back button
        assertTrue(app.runUntil(() -> !(GameEngine.getMainTemplate() instanceof TrackSearchScreen), 10000));
        app.run(300);
        return (MapEditor) GameEngine.getNetworkManager().getRoot();
    }

    /** A field the screen keeps to itself (its menu items), as a tap on it would reach it. */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
