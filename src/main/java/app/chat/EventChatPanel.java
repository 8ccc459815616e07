/*
 * Shows one group's messages as a tree of two-row nodes and keeps the tree current by listening to
 * the EventCache. replayEvents fills the tree from stored history, and later additions arrive
 * through onEventAdded; each shown message is marked read. The action menu deletes the selected
 * message from both tree and cache, or, when the message carries a position, shares it as a map
 * label.
 */
package app.chat;

import app.GameEngine;
import app.GeoPoint;
import app.chat2.Message;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.TreeView;
import app.util.FileUtil;

import java.util.Vector;

class EventChatPanel extends TreeView implements EventListener {

    EventCache eventCache;
    GroupData group;
    MenuItem leaveButton = new MenuItem(GameEngine.getLocalizedString(173));
    MenuItem shareButton = new MenuItem(GameEngine.getLocalizedString(104));

    /**
     * Loads the group's members and registers as a cache listener; destroy must run to unregister
     * it.
     */
    EventChatPanel(GroupData g) {
        super(null);
        eventCache = GameEngine.getEventBus();
        group = g;
        group.loadMembers();
        selectLastVisible();
        setEmptyText(GameEngine.getLocalizedString(1018));
        eventCache.addListener(this);
        focusable = false;
        addActionMenuItem(leaveButton);
    }

    @Override
    public void refresh() {
        // Passes 0 where EventCache.addEvent passes 1 for an unread message from another user.
        GameEngine.getDeviceInfo().update(1, group.groupId, 0);
    }

    @Override
    public void onEventAdded(int eventId, Message m) {
        // Events for other groups add no row, but the selection is still kept visible.
        if (eventId == group.groupId) {
            int msgColor = 0;
            // A message without a body adds no row, but it is still marked read below.
            if (m.body != null) {
                int myId = GameEngine.settings.userId;
                TreeNode node = new TreeNode();
                // own messages are drawn highlighted
                if (m.chatId == myId) {
                    // msgColor doubles as the own-message flag: when it is 16777215 the rows use 2
                    // instead of -1, and the body row's last color changes from 16777215 to
                    // 235774.
                    msgColor = 16777215;
                }
                node.addEntry(0, null, 0, msgColor == 16777215 ? 2 : -1, m.senderName + " " + m.getTimeText(), 0, 0x808080, 0x808080, true, 0);
                // The body row is two line heights tall.
                node.addItemWithBounds(1, null, 33554432, msgColor == 16777215 ? 2 : -1, m.getPlainText(), 0, msgColor, -1, msgColor == 16777215 ? 235774 : 16777215,
                        2 * GameEngine.lineHeight, false, 1);
                node.userData = m;
                addNodeInternal(node);
                setShowAll(false);
            }
            m.unread = false;
        }
        ensureSelectedVisible();

    }

    @Override
    public void onEventRemoved(int eventId) {
        // Any removal rebuilds the whole tree, whichever group was removed.
        resetTree();
    }

    @Override
    public void activateSelected(int x, int y) {

        // the share action is only offered for messages that carry a position
        if (((Message) getSelectedNode().userData).getPosition() != null) {
            insertActionMenuItem(0, shareButton);
        } else {
            removeActionMenuItem(shareButton);
        }
        super.activateSelected(x, y);
    }

    @Override
    public void onEvent(NamedItem item) {
        int index = getSelectedIndex();
        if (item == leaveButton) {
            // Deletes the selected message: the row goes first, then the cache entry and its
            // stored record, matched by identity or recordId.
            Message m = (Message) getVisibleNode(index).userData;
            deleteNodeAt(index);
            eventCache.deleteEvent(group.groupId, m);
        } else if (item == shareButton) {
            Message m = (Message) getVisibleNode(index).userData;
            GeoPoint g = m.getPosition();
            String name = m.senderName;
            // Without a sender name the label falls back to the numeric chatId.
            if (name == null) {
                name = String.valueOf(m.chatId);
            }
            GameEngine.getNetworkManager().createLabel(-1L, name, g, true, true).setChildPanelVisible(true);
            GameEngine.registerUiManager();
            GameEngine.getNetworkManager().setSelection(g);

        }
    }

    void sendMessage(String s) {
        if (s == null || s.equals("")) {
            return;
        }
        // Sending adds no row to the tree here; when the engine is disabled only its status text
        // is shown.
        if (GameEngine.isEnabled()) {
            GameEngine.getSessionManager().sendGroupMessage(group.groupId, s);
        } else {
            FileUtil.showMessage(GameEngine.inputState.getStatusText());
        }

    }

    void replayEvents() {
        Vector events = eventCache.getEvents(group.groupId);
        if (events != null && events.size() > 0) {
            // Each stored message goes through onEventAdded, so history rows are built and marked
            // read exactly like live ones.
            for (int i = 0; i < events.size(); i++) {
                onEventAdded(group.groupId, (Message) events.elementAt(i));
            }
        }
    }

    @Override
    public void destroy() {
        eventCache.removeListener(this);
        super.destroy();
    }


}
