/*
 * Finds PDF417 start and stop guard patterns in a binarized image and returns their corners as one
 * eight-point array per barcode. detect searches the image, and searches once more after a
 * 180-degree turn if nothing was found. findPatterns calls locatePatterns repeatedly; each call
 * looks for the start pattern with findCornerPoints and then for the stop pattern from the start
 * pattern's top-right corner. findCornerPoints scans rows with findGuardPattern, which matches
 * runs of dark and light pixels against a module template using scorePattern.
 */
package app.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

public final class PatternDetector {
    
	/**
	 * Slots in the eight-point result for the top-left, top-right, bottom-left and bottom-right
	 * corners from findCornerPoints. The start pattern fills 0, 4, 1, 5, so 0 and 1 are its left
	 * edge and 4 and 5 its right edge; the stop pattern fills 6, 2, 7, 3, so 6 and 7 are its left
	 * edge and 2 and 3 its right edge.
	 */
	private static final int[] startIndices = {0, 4, 1, 5};
    private static final int[] endIndices = {6, 2, 7, 3};
    // bar and space widths, in modules, of the start and stop patterns
    private static final int[] startPattern = {8, 1, 1, 1, 1, 1, 1, 3};
    /**
     * The start pattern spans 17 modules and the stop pattern 18.
     */
    private static final int[] endPattern = {7, 1, 1, 3, 1, 1, 1, 2, 1};
	
    private static void scatterPoints(ResultPoint[] resultPoints, ResultPoint[] results, int[] indices) {
    	for (int i = 0; i < indices.length; i++) {
            resultPoints[indices[i]] = results[i];
        }
    }
    
    public static PDF417DetectorResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean useMedianMethod) throws NotFoundException {
        BitMatrix matrix = image.getBlackMatrix();
        List<ResultPoint[]> foundPatterns = findPatterns(useMedianMethod, matrix);
        if (foundPatterns.isEmpty()) {
            // The rotated search runs on a clone, and the result carries the matrix that was
            // actually searched.
            matrix = matrix.clone();
            matrix.rotate180();
            foundPatterns = findPatterns(useMedianMethod, matrix);
        }
        return new PDF417DetectorResult(matrix,foundPatterns);
    }
    
    private static List<ResultPoint[]> findPatterns(boolean useMedianMethod, BitMatrix matrix) { 
    	List<ResultPoint[]> resultsList = new ArrayList<>();
        boolean lastResult = false;
        int startKey = 0, startX = 0;
        while (startKey < matrix.getHeight()) {
            ResultPoint[] results = locatePatterns(matrix, startKey, startX);
            // A hit needs the start pattern's top-left or the stop pattern's bottom-right corner.
            if (results[0] != null || results[3] != null) {
                lastResult = true;
                resultsList.add(results);
                // Without the median method only the first barcode found is returned.
                if (!useMedianMethod) {
                    break;
                }
                // continue searching to the right of the pattern just found
                startX = (int) (results[2] != null ? results[2].getX() : results[4].getX());
                startKey = (int) (results[2] != null ? results[2].getY() : results[4].getY());
            } else if (lastResult) {
                // restart from the first column below the lowest pattern found so far
                lastResult = false;
                // After a miss that follows a hit, the search restarts 5 rows below the lowest
                // bottom corner found so far, at column 0; a second miss in a row ends the loop.
                for (ResultPoint[] result : resultsList) {
                	ResultPoint y1 = result[1];
                	if (y1 != null) startKey = (int) Math.max(startKey, y1.getY());
                    ResultPoint y2 = result[3];
                    if (y2 != null) startKey = Math.max(startKey, (int)y2.getY());
                }
                startKey = startKey + 5;
                startX = 0;
            } else {
                break;
            }
        }    
        return resultsList;
    }
    
    private static int[] findGuardPattern(BitMatrix matrix, int startX, int startY, int width, int[] pattern, int[] counters) {
        // Counters are reused across calls, so they are cleared before each row.
        Arrays.fill(counters, 0, counters.length, 0);
        int pixelDrift = 0;
        // step back over at most three dark pixels
        while (matrix.get(startX, startY) && startX > 0) {
            if (pixelDrift++ == 3) {
                break; 
            }
            startX--;
        }
        int x = startX;
        int patternStart = x;
        int counterPosition = 0;
        int patternLength = pattern.length;
        boolean isWhite = false;
        while (x < width) {
        	// Runs alternate from dark; a pixel that matches the expected color extends the
        	// current run, and a change starts the next run.
        	if (matrix.get(x, startY) != isWhite) {
                counters[counterPosition]++;
            } else {
                if (counterPosition == patternLength - 1) {
                    // A full window that scores under 0.42 returns [start, end). Otherwise the
                    // window slides by one bar and one space, which keeps the dark-first
                    // alternation and moves the start by those two widths.
                    if (scorePattern(counters, pattern) < 0.42F) return new int[]{patternStart, x};
                    patternStart = patternStart + counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, patternLength - 2);
                    counters[patternLength - 2] = 0;
                    counters[patternLength - 1] = 0;
                    counterPosition--;
                }else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = ! isWhite; 
            }
            x++;
        }
        // A pattern that ends at the right edge is checked once more, since no color change closes
        // its last run.
        if (counterPosition == patternLength - 1 && scorePattern(counters, pattern) < 0.42F)
            return new int[]{patternStart, x - 1};
        return null;
    }
    private static ResultPoint[] findCornerPoints(BitMatrix matrix, int endHeight, int width, int startKey, int startX, int[] pattern) {
        ResultPoint[] result = new ResultPoint[4];
        boolean found = false;
        int[] counters = new int[pattern.length]; 
        label:
        while (startKey < endHeight) {
            // Rows are probed every 5 lines until one holds the pattern.
            int[] scale = findGuardPattern(matrix, startX, startKey, width, pattern, counters);
            if (scale != null) {
                // move up to the first row that still shows the pattern
                while (startKey > 0) {
                    // From the first matching row, the search climbs one row at a time to the
                    // highest row that still matches, and that row becomes the top edge.
                    int[] previousScale = findGuardPattern(matrix, startX, --startKey, width, pattern, counters);
                    if (previousScale != null) {
                        scale = previousScale;
                    }else {
                        startKey++;
                        break;
                    }
                }
                result[0] = new ResultPoint(scale[0], startKey);
                result[1] = new ResultPoint(scale[1], startKey);
                found = true;
                break label;
            }
            startKey += 5;
        }
        int stopKey = startKey + 1;
        if (found) {
            int missingLines = 0;
            int[] previousScale = new int[]{(int) result[0].getX(), (int) result[1].getX()};
            for (; stopKey < endHeight; stopKey++) {
                int[] nextScale = findGuardPattern(matrix, previousScale[0], stopKey, width, pattern, counters);
                // Following downward, a row counts only if both edges lie within 4 pixels of the
                // last match; up to 26 rows in a row may fail.
                if (nextScale != null && Math.abs(previousScale[0] - nextScale[0]) < 5 && Math.abs(previousScale[1] - nextScale[1]) < 5) {
                    previousScale = nextScale;
                    missingLines = 0;
                }else {
                    if (missingLines > 25) break;
                    missingLines++;               
                }
            }
            // Backs up to the last matching row: after a break at 26 misses, stopKey minus 27 is
            // that row, and at the image bottom stopKey minus (misses + 1) is also that row.
            stopKey = stopKey - (missingLines + 1);
            result[2] = new ResultPoint(previousScale[0], stopKey);
            result[3] = new ResultPoint(previousScale[1], stopKey);
        }
        // Patterns shorter than 10 rows are discarded; when nothing was found stopKey is startKey
        // + 1, so the result is all null.
        if (stopKey - startKey < 10) {
            Arrays.fill(result, null);
        }
        return result;
    }
    
    private static ResultPoint[] locatePatterns(BitMatrix matrix, int startKey, int startX) {
        int matrixHeight = matrix.getHeight();
        int matrixWidth = matrix.getWidth();
        ResultPoint[] results = new ResultPoint[8];
        // The stop search begins at the start pattern's top-right corner, or at the original
        // position when no start pattern was found.
        scatterPoints(results, findCornerPoints(matrix, matrixHeight, matrixWidth, startKey, startX, startPattern), startIndices);
        if (results[4] != null) {
        	startX = (int) results[4].getX();
            startKey = (int) results[4].getY();
        }
        scatterPoints(results, findCornerPoints(matrix, matrixHeight, matrixWidth, startKey, startX, endPattern), endIndices);
        return results;
    }
    
    private static float scorePattern(int[] pattern, int[] template) {
        int patternLength = pattern.length;
        int totalPattern = 0;
        int totalTemplate = 0;
        for (int x = 0; x < patternLength; x++) {
        	totalPattern += pattern[x];
            totalTemplate += template[x];
        }
        // Fewer pixels than modules means less than one pixel per module, which is rejected.
        if (totalPattern < totalTemplate) {
            return Float.POSITIVE_INFINITY;
        }
        float unitBarWidth = (float) totalPattern / totalTemplate;
        float barWidthThreshold = unitBarWidth * 0.8F;
        float variance = 0;
        for (int x = 0; x < patternLength; x++) {
        	float deviation;
            int patternValue = pattern[x];
            float templateValue = template[x] * unitBarWidth;
            if (patternValue > templateValue) {
                deviation = patternValue - templateValue;
            } else {
                deviation = templateValue - patternValue;
            }
            // A run differing from its expected width by more than 0.8 module rejects the match.
            // The score is the mean deviation per pixel; for example runs 16,2,2,2,2,2,3,5 against
            // the start template at 2 pixels per module deviate by 2 in total, and 2 / 34 is about
            // 0.059.
            if (deviation > barWidthThreshold) {
                return Float.POSITIVE_INFINITY;
            }
            variance += deviation;
        }
        return variance / totalPattern;
    }
}
