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

/** S7: the battery level and the compass heading reach the program from the device's broadcasts and sensors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class SensorJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s7BatteryAndCompassFromDevice() throws Exception {
        android.hardware.SensorManager sm = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ROTATION_VECTOR));
        app = StartJobsTest.startToMap(new AppHarness(), null);
        app.activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 21).putExtra(android.os.BatteryManager.EXTRA_SCALE, 50));
        assertTrue(app.runUntil(() -> GameEngine.gameView.getLevel() == 42, 3000));
        // the compass listens once the start's delayed orientation step has run; the device turns 90 degrees
        assertTrue(app.runUntil(() -> shadowOf(sm).hasListener(app.activity.gpsTracker), 4000));
        float half = (float) Math.sin(Math.PI / 4);
        android.hardware.SensorEvent e = org.robolectric.shadows.SensorEventBuilder.newBuilder(
                sm.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR), new float[] {0, 0, half, half}).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        assertEquals(90, app.activity.getHeadingOffset(), 1);
    }
}
