/*
 * Declares one method, destroy, for implementing types to define.
 */
package app.catalog;

public interface Destroyable {
    void destroy();
}
