package app.receiver;

import java.util.EventObject;

/**
 * The device's network connection changed; the source is the receiver that heard it.
 */
public class ConnectionEvent extends EventObject {
    public ConnectionEvent(Object source) {
        super(source);
    }
}
