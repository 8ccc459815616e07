package app.events;

/**
 * A place that a route layer's motion keeps among its samples (RouteEditorScreen.addPlaceMark).
 */
public class PlaceMark {
}
