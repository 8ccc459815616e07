package app.map4;

import static org.junit.Assert.*;

import app.GameEngine;
import app.anchor.SearchPage;
import app.ui2.MenuItem;
import app.ui2.PanelView;
import app.ui3.TextField;
import app.util.IntRect;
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
public class LayersCityJobsTest extends MapTestBase {

    @Test
    public void l5CityPicker() throws Exception {
        app = toMap(new AppHarness());
        settingsEntry(28); // 1099: the map panel's menu, whose search entry opens the search page
        MenuItem search = null;
        MenuItem root = ((MainMapView) GameEngine.uiManager).rootPanel.getRootItem();
        for (int i = 0; i < root.getItemCount(); i++) if (root.getItem(i).getDisplayText().equals(GameEngine.getLocalizedString(745))) search = root.getItem(i);
        tapMenuRow(((MainMapView) GameEngine.uiManager).rootPanel, search);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof SearchPage, 60000));
        TextField city = (TextField) field(GameEngine.getMainTemplate(), "cityField");
        app.tap(city.bounds.getCenterX(), city.bounds.getCenterY()); // the city field opens the picker
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof CityListScreen, 60000));
        CityListScreen cities = (CityListScreen) GameEngine.getMainTemplate();
        // /res/city_coord_list.dat: Beijing, Shanghai, then the Guangdong section (Guangzhou, Shenzhen)
        assertEquals(3, cities.getItemCount());
        pick(cities, 2);
        assertTrue(app.runUntil(() -> "广东".equals(cities.getItemAt(0).getText()), 60000));
        assertEquals("深圳", cities.getItemAt(2).getText());
        // picking a city hands it to the search page and closes the picker
        pick(cities, 2);
        assertTrue("picker closed", app.runUntil(() -> cities.getRootView() == null, 60000));
        assertEquals("深圳", city.getText());
    }

    /** Taps a row, then the list's menu button, which runs its select command. */
    void pick(CityListScreen cities, int row) throws Exception {
        app.tap(240, cities.getVisibleNode(row).bounds.getCenterY());
        IntRect menu = (IntRect) field(cities, "dockButtonRect", PanelView.class);
        app.tap(menu.getCenterX(), menu.getCenterY());
    }
}
