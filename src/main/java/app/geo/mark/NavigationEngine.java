/*
 * Turns a recorded track into a compact binary route and guides the user along it by voice. load
 * calls encodeRoute to pack the track into a header and three blocks: point records, a spatial
 * index tree and waypoint marks. It then calls parseRouteData, which splits that blob into the
 * arrays everything else reads, and indexRoute can then sort extra waypoints into two MarkIndex
 * grids. Each GPS fix goes to onLocationUpdate, which works in local metres from the route origin.
 * It uses findNearest over the index tree to lock on or to measure how far off route the user is,
 * and calls advanceTo to move the target point forward. Progress is kept in the shared MapOptions
 * state, and every prompt passes through speak.
 */
package app.geo.mark;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SpeechText;
import app.chart.RouteLayer;
import app.core.KeyValueListener;
import app.drawing2.BitmapHolder;
import app.editor.MapEditor;
import app.json.JsonItem;
import app.map4.Track;
import app.motion.MotionTracker;
import app.track3.GpsBluetoothConnection;
import app.util.BitWriter;
import app.util.FileUtil;
import app.util.GeoFormat;
import app.util.IntRect;
import app.util.RetryTimeout;
import app.util.TrackPoint;
import app.util.Waypoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class NavigationEngine implements KeyValueListener {
   final int maxRange = 100;
   final int midRange = 50;
   final int warnRange = 30;
   final int closeRange = 20;
   final int nearRange = 15;
   final int alertRange = 10;
   final int minRange = 5;
   final int minTurnLevel = 3;
   public Track route = null;
   public RouteLayer guide = null;
   boolean active = false;
   /**
    * Lower corner (x, y) of the route bounds in coordinate mode 1, read from the route header, in
    * the units distanceMeters expects (100000 units per degree).
    */
   int[] origin = new int[2];
   /**
    * Metres per 1000 coordinate units along x and y, measured at the origin; toLocal and fromLocal
    * scale by these. For y, 1000 units give about 1113 m (6378137 × π / 18000), while x shrinks
    * with the cosine of latitude.
    */
   double[] scale = new double[2];
   /**
    * 1 when header flag 16 is set (load's bReverse); onLocationUpdate then takes the target point
    * itself as the nearest point instead of projecting onto the segment.
    */
   int mode = 0;
   /**
    * The whole encoded route; the three arrays below are copies of its blocks made by
    * parseRouteData.
    */
   byte[] routeData = null;
   /**
    * Point block: one 8-byte record per point holding x, y, elevation and a word with the 12-bit
    * length to the next point plus bits 16-17 of x and y. Records are addressed as index × 8, and
    * pointCount holds the block's byte length, so pointCount / 8 is the number of points.
    */
   byte[] pointData = null;
   /**
    * Block 1, the index tree records that findNearest reads through IndexEntry.parseRecords; the
    * first record is the root.
    */
   byte[] turnData = null;
   /**
    * Mark block: 4-byte records of point index and navigation level in ascending point order,
    * ending with the last point and type 20.
    */
   byte[] markData = null;
   /**
    * Navigation progress stored in MapOptions fields: typeCode is the target point index (-1 not
    * locked, -2 finished), offsetX/offsetY the target, markerSize/minZoom the previous point,
    * startX the segment length, centerLat the closest distance seen to the target,
    * priority/sortKey/angle the next turn mark and the route distance to it, style/layer/mode the
    * same for the next type 21 or 22 mark, and visible the off-route flag.
    */
   public MapOptions state = new MapOptions();
   /**
    * Root summary of the index tree (three 18-bit values), filled by parseRouteData.
    */
   Vec3 vector = new Vec3();
   /**
    * Custom waypoint names, looked up by the upper bits of a navLevel whose low byte is 0xFF;
    * encodeRoute refills it and turnName reads it.
    */
   public String[] names = new String[64];
   RetryTimeout cache = new RetryTimeout(5000, 5000);
   /**
    * Paces the periodic status prompt at the end of onLocationUpdate; its period comes from
    * setRefreshLevel.
    */
   RetryTimeout announceTimer = new RetryTimeout();
   /**
    * Off-route distance in metres above which the periodic prompt gives the way back instead of
    * the on-route text.
    */
   int announceDistance = 10;
   public MapEditor display = null;
   /**
    * Created when the class loads; the private constructor registers for setting changes and
    * applies the stored NLA and NILT levels.
    */
   static volatile NavigationEngine instance = new NavigationEngine();
   int rawLat;
   int rawLon;
   int rawHeading;
   int rawSpeed;
   int pointCount;
   int turnCount;
   int markCount;
   int rawTime = 0;
   /**
    * Waypoints within 30 m of the route, filed at their own local position by indexRoute.
    */
   MarkIndex nearGrid = null;
   /**
    * Waypoints farther from the route, filed at their nearest route point together with that
    * distance.
    */
   MarkIndex farGrid = null;

   private NavigationEngine() {
      GameEngine.addListener(this);
      // The defaults 6 and 3 select 180000 ms and 10 m from the tables in setRefreshLevel and
      // setAnnounceLevel.
      this.setRefreshLevel(GameEngine.getIntSetting("NLA", 6));
      this.setAnnounceLevel(GameEngine.getIntSetting("NILT", 3));
   }

   /**
    * Equirectangular distance between two points, with x as longitude and y as latitude in 1e-5
    * degree units. The longitude difference is scaled by the cosine of the mean latitude, both
    * axes use an Earth radius of 6378137 m, and π / 1.8e7 converts units to radians. Example: a y
    * difference of 1000 units gives 1000 × 6378137 × π / 1.8e7 ≈ 1113 m. The result is truncated
    * to whole metres.
    */
   public static int distanceMeters(int x1, int y1, int x2, int y2) {
      double dx = Math.cos((y1 + y2) / 200000.0 * 3.141592653589793 / 180.0) * 6.378137E06 * (x1 - x2) * 3.1415926
            / 1.8E07;
      double dy = (y1 - y2) * 6.378137E06 * 3.1415926 / 1.8E07;
      return (int) Math.sqrt(dx * dx + dy * dy);
   }

   /**
    * Finds the point on segment (x1, y1)→(x2, y2) closest to (px, py) and its distance, clamping to
    * the ends. length must be the segment length; a length of 0 gives the first end. The middle case uses the cross product
    * with the unit direction, so it is exact only when length matches the true length.
    */
   public static double[] nearestOnSegment(double px, double py, double x1, double y1, double x2, double y2, double length) {
      double[] result = new double[3];
      double rx = x2 - x1;
      double ry = y2 - y1;
      double qx = px - x1;
      double qy = py - y1;
      // With a length of 0 these divisions give NaN or infinity, but the length test comes first
      // in the condition below, so those values are not used.
      double dy = ry / length;
      double dx = rx / length;
      double proj = qx * dx + qy * dy;
      if(length == 0.0 || proj < 0.0) {
         result[0] = x1;
         result[1] = y1;
         result[2] = Math.sqrt(qx * qx + qy * qy);
      } else if(proj > length) {
         result[0] = x2;
         result[1] = y2;
         double ex = px - x2;
         double ey = py - y2;
         result[2] = Math.sqrt(ex * ex + ey * ey);
      } else {
         result[0] = x1 + rx * proj / length;
         result[1] = y1 + ry * proj / length;
         // Example: a segment along x of length 10 with q = (4, 3) gives proj 4 and a distance of
         // 3.
         result[2] = Math.abs(qy * dx - qx * dy);
      }
      return result;
   }

   public static NavigationEngine getInstance() {
      return instance;
   }

   /**
    * Replaces any active route: it stops the previous guide's recording, encodes the track with
    * bReverse stored as header flag 16, and parses the result back so that navigation reads only
    * the encoded bytes. The grids are cleared, so indexRoute must run after load. On failure,
    * encodeRoute's code picks the message: -4 too many points, -3 exception, -2 segment too long,
    * -1 route extent too large.
    */
   public boolean load(Track route, RouteLayer guide, boolean bReverse) {
      if(this.guide != null) {
         this.guide.stopRecording();
         this.guide = null;
      }

      int[] error = new int[1];
      this.routeData = this.encodeRoute(route, bReverse, error);
      if(this.routeData != null) {
         this.guide = guide;
         this.route = route;
         route.setStyle(this.state);
         this.nearGrid = null;
         this.farGrid = null;
         boolean ok = this.parseRouteData(this.routeData);
         this.active = ok;
         if(ok) {
            this.speak(SpeechText.format(30));
         }
         return ok;
      }
      String message;
      switch (error[0]) {
         case -4:
            message = GameEngine.getLocalizedString(1652);
            break;
         case -3:
            message = GameEngine.getLocalizedString(564);
            break;
         case -2:
            message = GameEngine.getLocalizedString(563);
            break;
         case -1:
            message = GameEngine.getLocalizedString(1651);
            break;
         default:
            message = "";
            break;
      }

      this.active = false;
      GameEngine.showMessage(GameEngine.getLocalizedString(1452) + message);
      return false;
   }

   /**
    * Needs a loaded route, because it uses this.route and findNearest over the parsed index. Each
    * waypoint is converted to coordinate mode 1 and local metres, then matched to its nearest
    * route point. Closer than 30 m it goes to nearGrid at its own position; otherwise it goes to
    * farGrid at that route point with the distance stored. Example: a waypoint 120 m off the route
    * is filed at the route point closest to it.
    */
   public void indexRoute(ArrayList<app.waypoint.Waypoint> marks) {
      IntRect bounds = this.route.getBounds();
      GeoPoint ref = new GeoPoint(bounds.x, bounds.y, this.route.getChild(0).coordState);
      this.nearGrid = new MarkIndex(ref, 100, 45);
      this.farGrid = new MarkIndex(ref, 1000, 320);

      for(app.waypoint.Waypoint target : marks) {
         Bounds nearest = new Bounds();
         GeoPoint converted = new GeoPoint(target.location);
         converted.convertTo((byte)1);
         int[] local = new int[2];
         this.toLocal(converted.x, converted.y, local);
         this.findNearest(local[0], local[1], nearest);
         int distance = nearest.maxY;
         MarkIndex grid;
         int midX;
         int midY;
         if(distance < 30) {
            grid = this.nearGrid;
            midX = local[0];
            midY = local[1];
         } else {
            grid = this.farGrid;
            // fromLocal turns the nearest route point back into coordinates, replacing the
            // waypoint's own position for the far grid.
            converted = this.fromLocal(nearest.minY, nearest.maxX);
            midX = nearest.minY;
            midY = nearest.maxX;
            distance = nearest.maxY;
         }

         grid.addMark(target, converted, midX, midY, distance);
      }
   }

   /**
    * Header: ushort total length, a version byte that must be 1, a flag byte whose low four bits
    * must be zero and whose value 16 selects mode 1, then two ints for the origin. Any exception,
    * for example a block running past the array, is printed and reported as false.
    */
   public boolean parseRouteData(byte[] data) {
      try {
         this.routeData = data;
         int totalLen = FileUtil.readUShort(this.routeData, 0);
         if(this.routeData[2] != (byte)1) {
            return false;
         } else if((this.routeData[3] & 15) != 0) {
            return false;
         } else {
            if((this.routeData[3] & 16) != 0) {
               this.mode = 1;
            } else {
               this.mode = 0;
            }

            this.origin[0] = FileUtil.readInt(this.routeData, 4);
            this.origin[1] = FileUtil.readInt(this.routeData, 8);
            // Measured 1000 units east and north of the origin, so scale holds metres per 1000
            // units at the route's corner.
            this.scale[0] = distanceMeters(this.origin[0], this.origin[1], this.origin[0] + 1000, this.origin[1]);
            this.scale[1] = distanceMeters(this.origin[0], this.origin[1], this.origin[0], this.origin[1] + 1000);
            int offset = 12;

            // blocks: 0 = track points, 1 = search index, 2 = turn marks
            int op;
            // Each block is an id byte, a byte not read here, a ushort length and the payload, so
            // offset advances by length + 4; ids other than 0 to 2 are skipped.
            while(offset < totalLen) {
               op = this.routeData[offset];
               int param = FileUtil.readUShort(this.routeData, offset + 2);
               byte[] blob = new byte[param];
               System.arraycopy(this.routeData, offset + 4, blob, 0, param);
               switch (op) {
                  case 0:
                     this.pointCount = param;
                     this.pointData = blob;
                     break;
                  case 1:
                     this.turnCount = param;
                     this.turnData = blob;
                     break;
                  case 2:
                     this.markCount = param;
                     this.markData = blob;
                     break;
               }

               offset += param + 4;
            }

            this.state.count = 0;

            int segments;
            // Adds up the 12-bit segment length of every 8-byte record, giving the route length in
            // metres; reset repeats this.
            for(segments = 0; segments < this.pointCount; segments += 8) {
               op = FileUtil.readUShort(this.pointData, segments + 6);
               this.state.count += op & 4095;
            }

            this.state.lineWidth = this.state.count;
            op = FileUtil.readUShort(this.turnData, 0);
            int e1 = FileUtil.readUShort(this.turnData, 2);
            int e2 = FileUtil.readUShort(this.turnData, 4);
            int segOpt = this.turnData[6] & 255;
            // Rebuilds the root's 18-bit values. The byte at offset 6 holds bits 16-17 of x at
            // bits 6-7, of y at bits 4-5 and of the third value at bits 2-3; the shifts by 10, 12
            // and 14 move each pair to bits 16-17 (mask 196608 = 0x30000).
            this.vector.set(op | segOpt << 10 & 196608, e1 | segOpt << 12 & 196608, e2 | segOpt << 14 & 196608);
            // Not locked: the next onLocationUpdate runs findNearest to choose the first target.
            this.state.typeCode = -1;
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Handles one fix, in this order: waypoint alerts (at most one per fix, which then returns),
    * the optional position relay, route following, turn prompts and the periodic status.
    */
   public void onLocationUpdate(int x, int y, int speed, int heading) {
      System.currentTimeMillis();
      if(this.state.typeCode == -2) {
         return;
      }
      // Brings headings above 180 into -180..180 before they are subtracted from bearings.
      if(heading > 180) {
         heading -= 360;
      }

      int reverse = 0;
      if(this.mode == 1) {
         reverse = 1;
      }

      // The fix arrives in the network manager's coordinate mode and is converted to mode 1, the
      // mode of the route origin.
      GeoPoint position = new GeoPoint(x, y, GameEngine.getNetworkManager().getCoordMode());
      position.convertTo((byte)1);
      int posY = position.y;
      int posX = position.x;
      int[] local = new int[2];
      this.toLocal(posX, posY, local);
      // Near marks fire within 30 m (900 is 30 squared) of the current local position; visited
      // stops each one from repeating until reset clears it.
      if(this.nearGrid != null && this.nearGrid.markIndex.size() > 0) {
         ArrayList<MarkItem> marks = this.nearGrid.getCell(local[0], local[1]);
         if(marks != null) {
            for(MarkItem mark : marks) {
               if(mark.visited) {
                  continue;
               }

               double dy = mark.ym - local[1];
               double dx = mark.xm - local[0];
               if(dx * dx + dy * dy < 900.0) {
                  mark.visited = true;
                  this.speak("叮咚 " + SpeechText.format(28, mark.tag));
                  return;
               }
            }
         }
      }

      if(this.farGrid != null && this.farGrid.markIndex.size() > 0) {
         ArrayList<MarkItem> marks = this.farGrid.getCell(local[0], local[1]);
         if(marks != null) {
            for(MarkItem mark : marks) {
               if(mark.visited) {
                  continue;
               }

               double dy = mark.ym - local[1];
               double dx = mark.xm - local[0];
               double dist2 = dx * dx + dy * dy;
               // A far mark must be inside its own radius and within 30 m; the prompt gives the
               // distance from the actual waypoint and the direction to it.
               if(dist2 < mark.radiusSq && dist2 < 900.0) {
                  mark.visited = true;
                  String distStr = FileUtil.formatKm(GeoPoint.distanceBetween(mark.source.location, new GeoPoint(posX, posY, (byte)1)));
                  // Compass bearing: -atan2(dlat, dlon) in degrees + 90 puts north at 0 and east
                  // at 90; a mark due north gives atan2 = 90 and bearing 0.
                  int bearing = (int)(-Math.atan2(mark.lat - posY / 100000.0, mark.lon - posX / 100000.0) * 180.0 / 3.141592653589793) + 90;
                  // Above speed 2 the direction is relative to the heading; otherwise it is an
                  // absolute compass point.
                  String dir = speed > 2?GeoFormat.compassPointName(bearing - heading):GeoFormat.compassPoint(bearing);
                  this.speak("叮咚 " + SpeechText.format(37, "name", mark.tag, "direction", dir, "distance", distStr));
                  String feed = mark.source.feed;
                  if(feed != null && feed.length() > 2) {
                     // A feed that looks like a JSON object or array is parsed, and the text of
                     // each entry with type 0 is spoken; any other feed longer than two characters
                     // is spoken as it is.
                     if(feed.startsWith("{") && feed.endsWith("}") || feed.startsWith("[") && feed.endsWith("]")) {
                        JsonItem array = new JsonItem();

                        try {
                           array.parse(feed);
                           if(array.isArray()) {
                              for(int entry = 0; entry < array.size2(); ++entry) {
                                 JsonItem item = array.getItem(entry);
                                 if(item.getIntByKey("type") == 0) {
                                    this.speak(item.getStringByKey("text") + ",");
                                 }
                              }
                           } else if(array.getIntByKey("type") == 0) {
                              this.speak(array.getStringByKey("text") + ",");
                           }
                        } catch (Exception e) {
                           GameEngine.logException(e);
                        }
                     } else {
                        this.speak(feed);
                     }
                  }

                  return;
               }
            }
         }
      }

      // Relays the converted position over the storage channel, but only in loop mode with the
      // channel open and connected.
      if(GameEngine.getStorage().isOpen() && GameEngine.getStorage().isConnected() && GameEngine.getNetworkManager().isLoopMode()) {
         this.sendPosition(position.x, position.y, speed, heading);
      }

      // Signed local metres from the origin, computed with distanceMeters on each axis; the sign
      // depends on which side of the origin the fix lies.
      int distanceX = distanceMeters(posX, posY, this.origin[0], posY);
      final int endX = distanceX * (posX < this.origin[0]?-1:1);
      int distanceY = distanceMeters(posX, posY, posX, this.origin[1]);
      int endY = distanceY * (posY < this.origin[1]?-1:1);
      this.state.endX = endX;
      this.state.endY = endY;
      boolean gap = this.state.typeCode == -1;
      // Off-track tolerance in metres, scaled from MotionTracker.rate.
      int threshold = (int)(MotionTracker.rate * 1000.0);
      double remaining = 0.0;
      int i = 0;
      int nearX = 0;
      int nearY = 0;

      // Each pass either settles (break), returns, or moves the target forward with advanceTo and
      // checks again; the 1000-pass cap limits how many points one fix can skip. While unlocked,
      // offTrack is forced to 100000 so the findNearest branch runs, and if that does not lock on,
      // the second pass returns.
      while(i < 1000) {
         ++i;
         if(this.state.typeCode == -2) {
            return;
         }

         if(i > 1 && this.state.typeCode == -1) {
            return;
         }

         double offTrack;
         if(this.state.typeCode == -1) {
            offTrack = 100000.0;
         } else {
            if(reverse == 0) {
               // Projects the fix onto the segment from the previous point (markerSize, minZoom)
               // to the target (offsetX, offsetY), with startX as its length; the nearest point is
               // kept in maxZoom/padding.
               double[] cur = nearestOnSegment(endX, endY, this.state.markerSize, this.state.minZoom, this.state.offsetX, this.state.offsetY, this.state.startX);
               nearX = (int)cur[0];
               nearY = (int)cur[1];
               this.state.maxZoom = nearX;
               this.state.padding = nearY;
               offTrack = cur[2];
            } else {
               nearX = this.state.offsetX;
               nearY = this.state.offsetY;
               this.state.maxZoom = nearX;
               this.state.padding = nearY;
               offTrack = 0.0;
            }

            // remaining is the straight-line distance to the target, and centerLon the distance to
            // the segment start.
            remaining = this.distance2d(endX, endY, this.state.offsetX, this.state.offsetY);
            this.state.centerLon = this.distance2d(endX, endY, this.state.markerSize, this.state.minZoom);
         }

         if(offTrack < threshold) {
            // Back within tolerance after being off route: clears the flag and says which way the
            // target lies.
            if(this.state.visible) {
               this.state.visible = false;
               int bearing = (int)(-Math.atan2(this.state.offsetY - endY, this.state.offsetX - endX) * 180.0 / 3.141592653589793) + 90;
               String dir = speed > 2?GeoFormat.compassPointName(bearing - heading):GeoFormat.compassPoint(bearing);
               this.speak("叮咚 " + SpeechText.format(27, dir));
            }

            // The nearest point equals the target only when the projection runs past the segment
            // end, meaning the target was passed.
            if(nearX != this.state.offsetX || nearY != this.state.offsetY) {
               double last = this.state.centerLat;
               // centerLat is the closest distance to the target so far (advanceTo resets it to
               // Integer.MAX_VALUE); while the user is still closing in, store it and stop.
               if(last >= remaining) {
                  this.state.centerLat = remaining;
                  break;
               }

               // Moving away after coming within 30 m: the target counts as passed once the
               // distance has grown more than 10 m beyond the closest. Example: closest 12 m, now
               // 25 m advances, while now 20 m waits.
               if(last < 30.0) {
                  if(!(last + 10.0 < remaining)) {
                     break;
                  }

                  this.advanceTo(this.state.typeCode + 1);
               } else if(this.state.centerLon > this.state.startX + 30) {
                  this.advanceTo(this.state.typeCode + 1);
               } else {
                  // Otherwise the user is drifting away from a target never reached. After more
                  // than 10 m of drift, and at most once per 10 s, the closest distance is reset
                  // and the direction to the target is spoken.
                  if(remaining - last > 10.0) {
                     long now = System.currentTimeMillis() / 1000L;
                     if(now - this.state.lastPromptTime > 10L) {
                        this.state.centerLat = remaining;
                        int bearing = (int)(-Math.atan2(this.state.offsetY - endY, this.state.offsetX - endX) * 180.0 / 3.141592653589793) + 90;
                        this.speak("叮咚 " + SpeechText.format(21, speed > 2?GeoFormat.compassPointName(bearing - heading):GeoFormat.compassPoint(bearing)));
                        this.state.lastPromptTime = (int)(System.currentTimeMillis() / 1000L);
                     }
                  }
                  break;
               }
            } else {
               this.advanceTo(this.state.typeCode + 1);
            }
         } else {
            // Off the segment by the tolerance or more, or not locked: search the whole route.
            // outer.minX is the segment start index (-1 if none), minY/maxX the nearest point and
            // maxY its distance.
            Bounds outer = new Bounds();
            this.findNearest(endX, endY, outer);
            boolean onTrack = outer.maxY < threshold && outer.minX >= 0;
            this.state.position = this.fromLocal(this.state.maxZoom = outer.minY, this.state.padding = outer.maxX);
            // Both cases move the target to the end of the nearest segment; for minX -1 this is
            // advanceTo(0), which changes nothing.
            if(onTrack) {
               this.advanceTo(outer.minX + 1);
            } else {
               this.advanceTo(outer.minX + 1);
               boolean announce;
               if(this.state.visible) {
                  int dist = outer.maxY;
                  int radius = this.state.radius;
                  // While already off route, repeat only if the distance is under 55 m and has
                  // changed by at least 10 m since the last prompt. Example: last 20 m, now 28 m
                  // stays silent, now 31 m speaks.
                  if(dist > radius ? dist >= 55 || dist - radius < 10 : dist >= 55 || radius - dist < 10) {
                     announce = false;
                  } else {
                     this.state.radius = dist;
                     announce = true;
                  }
               } else {
                  // First departure from the route: note the time, set the off-route flag and
                  // always speak.
                  this.state.alpha = (int)(System.currentTimeMillis() / 1000L);
                  this.state.visible = true;
                  this.state.radius = outer.maxY;
                  announce = true;
               }

               if(announce) {
                  int bearing = (int)(-Math.atan2(outer.maxX - endY, outer.minY - endX) * 180.0 / 3.141592653589793) + 90;
                  String name = speed > 2?GeoFormat.compassPointName(bearing - heading):GeoFormat.compassPoint(bearing);
                  String dist1 = FileUtil.formatKm(outer.maxY / 1000.0);
                  // columns and rows keep this bearing and distance for getTurnDirection.
                  this.state.columns = bearing;
                  this.state.rows = outer.maxY;
                  this.speak("叮咚 " + SpeechText.format(22, "direction", name, "distance", dist1));
               }
               return;
            }
         }
      }

      // Distance to the next turn: the straight-line distance to the target plus the route length
      // from the target to the turn mark (angle).
      double totalLen = remaining + this.state.angle;
      // gap is true when this fix locked onto the route, so the user is told which way to head.
      if(gap) {
         int bearing = (int)(-Math.atan2(this.state.offsetY - endY, this.state.offsetX - endX) * 180.0 / 3.141592653589793) + 90;
         this.speak("叮咚 " + SpeechText.format(21, GeoFormat.compassPoint(bearing)));
      }

      // weight holds the last stage announced for the current turn; advanceTo sets it to 0 when
      // the turn changes, and the 0 here reopens all three stages.
      if(this.state.weight == 0) {
         this.state.weight = 100000000;
      }

      // Three stages, each spoken once per turn as weight drops: 100–130 m (spoken only above
      // speed 12), 25–35 m and under 5 m. Example: at 118 m weight goes from 100000000 to 100, at
      // 30 m to 30 and at 3 m to 5.
      if(totalLen < 130.0 && totalLen > 100.0 && this.state.weight > 160) {
         this.state.weight = 100;
         if(speed > 12) {
            int unitMode = GameEngine.udMode;
            String distance = unitMode != 1?FileUtil.formatDistance(100, unitMode != 2?0:3):FileUtil.formatDistance(300, 2);
            this.speak("叮咚 " + SpeechText.format(24, "distance", distance, "turn", this.turnName(this.state.sortKey)));
         }
      } else if(totalLen < 35.0 && totalLen > 25.0 && this.state.weight > 45) {
         this.state.weight = 30;
         this.speak("叮咚 " + SpeechText.format(31, this.turnName(this.state.sortKey)));
      } else if(totalLen < 5.0 && this.state.weight > 10) {
         this.state.weight = 5;
         // Type 20 is the mark encodeRoute appends for the last point, so arriving there ends
         // navigation outside loop mode.
         if(this.state.sortKey == 20 && !GameEngine.getNetworkManager().isLoopMode()) {
            this.stop();
         } else if(speed < 6) {
            this.speak(SpeechText.format(32, this.turnName(this.state.sortKey)));
         }
      }

      // Periodic status: when off route by more than announceDistance it gives the direction and
      // distance to the nearest route point, otherwise the on-route text.
      if(this.announceTimer.isExpired()) {
         String text;
         Bounds nearest = new Bounds();
         this.findNearest(endX, endY, nearest);
         if(nearest.maxY > this.announceDistance) {
            int bearing = (int)(-Math.atan2(nearest.maxX - endY, nearest.minY - endX) * 180.0 / 3.141592653589793) + 90;
            String dir = speed > 2?GeoFormat.compassPointName(bearing - heading):GeoFormat.compassPoint(bearing);
            String dist = FileUtil.formatKm(nearest.maxY / 1000.0);
            this.state.columns = bearing;
            this.state.rows = nearest.maxY;
            text = "叮咚 " + SpeechText.format(22, "direction", dir, "distance", dist);
         } else {
            text = SpeechText.format(29);
         }

         this.speak(text);
      }

   }

   public void setFix(int lat, int lon, int heading, int speed, int gpsTime) {
      this.rawLat = lat;
      this.rawLon = lon;
      this.rawHeading = heading;
      this.rawSpeed = speed;
      this.rawTime = gpsTime;
   }

   /**
    * Restarts navigation on the same route: it recomputes the total length, marks every waypoint
    * unvisited and unlocks (-1), so the next fix locks on again through findNearest. In loop mode,
    * stop and advanceTo call this instead of ending.
    */
   public void reset() {
      this.state.count = 0;

      int fullLen;
      for(fullLen = 0; fullLen < this.pointCount; fullLen += 8) {
         int triple = FileUtil.readUShort(this.pointData, fullLen + 6);
         this.state.count += triple & 4095;
      }

      if(this.nearGrid != null) {
         this.nearGrid.clearVisited();
      }

      if(this.farGrid != null) {
         this.farGrid.clearVisited();
      }

      this.state.lineWidth = this.state.count;
      this.state.typeCode = -1;
   }

   /**
    * Every prompt comes through here and is written with GameEngine.logInfo.
    */
   void speak(String text) {
      GameEngine.logInfo(text);
   }

   /**
    * Levels 0–6 pick the distance in metres, e.g. 3 gives 10 m; other levels throw
    * ArrayIndexOutOfBoundsException.
    */
   void setAnnounceLevel(int i) {
      int[] values = new int[]{1, 3, 5, 10, 15, 20, 30};
      this.announceDistance = values[i];
   }

   /**
    * Levels 0–8 pick announceTimer's period in milliseconds; 0 uses Integer.MAX_VALUE, and 4 gives
    * 60000 ms.
    */
   void setRefreshLevel(int i) {
      int[] values = new int[]{Integer.MAX_VALUE, 10000, 20000, 30000, 60000, 120000, 180000, 300000, 600000};
      int refreshTime = values[i];
      this.announceTimer.configure(refreshTime, refreshTime);
   }

   /**
    * Makes point typeIndex the target and takes the point before it as the segment start, so index
    * 0 is never a target and values below 1 are ignored. Reaching the last point's index or beyond
    * finishes the route (stop, or reset in loop mode). The distances to the next turn (angle) and
    * to the next type 21/22 mark (mode) are updated on a single step forward and rescanned from
    * markData otherwise.
    */
   void advanceTo(int typeIndex) {
      if(typeIndex < 1) {
         return;
      }
      if (state.typeCode == typeIndex) {
         return;
      }
      if (typeIndex >= pointCount / 8) {
         state.typeCode = -2;
         if (!GameEngine.getNetworkManager().isLoopMode()) {
            stop();
         } else {
            reset();
         }
         return;
      }
      // Rescan when unlocked, when the old target was that mark itself, when jumping to index 1,
      // or on any step other than +1. On a plain step, the length stored at the old target (its
      // distance to the new target) is subtracted instead.
      int skipMode = state.typeCode == -1 || state.style == state.typeCode || typeIndex == 1 || typeIndex != state.typeCode + 1 ? 1 : 0;
      if (skipMode == 0) {
         state.mode -= FileUtil.readUShort(pointData, state.typeCode * 8 + 6) & 4095;
      }
      // The same rule applies to the next turn mark (priority) and its distance (angle).
      int skipAngle = state.typeCode == -1 || state.priority == state.typeCode || typeIndex == 1 || typeIndex != state.typeCode + 1 ? 1 : 0;
      if (skipAngle == 0) {
         state.angle -= FileUtil.readUShort(pointData, state.typeCode * 8 + 6) & 4095;
      }
      state.typeCode = typeIndex;
      // Starts closest-approach tracking afresh for the new target.
      state.centerLat = Integer.MAX_VALUE;
      route.setAnchor(typeIndex);
      state.scaleX = 0;
      state.offsetX = FileUtil.readUShort(pointData, state.typeCode * 8 + 0);
      state.offsetY = FileUtil.readUShort(pointData, state.typeCode * 8 + 2);
      int flag = FileUtil.readUShort(pointData, state.typeCode * 8 + 6);
      // Restores bits 16-17 of x and y, which encodeRoute stored at bits 14-15 and 12-13 of the
      // packed word.
      state.offsetX |= (flag << 2) & 196608;
      state.offsetY |= (flag << 4) & 196608;
      state.markerSize = FileUtil.readUShort(pointData, (state.typeCode - 1) * 8 + 0);
      state.minZoom = FileUtil.readUShort(pointData, (state.typeCode - 1) * 8 + 2);
      state.startX = FileUtil.readUShort(pointData, (state.typeCode - 1) * 8 + 6);
      state.markerSize |= (state.startX << 2) & 196608;
      state.minZoom |= (state.startX << 4) & 196608;
      // startX keeps only the 12-bit length from the previous point to the target.
      state.startX &= 4095;
      double dx = state.offsetX - state.markerSize;
      double dy = state.offsetY - state.minZoom;
      // Segment heading as a compass angle: 90 minus atan2 in degrees lies in [-90, 270), so
      // negative values get 360 added. A westward segment gives 90 - 180 = -90, stored as 270.
      state.startY = (int) (90.0 - 180.0 * Math.atan2(dy, dx) / 3.141592653589793);
      if (state.startY > 360) {
         state.startY %= 360;
      } else if (state.startY < 0) {
         state.startY += 360;
      }
      if (skipAngle != 0) {
         if (state.typeCode > 0) {
            int lastTurn = state.priority;
            state.priority = 0;
            state.angle = 0;
            state.sortKey = -1;
            int j = 0;
            // Marks are in ascending point order, and the first one at or after the new target
            // becomes the next turn; for routes from encodeRoute the final type 20 mark always
            // qualifies.
            while (j < markData.length) {
               int distance = (short) FileUtil.readUShort(markData, j);
               if (distance < typeIndex) {
                  j += 4;
                  continue;
               }
               state.sortKey = (short) FileUtil.readUShort(markData, j + 2);
               state.priority = (short) distance;
               // A different turn resets weight so its distance prompts can play.
               if (distance != lastTurn) {
                  state.weight = 0;
               }
               break;
            }
            // angle adds up the segment lengths from the target to the turn point, giving the
            // route distance between them.
            for (int curIndex = typeIndex; curIndex < state.priority; ++curIndex) {
               state.angle += FileUtil.readUShort(pointData, curIndex * 8 + 6) & 4095;
            }
         }
      }
      if (skipMode != 0 && state.typeCode > 0) {
         state.style = 0;
         state.mode = 0;
         state.layer = -1;
         int j = 0;
         while (j < markData.length) {
            int distance = (short) FileUtil.readUShort(markData, j);
            if (distance < typeIndex) {
               j += 4;
               continue;
            }
            int flag2 = FileUtil.readUShort(markData, j + 2);
            int type = flag2 & 255;
            // Only types 21 and 22 (the tent and water icons) count for style/layer.
            if (type != 21 && type != 22) {
               j += 4;
               continue;
            }
            state.layer = (short) flag2;
            state.style = (short) distance;
            break;
         }
         for (int curIndex = typeIndex; curIndex < state.style; ++curIndex) {
            state.mode += FileUtil.readUShort(pointData, curIndex * 8 + 6) & 4095;
         }
      }
      if (state.typeCode > 0) {
         state.lineWidth = 0;
         // lineWidth becomes the route length from the target to the last point.
         for (int curIndex = state.typeCode; curIndex < pointData.length / 8 - 1; ++curIndex) {
            state.lineWidth += FileUtil.readUShort(pointData, curIndex * 8 + 6) & 4095;
         }
      } else {
         state.lineWidth = state.count;
      }
   }

   /**
    * Speaks which way to go, aiming 60 m ahead along the route. If the recorded distance to the
    * target is at least 60 m it aims at the target. Otherwise it walks the segments from the
    * target, adding each length, and interpolates the point where 60 m is reached, or takes the
    * last point. It then speaks the distance to the next turn.
    */
   public void announceDirection() {
      double remaining = state.centerLat;
      int j = state.typeCode;
      double x;
      double y;
      if (!(remaining >= 60.0)) {
         while (true) {
            if (!(remaining < 60.0)) {
               y = 0.0;
               x = 0.0;
               break;
            }
            int baseX = j * 8;
            // readShort reads the ushort at base + 2 × k: fields 0, 1 and 3 are this record's x, y
            // and packed word, and fields 4, 5 and 7 are the next record's.
            int typeX = readShort(pointData, baseX, 0);
            int typeY = readShort(pointData, baseX, 1);
            int flags = readShort(pointData, baseX, 3);
            if (j == pointCount / 8 - 1) {
               x = flags << 2 & 196608 | typeX;
               y = typeY | flags << 4 & 196608;
               break;
            }
            int nextX = readShort(pointData, baseX, 4);
            int nextY = readShort(pointData, baseX, 5);
            int nextFlags = readShort(pointData, baseX, 7);
            double length = flags & 4095;
            double reach = length + remaining;
            // interpolate the point 60 m further along the route
            if (reach > 60.0) {
               int startX = flags << 2 & 196608 | typeX;
               // Example: 20 m to the target and a 50 m segment give rest 40, so the aim point is
               // 40/50 = 80 % of the way to the next point.
               double rest = 60.0 - remaining;
               x = startX + ((nextFlags << 2 & 196608 | nextX) - startX) * rest / length;
               int startY = typeY | flags << 4 & 196608;
               y = ((nextFlags << 4 & 196608 | nextY) - startY) * rest / length + startY;
               break;
            }
            ++j;
            remaining = reach;
         }
      } else {
         x = state.offsetX;
         y = state.offsetY;
      }
      // Absolute compass bearing from the fix (endX, endY); values below 0 are moved into 0–359.
      int k = (int) (-Math.atan2(y - state.endY, x - state.endX) * 180.0 / 3.1415926) + 90;
      String direction = GeoFormat.compassPoint(k < 0 ? k + 360 : k);
      speak(SpeechText.format(21, direction));
      announceRemaining();
   }

   /**
    * The recorded distance to the target plus the route length from there to the turn, spoken in
    * km with the turn's name.
    */
   public void announceRemaining() {
      String distText = FileUtil.formatKm((state.centerLat + state.angle) / 1000.0);
      speak(SpeechText.format(24, "distance", distText, "turn", turnName(state.sortKey)));
   }

   /**
    * Converts coordinates to metres east and north of the origin, truncating toward zero. Example:
    * 500 units east with scale[0] = 800 gives 400 m.
    */
   public void toLocal(int x, int y, int out[]) {
      double x1 = x - origin[0];
      out[0] = (int) ((x1 * scale[0]) / 1000D);
      double y2 = y - origin[1];
      out[1] = (int) ((y2 * scale[1]) / 1000D);
   }

   /**
    * Inverse of toLocal, truncating back to coordinate units. x * 1000 uses int arithmetic, which
    * holds for 18-bit local values.
    */
   public GeoPoint fromLocal(int x, int y) {
      double factor1 = x * 1000;
      double factor2 = y * 1000;
      double x1 = origin[0] + factor1 / scale[0];
      double y2 = origin[1] + factor2 / scale[1];
      return new GeoPoint((int) x1, (int) y2, (byte) 1);
   }

   /**
    * Builds the blob that parseRouteData reads, returning null with a code in current[0] on
    * failure: 8192 or more points (-4), a bounding box or point beyond 262143 m (-1), a segment
    * over 4095 m after splitting (-2), or any exception (-3). It also rewrites the navLevel of
    * custom-named waypoints on the track.
    */
   byte[] encodeRoute(Track t, boolean bHavePrefetch, int current[]) {
      System.currentTimeMillis();
      try {
         if (t.count() >= 8192) {
            current[0] = -4;
            return null;
         }
         byte pointModel = t.pointMode;
         IntRect bounds = t.getBounds();
         GeoPoint low = new GeoPoint(bounds.x, bounds.y, pointModel);
         low.convertTo((byte) 1);
         GeoPoint high = new GeoPoint(bounds.x + bounds.width, bounds.y + bounds.height, pointModel);
         high.convertTo((byte) 1);
         int maxDistance = distanceMeters(high.x, high.y, low.x, high.y);
         int heightDistance = distanceMeters(high.x, high.y, high.x, low.y);
         // 262143 is 2^18 - 1, the most a 16-bit field plus two packed high bits can hold.
         if (maxDistance <= 262143 && heightDistance <= 262143) {
            t.splitLongSegments(4.095F);
            int[][] grid = new int[t.count()][4];
            // Walks backwards so the next point's coordinates are already in grid when the length
            // to it is computed. Each row holds metres east and north of the low corner, the raw
            // elevation, and the whole-metre length to the next point (0 for the last).
            for (int c = t.count() - 1; c >= 0; --c) {
               TrackPoint point = t.getChild(c);
               GeoPoint p = point.clone();
               p.convertTo((byte) 1);
               int relX = distanceMeters(p.x, p.y, low.x, p.y);
               int relY = distanceMeters(p.x, p.y, p.x, low.y);
               if (relX > 262143 || relY > 262143) {
                  current[0] = -1;
                  return null;
               }
               int[] doub = grid[c];
               doub[0] = relX;
               doub[1] = relY;
               doub[2] = point.elevationRaw;
               if (c != t.count() - 1) {
                  int next = c + 1;
                  t.getChild(next).clone().convertTo((byte) 1);
                  int prevX = grid[next][0];
                  int prevY = grid[next][1];
                  int dx = relX - prevX;
                  int dy = relY - prevY;
                  int maxdist = (int) Math.sqrt(dx * dx + dy * dy);
                  // Lengths must fit the 12 bits of the packed word.
                  if (maxdist > 4095) {
                     current[0] = -2;
                     return null;
                  }
                  grid[c][3] = maxdist;
               } else {
                  grid[c][3] = 0;
               }
            }
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            BitWriter bw1 = new BitWriter(baos1);
            // Point i lands at byte i × 8, which is how advanceTo, scanSegments and
            // announceDirection address it.
            for (int pointI = 0; pointI < t.count(); pointI++) {
               bw1.writeShort(grid[pointI][0]);
               bw1.writeShort(grid[pointI][1]);
               bw1.writeShort(grid[pointI][2]);
               int[] row = grid[pointI];
               // bits 16-17 of x and y are packed above the 12-bit segment length
               int packed = row[3] | row[0] >> 16 << 14;
               bw1.writeShort(row[1] >> 16 << 12 | packed);
            }
            byte[] rawPoints = baos1.toByteArray();
            baos1.close();
            QuadTree tree = new QuadTree();
            tree.build(grid, 32, 7);
            Vector<QuadTreeNode> nodes = tree.toList();
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            BitWriter bw2 = new BitWriter(baos2);
            // Index records in tree.toList order: summary x, y and z as 16-bit fields, a byte with
            // their bits 16-17, the list position of the first child (0 for a leaf) and a
            // start/end point range. findNearest visits a node's two children at consecutive
            // positions.
            for (int nodeI = 0; nodeI < nodes.size(); nodeI++) {
               QuadTreeNode n = nodes.get(nodeI);
               bw2.writeShort((int) n.summary.x);
               bw2.writeShort((int) n.summary.y);
               bw2.writeShort((int) n.summary.z);
               Vec3 summary = n.summary;
               int highX = (int) summary.x >> 16 << 6;
               bw2.writeByte((int) summary.y >> 16 << 4 | highX | (int) summary.z >> 16 << 2);
               QuadTreeNode[] children = n.children;
               if (children == null) {
                  bw2.writeByte(0);
               }
               else {
                  bw2.writeByte(children[0].order);
               }
               bw2.writeShort(n.start);
               bw2.writeShort(n.end);
            }
            byte[] treeData = baos2.toByteArray();
            baos2.close();

            // names is rebuilt for this route; the array is created at the first waypoint whose
            // navLevel low byte is 0xFF.
            this.names = null;
            ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
            BitWriter bw3 = new BitWriter(baos3);
            int wCount = 0;
            for (int pointIndex = 0; pointIndex < t.count(); pointIndex++) {
               TrackPoint pt = t.getChild(pointIndex);
               if (pt instanceof Waypoint) {
                  Waypoint wp = (Waypoint) pt;
                  bw3.writeShort(pointIndex);
                  int level = wp.navLevel;
                  // A custom-named waypoint gets its running number in the upper bits; the third
                  // one becomes 2 << 8 | 0xFF = 767, which turnName maps back to names[2].
                  if ((level & 0xFF) == 0xFF) {
                     if (names == null) {
                        names = new String[64];
                     }
                     names[wCount] = wp.name;
                     wp.navLevel = wCount << 8 | level & 0xFF;
                     wCount++;
                  }
                  bw3.writeShort(wp.navLevel);
               }
            }
            // Terminal mark: the last point with type 20, which makes arrival a turn announcement
            // and gives advanceTo's scan a match.
            bw3.writeShort(t.count() - 1);
            bw3.writeShort(20);
            byte[] wayData = baos3.toByteArray();
            baos3.close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            BitWriter writer = new BitWriter(output);
            // Total length: a 12-byte header plus three blocks, each with a 4-byte header.
            writer.writeShort(12 + 4 + rawPoints.length + 4 + treeData.length + 4 + wayData.length);
            writer.writeByte(1);
            // Value 16 marks bHavePrefetch; parseRouteData turns it into mode 1.
            writer.writeByte(0 | (bHavePrefetch ? 16 : 0));

            writer.writeInt(low.x);
            writer.writeInt(low.y);

            writer.writeByte(0);
            writer.writeByte(0);
            writer.writeShort(rawPoints.length);
            writer.writeBytes(rawPoints);
            writer.writeByte(1);
            writer.writeByte(0);
            writer.writeShort(treeData.length);
            writer.writeBytes(treeData);
            writer.writeByte(2);
            writer.writeByte(0);
            writer.writeShort(wayData.length);
            writer.writeBytes(wayData);

            return output.toByteArray();
         }
         current[0] = -1;
         return null;
      } catch (Exception error) {
         current[0] = -3;
         error.printStackTrace();
         return null;
      }
   }

   /**
    * Sends the position as a text line such as "$GPSTNAV,123,456,5,90," followed by CR LF over the
    * storage channel.
    */
   void sendPosition(int x, int y, int speed, int degree) {
      String line = "$GPSTNAV," + x + "," + y + "," + speed + "," + degree + ",\r\n";
      GpsBluetoothConnection conn = (GpsBluetoothConnection) GameEngine.getStorage().getChannel(null);
      conn.sendRaw(line.getBytes());
   }

   /**
    * Ends guidance and releases the parsed route. With no route loaded it does nothing, and in
    * loop mode it restarts through reset instead; typeCode -2 makes later fixes return at once.
    */
   public void stop() {
      if (routeData == null) {
         return;
      }
      if (GameEngine.getNetworkManager().isLoopMode()) {
         reset();
         return;
      }
      active = false;
      speak(SpeechText.format(25));
      state.typeCode = -2;
      routeData = null;
      markData = null;
      pointData = null;
      turnData = null;
      route.clearStyle();
      guide.restoreTrack();
      nearGrid = null;
      farGrid = null;
   }

   /**
    * Takes the first free node slot (index 255) and fills it; returns 255 when all maxCount slots
    * are in use, and findNearest then drops that child.
    */
   int allocNode(SearchNode future[], int maxCount, int idx, int base, int total) {
      int i;
      for (i = 0; i < maxCount; i++) {
         if (future[i].index == 255) {
            future[i].index = idx;
            future[i].base = base;
            future[i].total = total;
            return i;
         }
      }
      return 255;
   }

   /**
    * Works in long, so squaring large differences cannot overflow int.
    */
   public double distance2d(long x1, long y1, long x2, long y2) {
      long dx = x1 - x2;
      long dy = y1 - y2;
      return Math.sqrt(dx * dx + dy * dy);
   }

   @Override
   public void putValue(String key, String value) {
      if (key.equals("NLA")) {
         setRefreshLevel(Integer.parseInt(value));
      }
      else {
         if (key.equals("NILT")) {
            setAnnounceLevel(Integer.parseInt(value));
         }
      }
   }

   /**
    * Icon for the next type 21/22 mark; with none, layer is -1, whose low byte 255 makes iconFor
    * return null.
    */
   public BitmapHolder getTurnIcon() {
      return iconFor(state.layer);
   }

   public int getTurnType() {
      int factor = state.layer;
      return factor & 255;
   }

   /** The pending turn as spoken: direction and distance (see getTurnDirection). */
   public String describeNext() {
      return getTurnDirection();
   }

   public String getTurnDirection() {
      // Repeats the last off-route prompt from the bearing and distance stored by
      // onLocationUpdate.
      String direction = GeoFormat.compassPoint(state.columns);
      String distance = FileUtil.formatKm(state.rows / 1000.0);
      return SpeechText.format(22, "direction", direction, "distance", distance);
   }

   /**
    * Length along guide.track from its anchorIndex to the guide's start marker, or to the last
    * point when there is no marker (-1) or the anchor is already past it.
    */
   public double getProgress() {
      RouteLayer guide = this.guide;
      int markerIndex = guide.getStartMarkerIndex();
      int end = markerIndex;
      if (end == -1) {
         end = guide.track.count() - 1;
      }
      if (guide.track.anchorIndex > end) {
         end = guide.track.count() - 1;
      }
      return guide.track.lengthBetween(guide.track.anchorIndex, end);
   }

   public double getTotalKm() {
      // With a type 21/22 mark ahead, this is the distance to it (closest distance to the target
      // plus route length to the mark) in km; otherwise lineWidth, the remaining route length.
      if (state.typeCode > 0 && state.style > 0) {
         return (double) (state.mode + state.centerLat) / (double) 1000.0f;
      }
      return (double) state.lineWidth / (double) 1000.0f;
   }

   public double getLeftKm() {
      // The same calculation for the next turn mark, using angle.
      if (state.typeCode > 0 && state.priority > 0) {
         return (double) (state.angle + state.centerLat) / (double) 1000.0f;
      }
      return (double) state.lineWidth / (double) 1000.0f;
   }

   /**
    * Open-set slots hold 65535 when free; returns the first free one, or 255 when full.
    */
   int findFreeSlot(int dist[], int maxCount) {
      int i;
      for (i = 0; i < maxCount; i++) {
         int mark = dist[i];
         if (mark == 65535) {
            return i;
         }
      }
      return 255;
   }

   public byte[] getRouteData() {
      return routeData;
   }

   // best-first search over the index tree; the open set is a linked list sorted by lower bound
   void findNearest(int x, int y, Bounds out) {
      // The query point is in local metres. Results: out.minX is the segment start index (-1 when
      // none), out.minY/out.maxX the nearest point and out.maxY its distance. For each index
      // record, distance to (xCoord, yCoord) minus flags serves as a lower bound and plus flags as
      // an upper bound.
      int maxCount = 64;
      SearchNode n[] = new SearchNode[64];
      SearchNode t = new SearchNode();
      Bounds b = new Bounds();
      int openset[] = new int[maxCount];
      IndexEntry idx[] = IndexEntry.parseRecords(turnData, turnData.length);
      for (int ii = 0; ii < maxCount; ++ii) {
         n[ii] = new SearchNode();
         n[ii].index = 255;
         openset[ii] = 65535;
      }
      n[0].index = 0;
      n[0].base = idx[0].flags;
      n[0].total = (int) distance2d(x, y, idx[0].xCoord, idx[0].yCoord);
      int total = n[0].total;
      int base = n[0].base;
      boolean search = false;
      int bbox = Integer.MAX_VALUE;
      // Farther than three times the root's bound (e.g. bound 500 m, distance 2000 m): skip the
      // search and report the root position itself with minX -1.
      if (total > base * 3) {
         out.minX = -1;
         out.minY = idx[0].xCoord;
         out.maxX = idx[0].yCoord;
         out.maxY = total;
         bbox = total + base;
      } else if (idx[0].level == 0) {
         scanSegments(pointData, x, y, idx[0].width, idx[0].height, out);
      } else {
         search = true;
      }
      if (!search) {
         return;
      }
      // Each open-set entry is node slot << 8 | next list slot, with 255 ending the list; entry 0
      // starts as node 0 with no successor.
      openset[0] = 255;
      int head = 0;
      while (head != 255) {
         int entry = openset[head];
         SearchNode node = n[entry >> 8];
         IndexEntry re = idx[node.index];
         openset[head] = 65535;
         node.index = 255;
         // thistot is the popped node's lower bound, and bbox the best upper bound or found
         // distance; a node above it cannot hold a closer segment.
         int thistot = node.total - node.base;
         head = entry & 255;
         if (thistot > bbox) {
            continue;
         }
         children:
         for (int k = 0; k < 2; k++) {
            int nodeLevel = re.level + k;
            IndexEntry child = idx[nodeLevel];
            t.index = nodeLevel;
            t.base = child.flags;
            t.total = (int) distance2d(x, y, child.xCoord, child.yCoord);
            if (t.total - t.base < bbox) {
               if (child.level == 0) {
                  scanSegments(pointData, x, y, child.width, child.height, b);
                  if (b.maxY < bbox) {
                     out.minX = b.minX;
                     out.minY = b.minY;
                     out.maxX = b.maxX;
                     out.maxY = b.maxY;
                     bbox = b.maxY;
                  }
                  t.index = 255;
               } else if (bbox > t.total + t.base) {
                  bbox = t.total + t.base;
               }
            } else {
               t.index = 255;
            }
            if (t.index != 255) {
               int nodeSlot = allocNode(n, maxCount, t.index, t.base, t.total);
               if (nodeSlot != 255) {
                  int listSlot = findFreeSlot(openset, maxCount);
                  if (listSlot != 255) {
                     openset[listSlot] = (nodeSlot << 8) | 255;
                     // Keeps the list sorted by lower bound: a child smaller than the head becomes
                     // the new head; otherwise the walk stops at the first larger successor and
                     // splices in before it, or appends at the tail.
                     if (head != 255) {
                        SearchNode p = n[openset[head] >> 8];
                        if (p.total - p.base <= t.total - t.base) {
                           int physical = head;
                           while (true) {
                              int link = openset[physical];
                              if ((link & 255) == 255) {
                                 openset[physical] = link & 65280 | listSlot;
                                 continue children;
                              }
                              p = n[openset[link & 255] >> 8];
                              if (p.total - p.base > t.total - t.base) {
                                 openset[listSlot] = openset[listSlot] & 65280 | openset[physical] & 255;
                                 openset[physical] = openset[physical] & 65280 | listSlot;
                                 continue children;
                              }
                              physical = link & 255;
                           }
                        }
                        openset[listSlot] = openset[listSlot] & 65280 | head;
                     }
                     head = listSlot;
                  }
               }
            }
         }
      }
   }

   /**
    * Scans segments start to end - 1, each from point i to point i + 1, with the 18-bit
    * coordinates restored from the packed words, and keeps the closest by nearestOnSegment; with
    * an empty range near.minX stays -1.
    */
   void scanSegments(byte[] data, int lng, int lat, int start, int end, Bounds near) {
      near.minX = -1;
      for (int i = start; i < end; i++) {
         int base = i * 8;
         int x1 = FileUtil.readUShort(data, base);
         int y1 = FileUtil.readUShort(data, base + 2);
         int type = FileUtil.readUShort(data, base + 6);
         int x2 = FileUtil.readUShort(data, base + 8);
         int y2 = FileUtil.readUShort(data, base + 10);
         int type2 = FileUtil.readUShort(data, base + 14);
         double[] s = nearestOnSegment(lng, lat, x1 | type << 2 & 196608, y1 | type << 4 & 196608,
               x2 | type2 << 2 & 196608, y2 | type2 << 4 & 196608, type & 4095);
         if (near.minX == -1 || near.maxY > s[2]) {
            near.minX = i;
            near.minY = (int) s[0];
            near.maxX = (int) s[1];
            near.maxY = (int) s[2];
         }
      }
   }

   public BitmapHolder getNextTurnIcon() {
      return iconFor(state.sortKey);
   }

   /**
    * Chooses by the low byte of a mark's level; type 1 and unlisted types have no icon and return
    * null.
    */
   public BitmapHolder iconFor(int turnType) {
      String file;
      switch (turnType & 255) {
         case 1:
         default:
            return null;
         case 2:
            file = "to_right.png";
            break;
         case 3:
            file = "turn_right.png";
            break;
         case 7:
            file = "turn_left.png";
            break;
         case 8:
            file = "to_left.png";
            break;
         case 21:
            file = "tent.png";
            break;
         case 22:
            file = "water.png";
            break;
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
            file = "respite.png";
            break;
      }
      return GameEngine.getCachedImage("/res/images/turn/" + file);
   }

   /**
    * Types 1-8 and 20-28 map in order to the parts of phrase 23; 255 marks a custom name whose
    * index is in the upper bits, and anything else gives an empty string.
    */
   String turnName(int i) {
      int factor = i;
      switch (factor & 255) {
         case 1:
            return SpeechText.getPart(23, 0);
         case 2:
            return SpeechText.getPart(23, 1);
         case 3:
            return SpeechText.getPart(23, 2);
         case 4:
            return SpeechText.getPart(23, 3);
         case 5:
            return SpeechText.getPart(23, 4);
         case 6:
            return SpeechText.getPart(23, 5);
         case 7:
            return SpeechText.getPart(23, 6);
         case 8:
            return SpeechText.getPart(23, 7);
         case 20:
            return SpeechText.getPart(23, 8);
         case 21:
            return SpeechText.getPart(23, 9);
         case 22:
            return SpeechText.getPart(23, 10);
         case 23:
            return SpeechText.getPart(23, 11);
         case 24:
            return SpeechText.getPart(23, 12);
         case 25:
            return SpeechText.getPart(23, 13);
         case 26:
            return SpeechText.getPart(23, 14);
         case 27:
            return SpeechText.getPart(23, 15);
         case 28:
            return SpeechText.getPart(23, 16);
      }
      if ((factor & 255) != 255) {
         return "";
      }
      // custom waypoint names are stored by index in the upper bits
      if (GameEngine.isSupportedPlatform()) {
         return names[factor >> 8];
      }
      // Other platforms get the index wrapped as "@n@".
      return "@" + (factor >> 8) + "@";
   }

   int readShort(byte[] data, int offset1, int offset2) {
      return FileUtil.readUShort(data, offset2 * 2 + offset1);
   }

   /**
    * Open-set node: a position in the index records (255 marks a free slot), its bound, and its
    * distance from the query.
    */
   class SearchNode {
      int index;
      int base;
      int total;
   }

   /**
    * True while a type 21/22 mark lies ahead; style holds its point index.
    */
   public boolean hasTurn() {
      return state.style > 0;
   }

   /**
    * True while the user is off route.
    */
   public boolean hasPendingTurn() {
      return state.visible;
   }

   public boolean isActive() {
      return active;
   }

   /**
    * True once locked on a segment; -1 and -2 both give false.
    */
   public boolean isRouting() {
      return state.typeCode > 0;
   }
}
