/*
 * Runs the engine's main loop on its own thread: start launches run, which initialises the engine
 * and then calls tick repeatedly until GameEngine.shutdownStarted is set. Each tick creates the
 * game view on the first pass and runs tasks queued from other threads through enqueue, post or
 * runLater. It then updates screens, fires periodic GC and view-hide timers, and sleeps. The sleep
 * is about one 30 ms frame while input is recent or work is pending, and a longer poll otherwise.
 * Timing is shared through GameEngine.startTime and repaintNeeded.
 */
package app.core;

import app.GameEngine;
import app.gameview.GameViewFactory;
import app.map.LooperUtil;
import app.map2.TileCache;
import app.poi.SceneHost;

import java.util.HashMap;
import java.util.Vector;

public class MainLoop implements Runnable {


    public static HashMap<String, Integer> keyIndex = new HashMap<>();

    public static int statA = 0;

    public static int statB = 0;

    public static int statC = 0;

    public static int statD = 0;

    public static int statE = 0;

    public static int statF = 0;

    public static int statG = 0;

    public static int statH = 0;

    public static int statI = 0;

    public static int statJ = 0;

    public static int statK = 0;

    public static int statL = 0;

    public static int statM = 0;

    public static int statN = 0;

    public static int statO = 0;

    public static int statP = 0;

    public static int statQ = 0;

    public static int statR = 0;

    public static int statS = 0;

    public static int statT = 0;

    public static int statU = 0;

    public static int statV = 0;

    public static int statW = 0;

    public static int statX = 0;

    public static int statY = 0;

    public static int statZ = 0;

    public static int statA0 = 0;

    public static int statB0 = 0;

    public static int statC0 = 0;

    public static int statD0 = 0;

    public static int statE0 = 0;

    public static int statF0 = 0;
    /**
     * Set by start to the newest loop thread. resume notifies on this object.
     */
    public volatile Thread thread = null;
    public boolean firstRun = true;

    public int count = 0;
    public long elapsed = 0;

    boolean paused = false;
    String javaVersion = System.getProperty("java.version");

    boolean needsInvalidate = true;
    /**
     * Guarded by synchronizing on the vector itself. tick runs and then empties it.
     */
    volatile Vector tasks = new Vector();
    int cacheTimer = 0;
    int gcTimer = 0;
    int timer = 0;
    int sleepTimer = 60000;
    /**
     * Start time of the previous completed tick, used to measure how much time passed between
     * ticks.
     */
    long lastTime = System.currentTimeMillis();
    int counter = 0;
    byte[] buffer = null;
    int lastState = -1;
    int frameCount = 0;
    int keyCount = 0;
    int tickTimer = 0;
    int loadCount = 0;
    int errorCount = 0;
    int retryCount = 0;
    int skipCount = 0;
    int idleCount = 0;

    /**
     * Queues a task to be run on the main loop thread.
     *
     * @param task the task to run
     */
    public void enqueue(final Runnable task) {

        // If the task list is null, the task is dropped without notice.
        if (tasks != null) {
            synchronized (tasks) {
                tasks.addElement(task);
            }
        }

    }

    public void post(Runnable task) {
        enqueue(task);
    }

    /**
     * Each call spawns its own thread that sleeps for delay ms before queuing. The task therefore
     * runs on the loop thread at the first tick after the delay, not exactly at it. If the sleep
     * is interrupted, the exception is logged and the task is never queued.
     */
    public void runLater(final Runnable task, final int delay) {
        new Thread("MTRW") {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    enqueue(task);
                } catch (Exception e) {
                    GameEngine.logException(e);
                }
            }
        }.start();
    }

    /**
     * Called from run; performs one iteration of the main loop.
     */
    public boolean tick() {

        // Once shutdown has begun, nothing else in the tick runs.
        if (GameEngine.shutdownStarted) {
            return false;
        }

        GameEngine.tickCount++;
        // Both fields get the same instant. The frame-length and elapsed-time calculations below
        // measure from it.
        GameEngine.frameTime = GameEngine.startTime = System.currentTimeMillis();

        // The game view is created exactly once. It is started only if either setting is non-zero.
        if (firstRun) {

            GameEngine.gameView = null;
            GameEngine.gameView = GameViewFactory.create();

            if (GameEngine.getIntSetting("AST", 0) != 0 || GameEngine.getIntSetting("GBAE", 0) != 0) {
                GameEngine.gameView.start();
            }

            firstRun = false;
        }


        // Until the UI manager reports it is past its first run, tasks stay queued. The loop
        // re-reads size on every step, so tasks enqueued by a running task also run in this pass
        // before the list is cleared.
        if (GameEngine.uiManager != null && GameEngine.uiManager.isNotFirstRun()) {
            if (tasks.size() > 0) {
                synchronized (tasks) {
                    for (int i = 0; i < tasks.size(); i++) {
                        Runnable run = (Runnable) tasks.elementAt(i);
                        try {
                            run.run();
                        } catch (Exception e) {
                            // A failing task is logged, and the remaining tasks still run.
                            GameEngine.logError(2050, e);
                        }

                    }

                    tasks.removeAllElements();
                }
            }
        }
        try {

            if (GameEngine.isIdle()) {
                // needsInvalidate is set by every non-idle tick, so the template is invalidated
                // only on the first idle tick after activity.
                if (needsInvalidate) {

                    GameEngine.getMainTemplate().invalidate();
                }
                needsInvalidate = false;
            } else {
                needsInvalidate = true;

            }

            if (GameEngine.screenManager != null) {
                GameEngine.screenManager.updateAll();
            }

            if (!paused) {
                // Assumes the scene manager is a ScreenNavigator. While not paused, every tick
                // calls resumeCurrent and then pauseCurrent on the current screen.
                ScreenNavigator navigator = (ScreenNavigator) GameEngine.getInstance().getSceneManager();
                navigator.resumeCurrent();
                navigator.pauseCurrent();
            }

            // Milliseconds since the previous tick started. For example, lastTime 1000 and
            // startTime 1040 give passed 40. lastTime only advances when the tick finishes without
            // an exception.
            int passed = (int) (GameEngine.startTime - lastTime);

            gcTimer += passed;
            cacheTimer += passed;
            timer += passed;
            sleepTimer += passed;

            // Roughly every 30 s a GC request is made, while collectGarbage runs on every tick.
            if (gcTimer > 30000) {
                gcTimer = 0;
                GameEngine.requestGc();
            }

            GameEngine.collectGarbage();

            // Roughly every 20 s the game view is hidden: through setVisible(false) if the view is
            // ready, otherwise through hide().
            if (cacheTimer > 20 * 1000) {
                cacheTimer = 0;

                if (GameEngine.gameView != null) {
                    if (GameEngine.isViewReady()) {
                        GameEngine.gameView.setVisible(false);
                    } else {
                        GameEngine.gameView.hide();
                    }
                }

            }

            // Aims for a 30 ms frame by subtracting the time this tick has used, with a floor of
            // 10 ms. A tick that took 12 ms sleeps 18 ms. One that took 25 ms would get 5, which
            // is raised to 10.
            int millis = 30 - ((int) (System.currentTimeMillis() - GameEngine.startTime));


            if (millis < 10) {
                millis = 10;
            }


            SceneHost network = GameEngine.getNetworkManager();
            int deltaLastInput = GameEngine.getElapsedTime();

            // Short frame sleep applies when input came within 5 s, a repaint is flagged, or the
            // network manager is paused, active or open. Otherwise the wait is longer: up to 800
            // or 1000 ms within 10 minutes of input, and up to 60 s after that unless storage is
            // open.
            if (deltaLastInput < 5000
                    || GameEngine.repaintNeeded == true
                    || (network != null && (network.isPaused() || network.isActive() || network.isOpen2()))) {
                // Clearing the flag here means the next tick falls back to the idle tiers unless
                // something sets it again.
                GameEngine.repaintNeeded = false;
                Thread.sleep(millis);
            } else if (deltaLastInput < 10 * 60 * 1000) {//10min
                if (GameEngine.getStorage() != null && GameEngine.getStorage().isOpen()) {
                    waitForEvents(800);
                } else {
                    waitForEvents(1000);
                }

            } else {

                if (GameEngine.getStorage() != null && GameEngine.getStorage().isOpen()) {
                    waitForEvents(800);
                } else {

                    waitForEvents(1000 * 60);
                }
            }

            lastTime = GameEngine.startTime;
        } catch (Exception e) {
            GameEngine.logError(-1010, e);
        }

        // Every path past the shutdown check returns true.
        return !false;

    }

    /**
     * Only stops the per-tick navigator calls. The loop itself keeps ticking.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {

        // Calling resume when not paused does nothing, so it sends no notification.
        if (!paused) {
            return;
        }

        paused = false;


        if (thread != null) {
            synchronized (thread) {
                // Wakes any thread waiting on the loop thread's monitor.
                thread.notifyAll();
            }
        }
    }

    /**
     * A blocking call. Causes the thread to wait until it receives a repaint
     *
     * @param delay the maximum time to wait in milliseconds
     */
    void waitForEvents(int delay) {
        // Sleeps 20 ms, then polls every 200 ms. A delay of 1000 can therefore last about 20 + 5 ×
        // 200 ms.
        try {
            long now = System.currentTimeMillis();
            Thread.sleep(20);

            // Keeps waiting only while no repaint is flagged, shutdown has not started and the
            // delay has not run out. The engine must also be disabled or its canvas missing or not
            // ready, and no task may be queued. The wait ends as soon as any of these changes.
            while (GameEngine.repaintNeeded == false && GameEngine.shutdownStarted == false && System.currentTimeMillis() - now < delay && ((GameEngine.isEnabled() == false || GameEngine.getGameCanvas() == null || GameEngine.getGameCanvas().isReady() == false) && tasks.size() <= 0)) {

                Thread.sleep(200);

            }

        } catch (Exception e) {

            GameEngine.logException(e);
        }
    }

    public void start() {
        // Each call creates a new thread, and the field points to the latest one.
        thread = new Thread(this, "0");
        thread.start();
    }

    @Override
    public void run() {

        GameEngine.onStart();


        // Game settings are initialised here only when the platform check fails.
        if (!GameEngine.isSupportedPlatform()) {
            GameEngine.initGameSettings();
        }

        // The looper is prepared before the first tick, on the loop thread.
        LooperUtil.prepareLooper();

        try {

            // Waits one second before the first tick.
            Thread.sleep(1000);
            System.currentTimeMillis();

            while (GameEngine.shutdownStarted == false) {
                try {
                    // An exception in a tick is logged and the loop continues with the next tick.
                    tick();
                } catch (Exception e) {

                    GameEngine.logError(-1011, e);
                }
            }

            // After the loop ends, the engine shuts down, TileCache.init runs, and the thread
            // waits 2 s.
            GameEngine.shutdown();
            TileCache.init();
            Thread.sleep(2000);
        } catch (Exception e) {
            GameEngine.logError(-1011, e);
        } catch (Throwable e) {
            // On any other Throwable, a fresh thread is started on this same object. firstRun is
            // already false there, so the game view is not created again.
            GameEngine.logError(-1, e);
            System.gc();
            new Thread(this, "0").start();
        }

        // Reached on every exit from the try block, including the restart path, so onLoad also
        // runs on the thread that failed.
        GameEngine.onLoad();


    }
}
