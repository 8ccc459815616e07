/*
 * One layer's name, target store, and tile keys indexed by zoom level.
 */
package app.tiles;

import app.map4.MapDataSource;

public class TileRequest {
    public String layerName;
    public MapDataSource store;
    public long[][] tiles;
}
