/*
 * Registration form by phone: request an SMS code, enter it and a name, then submit. requestCode
 * validates the input, asks for the code and starts a 60-second countdown that recordTouchTime
 * writes into the button text. Submit calls ApiService.setPasswordBySms with this page as
 * listener, and onComplete logs in through LoginHandler on success and closes the page.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.login.LoginHandler;
import app.ui2.NamedItem;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.MenuEventListener;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.FileUtil;

public class PhoneRegisterPage extends ItemListView implements ResponseListener {

    TextField phoneField = new TextField(GameEngine.getLocalizedString(468), "", 12, 1);
    /**
     * Despite its name, this is the code entry field. Its button at index 0 requests the SMS.
     */
    TextField sendCodeBtn = new TextField(GameEngine.getLocalizedString(458), "", 6, 4);
    TextField nameField = new TextField(GameEngine.getLocalizedString(465), "", 9, 4);
    TextButton submitBtn=new TextButton(GameEngine.getLocalizedString(1286), false);

    /**
     * secondsLeft is the last countdown value written to the button, and sentAt is the request
     * time in milliseconds, where 0 means idle.
     */
    int secondsLeft =0;
    long sentAt=0;

    public PhoneRegisterPage(Dismissable parent) {
        super(GameEngine.getLocalizedString(466), parent);
        addItem(phoneField);
        sendCodeBtn.addButton(GameEngine.getLocalizedString(485), new Runnable() {

            public void run() {
                requestCode();

            }

        });
        addItem(sendCodeBtn);
        addItem(nameField);
        addItem(submitBtn);

        phoneField.setHint(GameEngine.getLocalizedString(481));
    }


    public void applyDocks() {
        setListener(this);
        setFocusTo(phoneField);
       
        super.applyDocks();
    }

   

    /**
     * The countdown moves only as often as this method is called. For example, 45 s after sending,
     * left is 15 and the text ends in " 15"; it is rewritten only when the number changes. Past 60
     * s the button is enabled again.
     */
    public void recordTouchTime() {
       if (sentAt > 0) {
            // Integer division truncates, so 59,999 ms counts as 59 s.
            int secsSinceSent = (int) ((System.currentTimeMillis() - sentAt) / 1000);
            if (secsSinceSent > 60) {
                sendCodeBtn.setButtonEnabled(0, true);

                sendCodeBtn.setButtonText(0, GameEngine.getLocalizedString(485));
            } else {
                int left = 60 - secsSinceSent;
                if (left != secondsLeft) {
                    secondsLeft = left;
                     sendCodeBtn.setButtonText(0, GameEngine.getLocalizedString(462) + " " + secondsLeft);
                }
            }
        }
        super.recordTouchTime();
    }
   
    public void showToast(String text) {
        GameEngine.showMessage(text);
    }


     /**
      * Empty input is rejected first. Input containing "@" skips the remaining checks and is sent
      * as is. Any other input must be 11 characters long, start with 1 and be numeric.
      */
     void requestCode() {
        String p1 = phoneField.getText().trim();
        if(p1.length() ==0){
           showToast(GameEngine.getLocalizedString(1289));
            return;
        }
        if (p1.contains("@")) {
           
        }else{
             if (p1.length() != 11) {
                this.showToast(GameEngine.getLocalizedString(1266));
                return;
             }
             if (!p1.startsWith("1")) {
                   this.showToast(GameEngine.getLocalizedString(1267));
                   return;
              }else{
                if (!FileUtil.isNumeric(p1)) {
                         this.showToast(GameEngine.getLocalizedString(463));    
                         return;
                 }
             }
        } 
            
        // If the request is not sent, the listener does nothing, and the button stays disabled
        // until the countdown passes 60 s.
        ApiService.sendVerifySms(0, p1, GameEngine.getLocalizedString(1268), true, new ResponseListener() {

            public void onComplete(Request req) {
                if (req.sent) {
                    JsonItem jo = req.parseResponse();
                    if (jo.getIntAt(0) == 0) {
                        showToast(GameEngine.getLocalizedString(461));
                    } else {
                        showToast(GameEngine.getLocalizedString(1269));
                        // Clearing sentAt stops recordTouchTime from overwriting the restored
                        // button text with a countdown.
                        sentAt = 0;

                        sendCodeBtn.setButtonEnabled(0, true);
                        sendCodeBtn.setButtonText(0, GameEngine.getLocalizedString(485));
                    }
                }
            }
        });

        sendCodeBtn.setButtonEnabled(0, false);

        sendCodeBtn.setButtonText(0, GameEngine.getLocalizedString(462));
        sentAt = System.currentTimeMillis();
        // Matches the first value recordTouchTime would compute, so the text is not rewritten on
        // the first tick.
        secondsLeft = 60;

    }

    /**
     * On an id 1 success, logs in with the trimmed phone and name texts; parent must be a
     * MenuEventListener or the cast throws. Id 0 replies are decoded as an image, and only a decode error
     * is shown.
     */
    public void onComplete(Request req) {
        String result;
        if (req.sent) {
            if (req.id == 0L) {
                    try {
                        byte[] b = req.getResponseBytes();
                        BitmapHolder.decodeBytes(b, 0, b.length);

                    } catch (Exception e) {
                        result = e.getMessage();
                        this.showToast(result);
                    }
            } else if (req.id == 1L) {
                    JsonItem jo = req.parseResponse();
                    if (jo.getIntAt(0) == 0) {
                        this.showToast(GameEngine.getLocalizedString(1274));

                        LoginHandler lh = new LoginHandler();
                        lh.login(phoneField.getText().trim(), nameField.getText().trim(), 0, (MenuEventListener) parent, 0);
                        this.close();
                    } else {

                        result = jo.getStringAt(1);
                       this.showToast(result);
                    }
            }
        } else {
            result = GameEngine.getLocalizedString(1272);
           this.showToast(result);
        }
    }
    
     /**
      * Submit sends the trimmed phone, code and name with id 1 and shows a pending message at
      * once. When GameEngine.isEnabled() is false, only the offline message is shown.
      */
     public void onEvent(NamedItem wg) {
        if (submitBtn == wg) {
            String result;
            if (GameEngine.isEnabled()) {
                  ApiService.setPasswordBySms(1, phoneField.getText().trim(), sendCodeBtn.getText().trim(), nameField.getText().trim(), this);
                  result = GameEngine.getLocalizedString(1270);
            } else {

                result = GameEngine.inputState.getOfflineMessage();
            }
          
           showToast(result);
        } else {
            super.onEvent(wg);
        }
    }

}
