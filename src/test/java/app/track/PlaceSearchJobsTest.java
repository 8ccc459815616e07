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

/** T8 place search through the server (its own class: a login outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PlaceSearchJobsTest {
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

    /** T8: a place search through the server lists the shared place that matches. */
    @Test
    public void t8PlaceSearch() throws Exception {
        startLoggedIn();
        JsonItem place = JsonItem.createArray();
        place.putString("name", "Stone Bridge");
        place.putLong("is_share", 1);
        place.putLong("lon", 12010000);
        place.putLong("lat", 3010000);
        synchronized (app.server) {
            ServerState.table(app.server, "anchors").addItem(place);
        }
        TrackSearchScreen screen = TrackSearchScreen.getSearchScreen();
        GameEngine.registerScene(screen);
        screen.showSampleStats(); // the place search tab
        SearchResultsForm form = (SearchResultsForm) screen.currentSource;
        form.setEnabledState(true); // the server source
        form.search("Bridge", "");
        assertTrue(app.runUntil(() -> form.view.getNodeCount() == 1, 10000));
    }
}
