/*
 * Predicate that decides whether a given scene item is accepted.
 */
package app.map4;

import app.poi.SceneItem;

public interface ComponentFilter {
    boolean matches(SceneItem item);
}
