/*
 * Checks the coordinate converters: the China offset and its inverse, the bundled correction grid
 * at its northern edge, the Mercator polynomials in each hemisphere and across the antimeridian,
 * and name order for tree lists.
 */
package geo.coords;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class ConverterRulesTest {

    @Test
    public void chinaOffsetIsUndoneByItsInverseAndSkipsPointsAbroad() {
        double[] shifted = new double[2];
        // The shift from (116.4, 39.9) is about 0.006 degrees east and 0.0014 north, and the
        // inverse lands within 1e-5 of the start.
        OffsetConverter.applyOffset(116.4, 39.9, shifted);
        assertEquals(116.40624, shifted[0], 1e-4);
        assertEquals(39.90140, shifted[1], 1e-4);
        double[] back = OffsetConverter.inverseOffset(shifted[0], shifted[1]);
        assertEquals(116.4, back[0], 1e-5);
        assertEquals(39.9, back[1], 1e-5);

        OffsetConverter.applyOffset(2.35, 48.85, shifted);
        // A point outside China comes back unchanged, with a delta of 0.
        assertArrayEquals(new double[] {2.35, 48.85}, shifted, 0);
    }

    @Test
    public void gridCorrectionPastTheGridsLastRowLeavesPointsWhereTheyAre() {
        // the bundled grid's rows end at 62 N and carry no offsets
        CoordCorrector.gridCache = null;
        // Clearing gridCache just before makes this test work without whatever an earlier call
        // cached.
        app.util.DoublePoint north = CoordCorrector.toGcjPoint(new app.util.DoublePoint(10000000, 6250000));
        assertEquals(10000000, north.x, 1);
        assertEquals(6250000, north.y, 1);
        // next a block whose last row lies past the grid
        app.util.DoublePoint edge = CoordCorrector.toGcjPoint(new app.util.DoublePoint(10000000, 6195000));
        assertEquals(10000000, edge.x, 1);
        assertEquals(6195000, edge.y, 1);
    }

    @Test
    public void mercatorPolynomialsGoThereAndBackInEveryQuadrant() {
        double[] m = CoordinatePolynomial.convertToMercator(116.4, 39.9);
        // Here x is the longitude times 111320.702 m per degree, within a metre.
        assertEquals(116.4 * 111320.702, m[0], 1);
        double[] back = CoordinatePolynomial.convertFromMercator(m[0], m[1]);
        assertEquals(116.4, back[0], 1e-6);
        assertEquals(39.9, back[1], 1e-6);
        assertArrayEquals(m, PiecewiseConverter.forwardOffset(116.4, 39.9), 1e-6);

        double[] south = PiecewiseConverter.forwardOffset(-70.5, -33.4);
        assertTrue(south[0] < 0 && south[1] < 0);
        back = PiecewiseConverter.inverseOffset(south[0], south[1]);
        assertEquals(-70.5, back[0], 1e-6);
        assertEquals(-33.4, back[1], 1e-6);

        // -170 and 190 are the same meridian, so they must map to the same point.
        assertArrayEquals(CoordinatePolynomial.convertToMercator(-170, 10),
                CoordinatePolynomial.convertToMercator(190, 10), 1e-6);
    }

    @Test
    public void aNameSortsBeforeTheLongerNamesItBegins() {
        // the tree lists' order (group names and rows, A to Z)
        Vector<String> names = new Vector<>(Arrays.asList("Camp 2", "Camp", "Bridge"));
        // "Camp" begins "Camp 2", so it must sort first.
        new PinyinSorter().sortByPinyinOrder(names, names, false, true);
        assertEquals(Arrays.asList("Bridge", "Camp", "Camp 2"), names);
    }
}
