package app.contact;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat2.Message;
import app.chat2.MessageStore;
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
        app = new AppHarness().setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 60000));
        for (int i = 0; i < 12; i++) MessageStore.getInstance().add(new Message(1700000000 + i, 77, "walker", "message " + i, "text", false));
        ChatForm chat = new ChatForm(77);
        GameEngine.registerScene(chat);
        assertTrue(app.runUntil(() -> chat.getNodeAt(11).bounds.height > 0, 60000)); // its rows are laid out
        app.tap(240, 600); // a message low on the screen: its menu (103 clear, 7 delete) opens beside it
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        app.tap(240, 40); // the top message: the menu opens at the top now, not where it was
        app.tap(170, 27); // its first entry
        assertTrue(app.runUntil(() -> MessageStore.getInstance().getMessages(77) == null || MessageStore.getInstance().getMessages(77).isEmpty(), 60000));
    }
}
