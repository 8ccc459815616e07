/*
 * Integer rectangle used for point and segment hit tests, overlap tests, intersection, growing to
 * cover points or other rectangles, and interpolating between two rectangles. Constructors and
 * setters that take extents call normalize(), while the copy constructor and set() copy values as
 * they are. containsPoint is half-open: the left and top edges are inside and the right and bottom
 * edges are outside. intersectWith first rejects rectangles through overlaps(), then tries the
 * corner cases in intersection() both ways round, and finally the crossing case where neither
 * rectangle has a corner inside the other.
 */
package app.util;

public class IntRect {
    public IntRect() {
        this.x = this.y = this.width = this.height = 0;
    }

    public IntRect(double x, double y, double width, double height) {
        this.x = (int) x;
        this.y = (int) y;
        this.width = (int) width;
        this.height = (int) height;
        this.normalize();
    }

    public IntRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.normalize();
    }

    public IntRect(IntRect rect) {
        this.x = rect.x;
        this.y = rect.y;
        this.width = rect.width;
        this.height = rect.height;
    }

    /**
     * Finds which corner of b lies inside a, testing top-left, bottom-right, top-right and
     * bottom-left in that order, and clips b's extent to a from that corner. It returns null when
     * none of b's corners is inside a. For a=(0,0,10,10) and b=(5,5,10,10), the top-left corner
     * matches, both extents become 10-5=5, and the result is (5,5,5,5).
     */
    static IntRect intersection(IntRect a, IntRect b) {
        IntRect intersection;
        int dim;
        if (a.containsPoint(b.x, b.y)) {
            dim = a.x + a.width - b.x;
            int height = a.y + a.height - b.y;
            if (dim > b.width) {
                dim = b.width;
            }

            if (height > b.height) {
                height = b.height;
            }

            intersection = new IntRect(b.x, b.y, dim, height);
        } else if (a.containsPoint(b.x + b.width, b.y + b.height)) {
            dim = b.x + b.width - a.x;
            if (dim > b.width) {
                dim = b.width;
            }

            int height = b.y + b.height - a.y;
            if (height > b.height) {
                height = b.height;
            }

            intersection = new IntRect(b.x + b.width - dim, b.y + b.height - height, dim, height);
        } else if (a.containsPoint(b.x + b.width, b.y)) {
            dim = b.x + b.width - a.x;
            if (dim > b.width) {
                dim = b.width;
            }

            int height = a.y + a.height - b.y;
            if (height > b.height) {
                height = b.height;
            }

            intersection = new IntRect(b.x + b.width - dim, b.y, dim, height);
        } else if (a.containsPoint(b.x, b.y + b.height)) {
            dim = a.x + a.width - b.x;
            if (dim > b.width) {
                dim = b.width;
            }

            int height = b.y + b.height - a.y;
            if (height > b.height) {
                height = b.height;
            }

            intersection = new IntRect(b.x, b.y + b.height - height, dim, height);
        } else {
            intersection = null;
        }

        return intersection;
    }

    /**
     * Grows the rectangle and never shrinks it. For (0,0,4,4), includePoint(-2,6) gives dx=-2, so
     * x becomes -2 and width 6; dy=6 exceeds 4, so height becomes 6, giving (-2,0,6,6).
     */
    public void includePoint(int x, int y) {
        int dx = x - this.x;
        if (dx < 0) {
            this.width -= dx;
            this.x += dx;
        } else if (dx > this.width) {
            this.width = dx;
        }

        int dy = y - this.y;
        if (dy < 0) {
            this.height -= dy;
            this.y += dy;
        } else if (dy > this.height) {
            this.height = dy;
        }

    }

    public void include(IntRect rect) {
        // Uses the far corner x+width, so this rectangle's far edge ends exactly at rect's
        // exclusive edge.
        this.includePoint(rect.x, rect.y);
        this.includePoint(rect.x + rect.width, rect.y + rect.height);
    }

    /**
     * dist 0 yields a and dist 1 yields b; the int casts truncate toward zero, so a.x=0, b.x=10
     * and dist 0.25 give 2.
     */
    public void interpolate(IntRect a, IntRect b, double dist) {
        this.x = (int) (dist * (double) b.x + (1.0 - dist) * (double) a.x);
        this.y = (int) (dist * (double) b.y + (1.0 - dist) * (double) a.y);
        this.width = (int) (dist * (double) b.width + (1.0 - dist) * (double) a.width);
        this.height = (int) (dist * (double) b.height + (1.0 - dist) * (double) a.height);
    }

    public IntPoint getCenter() {
        return new IntPoint(this.getCenterX(), this.getCenterY());
    }

    public int getCenterX() {
        // Integer division rounds down for positive widths: width 5 gives x+2.
        return this.x + this.width / 2;
    }

    public int getCenterY() {
        return this.y + this.height / 2;
    }

    @Override
    public IntRect clone() {
        // Builds a new instance through the normalizing constructor rather than calling
        // Object.clone.
        return new IntRect(this.x, this.y, this.width, this.height);
    }

    /**
     * Returns null when overlaps() fails and also when no case below finds a region.
     */
    public IntRect intersectWith(IntRect rect) {
        IntRect intersection;
        if (!this.overlaps(rect)) {
            intersection = null;
        } else {
            intersection = intersection(this, rect);
            if (intersection == null) {
                intersection = intersection(rect, this);
            }

            IntRect b;
            if (intersection == null) {
                // Puts the narrower rectangle in b and the wider in the local rect; reassigning
                // the parameter affects nothing outside.
                if (this.width > rect.width) {
                    b = rect;
                    rect = this;
                } else {
                    b = this;
                }

                // Crossing case: the wider rectangle lies within b's vertical span and covers b's
                // horizontal span, so the overlap takes b's columns and the wider rectangle's
                // rows.
                if (rect.y >= b.y && rect.y + rect.height <= b.y + b.height && rect.x <= b.x && rect.x + rect.width >= b.x + b.width) {
                    intersection = new IntRect(b.x, rect.y, b.width, rect.height > b.height ? b.height : rect.height);
                }
            }
        }

        return intersection;
    }

    public boolean containsPoint(int x, int y) {
        // Half-open test, so rectangles that share an edge never both contain a point on it.
        return x < this.x + this.width && x >= this.x && y < this.y + this.height && y >= this.y;
    }

    public boolean overlaps(IntRect a) {
        // Compares the distance between centres with half the summed extents, using integer
        // division. Touching edges count as overlapping: for (0,0,10,10) and (10,0,10,10) the
        // centres differ by 10 and the limit is 20/2=10.
        return Math.abs(this.x + this.width / 2 - (a.x + a.width / 2)) <= (this.width + a.width) / 2 && Math.abs(this.y + this.height / 2 - (a.y + a.height / 2)) <= (this.height + a.height) / 2;
    }

    /**
     * Returns true when either endpoint is inside. Otherwise it rejects segments whose bounding
     * box does not overlap, accepts horizontal or vertical ones whose box does, and for sloped
     * segments computes, in float, where the segment's line crosses the top, bottom, left and
     * right edges. A crossing must lie both within the rectangle's edge and within the segment's
     * span.
     */
    public boolean intersectsSegment(int ax, int ay, int bx, int by) {
        if (!this.containsPoint(bx, by) && !this.containsPoint(ax, ay)) {
            int w = bx - ax;
            int h = by - ay;
            if (!this.overlaps(new IntRect(ax, ay, w, h))) {
                return false;
            } else if (bx == ax || by == ay) {
                return true;
            } else {
                // x where the line meets y=this.y; h is non-zero here because the axis-aligned
                // case was handled above.
                float px = ((float) this.y - (float) ay) / (float) h * (float) w + ax;
                if (px >= (float) this.x && px <= (float) (this.x + this.width) && (ax <= bx ? px >= (float) ax && px <= (float) bx : px >= (float) bx && px <= (float) ax)) {
                    return true;
                } else {
                    px = ax + (float) w * ((float) (this.y + this.height) - (float) ay) / (float) h;
                    if (px >= (float) this.x && px <= (float) (this.x + this.width) && (ax <= bx ? px >= (float) ax && px <= (float) bx : px >= (float) bx && px <= (float) ax)) {
                        return true;
                    } else {
                        // y where the line meets x=this.x; w is non-zero for the same reason.
                        float py = ay + (float) h * ((float) this.x - (float) ax) / (float) w;
                        if (py >= (float) this.y && py <= (float) (this.y + this.height) && (ay <= by ? py >= (float) ay && py <= (float) by : py >= (float) by && py <= (float) ay)) {
                            return true;
                        } else {
                            py = ay + (float) h * ((float) (this.x + this.width) - (float) ax) / (float) w;
                            return py >= (float) this.y && py <= (float) (this.y + this.height) && (ay <= by ? py >= (float) ay && py <= (float) by : py >= (float) by && py <= (float) ay);
                        }
                    }
                }
            }
        } else {
            return true;
        }
    }

    public int x;
    public int y;
    public int width;
    public int height;


    public int getRight() {
        // Exclusive right edge, consistent with containsPoint.
        return x + width;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        normalize();
    }

    public void set(IntRect region) {
        // Copies without normalizing, so a negative extent in region is kept.
        x = region.x;
        y = region.y;
        width = region.width;
        height = region.height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        normalize();
    }

    public void normalize() {
        if (this.width < 0) {
            x += this.width;
            width = -width;
        }
        if (this.height < 0) {
            y += this.height;
            height = -height;
        }
    }

    /* The names the callers use for the members above. */

    public void union(IntRect rect) {
        include(rect);
    }

    public void setTo(IntRect rect) {
        set(rect);
    }

    public int getLeft() {
        return x;
    }

    public int centerX() {
        return getCenterX();
    }

    public int centerY() {
        return getCenterY();
    }

    public boolean contains(int x, int y) {
        return containsPoint(x, y);
    }

    public boolean intersects(IntRect rect) {
        return overlaps(rect);
    }

    @Override
    public String toString() {
        // Formats as [x,y,width,height].
        return "["+x+","+y+","+width+","+height+"]";
    }
}
