/*
 * Compose screen for a chat message to one contact. The constructor titles it from the contact
 * list and picks which commands to offer. handleCommand sends the text, appends an encoded
 * position, opens a contact picker or returns to the previous screen. Sending goes to the server
 * through ApiService and also files a local copy in MessageStore under the negated peer id, which
 * marks it as outgoing. onOpen, called back by the contact list, fills in the peer so the next
 * send has a target.
 */
package app.chat2;

import app.GameEngine;
import app.GeoPoint;
import app.contact.ContactEntry;
import app.contact.ContactListPage;
import app.contact.ListListener;
import app.drawing2.Displayable;
import app.drawing2.NamedEntry;
import app.ui2.CloseableDisplayable;
import app.ui3.Dismissable;
import app.util.ApiService;
import app.util.FileUtil;

public class ChatScreen extends CloseableDisplayable implements ListListener {
   NamedEntry sendCommand;
   NamedEntry openCommand;
   NamedEntry positionCommand;
   NamedEntry backCommand;
   String peerId;
   GeoPoint position;
   public ChatScreen(String prefix, String peerId, String text, Dismissable previous) {
      super(prefix + peerId, text, 100);
      this.sendCommand = new NamedEntry(GameEngine.getLocalizedString(177), 4, 1);
      this.openCommand = new NamedEntry(GameEngine.getLocalizedString(853), 4, 2);
      this.positionCommand = new NamedEntry(GameEngine.getLocalizedString(178), 4, 3);
      this.backCommand = new NamedEntry(GameEngine.getLocalizedString(131), 2, 6);
      this.peerId = null;
      this.position = null;
      String title = prefix + peerId;
      // A non-empty prefix plus peer id must parse as a decimal contact id, else Integer.parseInt
      // throws; when no contact is found, the number itself stays as the title.
      if (!"".equals(title)) {
         ContactEntry contact = GameEngine.getProfile().findContact(Integer.parseInt(title));
         if (contact != null) {
            title = contact.name;
         }
      } else {
         title = GameEngine.getLocalizedString(854);
      }

      this.setTitle(title);
      this.connection = previous;
      // Send and position are offered only with an empty prefix, and the contact picker only when
      // no peer is given either.
      if (prefix.equals("")) {
         this.addButton(this.sendCommand);
         if (peerId.equals("")) {
            this.addButton(this.openCommand);
         }

         this.addButton(this.positionCommand);
      }

      this.peerId = peerId;
      this.addButton(this.backCommand);
      this.setCommandListener(this);
   }

   @Override
   public void onOpen(ContactEntry contact) {
      this.peerId = contact.id + "";
      this.setTitle(contact.name + "[" + contact.number + "]");
   }

   @Override
   public void onCommandSelected(NamedEntry command, Displayable source) {
      this.handleCommand(command);
   }

   public void handleCommand(NamedEntry command) {
      Dismissable next;
      if (command == this.openCommand) {
         next = new ContactListPage(this);
      } else if (command != this.backCommand) {
         if (command != this.sendCommand) {
            if (command == this.positionCommand) {
               GeoPoint point = GameEngine.getNetworkManager().getLastPosition();
               point.convertTo((byte)1);
               // Packs the point into one long, with x's unsigned 32 bits low and y high, inside
               // the marker that Message.getPosition reads; e.g. x = -1, y = 2 gives 4294967295 +
               // 8589934592 = 12884901887. This replaces the whole text.
               this.setString(GameEngine.getLocalizedString(1624) + " $POSITION$" + ((point.x & 0xFFFFFFFFL) + (long)point.y * 4294967296L) + "$");
            }

            return;
         }

         // Without a peer, send opens the contact picker instead, and onOpen then supplies the id.
         if (this.peerId != null && !this.peerId.equals("")) {
            String error;
            if (!GameEngine.settings.isOnline()) {
               error = GameEngine.getLocalizedString(1086);
               FileUtil.showAlert(error);
               return;
            }

            if (!GameEngine.isEnabled()) {
               error = GameEngine.inputState.getErrorText();
               FileUtil.showAlert(error);
               return;
            }

            ApiService.sendMessage(0L, Integer.parseInt(this.peerId), this.getString(), "text", null);
            Message message = new Message((int)(GameEngine.startTime / 1000L), -Integer.parseInt(this.peerId), this.getString(), "text", false);
            MessageStore.getInstance().add(message);
            next = this.connection;
         } else {
            next = new ContactListPage(this);
         }
      } else {
         next = this.connection;
      }

      GameEngine.registerScene(next);
   }
}
