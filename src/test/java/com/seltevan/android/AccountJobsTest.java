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
import app.GameEngine;
import app.layers.LoginPage;
import app.trace.DeviceListScreen;
import org.junit.After;
import server.ServerState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;
import ui.dialog.SplashScene;

/** Job S2 of jobs.md, from MainActivity's start (helpers in StartJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class AccountJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /**
     * S2: register on the login page's register form (user.regesterEx); the login page then logs in with it (user.loginEx).
     * The profile (settings 507) shows and saves the nickname (user.getUserInfo / setUserInfo); its account field's 510 binds
     * a phone by SMS code (user.changeMobileNum); log out (506) forgets the account; the login page's phone form (1276) sets
     * a new password by SMS code (user.setPasswordBySMS) and logs in with the phone.
     */
    @Test
    public void s2RegisterProfileBindLogOutPhoneLogin() throws Exception {
        app = new AppHarness().withServer().setting("", "1");
        app.start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 60000));
        app.tap(34, 325); // agree to the terms
        app.tap(240, 440); // register
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.RegisterScreen, 3000));
        StartJobsTest.type(app, 260, 175, "13800138000"); // under zh_CN the account is a phone number
        StartJobsTest.type(app, 260, 224, "secret");
        StartJobsTest.type(app, 260, 273, "Walker");
        app.tap(240, 376);
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 60000));
        assertEquals("13800138000", ConfigStore.get("account_id"));
        assertTrue(app.runUntil(() -> GameEngine.displayView.isReady(), 3000));

        SettingsJobsTest.settingsEntry(app, 15);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.ProfileScreen, 5000));
        assertTrue(app.runUntil(() -> !GameEngine.getGameCanvas().hasPending(), 60000)); // the server's profile fills the form
        StartJobsTest.type(app, 260, 245, "Hiker");
        app.tap(240, 349);
        assertTrue(app.runUntil(() -> "Hiker".equals(account().getStringByKey("nick_name")), 60000));
        SettingsJobsTest.settingsEntry(app, 15); // saving closed the profile: open it again for the account field's bind command (510)
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.ProfileScreen, 5000));
        app.tap(450, 198);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.PhoneBindPage, 5000));
        StartJobsTest.type(app, 260, 80, "13900139000");
        String code = smsCode("13900139000");
        app.run(61000); // no SMS came: a minute on, the code can be asked for again
        code = smsCode("13900139000");
        enterCode(code);
        StartJobsTest.type(app, 260, 177, "secret"); // the password confirms the change
        app.tap(240, 232);
        assertTrue(app.runUntil(() -> "13900139000".equals(account().getStringByKey("phone_num")), 60000));

        SettingsJobsTest.settingsEntry(app, 9); // log out, the list's last entry, reached by dragging the list
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LoginPage, 5000));
        assertNull(ConfigStore.get("account_id"));
        app.tap(425, 282);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof app.layers.PhoneRegisterPage, 5000));
        StartJobsTest.type(app, 260, 80, "13900139000");
        code = smsCode("13900139000");
        enterCode(code);
        StartJobsTest.type(app, 260, 177, "newpass");
        app.tap(240, 232);
        assertTrue(app.runUntil(() -> GameEngine.settings.loggedIn, 60000));
        assertEquals("13900139000", ConfigStore.get("account_id"));
    }

    app.json.JsonItem account() {
        return ServerState.find(app.server, "users", "account", "13800138000");
    }

    /** Taps the form's 485 (send code) and reads the code the server stand-in "sent" by SMS. */
    String smsCode(String phone) throws Exception {
        app.json.JsonItem old = ServerState.find(app.server, "sms", "phone", phone);
        String before = old == null ? null : old.getStringByKey("code");
        app.tap(450, 130);
        assertTrue(app.runUntil(() -> {
            app.json.JsonItem c = ServerState.find(app.server, "sms", "phone", phone);
            return c != null && !c.getStringByKey("code").equals(before);
        }, 60000));
        return ServerState.find(app.server, "sms", "phone", phone).getStringByKey("code");
    }

    /** Types the code without the Done key: Done on this field runs its first command, which sends a new code. */
    void enterCode(String code) throws Exception {
        app.tap(240, 128);
        assertTrue(app.runUntil(() -> {
            android.widget.EditText e = AppHarness.find(app.activity.getWindow().getDecorView(), android.widget.EditText.class);
            return e != null && Math.abs(e.getTop() - 128) < 40;
        }, 5000));
        app.type(code);
    }
}
