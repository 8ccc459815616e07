/*
 * Drives the area download from the map. A long-press followed by the command handler's download
 * command adds a kind-10 widget, the download circle. The circle's toggle item opens a
 * LevelSelectDialog, and confirming it starts a downloader thread. The first test checks that the
 * TERRAIN cache folder grows. The second stops and restarts the download, then checks that the end
 * of the stopped thread leaves the new thread as the circle's downloader. Private fields are
 * reached through MapTestBase.field.
 */
package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import app.tiles.LevelSelectDialog;
import app.tiles.MapScreen;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import java.io.File;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DownloadAreaJobsTest extends MapTestBase {
    /** M5: the long-press menu drops a download circle; its level dialog fetches the area's tiles into the cache. */
    @Test
    public void m5DownloadArea() throws Exception {
        app = toMap(new AppHarness().withServer());
        assertTrue(app.runUntil(MapTestBase::tilesReady, 60000));
        File dir = new File(GameEngine.getImageCacheDir(), "TERRAIN");
        // Cache size before the download; the last check only needs it to grow.
        long before = size(dir);
        app.longPress(240, 376);
        MapCommandHandler menu = ((MainMapView) GameEngine.uiManager).commands;
        // After the long-press the command goes straight to the handler instead of through a tap
        // on its row.
        menu.onEvent(menu.downloadCommand); // the menu's last row
        assertTrue(app.runUntil(() -> map().getWidgetsOfKind(10).size() > 0, 60000));
        MapScreen area = (MapScreen) map().getWidgetsOfKind(10).get(0);
        area.onEvent((MenuItem) field(area, "toggleLabel")); // the circle's own menu: download
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LevelSelectDialog, 60000));
        LevelSelectDialog levels = (LevelSelectDialog) GameEngine.getMainTemplate();
        ((ChoiceBox[]) field(levels, "levelSliders"))[0].setSelection(1); // level 11
        levels.onEvent((NamedItem) field(levels, "confirmButton"));
        // isDownloading is already true when onEvent returns, so the wait below cannot pass before
        // the run has begun.
        assertTrue(area.isDownloading());
        assertTrue(app.runUntil(() -> !area.isDownloading(), 120000));
        base().cache.commit(); // flushes the open cache blocks
        assertTrue(size(dir) > before);
    }

    /** M5: a download stopped and started again a second later: the stopped run's end leaves the new run going. */
    @Test
    public void m5DownloadAgainAfterStop() throws Exception {
        app = toMap(new AppHarness().withServer());
        app.longPress(240, 376);
        commands().onEvent(commands().downloadCommand);
        assertTrue(app.runUntil(() -> map().getWidgetsOfKind(10).size() > 0, 60000));
        MapScreen area = (MapScreen) map().getWidgetsOfKind(10).get(0);
        MenuItem toggle = (MenuItem) field(area, "toggleLabel");
        area.onEvent(toggle);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LevelSelectDialog, 60000));
        LevelSelectDialog levels = (LevelSelectDialog) GameEngine.getMainTemplate();
        levels.onEvent((NamedItem) field(levels, "confirmButton"));
        // The first run's thread, kept so the test can watch it end after the stop.
        Thread first = (Thread) field(area, "downloader");
        area.onEvent(toggle); // stop
        assertFalse(area.isDownloading());
        // A second of app time between the stop and the restart, so the new run may begin while
        // the stopped thread is still finishing.
        app.run(1000);
        area.onEvent(toggle); // download again
        // The second dialog must be a new instance, not the one already confirmed.
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof LevelSelectDialog && GameEngine.getMainTemplate() != levels, 60000));
        LevelSelectDialog again = (LevelSelectDialog) GameEngine.getMainTemplate();
        again.onEvent((NamedItem) field(again, "confirmButton"));
        Thread second = (Thread) field(area, "downloader");
        // Once the first thread has ended, the field must still hold the second thread and the
        // area must still report downloading, so the ending run reset neither.
        assertTrue(app.runUntil(() -> !first.isAlive(), 60000));
        assertSame(second, field(area, "downloader"));
        assertTrue(area.isDownloading());
        assertTrue(app.runUntil(() -> !area.isDownloading(), 120000));
    }
}
