package app.map3;

import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.model.Model;

/**
 * Creates an updater listener to a layer manager.
 */
public final class TimedRefresher implements Observer {

    private final LayerManager layerManager;

    private TimedRefresher(LayerManager layerManager) {
        this.layerManager = layerManager;
    }

    /**
     * Attaches the specified layer manager to the refresher system.
     */
    public static TimedRefresher attach(LayerManager layerManager, Model model) {
        TimedRefresher ret = new TimedRefresher(layerManager);

        model.mapViewPosition.addObserver(ret);

        return ret;
    }

    @Override
    public void onChange() {
        layerManager.redrawLayers();
    }
}
