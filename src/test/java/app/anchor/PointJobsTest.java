package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.filecache.ResourceCache;
import app.filecache.ResourceCallback;
import app.chat.GroupData;
import app.chat.SocialJobsTest;
import com.seltevan.android.AppHarness;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Job C14: a voice note at a long-pressed point, by taps from the start; the point helper the point tests share. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class PointJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    public static Anchor point(String name) {
        Anchor a = new Anchor();
        a.name = name;
        a.location = new GeoPoint(11630000, 4010000, (byte) 1);
        a.local = true;
        a.dirty = 1;
        return a;
    }

    @Test public void c14_voiceNoteAtALongPressedPoint() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.logIn(app, "walker");
        SocialJobsTest.microphone();
        // long press on the map, then the menu's voice note entry (723, the dialog's title): recording starts
        app.longPress(240, 400);
        SocialJobsTest.tapMenu(app, GameEngine.getLocalizedString(723));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof VoiceNoteDialog, 5000));
        app.run(1000);
        // the dialog's back button stops the clip, saves it and closes: one point with its clip goes to the server
        app.tap(24, 39);
        String name = GameEngine.getLocalizedString(1584);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "anchors")).contains(name), 60000));
        app.run(3000);
        assertEquals(1, ServerState.table(app.server, "anchors").size2());
        Anchor a = AnchorManager.getInstance().search(name).get(0);
        java.io.File clip = new java.io.File(ServerState.dir(app.server), "storage/" + a.voices);
        assertTrue(app.runUntil(() -> clip.length() > 0, 60000));
    }
}
