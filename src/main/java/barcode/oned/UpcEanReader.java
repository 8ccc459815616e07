/*
 * Decodes one row of a UPC/EAN-style barcode on top of ZXing's OneDReader. decodeRow finds a start
 * guard with a quiet zone before it. decodeEANRow then has the subclass's decodeMiddle append
 * digits to a reused buffer, finds the end guard and its trailing quiet zone, and checks the
 * length and check digit. It builds a Result from the two guard centers. A supplement after the
 * end guard goes into metadata, and EAN-13 and UPC-A results also get a country lookup.
 */
package barcode.oned;

import java.util.Arrays;
import java.util.Map;

import com.google.zxing.common.BitArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.oned.OneDReader;

public abstract class UpcEanReader extends OneDReader {
    static final int[] EXTENSION_PATTERN;
    /**
     * Indices 0 to 9 hold the L patterns and 10 to 19 their mirror images, so decodeDigit on this
     * table returns 10 plus the digit for a reversed match.
     */
    static final int[][] L_AND_G_PATTERNS;
    static final int[][] L_PATTERNS;
    static final int[] MIDDLE_PATTERN;
    static final int[] START_END_PATTERN;
    private final UPCEANExtensionSupport extensionReader = new UPCEANExtensionSupport();
    private final EANManufacturerOrgSupport countryIdentifier = new EANManufacturerOrgSupport();
    /**
     * Cleared and refilled by each decodeEANRow call, so one instance holds one row's digits at a
     * time.
     */
    private final StringBuilder decodeRowStringBuffer = new StringBuilder(20);

    /**
     * Scores the runs at rowOffset against every pattern and returns the index with the lowest
     * variance below 0.48, where no single run may be off by more than 0.7. If none qualifies it
     * throws NotFoundException. Ties keep the earlier index because the comparison is strict.
     */
    static int decodeDigit(BitArray bitArray, int[] counters, int rowOffset, int[][] patterns) throws NotFoundException {
        OneDReader.recordPattern(bitArray, rowOffset, counters);
        int bestMatch = -1;
        int max = patterns.length;
        float bestScoreFound = 0.48f;
        for (int i = 0; i < max; i++) {
            float score = OneDReader.patternMatchVariance(counters, patterns[i], 0.7f);
            if (score < bestScoreFound) {
                bestMatch = i;
                bestScoreFound = score;
            }
        }
        if (bestMatch >= 0) {
            return bestMatch;
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Retries until a guard also has white space before it as wide as the guard. When no guard
     * remains, the inner search throws NotFoundException, which ends the loop.
     */
    static int[] findStartGuardPattern(BitArray row) throws NotFoundException {
        int[] counters = new int[UpcEanReader.START_END_PATTERN.length];
        boolean found = false;
        int[] startRange = null;
        int nextStart = 0;
        while (!found) {
            final int[] START_END_PATTERN = UpcEanReader.START_END_PATTERN;
            Arrays.fill(counters, 0, START_END_PATTERN.length, 0);
            startRange = findGuardPatternWithCounters(row, nextStart, false, START_END_PATTERN, counters);
            int start = startRange[0];
            nextStart = startRange[1];
            // the quiet zone before the guard must be at least as wide as the guard itself
            int quietStart = start - (nextStart - start);
            found = (quietStart >= 0) && row.isRange(quietStart, start, false);
        }
        return startRange;
    }

    boolean isValid(String s) throws FormatException {
        return checkChecksum(s);
    }

    int[] decodeEnd(BitArray row, int endStart) throws NotFoundException {
        return findGuardPattern(row, endStart, false, START_END_PATTERN);
    }

    static int[] findGuardPattern(BitArray row, int rowOffset, boolean whiteFirst, int[] pattern) throws NotFoundException {
        return findGuardPatternWithCounters(row, rowOffset, whiteFirst, pattern, new int[pattern.length]);
    }

    /**
     * Counts pixel runs from the first run of the starting color and tests the window each time it
     * holds a full pattern and the color flips. A match returns the start and the exclusive end
     * pixel. On a miss the first bar and space are dropped, so the window still starts on the same
     * color. Throws NotFoundException if the row ends first.
     */
    private static int[] findGuardPatternWithCounters(BitArray row, int rowOffset, boolean whiteFirst, int[] pattern, int[] counters) throws NotFoundException {
        int width = row.getSize();
        int rowOffset2;

        if (whiteFirst) {
            rowOffset2 = row.getNextUnset(rowOffset);
        } else {
            rowOffset2 = row.getNextSet(rowOffset);
        }
        int counterPosition = 0;
        int patternStart = rowOffset2;
        int patternLength = pattern.length;
        boolean isWhite = whiteFirst;
        for (int x = rowOffset2; x < width; x++) {
            if (row.get(x) != isWhite) {
                counters[counterPosition] = counters[counterPosition] + 1;
            } else {
                if (counterPosition == patternLength - 1) {
                    if (OneDReader.patternMatchVariance(counters, pattern, 0.7f) < 0.48f) {
                        return new int[]{patternStart, x};
                    }
                    patternStart += counters[0] + counters[1];
                    // Example: counts {4, 2, 2} become {2, 1, 0} once the new run starts below,
                    // and patternStart moves ahead by 6.
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    static {
        // Each digit pattern has four runs summing to seven modules; the mirrored copies built
        // below turn digit 0's 3,2,1,1 into 1,1,2,3.
        int[] iArr = new int[]{1, 1, 1};
        START_END_PATTERN = iArr;
        iArr = new int[]{1, 1, 1, 1, 1};
        MIDDLE_PATTERN = iArr;
        iArr = new int[]{1, 1, 1, 1, 1, 1};
        EXTENSION_PATTERN = iArr;
        int[][] patterns = new int[10][];
        patterns[0] = new int[]{3, 2, 1, 1};
        patterns[1] = new int[]{2, 2, 2, 1};
        patterns[2] = new int[]{2, 1, 2, 2};
        patterns[3] = new int[]{1, 4, 1, 1};
        patterns[4] = new int[]{1, 1, 3, 2};
        patterns[5] = new int[]{1, 2, 3, 1};
        patterns[6] = new int[]{1, 1, 1, 4};
        patterns[7] = new int[]{1, 3, 1, 2};
        patterns[8] = new int[]{1, 2, 1, 3};
        patterns[9] = new int[]{3, 1, 1, 2};
        L_PATTERNS = patterns;
        L_AND_G_PATTERNS = new int[20][];
        System.arraycopy(L_PATTERNS, 0, L_AND_G_PATTERNS, 0, 10);
        for (int i = 10; i < 20; i++) {
            int[] widths = L_PATTERNS[i - 10];
            int[] reversedWidths = new int[widths.length];
            for (int j = 0; j < widths.length; j++) {
                reversedWidths[j] = widths[(widths.length - j) - 1];
            }
            L_AND_G_PATTERNS[i] = reversedWidths;
        }
    }

    protected UpcEanReader() {
    }

    /**
     * Empty input gives false. A non-digit last character makes Character.digit return -1, so it
     * never matches, while a non-digit elsewhere throws FormatException.
     */
    static boolean checkChecksum(CharSequence s) throws FormatException {
        int length = s.length();
        if (length == 0) {
            return false;
        }
        return computeChecksum(s.subSequence(0, length - 1)) == Character.digit(s.charAt(length - 1), 10);
    }

    /**
     * Counts the rightmost digit and every second one leftward three times and the rest once, then
     * returns what brings the sum to a multiple of ten. Example: 03600029145 gives 3 × 14 + 16 =
     * 58, so (1000 - 58) % 10 = 2.
     */
    static int computeChecksum(CharSequence s) throws FormatException {
        int length = s.length();
        int sum = 0;
        int i = length - 1;
        while (i >= 0) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit;
            i -= 2;
        }
        sum *= 3;
        i = length - 2;
        while (i >= 0) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit;
            i -= 2;
        }
        return (1000 - sum) % 10;
    }

    @Override
    public Result decodeRow(int rowNumber, BitArray row, Map<DecodeHintType, ?> hints) throws ChecksumException, FormatException, NotFoundException {
        return decodeEANRow(rowNumber, row, findStartGuardPattern(row), hints);
    }

    /**
     * Appends the digits between the guards to sb and returns the pixel where the end guard search
     * begins.
     */
    protected abstract int decodeMiddle(BitArray bitArray, int[] startRange, StringBuilder sb) throws NotFoundException;

    /**
     * Expects the start guard as a start and exclusive end pixel pair. Geometry failures throw
     * NotFoundException, fewer than eight digits throw FormatException, and a failed isValid
     * throws ChecksumException. A null map disables both the callback and the extension hint.
     */
    public Result decodeEANRow(int rowNumber, BitArray row, int[] startGuardPattern, Map<DecodeHintType, ?> map) throws ChecksumException, FormatException, NotFoundException {
        ResultPointCallback resultPointCallback;
        if (map == null) {
            resultPointCallback = null;
        } else {
            resultPointCallback = (ResultPointCallback) map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        }
        if (resultPointCallback != null) {
            resultPointCallback.foundPossibleResultPoint(new ResultPoint((startGuardPattern[0] + startGuardPattern[1]) / 2.0f, (float) rowNumber));
        }
        StringBuilder result = this.decodeRowStringBuffer;
        result.setLength(0);
        int endStart = decodeMiddle(row, startGuardPattern, result);
        if (resultPointCallback != null) {
            resultPointCallback.foundPossibleResultPoint(new ResultPoint((float) endStart, (float) rowNumber));
        }
        int[] endRange = decodeEnd(row, endStart);
        if (resultPointCallback != null) {
            resultPointCallback.foundPossibleResultPoint(new ResultPoint((endRange[0] + endRange[1]) / 2.0f, (float) rowNumber));
        }
        // Example: an end guard at [90, 93) needs pixel 96 inside the row and pixels 93 through 95
        // white.
        int end = endRange[1];
        end += end - endRange[0];
        if (end >= row.getSize() || !row.isRange(endRange[1], end, false)) {
            throw NotFoundException.getNotFoundInstance();
        }
        String resultString = result.toString();
        if (resultString.length() < 8) {
            throw FormatException.getFormatInstance();
        } else if (isValid(resultString)) {
            float left = (float) (startGuardPattern[1] + startGuardPattern[0]) / 2.0f;
            float right = (float) (endRange[1] + endRange[0]) / 2.0f;
            BarcodeFormat format = getBarcodeFormat();
            Result decodeResult = new Result(resultString, null, new ResultPoint[]{new ResultPoint(left, (float) rowNumber), new ResultPoint(right, (float) rowNumber)}, format);
            int length;
            // A missing supplement is not an error; its length just counts as 0.
            try {
                Result extensionResult = this.extensionReader.decodeRow(rowNumber, row, endRange[1]);
                decodeResult.putMetadata(ResultMetadataType.UPC_EAN_EXTENSION, extensionResult.getText());
                decodeResult.putAllMetadata(extensionResult.getResultMetadata());
                decodeResult.addResultPoints(extensionResult.getResultPoints());
                length = extensionResult.getText().length();
            } catch (ReaderException e) {
                length = 0;
            }
            boolean lengthOK;
            // With the hint {2, 5}, a row without a supplement has length 0 and is rejected;
            // without the hint any length passes.
            int[] allowedExtensions = map == null ? null : (int[]) map.get(DecodeHintType.ALLOWED_EAN_EXTENSIONS);
            if (allowedExtensions != null) {
                lengthOK = false;
                int min = allowedExtensions.length;
                for (int i = 0; i < min; i++) {
                    if (length == allowedExtensions[i]) {
                        lengthOK = true;
                        break;
                    }
                }
                if (!lengthOK) {
                    throw NotFoundException.getNotFoundInstance();
                }
            }
            if (format == BarcodeFormat.EAN_13 || format == BarcodeFormat.UPC_A) {
                String countryID = this.countryIdentifier.lookupCountryIdentifier(resultString);
                if (countryID != null) {
                    decodeResult.putMetadata(ResultMetadataType.POSSIBLE_COUNTRY, countryID);
                }
            }
            return decodeResult;
        } else {
            throw ChecksumException.getChecksumInstance();
        }
    }

    abstract BarcodeFormat getBarcodeFormat();
}
