// Stand-in for zxing core's EAN13Reader, the EAN-13 reader on the program's UPC/EAN base
// (barcode.oned.UpcEanReader, a copy of zxing's UPCEANReader) whose copy the tree lacks. It reads
// only the EAN-13 middle: six digits whose L/G parity gives the first digit, the middle guard,
// six more digits. The guards, the quiet zones, the checksum and the extension are the base's.
package barcode.oned;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

public final class Ean13Reader extends UpcEanReader {
    /** The L (0) / G (1) parity of the first six digits, one bit each from the left, for first digits 0 to 9. */
    static final int[] FIRST_DIGIT_ENCODINGS = {0x00, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A};

    private final int[] decodeMiddleCounters = new int[4];

    @Override
    protected int decodeMiddle(BitArray row, int[] startRange, StringBuilder result) throws NotFoundException {
        int[] counters = decodeMiddleCounters;
        int end = row.getSize();
        int rowOffset = startRange[1];
        int parity = 0;
        for (int x = 0; x < 6 && rowOffset < end; x++) {
            int bestMatch = decodeDigit(row, counters, rowOffset, L_AND_G_PATTERNS);
            result.append((char) ('0' + bestMatch % 10));
            for (int counter : counters) {
                rowOffset += counter;
            }
            if (bestMatch >= 10) {
                parity |= 1 << (5 - x);
            }
        }
        int first = 0;
        while (first < 10 && FIRST_DIGIT_ENCODINGS[first] != parity) {
            first++;
        }
        if (first == 10) {
            throw NotFoundException.getNotFoundInstance();
        }
        result.insert(0, (char) ('0' + first));
        rowOffset = findGuardPattern(row, rowOffset, true, MIDDLE_PATTERN)[1];
        for (int x = 0; x < 6 && rowOffset < end; x++) {
            result.append((char) ('0' + decodeDigit(row, counters, rowOffset, L_PATTERNS)));
            for (int counter : counters) {
                rowOffset += counter;
            }
        }
        return rowOffset;
    }

    @Override
    BarcodeFormat getBarcodeFormat() {
        return BarcodeFormat.EAN_13;
    }
}
