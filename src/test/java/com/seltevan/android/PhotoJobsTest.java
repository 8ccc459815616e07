/*
 * Tests the two ways an attachment gets an image: takePhoto asks the camera to capture into a
 * given path, and pickImage asks for any image and hands back a file path. Each request shows up
 * as app.waiting(); the test checks its intent, answers it through the harness, and waits for the
 * callback. The last round registers a downloads documents provider so that a picked document URI
 * with a non-numeric id is resolved, and it expects a null path rather than an exception.
 */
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
        // A local that a lambda captures must be effectively final, so a one-element array carries
        // the callback's result out; picked below works the same way.
        boolean[] taken = {false};
        GameEngine.gameView.takePhoto(path, ok -> taken[0] = ok); // as AttachmentListView asks for a photo
        assertTrue(app.runUntil(() -> app.waiting() != null, 60000));
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, app.waiting().intent.getAction());
        java.io.File photo = new java.io.File(app.activity.getCacheDir(), "photo.jpg");
        // The photo is three bytes, so the later length check of 3 shows that its content was
        // copied into path.
        java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
        app.pick(photo); // the camera app writes the photo where it was asked to
        assertTrue(app.runUntil(() -> taken[0], 60000));
        assertEquals(3, new java.io.File(path).length());

        String[] picked = {null};
        GameEngine.gameView.pickImage(p -> picked[0] = p); // as AttachmentListView's image button asks
        assertTrue(app.runUntil(() -> app.waiting() != null, 60000));
        assertEquals(Intent.ACTION_GET_CONTENT, app.waiting().intent.getAction());
        assertEquals("image/*", app.waiting().intent.getType());
        app.pick(photo);
        assertTrue(app.runUntil(() -> photo.getPath().equals(picked[0]), 60000));

        // an image picked in Downloads, whose document id is no number (msf:31 from Android 10 on): no path, no crash
        android.content.pm.ProviderInfo downloads = new android.content.pm.ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "com.android.providers.downloads.DownloadStorageProvider";
        shadowOf(app.activity.getPackageManager()).addOrUpdateProvider(downloads);
        // Registering the provider with a DocumentsContract.PROVIDER_INTERFACE filter makes the
        // platform count the authority as a documents provider, so the answered URI is treated as
        // a document URI.
        shadowOf(app.activity.getPackageManager()).addIntentFilterForProvider(new android.content.ComponentName(downloads.packageName, downloads.name),
                new android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE));
        GameEngine.gameView.pickImage(p -> picked[0] = p);
        assertTrue(app.runUntil(() -> app.waiting() != null, 60000));
        // answer is used here instead of pick, so the result carries a content URI with the
        // document id msf:31 rather than a file.
        app.answer(app.waiting(), android.app.Activity.RESULT_OK, new Intent().setData(android.provider.DocumentsContract.buildDocumentUri(downloads.authority, "msf:31")));
        // picked[0] still holds the earlier photo path, so this wait ends only when the callback
        // overwrites it with null.
        assertTrue(app.runUntil(() -> picked[0] == null, 60000));
    }
}
