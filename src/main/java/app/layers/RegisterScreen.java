/*
 * Builds a sign-up form with an avatar picker, account, password, name and phone fields, checks
 * the entries when the submit button fires, and sends them to ApiService.registerUser with itself
 * as the response listener. onEvent validates and sends the form, and onComplete handles the
 * reply: on success it saves the account and notifies the parent. The avatar bitmaps are loaded in
 * the constructor and held in faceFrames until onDestroyed recycles them.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.login.LoginHandler;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.Dismissable;
import app.ui3.ImageChooser;
import app.ui3.ItemListView;
import app.ui3.MenuEventListener;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.DateUtil;
import app.util.FileUtil;

import java.util.Vector;

public class RegisterScreen extends ItemListView implements ResponseListener {
	ImageChooser avatar = null;
	TextField account = new TextField(GameEngine.getLocalizedString(468),"",20,1);
	TextField password = new TextField(GameEngine.getLocalizedString(469),"",20,8);
	TextField realName = new TextField(GameEngine.getLocalizedString(502),"",20,8);
	TextField phone = new TextField(GameEngine.getLocalizedString(482),"",16,8);
	ChoiceBox gender = new ChoiceBox(GameEngine.getLocalizedString(504),1,new String[]{GameEngine.getLocalizedString(508),GameEngine.getLocalizedString(509)},null);
	ChoiceBox age = new ChoiceBox(GameEngine.getLocalizedString(1285), 1);
	TextButton submitButton = new TextButton(GameEngine.getLocalizedString(1286), false);
	/**
	 * Number of avatar images, loaded from /res/face/0.PNG through /res/face/77.PNG; onDestroyed
	 * recycles the same count.
	 */
	int faceCount = 78;
	Vector<BitmapHolder> faceFrames = new Vector<BitmapHolder>();
	public RegisterScreen(Dismissable parent){
		super(GameEngine.getLocalizedString(484),parent);
		for(int i=0;i<faceCount;i++){
			faceFrames.addElement(FileUtil.scaleBitmap(GameEngine.loadImage("/res/face/"+i+".PNG"), GameEngine.lineHeight*12, GameEngine.lineHeight*12));
		}
		// Seventy age entries, 10 through 79, so a selection index plus 10 is the age, which
		// onEvent relies on.
		for(int i=0;i<70;i++){
			age.addItem((10+i)+GameEngine.getLocalizedString(486), null);
		}
		BitmapHolder[] images = new BitmapHolder[faceFrames.size()];
		faceFrames.copyInto(images);
		addItem(avatar = new ImageChooser("", images, 0, GameEngine.lineHeight*12, GameEngine.lineHeight*12,0));
		addItem(account);
		addItem(password);
		addItem(realName);
		addItem(phone);
		account.setHint(GameEngine.getLocalizedString(481));
		phone.setHint(GameEngine.getLocalizedString(487));
		addItem(submitButton);
		// Index 30 preselects age 40.
		age.setSelection(30);
		gender.setSelection(0);
	}

	@Override
	public void onDestroyed() {
		// Recycles every frame and then drops the vector, so a second call skips the loop.
		if(faceFrames!=null){
			for(int i=0;i<faceCount;i++){
				faceFrames.get(i).recycle();
			}
			faceFrames.clear();
			faceFrames = null;
		}
		super.onDestroyed();
	}
	
	@Override
	public void applyDocks(){
		// Routes button events to onEvent and puts the cursor in the account field when the screen
		// is laid out.
		setListener(this);
		setFocusTo(account);
		super.applyDocks();
	}
	
	public void showMessage(String msg){
		GameEngine.showMessage(msg);
	}

	@Override
	public void onComplete(Request r) {
		String msg;
		if(r.sent){
			JsonItem js = r.parseResponse();
			// The reply's first value is a status code, with 0 meaning success; the second value
			// is either the new account id or the error text.
			if(js.getIntAt(0)==0){
				LoginHandler loginHelper = new LoginHandler();
				loginHelper.saveAccountId(js.getStringAt(1));
				loginHelper.savePassword(password.getText().trim());
				cancel();
				((MenuEventListener)parent).onEvent(0, 1, null, null);
				return;
			}
			msg = js.getStringAt(1);
		}else{
			msg = GameEngine.getLocalizedString(1272);
		}
		showMessage(msg);
	}

	@Override
	public void onEvent(NamedItem item) {
		if(item==submitButton){
			String msg;
			boolean enabled = GameEngine.isEnabled();
			if(enabled){
				int avatarIndex = avatar.getSelectedIndex();
				String nickname = realName.getText().trim();
				String curAccount = account.getText().trim();
				String curPassword = password.getText().trim();
				String gender = this.gender.getSelectedIndex()==1?"F":"M";
				// Example: index 30 gives age 40, so the birthday is now minus 40×365 days.
				// 40*1000 stays an int, and the long literals widen the rest of the product before
				// it can overflow.
				int longAge = age.getSelectedIndex()+10;
				// birth date estimated from the chosen age
				String birthday = DateUtil.formatWithPattern(System.currentTimeMillis()-longAge*1000*3600l*24l*365l, "Y-m-d");
				int errMsgId;
				String mobile;
				// Each check shows its message and returns at the first failure, so only one error
				// is reported per submit.
				if(curAccount.length()==0){
					errMsgId = 1289;
					msg = GameEngine.getLocalizedString(errMsgId);
					showMessage(msg);
					return;
				}
				// Under zh_CN the account must be a phone number, with one leading plus removed,
				// and it is also sent as the mobile value. Otherwise it needs an '@' after the
				// first character, and mobile is sent as "0".
				if(GameEngine.language.equals("zh_CN")){
					if(curAccount.charAt(0)=='+'){
						curAccount = curAccount.substring(1,curAccount.length());
					}
					if(!FileUtil.isValidPhone(curAccount)){
						errMsgId = 1292;
						msg = GameEngine.getLocalizedString(errMsgId);
						showMessage(msg);
						return;
					}else{
						mobile = curAccount;
					}
				}else{
					if(curAccount.indexOf('@')<=0){
						errMsgId = 1644;
						msg = GameEngine.getLocalizedString(errMsgId);
						showMessage(msg);
						return;
					}else{
						mobile = "0";
					}
				}
				
				if(curPassword.length()==0){
					errMsgId = 1290;
					msg = GameEngine.getLocalizedString(errMsgId);
					showMessage(msg);
					return;
				}
				if(nickname.length()==0){
					errMsgId = 1291;
					msg = GameEngine.getLocalizedString(errMsgId);
					showMessage(msg);
					return;
				}
				String phone = this.phone.getText().trim();
				// The separate phone field is optional and is checked only when not empty.
				if(phone.length()!=0&&!FileUtil.isValidPhone(phone)){
					errMsgId = 1293;
					msg = GameEngine.getLocalizedString(errMsgId);
					showMessage(msg);
					return;
				}
				// The result arrives later in onComplete; the message shown now only reports that
				// the request was sent.
				ApiService.registerUser(0, curAccount, curPassword, mobile, "", avatarIndex, nickname, "", gender, birthday, phone, this);
				msg = GameEngine.getLocalizedString(1294);
			}else{
				msg = GameEngine.inputState.getLoginHint();
			}
			showMessage(msg);
		}else{
			super.onEvent(item);
		}
	}
}
