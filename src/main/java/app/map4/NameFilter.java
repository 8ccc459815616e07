/*
 * Decides whether a name passes a filter by returning true to accept it.
 */
package app.map4;

public interface NameFilter {
    public boolean accepts(String name);
}
