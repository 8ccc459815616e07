package app.chat;

import static org.junit.Assert.*;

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

/** Jobs C1-C3, C5, C6 (events and their groups) through the pages that the program opens. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class SocialJobsTest {
    AppHarness app;
    int me;

    @After public void end() { if (app != null) app.stop(); }

    /** Starts the program (its agreement accepted earlier) and logs in on the login page it offers, with an account registered on the server. */
    public static int logIn(AppHarness app, String account) throws Exception {
        app.setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 60000));
        JsonItem known = ServerState.find(app.server, "users", "account", account);
        int id = known != null ? known.getIntByKey("id") : ServerState.register(app.server, account, "secret");
        app.tap(34, 325); // agree to the terms (1696)
        type(app, 260, 190, account);
        type(app, 260, 239, "secret");
        app.tap(240, 380); // 470
        assertTrue("logged in", app.runUntil(() -> GameEngine.settings.loggedIn && GameEngine.displayView.isReady(), 60000));
        return id;
    }

    /** Taps a text field and types into the on-screen editor once it has opened there. */
    public static void type(AppHarness app, int x, int y, String text) throws Exception {
        app.tap(x, y);
        assertTrue(app.runUntil(() -> {
            android.widget.EditText e = editor(app.activity.getWindow().getDecorView());
            return e != null && Math.abs(e.getTop() - y) < 40;
        }, 3000));
        app.text(text);
    }

    /** The events list: "my" on the button strip, its settings (714 274), the settings' 1099 (the map panel's menu), there 1115. */
    public static MessageListScreen openEvents(AppHarness app) throws Exception {
        for (int k = 0; k < 5 && !GameEngine.displayView.isReady(); k++) app.key(android.view.KeyEvent.KEYCODE_BACK); // back to the map
        app.tap(289, 770);
        app.tap(289, 722);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SettingsScreen2, 5000));
        app.tap(240, 55);
        tapMenu(app, GameEngine.getLocalizedString(1115));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MessageListScreen, 5000));
        return (MessageListScreen) GameEngine.getMainTemplate();
    }

    /** Opens an event from the events list: its row, then the list's command (1115) below; its page shows in the recents. */
    public static EventMenuPage openEvent(AppHarness app, String name) throws Exception {
        MessageListScreen list = openEvents(app);
        TreeNode[] row = {null};
        assertTrue(app.runUntil(() -> {
            for (int i = 0; i < list.getVisibleNodeCount(); i++) {
                if (((GroupData) list.getVisibleNode(i).userData).groupName.equals(name)) row[0] = list.getVisibleNode(i);
            }
            return row[0] != null && row[0].bounds.height > 0;
        }, 60000));
        app.tap(240, row[0].bounds.y + row[0].bounds.height / 2);
        app.tap(240, 738);
        java.util.concurrent.Callable<Object> page = () -> field(RecentsFragment.getInstance(), RecentsFragment.class, "detail");
        assertTrue(app.runUntil(() -> { try { return page.call() instanceof EventMenuPage; } catch (Exception e) { return false; } }, 5000));
        return (EventMenuPage) page.call();
    }

    /** Taps the entry with that label in the menu open on the screen (a popup, or a strip a list opens along its edge). */
    public static void tapMenu(AppHarness app, String label) throws Exception {
        ItemListView[] open = {null};
        assertTrue(app.runUntil(() -> {
            Object focus = GameEngine.displayView.getFocusView();
            open[0] = focus instanceof ItemListView ? (ItemListView) focus : (ItemListView) GameEngine.displayView.getViewOfType(ItemListView.class);
            return open[0] != null && open[0].bounds.height > 0;
        }, 5000));
        ItemListView menu = open[0];
        int index = -1;
        for (int i = 0; i < menu.getRootItem().getItemCount(); i++) {
            if (label.equals(menu.getRootItem().getItem(i).getDisplayText())) index = i;
        }
        if (index >= 0 && menu.getViewMode() == 2) { // a strip: its entries are placed in their padding rectangles
            app.util.IntRect p = menu.getRootItem().getItem(index).padding;
            app.tap(menu.bounds.x + p.x + p.width / 2, menu.bounds.y + p.y + p.height / 2);
            return;
        }
        for (int y = menu.bounds.y + 6; y < menu.bounds.y + menu.bounds.height; y += 6) {
            for (int x = menu.bounds.x + 6; x < menu.bounds.x + menu.bounds.width; x += 6) {
                if (index >= 0 && menu.getItemIndexAt(x, y) == index && menu.getItemIndexAt(x + 12, y + 12) == index) {
                    app.tap(x + 6, y + 6);
                    return;
                }
            }
        }
        fail("no entry " + label);
    }

    /** Taps the middle of a page's block (TextBlockView) with that name. */
    static void tapBlock(AppHarness app, app.ui3.TextBlockView page, String name) throws Exception {
        app.util.IntRect area = (app.util.IntRect) field(page, app.ui3.ScrollPanel.class, "viewBounds");
        app.util.IntRect r = (app.util.IntRect) field(page.findBlock(name), app.ui3.TextBlockView.Block.class, "bounds");
        app.tap(area.x + r.x + r.width / 2, area.y + r.y + r.height / 2);
    }

    static android.widget.EditText editor(android.view.View v) {
        if (v instanceof android.widget.EditText && v.getVisibility() == android.view.View.VISIBLE) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int k = ((android.view.ViewGroup) v).getChildCount() - 1; k >= 0; k--) {
                android.widget.EditText e = editor(((android.view.ViewGroup) v).getChildAt(k));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Starts the program and does what its splash does before the login page (SplashScene, VersionChecker). */
    public static void open(AppHarness app) throws Exception {
        app.start();
        ApiService.loadServerHost();
        if (GameEngine.getImageCacheDir() == null) new app.map2.GpsPathScanner().scanForGpsMaps();
        GameEngine.displayView.showMenu();
    }

    /** The login page's call: LoginHandler.login with an account registered on the server first. */
    public static int login(AppHarness app, String account) throws Exception {
        int id = ServerState.register(app.server, account, "secret");
        new LoginHandler().login(account, "secret", 0, (i, code, text, target) -> { }, 0);
        assertTrue("logged in", app.runUntil(() -> GameEngine.settings.loggedIn, 60000));
        return id;
    }

    /** The phone's microphone: 8 kHz 16-bit mono sound, delivered as fast as it is spoken. */
    public static void microphone() {
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(Math.max(1, size / 16)); } catch (InterruptedException e) { return 0; }
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i * 37);
                return size;
            }
        });
    }

    /** An event of mine, created as the event form does (EventService.createGroup) and synced with its members. */
    public static GroupData newEvent(AppHarness app, String name) throws Exception {
        String today = DateUtil.formatWithPattern(System.currentTimeMillis(), "Y-m-d");
        GameEngine.getSessionManager().createGroup(name, GroupData.TYPE_ADMIN, "", "Beijing", today + " 00:00:00",
                today + " 00:00:00", today + " 23:59:59", 100, 11600000, 4000000, null);
        assertTrue(app.runUntil(() -> made(app, name) != null, 60000));
        GroupData g = made(app, name);
        java.util.function.BooleanSupplier synced = () -> {
            GroupData e = GameEngine.getSessionManager().findEntry(g.groupId);
            return e != null && e != g && e.members != null;
        };
        for (int k = 0; k < 3 && !synced.getAsBoolean(); k++) {
            GameEngine.getSessionManager().sync();
            app.runUntil(synced, 5000);
        }
        return GameEngine.getSessionManager().findEntry(g.groupId);
    }

    /** The event of that name that this test's server made (the cache may still hold an earlier test's events). */
    static GroupData made(AppHarness app, String name) {
        JsonItem e = ServerState.find(app.server, "events", "name", name);
        return e == null ? null : GameEngine.getSessionManager().findEntry(e.getIntByKey("id"));
    }

    void start() throws Exception {
        app = new AppHarness().withServer();
        me = logIn(app, "walker");
    }

    /** A one-segment track as the program saves it (.ltt), under <cache>/tracks/. */
    static String trackFile(String name) throws Exception {
        GpsFile g = new GpsFile();
        g.readGpx(new ByteArrayInputStream(("<gpx><trk><name>" + name + "</name><trkseg><trkpt lat=\"40.0\" lon=\"116.0\"/>"
                + "<trkpt lat=\"40.01\" lon=\"116.02\"/></trkseg></trk></gpx>").getBytes("UTF-8")));
        File f = new File(GameEngine.getImageCacheDir() + "tracks/" + name + ".ltt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), g.toBytes());
        return f.getPath();
    }

    /** Creates an event through the list screen's "new" form; returns it once the server's reply is cached. */
    GroupData createEvent(String name) throws Exception {
        MessageListScreen list = new MessageListScreen();
        GameEngine.registerScene(list);
        list.onEvent(list.newButton);
        EventFormWindow form = (EventFormWindow) GameEngine.getMainTemplate();
        form.nameField.applyText(name);
        form.typeChoice.setSelection(1);
        form.onEvent(form.submitButton);
        assertTrue(ServerState.table(app.server, "events") + " " + GameEngine.getSessionManager().getGroups() + " " + GameEngine.isEnabled(), app.runUntil(() -> made(app, name) != null, 60000));
        return made(app, name);
    }

    /** An event of mine with a member, made on another phone: the login's sync lists it. */
    int eventWithFriend(String name, int friend) {
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", name, "catalog", GroupData.TYPE_ADMIN,
                "max_members", 10).findItem("data").getIntByKey("id");
        ServerState.join(app.server, g, friend);
        return g;
    }

    @Test public void c3_groupChatWithPositionMarkers() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        int g = eventWithFriend("Ridge walk", friend);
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
        // its menu's 104 marks the position on the map under the sender's name
        TreeNode row = chat.getVisibleNode(2);
        app.tap(240, row.bounds.y + row.bounds.height / 2);
        tapMenu(app, GameEngine.getLocalizedString(104));
        GeoPoint at = GameEngine.getNetworkManager().getSelection().clone();
        at.convertTo((byte) 1);
        assertEquals(11630000, at.x, 2);
        assertEquals(4010000, at.y, 2);
    }

    @Test public void c2_searchJoinWithNoteAndAnswer() throws Exception {
        app = new AppHarness().withServer();
        int leader = ServerState.register(app.server, "leader", "pw");
        int event = ServerState.call(app.server, leader, "rs", "event.eventCreate", "name", "Ridge walk", "catalog", "hike",
                "max_members", 10).findItem("data").getIntByKey("id");
        me = ServerState.register(app.server, "walker", "secret");
        int mine = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Lake loop", "max_members", 10).findItem("data").getIntByKey("id");
        logIn(app, "walker");
        openEvents(app);
        app.tap(450, 40); // the list's menu: 1104, the search
        tapMenu(app, GameEngine.getLocalizedString(1104));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SearchPage, 5000));
        SearchPage search = (SearchPage) GameEngine.getMainTemplate();
        type(app, 240, 79, "Ridge");
        app.tap(457, 82); // its search icon
        assertTrue(app.runUntil(() -> search.resultList.getNodeCount() > 0, 60000));
        app.tap(240, 160); // the event, then the list's command button: its left half is 1108
        app.tap(190, 738);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof JoinGroupForm, 5000));
        type(app, 260, 176, "walker from the club"); // the note (108), then 1097
        app.tap(240, 231);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + leader)).contains("walker from the club"), 60000));
        // the leader agrees: the reply reaches the app, which reloads its events
        ServerState.call(app.server, leader, "rs", "event.eventJoinReply", "event_id", event, "user_id", me, "agree", 1);
        assertTrue(app.runUntil(() -> GameEngine.getSessionManager().findEntry(event) != null, 60000));
        // someone asks to join an event of mine: answered yes in the dialog that the request opens
        int other = ServerState.register(app.server, "climber", "pw");
        ServerState.call(app.server, other, "rs", "event.eventJoinRequest", "event_id", mine, "verify_msg", "hi");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "members", "user_id", other) != null, 60000));
    }

    /** The members tab's row of that member, and its command button below: the menu opens on its right half. */
    static FriendListPage members(AppHarness app, EventMenuPage page) throws Exception {
        app.tap(181, 126);
        FriendListPage list = ((GroupSearchForm) page.getTab(1).content).resultsList;
        assertTrue(app.runUntil(() -> list.getNodeCount() == 2 && list.getVisibleNode(1).bounds.height > 0, 60000));
        return list;
    }

    static void memberCommand(AppHarness app, FriendListPage list, int id, int label) throws Exception {
        for (int i = 0; i < list.getNodeCount(); i++) {
            TreeNode row = list.getVisibleNode(i);
            if (((GroupMember) row.userData).id == id) app.tap(200, row.bounds.y + row.bounds.height / 2);
        }
        app.tap(300, 742);
        tapMenu(app, GameEngine.getLocalizedString(label));
    }

    @Test public void c5_membersListCallChatEditRemove() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.find(app.server, "users", "id", friend).putString("phone_num", "13900000000"); // the friend's own profile
        int g = eventWithFriend("Ridge walk", friend);
        ServerState.seen(app.server, friend);
        logIn(app, "walker");
        FriendListPage list = members(app, openEvent(app, "Ridge walk"));
        // edit the member's name and phone (202)
        memberCommand(app, list, friend, 202);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GroupMemberEditForm, 5000));
        type(app, 260, 79, "Climber Li");
        type(app, 260, 127, "13800000000");
        app.tap(240, 183); // 262
        assertTrue(app.runUntil(() -> "13800000000".equals(ServerState.find(app.server, "members", "user_id", friend).getStringByKey("phone_num")), 60000));
        // call (116): a tel: link to the phone the member list was loaded with
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        memberCommand(app, list, friend, 116);
        android.content.Intent[] call = {null};
        assertTrue(app.runUntil(() -> (call[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000));
        assertEquals("tel:13900000000", String.valueOf(call[0].getData()));
        // private chat (114)
        memberCommand(app, list, friend, 114);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.contact.ChatForm, 5000));
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        // remove (203)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        memberCommand(app, list, friend, 203);
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "members", "user_id", friend) == null, 60000));
    }

    /** The event's settings tab (274), its 51: the event's information page. */
    static GroupInfoForm info(AppHarness app) throws Exception {
        app.tap(405, 126);
        app.tap(100, 470);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GroupInfoForm, 5000));
        app.run(500);
        return (GroupInfoForm) GameEngine.getMainTemplate();
    }

    @Test public void c6_bulletinInviteShareQuit() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.befriend(app.server, me, friend);
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Ridge walk", "max_members", 10).findItem("data").getIntByKey("id");
        logIn(app, "walker");
        openEvent(app, "Ridge walk");
        // bulletin: its block on the information page opens the post dialog (194), whose 115 posts it
        GroupInfoForm info = info(app);
        assertTrue(app.runUntil(() -> info.findBlock(GroupInfoForm.BLOCK_MEMBERS) != null, 60000));
        tapBlock(app, info, GroupInfoForm.BLOCK_MEMBERS);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.ConfirmDialog, 5000));
        type(app, 240, 85, "Meet at 7 at the gate");
        app.tap(262, 145);
        assertTrue(app.runUntil(() -> "Meet at 7 at the gate".equals(ServerState.find(app.server, "events", "id", g).getStringByKey("bulletin")), 60000));
        assertTrue(app.runUntil(() -> "Meet at 7 at the gate".equals(info.bulletin), 60000)); // shown again on the page
        // invite a contact: the members tab's 199 lists the contacts who are not members; the chosen one, then 115
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        EventMenuPage page = (EventMenuPage) field(RecentsFragment.getInstance(), RecentsFragment.class, "detail");
        app.tap(181, 126);
        FriendListPage list = ((GroupSearchForm) page.getTab(1).content).resultsList;
        assertTrue(app.runUntil(() -> list.getNodeCount() == 1 && list.getVisibleNode(0).bounds.height > 0, 60000));
        memberCommand(app, list, me, 199);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof TrackPickerForm, 5000));
        app.tap(100, 55);
        app.tap(240, 738);
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "invites", "user_id", friend) != null, 60000));
        // share the invitation file (the settings tab's 1462)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == GameEngine.uiManager.getInputDialog(), 5000));
        app.tap(405, 126);
        app.tap(100, 421);
        org.robolectric.shadows.ShadowApplication shadow = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        assertTrue(app.runUntil(() -> shadow.getNextStartedActivity() != null, 60000));
        File kml = new File(GameEngine.getImageCacheDir() + GameEngine.getLocalizedString(1103) + "Ridge walk\u3011.kml");
        assertTrue(new String(Files.readAllBytes(kml.toPath()), "UTF-8").contains("<JoinGroup>" + g));
        // quit (210), confirmed: the creator's leaving disbands the event
        GroupInfoForm again = info(app);
        tapBlock(app, again, GroupInfoForm.BLOCK_QUIT);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "events", "id", g) == null, 60000));
    }

    @Test public void c6_logoFromAPickedImage() throws Exception {
        start();
        GroupData g = newEvent(app, "Ridge walk");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        File logo = new File(GameEngine.getImageCacheDir() + "tracks/logo.png");
        logo.getParentFile().mkdirs();
        Files.write(logo.toPath(), png.toByteArray());
        GroupInfoForm info = new GroupInfoForm(g);
        GameEngine.registerScene(info);
        // the logo block opens the file browser in <cache>/tracks/; the image's row is chosen
        info.onEvent(info.editLogoButton);
        app.filebrowser.FileBrowserScreen browser = (app.filebrowser.FileBrowserScreen) GameEngine.getMainTemplate();
        for (int i = 0; i < browser.getVisibleNodeCount(); i++) {
            if (String.valueOf(browser.getVisibleNode(i).userData).endsWith("logo.png")) browser.setSelectedIndex(i);
        }
        browser.activateSelected(0, 0);
        // uploaded (event.eventLogoModify): the server keeps the image as the event's logo
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.find(app.server, "events", "id", g.groupId).getStringByKey("logo")).startsWith("event_logo_"), 60000));
        File stored = new File(ServerState.dir(app.server), "storage/" + ServerState.find(app.server, "events", "id", g.groupId).getStringByKey("logo"));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(stored.toPath()));
    }

    static Object field(Object page, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(page);
    }

    /** Taps a button of a page where the screen shows it. */
    static void tap(AppHarness app, Object page, Class<?> type, String button) throws Exception {
        app.run(500);
        java.lang.reflect.Field f = type.getDeclaredField(button);
        f.setAccessible(true);
        app.ui3.BaseContainer b = (app.ui3.BaseContainer) f.get(page);
        app.tap(b.bounds.x + b.bounds.width / 2, b.bounds.y + b.bounds.height / 2);
    }

    /** Taps a dialog's OK button where the screen shows it. */
    public static void tapOk(AppHarness app, ProgressDialog d) throws Exception {
        app.run(500);
        java.lang.reflect.Field f = ProgressDialog.class.getDeclaredField("okButton2");
        f.setAccessible(true);
        app.ui3.TextButton ok = (app.ui3.TextButton) f.get(d);
        app.tap(ok.bounds.x + ok.bounds.width / 2, ok.bounds.y + ok.bounds.height / 2);
    }

    @Test public void c1_createEditSyncAndShowActiveTrack() throws Exception {
        app = new AppHarness().withServer();
        me = logIn(app, "walker");
        openEvents(app);
        app.tap(450, 40); // the list's menu
        tapMenu(app, GameEngine.getLocalizedString(214));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof EventFormWindow, 5000));
        EventFormWindow form = (EventFormWindow) GameEngine.getMainTemplate();
        app.tap(260, 79); // its place (183) opens the city picker
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map4.CityListScreen, 5000));
        app.tap(100, 55);
        app.tap(240, 738);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == form, 5000));
        type(app, 260, 127, "Ridge walk");
        app.tap(260, 176); // its kind (184): 196
        app.tap(100, 103);
        app.tap(240, 330); // 169
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "events", "name", "Ridge walk") != null, 60000));
        JsonItem made = ServerState.find(app.server, "events", "name", "Ridge walk");
        assertEquals(GroupData.TYPE_ADMIN, made.getStringByKey("catalog"));
        assertEquals("北京", made.getStringByKey("city"));
        // edit: the event's page, its settings tab (274), 51, the edit block (924)
        openEvent(app, "Ridge walk");
        app.tap(405, 126);
        app.tap(100, 470);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GroupInfoForm, 5000));
        app.run(500);
        tapBlock(app, (GroupInfoForm) GameEngine.getMainTemplate(), GroupInfoForm.BLOCK_DESC_EDIT);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof EventFormWindow, 5000));
        EventFormWindow edit = (EventFormWindow) GameEngine.getMainTemplate();
        String track = trackFile("ridge");
        String today = DateUtil.formatWithPattern(System.currentTimeMillis(), "Y-m-d");
        String yesterday = DateUtil.formatWithPattern(System.currentTimeMillis() - 86400000L, "Y-m-d");
        type(app, 260, 324, yesterday + " 08:00:00"); // 187 start
        type(app, 260, 373, today + " 23:59:59"); // 188 end
        type(app, 260, 422, yesterday + " 00:00:00"); // 189 last join
        app.tap(260, 471); // 190 the track file, picked in the file browser
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.filebrowser.FileBrowserScreen, 5000));
        app.tap(100, 202);
        app.tap(240, 738);
        assertTrue(app.runUntil(() -> track.endsWith(edit.imageField.getText()), 5000));
        app.tap(240, 526); // 5
        assertTrue(app.runUntil(() -> (today + " 23:59:59").equals(ServerState.find(app.server, "events", "name", "Ridge walk").getStringByKey("end_time")), 60000));
        assertTrue(new File(ServerState.dir(app.server), "events/" + made.getIntByKey("id") + ".track").exists());
    }
}
