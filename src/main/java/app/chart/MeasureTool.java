package app.chart;

/**
 * The distance-measuring tool's state. While it is active, the map counts as busy (MapView2.isActive).
 */
public class MeasureTool {
    static boolean active = false;

    public static boolean isActive() {
        return active;
    }
}
