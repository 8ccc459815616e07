package persist;

import app.observer.Observer;

/**
 * Marks what the session store keeps or tells about its entries.
 */
public interface Persistable extends Observer {
}
