package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.filebrowser.FileBrowserScreen;
import app.ui3.ImageGrid;
import app.util.IntRect;
import com.seltevan.android.AppHarness;
import com.seltevan.android.SettingsJobsTest;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.ServerState;

/** U3 pickers where jobs open them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class UiPickersJobsTest extends LayersApp {
    /** U3 icon: the profile's face opens the icon grid; the tapped icon is the face the profile saves on the server. */
    @Test
    public void u3IconPicker() throws Exception {
        startWithData();
        serve("HILLSHADE");
        SettingsJobsTest.settingsEntry(app, 15); // my profile
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ProfileScreen, 60000));
        ProfileScreen profile = (ProfileScreen) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> profile.idField.getText().length() > 0, 60000)); // the server's answer is in
        IntRect face = profile.faceView.bounds;
        app.tap(face.getCenterX(), face.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof ImageGrid, 60000));
        app.tap(207, 195); // 8 icons a row: the third row's fourth icon
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == profile, 60000));
        assertEquals(19, profile.faceView.getSelectedIndex());
        IntRect save = profile.refreshButton.bounds;
        app.tap(save.getCenterX(), save.getCenterY());
        assertTrue(app.runUntil(() -> "19".equals(ServerState.find(app.server, "users", "account", "walker").getStringByKey("face")), 60000));
    }

    /** U3 file: the vector layer form's theme field opens the file browser on offline/themes; the tapped file is its theme. */
    @Test
    public void u3FileBrowser() throws Exception {
        startWithData();
        serve("HILLSHADE");
        write(new File(GameEngine.getImageCacheDir() + "offline/themes/hills.xml"), "<rendertheme/>".getBytes());
        LayerListScreen layers = new LayerListScreen(null, 2); // the layer manager's vector map tab
        GameEngine.registerScene(layers);
        layers.onEvent(layers.openButton);
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof MapsforgeLayerEditor, 60000));
        MapsforgeLayerEditor form = (MapsforgeLayerEditor) GameEngine.getMainTemplate();
        assertTrue(app.runUntil(() -> form.renderTheme.bounds.y > 0, 60000)); // the form is laid out
        IntRect theme = form.renderTheme.bounds;
        app.tap(theme.getCenterX(), theme.getCenterY());
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() instanceof FileBrowserScreen, 60000));
        app.tap(100, 104); // its rows: "..", hills.xml
        assertTrue(app.runUntil(() -> GameEngine.getMainTemplate() == form, 60000));
        assertEquals("offline/themes/hills.xml", form.renderTheme.getText());
    }
}
