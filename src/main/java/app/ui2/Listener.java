/*
 * Callback that receives the NamedItem which fired an event.
 */
package app.ui2;

public interface Listener {
    void onEvent(NamedItem namedItem);
}
