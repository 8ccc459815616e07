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

/** Job C10: contacts (add request, edit, face picker) and friends' online state, by taps from the start. */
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
