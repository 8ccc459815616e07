/*
 * Event carrying a view node and x, y coordinates; the inherited data field stays null.
 */
package app.core;

import app.ui2.ViewNode;

public class ViewEvent extends Event {
    public ViewNode view;
    public int x;
    public int y;

    public ViewEvent(int code, int x, int y, ViewNode view) {
        super(code, null);
        this.x = x;
        this.y = y;
        this.view = view;
    }
}
