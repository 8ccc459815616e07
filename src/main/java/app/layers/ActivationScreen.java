/*
 * Lets the user enter a serial number and activate a license for it through the remote API.
 * Pressing submit, or calling setSerial, checks the input and device id, then calls
 * ApiService.createLicense with this screen as listener. onComplete then reads the reply. A
 * "result" object is stored through LicenseManager.saveLicense and the screen closes. An "error"
 * object or an unexpected reply is shown as text in errorLabel.
 */
package app.layers;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import license.LicenseManager;

public class ActivationScreen extends ItemListView implements ResponseListener {

	TextField errorLabel;
	TextField serialField;
	ChoiceBox typeSpinner, modeSpinner;
	TextButton submitButton;

	/**
	 * Builds the list in a fixed order: serial field, error label, submit button. The two choice
	 * boxes are filled here but never added to the list. typeSpinner defaults to index 1, and
	 * onEvent sends that index as the serial type.
	 */
	public ActivationScreen(Dismissable parent) {
		super(GameEngine.inputState.lookup54(), parent);
		errorLabel = new TextField("", "", 0, 32);
		serialField = new TextField(GameEngine.inputState.lookup92(), "", 12, 1);
		typeSpinner = new ChoiceBox(GameEngine.inputState.lookup93(), 1);
		modeSpinner = new ChoiceBox(GameEngine.inputState.lookup53(), 1);
		submitButton = new TextButton(" " + GameEngine.inputState.lookup94() + " ", false);
		addItem(serialField);
		addItem(errorLabel);
		addItem(submitButton);
		typeSpinner.addItem(GameEngine.inputState.lookup60(), null);
		typeSpinner.addItem(GameEngine.inputState.lookup61(), null);
		typeSpinner.setSelection(1);
		modeSpinner.addItem(GameEngine.inputState.lookup77(), null);
		modeSpinner.setSelection(0);
	}

	@Override
	public void onShow() {
		// The listener must be set before super.onShow so that replies from createLicense reach
		// onComplete.
		setListener(this);
		setFocusTo(serialField);
		super.onShow();
	}

	public void showError(String message) {
		errorLabel.onTextEntered(message);
		invalidate();
	}

	/**
	 * Puts the serial into the field and then runs the same path as a press on the submit button.
	 */
	public void setSerial(String serial) {
		serialField.applyText(serial);
		onEvent(submitButton);
	}

	@Override
	public void onComplete(Request h) {

		// When the request was not sent, a localized message is written straight into errorLabel.
		// This bypasses showError, so no invalidate is requested.
		if (h.sent) {
			String errorText = null;
			JsonItem info = h.parseResponse();

			if (info.findItem("error") != null) {
				switch (info.findItem("error").getIntByKey("code")) {
				case -1:
					errorText = GameEngine.inputState.lookup98();
					break;
				case -2:
					errorText = GameEngine.inputState.lookup97();
					break;
				case -3:
					errorText = GameEngine.inputState.lookup96();
					break;
				case -4:
					errorText = GameEngine.inputState.lookup99();
					break;
				case -5:
					errorText = GameEngine.inputState.lookup100();
					break;
				case -6:
					errorText = GameEngine.inputState.lookup101();
					break;
				case -7:
					errorText = GameEngine.getLocalizedString(1275);
					break;
				default:
					// An error code outside -1..-7 returns without changing the label, so the
					// pending text set in onEvent stays on screen.
					return;
				}
			} else if (info.findItem("result") != null) {
				JsonItem result = info.findItem("result");
				int serialType = result.getIntByKey("type");
				String itemCode = result.getStringByKey("name");
				String serial = result.getStringByKey("sn");
				String deviceCode = "";
				int vipLevel = 1;
				// The meaning of the stored device code depends on the type. A trial license keeps
				// the "exp" value, a formal one keeps "imei", and any other type keeps an empty
				// string. vip_level defaults to 1 when the reply omits it.
				if (serialType == LicenseManager.STATE_TRIAL) {
					deviceCode = result.getStringByKey("exp");
				} else if (serialType == LicenseManager.STATE_FORMAL) {
					deviceCode = result.getStringByKey("imei");
				}
				if (result.findItem("vip_level") != null)
					vipLevel = result.getIntByKey("vip_level");
				LicenseManager.saveLicense(serial, serialType, deviceCode, itemCode, vipLevel);
				GameEngine.showMessage(GameEngine.inputState.lookup80());
				close();
				return;
			} else {
				errorText = GameEngine.getLocalizedString(467);
			}
			showError(errorText);
		} else {
			errorLabel.onTextEntered(GameEngine.getLocalizedString(1272));
		}
	}

	@Override
	public void onEvent(NamedItem c_) {
		if (c_ == submitButton) {
			String errorText;
			if (GameEngine.isEnabled()) {
				int serialType = typeSpinner.getSelectedIndex();
				long serial;
				try {
					// Parsing fails on empty input, non-digits, or values above Long.MAX_VALUE,
					// and each of these shows an error without sending. Leading zeros are dropped,
					// so "00123" is sent as 123.
					serial = Long.parseLong(serialField.getText());
				} catch (Exception e) {
					errorText = GameEngine.inputState.lookup95();
					showError(errorText);
					return;
				}
				String deviceCode = null;
				deviceCode = GameEngine.gameView.getDeviceId();
				// Type 0 is the only case that needs a device id. An empty or null id stops the
				// request before it is sent.
				if (serialType == 0) {
					if (deviceCode == null || deviceCode.equals("")) {
						errorText = GameEngine.inputState.lookup100();
						showError(errorText);
						return;
					}
				}
				ApiService.createLicense(0L, serial, "ODM", serialType, deviceCode, this);
				// This text stays on screen as the pending message until onComplete replaces it.
				errorText = GameEngine.inputState.lookup104();
				errorLabel.onTextEntered(errorText);
			} else {
				errorText = GameEngine.inputState.lookup134();
				errorLabel.onTextEntered(errorText);
				return;
			}

		} else {
			super.onEvent(c_);
		}
	}

}
