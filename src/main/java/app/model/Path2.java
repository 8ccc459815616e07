/*
 * Path made of an ordered list of Segments, with total length, bounding box and extraction of a
 * sub-path between two distances. Equality and hash follow the segment list, so order matters.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Path2 {

    public final List<Segment> segments = new ArrayList<>();

    /**
     * 获取子路径
     */
    public Path2 subPath(double start, double end) {
        // start and end are distances from the path's beginning. Subtracting each passed segment's
        // length shifts them into the current segment's local frame. Segments ending before start
        // are skipped whole. A start inside a segment cuts its front, an end inside cuts its back,
        // and the loop stops at the first cut end. With two segments of length 10, start 5 and end
        // 15, the result is the second half of the first segment plus the first half of the
        // second. An end beyond the total keeps every remaining segment.
        Path2 result = new Path2();
        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            double segLen = segment.length();
            if (segLen < start) {
                start -= segment.length();
                end -= segment.length();
                continue;
            }

            Point startPoint = null;
            Point endPoint = null;
            // A negative start means the cut began in an earlier segment, so this one is kept from
            // its own start point.
            if (start >= 0) {
                startPoint = segment.pointAt(start);
            }
            if (end < segLen) {
                endPoint = segment.pointAt(end);
            }
            if (startPoint != null && endPoint == null) {
                result.segments.add(new Segment(startPoint, segment.end));
            } else if (startPoint == null && endPoint == null) {
                result.segments.add(segment);
            } else if (startPoint == null && endPoint != null) {
                result.segments.add(new Segment(segment.start, endPoint));
            } else if (startPoint != null && endPoint != null) {
                result.segments.add(new Segment(startPoint, endPoint));
            }
            if (endPoint != null) {
                break;
            }
            start -= segment.length();
            end -= segment.length();
        }
        return result;
    }

    public Tile bounds() {
        // With no segments the Tile keeps left/top at Double.MAX_VALUE and right/bottom at
        // -Double.MAX_VALUE.
        double maxLeft = Double.MAX_VALUE;
        double maxTop = Double.MAX_VALUE;
        double maxRight = -Double.MAX_VALUE;
        double maxBottom = -Double.MAX_VALUE;
        for (Segment seg : segments) {
            // Checks both endpoints, because a segment may run in either direction.
            maxLeft = Math.min(maxLeft, Math.min(seg.start.x, seg.end.x));
            maxTop = Math.min(maxTop, Math.min(seg.start.y, seg.end.y));
            maxRight = Math.max(maxRight, Math.max(seg.start.x, seg.end.x));
            maxBottom = Math.max(maxBottom, Math.max(seg.start.y, seg.end.y));
        }
        return new Tile(maxLeft, maxTop, maxRight, maxBottom);
    }

    public double length() {
        double length = 0;
        for (Segment segment : segments) {
            length += segment.length();
        }
        return length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Path2)) return false;

        Path2 path = (Path2) o;

        if (path.segments.size() != segments.size()) {
            return false;
        }
        for (int i = 0; i < segments.size(); i++) {
            if (!segments.get(i).equals(path.segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return segments.hashCode();
    }
}
