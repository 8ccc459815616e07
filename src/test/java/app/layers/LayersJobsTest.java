package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import android.view.KeyEvent;
import app.util.BitWriter;
import com.seltevan.android.AppHarness;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import terrain.hillshade.HillshadeCache;
import static app.map4.MapTestBase.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class LayersJobsTest extends LayersApp {
    /**
     * An .lht grid as TileGrid reads it: a header of 342 big-endian ints (cols/rows, then each
     * block's length) and 341 blocks of 225x225 delta-coded heights, levels 0-4. The height at a
     * fraction (fx, fy) of the block (fy from its top) is 200 + 500 fx + 1000 fy metres.
     */
    public static byte[] lht() throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int[] lengths = new int[341];
        int id = 0;
        for (int level = 0; level <= 4; level++) {
            int n = 225 << level, steps = 1 << level;
            for (int by = 0; by < steps; by++) {
                for (int bx = 0; bx < steps; bx++) {
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    BitWriter w = new BitWriter(one);
                    int last = 0;
                    for (int y = 0; y < 225; y++) {
                        for (int x = 0; x < 225; x++) {
                            int v = (int) (200 + 500.0 * (bx * 225 + x + 0.5) / n + 1000.0 * (by * 225 + y + 0.5) / n);
                            w.writeNumber(v - last);
                            last = v;
                        }
                    }
                    w.writeEnd();
                    lengths[id++] = one.size();
                    blocks.write(one.toByteArray());
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(225);
        d.writeShort(225);
        for (int len : lengths) d.writeInt(len);
        d.write(blocks.toByteArray());
        return out.toByteArray();
    }

    /**
     * L1 by taps: the hillshade overlay ticked in the layer manager lists the DEM files; a move of
     * the map downloads the one under it from the mirror and the view is shaded; the hillshade
     * base map then shades with its colour themes, one of which is chosen in the theme list.
     */
    @Test
    public void l1HillshadeOverlayDownloadAndColourThemes() throws Exception {
        startWithData();
        // the block covers 116-117 E and about 39.6-40.4 N (type 2 = mercator, 1e-5 degree units)
        write(new File(data, "files/HILLSHADE/N40E116.lht"), lht());
        write(new File(data, "files/HILLSHADE/index.txt"), "N40E116.lht|11600000|4300000|100000|100000\n".getBytes());
        serve("TIANDITU");
        GeoPoint centre = GameEngine.getNetworkManager().getMapCenter();
        centre.convertTo((byte) 2);
        assertTrue("the start view lies over the block", centre.x > 11600000 && centre.x < 11700000 && centre.y > 4300000 && centre.y < 4400000);
        tickLayer(app, openLayerManager(app), "HILLSHADE_H");
        leaveLayerManager(app);
        File local = new File(GameEngine.getImageCacheDir() + "HILLSHADE/N40E116.lht");
        app.run(2000); // the file lists and the mirror list arrive
        app.drag(300, 400, 200, 400); // the map moved: the DEM under it is fetched
        assertTrue("DEM file downloaded", app.runUntil(() -> local.length() == new File(data, "files/HILLSHADE/N40E116.lht").length(), 30000));
        // the tiles drawn before it arrived are drawn again, shaded over the base's tiles
        assertTrue(app.runUntil(() -> !shows(app, 100, 300, tileColour("TIANDITU")), 30000));
        // heights at the block's centre and near its top-left corner: 200 + 500 fx + 1000 fy
        assertEquals(950, HillshadeCache.sampleAt(new GeoPoint(11650000, 4350000, (byte) 2)), 15);
        assertEquals(200 + 50 + 100, HillshadeCache.sampleAt(new GeoPoint(11610000, 4390000, (byte) 2)), 15);

        // the hillshade base: its button in the layer manager opens the colour themes
        LayerListScreen2 manager = openLayerManager(app);
        pickSource(app, "HILLSHADE");
        app.ui2.PanelView button = (app.ui2.PanelView) field(manager, "visibilityToggle");
        app.tap(button.bounds.getCenterX(), button.bounds.y + button.bounds.height * 3 / 4); // below the title menu's button
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ConfigListScreen, 10000));
        ConfigListScreen themes = (ConfigListScreen) GameEngine.getMainTemplate();
        assertEquals(8, themes.getVisibleNodeCount()); // the built-in themes
        app.tap(100, themes.getVisibleNode(3).bounds.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getLongSetting("DMLTTI", 0L) == 3, 10000));
        app.key(KeyEvent.KEYCODE_BACK);
        leaveLayerManager(app);
        // the base's tiles colour the heights: none is left white
        assertTrue(app.runUntil(() -> app.screen.getPixel(200, 300) != android.graphics.Color.WHITE, 30000));
    }

    /** L1 shading: a hillside facing east and one facing west are lit differently. */
    @Test
    public void l1ShadingTellsAnEastFacingSlopeFromAWestFacingOne() {
        assertNotEquals(shadeSlope(-10), shadeSlope(10));
    }

    /** L1 shading: a brightness that darkens a pixel past black leaves it black. */
    @Test
    public void l1ShadingDarkenedPastBlackIsBlack() {
        app.hillshade.HillshadeRenderer renderer = new app.hillshade.HillshadeRenderer();
        renderer.brightness = -2;
        int[] pixels = {0xff808080};
        renderer.computeHillshade(new double[3][3], 1, true, 1, 0, pixels, 1, 0);
        assertEquals(0xff000000, pixels[0]);
    }

    /** The shaded grey of a hillside whose height changes by step from column to column. */
    static int shadeSlope(double step) {
        double[][] dem = new double[3][3];
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) dem[row][column] = 100 + step * column;
        int[] pixels = {0xff808080};
        new app.hillshade.HillshadeRenderer().computeHillshade(dem, 1, true, 1, 0, pixels, 1, 0);
        return pixels[0];
    }
}
