/*
 * Keeps a track as an ordered vector of points, and keeps each point's derived link data
 * consistent as points are inserted, moved, removed, reversed or simplified: the incoming and
 * outgoing bearing in tileX and tileY, the incoming and outgoing leg length in offsetX and
 * offsetY, a cumulative distance, and a fill-in speed. For drawing and hit testing it caches, per
 * zoom group, a list of kept point indices (groupIndex) built by TrackSimplifier with coarser
 * tolerances for coarser groups. Over each list it caches a pyramid of bounding rectangles
 * (nodeTree) whose leaves cover runs of 256 segments. Appending or removing the last point patches
 * both caches in place, most other edits drop them, and ensureIndex rebuilds them lazily before
 * hit tests. Range statistics read the stored link fields and distances directly, and toNode and
 * loadFromNode convert the track to and from a JsonItem using difference-coded and
 * run-length-coded binary columns.
 */
package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.editor.TimedEntry;
import app.geo.mark.MapOptions;
import app.geo.mark.MoveFilter;
import app.json.JsonItem;
import app.poi.SceneHost;
import app.track3.PointFilter;
import app.util.BitWriter;
import app.util.ByteReader;
import app.util.DateUtil;
import app.util.DoublePoint;
import app.util.GeoFormat;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.MathUtils;
import app.util.Node;
import app.util.TrackPoint;
import app.util.TrackSimplifier;
import app.util.Waypoint;
import geometry.Line;
import terrain.hillshade.HillshadeCache;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The Node methods here expose the points as children (getChild, getCount, getFirst, getEntry),
 * the description as the value, and the finest group's root rectangle as the bounds. Any mutator
 * that moves, adds or drops points must leave the link fields and distances of the affected
 * neighbours current, because lengthBetween, nextIndexAtDistance and the statistics read them
 * without recomputing.
 */
public class Track implements Node {
   /**
    * Written to the node as "level" only when it differs from the default of 1.
    */
   public int level;
   public long timestamp;
   public MapOptions style;
   public boolean selected;
   public boolean modified;
   /**
    * A value of -1 means the track has no colour of its own, and toNode writes "color" only for
    * other values; width below follows the same rule.
    */
   public int color;
   public int width;
   // Line type 0 to 3; RouteRenderer reads each type's colour and width from the DMLT*_T_<type> settings.
   public int type = 1;
   /**
    * Author entries, kept unique by id through addAuthor; getAuthors hands out this live vector.
    */
   public Vector<TimedEntry> authors;
   /**
    * The point just before the anchor, set by setAnchor and cleared by resetSelection; it is null
    * when the anchor is 0 or out of range.
    */
   public TrackPoint prevPoint;
   /**
    * Points in track order. Each element is either a plain TrackPoint or its Waypoint subclass,
    * and getEntry and materialize swap an element between the two in place. After linking, tileX
    * holds the bearing in from the previous point and tileY the bearing out to the next. offsetX
    * holds the leg length from the previous point, offsetY the leg length to the next, and
    * distance the running sum of offsetX.
    */
   public Vector<TrackPoint> points;
   DoublePoint parent;
   double startDistance;
   double segmentDistance;
   /**
    * Cursor index into points. insertPoint moves it onto the new point, removeAt and the
    * simplifiers clamp it to the last index, and reverse mirrors it.
    */
   public int currentIndex;
   /**
    * Index of the selected point, where Integer.MIN_VALUE means none. selectedPoint returns null
    * for any negative value, and updateNextGap treats every negative value as -1, so its scan
    * starts at index 0.
    */
   public int anchorIndex;
   /**
    * Set by updateNextGap to the first waypoint after the anchor, or to the last index when none
    * follows. It is -1 until then, which makes getNextPoint return null.
    */
   public int nextIndex;
   /**
    * Distance along the track from the point after the anchor to nextIndex, as computed by
    * updateNextGap. It is -1 until first computed and 0 after clearAll.
    */
   public double gapLength;
   /**
    * Top rectangle of the last group's tree, which covers every point. It is refreshed whenever a
    * tree is built or patched, and getBounds returns it for tracks of two or more points.
    */
   IntRect rootNode;
   /**
    * Per group, a pyramid of bounding rectangles indexed [group][level][node]. Level 0 holds one
    * leaf per run of up to 256 consecutive segments of groupIndex[group], each higher level holds
    * one rectangle per pair below, and the last level has a single root. It is derived from
    * groupIndex, so it must be dropped or rebuilt whenever that changes.
    */
   IntRect[][][] nodeTree;
   /**
    * Coordinate state that every point is converted to on entry; changing it through setMode
    * converts all stored points.
    */
   public byte pointMode;
   /**
    * Per zoom group, the ascending point indices that survive simplification at that group's
    * tolerance. The last group lists every index and lower groups keep fewer. Null means not built
    * yet.
    */
   int[][] groupIndex;
   public boolean enabled;
   /**
    * Free text exposed through getValue and setValue and stored under "desc"; the setters never
    * let it become null.
    */
   String description;
   /**
    * Identifier written as "id"; setId never stores 0.
    */
   long uid;
   String name;
   String group;
   /**
    * Bounds of the point times, where 0 is treated as unset whenever a bound is updated. An empty
    * or untimed track therefore reports a range of 0 to 0.
    */
   public int minTime;
   public int maxTime;
   /**
    * When false, ensureIndex, invalidateCache and buildIndex return at once and leave groupIndex
    * and nodeTree as they are.
    */
   public boolean cacheEnabled;
   /**
    * Added to a point's heading on insertion, but only for points whose pressure is nonzero.
    */
   int timeOffset;
   /**
    * Highest and lowest elevations found by updateElevationRange. The maximum never drops below 0
    * and the minimum skips zero elevations, so a track without elevation data reports 0 for both.
    */
   public int maxElevation;
   public int minElevation;
   /**
    * Serialized as "visibility" 0 only when false.
    */
   public boolean visible;
   /**
    * Creation order number taken from instanceCount, which counts every Track constructed,
    * including clones and sub-tracks.
    */
   public int serial;
   static int instanceCount;
   final boolean frozen = false;

   /**
    * Starts empty, with no anchor (Integer.MIN_VALUE), no next gap, unbuilt caches and a fresh id.
    * The point mode follows the scene host when there is one.
    */
   public Track() {
      this.serial = instanceCount++;
      this.visible = true;
      this.level = 1;
      this.timestamp = 0L;
      this.modified = false;
      this.style = null;
      this.selected = false;
      this.color = -1;
      this.width = -1;
      this.authors = new Vector<>();
      this.prevPoint = null;
      this.points = new Vector<TrackPoint>();
      this.parent = null;
      this.startDistance = 0.0;
      this.segmentDistance = 0.0;
      this.currentIndex = 0;
      this.anchorIndex = Integer.MIN_VALUE;
      this.nextIndex = -1;
      this.gapLength = -1.0;
      this.rootNode = null;
      this.nodeTree = null;
      this.pointMode = 1;
      this.groupIndex = null;
      this.enabled = true;
      this.description = "";
      this.uid = GeoFormat.nextId();
      this.name = "";
      this.group = "";
      this.minTime = 0;
      this.maxTime = 0;
      this.cacheEnabled = true;
      this.timeOffset = 0;
      this.maxElevation = 0;
      this.minElevation = 0;
      // Without a host the default mode of 1 set above stands.
      if (GameEngine.getNetworkManager() != null) {
         this.pointMode = GameEngine.getNetworkManager().getMode2();
      }

      this.groupIndex = null;
      this.nodeTree = null;
   }

   public void setStyle(MapOptions style) {
      this.style = style;
   }

   public void clearStyle() {
      this.style = null;
   }

   /**
    * Does nothing when the mode is unchanged, so no conversion, cache drop or repaint happens.
    */
   public void setMode(byte pointMode) {
      if (this.pointMode != pointMode) {
         this.applyMode(pointMode);
      }
   }

   /**
    * Converts every stored point in place, then records the new mode and drops groupIndex and
    * nodeTree, because their kept indices and rectangles were worked out in the old coordinates.
    * An empty track returns early and keeps its old mode.
    */
   void applyMode(byte pointMode) {
      if (this.points.size() == 0) {
         return;
      }

      GeoPoint first = this.points.firstElement();
      if (first != null) {
         first.convertTo(pointMode);
      }

      for(int i = 1; i < this.points.size(); ++i) {
         GeoPoint p = this.points.elementAt(i);
         if (p != null) {
            p.convertTo(pointMode);
         }
      }

      this.pointMode = pointMode;
      this.invalidateCache();
      GameEngine.requestRepaint();
   }

   /**
    * The first point has no incoming leg and the last has no outgoing one, so each borrows its
    * other bearing. The first point's incoming bearing copies its outgoing one, and the last
    * point's outgoing bearing copies its incoming one. A track of one point is left alone.
    */
   void fixEndpoints() {
      if (this.points.size() > 1) {
         TrackPoint p = this.points.firstElement();
         p.tileX = p.tileY;
         p = this.points.lastElement();
         p.tileY = p.tileX;
      }
   }

   /**
    * Links p to its neighbours, stores it, moves the cursor onto it and returns it. An index of
    * -1, or one at or past the end, appends; otherwise p goes in front of the point now at index.
    * The two cases then update distances and caches in different ways.
    */
   public TrackPoint insertPoint(int index, TrackPoint p) {
      GameEngine.getNetworkManager().toggleSelection(p);
      int tp = p.time;
      // The working elevation is reset to the raw value, discarding any earlier smoothing of this
      // point.
      p.elevation = p.elevationRaw;
      if (p.pressure != 0) {
         p.heading += this.timeOffset;
      }

      // Only positive times widen the range, and a bound of 0 is replaced by the first positive
      // time. Example: with minTime and maxTime both 0, a point at time 500 sets both to 500; a
      // later point at 400 then lowers minTime to 400.
      if (tp > 0) {
         if (this.minTime == 0 || tp < this.minTime) {
            this.minTime = tp;
         }

         if (this.maxTime == 0 || tp > this.maxTime) {
            this.maxTime = tp;
         }
      }

      if (index >= this.count()) {
         index = -1;
      }

      boolean append = false;
      if (this.points.size() > 0) {
         TrackPoint prevPoint = null;
         TrackPoint nextPoint = null;
         // On append the current last point becomes the predecessor and there is no successor. On
         // insert the point now at index becomes the successor, and the one before it, if any, the
         // predecessor.
         if (index == -1) {
            prevPoint = this.points.lastElement();
         } else {
            nextPoint = this.points.elementAt(index);
            if (index > 0) {
               prevPoint = this.points.elementAt(index - 1);
            }
         }

         if (prevPoint != null) {
            // Bearing from the previous point in degrees: atan2 of the x difference over the y
            // difference, measured from the y axis, in the range -180 to 180. Example: dx 10, dy 0
            // gives 90; dx 0, dy -10 gives 180. The same value becomes the predecessor's outgoing
            // bearing.
            p.tileX = (int)Math.toDegrees(Math.atan2(p.x - prevPoint.x, p.y - prevPoint.y));
            float d = (float)GeoPoint.distanceBetween(prevPoint, p);
            p.offsetX = d;
            prevPoint.tileY = p.tileX;
            prevPoint.offsetY = d;
            // A missing speed is derived from leg length and time difference and rounded. Example:
            // a leg of 0.5 over 60 time units gives 0.5 * 3600 / 60 + 0.5 = 30.5, stored as 30.
            // Points that already have a speed, or that lack a time, keep their value.
            if (p.speed == 0.0 && prevPoint.time != 0 && p.time != 0) {
               p.speed = (int)(d * 3600.0F / (p.time - prevPoint.time) + 0.5);
            }
         }

         // The successor's incoming leg and bearing now start at p instead of at the old
         // predecessor, and p's outgoing side mirrors them.
         if (nextPoint != null) {
            nextPoint.tileX = (int)Math.toDegrees(Math.atan2(nextPoint.x - p.x, nextPoint.y - p.y));
            float d = (float)GeoPoint.distanceBetween(nextPoint, p);
            nextPoint.offsetX = d;
            p.tileY = nextPoint.tileX;
            p.offsetY = d;
            if (nextPoint.speed == 0.0 && nextPoint.time != 0 && p.time != 0) {
               nextPoint.speed = (int)(d * 3600.0F / (nextPoint.time - p.time) + 0.5);
            }
         }

         if (index == -1) {
            this.points.addElement(p);
            this.currentIndex = this.points.size() - 1;
            append = true;
         } else {
            this.points.insertElementAt(p, index);
            this.currentIndex = index;
         }
      } else {
         p.offsetY = 0.0F;
         p.offsetX = 0.0F;
         p.tileY = 0;
         p.tileX = 0;
         p.distance = 0.0;
         p.speed = 0.0;
         this.points.addElement(p);
         this.currentIndex = this.points.size() - 1;
      }

      this.fixEndpoints();
      // Only an append while the engine is active keeps the cached index usable, because earlier
      // kept indices do not shift. The index is grown, the tree patched, and distances recomputed
      // from the new point only. Any other insertion shifts later indices, so both caches are
      // dropped and all distances recomputed.
      if (append && !GameEngine.inactive) {
         if (this.currentIndex > 0) {
            this.recomputeDistances(this.currentIndex);
         }

         this.growIndex();
         this.updateTree();
      } else {
         this.invalidateCache();
         this.recomputeDistances(0);
      }

      return p;
   }

   public int count() {
      return this.getCount();
   }

   @Override
   public Waypoint getEntry(int index) {
      if (this.points.size() > index) {
         TrackPoint p = this.points.elementAt(index);
         if (!p.isWaypoint()) {
            Waypoint waypoint = p.asWaypoint();
            this.points.setElementAt(waypoint, index);
            return waypoint;
         }

         return (Waypoint)p;
      }

      return null;
   }

   /**
    * The reverse of getEntry: a Waypoint at index is replaced by the plain point from
    * toTrackPoint, and that plain point is returned. An empty track gives null; the index itself
    * is not range-checked.
    */
   public TrackPoint materialize(int index) {
      if (this.points.size() > 0) {
         TrackPoint tp = this.points.elementAt(index);
         if (tp.isWaypoint()) {
            tp = ((Waypoint)tp).toTrackPoint();
            this.points.setElementAt(tp, index);
         }

         return tp;
      } else {
         return null;
      }
   }

   /**
    * Recomputes every derived value: links, distances, smoothed speeds and altitudes, and the
    * elevation and time ranges. It then drops both caches so they are rebuilt on next use. Call it
    * after any bulk change to points.
    */
   public void refresh() {
      this.rebuild(true, true, true, true);
      this.invalidateCache();
   }

   @Override
   public Track clone() {
      Track copy = new Track();
      copy.prevPoint = this.prevPoint;
      copy.parent = this.parent;
      copy.currentIndex = this.currentIndex;
      copy.startDistance = this.startDistance;
      copy.segmentDistance = this.segmentDistance;
      copy.points = new Vector<TrackPoint>(this.points.size());
      copy.modified = this.modified;
      copy.selected = this.selected;
      copy.anchorIndex = this.anchorIndex;

      for(int i = 0; i < this.points.size(); ++i) {
         copy.points.addElement((TrackPoint)this.points.elementAt(i).clone());
      }

      copy.refresh();
      return copy;
   }

   /**
    * Copies points startIndex to endIndex inclusive, where -1 means the first or last point and an
    * end past the last point is clamped. The cursor is shifted by startIndex and clamped into the
    * copy. Example: cursor 7 with range 5 to 6 becomes 2 and then 1.
    */
   public Track subTrack(int startIndex, int endIndex) {
      if (startIndex == -1) {
         startIndex = 0;
      }

      if (endIndex == -1 || endIndex > this.points.size() - 1) {
         endIndex = this.points.size() - 1;
      }

      Track copy = new Track();
      copy.prevPoint = this.prevPoint;
      copy.parent = this.parent;
      copy.currentIndex = this.currentIndex - startIndex;
      if (copy.currentIndex < 0) {
         copy.currentIndex = 0;
      }

      if (copy.currentIndex > endIndex - startIndex) {
         copy.currentIndex = endIndex - startIndex;
      }

      copy.startDistance = this.startDistance;
      copy.segmentDistance = this.segmentDistance;
      copy.points = new Vector<TrackPoint>(endIndex - startIndex + 1);
      copy.modified = this.modified;
      copy.selected = this.selected;
      copy.anchorIndex = this.anchorIndex;

      for(int i = startIndex; i <= endIndex; ++i) {
         copy.points.addElement((TrackPoint)this.points.elementAt(i).clone());
      }

      copy.refresh();
      return copy;
   }

   /**
    * Classifies the turn at index from the difference between its incoming and outgoing bearings.
    * Within 15 degrees either way gives 1; 15 to 60 gives 2; 60 to 135 gives 3; -15 to -60 gives
    * 8; -60 to -135 gives 7; sharper turns give 0. Example: a delta of -40 gives 8.
    */
   public int compassSector(int index) {
      short minHue = 15;
      short maxHue = 60;
      short minAngle = 135;
      TrackPoint p = this.points.elementAt(index);
      int d = GeoFormat.angleDelta(p.tileX, p.tileY);
      if (d < minHue && d > -minHue) {
         return 1;
      } else if (d >= minHue && d < maxHue) {
         return 2;
      } else if (d >= maxHue && d < minAngle) {
         return 3;
      } else if (d <= -minHue && d > -maxHue) {
         return 8;
      } else {
         return d <= -maxHue && d > -minAngle ? 7 : 0;
      }
   }

   /**
    * Returns the live vector, not a copy, so changes made through it bypass the link and cache
    * upkeep that the mutators do.
    */
   public Vector getPoints() {
      return this.points;
   }

   /**
    * Cached kept indices for one group, or null when the index is not built or level is beyond it.
    * Unlike the hit tests, it does not build the index first.
    */
   public int[] indexGroup(int level) {
      int[][] groupIndex = this.groupIndex;
      return groupIndex != null && level < groupIndex.length ? groupIndex[level] : null;
   }

   /**
    * Overwrites both elevations of every point with the hillshade sample at that point, then
    * re-smooths and updates the elevation range and slopes.
    */
   public void updateElevations() {
      for(TrackPoint p : this.points) {
         p.elevationRaw = p.elevation = HillshadeCache.sampleAt(p);
      }

      this.recalculate();
   }

   /**
    * Samples only points with no time or no raw elevation, so recorded elevations on timed points
    * are kept.
    */
   public void updateElevationsAndRecalc() {
      for(TrackPoint p : this.points) {
         if (p.time == 0 || p.elevationRaw == 0) {
            p.elevationRaw = p.elevation = HillshadeCache.sampleAt(p);
         }
      }

      this.recalculate();
   }

   /**
    * An id of 0 is replaced by a fresh one.
    */
   public void setId(long id) {
      this.uid = id == 0L ? GeoFormat.nextId() : id;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public void setName(String name) {
      this.name = name == null ? "" : name;
   }

   public String getGroup() {
      return this.group;
   }

   public void setGroup(String group) {
      this.group = group == null ? "" : group;
   }

   @Override
   public String getValue() {
      return this.description;
   }

   @Override
   public void setValue(String value) {
      this.description = value == null ? "" : value;
   }

   /**
    * Simplifies only the points from startIndex to endIndex, where an end of -1 or past the last
    * point means the last point. When the range is the whole track (start 0 or -1, end -1 or the
    * last index), it hands off to simplify instead. Otherwise the range is cut out, simplified on
    * its own and put back at the same place, so points outside it are untouched.
    */
   public void moveRange(int tolerance, int startIndex, int endIndex) {
      if (startIndex != 0 && startIndex != -1 || endIndex != -1 && endIndex < this.points.size() - 1) {
         if (endIndex >= this.points.size() || endIndex == -1) {
            endIndex = this.points.size() - 1;
         }

         // A range of fewer than three points has no interior point to drop.
         if (endIndex - startIndex < 2) {
            return;
         }

         Vector<TrackPoint> v = new Vector<TrackPoint>();

         // Each removal at startIndex pulls the next point down, so repeating it endIndex -
         // startIndex + 1 times collects the whole range in order.
         for(int i = startIndex; i <= endIndex; ++i) {
            v.add(this.points.get(startIndex));
            this.points.remove(startIndex);
         }

         TrackSimplifier simplifier = new TrackSimplifier();
         // The tolerance is divided by the distance covered by 1000 coordinate units along x at
         // the first point. Example: if that span measures 0.8 and the tolerance is 4, the
         // simplifier receives 5.
         GeoPoint t0 = this.getChild(0).clone();
         GeoPoint t1 = t0.clone();
         t1.x += 1000;
         simplifier.simplify(v, tolerance / GeoPoint.distanceBetween(t0, t1));

         for(int i = 0; i < v.size(); ++i) {
            this.points.insertElementAt(v.get(i), startIndex + i);
         }

         // A cursor that sat on the old end of the range moves to the new end, so it stays on the
         // same point.
         if (this.currentIndex == endIndex) {
            this.currentIndex = startIndex + v.size() - 1;
         }

         this.refresh();
         if (this.currentIndex >= this.count()) {
            this.currentIndex = this.count() - 1;
         }
      } else {
         this.simplify(tolerance, false);
      }

   }

   /**
    * Simplifies the whole track with the tolerance scaled as in moveRange, optionally weighting by
    * time. It then refreshes and clamps the cursor to the new last point. Tracks of fewer than two
    * points are left alone.
    */
   public void simplify(double tolerance, boolean timeWeighting) {
      if (this.points.size() >= 2) {
         TrackSimplifier simplifier = new TrackSimplifier();
         if (timeWeighting) {
            simplifier.setTimeWeighted(true);
         }

         GeoPoint t0 = this.getChild(0).clone();
         GeoPoint t1 = t0.clone();
         t1.x += 1000;
         double distance = GeoPoint.distanceBetween(t0, t1);
         simplifier.simplify(this.points, tolerance / distance);
         this.refresh();
         if (this.currentIndex >= this.count()) {
            this.currentIndex = this.count() - 1;
         }

      }
   }

   /**
    * Keeps only the points at the indices the time-weighted simplifier selects, re-added as the
    * same objects in the returned order. The tolerance is passed as is, without the coordinate
    * scaling that simplify applies.
    */
   public void retainKeyPoints(int tolerance) {
      if (this.points.size() >= 2) {
         TrackSimplifier simplifier = new TrackSimplifier();
         simplifier.setTimeWeighted(true);
         Vector<Integer> indices = simplifier.selectKeyIndices(this.points, tolerance);
         Vector<TrackPoint> result = new Vector<TrackPoint>(indices.size());
         for(Integer idx : indices) {
            result.add(this.points.get(idx));
         }
         this.points.clear();
         this.points.addAll(result);
         this.refresh();
      }
   }

   public void simplifyBy(int tolerance) {
      this.simplify(tolerance, false);
   }

   /**
    * Passes the point count as the end index, which lengthBetween clamps to the last point, so the
    * result is the last point's cumulative distance.
    */
   public double totalLength() {
      return this.lengthBetween(0, this.getCount());
   }

   /**
    * Length along the track between two points, read from cumulative distances rather than summed
    * leg by leg. A start at the last point or beyond becomes 0, and an end beyond the last becomes
    * the last. Example: distances 0, 1.2, 3.0, 4.5 give lengthBetween(1, 3) = 4.5 - 1.2 = 3.3.
    * Fewer than two points give 0.
    */
   public double lengthBetween(int startIndex, int endIndex) {
      if (this.points.size() < 2) {
         return 0.0;
      } else {
         if (startIndex < 0 || startIndex >= this.points.size() - 1) {
            startIndex = 0;
         }

         if (endIndex < 0 || endIndex >= this.points.size() - 1) {
            endIndex = this.points.size() - 1;
         }

         return startIndex == 0 ? this.getChild(endIndex).distance : this.getChild(endIndex).distance - this.getChild(startIndex).distance;
      }
   }

   /**
    * Moves the cursor back to the nearest earlier waypoint; if there is none, the cursor stays
    * where it is.
    */
   public void seekBackward() {
      for(int i = this.currentIndex - 1; i >= 0; --i) {
         if (this.points.elementAt(i).isWaypoint()) {
            this.currentIndex = i;
            break;
         }
      }

   }

   /**
    * Same search as seekBackward, written as a while loop.
    */
   public void seekBackwardSelectable() {
      int i = this.currentIndex - 1;

      while(i >= 0) {
         if (!this.points.elementAt(i).isWaypoint()) {
            --i;
         } else {
            this.currentIndex = i;
            break;
         }
      }

   }

   /**
    * Puts the anchor on the last point and clears prevPoint; an empty track gets anchor -1.
    */
   public void resetSelection() {
      this.prevPoint = null;
      this.anchorIndex = this.getCount() - 1;
   }

   public void resetIndex() {
      if (this.points.size() != 0) {
         this.currentIndex = 0;
      }
   }

   /**
    * prevPoint becomes the point before i, or null when i is 0 or out of range, because getChild
    * returns null there.
    */
   public void setAnchor(int i) {
      this.anchorIndex = i;
      this.prevPoint = this.getChild(i - 1);
   }

   /**
    * Finds the next waypoint after the anchor and the distance to it. The scan starts after
    * max(anchor, -1), skips index 0, and falls back to the last point when no waypoint follows.
    * gapLength is measured from the point after the anchor. Example: with no anchor, a waypoint at
    * index 4 with distance 2.5 and point 0 at distance 0 give nextIndex 4 and gapLength 2.5.
    */
   public void updateNextGap() {
      this.ensureIndex(false);
      this.nextIndex = -1;
      int count = this.points.size();
      int i = Math.max(this.anchorIndex, -1);

      while(++i < count) {
         if (this.points.elementAt(i).isWaypoint() && i != 0) {
            this.nextIndex = i;
            break;
         }
      }

      if (this.nextIndex == -1) {
         this.nextIndex = count - 1;
      }

      this.gapLength = this.getChild(this.nextIndex).distance - this.getChild(Math.max(this.anchorIndex, -1) + 1).distance;
   }

   public void moveNext() {
      if (this.currentIndex < this.points.size() - 1) {
         ++this.currentIndex;
      }

   }

   public void moveBack() {
      if (this.currentIndex > 0) {
         --this.currentIndex;
      }

   }

   /**
    * On an empty track the cursor stays 0 and never equals -1, so this is false.
    */
   public boolean isAtEnd() {
      return this.currentIndex == this.points.size() - 1;
   }

   /**
    * Rebuilds the cumulative distance as a running sum of offsetX from index onward, seeded with
    * the previous point's distance so earlier points are untouched. An index of 0 or out of range
    * restarts from 0. Example: offsets 0, 1.5, 2.0 give distances 0, 1.5, 3.5. The offsets must
    * already be current.
    */
   void recomputeDistances(int index) {
      if (this.points.size() > 0) {
         if (index <= 0 || index >= this.points.size()) {
            index = 0;
         }

         double d = 0.0;
         if (index > 0) {
            d = this.points.get(index - 1).distance;
         }

         for(int i = index; i < this.points.size(); ++i) {
            TrackPoint tp = this.points.get(i);
            d += (double)tp.offsetX;
            tp.distance = d;
         }
      }

   }

   /**
    * Rescans all point times, treating a bound of 0 as unset so that the next time seen replaces
    * it. Example: times 0, 50, 30 end with minTime 30 and maxTime 50.
    */
   void updateTimeRange() {
      this.minTime = 0;
      this.maxTime = 0;

      for(int i = 0; i < this.count(); ++i) {
         TrackPoint tp = this.getChild(i);
         if (this.minTime == 0 || this.minTime > tp.time) {
            this.minTime = tp.time;
         }

         if (this.maxTime == 0 || this.maxTime < tp.time) {
            this.maxTime = tp.time;
         }
      }

   }

   /**
    * Runs all four passes in dependency order, whatever the flags say. Links come first, because
    * distances sum offsetX and recalculate reads offsetX for slopes; then distances, smoothing and
    * elevation range; the time range comes last.
    */
   void rebuild(boolean bearings, boolean distances, boolean averages, boolean timeRange) {
      this.recomputeHeadings();
      this.recomputeDistances(0);
      this.recalculate();
      this.updateTimeRange();
   }

   /**
    * Relinks every consecutive pair from scratch, as insertPoint does for one point, then zeroes
    * the last point's outgoing leg. A single point gets all its link fields zeroed.
    */
   void recomputeHeadings() {
      if (this.points.size() == 0) {
         return;
      }

      TrackPoint prev = this.points.get(0);
      if (this.points.size() > 1) {
         for(int i = 1; i < this.points.size(); ++i) {
            TrackPoint tp = this.points.elementAt(i);
            if (tp != null) {
               tp.tileX = (int)Math.toDegrees(Math.atan2(tp.x - prev.x, tp.y - prev.y));
               float d = (float)GeoPoint.distanceBetween(prev, tp);
               tp.offsetX = d;
               prev.tileY = tp.tileX;
               prev.offsetY = d;
               if (tp.speed == 0.0 && prev.time != 0 && tp.time != 0) {
                  tp.speed = (int)(d * 3600.0F / (tp.time - prev.time) + 0.5);
               }
            }

            prev = tp;
         }

         prev.offsetY = 0.0F;
      } else {
         prev.tileY = 0;
         prev.tileX = 0;
         prev.offsetY = 0.0F;
         prev.offsetX = 0.0F;
      }

      this.fixEndpoints();
   }

   /**
    * Smooths speeds over a window of 5 points, and altitudes as well when most points carry
    * pressure. It then refreshes the elevation range and slopes.
    */
   public void recalculate() {
      new TrackSimplifier().smoothSpeeds(this.points, 5);
      if (this.hasPressure()) {
         new TrackSimplifier().smoothAltitudes(this.points, 5);
      }

      this.updateElevationRange();
   }

   /**
    * Besides the range, stores in each interior point's distanceTotal the slope angle in radians
    * across its two neighbours. That is atan2 of the elevation change from the point before to the
    * point after, over the sum of the two legs times 1000. Example: elevations 100 and 110 around
    * a point whose legs are 0.1 each give atan2(10, 200), about 0.05. The first and last points
    * get no new slope.
    */
   public void updateElevationRange() {
      this.maxElevation = 0;
      this.minElevation = 0;
      TrackPoint t0 = null;
      TrackPoint t1 = null;

      for(int i = 0; i < this.points.size(); ++i) {
         TrackPoint t = this.points.get(i);
         if (t != null && t0 != null && t1 != null) {
            t0.distanceTotal = Math.atan2(t.elevation - t1.elevation, (t.offsetX + t0.offsetX) * 1000.0);
         }

         if (t != null) {
            if (t.elevation > this.maxElevation) {
               this.maxElevation = t.elevation;
            }

            if (t.elevation != 0 && (this.minElevation == 0 || t.elevation < this.minElevation)) {
               this.minElevation = t.elevation;
            }
         }

         t1 = t0;
         t0 = t;
      }

   }

   /**
    * Splits long legs rather than dropping points. Before each interior point whose incoming leg
    * exceeds minDistance, it inserts a point interpolated from the previous point at fraction 1 /
    * ceil(leg / minDistance). The loop then meets the same point again with a shorter leg, so one
    * leg is cut repeatedly. Example: a leg of 2.5 with minDistance 1 first gets a point at
    * fraction 1/3. The last point's leg is never split.
    */
   public void simplifyThreshold(float minDistance) {
      for(int i = 1; i < this.points.size() - 1; ++i) {
         TrackPoint tp = this.points.get(i);
         float d = tp.offsetX;
         if (d > minDistance) {
            this.insertPoint(i, TrackPoint.interpolate(this.points.get(i - 1), tp, 1.0F / (int)Math.ceil(d / minDistance)));
         }
      }

      this.groupIndex = null;
      this.nodeTree = null;
   }

   /**
    * Compares the host's squared distance between p and the first point against limit, so limit is
    * a squared distance; isNearLast does the same for the last point.
    */
   public boolean isNearFirst(GeoPoint p, long limit) {
      IntPoint fp = this.getFirst();
      return GameEngine.getNetworkManager().sqDist(p.x, p.y, fp.x, fp.y) < limit;
   }

   public boolean isNearLast(GeoPoint p, long limit) {
      IntPoint lp = this.lastPoint();
      return GameEngine.getNetworkManager().sqDist(p.x, p.y, lp.x, lp.y) < limit;
   }

   /**
    * Exact match: both coordinates and the coordinate state must be equal, so the same place in a
    * different state does not match.
    */
   public boolean isFirstPoint(GeoPoint p) {
      TrackPoint fp = this.getFirst();
      return fp.x == p.x && fp.y == p.y && p.coordState == fp.coordState;
   }

   public boolean isAtLast(GeoPoint p) {
      TrackPoint lp = this.lastPoint();
      return lp.x == p.x && lp.y == p.y && p.coordState == lp.coordState;
   }

   /**
    * An entry whose id is already present is ignored, so the first entry added for an id is the
    * one kept.
    */
   public void addAuthor(TimedEntry tc) {
      for(int i = 0; i < this.authors.size(); ++i) {
         if (this.authors.get(i).id == tc.id) {
            return;
         }
      }

      this.authors.add(tc);
   }

   public boolean hasAuthor(int id) {
      for(TimedEntry entry : this.authors) {
         if (entry.id == id) {
            return true;
         }
      }

      return false;
   }

   public Vector<TimedEntry> getAuthors() {
      return this.authors;
   }

   /**
    * Walks forward from the point after index, adding leg lengths, and returns the point nearest
    * to limit along the track. When the sum first exceeds limit, that point is returned if it
    * overshoots by less than half its leg, otherwise the point before it. Example: legs of 1.0
    * from index 0 and limit 2.3 reach 3.0 at index 3; the overshoot 0.7 is not below 0.5, so 2 is
    * returned. Returns -1 when the track ends before limit.
    */
   public int nextIndexAtDistance(int index, double limit) {
      if (index < 0) {
         index = 0;
      }

      Vector<TrackPoint> points = this.points;
      if (points != null && points.size() > 0) {
         double distance = 0.0;

         while(true) {
            ++index;
            if (index >= this.points.size()) {
               return -1;
            }

            TrackPoint tp = this.points.elementAt(index);
            if (tp != null) {
               float offset = tp.offsetX;
               distance += (double)offset;
               if (distance > limit) {
                  if (distance - limit < offset / 2.0F) {
                     return index;
                  }

                  return index - 1;
               }
            }
         }
      } else {
         return -1;
      }
   }

   public TrackPoint currentPoint() {
      return this.points.elementAt(this.currentIndex);
   }

   public void removePoint(int index) {
      this.removeAt(index, false);
   }

   /**
    * Removes the point at index, relinking its neighbours before the removal. Removing the first
    * point zeroes the new first point's incoming leg, removing the last zeroes the new last
    * point's outgoing leg, and removing a middle point joins its neighbours directly. With
    * relocated set, a cursor on the removed point steps back one. Out-of-range indices are
    * ignored.
    */
   public void removeAt(int index, boolean relocated) {
      if (index < this.points.size() && index >= 0) {
         int s = this.points.size();
         if (index == 0) {
            if (s > 1) {
               this.points.elementAt(1).offsetX = 0.0F;
            }
         } else if (index == s - 1) {
            this.points.elementAt(index - 1).offsetY = 0.0F;
         } else {
            TrackPoint prevPoint = this.points.elementAt(index - 1);
            TrackPoint nextPoint = this.points.elementAt(index + 1);
            // The successor's incoming bearing and leg now run from the predecessor, and the
            // predecessor's outgoing side mirrors them.
            nextPoint.tileX = (int)Math.toDegrees(Math.atan2(nextPoint.x - prevPoint.x, nextPoint.y - prevPoint.y));
            nextPoint.offsetX = (float)GeoPoint.distanceBetween(prevPoint, nextPoint);
            prevPoint.tileY = nextPoint.tileX;
            prevPoint.offsetY = nextPoint.offsetX;
         }

         this.points.removeElementAt(index);
         if (this.currentIndex == index && this.currentIndex > 0 && relocated) {
            if (this.points.size() > 0) {
               --this.currentIndex;
            } else {
               this.currentIndex = 0;
            }
         }

         // Removing the last point leaves every other index unchanged, so the kept lists and the
         // tree are trimmed in place. Any other removal shifts indices, so the caches are dropped.
         if (index >= this.points.size()) {
            this.shrinkIndex();
            this.updateTreeAfterRemove();
         } else {
            this.invalidateCache();
         }

         this.fixEndpoints();
         // Distances are recomputed from the point before the gap; points before it keep their
         // distances because only later legs changed.
         if (index > 0) {
            this.recomputeDistances(index - 1);
         } else {
            this.recomputeDistances(0);
         }

         if (this.currentIndex >= this.points.size()) {
            this.currentIndex = this.points.size() - 1;
         }

      }
   }

   /**
    * Adds a point with no time, elevation or speed; non-empty pointData makes it a waypoint.
    */
   public void addPoint(int index, String pointData, GeoPoint p) {
      this.addNamedPoint(index, pointData, 0, 0, 0, p);
   }

   /**
    * Builds a Waypoint with navigation data parsed from pointData when that is non-empty, and a
    * plain TrackPoint otherwise, in p's coordinate state. It then inserts the point through
    * insertPoint so that links and caches are updated.
    */
   public TrackPoint addNamedPoint(int index, String pointData, int time, int elevation, int speed, GeoPoint p) {
      TrackPoint tp;
      if (pointData != null && !"".equals(pointData)) {
         Waypoint wp = new Waypoint(p.x, p.y, p.coordState);
         tp = wp;
         wp.parseNavData(pointData);
      } else {
         tp = new TrackPoint(p.x, p.y, p.coordState);
      }

      tp.elevationRaw = elevation;
      tp.elevation = elevation;
      tp.time = time;
      tp.speed = speed;
      return this.insertPoint(index, tp);
   }

   /**
    * Inserts p by time into a time-ordered track. It returns the index p now has, or the index of
    * the neighbour it was judged redundant against, for use as the next call's startingIndex. The
    * filter decides whether p adds enough to keep: isSignificantMove for a new end point and
    * isSignificantPath for a point between two others. Points are expected in ascending time
    * order, with minTime and maxTime current.
    */
   public int insertSorted(int startingIndex, TrackPoint p, MoveFilter filter) {
      int s = this.points.size();
      int time = p.time;
      if (s == 0) {
         this.addPointAtEnd(p);
         return 0;
      } else if (time > this.maxTime) {
         if (filter.isSignificantMove(this.points.lastElement(), p)) {
            this.addPointAtEnd(p);
         }

         return s;
      } else if (time < this.minTime) {
         if (filter.isSignificantMove(p, this.getFirst())) {
            this.insertPoint(0, p);
         }

         return 0;
      } else {
         TrackPoint first = this.points.get(startingIndex);
         int firstPos = startingIndex;
         int lastPos = s - 1;
         // Fast path for streamed points: when p falls between startingIndex and the next point,
         // no search is needed. An equal time returns the existing index without inserting.
         if (time > first.time && startingIndex + 1 < s) {
            TrackPoint second = this.points.get(startingIndex + 1);
            if (time < second.time) {
               if (filter.isSignificantPath(first, p, second)) {
                  this.insertPoint(startingIndex + 1, p);
                  return startingIndex + 1;
               }

               return startingIndex;
            }

            if (time == second.time) {
               return startingIndex + 1;
            }
         }

         // Binary search narrows firstPos and lastPos around time until they are adjacent.
         // Example: times 10, 20, 30, 40, 50 and time 35 from startingIndex 0 narrow to firstPos 2
         // and lastPos 3, and p goes in at 3.
         while(lastPos - firstPos > 1) {
            int middlePos = (firstPos + lastPos) / 2;
            int timeMiddle = this.points.get(middlePos).time;
            if (time > timeMiddle) {
               firstPos = middlePos;
            } else if (time == timeMiddle) {
               return middlePos;
            } else {
               lastPos = middlePos;
            }
         }

         TrackPoint lower = this.points.get(firstPos);
         TrackPoint upper = this.points.get(lastPos);
         // A time equal to either bound, or a point the filter finds insignificant, returns
         // firstPos without inserting.
         if (time > lower.time && time < upper.time && filter.isSignificantPath(lower, p, upper)) {
            this.insertPoint(lastPos, p);
            return lastPos;
         } else {
            return firstPos;
         }
      }
   }

   /**
    * Adds a timed point after the last point with an earlier time, first converting p itself to
    * the track's coordinate state. The point is dropped when it lies within 5 units (sum of x and
    * y differences) of that earlier point, or when the backward scan meets a point with the same
    * nonzero time first. A point earlier than all others goes to index 0, and into an empty track
    * it is appended. Example: times 10, 20, 30 and time 25 stop the scan at 20 and insert at index
    * 2.
    */
   public void push(int time, int elevation, GeoPoint p) {
      p.convertTo(this.pointMode);
      int sortedIndex;
      if (this.count() == 0) {
         sortedIndex = -1;
      } else {
         for(int i = this.count() - 1; i >= 0; --i) {
            TrackPoint t = this.getChild(i);
            if (t.time < time) {
               if (Math.abs(t.x - p.x) + Math.abs(t.y - p.y) > 5) {
                  this.addNamedPoint(i + 1, (String)null, time, elevation, 0, p);
               }

               return;
            }

            if (time != 0 && t.time == time) {
               return;
            }
         }

         sortedIndex = 0;
      }

      this.addNamedPoint(sortedIndex, (String)null, time, elevation, 0, p);
   }

   public void addPointAtEnd(TrackPoint tp) {
      this.insertPoint(-1, tp);
   }

   /**
    * Null-safe, so it still reports 0 after release.
    */
   @Override
   public int getCount() {
      Vector<TrackPoint> points = this.points;
      return points == null ? 0 : points.size();
   }

   /**
    * Inclusive on both ends.
    */
   public boolean inTimeRange(int t) {
      return t >= this.minTime && t <= this.maxTime;
   }

   @Override
   public IntRect getBounds() {
      if (this.points.size() == 1) {
         IntPoint tp = this.points.firstElement();
         return new IntRect(tp.x, tp.y, 0, 0);
      } else {
         this.ensureIndex(false);
         return this.rootNode;
      }
   }

   /**
    * Sums time gaps, not distances, between consecutive timed points in the range, skipping points
    * with time 0 and any gap of 3600 or more. Example: times 100, 160, 5000, 5030 give 60 + 30 =
    * 90. A negative start clamps to 0, and a negative or too large end to the last point.
    */
   public int sumDistance(int startIndex, int endIndex) {
      int s = 0;
      if (startIndex < 0) {
         startIndex = 0;
      }

      if (endIndex < 0 || endIndex > this.points.size() - 1) {
         endIndex = this.points.size() - 1;
      }

      TrackPoint tp0 = null;

      for(int i = startIndex; i <= endIndex; ++i) {
         TrackPoint tp = this.points.elementAt(i);
         if (tp != null && tp.time != 0) {
            if (tp0 != null) {
               int delta = Math.abs(tp.time - tp0.time);
               if (delta < 3600) {
                  s += delta;
               }
            }

            tp0 = tp;
         }
      }

      return s;
   }

   /**
    * Returns [start time, end time, 0, highest speed truncated to int] for the range. A negative
    * start clamps to 0 and an end past the last point to the last. An end below the start,
    * including -1, gives four zeros.
    */
   public int[] timeAndSpeedRange(int startIndex, int endIndex) {
      int maxSpeed = 0;
      if (startIndex < 0) {
         startIndex = 0;
      }

      if (endIndex > this.points.size() - 1) {
         endIndex = this.points.size() - 1;
      }

      if (endIndex < startIndex) {
         return new int[4];
      } else {
         int[] timer = new int[4];
         TrackPoint tp = this.points.elementAt(startIndex);
         TrackPoint tp2 = this.points.elementAt(endIndex);
         timer[0] = tp.time;
         timer[1] = tp2.time;

         for(int i = startIndex; i <= endIndex; ++i) {
            tp = this.points.elementAt(i);
            if (tp != null && tp.speed > (double)maxSpeed) {
               maxSpeed = (int)tp.speed;
            }
         }

         timer[3] = maxSpeed;
         return timer;
      }
   }

   /**
    * Elevation summary of the range in an 8-slot array: [0] total climb, [1] total descent, [2]
    * highest, [3] first and [4] last positive elevation, [5] their integer mean; slots 6 and 7
    * stay 0. The first point of the range only seeds the comparison and is not counted in slots 2
    * to 5. Example: 100, 0, 110, 105 give climb 10, descent 5, highest 110, first 110, last 105
    * and mean 107.
    */
   public int[] elevationStats(int startIndex, int endIndex) {
      if (startIndex < 0) {
         startIndex = 0;
      }

      if (this.points == null) {
         return new int[8];
      } else {
         if (endIndex < 0 || endIndex > this.points.size() - 1) {
            endIndex = this.points.size() - 1;
         }

         if (endIndex < startIndex) {
            return new int[8];
         } else {
            int[] timer = new int[8];
            TrackPoint tp0 = null;
            long sum = 0L;
            long ncount = 0L;

            for(int i = startIndex; i <= endIndex; ++i) {
               TrackPoint tp = this.points.elementAt(i);
               if (tp0 == null) {
                  tp0 = tp;
               } else {
                  // A zero elevation counts as missing. No delta is taken and the comparison point
                  // stays at the last nonzero elevation, so a gap does not register as a drop to
                  // 0.
                  if (tp != null && tp0.elevation != 0 && tp.elevation != 0) {
                     double delta = (double)(tp.elevation - tp0.elevation);
                     if (delta > 0.0) {
                        timer[0] = (int)((double)timer[0] + delta);
                     } else {
                        timer[1] = (int)((double)timer[1] - delta);
                     }
                  }

                  if (tp != null && tp.elevation != 0) {
                     tp0 = tp;
                  }

                  if (tp.elevation > 0 && tp.elevation > timer[2]) {
                     timer[2] = tp.elevation;
                  }

                  if (tp.elevation > 0 && timer[3] == 0) {
                     timer[3] = tp.elevation;
                  }

                  if (tp.elevation > 0) {
                     timer[4] = tp.elevation;
                     sum += (long)tp.elevation;
                     ++ncount;
                  }
               }
            }

            if (ncount != 0L) {
               timer[5] = (int)(sum / ncount);
            }

            return timer;
         }
      }
   }

   /**
    * Same summary as elevationStats, but over the heading field and in a 6-slot array.
    */
   public int[] auxStats(int startIndex, int endIndex) {
      if (startIndex < 0) {
         startIndex = 0;
      }

      if (this.points == null) {
         return new int[6];
      } else {
         if (endIndex > this.points.size() - 1) {
            endIndex = this.points.size() - 1;
         }

         if (endIndex < startIndex) {
            return new int[6];
         } else {
            int[] timer = new int[6];
            TrackPoint tp0 = null;
            long sum = 0L;
            long ncount = 0L;

            for(int i = startIndex; i <= endIndex; ++i) {
               TrackPoint tp = this.points.elementAt(i);
               if (tp0 == null) {
                  tp0 = tp;
               } else {
                  if (tp != null && tp0.heading != 0 && tp.heading != 0) {
                     double delta = (double)(tp.heading - tp0.heading);
                     if (delta > 0.0) {
                        timer[0] = (int)((double)timer[0] + delta);
                     } else {
                        timer[1] = (int)((double)timer[1] - delta);
                     }
                  }

                  if (tp != null && tp.heading != 0) {
                     tp0 = tp;
                  }

                  if (tp.heading > 0 && tp.heading > timer[2]) {
                     timer[2] = tp.heading;
                  }

                  if (tp.heading > 0 && timer[3] == 0) {
                     timer[3] = tp.heading;
                  }

                  if (tp.heading > 0) {
                     timer[4] = tp.heading;
                     sum += (long)tp.heading;
                     ++ncount;
                  }
               }
            }

            if (ncount != 0L) {
               timer[5] = (int)(sum / ncount);
            }

            return timer;
         }
      }
   }

   /**
    * Uses the heading-based summary when the TDUPF setting is 1 (its default) and most points
    * carry pressure, and the elevation summary otherwise.
    */
   public int[] stats(int startIndex, int endIndex) {
      if (endIndex > this.points.size() - 1) {
         endIndex = this.points.size() - 1;
      }

      return GameEngine.getIntSetting("TDUPF", 1) == 1 && this.hasPressure() ? this.auxStats(startIndex, endIndex) : this.elevationStats(startIndex, endIndex);
   }

   public TrackPoint lastPoint() {
      return this.points.size() > 0 ? this.points.lastElement() : null;
   }

   /**
    * True as soon as any point has a nonzero time; hasElevation applies the same test to
    * elevation.
    */
   public boolean hasTime() {
      for(int i = 0; i < this.getCount(); ++i) {
         if (this.getChild(i).time != 0) {
            return true;
         }
      }

      return false;
   }

   public boolean hasElevation() {
      for(int i = 0; i < this.getCount(); ++i) {
         if (this.getChild(i).elevation != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * True only when more than half the points have a temperature other than 100, the value toNode
    * also treats as absent. Example: 10 points with 5 set give false and with 6 set give true; an
    * empty track gives false.
    */
   public boolean hasTemperature() {
      int c = 0;

      for(int i = this.points.size() - 1; i >= 0; --i) {
         if (this.points.elementAt(i).temperature != 100) {
            ++c;
         }
      }

      return this.points.size() >= c * 2 ? false : true;
   }

   /**
    * Same majority test as hasTemperature, counting nonzero pressure.
    */
   public boolean hasPressure() {
      int c = 0;

      for(int i = this.points.size() - 1; i >= 0; --i) {
         if (this.points.elementAt(i).pressure != 0) {
            ++c;
         }
      }

      return this.points.size() >= c * 2 ? false : true;
   }

   /**
    * Reads flat triples from v starting at i: time and elevation as text, then the coordinate data
    * as a String or as UTF-8 bytes. Each triple becomes a point in pointMode, and the batch is
    * appended through appendPoints. The number of entries after i is expected to be a multiple of
    * 3.
    */
   public void loadPoints(Vector v, int i, byte pointMode) {
      int s = v.size();
      Vector<TrackPoint> w = new Vector<TrackPoint>((s - i) / 3);

      while(i < s) {
         int time = Integer.parseInt(v.elementAt(i).toString());
         int elevation = Integer.parseInt(v.elementAt(i + 1).toString());
         Object o = v.elementAt(i + 2);

         try {
            if (byte[].class.isInstance(o)) {
               o = new String((byte[])o, "UTF-8");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         w.add(TrackPoint.create(time, elevation, pointMode, (String)o));
         i += 3;
      }

      this.appendPoints(w, 0);
   }

   /**
    * Bulk append: points are converted and added without per-point linking, and a single refresh
    * then relinks everything and drops the caches. Null entries are skipped.
    */
   public void appendPoints(Vector<TrackPoint> v, int i) {
      int s = v.size();

      while(i < s) {
         TrackPoint p = v.elementAt(i);
         if (p != null) {
            p.convertTo(this.pointMode);
            this.points.add(p);
         }

         ++i;
      }

      this.refresh();
   }

   /**
    * Appends the other track's points from its second point on, adding the same point objects
    * rather than copies, then relinks. The other track keeps holding those same objects.
    */
   public void appendTrack(Track other) {
      for(int i = 1; i < other.count(); ++i) {
         this.points.addElement(other.getChild(i));
      }

      this.refresh();
      this.invalidateCache();
   }

   /**
    * Appends point by point through insertPoint, so each append takes the incremental index path
    * and the cursor ends on the last point.
    */
   public void appendAll(Vector<TrackPoint> v, int i) {
      System.currentTimeMillis();
      int s = v.size();
      if (this.points.size() == 0) {
         this.currentIndex = 0;
      }

      while(i < s) {
         TrackPoint p = v.elementAt(i);
         if (p != null) {
            p.convertTo(this.pointMode);
            this.insertPoint(-1, p);
         }

         ++i;
      }

   }

   @Override
   public TrackPoint getFirst() {
      return this.points.size() > 0 ? this.points.firstElement() : null;
   }

   @Override
   public TrackPoint getChild(int i) {
      return this.points.size() > i && i >= 0 ? this.points.elementAt(i) : null;
   }

   /**
    * Moves each timed point in the range to the day newDate while keeping its time of day. d0 is
    * the start of the point's own day, found by formatting the time as a date and parsing it back,
    * and the time becomes newDate plus the offset time - d0. The end index is exclusive here.
    * Example: a time 3600 after its day start becomes newDate + 3600. Only the time range is
    * refreshed afterwards.
    */
   public void shiftTimes(int startIndex, int endIndex, long newDate) {
      if (startIndex < 0) {
         startIndex = 0;
      }

      if (endIndex < 0 || endIndex > this.points.size()) {
         endIndex = this.points.size();
      }

      for(int i = startIndex; i < endIndex; ++i) {
         TrackPoint tp = this.points.get(i);
         int time = tp.time;
         if (time != 0) {
            long d0 = DateUtil.parseDate(DateUtil.formatWithPattern((long)time * 1000L, "Y-m-d"), "Y-m-d");
            tp.time += (int)(newDate - d0);
         }
      }

      this.updateTimeRange();
   }

   /**
    * Null when no point is selected (negative anchor) or when the anchor is past the end.
    */
   public TrackPoint selectedPoint() {
      return this.anchorIndex >= 0 ? this.getChild(this.anchorIndex) : null;
   }

   /**
    * Linear scan that returns the first point inside hit, or -1.
    */
   public int indexOfPoint(IntRect hit) {
      for(int i = 0; i < this.points.size(); ++i) {
         IntPoint tp = this.points.elementAt(i);
         if (tp != null && hit.containsPoint(tp.x, tp.y)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Same as indexOfPoint, but only waypoints are considered.
    */
   public int indexOfHit(IntRect hit) {
      for(int i = 0; i < this.points.size(); ++i) {
         TrackPoint tp = this.points.elementAt(i);
         if (tp != null && tp.isWaypoint() && hit.containsPoint(tp.x, tp.y)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Replaces the point at index, converting p to the track's coordinate state when needed, then
    * relinks it with its neighbours.
    */
   public void setPoint(int index, TrackPoint p) {
      byte coordState = p.coordState;
      if (coordState != this.pointMode) {
         p.convertTo(this.pointMode);
      }

      this.points.set(index, p);
      this.updatePoint(index);
   }

   /**
    * p is converted in place to the track's coordinate state. Nothing is relinked or invalidated
    * when the position is unchanged.
    */
   public void setPointPosition(int index, GeoPoint p) {
      p.convertTo(this.pointMode);
      IntPoint tp = this.getChild(index);
      if (tp.x != p.x || tp.y != p.y) {
         tp.x = p.x;
         tp.y = p.y;
         this.updatePoint(index);
      }

   }

   /**
    * Relinks the point at index with both neighbours (bearings, legs, missing speeds) after it was
    * moved or replaced. It then recomputes distances from index on and drops the caches, because a
    * moved point can change any group's kept indices and rectangles.
    */
   public void updatePoint(int index) {
      TrackPoint tp = this.getChild(index);
      if (this.points.size() > 1) {
         TrackPoint prevPoint = null;
         TrackPoint nextPoint;
         if (index != 0) {
            if (index == this.points.size() - 1) {
               prevPoint = this.getChild(this.points.size() - 2);
               nextPoint = null;
            } else {
               prevPoint = this.getChild(index - 1);
               nextPoint = this.getChild(index + 1);
            }
         } else {
            nextPoint = this.getChild(1);
         }

         if (prevPoint != null) {
            prevPoint.tileY = tp.tileX = (int)Math.toDegrees(Math.atan2(tp.x - prevPoint.x, tp.y - prevPoint.y));
            float d = (float)GeoPoint.distanceBetween(prevPoint, tp);
            tp.offsetX = d;
            prevPoint.offsetY = d;
            if (tp.speed == 0.0 && prevPoint.time != 0 && tp.time != 0) {
               tp.speed = (int)(d * 3600.0F / (tp.time - prevPoint.time) + 0.5);
            }
         }

         if (nextPoint != null) {
            tp.tileY = nextPoint.tileX = (int)Math.toDegrees(Math.atan2(nextPoint.x - tp.x, nextPoint.y - tp.y));
            float d = (float)GeoPoint.distanceBetween(tp, nextPoint);
            nextPoint.offsetX = d;
            tp.offsetY = d;
            if (nextPoint.speed == 0.0 && nextPoint.time != 0 && tp.time != 0) {
               nextPoint.speed = (int)(d * 3600.0F / (nextPoint.time - tp.time) + 0.5);
            }
         }
      }

      this.fixEndpoints();
      this.recomputeDistances(index);
      this.invalidateCache();
   }

   public void addPointNamed(String name, GeoPoint p) {
      this.addPoint(-1, name, p);
   }

   /**
    * Finds the first track segment that crosses hit and returns a bearing at right angles to it.
    * The sign of Line.evaluate at the hit centre picks which side the bearing turns to. The
    * segment's own bearing runs from its end back toward its start. Returns Integer.MIN_VALUE for
    * fewer than two points, no hit or an error. The group searched is the host's getCount value.
    */
   public int bearingAt(IntRect hit) {
      int groupNo = GameEngine.getNetworkManager().getCount();

      try {
         if (this.points.size() < 2) {
            return Integer.MIN_VALUE;
         } else {
            this.ensureIndex(false);
            if (this.groupIndex == null) {
               int s = this.points.size();
               IntPoint tp0 = this.points.firstElement();

               // Without an index every segment is tested in track order.
               for(int i = 1; i < s; ++i) {
                  IntPoint tp = this.points.elementAt(i);
                  if (tp0 != null && tp != null && hit.intersectsSegment(tp0.x, tp0.y, tp.x, tp.y)) {
                     double test = new Line(tp0.x, tp0.y, tp.x, tp.y).evaluate(hit.getCenterX(), hit.getCenterY());
                     int pathBearing = (int)Math.toDegrees(Math.atan2(tp0.x - tp.x, tp0.y - tp.y));
                     if (test >= 0.0) {
                        pathBearing += -90;
                     } else {
                        pathBearing += 90;
                     }

                     // Java's % keeps the sign, so results lie between -359 and 359. Example: a
                     // segment from (0, 0) to (0, 10) gives atan2(0, -10) = 180, and a
                     // non-negative test turns it to 180 - 90 = 90.
                     return pathBearing % 360;
                  }

                  tp0 = tp;
               }
            } else {
               // With an index, only leaves whose rectangles overlap hit are searched, and only
               // the group's kept points serve as segment ends.
               int parts = this.groupIndex[groupNo].length;
               IntRect[][] n = this.nodeTree[groupNo];
               int topNode = n.length - 1;
               if (!hit.overlaps(n[topNode][0])) {
                  return Integer.MIN_VALUE;
               } else {
                  ArrayList<Integer> hitNodes = new ArrayList<Integer>();
                  this.collectHits(groupNo, hit, hitNodes, topNode, 0);

                  for(int j = 0; j < hitNodes.size(); ++j) {
                     // A leaf node covers entries node*256 to node*256+256 of the kept list,
                     // clipped to the list's end. The last entry is shared with the next leaf, so
                     // the segment joining the two leaves is tested. Example: node 2 covers
                     // entries 512 to 768.
                     int firstChild = hitNodes.get(j).intValue() << 8;
                     int lastChild = firstChild + 256;
                     if (lastChild >= parts) {
                        lastChild = parts - 1;
                     }

                     IntPoint tp0 = this.points.elementAt(this.groupIndex[groupNo][firstChild]);
                     ++firstChild;

                     for(IntPoint tp = null; firstChild <= lastChild; ++firstChild) {
                        tp = this.points.elementAt(this.groupIndex[groupNo][firstChild]);
                        if (tp != null && tp0 != null && hit.intersectsSegment(tp0.x, tp0.y, tp.x, tp.y)) {
                           double test = new Line(tp0.x, tp0.y, tp.x, tp.y).evaluate(hit.getCenterX(), hit.getCenterY());
                           int pathBearing = (int)Math.toDegrees(Math.atan2(tp0.x - tp.x, tp0.y - tp.y));
                           if (test >= 0.0) {
                              pathBearing += -90;
                           } else {
                              pathBearing += 90;
                           }

                           return pathBearing % 360;
                        }

                        tp0 = tp;
                     }
                  }
               }
            }

            return Integer.MIN_VALUE;
         }
      } catch (Exception e) {
         GameEngine.logError(-2024, e);
         return Integer.MIN_VALUE;
      }
   }

   /**
    * Fills overlaidPoints with [0] the index of a point inside hit, [1] the first index of a
    * segment crossing hit, and [2] the point nearest the hit centre, each -1 when unset. Returns
    * whether anything was hit. Without an index every point is tested before any segment; with
    * one, each overlapping leaf is walked testing each point and then the segment leading to it.
    * Errors are logged and give false.
    */
   public boolean findNearestHit(int groupNo, IntRect hit, int[] overlaidPoints) {
      overlaidPoints[2] = -1;
      overlaidPoints[1] = -1;
      overlaidPoints[0] = -1;

      try {
         if (this.points.size() == 0) {
            return false;
         }

         this.ensureIndex(false);
         int[][] groupIndex = this.groupIndex;
         if (groupIndex == null) {
            int s = this.points.size();
            // A lone point can only be hit directly.
            if (s == 1) {
               IntPoint tp = this.points.firstElement();
               if (hit.containsPoint(tp.x, tp.y)) {
                  overlaidPoints[0] = 0;
                  overlaidPoints[2] = 0;
                  return true;
               }
            } else {
               for(int i = 0; i < s; ++i) {
                  IntPoint tp = this.points.elementAt(i);
                  if (hit.containsPoint(tp.x, tp.y)) {
                     overlaidPoints[0] = i;
                     overlaidPoints[2] = i;
                     return true;
                  }
               }

               IntPoint b0 = this.points.firstElement();

               for(int i = 1; i < s; ++i) {
                  IntPoint tp = this.points.elementAt(i);
                  if (b0 != null && tp != null && hit.intersectsSegment(b0.x, b0.y, tp.x, tp.y)) {
                     overlaidPoints[1] = i - 1;
                     int cx = hit.getCenterX();
                     int cy = hit.getCenterY();
                     // When a segment crosses, the end closer to the hit centre by squared
                     // distance is reported in [2]. Example: squared distances of 50 to the start
                     // and 20 to the end pick the end.
                     int lhs = (b0.x - cx) * (b0.x - cx) + (b0.y - cy) * (b0.y - cy);
                     int rhs = (tp.x - cx) * (tp.x - cx) + (tp.y - cy) * (tp.y - cy);
                     if (lhs > rhs) {
                        overlaidPoints[2] = overlaidPoints[1] + 1;
                     } else {
                        overlaidPoints[2] = overlaidPoints[1];
                     }

                     return true;
                  }

                  b0 = tp;
               }
            }
         } else {
            // A group number beyond the built index forces a full rebuild before that group is
            // looked up.
            if (groupIndex.length <= groupNo) {
               this.ensureIndex(true);
            }

            int parts = this.groupIndex[groupNo].length;
            IntRect[][] n = this.nodeTree[groupNo];
            int topNode = n.length - 1;
            if (!hit.overlaps(n[topNode][0])) {
               return false;
            }

            ArrayList<Integer> hitNodes = new ArrayList<Integer>();
            this.collectHits(groupNo, hit, hitNodes, topNode, 0);

            for(int j = 0; j < hitNodes.size(); ++j) {
               int firstChild = hitNodes.get(j).intValue() << 8;
               int lastChild = firstChild + 256;
               if (lastChild >= parts) {
                  lastChild = parts - 1;
               }

               // Each leaf's first kept point is tested on its own; after that the walk pairs each
               // entry with the one before it.
               IntPoint tp0 = this.points.elementAt(this.groupIndex[groupNo][firstChild]);
               if (hit.containsPoint(tp0.x, tp0.y)) {
                  overlaidPoints[2] = overlaidPoints[0] = this.groupIndex[groupNo][firstChild];
                  return true;
               }

               ++firstChild;

               while(firstChild <= lastChild) {
                  IntPoint tp = this.points.elementAt(this.groupIndex[groupNo][firstChild]);
                  if (tp != null) {
                     if (hit.containsPoint(tp.x, tp.y)) {
                        overlaidPoints[2] = overlaidPoints[0] = this.groupIndex[groupNo][firstChild];
                        return true;
                     }

                     if (tp0 != null && hit.intersectsSegment(tp0.x, tp0.y, tp.x, tp.y)) {
                        // [1] gets the kept point at the start of the segment, so at coarse groups
                        // that segment may span several original points.
                        overlaidPoints[1] = this.groupIndex[groupNo][firstChild - 1];
                        int cx = hit.getCenterX();
                        int cy = hit.getCenterY();
                        int lhs = (tp0.x - cx) * (tp0.x - cx) + (tp0.y - cy) * (tp0.y - cy);
                        int rhs = (tp.x - cx) * (tp.x - cx) + (tp.y - cy) * (tp.y - cy);
                        if (lhs > rhs) {
                           overlaidPoints[2] = this.groupIndex[groupNo][firstChild];
                        } else {
                           overlaidPoints[2] = overlaidPoints[1];
                        }

                        return true;
                     }
                  }

                  ++firstChild;
                  tp0 = tp;
               }
            }
         }
      } catch (Exception e) {
         GameEngine.logError(-2024, e);
      }

      return false;
   }

   /**
    * Returns the runs of consecutive segments within startIndex to endIndex that cross hit, each
    * run as an ascending array of point indices. Without an index all segments are tested; with
    * one, only the kept points of group groupNo in overlapping leaves. A one-point range at index
    * 0 yields {{0}} or {{}}, depending on whether hit contains the point. An empty track or an
    * error gives null.
    */
   public int[][] findSegments(int startIndex, int endIndex, int groupNo, IntRect hit, int[] allVertices) {
      int s = this.points.size();
      if (s == 0) {
         return null;
      }

      // An invalid start becomes 0 and an invalid end becomes the last point.
      if (startIndex < 0 || startIndex >= s) {
         startIndex = 0;
      }

      int lastIndex = endIndex < 0 || endIndex >= s ? s - 1 : endIndex;
      if (startIndex == 0 && lastIndex == 0) {
         IntPoint tp0 = this.points.firstElement();
         if (hit.containsPoint(tp0.x, tp0.y)) {
            return new int[][]{{0}};
         }

         return new int[][]{new int[0]};
      }

      try {
         this.ensureIndex(false);
         ArrayList<ArrayList<Integer>> paths = new ArrayList<ArrayList<Integer>>();
         ArrayList<Integer> path = new ArrayList<Integer>();
         if (this.groupIndex == null) {
            if (s == 1) {
               IntPoint tp0 = this.points.firstElement();
               if (!hit.containsPoint(tp0.x, tp0.y)) {
                  return null;
               }

               path.add(Integer.valueOf(0));
            } else {
               boolean startingPath = true;

               // A crossing segment extends the current run; the next non-crossing segment closes
               // it, so runs split where the track leaves hit.
               while(startIndex < lastIndex) {
                  IntPoint tp0 = this.points.elementAt(startIndex);
                  int next = startIndex + 1;
                  IntPoint tp = this.points.elementAt(next);
                  if (tp0 != null && tp != null && hit.intersectsSegment(tp0.x, tp0.y, tp.x, tp.y)) {
                     if (startingPath) {
                        if (path.size() > 0 && path.get(path.size() - 1).intValue() != startIndex) {
                           paths.add(path);
                           path = new ArrayList<Integer>();
                           path.add(Integer.valueOf(startIndex));
                        }

                        path.add(Integer.valueOf(next));
                        startingPath = false;
                     } else {
                        if (path.size() == 0) {
                           path.add(Integer.valueOf(startIndex));
                        }

                        path.add(Integer.valueOf(next));
                     }
                  } else if (path.size() > 0) {
                     paths.add(path);
                     path = new ArrayList<Integer>();
                  }

                  startIndex = next;
               }
            }
         } else {
            IntRect[][][] tree = this.nodeTree;
            // A group beyond the tree is replaced by the last group, which holds every point.
            if (groupNo >= tree.length) {
               groupNo = tree.length - 1;
            }

            int highestGroup = tree[groupNo].length - 1;
            ArrayList<Integer> hitNodes = new ArrayList<Integer>();
            this.collectHits(groupNo, hit, hitNodes, highestGroup, 0);

            for(int j = 0; j < hitNodes.size(); ++j) {
               int node = hitNodes.get(j).intValue();
               int[] indices;
               // A group whose kept list has collapsed to one point yields that single index.
               if (node == 0 && (indices = this.groupIndex[groupNo]).length == 1) {
                  path.add(Integer.valueOf(indices[0]));
               } else {
                  int child = node * 256;

                  while(child < (node + 1) * 256) {
                     int[] groupPoints = this.groupIndex[groupNo];
                     if (child >= groupPoints.length - 1) {
                        break;
                     }

                     // Consecutive kept indices form one segment, which at coarse groups can stand
                     // for several original points.
                     int startChild = groupPoints[child];
                     ++child;
                     int endChild = groupPoints[child];
                     // Segments straddling the range ends are clipped to them, and segments wholly
                     // outside are skipped. Example: with startIndex 7, a segment from 5 to 9
                     // becomes 7 to 9.
                     if (endChild > startIndex && startChild < startIndex) {
                        startChild = startIndex;
                     }

                     if (endChild > lastIndex && startChild < lastIndex) {
                        endChild = lastIndex;
                     }

                     IntPoint tp0;
                     IntPoint tp;
                     if (startChild >= startIndex && endChild >= startIndex && startChild <= lastIndex && endChild <= lastIndex) {
                        tp0 = this.points.elementAt(startChild);
                        tp = this.points.elementAt(endChild);
                     } else {
                        tp = null;
                        tp0 = null;
                     }

                     if (tp0 != null && tp != null && hit.intersectsSegment(tp0.x, tp0.y, tp.x, tp.y)) {
                        if (path.size() == 0) {
                           path.add(Integer.valueOf(startChild));
                        } else if (path.get(path.size() - 1).intValue() != startChild) {
                           paths.add(path);
                           path = new ArrayList<Integer>();
                           path.add(Integer.valueOf(startChild));
                        }

                        path.add(Integer.valueOf(endChild));
                     } else if (path.size() > 0) {
                        paths.add(path);
                        path = new ArrayList<Integer>();
                     }
                  }
               }
            }
         }

         if (path.size() > 0) {
            paths.add(path);
         }

         // insert the requested vertices into every path that spans them
         for(ArrayList<Integer> pathVector : paths) {
            if (allVertices != null) {
               for(int l = 0; l < allVertices.length; ++l) {
                  int test = allVertices[l];
                  int i = 0;

                  // Walks to the first entry above test and inserts test before it. A value
                  // already present, or lying outside the run, is not added. Example: run 3, 8
                  // with test 5 becomes 3, 5, 8.
                  while(i < pathVector.size() - 1 && pathVector.get(i).intValue() < test) {
                     ++i;
                     if (pathVector.get(i).intValue() > test) {
                        pathVector.add(i, Integer.valueOf(test));
                        break;
                     }
                  }
               }
            }
         }

         int sz = paths.size();
         int[][] result = new int[sz][];

         for(int i = 0; i < sz; ++i) {
            ArrayList<Integer> segment = paths.get(i);
            result[i] = new int[segment.size()];

            for(int j = 0; j < segment.size(); ++j) {
               result[i][j] = segment.get(j);
            }
         }

         return result;
      } catch (Exception e) {
         GameEngine.logError(-2120, e);
         return null;
      }
   }

   /**
    * Depth-first descent from node at level. A node whose rectangle overlaps hit sends the search
    * to children 2*node and 2*node+1 on the level below; the right child is visited only when it
    * exists, because a row of odd length has an unpaired last node. Leaves are added left to
    * right, so hitNodes ends up ascending. Errors are logged, and the list is kept as far as it
    * got.
    */
   void collectHits(int groupNo, IntRect hit, ArrayList<Integer> hitNodes, int level, int node) {
      try {
         this.ensureIndex(false);
         if (hit.overlaps(this.nodeTree[groupNo][level][node])) {
            if (level == 0) {
               hitNodes.add(Integer.valueOf(node));
            } else {
               int lower = level - 1;
               int left = node * 2;
               this.collectHits(groupNo, hit, hitNodes, lower, left);
               int right = left + 1;
               if (this.nodeTree[groupNo][lower].length > right) {
                  this.collectHits(groupNo, hit, hitNodes, lower, right);
               }
            }
         }
      } catch (Exception e) {
         GameEngine.logError(-2022, e);
      }
   }

   /**
    * Builds whichever of groupIndex and nodeTree is missing, and reset forces both to be rebuilt.
    * An empty or released track clears them. Nothing is done while caching is off.
    */
   public void ensureIndex(boolean reset) {
      if (!this.cacheEnabled) {
         return;
      }

      try {
         Vector<TrackPoint> points = this.points;
         if (points == null || points.size() == 0) {
            this.groupIndex = null;
            this.nodeTree = null;
            return;
         }

         if (reset) {
            this.groupIndex = null;
            this.nodeTree = null;
         }

         if (this.groupIndex == null) {
            this.buildIndex();
         }

         if (this.nodeTree == null) {
            this.buildTree();
         }
      } catch (Exception e) {
         GameEngine.logError(-2023, e);
      }
   }

   /**
    * Only the two caches are dropped; rootNode keeps its last value until a tree is built again.
    */
   synchronized void invalidateCache() {
      if (!this.cacheEnabled) {
         return;
      }

      this.groupIndex = null;
      this.nodeTree = null;
   }

   /**
    * Builds one kept-index list per zoom group, maxZoom + 1 of them (22 with no host). The finest
    * group keeps every index. buildLevels simplifies a copy of the points once per tolerance, and
    * the coarser groups take those results from finest to coarsest. Small results are reduced to
    * one or two points. The tree is dropped so it is rebuilt over the new lists.
    */
   synchronized void buildIndex() {
      System.currentTimeMillis();
      if (!this.cacheEnabled) {
         return;
      }

      try {
         if (this.points.size() <= 1) {
            this.groupIndex = null;
            this.nodeTree = null;
            return;
         }

         if (this.groupIndex != null) {
            return;
         }

         int maxZoom = 21;
         SceneHost host = GameEngine.getNetworkManager();
         if (host != null) {
            // Converting to the host's coordinate state has to happen before simplification, since
            // the tolerances are measured in those coordinates.
            this.setMode(host.getMode2());
            maxZoom = host.getMaxZoom();
         }

         int groups = maxZoom + 1;
         this.groupIndex = null;
         this.groupIndex = new int[groups][];
         TrackSimplifier simplifier = new TrackSimplifier();
         Vector<TrackPoint> copy = new Vector<TrackPoint>();
         int size = this.points.size();
         int[] all = new int[size];

         for(int i = size - 1; i >= 0; --i) {
            all[i] = i;
         }

         int top = groups - 1;
         this.groupIndex[top] = all;
         int count = this.points.size();
         copy.ensureCapacity(count);

         for(int i = 0; i < count; ++i) {
            copy.addElement(this.points.elementAt(i));
         }

         // tolerance doubles with each coarser group
         double[] tolerances = new double[top];
         // Group g below the top takes levels[top - 1 - g]. Example: with 22 groups, group 20 uses
         // levels[0] at the half-pixel tolerance t, group 19 uses levels[1] at 2t, and group 0
         // uses levels[20]. Without a host t is 1.
         if (host != null) {
            tolerances[0] = host.getResolution(top) * GameEngine.pixelDensity / 2.0;
         } else {
            tolerances[0] = 1.0;
         }

         for(int i = 1; i < top; ++i) {
            tolerances[i] = tolerances[i - 1] * 2.0;
         }

         Vector<Vector<Integer>> levels = new Vector<Vector<Integer>>();
         simplifier.buildLevels(copy, tolerances, levels);
         copy.removeAllElements();
         int last = groups - 2;

         for(int group = last; group >= 0; --group) {
            Vector<Integer> kept = levels.elementAt(last - group);
            int[] finer = this.groupIndex[group + 1];
            // Once a finer group has collapsed to a single point, every coarser group shares that
            // same array.
            if (finer.length == 1) {
               this.groupIndex[group] = finer;
            } else if (kept.size() > 2) {
               int[] indices = new int[kept.size()];
               int keptCount = kept.size();

               for(int i = 0; i < keptCount; ++i) {
                  indices[i] = kept.elementAt(i).intValue();
               }

               this.groupIndex[group] = indices;
            } else if (kept.size() == 2) {
               double tolerance = 5.0;
               if (host != null) {
                  tolerance = host.getResolution(group) * GameEngine.pixelDensity / 2.0;
               }

               double toleranceSq = tolerance * tolerance;
               int first = kept.elementAt(0).intValue();
               int second = kept.elementAt(1).intValue();
               if (this.points.elementAt(first).distanceSquaredTo(this.points.elementAt(second)) < toleranceSq) {
                  this.groupIndex[group] = new int[]{first};
               } else {
                  this.groupIndex[group] = new int[]{first, second};
               }
            } else {
               // Otherwise the first survivor alone is kept.
               this.groupIndex[group] = new int[]{kept.elementAt(0).intValue()};
            }
         }

         this.nodeTree = null;
      } catch (Exception e) {
         GameEngine.logError(-2026, e);
      }
   }

   /**
    * Builds, for each group from finest to coarsest, the leaf rectangles over runs of 256 segments
    * and then each higher level by pairing. It records the finest group's root as rootNode.
    * Nothing is done for a single point, a missing index or an already built tree.
    */
   public synchronized void buildTree() {
      try {
         System.currentTimeMillis();
         if (this.points.size() <= 1) {
            this.nodeTree = null;
            return;
         }

         int[][] groupIndex = this.groupIndex;
         if (groupIndex == null) {
            this.nodeTree = null;
            return;
         }

         if (this.nodeTree != null || this.points == null) {
            return;
         }

         this.nodeTree = new IntRect[groupIndex.length][][];

         for(int group = groupIndex.length - 1; group >= 0; --group) {
            int length = this.groupIndex[group].length;
            if (length == 0) {
               return;
            }

            // each leaf covers up to 256 segments
            int leafCount;
            // The leaf count is the number of 256-segment runs, rounded up. Example: 600 kept
            // points form 599 segments, and 599 / 256 = 2 with a remainder, so 3 leaves. ceilLog2
            // gives depth 2, for levels of 3, 2 and 1 rectangles.
            if (length == 1) {
               leafCount = 1;
            } else {
               int segments = length - 1;
               leafCount = segments / 256 + ((segments & 0xff) == 0 ? 0 : 1);
            }

            int depth = MathUtils.ceilLog2(leafCount);
            this.nodeTree[group] = new IntRect[depth + 1][];
            this.nodeTree[group][0] = new IntRect[leafCount];
            IntRect node = null;
            int leaf = 0;

            for(int k = 0; k < length; ++k) {
               IntPoint p = this.points.elementAt(this.groupIndex[group][k]);
               // At every 256th entry the running leaf is closed by including that point, so
               // neighbouring leaves share their boundary point, and a new leaf starts there
               // unless this is the last entry. Example: 513 entries fill leaf 0 from entries 0 to
               // 256 and leaf 1 from 256 to 512.
               if ((k & 0xff) == 0) {
                  if (p == null) {
                     node = null;
                     continue;
                  }

                  if (node != null) {
                     node.includePoint(p.x, p.y);
                  }

                  if (k == length - 1 && k != 0) {
                     continue;
                  }

                  node = new IntRect(p.x, p.y, 0, 0);
                  this.nodeTree[group][0][leaf++] = node;
               } else {
                  if (p == null) {
                     continue;
                  }

                  if (node != null) {
                     node.includePoint(p.x, p.y);
                     continue;
                  }

                  node = new IntRect(p.x, p.y, 0, 0);
                  this.nodeTree[group][0][leaf++] = node;
               }
            }

            // Each parent starts as a copy of its even child and takes in the odd one; an unpaired
            // last child is copied up alone.
            for(int level = 1; level <= depth; ++level) {
               int childCount = this.nodeTree[group][level - 1].length;
               this.nodeTree[group][level] = new IntRect[(childCount >> 1) + (childCount & 1)];
               IntRect parentNode = null;

               for(int c = 0; c < childCount; ++c) {
                  IntRect child = this.nodeTree[group][level - 1][c];
                  if ((c & 1) == 0) {
                     parentNode = new IntRect(child.x, child.y, child.width, child.height);
                     this.nodeTree[group][level][c / 2] = parentNode;
                  } else {
                     parentNode.union(child);
                  }
               }
            }
         }

         IntRect[][][] tree = this.nodeTree;
         // The last group holds every point, so its top rectangle bounds the whole track.
         this.rootNode = tree[tree.length - 1][tree[tree.length - 1].length - 1][0];
      } catch (Exception e) {
         GameEngine.logError(-2025, e);
      }
   }

   /**
    * Patches the kept lists after one point has been appended. In each group the new last index is
    * added when the new point lies more than one pixel (compared squared) from that group's last
    * kept point. A group can therefore end short of the track's last point until the track moves
    * far enough. Example: a tolerance of 3 adds a point at squared distance 16 but not at 9. A
    * missing index or a changed group count drops both caches instead.
    */
   void growIndex() {
      if (this.points.size() <= 1) {
         this.groupIndex = null;
         return;
      }

      SceneHost host = GameEngine.getNetworkManager();
      this.setMode(host.getMode2());
      int groups = host.getMaxZoom() + 1;
      int[][] groupIndex = this.groupIndex;
      if (groupIndex != null && groupIndex.length == groups) {
         for(int group = groups - 1; group >= 0; --group) {
            double tolerance = host.getResolution(group) * GameEngine.pixelDensity;
            double toleranceSq = tolerance * tolerance;
            int[] indices = this.groupIndex[group];
            int lastKept = indices != null ? indices[indices.length - 1] : 0;
            TrackPoint keptPoint = this.points.elementAt(lastKept);
            if (this.points.lastElement().distanceSquaredTo(keptPoint) > toleranceSq) {
               int[] old = this.groupIndex[group];
               int[] grown;
               if (old == null) {
                  grown = new int[]{0, this.points.size() - 1};
               } else {
                  int grownLength = old.length + 1;
                  grown = new int[grownLength];
                  System.arraycopy(old, 0, grown, 0, old.length);
                  grown[grownLength - 1] = this.points.size() - 1;
               }

               this.groupIndex[group] = grown;
            }
         }

         return;
      }

      this.invalidateCache();
   }

   /**
    * Patches the kept lists after the last point has been removed. In each group with several
    * entries, if the entry before the last is still below the new last index, the final entry is
    * overwritten with that index; otherwise the final entry is dropped. Example: [0, 4, 9] with
    * new last index 8 becomes [0, 4, 8], while [0, 8, 9] becomes [0, 8]. A single entry past the
    * end is pulled back to the last index.
    */
   void shrinkIndex() {
      if (this.points.size() <= 1) {
         this.groupIndex = null;
         return;
      }

      if (this.groupIndex == null) {
         this.invalidateCache();
         return;
      }

      SceneHost host = GameEngine.getNetworkManager();
      this.setMode(host.getMode2());
      int groups = host.getMaxZoom() + 1;
      int lastIndex = this.points.size() - 1;

      for(int group = groups - 1; group >= 0; --group) {
         int[] indices = this.groupIndex[group];
         int length = indices.length;
         if (length > 1) {
            int beforeLast = indices[length - 2];
            --length;
            if (beforeLast < lastIndex) {
               indices[length] = lastIndex;
            } else {
               int[] shrunk = new int[length];
               System.arraycopy(indices, 0, shrunk, 0, length);
               this.groupIndex[group] = shrunk;
            }
         } else if (length == 1 && indices[0] > lastIndex) {
            indices[0] = lastIndex;
         }
      }
   }

   /**
    * Patches the tree after growIndex. Only groups whose kept list now ends at the last point are
    * touched. If the list has outgrown its leaves, a new last leaf is added at the last two kept
    * points and every higher level is rebuilt by pairing. Otherwise the last leaf grows to include
    * the new point, and the change is unioned up the right edge. The root is then read again.
    */
   public void updateTree() {
      if (this.points.size() <= 1) {
         this.nodeTree = null;
         return;
      }

      if (this.nodeTree == null) {
         this.buildTree();
         return;
      }

      int lastIndex = this.points.size() - 1;

      for(int group = this.groupIndex.length - 1; group >= 0; --group) {
         int[] indices = this.groupIndex[group];
         int length = indices.length;
         if (indices[length - 1] == lastIndex) {
            // Same leaf count rule as buildTree: 257 entries (256 segments) need one leaf, and 258
            // need two.
            int leafCount = length == 1 ? 1 : ((length - 1) >> 8) + (((length - 1) & 0xff) == 0 ? 0 : 1);
            IntRect[] leaves = this.nodeTree[group][0];
            if (leafCount != leaves.length) {
               int depth = MathUtils.ceilLog2(leafCount);
               IntRect[] newLeaves = new IntRect[leafCount];
               IntRect[] oldLeaves = this.nodeTree[group][0];
               System.arraycopy(oldLeaves, 0, newLeaves, 0, oldLeaves.length);
               int levels = depth + 1;
               IntRect[][][] tree = this.nodeTree;
               if (levels != tree[group].length) {
                  tree[group] = new IntRect[levels][];
               }

               tree[group][0] = newLeaves;
               IntPoint last = this.points.elementAt(indices[indices.length - 1]);
               IntRect leaf;
               if (indices.length > 1) {
                  IntPoint beforeLast = this.points.elementAt(indices[indices.length - 2]);
                  leaf = new IntRect(last.x, last.y, beforeLast.x - last.x, beforeLast.y - last.y);
               } else {
                  leaf = new IntRect(last.x, last.y, 0, 0);
               }

               IntRect[] leafLevel = this.nodeTree[group][0];
               leafLevel[leafLevel.length - 1] = leaf;

               for(int level = 1; level <= depth; ++level) {
                  int childCount = this.nodeTree[group][level - 1].length;
                  this.nodeTree[group][level] = new IntRect[(childCount >> 1) + (childCount & 1)];
                  IntRect parentNode = null;
                  int parentIndex = 0;

                  for(int c = 0; c < childCount; ++c) {
                     IntRect child = this.nodeTree[group][level - 1][c];
                     if ((c & 1) == 0) {
                        parentNode = new IntRect(child.x, child.y, child.width, child.height);
                        this.nodeTree[group][level][parentIndex] = parentNode;
                        ++parentIndex;
                     } else {
                        parentNode.union(child);
                     }
                  }
               }
            } else {
               IntRect leaf = leaves[leaves.length - 1];
               IntPoint last = this.points.elementAt(indices[indices.length - 1]);
               leaf.includePoint(last.x, last.y);
               int levelCount = this.nodeTree[group].length;

               // Each right-edge node on the higher levels absorbs the last node below it.
               // Rectangles only grow, which is all an append needs.
               for(int level = 1; level < levelCount; ++level) {
                  IntRect[][] levelRows = this.nodeTree[group];
                  IntRect[] row = levelRows[level];
                  IntRect[] below = levelRows[level - 1];
                  row[row.length - 1].union(below[below.length - 1]);
               }
            }
         }
      }

      IntRect[][][] tree = this.nodeTree;
      this.rootNode = tree[tree.length - 1][tree[tree.length - 1].length - 1][0];
   }

   /**
    * Patches the tree after shrinkIndex. If a group now needs fewer leaves, the surplus leaf is
    * cut off and the higher levels are rebuilt by pairing. Otherwise the last leaf is recomputed
    * from its own entries, since it may have shrunk, and each right-edge node above is rebuilt
    * from its children. Errors are logged.
    */
   void updateTreeAfterRemove() {
      if (this.points.size() <= 1) {
         this.nodeTree = null;
         return;
      }

      if (this.nodeTree == null) {
         this.buildTree();
         return;
      }

      try {
         for(int group = this.groupIndex.length - 1; group >= 0; --group) {
            int length = this.groupIndex[group].length;
            int leafCount;
            if (length == 1) {
               leafCount = 1;
            } else {
               int segments = length - 1;
               leafCount = segments / 256 + ((segments & 0xff) == 0 ? 0 : 1);
            }

            IntRect[] leaves = this.nodeTree[group][0];
            if (leaves.length != leafCount) {
               int depth = MathUtils.ceilLog2(leafCount);
               IntRect[] newLeaves = new IntRect[leafCount];
               System.arraycopy(this.nodeTree[group][0], 0, newLeaves, 0, leafCount);
               int levels = depth + 1;
               IntRect[][][] tree = this.nodeTree;
               if (levels != tree[group].length) {
                  tree[group] = new IntRect[levels][];
               }

               tree[group][0] = newLeaves;

               for(int level = 1; level <= depth; ++level) {
                  int childCount = this.nodeTree[group][level - 1].length;
                  this.nodeTree[group][level] = new IntRect[(childCount >> 1) + (childCount & 1)];
                  IntRect parentNode = null;
                  int parentIndex = 0;

                  for(int c = 0; c < childCount; ++c) {
                     IntRect child = this.nodeTree[group][level - 1][c];
                     if ((c & 1) == 0) {
                        parentNode = new IntRect(child.x, child.y, child.width, child.height);
                        this.nodeTree[group][level][parentIndex] = parentNode;
                        ++parentIndex;
                     } else {
                        parentNode.union(child);
                     }
                  }
               }
            } else {
               IntRect leaf = leaves[leaves.length - 1];
               // The last leaf begins at entry (leaves - 1) * 256, the boundary point it shares
               // with the previous leaf. Example: with 3 leaves it covers entries 512 to the end.
               int start = (leaves.length - 1) * 256;

               for(int k = start; k < length; ++k) {
                  IntPoint p = this.points.elementAt(this.groupIndex[group][k]);
                  if (k == start) {
                     leaf.setBounds(p.x, p.y, 0, 0);
                  } else {
                     leaf.includePoint(p.x, p.y);
                  }
               }

               int levelCount = this.nodeTree[group].length;

               for(int level = 1; level < levelCount; ++level) {
                  IntRect[][] levelRows = this.nodeTree[group];
                  IntRect[] row = levelRows[level];
                  IntRect node = row[row.length - 1];
                  // The right-edge node at row position r is reset to its left child 2r on the row
                  // below and then joined with that row's last child. When the row below has an
                  // odd count, these are the same rectangle.
                  node.setTo(levelRows[level - 1][(row.length - 1) * 2]);
                  IntRect[] below = levelRows[level - 1];
                  node.union(below[below.length - 1]);
               }
            }
         }

         IntRect[][][] tree = this.nodeTree;
         this.rootNode = tree[tree.length - 1][tree[tree.length - 1].length - 1][0];
      } catch (Exception e) {
         GameEngine.logError(-2027, e);
      }
   }

   /**
    * Reverses the point order in place. Each point's incoming and outgoing legs swap, and both
    * bearings turn by 180 degrees; Java's % keeps the sign, so -90 becomes 90 and 170 becomes 350.
    * The cursor is mirrored (cursor 2 of 10 points becomes 7), distances are recomputed, and both
    * caches are dropped. Times are not reversed.
    */
   public void reverse() {
      this.currentIndex = this.points.size() - this.currentIndex - 1;
      TrackPoint[] vr = new TrackPoint[this.points.size()];
      this.points.copyInto(vr);
      int t = this.points.size() - 1;

      for(int i = t; i >= 0; --i) {
         this.points.setElementAt(vr[i], t - i);
         TrackPoint tp = vr[i];
         float ft = tp.offsetX;
         tp.offsetX = tp.offsetY;
         tp.offsetY = ft;
         int heading = tp.tileX;
         tp.tileX = (tp.tileY + 180) % 360;
         tp.tileY = (heading + 180) % 360;
      }

      this.recomputeDistances(0);
      this.nodeTree = null;
      this.groupIndex = null;
   }

   public void removeLast() {
      this.removePoint(this.points.size() - 1);
   }

   /**
    * Empties the track and drops the caches; the cursor, anchor, and the time and elevation ranges
    * keep their old values.
    */
   public void clearAll() {
      this.nextIndex = -1;
      this.gapLength = 0.0;
      this.points.removeAllElements();
      this.nodeTree = null;
      this.groupIndex = null;
   }

   /**
    * Drops the point vector entirely; afterwards getCount reports 0 and ensureIndex clears the
    * caches.
    */
   public void release() {
      Vector<TrackPoint> points = this.points;
      if (points != null) {
         points.removeAllElements();
         this.points = null;
      }

      this.nodeTree = null;
   }

   /**
    * Removes count points starting at startIndex. The call is ignored when startIndex is out of
    * range or the range runs past the end. Removing a tail leaves the remaining distances valid,
    * so only the new last point's outgoing link, the time range and the caches are updated.
    * Removing from the middle needs a full refresh.
    */
   public void removeRange(int startIndex, int count) {
      if (startIndex < this.points.size() && startIndex >= 0) {
         int finalCount = startIndex + count;
         if (finalCount <= this.points.size()) {
            boolean atEnd = finalCount == this.points.size();

            for(int i = finalCount - 1; i >= startIndex; --i) {
               this.points.removeElementAt(i);
            }

            if (atEnd) {
               if (this.points.size() > 0) {
                  TrackPoint tp = this.points.lastElement();
                  tp.offsetY = 0.0F;
                  tp.tileY = 0;
               }

               this.updateTimeRange();
               this.invalidateCache();
            } else {
               this.refresh();
            }

         }
      }
   }

   /**
    * Collapses runs of points at identical coordinates. Of two equal neighbours the earlier is
    * removed, unless it is a waypoint, in which case the later one goes, so waypoints survive. It
    * then simplifies with a fixed tolerance of 3.0, and again with 10.0 for tracks of 8192 points
    * or more, without the coordinate scaling simplify applies, and refreshes.
    */
   public void removeDuplicates() {
      Vector<TrackPoint> points = this.points;
      if (points != null && points.size() > 1) {
         TrackPoint pz = this.points.firstElement();

         for(int t = 1; t < this.points.size(); ++t) {
            TrackPoint p = this.points.get(t);
            if (pz.x == p.x && pz.y == p.y) {
               if (!pz.isWaypoint()) {
                  this.points.remove(t - 1);
                  pz = p;
               } else {
                  this.points.remove(t);
               }

               // Steps back so that the point now at t is compared with the point that was kept.
               --t;
            } else {
               pz = p;
            }
         }

         TrackSimplifier a = new TrackSimplifier();
         a.simplify(this.points, 3.0);
         if (this.points.size() >= 8192) {
            a.simplify(this.points, 10.0);
         }

         this.refresh();
      }
   }

   /**
    * Scans triples t0, t1, t2 from startIndex and removes the middle point t1 when it looks like a
    * spike. That is the case when t0 and t2 are closer than 0.005 and t1's tileKey is below 60. It
    * is also the case when t0 and t2 are under 600 time units apart and closer than 0.015, both of
    * t1's legs exceed 0.03, its tileKey is below 75, and oppositeBearing of t2's outgoing and
    * incoming bearings is under 135. After a removal the scan steps back two points, but not
    * before earlyIndex, so new triples are checked. A refresh follows when anything changed.
    */
   public void removeSpikes(int earlyIndex, int startIndex) {
      if (this.points.size() - startIndex < 2) {
         return;
      }

      boolean isDirty = false;

      while(startIndex < this.points.size() - 2) {
         TrackPoint t0 = this.points.elementAt(startIndex);
         int middle = startIndex + 1;
         TrackPoint t1 = this.points.elementAt(middle);
         TrackPoint t2 = this.points.elementAt(startIndex + 2);
         int tf = t1.tileKey();
         double distance = GeoPoint.distanceBetween(t0, t2);
         int spike = -1;
         if (!(distance < 0.005) || tf >= 60) {
            if (tf < 75 && t2.time - t0.time < 600) {
               int td = GeoFormat.oppositeBearing(t2.tileY, t2.tileX);
               if (distance < 0.015 && t1.offsetX > 0.03 && t1.offsetY > 0.03 && td < 135) {
                  spike = middle;
               }
            }
         } else {
            spike = middle;
         }

         if (spike >= 0) {
            this.removePoint(spike);
            startIndex -= 2;
            if (startIndex < earlyIndex) {
               startIndex = earlyIndex;
            }

            isDirty = true;
            continue;
         }

         startIndex = middle;
      }

      if (isDirty) {
         this.refresh();
         this.invalidateCache();
      }

   }

   /**
    * Smooths coordinates rather than elevations. A clone is smoothed by smoothCoordinates, and
    * each interior point moves toward its smoothed position by a weight that starts at 1. Wherever
    * a point sits more than 0.003 from its smoothed position, the weights of that point and of two
    * neighbours on each side are scaled down, and the factors multiply where windows overlap.
    * Example: a deviation of 0.006 gives modifier 0.5, so the five weights are multiplied by
    * 0.3125, 0.375, 0.25, 0.375 and 0.3125. At least five points are needed, and the end points
    * never move.
    */
   public void smoothElevation() {
      if (this.points.size() >= 5) {
         TrackSimplifier a = new TrackSimplifier();
         Track simplyTrack = this.clone();
         a.smoothCoordinates(simplyTrack.points);
         double[] smoothing = new double[simplyTrack.count()];

         for(int i = 0; i < simplyTrack.count(); ++i) {
            smoothing[i] = 1.0;
         }

         for(int i = 2; i < simplyTrack.count() - 2; ++i) {
            double modifier = 0.003 / GeoPoint.distanceBetween(this.points.get(i), simplyTrack.points.get(i));
            if (modifier < 1.0) {
               smoothing[i - 2] *= 5.0 * modifier / 8.0;
               smoothing[i - 1] *= 3.0 * modifier / 4.0;
               smoothing[i] *= modifier / 2.0;
               smoothing[i + 1] *= 3.0 * modifier / 4.0;
               smoothing[i + 2] *= 5.0 * modifier / 8.0;
            }
         }

         for(int i = 1; i < simplyTrack.count() - 1; ++i) {
            IntPoint loc01 = this.points.get(i);
            IntPoint loc02 = simplyTrack.points.get(i);
            loc01.x = (int)((double)loc01.x + (double)(loc02.x - loc01.x) * smoothing[i]);
            loc01.y = (int)((double)loc01.y + (double)(loc02.y - loc01.y) * smoothing[i]);
         }

         this.refresh();
      }
   }

   /**
    * Runs a clone's points through PointFilter, keeping each point the filter returns plus its
    * final one. The track's points are then replaced with that sequence and refreshed.
    */
   public void smoothPath() {
      if (this.points.size() >= 2) {
         PointFilter f = new PointFilter();
         Track simplyTrack = this.clone();
         Vector<TrackPoint> coordinates = new Vector<TrackPoint>();

         for(int i = 0; i < simplyTrack.count(); ++i) {
            TrackPoint p = f.add(simplyTrack.getChild(i), 0);
            if (p != null) {
               coordinates.add(p);
            }
         }

         coordinates.add(f.last());
         simplyTrack.release();
         this.points.clear();
         this.points.addAll(coordinates);
         this.refresh();
      }
   }

   /**
    * Marks turns as waypoints carrying a turn type. Each point's flags are first overwritten with
    * its index shifted left by 4, which clears bit 0 and any other flag bits. A clone is then
    * despiked, simplified at 5 and 10 units and cleaned by PathOptimizer, and the turn at each
    * remaining interior point is classified. The waypoint is created on this track at the index
    * read back from the clone point's flags, with the type and flag bit 1 set.
    */
   public void optimize(int startingCutoff, float waypointDistance, float endingDistance) {
      if (this.points.size() < 2) {
         return;
      }

      for(int i = 0; i < this.points.size(); ++i) {
         // Only waypoints carrying flag bit 1, which this method sets on the marks it creates, go
         // back to plain points, so earlier marks are replaced on a rerun while other waypoints
         // stay.
         if (this.points.get(i).isWaypoint() && (this.points.get(i).flags & 1) == 1) {
            this.materialize(i);
         }

         // remember the original index in the upper bits
         this.points.get(i).flags = i << 4;
      }

      Track copy = this.clone();
      TrackSimplifier a = new TrackSimplifier();
      GeoPoint t0 = this.getChild(0).clone();
      GeoPoint t1 = t0.clone();
      t1.x += 1000;
      double distance = GeoPoint.distanceBetween(t0, t1);
      copy.removeSpikes(0, 0);
      a.simplify(copy.points, 5.0 / distance);
      copy.refresh();
      copy.removeSpikes(0, 0);
      a.simplify(copy.points, 10.0 / distance);
      int count = copy.count();
      // The PathOptimizer limits are squared distances in the same scaling as the simplify
      // tolerances: 225, 625 and 9 over squaredDistance equal (15 / distance)², (25 / distance)²
      // and (3 / distance)².
      double squaredDistance = distance * distance;
      double shortSpanLimit = 225.0 / squaredDistance;
      PathOptimizer.removeShortSpurs(copy, 0, count, shortSpanLimit);
      PathOptimizer.removeCollinearRuns(copy, 0, copy.count(), shortSpanLimit, 625.0 / squaredDistance);
      copy.refresh();
      PathOptimizer.filterSharpTurns(copy, 0, copy.count(), 9.0 / squaredDistance, shortSpanLimit);

      for(int i = 1; i < copy.points.size() - 1; ++i) {
         TrackPoint p = copy.getChild(i);
         if (!p.isWaypoint()) {
            int ah = GeoFormat.angleDelta(p.tileX, p.tileY);
            int abs = Math.abs(ah);
            int type;
            // Turns from startingCutoff up to 60 degrees get type 2 for a positive delta or 8 for
            // a negative one; turns from 60 up to 160 get type 3 or 7; anything else is not
            // marked. Example: a delta of -75 gives 7.
            if (abs >= startingCutoff && abs < 60) {
               if (ah > 0) {
                  type = 2;
               } else {
                  type = 8;
               }
            } else if (abs >= 60 && abs < 160) {
               if (ah > 0) {
                  type = 3;
               } else {
                  type = 7;
               }
            } else {
               type = 0;
            }

            if (type != 0) {
               Waypoint wp;
               if (copy == this) {
                  if (p instanceof Waypoint) {
                     continue;
                  }

                  wp = copy.getEntry(i);
               } else {
                  // The copy's point still carries its original index in flags, so the mark lands
                  // on the matching point of this track; a point that is already a waypoint there
                  // is left as it is.
                  int j = p.flags >> 4;
                  if (this.getChild(j) instanceof Waypoint) {
                     continue;
                  }

                  wp = this.getEntry(j);
               }

               wp.setType(type);
               wp.flags |= 1;
            }
         }
      }

   }

   /**
    * Serializes to a JsonItem of type 11 keyed "ln": metadata only where it differs from the
    * defaults, each author as bytes, the point count as "size", and one binary column for each
    * attribute that any point uses. A "tips" array holds the waypoint data. Columns are written
    * with BitWriter, either as a first value followed by differences (leading number 0) or as
    * run-length pairs (leading number 1). Null points are skipped in every column.
    */
   public JsonItem toNode() {
      JsonItem track = new JsonItem(11, "ln", (String)null);
      track.putLong("id", this.uid);
      if (this.getName() != null && !this.getName().trim().equals("")) {
         track.putString("name", this.getName());
      }

      if (this.getGroup() != null && !this.getGroup().trim().equals("")) {
         track.putString("group", this.getGroup());
      }

      if (!this.visible) {
         track.putLong("visibility", 0L);
      }

      if (this.level != 1) {
         track.putLong("level", (long)this.level);
      }

      if (this.getValue() != null && !this.getValue().trim().equals("")) {
         track.putString("desc", this.getValue());
      }

      if (this.color != -1) {
         track.putLong("color", (long)this.color);
      }

      if (this.width != -1) {
         track.putLong("width", (long)this.width);
      }

      Vector<TimedEntry> authors = this.getAuthors();
      if (authors.size() > 0) {
         for(TimedEntry ti : authors) {
            track.putBytes("author", ti.toBytes());
         }
      }

      track.putLong("size", (long)this.points.size());
      boolean hasFlags = false;
      boolean hasTime = false;
      boolean hasRadius = false;
      boolean hasElev = false;
      boolean hasPressure = false;
      boolean hasTemperature = false;
      boolean hasVdop = false;
      boolean hasHdop = false;
      boolean hasAccuracy = false;
      boolean hasSatellites = false;
      boolean hasDeviceId = false;

      // This first pass only decides which optional columns are needed, so an attribute that is
      // zero everywhere, or a temperature of 100 everywhere, adds no column.
      for(int i = 0; i < this.points.size(); ++i) {
         TrackPoint p = this.points.elementAt(i);
         if (p != null) {
            if ((p.flags & 1) == 1) {
               hasFlags = true;
            }

            if (p.time != 0) {
               hasTime = true;
            }

            if (p.radius != 0) {
               hasRadius = true;
            }

            if (p.elevationRaw != 0) {
               hasElev = true;
            }

            if (p.pressure != 0) {
               hasPressure = true;
            }

            if (p.temperature != 100) {
               hasTemperature = true;
            }

            if (p.vdop != 0) {
               hasVdop = true;
            }

            if (p.hdop != 0) {
               hasHdop = true;
            }

            if (p.accuracy != 0) {
               hasAccuracy = true;
            }

            if (p.satellites != 0) {
               hasSatellites = true;
            }

            if (p.deviceId != 0) {
               hasDeviceId = true;
            }
         }
      }

      // coordinates are stored as deltas in coordinate state 1
      try {
         ByteArrayOutputStream bso = new ByteArrayOutputStream();
         BitWriter bsoWriter = new BitWriter(bso);
         ByteArrayOutputStream bsa = new ByteArrayOutputStream();
         BitWriter bsaWriter = new BitWriter(bsa);
         bsoWriter.writeNumber(0);
         bsaWriter.writeNumber(0);
         GeoPoint hp = null;

         for(int i = 0; i < this.points.size(); ++i) {
            TrackPoint gp0 = this.points.elementAt(i);
            GeoPoint gp;
            if (gp0 == null) {
               gp = hp;
            } else {
               // Points in another coordinate state are converted on a clone, so the stored point
               // keeps its own coordinates.
               if (gp0.coordState != 1) {
                  gp = gp0.clone();
                  gp.convertTo((byte)1);
               } else {
                  gp = gp0;
               }

               // The first point is written as is and every later one as the difference from the
               // previous one. Example: x values 1000, 1004, 1001 are written as 1000, 4, -3.
               if (hp != null) {
                  bsoWriter.writeNumber(gp.x - hp.x);
                  bsaWriter.writeNumber(gp.y - hp.y);
               } else {
                  bsoWriter.writeNumber(gp.x);
                  bsaWriter.writeNumber(gp.y);
               }
            }

            hp = gp;
         }

         bsoWriter.writeEnd();
         bsaWriter.writeEnd();
         track.putBytes("lngs", bso.toByteArray());
         track.putBytes("lats", bsa.toByteArray());
      } catch (Exception e) {
         e.printStackTrace();
      }

      // In this run-length column each run is written as its change of value from the previous
      // run, then the run length minus one. Example: flag bits 0, 0, 1, 1, 1 give the pairs (0, 1)
      // and (1, 2).
      if (hasFlags) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            int curValue = 0;
            int prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  int value = hp0.flags & 1;
                  if (gp == null) {
                     curValue = value;
                     runLength = 0;
                  } else if (curValue == value) {
                     ++runLength;
                  } else {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = value;
                     runLength = 0;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("atip", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Times, and below them raw elevations, pressure and accuracy, use the same difference
      // coding as the coordinates. Radius, temperature, vdop, hdop, satellites and device id use
      // the run-length coding.
      if (hasTime) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(0);
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     b.writeNumber(hp0.time);
                  } else {
                     b.writeNumber(hp0.time - gp.time);
                  }

                  gp = hp0;
               }
            }

            b.writeEnd();
            track.putBytes("time", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasElev) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(0);
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     b.writeNumber(hp0.elevationRaw);
                  } else {
                     b.writeNumber(hp0.elevationRaw - gp.elevationRaw);
                  }

                  gp = hp0;
               }
            }

            b.writeEnd();
            track.putBytes("ele", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasRadius) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            byte curValue = 0;
            byte prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     curValue = hp0.radius;
                     runLength = 0;
                  } else if (curValue != hp0.radius) {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = hp0.radius;
                     runLength = 0;
                  } else {
                     ++runLength;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("radi", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasPressure) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(0);
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     b.writeNumber(hp0.pressure);
                  } else {
                     b.writeNumber(hp0.pressure - gp.pressure);
                  }

                  gp = hp0;
               }
            }

            b.writeEnd();
            track.putBytes("pres", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasTemperature) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            byte curValue = 0;
            byte prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     curValue = hp0.temperature;
                     runLength = 0;
                  } else if (curValue != hp0.temperature) {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = hp0.temperature;
                     runLength = 0;
                  } else {
                     ++runLength;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("temp", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasVdop) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            byte curValue = 0;
            byte prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     curValue = hp0.vdop;
                     runLength = 0;
                  } else if (curValue != hp0.vdop) {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = hp0.vdop;
                     runLength = 0;
                  } else {
                     ++runLength;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("vdop", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasHdop) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            byte curValue = 0;
            byte prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     curValue = hp0.hdop;
                     runLength = 0;
                  } else if (curValue != hp0.hdop) {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = hp0.hdop;
                     runLength = 0;
                  } else {
                     ++runLength;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("hdop", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // tipIndex counts only non-null points, so a tip's idx matches its position in the columns,
      // which skip nulls as well.
      int tipIndex = 0;
      if (hasAccuracy) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(0);
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     b.writeNumber(hp0.accuracy);
                  } else {
                     b.writeNumber(hp0.accuracy - gp.accuracy);
                  }

                  gp = hp0;
               }
            }

            b.writeEnd();
            track.putBytes("accu", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasSatellites) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            byte curValue = 0;
            byte prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     curValue = hp0.satellites;
                     runLength = 0;
                  } else if (curValue != hp0.satellites) {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = hp0.satellites;
                     runLength = 0;
                  } else {
                     ++runLength;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("star", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (hasDeviceId) {
         try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            BitWriter b = new BitWriter(bs);
            b.writeNumber(1);
            int curValue = 0;
            int prevValue = 0;
            int runLength = -1;
            TrackPoint gp = null;

            for(int l = 0; l < this.points.size(); ++l) {
               TrackPoint hp0 = this.points.elementAt(l);
               if (hp0 != null) {
                  if (gp == null) {
                     curValue = hp0.deviceId;
                     runLength = 0;
                  } else if (curValue == hp0.deviceId) {
                     ++runLength;
                  } else {
                     b.writeNumber(curValue - prevValue);
                     b.writeNumber(runLength);
                     prevValue = curValue;
                     curValue = hp0.deviceId;
                     runLength = 0;
                  }

                  gp = hp0;
               }
            }

            if (runLength >= 0) {
               b.writeNumber(curValue - prevValue);
               b.writeNumber(runLength);
            }

            b.writeEnd();
            track.putBytes("devi", bs.toByteArray());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Each waypoint whose serialized navigation data is non-empty becomes an entry holding its
      // index, that data and its name.
      JsonItem tips = track.addArray("tips");

      for(int l = 0; l < this.points.size(); ++l) {
         TrackPoint hp0 = this.points.elementAt(l);
         if (hp0 != null) {
            if (hp0 instanceof Waypoint) {
               Waypoint hp1 = (Waypoint)hp0;
               String ntip = hp1.serializeNav();
               if (ntip != null && !ntip.trim().equals("")) {
                  JsonItem tip = new JsonItem(11, (String)null, (String)null);
                  tip.putLong("idx", (long)tipIndex);
                  tip.putString("tip", ntip);
                  tip.putString("name", hp1.name);
                  tips.addItem(tip);
               }
            }

            ++tipIndex;
         }
      }

      return track;
   }

   /**
    * Reads the items written by toNode in their stored order and appends the decoded points after
    * any existing ones. "size" must come before the columns, because it creates the count points
    * in coordinate state 1 that each column fills; pointMode is reset to 1 to match. "seg" instead
    * reads complete points item by item. Links, distances and caches are not computed here.
    */
   public void loadFromNode(JsonItem node) {
      System.currentTimeMillis();
      this.pointMode = 1;
      int count = 0;
      Vector<TrackPoint> newPoints = new Vector<>();

      for(int i = 0; i < node.size2(); ++i) {
         // Each item is decoded inside its own try, so a bad item is printed and skipped while the
         // rest still load.
         try {
            JsonItem t = node.getItem(i);
            if ("id".equals(t.getKey())) {
               this.setId(t.getLong());
            } else if ("group".equals(t.getKey())) {
               this.setGroup(t.getString());
            } else if (!"visibility".equals(t.getKey()) && !"visibility".equals(t.getKey())) {
               if ("level".equals(t.getKey())) {
                  this.level = t.getInt();
               } else if ("name".equals(t.getKey())) {
                  this.setName(t.getString());
               } else if ("desc".equals(t.getKey())) {
                  this.setValue(t.getString());
               } else if ("color".equals(t.getKey())) {
                  this.color = t.getInt();
               } else if ("width".equals(t.getKey())) {
                  this.width = t.getInt();
               } else if ("auth".equals(t.getKey()) || "author".equals(t.getKey())) {
                  this.addAuthor(TimedEntry.fromBytes(t.getBytes()));
               } else if ("seg".equals(t.getKey())) {
                  int j = t.size2();
                  newPoints.clear();

                  for(int k = 0; k < j; ++k) {
                     newPoints.addElement(TrackPoint.read(t.getItem(k)));
                  }
               } else if ("size".equals(t.getKey())) {
                  count = t.getInt();
                  newPoints.clear();

                  for(int k = 0; k < count; ++k) {
                     TrackPoint dp = new TrackPoint();
                     dp.coordState = 1;
                     newPoints.add(dp);
                  }
               } else if ("lngs".equals(t.getKey())) {
                  // Each column decodes into exactly count values, one per point created by
                  // "size".
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).x = x[j];
                  }
               } else if ("lats".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).y = x[j];
                  }
               } else if ("time".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).time = x[j];
                  }
               } else if ("atip".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     // Flags are ORed in, so bits already set on a point are kept.
                     newPoints.get(j).flags |= x[j];
                  }
               } else if ("radi".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).radius = (byte)x[j];
                  }
               } else if ("ele".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).elevation = newPoints.get(j).elevationRaw = x[j];
                  }
               } else if ("spee".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     // Speeds are stored in tenths, so 125 reads as 12.5.
                     newPoints.get(j).speed = (double)x[j] / 10.0;
                  }
               } else if ("pres".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).pressure = x[j];
                  }
               } else if ("temp".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).temperature = (byte)x[j];
                  }
               } else if ("vdop".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).vdop = (byte)x[j];
                  }
               } else if ("hdop".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).hdop = (byte)x[j];
                  }
               } else if ("accu".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).accuracy = (short)x[j];
                  }
               } else if ("star".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).satellites = (byte)x[j];
                  }
               } else if ("devi".equals(t.getKey())) {
                  int[] x = new int[count];
                  new ByteReader(t.getBytes()).readDeltaInts(x);

                  for(int j = 0; j < count; ++j) {
                     newPoints.get(j).deviceId = x[j];
                  }
               } else if ("tips".equals(t.getKey())) {
                  int j = t.size2();

                  for(int k = 0; k < j; ++k) {
                     // Each tip upgrades the point at its idx to a Waypoint carrying the stored
                     // navigation data and name.
                     int idx = t.getItem(k).getIntByKey("idx");
                     String data = t.getItem(k).getStringByKey("tip");
                     String atitle = t.getItem(k).getStringByKey("name");
                     Waypoint wp = newPoints.get(idx).asWaypoint();
                     wp.parseNavTip(data);
                     wp.name = atitle;
                     newPoints.set(idx, wp);
                  }
               }
            } else {
               // Reached only for "visibility"; any value whose string form is not "0" makes the
               // track visible.
               this.visible = !t.getString().equals("0");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      System.currentTimeMillis();
      if (newPoints.size() > 0) {
         // Decoded points are added after any points already present, not in place of them.
         this.points.addAll(newPoints);
      }

   }

   // Other names that callers use for the members above.
   public int size() {
      return this.getCount();
   }

   public TrackPoint first() {
      return this.getFirst();
   }

   public TrackPoint getLast() {
      return this.lastPoint();
   }

   public TrackPoint getPoint(int index) {
      return this.getChild(index);
   }

   /**
    * The point found by updateNextGap, or null before it has run or when the index is out of
    * range.
    */
   public TrackPoint getNextPoint() {
      return this.nextIndex >= 0 && this.nextIndex < this.getCount() ? this.getChild(this.nextIndex) : null;
   }

   public double getLength() {
      return this.totalLength();
   }

   public String getDescription() {
      return this.description;
   }

   public int[][] getSegments(int startIndex, int endIndex, int groupNo, IntRect hit, int[] allVertices) {
      return this.findSegments(startIndex, endIndex, groupNo, hit, allVertices);
   }

   public void splitLongSegments(float maxDistance) {
      this.simplifyThreshold(maxDistance);
   }

   public void resample(int tolerance) {
      this.simplifyBy(tolerance);
   }

   public void clear() {
      this.clearAll();
   }

   /**
    * A full refresh, not just a cache drop.
    */
   public void invalidate() {
      this.refresh();
   }

   public void addWaypoint(String name, GeoPoint p) {
      this.addPointNamed(name, p);
   }

   public void insertWaypoint(int index, String name, GeoPoint p) {
      this.addPoint(index, name, p);
   }

   public void insert(int index, String name, GeoPoint p) {
      this.addPoint(index, name, p);
   }

   public void addTimedPoint(int time, int elevation, GeoPoint p) {
      this.push(time, elevation, p);
   }
}
