/*
 * Callback that receives a chosen anchor's id, name and route point.
 */
package app.anchor;

import app.GeoPoint;

//项目选择监听器
public interface ItemChosenListener {

    boolean onItemChosen(long anchorId, String name, GeoPoint routePoint);
}
