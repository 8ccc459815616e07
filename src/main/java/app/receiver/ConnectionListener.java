package app.receiver;

/**
 * Told when the device's network connection changes.
 */
public interface ConnectionListener {
    void onConnectionEvent(ConnectionEvent event);
}
