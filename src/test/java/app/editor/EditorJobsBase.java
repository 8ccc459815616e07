package app.editor;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.GameEngine;
import app.GeoPoint;
import app.map4.Track;
import app.track3.TrackTestBase;
import app.ui2.NamedItem;
import com.seltevan.android.AppHarness;
import java.nio.file.Files;
import org.junit.After;
import server.StubServer;

/** The start and the track that the editor's tests work on. */
abstract class EditorJobsBase {
    AppHarness app;

    @After
    public void end() {
        app.controller.pause().stop();
        if (app.server != null) app.server.stop();
    }

    /** The program as after an earlier run (agreement accepted), with the server stand-in, once the map is shown. */
    AppHarness start() throws Exception {
        app = new AppHarness();
        app.server = StubServer.start(0, 0, Files.createTempDirectory("server").toString());
        app.setting("SERVER_HOST", "127.0.0.1:" + app.server.port()).setting("", "1").start();
        assertTrue(app.runUntil(EditorJobsBase::mapShown, 30000));
        app.key(KeyEvent.KEYCODE_BACK); // no account: the login page that opens on the map is closed
        return app;
    }

    static boolean mapShown() {
        try {
            return GameEngine.getScene().getPosition() != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Ten points 1 km apart going east through the map's centre, one minute apart, climbing 10 m each, saved as
     *  tracks/<name>.ltt, opened by the track library's edit entry and zoomed in (the map's + button) to show it whole. */
    MapEditor openWalk(String name) throws Exception {
        return openWalk(name, 10);
    }

    /** The same walk of that many points (more run past the screen's right edge). */
    MapEditor openWalk(String name, int points) throws Exception {
        GeoPoint c = GameEngine.getNetworkManager().getCenter().clone();
        c.convertTo((byte) 1);
        Track track = new Track();
        for (int i = 0; i < points; i++) track.push(1700000000 + i * 60, 100 + i * 10, new GeoPoint(c.x - 4500 + i * 1000, c.y, (byte) 1));
        return open(name, track);
    }

    /** The track saved as tracks/<name>.ltt, opened by the track library's edit entry, the map zoomed to level 12 (+ and - buttons). */
    MapEditor open(String name, Track track) throws Exception {
        GpsFile file = new GpsFile();
        file.addTrack(track);
        assertTrue(GameEngine.getAudioManager().saveTrack(name, file.toBinary()));
        MapEditor editor = TrackTestBase.editTrack(app, name);
        for (int z = GameEngine.getNetworkManager().getZoomLevel(); z < 12; z++) app.tap(459, 677);
        for (int z = GameEngine.getNetworkManager().getZoomLevel(); z > 12; z--) app.tap(459, 710); // an earlier test's zoom
        app.run(500);
        return editor;
    }

    void editorMenusOn() throws Exception {
        TrackTestBase.editorMenusOn(app);
    }

    void event(MapEditor editor, int id) throws Exception {
        editor.onEvent(new NamedItem(id));
        app.run(200);
    }

}
