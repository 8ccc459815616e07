package app.map4;

import app.util.GeoFormat;
import app.util.IntPoint;
import app.util.TrackPoint;
import geometry.Line;

import java.util.Vector;

/**
 * Removes low-significance points from a track's point list.
 */
class PathOptimizer {
    // Insignificant points are removed in various ways.

    /** Remove the three inner points of a five-point run that lies close to the line p0-p4 */
    static public void removeCollinearRuns(Track t, int offset, int length, double thresholdCorner, double thresholdBulge) {
    	Vector<TrackPoint> vTp = t.points;
        Line lDiag;

        // end is the last start index with four points after it. For example, offset 0 and length
        // 10 give end 5, so the last window is points 5..9.
        int end = offset + length - 5;	// We need 5 points, so skip the last 4
        for (int i = offset; i <= end; i++) {

            IntPoint p0 = vTp.get(i);
            IntPoint p1 = vTp.get(i + 1);
            IntPoint p2 = vTp.get(i + 2);
            IntPoint p3 = vTp.get(i + 3);
            IntPoint p4 = vTp.get(i + 4);

            // If peripheral points are near diagonal corners p0-p4..
            lDiag = new Line(p0.x, p0.y, p4.x, p4.y);
            if (lDiag.squaredDistanceTo(p1.x, p1.y) < thresholdCorner
                && lDiag.squaredDistanceTo(p3.x, p3.y) < thresholdCorner
                && lDiag.squaredDistanceTo(p2.x, p2.y) < thresholdBulge) {
                // Remove the inner points, easy.
                vTp.remove(i + 1);
                // Each removal shifts later points down by one. The first call took p1, this one
                // takes p3 (now at i+2), and the next takes p2, leaving p0 directly before p4.
                vTp.remove(i + 2);
                vTp.remove(i + 1);
                // The list is three points shorter, so the bound drops by three. i-- makes the
                // loop retest the same p0 against the next four points.
                end -= 3;
                i--;
            }
        }
    }

    /**
     * Removes a zig-zag pair p1,p2 that lies on opposite sides of the line p0-p3 when both are
     * within spurErrorThreshold (a squared distance) of it.
     */
    static public void removeShortSpurs(Track t, int offset, int length, double spurErrorThreshold) {
    	Vector<TrackPoint> vTp = t.points;
        Line lCentral;

        int end = offset + length - 4;	// We need 4 points, so skip the last 3
        for (int i = offset; i <= end; i++) {
	        IntPoint p0 = vTp.get(i);
	        IntPoint p1 = vTp.get(i + 1);
	        IntPoint p2 = vTp.get(i + 2);
	        IntPoint p3 = vTp.get(i + 3);
	
	        // Check if the two inner points are on opposing sides..
	        lCentral = new Line(p0.x, p0.y, p3.x, p3.y);
	        if (lCentral.isOnOppositeSides(p1.x, p1.y, p2.x, p2.y)){
                double d1 = lCentral.squaredDistanceTo(p1.x, p1.y);
                double d2 = lCentral.squaredDistanceTo(p2.x, p2.y);
                // Check if error margin is under threshold for both...
                if (d1 < spurErrorThreshold && d2 < spurErrorThreshold) {
                	// Removing index i+1 twice drops p1 and then p2.
                	vTp.remove(i + 1);
                    vTp.remove(i + 1);
                    // p3 is now p1
                    end -= 2;
                    // The bound follows the two removed points, and i-- retests the same p0 with
                    // the new neighbours.
                    i--;
                }
	        }
	        
        }
    }
    
    /**
     * Delete turning points that are too sharp to be realistic.
     *
     * @param thresholdCorner limit for the distance of p3 from the line p0-p1
     * @param thresholdBulge  limit for the distance of p2 from the line p0-p1
     */
    static public void filterSharpTurns(Track t, int offset, int length, double thresholdCorner, double thresholdBulge) {
    	Vector<TrackPoint> vTp = t.points;

        // The loop runs while i < end, so the last window starts at offset+length-4 and p3 stays
        // in range.
        int end = offset + length - 3;	// We need 4 points, so skip the last 3
        for (int i = offset; i < end; i++) {

            TrackPoint p0 = vTp.get(i);
            IntPoint p1 = vTp.get(i + 1);
            TrackPoint p2 = vTp.get(i + 2);
            IntPoint p3 = vTp.get(i + 3);

            // If p3 is near the line p0-p1..
            if (Line.pointToLineDistance(p3.x, p3.y, p0.x, p0.y, p1.x, p1.y) < thresholdCorner) {
                // Check if centre point is out on a limb..?
                if (GeoFormat.oppositeBearing(p0.tileY, p2.tileY) > 75
                    && Line.pointToLineDistance(p2.x, p2.y, p0.x, p0.y, p1.x, p1.y) < thresholdBulge) {
                    // Remove that peak..
                    t.removePoint(i + 2);
                    // One point is gone, so end shrinks by one. i-- re-examines the same p0 with
                    // the new p2 and p3.
                    end--;
                    i--;
                }
            } else {
                Line lCentralPeri = new Line(p0.x, p0.y, p1.x, p1.y);
                if (lCentralPeri.isOnOppositeSides(p2.x, p2.y, p3.x, p3.y)) {
                	// Check if centre point is out on a limb..?
                    if (GeoFormat.oppositeBearing(p0.tileY, p2.tileY) > 75
                        && Line.pointToLineDistance(p2.x, p2.y, p0.x, p0.y, p1.x, p1.y) < thresholdBulge) {
                        // Check if we have a potential intersection..
                        double[] intPt = Line.lineIntersection(
                            p0.x, p0.y, p1.x, p1.y,
                            p2.x, p2.y, p3.x, p3.y
                        );
                        // When no intersection is returned, nothing changes and the loop moves on.
                        if (intPt != null) {
                            // Adjust the outlier point and gobble a line..
                            t.removePoint(i + 1);
                            end--;
                            // Move p2 to the intersection
                            p2.x = (int) intPt[0];
                            p2.y = (int) intPt[1];
                            i--;
                        }
                    }
                }
            }
        }
    }
}
