package app.track3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import app.GameEngine;
import com.seltevan.android.AppHarness;
import app.editor.GpsFile;
import app.tracking.TrackingManager;
import app.footprint.FootprintSettingsPage;
import app.footprint.TrackBrowser;
import app.filebrowser.FileBrowserScreen;
import app.ui2.NamedItem;
import android.speech.tts.TextToSpeech;
import org.robolectric.shadows.ShadowTextToSpeech;
import app.json.JsonItem;
import app.util.ApiService;
import app.util.ConfigStore;
import app.util.DateUtil;
import server.ServerState;
import app.map4.Track;
import app.storage.StorageService;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The tracks part's jobs that need no GPS (T2-T4, T9, T10), each run from the program's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class TrackJobsTest extends TrackTestBase {
    /** T2: the library's folder, rename, copy, move, merge, delete and recent list. */
    @Test
    public void t2TrackLibrary() throws Exception {
        start(new AppHarness());
        StorageService lib = GameEngine.getAudioManager();
        String a = importGpx("a", GPX), b = importGpx("b", GPX);
        assertTrue(lib.ensureFolder("trip"));
        lib.moveToGroup(b, "trip");
        assertArrayEquals(new String[] {"b"}, lib.listTracksIn("trip"));
        assertTrue(lib.renameTrackFile(a, "a2", true));
        assertFalse(lib.hasTrackFile(a));
        lib.mergeTracks("a2", "trip/b"); // the result replaces the second
        assertEquals(6, points(new GpsFile("tracks/trip/b.ltt")));
        lib.openTrack("trip/b");
        assertTrue(lib.getRecent().contains("trip/b"));
        assertTrue(lib.deleteTrack("a2"));
        assertFalse(lib.hasTrackFile("a2"));
    }

    /** T3: export as KML and GPX into the export folder; both read back with the track's points. */
    @Test
    public void t3Export() throws Exception {
        start(new AppHarness());
        String name = importGpx("exp", GPX);
        StorageService lib = GameEngine.getAudioManager();
        File kml = new File(GameEngine.getImageCacheDir() + lib.exportToFile(name, 0));
        File gpx = new File(GameEngine.getImageCacheDir() + lib.exportToFile(name, 1));
        GpsFile k = new GpsFile(), g = new GpsFile();
        assertTrue(k.readKml(Files.newInputStream(kml.toPath()), null));
        assertTrue(g.readGpx(Files.newInputStream(gpx.toPath())));
        assertEquals(3, points(k));
        assertEquals(3, points(g));
    }

    /** T4: the library's import item opens the file browser; the checked GPX, KML and PLT files land in
     *  tracks/, and a .ltt handed over by another app too. */
    @Test
    public void t4Import() throws Exception {
        start(new AppHarness());
        File dir = new File(GameEngine.getImageCacheDir(), "in");
        assertTrue(dir.mkdirs());
        GpsFile f = new GpsFile();
        assertTrue(f.readGpx(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8))));
        String plt = "OziExplorer Track Point File Version 2.1\r\nWGS 84\r\nAltitude is in Feet\r\nReserved 3\r\n"
                + "0,2,255,walk,0,0,2,8421376\r\n3\r\n"
                + "30.1,120.1,1,32.8,45413.33,,\r\n30.2,120.2,0,65.6,45413.34,,\r\n30.3,120.3,0,98.4,45413.35,,\r\n";
        Files.write(new File(dir, "g.gpx").toPath(), GPX.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "k.kml").toPath(), f.toKml().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "p.plt").toPath(), plt.getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(dir, "l.ltt").toPath(), f.toBinary());
        TrackBrowser library = TrackBrowser.getInstance();
        GameEngine.registerScene(library);
        library.onEvent((NamedItem) field(library, "addFolderItem")); // the import item
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 60000));
        FileBrowserScreen browser = (FileBrowserScreen) GameEngine.getMainTemplate();
        browser.showFolder(dir.getPath()); // the folder's row
        for (int i = 0; i < browser.getNodeCount(); i++) browser.pickNode(browser.getNodeAt(i)); // files get checked
        browser.onEvent((NamedItem) field(browser, "okItem"));
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ui.dialog.OptionList, 60000));
        ((ui.dialog.OptionList) GameEngine.getMainTemplate()).onConfirmed(0, 0, ""); // no folder
        assertTrue(app.runUntil(() -> track("g").exists() && track("k").exists() && track("p").exists(), 60000));
        assertEquals(3, points(new GpsFile("tracks/p.ltt")));
        assertEquals(3, points(new GpsFile("tracks/k.ltt")));
        app.activity.onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.fromFile(new File(dir, "l.ltt"))));
        File ltt = new File(track(GameEngine.getLocalizedString(1686)).getPath().replace(".ltt", ""), "l.ltt");
        assertTrue(app.runUntil(() -> ltt.length() > 0, 60000));
    }

    /** T9: the footprint page converts all tracks into the footprint tile file (.fts). */
    @Test
    public void t9Footprints() throws Exception {
        start(new AppHarness());
        importGpx("fp1", GPX);
        importGpx("fp2", GPX.replace("30.", "31."));
        FootprintSettingsPage page = new FootprintSettingsPage(null); // my footprints
        GameEngine.registerScene(page);
        java.lang.reflect.Field start = FootprintSettingsPage.class.getDeclaredField("enableToggle");
        start.setAccessible(true);
        page.onEvent((NamedItem) start.get(page)); // its start item
        File fts = new File(GameEngine.getImageCacheDir() + "/MY_FOOTPRINT/MY.fts");
        assertTrue(app.runUntil(() -> fts.length() > 0, 60000));
    }

    /** T10: spoken output goes to the platform's text-to-speech; a bundled clip is played as it is. */
    @Test
    public void t10Speech() throws Exception {
        start(new AppHarness());
        java.util.List<byte[]> played = new java.util.Vector<>();
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        GameEngine.logDebug("/res/wav/msg.wav"); // as a new message sounds
        assertTrue(app.runUntil(() -> played.stream().mapToInt(b -> b.length).sum() > 3000, 60000));
        GameEngine.speak("turn left");
        assertTrue(app.runUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 60000));
        org.robolectric.shadows.ShadowTextToSpeech tts = org.robolectric.Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        if (tts.getLastSpokenText() == null) tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals("turn left", tts.getLastSpokenText());
    }

}
