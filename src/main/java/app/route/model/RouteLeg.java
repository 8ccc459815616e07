/*
 * Holds a travel mode byte, a step list and an endpoint, with equals and hashCode over all three,
 * so RouteResult can skip repeated legs by hash.
 */
package app.route.model;

import java.util.List;

import app.model.KeyValue;
import app.model.LatLng;

public class RouteLeg {
    public final byte mode;
    public final List<KeyValue> steps;
    public final LatLng endpoint;

    public RouteLeg(byte mode, List<KeyValue> steps, LatLng endpoint) {
        this.mode = mode;
        this.steps = steps;
        this.endpoint = endpoint;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RouteLeg)) return false;
        RouteLeg other = (RouteLeg) obj;

        // Steps and endpoint are dereferenced without checks, so both must be non-null for equals
        // and hashCode.
        if (mode != other.mode) return false;
        if (!steps.equals(other.steps)) return false;
        if (!endpoint.equals(other.endpoint)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash seeds with mode + 31 and folds in each field with multiplier 31; for example,
        // mode 2 starts at 33.
        int result = mode + 31;
        result = result * 31 + steps.hashCode();
        result = result * 31 + endpoint.hashCode();
        return result;
    }
}
