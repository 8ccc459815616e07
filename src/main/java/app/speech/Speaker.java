/*
 * Queues speech requests from any thread and plays them one at a time on a single background
 * thread. say and sayWords get the shared instance through getInstance, append a SpeechRequest
 * while holding the instance lock, and notify. run waits on that lock, takes the oldest request
 * and plays an audio resource, synthesizes audio through VoiceBank, or passes the text to the
 * platform view. getInstance re-reads the sound_enable setting on every call, so turning it off
 * destroys the instance and lets its thread end.
 */
package app.speech;

import app.GameEngine;
import app.filebrowser.HandlerFactory;
import app.filebrowser.StreamHandler;
import app.util.ConfigStore;
import app.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Separate thread for speech
 */
public class Speaker extends Thread {
    static Speaker instance;
    final int MODE_WORDS = 0, MODE_SAY = 1;
    /**
     * 1 selects platform speech and 0 selects VoiceBank synthesis; the value is fixed when the
     * instance is built.
     */
    final int soundEnabled = GameEngine.isSupportedPlatform() ? 1 : 0;
    VoiceBank voiceBank = null;
    boolean speaking = false;
    Vector requests = new Vector();
    int timer = 0;
    boolean idle = false;

    /**
     * Volatile because run reads it outside the lock while destroy sets it from another thread.
     */
    volatile boolean stopped = false;

    Speaker() {
        super("SPK");
        startThread();
    }


    public static int estimateDuration(String text) {
        getInstance();
        if (instance == null) return -1;
        byte[] audio = FileUtil.loadResource(text, true);
        if (audio == null) return -1;
        // Assumes 8192 bytes per second: a 16384-byte resource gives 2000 ms. A result of -1 means
        // sound is off or the resource failed to load.
        return audio.length * 1000 / 8192;
    }


    /**
     * Returns the shared speaker, creating or destroying it according to the sound_enable setting.
     */
    public static Speaker getInstance() {
        boolean enabled = ConfigStore.getInt("sound_enable", 1) == 1;

        if (enabled && instance == null) {
            instance = new Speaker();
        } else if (!enabled && instance != null) {
            instance.destroy();
            instance = null;
        }
        return instance;
    }

    public static void sayWords(String say) {
        Speaker speaker = Speaker.getInstance();
        if (speaker == null) return;
        synchronized (speaker) {
            try {
                // This is the same condition under which startThread started the thread, so
                // requests are queued only when a running thread will take them; otherwise they
                // are dropped silently.
                if ((speaker.voiceBank != null) || (speaker.soundEnabled == 1)) {
                    speaker.requests.addElement(new SpeechRequest(0, say));
                    GameEngine.logWarning("say words " + say);
                    speaker.notifyAll();
                }
            } catch (Exception e) {
                GameEngine.logError(-1107, e);
            }
        }
    }

    public static void say(String say) {
        Speaker speaker = Speaker.getInstance();
        if (speaker == null) return;
        synchronized (speaker) {
            try {
                if ((speaker.voiceBank != null) || (speaker.soundEnabled == 1)) {
                    speaker.requests.addElement(new SpeechRequest(1, say));
                    GameEngine.logWarning("Says " + say);
                    speaker.notifyAll();
                }
            } catch (Exception e) {
                GameEngine.logError(-1106, e);
            }
        }
    }

    public static boolean isEnabled() {
        Speaker speaker = Speaker.getInstance();
        return (speaker != null);
    }

    // Shows the on/off message for the sound setting
    public static void setSoundEnabled(boolean enabled) {
        getInstance();
        GameEngine.showTimedMessage(GameEngine.getLocalizedString(enabled ? 1077 : 1078), 2, false);
    }


    /**
     * Wakes a thread blocked in wait so it sees stopped and leaves run; a request that is already
     * playing is finished first.
     */
    public synchronized void destroy() {
        try {
            stopped = true;
            notifyAll();
        } catch (Exception e) {
            GameEngine.logTrace("Speaker destroy" + e.toString());
        }
    }


    /**
     * Start thread if need
     */
    void startThread() {
        // voiceBank is loaded only when platform speech is unavailable; if it also fails to load,
        // the thread is never started.
        if (soundEnabled != 0 || (voiceBank == null && (voiceBank = VoiceBank.getInstance()) != null)) {
            start();
        }
    }

    public void run() {
        GameEngine.onStart();
        while (!stopped) {
            try {
                int delayTime = 0;
                speaking = false;

                SpeechRequest nextRequest = null;
                synchronized (this) {
                    if (requests.size() == 0) {
                        // continue re-checks stopped, so a notifyAll from destroy ends the loop,
                        // and one from say or sayWords makes it take the new request.
                        wait();
                        continue;
                    }
                    nextRequest = (SpeechRequest) requests.firstElement();
                    requests.removeElementAt(0);
                }
                speaking = true;
                InputStream is = null;
                StreamHandler sh = HandlerFactory.createHandler();
                if (nextRequest.mode == 0) { // Natural voice not tts
                    byte[] bank = FileUtil.loadResource(nextRequest.text, true);
                    is = new ByteArrayInputStream(bank);
                    // The last three characters of the resource path choose the format, so a path
                    // ending in .wav gives wav.
                    sh.store(nextRequest.text.substring(nextRequest.text.length() - 3), is);
                } else {
                    if (soundEnabled == 0) {
                        byte[] bank = voiceBank.synthesize(nextRequest.text);
                        // Two bytes per sample at 11025 Hz, counting the 44-byte header: 22094
                        // bytes give 11047 samples and 1001 ms.
                        delayTime = (bank.length / 2) * 1000 / 11025;
                        is = new ByteArrayInputStream(bank);
                        sh.store("wav", is);
                    } else if (soundEnabled == 1) {  // Platform speech
                        GameEngine.gameView.speak(nextRequest.text);
                    }
                }
                if (is != null) is.close();

                if (nextRequest.mode == 1) {
                    // Holds the thread for the estimated playback length before the next request;
                    // delayTime stays 0 for platform speech.
                    Thread.sleep(delayTime);
                } else {
                    while (delayTime > 0) {
                        Thread.sleep(500);
                        delayTime -= 500;
                    }
                }
            } catch (Exception e) {
                // A failed request is logged and the loop moves on to the next one.
                GameEngine.logTrace("Speaker run" + e.toString());
            }
        }
        GameEngine.onLoad();
    }
}
