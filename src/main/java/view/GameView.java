/*
 * Bridges engine code to MainActivity. Getters read device values straight from the activity or
 * the runtime on the caller's thread. Calls that start or stop tracking, touch the window, start
 * sign-in, pick an image or use speech are wrapped in Runnables for activity.postToUi. Speech
 * keeps its own lazily created TextToSpeech plus a ready flag, which setLanguage and speak both
 * check.
 */
package view;

import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import app.GameEngine;
import app.filebrowser.MessageListener;
import app.photo.PhotoCallback;
import app.util.ConfigStore;

import com.seltevan.android.MainActivity;

import java.util.Locale;

/**
 * The engine's side of the Android host (MainActivity): device state, camera and picker, sign-in,
 * speech and the window, for the screens that run on the engine's thread.
 */
public class GameView {
    final MainActivity activity;
    TextToSpeech tts = null;
    boolean ttsReady = false;
    boolean visible = true;
    boolean active = true;

    public GameView(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts the background work that settings AST or GBAE ask for. */
    public void start() {
        startBackgroundTask();
    }

    public void startBackgroundTask() {
        activity.postToUi(new Runnable() {
            public void run() {
                activity.startTracking();
            }
        });
    }

    public void stopBackgroundTask() {
        activity.postToUi(new Runnable() {
            public void run() {
                activity.stopTracking();
            }
        });
    }

    public boolean isMonitoring() {
        return activity.isTrackingStarted();
    }

    /**
     * True only while active is set, by setActive or resume, and the activity reports tracking
     * started; visible plays no part here.
     */
    public boolean isActive() {
        return active && activity.isTrackingStarted();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void resume() {
        this.active = true;
        GameEngine.requestRepaint();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void hide() {
        this.visible = false;
    }

    public void requestFocus() {
        activity.postToUi(new Runnable() {
            public void run() {
                // The decor view is checked for null before focus is requested from it.
                if (activity.getWindow().getDecorView() != null) {
                    activity.getWindow().getDecorView().requestFocus();
                }
            }
        });
    }

    /** Battery level in percent. */
    public int getLevel() {
        return activity.getBatteryPercent();
    }

    /**
     * Returns the activity's getBatteryLevel, and getPowerStatus below returns its
     * getBatteryScale; unlike getLevel, neither is a percent.
     */
    public int getPowerLevel() {
        return activity.getBatteryLevel();
    }

    public int getPowerStatus() {
        return activity.getBatteryScale();
    }

    public float getSpeed() {
        return activity.getSpeed();
    }

    public int currentRadius() {
        return activity.getSignalLevel();
    }

    /**
     * Returns the activity's pressure reading, truncated toward zero to an int.
     */
    public int getPageSize() {
        return (int) activity.getPressure();
    }

    /** The ambient temperature the phone's GPS fix carries (ViewState.temperature); 100 while unknown. */
    public int getMaxItems() {
        return activity.getTemperature();
    }

    public String getImei() {
        return activity.getDeviceImei();
    }

    public String getDeviceId() {
        return activity.getDeviceImei();
    }

    /**
     * Both this and getMemoryBudget return Runtime.maxMemory, the heap ceiling, not the memory in
     * use now.
     */
    public long getMemorySize() {
        return Runtime.getRuntime().maxMemory();
    }

    public long getMemoryBudget() {
        return Runtime.getRuntime().maxMemory();
    }

    public boolean isSaeSupported() {
        return activity.hasAccelerometer();
    }

    public boolean isEnabled() {
        return activity.isLocationPermitted();
    }

    /** Height of the system status bar above the engine's surface. */
    public int getTopInset() {
        // Looks up the platform's "status_bar_height" dimen by name; id 0 means there is no such
        // resource, which gives an inset of 0. getTopOffset and getHeight return this same value.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    public int getTopOffset() {
        return getTopInset();
    }

    public int getHeight() {
        return getTopInset();
    }

    /** Scale of the screen against a 160 dpi one. */
    public double getZoom() {
        // For example, a dpi of 320 gives 2.0 and a dpi of 240 gives 1.5.
        return GameEngine.dpi / 160.0;
    }

    public void onLevelChanged() {
        GameEngine.requestRepaint();
    }

    public void refresh() {
        GameEngine.requestRepaint();
    }

    public void reload() {
        activity.postToUi(new Runnable() {
            public void run() {
                activity.recreate();
            }
        });
    }

    public void releaseImage(String name) {
        app.drawing2.BitmapHolder.recycleAll();
    }

    public void updateBacklight() {
        activity.postToUi(new Runnable() {
            public void run() {
                // BACK_LIGHT_BRIGHT defaults to 1, which keeps the screen on; any other value
                // clears the flag.
                if (ConfigStore.getInt("BACK_LIGHT_BRIGHT", 1) == 1) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public void takePhoto(String path, PhotoCallback callback) {
        // Unlike pickImage, this calls the activity directly from the caller's thread.
        activity.capturePhoto(path, callback);
    }

    public void pickImage(final MessageListener callback) {
        activity.postToUi(new Runnable() {
            public void run() {
                activity.pickImage(callback);
            }
        });
    }

    public void startGoogleSignIn() {
        activity.postToUi(new Runnable() {
            public void run() {
                activity.startSignIn();
            }
        });
    }

    /** Speech language: "zh_CN" or "en_US". */
    public void setLanguage(final String language) {
        // Does nothing until the engine has finished initialising successfully. "zh_CN" splits
        // into Locale("zh", "CN"), and a value without "_" gives a language-only Locale.
        if (tts != null && ttsReady) {
            String[] p = language.split("_");
            tts.setLanguage(p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]));
        }
    }

    public void speak(final String text) {
        activity.postToUi(new Runnable() {
            public void run() {
                // The first call creates the engine, whose onInit applies GameEngine.ttlaLanguage
                // and then speaks this first text. Calls made while that init is pending, or after
                // it has failed, find ttsReady false and speak nothing.
                if (tts == null) {
                    tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
                        public void onInit(int status) {
                            ttsReady = status == TextToSpeech.SUCCESS;
                            if (ttsReady) {
                                setLanguage(GameEngine.ttlaLanguage);
                                tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                            }
                        }
                    });
                } else if (ttsReady) {
                    // QUEUE_ADD puts the text behind anything already being spoken instead of
                    // cutting it off.
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                }
            }
        });
    }
}
