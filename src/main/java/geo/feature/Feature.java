package geo.feature;

import geometry.Rect2;
import geometry.Rect2D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of every map feature. A stored feature starts with its kind byte (1 point, 2 polyline,
 * 3 polygon), then the kind's own type byte and body, as read and writeTo handle them.
 * Line features test against Rect2 (getBbox, clipTo), point and polygon features against Rect2D
 * (getBounds, clip); each form falls back on the other, so a subclass overrides one of them.
 */
public abstract class Feature {
    public static final int KIND_POINT = 1;
    public static final int KIND_POLYLINE = 2;
    public static final int KIND_POLYGON = 3;

    /** Reads one feature that writeTo wrote; null when the kind is unknown or reading fails. */
    public static Feature read(DataInputStream in) {
        try {
            Feature feature;
            switch (in.readUnsignedByte()) {
                case KIND_POINT:
                    feature = PointFeature.createFrom(in);
                    break;
                case KIND_POLYLINE:
                    feature = PointsFeature.readFeature(in);
                    break;
                case KIND_POLYGON:
                    feature = PolygonFeature.createFrom(in);
                    break;
                default:
                    return null;
            }
            if (feature != null && feature.readFrom(in)) {
                return feature;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /** The bounding box of interleaved x, y coordinates, or null when there are none. */
    public static Rect2D boundsOf(int[] coords) {
        if (coords == null || coords.length < 2) {
            return null;
        }
        Rect2D r = new Rect2D(coords[0], coords[1], 0, 0);
        for (int i = 2; i + 1 < coords.length; i += 2) {
            r.expandTo(coords[i], coords[i + 1]);
        }
        return r;
    }

    public Rect2 getBbox() {
        return getBounds();
    }

    public Rect2D getBounds() {
        Rect2 b = getBbox();
        return b == null ? null : new Rect2D(b);
    }

    public Rect2 clipTo(Rect2 rect) {
        return clip(rect instanceof Rect2D ? (Rect2D) rect : new Rect2D(rect));
    }

    public Rect2D clip(Rect2D rect) {
        Rect2 r = clipTo((Rect2) rect);
        return r == null ? null : new Rect2D(r);
    }

    public boolean intersects(Rect2 rect) {
        return intersects(rect instanceof Rect2D ? (Rect2D) rect : new Rect2D(rect));
    }

    public boolean intersects(Rect2D rect) {
        return intersects((Rect2) rect);
    }

    /** This feature's box within node as near and far corner (see Rect2.encodePoint). */
    public long boundsKey(Rect2 node) {
        Rect2 b = getBbox();
        if (b == null) {
            return 0;
        }
        return ((long) node.encodePoint(b.x, b.y) << 32) | (node.encodePoint(b.x + b.width, b.y + b.height) & 0xffffffffL);
    }

    public abstract boolean readFrom(DataInputStream in) throws IOException;

    /** Writes the feature, header first; returns the byte count, -1 on failure. */
    public int writeTo(DataOutputStream out) {
        return writeType(out);
    }

    protected int writeType(DataOutputStream out) {
        return writeHeader(out);
    }

    /** Writes the kind byte that read dispatches on. */
    protected int writeHeader(DataOutputStream out) {
        try {
            out.writeByte(this instanceof PolygonFeature ? KIND_POLYGON : this instanceof PointFeature ? KIND_POINT : KIND_POLYLINE);
            return 1;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return -1;
    }
}
