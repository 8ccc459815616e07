package app.events;

/**
 * The listener that a route layer is handed for its events (MapView2 gives its route layer one);
 * it asks nothing of the listener.
 */
public interface EventHandler {
}
