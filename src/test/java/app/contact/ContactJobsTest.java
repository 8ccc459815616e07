package app.contact;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat.SocialJobsTest;
import app.chat2.Message;
import app.chat2.MessagePoller;
import app.chat2.MessageStore;
import app.json.JsonItem;
import app.presence.UserTracker;
import app.util.KeyMapConfig;
import app.util.RetryTimeout;
import ui.dialog.ProgressDialog;
import com.seltevan.android.AppHarness;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Jobs C9 (private messages) and C10 (contacts, face picker, friends' online state). */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class ContactJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    static int size(Vector v) { return v == null ? 0 : v.size(); }

    /** The poller waits longer after each empty poll (up to 30 min): a message pushed now is fetched at the next 2 s tick. */
    static void pollSoon() throws Exception {
        java.lang.reflect.Field f = MessagePoller.class.getDeclaredField("backoff");
        f.setAccessible(true);
        ((RetryTimeout) f.get(MessagePoller.getInstance())).resetTimeout();
    }

    @Test public void c9_pollReplyAndClearPrivateChat() throws Exception {
        app = new AppHarness().withServer();
        int me = SocialJobsTest.logIn(app, "walker");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.befriend(app.server, me, friend);
        // the friend's text arrives through MessagePoller (message.getMsg)
        ServerState.push(app.server, me, "text", friend, new JsonItem(10, null, "meet at the hut"));
        pollSoon();
        assertTrue(app.runUntil(() -> size(MessageStore.getInstance().getMessages(friend)) == 1, 60000));
        assertEquals("meet at the hut", ((Message) MessageStore.getInstance().getMessages(friend).get(0)).getPlainText());
        // the chat page (as RecentsFragment opens it) sends the reply: message.sendMsg into the friend's queue
        ChatForm chat = new ChatForm(friend);
        GameEngine.registerScene(chat);
        chat.sendText("on my way");
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + friend)).contains("on my way"), 60000));
        assertEquals(2, size(MessageStore.getInstance().getMessages(friend)));
        chat.onEvent(chat.clearButton);
        assertEquals(0, size(MessageStore.getInstance().getMessages(friend)));
        // a server broadcast (sender 10000) with a link: shown in a dialog, its OK opens the link
        JsonItem body = JsonItem.createArray();
        body.putString("action", "message");
        body.putString("message", "maintenance tonight");
        body.putString("url", "http://127.0.0.1/notice");
        body.putLong("elapse", 30);
        ServerState.push(app.server, me, "cmd", 10000, body);
        pollSoon();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        SocialJobsTest.tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        android.content.Intent view = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(view.getData()).startsWith("http://127.0.0.1/notice?"));
    }

    @Test public void c10_addRequestEditAndOnlineState() throws Exception {
        app = new AppHarness().withServer();
        int me = SocialJobsTest.logIn(app, "walker");
        int friend = ServerState.register(app.server, "climber", "pw");
        ContactListPage page = new ContactListPage(null);
        GameEngine.registerScene(page);
        page.onEvent(page.addButton);
        SendForm form = (SendForm) GameEngine.getMainTemplate();
        form.nameField.applyText("climber");
        form.onEvent(form.submitButton);
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "friendreq", "to", friend) != null, 60000));
        // accepted: the contact list loads it; an edit renames it on the server
        ServerState.befriend(app.server, me, friend);
        for (int k = 0; k < 12 && GameEngine.getProfile().findContact(friend) == null; k++) {
            GameEngine.getProfile().refresh(); // dropped while the same request is still in flight
            app.runUntil(() -> GameEngine.getProfile().findContact(friend) != null, 5000);
        }
        assertNotNull(GameEngine.getProfile().findContact(friend));
        EditForm edit = new EditForm(page, friend, "climber", "", "");
        GameEngine.registerScene(edit);
        edit.nameField.applyText("Climber Li");
        edit.onEvent(edit.saveButton);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "contacts")).contains("Climber Li"), 60000));
        // the face picker (menu "face" on the selected contact): right arrow, then Enter, sends user.changeFace
        assertTrue(app.runUntil(() -> page.getVisibleNodeCount() > 0 && page.getVisibleNode(page.getVisibleNodeCount() - 1).userData instanceof app.ui3.AbstractTreePanel.TreeItem, 60000));
        page.setSelectedIndex(page.getVisibleNodeCount() - 1);
        page.onEvent(page.faceButton);
        GridMenu faces = (GridMenu) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> faces.columns > 1, 60000));
        faces.isEnabledIndex(KeyMapConfig.RIGHT_KEY_CODE);
        faces.isEnabledIndex(KeyMapConfig.ENTER_KEY_CODE);
        assertTrue(app.runUntil(() -> "1".equals(ServerState.find(app.server, "users", "id", me).getStringByKey("face")), 60000));
        // online state of friends
        ServerState.seen(app.server, friend);
        UserTracker.getInstance().fetchAllUsers();
        assertTrue(app.runUntil(() -> UserTracker.getInstance().containsUser(friend), 60000));
    }
}
