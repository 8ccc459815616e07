package app.chart;

import app.view.DeviceView;
import app.waypoint.Waypoint;

/**
 * The map widget of a MarkerAnnotation: the waypoint's icon at its location, with its name shown
 * once the name has been edited (markEdited).
 */
public class AnnotationPanel extends DeviceView {
    public final MarkerAnnotation marker;

    public AnnotationPanel(Waypoint item, MarkerAnnotation marker) {
        super(item);
        this.marker = marker;
    }

    public void markEdited(boolean edited) {
        setCaptionEnabled(edited);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
