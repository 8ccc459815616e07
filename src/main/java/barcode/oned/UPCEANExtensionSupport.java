/*
 * Finds the start guard, then reads the add-on as five digits and, if that fails, as two digits
 * from the same guard. A read is kept only if the L/G parities match its value.
 */
package barcode.oned;

import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;

/**
 * Reads the 2- or 5-digit add-on that may follow a UPC/EAN symbol: the guard 1-1-2, then digits in
 * L or G code separated by 0-1. A 2-digit add-on's parities give its value mod 4; a 5-digit
 * add-on's parities give its checksum (weights 3 and 9).
 */
final class UPCEANExtensionSupport {
    private static final int[] START_PATTERN = {1, 1, 2};
    /** Parities (G = 1, first digit highest) of a 5-digit add-on for checksum 0..9. */
    private static final int[] FIVE_DIGIT_PARITIES = {0x18, 0x14, 0x12, 0x11, 0x0C, 0x06, 0x03, 0x0A, 0x09, 0x05};

    /**
     * Scratch state shared by every read: decodeDigit fills counters with one digit's four run
     * widths, and digits is cleared at the start of each read, so a failed five-digit read leaves
     * nothing for the two-digit one.
     */
    private final int[] counters = new int[4];
    private final StringBuilder digits = new StringBuilder(5);

    Result decodeRow(int rowNumber, BitArray row, int rowOffset) throws NotFoundException {
        int[] guard = UpcEanReader.findGuardPattern(row, rowOffset, false, START_PATTERN);
        try {
            return decodeDigits(rowNumber, row, guard, 5);
        } catch (NotFoundException e) {
            // Any failure of the five-digit read, including its parity check, falls back to two
            // digits.
            return decodeDigits(rowNumber, row, guard, 2);
        }
    }

    private Result decodeDigits(int rowNumber, BitArray row, int[] guard, int count) throws NotFoundException {
        digits.setLength(0);
        int end = row.getSize();
        int offset = guard[1];
        int parities = 0;
        // If the row ends, the loop stops early, and the length check below rejects the short
        // read.
        for (int i = 0; i < count && offset < end; i++) {
            int match = UpcEanReader.decodeDigit(row, counters, offset, UpcEanReader.L_AND_G_PATTERNS);
            digits.append((char) ('0' + match % 10));
            for (int width : counters) {
                offset += width;
            }
            if (match >= 10) {
                // The first digit sets the highest bit, so for five digits with G code in digits 1
                // and 3 the mask is 0b10100 = 0x14.
                parities |= 1 << (count - 1 - i);
            }
            if (i != count - 1) {
                // skip the 0-1 separator
                offset = row.getNextSet(offset);
                offset = row.getNextUnset(offset);
            }
        }
        if (digits.length() != count) {
            throw NotFoundException.getNotFoundInstance();
        }
        String text = digits.toString();
        Map<ResultMetadataType, Object> metadata = null;
        if (count == 2) {
            int value = Integer.parseInt(text);
            // For example, add-on "12" gives 12 % 4 = 0, so both of its digits must be in L code.
            if (value % 4 != parities) {
                throw NotFoundException.getNotFoundInstance();
            }
            metadata = new EnumMap<>(ResultMetadataType.class);
            metadata.put(ResultMetadataType.ISSUE_NUMBER, value);
        } else {
            int sum = 0;
            for (int i = 0; i < count; i++) {
                // "52495" sums to 15+18+12+81+15 = 141, so its checksum is 1 and its parities must
                // be 0x14.
                sum += (text.charAt(i) - '0') * (i % 2 == 0 ? 3 : 9);
            }
            if (FIVE_DIGIT_PARITIES[sum % 10] != parities) {
                throw NotFoundException.getNotFoundInstance();
            }
        }
        // The points are the guard's midpoint and the offset just past the last digit, both on
        // rowNumber.
        Result result = new Result(text, null, new ResultPoint[]{
                new ResultPoint((guard[0] + guard[1]) / 2.0f, rowNumber),
                new ResultPoint(offset, rowNumber)}, BarcodeFormat.UPC_EAN_EXTENSION);
        if (metadata != null) {
            result.putAllMetadata(metadata);
        }
        return result;
    }
}
