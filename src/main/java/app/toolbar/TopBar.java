package app.toolbar;

/**
 * The map's top bar. It carries the compass heading that the map view reads on each tick
 * (Integer.MAX_VALUE means no heading) and the height that the bar takes at the top of the map
 * (0 while no bar is shown); the map's title bar is drawn below it.
 */
public class TopBar {

    int heading = Integer.MAX_VALUE;

    int height = 0;

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeading() {
        return this.heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }
}
