package app.anchor;

import static org.junit.Assert.*;

import app.GameEngine;
import app.json.JsonItem;
import app.layers.LayersApp;
import app.map4.LayerRegistry;
import app.poi.PhotoMessageView;
import app.ui2.NamedItem;
import app.ui3.ChoiceDialog;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** Layers L8: a shared photo near the map shows on it; its comments page rates it down with a word (SubmitPage). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class RateJobsTest extends LayersApp {

    @Test
    public void l8RatePoi() throws Exception {
        startWithData().setting("MPA", "1"); // photos shown with the shared points, as the favourites page stores it
        serve("HILLSHADE");
        // another user's photo point, as poi.addPhoto stored it, in the map's coordinates (the stand-in doesn't convert)
        app.GeoPoint at = new app.GeoPoint(11640000, 3990000, (byte) 1);
        at.convertTo((byte) GameEngine.getNetworkManager().getCoordType());
        JsonItem p = ServerState.table(app.server, "photos").addArray(null);
        p.putLong("id", 7);
        p.putString("pic", "photo_7|photo_7|photo_7");
        p.putString("title", "Spring");
        p.putString("content", "clear water");
        p.putLong("longitude", at.x);
        p.putLong("latitude", at.y);
        p.putString("upd_time", "2024-05-01 10:00:00");
        p.putString("cre_time", "2024-05-01 10:00:00");
        p.putLong("credit", 5);
        GameEngine.getNetworkManager().moveTo(at, true);
        GameEngine.getNetworkManager().setZoomLevel(14, true);
        // the layer manager's shared-points layer asks for the points near the view
        LayerRegistry.getLayerById("SHARED_POI").createLayer();
        assertTrue("photo on the map", app.runUntil(() -> GameEngine.getNetworkManager().findItem(7, 8) != null, 60000));
        PhotoMessageView photo = (PhotoMessageView) GameEngine.getNetworkManager().findItem(7, 8);
        photo.onEvent(photo); // a tap opens its details with the comments
        ChoiceDialog comments = (ChoiceDialog) GameEngine.getComponent(ChoiceDialog.class);
        java.lang.reflect.Field refresh = comments.getClass().getDeclaredField("refreshItem");
        refresh.setAccessible(true);
        comments.onEvent((NamedItem) refresh.get(comments)); // its comment entry opens the rating page
        SubmitPage rate = (SubmitPage) GameEngine.getComponent(SubmitPage.class);
        rate.directionChoice.setSelection(1); // down
        rate.wordField.onTextEntered("dried up"); // as the on-screen editor hands it back
        rate.onEvent(rate.submitButton);
        assertTrue("rated", app.runUntil(() -> ServerState.table(app.server, "comments").size2() == 1, 60000));
        JsonItem c = ServerState.table(app.server, "comments").getItem(0);
        assertEquals(7, c.getIntByKey("target"));
        assertEquals(-1, c.getIntByKey("value"));
        assertEquals("dried up", c.getStringByKey("content"));
        assertEquals(4, ServerState.find(app.server, "photos", "id", 7).getIntByKey("credit"));
    }
}
