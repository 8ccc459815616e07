/*
 * Checks the weather entry end to end. A weather.txt line stamped with the current time is written
 * into the data folder, and the settings entry opens the WeatherWidget. The test then waits for
 * the widget's two rows. Row 1 must carry both days' forecast, which is also saved to weather.dat.
 * Row 0 must carry four H:MM times, and its first pair must give a plausible day length.
 */
package app.layers;

import static org.junit.Assert.*;

import app.GameEngine;
import app.util.FileUtil;
import app.weather.WeatherWidget;
import com.seltevan.android.AppHarness;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class WeatherJobsTest extends LayersApp {
    /** L6: the weather entry shows today's and tomorrow's sunrise and sunset and the server's forecast (common.getWeatherEx). */
    @Test
    public void l6WeatherAndSunrise() throws Exception {
        startWithData();
        // The stamp is in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        write(new File(data, "weather.txt"), (now + "|Sunny|25|N3|Cloudy|12|S2\n").getBytes("UTF-8"));
        serve("HILLSHADE");
        com.seltevan.android.SettingsJobsTest.settingsEntry(app, 26); // 802
        WeatherWidget weather = (WeatherWidget) GameEngine.getComponent(WeatherWidget.class);
        assertTrue("forecast shown", app.runUntil(() -> weather.getItemCount() == 2, 10000));
        String forecast = weather.getItemAt(1).getText();
        assertTrue(forecast, forecast.contains("Sunny 25") && forecast.contains("Cloudy 12") && forecast.contains("S2"));
        assertTrue(FileUtil.readText("weather.dat").contains("Sunny"));
        // at the map's position (about 40 N): today's and tomorrow's sunrise and sunset as H:MM, a day of 9 to 15.5 hours
        java.util.regex.Matcher t = java.util.regex.Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(weather.getItemAt(0).getText());
        int[] minutes = new int[4];
        for (int i = 0; i < 4; i++) {
            assertTrue(t.find());
            minutes[i] = Integer.parseInt(t.group(1)) * 60 + Integer.parseInt(t.group(2));
        }
        // Sunrise and sunset are counted in minutes past midnight, and adding 1440 keeps the
        // difference non-negative. For example, 6:30 and 18:45 give (1125 - 390 + 1440) % 1440 =
        // 735 minutes, which lies inside 540 to 930.
        int day = (minutes[1] - minutes[0] + 1440) % 1440;
        assertTrue("day length " + day, day > 540 && day < 930);
    }
}
