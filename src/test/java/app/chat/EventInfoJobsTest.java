/*
 * Drives one event's information pages by taps as its creator, checking each action against the
 * test server's tables. A bulletin post is checked on the server and on the page. A friend, made a
 * contact beforehand, is invited from the members tab. The invitation file is shared and its KML
 * is read back from the image cache. A PNG placed in the cache's tracks folder is picked as the
 * logo and compared byte for byte with the stored copy. Quitting ends with the event's record
 * removed. Each step waits for the screen the previous one opens, so the order matters.
 */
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

/** Job C6: an event's bulletin, logo, invitation of contacts, shared invitation file, quit; by taps from the start. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class EventInfoJobsTest {
    AppHarness app;
    int me;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c6_bulletinInviteShareLogoQuit() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        // Without this friendship the contact picker opened later would have no one to list.
        ServerState.befriend(app.server, me, friend);
        // The event is created on the server as "walker", so the app's user is its creator, which
        // is what makes quitting disband it.
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Ridge walk", "max_members", 10).findItem("data").getIntByKey("id");
        logIn(app, "walker");
        openEvent(app, "Ridge walk");
        // bulletin: its block on the information page opens the post dialog (194), whose 115 posts it
        GroupInfoForm info = info(app);
        // The information page fills in from the server, so the block is waited for before it is
        // tapped.
        assertTrue(app.runUntil(() -> info.findBlock(GroupInfoForm.BLOCK_MEMBERS) != null, 60000));
        tapBlock(app, info, GroupInfoForm.BLOCK_MEMBERS);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ConfirmDialog, 5000));
        type(app, 240, 85, "Meet at 7 at the gate");
        app.tap(262, 145);
        assertTrue(app.runUntil(() -> "Meet at 7 at the gate".equals(ServerState.find(app.server, "events", "id", g).getStringByKey("bulletin")), 60000));
        // The server record and the page's own field are both checked, so a post that is saved but
        // not shown again still fails.
        assertTrue(app.runUntil(() -> "Meet at 7 at the gate".equals(info.bulletin), 60000)); // shown again on the page
        // invite a contact: the members tab's 199 lists the contacts who are not members; the chosen one, then 115
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        // The event's page is read from RecentsFragment's "detail" field through the shared field
        // helper, to reach its tabs.
        EventMenuPage page = (EventMenuPage) field(RecentsFragment.getInstance(), RecentsFragment.class, "detail");
        app.tap(181, 126);
        FriendListPage list = ((GroupSearchForm) page.getTab(1).content).resultsList;
        // Only the creator is a member yet, so exactly one row is expected, and it must have a
        // height before memberCommand taps it.
        assertTrue(app.runUntil(() -> list.getNodeCount() == 1 && list.getVisibleNode(0).bounds.height > 0, 60000));
        memberCommand(app, list, me, 199);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackPickerForm, 5000));
        app.tap(100, 55);
        app.tap(240, 738);
        // The invite counts as sent once the server holds an invite row for the friend's user id.
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "invites", "user_id", friend) != null, 60000));
        // share the invitation file (the settings tab's 1462)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        app.tap(405, 126);
        app.tap(100, 421);
        // Robolectric's shadow records every started activity, so a non-null next one shows that
        // the share intent went out.
        org.robolectric.shadows.ShadowApplication shadow = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        assertTrue(app.runUntil(() -> shadow.getNextStartedActivity() != null, 60000));
        // The file name is joined from localized string 1103, the event name and a closing
        // bracket, so a change to either text moves the file.
        File kml = new File(GameEngine.getImageCacheDir() + GameEngine.getLocalizedString(1103) + "Ridge walk\u3011.kml");
        // The invitation must carry the JoinGroup tag directly followed by this event's id.
        assertTrue(new String(Files.readAllBytes(kml.toPath()), "UTF-8").contains("<JoinGroup>" + g));
        // logo: its block (923) opens the file browser in <cache>/tracks/, where the picked image is uploaded (event.eventLogoModify)
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The PNG bytes are kept so the server's stored copy can be compared with them exactly.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        File logo = new File(GameEngine.getImageCacheDir() + "tracks/logo.png");
        logo.getParentFile().mkdirs();
        Files.write(logo.toPath(), png.toByteArray());
        // The information form is taken again because the page has changed since the bulletin
        // step.
        GroupInfoForm again = info(app);
        tapBlock(app, again, GroupInfoForm.BLOCK_LOGO_EDIT);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.filebrowser.FileBrowserScreen, 5000));
        app.tap(100, 202);
        app.tap(240, 738);
        // String.valueOf turns a still-missing logo into "null", so startsWith can run before the
        // upload lands.
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.find(app.server, "events", "id", g).getStringByKey("logo")).startsWith("event_logo_"), 60000));
        // The stored file's name is the logo key the server has just recorded.
        File stored = new File(ServerState.dir(app.server), "storage/" + ServerState.find(app.server, "events", "id", g).getStringByKey("logo"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(stored.toPath()));
        // quit (210), confirmed: the creator's leaving disbands the event
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == again, 5000));
        tapBlock(app, again, GroupInfoForm.BLOCK_QUIT);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        // The event counts as disbanded only when its record is gone from the server.
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "events", "id", g) == null, 60000));
    }
}
