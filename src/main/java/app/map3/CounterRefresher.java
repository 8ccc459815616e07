package app.map3;

import app.event.UpdateListener;
import app.overlay.OverlayView;
import app.view.MapContext;

/**
 * Refreshes the attached source whenever the view size or frame changes.
 */
public final class CounterRefresher implements UpdateListener {

    private final OverlayView source;

    private CounterRefresher(OverlayView source) {
        this.source = source;
    }

    /**
     * Attach a refresher to the specified source and axis.
     */
    public static CounterRefresher attach(OverlayView source, MapContext axis) {
        CounterRefresher ret = new CounterRefresher(source);

        axis.viewDimension.addObserver(ret);
        axis.frame.addObserver(ret);

        return ret;
    }

    @Override
    public void onUpdate() {
        source.refresh();
    }

}
