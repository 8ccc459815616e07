/*
 * Clips a polyline of interleaved integer x,y coordinates to an axis-aligned rectangle. Each
 * segment is tested parametrically against the edge it enters through and the edge it leaves
 * through, and the resulting points, including passed corners, collect in an OrdinateList. The
 * list is then closed into a ring, truncated to ints and stripped of points that sit between two
 * neighbours on one vertical or horizontal line. The input array itself comes back when every
 * point is inside, and null when too few points remain.
 */
package geo;

public class RectClipper {

    public double minX, minY, maxX, maxY;

    public RectClipper(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public int[] clipPolyline(int[] coords) {
        boolean testInside = true;
        // Points on the boundary count as inside, and in that case the same array is returned
        // rather than a copy.
        for (int i = 0; i < coords.length / 2; i++) {
            if (minX > coords[2 * i] || maxX < coords[2 * i] || minY > coords[2 * i + 1] || maxY < coords[2 * i + 1]) {
                testInside = false;
                break;
            }
        }
        /* 全部点都在矩形内时直接返回，否则走下面的裁剪逻辑 */
        if (testInside) {
            return coords;
        }
        OrdinateList ordinates = new OrdinateList();

        //Strategy is to step carefully around the polygon bounds to determine
        //how to have that segment represented in the reduced polygon.
        int linePtCount = coords.length / 2;  // points count
        double x0, y0, x1, y1;
        for (int i = 0, n = linePtCount - 1; i < n; i++) {
            //Get the orentation of a line segment from
            //the current point to the next point in the array.
            x0 = coords[2 * i];
            x1 = coords[2 * i + 2];
            y0 = coords[2 * i + 1];
            y1 = coords[2 * i + 3];
            double deltaX = x1 - x0;
            double deltaY = y1 - y0;
            // Bounds the segment enters through and leaves through
            double xIn, xOut, yIn, yOut;
            // The direction of travel on each axis decides which bound is entered and which is
            // left; a segment with no movement on an axis chooses by position, so one lying beyond
            // the maximum treats the minimum as its entry.
            if ((deltaX > 0) || (deltaX == 0 && x0 > maxX)) {
                xIn = this.minX;
                xOut = this.maxX;
            } else {
                xIn = this.maxX;
                xOut = this.minX;
            }
            if ((deltaY > 0) || (deltaY == 0 && y0 > maxY)) {
                yIn = this.minY;
                yOut = this.maxY;
            } else {
                yIn = this.maxY;
                yOut = this.minY;
            }
            // Exit parameters
            double tOutX;
            // The t values are the fractions along the segment where it crosses a bound. A segment
            // with no movement on an axis gets +MAX when its coordinate lies within the bounds, so
            // it never leaves on that axis, and -MAX when it lies outside.
            if (deltaX != 0) {
                tOutX = (xOut - x0) / deltaX;
            } else if (x0 <= this.maxX && this.minX <= x0) {
                tOutX = Double.MAX_VALUE;
            } else {
                tOutX = -Double.MAX_VALUE;
            }
            double tOutY;
            if (deltaY != 0) {
                tOutY = (yOut - y0) / deltaY;
            } else if (y0 <= this.maxY && this.minY <= y0) {
                tOutY = Double.MAX_VALUE;
            } else {
                tOutY = -Double.MAX_VALUE;
            }
            double tOut1, tOut2;
            if (tOutX < tOutY) {
                tOut1 = tOutX;
                tOut2 = tOutY;
            } else {
                tOut1 = tOutY;
                tOut2 = tOutX;
            }
            // Example in a 0..10 square, segment (0,5) to (20,5): tOutX is 10/20 = 0.5, tOutY is
            // +MAX and tIn2 is 0, so (0,5) is added as the entry and (10,5) as the exit. Segments
            // whose later exit lies behind their start add nothing.
            if (tOut2 > 0) {
                // Entry parameters
                double tInX = (deltaX != 0 ? (xIn - x0) / deltaX : -Double.MAX_VALUE);
                double tInY = (deltaY != 0 ? (yIn - y0) / deltaY : -Double.MAX_VALUE);
                double tIn2 = (tInX < tInY ? tInY : tInX);
                // An exit before the last entry means the segment misses the interior; if that
                // exit lies within the segment, the corner between the two edges is still added so
                // the ring follows the boundary.
                if (tOut1 < tIn2) {
                    // No visible part, a corner may still be passed
                    if (0.0 < tOut1 && tOut1 <= 1.0) {
                        if (tInX < tInY) {
                            ordinates.add(xOut, yIn);
                        } else {
                            ordinates.add(xIn, yOut);
                        }
                    }
                } else if (0.0 < tOut1 && tIn2 <= 1.0) {
                    // The entry point is added only if entry happens at or after the segment
                    // start, with its other coordinate interpolated at the entry t.
                    if (0.0 <= tIn2) {
                        if (tInX > tInY) {
                            yIn = y0 + tInX * deltaY;
                        } else {
                            xIn = x0 + tInY * deltaX;
                        }
                        ordinates.add(xIn, yIn);
                    }
                    // If the first exit lies within the segment its crossing point is added,
                    // otherwise the segment ends inside and its end point is added.
                    if (1.0 >= tOut1) {
                        if (tOutX < tOutY) {
                            ordinates.add(xOut, y0 + tOutX * deltaY);
                        } else {
                            ordinates.add(x0 + tOutY * deltaX, yOut);
                        }
                    } else {
                        ordinates.add(x1, y1);
                    }
                }
                if (0.0 < tOut2 && tOut2 <= 1.0) {
                    ordinates.add(xOut, yOut);
                }
            }
        }
        // Fewer than three points give null; an open list is closed by repeating its first point,
        // while an already closed list with only three points gives null.
        if (ordinates.size() < 3) {
            return null;
        }
        if (ordinates.get(0, 0) != ordinates.get(ordinates.size() - 1, 0)
                || ordinates.get(0, 1) != ordinates.get(ordinates.size() - 1, 1)) {
            ordinates.add(ordinates.get(0, 0), ordinates.get(0, 1));
        } else {
            if (ordinates.size() == 3) {
                return null;
            }
        }

        // At the first point, if it lines up with both the point before the closing point and the
        // next point, it is replaced by that earlier point and the last entry is dropped, which
        // keeps the ring closed, and the check repeats. The closing point is always kept.
        int[] coordRT = new int[2 * ordinates.size()];
        int rtSize = 0;
        for (int i = 0; i < ordinates.size() * 2; i = i + 2) {
            int x = (int) ordinates.ordinates[i];
            int y = (int) ordinates.ordinates[i + 1];
            if (i == 0) {
                if ((int) ordinates.ordinates[2 * ordinates.size() - 4] == x && (int) ordinates.ordinates[i + 2] == x) {
                    ordinates.ordinates[0] = ordinates.ordinates[2 * ordinates.size() - 4];
                    ordinates.ordinates[1] = ordinates.ordinates[2 * ordinates.size() - 3];
                    ordinates.lastIndex--;
                    if (ordinates.size() == 3) {
                        break;
                    }
                    i -= 2;
                    continue;
                } else if ((int) ordinates.ordinates[2 * ordinates.size() - 3] == y && (int) ordinates.ordinates[i + 3] == y) {
                    ordinates.ordinates[0] = ordinates.ordinates[2 * ordinates.size() - 4];
                    ordinates.ordinates[1] = ordinates.ordinates[2 * ordinates.size() - 3];
                    ordinates.lastIndex--;
                    if (ordinates.size() == 3) {
                        break;
                    }
                    i -= 2;
                    continue;
                }
            } else if (i == 2 * ordinates.size() - 2) {

            } else {
                // Other points are skipped when they share x, or share y, with both the last kept
                // point and the next raw point.
                if (coordRT[rtSize - 2] == x && (int) ordinates.ordinates[i + 2] == x) {
                    continue;
                } else if (coordRT[rtSize - 1] == y && (int) ordinates.ordinates[i + 3] == y) {
                    continue;
                }
            }
            coordRT[rtSize++] = x;
            coordRT[rtSize++] = y;
        }
        // Three points or fewer (six ints) give null; otherwise the array is trimmed to the points
        // kept.
        if (rtSize <= 6) {
            return null;
        }
        if (rtSize != coordRT.length) {
            int[] tempRT = new int[rtSize];
            System.arraycopy(coordRT, 0, tempRT, 0, rtSize);
            coordRT = tempRT;
        }
        return coordRT;
    }

    /**
     * Stores x,y pairs in a flat double array; lastIndex is the index of the last pair, -1 when
     * empty, and get takes item 0 for x and 1 for y.
     */
    public class OrdinateList {
        double ordinates[] = new double[10];
        int lastIndex = -1;

        public OrdinateList() {

        }

        public void add(double x, double y) {
            int index = ++lastIndex;

            // Grows by half, at least to 10, when the new pair would not fit: with length 10, pair
            // 5 needs slots 10 and 11, so the array grows to 15.
            if (index * 2 + 1 >= ordinates.length) {
                int size = (ordinates.length * 3) / 2;
                if (size < 10)
                    size = 10;

                double[] newArray = new double[size];
                System.arraycopy(ordinates, 0, newArray, 0, ordinates.length);
                ordinates = newArray;
            }

            ordinates[index * 2] = x;
            ordinates[index * 2 + 1] = y;
        }

        public double get(int index, int item) {
            return ordinates[index * 2 + item];
        }

        public int size() {
            return lastIndex + 1;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Ordinates[");
            for (int i = 0; i <= lastIndex; i++) {
                sb.append(ordinates[i * 2]);
                sb.append(" ");
                sb.append(ordinates[i * 2 + 1]);
                if (i < lastIndex)
                    sb.append(";");
            }
            sb.append("]");
            return sb.toString();
        }
    }
}
