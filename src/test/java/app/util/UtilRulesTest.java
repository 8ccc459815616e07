/*
 * Checks small app.util helpers against known values: SunriseCalculator in London at midsummer,
 * Md5Hex, ByteRingBuffer's wrap-around and fullness rule, and FileUtil's compass anchors, size
 * text, number words and path split. Each test builds its own inputs.
 */
package app.util;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.junit.Test;

public class UtilRulesTest {

    /**
     * Parses in GMT, so the expected instants do not depend on the JVM's default time zone.
     */
    private static Date utc(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.parse(s);
    }

    @Test
    public void sunriseAndSunsetAtMidsummerInLondon() throws Exception {
        SunriseCalculator sun = new SunriseCalculator(51.5, -0.12, utc("2020-06-21 00:00"), 0);
        // The tolerance of 5 * 60000 ms allows five minutes either way.
        assertEquals(utc("2020-06-21 03:43").getTime(), sun.getSunrise().getTime(), 5 * 60000);
        assertEquals(utc("2020-06-21 20:21").getTime(), sun.getSunset().getTime(), 5 * 60000);
    }

    @Test
    public void md5IsLowercaseHexAndNullGivesZeros() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hex.md5String("abc"));
        // null does not throw: it gives 32 zero hex digits.
        assertEquals("00000000000000000000000000000000", Md5Hex.md5Bytes(null));
    }

    @Test
    public void ringBufferWrapsAroundAndKeepsOneSlotFree() {
        ByteRingBuffer ring = new ByteRingBuffer(8);
        // One slot always stays free, so a capacity of 8 holds at most 7 bytes. An 8-byte write is
        // refused whole.
        assertFalse(ring.write(new byte[8], 0, 8));
        assertTrue(ring.write(new byte[] {1, 2, 3, 4, 5, 6}, 0, 6));
        byte[] out = new byte[8];
        assertEquals(4, ring.read(out, 0, 4));
        // 6 written and 4 read leave 2. Five more make 7, the most it can hold, and the write
        // wraps past the array's end.
        assertTrue(ring.write(new byte[] {7, 8, 9, 10, 11}, 0, 5));
        assertEquals(7, ring.available());
        // Asking for 8 gets only the 7 held, in write order.
        assertEquals(7, ring.read(out, 0, 8));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11}, java.util.Arrays.copyOf(out, 7));
        assertEquals(0, ring.read(out, 0, 1));
    }

    @Test
    public void compassLabelSitsOutwardOfItsHeading() {
        // Anchor bits: 0x03 is 0 left, 1 centred, 2 right; 0x0c is 0 above, 4 centred, 8 below.
        assertEquals(0x01, FileUtil.headingSector(0));
        // 135° gives right (2) and below (8); 180° gives centred (1) and below (8); -90° gives
        // left (0) and centred (4).
        assertEquals(0x0a, FileUtil.headingSector(135));
        assertEquals(0x09, FileUtil.headingSector(180));
        assertEquals(0x04, FileUtil.headingSector(-90));
        // 350° gives the same sector as 0°.
        assertEquals(0x01, FileUtil.headingSector(350));
    }

    @Test
    public void fileSizeFromHalfAKilobyteIsInKilobytes() {
        // Below 512 bytes the plain count is shown. From 512 on, the size is in kilobytes, with no
        // ".0" on whole numbers (2048 gives "2").
        assertEquals("300", FileUtil.formatFileSize(300));
        assertEquals("0.5", FileUtil.formatFileSize(512));
        assertEquals("2", FileUtil.formatFileSize(2048));
    }

    @Test
    public void fractionDigitsAreSpokenAsThemselves() {
        // Digits after the point are spoken one by one, not as the number 5978.
        assertTrue(FileUtil.numberToWords("2.5978").endsWith(" point five nine seven eight "));
    }

    @Test
    public void pathWithoutExtensionSplitsWithAnEmptyOne() {
        // The parts are folder, base name and extension.
        assertArrayEquals(new String[] {"photos", "123", "info"}, FileUtil.splitPath("photos/123.info"));
        // Only a dot in the last path segment counts, so "c/name" has no extension and gets "".
        assertArrayEquals(new String[] {"a.b/c", "name", ""}, FileUtil.splitPath("a.b/c/name"));
    }
}
