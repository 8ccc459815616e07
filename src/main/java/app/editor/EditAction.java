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

/** An entry whose undo is one step, fixed when the edit is recorded. */
class Restore implements EditAction {
    final Runnable step;

    Restore(Runnable step) {
        this.step = step;
    }

    public void undo() {
        this.step.run();
    }
}

/** count points were (or are about to be) inserted at index; undo removes them. */
class InsertAction extends Restore {
    InsertAction(RouteLayer route, int index, int count) {
        super(() -> {
            route.track.removeRange(index, count);
            route.track.refresh();
        });
    }

    InsertAction(RouteLayer route, int index) {
        this(route, index, 1);
    }
}

/** The point at index held the given copy before it was moved. */
class PointEditAction extends Restore {
    PointEditAction(RouteLayer route, int index, TrackPoint before) {
        super(() -> {
            if (before != null && index < route.track.count()) {
                route.track.setPoint(index, before);
                route.track.refresh();
            }
        });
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
class SetIndexAction extends Restore {
    SetIndexAction(RouteLayer layer, int color, int index) {
        super(() -> layer.track.color = color);
    }
}

/** The annotation is about to leave the stack; undo puts it back on top. */
class AddAction extends Restore {
    AddAction(MapEditor.ActionHistory<Annotation> stack, Annotation item) {
        super(() -> stack.addElement(item));
    }
}

/**
 * route was split at its last point; split holds a copy of that point and the rest. Undo moves the
 * rest back and drops split.
 */
class SplitAction extends Restore {
    SplitAction(MapEditor.ActionHistory<Annotation> stack, RouteLayer route, RouteLayer split) {
        super(() -> {
            Vector<TrackPoint> rest = new Vector<>();
            for (int i = 1; i < split.track.count(); i++) {
                rest.add(split.track.getChild(i));
            }
            route.track.appendPoints(rest, 0);
            route.track.refresh();
            stack.discard(split);
        });
    }
}

/** Recorded before other's points are appended to kept and other leaves the stack. */
class MergeAction extends Restore {
    MergeAction(MapEditor.ActionHistory<Annotation> stack, RouteLayer kept, RouteLayer other) {
        this(stack, kept, other, kept.track.count());
    }

    private MergeAction(MapEditor.ActionHistory<Annotation> stack, RouteLayer kept, RouteLayer other, int count) {
        super(() -> {
            kept.track.removeRange(count, kept.track.count() - count);
            kept.track.refresh();
            stack.addElement(other);
        });
    }
}

/** One annotation took the place of another (route to graph or back); undo swaps them back. */
class ConvertAction extends Restore {
    ConvertAction(MapEditor.ActionHistory<Annotation> stack, Annotation before, Annotation after) {
        super(() -> {
            stack.discard(after);
            stack.addElement(before);
        });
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
class NameChange extends Restore {
    NameChange(RouteLayer route, String name) {
        super(() -> route.track.setName(name));
    }
}

/**
 * Colours before the edit: a route's track colour, or an area's line colour and fill colour.
 */
class ValueChange extends Restore {
    ValueChange(Annotation target, int color, int fill) {
        super(() -> {
            if (target instanceof RouteLayer) {
                ((RouteLayer) target).track.color = color;
            } else if (target instanceof GraphView) {
                ((GraphView) target).item.color = color;
                ((GraphView) target).item.fillColor = fill;
            }
        });
    }
}

/** The route's line type before the edit. */
class TypeChange extends Restore {
    TypeChange(RouteLayer route, int type) {
        super(() -> route.track.type = type);
    }
}

/** The route's level before the edit. */
class LevelChange extends Restore {
    LevelChange(RouteLayer route, int level) {
        super(() -> route.track.level = level);
    }
}
