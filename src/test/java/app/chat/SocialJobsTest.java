package app.chat;

import static org.junit.Assert.*;

import app.GameEngine;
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

    /** Starts the program and logs in through its LoginHandler (user.loginEx) as an account registered on the server. */
    public static int logIn(AppHarness app, String account) throws Exception {
        open(app);
        return login(app, account);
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

    @Test public void c3_groupChatWithPositionMarkers() throws Exception {
        start();
        GroupData g = newEvent(app, "Ridge walk");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.join(app.server, g.groupId, friend);
        EventChatWindow chat = new EventChatWindow(g);
        GameEngine.registerScene(chat);
        chat.chatPanel.sendMessage("at the pass");
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + friend)).contains("at the pass"), 60000));
        // the friend's position arrives through MessagePoller (event.notify.message) and shows in the chat
        JsonItem note = JsonItem.createArray();
        note.putLong("event_id", g.groupId);
        note.putLong("user_id", friend);
        note.putString("nick_name", "climber");
        note.putLong("send_time", System.currentTimeMillis() / 1000);
        note.putString("type", "text");
        note.putString("content", GameEngine.getLocalizedString(1081) + (11630000L + (4010000L << 32)) + "$");
        ServerState.command(app.server, me, "event.notify.message", note);
        assertTrue(app.runUntil(() -> chat.chatPanel.getNodeCount() == 2, 60000));
        Message m = (Message) chat.chatPanel.getVisibleNode(1).userData;
        assertEquals(11630000, m.getPosition().x);
        assertEquals(4010000, m.getPosition().y);
        // its share action marks the position on the map under the sender's name
        chat.chatPanel.setSelectedIndex(1);
        chat.chatPanel.onEvent(chat.chatPanel.shareButton);
        GeoPoint at = GameEngine.getNetworkManager().getSelection().clone();
        at.convertTo((byte) 1);
        assertEquals(11630000, at.x, 2);
        assertEquals(4010000, at.y, 2);
    }

    @Test public void c2_searchJoinWithNoteAndAnswer() throws Exception {
        start();
        int leader = ServerState.register(app.server, "leader", "pw");
        int event = ServerState.call(app.server, leader, "rs", "event.eventCreate", "name", "Ridge walk", "catalog", "hike",
                "max_members", 10).findItem("data").getIntByKey("id");
        SearchPage search = new SearchPage();
        GameEngine.registerScene(search);
        search.applyText("Ridge");
        search.resultList.search("", "", "Ridge");
        assertTrue(app.runUntil(() -> search.resultList.getNodeCount() == 1, 60000));
        search.resultList.setSelectedIndex(0);
        search.resultList.onEvent(search.resultList.moreButton);
        JoinGroupForm join = (JoinGroupForm) GameEngine.getMainTemplate();
        join.noteField.applyText("walker from the club");
        join.onEvent(join.submitButton);
        assertTrue(app.runUntil(() -> String.valueOf(ServerState.table(app.server, "queues").findItem("q" + leader)).contains("walker from the club"), 60000));
        // the leader agrees: the reply reaches the app, which reloads its events
        ServerState.call(app.server, leader, "rs", "event.eventJoinReply", "event_id", event, "user_id", me, "agree", 1);
        assertTrue(app.runUntil(() -> GameEngine.getSessionManager().findEntry(event) != null, 60000));
        // someone asks to join an event of mine: answered yes in the dialog that the request opens
        int other = ServerState.register(app.server, "climber", "pw");
        GroupData mine = newEvent(app, "Lake loop");
        ServerState.call(app.server, other, "rs", "event.eventJoinRequest", "event_id", mine.groupId, "verify_msg", "hi");
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "members", "user_id", other) != null, 60000));
    }

    @Test public void c5_membersListCallChatEditRemove() throws Exception {
        start();
        GroupData g = newEvent(app, "Ridge walk");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.join(app.server, g.groupId, friend);
        ServerState.seen(app.server, friend);
        // the join notice reloads the members; the member page lists both, the friend online
        assertTrue(app.runUntil(() -> GameEngine.getSessionManager().getMembers(g.groupId) != null
                && GameEngine.getSessionManager().getMembers(g.groupId).size() == 2, 60000));
        UserTracker.getInstance().fetchUsers(g.groupId);
        assertTrue(app.runUntil(() -> UserTracker.getInstance().containsUser(friend), 60000));
        FriendListPage page = new GroupSearchForm(g).resultsList;
        page.reloadList();
        int row = -1;
        for (int i = 0; i < page.getNodeCount(); i++) if (((GroupMember) page.getVisibleNode(i).userData).id == friend) row = i;
        assertTrue(row >= 0);
        page.setSelectedIndex(row);
        // edit the member's name and phone
        page.onEvent(page.chatButton);
        GroupMemberEditForm edit = (GroupMemberEditForm) GameEngine.getMainTemplate();
        edit.nameField.applyText("Climber Li");
        edit.descriptionField.applyText("13800000000");
        edit.onEvent(edit.saveButton);
        assertTrue(app.runUntil(() -> "13800000000".equals(ServerState.find(app.server, "members", "user_id", friend).getStringByKey("phone_num")), 60000));
        // call and private chat
        ((GroupMember) page.getVisibleNode(row).userData).description = "13800000000";
        page.onEvent(page.callButton);
        android.content.Intent[] call = {null};
        assertTrue(app.runUntil(() -> (call[0] = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000));
        assertEquals("tel:13800000000", String.valueOf(call[0].getData()));
        page.onEvent(page.profileButton);
        assertTrue(GameEngine.getMainTemplate() instanceof app.contact.ChatForm);
        // remove the member
        page.onEvent(page.followButton);
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "members", "user_id", friend) == null, 60000));
    }

    @Test public void c6_bulletinInviteShareQuit() throws Exception {
        start();
        GroupData g = newEvent(app, "Ridge walk");
        int friend = ServerState.register(app.server, "climber", "pw");
        ServerState.befriend(app.server, me, friend);
        GroupInfoForm info = new GroupInfoForm(g);
        GameEngine.registerScene(info);
        // bulletin: its dialog (the button labelled OK, string 115) posts it; the page reloads it
        info.onEvent(info.inviteButton);
        ui.dialog.ConfirmDialog post = (ui.dialog.ConfirmDialog) GameEngine.getMainTemplate();
        post.setText("Meet at 7 at the gate");
        tap(app, post, ui.dialog.ConfirmDialog.class, "cancelButton");
        assertTrue(app.runUntil(() -> "Meet at 7 at the gate".equals(info.bulletin), 60000));
        assertEquals("Meet at 7 at the gate", ServerState.find(app.server, "events", "id", g.groupId).getStringByKey("bulletin"));
        // invite a contact
        for (int k = 0; k < 3 && GameEngine.getProfile().findContact(friend) == null; k++) {
            GameEngine.getProfile().refresh();
            app.runUntil(() -> GameEngine.getProfile().findContact(friend) != null, 5000);
        }
        TrackPickerForm invite = new TrackPickerForm(g);
        GameEngine.registerScene(invite);
        invite.setSelectedIndex(0);
        invite.onEvent((app.ui2.NamedItem) field(invite, app.ui3.ItemPanel.class, "okButton"));
        invite.onEvent((app.ui2.NamedItem) field(invite, app.ui3.ItemPanel.class, "cancelButton"));
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "invites", "user_id", friend) != null, 60000));
        // share the invitation file
        info.onEvent(info.shareButton);
        assertTrue(app.runUntil(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 60000));
        java.io.File kml = new java.io.File(GameEngine.getImageCacheDir() + GameEngine.getLocalizedString(1103) + "Ridge walk\u3011.kml");
        assertTrue(new String(Files.readAllBytes(kml.toPath()), "UTF-8").contains("<JoinGroup>" + g.groupId));
        // quit, confirmed: the creator's leaving disbands the event
        GameEngine.registerScene(info);
        new Thread(info::confirmLeaveGroup).start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        assertTrue(app.runUntil(() -> ServerState.find(app.server, "events", "id", g.groupId) == null, 60000));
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
        start();
        GroupData g = createEvent("Ridge walk");
        assertEquals("Ridge walk", ServerState.find(app.server, "events", "id", g.groupId).getStringByKey("name"));
        // edit: dates around today and the track file attached, through the group page's editor
        new GroupInfoForm(g).openGroupEditor();
        EventFormWindow form = (EventFormWindow) GameEngine.getMainTemplate();
        String today = DateUtil.formatWithPattern(System.currentTimeMillis(), "Y-m-d");
        String yesterday = DateUtil.formatWithPattern(System.currentTimeMillis() - 86400000L, "Y-m-d");
        form.startTimeField.applyText(yesterday + " 08:00:00");
        form.endTimeField.applyText(today + " 23:59:59");
        form.deadlineField.applyText(yesterday + " 00:00:00");
        form.imageField.setText(trackFile("ridge"));
        form.onEvent(form.submitButton);
        assertTrue(app.runUntil(() -> (today + " 23:59:59").equals(ServerState.find(app.server, "events", "id", g.groupId).getStringByKey("end_time")), 60000));
        assertTrue(new java.io.File(ServerState.dir(app.server), "events/" + g.groupId + ".track").exists());
        // sync, as the login does: the active event's track goes on the map
        GameEngine.getSessionManager().sync();
        assertTrue(app.runUntil(() -> GameEngine.getSessionManager().findEntry(g.groupId).picture != null, 60000));
        assertTrue(GameEngine.getNetworkManager().hasItem("Ridge walk"));
    }
}
