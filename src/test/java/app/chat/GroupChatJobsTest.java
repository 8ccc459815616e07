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

/** Job C3: group text chat with position markers; by taps from the start. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class GroupChatJobsTest {
    AppHarness app;
    int me;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c3_groupChatWithPositionMarkers() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        int g = SocialJobsTest.eventWithFriend(app, me, "Ridge walk", friend);
        logIn(app, "walker");
        EventMenuPage page = openEvent(app, "Ridge walk"); // its chat tab (180) is open
        EventChatWindow window = (EventChatWindow) page.getTab(0).content;
        app.util.IntRect input = window.inputField.bounds;
        type(app, 256, input.y + input.height / 2, "at the pass"); // sent on the editor's Done
        app.tap(452, input.y + input.height / 2); // send with nothing typed: the map's position
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + friend)).contains("at the pass"), 60000));
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + friend)).contains("$POSITION$"), 60000));
        // the friend's position arrives through MessagePoller (event.notify.message) and shows in the chat
        JsonItem note = JsonItem.createArray();
        note.putLong("event_id", g);
        note.putLong("user_id", friend);
        note.putString("nick_name", "climber");
        note.putLong("send_time", System.currentTimeMillis() / 1000);
        note.putString("type", "text");
        note.putString("content", GameEngine.getLocalizedString(1081) + (11630000L + (4010000L << 32)) + "$");
        ServerState.command(app.server, me, "event.notify.message", note);
        EventChatPanel chat = window.chatPanel;
        assertTrue(app.runUntil(() -> chat.getNodeCount() == 3 && chat.getVisibleNode(2).bounds.height > 0, 60000));
        // my position's row shows its text in my bubble (235774), as my text's row does
        TreeNode mine = chat.getVisibleNode(1);
        app.run(500);
        int bubble = 0;
        for (int y = mine.bounds.y; y < mine.bounds.y + mine.bounds.height; y++)
            for (int x = 0; x < AppHarness.WIDTH; x++) if ((app.screen.getPixel(x, y) & 0xFFFFFF) == 235774) bubble++;
        assertTrue("my position's row is drawn", bubble > 0);
        // its menu's 104 marks the position on the map under the sender's name
        TreeNode row = chat.getVisibleNode(2);
        app.tap(240, row.bounds.y + row.bounds.height / 2);
        tapMenu(app, GameEngine.getLocalizedString(104));
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 5000)); // the map comes to the front
        GeoPoint at = GameEngine.getNetworkManager().getSelection().clone();
        at.convertTo((byte) 1);
        assertEquals(11630000, at.x, 2);
        assertEquals(4010000, at.y, 2);
        // the event opens again from the events list (its row, then 1115): the recents dialog comes back over the map (S13)
        openEvent(app, "Ridge walk");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
    }

}
