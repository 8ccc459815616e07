package app.log;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chat.SocialJobsTest;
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

/** Job C12: crash logs left in <cache>/crash/ are uploaded after the login and then removed. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class CrashUploadJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test public void c12_crashLogUploadedAfterLogin() throws Exception {
        app = new AppHarness().withServer();
        SocialJobsTest.startToLogin(app);
        File crash = new File(GameEngine.getImageCacheDir() + "crash/20261216.log");
        crash.getParentFile().mkdirs();
        Files.write(crash.toPath(), "java.lang.NullPointerException at somewhere".getBytes());
        SocialJobsTest.logInHere(app, "walker");
        File uploads = new File(ServerState.dir(app.server), "uploads/crash");
        assertTrue(app.runUntil(() -> uploads.list() != null && uploads.list().length == 1, 10000));
        assertEquals("java.lang.NullPointerException at somewhere", new String(Files.readAllBytes(uploads.listFiles()[0].toPath())));
        assertTrue(app.runUntil(() -> !crash.exists(), 5000));
    }
}
