/*
 * Callback that receives an event's payload object through handle.
 */
package app.core;

public interface EventHandler {
    void handle(Object data);
}
