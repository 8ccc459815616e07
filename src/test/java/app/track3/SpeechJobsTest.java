package app.track3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import app.catalog.SpeechText;
import app.map4.MapTestBase;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/** T10, spoken output (its own class: the GPS source outlives one start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class SpeechJobsTest extends TrackTestBase {
    /** T10: with the GPS on, the map's long-press entry 594 makes the pressed point the active waypoint; the next
     *  fix speaks its alert (sentence 37 of the speech texts) through the platform's text-to-speech. */
    @Test
    public void t10Speech() throws Exception {
        start(new AppHarness());
        assertTrue(app.runUntil(TrackTestBase::mapShown, 30000));
        gpsOn(app);
        fix(0, 39.92, 116.38, 50);
        app.longPress(240, 300);
        MapTestBase.tapMenuRow(app, MapTestBase.menuCommand("createWaypointCommand"));
        fix(1, 39.921, 116.38, 50);
        assertTrue(app.runUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 60000));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        if (tts.getLastSpokenText() == null) tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertTrue(app.runUntil(() -> tts.getLastSpokenText() != null, 10000));
        assertEquals("\u53ee\u549a " + SpeechText.getText(37), tts.getLastSpokenText()); // the chime, then the alert's sentence
    }
}
