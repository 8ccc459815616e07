package app.map4;

import static org.junit.Assert.*;

import android.content.Intent;
import app.GameEngine;
import app.GeoPoint;
import app.track3.TrackTestBase;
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
    /** M8: a long press on the map opens its command menu; its start and end items mark the pressed points on the map, copy hands a geo: URI on,
     *  navigate hands the point to an installed map app. */
    @Test
    public void m8LongPressMenu() throws Exception {
        app = toMap(new AppHarness());
        MapCommandHandler menu = commands();
        app.run(500);
        int startBefore = app.screen.getPixel(100, 195), endBefore = app.screen.getPixel(300, 495);
        GeoPoint pressed = map().toGeoPoint(300, 500);
        app.longPress(100, 200);
        tapMenuRow(menu.setStartPointCommand);
        app.longPress(300, 500);
        tapMenuRow(menu.setEndPointCommand);
        assertTrue(app.runUntil(() -> map().endPoint != null, 60000));
        assertEquals(pressed.x, map().endPoint.x, 1);
        assertEquals(pressed.y, map().endPoint.y, 1);
        // the route layer draws both points' markers there
        assertTrue(app.runUntil(() -> app.screen.getPixel(100, 195) != startBefore && app.screen.getPixel(300, 495) != endBefore, 60000));
        app.longPress(200, 300);
        tapMenuRow(menu.copyGeoCommand); // the point as a geo: URI, handed to the system
        assertTrue(app.runUntil(() -> Shadows.shadowOf(app.activity).peekNextStartedActivity() != null, 60000));
        Intent sent = Shadows.shadowOf(app.activity).getNextStartedActivity();
        GeoPoint copied = map().toGeoPoint(200, 300);
        copied.convertTo((byte) 1);
        assertEquals("geo:" + copied.y / 100000.0 + "," + copied.x / 100000.0, sent.getDataString());
        app.install("com.autonavi.minimap"); // with the GPS on and a fix, navigate (154) hands the pressed point to the map app
        TrackTestBase.gpsOn(app);
        app.fix(39.92, 116.38, 50);
        GeoPoint to = map().toGeoPoint(240, 300);
        to.convertTo((byte) 1);
        app.longPress(240, 300);
        ItemListView popup = (ItemListView) field(commands(), "menu");
        assertTrue(app.runUntil(popup::hasParent, 60000));
        tapMenuRow(popup, popup.getRootItem().children.stream().filter(i -> GameEngine.getLocalizedString(154).equals(i.getDisplayText())).findFirst().get());
        assertTrue(app.runUntil(() -> Shadows.shadowOf(app.activity).peekNextStartedActivity() != null, 60000));
        String uri = Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.startsWith("androidamap://route?") && uri.contains("&dlat=" + to.y / 100000.0 + "&dlon=" + to.x / 100000.0));
    }
}
