/*
 * Collects a name and an address and asks the server to add them as a contact. On submit, a blank
 * name only sets the status label; otherwise sendRequest calls ApiService.requestContactAdd when
 * the engine is enabled, or alerts with the input state's status text. The response listener
 * closes the form and alerts on success, alerts with the server's text on rejection, and alerts
 * with the session when the request was never sent.
 */
package app.contact;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.NamedItem;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.FileUtil;

public class SendForm extends ItemListView {
	TextField nameField = new TextField(GameEngine.getLocalizedString(107), "", 16, 8);
	TextField addressField = new TextField(GameEngine.getLocalizedString(108), "", 32, 8);
	TextField statusLabel = new TextField("", "", 0, 32);
	ContactListPage owner;
	TextButton submitButton = new TextButton(GameEngine.getLocalizedString(115), false);
	public SendForm(ContactListPage owner, String name, String queryText) {
		super(GameEngine.getLocalizedString(109), owner);
		this.owner = owner;
		addItem(nameField);
		this.addItem(addressField);
	
			
		nameField.applyText(name);
		addItem(statusLabel);
		addItem(submitButton);
		setListener(this);
	}
	@Override
	public boolean isDismissable() {
		return true;
	}
	@Override
	public void applyDocks() {
		setFocusTo(nameField);
		super.applyDocks();
	}
	void sendRequest(String name, String address)
	{
		if(GameEngine.isEnabled()){
			ApiService.requestContactAdd(-1L, name, address, new ResponseListener(){
				@Override
				public void onComplete(Request request) {
					String msg ="";
					if(request.sent){
						JsonItem item = request.parseResponse();
						// A non-negative integer at index 0 of the parsed response means success;
						// otherwise the text at index 1 is appended to the failure alert.
						if(item.getIntAt(0)>=0){
							SendForm.this.close();
							msg = GameEngine.getLocalizedString(1020);
						}else{
							msg = GameEngine.getLocalizedString(1021)+item.getStringAt(1);
						}
						FileUtil.showAlert(msg);
					}
					else{
						// Building or showing this alert is guarded so a failure is logged under
						// code -1072 instead of escaping the callback.
						try {
							msg = GameEngine.getLocalizedString(1022)+request.session;
							FileUtil.showAlert(msg);
						} catch (Exception e) {
							GameEngine.logError(-1072, e);
						}
					}
				}
			});
		}else{
			FileUtil.showAlert(GameEngine.inputState.getStatusText());
		}
		
	}
   
	@Override
	public void onEvent(NamedItem c) {
		if(c == submitButton){
			// Only whitespace counts as blank; the untrimmed texts are what get sent.
			if(nameField.getText().trim().equals(""))
				statusLabel.applyText(GameEngine.getLocalizedString(1023));
			else  {
				sendRequest(nameField.getText(), addressField.getText());
			}	
		}else
			super.onEvent(c);
	}
}
