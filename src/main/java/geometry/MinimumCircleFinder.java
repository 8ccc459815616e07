/*
 * Finds the smallest circle enclosing a set of points by the randomised incremental method,
 * leaving the answer in the center and radius fields. After a shuffle, each point that falls
 * outside the current circle restarts the search with it on the boundary, then with pairs, then
 * triples whose circle computeCircumcenter supplies.
 */
package geometry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MinimumCircleFinder {
    final double EPS = 1e-8;
    public double radius;
    public double[] center = new double[2];

    public void computeCircumcenter(final double[] A, final double[] B, final double[] C, double[] result) {
        // Solves the two perpendicular-bisector equations relative to A: for A(0,0), B(2,0),
        // C(0,2), det is 4 and the centre comes out at (1,1).
        double a2 = B[0] - A[0];
        double a3 = B[1] - A[1];
        double lenAB = (a2 * a2 + a3 * a3) / 2;
        double b2 = C[0] - A[0];
        double b3 = C[1] - A[1];
        double lenAC = (b2 * b2 + b3 * b3) / 2;
        double det = a2 * b3 - b2 * a3;

        // Collinear points have no circumcircle; if B and C both differ from A the midpoint of A
        // and C is used, otherwise the midpoint of B and C.
        if (det == 0) {
            if (lenAB != 0 && lenAC != 0) {
                result[0] = (A[0] + C[0]) / 2;
                result[1] = (A[1] + C[1]) / 2;
            } else {
                result[0] = (B[0] + C[0]) / 2;
                result[1] = (B[1] + C[1]) / 2;
            }
        } else {
            result[0] = A[0] + (lenAB * b3 - lenAC * a3) / det;
            result[1] = A[1] + (a2 * lenAC - b2 * lenAB) / det;
        }
    }

    double distance(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
    }

    public void findMinimumCircle(double[][] points) {
        // Arrays.asList is backed by points, so the shuffle reorders the caller's array in place;
        // points must be non-empty.
        List<double[]> pointList = Arrays.asList(points);
        Collections.shuffle(pointList);
        pointList.toArray(points);

        center[0] = points[0][0];
        center[1] = points[0][1];
        radius = 0;

        // With the EPS margin, a point within EPS inside the boundary, not only one outside it,
        // also triggers a rebuild.
        for (int i = 1; i < points.length; i++)
            if (distance(center, points[i]) + EPS > radius) {
                //points i on boundary
                //Enumerate every pair
                center[0] = points[i][0];
                center[1] = points[i][1];
                radius = 0;

                for (int j = 0; j < i; j++)
                    if (distance(center, points[j]) + EPS > radius) {
                        //points i and j on boundary
                        center[0] = (points[i][0] + points[j][0]) / 2;
                        center[1] = (points[i][1] + points[j][1]) / 2;
                        radius = distance(center, points[j]);

                        for (int k = 0; k < j; k++)
                            if (distance(center, points[k]) + EPS > radius) {
                                //points i, j, k on boundary
                                computeCircumcenter(points[i], points[j], points[k], center);
                                radius = distance(center, points[k]);
                            }
                    }
            }
    }

    public void findCircleForRange(int[][] plist, int i, int j) {
        // Copies rows i through j inclusive, so j must be at least i.
        double[][] pointArray = new double[j - i + 1][2];
        for (int k = i; k <= j; k++) {
            pointArray[k - i][0] = plist[k][0];
            pointArray[k - i][1] = plist[k][1];
        }
        findMinimumCircle(pointArray);
    }
}
