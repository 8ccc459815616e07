/*
 * Message dialog with OK and cancel buttons set below the message, with a spacer row above and
 * below it. OK sets confirmed and closes the dialog. Cancel clears confirmed and asks the optional
 * ConfirmListener, passing confirmId, the message text and data; the dialog closes only if no
 * listener is set or the listener returns true.
 */
package ui.dialog;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;

public class ConfirmDialog extends ItemListView {
	ConfirmListener cancelListener = null;
	/**
	 * Stays -1 unless a constructor that takes a listener id is used.
	 */
	int confirmId = -1;
	TextButton okButton =  new TextButton(GameEngine.getLocalizedString(10),false);
	TextButton cancelButton =  new TextButton(GameEngine.getLocalizedString(115),false);
	TextField messageLabel =  new TextField("","",32,8);
	public boolean confirmed=false;
	public Object data = null;
	public ConfirmDialog(String title){
		super(title,null);
	 	// Spacer rows two lines tall, one above and one below the message.
	 	addCheckedItem(GameEngine.lineHeight*2,false);
		addItem(messageLabel);
		addCheckedItem(GameEngine.lineHeight*2,false);
		ButtonRow row =  new ButtonRow();
		row.addButton(okButton);
		row.addButton(cancelButton);
		this.addItem(row);		
	}
	public ConfirmDialog(String title,String msg,Dismissable owner){
		this(title);
		messageLabel.applyText(msg);
	}
	public ConfirmDialog(String title,String msg,Dismissable owner,ConfirmListener listener,int id){
		this(title,msg,owner);
		cancelListener = listener;
		confirmId = id;
	}
	
	public ConfirmDialog(String title,String msg,Dismissable owner,ConfirmListener listener,int id,String cancel){
		this(title,msg,owner,listener,id);
		cancelButton.setLabel(cancel);
	}
	public void setText(String s) {
		messageLabel.applyText(s);
	}
	public void setStatus(String s) {
		// The status goes to the field hint, prefixed by a localized label and a colon, so the
		// message text is left unchanged.
		messageLabel.setHint(GameEngine.getLocalizedString(1639)+":"+s);
	}
	@Override
	public void onEvent(NamedItem item){
		if ( item == okButton ){
			confirmed = true;
		}else if ( item == cancelButton ){
			confirmed = false;
			// the listener may veto closing the dialog
			if ( cancelListener != null && !cancelListener.onConfirm(confirmId,messageLabel.getText(),data)){
				return;
			}
		}else{
			// Events from any other item are ignored and leave the dialog open.
			return;
		}
		cancel();
	}		
}
