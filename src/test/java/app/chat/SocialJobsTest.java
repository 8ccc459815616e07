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

/** Job C1 (events: sync, create, edit with a track) by taps from the start; the helpers the social job tests share. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class SocialJobsTest {
    AppHarness app;
    int me;

    @After public void end() { if (app != null) app.stop(); }

    /** Starts the program (its agreement accepted earlier) and logs in on the login page it offers, with an account registered on the server. */
    public static int logIn(AppHarness app, String account) throws Exception {
        startToLogin(app);
        return logInHere(app, account);
    }

    /** Starts the program (its agreement accepted earlier) up to the login page it offers. */
    public static void startToLogin(AppHarness app) throws Exception {
        app.setting("", "1").start();
        assertTrue(app.runUntil(() -> {
            try {
                return GameEngine.getMainTemplate() instanceof LoginPage;
            } catch (NullPointerException starting) { // the screen stack is still being built
                return false;
            }
        }, 60000));
    }

    /** Logs in on the login page shown. */
    public static int logInHere(AppHarness app, String account) throws Exception {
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
        if (index >= 0 && menu.getViewMode() == 2) { // a strip: its entries are placed in their padding rectangles, less its scroll
            app.util.IntRect p = menu.getRootItem().getItem(index).padding;
            int scrollX = (Integer) field(menu, ItemListView.class, "scrollX");
            app.tap(menu.bounds.x + p.x + p.width / 2 - scrollX, menu.bounds.y + p.y + p.height / 2);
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
    public static void tapBlock(AppHarness app, app.ui3.TextBlockView page, String name) throws Exception {
        app.util.IntRect area = (app.util.IntRect) field(page, app.ui3.ScrollPanel.class, "viewBounds");
        app.util.IntRect r = (app.util.IntRect) field(page.findBlock(name), app.ui3.TextBlockView.Block.class, "bounds");
        app.tap(area.x + r.x + r.width / 2, area.y + r.y + r.height / 2);
    }

    public static android.widget.EditText editor(android.view.View v) {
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

    /** A one-segment track as the program saves it (.ltt). */
    static byte[] track(String name) throws Exception {
        GpsFile g = new GpsFile();
        g.readGpx(new ByteArrayInputStream(("<gpx><trk><name>" + name + "</name><trkseg><trkpt lat=\"40.0\" lon=\"116.0\"/>"
                + "<trkpt lat=\"40.01\" lon=\"116.02\"/></trkseg></trk></gpx>").getBytes("UTF-8")));
        return g.toBytes();
    }

    /** That track under <cache>/tracks/, where the event form's file field looks. */
    static String trackFile(String name) throws Exception {
        File f = new File(GameEngine.getImageCacheDir() + "tracks/" + name + ".ltt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), track(name));
        return f.getPath();
    }

    /** An event of mine (me) with a member, made on another phone: the login's sync lists it. */
    public static int eventWithFriend(AppHarness app, int me, String name, int friend) {
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", name, "catalog", GroupData.TYPE_ADMIN,
                "max_members", 10).findItem("data").getIntByKey("id");
        ServerState.join(app.server, g, friend);
        return g;
    }

    /** The members tab's row of that member, and its command button below: the menu opens on its right half. */
    public static FriendListPage members(AppHarness app, EventMenuPage page) throws Exception {
        app.tap(181, 126);
        FriendListPage list = ((GroupSearchForm) page.getTab(1).content).resultsList;
        assertTrue(app.runUntil(() -> list.getNodeCount() == 2 && list.getVisibleNode(1).bounds.height > 0, 60000));
        return list;
    }

    public static void memberCommand(AppHarness app, FriendListPage list, int id, int label) throws Exception {
        for (int i = 0; i < list.getNodeCount(); i++) {
            TreeNode row = list.getVisibleNode(i);
            if (((GroupMember) row.userData).id == id) app.tap(200, row.bounds.y + row.bounds.height / 2);
        }
        app.tap(300, 742);
        tapMenu(app, GameEngine.getLocalizedString(label));
    }

    /** The event's settings tab (274), its 51: the event's information page. */
    public static GroupInfoForm info(AppHarness app) throws Exception {
        app.tap(405, 126);
        app.tap(100, 470);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof GroupInfoForm, 5000));
        app.run(500);
        return (GroupInfoForm) GameEngine.getMainTemplate();
    }

    public static Object field(Object page, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(page);
    }

    /** Taps a dialog's OK button where the screen shows it. */
    public static void tapOk(AppHarness app, ProgressDialog d) throws Exception {
        app.run(500);
        java.lang.reflect.Field f = ProgressDialog.class.getDeclaredField("okButton2");
        f.setAccessible(true);
        app.ui3.TextButton ok = (app.ui3.TextButton) f.get(d);
        app.tap(ok.bounds.x + ok.bounds.width / 2, ok.bounds.y + ok.bounds.height / 2);
    }

    @Test public void c1_syncShowsRunningTrackCreateEditWithTrack() throws Exception {
        app = new AppHarness().withServer();
        me = ServerState.register(app.server, "walker", "secret");
        // an event of mine that runs now, with its track, made on another phone: the login's sync draws the track
        startToLogin(app);
        String today = DateUtil.formatWithPattern(System.currentTimeMillis(), "Y-m-d");
        String yesterday = DateUtil.formatWithPattern(System.currentTimeMillis() - 86400000L, "Y-m-d");
        ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Lake loop", "catalog", GroupData.TYPE_ADMIN, "max_members", 10,
                "start_time", yesterday + " 08:00:00", "end_time", today + " 23:59:59", "last_join_time", yesterday + " 00:00:00", "track_data", track("lake"));
        logInHere(app, "walker");
        assertTrue(app.runUntil(() -> GameEngine.getNetworkManager().hasItem("Lake loop"), 60000));
        // a new one through the list's 214 form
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
        type(app, 260, 225, "Round the ridge"); // its description (185)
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
        GroupInfoForm info = (GroupInfoForm) GameEngine.getMainTemplate();
        tapBlock(app, info, GroupInfoForm.BLOCK_DESC_EDIT);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof EventFormWindow, 5000));
        EventFormWindow edit = (EventFormWindow) GameEngine.getMainTemplate();
        String track = trackFile("ridge");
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
        // the information page shows the edited event whole: its id and its new end
        assertTrue(app.runUntil(() -> (today + " 23:59:59").equals(GameEngine.getSessionManager().findEntry(made.getIntByKey("id")).endTime), 60000));
        String shown = (String) field(info.findBlock(GroupInfoForm.BLOCK_DESCRIPTION), app.ui3.TextBlockView.TextBlock.class, "text");
        assertTrue(shown, shown.startsWith("ID:" + made.getIntByKey("id")) && shown.contains(today + " 23:59"));
    }

}
