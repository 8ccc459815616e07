/*
 * Contract for map annotations: drawing with selection and drag state, visibility, a backing
 * model, naming and teardown, plus Region2 bounds.
 */
package app.chart;

import app.drawing2.CanvasPainter;

public interface Annotation extends Region2 {
    void clearSelection();
    void destroy();
    void setText(String text);
    boolean isSelected();
    void draw(CanvasPainter g, boolean selected, boolean dragging);
    boolean isVisible();
    void setVisible(boolean visible);
    Object getModel();
    void endDrag();
    void setName(String name);
}
