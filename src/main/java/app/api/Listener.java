package app.api;

import app.map4.FirmwareVersion;

/**
 * The tracked friends and tracker devices: one target is followed at a time.
 */
public interface Listener {
    boolean hasActiveTarget();

    FirmwareVersion getTarget(int uid);

    void selectTarget(FirmwareVersion target);
}
