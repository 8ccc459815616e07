/*
 * Lets the user pick a product plan and a month or year period, creates an order on the server and
 * hands it to Alipay or WeChat Pay, depending on the returned pay_method. applyDocks fetches the
 * plan list each time the page docks and fills planPicker with one entry per product, carrying the
 * product id as its value. A pay press stores the period index in planIndex, disables the pay
 * button and calls submitPayment. The order-failure path and both payment callbacks re-enable the
 * button through resetPayButton, and a successful payment dismisses the page.
 */
package app.layers;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.pay.AlipayHelper;
import app.pay.PayCallback;
import app.pay.WxPayHelper;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.FileUtil;

public class OrderPage extends ItemListView {
	 
	/**
	 * Never null after construction. Empty means no coupon and selects the "0" flag in the product
	 * request.
	 */
	String couponCode = "";
	TextField codeField = null;
	
	
	TextField inputField = new TextField("", GameEngine.inputState.getInputHint(), 0, 32);
	
	TextButton payButton = new TextButton(GameEngine.inputState.getPayButtonText(), false);
	TextButton backButton = new TextButton( GameEngine.getLocalizedString(10),false);
	ChoiceBox planPicker = new ChoiceBox(GameEngine.inputState.getPlanTitle(),2);
	ChoiceBox periodPicker = new ChoiceBox(GameEngine.inputState.getPeriodTitle(), 2);
	ButtonRow buttonPanel =new ButtonRow();
	
	
	/** 周期选择框中选定的序号 */
	int planIndex =0;
	
	public OrderPage(String phoneNumber, String couponCode) {
		super(GameEngine.inputState.getOrderTitle(), null);
		
		// A null or empty phone number adds no code field.
		if(phoneNumber!=null  && !phoneNumber.equals("")) {
			codeField = new TextField("", phoneNumber, 0, 32);
			addItem(codeField);
			addEmptyItem();
		}
		inputField.setAlignMode(4);
		addIndexedItem(GameEngine.lineHeight);
		addItem(inputField);
		addIndexedItem(GameEngine.lineHeight);
		
		this.couponCode = couponCode;
		// A null code, or the literal value tested here, becomes an empty string.
		if(couponCode==null  || couponCode.equals("123456")) {
			this.couponCode = "";
		}
		addItem(planPicker); 
		addItem(periodPicker); 
		periodPicker.addItem(GameEngine.inputState.getMonthOption(), null);
		periodPicker.addItem(GameEngine.inputState.getYearOption(), null);
		// Index 1 is the year option, which is added second.
		periodPicker.setSelection(1);
		 	
		buttonPanel.addButton(payButton);
		buttonPanel.addButton(backButton);
		addItem(buttonPanel);
		setListener(this);
		
	}
	
	@Override
	public void applyDocks() {
		// The second argument is "0" without a coupon and "1" with one.
		ApiService.getProductInfo(0, couponCode.equals("")?"0" : "1", new ResponseListener() {

			@Override
			public void onComplete(Request response) {
				// An unsent request leaves the previous plan list untouched.
				if(response.sent) {
					planPicker.clearItems();
					JsonItem e = ((JsonItem)response.parseResponse()).findItem("RESULT");
				    for(int i=0;i<e.size2();i++) {
				    	JsonItem pi = e.getItem(i);
				    	String id = pi.getStringByKey("id");
				    	String name = pi.getStringByKey("name");
				    	String price = pi.getStringByKey("price");
				    	
				         // Each label reads as name(price plus currency unit), and the product id
				         // is stored as the item value that submitPayment sends.
				         planPicker.addItemWithValue(name+"("+price+GameEngine.inputState.getCurrencyUnit()+")",null,id);
				         // Runs once per product, so the period picker is reset to the year option
				         // whenever plans reload.
				         periodPicker.setSelection(1);
				    }
				   
					OrderPage.this.onHide();
					
				
				}
				
				
			}
			
		});
		
		onHide();
		super.applyDocks();
	}
	 
   
	
	
	
	
	void submitPayment() {
		// Sends the selected plan id, couponCode, and planIndex from the period picker: 0 for
		// month and 1 for year.
		ApiService.createLicenseOrder(0, (String)planPicker.getSelectedValue(), couponCode, planIndex, new ResponseListener() {

			@Override
			public void onComplete(Request response) {
				boolean success =false;
				if (response.sent ) {
					JsonItem json = (JsonItem) response.parseResponse();
					JsonItem result = json.findItem("RESULT");
					if (result != null) {
						int tradeNo = result.getIntByKey("trade_no");
						// success is set only when the response was sent, has a RESULT item and a
						// positive trade_no. Any other reply falls through to the order-failure
						// toast below.
						if (tradeNo > 0) {
							success = true;
							String paymentUrl = result.getStringByKey("url");
							//支付宝支付
							int pay_method = result.getIntByKey("pay_method");
							// pay_method 0 passes the url to Alipay, and 1 passes the whole RESULT
							// item to the WeChat helper.
							if (pay_method==0) {
								AlipayHelper alipay = new AlipayHelper();
								alipay.startPay(paymentUrl, new PayCallback() {
									@Override
									public void onResult(boolean success) {

										resetPayButton();
										if (success) {
											FileUtil.showToast(GameEngine.inputState.getPaySuccessMessage());
											OrderPage.this.dismiss();

										} else {
											FileUtil.showToast(GameEngine.inputState.getPayFailedMessage());
										}

									}
								});
							}else if(pay_method==1) {
								//微信支付 
								WxPayHelper wxpay = new WxPayHelper();
								wxpay.startPay(result, new PayCallback() {
									@Override 
									public void onResult(boolean success) {
										 
										  resetPayButton();
										 
										if (success) {
											FileUtil.showToast(GameEngine.inputState.getPaySuccessMessage());
											OrderPage.this.dismiss();

										} else {
											FileUtil.showToast(GameEngine.inputState.getPayFailedMessage());
										}

									}
								});
							}
						}

					}
				}

				if (!success) {
					FileUtil.showToast(GameEngine.inputState.getOrderFailedMessage());
					resetPayButton();
				}

			}
		});
	}
	
	
	void resetPayButton() {
		payButton.setLabel(GameEngine.inputState.getPayButtonText());
		payButton.setEnabled(true);
	}
	
	
	
	@Override
	public void onEvent(NamedItem item) {
		
		 
		
		if(item==payButton) {
			
			// Captured before the request because submitPayment reads planIndex, not the picker.
			planIndex = periodPicker.getSelectedIndex();
				 
			if (GameEngine.isEnabled()) {
				// Disabling the button stops repeated presses from creating more orders until
				// resetPayButton runs.
				payButton.setEnabled(false);
				
				 payButton.setLabel(GameEngine.inputState.getPayingText()); 
				 
				 submitPayment();
				
			} else { 
				FileUtil.showToast(GameEngine.inputState.getLoginRequiredMessage());
			}
			
			
		}else if(item==backButton) {
			 dismiss();
		}else {
			super.onEvent(item);
		}
		 
		
	}
	

}
