/*
 * Shows the conversation with one peer as a list of tree nodes and keeps it in step with the
 * shared MessageStore. The constructor builds nodes from the stored messages and registers the
 * form as a store listener. After that, onMessageAdded and onMessageRemoved add or drop nodes, and
 * canCancel or canCloseOptions detach the listener and dispose of the input field. Outgoing text
 * goes out through ApiService, and a local copy is filed under the negated peer id, which the form
 * rewrites to the user's own id for display. Menu actions copy, delete or map the selected
 * message, or clear the whole chat.
 */
package app.contact;

import app.GameEngine;
import app.GeoPoint;
import app.chat2.ChatScreen;
import app.chat2.Message;
import app.chat2.MessageListener;
import app.chat2.MessageStore;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui2.TreeNode;
import app.ui3.OptionDialog;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.FileUtil;
import app.util.DateUtil;



import java.util.Vector;

public class ChatForm extends OptionDialog implements MessageListener {
	/**
	 * The menu items are matched by reference in onEvent, so each field must stay the same
	 * instance that was added to the action menu.
	 */
	MenuItem infoButton = new MenuItem(GameEngine.getLocalizedString(101));
	MenuItem copyButton = new MenuItem(GameEngine.getLocalizedString(102));
	MenuItem deleteButton =  new MenuItem(GameEngine.getLocalizedString(7));
	MenuItem clearButton = new MenuItem(GameEngine.getLocalizedString(103));
	MenuItem openButton = new MenuItem(GameEngine.getLocalizedString(104));
	
	MessageStore messageStore = MessageStore.getInstance();
	
	/**
	 * Chat partner shown by this form; the user's own messages to this peer are stored under
	 * -peerId.
	 */
	int peerId;
	TextField inputField = null;
	
	public ChatForm(int peerId)
	{
		super("");
		setTitleVisible(false);
		footerVisible = false;
		this.peerId = peerId;
		ContactStore book = GameEngine.getProfile();
		
		// peer 10000 gets neither the info button nor an input field
		if(10000 != peerId){
			// Only on an unsupported platform is the info button set as the left command;
			// otherwise the form gets a docked input field and hides its menu instead.
			if(!GameEngine.isSupportedPlatform())
				setLeftCommand(infoButton);
			else {	
				inputField = new TextField("", "",100,0 );
				inputField.setHint(GameEngine.getLocalizedString(105));
				inputField.submitOnEdit = false;
				inputField.setActionIcon("/res/images/send.png", new Runnable(){
					@Override
					public void run() {
						String txtBody = inputField.getText();
						// For a blank input, x fills the low 32 bits as an unsigned value and y
						// the high 32 bits; for example x = 5 and y = 2 give 5 + 2·2^32 =
						// 8589934597.
						if(txtBody.trim().equals("")){
							// an empty input sends the current position packed into one number
							GeoPoint cp = GameEngine.getNetworkManager().getCurrentPosition();
							cp.convertTo((byte)1);
							sendText(GameEngine.getLocalizedString(1081) + ((cp.x & 0xFFFFFFFFL) + ((long)cp.y<<32)) + "$");
						}else{
							sendText(txtBody.trim());
							inputField.applyText("");
						}
					}	
				});
				addDocked(inputField, true);
				setMenuVisible(false);
			}
		}
		
		addActionMenuItem( clearButton );
		addActionMenuItem( deleteButton );
		addActionMenuItem( copyButton );
		addActionMenuItem( openButton );
		
		messageStore.addListener(this);
		Vector messages = messageStore.getMessages(peerId);
		// Messages are fetched before the peer's chat is marked read, and the vector is walked as
		// returned.
		messageStore.markRead(peerId);
		if(messages!=null){
			for(int i=0;i<messages.size();i++){
				Message m = (Message)messages.elementAt(i);
				// A message under -peerId is one the user sent; its chatId is rewritten in place
				// so the alignment and colour checks below treat it as the user's own.
				if(-peerId == m.chatId)
					m.chatId = GameEngine.settings.userId;
				// Messages from other chats in the same vector are skipped.
				if(m.chatId==peerId || m.chatId==GameEngine.settings.userId){
					String sTime = DateUtil.formatShortTime(m.timestamp*1000L);
					ContactEntry record = book.findContact(m.chatId);
					String name = record != null ? record.name : String.valueOf(m.chatId);
					
					TreeNode node = new TreeNode();
					// Own messages get align 1, text alignment 2 and the swapped colour pair; the
					// peer's get align 0 and text alignment -1.
					int align = (m.chatId==GameEngine.settings.userId) ? 1 : 0;
					int tAlign = align==1 ? 2 : -1;
	 
					node.addEntry(0, null, 0, tAlign, name+" "+m.getTimeText(), 0, 0x808080, 0x808080, true, 0);
					String text = m .getPlainText();
					int bCol = (align != 0) ? 0xffffff : 0x000000;
					int tCol = (align != 0) ? 235774 : 0xffffff;
	
					node.addItemWithBounds(1,null, 0x2000000,  tAlign, text, 0, bCol, -1, tCol, 2 * GameEngine.lineHeight, false, 1);
					// Keeping the Message on the node lets the menu actions, activateSelected and
					// indexOfMessage map a node back to its message.
					node.userData = m;
					addNodeInternal(node);
				}
			}
		}
		selectable = false;
		setTitle(GameEngine.getLocalizedString(1018));
		
	}
	@Override
	public void applyDocks() {
		super.applyDocks();
		
		// The view scrolls to the newest message only after the docked input field has been laid
		// out by super.applyDocks.
		showLast();
		GameEngine.getDeviceInfo().update(0, peerId, 0);
	}
	@Override
	public void refresh() {

	}
	@Override
	public boolean onChatDeleted(int peer)
	{
		// Returns true only when the deleted chat is this form's peer, after dismissing the form.
		if(peer == peerId)
		{
			dismiss();
			return true;
		}
		return false;
	}
	@Override
	public void onEvent(NamedItem c) {
		if(c == infoButton){
			GameEngine.registerScene(new ChatScreen("", String.valueOf(peerId), "", getHost()));
		}else if(c == copyButton){
			Message msg = (Message) getSelectedNode().userData;
 			GameEngine.registerScene(new ChatScreen("", "", msg.body, getHost()));
		}else if(c == deleteButton){
			Message msg = (Message) getSelectedNode().userData;
			messageStore.getMessages(peerId).removeElement(msg); // listed under the peer; my own now carry my id
			if(msg.chatId == GameEngine.settings.userId)
				msg.chatId = -peerId; // my own are filed under -peerId
			// The store receives the message with its stored chat id restored; onMessageRemoved
			// accepts -peerId for this reason.
			messageStore.removeMessage(msg);
			
		}else if(c == clearButton){
			messageStore.deleteChat(peerId);
		}else if(c == openButton){
			Message msg = (Message) getSelectedNode().userData;
			GeoPoint location = msg.getPosition();
			ContactEntry contact = GameEngine.getProfile().findContact(msg.chatId);
			String name = contact !=null?contact.name : String.valueOf(msg.chatId);
			// The marker is added under the message's sender id and highlighted, and the map is
			// then centred on the message's position.
			GameEngine.getNetworkManager().addMarker(msg.chatId, name, location, true, true).setHighlighted(true);
			GameEngine.registerUiManager();
			GameEngine.getNetworkManager().centerOn(location);
			
		}else
			super.onEvent(c);
		
	}
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		if(inputField==null)
			return;
		// Space for the input field is cut from the bottom of the form. For example, with
		// fontHeight 20 and lineHeight 8, iHeight is 52; with h = 400 the list gets 348 px, and
		// the field starts at y+348, 8 px narrower and 44 px high.
		int iHeight = GameEngine.fontHeight + 4 * GameEngine.lineHeight;
		setListBounds(x, y, w, h-iHeight);
		inputField.setBounds(x, y+h-iHeight, w-GameEngine.lineHeight, iHeight-GameEngine.lineHeight);
	}
	@Override
	public boolean canCancel() {
		// remove listener
		messageStore.removeListener(this);
		// canCloseOptions repeats this cleanup because either exit path can close the form.
		if(inputField != null)
			inputField.dispose();
		return super.canCancel();
	}
	@Override
	public boolean canCloseOptions() {
		messageStore.removeListener(this);
		if(inputField != null)
			inputField.dispose();
		return super.canCloseOptions();
	}
	
	int indexOfMessage(Message message){
		 
		// Linear scan over the nodes, returning -1 when none matches; && binds tighter than ||, so
		// the id test needs both id and chatId equal.
		for(int i=0;i<getNodeCount();i++){
			TreeNode node = getNode(i);
			Message m = (Message) node.userData;
			// Matches by identity or by equal id within the same chat id (ids are per store).
			if( message == m || message.id == m.id && message.chatId == m.chatId)
				return i;
		}
		return -1;
	}
	void sendText(String text) {
		if(text == null || text.equals(""))
			return;
		ContactEntry contact = GameEngine.getProfile().findContact(peerId);
		// Peer 10000 without a contact entry gets an alert and nothing is sent.
		if(contact == null && 10000 == peerId){
			FileUtil.showAlert(GameEngine.getLocalizedString(106));
		}
		else if(GameEngine.isEnabled()){
			ApiService.sendMessage(0L, peerId, text, "text", null);
			// The local copy is stamped in seconds from GameEngine.startTime and filed under
			// -peerId, which onMessageAdded maps to the user's id.
			MessageStore.getInstance().add(new Message((int)(GameEngine.startTime/1000), -peerId, text, "text", false));
			inputField.applyText("");
		}else 
			FileUtil.showAlert(GameEngine.getLocalizedString(1019));
	
	}
	@Override
	public boolean onMessageRemoved(Message message) {
		// A message is accepted under the peer id, the user's id (after display rewriting) or
		// -peerId (after the delete path restored it); true is returned even when no node matched.
		if(message.chatId ==  this.peerId || message.chatId==GameEngine.settings.userId || message.chatId == -this.peerId){
			int index = indexOfMessage(message);
			if(index>=0)
				removeNodeAt(index);
			return true;
		}
		return false;
		
	}
	@Override
	public boolean onMessageAdded(Message message) {
		
		try {
			if(-peerId==message.chatId)
				message.chatId = GameEngine.settings.userId;
			if(message.chatId==peerId || message.chatId==GameEngine.settings.userId){
				String timeText = message.getTimeText();
				ContactEntry rec = GameEngine.getProfile().findContact(message.chatId);
				
				String name = rec == null ? String.valueOf(message.chatId): rec.name;
				TreeNode node = new TreeNode();
				int align = (message.chatId==GameEngine.settings.userId) ? 1 : 0;
				int tAlign = align==1 ? 2 : -1;
				
				node.addEntry(0, null, 0, tAlign, name+" "+message.getTimeText(), 0, 0x808080, 0x808080, true, 0);
				String text = message .getPlainText();
				int bCol = (align != 0) ? 0xffffff : 0x000000;
				int tCol = (align != 0) ? 235774 : 0xffffff;
				
				node.addItemWithBounds(1,null, 0x2000000,  tAlign, text, 0, bCol, -1, tCol, 2 * GameEngine.lineHeight, false, 1);
				node.userData = message;
				addNodeInternal(node);
				// When the host's focused index equals this form's index, the new message is
				// marked read at once.
				if(getHost() != null){
					int curItem = getHost().getFocusIndex(null);	
					if(curItem==getHostIndex())
						message.unread = false;
				}
				invalidate();
			}

		} catch (Exception e) {
			// Exceptions are only logged; the method still reports the event as handled.
			GameEngine.logTrace("MessageForm recordAdded:"+e);
		}
		return true;
	}
	@Override
	public void activateSelected(int x, int y) {
		TreeNode node = getSelectedNode();
		Message msg = (Message) node.userData;
		GeoPoint loc = msg.getPosition();
		// The open item is offered, as the first action, only for messages that carry a position.
		if(loc!=null)
			insertActionMenuItem(0, openButton);
		else
			removeActionMenuItem(openButton);
		super.activateSelected(x, y);
	}
}
