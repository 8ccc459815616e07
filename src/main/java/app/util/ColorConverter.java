/*
 * Converts a hue in degrees, with saturation and value in 0..1, into a packed 0xRRGGBB integer
 * using six 60-degree hue sectors.
 */
package app.util;

public class ColorConverter {
    public static int hsvToRgb(int h, float s, float v) {
        if (s == 0.0f) {
            return packRgb(v, v, v);
        }
        float fH = h / 60.0f;
        int i = (int) Math.floor(fH);
        float frac = fH - i;
        float low = (1.0f - s) * v;
        float falling = (1.0f - (frac * s)) * v;
        float rising = (1.0f - ((1.0f - frac) * s)) * v;
        // Example h=30, s=1, v=1: i=0, frac=0.5, rising=0.5, giving 0xFF8000. Any i outside 0 to
        // 4, such as 5, or 6 from a hue of 360, falls to the default.
        switch (i) {
            case 0:
                return packRgb(v, rising, low);
            case 1:
                return packRgb(falling, v, low);
            case 2:
                return packRgb(low, v, rising);
            case 3:
                return packRgb(low, falling, v);
            case 4:
                return packRgb(rising, low, v);
            default:
                return packRgb(v, low, falling);
        }
    }

    /**
     * Each component should lie in 0..1, so that it rounds to 0..255 and stays within its own 8
     * bits.
     */
    static int packRgb(float r, float g, float b) {
        return (Math.round(r * 255.0f) << 16) | (Math.round(g * 255.0f) << 8) | Math.round(255.0f * b);
    }
}
