package app.editor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.overlay.GridModel;
import app.track3.TrackTestBase;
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
    /** U3 colour: the point menu's grid form (a long press on the map, its 1468 entry) shows a colour swatch; the colour
     *  tapped in the picker it opens is the new grid's on apply;
     *  the colours tapped are kept as recent colours, the older first. */
    @Test
    public void u3ColourSwatch() throws Exception {
        start();
        MapEditor editor = openWalk("u3");
        app.longPress(240, 650); // away from the route: the point menu
        TrackTestBase.tapText(app, 1468);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof EditRoutePanel, 60000));
        EditRoutePanel form = (EditRoutePanel) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> form.colorField.bounds.y > 0, 60000)); // the form is laid out
        IntRect swatch = form.colorField.bounds;
        app.tap(swatch.getCenterX(), swatch.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ColorPicker, 60000));
        app.tap(370, 193); // the cell left of the blue one; the picker stays open (its alpha row shown)
        String first = GameEngine.getStringSetting("SRC", "");
        assertFalse(first.isEmpty());
        app.tap(437, 193); // the blue cell, kept when the picker closes
        assertEquals(first + "|255", GameEngine.getStringSetting("SRC", "")); // both recent colours, the older first
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == form, 60000));
        assertEquals(0x0000ff, form.colorField.getColor() & 0xffffff);
        IntRect apply = form.applyButton.bounds;
        app.tap(apply.getCenterX(), apply.getCenterY());
        assertTrue(app.runUntil(() -> editor.getGridAnnotations().size() == 1, 60000));
        assertEquals(0x0000ff, ((GridModel) editor.getGridAnnotations().get(0).getModel()).color & 0xffffff);
    }
}
