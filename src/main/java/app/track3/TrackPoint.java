/*
 * Mutable point of ten int fields plus a valid flag, which TrackDecoder uses as a rolling decode
 * buffer and copies into list entries. setCoordinates and setAll write values and clear valid.
 * copyFrom copies every field including valid, and toSample maps the fields onto an
 * app.util.TrackPoint.
 */
package app.track3;

public class TrackPoint {

    public int x;
    public int y;
    public int z;
    public int w;
    public int extra = 0;
    /**
     * With the no-argument constructor, weight starts at 100 and the other extra fields start at
     * 0; setCoordinates leaves all of them untouched.
     */
    public int weight = 100;
    public int tagA = 0;
    public int tagB = 0;
    public int tagC = 0;
    public int mode = 0;

    public TrackPoint() {
    }

    /**
     * Stays true only until setCoordinates or setAll runs, or when copied from a point that is
     * still true; decodeDeltaTrack reads it to tell the first delta pass from later ones.
     */
    public boolean valid=true;

    public TrackPoint( TrackPoint other) {
        copyFrom(other);
    }

    public void setCoordinates( int x, int y, int z, int w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        valid=false;
    }

    public void setAll(
             int x,
             int y,
             int z,
             int w,
             int extra,
             int weight,
             int tagA,
             int tagB,
             int tagC,
             int mode
    ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        this.extra = extra;
        this.weight = weight;
        this.tagA = tagA;
        this.tagB = tagB;
        this.tagC = tagC;
        this.mode = mode;
        valid=false;
    }

    public void copyFrom(TrackPoint trkPoint) {
        this.mode = trkPoint.mode;
        this.x = trkPoint.x;
        this.y = trkPoint.y;
        this.z = trkPoint.z;
        this.w = trkPoint.w;
        this.extra = trkPoint.extra;
        this.weight = trkPoint.weight;
        this.tagA = trkPoint.tagA;
        this.tagB = trkPoint.tagB;
        this.tagC = trkPoint.tagC;
        valid=trkPoint.valid;
    }

    public app.util.TrackPoint toSample() {
        // z and y are passed in that order, and weight, tagA, tagB and tagC are narrowed to byte,
        // so a weight of 300 becomes 44.
        app.util.TrackPoint sample = new app.util.TrackPoint(z, y, (byte) 1);
        sample.time = x;
        sample.elevationRaw = w;
        sample.pressure = extra;
        sample.temperature = (byte) weight;
        sample.satellites = (byte) tagA;
        sample.hdop = (byte) tagB;
        sample.vdop = (byte) tagC;
        sample.deviceId = mode;
        return sample;
    }

}
