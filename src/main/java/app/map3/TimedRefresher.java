package app.map3;

import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.Model;

/**
 * Creates an updater listener to a task.
 */
public final class TimedRefresher implements Observer {

    private final LayerManager task;

    private TimedRefresher(LayerManager task) {
        this.task = task;
    }

    /**
     * Attaches the specified task to the refresher system.
     */
    public static TimedRefresher attach(LayerManager task, Model axis) {
        TimedRefresher ret = new TimedRefresher(task);

        axis.mapViewPosition.addObserver(ret);

        return ret;
    }

    @Override
    public void onChange() {
        task.redrawLayers();
    }
}
