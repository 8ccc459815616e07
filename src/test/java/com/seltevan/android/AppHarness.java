package com.seltevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.drawing2.GameSurfaceView;
import app.util.ConfigStore;
import app.map.FileStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import server.StubServer;

/**
 * The host side of the program under Robolectric, shared by the start command and the tests: starts
 * the real MainActivity, runs the main looper beside the engine's own threads, feeds touches, keys
 * and text to the Activity as a user would, and hands the engine's GameSurfaceView a SurfaceHolder
 * that draws into a screen-sized Bitmap (Robolectric's SurfaceView gives no canvas).
 * Classes that use it run with @GraphicsMode(NATIVE) and @Config(qualifiers = AppHarness.SCREEN).
 */
public class AppHarness {
    public static final String SCREEN = "w480dp-h800dp-mdpi";
    public static final int WIDTH = 480, HEIGHT = 800;
    public final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public StubServer server;
    GameSurfaceView surface;

    final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public boolean isCreating() { return false; }
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
        public Canvas lockCanvas() { return new Canvas(screen); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) {}
        public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
        public Surface getSurface() { return null; }
    };

    /** Starts the server stand-in on a free port with a fresh data folder and points SERVER_HOST at it. */
    public AppHarness withServer() throws IOException {
        server = StubServer.start(0, 0, Files.createTempDirectory("server").toString());
        setting("SERVER_HOST", "127.0.0.1:" + server.port());
        return this;
    }

    /** Stores a setting before the start, as an earlier run of the program would have. */
    public AppHarness setting(String key, String value) {
        FileStore.context = RuntimeEnvironment.getApplication();
        ConfigStore.load();
        ConfigStore.put(key, value);
        ConfigStore.save();
        return this;
    }

    /** Starts the program with every permission of the manifest granted, as on the user's first yes. */
    public AppHarness start() throws Exception {
        return start(null);
    }

    public AppHarness start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        run(500);
        return this;
    }

    public void stop() {
        // not destroyed: MainActivity.onDestroy ends the whole process (System.exit), the test JVM with it
        if (controller != null) controller.pause().stop();
        if (server != null) server.stop();
    }

    /** Runs the main looper and the engine's threads for the given time. */
    public void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            attachSurface();
            Thread.sleep(20);
        }
    }

    /** Runs until the condition holds, for at most the given time; returns whether it held. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) return true;
            run(50);
        }
        return condition.getAsBoolean();
    }

    void attachSurface() {
        GameSurfaceView view = find(activity.getWindow().getDecorView(), GameSurfaceView.class);
        if (view != null && view != surface) {
            surface = view;
            view.layout(0, 0, WIDTH, HEIGHT);
            view.surfaceCreated(holder);
            view.surfaceChanged(holder, 1, WIDTH, HEIGHT);
        }
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = g.getChildCount() - 1; k >= 0; k--) {
                T f = find(g.getChildAt(k), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.onTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(60);
        touch(MotionEvent.ACTION_UP, x, y);
        run(300);
    }

    public void longPress(int x, int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(1500);
        touch(MotionEvent.ACTION_UP, x, y);
        run(300);
    }

    public void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int s = 1; s <= 10; s++) {
            run(30);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 10, y1 + (y2 - y1) * s / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(300);
    }

    public void key(int code) throws InterruptedException {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(60);
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        run(200);
    }

    /** Types into the on-screen editor when one is open, else sends the characters as keys. */
    public void text(String s) throws InterruptedException {
        EditText edit = find(activity.getWindow().getDecorView(), EditText.class);
        if (edit != null) {
            edit.setText(s);
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray());
            for (KeyEvent k : keys == null ? new KeyEvent[0] : keys) {
                if (k.getAction() == KeyEvent.ACTION_DOWN) activity.onKeyDown(k.getKeyCode(), k);
                else activity.onKeyUp(k.getKeyCode(), k);
            }
        }
        run(300);
    }

    /** The receiver that `bt` put near the phone, or null. */
    public BtReceiver receiver;

    /** `bt`: Bluetooth on, and the Bluetooth GPS receiver stand-in nearby for the app's scans to find and connect (BtReceiver). */
    public BtReceiver bt() {
        if (receiver == null) receiver = new BtReceiver(activity);
        return receiver;
    }

    public void shot(String file) throws Exception {
        run(100);
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
