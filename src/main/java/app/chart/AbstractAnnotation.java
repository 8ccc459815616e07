/*
 * Base for map annotations that holds the shared selection, highlight and drag flags and gives
 * do-nothing defaults for input and lifecycle calls. Subclasses supply getBounds and override the
 * handlers they need. Their press, drag and release events report false here, meaning not
 * consumed.
 */
package app.chart;

import app.GameEngine;
import app.editor.MapEditor;
import app.util.IntRect;

public abstract class AbstractAnnotation implements Annotation {
    int hitRadius;
    public int handleSize;
    private MapEditor owner;
    public boolean selected;
    public boolean highlighted;
    public boolean editable;
    protected boolean dragging;
    boolean pending;
    private boolean enabled;

    public AbstractAnnotation(MapEditor owner) {
        this.owner = null;
        // Hit tolerance is one fifth of the body font's line height.
        this.hitRadius = GameEngine.bodyFont.getLineHeight() / 5;
        this.pending = false;
        this.selected = false;
        this.highlighted = false;
        this.editable = false;
        this.dragging = false;
        this.enabled = true;
        this.owner = owner;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public boolean intersects(IntRect r) {
        IntRect target = this.getBounds();
        // An annotation whose getBounds returns null, such as MarkerAnnotation, never intersects
        // anything.
        return target == null ? false : r.overlaps(target);
    }

    public MapEditor getOwner() {
        return this.owner;
    }

    public boolean isEditable() {
        // Reports false whatever the editable field holds; GridAnnotation overrides this to mean a
        // handle is grabbed.
        return false;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public boolean onRelease(int x, int y) {
        return false;
    }

    @Override
    public void endDrag() {
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    public boolean onPress(int x, int y) {
        return false;
    }

    public boolean onDrag(int x, int y) {
        return false;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
