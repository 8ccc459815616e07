package app.codec;

import app.store.CodedException;

import java.io.IOException;

/**
 * A record store failed: missing, full, closed, or a bad record id; the reason is the cause.
 */
public class RecordStoreException extends CodedException {
    public RecordStoreException(String message) {
        super(0, new IOException(message));
    }
}
