package app.gameview;

import com.seltevan.android.MainActivity;

import view.GameView;

/**
 * Makes the engine's GameView over the running Activity.
 */
public class GameViewFactory {
    public static GameView create() {
        return new GameView(MainActivity.instance);
    }
}
