package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import com.seltevan.android.AppHarness;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import server.ServerState;
import server.StubServer;

/** The start the layers jobs share: the server stand-in on a data folder the test fills, and the program logged in. */
public abstract class LayersApp {
    protected AppHarness app;
    protected File data;

    @After
    public void end() {
        if (app != null) app.stop();
    }

    /** Starts the program against a server stand-in whose data folder the test filled first. */
    protected AppHarness startWithData() throws Exception {
        app = new AppHarness();
        data = Files.createTempDirectory("server").toFile();
        return app;
    }

    /** Starts the program logged in (as an earlier run saved the account), with the map of the given type. */
    protected void serve(String mapType) throws Exception {
        app.server = StubServer.start(0, 0, data.getPath());
        ServerState.register(app.server, "walker", "secret");
        app.setting("SERVER_HOST", "127.0.0.1:" + app.server.port()).setting("__CUR_MAP_TYPE_", mapType)
                .setting("", "1").setting("account_id", "walker").setting("account_pass", "secret").setting("autoLogin", "1").start();
        assertTrue("logged in", app.runUntil(() -> GameEngine.settings.loggedIn, 20000));
        if (!app.runUntil(() -> GameEngine.displayView.isReady(), 5000)) GameEngine.displayView.showMenu();
        app.run(500);
    }

    protected static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

}
