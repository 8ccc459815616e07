/*
 * Turns fixed outline tables, drawn in a 0 to 1024 unit box, into screen polygons scaled by
 * scale/1024 and shifted by the given position. Each build method returns the x values in row 0
 * and the y values in row 1, one column per outline point.
 */
package app.track3;

class ShapeTable {
    static int[][] buildArrow(int centerX, int centerY, int scale) {
        int[][] points = new int[2][arrowPoints.length];
        for (int idx = 0; idx < arrowPoints.length; ++idx) {
            // Multiplies before dividing, so small scales keep precision: with scale 64, point
            // {512, 800} becomes offset (32, 50). The point value times scale must fit in an int.
            points[0][idx] = centerX + arrowPoints[idx][0] * scale / 1024;
            points[1][idx] = centerY + arrowPoints[idx][1] * scale / 1024;
        }
        return points;
    }

    static int[][] buildCompass(int centerX, int centerY, int scale) {
        int[][] points = new int[2][compassPoints.length];
        for (int idx = 0; idx < compassPoints.length; ++idx) {
            points[0][idx] = centerX + compassPoints[idx][0] * scale / 1024;
            points[1][idx] = centerY + compassPoints[idx][1] * scale / 1024;
        }
        return points;
    }

    static int[][] buildMarker(int centerX, int centerY, int scale) {
        int[][] points = new int[2][markerPoints.length];
        for (int idx = 0; idx < markerPoints.length; ++idx) {
            points[0][idx] = centerX + markerPoints[idx][0] * scale / 1024;
            points[1][idx] = centerY + markerPoints[idx][1] * scale / 1024;
        }
        return points;
    }



    /**
     * Each outline ends by repeating its first point, so the polygon is closed.
     */
    static int[][] arrowPoints = {
            {512, 0},
            {0, 800},
            {1024, 800},
            {512, 0}};

    static int[][] compassPoints = {
            {512, 0},
            {385, 385},
            {0, 512},
            {385, 639},
            {512, 1024},
            {639, 639},
            {1024, 512},
            {639, 385},
            {512, 0}};

    static int[][] markerPoints = {
            {512, 0},
            {0, 391},
            {196, 1024},
            {828, 1024},
            {1024, 391},
            {512, 0}};
}
