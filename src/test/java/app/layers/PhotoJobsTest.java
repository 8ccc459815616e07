package app.layers;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import app.GameEngine;
import app.chat.SocialJobsTest;
import app.json.JsonItem;
import app.map4.LayerRegistry;
import app.map4.MapTestBase;
import app.ui2.TreeNode;
import app.util.FileUtil;
import com.seltevan.android.AppHarness;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Layers L8: the photo list of the shared-points layer uploads a saved photo as a point (poi.addPhoto). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PhotoJobsTest extends LayersApp {

    /** The photo list, with one photo saved at a point, opened from the layer manager. */
    PhotoListPanel photoList() throws Exception {
        startWithData();
        serve("HILLSHADE");
        // a photo saved at a point: photos/<time>.info (values packed by FileUtil.packString, the app's own Base64 alphabet) and its .png
        File dir = new File(GameEngine.getImageCacheDir() + "photos");
        dir.mkdirs();
        String info = "lng=" + FileUtil.packString("11640000") + "\nlat=" + FileUtil.packString("3990000") + "\ncatalog="
                + FileUtil.packString("3") + "\ntitle=" + FileUtil.packString("Spring") + "\ndesc=" + FileUtil.packString("clear water") + "\n";
        write(new File(dir, "1700000000000.info"), info.getBytes("UTF-8"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "1700000000000.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the settings icon of the shared-points layer's row in the layer manager opens the list
        LayerSettingsPanel layers = MapTestBase.openLayerManager(app).tileSettings;
        TreeNode row = null;
        for (int i = 0; i < layers.getItemCount(); i++)
            if (((LayerRegistry.Layer) layers.getItemAt(i).userData).key.equals("SHARED_POI")) row = layers.getItemAt(i);
        app.tap(445, row.bounds.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof PhotoListPanel, 10000));
        PhotoListPanel photos = (PhotoListPanel) GameEngine.getMainTemplate();
        assertEquals(1, photos.getItemCount());
        return photos;
    }

    @Test
    public void l8PhotoListUpload() throws Exception {
        PhotoListPanel photos = photoList();
        app.tap(240, photos.getItemAt(0).bounds.getCenterY());
        app.tap(450, 40); // its menu button, then the menu's first entry (477)
        app.run(500);
        app.tap(387, 75);
        assertTrue("uploaded", app.runUntil(() -> ServerState.table(app.server, "photos").size2() == 1, 10000));
        JsonItem p = ServerState.table(app.server, "photos").getItem(0);
        assertEquals("Spring", p.getStringByKey("title"));
        assertEquals("clear water", p.getStringByKey("content"));
        assertEquals(11640000, p.getIntByKey("longitude"));
        assertEquals(3, p.getIntByKey("classid"));
        app.tap(24, 38); // the dialog (477) keeps the answer until its back button closes it; left open, it stays modal for the next test
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == photos, 5000));
    }

    /** L8: the list's 1280 shows the photo on the map, which comes to the front with the photo's marker. */
    @Test
    public void l8PhotoShownOnMap() throws Exception {
        PhotoListPanel photos = photoList();
        app.tap(240, photos.getItemAt(0).bounds.getCenterY());
        app.tap(450, 40);
        SocialJobsTest.tapMenu(app, GameEngine.getLocalizedString(1280));
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 5000));
        assertNotNull(GameEngine.getNetworkManager().findWidget(Math.abs((int) 1700000000000L), 8));
    }
}
