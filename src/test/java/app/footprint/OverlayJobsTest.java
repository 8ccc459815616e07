package app.footprint;

import static org.junit.Assert.*;
import static app.map4.MapTestBase.menuCommand;
import static app.map4.MapTestBase.tapMenuRow;
import static app.map4.MapTestBase.tickLayer;
import static app.map4.MapTestBase.openLayerManager;
import static app.map4.MapTestBase.leaveLayerManager;

import app.GameEngine;
import app.GeoPoint;
import app.editor.GpsFile;
import app.layers.LayersApp;
import app.map4.Track;
import app.track3.TrackTestBase;
import com.seltevan.android.AppHarness;
import geometry.Rect2;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import map.layers.LayerCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Layers L2 (vector overlay from a footprint file) and L3 (snap to trail; the long-press lookup is licence-locked) on a footprint file the program makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class OverlayJobsTest extends LayersApp {
    // the trail: east along 40.00 N from 116.50 to 116.52 E, then north to 40.02 N
    static final double[][] TRAIL = {{116.50, 40.00}, {116.51, 40.00}, {116.52, 40.00}, {116.52, 40.01}, {116.52, 40.02}};

    @Test
    public void l2FootprintOverlayAndL3SnapToTrail() throws Exception {
        startWithData();
        serve("HILLSHADE");
        // beside the trail a waypoint whose name takes more than 255 bytes in UTF-8 (100 CJK characters)
        StringBuilder gpx = new StringBuilder("<gpx><wpt lat=\"40.00\" lon=\"116.515\"><name>" + "\u5c71".repeat(100) + "</name></wpt><trk><name>ridge</name><trkseg>");
        for (double[] p : TRAIL) gpx.append("<trkpt lat=\"").append(p[1]).append("\" lon=\"").append(p[0]).append("\"/>");
        GpsFile g = new GpsFile();
        g.readGpx(new ByteArrayInputStream((gpx + "</trkseg></trk></gpx>").getBytes("UTF-8")));
        File ltt = new File(GameEngine.getImageCacheDir() + "tracks/trails/ridge.ltt");
        ltt.getParentFile().mkdirs();
        Files.write(ltt.toPath(), g.toBytes());
        // a second trail in the folder whose last point takes its length past 32 km (two legs of about 17 km)
        g = new GpsFile();
        g.readGpx(new ByteArrayInputStream(("<gpx><trk><name>pass</name><trkseg><trkpt lat=\"40.30\" lon=\"116.50\"/>"
                + "<trkpt lat=\"40.30\" lon=\"116.70\"/><trkpt lat=\"40.45\" lon=\"116.70\"/></trkseg></trk></gpx>").getBytes("UTF-8")));
        write(new File(GameEngine.getImageCacheDir() + "tracks/trails/pass.ltt"), g.toBytes());
        GeoPoint centre = new GeoPoint(11651000, 4001000, (byte) 1);
        GameEngine.getNetworkManager().moveTo(centre, true);
        GameEngine.getNetworkManager().setZoomLevel(14, true);

        // L2: the track library's footprint command (the folder row's menu, 1009) converts the folder and adds the footprint layer
        TrackTestBase.rowMenu(app, TrackTestBase.library(app), "trails", "mapItem");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FootprintSettingsPage, 10000));
        FootprintSettingsPage page = (FootprintSettingsPage) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> page.enableToggle.bounds.y > 0, 10000)); // laid out
        TrackTestBase.tapCentre(app, page.unitList); // its switch off: without the author block (that needs the own contact entry)
        assertEquals(0, page.unitList.getSelectedIndex());
        TrackTestBase.tapCentre(app, page.enableToggle);
        File fts = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/trails.fts");
        assertTrue("footprint file written", app.runUntil(fts::isFile, 10000));
        assertTrue("footprint layer loaded", app.runUntil(() -> LayerCache.findLayer("FOOTPRINTS/") != null, 10000));
        app.run(1000);
        // the overlay's tile over the trail's corner holds the drawn trail (opaque pixels), one beside it none
        // (the waypoint's long name, cut to 255 bytes, leaves the features of its tile readable)
        app.map4.TileLayer overlay = null;
        for (app.poi.SceneItem l : GameEngine.getNetworkManager().getLayers())
            if (l instanceof app.map4.TileLayer && ((app.map4.TileLayer) l).cache instanceof map.tiles2.TileLayer) overlay = (app.map4.TileLayer) l;
        assertNotNull("footprint overlay on the map", overlay);
        GeoPoint corner = new GeoPoint(11652000, 4000000, (byte) 1);
        corner.convertTo((byte) 2);
        assertTrue(opaque(overlay.cache.getEntry(tileKey(14, corner.x, corner.y), (byte) 2)) > 20);
        assertEquals(0, opaque(overlay.cache.getEntry(tileKey(14, corner.x + 1000000, corner.y), (byte) 2)));
        // the tile north of it holds only the end of the segment that crosses their edge: drawn too
        GeoPoint end = new GeoPoint(11652000, 4002000, (byte) 1);
        end.convertTo((byte) 2);
        assertTrue(opaque(overlay.cache.getEntry(tileKey(14, end.x, end.y), (byte) 2)) > 20);
        // the second trail's last leg is drawn too: the tile halfway along it
        GeoPoint mid = new GeoPoint(11670000, 4037500, (byte) 1);
        GameEngine.getNetworkManager().moveTo(mid, true);
        app.run(3000);
        mid.convertTo((byte) 2);
        assertTrue(opaque(overlay.cache.getEntry(tileKey(14, mid.x, mid.y), (byte) 2)) > 20);
        GameEngine.getNetworkManager().moveTo(centre, true);

        // L3: points picked near the trail's start, corner and end snap to the trail through its corner
        Vector<Rect2> near = new Vector<>();
        for (double[] p : new double[][] {{116.5001, 40.0001}, {116.5199, 40.0003}, {116.5202, 40.0199}}) {
            GeoPoint q = new GeoPoint((int) Math.round(p[0] * 100000), (int) Math.round(p[1] * 100000), (byte) 1);
            q.convertTo((byte) 2);
            near.add(new Rect2(q.x - 200, q.y - 200, 400, 400));
        }
        Track snapped = LayerCache.buildTrack(near, 14);
        assertNotNull("a track along the trail", snapped);
        boolean throughCorner = false;
        for (int i = 0; i < snapped.count(); i++) throughCorner |= snapped.getChild(i).x == corner.x && snapped.getChild(i).y == corner.y;
        assertTrue(throughCorner);

        // L3 from the map: with the footprint layer, the long-press menu offers the trail lookup
        // (1535); it needs the ODM licence, which the stand-in refuses, so no route layer opens
        while (GameEngine.getMainTemplate() != GameEngine.uiManager) app.key(android.view.KeyEvent.KEYCODE_BACK);
        app.longPress(240, 380);
        tapMenuRow(app, menuCommand("odmCommand"));
        app.run(1000);
        assertNull(GameEngine.getNetworkManager().getLayer(GameEngine.getLocalizedString(1538)));
    }

    /** L2 west of Greenwich: a footprint file the mirror serves is fetched, and a stale file under the centre is cleaned. */
    @Test
    public void l2FootprintDownloadWestOfGreenwichCleansTheCentre() throws Exception {
        startWithData();
        GeoPoint centre = new GeoPoint(-370000, 4042000, (byte) 1); // Madrid
        GeoPoint c2 = new GeoPoint(centre);
        c2.convertTo((byte) 2);
        write(new File(data, "files/FOOTPRINTS/new.fts"), fts(c2.x - 50000, c2.y - 50000));
        write(new File(data, "files/FOOTPRINTS/index.txt"), ("new.fts|" + (c2.x - 50000) + "|" + (c2.y - 50000) + "|100000|100000\n").getBytes());
        serve("HILLSHADE");
        File old = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/old.fts"); // left from an earlier list
        write(old, fts(c2.x - 50000, c2.y - 50000));
        GameEngine.getNetworkManager().moveTo(centre, true);
        GameEngine.getNetworkManager().setZoomLevel(12, true);
        tickLayer(app, openLayerManager(app), "FOOTPRINTS");
        leaveLayerManager(app);
        app.run(2000); // the file list and the mirror list arrive
        app.drag(300, 400, 100, 400); // the map moved: the files under it are fetched
        File fetched = new File(GameEngine.getImageCacheDir() + "FOOTPRINTS/new.fts");
        assertTrue("fetched", app.runUntil(() -> fetched.length() == 56, 30000));
        assertTrue("cleaned", app.runUntil(() -> !old.exists(), 5000));
    }

    /** A footprint file with no features: its 32-byte head (marked checked), two ints and its bounds, 100 km wide. */
    static byte[] fts(int x, int y) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(out);
        d.write(new byte[31]);
        d.write(1);
        for (int v : new int[] {0, 0, x, y, 100000, 100000}) d.writeInt(v);
        return out.toByteArray();
    }

    static int opaque(Object tile) {
        int size = ((app.drawing2.BitmapHolder) tile).getWidth(); // the map's tile size (320 on this screen)
        int[] px = new int[size * size];
        ((app.drawing2.BitmapHolder) tile).getPixels(px, 0, size, 0, 0, size, size);
        int n = 0;
        for (int c : px) if ((c >>> 24) != 0) n++;
        return n;
    }

    /** A mode-2 tile key: zoom above bit 40, the row (from the south) at bit 20, the column below. */
    static long tileKey(int zoom, int x, int y) {
        double size = 36000000.0 / (1 << zoom);
        return (long) zoom << 40 | (long) ((y + 18000000) / size) << 20 | (long) ((x + 18000000) / size);
    }
}
