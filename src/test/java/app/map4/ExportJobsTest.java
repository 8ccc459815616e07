package app.map4;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.GameEngine;
import app.layers.LayerListScreen2;
import app.layers.LoginPage;
import app.layers.MapEditorBase;
import app.layers.Polyline;
import app.ui2.ItemListView;
import app.ui2.MenuItem;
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
public class ExportJobsTest extends MapTestBase {
    /** M10: settings, layer manager, its menu's export entry; the export writes the framed map, tiles and all, as a PNG page. */
    @Test
    public void m10ExportMapToPng() throws Exception {
        app = toMap(new AppHarness().withServer());
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));
        app.run(500);
        int tile = app.screen.getPixel(150, 100); // the base map's tile colour on the screen
        settingsEntry(11); // the layer manager
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LayerListScreen2, 60000));
        LayerListScreen2 layers = (LayerListScreen2) GameEngine.getMainTemplate();
        app.tap(450, 39); // the title's menu
        assertTrue(app.runUntil(() -> GameEngine.displayView.getViewOfType(ItemListView.class) != null, 60000));
        tapMenuRow((ItemListView) GameEngine.displayView.getViewOfType(ItemListView.class), (MenuItem) field(layers, "configButton"));
        // the export dialog, under the login offer that its export-count request brings up
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 60000));
        app.tap(24, 40);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof Polyline, 60000));
        MapEditorBase export = (MapEditorBase) GameEngine.getMainTemplate();
        app.tap(240, ((app.ui3.TextButton) field(export, "exportButton", MapEditorBase.class)).bounds.getCenterY());
        File png = new File(GameEngine.getImageCacheDir(), "export.png");
        app.ui3.TextField status = (app.ui3.TextField) field(export, "statusLabel", MapEditorBase.class);
        // written whole: the status line names the file once it is closed (a PNG read while written decodes in part)
        assertTrue(app.runUntil(() -> png.getAbsoluteFile().equals(new File(status.getText()).getAbsoluteFile()), 60000));
        Bitmap page = page(png);
        assertEquals(((int[]) field(export, "pageSize", MapEditorBase.class))[0], page.getWidth());
        // the page shows the map's tiles: the 28 px margins left and right of the export frame have their colour
        int w = page.getWidth(), h = page.getHeight(), same = 0;
        for (int i = 1; i < 10; i++)
            for (int x : new int[] {10, w - 10}) if (page.getPixel(x, i * h / 10) == tile) same++;
        assertTrue("tile-coloured samples: " + same, same > 12);
    }

    static Bitmap page(File png) {
        try {
            byte[] b = Files.readAllBytes(png.toPath());
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (java.io.IOException notYet) {
            return null;
        }
    }
}
