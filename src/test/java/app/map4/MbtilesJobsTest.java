/*
 * Builds an .mbtiles SQLite file whose tiles all hold one red PNG, imports it and a layer .cfg
 * that points at it, selects that layer as the base map and waits for a red screen pixel. The
 * second test zips a tile file alone and checks the importer unpacks it among the tile files, not
 * the themes. Both reach the map through the base class's start helper first.
 */
package app.map4;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import app.GameEngine;
import app.GeoPoint;
import java.io.File;
import java.nio.file.Files;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class MbtilesJobsTest extends MapTestBase {
    /** M4: an imported .mbtiles file with its layer .cfg becomes a base map drawn from the file's tiles. */
    @Test
    public void m4OfflineMbtiles() throws Exception {
        app = toMap(new AppHarness());
        File mbt = new File(Files.createTempDirectory("in").toFile(), "t.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mbt, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        GeoPoint c = map().getPosition();
        c.convertTo((byte) 1);
        int z = map().getZoom(), n = 1 << z;
        // Web Mercator tile column from longitude in 1e-5 degrees, with n = 2^z columns: at z = 1,
        // longitude 0 gives (0 + 180) / 360 * 2 = column 1.
        int cx = (int) ((c.x / 100000.0 + 180) / 360 * n);
        double lat = Math.toRadians(c.y / 100000.0);
        // Tile row from latitude, counted from the north edge; row 0 is the top.
        int cy = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
        byte[] red = png(Color.RED);
        // Fills a 7 by 7 block around the centre tile, so the pixel checked below lies on a red
        // tile.
        for (int x = cx - 3; x <= cx + 3; x++) for (int y = cy - 3; y <= cy + 3; y++)
            db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[] {z, x, n - 1 - y, red}); // TMS rows
        db.close();
        new OfflineImporter().importFile(mbt.getPath(), null);
        // The .cfg's DataFiles path names the place where the import just before it puts
        // t.mbtiles.
        new OfflineImporter().importFile(file("mine.cfg", "[MBT1]\nName=Mine\nType=mbt\nDataFiles=offline/mbtiles/t.mbtiles\nLevelBegin=1\nLevelEnd=18\n").getPath(), null);
        assertNotNull(LayerRegistry.getLayerById("MBT1"));
        GameEngine.getNetworkManager().selectBaseLayer("MBT1"); // as the map source list does
        assertTrue(app.runUntil(() -> "MBT1".equals(map().getBaseLayerName()) && tilesReady(), 60000));
        assertTrue(app.runUntil(() -> app.screen.getPixel(100, 200) == Color.RED, 60000));
    }

    /** M4: a zip that holds only a tile file is unpacked into offline/mbtiles, not kept as a theme. */
    @Test
    public void m4ZippedMbtiles() throws Exception {
        app = toMap(new AppHarness());
        File zip = new File(Files.createTempDirectory("in").toFile(), "tiles.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("z.mbtiles"));
            // Sixteen zero bytes: only where the importer puts the entry is checked.
            out.write(new byte[16]);
        }
        new OfflineImporter().importFile(zip.getPath(), null);
        assertTrue(new File(GameEngine.getImageCacheDir() + "offline/mbtiles/z.mbtiles").exists());
        assertFalse(new File(GameEngine.getImageCacheDir() + "offline/themes/tiles.zip").exists());
    }
}
