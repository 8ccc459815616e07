/*
 * Checks that a point carrying a photo id uploads that photo's bytes to the test server's storage,
 * and that a separate download through ResourceCache returns the same bytes. The photo is first
 * written into the image cache's photos folder, the point is added through the static
 * AnchorManager, and then the test polls the server's storage folder and the download callback,
 * each wait bounded by runUntil's timeout.
 */
package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import static app.anchor.PointJobsTest.point;
import app.GeoPoint;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.chat.GroupData;
import app.chat.SocialJobsTest;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Job C11: a point's photo uploaded with it and downloaded on another phone. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class MediaJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c11_photoOfAPointUploadedAndDownloaded() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.logIn(app, "walker");
        byte[] photo = "JPEG bytes of the view".getBytes("UTF-8");
        java.io.File f = new java.io.File(GameEngine.getImageCacheDir() + "photos/p4711.dat");
        // A fresh cache may have no photos folder yet, and the write below would fail without it.
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), photo);
        // a point with the photo: its upload sends the photo through ResourceCache (common.putStorageData)
        Anchor a = point("View");
        // The id matches the cached file's name without ".dat" and is also the key the server
        // stores it under.
        a.photos = "p4711";
        AnchorManager.getInstance().onAdd(a);
        java.io.File stored = new java.io.File(ServerState.dir(app.server), "storage/p4711");
        assertTrue(app.runUntil(stored::exists, 15000));
        assertArrayEquals(photo, java.nio.file.Files.readAllBytes(stored.toPath()));
        // another phone downloads it into its temp cache
        boolean[] loaded = {false};
        ResourceCache.download("p4711", new ResourceCallback() {
            public void onLoaded(String key) { loaded[0] = true; }
            // A failed download sets nothing, so it shows only as the wait below timing out.
            public void onFailed(String key) { }
        });
        assertTrue(app.runUntil(() -> loaded[0], 10000));
        assertArrayEquals(photo, ResourceCache.loadBytes("p4711", null));
    }

}
