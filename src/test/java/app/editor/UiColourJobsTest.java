package app.editor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.ui3.ColorPicker;
import app.util.IntRect;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** U3 colour picker where a form's colour swatch opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UiColourJobsTest extends EditorJobsBase {
    /** U3 colour: the route's properties (144) show its colour swatch; the colour tapped in its picker is the route's on apply. */
    @Test
    public void u3ColourSwatch() throws Exception {
        start();
        MapEditor editor = openWalk("u3");
        event(editor, 144);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof EditItemPanel, 60000));
        EditItemPanel form = (EditItemPanel) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> form.valueField.bounds.y > 0, 60000)); // the form is laid out
        IntRect swatch = form.valueField.bounds;
        app.tap(swatch.getCenterX(), swatch.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ColorPicker, 60000));
        app.tap(437, 230); // the blue cell, kept when the picker closes
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == form, 60000));
        assertEquals(0x0000ff, form.valueField.getColor() & 0xffffff);
        IntRect apply = form.applyButton.bounds;
        app.tap(apply.getCenterX(), apply.getCenterY());
        assertTrue(app.runUntil(() -> (editor.currentGroup().track.color & 0xffffff) == 0x0000ff, 60000));
    }
}
