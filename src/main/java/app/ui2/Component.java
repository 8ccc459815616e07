/*
 * Minimal UI part contract: type code, destroyed state, redraw request.
 */
package app.ui2;

public interface Component {
    int getType();

    boolean isDestroyed();

    void invalidate();
}
