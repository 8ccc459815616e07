/*
 * Wraps another MapDataStore and filters each read result by a bit mask, while the bounding box,
 * timestamp, start position and support queries go straight to the wrapped store. Unless every bit
 * is set, each read builds a new MapReadResult holding only the ways, points of interest and water
 * flag the mask allows, leaving the wrapped store's result unchanged.
 */
package map.tiles;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.Way;

/**
 * Passes on only the feature types of a map layer (MapTileSource's featureMask, the bits the
 * renderer tests): 1 closed ways and the water background, 2 open ways, 4 points of interest.
 * With both way bits set, ways are not tested for closedness.
 */
class FeatureFilterStore extends MapDataStore {
    final MapDataStore store;
    final int flags;

    FeatureFilterStore(MapDataStore store, int flags) {
        this.store = store;
        this.flags = flags;
    }

    MapReadResult filter(MapReadResult in) {
        // With all three bits set nothing would be dropped, so the wrapped result is returned as
        // it is. A null result also passes through.
        if (in == null || this.flags == 7) {
            return in;
        }
        MapReadResult out = new MapReadResult();
        // The water flag survives only with bit 1, so with flags 6, for example, a tile marked as
        // water loses that mark.
        out.isWater = in.isWater && (this.flags & 1) != 0;
        for (Way way : in.ways) {
            if ((this.flags & 3) == 3) {
                out.ways.add(way);
            } else {
                // A way counts as closed when its first ring has more than two points and ends on
                // its first point. A way with no rings counts as open.
                LatLong[] outer = way.latLongs.length > 0 ? way.latLongs[0] : new LatLong[0];
                boolean closed = outer.length > 2 && outer[0].equals(outer[outer.length - 1]);
                // Example with flags 5: a closed ring tests bit 1 and is kept, while an open road
                // tests bit 2 and is dropped.
                if ((this.flags & (closed ? 1 : 2)) != 0) {
                    out.ways.add(way);
                }
            }
        }
        if ((this.flags & 4) != 0) {
            out.pois.addAll(in.pois);
        }
        return out;
    }

    @Override
    public MapReadResult readMapData(Tile tile) {
        return filter(this.store.readMapData(tile));
    }

    @Override
    public MapReadResult readPoiData(Tile tile) {
        return filter(this.store.readPoiData(tile));
    }

    @Override
    public MapReadResult readNamedItems(Tile tile) {
        return filter(this.store.readNamedItems(tile));
    }

    @Override
    public BoundingBox boundingBox() {
        return this.store.boundingBox();
    }

    /** The wrapped store belongs to the offline tile store, which closes it. */
    @Override
    public void close() {
    }

    @Override
    public long getDataTimestamp(Tile tile) {
        return this.store.getDataTimestamp(tile);
    }

    @Override
    public LatLong startPosition() {
        return this.store.startPosition();
    }

    @Override
    public Byte startZoomLevel() {
        return this.store.startZoomLevel();
    }

    @Override
    public boolean supportsTile(Tile tile) {
        return this.store.supportsTile(tile);
    }

    @Override
    public boolean supportsFullTile(Tile tile) {
        return this.store.supportsFullTile(tile);
    }

    @Override
    public boolean supportsArea(BoundingBox box, byte zoom) {
        return this.store.supportsArea(box, zoom);
    }

    @Override
    public boolean supportsFullArea(BoundingBox box, byte zoom) {
        return this.store.supportsFullArea(box, zoom);
    }
}
