package app.map4;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import app.GameEngine;
import app.layers.LoginPage;
import app.layers.SettingsScreen2;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import com.seltevan.android.AppHarness;
import java.io.File;
import org.junit.After;

/** The map part's test host: reaches the map from the start and reads what it shows. One start a class (engine statics stay). */
public abstract class MapTestBase {
    AppHarness app;

    @After
    public void end() {
        if (app != null) app.stop();
    }

    /** Starts past the agreement (accepted on an earlier run), leaves the login offer and waits for the map on top. */
    static AppHarness toMap(AppHarness harness) throws Exception {
        AppHarness app = harness.setting("", "1").start();
        // with a server the login offer follows the version check's answer; the map is drawn (and loads its tiles) once it is off
        if (app.server != null && app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 60000))
            app.tap(24, 40); // the login page's back button
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady() && GameEngine.getMainTemplate() == GameEngine.uiManager && map().getRootItem() != null, 60000));
        return app;
    }

    /** A command of the long-press menu, by its field name. */
    public static MenuItem menuCommand(String name) throws Exception {
        return (MenuItem) field(commands(), name);
    }

    /** The long-press menu's commands. */
    static MapCommandHandler commands() {
        return ((MainMapView) GameEngine.uiManager).commands;
    }

    /** Taps a row of the open long-press menu where the menu lays it out. */
    void tapMenuRow(MenuItem item) throws Exception {
        tapMenuRow(app, item);
    }

    public static void tapMenuRow(AppHarness app, MenuItem item) throws Exception {
        tapMenuRow(app, (ItemListView) field(commands(), "menu"), item);
    }

    /** Taps a row of a menu once it is open. */
    void tapMenuRow(ItemListView popup, MenuItem item) throws Exception {
        tapMenuRow(app, popup, item);
    }

    static void tapMenuRow(AppHarness app, ItemListView popup, MenuItem item) throws Exception {
        assertTrue(app.runUntil(popup::hasParent, 60000));
        int row = popup.getRootItem().children.indexOf(item), gap = ItemListView.getRowGap();
        assertTrue("the menu offers the item", row >= 0);
        app.tap(popup.bounds.getCenterX(), popup.bounds.y + 1 + row * gap + gap / 2);
    }

    /** Taps "my" on the map's button strip, its settings entry, then the settings row whose id is given. */
    void settingsEntry(int id) throws Exception {
        settingsEntry(app, id);
    }

    public static void settingsEntry(AppHarness app, int id) throws Exception {
        app.tap(290, 770);
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ItemListView.class) != null, 60000));
        ItemListView menu = (ItemListView) GameEngine.displayView.getViewOfType(ItemListView.class);
        tapMenuRow(app, menu, menu.getRootItem().getItem(menu.getRootItem().getItemCount() - 1));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsScreen2, 60000));
        SettingsScreen2 settings = (SettingsScreen2) GameEngine.getMainTemplate();
        app.run(500);
        for (int i = 0; i < settings.getVisibleNodeCount(); i++)
            if (Integer.valueOf(id).equals(settings.getVisibleNode(i).userData)) app.tap(240, settings.getVisibleNode(i).bounds.getCenterY());
    }

    static MapView2 map() {
        return (MapView2) GameEngine.getNetworkManager();
    }

    static TileLayer base() {
        return (TileLayer) map().getRootItem();
    }

    /** The base map's tiles are all loaded. */
    static boolean tilesReady() {
        try {
            TileLayer t = base(); // null, or without tiles, while the base map is being replaced
            return t != null && t.tileByKey.size() > 0 && t.tileByKey.values().stream().allMatch(m -> m.data.ready);
        } catch (RuntimeException changedMeanwhile) {
            return false;
        }
    }

    void pinch(float scale) throws Exception {
        long t = SystemClock.uptimeMillis();
        int cx = 240, cy = 380, d0 = 50, d1 = (int) (50 * scale);
        app.activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - d0, cy, 0));
        app.activity.onTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d0));
        app.run(100);
        app.activity.onTouchEvent(two(t, MotionEvent.ACTION_MOVE, cx, cy, d1));
        app.run(100);
        app.activity.onTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1));
        app.activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx - d1, cy, 0));
        app.run(500);
    }

    static MotionEvent two(long t, int action, int cx, int cy, int d) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            p[i].id = i;
            c[i].x = cx + (i == 0 ? -d : d);
            c[i].y = cy;
        }
        return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Writes a file in a temporary folder, as a file another app hands over. */
    static File file(String name, String text) throws Exception {
        File f = new File(java.nio.file.Files.createTempDirectory("in").toFile(), name);
        java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** A one-colour PNG tile. */
    static byte[] png(int colour) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The size the cache screen shows for a layer. */
    static long cached(Object screen, String layer) {
        try {
            for (Object e : (java.util.Vector<?>) field(screen, "entries"))
                if (layer.equals(field(e, "url"))) return (Long) field(e, "size");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return -1;
    }

    static long size(File dir) {
        long n = 0;
        for (File f : dir.listFiles()) n += f.isDirectory() ? size(f) : f.length();
        return n;
    }

    public static Object field(Object o, String name) throws Exception {
        return field(o, name, o.getClass());
    }

    public static Object field(Object o, String name, Class<?> type) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens the layer manager as a user does: "my" on the strip, its settings entry, then the layer manager's row (id 11). */
    public static app.layers.LayerListScreen2 openLayerManager(AppHarness app) throws Exception {
        settingsEntry(app, 11);
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(app.layers.LayerListScreen2.class) != null, 60000));
        return (app.layers.LayerListScreen2) GameEngine.displayView.getViewOfType(app.layers.LayerListScreen2.class);
    }

    /** In the open layer manager: taps the title for the source list, the source's row and the list's select command. */
    public static void pickSource(AppHarness app, String key) throws Exception {
        app.tap(100, 55);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.MapSourceListView, 60000));
        app.layers.MapSourceListView list = (app.layers.MapSourceListView) GameEngine.getMainTemplate();
        app.ui2.TreeNode row = null;
        for (int i = 0; i < list.getVisibleNodeCount(); i++)
            if (list.getVisibleNode(i).userData == LayerRegistry.getLayerById(key)) row = list.getVisibleNode(i);
        app.tap(row.bounds.getCenterX(), row.bounds.getCenterY());
        app.tap(240, 738); // the list's select command (its label is empty), drawn at its foot
        assertTrue(app.runUntil(() -> key.equals(map().getBaseLayerName()), 60000));
    }

    /** From the layer manager back to the map. */
    public static void leaveLayerManager(AppHarness app) throws Exception {
        app.tap(24, 40); // the layer manager's back, then back from the settings
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager, 60000));
    }

    /** The layers the open layer manager lists for the base. */
    public static java.util.List<String> layerRows(app.layers.LayerListScreen2 manager) throws Exception {
        app.ui3.TreeView rows = (app.ui3.TreeView) field(manager, "tileSettings");
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getVisibleNodeCount(); i++) keys.add(((LayerRegistry.Layer) rows.getVisibleNode(i).userData).key);
        return keys;
    }

    /** Taps the check box of the layer's row in the open layer manager. */
    public static void tickLayer(AppHarness app, app.layers.LayerListScreen2 manager, String key) throws Exception {
        app.ui3.TreeView rows = (app.ui3.TreeView) field(manager, "tileSettings");
        app.ui2.TreeNode row = rows.getVisibleNode(layerRows(manager).indexOf(key));
        app.tap(18, row.bounds.getCenterY());
    }

    /** The stand-in's tile colour for a layer. */
    public static int tileColour(String layer) {
        return java.awt.Color.HSBtoRGB((layer.hashCode() & 0xff) / 255f, 0.25f, 0.92f);
    }

    /** The screen shows that colour (within rounding) at (x, y). */
    public static boolean shows(AppHarness app, int x, int y, int colour) {
        int c = app.screen.getPixel(x, y);
        for (int s = 0; s < 24; s += 8)
            if (Math.abs((c >> s & 0xff) - (colour >> s & 0xff)) > 3) return false;
        return true;
    }

    /** How many screen pixels in the rectangle are dark (lines and text on the light map). */
    public static int dark(AppHarness app, app.util.IntRect r) {
        int n = 0;
        for (int y = r.y; y < r.y + r.height; y++) for (int x = r.x; x < r.x + r.width; x++) {
            int c = app.screen.getPixel(x, y);
            if ((c >> 16 & 255) + (c >> 8 & 255) + (c & 255) < 300) n++;
        }
        return n;
    }
}
