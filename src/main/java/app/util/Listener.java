/*
 * Single-method callback, invoked through onUpdate with no arguments.
 */
package app.util;

public interface Listener {
    void onUpdate();
}
