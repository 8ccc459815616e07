/*
 * Callback contract for being told that a FirmwareVersion map item was added, removed, selected or
 * updated, or that its layout changed, along with six integers.
 */
package app.tracking;

import app.map4.FirmwareVersion;

abstract public interface PoiListener {
    abstract public void onLayoutChanged(FirmwareVersion mapitem, int version, int stage, int type, int subVersion, int patchVersion, int buildNumber);

    abstract public void onPoiAdded(FirmwareVersion mapitem);

    abstract public void onPoiRemoved(FirmwareVersion mapitem);

    abstract public void onPoiSelected(FirmwareVersion mapitem);

    abstract public void onPoiUpdated(FirmwareVersion mapitem);
}
