/*
 * Declares one callback, onRefresh, which takes no arguments and returns nothing.
 */
package app.anchor;

public interface RefreshListener {

    public void onRefresh();
}
