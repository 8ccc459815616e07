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

/** S9: a photo taken through the camera app is handed back to the attachment that asked for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PhotoJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s9TakePhotoReturnsToCaller() throws Exception {
        app = StartJobsTest.startToMap(new AppHarness(), null);
        String path = GameEngine.getImageCacheDir() + "photos/1.dat";
        new java.io.File(path).getParentFile().mkdirs();
        boolean[] taken = {false};
        GameEngine.gameView.takePhoto(path, ok -> taken[0] = ok); // as AttachmentListView asks for a photo
        app.run(300);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        java.nio.file.Files.write(new java.io.File(path).toPath(), new byte[] {1, 2, 3}); // the camera app writes the photo
        shadowOf(app.activity).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(app.runUntil(() -> taken[0], 3000));
    }
}
