/*
 * Sends days from the given license to another user id. A confirm press checks the inputs locally,
 * then calls ApiService.transferLicense with this page as the listener. onComplete reads the
 * reply, closes the page on success and otherwise shows an error.
 */
package app.layers;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.DateUtil;
import license.LicenseManager;

/**
 * 续期页面。
 *
 * <p>从账户页面进入，允许用户输入目标账户的用户 ID 和续期天数。
 * 补充天数上限 365 天，要求原账户剩余有效期满足转移条件。
 */
public class RenewPage extends ItemListView implements ResponseListener{
 
	/**
	 * Shows inline errors and the submitted notice; showMessage also invalidates after setting it.
	 */
	TextField messageLabel =new  TextField("", "", 0, 32 );
	TextField userIdField = new TextField(GameEngine.inputState.getUserIdLabel(), "", 12, 4);
	
	ChoiceBox daysPicker =new ChoiceBox(GameEngine.inputState.getDaysTitle(), 1);
	TextButton confirmButton = new TextButton(" "+GameEngine.inputState.getConfirmText()+" ",false);
	
	LicenseManager account; 

	
	public  RenewPage(Dismissable returnScene, LicenseManager account) {
		super(GameEngine.inputState.getRenewText(),returnScene);
		
		this.account = account;
		addItem(userIdField);
		
		daysPicker.addItem("1", null);
		daysPicker.addItem("3", null);
		daysPicker.addItem("7", null);
		daysPicker.addItem("15", null);
		daysPicker.addItem("30", null);
		daysPicker.addItem("180", null);
		daysPicker.addItem("365", null);
		addItem(daysPicker);
		
		addItem(messageLabel);
		addItem(confirmButton);
		 
		
	}
	
	@Override
	public void applyDocks() {
		setListener(this);
		this.setFocusTo(userIdField);
		super.applyDocks();
	}
	
	// 显示提示文本
	public void showMessage(String s) {
		messageLabel.onTextEntered(s);
		invalidate();
	}
	
	/** 转让请求的回调 */
	@Override
	public void onComplete(Request response) {
		if(response.sent) {
			JsonItem root = (JsonItem)response.parseResponse();
			// An error item with a code of zero or more counts as success and closes the page. A
			// negative code shows the error and keeps the page open.
			if(root.findItem("error")!=null) {
				
				if(root.findItem("error").getIntByKey("code")<0) {
					GameEngine.showMessage(GameEngine.inputState.getErrorText());
					 
				}else {
					close();
					GameEngine.showMessage(GameEngine.inputState.getSuccessText()); 
				}
			}else if(root.findItem("result")!=null){
				GameEngine.showMessage(GameEngine.inputState.getSuccessText());
				close(); 
			}else { 
				
				showMessage(GameEngine.inputState.getUnknownErrorText());
			}
			
		}else { 
			
			messageLabel.onTextEntered(GameEngine.inputState.getErrorText());
		}
		
	}
	
	@Override
	public void onEvent(NamedItem item) {
		
		if(item==confirmButton) {
			
			if (GameEngine.isEnabled()) {
	
				int userId = 0, days=0; 
				try {
					// Non-numeric text, including empty input, fails the parse and stops here.
					userId=Integer.parseInt(userIdField.getText().trim());
				}catch(Exception e) {
					showMessage(GameEngine.inputState.getUserIdLabel()+GameEngine.inputState.getInvalidSuffix());
					return;
				}
				
				try {
					days=Integer.parseInt(daysPicker.getSelectedText().trim());
				}catch(Exception e) {
					showMessage(GameEngine.inputState.getDaysTitle()+GameEngine.inputState.getInvalidSuffix());
					return;
				}
				
				// The target must differ from the logged-in settings.userId.
				if(userId==GameEngine.settings.userId) {
					showMessage(GameEngine.inputState.getSameUserMessage());
					return;
				}
				
				// Passes the expiry date (first ten characters) and days plus 30 days expressed in
				// seconds to DateUtil.isLaterThan. For 7 days that is 37 * 86400 = 3196800.
				if(!DateUtil.isLaterThan(account.expireTime.substring(0,10), (days+30)*3600L*24L, false)) {
					showMessage(GameEngine.inputState.getDurationError());
					return;
				}
				
				//异步，会执行回调的 onComplete()
				ApiService.transferLicense(0, Long.parseLong(account.appId),userId, days, this);
				// The notice is written right after sending; onComplete reports the outcome when
				// the reply arrives.
				messageLabel.onTextEntered(GameEngine.inputState.getRenewSubmittedText());
			} else {
				messageLabel.onTextEntered(GameEngine.inputState.getLoginRequiredMessage());
			}
			
		}else {
			super.onEvent(item);
		}
		
	}
	
	 
	
}
