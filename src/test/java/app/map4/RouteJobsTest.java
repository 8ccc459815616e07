package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import app.GeoPoint;
import app.ui2.ItemListView;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RouteJobsTest extends MapTestBase {
    /** M9: start and end from the long-press menu; a tap on the end marker offers the route request, which hands both points to the installed map app. */
    @Test
    public void m9RouteWithAnotherMapApp() throws Exception {
        app = toMap(new AppHarness());
        app.install("com.autonavi.minimap");
        app.longPress(100, 200);
        tapMenuRow(commands().setStartPointCommand);
        app.longPress(300, 500);
        tapMenuRow(commands().setEndPointCommand);
        GeoPoint end = map().toGeoPoint(300, 500);
        end.convertTo((byte) 1);
        app.tap(300, 495); // the end marker: its point menu
        ItemListView points = (ItemListView) field(map().routeLayer, "popupMenu");
        assertTrue(app.runUntil(points::hasParent, 60000));
        assertEquals(GameEngine.getLocalizedString(678), points.getRootItem().getItem(0).getDisplayText()); // request the route
        tapMenuRow(points, points.getRootItem().getItem(0));
        assertTrue(app.runUntil(() -> org.robolectric.Shadows.shadowOf(app.activity).peekNextStartedActivity() != null, 60000));
        android.content.Intent sent = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("androidamap://route?"));
        assertTrue(sent.getDataString(), sent.getDataString().contains("&dlat=" + end.y / 100000.0 + "&dlon=" + end.x / 100000.0));
    }
}
