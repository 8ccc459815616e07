package app.track3;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import app.GameEngine;
import app.editor.GpsFile;
import app.footprint.TrackBrowser;
import app.json.JsonItem;
import app.storage.StorageService;
import app.ui2.TreeNode;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** T5, cloud track sync (its own class: a login outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class CloudJobsTest extends TrackTestBase {
    /** Taps the cloud icon at the right end of the track's row (the first tap on a row selects it). */
    void cloud(TrackBrowser screen, String name) throws Exception {
        assertTrue(app.runUntil(() -> row(screen, name) != null, 10000));
        TreeNode r = row(screen, name);
        if (screen.getSelectedNode() != r) app.tap(r.bounds.x + r.bounds.width / 3, r.bounds.getCenterY());
        app.tap(r.bounds.x + r.bounds.width - 24, r.bounds.getCenterY());
    }

    /** T5: upload, list, rename, share, delete, download and delete on the server, from the library's rows. */
    @Test
    public void t5CloudSync() throws Exception {
        startLoggedIn();
        StorageService lib = GameEngine.getAudioManager();
        String name = importGpx("cloud", GPX);
        TrackBrowser screen = library(app);
        cloud(screen, name); // a local track's cloud icon uploads it
        assertTrue(app.runUntil(() -> serverTrack() != null, 10000));
        app.key(KeyEvent.KEYCODE_BACK); // off the upload list, the library's reload (898) lists the server's tracks
        libraryMenu(app);
        tapText(app, 898);
        assertTrue(app.runUntil(() -> lib.getCacheInfo(name) != null, 10000));
        int id = (int) lib.getCacheInfo(name).serverId;
        rowMenu(app, screen, name, "renameButton");
        typeAndConfirm(app, "hill");
        assertTrue(app.runUntil(() -> "hill".equals(serverTrack().getStringByKey("track_name")), 10000));
        assertEquals(1, serverTrack().getIntByKey("is_shared")); // uploaded from the row as shared
        cloud(screen, "hill"); // its cloud menu: unshare (883), then share (882)
        tapText(app, 883);
        assertTrue(app.runUntil(() -> serverTrack().getIntByKey("is_shared") == 0, 10000));
        cloud(screen, "hill");
        tapText(app, 882);
        assertTrue(app.runUntil(() -> serverTrack().getIntByKey("is_shared") == 1, 10000));
        rowMenu(app, screen, "hill", "deleteButton"); // the local file, once confirmed (115)
        app.tap(342, 417);
        assertTrue(app.runUntil(() -> !lib.hasTrackFile("hill"), 10000));
        JsonItem gone = serverTrack(); // gone from the server meanwhile, a download fails; a file of that name
        synchronized (app.server) { ServerState.table(app.server, "tracks").removeItem(gone); } // then deletes as usual
        cloud(screen, "hill");
        tapText(app, 885);
        app.run(2000);
        importGpx("hill", GPX);
        rowMenu(app, screen, "hill", "deleteButton");
        app.tap(342, 417);
        assertTrue(app.runUntil(() -> !lib.hasTrackFile("hill"), 10000));
        synchronized (app.server) { ServerState.table(app.server, "tracks").addItem(gone); }
        cloud(screen, "hill"); // the server's copy: download
        tapText(app, 885);
        assertTrue(app.runUntil(() -> lib.hasTrackFile("hill"), 10000));
        assertEquals(3, points(new GpsFile("tracks/hill.ltt")));
        cloud(screen, "hill"); // delete on the server, once confirmed (115)
        tapText(app, 881);
        app.tap(342, 417);
        assertTrue(app.runUntil(() -> serverTrack() == null, 10000));
    }
}
