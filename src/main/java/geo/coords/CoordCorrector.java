/*
 * Shifts a point by an offset interpolated from a grid of integer offsets read from two bundled
 * resource files. correctOffset scales the point into grid space and uses the one static block in
 * gridCache when the point lies inside it. Otherwise it has loadGrid refill that block from the
 * files first, then blends the four grid entries around the point bilinearly. toGcjPoint and
 * toGcjPixel wrap correctOffset for values scaled by 100000, and the two from methods invert that
 * mapping by iterating it. Every caller shares the single block, so a point outside it causes a
 * reload.
 */
package geo.coords;

import app.GameEngine;
import app.util.DoublePoint;
import app.util.IntPoint;

import java.io.DataInputStream;
import java.io.InputStream;

public class CoordCorrector {
    // gridCache[0] holds the origin of the loaded block; the offsets of an 11x11 block follow it.
    static IntPoint[] gridCache;

    /**
     * Mutates coord in place. In grid space one unit is a tenth of an input unit and a block spans
     * 10x10 units. Stored offsets are in units of 1/100000 of an input unit and are added after
     * scaling back. Example: (116.25, 39.75) becomes (432.5, 397.5). A block with origin (430,
     * 390) gives column 2, row 7 and both fractions 0.5, so slots 80, 81, 91 and 92 are read.
     */
    public static void correctOffset(DoublePoint coord) {
        int disGridIndex = 0;
        // Only x is shifted by 73 before scaling, and that shift is undone at the end on every
        // path.
        coord.x = (coord.x - 73.0d) * 10.0d;
        coord.y *= 10.0d;
        // The block covers [origin, origin+10) on each axis; a null cache or a point outside it
        // takes the else branch.
        if (gridCache != null && coord.x >= ((double) gridCache[disGridIndex].x) && coord.y >= ((double) gridCache[disGridIndex].y) && coord.x < ((double) (gridCache[disGridIndex].x + 10)) && coord.y < ((double) (gridCache[disGridIndex].y + 10))) {
            // Cell indices fall in 0..9, and the next row and column read index 10 too, which is
            // why the block holds 11x11 values. The largest slot reached is 10*11+9+2 = 121, the
            // last one.
            int leftGridDis = (int) Math.floor(coord.x - ((double) gridCache[disGridIndex].x));
            int topGridDis = (int) Math.floor(coord.y - ((double) gridCache[disGridIndex].y));
            // The origin is a whole number, so coord.y minus its floor is the distance into the
            // cell.
            double yDataOffsetFactor = coord.y - Math.floor(coord.y);
            // Blends vertically in the left column here; the Weight2 values do the same in the
            // right column.
            double xWeight1 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 1].x) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 1].x) * yDataOffsetFactor);
            double yWeight1 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 1].y) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 1].y) * yDataOffsetFactor);
            double xWeight2 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 2].x) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 2].x) * yDataOffsetFactor);
            double yWeight2 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 2].y) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 2].y) * yDataOffsetFactor);
            double xDataOffsetFactor = coord.x - Math.floor(coord.x);
            // Blends the two column values horizontally, then returns to input units: grid value
            // divided by 10 plus offset divided by 100000.
            coord.x = (coord.x / 10.0d) + (((xWeight1 * (1.0d - xDataOffsetFactor)) + (xWeight2 * xDataOffsetFactor)) / 100000.0d);
            coord.y = (coord.y / 10.0d) + (((yWeight1 * (1.0d - xDataOffsetFactor)) + (yWeight2 * xDataOffsetFactor)) / 100000.0d);
        } else {
            // loadGrid may leave gridCache null on failure, or may load a block that still misses
            // the point. For example, -5.5 truncates to origin 0. Both cases reach the no-offset
            // branch.
            loadGrid(coord);
            // Same interpolation as above, now against the freshly loaded block.
            if (gridCache != null && coord.x >= gridCache[disGridIndex].x && coord.y >= gridCache[disGridIndex].y && coord.x < ((double) (gridCache[disGridIndex].x + 10)) && coord.y < ((double) (gridCache[disGridIndex].y + 10))) {
                int leftGridDis = (int) Math.floor(coord.x - gridCache[disGridIndex].x);
                int topGridDis = (int) Math.floor(coord.y - gridCache[disGridIndex].y);
                double yDataOffsetFactor = coord.y - Math.floor(coord.y);
                double xWeight1 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 1].x) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 1].x) * yDataOffsetFactor);
                double yWeight1 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 1].y) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 1].y) * yDataOffsetFactor);
                double xWeight2 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 2].x) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 2].x) * yDataOffsetFactor);
                double yWeight2 = (((double) gridCache[(topGridDis * 11) + leftGridDis + 2].y) * (1.0d - yDataOffsetFactor)) + (((double) gridCache[((topGridDis + 1) * 11) + leftGridDis + 2].y) * yDataOffsetFactor);
                double xDataOffsetFactor = coord.x - Math.floor(coord.x);
                coord.x = (coord.x / 10.0d) + (((xWeight1 * (1.0d - xDataOffsetFactor)) + (xWeight2 * xDataOffsetFactor)) / 100000.0d);
                coord.y = (coord.y / 10.0d) + (((yWeight1 * (1.0d - xDataOffsetFactor)) + (yWeight2 * xDataOffsetFactor)) / 100000.0d);
            } else {
                // No offset applies, so only the scaling is undone.
                coord.x /= 10.0d;
                coord.y /= 10.0d;
            }
        }
        coord.x += 73.0d;
    }

    // Reads the run-length encoded offset rows around the given point from the bundled data files.
    static void loadGrid(DoublePoint coord) {
        int disGridIndex = 0;
        if (gridCache == null) {
            // Allocated once: slot 0 plus 11x11 cells.
            gridCache = new IntPoint[122];
        }
        // Each load starts every cell at no offset until a run from the files covers it, so a
        // cell past the files' last row keeps no offset of an earlier block.
        for (int i = 0; i < gridCache.length; i++) {
            gridCache[i] = new IntPoint(0, 0);
        }
        try {
            // The origin is the grid-space value truncated toward zero to a multiple of 10; e.g.
            // 432.5 gives 430.
            gridCache[disGridIndex].x = (((int) coord.x) / 10) * 10;
            gridCache[disGridIndex].y = (((int) coord.y) / 10) * 10;
            // pid.dat holds one unsigned short per row, giving where that row's runs start in
            // pie.dat, counted in 6-byte records. pie.dat holds runs of (unsigned short length,
            // short x offset, short y offset).
            InputStream gridStream = gridCache.getClass().getResourceAsStream("/res/pid.dat");
            InputStream pointStream = gridCache.getClass().getResourceAsStream("/res/pie.dat");
            DataInputStream gridDis = new DataInputStream(gridStream);
            DataInputStream pointDis = new DataInputStream(pointStream);
            // Moves to the origin row's entry, two bytes per row.
            gridDis.skip((long) (gridCache[disGridIndex].y * 2));
            // k2 holds the bytes of pie.dat consumed so far, so each row can skip forward from
            // there; inside the run loop it briefly holds the run length.
            int k2 = 0;
            // Rows below 0 are not read, and reading stops after 11 rows or at row 620, whichever
            // comes first; unread rows keep (0,0).
            int k1 = gridCache[disGridIndex].y >= 0 ? gridCache[disGridIndex].y : disGridIndex;
            int rowEnd = gridCache[disGridIndex].y + 11 <= 620 ? gridCache[disGridIndex].y + 11 : 620;
            while (k1 < rowEnd) {
                // Converts the row start to a byte offset; p then grows by 6 per run read and ends
                // as the stream position.
                int p = gridDis.readUnsignedShort() * 6;
                pointDis.skip((long) (p - k2));
                // Columns in a row are counted from 1, and each run covers the next k2 columns.
                int j = 1;
                do {
                    k2 = pointDis.readUnsignedShort();
                    int x = pointDis.readShort();
                    int y = pointDis.readShort();
                    p += 6;
                    // Clips the run [colStart, j) to the block's columns [origin.x, origin.x+11).
                    // Example: origin 430 and a run starting at column 421 with length 20 fill
                    // cells 430..440.
                    int colStart = gridCache[disGridIndex].x > j ? gridCache[disGridIndex].x : j;
                    j += k2;
                    int k3 = gridCache[disGridIndex].x + 11 < j ? gridCache[disGridIndex].x + 11 : j;
                    if (colStart <= k3) {
                        int k4 = colStart;
                        while (k4 < k3) {
                            // The slot is row within block * 11 + column within block + 1; the +1
                            // skips the origin slot.
                            IntPoint intPoint = gridCache[((k1 - gridCache[disGridIndex].y) * 11) + k4 + 1 - gridCache[disGridIndex].x];
                            intPoint.x = x;
                            gridCache[((k1 - gridCache[disGridIndex].y) * 11) + k4 + 1 - gridCache[disGridIndex].x].y = y;
                            k4++;
                        }
                    }
                } while (j < gridCache[disGridIndex].x + 11);
                // Runs past the block's last column are not read; the bytes read so far become the
                // base for the next row's skip.
                k2 = p;
                k1++;
            }
            gridDis.close();
            pointDis.close();
            gridStream.close();
            pointStream.close();
        } catch (Exception err) {
            // Failures are logged, not rethrown. The block is dropped so it is not used.
            gridCache = null;
            GameEngine.logError(-1103, err);
        }
    }

    /**
     * Divides by 100000, corrects, and writes the result back into the argument, which is also
     * returned.
     */
    public static DoublePoint toGcjPoint(DoublePoint wgsPoint) {
        DoublePoint coord = new DoublePoint(wgsPoint.x / 100000.0d, wgsPoint.y / 100000.0d);
        correctOffset(coord);
        wgsPoint.x = coord.x * 100000.0d;
        wgsPoint.y = coord.y * 100000.0d;
        return wgsPoint;
    }

    /**
     * Integer form: the casts drop the fraction, truncating toward zero.
     */
    public static IntPoint toGcjPixel(IntPoint wgsPoint) {
        DoublePoint coord = new DoublePoint(((double) wgsPoint.x) / 100000.0d, ((double) wgsPoint.y) / 100000.0d);
        correctOffset(coord);
        wgsPoint.x = (int) (coord.x * 100000.0d);
        wgsPoint.y = (int) (coord.y * 100000.0d);
        return wgsPoint;
    }

    // Inverts toGcjPoint by a few rounds of fixed-point iteration.
    public static DoublePoint fromGcjPoint(DoublePoint gcjPoint) {
        // wgsPoint is the running guess and starts at the target itself; coord is scratch for the
        // forward mapping.
        DoublePoint wgsPoint = new DoublePoint(gcjPoint.x, gcjPoint.y);
        DoublePoint coord = new DoublePoint(gcjPoint.x, gcjPoint.y);
        for (int i = 0; i < 5; i++) {
            coord.x = wgsPoint.x;
            coord.y = wgsPoint.y;
            toGcjPoint(coord);
            // Stops once the forward mapping lands within 5 units of the target on both axes.
            // Example: a target x of 1000 maps to 1300, so the guess becomes 700; if 700 maps
            // within 5 of 1000, the next round stops.
            if (Math.abs(coord.x - gcjPoint.x) < 5.0d && Math.abs(coord.y - gcjPoint.y) < 5.0d) {
                break;
            }
            // After the fifth round, the last adjusted guess is returned without another check.
            wgsPoint.x += gcjPoint.x - coord.x;
            wgsPoint.y += gcjPoint.y - coord.y;
        }
        // The answer overwrites the argument.
        gcjPoint.x = wgsPoint.x;
        gcjPoint.y = wgsPoint.y;
        return gcjPoint;
    }

    public static IntPoint fromGcjPixel(IntPoint gcjPoint) {
        IntPoint wgsPoint = new IntPoint(gcjPoint.x, gcjPoint.y);
        IntPoint coord = new IntPoint(gcjPoint.x, gcjPoint.y);
        // Same loop in integers; because toGcjPixel truncates, each residual is a whole number.
        for (int i = 0; i < 5; i++) {
            coord.x = wgsPoint.x;
            coord.y = wgsPoint.y;
            toGcjPixel(coord);
            if (Math.abs(coord.x - gcjPoint.x) < 5 && Math.abs(coord.y - gcjPoint.y) < 5) {
                break;
            }
            wgsPoint.x += gcjPoint.x - coord.x;
            wgsPoint.y += gcjPoint.y - coord.y;
        }
        gcjPoint.x = wgsPoint.x;
        gcjPoint.y = wgsPoint.y;
        return gcjPoint;
    }
}
