/*
 * Checks that the WGS-to-GCJ shift moves a point by more than 0.005 degrees of longitude and that
 * its inverse brings it back within 1e-5.
 */
package geo.coords;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoordinatePolynomialTest {

    @Test
    public void offsetAndItsInverseReturnToTheStart() {
        double[] shifted = CoordinatePolynomial.gcjFromWgs(116.397, 39.909, null);
        assertTrue(Math.abs(shifted[0] - 116.397) > 0.005);
        double[] back = CoordinatePolynomial.wgsFromGcj(shifted[0], shifted[1], new double[2]);
        assertEquals(116.397, back[0], 1e-5);
        assertEquals(39.909, back[1], 1e-5);
    }
}
