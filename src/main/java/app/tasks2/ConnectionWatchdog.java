/*
 * Logs the SpeechText entry 8 notice on each update after the RetryTimeout expires while storage
 * is open, cannot go back and is not running. Any other storage state touches the timer instead.
 */
package app.tasks2;

import app.GameEngine;
import app.catalog.SpeechText;
import app.util.Listener;

public class ConnectionWatchdog implements Listener, Task {
    app.util.RetryTimeout st;

    boolean alerted = false;

    public ConnectionWatchdog() {
        st = new app.util.RetryTimeout(10000 * 3,  3 * 10000);
    }

    @Override
    public void onUpdate() {

        if (!GameEngine.getStorage().isOpen() || GameEngine.getStorage().canGoBack() || GameEngine.getStorage().isRunning())
            st.touch();
        else {
            if (st.isExpired()) {
                GameEngine.logInfo(SpeechText.format(8));
                if (!alerted) {
                    // The flag is set only when the engine is inactive and more than 30000 ms have
                    // passed since the last resume.
                    if (  GameEngine.inactive && (System.currentTimeMillis() - GameEngine.lastResumeTime) > 30000) {
                        alerted = true;
                    }
                }
            }

        }

    }

    @Override
    public void start() {
        GameEngine.showScreen(this);
    }
}
