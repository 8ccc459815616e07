/*
 * Decodes a packed run of track points from a ByteReader into TrackPoint lists and can convert
 * them to app.util.TrackPoint samples. decodeTrack reads a four-int start point followed by
 * records whose two low header bits choose plain deltas, linear prediction or wider fields.
 * decodeDeltaTrack reads nine readBits values per point: the first point is absolute, and later
 * ones are first-order and then second-order deltas. Both loops keep three rolling points, add a
 * fresh copy per point, and stop once the reader has moved length or more since the start.
 */
package app.track3;

import app.util.ByteReader;

import java.util.Vector;

public class TrackDecoder {
    /**
     * Only this value of the first readBits result leads decodeDeltaTrack to decode points; any
     * other value yields an empty list.
     */
    private static final int MODE_ABSOLUTE = 0;

    /**
     * The first point is added once its four ints are read, even for length 0. The length check
     * comes after each add, so a record that crosses the limit is still decoded in full. On an
     * exception the stack trace is printed and the points decoded so far are returned.
     */
    public static Vector<TrackPoint> decodeTrack( ByteReader byteReader,  int length) {
        Vector<TrackPoint> points = new Vector<>();
        TrackPoint current = new TrackPoint();
        TrackPoint beforePrevious = new TrackPoint();
        TrackPoint previous = new TrackPoint();
        try {
            current.valid=true;
            beforePrevious.valid=true;
            previous.valid=true;
            int startPosition = byteReader.getPosition();
            current.setCoordinates(
                    byteReader.readInt(),
                    byteReader.readInt(),
                    byteReader.readInt(),
                    byteReader.readInt()
            );
            // A copy goes into the list because current is overwritten on every pass.
            TrackPoint snapshot = new TrackPoint(current);
            while (true) {
                points.add(snapshot);

                if (length <= byteReader.getPosition() - startPosition) {
                    break;
                }

                // beforePrevious must be copied before previous is overwritten; swapping these two
                // lines would leave both holding the current point and zero the predicted step in
                // case 1.
                beforePrevious.copyFrom(previous);
                previous.copyFrom(current);

                // the low two bits of the header select how the next point is encoded
                int headerByte = byteReader.readUnsignedByte();
                int deltaType = headerByte & 0x03;

                switch (deltaType) {
                    case 0:
                        // Case 0: the upper six header bits are the x step (0 to 63), e.g. header
                        // 0x14 gives type 0 and x step 5; y, z and w each add one readByte value.
                        current.x = previous.x + (headerByte >> 2);
                        current.y = previous.y + byteReader.readByte();
                        current.z = previous.z + byteReader.readByte();
                        current.w = previous.w + byteReader.readByte();
                        break;

                    case 1:
                        current.x = previous.x + (headerByte >> 2);
                        // Case 1 extrapolates the last step: with beforePrevious.y 10 and
                        // previous.y 14, a read byte of -1 gives 14 + 4 - 1 = 17.
                        current.y = previous.y + (previous.y - beforePrevious.y) + byteReader.readByte();
                        current.z = previous.z + (previous.z - beforePrevious.z) + byteReader.readByte();
                        current.w = previous.w + (previous.w - beforePrevious.w) + byteReader.readByte();
                        break;

                    case 2:
                        // Case 2 builds a 14-bit x step from six header bits plus a full byte:
                        // header 0x0E and next byte 0x02 give 3 | 128 = 131.
                        current.x = previous.x + (headerByte >> 2 | byteReader.readUnsignedByte() << 6);
                        current.y = previous.y + byteReader.readShort();
                        current.z = previous.z + byteReader.readShort();
                        current.w = previous.w + byteReader.readShort();
                        break;

                    case 3:
                        // Case 3 widens the x step to 30 bits (6 + 8 + 16) and replaces y, z and w
                        // outright instead of adding to them.
                        current.x = previous.x + (headerByte >> 2 | byteReader.readUnsignedByte() << 6 | byteReader.readUnsignedShort() << 14);
                        current.y = byteReader.readInt();
                        current.z = byteReader.readInt();
                        current.w = byteReader.readInt();
                        break;
                }

                snapshot = new TrackPoint(current);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return points;
    }

    /**
     * Any exception is swallowed silently, and the points decoded so far are returned. The last
     * setAll argument fixes mode at 0 for every point.
     */
    public static Vector<TrackPoint> decodeDeltaTrack( ByteReader byteReader,  int length) {
        Vector<TrackPoint> points = new Vector<>();
        TrackPoint current = new TrackPoint();
        TrackPoint beforePrevious = new TrackPoint();
        TrackPoint previous = new TrackPoint();
        TrackPoint snapshot = null;
        try {
            current.valid=true;
            beforePrevious.valid=true;
            previous.valid=true;

            int startPosition = byteReader.getPosition();
            int mode = byteReader.readBits();
            if (mode == MODE_ABSOLUTE) {
                current.setAll(
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),
                        byteReader.readBits(),0);

                snapshot = new TrackPoint(current);

                while (true) {
                    points.add(snapshot);

                    if (length <= byteReader.getPosition() - startPosition) {
                        break;
                    }

                    // These copies carry the valid flags forward. Only the initial placeholders
                    // are true, so on the first delta pass beforePrevious is still true and a
                    // plain delta is added. From the second delta pass on, the predicting branch
                    // runs. Example: a start x of 100 followed by reads 10 and 2 gives 110, then 2
                    // + 110 + 10 = 122.
                    beforePrevious.copyFrom(previous);
                    previous.copyFrom(current);

                    current.setAll(
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),
                            byteReader.readBits(),0);

                    // once two earlier points exist, values are second-order deltas
                    if (!beforePrevious.valid) {
                        current.x += previous.x + (previous.x - beforePrevious.x);
                        current.y += previous.y + (previous.y - beforePrevious.y);
                        current.z += previous.z + (previous.z - beforePrevious.z);
                        current.w += previous.w + (previous.w - beforePrevious.w);
                        current.extra += previous.extra + (previous.extra - beforePrevious.extra);
                        current.weight += previous.weight + (previous.weight - beforePrevious.weight);
                        current.tagA += previous.tagA + (previous.tagA - beforePrevious.tagA);
                        current.tagB += previous.tagB + (previous.tagB - beforePrevious.tagB);
                        current.tagC += previous.tagC + (previous.tagC - beforePrevious.tagC);
                    } else {
                        current.x += previous.x;
                        current.y += previous.y;
                        current.z += previous.z;
                        current.w += previous.w;
                        current.extra += previous.extra;
                        current.weight += previous.weight;
                        current.tagA += previous.tagA;
                        current.tagB += previous.tagB;
                        current.tagC += previous.tagC;
                    }

                    snapshot = new TrackPoint(current);
                }
            }
        } catch (Exception ignored) {}
        return points;
    }

    public static Vector<app.util.TrackPoint> decodeSamples( ByteReader byteReader,  int length) {
        // Reuses decodeTrack and maps each point through toSample, so the length and exception
        // rules there apply unchanged.
        Vector<TrackPoint>  samples= decodeTrack(byteReader, length);
        Vector<app.util.TrackPoint> result = new Vector<>();
        for(TrackPoint trackPoint : samples)
            result.add(trackPoint.toSample());
        return result;
    }

    public static Vector<app.util.TrackPoint> decodeDeltaSamples( ByteReader byteReader,  int length) {
        // Same mapping as decodeSamples, built on decodeDeltaTrack.
        Vector<TrackPoint>  samples= decodeDeltaTrack(byteReader, length);
        Vector<app.util.TrackPoint> result = new Vector<>();
        for(TrackPoint trackPoint : samples)
            result.add(trackPoint.toSample());
        return result;
    }
}
