package app.chat2;

import app.event.EventListener;

/**
 * Notified by MessageStore after chats or messages change; the boolean results are never read
 * there.
 */
public interface MessageListener extends EventListener {
   boolean onChatDeleted(int chatId);

   boolean onMessageRemoved(Message message);

   boolean onMessageAdded(Message message);
}
