package app.tracking;

import app.map4.FirmwareVersion;

/**
 * Callbacks for items being added, removed, selected, updated or laid out again.
 */
abstract public interface PoiListener {
    abstract public void onLayoutChanged(FirmwareVersion mapitem, int i, int j, int k, int l, int i1, int j1);

    abstract public void onPoiAdded(FirmwareVersion mapitem);

    abstract public void onPoiRemoved(FirmwareVersion mapitem);

    abstract public void onPoiSelected(FirmwareVersion mapitem);

    abstract public void onPoiUpdated(FirmwareVersion mapitem);
}
