package app.track;

import static org.junit.Assert.*;

import app.GameEngine;
import app.editor.GpsFile;
import app.json.JsonItem;
import app.util.ApiService;
import com.seltevan.android.AppHarness;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** T7 online track search, from the start, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class TrackSearchJobsTest {
    AppHarness app;

    @After
    public void end() {
        if (app != null) app.stop();
    }

    void startLoggedIn() throws Exception {
        app = new AppHarness().withServer();
        ServerState.register(app.server, "walker", "secret");
        app.setting("", "1").setting("account_id", "walker").setting("account_pass", "secret").setting("autoLogin", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 30000));
    }

    /** T7: a keyword search in the online tab lists the user's uploaded track. */
    @Test
    public void t7OnlineTrackSearch() throws Exception {
        startLoggedIn();
        GpsFile f = new GpsFile();
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = 0; i < 8; i++) gpx.append("<trkpt lat=\"30.").append(i).append("\" lon=\"120.").append(i).append("\"><ele>").append(i).append("</ele></trkpt>");
        f.readGpx(new ByteArrayInputStream(gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8)));
        GameEngine.getAudioManager().saveTrack("ridgewalk", f.toBinary());
        GameEngine.getAudioManager().enqueueUpload("ridgewalk", 2, false);
        assertTrue(app.runUntil(() -> ServerState.table(app.server, "tracks").size2() == 1, 10000));
        TrackSearchScreen screen = TrackSearchScreen.getSearchScreen();
        GameEngine.registerScene(screen);
        screen.showOnlineResults(); // the source menu's online item
        screen.searchBox.onTextEntered("ridge"); // typed into the search box
        screen.applySearch(true); // and sent
        TrackListPanel results = screen.onlineSource.results;
        assertTrue(app.runUntil(() -> results.getNodeCount() == 1, 10000));
    }
}
