/*
 * Reads a MaxiCode from a black-and-white image. It takes the rectangle that encloses every black
 * pixel, resamples it onto a fixed 30 by 33 module grid, and passes that grid to the ZXing
 * MaxiCode decoder. The one-argument decode delegates with null hints. The two-argument decode
 * wraps the decoder's text and raw bytes in a Result with no corner points, and adds the
 * error-correction level when the decoder reports one. The reader keeps no per-image state, so
 * reset has nothing to clear.
 */
package app.maxicode;

import java.util.Map;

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

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

public final class MaxiCodeReader implements Reader {

  /**
   * Shared zero-length array, since no corner points are reported for a MaxiCode result.
   */
  private static final ResultPoint[] emptyPoints = new ResultPoint[0];

  /**
   * One ZXing Decoder is created per reader and reused for every image.
   */
  private final Decoder detector;
  
  public MaxiCodeReader(){
	  this.detector = new Decoder();
  }

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the decoded result
   * @throws com.google.zxing.NotFoundException if a MaxiCode cannot be found
   * @throws com.google.zxing.FormatException if a MaxiCode cannot be decoded
   * @throws com.google.zxing.ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws ChecksumException, FormatException, NotFoundException {
    BitMatrix matrix = image.getBlackMatrix();
    // The grid comes only from the enclosing rectangle, so the image must contain the symbol and
    // little else.
    matrix = sampleBitMatrix(matrix);    
    DecoderResult decoderResult = detector.decode(matrix, hints);

    Result result = new Result(decoderResult.getText(),
                               decoderResult.getRawBytes(),
                               emptyPoints,
                               BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  private static BitMatrix sampleBitMatrix(BitMatrix image) throws NotFoundException{

    int[] enclosingRectangle = image.getEnclosingRectangle();
    // A null rectangle means the matrix holds no black pixel at all.
    if (enclosingRectangle == null){
      throw NotFoundException.getNotFoundInstance();
    }
    int left = enclosingRectangle[0]; 
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];
    int MATRIX_WIDTH = 30;
    int MATRIX_HEIGHT = 33;

    // The symbol has 30 modules per row and 33 rows.
    BitMatrix bits = new BitMatrix(MATRIX_WIDTH,MATRIX_HEIGHT);
    for (int y = 0; y < MATRIX_HEIGHT; y++) {
      // Each row is sampled at its centre. For example, with height 330 and y = 0, the row is (0 +
      // 165) / 33 = 5, giving top + 5.
      int iy = top + ((y * height + height / 2) / MATRIX_HEIGHT);
      for (int x = 0; x < MATRIX_WIDTH; x++) {
        // odd rows are shifted by half a module
        int ix = left + ((x * width + width / 2 + (y & 0x01) * width / 2) / MATRIX_WIDTH);
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }    
    return bits;
  }  
}
