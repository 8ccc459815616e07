package app.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.login.LoginHandler;
import app.util.ApiService;
import app.json.JsonItem;
import com.seltevan.android.AppHarness;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;
import server.StubServer;

/** S6 (order and pay: the Alipay and WeChat stand-ins answer unpaid) and S10 (Google sign-in stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PayJobsTest {
    AppHarness app;

    /** Not app.stop(): MainActivity.onDestroy ends the process (System.exit) 100 ms later. */
    @After public void end() { if (app != null && app.server != null) app.server.stop(); }

    /** S6: the order page lists the server's products; paying by either method places an order that stays unpaid. */
    @Test
    public void s6OrderStaysUnpaid() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        Files.writeString(new File(data, "shop.txt").toPath(), "L12|Licence|98\n");
        app = new AppHarness();
        app.server = StubServer.start(0, 0, data.getPath());
        app.setting("SERVER_HOST", "127.0.0.1:" + app.server.port());
        open(app);
        ServerState.register(app.server, "walker", "secret");
        new LoginHandler().login("walker", "secret", 0, (i, code, text, target) -> { }, 0); // the login page's call
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 15000));
        OrderPage page = new OrderPage(null, null); // AccountPage's buy item
        GameEngine.registerScene(page);
        assertTrue(app.runUntil(() -> "L12".equals(page.planPicker.getSelectedValue()), 10000));
        for (int method = 0; method < 2; method++) { // 0 Alipay, 1 WeChat
            page.periodPicker.setSelection(method);
            page.onEvent(page.payButton);
            final int placed = method + 1;
            assertTrue(app.runUntil(() -> ServerState.table(app.server, "orders").size2() == placed, 10000));
            app.run(1000);
            JsonItem order = ServerState.table(app.server, "orders").getItem(method);
            assertEquals(method, order.getIntByKey("pay_method"));
            assertEquals("unpaid", order.getStringByKey("state"));
            assertNotNull("the page stays open", page.getRootView());
        }
    }

    /** Starts the program and does what its splash does before the login page. */
    static void open(AppHarness app) throws Exception {
        app.start();
        ApiService.loadServerHost();
        if (GameEngine.getImageCacheDir() == null) new app.map2.GpsPathScanner().scanForGpsMaps();
    }

    /** S10: "Sign In with Google" on the login page fails cleanly with the sign-in stand-in. */
    @Test
    public void s10GoogleSignInFailsCleanly() throws Exception {
        app = new AppHarness();
        app.server = StubServer.start(0, 0, Files.createTempDirectory("server").toString());
        app.setting("SERVER_HOST", "127.0.0.1:" + app.server.port()).setting("", "1");
        open(app);
        LoginPage page = new LoginPage(null);
        GameEngine.registerScene(page);
        app.run(300);
        page.onEvent(page.googleButton);
        assertTrue(app.runUntil(() -> "Request is not supported!".equals(GameEngine.getMessageText()), 5000));
        assertFalse(GameEngine.settings.loggedIn);
    }
}
