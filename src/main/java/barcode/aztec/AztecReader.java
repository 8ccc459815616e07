/*
 * Finds and decodes an Aztec symbol in a binarized image with the ZXing Detector and Decoder, then
 * packs the text, raw bytes, corner points and metadata into a Result. A first pass calls
 * detect(false). If it yields no decoder result, a second pass calls detect(true) on the same
 * Detector. When both passes fail, the first pass's error wins over the second's. Corner points go
 * to an optional callback taken from the hints before the Result is built.
 */
package barcode.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.DecoderResult;

/**
 * Decodes Aztec codes only.
 */
public final class AztecReader implements Reader {

  /**
   * Locates and decodes an Aztec code in an image.
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    // With no hints, no result point callback is notified and no hint affects detection.
    return decode(image, null);
  }

  /**
   * Locates and decodes an Aztec code in an image.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException {
    Detector detector = new Detector(image.getBlackMatrix());
    AztecDetectorResult detectorResult = null;
    DecoderResult decoderResult = null;
    ResultPoint[] points = null;
    NotFoundException notFoundException = null;
    FormatException formatException = null;
    try {

      // A failure here is stored rather than thrown, so the second pass with detect(true) can
      // still run.
      detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new Decoder().decode(detectorResult);
    } catch (NotFoundException e) {
      notFoundException = e;
    } catch (FormatException e) {
      formatException = e;
    }
    // decoderResult stays null whenever detection or decoding threw in the first pass, and that is
    // the condition for the retry.
    if (decoderResult == null) {
      try {

        detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new Decoder().decode(detectorResult);
      } catch (NotFoundException | FormatException e) {
        // NotFoundException is checked before FormatException, and the second pass's own exception
        // is thrown only when the first pass stored neither.
        if (notFoundException != null) {
          throw notFoundException;
        }
        if (formatException != null) {
          throw formatException;
        }
        throw e;
      }
    }

    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        // points are the corners from whichever detection pass produced the decoded result.
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), decoderResult.getNumBits(), points,
        BarcodeFormat.AZTEC, System.currentTimeMillis());

    // Byte segments and error correction level are added as metadata only when the decoder
    // supplied them.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }


    return result;
  }

  @Override
  public void reset() {

  }

}
