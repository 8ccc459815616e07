package com.seltevan.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import app.GeoPoint;
import app.map.FileStore;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.GameEngine;
import app.layers.LoginPage;
import app.trace.DeviceListScreen;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;
import ui.dialog.SplashScene;

/** S6: activating a licence serial is refused by the licence server stand-in, and the check stays failed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class LicenceJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s6ActivationRefusedKeepsLicenceCheckFailing() throws Exception {
        app = StartJobsTest.startToMapWithServer(new AppHarness().withServer());
        app.layers.ActivationScreen screen = new app.layers.ActivationScreen(null);
        GameEngine.registerScene(screen);
        screen.setSerial("123456"); // as LicenseManager hands over a serial
        app.run(3000);
        assertTrue(GameEngine.getMainTemplate() == screen); // still open: the server refused
        assertNull(ConfigStore.get("LIC_ODM"));
        assertEquals(-1, license.LicenseManager.checkLicense("ODM"));
    }
}
