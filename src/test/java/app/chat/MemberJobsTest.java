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

/** Job C5: an event's members: list, online state, edit, call, private chat, remove; by taps from the start. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class MemberJobsTest {
    AppHarness app;
    int me;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c5_membersListCallChatEditRemove() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        // The profile phone differs from the one typed in the edit below, so the call step shows
        // which number the dialed link uses.
        ServerState.find(app.server, "users", "id", friend).putString("phone_num", "13900000000"); // the friend's own profile
        int g = SocialJobsTest.eventWithFriend(app, me, "Ridge walk", friend);
        ServerState.seen(app.server, friend);
        logIn(app, "walker");
        FriendListPage list = SocialJobsTest.members(app, openEvent(app, "Ridge walk"));
        // edit the member's name and phone (202)
        SocialJobsTest.memberCommand(app, list, friend, 202);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GroupMemberEditForm, 5000));
        type(app, 260, 79, "Climber Li");
        type(app, 260, 127, "13800000000");
        app.tap(240, 183); // 262
        // The edit is confirmed on the server's members table, not on screen, polling for up to 60
        // seconds.
        assertTrue(app.runUntil(() -> "13800000000".equals(ServerState.find(app.server, "members", "user_id", friend).getStringByKey("phone_num")), 60000));
        // call (116): a tel: link to the phone the member list was loaded with
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        SocialJobsTest.memberCommand(app, list, friend, 116);
        android.content.Intent[] call = {null};
        // The one-element array lets the lambda keep the intent it pops, so it can be checked
        // after the wait.
        assertTrue(app.runUntil(() -> (call[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000));
        assertEquals("tel:13900000000", String.valueOf(call[0].getData()));
        // private chat (114)
        SocialJobsTest.memberCommand(app, list, friend, 114);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.contact.ChatForm, 5000));
        // Back closes the private chat so that the dialog comes to the front again for the remove
        // command.
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        // remove (203)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        SocialJobsTest.memberCommand(app, list, friend, 203);
        // Removal is confirmed once the members table no longer has a row for the friend.
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "members", "user_id", friend) == null, 60000));
        // T11: back from the members tab, a row picked, leaves the dialog as the chat tab's back does
        app.tap(200, list.getVisibleNode(0).bounds.getCenterY());
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> !GameEngine.uiManager.getInputDialog().isShown(), 5000));
    }

}
