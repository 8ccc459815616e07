/*
 * Declares the callbacks a screen implements: showing, resuming, hiding, disposal, its displayable
 * and idle time.
 */
package app.ui2;

import app.drawing2.Displayable;
import app.ui3.Dismissable;

public interface Screen extends Dismissable {
    void onShow2();
    void onResume();
    void onHide();
    Displayable getDisplayable();
    @Override
    int getIdleTime();
    void dispose();

    void onDispose();
}
