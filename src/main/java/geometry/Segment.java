package geometry;

/** A line piece between two integer points, as Rect2.clipSegment returns it. */
public class Segment {
    public final Point start;
    public final Point end;

    public Segment(Point start, Point end) {
        this.start = start;
        this.end = end;
    }
}
