/*
 * Turns a luminance image into a black-and-white BitMatrix using a local threshold for each 8x8
 * pixel block. Images under 40 pixels in either dimension use the inherited global-histogram
 * method instead. getBlackMatrix first has calculateBlackPoints build a grid of per-block black
 * points. applyBlockThresholds then averages a 5x5 window of that grid for each block and has
 * setBlackBits mark the pixels at or below it. The finished matrix is cached, so later calls
 * return the same object without recomputing.
 */
package barcode.core.result;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class BlockBinarizer extends GlobalHistogramBinarizer {
   /**
    * Null until the first getBlackMatrix call; after that it is returned as is, so the luminance
    * source is read only once per instance.
    */
   private BitMatrix cachedMatrix;

   public BlockBinarizer(LuminanceSource source) {
      super(source);
   }

   // One black point per 8x8 block: the block average, or an estimate for low-contrast blocks.
   private static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height) {
      // Offsets past the last full block are clamped so the final partial block reads the last 8
      // pixels, overlapping its neighbour; e.g. width 45 gives subWidth 6, and x=5 maps to xoffset
      // 40, clamped to 37.
      int maxYOffset = height - 8;
      int maxXOffset = width - 8;
      int[][] blackPoints = new int[subHeight][subWidth];

      for(int y = 0; y < subHeight; ++y) {
         int yoffset = y << 3;
         if (yoffset > maxYOffset) {
            yoffset = maxYOffset;
         }

         for(int x = 0; x < subWidth; ++x) {
            int xoffset = x << 3;
            if (xoffset > maxXOffset) {
               xoffset = maxXOffset;
            }

            int offset = yoffset * width + xoffset;
            int sum = 0;
            int max = 0;
            int min = 255;

            for(int row = 0; row < 8; ++row, offset += width) {
               for(int col = 0; col < 8; ++col) {
                  int pixel = luminances[offset + col] & 255;
                  sum += pixel;
                  if (pixel < min) {
                     min = pixel;
                  }

                  if (pixel > max) {
                     max = pixel;
                  }
               }

               // once the block shows enough contrast only the sum of the remaining rows is needed
               if (max - min > 24) {
                  // Pre-incrementing row here leaves it at 8 when this loop ends, so the outer
                  // loop also stops; min and max keep the values that already proved the contrast.
                  for(++row, offset += width; row < 8; ++row, offset += width) {
                     for(int col = 0; col < 8; ++col) {
                        sum += luminances[offset + col] & 255;
                     }
                  }
               }
            }

            // The shift by 6 divides the sum of 64 pixels by 64.
            int average = sum >> 6;
            if (max - min <= 24) {
               // low-contrast block: derive the black point from the minimum and the neighbouring blocks
               average = min / 2;
               // The left neighbour is weighted twice; e.g. above 100, left 80, diagonal 60 gives
               // (100+160+60)/4 = 80, which replaces min/2 when min is below 80. Blocks in the
               // first row or column keep min/2.
               if (y > 0 && x > 0) {
                  int neighborAverage = (blackPoints[y - 1][x] + blackPoints[y][x - 1] * 2 + blackPoints[y - 1][x - 1]) / 4;
                  if (min < neighborAverage) {
                     average = neighborAverage;
                  }
               }
            }

            blackPoints[y][x] = average;
         }
      }

      return blackPoints;
   }

   // Thresholds each block with the average black point of the surrounding 5x5 blocks.
   private static void applyBlockThresholds(byte[] luminances, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix) {
      int maxXOffset = width - 8;
      int maxYOffset = height - 8;

      for(int y = 0; y < subHeight; ++y) {
         int yoffset = y << 3;
         if (yoffset > maxYOffset) {
            yoffset = maxYOffset;
         }

         // The window centre is clamped to [2, count-3] so all 25 blocks exist; with height 40,
         // subHeight is 5 and every block row uses rows 0 to 4.
         int top = clampBlockIndex(y, subHeight - 3);

         for(int x = 0; x < subWidth; ++x) {
            int xoffset = x << 3;
            if (xoffset > maxXOffset) {
               xoffset = maxXOffset;
            }

            int left = clampBlockIndex(x, subWidth - 3);
            int sum = 0;

            for(int z = -2; z <= 2; ++z) {
               int[] blackRow = blackPoints[top + z];
               sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
            }

            // The threshold is the integer mean of the 25 black points.
            setBlackBits(luminances, xoffset, yoffset, sum / 25, width, matrix);
         }
      }

   }

   /**
    * Values below 2 become 2 and values above max become max; callers pass count-3, which is at
    * least 2 because both dimensions are at least 40.
    */
   private static int clampBlockIndex(int value, int max) {
      return value < 2 ? 2 : Math.min(value, max);
   }

   private static void setBlackBits(byte[] luminances, int xoffset, int yoffset, int threshold, int stride, BitMatrix matrix) {
      int offset = yoffset * stride + xoffset;
      int y = 0;

      while(y < 8) {
         for(int x = 0; x < 8; ++x) {
            // A pixel is black when its luminance is at or below the threshold, including
            // equality.
            if ((luminances[offset + x] & 255) <= threshold) {
               matrix.set(xoffset + x, yoffset + y);
            }
         }

         ++y;
         offset += stride;
      }

   }

   @Override
   public Binarizer createBinarizer(LuminanceSource source) {
      // The new instance starts with an empty cache for the given source.
      return new BlockBinarizer(source);
   }

   @Override
   public BitMatrix getBlackMatrix() throws NotFoundException {
      BitMatrix matrix = this.cachedMatrix;
      if (matrix != null) {
         return matrix;
      } else {
         LuminanceSource source = this.getLuminanceSource();
         int width = source.getWidth();
         int height = source.getHeight();
         BitMatrix result;
         if (width >= 40 && height >= 40) {
            byte[] luminances = source.getMatrix();
            // Block counts round up; e.g. width 45 gives 5 full blocks plus 1 partial, so 6.
            int subWidth = width >> 3;
            if ((width & 7) != 0) {
               ++subWidth;
            }

            int subHeight = height >> 3;
            if ((height & 7) != 0) {
               ++subHeight;
            }

            int[][] blackPoints = calculateBlackPoints(luminances, subWidth, subHeight, width, height);
            // The matrix starts all clear; only black pixels are set afterwards.
            result = new BitMatrix(width, height);
            applyBlockThresholds(luminances, subWidth, subHeight, width, height, blackPoints, result);
         } else {
            result = super.getBlackMatrix();
         }

         this.cachedMatrix = result;
         return this.cachedMatrix;
      }
   }
}
