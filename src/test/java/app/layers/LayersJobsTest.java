package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.map4.MapDataSource;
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

    /** L1: the hillshade layer lists and downloads its DEM file from the mirror, then shades tiles and gives heights. */
    @Test
    public void l1HillshadeFromDownloadedDem() throws Exception {
        startWithData();
        // the block covers 116-117 E and about 39.6-40.4 N (type 2 = mercator, 1e-5 degree units)
        write(new File(data, "files/HILLSHADE/N40E116.lht"), lht());
        write(new File(data, "files/HILLSHADE/index.txt"), "N40E116.lht|11600000|4300000|100000|100000\n".getBytes());
        serve("HILLSHADE");
        // the map (type HILLSHADE) is moved over the block: it fetches the list, downloads the file, shades the view
        GameEngine.getNetworkManager().moveTo(new GeoPoint(11650000, 4350000, (byte) 2), true);
        GameEngine.getNetworkManager().setZoomLevel(12, true);
        File local = new File(GameEngine.getImageCacheDir() + "HILLSHADE/N40E116.lht");
        assertTrue("DEM file downloaded", app.runUntil(() -> local.length() == new File(data, "files/HILLSHADE/N40E116.lht").length(), 20000));
        app.run(2000);
        // the base layer's source shades a tile over the block and has nothing for one outside it
        MapDataSource dem = ((app.map4.TileLayer) GameEngine.getNetworkManager().getLayer("HILLSHADE")).cache;
        assertNotNull("a shaded tile", dem.getEntry(tileKey(12, 11650000, 4350000), (byte) 2));
        assertNull(dem.getEntry(tileKey(12, 11000000, 4350000), (byte) 2));
        // heights at the block's centre and near its top-left corner: 200 + 500 fx + 1000 fy
        assertEquals(950, HillshadeCache.sampleAt(new GeoPoint(11650000, 4350000, (byte) 2)), 15);
        assertEquals(200 + 50 + 100, HillshadeCache.sampleAt(new GeoPoint(11610000, 4390000, (byte) 2)), 15);
    }

    /** A mode-2 tile key as MapTileLayer reads it: zoom above bit 40, the row (from the south) at bit 20, the column below. */
    static long tileKey(int zoom, int x, int y) {
        double size = 36000000.0 / (1 << zoom);
        return (long) zoom << 40 | (long) ((y + 18000000) / size) << 20 | (long) ((x + 18000000) / size);
    }
}
