package com.seltevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.GameEngine;
import app.chat.SocialJobsTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;

/** Job S8's APK install, from MainActivity's start (its own class: one start of the program to a JVM). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UpdateJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    /** S8: the server's version check offers an update (an .apk in its data folder); accepting it downloads the file and hands it to the installer. */
    @Test
    public void s8UpdateOfferedDownloadedAndInstalled() throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("server");
        byte[] apk = new byte[20000];
        new java.util.Random(8).nextBytes(apk);
        java.nio.file.Files.write(data.resolve("graze-update.apk"), apk);
        app = new AppHarness();
        app.server = server.StubServer.start(0, 0, data.toString());
        app.setting("SERVER_HOST", "127.0.0.1:" + app.server.port()).setting("", "1").start();
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProgressDialog, 60000));
        SocialJobsTest.tapOk(app, (ProgressDialog) GameEngine.getMainTemplate());
        assertTrue(app.runUntil(() -> app.started.stream().anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType())), 60000));
        Intent install = app.started.stream().filter(i -> "application/vnd.android.package-archive".equals(i.getType())).findFirst().get();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        java.io.File got = new java.io.File(install.getData().getPath().replaceFirst("^/root/", "/")); // the FileProvider's root path
        assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(got.toPath())));
    }
}
