/*
 * Tests the route menu's range delete and keep on a ten-point walk. Two tagged events mark the
 * range ends, a command event applies the delete or keep, and undo events restore the track. Point
 * x positions are checked before and after each step.
 */
package app.editor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.chart.RouteLayer;
import app.map4.Track;
import app.ui2.NamedItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import com.seltevan.android.AppHarness;

/** The range rules of the route menu (MapEditor.deleteSelection, cropToRange) and their undo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class EditorRulesTest extends EditorJobsBase {

    /**
     * Sends an item event whose tag carries the point index, then runs the app briefly so the
     * editor handles it before the asserts.
     */
    void ranged(MapEditor editor, int id, int index) throws Exception {
        NamedItem item = new NamedItem(id);
        item.tag = index;
        editor.onEvent(item);
        app.run(100);
    }

    /** Range 2..5 of 10 points: delete (200) drops the interior 3..4, keep (201) leaves 2..5; undo puts every point back. */
    @Test
    public void rangeDeleteAndKeep() throws Exception {
        start();
        MapEditor editor = openWalk("rules");
        RouteLayer route = editor.currentGroup();
        Track track = route.track;
        // These x values identify points 2, 5 and 9 after their indexes shift.
        int x2 = track.getChild(2).x, x5 = track.getChild(5).x, x9 = track.getChild(9).x;
        ranged(editor, 128, 2);
        ranged(editor, 129, 5);
        event(editor, 200);
        // Deleting the interior points 3 and 4 leaves 10 - 2 = 8 points, so old point 5 slides to
        // index 3.
        assertEquals(8, track.count());
        assertEquals(x2, track.getChild(2).x);
        assertEquals(x5, track.getChild(3).x);
        event(editor, 178);
        assertEquals(10, track.count());
        assertEquals(x5, track.getChild(5).x);

        ranged(editor, 128, 2);
        ranged(editor, 129, 5);
        event(editor, 201);
        // Keeping 2..5 leaves 4 points, with old point 2 at index 0 and old point 5 at index 3.
        assertEquals(4, track.count());
        assertEquals(x2, track.getChild(0).x);
        assertEquals(x5, track.getChild(3).x);
        event(editor, 178);
        // After the keep, two undo events are sent to get all 10 points back, where one was enough
        // after the delete.
        event(editor, 178);
        assertEquals(10, track.count());
        assertEquals(x9, track.getChild(9).x);
    }
}
