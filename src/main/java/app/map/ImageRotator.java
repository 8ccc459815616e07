/*
 * Rotates a bitmap wrapped in a BitmapHolder by whole degrees. It returns a new holder, or null if
 * anything throws.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.drawing2.BitmapHolder;

public class ImageRotator {

    public static BitmapHolder rotateBitmap(BitmapHolder bitmap, int angle) {
        try {
            Bitmap src = bitmap.getBitmap();
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            int rotatedWidth = 0;
            int rotatedHeight = 0;
            // Normalises to 0..359; e.g. -90 becomes 270 and 450 becomes 90.
            int tempAngle = angle % 360;
            if (tempAngle < 0) {
                tempAngle += 360;
            }
            double radians = Math.toRadians(tempAngle);
            int drawOffsetX = 0;
            int drawOffsetY = 0;
            if (tempAngle == 180 || tempAngle == 0 || tempAngle == 360) {
                rotatedWidth = srcWidth;
                rotatedHeight = srcHeight;
                drawOffsetX = rotatedWidth / 2 - (srcWidth / 2);
                drawOffsetY = rotatedHeight / 2 - (srcHeight / 2);
            } else if (tempAngle == 90 || tempAngle == 270) {
                rotatedWidth = srcHeight;
                rotatedHeight = srcWidth;
                drawOffsetX = rotatedWidth / 2 - (srcWidth / 2);
                drawOffsetY = rotatedHeight / 2 - (srcHeight / 2);
            } else {
                // Bounding box of the rotated image; e.g. 100x50 at 30 degrees gives width
                // 50*0.5+100*0.866=111 and height 50*0.866+100*0.5=93.
                rotatedWidth = (int) ((srcHeight * Math.abs(Math.sin(radians))) + (srcWidth * Math.abs(Math.cos(radians))));
                rotatedHeight = (int) ((srcHeight * Math.abs(Math.cos(radians))) + (srcWidth * Math.abs(Math.sin(radians))));
                drawOffsetX = rotatedWidth / 2 - (srcWidth / 2);
                drawOffsetY = rotatedHeight / 2 - (srcHeight / 2);
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(tempAngle);

            // Android sizes the output to the rotated bounds itself, and filtering smooths the
            // resampled edges.
            Bitmap rotated = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
            return new BitmapHolder(rotated);

        } catch (Exception e) {
            // Errors are only printed, and the caller receives null.
            e.printStackTrace();
        }
        return null;
    }
}
