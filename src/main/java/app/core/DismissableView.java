package app.core;

import app.GameEngine;
import app.intent.UrlDispatcher;

/**
 * dismiss() starts the engine with this instance as its host.
 */
public class DismissableView extends UrlDispatcher {

    public void dismiss() {
        GameEngine.getInstance().start(this);
    }


}
