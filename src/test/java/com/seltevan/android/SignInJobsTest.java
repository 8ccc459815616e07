package com.seltevan.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.GameEngine;
import app.layers.LoginPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** S10: Google sign-in from the login page goes to the sign-in stand-in, which has no service and says so. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class SignInJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** The Google button shows under a language other than zh_CN: English (settings 1645), then back to the login page by log out. */
    @Test
    public void s10GoogleSignInReportsNoService() throws Exception {
        app = StartJobsTest.startToMapWithServer(new AppHarness().withServer());
        SettingsJobsTest.settingsEntry(app, 27);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.map4.FormPanel, 10000));
        app.tap(240, 80); // its first row, LANG: 中文 or English
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 10000));
        app.tap(100, 104);
        assertTrue(app.runUntil(() -> "en_US".equals(GameEngine.language), 10000));
        SettingsJobsTest.settingsEntry(app, 9); // log out
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 10000));
        app.tap(240, 429); // the Google button, below 470
        assertTrue(app.runUntil(() -> "Request is not supported!".equals(GameEngine.getMessageText()), 3000));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }
}
