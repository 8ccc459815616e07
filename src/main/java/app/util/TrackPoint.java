/*
 * A GeoPoint extended with one GPS track sample: tile placement, elevation, speed, time and sensor
 * readings. The static factories build either this class or a Waypoint, choosing from JSON with
 * isWaypointData or from a nav string, and the subclass overrides readFields and clone. kind
 * records which form a point takes, and asWaypoint and clone copy the sample fields between
 * instances.
 */
package app.util;

import app.GameEngine;
import app.GeoPoint;
import app.json.JsonItem;

public class TrackPoint extends GeoPoint {
    public int flags;
    public int tileX;
    public int tileY;
    public float offsetX;
    public float offsetY;
    public double distance;
    public int elevationRaw = 0;
    public int elevation = 0;
    public int heading = 0;
    public double speed = 0.0d;
    public double distanceTotal = 0.0d;
    public int time = 0;
    public int segment = 0;
    public int marker = 0;
    public int pressure = 0;
    public byte temperature = 100;
    public byte vdop = 0;
    public byte hdop = 0;
    public byte satellites = 0;
    public int deviceId = 0;
    /**
     * 0 for a plain track point; the Waypoint constructors set 1, which is what isWaypoint tests.
     */
    public byte kind = 0;
    public short accuracy = 0;
    public byte radius = 0;

    public TrackPoint() {
        this(0, 0, (byte) 0);
    }

    public TrackPoint(int lon, int lat, byte coordState) {
        super(lon, lat, coordState);
    }

    public TrackPoint(int time, GeoPoint src) {
        super(src.x, src.y, src.coordState);
        this.time = time;
        this.elevationRaw = src.index;
        this.kind = 0;
    }

    /**
     * Blends start and end linearly, with partial 0 giving start and 1 giving end; fields that are
     * not blended come from start's clone. Casts truncate, so x going from 100 to 200 at 0.25
     * gives 125. Heading is blended as a plain number, so 350 and 10 at 0.5 give 180.
     */
    public static TrackPoint interpolate(TrackPoint start, TrackPoint end, float partial) {
        TrackPoint dest = (TrackPoint) start.clone();
        float startWeight = 1.0f - partial;
        dest.speed = (start.speed * startWeight) + (end.speed * partial);
        dest.time = (int) ((((double) start.time) * startWeight) + (((double) end.time) * partial));
        dest.coordState = start.coordState;
        dest.x = (int) ((start.x * startWeight) + (end.x * partial));
        dest.y = (int) ((start.y * startWeight) + (end.y * partial));
        dest.elevation = (int) ((start.elevation * startWeight) + (end.elevation * partial));
        dest.heading = (int) ((start.heading * startWeight) + (end.heading * partial));
        return dest;
    }

    /**
     * Picks a Waypoint when the item carries a name, image or props key, and sets coordState to 1
     * before reading.
     */
    public static TrackPoint read(JsonItem item) {
        if (Waypoint.isWaypointData(item)) {
            Waypoint dst = new Waypoint();
            dst.coordState = 1;
            dst.readFields(item);
            return dst;
        }
        TrackPoint point = new TrackPoint();
        point.coordState = 1;
        point.readFields(item);
        return point;
    }

    /**
     * A null or empty navData yields a plain TrackPoint; anything else is parsed into a Waypoint
     * by parseNavData.
     */
    public static TrackPoint create(int lon, int lat, byte coordState, String navData) {
        if (navData == null || navData.equals("")) {
            return new TrackPoint(lon, lat, coordState);
        }
        Waypoint waypoint = new Waypoint(lon, lat, coordState);
        waypoint.parseNavData(navData);
        return waypoint;
    }

    public long distanceSquaredTo(TrackPoint pt) {
        return squaredDistance(pt);
    }

    /**
     * Squares and sum are taken in long; e.g. dx 3 and dy 4 give 25.
     */
    public long squaredDistance(TrackPoint pt) {
        long dx = pt.x - this.x;
        long dy = pt.y - this.y;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Walks the child items by index, sets the fields whose keys it knows and ignores the rest; a
     * repeated key keeps its last value. The first exception is logged and ends the walk, keeping
     * the fields already read. Byte casts wrap, so a temperature of 200 is stored as -56.
     */
    public void readFields(JsonItem item) {
        JsonItem one;
        int i = 0;
        int size = item.size2();
        while (i < size) {
            try {
                one = item.getItem(i);
                String name = one.getKey();
                if ("time".equals(name)) {
                    this.time = one.getInt();
                } else if ("lon".equals(name)) {
                    this.x = one.getInt();
                } else if ("lat".equals(name)) {
                    this.y = one.getInt();
                } else if ("radio".equals(name)) {
                    this.radius = (byte) one.getInt();
                } else if ("ele".equals(name)) {
                    this.elevation = one.getInt();
                    this.elevationRaw = this.elevation;
                } else if ("speed".equals(name)) {
                    this.speed = one.getFloat();
                } else if ("pressure".equals(name)) {
                    this.pressure = one.getInt();
                } else if ("temperature".equals(name)) {
                    this.temperature = (byte) one.getInt();
                } else if ("vdop".equals(name)) {
                    this.vdop = (byte) one.getInt();
                } else if ("hdop".equals(name)) {
                    this.hdop = (byte) one.getInt();
                } else if ("accuracy".equals(name)) {
                    this.accuracy = (short) one.getInt();
                } else if ("stars".equals(name)) {
                    this.satellites = (byte) one.getInt();
                } else if ("device_id".equals(name)) {
                    this.deviceId = one.getInt();
                }
                i++;
            } catch (Exception err) {
                GameEngine.logException(err);
                return;
            }
        }
    }

    /**
     * The result depends only on tileX and tileY.
     */
    public int tileKey() {
        return GeoFormat.oppositeBearing(this.tileX, this.tileY);
    }

    public boolean isWaypoint() {
        return this.kind == 1;
    }

    /**
     * An existing Waypoint is returned as is, not copied, so changes to the result change this
     * point. Otherwise the track fields are copied into a new Waypoint whose own fields keep their
     * defaults.
     */
    public Waypoint asWaypoint() {
        if (this instanceof Waypoint) {
            return (Waypoint) this;
        }
        Waypoint dest = new Waypoint(this.x, this.y, this.coordState);
        dest.flags = this.flags;
        dest.time = this.time;
        dest.offsetX = this.offsetX;
        dest.offsetY = this.offsetY;
        dest.distance = this.distance;
        dest.tileX = this.tileX;
        dest.tileY = this.tileY;
        dest.elevation = this.elevation;
        dest.heading = this.heading;
        dest.speed = this.speed;
        dest.elevationRaw = this.elevationRaw;
        dest.pressure = this.pressure;
        dest.temperature = this.temperature;
        dest.vdop = this.vdop;
        dest.hdop = this.hdop;
        dest.accuracy = this.accuracy;
        dest.satellites = this.satellites;
        dest.deviceId = this.deviceId;
        dest.distanceTotal = this.distanceTotal;
        dest.radius = this.radius;
        dest.segment = this.segment;
        dest.marker = this.marker;
        return dest;
    }

    /**
     * Copies every field into a new plain TrackPoint except offsetX, offsetY, distance and kind,
     * which keep their defaults.
     */
    @Override
    public GeoPoint clone() {
        TrackPoint dest = new TrackPoint();
        dest.flags = this.flags;
        dest.tileX = this.tileX;
        dest.tileY = this.tileY;
        dest.elevationRaw = this.elevationRaw;
        dest.distanceTotal = this.distanceTotal;
        dest.radius = this.radius;
        dest.speed = this.speed;
        dest.time = this.time;
        dest.coordState = this.coordState;
        dest.x = this.x;
        dest.y = this.y;
        dest.segment = this.segment;
        dest.marker = this.marker;
        dest.elevation = this.elevation;
        dest.heading = this.heading;
        dest.pressure = this.pressure;
        dest.temperature = this.temperature;
        dest.vdop = this.vdop;
        dest.hdop = this.hdop;
        dest.accuracy = this.accuracy;
        dest.satellites = this.satellites;
        dest.deviceId = this.deviceId;
        return dest;
    }
}
