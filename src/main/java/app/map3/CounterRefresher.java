package app.map3;

import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.view.MapView;
import org.mapsforge.map.model.Model;

/**
 * Refreshes the attached source whenever the view size or frame changes.
 */
public final class CounterRefresher implements Observer {

    private final MapView source;

    private CounterRefresher(MapView source) {
        this.source = source;
    }

    /**
     * Attach a refresher to the specified source and model.
     */
    public static CounterRefresher attach(MapView source, Model model) {
        CounterRefresher ret = new CounterRefresher(source);

        model.mapViewDimension.addObserver(ret);
        model.mapViewPosition.addObserver(ret);

        return ret;
    }

    @Override
    public void onChange() {
        source.repaint();
    }

}
