/*
 * A scene item that also gives its waypoint slot source and indexed Node layers.
 */
package app.util;

import app.poi.SceneItem;
import app.route.submit.WaypointSlot;

public interface Model extends SceneItem {
    WaypointSlot getSource();

    Node getLayer(int index, int subIndex);
}
