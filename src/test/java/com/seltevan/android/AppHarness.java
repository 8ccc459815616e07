package com.seltevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import app.speech.WavFile;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.drawing2.GameSurfaceView;
import app.util.ConfigStore;
import app.map.FileStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import server.StubServer;

/**
 * The host side of the program under Robolectric, shared by the start command and the tests: starts
 * the real MainActivity, runs the main looper beside the engine's own threads, feeds touches, keys
 * and text to the Activity as a user would, and hands the engine's GameSurfaceView a SurfaceHolder
 * that draws into a screen-sized Bitmap (Robolectric's SurfaceView gives no canvas). It also plays
 * the rest of the device: intents from other apps (open, send, view), answers to the program's
 * requests for a result (pick, cancel), GPS fixes, the battery, two-finger pinches, a microphone
 * that gives sound at its real rate, a text-to-speech engine, installed packages, the compass, pressure
 * and temperature sensors and the phone's signal (sensors, heading, pressure, temperature, signal,
 * install); it keeps every intent the program starts and every text it puts on the clipboard
 * (started, clips), reports what it speaks and the clips it plays, and can keep the app's storage in
 * a folder across starts (keep).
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
    /** Where the host reports what the program hands to the device (started intents, clipboard, the end); null: silent. */
    public PrintStream log;
    /** As Android does, destroy the activity once the program finishes itself (the start command; a test's JVM would end with it). */
    public boolean destroyOnFinish;
    public volatile boolean finished;
    /** Every intent the program started, in order, and every text it put on the clipboard. */
    public final List<Intent> started = new CopyOnWriteArrayList<>();
    public final List<String> clips = new CopyOnWriteArrayList<>();
    final Set<IntentForResult> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    final List<IntentForResult> waiting = new ArrayList<>();
    /** The activity that started each request in waiting (ShadowResultActivity): its answer goes there. */
    final Map<IntentForResult, Activity> askers = new IdentityHashMap<>();
    long lastFix;
    /** The folder that keeps the app's storage across starts (keep), or null. */
    public File storage;
    TextToSpeech speech;
    int spoken;
    static Map<String, byte[]> bundledClips;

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
        ShadowAudioRecord.setSourceProvider(AppHarness::microphone);
        ShadowAudioTrack.addAudioDataListener(this::played);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.addPrimaryClipChangedListener(() -> {
            ClipData clip = clipboard.getPrimaryClip();
            String text = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).getText());
            clips.add(text);
            report("clipboard: " + text);
        });
        controller = intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        run(500);
        return this;
    }

    /**
     * Hands the program an intent from another app: the start when it isn't running, else (its
     * launch mode being standard) a new MainActivity on top of the one running, which pauses and stops.
     */
    public void deliver(Intent intent) throws Exception {
        if (activity == null) {
            start(intent);
            return;
        }
        ActivityController<MainActivity> below = controller;
        below.pause();
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
        below.stop();
        run(500);
    }

    /** A file manager's "open with": VIEW with the file's Uri and MIME type. */
    public void open(File file) throws Exception {
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime(file)));
    }

    /** Another app's share: SEND with one file, SEND_MULTIPLE with several. */
    public void send(File... files) throws Exception {
        if (files.length == 1) {
            deliver(new Intent(Intent.ACTION_SEND).setType(mime(files[0])).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0])));
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(Uri.fromFile(f));
        deliver(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    /** A link tapped in another app (geo:LAT,LON or any other Uri). */
    public void view(String uri) throws Exception {
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    static String mime(File f) {
        String n = f.getName().toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "gpx": return "application/gpx+xml";
            case "kml": return "application/vnd.google-earth.kml+xml";
            case "kmz": return "application/vnd.google-earth.kmz";
            case "zip": return "application/zip";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    /** The newest request for a result that has no answer yet, or null. */
    public IntentForResult waiting() {
        watch();
        return waiting.isEmpty() ? null : waiting.get(waiting.size() - 1);
    }

    /**
     * Answers the program's pending request for a result with the file, as the app it asked would
     * (to the activity that asked, as all answers):
     * the camera writes the photo where it was asked to, a picker returns the file's Uri, an Activity
     * of the program's own (the QR scanner) runs on the file as its picture.
     */
    public void pick(File file) throws Exception {
        IntentForResult request = waiting();
        if (request == null) throw new IllegalStateException("nothing waits for a result");
        Intent asked = request.intent;
        int code = Activity.RESULT_OK;
        Intent result = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out != null) { // the file behind the program's FileProvider Uri, content://AUTHORITY/root/PATH (through the
                // ContentResolver, closing the stream needs java.io opened to Robolectric on Java 17)
                Files.copy(file.toPath(), new File(out.getPath().replaceFirst("^/root/", "/")).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (asked.getComponent() != null) {
            Activity other = Robolectric.buildActivity(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class),
                    new Intent(asked).setData(Uri.fromFile(file))).setup().get();
            code = shadowOf(other).getResultCode();
            result = shadowOf(other).getResultIntent();
        } else {
            result = new Intent().setDataAndType(Uri.fromFile(file), mime(file));
        }
        answer(request, code, result);
    }

    /** Answers the program's pending request for a result as cancelled (the user backed out). */
    public void cancel() throws Exception {
        IntentForResult request = waiting();
        if (request == null) throw new IllegalStateException("nothing waits for a result");
        answer(request, Activity.RESULT_CANCELED, null);
    }

    void answer(IntentForResult request, int code, Intent result) throws InterruptedException {
        waiting.remove(request);
        Activity asker = askers.remove(request);
        shadowOf(asker != null ? asker : activity).receiveResult(request.intent, code, result);
        run(300);
    }

    /** A fix from the phone's GPS receiver, through the platform's GPS provider. */
    public void fix(double lat, double lon, double alt) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(5);
        lastFix = Math.max(System.currentTimeMillis(), lastFix + 1);
        l.setTime(lastFix);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(l);
        run(300);
    }

    /** The system's sticky battery broadcast at the given charge. */
    public void battery(int percent) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        run(300);
    }

    /** The microphone: silence at the recording's own rate, each read taking as long as its sound lasts. */
    static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        int bytesPerSample = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : record.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        double nanosPerByte = 1e9 / ((double) record.getSampleRate() * record.getChannelCount() * bytesPerSample);
        return new ShadowAudioRecord.AudioRecordSource() {
            void take(int bytes) { // a blocking read of the device, which an interrupt doesn't cut short
                long due = System.nanoTime() + (long) (bytes * nanosPerByte);
                boolean interrupted = false;
                for (long left; (left = due - System.nanoTime()) > 0; ) {
                    try {
                        Thread.sleep(left / 1000000, (int) (left % 1000000));
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) Thread.currentThread().interrupt();
            }

            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                take(size);
                Arrays.fill(data, offset, offset + size, (byte) (bytesPerSample == 1 ? 0x80 : 0));
                return size;
            }

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                take(size * 2);
                Arrays.fill(data, offset, offset + size, (short) 0);
                return size;
            }

            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                take(size * 4);
                Arrays.fill(data, offset, offset + size, 0f);
                return size;
            }

            public int readInDirectBuffer(java.nio.ByteBuffer buffer, int size, boolean blocking) {
                take(size);
                for (int k = 0; k < size; k++) buffer.put(k, (byte) 0);
                return size;
            }
        };
    }

    /** Takes up what the program handed to the device since the last look: started intents, its end. */
    void watch() {
        Object instrumentation = org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<IntentForResult> all = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
        for (int k = 0; k < all.size(); k++) {
            IntentForResult r = all.get(k);
            if (!seen.add(r)) continue;
            started.add(r.intent);
            if (r.requestCode >= 0) {
                waiting.add(r);
                askers.put(r, ShadowResultActivity.starters.remove(r.intent));
            }
            report("started " + line(r.intent) + (r.requestCode >= 0 ? " (waits for a result: pick FILE or cancel)" : ""));
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != speech) { // the platform's speech engine is ready, as a device's reports once bound
            speech = tts;
            spoken = 0;
            if (shadowOf(tts).getOnInitListener() != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        if (speech != null) {
            List<String> said = shadowOf(speech).getSpokenTextList();
            for (; spoken < said.size(); spoken++) report("spoke: " + said.get(spoken));
        }
        if (destroyOnFinish && !finished && activity != null && activity.isFinishing()) {
            finished = true;
            report("the program finished itself: its activity is destroyed");
            controller.pause().stop();
            save();
            controller.destroy(); // MainActivity.onDestroy ends the process
        }
    }

    /** An intent as one line: action, data, type, component, extras' keys. */
    public static String line(Intent i) {
        return i.getAction() + " data=" + i.getDataString() + " type=" + i.getType()
                + (i.getComponent() == null ? "" : " component=" + i.getComponent().getClassName())
                + " extras=" + (i.getExtras() == null ? "[]" : new java.util.TreeSet<>(i.getExtras().keySet()).toString());
    }

    void report(String s) {
        if (log != null) log.println(s);
    }

    public void stop() {
        // not destroyed: MainActivity.onDestroy ends the whole process (System.exit), the test JVM with it
        if (controller != null) controller.pause().stop();
        save();
        if (server != null) server.stop();
    }

    /** The app's data folder (files, preferences, databases), a fresh temporary folder of Robolectric's for each run. */
    static File dataDir() {
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
    }

    /**
     * Keeps the app's storage in dir, as a phone keeps an app's data: the external storage and the
     * app's external files are dir/external-storage and dir/external-files (the same paths at every
     * start, as on a phone); the data folder (files, preferences, databases) is put in place from
     * dir/data now, before anything reads it, and put back there at the end (stop, or the program
     * finishing itself).
     */
    public AppHarness keep(File dir) throws IOException {
        storage = dir.getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "external-storage").toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(storage, "external-files").toPath());
        copy(new File(storage, "data").toPath(), dataDir().toPath());
        return this;
    }

    void save() {
        if (storage == null) return;
        try {
            java.nio.file.Path to = new File(storage, "data").toPath();
            if (Files.exists(to)) try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(to)) {
                for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
            copy(dataDir().toPath(), to);
            report("storage kept in " + storage);
        } catch (IOException e) {
            report("storage not kept: " + e);
        }
    }

    static void copy(java.nio.file.Path from, java.nio.file.Path to) throws IOException {
        if (!Files.exists(from)) return;
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(from)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
                java.nio.file.Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** A clip written whole to an AudioTrack in static mode (the program's bundled clips; a stream is push-to-talk): reported by the bundled file it came from. */
    void played(AudioTrack track, byte[] data, AudioFormat format) {
        try { // only watches: nothing here may reach the program's playing thread
            Integer mode = ReflectionHelpers.getField(track, "mDataLoadMode");
            if (mode == null || mode != AudioTrack.MODE_STATIC) return;
            String name = null;
            for (Map.Entry<String, byte[]> e : bundledClips().entrySet()) if (Arrays.equals(e.getValue(), data)) name = e.getKey();
            report("played: " + (name != null ? name : "a clip") + " (" + data.length * 1000L / Math.max(1, format.getFrameSizeInBytes() * format.getSampleRate()) + " ms)");
        } catch (RuntimeException e) {
            report("played: a clip");
        }
    }

    /** The .wav files bundled in the program's /res, by name, as their sound data. */
    static synchronized Map<String, byte[]> bundledClips() {
        if (bundledClips != null) return bundledClips;
        bundledClips = new java.util.LinkedHashMap<>();
        try {
            java.net.URL conf = AppHarness.class.getResource("/res/conf.ini");
            if (conf != null && "file".equals(conf.getProtocol())) {
                java.nio.file.Path res = new File(conf.toURI()).getParentFile().toPath();
                try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(res)) {
                    for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
                        if (p.toString().toLowerCase().endsWith(".wav"))
                            bundledClips.put("/res/" + res.relativize(p).toString().replace(File.separatorChar, '/'), new WavFile(Files.readAllBytes(p)).getBytes());
                    }
                }
            }
        } catch (Exception e) {
            // a clip that isn't matched is reported without its name
        }
        return bundledClips;
    }

    /** The device's compass (rotation vector), barometer and thermometer, present from the start so the program finds and registers them. */
    public void sensors() {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE, Sensor.TYPE_AMBIENT_TEMPERATURE})
            if (sm.getDefaultSensor(type) == null) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
    }

    /** The rotation vector sensor's reading for the phone lying flat with its top towards the given heading (degrees from north, clockwise). */
    public void heading(float degrees) throws InterruptedException {
        double half = Math.toRadians(-degrees) / 2;
        sense(Sensor.TYPE_ROTATION_VECTOR, 1, 0, 0, (float) Math.sin(half), (float) Math.cos(half));
    }

    /** The barometer's readings (hPa) for a moment: five of them. */
    public void pressure(float hpa) throws InterruptedException {
        sense(Sensor.TYPE_PRESSURE, 5, hpa);
    }

    /** The ambient thermometer's readings (degrees Celsius) for a moment: five of them. */
    public void temperature(float celsius) throws InterruptedException {
        sense(Sensor.TYPE_AMBIENT_TEMPERATURE, 5, celsius);
    }

    void sense(int type, int times, float... values) throws InterruptedException {
        SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sm.getDefaultSensor(type);
        if (sensor == null) throw new IllegalStateException("the device has no such sensor (sensors() adds them before the start)");
        boolean heard = false;
        for (android.hardware.SensorEventListener l : shadowOf(sm).getListeners()) heard |= shadowOf(sm).hasListener(l, sensor);
        if (!heard) report("sensor type " + type + ": the program doesn't listen to it (yet)");
        for (int k = 0; k < times; k++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
            run(20);
        }
        run(200);
    }

    /** The phone's network in service with a GSM signal of the given strength (dBm), through the telephony listener. */
    public void signal(int dbm) throws InterruptedException {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(inService);
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build());
        run(300);
    }

    /** Installs another app by its package name (a map app the program can hand a route to). */
    public void install(String pkg) throws InterruptedException {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        run(100);
    }

    /** Runs the main looper and the engine's threads for the given time. */
    public void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (finished) return;
            attachSurface();
            watch();
            Thread.sleep(20);
        }
    }

    /** Runs until the condition holds, for at most the given time; returns whether it held. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            if (holds(condition)) return true;
            run(50);
        }
        return holds(condition);
    }

    /** The engine's thread may be changing the screens the condition reads: a null met midway is "not yet". */
    static boolean holds(java.util.function.BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (NullPointerException e) {
            return false;
        }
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

    /** Two fingers, 100 px apart across X Y, moving apart (or together) to SCALE times that distance. */
    public void pinch(int x, int y, float scale) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        fingers(down, MotionEvent.ACTION_DOWN, 1, x, y, 50);
        run(30);
        fingers(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, 50);
        float half = 50;
        for (int s = 1; s <= 10; s++) {
            run(30);
            half = 50 * (1 + (scale - 1) * s / 10);
            fingers(down, MotionEvent.ACTION_MOVE, 2, x, y, half);
        }
        run(30);
        fingers(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, half);
        fingers(down, MotionEvent.ACTION_UP, 1, x, y, half);
        run(300);
    }

    void fingers(long down, int action, int count, int x, int y, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int k = 0; k < count; k++) {
            props[k] = new MotionEvent.PointerProperties();
            props[k].id = k;
            props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].x = k == 0 ? x - half : x + half;
            coords[k].y = y;
            coords[k].pressure = 1;
            coords[k].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        feed(e);
        e.recycle();
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        feed(e);
        e.recycle();
    }

    /** True while a real Android form (FormView) is shown in place of the drawn surface. */
    boolean form() {
        return MainActivity.mainView instanceof app.drawing2.FormView;
    }

    /** A form's buttons get touches through the view tree; the drawn surface through the engine. */
    void feed(MotionEvent e) {
        if (form()) activity.dispatchTouchEvent(e);
        else activity.onTouchEvent(e);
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

    /** Types into the on-screen editor when one is open and presses its Done, else sends the characters as keys. */
    public void text(String s) throws InterruptedException {
        enter(s, true);
    }

    /** Types into the on-screen editor when one is open (its text becomes s) without pressing Done, else sends the characters as keys. */
    public void type(String s) throws InterruptedException {
        enter(s, false);
    }

    void enter(String s, boolean done) throws InterruptedException {
        EditText edit = find(activity.getWindow().getDecorView(), EditText.class);
        if (edit != null) {
            edit.setText(s);
            if (done) edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray());
            for (KeyEvent k : keys == null ? new KeyEvent[0] : keys) {
                if (k.getAction() == KeyEvent.ACTION_DOWN) activity.onKeyDown(k.getKeyCode(), k);
                else activity.onKeyUp(k.getKeyCode(), k);
            }
        }
        run(300);
    }

    /** Presses Done on the open on-screen editor. */
    public void done() throws InterruptedException {
        EditText edit = find(activity.getWindow().getDecorView(), EditText.class);
        if (edit != null) {
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            run(300);
        } else {
            throw new IllegalStateException("no on-screen editor is open");
        }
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
        Bitmap pic = screen;
        if (form()) {
            pic = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            activity.getWindow().getDecorView().draw(new Canvas(pic));
        }
        try (FileOutputStream out = new FileOutputStream(new File(file))) {
            pic.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
