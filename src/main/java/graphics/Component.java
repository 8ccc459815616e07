package graphics;

/** Colour helpers for drawing labels under a filter. */
public final class Component {
    private Component() {
    }

    /** The ARGB colour seen through the filter; alpha is kept. */
    public static int withState(int color, AnchorStore filter) {
        if (filter == null || filter == AnchorStore.NONE) {
            return color;
        }
        int a = color >>> 24;
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        if (filter != AnchorStore.INVERT) {
            r = g = b = (int) (0.213f * r + 0.715f * g + 0.072f * b);
        }
        if (filter != AnchorStore.GRAYSCALE) {
            r = 255 - r;
            g = 255 - g;
            b = 255 - b;
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
