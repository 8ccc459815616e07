package app.debug;

import static org.junit.Assert.assertTrue;

import app.GameEngine;
import app.gps.DeviceHost;
import app.gps.DeviceMenuJobsTest;
import app.gps.MainMenu;
import app.track3.GpsBluetoothConnection;
import com.seltevan.android.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.OptionList;

/** D5 (jobs.md): the Bluetooth debug screen from the device menu (debug mode) shows the receiver's debug lines and switches its radio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class DebugJobsTest extends DeviceHost {

    @Test
    public void d5BluetoothDebugScreen() throws Exception {
        GpsBluetoothConnection gps = connect(new AppHarness());
        assertTrue(app.runUntil(gps::isReady, 60000));
        GameEngine.settings.debugMode = 1;
        gps.showMenu();
        assertTrue(app.runUntil(() -> GameEngine.displayView.getFocusView() instanceof OptionList, 60000));
        DeviceMenuJobsTest.pick((OptionList) GameEngine.displayView.getFocusView(), MainMenu.class); // the device menu's entry 390
        assertTrue(app.runUntil(() -> GameEngine.displayView.getFocusView() instanceof MainMenu, 60000));
        MainMenu menu = (MainMenu) GameEngine.displayView.getFocusView();
        for (int i = 0; i < menu.getVisibleNodeCount(); i++) {
            if (Integer.valueOf(27).equals(menu.getVisibleNode(i).userData)) menu.selectIndex(i);
        }
        menu.activateSelected(0, 0); // "BT DEBUG"
        assertTrue(app.runUntil(() -> GameEngine.displayView.getFocusView() instanceof BtDebugScreen, 60000));
        BtDebugScreen screen = (BtDebugScreen) GameEngine.displayView.getFocusView();
        receiver.sendLine("$DEBUG|RSSI -71");
        assertTrue(app.runUntil(() -> screen.getVisibleNodeCount() > 0 && "RSSI -71".equals(screen.getVisibleNode(0).caption), 60000));
        screen.onEvent(screen.rxOnItem);
        assertTrue(app.runUntil(() -> receiver.received.contains("$GPSNCFG,RFD,1,R,ADCG"), 60000));
    }
}
