/*
 * Shows localized message 1032 and logs SpeechText entry 9 on each update where the game view
 * reports a level from 1 to 10, the engine is idle and the timer has expired.
 */
package app.tasks2;

import app.GameEngine;
import app.catalog.SpeechText;
import app.util.Listener;
import app.util.RetryTimeout;
import view.GameView;

public class SpeedAlertTask implements Listener, Task {
    RetryTimeout timer = new app.util.RetryTimeout(10000 * 6, 10000 * 6);

    @Override
    public void onUpdate() {
        GameView gv = GameEngine.gameView;
        if (gv != null) {
            int speed = gv.getLevel();

            if (speed > 0 && speed <= 10) {

                if (GameEngine.isIdle() && timer.isExpired()) {
                    GameEngine.showMessage( GameEngine.getLocalizedString(1032));
                    GameEngine.logInfo(SpeechText.format(9));
                }

            }
        }



    }


    @Override
    public void start() {
        GameEngine.showScreen(this);
        // Re-arms the timer with 1000 and 60000, replacing the 60000 pair set at construction.
        timer.restart(1000, 1000 * 60);
    }

}
