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
        // a log too long for the query (its request is about 920 characters) after a POST failed: sent in the query, which still holds it
        File longer = new File(crash.getParentFile(), "20261217.log");
        Files.write(longer.toPath(), "at somewhere\n".repeat(36).getBytes());
        ((download.PoolManager) GameEngine.getGameCanvas()).concurrency = -1;
        SocialJobsTest.logInHere(app, "walker");
        File uploads = new File(ServerState.dir(app.server), "uploads/crash");
        assertTrue(app.runUntil(() -> uploads.list() != null && uploads.list().length == 2, 10000));
        java.util.Set<String> got = new java.util.HashSet<>();
        for (File f : uploads.listFiles()) got.add(new String(Files.readAllBytes(f.toPath())));
        assertEquals(java.util.Set.of("java.lang.NullPointerException at somewhere", "at somewhere\n".repeat(36)), got);
        assertTrue(app.runUntil(() -> !crash.exists() && !longer.exists(), 5000));
    }
}
