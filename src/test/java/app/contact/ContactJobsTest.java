package app.contact;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat.SocialJobsTest;
import app.chat2.MessageStore;
import app.json.JsonItem;
import app.presence.UserTracker;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Job C10: contacts (add request, edit, face picker) and friends' online state, by taps from the start. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class ContactJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** The list's command strip (its "..." opens it), then its entry with that id. */
    void command(int id) throws Exception {
        app.tap(260, 739);
        app.run(1000);
        SocialJobsTest.tapMenu(app, GameEngine.getLocalizedString(id));
    }

    @Test public void c10_addRequestEditAndOnlineState() throws Exception {
        java.io.File phone = java.nio.file.Files.createTempDirectory("phone").toFile();
        app = new AppHarness().withServer().keep(phone);
        int me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        int other = ServerState.register(app.server, "hiker", "pw");
        ServerState.befriend(app.server, me, friend);
        ServerState.seen(app.server, friend);
        SocialJobsTest.logIn(app, "walker");
        // online state of friends: fetched after the login
        assertTrue(app.runUntil(() -> UserTracker.getInstance().containsUser(friend), 60000));
        assertTrue(app.runUntil(() -> GameEngine.getProfile().findContact(friend) != null, 60000));
        MessageJobsTest.awaitRecents(app);
        // a new user's add request (43), accepted with 115: he is a contact once the reply is stored, the list not opened
        int ranger = ServerState.register(app.server, "ranger", "pw");
        ServerState.call(app.server, ranger, "rs", "user.contactAddRequest", "friend_id", "walker", "verify_msg", "hi");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ProgressDialog, 60000));
        app.run(1000);
        app.tap(342, 432);
        assertTrue(app.runUntil(() -> GameEngine.getProfile().findContact(ranger) != null, 10000));
        // the friend's message, its chat (the message icon, the recents' list), its menu's 102: a form whose 853 opens the contacts
        ServerState.push(app.server, me, "text", friend, new JsonItem(10, null, "meet at the hut"));
        assertTrue(app.runUntil(() -> MessageStore.getInstance().getMessages(friend) != null && GameEngine.getDeviceInfo().hasActive(), 60000));
        MessageJobsTest.openChat(app);
        app.run(1500);
        app.tap(240, 190); // the message: its menu
        SocialJobsTest.tapMenu(app, GameEngine.getLocalizedString(102));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.chat2.ChatScreen, 5000));
        app.run(1000);
        app.tap(132, 776); // the form's 853 button
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ContactListPage, 5000));
        app.run(1000);
        // 109: an add request to another user (SendForm, 115)
        command(109);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SendForm, 5000));
        SocialJobsTest.type(app, 260, 78, "hiker");
        app.tap(240, 232);
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "friendreq", "to", other) != null, 60000));
        // 21 on the friend's row: its new name, then EditForm's 115 saves it on the server
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ContactListPage, 5000)); // the form closed with 1020
        app.run(1000);
        app.tap(80, 104);
        command(21);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ConfirmDialog, 5000));
        SocialJobsTest.type(app, 240, 85, "Climber Li");
        app.tap(262, 145);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof EditForm, 5000));
        SocialJobsTest.type(app, 260, 78, "Climber Li");
        app.tap(240, 232);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "contacts")).contains("Climber Li"), 60000));
        // 123 on the friend's row: the face picker
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ContactListPage, 5000));
        app.run(1000);
        app.tap(80, 104);
        command(123);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GridMenu, 5000));
        app.run(500);
        app.tap(82, 77); // the second face (1), picked as it is pressed: the grid closes and sends it
        assertTrue(app.runUntil(() -> "1".equals(ServerState.find(app.server, "users", "id", me).getStringByKey("face")), 60000));
        // forward (C9): the friend's row, the list's 853 hands it to the form, which shows again; its 177 sends the text
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ContactListPage, 5000));
        app.run(1000);
        app.tap(80, 104);
        command(853);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.chat2.ChatScreen, 5000));
        app.run(1000);
        app.tap(44, 776); // 177
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + friend)).contains("meet at the hut"), 60000));
        // the next start on the kept storage, with the server gone: the friend's contact (kept with no group) is read back
        String name = GameEngine.getProfile().findContact(friend).name;
        app.stop();
        ContactStore.instance = null; // a new process reads the store again
        app = new AppHarness().keep(phone).start();
        assertTrue(app.runUntil(() -> GameEngine.getProfile().findContact(friend) != null, 10000));
        assertEquals(name, GameEngine.getProfile().findContact(friend).name);
    }
}
