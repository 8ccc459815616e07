/*
 * Round-trips signed deltas through BitWriter and ByteReader: a leading 0 (the mode 0 that
 * readDeltaInts reads first, as in CodingRulesTest) and eleven deltas of widths up to two billion,
 * then the end marker. The reader must return each running sum and then refuse further bits.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class BitWriterRoundTripTest {

    @Test
    public void deltaIntsOfEveryWidthReadBackAsRunningSums() throws IOException {
        int[] deltas = {0, 5, -3, 100, -2000, 30000, -500000, 8000000, -100000000, 2000000000, -7};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitWriter w = new BitWriter(out);
        w.writeNumber(0);
        int[] expected = new int[deltas.length];
        for (int i = 0, sum = 0; i < deltas.length; i++) {
            w.writeNumber(deltas[i]);
            // Running sums: deltas 0, 5, -3, 100 give 0, 5, 2, 102, and the last sum, 1907528095,
            // stays within int.
            expected[i] = sum += deltas[i];
        }
        w.writeEnd();
        ByteReader r = new ByteReader(out.toByteArray());
        int[] read = new int[deltas.length];
        assertTrue(r.readDeltaInts(read));
        assertArrayEquals(expected, read);
        try {
            r.readBits();
            fail("the end marker must stop reading");
        } catch (IOException expected2) {
        }
    }
}
