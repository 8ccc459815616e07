/*
 * Static helpers that stroke lines, arcs, polylines, game tracks and text onto the Android canvas
 * held by a CanvasPainter, or pass the work to the painter's own primitives. Most methods build a
 * fresh Paint from the painter's fill colour with round joins and caps, turn widths of 1 or less
 * into 0 (Android's hairline), and may add a DashPathEffect. Point sets are passed as a two-row
 * array, with x values in row 0 and y values in row 1; drawOutlinedPath also reads an optional row
 * 2 of per-vertex colours. drawStyledTrack picks a track look: solid (through drawSolidPath, which
 * can add edges with drawOutlinedPath, and drawArrows), dotted, or chevron stripes. The arrow
 * bitmaps are static and filled in on first use, so later calls share them.
 */
package app.drawing;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;

import java.util.ArrayList;

import app.GameEngine;
import geometry.Line;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;

public class PathDrawer {
    /**
     * Loaded on the first drawArrows call and scaled to 1.5 times that call's strokeWidth; it is
     * never rescaled, so every later call uses that first size.
     */
    static BitmapHolder arrowBlackImage;
    static BitmapHolder arrowWhiteImage;

    /**
     * Takes angles in counterclockwise degrees and turns them into the canvas's clockwise, y-down
     * convention. For example, startAngle 90 with sweep 45 becomes canvas start 270 (straight up)
     * with sweep -45, so the arc runs toward the upper left.
     */
    public static void drawArc(CanvasPainter paint, int x, int y, int width, int height, int startAngle, int sweepAngle, int strokeWidth, int dashStyle) {
        Paint arcPaint = new Paint();
        // The unsigned shift takes the top (alpha) byte of the ARGB colour as 0..255, even when
        // the int is negative.
        int alpha = paint.getFillColor() >>> 24;
        if (alpha != 255) {
            arcPaint.setAlpha(alpha);
        }

        arcPaint.setColor(paint.getFillColor());
        arcPaint.setStyle(Style.STROKE);
        arcPaint.setStrokeJoin(Join.ROUND);
        arcPaint.setStrokeCap(Cap.ROUND);
        arcPaint.setStrokeWidth((float)(strokeWidth > 1 ? strokeWidth : 0));
        // Style 3 gives dots 1 px long spaced 4 stroke widths apart; the round cap makes each dot
        // look round. Style 2 gives dashes one stroke width long with gaps of three. Any other
        // value draws solid. With width 4 the arrays are {1, 16} and {4, 12}.
        if(dashStyle==3){
            PathEffect pe = new DashPathEffect(new float[] { 1.0F, strokeWidth*4 }, 1);
            arcPaint.setAntiAlias(true);
            arcPaint.setPathEffect(pe);
        }else if(2==dashStyle){
            PathEffect pe = new DashPathEffect(new float[] { strokeWidth, strokeWidth*3 }, 1);
            arcPaint.setAntiAlias(true);
            arcPaint.setPathEffect(pe);
        }
        paint.canvas.drawArc(new RectF((float)x, (float)y, (float)(x + width), (float)(y + height)), (float)(360 - startAngle), (float)(-sweepAngle), false, arcPaint);
    }

    public static void drawImage(CanvasPainter paint, BitmapHolder image, int x, int y, int centerX, int centerY, int rotation, int anchor) {
        paint.drawBitmapRotated(image, x, y, centerX, centerY, rotation, anchor);
    }

    /**
     * A width of exactly 1 goes to the painter's own drawLine. Any other width, 0 or negative
     * included, takes the Paint path, where values up to 1 become a hairline.
     */
    public static void drawLine(CanvasPainter paint, int x1, int y1, int x2, int y2, int strokeWidth) {
        if (strokeWidth == 1) {
            paint.drawLine(x1, y1, x2, y2);
        } else {
            Paint linePaint = new Paint();
            int alpha = paint.getFillColor() >>> 24;
            if (alpha != 255) {
                linePaint.setAlpha(alpha);
            }

            linePaint.setColor(paint.getFillColor());
            linePaint.setDither(true);
            linePaint.setStyle(Style.STROKE);
            linePaint.setStrokeJoin(Join.ROUND);
            linePaint.setStrokeCap(Cap.ROUND);
            linePaint.setStrokeWidth((float)(strokeWidth > 1 ? strokeWidth : 0));
            paint.canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, linePaint);
        }
    }

    /**
     * When the width is 1 the dash style is ignored and a plain line is drawn. The other branch
     * sets the raw strokeWidth further down, without turning small values into a hairline.
     */
    public static void drawDashedLine(CanvasPainter paint, int x1, int y1, int x2, int y2, int strokeWidth, int dashStype) {
        if (strokeWidth == 1) {
            paint.drawLine(x1, y1, x2, y2);
        } else {
            Paint linePaint = new Paint();
            int alpha = paint.getFillColor() >>> 24;
            if (alpha != 255) {
                linePaint.setAlpha(alpha);
            }

            linePaint.setColor(paint.getFillColor());
            linePaint.setDither(true);
            linePaint.setStyle(Style.STROKE);
            linePaint.setStrokeJoin(Join.ROUND);
            linePaint.setStrokeCap(Cap.ROUND);
            if(dashStype==3){
                PathEffect pe = new DashPathEffect(new float[] { 1.0F, strokeWidth*4 }, 1);
                linePaint.setAntiAlias(true);
                linePaint.setPathEffect(pe);
            }else if(2==dashStype){
                PathEffect pe = new DashPathEffect(new float[] { strokeWidth, strokeWidth*3 }, 1);
                linePaint.setAntiAlias(true);
                linePaint.setPathEffect(pe);
            }
            linePaint.setStrokeWidth((float)strokeWidth);
            paint.canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, linePaint);
        }
    }

    public static void drawPolyline(CanvasPainter paint, int[][] points, int count, int strokeWidth) {
        drawPolylinePart(paint, points, 0, count, strokeWidth);
    }

    /**
     * Strokes the open path through vertices start .. start+count-1. It needs count >= 1 and both
     * rows long enough; with count 1 the path has only a moveTo and no segments.
     */
    public static void drawPolylinePart(CanvasPainter paint, int[][] points, int start, int count, int strokeWidth) {
        Paint pt = new Paint();
        int alpha = paint.getFillColor() >>> 24;
        if (alpha != 255) {
            pt.setAlpha(alpha);
        }

        pt.setColor(paint.getFillColor());
        pt.setStyle(Style.STROKE);
        pt.setStrokeJoin(Join.ROUND);
        pt.setStrokeCap(Cap.ROUND);
        pt.setStrokeWidth((float)(strokeWidth > 1 ? strokeWidth : 0));
        Path path = new Path();
        path.moveTo((float)points[0][start], (float)points[1][start]);
        for (int i = start + 1,e=start+count; i < e; i++) {
            path.lineTo((float)points[0][i], (float)points[1][i]);
        }
        paint.canvas.drawPath(path, pt);
    }

    /**
     * The same as drawStyledTrack with outlined set to false.
     */
    public static void drawTrack(CanvasPainter paint, int[][] points, int count, int strokeWidth, boolean withArrows, int style) {
        drawStyledTrack(paint, points, count, strokeWidth, withArrows, style, false);
    }

    /**
     * Style 0 uses drawSolidPath when arrows or an outline are wanted; it adds the edge outline
     * only when strokeWidth > 3. Otherwise style 0 draws a plain polyline. Style 2 is dotted and
     * style 1 is chevron stripes from index 0. Any other style draws nothing. The stripes take
     * their size from GameEngine.unitSize, not strokeWidth.
     */
    public static void drawStyledTrack(CanvasPainter paint, int[][] points, int count, int strokeWidth, boolean withArrows, int style, boolean outlined) {
        if (style == 0) {
            if (withArrows || outlined) {
                drawSolidPath(paint, points, count, strokeWidth);
                if (withArrows) {
                    drawArrows(paint, points[0], points[1], count, strokeWidth);
                }
            } else {
                drawPolyline(paint, points, count, strokeWidth);
            }
        } else if (style == 2) {
            drawDottedPath(paint, points, count, strokeWidth);
        } else if (style == 1) {
            drawStripedPath(paint, points, 0, count, strokeWidth, false);
        }
    }

    /**
     * Stamps filled six-point chevrons along the polyline, one every 2*unitSize of true distance,
     * each turned to the direction of its segment. carry holds the distance covered so far, so
     * spacing runs on across vertices. Forward mode measures from the first point. Reversed mode
     * walks the segments from the last point back, with the shape mirrored and the direction
     * flipped; the two flips cancel, so chevrons in both modes point from earlier points toward
     * later ones.
     */
    public static void drawStripedPath(CanvasPainter paint, int[][] points, int start, int count, int strokeWidth, boolean reversed) {
        double[][] stripe = new double[2][6];
        int[][] stripePoints = new int[2][6];
        int unit = GameEngine.unitSize;
        int period = 2 * unit;
        int[] xs = points[0];
        int[] ys = points[1];
        Paint pt = new Paint();
        int alpha = paint.getFillColor() >>> 24;
        if (alpha != 255) {
            pt.setAlpha(alpha);
        }

        pt.setColor(paint.getFillColor());
        pt.setStyle(Style.FILL);
        if (reversed) {
            // Chevron outline, scaled by the unit size and rotated along each segment
            double[][] shape = new double[][]{{-1.0, -0.29300000000000004, 0.707, 0.0, 0.707, -0.29300000000000004}, {0.0, -0.707, -0.707, 0.0, 0.707, 0.707}};
            // Starting carry at unit gives phase = unit, so the first chevron sits half a period
            // (one unit) into the first segment.
            int carry = unit;
            for (int seg = start + count - 2; seg >= start; seg--) {
                // Chevrons fall where phase plus the distance into the segment is a multiple of
                // period. For example, with unit 10 and period 20, a 35-long segment gives phase
                // 10, so chevrons sit at 10 and 30. carry becomes 45, so the next segment has
                // phase 5 and offset 15, which keeps the 20 spacing across the vertex.
                int phase = carry % period;
                int offset = period - phase;
                int next = seg + 1;
                int dx = xs[next] - xs[seg];
                int dy = ys[next] - ys[seg];
                double length = Math.sqrt(dx * dx + dy * dy);
                double firstOffset = offset;
                // A segment shorter than the first offset gets no chevron; only its length is
                // added to carry. This also skips zero-length segments before the divisions by
                // length.
                if (length > firstOffset) {
                    double dirY = (ys[seg] - ys[next]) / length;
                    double dirX = (xs[seg] - xs[next]) / length;
                    double stepX = period * dirX;
                    double stepY = period * dirY;
                    // Origin is the first chevron position: offset units from the segment's end
                    // point, moving back toward seg. It is truncated to int.
                    int originX = (int) (firstOffset * dirX) + xs[next];
                    int originY = (int) (firstOffset * dirY) + ys[next];
                    // Each shape vertex is scaled by unit, rotated so local x lies along dir, and
                    // moved to the origin. For example, dir (-1,0), unit 10 and origin (50,0) map
                    // the tip (-1,0) to (60,0).
                    for (int k = 0; k < stripe[0].length; k++) {
                        double sx = shape[0][k] * unit;
                        double sy = shape[1][k] * unit;
                        stripe[0][k] = dirX * sx - dirY * sy + originX;
                        stripe[1][k] = sx * dirY + sy * dirX + originY;
                        stripePoints[0][k] = (int) stripe[0][k];
                        stripePoints[1][k] = (int) stripe[1][k];
                    }
                    // Positions advance one period along the segment. They are kept as doubles in
                    // stripe so that rounding does not build up; only the int copies are drawn.
                    for (; offset < length; offset += period) {
                        Path path = new Path();
                        path.moveTo(stripePoints[0][0], stripePoints[1][0]);
                        for (int k = 1; k < stripePoints[0].length; k++) {
                            path.lineTo(stripePoints[0][k], stripePoints[1][k]);
                        }
                        paint.canvas.drawPath(path, pt);
                        for (int k = 0; k < stripePoints[0].length; k++) {
                            stripe[0][k] += stepX;
                            stripe[1][k] += stepY;
                            stripePoints[0][k] = (int) stripe[0][k];
                            stripePoints[1][k] = (int) stripe[1][k];
                        }
                    }
                }
                // carry adds the segment length to the phase, not to the old carry; the modulo at
                // the top of the loop makes the two the same.
                carry = (int) (phase + length);
            }
        } else {
            System.currentTimeMillis();
            // Same chevron as the reversed branch, mirrored in x, with its tip at (1,0) along the
            // direction of travel.
            double[][] shape = new double[][]{{1.0, 0.29300000000000004, -0.707, 0.0, -0.707, 0.29300000000000004}, {0.0, -0.707, -0.707, 0.0, 0.707, 0.707}};
            int carry = unit;
            for (int seg = start + 1; seg < start + count; seg++) {
                int phase = carry % period;
                int offset = period - phase;
                int prev = seg - 1;
                int dx = xs[seg] - xs[prev];
                int dy = ys[seg] - ys[prev];
                double length = Math.sqrt(dx * dx + dy * dy);
                double firstOffset = offset;
                if (length > firstOffset) {
                    double dirY = (ys[seg] - ys[prev]) / length;
                    double dirX = (xs[seg] - xs[prev]) / length;
                    double stepX = period * dirX;
                    double stepY = period * dirY;
                    // First chevron position: offset units along the segment from its start point
                    // prev.
                    int originX = (int) (firstOffset * dirX) + xs[prev];
                    int originY = (int) (firstOffset * dirY) + ys[prev];
                    for (int k = 0; k < stripe[0].length; k++) {
                        double sx = shape[0][k] * unit;
                        double sy = shape[1][k] * unit;
                        stripe[0][k] = dirX * sx - dirY * sy + originX;
                        stripe[1][k] = dirY * sx + sy * dirX + originY;
                        stripePoints[0][k] = (int) stripe[0][k];
                        stripePoints[1][k] = (int) stripe[1][k];
                    }
                    for (; offset < length; offset += period) {
                        Path path = new Path();
                        path.moveTo(stripePoints[0][0], stripePoints[1][0]);
                        for (int k = 1; k < stripePoints[0].length; k++) {
                            path.lineTo(stripePoints[0][k], stripePoints[1][k]);
                        }
                        paint.canvas.drawPath(path, pt);
                        for (int k = 0; k < stripePoints[0].length; k++) {
                            stripe[0][k] += stepX;
                            stripe[1][k] += stepY;
                            stripePoints[0][k] = (int) stripe[0][k];
                            stripePoints[1][k] = (int) stripe[1][k];
                        }
                    }
                }
                carry = (int) (phase + length);
            }
        }

    }

    /**
     * Strokes the whole polyline from index 0 with dashes one stroke width long and gaps of three.
     * With round caps, short dashes read as dots.
     */
    public static void drawDottedPath(CanvasPainter paint, int[][] points, int count, int strokeWidth) {
        Paint dotPaint = new Paint();
        int alpha = paint.getFillColor() >>> 24;
        if (alpha != 255) {
            dotPaint.setAlpha(alpha);
        }

        dotPaint.setStrokeWidth((float)(strokeWidth > 1 ? strokeWidth : 0));
        dotPaint.setColor(paint.getFillColor());
        dotPaint.setStyle(Style.STROKE);
        dotPaint.setStrokeCap(Cap.ROUND);
        PathEffect effect = new DashPathEffect(new float[] { strokeWidth, (strokeWidth*3) }, 1);
        dotPaint.setAntiAlias(true);
        dotPaint.setPathEffect(effect);
        Path path = new Path();
        path.moveTo((float)points[0][0], (float)points[1][0]);

        for(int i = 1; i < count; ++i) {
            path.lineTo((float)points[0][i], (float)points[1][i]);
        }

        paint.canvas.drawPath(path, dotPaint);
    }

    /**
     * Places a rotated arrow bitmap at the midpoint of a segment each time the Manhattan distance
     * walked since the last arrow passes 16*unitSize.
     */
    public static void drawArrows(CanvasPainter paint, int[] xs, int[] ys, int count, int strokeWidth) {
        if (arrowBlackImage == null) {
            BitmapHolder image = GameEngine.loadImage("/res/images/track_arrow_black.png");
            int size = strokeWidth * 3 / 2;
            image.scale(size, size);
            arrowBlackImage = image;
        }

        if (arrowWhiteImage == null) {
            BitmapHolder image = GameEngine.loadImage("/res/images/track_arrow_white.png");
            int size = strokeWidth * 3 / 2;
            image.scale(size, size);
            arrowWhiteImage = image;
        }

        // Black is the default for strokes thinner than unitSize and white otherwise. Render level
        // 2 swaps this choice, and level 1 always uses white.
        BitmapHolder arrow = strokeWidth < GameEngine.unitSize ? arrowBlackImage : arrowWhiteImage;
        if (GameEngine.RenderState.level == 2) {
            arrow = strokeWidth < GameEngine.unitSize ? arrowWhiteImage : arrowBlackImage;
        } else if (GameEngine.RenderState.level == 1) {
            arrow = arrowWhiteImage;
        }

        // Distance left until the next arrow is placed
        int remaining = 16 * GameEngine.unitSize;

        for(int i = 1; i < count; ++i) {
            // For example, with unitSize 10 the budget is 160. Two segments each 100 long
            // (Manhattan) leave 60, then -40, so the second segment gets an arrow. The budget is
            // then reset and the overshoot is dropped.
            remaining -= Math.abs(xs[i] - xs[i - 1]) + Math.abs(ys[i] - ys[i - 1]);
            if (remaining < 0) {
                int midX = (xs[i] + xs[i - 1]) / 2;
                int midY = (ys[i] + ys[i - 1]) / 2;
                int centerX = midX;
                int centerY = midY;
                // The rotation is the segment angle in degrees, truncated to int, plus 90. A
                // rightward segment gives 90, and a downward one (y grows down) gives 180.
                drawImage(paint, arrow, midX, midY, centerX, centerY, (int)(180.0D * Math.atan2((double)(ys[i] - ys[i - 1]), (double)(xs[i] - xs[i - 1])) / 3.141592653589793D) + 90, 3);
                remaining = 16 * GameEngine.unitSize;
            }
        }

    }

    /**
     * Draws the two edges of a band strokeWidth wide around the path, as thin painter lines and
     * arcs, in the current fill colour or in per-vertex colours from row 2. count 0 draws nothing.
     * count 1 draws a circle of diameter strokeWidth around the point.
     */
    public static void drawOutlinedPath(CanvasPainter paint, int[][] points, int start, int count, int strokeWidth) {
        if (count != 0) {
            if (count == 1) {
                paint.drawArc(points[0][start] - strokeWidth / 2, points[1][start] - strokeWidth / 2, strokeWidth, strokeWidth, 0, 360);
            } else {
                // Builds offset rails on both sides of the path; entries are
                // {x, y, index} or {x, y, index, vertexX, vertexY} for joins drawn as arcs
                ArrayList<float[]> leftOutline = new ArrayList<float[]>();
                ArrayList<float[]> rightOutline = new ArrayList<float[]>();
                int e = start + count;
                boolean isColored = points.length == 3;
                // (nx, ny) = (dy, -dx) of the first segment, scaled to length strokeWidth/2. For
                // example, (0,0)->(10,0) with width 4 gives scale 5 and (nx, ny) = (0, -2), so the
                // left rail lies at y-2, on screen left of travel. A zero-length segment leaves
                // the offset at (0,0).
                float ny = (float) (points[0][start] - points[0][start + 1]);
                float nx = (float) (points[1][start + 1] - points[1][start]);
                double scale = Math.sqrt(nx * nx + ny * ny) * 2.0 / (double) strokeWidth;
                if (scale != 0.0) {
                    ny = (float) ((double) ny / scale);
                    nx = (float) ((double) nx / scale);
                }

                float[] firstLeft = {(float) points[0][start] + nx, (float) points[1][start] + ny, (float) start, (float) points[0][start], (float) points[1][start]};
                float[] firstRight = {(float) points[0][start] - nx, (float) points[1][start] - ny, (float) start, (float) points[0][start], (float) points[1][start]};

                float[] nextLeft, nextRight;
                // With two points the second point is the end, so it gets vertex fields for the
                // end-cap arc; otherwise it is a plain 3-field entry that later joins may change.
                if (count == 2) {
                    nextLeft = new float[]{(float) points[0][start + 1] + nx, (float) points[1][start + 1] + ny, (float) (start + 1), (float) points[0][start + 1], (float) points[1][start + 1]};
                    nextRight = new float[]{(float) points[0][start + 1] - nx, (float) points[1][start + 1] - ny, (float) (start + 1), (float) points[0][start + 1], (float) points[1][start + 1]};
                } else {
                    nextLeft = new float[]{(float) points[0][start + 1] + nx, (float) points[1][start + 1] + ny, (float) (start + 1)};
                    nextRight = new float[]{(float) points[0][start + 1] - nx, (float) points[1][start + 1] - ny, (float) (start + 1)};
                }
                leftOutline.add(firstLeft);
                leftOutline.add(nextLeft);
                rightOutline.add(firstRight);
                rightOutline.add(nextRight);

                // Handles each interior vertex p (index i) and adds the offsets of the segment
                // p->q. The normal uses the same (dy, -dx) convention as the first segment.
                for (int i = start + 1; i < e - 1; i++) {
                    int px = points[0][i];
                    int py = points[1][i];
                    int qx = points[0][i + 1];
                    int qy = points[1][i + 1];

                    float mdx = (float) (px - qx);
                    float mdy = (float) (qy - py);
                    double mlen = Math.sqrt(mdy * mdy + mdx * mdx) * 2.0 / (double) strokeWidth;
                    if (mlen != 0.0) {
                        mdy = (float) ((double) mdy / mlen);
                        mdx = (float) ((double) mdx / mlen);
                    }

                    // Offset perpendicular to the segment
                    float mnx = mdy;
                    float mny = mdx;

                    boolean lastSegment = (i == e - 2);
                    float[] midLeft, midRight;
                    if (lastSegment) {
                        midLeft = new float[]{qx + mnx, qy + mny, (float) (i + 1), (float) qx, (float) qy};
                        midRight = new float[]{qx - mnx, qy - mny, (float) (i + 1), (float) qx, (float) qy};
                    } else {
                        midLeft = new float[]{qx + mnx, qy + mny, (float) (i + 1)};
                        midRight = new float[]{qx - mnx, qy - mny, (float) (i + 1)};
                    }

                    // Side of the next vertex relative to the previous segment
                    Line prevSeg = new Line(points[0][i - 1], points[1][i - 1], px, py);
                    double signed = prevSeg.evaluate(qx, qy);

                    // Here q is in line with the previous segment, so the rail end points move
                    // forward instead of adding a join.
                    if (signed == 0.0) {
                        // Collinear: replace last entries
                        leftOutline.set(leftOutline.size() - 1, midLeft);
                        rightOutline.set(rightOutline.size() - 1, midRight);
                        continue;
                    }

                    float[] corner;
                    // In this branch the left rail is clipped at the corner and the right rail
                    // gets a rounded join. The last left edge is trimmed to where it crosses the
                    // new left edge, and two vertex-tagged right entries around p make the drawing
                    // loops draw an arc of radius strokeWidth/2 between the old and new right
                    // offsets.
                    if (signed > 0.0) {
                        float[] leftBefore = leftOutline.get(leftOutline.size() - 2);
                        float[] leftLast = leftOutline.get(leftOutline.size() - 1);
                        float[] rightLast = rightOutline.get(rightOutline.size() - 1);
                        double[] intersection = Line.segmentIntersection(leftBefore[0], leftBefore[1], leftLast[0], leftLast[1], px + mnx, py + mny, qx + mnx, qy + mny);
                        if(intersection!=null){
                            leftLast[0] = (float) intersection[0];
                            leftLast[1] = (float) intersection[1];
                            leftOutline.add(midLeft);
                            corner = new float[3];
                            corner[0] = px - mnx;
                            corner[1] = py - mny;
                            corner[2] = i;
                        } else {
                            leftLast[0] = px - mnx;
                            leftLast[1] = py - mny;
                            leftOutline.add(null);
                            leftOutline.add(rightLast);
                            leftOutline.add(midLeft);
                            corner = leftLast;
                        }
                        // This is a new array, so the leftOutline entry added above keeps the old
                        // 3-field rightLast without vertex fields.
                        float[] replaceRight = new float[5];
                        replaceRight[0] = rightLast[0];
                        replaceRight[1] = rightLast[1];
                        replaceRight[2] = i;
                        replaceRight[3] = px;
                        replaceRight[4] = py;
                        rightOutline.set(rightOutline.size() - 1, replaceRight);
                        rightOutline.add(new float[]{corner[0], corner[1], i, px, py});
                        rightOutline.add(midRight);
                    } else {
                        float[] rightBefore = rightOutline.get(rightOutline.size() - 2);
                        float[] rightLast = rightOutline.get(rightOutline.size() - 1);
                        float[] leftLast = leftOutline.get(leftOutline.size() - 1);
                        double[] intersection = Line.segmentIntersection(rightBefore[0], rightBefore[1], rightLast[0], rightLast[1], px - mnx, py - mny, qx - mnx, qy - mny);
                        if(intersection!=null){
                            rightLast[0] = (float) intersection[0];
                            rightLast[1] = (float) intersection[1];
                            rightOutline.add(midRight);
                            corner = new float[3];
                            corner[0] = px + mnx;
                            corner[1] = py + mny;
                            corner[2] = i;
                        } else {
                            rightLast[0] = px + mnx;
                            rightLast[1] = py + mny;
                            rightOutline.add(null);
                            rightOutline.add(leftLast);
                            rightOutline.add(midRight);
                            corner = rightLast;
                        }
                        float[] replaceLeft = new float[5];
                        replaceLeft[0] = leftLast[0];
                        replaceLeft[1] = leftLast[1];
                        replaceLeft[2] = i;
                        replaceLeft[3] = px;
                        replaceLeft[4] = py;
                        leftOutline.set(leftOutline.size() - 1, replaceLeft);
                        leftOutline.add(new float[]{corner[0], corner[1], i, px, py});
                        leftOutline.add(midLeft);
                    }
                }

                // Each rail ends with the other rail's end entry. Both carry the same vertex
                // fields, so the drawing loops close the band with an arc at the last point (on
                // the left rail) and at the first point (on the right rail).
                leftOutline.add(rightOutline.get(rightOutline.size() - 1));
                rightOutline.add(0, leftOutline.get(0));

                // The left rail is drawn forward. A null on either side of a pair skips that pair,
                // and row-2 colours are taken from the earlier entry's index.
                float[] leftRailPrev = leftOutline.get(0);
                for(int idx = 1; idx < leftOutline.size(); idx++) {
                    float[] leftRailCurrent = leftOutline.get(idx);
                    if (leftRailCurrent != null && leftRailPrev != null) {
                        if (isColored) {
                            paint.setFillColor(points[2][(int) leftRailPrev[2]]);
                        }
                        // Two entries around the same vertex are joined with an arc
                        if (leftRailPrev.length == 5 && leftRailCurrent.length == 5 &&
                                leftRailPrev[3] == leftRailCurrent[3] && leftRailPrev[4] == leftRailCurrent[4]) {
                            // The angles of both rail points as seen from the vertex, in
                            // counterclockwise degrees (360 minus the y-down atan2), brought into
                            // 0..359. For example, a point straight right of the vertex gives 0.
                            double startAngle = 360.0 - Math.atan2((double) (leftRailPrev[1] - leftRailPrev[4]), (double) (leftRailPrev[0] - leftRailPrev[3])) * 180.0 / 3.141592653589793;
                            int endDegrees = (int) (360.0 - Math.atan2((double) (leftRailCurrent[1] - leftRailCurrent[4]), (double) (leftRailCurrent[0] - leftRailCurrent[3])) * 180.0 / 3.141592653589793) % 360;
                            int startDegrees = (int) startAngle % 360;
                            int sweep = endDegrees - startDegrees;
                            // The sweep is forced into (-360, 0]. For example, start 90 and end
                            // 270 give 180, which becomes -180.
                            if (sweep > 0) {
                                sweep -= 360;
                            }

                            float half = (float) strokeWidth / 2.0F;
                            paint.drawArc((int) (leftRailPrev[3] - half), (int) (leftRailPrev[4] - half), strokeWidth, strokeWidth, startDegrees, sweep);
                        } else {
                            paint.drawLine((int) leftRailPrev[0], (int) leftRailPrev[1], (int) leftRailCurrent[0], (int) leftRailCurrent[1]);
                        }
                    }

                    leftRailPrev = leftRailCurrent;
                }

                // The right rail is drawn backward from its last entry, with rounding up. Colour
                // comes from the current entry. The first pass pairs the last entry with itself,
                // which gives a sweep of 0.
                float[] rightRailPrev = rightOutline.get(rightOutline.size() - 1);

                for(int i = rightOutline.size() - 1; i >= 0; i--) {
                    float[] rightRailCurrent = rightOutline.get(i);
                    if (rightRailCurrent != null && rightRailPrev != null) {
                        if (isColored) {
                            paint.setFillColor(points[2][(int) rightRailCurrent[2]]);
                        }

                        if (rightRailPrev.length == 5 && rightRailCurrent.length == 5 &&
                                rightRailPrev[3] == rightRailCurrent[3] && rightRailPrev[4] == rightRailCurrent[4]) {
                            double startAngle = 360.0 - Math.atan2((double) (rightRailPrev[1] - rightRailPrev[4]), (double) (rightRailPrev[0] - rightRailPrev[3])) * 180.0 / 3.141592653589793;
                            int endDegrees = (int) (360.0 - Math.atan2((double) (rightRailCurrent[1] - rightRailCurrent[4]), (double) (rightRailCurrent[0] - rightRailCurrent[3])) * 180.0 / 3.141592653589793) % 360;
                            int startDegrees = (int) startAngle % 360;
                            int sweep = endDegrees - startDegrees;
                            if (sweep > 0) {
                                sweep -= 360;
                            }
                            float half = (float) strokeWidth / 2.0F;
                            paint.drawArc((int) Math.ceil(rightRailPrev[3] - half), (int) Math.ceil(rightRailPrev[4] - half), strokeWidth, strokeWidth, startDegrees, sweep);
                        } else {
                            paint.drawLine((int) Math.ceil((float) rightRailPrev[0]), (int) Math.ceil((float) rightRailPrev[1]), (int) Math.ceil((float) rightRailCurrent[0]), (int) Math.ceil((float) rightRailCurrent[1]));
                        }
                    }

                    rightRailPrev = rightRailCurrent;
                }

            }
        }
    }

    /**
     * Strokes the whole polyline from index 0 with round joins in the fill colour. For widths over
     * 3 it also draws the edges at strokeWidth-2, one pixel inside each side. If the points have a
     * colour row, the painter's fill colour is left at the last colour drawn.
     */
    public static void drawSolidPath(CanvasPainter paint, int[][] points, int count, int strokeWidth) {
        Paint pathPaint = new Paint();
        int alpha = paint.getFillColor() >>> 24;
        if (alpha != 255) {
            pathPaint.setAlpha(alpha);
        }

        pathPaint.setColor(paint.getFillColor());
        pathPaint.setStyle(Style.STROKE);
        pathPaint.setStrokeJoin(Join.ROUND);
        pathPaint.setStrokeCap(Cap.ROUND);
        pathPaint.setStrokeWidth((float)(strokeWidth > 1 ? strokeWidth : 0));
        Path path = new Path();
        path.moveTo((float)points[0][0], (float)points[1][0]);

        for(int i = 1; i < count; ++i) {
            path.lineTo((float)points[0][i], (float)points[1][i]);
        }

        paint.canvas.drawPath(path, pathPaint);
        if (strokeWidth > 3) {
            drawOutlinedPath(paint, points, 0, count, strokeWidth - 2);
        }

    }

    /**
     * The stroke colour is set only when size > 0; the same test turns on the painter's outline
     * option, and size is passed along with it.
     */
    public static void drawText(CanvasPainter paint, String text, int stroke, int fill, int size, int orientation, int dx, int origin, float bound) {
        paint.setFillColor(fill);
        if (size > 0) {
            paint.setStrokeColor(stroke);
        }
        paint.drawTextWithOptions(text, orientation, dx, origin, bound, size > 0, size);
    }

    /**
     * The same as drawText, with a bound of 0.
     */
    public static void drawPlainText(CanvasPainter paint, String text, int stroke, int fill, int size, int orientation, int dx, int origin) {
        paint.setFillColor(fill);
        if (size > 0) {
            paint.setStrokeColor(stroke);
        }
        paint.drawTextWithOptions(text, orientation, dx, origin, 0F, size > 0, size);
    }

    /**
     * Fills the polygon made of the first length vertices of the two rows.
     */
    public static void drawPoints(CanvasPainter paint, int[][] points, int length) {
        paint.fillPolygon(points[0], points[1], length);
    }

    /**
     * Passes the point and the two factors straight to the painter's scaleAt.
     */
    public static void drawDot(CanvasPainter paint, int x, int y, float scaleX, float scaleY) {
        paint.scaleAt(x, y, scaleX, scaleY);
    }

    public static void drawThickLine(CanvasPainter paint, int x1, int y1, int x2, int y2, int strokeWidth) {
        drawLine(paint, x1, y1, x2, y2, strokeWidth);
    }

    /**
     * Draws only a dashed or plain line through drawDashedLine; no arrowhead is added here.
     */
    public static void drawArrow(CanvasPainter paint, int x1, int y1, int x2, int y2, int strokeWidth, int dashStyle) {
        drawDashedLine(paint, x1, y1, x2, y2, strokeWidth, dashStyle);
    }

    public static void drawRotatedImage(CanvasPainter paint, BitmapHolder image, int x, int y, int centerX, int centerY, int rotation, int anchor) {
        drawImage(paint, image, x, y, centerX, centerY, rotation, anchor);
    }

    /**
     * x, y and anchor are passed in drawPlainText's orientation, dx and origin positions.
     */
    public static void drawOutlinedText(CanvasPainter paint, String text, int stroke, int fill, int size, int x, int y, int anchor) {
        drawPlainText(paint, text, stroke, fill, size, x, y, anchor);
    }

    /**
     * x, y and anchor go to drawText's orientation, dx and origin, and the int rotation is widened
     * to the float bound.
     */
    public static void drawRotatedText(CanvasPainter paint, String text, int stroke, int fill, int size, int x, int y, int anchor, int rotation) {
        drawText(paint, text, stroke, fill, size, x, y, anchor, rotation);
    }
}
