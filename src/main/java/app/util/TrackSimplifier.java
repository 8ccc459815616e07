/*
 * Reduces and cleans tracks of TrackPoint objects with Douglas-Peucker reduction, a greedy
 * key-point selection, and in-place smoothing of coordinates, elevations and pressure-based
 * altitudes. simplify, simplifyIndices and simplifyLevels copy the track into the shared points
 * vector of Vertex objects, with null entries as breaks. markSegments then runs the recursive
 * simplifyRange on each run and records on every split point the squared distance that caused the
 * split, and the caller filters by the squared tolerance. simplifyLevels reuses the distances its
 * own simplifyIndices call leaves in points rather than simplifying again. The smoothing methods
 * filter or fill values, pass them through the five-point smoothSeries and write truncated ints
 * back.
 */
package app.util;

import java.util.Vector;

public class TrackSimplifier 
{
	/**
	 * When true, simplifyRange measures distance in three dimensions with Vertex.time as the third
	 * axis; simplify passes 0 there, so only simplifyIndices, which passes elevationRaw, is
	 * affected.
	 */
	private boolean timeWeighted = false;
	/**
	 * One Vertex per input entry, null marking a break; it is rebuilt by each simplification call
	 * and read back by index, so its indices match those of the input list.
	 */
	public Vector points = new Vector();
	int count = 0;

	// Squared distance from p to the line through a and b.
    public static double pointToSegmentDistSq(long px,   long py, 
    										  long ax,   long ay, 
    										  long bx,   long by)
	{
	    // Coincident a and b define no line, so the plain squared distance to a is returned; this
	    // also keeps the division below from using a zero length.
	    if (ax == bx && ay == by)
		{
	        long dx = (px-ax), dy = (py-ay);
	        return dx*dx + dy*dy;
	    }
	    double  dx    = ax-bx;
	    double  dy    = ay-by;
	    double  q2len = dx*dx + dy*dy;
	    double  aCb   = (ay-py)*(bx-ax) - (ax-px)*(by-ay); // cross product of (a-p) and (b-a)
	    double  u2    = aCb*aCb;

	    // The squared cross product over the squared length of b-a is the squared perpendicular
	    // distance; points past either end are measured to the extended line, e.g. p=(5,1),
	    // a=(0,0), b=(2,0) gives aCb=-2, 4/4 = 1, not the 10 a segment would give.
	    return u2/q2len;
	}

	/**
	 * Squared distance from p to the line through a and b in three dimensions; from simplifyRange
	 * the third coordinate carries the vertex time value.
	 */
	public static double pointToLineDistSq3d(long px,   long py,   long pz, 
			  								 long ax,   long ay,   long az, 
			  								 long bx,   long by,   long bz)
	{
		// With all three z values equal the problem is planar, so the 2D formula is reused.
		if ((pz == az) && (az == bz))
			return pointToSegmentDistSq(px, py, ax, ay, bx, by);

		if ((ax == bx) && (ay == by) && (az == bz))
		{
	        long dx = (px-ax), dy = (py-ay), dz = (pz-az);
	        return dx*dx + dy*dy + dz*dz;
	    }

		double[] p = { px, py, pz };
		double[] a = { ax, ay, az };
		final double[] b = { bx, by, bz };

		// Cross product of a-p and b-p; its length is base times height of the triangle p,a,b, so
		// its square over the squared base |a-b| is the squared height.
		double[] result =
		{
			(a[1]-p[1]) * (b[2]-p[2]) - (a[2]-p[2]) * (b[1]-p[1]),
			(a[2]-p[2]) * (b[0]-p[0]) - (a[0]-p[0]) * (b[2]-p[2]),
			(a[0]-p[0]) * (b[1]-p[1]) - (a[1]-p[1]) * (b[0]-p[0]),
		};
	    double  q2len = (a[0]-b[0])*(a[0]-b[0]) +
	    				(a[1]-b[1])*(a[1]-b[1]) +
	    				(a[2]-b[2])*(a[2]-b[2]);
	    double  u2 = (result[0]*result[0]) +
	    			 (result[1]*result[1]) +
	    			 (result[2]*result[2]);

	    return u2/q2len;
	}

	/**
	 * Douglas-Peucker step over the inclusive range a..b of points, whose ends markSegments makes
	 * non-null keep vertices; tolerance is already squared. The interior vertex farthest from the
	 * a-b line is found, and if its squared distance exceeds tolerance that distance is stored on
	 * it and both halves are recursed. depth is only passed along.
	 */
	void simplifyRange(int a, int b, double tolerance, int depth)
	{
		// Adjacent endpoints leave no interior point to test.
		if ((b-a) < 2)
			return;

		Vertex vert_a = (Vertex)points.elementAt(a);
		Vertex vert_b = (Vertex)points.elementAt(b);

		double max = 0;
		// maxpt stays 0 only while max stays 0, and then the split below is not taken for a
		// non-negative tolerance.
		int maxpt = 0;
		for (int i = a+1; i < b; i++)
		{
			Vertex vert_i = (Vertex)points.elementAt(i);
			if (vert_i == null)
				continue;

			double segment_disq;
			// The 3D measure is used only when some time value differs; with all three equal it
			// would reduce to the 2D case.
			if (timeWeighted && ((vert_i.time != vert_a.time) || (vert_a.time != vert_b.time)))
				segment_disq = pointToLineDistSq3d(vert_i.lon, vert_i.lat, vert_i.time, vert_a.lon, vert_a.lat, vert_a.time, vert_b.lon, vert_b.lat, vert_b.time);
			else
				segment_disq = pointToSegmentDistSq(vert_i.lon, vert_i.lat, vert_a.lon, vert_a.lat, vert_b.lon, vert_b.lat);
			if (segment_disq > max)
			{
				max = segment_disq;
				maxpt = i;
			}
		}

		if (max > tolerance)
		{
			Vertex vert_maxpt = (Vertex)points.elementAt(maxpt);
			// Forced vertices keep distance 0; they pass every filter through keep instead.
			if (!vert_maxpt.keep)
				vert_maxpt.distance = max;

			// The split point becomes an endpoint of both sub-ranges, so it is never interior
			// again and its distance is written only once.
			simplifyRange(a, maxpt, tolerance, depth+1);
			simplifyRange(maxpt, b, tolerance, depth+1);
		}
	}

	public void addPoint(int lon, int lat, int time, boolean keep)
	{
		points.addElement(new Vertex(lon, lat, time, keep));
	}

	/**
	 * A null entry ends the current run; markSegments simplifies each run on its own and every
	 * filter keeps the break.
	 */
	public void addBreak()
	{
		points.addElement(null);
	}

	void clear()
	{
		points.removeAllElements();
	}

	/**
	 * Splits points at null entries into runs and simplifies each; the first and last vertex of
	 * every run are marked keep as the fixed ends for simplifyRange, and a run of one vertex is
	 * only marked keep.
	 */
	void markSegments(double tolerance)
	{
		int segstart = -1;
		int n = points.size();
		for (int i = 0; i < n; i++)
		{
			Vertex vert_i = (Vertex)points.elementAt(i);
			if (segstart == -1)
			{
				if (vert_i != null)
				{
					vert_i.keep = true;
					segstart = i;
				}
			}
			else
			{
				if (vert_i == null)
				{
					// i-1 > segstart means the run has at least two vertices; a lone vertex was
					// already kept.
					if (i - segstart > 1)
					{
						((Vertex)points.elementAt(i-1)).keep = true;
						simplifyRange(segstart, i-1, tolerance, 0);
					}

					segstart = -1;
				}
				else if (i == (n-1))
				{
					((Vertex)points.elementAt(i)).keep = true;
					// A track that ends without a null closes its last run here; a run starting at
					// the very last index never reaches this branch, since segstart was -1 on that
					// iteration.
					simplifyRange(segstart, i, tolerance, 0);
				}
			}
		}
	}
	
	/**
	 * Smooths x and y of the given TrackPoint list in place via smoothSeries; lists under five
	 * points stay unchanged. Points at indices 2 to n-2 whose own speed and both neighbours'
	 * speeds exceed 10 are flagged so smoothSeries copies them, though only indices 2 to n-3
	 * consult the flag. Results are truncated to int.
	 */
	public void smoothCoordinates(Vector vertices)
	{
		int n = vertices.size();
		if (n < 5)
			return;

		double[] xVals = new double[n];
		double[] yVals = new double[n];
		double[] lonNew = new double[n];
		double[] latNew = new double[n];

		boolean[] notEnoughSats = new boolean[n];
		
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)vertices.elementAt(i);
			if ((i > 1) && (i < n-1))
			{
				TrackPoint vi_1 = (TrackPoint)vertices.elementAt(i-1);
				TrackPoint vi1 = (TrackPoint)vertices.elementAt(i+1);

				if (vi.speed > 10 && vi_1.speed > 10 && vi1.speed > 10)
					notEnoughSats[i] = true;
				else
					notEnoughSats[i] = false;
			}
			else
			{
				notEnoughSats[i] = false;
			}
				
			
			xVals[i] = vi.x;
			yVals[i] = vi.y;
		}

		smoothSeries(xVals, lonNew, notEnoughSats, n);
		smoothSeries(yVals, latNew,  notEnoughSats, n);

		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)vertices.elementAt(i);
			vi.x = (int)lonNew[i];
			vi.y = (int)latNew[i];
		}
	}

	// Douglas-Peucker simplification that removes the dropped points from the list.
	public void simplify(Vector<TrackPoint> list, double tolerance)
	{
		// Waypoints become keep vertices and null entries breaks; time is 0 for all, so the 2D
		// distance is used whatever timeWeighted is.
		clear();

		// Squared once because every distance compared against it is squared; e.g. 10 becomes 100.
		tolerance *= tolerance;
		int n = list.size();
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = list.elementAt(i);
			if (vi != null)
				addPoint(vi.x, vi.y, 0, vi.isWaypoint());
			else
				addBreak();
		}

		markSegments(tolerance);

		Vector newPts = new Vector();
		for (int i = 0; i < n; i++)
		{
			Vertex vi = (Vertex)points.elementAt(i);
			// A stored distance is always above the squared tolerance, so this keeps breaks, run
			// ends, waypoints and every split point, in their original order.
			if ((vi == null) || vi.keep || (vi.distance > tolerance))
				newPts.addElement(list.elementAt(i));
		}

		// newPts holds the same TrackPoint objects; list is refilled in place so callers keep
		// their reference.
		list.removeAllElements();
		int newCount = newPts.size();
		list.ensureCapacity(newCount);
		for (int i = 0; i < newCount; i++)
			list.addElement((TrackPoint)newPts.elementAt(i));
	}
	
	
	/**
	 * Same marking as simplify, but list stays untouched and the indices of kept entries, breaks
	 * included, are appended to firstIndex, which is not cleared first. elevationRaw goes into the
	 * time slot, so with timeWeighted set elevation acts as the third axis. The vertex distances
	 * stay in points for simplifyLevels.
	 */
	public void simplifyIndices(Vector<TrackPoint> list, double tolerance, Vector<Integer> firstIndex)
	{
		clear();

		tolerance *= tolerance;
		int n = list.size();
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = list.elementAt(i);
			if (vi != null)
				addPoint(vi.x, vi.y, vi.elevationRaw, vi.isWaypoint());
			else
				addBreak();
		}

		markSegments(tolerance);

		TrackPoint prevWpt = null;
		for (int i = 0; i < n; i++)
		{
			Vertex vi = (Vertex)points.elementAt(i);
			if (vi == null)
			{
				// A break resets prevWpt, so the proximity test never reaches across it.
				firstIndex.addElement(new Integer(i));
				prevWpt = null;
			}
			else if (vi.keep || (vi.distance > tolerance))
			{
				// Skip a point that lies too close to a previously kept waypoint.
				if ((prevWpt == null) || !prevWpt.isWaypoint() ||
					((((long)vi.lon - prevWpt.x) * (vi.lon - prevWpt.x) +
					((long)vi.lat - prevWpt.y) * (vi.lat - prevWpt.y)) > tolerance))
				{
					// prevWpt takes every kept point, so the test above only skips when the last
					// kept point is itself a waypoint; the differences are multiplied as long, so
					// large gaps do not wrap around int.
					firstIndex.addElement(new Integer(i));
					prevWpt = list.elementAt(i);
				}
			}
		}
	}
	
	
	/**
	 * Delegates unchanged to simplifyLevels.
	 */
	public void buildLevels(Vector<TrackPoint> list, double[] tolerances, Vector<Vector<Integer>> firstIndex) {
		simplifyLevels(list, tolerances, firstIndex);
	}

	/**
	 * Appends one index list per tolerance to firstIndex, in order; tolerances needs at least one
	 * entry. Only tolerances[0] runs Douglas-Peucker; later levels reread the distances that run
	 * left in points and keep vertices whose distance exceeds the new squared tolerance, so they
	 * only draw on breaks, keep vertices and points split in the first run.
	 */
	public void simplifyLevels(Vector<TrackPoint> list, double[] tolerances, Vector<Vector<Integer>> firstIndex)
	{
		Vector<Integer> ptIndices = new Vector<Integer>();
		simplifyIndices(list, tolerances[0], ptIndices);
		firstIndex.addElement(ptIndices);

		// n comes from list, so points must still hold the vertices built from this same list by
		// simplifyIndices.
		int n = list.size();
		for (int i = 1; i < tolerances.length; i++)
		{
			ptIndices = new Vector<Integer>();

			double tolerance = tolerances[i];
			tolerance *= tolerance;

			TrackPoint prevWpt = null;
			for (int j = 0; j < n; j++)
			{
				Vertex vj = (Vertex)points.elementAt(j);
				if (vj == null)
				{
					ptIndices.addElement(new Integer(j));
					prevWpt = null;
				}
				else if (vj.keep || (vj.distance > tolerance))
				{
					// Skip a point that lies too close to a previously kept waypoint.
					if ((prevWpt == null) || !prevWpt.isWaypoint() ||
						((((long)vj.lon - prevWpt.x) * (vj.lon - prevWpt.x) +
						((long)vj.lat - prevWpt.y) * (vj.lat - prevWpt.y)) > tolerance))
					{
						ptIndices.addElement(new Integer(j));
						prevWpt = list.elementAt(j);
					}
				}
			}
			firstIndex.addElement(ptIndices);
		}
	}
	
	
	// Selects the indices of the points to keep, then moves each inner one to
	// the point farthest from the line between its neighbours.
	public Vector<Integer> selectKeyIndices(Vector<TrackPoint> list, double tolerance)
	{
		// Emptying points here discards any distances a previous simplifyIndices left behind.
		this.clear();

		int noPoints = list.size();
		// With fewer than three points nothing lies between two ends, and null is returned rather
		// than an empty vector; entries are dereferenced without null checks, so list must hold no
		// breaks.
		if (noPoints < 3)
		{
			return null;
		}

		double tolerance_sq = tolerance * tolerance;
		Vector<Integer> retval = new Vector<Integer>();

		int index = 0;
		retval.add(index);

		// Greedy pass: from the current kept index the end of a trial line moves forward until
		// some point between exceeds the tolerance, and the farthest one becomes the next kept
		// index. With tolerance 1 and points (0,0),(1,0),(2,5),(3,0), the line to (2,5) leaves
		// (1,0) at about 0.86, but the line to (3,0) leaves (2,5) at 25, giving 0, 2, 3.
		while (index <= noPoints-3)
		{
			// A waypoint right after the current index is kept and becomes the new start.
			if (list.get(index+1).isWaypoint())
			{
				index++;
				retval.add(index);
				continue;
			}

			TrackPoint startPoint = list.get(index);

			double maxDistance_sq = 0;
			int maxDistanceIndex = -1;

			// index+2 is the first end with a point in between.
			int endIndex = index + 2;

			boolean done = true;
			while (endIndex < noPoints)
			{
				maxDistanceIndex = -1;
				maxDistance_sq = 0;
				TrackPoint endPoint = list.get(endIndex);
				for (int i = index+1; i < endIndex; i++)
				{
					TrackPoint onei = list.get(i);
					double dist = pointToSegmentDistSq(onei.x, onei.y, 
												   startPoint.x, startPoint.y,
												   endPoint.x, endPoint.y);
					if (dist > maxDistance_sq)
					{
						maxDistanceIndex = i;
						maxDistance_sq = dist;
					}
				}

				if (maxDistance_sq > tolerance_sq)
				{
					done = false;
					index = maxDistanceIndex;
					retval.add(index);
					break;
				}

				endIndex++;
			}

			// No trial line up to the last point exceeded the tolerance, so the last index is kept
			// and the loop ends.
			if (done)
			{
				// meaning: maxDistance_sq <= tolerance_sq
				index = noPoints-1;
				retval.add(index);
			}
		}

		// The loop can also end with index at n-2, after a split or a waypoint step; the indices
		// after it are added here, so the last point is always included.
		for (int i = index+1; i < noPoints; i++)
			retval.add(i);

		// Each interior kept index is replaced by the point farthest from the line between its
		// kept neighbours; the left neighbour is already updated, so changes carry from left to
		// right.
		for (int i = 1; i < retval.size()-1; i++)
		{
			TrackPoint leftPoint = list.get(retval.get(i-1).intValue());
			TrackPoint rightPoint = list.get(retval.get(i+1).intValue());

			// Keep the current index when no point lies farther from the line.
			int maxDistanceIndex = retval.get(i).intValue();
			double maxDistance_sq = 0;

			for (int k = retval.get(i-1).intValue()+1; k < retval.get(i+1).intValue(); k++)
			{
				TrackPoint onei = list.get(k);

				double dist = pointToSegmentDistSq(onei.x, onei.y, 
													   leftPoint.x, leftPoint.y,
													   rightPoint.x, rightPoint.y);
				if (dist > maxDistance_sq)
				{
					maxDistanceIndex = k;
					maxDistance_sq = dist;
				}
			}

			retval.set(i, maxDistanceIndex);
		}

		return retval;
	}
	
	
	// Filters the raw elevations, fills gaps by interpolating over distance,
	// smooths and averages them and removes small reversals.
	public void smoothSpeeds(Vector points, int maxSpeed)
	{
		// points here is the parameter, which hides the field; clear() only empties the field.
		clear();

		int n = points.size();
		boolean gotElev = false;
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			// Nonzero raw elevations are copied first; if there is none the method returns before
			// any filtering.
			if (vi.elevationRaw != 0)
			{
				gotElev = true;
				vi.elevation = vi.elevationRaw;
			}
		}
		if (!gotElev)
			return;

		// Drop raw elevations from poor fixes or with too steep a change,
		// together with the following point.
		TrackPoint firstGoodUnit = (TrackPoint)points.elementAt(0);
		// firstGoodUnit is the reference the slope is measured from; starting at 1 lets point 0
		// serve as the first reference with its copied elevation, and points with time 0 are
		// skipped entirely.
		for (int i = 1; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			if (vi.time == 0)
				continue;

			if ((vi.elevationRaw == 0) ||
				(vi.satellites != 0) && (vi.satellites < 5 || vi.hdop < 0 || vi.vdop < 0 || vi.vdop > 50))
			{
				vi.elevation = 0;
				if (i < n-1)
				{
					vi = (TrackPoint)points.elementAt(i+1);
					vi.elevation = 0;
					// i++ skips the zeroed follower, which then becomes the reference for the next
					// check.
					i++;
				}
				firstGoodUnit = vi;
				continue;
			}

			// A reference without a positive raw elevation cannot anchor a slope, so the point is
			// accepted and replaces it.
			if (firstGoodUnit.elevationRaw <= 0)
			{
				vi.elevation = vi.elevationRaw;
				firstGoodUnit = vi;
				continue;
			}

			// Integer division of rise over elapsed time: 5 over 2 time units gives 2 and passes,
			// 6 over 2 gives 3 and fails; equal times always fall through to rejection.
			if ((vi.time != firstGoodUnit.time) &&
				((Math.abs((vi.elevationRaw - firstGoodUnit.elevationRaw)/(vi.time - firstGoodUnit.time)) <= 2)))
			{
				vi.elevation = vi.elevationRaw;
				firstGoodUnit = vi;
				continue;
			}

			vi.elevation = 0;
			if (i < n-1)
			{
				vi = (TrackPoint)points.elementAt(i+1);
				vi.elevation = 0;
				i++;
			}
			firstGoodUnit = vi;
		}

		// Fills zero elevations: before any valid point the next valid value is copied; between
		// two the value is interpolated by distance, e.g. 100 at 1.0 and 120 at 2.0 give 110 at
		// 1.5; after the last the previous value is held. endNull is reused across a run of zeros,
		// a null entry restarts the leading case, and the final point is not visited.
		TrackPoint startNull = null;
		TrackPoint endNull = null;
		boolean ignoreAfter = true;

		for (int i = 0; i < n-1; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			if (vi == null || vi.elevation != 0)
			{
				startNull = vi;
				endNull = null;
				continue;
			}

			if (startNull == null)
			{
				for (int j = i+1; j < n; j++)
				{
					endNull = (TrackPoint)points.elementAt(j);
					if ((endNull != null) && (endNull.elevation != 0))
						break;
					endNull = null;
				}

				if (endNull != null)
					vi.elevation = endNull.elevation;
			}
			else
			{
				if (endNull == null && ignoreAfter)
				{
					for (int j = i+1; j < n; j++)
					{
						endNull = (TrackPoint)points.elementAt(j);
						if ((endNull != null) && (endNull.elevation != 0))
							break;
						endNull = null;
					}
				}

				if (endNull != null)
					vi.elevation = (int)(startNull.elevation +
						((double)(endNull.elevation - startNull.elevation) *
						(vi.distance-startNull.distance)/
						(endNull.distance-startNull.distance)));
				else
				{
					vi.elevation = startNull.elevation;
					// Nothing valid lies ahead, so later gaps hold their previous value without
					// searching again.
					ignoreAfter = false;
				}
			}
		}

		double[] vIn = new double[n];
		double[] vOut = new double[n];
		boolean[] notEnoughSats = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			// Points with time 0 are flagged so smoothSeries keeps their value where it consults
			// the flags.
			notEnoughSats[i] = (vi.time == 0);

			vIn[i] = vi.elevation;
		}
		smoothSeries(vIn, vOut, notEnoughSats, n);
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			vi.elevation = (int)vOut[i];
		}

		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			if (vi == null || vi.elevation == 0 || vi.time == 0)
				continue;

			// Averages are written in place from left to right, so earlier neighbours already hold
			// averaged values; integer division truncates, e.g. 100, 102 and 105 give 102, and a
			// zero elevation stops the window in that direction.
			int avg = vi.elevation;
			int denom = 1;

			// Average with the neighbouring valid points that lie less than
			// 0.025 away in distance
			for (int j = i-1; j >= 0; j--)
			{
				TrackPoint vj = (TrackPoint)points.elementAt(j);
				if (vj == null)
					continue;
				if (vj.elevation == 0)
					break;
				if ((vi.distance - vj.distance) < 0.025f)
				{
					avg += vj.elevation;
					denom++;
				}
				else
					break;
			}

			for (int j = i+1; j < n; j++)
			{
				TrackPoint vj = (TrackPoint)points.elementAt(j);
				if (vj == null)
					continue;
				if (vj.elevation == 0)
					break;
				if ((vj.distance - vi.distance) < 0.025f)
				{
					avg += vj.elevation;
					denom++;
				}
				else
					break;
			}

			vi.elevation = avg / denom;
		}

		// After a rise (fall) of more than 1, points up to it that lie below
		// (above) the level before them are moved to that level.
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = (TrackPoint)points.elementAt(i);
			// Points within 1 of vi trigger nothing; if no later point differs by more than 1, i
			// jumps to the end and the pass stops. Example: 10, 9, 13 becomes 10, 10, 13.
			for (int j = i+1; j < n; j++)
			{
				int diff = ((TrackPoint)points.elementAt(j)).elevation - vi.elevation;
				if (diff > 1)
				{
					i++;
					while (i <= j)
					{
						TrackPoint vk = (TrackPoint)points.elementAt(i);
						if (vk.elevation < vi.elevation)
							vk.elevation = vi.elevation;
						i++;
						vi = vk;
					}
					// After the clamp the scan follows later points while they do not fall; at the
					// first fall j-2 becomes i, so after the loop increment the next search starts
					// from the last point before the fall.
					i = j-1;
					j++;
					while (j < n)
					{
						TrackPoint vk = (TrackPoint)points.elementAt(j);
						if (vk.elevation < vi.elevation)
						{
							j -= 2;
							i = j;
							break;
						}
						i = j-1;
						j++;
						vi = vk;
					}
					break;
				}
				if (diff < -1)
				{
					i++;
					while (i <= j)
					{
						TrackPoint vk = (TrackPoint)points.elementAt(i);
						if (vk.elevation > vi.elevation)
							vk.elevation = vi.elevation;
						i++;
						vi = vk;
					}
					i = j-1;
					j++;
					while (j < n)
					{
						TrackPoint vk = (TrackPoint)points.elementAt(j);
						if (vk.elevation > vi.elevation)
						{
							j -= 2;
							i = j;
							break;
						}
						i = j-1;
						j++;
						vi = vk;
					}
					break;
				}
				if (j == n-1)
					i = j;
			}
		}
	}

	// Derives altitudes from the pressure readings, corrects them against the
	// best GPS fix of each 1800-unit time window, then smooths them.
	public void smoothAltitudes(Vector<TrackPoint> points, int averagePeriod)
	{
		// heading is the working value of each point here: it starts as the pressure reading and
		// ends as the smoothed altitude.
		clear();

		int n = points.size();
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = points.elementAt(i);
			vi.heading = vi.pressure;
		}

		// Once a reading with accuracy follows one without, keep adding their
		// difference to the later readings with accuracy.
		int lastBestPr = 0;
		TrackPoint lastBestPrVert = null;
		for (int i = 0; i < points.size(); i++)
		{
			TrackPoint vi = points.elementAt(i);
			if ((vi == null) || (vi.heading == 0))
				continue;

			if (vi.accuracy != 0)
			{
				// The offset comes from the reading without accuracy just before, e.g. 1000 before
				// and 990 now gives 10, and stays in force for later readings with accuracy until
				// the next such change.
				if ((lastBestPrVert != null) && (lastBestPrVert.accuracy == 0))
					lastBestPr = lastBestPrVert.heading - vi.heading;

				if (lastBestPr != 0)
					vi.heading = vi.heading + lastBestPr;
			}

			lastBestPrVert = vi;
		}

		double minVal = Integer.MAX_VALUE;
		double maxVal = Integer.MIN_VALUE;
		for (int i = 0; i < points.size(); i++)
		{
			TrackPoint vi = points.elementAt(i);

			if (vi == null)
				continue;

			if (minVal > vi.heading)
				minVal = vi.heading;
			if (maxVal < vi.heading)
				maxVal = vi.heading;
		}

		// Fills zero values as the elevation pass does, but also at the last point; nextBestPrIdx
		// caches the found index so the forward search is repeated only once i reaches it, and a
		// null entry resets lastBestPrVert.
		lastBestPrVert = null;
		int nextBestPrIdx = -1;
		TrackPoint nextBestPrVert = null;
		for (int i = 0; i < points.size(); i++)
		{
			TrackPoint vi = points.elementAt(i);
			if ((vi == null) || (vi.heading != 0))
			{
				lastBestPrVert = vi;
				continue;
			}

			if (lastBestPrVert == null)
			{
				if (nextBestPrIdx <= i)
				{
					for (int j = i+1; j < points.size(); j++)
					{
						nextBestPrVert = points.elementAt(j);
						if ((nextBestPrVert != null) && (nextBestPrVert.heading != 0))
						{
							nextBestPrIdx = j;
							break;
						}
						nextBestPrVert = null;
					}
				}

				if (nextBestPrVert != null)
					vi.heading = nextBestPrVert.heading;
			}
			else
			{
				if (nextBestPrIdx <= i)
				{
					for (int j = i+1; j < points.size(); j++)
					{
						nextBestPrVert = points.elementAt(j);
						if ((nextBestPrVert != null) && (nextBestPrVert.heading != 0))
						{
							nextBestPrIdx = j;
							break;
						}
						nextBestPrVert = null;
					}
				}

				if (nextBestPrVert != null)
					vi.heading = (int)(lastBestPrVert.heading +
						((double)(nextBestPrVert.heading - lastBestPrVert.heading) *
						(vi.distance-lastBestPrVert.distance)/
						(nextBestPrVert.distance-lastBestPrVert.distance)));
				else
					vi.heading = lastBestPrVert.heading;
			}
		}
		
		// Anchoring runs only when the first point's value is nonzero after filling; from here on
		// points must contain no null entries.
		if (points.firstElement().heading != 0)
		{
			Vector waypts = new Vector();
			
			int lastTime = points.firstElement().time;
			
			byte maxSats = 0;
			int minAccuracy = Integer.MAX_VALUE;
			int minVdop = Integer.MAX_VALUE;
			int waypt = -1;
			
			// One correction anchor: index and time of the chosen fix and the offset between its
			// elevation and its converted pressure value.
			class Anchor
			{
				int index;
				int time;
				int altitude;
				
				Anchor(int index, int time, int altitude)
				{
					this.index = index;
					this.time = time;
					this.altitude = altitude;
				}
			};
			
			for (int i = 0; i < points.size(); i++)
			{
				TrackPoint vi = points.get(i);

				if (vi.pressure == 0)
					continue;
				
				// Fixes with both dops set count only when both are positive and are ranked by
				// satellites, then lower vdop; other fixes need a positive accuracy and are ranked
				// by satellites, then lower accuracy. maxSats is shared by both kinds.
				if ((vi.hdop != 0) && (vi.vdop != 0))
				{
					if ((vi.hdop > 0) && (vi.vdop > 0))
					{
						if ((vi.satellites > maxSats) || ((vi.vdop < minVdop) && (vi.satellites == maxSats)))
						{
							minVdop = vi.vdop;
							waypt = i;
							maxSats = vi.satellites;
						}
					}
				}
				else if (vi.accuracy > 0)
				{
					if ((vi.satellites > maxSats) || ((vi.accuracy < minAccuracy) && (vi.satellites == maxSats)))
					{
						minAccuracy = vi.accuracy;
						waypt = i;
						maxSats = vi.satellites;
					}
				}
				
				// A window closes after more than 1800 time units since lastTime, or at the last
				// point, but only with a candidate; otherwise lastTime stays and the window grows.
				// The current point is ranked first, so it can anchor the window it closes.
				if ((((vi.time - lastTime) > 1800) || (i == points.size()-1)) && (waypt >= 0))
				{
					int altitude = FileUtil.pressureToAltitude(points.get(waypt).heading);
					// Adding this offset back to the FileUtil.pressureToAltitude value of the
					// anchor point reproduces its elevation.
					waypts.add(new Anchor(waypt, points.get(waypt).time, points.get(waypt).elevation - altitude));
					lastTime = vi.time;
					maxSats = 0;
					minAccuracy = Integer.MAX_VALUE;
					minVdop = Integer.MAX_VALUE;
					waypt = -1;
				}
			}
			
			Anchor lastWaypoint = null;
			Anchor nextWaypoint = null;

			if (waypts.size() > 0)
			{
				nextWaypoint = (Anchor)waypts.firstElement();
				waypts.remove(0);
			}

			int lastAltitude = 0;
			
			for (int i = 0; i < points.size(); i++)
			{
				TrackPoint vi = points.get(i);
				// Points without pressure take the last computed value, 0 before the first.
				if (vi.pressure == 0)
				{
					vi.heading = lastAltitude;
					continue;
				}
				
				// Reaching an anchor's index makes it the last anchor and pulls the next one from
				// waypts.
				if ((nextWaypoint != null) && (i >= nextWaypoint.index))
				{
					lastWaypoint = nextWaypoint;
					
					if (waypts.size() > 0)
					{
						nextWaypoint = (Anchor)waypts.firstElement();
						waypts.remove(0);
					}
					else
					{
						nextWaypoint = null;
					}
				}

				if ((lastWaypoint == null) && (nextWaypoint != null))
				{
					int altitude = FileUtil.pressureToAltitude(vi.heading);
					altitude = altitude + nextWaypoint.altitude;
					vi.heading = altitude;
				}
				else if ((lastWaypoint != null) && (nextWaypoint == null))
				{
					int altitude = FileUtil.pressureToAltitude(vi.heading);
					altitude = altitude + lastWaypoint.altitude;
					vi.heading = altitude;
				}
				else if ((lastWaypoint != null) && (nextWaypoint != null))
				{
					int altitude = FileUtil.pressureToAltitude(vi.heading);
					
					// Between two anchors the offset is blended by time in integer arithmetic,
					// e.g. 10 at time 0 and 30 at time 100 give (10*75 + 30*25)/100 = 15 at time
					// 25.
					altitude = altitude + (lastWaypoint.altitude * (nextWaypoint.time - vi.time) +
						   nextWaypoint.altitude * (vi.time - lastWaypoint.time)) /
			  			   (nextWaypoint.time - lastWaypoint.time);
					vi.heading = altitude;
				}
				else
				{
					// Without any anchor the pressure conversion alone is used.
					vi.heading = FileUtil.pressureToAltitude(vi.heading);
				}
				
				lastAltitude = vi.heading;
			}
		}

		double[] values = new double[n];
		double[] newVals = new double[n];
		boolean[] notEnoughSats = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = points.elementAt(i);
			values[i] = vi.heading;
			notEnoughSats[i] = false;
		}
		// The five-point smoothing runs here with no point exempt.
		smoothSeries(values, newVals, notEnoughSats, n);

		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = points.elementAt(i);
			vi.heading = (int)newVals[i];
		}

		// Same in-place distance-window averaging as for elevations, on heading; zero values are
		// skipped and stop a window.
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = points.elementAt(i);
			if (vi == null)
				continue;
			if (vi.heading == 0)
				continue;

			int avg = vi.heading;
			int denom = 1;

			// Average with the neighbouring valid points that lie less than
			// 0.025 away in distance
			for (int j = i-1; j >= 0; j--)
			{
				TrackPoint vj = points.elementAt(j);
				if (vj == null)
					continue;
				if (vj.heading == 0)
					break;
				if ((vi.distance - vj.distance) < 0.025f)
				{
					avg += vj.heading;
					denom++;
				}
				else
					break;
			}

			for (int j = i+1; j < n; j++)
			{
				TrackPoint vj = points.elementAt(j);
				if (vj == null)
					continue;
				if (vj.heading == 0)
					break;
				if ((vj.distance - vi.distance) < 0.025f)
				{
					avg += vj.heading;
					denom++;
				}
				else
					break;
			}

			vi.heading = avg / denom;
		}

		// After a rise (fall) of more than 1, points up to it that lie below
		// (above) the level before them are moved to that level.
		for (int i = 0; i < n; i++)
		{
			TrackPoint vi = points.elementAt(i);
			// Same clamping as in smoothSpeeds, applied to heading.
			for (int j = i+1; j < n; j++)
			{
				int diff = points.elementAt(j).heading - vi.heading;
				if (diff > 1)
				{
					i++;
					while (i <= j)
					{
						TrackPoint vk = points.elementAt(i);
						if (vk.heading < vi.heading)
							vk.heading = vi.heading;
						i++;
						vi = vk;
					}
					i = j-1;
					j++;
					while (j < n)
					{
						TrackPoint vk = points.elementAt(j);
						if (vk.heading < vi.heading)
						{
							j -= 2;
							i = j;
							break;
						}
						i = j-1;
						j++;
						vi = vk;
					}
					break;
				}
				if (diff < -1)
				{
					i++;
					while (i <= j)
					{
						TrackPoint vk = points.elementAt(i);
						if (vk.heading > vi.heading)
							vk.heading = vi.heading;
						i++;
						vi = vk;
					}
					i = j-1;
					j++;
					while (j < n)
					{
						TrackPoint vk = points.elementAt(j);
						if (vk.heading > vi.heading)
						{
							j -= 2;
							i = j;
							break;
						}
						i = j-1;
						j++;
						vi = vk;
					}
					break;
				}
				if (j == n-1)
					i = j;
			}
		}
	}
	
	// a[0] = (3a[0] + 2a[1] + a[2] - a[4]) / 5
	// a[1] = (4a[0] + 3a[1] + 2a[2] + a[3]) / 10
	//
	// a[m] = (a[m-2] + a[m-1] + a[m] + a[m+1] + a[m+2]) / 5
	//
	// a[n-2] = (4a[n-1] + 3a[n-2] + 2a[n-3] + a[n-4]) / 10
	// a[n-1] = (3a[n-1] + 2a[n-2] + a[n-3] - a[n-5]) / 5
	void smoothSeries(double[] valuesIn, double[] out, boolean[] notEnoughSats, int n)
	{
		// Fewer than five values leave no room for the end formulas, so values are copied
		// unchanged.
		if (n < 5)
		{
			for (int i = 0; i <= n-1; i++)
				out[i] = valuesIn[i];
			return;
		}

		// The end weights reproduce straight lines exactly: for 0,1,2,3,4 the first two outputs
		// are (0+2+2-4)/5 = 0 and (0+3+4+3)/10 = 1.
		out[0] = (3*valuesIn[0] + 2*valuesIn[1] + valuesIn[2] - valuesIn[4]) / 5;
		out[1] = (4*valuesIn[0] + 3*valuesIn[1] + 2*valuesIn[2] + valuesIn[3]) / 10;
		// Only indices 2 to n-3 consult notEnoughSats, and flagged ones keep their input; every
		// window reads valuesIn only, so with a separate out no smoothed value feeds a later
		// window.
		for (int i = 2; i <= n-3; i++)
		{
			if (notEnoughSats[i])
			{
				out[i] = valuesIn[i];
				continue;
			}
			out[i] = (valuesIn[i-2] + valuesIn[i-1] + valuesIn[i] + valuesIn[i+1] + valuesIn[i+2]) / 5;
		}
		out[n-2] = (4*valuesIn[n-1] + 3*valuesIn[n-2] + 2*valuesIn[n-3] + valuesIn[n-4]) / 10;
		out[n-1] = (3*valuesIn[n-1] + 2*valuesIn[n-2] + valuesIn[n-3] - valuesIn[n-5]) / 5;
	}

	public void setTimeWeighted(boolean b)
	{
		this.timeWeighted = b;
	}

	/**
	 * Working copy of one track point: lon and lat take its x and y, time is the third axis for
	 * timeWeighted distances, keep forces it into every result, and distance holds the squared
	 * deviation at which simplifyRange split there, 0 if it never did.
	 */
	public static class Vertex
	{
		public int lon;
		public int lat;
		public int time;
		public double distance = 0;
		public boolean keep = false;

		public Vertex(int lon, int lat, int time, boolean keep)
		{
			this.lon = lon;
			this.lat = lat;
			this.time = time;
			this.keep = keep;
		}
	}
}
