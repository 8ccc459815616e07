package plugin;

import app.ui2.MenuItem;

/**
 * A module the program loads at start (app.tracking.HandlerRegistry lists them; the loader makes
 * each with its no-argument constructor and attaches it with its menu item, or null when it has
 * none).
 */
public interface Handler {
    boolean attach(Context context, MenuItem menuItem);

    /**
     * Called when the program unloads its modules.
     */
    default boolean detach() {
        return true;
    }

    default boolean isAvailable() {
        return true;
    }
}
