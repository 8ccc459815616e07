/*
 * Hit-area contract: a bounding rectangle and an overlap test.
 */
package app.chart;

import app.util.IntRect;

public interface Region2 {
    IntRect getBounds();
    boolean intersects(IntRect r);
}
