package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.chart.AbstractAnnotation;
import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.GridAnnotation;
import app.chart.MarkerAnnotation;
import app.chart.RouteLayer;
import app.map.NavigationLauncher;
import app.map4.ElementLayer;
import app.map4.Track;
import app.ui2.ItemListView;
import app.ui2.Listener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.util.FileUtil;
import app.util.IntPoint;
import app.util.Pair;
import app.util.TrackPoint;

import java.util.Vector;

/**
 * Map layer that edits the annotation on top of undoStack and receives its own menu events as the
 * Listener. Route range bounds use -1 and Integer.MAX_VALUE to mean unset.
 */
public class MapEditor extends ElementLayer implements Listener {
    private AnnotationStack<AbstractAnnotation> undoStack = new AnnotationStack<>();
    boolean dirty3 = false;
    public boolean allowsEditing;
    public boolean allowsSplit;
    public boolean recording;
    private ItemListView drawState;
    final int actionCode125;
    final int actionCode135;
    final int actionCode142;
    final int actionCode157;
    final int actionCode161;
    final int actionCode170;
    final int actionCode171;
    final int actionCode173;
    final int actionCode175;
    final int actionCode176;
    final int actionCode177;
    final int actionCode182;
    final int actionCode183;
    final int actionCode184;
    final int actionCode185;
    final int actionCode186;
    final int actionCode187;
    final int actionCode192;
    final int actionCode207;
    int defaultFontSize;
    public String fileName;
    Vector<MenuItem> extraItems;
    boolean modified;
    Vector<Integer> selectedIndices;
    int anchorY;
    AbstractAnnotation action;


    /**
     * Undoes the latest edit on the annotation at the top of undoStack. Returns false only when
     * dirty3 is unset or the stack is empty. Every other path returns true, even when the top
     * element is a type not handled here.
     */
    boolean undoLast() {
        int count;
        if (!this.dirty3 || this.undoStack.size() <= 0) {
            return false;
        }
        Annotation last = (Annotation) this.undoStack.lastElement();
        if (!(last instanceof RouteLayer)) {
            if (last instanceof GraphView) {
                GraphView graph = (GraphView) last;
                Track route = graph.item.track;
                // Explicitly selected points take precedence over the range. Indices at or beyond
                // the current point count are skipped, and the selection is cleared afterwards.
                if (this.selectedIndices.size() > 0) {
                    for (int i2 = 0; i2 < this.selectedIndices.size(); i2++) {
                        int id = this.selectedIndices.get(i2).intValue();
                        if (route.count() > id) {
                            TrackPoint removed = route.getChild(id);
                            route.removeAt(id, true);
                            if (graph.overlay != null) {
                                graph.overlay.onStateChanged(route, id, removed);
                            }
                        }
                    }
                    markDirty();
                    this.selectedIndices.clear();
                } else {
                    if (graph.selected) {
                        // Same clamping as for route ranges: a lowestValue past the last index
                        // means "to the end", and a negative hoverIndex means "from the start".
                        int hoverIndex = graph.lowestValue;
                        if (hoverIndex >= route.getCount()) {
                            hoverIndex = route.getCount() - 1;
                        }
                        int nIndex = 0;
                        if (graph.hoverIndex >= 0) {
                            nIndex = graph.hoverIndex;
                        }
                        // When the range spans the whole track, only the point at selectedIndex is
                        // removed and the method returns, leaving the range bounds as they are.
                        if (nIndex == 0 && hoverIndex == route.getCount() - 1) {
                            int newI = graph.selectedIndex;
                            markDirty();
                            TrackPoint removed2 = route.getChild(newI);
                            route.removeAt(newI, true);
                            if (graph.overlay != null) {
                                graph.overlay.onStateChanged(route, newI, removed2);
                            }
                            return true;
                        } else {
                            markDirty();
                            // Trim order: the last point if the range reaches it, then the
                            // interior points from high to low, then point 0 if the range starts
                            // there. Example: 10 points with range 2..5 removes 4 and 3 and keeps
                            // both bounds.
                            if (hoverIndex == route.getCount() - 1) {
                                route.removeAt(hoverIndex, true);
                            }
                            for (int i3 = hoverIndex - 1; i3 > nIndex; i3--) {
                                route.removeAt(i3, true);
                            }
                            if (nIndex == 0) {
                                route.removeAt(0, false);
                            }
                        }
                    } else {
                        int hoverIndex2 = graph.lowestValue;
                        if (hoverIndex2 >= route.getCount()) {
                            hoverIndex2 = route.getCount() - 1;
                        }
                        int nIndex2 = 0;
                        if (graph.hoverIndex >= 0) {
                            nIndex2 = graph.hoverIndex;
                        }
                        // With nothing selected and a range covering the whole track, the graph is
                        // handed to addItem instead of being trimmed.
                        if (nIndex2 == 0 && hoverIndex2 == route.getCount() - 1) {
                            addItem(graph);
                            GameEngine.screen.redraw();
                        } else {
                            markDirty();
                            if (hoverIndex2 == route.getCount() - 1) {
                                route.removeAt(hoverIndex2, true);
                            }
                            for (int i4 = hoverIndex2 - 1; i4 > nIndex2; i4--) {
                                route.removeAt(i4, true);
                            }
                            if (nIndex2 == 0) {
                                route.removeAt(0, false);
                            }
                        }
                    }
                    // Reset to the unset range so the next undo doesn't reuse these bounds.
                    graph.lowestValue = Integer.MAX_VALUE;
                    graph.hoverIndex = -1;
                }
            } else if ((last instanceof MarkerAnnotation) || (last instanceof GridAnnotation)) {
                addItem(last);
                GameEngine.screen.redraw();
            }
            return true;
        }
        RouteLayer route2 = (RouteLayer) last;
        // Pending selected indices are handled by applyPendingNotes alone; the range is not
        // touched on this call.
        if (this.selectedIndices.size() > 0) {
            applyPendingNotes();
            return true;
        }
        if (route2.rangeEnd >= route2.track.getCount()) {
            count = route2.track.getCount() - 1;
        } else {
            count = route2.rangeEnd;
        }
        int nIndex3 = route2.rangeStart;
        if (nIndex3 < 0) {
            nIndex3 = 0;
        }
        // For a whole-track range, a selected route removes a point through removePoint(true), and
        // an unselected one is re-added with its range and markers reset. Every other case trims
        // through deleteSelection.
        if (route2.selected) {
            if (nIndex3 == 0 && count == route2.track.getCount() - 1) {
                removePoint(true);
                return true;
            }
        } else if (nIndex3 == 0 && count == route2.track.getCount() - 1) {
            addItem(route2);
            GameEngine.screen.redraw();
            route2.rangeEnd = Integer.MAX_VALUE;
            route2.rangeStart = -1;
            route2.clearStartMarker();
            route2.clearEndMarker();
            return true;
        }
        deleteSelection(false);
        return true;
    }

    /**
     * Builds a new four-entry popup at screen position (i2, i3) with this as listener, separate
     * from the reused drawState.
     */
    void showPointMenu(int i2, int i3) {
        ItemListView manuTemp = new ItemListView();
        manuTemp.setViewMode(1);
        manuTemp.setAlignFlags(9);
        manuTemp.setListener(this);
        MenuItem root = manuTemp.getRootItem();
        root.addItem(159, GameEngine.getLocalizedString(592));
        root.addItem(160, GameEngine.getLocalizedString(591));
        root.addItem(112, GameEngine.getLocalizedString(536));
        root.addItem(158, GameEngine.getLocalizedString(583));
        manuTemp.setPosition2(i2, i3);
        GameEngine.screen.showPopup(manuTemp, true);
        GameEngine.requestRepaint();
    }

    /**
     * Runs the same trimming as the GraphView branch of undoLast, but only when the top of
     * undoStack is a RouteLayer; any other type returns at once. It doesn't check dirty3 or the
     * stack size itself.
     */
    void undoAll() {
        GraphView graph;
        int count;
        Annotation last = (Annotation) this.undoStack.lastElement();
        if (last instanceof RouteLayer) {
            graph = (GraphView) last;
        } else {
            return;
        }
        Track route = graph.item.track;
        if (this.selectedIndices.size() > 0) {
            for (int i2 = 0; i2 < this.selectedIndices.size(); i2++) {
                int id = this.selectedIndices.get(i2).intValue();
                if (route.count() > id) {
                    TrackPoint removed = route.getChild(id);
                    route.removeAt(id, true);
                    if (graph.overlay != null) {
                        graph.overlay.onStateChanged(route, id, removed);
                    }
                }
            }
            markDirty();
            this.selectedIndices.clear();
        } else {
            if (graph.selected) {
                int hoverIndex = graph.lowestValue;
                if (hoverIndex >= route.getCount()) {
                    hoverIndex = route.getCount() - 1;
                }
                int nIndex = 0;
                if (graph.hoverIndex >= 0) {
                    nIndex = graph.hoverIndex;
                }
                if (nIndex == 0 && hoverIndex == route.getCount() - 1) {
                    int newI = graph.selectedIndex;
                    markDirty();
                    TrackPoint removedItem = route.getChild(newI);
                    route.removeAt(newI, true);
                    if (graph.overlay != null) {
                        graph.overlay.onStateChanged(route, newI, removedItem);
                        return;
                    }
                    return;
                }
                markDirty();
                if (hoverIndex == route.getCount() - 1) {
                    route.removeAt(hoverIndex, true);
                }
                for (int i3 = hoverIndex - 1; i3 > nIndex; i3--) {
                    route.removeAt(i3, true);
                }
                if (nIndex == 0) {
                    route.removeAt(0, true);
                }
            } else {
                int hoverIndex2 = graph.lowestValue;
                if (hoverIndex2 >= route.getCount()) {
                    count = route.getCount() - 1;
                } else {
                    count = hoverIndex2;
                }
                int nIndex2 = 0;
                if (graph.hoverIndex >= 0) {
                    nIndex2 = graph.hoverIndex;
                }
                if (nIndex2 == 0 && count == route.getCount() - 1) {
                    addItem(graph);
                    GameEngine.screen.redraw();
                } else {
                    markDirty();
                    if (count == route.getCount() - 1) {
                        route.removeAt(count, true);
                    }
                    for (int i4 = count - 1; i4 > nIndex2; i4--) {
                        route.removeAt(i4, true);
                    }
                    if (nIndex2 == 0) {
                        route.removeAt(0, false);
                    }
                }
            }
            graph.lowestValue = Integer.MAX_VALUE;
            graph.hoverIndex = -1;
        }
    }

    /**
     * Rebuilds the shared drawState popup for the top of undoStack. pointIndex is a touched track
     * point and selectedIndex the start of a touched segment; each is negative when absent. When z
     * is set, entries tied to one picked point are left out and the popup is placed differently.
     */
    void buildMenu(int screenX, int screenY, int pointIndex, int selectedIndex, int targetIndex, boolean z) {
        int pos;
        int dir;
        AbstractAnnotation elem = this.undoStack.lastElement();
        MenuItem root = this.drawState.getRootItem();
        // drawState is reused on every call, so old entries must go first.
        root.clearItems();
        if (elem instanceof RouteLayer) {
            RouteLayer route = (RouteLayer) elem;
            if (route.destroyListener != null) {
                route.destroyListener.onItemRangeMoved(screenX, screenY, route.track, pointIndex, selectedIndex, root);
            }
            if (route.selected) {
                if (pointIndex >= 0) {
                    if (this.allowsEditing && !z) {
                        root.addItemWithAction(112, GameEngine.getLocalizedString(536), this).tag = new Integer(pointIndex);
                        root.addItemWithAction(113, GameEngine.getLocalizedString(589), this).tag = new Integer(pointIndex);
                    }
                    if (!z) {
                        root.addItemWithAction(121, GameEngine.getLocalizedString(590), this).tag = new Integer(pointIndex);
                    }
                    // Split is offered only for interior points; the first and last points are
                    // excluded.
                    if (pointIndex > 0 && pointIndex < route.track.count() - 1 && this.allowsSplit && !z) {
                        root.addItemWithAction(150, GameEngine.getLocalizedString(571), this).tag = new Integer(pointIndex);
                    }
                    if (this.allowsEditing) {
                        MenuItem item = root.addItem(-1, GameEngine.getLocalizedString(610) + "...");
                        if (!z) {
                            item.addItemWithAction(128, GameEngine.getLocalizedString(607), this).tag = new Integer(pointIndex);
                            item.addItemWithAction(129, GameEngine.getLocalizedString(608), this).tag = new Integer(pointIndex);
                        }
                        // Clearing the range is offered only when at least one bound differs from
                        // its unset value.
                        if (route.rangeStart != -1 || route.rangeEnd != Integer.MAX_VALUE) {
                            item.addItemWithAction(130, GameEngine.getLocalizedString(609), this);
                        }
                        addLinkMenu(root);
                    }
                } else if (selectedIndex >= 0) {
                    // Snap the touched position onto the segment that follows the selected point.
                    IntPoint point2 = mapView.toMapPoint(screenX, screenY);
                    // Reads point selectedIndex + 1, so selectedIndex must be below the last
                    // index. The tag pairs the segment start index with the snapped position.
                    IntPoint segmentStart = route.track.getChild(selectedIndex);
                    IntPoint segmentEnd = route.track.getChild(selectedIndex + 1);
                    IntPoint temp = FileUtil.nearestPointOnSegment(point2.x, point2.y, segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y);
                    point2.x = temp.x;
                    point2.y = temp.y;
                    root.addItemWithAction(122, GameEngine.getLocalizedString(596), this).tag = new Pair(new Integer(selectedIndex), point2);
                }
                if (GameEngine.getIntSetting("STAM", 0) == 1) {
                    root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
                }
            } else {
                isLocked();
                if (!this.dirty3) {
                    if (route.track.style == null) {
                        // pos and dir choose the point the "picked" navigation and link entries
                        // refer to. A touched interior point gives dir 0; otherwise a touched
                        // interior segment gives its end at pos + dir; otherwise pos is -1.
                        // Example: touching segment 3 to 4 gives pos 3 and dir 1, so pickedPoint
                        // is point 4.
                        if (pointIndex > 0 && pointIndex < route.track.count() - 1) {
                            pos = pointIndex;
                            dir = 0;
                        } else if (selectedIndex > 0 && selectedIndex < route.track.count() - 1) {
                            pos = selectedIndex;
                            dir = 1;
                        } else {
                            pos = -1;
                            dir = 0;
                        }
                        if (!GameEngine.inputState.getUserName().equals(getName()) && this.fileName != null) {
                            root.addItemWithAction(105, GameEngine.getLocalizedString(606), this);
                            root.addItemWithAction(205, GameEngine.getLocalizedString(585), this);
                        }
                        if (this.recording && this.fileName == null) {
                            root.addItemWithAction(111, GameEngine.getLocalizedString(this.fileName == null ? 688 : 635), this);
                        }
                        int numMapApps = NavigationLauncher.countMapApps();
                        if (numMapApps > 0 && GameEngine.getStorage().hasPosition()) {
                            MenuItem item2 = root.addItemWithAction(-1, GameEngine.getLocalizedString(1457), this);
                            TrackPoint firstPoint = route.track.getFirstPoint();
                            TrackPoint pickedPoint = !z ? route.track.getChild(pos + dir) : null;
                            TrackPoint lastPoint = route.track.getLastPoint();
                            // With one map app, the destinations go straight into the submenu
                            // through routeAny. With several, each destination gets a submenu with
                            // one entry per installed app. In both cases the current position is
                            // read when an entry is chosen, not when the menu is built.
                            if (numMapApps == 1) {
                                Listener listener = new Listener() {
                                    @Override
                                    public void onEvent(NamedItem item) {
                                        new NavigationLauncher().routeAny(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone());
                                    }
                                };
                                item2.addItemWithData(-1, GameEngine.getLocalizedString(1458), listener, firstPoint);
                                if (!z) {
                                    item2.addItemWithData(-1, GameEngine.getLocalizedString(1459), listener, pickedPoint);
                                }
                                item2.addItemWithData(-1, GameEngine.getLocalizedString(1460), listener, lastPoint);
                            } else if (numMapApps > 1) {
                                MenuItem item3 = item2.addItem(-1, GameEngine.getLocalizedString(1458));
                                // item4 stays null when z is set; every use below sits under the
                                // same !z check.
                                MenuItem item4 = null;
                                if (!z) {
                                    item4 = item2.addItem(-1, GameEngine.getLocalizedString(1459));
                                }
                                MenuItem item5 = item2.addItem(-1, GameEngine.getLocalizedString(1460));
                                if (NavigationLauncher.isAmapInstalled()) {
                                    Listener listener2 = new Listener() {
                                        @Override
                                        public void onEvent(NamedItem item) {
                                            new NavigationLauncher().routeAmap(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone(), 0);
                                        }
                                    };
                                    item3.addItemWithData(-1, GameEngine.getLocalizedString(155), listener2, firstPoint);
                                    if (!z) {
                                        item4.addItemWithData(-1, GameEngine.getLocalizedString(155), listener2, pickedPoint);
                                    }
                                    item5.addItemWithData(-1, GameEngine.getLocalizedString(155), listener2, lastPoint);
                                }
                                if (NavigationLauncher.isBaiduInstalled()) {
                                    Listener listener3 = new Listener() {
                                        @Override
                                        public void onEvent(NamedItem item) {
                                            new NavigationLauncher().routeBaidu(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone(), 0);
                                        }
                                    };
                                    item3.addItemWithData(-1, GameEngine.getLocalizedString(156), listener3, firstPoint);
                                    if (!z) {
                                        item4.addItemWithData(-1, GameEngine.getLocalizedString(156), listener3, pickedPoint);
                                    }
                                    item5.addItemWithData(-1, GameEngine.getLocalizedString(156), listener3, lastPoint);
                                }
                                if (NavigationLauncher.isQqMapInstalled()) {
                                    Listener listener4 = new Listener() {
                                        @Override
                                        public void onEvent(NamedItem item) {
                                            new NavigationLauncher().routeQqMap(GameEngine.getStorage().getPosition().clone(), ((GeoPoint) item.tag).clone(), 0);
                                        }
                                    };
                                    item3.addItemWithData(-1, GameEngine.getLocalizedString(157), listener4, firstPoint);
                                    if (!z) {
                                        item4.addItemWithData(-1, GameEngine.getLocalizedString(157), listener4, pickedPoint);
                                    }
                                    item5.addItemWithData(-1, GameEngine.getLocalizedString(157), listener4, lastPoint);
                                }
                            }
                        }
                        if (!GameEngine.inputState.getUserName().equals(getName())) {
                            MenuItem item6 = root.addItem(-1, GameEngine.getLocalizedString(610) + "...");
                            if (!z) {
                                item6.addItemWithAction(128, GameEngine.getLocalizedString(607), this).tag = new Integer(pos);
                                item6.addItemWithAction(129, GameEngine.getLocalizedString(608), this).tag = new Integer(pos + dir);
                            }
                            item6.addItemWithAction(130, GameEngine.getLocalizedString(609), this);
                            addLinkMenu(root);
                        }
                    } else if (!route.isEditable()) {
                        root.addItemWithAction(101, GameEngine.getLocalizedString(598), this);
                        if (GameEngine.account.level > 0) {
                            root.addItemWithAction(165, GameEngine.getLocalizedString(1456), this);
                        }
                        root.addItemWithAction(105, GameEngine.getLocalizedString(599), this);
                    } else {
                        root.addItemWithAction(101, GameEngine.getLocalizedString(600), this);
                        root.addItemWithAction(109, GameEngine.getLocalizedString(601), this);
                        root.addItemWithAction(110, GameEngine.getLocalizedString(602), this);
                    }
                }
                if (GameEngine.getIntSetting("STAM", 0) == 1) {
                    root.addItemWithAction(145, GameEngine.getLocalizedString(597), this);
                }
                if (!this.dirty3 && !route.hasTrackData()) {
                    GameEngine.getAudioManager().stopPlayback();
                }
                if (this.dirty3 && route.track.style == null) {
                    if (targetIndex >= 0) {
                        if (pointIndex >= 0 || selectedIndex >= 0) {
                            root.addItemWithAction(128, GameEngine.getLocalizedString(607), this).tag = new Integer(targetIndex);
                            root.addItemWithAction(129, GameEngine.getLocalizedString(608), this).tag = new Integer(targetIndex);
                            // pointIndex falls back to selectedIndex so the range test also works
                            // for a touched segment. Range clearing is offered only when that
                            // index lies in [rangeStart, rangeEnd) and both bounds are set.
                            if (pointIndex < 0) {
                                pointIndex = selectedIndex;
                            }
                            if (pointIndex >= route.rangeStart && pointIndex < route.rangeEnd && route.rangeStart != -1 && route.rangeEnd != Integer.MAX_VALUE) {
                                root.addItemWithAction(130, GameEngine.getLocalizedString(609), this);
                            }
                            addLinkMenu(root);
                            root.addItemWithAction(169, GameEngine.getLocalizedString(645), this).tag = route;
                        }
                    }
                }
                if (this.dirty3) {
                    root.addItemWithAction(120, GameEngine.getLocalizedString(613), this);
                }
                if (!GameEngine.inputState.getUserName().equals(getName())) {
                    if (!this.dirty3 && this.fileName != null && !isPublished() && !isLocked()) {
                        MenuItem item7 = root.addItem(-1, GameEngine.getLocalizedString(614));
                        item7.addItemWithAction(165, GameEngine.getLocalizedString(1517), this);
                        item7.addItemWithAction(166, GameEngine.getLocalizedString(1463), this);
                    }
                    if (!this.dirty3 && route.track.style == null) {
                        root.addItemWithAction(106, GameEngine.getLocalizedString(615), this);
                    }
                }
            }
        } else if (z && !GameEngine.inputState.getUserName().equals(getName())) {
            if (!this.dirty3 && !GameEngine.inputState.getUserName().equals(getName())) {
                if (this.recording) {
                    root.addItemWithAction(111, GameEngine.getLocalizedString(this.fileName == null ? 688 : 635), this);
                }
                if (this.fileName != null && !isPublished() && !isLocked()) {
                    MenuItem item8 = root.addItem(-1, GameEngine.getLocalizedString(614));
                    item8.addItemWithAction(165, GameEngine.getLocalizedString(1517), this);
                    item8.addItemWithAction(166, GameEngine.getLocalizedString(1463), this);
                }
            }
            root.addItemWithAction(106, GameEngine.getLocalizedString(615), this);
        }
        // A root holding a single submenu is flattened so the popup doesn't open onto one lone
        // entry. Extra items are appended afterwards, so they never count toward this check.
        if (root.hasChildren() && root.getItemCount() == 1) {
            MenuItem item9 = root.getItem(0);
            if (item9.hasChildren()) {
                root.removeItem(item9);
                root.copyChildrenFrom(item9);
            }
        }
        if (this.extraItems.size() > 0) {
            for (int i3 = 0; i3 < this.extraItems.size(); i3++) {
                root.appendItem(this.extraItems.get(i3));
            }
        }
        this.drawState.setAlignFlags(2 | (z ? 0 : 4));
        // An empty menu is never shown.
        if (root.getItemCount() > 0) {
            int offset = 0;
            if (z) {
                offset = 5 * GameEngine.lineHeight;
            }
            this.drawState.setPositionFrom(new IntPoint(screenX - offset, screenY));
            GameEngine.screen.showPopup(this.drawState, true);
        }
    }

    void deleteSelection(boolean startNewFile) {
        int end;
        Annotation elem = (Annotation) this.undoStack.lastElement();
        if (!(elem instanceof RouteLayer)) {
            return;
        }
        RouteLayer route = (RouteLayer) elem;
        // A rangeEnd of Integer.MAX_VALUE and a rangeStart of -1 mean unset; clamping turns them
        // into the last and first index.
        if (route.rangeEnd >= route.track.getCount()) {
            end = route.track.getCount() - 1;
        } else {
            end = route.rangeEnd;
        }
        int x = route.rangeStart;
        if (x < 0) {
            x = 0;
        }
        // A clamped start equal to the clamped end leaves nothing between them to delete.
        if (end == x) {
            return;
        }
        // Record the span before anything is removed, while its indices still refer to the points
        // being dropped. The span is inclusive and covers only the interior of the range, except
        // that a bound lying on the track's first or last point is included too. Example: with 10
        // points, range 2..5 records 3..4 and range 2..unset records 3..9.
        recordRemovedRange(route, x == 0 ? 0 : x + 1, end == route.track.getCount() - 1 ? end : end - 1);
        markDirty();
        // Once the interior is gone, the two kept range points sit next to each other, so the end
        // becomes start plus one. Example: range 2..5 on 10 points leaves old points 2 and 5 at
        // indices 2 and 3.
        route.rangeEnd = route.rangeStart + 1;
        // When the range reached the last point, that point goes too and the range collapses onto
        // its start.
        if (end == route.track.getCount() - 1) {
            route.rangeEnd = route.rangeStart;
            route.track.removeAt(end, false);
        }
        // Removing from the high index downward keeps every lower index valid, so no point is
        // skipped or removed twice.
        for (int i4 = end - 1; i4 > x; i4--) {
            route.track.removeAt(i4, false);
        }
        // A range starting at the first point loses that point as well. If the range had also
        // collapsed, the whole track was covered, so the range and its markers go back to unset.
        // Otherwise the end becomes 0, which is the old end point once point 0 is removed.
        // Example: range -1..5 on 10 points leaves old points 5..9, with the end at index 0.
        if (x == 0) {
            if (route.rangeEnd == route.rangeStart) {
                route.rangeEnd = Integer.MAX_VALUE;
                route.rangeStart = -1;
                route.clearStartMarker();
                route.clearEndMarker();
            } else {
                route.rangeEnd = 0;
            }
            route.track.removeAt(0, false);
        }
        if (startNewFile) {
            // The split happens only when the range point is neither the first point nor the last
            // index of the shortened track.
            if (!(route.rangeStart == 0 || route.rangeEnd == route.track.getCount() - 1)) {
                RouteLayer newRoute = splitClip(route, route.rangeStart);
                newRoute.track.currentIndex = 0;
                removePoint(false);
                route.rangeEnd = Integer.MAX_VALUE;
                route.rangeStart = -1;
                route.clearStartMarker();
                route.clearEndMarker();
            }
        }
        refreshToolbar();
    }

}
