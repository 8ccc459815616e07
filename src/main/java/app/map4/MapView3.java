/*
 * Keeps a map camera: a world-space center, an integer zoom level clamped to the tile scheme's
 * range, an optional rotation and a screen viewport, and converts between world coordinates,
 * screen pixels and tile positions through the scheme's per-level scale and resolution. Zoom
 * changes are animated: zoomIn, zoomOut or setZoom(0) set a fractional zoom with a speed, target
 * and direction, and stepAnimation, called once per frame, moves zoom toward the target. When the
 * target is reached it commits the level through setZoomLevel and applies any pending center.
 * After any change of center or level, updateScale recomputes the scale bar shown with the map.
 */
package app.map4;

import app.GameEngine;
import app.GeoPoint;
import app.catalog.SentenceBundle;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.MathUtils;

public class MapView3 {
    /**
     * Distance the scale bar stands for, a 1, 2 or 5 step of a power of ten; set only by
     * updateScale.
     */
    int tickValue;
    /**
     * Pixel length of the scale bar, 40 plus the stretch computed in updateScale.
     */
    int tickLength;
    /**
     * Fractional zoom used during animation; 1 means the committed zoomLevel is shown unscaled.
     */
    float zoom = 1;
    float zoomSpeed = 0;
    float zoomTarget = 0;
    /**
     * Levels to add when the running animation finishes; 0 means no animation is pending.
     */
    int zoomDirection = 0;
    /**
     * Center to apply when the animation finishes; 0 in either coordinate counts as no pending
     * center.
     */
    int pendingX = 0;
    int pendingY = 0;
    double scale = 1;
    private int tileSize = 256;
    double rotation = 0;
    TileScheme model;
    IntRect viewport;

    int centerX;
    int centerY;
    int zoomLevel;

    public MapView3(TileScheme model, IntRect viewport, int x, int y, int zoom) {
        this.model = model;
        this.viewport = viewport;
        this.centerX = x;
        this.centerY = y;
        this.zoomLevel = zoom;
        updateScale();
    }

    /**
     * Sets the pending center to the point mirrored through the current center, e.g. center 100
     * and x 140 give 60, so the view moves away from the flicked point as it zooms out.
     */
    public void flickTo(int x, int y) {
        zoomOut();
        pendingX = centerX * 2 - x;
        pendingY = centerY * 2 - y;
    }

    /**
     * Clamps the level into the scheme's minZoom..maxZoom before applying it; asking for the
     * current level does nothing, and the clamping only runs after that check.
     */
    public void setZoomLevel(int level) {
        if (zoomLevel == level) return;
        int zoom = level;
        if (zoom > model.maxZoom) {
            zoom = model.maxZoom;
        }
        if (zoom < model.minZoom) {
            zoom = model.minZoom;
        }
        GameEngine.setSoundLevel(0);
        applyZoomLevel(zoom);
        GameEngine.getNetworkManager().onShow();
    }

    public void setZoom(float factor) {
        // A factor of 0 snaps the animated zoom to a power of two: d from halvingSteps is bumped
        // by one when the remainder above 2^d exceeds half of 2^d, the target becomes 2^d, and the
        // speed is one eighth of the target, negated when zoom must shrink.
        if (factor == 0) {
            // adjust zoom level to nearest level
            float z = zoom;
            if (zoom > 1) {
                zoomDirection = MathUtils.halvingSteps(MathUtils.roundToInt(z));
                if ((z - (1 << zoomDirection)) > ((1 << zoomDirection) * 0.5F)) {
                    zoomDirection++;
                }
                zoomTarget = 1 << zoomDirection;
                zoomSpeed = zoomTarget / 8;
                if (zoom > zoomTarget) {
                    zoomSpeed = -zoomSpeed;
                }
            } else {
                // At or below 1, the same rounding runs on the reciprocal, and the direction is
                // negated so the target is 1/2^d.
                z = 1f / z;
                zoomDirection = MathUtils.halvingSteps(MathUtils.roundToInt(z));
                if ((z - (1 << zoomDirection)) > ((1 << zoomDirection) * 0.5F)) {
                    zoomDirection++;
                }
                zoomDirection = -zoomDirection;
                zoomTarget = 1f / (1 << -zoomDirection);
                zoomSpeed = zoomTarget / 8;
                if (zoom > zoomTarget) {
                    zoomSpeed = -zoomSpeed;
                }
            }
        } else {
            // A non-zero factor is accepted only if the equivalent level stays in range, e.g.
            // zoomLevel 5 with factor 1.5 gives 5.5.
            float level = zoomLevel + factor - 1;
            if ((level <= model.maxZoom) && (level >= model.minZoom)) {
                zoom = factor;
            }
        }
        GameEngine.requestRepaint();
    }

    public void fitPoints(GeoPoint[] points, boolean centerMode) {
        fitPointsWithin(points, centerMode, model.maxZoom - 2);
    }

    /**
     * Centers on and zooms to the bounding box of the non-null points, after applyScheme has run
     * on each one. A maxLevel of -1 means the scheme's maximum, and null or empty input does
     * nothing.
     */
    public void fitPointsWithin(GeoPoint[] points, boolean centerMode, int maxLevel) {
        if ((points == null) || (points.length == 0)) {
            return;
        }

        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (int i = 0; i < points.length; i++) {
            if (points[i] == null) continue;
            GeoPoint pt = points[i];
            model.applyScheme(pt);
            if (pt.x < left) left = pt.x;
            if (pt.y < top) top = pt.y;
            if (pt.x > right) right = pt.x;
            if (pt.y > bottom) bottom = pt.y;
        }

        if (centerMode) {
            setCenter((left + right) / 2, (top + bottom) / 2);
        }

        GeoPoint[] targets;
        // All points coincide: there is nothing to zoom to when centering, otherwise only
        // points[0] is fitted.
        if ((left == right) && (top == bottom)) {
            if (centerMode) {
                return;
            }
            targets = new GeoPoint[1];
            targets[0] = points[0];
        } else {
            targets = new GeoPoint[2];
            targets[0] = new GeoPoint(left, top, (byte) 1);
            targets[1] = new GeoPoint(right, bottom, (byte) 1);
        }

        int targetZoom = maxLevel == -1 ? model.maxZoom : maxLevel;
        IntRect currentView = getViewBounds();
        int halfW = currentView.width / 2;
        int halfH = currentView.height / 2;

        // find the deepest zoom level at which every target still fits into the view
        for (int j = 0; j < targets.length; j++) {
            if (targets[j] == null) continue;
            int centerZoom = zoomLevel;
            int dx = Math.abs(targets[j].x - centerX);
            int dy = Math.abs(targets[j].y - centerY);
            if ((dx > halfW) || (dy > halfH)) {
                for (int z = zoomLevel; z >= 0; z--) {
                    dx >>= 1;
                    dy >>= 1;
                    if ((dx <= halfW) && (dy <= halfH)) {
                        centerZoom = z - 1;
                        break;
                    }
                }
            } else {
                for (int z = zoomLevel; z <= targetZoom; z++) {
                    dx <<= 1;
                    dy <<= 1;
                    if ((dx > halfW) || (dy > halfH)) {
                        break;
                    }
                    centerZoom = z + 1;
                }
            }
            if (targetZoom > centerZoom) {
                targetZoom = centerZoom;
            }
        }

        // Only when the level stays the same is the network manager told the center directly; a
        // level change goes through setZoomLevel instead.
        if (zoomLevel == targetZoom) {
            if (centerMode) {
                GameEngine.getNetworkManager().setCenter(centerX, centerY);
            }
        } else {
            setZoomLevel(targetZoom);
        }
    }

    /**
     * Measures the ground distance of one pixel at the center's latitude, then finds the order of
     * magnitude the distance of 40 pixels falls under.
     */
    public void updateScale() {
        double pixels = getPixelScale() * 100.0;
        GeoPoint p1 = getCenterPoint();
        p1.x = 0;
        GeoPoint p2 = p1.clone();
        p2.x = (int) (p2.x + pixels);
        double meters = (GeoPoint.distanceBetween(p1, p2) * 1000) / 100;
        double orderBase = meters * 40.0D;
        double order = 1;
        double ratio;
        while (true) {
            ratio = orderBase / order;
            if (ratio > 1) {
                order *= 10;
            } else {
                break;
            }
        }
        // round the scale bar to a 1, 2 or 5 step of the current order of magnitude
        int length;
        if (ratio < 0.11) {
            tickValue = (int) order / 10;
            length = (int) (((0.1D - ratio) * order) / meters);
        } else if (ratio > 0.51) {
            tickValue = (int) order;
            length = (int) (((1 - ratio) * order) / meters);
        } else {
            if ((ratio > 0.11) && (ratio < 0.21)) {
                tickValue = 2 * ((int) order / 10);
                length = (int) (((0.2D - ratio) * order) / meters);
            } else {
                tickValue = 5 * ((int) order / 10);
                length = (int) (((0.5D - ratio) * order) / meters);
            }
        }
        tickLength = (40 + length);
    }

    /**
     * Projects through toPixel, then rotates about the viewport center by the negative rotation;
     * fromPixel undoes both steps in reverse.
     */
    public IntPoint toScreenPoint(GeoPoint geo) {
        geo.convertTo(model.type);
        IntPoint result = toPixel(geo.x, geo.y);
        if (rotation != 0) {
            int cx = viewport.getCenterX();
            int cy = viewport.getCenterY();
            FileUtil.rotatePointRadians(result, new IntPoint(cx, cy), -rotation);
        }
        return result;
    }

    public GeoPoint getCenterPoint() {
        return new GeoPoint(centerX, centerY, model.type);
    }

    public int getZoomFactor() {
        return 1 << zoomLevel;
    }

    public int getScaledTileSize() {
        return (int) Math.round(tileSize * scale);
    }

    public double getResolution() {
        return getResolutionAt(zoomLevel);
    }

    public double getResolutionAt(int level) {
        return model.resolutionAt(level, scale);
    }

    /**
     * Computes, for the view centered on (x, y) at the given level, which tile row and column lies
     * at the view's corner and the screen offset where that tile starts. Coordinates are first
     * converted when modelType differs from the scheme's.
     */
    public void locatePoint(byte modelType, int x, int y, int level, IntRect bounds, IntPoint output, IntPoint tile) {
        int tileSize = getScaledTileSize();
        if (modelType != model.type) {
            GeoPoint gp = new GeoPoint(x, y, model.type);
            gp.convertTo(modelType);
            x = gp.x;
            y = gp.y;
        }

        // World offsets become pixels counted from the scheme's minimum, shifted by half the view
        // so they refer to its corner; y grows upward, so origins are placed from the bottom of
        // bounds.
        int pixelX = (int) ((x - model.minX) / getScaleAt(level) - (bounds.width / 2));
        double resolution = getResolutionAt(level);
        int pixelY = (int) ((y - model.minY) / resolution - (bounds.height / 2));
        int row = pixelY / tileSize;
        int col = pixelX / tileSize;
        // For example, with a tile size of 256 and pixelX 600, the column is 2 and its tile starts
        // 88 pixels left of bounds.x.
        int originX = bounds.x - pixelX % tileSize;
        int originY = bounds.y + bounds.height - (tileSize - pixelY % tileSize);
        output.x = originX;
        output.y = originY;
        tile.x = col;
        tile.y = row;
    }

    public void locateCurrent(byte modelType, IntRect bounds, IntPoint output, IntPoint tile) {
        locatePoint(modelType, centerX, centerY, getZoomLevel(), bounds, output, tile);
    }

    public double getPixelScale() {
        return getScaleAt(zoomLevel);
    }

    public double getScaleAt(int level) {
        return model.scaleAt(level, scale);
    }

    /**
     * World rectangle covered by the viewport at the current level: half the viewport in pixels
     * times the per-pixel scale on each side of the center. Rotation is ignored.
     */
    public IntRect getViewBounds() {
        double scaleX = getScaleAt(zoomLevel);
        double scaleY = getResolutionAt(zoomLevel);
        return new IntRect(
                (int) (centerX - scaleX * (viewport.getCenterX() - viewport.x)),
                (int) (centerY - scaleY * (viewport.getCenterY() - viewport.y)),
                2.0D * scaleX * (viewport.getCenterX() - viewport.x),
                2.0D * scaleY * (viewport.getCenterY() - viewport.y));
    }

    public int getMaxZoom() {
        return model.maxZoom;
    }

    public long getPointKey(GeoPoint geo, int level) {
        return model.packTileKey(geo, level, scale);
    }

    public int getZoomForScale(double targetScale) {
        return model.findZoomLevel(targetScale, scale);
    }

    /**
     * Screen y runs down while world y runs up, hence the subtraction.
     */
    public IntPoint toPixel(int xWorld, int yWorld) {
        int px = viewport.getCenterX() + (int) ((xWorld - centerX) / getScaleAt(zoomLevel));
        int py = viewport.getCenterY() - (int) ((yWorld - centerY) / getResolutionAt(zoomLevel));
        return new IntPoint(px, py);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getZoom() {
        return getZoomLevel();
    }

    public void scrollBy(int dx, int dy) {
        setCenter(centerX + dx, centerY + dy);
    }

    /**
     * Clamps to the scheme's extent and returns false, without recomputing the scale bar, when the
     * clamped center is unchanged.
     */
    public boolean setCenter(int newX, int newY) {
        int targetX = newX;
        int targetY = newY;
        if (targetX < model.minX) targetX = model.minX;
        if (targetX > model.maxX) targetX = model.maxX;
        if (targetY < model.minY) targetY = model.minY;
        if (targetY > model.maxY) targetY = model.maxY;
        if ((targetX == centerX) && (targetY == centerY)) {
            return false;
        }
        centerX = targetX;
        centerY = targetY;
        updateScale();
        return true;
    }

    public void stepAnimation() {
        if (zoomSpeed != 0) {
            GameEngine.requestRepaint();
            if (zoomSpeed > 0) {
                // Growth stops within 1e-3 of the target and shrinking within 1e-5. Either way
                // zoom resets to 1 and the level moves by zoomDirection before any pending center
                // is applied.
                if (zoom > zoomTarget - 1e-3F) {
                    zoom = 1;
                    zoomSpeed = 0;
                    zoomTarget = 0;
                    setZoomLevel(zoomLevel + zoomDirection);
                    zoomDirection = 0;
                    if (pendingX == 0) return;
                    if (pendingY == 0) return;
                    setCenter(pendingX, pendingY);
                    pendingY = 0;
                    pendingX = 0;
                    GameEngine.getNetworkManager().setCenter(centerX, centerY);
                    return;
                }
                zoom += zoomSpeed;
            } else {
                if (zoom < zoomTarget + 1e-5F) {
                    zoom = 1;
                    zoomSpeed = 0;
                    zoomTarget = 0;
                    setZoomLevel(zoomLevel + zoomDirection);
                    zoomDirection = 0;
                    if (pendingX == 0) return;
                    if (pendingY == 0) return;
                    setCenter(pendingX, pendingY);
                    pendingY = 0;
                    pendingX = 0;
                    GameEngine.getNetworkManager().setCenter(centerX, centerY);
                    return;
                }
                zoom += zoomSpeed;
            }
        }
    }

    public GeoPoint fromPixel(int px, int py) {
        int screenX = px;
        int screenY = py;
        if (rotation != 0) {
            IntPoint rotated = new IntPoint(screenX, screenY);
            FileUtil.rotatePointRadians(rotated, new IntPoint(viewport.getCenterX(), viewport.getCenterY()), rotation);
            screenX = rotated.x;
            screenY = rotated.y;
        }
        int worldX = (int) (centerX + (screenX - viewport.getCenterX()) * getScaleAt(zoomLevel));
        int worldY = centerY - (int) ((screenY - viewport.getCenterY()) * getResolution());
        return new GeoPoint(worldX, worldY, model.type);
    }

    /**
     * Sets the level without clamping or the equality check, shows a timed message and refreshes
     * the scale bar.
     */
    public void applyZoomLevel(int level) {
        zoomLevel = level;
        GameEngine.showTimedMessage(SentenceBundle.formatById(4, level), 1, false);
        updateScale();
    }

    public void setRotation(double angle) {
        rotation = angle;
    }

    public void zoomIn() {
        if (zoomLevel == model.maxZoom) {
            GameEngine.showMessage(GameEngine.getLocalizedString(719));
            return;
        }
        // An unfinished animation is committed at once, pending center included, so a new zoom
        // starts from its finished level.
        if (zoomDirection != 0) {
            if ((pendingX != 0) && (pendingY != 0)) {
                setCenter(pendingX, pendingY);
                pendingY = 0;
                pendingX = 0;
            }
            setZoomLevel(zoomLevel + zoomDirection);
        }
        float endScale = 1;
        zoom = endScale;
        // Grows from 1 to 2 in steps of 0.1, about 10 frames; zoomOut shrinks to 0.5 in steps of
        // 0.05.
        zoomSpeed = 0.1F;
        zoomDirection = 1;
        zoomTarget = endScale * 2;
    }

    public void zoomInAt(int x, int y) {
        zoomIn();
        // Pending center is the midpoint of the tap and the center, e.g. 1000 and 1400 give 1200.
        pendingX = (x + centerX) / 2;
        pendingY = (y + centerY) / 2;
    }

    public void zoomOut() {
        if (zoomLevel == model.minZoom) {
            return;
        }
        if (zoomDirection != 0) {
            if ((pendingX != 0) && (pendingY != 0)) {
                setCenter(pendingX, pendingY);
                pendingY = 0;
                pendingX = 0;
            }
            setZoomLevel(zoomLevel + zoomDirection);
        }
        float endScale = 1;
        zoom = endScale;
        zoomSpeed = -0.05F;
        zoomDirection = -1;
        zoomTarget = (endScale / 2);
    }
}
