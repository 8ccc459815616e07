/*
 * Holds an integer rectangle as minimum and maximum extents on two axes, with no behaviour.
 */
package app.geo.mark;

class Bounds {

    int minX;
    int maxX;
    int minY;
    int maxY;
}
