/*
 * Holds a color as separate channels. It either unpacks a packed ARGB int or takes red, green and
 * blue with alpha left at 0, and toArgb packs them back.
 */
package colormap;

class Rgb {

    int alpha = 0;
    int red = 0;
    int green = 0;
    int blue = 0;

    Rgb(int color) {
        this.alpha = (color >> 24) & 0xFF;
        this.red = (color >> 16) & 0xFF;
        this.green = (color >> 8) & 0xFF;
        this.blue = (color) & 0xFF;
    }

    Rgb(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    int getBlue() {
        return blue;
    }

    int getGreen() {
        return green;
    }

    int toArgb() {
        // Channels are shifted without masking, so each must already be in 0 to 255 to stay in its
        // own byte.
        return (alpha << 24 | red << 16 | green << 8 | blue);
    }

    int getRed() {
        return this.red;
    }

}
