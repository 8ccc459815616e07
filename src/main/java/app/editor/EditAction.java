package app.editor;

import app.chart.Annotation;
import app.chart.GraphView;
import app.chart.RouteLayer;
import app.map4.Track;
import app.util.TrackPoint;

import java.util.List;
import java.util.Vector;

/**
 * One entry of MapEditor's undo stack. undo() puts back what the recorded edit changed.
 */
public interface EditAction {
    void undo();
}

/**
 * Keeps a copy of every point of the route, taken before the edit, and puts the copy back.
 */
class RouteEditAction implements EditAction {
    final RouteLayer route;
    final Vector<TrackPoint> points = new Vector<>();

    RouteEditAction(RouteLayer route) {
        this.route = route;
        Track track = route.track;
        for (int i = 0; i < track.count(); i++) {
            this.points.add((TrackPoint) track.getChild(i).clone());
        }
    }

    public void undo() {
        Track track = this.route.track;
        track.clearAll();
        track.appendPoints(this.points, 0);
        track.refresh();
    }
}

/** Recorded before the route's points are cleared. */
class ClearAction extends RouteEditAction {
    ClearAction(RouteLayer route) {
        super(route);
    }
}

/** Recorded before the route is resampled, smoothed or simplified. */
class SelectAction extends RouteEditAction {
    SelectAction(RouteLayer route) {
        super(route);
    }
}

/** Recorded before points in a range, or at the given indices, are removed. */
class RangeAction extends RouteEditAction {
    RangeAction(RouteLayer route, int start, int end) {
        super(route);
    }

    RangeAction(RouteLayer route, Vector<Integer> indices) {
        super(route);
    }
}

/** count points were (or are about to be) inserted at index; undo removes them. */
class InsertAction implements EditAction {
    final RouteLayer route;
    final int index;
    final int count;

    InsertAction(RouteLayer route, int index, int count) {
        this.route = route;
        this.index = index;
        this.count = count;
    }

    InsertAction(RouteLayer route, int index) {
        this(route, index, 1);
    }

    public void undo() {
        this.route.track.removeRange(this.index, this.count);
        this.route.track.refresh();
    }
}

/** The point at index held the given copy before it was moved. */
class PointEditAction implements EditAction {
    final RouteLayer route;
    final int index;
    final TrackPoint before;

    PointEditAction(RouteLayer route, int index, TrackPoint before) {
        this.route = route;
        this.index = index;
        this.before = before;
    }

    public void undo() {
        if (this.before != null && this.index < this.route.track.count()) {
            this.route.track.setPoint(this.index, this.before);
            this.route.track.refresh();
        }
    }
}

/** The points at the given indices held the given copies, in the same order, before a move. */
class MultiEditAction implements EditAction {
    final RouteLayer route;
    final List<Integer> indices;
    final List<TrackPoint> before;

    MultiEditAction(RouteLayer route, List<Integer> indices, List<TrackPoint> before) {
        this.route = route;
        this.indices = indices;
        this.before = new Vector<>(before);
    }

    public void undo() {
        Track track = this.route.track;
        for (int i = 0; i < this.indices.size() && i < this.before.size(); i++) {
            track.setPoint(this.indices.get(i), this.before.get(i));
        }
        track.refresh();
    }
}

/** The colour the layer's track had before the colour picker changed it. */
class SetIndexAction implements EditAction {
    final RouteLayer layer;
    final int color;

    SetIndexAction(RouteLayer layer, int color, int index) {
        this.layer = layer;
        this.color = color;
    }

    public void undo() {
        this.layer.track.color = this.color;
    }
}

/** The annotation is about to leave the stack; undo puts it back on top. */
class AddAction implements EditAction {
    final MapEditor.ActionHistory<Annotation> stack;
    final Annotation item;

    AddAction(MapEditor.ActionHistory<Annotation> stack, Annotation item) {
        this.stack = stack;
        this.item = item;
    }

    public void undo() {
        this.stack.addElement(this.item);
    }
}

/**
 * route was split at its last point; split holds a copy of that point and the rest. Undo moves the
 * rest back and drops split.
 */
class SplitAction implements EditAction {
    final MapEditor.ActionHistory<Annotation> stack;
    final RouteLayer route;
    final RouteLayer split;

    SplitAction(MapEditor.ActionHistory<Annotation> stack, RouteLayer route, RouteLayer split) {
        this.stack = stack;
        this.route = route;
        this.split = split;
    }

    public void undo() {
        Vector<TrackPoint> rest = new Vector<>();
        for (int i = 1; i < this.split.track.count(); i++) {
            rest.add(this.split.track.getChild(i));
        }
        this.route.track.appendPoints(rest, 0);
        this.route.track.refresh();
        this.stack.discard(this.split);
    }
}

/** Recorded before other's points are appended to kept and other leaves the stack. */
class MergeAction implements EditAction {
    final MapEditor.ActionHistory<Annotation> stack;
    final RouteLayer kept;
    final RouteLayer other;
    final int count;

    MergeAction(MapEditor.ActionHistory<Annotation> stack, RouteLayer kept, RouteLayer other) {
        this.stack = stack;
        this.kept = kept;
        this.other = other;
        this.count = kept.track.count();
    }

    public void undo() {
        Track track = this.kept.track;
        track.removeRange(this.count, track.count() - this.count);
        track.refresh();
        this.stack.addElement(this.other);
    }
}

/** One annotation took the place of another (route to graph or back); undo swaps them back. */
class ConvertAction implements EditAction {
    final MapEditor.ActionHistory<Annotation> stack;
    final Annotation before;
    final Annotation after;

    ConvertAction(MapEditor.ActionHistory<Annotation> stack, Annotation before, Annotation after) {
        this.stack = stack;
        this.before = before;
        this.after = after;
    }

    public void undo() {
        this.stack.discard(this.after);
        this.stack.addElement(this.before);
    }
}

/** A graph became a route. */
class SwapAction extends ConvertAction {
    SwapAction(MapEditor.ActionHistory<Annotation> stack, Annotation graph, Annotation route) {
        super(stack, graph, route);
    }
}

/** A route became a graph. */
class ReplaceAction extends ConvertAction {
    ReplaceAction(MapEditor.ActionHistory<Annotation> stack, Annotation route, Annotation graph) {
        super(stack, route, graph);
    }
}

/** The changes of one apply in a properties panel; undo takes them back, last first. */
class ChangeSet extends Vector<EditAction> implements EditAction {
    public void undo() {
        for (int i = size() - 1; i >= 0; i--) {
            get(i).undo();
        }
    }
}

/** The route's track name before the edit. */
class NameChange implements EditAction {
    final RouteLayer route;
    final String name;

    NameChange(RouteLayer route, String name) {
        this.route = route;
        this.name = name;
    }

    public void undo() {
        this.route.track.setName(this.name);
    }
}

/**
 * Colours before the edit: a route's track colour, or an area's line colour and fill colour.
 */
class ValueChange implements EditAction {
    final Annotation target;
    final int color;
    final int fill;

    ValueChange(Annotation target, int color, int fill) {
        this.target = target;
        this.color = color;
        this.fill = fill;
    }

    public void undo() {
        if (this.target instanceof RouteLayer) {
            ((RouteLayer) this.target).track.color = this.color;
        } else if (this.target instanceof GraphView) {
            ((GraphView) this.target).item.color = this.color;
            ((GraphView) this.target).item.selectedColor = this.fill;
        }
    }
}

/** The route's line type before the edit. */
class TypeChange implements EditAction {
    final RouteLayer route;
    final int type;

    TypeChange(RouteLayer route, int type) {
        this.route = route;
        this.type = type;
    }

    public void undo() {
        this.route.track.type = this.type;
    }
}

/** The route's level before the edit. */
class LevelChange implements EditAction {
    final RouteLayer route;
    final int level;

    LevelChange(RouteLayer route, int level) {
        this.route = route;
        this.level = level;
    }

    public void undo() {
        this.route.track.level = this.level;
    }
}
