package app.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.gps.DeviceHost;
import app.json.JsonItem;
import com.seltevan.android.AppHarness;
import com.seltevan.android.LicenceJobsTest;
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

/** S6, order and pay: the Alipay and WeChat stand-ins answer unpaid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PayJobsTest {
    AppHarness app;

    /** Not app.stop(): MainActivity.onDestroy ends the process (System.exit) 100 ms later. */
    @After public void end() { if (app != null && app.server != null) app.server.stop(); }

    /** S6: from the licence entry's order button, the order page lists the server's products; paying by either method places an order that stays unpaid. */
    @Test
    public void s6OrderStaysUnpaid() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        Files.writeString(new File(data, "shop.txt").toPath(), "L12|Licence|98\n");
        AppHarness h = new AppHarness();
        h.server = StubServer.start(0, 0, data.getPath());
        app = LicenceJobsTest.loggedIn(h.setting("SERVER_HOST", "127.0.0.1:" + h.server.port()));
        DeviceHost.settings(app, 5);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AccountPage, 10000));
        app.run(500);
        app.tap(249, 144); // its second button: order
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OrderPage, 10000));
        OrderPage page = (OrderPage) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> "L12".equals(page.planPicker.getSelectedValue()), 10000));
        for (int method = 0; method < 2; method++) { // the second choice's rows: 0 Alipay, 1 WeChat
            // where its tap test puts row `method` (ChoiceBox.isOutside: rows of 6 line heights below one; the
            // rows are drawn one row lower while the choice's hidden label is empty)
            app.tap(22, page.periodPicker.bounds.y + GameEngine.lineHeight * (4 + 6 * method));
            app.tap(201, 240); // pay
            final int placed = method + 1;
            assertTrue(app.runUntil(() -> ServerState.table(app.server, "orders").size2() == placed, 10000));
            app.run(1000);
            JsonItem order = ServerState.table(app.server, "orders").getItem(method);
            assertEquals(method, order.getIntByKey("pay_method"));
            assertEquals("unpaid", order.getStringByKey("state"));
            assertNotNull("the page stays open", page.getRootView());
        }
    }
}
