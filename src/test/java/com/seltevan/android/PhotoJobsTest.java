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

/** S9: a photo taken through the camera app, and an image picked in the gallery, are handed back to the attachment that asked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class PhotoJobsTest {
    AppHarness app;

    @After public void end() { if (app != null) app.stop(); }

    @Test
    public void s9TakePhotoAndPickImageReturnToCaller() throws Exception {
        app = StartJobsTest.startToMap(new AppHarness(), null);
        String path = GameEngine.getImageCacheDir() + "photos/1.dat";
        new java.io.File(path).getParentFile().mkdirs();
        boolean[] taken = {false};
        GameEngine.gameView.takePhoto(path, ok -> taken[0] = ok); // as AttachmentListView asks for a photo
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = started();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        java.nio.file.Files.write(new java.io.File(path).toPath(), new byte[] {1, 2, 3}); // the camera app writes the photo
        shadowOf(app.activity).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(app.runUntil(() -> taken[0], 60000));

        String[] picked = {null};
        GameEngine.gameView.pickImage(p -> picked[0] = p); // as AttachmentListView's image button asks
        org.robolectric.shadows.ShadowActivity.IntentForResult gallery = started();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        shadowOf(app.activity).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new java.io.File(path))));
        assertTrue(app.runUntil(() -> path.equals(picked[0]), 60000));
    }

    org.robolectric.shadows.ShadowActivity.IntentForResult started() throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] next = {null};
        assertTrue(app.runUntil(() -> (next[0] = shadowOf(app.activity).getNextStartedActivityForResult()) != null, 60000));
        return next[0];
    }
}
