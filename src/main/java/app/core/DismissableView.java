package app.core;

import app.GameEngine;
import app.intent.UrlDispatcher;

/**
 * dismiss() asks the engine to remove this instance from its dismissable views.
 */
public class DismissableView extends UrlDispatcher {

    public void dismiss() {
        GameEngine.getInstance().removeDismissable(this);
    }


}
