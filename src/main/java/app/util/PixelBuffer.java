/*
 * Collects decoded pixels in a flat row-major int array: allocate sizes it once, and later calls
 * are ignored until release clears it.
 */
package app.util;

public class PixelBuffer implements ImageDecoder.PixelSink {
    public int[] pixels;
    public int width;
    public int height;

    @Override
    public void setPixel(int x, int y, int color) {
        // Pixel (x,y) is stored at index x + y*width.
        pixels[x + y * width] = color;
    }

    @Override
    public void allocate(int sx, int sy) {
        if (pixels == null) {
            width = sx;
            height = sy;
            pixels = new int[sx * sy];
        }

    }

    public void release() {
        pixels = null;
    }
}
