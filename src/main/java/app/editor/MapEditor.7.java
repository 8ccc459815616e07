package app.editor;

import app.anchor.WaypointScreen;
import app.GameEngine;
import app.GeoPoint;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;
import edit.EditAction;
import edit.PointEdit;
import grid.GridModel;
import license.LicenseManager;
import app.map4.ElementLayer;
import app.map4.Track;
import app.geo.mark.NavigationEngine;
import panel.Panel;
import app.slot.SharedSlot;
import track.TrackPointDialog;
import app.ui2.Component;
import ui.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.IntPoint;
import app.util.IntRect;
import app.util.KeyMapConfig;
import util.MarkedPoint;
import app.util.TrackPoint;
import waypoint.Waypoint;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

// Map editor layer: keeps the stack of annotations being edited and drives the edit toolbar
public class MapEditor extends ElementLayer implements Listener {
    TrackPoint draggedPointBackup;
    ArrayList<TrackPoint> selectedPointBackups;
    int selectStartX;
    int selectStartY;
    int selectEndX;
    int selectEndY;
    public boolean enabled = true;
    Stack<EditAction> history = new Stack<>();
    public ItemListView mapView = new ItemListView();
    private ActionHistory<Annotation> history2 = new ActionHistory<>();
    String title = "";
    boolean dirty3 = false;
    boolean pendingChanges = false;
    final boolean fromBytes;
    public boolean allowsSplit;
    public boolean autoLayout;
    public boolean canSubmit;
    public boolean armed;
    public boolean compactMode;
    public boolean autoCenter;
    final int actionCode1;
    final int actionCode2;
    final int actionCode3;
    final int actionCode4;
    final int actionCode5;
    final int actionCode6;
    final int actionCode7;
    final int actionCode8;
    final int actionCode9;
    final int actionCode10;
    final int actionCode11;
    final int actionCode12;
    final int actionCode13;
    final int actionCode14;
    final int actionCode15;
    final int actionCode16;
    final int actionCode17;
    final int actionCode18;
    final int actionCode19;
    final int actionCode20;
    final int actionCode21;
    final int actionCode22;
    final int actionCode23;
    final int actionCode24;
    final int actionCode25;
    final int actionCode26;
    final int actionCode27;
    final int actionCode28;
    final int actionCode29;
    final int actionCode30;
    final int actionCode31;
    final int actionCode32;
    final int actionCode33;
    final int actionCode34;
    final int actionCode35;
    public String fileName;
    Vector<MenuItem> itemsB;
    boolean modified;
    Panel currentPanel;
    GeoPoint activePoint;
    int activePointIndex;
    boolean rangeSelecting;
    Vector<Integer> selectedIndices;
    int dragScreenX;
    int dragScreenY;
    Annotation savedAnnotation;
    final int actionCode36;

    public void triggerSave() {
        // Sends the same code as the toolbar's save entry, then closes the popup.
        onEvent(new NamedItem(111L));
        GameEngine.uiManager.hidePopup();
    }

    public void triggerPrimaryAction() {
        onEvent(new NamedItem(101L));
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (!visible) return false;
        if (keyCode == KeyMapConfig.SELECT) {
            // pick at the centre of the screen
            return tryPick(viewport.getScreenRect().getCenterX(), viewport.getScreenRect().getCenterY());
        }
        // Undo is handled here before the base class sees the key.
        if (keyCode == KeyMapConfig.UNDO) return undoLast();
        return super.keyPressed(keyCode);
    }

    public RouteLayer currentGroup() {
        // Only the active, last entry counts; a route lower in the stack gives null.
        if (history2.size() > 0) {
            final Object lastItem = history2.lastElement();
            if (lastItem instanceof RouteLayer) return ((RouteLayer) lastItem);
        }
        return null;
    }

    public void finishEdit2() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            if (activeRoute.hasTrackData()) {
                activeRoute.stopRecording();
            } else if (fileName.endsWith("9." + GameEngine.getLocalizedString(588) + ".ltt")
                       && GameEngine.startTime / 1000L - GameEngine.getLongSetting("OTNT", 0L) < 86400L
                       || LicenseManager.getLicenseStatus("ODM") >= 0
                       || GameEngine.getStorage().isUnlocked()) {
                // getRecentWaypoints can return null here.
                activeRoute.loadTrackSimple(getRecentWaypoints());
                NavigationEngine.getInstance().display = (this);
            } else {
                GameEngine.showMessage(GameEngine.inputState.getLicenseMessage());
            }
        }
        GameEngine.uiManager.hidePopup();
        refreshToolbar();
    }

    public byte[] serialize() {
        final GpsFile container = new GpsFile();
        // Annotations are written in stack order, oldest first. The layer name becomes the file
        // title and the title field becomes the description.
        for (int i = 0; i < history2.size(); i++)
            container.addFromSource(history2.get(i));

        container.title = getName();
        container.description = title;
        return container.toBinary();
    }

    public void refreshToolbar() {
        // When another layer is the root, editing state is reset and no toolbar is shown.
        if (GameEngine.getNetworkManager().getRoot() != this) {
            resetEditState();
            return;
        }
        // A toolbar already on screen is reset before the menu is rebuilt from scratch.
        if (mapView.isShownIn(GameEngine.uiManager)) {
            resetEditState();
        }
        mapView.setListener(this);
        final MenuItem rootMenu = mapView.getRootItem();
        rootMenu.clearItems();
        Annotation lastEntry = null;
        if (history2.size() > 0) {
            lastEntry = history2.lastElement();
        }
        boolean graphEditing = false;
        if (lastEntry instanceof RouteLayer || lastEntry instanceof GraphView) {
            AbstractAnnotation graph = (AbstractAnnotation) lastEntry;
            graphEditing = graph.selected;
            final boolean draggingState = graph.isDragging();
            if (graphEditing) {
                int cachedIndex;
                // A non-negative cachedIndex switches the toolbar to a five-way choice. The entry
                // whose position, 1 to 5, equals cachedIndex shows its coloured icon and the rest
                // show gray ones; cachedIndex 2 highlights only the tent.
                if (lastEntry instanceof RouteLayer && (cachedIndex = ((RouteLayer) lastEntry).cachedIndex) >= 0) {
                    rootMenu.addItemWithHint(182, GameEngine.getLocalizedString(577), cachedIndex == 1 ? "turn.png" : "turn_gray.png");
                    rootMenu.addItemWithHint(183, GameEngine.getLocalizedString(578), cachedIndex == 2 ? "tent.png" : "tent_gray.png");
                    rootMenu.addItemWithHint(184, GameEngine.getLocalizedString(579), cachedIndex == 3 ? "water.png" : "water_gray.png");
                    rootMenu.addItemWithHint(185, GameEngine.getLocalizedString(580), cachedIndex == 4 ? "custom.png" : "custom_gray.png");
                    rootMenu.addItemWithHint(186, GameEngine.getLocalizedString(581), cachedIndex == 5 ? "delete2.png" : "delete2_gray.png");
                    rootMenu.addItemWithHint(120, GameEngine.getLocalizedString(131), "close.png");
                } else {
                    rootMenu.addItemWithHint(124,
                                             GameEngine.getLocalizedString(582),
                                             draggingState ? "append.png" : "append_gray.png");
                    rootMenu.addItemWithHint(157,
                                             modified ? GameEngine.getLocalizedString(583)
                                                      : GameEngine.getLocalizedString(584),
                                             modified ? "select.png" : "pointer.png");
                    rootMenu.addItemWithHint(156, GameEngine.getLocalizedString(7), "delete2.png");
                    if (lastEntry instanceof RouteLayer && allowsSplit) {
                        rootMenu.addItemWithHint(176, GameEngine.getLocalizedString(60),
                                                 "modify.png");
                    }
                    rootMenu.addItemWithHint(178, GameEngine.getLocalizedString(633),
                                             history.size() > 0 ? "undo2.png" : "undo3.png");
                    if (itemsB.size() > 0) {
                        for (int i = 0; i < itemsB.size(); i++) {
                            rootMenu.appendItem(itemsB.get(i));
                        }
                    }
                    if (autoLayout) {
                        rootMenu.addItemWithHint(120, GameEngine.getLocalizedString(131), "close.png");
                    }
                    if (canSubmit) {
                        // The save entry appears only when armed and the current input name
                        // differs from this layer's name.
                        if (armed && (GameEngine.inputState.getCurrentName().equals(getName()) == false)) {
                            rootMenu.addItemWithHint(111, GameEngine.getLocalizedString(635), "save.png");
                        }
                        rootMenu.addItemWithHint(106, GameEngine.getLocalizedString(1453), "ok2.png");
                    }
                }
            }
        }
        // Outside graph editing, modified is always cleared, so a later press cannot start a range
        // selection from it.
        if (graphEditing == false)
            modified = (false);
        boolean waypointEditing = dirty3 && compactMode == false;
        if (graphEditing == false && waypointEditing) {
            rootMenu.addItemWithHint(174, GameEngine.getLocalizedString(587), "plus.png");
            rootMenu.addItemWithHint(156, GameEngine.getLocalizedString(7), "delete2.png");
            if (lastEntry instanceof RouteLayer && allowsSplit) {
                rootMenu.addItemWithHint(176, GameEngine.getLocalizedString(60), "modify.png");
            }
            rootMenu.addItemWithHint(178, GameEngine.getLocalizedString(633),
                                     history.size() > 0 ? "undo2.png" : "undo3.png");
            rootMenu.addItemWithHint(179, GameEngine.getLocalizedString(1453), "ok2.png");
        }
        // With sscbtEnabled the menu is built but never shown.
        if (GameEngine.sscbtEnabled) {
            GameEngine.uiManager.hidePopup();
        } else if (rootMenu.getItemCount() > 0) {
            mapView.browseMode = 1;
            mapView.setViewMode(3);
            mapView.setAlignFlags(9);
            final IntRect bounds = GameEngine.uiManager.screenBounds;
            final int anchorX = bounds.x + (bounds.width / 2);
            // The popup is centred horizontally and sits four line heights above the bottom edge,
            // less the bottom inset. A screen at y 0 with height 800, lineHeight 20 and no inset
            // gives anchorY 720.
            final int anchorY = bounds.y + bounds.height - (GameEngine.lineHeight << 2) - GameEngine.uiManager.getBottomInset();
            mapView.setPosition2(anchorX, anchorY);
            GameEngine.uiManager.showPopup(mapView, false);
        }
    }

    @Override
    public boolean pointerPressed(int x, int y) {
        if (visible && GameEngine.getNetworkManager().getRoot() == this) {
            if (super.pointerPressed(x, y)) {
                return true;
            }
            final int radius = GameEngine.lineHeight;
            final int left = x - radius;
            // The map corners come from the screen's lower-left and upper-right corners. The width
            // and height below assume bottomRight lies above and to the right of topLeft on the
            // map. The map box is then widened by one unit on every side.
            final IntPoint topLeft = GameEngine.getNetworkManager().screenToMap(left, y + radius);
            final int top = y - radius;
            final IntPoint bottomRight = GameEngine.getNetworkManager().screenToMap(x + radius, top);
            // hit areas around the touch point, in map and in screen coordinates
            final IntRect mapArea = new IntRect(topLeft.x - 1, topLeft.y - 1,
                                                bottomRight.x - topLeft.x + 2, bottomRight.y - topLeft.y + 2);
            // With a radius of 20 and a press at (100, 200), the touch square starts at (80, 180)
            // and is 40 by 40.
            final IntRect touchArea = new IntRect(left, top, radius * 2, radius * 2);
            if (history2.size() > 0) {
                final AbstractAnnotation entry = (AbstractAnnotation) history2.lastElement();
                if (entry instanceof RouteLayer) {
                    if (!entry.selected) {
                        return false;
                    }
                    // In selection mode, or once modified is set, a press starts a range
                    // selection. Its start and end both sit at the press point, and earlier
                    // selected indices are dropped.
                    if (dirty3 && (GameEngine.selectionModeEnabled || modified)) {
                        selectStartX = x;
                        selectStartY = y;
                        selectEndX = x;
                        selectEndY = y;
                        selectedIndices.clear();
                        rangeSelecting = true;
                        return true;
                    }
                    final RouteLayer route = (RouteLayer) entry;
                    int index = route.findPoint(touchArea, mapArea);
                    if (index < 0) {
                        index = route.findPointInRect(mapArea);
                    }
                    if (index >= 0) {
                        // Pressing the point that is already selected starts moving it. Copies are
                        // kept first, so the earlier positions stay available after the move: of
                        // every selected point when there is a multi-selection, otherwise only of
                        // this one.
                        if (route.track.selectedIndex == index) {
                            final TrackPoint point = ((Track) route.getModel()).getPoint(index);
                            activePoint = point;
                            if (selectedIndices != null && selectedIndices.size() > 0) {
                                selectedPointBackups = new ArrayList<>();
                                for (Integer selected : selectedIndices) {
                                    selectedPointBackups.add((TrackPoint) route.track.getPoint(selected).clone());
                                }
                            } else {
                                draggedPointBackup = (TrackPoint) point.clone();
                            }
                            activePointIndex = index;
                            // While the route is dragging, the point's screen position is kept in
                            // dragScreenX and dragScreenY.
                            if (route.isDragging()) {
                                entry.moving = true;
                                final IntPoint screenPoint = viewport.toScreen(route.track.getPoint(index));
                                dragScreenX = screenPoint.x;
                                dragScreenY = screenPoint.y;
                            }
                            return true;
                        }
                        // A press on another point only becomes active if that point is in the
                        // multi-selection. Any other hit is not consumed.
                        if (!route.isDragging()) {
                            if (selectedIndices != null && selectedIndices.size() > 0) {
                                for (Integer selected : selectedIndices) {
                                    if (selected.intValue() == index) {
                                        final TrackPoint point = ((Track) route.getModel()).getPoint(index);
                                        activePoint = point;
                                        activePointIndex = index;
                                        if (selectedIndices != null && selectedIndices.size() > 0) {
                                            selectedPointBackups = new ArrayList<>();
                                            for (Integer other : selectedIndices) {
                                                selectedPointBackups.add((TrackPoint) route.track.getPoint(other).clone());
                                            }
                                        } else {
                                            draggedPointBackup = (TrackPoint) point.clone();
                                        }
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                } else if (entry instanceof GraphView) {
                    if (!entry.selected) {
                        return false;
                    }
                    // && binds tighter than ||, so here modified alone starts a range selection,
                    // without dirty3.
                    if (dirty3 && GameEngine.selectionModeEnabled || modified) {
                        selectStartX = x;
                        selectStartY = y;
                        selectEndX = x;
                        selectEndY = y;
                        selectedIndices.clear();
                        rangeSelecting = true;
                        return true;
                    }
                    final GraphView graph = (GraphView) entry;
                    final int index = graph.item.track.findPointIn(mapArea);
                    if (index >= 0) {
                        final Track track = graph.item.track;
                        // Only the point already selected in the graph's track can be grabbed, and
                        // no backup copy is taken.
                        if (track.selectedIndex == index) {
                            activePoint = track.getPoint(index);
                            activePointIndex = index;
                            return true;
                        }
                        return false;
                    }
                } else if (entry instanceof GridAnnotation && entry.selected) {
                    // Grid annotations handle presses themselves, and only while selected.
                    return entry.handlePress(x, y);
                }
            }
        }
        return false;
    }

    public Vector<GridAnnotation> getGridAnnotations() {
        final Vector<GridAnnotation> result = new Vector<>();
        for (Annotation annotation : history2)
            if (annotation instanceof GridAnnotation) result.add(((GridAnnotation) annotation));
        return result;
    }

    void syncPanel() {
        final Component panel = currentPanel;
        if (panel != null && panel.isDestroyed() == false) {
            // history2 must be non-empty here, since lastElement throws NoSuchElementException on
            // an empty Vector.
            final AbstractAnnotation anno = ((AbstractAnnotation) history2.lastElement());
            if (currentPanel instanceof ColourListener) {
                // nothing to refresh
            } else if (currentPanel instanceof WaypointScreen) {
                if (anno instanceof MarkerAnnotation) {
                    ((WaypointScreen) currentPanel).setEntry(((MarkerAnnotation) anno).item);
                }
            } else if (currentPanel instanceof EditRoutePanel) {
                // nothing to refresh
            } else if (currentPanel instanceof EventType) {
                // nothing to refresh
            } else if (currentPanel instanceof EditItemPanel && anno instanceof RouteLayer) {
                ((EditItemPanel) currentPanel).bind(((RouteLayer) anno), (this));
            }
        }
    }

    @Override
    public boolean pointerReleased(int x, int y) {
        if (!visible) return false;
        if (history2.size() > 0) {
            Object lastEntry = history2.lastElement();
            if (lastEntry instanceof RouteLayer || lastEntry instanceof GraphView) {
                final AbstractAnnotation selected = ((AbstractAnnotation) lastEntry);
                // A release after a drag only ends the drag and rebuilds the toolbar; no pick or
                // menu follows.
                if (selected.isDragging()) {
                    selected.setDragging(false);
                    refreshToolbar();
                    return true;
                }
            }
        }
        if (GameEngine.getNetworkManager().getRoot() == this) {
            if (canSubmit) {
                // In submit mode the release is never consumed, and only devices without a touch
                // screen get the limited menu.
                if (GameEngine.isTouchScreen() == false) new PointMenuListener(this).showLimitedMenu(x, y);
            } else if (dirty3 || SharedSlot.isEmpty() == false) {
                // A release that picks nothing opens the point menu at that spot.
                if (tryPick(x, y) == false) new PointMenuListener(this).showMenu(x, y);
                refreshToolbar();
                return true;
            }
        }
        return false;
    }

    public Vector<MarkerAnnotation> getMarkers() {
        final Vector<MarkerAnnotation> result = new Vector<>();
        for (Annotation annotation : history2)
            if (annotation instanceof MarkerAnnotation) result.add(((MarkerAnnotation) annotation));
        return result;
    }

    // Centres the map on the mean of all edited points and fits them on screen
    public void centerOnAll() {
        final Vector<GeoPoint> points = new Vector<>();
        for (int i = 0; i < history2.size(); i++) {
            Annotation element = history2.get(i);
            if (element instanceof RouteLayer) {
                final Vector<?> track = ((Track) ((RouteLayer) element).getModel()).getPoints();
                for (int j = 0; j < track.size(); j++)
                    points.addElement((GeoPoint) track.get(j));
            } else if (element instanceof MarkerAnnotation)
                points.addElement(((MarkerAnnotation) element).view.selectFirstVisible());
            else if (element instanceof GraphView) {
                final Vector<?> track = ((GraphView) element).item.track.getPoints();
                // The last point of each graph track is left out. An empty track adds nothing,
                // since size() - 1 is then -1.
                for (int j = 0; j < (track.size() - 1); j++)
                    points.addElement((GeoPoint) track.get(j));
            }
        }
        if (points.size() > 0) {
            GeoPoint[] trackArray = new GeoPoint[points.size()];
            points.copyInto(trackArray);
            double sumA = 0.0;
            int count = 0;
            double sumB = 0.0;
            for (int j = 0; j < trackArray.length; j++) {
                IntPoint mark = trackArray[j];
                sumA += mark.x;
                sumB += mark.y;
                count++;
            }
            // The centre is the mean of the coordinates, truncated toward zero by the int cast.
            // For example, x values 10 and 13 average 11.5, which gives 11. The coordinate state
            // of the first point is used for the result.
            viewport.setCenter(new GeoPoint((int) (sumA / count), (int) (sumB / count), trackArray[0].coordState));
            // A single point has no extent, so only the centre moves and the zoom is kept.
            if (points.size() > 1) {
                viewport.fitBounds(trackArray);
            }
        }
    }

    public Vector<GraphView> getGraphs() {
        final Vector<GraphView> result = new Vector<>();
        for (Annotation annotation : history2)
            if (annotation instanceof GraphView) result.add(((GraphView) annotation));
        return result;
    }

    @Override
    public void update() {
        // Dragging on the active route is stopped before editing state is reset, then any drag on
        // the active entry ends.
        if (dirty3 && history2.size() > 0) {
            Object lastEntry = history2.lastElement();
            if (lastEntry instanceof RouteLayer) {
                final RouteLayer route = ((RouteLayer) lastEntry);
                if (route.isDragging()) {
                    route.setDragging(false);
                }
            }
        }
        resetEditState();
        if (getHistorySize() > 0) getLastEntry().endDrag();
    }

    public Vector<RouteLayer> getRoutes() {
        Vector<RouteLayer> result = new Vector<>();
        // Routes come back newest first, and only those with handleSize 0.
        for (int i = history2.size() - 1; i >= 0; i--) {
            AbstractAnnotation entry = (AbstractAnnotation) history2.get(i);
            if (entry instanceof RouteLayer && entry.handleSize == 0) result.add(((RouteLayer) entry));
        }
        return result;
    }

    public ItemListView getMapView() {
        return mapView;
    }

    public int getHistorySize() {
        return history2.size();
    }

    // Prefers an empty track, otherwise the one whose last point is the most recent
    public Track getLatestTrack() {
        // Scans from newest to oldest. An entry with handleSize 0 is cast to RouteLayer, so such
        // an entry must always be a route. An empty track is returned at once. Otherwise the first
        // track seen is taken, and later ones replace it only with a strictly greater last-point
        // time, so on ties the newer entry stays.
        int bestTime = 0;
        Track bestTrack = null;
        for (int i = history2.size() - 1; i >= 0; i--) {
            final AbstractAnnotation entry = (AbstractAnnotation) history2.get(i);
            if (entry.handleSize == 0) {
                final Track track = ((RouteLayer) entry).track;
                if (track.getPointCount() == 0) return track;
                if (bestTrack == null) {
                    if (track.getPointCount() > 0) bestTime = track.getLastPoint().time;
                } else if (track.getPointCount() > 0 && track.getLastPoint().time > bestTime) {
                    bestTime = track.getLastPoint().time;
                } else continue;
                bestTrack = track;
            }
        }

        return bestTrack;
    }

    public double getTotalDistance() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return (activeRoute.track.getLength());
        }
        return 0.0;
    }

    void showPointEditor(NamedItem item) {
        final AbstractAnnotation entry = (AbstractAnnotation) history2.lastElement();
        if (entry instanceof RouteLayer) {
            final RouteLayer route = (RouteLayer) entry;
            final Object payload = item.payload;
            // A null payload means the route's currently selected point.
            final int index = payload == null ? route.track.selectedIndex : ((Integer) payload).intValue();
            GameEngine.showDialog(TrackPointDialog.getInstance().create(route, index, false));
        }
    }

    /**
     * Returns null, not an empty list, when the setting is not 1 or no marker is present. Markers
     * are listed in stack order, oldest first.
     */
    public ArrayList<Waypoint> getRecentWaypoints() {
        final int mode = GameEngine.getIntSetting("NBM", 1);
        ArrayList<Waypoint> list = null;
        if (mode == 1) {
            for (Annotation annotation : history2) {
                if (annotation instanceof MarkerAnnotation) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(((MarkerAnnotation) annotation).item);
                }
            }
        }
        return list;
    }

    void editPointType(NamedItem item) {
        final AbstractAnnotation entry = (AbstractAnnotation) history2.lastElement();
        if (entry instanceof RouteLayer) {
            final RouteLayer route = (RouteLayer) entry;
            // The payload must be an Integer; a null payload fails on unboxing.
            final int index = (Integer) item.payload;
            final TrackPoint point = route.track.getPoint(index);
            final String label = point instanceof MarkedPoint ? ((MarkedPoint) point).label : "";
            GameEngine.showDialog(new OptionList(GameEngine.getLocalizedString(589), GameEngine.inputState.getInputMode(), true, label, new SelectionListener2() {
                @Override
                public void onClosed(int code) {}

                @Override
                public boolean onSelected(int code, int extra, Object value) {
                    // "0" turns a marked point back into a plain one. A point that is already
                    // plain is left as it is, and no undo step is recorded.
                    final String choice = (String) value;
                    if (choice.equals("0")) {
                        // back to a plain track point
                        final TrackPoint current = route.track.getPoint(index);
                        if (current instanceof MarkedPoint) {
                            if (MapEditor.this.history != null) {
                                // The undo entry holds a copy taken before the conversion, so
                                // undoing restores the marked point.
                                MapEditor.this.pushUndo(new PointEdit(route, index, (TrackPoint) current.clone()));
                            }
                            MapEditor.this.markChanged();
                            route.track.convertToPlain(index);
                        }
                    } else {
                        final TrackPoint current = route.track.getPoint(index);
                        if (current instanceof TrackPoint) {
                            route.track.convertToMark(index);
                        }
                        if (MapEditor.this.history != null) {
                            // current was read before convertToMark, so the copy is of the point
                            // as it was before the change.
                            MapEditor.this.pushUndo(new PointEdit(route, index, (TrackPoint) current.clone()));
                        }
                        MapEditor.this.markChanged();
                        final MarkedPoint marked = (MarkedPoint) route.track.getPoint(index);
                        marked.state = 0;
                        // Any other choice must parse as an integer, or parseInt throws
                        // NumberFormatException. The state is reset to 0 before the type is set.
                        marked.setType(Integer.parseInt(choice));
                    }
                    return true;
                }
            }));
        }
    }

    public void placeAt(int x, int y) {
        placePoint(x, y, -1, -1, -1, true);
    }

    public RouteLayer findRouteWithTrack() {
        for (int i = 0; i < history2.size(); i++) {
            final AbstractAnnotation entry = (AbstractAnnotation) history2.get(i);
            if (entry instanceof RouteLayer) {
                final RouteLayer route = (RouteLayer) entry;
                if (route.hasTrackData()) {
                    return route;
                }
            }
        }
        return null;
    }

    /**
     * Without an active route, the range count is 0, the stats are null and the distances are 0.0.
     */
    public int getRangeCount() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return activeRoute.track.countInRange(activeRoute.rangeStart, activeRoute.rangeEnd);
        }
        return 0;
    }

    public void addToolbarItem(MenuItem item) {
        // An item already present by equals is not added again, so the toolbar never lists it
        // twice.
        if (!itemsB.contains(item)) {
            itemsB.add(item);
        }
    }

    public int[] getRangeStats() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            return activeRoute.track.statsInRange(activeRoute.rangeStart, activeRoute.rangeEnd);
        }
        return null;
    }

    @Override
    public void show() {
        // Centring runs before the layer is shown, so it appears already framed.
        if (autoCenter) {
            centerOnAll();
        }
        super.show();
    }

    public GridAnnotation addGrid(GridModel model) {
        // The change is recorded before the grid is pushed. Pushing ends any drag on the previous
        // active entry and makes the grid active.
        markChanged();
        final GridAnnotation grid = new GridAnnotation(this, model);
        history2.addElement(grid);
        refreshToolbar();
        return grid;
    }

    public double getRangeDistance() {
        final RouteLayer activeRoute = currentGroup();
        if (activeRoute != null) {
            activeRoute.isDragging();
            return activeRoute.track.distanceInRange(activeRoute.rangeStart, activeRoute.rangeEnd) + 0.0;
        }
        return 0.0;
    }

    public Annotation getLastEntry() {
        if (history2.size() > 0) return history2.lastElement();
        return null;
    }

    // Vector of annotations whose last element is the active one
    class ActionHistory<T extends Annotation> extends Vector<Annotation> {
        @Override
        public void addElement(final Annotation item) {
            if (size() > 0) ((Annotation) lastElement()).endDrag();
            super.add(item);
            item.clearSelection();
        }

        /**
         * Removing and re-adding moves the item to the end, which makes it active. The open panel
         * is then resynced to it.
         */
        public void bringToFront(final Annotation item) {
            super.remove(item);
            addElement(item);
            MapEditor.this.syncPanel();
        }

        /**
         * The list must be non-empty, since the last element is read first. Only when the active
         * entry is discarded does its drag end and the entry beneath it lose its selection.
         * Removing any other entry leaves the active one untouched.
         */
        public void discard(final Annotation item) {
            if (item == get(size() - 1)) {
                item.endDrag();
                super.remove(item);
                if (size() > 0) ((Annotation) lastElement()).clearSelection();
            } else super.remove(item);
        }
    }
}
