/*
 * Finds the outline of a dark region in a binary image. It starts from a small square around a
 * point and pushes each side outward until that side has crossed black pixels and then reached an
 * all-white line, repeating until no side grows. detect then sweeps diagonal lines in from each
 * corner of the final box with findBlackPoint to pick four corner pixels, which expandCorners
 * shifts by one pixel and reorders. The constructor's bounds are only read, since detect works on
 * local copies. A side reaching the image edge, or a corner with no black pixel, ends in
 * NotFoundException.
 */
package app.detector;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.detector.MathUtils;

public final class BorderLocator {
    private final BitMatrix image;
    private final int height;
    private final int width;
    /**
     * Start-box bounds, all inclusive, fixed by the constructor; detect copies them into locals
     * before growing the box.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public BorderLocator(BitMatrix image) throws NotFoundException {
        // Uses a 10-pixel start square centred in the image; a 100x80 image gives left 45, right
        // 55, top 35, bottom 45. An image 10 pixels or fewer in width or height throws, because
        // right or bottom would reach the edge.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public BorderLocator(BitMatrix image, int initSize, int x, int y)
            throws NotFoundException {
        this.image = image;
        height = image.getHeight();
        width = image.getWidth();
        // Integer division drops one pixel for odd sizes: initSize 11 gives half 5, the same
        // 11-pixel-wide inclusive box as initSize 10.
        int halfsize = initSize / 2;
        left = x - halfsize;
        right = x + halfsize;
        top = y - halfsize;
        bottom = y + halfsize;
        // Right and bottom are inclusive, so they must stay below width and height for the box to
        // lie inside the image.
        if (top < 0 || left < 0 || bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Shifts each corner by one pixel on each axis and reorders them: ret[0] comes from o11,
     * ret[1] from o10, ret[2] from o01 and ret[3] from o00. With o11 at (20,30), ret[0] is (19,31)
     * in the first branch and (21,31) in the second.
     */
    private ResultPoint[] expandCorners(ResultPoint o00, ResultPoint o10, ResultPoint o01, ResultPoint o11) {
        float x00 = o00.getX();
        float y00 = o00.getY();
        float x10 = o10.getX();
        float y10 = o10.getY();
        float x01 = o01.getX();
        float y01 = o01.getY();
        float x11 = o11.getX();
        float y11 = o11.getY();
        // Which set of offsets applies depends only on whether o00 lies left of the image's
        // horizontal middle.
        float centerX = width / 2.0F;
        // left
        if (x00 < centerX) {
            ResultPoint[] ret = new ResultPoint[4];
            // o00
            ret[0] = new ResultPoint(x11 - 1.0F, y11 + 1.0F);
            // o10
            ret[1] = new ResultPoint(x10 + 1.0F, y10 + 1.0F);
            // o01
            ret[2] = new ResultPoint(x01 - 1.0F, y01 - 1.0F);
            // o11
            ret[3] = new ResultPoint(x00 + 1.0F, y00 - 1.0F);
            return ret;
        } else {
            ResultPoint[] ret = new ResultPoint[4];
            // o00
            ret[0] = new ResultPoint(x11 + 1.0F, y11 + 1.0F);
            // o10
            ret[1] = new ResultPoint(x10 + 1.0F, y10 - 1.0F);
            // o01
            ret[2] = new ResultPoint(x01 - 1.0F, y01 + 1.0F);
            // o11
            ret[3] = new ResultPoint(x00 - 1.0F, y00 - 1.0F);
            return ret;
        }
    }

    /**
     * Reports whether any pixel from start to end inclusive is black on one line. With vertical
     * true it walks x along row fixed; with false it walks y down column fixed, so the flag names
     * the direction the border moves, not the line's own direction.
     */
    private boolean hasBlackAlongLine(int start, int end, int fixed, boolean vertical) {
        boolean ret = false;
        if (vertical) {
            for (int i = start; i <= end; i++) {
                if (image.get(i, fixed)) {
                    return true;
                }
            }
        } else {
            for (int i = start; i <= end; i++) {
                if (image.get(fixed, i)) {
                    return true;
                }
            }
        }
        // Reached only when no pixel on the line was black.
        return ret;
    }

    /**
     * Samples the segment from the first point toward the second in steps of about one pixel,
     * rounding each sample to a pixel, and returns the first black one or null. The step count is
     * the rounded length and the end point is never sampled, so a segment of length 1.41 tests
     * only its start.
     */
    private ResultPoint findBlackPoint(float o00x, float o00y, float o11x, float o11y) {
        int dist = MathUtils.round(MathUtils.distance(o00x, o00y, o11x, o11y));
        float xDiff = (o11x - o00x) / dist;
        float yDiff = (o11y - o00y) / dist;
        for (int k = 0; k < dist; k++) {
            int x = MathUtils.round(o00x + k * xDiff);
            int y = MathUtils.round(o00y + k * yDiff);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }

    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean sizeExceeded = false;
        boolean aBlackPointFoundOnBorder = true;

        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;
        // Each pass grows right, bottom, left, then top; passes repeat while any side moved over a
        // black line, because growing one side lengthens the lines scanned for the others.
        while (aBlackPointFoundOnBorder) {
            aBlackPointFoundOnBorder = false;
            boolean rightBorderNotWhite = true;
            // Until this side has met black it keeps moving over white columns; once it has, it
            // stops at the first all-white column. The found flags outlive each pass, so later
            // passes stop at once on a white border.
            while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
                rightBorderNotWhite = hasBlackAlongLine(top, bottom, right, false);
                if (rightBorderNotWhite) {
                    right++;
                    atLeastOneBlackPointFoundOnRight = true;
                    aBlackPointFoundOnBorder = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }
            // A side that never meets black, or whose region runs to the edge, walks off the image
            // and the whole search fails.
            if (right >= width) {
                sizeExceeded = true;
                break;
            }
            boolean bottomBorderNotWhite = true;
            while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
                bottomBorderNotWhite = hasBlackAlongLine(left, right, bottom, true);
                if (bottomBorderNotWhite) {
                    bottom++;
                    atLeastOneBlackPointFoundOnBottom = true;
                    aBlackPointFoundOnBorder = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    bottom++;
                }
            }
            if (bottom >= height) {
                sizeExceeded = true;
                break;
            }
            boolean leftBorderNotWhite = true;
            // Mirrors the right side, moving toward zero.
            while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = hasBlackAlongLine(top, bottom, left, false);
                if (leftBorderNotWhite) {
                    left--;
                    atLeastOneBlackPointFoundOnLeft = true;
                    aBlackPointFoundOnBorder = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }
            if (left < 0) {
                sizeExceeded = true;
                break;
            }
            boolean topBorderNotWhite = true;
            while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
                topBorderNotWhite = hasBlackAlongLine(left, right, top, true);
                if (topBorderNotWhite) {
                    top--;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    top--;
                }
            }
            if (top < 0) {
                sizeExceeded = true;
                break;
            }
        }

        if (!sizeExceeded) {
            // The box width bounds the diagonal sweep at all four corners, including the vertical
            // extent.
            int maxSize = right - left;
            ResultPoint aVertex = null;
            // Diagonals of growing offset i cut across the bottom-left corner from (left,
            // bottom-i) to (left+i, bottom); the first black pixel on the nearest such diagonal
            // becomes the vertex.
            for (int i = 1; aVertex == null && i < maxSize; i++) {
                aVertex = findBlackPoint(left, bottom - i, left + i, bottom);
            }
            if (aVertex == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            ResultPoint bVertex = null;
            for (int j = 1; bVertex == null && j < maxSize; j++) {
                // Same sweep across the top-left corner, from (left, top+j) to (left+j, top).
                bVertex = findBlackPoint(left, top + j, left + j, top);
            }
            if (bVertex == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            ResultPoint cVertex = null;
            for (int j = 1; cVertex == null && j < maxSize; j++) {
                // Same sweep across the top-right corner, walking leftward from the right edge.
                cVertex = findBlackPoint(right, top + j, right - j, top);
            }
            if (cVertex == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            ResultPoint dVertex = null;
            for (int j = 1; dVertex == null && j < maxSize; j++) {
                // Same sweep across the bottom-right corner.
                dVertex = findBlackPoint(right, bottom - j, right - j, bottom);
            }
            if (dVertex == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            // Passes bottom-right, bottom-left, top-right, top-left, which expandCorners reads as
            // o00, o10, o01 and o11.
            return expandCorners(dVertex, aVertex, cVertex, bVertex);
        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
