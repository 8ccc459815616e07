package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.util.FileUtil;
import com.seltevan.android.AppHarness;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.StubServer;
import ui.dialog.OptionList;

/** D2 (jobs.md): the device menu, and the AGPS aiding data fetched from the server for the receiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DeviceMenuJobsTest extends DeviceHost {

    @Test
    public void d2DeviceMenuResetAndAidingUpload() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        new File(data, "agps").mkdirs();
        Files.write(new File(data, "agps/ALP.dat").toPath(), new byte[6000]);
        AppHarness h = new AppHarness();
        h.server = StubServer.start(0, 0, data.getPath());
        h.setting("SERVER_HOST", "127.0.0.1:" + h.server.port());
        connect(h, "$GPSRVER,5_1,1_0,ID=1001,NAV=1,REC=1,PW=84,ALP=1,ALPV=0");
        // after the sync the receiver gets the server's ALP aiding data
        assertTrue(app.runUntil(() -> receiver.received.stream().anyMatch(c -> c.startsWith("$GPSALP,")), 60000));
        assertEquals(6000, FileUtil.readStoredBytes("alp").length);

        deviceMenu(app);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof OptionList, 60000));
        row(app, (OptionList) GameEngine.getMainTemplate(), MainMenu.class::isInstance); // 390
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MainMenu, 60000));
        row(app, (MainMenu) GameEngine.getMainTemplate(), Integer.valueOf(2)::equals); // reset (1151)
        app.tap(337, 417); // the dialog's OK (text 115)
        assertTrue(app.runUntil(() -> receiver.received.stream().anyMatch(c -> c.startsWith("$GPRST,")), 60000));
    }
}
