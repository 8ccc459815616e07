/*
 * Receives one loaded page of events; SearchResultList implements it to get queryEvents results.
 */
package app.chat;

import java.util.Vector;

public interface ItemsCallback {
    void onItemsLoaded(Vector events);
}
