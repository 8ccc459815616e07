/*
 * Plane line helpers. An instance keeps its two defining points, the implicit form coefA·x +
 * coefB·y + coefC = 0 used for projection, distance and side tests, and a slope–intercept or
 * vertical form set by computeCoefficients. Static methods compute point-to-line distances,
 * perpendicular feet and line or segment intersections from raw coordinates.
 */
package geometry;

public class Line {
    public double slope = 77885.203125;
    public double yIntercept = 13145.2080078125;
    public double verticalX = 52077.8828125;
    double x1;
    double y1;
    double x2;
    double y2;
    double coefA;
    double coefB;
    double coefC;
    private boolean hasSlope;

    public Line(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        // For (0,0) and (2,2) this gives A = 2, B = −2, C = 0, i.e. 2x − 2y = 0, and both defining
        // points evaluate to zero.
        coefA = y2 - y1;
        coefB = x1 - x2;
        coefC = x2 * y1 - x1 * y2;
        computeCoefficients();
    }

    // squared distance from (x, y) to the line through (x1, y1) and (x2, y2)
    public static double squaredDistance(long x, long y, long x1, long y1, long x2, long y2) {
        // Coincident endpoints define no line, so the squared distance to that single point is
        // returned.
        if (x1 == x2 && y1 == y2) {
            long dx = x - x1;
            long dy = y - y1;
            return dx * dx + dy * dy;
        }

        double dx = x1 - x2;
        double dy = y1 - y2;
        // Squared cross product over squared segment length is the squared perpendicular distance:
        // for (0,1) against (0,0)–(2,0), cross is −2 and the result is 4/4 = 1.
        long cross = (y1 - y) * (x2 - x1) - (x1 - x) * (y2 - y1);
        return (double) cross * cross / (dx * dx + dy * dy);
    }

    /** Distance from (x, y) to the line through (x1, y1) and (x2, y2). */
    public static double pointToLineDistance(int x, int y, int x1, int y1, int x2, int y2) {
        return Math.sqrt(squaredDistance(x, y, x1, y1, x2, y2));
    }

    /**
     * Returns the foot of the perpendicular from (d, e) to a·x + b·y + c = 0, the same formula as
     * projectPoint; a and b must not both be zero. Example: a 0, b 1, c 0 (y = 0) with (3, 5)
     * gives (3, 0).
     */
    public static double[] solveLinearSystem(double a, double b, double c, double d, double e) {
        double[] ds = new double[2];
        ds[0] = (b * b * d - a * b * e - a * c) / (a * a + b * b);
        ds[1] = (a * a * e - a * b * d - b * c) / (a * a + b * b);
        return ds;
    }

    public static double[] solveFromPoints(double x1, double y1, double x2, double y2, double x3, double y3) {
        return solveLinearSystem(y2 - y1, x1 - x2, x2 * y1 - x1 * y2, x3, y3);
    }

    public static double[] lineIntersection(double p1x, double p1y, double p2x, double p2y, double p3x, double p3y, double p4x, double p4y) {
        double determinant = (p1x - p2x) * (p4y - p3y) + (p2y - p1y) * (p4x - p3x);
        if (determinant == 0) {
            return null;
        }
        // t1 runs along p1→p2, 0 at p1 and 1 at p2; a zero determinant means parallel or
        // coincident lines.
        double t1 = ((p3x - p1x) * (p3y - p4y) + (p3y - p1y) * (p4x - p3x)) / determinant;
        return new double[]{p1x + (p2x - p1x) * t1, p1y + (p2y - p1y) * t1};
    }

    public static double[] segmentIntersection(double p1x, double p1y, double p2x, double p2y, double p3x, double p3y, double p4x, double p4y) {
        double[] result = lineIntersection(p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y);

        if (result == null) {
            return null;
        } else {
            double t1 = ((p3x - p1x) * (p3y - p4y) + (p3y - p1y) * (p4x - p3x)) / ((p1x - p2x) * (p4y - p3y) + (p2y - p1y) * (p4x - p3x));

            // t1 outside 0..1 lies beyond the first segment; the point is already on line p3–p4,
            // so the bounding-box test confines it to that segment.
            if (t1 < 0 || t1 > 1) {
                return null;
            } else {
                double x = p1x + (p2x - p1x) * t1;
                double y = p1y + (p2y - p1y) * t1;
                if ((x - p3x) * (x - p4x) <= 0 && (y - p3y) * (y - p4y) <= 0) {
                    return new double[]{x, y};
                } else {
                    return null;
                }
            }
        }
    }

    public void computeCoefficients() {
        // Only the fields for the chosen case are written; the others keep whatever they held
        // before.
        if (x1 - x2 != 0) {
            hasSlope = true;
            // y = mx + c
            slope = (y1 - y2) / (x1 - x2);
            yIntercept = y1 - slope * x1;
        } else {
            hasSlope = false;
            verticalX = x1;
        }
    }

    public double squaredDistanceTo(double x, double y) {
        double[] projected = projectPoint(x, y);
        return (x - projected[0]) * (x - projected[0]) + (y - projected[1]) * (y - projected[1]);
    }

    /**
     * Perpendicular foot of (x, y) on the stored line; when both defining points coincide the
     * denominator is zero.
     */
    public double[] projectPoint(double x, double y) {
        double A2 = coefA * coefA;
        double B2 = coefB * coefB;
        double AB = coefA * coefB;

        double[] ds = new double[2];
        ds[0] = (B2 * x - AB * y - coefC * coefA) / (A2 + B2);
        ds[1] = (A2 * y - AB * x - coefC * coefB) / (A2 + B2);
        return ds;
    }

    public double evaluate(double x, double y) {
        return coefA * x + coefB * y + coefC;
    }

    public boolean isOnOppositeSides(double pX1, double pY1, double pX2, double pY2) {
        // The product must be strictly negative, so a point exactly on the line never counts as
        // opposite.
        return evaluate(pX1, pY1) * evaluate(pX2, pY2) < 0;
    }


}
