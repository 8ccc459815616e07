/*
 * Shows the session manager's events as a selectable list of rows, each labelled "location - name"
 * and carrying its GroupData as the node's user data, and keeps that list in step with the store.
 * The constructor registers the screen as a store listener, so onGroupUpdated, onMemberRemoved and
 * onClosed update, remove or rebuild rows, and destroy must undo that registration. Rows are
 * matched to events only by group id through findRowIndex. Logo downloads use the same lookup to
 * find their row when the reply arrives. Menu commands open the selected event, a search page, or
 * the event form in one of two modes.
 */
package app.chat;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.json.Request;
import app.json.ResponseListener;
import app.recents.RecentsFragment;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.Dismissable;
import app.ui3.OptionDialog;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;

import java.util.Vector;

public class MessageListScreen extends OptionDialog implements GroupListener {
   final int ACTION_NONE = 0;
   final int ACTION_REPLY = 1;
   final int ACTION_FORWARD = 2;
   final int ACTION_DELETE = 3;
   MenuItem openButton = new MenuItem(GameEngine.getLocalizedString(1115));
   MenuItem refreshButton = new MenuItem(GameEngine.getLocalizedString(1104));
   MenuItem newButton = new MenuItem(GameEngine.getLocalizedString(214));
   MenuItem editButton = new MenuItem(GameEngine.getLocalizedString(215));
   BitmapHolder defaultIcon = null;
   /**
    * Set from GameEngine.getSessionManager() in the constructor; it supplies the event list and
    * the hasMore flag, and it delivers the listener callbacks until destroy.
    */
   EventService messageStore;

   public MessageListScreen() {
      super(null, null);
      this.setShowAll(false);
      this.selectable = true;
      // The openButton goes in as a list item, while the other three buttons go into the menu,
      // each with this screen as listener so their presses reach onEvent.
      this.addItem(this.openButton);
      this.defaultIcon = GameEngine.getCachedImage("/res/event.png");
      this.messageStore = GameEngine.getSessionManager();
      // Registration happens before the first loadMessages, so store callbacks from this point on
      // reach the screen; destroy removes it again.
      this.messageStore.addListener(this);
      this.loadMessages();
      this.dockMode = 1;
      this.addMenuItem(this.refreshButton);
      this.refreshButton.setListener(this);
      this.addMenuItem(this.newButton);
      this.newButton.setListener(this);
      this.addMenuItem(this.editButton);
      this.editButton.setListener(this);
   }

   public static void openMessage(GroupData message) {
      RecentsFragment.getInstance().showEvent(message, false);
   }

   @Override
   public void onMemberRemoved(int id) {
      System.out.println("onEventDelete " + id);
      // The row is looked up by group id among visible rows; an id with no row is ignored.
      int rowIndex = this.findRowIndex(id);
      if(rowIndex >= 0) {
         this.removeNodeAt(rowIndex);
      }
   }

   @Override
   public void onMessageReceived(int id, String name, String text, int value) {}

   @Override
   public void onStatusChanged(int id, int status) {}

   @Override
   public void onClosed() {
      // This rebuilds the whole list from the store, because loadMessages starts with resetTree.
      this.loadMessages();
   }

   @Override
   public void destroy() {
      // The screen unregisters before super.destroy, so the store stops calling back into a screen
      // being torn down.
      this.messageStore.removeListener(this);
      super.destroy();
   }

   @Override
   public void onGroupUpdated(GroupData data) {
      this.updateMessage(data);
   }

   @Override
   public void onEvent(NamedItem item) {
      this.getSelectedIndex();
      if(item == this.openButton) {
         // This reads getSelectedNode().userData without a check, so a row must be selected when
         // openButton fires.
         openMessage((GroupData)this.getSelectedNode().userData);
      } else {
         Dismissable panel;
         if(item == this.refreshButton) {
            panel = new SearchPage();
            GameEngine.registerScene(panel);
         } else if(item == this.newButton) {
            // newButton and editButton both open EventFormWindow with this screen as owner; they
            // differ only in the boolean, which is true for newButton and false for editButton.
            panel = new EventFormWindow(this, true);
            GameEngine.registerScene(panel);
         } else if(item == this.editButton) {
            panel = new EventFormWindow(this, false);
            GameEngine.registerScene(panel);
         } else if(item == this.rightButton) {
            this.cancel();
         } else {
            super.onEvent(item);
         }
      }

   }

   @Override
   public void onListLoaded(int id, Vector items) {}

   /**
    * Clears the tree and adds one row per store event that has a non-null, non-empty group name.
    * It then sets the empty-list text from the store's hasMore flag: string 1116 when true, 1114
    * otherwise.
    */
   void loadMessages() {
      this.resetTree();
      Vector events = this.messageStore.getEvents();

      for(int i = 0; i < events.size(); ++i) {
         // Each event has its own try, so an event that throws is logged and skipped while the
         // rest of the list still loads.
         try {
            GroupData event = (GroupData)events.elementAt(i);
            String name = event.groupName;
            if(name != null && !name.equals("")) {
               String title = this.messageTitle(event);
               BitmapHolder icon = this.defaultIcon;
               // Admin events whose endTime date is already past get their icon passed through
               // toMutable; the same check is repeated on a downloaded image.
               if(event.isAdmin() && DateUtil.isInPast(event.endTime, false)) {
                  icon = FileUtil.toMutable(icon);
               }

               // The row starts with the default icon; if the event has a logo, the download
               // callback replaces it later.
               this.addNodeWithIcon(title, event, icon).setSpacing(0);
               String logo = event.logo;
               // A logo of "0" is skipped along with null and empty.
               if(logo != null && !logo.equals("") && !event.logo.equals("0")) {
                  // the request id carries the group id; it is mapped back to a row when the image arrives
                  ApiService.getStorageData(event.groupId, event.logo, 0, new ResponseListener() {
                     public void onComplete(Request request) {
                        if(request.sent) {
                           byte[] bytes = request.getResponseBytes();
                           if(bytes != null && bytes.length > 0) {
                              try {
                                 // The row and the event are looked up again by id when the reply
                                 // arrives, and the image is applied only if both still exist at
                                 // that point.
                                 int rowIndex = MessageListScreen.this.findRowIndex((int)request.id);
                                 GroupData current = GameEngine.getSessionManager().getEvent((int)request.id);
                                 if(rowIndex >= 0 && current != null) {
                                    BitmapHolder image = BitmapHolder.decodeBytes(bytes, 0, bytes.length);
                                    if(current.isAdmin() && DateUtil.isInPast(current.endTime, false)) {
                                       image = FileUtil.toMutable(image);
                                    }

                                    MessageListScreen.this.applyNodeColor(MessageListScreen.this.getVisibleNode(rowIndex), image);
                                 }
                              } catch (Exception e) {
                                 GameEngine.logException(e);
                                 e.printStackTrace();
                              }
                           }
                        }

                     }
                  });
               }
            }
         } catch (Exception e) {
            GameEngine.logException(e);
            e.printStackTrace();
         }
      }

      this.setEmptyText(GameEngine.getLocalizedString(this.messageStore.hasMore()?1116:1114));
   }

   /**
    * Both loadMessages and updateMessage build labels here, so they always match; for example,
    * location "Hall" and name "Quiz" give "Hall - Quiz".
    */
   String messageTitle(GroupData group) {
      return group.location + " - " + group.groupName;
   }

   /**
    * Scans visible rows in order and returns the first one whose GroupData has this group id, or
    * -1 if none does. Every visible node's userData must be a GroupData, or the cast throws.
    */
   int findRowIndex(int groupId) {
      for(int i = 0; i < this.getVisibleNodeCount(); ++i) {
         if(((GroupData)this.getVisibleNode(i).userData).groupId == groupId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Updates a matching row in place by swapping in the new GroupData and relabelling it, keeping
    * its current icon, or appends a row with the default icon when none matches. It then requests
    * the logo if the logo is set and is not "0".
    */
   public void updateMessage(GroupData group) {
      int rowIndex = this.findRowIndex(group.groupId);
      if(rowIndex >= 0) {
         TreeNode node = this.getVisibleNode(rowIndex);
         node.userData = group;
         node.setLabel(this.messageTitle(group));
      } else {
         this.addNodeWithIcon(this.messageTitle(group), group, this.defaultIcon).setSpacing(0);
      }

      if(group.logo != null && !group.logo.equals("") && !group.logo.equals("0")) {
         // here the request id carries the group id; it is mapped back to a row when the image arrives
         ApiService.getStorageData(group.groupId, group.logo, 0, new ResponseListener() {
            public void onComplete(Request request) {
               if(request.sent) {
                  byte[] bytes = request.getResponseBytes();
                  if(bytes != null && bytes.length > 0) {
                     try {
                        // Unlike loadMessages, this path sets the image with setIconsAt, does not
                        // pass it through toMutable for past admin events, and only prints
                        // exceptions rather than logging them through GameEngine.
                        int row = MessageListScreen.this.findRowIndex((int)request.id);
                        if(row >= 0) {
                           BitmapHolder image = BitmapHolder.decodeBytes(bytes, 0, bytes.length);
                           MessageListScreen.this.setIconsAt(row, image, image);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }

            }
         });
      }

   }
}
