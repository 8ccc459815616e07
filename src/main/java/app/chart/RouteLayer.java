/*
 * Shows one Track as a map annotation and lets the user mark a stretch of it with two draggable
 * flag widgets. The start and end marker indices feed updateRange, which derives rangeStart and
 * rangeEnd. The range statistics, the drawing calls and loadTrack all read those two fields, with
 * -1 and Integer.MAX_VALUE meaning an open end. loadTrack cuts that range into a new Track,
 * prepares it and hands it to the shared NavigationEngine, keeping the old track so restoreTrack
 * can step back. draw renders either the navigation view, with a faded passed part, a thumbnail
 * and a distance readout, or the plain track with its drag preview.
 */
package app.chart;

import app.GameEngine;
import app.GeoPoint;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.editor.MapEditor;
import app.events.SessionListener;
import app.geo.mark.MapOptions;
import app.geo.mark.NavigationEngine;
import app.gps.overlay.DownloadEntry;
import app.gps.overlay.RouteRenderer;
import app.map4.Track;
import app.poi.SceneHost;
import app.poi.Widget;
import app.track3.TrackInfoDialog;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.TrackPoint;
import app.waypoint.Waypoint;
import ui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Vector;

public class RouteLayer extends AbstractAnnotation implements Releasable {
    /**
     * Final and set to true by the constructor, so it is true for every instance.
     */
    public final boolean enabled2;
    /**
     * Outline and stroke widths passed to every RouteRenderer.drawTrack call in draw, including
     * the faded passed part of a navigation track.
     */
    public int outlineWidth = 0;
    public int lineWidth = 20;
    public IntRect bounds = null;
    public boolean showDirection;
    public boolean showLabels;
    public boolean fullRedraw;
    public double distanceOffset;
    /**
     * Hit areas read back by findIndexAt as DownloadEntry objects. draw clears the vector at each
     * redraw and hands it to every drawTrack call, and destroy sets it to null, so no hit test or
     * draw may follow destroy.
     */
    private Vector colorOverrides;
    /**
     * Called once from destroy with the track before the track is released, then cleared.
     */
    public SessionListener destroyListener;
    public boolean hasDirections;
    public boolean hasTimes;
    /**
     * Flags reported by isSpeedLabelsOn and isTimeLabelsOn; loadTrack reads them to rebuild the
     * per-point labels on its new track.
     */
    private boolean showSpeedLabels;
    private boolean showTimeLabels;
    public boolean showHighlight;
    public boolean showElevation;
    public boolean showTimestamps;
    public boolean showInfo;
    public boolean showDetails;
    /**
     * Range that loadTrack cut from the previous track, after ordering its ends; restoreTrack puts
     * the flags back on these indices. Both start at -1.
     */
    public int startIndex;
    public int endIndex;
    /**
     * Selected range over track indices, rewritten by updateRange from the marker indices. A
     * rangeStart of -1 or a rangeEnd of Integer.MAX_VALUE means the range is open at that end. The
     * statistics getters and draw pass these values on as they are.
     */
    public int rangeStart;
    public int rangeEnd;
    /**
     * The saved flag of the last loadTrack call; when true, that call reversed the new track.
     */
    public boolean fromSaved;
    /**
     * Track in use before the last loadTrack. While it is non-null, canUndo is true; restoreTrack
     * swaps it back and then sets this field to null.
     */
    public Track previousTrack;
    /**
     * Set by loadTrack once it has run Track.optimize on the new track; nothing here resets it.
     */
    public boolean simplified;
    public int tool;
    /**
     * Created by startAnimation and nulled by stopAnimation and release. pauseAnimation,
     * resumeAnimation and getAnimationProgress dereference it without a check, so startAnimation
     * must have run first.
     */
    TileRequest animation;
    /**
     * Track indices of the two flags, -1 when a flag is not placed. The start marker supplies
     * rangeEnd and the end marker supplies rangeStart, except when both are set; see updateRange.
     */
    public volatile int startMarkerIndex;
    public volatile int endMarkerIndex;
    /**
     * Flag widgets built lazily by setStartMarker and setEndMarker and then reused; detaching them
     * from the network manager does not null them.
     */
    Widget startMarker;
    Widget endMarker;
    public Track track;

    public RouteLayer(MapEditor editor, Track track) {
        super(editor);
        enabled2 = true;
        fullRedraw = false;
        distanceOffset = 0.0;
        colorOverrides = new Vector();
        destroyListener = null;
        hasDirections = false;
        hasTimes = false;
        showSpeedLabels = false;
        showTimeLabels = false;
        showHighlight = false;
        showElevation = false;
        showTimestamps = false;
        showInfo = false;
        showDetails = false;
        startIndex = -1;
        endIndex = -1;
        rangeStart = -1;
        // Integer.MAX_VALUE is the open-end value that setRangeEnd and updateRange test for.
        rangeEnd = Integer.MAX_VALUE;
        fromSaved = false;
        previousTrack = null;
        animation = null;
        tool = -1;
        simplified = false;
        startMarkerIndex = -1;
        endMarkerIndex = -1;
        startMarker = null;
        endMarker = null;
        this.track = track;
        handleSize = 0;
        // The track takes its mode from the network manager at construction.
        track.setMode(GameEngine.getNetworkManager().getMode2());
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getTrackCount() {
        return this.track.minTime;
    }

    public int[] getIndices() {
        return this.track.elevationStats(this.rangeStart, this.rangeEnd);
    }

    public double getDistance() {
        return this.track.lengthBetween(this.rangeStart, this.rangeEnd);
    }

    public int[] getTimes() {
        return this.track.auxStats(this.rangeStart, this.rangeEnd);
    }

    public int[] getSpeeds() {
        return this.track.timeAndSpeedRange(this.rangeStart, this.rangeEnd);
    }

    /**
     * Returns true as soon as one point has a non-zero elevationRaw; a null or empty track returns
     * false before the loop.
     */
    public boolean hasFlags() {
        Track current = this.track;
        if (current == null || current.count() <= 0) {
            return false;
        }
        for (int i = 0; i < this.track.getCount(); i++) {
            if (this.track.getChild(i).elevationRaw != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasFlags but on point time; a time of 0 is also what setTimeLabels treats as no
     * timestamp.
     */
    public boolean hasMarks() {
        Track current = this.track;
        if (current == null || current.count() <= 0) {
            return false;
        }
        for (int i = 0; i < this.track.getCount(); i++) {
            if (this.track.getChild(i).time != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detaches the start flag and resets its index only when the widget exists. updateRange runs
     * either way, so the range is recomputed from whatever marker indices remain. Example: with
     * only the end marker at 5 left, the range becomes 5 to Integer.MAX_VALUE.
     */
    public void clearStartMarker() {
        if (startMarker != null) {
            GameEngine.getNetworkManager().detachWidget(this.startMarker);
            this.startMarkerIndex = -1;
            this.startMarker = null;
        }
        updateRange();
    }

    /**
     * Mirror of clearStartMarker for the end flag; with only the start marker at 7 left,
     * updateRange yields -1 to 7.
     */
    public void clearEndMarker() {
        if (endMarker != null) {
            GameEngine.getNetworkManager().detachWidget(this.endMarker);
            this.endMarkerIndex = -1;
            this.endMarker = null;
        }
        updateRange();
    }

    /**
     * Overlay hit areas are scanned newest first, so a later entry wins over one beneath it. The
     * track itself is hit-tested with mapArea only when no entry overlaps touchArea.
     */
    public int findIndexAt(IntRect touchArea, IntRect mapArea) {
        for (int i = this.colorOverrides.size() - 1; i >= 0; i--) {
            DownloadEntry overlayEntry = (DownloadEntry) this.colorOverrides.elementAt(i);
            if (overlayEntry.bounds.overlaps(touchArea)) {
                return overlayEntry.index;
            }
        }
        return this.track.indexOfHit(mapArea);
    }

    /**
     * Unlike findIndexAt, asks the track directly and ignores the drawn hit areas.
     */
    public int indexOf(IntRect mapArea) {
        return this.track.indexOfPoint(mapArea);
    }

    public void pauseAnimation() {
        this.animation.pause();
    }

    // A route can step back while loadTrack's previous track is kept for restoreTrack.
    public boolean canUndo() {
        return this.previousTrack != null;
    }

    // Nothing that restoreTrack undid is kept, so there is never a step to redo.
    public boolean canRedo() {
        return false;
    }

    /**
     * A non-null track style marks a track loaded for navigation: draw then uses its anchor-based
     * branch, and destroy also calls stopRecording.
     */
    public boolean hasTrackData() {
        return this.track.style != null;
    }

    public boolean hasAnimation() {
        return this.animation != null;
    }

    public boolean isSpeedLabelsOn() {
        return this.showSpeedLabels;
    }

    public boolean isTimeLabelsOn() {
        return this.showTimeLabels;
    }

    /**
     * setRangeStart places the end flag and setRangeEnd places the start flag, and each ends in
     * updateRange, which overwrites the fields just set. Example: setRange(3, 10) from no markers
     * first gives endMarkerIndex 3 and a range of 3 to Integer.MAX_VALUE. It then gives
     * startMarkerIndex 10 and, with both flags set, rangeStart 3 and rangeEnd 10. Passing -1 and
     * Integer.MAX_VALUE clears both flags instead.
     */
    public void setRange(int start, int end) {
        setRangeStart(start);
        setRangeEnd(end);
    }

    /**
     * The range end is shown by the start flag: Integer.MAX_VALUE removes that flag, and any other
     * value moves it to that index.
     */
    public void setRangeEnd(int end) {
        this.rangeEnd = end;
        if (end == Integer.MAX_VALUE) {
            clearStartMarker();
        } else {
            setStartMarker(end);
        }
    }

    /**
     * The range start is shown by the end flag: -1 removes it, and any other value places it at
     * that index.
     */
    public void setRangeStart(int start) {
        this.rangeStart = start;
        if (start == -1) {
            clearEndMarker();
        } else {
            setEndMarker(start);
        }
    }

    public void setSelected2(boolean selectedValue) {
        this.selected = selectedValue;
    }

    /**
     * Records the index and updates the range before looking up the point, so the range changes
     * even when getChild returns null. The first call with a real point builds the flag widget,
     * its menu and a MarkerDragHandler of type 0, then adds it. Later calls re-add the existing
     * widget, move it to the new point and rebind TrackInfoDialog with type 0.
     */
    public void setStartMarker(int index) {
        this.startMarkerIndex = index;
        updateRange();
        if (this.startMarkerIndex >= 0) {
            TrackPoint point = this.track.getChild(this.startMarkerIndex);
            if (point != null) {
                if (this.startMarker == null) {
                    Widget widget = new Widget(-1L) {
                        // The menu is rebuilt from scratch each time, so clearMenuItems runs first
                        // to keep repeated calls from stacking items. The split entry is offered
                        // only while an owner exists and allows splitting.
                        @Override
                        public void closeMenu() {
                            clearMenuItems();
                            MenuItem closeItem = new MenuItem(GameEngine.getLocalizedString(10));
                            closeItem.setListener(new Listener() {
                                @Override
                                public void onEvent(NamedItem event) {
                                    RouteLayer.this.clearStartMarker();
                                }
                            });
                            addMenuItem2(closeItem);
                            MenuItem actionItem = new MenuItem(GameEngine.getLocalizedString(536));
                            actionItem.setListener(new Listener() {
                                @Override
                                public void onEvent(NamedItem event) {
                                    TrackInfoDialog binder = TrackInfoDialog.getInstance();
                                    RouteLayer layer = RouteLayer.this;
                                    // Reads startMarkerIndex when the item is chosen, not when the
                                    // menu was built, so the dialog follows a flag that was
                                    // dragged in between.
                                    GameEngine.registerScene(binder.bindSessionMode(layer, layer.startMarkerIndex, false, 0));
                                }
                            });
                            addMenuItem2(actionItem);
                            if (RouteLayer.this.getOwner() != null && RouteLayer.this.getOwner().allowsSplit) {
                                MenuItem splitItem = new MenuItem(GameEngine.getLocalizedString(78));
                                splitItem.setListener(new Listener() {
                                    @Override
                                    public void onEvent(NamedItem event) {
                                        MapEditor editor = RouteLayer.this.getOwner();
                                        RouteLayer layer = RouteLayer.this;
                                        // Also reads the index at click time, so the split happens
                                        // at the flag's current point.
                                        editor.splitClip(layer, layer.startMarkerIndex);
                                    }
                                });
                                addMenuItem2(splitItem);
                            }
                        }
                    };
                    this.startMarker = widget;
                    widget.mode3 = 0;
                    this.startMarker.zOrder = Integer.MAX_VALUE;
                    this.startMarker.setImage(GameEngine.getCachedImage("/res/flags/track.png"));
                    this.startMarker.setFont(FontCache.obtain(0, 0, 32));
                    this.startMarker.setAlignment(8);
                    this.startMarker.setItem(point.clone());
                    this.startMarker.setActive2(true);
                    // Type 0 makes the handler snap and report this widget as the start flag.
                    this.startMarker.setStateListener(new MarkerDragHandler(0));
                    GameEngine.getNetworkManager().addWidget(this.startMarker);
                } else {
                    GameEngine.getNetworkManager().addWidget(this.startMarker);
                    this.startMarker.setItem(point.clone());
                    // Rebinds the dialog with the index passed in, the same one just stored in
                    // startMarkerIndex.
                    TrackInfoDialog.getInstance().bindSessionMode(this, index, false, 0);
                }
            }
        }
    }

    // Labels each point where the whole distance value (km, or miles) changes.
    public void setSpeedLabels(boolean speedLabels) {
        this.showSpeedLabels = speedLabels;
        if (speedLabels) {
            // With fewer than two points the flag is stored but no point is touched.
            if (this.track.count() > 1) {
                int lastLabel = 0;
                for (int i = 0; i < this.track.count(); i++) {
                    TrackPoint point = this.track.getChild(i);
                    // Distances are cut to whole units, in miles when udMode is not 0. Example in
                    // km: distances 0.4, 1.2, 1.9 and 2.05 give whole values 0, 1, 1 and 2, so
                    // segments become 0, 1, 0 and 2. lastLabel starts at 0, so points before the
                    // first whole unit stay unlabeled. In miles, 1.7 km gives 1.056, whole value
                    // 1.
                    int label = (int) (GameEngine.udMode == 0 ? point.distance : point.distance * 0.6213712);
                    if (label != lastLabel) {
                        point.segment = label;
                        lastLabel = label;
                    } else {
                        point.segment = 0;
                    }
                }
                return;
            }
            return;
        }
        // Turning labels off clears segment on every point, whatever the count.
        for (int i = 0; i < this.track.count(); i++) {
            this.track.getChild(i).segment = 0;
        }
    }

    // Labels each full hour of accumulated time; gaps of an hour or more are not counted.
    public void setTimeLabels(boolean timeLabels) {
        this.showTimeLabels = timeLabels;
        if (timeLabels) {
            // With fewer than two points the flag is stored but markers are left as they are.
            if (this.track.count() > 1) {
                TrackPoint previous = null;
                int total = 0;
                int next = 0;
                for (int i = 0; i < this.track.count(); i++) {
                    TrackPoint point = this.track.getChild(i);
                    int time = point.time;
                    // Points with time 0 add nothing and do not become the previous point, yet
                    // they still take part in the marker check below using the running total.
                    if (time != 0) {
                        if (previous != null) {
                            // Math.abs lets out-of-order timestamps still add their gap.
                            int abs = Math.abs(previous.time - time);
                            if (abs < 3600) {
                                total += abs;
                            }
                        }
                        previous = point;
                    }
                    // next is the first total that earns a new label. Example: times 1000, 2800,
                    // 4600, 10000 and 10500 give totals 0, 1800, 3600, 3600 (the 5400 gap is
                    // skipped) and 4100. The first point gets marker 0, the third gets 1 and next
                    // moves to 7200, and the rest get 0. A marker of 0 is the same value as no
                    // label, so the hour-zero mark at the first point cannot be told apart.
                    if (total >= next) {
                        int hours = total / 3600;
                        point.marker = hours;
                        next = (hours + 1) * 3600;
                    } else {
                        point.marker = 0;
                    }
                }
                return;
            }
            return;
        }
        for (int i = 0; i < this.track.count(); i++) {
            this.track.getChild(i).marker = 0;
        }
    }

    /**
     * Mirror of setStartMarker for the end flag, using the second flag image, MarkerDragHandler
     * type 1 and dialog type 1.
     */
    public void setEndMarker(int index) {
        this.endMarkerIndex = index;
        updateRange();
        if (this.endMarkerIndex >= 0) {
            TrackPoint point = this.track.getChild(this.endMarkerIndex);
            if (point != null) {
                if (this.endMarker == null) {
                    Widget widget = new Widget(-1L) {
                        @Override
                        public void closeMenu() {
                            clearMenuItems();
                            MenuItem closeItem = new MenuItem(GameEngine.getLocalizedString(10));
                            closeItem.setListener(new Listener() {
                                @Override
                                public void onEvent(NamedItem event) {
                                    RouteLayer.this.clearEndMarker();
                                }
                            });
                            addMenuItem2(closeItem);
                            MenuItem actionItem = new MenuItem(GameEngine.getLocalizedString(536));
                            actionItem.setListener(new Listener() {
                                @Override
                                public void onEvent(NamedItem event) {
                                    TrackInfoDialog binder = TrackInfoDialog.getInstance();
                                    RouteLayer layer = RouteLayer.this;
                                    GameEngine.registerScene(binder.bindSessionMode(layer, layer.endMarkerIndex, false, 1));
                                }
                            });
                            addMenuItem2(actionItem);
                            if (RouteLayer.this.getOwner() != null && RouteLayer.this.getOwner().allowsSplit) {
                                MenuItem splitItem = new MenuItem(GameEngine.getLocalizedString(78));
                                splitItem.setListener(new Listener() {
                                    @Override
                                    public void onEvent(NamedItem event) {
                                        MapEditor editor = RouteLayer.this.getOwner();
                                        RouteLayer layer = RouteLayer.this;
                                        editor.splitClip(layer, layer.endMarkerIndex);
                                    }
                                });
                                addMenuItem2(splitItem);
                            }
                        }
                    };
                    this.endMarker = widget;
                    widget.mode3 = 0;
                    this.endMarker.zOrder = Integer.MAX_VALUE;
                    this.endMarker.setImage(GameEngine.getCachedImage("/res/flags/track2.png"));
                    this.endMarker.setFont(FontCache.obtain(0, 0, 32));
                    this.endMarker.setAlignment(8);
                    this.endMarker.setItem(point.clone());
                    this.endMarker.setActive2(true);
                    this.endMarker.setStateListener(new MarkerDragHandler(1));
                    GameEngine.getNetworkManager().addWidget(this.endMarker);
                } else {
                    GameEngine.getNetworkManager().addWidget(this.endMarker);
                    this.endMarker.setItem(point.clone());
                    TrackInfoDialog.getInstance().bindSessionMode(this, index, false, 1);
                }
            }
        }
    }

    /**
     * Replaces the track with the selected part of it and starts navigation on it. previousTrack
     * keeps the old track so a failed load, or a later restoreTrack, can go back.
     */
    public void loadTrack(int mode, boolean saved, ArrayList<Waypoint> waypoints) {
        this.fromSaved = saved;
        this.previousTrack = this.track;
        Track track1 = this.track;
        int start = this.rangeStart;
        // A reversed selection is put in order before cutting. Example: rangeStart 40 and rangeEnd
        // 12 become 12 and 40. An open end of Integer.MAX_VALUE is never smaller, so it is left
        // alone.
        if (start >= 0) {
            int end = this.rangeEnd;
            if (end >= 0 && end < start) {
                this.rangeEnd = start;
                this.rangeStart = end;
            }
        }
        // These stored ends let restoreTrack put the flags back where they were.
        this.startIndex = this.rangeStart;
        int i = this.rangeEnd;
        this.endIndex = i;
        this.track = track1.subTrack(this.startIndex, i);
        this.track.removeDuplicates();
        if (saved) {
            this.track.reverse();
        }
        NavigationEngine nav = NavigationEngine.getInstance();
        // Mode -1 takes the TAAT setting, default 1. Mode 1 always simplifies, mode 0 simplifies
        // only when the timed dialog returns 1, and any other mode keeps every point.
        if (mode == -1) {
            mode = GameEngine.getIntSetting("TAAT", 1);
        }
        if (mode == 1 || (mode == 0 && ProgressDialog.showTimedDialog(null, GameEngine.getLocalizedString(43), GameEngine.getLocalizedString(1447), 0, 20000) == 1)) {
            this.track.optimize(25, 0.03f, 0.03f);
            this.simplified = true;
        }
        // Labels live in fields of each point, so they are rebuilt on the new track with the
        // current flag values.
        setSpeedLabels(isSpeedLabelsOn());
        setTimeLabels(isTimeLabelsOn());
        // The marker indices refer to points of the old track, so both flags are cleared and the
        // range reopened.
        resetRange();
        if (nav.load(this.track, this, false)) {
            // When the NAUN setting is 1 and storage is open and available, the route data is also
            // written out.
            if (GameEngine.getIntSetting("NAUN", 0) == 1 && GameEngine.getStorage().isOpen() && GameEngine.getStorage().isAvailable()) {
                byte[] data = nav.getRouteData();
                // Null data, or data over the size limit, only shows a message.
                if (data == null || data.length > 0xfff8) { // 65528
                    GameEngine.showMessage(GameEngine.getLocalizedString(1158));
                } else if (GameEngine.getStorage().getSize() != data.length) {
                    GameEngine.getStorage().write(data, 0, nav.names);
                }
            }
            // Waypoints are indexed against the route only after a successful load; null skips
            // this step.
            if (waypoints != null) {
                nav.indexRoute(waypoints);
            }
        } else {
            // If the engine refuses the track, the new part is released and the old track and
            // flags come back.
            restoreTrack();
        }
    }

    /**
     * Renames the track and marks the owner dirty; getOwner must not return null here.
     */
    @Override
    public void setText(String text) {
        getOwner().markDirty();
        this.track.setName(text);
    }

    /**
     * Re-adds whichever flag widgets exist, undoing the detach done by endDrag; the indices are
     * not changed.
     */
    @Override
    public void clearSelection() {
        if (this.endMarker != null) {
            GameEngine.getNetworkManager().addWidget(this.endMarker);
        }
        if (this.startMarker != null) {
            GameEngine.getNetworkManager().addWidget(this.startMarker);
        }
    }

    /**
     * Uses the TAAT setting for simplification and keeps the cut part in its original order.
     */
    public void loadTrackSimple(ArrayList<Waypoint> waypoints) {
        loadTrack(-1, false, waypoints);
    }

    @Override
    public IntRect getBounds() {
        return this.track.getBounds();
    }

    /**
     * Starts a new TileRequest over the current track; stopAnimation cancels it.
     */
    public void startAnimation() {
        this.animation = new TileRequest(this.track, this);
        this.animation.start();
    }

    /**
     * Resets the track anchor to 0, resets the shared NavigationEngine and requests a repaint; the
     * animation reference is cleared without calling cancel.
     */
    @Override
    public void release() {
        this.animation = null;
        Track track1 = this.track;
        if (track1 != null) {
            track1.setAnchor(0);
        }
        NavigationEngine.getInstance().reset();
        GameEngine.requestRepaint();
    }

    /**
     * Same as loadTrackSimple, except the new track is reversed and fromSaved becomes true.
     */
    public void loadTrackWithSave(ArrayList<Waypoint> waypoints) {
        loadTrack(-1, true, waypoints);
    }

    /**
     * Teardown order matters: the listener gets the track before Track.release runs. track and
     * colorOverrides end up null, so the layer cannot be drawn or hit-tested afterwards. Flags are
     * detached by index, which leaves the widget fields set.
     */
    @Override
    public void destroy() {
        stopAnimation();
        if (hasTrackData()) {
            stopRecording();
        }
        this.colorOverrides.removeAllElements();
        this.colorOverrides = null;
        if (this.endMarkerIndex != -1) {
            GameEngine.getNetworkManager().detachWidget(this.endMarker);
            this.endMarkerIndex = -1;
        }
        if (this.startMarkerIndex != -1) {
            GameEngine.getNetworkManager().detachWidget(this.startMarker);
            this.startMarkerIndex = -1;
        }
        SessionListener listener = this.destroyListener;
        if (listener != null) {
            listener.onOpened(this.track);
        }
        this.destroyListener = null;
        this.track.release();
        this.track = null;
    }

    /**
     * Besides stopping navigation, sets the storage limit to 0 when NAUN is 1, storage is
     * available and shutdown has not started.
     */
    public void stopRecording() {
        NavigationEngine.getInstance().stop();
        if (GameEngine.getIntSetting("NAUN", 0) == 1 && !GameEngine.shutdownStarted && GameEngine.getStorage().isAvailable()) {
            GameEngine.getStorage().setLimit(0);
        }
    }

    /**
     * Only clears the field when no animation is running.
     */
    public void stopAnimation() {
        TileRequest tileRequest = this.animation;
        if (tileRequest != null) {
            tileRequest.cancel();
        }
        this.animation = null;
    }

    /**
     * Opens the range, then clears both flags. Each clear ends in updateRange, which gives the
     * same open values once both indices are -1.
     */
    public void resetRange() {
        this.rangeStart = -1;
        this.rangeEnd = Integer.MAX_VALUE;
        clearEndMarker();
        clearStartMarker();
    }

    @Override
    public boolean isVisible() {
        return this.track.visible;
    }

    /**
     * Hides the flags by detaching their widgets but keeps the indices and widgets, so
     * clearSelection can add them back.
     */
    @Override
    public void endDrag() {
        if (this.startMarker != null) {
            GameEngine.getNetworkManager().detachWidget(this.startMarker);
        }
        if (this.endMarker != null) {
            GameEngine.getNetworkManager().detachWidget(this.endMarker);
        }
    }

    @Override
    public Object getModel() {
        return this.track;
    }

    /**
     * Stores the name as the track group, which getDescription returns; setText sets the track
     * name that getTitle returns.
     */
    @Override
    public void setName(String name) {
        this.track.setGroup(name);
    }

    /**
     * Does nothing unless redraw is true. Tracks with a style are drawn as navigation: the part
     * before the anchor faded, the rest in full, then an optional thumbnail and the distance
     * readout. Other tracks are drawn whole, or split around the current point while dragging.
     */
    @Override
    public void draw(CanvasPainter canvas, boolean redraw, boolean interactive) {
        if (redraw) {
            // Hit areas are cleared before drawing, so findIndexAt only sees what this frame
            // draws.
            clearColorOverrides();
            Track current = track;
            if (hasTrackData()) {
                int anchor = current.anchorIndex;
                // The passed part, points 0 to anchor-1, is drawn only when the anchor is past
                // index 1. It uses one of two fixed ARGB colors picked by renderState, without
                // labels, selection or range.
                if (anchor > 1) {
                    int before = anchor - 1;
                    RouteRenderer.drawTrack(null, current, 0, before, canvas, false, outlineWidth, false, -1, -1, GameEngine.renderState.isZero() ? -2136956768 : -2130706433, false, lineWidth, false, false, false, false, -1, false, false, colorOverrides, null, false, false, false, false, false);
                }
                // From the anchor to the last point the full option set applies, with
                // track.currentIndex as the current point.
                RouteRenderer.drawTrack(null, current, current.anchorIndex, current.count() - 1, canvas, interactive, outlineWidth, selected && interactive, rangeStart, rangeEnd, -1, true, lineWidth, showHighlight, showSpeedLabels, showTimeLabels, highlighted, track.currentIndex, dragging, showDirection, colorOverrides, current.style, showElevation, showTimestamps, showInfo, showDetails, false);
                NavigationEngine nav = NavigationEngine.getInstance();
                boolean compact = GameEngine.uiManager.isCompactLayout();
                // The thumbnail needs at least 15 from getCount, an idle engine, no pending turn,
                // the MTOM setting on (default 1) and an anchor of 0 or more.
                if (GameEngine.getNetworkManager().getCount() >= 15 && GameEngine.isIdle() && !nav.hasPendingTurn()) {
                    if (GameEngine.getIntSetting("MTOM", 1) == 1) {
                        IntRect origin = GameEngine.getNetworkManager().getOrigin();
                        // A square of 24 line heights, set against the right edge of origin.
                        // Example: lineHeight 20 gives size 480 and an offset of 10, or 150 in
                        // compact layout. x is then origin.x + origin.width - 490, or - 630.
                        int size = GameEngine.lineHeight * 24;
                        if (current.anchorIndex >= 0) {
                            GeoPoint point;
                            // A stored snapshot point takes priority over the track point at the
                            // anchor.
                            if (GameEngine.getStorage().hasSnapshot()) {
                                point = GameEngine.getStorage().getSnapshot();
                            } else {
                                point = current.getChild(track.anchorIndex);
                            }
                            int x = origin.x + origin.width - size;
                            int lineH;
                            int offset = (lineH = GameEngine.lineHeight) / 2 + (compact ? lineH * 7 : 0);
                            int y = origin.y + GameEngine.gameView.getTopOffset();
                            RouteRenderer.drawTrackThumbnail(new IntRect(x - offset, y, size, size), current, point, rangeStart, rangeEnd, canvas);
                        }
                    }
                }
                if (nav.isRouting() && !nav.hasPendingTurn()) {
                    IntRect origin = GameEngine.getNetworkManager().getOrigin();
                    double remaining = nav.getLeftKm();
                    int originX = origin.x;
                    // The left inset is SCP times 4 line heights, plus 6 more in compact layout or
                    // when SMDA is on. When the engine is not idle, the text moves down 6 line
                    // heights.
                    int pad = GameEngine.getIntSetting("SCP", 0) * 4;
                    int lh = GameEngine.lineHeight;
                    int textX = originX + pad * lh;
                    int baseY = origin.y + lh * 2 + GameEngine.gameView.getTopOffset();
                    if (compact || GameEngine.getIntSetting("SMDA", 1) == 1) {
                        textX += GameEngine.lineHeight * 6;
                    }
                    int textY = !GameEngine.isIdle() ? baseY + GameEngine.lineHeight * 6 : baseY;
                    // Below 0.1 the remaining distance is shown with the next-turn icon. Otherwise
                    // nothing more is drawn unless there is a turn, in which case the total
                    // distance is shown with the turn icon.
                    if (remaining < 0.1) {
                        canvas.setTextStyle(GameEngine.fontFallback);
                        // splitDistance gives two strings: parts[0] is drawn in the fallback font,
                        // and parts[1] in the body font just after it.
                        String[] parts = FileUtil.splitDistance(remaining, true);
                        if (GameEngine.renderState.isZero()) {
                            canvas.setFillColor(0x202020);
                            canvas.setStrokeColor(0x80FFFFFF);
                        } else {
                            canvas.setFillColor(0xFFFFFF);
                            canvas.setStrokeColor(0x80000000);
                        }
                        BitmapHolder icon = nav.getNextTurnIcon();
                        if (icon != null) {
                            canvas.drawBitmap(icon, textX, GameEngine.fontFallback.getLineHeight() / 2 + textY, 6);
                            textX += icon.getWidth() + GameEngine.lineHeight;
                        }
                        canvas.drawTextWithOptions(parts[0], textX, textY, 20, 0.0f, true, GameEngine.lineHeight / 2);
                        canvas.setTextStyle(GameEngine.bodyFont);
                        int valueX = textX + (GameEngine.fontFallback.measureString(parts[0]) + GameEngine.lineHeight / 2);
                        // Keeps the RGB and sets alpha to 0xC0; for example, 0xFFFFFF becomes
                        // 0xC0FFFFFF.
                        canvas.setFillColor(canvas.getFillColor() & 0xFFFFFF | 0xC0000000);
                        // Moved up half a line, then down by the gap between the fallback font
                        // line height and fontHeight.
                        canvas.drawTextWithOptions(parts[1], valueX, textY - GameEngine.lineHeight / 2 + (GameEngine.fontFallback.getLineHeight() - GameEngine.fontHeight), 20, 0.0f, true, GameEngine.lineHeight / 2);
                    } else if (!nav.hasTurn()) {
                        return;
                    } else {
                        double total = nav.getTotalKm();
                        canvas.setTextStyle(GameEngine.fontFallback);
                        String[] parts = FileUtil.splitDistance(total, true);
                        if (GameEngine.renderState.isZero()) {
                            canvas.setFillColor(0x202020);
                            canvas.setStrokeColor(0x80FFFFFF);
                        } else {
                            canvas.setFillColor(0xFFFFFF);
                            canvas.setStrokeColor(0x80000000);
                        }
                        BitmapHolder icon = nav.getTurnIcon();
                        if (icon != null) {
                            canvas.drawBitmap(icon, textX, GameEngine.fontFallback.getLineHeight() / 2 + textY, 6);
                            textX += icon.getWidth() + GameEngine.lineHeight;
                        }
                        canvas.drawTextWithOptions(parts[0], textX, textY, 20, 0.0f, true, GameEngine.lineHeight / 2);
                        canvas.setTextStyle(GameEngine.bodyFont);
                        int valueX = textX + (GameEngine.fontFallback.measureString(parts[0]) + GameEngine.lineHeight / 2);
                        canvas.setFillColor(canvas.getFillColor() & 0xFFFFFF | 0xC0000000);
                        canvas.drawTextWithOptions(parts[1], valueX, textY - GameEngine.lineHeight / 2 + (GameEngine.fontFallback.getLineHeight() - GameEngine.fontHeight), 20, 0.0f, true, GameEngine.lineHeight / 2);
                    }
                }
            } else {
                // The locals below gather the drawTrack arguments so one call at the end serves
                // both cases.
                int startIdx;
                int endIdx;
                int outline;
                boolean selectedPass;
                int rs;
                int re;
                int lineW;
                boolean showHl;
                boolean showSpd;
                boolean showTime;
                boolean hl;
                int anchor;
                boolean dragFlag;
                boolean showDir;
                Vector colors;
                MapOptions trackStyle;
                boolean showElev;
                boolean showTs;
                boolean showInf;
                boolean showDet;
                boolean fullFlag;
                // During a drag with a point after the current one, a dashed line joins the
                // current point to the next on screen. The track up to currentIndex is drawn with
                // the dragging state, and the rest from currentIndex+1 with the drag and
                // full-redraw flags off.
                if (isDragging() && !track.isAtEnd()) {
                    IntPoint from = GameEngine.getNetworkManager().getPosition(track.currentPoint());
                    SceneHost host = GameEngine.getNetworkManager();
                    Track next = track;
                    IntPoint to = host.getPosition(next.getChild(next.currentIndex + 1));
                    canvas.setFillColor(GameEngine.renderState.isZero() ? 0x404040 : 0xC0C0C0);
                    PathDrawer.drawDashedLine(canvas, from.x, from.y, to.x, to.y, GameEngine.lineHeight / 2 + 1, 2);
                    int currentIndex = track.currentIndex;
                    RouteRenderer.drawTrack(null, current, 0, currentIndex, canvas, interactive, outlineWidth, selected && interactive, rangeStart, rangeEnd, -1, true, lineWidth, showHighlight, showSpeedLabels, showTimeLabels, highlighted, currentIndex, dragging, showDirection, colorOverrides, current.style, showElevation, showTimestamps, showInfo, showDetails, false);
                    startIdx = track.currentIndex + 1;
                    endIdx = current.count() - 1;
                    outline = outlineWidth;
                    selectedPass = selected && interactive;
                    rs = rangeStart;
                    re = rangeEnd;
                    lineW = lineWidth;
                    showHl = showHighlight;
                    showSpd = showSpeedLabels;
                    showTime = showTimeLabels;
                    hl = highlighted;
                    anchor = track.currentIndex;
                    dragFlag = false;
                    showDir = showDirection;
                    colors = colorOverrides;
                    trackStyle = current.style;
                    showElev = showElevation;
                    showTs = showTimestamps;
                    showInf = showInfo;
                    showDet = showDetails;
                    fullFlag = false;
                } else {
                    // Otherwise the whole track is drawn once, with the layer's dragging and
                    // fullRedraw values.
                    startIdx = 0;
                    endIdx = current.count() - 1;
                    outline = outlineWidth;
                    selectedPass = selected && interactive;
                    rs = rangeStart;
                    re = rangeEnd;
                    lineW = lineWidth;
                    showHl = showHighlight;
                    showSpd = showSpeedLabels;
                    showTime = showTimeLabels;
                    hl = highlighted;
                    anchor = track.currentIndex;
                    dragFlag = dragging;
                    showDir = showDirection;
                    colors = colorOverrides;
                    trackStyle = current.style;
                    showElev = showElevation;
                    showTs = showTimestamps;
                    showInf = showInfo;
                    showDet = showDetails;
                    fullFlag = fullRedraw;
                }
                RouteRenderer.drawTrack(null, current, startIdx, endIdx, canvas, interactive, outline, selectedPass, rs, re, -1, true, lineW, showHl, showSpd, showTime, hl, anchor, dragFlag, showDir, colors, trackStyle, showElev, showTs, showInf, showDet, fullFlag);
            }
        }
    }

    /**
     * Starting a drag removes both flags, and with them the selected range.
     */
    @Override
    public void setDragging(boolean dragging) {
        super.setDragging(dragging);
        if (dragging) {
            clearStartMarker();
            clearEndMarker();
        }
    }

    /**
     * Derives the range from the flags. Examples: none set gives -1 to Integer.MAX_VALUE, and only
     * the end flag at 5 gives 5 to Integer.MAX_VALUE. Only the start flag at 7 gives -1 to 7.
     * Start 10 and end 3 give 3 to 10, since the smaller index becomes rangeStart.
     */
    public void updateRange() {
        if (this.startMarkerIndex == -1 && this.endMarkerIndex == -1) {
            this.rangeEnd = Integer.MAX_VALUE;
        } else {
            if (this.startMarkerIndex == -1) {
                this.rangeEnd = Integer.MAX_VALUE;
                this.rangeStart = this.endMarkerIndex;
                return;
            } else if (this.endMarkerIndex != -1) {
                this.rangeStart = this.startMarkerIndex > this.endMarkerIndex ? this.endMarkerIndex : this.startMarkerIndex;
                this.rangeEnd = this.startMarkerIndex > this.endMarkerIndex ? this.startMarkerIndex : this.endMarkerIndex;
                return;
            } else {
                this.rangeEnd = this.startMarkerIndex;
            }
        }
        this.rangeStart = -1;
    }

    @Override
    public void setVisible(boolean visible) {
        this.track.visible = visible;
    }

    public void clearColorOverrides() {
        this.colorOverrides.removeAllElements();
    }

    /**
     * Steps back from loadTrack by releasing the current track and returning previousTrack, which
     * must be set, as canUndo reports. setRange then re-places the flags at the saved startIndex
     * and endIndex, clearing them when those are -1 and Integer.MAX_VALUE.
     */
    public void restoreTrack() {
        this.track.release();
        this.track = this.previousTrack;
        this.previousTrack = null;
        setRange(this.startIndex, this.endIndex);
        GameEngine.uiManager.refreshLayout();
    }

    public void resumeAnimation() {
        this.animation.resume();
    }

    public double getAnimationProgress() {
        return this.animation.progress;
    }

    public int getStartMarkerIndex() {
        return this.startMarkerIndex;
    }

    public String getDescription() {
        return this.track.getGroup();
    }

    public String getTitle() {
        return this.track.getName();
    }

    /**
     * Drag callbacks for one flag, type 0 for the start flag and 1 for the end flag. Both activate
     * and deactivate snap the flag's index to a nearby track point. Deactivate also moves the
     * widget onto that point and rebinds TrackInfoDialog.
     */
    class MarkerDragHandler implements Widget.StateListener {
        int markerType;

        MarkerDragHandler(int type) {
            this.markerType = type;
        }

        @Override
        public void onActivate() {
            updateMarker();
        }

        @Override
        public void onDeactivate() {
            updateMarker();
            if (this.markerType == 0) {
                if (startMarkerIndex >= 0) {
                    Track current = track;
                    if (current != null && current.count() > endMarkerIndex) {
                        RouteLayer layer = RouteLayer.this;
                        layer.startMarker.setItem(layer.track.getChild(layer.startMarkerIndex).clone());
                        TrackInfoDialog binder = TrackInfoDialog.getInstance();
                        RouteLayer owner = RouteLayer.this;
                        binder.bindSessionMode(owner, owner.startMarkerIndex, false, 0);
                        return;
                    }
                    return;
                }
                return;
            }
            // Only an index inside the track moves the widget onto a clone of that point.
            if (endMarkerIndex >= 0) {
                Track current = track;
                if (current != null && current.count() > endMarkerIndex) {
                    RouteLayer layer = RouteLayer.this;
                    layer.endMarker.setItem(layer.track.getChild(layer.endMarkerIndex).clone());
                    TrackInfoDialog binder = TrackInfoDialog.getInstance();
                    RouteLayer owner = RouteLayer.this;
                    binder.bindSessionMode(owner, owner.endMarkerIndex, false, 1);
                }
            }
        }

        // Snaps the dragged marker to the nearest track point around its position.
        void updateMarker() {
            // The search box is centered on the widget's position, with a half-size of 3 line
            // heights scaled by the host's angle and rotation. Example: lineHeight 20 gives half
            // 60 and a box 120*angle wide by 120*rotation high.
            IntPoint position = (markerType == 0 ? startMarker : endMarker).getItem();
            SceneHost host = GameEngine.getNetworkManager();
            double angle = host.getAngle();
            double rotation = host.getRotation();
            int half = GameEngine.lineHeight * 2 * 3 / 2;
            double radius = half;
            double size;
            IntRect area = new IntRect(position.x - radius * angle, position.y - radius * rotation, angle * (size = half * 2), rotation * size);
            int[] hits = new int[3];
            track.findNearestHit(host.getCount(), area, hits);
            // findNearestHit fills three candidates; the first that is not -1 is used, in the
            // order hits[0], hits[1], hits[2].
            int hit = hits[0];
            int one = 1;
            if (hit == -1) {
                hit = hits[1];
                if (hit == -1) {
                    hit = hits[2];
                }
            }
            // With no hit, the index stays as it was; updateRange still runs.
            if (hit >= 0) {
                if (markerType == 0) {
                    startMarkerIndex = hit;
                } else {
                    endMarkerIndex = hit;
                }
                TrackInfoDialog.getInstance().bindSessionMode(RouteLayer.this, hit, false, markerType == 0 ? 0 : one);
            }
            updateRange();
        }
    }
}
