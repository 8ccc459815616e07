package app.trace;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;
import app.track3.TrackTestBase;
import app.chat.SocialJobsTest;
import app.tracking.TrackingManager;
import com.seltevan.android.AppHarness;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;
import server.StubServer;

/** T11, following friends and tracker devices (its own class: the tracking targets outlive one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class FollowJobsTest extends TrackTestBase {
    static void position(StubServer s, int uid, int x, int y) {
        synchronized (s) {
            JsonItem p = ServerState.table(s, "positions").addArray(null);
            p.putLong("uid", uid);
            p.putLong("x", x);
            p.putLong("y", y);
            p.putLong("time", System.currentTimeMillis() / 1000);
        }
    }

    static boolean markerAt(TrackingManager tm, int id, int x, int y) {
        if (tm.getTarget(id) == null || tm.getTarget(id).owner.getPosition() == null) return false;
        GeoPoint p = new GeoPoint(tm.getTarget(id).owner.getPosition());
        p.convertTo((byte) 1);
        return Math.abs(p.x - x) <= 2 && Math.abs(p.y - y) <= 2;
    }

    /** T11: a friend followed from an event's member menu and a tracker imported in the device list (the strip's first button): their positions from the server move their markers on the map. */
    @Test
    public void t11FollowFriendAndTracker() throws Exception {
        AppHarness h = new AppHarness();
        h.server = StubServer.start(0, Files.createTempDirectory("server").toString()); // with the tracker UDP port
        h.setting("SERVER_HOST", "127.0.0.1:" + h.server.port());
        int me = ServerState.register(h.server, "walker", "secret"), friend = ServerState.register(h.server, "hiker", "pw");
        ServerState.befriend(h.server, me, friend);
        ServerState.seen(h.server, friend);
        position(h.server, friend, 12030000, 3030000);
        JsonItem devices = JsonItem.createArray(), dog = devices.addArray("1234567"); // the account's tracker list, as a backup left it
        dog.putLong("id", 1234567);
        dog.putString("name", "dog");
        dog.putLong("face", 78);
        dog.putLong("4g", 1);
        java.io.File storage = new java.io.File(ServerState.dir(h.server), "storage");
        storage.mkdirs();
        Files.write(new java.io.File(storage, "walker.devices").toPath(), devices.toBytes());
        ServerState.call(h.server, me, "rs", "gps.regester", "id", 1234567, "fullID", "T1234567", "type", "T", "ccid", "8986001", "expYears", 1);
        SocialJobsTest.eventWithFriend(h, me, "Ridge walk", friend);
        startLoggedIn(h);
        TrackingManager tm = (TrackingManager) GameEngine.getResourceCache().get(TrackingManager.class);

        assertTrue(app.runUntil(() -> GameEngine.getAudioPlayer().contains(friend), 60000)); // online, as the login asks
        SocialJobsTest.memberCommand(app, SocialJobsTest.members(app, SocialJobsTest.openEvent(app, "Ridge walk")), friend, 117); // the member's menu: follow (lock)
        assertTrue(app.runUntil(() -> markerAt(tm, friend, 12030000, 3030000), 60000));
        for (int k = 0; k < 5 && !GameEngine.displayView.isReady(); k++) app.key(android.view.KeyEvent.KEYCODE_BACK); // back to the map

        assertTrue(app.runUntil(() -> TraceController.getInstance().pollingThread == null, 60000)); // the login's polling round is over
        app.tap(84, 770); // the tracker button, first of the map's strip
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof DeviceListScreen, 60000));
        DeviceListScreen list = (DeviceListScreen) GameEngine.getMainTemplate();
        position(h.server, 1234567, 12040000, 3040000); // the tracker reports in
        menuButton(app, list); // the list's menu: import, the account's trackers from the server
        tapText(app, 692);
        assertTrue(app.runUntil(() -> markerAt(tm, 1234567, 12040000, 3040000), 60000));
        assertTrue(list.getNodeCount() > 0);
    }
}
