/*
 * Callbacks EventCache uses to report per-group message additions and removals.
 */
package app.chat;

import app.chat2.Message;
import app.observer.Observer;

public interface EventListener extends Observer {

    public void onEventRemoved(int eventId);

    public void onEventAdded(int eventId, Message m);

}
