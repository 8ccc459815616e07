package app.chat;

import static org.junit.Assert.*;
import static app.chat.SocialJobsTest.*;

import app.GameEngine;
import app.layers.LoginPage;
import app.layers.SettingsScreen2;
import app.ui2.TreeNode;
import app.ui2.ItemListView;
import app.recents.RecentsFragment;
import app.GeoPoint;
import app.chat2.Message;
import app.editor.GpsFile;
import app.json.JsonItem;
import ui.dialog.ProgressDialog;
import app.login.LoginHandler;
import app.presence.UserTracker;
import app.util.ApiService;
import app.util.DateUtil;
import com.seltevan.android.AppHarness;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Job C2: search events, join one by id with a note, answer a join request; by taps from the start. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class EventSearchJobsTest {
    AppHarness app;
    int me;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c2_searchJoinWithNoteAndAnswer() throws Exception {
        app = new AppHarness().withServer();
        int leader = ServerState.register(app.server, "leader", "pw");
        int event = ServerState.call(app.server, leader, "rs", "event.eventCreate", "name", "Ridge walk", "catalog", "hike",
                "max_members", 10).findItem("data").getIntByKey("id");
        me = ServerState.register(app.server, "walker", "secret");
        int mine = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Lake loop", "max_members", 10).findItem("data").getIntByKey("id");
        logIn(app, "walker");
        openEvents(app);
        app.tap(450, 40); // the list's menu: 1104, the search
        tapMenu(app, GameEngine.getLocalizedString(1104));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SearchPage, 5000));
        SearchPage search = (SearchPage) GameEngine.getMainTemplate();
        type(app, 240, 79, "Ridge");
        app.tap(457, 82); // its search icon
        assertTrue(app.runUntil(() -> search.resultList.getNodeCount() > 0, 60000));
        app.tap(240, 160); // the event, then the list's command button: its left half is 1108
        app.tap(190, 738);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof JoinGroupForm, 5000));
        type(app, 260, 176, "walker from the club"); // the note (108), then 1097
        app.tap(240, 231);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + leader)).contains("walker from the club"), 60000));
        // the leader agrees: the reply reaches the app, which reloads its events
        ServerState.call(app.server, leader, "rs", "event.eventJoinReply", "event_id", event, "user_id", me, "agree", 1);
        assertTrue(app.runUntil(() -> GameEngine.getSessionManager().findEntry(event) != null, 60000));
        // someone asks to join an event of mine: answered yes in the dialog that the request opens
        int other = ServerState.register(app.server, "climber", "pw");
        ServerState.call(app.server, other, "rs", "event.eventJoinRequest", "event_id", mine, "verify_msg", "hi");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "members", "user_id", other) != null, 60000));
    }

}
