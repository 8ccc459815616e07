/*
 * Thins a stream of track points: a segment's first point passes straight through, and later
 * points gather in a pending cluster until one lies at least minGap time units and a scaled
 * distance of 5 beyond the cluster's first point. The cluster's rate of movement then decides how
 * it enters points: averaged into one point, cut to its most accurate fixes, or kept whole.
 * selectSplitPoint then keeps only the point farthest from the line through the first and last
 * kept points, plus the last, and add returns it. A change of point type drops the open cluster.
 */
package app.track3;

import app.DoubleGeoPoint;
import app.GeoPoint;
import app.util.TrackPoint;
import geometry.Line;

import java.util.Comparator;
import java.util.Vector;

public class PointFilter {
  private Vector<TrackPoint> points = new Vector<TrackPoint>();
  private Vector<TrackPoint> pending = new Vector<TrackPoint>();
  private int pendingType = 0;

  private final int maxGap = 5;
  private final int minGap = 5;

  /**
   * Raised on every add that finds points empty, so the first add makes it 2; reset leaves it.
   */
  int segmentCount = 1;
  int totalCount = 0;

  private void flushPending() {
    points.addAll(pending);
  }

  private void averageCluster() {
    pending.sort(new Comparator<TrackPoint>() {
      @Override
      public int compare(TrackPoint a, TrackPoint b) {
        if (a.accuracy > 0 || b.accuracy > 0) {
          if (a.accuracy < b.accuracy) {
            return -1;
          }
          if (a.accuracy == b.accuracy) {
            // Newer is better.
            if (a.time > b.time) {
              return -1;
            }
            if (a.time < b.time) {
              return 1;
            }
            return 0;
          }
          return 1;
        } else {
          // Without accuracy, hdop decides and vdop breaks ties, e.g. hdop 2, vdop 5 packs to 517
          // and sorts before hdop 3, vdop 0 at 768.
          if (((a.hdop << 8) | a.vdop) < ((b.hdop << 8) | b.vdop)) {
            return -1;
          } else if (((a.hdop << 8) | a.vdop) == ((b.hdop << 8) | b.vdop)) {
            // Newer is better.
            if (a.time > b.time) {
              return -1;
            }
            if (a.time < b.time) {
              return 1;
            }
            return 0;
          } else {
            return 1;
          }
        }
      }
    });

    // Averages the best four fifths, at least one: 7 points use the best 5, while 1 point gives 0
    // and is raised to 1.
    int count = pending.size() * 4 / 5;
    if (count == 0)
      count = 1;
    long time = 0;
    int altitude = 0;
    int satellites = 0;
    int accuracy = 0;
    int hdop = 0;
    int vdop = 0;
    int pressure = 0;
    int temperature = 0;
    double speed = 0;
    long x = 0;
    long y = 0;
    for (int i = 0; i < count; i++) {
      TrackPoint p = pending.get(i);
      time += p.time;
      x += p.x;
      y += p.y;
      altitude += p.elevationRaw;
      speed += p.speed;
      satellites += p.satellites;
      accuracy += p.accuracy;
      hdop += p.hdop;
      vdop += p.vdop;
      pressure += p.pressure;
      temperature += p.temperature;
    }
    TrackPoint pt = new TrackPoint();
    // Coordinate state comes from the best point after sorting.
    pt.coordState = pending.firstElement().coordState;
    pt.time = (int) (time / count);
    pt.x = (int) (x / count);
    pt.y = (int) (y / count);
    pt.elevationRaw = altitude / count;
    pt.speed = speed / count;
    pt.satellites = (byte) (satellites / count);
    pt.accuracy = (short) (accuracy / count);
    pt.hdop = (byte) (hdop / count);
    pt.vdop = (byte) (vdop / count);
    pt.pressure = pressure / count;
    pt.temperature = (byte) (temperature / count);
    points.add(pt);
  }

  private void pickExtremes() {
    // Find the most accurate point.
    TrackPoint ref = pending.get(0);
    for (int i = 1; i < pending.size(); i++) {
      TrackPoint p = pending.get(i);
      if (((p.hdop != 0) && (p.hdop < ref.hdop)) ||
          ((p.accuracy != 0) && (p.accuracy < ref.accuracy))) {
        ref = p;
      }
    }

    // Add the points matching the most accurate one.
    for (int i = 0; i < pending.size(); i++) {
      TrackPoint p = pending.get(i);
      // Kept only when a nonzero hdop or nonzero accuracy equals ref's, so ref itself is skipped
      // if both its values are zero.
      if (((p.hdop == 0) || (p.hdop != ref.hdop)) &&
          ((p.accuracy == 0) || (p.accuracy != ref.accuracy))) {
        // Skip it.
        continue;
      }
      points.add(p);
    }
  }

  private TrackPoint selectSplitPoint() {
    // Find the point farthest from the line between the first and
    // the last point.
    int splitIndex = points.size() - 1;

    // With two or fewer points the last one is the split.
    if (points.size() > 2) {
      TrackPoint p1 = points.firstElement();
      TrackPoint p2 = points.lastElement();
      double closest = 0;
      if (p1.x == p2.x) {
        // Vertical Line.
        for (int i = 1; i < points.size(); i++) {
          TrackPoint p = points.get(i);
          // Ties keep the later index because of <=.
          if (closest <= Math.abs(p.x - p1.x)) {
            closest = Math.abs(p.x - p1.x);
            splitIndex = i;
          }
        }
      } else {
        // Line Formula: y = k * x + b;
        double k = ((double) p2.y - p1.y) / ((double) p2.x - p1.x);
        double b = (p2.x * (double) p1.y - p1.x * (double) p2.y) / ((double) p2.x - p1.x);
        for (int i = 1; i < points.size(); i++) {
          TrackPoint p = points.get(i);
          // Vertical offset instead of perpendicular distance; for a fixed line both differ by a
          // constant factor, so the ranking is the same.
          double distance = Math.abs(p.x * k + b - p.y);
          if (closest <= distance) {
            closest = distance;
            splitIndex = i;
          }
        }
      }
    }

    if (splitIndex < points.size() - 1) {
      TrackPoint p1 = points.firstElement();
      TrackPoint p2 = points.lastElement();
      TrackPoint p3 = points.get(splitIndex);

      // If p3 lies within 0.002 of the point Line.solveFromPoints returns, the bend counts as too
      // small and the last point is used.
      double[] cord = Line.solveFromPoints(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
      double distance = DoubleGeoPoint.distanceBetween(new DoubleGeoPoint(cord[0], cord[1], p3.coordState),
          new DoubleGeoPoint(p3));
      if (distance < 0.002) {
        splitIndex = points.size() - 1;
      }
    }

    TrackPoint sp = points.get(splitIndex);
    // The split point ends up first in points, so the next line fit is measured from it.
    if (splitIndex == points.size() - 1) {
      points.clear();
      points.add(sp);
    } else {
      TrackPoint pl = points.lastElement();
      points.clear();
      points.add(sp);
      points.add(pl);
    }
    return sp;
  }

  public TrackPoint add(TrackPoint p, int type) {
    totalCount++;

    // Clearing on a type change keeps every cluster to one type.
    if ((pending.size() > 0) && (pendingType != type)) {
      pending.clear();
    }

    if (pending.size() == 0) {
      pendingType = type;
    }

    if (points.size() == 0) {
      segmentCount++;
      points.add(p);
      return p;
    }

    if (pending.size() == 0) {
      pending.add(p);
      return null;
    }

    // Gaps are measured from the cluster's first point, not its newest.
    TrackPoint last = pending.firstElement();

    if (((p.time - last.time) >= minGap) && !(GeoPoint.distanceBetween(p, last) * 1000 < 5)) {
      double speed = GeoPoint.distanceBetween(p, last) * 1000;
      TrackPoint np = null;
      // For a gap of 10 or more and a scaled distance of 10 or more, p is held back to seed the
      // next cluster, and the cluster is judged up to its own last point.
      if ((p.time - last.time) >= 10 && !(speed < 10)) {
        np = p;
        p = pending.lastElement();
        speed = GeoPoint.distanceBetween(p, last) * 1000;
      } else {
        pending.add(p);
      }
      // Rate is scaled distance over elapsed time, e.g. 12 over 10 gives 1.2, which keeps only the
      // most accurate points.
      if (p.time - last.time > 0) {
        double kph = speed / (p.time - last.time);
        if (kph < 1.0) {
          averageCluster();
        } else if (kph < 1.5) {
          pickExtremes();
        } else {
          flushPending();
        }
      } else {
        // Zero elapsed time arises when the held-back branch leaves a single pending point; all
        // points are then kept.
        flushPending();
      }
      pending.clear();

      if (np != null)
        pending.add(np);
      return selectSplitPoint();
    }
    pending.add(p);
    return null;
  }

  public void reset() {
    points.clear();
    pending.clear();
  }

  /**
   * Throws NoSuchElementException when points is empty, as before the first add or after reset.
   */
  public TrackPoint last() {
    return points.lastElement();
  }
}
