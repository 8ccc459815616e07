package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.catalog.CodeTable;
import app.chat.SocialJobsTest;
import app.track3.TrackTestBase;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Jobs S9 and C11 by taps: a photo taken with the camera and a voice clip recorded for a point's attachments (its form from the favourites list), saved while the clip plays: the point names both and the server has the photo (own class: AnchorManager is a static). */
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
        // "voice add" (the second add button) records, a second tap keeps the clip; the clip, tapped, plays for its length
        SocialJobsTest.microphone();
        app.util.IntRect add = attachment(form, 3);
        app.tap(add.getCenterX(), add.getCenterY());
        assertTrue(app.runUntil(() -> attachment(form, 4) != null, 10000));
        app.run(3000);
        app.tap(add.getCenterX(), add.getCenterY());
        assertTrue(app.runUntil(() -> attachment(form, 0) != null, 10000));
        String voice = form.pointList.getVoiceIds();
        app.util.IntRect clip = attachment(form, 0);
        app.tap(clip.getCenterX(), clip.getCenterY());
        assertTrue(app.runUntil(() -> attachment(form, 1) != null, 10000));
        // 262, moved down by the photo and the clip: the form dragged up (beside the attachments) brings it in view
        for (int k = 0; k < 4 && form.saveAction.bounds.y + form.saveAction.bounds.height > 780; k++) app.drag(478, 700, 478, 400);
        TrackTestBase.tapCentre(app, form.saveAction); // while the clip plays
        assertTrue(app.runUntil(() -> id.equals(AnchorManager.getInstance().load(FavouriteJobsTest.spring).photos), 10000));
        assertEquals(voice, AnchorManager.getInstance().load(FavouriteJobsTest.spring).voices);
        java.io.File stored = new java.io.File(ServerState.dir(app.server), "storage/" + id);
        assertTrue(app.runUntil(() -> stored.length() > 0, 60000));
        assertTrue(app.runUntil(() -> id.equals(ServerState.find(app.server, "anchors", "name", "Spring").getStringByKey("photos")), 10000));
        form.pointList.clear(); // the editable list, cleared, keeps its four add buttons last: a text goes in front of them
        form.pointList.addText(null, "note");
        assertEquals(1, form.pointList.toJson().size2());
    }

    /** The attachments' item of that state (0 a voice, 1 a voice playing, 3 "voice add", 4 recording), as the form lays it out. */
    static app.util.IntRect attachment(WaypointScreen form, int state) {
        try {
            for (Object item : new java.util.Vector<>((java.util.Vector<?>) TrackTestBase.field(form.pointList, "items")))
                if ((Integer) TrackTestBase.field(item, "state") == state) return (app.util.IntRect) TrackTestBase.field(item, "bounds");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
