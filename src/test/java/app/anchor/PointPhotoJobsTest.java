package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.catalog.CodeTable;
import app.track3.TrackTestBase;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Jobs S9 and C11 by taps: a photo taken with the camera for a point's attachments (its form from the favourites list), saved: the point names it and the server has it (own class: AnchorManager is a static). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class PointPhotoJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void s9_c11_cameraPhotoOfAPointUploaded() throws Exception {
        ShareTree tree = FavouriteJobsTest.list(app = new AppHarness(), "", (String) CodeTable.getEntries()[0].second);
        app.view("seltevan:none"); // a link from another app: a new MainActivity on top, while the camera is asked from the first
        FavouriteJobsTest.rowMenu(app, tree, tree.openButton);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof WaypointScreen, 10000));
        WaypointScreen form = (WaypointScreen) GameEngine.getMainTemplate();
        // the attachments' "photo add" (the third of the four add buttons) asks the camera for a photo
        app.tap(294, 311);
        assertTrue(app.runUntil(() -> app.waiting() != null, 20000));
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, app.waiting().intent.getAction());
        java.io.File photo = new java.io.File(app.activity.getCacheDir(), "photo.jpg");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366aa);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(photo)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        app.pick(photo); // the camera writes it where it was asked to
        assertTrue(app.runUntil(() -> !form.pointList.getPhotoIds().isEmpty(), 20000));
        String id = form.pointList.getPhotoIds();
        TrackTestBase.tapCentre(app, form.saveAction); // 262, moved down by the photo
        assertTrue(app.runUntil(() -> id.equals(AnchorManager.getInstance().load(FavouriteJobsTest.spring).photos), 10000));
        java.io.File stored = new java.io.File(ServerState.dir(app.server), "storage/" + id);
        assertTrue(app.runUntil(() -> stored.length() > 0, 60000));
        assertTrue(app.runUntil(() -> id.equals(ServerState.find(app.server, "anchors", "name", "Spring").getStringByKey("photos")), 10000));
    }
}
