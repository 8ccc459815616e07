/*
 * Draws a track's points against distance along it as up to five series (elevation, heading,
 * speed, temperature and a distanceTotal curve), with time ticks, a distance grid, value scales
 * and up to three cursors, and turns pointer, wheel and scale input into panning, zooming and
 * start or end marker edits. Queries and toggles read the root scene: a MapEditor's last entry
 * when it is a RouteLayer, otherwise the palette's WaypointSlot in route mode. drawBackground
 * selects the track and its ZoomState, paintChart draws, and computeScales rebuilds cached screen
 * coordinates only when inputs or zoom changed. The interactive flag, set on each paint, gates
 * every input handler.
 */
package app.layers;

import app.GameEngine;
import app.GeoPoint;
import app.chart.Annotation;
import app.chart.GridAnnotation;
import app.chart.RouteLayer;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.editor.MapEditor;
import app.map4.Track;
import app.poi.SceneHost;
import app.poi.SceneItem;
import app.route.submit.WaypointSlot;
import app.ui2.PanelView;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.TrackPoint;
import app.util.Waypoint;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ChartView extends PanelView {
    /**
     * Statistics between the anchor and follow cursors, filled by computeScales from Track.stats,
     * lengthBetween and sumDistance over the lower-to-higher index range. The B fields below hold
     * the same for the anchor and the selected point. Both sets keep their previous values when a
     * rebuild has no valid pair of indices.
     */
    int[] markerIndices;
    double markerValueA;
    int markerPosA;
    int[] markerIndicesB;
    double markerValueB;
    int markerPosB;

    public ChartView() {
        this.fullScreen = true;
        this.draggable = false;
        this.compact = true;
        this.leftDockShown = true;
        this.highlighted = true;
    }

    /**
     * Reports whether the current RouteLayer's track has pressure data. It is false whenever the
     * root is not a MapEditor or its last entry is not a RouteLayer.
     */
    public boolean isSmoothing() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.track.hasPressure();
                }
            }
        }
        return false;
    }

    /**
     * True when any point of the current track has a nonzero radius; an empty track yields false.
     * Unlike most queries here, it also falls back to the palette's route-mode WaypointSlot when
     * the root is not a MapEditor, and scans that slot's track the same way.
     */
    public boolean hasAnyMarkers() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    Track track = profile.track;
                    for (int i = 0; i < track.count(); i++) {
                        if (track.getChild(i).radius != 0) return true;
                    }
                }
            }
        } else {
            WaypointSlot e = GameEngine.getNetworkManager().getPalette().getSource();
            if (e != null && e.isRouteMode()) {
                Track track = e.track;

                for (int i = 0; i < track.count(); i++)
                    if (track.getChild(i).radius != 0) return true;

            }
        }
        return false;
    }

    /**
     * True only when the current RouteLayer's track reports temperature data.
     */
    public boolean isVisibleWindow() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.track.hasTemperature();
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroyed() {
        super.onDestroyed();
    }

    /**
     * True only when the current RouteLayer's track reports time data.
     */
    public boolean hasFlagsSet() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.track.hasTime();
                }
            }
        }
        return false;
    }

    /**
     * Clears all five series switches that drawBackground passes to paintChart, then calls
     * updatePanelState. With every switch false, that call takes its re-attach branch, which
     * returns early unless the panel has a parent view.
     */
    public void resetFlags() {
        this.labelsHidden = false;
        this.cursorLocked = false;
        this.dragActive = false;
        this.frozen = false;
        this.yLocked = false;
        updatePanelState();
    }

    /**
     * Reads only the first grid annotation's visibility. setVisibleAll gives all of them one
     * value, so after that call the first one matches the rest. Returns false when there are no
     * annotations or the root is not a MapEditor.
     */
    public boolean isFirstVisible() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Iterator<GridAnnotation> it = ((MapEditor) scene).getGridAnnotations().iterator();
            if (it.hasNext()) {
                return ((Annotation) it.next()).isVisible();
            }
        }
        return false;
    }

    /**
     * Returns the showHighlight field of whichever source is current: the RouteLayer under a
     * MapEditor, otherwise the route-mode WaypointSlot. toggleVisible flips the same field on the
     * same source.
     */
    public boolean isCurveVisible() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.showHighlight;
                }
            }
        } else {
            WaypointSlot cluster = GameEngine.getNetworkManager().getPalette().getSource();
            if (cluster != null && cluster.isRouteMode()) {
                return cluster.showHighlight;
            }
        }
        return false;
    }

    /**
     * Reports the RouteLayer's speed-labels setting, which toggleLock flips.
     */
    public boolean isLocked() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.isSpeedLabelsOn();
                }
            }
        }
        return false;
    }

    /**
     * Reports the RouteLayer's showDetails field, which toggleFilled flips.
     */
    public boolean isFilled() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.showDetails;
                }
            }
        }
        return false;
    }

    /**
     * Runs on every paint. The five view flags are passed by position, so labelsHidden, frozen,
     * yLocked, cursorLocked and dragActive arrive in paintChart as showElevation, showHeading,
     * showTemp, showSpeed and showDist. interactive records whether a chart was painted on this
     * pass. When it is false, every input override below defers to PanelView.
     */
    @Override
    public void drawBackground(CanvasPainter g) {
        super.drawBackground(g);
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        boolean active;
        if (scene instanceof MapEditor) {
            MapEditor editor = (MapEditor) scene;
            RouteLayer profile = editor.currentGroup();
            if (profile != null) {
                // Switching to a different track restores that track's own ZoomState from
                // zoomByData, and creates a default one (scale 1, offset 0.5) the first time the
                // track is seen, so each track keeps its own zoom and pan. The plot area is then
                // rebuilt from that zoom. resetTrackState invalidates the computeScales cache, so
                // the next layout is rebuilt even if the new track's inputs happen to equal the
                // old ones.
                if (this.currentData != profile.track) {
                    this.currentData = profile.track;
                    ZoomState state = this.zoomByData.get(profile.track);
                    if (state == null) {
                        state = new ZoomState();
                        this.zoomByData.put(this.currentData, state);
                    }
                    this.zoom = state;
                    updateViewport();
                    editor.refreshToolbar();
                    resetTrackState();
                }
                // The RouteLayer's start and end marker indices become the anchor and follow
                // cursors. hasTrackData decides whether the anchor is fixed. selected decides
                // whether the centre cursor comes from the scene selection rather than the GPS
                // position.
                paintChart(g, profile.track, profile.rangeStart, profile.rangeEnd, this.labelsHidden, this.frozen, this.yLocked, this.cursorLocked, this.dragActive, profile.startMarkerIndex, profile.endMarkerIndex, profile.hasTrackData(), profile.selected);
                active = true;
            } else {
                active = false;
            }
        } else {
            active = false;
        }
        this.interactive = active;
    }

    /**
     * Reports the RouteLayer's time-labels setting, which toggleMode flips.
     */
    public boolean isReversed() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.isTimeLabelsOn();
                }
            }
        }
        return false;
    }

    /**
     * Series switches. labelsHidden selects elevation, frozen heading, yLocked temperature,
     * cursorLocked speed and dragActive the distanceTotal curve. When any of them is true and the
     * panel has no parent view, updatePanelState hides the panel.
     */
    public boolean labelsHidden = false;
    public boolean cursorLocked = false;
    public boolean dragActive = false;
    public boolean yLocked = false;
    public boolean frozen = false;
    /**
     * Set by updateViewport so that the next computeScales pass rebuilds even when its cached
     * inputs and zoom values compare equal.
     */
    boolean needsLayout = false;
    boolean interactive = false;
    /**
     * Cursor positions from the last layout: x is relative to plotArea.x and y is in screen
     * pixels. Integer.MIN_VALUE for x means the cursor's index was not reached among the visible
     * points. The press and tap handlers test against a cursor only when its x is above that
     * value.
     */
    int leftCursorX = Integer.MIN_VALUE;
    int leftCursorY = Integer.MIN_VALUE;
    int rightCursorX = Integer.MIN_VALUE;
    int rightCursorY = Integer.MIN_VALUE;
    /**
     * Ratio computed by computeScales from the vertical and horizontal scales; the zoom-in
     * handlers stop scale from growing once this would pass 1. It starts at 1, so a zoom-in before
     * any layout multiplies scale by 1/1 and changes nothing.
     */
    double zoomStep = 1;
    /**
     * Screen rectangle of the whole zoomed chart. Its y and height come from bounds, its width is
     * bounds.width times zoom.scale, and its x is shifted left by panning, so when zoomed part of
     * it lies outside bounds.
     */
    IntRect plotArea = new IntRect();

    /**
     * Invalidates the cache that computeScales compares against. A lastStart of -1 can never equal
     * the start index 0 that paintChart passes, so the next pass recomputes everything. The zoom
     * copies go back to the defaults of a new ZoomState.
     */
    void resetTrackState() {
        this.lastScale = 0;
        this.lastCount = 0;
        this.lastStart = -1;
        this.lastEnd = -1;
        this.lastFlagZ = false;
        this.lastFlagA = false;
        this.lastFlagB = false;
        this.cursorIndexA = -1;
        this.cursorIndexB = -1;
        this.lastZoomX = 1;
        this.lastOffsetY = 0.5;
        this.lastFlagI = -1;
    }

    /**
     * Inputs of the last computeScales rebuild; when all of them and the zoom match, that pass
     * returns false and the arrays built before are reused. lastZoomX and lastOffsetY store
     * zoom.scale and zoom.offset. lastFlagZ, A, B, C and D store the elevation, speed,
     * distanceTotal, temperature and heading switches.
     */
    double lastScale = 0;
    int lastCount = 0;
    int lastStart = 0;
    int lastEnd = 0;
    boolean lastFlagZ = false;
    boolean lastFlagA = false;
    boolean lastFlagB = false;
    boolean lastFlagC = false;
    boolean lastFlagD = false;
    int cursorIndexA = -1;
    int cursorIndexB = -1;
    double lastZoomX = 1;
    double lastOffsetY = 0.5;
    int lastFlagI = -1;


    /**
     * Gives every grid annotation of the MapEditor the same visibility; outside a MapEditor it
     * does nothing.
     */
    public void setVisibleAll(boolean isVisible) {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            for (Annotation layer : ((MapEditor) scene).getGridAnnotations()) {
                layer.setVisible(isVisible);
            }
        }
    }

    /**
     * Switches the elevation series, which paintChart receives as showElevation, and then
     * re-evaluates panel visibility.
     */
    public void setLabelsHidden(boolean hidden) {
        this.labelsHidden = hidden;
        updatePanelState();
    }

    /**
     * Switches the heading series, which paintChart receives as showHeading, then calls
     * updatePanelState.
     */
    public void setFrozen(boolean hidden) {
        this.frozen = hidden;
        updatePanelState();
    }

    /**
     * Flips the same showHighlight field that isCurveVisible reads, on the RouteLayer or on the
     * route-mode WaypointSlot.
     */
    public void toggleVisible() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    profile.showHighlight = !profile.showHighlight;
                }
            }
        } else {
            WaypointSlot cluster = GameEngine.getNetworkManager().getPalette().getSource();
            if (cluster != null && cluster.isRouteMode()) {
                cluster.showHighlight = !cluster.showHighlight;
            }
        }
    }

    /**
     * Flips the RouteLayer's speed-labels setting read by isLocked.
     */
    public void toggleLock() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    profile.setSpeedLabels(!profile.isSpeedLabelsOn());
                }
            }
        }
    }


    /**
     * Flips the RouteLayer's showDetails field read by isFilled.
     */
    public void toggleFilled() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    profile.showDetails = !profile.showDetails;
                }
            }
        }
    }

    /**
     * Switches the speed series, which paintChart receives as showSpeed.
     */
    public void setCursorLocked(boolean lockCursor) {
        this.cursorLocked = lockCursor;
        updatePanelState();
    }

    /**
     * Acts only when the root is a MapEditor, which it asks to show its track info.
     */
    public void resetSelection() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            ((MapEditor) scene).showTrackInfo();
        }
    }

    /**
     * Switches the temperature series, which paintChart receives as showTemp.
     */
    public void setYLocked(boolean lockY) {
        this.yLocked = lockY;
        updatePanelState();
    }

    /**
     * Flips the RouteLayer's time-labels setting read by isReversed.
     */
    public void toggleMode() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    profile.setTimeLabels(!profile.isTimeLabelsOn());
                }
            }
        }
    }

    /**
     * Rebuilds plotArea from bounds and the current ZoomState so that the fraction zoom.offset of
     * the plot lies at the horizontal centre of bounds. Example: bounds x 0 and width 400, scale 2
     * and offset 0.75 give width 800 and x = 0 + 200 - 600 = -400, so the right half is on screen.
     * No clamping is done here. needsLayout is set so cached coordinates are rebuilt.
     */
    void updateViewport() {
        this.plotArea.set(this.bounds);
        this.plotArea.width = (int) (this.plotArea.width * this.zoom.scale);
        this.plotArea.x = (int) (this.bounds.x + this.bounds.width / 2 - this.zoom.offset * this.plotArea.width);
        this.needsLayout = true;
    }

    /**
     * Applies drag movement. With no cursor grabbed it pans. isRightOf stored the press position
     * relative to the plot in dragOffset, so setting plotArea.x to x minus dragOffset keeps the
     * grabbed point under the pointer. Example: a press at 300 with plotArea.x -100 stores 400;
     * moving to 350 gives x1 450 and plotArea.x -50. At scale 1 nothing pans.
     */
    @Override
    public boolean isBeyond(int x, int y) {
        if (!this.interactive) return super.isBeyond(x, y);

        int x1 = x - this.plotArea.x;
        if (!this.draggingLeft && !this.draggingRight) {
            if (this.zoom.scale != 1) {
                this.plotArea.x += x1 - this.dragOffset;
                // Clamps so the plot covers bounds. Its left edge may not move right of bounds.x,
                // and its right edge may not move left of the right edge of bounds. The second
                // test is applied last, so it wins when both apply.
                if (this.plotArea.x > this.bounds.x) {
                    this.plotArea.x = this.bounds.x;
                }

                if (this.plotArea.x + this.plotArea.width < this.bounds.x + this.bounds.width) {
                    this.plotArea.x = this.bounds.x + this.bounds.width - this.plotArea.width;
                }

                // Stores the new pan as the fraction of plot width that sits at the centre;
                // updateViewport and layoutViewport read this value back.
                this.zoom.offset = (this.bounds.width / 2.0D - this.plotArea.x) / this.plotArea.width;
            }
        } else {

            // A grabbed cursor follows the pointer. The pointer's fraction of the plot width,
            // times the total distance, gives a distance, which Track.nextIndexAtDistance maps to
            // a point index, searching from 0. That index becomes the new start or end marker.
            // Example: x1 200 on an 800-pixel plot with a total of 12 gives distance 3. An index
            // below 0 leaves the marker unchanged.
            SceneItem scene = GameEngine.getNetworkManager().getRoot();
            if (scene instanceof MapEditor) {
                MapEditor editor = (MapEditor) scene;
                Annotation layer = editor.getLastEntry();
                if (layer instanceof RouteLayer) {
                    RouteLayer profile = (RouteLayer) layer;
                    double distance = editor.getTotalDistance() * x1 / this.plotArea.width;
                    int index = profile.track.nextIndexAtDistance(0, distance);
                    if (index >= 0) {
                        if (this.draggingLeft) {
                            profile.setStartMarker(index);
                        } else if (this.draggingRight) {
                            profile.setEndMarker(index);
                        }
                    }
                    return true;
                }
            } else {
                // For a route-mode WaypointSlot, the distance comes from the slot's own track
                // length and the search starts at the slot's startPos. This branch falls through
                // to the final return true.
                WaypointSlot cluster = GameEngine.getNetworkManager().getPalette().getSource();
                if (cluster != null && cluster.isRouteMode()) {
                    double distance = cluster.track.totalLength() * x1 / this.plotArea.width;
                    int index = cluster.track.nextIndexAtDistance(cluster.startPos, distance);
                    if (index >= 0) {
                        if (this.draggingLeft) {
                            cluster.showStartMarker(index);
                        } else if (this.draggingRight) {
                            cluster.showEndMarker(index);
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Ends any cursor drag, so the next movement pans again. When interactive it claims the event
     * regardless of position.
     */
    @Override
    public boolean isWithin(int x, int y) {
        if (this.interactive) {
            this.draggingLeft = false;
            this.draggingRight = false;
            return true;
        }
        return super.isWithin(x, y);
    }

    /**
     * Resizing rebuilds plotArea from the stored zoom, so the same fraction of the plot stays
     * centred.
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        updateViewport();
    }

    /**
     * Starts a drag. A press within two line heights of the right cursor grabs it; otherwise a
     * press that close to the left cursor grabs that one. The right cursor wins when both are in
     * range. dragOffset records the press position relative to the plot, for panning in isBeyond.
     */
    @Override
    public boolean isRightOf(int x, int y) {
        if (!this.interactive) return super.isRightOf(x, y);

        int x1 = x - this.plotArea.x;
        if (this.rightCursorX > Integer.MIN_VALUE && Math.abs(this.rightCursorX - x1) < GameEngine.lineHeight * 2) {
            this.draggingRight = true;
        } else if (this.leftCursorX > Integer.MIN_VALUE && Math.abs(this.leftCursorX - x1) < GameEngine.lineHeight * 2) {
            this.draggingLeft = true;
        }

        this.dragOffset = x1;
        return true;
    }

    /**
     * Clears the end marker when the point lies within four line heights of the right cursor,
     * otherwise the start marker when it lies that close to the left one. Points outside bounds
     * are refused. Points inside bounds are claimed whenever a RouteLayer or route-mode slot is
     * current, even when neither cursor is near.
     */
    @Override
    public boolean isNear(int x, int y) {
        if (!this.interactive) return super.isNear(x, y);

        if (!this.bounds.containsPoint(x, y)) {
            return false;
        }

        x -= this.plotArea.x;

        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (Math.abs(x - this.rightCursorX) < GameEngine.lineHeight * 4) {
                    profile.clearEndMarker();
                } else if (Math.abs(x - this.leftCursorX) < GameEngine.lineHeight * 4) {
                    profile.clearStartMarker();
                }
                return true;
            }
        } else {
            WaypointSlot cluster = GameEngine.getNetworkManager().getPalette().getSource();
            if (cluster != null && cluster.isRouteMode()) {
                if (Math.abs(x - this.rightCursorX) < GameEngine.lineHeight * 4) {
                    cluster.clearEnd();
                } else if (Math.abs(x - this.leftCursorX) < GameEngine.lineHeight * 4) {
                    cluster.clearStart();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Wheel handler. A negative wheelY zooms in by 1.25, unless that step would carry zoomStep
     * past 1. In that case scale is multiplied by 1/zoomStep, and because zoomStep grows in
     * proportion to scale, the next layout brings it to about 1. A zero or positive wheelY divides
     * scale by 1.25, with a floor of 1. layoutViewport then keeps the point under the pointer
     * fixed.
     */
    @Override
    public boolean isInRange(int x, int y, int wheelY) {
        if (!this.interactive) return super.isInRange(x, y, wheelY);

        if (wheelY < 0) {
            if (this.zoomStep * 1.25D > 1.0D) {
                this.zoom.scale *= 1.0D / this.zoomStep;
            } else {
                this.zoom.scale *= 1.25D;
            }
        } else if ((this.zoom.scale /= 1.25D) < 1.0D) {
            this.zoom.scale = 1;
        }

        layoutViewport(x);
        return true;
    }

    /**
     * Zoom and pan for one track. scale is the plot width over the bounds width. offset is the
     * fraction of plot width shown at the centre of bounds, so 0.5 centres the plot.
     */
    class ZoomState {
        double scale = 1.0;
        double offset = 0.5;
    }

    ZoomState zoom = new ZoomState();
    /**
     * Track whose ZoomState is currently in zoom. drawBackground compares against it by reference
     * to detect a change of track.
     */
    Track currentData = null;
    /**
     * One ZoomState for each track seen, keyed by the Track object itself.
     */
    Hashtable<Track, ZoomState> zoomByData = new Hashtable<>();
    /**
     * Set by isRightOf and cleared by isWithin; it selects which marker isBeyond moves.
     */
    boolean draggingLeft = false;
    int dragOffset = 0;
    /**
     * Scale-gesture value at the last applied zoom step; onScale resets it to 1 when a gesture
     * reports 0.
     */
    double lastGraphScale = 1.0D;

    /**
     * Scale-gesture handler. Changes of less than 0.1 from the last applied value are ignored, so
     * zoom moves in steps, and the ratio to that value is the factor. Example: after 1.0, a value
     * of 1.3 gives factor 1.3 and stores 1.3, and a following 1.35 is ignored. Growth is capped
     * through zoomStep as in isInRange, shrinking stops at 1, and the pivot is x = bounds.width /
     * 2.
     */
    @Override
    public void onScale(float scale) {
        if (scale == 0.0F) {
            this.lastGraphScale = 1.0D;
            return;
        }
        if (Math.abs(scale - this.lastGraphScale) < 0.1D) return;
        double factor = scale / this.lastGraphScale;
        this.lastGraphScale = scale;
        if (factor > 1.0D) {
            if (this.zoomStep * factor > 1.0D) {
                this.zoom.scale *= 1.0D / this.zoomStep;
            } else {
                this.zoom.scale *= factor;
            }
        } else if ((this.zoom.scale *= factor) < 1.0D) {
            this.zoom.scale = 1;
        }

        layoutViewport(this.bounds.width / 2);
        invalidate();
    }

    /**
     * Rezooms around a screen x. ratio is the fraction of the plot under the pivot before
     * resizing, and the new x puts that same fraction back under the pivot. The plot is then
     * clamped to cover bounds and offset is updated. Example: bounds 0..400, plot x 0 and width
     * 400, pivot 100, scale 2: ratio 0.25, width 800, x -100, offset (200 + 100) / 800 = 0.375.
     */
    void layoutViewport(int pivot) {
        double ratio = ((double) pivot - this.plotArea.x) / this.plotArea.width;
        this.plotArea.width = (int) (this.bounds.width * this.zoom.scale);
        this.plotArea.x = (int) (pivot - ratio * this.plotArea.width);
        if (this.plotArea.x > this.bounds.x) {
            this.plotArea.x = this.bounds.x;
        }
        if (this.plotArea.x + this.plotArea.width < this.bounds.x + this.bounds.width) {
            this.plotArea.x = this.bounds.x + this.bounds.width - this.plotArea.width;
        }
        this.zoom.offset = (this.bounds.width / 2.0D - this.plotArea.x) / this.plotArea.width;
    }

    /**
     * Pixels between distance ticks, followed by the ranges of the left, speed and temperature
     * scales. The ranges start inverted so the first real value replaces both ends. They stay
     * inverted when no usable value is found.
     */
    double gridSpacing;
    int yMin = 2147483647;
    int yMax = -2147483648;
    int ampMax = -2147483648;
    int ampMin = 2147483647;
    int wMax = -2147483648;
    int wMin = 2147483647;

    /**
     * Acts only when the root is a MapEditor, which it asks to refresh its state.
     */
    public void clearSelection() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            ((MapEditor) scene).refreshState();
        }
    }

    /**
     * With any series switch on, a panel without a parent view is hidden through the UI manager
     * and the layout is refreshed. With all switches off, a panel that has a parent registers as
     * that parent's listener, drops the layout cache and refreshes the panels. Each branch returns
     * early in the other parent case. Both refresh the MapEditor toolbar when one is the root.
     */
    void updatePanelState() {
        if ((this.labelsHidden || this.frozen || this.yLocked || this.cursorLocked || this.dragActive)) {
            if (getParentView() != null) return;
            GameEngine.uiManager.setPanelVisible(this, false);
            GameEngine.uiManager.refreshLayout();
            SceneItem scene = GameEngine.getNetworkManager().getRoot();
            if (scene instanceof MapEditor) ((MapEditor) scene).refreshToolbar();
        } else {
            if (getParentView() == null) return;
            getParentView().addListener(this);
            resetTrackState();
            GameEngine.uiManager.refreshPanels();
            SceneItem scene = GameEngine.getNetworkManager().getRoot();
            if (scene instanceof MapEditor) ((MapEditor) scene).refreshToolbar();
        }
    }

    /**
     * Converts track points startIdx..endIdx into screen coordinates and caches them in the
     * points, segments and markers fields, along with scale steps, cursor positions and
     * statistics. It returns false without doing any work when every input and the zoom equal the
     * last rebuild and needsLayout is clear, and true after a rebuild. The show flags are local
     * copies, so clearing one here changes only this rebuild.
     */
    boolean computeScales(Track track, int startIdx, int endIdx, boolean showElevation, boolean showHeading, boolean showTemp, boolean showSpeed, boolean showDist, int anchorIdx, int followIdx, int selectedIdx) {
        double scaleTotal = track.totalLength();

        if (scaleTotal == this.lastScale && track.count() == this.lastCount && this.lastStart == startIdx && this.lastEnd == endIdx && this.lastFlagZ == showElevation && this.lastFlagA == showSpeed && this.lastFlagB == showDist && this.lastFlagC == showTemp && this.lastFlagD == showHeading && this.cursorIndexA == anchorIdx && this.cursorIndexB == followIdx && this.lastFlagI == selectedIdx) {
            if (this.lastZoomX == this.zoom.scale && this.lastOffsetY == this.zoom.offset && !this.needsLayout) {
                return false;
            }
        }
        this.needsLayout = false;
        this.lastScale = scaleTotal;
        this.lastCount = track.count();
        this.lastStart = startIdx;
        this.lastEnd = endIdx;
        this.lastFlagZ = showElevation;
        this.lastFlagA = showSpeed;
        this.lastFlagB = showDist;
        this.lastFlagD = showHeading;
        this.lastFlagC = showTemp;
        this.cursorIndexA = anchorIdx;
        this.cursorIndexB = followIdx;
        this.lastFlagI = selectedIdx;
        this.lastZoomX = this.zoom.scale;
        this.lastOffsetY = this.zoom.offset;
        // Cursor x positions are reset on each rebuild and set again only if their index is met
        // among the visible points.
        this.leftCursorX = Integer.MIN_VALUE;
        this.rightCursorX = Integer.MIN_VALUE;
        this.cursorCenterX = Integer.MIN_VALUE;
        // The left scale covers elevation and heading together when both are on. Zero readings are
        // skipped, so a range with only zeros leaves yMin above yMax, and the elevation and
        // distanceTotal series are dropped from this rebuild.
        if (showElevation || showHeading) {
            this.yMin = Integer.MAX_VALUE;
            this.yMax = Integer.MIN_VALUE;
            for (int i = startIdx; i <= endIdx; i++) {
                TrackPoint tp = track.getChild(i);
                if (tp != null) {
                    if (showElevation) {
                        int value = tp.elevation;
                        if (value == 0) continue;
                        if (value > this.yMax) {
                            if (value != 0) {
                                this.yMax = value;
                            }
                        }
                        if (value != 0 && value < this.yMin) this.yMin = value;
                    }
                    if (showHeading) {
                        int az = tp.heading;
                        if (az != 0) {
                            if (az > this.yMax) {
                                if (az != 0) {
                                    this.yMax = az;
                                }
                            }
                            if (az != 0 && az < this.yMin) this.yMin = az;
                        }
                    }
                }
            }
            // A flat series gets a range of 10 around its single value, which avoids a zero
            // divisor below: 250..250 becomes 245..255.
            if (this.yMin == this.yMax) {
                this.yMin -= 5;
                this.yMax += 5;
            }
            if (this.yMin < this.yMax) {

                double scaleY = (double) this.plotArea.height / (this.yMax - this.yMin);
                // Picks the smallest step in the list whose pixel spacing exceeds one line height,
                // ending on 1000 if none does. Example: 400 pixels for 100..300 gives 2 pixels per
                // unit. With a line height of 20, steps 1, 2, 5 and 10 give 2, 4, 10 and 20
                // pixels, so step 20 is chosen at 40 pixels.
                for (int e : new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000}) {
                    this.yStepMultiplier = e;
                    this.yStepPixels = e * scaleY;
                    if (this.yStepPixels > GameEngine.lineHeight) break;
                }
            } else {
                showElevation = false;
                showDist = false;
            }
        }
        // The speed scale runs from the truncated smallest to the ceiling of the largest nonzero
        // speed. It is then raised to reach at least 4 at the top and clipped to 0 at the bottom;
        // all speeds at 3.0 give -2..8, then 0..8. With no nonzero speed the range stays inverted
        // and speed is dropped.
        if (showSpeed) {
            this.ampMax = Integer.MIN_VALUE;
            this.ampMin = Integer.MAX_VALUE;
            for (int i = startIdx; i <= endIdx; i++) {
                TrackPoint tp = track.getChild(i);
                if (tp != null) {
                    if (tp.speed != 0 && tp.speed > this.ampMax)
                        this.ampMax = (int) Math.ceil(tp.speed);
                    if (tp.speed != 0 && tp.speed < this.ampMin) this.ampMin = (int) tp.speed;
                }
            }
            if (this.ampMin == this.ampMax) {
                this.ampMin -= 5;
                this.ampMax += 5;
            }
            if (this.ampMin <= this.ampMax) {
                if (this.ampMax < 4) this.ampMax = 4;
                if (this.ampMin < 0) this.ampMin = 0;


                double scaleA = (double) this.plotArea.height / (this.ampMax - this.ampMin);
                for (int e : new int[]{1, 2, 5, 10, 20, 50, 100, 200, 500, 1000}) {
                    this.yTickValue = e;
                    this.yTickPixels = e * scaleA;
                    if (this.yTickPixels > GameEngine.lineHeight) break;
                }
            } else {
                showSpeed = false;
            }
        }

        // Readings of exactly 100 and of 0 are skipped. A span under 10 is padded by half the
        // shortfall on each side: 18..22 has span 4, so 3 is added to each end, giving 15..25. An
        // odd shortfall leaves a span of 9. The tick list holds only 1, so tempTickValue is 1
        // whatever its pixel spacing.
        if (showTemp) {
            this.wMax = Integer.MIN_VALUE;
            this.wMin = Integer.MAX_VALUE;
            for (int i = startIdx; i <= endIdx; i++) {
                TrackPoint tp = track.getChild(i);
                if (tp != null) {
                    if (tp.temperature != 100) {
                        if (tp.temperature != 0 && tp.temperature > this.wMax)
                            this.wMax = (int) Math.ceil(tp.temperature);
                        if (tp.temperature != 0 && tp.temperature < this.wMin)
                            this.wMin = tp.temperature;
                    }
                }
            }
            if (this.wMin == this.wMax) {
                this.wMax += 5;
                this.wMin -= 5;
            }
            if (this.wMin <= this.wMax) {
                if (this.wMax - this.wMin < 10) {
                    int pad = (10 - (this.wMax - this.wMin)) / 2;
                    this.wMin -= pad;
                    this.wMax += pad;
                }

                double scaleWidth = (double) this.plotArea.height / (this.wMax - this.wMin);
                for (int e : new int[]{1}) {
                    this.tempTickValue = e;
                    this.tempTickPixels = e * scaleWidth;
                    if (this.tempTickPixels > GameEngine.lineHeight) {
                        break;
                    }
                }
            } else {

                showTemp = false;
            }
        }

        // gridSpacing starts as pixels per whole unit of track length. It switches to hundredths
        // or tenths of a unit when those still leave more than a line height between ticks, and
        // scaleFactor records the divisor for the labels. Example with a line height of 20: an
        // 800-pixel plot for a length of 2 gives 400 pixels. Hundredths would be 4 pixels, too
        // small; tenths give 40, so ticks are 40 pixels apart with scaleFactor 10.
        this.gridSpacing = this.plotArea.width / this.lastScale;
        this.scaleFactor = 1;
        if (this.gridSpacing / 100 > GameEngine.lineHeight) {
            this.gridSpacing /= 100;
            this.scaleFactor = 100;
        } else if (this.gridSpacing / 10 > GameEngine.lineHeight) {
            this.gridSpacing /= 10;
            this.scaleFactor = 10;
        }

        // zoomStep is the left scale's units per pixel divided by 1000 times the length units per
        // pixel on the distance axis. It rises in proportion to zoom.scale, and the zoom handlers
        // hold it at about 1. yStepMultiplier over yStepPixels is the inverse of the vertical
        // scale whichever step was chosen.
        this.zoomStep = this.yStepMultiplier / this.yStepPixels / (1000.0D / (this.scaleFactor * this.gridSpacing));
        Vector<Integer> plotPointsX = new Vector<>();
        Vector<Integer> elevationYs = new Vector<>();
        Vector<Integer> speedYs = new Vector<>();
        Vector<Integer> headingYs = new Vector<>();
        Vector<Integer> distanceYs = new Vector<>();
        Vector<Integer> temperatureYs = new Vector<>();
        Vector<int[]> gridLines = new Vector<>();
        // Packed time ticks: low 32 bits screen x, bits 32-47 label value,
        // bits 48-55 tick kind, bits 56-63 gap marker (1 short gap, 2 long gap).
        Vector<Long> timeMarkers = new Vector<>();
        // Half the outline font height, used to keep labelled time ticks apart.
        int textWidth = GameEngine.fontOutline.getHeight() / 2;
        // Each point's x is its distance from the first point in the range, as a fraction of total
        // length, times plot width. Points left of the view only add to the time total, so tick
        // labels are still correct once the view reaches them.
        double dataStart = track.getChild(startIdx).distance;
        int roundingBase = 0;
        int lastX = 0;
        int smallTimeStep = -1;
        int duration = 0;
        int lastTimeMarkerX = 0;
        int lastPlotX = 0;
        int lastHighTime = 0;
        for (int i = startIdx; i <= endIdx; i++) {
            TrackPoint tp = track.getChild(i);
            if (tp != null) {
                double scaledX = (tp.distance - dataStart) / this.lastScale;
                int x = (int) (scaledX * this.plotArea.width);
                if (this.plotArea.x + x < this.bounds.x) {
                    if (tp.time != 0) {
                        if (smallTimeStep >= 0) {
                            int delta = Math.abs(tp.time - smallTimeStep);
                            if (delta < 60 * 60) {
                                duration += delta;
                            }
                        }
                        smallTimeStep = tp.time;
                    }
                } else if (this.plotArea.x + x > this.bounds.x + this.bounds.width && lastX > this.bounds.x + this.bounds.width) {
                    break;
                } else {
                    // This y is the point's height on the left scale and only places waypoint
                    // labels; each series computes its own y further down.
                    int y = this.plotArea.y;
                    if (this.yMin != this.yMax) {
                        if (showHeading) {
                            int vx = tp.heading;
                            y += (this.yMax - vx) * this.plotArea.height / (this.yMax - this.yMin);
                        } else if (showElevation) {
                            int vx = tp.elevation;
                            y += (this.yMax - vx) * this.plotArea.height / (this.yMax - this.yMin);
                        }
                    }
                    // Waypoints with a navLevel from 21 to 28 become label entries holding
                    // navLevel, screen x and y.
                    if (tp instanceof Waypoint) {
                        Waypoint w = (Waypoint) tp;
                        if (w.navLevel >= 21 && w.navLevel <= 28)
                            gridLines.add(new int[]{w.navLevel, this.plotArea.x + x, y});
                    }
                    // Ticks follow accumulated time in seconds. Gaps under an hour between
                    // consecutive timed points add to duration, and each new ten-minute bucket
                    // (duration / 600) places a tick. A bucket divisible by 6 marks a full hour
                    // and one leaving 3 marks a half hour. Each of these is labelled bucket / 3
                    // unless the last labelled tick is too close. A tick at most 1 pixel past the
                    // previous one is dropped. Example: duration 3600 gives bucket 6 and label
                    // value 2.
                    if (tp.time != 0) {
                        if (smallTimeStep >= 0) {
                            int delta = Math.abs(tp.time - smallTimeStep);
                            if (delta < 60 * 60) {
                                duration += delta;
                                int bucket = duration / 600;
                                if (bucket > roundingBase) {
                                    if (bucket % 6 == 0) {
                                        if (x > lastTimeMarkerX + 1) {
                                            if (x - lastHighTime <= textWidth * 4) {
                                                long pack = this.plotArea.x + x;
                                                pack |= 562949953421312L;
                                                timeMarkers.add(Long.valueOf(pack));
                                            } else {
                                                // The label value bucket / 3 counts half hours.
                                                // OR-ing 131072 before the shift sets kind 2 once
                                                // shifted up by 32; the 65536 in the half-hour
                                                // branch sets kind 1 the same way.
                                                long pack = (bucket / 3);
                                                pack |= 131072L;
                                                pack <<= 32L;
                                                pack |= (this.plotArea.x + x);
                                                timeMarkers.add(Long.valueOf(pack));
                                                lastHighTime = x;
                                            }
                                            lastTimeMarkerX = x;
                                        }
                                    } else if (bucket % 6 == 3) {
                                        if (x > lastTimeMarkerX + 1) {
                                            if (x - lastHighTime <= textWidth * 6) {
                                                long pack = this.plotArea.x + x;
                                                pack |= 281474976710656L;
                                                timeMarkers.add(Long.valueOf(pack));
                                            } else {
                                                long pack = (bucket / 3);
                                                pack |= 65536L;
                                                pack <<= 32L;
                                                pack |= (this.plotArea.x + x);
                                                timeMarkers.add(Long.valueOf(pack));
                                                lastHighTime = x;
                                            }
                                            lastTimeMarkerX = x;
                                        }
                                    } else if (x > lastTimeMarkerX + 1) {
                                        long pack = this.plotArea.x + x;
                                        timeMarkers.add(Long.valueOf(pack));
                                        lastTimeMarkerX = x;
                                    }
                                    roundingBase = bucket;
                                }
                            } else if (delta < 60 * 180) {
                                long pack = this.plotArea.x + x;
                                pack |= 72057594037927936L;
                                timeMarkers.add(Long.valueOf(pack));
                                lastTimeMarkerX = x;
                            } else {
                                long pack = this.plotArea.x + x;
                                pack |= 144115188075855872L;
                                timeMarkers.add(Long.valueOf(pack));
                                lastTimeMarkerX = x;
                            }
                        }
                        smallTimeStep = tp.time;
                    }
                    // The selected, follow and anchor points take their cursor values from heading
                    // when that series is on, otherwise from elevation, placed on the left scale.
                    // They are recorded even when thinning leaves them out of the plot arrays.
                    if (i == selectedIdx) {
                        this.cursorCenterX = x;
                        int value = showHeading ? tp.heading : tp.elevation;
                        this.cursorValue = value;
                        this.cursorCenterY = this.plotArea.y + (this.yMax - value) * this.plotArea.height / (this.yMax - this.yMin);
                    }
                    if (followIdx == i) {
                        int value = showHeading ? tp.heading : tp.elevation;
                        this.rightValue = value;
                        this.rightY = this.plotArea.y + (this.yMax - value) * this.plotArea.height / (this.yMax - this.yMin);
                        this.rightCursorX = x;
                        this.rightCursorY = this.rightY;
                    }
                    if (anchorIdx == i) {
                        int value = showHeading ? tp.heading : tp.elevation;
                        this.leftValue = value;
                        this.leftY = this.plotArea.y + (this.yMax - value) * this.plotArea.height / (this.yMax - this.yMin);
                        this.leftCursorX = x;
                        this.leftCursorY = this.leftY;
                    }
                    // A point is plotted only when it lies more than half a line height right of
                    // the last plotted one, or while lastPlotX is still 0. Every enabled series
                    // adds one y for each plotted x, so each series array has the same length as
                    // pointsA. Each y is clamped into the plot area.
                    if (x - lastPlotX > GameEngine.lineHeight / 2 || lastPlotX == 0) {
                        plotPointsX.add(Integer.valueOf(this.plotArea.x + x));
                        if (showElevation) {
                            y = this.plotArea.y + (this.yMax - tp.elevation) * this.plotArea.height / (this.yMax - this.yMin);
                            if (y < this.plotArea.y) {
                                y = this.plotArea.y;
                            } else if (y > this.plotArea.y + this.plotArea.height) {
                                y = this.plotArea.y + this.plotArea.height;
                            }
                            elevationYs.add(Integer.valueOf(y));
                        }
                        if (showHeading) {
                            y = this.plotArea.y + (this.yMax - tp.heading) * this.plotArea.height / (this.yMax - this.yMin);
                            if (y < this.plotArea.y) {
                                y = this.plotArea.y;
                            } else if (y > this.plotArea.y + this.plotArea.height) {
                                y = this.plotArea.y + this.plotArea.height;
                            }
                            headingYs.add(Integer.valueOf(y));
                        }
                        if (showDist) {
                            // The distanceTotal curve is centred on the middle of the plot at
                            // height/π pixels per unit. A value of π/2 reaches the top edge and
                            // -π/2 the bottom; anything beyond is clamped.
                            y = this.plotArea.y + (int) (this.plotArea.height / 2 - tp.distanceTotal * this.plotArea.height / Math.PI);
                            if (y < this.plotArea.y) {
                                y = this.plotArea.y;
                            } else if (y > this.plotArea.y + this.plotArea.height) {
                                y = this.plotArea.y + this.plotArea.height;
                            }
                            distanceYs.add(Integer.valueOf(y));
                        }
                        if (showSpeed) {
                            y = this.plotArea.y + (int) ((this.ampMax - tp.speed) * this.plotArea.height / (this.ampMax - this.ampMin));
                            if (y < this.plotArea.y) {
                                y = this.plotArea.y;
                            } else if (y > this.plotArea.y + this.plotArea.height) {
                                y = this.plotArea.y + this.plotArea.height;
                            }
                            speedYs.add(Integer.valueOf(y));
                        }
                        if (showTemp) {
                            y = this.plotArea.y + (this.wMax - tp.temperature) * this.plotArea.height / (this.wMax - this.wMin);
                            if (y < this.plotArea.y) {
                                y = this.plotArea.y;
                            } else if (y > this.plotArea.y + this.plotArea.height) {
                                y = this.plotArea.y + this.plotArea.height;
                            }
                            temperatureYs.add(Integer.valueOf(y));
                        }
                        lastX = this.plotArea.x + x;
                        lastPlotX = x;
                    } else {
                        lastX = this.plotArea.x + x;
                    }
                }
            }
        }

        // Each vector is copied into its array field. The array is reused when its length matches,
        // and the field is set to null when the series produced nothing, which paintChart treats
        // as nothing to draw.
        if (plotPointsX.size() == 0) {
            plotPointsX.clear();
            this.pointsA = null;
        } else {
            if (this.pointsA == null || this.pointsA.length != plotPointsX.size())
                this.pointsA = new int[plotPointsX.size()];
            for (int i = 0; i < this.pointsA.length; i++) this.pointsA[i] = plotPointsX.get(i);
            plotPointsX.clear();
        }
        if (elevationYs.size() == 0) {
            elevationYs.clear();
            this.pointsC = null;
        } else {
            if (this.pointsC == null || this.pointsC.length != elevationYs.size())
                this.pointsC = new int[elevationYs.size()];
            for (int i = 0; i < this.pointsC.length; i++) this.pointsC[i] = elevationYs.get(i);
            elevationYs.clear();
        }
        if (headingYs.size() == 0) {
            headingYs.clear();
            this.pointsG = null;
        } else {
            if (this.pointsG == null || this.pointsG.length != headingYs.size())
                this.pointsG = new int[headingYs.size()];
            for (int i = 0; i < this.pointsG.length; i++) this.pointsG[i] = headingYs.get(i);
            headingYs.clear();
        }
        if (temperatureYs.size() == 0) {
            temperatureYs.clear();
            this.pointsF = null;
        } else {
            if (this.pointsF == null || this.pointsF.length != temperatureYs.size())
                this.pointsF = new int[temperatureYs.size()];
            for (int i = 0; i < this.pointsF.length; i++) this.pointsF[i] = temperatureYs.get(i);
            temperatureYs.clear();
        }
        if (speedYs.size() == 0) {
            speedYs.clear();
            this.pointsD = null;
        } else {
            if (this.pointsD == null || this.pointsD.length != speedYs.size())
                this.pointsD = new int[speedYs.size()];
            for (int i = 0; i < this.pointsD.length; i++) this.pointsD[i] = speedYs.get(i);
            speedYs.clear();
        }
        if (distanceYs.size() == 0) {
            distanceYs.clear();
            this.pointsE = null;
        } else {
            if (this.pointsE == null || this.pointsE.length != distanceYs.size())
                this.pointsE = new int[distanceYs.size()];
            for (int i = 0; i < this.pointsE.length; i++) this.pointsE[i] = distanceYs.get(i);
            distanceYs.clear();
        }
        if (gridLines.size() == 0) {
            gridLines.clear();
            this.segments = null;
        } else {
            if (this.segments == null || this.segments.length != gridLines.size())
                this.segments = new int[gridLines.size()][];
            for (int i = 0; i < this.segments.length; i++) this.segments[i] = gridLines.get(i);
            gridLines.clear();
        }
        if (timeMarkers.size() == 0) {
            timeMarkers.clear();
            this.markers = null;
        } else {
            if (this.markers == null || this.markers.length != timeMarkers.size())
                this.markers = new long[timeMarkers.size()];
            for (int i = 0; i < this.markers.length; i++) this.markers[i] = timeMarkers.get(i);
            distanceYs.clear();
        }

        // Statistics for the anchor-to-follow span, computed with the lower index first whichever
        // cursor lies further along.
        if (this.cursorIndexA >= 0 && this.cursorIndexB >= 0) {
            int i = (this.cursorIndexA > this.cursorIndexB) ? this.cursorIndexA : this.cursorIndexB;

            int j = (this.cursorIndexA > this.cursorIndexB) ? this.cursorIndexB : this.cursorIndexA;

            this.markerIndices = track.stats(j, i);
            this.markerValueA = track.lengthBetween(j, i);
            this.markerPosA = track.sumDistance(j, i);
        }


        // The same for the anchor and the selected point, stored in the B fields.
        if (anchorIdx >= 0 && selectedIdx >= 0) {

            int k = anchorIdx;
            int m = selectedIdx;
            if (anchorIdx > selectedIdx) {
                k = selectedIdx;
                m = anchorIdx;
            }

            this.markerIndicesB = track.stats(k, m);
            this.markerValueB = track.lengthBetween(k, m);
            this.markerPosB = track.sumDistance(k, m);
        }

        return true;
    }


    /**
     * Draws one frame for the whole track, indices 0 to count - 1. In idle mode cursors become
     * dots at their values, and the background, guide lines, distance grid, time ticks and scales
     * are skipped. A track with fewer than two points returns right after the background step.
     */
    void paintChart(CanvasPainter g, Track data, int rangeStart, int rangeEnd, boolean showElevation, boolean showHeading, boolean showTemp, boolean showSpeed, boolean showDist, int anchorIndex, int followIndex, boolean fixedAnchor, boolean useSelection) {
        // Background opacity comes from setting MTPA, with 0..10 mapped onto 0..255, so the
        // default 5 gives 127. The colour is white in the alternate theme and black otherwise. It
        // is filled only when not idle and the opacity is nonzero.
        int a = GameEngine.getIntSetting("MTPA", 5) * 255 / 10;
        boolean isIdle = GameEngine.isIdle();
        boolean altTheme = GameEngine.RenderState.isZero();
        int bkgColor = (altTheme ? 0xFFFFFF : 0) | (isIdle ? a / 2 : a) << 24;
        if (!isIdle && a != 0) {
            FileUtil.fillRectAlpha(g, this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, bkgColor);
        }
        int hi = data.getCount() - 1;
        System.currentTimeMillis();
        SceneHost networkManager = GameEngine.getNetworkManager();
        int minTickHeight = GameEngine.fontOutline.getHeight() / 2;
        hi = (hi >= data.getCount()) ? data.getCount() - 1 : hi;
        if (hi <= 0) return;
        int selLonValue;
        // With a fixed anchor, the selected index is the track's anchorIndex. Otherwise
        // Track.findNearestHit searches a square one line height each way around a point, scaled
        // by the network manager's two factors. The point is the scene selection when useSelection
        // is set, else the GPS position converted to the track's point mode when there is a fix.
        // xy[0] is preferred, then xy[1]; -1 means no selected point.
        if (fixedAnchor) selLonValue = data.anchorIndex; else {
            GeoPoint gpsPos;
            if (useSelection) {
                gpsPos = GameEngine.getNetworkManager().getSelection();
            } else if (GameEngine.getStorage().hasGpsFix()) {
                gpsPos = GameEngine.getStorage().getGpsPosition();
                gpsPos.convertTo(data.pointMode);
            } else {
                gpsPos = null;
            }
            int[] xy = new int[3];
            if (gpsPos != null) {
                double xyScale = networkManager.getAngle();
                double altScale = networkManager.getRotation();
                int pickRayHalfSize = GameEngine.lineHeight;
                IntRect pickRay = new IntRect(gpsPos.x - pickRayHalfSize * xyScale, gpsPos.y - pickRayHalfSize * altScale, pickRayHalfSize * 2 * xyScale, pickRayHalfSize * 2 * altScale);
                data.findNearestHit(networkManager.getCount(), pickRay, xy);
                selLonValue = xy[0];
                if (selLonValue == -1) {
                    selLonValue = xy[1];
                    if (selLonValue == -1) selLonValue = -1;
                }
            } else {
                selLonValue = -1;
            }
        }

        // Layout is refreshed before drawing. When nothing changed, computeScales returns at once
        // and the cached arrays are reused.
        computeScales(data, 0, hi, showElevation, showHeading, showTemp, showSpeed, showDist, anchorIndex, followIndex, selLonValue);
        if (this.pointsA != null && this.pointsA.length == 0) return;
        int[][] pointArray = new int[2][];
        int axisColor = altTheme ? 32768 : 65280;
        int elevationColor = altTheme ? 16384 : 8429568;
        int speedColor = altTheme ? 5263360 : 12632064;
        int distanceColor = altTheme ? 7816192 : 10053120;
        int markerColor;
        // Idle mode adds alpha to the series colours. Otherwise dashed guides are drawn at one
        // quarter and three quarters of the height. The middle line is dashed unless the
        // distanceTotal curve is shown; in that case it is drawn solid, as that curve's zero line.
        // A bottom line, a left edge when elevation is on, and a top line follow.
        if (isIdle) {
            elevationColor |= 0x80000000;
            markerColor = 1082163328;
            axisColor |= 0x80000000;
            speedColor |= 0x40000000;
            distanceColor |= 0x40000000;
        } else {
            g.setFillColor(-2139062144);
            g.setDashed(1);
            g.drawLine(this.bounds.x, this.bounds.y + this.bounds.height / 4, this.bounds.x + this.bounds.width, this.bounds.y + this.bounds.height / 4);
            g.drawLine(this.bounds.x, this.bounds.y + this.bounds.height * 3 / 4, this.bounds.x + this.bounds.width, this.bounds.y + this.bounds.height * 3 / 4);
            if (!showDist) {
                g.setFillColor(-1065320320);
                g.drawLine(this.bounds.x, this.bounds.y + this.bounds.height / 2, this.bounds.x + this.bounds.width, this.bounds.y + this.bounds.height / 2);
            }
            g.setDashed(0);
            if (showDist) {
                g.drawLine(this.bounds.x, this.bounds.y + this.bounds.height / 2, this.bounds.x + this.bounds.width, this.bounds.y + this.bounds.height / 2);
            }
            g.drawLine(this.bounds.x, this.bounds.y + this.bounds.height - 1, this.bounds.x + this.bounds.width, this.bounds.y + this.bounds.height - 1);
            if (showElevation)
                g.drawLine(this.bounds.x, this.bounds.y, this.bounds.x, this.bounds.y + this.bounds.height);
            g.setFillColor(8421504);
            g.drawLine(this.plotArea.x, this.bounds.y - 1, this.bounds.x + this.bounds.width, this.bounds.y - 1);
            markerColor = 8421504;
        }
        // Passed to every polyline as its last argument: a quarter of half the font height, but at
        // least 2.
        int colorGradientEndLine = (minTickHeight / 4 < 2) ? 2 : (minTickHeight / 4);
        // All series share the x array pointsA. Elevation uses axisColor when there is no heading
        // series and elevationColor beside one. Temperature uses distanceColor, and the
        // distanceTotal curve uses markerColor.
        if (this.pointsA != null) {
            pointArray[0] = this.pointsA;
            if (this.pointsC != null) {
                pointArray[1] = this.pointsC;
                g.setFillColor((this.pointsG == null) ? axisColor : elevationColor);
                PathDrawer.drawPolyline(g, pointArray, this.pointsA.length, colorGradientEndLine);
            }
            if (this.pointsG != null) {
                pointArray[1] = this.pointsG;
                g.setFillColor(axisColor);
                PathDrawer.drawPolyline(g, pointArray, this.pointsA.length, colorGradientEndLine);
            }
            if (this.pointsF != null) {
                pointArray[1] = this.pointsF;
                g.setFillColor(distanceColor);
                PathDrawer.drawPolyline(g, pointArray, this.pointsA.length, colorGradientEndLine);
            }
            if (this.pointsD != null) {
                pointArray[1] = this.pointsD;
                g.setFillColor(speedColor);
                PathDrawer.drawPolyline(g, pointArray, this.pointsA.length, colorGradientEndLine);
            }
            if (this.pointsE != null) {
                pointArray[1] = this.pointsE;
                g.setFillColor(markerColor);
                PathDrawer.drawPolyline(g, pointArray, this.pointsA.length, colorGradientEndLine);
            }
        }

        // Waypoint labels: navLevel 21 and 22 each get their own string, and 23 through 28 share
        // one. In idle mode the label sits on the series at that point, otherwise on the top edge.
        if (this.segments != null) {
            for (int segmentIndex = 0; segmentIndex < this.segments.length; segmentIndex++) {
                int[] segment = this.segments[segmentIndex];
                String label = GameEngine.getLocalizedString(64);
                if (segment[0] == 21) {
                    label = GameEngine.getLocalizedString(1572);
                } else if (segment[0] == 22) {
                    label = GameEngine.getLocalizedString(1573);
                }
                int labelBg = GameEngine.RenderState.isZero() ? -2134851392 : Integer.MIN_VALUE;
                FileUtil.drawOutlinedText(g, segment[1], isIdle ? segment[2] : this.bounds.y, label, axisColor & 0xFFFFFF, 8421504, labelBg);
            }
        }

        // Small squares along the top mark plotted points, skipping any point within one line
        // height of the last square drawn.
        if (!isIdle) {
            g.setFillColor(altTheme ? 4210752 : 12632256);
            int squareY = this.plotArea.y - GameEngine.lineHeight / 2;
            int width = GameEngine.lineHeight / 2;
            int lastSquareX = 0;
            for (int pointIndex = 0; pointIndex < this.pointsA.length; pointIndex++) {
                int x = this.pointsA[pointIndex] - GameEngine.lineHeight / 4;
                if (x - lastSquareX > GameEngine.lineHeight) {
                    g.fillRect(x, squareY, width, width);
                    lastSquareX = x;
                }
            }
        }

        // Time labels for the anchor and follow cursors are centred on the cursor but kept so that
        // half the text width stays within the plot width, measured from plotArea.x. A fixed
        // anchor shows a fixed string instead of its time. The follow label appears only when the
        // anchor is not fixed, has an index, and the point carries a time.
        if (!isIdle) {
            if (this.leftCursorX > Integer.MIN_VALUE) {
                TrackPoint tp = data.getChild(anchorIndex);
                String valueTxt = null;
                if (!fixedAnchor) {
                    if (tp.time != 0) valueTxt = DateUtil.formatTimestamp(tp.time * 1000L);
                } else valueTxt = GameEngine.getLocalizedString(841);
                if (valueTxt != null) {
                    int labelX = this.leftCursorX;
                    int valueWidth = GameEngine.fontOutline.stringWidth(valueTxt) / 2;
                    if (labelX + valueWidth > this.plotArea.width) {
                        labelX = this.plotArea.width - valueWidth;
                    } else if (labelX - valueWidth < 0) {
                        labelX = valueWidth;
                    }
                    FileUtil.drawOutlinedText(g, this.plotArea.x + labelX, this.plotArea.y, valueTxt, 16777215, 12632256, 16753408);
                }
            }
            if (this.rightCursorX > Integer.MIN_VALUE && anchorIndex >= 0) {
                TrackPoint instantPoint = data.getChild(followIndex);
                if (!fixedAnchor && instantPoint.time != 0) {
                    String valStr = DateUtil.formatTimestamp(instantPoint.time * 1000L);
                    int labelX = this.rightCursorX;
                    int minutes = this.markerPosA % 3600 / 60;
                    int valueWidth2 = GameEngine.fontOutline.stringWidth(valStr) / 2;
                    if (labelX + valueWidth2 > this.plotArea.width) {
                        labelX = this.plotArea.width - valueWidth2;
                    } else if (labelX - valueWidth2 < 0) {
                        labelX = valueWidth2;
                    }
                    FileUtil.drawOutlinedText(g, this.plotArea.x + labelX, this.plotArea.y, valStr, 16777215, 12632256, 36351);
                }
            }
        }

        if (!isIdle) {
            int parStatsColor1 = altTheme ? 2039583 : 15790320;

            g.setTextStyle(GameEngine.fontOutline);
            g.setFillColor(parStatsColor1);

            // Distance ticks start one spacing from the plot's left edge. Every tenth tick is
            // tall, doubled one pixel to the right and labelled gridCounter / scaleFactor; at
            // scaleFactor 10 the tenth tick reads 1.0. Every other fifth tick is tall, and the
            // rest are half height.
            int gridCounter = 1;
            for (double gridX = this.gridSpacing; gridX < this.plotArea.width; gridX += this.gridSpacing) {

                int xScr = this.plotArea.x + (int) gridX, yScr1 = this.plotArea.y + this.plotArea.height, hGrd;
                if (gridCounter % 10 == 0) {
                    String gridVal = String.valueOf((double) gridCounter / this.scaleFactor);
                    g.drawTextAligned(gridVal, xScr, yScr1 - GameEngine.lineHeight, 33);
                    g.drawLine(xScr, yScr1 - GameEngine.lineHeight, xScr, yScr1);
                    xScr++;
                    hGrd = GameEngine.lineHeight;
                } else if (gridCounter % 5 != 0) {
                    hGrd = GameEngine.lineHeight / 2;
                } else {
                    hGrd = GameEngine.lineHeight;
                }
                g.drawLine(xScr, yScr1 - hGrd, xScr, yScr1);
                gridCounter++;
            }

            // Decodes the packed time ticks. Gap markers become small filled squares, in one
            // colour for a short gap and another for a long one. Kind 0 is a short line. Kind 1 is
            // a full line labelled altVal / 2.0, so 1 reads 0.5. Kind 2 is a doubled line labelled
            // with the integer altVal / 2, so 2 reads 1. Unlabelled ticks carry altVal 0 and get
            // no text.
            if (this.markers != null) {
                for (int markerIndex = 0; markerIndex < this.markers.length; markerIndex++) {
                    long mrk = this.markers[markerIndex];
                    int lngScr = (int) (mrk & 0xFFFFFFFFFFFFL);
                    int altVal = (int) (mrk >> 32L & 0xFFFFL);
                    int kind = (int) (mrk >> 48L & 0xFFL);
                    int gap = (int) (mrk >> 56L & 0xFFL);

                    if (gap != 0) {
                        g.setFillColor((gap == 1) ? 16776960 : 16711680);
                        g.fillRect(lngScr - GameEngine.lineHeight / 4, this.plotArea.y, GameEngine.lineHeight / 2, GameEngine.lineHeight / 2);
                    } else if (kind == 0) {
                        g.setFillColor(parStatsColor1);
                        g.drawLine(lngScr, this.plotArea.y, lngScr, this.plotArea.y + GameEngine.lineHeight / 2);
                    } else if (kind == 1) {
                        g.setFillColor(parStatsColor1);
                        g.drawLine(lngScr, this.plotArea.y, lngScr, this.plotArea.y + GameEngine.lineHeight);
                        if (altVal > 0) {
                            String gridVal = String.valueOf(altVal / 2.0D);
                            g.drawTextAligned(gridVal, lngScr, this.plotArea.y + GameEngine.lineHeight, 17);
                        }
                    } else if (kind == 2) {
                        g.setFillColor(parStatsColor1);
                        g.drawLine(lngScr, this.plotArea.y, lngScr, this.plotArea.y + GameEngine.lineHeight);
                        g.drawLine(lngScr + 1, this.plotArea.y, lngScr + 1, this.plotArea.y + GameEngine.lineHeight);
                        if (altVal > 0) {
                            String gridVal = String.valueOf(altVal / 2);
                            g.drawTextAligned(gridVal, lngScr, this.plotArea.y + GameEngine.lineHeight, 17);
                        }
                    }
                }
            }
        }

        // The anchor cursor is a dot at its value in idle mode, otherwise a thick vertical line
        // leaving three line heights clear at the top and bottom. Its value label, shown when
        // elevation is on, sits right of the line and is pulled left to stay inside the plot
        // width.
        if (this.leftCursorX > Integer.MIN_VALUE) {
            g.setFillColor(16753408);
            int xScr = this.plotArea.x + this.leftCursorX;
            int yScr = this.leftCursorY, radius = GameEngine.lineHeight;
            if (isIdle) {
                g.fillArc(xScr - radius / 2, yScr - radius / 2, radius, radius, 0, 360);
            } else {
                g.setStrokeWidth(1, radius / 4 + 1);
                g.drawLine(xScr, this.plotArea.y + 3 * GameEngine.lineHeight, xScr, this.plotArea.y + this.plotArea.height - 3 * GameEngine.lineHeight);
                g.setDashed(0);
            }
            if (showElevation) {
                String mSpeedTranspSclText = String.valueOf(this.leftValue);
                int valueWidth = GameEngine.fontOutline.stringWidth(mSpeedTranspSclText), capX, capY;
                if (isIdle) {
                    capX = this.plotArea.x + this.leftCursorX - valueWidth / 2;
                    capY = this.leftY - 3 * minTickHeight;
                } else {
                    capX = this.plotArea.x + this.leftCursorX + minTickHeight;
                    if (capX + valueWidth > this.plotArea.width)
                        capX = this.plotArea.width - valueWidth;
                    capY = this.leftY - minTickHeight;
                }
                int outlineSz = g.getTextStyle().getHeight() / 10 + 1;
                PathDrawer.drawPlainText(g, mSpeedTranspSclText, GameEngine.RenderState.isZero() ? -2134851392 : Integer.MIN_VALUE, axisColor & 0xFFFFFF, outlineSz, capX, capY, 20);
            }
        }

        // The follow cursor is drawn like the anchor, but its label sits left of the line and is
        // clamped at 0.
        if (this.rightCursorX > Integer.MIN_VALUE) {
            g.setFillColor(36351);
            int xScr = this.plotArea.x + this.rightCursorX;
            int yScr = this.rightCursorY, radius = GameEngine.lineHeight;
            if (isIdle) {
                g.fillArc(xScr - radius / 2, yScr - radius / 2, radius, radius, 0, 360);
            } else {
                g.setStrokeWidth(1, radius / 4 + 1);
                g.drawLine(xScr, this.plotArea.y + 3 * GameEngine.lineHeight, xScr, this.plotArea.y + this.plotArea.height - 3 * GameEngine.lineHeight);
                g.setDashed(0);
            }
            if (showElevation) {
                String mSpeedTranspSclText = String.valueOf(this.rightValue);
                int valueWidth = GameEngine.fontOutline.stringWidth(mSpeedTranspSclText), capX, capY;
                xScr = this.plotArea.x + this.rightCursorX;
                if (isIdle) {
                    capX = xScr - valueWidth / 2;
                    capY = this.rightY - 3 * minTickHeight;
                } else {
                    capX = xScr - minTickHeight - valueWidth;
                    if (capX < 0) capX = 0;
                    capY = this.rightY - minTickHeight;
                }
                int outlineSz = g.getTextStyle().getHeight() / 10 + 1;
                PathDrawer.drawPlainText(g, mSpeedTranspSclText, GameEngine.RenderState.isZero() ? -2134851392 : Integer.MIN_VALUE, axisColor & 0xFFFFFF, outlineSz, capX, capY, 20);
            }
        }

        int centerColor = altTheme ? 2105376 : 16777215;


        // The centre cursor for the selected point is drawn as a filled bar rather than a stroked
        // line when not idle.
        if (this.cursorCenterX > Integer.MIN_VALUE) {
            int xScr = this.plotArea.x + this.cursorCenterX;
            g.setFillColor(centerColor);
            if (isIdle) {
                int yScr = this.cursorCenterY, radius = GameEngine.lineHeight;
                g.fillArc(xScr - radius / 2, yScr - radius / 2, radius, radius, 0, 360);
            } else {
                int previewTrackWidth = GameEngine.lineHeight / 4 + 1;
                g.fillRect(xScr - previewTrackWidth / 2, this.plotArea.y + 3 * GameEngine.lineHeight, previewTrackWidth, this.plotArea.height - 6 * GameEngine.lineHeight);
            }
            if (showElevation) {
                String mSpeedTranspSclText = String.valueOf(this.cursorValue);
                int valueWidth = GameEngine.fontOutline.stringWidth(mSpeedTranspSclText), capX, capY;
                if (isIdle) {
                    capX = xScr - valueWidth / 2;
                    capY = this.cursorCenterY - 3 * minTickHeight;
                } else {
                    capX = xScr + minTickHeight;
                    if (capX + valueWidth > this.plotArea.width) capX = this.plotArea.width - valueWidth;
                    capY = this.cursorCenterY - minTickHeight;
                }
                int outlineSz = g.getTextStyle().getHeight() / 10 + 1;
                PathDrawer.drawPlainText(g, mSpeedTranspSclText, GameEngine.RenderState.isZero() ? -2134851392 : Integer.MIN_VALUE, axisColor & 0xFFFFFF, outlineSz, capX, capY, 20);
            }
        }

        // v is the first multiple of the step at or above yMin. It is strictly above when yMin is
        // 0 or more, since % keeps the dividend's sign. scaledY is v's height above the plot
        // bottom. Example: yMin -7 with step 5 gives v -5, and yMin 12 gives 15. Ticks climb one
        // step at a time, and a tick gets a label and a double line only after more than a font
        // height since the last label.
        if (!isIdle) {
            if ((showElevation || showHeading) &&
                    this.yMin != Integer.MAX_VALUE) {
                g.setTextStyle(GameEngine.fontOutline);
                g.setFillColor(axisColor);
                int v;
                if (this.yMin < 0) {
                    v = this.yMin - this.yMin % this.yStepMultiplier;
                } else {
                    v = this.yMin + this.yStepMultiplier - this.yMin % this.yStepMultiplier;
                }
                int value = v / this.yStepMultiplier;
                int sinceLabel = (int) this.yStepPixels * (v - this.yMin) / this.yStepMultiplier;
                double scaledY = this.yStepPixels * (v - this.yMin) / this.yStepMultiplier;
                while (scaledY < this.plotArea.height) {
                    int xScr = this.bounds.x;
                    int yScr = this.plotArea.y + this.plotArea.height - (int) scaledY;
                    if (sinceLabel > GameEngine.fontHeight) {
                        g.drawTextAligned(String.valueOf(this.yStepMultiplier * value), xScr + GameEngine.lineHeight, yScr - minTickHeight - 1, 20);
                        g.drawLine(xScr, yScr, xScr + GameEngine.lineHeight - 2, yScr);
                        g.drawLine(xScr, yScr - 1, xScr + GameEngine.lineHeight - 2, yScr - 1);
                        sinceLabel = 0;
                    } else {
                        g.drawLine(xScr, yScr, xScr + GameEngine.lineHeight / 2, yScr);
                    }
                    value++;
                    scaledY += this.yStepPixels;
                    sinceLabel = (int) (sinceLabel + this.yStepPixels);
                }
            }

            // The speed scale is built the same way from ampMin and yTickValue, on the right edge.
            // Its labels are right-aligned two line heights in from the edge, and its ticks run
            // leftwards.
            if (showSpeed &&
                    this.ampMin != Integer.MAX_VALUE) {
                g.setTextStyle(GameEngine.fontOutline);
                g.setFillColor(speedColor);
                int v;
                if (this.ampMin < 0) {
                    v = this.ampMin - this.ampMin % this.yTickValue;
                } else {
                    v = this.ampMin + this.yTickValue - this.ampMin % this.yTickValue;
                }
                int value = v / this.yTickValue;
                int sinceLabel = (int) this.yTickPixels * (v - this.ampMin) / this.yTickValue;
                int vx = -GameEngine.lineHeight;
                int xScr = this.bounds.x + this.bounds.width;
                double scaledY = this.yTickPixels * (v - this.ampMin) / this.yTickValue;

                while (scaledY < this.plotArea.height) {
                    int yScr = this.plotArea.y + this.plotArea.height - (int) scaledY;
                    if (sinceLabel > GameEngine.fontHeight) {
                        g.drawTextAligned(String.valueOf(this.yTickValue * value), xScr + vx * 2, yScr - minTickHeight - 1, 24);
                        g.drawLine(xScr, yScr, xScr + vx - 2, yScr);
                        g.drawLine(xScr, yScr - 1, xScr + vx - 2, yScr - 1);
                        sinceLabel = 0;
                    } else {
                        g.drawLine(xScr, yScr, xScr + vx / 2, yScr);
                    }
                    value++;
                    scaledY += this.yTickPixels;
                    sinceLabel = (int) (sinceLabel + this.yTickPixels);
                }
            }

            // The temperature scale is built the same way again, from wMin and tempTickValue, also
            // on the right edge.
            if (showTemp && this.wMin != Integer.MAX_VALUE) {
                g.setTextStyle(GameEngine.fontOutline);
                g.setFillColor(distanceColor);

                int v;
                if (this.wMin < 0) {
                    v = this.wMin - this.wMin % this.tempTickValue;
                } else {
                    v = this.wMin + this.tempTickValue - this.wMin % this.tempTickValue;
                }
                int value = v / this.tempTickValue;
                int sinceLabel = (int) this.tempTickPixels * (v - this.wMin) / this.tempTickValue;
                int vx = -GameEngine.lineHeight;
                int xScr = this.bounds.x + this.bounds.width;
                double scaledY = this.tempTickPixels * (v - this.wMin) / this.tempTickValue;

                while (scaledY < this.plotArea.height) {
                    int yScr = this.plotArea.y + this.plotArea.height - (int) scaledY;
                    if (sinceLabel > GameEngine.fontHeight) {
                        g.drawTextAligned(String.valueOf(this.tempTickValue * value), xScr + vx * 2, yScr - minTickHeight - 1, 24);

                        g.drawLine(xScr, yScr, xScr + vx - 2, yScr);
                        g.drawLine(xScr, yScr - 1, xScr + vx - 2, yScr - 1);
                        sinceLabel = 0;
                    } else {
                        g.drawLine(xScr, yScr, xScr + vx / 2, yScr);
                    }

                    value++;
                    scaledY += this.tempTickPixels;
                    sinceLabel = (int) (sinceLabel + this.tempTickPixels);
                }
            }
        }
    }

    /**
     * Tap handler. With only the anchor cursor shown, a tap within two line heights of it is
     * claimed. For a RouteLayer without track data, that tap also sets the end marker to the start
     * marker's index. Any other tap inside bounds moves the start marker to the point at the
     * tapped distance, found as in isBeyond.
     */
    @Override
    public boolean isOutside(int x, int y) {
        if (!this.interactive) return super.isOutside(x, y);

        if (!this.bounds.containsPoint(x, y)) {
            return false;
        }
        x -= this.plotArea.x;
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            MapEditor editor = (MapEditor) scene;
            Annotation layer = editor.getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (this.rightCursorX == Integer.MIN_VALUE && this.leftCursorX > Integer.MIN_VALUE && Math.abs(this.leftCursorX - x) < GameEngine.lineHeight * 2) {
                    if (!profile.hasTrackData())
                        profile.setEndMarker(profile.getStartMarkerIndex());
                    return true;
                }
                double d = editor.getTotalDistance() * x / this.plotArea.width;
                int i = profile.track.nextIndexAtDistance(0, d);
                if (i >= 0) {
                    profile.setStartMarker(i);
                }
                return true;
            }
        } else {
            WaypointSlot cluster = GameEngine.getNetworkManager().getPalette().getSource();
            if (cluster != null && cluster.isRouteMode()) {
                if (this.rightCursorX == Integer.MIN_VALUE && this.leftCursorX > Integer.MIN_VALUE && Math.abs(this.leftCursorX - x) < GameEngine.lineHeight * 2)
                    return true;
                double distance = cluster.track.totalLength() * x / this.plotArea.width;
                int index = cluster.track.nextIndexAtDistance(cluster.startPos, distance);
                if (index >= 0) cluster.showStartMarker(index);
                return true;
            }
        }

        return false;
    }

    /**
     * Cached layout arrays. pointsA holds the screen x of plotted points. C, G, F, D and E hold y
     * for elevation, heading, temperature, speed and distanceTotal. segments holds waypoint label
     * entries, and markers the packed time ticks. A null field means nothing to draw.
     */
    int[] pointsA = null;
    int[] pointsB = null;
    int[] pointsC = null;
    int[] pointsD = null;
    int[] pointsE = null;
    int[] pointsF = null;
    int[] pointsG = null;
    int[][] segments = null;
    long[] markers = null;
    boolean draggingRight = false;

    /**
     * These are the step value and its pixel spacing for the left scale. yTickValue and
     * yTickPixels serve speed; tempTickValue and tempTickPixels serve temperature.
     */
    int yStepMultiplier = 0;
    double yStepPixels = 0.0D;
    int tempTickValue = 0;
    double tempTickPixels = 0.0;

    /**
     * Divisor that turns the distance tick count into a label: 1, 10 or 100.
     */
    int scaleFactor = 1;
    /**
     * Cursor values on the left scale and their screen y, set by computeScales and drawn by
     * paintChart.
     */
    int rightValue = 0;
    int leftValue = 0;
    int rightY = 0;
    int leftY = 0;
    int cursorCenterX = Integer.MIN_VALUE;
    int cursorCenterY = 0;
    int cursorValue = 0;
    int yTickValue = 0;
    double yTickPixels = 0.0;

    /**
     * True when a MapEditor is the root and has at least one grid annotation.
     */
    public boolean hasData() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        return (scene instanceof MapEditor) ? ((((MapEditor) scene).getGridAnnotations().size() > 0)) : false;
    }

    /**
     * Turns every series off through resetFlags, then returns false.
     */
    @Override
    public boolean canClose() {
        resetFlags();
        return false;
    }

    /**
     * True only when the current RouteLayer's track reports elevation data.
     */
    public boolean hasWindowFlag() {
        SceneItem scene = GameEngine.getNetworkManager().getRoot();
        if (scene instanceof MapEditor) {
            Annotation layer = ((MapEditor) scene).getLastEntry();
            if (layer instanceof RouteLayer) {
                RouteLayer profile = (RouteLayer) layer;
                if (profile != null) {
                    return profile.track.hasElevation();
                }
            }
        }
        return false;
    }
}
