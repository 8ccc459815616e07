package geometry;

import app.util.IntRect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An integer rectangle in map units (x, y, width, height) with the geometry tests the layers and
 * the spatial index use, stored in files as four ints.
 */
public class Rect2 extends IntRect {
    public Rect2() {
    }

    public Rect2(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public Rect2(IntRect rect) {
        super(rect);
    }

    public void set(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public void setRect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public boolean intersects(IntRect r) {
        return r != null && x <= r.x + r.width && r.x <= x + width && y <= r.y + r.height && r.y <= y + height;
    }

    /** True when the segment from (ax, ay) to (bx, by) touches this rectangle. */
    public boolean intersects(int ax, int ay, int bx, int by) {
        return clipSegment(ax, ay, bx, by) != null;
    }

    public boolean overlapsSegment(int ax, int ay, int bx, int by) {
        return clipSegment(ax, ay, bx, by) != null;
    }

    /** True when the segment has a part in this rectangle (edges included): an end inside, or crossing it. */
    public boolean containsSegment(int ax, int ay, int bx, int by) {
        return clipSegment(ax, ay, bx, by) != null;
    }

    /** Grows the rectangle so that it covers r. */
    public void union(IntRect r) {
        if (r != null) {
            include(r);
        }
    }

    /** Grows the rectangle so that it covers the point. */
    public void expandTo(int px, int py) {
        includePoint(px, py);
    }

    /**
     * Clips the segment to this rectangle (edges included, Liang-Barsky). Returns the part inside,
     * or null when the segment misses the rectangle.
     */
    public Segment clipSegment(int ax, int ay, int bx, int by) {
        double dx = bx - ax, dy = by - ay;
        double t0 = 0, t1 = 1;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {ax - x, x + width - ax, ay - y, y + height - ay};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return null;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) return null;
                    if (t > t0) t0 = t;
                } else {
                    if (t < t0) return null;
                    if (t < t1) t1 = t;
                }
            }
        }
        Point s = t0 == 0 ? new Point(ax, ay) : new Point((int) Math.round(ax + t0 * dx), (int) Math.round(ay + t0 * dy));
        Point e = t1 == 1 ? new Point(bx, by) : new Point((int) Math.round(ax + t1 * dx), (int) Math.round(ay + t1 * dy));
        return new Segment(s, e);
    }

    /**
     * A point inside this rectangle as two 16-bit fractions of its size (x high, y low), rounded
     * down and held to the rectangle, as the spatial index stores points.
     */
    public int encodePoint(int px, int py) {
        return (fraction(px - x, width) << 16) | fraction(py - y, height);
    }

    private static int fraction(int offset, int size) {
        if (size <= 0 || offset <= 0) {
            return 0;
        }
        long f = (long) offset * 0xffff / size;
        return f > 0xffff ? 0xffff : (int) f;
    }

    /**
     * The stored form of a box key (near corner, far corner as two encodePoint values): the far
     * corner is moved up one step so that the box read back still covers the feature.
     */
    public long encodeKey(long key) {
        int fx = (int) (key >>> 16) & 0xffff;
        int fy = (int) key & 0xffff;
        fx = Math.min(fx + 1, 0xffff);
        fy = Math.min(fy + 1, 0xffff);
        return (key & 0xffffffff00000000L) | ((long) fx << 16) | fy;
    }

    /** Writes x, y, width, height; returns the byte count. */
    public int write(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(width);
        out.writeInt(height);
        return 16;
    }

    /** Reads what write wrote; null when the stream ends or fails. */
    public static Rect2 read(DataInputStream in) {
        try {
            Rect2 r = new Rect2();
            r.x = in.readInt();
            r.y = in.readInt();
            r.width = in.readInt();
            r.height = in.readInt();
            return r;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void skipBounds(DataInputStream in) throws IOException {
        in.readFully(new byte[16]);
    }
}
