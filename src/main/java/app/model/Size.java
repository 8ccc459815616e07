/*
 * Immutable, serializable width and height in whole units that rejects negative values, with a
 * center point and value-based equality.
 */
package app.model;

import java.io.Serializable;

public class Size implements Serializable {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        // Zero is allowed; only negative sizes throw.
        if (width < 0) {
            throw new IllegalArgumentException("width must not be negative: " + width);
        }
        if (height < 0) {
            throw new IllegalArgumentException("height must not be negative: " + height);
        }
        this.width = width;
        this.height = height;
    }

    /**
     * 中心点
     */
    public Point center() {
        // Float division keeps the half unit, so a width of 5 gives a center x of 2.5.
        return new Point(width / 2f, height / 2f);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;

        Size size = (Size) o;

        if (width != size.width) return false;
        return height == size.height;
    }

    @Override
    public int hashCode() {
        int result = 31 + width;
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }
}
