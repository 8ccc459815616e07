/*
 * Holds a polyline as one flat array of interleaved x, y ints, keeps its bounding box current, and
 * answers clipping and hit queries segment by segment, where segment i joins point i to point i +
 * 1. In the stream, the point count comes first, then the first point in full, then all x deltas,
 * then all y deltas. The deltas are grouped into runs, and each run's control byte gives its
 * length and the width of its deltas; readPoints decodes exactly the layout writeTo produces.
 * readFeature picks the subclass from the type byte that writeType emits, and the caller then
 * fills it through readFrom.
 */
package geo.feature;

import app.util.FileUtil;
import geometry.Rect2;
import geometry.Segment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PointsFeature extends Feature {
    public int index = -1;
    /**
     * Bounding box of the points, recomputed by updateBbox; it is null until points are read or
     * set, and after that it is updated in place.
     */
    public Rect2 bbox = null;
    /**
     * Interleaved coordinates: point k sits at indices 2k and 2k+1, so the length must be even.
     */
    int[] points = null;

    public PointsFeature() {
    }

    /**
     * Only the type byte is consumed here, and codes 0 to 3 must match those written by writeType.
     * Any other code, or a read failure, prints the stack trace and returns null.
     */
    static Feature readFeature(DataInputStream in) {
        try {
            int type = in.readUnsignedByte();

            switch (type) {
                case 0:
                    return new PointsFeature();
                case 1:
                    return HeightFeature.readFeature(in);
                case 2:
                    return ContourFeature.readFeature(in);
                case 3:
                    return TypeFeature.readFeature(in);
                default:
                    throw new Exception("UnKnow Feature Type");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Rect2 getBbox() {
        return bbox;
    }

    /**
     * Grows one rectangle around the pieces that input.clipSegment returns for each segment. The
     * first piece seeds the rectangle from its start point, using end minus start as the size. The
     * result is null when no segment yields a piece.
     */
    @Override
    public Rect2 clipTo(Rect2 input) {
        int points[] = getPoints();
        Rect2 output = null;
        // A polyline of n points has n - 1 segments, so a single point gives no segment and a null
        // result.
        for (int i = 0; i < points.length / 2 - 1; i++) {
            Segment s = input.clipSegment(points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3]);
            if (s != null) {
                if (output == null)
                    output = new Rect2(s.start.x, s.start.y, s.end.x - s.start.x, s.end.y - s.start.y);
                else {
                    output.expandTo(s.start.x, s.start.y);
                    output.expandTo(s.end.x, s.end.y);
                }
            }
        }

        if (output == null) {
            intersects(input);
            System.out.println();
        }
        return output;
    }

    @Override
    public boolean intersects(Rect2 input) {
        // The cheap bounding-box test runs first, so bbox must already be set by readFrom or
        // setPoints.
        if (this.bbox.intersects(input)) {
            int points[] = getPoints();
            for (int i = 0; i < points.length / 2 - 1; i++) {
                if (input.intersectsSegment(points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3]))
                    return true;
            }
        }
        return false;
    }

    /**
     * The box is recomputed only when decoding succeeds.
     */
    @Override
    public boolean readFrom(DataInputStream in) throws IOException {
        if (!readPoints(in))
            return false;
        updateBbox();

        return true;
    }

    @Override
    public int writeTo(DataOutputStream out) {
        // Starts from the byte count the superclass reports and adds every byte written here, so
        // the result is the total record size. On an I/O error it returns the count reached so
        // far.
        int size = super.writeTo(out);
        try {
            // An absent or empty array is written as count 0 with no coordinates, and readPoints
            // then reads nothing further.
            if (points == null || points.length == 0) {
                out.writeShort((short) 0);
                size += 2;
            } else {
                // The count is written in 16 bits and read back unsigned, so up to 65535 points
                // fit.
                out.writeShort((short) (points.length / 2));
                int index = 0;
                size += 2;
                // The first point is stored as two absolute ints; every later coordinate is stored
                // as a delta from the one before it.
                out.writeInt(points[index]);
                out.writeInt(points[index + 1]);
                size += 8;
                // x coordinates, delta-encoded in runs of equal width
                if (points.length > 2) {
                    // A run is a sequence of consecutive deltas that share one width: type 0 for
                    // |d| up to 127 (one byte), type 1 up to 32767 (short), and type 2 otherwise
                    // (int). leg counts the deltas in the open run, start is the array index of
                    // its first delta, and preType is its width, or -1 when no run is open.
                    int leg = 0;
                    int start = 0;
                    int preType = -1;
                    int type = -1;
                    int end = (points.length - 2);
                    // Example with x values 10, 15, 300, 310: the deltas 5, 285, 10 are written as
                    // control 1 and byte 5, then control 65 (1 | 1 << 6) and short 285, then
                    // control 1 and byte 10.
                    for (int i = 2; i <= end; i += 2) {
                        int d = Math.abs(points[i] - points[i - 2]);
                        if (d > 32767)
                            type = 2;
                        else if (d > 127)
                            type = 1;
                        else
                            type = 0;
                        if (preType == -1) {
                            leg++;
                            start = i;
                            preType = type;
                        } else if (type == preType) {
                            leg++;
                            // The run length shares the control byte with the width in bits 6 and
                            // 7, so 63 is the longest run. A full run is flushed at once, and its
                            // last delta is the current one. The state is then reset, so the next
                            // delta opens a new run.
                            if (leg == 63) {
                                int control = leg | (preType << 6);
                                out.writeByte(control);
                                size += 1;
                                if (preType == 2) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        // Deltas are recomputed from the array rather than stored.
                                        // writeByte and writeShort keep only the low 8 or 16 bits,
                                        // and readByte and readShort sign-extend them back to the
                                        // same value, because the width was chosen from |d|.
                                        out.writeInt(points[index] - points[index - 2]);
                                        size += 4;
                                    }
                                } else if (preType == 1) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeShort(points[index] - points[index - 2]);
                                        size += 2;
                                    }
                                } else if (preType == 0) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeByte(points[index] - points[index - 2]);
                                        size += 1;
                                    }
                                }
                                start = i;
                                leg = 0;
                                preType = -1;
                            }
                        } else if (type != preType) {
                            // A change of width flushes the open run, which holds at least one
                            // delta here because preType is set, and then opens a new run with the
                            // current delta.
                            int control = leg | (preType << 6);
                            out.writeByte(control);
                            size += 1;
                            if (preType == 2) {
                                for (int j = 0; j < leg; j++) {
                                    index = start + j * 2;
                                    out.writeInt(points[index] - points[index - 2]);
                                    size += 4;
                                }
                            } else if (preType == 1) {
                                for (int j = 0; j < leg; j++) {
                                    index = start + j * 2;
                                    out.writeShort(points[index] - points[index - 2]);
                                    size += 2;
                                }
                            } else if (preType == 0) {
                                for (int j = 0; j < leg; j++) {
                                    index = start + j * 2;
                                    out.writeByte(points[index] - points[index - 2]);
                                    size += 1;
                                }
                            }
                            leg = 1;
                            start = i;
                            preType = type;
                        }

                        // The last delta closes whatever run is open. leg is 0 only when a
                        // 63-delta run was flushed on this same step, and then nothing is left to
                        // write.
                        if (i == end) {
                            if (leg > 0) {
                                int control = leg | (preType << 6);
                                out.writeByte(control);
                                size += 1;
                                if (preType == 2) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeInt(points[index] - points[index - 2]);
                                        size += 4;
                                    }
                                } else if (preType == 1) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeShort(points[index] - points[index - 2]);
                                        size += 2;
                                    }
                                } else if (preType == 0) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeByte(points[index] - points[index - 2]);
                                        size += 1;
                                    }
                                }
                            }
                        }
                    }
                }

                // y coordinates, same encoding
                if (points.length > 2) {
                    int leg = 0;
                    int start = 0;
                    int preType = -1;
                    int type = -1;
                    int end = (points.length - 1);
                    // Same scheme over the odd indices: i starts at 3, so the first y delta is
                    // points[3] - points[1], and end is the last y index.
                    for (int i = 3; i <= end; i += 2) {
                        int d = Math.abs(points[i] - points[i - 2]);
                        if (d > 32767)
                            type = 2;
                        else if (d > 127)
                            type = 1;
                        else
                            type = 0;
                        if (preType == -1) {
                            leg++;
                            start = i;
                            preType = type;
                        } else if (type == preType) {
                            leg++;
                            if (leg == 63) {
                                int control = leg | (preType << 6);
                                out.writeByte(control);
                                size += 1;
                                if (preType == 2) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeInt(points[index] - points[index - 2]);
                                        size += 4;
                                    }
                                } else if (preType == 1) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeShort(points[index] - points[index - 2]);
                                        size += 2;
                                    }
                                } else if (preType == 0) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeByte(points[index] - points[index - 2]);
                                        size += 1;
                                    }
                                }
                                start = i;
                                leg = 0;
                                preType = -1;
                            }
                        } else if (type != preType) {
                            int control = leg | (preType << 6);
                            out.writeByte(control);
                            size += 1;
                            if (preType == 2) {
                                for (int j = 0; j < leg; j++) {
                                    index = start + j * 2;
                                    out.writeInt(points[index] - points[index - 2]);
                                    size += 4;
                                }
                            } else if (preType == 1) {
                                for (int j = 0; j < leg; j++) {
                                    index = start + j * 2;
                                    out.writeShort(points[index] - points[index - 2]);
                                    size += 2;
                                }
                            } else if (preType == 0) {
                                for (int j = 0; j < leg; j++) {
                                    index = start + j * 2;
                                    out.writeByte(points[index] - points[index - 2]);
                                    size += 1;
                                }
                            }
                            leg = 1;
                            start = i;
                            preType = type;
                        }

                        if (i == end) {
                            if (leg > 0) {
                                int control = leg | (preType << 6);
                                out.writeByte(control);
                                size += 1;
                                if (preType == 2) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeInt(points[index] - points[index - 2]);
                                        size += 4;
                                    }
                                } else if (preType == 1) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeShort(points[index] - points[index - 2]);
                                        size += 2;
                                    }
                                } else if (preType == 0) {
                                    for (int j = 0; j < leg; j++) {
                                        index = start + j * 2;
                                        out.writeByte(points[index] - points[index - 2]);
                                        size += 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return size;
    }

    /**
     * Appends one byte naming the concrete class after the superclass's type bytes; these values
     * must match the switch in readFeature. Returns -1 on an I/O error.
     */
    @Override
    protected int writeType(DataOutputStream out) {
        try {
            int size = super.writeType(out);
            // feature type
            if (this instanceof HeightFeature)
                out.writeByte(1);
            else if (this instanceof ContourFeature)
                out.writeByte(2);
            else if (this instanceof TypeFeature)
                out.writeByte(3);
            else
                out.writeByte(0);
            return size + 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    public BinaryEncodable findRanges(Rect2 bbox) {
        int points[] = getPoints();
        // Collects runs of consecutive segments that reach into bbox as (first point, last point)
        // pairs. Example: five points with segments in T, T, F, T give (0, 2) and (3, 4).
        PointList outputs = new PointList();

        int start = -1;
        for (int i = 0; i < points.length / 2 - 1; i++) {
            boolean inside = bbox.containsSegment(points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3]);
            if (start == -1) {
                if (inside) {
                    start = i;
                }
            } else if (!inside) {
                // The run ends at point i, the end point of the last inside segment.
                outputs.addPoint(start, i);
                start = -1;
            }
            // On the last segment, an open run is closed at its end point i + 1. With fewer than
            // two points the loop never runs, and the list stays empty.
            if (i == points.length / 2 - 2) {
                if (start >= 0) {
                    outputs.addPoint(start, i + 1);
                    start = -1;
                }
            }
        }
        return outputs;
    }

    /**
     * Measures from the centre of bbox to the first segment, in point order, that bbox hits, which
     * is not necessarily the nearest segment. Returns -1 when the boxes are disjoint or no segment
     * hits.
     */
    public double distanceTo(Rect2 bbox) {
        if (this.bbox.intersects(bbox)) {
            int points[] = getPoints();
            for (int i = 0; i < points.length / 2 - 1; i++) {
                if (bbox.intersectsSegment(points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3])) {
                    return FileUtil.pointToSegmentDistance(bbox.centerX(), bbox.centerY(), points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3]);
                }
            }
        }
        return -1;
    }

    /**
     * Returns i for the segment from point i to point i + 1, the same segment distanceTo measures
     * to, or -1 when no segment hits.
     */
    public int firstHitIndex(Rect2 bbox) {
        if (this.bbox.intersects(bbox)) {
            int points[] = getPoints();
            for (int i = 0; i < points.length / 2 - 1; i++) {
                if (bbox.intersectsSegment(points[i * 2], points[i * 2 + 1], points[i * 2 + 2], points[i * 2 + 3])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int[] getPoints() {
        return points;
    }

    /**
     * Decodes the writeTo layout into a new array. A control byte's low 6 bits give the run length
     * and bits 6 and 7 give the width, and width 3 is rejected. Any exception, including end of
     * stream, is printed and yields false.
     */
    public boolean readPoints(DataInputStream in) {
        try {
            int count = in.readUnsignedShort();
            // With count 0, nothing further is read and points keeps its previous value.
            if (count > 0) {
                points = new int[count * 2];
                points[0] = in.readInt();
                points[1] = in.readInt();
                // n is the next point whose x is still missing; each run fills points n to n + leg
                // - 1 from their predecessors.
                int n = 1;
                while (n < count) {
                    int type = in.readUnsignedByte();
                    int leg = type & 63;
                    type = (type >> 6) & 3;
                    if (type == 2) {
                        for (int i = 0; i < leg; i++) {
                            // Example: with points[0] = 10 and a type-0 run of deltas 5 and 3, the
                            // x values at indices 2 and 4 become 15 and 18.
                            points[n * 2 + i * 2] = in.readInt() + points[n * 2 + i * 2 - 2];
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < leg; i++) {
                            points[n * 2 + i * 2] = in.readShort() + points[n * 2 + i * 2 - 2];
                        }
                    } else if (type == 0) {
                        for (int i = 0; i < leg; i++) {
                            points[n * 2 + i * 2] = in.readByte() + points[n * 2 + i * 2 - 2];
                        }
                    } else
                        throw new Exception("Unknow Points Type !");
                    n += leg;
                }
                // The y pass restarts at point 1 and writes the odd indices, building on the y of
                // the first point read above.
                n = 1;
                while (n < count) {
                    int type = in.readUnsignedByte();
                    int leg = type & 63;
                    type = (type >> 6) & 3;
                    if (type == 2) {
                        for (int i = 0; i < leg; i++) {
                            points[n * 2 + 1 + i * 2] = in.readInt() + points[n * 2 + 1 + i * 2 - 2];
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < leg; i++) {
                            points[n * 2 + 1 + i * 2] = in.readShort() + points[n * 2 + 1 + i * 2 - 2];
                        }
                    } else if (type == 0) {
                        for (int i = 0; i < leg; i++) {
                            points[n * 2 + 1 + i * 2] = in.readByte() + points[n * 2 + 1 + i * 2 - 2];
                        }
                    } else
                        throw new Exception("Unknow Points Type !");
                    n += leg;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the given array itself, not a copy, and recomputes the box; later edits to that array
     * are not reflected in bbox until updateBbox is called.
     */
    public void setPoints(int[] points) {
        this.points = points;
        updateBbox();
    }

    /**
     * Scans every pair for the extremes and stores them as x, y, width and height. An existing
     * Rect2 is updated in place, so anyone holding bbox sees the new box. A null array clears
     * bbox.
     */
    public void updateBbox() {
        if (points != null) {
            int minx = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE;
            int miny = Integer.MAX_VALUE, maxy = Integer.MIN_VALUE;
            for (int i = 0; i < points.length; i += 2) {
                if (points[i] < minx)
                    minx = points[i];
                if (points[i] > maxx)
                    maxx = points[i];
                if (points[i + 1] < miny)
                    miny = points[i + 1];
                if (points[i + 1] > maxy)
                    maxy = points[i + 1];
            }
            if (bbox != null)
                bbox.set(minx, miny, maxx - minx, maxy - miny);
            else
                bbox = new Rect2(minx, miny, maxx - minx, maxy - miny);
        } else
            bbox = null;
    }

    /**
     * Lists the box, then each point as its number and its [x,y] pair.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (bbox != null) {
            sb.append("BBOX:");
            sb.append(bbox.toString());
            sb.append('\n');
        }
        if (points != null) {
            sb.append("POINTS(" + points.length / 2 + "):");
            for (int i = 0; i < points.length; i += 2) {
                sb.append(i / 2);
                sb.append(' ');
                sb.append('[');
                sb.append(points[i]);
                sb.append(',');
                sb.append(points[i + 1]);
                sb.append(']');
                sb.append(' ');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
