/*
 * Gives a view its host, model, palette and a parent search by class.
 */
package app.ui2;

import app.drawing2.Displayable;
import app.ui3.Dismissable;

public interface ViewHost {
    Dismissable getHost();

    Screen getModel();

    Displayable getPalette();

    void setParent(Dismissable parent);

    Dismissable findParent(Class clz);
}
