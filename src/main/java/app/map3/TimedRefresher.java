package app.map3;

import app.event.UpdateListener;
import app.layer.TileRequest;
import app.view.MapContext;

/**
 * Creates an updater listener to a task.
 */
public final class TimedRefresher implements UpdateListener {

    private final TileRequest task;

    private TimedRefresher(TileRequest task) {
        this.task = task;
    }

    /**
     * Attaches the specified task to the refresher system.
     */
    public static TimedRefresher attach(TileRequest task, MapContext axis) {
        TimedRefresher ret = new TimedRefresher(task);

        axis.frame.addObserver(ret);

        return ret;
    }

    @Override
    public void onUpdate() {
        task.refresh();
    }
}
