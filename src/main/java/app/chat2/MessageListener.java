/*
 * Observer told when MessageStore deletes a chat or adds or removes a message.
 */
package app.chat2;

import app.observer.Observer;

public interface MessageListener extends Observer {
   boolean onChatDeleted(int chatId);

   boolean onMessageRemoved(Message message);

   boolean onMessageAdded(Message message);
}
