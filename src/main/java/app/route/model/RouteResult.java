/*
 * Accumulates route legs and sections from several results, optionally skipping entries whose hash
 * code was already seen.
 */
package app.route.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RouteResult {
    public boolean valid;
    /**
     * Only hash codes are recorded, so an entry is skipped whenever its hashCode matches one seen
     * earlier.
     */
    private final Set<Integer> seenRouteHashes = new HashSet<>();
    private final Set<Integer> seenSegmentHashes = new HashSet<>();

    public List<RouteLeg> routes = new ArrayList<>();
    public List<RouteSection> segments = new ArrayList<>();

    public void mergeFrom(RouteResult other, boolean checkDuplicates) {

        if(checkDuplicates){
        	
        	 for (RouteLeg r : other.routes) {
                if (seenRouteHashes.add(r.hashCode())) {
                    routes.add(r);
                }
            }

             for (RouteSection m : other.segments) {
                if (seenSegmentHashes.add(m.hashCode())) {
                    segments.add(m);
                }
            }
        }
        else{
        	 // Entries added here are not recorded in the seen sets, so a later checked merge will
        	 // not skip copies of them.
        	 routes.addAll(other.routes);
             segments.addAll(other.segments);
        }
    }

    /**
     * This bypasses the seen sets in the same way as an unchecked merge.
     */
    public void appendBundle(RouteBundle r) {
        routes.addAll(r.routes);
        segments.addAll(r.segments);
    }
}
