/*
 * Form that sends a rating and a note for one anchor, given by targetId. The direction choice maps
 * to +1 for its first entry and -1 otherwise. updateMode picks which ApiService call the submit
 * button makes, and onComplete reports the server status. On success it notifies refreshListener
 * and cancels the page.
 */
package app.anchor;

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
import app.util.FileUtil;

// 提交页面
public class SubmitPage extends ItemListView implements ResponseListener {

    ChoiceBox directionChoice = new ChoiceBox(GameEngine.getLocalizedString(753), 1);
    TextField wordField = new TextField(GameEngine.getLocalizedString(754), "", 20, 8);
    TextButton submitButton = new TextButton(GameEngine.getLocalizedString(753), false);
    /**
     * Chooses between checkAddAnchor (true) and addAnchorCredit (false) on submit.
     */
    boolean updateMode = false;
    RefreshListener refreshListener;
    long targetId;


    public SubmitPage(Dismissable previousScene, long targetId, RefreshListener refreshListener) {
        super(GameEngine.getLocalizedString(755), previousScene);
        this.refreshListener = refreshListener;
        this.targetId = targetId;
        addItem(directionChoice);
        addItem(wordField);
        addItem(submitButton);
        setListener(this);
        directionChoice.addItem(GameEngine.getLocalizedString(756), null);
        directionChoice.addItem(GameEngine.getLocalizedString(757), null);
        // Starts on the first entry, which submits as +1.
        directionChoice.setSelection(0);
    }


    @Override
    public void onComplete(Request request) {
        String message;
        if (request.sent) {
            JsonItem json = request.parseResponse();
            // An empty response ends without any message.
            if (json.size2() > 0) {
                // Status 0 is success. Status -100 has its own message, and any other status shows
                // the server's text at index 1 when present, or a generic message.
                if (json.getIntAt(0) == 0) {
                    FileUtil.showMessage(GameEngine.inputState.getSuccessText());
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    cancel();
                    return;
                }
                if (json.getIntAt(0) == -100) {
                    message = GameEngine.getLocalizedString(1560);
                } else if (json.size2() > 1) {
                    message = GameEngine.getLocalizedString(1561) + ":" + json.getStringAt(1);
                } else {
                    message = GameEngine.getLocalizedString(1562);
                }
            } else {
                return;
            }
        } else {
            message = GameEngine.getLocalizedString(1525);
        }
        FileUtil.showMessage(message);
    }


    @Override
    public void onEvent(NamedItem item) {
        if (item == submitButton) {
            if (updateMode) {
                // Index 0 sends 1; any other index sends -1.
                ApiService.checkAddAnchor(1L, targetId, directionChoice.getSelectedIndex() == 0 ? 1 : -1, wordField.getText(), this);
                return;
            }
            ApiService.addAnchorCredit(1L, targetId, directionChoice.getSelectedIndex() == 0 ? 1 : -1, wordField.getText(), this);
            return;
        }
        super.onEvent(item);
    }
}
