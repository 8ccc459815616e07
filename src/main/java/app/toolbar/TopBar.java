package app.toolbar;

/**
 * The map's top bar. It carries the compass heading that the map view reads on each tick;
 * Integer.MAX_VALUE means no heading.
 */
public class TopBar {

    int heading = Integer.MAX_VALUE;

    public int getHeading() {
        return this.heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }
}
