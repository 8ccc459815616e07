/*
 * Collects a username and password, prefilled from the credentials LoginHandler has stored, and
 * hands them to LoginHandler.login with this page as the callback target. A login starts from the
 * login button, from the one-time auto-login in applyDocks, or from a code 1 callback that refills
 * the fields and presses the button in code. A code 0 callback cancels pendingRequest, returns to
 * the parent scene or opens storage for a background login, closes the page and rechecks licenses.
 * The button handler requires a checked agreement box and non-empty fields before any attempt.
 */
package app.layers;

import app.GameEngine;
import app.json.Request;
import app.login.LoginHandler;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.CheckItem;
import app.ui3.Dismissable;
import app.ui3.IconLabel;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import license.LicenseManager;

/**
 * 登录页。
 *
 * <p>通过 {@link LoginHandler} 登录游戏服务器并维护登录凭据。
 */
public class LoginPage extends ItemListView   {
	TextField usernameField ;	
	TextField passwordField ;
	 
	IconLabel logoView ;
	TextButton loginButton ;
	TextButton googleButton ;
	TextButton registerButton ;
	TextButton forgotButton ;
	CheckItem agreeCheckBox ;
	 
	
	/**上一次执行的通讯请求*/
	public Request pendingRequest;
	/**
	 * Starts true so the first applyDocks can auto-login. Every attempt clears it, so auto-login
	 * happens at most once per page.
	 */
	public boolean autoLoginPending;
	int loginAttempts;
	LoginHandler credentialStore;

	public LoginPage(Dismissable returnScene) {
		super( GameEngine.getLocalizedString( 1643 ) , returnScene);
		usernameField = new TextField( GameEngine.getLocalizedString( 468 ), "", 15, 1);
		passwordField = new TextField( GameEngine.getLocalizedString( 469 ), "", 9, 6);
		logoView = new IconLabel("",GameEngine.getCachedImage("/res/icon_outdoor.png"),1, GameEngine.getLocalizedString(842));
		 
		loginButton = new TextButton(GameEngine.getLocalizedString(470),false);
		googleButton = new TextButton("Sign In with Google",false);
		registerButton = new TextButton(GameEngine.getLocalizedString(484),false);
		forgotButton = new TextButton(GameEngine.getLocalizedString(1276),false);
		agreeCheckBox  = new CheckItem(GameEngine.getLocalizedString(1696),false);
		
		pendingRequest = null;
		autoLoginPending = true;
		loginAttempts = 0;
		credentialStore = new LoginHandler();
		
		
		addCheckedItem(GameEngine.lineHeight*2,false);
		addItem(logoView);
		addCheckedItem(GameEngine.lineHeight*2,false);
		
		mode=1;

		
		//登录完成后要返回的场景
		this.parent = (returnScene != null && returnScene.getClass().getName().equals(this.getClass().getName()))?((LoginPage) returnScene).parent : returnScene; // 禁止重复进入登录页面
		 
		usernameField.setHint( GameEngine.getLocalizedString(471));
			 
		addItem(usernameField);
		addItem(passwordField);
		forgotButton.highlighted5 = true;
		forgotButton.font = GameEngine.fontSelectedLarge;
	
		
		ButtonRow buttonRow = new ButtonRow();
		buttonRow.setAlignment(8);
		addItem(buttonRow);
		buttonRow.addButton(forgotButton);
		
		
		agreeCheckBox.setFont(GameEngine.fontSelectedLarge);
		addItem(agreeCheckBox);
		loginButton.collapse();
		addItem(loginButton);
		googleButton.customColor = 0x202080;
		googleButton.backColor = 0xf0f0f0;
		googleButton.collapse();
		// The Google button is only added when the language is not zh_CN.
		if (!GameEngine.language.equals("zh_CN")) {
			addItem(googleButton);
		}
		addCheckedItem(GameEngine.lineHeight*2, false);
		registerButton.customColor = 0xf0f0f0;
		registerButton.backColor = 0x40a040;
		registerButton.collapse();
		addItem(registerButton);
		
		String name = credentialStore.savedAccountId();
		String password = credentialStore.savedPassword();

		// Without a saved account id the password is forced to empty, so a password is never
		// prefilled under a blank name.
		if(name !=null) {
			usernameField.applyText(name);
		}else {
			password = "";
		}
		
		if(password != null) {
			passwordField.applyText(password);
		}

		// Assign event listener
		this.setListener(this);
		
	}
	
	@Override
	public void applyDocks() {
		// Checks hasAutoLogin and clears the flag before logging in, so docking again does not
		// repeat the attempt.
		if (credentialStore.hasAutoLogin() && autoLoginPending) {
			autoLoginPending = false;
			attemptLogin();
		}
		this.setFocusTo(usernameField);
		super.applyDocks();
	}
	
	
	public void attemptLogin() {
		autoLoginPending = false;
		 credentialStore.login(usernameField.getText(), passwordField.getText(), 0,this, 0);
	}
	
	
	/**LoginHandler 的回调
	 * code:状态码。0=登录完成；1=重新填入凭据并登录；-1、-2=显示提示
	 *  */
	@Override
	public void onEvent(int sender, int code, String text, Object dest) {
		if (code == 1) {
			String name = credentialStore.savedAccountId();
			String password = credentialStore.savedPassword();
			if (name == null)
				password = "";
			if (name != null)
				usernameField.applyText(name);
			if(password != null)
				passwordField.applyText(password);
			//自动登录
			this.setFocusTo((usernameField.getText() == null || usernameField.getText().equals("")) == false ? loginButton : usernameField); 
			// Goes through the button handler, so the agreement and non-empty checks still apply
			// to this refilled login.
			onEvent(loginButton);
			
		} else if (code == -1) {
			GameEngine.showMessage(text);
			
		} else if (code == -2) {
			GameEngine.showMessage(text);
			// Shows the text and registers this page again as a scene.
			GameEngine.registerScene(this);
		} else if (code == 0) {
			if (pendingRequest != null) {
				pendingRequest.clearAll();
				GameEngine.getGameCanvas().cancelRequest(pendingRequest);
			}
			
			
			if (parent!=null) {
				GameEngine.registerScene(parent);
			} else { // 背景登录时
				// With no parent the login ran in the background. Storage is opened only while in
				// the foreground and not already open.
				if (GameEngine.inForeground && !GameEngine.getStorage().isOpen())
					GameEngine.getStorage().open();
			}
			 
			this.close();  
			LicenseManager.checkLicenses();
			
		}
	}

	
	@Override
	public void onEvent(NamedItem item) {
		// Example: an unchecked agreement box gives localized string 1697 whatever the fields
		// hold. A checked box with an empty password gives string 1278. With both fields filled,
		// attemptLogin runs and no message is shown.
		if (item == loginButton) {
			String warning;
			if (!agreeCheckBox.isChecked()) {
				warning = GameEngine.getLocalizedString(1697);
			} else {

				if (!usernameField.getText().equals("") && !passwordField.getText().equals("")) {
					attemptLogin();
					return;
					
				}

				warning = GameEngine.getLocalizedString(1278);
			}
			
			GameEngine.showMessage(warning);
			
			 
		} else if (item==registerButton) {
			
			GameEngine.registerScene(new RegisterScreen(this)); 
		} else if (item == forgotButton) {
			
			GameEngine.registerScene(new PhoneRegisterPage(this));
			
		} else if (item == googleButton) {
			GameEngine.gameView.startGoogleSignIn();
			
		}else {
			super.onEvent(item);
		}
	}
	
	
 

	  

	
	

}
