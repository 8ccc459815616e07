/*
 * Point-in-polygon test by ray casting: edges between consecutive vertices, wrapping from the last
 * back to the first, are checked against a ray from (x, y) towards +x, and an odd crossing count
 * means inside.
 */
package geometry;

public class PolygonUtil {

    public static boolean isInsidePolygon(int[] xs, int[] ys, int v, int x, int y) {
        int[] index = new int[v];

        boolean isInside = false;
        int n = 0;

        // collect the start vertices of all non-horizontal edges
        for (int i = 0; i < v; i++) {
            int next = i == v - 1 ? 0 : i + 1;

            // Horizontal edges are dropped, which also keeps y2 − y1 nonzero in the division
            // below; if every edge is horizontal the result is false.
            if (ys[i] != ys[next]) {
                index[n] = i;
                n++;
            }
        }

        int crossings = 0;

        // count the edges crossed by a ray from (x, y) towards +x
        for (int e = 0; e < n; e++) {
            int p0 = index[e];
            int p1 = p0 + 1;
            if (p1 == v) {
                p1 = 0;
            }
            int x1 = xs[p0];
            int y1 = ys[p0];
            int x2 = xs[p1];
            int y2 = ys[p1];

            if ((y1 < y && y2 < y) || (y1 > y && y2 > y)) {
                continue;
            }
            if (x1 < x && x2 < x) {
                continue;
            }
            int dy = y - y1;
            // x-coordinate where the edge meets the ray's row, truncated by integer division.
            int x0 = (x2 - x1) * dy / (y2 - y1) + x1;
            if (x0 < x) {
                continue;
            }
            // When the ray passes through an edge's endpoint, the y of the neighbouring
            // non-horizontal edge's far vertex decides whether this edge is skipped.
            if (y == y1) {
                int prev = e - 1;
                if (prev < 0) {
                    prev = n - 1;
                }
                int y3 = ys[index[prev]];
                if ((y3 - y) * (y - y2) <= 0) {
                    continue;
                }
            } else if (y == y2) {
                int next = e + 1;
                if (next == n) {
                    next = 0;
                }
                int y3 = ys[index[next] + 1 == v ? 0 : index[next] + 1];
                if ((y3 - y) * dy <= 0) {
                    continue;
                }
            }

            crossings++;
        }

        if (crossings % 2 != 0) {
            isInside = true;
        }

        return isInside;
    }

}
