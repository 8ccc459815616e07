/*
 * Bridges the Android platform and GameEngine for the whole app. It sets up the window, loads
 * ConfigStore and registers storage roots, then starts the phone-signal, sensor and
 * battery/connectivity monitors. It turns touch and key events into calls on the engine's root
 * component. It also carries out the engine's platform requests (photo, image pick, Bluetooth, QR
 * scan, sharing, links, sign-in) through startActivityForResult, and onActivityResult matches each
 * result by its request code. Long-lived state is held in static fields (instance, uiHandler,
 * rootLayout, the monitors), so it outlives any one activity object. Startup must run onCreate →
 * initLibraries → initEnvironment (creates uiHandler and mainThread) → startupCheck →
 * initCacheDirs → startTracking, because postToUi and the thread checks depend on the fields set
 * in initEnvironment.
 */
package com.seltevan.android;

import app.GameEngine;
import app.GeoPoint;
import app.core.Crc32Calculator;
import app.core.DismissableView;
import app.drawing2.Displayable;
import app.filebrowser.MessageListener;
import app.files.NameRegistry;
import app.map.FileStore;
import app.map4.OfflineImporter;
import app.mqtt.VoiceSession;
import app.photo.PhotoCallback;
import app.tasks.TaskBase;
import app.ui2.Component;
import app.ui2.PanelView;
import app.ui2.ScreenRoot;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.KeyMapConfig;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MainActivity extends Activity {
	/**
	 * Set true by initCacheDirs and false by onDestroy. It gates one-time config loading and
	 * storage registration, and the engine calls made in onPause and onResume.
	 */
	static boolean appStarted;

	/**
	 * Stays -1 until the first construction. It then keeps that first randomSeed for the life of
	 * the process, because later constructors only replace randomSeed.
	 */
	public static int sessionToken = -1;
	/**
	 * Drawn anew on each construction: Math.random() below 1 times 2147483647, truncated, gives
	 * 0..2147483646.
	 */
	public static int randomSeed = 0;

	/**
	 * The most recently constructed activity. Static helpers and posted runnables reach the live
	 * window through it.
	 */
	public static MainActivity instance;

	/**
	 * Created and dismissed once in initEnvironment. Later activity instances only rebind it to
	 * themselves, and onDestroy clears it.
	 */
	static DismissableView sdkHelper;
	/**
	 * The last view passed to setMainView. initEnvironment re-attaches it when the activity is
	 * recreated, and onTouchEvent reads its screen position as a fallback offset.
	 */
	static View mainView;
	/**
	 * Null until initEnvironment runs, so postToUi, postToUiDelayed and openUri must not be called
	 * before onCreate has run.
	 */
	public static Handler uiHandler;
	/**
	 * Non-null while MainService has been started as a foreground service. Because the field is
	 * static, onCreate starts the service only once per process, and stopForegroundService clears
	 * the field.
	 */
	static Intent serviceIntent;
	/**
	 * Created by startTracking and torn down by stopAllServices. Pressure, temperature,
	 * accelerometer and orientation listening are started and stopped through calls on it.
	 */
	static SensorMonitor gpsTracker;
	/**
	 * Registered for both signal-strength and service-state callbacks. getSignalQuality reads the
	 * latest values it stored.
	 */
	static PhoneStateMonitor signalListener;
	
	/**
	 * One receiver instance is registered twice on the application context, for battery changes
	 * and for connectivity changes. It therefore stays live beyond this activity until
	 * stopAllServices unregisters it.
	 */
	static DownloadEntry batteryReceiver;
	/**
	 * Cancelled and cleared in onResume and in stopAllServices, so no pending alarm survives the
	 * app returning to the foreground.
	 */
	static PendingIntent alarmIntent;
	/**
	 * The content view. Child 0 is the main view, and addOverlayView stacks further children above
	 * it.
	 */
	public static FrameLayout rootLayout;
	
    /**
     * Built in onCreate together with signInRequest. startSignIn and the requestSignIn branch of
     * onActivityResult both use it.
     */
    private w2.b_2 signInClient;
    private BeginSignInRequest signInRequest;  
    /**
     * Recomputed on every applyImmersiveMode call from the engine's render state; it chooses
     * whether to request light status-bar icons.
     */
    boolean immersiveMode = false;	
	/**
	 * Pixel height of the system status bar, cached by applyImmersiveMode.
	 */
	public int statusBarHeight = 0;
	final boolean keepOpen = false;
	/**
	 * Set once the storage roots are registered. It is volatile so that threads other than the UI
	 * thread see the write.
	 */
	public volatile boolean loaded = false;
	PhotoCallback photoCallback;
	Compass compass = new Compass();

	boolean hasAccelerometer = false;
	
	float[] sensorValues = new float[3];
	/**
	 * The value 100 doubles as "no reading": getBatteryPercent then falls back to the receiver's
	 * own percentage.
	 */
	int batteryLevel= 100;
	int signalLevel=0;
	float speed=0;
	float accuracy=0;
	long lastFixTime=0;
	float pressure = 0;
	float tilt = 0;
	long lastSensorTime=0;

	/**
	 * Stays at the default 160 until initEnvironment reads the real display density. initCacheDirs
	 * derives the DBLZF default from it.
	 */
	public int densityDpi = 160;
	final boolean debugMode = true;
	/**
	 * True from a second finger going down until the next ACTION_DOWN. While set, the final
	 * release is reported as a pinch release instead of a tap release.
	 */
	boolean pinching = false;
	/**
	 * Indexed by the event's action index. The 16 rows cover indexes 0..15, and a larger index
	 * would throw inside onTouchEvent's try block.
	 */
	int pointerPositions[][] = new int[16][2];
	/**
	 * Finger distance captured when the pinch starts. Each two-finger move divides the current
	 * distance by it to get the scale.
	 */
	float startDistance = 0;
	float startAngle = 0;
	float currentAngle = 0;

	/**
	 * These codes must match the cases in onActivityResult. startQrScan passes the literal 9,
	 * which equals requestScan, and installApk's 10 has no case, so its result falls to default.
	 */
	final int requestImageCapture = 4;
    final int requestBluetooth   = 5;
	final int requestPickImage     = 6;
	final int requestCamera     = 7;
	final int requestSignIn     = 8;
	final int requestScan     = 9;

	/**
	 * When true, onResume refreshes storage 2 s after returning. Cancelling the GPS-disabled
	 * dialog sets it false.
	 */
	public boolean trackOnResume = false;
	/**
	 * Set in initEnvironment. Methods that touch views compare the current thread with it and
	 * re-post themselves through uiHandler when it differs.
	 */
	Thread mainThread = null;
	/**
	 * Throttles the relayout that setMainView's layout listener schedules to at most one per
	 * second.
	 */
	long lastLayoutTime = System.currentTimeMillis();
	boolean paused = false;
	/**
	 * Timestamps used to debounce non-Back keys: 3 s on key down and 2 s on key up.
	 */
	long lastKeyDownTime = 0;
	long lastKeyUpTime = 0;
	/**
	 * While false, onTouchEvent shifts y by the content area's top so coordinates are relative to
	 * the main view.
	 */
	boolean fullScreen = false;
	public Camera camera = null;
	/**
	 * Stored by pickImage and invoked by handlePickedImage with the resolved path, which may be
	 * null.
	 */
	MessageListener pickCallback = null;
	AlertDialog gpsDialog = null;
	
	String cachedPackageName = null;
	TelephonyManager telephonyManager = null;
	int counter = 0;
	/**
	 * Run on the engine queue 1 s after the user agrees to enable Bluetooth, then cleared so it
	 * runs only once.
	 */
	Runnable pendingBluetoothAction = null;
	/**
	 * Set once this app has asked to enable Bluetooth. Until then, disableBluetooth leaves the
	 * adapter alone.
	 */
	boolean bluetoothRequested = false;
	/**
	 * Time of the last accepted enable request. Calls within 8 s of it are ignored, and it is
	 * volatile so that readers on other threads see the latest value.
	 */
	volatile long lastBluetoothRequest = 0;
	AlertDialog permissionDialog = null;

	/**
	 * Every construction re-rolls randomSeed and makes this object the static instance, while
	 * sessionToken is assigned only on the first construction.
	 */
	public MainActivity() {
		randomSeed = (int) (Math.random() * 2147483647D);
		if (sessionToken == -1) {
			sessionToken = randomSeed;
		}
		instance = this;
	}

	/**
	 * Reads the "_data" column of the first matching row. It returns null when the provider
	 * returns no cursor or no rows, and the selection text is passed to the query as given.
	 */
	private String getDataPath(Uri uri, String message) {
		Cursor cursor = getContentResolver().query(uri, null, message, null, null);
		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("_data");
				path = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Packs the radio state into one int. ServiceState 1 (out of service) returns 1, states 0 (in
	 * service) and 2 (emergency only) continue, and any other state returns 0. The low byte 2
	 * marks a signal value in the upper bits: GSM strength 15 gives (15<<8)|2 = 3842. For CDMA the
	 * two dBm readings are summed, for example -90 + -100 = -190, and an arithmetic >>8 recovers
	 * it. This needs startTracking to have registered signalListener and a service-state callback
	 * to have arrived.
	 */
	public static int getSignalQuality() {
		ServiceState ss = null;
		SignalStrength ssn = null;

		PhoneStateMonitor listener = signalListener;
		ss = listener.serviceState;

		ssn = listener.signalStrength;
		switch (ss.getState()) {
			case 1:
				return 1;
			case 2:
				break;
			case 0:
				break;
			default:
				return 0;
		}

		if (ssn != null) {
			if (ssn.isGsm()) {
				int asu = ssn.getGsmSignalStrength();
				return (asu << 8) | 2;
			} else {
				int asu = ssn.getCdmaDbm() + ssn.getEvdoDbm();
				return (asu << 8) | 2;
			}
		} else {
			return 2;
		}
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name and converts it to pixels for
	 * this display.
	 */
	private static int getStatusBarHeight(Context ctx) {
		int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return ctx.getResources().getDimensionPixelSize(resId);
	}

	/**
	 * Turns the picked content Uri into a file path. A media-documents id such as "image:123"
	 * becomes the selection "_id=123" against external images. A downloads id is parsed as a
	 * number and appended to the public downloads Uri, and a non-numeric id leaves the path null.
	 * Other content Uris read "_data" directly, and file Uris use their path. The result, even
	 * when null, is delivered to pickCallback on the engine thread.
	 */
	private void handlePickedImage(Intent intent) {
		String absolutePath  = null;
		Uri uri = intent.getData();
		if (DocumentsContract.isDocumentUri(this, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				String id = docId.split(":")[1];
				String selection = MediaStore.Images.Media._ID + "=" + id;
				absolutePath = getDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
			} else  if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				try {
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId).longValue());
					absolutePath = getDataPath(contentUri, null);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			absolutePath = getDataPath(uri, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			absolutePath = uri.getPath();
		}

		final String name = absolutePath;
		GameEngine.postRunnable(new TaskBase(name) {
			public void run() {
				pickCallback.onReceive(name);
			}
		},0);
	}

	/**
	 * Needs two pointers. atan2 receives the x difference first, so the angle is measured from the
	 * y axis, in radians from -π to π.
	 */
	private float getPointerAngle(MotionEvent event) {
		return (float) (Math.atan2(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)));
	}

	/**
	 * Straight-line distance between pointers 0 and 1. For example, fingers at (0,0) and (30,40)
	 * give 50.
	 */
	private float getPointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Returns -1 before startTracking registers the receiver or after stopAllServices removes it;
	 * getBatteryScale follows the same rule.
	 */
	public int getBatteryLevel() {
		if (batteryReceiver != null) {
			return batteryReceiver.batteryLevel;
		}
		return -1;
	}

	public int getBatteryScale() {
		if (batteryReceiver != null) {
			return batteryReceiver.batteryScale;
		}
		return -1;
	}

	/**
	 * Subtracts the display rotation and adds 360 before the modulo to keep the result
	 * non-negative. A heading of 30 on a 90° rotation gives (30-90+360)%360 = 300.
	 */
	public int getHeadingOffset() {
		int offset = compass.getHeading();
		offset = (offset - getDisplayRotation()+360) % 360;
		return offset;
	}

	/**
	 * Tries sources in order: the telephony device id, then the IMEI, then the build serial. Each
	 * call's exception is swallowed, and a null, empty or "unknown" value moves on to the next
	 * source. Only when all fail, or the last value is "0", is a stable substitute built. The
	 * android_id, Build.SERIAL and every line of /proc/cpuinfo are concatenated, CRC32-hashed,
	 * masked to an unsigned 0..4294967295 and prefixed with "10", so a checksum of 305419896
	 * yields "10305419896". The result is logged as a warning.
	 */
	@TargetApi(value = 26)
	public String getDeviceImei() {
		String imei = null;
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		}
		try {
			imei = telephonyManager.getDeviceId();
			if (imei == null || imei.equals("") || imei.equals("unknown")) {
				imei = telephonyManager.getImei();
			}
		} catch (Exception e) {
		}
		try {
			if (imei == null || imei.equals("") || imei.equals("unknown")) {
				imei = android.os.Build.getSerial();
			}
		} catch (Exception  e) {
		}
		if (imei == null || imei.equals("") || imei.equals("0") || imei.equals("unknown")) {
			String info = "";
			try {
				info += "\nA:" + Settings.Secure.getString(getContentResolver(), "android_id");
			} catch (Exception e) {
			}
			try {
				info += "\nB:" + android.os.Build.SERIAL;
			} catch (Exception e) {
			}
			try {
				Process pp=Runtime.getRuntime().exec("cat /proc/cpuinfo ");
				InputStreamReader  ir=new InputStreamReader(pp.getInputStream());
				LineNumberReader input=new LineNumberReader(ir);  
				String str;  
				while((str=input.readLine())!=null){
					info += "\nD:" + str;
				}
				input.close();
				pp.destroy();
			} catch (Exception e) {
			}
			imei = "10" + (Crc32Calculator.getInstance().checksum(info.getBytes())&0xFFFFFFFFL);
		}
		GameEngine.logWarning("IMEI " +imei);
		return imei;		
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public String getFilePath(Activity context, Uri uri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = getContentResolver().query(uri, proj, null, null, null);
			int column_index = 0;
			if (cursor.moveToFirst()) {
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			}
			return cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Maps the display's rotation constant 1, 2 or 3 to 90, 180 or 270 degrees; anything else
	 * counts as 0.
	 */
	public int getDisplayRotation() {
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		int offset = 0;
		switch (rotation) {
			case 1: offset = 90; break;
			case 2: offset = 180; break;
			case 3: offset = 270; break;
			default: offset = 0; break;
		}
		return offset;
	}

	public float getPressure() {
		return pressure;
	}

	public float getSpeed() {
		return speed;
	}

	/** The ambient temperature in degrees Celsius that SensorMonitor averages; 100 while unknown. */
	public int getTemperature() {
		return batteryLevel;
	}

	/**
	 * Prefers batteryLevel, and only when it still holds 100 does it report the receiver's
	 * percentage.
	 */
	public int getBatteryPercent() {
		int percent = batteryLevel;
		if(percent == 100 && batteryReceiver != null) {
			percent = batteryReceiver.batteryPercent;
		}
		return percent;
	}

	/**
	 * Only checks the grant, whereas isLocationGranted goes through requestLocation and may
	 * prompt.
	 */
	public boolean isLocationPermitted() {
		return new PermissionManager().isLocationGranted();
	}

	public boolean hasAccelerometer() {
		return hasAccelerometer;
	}

	/**
	 * Window flags must be changed on the UI thread, so the change is posted.
	 */
	public void clearKeepScreenOn() {
		postToUi(new Runnable() {
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public void releaseOverlay() {
	}

	/**
	 * The FileProvider authority must match the provider declared for the app. The grant flag lets
	 * the installer read the file through the content Uri, and request code 10 has no branch in
	 * onActivityResult.
	 */
	public void installApk(File file) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		Uri apkUri = FileProvider.getUriForFile(this, "com.seltevan.graze.FileProvider", file);
		i.setDataAndType(apkUri, "application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(i, 10);
	}

	/**
	 * Checks the active network's availability first. If that fails, it accepts any network that
	 * reports CONNECTED, so a connected but non-default interface still counts as online.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean available = (cManager.getActiveNetworkInfo() != null ? cManager.getActiveNetworkInfo().isAvailable() : false);
		if (available) {
			return true;
		} else {
			NetworkInfo[] ns = cManager.getAllNetworkInfo();
			if (ns != null) {
				for (int i = 0; i < ns.length; i++) {
					if (ns[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Dereferences gpsTracker, so it only works between startTracking and stopAllServices. It
	 * reports true while the tracker's accelerometerAlt field is set.
	 */
	public boolean isTrackingStarted() {
		return gpsTracker.accelerometerAlt != null;
	}

	/**
	 * Opens the still-image camera app. requestCamera has no case in onActivityResult, so the
	 * outcome is not acted on.
	 */
	public void openCamera() {
		Intent intent = new Intent();
		intent.setAction("android.media.action.STILL_IMAGE_CAMERA");
		startActivityForResult(intent, requestCamera);
	}

	/**
	 * Launches a fixed external package's launcher activity in a new task. When that activity
	 * cannot be found, a short toast is shown instead.
	 */
	public void openWeChat() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(cmp);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tears down what startTracking and onCreate set up: Bluetooth, the alarm, the receiver, the
	 * foreground service and sensors, then the phone listener. Each step has its own try so that
	 * one failure does not skip the rest. The static fields are nulled so that a later
	 * startTracking rebuilds them.
	 */
	public void stopAllServices() {
		disableBluetooth();
		
		try {
			if(alarmIntent != null) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(alarmIntent);
				alarmIntent = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try {
			if(batteryReceiver!=null) {
				getApplication().unregisterReceiver(batteryReceiver);
				batteryReceiver = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try {
			stopForegroundService();
			
			if(gpsTracker!=null) {
				gpsTracker.stopPressure();
				gpsTracker.stopTemperature();
				gpsTracker.unregisterAll();
				gpsTracker = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try {
			if(signalListener!=null) {
				if(telephonyManager==null) {
					telephonyManager = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
			    }
				telephonyManager.listen(signalListener,PhoneStateListener.LISTEN_NONE);
				signalListener = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The callback is stored after launching the picker. The result always arrives later on the UI
	 * thread, so it is in place by then.
	 */
	public void pickImage(MessageListener callback) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestPickImage);
		pickCallback = callback;
	}
	
	/**
	 * Synchronized so that concurrent callers see a consistent throttle. A call within 8 s of the
	 * last accepted one returns without storing its runnable: calls at 0 s and 5 s keep only the
	 * first, and a call at 9 s is accepted. The system enable prompt is started on the UI thread.
	 */
	public synchronized void requestBluetoothEnable(final Runnable runnable) {
		if(System.currentTimeMillis()-lastBluetoothRequest < 8000) {
			return;
		}
		lastBluetoothRequest = System.currentTimeMillis();
		pendingBluetoothAction = runnable;
		
		instance.postToUi(new Runnable() {
			public void run() {
				try {
					bluetoothRequested = true;
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, requestBluetooth);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} );
	}

	
	/**
	 * Must run on the UI thread; otherwise it re-posts itself with the same arguments. A view
	 * already attached is first removed from rootLayout, then re-added at pixel offset (x,y) with
	 * size w×h, anchored top-left, and given focus.
	 */
	public void addOverlayView(final Displayable view, final int x, final int y, final int w, final int h) {
		final Thread currentThread = Thread.currentThread();
		if (currentThread == mainThread) {
			try {
				View aview =  view.getView();
				if(aview.getParent()!= null) {
					rootLayout.removeView(aview);
				}
				FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(w, h);
				relParams.gravity = (Gravity.LEFT | Gravity.TOP);
				relParams.leftMargin = x;
				relParams.topMargin = y;
				rootLayout.addView(aview, relParams);
				aview.requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			instance.postToUi(new Runnable() {
				public void run() {
					addOverlayView(view, x, y, w, h);
				}
			});
		}
	}

	/**
	 * TaskBase keeps the url in its name field, which the runnable reads back on the UI thread. A
	 * missing handler for the Uri is caught and only printed.
	 */
	public void openBrowser(String url) {
		postToUi(new TaskBase(url) {
			public void run() {
				try {
					String url = name;
					System.out.println("Open Browser url:" + url);
					Intent i = new Intent();
					i.setData(Uri.parse(url));
					i.setAction("android.intent.action.VIEW");
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * When DBLZF is unset, the default is round(dpi/40)-3, clamped to 0..12. For example, 160 dpi
	 * gives 1, 480 gives 9, and 640 gives 13, clamped to 12. A stored negative value is reset to
	 * 0, while a non-numeric one makes parseInt throw out of this method.
	 */
	void initCacheDirs() {
		String dblzf = ConfigStore.get("DBLZF");
		if (dblzf == null) {
			dblzf = Math.round(densityDpi / 40.0) - 3 + "";
			int intV = Integer.parseInt(dblzf);
			if (intV <= 0) {
				intV = 0;
			} else {
				if (intV >= 12) {
					intV = 12;
				}
			}
			ConfigStore.putInt("DBLZF", intV);
		} else if (Integer.parseInt(dblzf) < 0) {
			ConfigStore.putInt("DBLZF", 0);
		}
		
		// Runs once per process start. Storage roots are collected with a trailing slash and
		// without duplicates, then handed to NameRegistry in discovery order before loaded is set.
		if (!appStarted) {
			// Ignores null or blank paths and appends "/" before comparing, so "/a" and "/a/"
			// count as the same root, and the first occurrence keeps its position.
			class PathCollector {
				Vector<String> paths = new Vector<String>();

				void addPath(String path) {
					if (path == null || path.trim().equals(""))
						return;
					if (!path.endsWith("/")) {
						path += "/";
					}

					if (!paths.contains(path)) {
						paths.add(path);
					}
				}
			}
			PathCollector tempEntries = new PathCollector();

			try {
				String ex = Environment.getExternalStorageDirectory().getAbsolutePath();
				String[] fs = new File(ex).list();
				// The shared storage root counts only when it can be listed and has entries.
				// Without read access list() returns null, so the root is skipped.
				if (fs != null && fs.length > 0) {
					tempEntries.addPath(ex);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				// May return null or contain null entries for unmounted volumes; both are skipped.
				File[] fs = getExternalFilesDirs(this);
				if (fs != null) {
					for (int i = 0; i < fs.length; i++) {
						if (fs[i] != null) {
							tempEntries.addPath(fs[i].getPath());
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			for (int i = 0; i < tempEntries.paths.size(); i++) {
				NameRegistry.add(tempEntries.paths.get(i));
			}

			loaded = true;
		}

		// Set on every call. startTracking guards each monitor with a null check, so repeated
		// calls do not register twice.
		appStarted = true;
		startTracking();
	}

	/**
	 * Both buttons dismiss the dialog. The positive one opens the system location settings, and
	 * the negative one stops the storage refresh on the next resume.
	 */
	public void showGpsDisabledDialog() {
		gpsDialog = new AlertDialog.Builder(this).setMessage("GPS开关已关闭，请前往设置窗口打开。").setPositiveButton("去打开", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gpsDialog.cancel();
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gpsDialog.cancel();
				trackOnResume = false;
			}
		}).create();
		gpsDialog.show();
	}

	/**
	 * Posts directly to uiHandler, so it must not be called before initEnvironment.
	 */
	public void openUri(final String link) {
		uiHandler.post(new Runnable() {
			public void run() {
				Uri myUri = Uri.parse(link);
				Intent i = new Intent(Intent.ACTION_VIEW, myUri);
				startActivity(i);
			}
		});
	}

	/**
	 * Orientation listening starts 2 s after startup or resume, and onPause stops it. The tracker
	 * is re-checked when the runnable fires because stopAllServices may have cleared it.
	 */
	public void startTrackerDelayed() {
		postToUiDelayed(new Runnable() {
			public void run() {
				try {
					if(gpsTracker!=null) {
					    gpsTracker.startOrientation();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} , 2000);
	}

	/**
	 * The call is placed only when requestPhone reports 0. ACTION_CALL dials directly without
	 * showing the dialer first.
	 */
	public void callPhone(final String number) {
		if(new PermissionManager().requestPhone(null) == 0) {
			uiHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Starts the tracker's accelerometer listener when a tracker exists; stopTracking stops it.
	 */
	public void pauseTracking() {
		if(gpsTracker!=null) {
			gpsTracker.startAccelerometer();
		}
	}

	/**
	 * TaskBase carries the receiver in payload and the callback in context, and the runnable casts
	 * them back on the UI thread. It unregisters the discovery receiver, stops the LE scan on
	 * devices with BLE, and cancels classic discovery when a receiver was given. An exception such
	 * as unregistering an unknown receiver aborts the remaining steps and is only printed.
	 */
	public void stopBluetoothScan(final BroadcastReceiver r, final BluetoothAdapter.LeScanCallback callback) {
		instance.postToUi(new TaskBase(r, callback) {
			public void run() {
				try {
					BroadcastReceiver r = (BroadcastReceiver) payload;
					if (r != null) {
						unregisterReceiver(r);
					}

					BluetoothAdapter.LeScanCallback scanCallback = (BluetoothAdapter.LeScanCallback) context;
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					if (bluetoothAdapter != null) {
						if (scanCallback != null) {
							if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
								bluetoothAdapter.stopLeScan(scanCallback);
							}
						}
						if (r != null) {
							bluetoothAdapter.cancelDiscovery();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each of the three monitors is created only when its field is null, which makes the call
	 * idempotent. detectSensors must run before the tracker starts so that hasAccelerometer is
	 * known. The accelerometer starts only when setting AST or GBAE is non-zero.
	 */
	public void startTracking() {
		if (signalListener == null) {
			signalListener = new PhoneStateMonitor();
			if(telephonyManager==null) {
				telephonyManager = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
		    }
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		
		if (gpsTracker == null) {
			gpsTracker = new SensorMonitor();
			detectSensors();

			gpsTracker.startPressure();
			gpsTracker.startTemperature();
			if (GameEngine.getIntSetting("AST", 0) != 0 || GameEngine.getIntSetting("GBAE", 0) != 0) {
			    gpsTracker.startAccelerometer();
			}
		}

		try {
			if(batteryReceiver == null) {
				batteryReceiver = new DownloadEntry();
				
				// The same receiver is registered under two separate filters, so it receives both
				// battery and connectivity broadcasts, and one unregister call in stopAllServices
				// removes both.
				IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				getApplication().registerReceiver(batteryReceiver, filter);
				filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				getApplication().registerReceiver(batteryReceiver, filter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stops only the LE scan. A null adapter skips the stop, and other exceptions are printed.
	 */
	public void stopBleScan(final BluetoothAdapter.LeScanCallback callback) {
		instance.postToUi(new TaskBase(null, callback) {
			public void run() {
				try {
					BluetoothAdapter.LeScanCallback scanCallback = (BluetoothAdapter.LeScanCallback) context;
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

					if (bluetoothAdapter != null) {
						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							bluetoothAdapter.stopLeScan(scanCallback);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens this package's system details page, where the user can grant denied permissions.
	 */
	public void openAppSettings() {
		Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		localIntent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(localIntent);		
	}
	
	/**
	 * Returns silently unless requestCamera reports 0. Off the UI thread it re-posts itself, which
	 * checks the permission again. The camera writes to photopath through the FileProvider Uri,
	 * and only RESULT_OK reaches photoCallback, on the engine queue; a cancelled capture produces
	 * no callback.
	 */
	public void capturePhoto(final String photopath, final PhotoCallback callback) {
		if(new PermissionManager().requestCamera(null) != 0) {
			return;
		}
		photoCallback = callback;
		final Thread currentThread = Thread.currentThread();
		if (currentThread == mainThread) {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra("android.intent.extra.screenOrientation", 2);
			i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.seltevan.graze.FileProvider",new File(photopath)));
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(i, requestImageCapture);
		} else {
			postToUi(new Runnable() {
				public void run() {
					capturePhoto(photopath, callback);
				}
			});
		}
	}

	/**
	 * Parsing happens on the engine thread, so large files do not block the UI.
	 */
	void openTrackFile(final String name) {
		GameEngine.logWarning("Do openTrackFile");
		GameEngine.postRunnable(new Runnable() {
			public void run() {
				OfflineImporter im = new OfflineImporter();
				im.openFile(name);
			}
		}, 0);
	}

	/**
	 * Caches the first lookup; later calls return the same string without asking the framework
	 * again.
	 */
	@Override
	public String getPackageName() {
		if (cachedPackageName == null) {
			cachedPackageName = super.getPackageName();
		}
		return cachedPackageName;
	}

	public void reportNetworkState() {
		boolean state = isNetworkAvailable();
		GameEngine.setEnabled(state);
	}

	/**
	 * The stream is handed over while still open and read later on the engine thread, so the
	 * caller must not close it.
	 */
	void importStream(final String name, final InputStream stream) {
		GameEngine.postRunnable(new Runnable() {
			public void run() {
				OfflineImporter im = new OfflineImporter();
				im.openStream(name, stream);
			}
		}, 0);
	}

	/**
	 * Returns true only when requestLocation reports 0. Passing null means no callback runs after
	 * a later grant.
	 */
	public boolean isLocationGranted() {
		return new PermissionManager().requestLocation(null) == 0;
	}

	public void postToUi(Runnable r) {
		uiHandler.post(r);
	}

	/**
	 * Sets hasAccelerometer to true when the accelerometer list is non-empty. It never resets the
	 * flag to false.
	 */
	void detectSensors() {
		try {
			SensorManager sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> list=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			for(Sensor s:list){
				int sensorType = s.getType();
				if(sensorType == Sensor.TYPE_ACCELEROMETER) {
					hasAccelerometer = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void postToUiDelayed(Runnable r, int i) {
		uiHandler.postDelayed(r, i);
	}

	/**
	 * Always lays content out under the status bar with a transparent status bar. Dark status-bar
	 * icons are added only when the engine render state is zero, and the bar height is re-read
	 * each time for layout offsets.
	 */
	public void applyImmersiveMode() {
		immersiveMode =  GameEngine.RenderState.isZero();
		
		int uiFlags = 0;
		if(immersiveMode) {
			uiFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else {
			uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		
	    Window window = getWindow();
	    window.getDecorView().setSystemUiVisibility(uiFlags);
	    window.setStatusBarColor(0);
	    statusBarHeight = getStatusBarHeight(this);
	}
	
	/**
	 * Runs on the UI thread or re-posts itself. When clearScreenOn is set, releaseOverlay runs
	 * before the view is detached.
	 */
	public void removeOverlayView(final Displayable view, final boolean clearScreenOn) {
		final Thread currentThread = Thread.currentThread();
		if (currentThread == mainThread) {
			if (clearScreenOn) {
				releaseOverlay();
			}
			rootLayout.removeView(view.getView());
		} else {
			instance.postToUi(new Runnable() {
				public void run() {
					removeOverlayView(view, clearScreenOn);
				}
			});
		}
	}

	/**
	 * Copies the Wi-Fi link state into the static WifiReceiver.connected flag on each resume.
	 */
	void updateWifiState() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo.isConnected()) {
			//Wifi is on
			WifiReceiver.connected = true;
		}else {
			//Wifi is not on
			WifiReceiver.connected = false;
		}
	}

	/**
	 * Passes the task to requestLocation as the callback to run once permission is settled, and
	 * returns its status code.
	 */
	public int handleRequest(TaskBase task) {
		return new PermissionManager().requestLocation(task);
	}
	
	/**
	 * The notification is cancelled even when no service was started. The stop happens only while
	 * serviceIntent is set, and clearing it lets a later onCreate start the service again.
	 */
	public void stopForegroundService() {
		NotificationManager nm= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(MainService.NOTIFICATION_ID);
		try {
			if(serviceIntent!=null) {
				getApplication().stopService(serviceIntent);
				serviceIntent = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * The scan result is handled in the requestScan branch, which reads the SCAN_RESULT extra.
	 */
	public void startQrScan() {
		try {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, 9);
		} catch (ActivityNotFoundException e) {
			GameEngine.logException(e);
		}
	}
	
	/**
	 * Only acts after requestBluetoothEnable has run at least once. It turns the adapter off if it
	 * is on, on the UI thread or through a posted copy of the same steps.
	 */
	public void disableBluetooth() {
		if(bluetoothRequested==false) {
			return;
		}
		final Thread currentThread = Thread.currentThread();
		if (currentThread == mainThread) {
			try {
				BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
				if (bt != null && bt.isEnabled()) {
					bt.disable();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			instance.postToUi(new Runnable() {
				public void run() {
					try {
						BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
						if (bt != null && bt.isEnabled()) {
							bt.disable();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Count -1 stops the foreground service and returns. Count -2 builds a status text that is
	 * never shown, 0 selects a generic new-message text, and other values embed the count. A
	 * message is passed to showMessage only while the activity is paused.
	 */
	@TargetApi(value = 26)	
	public void notifyMessageCount(int count) {
		String message;
		if (count == 0) {
			message = "您收到新消息";
		} else {
			if (count == -1) {
				stopForegroundService();
				return;
			}
			if (count == -2) {
				message = "乐图运行中";
			} else {
				message = "您收到" + count + "个新消息";
			}
		}
		
		if (count != -2 ) {
			if(paused) {
				showMessage(message);
			}
		}
	}

	/**
	 * The preview is stopped and its callback dropped before release, so no frames arrive after
	 * release. Any exception leaves the camera field set.
	 */
	public void releaseCamera() {
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				instance.camera.release();
				instance.camera = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps engine key roles to Android KeyEvent codes: 82 is MENU, 4 is BACK, 24/25 are
	 * VOLUME_UP/DOWN, 19–22 are the D-pad arrows, 23 is DPAD_CENTER, 7–16 are the digits 0–9, and
	 * 17 is STAR.
	 */
	void initKeyCodes() {
		KeyMapConfig.LEFT_MENU_KEY   =  82;
		KeyMapConfig.RIGHT_MENU_KEY  =  4;
		KeyMapConfig.F1_KEY    =  24;
		KeyMapConfig.F2_KEY    =  25;
		KeyMapConfig.LEFT_KEY        =  21;
		KeyMapConfig.UP_KEY          =  19;
		KeyMapConfig.RIGHT_KEY_CODE  =  22;
		KeyMapConfig.DOWN_KEY        =  20;
		KeyMapConfig.ENTER_KEY_CODE  =  23;

		KeyMapConfig.NUM1_KEY=  8;
		KeyMapConfig.NUM2_KEY=  9;
		KeyMapConfig.NUM3_KEY=  10;
		KeyMapConfig.NUM4_KEY=  11;	
		KeyMapConfig.NUM5_KEY=  12;
		KeyMapConfig.NUM6_KEY=  13;
		KeyMapConfig.NUM7_KEY=  14;
		KeyMapConfig.NUM8_KEY=  15;
		KeyMapConfig.NUM9_KEY=  16;
		KeyMapConfig.NUM0_KEY=  7;
		KeyMapConfig.STAR_KEY =  17;
	}

	@Override
	public void onActivityResult(int request, int resultCode, Intent returnedIntent) {
		super.onActivityResult(request, resultCode, returnedIntent);
		// Cases are matched by value, so the position of default in the switch does not matter.
		// Unlisted codes such as requestCamera and 10 are ignored.
		switch (request) {
			case requestImageCapture:
				if (resultCode == Activity.RESULT_OK) {
					GameEngine.eventQueue.enqueue(new Runnable() {
						public void run() {
							photoCallback.onResult(true);
						}
					});
				}
			break;
			default: 
				break;
			case requestPickImage:
				if (resultCode == Activity.RESULT_OK && returnedIntent != null) {
					handlePickedImage(returnedIntent);
				}
				break;
			// Extracts the credential from the returned intent through signInClient. A non-null
			// token shows a success message, and otherwise a password is only logged. The caught
			// exception type's message is shown to the user.
			case requestSignIn:
				try {
					SignInCredential credential = signInClient.b(returnedIntent);
					String idToken = credential.s();
					String username = credential.t();
					String password = credential.u();
					if (idToken !=  null) {
						GameEngine.showMessage("Token succeed");
						GameEngine.logWarning("Got ID token");
					} else if (password != null) {
						GameEngine.logWarning("Got password.");
					}
				} catch (c3.b_2 e) {
					GameEngine.logException(e);
					GameEngine.showMessage("Failed:"+e.getMessage());
				}
				break;
			// The scanned text is treated as file content and imported as a stream named
			// temp/QR.kml under the image cache directory. This assumes the intent carries the
			// extra whenever the result is OK.
			case requestScan:
				if (resultCode == Activity.RESULT_OK) {
					final String scanResult = returnedIntent.getStringExtra("SCAN_RESULT");
					GameEngine.postRunnable(new Runnable() {
						public void run() {
							OfflineImporter im = new OfflineImporter();
							im.openStream(GameEngine.getImageCacheDir() + "/temp/QR.kml", new ByteArrayInputStream(scanResult.getBytes()));
						}
					}, 0);
					break;
				}
				break;
			// On approval the stored action runs 1 s later on the engine queue and is cleared so
			// that it cannot run twice. On refusal an error message is shown and the action stays
			// stored until the next accepted request replaces it.
			case requestBluetooth:
				if (resultCode == Activity.RESULT_OK) {
					if (pendingBluetoothAction != null) {
						GameEngine.eventQueue.runLater(pendingBluetoothAction,1000);
						pendingBluetoothAction = null;
					}
				} else {
					GameEngine.showMessage("蓝牙未开启,无法连接GPS！");
				}
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only landscape and portrait are forwarded to setLandscape; undefined orientations leave
		// it untouched.
		int orientation = newConfig.orientation;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscape(true);			
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			setLandscape(false);			
		}
		super.onConfigurationChanged(newConfig);
	}
	
	
	/**
	 * Order matters. requestWindowFeature must come before any content view, initLibraries loads
	 * ConfigStore before initEnvironment reads its keys, and initEnvironment creates uiHandler and
	 * mainThread before startupCheck posts work.
	 */
	@Override
	@TargetApi(29)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    signInClient = w2.a_2.a(this);
	    signInRequest = BeginSignInRequest.p()
	            .d(BeginSignInRequest.PasswordRequestOptions.p()
	                    .b(true)
	                    .a())
	            .c(BeginSignInRequest.GoogleIdTokenRequestOptions.p()
	                    .d(true)
	                    .c(getString(com.seltevan.graze.R.string.default_web_client_id))
	                    .b(false)
	                    .a())
	            .b(true)
	            .a();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setStatusBarColor(0);
		window.setNavigationBarColor(0);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		initLibraries();
		initEnvironment();
		startupCheck();

		NotificationManager nm= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(serviceIntent==null) {
			serviceIntent = new Intent(getApplicationContext(), MainService.class);
			getApplication().startForegroundService(serviceIntent);
		}
	}

	/**
	 * After clearing the static startup flags, a background thread waits 100 ms and then kills
	 * this app's process and exits. This gives the posted screen-flag change a moment to run
	 * first.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		appStarted = false;
		sdkHelper = null;
		try {
			clearKeepScreenOn();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					am.killBackgroundProcesses(getPackageName());
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Home goes to the default handling. Back is always consumed and passed to the engine unless
	 * it is shutting down. Any other key is evaluated only after 3 s without key-downs, and a
	 * press inside the window falls through and restarts the window: presses at 0 s, 2 s and 4 s
	 * mean only the first is evaluated. An evaluated key is consumed only while voice, audio or
	 * the network manager claims keys; a first press is reported as pressed and a held key as
	 * repeated.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				return super.onKeyDown(keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!GameEngine.shutdownStarted) {
					GameEngine.displayView.onKeyPressed(keyCode);
				}
				return true;		
			} else {
				if(System.currentTimeMillis()-lastKeyDownTime > 3000) {
					lastKeyDownTime = System.currentTimeMillis();
					if(VoiceSession.getInstance().isActive() ||
					        GameEngine.getAudioManager().isBusy() ||
							(GameEngine.getNetworkManager() != null && GameEngine.getNetworkManager().handlesKeys())	) {
						if (!GameEngine.shutdownStarted && GameEngine.displayView != null) {
							if (event.getRepeatCount() == 0) {
								GameEngine.displayView.onKeyPressed(keyCode);
							} else{
							    GameEngine.displayView.onKeyRepeated(keyCode);
							}
						}
						return true;
					}else{
					    return super.onKeyDown(keyCode, event);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		lastKeyDownTime = System.currentTimeMillis();
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * Back releases are always consumed and forwarded. Other releases are forwarded only after 2 s
	 * without a release, and every release restarts that window, so rapid releases go to default
	 * handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				return super.onKeyUp(keyCode, event);
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!GameEngine.shutdownStarted) {
					GameEngine.displayView.onKeyReleased(keyCode);
				}
				return true;
			} else {
				if (System.currentTimeMillis() - lastKeyUpTime > 2000) {
					lastKeyUpTime = System.currentTimeMillis();
					if (!GameEngine.shutdownStarted) {
						GameEngine.displayView.onKeyReleased(keyCode);
					}
					return true;
				}
				lastKeyUpTime = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		lastKeyUpTime = System.currentTimeMillis();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new intent is routed to the file, geo and share handling before the framework stores
		// it.
		handleIntent(intent);
		super.onNewIntent(intent);
	}
	
	/**
	 * Marks the activity paused so that message notifications can show, stops orientation, and
	 * releases the camera. It then asks the engine thread to run a garbage collection 500 ms
	 * later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.currentTimeMillis();

		paused = true;
		if (appStarted) {
			try {
				GameEngine.onResume();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			if(gpsTracker!=null) {
			    gpsTracker.stopOrientation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!GameEngine.shutdownStarted) {
			notifyMessageCount(-2);
		}
		GameEngine.postRunnable(new Runnable() {
			public void run() {
				try {
					Runtime.getRuntime().gc();
					System.runFinalization();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		},500);
	}

	/**
	 * Only request code Integer.MAX_VALUE is handled. If any permission is still missing, the
	 * pending task's priority becomes -1 and the explanation dialog decides what runs next.
	 * Otherwise the priority becomes 1 and the pending callback runs at once.
	 */
	@TargetApi(value = Build.VERSION_CODES.M)	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(Integer.MAX_VALUE == requestCode) {
			String missing = new PermissionManager().getMissingDescription();
			if(missing!=null) {
				if(PermissionManager.pendingCallback instanceof TaskBase) {
					((TaskBase) PermissionManager.pendingCallback).priority = -1;
				}
				showPermissionDialog(missing);
			}else {
				if(PermissionManager.pendingCallback!=null) {
					if(PermissionManager.pendingCallback instanceof TaskBase) {
						((TaskBase) PermissionManager.pendingCallback).priority = 1;
					}
					PermissionManager.pendingCallback.run();
				}
			}
		}
	}

	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Clears the paused flag and any pending alarm. Once started, it also pushes the network state
	 * to the engine, redraws, restarts orientation after 2 s, and, when trackOnResume is set,
	 * refreshes storage 2 s later on a separate thread.
	 */
	protected void onResume() {
		super.onResume();
		updateWifiState();
				
		applyImmersiveMode();

		try {
			paused = false;
			if(alarmIntent != null) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(alarmIntent);
				alarmIntent = null;
			}
		}catch(Exception e){
				e.printStackTrace();
		}

		if (appStarted) {
			try {
				GameEngine.setEnabled(isNetworkAvailable());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				GameEngine.updateFrame();
				startTrackerDelayed();
				GameEngine.requestRepaint();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				if (trackOnResume) {
					Thread t = new Thread("GOW") {
						public void run() {
							try {
								Thread.sleep(2000);
								GameEngine.getStorage().refresh();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					t.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Converts window touch coordinates into the engine's root coordinates. It always returns the
	 * framework's own result, so touches are never reported as consumed.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		try {
			Component screen = GameEngine.getMainTemplate();
			if (screen != null) {
				System.currentTimeMillis();
				int index = e.getActionIndex();
				
				int x = (int) e.getX(index);
				int y = (int) e.getY(index);
				int yOff = 0;
				if(!fullScreen) {
					Rect r = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					
					// The content area's top is subtracted, so y = 0 is the top of the main view.
					// Before layout it reads 0 or less, hence the fallback.
					int cHeight = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
					if(cHeight <= 0) {
						// Content top not known yet: use the main view's position on screen
						int[] location = new int[2];
						mainView.getLocationOnScreen(location);
						cHeight = location[1];
					}
					yOff = cHeight;
				}
				
				y -= yOff;
				
				int pointerCount = e.getPointerCount();
				
				ScreenRoot root = null;
				// Type 1 is a ScreenRoot itself and type 2 is a panel that supplies its root;
				// other component types get no touch events.
				if(screen.getType() == 1) {
					root = (ScreenRoot)screen;
				}else {
					if(screen.getType() == 2) {
						PanelView panel = (PanelView)screen;
						root = panel.getRootView();
					} 
				}
				if(root!=null) {
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						int pId = index;
						pointerPositions[pId][0] = x;
						pointerPositions[pId][1] = y;
						pinching = false;
						root.onPointerPressed(x, y);						
						break;
					}
					case MotionEvent.ACTION_UP: {
						if(pinching == false) {
							root.onPointerReleased(x, y);
						} else {
							root.onPinchReleased(x, y);
						}
						break;
					}
					case MotionEvent.ACTION_POINTER_DOWN: {
						currentAngle = startAngle = getPointerAngle(e);
						startDistance = getPointerDistance(e);
						pinching = true;
						root.onPinchStarted();
						int pId = index;
						pointerPositions[pId][0] = x;
						pointerPositions[pId][1] = y;
						break;
					}
					case MotionEvent.ACTION_POINTER_UP: {
						// Lifting one of exactly two fingers sends scale 0, which the root
						// receives as the end of the pinch's scaling.
						if(pointerCount == 2) {
							root.onPinchScaled(0);
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if (pointerCount == 1 && pinching == false) {
							root.onPointerDragged(x, y);
						} else if (pointerCount == 2) {
							// Scale is relative to the distance at pinch start: fingers that start
							// 100 px apart and move to 150 px report 1.5. Three or more fingers
							// send nothing.
							float scale = getPointerDistance(e) / startDistance;
							root.onPinchScaled(scale);
						}
						break;
					}
					default:
					    break;
				  }
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.onTouchEvent(e);
	}
	
	/**
	 * Tells the engine the user is leaving through the home key or a similar action, so the next
	 * return is treated as a fresh resume.
	 */
	public void onUserLeaveHint() {
		GameEngine.justResumed = true;
		super.onUserLeaveHint();
	}
	
	public void stopTracking() {
		if(gpsTracker!=null) {
			gpsTracker.stopAccelerometer();
		}
	}
	
	/**
	 * Does nothing when the file is missing. The main intent targets one fixed package and a
	 * second intent targets another; the chooser shows the first and offers the second through
	 * EXTRA_INITIAL_INTENTS. Each intent receives a read grant for the FileProvider Uri.
	 */
	public void shareFile(String name) {
		File f = new File(name);
		if (f.exists()) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			 
			Uri uri = FileProvider.getUriForFile(this, "com.seltevan.graze.FileProvider",f);
			i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.setPackage("com.tencent.mm");
			i.setType("*/*");
			// setFlags replaces every earlier flag, including the read grant added above, which is
			// why the grant is added again afterwards.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			Intent qqIntent = new Intent(android.content.Intent.ACTION_SEND);
			qqIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.seltevan.graze.FileProvider", f));
			qqIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			qqIntent.setPackage("com.tencent.mobileqq");
			qqIntent.setType("*/*");
			qqIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			qqIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			Intent chooserIntent = Intent.createChooser(i, "分享文件");
			// Copies the second intent's extras, including its stream Uri, onto the chooser
			// itself.
			chooserIntent.putExtras(qqIntent);

			List<Intent> shareIntents = new ArrayList<>();
			shareIntents.add(qqIntent);
			
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}

	}
	
	public void openLink(String link) {
		postToUi(new TaskBase(link){
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
				startActivity(i);
			}
		});
	}
	
	/**
	 * Called through reflection on the context's class. Any failure, such as a missing method,
	 * returns null, which initCacheDirs treats as having no app-specific directories.
	 */
	File[] getExternalFilesDirs(Context ctx){
		try{
			Object o=ctx.getClass().getMethod("getExternalFilesDirs", String.class).invoke(ctx, "");
			if(o!=null){
				return (File[])o;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public void onIdleTick() {
	}
	
	
	/**
	 * A discovery already in progress is cancelled and the receiver unregistered, so that it is
	 * registered only once. The receiver is then registered for found-device and
	 * discovery-finished broadcasts before classic discovery starts, and an LE scan starts on
	 * devices with BLE when a callback is given. A null adapter throws on the first call, so
	 * nothing starts and the exception is printed.
	 */
	public void startBluetoothScan(final BroadcastReceiver r,final BluetoothAdapter.LeScanCallback callback) {
		instance.postToUi(new TaskBase(r,callback) {
			public void run() {
				try {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	
					if(bluetoothAdapter.isDiscovering()) {
						bluetoothAdapter.cancelDiscovery();
						Object r = payload;
						if (r!= null) {
							unregisterReceiver((BroadcastReceiver)r);
						}
					}
					if(payload != null) {
						BroadcastReceiver r = (BroadcastReceiver)payload;
						IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
						registerReceiver(r, filter);
						filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); 
						registerReceiver(r, filter);
						bluetoothAdapter.startDiscovery();
					}
					        
					Object callback = context;
					if(callback != null) {				
						callback = (BluetoothAdapter.LeScanCallback)context;
						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							bluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback)callback);
						}
					
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	void showMessage(String message) {
	}

	/**
	 * Builds a new FrameLayout on each call. The old layout's children are removed first, because
	 * a view that still has a parent cannot be added to another one.
	 */
	public void setMainView(final View view) {
		final Thread currentThread = Thread.currentThread();
		if (currentThread == mainThread) {
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}
			rootLayout = null;
			rootLayout = new FrameLayout(this);
			rootLayout.addView(view);
			mainView = view;
			setContentView(rootLayout);
			rootLayout.requestFocus();
			view.requestFocus();
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// When exactly one overlay sits above the main view, it is forced visible, and
					// at most once per second a relayout is requested 200 ms later.
					if (rootLayout.getChildCount() == 2) {
						View view = rootLayout.getChildAt(1);
						view.setVisibility(View.VISIBLE);

						long currentLayoutTime = System.currentTimeMillis();
						if (currentLayoutTime - lastLayoutTime > 1000) {
							postToUiDelayed(new Runnable() {
								public void run() {
									rootLayout.requestLayout();
								}
							}, 200);
							lastLayoutTime = System.currentTimeMillis();
						}
					}
				}
			});

		} else {
			uiHandler.post(new Runnable() {
				public void run() {
					setMainView(view);
				}
			});
		}
	}

	/**
	 * Unlike stopBleScan, this does not check the adapter for null. A missing adapter throws, and
	 * the exception is printed.
	 */
	public void startBleScan(final BluetoothAdapter.LeScanCallback callback) {
		instance.postToUi(new TaskBase(null, callback) {
			public void run() {
				try {
						BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();				
						BluetoothAdapter.LeScanCallback scanCallback = (BluetoothAdapter.LeScanCallback)context;
						if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							bluetoothAdapter.startLeScan(scanCallback);
						}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Expects text in the form "permission:name", and the part after the first colon is shown.
	 * Text without a colon throws on permInfo[1]. PermissionManager.requestType selects the
	 * variant: 0 stops the engine whichever button is pressed, 1 offers settings, stop reminding
	 * (sets CONNECT_WITH_LAUNCH to 0) or ignore, and any other value offers settings or ignore.
	 * Every option in the last two variants runs the pending callback. The dialog cannot be
	 * cancelled, so one of its buttons must be chosen.
	 */
	public void showPermissionDialog(String missing) {
		String[] permInfo = missing.split(":"); 
		String message, appName = permInfo[1], permName = permInfo[0];
		int requestType = PermissionManager.requestType;
		if(requestType == 0){
			message = "您已禁用\""+appName+"\"权限，应用将无法正常运行！";
			permissionDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(message).setPositiveButton("去授权", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
					GameEngine.stopEngine(-1);
				}
			}).setNegativeButton("停止运行", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GameEngine.stopEngine(-1);
				}
			}).create();
		}else if(requestType == 1) {
			message = "您已禁用\""+appName+"\"权限，应用将无法确定您的位置！";
			permissionDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(message).setPositiveButton("去授权", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
					if(PermissionManager.pendingCallback!=null) {
						PermissionManager.pendingCallback.run();
					}
				}
			}).setNegativeButton("以后不再提醒", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					GameEngine.applySetting("CONNECT_WITH_LAUNCH", 0);
					if(PermissionManager.pendingCallback!=null) {
						PermissionManager.pendingCallback.run();
					}
				}
			}).setNeutralButton("忽略", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(PermissionManager.pendingCallback!=null) {
						PermissionManager.pendingCallback.run();
					}
				}
			}).create(); 
		}else {
			message = "您已禁用\""+appName+"\"权限，该功能无法使用！";
			permissionDialog = new AlertDialog.Builder(this).setCancelable(false).setMessage(message).setPositiveButton("去授权", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openAppSettings();
					if(PermissionManager.pendingCallback!=null) {
						PermissionManager.pendingCallback.run();
					}
				}
			})  .setNeutralButton("忽略", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(PermissionManager.pendingCallback!=null) {
						PermissionManager.pendingCallback.run();
					}
				}
			}).create(); 
					
		}
		permissionDialog.show();
	}


	/**
	 * Starts the sign-in request with signInClient. The listener that receives a BeginSignInResult
	 * launches its IntentSender under requestSignIn so that onActivityResult gets the credential.
	 * The listener that receives an Exception shows a message and logs the detail.
	 */
	public void startSignIn() {
		signInClient.c(signInRequest)
        .d(this, new v3.d_2<BeginSignInResult>() {
            @Override
            public void a(BeginSignInResult result) {
                try {
                    startIntentSenderForResult(
                            result.p().getIntentSender(), requestSignIn,
                            null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    GameEngine.showMessage("Couldn't start One Tap UI: "
                            + e.getLocalizedMessage());
                }
            }
        })
        .c(this, new v3.c_2() {
            @Override
            public void a(Exception e) {
                GameEngine.showMessage("Request is not supported!");
                GameEngine.logTrace(e.getLocalizedMessage());

            }
        });
	}

	/**
	 * A file Uri, or one with no scheme, is opened by path. A content Uri is resolved to a path,
	 * with the Uri's own path as fallback, and then imported from its stream, after which the path
	 * step is skipped. If opening the stream fails, the resolved path is used as a file path
	 * instead. Any uncaught error is shown as a message.
	 */
	void openFromUri(Uri uri) {
		try {
			String pathName = null;
			String scheme = uri.getScheme();
			if((scheme == null) || "file".equals(scheme)) {
				pathName = uri.getPath();
			}else {
				if("content".equals(scheme)) {
					String path = getFilePath(this, uri);
					if(path == null) {
						path = uri.getPath();
					}
					pathName = path;
					try {
						InputStream is = getContentResolver().openInputStream(uri);
						if(is != null) {
							int index = path.lastIndexOf("/");
							String fileName = path.substring(index + 1);
							if (fileName.equals(".") || fileName.equals("..")) {
								is.close();
								throw new FileNotFoundException(path);
							}
							// substring(index) keeps the slash, so the file "/x/a.kml" is imported
							// as the cache dir followed by "temp/a.kml". A name ending ".ltt.bin"
							// loses its last four characters: "t.ltt.bin" becomes "t.ltt".
							pathName = GameEngine.getImageCacheDir()+"temp"+path.substring(index);
							if(pathName.endsWith(".ltt.bin")) {
								pathName = pathName.substring(0, pathName.length()-4);
							}
							
							importStream(pathName,is);
							// Imported from the stream: nothing left to open by path
							pathName = null;
						}					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			if (pathName != null) {
				// /root开头要去掉
				if (pathName.startsWith("/root/")) {
					pathName = pathName.substring(5);
				} else if(pathName.startsWith("/external_files/")) {
					pathName = pathName.substring(15);
				} else if(pathName.startsWith("/external/")) {
					pathName = pathName.substring(9);
				}
				// A path that does not exist as given is tried relative to the shared storage
				// root; if it still does not exist, an error message is shown for 20 seconds.
				if (!new File(pathName).exists()) {
					pathName = Environment.getExternalStorageDirectory().getAbsolutePath() + pathName;
				}
				File f = new File(pathName);
				if (!f.exists()) {
					GameEngine.showTimedMessage("路径错误："+scheme+" - "+pathName + " ,",20, false);
				} else {
					openTrackFile(pathName);
				}
			}
			
		
		} catch (Exception e) {
			GameEngine.showMessage("文件打开错误："+e.getMessage());
		}
	}
	
	/**
	 * Asks for storage permission when CancelBootPerm is "0" or when LRT, in seconds, is more than
	 * an hour old. A missing or unparseable LRT counts as 0, so the request is made. With
	 * CancelBootPerm "1" and LRT 30 minutes old, the request is skipped and initCacheDirs runs
	 * directly. A non-zero request result defers initCacheDirs to the permission callback; zero
	 * continues immediately.
	 */
	public void startupCheck() {
		startTrackerDelayed();
		
			int lastTimestamp=0;
			String cancel = "0";
			try {
				String timestamp = ConfigStore.get("LRT");
				cancel = ConfigStore.get("CancelBootPerm");
				if(cancel == null) {
					cancel = "0";
				}
				lastTimestamp = Integer.parseInt(timestamp);
			}catch(Exception ex) {
			}
			if(cancel.equals("0") || (System.currentTimeMillis()/1000-lastTimestamp)>60*60) {
				ConfigStore.put("CancelBootPerm", "0");
				boolean shouldStop = new PermissionManager().requestStorage(new Runnable() {
					public void run() {
						initCacheDirs();
					}
				})!=0;	
				if(shouldStop) {
					return;
				}
			}
			initCacheDirs();
	}
	
	public void initEnvironment() {
		initKeyCodes();
		long maxMemory = Runtime.getRuntime().maxMemory();
		String model = android.os.Build.MODEL;
		String sdk = android.os.Build.VERSION.SDK;
		String release = android.os.Build.VERSION.RELEASE;

		// Fields are joined by backticks in the order VM name, max heap bytes, model, SDK,
		// release, with a trailing backtick.
		GameEngine.platformName = System.getProperty("java.vm.name")+"`"+maxMemory+"`"+model+"`"+sdk+"`"+release+"`";
		densityDpi = this.getResources().getDisplayMetrics().densityDpi;
		GameEngine.dpi = this.densityDpi;
		GameEngine.settings.debugMode = debugMode ? 1 : 0; // the build's debug flag opens the device menu's debug screens
		// A Handler created without a Looper binds to the current thread. Because onCreate runs on
		// the main thread, everything posted through uiHandler runs there.
		uiHandler = new Handler();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if(ConfigStore.getInt("BACK_LIGHT_BRIGHT",1)==1) {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		try{
			// Below API 27 the window flags handle turning the screen on and showing over the lock
			// screen.
			if(Build.VERSION.SDK_INT < 27) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);		
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(ConfigStore.getInt("DFS",0)==1) {
			setLandscape(true);
		}
		
		// Must be set before the sdkHelper branch, because setMainView compares against it and
		// would otherwise re-post itself.
		mainThread = Thread.currentThread();
		
		// The first creation dismisses the helper. A recreated activity instead re-attaches the
		// existing main view to its own window.
		if (sdkHelper == null) {
			sdkHelper = new DismissableView();
			sdkHelper.setActivity(this);
			try {
				sdkHelper.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				sdkHelper.setActivity(this);
				if (mainView != null) {
					setMainView(mainView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		handleIntent(getIntent());
	}

	/**
	 * Drops the first four characters before installing: "abcd/data/a.apk" installs /data/a.apk.
	 */
	public void shareFileByPath(String path) {
		path = path.substring(4);
		installApk(new File(path));
	}
	
	/**
	 * Runs only before the first startup. The file store receives this context and the saved
	 * config is loaded; failures are only logged, and startup continues.
	 */
	public void initLibraries() {
		if(!appStarted){
			try {
				FileStore.context = this;
				ConfigStore.load();
			}catch(Exception e) {
				GameEngine.logTrace("Create  MainActivity "+e.getMessage());
			}
		}
	}
	
	/**
	 * VIEW intents take the Uri from the data or the stream extra. A "geo" Uri moves the map and
	 * drops a marker, a "seltevan" Uri is consumed with no action, and anything else is opened as
	 * a file. SEND opens its single stream, SEND_MULTIPLE opens each one, and other actions are
	 * ignored.
	 */
	void handleIntent(Intent intent) {
		Uri uri = null;
		String action = intent.getAction();
		String mimeType = intent.getType();

		if (Intent.ACTION_VIEW.equals(action)) {
			uri = intent.getData();
			if (uri == null) {
				uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			if (uri == null) {
				return;
			}

			if("geo".equals(uri.getScheme())) {
				final String geoText = intent.getDataString();
				GameEngine.postRunnable(new Runnable() {
					public void run() {
						try {
							// For "geo:39.9,116.4;u=10", the text before ';' is cut after the
							// first ':', giving "39.9,116.4". The coordinates are scaled by 100000
							// and truncated, giving latitude 3990000 and longitude 11640000. Fewer
							// than two numbers are ignored, and parse errors are printed.
							int index = geoText.indexOf(':');
							String[] items = geoText.split(";");
							String content = items[0].substring(index+1);
							items = FileUtil.split(content,',');
							if(items.length >= 2) {
								int latMicro = (int)(Double.parseDouble(items[0]) * 100000.0);
								int lonMicro = (int)(Double.parseDouble(items[1]) * 100000.0);
								GeoPoint point = new GeoPoint(lonMicro,latMicro,(byte) 1);
								GameEngine.getNetworkManager().moveTo(point);
								GameEngine.getNetworkManager().addMarker(-1,"定位点",point,true,true).show(true,null);
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				},0);
				return;
			} else if("seltevan".equals(uri.getScheme())) {
				intent.getDataString();
				GameEngine.postRunnable(new Runnable() {
					public void run() {
					}
				},0);
				return;
			}
		} else if(Intent.ACTION_SEND.equals(action) && mimeType != null) {
		    uri = intent.getData();
		    if (uri == null) {
		        uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		    }
		} else {
			if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null) {
				ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (imageUris != null) {
					for(Uri item : imageUris) {
						openFromUri(item);
					}
					return;
				}
			}
			return;
		}
		openFromUri(uri);
	}
	void setLandscape(boolean max) {
	}
}
