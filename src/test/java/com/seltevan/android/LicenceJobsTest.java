package com.seltevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.gps.DeviceHost;
import app.layers.AccountPage;
import app.layers.ActivationScreen;
import app.util.ConfigStore;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** S6: a user without a licence reaches activation from the settings' licence entry; the licence server stand-in refuses the serial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class LicenceJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s6ActivationRefusedKeepsLicenceCheckFailing() throws Exception {
        app = loggedIn(new AppHarness().withServer());
        DeviceHost.settings(app, 5); // the licence entry, offered by the server's login answer
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof AccountPage, 10000));
        app.run(500);
        app.tap(208, 144); // its first button (top up): activation
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ActivationScreen, 10000));
        ActivationScreen screen = (ActivationScreen) GameEngine.getMainTemplate();
        StartJobsTest.type(app, 240, 55, "123456"); // the serial
        app.tap(239, 158); // submit
        Field serial = ActivationScreen.class.getDeclaredField("serialField");
        serial.setAccessible(true);
        assertEquals("123456", ((app.ui3.TextField) serial.get(screen)).getText());
        app.run(3000);
        assertTrue(GameEngine.getMainTemplate() == screen); // still open: the server refused
        assertNull(ConfigStore.get("LIC_ODM"));
        assertEquals(-1, license.LicenseManager.checkLicense("ODM"));
    }

    /** Starts logged in as an earlier run left it (saved account, automatic login). */
    public static AppHarness loggedIn(AppHarness h) throws Exception {
        ServerState.register(h.server, "walker", "secret");
        h.setting("", "1").setting("account_id", "walker").setting("account_pass", "secret").setting("autoLogin", "1").start();
        assertTrue(h.runUntil(() -> GameEngine.settings.loggedIn, 30000));
        assertTrue(h.runUntil(() -> GameEngine.displayView.isReady(), 10000));
        return h;
    }
}
