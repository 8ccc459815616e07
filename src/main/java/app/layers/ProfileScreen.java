/*
 * Loads the user's profile into the fields when docks are applied and sends edits back, using this
 * object as the listener for both requests. applyDocks asks for user info as request 0, and
 * onComplete fills the ID, face, account, nickname and comm fields from the reply's "data" object.
 * refreshButton sends the chosen face index, nickname and comm text as request 1; a reply without
 * "error" closes the screen, and any other reply shows its error code. confirmButton opens a
 * confirmation dialog, when settings allow it, that can call cancelAccount. Replies are told apart
 * only by request.id, and unsent requests are ignored.
 */
package app.layers;

import app.GameEngine;
import app.catalog.SentenceBundle;
import app.chat2.AlertCallback;
import app.drawing2.BitmapHolder;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.MenuItem;
import app.ui2.NamedItem;
import app.ui3.Dismissable;
import app.ui3.ImageChooser;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.ApiService;
import app.util.FileUtil;
import ui.dialog.ProgressDialog;

import java.util.Vector;

// Shows and edits the current user's profile: ID, account, face, nickname and comm text.
public class ProfileScreen extends ItemListView implements ResponseListener {
    TextField idField = new TextField(GameEngine.getLocalizedString(1298), "", 15, 40);
    TextField accountField = new TextField(GameEngine.getLocalizedString(468), "", 15, 40);
    ImageChooser faceView = null;
    TextField nicknameField = new TextField(GameEngine.getLocalizedString(502), "", 20, 8);
    TextField commField = new TextField(GameEngine.getLocalizedString(474), "", 20, 8);
    MenuItem confirmButton = new MenuItem(GameEngine.getLocalizedString(505));
    TextButton refreshButton = new TextButton(GameEngine.getLocalizedString(262), false);
    int counter = 0;

    public ProfileScreen(Dismissable cntr) {
        super(GameEngine.getLocalizedString(507), cntr);
        Dismissable t = cntr;
        // Exact runtime class names are compared, so the cast on the next line runs only when cntr
        // is of the same class as this screen.
        if (cntr != null && cntr.getClass().getName().equals(this.getClass().getName())) {
            t = ((ProfileScreen) cntr).parent;
        }
        // when opened from another profile screen, keep that screen's parent
        parent = t;

        Vector<BitmapHolder> tokens = new Vector();
        // Face images are named "0" to "78", giving 79 entries. Each array index is the face
        // number that onComplete selects from "face" and that setUserInfo sends back.
        for (int i = 0; i < 79; i++) {
            String im = String.valueOf(i);
            BitmapHolder pic = GameEngine.getFaceImageByName(im);
            tokens.addElement(pic);
        }
        BitmapHolder[] bitmaps = new BitmapHolder[tokens.size()];
        tokens.copyInto(bitmaps);
        // Each cell is as large as the first image plus two line heights in each direction. For
        // example, a line height of 10 and a 48x48 image give a 68x68 cell.
        faceView = new ImageChooser("", bitmaps, 0, GameEngine.lineHeight * 2 + bitmaps[0].getWidth(), GameEngine.lineHeight * 2 + bitmaps[0].getHeight(), 0);

        addItem(faceView);
        addItem(idField);
        addItem(accountField);
        addItem(nicknameField);
        addItem(commField);
        addItem(refreshButton);
        addMenuItem(confirmButton);

        setListener(this);
        // The account field gets an extra command that opens PhoneBindPage as a new scene.
        accountField.addCommand(GameEngine.getLocalizedString(510), new Runnable() {
            @Override
            public void run() {
                GameEngine.registerScene(new PhoneBindPage(null));
            }
        });
    }

    @Override
    public void applyDocks() {
        // The fetch is sent every time applyDocks runs, before the base class work. Its reply
        // arrives later in onComplete as id 0.
        ApiService.getUserInfo(0, this);
        super.applyDocks();
    }


    @Override
    public void onComplete(Request request) {
        if (request.sent) {
            long id = request.id;
            if (id == 0) {
                JsonItem ji = request.parseResponse();
                // Fields are filled only when the reply has no "error" item. In that case an error
                // reply leaves the current field values as they are.
                if (ji.findItem("error") == null) {
                    JsonItem data = ji.findItem("data");
                    String userId = data.getStringByKey("id");
                    idField.applyText(userId);
                    String account = data.getStringByKey("account");
                    accountField.onTextEntered(account);
                    int face = data.getIntByKey("face");
                    faceView.setSelectedIndex(face);
                    String nickname = data.getStringByKey("nickname");
                    nicknameField.onTextEntered(nickname);
                    String comm = data.getStringByKey("comm");
                    commField.onTextEntered(comm);
                    // A leader_level of 0 or less leaves the badge as it was; only a positive
                    // level sets it.
                    boolean showLeaderBadge = data.getIntByKey("leader_level") > 0;
                    if (showLeaderBadge) {
                        faceView.setBadge(GameEngine.getLocalizedString(612));
                    }
                }
            } else if (id == 1) {
                JsonItem ji = request.parseResponse();
                if (ji.findItem("error") == null) {
                    dismiss();
                } else {
                    // The alert text is string 1438, then a colon, then the error's code. For
                    // example, code 12 gives "<text>:12".
                    String msg = GameEngine.getLocalizedString(1438) + ":" + ji.findItem("error").getIntByKey("code");
                    FileUtil.showAlert(msg);
                }
            }
        }
    }

    @Override
    public void onEvent(NamedItem src) {
        if (src == refreshButton) {
            // Sends the selected face index, nickname and comm text. The other arguments are fixed
            // at "", "" and "0", and the reply comes back in onComplete as id 1.
            ApiService.setUserInfo(1, faceView.getSelectedIndex(), "", nicknameField.getText(), "", "0", commField.getText(), this);
        } else if (src == confirmButton) {
            if (GameEngine.settings.isAllowed()) {
                String title = GameEngine.getLocalizedString(511);
                String msg = SentenceBundle.formatById(23);
                ProgressDialog.createCompactDialog(
                        title,
                        msg,
                        0,
                        60000,
                        new AlertCallback() {
                            @Override
                            public void onShow() {
                            }

                            @Override
                            public void onConfirm() {
                                // cancelAccount gets no listener, so its reply is never seen here.
                                // The message on the next line shows at once, without waiting for
                                // the result.
                                ApiService.cancelAccount(0, null);
                                GameEngine.showMessage(GameEngine.getLocalizedString(1440));
                            }

                            @Override
                            public void onCancel() {
                                GameEngine.showMessage(GameEngine.inputState.getCancelledText());
                            }
                        },
                        GameEngine.getLocalizedString(512),
                        false);
            } else {
                // When settings do not allow it, only message 513 is shown and no dialog opens.
                GameEngine.showMessage(GameEngine.getLocalizedString(513));
            }
        } else {
            super.onEvent(src);
        }
    }
}
