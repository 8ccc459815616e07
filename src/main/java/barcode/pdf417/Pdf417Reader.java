/*
 * Decodes a PDF417 barcode from a binary image by running ZXing's detector and then ZXing's
 * scanning decoder on each symbol found. decode(image, hints) asks decodeMultiple for results with
 * the multiple flag off and returns the first one. decodeMultiple passes each detected point set's
 * points 4 to 7 to PDF417ScanningDecoder, together with a width range. That range comes from
 * horizontal distances between paired points. It then wraps the text, raw bytes, points,
 * error-correction level and any extra metadata in a Result. The class holds no per-instance
 * state, so reset has nothing to clear.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Pdf417Reader implements Reader {

  /**
   * The shared zero-length array lets toArray allocate a correctly sized array without creating a
   * new empty array on each call.
   */
  private static final Result[] EMPTY_RESULTS = new Result[0];

  /**
   * throws NotFoundException if no PDF417 Code can be found.
   */
  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    // Passing null hints leaves every detector and decoder option at its default.
    return decode(image, null);
  }

  /**
   * Only the first decoded symbol is returned; an empty result list becomes a NotFoundException.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws ChecksumException, FormatException, NotFoundException {
    Result[] results = decodeMultiple(image, hints, false);
    if (results.length == 0 || results[0] == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    return results[0];
  }

  @Override
  public void reset() {
    // nothing needs to be reset
  }

  /**
   * Builds one Result per point set reported by the detector, so the array length equals the
   * number of detected symbols.
   */
  private static Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType,?> hints, boolean multiple)
      throws NotFoundException, FormatException, ChecksumException {

    List<Result> results = new ArrayList<>();
	  // With multiple set to false, the detector is asked for a single symbol rather than all
	  // symbols.
	  PDF417DetectorResult patternResults = Detector.detect(image, hints, multiple);
	  for (ResultPoint[] points : patternResults.getPoints()) {
      // Points 4 to 7 bound the symbol for the scanning decoder, and minDimension and maxDimension
      // bound the width it expects.
      DecoderResult decoderResult = PDF417ScanningDecoder.decode(patternResults.getBits(),
                                                             points[4],
                                                             points[5],
                                                             points[6],
                                                             points[7],
                                                             minDimension(points),
                                                             maxDimension(points));

	    // The Result keeps the full point array, not just the four points passed to the decoder.
	    Result result = new Result(decoderResult.getText(),
                                 decoderResult.getRawBytes(),
                                 points,
                                 BarcodeFormat.PDF_417);
		  result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
      // The extra object is cast without a type check, so it must be a PDF417ResultMetadata or
      // null.
      PDF417ResultMetadata extraMetadata =
          (PDF417ResultMetadata) decoderResult.getOther();
      // Extra metadata is attached only when the decoder produced it, so callers must handle its
      // absence.
      if (extraMetadata != null) {
	      result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA,
                          extraMetadata);
      }

	    results.add(result);
    }
    return results.toArray(EMPTY_RESULTS);
  }

  /**
   * Takes the largest of four horizontal distances; the last two are scaled by 17/18, e.g. a
   * distance of 36 becomes 36 * 17 / 18 = 34.
   */
  private static int maxDimension(ResultPoint[] points) {
    int max1 = pointDistance(points[0], points[4]);
    int max3 = pointDistance(points[6], points[2]) * 17 / 18;

    int max2 = pointDistance(points[1], points[5]);
    int max4 = pointDistance(points[7], points[3]) * 17 / 18;
    return Math.max(Math.max(max1, max3), Math.max(max2, max4));
  }

  /**
   * Only the x difference counts, truncated to int; a missing point gives 0, which cannot exceed a
   * real distance in the maximum.
   */
  private static int pointDistance(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return 0;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

  private static int minDimension(ResultPoint[] points) {
    // For min1 and min2, a missing point yields Integer.MAX_VALUE, so that pair cannot become the
    // minimum.
    int min1 = pointDistanceOrMax(points[0], points[4]);
    int min3 = pointDistanceOrMax(points[6], points[2]) * 17 / 18;

    int min2 = pointDistanceOrMax(points[1], points[5]);
    int min4 = pointDistanceOrMax(points[7], points[3]) * 17 / 18;
    return Math.min(Math.min(min1, min3), Math.min(min2, min4));
  }

  private static int pointDistanceOrMax(ResultPoint a, ResultPoint b) {
    if (a == null || b == null) {
      return Integer.MAX_VALUE;
    }
    return (int) Math.abs(a.getX() - b.getX());
  }

}
