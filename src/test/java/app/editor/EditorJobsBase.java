package app.editor;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.GameEngine;
import app.GeoPoint;
import app.map4.Track;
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

    /** Ten points 1 km apart going east, one minute apart, climbing 10 m each, saved as tracks/<name>.ltt and opened. */
    MapEditor openWalk(String name) throws Exception {
        Track track = new Track();
        for (int i = 0; i < 10; i++) track.push(1700000000 + i * 60, 100 + i * 10, new GeoPoint(11600000 + i * 1000, 3990000, (byte) 1));
        GpsFile file = new GpsFile();
        file.addTrack(track);
        assertTrue(GameEngine.getAudioManager().saveTrack(name, file.toBinary()));
        MapEditor editor = GameEngine.getAudioManager().openTrack(name);
        app.run(300);
        return editor;
    }

    void event(MapEditor editor, int id) throws Exception {
        editor.onEvent(new NamedItem(id));
        app.run(200);
    }

}
