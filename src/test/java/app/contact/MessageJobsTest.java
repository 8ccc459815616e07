package app.contact;

import static org.junit.Assert.*;

import app.GameEngine;
import app.recents.RecentsFragment;
import app.chat.SocialJobsTest;
import app.chat2.Message;
import app.chat2.MessagePoller;
import app.chat2.MessageStore;
import app.gps.DeviceHost;
import app.json.JsonItem;
import app.presence.UserTracker;
import app.util.KeyMapConfig;
import app.util.RetryTimeout;
import ui.dialog.OptionList;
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

/** Job C9: private messages (poll, the message icon, reply, clear) and server broadcasts, by taps from the start. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class MessageJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    static int size(Vector v) { return v == null ? 0 : v.size(); }

    /** A second after the login its follow-up builds the recents list, which opens the last recent chat: a message
     *  that came before would be read at once, so the friend writes after it. */
    static void awaitRecents(AppHarness app) throws Exception {
        assertTrue(app.runUntil(() -> { try { return SocialJobsTest.field(null, RecentsFragment.class, "instance") != null; } catch (Exception e) { return false; } }, 20000));
    }

    /** The message icon top left opens the recents (868); the friend, picked in their list, opens the chat. */
    static void openChat(AppHarness app) throws Exception {
        app.tap(GameEngine.lineHeight + 8, 8);
        // the tap builds the input dialog: getInputDialog asked from here could build a second one on this thread
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.ui3.AlertDialog2, 5000));
        app.run(1000);
        app.tap(240, 86);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 5000));
        DeviceHost.row(app, (OptionList) GameEngine.getMainTemplate(), 0);
    }

    /** The contact's row in the recents' list: -1 without one, 1 marked unread, 0 read. */
    static int row(int contact) {
        try {
            app.ui3.ChoiceBox list = (app.ui3.ChoiceBox) SocialJobsTest.field(RecentsFragment.getInstance(), RecentsFragment.class, "list");
            for (int i = 0; i < list.getItemCount(); i++) {
                app.session.SessionEntry entry = (app.session.SessionEntry) list.getValueAt(i);
                if (entry.rank == 0 && entry.level == contact) {
                    Object item = ((Vector<?>) SocialJobsTest.field(list, app.ui3.ChoiceBox.class, "items")).get(i);
                    return (Boolean) SocialJobsTest.field(item, item.getClass(), "selected") ? 1 : 0;
                }
            }
            return -1;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test public void c9_pollReplyAndClearPrivateChat() throws Exception {
        app = new AppHarness().withServer();
        int me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        int scout = ServerState.register(app.server, "scout", "pw");
        ServerState.befriend(app.server, me, friend);
        ServerState.befriend(app.server, me, scout);
        SocialJobsTest.logIn(app, "walker");
        assertTrue(app.runUntil(() -> GameEngine.getProfile().findContact(friend) != null, 60000)); // the login's contact list has the friend
        awaitRecents(app);
        // the friend's text arrives through MessagePoller (message.getMsg): the message icon shows top left
        ServerState.push(app.server, me, "text", friend, new JsonItem(10, null, "meet at the hut"));
        assertTrue(app.runUntil(() -> size(MessageStore.getInstance().getMessages(friend)) == 1 && GameEngine.getDeviceInfo().hasActive(), 60000));
        assertEquals("meet at the hut", ((Message) MessageStore.getInstance().getMessages(friend).get(0)).getPlainText());
        // a tap on the icon opens the recents (868)
        // then the friend's chat, picked in their list: the reply goes out (message.sendMsg)
        openChat(app);
        java.util.concurrent.Callable<Object> shown = () -> SocialJobsTest.field(RecentsFragment.getInstance(), RecentsFragment.class, "detail");
        assertTrue(app.runUntil(() -> { try { return shown.call() instanceof ChatForm; } catch (Exception e) { return false; } }, 5000));
        ChatForm chat = (ChatForm) shown.call();
        assertEquals(friend, chat.peerId);
        assertEquals(1, new app.store.RecordFile("message_" + friend).readAll(Message.class).size()); // marked read in place, not stored twice
        app.util.IntRect input = chat.inputField.bounds;
        SocialJobsTest.type(app, 240, input.y + input.height / 2, "on my way"); // sent on the editor's Done
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + friend)).contains("on my way"), 60000));
        assertEquals(2, size(MessageStore.getInstance().getMessages(friend)));
        // two more of mine, then the friend's next: its record id in the friend's store is my third's in mine;
        // deleting it (its row, 7) takes it away, not mine
        SocialJobsTest.type(app, 240, input.y + input.height / 2, "at the bridge");
        SocialJobsTest.type(app, 240, input.y + input.height / 2, "nearly there");
        ServerState.push(app.server, me, "text", friend, new JsonItem(10, null, "where are you"));
        assertTrue(app.runUntil(() -> chat.getVisibleNodeCount() == 5, 60000));
        app.run(1000);
        app.ui2.TreeNode row = chat.getVisibleNode(4);
        app.tap(240, row.bounds.y + row.bounds.height / 2);
        SocialJobsTest.tapMenu(app, GameEngine.getLocalizedString(7));
        assertTrue(app.runUntil(() -> chat.getVisibleNodeCount() == 4, 5000));
        assertEquals("nearly there", ((Message) chat.getVisibleNode(3).userData).body);
        assertEquals("nearly there", ((Message) MessageStore.getInstance().getMessages(friend).lastElement()).body);
        // my own last one, deleted by its row and 7, leaves the chat and its list
        row = chat.getVisibleNode(3);
        app.tap(240, row.bounds.y + row.bounds.height / 2);
        SocialJobsTest.tapMenu(app, GameEngine.getLocalizedString(7));
        assertTrue(app.runUntil(() -> chat.getVisibleNodeCount() == 3, 5000));
        assertEquals("at the bridge", ((Message) MessageStore.getInstance().getMessages(friend).lastElement()).body);
        // a cache miss, as after a restart, reads the chat's two files: mine are there, less the deleted one
        java.util.Map<Object, Object> cache = (java.util.Map<Object, Object>) SocialJobsTest.field(MessageStore.getInstance(), MessageStore.class, "messageCache");
        Object held = cache.remove(friend);
        assertEquals(3, size(MessageStore.getInstance().getMessages(friend)));
        assertEquals("at the bridge", ((Message) MessageStore.getInstance().getMessages(friend).lastElement()).body);
        cache.put(friend, held);
        // back leaves the recents, which are kept and still follow the chats: the friend's next message marks his row,
        // a first one from the other friend adds his; the icon opens them again, the friend's chat reads his row
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 5000));
        assertEquals(0, row(friend));
        ServerState.push(app.server, me, "text", friend, new JsonItem(10, null, "see you"));
        ServerState.push(app.server, me, "text", scout, new JsonItem(10, null, "hello"));
        assertTrue(app.runUntil(() -> row(friend) == 1 && row(scout) == 1, 60000));
        openChat(app);
        assertTrue(app.runUntil(() -> row(friend) == 0, 5000));
    }
}
