/*
 * Immutable straight line between two Points. It gives the signed angle to another segment, its
 * length, and the point at a given distance along it.
 */
package app.model;

//直线
public final class Segment {

    public final Point start;
    public final Point end;

    public Segment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    /**
     * 与另一条直线的夹角。输出角度（-180~180）
     */
    public double angleTo(Segment another) {
        // Both directions are taken from end toward start and their difference is wrapped. Along
        // +x against along +y gives 270, which wraps to -90. An exact 180 or -180 comes out as
        // -180, so results lie in [-180, 180).
        double rad1 = Math.atan2(start.y - end.y, start.x - end.x);
        double rad2 = Math.atan2(another.start.y - another.end.y, another.start.x - another.end.x);
        double degrees = Math.toDegrees(rad1 - rad2);
        if (degrees <= -180) {
            degrees += 360;
        }
        if (degrees >= 180) {
            degrees -= 360;
        }
        return degrees;
    }

    /**
     * 长度
     */
    public double length() {
        return start.distanceTo(end);
    }

    /**
     * 根据距离计算坐标点
     */
    public Point pointAt(double distance) {
        // A vertical line has no slope, so y is offset upward from the endpoint with the smaller
        // y.
        if (start.x == end.x) {
            if (start.y > end.y) {
                return new Point(end.x, end.y + distance);
            }
            return new Point(start.x, start.y + distance);
        }

        // dx = distance / sqrt(1 + slope²) keeps the step at the requested length. For start
        // (0,0), end (3,4) and distance 5, slope is 4/3 and dx is 3, giving (3,4). The distance is
        // not clamped, so larger values go past end.
        double slope = (end.y - start.y) / (end.x - start.x);
        double dx = Math.sqrt(distance * distance / (slope * slope + 1));
        if (end.x < start.x) {
            dx *= -1;
        }
        return new Point(start.x + dx, start.y + (slope * dx));
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Segment)) return false;

        Segment segment = (Segment) o;

        return segment.start.equals(start) && segment.end.equals(end);
    }

    @Override
    public int hashCode() {
        int result = 31 + start.hashCode();
        result = 31 * result + end.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return start + " " + end;
    }
}
