/*
 * Form for binding a phone number: the user asks for an SMS code, then enters the code and a name
 * and submits. requestCode validates the number, calls ApiService.sendVerifySms with an inline
 * listener and disables the code button, which recordTouchTime enables again after 60 seconds.
 * Submit calls ApiService.changeMobileNumber with this page as listener; the reply reaches
 * onComplete, which closes the page on a zero status and otherwise shows the server's message.
 */
package app.layers;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.NamedItem;
import app.ui3.Dismissable;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.FileUtil;

public class PhoneBindPage extends ItemListView implements ResponseListener {

    TextField nameField = new TextField(GameEngine.getLocalizedString(456), "", 9, 4);
    TextField phoneField = new TextField(GameEngine.getLocalizedString(457), "", 12, 1);
    TextField codeField = new TextField(GameEngine.getLocalizedString(458), "", 6, 4);
    TextButton submitBtn=new TextButton(GameEngine.getLocalizedString(115), false);

    /**
     * Time of the last code request in milliseconds. 0 means no countdown is pending, which
     * recordTouchTime checks.
     */
    long sentAt=0;

    public PhoneBindPage(Dismissable parent) {
        super(GameEngine.getLocalizedString(459), parent);
        addItem(phoneField);
        codeField.addButton(GameEngine.getLocalizedString(485), new Runnable() {

            public void run() {
                requestCode();

            }

        });
        addItem(codeField);
        addItem(nameField);
        addItem(submitBtn);
       phoneField.setHint(GameEngine.getLocalizedString(1641));

    }


    /**
     * Each applyDocks call registers this page as the listener and puts focus on the phone field.
     */
    public void applyDocks() {
        setListener(this);
        setFocusTo(phoneField);
        super.applyDocks();
    }

    /** 60 s after a code was asked for, the send button is enabled again, in case no SMS came. */
    public void recordTouchTime() {
        // Clearing sentAt makes the reset happen once, until the next request.
        if (sentAt > 0 && System.currentTimeMillis() - sentAt > 60000) {
            sentAt = 0;
            codeField.setButtonEnabled(0, true);
            codeField.setButtonText(0, GameEngine.getLocalizedString(485));
        }
        super.recordTouchTime();
    }

    public void showToast(String text) {
        GameEngine.showMessage(text);
    }

    /**
     * Accepts only an 11-character numeric string starting with 1, such as 13800000000, and each
     * failed check shows its own message. Text containing "@" does nothing.
     */
    void requestCode() {
        String p1 = phoneField.getText().trim();
        if (phoneField.getText().indexOf("@") >= 0) {
            // email
        } else {
            if (p1.length() != 11) {
                this.showToast(GameEngine.getLocalizedString(1266));
            } else {
                if (p1.startsWith("1")) {
                    if (FileUtil.isNumeric(p1)) {
                                // The reply goes to this inline listener, not to the page's
                                // onComplete.
                                ApiService.sendVerifySms(0, p1, GameEngine.getLocalizedString(1268), false, new ResponseListener() {

                                    public void onComplete(Request req) {
                                       if (req.sent) {
                                            JsonItem jo = req.parseResponse();
                                            // A zero first element means the SMS was sent.
                                            // Otherwise the button is reset at once so the user
                                            // can ask again.
                                            if (jo.getIntAt(0) == 0) {
                                                showToast(GameEngine.getLocalizedString(461));
                                            } else {
                                                showToast(GameEngine.getLocalizedString(1269));

                                                codeField.setButtonEnabled(0, true);
                                                codeField.setButtonText(0, GameEngine.getLocalizedString(485));
                                            }
                                       } else {
                                            showToast(GameEngine.getLocalizedString(1272));
                                            codeField.setButtonEnabled(0, true);
                                            codeField.setButtonText(0, GameEngine.getLocalizedString(485));
                                       }
                                    }

                                });

                        // Runs right after dispatch, before any reply. A reply whose first element
                        // is non-zero or an unsent request re-enables the button, else recordTouchTime
                        // does 60 s later.
                        codeField.setButtonEnabled(0, false);
                        codeField.setButtonText(0, GameEngine.getLocalizedString(462));
                        sentAt = System.currentTimeMillis();

                    } else {
                        this.showToast(GameEngine.getLocalizedString(463));
                    }
                } else {
                    this.showToast(GameEngine.getLocalizedString(1267));
                }

            }
        }

    }

    /**
     * Replies with id 0 are decoded as an image, and only a decode error is shown. Id 1 is the
     * bind result: status 0 shows success and closes the page; any other status shows the second
     * element.
     */
    public void onComplete(Request req) {
        String result;
        if (req.sent) {
            if (req.id == 0L) {
                    try {
                      byte[] b = req.getResponseBytes();
                      BitmapHolder.decodeBytes(b, 0, b.length);
                    } catch (Exception e) {
                     result=e.getMessage();
                     showToast(result);
                    }
            } else if (req.id == 1L) {
                    JsonItem jo = req.parseResponse();
                    if (jo.getIntAt(0) == 0) {
                        showToast(GameEngine.getLocalizedString(1271));
                        this.close();

                    } else {

                        result = jo.getStringAt(1);
                        showToast(result);
                    }
            }
        } else {
            result = GameEngine.getLocalizedString(1272);
             showToast(result);
        }

        
    }
   
    
     /**
      * Submit sends the trimmed phone, code and name with id 1 and shows a pending message at
      * once. When GameEngine.isEnabled() is false, nothing is sent and the offline message is
      * shown.
      */
     public void onEvent(NamedItem wg) {
        if (submitBtn == wg) {
            String result;
            if (GameEngine.isEnabled()) {
                    ApiService.changeMobileNumber(1, phoneField.getText().trim(), codeField.getText().trim(), nameField.getText().trim(), this);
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
