/*
 * Describes a square tile grid for one coordinate type: bounds, tile size, and a base resolution
 * that halves at each level. ofType builds the schemes for types 2, 3 and 7 and returns null for
 * any other type. resolutionAt, scaleAt, packTileKey and findZoomLevel all use baseResolution /
 * mapScale / 2^level.
 */
package app.map4;

import app.GeoPoint;



public class TileScheme {
	byte type;
	int minZoom;
	int maxZoom;
	double baseResolution;
	int maxX;
	int minX;
	int maxY;
	int minY;
	int tileSize;


	TileScheme(byte type, int minX, int maxX
			, int minY, int maxY
			, int tileSize
			, double baseResolution, int minZoom, int maxZoom) {
		this.type = type;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		this.tileSize = tileSize;
		this.baseResolution = baseResolution;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;

	}


	public static TileScheme ofType(byte coordType) {
		if (coordType == 2) {
			return new TileScheme((byte) 2
					,
					-18000000, +18000000,
					-18000000, +18000000
					, 256
					,
					140625
					, 1, 20);
		}
 else if (coordType == 3) {
			return new TileScheme((byte) 3
					,
					-16384000, +32768000,
					-16384000, +32768000
					, 256
					,
					128000
					, 1, 19);
		} else if (coordType == 7) {
			return new TileScheme((byte) 7
					,
					-33554432,
					+33554432,
					-33554432, 
					+33554432
					, 256
					,
					262144, 1, 19);
		}
		return null;
	}

	public double resolutionAt(int level, double mapScale) {
		// Example: type 2 with base 140625 at scale 1 and level 3 gives 140625 / 8 = 17578.125.
		return baseResolution / mapScale / (1 << level);
	}

	public double scaleAt(int level, double mapScale) {
		// Same formula as resolutionAt.
		return baseResolution / mapScale / (1 << level);
	}

	// tile column in the low word, tile row in the high word
	public long packTileKey(GeoPoint pt, int zoom, double scale) {
		double factor = baseResolution / scale / (1 << zoom);

		// The offset from the minimum corner is divided by the level factor and truncated. For
		// type 7 at scale 1 and zoom 10 the factor is 262144 / 1024 = 256, so an x offset of 1000
		// gives column 3.
		return  ((long)(int)((pt.x - minX) / factor)) |
				(((long)(int)((pt.y - minY) / factor))<<32);
	}


	public int findZoomLevel(double resolution, double scale) {
		double selected = Double.MAX_VALUE;
		int level = minZoom;
		// Every level from minZoom to maxZoom is tried and the closest resolution kept; on a tie
		// the lower level wins because the comparison is strict.
		for (int i = minZoom; i <= maxZoom; i++) {
			double val = (Math.abs(baseResolution / scale / (1 << i) - resolution));
			if (selected > val) {
				level = i;
				selected = val;
			}
		}
		return level;


	}

	public int getZoomCount() {
		// Counts level 0 as well, although every scheme here starts at level 1.
		return maxZoom + 1;
	}


	public GeoPoint applyScheme(GeoPoint trPoint) {
		// Converts the point in place and returns the same object.
		if (trPoint.coordState != type) {
			trPoint.convertTo(type);
		}
		return trPoint;
	}


}
