package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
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

/** Jobs C7 (event waypoints) and C8 (favourite points). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class PointJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    static Anchor point(String name) {
        Anchor a = new Anchor();
        a.name = name;
        a.location = new GeoPoint(11630000, 4010000, (byte) 1);
        a.local = true;
        a.dirty = 1;
        return a;
    }

    @Test public void c7_eventWaypointsAddSyncDelete() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.logIn(app, "walker");
        GroupData g = SocialJobsTest.newEvent(app, "Ridge walk");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.join(app.server, g.groupId, friend);
        // a member's point is on the server before the event's points are first opened (TransferTree's forId)
        ServerState.call(app.server, friend, "rs", "event.eventAnchorCreate", "eid", g.groupId, "anchor", point("Hut").toString());
        EventAnchorManager points = EventAnchorManager.forId(g.groupId);
        assertTrue(app.runUntil(() -> points.findByText("Hut").size() == 1, 10000));
        // add one of mine: uploaded to the event
        points.onAdd(point("Spring"));
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "eanchors")).contains("Spring"), 10000));
        app.run(1000);
        assertFalse(points.findByText("Spring").get(0).local);
        // delete it: gone from the server too
        points.onRemove(points.findByText("Spring").get(0));
        assertTrue(app.runUntil(() -> !String.valueOf(ServerState.table(app.server, "eanchors")).contains("Spring"), 10000));
    }

    @Test public void c8_favouritePointsSyncAddShowDelete() throws Exception {
        app = new AppHarness().withServer();
        int me = SocialJobsTest.logIn(app, "walker");
        // a point saved on another phone is in the cloud
        Anchor mill = point("Old mill");
        mill.local = false;
        ServerState.call(app.server, me, "rs", "poi.addAnchor", "anchor", mill.toString());
        AnchorManager points = AnchorManager.getInstance();
        assertTrue(app.runUntil(() -> points.search("Old mill").size() == 1, 10000));
        // a new point goes to the cloud
        points.onAdd(point("Spring"));
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "anchors")).contains("Spring"), 10000));
        // shown on the map
        Anchor synced = points.search("Old mill").get(0);
        points.addToMap(synced);
        assertTrue(points.isMapped(synced));
        // deleted: gone from the cloud
        points.onRemove(synced);
        assertTrue(app.runUntil(() -> !String.valueOf(ServerState.table(app.server, "anchors")).contains("Old mill"), 10000));
    }

    @Test public void c11_photoOfAPointUploadedAndDownloaded() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.logIn(app, "walker");
        byte[] photo = "JPEG bytes of the view".getBytes("UTF-8");
        java.io.File f = new java.io.File(GameEngine.getImageCacheDir() + "photos/p4711.dat");
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), photo);
        // a point with the photo: its upload sends the photo through ResourceCache (common.putStorageData)
        Anchor a = point("View");
        a.photos = "p4711";
        AnchorManager.getInstance().onAdd(a);
        java.io.File stored = new java.io.File(ServerState.dir(app.server), "storage/p4711");
        assertTrue(app.runUntil(stored::exists, 15000));
        assertArrayEquals(photo, java.nio.file.Files.readAllBytes(stored.toPath()));
        // another phone downloads it into its temp cache
        boolean[] loaded = {false};
        ResourceCache.download("p4711", new ResourceCallback() {
            public void onLoaded(String key) { loaded[0] = true; }
            public void onFailed(String key) { }
        });
        assertTrue(app.runUntil(() -> loaded[0], 10000));
        assertArrayEquals(photo, ResourceCache.loadBytes("p4711", null));
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void c14_voiceNoteAtALongPressedPoint() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.logIn(app, "walker");
        SocialJobsTest.microphone();
        // long press on the map, then the menu's voice note item (string 723, the dialog's title)
        app.longPress(240, 400);
        Object commands = field(field(GameEngine.displayView, "menu"), "commands");
        ((app.ui2.Listener) commands).onEvent((app.ui2.NamedItem) field(commands, "voiceNoteCommand"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof VoiceNoteDialog, 5000));
        VoiceNoteDialog note = (VoiceNoteDialog) GameEngine.getMainTemplate();
        app.run(1000);
        // a tap on the microphone stops the clip, saves it and closes: a point with the clip is stored
        note.onEvent(note.micButton);
        assertTrue(app.runUntil(() -> AnchorManager.getInstance().search(GameEngine.getLocalizedString(1584)).size() == 1, 5000));
        Anchor a = AnchorManager.getInstance().search(GameEngine.getLocalizedString(1584)).get(0);
        assertFalse(a.voices.equals(""));
        assertTrue(new java.io.File(GameEngine.getImageCacheDir() + "/voices/" + a.voices + ".dat").length() > 0);
    }
}
