/*
 * A screen that lets the user pick one of eight localized server names and then send a request, or
 * go back. When the engine reports it is enabled, pressing the first button disables it, changes
 * its label and passes the user name and the chosen server text to ApiService.complain. The reply
 * callback picks a message, shows it and then dismisses the screen. The screen is its own
 * listener, so both buttons arrive in onEvent.
 */
package app.layers;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.NamedItem;
import app.ui3.ButtonRow;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.util.ApiService;
import app.util.FileUtil;

public class LoginScreen extends ItemListView {
    TextButton loginButton = new TextButton(GameEngine.getLocalizedString(443), false);
    TextButton backButton = new TextButton(GameEngine.getLocalizedString(10), false);

    ChoiceBox serverList = new ChoiceBox(GameEngine.getLocalizedString(433), 2);
    ButtonRow buttonPanel = new ButtonRow();

    String userName;

    public LoginScreen(String userName) {
        super(GameEngine.getLocalizedString(434), null);
        this.userName = userName;

        addItem(serverList);
        // These eight strings become the choice entries in this order, with no attached data; the
        // first is selected right away, so getSelectedText has a value before the user picks.
        String[] sa = {
                GameEngine.getLocalizedString(435),
                GameEngine.getLocalizedString(436),
                GameEngine.getLocalizedString(437),
                GameEngine.getLocalizedString(438),
                GameEngine.getLocalizedString(439),
                GameEngine.getLocalizedString(440),
                GameEngine.getLocalizedString(441),
                GameEngine.getLocalizedString(442)};
        for (String s:sa) {
            serverList.addItem(s, null);
        }
        serverList.setSelection(0);

        buttonPanel.addButton(loginButton);
        buttonPanel.addButton(backButton);
        addItem(buttonPanel);

        setListener(this);
    }

    void requestLogin() {
        String serverName = serverList.getSelectedText();
        ApiService.complain(0, userName, serverName, new ResponseListener() {
            @Override
            public void onComplete(Request p) {
                String message;
                // A request that was never sent shows the error text. A sent one shows string 444
                // only when the first int of the reply is 0; any other value shows the error text.
                if (!p.sent) {
                    message = GameEngine.inputState.getErrorText();
                } else {
                    JsonItem ji = p.parseResponse();
                    if (ji.getIntAt(0) == 0) {
                        message = GameEngine.getLocalizedString(444);
                    } else {
                        message = GameEngine.inputState.getErrorText();
                    }
                }
                GameEngine.showMessage(message);
                // The screen is dismissed after every reply, sent or not, so the disabled button
                // never needs to be enabled again.
                LoginScreen.this.dismiss();
            }
        });
    }

    @Override
    public void onEvent(NamedItem src) {
        if (src == loginButton) {
            if (GameEngine.isEnabled()) {
                // The button is disabled before sending, so further presses cannot start a second
                // request while the first is pending.
                loginButton.setEnabled(false);
                loginButton.setLabel(GameEngine.getLocalizedString(445));
                requestLogin();
            } else {
                FileUtil.showAlert(GameEngine.inputState.getUnavailableText());
            }
        } else if (src == backButton) {
            dismiss();
        } else {
            super.onEvent(src);
        }
    }
}
