package app.map4;

/**
 * A base-map layer that takes its layer's configuration string and the map's background colour
 * (LayerRegistry.Layer hands both on when it attaches the layer).
 */
public interface EventService {
    void setConfig(String config);

    void setBackgroundColor(int color);
}
