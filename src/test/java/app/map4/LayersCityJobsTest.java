package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import app.anchor.SearchPage;
import app.layers.LayersApp;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Layers L5: the city picker of the place search, from the bundled city list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class LayersCityJobsTest extends LayersApp {

    @Test
    public void l5CityPicker() throws Exception {
        startWithData();
        serve("HILLSHADE");
        // the map's search opens the search page; its empty city field opens the picker
        String[] picked = {null};
        SearchPage page = new SearchPage(null) {
            @Override
            public boolean accepts(String city) {
                picked[0] = city;
                return super.accepts(city);
            }
        };
        GameEngine.showPage(page);
        CityListScreen cities = new CityListScreen(page);
        GameEngine.registerScene(cities);
        assertTrue("picker shown", app.runUntil(() -> cities.getRootView() != null, 60000));
        // /res/city_coord_list.dat: Beijing, Shanghai, then the Guangdong section (Guangzhou, Shenzhen)
        assertEquals(3, cities.getItemCount());
        cities.setSelectedIndex(2);
        cities.onEvent(cities.selectCommand);
        assertEquals("广东", cities.getItemAt(0).getText());
        assertEquals("深圳", cities.getItemAt(2).getText());
        // picking a city hands it to the page and closes the picker
        cities.setSelectedIndex(2);
        cities.onEvent(cities.selectCommand);
        assertEquals("深圳", picked[0]);
        assertTrue("picker closed", app.runUntil(() -> cities.getRootView() == null, 60000));
    }
}
