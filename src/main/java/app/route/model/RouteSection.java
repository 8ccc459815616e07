/*
 * Holds a mode, a step list, a grid of coordinates and an optional origin, with equals comparing
 * the grid cell by cell. The matching hashCode uses Arrays.deepHashCode.
 */
package app.route.model;

import java.util.Arrays;
import java.util.List;

import app.model.KeyValue;
import app.model.LatLng;

public class RouteSection {
    public final byte mode;
    public final List<KeyValue> steps;
    public final LatLng[][] matrix;
    public final LatLng origin;

    public RouteSection(byte mode, List<KeyValue> steps, LatLng[][] matrix, LatLng origin) {
        this.mode = mode;
        this.steps = steps;
        this.matrix = matrix;
        this.origin = origin;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RouteSection)) return false;
        RouteSection other = (RouteSection) obj;

        if (mode != other.mode) return false;
        if (!steps.equals(other.steps)) return false;

        // The origin may be null, and two null origins count as equal.
        if (origin == null && other.origin != null) return false;
        if (origin != null && !origin.equals(other.origin)) return false;

        // Rows may differ in length, so each row length is checked before its cells; the grid, its
        // rows and its cells must all be non-null.
        if (matrix.length != other.matrix.length) return false;
        for (int i = 0; i < matrix.length; i++) {
            if (matrix[i].length != other.matrix[i].length) return false;
            for (int j = 0; j < matrix[i].length; j++) {
                if (!matrix[i][j].equals(other.matrix[i][j])) return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = mode + 31;
        result = result * 31 + steps.hashCode();
        result = result * 31 + Arrays.deepHashCode(matrix);
        // A null origin adds no term, so its hash has one fewer folding step than a section with
        // an origin.
        if (origin != null) {
            result = result * 31 + origin.hashCode();
        }
        return result;
    }
}
