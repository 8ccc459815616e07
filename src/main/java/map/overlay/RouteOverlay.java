/*
 * Collects a route as runs of connected points that share one color, and draws them as tracks with
 * arrows and distance tick marks. addSegment takes point pairs of x, y and a running distance, and
 * extends the open run while the color matches and the pair starts where the run ends. Otherwise
 * it closes the run into segments as a (color, points) Pair. drawSegments first moves the open run
 * into segments, while drawDistanceMarkers reads only segments, so markers cover the last run only
 * after draw has been called. Markers are placed by interpolating each pair's distance values
 * along its pixel length, on a metric scale, a statute-mile scale, or a foot or yard scale that
 * restarts at each mile.
 */
package map.overlay;

import app.util.Pair;

import java.util.ArrayList;
import java.util.Vector;

import app.GameEngine;

import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;

import app.catalog.UnitStrings;

public class RouteOverlay {
    // segments for this Route
    Vector segments = new Vector();

    // Current points are saved in this Vector as an int[x, y, dist]
    Vector currentPoints = null;
    /**
     * Color of the open run in currentPoints; it has meaning only while currentPoints is non-null.
     */
    int currentKey = 0;

    /** Add a pair of xy point*/
    public void addSegment(int color, int nx1, int ny1, int dist1, int nx2, int ny2, int dist2) {
        // First pair after construction, after clear or after a draw: the open run starts with
        // both points of the pair.
        if (currentPoints == null) {
            currentKey = color;
            currentPoints = new Vector();
            currentPoints.addElement(new int[] { nx1, ny1, dist1 });
            currentPoints.addElement(new int[] { nx2, ny2, dist2 });
        } else if (color != currentKey) {
            // The route segment color have changed, save the current segment
            // and start a new one
            segments.addElement(new Pair(currentKey, currentPoints));
            currentPoints = null;
            currentKey = color;

            currentPoints = new Vector();
            currentPoints.addElement(new int[] { nx1, ny1, dist1 });
            currentPoints.addElement(new int[] { nx2, ny2, dist2 });
        } else {
            // If still add to the same segment if the current end point is the
            // start point of this pair
            int[] lastPoint = (int[]) currentPoints.lastElement();
            // A same-colored pair extends the run only when its start equals the run's last x and
            // y; distance is not compared. E.g. a run ending at (10,0) plus pair (10,0)->(20,0)
            // appends just (20,0), while pair (12,0)->(20,0) closes the run and starts a new
            // two-point run.
            if (lastPoint[0] == nx1 && lastPoint[1] == ny1) {
                currentPoints.addElement(new int[] { nx2, ny2, dist2 });
            } else {
                // This segment does not overlap, save the current segment and
                // start a new one
                segments.addElement(new Pair(currentKey, currentPoints));
                currentPoints = null;
                currentKey = color;

                currentPoints = new Vector();
                currentPoints.addElement(new int[] { nx1, ny1, dist1 });
                currentPoints.addElement(new int[] { nx2, ny2, dist2 });
            }
        }
    }

    /** Remove all segments from the overlay */
    public void clear() {
        // Empties the point vectors of finished runs as well. The open run in currentPoints is
        // dropped too.
        for (int i = 0; i < segments.size(); i++) {
            ((Vector) ((Pair) segments.elementAt(i)).second).removeAllElements();
        }
        segments.removeAllElements();
        currentPoints = null;
    }

    /** draw all route segments */
    public void drawSegments(final CanvasPainter cp, final int thickness, final boolean polishEndpoints, final int pathStyle) {
        // If a path is still open, add it to the list
        if (currentPoints != null) {
            // Because the run is flushed here, later same-colored contiguous pairs start a
            // separate run, and drawDistanceMarkers can now see this last run.
            segments.addElement(new Pair(currentKey, currentPoints));
            currentPoints = null;
        }

        // This branch runs for zero runs as well as for two or more; a single run, or
        // polishEndpoints false, takes the plain drawTrack branch below.
        if (segments.size() != 1 && polishEndpoints) {

            //collect points to draw arrows in different color
            ArrayList arrowPoints = new ArrayList();
            // Last point seen across all runs; it starts at MAX_VALUE so the first real point is
            // always recorded.
            int bp[] = { Integer.MAX_VALUE, Integer.MAX_VALUE };
            // For routes with more then one segment draw segments
            // using polished style
            // need to get points and color from segments
            for (int i = 0; i < segments.size(); i++) {
                int color;
                Vector points;
                Pair pr = (Pair) segments.elementAt(i);
                color = ((Integer) pr.first).intValue();
                points = (Vector) pr.second;

                int size = points.size();
                int nputs[][] = new int[2][size];
                for (int pi = 0; pi < size; pi++) {
                    int[] point = (int[]) points.elementAt(pi);
                    // Repeated consecutive points, such as the shared end of one run and start of
                    // the next, yield one arrow point whose color the later run overwrites. E.g. a
                    // red run ending at (20,0) followed by a blue run starting there gives a
                    // single entry (20,0,blue).
                    if (point[0] != bp[0] || point[1] != bp[1]) {
                        arrowPoints.add(new int[] { point[0], point[1], color });
                        bp[0] = point[0];
                        bp[1] = point[1];
                    } else {
                        int[] old = (int[]) arrowPoints.get(arrowPoints.size() - 1);
                        old[2] = color;
                    }
                    nputs[0][pi] = point[0];
                    nputs[1][pi] = point[1];
                }

                cp.setFillColor(color);
                // draw track
                PathDrawer.drawStyledTrack(cp, nputs, size, thickness, false, pathStyle, false);
            }
            // arrow coordinates and the color of the last segment through each point
            int[] aX = new int[arrowPoints.size()];
            int[] aY = new int[arrowPoints.size()];
            int[] aC = new int[arrowPoints.size()];
            for (int i = 0; i < arrowPoints.size(); i++) {
                int[] a = (int[]) arrowPoints.get(i);
                aX[i] = a[0];
                aY[i] = a[1];
                aC[i] = a[2];
            }
            // draw arrows
            PathDrawer.drawArrows(cp, aX, aY, arrowPoints.size(), thickness);
            // The colored outline over all arrow points is drawn only for lines thicker than 3
            // with path style 0, two pixels narrower than the track.
            if (thickness > 3 && pathStyle == 0) {
                PathDrawer.drawOutlinedPath(cp, new int[][] { aX, aY, aC }, 0, arrowPoints.size(), thickness - 2);
            }
        } else {
            // Each run is drawn as its own track, with polishEndpoints passed through to
            // drawTrack.
            for (int i = 0; i < segments.size(); i++) {
                int color;
                Vector points;
                Pair pr = (Pair) segments.elementAt(i);
                color = ((Integer) pr.first).intValue();
                points = (Vector) pr.second;

                int size = points.size();
                int nputs[][] = new int[2][size];
                for (int pi = 0; pi < size; pi++) {
                    int[] point = (int[]) points.elementAt(pi);
                    nputs[0][pi] = point[0];
                    nputs[1][pi] = point[1];
                }

                cp.setFillColor(color);
                // draw track
                PathDrawer.drawTrack(cp, nputs, size, thickness, polishEndpoints, pathStyle);
            }
        }
    }

    /**
     * Draws ticks perpendicular to each finished run at every distanceMarkStep; every fifth tick
     * is longer, and every tenth is twice as wide and labelled.
     */
    public void drawDistanceMarkers(CanvasPainter cp, int alpha) {

        int distanceMarkStep = GameEngine.getNetworkManager().getDistanceMarkStep();
        int distanceUnit = GameEngine.getNetworkManager().getDistanceUnit();

        // kilometers are drawn as meters with a larger step
        if (distanceUnit == 1) {
            distanceMarkStep *= 1000;
            distanceUnit = 0;
        }

        FontCache savedStyle = cp.getTextStyle();
        cp.setTextStyle(GameEngine.fontPlain);
        // Tick width is a quarter line height, rounded, with a minimum of 1.
        int dotSize = (int) Math.round(GameEngine.lineHeight / 4.0);

        if (dotSize == 0) {
            dotSize = 1;
        }
        // Ticks span from tdotBase to tdotBase plus tdotExtra (fifth marks) or plus half of it
        // (others), in line heights from the path; DTLW equal to 1, the default, selects the
        // longer pair.
        double tdotBase = 0.25;
        double tdotExtra = 1.2;
        if (GameEngine.getIntSetting("DTLW", 1) == 1) {
            tdotBase = 0.5;
            tdotExtra = 1.6;
        }
        if (distanceUnit == 0) {
            for (int h = 0; h < segments.size(); h++) {
                Pair pr = (Pair) segments.elementAt(h);
                int color = ((Integer) pr.first).intValue();
                Vector points = (Vector) pr.second;
                int segmentCount = points.size();
                cp.setFillColor(color & 0xffffff);
                for (int i = 1; i < segmentCount; i++) {
                    int[] prev = (int[]) points.elementAt(i - 1);
                    int[] curr = (int[]) points.elementAt(i);
                    // prev[2] and curr[2] are the running distances at the two ends of the pair;
                    // toNextMark becomes the distance still to go to the next multiple of the
                    // step.
                    int actualDistance = prev[2];
                    int toNextMark = actualDistance % distanceMarkStep;
                    int c;

                    if (toNextMark != 0) {
                        toNextMark = distanceMarkStep - toNextMark;
                        // A pair whose next mark is at or past its end distance gets no ticks.
                        if (actualDistance + toNextMark >= curr[2]) {
                            continue;
                        }
                        c = actualDistance / distanceMarkStep + 1;
                    } else {
                        // A pair starting exactly on a mark puts its first tick on its start
                        // point; the previous pair stops before that distance, so the tick is
                        // drawn once.
                        c = actualDistance / distanceMarkStep;
                    }
                    double distance = Math.sqrt(((double) curr[0] - prev[0]) * (curr[0] - prev[0])
                            + ((double) curr[1] - prev[1]) * (curr[1] - prev[1]));
                    double step = distanceMarkStep;
                    // markDist is pixels per step. Example: step 100, prev 250, curr 520, pixel
                    // length 54 give toNextMark 50, c 3, markDist 20 and prevDist 10. Ticks then
                    // land at 10, 30 and 50 px for 300, 400 and 500, and c 6 (600 ≥ 520) ends the
                    // loop.
                    double markDist = step * distance / (curr[2] - prev[2]);
                    double prevDist = (int) (toNextMark * markDist / step);

                    // A pair starting at distance 0 would put mark 0 on its first point; instead
                    // drawing starts one step further, at mark 1.
                    if (c == 0) {
                        prevDist = markDist;
                        c = 1;
                    }

                    double angle = Math.atan2(curr[1] - prev[1], curr[0] - prev[0]);
                    double adx = (curr[0] - prev[0]) * prevDist / distance + prev[0];
                    double ady = prev[1] + (curr[1] - prev[1]) * prevDist / distance;
                    int lh = GameEngine.lineHeight;
                    // (ddy, ddx) is a perpendicular to the pair scaled to one line height. Ticks
                    // run from tdotBase to dlh of it, and labels sit two line heights on the
                    // opposite side.
                    double ddx = -(curr[0] - prev[0]) * lh / distance;
                    double ddy = (curr[1] - prev[1]) * lh / distance;
                    double du = (curr[0] - prev[0]) / distance * markDist;
                    double dv = (curr[1] - prev[1]) / distance * markDist;
                    int cfx = 0;
                    while (prevDist < distance) {
                        int cx = c * distanceMarkStep;
                        if (cx >= curr[2]) {
                            break;
                        }
                        double dlh = tdotBase + (c % 5 == 0 ? tdotExtra : tdotExtra / 2.0);
                        int tenth = c % 10;
                        int scl = tenth == 0 ? dotSize * 2 : dotSize;
                        double fx = cfx;
                        double mx = adx + du * fx;
                        double my = ady + fx * dv;
                        cp.setFillColor(color);
                        PathDrawer.drawLine(cp, (int) (mx + ddy * tdotBase), (int) (my + ddx * tdotBase),
                                (int) (mx + ddy * dlh), (int) (my + dlh * ddx), scl);

                        if (tenth == 0) {
                            // Values of 1000 and up are divided by 1000, formatted with %f, and
                            // stripped of trailing zeros and then of any trailing point. With a
                            // point as decimal separator, 1500 shows as 1.5 and 2000 as 2.
                            String cc = cx >= 1000
                                    ? String.format("%f", Double.valueOf(cx / 1000.0)).replaceAll("\\.?0*$", "")
                                    : String.valueOf(cx);
                            cp.setTextStyle(cx % 1000 == 0 ? GameEngine.fontSelectedPlain : GameEngine.fontPlain);
                            // Turning the text by pi when the pair heads toward smaller x keeps
                            // labels from reading upside down.
                            double textAngle = ddx > 0.0 ? angle + Math.PI : angle;
                            if (GameEngine.RenderState.isZero()) {
                                cp.setFillColor(0x000000);
                            } else {
                                cp.setFillColor(0x00ffffff);
                            }

                            double tx = mx - ddy * 2.0;
                            double ty = my - ddx * 2.0;
                            // 3: text centered on the anchor
                            cp.drawRotatedText(cc, (int) tx, (int) ty, 3, textAngle, tx, ty);
                        }
                        c++;
                        prevDist += markDist;
                        cfx++;
                    }
                }

            }
        } else if (distanceUnit == 4) {
            // statute miles
            for (int h = 0; h < segments.size(); h++) {
                Pair pr = (Pair) segments.elementAt(h);
                int color = ((Integer) pr.first).intValue();
                Vector points = (Vector) pr.second;
                int segmentCount = points.size();
                cp.setFillColor(color & 0xffffff);
                for (int i = 1; i < segmentCount; i++) {
                    int[] prev = (int[]) points.elementAt(i - 1);
                    int[] curr = (int[]) points.elementAt(i);
                    // Metres are converted to statute miles (1609.344 m each). toNextMark is never
                    // zero here, so a pair starting exactly on a mark places its first tick one
                    // full step later.
                    double prevD = prev[2] / 1609.344;
                    double cd = curr[2] / 1609.344;
                    double step = distanceMarkStep;
                    double toNextMark = step - prevD % step;
                    int c = (int) (prevD / step) + 1;

                    if (prevD + toNextMark >= cd) {
                        continue;
                    }
                    double da = Math.sqrt(((double) curr[0] - prev[0]) * (curr[0] - prev[0])
                            + ((double) curr[1] - prev[1]) * (curr[1] - prev[1]));
                    double markDist = step * da / (cd - prevD);
                    // du is the truncated pixel offset of the first tick, and (cx, cy) is the
                    // pixel advance per tick. The do-while draws at least one tick, which the
                    // check above guarantees, and stops once du reaches the pair's pixel length.
                    double du = (int) (toNextMark * markDist / step);
                    double angle = Math.atan2(curr[1] - prev[1], curr[0] - prev[0]);
                    double dx = prev[0] + (curr[0] - prev[0]) * du / da;
                    int lh = GameEngine.lineHeight;
                    double ih = -(curr[0] - prev[0]) * lh / da;
                    double iv = (curr[1] - prev[1]) * lh / da;
                    double cx = (curr[0] - prev[0]) / da * markDist;
                    double cy = (curr[1] - prev[1]) / da * markDist;
                    double dy = prev[1] + (curr[1] - prev[1]) * du / da;
                    do {
                        double dlh = tdotBase + (c % 5 == 0 ? tdotExtra : tdotExtra / 2.0);
                        int tenth = c % 10;
                        int scl = tenth == 0 ? dotSize * 2 : dotSize;
                        cp.setFillColor(color);
                        PathDrawer.drawLine(cp, (int) (dx + iv * tdotBase), (int) (dy + ih * tdotBase),
                                (int) (dx + iv * dlh), (int) (dy + dlh * ih), scl);

                        if (tenth == 0) {
                            // Labels show distanceMarkStep times the tick count, divided by 1000
                            // from 1000 up, in the same format as the metric branch.
                            int cc = distanceMarkStep * c;
                            String cas = cc >= 1000
                                    ? String.format("%f", Double.valueOf(cc / 1000.0)).replaceAll("\\.?0*$", "")
                                    : String.valueOf(cc);
                            cp.setTextStyle(cc % 1000 == 0 ? GameEngine.fontSelectedPlain : GameEngine.fontPlain);
                            double textAngle = ih > 0.0 ? angle + Math.PI : angle;
                            cp.setFillColor(GameEngine.RenderState.isZero() ? 0x000000 : 0x00ffffff);

                            double ccx = dx - iv * 2.0;
                            double ccy = dy - ih * 2.0;
                            cp.drawRotatedText(cas, (int) ccx, (int) ccy, 3, textAngle, ccx, ccy);
                        }
                        c++;
                        dx += cx;
                        dy += cy;
                        du += markDist;
                    } while (du < da);

                }
            }
        } else {
            // length of one unit in meters and units per mile
            double unitLength = 1.0;
            // Units other than 2 and 3 keep metres and a mile length of MAX_VALUE, so counting
            // never rolls over into miles.
            int mc = Integer.MAX_VALUE;
            if (distanceUnit == 2) {
                unitLength = 0.3048;
                mc = 5280;
            } else if (distanceUnit == 3) {
                unitLength = 0.9144000000000001;
                mc = 1760;
            }
            for (int h = 0; h < segments.size(); h++) {
                Pair pr = (Pair) segments.elementAt(h);
                int color = ((Integer) pr.first).intValue();
                Vector points = (Vector) pr.second;
                int segmentCount = points.size();
                cp.setFillColor(color & 0xffffff);
                for (int i = 1; i < segmentCount; i++) {
                    int[] prev = (int[]) points.elementAt(i - 1);
                    int[] curr = (int[]) points.elementAt(i);
                    double prevD = prev[2] / unitLength;
                    double cd = curr[2] / unitLength;
                    // cm counts whole miles before prev and intoMile is the units past the last
                    // mile. prevDist is the units from prev to the next mark counted from that
                    // mile, so marks restart at each mile boundary.
                    int cm = (int) prevD / mc;
                    double mp = mc;
                    double intoMile = prevD % mp;
                    double step = distanceMarkStep;
                    double prevDist = step - intoMile % step;
                    if (prevD + prevDist >= cd) {
                        continue;
                    }
                    // distance since the last full mile
                    double markDist = intoMile + prevDist;
                    double da = Math.sqrt(((double) curr[0] - prev[0]) * (curr[0] - prev[0])
                            + ((double) curr[1] - prev[1]) * (curr[1] - prev[1]));
                    // du here is pixels per step.
                    double du = step * da / (cd - prevD);

                    double angle = Math.atan2(curr[1] - prev[1], curr[0] - prev[0]);
                    int negDx = -(curr[0] - prev[0]);
                    int lh = GameEngine.lineHeight;
                    double cx = negDx * lh / da;
                    double cy = (curr[1] - prev[1]) * lh / da;
                    double markPixels;
                    do {
                        // On passing a mile, prevDist is pulled back by the overshoot so the tick
                        // lands exactly on the mile, and counting restarts at 0. Example: feet,
                        // step 100, prev 5200, curr 5600, 40 px give prevDist 100, markDist 5300
                        // and du 10. The overshoot of 20 sets prevDist to 80, so ticks fall at 8
                        // px (labelled 1 mi), then 18, 28 and 38 px; 38+10 is not below 40, so the
                        // loop ends.
                        if (markDist >= mp) {
                            ++cm;
                            prevDist -= markDist - mp;
                            markDist = 0.0;
                        }
                        markPixels = (int) (prevDist * du / step);
                        double idx = prev[0] + (curr[0] - prev[0]) * markPixels / da;
                        double idy = prev[1] + (curr[1] - prev[1]) * markPixels / da;
                        // icm is the mark index since the last mile; index 0 is the mile itself
                        // and always gets the wide tick labelled with the mile count.
                        int icm = (int) (markDist / step);

                        double ks = tdotBase + (icm % 5 == 0 ? tdotExtra : tdotExtra / 2.0);
                        int tenth = icm % 10;
                        int scl = tenth == 0 ? dotSize * 2 : dotSize;
                        cp.setFillColor(color);
                        PathDrawer.drawLine(cp, (int) (idx + cy * tdotBase), (int) (idy + cx * tdotBase),
                                (int) (idx + cy * ks), (int) (idy + ks * cx), scl);

                        if (tenth == 0) {
                            String cas;
                            if (icm == 0) {
                                cp.setTextStyle(GameEngine.fontSelectedPlain);
                                cas = String.format("%d mi", Integer.valueOf(cm));
                            } else {
                                // Other tenth marks show the units since the mile, with the symbol
                                // from UnitStrings.
                                cas = String.format("%d " + UnitStrings.getSymbol(distanceUnit),
                                        Integer.valueOf(icm * distanceMarkStep));
                                cp.setTextStyle(GameEngine.fontPlain);
                            }
                            double textAngle = cx > 0.0 ? angle + Math.PI : angle;
                            if (GameEngine.RenderState.isZero()) {
                                cp.setFillColor(0x000000);
                            } else {
                                cp.setFillColor(0x00ffffff);
                            }
                            double tx = idx - cy * 2.0;
                            double ty = idy - cx * 2.0;
                            cp.drawRotatedText(cas, (int) tx, (int) ty, 3, textAngle, tx, ty);
                        }
                        prevDist += step;
                        markDist += step;
                    } while (markPixels + du < da);
                }
            }
        }

        // Restores the text style saved on entry, since labels switch fonts.
        cp.setTextStyle(savedStyle);
    }

    /**
     * Draws only tracks and arrows; distance ticks come from drawProfile.
     */
    public void draw(CanvasPainter cp, int thickness, boolean polishEndpoints, int pathStyle) {
        drawSegments(cp, thickness, polishEndpoints, pathStyle);
    }

    /**
     * Call this after draw, so the open run has already been moved into segments and gets ticks
     * too.
     */
    public void drawProfile(CanvasPainter cp, int alpha) {
        drawDistanceMarkers(cp, alpha);
    }
}
