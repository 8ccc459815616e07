/*
 * Handles server commands routed by action prefix, with send date, sender and data.
 */
package app.chat2;

import app.observer.Observer;
import app.json.JsonItem;

public interface RemoteCommandHandler extends Observer {
   boolean dispatchCommand(String action, String sendDate, int sender, JsonItem data);
}
