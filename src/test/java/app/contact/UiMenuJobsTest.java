package app.contact;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat.SocialJobsTest;
import app.chat2.MessageStore;
import app.json.JsonItem;
import server.ServerState;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** U1 menus where a list opens one at the tapped row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UiMenuJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** U1: a chat's message menu opens at the tapped message, each time at the new one. */
    @Test
    public void u1MenuOpensWhereTapped() throws Exception {
        app = new AppHarness().withServer();
        int me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.befriend(app.server, me, friend);
        SocialJobsTest.logIn(app, "walker");
        assertTrue(app.runUntil(() -> GameEngine.getProfile().findContact(friend) != null, 60000));
        MessageJobsTest.awaitRecents(app);
        for (int i = 0; i < 12; i++) ServerState.push(app.server, me, "text", friend, new JsonItem(10, null, "message " + i));
        assertTrue(app.runUntil(() -> MessageStore.getInstance().getMessages(friend) != null && MessageStore.getInstance().getMessages(friend).size() == 12, 60000));
        // the chat: the message icon, then the friend in the recents' list
        MessageJobsTest.openChat(app);
        app.run(1500);
        app.tap(240, 600); // a message low on the screen: its menu (103 clear, 7 delete, 102) opens beside it
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        app.tap(240, 190); // a message at the top: the menu opens at the top now, not where it was
        app.run(1000);
        app.tap(170, 140); // its first entry (103)
        assertTrue(app.runUntil(() -> MessageStore.getInstance().getMessages(friend) == null || MessageStore.getInstance().getMessages(friend).isEmpty(), 60000));
    }
}
