/*
 * Decides whether a track point differs enough from an earlier one, by both distance and time gap,
 * and chains two such tests over three points.
 */
package app.geo.mark;

import app.GeoPoint;
import app.util.TrackPoint;

public class MoveFilter {
	double minRatio = 0.006;
	int minPixelDistance = 5;

	public MoveFilter() {
		this.resetDefaults();
	}
	
	/**
	 * Has no body, so constructing leaves the field initializers as the thresholds.
	 */
	public void resetDefaults() {
	}

	public boolean isSignificantMove(TrackPoint latest, TrackPoint previously) {
		// Both thresholds must be met: a distance below 0.006 or a time difference below 5 rejects
		// the move. The absolute value makes argument order irrelevant for the time test.
		if (GeoPoint.distanceBetween(previously, latest) < minRatio) return false;
		if (Math.abs(previously.time - latest.time) < minPixelDistance) return false;
		else return true;
	}
	
	public boolean isSignificantPath(TrackPoint oldest, TrackPoint middle, TrackPoint latest) {
		// both consecutive moves must be significant
		return isSignificantMove(oldest, middle) && isSignificantMove(middle, latest);
	}
	
	
}
