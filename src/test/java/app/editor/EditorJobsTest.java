package app.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.GameEngine;
import app.GeoPoint;
import app.chart.RouteLayer;
import app.map4.Track;
import app.overlay.OverlayOptions;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.IntPoint;
import app.track3.TrackTestBase;
import app.ui3.TextBlockView;
import ui.dialog.ProgressDialog;
import android.content.Intent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import app.drawing2.CanvasPainter;
import app.map4.MapView2;
import java.util.ArrayList;
import java.util.List;
import com.seltevan.android.AppHarness;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Editor jobs E1-E4 on a track written by GpsFile and opened by the track library's edit entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class EditorJobsTest extends EditorJobsBase {
    /** Where the route's point is on the screen now. */
    static IntPoint at(RouteLayer route, int index) {
        return GameEngine.getNetworkManager().getPosition(route.track.getChild(index));
    }

    /** The item rows that the editor's list of that type (ListScreenHolder's) shows for the search text. */
    static int rows(MapEditor editor, int type, String text) {
        app.ui.ListScreenHolder holder = new app.ui.ListScreenHolder("", editor, type);
        holder.search(text, null);
        app.ui3.TreeView list = (app.ui3.TreeView) holder.getScreen();
        list.rebuildNodeList();
        return (int) list.getAllNodes().stream().filter(n -> n.userData instanceof app.ui3.AbstractTreePanel.TreeItem).count();
    }

    /** E1: select, pick, drag, undo, add, delete, split, copy/paste, route to area and back, simplify, long-press menu. */
    @Test
    public void e1EditOnMap() throws Exception {
        start();
        MapEditor editor = openWalk("e1");
        RouteLayer route = editor.currentGroup();
        IntPoint p = at(route, 3);
        app.tap(p.x, p.y); // a tap on the route opens its menu; its last entry (613, id 120) selects the route
        app.key(KeyEvent.KEYCODE_BACK);
        event(editor, 120);
        assertTrue(route.selected);
        app.tap(p.x, p.y); // a tap on a point makes it the current point
        assertEquals(3, route.track.currentIndex);
        int y0 = route.track.getChild(3).y;
        app.drag(p.x, p.y, p.x, p.y + 80); // dragging the current point moves it
        assertTrue(route.track.getChild(3).y < y0);
        event(editor, 178); // undo
        assertEquals(y0, route.track.getChild(3).y);

        event(editor, 124); // append mode: a tap on the map adds a point after the current one
        app.tap(240, 650);
        assertEquals(11, route.track.count());
        assertEquals(4, route.track.currentIndex);
        event(editor, 124);
        event(editor, 198); // delete the current point
        assertEquals(10, route.track.count());

        MenuItem split = new MenuItem(150, ""); // the point menu's split entry at point 5
        split.tag = 5;
        editor.onEvent(split);
        app.run(200);
        assertEquals(2, editor.getRoutes().size());
        assertEquals(5, editor.currentGroup().track.count());
        event(editor, 178); // undo joins the halves again
        assertEquals(1, editor.getRoutes().size());
        assertEquals(10, editor.currentGroup().track.count());

        event(editor, 132); // copy the route, paste it: a second route
        event(editor, 133);
        assertEquals(2, editor.getRoutes().size());
        event(editor, 171); // the pasted route becomes an area, and back
        assertEquals(1, editor.getGraphs().size());
        assertEquals(1, editor.getRoutes().size());
        event(editor, 170);
        assertEquals(0, editor.getGraphs().size());
        assertEquals(2, editor.getRoutes().size());
        event(editor, 207); // simplify (1.0): the straight line keeps its two ends
        assertEquals(2, editor.currentGroup().track.count());
        event(editor, 178);
        assertEquals(10, editor.currentGroup().track.count());

        event(editor, 196); // time shift: its dialog offers 2022-05-01, confirmed with its 115 button
        app.tap(261, 145);
        assertEquals("2022-05-01", DateUtil.formatWithPattern(editor.currentGroup().track.getChild(9).time * 1000L, "Y-m-d"));

        int colour = editor.currentGroup().track.color;
        event(editor, 169); // colour: the picker's blue cell, kept when the picker closes
        app.tap(437, 230);
        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0x0000ff, editor.currentGroup().track.color & 0xffffff);
        event(editor, 178);
        assertEquals(colour, editor.currentGroup().track.color);
        event(editor, 155); // grid: its panel's 115 button adds the grid
        app.tap(239, 427);
        assertEquals(1, editor.getGridAnnotations().size());
        assertEquals(0, rows(editor, 3, "zz")); // the grids' list: its search text filters the rows
        assertEquals(1, rows(editor, 3, ""));
        assertEquals(0, rows(editor, 1, "zz")); // and the routes' list
        assertEquals(editor.getRoutes().size(), rows(editor, 1, ""));
        event(editor, 203); // the grid's delete entry
        assertEquals(0, editor.getGridAnnotations().size());

        event(editor, 124); // a long press (the map's hold) ends append mode and adds nothing
        app.longPress(240, 650);
        assertFalse(editor.currentGroup().isDragging());
        assertEquals(10, editor.currentGroup().track.count());
        app.longPress(240, 650); // elsewhere a long press opens the point menu (PointMenuListener)
        app.tap(239, 700); // its last entry (1467) starts an area at that point
        assertEquals(1, editor.getGraphs().size());
        assertEquals(0, rows(editor, 0, "zz")); // the areas' list, searched
        assertEquals(1, rows(editor, 0, ""));
    }

    /** E1: with the settings' SSCBT row switched, the editor's toolbar shows; its route entry (60) splits the selected
     *  route at the current point (78); after an edit (simplify) its finish entry (1453) offers to save and end (637),
     *  the track's file holds the edits, the top bar's list button opens the track's menu, and popups are drawn again:
     *  the map's long-press menu (817) shows. */
    @Test
    public void e1ToolbarSaves() throws Exception {
        start();
        editorMenusOn();
        MapEditor editor = openWalk("e1t");
        IntPoint p = at(editor.currentGroup(), 3);
        app.tap(p.x, p.y); // the route's menu: its 613 entry selects the route
        TrackTestBase.tapText(app, 613);
        app.tap(p.x, p.y); // point 3 becomes the current point
        TrackTestBase.tapText(app, 60);
        TrackTestBase.tapText(app, 78);
        assertEquals(2, editor.getRoutes().size());
        assertEquals(7, editor.currentGroup().track.count()); // points 3 to 9 on top, 0 to 3 below
        event(editor, 207); // simplify: the straight line keeps its two ends
        TrackTestBase.tapText(app, 131); // the toolbar's close entry ends the selection
        TrackTestBase.tapText(app, 1453);
        TrackTestBase.tapText(app, 637);
        assertTrue(app.runUntil(() -> TrackTestBase.points(new GpsFile("tracks/e1t.ltt")) == 6, 10000));
        assertFalse(new File(GameEngine.getImageCacheDir() + "tracks/tracks").exists());
        app.tap(455, 15); // the top bar's list button: the track's menu beside it
        app.run(500);
        assertNotNull(menuWith(606));
        app.key(KeyEvent.KEYCODE_BACK);
        Bitmap map = app.screen.copy(Bitmap.Config.ARGB_8888, false);
        app.longPress(150, 250);
        ItemListView menu = menuWith(817);
        assertNotNull(menu);
        int x = menu.bounds.getCenterX(), y = menu.bounds.y + 10;
        assertTrue(app.runUntil(() -> app.screen.getPixel(x, y) != map.getPixel(x, y), 10000));
    }

    /** E1: a route around the map's centre made an area (569), in editing a tap inside it opens its menu, whose 645
     *  opens the area's panel (654): the line colour picked there is saved (1453, 637) and the file holds the area, its
     *  fill see-through over the map; with editing ended, a tap inside the area opens its menu, whose last entry (167)
     *  opens the area's panel (654): its line colour (651) and fill (653) picked there are the area's. */
    @Test
    public void e1AreaSaves() throws Exception {
        start();
        editorMenusOn();
        GeoPoint c = GameEngine.getNetworkManager().getCenter().clone();
        c.convertTo((byte) 1);
        Track track = new Track();
        int[] dx = {-3000, 3000, 3000, -3000, -3000}, dy = {-3000, -3000, 3000, 3000, -3000};
        for (int i = 0; i < 5; i++) track.push(1700000000 + i * 60, 100 + i * 20, new GeoPoint(c.x + dx[i], c.y + dy[i], (byte) 1));
        MapEditor editor = open("area", track);
        event(editor, 171); // the toolbar's 60, its submenu 1469, that one's last entry 569: the route becomes an area
        assertEquals(1, editor.getGraphs().size());
        IntPoint in = GameEngine.getNetworkManager().getPosition(new GeoPoint(c.x - 1500, c.y + 1500, (byte) 1));
        app.tap(in.x, in.y); // in editing the area's menu: its 645 (169) opens the area's panel, its line colour magenta
        TrackTestBase.tapText(app, 645);
        assertTrue(app.runUntil(() -> GameEngine.getComponent(EditStylePanel.class) != null, 10000));
        EditStylePanel style = (EditStylePanel) GameEngine.getComponent(EditStylePanel.class);
        app.run(300);
        pick(style.colorField, 437, 119); // the picker's magenta cell
        tapOn(style.applyButton);
        assertTrue(app.runUntil(() -> GameEngine.getComponent(EditStylePanel.class) == null, 10000));
        TrackTestBase.tapText(app, 1453);
        TrackTestBase.tapText(app, 637);
        assertTrue(app.runUntil(() -> new GpsFile("tracks/area.ltt").getItems().get(0) instanceof OverlayOptions, 10000));
        OverlayOptions saved = (OverlayOptions) new GpsFile("tracks/area.ltt").getItems().get(0);
        assertEquals(5, saved.track.count());
        assertEquals(0xff00ff, saved.color);
        OverlayOptions area = editor.getGraphs().get(0).item;
        assertEquals(area.fillColor, saved.fillColor);
        app.run(300);
        assertNotEquals("the map shows through the area", 0, app.screen.getPixel(in.x, in.y) & 0xffffff);
        app.tap(in.x, in.y);
        ItemListView menu = menuWith(645);
        assertNotNull(menu);
        MenuItem info = menu.getRootItem().getItem(menu.getRootItem().getItemCount() - 1);
        assertEquals(167, info.id);
        TrackTestBase.tapItem(app, menu, info);
        assertTrue(app.runUntil(() -> GameEngine.getComponent(EditStylePanel.class) != null, 10000));
        EditStylePanel panel = (EditStylePanel) GameEngine.getComponent(EditStylePanel.class);
        app.run(300);
        pick(panel.colorField, 437, 230); // the picker's blue cell (the picker scrolls to the selected colour, magenta)
        pick(panel.fillField, 437, 410); // the picker's green cell
        tapOn(panel.applyButton);
        assertTrue(app.runUntil(() -> GameEngine.getComponent(EditStylePanel.class) == null, 10000));
        assertEquals(0x0000ff, area.color);
        assertEquals(0x00ff00, area.fillColor & 0xffffff);
    }

    /** E1: with an area on top, the toolbar's delete entry (7) opens its menu, whose entry (70, id 204) deletes the area. */
    @Test
    public void e1DeleteArea() throws Exception {
        start();
        editorMenusOn();
        MapEditor editor = openWalk("e1d");
        event(editor, 171); // the route becomes an area
        assertEquals(1, editor.getGraphs().size());
        editor.saveTrack(true, true);
        new app.ui.AreaListScreen("", editor); // the area list reads the area's group: nothing to save
        assertFalse(editor.unsaved);
        editor.getGraphs().get(0).setName("Lakes"); // moved to another group there: unsaved
        assertTrue(editor.unsaved);
        TrackTestBase.tapText(app, 7);
        TrackTestBase.tapText(app, 70);
        assertEquals(0, editor.getGraphs().size());
    }

    /** E1: with a map app installed and a fix, outside editing (the toolbar's 1453 ends it), a tap on the route's last
     *  point opens its menu, whose route entry (1457) hands that point (1459) to the map app. */
    @Test
    public void e1RouteToTappedEnd() throws Exception {
        start();
        editorMenusOn();
        app.install("com.autonavi.minimap");
        TrackTestBase.gpsOn(app);
        app.fix(39.92, 116.38, 50);
        assertTrue(app.runUntil(() -> GameEngine.getStorage().hasPosition(), 10000));
        MapEditor editor = openWalk("e1n");
        TrackTestBase.tapText(app, 1453);
        app.run(500);
        GeoPoint end = editor.currentGroup().track.getChild(9).clone();
        end.convertTo((byte) 1);
        IntPoint p = at(editor.currentGroup(), 9);
        app.tap(p.x, p.y);
        TrackTestBase.tapText(app, 1457); // its entries: 1458 the first point, 1459 the tapped one, 1460 the last
        for (Object v : new ArrayList<>((java.util.Vector<?>) TrackTestBase.field(GameEngine.displayView, "views")))
            if (v instanceof ItemListView) for (MenuItem i : ((ItemListView) v).getRootItem().children)
                if (GameEngine.getLocalizedString(1457).equals(i.getDisplayText())) ((ItemListView) v).selectItem(i.getItem(1));
        assertTrue(app.runUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 10000));
        String uri = shadowOf(app.activity).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.contains("&dlat=" + end.y / 100000.0 + "&dlon=" + end.x / 100000.0));
    }

    /** Taps a panel's colour field, then the picker's cell at x, y. */
    void pick(app.ui2.PanelView field, int x, int y) throws Exception {
        tapOn(field);
        app.run(500);
        app.tap(x, y);
        app.run(500);
    }

    void tapOn(app.ui2.PanelView view) throws Exception {
        app.tap(view.bounds.getCenterX(), view.bounds.getCenterY());
    }

    /** The open menu whose first entry is the text of that id. */
    static ItemListView menuWith(int id) throws Exception {
        for (Object v : (java.util.Vector<?>) TrackTestBase.field(GameEngine.displayView, "views"))
            if (v instanceof ItemListView && ((ItemListView) v).getRootItem().getItemCount() > 0
                    && GameEngine.getLocalizedString(id).equals(((ItemListView) v).getRootItem().getItem(0).getDisplayText())) return (ItemListView) v;
        return null;
    }

    /** E1: dragging one route's last point onto another's first point offers to merge them; yes joins them. */
    @Test
    public void e1MergeByDrag() throws Exception {
        start();
        GpsFile file = new GpsFile();
        GeoPoint c = GameEngine.getNetworkManager().getCenter().clone();
        c.convertTo((byte) 1);
        for (int t = 0; t < 2; t++) { // around the map's centre: the route to extend (north), then the one it is joined to (south)
            Track track = new Track();
            for (int i = 0; i < 5; i++) track.push(1700000000 + i * 60, 100, new GeoPoint(c.x - 200 + i * 100, c.y + 200 - t * 400, (byte) 1));
            file.addTrack(track);
        }
        assertTrue(GameEngine.getAudioManager().saveTrack("merge", file.toBinary()));
        MapEditor editor = TrackTestBase.editTrack(app, "merge");
        for (int z = GameEngine.getNetworkManager().getZoomLevel(); z < 16; z++) app.tap(459, 677); // the map's + button
        app.run(500);
        RouteLayer north = editor.getRoutes().get(0), south = editor.getRoutes().get(1);
        if (north.track.getChild(0).y < south.track.getChild(0).y) { RouteLayer r = north; north = south; south = r; }
        IntPoint p = at(north, 2);
        app.tap(p.x, p.y); // a tap on the route brings it to the top and opens its menu; its last entry (120) selects it
        app.key(KeyEvent.KEYCODE_BACK);
        event(editor, 120);
        IntPoint last = at(north, 4), first = at(south, 0);
        app.tap(last.x, last.y); // its last point becomes the current point, dragged onto the other's start
        app.drag(last.x, last.y, first.x, first.y);
        assertTrue("merge offered", app.runUntil(() -> GameEngine.getComponent(ProgressDialog.class) != null, 60000));
        ProgressDialog ask = (ProgressDialog) GameEngine.getComponent(ProgressDialog.class);
        Field yes = ProgressDialog.class.getDeclaredField("okButton2");
        yes.setAccessible(true);
        ask.onEvent((NamedItem) yes.get(ask));
        app.run(200);
        assertEquals(1, editor.getRoutes().size());
        assertEquals(9, north.track.count()); // the other's first point, now shared, once
        event(editor, 178); // undo parts them again
        assertEquals(2, editor.getRoutes().size());
        assertEquals(5, north.track.count());
    }

    /** E2: the map's top bar shows the route's time; its information (menu entry 146) shows its distance, times and climb. */
    @Test
    public void e2TrackInformation() throws Exception {
        start();
        MapEditor editor = openWalk("e2");
        assertTrue(topBar().toString(), topBar().contains(DateUtil.formatDuration(9 * 60)));
        event(editor, 146);
        String text = shown();
        assertTrue(text, text.contains(FileUtil.formatDistance(editor.currentGroup().getDistance())));
        assertTrue(text, text.contains(DateUtil.formatDuration(9 * 60)));
        app.tap(456, 40); // the chart's close button and the figures' 115 button (the engine outlives a test)
        app.tap(342, 567);
    }

    /** E2: a track saved with its author keeps it when opened again: its information names the author. */
    @Test
    public void e2SavedAuthor() throws Exception {
        start();
        GeoPoint c = GameEngine.getNetworkManager().getCenter().clone();
        c.convertTo((byte) 1);
        Track track = new Track();
        for (int i = 0; i < 2; i++) track.push(1700000000 + i * 60, 100, new GeoPoint(c.x + i * 1000, c.y, (byte) 1));
        track.addAuthor(new TimedEntry(1700000000, 4321, "walker"));
        event(open("e2a", track), 146);
        assertTrue(shown(), shown().contains("walker[4321]"));
        app.tap(456, 40); // as e2 closes them
        app.tap(342, 567);
    }

    /** The texts the map draws in its top bar on a frame. */
    static List<String> topBar() {
        List<String> texts = new ArrayList<>();
        int bottom = GameEngine.toolbar.getHeight() + GameEngine.lineHeight * 3;
        ((MapView2) GameEngine.getNetworkManager()).paintContents(new CanvasPainter(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))) {
            @Override
            public void drawTextAligned(String text, int x, int y, int anchor) {
                if (y < bottom) texts.add(text);
            }
        }, true);
        return texts;
    }

    /** The text of the dialog on the screen. */
    static String shown() throws Exception {
        TextBlockView dialog = (TextBlockView) GameEngine.getComponent(ProgressDialog.class);
        StringBuilder b = new StringBuilder();
        for (Object block : dialog.blocks) {
            Field f = block.getClass().getDeclaredField("text");
            f.setAccessible(true);
            b.append(f.get(block)).append('\n');
        }
        return b.toString();
    }

    /** E3: replay (101) runs the route point by point; while it runs a tap on the map opens the replay menu
     *  (settings' SSCBT row switched): pause (647, id 109) holds it, resume (648, id 110) runs it to the end. */
    @Test
    public void e3Replay() throws Exception {
        start();
        editorMenusOn();
        MapEditor editor = openWalk("e3", 120); // 120 points, 40 ms each: five seconds of replay
        RouteLayer route = editor.currentGroup();
        event(editor, 101);
        assertTrue(route.hasAnimation());
        app.tap(240, 300);
        TrackTestBase.tapText(app, 647);
        int held = route.track.currentIndex;
        assertTrue(held < 119);
        app.run(400);
        assertEquals(held, route.track.currentIndex);
        assertTrue(route.getAnimationProgress() > 0);
        app.tap(240, 300);
        TrackTestBase.tapText(app, 648);
        assertTrue(app.runUntil(() -> !route.hasAnimation(), 20000));
        assertEquals(119, route.track.currentIndex);
    }

    /** E4: share as KML (165): a well-formed temp KML whose Navigate payload reads back as the route, handed to the share chooser; share the file (166). */
    @Test
    public void e4Share() throws Exception {
        start();
        MapEditor editor = openWalk("e4");
        event(editor, 165); // the route menu's share submenu (614), its entry 1517
        File kml = new File(GameEngine.getImageCacheDir() + "temp/" + GameEngine.getLocalizedString(1283) + ".kml");
        assertTrue(kml.exists());
        assertEquals(1, javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml).getElementsByTagName("Navigate").getLength()); // well-formed
        GpsFile read = new GpsFile();
        assertTrue(read.readKml(new FileInputStream(kml), null));
        assertEquals(10, ((Track) read.getItems().get(0)).count());
        Intent sent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        event(editor, 166); // the submenu's second entry (1463): share the file
        Intent file = shadowOf(app.activity).getNextStartedActivity();
        Intent inner = file.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(inner.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("e4.ltt"));
    }
}
