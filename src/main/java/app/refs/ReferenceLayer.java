package app.refs;

import app.GeoPoint;
import app.map4.BaseComponent;

/**
 * The map's reference layer ("EFENCE_LAYER"): it keeps the last GPS position, speed and bearing
 * that the map view hands it.
 */
public class ReferenceLayer extends BaseComponent {

    public GeoPoint position;

    public int speed;

    public int bearing;

    public void update(GeoPoint position, int speed, int bearing) {
        this.position = position;
        this.speed = speed;
        this.bearing = bearing;
    }
}
