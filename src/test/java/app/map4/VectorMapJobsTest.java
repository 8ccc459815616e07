package app.map4;

import static org.junit.Assert.*;

import android.graphics.Color;
import app.GameEngine;
import app.layers.SettingsScreen;
import com.seltevan.android.AppHarness;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import map.tiles.MapTileSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class VectorMapJobsTest extends MapTestBase {
    static final String THEME = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"5\" map-background=\"#FFFFFF\">\n"
            + " <stylemenu id=\"menu\" defaultvalue=\"land\" defaultlang=\"en\">\n"
            + "  <layer id=\"lakes\" enabled=\"true\"><name lang=\"en\" value=\"Lakes\"/><cat id=\"lakes\"/></layer>\n"
            + "  <layer id=\"land\" visible=\"true\"><name lang=\"en\" value=\"Land\"/><overlay id=\"lakes\"/></layer>\n"
            + " </stylemenu>\n"
            + " <rule cat=\"lakes\" e=\"way\" k=\"natural\" v=\"water\"><area fill=\"#0000FF\"/></rule>\n"
            + "</rendertheme>\n";

    /** M3: an imported .map file with an imported zip render theme, picked in the layer manager, is drawn as the base map; the manager's button for it opens the theme-category menu listing the theme's layers. */
    @Test
    public void m3OfflineVectorMapAndThemeMenu() throws Exception {
        app = toMap(new AppHarness());
        importLake(app, "VMAP", "");
        app.layers.LayerListScreen2 manager = openLayerManager(app);
        pickSource(app, "VMAP");
        // the manager's title button for a map base opens the theme-category menu
        app.ui2.PanelView button = (app.ui2.PanelView) field(manager, "visibilityToggle");
        app.tap(button.bounds.getCenterX(), button.bounds.y + button.bounds.height * 3 / 4); // below the title menu's button it lies under
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsScreen, 60000));
        SettingsScreen menu = (SettingsScreen) GameEngine.getMainTemplate();
        assertEquals(2, menu.getItemCount());
        assertEquals("MLV_VMAP_land", ((String[]) menu.getItem(0).userData)[0]);
        assertEquals("MLV_VMAP_land_lakes", ((String[]) menu.getItem(1).userData)[0]);
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        leaveLayerManager(app);
        assertTrue(app.runUntil(() -> tilesReady() && app.screen.getPixel(240, 300) == Color.BLUE, 60000)); // the lake's fill
    }

    /** M3: the vector map as an overlay: its row's settings button in the layer manager opens the theme-category menu
     *  with the alpha slider; a drag that ends where a tap was sets the alpha the tap set, and the menu stays. */
    @Test
    public void m3OverlayAlphaSlider() throws Exception {
        app = toMap(new AppHarness());
        importLake(app, "VLAKE", "ZOrder=1\nDataVersion=0\n");
        app.layers.LayerListScreen2 manager = openLayerManager(app);
        tickLayer(app, manager, "VLAKE");
        app.ui3.TreeView rows = (app.ui3.TreeView) field(manager, "tileSettings");
        app.ui2.TreeNode row = rows.getVisibleNode(layerRows(manager).indexOf("VLAKE"));
        app.tap(row.bounds.x + row.bounds.width - 20, row.bounds.getCenterY()); // its settings button, at the row's end
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.MapLayerPanel, 60000));
        app.ui3.ColorSwatch slider = (app.ui3.ColorSwatch) field(GameEngine.getMainTemplate(), "mapView");
        app.ui2.PanelView panel = (app.ui2.PanelView) GameEngine.getMainTemplate(), list = (app.ui2.PanelView) field(panel, "layerEditor");
        assertEquals(panel.bounds.y + panel.bounds.height, list.bounds.y + list.bounds.height, GameEngine.lineHeight); // the list fills the panel below the swatch
        int x = slider.bounds.getCenterX(), y = slider.bounds.getCenterY();
        app.tap(x, y);
        int tapped = slider.getColor() >>> 24;
        app.drag(x - 100, y, x, y);
        assertTrue(GameEngine.getMainTemplate() instanceof app.layers.MapLayerPanel);
        assertEquals(tapped, slider.getColor() >>> 24);
        java.util.concurrent.atomic.AtomicInteger heard = new java.util.concurrent.atomic.AtomicInteger(-1), reports = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        ui.dialog.SelectionListener2 own = slider.listener;
        slider.setListener(new ui.dialog.SelectionListener2() { // the settled slider reports with the id it was given
            public boolean onConfirmed(int id, int c, Object v) {
                heard.set(id);
                if (reports.incrementAndGet() == 1) try { go.await(5, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) {}
                return own.onConfirmed(id, c, v);
            }
            public void onClosed(int id) {}
        }, 7);
        app.drag(x - 100, y, x, y);
        assertTrue(app.runUntil(() -> heard.get() == 7, 5000));
        app.drag(x, y, x - 100, y); // a drag made while the slider is still reporting is reported too
        go.countDown();
        assertTrue(app.runUntil(() -> reports.get() == 2, 5000));
    }

    /** Hands over the lake map, its theme and a cfg of the layer key naming both (with the extra lines given), and waits for the layer. */
    static void importLake(AppHarness app, String key, String extra) throws Exception {
        File dir = Files.createTempDirectory("in").toFile(), map = new File(dir, "lake.map"), zip = new File(dir, "blue.zip");
        Files.write(map.toPath(), lakeMap());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] xml = THEME.getBytes("UTF-8");
            ZipEntry e = new ZipEntry("blue.xml"); // stored with its size, as zip tools write it
            CRC32 crc = new CRC32();
            crc.update(xml);
            e.setMethod(ZipEntry.STORED);
            e.setSize(xml.length);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(xml);
        }
        app.open(map); // each handed over by a file manager's "open with"
        app.open(zip);
        app.open(file(key + ".cfg", "[" + key + "]\nName=Lake\nType=offline\nRenderTheme=offline/themes/blue.zip\nDataFiles=offline/maps/lake.map\n" + extra));
        assertTrue(app.runUntil(() -> LayerRegistry.getLayerById(key) != null && GameEngine.getMainTemplate() == GameEngine.uiManager, 60000));
    }

    /**
     * A mapsforge binary map (version 3, one sub-file of base zoom 0 for zooms 0-21, one block) holding one
     * closed way tagged natural=water from 80S to 80N and 170W to 170E.
     */
    static byte[] lakeMap() throws Exception {
        double top = MercatorProjection.tileYToLatitude(0, (byte) 0), left = -180;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int z = 0; z <= 21; z++) vbeU(block, 0, z == 0 ? 1 : 0); // zoom table: no POIs, the way from zoom 0
        ByteArrayOutputStream way = new ByteArrayOutputStream();
        way.write(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x51, 0, 0}); // sub-tile bitmap, layer 5 with 1 tag, tag 0, no features
        vbeU(way, 1, 5); // 1 coordinate block of 5 nodes
        int[] deltas = {micro(80 - top), micro(-170 - left), 0, 340000000, -160000000, 0, 0, -340000000, 160000000, 0};
        for (int d : deltas) vbeS(way, d);
        vbeU(block, 0); // first way offset: no POIs
        vbeU(block, way.size());
        way.writeTo(block);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        int headerSize = 4 + 8 + 8 + 16 + 2 + 9 + 1 + 2 + 2 + 14 + 1 + 19;
        long start = 24 + headerSize, size = 5 + block.size();
        h.writeInt(3);
        h.writeLong(start + size);
        h.writeLong(1700000000000L);
        for (int v : new int[] {-80000000, -170000000, 80000000, 170000000}) h.writeInt(v);
        h.writeShort(256);
        h.writeByte(8);
        h.writeBytes("Mercator");
        h.writeByte(0); // no optional fields
        h.writeShort(0); // POI tags
        h.writeShort(1); // way tags
        h.writeByte(13);
        h.writeBytes("natural=water");
        h.writeByte(1); // one sub-file: base zoom 0, zooms 0-21
        h.write(new byte[] {0, 0, 21});
        h.writeLong(start);
        h.writeLong(size);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        f.writeBytes("mapsforge binary OSM");
        f.writeInt(header.size());
        header.writeTo(file);
        file.write(new byte[] {0, 0, 0, 0, 5}); // the index: the block follows it
        block.writeTo(file);
        return file.toByteArray();
    }

    static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    /** Variable-byte unsigned numbers, seven bits a byte, low bits first. */
    static void vbeU(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            while (v > 0x7F) {
                out.write(0x80 | (v & 0x7F));
                v >>>= 7;
            }
            out.write(v);
        }
    }

    /** Variable-byte signed numbers: as vbeU, with six bits and the sign in the last byte. */
    static void vbeS(ByteArrayOutputStream out, int v) {
        int sign = v < 0 ? 0x40 : 0;
        v = Math.abs(v);
        while (v > 0x3F) {
            out.write(0x80 | (v & 0x7F));
            v >>>= 7;
        }
        out.write(sign | v);
    }
}
