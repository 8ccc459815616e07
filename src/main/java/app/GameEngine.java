/*
 * Holds the application's global state in static fields around one lazily created singleton:
 * settings read through ConfigStore, fonts, skin, the message banner, and references to the main
 * loop, update manager, request queue, scene host and other managers. start() creates the main
 * loop, update manager and resource cache when they are missing, loads settings and fonts when a
 * new dispatcher arrives, and on a first start creates the PoolManager, starts the loop and queues
 * the resource cache load. onResume and updateFrame bracket each switch through the inactive flag,
 * with onResume pausing the loop and updateFrame resuming it. applySetting stores an int setting
 * and then pushes its effect into the matching field or component. quit tears the components down,
 * saves the configuration and exits the host two seconds later, after which getInstance builds a
 * fresh instance with cleared references.
 */
package app;

import app.session.Session;
import app.events.EventBus;
import cache.ResourceCache;
import app.catalog.Destroyable;
import app.catalog.Dictionary;
import app.catalog.EncodedDictionary;
import app.catalog.SentenceBundle;
import app.catalog.SpeechText;
import app.catalog.UnitStrings;
import app.chat.EventCache;
import app.chat.EventManager;
import app.chat.EventService;
import app.contact.ContactStore;
import core.DefaultResourceCache;
import app.core.ScreenNavigator;
import app.core.KeyValueListener;
import app.core.MainLoop;
import app.core.ObjectCache;
import app.core.UpdateManager;
import download.PoolManager;
import app.drawing2.BitmapHolder;
import app.drawing2.DeviceHelper;
import app.drawing2.FontCache;
import geo.coords.CoordinateConverter;
import geo.coords.RequestThrottle;
import app.intent.UrlDispatcher;
import app.json.RequestQueue;
import app.map4.MainMapView;
import app.map4.MapScreen;
import app.map4.MapView2;
import app.map2.TileCache;
import app.chat2.MessagePoller;
import app.motion.MotionTracker;
import app.nav.PanelHost;
import app.poi.SceneHost;
import app.presence.UserTracker;
import app.tasks2.TaskRegistry;
import app.session.SessionStore;
import app.speech.Speaker;
import stats.UsageStats;
import app.storage.StorageService;
import app.tasks.StringTable;
import app.tiles.TileSourceRegistry;
import app.trace.TraceController;
import app.track3.GpsManager;
import app.track3.TrackManager;
import app.ui2.MenuItem;
import app.ui2.ThemeConfig;
import app.ui2.ViewHost;
import app.util.ConfigStore;
import app.util.FileUtil;
import app.util.KeyMapConfig;
import app.util.Listener;
import app.util.Model;
import app.util.RecordStore;
import util.SessionData;
import view.GameView;
import app.mqtt.VoiceSession;
import app.ui3.Dismissable;

import java.io.InputStream;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

/**
 * Apart from the enabled and focused flags and the start, getSceneManager and destroyResources
 * methods, members are static; the instance members are reached through getInstance, which can
 * replace the object.
 */
public class GameEngine {

	/**
	 * The "LANG" and "TTLA" settings index this array, so only 0 and 1 are valid; any other stored
	 * value makes the lookups below throw ArrayIndexOutOfBoundsException.
	 */
	public static final String[] languages = {"zh_CN","en_US"};

	/**
	 * These run when the class loads; initGameSettings reads the same keys again after start has
	 * run loadSettings, and applySetting keeps them current afterwards.
	 */
	public static String language = languages[GameEngine.getIntSetting("LANG", 0)];
	public static String ttlaLanguage = languages[GameEngine.getIntSetting("TTLA", 0)];
	public static int udMode = GameEngine.getIntSetting("UD", 0);
	public static int uiType = GameEngine.getIntSetting("UT", 0);

	public static boolean sscbtEnabled = true;

	public static boolean snapshotPending = false;

	public static boolean paused=false;

	/**
	 * Clock reading used by the idle and message timers: resetIdleTimer copies it into
	 * lastActivity and the message methods stamp messages with it.
	 */
	public static volatile long startTime=System.currentTimeMillis();

	public static int pendingCount=0;

	public static int frameCount=0;

	public static boolean inForeground = false;

	public static long lastTouchTime = 0;

	/**
	 * isPaused treats 2 as paused, so the initial value 3 reads as not paused.
	 */
	public static int runState=3;

	/**
	 * Thirty days in seconds: 30 * 24 * 3600 = 2,592,000.
	 */
	public static int cacheMaxAge=30*24*3600;

	/**
	 * pauseTasks calls release on this throttle and resumeTasks calls acquire.
	 */
	static RequestThrottle taskQueue=new RequestThrottle();
	static Vector pendingTasks=new Vector();
	public static Thread mainThread=null;


	public static boolean quitting=false;

	// Make this singleton accessible as an instance
	private static GameEngine instance=null;

	/**
	 * Set by quit; while true, the next getInstance call builds a new instance and clears the
	 * component references.
	 */
	public static boolean destroyed = false;

	/**
	 * Set by onResume and cleared at the end of updateFrame; while set, updateFrame may unlock the
	 * view or show the scene host.
	 */
	public static boolean inactive=false;

	static public long lastFrameTime = System.currentTimeMillis();

	/**
	 * 160 is the baseline: initGameSettings sets pixelDensity to dpi / 160.0, so 240 gives 1.5.
	 */
	public static int dpi = 160;

	public static long installId = 0;

	public static int retryCount = 0;

	public static long startTimeSeconds = System.currentTimeMillis()/1000;

	public static StringTable inputState = new StringTable();

	public static String snapshotEncoding = null;

	public static boolean dirty = false;

	public static final String[] skinPaths = { "/res/skin.ini", "/res/skin/conf.ini" };

	/**
	 * loadSettings fills cuid from the "CUID" setting, and isSpecialBuild and setEnabled read this
	 * object.
	 */
	public static Session settings = new Session();

	public static FontCache bodyFont = null;
	public static FontCache titleFont = null;

	public static int fontHeight=0;
	public static int lineHeight=0;

	public static FontCache fontSelectedPlain;

	public static FontCache fontPlain;

	public static FontCache fontSelectedOutline;

	public static FontCache fontOutline;

	public static FontCache fontSelectedLarge;

	public static FontCache fontLarge;

	public static FontCache fontMedium;

	public static FontCache fontSelectedMedium;

	public static FontCache fontSelectedXL;

	public static FontCache fontXL;

	public static FontCache fontSelectedXXL;

	public static FontCache fontXXL;

	public static FontCache fontCustom;

	public static FontCache fontHuge;

	public static FontCache fontAlt;

	public static FontCache fontFallback;

	/**
	 * Row 0 holds the plain fonts and row 1 their selected twins, each in seven size columns;
	 * built in initGameSettings.
	 */
	public static FontCache[][] fontTable=null;

	public static int displayDepth = 0;
	public static boolean alphaBlendEnabled = true;
	public static int shadowColor = 0xC0000000;

	static boolean gcRequested = false;

	public static int textOffset = 0;


	public static int backgroundColor = 0x00B400;
	public static int lightColor = 0xF0F0F0;
	public static int highlightColor = 0xFFFFDA;
	public static int defaultColor = 0xFFFFFF;

	public static TimeZone timeZone = TimeZone.getDefault();
	public static ThemeConfig skin = null;

	/**
	 * destroyResources cancels this timer; a cancelled java.util.Timer accepts no further tasks.
	 */
	static Timer timer = new Timer();

	/**
	 * The dispatcher last passed to start; start compares against it to decide whether settings,
	 * key map and fonts must be loaded again.
	 */
	public static volatile UrlDispatcher midlet = null;

	/** The host Activity, which reads the device's sensors (set in start). */
	public static com.seltevan.android.MainActivity sensors = null;

	/**
	 * Created in start and set back to null by destroyResources and getInstance; postRunnable
	 * drops work while it is null, and start treats null as a first start.
	 */
	public static volatile MainLoop eventQueue=null;

	/**
	 * showScreen registers update listeners here at slot 0, so start must have run before any
	 * listener is added.
	 */
	public static volatile UpdateManager screenManager=null;

	/**
	 * Created as a PoolManager only on a first start; sendText, setSoundLevel and setDelay need
	 * it, and setEnabled does nothing while it is null.
	 */
	static RequestQueue gameCanvas=null;

	static ViewHost sceneManager = null;

	static ResourceCache resourceCache=null;

	static StorageService audioManager = null;

	/**
	 * Created as a GpsManager on first use by getStorage unless registerProvider supplies one
	 * first.
	 */
	static PanelHost storage = null;

	/**
	 * Set through setNetworkManager; getMapView casts it to MapView2, and several callers use it
	 * without a null check.
	 */
	static SceneHost networkManager = null;

	public static MapScreen displayView = null;

	public static MainMapView uiManager = null;

	public static SessionData sessionData = null;

	/**
	 * Set once by stopEngine and reset by start; once set, getAudioManager no longer creates a
	 * TrackManager.
	 */
	public static volatile boolean shutdownStarted = false;

	// Time of the last activity, used for screen idle management
	static long lastActivity = GameEngine.startTime;



	// Repaint request flag
	public static boolean repaintNeeded = false;



	// User message management
	private static String messageText = null;
	/**
	 * Value of startTime when the current message was shown; getMessageText measures the display
	 * time from it.
	 */
	private static long messageStartTime = 0;
	private static long messageTime = 0;
	private static int messageDuration = 0; // seconds the message stays visible
	/**
	 * When true, getMessageText appends the remaining seconds to the text.
	 */
	private static boolean showCountdown = true;



	// Is using soft JPEG decoder flag
	public static boolean softJpegDecoder = false;


	public static GameView gameView = null;

	/**
	 * Face images are indexed 0 to 78; the face getters map any index above 78 to 0.
	 */
	static final int FACE_COUNT = 79;
	static BitmapHolder[] faceImageCache = new BitmapHolder[FACE_COUNT];
	static BitmapHolder[] faceImageZoomCache = new BitmapHolder[FACE_COUNT];

	/**
	 * Keyed by image path; getCachedImage and getCachedLocalImage add entries on a miss.
	 */
	static ObjectCache imageCacheMap = new ObjectCache( 32 );
    public static String platformName=null;

	/** The fonts and sizes the screens use by these names; set in initGameSettings. */
	public static FontCache plainFont, smallFont, largeFont, defaultFont, normalFont, labelFont, labelStyle, wrapFont;
	/**
	 * Replaced by the body font height in initGameSettings, so the swipe distance scales with the
	 * text size.
	 */
	public static int swipeThreshold = 10;
	public static int unitSize = 1;
	public static double pixelDensity = 1.0;
	/**
	 * Starts equal to udMode; initGameSettings and the "UD" branch of applySetting assign both
	 * together so they stay equal.
	 */
	public static int unitSystem = udMode;
	public static int highlightTextColor = 0x000000;
	public static int panelColor = 0xF0F0F0;
	public static final int LIGHT_GRAY = 0xC0C0C0;
	public static final int GRAY = 0x808080;
	public static final int DARK_GRAY = 0x404040;
	/**
	 * RenderState has only static members, so this field is just a handle to them.
	 */
	public static final RenderState renderState = new RenderState();
	public static StringTable texts = new StringTable();
	public static volatile int tickCount = 0;
	public static volatile long frameTime = System.currentTimeMillis();
	public static boolean toolbarHidden = false;
	public static app.toolbar.TopBar toolbar = new app.toolbar.TopBar();
	public static boolean pickingPhoto = false;
	public static boolean selectionModeEnabled = false;
	/**
	 * The same StringTable object as inputState, not a copy.
	 */
	public static final StringTable session = inputState;


	/** Returns the screen height */
	public static int getScreenHeight() {
		// Goes through getInstance, so after quit this call builds a new instance and a new scene
		// manager before reading the palette.
		return getInstance().getSceneManager().getPalette().getHeight();
	}

	/** Returns the screen width */
	public static int getScreenWidth() {
		return getInstance().getSceneManager().getPalette().getWidth();
	}


 static boolean skinLoaded = false;


	/**
	 * Runs its body only while skinLoaded is false; getInstance clears that flag when it builds a
	 * new instance, so fonts and skin are set up again for it.
	 */
	public static void initGameSettings(){


		if (!skinLoaded) {
			skinLoaded = true;


			// Default skin type 1 selects the second path in skinPaths; a stored value other than
			// 0 or 1 throws here.
			int skinType = ConfigStore.getInt("SKIN_TYPE", 1);
			skin = new ThemeConfig(skinPaths[skinType]);
			// A skin that failed to load is dropped, so code reading skin must handle null.
			if (!skin.loaded) {
				skin = null;
			}

			language = languages[GameEngine.getIntSetting("LANG", 0)];
			ttlaLanguage = languages[GameEngine.getIntSetting("TTLA", 0)];
			udMode = unitSystem = GameEngine.getIntSetting("UD", 0);
			uiType = GameEngine.getIntSetting("UT", 0);

		// The second argument separates each plain font from its selected twin, and the third
		// steps 0, 16, 32, 48, 64, 80, 96 across the sizes.
		fontPlain = FontCache.obtain(0, 0, 0);
		fontSelectedPlain = FontCache.obtain(0, 1, 0);
		fontOutline = FontCache.obtain(0, 0, 16);
		fontSelectedOutline = FontCache.obtain(0, 1, 16);
		fontLarge = FontCache.obtain(0, 0, 32);
		fontSelectedLarge = FontCache.obtain(0, 1, 32);
		fontMedium = FontCache.obtain(0, 0, 48);
		fontSelectedMedium = FontCache.obtain(0, 1, 48);
		fontXL = FontCache.obtain(0, 0, 64);
		fontSelectedXL = FontCache.obtain(0, 1, 64);
		fontXXL = FontCache.obtain(0, 0, 80);
		fontSelectedXXL = FontCache.obtain(0, 1, 80);
		fontHuge = FontCache.obtain(0, 0, 96);
		// fontCustom is the selected counterpart of fontHuge and fills the last column of row 1 in
		// fontTable.
		fontCustom = FontCache.obtain(0, 1, 96);

		// Both alias the XXL fonts, so fontTable column 5 reuses them rather than a separate size.
		fontAlt = fontXXL;
		fontFallback = fontSelectedXXL;

		fontTable = new FontCache[][] {
				{ fontPlain, fontOutline, fontLarge, fontMedium, fontXL, fontAlt, fontHuge },
				{ fontSelectedPlain, fontSelectedOutline, fontSelectedLarge, fontSelectedMedium, fontSelectedXL, fontFallback, fontCustom } };

		bodyFont = fontMedium;
		titleFont = fontSelectedLarge;
		plainFont = smallFont = labelFont = fontPlain;
		largeFont = fontLarge;
		labelStyle = fontOutline;
		defaultFont = normalFont = wrapFont = bodyFont;

		// Derived sizes: a body line height of 24 gives lineHeight 6, swipeThreshold 24 and
		// unitSize 6; dpi 240 gives pixelDensity 1.5.
		fontHeight = bodyFont.getLineHeight();
		lineHeight = fontHeight / 4;
		swipeThreshold = fontHeight;
		unitSize = lineHeight;
		pixelDensity = dpi / 160.0;

		// Made the scene manager's parent through registerScene; this calls getInstance, which is
		// why it runs after the fonts are set.
		registerScene(new MapScreen());

		}
	}



	public static void logWarning( String msg )
	{
		return;
	}

	public static void logError( int level, Throwable t )
	{
		return;
	}

	public static void logTrace( String msg )
	{
		return;
	}


	/** Get the instance of the model. If no instance
	 *  exists a new one is created and returned. */
	public static GameEngine getInstance() {
		// A rebuild happens both when no instance exists and after quit set destroyed; the
		// references cleared below make the next start create the loop, canvas and managers again,
		// while midlet is kept.
		if (instance == null || destroyed)
		{
			instance = new GameEngine();

			TileSourceRegistry.releaseInstance();

			destroyed = false;
			gameCanvas = null;
			sceneManager = null;

			resourceCache = null;
			audioManager = null;

			storage = null;
			networkManager = null;

			uiManager = null;
			displayView = null;

			mainThread = null;

			gameView = null;

			skinLoaded = false;
			bodyFont = null;
			titleFont = null;



			screenManager = null;
			eventQueue = null;
		}


		return instance;
	}


	/**
	 * Instance fields, so a rebuilt instance starts enabled and focused again.
	 */
	boolean enabled = true;
	boolean focused = true;

	/**
	 * Scales only when the effective zoom (view zoom times initialZoomFactor) exceeds 1.01, so
	 * images are never shrunk; zoom 1.5 turns 100x40 into 150x60. Any exception, including a
	 * missing view or image, is logged and whatever was loaded before the failure is returned,
	 * possibly unscaled or null.
	 */
	private static BitmapHolder loadZoomedImage(String aStr, double initialZoomFactor, boolean isLocal){
		BitmapHolder image=null;
		try{
			image=loadImageLocal(aStr,isLocal);
			double effective_zoom=(gameView.getZoom()*initialZoomFactor);
			if(effective_zoom>1.01){
				image=FileUtil.scale(image,(int)(image.getWidth()*effective_zoom),(int)(image.getHeight()*effective_zoom));
			}

		}catch(Exception e){
			logTrace("getZoomedLocalImage " + aStr);
			logError(-1005,e);
		}

		return image;
	}

	public static BitmapHolder loadImage(String name) {
		BitmapHolder image;
		try {
			// Names without the "/res/" prefix get it: "icon.png" becomes "/res/icon.png". A null
			// name throws inside the try, so the result is null.
			image = BitmapHolder.load(!name.startsWith("/res/") ? "/res/" + name : name);
		} catch (Exception e) {
			logError(-1005, e);
			image = null;
		}
		return image;
	}

	public static BitmapHolder loadImageLocal(String name, boolean isLocal) {
		BitmapHolder image;
		try {
			image = BitmapHolder.loadLocal(!name.startsWith("/res/") ? "/res/" + name : name, isLocal);
		} catch (Exception e) {
			logError(-1005, e);
			image = null;
		}
		return image;
	}

	public static MenuItem requestNetworkResource(int resourcePriority, String url, String resourceType, app.ui2.Listener screen, int[] imageHeights, boolean isCircular) {
		// Delegates to the main map view's icon factory, so uiManager must have been set through
		// setUiManager first.
		return uiManager.iconFactory.request(resourcePriority, url, resourceType, screen, imageHeights).item;

	}


	/**
	 * Called when the app returns to the foreground. The inactive checks run first because
	 * inactive is cleared near the end: if the app stayed inactive for more than 5000 ms after
	 * onResume and "SAL" is 1, the view is unlocked; after 30000 ms of idle with an open storage,
	 * the scene host is shown.
	 */
	public static void updateFrame() {
		lastFrameTime = System.currentTimeMillis();

		if(!justResumed){
			if (inactive && System.currentTimeMillis() - lastResumeTime > 5000){
				if (GameEngine.displayView != null && GameEngine.getIntSetting("SAL", 0) == 1) {
					GameEngine.displayView.ensureUnlockView();
					repaintNeeded = true;
				}
			}

		}



		if(getElapsedTime()>30000 && inactive && getStorage().isOpen()){
			getNetworkManager().setVisible(true);
		}


		// Restamps lastActivity, so the idle gap starts again from here.
		resetIdleTimer();
		if (justResumed) justResumed = false;

		// onUpdate runs only when no modal display is up and the engine is enabled.
		if (displayView == null || !displayView.isModal()) {
			if (isEnabled()) {
				onUpdate();
			}

		}

		inactive = false;

		// Resumes the loop that onResume paused.
		if (eventQueue != null)
			eventQueue.resume();

		getStorage().clearSelection();



		// The tracker is refreshed only once the session reports ready.
		if (settings.isReady()) {
			GameEngine.getAudioPlayer().refresh();
		}
	}


	/**
	 * Wakes any thread waiting on the instance's monitor; stopEngine calls this after setting
	 * shutdownStarted so the waiter sees the flag.
	 */
	static void wakeMainThread() {

		synchronized (getInstance()) {
			try {
				getInstance().notifyAll();
			} catch (Exception e) {
				logException(e);
			}
		}
	}

	/**
	 * Besides restamping the idle start, marks a repaint so the next frame redraws.
	 */
	public static void resetIdleTimer() {
		repaintNeeded = true;
		lastActivity = GameEngine.startTime;
	}

	public static void requestRepaint() {
		repaintNeeded = true;
		if (displayView != null) {
			displayView.invalidate();
		}
	}

	/**
	 * True when the gap since the last activity exceeds the model's idle time, for example 61000
	 * against 60000; false while there is no scene manager or model.
	 */
	public static boolean isIdle() {
		return (sceneManager != null
				&& sceneManager.getModel() != null && (GameEngine.startTime - lastActivity) > sceneManager.getModel()
				.getIdleTime());
	}


	public static long lastResumeTime = System.currentTimeMillis();
	public static boolean justResumed = false;

	/**
	 * The millisecond gap is cast to int, so it wraps after about 24.8 days.
	 */
	public static int getElapsedTime() {


		return (int) (startTime - lastActivity);


	}

	public static EventCache getEventBus() {
		return EventCache.getInstance();
	}

	public static EventService getSessionManager() {
		return EventManager.getInstance();
	}

	public static UserTracker getAudioPlayer() {
		return UserTracker.getInstance();
	}



	public static SceneHost getNetworkManager() {
		return networkManager;
	}

	/**
	 * Creates a GpsManager on first use, so this never returns null; registerProvider can replace
	 * the instance.
	 */
	public static PanelHost getStorage() {
		if (storage == null) {
			storage = new GpsManager();
		}
		return storage;
	}
	public static StorageService getAudioManager() {
		// Once shutdown has begun, no new TrackManager is created and this can return null.
		if(audioManager==null && !shutdownStarted) {
			audioManager = new TrackManager();

		}
		return audioManager;
	}
	public static ResourceCache getResourceCache() {
		return resourceCache;
	}

	public static SessionStore getDeviceInfo() {

		return SessionStore.getInstance();
	}

	public static ContactStore getProfile() {
		return ContactStore.getInstance();
	}

	public static TraceController getTraceController() {
		return TraceController.getInstance();
	}

	public static DeviceHelper getDisplayInfo() {
		return DeviceHelper.getInstance(midlet);
	}



	/**
	 * Notifies the engine whether it has the focus. A message is shown
	 * when the focus is lost.
	 */
	public static void setFocused(boolean focus) {
		// Losing focus shows localized string 1006 through the message banner before the flag
		// changes.
		if (!focus) showMessage(GameEngine.getLocalizedString(1006));
		getInstance().focused = focus;
	}

	public static boolean isFocused() {
		return getInstance().focused;
	}


	public static RecordStore getLocalStorage(){
		return TileCache.createFactory();

	}




	/**
	 * ImageSource(name, false) sets rawLoad, so this image is loaded at its stored size with no
	 * zoom; createScaledImage instead loads at a fixed size.
	 */
	public static BitmapHolder createImage(String name) {
		return new BitmapHolder(new ImageSource(name, false));
	}

	public static BitmapHolder createScaledImage(String name, int width, int height) {
		return new BitmapHolder(new ImageSource(name, width, height));
	}


	// Candidate snapshot encoding announced by the platform
	private static class SnapshotOption
	{
		/**
		 * index is the token's position in the split encodings array, which lets start map the
		 * chosen option back to its token.
		 */
		SnapshotOption(int index_,int hres_,int vres_)
		{
			index=index_;
			width=hres_;
			height=vres_;
		}

		int index;
		int width;
		int height;
	}



	public static void registerDisplay(){
		// Each register method hands a component to the scene manager through setParent;
		// getComponent looks one up by its class.
		GameEngine.getInstance().getSceneManager().setParent(GameEngine.displayView);
	}

	public static void registerUiManager(){
		GameEngine.getInstance().getSceneManager().setParent(GameEngine.uiManager);
	}

	public static void registerScene(Dismissable uiComponent){
		getInstance().getSceneManager().setParent(uiComponent);
	}

	public static Dismissable getComponent(Class aClass){
		return GameEngine.getInstance().getSceneManager().findParent(aClass);
	}

	public static Dismissable getMainTemplate(){
		return GameEngine.getInstance().getSceneManager().getHost();
	}



	public static String getImageCacheDir() {
		return getStringSetting("ImageCacheDir", null);
	}

	public static void setImageCacheDir(String dir) {
		saveStringSetting("ImageCacheDir", dir);
	}



	/**
	 * Only when the device zone is GMT or UTC is a zone picked from this table by "TIME_ZONE": 0
	 * is GMT+12:00, 12 is GMT and 24 is GMT-12:00, and the default 4 gives GMT+8:00. Otherwise
	 * timeZone becomes null. Indices outside 0 to 24 throw.
	 */
	public static void initTimeZone()
	{
		String[] ids = { "GMT+12:00", "GMT+11:00", "GMT+10:00", "GMT+9:00",
				"GMT+8:00", "GMT+7:00", "GMT+6:00", "GMT+5:00", "GMT+4:00",
				"GMT+3:00", "GMT+2:00", "GMT+1:00", "GMT", "GMT-1:00",
				"GMT-2:00", "GMT-3:00", "GMT-4:00", "GMT-5:00", "GMT-6:00",
				"GMT-7:00", "GMT-8:00", "GMT-9:00", "GMT-10:00", "GMT-11:00",
				"GMT-12:00" };
		String tz = TimeZone.getDefault().getID();
		if (tz.equalsIgnoreCase("GMT") || tz.equalsIgnoreCase("UTC")) {
			timeZone = TimeZone.getTimeZone(ids[getIntSetting("TIME_ZONE", 4)]);
		} else {
			timeZone = null;
		}
	}

	public static boolean isRunning()
	{
		if(!isEnabled()) return false;
		return true;
	}

	/**
	 * Enabling starts the request queue and, when the session is active, refreshes the voice
	 * connection; disabling runs onDeactivate and disconnects it. Without a request queue nothing
	 * changes and true is returned.
	 */
	public static boolean setEnabled(boolean enabled)
	{
		if(gameCanvas==null) return true;
		if(enabled){
			getInstance().enabled = true;
			gameCanvas.start();
			if (settings.active) {
				VoiceSession.getInstance().refreshConnection();
			}
		} else{
			getInstance().enabled = false;
			onDeactivate();
			VoiceSession.getInstance().disconnect();

		}
		return getInstance().enabled;
	}

	public static boolean isEnabled()
	{
		return getInstance().enabled;
	}

	public static boolean isQuitting(){
		return quitting;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	public static boolean isDisplayModal() {
		return displayView != null && displayView.isModal();
	}



    public static boolean isSupportedPlatform() {
        return true;

    }



	public static boolean isPaused(){
		return runState==2;
	}

	/**
	 * When the engine is disabled, shows the inputState text as a notice and reports false.
	 */
	public static boolean checkReady(){
		if(!getInstance().enabled){
			FileUtil.showNotice(inputState.getText());
			return false;
		}
		return true;
	}

	public static void requestGc(){
		gcRequested = true;
	}

	/**
	 * The collection runs only when one was requested and the idle gap exceeds 3000 ms; otherwise
	 * the request stays pending for a later call.
	 */
	public static void collectGarbage(){
		if(gcRequested && (startTime-lastActivity)>3000){
			System.gc();
			gcRequested = false;
		}
	}




	/**
	 * Stops the engine: stores the stop time and wakes the main thread
	 * so that it can finish.
	 */
	public static void stopEngine(int reason) {

		// Stores the stop time as "LRT" in epoch seconds; applySetting has no branch for that key,
		// so it is only saved.
		try{
			GameEngine.logWarning("Engine Stop for "+reason);
			GameEngine.applySetting("LRT", (int) (System.currentTimeMillis() / 1000));
		}catch(Exception e){
			GameEngine.logException(e);
		}




		// The flag makes the wake-up happen only once, however many times this is called before
		// start runs again.
		if (!shutdownStarted) {
			shutdownStarted=true;
			wakeMainThread();

		}
	}

	/**
	 * Registers the listener at slot 0 of the update manager; showScreenAt lets the caller choose
	 * the slot.
	 */
	public static void showScreen(Listener action)
	{
		screenManager.register(0, action);
	}

	public static void showScreenAt(int i,Listener action){
		screenManager.register(i, action);
	}



	public static void setNetworkManager(SceneHost manager){
		networkManager = manager;
	}

	public static void setUiManager(MainMapView manager){
		uiManager = manager;
	}

	public static void setDisplayView(MapScreen view){
		displayView = view;
	}

	public static void sendText(String text){
		// These three delegate to the request queue, so they need a start that created it.
		gameCanvas.setSession(text);
	}

	public static void setSoundLevel(int level){
		gameCanvas.clearQueue(level);
	}

	public static void resetProgress(int level){
		setSoundLevel(level);
	}

	public static void setDelay(long id){
		gameCanvas.cancelById(id);
	}

	public static void onStart(){

	}

	/**
	 * Stamps lastResumeTime for updateFrame's 5000 ms check, marks the engine inactive and pauses
	 * the main loop until updateFrame resumes it. Scene host and storage are reset, bitmaps are
	 * recycled, and the GC request is left for collectGarbage to run once 3000 ms of idle have
	 * passed. Any exception is logged, so the loop stays paused.
	 */
	public static void onResume(){
		lastResumeTime = System.currentTimeMillis();
		inactive = true;


		if (eventQueue != null)
			eventQueue.pause();
		try {


			if (GameEngine.getNetworkManager() != null) {
				GameEngine.getNetworkManager().refresh();
				GameEngine.getNetworkManager().clear();
			}



			if(getStorage()!=null){
				getStorage().reset();
			}
			if(getIntSetting("GUE", 0) == 0){
				onLoaded();
			}
			BitmapHolder.recycleAll();
			requestGc();

		}catch(Exception e){
			logException(e);
		}

	}

	public static void onLoaded(){

	}



	public static void onDeactivate(){

	}

	public static void onExit(){

	}


	public static void onUpdate(){


	}

	public static void onActivate(){


	}



	public static void initCanvas() {
	}


	/**
	 * Loads the basic settings when the engine is started.
	 */
	public static void loadSettings() {

		// Uses midlet through getDisplayInfo, which is why start assigns midlet before calling
		// this.
		GameEngine.displayDepth = getDisplayInfo().getCapabilities();

		InputStream jpegTestStream = null;

		// Decodes a bundled test JPEG; if the stream is missing or decoding fails, the soft JPEG
		// decoder flag is set and a message is shown.
		try {
			jpegTestStream = midlet.getClass().getResourceAsStream("/res/test/test.jpg");
			BitmapHolder.decodeStream(jpegTestStream);
			jpegTestStream.close();
		} catch (Exception e) {
			try {
				jpegTestStream.close();
			}catch(Exception ex2){
				logError(-1006,ex2);
			}
			showMessage("Use soft JPEG Decoder");
			softJpegDecoder = true;
		}



		// The settings read below happen after this load.
		ConfigStore.load();


		if (GameEngine.getIntSetting("USE_ALPHA_BLEND", 1) == 0) {
			alphaBlendEnabled = false;
		}


		initTimeZone();


		  // A stored install id is parsed as a long; text that is not a number throws
		  // NumberFormatException out of loadSettings and start.
		  if(!"".equals(GameEngine.getStringSetting("Install_Id", ""))){
			  installId = Long.parseLong( GameEngine.getStringSetting("Install_Id", "") );
		  }

		settings.cuid = GameEngine.getIntSetting("CUID", 0);


	}



	public static boolean isSpecialBuild() {
		// Both bounds are exclusive: 2,500,000 qualifies, 2,000,000 and 3,000,000 do not.
		return settings.cuid >2000000 && settings.cuid < 3000000;
	}

	public static RequestQueue getGameCanvas() {
		return gameCanvas;
	}

	/**
	 * Starts the engine for the given application host.
	 */
	public void start(UrlDispatcher dispatcher) {
		// Cleared so that getAudioManager can create its manager again after an earlier stop.
		shutdownStarted = false;
		if (screenManager == null) {
			screenManager = new UpdateManager();
		}
		boolean firstStart;
		// A missing loop marks a first start, which is the case after getInstance rebuilt the
		// instance or destroyResources ran.
		if (eventQueue == null) {
			eventQueue = new MainLoop();
			firstStart = true;
		} else {
			firstStart = false;
		}
		if (resourceCache == null) {
			resourceCache = new DefaultResourceCache();
		}
		// Settings, key map and fonts load only when the dispatcher changes, not on every start
		// with the same host.
		if (midlet != dispatcher) {
			midlet = dispatcher;
			sensors = dispatcher.activity;
			loadSettings();
			initCanvas();
			KeyMapConfig.loadKeyMap();
			sscbtEnabled = getIntSetting("SSCBT", 1) == 1;
			snapshotPending = false;
			// The platform property lists encodings separated by spaces, each a set of '&'-joined
			// parameters; it is lowercased first, so "Encoding=JPEG&Width=640&Height=480" matches.
			// Only JPEG tokens become options, and a token without a width keeps -1.
			String property = System.getProperty("video.snapshot.encodings");
			if (property != null && !"".equals(property)) {
				Vector options = new Vector();
				String[] encodings = FileUtil.split(property.toLowerCase(), ' ');
				for (int i = 0; i < encodings.length; i++) {
					String[] params = FileUtil.split(encodings[i], '&');
					int width = -1;
					boolean jpeg = false;
					int height = -1;
					for (int j = 0; j < params.length; j++) {
						if (params[j].equals("encoding=jpeg")) {
							jpeg = true;
						} else if (params[j].startsWith("width=")) {
							// A width or height that is not a number throws NumberFormatException
							// out of start.
							width = Integer.parseInt(params[j].substring(6));
						} else if (params[j].startsWith("height=")) {
							height = Integer.parseInt(params[j].substring(7));
						}
					}
					if (jpeg) {
						options.addElement(new SnapshotOption(i, width, height));
					}
				}
				if (options.size() > 0) {
					// Pick the JPEG encoding whose width is closest to 1024
					int bestDistance = Integer.MAX_VALUE;
					int bestIndex = 0;
					for (int i = 0; i < options.size(); i++) {
						SnapshotOption option = (SnapshotOption) options.elementAt(i);
						// The strict comparison keeps the first option on ties; widths 640 and
						// 1280 give distances 384 and 256, so the 1280 token wins, and a missing
						// width (-1) counts as 1025.
						if (Math.abs(option.width - 1024) < bestDistance) {
							bestIndex = option.index;
							bestDistance = Math.abs(option.width - 1024);
						}
					}
					// The whole lowercased token is stored, parameters included.
					snapshotEncoding = encodings[bestIndex];
				}
			}
			// isSupportedPlatform returns true, so initGameSettings runs here, still guarded by
			// skinLoaded.
			if (isSupportedPlatform()) {
				initGameSettings();
			}
		}
		// Runs on every start, first or not.
		TaskRegistry.getInstance().startAll();
		if (firstStart) {
			// Created only on a first start; the "wapproxy_enable" branch of applySetting casts
			// this field to PoolManager.
			gameCanvas = new PoolManager();
			eventQueue.start();
			showScreen(MessagePoller.getInstance());
			// The modules attach to the map, so they load once the map panel is shown (queued
			// tasks wait for it).
			postRunnable(new Runnable() {
				public void run() {
					resourceCache.load();
				}
			}, 0);
		} else {
			// Restarting with a live loop just repaints and resumes it.
			if (displayView != null) {
				displayView.invalidate();
			}
			eventQueue.resume();
		}
		// Forces the lazy creation of storage and the audio manager, which can be missing after a
		// stop.
		getStorage();
		getAudioManager();
	}

	public ViewHost getSceneManager() {
		// Created on first use; getInstance sets it back to null when it builds a new instance.
		if (sceneManager == null) {
			sceneManager = new ScreenNavigator();
		}
		return sceneManager;
	}


	/**
	 * Releases the resources of the game engine.
	 */
	void destroyResources() {




		// Each release step has its own try block with its own log code (-1000 to -1002), so one
		// failure does not skip the rest.
		try {
			timer.cancel();
			MessagePoller.getInstance().stop();
		} catch (Exception e) {
			logError(-1000, e);
		}
		onDeactivate();


		try {
			if (gameCanvas != null) {
				gameCanvas.destroy();
				gameCanvas = null;
			}
		} catch (Exception e) {
			logError(-1001, e);

		}



		try {
			if (displayView != null) {
				displayView.destroy();
				displayView = null;
			}
		} catch (Exception e) {
			logError(-1002, e);

		}

		System.gc();
		// Nulling the loop makes postRunnable drop work and makes the next start a first start.
		eventQueue=null;

	}

	/**
	 * Saves state, releases all resources and exits the application.
	 */
	public static void quit() {
		// Each step has its own try block with an empty catch, so failures are dropped and the
		// later steps still run. "LSTI" is stored before ConfigStore.save so the saved file
		// includes it.
		try {
			applySetting("LSTI", UsageStats.getInstance().getSavedIndex());
		} catch (Exception e) {}
		try {
			if (getStorage() != null) {
				getStorage().destroy();
			}
		} catch (Exception e) {}
		try {
			Destroyable manager = audioManager;
			if (manager != null) {
				manager.destroy();
			}
		} catch (Exception e) {}
		try {
			displayView.dispose();
		} catch (Exception e) {}
		try {
			resourceCache.clear();
		} catch (Exception e) {}
		try {
			if (getNetworkManager() != null) {
				getNetworkManager().destroy();
			}
		} catch (Exception e) {}
		try {
			// Runs after the components above are destroyed and before the configuration is saved.
			getInstance().destroyResources();
		} catch (Exception e) {}
		try {
			ConfigStore.save();
		} catch (Exception e) {}
		try {
			logWarning("Quit Normal\uff01");
			onExit();
		} catch (Exception e) {}
		try {
			// Exit the host after a short delay
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000L);
						GameEngine.midlet.exit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			logError(-1003, e);
		}
		// These make the next getInstance build a new instance.
		destroyed = true;
		instance = null;
	}

	public static Model getNetworkStatus(){
		// Needs a scene host; with none set this throws NullPointerException.
		return GameEngine.getNetworkManager().getPalette();
	}

	public static void flushResourceCache() {
		resourceCache.flush();
	}

	public static void addListener( KeyValueListener oListener ) {
		ConfigStore.addListener( oListener );
	}
	public static void removeListener( KeyValueListener oListener ) {
		ConfigStore.removeListener( oListener );
	}
	public static void addNamedListener( KeyValueListener oListener , String key) {
		ConfigStore.addKeyedListener( oListener, key);
	}

	public static void removeSetting( String key ) {
		ConfigStore.remove( key );
	}

	public static void saveLongSetting( String key, long value )  {
		// Stored as a decimal string; "Install_Id" is also mirrored into installId, the same value
		// loadSettings parses back.
		ConfigStore.put( key,  String.valueOf(value) );
		if(key.equals("Install_Id")){
			installId = value;
		}
	}

	public static void saveStringSetting( String key, String value )  {
		ConfigStore.put( key, value );
	}

	public static long getLongSetting( String key, long defaultValue ) {
		return ConfigStore.getLong( key, defaultValue );
	}

	public static String getStringSetting( String key, String defaultValue ) {
		String value = ConfigStore.get(key);
		// The default is used only when the key is absent; a stored empty string is returned as
		// is.
		return value != null ? value : defaultValue;
	}

	public static String getLocalizedString( int id ) {
		return Dictionary.get( id );
	}

	/**
	 * Shows a user message for three seconds; an empty or null text clears it.
	 */
	public synchronized static void showMessage(String text) {
		// Null or empty text clears the current message instead of showing one.
		if ("".equals(text) || text == null) {
			messageText = null;
			return;
		}

		messageText = text;
		// Plain messages last three seconds with no countdown.
		messageDuration=3;
		showCountdown = false;

		messageTime = messageStartTime = startTime;
	}

	/**
	 * Returns the word separator used for the given locale.
	 */
	public static String getSpaceForLocale(String language){
		// Chinese locales join words without a separator: "zh_CN" gives "" and "en_US" gives " ".
		// A null language throws.
		String separator = " ";
		if(language.startsWith("zh_")){
			separator = "";
		}
		return separator;
	}


	/**
	 * Shows a user message for the given number of seconds; -1 keeps it shown.
	 */
	public synchronized static void showTimedMessage(String text, int duration, boolean outputCountdown) {
		messageText = text;
		messageDuration = duration;
		// -1 becomes Integer.MAX_VALUE, so the expiry check in getMessageText never clears the
		// message.
		if (messageDuration == -1) {
			messageDuration = Integer.MAX_VALUE;
		}
		showCountdown = outputCountdown;
		messageTime = messageStartTime = startTime;




	}

	/**
	 * Returns the current message text; an expired message is returned one last time.
	 */
	public synchronized static String getMessageText() {
		String result = messageText;
		if (result != null) {
			// The elapsed time is cut to whole seconds: 4500 ms gives 4.
			int differenceInSeconds = (int) (startTime - messageStartTime) / 1000; // seconds the message has been shown
			// With a duration of 3 and 4 seconds elapsed, the text is cleared for later calls but
			// still returned by this one.
			if (messageDuration < differenceInSeconds) {
				messageText = null;
			}



			// With countdown on, a duration of 10 and 4 seconds elapsed give "text...6".
			if (showCountdown) {
				result += "..." + (messageDuration - differenceInSeconds);
			}
		}
		return result;

	}



	public synchronized static void showAndLog(String text) {
		// Shows the text and also speaks it, since logInfo passes it to Speaker.say.
		showMessage(text);
		logInfo(text);

	}

	public static void logDebug(String msg) {
		// Goes through Speaker.sayWords, while logInfo uses Speaker.say.
		Speaker.sayWords(msg);


	}

	public static void logInfo(String msg) {
		Speaker.say(msg);
	}

	public static void logVerbose(String msg) {
	}

	public static void logException(Throwable t) {
	}

	public static void logErrorWithCode( int level, Throwable t, int code )
	{
	}

	public static void pushScreen(Listener listener) {
		// Calls markRemoved on the update manager, undoing showScreen; onDeviceClosed and
		// removeUpdateListener rely on this.
		screenManager.markRemoved( listener );
	}

	public static String getPlatformName() {

		if(isSupportedPlatform()){
			return platformName;
		}


		if (platformName == null) {
			platformName = System.getProperty("microedition.platform");
			if (platformName == null) {
				platformName = System.getProperty("java.vm.name");
			}
			if (platformName == null) {
				platformName = "";
			}
		}
		return platformName;
	}

	public static boolean isTouchScreen() {
		return true;
	}


	/** Adds a runnable to mainthread */
	public static void postRunnable(Runnable runnable, int delay)
	{
		// A delay of 0 queues the runnable for the next turn of the loop; any other value is
		// passed to runLater. Without a loop the runnable is dropped and only a warning is logged.
		if(eventQueue != null){
			if(delay == 0){
				eventQueue.enqueue(runnable);
			}else{
				eventQueue.runLater(runnable, delay);
			}
		}
		else
			logWarning("MainThread is Not ready");

	}





	public static FontCache getNormalFont() {
		return bodyFont;
	}

	public static int getNormalFontHeight() {
		return fontHeight;
	}

	public static void pauseTasks() {
		taskQueue.release();
	}

	public static void resumeTasks() {
		taskQueue.acquire();
	}

	public static int getIntSetting( String key, int defaultValue ) {

		return ConfigStore.getInt( key, defaultValue );
	}


	public static void applySetting(String key, int value) {
		// The old brightness is read before the new value is stored, so the "BACK_LIGHT_BRIGHT"
		// branch can compare against the previous value.
		int oldBacklight = ConfigStore.getInt("BACK_LIGHT_BRIGHT", 1);
		// Every key is stored first; keys without a branch below are only stored.
		ConfigStore.putInt(key, value);
		if(key.equals("LANG")){
			language = languages[value];

			// Clearing these caches makes the strings load again in the new language.
			Dictionary.clear();
			EncodedDictionary.clear();
			SentenceBundle.clear();



		}else if(key.equals("TTLA")){
			ttlaLanguage = languages[value];
			SpeechText.clear();
			UnitStrings.clear();
			gameView.setLanguage(ttlaLanguage);

			// Listeners hear of the speech language change through the event bus.
			EventBus.getInstance().post("LANG_CHANGED",ttlaLanguage);


		}else if(key.equals("UD")){
			udMode = unitSystem = value;
		}else if(key.equals("UT")){
			uiType = value;

		}else if(key.equals("USE_ALPHA_BLEND")){
			if(value==0)
				alphaBlendEnabled = false;
			else
				alphaBlendEnabled = true;

		}else if(key.equals("TMN")){
			if( value == 0 )
			{
				onDeactivate();
			}
		}else if(key.equals("SKIN_TYPE")){
			skin = new ThemeConfig(skinPaths[value]);
			if ( !skin.loaded ) {
				skin = null;
			}
		}else if(key.equals("SSZ")){
			// Needs a scene host; with none set this throws NullPointerException.
			getNetworkManager().setLocked(value == 1);
		}else if(key.equals("BACK_LIGHT_BRIGHT")){
			if(value != oldBacklight)
			{
				ConfigStore.putInt("BACK_LIGHT_BRIGHT", value);

				gameView.updateBacklight();
			}

		}else if(key.equals("sound_enable")){
			if(value==1){
				ConfigStore.put("sound_enable", "1");
				Speaker.setSoundEnabled(true);
			} else {
				ConfigStore.put("sound_enable", "0");
				Speaker.setSoundEnabled(false);
			}
		} else if (key.equals("DGS")) {

	          ConfigStore.putInt(key, value);
	          uiManager.onDetach();

	    } else if (key.equals("TIME_ZONE")) {

          ConfigStore.putInt(key, value);
          GameEngine.initTimeZone();

        } else if (key.equals("SSZB")) {

          ConfigStore.putInt(key, value);
          uiManager.setZoomButtons(value == 1);

        } else if (key.equals("SSSMB")) {

          ConfigStore.putInt(key, value);
          uiManager.setScaleButtons(value == 1);

        } else if (key.equals("SSCB")) {

          ConfigStore.putInt(key, value);
          uiManager.setCompassButtons(value == 1);

        } else if (key.equals("SSCBT")) {

          ConfigStore.putInt(key, value);
          sscbtEnabled = value == 1;

        } else if (key.equals("MBHM2")) {

          ConfigStore.putInt(key, value);
          uiManager.applyMapModeToButtons();

        } else if (key.equals("NADA")) {

          ConfigStore.putInt(key, value);
          double f = 0.01;
          // Maps the levels 0 to 5 to rates from 0.01 to 0.50; any other value returns after it
          // has been stored, leaving MotionTracker.rate as it was.
          switch (value) {
            case 0:
              f = 0.01;
              break;
            case 1:
              f = 0.03;
              break;
            case 2:
              f = 0.05;
              break;
            case 3:
              f = 0.10;
              break;
            case 4:
              f = 0.30;
              break;
            case 5:
              f = 0.50;
              break;
            default:
              return;
          }

          MotionTracker.rate = f;

        }else if(key.equals("wapproxy_enable")){
        	((PoolManager)getGameCanvas()).wapproxyEnabled = value==1;
        }else if(key.equals("AST"))
        {
      	  // The background task runs while either "AST" or "GBAE" is above 0; turning one off
      	  // stops it only if the other is 0, so "AST" 0 with "GBAE" 1 keeps it running.
      	  if(value>0)
			  gameView.startBackgroundTask();
      	  else if(getIntSetting("GBAE", 0)==0){
      		  gameView.stopBackgroundTask();
      	  }
        }else if(key.equals("GBAE"))
        {
      	  if(value>0)
			  gameView.startBackgroundTask();
      	  else if(getIntSetting("AST", 0)==0){
      		  gameView.stopBackgroundTask();
      	  }
        }else if(key.equals("GUCC"))
        {
				// The offset is skipped when the setting is 0.
				CoordinateConverter.skipOffset = value==0;
		}

	}


	public static BitmapHolder getCachedImage(String path) {
		// Keyed by path only; a miss wraps an ImageSource with no fixed size and no raw flag,
		// which loads through the zoomed path.
		BitmapHolder image = (BitmapHolder) imageCacheMap.get(path);
		if (image == null) {
			image = new BitmapHolder(new ImageSource(path));
			imageCacheMap.put(path, image);
		}
		return image;
	}

	public static BitmapHolder getCachedLocalImage(String path, boolean isLocal) {
		// The key ignores isLocal, so the flag given on the first call for a path is the one kept
		// for it.
		BitmapHolder image = (BitmapHolder) imageCacheMap.get(path);
		if (image == null) {
			ImageSource source = new ImageSource(path);
			source.localOnly = isLocal;
			image = new BitmapHolder(source);
			imageCacheMap.put(path, image);
		}
		return image;
	}

	/* The names the callers use for the members above. */

	/** Called as a worker thread ends, as onStart is called as it begins. */
	public static void onLoad() {
	}

	/** Called by the main loop once it has left its loop: releases everything and exits. */
	public static void shutdown() {
		// The main loop reaches the full quit sequence through this call.
		quit();
	}

	public static boolean isViewReady() {
		return inForeground;
	}

	public static DeviceHelper createSnapshotCodec() {
		return DeviceHelper.getInstance(midlet);
	}

	/** The ODM licence is checked like every other; no build turns the check off. */
	public static boolean isOdmCheckEnabled() {
		return true;
	}

	public static String fetchString(int id) {
		return getLocalizedString(id);
	}

	public static String getString(int id) {
		return getLocalizedString(id);
	}

	public static int getFontHeight() {
		return fontHeight;
	}

	public static FontCache getFont() {
		return bodyFont;
	}

	public static void logErrorStage(int level, Throwable t, int stage) {
		logErrorWithCode(level, t, stage);
	}

	public static void reportError(int level, Throwable t) {
		logError(level, t);
	}

	public static void log(String msg) {
		logWarning(msg);
	}

	public static void showDialog(Dismissable dialog) {
		registerScene(dialog);
	}

	public static void showToast(String text, int duration, boolean countdown) {
		showTimedMessage(text, duration, countdown);
	}

	public static void speak(String text) {
		Speaker.say(text);
	}

	public static BitmapHolder getCachedImageFlagged(String path, boolean isLocal) {
		return getCachedLocalImage(path, isLocal);
	}

	public static BitmapHolder loadResourceImage(String name) {
		return loadImage(name);
	}

	public static void postDelayed(Runnable runnable, int delay) {
		postRunnable(runnable, delay);
	}

	public static void putStringSetting(String key, String value) {
		saveStringSetting(key, value);
	}

	public static String getPreference(String key, String defaultValue) {
		return getStringSetting(key, defaultValue);
	}

	public static int getIdleTime() {
		return getElapsedTime();
	}

	public static boolean isOnline() {
		// Reports offline when the host or its activity is missing.
		return midlet != null && midlet.activity != null && midlet.activity.isNetworkAvailable();
	}

	public static boolean hasLocationService() {
		// Reports no location service when the host or its activity is missing.
		return midlet != null && midlet.activity != null && midlet.activity.isLocationPermitted();
	}

	public static SceneHost getScene() {
		return getNetworkManager();
	}

	public static void updateStatus() {
		requestRepaint();
	}

	/** The GPS manager that the engine's storage slot hands out (see getStorage). */
	public static void registerProvider(PanelHost provider) {
		// Replaces the slot that getStorage otherwise fills with a GpsManager.
		storage = provider;
	}

	/** A connected device is ticked with the engine's updaters until it closes. */
	public static void onDeviceConnected(Listener device) {
		showScreen(device);
	}

	public static void onDeviceClosed(Listener device) {
		pushScreen(device);
	}

	public static void addUpdateListener(Listener listener) {
		showScreen(listener);
	}

	public static void removeUpdateListener(Listener listener) {
		pushScreen(listener);
	}

	public static Session getAccount() {
		return settings;
	}

	/** The map view, which is also the engine's scene host (see setNetworkManager). */
	public static MapView2 getMapView() {
		// Throws ClassCastException if the scene host is not a MapView2; a null host passes
		// through as null.
		return (MapView2) getNetworkManager();
	}

	public static void showPage(Dismissable page) {
		registerScene(page);
	}

	/** The main screen, which holds the map's panels. */
	public static MapScreen getMapScreen() {
		return displayView;
	}

	public static MapScreen getPanelManager() {
		return displayView;
	}

	/** The tracker-device controller, which takes the positions that devices report. */
	public static TraceController getTaskScheduler() {
		return getTraceController();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Inner Classes

	/**
	 * Describes how an image is loaded: raw, scaled to a fixed size, or zoomed.
	 */
	public static class ImageSource implements BitmapHolder.Loader {
		String path = null;
		/**
		 * -1 means no fixed size; load uses the fixed-size path only when both width and height
		 * are set.
		 */
		int width = -1;
		int height = -1;
		boolean rawLoad = false;
		boolean localOnly = false;

		public ImageSource(String aPath) {
			this.path = aPath;
		}

		public ImageSource(String aPath, int aWidth, int aHeight) {
			this.width = aWidth;
			this.height = aHeight;
			this.path = aPath;
		}

		public ImageSource(String aPath, boolean cacheZoomed) {
			this.path = aPath;
			// Passing true leaves rawLoad false, so that image loads through the zoomed path.
			this.rawLoad = !cacheZoomed;
		}

		@Override
		public BitmapHolder load() {
			// Raw loading wins first, then a fixed size, and otherwise the image is scaled by the
			// current view zoom when it exceeds 1.01.
			if (rawLoad) {
				return loadImageLocal(path,localOnly);
			} else if (width != -1 && height != -1) {
				return FileUtil.scale(loadImageLocal(path,localOnly),width, height);
			}else{
				return loadZoomedImage(path,1.0,localOnly);
			}
		}
	}


	public static class RenderState
	{
		public static int level;

		public static boolean isZero()
		{
			return level == 0;
		}


		/**
		 * Notifies the game view on every change, so gameView must be set before this is called.
		 */
		public static void setLevel(int newLevel) {
			level = newLevel;
			GameEngine.gameView.onLevelChanged();
        }
	}


    public static BitmapHolder getFaceImage(int index){
        // Indices above 78 fall back to face 0, so 80 loads "/res/face/0.PNG"; negative indices
        // throw ArrayIndexOutOfBoundsException.
        if(index > 78) index = 0;
        // The per-index array sits in front of imageCacheMap, so each face is looked up by path
        // only once.
        if(faceImageCache[index] == null) faceImageCache[index] = getCachedImage( "/res/face/"+index+".PNG");
        return faceImageCache[index];
    }

    public static BitmapHolder getFaceImageByName(String index){
        // Text that is not a number throws NumberFormatException.
        return getFaceImage(Integer.parseInt(index));
    }

    public static BitmapHolder getFaceImageGrayByName(String index){
    	return getFaceImageGray(Integer.parseInt(index));
    }

    public static BitmapHolder getFaceImageGray(int index){
		if(index > 78) index = 0;
		if(faceImageCache[index] == null) faceImageCache[index] = getCachedImage( "/res/face/"+index+".PNG");
		// The grayscale copy is made once from the cached color image and kept in
		// faceImageZoomCache; the color image is shared with getFaceImage.
		if(faceImageZoomCache[index] == null) faceImageZoomCache[index] = FileUtil.toGrayscale(faceImageCache[index]);
		return faceImageZoomCache[index];
	}


}
