/*
 * Holds a leg list and a section list that RouteResult.appendBundle copies in.
 */
package app.route.model;

import java.util.List;

public class RouteBundle {
    final List<RouteLeg> routes;
    final List<RouteSection> segments;

    public RouteBundle(List<RouteLeg> r, List<RouteSection> m) {
        this.routes = r;
        this.segments = m;
    }
}
