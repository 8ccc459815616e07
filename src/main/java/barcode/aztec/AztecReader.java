package barcode.aztec;

import java.util.List;
import java.util.Map;

import barcode.aztec.decoder.AztecDecodeStep;
import barcode.aztec.detector.AztecDetector;
import barcode.core.BarcodeFormat;
import barcode.core.BinaryBitmap;
import barcode.core.DecodeHint;
import barcode.core.FormatException;
import barcode.core.NotFoundException;
import barcode.core.Reader;
import barcode.core.Result;
import barcode.core.ResultMetadataType;
import barcode.core.ResultPoint;
import barcode.core.ResultPointCallback;
import barcode.core.result.DecoderResult;

/**
 * Decodes Aztec codes only.
 */
public final class AztecReader implements Reader {

  /**
   * Locates and decodes an Aztec code in an image.
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    return decode(image, null);
  }

  /**
   * Locates and decodes an Aztec code in an image.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHint,?> hints) throws NotFoundException, FormatException {
    AztecDetector detector = new AztecDetector(image.a());
    AztecDetectorResult detectorResult = null;
    DecoderResult decoderResult = null;
    ResultPoint[] points = null;
    NotFoundException notFoundException = null;
    FormatException formatException = null;
    try {

      detectorResult = detector.detect(false);
      points = detectorResult.b();
      decoderResult = new AztecDecodeStep().decode(detectorResult);
    } catch (NotFoundException e) {
      notFoundException = e;
    } catch (FormatException e) {
      formatException = e;
    }
    // A second detection pass with detect(true) runs only when the first pass gave no decoder
    // result. The points then come from whichever pass succeeded.
    if (decoderResult == null) {
      try {

        detectorResult = detector.detect(true);
        points = detectorResult.b();
        decoderResult = new AztecDecodeStep().decode(detectorResult);
      } catch (NotFoundException | FormatException e) {
        // If both passes fail, the first pass's exception is reported, a NotFoundException before
        // a FormatException. The second pass's own error surfaces only when the first threw
        // nothing.
        if (notFoundException != null) {
          throw notFoundException;
        }
        if (formatException != null) {
          throw formatException;
        }
        throw e;
      }
    }

    // The callback gets every result point, but only when hints are given and hold one.
    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHint.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (ResultPoint point : points) {
          rpcb.a(point);
        }
      }
    }

    Result result = new Result(decoderResult.h(), decoderResult.e(), decoderResult.c(), points,
        BarcodeFormat.AZTEC, System.currentTimeMillis());

    // Byte segments and error correction level are attached only when the decoder supplied them;
    // otherwise that metadata key stays unset.
    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }


    return result;
  }

  @Override
  public void reset() {

  }

}
