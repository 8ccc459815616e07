package app.track3;

import static org.junit.Assert.*;

import app.GameEngine;
import app.editor.GpsFile;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** T1, recording with the phone's GPS (its own class: the GPS source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RecordJobsTest extends TrackTestBase {
    /** Opens the GPS menu (the strip's GPS button) and taps its entry of that id. */
    void gpsMenu(int id) throws Exception {
        app.tap(185, 770);
        tapText(app, id);
        app.run(300);
    }

    /** T1: GPS on from the GPS menu, a recorded track from the library's new-track entry (891, offered to record
     *  while the GPS is on), then the GPS menu's pause, resume and stop entries; the .ltt holds the fixes. */
    @Test
    public void t1RecordTrack() throws Exception {
        start(new AppHarness());
        assertTrue(app.runUntil(TrackJobsTest::mapShown, 30000));
        gpsMenu(248); // on
        assertTrue(GameEngine.getStorage().isOpen());
        library(app);
        libraryMenu(app);
        tapText(app, 891);
        typeAndConfirm(app, "walk");
        assertTrue(app.runUntil(() -> GameEngine.getAudioManager().isRecording(), 10000));
        app.tap(24, 40); // the library's back button
        app.run(300);
        for (int i = 0; i < 5; i++) fix(i, 30.0 + i * 0.001, 120.0 + i * 0.001, 100 + i);
        gpsMenu(685); // pause
        assertTrue(GameEngine.getAudioManager().canStop());
        fix(5, 31, 121, 50); // not recorded while paused
        gpsMenu(684); // resume
        assertFalse(GameEngine.getAudioManager().canStop());
        for (int i = 6; i < 9; i++) fix(i, 30.0 + i * 0.001, 120.0 + i * 0.001, 100 + i);
        GameEngine.getStorage().finishPage(); // the GPS off and on again: the recording goes on
        GameEngine.getStorage().pause();
        assertTrue(GameEngine.getAudioManager().isRecording());
        gpsMenu(690); // stop
        app.run(300);
        assertFalse(GameEngine.getAudioManager().isRecording());
        GameEngine.getStorage().finishPage(); // off and on once stopped: no recording starts
        GameEngine.getStorage().pause();
        app.run(300);
        assertFalse(GameEngine.getAudioManager().isRecording());
        // the recording is kept in the recordings folder under the day's date
        String folder = GameEngine.getLocalizedString(906);
        String[] saved = GameEngine.getAudioManager().listTracksIn(folder);
        assertEquals(1, saved.length);
        assertEquals(7, points(new GpsFile("tracks/" + folder + "/" + saved[0] + ".ltt")));
        // the recorder's saves land on the track itself, which the library shows as "walk"
        assertEquals(7, points(new GpsFile("tracks/walk.ltt")));
        assertFalse(new java.io.File(GameEngine.getImageCacheDir() + "tracks/tracks").exists());
    }
}
