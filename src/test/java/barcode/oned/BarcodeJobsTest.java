/*
 * Draws barcodes into black-and-white images and checks the in-tree readers against them. zxing's
 * writers draw most formats; MaxiCode is drawn here from codewords and zxing's module table. image
 * turns a BitMatrix into ARGB pixels and wraps them in the in-tree BlockBinarizer, and decode
 * hands that bitmap to any Reader. Other tests compare the in-tree PDF417 locator with zxing's
 * detector and check the UPC/EAN checksum and start-guard helpers on one EAN-13 row.
 */
package barcode.oned;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.maxicode.MaxiCodeReader;
import app.pattern.PatternDetector;
import app.telvetro.QrReader;
import barcode.aztec.AztecReader;
import barcode.core.result.BlockBinarizer;
import barcode.pdf417.Pdf417Reader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;
import com.google.zxing.pdf417.detector.Detector;
import datamatrix.DataMatrixReader;
import java.lang.reflect.Field;
import org.junit.Test;

/** D6: barcodes in an image are decoded by the in-tree readers (images made with zxing's writers). */
public class BarcodeJobsTest {

    static Result decode(Reader reader, BitMatrix m) throws Exception {
        return reader.decode(image(m));
    }

    static BinaryBitmap image(BitMatrix m) {
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        // Set modules become opaque black and clear ones opaque white, stored row by row at index
        // y*w+x.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return new BinaryBitmap(new BlockBinarizer(new RGBLuminanceSource(w, h, px)));
    }

    static BitMatrix write(String text, BarcodeFormat format, int w, int h) throws Exception {
        return new MultiFormatWriter().encode(text, format, w, h);
    }

    @Test
    public void d6DecodesEachTwoDimensionalFormat() throws Exception {
        assertEquals("geo:39.9,116.4", decode(new QrReader(), write("geo:39.9,116.4", BarcodeFormat.QR_CODE, 240, 240)).getText());
        Result aztec = decode(new AztecReader(), write("Aztec track 42", BarcodeFormat.AZTEC, 200, 200));
        assertEquals("Aztec track 42", aztec.getText());
        assertEquals(BarcodeFormat.AZTEC, aztec.getBarcodeFormat());
        assertEquals("PDF417 waypoint", decode(new Pdf417Reader(), write("PDF417 waypoint", BarcodeFormat.PDF_417, 400, 160)).getText());
        assertEquals("DM-1234", decode(new DataMatrixReader(), write("DM-1234", BarcodeFormat.DATA_MATRIX, 160, 160)).getText());
    }

    /** The in-tree PDF417 locator finds the symbol's corners where zxing's detector finds them. */
    @Test
    public void d6LocatesAPdf417Symbol() throws Exception {
        BinaryBitmap image = image(write("PDF417 waypoint", BarcodeFormat.PDF_417, 400, 160));
        java.util.List<ResultPoint[]> found = PatternDetector.detect(image, null, false).getPoints();
        assertEquals(1, found.size());
        // The first symbol's corner points must equal zxing's, point for point and in the same
        // order.
        assertArrayEquals(Detector.detect(image, null, false).getPoints().get(0), found.get(0));
    }

    /** MaxiCode: zxing has no writer, so the symbol's 144 codewords (mode 4, set A) are laid out by its module table. */
    @Test
    public void d6DecodesMaxiCode() throws Exception {
        String text = "MAXI 2026";
        int[] cw = new int[144];
        // cw[0] holds the mode, 4. The remaining 143 codewords are filled below.
        cw[0] = 4;
        int[] data = new int[94];
        for (int i = 1; i < 94; i++) {
            char c = i - 1 < text.length() ? text.charAt(i - 1) : 0;
            // Positions past the text get 33, a space 32, capitals 1..26 (M=13, A=1, X=24, I=9),
            // and any other character keeps its char code.
            data[i] = c == 0 ? 33 : c == ' ' ? 32 : c >= 'A' && c <= 'Z' ? c - 'A' + 1 : c;
        }
        // The loop starts at 1, so data[0] is set here to the mode.
        data[0] = 4;
        ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = new int[20];
        System.arraycopy(data, 0, primary, 0, 10);
        // encode treats its last 10 entries as room for parity: the first 10 data codewords and
        // their parity make cw[0..19].
        rs.encode(primary, 10);
        System.arraycopy(primary, 0, cw, 0, 20);
        // The other 84 data codewords split into even and odd interleaves of 42. Each gets 20
        // parity and goes back interleaved: cw[20 + 2k + parity], up to 20 + 2*61 + 1 = 143.
        for (int parity = 0; parity < 2; parity++) {
            int[] half = new int[62];
            for (int k = 0; k < 42; k++) half[k] = data[10 + 2 * k + parity];
            rs.encode(half, 20);
            for (int k = 0; k < 62; k++) cw[20 + 2 * k + parity] = half[k];
        }
        // BITNR is a private static field of zxing's parser, so it is read by reflection with
        // setAccessible.
        Field f = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        f.setAccessible(true);
        int[][] bitnr = (int[][]) f.get(null);
        // 30×33 modules on 300×330 pixels give each module a 10×11 cell. The two corner pixels
        // make the set area span the whole frame.
        BitMatrix image = new BitMatrix(300, 330);
        image.set(0, 0);
        image.set(299, 329);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = bitnr[y][x];
                // bitnr gives the bit index at each module, negative where none. bit/6 picks the
                // codeword and 5 - bit%6 its bit, most significant first: bit 13 is codeword 2,
                // mask 1<<4.
                if (bit >= 0 && (cw[bit / 6] & (1 << (5 - bit % 6))) != 0) {
                    // Odd rows shift half a module (15 px) for the hexagonal grid: x=0, y=1 gives
                    // cx = 300/30 = 10 and cy = 495/33 = 15.
                    int cx = (x * 300 + 150 + (y & 1) * 150) / 30, cy = (y * 330 + 165) / 33;
                    // A 7×7 dot around the module's centre.
                    image.setRegion(cx - 3, cy - 3, 7, 7);
                }
            }
        }
        assertEquals(text, decode(new MaxiCodeReader(), image).getText());
    }

    /** UPC/EAN rules of the in-tree base reader: check digit and start guard on an EAN-13 row. */
    @Test
    public void d6UpcEanChecksumAndStartGuard() throws Exception {
        assertTrue(UpcEanReader.checkChecksum("4006381333931"));
        assertTrue(!UpcEanReader.checkChecksum("4006381333932"));
        // The digits in odd places, weighted 3, give (0+6+0+2+1+5)*3 = 42. Adding the others,
        // 3+0+0+9+4 = 16, makes 58, so the check digit is 60-58 = 2.
        assertEquals(2, UpcEanReader.computeChecksum("03600029145"));
        // Width 0 lets zxing's writer use its minimum width, one pixel per module. Row 5 is in the
        // middle of the 10 rows.
        BitMatrix m = write("4006381333931", BarcodeFormat.EAN_13, 0, 10);
        BitArray row = m.getRow(5, null);
        int[] guard = UpcEanReader.findStartGuardPattern(row);
        // The start guard is bar-space-bar, three modules, hence three pixels.
        assertEquals(3, guard[1] - guard[0]);
        // The guard begins on a dark pixel right after the light quiet zone.
        assertTrue(row.get(guard[0]) && !row.get(guard[0] - 1));
    }
}
