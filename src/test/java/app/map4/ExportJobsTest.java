package app.map4;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.GameEngine;
import app.layers.LayerListScreen2;
import app.layers.MapEditorBase;
import app.layers.Polyline;
import app.ui2.NamedItem;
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
    /** M10: the layer manager's export dialog (Polyline) writes the framed map as a PNG page. */
    @Test
    public void m10ExportMapToPng() throws Exception {
        app = toMap(new AppHarness().withServer());
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));
        LayerListScreen2 layers = new LayerListScreen2();
        GameEngine.uiManager.showPopup(layers, true); // as the settings entry does
        layers.onEvent((NamedItem) field(layers, "configButton"));
        // the export dialog (under the login offer that its export-count request brings up)
        assertTrue(app.runUntil(() -> GameEngine.getComponent(Polyline.class) != null, 60000));
        MapEditorBase export = (MapEditorBase) GameEngine.getComponent(Polyline.class);
        export.onEvent((NamedItem) field(export, "exportButton", MapEditorBase.class));
        File png = new File(GameEngine.getImageCacheDir(), "export.png");
        assertTrue(app.runUntil(() -> page(png) != null, 60000)); // written whole
        assertEquals(((int[]) field(export, "pageSize", MapEditorBase.class))[0], page(png).getWidth());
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
