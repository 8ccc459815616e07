package app.util;

public class ColorConverter {
    /**
     * h is in degrees, s and v in 0..1, and the result is 0xRRGGBB. For example, h=120, s=1, v=1
     * gives sector 2 with frac 0, which is 0x00FF00.
     */
    public static int hsvToRgb(int h, float s, float v) {
        // Zero saturation means grey: all three channels equal v.
        if (s == 0.0f) {
            return packRgb(v, v, v);
        }
        float fH = h / 60.0f;
        int i = (int) Math.floor(fH);
        float frac = fH - i;
        float v2 = (1.0f - s) * v;
        float v3 = (1.0f - (frac * s)) * v;
        float v4 = (1.0f - ((1.0f - frac) * s)) * v;
        switch (i) {
            case 0:
                return packRgb(v, v4, v2);
            case 1:
                return packRgb(v3, v, v2);
            case 2:
                return packRgb(v2, v, v4);
            case 3:
                return packRgb(v2, v3, v);
            case 4:
                return packRgb(v4, v2, v);
            default:
                return packRgb(v, v2, v3);
        }
    }

    static int packRgb(float r, float g, float b) {
        return (Math.round(r * 255.0f) << 16) | (Math.round(g * 255.0f) << 8) | Math.round(255.0f * b);
    }
}
