package com.seltevan.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import app.GeoPoint;
import app.map.FileStore;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.GameEngine;
import app.layers.LoginPage;
import app.trace.DeviceListScreen;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ui.dialog.ProgressDialog;
import ui.dialog.SplashScene;

/** S7: battery, compass, barometric altitude, temperature and phone signal reach the program from the device's broadcasts, sensors and telephony. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class SensorJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s7SensorsBatteryAndSignalFromDevice() throws Exception {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        app = new AppHarness().setting("SSCB", "1"); // the map's compass dial switched on (1391) in an earlier run
        app.sensors(); // the device's compass, barometer and thermometer, as the start command has them
        app = StartJobsTest.startToMap(app, null);
        assertTrue(app.runUntil(() -> GameEngine.getNetworkManager().isCompassEnabled(), 3000)); // the dial is on the map from the start
        app.battery(42);
        assertTrue(app.runUntil(() -> GameEngine.gameView.getLevel() == 42, 3000));
        // the compass listens once the start's delayed orientation step has run; the device turns to face west (270),
        // which the program keeps as 360 minus the azimuth
        android.hardware.Sensor rotation = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
        assertTrue(app.runUntil(() -> shadowOf(sm).hasListener(app.activity.gpsTracker, rotation), 60000));
        app.run(3000); // the map at rest: nothing else repaints it
        app.heading(270);
        assertEquals(90, app.activity.getHeadingOffset(), 1);
        assertTrue(app.runUntil(() -> Math.abs(GameEngine.getMapView().getHeading() - 90) <= 1, 1000)); // the map's compass dial turns with it at once

        // five readings each are averaged: 900 hPa is about 988.65 m up
        android.hardware.Sensor pressure = sm.getDefaultSensor(android.hardware.Sensor.TYPE_PRESSURE);
        android.hardware.Sensor temperature = sm.getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
        assertTrue(app.runUntil(() -> shadowOf(sm).hasListener(app.activity.gpsTracker, pressure) && shadowOf(sm).hasListener(app.activity.gpsTracker, temperature), 60000));
        app.pressure(900);
        app.temperature(22);
        assertEquals(988650, app.activity.counter, 50); // the height in millimetres
        assertEquals(90000, GameEngine.gameView.currentRadius()); // the pressure in pascals, kept with recorded points
        assertEquals(22, GameEngine.gameView.getMaxItems()); // kept with each phone fix, shown on the map's status line

        // the phone's service state and signal strength from the telephony listener
        app.signal(-73);
        assertTrue(app.runUntil(() -> MainActivity.getSignalQuality() == (20 << 8 | 2), 60000)); // -73 dBm is 20 ASU
    }
}
