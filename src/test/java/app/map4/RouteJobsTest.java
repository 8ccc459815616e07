package app.map4;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.GameEngine;
import app.GeoPoint;
import app.layers.CacheScreen;
import app.layers.LayerListScreen2;
import app.layers.LoginPage;
import app.layers.MapEditorBase;
import app.layers.Polyline;
import app.layers.SettingsScreen2;
import app.tiles.LevelSelectDialog;
import app.tiles.MapScreen;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import com.seltevan.android.AppHarness;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RouteJobsTest extends MapTestBase {
    /** M9: start and end from the long-press menu; the route request hands them to the installed map app. */
    @Test
    public void m9RouteWithAnotherMapApp() throws Exception {
        app = toMap(new AppHarness());
        android.content.pm.PackageInfo amap = new android.content.pm.PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        org.robolectric.Shadows.shadowOf(app.activity.getPackageManager()).installPackage(amap);
        app.longPress(100, 200);
        tapMenuRow(commands().setStartPointCommand);
        app.longPress(300, 500);
        tapMenuRow(commands().setEndPointCommand);
        GeoPoint end = map().toGeoPoint(300, 500);
        end.convertTo((byte) 1);
        map().requestRoute(); // the route editor's request entry
        android.content.Intent sent = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertNotNull(sent);
        assertTrue(sent.getDataString(), sent.getDataString().startsWith("androidamap://route?"));
        assertTrue(sent.getDataString(), sent.getDataString().contains("&dlat=" + end.y / 100000.0 + "&dlon=" + end.x / 100000.0));
    }
}
