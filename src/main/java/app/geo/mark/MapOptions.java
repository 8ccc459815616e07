/*
 * Mutable set of public map and marker settings with no logic of its own. Callers read and write
 * the fields directly.
 */
package app.geo.mark;

import app.GeoPoint;

public class MapOptions {
    /**
     * Non-zero defaults mark unset values: typeCode starts at -2, and sortKey and layer start at
     * -1. Fields without an initializer start at Java's 0, false or null.
     */
    public int typeCode = -2;
    public int minZoom;
    public int maxZoom;
    public int padding;
    public int weight;
    public int count = 0;
    public int lineWidth = 0;
    public double centerLat = 0.0;
    public double centerLon = 0.0;
    public int angle =0;
    public short priority = 0;
    public short sortKey = -1;
    public int mode = 0;
    public short style = 0;
    public GeoPoint position;
    public short layer = -1;
    public int startX;
    public int startY;
    public int offsetX;
    public int offsetY;
    public int scaleX = 0;
    public int endX = 0;
    public int scaleY = 0;
    public int endY = 0;
    public int rows = 0;
    public int columns = 0;
    public int radius = 0;
    public int alpha = 0;
    public int markerSize;
    public boolean visible;
    public int lastPromptTime = 0;
}
