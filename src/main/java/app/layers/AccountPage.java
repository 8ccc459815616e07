/*
 * Shows the first stored license as the account status and rebuilds its button row from the
 * license list on each refresh and after a scheduled delay. Button presses open the activation,
 * renewal or order pages, or pass the current license key to LicenseManager. Logout does not
 * rebuild at once; it arms refreshDeadline, which onTick checks on every tick. currentAccount
 * holds the license loaded from the first list entry, and the renew, login, logout and unbind
 * actions act on it.
 */
package app.layers;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import license.LicenseManager;

public class AccountPage extends ItemListView {
	TextField statusLabel =new TextField("", GameEngine.inputState.getInitialStatus(), 0, 32);
	TextButton renewButton =new TextButton(GameEngine.inputState.getRenewText(), false);
	TextButton topUpButton =new TextButton(GameEngine.inputState.getTopUpText(), false);
	TextButton loginButton =new TextButton(GameEngine.inputState.getLoginText(), false);
	TextButton logoutButton =new TextButton(GameEngine.inputState.getLogoutText(), false);
	TextButton unbindButton =new TextButton(GameEngine.inputState.getUnbindText(), false);
	LicenseManager currentAccount =null;
	
	ButtonRow buttonPanel =new ButtonRow();
	
	/**
	 * Long.MAX_VALUE means no delayed refresh is pending; any other value is a millisecond
	 * timestamp.
	 */
	long refreshDeadline = Long.MAX_VALUE;
	
	public AccountPage(Dismissable returnScene) {
		super(GameEngine.inputState.getAccountTitle(), returnScene);
		
		addCheckedItem(GameEngine.lineHeight*4, false);
		
		addItem(statusLabel); 
		addIndexedItem(GameEngine.lineHeight*4);
	 
		addItem(buttonPanel);
		
		
	}
	
	 
	
	/**
	 * A null list clears currentAccount and offers top-up and login. An empty list offers only
	 * top-up. Otherwise entry [0][0] is loaded as the license and entry [0][1] is shown. The row
	 * is cleared first so buttons never pile up across calls.
	 */
	void refreshAccount() {
		String[][] licenses = LicenseManager.getLicenseList();
		buttonPanel.clearButtons();
	 
		if (licenses != null) {
			if (licenses.length > 0) {
				loginButton.setLabel(GameEngine.inputState.getLoginText());
				buttonPanel.addButton(loginButton);
				buttonPanel.addButton(renewButton);
				buttonPanel.addButton(unbindButton);
				
				currentAccount = LicenseManager.loadLicense(licenses[0][0]); 
				statusLabel.setText(licenses[0][1] );
				
				// substring(0, 10) keeps the first ten characters of expireTime, so it must be at
				// least that long.
				statusLabel.applyText(currentAccount.expireTime.substring(0, 10)+"("+GameEngine.inputState.getExpiryLabel()+")");
				 
			} else { 
				
				loginButton.setLabel(GameEngine.inputState.getNotLoggedInText());
				
				buttonPanel.addButton(topUpButton);
				 
			}
		} else { 
			
			currentAccount = null;
			loginButton.setLabel(GameEngine.inputState.getNotLoggedInText());
			buttonPanel.addButton(topUpButton);
			buttonPanel.addButton(loginButton);
			
			 
		}
	}
	
	
	@Override
	public void onTick() {
		// Fires once: after a logout sets the deadline six seconds ahead, the first tick past it
		// rebuilds the page and disarms the deadline.
		if(refreshDeadline <System.currentTimeMillis() ) {
			refreshAccount();
			refreshDeadline = Long.MAX_VALUE;
		}
		
		super.onTick();
	}
	
	 
	@Override
	public void refresh() {
		 refreshAccount();
		 
		 super.refresh();
	}
	
	@Override
	public void onEvent(NamedItem item) {
	 
		if(item==topUpButton) {
			
			GameEngine.registerScene(new ActivationScreen(this));
		}else if(item==renewButton) {
			GameEngine.registerScene(new RenewPage(this, currentAccount));
			
		}else if(item==loginButton) {
			
			// With a license, its appId is passed as the OrderPage coupon code, and the empty
			// phone number adds no code field. Without one, a userId of zero or less ignores the
			// press.
			if (currentAccount != null) { 
				try {
					GameEngine.registerScene(new OrderPage("",currentAccount.appId));
					return;
					
				}catch(Exception e) {
					e.printStackTrace();
					return;
				}
				
			} else {
				if (GameEngine.settings.userId <= 0) {
					return;
				}

				GameEngine.registerScene(new OrderPage(null, null));
			}
				
		}else if(item==logoutButton) {
			statusLabel.applyText(GameEngine.inputState.getLoggedOutText());
			if (currentAccount != null)
				LicenseManager.invalidate(currentAccount.key);
			currentAccount = null;
			refreshDeadline  = System.currentTimeMillis()+6000;
		}else if(item==unbindButton) {
			statusLabel.applyText(GameEngine.inputState.getInitialStatus());
			if (currentAccount != null)
				LicenseManager.activate(currentAccount.key);
			
			// Rebuilds at once and disarms any deadline a prior logout set.
			currentAccount = null;
			refreshAccount();
			refreshDeadline= Long.MAX_VALUE;
			
		}else {
			super.onEvent(item);
		}
		
		
		
	}

}
