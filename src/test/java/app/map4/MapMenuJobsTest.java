package app.map4;

import static org.junit.Assert.*;

import android.content.Intent;
import app.GameEngine;
import app.GeoPoint;
import app.ui2.ItemListView;
import org.robolectric.Shadows;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class MapMenuJobsTest extends MapTestBase {
    /** M8: a long press on the map opens its command menu; its end-point item marks the pressed point, copy hands a geo: URI on. */
    @Test
    public void m8LongPressMenu() throws Exception {
        app = toMap(new AppHarness());
        MapCommandHandler menu = commands();
        GeoPoint pressed = map().toGeoPoint(200, 300);
        app.longPress(200, 300);
        tapMenuRow(menu.setEndPointCommand);
        assertTrue(app.runUntil(() -> map().endPoint != null, 60000));
        assertEquals(pressed.x, map().endPoint.x, 1);
        assertEquals(pressed.y, map().endPoint.y, 1);
        app.longPress(200, 300);
        assertTrue(app.runUntil(((ItemListView) field(menu, "menu"))::hasParent, 60000));
        menu.onEvent(menu.copyGeoCommand); // its copy item: the point as a geo: URI, handed to the system
        assertTrue(app.runUntil(() -> Shadows.shadowOf(app.activity).peekNextStartedActivity() != null, 60000));
        Intent sent = Shadows.shadowOf(app.activity).getNextStartedActivity();
        pressed.convertTo((byte) 1);
        assertEquals("geo:" + pressed.y / 100000.0 + "," + pressed.x / 100000.0, sent.getDataString());
    }
}
